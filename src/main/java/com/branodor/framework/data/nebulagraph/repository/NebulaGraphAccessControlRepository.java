package com.branodor.framework.data.nebulagraph.repository;

/**
 * Interface for managing access control in NebulaGraph.
 */
public interface NebulaGraphAccessControlRepository {

    /**
     * Creates a new user in NebulaGraph.
     *
     * @param username The username of the new user.
     * @param password The password of the new user.
     */
    void createUser(String username, String password);

    /**
     * Drops an existing user from NebulaGraph.
     *
     * @param username The username of the user to be dropped.
     */
    void dropUser(String username);

    /**
     * Grants a role to a user in NebulaGraph.
     *
     * @param role The role to be granted.
     * @param username The username of the user.
     */
    void grantRoleToUser(String role, String username);

    /**
     * Revokes a role from a user in NebulaGraph.
     *
     * @param role The role to be revoked.
     * @param username The username of the user.
     */
    void revokeRoleFromUser(String role, String username);

    /**
     * Grants a permission to a role in NebulaGraph.
     *
     * @param permission The permission to be granted.
     * @param role The role to receive the permission.
     */
    void grantPermissionToRole(String permission, String role);

    /**
     * Revokes a permission from a role in NebulaGraph.
     *
     * @param permission The permission to be revoked.
     * @param role The role from which the permission is to be revoked.
     */
    void revokePermissionFromRole(String permission, String role);
}
