/*
 * Startup step for the NebulaGraph module: publishes the injected mapper into a static holder
 * before touching any tenant, then initializes one space per tenant entry using the same script
 * name.
 */
package com.branodor.framework.data.nebulagraph.runner;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.branodor.framework.common.config.TenantFilter;
import com.branodor.framework.common.pojo.TenantContext;
import com.branodor.framework.data.nebulagraph.config.NebulaGraphConfig;
import com.branodor.framework.data.nebulagraph.util.NebulaGraphUtil;

import lombok.RequiredArgsConstructor;

import org.springframework.boot.CommandLineRunner;
import org.springframework.core.io.ResourceLoader;
import org.springframework.stereotype.Component;

/**
 * Runs at application startup and hands the application's object mapper bean to {@link NebulaGraphUtil},
 * then runs nebula-graph.sql against each configured tenant's NebulaGraph
 */

@Component
@RequiredArgsConstructor
public class NebulaAppRunner implements CommandLineRunner {
    private final ObjectMapper objectMapper;
    private final TenantFilter tenantFilter;
    private final ResourceLoader resourceLoader;

    @Override
    public void run(String... args) throws Exception {
        // The static setter means every later static caller of NebulaGraphUtil in this process
        // shares this Spring-configured mapper.
        NebulaGraphUtil.setOBJECT_MAPPER(objectMapper);
        // A runtime exception from one tenant's initialization ends the forEach, so later tenants
        // are not initialized and startup fails.
        tenantFilter.getTenants().forEach((tenantId, tenantConfig) ->
                NebulaGraphConfig.initSpace(new TenantContext(tenantId, tenantConfig), "nebula-graph.sql", resourceLoader));
    }
}
