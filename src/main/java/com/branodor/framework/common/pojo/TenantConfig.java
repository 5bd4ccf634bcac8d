/*
 * Holds one tenant's settings for each data source, with one nested class per source. Spring's
 * binder fills it from the tenants map. Jackson also converts it from TenantContext's property
 * when a request needs it. A source left out of a tenant's configuration stays null, and unset
 * numbers and flags stay 0 and false.
 */
package com.branodor.framework.common.pojo;

import java.util.List;

import lombok.Data;

/**
 * The data sources of one tenant, as configured under tenants.&lt;id&gt; in application.yml.
 */
@Data
public class TenantConfig {
    /**
     * These five field names are the keys that the binder and Jackson match under each tenant.
     */
    private Mongodb mongodb;
    private PostgresConfig postgres;
    private RedisConfig redis;
    private OpenSearch openSearch;
    private NebulaConfig nebula;

    @Data
    public static class Mongodb {
        private String host;
        private int port;
        private String database;
        private String username;
        private String password;
    }

    @Data
    public static class PostgresConfig {
        private String host;
        private int port;
        private String database;
        private String schema;
        private String username;
        private String password;
        private int maxPoolSize;
        private boolean autoCommit;
    }

    @Data
    public static class RedisConfig {
        /**
         * The Redis settings carry a redis prefix, so their keys are redisHost, redisPort and so
         * on, unlike the plain host and port of the other sources.
         */
        private String redisHost;
        private int redisPort;
        private String redisUsername;
        private String redisPassword;
        private int maxTotalConnections;
        private int maxIdleConnections;
        private int minIdleConnections;
    }

    @Data
    public static class OpenSearch {
        private String host;
        private int port;
        private String scheme;
        private String username;
        private String password;
        private int connectTimeout;
        private int socketTimeout;
        private int connectionRequestTimeout;
        private boolean expectContinueEnabled;
        private boolean redirectsEnabled;
        private boolean relativeRedirectsAllowed;
        private boolean circularRedirectsAllowed;
        private int maxRedirects;
        private boolean contentCompressionEnabled;
        private boolean normalizeUri;
    }

    @Data
    public static class NebulaConfig {
        /**
         * Nebula takes a list of host and port pairs, each bound to a HostInfo, rather than a
         * single host.
         */
        private List<HostInfo> hostInfos;
        private String spaceName;
        private String username;
        private String password;
        private boolean reconnect;
        private int maxConnsSize;
        private int minConnsSize;
        private int maxSessionSize;
        private int minSessionSize;
        private int waitTime;
        private int timeout;
        private int retryConnectTimes;
        private int retryTimes;
        private int intervalTime;
    }

    @Data
    public static class HostInfo {
        private String host;
        private int port;
    }
}
