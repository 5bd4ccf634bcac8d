/*
 * Supplies each web request with the current tenant's MongoDB context. It reads the tenant context
 * bean and converts its property map into a TenantConfig. It then asks the shared
 * DataSourceManager for the MongoDB source keyed by tenant id, passing a factory that builds a new
 * MongoDbContext.
 */
package com.branodor.framework.data.mongodb;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.branodor.framework.common.config.datasources.DataSourceManager;
import com.branodor.framework.common.contants.StringUtils;
import com.branodor.framework.common.enums.DataSourceType;
import com.branodor.framework.common.pojo.TenantConfig;
import com.branodor.framework.common.pojo.TenantContext;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.experimental.FieldDefaults;

import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.ImportResource;
import org.springframework.web.context.annotation.RequestScope;

@ImportResource
@Configuration
@AllArgsConstructor
@FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
public class MongoConfig {

    ObjectMapper objectMapper;
    ApplicationContext applicationContext;
    DataSourceManager snxDataSourceManager;

    @Bean
    @RequestScope
    public MongoDbContext mongodbDataSource() {
        TenantContext tenantContext = applicationContext.getBean(StringUtils.TENANT_CONTEXT, TenantContext.class);
        TenantConfig tenantConfig = objectMapper.convertValue(tenantContext.getProperty(), TenantConfig.class);
        // The cast relies on the manager returning a MongoDbContext for the MONGODB type.
        return (MongoDbContext) snxDataSourceManager.getOrCreateDataSource(
                tenantContext.getTenantId(),
                DataSourceType.MONGODB,
                () -> new MongoDbContext(tenantConfig.getMongodb())
        );
    }
}
