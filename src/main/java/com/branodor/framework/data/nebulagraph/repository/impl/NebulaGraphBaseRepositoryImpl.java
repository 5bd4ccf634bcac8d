/*
 * Manages schema in a NebulaGraph space from annotated classes: it creates or alters tags and edge
 * types, creates and drops indexes, and checks for or creates spaces. Each operation asks
 * NGQLQueryBuilder for nGQL text, splits it on semicolons and runs the statements through the
 * shared NebulaGraphNGQLClient. The alter methods check existence first. When the schema is
 * present, they read its current definition with SHOW CREATE, parse the columns into a
 * name-to-type map and pass that map to the builder; otherwise they fall back to creation. Errors
 * in tag, edge type and existence operations are rethrown as RuntimeException, while index errors
 * are only logged.
 */
package com.branodor.framework.data.nebulagraph.repository.impl;

import com.branodor.framework.data.nebulagraph.annotation.GraphEdge;
import com.branodor.framework.data.nebulagraph.annotation.GraphTag;
import com.branodor.framework.data.nebulagraph.client.NebulaGraphNGQLClient;
import com.branodor.framework.data.nebulagraph.repository.NebulaGraphBaseRepository;
import com.branodor.framework.data.nebulagraph.util.NGQLQueryBuilder;
import com.vesoft.nebula.client.graph.data.ResultSet;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * 这个类实现了 NebulaGraphBaseRepository 接口。它包含了创建 Tag 和 EdgeType 的方法，
 * 以及创建索引的方法。你可以进一步扩展这个类以添加更多的数据库操作方法。
 */
@Slf4j
@RequiredArgsConstructor
@Component
public class NebulaGraphBaseRepositoryImpl<T, ID, E> implements NebulaGraphBaseRepository<T, ID, E> {

    /**
     * The single client through which every statement of this repository is sent; it is injected
     * by the constructor Lombok generates for final fields.
     */
    private final NebulaGraphNGQLClient nebulaGraphClient;

    @Override
    public void createTag(Class<T> entityClass) {
        // Existence is checked first, so calling this for a tag that is already present only logs
        // a warning instead of failing.
        if (!isTagExist(entityClass)) {
            String createTagQuery = NGQLQueryBuilder.buildCreateEntityQuery(entityClass, true);
            // A blank query means the builder produced nothing to run, so the method returns
            // without contacting the database.
            if (org.apache.commons.lang3.StringUtils.isBlank(createTagQuery)) {
                return;
            }
            try {
                // The builder's text may hold several statements; they are split and run as a
                // list. For example, "A;B;" becomes ["A", "B"], because String.split drops
                // trailing empty strings.
                nebulaGraphClient.executeMultiple(Arrays.asList(createTagQuery.split(";")));
            } catch (Exception e) {
                // Any failure aborts with an unchecked exception that keeps the original cause.
                throw new RuntimeException("Error creating tag: " + e.getMessage(), e);
            }
        } else {
            log.warn("[Skipped] Tag " + entityClass + " already exists.");
        }
    }

    @Override
    public void createTags(List<Class<T>> entityClasses) {
        // Classes are handled one at a time in list order; an exception from one class stops the
        // rest of the list.
        for (Class<T> entityClass : entityClasses)
            createTag(entityClass);
    }

    @Override
    public void alterTag(Class<T> entityClass) {
        // When the tag exists, its current columns are read back so the builder can compare them
        // with the class; when it does not exist, this behaves like createTag.
        if (isTagExist(entityClass)) {
            // 已存在Tag
            Map<String, String> existingFields = getExistingFieldsTag(entityClass);
            // existingFields maps each column name to the rest of its definition, for example
            // "age" to "int64 NULL". The true flag is the same one createTag passes, while edge
            // types pass false.
            String alterTagQuery = NGQLQueryBuilder.buildAlterEntityQuery(entityClass, existingFields, true);
            if (org.apache.commons.lang3.StringUtils.isBlank(alterTagQuery)) {
                // 返回空字符串，代表Tag无需变化
                return;
            }
            try {
                nebulaGraphClient.executeMultiple(Arrays.asList(alterTagQuery.split(";")));
            } catch (Exception e) {
                throw new RuntimeException("Error altering tag: " + e.getMessage(), e);
            }
        } else {
            // 不存在Tag
            createTag(entityClass);
        }
    }

    @Override
    public void alterTags(List<Class<T>> entityClasses) {
        for (Class<T> entityClass : entityClasses)
            alterTag(entityClass);
    }

    @Override
    public void alterEdgeType(Class<E> edgeClass) {
        if (isEdgeTypeExist(edgeClass)) {
            // 已存在EdgeType
            Map<String, String> existingFields = getExistingFieldEdge(edgeClass);
            // Same flow as alterTag for edge types, with false passed to the builder as
            // createEdgeType does.
            String alterEdgeTypeQuery = NGQLQueryBuilder.buildAlterEntityQuery(edgeClass, existingFields, false);
            if (org.apache.commons.lang3.StringUtils.isBlank(alterEdgeTypeQuery)) {
                // 返回空字符串，代表EdgeType无需变化
                return;
            }
            try {
                nebulaGraphClient.executeMultiple(Arrays.asList(alterEdgeTypeQuery.split(";")));
            } catch (Exception e) {
                throw new RuntimeException("Error altering Edge Type: " + e.getMessage(), e);
            }
        } else {
            // 不存在EdgeType
            createEdgeType(edgeClass);
        }
    }

    @Override
    public void alterEdgeTypes(List<Class<E>> edgeClasses) {
        for (Class<E> edgeClass : edgeClasses)
            alterEdgeType(edgeClass);
    }

    @Override
    public void createIndexes(List<Class<?>> classes) {
        for (Class<?> clazz : classes) {
            // The list is typed Class<?>, so tag and edge classes can be mixed; a blank query
            // skips that class.
            String indexQuery = NGQLQueryBuilder.buildCreateIndexQuery(clazz);
            if (org.apache.commons.lang3.StringUtils.isBlank(indexQuery)) {
                continue;
            }
            try {
                // Unlike schema creation, a failure here is logged and the loop moves on to the
                // next class, so one bad index does not stop the others.
                nebulaGraphClient.executeMultiple(Arrays.asList(indexQuery.split(";")));
            } catch (Exception e) {
                // 创建索引出错不处理，记录日志并忽略
                log.warn("Failed to create Index: {}", e.getMessage(), e);
            }
        }
    }

    @Override
    public void dropIndexes(List<Class<?>> classes) {
        for (Class<?> clazz : classes) {
            String indexQuery = NGQLQueryBuilder.buildDropIndexQuery(clazz);
            if (org.apache.commons.lang3.StringUtils.isBlank(indexQuery)) {
                continue;
            }
            try {
                // Same per-class tolerance as createIndexes: a failed drop is logged and the
                // remaining classes are still processed.
                nebulaGraphClient.executeMultiple(Arrays.asList(indexQuery.split(";")));
            } catch (Exception e) {
                // 删除索引出错不处理，记录日志并忽略
                log.warn("Failed to drop Index: {}", e.getMessage(), e);
            }
        }
    }

    @Override
    public void createEdgeType(Class<E> edgeClass) {
        // Mirrors createTag: an existing edge type only logs a warning, a blank query returns
        // early, and failures are rethrown unchecked.
        if (!isEdgeTypeExist(edgeClass)) {
            String edgeTypeQuery = NGQLQueryBuilder.buildCreateEntityQuery(edgeClass, false);
            if (org.apache.commons.lang3.StringUtils.isBlank(edgeTypeQuery)) {
                return;
            }
            try {
                nebulaGraphClient.executeMultiple(Arrays.asList(edgeTypeQuery.split(";")));
            } catch (Exception e) {
                throw new RuntimeException("Error creating edge type: " + e.getMessage(), e);
            }
        } else {
            log.warn("[Skipped] Edge type " + edgeClass + " already exists.");
        }
    }

    @Override
    public void createEdgeTypes(List<Class<E>> edgeClasses) {
        for (Class<E> edgeClass : edgeClasses)
            createEdgeType(edgeClass);
    }

    @Override
    public boolean isSpaceExist(String spaceName) {
        String checkSpaceQuery = NGQLQueryBuilder.buildCheckSpaceQuery(spaceName);
        if (org.apache.commons.lang3.StringUtils.isBlank(checkSpaceQuery)) {
            return false;
        }
        try {
            // Existence is taken from whether the describe query succeeded. An exception whose
            // message contains "SpaceNotFound" also yields false, and any other exception is
            // rethrown.
            ResultSet resultSet = nebulaGraphClient.executeSupply(checkSpaceQuery);
            return resultSet.isSucceeded();
        } catch (Exception e) {
            if (e.getMessage().contains("SpaceNotFound")) {
                return false;
            }
            throw new RuntimeException("Error describing space: " + e.getMessage(), e);
        }
    }

    @Override
    public boolean createSpace(String spaceName, int partitionNum, int replicaFactor, String vidType, int vidLength) {
        // With spaceName "demo", 10 partitions, replica factor 1, vidType "FIXED_STRING" and
        // length 32, this yields "CREATE SPACE IF NOT EXISTS demo (partition_num=10,
        // replica_factor=1, vid_type=FIXED_STRING(32));". The values are inserted as given,
        // without quoting.
        String createSpaceQuery = String.format(
                "CREATE SPACE IF NOT EXISTS %s (partition_num=%d, replica_factor=%d, vid_type=%s(%d));",
                spaceName, partitionNum, replicaFactor, vidType, vidLength);

        try {
            // Because of IF NOT EXISTS, an existing space also returns true. Any exception prints
            // its stack trace and returns false instead of propagating.
            nebulaGraphClient.execute(createSpaceQuery);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean isEdgeTypeExist(Class<E> edge) {
        String checkEdgeQuery = NGQLQueryBuilder.buildCheckEdgeTypeQuery(edge);
        if (org.apache.commons.lang3.StringUtils.isBlank(checkEdgeQuery)) {
            return false;
        }
        try {
            // Same pattern as isSpaceExist, with a message containing "EdgeNotFound" treated as
            // the absent case.
            ResultSet resultSet = nebulaGraphClient.executeSupply(checkEdgeQuery);
            return resultSet.isSucceeded();
        } catch (Exception e) {
            if (e.getMessage().contains("EdgeNotFound")) {
                return false;
            }
            throw new RuntimeException("Error describing EdgeType: " + e.getMessage(), e);
        }
    }

    @Override
    public boolean isTagExist(Class<T> entityClass) {
        String query = NGQLQueryBuilder.buildCheckTagExistsQuery(entityClass);
        if (org.apache.commons.lang3.StringUtils.isBlank(query)) {
            return false;
        }
        try {
            // Works like the other existence checks; here a message containing "Tag does not
            // exist" marks the absent case.
            return nebulaGraphClient.executeSupply(query).isSucceeded();
        } catch (Exception e) {
            if (e.getMessage().contains("Tag does not exist")) {
                return false;
            }
            throw new RuntimeException("Error describing EdgeType: " + e.getMessage(), e);
        }
    }

    /**
     * 查询 Tag 并获取其实际字段
     */
    @SneakyThrows
    public Map<String, String> getExistingFieldsTag(Class<T> clazz) {
        // 从现有数据库中查询 Tag，并返回一个 Map<String, String>，其中包含字段名和类型
        // Map 的 key 是字段名，value 是字段类型
        GraphTag graphTag = clazz.getAnnotation(GraphTag.class);
        // The class must carry @GraphTag; its label is the tag name placed into SHOW CREATE TAG.
        String tagName = graphTag.label();
        // 构造查询语句并执行查询
        String query = "SHOW CREATE TAG " + tagName + ";";
        // @SneakyThrows lets checked exceptions from the client escape without a throws clause.
        ResultSet resultSet = nebulaGraphClient.executeSupply(query);
        String createTagStatement = "";
        // 提取字段信息
        Map<String, String> existingFields = new HashMap<>();
        // If the query did not succeed, an empty map is returned, so the builder sees no existing
        // fields.
        if (resultSet.isSucceeded()) {
            // The second column of the first row holds the CREATE statement. Backticks and
            // newlines are removed so the parser sees single-line text such as "CREATE TAG player
            // (name string NULL, age int64 NULL)".
            createTagStatement = resultSet.rowValues(0).get(1).asString()
                    .replaceAll("`", "").replaceAll("\n", "");
            existingFields = parseCreateTagStatement(createTagStatement);
        }
        return existingFields;
    }

    /**
     * 查询 EdgeType 并获取其实际字段
     */
    @SneakyThrows
    public Map<String, String> getExistingFieldEdge(Class<E> clazz) {
        // 从现有数据库中查询 EdgeType，并返回一个 Map<String, String>，其中包含字段名和类型
        // Map 的 key 是字段名，value 是字段类型
        GraphEdge graphEdge = clazz.getAnnotation(GraphEdge.class);
        // The edge counterpart of getExistingFieldsTag; the class must carry @GraphEdge, whose
        // label names the edge type.
        String edgeName = graphEdge.label();
        // 构造查询语句并执行查询
        String query = "SHOW CREATE EDGE " + edgeName + ";";
        ResultSet resultSet = nebulaGraphClient.executeSupply(query);
        String createEdgeStatement = "";
        // 提取字段信息
        Map<String, String> existingFields = new HashMap<>();
        if (resultSet.isSucceeded()) {
            createEdgeStatement = resultSet.rowValues(0).get(1).asString()
                    .replaceAll("`", "").replaceAll("\n", "");
            // Edge statements use the same parenthesised column list, so the tag parser is reused
            // here.
            existingFields = parseCreateTagStatement(createEdgeStatement);
        }
        return existingFields;
    }

    private Map<String, String> parseCreateTagStatement(String createTagStatement) {
        // Columns are taken from between the first "(" and the last ")", so a type with its own
        // parentheses, such as fixed_string(20), stays inside the range. The text must contain
        // both characters, or substring throws.
        int startIndex = createTagStatement.indexOf("(") + 1;
        int endIndex = createTagStatement.lastIndexOf(")");
        String fields = createTagStatement.substring(startIndex, endIndex).trim();

        return parseFields(fields);
    }

    private static Map<String, String> parseFields(String fields) {
        Map<String, String> fieldMap = new HashMap<>();
        // Definitions are split on commas, and each is split on its first space only, so "name
        // string NULL" gives key "name" and value "string NULL". Pieces without a space, such as
        // an empty list, are skipped, and a repeated name keeps its last definition.
        String[] fieldDefinitions = fields.split(",");

        for (String fieldDefinition : fieldDefinitions) {
            String[] parts = fieldDefinition.trim().split(" ", 2);
            if (parts.length == 2) {
                String fieldName = parts[0].trim();
                String fieldType = parts[1].trim();
                fieldMap.put(fieldName, fieldType);
            }
        }
        return fieldMap;
    }

}
