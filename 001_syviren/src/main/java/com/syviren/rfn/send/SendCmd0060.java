/*
 * Wraps one device command in a $0060 envelope and publishes it over RocketMQ to topic ws_node.
 * The command fields come from the caller's fieldJson, and the envelope gets the service name, the
 * current time and an MD5 sign. Any failure is logged and swallowed, including a broker status
 * other than SEND_OK, so callers never learn whether the command was sent.
 */
package com.syviren.rfn.send;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syviren.build.exception.InheExceptionBase;
import com.syviren.build.rocketmq.ProducerNode;
import com.syviren.exception.ErrCode;
import com.syviren.utils.CodeUtil;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.client.producer.SendStatus;
import org.apache.rocketmq.common.message.Message;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 发送集中器微服务
 *
 */
@Service
public class SendCmd0060 {
    private static final Logger logger = LoggerFactory
            .getLogger(SendCmd0060.class);
    @Value("${spring.application.name}")
    private String name;
    @Autowired
    ProducerNode producerNode;

    /**
     * fieldJson must hold head, cmd and field. Its value key is renamed to params, and file_name
     * and file_text are copied as they are, so any absent key yields null.
     */
    public void send(String dev, String scheme, JSONObject fieldJson) {
        try {
            JSONObject _0060 = new JSONObject();
            _0060.put("cmd", "$0060");
            _0060.put("source", this.name);

            JSONObject content = new JSONObject();
            content.put("con", "");
            content.put("dev", dev);
            content.put("scheme", scheme);

            JSONObject cmd = new JSONObject();
            cmd.put("head", fieldJson.getString("head"));
            cmd.put("cmd", fieldJson.getString("cmd"));
            cmd.put("field", fieldJson.getString("field"));
            cmd.put("params", fieldJson.getString("value"));
            cmd.put("file_name", fieldJson.getString("file_name"));
            cmd.put("file_text", fieldJson.getString("file_text"));
            // Cycle, the retry counters and priority are the same fixed values for every command
            // sent this way.
            cmd.put("cycle", 0);
            cmd.put("max_times", 0);
            cmd.put("op_times", 0);
            cmd.put("priority", 9);
            JSONArray cmds = new JSONArray();
            cmds.add(cmd);
            content.put("cmds", cmds);
            _0060.put("content", content);

            _0060.put("timestamp", System.currentTimeMillis());
            // The sign is the MD5 hex of the envelope as serialized before sign is added, so it
            // covers every other field.
            _0060.put("sign", DigestUtils.md5Hex(_0060.toString()));

            sendMessage(_0060.toString());
        } catch (Exception e) {
            logger.error("send 0060 fail.", e);
        }
    }

    private void sendMessage(String body) throws Exception {
        logger.debug(body);

        // The tag inhe-iot-crw is fixed, the key comes from CodeUtil.getMqCode, and getBytes
        // encodes the body in the platform default charset.
        Message msg_obj = new Message("ws_node", "inhe-iot-crw",
                CodeUtil.getMqCode(), body.getBytes());
        SendResult result = producerNode.send(msg_obj);

        // Turning a non-OK status into an exception sends it to the catch in send, where it is
        // only logged.
        if (!result.getSendStatus().equals(SendStatus.SEND_OK))
            throw new InheExceptionBase(ErrCode.CRW_MQ_SEND, ":0060");
    }
}
