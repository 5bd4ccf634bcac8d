/*
 * Filters every request once. It resolves the tenant from the X-Tenant-Id header against the
 * tenant map, which is bound from the environment when the filter is built. A blank header or an
 * unconfigured id gets a plain-text 400, and the chain is not called. For a known tenant, it sets
 * the TenantContext in TenantContextHolder before the chain and clears it afterwards, even if the
 * chain throws. The request-scoped bean it declares reads that holder, so lookups made during the
 * chain see this request's tenant.
 */
package com.branodor.framework.common.config;

import com.branodor.framework.common.contants.StringUtils;
import com.branodor.framework.common.pojo.TenantConfig;
import com.branodor.framework.common.pojo.TenantContext;
import com.branodor.framework.data.postgres.config.TenantContextHolder;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Map;

import lombok.Getter;

import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.context.annotation.RequestScope;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Picks the tenant of each request from the X-Tenant-Id header among those configured under
 * tenants in application.yml, and holds it in TenantContextHolder while the request runs.
 */
@Component
public class TenantFilter extends OncePerRequestFilter {

    public static final String TENANT_HEADER = "X-Tenant-Id";

    @Getter
    private final Map<String, TenantConfig> tenants;

    public TenantFilter(Environment environment) {
        // Each entry under the tenants prefix becomes a TenantConfig keyed by its id. With no
        // entries the map is empty, so every request is refused as an unknown tenant.
        tenants = Binder.get(environment)
                .bind("tenants", Bindable.mapOf(String.class, TenantConfig.class))
                .orElseGet(Map::of);
    }

    /**
     * The tenant of the current request, as its data source configs look it up by name.
     */
    @Bean(StringUtils.TENANT_CONTEXT)
    @RequestScope
    public TenantContext tenantContext() {
        return TenantContextHolder.getTenant();
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        String tenantId = request.getHeader(TENANT_HEADER);
        // A header of only spaces counts as missing, so it gets the missing-header message rather
        // than the unknown-tenant one.
        if (tenantId == null || tenantId.isBlank()) {
            reject(response, "Missing header " + TENANT_HEADER);
            return;
        }
        // The id must equal a configured key exactly: "Demo" does not find "demo".
        TenantConfig tenantConfig = tenants.get(tenantId);
        if (tenantConfig == null) {
            reject(response, "Unknown tenant: " + tenantId);
            return;
        }
        TenantContextHolder.setTenant(new TenantContext(tenantId, tenantConfig));
        try {
            chain.doFilter(request, response);
        } finally {
            // Clearing the holder keeps a pooled servlet thread from carrying this tenant into its
            // next request.
            TenantContextHolder.clear();
        }
    }

    /**
     * The response is written directly and the chain never runs, so no controller sees a refused
     * request.
     */
    private static void reject(HttpServletResponse response, String message) throws IOException {
        response.setStatus(HttpStatus.BAD_REQUEST.value());
        response.setContentType("text/plain;charset=UTF-8");
        response.getWriter().write(message);
    }
}
