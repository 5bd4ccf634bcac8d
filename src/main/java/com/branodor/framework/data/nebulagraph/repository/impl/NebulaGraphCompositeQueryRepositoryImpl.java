package com.branodor.framework.data.nebulagraph.repository.impl;

import com.branodor.framework.data.nebulagraph.client.NebulaGraphNGQLClient;
import com.branodor.framework.data.nebulagraph.repository.NebulaGraphCompositeQueryRepository;
import com.branodor.framework.data.nebulagraph.util.NGQLQueryBuilder;
import com.branodor.framework.data.nebulagraph.util.NebulaDataConverter;
import com.vesoft.nebula.client.graph.data.ResultSet;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * 组合查询仓库实现类
 * 提供组合查询操作的实现，如 UNION, INTERSECT, MINUS
 */
@Component
@AllArgsConstructor
@Slf4j
public class NebulaGraphCompositeQueryRepositoryImpl<T, ID, E> implements NebulaGraphCompositeQueryRepository<T, ID, E> {

    private final NebulaGraphNGQLClient nebulaGraphNGQLClient;    // NebulaGraph 客户端，用于执行 nGQL 语句

    /**
     * 执行两个顶点查询的 UNION 操作
     *
     * @param vertexClass1 第一个顶点类
     * @param vertexClass2 第二个顶点类
     * @return 查询结果
     */
    @Override
    public List<Map<String, Object>> union(Class<T> vertexClass1, Class<T> vertexClass2) {
        // Each label is the class's @GraphTag label (its simple name when it has none). Both halves
        // return a column named v1, as set operations need the same column names.
        String query = String.format("MATCH (v1:%s) RETURN v1 UNION MATCH (v2:%s) RETURN v2 AS v1", NGQLQueryBuilder.getLabel(vertexClass1), NGQLQueryBuilder.getLabel(vertexClass2));
        // All six composite methods share one executor, so logging and the wrapping into
        // RuntimeException behave the same for each.
        return executeCompositeQuery(query);
    }

    /**
     * 执行两个顶点查询的 INTERSECT 操作
     *
     * @param vertexClass1 第一个顶点类
     * @param vertexClass2 第二个顶点类
     * @return 查询结果
     */
    @Override
    public List<Map<String, Object>> intersect(Class<T> vertexClass1, Class<T> vertexClass2) {
        // INTERSECT keeps only rows returned by both halves, so two different tags give rows only
        // for vertices that carry both tags.
        String query = String.format("MATCH (v1:%s) RETURN v1 INTERSECT MATCH (v2:%s) RETURN v2 AS v1", NGQLQueryBuilder.getLabel(vertexClass1), NGQLQueryBuilder.getLabel(vertexClass2));
        return executeCompositeQuery(query);
    }

    /**
     * 执行两个顶点查询的 MINUS 操作
     *
     * @param vertexClass1 第一个顶点类
     * @param vertexClass2 第二个顶点类
     * @return 查询结果
     */
    @Override
    public List<Map<String, Object>> minus(Class<T> vertexClass1, Class<T> vertexClass2) {
        // MINUS keeps rows of the first half that the second half does not return; swapping the
        // two arguments changes the result.
        String query = String.format("MATCH (v1:%s) RETURN v1 MINUS MATCH (v2:%s) RETURN v2 AS v1", NGQLQueryBuilder.getLabel(vertexClass1), NGQLQueryBuilder.getLabel(vertexClass2));
        return executeCompositeQuery(query);
    }

    /**
     * 执行两个边查询的 UNION 操作
     *
     * @param edgeClass1 第一个边类
     * @param edgeClass2 第二个边类
     * @return 查询结果
     */
    @Override
    public List<Map<String, Object>> unionEdges(Class<E> edgeClass1, Class<E> edgeClass2) {
        // Edges are matched in the outgoing direction only, and the edge type name is again the
        // label of the class.
        String query = String.format("MATCH ()-[e1:%s]->() RETURN e1 UNION MATCH ()-[e2:%s]->() RETURN e2 AS e1", NGQLQueryBuilder.getLabel(edgeClass1), NGQLQueryBuilder.getLabel(edgeClass2));
        return executeCompositeQuery(query);
    }

    /**
     * 执行两个边查询的 INTERSECT 操作
     *
     * @param edgeClass1 第一个边类
     * @param edgeClass2 第二个边类
     * @return 查询结果
     */
    @Override
    public List<Map<String, Object>> intersectEdges(Class<E> edgeClass1, Class<E> edgeClass2) {
        String query = String.format("MATCH ()-[e1:%s]->() RETURN e1 INTERSECT MATCH ()-[e2:%s]->() RETURN e2 AS e1", NGQLQueryBuilder.getLabel(edgeClass1), NGQLQueryBuilder.getLabel(edgeClass2));
        return executeCompositeQuery(query);
    }

    /**
     * 执行两个边查询的 MINUS 操作
     *
     * @param edgeClass1 第一个边类
     * @param edgeClass2 第二个边类
     * @return 查询结果
     */
    @Override
    public List<Map<String, Object>> minusEdges(Class<E> edgeClass1, Class<E> edgeClass2) {
        String query = String.format("MATCH ()-[e1:%s]->() RETURN e1 MINUS MATCH ()-[e2:%s]->() RETURN e2 AS e1", NGQLQueryBuilder.getLabel(edgeClass1), NGQLQueryBuilder.getLabel(edgeClass2));
        return executeCompositeQuery(query);
    }

    /**
     * 执行组合查询的方法
     *
     * @param query 查询语句
     * @return 查询结果
     */
    private List<Map<String, Object>> executeCompositeQuery(String query) {
        // Any failure, from the client or from conversion, leaves as RuntimeException with the
        // query kept in the log, so callers see a single unchecked type.
        try {
            ResultSet resultSet = nebulaGraphNGQLClient.execute(query);
            List<Map<String, Object>> result = NebulaDataConverter.convertResultSetToMap(resultSet);
            // Logged only after conversion succeeds, so a conversion error is never logged as a
            // success.
            log.info("Composite query executed successfully: {}", query);
            return result;
        } catch (Exception e) {
            log.error("Error executing composite query: {}", query, e);
            throw new RuntimeException("Failed to execute composite query", e);
        }
    }
}
