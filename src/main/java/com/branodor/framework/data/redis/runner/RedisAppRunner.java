/*
 * At startup, after the Spring context is ready, passes the application's ObjectMapper to
 * RedisUtil, whose static OBJECT_MAPPER RedisConfig uses to read each tenant's configuration.
 */
package com.branodor.framework.data.redis.runner;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.branodor.framework.data.redis.util.RedisUtil;

import lombok.RequiredArgsConstructor;

import org.springframework.boot.CommandLineRunner;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class RedisAppRunner implements CommandLineRunner {

    private final ObjectMapper objectMapper;

    @Override
    public void run(String... args) throws Exception {
        RedisUtil.setOBJECT_MAPPER(objectMapper);
    }
}
