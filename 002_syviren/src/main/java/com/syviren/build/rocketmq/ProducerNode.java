/*
 * Owns one RocketMQ producer for the configured group and name server; Spring starts it after
 * injection, callers send through it, and it is shut down when the context closes.
 */
package com.syviren.build.rocketmq;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.common.message.Message;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * RocketMQ生产者
 */
@Component
public class ProducerNode {
    private static final Logger logger = LoggerFactory.getLogger(ProducerNode.class);

    @Value("${rocketmq.namesrvAddr}")
    private String namesrvAddr;
    @Value("${rocketmq.producerGroup}")
    private String producerGroup;

    private DefaultMQProducer producer;

    @PostConstruct
    public void start() throws Exception {
        this.producer = new DefaultMQProducer(this.producerGroup);
        this.producer.setNamesrvAddr(this.namesrvAddr);
        // Must run before any send(); doing it in @PostConstruct means injected callers receive a
        // started producer.
        this.producer.start();
        logger.info("RocketMQ producer {} started, name server {}", this.producerGroup, this.namesrvAddr);
    }

    public SendResult send(Message msg) throws Exception {
        // Synchronous: blocks for the broker's reply; the SendResult carries the send status and
        // message ID.
        return this.producer.send(msg);
    }

    @PreDestroy
    public void shutdown() {
        this.producer.shutdown();
    }
}
