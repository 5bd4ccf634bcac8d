/*
 * Gives each request its tenant's PostgreSQL context. It looks up the request's TenantContext by
 * bean name and converts its property to a TenantConfig. It then asks the data source manager for
 * the tenant's POSTGRESQL context, which is built from the postgres settings only on first use.
 * Later requests of the same tenant get that same shared context.
 */
package com.branodor.framework.data.postgres.config;

import com.branodor.framework.common.config.datasources.DataSourceManager;
import com.branodor.framework.common.contants.StringUtils;
import com.branodor.framework.common.enums.DataSourceType;
import com.branodor.framework.common.pojo.TenantConfig;
import com.branodor.framework.common.pojo.TenantContext;
import com.branodor.framework.data.postgres.util.PostgresUtil;

import lombok.RequiredArgsConstructor;

import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.context.annotation.RequestScope;

/**
 * Registers the request-scoped PostgreSQL context bean, resolved per tenant through the shared data
 * source manager.
 */
@Configuration
@RequiredArgsConstructor
public class PostgresConfig {

    private final ApplicationContext applicationContext;

    private final DataSourceManager snxDataSourceManager;

    @Bean
    @RequestScope
    public PostgresDataSourceContext postgresDataSource() {
        // The lookup happens each time the bean is created, that is, once per request, so it
        // returns the TenantContext of the request being served.
        TenantContext tenantContext = applicationContext.getBean(StringUtils.TENANT_CONTEXT, TenantContext.class);
        // Depends on PostgresAppRunner having set PostgresUtil.OBJECT_MAPPER beforehand.
        TenantConfig tenantConfig = PostgresUtil.OBJECT_MAPPER.convertValue(tenantContext.getProperty(), TenantConfig.class);
        // The supplier runs only when the manager has no POSTGRESQL context for this tenant yet. A
        // tenant without postgres settings passes null to the constructor.
        return (PostgresDataSourceContext) snxDataSourceManager.getOrCreateDataSource(
                tenantContext.getTenantId(),
                DataSourceType.POSTGRESQL,
                () -> new PostgresDataSourceContext(tenantConfig.getPostgres())
        );
    }
}
