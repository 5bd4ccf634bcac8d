/*
 * Defines request-scoped beans that give each web request the Redis template of its tenant. For
 * every request it reads the TenantContext bean and converts its properties into a TenantConfig.
 * It then asks the DataSourceManager for the tenant's REDIS context, supplying a builder for one,
 * and the template bean unwraps that context.
 */
package com.branodor.framework.data.redis.config;

import com.branodor.framework.common.config.datasources.DataSourceManager;
import com.branodor.framework.common.contants.StringUtils;
import com.branodor.framework.common.enums.DataSourceType;
import com.branodor.framework.common.pojo.TenantConfig;
import com.branodor.framework.common.pojo.TenantContext;
import com.branodor.framework.data.redis.util.RedisUtil;

import lombok.RequiredArgsConstructor;

import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.ImportResource;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.web.context.annotation.RequestScope;

@Configuration
@ImportResource
@RequiredArgsConstructor
public class RedisConfig {

    private final ApplicationContext applicationContext;

    private final DataSourceManager snxDataSourceManager;

    @Bean
    @RequestScope
    public RedisTemplateDataSourceContext redisTemplateDataSource() {
        TenantContext tenantContext = applicationContext.getBean(StringUtils.TENANT_CONTEXT, TenantContext.class);
        // RedisUtil.OBJECT_MAPPER is set by RedisAppRunner at startup. This conversion runs on
        // every request, whether or not the supplier below is used.
        TenantConfig tenantConfig = RedisUtil.OBJECT_MAPPER.convertValue(tenantContext.getProperty(), TenantConfig.class);

        // The cast relies on the entry held for this tenant and REDIS being a
        // RedisTemplateDataSourceContext.
        return (RedisTemplateDataSourceContext) snxDataSourceManager.getOrCreateDataSource(
                tenantContext.getTenantId(),
                DataSourceType.REDIS,
                () -> new RedisTemplateDataSourceContext(tenantConfig.getRedis())
        );
    }

    /**
     * The current tenant's template, for RedisKeyValueAdapterConfig and the other code that asks
     * for a RedisTemplate; like its context, only usable inside a web request.
     */
    @Bean
    @RequestScope
    public RedisTemplate<String, Object> redisTemplate(RedisTemplateDataSourceContext redisTemplateDataSource) {
        return redisTemplateDataSource.getRedisTemplate();
    }
}
