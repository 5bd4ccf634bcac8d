package com.branodor.framework.data.nebulagraph.repository;

import org.springframework.stereotype.Repository;

/**
 * NebulaGraphAggregationRepository is an interface for performing aggregation operations in Nebula Graph.
 */
@Repository
public interface NebulaGraphAggregationRepository<T, ID, E> {
    
    // Vertex operations
    
    /**
     * Counts the number of vertices of a given type.
     *
     * @param vertexClass The class representing the vertex type
     * @return The count of vertices
     */
    long countVertices(Class<T> vertexClass);
    
    /**
     * Calculates the sum of a numeric property for a given vertex type.
     *
     * @param vertexClass The class representing the vertex type
     * @param property The name of the property to sum
     * @return The sum of the property values
     */
    double sumVertexProperty(Class<T> vertexClass, String property);
    
    /**
     * Calculates the average of a numeric property for a given vertex type.
     *
     * @param vertexClass The class representing the vertex type
     * @param property The name of the property to average
     * @return The average of the property values
     */
    double avgVertexProperty(Class<T> vertexClass, String property);
    
    /**
     * Finds the minimum value of a numeric property for a given vertex type.
     *
     * @param vertexClass The class representing the vertex type
     * @param property The name of the property
     * @return The minimum value of the property
     */
    double minVertexProperty(Class<T> vertexClass, String property);
    
    /**
     * Finds the maximum value of a numeric property for a given vertex type.
     *
     * @param vertexClass The class representing the vertex type
     * @param property The name of the property
     * @return The maximum value of the property
     */
    double maxVertexProperty(Class<T> vertexClass, String property);
    
    // Edge operations
    
    /**
     * Counts the number of edges of a given type.
     *
     * @param edgeClass The class representing the edge type
     * @return The count of edges
     */
    long countEdges(Class<E> edgeClass);
    
    /**
     * Calculates the sum of a numeric property for a given edge type.
     *
     * @param edgeClass The class representing the edge type
     * @param property The name of the property to sum
     * @return The sum of the property values
     */
    double sumEdgeProperty(Class<E> edgeClass, String property);
    
    /**
     * Calculates the average of a numeric property for a given edge type.
     *
     * @param edgeClass The class representing the edge type
     * @param property The name of the property to average
     * @return The average of the property values
     */
    double avgEdgeProperty(Class<E> edgeClass, String property);
    
    /**
     * Finds the minimum value of a numeric property for a given edge type.
     *
     * @param edgeClass The class representing the edge type
     * @param property The name of the property
     * @return The minimum value of the property
     */
    double minEdgeProperty(Class<E> edgeClass, String property);
    
    /**
     * Finds the maximum value of a numeric property for a given edge type.
     *
     * @param edgeClass The class representing the edge type
     * @param property The name of the property
     * @return The maximum value of the property
     */
    double maxEdgeProperty(Class<E> edgeClass, String property);
}
