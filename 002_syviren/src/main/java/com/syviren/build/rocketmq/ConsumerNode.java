/*
 * Builds a push consumer from the configured group and name server, subscribes it to topic ws_node
 * filtered by the application name as tag, and hands deliveries to ConsumerListener. Spring starts
 * it after injection and shuts it down when the context closes.
 */
package com.syviren.build.rocketmq;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * RocketMQ消费者，订阅ws_node下本服务名的TAG
 */
@Component
public class ConsumerNode {
    private static final Logger logger = LoggerFactory.getLogger(ConsumerNode.class);

    @Value("${rocketmq.namesrvAddr}")
    private String namesrvAddr;
    @Value("${rocketmq.consumerGroup}")
    private String consumerGroup;
    @Value("${spring.application.name}")
    private String tag;
    @Autowired
    private ConsumerListener consumerListener;

    private DefaultMQPushConsumer consumer;

    @PostConstruct
    public void start() throws Exception {
        this.consumer = new DefaultMQPushConsumer(this.consumerGroup);
        this.consumer.setNamesrvAddr(this.namesrvAddr);
        // subscribe and registerMessageListener must precede start(), which begins delivering
        // messages.
        this.consumer.subscribe("ws_node", this.tag);
        this.consumer.registerMessageListener(this.consumerListener);
        this.consumer.start();
        logger.info("RocketMQ consumer {} started, topic ws_node ({} queues), tag {}, name server {}", this.consumerGroup,
                this.consumer.fetchSubscribeMessageQueues("ws_node").size(), this.tag, this.namesrvAddr);
    }

    @PreDestroy
    public void shutdown() {
        this.consumer.shutdown();
    }
}
