/*
 * Builds a pooled PostgreSQL DataSource for one tenant and wraps it as a DataSourceContext of type
 * POSTGRESQL. The constructor and the create factory both take the tenant's Postgres settings and
 * pass them to the static builder. The builder fills a HikariConfig with the URL, credentials,
 * pool size and auto-commit, then opens the pool. connect and disconnect do nothing.
 */
package com.branodor.framework.data.postgres.config;

import com.branodor.framework.common.config.datasources.DataSourceContext;
import com.branodor.framework.common.enums.DataSourceType;
import com.branodor.framework.common.pojo.TenantConfig;
import com.branodor.framework.data.postgres.util.PostgresConnectionUtil;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import javax.sql.DataSource;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PostgresDataSourceContext extends DataSourceContext {

    @Getter
    private final DataSource postgresDataSource;

    public PostgresDataSourceContext(TenantConfig.PostgresConfig postgresConfig) {
        this.postgresDataSource = createPostgresDataSource(postgresConfig);
    }

    public static DataSource createPostgresDataSource(TenantConfig.PostgresConfig config) {
        HikariConfig hikariConfig = new HikariConfig();
        hikariConfig.setJdbcUrl(PostgresConnectionUtil.buildConnectionString(config));
        hikariConfig.setUsername(config.getUsername());
        hikariConfig.setPassword(config.getPassword());
        hikariConfig.setMaximumPoolSize(config.getMaxPoolSize());
        hikariConfig.setAutoCommit(config.isAutoCommit());

        // currentSchema is a PostgreSQL JDBC driver property that sets the schema search path for
        // the pooled connections; a null schema leaves the property unset.
        if (config.getSchema() != null) {
            hikariConfig.addDataSourceProperty("currentSchema", config.getSchema());
        }

        // Constructing HikariDataSource from a config starts the pool at once, so an unreachable
        // database or bad credentials can make this call throw.
        return new HikariDataSource(hikariConfig);
    }

    @Override
    public void connect() {
        // No explicit connect needed as HikariCP manages connections
    }

    @Override
    public void disconnect() {
        // HikariCP connection pool will clean up automatically
    }

    @Override
    public DataSourceType getType() {
        return DataSourceType.POSTGRESQL;
    }

    @Override
    public PostgresDataSourceContext create(TenantConfig tenantConfig) {
        return new PostgresDataSourceContext(tenantConfig.getPostgres());
    }
}
