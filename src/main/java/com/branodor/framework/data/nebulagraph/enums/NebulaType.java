package com.branodor.framework.data.nebulagraph.enums;

import com.branodor.framework.data.nebulagraph.exception.NebulaGraphException;

import java.util.Arrays;

import lombok.Getter;

/**
 * Enum representing various data types used in NebulaGraph.
 */
@Getter
public enum NebulaType {
    /**
     * Constants without an example format leave exampleFormat null, so callers reading it must
     * allow for null.
     */
    INT64("int64"),
    INT("int"),
    BOOLEAN("bool"),
    STRING("string"),
    FIXED_STRING("fixed_string"),
    DOUBLE("double"),
    INT32("int32"),
    INT16("int16"),
    INT8("int8"),
    FLOAT("float"),

    DATE("date", "date('YYYY-MM-DD')"),
    TIME("time", "time('hh:mm:ss.msmsmsususus')"),
    DATETIME("datetime", "datetime('YYYY-MM-DDThh:mm:ss.msmsmsususus')"),
    TIMESTAMP("timestamp", "timestamp('YYYY-MM-DDThh:mm:ss' or number of seconds)"),
    DURATION("duration", "duration({years: 12, days: 14, hours: 99, minutes: 12, seconds : 00 })"),

    GEOGRAPHY("geography", "ST_GeogFromText('%s')"),
    GEOGRAPHY_POINT("geography(point)", "ST_GeogFromText('POINT(3 8)')"),
    GEOGRAPHY_LINESTRING("geography(linestring)", "ST_GeogFromText('LINESTRING(3 8, 4.7 73.23)')"),
    GEOGRAPHY_POLYGON("geography(polygon)", "ST_GeogFromText('POLYGON((0 1, 1 2, 2 3, 0 1))')");

    /**
     * The string representation of the Nebula type.
     */
    private final String type;

    /**
     * The format example for the type, if applicable.
     */
    private String exampleFormat;

    /**
     * Constructor for NebulaType with type and example format.
     *
     * @param type           The string representation of the type.
     * @param exampleFormat  The format example for the type.
     */
    NebulaType(String type, String exampleFormat) {
        this.type = type;
        this.exampleFormat = exampleFormat;
    }

    /**
     * Constructor for NebulaType with type only.
     *
     * @param type The string representation of the type.
     */
    NebulaType(String type) {
        this.type = type;
    }

    /**
     * Checks if the given type is valid.
     *
     * @param type The type to check.
     * @return true if the type is valid, false otherwise.
     */
    public static boolean isValidType(String type) {
        for (NebulaType nebulaType : NebulaType.values()) {
            // The fixed_string(N) pattern does not depend on the loop variable, so it is re-tested
            // on every pass; "fixed_string(32)" matches even though no constant's type string
            // equals it. A null type throws NullPointerException here.
            if (nebulaType.getType().equalsIgnoreCase(type) || type.toLowerCase().matches("fixed_string\\(\\d+\\)")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Parses the given string to return the corresponding NebulaType.
     *
     * @param type The type string to parse.
     * @return The corresponding NebulaType.
     * @throws NebulaGraphException if the type is invalid.
     */
    public static NebulaType parse(String type) {
        // The length-bearing form is checked first because no constant's type string equals
        // "fixed_string(32)"; the length is dropped and only FIXED_STRING comes back.
        if (type.toLowerCase().matches("fixed_string\\(\\d+\\)")) {
            return FIXED_STRING;
        }
        // Matching ignores case, so "INT64" and "int64" both give INT64; an unknown name throws
        // NebulaGraphException rather than returning null.
        return Arrays.stream(NebulaType.values())
                .filter(s -> s.getType().equalsIgnoreCase(type))
                .findFirst()
                .orElseThrow(() -> new NebulaGraphException("Can not find type: " + type));
    }
}
