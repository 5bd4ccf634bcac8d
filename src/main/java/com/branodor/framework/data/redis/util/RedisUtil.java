/*
 * Keeps one process-wide ObjectMapper in a static field; it stays null until setOBJECT_MAPPER or a
 * direct assignment sets it, since nothing here initializes it.
 */
package com.branodor.framework.data.redis.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.experimental.UtilityClass;

/**
 * Holder for the shared ObjectMapper.
 */
@UtilityClass
public class RedisUtil {

    public static ObjectMapper OBJECT_MAPPER;

    public static ObjectMapper getOBJECT_MAPPER(){
        return OBJECT_MAPPER;
    }

    /**
     * Later reads see this instance until the field is replaced again.
     */
    public static void setOBJECT_MAPPER(ObjectMapper objectMapper){
        OBJECT_MAPPER = objectMapper;
    }
}
