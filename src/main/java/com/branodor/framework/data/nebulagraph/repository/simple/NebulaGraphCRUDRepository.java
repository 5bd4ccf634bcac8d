/*
 * Declares the vertex and edge operations for one entity type T with identifier type ID: saving
 * single or many vertices, looking them up by id, property or all at once, deleting them with or
 * without their edges, and loading edges of a given class around a vertex.
 */
package com.branodor.framework.data.nebulagraph.repository.simple;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public interface NebulaGraphCRUDRepository<T, ID> {
    Class<T> vertexClass();

    T saveVertex(T entity);

    List<T> saveAllVertex(List<T> entities);

    List<T> saveAllVertexParallel(List<T> entities);

    T findVertexById(ID id);

    List<T> findVertexByIds(List<ID> ids);

    List<T> findVertexAll();

    void deleteVertexById(ID id, boolean withEdge);

    void deleteVertex(T entity, boolean withEdge);

    List<T> findVertexByProperty(String propertyName, Object value);

    List<T> findVertexByProperties(Map<String, String> properties);

    void deleteAllVertexEntities();

    void deleteAllVertex(List<ID> ids, boolean withEdge);

    <E> List<E> findEdgesByVertexId(ID vertexId, boolean isOutgoing, Class<E> edgeClass);
}
