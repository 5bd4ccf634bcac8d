/*
 * At startup, copies the Spring-managed ObjectMapper into OpenSearchUtil's static field, so code
 * that reaches the mapper statically, such as the tenant config conversion, shares it.
 */
package com.branodor.framework.data.opensearch.runner;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.branodor.framework.data.opensearch.util.OpenSearchUtil;

import lombok.AllArgsConstructor;

import org.springframework.boot.CommandLineRunner;
import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
public class OpenSearchAppRunner implements CommandLineRunner {
    private final ObjectMapper objectMapper;

    @Override
    public void run(String... args) throws Exception {
        OpenSearchUtil.setOBJECT_MAPPER(objectMapper);
    }
}
