/*
 * Thin query helper over the MongoTemplate of the injected request-scoped MongoDbContext, so each
 * call runs against the current request's tenant database.
 */
package com.branodor.framework.data.mongodb;

import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class MongoService {

    private final MongoDbContext mongoDbContext;

    public <T> T save(T data) {
        return mongoDbContext.getMongoTemplate().save(data);
    }

    public <T> Optional<T> findOneById(String id, Class<T> entityClass) {
        T result = mongoDbContext.getMongoTemplate().findById(id, entityClass);
        // findById yields null when no document matches, which becomes an empty Optional.
        return Optional.ofNullable(result);
    }

    public <T> Optional<T> findOne(Query query, Class<T> entityClass) {
        // Every matching document is loaded and the first one is returned, so which one comes back
        // depends on the query's sort.
        List<T> data = mongoDbContext.getMongoTemplate().find(query, entityClass);
        if (CollectionUtils.isNotEmpty(data)) {
            return Optional.of(data.get(0));
        }
        return Optional.empty();
    }

    public <T> List<T> findAll(Query query, Class<T> entityClass) {
        return mongoDbContext.getMongoTemplate().find(query, entityClass);

    }
}
