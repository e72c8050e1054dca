/*
 * Wraps Spring's StringRedisTemplate for string get, set-with-expiry and delete, and pings Redis
 * once at startup.
 */
package com.syviren.build.redis;

import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

/**
 * Redis字符串存取
 */
@Component
public class InheRedisTemplate {
    private static final Logger logger = LoggerFactory.getLogger(InheRedisTemplate.class);

    @Autowired
    private StringRedisTemplate stringRedisTemplate;

    @PostConstruct
    public void connect() {
        // A PING during bean initialisation makes an unreachable server fail startup instead of
        // the first request; the reply is logged.
        logger.info("Redis connected: {}", this.stringRedisTemplate.execute((RedisCallback<String>) c -> c.ping()));
    }

    public String getValue(String key) {
        // Returns null when the key is absent.
        return this.stringRedisTemplate.opsForValue().get(key);
    }

    public void set(String key, String value, long timeout, TimeUnit unit) {
        this.stringRedisTemplate.opsForValue().set(key, value, timeout, unit);
    }

    public Boolean delete(String key) {
        // True only if a key was actually removed.
        return this.stringRedisTemplate.delete(key);
    }
}
