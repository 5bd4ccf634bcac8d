package com.branodor.framework.common.config.datasources;

import com.branodor.framework.common.enums.DataSourceType;

import jakarta.annotation.PreDestroy;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Keeps one connected context per tenant and data source type, and disconnects them all when the
 * application shuts down.
 */
@Slf4j
@Component
public class DataSourceManager {

    private final Map<String, DataSourceContext> contexts = new ConcurrentHashMap<>();

    /**
     * Returns the tenant's context of this type; the supplier runs only when there is none yet.
     */
    public DataSourceContext getOrCreateDataSource(String tenantId, DataSourceType type,
                                                   Supplier<? extends DataSourceContext> supplier) {
        // The key is tenant id plus type, for example demo:REDIS. computeIfAbsent runs the
        // supplier and connect at most once per key. If either throws, nothing is stored and the
        // next call tries again.
        return contexts.computeIfAbsent(tenantId + ":" + type, key -> {
            DataSourceContext context = supplier.get();
            context.connect();
            return context;
        });
    }

    @PreDestroy
    public void disconnectAll() {
        // A failing disconnect is logged, the others still run, and the map is emptied afterwards.
        contexts.forEach((key, context) -> {
            try {
                context.disconnect();
            } catch (Exception e) {
                log.warn("Failed to disconnect {}: {}", key, e.getMessage());
            }
        });
        contexts.clear();
    }
}
