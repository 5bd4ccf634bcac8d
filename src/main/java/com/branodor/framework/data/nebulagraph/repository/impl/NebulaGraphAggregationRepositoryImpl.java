package com.branodor.framework.data.nebulagraph.repository.impl;

import com.branodor.framework.data.nebulagraph.client.NebulaGraphNGQLClient;
import com.branodor.framework.data.nebulagraph.repository.NebulaGraphAggregationRepository;
import com.branodor.framework.data.nebulagraph.util.NGQLQueryBuilder;
import com.branodor.framework.data.nebulagraph.util.NebulaDataConverter;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@AllArgsConstructor
@Component
public class NebulaGraphAggregationRepositoryImpl<T, ID, E> implements NebulaGraphAggregationRepository<T, ID, E> {

    /**
     * This is the only collaborator; the result set from executeSupply is handed to
     * NebulaDataConverter.convertResultSetToSingleValue.
     */
    private final NebulaGraphNGQLClient nebulaGraphNGQLClient;

    @Override
    public long countVertices(Class<T> vertexClass) {
        // For a vertex class whose label is Person, the statement is MATCH (v:Person) RETURN
        // COUNT(v).
        String query = String.format("MATCH (v:%s) RETURN COUNT(v)", NGQLQueryBuilder.getLabel(vertexClass));
        try {
            var resultSet = nebulaGraphNGQLClient.executeSupply(query);
            // The cast expects a Long; a null unboxes with a NullPointerException and another type
            // fails the cast, and both happen inside the try, so they surface as the wrapped
            // RuntimeException.
            return (Long) NebulaDataConverter.convertResultSetToSingleValue(resultSet);
        } catch (Exception e) {
            log.error("Error executing COUNT query for vertices: {}", query, e);
            throw new RuntimeException("Failed to execute COUNT query for vertices", e);
        }
    }

    @Override
    public long countEdges(Class<E> edgeClass) {
        // The pattern fixes the direction, so each edge is matched once, from source to
        // destination.
        String query = String.format("MATCH ()-[e:%s]->() RETURN COUNT(e)", NGQLQueryBuilder.getLabel(edgeClass));
        try {
            var resultSet = nebulaGraphNGQLClient.executeSupply(query);
            return (Long) NebulaDataConverter.convertResultSetToSingleValue(resultSet);
        } catch (Exception e) {
            log.error("Error executing COUNT query for edges: {}", query, e);
            throw new RuntimeException("Failed to execute COUNT query for edges", e);
        }
    }

    @Override
    public double sumVertexProperty(Class<T> vertexClass, String property) {
        // The property name is inserted exactly as given, so age on label Person gives MATCH
        // (v:Person) RETURN SUM(v.age).
        String query = String.format("MATCH (v:%s) RETURN SUM(v.%s)", NGQLQueryBuilder.getLabel(vertexClass), property);
        try {
            var resultSet = nebulaGraphNGQLClient.executeSupply(query);
            return toDouble(NebulaDataConverter.convertResultSetToSingleValue(resultSet));
        } catch (Exception e) {
            log.error("Error executing SUM query for vertices: {}", query, e);
            throw new RuntimeException("Failed to execute SUM query for vertices", e);
        }
    }

    @Override
    public double sumEdgeProperty(Class<E> edgeClass, String property) {
        // Edge aggregates read the property through e, so weight on an edge labelled follow gives
        // MATCH ()-[e:follow]->() RETURN SUM(e.weight).
        String query = String.format("MATCH ()-[e:%s]->() RETURN SUM(e.%s)", NGQLQueryBuilder.getLabel(edgeClass), property);
        try {
            var resultSet = nebulaGraphNGQLClient.executeSupply(query);
            return toDouble(NebulaDataConverter.convertResultSetToSingleValue(resultSet));
        } catch (Exception e) {
            log.error("Error executing SUM query for edges: {}", query, e);
            throw new RuntimeException("Failed to execute SUM query for edges", e);
        }
    }

    @Override
    public double avgVertexProperty(Class<T> vertexClass, String property) {
        String query = String.format("MATCH (v:%s) RETURN AVG(v.%s)", NGQLQueryBuilder.getLabel(vertexClass), property);
        try {
            var resultSet = nebulaGraphNGQLClient.executeSupply(query);
            // An empty type yields NaN here, which compares unequal to everything including
            // itself, so test the result with Double.isNaN.
            return toDouble(NebulaDataConverter.convertResultSetToSingleValue(resultSet));
        } catch (Exception e) {
            log.error("Error executing AVG query for vertices: {}", query, e);
            throw new RuntimeException("Failed to execute AVG query for vertices", e);
        }
    }

    @Override
    public double avgEdgeProperty(Class<E> edgeClass, String property) {
        String query = String.format("MATCH ()-[e:%s]->() RETURN AVG(e.%s)", NGQLQueryBuilder.getLabel(edgeClass), property);
        try {
            var resultSet = nebulaGraphNGQLClient.executeSupply(query);
            return toDouble(NebulaDataConverter.convertResultSetToSingleValue(resultSet));
        } catch (Exception e) {
            log.error("Error executing AVG query for edges: {}", query, e);
            throw new RuntimeException("Failed to execute AVG query for edges", e);
        }
    }

    @Override
    public double minVertexProperty(Class<T> vertexClass, String property) {
        // Each aggregate issues one query and reads one value; averages, minimums and maximums are
        // computed by the server, not by combining the other methods here.
        String query = String.format("MATCH (v:%s) RETURN MIN(v.%s)", NGQLQueryBuilder.getLabel(vertexClass), property);
        try {
            var resultSet = nebulaGraphNGQLClient.executeSupply(query);
            return toDouble(NebulaDataConverter.convertResultSetToSingleValue(resultSet));
        } catch (Exception e) {
            log.error("Error executing MIN query for vertices: {}", query, e);
            throw new RuntimeException("Failed to execute MIN query for vertices", e);
        }
    }

    @Override
    public double minEdgeProperty(Class<E> edgeClass, String property) {
        String query = String.format("MATCH ()-[e:%s]->() RETURN MIN(e.%s)", NGQLQueryBuilder.getLabel(edgeClass), property);
        try {
            var resultSet = nebulaGraphNGQLClient.executeSupply(query);
            return toDouble(NebulaDataConverter.convertResultSetToSingleValue(resultSet));
        } catch (Exception e) {
            log.error("Error executing MIN query for edges: {}", query, e);
            throw new RuntimeException("Failed to execute MIN query for edges", e);
        }
    }

    @Override
    public double maxVertexProperty(Class<T> vertexClass, String property) {
        String query = String.format("MATCH (v:%s) RETURN MAX(v.%s)", NGQLQueryBuilder.getLabel(vertexClass), property);
        try {
            var resultSet = nebulaGraphNGQLClient.executeSupply(query);
            return toDouble(NebulaDataConverter.convertResultSetToSingleValue(resultSet));
        } catch (Exception e) {
            log.error("Error executing MAX query for vertices: {}", query, e);
            throw new RuntimeException("Failed to execute MAX query for vertices", e);
        }
    }

    @Override
    public double maxEdgeProperty(Class<E> edgeClass, String property) {
        // The query is built before the try, so an exception from getLabel propagates unwrapped
        // and unlogged, unlike failures during execution or conversion.
        String query = String.format("MATCH ()-[e:%s]->() RETURN MAX(e.%s)", NGQLQueryBuilder.getLabel(edgeClass), property);
        try {
            var resultSet = nebulaGraphNGQLClient.executeSupply(query);
            return toDouble(NebulaDataConverter.convertResultSetToSingleValue(resultSet));
        } catch (Exception e) {
            log.error("Error executing MAX query for edges: {}", query, e);
            throw new RuntimeException("Failed to execute MAX query for edges", e);
        }
    }

    /**
     * SUM, MIN and MAX of an integer property are integers; AVG, MIN and MAX over no values are
     * null, given as NaN.
     */
    private static double toDouble(Object value) {
        // A value that is not a Number fails the cast with ClassCastException, which the calling
        // method's catch turns into its RuntimeException; a Long of 42 gives 42.0.
        return value == null ? Double.NaN : ((Number) value).doubleValue();
    }

}
