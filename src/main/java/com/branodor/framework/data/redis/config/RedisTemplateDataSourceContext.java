/*
 * Wraps one tenant's RedisTemplate as a DataSourceContext of type REDIS. The constructor and
 * create build a pooled Lettuce connection factory from the tenant's host, port, optional
 * credentials and pool sizes. They then build a template on that factory with string keys and JSON
 * values. disconnect destroys the factory, releasing its connections.
 */
package com.branodor.framework.data.redis.config;

import com.branodor.framework.common.config.datasources.DataSourceContext;
import com.branodor.framework.common.enums.DataSourceType;
import com.branodor.framework.common.pojo.TenantConfig;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.connection.lettuce.LettucePoolingClientConfiguration;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.Jackson2JsonRedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;
import org.springframework.util.StringUtils;

@Slf4j
public class RedisTemplateDataSourceContext extends DataSourceContext {
    @Getter
    private final RedisTemplate<String, Object> redisTemplate;

    public RedisTemplateDataSourceContext(TenantConfig.RedisConfig redisConfig) {
        redisTemplate = createRedisTemplate(redisConfig);
    }

    @Override
    public void connect() {
        // No explicit connect needed; the Lettuce connection pool manages connections
    }

    /**
     * The cast matches the LettuceConnectionFactory that createRedisTemplate installs on the
     * template.
     */
    @Override
    public void disconnect() {
        ((LettuceConnectionFactory) redisTemplate.getConnectionFactory()).destroy();
    }

    @Override
    public DataSourceType getType() {
        return DataSourceType.REDIS;
    }

    private RedisTemplate<String, Object> createRedisTemplate(TenantConfig.RedisConfig redisConfig) {
        RedisTemplate<String, Object> template = new RedisTemplate<>();
        template.setConnectionFactory(redisConnectionFactory(redisConfig));

        // With Object.class the values are written as plain JSON without type info, so reads
        // return generic maps, lists and scalars that callers must convert to their own types.
        Jackson2JsonRedisSerializer<Object> jackson2JsonRedisSerializer = new Jackson2JsonRedisSerializer<>(Object.class);

        template.setKeySerializer(new StringRedisSerializer());
        template.setValueSerializer(jackson2JsonRedisSerializer);
        template.setHashKeySerializer(new StringRedisSerializer());
        template.setHashValueSerializer(jackson2JsonRedisSerializer);
        // Must run after the serializers are set; the template is not container-managed, so
        // nothing else initializes it.
        template.afterPropertiesSet();

        return template;
    }

    public RedisConnectionFactory redisConnectionFactory(TenantConfig.RedisConfig redisConfig) {

        RedisStandaloneConfiguration redisConf = new RedisStandaloneConfiguration();
        redisConf.setHostName(redisConfig.getRedisHost());
        redisConf.setPort(redisConfig.getRedisPort());
        // Username and password are applied only when they hold non-blank text; null or blank
        // values leave them unset.
        if (StringUtils.hasText(redisConfig.getRedisUsername()))
        {
            redisConf.setUsername(redisConfig.getRedisUsername());
        }
        if (StringUtils.hasText(redisConfig.getRedisPassword()))
        {
            redisConf.setPassword(redisConfig.getRedisPassword());
        }

        // Pool sizes come straight from the tenant config; for example max 8, max idle 8 and min
        // idle 0 cap the tenant at eight connections and keep none open when idle.
        GenericObjectPoolConfig poolConfig = new GenericObjectPoolConfig();
        poolConfig.setMaxTotal(redisConfig.getMaxTotalConnections());
        poolConfig.setMaxIdle(redisConfig.getMaxIdleConnections());
        poolConfig.setMinIdle(redisConfig.getMinIdleConnections());

        LettucePoolingClientConfiguration clientConfig = LettucePoolingClientConfiguration.builder()
                .poolConfig(poolConfig)
                .build();

        LettuceConnectionFactory connectionFactory = new LettuceConnectionFactory(redisConf, clientConfig);
        // The factory is built by hand, so afterPropertiesSet is called here to initialize its
        // client before first use.
        connectionFactory.afterPropertiesSet();
        return connectionFactory;
    }

    @Override
    public RedisTemplateDataSourceContext create(TenantConfig tenantConfig) {
        return new RedisTemplateDataSourceContext(tenantConfig.getRedis());
    }
}
