package com.branodor.framework.data.postgres.util;

import com.branodor.framework.common.pojo.TenantConfig;

import lombok.experimental.UtilityClass;

@UtilityClass
public class PostgresConnectionUtil {

    /**
     * Gives the JDBC URL of the tenant's database, jdbc:postgresql://host:port/database.
     */
    public static String buildConnectionString(TenantConfig.PostgresConfig config) {
        return String.format("jdbc:postgresql://%s:%d/%s", config.getHost(), config.getPort(), config.getDatabase());
    }
}
