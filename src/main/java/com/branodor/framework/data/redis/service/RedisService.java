package com.branodor.framework.data.redis.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.branodor.framework.data.redis.config.RedisTemplateDataSourceContext;

import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;

import org.springframework.data.redis.core.ListOperations;
import org.springframework.data.redis.core.ValueOperations;
import org.springframework.stereotype.Component;

/**
 * Simple value and list operations against the current tenant's Redis, through the request-scoped
 * context.
 */
@Component
@RequiredArgsConstructor
public class RedisService {
    private final RedisTemplateDataSourceContext redisTemplateDataSourceContext;

    private final ObjectMapper objectMapper;

    // Add a new key-value pair to Redis
    public <T> void add(final String key, final T value) {
        ValueOperations<String, Object> valueOps = redisTemplateDataSourceContext.getRedisTemplate().opsForValue();
        valueOps.set(key, value); // Store it directly as the data type
    }

    // Add a key-value pair to Redis with expiration time
    public <T> void addWithExpiration(final String key, final T value, final long timeout, final TimeUnit timeUnit) {
        ValueOperations<String, Object> valueOps = redisTemplateDataSourceContext.getRedisTemplate().opsForValue();
        valueOps.set(key, value, timeout, timeUnit); // Store it with expiration
    }

    // Fetch the value from Redis and deserialize it to the target class
    public <T> T get(final String key, Class<T> clazz) {
        ValueOperations<String, Object> valueOps = redisTemplateDataSourceContext.getRedisTemplate().opsForValue();
        // Null means the key is absent, or it was stored with a null value.
        Object value = valueOps.get(key);

        if (value != null) {
            try {
                // The stored value arrives as generic JSON structures, so it is converted into the
                // requested class here.
                return objectMapper.convertValue(value, clazz); // Deserialize directly to the target class
            } catch (Exception e) {
                throw new RuntimeException("Error while deserializing value from Redis for key: " + key, e);
            }
        }
        return null;
    }

    // Update an existing key-value pair in Redis
    public <T> void update(final String key, final T value) {
        // Creates the key if it does not exist.
        add(key, value); // Just re-store the new value
    }

    // Delete a key from Redis
    public void delete(final String key) {
        redisTemplateDataSourceContext.getRedisTemplate().delete(key);
    }

    // Add a List to Redis
    public <T> void addList(final String key, final List<T> list) {
        ListOperations<String, Object> listOps = redisTemplateDataSourceContext.getRedisTemplate().opsForList();
        // Appends one item per round trip onto whatever list already sits under the key; an empty
        // list writes nothing.
        for (T item : list) {
            listOps.rightPush(key, item);
        }
    }

    // Fetch a List from Redis
    public <T> List<T> getList(final String key) {
        ListOperations<String, Object> listOps = redisTemplateDataSourceContext.getRedisTemplate().opsForList();
        // 0 to -1 asks for the whole list; a key that does not exist yields an empty list.
        List<Object> rawList = listOps.range(key, 0, -1);

        try {
            // The element type is erased at runtime, so elements stay generic maps or scalars, not
            // instances of T.
            return objectMapper.convertValue(rawList, new TypeReference<List<T>>() {});
        } catch (Exception e) {
            // Handle the exception when failed to parse the object
            return null;
        }
    }

    // Check if a key exists in Redis without fetching its value
    public boolean exists(final String key) {
        // hasKey returns a Boolean, and unboxing it throws if it comes back null.
        return redisTemplateDataSourceContext.getRedisTemplate().hasKey(key);
    }
}
