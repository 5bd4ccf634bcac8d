/*
 * At startup, after the Spring context is ready, hands the application's Jackson ObjectMapper bean
 * to PostgresUtil, whose static field stays null until this runner has run.
 */
package com.branodor.framework.data.postgres.runner;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.branodor.framework.data.postgres.util.PostgresUtil;

import lombok.RequiredArgsConstructor;

import org.springframework.boot.CommandLineRunner;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class PostgresAppRunner implements CommandLineRunner {

    private final ObjectMapper objectMapper;

    @Override
    public void run(String... args) throws Exception {
        PostgresUtil.setOBJECT_MAPPER(objectMapper);
    }
}
