/*
 * Wraps one tenant's NebulaGraph SessionPool, built in the constructor from the nebula section of
 * TenantConfig with its hosts, space name, credentials, session sizes, retries and timeouts.
 * disconnect closes that pool, and create returns a new, independent context for another
 * configuration.
 */
package com.branodor.framework.data.nebulagraph.config;

import com.branodor.framework.common.config.datasources.DataSourceContext;
import com.branodor.framework.common.enums.DataSourceType;
import com.branodor.framework.common.pojo.TenantConfig;
import com.vesoft.nebula.client.graph.NebulaPoolConfig;
import com.vesoft.nebula.client.graph.SessionPool;
import com.vesoft.nebula.client.graph.SessionPoolConfig;
import com.vesoft.nebula.client.graph.data.HostAddress;

import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@Getter
public class NebulaGraphDataSourceContext extends DataSourceContext {

    private final SessionPool sessionPool;

    public NebulaGraphDataSourceContext(TenantConfig tenantConfig) {
        sessionPool = createSessionPool(tenantConfig);
    }

    private static SessionPool createSessionPool(TenantConfig tenantConfig) {
        TenantConfig.NebulaConfig nebula = tenantConfig.getNebula();
        // Configure the connection pool.
        NebulaPoolConfig poolConfig = new NebulaPoolConfig();
        // These NebulaPoolConfig values are set but never passed to the SessionPool below. Only
        // the SessionPoolConfig settings reach it, the timeout among them.
        poolConfig.setMaxConnSize(nebula.getMaxConnsSize());
        poolConfig.setMinConnSize(nebula.getMinConnsSize());
        poolConfig.setWaitTime(nebula.getWaitTime());
        poolConfig.setTimeout(nebula.getTimeout());

        // Every configured host entry becomes a HostAddress, keeping the configured order.
        List<HostAddress> hostAddresses = nebula.getHostInfos().stream()
                .map(s -> new HostAddress(s.getHost(), s.getPort()))
                .collect(Collectors.toList());
        // The space name is fixed here, so every session drawn from this pool works in that
        // tenant's space.
        SessionPoolConfig sessionPoolConfig = new SessionPoolConfig(
                hostAddresses,
                nebula.getSpaceName(),
                nebula.getUsername(),
                nebula.getPassword())
                .setMaxSessionSize(nebula.getMaxSessionSize())
                .setMinSessionSize(nebula.getMinSessionSize())
                .setRetryConnectTimes(nebula.getRetryConnectTimes())
                .setWaitTime(nebula.getWaitTime())
                .setTimeout(nebula.getTimeout())
                .setRetryTimes(nebula.getRetryTimes())
                .setIntervalTime(nebula.getIntervalTime());
        SessionPool sessionPool = new SessionPool(sessionPoolConfig);

        // An inactive pool is only logged, so construction does not fail and callers receive the
        // inactive pool.
        if (!sessionPool.isActive()) {
            log.error("session pool init failed: sessionPool already!");
        }
        return sessionPool;
    }

    @Override
    public void connect() {
        // The pool is already created in the constructor, so connecting only logs.
        log.info("Auto SessionPool Connecting to NebulaGraph...");
    }

    @Override
    public void disconnect() {
        log.info("Disconnecting from NebulaGraph...");
        // Closes the pool held since construction; this context has no way to reopen it.
        sessionPool.close();
    }

    @Override
    public DataSourceType getType() {
        return DataSourceType.NEBULAGRAPH;
    }

    @Override
    public NebulaGraphDataSourceContext create(TenantConfig tenantConfig) {
        // Ignores this instance's pool and builds a separate one from the given configuration.
        return new NebulaGraphDataSourceContext(tenantConfig);
    }
}
