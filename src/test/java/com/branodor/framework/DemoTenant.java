package com.branodor.framework;

import com.branodor.framework.common.config.TenantFilter;

import jakarta.servlet.ServletException;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Runs test code as other code of the framework runs: inside one request of the demo tenant, passed
 * through the service's own tenant filter, ended as the servlet container ends it.
 */
public final class DemoTenant {

    /**
     * Like Runnable, but allowed to throw checked exceptions.
     */
    public interface Body {
        void run() throws Exception;
    }

    private DemoTenant() {
    }

    public static void request(TenantFilter tenantFilter, Body body) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader(TenantFilter.TENANT_HEADER, "demo");
        ServletRequestAttributes attributes = new ServletRequestAttributes(request);
        // Request attributes are set first so that request-scoped beans resolve while the body
        // runs.
        RequestContextHolder.setRequestAttributes(attributes);
        try {
            // Passes through the real filter, so the tenant holder is set and cleared as it is in
            // the service.
            tenantFilter.doFilter(request, new MockHttpServletResponse(), (req, res) -> {
                try {
                    body.run();
                } catch (Exception e) {
                    // Wrapped because FilterChain.doFilter may throw only ServletException or
                    // IOException.
                    throw new ServletException(e);
                }
            });
        } finally {
            // Ending the request destroys its request-scoped beans, as the container does.
            // Resetting then clears the thread's attributes.
            attributes.requestCompleted();
            RequestContextHolder.resetRequestAttributes();
        }
    }
}
