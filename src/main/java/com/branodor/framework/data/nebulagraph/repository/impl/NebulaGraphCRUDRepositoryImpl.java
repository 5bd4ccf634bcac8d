/*
 * Provides create, read and delete operations for one vertex class and one edge class in
 * NebulaGraph, sending nGQL built by NGQLQueryBuilder through a shared NebulaGraphNGQLClient. Each
 * save is followed by a read of the same key, and every result set is turned into objects row by
 * row with NebulaDataConverter against vertexClass or edgeClass. Saving a vertex chooses between
 * update and insert by reading its @GraphId field through reflection and checking that id in the
 * database first. The batch methods loop over the single-item methods, except
 * saveAllVertexParallel, which runs saves on a thread pool and returns them in input order.
 */
package com.branodor.framework.data.nebulagraph.repository.impl;

import com.branodor.framework.data.nebulagraph.annotation.GraphId;
import com.branodor.framework.data.nebulagraph.client.NebulaGraphNGQLClient;
import com.branodor.framework.data.nebulagraph.exception.EntityNotFoundException;
import com.branodor.framework.data.nebulagraph.exception.InvalidIdException;
import com.branodor.framework.data.nebulagraph.exception.NebulaGraphException;
import com.branodor.framework.data.nebulagraph.repository.NebulaGraphCRUDRepository;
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

import lombok.RequiredArgsConstructor;

import org.springframework.util.CollectionUtils;

/**
 * Not annotated as a Spring component; each instance is built with a client plus the two classes
 * that all query building and row mapping use.
 */
@RequiredArgsConstructor
public class NebulaGraphCRUDRepositoryImpl<T, ID, E> implements NebulaGraphCRUDRepository<T, ID, E> {

    private final NebulaGraphNGQLClient nebulaGraphClient;

    private final Class<T> vertexClass;

    private final Class<E> edgeClass;

    @Override
    public Class<T> vertexClass() {
        return vertexClass;
    }

    @Override
    public Class<E> edgeClass() {
        return edgeClass;
    }

    @Override
    public T saveVertex(T entity) {
        // A null id skips the existence check in idExists, so the entity goes straight to insert.
        String id = getEntityId(entity);
        String findByIdQuery;
        // If the id is already stored, the entity is updated, and its own id is then used for the
        // read-back.
        if (idExists(id)) {
            // 存在就更新数据
            String updateQuery = NGQLQueryBuilder.buildUpdateVertexQuery(entity);
            nebulaGraphClient.execute(updateQuery);
            // 根据id查询最新数据
            findByIdQuery = NGQLQueryBuilder.buildFindByIdQuery(id, vertexClass());
        } else {
            // 不存在就插入数据
            String[] insertQueryAndId = NGQLQueryBuilder.buildInsertVertexQuery(entity);
            // The builder returns the insert statement at index 0 and the id for the read-back at
            // index 1, so this branch can read back even when the entity's id was null.
            nebulaGraphClient.execute(insertQueryAndId[0]);
            // 根据id查询最新数据
            findByIdQuery = NGQLQueryBuilder.buildFindByIdQuery(insertQueryAndId[1], vertexClass());
        }
        ResultSet resultSet = nebulaGraphClient.executeSupply(findByIdQuery);
        List<T> vertices = mapToEntities(resultSet);
        // Returns the stored state rather than the argument, or null if the read-back finds no
        // row.
        return CollectionUtils.isEmpty(vertices) ? null : vertices.get(0);
    }

    @Override
    public List<T> saveAllVertex(List<T> entities) {
        List<T> vertices = new ArrayList<>();
        for (T entity : entities)
            vertices.add(saveVertex(entity));
        return vertices;
    }

    @Override
    public List<T> saveAllVertexParallel(List<T> entities) {
        List<T> vertices = Collections.synchronizedList(new ArrayList<>());
        List<Future<T>> futures = new ArrayList<>();
        // A new pool of 10 threads is created on every call, so at most 10 saves run at once.
        ExecutorService executor = Executors.newFixedThreadPool(10); // 使用 10 个线程
        try {
            for (T entity : entities) {
                // Each save is wrapped with NebulaGraphUtil.inCurrentRequest before submission,
                // because it runs on a pool thread rather than the caller's thread.
                futures.add(executor.submit(NebulaGraphUtil.inCurrentRequest(() -> saveVertex(entity))));
            }
        } finally {
            // Calling shutdown in finally stops new submissions and lets the pool end once queued
            // tasks finish, even if a submit threw.
            executor.shutdown();
        }
        // 等待所有保存任务完成后再返回结果
        // The results are read in the order of the entities, and a failed save is thrown.
        try {
            // Waits with no practical time limit until every task ends; futures are then read in
            // submission order, so result i belongs to entity i.
            executor.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
            for (Future<T> future : futures) {
                vertices.add(future.get());
            }
        } catch (InterruptedException e) {
            // On interrupt, the interrupt flag is restored and the vertices collected so far are
            // returned.
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            // The first failed save, in list order, is rethrown with its original cause, and the
            // results of the other tasks are dropped.
            throw new NebulaGraphException("Error saving vertices in parallel", e.getCause());
        }
        return vertices;
    }

    @Override
    public T findVertexById(ID id) throws EntityNotFoundException, NebulaGraphException {
        try {
            String findQuery = NGQLQueryBuilder.buildFindByIdQuery(id, vertexClass());
            ResultSet result = nebulaGraphClient.executeSupply(findQuery);
            // An empty result returns null; any error, including one from mapping, is wrapped in
            // NebulaGraphException.
            if (result.isEmpty())
                return null;
            return mapToEntities(result).get(0);
        } catch (Exception e) {
            throw new NebulaGraphException("Error executing findById query", e);
        }
    }

    @Override
    public List<T> findVertexByIds(List<ID> ids) throws InvalidIdException, NebulaGraphException {
        // This check runs before the try block, so InvalidIdException reaches the caller
        // unwrapped.
        if (ids == null || ids.isEmpty())
            throw new InvalidIdException("The list of IDs cannot be null or empty");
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
            // The id is converted with toString, so a null id fails here and is wrapped in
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
        nebulaGraphClient.execute(deleteQuery);
    }

    @Override
    public void deleteAllVertex(List<ID> ids, boolean withEdge) {
        for (ID id : ids) {
            // One query runs per id; a failure stops the loop, and earlier deletions stay in
            // effect.
            deleteVertexById(id, withEdge);
        }
    }

    @Override
    public List<E> findEdgesByVertexId(ID id, boolean isOutEdge) {
        String query = NGQLQueryBuilder.buildFindEdgesByVertexIdQuery(id, edgeClass(), isOutEdge);
        ResultSet resultSet = nebulaGraphClient.executeSupply(query);
        return mapToEdges(resultSet);
    }

    @Override
    public List<T> findVertexByProperty(String propertyName, Object value) {
        Map<String, String> properties = new HashMap<>();
        // The value is passed as its toString text in a single-entry map, so this matches
        // findVertexByProperties with one pair.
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
        // 构建查询语句
        String query = NGQLQueryBuilder.buildDeleteAllEntitiesQuery();
        // 执行查询
        nebulaGraphClient.execute(query);
    }

    @Override
    public List<E> findEdgesByProperty(String propertyName, Object value) {
        Map<String, String> properties = new HashMap<>();
        properties.put(propertyName, value.toString());
        String query = NGQLQueryBuilder.buildFindEdgesByPropertiesQuery(properties, true, edgeClass());
        ResultSet resultSet = nebulaGraphClient.executeSupply(query);
        return mapToEdges(resultSet);
    }

    @Override
    public List<E> findEdgesByProperties(Map<String, String> properties) {
        String query = NGQLQueryBuilder.buildFindEdgesByPropertiesQuery(properties, true, edgeClass());
        ResultSet resultSet = nebulaGraphClient.executeSupply(query);
        return mapToEdges(resultSet);
    }

    @Override
    public void deleteEdge(E edge) {
        String query = NGQLQueryBuilder.buildDeleteEdgeQuery(edge);
        nebulaGraphClient.execute(query);
    }

    @Override
    public void deleteAllEdge(List<E> edges) {
        // All edges go into one string from the builder and are sent in a single execute call.
        String deleteQueries = NGQLQueryBuilder.buildDeleteEdgeQueries(edges);
        nebulaGraphClient.execute(deleteQueries);
    }

    /**
     * 保存边（isUpdate 为 false 时插入，为 true 时更新）
     *
     * @param edge     待保存的边实例
     * @param isUpdate 是否更新边数据
     * @return 保存后查询到的边，查询不到时为 null
     */
    @Override
    public E saveEdge(E edge, boolean isUpdate) {
        // The caller chooses between insert and update; unlike saveVertex, no existence check is
        // made.
        if (!isUpdate) {
            // 插入边
            String insertEdgeQuery = NGQLQueryBuilder.buildInsertEdgeQuery(edge);
            nebulaGraphClient.execute(insertEdgeQuery);
        } else {
            // 更新边数据
            String updateEdgeQuery = NGQLQueryBuilder.buildUpdateEdgeQuery(edge);
            nebulaGraphClient.execute(updateEdgeQuery);
        }
        // 根据id查询最新数据
        String findByIdQuery = NGQLQueryBuilder.buildFindEdgeByIdQuery(edge);
        // The read-back query is built from the edge object itself, and the first mapped row is
        // returned, or null if there is none.
        ResultSet resultSet = nebulaGraphClient.executeSupply(findByIdQuery);
        List<E> edges = mapToEdges(resultSet);
        return CollectionUtils.isEmpty(edges) ? null : edges.get(0);
    }

    @Override
    public List<E> saveEdges(List<E> edges, boolean isUpdate) {
        List<E> edgeList = new ArrayList<>();
        for (E edge : edges)
            edgeList.add(saveEdge(edge, isUpdate));
        return edgeList;
    }

    @Override
    public E findEdgeById(E edge) {
        String query = NGQLQueryBuilder.buildFindEdgeByIdQuery(edge);
        ResultSet resultSet = nebulaGraphClient.executeSupply(query);
        List<E> edges = mapToEdges(resultSet);
        // Zero rows give null, one row gives that edge, and more than one row throws
        // NebulaGraphException.
        if (edges.size() == 1) {
            return edges.get(0);
        } else if (edges.size() > 1) {
            throw new NebulaGraphException("Error when the returned result is not unique.");
        }
        return null;
    }

    @Override
    public List<T> findVertexAll() {
        String query = NGQLQueryBuilder.buildFindByPropertiesQuery(null, false, vertexClass());
        ResultSet resultSet = nebulaGraphClient.executeSupply(query);
        return mapToEntities(resultSet);
    }

    @Override
    public List<E> findEdgeAll() {
        String query = NGQLQueryBuilder.buildFindEdgesByPropertiesQuery(null , false, edgeClass());
        ResultSet resultSet = nebulaGraphClient.executeSupply(query);
        return mapToEdges(resultSet);
    }

    private String getEntityId(Object entity) {
        try {
            // Only fields declared on the entity's runtime class are scanned, not inherited ones,
            // and the first field carrying @GraphId is used.
            Field[] fields = entity.getClass().getDeclaredFields();
            for (Field field : fields) {
                field.setAccessible(true);
                if (field.isAnnotationPresent(GraphId.class)) {
                    // @GraphId 字段值为空时返回 null，否则转换为字符串返回
                    if (null == field.get(entity)) {
                        return null;
                    }
                    // For example, a Long id of 42 gives "42", while a null value returns null,
                    // which saveVertex treats as a new vertex.
                    return String.valueOf(field.get(entity));
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Error accessing entity ID", e);
        }
        // Reached only when no declared field carries @GraphId.
        throw new IllegalArgumentException("No @GraphId found in entity");
    }

    private boolean idExists(String id) {
        if (null == id) {
            return false;
        }
        String query = NGQLQueryBuilder.idExists(id);
        ResultSet resultSet = nebulaGraphClient.executeSupply(query);
        // The id counts as existing when at least one row maps into vertexClass.
        List<T> result = mapToEntities(resultSet);
        return !result.isEmpty();
    }

    private List<T> mapToEntities(ResultSet result) {
        List<T> entities = new ArrayList<>();
        if (result.isEmpty())
            return entities;

        for (int i = 0; i < result.rowsSize(); i++) {
            ResultSet.Record record = result.rowValues(i);
            // Each row becomes one object in row order, with the column names giving the converter
            // the row layout; the cast to T is unchecked.
            T convertedFromNebula = (T) NebulaDataConverter.convertFromNebula(result.getColumnNames(), record,
                    vertexClass());
            entities.add(convertedFromNebula);
        }

        return entities;
    }

    public List<E> mapToEdges(ResultSet resultSet) {
        List<E> edges = new ArrayList<>();
        // 检查 ResultSet 是否为 null 或为空
        if (resultSet == null || resultSet.isEmpty()) {
            return edges;
        }
        List<String> columnNames = resultSet.getColumnNames();
        for (int i = 0; i < resultSet.rowsSize(); i++) {
            ResultSet.Record record = resultSet.rowValues(i);
            E convertedValue = (E) NebulaDataConverter.convertFromNebula(columnNames, record, edgeClass());
            edges.add(convertedValue);
        }
        return edges;
    }
}
