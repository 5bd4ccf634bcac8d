/*
 * Static holder for a shared ObjectMapper, null until PostgresAppRunner calls the Lombok-generated
 * setter.
 */
package com.branodor.framework.data.postgres.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.UtilityClass;

@UtilityClass
public final class PostgresUtil {
    @Getter
    @Setter
    public static ObjectMapper OBJECT_MAPPER;
}
