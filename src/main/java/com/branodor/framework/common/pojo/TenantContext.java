package com.branodor.framework.common.pojo;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The tenant of a request: its id and its configuration, which callers convert to TenantConfig.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TenantContext {
    private String tenantId;
    /**
     * The tenant's configuration as a plain Object. PostgresConfig converts it to TenantConfig
     * with Jackson.
     */
    private Object property;
}
