/*
 * Provides each web request with the current tenant's NebulaGraph data source, taken from the
 * shared DataSourceManager by tenant id and built from the converted TenantConfig when the manager
 * calls the supplied factory. Separately, the static initSpace runs a classpath script against the
 * tenant's Nebula hosts through a short-lived NebulaPool. It opens the pool, takes a session,
 * reads the script with getSqlScript, executes it, releases the session and closes the pool.
 * Failures along that path are logged rather than thrown.
 */
package com.branodor.framework.data.nebulagraph.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.branodor.framework.common.config.datasources.DataSourceManager;
import com.branodor.framework.common.contants.StringUtils;
import com.branodor.framework.common.enums.DataSourceType;
import com.branodor.framework.common.pojo.TenantConfig;
import com.branodor.framework.common.pojo.TenantContext;
import com.branodor.framework.data.nebulagraph.util.NebulaGraphUtil;
import com.vesoft.nebula.client.graph.NebulaPoolConfig;
import com.vesoft.nebula.client.graph.data.HostAddress;
import com.vesoft.nebula.client.graph.data.ResultSet;
import com.vesoft.nebula.client.graph.net.NebulaPool;
import com.vesoft.nebula.client.graph.net.Session;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.FieldDefaults;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.web.context.annotation.RequestScope;

@Slf4j
@Configuration
@AllArgsConstructor
@FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
@Getter
public class NebulaGraphConfig {

    DataSourceManager snxDataSourceManager;
    ApplicationContext applicationContext;
    ObjectMapper objectMapper;

    @Bean
    @RequestScope
    public NebulaGraphDataSourceContext nebulaSnxDataSource() {
        TenantContext tenantContext = applicationContext.getBean(StringUtils.TENANT_CONTEXT, TenantContext.class);
        TenantConfig tenantConfig = objectMapper.convertValue(tenantContext.getProperty(), TenantConfig.class);
        // The cast relies on the manager returning a NebulaGraphDataSourceContext for the
        // NEBULAGRAPH type.
        return (NebulaGraphDataSourceContext) snxDataSourceManager.getOrCreateDataSource(
                tenantContext.getTenantId(),
                DataSourceType.NEBULAGRAPH,
                () -> new NebulaGraphDataSourceContext(tenantConfig)
        );
    }

    /**
     * Reads the whole resource and joins its lines with single spaces, so lines 'CREATE SPACE s;'
     * and 'USE s;' become 'CREATE SPACE s; USE s;'. Any read failure, including a missing
     * resource, yields null.
     */
    private static String getSqlScript(ResourceLoader resourceLoader, String sqlScriptPath) {
        Resource resource = resourceLoader.getResource(sqlScriptPath);
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(resource.getInputStream(), StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append(" ");
            }
            return sb.toString().trim();
        } catch (Exception e) {
            return null;
        }
    }

    public static void initSpace(TenantContext tenantContext, String fileName, ResourceLoader resourceLoader) {
        // The method is static, so it uses the shared NebulaGraphUtil mapper instead of an
        // injected one.
        TenantConfig tenantConfig = NebulaGraphUtil.OBJECT_MAPPER.convertValue(tenantContext.getProperty(), TenantConfig.class);
        TenantConfig.NebulaConfig nebula = tenantConfig.getNebula();
        NebulaPool pool = new NebulaPool();
        NebulaPoolConfig nebulaPoolConfig = new NebulaPoolConfig();
        nebulaPoolConfig.setMaxConnSize(100);
        List<HostAddress> hostAddresses = nebula.getHostInfos().stream()
                .map(s -> new HostAddress(s.getHost(), s.getPort()))
                .collect(Collectors.toList());
        try {
            boolean initResult = pool.init(hostAddresses, nebulaPoolConfig);
            // On a failed init the method returns early, and the finally block still closes the
            // pool.
            if (!initResult) {
                log.error("pool init failed.");
                return;
            }
            Session session = pool.getSession(nebula.getUsername(), nebula.getPassword(), nebula.isReconnect());
            // The file name is resolved as a classpath resource.
            String sql = getSqlScript(resourceLoader, String.format("classpath:%s", fileName));

            // A null or blank script, including one getSqlScript could not read, is skipped
            // without executing anything.
            if (!org.apache.commons.lang3.StringUtils.isBlank(sql)) {
                ResultSet resultSet = session.execute(sql);
                // A failed statement is only logged, so callers of initSpace cannot tell success
                // from failure.
                if (!resultSet.isSucceeded()) {
                    log.error("Failed to run {}: {}", fileName, resultSet.getErrorMessage());
                }
            }
            session.release();
        } catch (Exception e) {
            // Every exception ends up here, including session and execute failures.
            log.error("Failed to run {}.", fileName, e);
        } finally {
            // The pool exists only for this call, so it is closed whatever the outcome.
            pool.close();
        }
    }


}
