package com.branodor.framework.data.nebulagraph.util;

import com.branodor.framework.data.nebulagraph.annotation.GraphEdge;
import com.branodor.framework.data.nebulagraph.annotation.GraphId;
import com.branodor.framework.data.nebulagraph.annotation.GraphProperty;
import com.branodor.framework.data.nebulagraph.annotation.GraphTag;
import com.branodor.framework.data.nebulagraph.annotation.TransientGraphProperty;
import com.branodor.framework.data.nebulagraph.enums.NebulaType;
import com.branodor.framework.data.nebulagraph.exception.NebulaGraphException;
import com.vesoft.nebula.DateTime;
import com.vesoft.nebula.Geography;
import com.vesoft.nebula.client.graph.data.ResultSet;
import com.vesoft.nebula.client.graph.data.ValueWrapper;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class NebulaDataConverter {

    public static Object convertResultSetToSingleValue(ResultSet resultSet) {
        if (resultSet == null || resultSet.rowsSize() == 0) {
            throw new IllegalArgumentException("ResultSet is empty or null");
        }
        return convertValueWrapper(resultSet.rowValues(0).get(0));
    }

    public static List<Map<String, Object>> convertResultSetToMap(ResultSet resultSet) {
        List<Map<String, Object>> resultList = new ArrayList<>();
        List<String> columnNames = resultSet.keys();

        for (int i = 0; i < resultSet.rowsSize(); i++) {
            Map<String, Object> rowMap = new HashMap<>();
            ResultSet.Record record = resultSet.rowValues(i);

            for (int j = 0; j < columnNames.size(); j++) {
                String columnName = columnNames.get(j);
                ValueWrapper valueWrapper = record.values().get(j);

                // Converti ValueWrapper in un tipo appropriato
                Object value = convertValueWrapper(valueWrapper);
                rowMap.put(columnName, value);
            }

            resultList.add(rowMap);
        }

        return resultList;
    }

    // Metodo per convertire un `ValueWrapper` nel tipo Java corrispondente
    @SneakyThrows
    private static Object convertValueWrapper(ValueWrapper valueWrapper) {
        if (valueWrapper.isNull()) {
            return null;
        } else if (valueWrapper.isString()) {
            return valueWrapper.asString();
        } else if (valueWrapper.isBoolean()) {
            return valueWrapper.asBoolean();
        } else if (valueWrapper.isLong()) {
            return valueWrapper.asLong();
        } else if (valueWrapper.isDouble()) {
            return valueWrapper.asDouble();
        } else if (valueWrapper.isDate()) {
            return valueWrapper.asDate();
        } else if (valueWrapper.isTime()) {
            return valueWrapper.asTime();
        } else if (valueWrapper.isDateTime()) {
            return valueWrapper.asDateTime();
        } else if (valueWrapper.isGeography()) {
            return valueWrapper.asGeography();
        }
        return valueWrapper.toString(); // Per altri tipi, usa toString
    }

    public static String convertValueToNebulaFormat(Object fieldValue, NebulaType type) {
        switch (type) {
            case STRING:
            case FIXED_STRING:
                return "'" + escapeLiteral(fieldValue) + "'"; // Convert string values to quoted format
            case DATE:
                return "date('" + escapeLiteral(fieldValue) + "')"; // Convert with date() syntax for NebulaGraph
            case DATETIME:
                return "datetime('" + escapeLiteral(fieldValue) + "')"; // Convert with datetime() syntax
            case TIME:
                return "time('" + escapeLiteral(fieldValue) + "')"; // Convert with time() syntax
            case DURATION:
                return "duration(" + fieldValue + ")"; // Handle duration, typically numeric
            case GEOGRAPHY:
                return "ST_GeogFromText('" + escapeLiteral(fieldValue) + "')"; // Convert geographic data
            case TIMESTAMP:
                if (fieldValue instanceof Long) {
                    return String.valueOf(fieldValue); // Directly return if it's a long timestamp
                } else if (fieldValue instanceof String && ((String) fieldValue).matches("\\d+")) {
                    // If the value is a numeric string (e.g., '1729034223'), remove quotes and return as numeric
                    return ((String) fieldValue).replaceAll("'", "");
                } else {
                    return "timestamp('" + escapeLiteral(fieldValue) + "')"; // Handle other timestamp values with proper syntax
                }
            default:
                return fieldValue + ""; // Default case, return as string (can handle any type)
        }
    }

    // Escapes backslashes and single quotes so the value stays inside a quoted nGQL literal
    private static String escapeLiteral(Object value) {
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'");
    }


    private static String convertToNebulaFormat(Object value) {
        if (value == null) {
            return null;
        }

        if (value instanceof String) {
            return "'" + escapeLiteral(value) + "'";
        }
        if (value instanceof Number) {
            return value.toString();
        }
        if (value instanceof Boolean) {
            return value.toString().toUpperCase();
        }
        if (value instanceof LocalDate || value instanceof LocalDateTime) {
            return "'" + value + "'";
        }
        if (value instanceof List<?> list) {
            StringBuilder listBuilder = new StringBuilder("[");
            for (int i = 0; i < list.size(); i++) {
                listBuilder.append(convertToNebulaFormat(list.get(i)));
                if (i < list.size() - 1) {
                    listBuilder.append(", ");
                }
            }
            listBuilder.append("]");
            return listBuilder.toString();
        }
        if (value instanceof Set<?> set) {
            StringBuilder setBuilder = new StringBuilder("[");
            int i = 0;
            for (Object item : set) {
                setBuilder.append(convertToNebulaFormat(item));
                if (i < set.size() - 1) {
                    setBuilder.append(", ");
                }
                i++;
            }
            setBuilder.append("]");
            return setBuilder.toString();
        }
        if (value instanceof Map<?, ?> map) {
            StringBuilder mapBuilder = new StringBuilder("{");
            int i = 0;
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                mapBuilder.append("'").append(entry.getKey().toString()).append("': ");
                mapBuilder.append(convertToNebulaFormat(entry.getValue()));
                if (i < map.size() - 1) {
                    mapBuilder.append(", ");
                }
                i++;
            }
            mapBuilder.append("}");
            return mapBuilder.toString();
        }
        if (value instanceof Geography) {
            return "Geography(" + value + ")";
        }

        throw new IllegalArgumentException("Unsupported data type: " + value.getClass().getName());
    }

    @SneakyThrows
    public static Object convertFromNebula(List<String> columnNames, ResultSet.Record record, Class<?> classEntity) {
        if (classEntity.isAnnotationPresent(GraphTag.class) || classEntity.isAnnotationPresent(GraphEdge.class)) {
            Object entity = classEntity.getDeclaredConstructor().newInstance();
            Field[] fields = entity.getClass().getDeclaredFields();

            GraphTag graphTag = classEntity.getAnnotation(GraphTag.class);
            GraphEdge graphEdge = classEntity.getAnnotation(GraphEdge.class);
            String label = classEntity.isAnnotationPresent(GraphTag.class) ? graphTag.label() : graphEdge.label();
            boolean useAlias = columnNames.stream().filter(f -> !"id".equals(f))
                    .noneMatch(f -> StringUtils.equalsIgnoreCase(f.split("\\.")[0], label));

            String aliasName = useAlias ?
                    classEntity.isAnnotationPresent(GraphTag.class) ?
                            StringUtils.isBlank(graphTag.alias()) ? label.substring(0, 1).toLowerCase() : graphTag.alias() :
                            StringUtils.isBlank(graphEdge.alias()) ? label.substring(0, 1).toLowerCase() : graphEdge.alias() :
                    label.toLowerCase();

            for (Field field : fields) {
                field.setAccessible(true);
                Class<?> fieldType = field.getType();

                GraphProperty graphProperty = field.getAnnotation(GraphProperty.class);
                GraphId graphId = field.getAnnotation(GraphId.class);
                TransientGraphProperty transientGraphProperty = field.getAnnotation(TransientGraphProperty.class);

                AtomicReference<String> fieldName = new AtomicReference<>(field.getName());

                if (graphProperty != null && !StringUtils.isBlank(graphProperty.name())) {
                    fieldName.set(graphProperty.name());
                } else if (graphId != null || transientGraphProperty != null) {
                    fieldName.set(field.getName());
                } else {
                    log.warn("[SKIPPED] field unknown :{}", fieldName);
                    continue;
                }

                Object value = null;
                if (columnNames.contains(fieldName.get()) ||
                        columnNames.contains(aliasName + "." + fieldName.get()) ||
                        columnNames.contains(StringUtils.capitalize(aliasName) + "." + fieldName.get()) ||
                        columnNames.contains("properties(v)." + fieldName.get()) ||
                        columnNames.contains("properties(e)." + fieldName.get())) {

                    ValueWrapper valueWrapper = tryGetValue(
                            () -> record.get(fieldName.get()),
                            () -> record.get(aliasName + "." + fieldName.get()),
                            () -> record.get(StringUtils.capitalize(aliasName) + "." + fieldName.get()),
                            () -> record.get("properties(v)." + fieldName.get()),
                            () -> record.get("properties(e)." + fieldName.get())
                    );

                    value = convertValueToFieldType(fieldType, valueWrapper);
                }

                if (value == null && fieldType.isPrimitive()) {
                    value = getDefaultValueForPrimitive(fieldType);
                }

                field.set(entity, value);
            }
            return entity;
        } else {
            throw new NebulaGraphException("Can not find @GraphTag or @GraphEdge on" + classEntity);
        }
    }

    // Method to handle multiple default value cases in one go
    private static Object getDefaultValueForPrimitive(Class<?> fieldType) {
        if (fieldType == boolean.class)
            return false;
        if (fieldType == byte.class)
            return (byte) 0;
        if (fieldType == short.class)
            return (short) 0;
        if (fieldType == int.class)
            return 0;
        if (fieldType == long.class)
            return 0L;
        if (fieldType == float.class)
            return 0.0f;
        if (fieldType == double.class)
            return 0.0;
        if (fieldType == char.class)
            return '\u0000';
        throw new IllegalArgumentException("Unsupported primitive type: " + fieldType);
    }

    // Utility method to try multiple suppliers in sequence
    @SafeVarargs
    private static ValueWrapper tryGetValue(Supplier<ValueWrapper>... suppliers) {
        for (Supplier<ValueWrapper> supplier : suppliers) {
            try {
                return supplier.get();
            } catch (Exception ignored) {
                // Continue trying the next supplier
            }
        }
        return null;
    }

    private static Object convertValueToFieldType(Class<?> fieldType, ValueWrapper valueWrapper) {
        if (valueWrapper == null || valueWrapper.isNull()) {
            return null;
        } else if (fieldType.isAssignableFrom(valueWrapper.getClass())) {
            return valueWrapper;
        }

        try {
            // A string property's own text; toString() wraps it in double quotes
            String text = valueWrapper.isString() ? valueWrapper.asString() : valueWrapper.toString();
            if (fieldType == Integer.class || fieldType == int.class) {
                return Integer.parseInt(text);
            } else if (fieldType == Long.class || fieldType == long.class) {
                return Long.parseLong(text);
            } else if (fieldType == Double.class || fieldType == double.class) {
                return Double.parseDouble(text);
            } else if (fieldType == Float.class || fieldType == float.class) {
                return Float.parseFloat(text);
            } else if (fieldType == Boolean.class || fieldType == boolean.class) {
                return Boolean.parseBoolean(text);
            } else if (fieldType == Short.class || fieldType == short.class) {
                return Short.parseShort(text);
            } else if (fieldType == Byte.class || fieldType == byte.class) {
                return Byte.parseByte(text);
            } else if (fieldType == Character.class || fieldType == char.class) {
                return text.charAt(0);
            } else if (fieldType == String.class) {
                if (valueWrapper.isDuration()) {
                    System.err.println(valueWrapper.asDuration().getDurationString());
                }
                return valueWrapper.isString() ? text : text.replaceAll("\"", "");
            } else if (fieldType == BigDecimal.class) {
                return new BigDecimal(text);
            } else if (fieldType == BigInteger.class) {
                return new BigInteger(text);
            } else if (fieldType == LocalDate.class) {
                return LocalDate.parse(text);
            } else if (fieldType == LocalTime.class) {
                return LocalTime.parse(text);
            } else if (fieldType == LocalDateTime.class) {
                DateTime localDateTime = valueWrapper.asDateTime().getLocalDateTime();
                return LocalDateTime.of(
                        localDateTime.getYear(), localDateTime.getMonth(), localDateTime.getDay(),
                        localDateTime.getHour(), localDateTime.getMinute(), localDateTime.getSec(),
                        localDateTime.getMicrosec() * 1000);
            } else if (fieldType == Instant.class) {
                return valueWrapper.isDateTime() ? Instant.parse(valueWrapper.asDateTime().getUTCDateTimeStr() + "Z")
                        : valueWrapper.isLong() ? Instant.ofEpochSecond(valueWrapper.asLong()) : Instant.parse(text);
            } else if (fieldType == Date.class) {
                return new SimpleDateFormat("yyyy-MM-dd").parse(text);
            } else if (fieldType == ZonedDateTime.class) {
                return valueWrapper.isDateTime() ? ZonedDateTime.parse(valueWrapper.asDateTime().getUTCDateTimeStr() + "Z")
                        : ZonedDateTime.parse(text);
            } else if (fieldType == UUID.class) {
                return UUID.fromString(text);
            } else if (fieldType.isEnum()) {
                return Enum.valueOf((Class<Enum>) fieldType, text);
            }
            return valueWrapper; // For other types, return ValueWrapper as-is
        } catch (Exception e) {
            throw new IllegalArgumentException(
                    "Error converting valueWrapper: " + valueWrapper + " to type: " + fieldType, e);
        }
    }
}
