package com.branodor.framework.data.nebulagraph.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.branodor.framework.common.pojo.TenantContext;
import com.branodor.framework.data.postgres.config.TenantContextHolder;
import com.vesoft.nebula.client.graph.data.ResultSet;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.UtilityClass;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

@UtilityClass
public class NebulaGraphUtil {
    /**
     * Static and mutable through the generated setter; it holds whatever mapper was set last, and
     * null until something sets it.
     */
    @Getter
    @Setter
    public static ObjectMapper OBJECT_MAPPER;

    /**
     * Maps query results to a list of entity objects of the specified type.
     *
     * @param result The result set from the Nebula query.
     * @param vertexClass The entity class type to which results should be mapped.
     * @param <T> The type of the resulting entity objects.
     * @return A list of entity objects of type T.
     */
    public static <T> List<T> mapToEntities(ResultSet result, Class<T> vertexClass) {
        List<T> entities = new ArrayList<>();
        // An empty result gives an empty list, not null.
        if (result.isEmpty())
            return entities;
        for (int i = 0; i < result.rowsSize(); i++) {
            ResultSet.Record record = result.rowValues(i);
            // Each row is built with the class's no-argument constructor; rows missing a column
            // leave that field null, or zero or false for primitives.
            Object convertedFromNebula = NebulaDataConverter.convertFromNebula(result.getColumnNames(), record, vertexClass);
            // Unchecked cast; a mismatched class fails only when the caller reads the element.
            entities.add((T) convertedFromNebula);
        }
        return entities;
    }

    /**
     * Wraps a task so that, on another thread, it runs in the request and tenant of the thread that
     * wraps it, where the request-scoped data sources of that tenant are found.
     */
    public static <V> Callable<V> inCurrentRequest(Callable<V> task) {
        RequestAttributes request = RequestContextHolder.getRequestAttributes();
        TenantContext tenant = TenantContextHolder.getTenant();
        return () -> {
            RequestContextHolder.setRequestAttributes(request);
            TenantContextHolder.setTenant(tenant);
            try {
                return task.call();
            } finally {
                TenantContextHolder.clear();
                RequestContextHolder.resetRequestAttributes();
            }
        };
    }
}
