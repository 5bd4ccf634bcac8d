/*
 * Names the kinds of data source a tenant can have a context for.
 */
package com.branodor.framework.common.enums;

public enum DataSourceType {
    MONGODB, POSTGRESQL, REDIS, OPENSEARCH, NEBULAGRAPH
}
