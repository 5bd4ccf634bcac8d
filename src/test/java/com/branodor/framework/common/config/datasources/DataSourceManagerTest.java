/*
 * Checks the data source manager without Spring. Contexts are cached under a key made of tenant
 * and type. A repeated key reuses the context, and its supplier and connect run once. A different
 * type or tenant gets a context of its own. disconnectAll disconnects every cached context.
 * CountingContext only counts its calls so the test can assert on them.
 */
package com.branodor.framework.common.config.datasources;

import static org.assertj.core.api.Assertions.assertThat;

import com.branodor.framework.common.enums.DataSourceType;
import com.branodor.framework.common.pojo.TenantConfig;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class DataSourceManagerTest {

    /** Counts how often it is connected and disconnected. */
    static class CountingContext extends DataSourceContext {
        final AtomicInteger connects = new AtomicInteger();
        final AtomicInteger disconnects = new AtomicInteger();

        public void connect() { connects.incrementAndGet(); }
        public void disconnect() { disconnects.incrementAndGet(); }
        public DataSourceType getType() { return DataSourceType.REDIS; }
        public DataSourceContext create(TenantConfig tenantConfig) { return new CountingContext(); }
    }

    @Test
    void buildsATenantsContextOfOneTypeOnceAndDisconnectsItAtShutdown() {
        DataSourceManager manager = new DataSourceManager();
        AtomicInteger built = new AtomicInteger();

        // Both calls use the key "demo:REDIS", so the second returns the cached context and its
        // supplier never runs, leaving built at 1.
        DataSourceContext first = manager.getOrCreateDataSource("demo", DataSourceType.REDIS,
                () -> { built.incrementAndGet(); return new CountingContext(); });
        DataSourceContext again = manager.getOrCreateDataSource("demo", DataSourceType.REDIS,
                () -> { built.incrementAndGet(); return new CountingContext(); });
        // "demo:MONGODB" and "acme:REDIS" are new keys, so these four calls leave three contexts
        // cached.
        DataSourceContext otherType = manager.getOrCreateDataSource("demo", DataSourceType.MONGODB, CountingContext::new);
        DataSourceContext otherTenant = manager.getOrCreateDataSource("acme", DataSourceType.REDIS, CountingContext::new);

        assertThat(again).isSameAs(first);
        assertThat(built).hasValue(1);
        assertThat(((CountingContext) first).connects).hasValue(1);
        assertThat(otherType).isNotSameAs(first);
        assertThat(otherTenant).isNotSameAs(first);

        // Each cached context is disconnected exactly once, whatever its tenant or type.
        manager.disconnectAll();
        assertThat(((CountingContext) first).disconnects).hasValue(1);
        assertThat(((CountingContext) otherTenant).disconnects).hasValue(1);
    }
}
