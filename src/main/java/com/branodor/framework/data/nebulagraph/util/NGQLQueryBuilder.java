/*
 * Turns annotated entity classes and entity objects into nGQL statement text for a NebulaGraph
 * client. It covers schema statements (create and alter tags and edges, create and drop indexes),
 * writes (insert, update and delete vertices and edges) and reads (fetch, match, go, subgraph and
 * path). Reflection over declared fields and the GraphTag, GraphEdge, GraphId, GraphProperty,
 * TransientGraphProperty, Indexed and ComposeIndex annotations supplies labels, column names,
 * types and values. A property's name is its GraphProperty name, or the Java field name when that
 * is empty. Ids and filter values pass through escapeLiteral. Labels, property keys, patterns and
 * filter conditions are inserted as given.
 */
package com.branodor.framework.data.nebulagraph.util;

import com.fasterxml.uuid.Generators;
import com.branodor.framework.data.nebulagraph.annotation.ComposeIndex;
import com.branodor.framework.data.nebulagraph.annotation.GraphEdge;
import com.branodor.framework.data.nebulagraph.annotation.GraphId;
import com.branodor.framework.data.nebulagraph.annotation.GraphProperty;
import com.branodor.framework.data.nebulagraph.annotation.GraphTag;
import com.branodor.framework.data.nebulagraph.annotation.Indexed;
import com.branodor.framework.data.nebulagraph.annotation.TransientGraphProperty;
import com.branodor.framework.data.nebulagraph.enums.NebulaType;
import com.branodor.framework.data.nebulagraph.exception.NebulaGraphException;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
@UtilityClass
public class NGQLQueryBuilder {

    /**
     * Role, space and user are concatenated verbatim, with no quoting or escaping, so each must
     * already be a valid identifier. For example, user u1, role ADMIN and space s1 give "GRANT
     * ROLE ADMIN ON s1 TO u1". No terminating semicolon is added.
     */
    public static String buildGrantPermissionQuery(String user, String role, String space) {
        return "GRANT ROLE " + role + " ON " + space + " TO " + user;
    }

    /**
     * Same shape as the grant statement, with FROM in place of TO. For example, u1, ADMIN and s1
     * give "REVOKE ROLE ADMIN ON s1 FROM u1".
     */
    public static String buildRevokePermissionQuery(String user, String role, String space) {
        return "REVOKE ROLE " + role + " ON " + space + " FROM " + user;
    }

    /**
     * The label of a class annotated with @GraphTag or @GraphEdge; its simple name when it has neither.
     */
    public static String getLabel(Class<?> entityClass) {
        // When a class carries both annotations, the GraphTag label wins because it is checked
        // first in the return expression.
        GraphTag graphTag = entityClass.getAnnotation(GraphTag.class);
        GraphEdge graphEdge = entityClass.getAnnotation(GraphEdge.class);
        // Used by the aggregate builders below, so those also work for unannotated classes. An
        // unannotated class Person yields "Person".
        return graphTag != null ? graphTag.label() : graphEdge != null ? graphEdge.label() : entityClass.getSimpleName();
    }

    /**
     * Builds a query to count the number of vertices of a specific class.
     *
     * @param vertexClass Class of the vertex to count.
     * @return NGQL query to count the vertices.
     */
    public static <T> String buildCountQuery(Class<T> vertexClass) {
        // For a tag labelled person this returns "MATCH (v:person) RETURN COUNT(v)".
        String vertexLabel = getLabel(vertexClass); // Get vertex label
        return String.format("MATCH (v:%s) RETURN COUNT(v)", vertexLabel);
    }

    /**
     * Builds a query to sum a numeric property of vertices of a specific class.
     *
     * @param vertexClass Class of the vertex.
     * @param property    Name of the numeric property to sum.
     * @return NGQL query to sum the property values.
     */
    public static <T> String buildSumQuery(Class<T> vertexClass, String property) {
        String vertexLabel = getLabel(vertexClass); // Get vertex label
        // The property name is inserted as given, so it must be the stored column name, not
        // necessarily the Java field name. Example: label person, property age gives "MATCH
        // (v:person) RETURN SUM(v.age)".
        return String.format("MATCH (v:%s) RETURN SUM(v.%s)", vertexLabel, property);
    }

    /**
     * Builds a query to calculate the average value of a numeric property of vertices of a specific class.
     *
     * @param vertexClass Class of the vertex.
     * @param property    Name of the numeric property to average.
     * @return NGQL query to compute the average value.
     */
    public static <T> String buildAvgQuery(Class<T> vertexClass, String property) {
        String vertexLabel = getLabel(vertexClass); // Get vertex label
        // Same shape as the sum query. For label person and property age it gives "MATCH
        // (v:person) RETURN AVG(v.age)".
        return String.format("MATCH (v:%s) RETURN AVG(v.%s)", vertexLabel, property);
    }


    /**
     * Builds a query to find the shortest path between two vertices.
     *
     * @param fromId      The ID of the starting vertex.
     * @param toId        The ID of the destination vertex.
     * @param vertexClass The class of the vertex to retrieve properties from.
     * @param edgeClass   The class of the edge to traverse.
     * @return The NGQL query to find the shortest path.
     */
    public static <T, E> String buildShortestPathQuery(Object fromId, Object toId, Class<T> vertexClass, Class<E> edgeClass) {
        // Get edge label from annotation
        GraphEdge edgeAnnotation = edgeClass.getAnnotation(GraphEdge.class);
        // Without @GraphEdge the label becomes "*". The statement then goes OVER every edge type,
        // and the edge property references below are built with "*" as their prefix.
        String edgeLabel = edgeAnnotation != null ? edgeAnnotation.label() : "*";

        // Build the properties to return
        StringBuilder yieldClause = new StringBuilder("YIELD ");

        // Return properties from the vertex class
        for (Field field : vertexClass.getDeclaredFields()) {
            GraphProperty graphProperty = field.getAnnotation(GraphProperty.class);
            if (graphProperty != null) {
                // Uses the same naming rule as the rest of the file: the annotation name when set,
                // otherwise the Java field name.
                String fieldName = graphProperty.name().isEmpty() ? field.getName() : graphProperty.name();
                yieldClause.append("properties($^.").append(vertexClass.getSimpleName()).append(").")
                        .append(fieldName).append(", ");
            }
        }

        // Return properties from the edge class
        for (Field field : edgeClass.getDeclaredFields()) {
            GraphProperty graphProperty = field.getAnnotation(GraphProperty.class);
            if (graphProperty != null) {
                String fieldName = graphProperty.name().isEmpty() ? field.getName() : graphProperty.name();
                // Edge property references use the edge label, so each one reads like
                // properties(follows).degree.
                yieldClause.append("properties(").append(edgeLabel).append(").")
                        .append(fieldName).append(", ");
            }
        }

        // Remove the last comma and space
        if (yieldClause.length() > 0) {
            // Removes the ", " that follows the last appended property reference.
            yieldClause.setLength(yieldClause.length() - 2);
        }

        // Build the FIND SHORTEST PATH query
        return "FIND SHORTEST PATH FROM \"" + escapeLiteral(fromId) + "\" TO \"" + escapeLiteral(toId) + "\" OVER " + edgeLabel + " " + yieldClause + ";";
    }

    /**
     * Builds a query to find neighbors of a vertex within K hops (K-hop neighbors).
     *
     * @param fromId      The ID of the starting vertex.
     * @param steps       The number of hops to traverse (K).
     * @param vertexClass The class of the vertex to retrieve properties from.
     * @param edgeClass   The class of the edge to traverse.
     * @return The NGQL query to find K-hop neighbors.
     */
    public static <T, E> String buildKHopNeighborsQuery(Object fromId, int steps, Class<T> vertexClass, Class<E> edgeClass) {
        // Unlike the shortest-path builder, this one requires @GraphEdge and throws instead of
        // falling back to "*".
        GraphEdge graphEdge = edgeClass.getAnnotation(GraphEdge.class);
        if (graphEdge == null) {
            throw new IllegalArgumentException("Class is not annotated as GraphEdge");
        }
        // Get edge label from annotation
        String edgeLabel = graphEdge.label();

        // Build the properties to return
        StringBuilder yieldClause = new StringBuilder("YIELD ");

        // Return properties from the vertex class
        for (Field field : vertexClass.getDeclaredFields()) {
            GraphProperty graphProperty = field.getAnnotation(GraphProperty.class);
            if (graphProperty != null) {
                // The vertex and edge loops are the same as in buildShortestPathQuery, so the
                // YIELD list has the same shape.
                String fieldName = graphProperty.name().isEmpty() ? field.getName() : graphProperty.name();
                yieldClause.append("properties($^.").append(vertexClass.getSimpleName()).append(").")
                        .append(fieldName).append(", ");
            }
        }

        // Return properties from the edge class
        for (Field field : edgeClass.getDeclaredFields()) {
            GraphProperty graphProperty = field.getAnnotation(GraphProperty.class);
            if (graphProperty != null) {
                String fieldName = graphProperty.name().isEmpty() ? field.getName() : graphProperty.name();
                yieldClause.append("properties(").append(edgeLabel).append(").")
                        .append(fieldName).append(", ");
            }
        }

        // Remove the last comma and space
        if (!yieldClause.isEmpty()) {
            // Removes the separator left after the last property reference.
            yieldClause.setLength(yieldClause.length() - 2);
        }

        // steps is inserted unchecked. steps 2, id v1 and label follows give "GO 2 STEPS FROM
        // \"v1\" OVER follows YIELD ...;".
        return "GO " + steps + " STEPS FROM \"" + escapeLiteral(fromId) + "\" OVER " + edgeLabel + " " + yieldClause + ";";
    }


    /**
     * Builds a query to retrieve subgraph from a vertex.
     *
     * @param fromId      The ID of the starting vertex.
     * @param steps       The number of hops to traverse (K).
     * @param reverse     Whether to reverse the traversal direction.
     * @param vertexClass The class of the vertex to retrieve properties from.
     * @param edgeClass   The class of the edge to traverse.
     * @return The NGQL query to retrieve the subgraph.
     */
    public static <T, E> String buildSubGraphQuery(Object fromId, int steps, boolean reverse, Class<T> vertexClass, Class<E> edgeClass) {
        // No null check here: an edge class without @GraphEdge makes getAnnotation return null,
        // and the label() call then throws NullPointerException.
        String edgeLabel = edgeClass.getAnnotation(GraphEdge.class).label(); // Get edge label from annotation
        // When reverse is false the empty string still sits between two spaces, so the text reads
        // ...FROM "v1"  OVER....
        String direction = reverse ? "REVERSELY" : ""; // Check if traversal should be reversed

        // Build the properties to return
        StringBuilder yieldClause = new StringBuilder("YIELD ");

        // Return properties from the vertex class
        for (Field field : vertexClass.getDeclaredFields()) {
            GraphProperty graphProperty = field.getAnnotation(GraphProperty.class);
            if (graphProperty != null) {
                String fieldName = graphProperty.name().isEmpty() ? field.getName() : graphProperty.name();
                // Same vertex property prefix as the other traversal builders: the class simple
                // name, not the tag label.
                yieldClause.append("properties($^.").append(vertexClass.getSimpleName()).append(").")
                        .append(fieldName).append(", ");
            }
        }

        // Return properties from the edge class
        for (Field field : edgeClass.getDeclaredFields()) {
            GraphProperty graphProperty = field.getAnnotation(GraphProperty.class);
            if (graphProperty != null) {
                String fieldName = graphProperty.name().isEmpty() ? field.getName() : graphProperty.name();
                yieldClause.append("properties(").append(edgeLabel).append(").")
                        .append(fieldName).append(", ");
            }
        }

        // Remove the last comma and space
        if (!yieldClause.isEmpty()) {
            // Removes the trailing separator before the clause is appended.
            yieldClause.setLength(yieldClause.length() - 2);
        }

        // Build the GET SUBGRAPH query
        return "GET SUBGRAPH " + steps + " STEPS FROM \"" + escapeLiteral(fromId) + "\" " + direction + " OVER " + edgeLabel + " " + yieldClause + ";";
    }


    /**
     * Builds a pattern query to find vertices and edges matching a pattern.
     *
     * @param pattern     The pattern to match. Example: (v)-[e]->() Or "(v:tagName)-[e]->()" To alias: MATCH (v:`pb-schema-data-s1-sync`{field:"test2"})-[e]->()
     * @param vertexClass The class of the vertex to retrieve properties from.
     * @param edgeClass   The class of the edge to traverse.
     * @return The NGQL query to find vertices and edges matching a pattern.
     */
    public static <T, E> String buildPatternQuery(String pattern, Class<T> vertexClass, Class<E> edgeClass) {
        // Get edge label from annotation
        GraphEdge graphEdge = edgeClass.getAnnotation(GraphEdge.class);
        // The edge class must carry @GraphEdge. The vertex class is only read for its declared
        // fields and simple name.
        if (graphEdge == null) {
            throw new IllegalArgumentException("Class is not annotated as GraphEdge");
        }
        String edgeLabel = graphEdge.label();

        // Build the properties to return; a MATCH returns them with RETURN
        StringBuilder yieldClause = new StringBuilder("RETURN ");

        // Return properties from the vertex class
        for (Field field : vertexClass.getDeclaredFields()) {
            GraphProperty graphProperty = field.getAnnotation(GraphProperty.class);
            if (graphProperty != null) {
                String fieldName = graphProperty.name().isEmpty() ? field.getName() : graphProperty.name();
                // The reference text is built exactly as in the GO builders, only after RETURN
                // instead of YIELD.
                yieldClause.append("properties($^.").append(vertexClass.getSimpleName()).append(").")
                        .append(fieldName).append(", ");
            }
        }

        // Return properties from the edge class
        for (Field field : edgeClass.getDeclaredFields()) {
            GraphProperty graphProperty = field.getAnnotation(GraphProperty.class);
            if (graphProperty != null) {
                String fieldName = graphProperty.name().isEmpty() ? field.getName() : graphProperty.name();
                yieldClause.append("properties(").append(edgeLabel).append(").")
                        .append(fieldName).append(", ");
            }
        }
        // Remove the last comma and space
        if (!yieldClause.isEmpty()) {
            // Removes the separator after the last reference.
            yieldClause.setLength(yieldClause.length() - 2);
        }
        // Build the MATCH query
        return "MATCH " + pattern + " " + yieldClause + ";";
    }


    /**
     * isTag selects both the annotation that is required and the keyword emitted, so a GraphEdge
     * class passed with isTag true fails the check below.
     */
    public static String buildCreateEntityQuery(Class<?> entityClass, boolean isTag) {
        // Check if the class is annotated with either GraphTag or GraphEdge
        Annotation entityAnnotation = isTag ? entityClass.getAnnotation(GraphTag.class) : entityClass.getAnnotation(GraphEdge.class);
        if (entityAnnotation == null) {
            // The message names the expected annotation and the class.
            throw new IllegalArgumentException("Class is not annotated as " + (isTag ? "GraphTag" : "GraphEdge") + ": " + entityClass);
        }

        // Extract the label (or name) from the appropriate annotation
        String label = isTag ? ((GraphTag) entityAnnotation).label() : ((GraphEdge) entityAnnotation).label();

        // Extract TTL properties
        long ttlDuration = isTag ? ((GraphTag) entityAnnotation).ttlDuration() : ((GraphEdge) entityAnnotation).ttlDuration();
        // TTL settings come from the same annotation as the label, so a tag and an edge are
        // configured in the same way.
        String ttlCol = isTag ? ((GraphTag) entityAnnotation).ttlCol() : ((GraphEdge) entityAnnotation).ttlCol();

        // Build the properties for the CREATE TAG/EDGE query
        StringBuilder properties = buildProperties(entityClass);

        // Construct the TTL portion of the query
        StringBuilder ttlInfo = new StringBuilder();
        // A duration of zero or less leaves TTL_DURATION out entirely.
        if (ttlDuration > 0) {
            ttlInfo.append(" TTL_DURATION = ").append(ttlDuration).append(", ");
        }
        // TTL_COL is emitted only for a non-empty column name, in single quotes.
        if (!ttlCol.isEmpty()) {
            ttlInfo.append("TTL_COL = '").append(ttlCol).append("'");
        }
        // trim drops the leading space. The endsWith check then removes the dangling comma left
        // when only a duration was set. Example: duration 100 and no column give " TTL_DURATION =
        // 100, ", which becomes "TTL_DURATION = 100". Adding column ts gives "TTL_DURATION = 100,
        // TTL_COL = 'ts'".
        String ttlPart = ttlInfo.toString().trim();
        if (!ttlPart.isEmpty()) {
            ttlPart = ttlPart.endsWith(",") ? ttlPart.substring(0, ttlPart.length() - 1) : ttlPart;
        }

        // Construct and return the query
        return String.format("CREATE %s IF NOT EXISTS %s (%s)%s;",
                isTag ? "TAG" : "EDGE", label, properties, ttlPart.isEmpty() ? "" : " " + ttlPart);
    }


    private static StringBuilder buildProperties(Class<?> entityClass) throws IllegalArgumentException {
        StringBuilder properties = new StringBuilder();
        Field[] fields = entityClass.getDeclaredFields();

        for (Field field : fields) {
            if (field.isAnnotationPresent(GraphProperty.class)) {
                GraphProperty property = field.getAnnotation(GraphProperty.class);
                String propertyName = property.name().isEmpty() ? field.getName() : property.name();
                // The emitted type is upper-cased, but validation below is done on the type
                // exactly as written in the annotation.
                String nebulaType = property.type().toUpperCase();

                // Validate the property type
                if (!NebulaType.isValidType(property.type())) {
                    // The exception stops the whole CREATE statement, so one bad type blocks
                    // creation of the tag or edge.
                    throw new IllegalArgumentException("Invalid Nebula type: " + property.type() + " for property: " + propertyName);
                }

                properties.append(propertyName).append(" ").append(nebulaType);

                // Add NOT NULL if specified
                if (property.notNull()) {
                    properties.append(" NOT NULL");
                }

                // Handle DEFAULT values properly based on type
                String defaultValue = property.defaultValue();
                // "undefined" is the value meaning no default was given, and it adds nothing to
                // the column definition.
                if (!"undefined".equals(defaultValue)) {
                    // An empty default is always written as an empty string literal, whatever the
                    // field's Java type.
                    if ("".equals(defaultValue)) {
                        properties.append(" DEFAULT ''");  // Empty string
                    } else if (field.getType() == String.class) {
                        properties.append(" DEFAULT '").append(defaultValue).append("'");  // String default value
                    } else {
                        properties.append(" DEFAULT ").append(defaultValue);  // Non-string default value
                    }
                }


                // Add COMMENT if specified
                if (!property.comment().isEmpty()) {
                    // The comment text is wrapped in single quotes as given.
                    properties.append(" COMMENT '").append(property.comment()).append("'");
                }

                // Each definition ends with ", ", and the last one is removed after the loop.
                properties.append(", ");  // Append comma for next property
            }
        }

        // Remove the trailing comma
        if (!properties.isEmpty()) {
            // The guard keeps an empty builder empty, which yields "()" in the CREATE statement
            // when no field is annotated.
            properties.setLength(properties.length() - 2);
        }

        return properties;
    }


    /**
     * existingFields maps each stored property name to its current type. The match uses exact
     * string equality against the upper-cased annotation type, so the stored types must be upper
     * case to count as unchanged. The matching annotation must be present, or getAnnotation
     * returns null and the chained call throws NullPointerException.
     */
    public static String buildAlterEntityQuery(Class<?> entityClass, Map<String, String> existingFields, boolean isTag) {
        // Get the label (or name) from the appropriate annotation (GraphTag or GraphEdge)
        String label = isTag ? entityClass.getAnnotation(GraphTag.class).label() :
                entityClass.getAnnotation(GraphEdge.class).label();

        // Extract TTL properties
        long ttlDuration = isTag ? entityClass.getAnnotation(GraphTag.class).ttlDuration() :
                entityClass.getAnnotation(GraphEdge.class).ttlDuration();
        // The TTL column name is read before the loop because the loop uses it to skip that
        // property.
        String ttlCol = isTag ? entityClass.getAnnotation(GraphTag.class).ttlCol() :
                entityClass.getAnnotation(GraphEdge.class).ttlCol();

        // Build the ALTER TAG/EDGE query
        StringBuilder query = new StringBuilder(isTag ? "ALTER TAG " : "ALTER EDGE ")
                .append(label)
                .append(" ");

        // Collects the ADD and CHANGE clauses separately, so the code can tell whether any column
        // work is needed before adding TTL settings.
        StringBuilder alterDefinitions = new StringBuilder();

        // Iterate through the fields of the entity class
        Field[] fields = entityClass.getDeclaredFields();
        for (Field field : fields) {
            if (field.isAnnotationPresent(GraphProperty.class)) {
                GraphProperty property = field.getAnnotation(GraphProperty.class);
                String propertyName = property.name().isEmpty() ? field.getName() : property.name();
                String nebulaType = property.type().toUpperCase();

                // Skip ttlCol and FIXED_STRING properties from being added or changed
                if (propertyName.equals(ttlCol) || NebulaType.parse(nebulaType) == NebulaType.FIXED_STRING) {
                    continue;
                }

                // Validate the property type
                if (!NebulaType.isValidType(property.type())) {
                    // Type validation happens only for properties that reach this point.
                    throw new IllegalArgumentException("Invalid Nebula type: " + property.type() + " for property: " + propertyName);
                }

                String operation;
                // Check if the field already exists in the schema
                if (existingFields.containsKey(propertyName)) {
                    String existingType = existingFields.get(propertyName);
                    if (existingType.equals(nebulaType)) {
                        continue;  // Skip if the type has not changed
                    }
                    operation = "CHANGE";  // Type has changed, so use "CHANGE"
                } else {
                    operation = "ADD";  // New field, so use "ADD"
                }

                // Build the appropriate ALTER statement
                alterDefinitions.append(operation)
                        .append(" (").append(propertyName).append(" ").append(nebulaType);

                // NOT NULL, DEFAULT and COMMENT follow the same rules as buildProperties,
                // including quoting by Java field type.
                if (property.notNull()) {
                    alterDefinitions.append(" NOT NULL");
                }

                // Handle DEFAULT values
                String defaultValue = property.defaultValue();
                if (!"undefined".equals(defaultValue)) {
                    if ("".equals(defaultValue)) {
                        alterDefinitions.append(" DEFAULT ''");
                    } else if (field.getType() == String.class) {
                        alterDefinitions.append(" DEFAULT '").append(defaultValue).append("'");
                    } else {
                        alterDefinitions.append(" DEFAULT ").append(defaultValue);
                    }
                }

                // Add COMMENT if provided
                if (!property.comment().isEmpty()) {
                    alterDefinitions.append(" COMMENT '").append(property.comment()).append("'");
                }

                // Each clause is wrapped in its own parentheses, for example "ADD (age INT),
                // CHANGE (name STRING), ".
                alterDefinitions.append("), ");  // Add the alter definition to the builder
            }
        }

        if (!alterDefinitions.isEmpty()) {
            // Removes the separator after the last clause.
            alterDefinitions.setLength(alterDefinitions.length() - 2);  // Remove trailing comma and space
            query.append(alterDefinitions);
        } else if (ttlDuration <= 0 && ttlCol.isEmpty()) {
            // The empty string means there is nothing to alter, and callers must check for it
            // before executing. When there are no column changes but a TTL setting exists, the
            // statement carries only the TTL settings.
            return "";  // Nothing to alter
        }

        // Add TTL properties if specified
        if (ttlDuration > 0) {
            // The TTL text goes after the column clauses, or directly after "ALTER TAG label "
            // when there are none.
            query.append(" TTL_DURATION = ").append(ttlDuration).append(", ");
        }
        if (!ttlCol.isEmpty()) {
            query.append("TTL_COL = '").append(ttlCol).append("' ");
        }
        // Check if the last two characters are ", "
        if (query.charAt(query.length() - 2) == ',') {
            query.setLength(query.length() - 2);  // Remove the last two characters
        }

        // Return the full query
        return query + ";";
    }


    @SneakyThrows
    public static String[] buildInsertVertexQuery(Object entity) {
        Class<?> entityClass = entity.getClass();
        String[] ids = new String[2];
        // Only GraphTag classes can be inserted as vertices, so an edge object passed here is
        // rejected.
        if (!entityClass.isAnnotationPresent(GraphTag.class)) {
            throw new IllegalArgumentException("Class is not annotated as GraphTag");
        }

        GraphTag graphTag = entityClass.getAnnotation(GraphTag.class);
        String label = graphTag.label();

        StringBuilder query = new StringBuilder("INSERT VERTEX " + label + " (");
        StringBuilder values = new StringBuilder(") VALUES ");

        Field[] fields = entityClass.getDeclaredFields();
        String vertexId = null;

        for (Field field : fields) {
            // setAccessible lets private fields be read reflectively.
            field.setAccessible(true);
            if (field.isAnnotationPresent(GraphId.class)) {
                // The first @GraphId field wins because of the break. Its value is cast to String,
                // so a non-String id field throws ClassCastException.
                vertexId = (String) field.get(entity);
                break;
            }
        }
        // Generate an id when the entity has none; the id, given or generated, is returned as the second element
        if (vertexId == null) {
            // An id is generated only when the GraphId value is null or no GraphId field exists.
            // It is the label, an underscore and a time-based UUID from the java-uuid-generator
            // library, such as person_ followed by the UUID text.
            vertexId = label + "_" + Generators.timeBasedEpochRandomGenerator().generate().toString();
        }
        // The id is stored before the values are built, so callers get back the generated id as
        // well as a given one.
        ids[1] = vertexId;
        // The id is escaped and double-quoted, then followed by ": (", which opens the value
        // tuple.
        values.append("\"").append(escapeLiteral(vertexId)).append("\": (");

        boolean first = true;
        for (Field field : fields) {
            field.setAccessible(true);
            if (field.isAnnotationPresent(GraphProperty.class)) {
                Object fieldValue = field.get(entity);

                // Null values are skipped in both the column list and the value list, so the two
                // stay aligned position by position.
                if (fieldValue != null) {  // Skip null values
                    GraphProperty property = field.getAnnotation(GraphProperty.class);
                    String propertyName = property.name().isEmpty() ? field.getName() : property.name();
                    // The value text comes from NebulaDataConverter for the parsed declared type
                    // and is appended here as returned.
                    String nebulaValue = NebulaDataConverter.convertValueToNebulaFormat(fieldValue, NebulaType.parse(property.type()));

                    // The first kept property gets no leading separator and each later one gets ",
                    // ". This keeps the column and value lists in step even when nulls were
                    // skipped.
                    if (!first) {
                        values.append(", ");
                        query.append(", ");
                    } else {
                        first = false;
                    }

                    values.append(nebulaValue);
                    query.append(propertyName);
                }
            }
        }

        values.append(")");
        // values starts with ") VALUES ", which closes the column list. An entity with two set
        // properties gives "INSERT VERTEX person (name, age) VALUES \"p1\": (v1, v2);", where v1
        // and v2 are the converted values.
        query.append(values).append(";");

        ids[0] = query.toString().trim();
        return ids;
    }

    public static String idExists(String id) {
        // The id is wrapped in single quotes. escapeLiteral also escapes single quotes, so an id
        // like o'k cannot end the literal early.
        return String.format("MATCH (v) WHERE id(v) == '%s' RETURN v;", escapeLiteral(id));
    }

    /**
     * Only non-null fields are read, so null properties are left out of SET and keep their stored
     * values instead of being cleared.
     */
    @SneakyThrows
    public static String buildUpdateVertexQuery(Object entity) {
        Class<?> entityClass = entity.getClass();
        Field[] fields = entityClass.getDeclaredFields();

        String id = null;
        StringBuilder updates = new StringBuilder(" SET ");

        for (Field field : fields) {
            field.setAccessible(true);
            // Every declared field is read, annotated or not. A null value is ignored before its
            // annotations are checked.
            Object fieldValue = field.get(entity);
            if (null != fieldValue) {
                if (field.isAnnotationPresent(GraphId.class)) {
                    // String.valueOf accepts a GraphId of any type here, unlike the String cast in
                    // buildInsertVertexQuery. A null id counts as missing.
                    id = String.valueOf(field.get(entity));
                }
                if (field.isAnnotationPresent(GraphProperty.class)) {
                    GraphProperty property = field.getAnnotation(GraphProperty.class);
                    String propertyName = property.name().isEmpty() ? field.getName() : property.name();
                    String nebulaValue = NebulaDataConverter.convertValueToNebulaFormat(fieldValue, NebulaType.parse(property.type()));
                    // A null result from the converter drops that property from the SET list.
                    if (nebulaValue != null) {
                        updates.append(propertyName).append(" = ").append(nebulaValue).append(", ");
                    }
                }
            }
        }
        // Check if necessary components are available for generating the update query
        if (id == null) {
            throw new IllegalArgumentException("No @GraphId found in entity");
        }
        // If the builder is still exactly " SET ", no property was appended.
        if (updates.length() == " SET ".length()) {
            throw new IllegalArgumentException("No @GraphProperty found to update");
        }
        // Remove the trailing comma and space for the last update field
        updates.setLength(updates.length() - 2);

        // Construct the final update query
        StringBuilder query = new StringBuilder("UPDATE VERTEX ON ");
        // The class must carry @GraphTag, or getAnnotation returns null and this throws
        // NullPointerException.
        query.append(entityClass.getAnnotation(GraphTag.class).label()).append(" ");
        // updates already begins with a space, so the text reads UPDATE VERTEX ON person "p1"  SET
        // age = v; with two spaces.
        query.append("\"").append(escapeLiteral(id)).append("\" ").append(updates);
        query.append(";");

        return query.toString().trim();
    }

    public static String deleteVertexById(String id, boolean withEdge) {
        // A null or empty id is rejected before any text is built.
        if (id == null || id.isEmpty()) {
            throw new IllegalArgumentException("ID cannot be null or empty");
        }

        StringBuilder query = new StringBuilder("DELETE VERTEX ");
        // The id is escaped and double-quoted. For example, id p1 with withEdge true gives DELETE
        // VERTEX "p1" WITH EDGE, with no semicolon.
        query.append("\"").append(escapeLiteral(id)).append("\"");

        if (withEdge) {
            query.append(" WITH EDGE");
        }

        return query.toString().trim();
    }

    @SneakyThrows
    public static String buildDeleteVertexQuery(Object entity, boolean withEdge) {
        if (entity == null) {
            throw new IllegalArgumentException("Entity cannot be null");
        }
        Class<?> entityClass = entity.getClass();
        Field[] fields = entityClass.getDeclaredFields();
        String id = null;

        for (Field field : fields) {
            field.setAccessible(true);
            if (field.isAnnotationPresent(GraphId.class)) {
                // Objects.toString returns null for a null value. A GraphId field holding null is
                // therefore reported the same way as having no GraphId at all.
                id = Objects.toString(field.get(entity), null);
                break;
            }
        }
        if (id == null) {
            throw new IllegalArgumentException("No @GraphId found in entity");
        }
        StringBuilder query = new StringBuilder("DELETE VERTEX ");
        query.append("\"").append(escapeLiteral(id)).append("\"");
        if (withEdge) {
            query.append(" WITH EDGE");
        }
        // The output has the same shape as deleteVertexById, and there is no terminating
        // semicolon.
        return query.toString().trim();
    }

    public static String buildYieldClause(Class<?> entityClass) {
        StringBuilder yieldClause = new StringBuilder();

        // The class must be a tag or an edge. The message is thrown as the framework's
        // NebulaGraphException, not IllegalArgumentException.
        if (!entityClass.isAnnotationPresent(GraphTag.class) && !entityClass.isAnnotationPresent(GraphEdge.class)) {
            throw new NebulaGraphException("Can not find @GraphTag or @GraphEdge");
        }

        GraphTag graphTag = entityClass.getAnnotation(GraphTag.class);
        GraphEdge graphEdge = entityClass.getAnnotation(GraphEdge.class);
        String label = graphTag != null ? graphTag.label() : graphEdge.label();

        // The id column is always first, aliased as id, even when the class is an edge.
        yieldClause.append("id(vertex) AS id");

        for (Field field : entityClass.getDeclaredFields()) {
            if (field.isAnnotationPresent(GraphProperty.class)) {
                String propertyName = field.getAnnotation(GraphProperty.class).name().isEmpty() ? field.getName() : field.getAnnotation(GraphProperty.class).name();
                // Each property is qualified by the label. Label person with fields name and age
                // gives "id(vertex) AS id, person.name, person.age".
                yieldClause.append(", ").append(label).append(".").append(propertyName);
            }
        }

        return yieldClause.toString();
    }

    public static String buildYieldClauseWithAlias(Class<?> entityClass) {
        StringBuilder yieldClause = new StringBuilder();

        if (!entityClass.isAnnotationPresent(GraphTag.class) && !entityClass.isAnnotationPresent(GraphEdge.class)) {
            throw new NebulaGraphException("Can not find @GraphTag or @GraphEdge");
        }

        GraphTag graphTag = entityClass.getAnnotation(GraphTag.class);
        GraphEdge graphEdge = entityClass.getAnnotation(GraphEdge.class);
        String label = graphTag != null ? graphTag.label() : graphEdge.label();
        // The alias is the annotation alias, or else the first character of the label. An empty
        // label with no alias makes substring throw StringIndexOutOfBoundsException.
        String alias = graphTag != null ? (StringUtils.isEmpty(graphTag.alias()) ? label.substring(0, 1) : graphTag.alias()) : (StringUtils.isEmpty(graphEdge.alias()) ? label.substring(0, 1) : graphEdge.alias());
        // The alias is lower-cased whether it was given or derived. Label Person with no alias
        // gives p.
        alias = alias.toLowerCase();

        Field[] declaredFields = entityClass.getDeclaredFields();
        for (Field field : declaredFields) {
            field.setAccessible(true);
            if (field.isAnnotationPresent(GraphProperty.class)) {
                String propertyName = field.getAnnotation(GraphProperty.class).name().isEmpty() ? field.getName() : field.getAnnotation(GraphProperty.class).name();
                yieldClause.append(", ").append(alias).append(".").append(propertyName);
            }
        }

        String result = yieldClause.toString();
        //remove first ','
        result = result.replaceFirst("^,", "");
        return result;
    }

    public static String buildFindByIdQuery(Object id, Class<?> entityClass) {
        if (!entityClass.isAnnotationPresent(GraphTag.class) && !entityClass.isAnnotationPresent(GraphEdge.class)) {
            throw new IllegalArgumentException("Class is not annotated as GraphTag or GraphEdge");
        }

        String label = entityClass.isAnnotationPresent(GraphTag.class)
                ? entityClass.getAnnotation(GraphTag.class).label()
                : entityClass.getAnnotation(GraphEdge.class).label();

        // The id is single-quoted after escaping, and the YIELD list comes from buildYieldClause.
        // Example: FETCH PROP ON person 'p1' YIELD id(vertex) AS id, person.name;.
        return String.format("FETCH PROP ON %s '%s' YIELD %s;",
                label, escapeLiteral(id), buildYieldClause(entityClass));
    }

    /**
     * The label falls back to the simple name for non-tag classes, but buildYieldClause still
     * throws unless the class is a tag or an edge.
     */
    public static String buildFindByIdsQuery(List<?> ids, Class<?> entityClass) {
        // Get the label from the annotation
        String label = entityClass.isAnnotationPresent(GraphTag.class)
                ? entityClass.getAnnotation(GraphTag.class).label()
                : entityClass.getSimpleName();

        // Each id is escaped and single-quoted, then joined with ", ". Ids [a, b] give 'a', 'b',
        // and an empty list gives an empty id list. The statement has no semicolon.
        String idsList = ids.stream()
                .map(id -> "'" + escapeLiteral(id) + "'")
                .collect(Collectors.joining(", "));

        // Construct the query
        return String.format("FETCH PROP ON %s %s YIELD %s",
                label, idsList, buildYieldClause(entityClass));
    }

    public static String buildCheckTagExistsQuery(Class<?> entityClass) {
        // The tag name comes from the @GraphTag annotation
        if (!entityClass.isAnnotationPresent(GraphTag.class)) {
            throw new IllegalArgumentException("Class is not annotated as GraphEntity");
        }

        // Get the annotation instance
        GraphTag graphTag = entityClass.getAnnotation(GraphTag.class);
        // The tag label is inserted unquoted.
        String tagName = graphTag.label();
        // Build the query to check if the tag exists
        return String.format("DESCRIBE TAG  %s;", tagName);
    }

    public static String buildCheckEdgeTypeQuery(Class<?> edgeClass) {
        GraphEdge graphEdgeAnnotation = edgeClass.getAnnotation(GraphEdge.class);
        if (graphEdgeAnnotation == null) {
            throw new IllegalArgumentException("The class does not have @GraphEdge annotation.");
        }

        String edgeLabel = graphEdgeAnnotation.label();

        // Example: label follows gives "DESCRIBE EDGE follows ", with a trailing space and no
        // semicolon.
        return String.format("DESCRIBE EDGE %s ", edgeLabel);
    }

    @SneakyThrows
    public static String buildInsertEdgeQuery(Object entity) {
        Class<?> entityClass = entity.getClass();
        if (!entityClass.isAnnotationPresent(GraphEdge.class)) {
            throw new IllegalArgumentException("Class is not annotated as GraphEdge");
        }
        String label = entityClass.getAnnotation(GraphEdge.class).label();
        StringBuilder query = new StringBuilder("INSERT EDGE IF NOT EXISTS " + label + " (");
        String srcVid = null, dstVid = null;
        Long rank = null;
        Field[] fields = entityClass.getDeclaredFields();
        for (Field field : fields) {
            field.setAccessible(true);
            // Fields that are null are passed over, so a null rank simply leaves the rank out.
            if (null != field.get(entity) && field.isAnnotationPresent(TransientGraphProperty.class)) {
                if ("src_vid".equals(field.getName())) {
                    // src_vid and dst_vid must hold Strings, or this cast throws
                    // ClassCastException.
                    srcVid = (String) field.get(entity);
                } else if ("dst_vid".equals(field.getName())) {
                    dstVid = (String) field.get(entity);
                } else if ("rank".equals(field.getName())) {
                    // The rank goes through toString and Long.valueOf, so any integral number or
                    // numeric string works. Text that is not numeric throws NumberFormatException.
                    rank = Long.valueOf(field.get(entity).toString());
                }
            }
        }
        StringBuilder propertyNames = new StringBuilder();
        // A missing src_vid or dst_vid reaches escapeLiteral as null and appears in the statement
        // as the text null.
        StringBuilder propertyValues = new StringBuilder("'" + escapeLiteral(srcVid) + "' -> '" + escapeLiteral(dstVid) + "'");

        if (rank != null) {
            // The rank follows the destination after an @ sign, as in 'a' -> 'b'@1.
            propertyValues.append("@").append(rank);
        }
        propertyValues.append(" : (");

        boolean firstProperty = true;
        for (Field field : fields) {
            field.setAccessible(true);
            if (field.isAnnotationPresent(GraphProperty.class)) {
                Object fieldValue = field.get(entity);
                // Null property values are skipped in both lists, the same as in the vertex
                // insert.
                if (fieldValue != null) {  // Skip null values
                    GraphProperty property = field.getAnnotation(GraphProperty.class);
                    String propertyName = property.name().isEmpty() ? field.getName() : property.name();
                    String nebulaValue = NebulaDataConverter.convertValueToNebulaFormat(fieldValue, NebulaType.parse(property.type()));

                    if (!firstProperty) {
                        propertyValues.append(", ");
                        propertyNames.append(", ");
                    } else {
                        firstProperty = false;
                    }
                    propertyValues.append(nebulaValue);
                    propertyNames.append(propertyName);
                }
            }
        }
        // Example result: INSERT EDGE IF NOT EXISTS follows (degree) VALUES 'a' -> 'b'@1 : (v);,
        // where v is the converted degree value.
        query.append(propertyNames).append(") VALUES ").append(propertyValues).append(");");
        return query.toString().trim();
    }

    @SneakyThrows
    public static String buildUpdateEdgeQuery(Object edge) {
        if (edge == null) {
            throw new IllegalArgumentException("Edge cannot be null");
        }

        Class<?> entityClass = edge.getClass();
        if (!entityClass.isAnnotationPresent(GraphEdge.class)) {
            throw new IllegalArgumentException("Class is not annotated as GraphEdge");
        }

        GraphEdge graphEdge = entityClass.getAnnotation(GraphEdge.class);
        String edgeLabel = graphEdge.label();

        // Extract source ID, destination ID, and rank from the edge using reflection
        Field sourceField = entityClass.getDeclaredField("src_vid");
        Field destinationField = entityClass.getDeclaredField("dst_vid");
        Field rankField = entityClass.getDeclaredField("rank");

        sourceField.setAccessible(true);
        destinationField.setAccessible(true);
        rankField.setAccessible(true);

        String sourceId = (String) sourceField.get(edge);
        String destinationId = (String) destinationField.get(edge);

        // Both endpoints are required. The rank is optional.
        if (sourceId == null || destinationId == null) {
            throw new IllegalArgumentException("Source ID or Destination ID cannot be null");
        }

        StringBuilder updateQuery = new StringBuilder();
        for (Field field : entityClass.getDeclaredFields()) {
            field.setAccessible(true);
            if (field.isAnnotationPresent(GraphProperty.class)) {
                GraphProperty property = field.getAnnotation(GraphProperty.class);
                String propertyName = property.name().isEmpty() ? field.getName() : property.name();
                // Unlike buildUpdateVertexQuery, null values are not skipped here. The converter
                // gets the null, and whatever it returns is written into SET.
                Object fieldValue = field.get(edge);
                String nebulaValue = NebulaDataConverter.convertValueToNebulaFormat(fieldValue, NebulaType.parse(property.type()));
                updateQuery.append(propertyName).append(" = ").append(nebulaValue).append(", ");
            }
        }

        // Remove the last comma and space
        if (updateQuery.isEmpty()) {
            // This is reached only when the class has no @GraphProperty field.
            throw new IllegalArgumentException("No properties found to update");
        }
        updateQuery.setLength(updateQuery.length() - 2);

        String rankPart = "";
        if (null != rankField.get(edge)) {
            // The rank field must be a Long, or this cast throws ClassCastException. A null rank
            // leaves rankPart empty.
            Long rank = (Long) rankField.get(edge);
            rankPart = rank != null ? "@" + rank : "";
        }


        // Example: UPDATE EDGE ON follows "a" -> "b" @1 SET degree = v; , which ends with a
        // trailing space. With no rank there are two spaces before SET.
        return String.format("UPDATE EDGE ON %s \"%s\" -> \"%s\" %s SET %s; ",
                edgeLabel, escapeLiteral(sourceId), escapeLiteral(destinationId), rankPart, updateQuery);
    }

    @SneakyThrows
    public static String buildFindEdgeByIdQuery(Object edge) {
        if (edge == null) {
            throw new IllegalArgumentException("Edge cannot be null");
        }

        Class<?> entityClass = edge.getClass();
        if (!entityClass.isAnnotationPresent(GraphEdge.class)) {
            throw new IllegalArgumentException("Class is not annotated as GraphEdge");
        }

        GraphEdge graphEdge = entityClass.getAnnotation(GraphEdge.class);
        String edgeLabel = graphEdge.label();
        // The alias is chosen the same way as in buildYieldClauseWithAlias: the annotation alias
        // or the first letter of the label, lower-cased.
        String alias = StringUtils.isEmpty(graphEdge.alias()) ? edgeLabel.substring(0, 1) : graphEdge.alias();
        alias = alias.toLowerCase();

        // Extract source ID, destination ID, and rank from the edge using reflection
        Field sourceField = entityClass.getDeclaredField("src_vid");
        Field destinationField = entityClass.getDeclaredField("dst_vid");
        Field rankField = entityClass.getDeclaredField("rank");

        sourceField.setAccessible(true);
        destinationField.setAccessible(true);
        rankField.setAccessible(true);

        String sourceId = (String) sourceField.get(edge);
        String destinationId = (String) destinationField.get(edge);

        // The rank is not part of the MATCH, so among several edges between the same pair LIMIT 1
        // returns just one, whatever its rank.
        if (sourceId == null || destinationId == null) {
            throw new IllegalArgumentException("Source ID or Destination ID cannot be null");
        }

        // Example: alias f, label follows and ids a, b give MATCH (src)-[f:follows]->(dst) WHERE
        // id(src) == 'a' AND id(dst) == 'b' RETURN ... LIMIT 1;.
        return String.format(
                "MATCH (src)-[%s:%s]->(dst) WHERE id(src) == '%s' AND id(dst) == '%s' RETURN id(src) AS src_vid, id(dst) AS dst_vid LIMIT 1;",
                alias, edgeLabel, escapeLiteral(sourceId), escapeLiteral(destinationId)
        );
    }

    @SneakyThrows
    public static String buildDeleteEdgeQuery(Object edge) {
        if (edge == null) {
            throw new IllegalArgumentException("Edge cannot be null");
        }

        Class<?> entityClass = edge.getClass();
        if (!entityClass.isAnnotationPresent(GraphEdge.class)) {
            throw new IllegalArgumentException("Class is not annotated as GraphEdge");
        }

        GraphEdge graphEdge = entityClass.getAnnotation(GraphEdge.class);
        String edgeLabel = graphEdge.label();

        // Extract source ID, destination ID, and optional rank from the edge using reflection
        Field sourceField = entityClass.getDeclaredField("src_vid");
        Field destinationField = entityClass.getDeclaredField("dst_vid");
        Field rankField = entityClass.getDeclaredField("rank");

        sourceField.setAccessible(true);
        destinationField.setAccessible(true);
        rankField.setAccessible(true);

        String sourceId = (String) sourceField.get(edge);
        String destinationId = (String) destinationField.get(edge);
        // The rank is cast to Long before the null check on the endpoints, so a rank field of
        // another type fails first.
        Long rank = (Long) rankField.get(edge);

        if (sourceId == null || destinationId == null) {
            throw new IllegalArgumentException("Source ID or Destination ID cannot be null");
        }

        // A null rank leaves out the @ suffix. Example: DELETE EDGE follows 'a' -> 'b'@2;.
        String rankPart = rank != null ? "@" + rank : "";
        return String.format("DELETE EDGE %s '%s' -> '%s'%s;", edgeLabel, escapeLiteral(sourceId), escapeLiteral(destinationId), rankPart);
    }

    public static String buildDeleteEdgeQueries(List<?> edges) {
        // An empty list is rejected, so the result is never an empty string.
        if (edges == null || edges.isEmpty()) {
            throw new IllegalArgumentException("Edges list cannot be null or empty");
        }

        StringBuilder deleteQuery = new StringBuilder();

        for (int i = 0; i < edges.size(); i++) {
            Object edge = edges.get(i);
            // Each edge is validated by buildDeleteEdgeQuery. One failing edge throws and no text
            // is returned for the others.
            String edgeDeleteQuery = buildDeleteEdgeQuery(edge);
            deleteQuery.append(edgeDeleteQuery);

            if (i < edges.size() - 1) {
                // Statements already end with ";" and are separated by a single space. Two edges
                // give "DELETE EDGE f 'a' -> 'b'; DELETE EDGE f 'c' -> 'd';".
                deleteQuery.append(" ");
            }
        }

        return deleteQuery.toString();
    }

    public static String buildFindEdgesByVertexIdQuery(Object vertexId, Class<?> edgeClass, boolean isOutEdge) {
        // No null check: a class without @GraphEdge makes the next line throw
        // NullPointerException.
        GraphEdge graphEdge = edgeClass.getAnnotation(GraphEdge.class);
        String edgeLabel = graphEdge.label();
        // The given id is always bound to src. With "<-" the edge points into it, so dst_vid in
        // the result is the vertex at the other end of the incoming edge.
        String direction = isOutEdge ? "->" : "<-";

        // Example: label follows, isOutEdge true and id a give MATCH (src)-[e:follows]->(dst)
        // WHERE id(src) == 'a' RETURN ... rank(e) AS rank;.
        return String.format(
                "MATCH (src)-[e:%s]%s(dst) WHERE id(src) == '%s' RETURN id(src) AS src_vid, id(dst) AS dst_vid, rank(e) AS rank;",
                edgeLabel, direction, escapeLiteral(vertexId)
        );
    }

    public static String buildFindByPropertiesQuery(Map<String, String> properties, boolean byProperties, Class<?> entityClass) {
        // If byProperties is true, ensure properties is not empty
        if (byProperties && (properties == null || properties.isEmpty())) {
            // Properties are required only when byProperties is true, and ignored otherwise.
            throw new IllegalArgumentException("Properties cannot be null or empty");
        }
        GraphTag graphTag = entityClass.getAnnotation(GraphTag.class);
        String label = graphTag == null ? null : graphTag.label();
        // Only @GraphTag is looked for, so an edge class reaches this exception.
        if (label == null) {
            throw new IllegalArgumentException("Entity class must be annotated with @GraphTag or @GraphEdge");
        }

        StringBuilder query = new StringBuilder("MATCH (v:")
                .append(label);
        // Check if we need to filter by properties
        if (byProperties) {
            query.append(" {");
            // Keys are inserted as given, and values are escaped and single-quoted. The order
            // follows the map's iteration order.
            for (Map.Entry<String, String> entry : properties.entrySet()) {
                query.append(entry.getKey())
                        .append(": '")
                        .append(escapeLiteral(entry.getValue()))
                        .append("', ");
            }
            // Drops the ", " after the last key-value pair before the closing brace.
            query.setLength(query.length() - 2); // Remove final ", "
            query.append("}) ");  // Close with pattern filter
        } else {
            // Without a filter the pattern reads "(v:person )".
            query.append(" ) ");  // Plain MATCH without property filter
        }

        List<String> returnFields = new ArrayList<>();
        for (Field field : entityClass.getDeclaredFields()) {
            GraphProperty graphProperty = field.getAnnotation(GraphProperty.class);
            if (graphProperty != null) {
                String fieldName = graphProperty.name().isEmpty() ? field.getName() : graphProperty.name();
                // Properties are read through properties(v), using the same naming rule as the
                // rest of the file.
                returnFields.add("properties(v)." + fieldName); // Prefix with 'properties(v).' to specify the vertex
            }
        }
        // Example: {name: Bob} gives MATCH (v:person {name: 'Bob'}) RETURN  id(v) as id,
        // properties(v).name;.
        query.append("RETURN  id(v) as id, ")
                .append(String.join(", ", returnFields))
                .append(";");
        return query.toString().trim();
    }

    public static String buildFindEdgesByPropertiesQuery(Map<String, String> properties, boolean byProperties, Class<?> edgeClass) {
        GraphEdge graphEdge = edgeClass.getAnnotation(GraphEdge.class);
        if (graphEdge == null) {
            throw new IllegalArgumentException("Class is not annotated as GraphEdge");
        }
        String edgeLabel = graphEdge.label();
        // Build a list of fields to return
        List<String> returnFields = new ArrayList<>();
        for (Field field : edgeClass.getDeclaredFields()) {
            GraphProperty graphProperty = field.getAnnotation(GraphProperty.class);
            if (graphProperty != null) {
                String fieldName = graphProperty.name().isEmpty() ? field.getName() : graphProperty.name();
                returnFields.add("properties(e)." + fieldName); // Prefix with 'properties(e).' to specify the edge
            }
        }
        // Unlike the vertex version, a missing or empty map does not throw here; it falls back to
        // matching every edge of the type.
        if (!byProperties || properties == null || properties.isEmpty()) {
            // Query to get all edges of the specified type
            return "MATCH (src)-[e:" + edgeLabel + "]->(dst) RETURN   id(src) AS src_vid, id(dst) AS dst_vid,rank(e) AS rank," + String.join(", ", returnFields) + ";";
        }

        // The filter goes inside the edge pattern, as [e:follows{k: 'v'}].
        StringBuilder queryBuilder = new StringBuilder("MATCH (src)-[e:").append(edgeLabel);

        // Add properties to the query for filtering, if any
        queryBuilder.append("{");
        int i = 0;
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            // Only entries after the first get a ", " separator, so no trailing separator needs
            // removing.
            if (i > 0) {
                queryBuilder.append(", ");
            }
            queryBuilder.append(entry.getKey())
                    .append(": '")
                    .append(escapeLiteral(entry.getValue()))
                    .append("'");
            i++;
        }
        // The edge direction is fixed as src to dst.
        queryBuilder.append("}]->(dst)");

        // Add the return statement with source and destination IDs and properties
        queryBuilder.append(" RETURN id(src) AS src_vid, id(dst) AS dst_vid,rank(e) AS rank, ")
                .append(String.join(", ", returnFields))
                .append(";");

        return queryBuilder.toString();
    }

    public static String buildDeleteAllEntitiesQuery() {
        // Takes no arguments, and the statement text is fixed.
        return "DELETE VERTEX *;";
    }

    public static String buildCheckSpaceQuery(String spaceName) {
        // The space name is inserted unquoted, and no semicolon is added.
        return String.format("DESCRIBE SPACE %s", spaceName);
    }


    /**
     * Composite indexes are emitted first, then single-property ones, all in one string. Index
     * names must match those derived in buildDropIndexQuery, which repeats the same naming rules.
     */
    public static String buildCreateIndexQuery(Class<?> entityClass) throws IllegalArgumentException {
        StringBuilder query = new StringBuilder();
        String label;
        String indexType;

        // Determine the label and index type based on the annotations
        if (entityClass.isAnnotationPresent(GraphTag.class)) {
            GraphTag graphTag = entityClass.getAnnotation(GraphTag.class);
            label = graphTag.label();
            // indexType selects TAG or EDGE in every CREATE ... INDEX statement built below.
            indexType = "TAG";
        } else if (entityClass.isAnnotationPresent(GraphEdge.class)) {
            GraphEdge graphEdge = entityClass.getAnnotation(GraphEdge.class);
            label = graphEdge.label();
            indexType = "EDGE";
        } else {
            throw new IllegalArgumentException("Class must be annotated as GraphTag or GraphEdge.");
        }

        // Process composite indexes (ComposeIndex)
        ComposeIndex[] composeIndexes = entityClass.getAnnotationsByType(ComposeIndex.class);
        for (int i = 0; i < composeIndexes.length; i++) {
            ComposeIndex composeIndex = composeIndexes[i];
            String[] indexedFields = getIndexedFields(composeIndex, entityClass);
            String indexName;
            if (composeIndex.name().isEmpty()) {
                // An unnamed composite index is named after its 1-based position, with backticks
                // removed from the label. The second unnamed index on `person` becomes
                // person_index_2, so reordering the annotations changes the names.
                indexName = label.replace("`", "") + "_index_" + (i + 1); // Use 1-based index
            } else {
                indexName = composeIndex.name();
            }
            // Each statement ends with "; ". The final trim removes the last trailing space.
            query.append("CREATE ").append(indexType).append(" INDEX IF NOT EXISTS ")
                    .append(indexName).append(" ON ").append(label).append("(")
                    .append(String.join(", ", indexedFields)).append("); ");
        }

        // Process single-property indexes (Indexed)
        query.append(buildSingleIndexQuery(entityClass, indexType, label));

        // Example: CREATE TAG INDEX IF NOT EXISTS person_index_1 ON person(`name`(10), `age`);
        // followed by any single-property index statements.
        return query.toString().trim();
    }

    /**
     * Each Indexed name is looked up as a Java field name on the class itself, not as a
     * GraphProperty name. The result is the column list for one composite index, in annotation
     * order.
     */
    private static String[] getIndexedFields(ComposeIndex composeIndex, Class<?> entityClass) {
        Indexed[] indexedAnnotations = composeIndex.indexes();
        String[] indexedFields = new String[indexedAnnotations.length];

        for (int i = 0; i < indexedAnnotations.length; i++) {
            Indexed indexed = indexedAnnotations[i];
            String fieldName = indexed.name();
            indexedFields[i] = fieldName;

            // Validate field type and check for indexLength
            try {
                Field field = entityClass.getDeclaredField(fieldName);
                // The field's Java type must be one accepted by isValidIndexFieldType.
                if (!isValidIndexFieldType(field.getType())) {
                    throw new IllegalArgumentException("Invalid index field type: " + field.getType().getSimpleName());
                }

                // Check if the field is of type String and apply indexLength
                GraphProperty graphProperty = field.getAnnotation(GraphProperty.class);
                // Only a String field declared with type "string" (any case) needs a prefix
                // length. Such a field without a positive indexLength is rejected.
                if (graphProperty != null && field.getType() == String.class && "string".equalsIgnoreCase(graphProperty.type())) {
                    if (indexed.indexLength() > 0) {
                        // Example: field name with indexLength 10 becomes `name`(10).
                        indexedFields[i] = String.format("`%s`(%d)", fieldName, indexed.indexLength());
                    } else {
                        throw new IllegalArgumentException("Field " + fieldName + " must have a valid index length for String type.");
                    }
                } else {
                    // Enclose the field name in backticks
                    indexedFields[i] = String.format("`%s`", fieldName);
                }
            } catch (NoSuchFieldException e) {
                // The checked lookup failure is turned into an unchecked IllegalArgumentException
                // naming the field.
                throw new IllegalArgumentException("Field not found: " + fieldName);
            }
        }

        return indexedFields;
    }

    private static String buildSingleIndexQuery(Class<?> entityClass, String indexType, String label) throws IllegalArgumentException {
        StringBuilder query = new StringBuilder();
        for (Field field : entityClass.getDeclaredFields()) {
            if (field.isAnnotationPresent(Indexed.class)) {
                Indexed indexed = field.getAnnotation(Indexed.class);
                String fieldName = field.getName();
                String indexName = indexed.name().isEmpty() ? fieldName : indexed.name();

                // Validate field type and apply length for string fields
                if (!isValidIndexFieldType(field.getType())) {
                    throw new IllegalArgumentException("Invalid index field type: " + field.getType().getSimpleName());
                }

                String indexedField = fieldName;
                GraphProperty graphProperty = field.getAnnotation(GraphProperty.class);
                // The length rule is the same as for composite index columns: a String field
                // declared as "string" needs a positive indexLength.
                if (graphProperty != null && field.getType() == String.class && "string".equalsIgnoreCase(graphProperty.type())) {
                    if (indexed.indexLength() > 0) {
                        // Example: field email with indexLength 20 gives the column email(20).
                        indexedField += "(" + indexed.indexLength() + ")";
                    } else {
                        throw new IllegalArgumentException("Field " + fieldName + " must have a valid index length for String type.");
                    }
                }

                // Statements end with ";" and are joined with no space. A class with label person
                // gives CREATE TAG INDEX IF NOT EXISTS email ON person(email(20));.
                query.append("CREATE ").append(indexType).append(" INDEX IF NOT EXISTS ")
                        .append(indexName).append(" ON ").append(label).append("(")
                        .append(indexedField).append(");");
            }
        }
        return query.toString().trim();
    }


    public static String buildDropIndexQuery(Class<?> entityClass) {
        StringBuilder query = new StringBuilder();
        // The empty value is always replaced or the method throws, so the label is set whenever
        // indexes are processed.
        String label = "";

        if (entityClass.isAnnotationPresent(GraphTag.class)) {
            GraphTag graphTag = entityClass.getAnnotation(GraphTag.class);
            label = graphTag.label();
        } else if (entityClass.isAnnotationPresent(GraphEdge.class)) {
            GraphEdge graphEdge = entityClass.getAnnotation(GraphEdge.class);
            label = graphEdge.label();
        } else {
            throw new IllegalArgumentException("Class must be annotated as GraphTag or GraphEdge.");
        }

        // Process composite indexes
        ComposeIndex[] composeIndexes = entityClass.getAnnotationsByType(ComposeIndex.class);
        for (int i = 0; i < composeIndexes.length; i++) {
            ComposeIndex composeIndex = composeIndexes[i];

            String indexName;
            if (composeIndex.name().isEmpty()) {
                // Same positional naming as in buildCreateIndexQuery, so an unnamed composite
                // index is dropped under the name it was created with.
                indexName = label.replace("`", "") + "_index_" + (i + 1);
            } else {
                indexName = composeIndex.name();
            }

            // GraphTag is checked first, matching the TAG choice made at creation.
            if (entityClass.isAnnotationPresent(GraphTag.class)) {
                query.append(String.format("DROP TAG INDEX %s;", indexName));
            } else if (entityClass.isAnnotationPresent(GraphEdge.class)) {
                query.append(String.format("DROP EDGE INDEX %s;", indexName));
            }
        }

        // Process single-property indexes
        String[] singleIndexes = getSingleIndexedFields(entityClass);
        // Single index names come from getSingleIndexedFields, which follows the same default as
        // buildSingleIndexQuery. Statements are joined with no separator, as in DROP TAG INDEX
        // person_index_1;DROP TAG INDEX email;.
        for (String singleIndex : singleIndexes) {
            query.append(String.format("DROP %s INDEX %s;", entityClass.isAnnotationPresent(GraphTag.class) ? "TAG" : "EDGE", singleIndex));
        }

        return query.toString().trim();
    }

    public static <T, E> String buildImmediateNeighborsQuery(Object fromId, Class<E> edgeClass) {
        // No null check: a class without @GraphEdge makes this line throw NullPointerException.
        // The same holds for the GO builders below that read the edge label.
        String edgeLabel = edgeClass.getAnnotation(GraphEdge.class).label();
        // Example: id a and label follows give GO FROM "a" OVER follows YIELD dst(edge);.
        return "GO FROM \"" + escapeLiteral(fromId) + "\" OVER " + edgeLabel + " YIELD dst(edge);";
    }

    public static <T, E> String buildKHopNeighborsQuery(Object fromId, int steps, Class<E> edgeClass) {
        String edgeLabel = edgeClass.getAnnotation(GraphEdge.class).label();
        // This overload yields only destination ids, unlike the property-listing version above.
        // For example, steps 3 gives GO 3 STEPS FROM "a" OVER follows YIELD dst(edge);.
        return "GO " + steps + " STEPS FROM \"" + escapeLiteral(fromId) + "\" OVER " + edgeLabel + " YIELD dst(edge);";
    }

    public static <T, E> String buildMToNStepsQuery(Object fromId, int minSteps, int maxSteps, Class<E> edgeClass) {
        String edgeLabel = edgeClass.getAnnotation(GraphEdge.class).label();
        // The range is inserted unchecked, as in GO 1 TO 3 STEPS FROM "a" OVER follows YIELD
        // dst(edge) AS destination;.
        return "GO " + minSteps + " TO " + maxSteps + " STEPS FROM \"" + escapeLiteral(fromId) + "\" OVER " + edgeLabel + " YIELD dst(edge) AS destination;";
    }

    public static <T, E> String buildQueryWithFilter(Object fromId, Class<E> edgeClass, String filterCondition) {
        String edgeLabel = edgeClass.getAnnotation(GraphEdge.class).label();
        // filterCondition is inserted verbatim after WHERE, so it must be valid nGQL built by the
        // caller.
        return "GO FROM \"" + escapeLiteral(fromId) + "\" OVER " + edgeLabel + " WHERE " + filterCondition + " YIELD dst(edge);";
    }

    public static <T> String buildQueryAllEdgesBidirectional(Object fromId) {
        // OVER * with BIDIRECT covers every edge type in both directions from the given vertex.
        return "GO FROM \"" + escapeLiteral(fromId) + "\" OVER * BIDIRECT YIELD edge AS e;";
    }

    public static <T> String buildQueryMultipleEdgeTypes(Object fromId, String[] edgeLabels) {
        // Labels are joined with ", " as given. An empty array leaves OVER with nothing after it.
        String edges = String.join(", ", edgeLabels);
        return "GO FROM \"" + escapeLiteral(fromId) + "\" OVER " + edges + " YIELD properties(edge);";
    }

    public static <T, E> String buildReverseQuery(Object fromId, Class<E> edgeClass) {
        String edgeLabel = edgeClass.getAnnotation(GraphEdge.class).label();
        // REVERSELY follows edges backwards, so src(edge) is the vertex reached and is returned as
        // destination.
        return "GO FROM \"" + escapeLiteral(fromId) + "\" OVER " + edgeLabel + " REVERSELY YIELD src(edge) AS destination;";
    }

    public static <T, E> String buildSubquery(Object fromId, Class<E> edgeClass, String filterCondition) {
        String edgeLabel = edgeClass.getAnnotation(GraphEdge.class).label();
        // The first GO emits destination ids as column id, and the pipe feeds them to the second
        // GO through $-.id. That hop filters with the raw condition and yields the name property
        // of each hop's source ($^) and destination ($$).
        return "GO FROM \"" + escapeLiteral(fromId) + "\" OVER " + edgeLabel + " YIELD dst(edge) AS id | " +
                "GO FROM $-.id OVER " + edgeLabel + " WHERE " + filterCondition + " YIELD properties($^).name AS Friend, properties($$).name AS Team;";
    }

    /**
     * These names must match the index names used by buildSingleIndexQuery: the Indexed name, or
     * else the field name.
     */
    private static String[] getSingleIndexedFields(Class<?> entityClass) {
        List<String> indexedFields = new ArrayList<>();

        for (Field field : entityClass.getDeclaredFields()) {
            if (field.isAnnotationPresent(Indexed.class)) {
                Indexed indexed = field.getAnnotation(Indexed.class);
                String fieldName = indexed.name().isEmpty() ? field.getName() : indexed.name();
                indexedFields.add(fieldName);
            }
        }

        // An empty array means there are no single-property indexes to drop.
        return indexedFields.toArray(new String[0]);
    }

    private static boolean isValidIndexFieldType(Class<?> type) {
        // Only these thirteen Java types pass; any other type on an indexed field makes the index
        // builders throw.
        return type == String.class || type == int.class || type == Integer.class ||
                type == boolean.class || type == Boolean.class || type == float.class ||
                type == Float.class || type == double.class || type == Double.class ||
                type == BigDecimal.class || type == LocalDate.class ||
                type == LocalTime.class || type == LocalDateTime.class;
    }

    private static String escapeLiteral(Object value) {
        // Backslashes are doubled first, then double and single quotes get a backslash. Doing it
        // in the other order would double the backslashes just added. Example: a'b\ becomes
        // a\'b\\. A null value becomes the text null through String.valueOf.
        return String.valueOf(value)
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("'", "\\'");
    }

}
