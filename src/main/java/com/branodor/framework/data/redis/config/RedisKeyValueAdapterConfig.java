/*
 * Supplies a request-scoped RedisKeyValueAdapter built on the current tenant's RedisTemplate.
 */
package com.branodor.framework.data.redis.config;

import org.springframework.beans.factory.ObjectFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.core.RedisKeyValueAdapter;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.web.context.annotation.RequestScope;

@Configuration
public class RedisKeyValueAdapterConfig {

    /**
     * An ObjectFactory is held instead of the template because this configuration is a singleton
     * while the template is request-scoped. Each getObject call resolves the template of the
     * request in progress.
     */
    private final ObjectFactory<RedisTemplate<String, Object>> redisTemplateFactory;

    public RedisKeyValueAdapterConfig(ObjectFactory<RedisTemplate<String, Object>> redisTemplateFactory){
        this.redisTemplateFactory = redisTemplateFactory;
    }

    @Bean
    @RequestScope
    public RedisKeyValueAdapter redisKeyValueAdapter() {
        RedisTemplate<String, Object> redisTemplate = redisTemplateFactory.getObject();
        return new RedisKeyValueAdapter(redisTemplate); // Pass custom RedisTemplate
    }
}
