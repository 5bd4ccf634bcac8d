/*
 * Holds one tenant's MongoDB client and template, both built in the constructor from the tenant's
 * host, port, database and credentials. disconnect closes the client, and create builds a separate
 * context from another tenant configuration.
 */
package com.branodor.framework.data.mongodb;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.branodor.framework.common.config.datasources.DataSourceContext;
import com.branodor.framework.common.enums.DataSourceType;
import com.branodor.framework.common.pojo.TenantConfig;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.data.mongodb.core.MongoTemplate;

@Slf4j
public class MongoDbContext extends DataSourceContext {

    @Getter
    private final MongoClient mongoClient;
    @Getter
    private final MongoTemplate mongoTemplate;

    public MongoDbContext(TenantConfig.Mongodb mongodb) {

        // Only the username and password are URL-encoded so that characters such as '@' or ':'
        // keep the URI intact; for example, user 'a@b' becomes 'a%40b'. Users authenticate against
        // the admin database.
        String connectionString = String.format("mongodb://%s:%s@%s:%s/%s?authSource=admin",
                URLEncoder.encode(mongodb.getUsername(), StandardCharsets.UTF_8),
                URLEncoder.encode(mongodb.getPassword(), StandardCharsets.UTF_8),
                mongodb.getHost(),
                mongodb.getPort(),
                mongodb.getDatabase());

        mongoClient = MongoClients.create(connectionString);
        mongoTemplate = new MongoTemplate(mongoClient, mongodb.getDatabase());

    }

    @Override
    public void connect() {

    }

    @Override
    public void disconnect() {
        // Closing the client also leaves mongoTemplate unusable, since it was built on this
        // client.
        mongoClient.close();
    }

    @Override
    public DataSourceType getType() {
        return DataSourceType.MONGODB;
    }

    @Override
    public MongoDbContext create(TenantConfig tenantConfig) {
        return new MongoDbContext(tenantConfig.getMongodb());
    }
}
