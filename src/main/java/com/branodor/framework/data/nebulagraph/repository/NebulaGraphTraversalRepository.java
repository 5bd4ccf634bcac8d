package com.branodor.framework.data.nebulagraph.repository;

import java.util.List;
import java.util.Map;

/**
 * NebulaGraphTraversalRepository is an interface for performing graph traversal operations in Nebula Graph.
 */
public interface NebulaGraphTraversalRepository<T, ID, E> {
    
    /**
     * Finds the shortest path between two vertices.
     *
     * @param sourceId The ID of the source vertex
     * @param targetId The ID of the target vertex
     * @param vertexClass The class representing the vertex type
     * @param edgeClass The class representing the edge type
     * @return A list of vertices and edges representing the shortest path
     */
    List<Map<String, Object>> findShortestPath(ID sourceId, ID targetId, Class<T> vertexClass, Class<E> edgeClass);
    
    /**
     * Finds all neighbors within a specified number of hops from a given vertex.
     *
     * @param startId The ID of the starting vertex
     * @param hops The number of hops to traverse
     * @param vertexClass The class representing the vertex type
     * @param edgeClass The class representing the edge type
     * @return A list of neighboring vertices
     */
    List<Map<String, Object>> findKHopNeighbors(ID startId, int hops, Class<T> vertexClass, Class<E> edgeClass);
    
    /**
     * Extracts a subgraph starting from a given vertex.
     *
     * @param startId The ID of the starting vertex
     * @param maxDepth The maximum depth of the subgraph
     * @param reverse Whether to follow the edges against their direction
     * @param vertexClass The class representing the vertex type
     * @param edgeClass The class representing the edge type
     * @return A subgraph containing vertices and edges
     */
    List<Map<String, Object>> findSubGraph(ID startId, int maxDepth, boolean reverse, Class<T> vertexClass, Class<E> edgeClass);
    
    /**
     * Finds vertices and edges matching a given pattern.
     *
     * @param pattern The pattern to match, e.g., "(a)-[r]->(b)"
     * @param vertexClass The class representing the vertex type
     * @param edgeClass The class representing the edge type
     * @return A list of matched patterns containing vertices and edges
     */
    List<Map<String, Object>> findByPattern(String pattern, Class<T> vertexClass, Class<E> edgeClass);

    /**
     * Executes a raw traversal query.
     *
     * @param query The query to execute
     * @return The query results
     */
    List<Map<String, Object>> executeTraversalQuery(String query);
}
