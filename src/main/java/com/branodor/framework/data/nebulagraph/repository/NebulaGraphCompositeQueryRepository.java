/*
 * Declares set operations over two vertex classes or two edge classes of the same type parameter,
 * each returning its rows as a list of maps keyed by string.
 */
package com.branodor.framework.data.nebulagraph.repository;

import java.util.List;
import java.util.Map;

public interface NebulaGraphCompositeQueryRepository<T, ID, E> {
    
    // Set operations for vertices
    List<Map<String, Object>> union(Class<T> leftVertexClass, Class<T> rightVertexClass);
    List<Map<String, Object>> intersect(Class<T> leftVertexClass, Class<T> rightVertexClass);
    List<Map<String, Object>> minus(Class<T> leftVertexClass, Class<T> rightVertexClass);
    
    // Set operations for edges
    List<Map<String, Object>> unionEdges(Class<E> leftEdgeClass, Class<E> rightEdgeClass);
    List<Map<String, Object>> intersectEdges(Class<E> leftEdgeClass, Class<E> rightEdgeClass);
    List<Map<String, Object>> minusEdges(Class<E> leftEdgeClass, Class<E> rightEdgeClass);
}
