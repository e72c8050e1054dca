/*
 * Publishes a $0064 step report over RocketMQ to topic ws_node. The report carries progress, step
 * number, finish flag, description, command parameters and result. Its source field names this
 * service instance, and it is signed the same way as the $0060 envelope. The message tag is the
 * caller's source argument. Failures, including a status other than SEND_OK, are only logged.
 */
package com.syviren.rfn.send;

import com.alibaba.fastjson.JSONObject;
import com.syviren.build.config.InstanceIdConfig;
import com.syviren.build.exception.InheExceptionBase;
import com.syviren.build.rocketmq.ProducerNode;
import com.syviren.exception.ErrCode;
import com.syviren.utils.CodeUtil;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.client.producer.SendStatus;
import org.apache.rocketmq.common.message.Message;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 写日志和返回结果微服务
 *
 */
@Service
public class SendCmd0064 {
    private static final Log logger = LogFactory.getLog(SendCmd0064.class);
    @Autowired
    private ProducerNode producerNode;
    @Autowired
    InstanceIdConfig instanceIdConfig;
    @Value("${spring.application.name}")
    private String serviceName;

    /**
     * Each argument maps to the content key of the same or a shortened name, such as des and imp.
     * The source argument is not put in the payload; it becomes the message tag instead.
     */
    public void send(String source, String type, String id, Integer prog, Integer step, String finish, String field, String des, String params, String imp, String result, String data) {
        try {
            JSONObject _0064 = new JSONObject();
            _0064.put("cmd", "$0064");
            // Joins the service name and the instance id with an underscore, so reports from
            // separate instances of the same service can be told apart.
            _0064.put("source", this.serviceName + "_" + this.instanceIdConfig.getInstanceId());

            JSONObject content = new JSONObject();
            content.put("type", type);
            content.put("id", id);
            content.put("prog", prog);
            content.put("step", step);
            content.put("finish", finish);
            content.put("field", field);
            content.put("des", des);
            content.put("params", params);
            content.put("imp", imp);
            content.put("result", result);
            content.put("data", data);
            _0064.put("content", content);

            _0064.put("timestamp", System.currentTimeMillis());
            // The sign is computed over the serialization made before sign is inserted.
            _0064.put("sign", DigestUtils.md5Hex(_0064.toString()));

            sendMessage(source, _0064.toString());
        } catch (Exception e) {
            logger.error("send 0064 fail.", e);
        }
    }

    private void sendMessage(String source, String body) throws Exception {
        logger.debug(body);

        // Unlike SendCmd0060, the tag changes with each call. In NetworkInhePlc it is the source
        // of the task.
        Message msg_obj = new Message("ws_node", source,
                CodeUtil.getMqCode(), body.getBytes());
        SendResult result = this.producerNode.send(msg_obj);

        if (!result.getSendStatus().equals(SendStatus.SEND_OK))
            throw new InheExceptionBase(ErrCode.CRW_MQ_SEND, ":0064");
    }
}
