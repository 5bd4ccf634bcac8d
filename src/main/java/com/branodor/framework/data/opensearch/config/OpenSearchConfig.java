package com.branodor.framework.data.opensearch.config;

import com.branodor.framework.common.config.datasources.DataSourceManager;
import com.branodor.framework.common.contants.StringUtils;
import com.branodor.framework.common.enums.DataSourceType;
import com.branodor.framework.common.pojo.TenantConfig;
import com.branodor.framework.common.pojo.TenantContext;
import com.branodor.framework.data.opensearch.util.OpenSearchUtil;

import lombok.AllArgsConstructor;

import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.context.annotation.RequestScope;

/**
 * Each request builds a client context for its own tenant; the bean depends on the tenant context
 * bean being resolvable for the current request.
 */
@Configuration
@AllArgsConstructor
public class OpenSearchConfig {

    private final ApplicationContext applicationContext;
    private final DataSourceManager snxDataSourceManager;

    /**
     * Request scope means this method runs per request, but the manager reuses an existing context
     * for the same tenant and type, so the supplier runs only when none exists yet. No destroy
     * method: the end of a request must not close the client that the tenant's next request uses.
     */
    @Bean(destroyMethod = "")
    @RequestScope
    public RestHighLevelClientDataSourceContext restHighLevelClientDataSource() {
        // Récupération du contexte du tenant
        TenantContext tenantContext = applicationContext.getBean(StringUtils.TENANT_CONTEXT, TenantContext.class);

        // Conversion de la propriété en TenantConfig via l'ObjectMapper
        TenantConfig tenantConfig = OpenSearchUtil.OBJECT_MAPPER.convertValue(tenantContext.getProperty(), TenantConfig.class);

        // Création de la source de données si elle n'existe pas déjà
        return (RestHighLevelClientDataSourceContext) snxDataSourceManager.getOrCreateDataSource(
                tenantContext.getTenantId(),
                DataSourceType.OPENSEARCH,
                () -> new RestHighLevelClientDataSourceContext(tenantConfig.getOpenSearch())
        );
    }
}
