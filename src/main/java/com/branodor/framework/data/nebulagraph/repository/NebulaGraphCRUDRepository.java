/*
 * Declares the persistence contract for one vertex type T keyed by ID and one edge type E, with
 * single, batch and parallel batch saves, lookups and deletions for both.
 */
package com.branodor.framework.data.nebulagraph.repository;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public interface NebulaGraphCRUDRepository<T, ID, E> {
    // Vertex operations
    Class<T> vertexClass();
    Class<E> edgeClass();
    T saveVertex(T vertex);
    List<T> saveAllVertex(List<T> vertices);
    List<T> saveAllVertexParallel(List<T> vertices);
    T findVertexById(ID id);
    List<T> findVertexByIds(List<ID> ids);
    List<T> findVertexAll();
    /**
     * Single, object and batch vertex deletes each take a deleteEdges flag per call, while
     * deleteAllVertexEntities takes none.
     */
    void deleteVertexById(ID id, boolean deleteEdges);
    void deleteVertex(T vertex, boolean deleteEdges);
    void deleteAllVertexEntities();
    void deleteAllVertex(List<ID> vertices, boolean deleteEdges);
    List<T> findVertexByProperty(String property, Object value);
    List<T> findVertexByProperties(Map<String, String> searchParam);

    // Edge operations
    E saveEdge(E edge, boolean isUpdate);
    /**
     * Edges are found by passing an edge instance, not an ID.
     */
    E findEdgeById(E edge);
    List<E> findEdgesByVertexId(ID vertexId, boolean isSource);
    List<E> findEdgesByProperties(Map<String, String> searchParam);
    List<E> findEdgesByProperty(String property, Object value);
    List<E> findEdgeAll();
    void deleteEdge(E edge);
    void deleteAllEdge(List<E> edges);
    List<E> saveEdges(List<E> edges, boolean isUpdate);
}
