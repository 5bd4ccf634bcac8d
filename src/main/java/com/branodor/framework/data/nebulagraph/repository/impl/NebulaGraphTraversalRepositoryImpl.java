package com.branodor.framework.data.nebulagraph.repository.impl;

import com.branodor.framework.data.nebulagraph.client.NebulaGraphNGQLClient;
import com.branodor.framework.data.nebulagraph.repository.NebulaGraphTraversalRepository;
import com.branodor.framework.data.nebulagraph.util.NGQLQueryBuilder;
import com.branodor.framework.data.nebulagraph.util.NebulaDataConverter;
import com.vesoft.nebula.client.graph.data.ResultSet;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * 图遍历仓库实现类
 * 提供图遍历操作的实现，如最短路径、K 跳邻居、子图查询等
 */
@Component
@AllArgsConstructor
@Slf4j
public class NebulaGraphTraversalRepositoryImpl<T, ID, E> implements NebulaGraphTraversalRepository<T, ID, E> {

    private final NebulaGraphNGQLClient nebulaGraphNGQLClient;    // NebulaGraph 客户端，用于执行 nGQL 语句

    /**
     * 根据起始顶点和目标顶点的ID查找最短路径
     *
     * @param fromId       起始顶点的 ID
     * @param toId         目标顶点的 ID
     * @param vertexClass  顶点类型
     * @param edgeClass    边类型
     * @return 最短路径查询结果的列表
     */
    @Override
    public List<Map<String, Object>> findShortestPath(ID fromId, ID toId, Class<T> vertexClass, Class<E> edgeClass) {
        // 构建最短路径查询语句
        String query = NGQLQueryBuilder.buildShortestPathQuery(fromId, toId, vertexClass, edgeClass);
        // The query is built outside the try, so an exception from the builder reaches the caller
        // unwrapped and is not logged here.
        try {
            // 执行查询并获取结果集
            ResultSet resultSet = nebulaGraphNGQLClient.executeSupply(query);
            // 将结果集转换为 Map 列表
            List<Map<String, Object>> result = NebulaDataConverter.convertResultSetToMap(resultSet);
            // 记录查询成功的日志
            log.info("Shortest path query executed successfully: {}", query);
            return result;
        } catch (Exception e) {
            // 记录查询失败的日志
            log.error("Error executing shortest path query: {}", query, e);
            // The cause is chained, so the original client or conversion error stays in the stack
            // trace.
            throw new RuntimeException("Failed to execute shortest path query", e);
        }
    }

    /**
     * 根据起始顶点ID和跳数查找K跳邻居
     *
     * @param fromId      起始顶点的 ID
     * @param steps       跳数
     * @param vertexClass 顶点类型
     * @param edgeClass   边类型
     * @return K 跳邻居查询结果的列表
     */
    @Override
    public List<Map<String, Object>> findKHopNeighbors(ID fromId, int steps, Class<T> vertexClass, Class<E> edgeClass) {
        // 构建K跳邻居查询语句
        String query = NGQLQueryBuilder.buildKHopNeighborsQuery(fromId, steps, vertexClass, edgeClass);
        // Steps is passed to the builder unchecked here; zero or negative values go through as
        // given.
        try {
            // 执行查询并获取结果集
            ResultSet resultSet = nebulaGraphNGQLClient.executeSupply(query);
            // 将结果集转换为 Map 列表
            List<Map<String, Object>> result = NebulaDataConverter.convertResultSetToMap(resultSet);
            // 记录查询成功的日志
            log.info("K-hop neighbors query executed successfully: {}", query);
            return result;
        } catch (Exception e) {
            // 记录查询失败的日志
            log.error("Error executing k-hop neighbors query: {}", query, e);
            throw new RuntimeException("Failed to execute k-hop neighbors query", e);
        }
    }

    /**
     * 根据起始顶点ID和跳数查找子图
     *
     * @param fromId       起始顶点的 ID
     * @param steps        跳数
     * @param reverse      是否反向遍历
     * @param vertexClass  顶点类型
     * @param edgeClass    边类型
     * @return 子图查询结果的列表
     */
    @Override
    public List<Map<String, Object>> findSubGraph(ID fromId, int steps, boolean reverse, Class<T> vertexClass, Class<E> edgeClass) {
        // 构建子图查询语句
        String query = NGQLQueryBuilder.buildSubGraphQuery(fromId, steps, reverse, vertexClass, edgeClass);
        // Reverse is handed to the builder as it stands; this method does not choose the direction
        // itself.
        try {
            // 执行查询并获取结果集
            ResultSet resultSet = nebulaGraphNGQLClient.executeSupply(query);
            // 将结果集转换为 Map 列表
            List<Map<String, Object>> result = NebulaDataConverter.convertResultSetToMap(resultSet);
            // 记录查询成功的日志
            log.info("Subgraph query executed successfully: {}", query);
            return result;
        } catch (Exception e) {
            // 记录查询失败的日志
            log.error("Error executing subgraph query: {}", query, e);
            throw new RuntimeException("Failed to execute subgraph query", e);
        }
    }

    /**
     * 根据匹配模式查找顶点和边
     *
     * @param pattern      匹配模式
     * @param vertexClass  顶点类型
     * @param edgeClass    边类型
     * @return 匹配查询结果的列表
     */
    @Override
    public List<Map<String, Object>> findByPattern(String pattern, Class<T> vertexClass, Class<E> edgeClass) {
        // 构建模式查询语句
        String query = NGQLQueryBuilder.buildPatternQuery(pattern, vertexClass, edgeClass);
        // The pattern string is handed to the builder unchanged, so its contents go into the query
        // text.
        try {
            // 执行查询并获取结果集
            ResultSet resultSet = nebulaGraphNGQLClient.executeSupply(query);
            // 将结果集转换为 Map 列表
            List<Map<String, Object>> result = NebulaDataConverter.convertResultSetToMap(resultSet);
            // 记录查询成功的日志
            log.info("Pattern query executed successfully: {}", query);
            return result;
        } catch (Exception e) {
            // 记录查询失败的日志
            log.error("Error executing pattern query: {}", query, e);
            throw new RuntimeException("Failed to execute pattern query", e);
        }
    }

    /**
     * 执行自定义遍历查询
     *
     * @param query 自定义遍历查询语句
     * @return 自定义遍历查询结果的列表
     */
    @Override
    public List<Map<String, Object>> executeTraversalQuery(String query) {
        // The caller's text runs verbatim with no building step, so it must be complete nGQL for
        // the current space.
        try {
            // 执行查询并获取结果集
            ResultSet resultSet = nebulaGraphNGQLClient.executeSupply(query);
            // 将结果集转换为 Map 列表
            List<Map<String, Object>> result = NebulaDataConverter.convertResultSetToMap(resultSet);
            // 记录查询成功的日志
            log.info("Traversal query executed successfully: {}", query);
            return result;
        } catch (Exception e) {
            // 记录查询失败的日志
            log.error("Error executing traversal query: {}", query, e);
            throw new RuntimeException("Failed to execute traversal query", e);
        }
    }
}
