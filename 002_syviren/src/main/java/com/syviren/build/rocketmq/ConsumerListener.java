/*
 * Dispatches each message in a RocketMQ batch: the UTF-8 body is parsed as JSON, its cmd selects a
 * handler bean through SpringUtil, and the handler receives the parsed object. Messages are
 * handled one at a time in batch order, and each has its own try block, so a failing message does
 * not stop the rest.
 */
package com.syviren.build.rocketmq;

import com.alibaba.fastjson.JSONObject;
import com.syviren.build.utils.SpringUtil;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyContext;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.common.message.MessageExt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 按消息的cmd交给对应的IMessageProcessorCmd，如$0062交给subscribeCmd0062；失败只记日志，不重试
 */
@Component
public class ConsumerListener implements MessageListenerConcurrently {
    private static final Logger logger = LoggerFactory.getLogger(ConsumerListener.class);

    @Override
    public ConsumeConcurrentlyStatus consumeMessage(List<MessageExt> msgs, ConsumeConcurrentlyContext context) {
        for (MessageExt msg : msgs) {
            String body = new String(msg.getBody(), StandardCharsets.UTF_8);
            try {
                JSONObject msgBody = JSONObject.parseObject(body);
                String cmd = msgBody.getString("cmd");
                // substring(1) drops the leading character, so "$0061" selects bean
                // "subscribeCmd0061"; an empty body, a null cmd, an unknown bean name or a bean of
                // another type all end in the catch.
                IMessageProcessorCmd processor = (IMessageProcessorCmd) SpringUtil.getBean("subscribeCmd" + cmd.substring(1));
                processor.process(msgBody);
            } catch (Exception e) {
                logger.error("process message fail: " + body, e);
            }
        }
        return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
    }
}
