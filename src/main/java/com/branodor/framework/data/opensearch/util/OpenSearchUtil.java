/*
 * Holds one shared ObjectMapper in a static field, null until something sets it.
 */
package com.branodor.framework.data.opensearch.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.UtilityClass;

@UtilityClass
public final class OpenSearchUtil {
    @Getter
    @Setter
    public static ObjectMapper OBJECT_MAPPER;
}
