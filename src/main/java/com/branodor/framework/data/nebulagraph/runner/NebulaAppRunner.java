package com.branodor.framework.data.nebulagraph.runner;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.branodor.framework.data.nebulagraph.util.NebulaGraphUtil;

import lombok.RequiredArgsConstructor;

import org.springframework.boot.CommandLineRunner;
import org.springframework.stereotype.Component;

/**
 * Runs at application startup and hands the application's object mapper bean to {@link NebulaGraphUtil}
 */

@Component
@RequiredArgsConstructor
public class NebulaAppRunner implements CommandLineRunner {
    private final ObjectMapper objectMapper;

    @Override
    public void run(String... args) throws Exception {
        // The mapper is only set once the Spring context has started, so
        // NebulaGraphUtil.OBJECT_MAPPER stays null for any code that runs before the runners.
        NebulaGraphUtil.setOBJECT_MAPPER(objectMapper);
    }
}
