/*
 * Turns user, role and permission requests into nGQL statements and runs them through the injected
 * client. Every value placed into a statement first passes one of three checks: names are
 * backtick-quoted, the password is escaped as a single-quoted literal, and roles and permissions
 * must be plain words. Role grants and revokes are scoped to the space of the tenant held in
 * TenantContextHolder, while permission grants name GRAPH instead.
 */
package com.branodor.framework.data.nebulagraph.repository.impl;

import com.branodor.framework.common.pojo.TenantConfig;
import com.branodor.framework.data.nebulagraph.client.NebulaGraphNGQLClient;
import com.branodor.framework.data.nebulagraph.repository.NebulaGraphAccessControlRepository;
import com.branodor.framework.data.nebulagraph.util.NebulaGraphUtil;
import com.branodor.framework.data.postgres.config.TenantContextHolder;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * NebulaGraphAccessControlRepositoryImpl is an implementation of the NebulaGraphAccessControlRepository interface.
 */
@Slf4j
@AllArgsConstructor
@Component
public class NebulaGraphAccessControlRepositoryImpl implements NebulaGraphAccessControlRepository {

    private final NebulaGraphNGQLClient nebulaGraphNGQLClient;

    @Override
    public void createUser(String username, String password) {
        // A password of it's becomes 'it\'s', while the username is wrapped in backticks.
        String query = String.format("CREATE USER %s WITH PASSWORD '%s'",
                quoteIdentifier(username), escapeStringLiteral(password));
        executeAccessControlQuery(query);
    }

    @Override
    public void dropUser(String username) {
        String query = String.format("DROP USER %s", quoteIdentifier(username));
        executeAccessControlQuery(query);
    }

    @Override
    public void grantRoleToUser(String role, String username) {
        // With role ADMIN, space g1 and user bob this builds GRANT ROLE ADMIN ON `g1` TO `bob`; a
        // role such as ADMIN; DROP fails requireKeyword before anything runs.
        String query = String.format("GRANT ROLE %s ON %s TO %s", requireKeyword(role), quoteIdentifier(currentSpace()), quoteIdentifier(username));
        executeAccessControlQuery(query);
    }

    @Override
    public void revokeRoleFromUser(String role, String username) {
        String query = String.format("REVOKE ROLE %s ON %s FROM %s", requireKeyword(role), quoteIdentifier(currentSpace()), quoteIdentifier(username));
        executeAccessControlQuery(query);
    }

    @Override
    public void grantPermissionToRole(String permission, String role) {
        String query = String.format("GRANT %s ON GRAPH TO ROLE %s", requireKeyword(permission), requireKeyword(role));
        executeAccessControlQuery(query);
    }

    @Override
    public void revokePermissionFromRole(String permission, String role) {
        String query = String.format("REVOKE %s ON GRAPH FROM ROLE %s", requireKeyword(permission), requireKeyword(role));
        executeAccessControlQuery(query);
    }

    /**
     * The current tenant's space, on which roles are granted and revoked.
     */
    private static String currentSpace() {
        // On every call, the tenant's property object is mapped onto TenantConfig with the shared
        // ObjectMapper, and its nebula section supplies the space name.
        return NebulaGraphUtil.OBJECT_MAPPER.convertValue(TenantContextHolder.getTenant().getProperty(), TenantConfig.class)
                .getNebula().getSpaceName();
    }

    private static String quoteIdentifier(String name) {
        // Backticks and backslashes are refused because either could end or escape the surrounding
        // backtick quoting.
        if (name == null || name.isEmpty() || name.indexOf('`') >= 0 || name.indexOf('\\') >= 0) {
            throw new IllegalArgumentException("Invalid name: " + name);
        }
        return "`" + name + "`";
    }

    private static String escapeStringLiteral(String value) {
        if (value == null) {
            throw new IllegalArgumentException("Value must not be null");
        }
        // Backslashes are doubled before quotes are escaped; in the other order, the backslash
        // added before a quote would itself be doubled, leaving a bare quote that closes the
        // literal.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    private static String requireKeyword(String value) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("Invalid keyword: " + value);
        }
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Character.isLetterOrDigit also accepts non-ASCII letters and digits.
            if (!Character.isLetterOrDigit(c) && c != '_') {
                throw new IllegalArgumentException("Invalid keyword: " + value);
            }
        }
        return value;
    }

    private void executeAccessControlQuery(String query) {
        // Passwords must not end up in the logs
        String loggedQuery = query.replaceAll("PASSWORD '.*'", "PASSWORD '***'");
        // Only the masked text reaches the log; any failure from the client is logged and rethrown
        // as a RuntimeException with the original as its cause.
        try {
            nebulaGraphNGQLClient.execute(query);
            log.info("Access control query executed successfully: {}", loggedQuery);
        } catch (Exception e) {
            log.error("Error executing access control query: {}", loggedQuery, e);
            throw new RuntimeException("Failed to execute access control query", e);
        }
    }
}
