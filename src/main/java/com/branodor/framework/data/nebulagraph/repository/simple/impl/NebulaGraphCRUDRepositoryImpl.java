/*
 * Stores and loads vertex entities of one class through the nGQL client, building each statement
 * with NGQLQueryBuilder and turning result rows back into objects with NebulaDataConverter. Writes
 * go through execute and reads through executeSupply. A save reads the entity's @GraphId field by
 * reflection, checks whether that vertex exists, then updates or inserts it and reads it back, so
 * the returned object comes from the database. The two final fields, the client and the vertex
 * class, are fixed at construction and shared by every call, including the worker threads of the
 * parallel save.
 */
package com.branodor.framework.data.nebulagraph.repository.simple.impl;

import com.branodor.framework.data.nebulagraph.annotation.GraphId;
import com.branodor.framework.data.nebulagraph.client.NebulaGraphNGQLClient;
import com.branodor.framework.data.nebulagraph.exception.EntityNotFoundException;
import com.branodor.framework.data.nebulagraph.exception.InvalidIdException;
import com.branodor.framework.data.nebulagraph.exception.NebulaGraphException;
import com.branodor.framework.data.nebulagraph.repository.simple.NebulaGraphCRUDRepository;
import com.branodor.framework.data.nebulagraph.util.NGQLQueryBuilder;
import com.branodor.framework.data.nebulagraph.util.NebulaDataConverter;
import com.branodor.framework.data.nebulagraph.util.NebulaGraphUtil;
import com.vesoft.nebula.client.graph.data.ResultSet;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import lombok.AllArgsConstructor;

import org.springframework.util.CollectionUtils;

/**
 * Carries no component annotation, so each vertex class needs its own instance, built with the
 * client and then the class, the order of the fields.
 */
@AllArgsConstructor
public class NebulaGraphCRUDRepositoryImpl<T, ID> implements NebulaGraphCRUDRepository<T, ID> {

    private final NebulaGraphNGQLClient nebulaGraphClient;     // NebulaGraph 客户端
    /**
     * Selects the tag for find queries and is the target type when rows are converted.
     */
    private final Class<T> vertexClass;

    @Override
    public Class<T> vertexClass() {
        return vertexClass;
    }

    @Override
    public T saveVertex(T entity) {
        // A null @GraphId value gives null here; an entity class that declares no @GraphId field
        // fails with IllegalArgumentException.
        String id = getEntityId(entity);
        String findByIdQuery;

        // A null id makes idExists return false, so such entities always take the insert branch.
        if (idExists(id)) {
            // 如果ID已经存在，执行更新操作
            String updateQuery = NGQLQueryBuilder.buildUpdateVertexQuery(entity);
            nebulaGraphClient.execute(updateQuery);
            findByIdQuery = NGQLQueryBuilder.buildFindByIdQuery(id, vertexClass());
        } else {
            // 如果ID不存在，执行插入操作
            String[] insertQueryAndId = NGQLQueryBuilder.buildInsertVertexQuery(entity);
            nebulaGraphClient.execute(insertQueryAndId[0]);
            findByIdQuery = NGQLQueryBuilder.buildFindByIdQuery(insertQueryAndId[1], vertexClass());
        }
        // Returns null if the read-back finds no row; otherwise only the first row is returned.
        ResultSet resultSet = nebulaGraphClient.executeSupply(findByIdQuery);
        List<T> vertices = mapToEntities(resultSet);
        if (CollectionUtils.isEmpty(vertices)) {
            return null;
        }
        return vertices.get(0);

    }

    @Override
    public List<T> saveAllVertex(List<T> entities) {
        List<T> vertices = new ArrayList<>();
        // Runs strictly one after another; an entity with an id costs three round trips (existence
        // check, write, read-back), one without an id costs two.
        for (T entity : entities) {
            vertices.add(saveVertex(entity));
        }
        return vertices;
    }

    @Override
    public List<T> saveAllVertexParallel(List<T> entities) {
        // The results are read from the tasks' futures in input order once all have finished.
        List<T> vertices = Collections.synchronizedList(new ArrayList<>());
        List<Future<T>> futures = new ArrayList<>();
        // A new pool is created for each call, so 25 entities are saved at most 10 at a time.
        ExecutorService executor = Executors.newFixedThreadPool(10);  // 可根据需要调整线程池大小
        try {
            // 使用线程池并行提交保存任务
            for (T entity : entities) {
                // An exception inside a task is held in its Future, and thrown when the results
                // are read.
                futures.add(executor.submit(NebulaGraphUtil.inCurrentRequest(() -> saveVertex(entity))));
            }
        } finally {
            // Called in finally so the pool's threads are released even if a submit fails; tasks
            // already submitted still run.
            executor.shutdown();
        }
        // 等待所有保存任务完成后再返回结果
        try {
            // After the wait every future is complete, so the get calls below return without
            // blocking.
            executor.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
            for (Future<T> future : futures) {
                vertices.add(future.get());
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag and returns only the results collected so far.
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            // The first failed task in input order ends the call with its unwrapped cause; results
            // after it are dropped.
            throw new NebulaGraphException("Error saving vertices in parallel", e.getCause());
        }
        return vertices;
    }

    @Override
    public T findVertexById(ID id) throws EntityNotFoundException, NebulaGraphException {
        try {
            String findQuery = NGQLQueryBuilder.buildFindByIdQuery(id, vertexClass());
            ResultSet result = nebulaGraphClient.executeSupply(findQuery);

            // A missing vertex gives null rather than an exception; when rows exist only the first
            // is mapped.
            if (result.isEmpty()) {
                return null;
            }

            return mapToEntities(result).get(0);
        } catch (Exception e) {
            // Any failure, including one thrown while mapping, is wrapped in NebulaGraphException.
            throw new NebulaGraphException("Error executing findById query", e);
        }
    }

    @Override
    public List<T> findVertexByIds(List<ID> ids) throws InvalidIdException, NebulaGraphException {
        // 检查 ID 列表是否合法
        if (ids == null || ids.isEmpty()) {
            // Thrown before the try block, so callers get InvalidIdException itself and not a
            // wrapped one.
            throw new InvalidIdException("The list of IDs cannot be null or empty");
        }

        try {
            String findQuery = NGQLQueryBuilder.buildFindByIdsQuery(ids, vertexClass());
            ResultSet result = nebulaGraphClient.executeSupply(findQuery);

            return mapToEntities(result);
        } catch (Exception e) {
            throw new NebulaGraphException("Error executing findByIds query", e);
        }
    }

    @Override
    public void deleteVertexById(ID id, boolean withEdge) {
        try {
            // A null id throws NullPointerException here, which is caught and rethrown as
            // RuntimeException.
            String deleteQuery = NGQLQueryBuilder.deleteVertexById(id.toString(), withEdge);
            nebulaGraphClient.execute(deleteQuery);
        } catch (Exception e) {
            throw new RuntimeException("Error executing deleteById query", e);
        }
    }

    @Override
    public void deleteVertex(T entity, boolean withEdge) {
        String deleteQuery = NGQLQueryBuilder.buildDeleteVertexQuery(entity, withEdge);
        // Unlike deleteVertexById, client errors propagate here without being wrapped.
        nebulaGraphClient.execute(deleteQuery);
    }

    @Override
    public void deleteAllVertex(List<ID> ids, boolean withEdge) {
        for (ID id : ids) {
            // Sends one statement per id; if one fails the loop stops, and the deletes already
            // done stay done.
            deleteVertexById(id, withEdge);
        }
    }

    @Override
    public <E> List<E> findEdgesByVertexId(ID id, boolean isOutEdge, Class<E> edgeClass) {
        // isOutEdge picks the direction passed to the builder, and rows are mapped as edgeClass,
        // not as the vertex class.
        String query = NGQLQueryBuilder.buildFindEdgesByVertexIdQuery(id, edgeClass, isOutEdge);
        ResultSet resultSet = nebulaGraphClient.executeSupply(query);
        return mapToEdges(resultSet, edgeClass);
    }

    @Override
    public List<T> findVertexByProperty(String propertyName, Object value) {
        Map<String, String> properties = new HashMap<>();
        // value.toString() throws NullPointerException for a null value, so a null cannot be
        // searched for.
        properties.put(propertyName, value.toString());
        String query = NGQLQueryBuilder.buildFindByPropertiesQuery(properties, true, vertexClass());
        ResultSet resultSet = nebulaGraphClient.executeSupply(query);
        return mapToEntities(resultSet);
    }

    @Override
    public List<T> findVertexByProperties(Map<String, String> properties) {
        String query = NGQLQueryBuilder.buildFindByPropertiesQuery(properties, true, vertexClass());
        ResultSet resultSet = nebulaGraphClient.executeSupply(query);
        return mapToEntities(resultSet);
    }

    @Override
    public void deleteAllVertexEntities() {
        String query = NGQLQueryBuilder.buildDeleteAllEntitiesQuery();
        nebulaGraphClient.execute(query);
    }

    @Override
    public List<T> findVertexAll() {
        // Uses the same builder as the property lookups, with a null map and the flag set to
        // false.
        String query = NGQLQueryBuilder.buildFindByPropertiesQuery(null, false, vertexClass());
        ResultSet resultSet = nebulaGraphClient.executeSupply(query);
        return mapToEntities(resultSet);
    }

    // 获取实体类中标记为 @GraphId 的字段值
    private String getEntityId(Object entity) {
        try {
            // Only fields declared on the entity's runtime class are scanned, so a @GraphId
            // inherited from a superclass is not found.
            Field[] fields = entity.getClass().getDeclaredFields();
            for (Field field : fields) {
                field.setAccessible(true);
                if (field.isAnnotationPresent(GraphId.class)) {
                    if (null == field.get(entity)) {
                        return null;
                    }
                    // The value is turned into text, for example a Long 42 becomes "42".
                    return String.valueOf(field.get(entity));
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Error accessing entity ID", e);
        }
        throw new IllegalArgumentException("No @GraphId found in entity");
    }

    // 检查ID是否存在于图数据库中
    private boolean idExists(String id) {
        if (null == id) {
            return false;
        }
        String query = NGQLQueryBuilder.idExists(id);
        ResultSet resultSet = nebulaGraphClient.executeSupply(query);
        // Existence means that at least one row came back and was converted.
        List<T> result = mapToEntities(resultSet);
        return !result.isEmpty();
    }


    private List<T> mapToEntities(ResultSet result) {
        List<T> entities = new ArrayList<>();

        // 如果查询结果为空，返回空集合
        if (result.isEmpty()) {
            return entities;
        }

        // 从查询结果中解析实体数据
        for (int i = 0; i < result.rowsSize(); i++) {
            ResultSet.Record record = result.rowValues(i); // 获取每一行数据
            // Each row is converted with the result's column names into vertexClass, and the cast
            // to T is unchecked.
            T entity = (T) NebulaDataConverter.convertFromNebula(result.getColumnNames(), record, vertexClass());
            entities.add(entity);
        }

        return entities;
    }

    public <E> List<E> mapToEdges(ResultSet resultSet, Class<E> edgeClass) {
        List<E> edges = new ArrayList<>();
        // Unlike mapToEntities, a null result set is accepted here and gives an empty list.
        if (resultSet != null && !resultSet.isEmpty()) {
            List<String> columnNames = resultSet.getColumnNames();
            for (int i = 0; i < resultSet.rowsSize(); i++) {
                ResultSet.Record record = resultSet.rowValues(i);
                E edge = (E) NebulaDataConverter.convertFromNebula(columnNames, record, edgeClass);
                edges.add(edge);
            }
        }
        return edges;
    }
}
