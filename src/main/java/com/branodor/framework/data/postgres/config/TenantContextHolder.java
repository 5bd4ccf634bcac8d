/*
 * Keeps the current tenant per thread; on pooled threads clear must follow set, or a later task
 * sees the old tenant.
 */
package com.branodor.framework.data.postgres.config;

import com.branodor.framework.common.pojo.TenantContext;

public class TenantContextHolder {
    private static final ThreadLocal<TenantContext> context = new ThreadLocal<>();

    public static void setTenant(TenantContext tenantContext) {
        context.set(tenantContext);
    }

    public static String getTenantId()
    {
        // Throws NullPointerException if no tenant is set on this thread.
        return context.get().getTenantId();
    }

    public static TenantContext getTenant() {
        return context.get();
    }

    public static void clear() {
        context.remove();
    }
}
