/*
 * Spring Boot test base that replaces ProducerNode and ConsumerNode with mocks and keeps the real
 * ConsumerListener and Redis. captureSent records every message the service passes to
 * producerNode.send. deliver pushes a JSON body through the listener as a queued message would
 * arrive. commands and logs pick the $0060 and $0064 bodies out of that record. drive combines
 * them: it starts a task, answers each command in the order it was sent, and returns once the
 * task's latest log says finish Y. The properties shrink waits to 0 and keep retry and batch
 * counts small, so each job runs in seconds.
 */
package com.syviren.rfn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.when;

import com.alibaba.fastjson.JSONObject;
import com.syviren.build.redis.InheRedisTemplate;
import com.syviren.build.rocketmq.ConsumerListener;
import com.syviren.build.rocketmq.ConsumerNode;
import com.syviren.build.rocketmq.ProducerNode;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.client.producer.SendStatus;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.common.message.MessageExt;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.MockBean;

/**
 * Feeds messages through the consumer's hand-off as RocketMQ would, against the real Redis, and reads the
 * $0060 and $0064 that the service gives ProducerNode; the test plays the concentrator service.
 */
@SpringBootTest(properties = { "rfn.waitClearPoint=0", "rfn.waitSinglePoint=0", "rfn.maxTryTimes=2",
        "rfn.maxTryCycle.0=0", "rfn.maxTryCycle.9=1", "rfn.addPointCount=2", "rfn.checkPointCount=2", "rfn.levelSingleCount=2",
        "rfn.broadMaxTimes=3" })
abstract class JobTestSupport {
    @MockBean
    ProducerNode producerNode;
    @MockBean
    ConsumerNode consumerNode;
    @Autowired
    ConsumerListener consumerListener;
    @Autowired
    InheRedisTemplate redisTemplate;

    // Filled from the send stub while drive polls it on the test thread between sleeps. A
    // copy-on-write list lets those streams iterate without a ConcurrentModificationException.
    private final List<Message> sent = new CopyOnWriteArrayList<>();

    /** What one task sent: the $0060 commands to its concentrator and its $0064 logs. */
    static class Run {
        final List<JSONObject> cmds;
        final List<JSONObject> logs;

        Run(List<JSONObject> cmds, List<JSONObject> logs) {
            this.cmds = cmds;
            this.logs = logs;
        }

        List<String> fields() {
            return cmds.stream().map(c -> c.getString("field")).collect(Collectors.toList());
        }

        JSONObject cmd(String field, int n) {
            // Zero-based: n = 1 gives the second command with that field. get() throws
            // NoSuchElementException when fewer were sent.
            return cmds.stream().filter(c -> field.equals(c.getString("field"))).skip(n).findFirst().get();
        }

        JSONObject last() {
            // The newest $0064 log. It throws on an empty list, so call it only on a Run that
            // drive returned, where at least the finishing log exists.
            return logs.get(logs.size() - 1);
        }
    }

    @BeforeEach
    void captureSent() throws Exception {
        // The stub is set up before each test because a @MockBean is reset after every test. Each
        // send reports SEND_OK, so the service never sees a failed send.
        when(producerNode.send(any(Message.class))).thenAnswer(inv -> {
            sent.add(inv.getArgument(0));
            SendResult result = new SendResult();
            result.setSendStatus(SendStatus.SEND_OK);
            return result;
        });
    }

    void deliver(String body) {
        MessageExt msg = new MessageExt();
        msg.setBody(body.getBytes(StandardCharsets.UTF_8));
        // Passes a null context. The listener must return CONSUME_SUCCESS even for refused
        // requests, as badRequestsAreRefusedOrRecordedAsFailed relies on.
        assertEquals(ConsumeConcurrentlyStatus.CONSUME_SUCCESS, consumerListener.consumeMessage(List.of(msg), null));
    }

    List<JSONObject> commands(String dev) {
        // Keeps only messages tagged inhe-iot-crw whose $0060 content targets dev. From each it
        // takes just the first entry of cmds.
        return sent.stream().filter(m -> "inhe-iot-crw".equals(m.getTags())).map(JobTestSupport::body)
                .filter(b -> "$0060".equals(b.getString("cmd")) && dev.equals(b.getJSONObject("content").getString("dev")))
                .map(b -> b.getJSONObject("content").getJSONArray("cmds").getJSONObject(0)).collect(Collectors.toList());
    }

    List<JSONObject> logs(String id) {
        // Keeps messages tagged inhe-iot-master whose $0064 content has this task id, in the order
        // they were sent.
        return sent.stream().filter(m -> "inhe-iot-master".equals(m.getTags())).map(JobTestSupport::body)
                .filter(b -> "$0064".equals(b.getString("cmd")) && id.equals(b.getJSONObject("content").getString("id")))
                .map(b -> b.getJSONObject("content")).collect(Collectors.toList());
    }

    void answer(String dev, JSONObject cmd, JSONObject fields) {
        JSONObject result = new JSONObject();
        result.put("head", cmd.getString("head"));
        result.put("cmd", cmd.getString("cmd"));
        result.put("dev", dev);
        result.put("result", "S");
        // putAll runs after the defaults, so a responder returning result F replaces the S. An
        // empty JSONObject leaves a plain success.
        result.putAll(fields);
        deliver("{\"cmd\":\"$0061\",\"content\":[" + result + "]}");
    }

    static String start(String type, String id, String dev, String extra) {
        // extra is spliced in as raw JSON members and must be valid, for example
        // "\"param\":\"-\",\"start\":2". pwd is fixed at 000000, which later shows up in CON00009W
        // params.
        return "{\"cmd\":\"$0062\",\"source\":\"inhe-iot-master\",\"content\":{\"type\":\"" + type + "\",\"id\":\"" + id
                + "\",\"con\":{\"addr\":\"" + dev + "\",\"pwd\":\"000000\",\"dev\":\"scheme-1\"}," + extra + "}}";
    }

    static JSONObject reply(String key, String value) {
        JSONObject fields = new JSONObject();
        fields.put(key, value);
        return fields;
    }

    /**
     * Sends the $0062, then answers each $0060 to dev with what responder gives (result S unless it says
     * otherwise) until the task's $0064 says finish Y.
     */
    Run drive(String start, String dev, String id, Function<JSONObject, JSONObject> responder) throws InterruptedException {
        // Each run starts with no NET_WORK entry for dev in the shared Redis. Tests that finish or
        // stop assert this key is null afterwards.
        redisTemplate.delete("NET_WORK" + dev);
        deliver(start);
        int answered = 0;
        long deadline = System.currentTimeMillis() + 150_000;
        while (System.currentTimeMillis() < deadline) {
            List<JSONObject> cmds = commands(dev);
            List<JSONObject> logs = logs(id);
            // The finish check comes before answering, so no command is answered after the task
            // reports finish Y.
            if (!logs.isEmpty() && "Y".equals(logs.get(logs.size() - 1).getString("finish"))) {
                return new Run(cmds, logs);
            }
            // answered indexes into all commands seen so far. A resend shows up as a new entry and
            // is answered like any other, one per loop pass.
            if (cmds.size() > answered) {
                JSONObject cmd = cmds.get(answered++);
                answer(dev, cmd, responder.apply(cmd));
            } else {
                Thread.sleep(20);
            }
        }
        // fail throws, so the return below is never reached.
        fail("task " + id + " did not finish; sent " + commands(dev));
        return null;
    }

    private static JSONObject body(Message msg) {
        return JSONObject.parseObject(new String(msg.getBody(), StandardCharsets.UTF_8));
    }
}
