/*
 * Runs a multi-step networking task for one device. start checks the request and builds a task
 * JSON. Most processNetWork steps then store that task in Redis under NET_WORK plus the device
 * address and send one command through send0060. Device replies enter execute, which reloads the
 * task, ignores replies for another cmd code and reports the step through send0064. It then either
 * calls the next step named in the reply head by reflection or schedules a delayed resend.
 * Deleting the Redis entry, as stop and finishing reports do, makes later replies and retries drop
 * out.
 */
package com.syviren.rfn.service;

import static com.syviren.redis.RedisKeyParam.NET_WORK;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syviren.build.config.InheThreadPool;
import com.syviren.build.exception.InheExceptionBase;
import com.syviren.build.redis.InheRedisTemplate;
import com.syviren.build.utils.SpringUtil;
import com.syviren.exception.ErrCode;
import com.syviren.rfn.annotation.AnnoNetwork;
import com.syviren.rfn.config.RfnParams;
import com.syviren.rfn.send.SendCmdProxy;
import com.syviren.rfn.utils.NetworkUtil;
import com.syviren.utils.CodeUtil;

import io.lettuce.core.dynamic.support.ReflectionUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * springInvokeMethod fetches this service by its default bean name networkInhePlc, so step
 * chaining depends on that name.
 */
@Service
public class NetworkInhePlc {
    private static final Logger logger = LoggerFactory
            .getLogger(NetworkInhePlc.class);
    @Autowired
    private InheRedisTemplate redisTemplate;
    @Autowired
    SendCmdProxy sendCmdProxy;
    @Autowired
    RfnParams rfnParams;

    /**
     * content needs param, con, points and a start of at least 2. Any exception, including one
     * from a null start, is reported as a finished stop with result F.
     */
    @AnnoNetwork(progress = 0, type = "start", message = "Start network of INHE-PLC.", important = "Y")
    public void start(JSONObject content) {
        JSONObject rootJson = null;
        try {
            rootJson = new JSONObject();
            rootJson.put("source", content.getString("source"));
            rootJson.put("type", content.getString("type"));
            rootJson.put("id", content.getString("id"));

            if (content.getString("param") == null) {
                throw new InheExceptionBase(ErrCode.RFN_CON_PARAM, "inhe plc network param error.");
            }

            JSONObject con = content.getJSONObject("con");
            if (con == null) {
                throw new InheExceptionBase(ErrCode.RFN_CON_INFO, "concentrator error.");
            }

            Integer start = content.getInteger("start");

            if (start < 2) {
                throw new InheExceptionBase(ErrCode.RFN_INHEPLC_START, "start cannot be less than 2.");
            }

            rootJson.put("device_address", con.getString("addr"));
            rootJson.put("device_pwd", con.getString("pwd"));
            rootJson.put("device_id", con.getString("dev"));

            // Only the POINTPTL entry of the ';'-separated param is read here; it is later passed
            // to NetworkUtil.packetPoint.
            Map<String, String> map = NetworkUtil.strToMap(content.getString("param"), ";");

            rootJson.put("point_ptl", map.get("POINTPTL"));
            rootJson.put("cmd_try_times", this.rfnParams.getMaxTryTimes());

            // A start of exactly 2 gives nw_mode 0, where step 1 leads on to clearing points in
            // steps 2 and 3. Any larger start gives nw_mode 1, which goes straight from step 1 to
            // step 4.
            if (start == 2)
                rootJson.put("nw_mode", 0);
            else {
                rootJson.put("nw_mode", 1);
            }

            JSONArray meterArray = new JSONArray();
            // Rows are separated by '|' and have the form 'address;ptl[;big[;small]]'. A row with
            // fewer than two fields is skipped without error.
            String[] rows = content.getString("points").split("\\|");
            for (int i = 0; i < rows.length; i++) {
                JSONObject meterJson = new JSONObject();
                String[] detail = rows[i].split(";");
                if (detail.length >= 2) {
                    meterJson.put("address", detail[0]);

                    // Only accepted rows are counted. For example, start 3 with rows 'A;1', 'bad',
                    // 'B;1' gives A level_w 3 and B level_w 4.
                    meterJson.put("level_w", meterArray.size() + start);
                    meterJson.put("level_r", 0);
                    meterJson.put("node_level", 0);

                    meterJson.put("ptl", detail[1]);

                    if (detail.length >= 3) {
                        meterJson.put("big", detail[2]);
                    }
                    if (detail.length >= 4) {
                        meterJson.put("small", detail[3]);
                    }
                    meterArray.add(meterJson);
                    // The p<address> key maps an address to its meter_list index so
                    // processNetWork5 can find it. A repeated address keeps both entries, and the
                    // key points at the later one.
                    rootJson.put("p" + detail[0], meterArray.size() - 1);
                }
            }
            if (meterArray.size() == 0) {
                throw new InheExceptionBase(ErrCode.RFN_CON_POINT, "hava no points.");
            }
            rootJson.put("meter_list", meterArray);

            sendToRecord("start", rootJson, "N");

            processNetWork1(rootJson);
        } catch (Exception e) {
            JSONObject cmdResult = new JSONObject();
            cmdResult.put("result", "F");
            cmdResult.put("message", e.toString());
            rootJson.put("cmd_result", cmdResult);
            sendToRecord("stop", rootJson, "Y");
        }
    }

    @AnnoNetwork(progress = 100, type = "stop", message = "Stop network of INHE-PLC.", important = "Y")
    public void stop(JSONObject content) {
        // Sends nothing to the device. The finishing report deletes the task, so any pending
        // retries and replies for it are then ignored.
        String key = NET_WORK + content.getString("addr");
        JSONObject rootJson = JSONObject.parseObject(this.redisTemplate.getValue(key));
        if (rootJson == null) {
            logger.debug("Can not found task." + key);
            return;
        }
        sendToRecord("stop", rootJson, "Y");
    }

    /**
     * The reply head has the form '<type>/<step>/<next>', as set by the step that sent the
     * command. For example, head 'X/4/5' with result S is reported against processNetWork4 and
     * then calls processNetWork5.
     */
    public void execute(JSONObject cmdResult) {
        String[] head = cmdResult.getString("head").split("/");
        String key = NET_WORK + cmdResult.getString("dev");
        JSONObject rootJson = JSONObject.parseObject(this.redisTemplate.getValue(key));
        if (rootJson == null) {
            logger.debug("Can not found task." + key);
            return;
        }
        // Drops replies to any command other than the last one sent, so a late answer cannot
        // advance the task.
        if (!cmdResult.getString("cmd").equals(rootJson
                .getJSONObject("field_json").getString("cmd"))) {
            logger.debug("The cmd instruction does not belong to this task.");
            return;
        }

        rootJson.put("cmd_result", cmdResult);

        // The report is sent before branching, so a failure on the last try is marked finished,
        // and its task deleted, before failProcess finds no tries left.
        sendToRecord("processNetWork" + head[1], rootJson, "N");

        if ("S".equals(cmdResult.getString("result"))) {
            rootJson.put("cmd_try_times", this.rfnParams.getMaxTryTimes());
            springInvokeMethod("processNetWork" + head[2], rootJson);
        } else {
            failProcess(rootJson, cmdResult.getInteger("data"));
        }
    }

    /**
     * With maxTryTimes 2, a command is sent at most three times: failures at counts 2 and 1
     * trigger resends, and a failure at 0 ends the task. The lowered count reaches Redis only when
     * sendToCmd stores the task.
     */
    private void failProcess(final JSONObject rootJson, final Integer errCode) {
        Integer cmdTryTimes = rootJson.getInteger("cmd_try_times");
        if (cmdTryTimes <= 0) {
            logger.debug("The task is finished." + rootJson.getString("id"));
            return;
        }
        rootJson.put("cmd_try_times", cmdTryTimes - 1);
        InheThreadPool.threadPool.submit(new Runnable() {
            public void run() {
                try {
                    // The delay in seconds is chosen by the reply's data code, or by the entry for
                    // code 0 when that code has none.
                    Integer delay = rfnParams.getMaxTryCycle().get(errCode);
                    if (delay == null) {
                        delay = rfnParams.getMaxTryCycle().get(0);
                    }
                    Thread.sleep(delay * 1000);
                    // Resending the same field_json keeps its cmd code, so the reply still matches
                    // in execute. sendToCmd skips the resend if the task was stopped or replaced
                    // while this thread slept.
                    sendToCmd(rootJson, rootJson.getJSONObject("field_json"));
                } catch (InterruptedException e) {
                    logger.error(e.toString());
                }
            }
        });
    }

    /**
     * Calls through the Spring bean rather than this. The target must be public and take one
     * JSONObject parameter, and its name comes from the reply head.
     */
    private static Object springInvokeMethod(String methodName, JSONObject rootJson) {
        Object service = SpringUtil.getBean("networkInhePlc");
        Method method = ReflectionUtils.findMethod(service.getClass(), methodName, JSONObject.class);
        return ReflectionUtils.invokeMethod(method, service, rootJson);
    }

    /**
     * The head '/1/2' or '/1/4' follows nw_mode and names the step that execute runs when this
     * command succeeds.
     */
    @AnnoNetwork(progress = 15, type = "CON04050W", message = "Stop all tasks of read.", important = "Y")
    public void processNetWork1(JSONObject rootJson) {
        JSONObject fieldJson = new JSONObject();
        if (rootJson.getInteger("nw_mode") == 0) {
            fieldJson.put("head", rootJson.getString("type") + "/1/2");
        } else {
            fieldJson.put("head", rootJson.getString("type") + "/1/4");
        }

        fieldJson.put("cmd", CodeUtil.getCmdCode());
        fieldJson.put("field", "CON04050W");

        fieldJson.put("value", rootJson.getString("device_address") + "|" + rootJson.getString("device_pwd") + "|" + "0" + "|" + "31");

        sendToCmd(rootJson, fieldJson);
    }

    @AnnoNetwork(progress = 25, type = "CON00107W", message = "Clear points and waiting for 3 minutes.")
    public void processNetWork2(JSONObject rootJson) {
        JSONObject fieldJson = new JSONObject();
        fieldJson.put("head", rootJson.getString("type") + "/2/3");
        fieldJson.put("cmd", CodeUtil.getCmdCode());
        fieldJson.put("field", "CON00107W");

        fieldJson.put("value", rootJson.getString("device_address") + "|" + rootJson.getString("device_pwd") + "|" + "31");

        sendToCmd(rootJson, fieldJson);
    }

    /**
     * Sends no command. It waits waitClearPoint seconds on the shared pool, then enters step 4
     * through the bean.
     */
    public void processNetWork3(final JSONObject rootJson) {
        InheThreadPool.threadPool.submit(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(rfnParams.getWaitClearPoint() * 1000);

                    springInvokeMethod("processNetWork4", rootJson);
                } catch (InterruptedException e) {
                    logger.error(e.toString());
                }
            }
        });
    }

    /**
     * Sends one point packet per command and loops on itself through head '/4/4' until the last
     * packet, which uses '/4/5'. For example, packets 'a,x;b,y' first send file a and leave
     * point_packet 'b,y', then send file b and leave it empty.
     */
    @AnnoNetwork(progress = 50, type = "CON04004W", message = "Add new points.")
    public void processNetWork4(JSONObject rootJson) {
        String meterList = null;
        if (rootJson.getString("point_packet") == null) {
            meterList = NetworkUtil.packetPoint(this.rfnParams.getAddPointCount(), rootJson.getString("device_address"), rootJson.getInteger("point_ptl"), rootJson
                    .getJSONArray("meter_list"));
        } else {
            meterList = rootJson.getString("point_packet");
        }

        List<String> packets = new ArrayList<>(Arrays.asList(meterList.split(";")));

        JSONObject fieldJson = new JSONObject();
        fieldJson.put("cmd", CodeUtil.getCmdCode());
        fieldJson.put("field", "CON04004W");

        // A packet has the form 'fileName,fileText', and the file name also goes into the command
        // value.
        String[] content = packets.get(0).split(",");
        String fileName = content[0];
        String fileText = content[1];
        packets.remove(0);
        rootJson.put("point_packet", StringUtils.join(packets.toArray(), ";"));

        fieldJson.put("value", rootJson.getString("device_address") + "|" + rootJson.getString("device_pwd") + "|" + fileName);

        fieldJson.put("file_name", fileName);
        fieldJson.put("file_text", fileText);

        if (packets.size() <= 0)
            fieldJson.put("head", rootJson.getString("type") + "/4/5");
        else {
            fieldJson.put("head", rootJson.getString("type") + "/4/4");
        }

        sendToCmd(rootJson, fieldJson);
    }

    /**
     * Entered after step 4 and again after each check reply with head '/5/5'. Each pass stores
     * level_r from the last reply, then either sends the next query or finishes.
     */
    @AnnoNetwork(progress = 80, type = "CON04004", message = "Check points of after network.", important = "Y")
    public void processNetWork5(JSONObject rootJson) {
        JSONArray meterList = rootJson.getJSONArray("meter_list");
        String file_content = rootJson.getJSONObject("cmd_result").getString("file_content");

        if ((file_content != null) && (!"".equals(file_content))) {
            String[] rows = file_content.split("\n");

            // Skips the first two lines. Parsing stops at the first row with fewer than six '|'
            // columns or a level of '0'. Column 5 holds the address, which is found through its
            // p<address> key.
            for (int i = 2; i < rows.length; i++) {
                String[] cols = rows[i].split("\\|");
                if ((cols.length < 6) || ("0".equals(cols[1])))
                    break;
                Integer index = rootJson.getInteger("p" + cols[5]);
                if (index != null) {
                    meterList.getJSONObject(index).put("level_r", cols[1]);
                }
            }
        }
        String paramList = null;
        if (rootJson.getString("param_list") == null) {
            paramList = NetworkUtil.packetParamList(this.rfnParams.getCheckPointCount(), meterList);
        } else {
            paramList = rootJson.getString("param_list");
        }
        // After the last packet, param_list is stored as an empty join rather than null, so the
        // next pass ends here instead of rebuilding the list.
        if ((paramList == null) || ("".equals(paramList))) {
            springInvokeMethod("processNetWork6", rootJson);
            return;
        }

        List<String> packets = new ArrayList<>(Arrays.asList(paramList.split(",")));

        JSONObject fieldJson = new JSONObject();
        fieldJson.put("head", rootJson.getString("type") + "/5/5");
        fieldJson.put("cmd", CodeUtil.getCmdCode());
        fieldJson.put("field", "CON04004");

        fieldJson.put("value", rootJson.getString("device_address") + "|" + packets.get(0));
        packets.remove(0);
        rootJson.put("param_list", StringUtils.join(packets.toArray(), ","));

        sendToCmd(rootJson, fieldJson);
    }

    /**
     * Reports success with the meters and their levels, and finish Y deletes the task.
     */
    @AnnoNetwork(progress = 100, type = "The network is finish.", message = "The network is finish.", important = "Y")
    public void processNetWork6(JSONObject rootJson) {
        JSONObject cmdResult = new JSONObject();
        cmdResult.put("result", "S");
        cmdResult.put("meters", rootJson.getJSONArray("meter_list"));
        rootJson.put("cmd_result", cmdResult);
        sendToRecord("processNetWork6", rootJson, "Y");
    }

    /**
     * Changes made to the task since it was last loaded, such as step and cmd_try_times, reach
     * Redis only here.
     */
    private void sendToCmd(JSONObject rootJson, JSONObject fieldJson) {
        JSONObject lastField = rootJson.getJSONObject("field_json");
        JSONObject running = JSONObject.parseObject(this.redisTemplate.getValue(NET_WORK + rootJson.getString("device_address")));
        // After the first command, sending continues only while Redis holds this device's task
        // with the same last cmd code; a stopped, finished or replaced task stops here. A task's
        // first command always goes out and overwrites any task stored for the device.
        if ((lastField != null) && ((running == null) || !lastField.getString("cmd").equals(running.getJSONObject("field_json").getString("cmd")))) {
            logger.debug("The task is not running." + rootJson.getString("id"));
            return;
        }
        rootJson.put("field_json", fieldJson);
        String dev = rootJson.getString("device_address");

        String nwKey = NET_WORK + dev;
        // Keeps one task per device address, which expires after a day if nothing finishes it.
        this.redisTemplate.set(nwKey, rootJson.toString(), 1L, TimeUnit.DAYS);
        String scheme = rootJson.getString("device_id");
        this.sendCmdProxy.send0060(dev, scheme, fieldJson);
    }

    /**
     * Reports a step using the AnnoNetwork values of the named public method. Any exception, such
     * as one from a method without the annotation, is only logged, and the report is lost.
     */
    private void sendToRecord(String methodName, JSONObject rootJson, String finish) {
        try {
            String source = rootJson.getString("source");
            String type = rootJson.getString("type");
            String id = rootJson.getString("id");

            Method method = NetworkInhePlc.class.getMethod(methodName, JSONObject.class);

            AnnoNetwork anno = method.getAnnotation(AnnoNetwork.class);
            Integer prog = anno.progress();
            String logType = anno.type();
            String imp = anno.important();
            String message = anno.message();

            Integer tryTimes = rootJson.getInteger("cmd_try_times");
            JSONObject cmdResult = rootJson.getJSONObject("cmd_result");
            // When no tries are left and the result is not S, finish is forced to Y.
            if ((tryTimes != null) && (tryTimes == 0) && ((cmdResult == null) || !"S".equals(cmdResult.getString("result")))) {
                finish = "Y";
            }

            // The value before the increment is the one reported, so the start report carries step
            // 0 and stores 1.
            Integer step = rootJson.getInteger("step");
            if (step == null) {
                step = 0;
            }
            rootJson.put("step", step + 1);

            String params = rootJson.getString("field_json");

            String result = "S";
            String data = null;
            if (cmdResult != null) {
                result = cmdResult.getString("result");
                data = cmdResult.toString();
            }

            if ("Y".equals(finish)) {
                String key = NET_WORK + rootJson.getString("device_address");
                this.redisTemplate.delete(key);
            }

            // On a failed result, the raw cmd_result JSON replaces the annotation message.
            if (!"S".equals(result)) {
                message = data;
            }
            this.sendCmdProxy.send0064(source, type, id, prog, step, finish, logType, message, params, imp, result, data);
        } catch (Exception e) {
            logger.error(e.toString());
        }
    }
}
