package com.branodor.framework.common.contants;

import lombok.experimental.UtilityClass;

/**
 * Holds shared constants only. Lombok makes the class final and its constructor private.
 */
@UtilityClass
public class StringUtils {
    /**
     * Name of the request-scoped bean that holds the tenant of the current request.
     */
    public static final String TENANT_CONTEXT = "tenantContext";
}
