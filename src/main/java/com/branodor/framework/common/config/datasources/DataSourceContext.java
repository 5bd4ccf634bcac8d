package com.branodor.framework.common.config.datasources;

import com.branodor.framework.common.enums.DataSourceType;
import com.branodor.framework.common.pojo.TenantConfig;

/**
 * One tenant's connection to one data source, kept by {@link DataSourceManager}. It has no close()
 * or shutdown() method on purpose: Spring would call it on the shared context at the end of every
 * request that used it as a request-scoped bean.
 */
public abstract class DataSourceContext {

    /**
     * DataSourceManager calls this once, right after the context is built and before storing it.
     */
    public abstract void connect();

    public abstract void disconnect();

    public abstract DataSourceType getType();

    /**
     * Builds another context of this type from the given tenant's configuration.
     */
    public abstract DataSourceContext create(TenantConfig tenantConfig);
}
