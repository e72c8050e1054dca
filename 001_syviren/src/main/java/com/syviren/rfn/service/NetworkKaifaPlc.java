/*
 * Runs a multi-step point synchronisation against one concentrator: each step sends a field
 * command through SendCmdProxy and waits for execute to receive the answer. The whole task state
 * is one JSON object kept in Redis under NET_WORK plus the device address. sendToCmd saves it
 * before every command, and sendToRecord deletes it when the run finishes or fails for good. Each
 * command's "head" value "type/current/next" tells execute which step just answered and which step
 * method to call next by name. Steps run 1 to 6, with 3 and 4 repeated once per packet or skipped
 * when there is none. Failed answers are retried after a delay on a pool thread until
 * cmd_try_times reaches zero, and every transition is reported through sendToRecord using the step
 * method's AnnoNetwork values.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * plc of KAIFA network
 */
@Service
public class NetworkKaifaPlc {

    private static final Logger logger = LoggerFactory.getLogger(NetworkKaifaPlc.class);

    /**
     * Holds the running task JSON per device address; only one task per address can be active,
     * because a new start overwrites the key.
     */
    @Autowired
    private InheRedisTemplate redisTemplate;

    @Autowired
    SendCmdProxy sendCmdProxy;
    /**
     * Supplies the retry count, the retry delays keyed by error code and the number of points
     * packed into each add or delete packet.
     */
    @Autowired
    RfnParams rfnParams;

    /**
     * NetworkHeader: {"source":"", "type":"", "id":"", "param":"",
     * "con":{"addr":"", "pwd":"", "dev":""}, "points":"xxxx"}
     * 
     * @param content
     */
    @AnnoNetwork(progress = 0, type = "start", message = "Start network of KAIFA-PLC.", important = "Y")
    public void start(JSONObject content) {
        // Declared outside the try so the catch block can still report the failure with whatever
        // fields were filled in.
        JSONObject rootJson = null;
        try {
            // initialize parameters
            rootJson = new JSONObject();
            rootJson.put("source", content.getString("source"));
            rootJson.put("type", content.getString("type"));
            rootJson.put("id", content.getString("id"));

            // Only the presence of param is checked; its value is not copied into rootJson.
            if (content.getString("param") == null) {
                throw new InheExceptionBase(ErrCode.RFN_CON_PARAM, "kaifa plc network param error.");
            }

            JSONObject con = content.getJSONObject("con");
            if (con == null) {
                throw new InheExceptionBase(ErrCode.RFN_CON_INFO, "concentrator error.");
            }

            rootJson.put("device_address", con.getString("addr"));
            rootJson.put("device_pwd", con.getString("pwd"));
            rootJson.put("device_id", con.getString("dev"));
            // Starts the retry budget that failProcess counts down and that execute restores after
            // every successful answer.
            rootJson.put("cmd_try_times", rfnParams.getMaxTryTimes());// Retry Times
            rootJson.put("points", content.getString("points"));

            // send back start point message
            sendToRecord("start", rootJson, "N");

            // start the first step of network
            processNetWork1(rootJson);
        } catch (Exception e) {
            // Any setup failure is reported as a finished, failed task, so the caller receives a
            // stop record rather than an exception.
            JSONObject cmdResult = new JSONObject();
            cmdResult.put("result", "F");
            cmdResult.put("message", e.toString());
            rootJson.put("cmd_result", cmdResult);
            sendToRecord("stop", rootJson, "Y");
        }
    }

    /**
     * @param content
     */
    @AnnoNetwork(progress = 100, type = "stop", message = "Stop network of KAIFA-PLC.", important = "Y")
    public void stop(JSONObject content) {
        // Stopping relies on the stored task: recording with finish "Y" deletes the Redis key. Any
        // pending delayed retry or late answer then finds no running task and is dropped.
        String key = NET_WORK + content.getString("addr");
        JSONObject rootJson = JSONObject.parseObject(redisTemplate.getValue(key));
        if (rootJson == null) {
            logger.debug("Can not found task." + key);
            return;
        }

        sendToRecord("stop", rootJson, "Y");
    }

    /**
     * to receive network result
     * 
     * @param cmdResult
     */
    public void execute(JSONObject cmdResult) {
        // check CMD existing
        String key = NET_WORK + cmdResult.getString("dev");

        // Answers are matched to tasks only through the device address stored in Redis; an expired
        // or deleted key makes the answer be ignored.
        JSONObject rootJson = JSONObject.parseObject(redisTemplate.getValue(key));
        if (rootJson == null) {
            logger.debug("Can not found task." + key);
            return;
        }

        JSONObject lastField = rootJson.getJSONObject("field_json");
        // Comparing the command code rejects late answers to an earlier command, for example one
        // that was already retried or belonged to a replaced task.
        if (!cmdResult.getString("cmd").equals(lastField.getString("cmd"))) {
            logger.debug("The cmd instruction does not belong to this task.");
            return;
        }

        // For head "KAIFA/3/4", head[1] is "3" (the step being answered) and head[2] is "4" (the
        // step to run next); a head of "/3/3" repeats step 3.
        String[] head = lastField.getString("head").split("/");// head: network/1/2 xx/1/2

        // send back the result to record
        rootJson.put("cmd_result", cmdResult);
        // Recording happens before the retry decision. With the try count still at its old value,
        // an answer failing at zero tries makes sendToRecord mark the task finished and delete its
        // key.
        sendToRecord("processNetWork" + head[1], rootJson, "N");

        // run the next step
        if ("S".equals(cmdResult.getString("result"))) {
            // Each new step gets the full retry budget again, so retries are counted per command
            // rather than per task.
            rootJson.put("cmd_try_times", rfnParams.getMaxTryTimes());
            // The next step runs on the caller's thread, and steps with no device command (such as
            // step 2) continue straight into the following step.
            springInvokeMethod("processNetWork" + head[2], rootJson);
        } else {
            // The execution fails, try again at intervals
            failProcess(rootJson, cmdResult.getInteger("data"));
        }

    }

    /**
     * The execution fails, try again at intervals
     * 
     * @param rootJson
     * @param errCode
     */
    private void failProcess(JSONObject rootJson, Integer errCode) {
        Integer cmdTryTimes = rootJson.getInteger("cmd_try_times");
        // Trace with a max of 2: the first failure records at 2 and retries at 1, and the second
        // records at 1 and retries at 0. The third records at 0, which finishes the task, and then
        // stops here.
        if (cmdTryTimes <= 0) {
            logger.debug("The task is finished." + rootJson.getString("id"));
            return;
        }

        // try again
        cmdTryTimes = cmdTryTimes - 1;// reduce
        // The decremented count is stored only in this in-memory object; it reaches Redis when
        // sendToCmd saves the task again.
        rootJson.put("cmd_try_times", cmdTryTimes);
        InheThreadPool.threadPool.submit(new Runnable() {

            @Override
            public void run() {
                try {

                    // The delay in seconds is chosen by the device error code; codes without an
                    // entry use the delay stored under key 0.
                    Integer delay = rfnParams.getMaxTryCycle().get(errCode);
                    if (delay == null) {
                        delay = rfnParams.getMaxTryCycle().get(0);
                    }
                    // Sleeping on a pool thread keeps the answering thread free while waiting to
                    // resend.
                    Thread.sleep(delay * 1000);

                    // resend the last command
                    sendToCmd(rootJson, rootJson.getJSONObject("field_json"));
                } catch (InterruptedException e) {
                    logger.error(e.toString());
                }
            }
        });

    }

    /**
     * Invoke a step method on the Spring bean of this service by name
     * 
     * @param methodName
     * @param rootJson
     * @return
     */
    private static Object springInvokeMethod(String methodName, JSONObject rootJson) {
        // Calling through the bean from the Spring context, rather than on this instance, runs the
        // step on the instance Spring manages; the name must match the bean name of this service.
        Object service = SpringUtil.getBean("networkKaifaPlc");
        // Steps are looked up by name with a single JSONObject parameter, so every step method
        // must keep the name processNetWorkN and that signature.
        Method method = ReflectionUtils.findMethod(service.getClass(), methodName, JSONObject.class);
        return ReflectionUtils.invokeMethod(method, service, rootJson);
    }

    /**
     * Get meters list of concentrator
     * 
     * @param rootJson
     */
    @AnnoNetwork(progress = 10, type = "KFMPT002", message = "Read points list.", important = "Y")
    public void processNetWork1(JSONObject rootJson) {
        // carding
        JSONObject fieldJson = new JSONObject();
        // Step 1 answers come back as head 1 and lead to step 2.
        fieldJson.put("head", rootJson.getString("type") + "/1/2");
        fieldJson.put("cmd", CodeUtil.getCmdCode());
        fieldJson.put("field", "KFMPT002");
        // The value is the device address followed by "|0", the same read request that step 5
        // sends.
        fieldJson.put("value", rootJson.getString("device_address") + "|0");

        sendToCmd(rootJson, fieldJson);
    }

    /**
     * carding for meters of network
     * 
     * @param rootJson
     */
    @AnnoNetwork(progress = 15, type = "CARDING", message = "Carding point.", important = "Y")
    public void processNetWork2(JSONObject rootJson) {
        // points has the form "address;model|address;model"; entries without both parts are
        // skipped, and a repeated address keeps its last model.
        String points = rootJson.getString("points");
        Map<String, String> newMap = new HashMap<String, String>();
        if (StringUtils.isNotBlank(points)) {
            // The pipe is escaped because String.split takes a regular expression.
            String[] rows = points.split("\\|");
            for (int i = 0; i < rows.length; i++) {
                String[] detail = rows[i].split(";");
                if (detail.length >= 2) {
                    newMap.put(detail[0], detail[1]);
                }
            }
        }

        // file_content: 0(point number)|hz64468432(model)
        List<Integer> existsList = new ArrayList<Integer>();
        // maxPoint starts at 1, so an empty device list yields no free numbers and new points are
        // numbered by NetworkUtil from maxPoint.
        Integer maxPoint = 1;
        String file_content = rootJson.getJSONObject("cmd_result").getString("file_content");
        Map<String, String> oldMap = new HashMap<String, String>();
        if (StringUtils.isNotBlank(file_content)) {
            String[] rows = file_content.split("\n");
            for (int i = 0; i < rows.length; i++) {
                String[] cols = rows[i].split("\\|");
                if (cols.length < 2) {
                    continue;
                }
                // oldMap maps each address to its point number, read from step 1's answer lines
                // such as "3|B"; cmd_result here still holds that answer.
                oldMap.put(cols[1], cols[0]);
                Integer point = Integer.parseInt(cols[0]);
                maxPoint = point > maxPoint ? point : maxPoint;
                existsList.add(point);
            }
        }

        // find empty point number
        List<Integer> missList = new ArrayList<Integer>();
        // Numbers start at 2, so 0 and 1 are never treated as free. Example: file_content
        // "1|A\n3|B" gives maxPoint 3 and missList [2].
        for (int i = 2; i <= maxPoint; i++) {
            if (!existsList.contains(i)) {
                missList.add(i);
            }
        }

        Set<String> newSet = newMap.keySet();
        Set<String> oldSet = oldMap.keySet();

        // delete points
        List<Integer> delList = new ArrayList<Integer>();
        // Addresses on the device but not in the wanted list are deleted, and their numbers are
        // freed for reuse. Continuing the example with points "A;x|C;y", B is deleted, so delList
        // is [3] and missList is [2, 3].
        for (String _old : oldSet) {
            if (!newSet.contains(_old)) {
                Integer point = Integer.parseInt(oldMap.get(_old));
                delList.add(point);
                missList.add(point);
            }
        }

        // add points
        Map<String, String> addMap = new HashMap<String, String>();
        // Wanted addresses not yet on the device are added with their model; in the example addMap
        // is {C: y}.
        for (String _new : newSet) {
            if (!oldSet.contains(_new)) {
                addMap.put(_new, newMap.get(_new));
            }
        }

        // Both lists are packed into strings of "fileName,fileText" packets joined by ";", which
        // steps 3 and 4 consume one packet per command.
        rootJson.put("point_del_list", NetworkUtil.packetDelPointKaifa(rfnParams.getAddPointCount(),
                rootJson.getString("device_address"), delList));
        rootJson.put("point_add_list",
                NetworkUtil.packetAddPointKaifa(rfnParams.getAddPointCount(), rootJson.getString("device_address"),
                        missList, addMap, maxPoint));

        // processNetwork3
        springInvokeMethod("processNetWork3", rootJson);

    }

    /**
     * delete necessary point
     * 
     * @param rootJson
     */
    @AnnoNetwork(progress = 40, type = "KFMPT002W", message = "remove points.", important = "Y")
    public void processNetWork3(JSONObject rootJson) {
        String meterList = rootJson.getString("point_del_list");
        if (meterList == null) {
            springInvokeMethod("processNetWork4", rootJson);
        } else {
            // next step
            List<String> packets = new ArrayList<String>(Arrays.asList(meterList.split(";")));
            // A new command code is made for every packet, so execute can tell answers to
            // different packets apart.
            JSONObject fieldJson = new JSONObject();
            fieldJson.put("cmd", CodeUtil.getCmdCode());
            fieldJson.put("field", "KFMPT002W");
            // Each packet is split on its first comma only by position: everything up to the first
            // comma is the file name and the next part is the file text.
            String[] content = packets.get(0).split(",");
            String fileName = content[0];
            String fileText = content[1];
            packets.remove(0);
            // The remaining packets are written back so the next pass of step 3 sends the
            // following one. Example: "f1,t1;f2,t2" sends f1 and leaves "f2,t2", then sends f2 and
            // leaves "".
            rootJson.put("point_del_list", StringUtils.join(packets.toArray(), ";"));
            fieldJson.put("value", rootJson.getString("device_address") + "|"
                    + rootJson.getString("device_pwd") + "|" + fileName + "|" + "0");
            fieldJson.put("file_name", fileName);
            fieldJson.put("file_text", fileText);

            // While packets remain, the head points back to step 3 so execute repeats it; after
            // the last packet it moves on to step 4.
            if (packets.size() <= 0) {
                fieldJson.put("head", rootJson.getString("type") + "/3/4");
            } else {
                fieldJson.put("head", rootJson.getString("type") + "/3/3");
            }

            sendToCmd(rootJson, fieldJson);
        }
    }

    /**
     * insert necessary point
     * 
     * @param rootJson
     */
    @AnnoNetwork(progress = 70, type = "KFMPT002W", message = "insert points.", important = "Y")
    public void processNetWork4(JSONObject rootJson) {
        // Works like step 3 but on the add list; a null list skips directly to step 5.
        String meterList = rootJson.getString("point_add_list");
        if (meterList == null) {
            // processNetWork5
            springInvokeMethod("processNetWork5", rootJson);
        } else {
            // next step
            List<String> packets = new ArrayList<String>(Arrays.asList(meterList.split(";")));
            JSONObject fieldJson = new JSONObject();
            fieldJson.put("cmd", CodeUtil.getCmdCode());
            fieldJson.put("field", "KFMPT002W");
            // Same "fileName,fileText" packet format and one-packet-per-command consumption as the
            // delete list.
            String[] content = packets.get(0).split(",");
            String fileName = content[0];
            String fileText = content[1];
            packets.remove(0);
            rootJson.put("point_add_list", StringUtils.join(packets.toArray(), ";"));
            fieldJson.put("value", rootJson.getString("device_address") + "|"
                    + rootJson.getString("device_pwd") + "|" + fileName + "|" + "0");
            fieldJson.put("file_name", fileName);
            fieldJson.put("file_text", fileText);
            // The last packet hands over to step 5; otherwise step 4 repeats for the next packet.
            if (packets.size() <= 0) {
                fieldJson.put("head", rootJson.getString("type") + "/4/5");
            } else {
                fieldJson.put("head", rootJson.getString("type") + "/4/4");
            }
            sendToCmd(rootJson, fieldJson);
        }
    }

    /**
     * Read meters list of concentrator again
     * 
     * @param rootJson
     */
    @AnnoNetwork(progress = 80, type = "KFMPT002", message = "Read points list again.", important = "Y")
    public void processNetWork5(JSONObject rootJson) {
        // carding
        JSONObject fieldJson = new JSONObject();
        // Re-reads the device list after all changes so step 6 reports what the device actually
        // holds.
        fieldJson.put("head", rootJson.getString("type") + "/5/6");
        fieldJson.put("cmd", CodeUtil.getCmdCode());
        fieldJson.put("field", "KFMPT002");
        fieldJson.put("value", rootJson.getString("device_address") + "|0");

        sendToCmd(rootJson, fieldJson);
    }

    /**
     * Finish Network
     * 
     * @param rootJson
     */
    @AnnoNetwork(progress = 100, type = "FINISH", message = "The network is finish.", important = "Y")
    public void processNetWork6(JSONObject rootJson) {
        // file_content: 0(point number)|hz64468432(model)
        String file_content = rootJson.getJSONObject("cmd_result").getString("file_content");
        // Lines with fewer than two columns are skipped, so an empty or blank file_content reports
        // an empty meter list.
        JSONArray meterList = new JSONArray();
        if (StringUtils.isNotBlank(file_content)) {
            String[] rows = file_content.split("\n");
            for (int i = 0; i < rows.length; i++) {
                String[] cols = rows[i].split("\\|");
                if (cols.length >= 2) {
                    JSONObject meterJson = new JSONObject();
                    meterJson.put("address", cols[1]);
                    // The point number read from the device is reported as both the write and read
                    // level.
                    meterJson.put("level_w", cols[0]);
                    meterJson.put("level_r", cols[0]);
                    meterList.add(meterJson);
                }
            }
        }

        JSONObject cmdResult = new JSONObject();
        cmdResult.put("result", "S");
        cmdResult.put("meters", meterList);

        // send back the execution result
        rootJson.put("cmd_result", cmdResult);
        // Finishing with "Y" makes sendToRecord delete the task key, ending the run.
        sendToRecord("processNetWork6", rootJson, "Y");
    }

    /**
     * send to cmd
     * 
     * @param rootJson
     * @param fieldJson
     */
    private void sendToCmd(JSONObject rootJson, JSONObject fieldJson) {
        // a stopped, finished or replaced task is not sent again (a delayed thread woke up)
        JSONObject lastField = rootJson.getJSONObject("field_json");
        // The running task is read fresh from Redis rather than trusted from the in-memory object,
        // because a delayed retry may wake after the task was stopped or replaced.
        JSONObject running = JSONObject.parseObject(redisTemplate.getValue(NET_WORK + rootJson.getString("device_address")));
        // The first command of a task has no previous field_json and always passes. Later commands
        // are sent only while Redis still holds this task with the same last command code.
        if (lastField != null && (running == null || !lastField.getString("cmd").equals(running.getJSONObject("field_json").getString("cmd")))) {
            logger.debug("The task is not running." + rootJson.getString("id"));
            return;
        }
        // The new command is stored before saving, so execute can match its answer by cmd and
        // route it by head.
        rootJson.put("field_json", fieldJson);
        String dev = rootJson.getString("device_address");
        String nwKey = NET_WORK + dev;

        // Saving before sending ensures an answer can never arrive before its task exists; the
        // one-day expiry is renewed on every command.
        redisTemplate.set(nwKey, rootJson.toString(), 1L, TimeUnit.DAYS);

        // 0060:send concentrator address and field information
        String scheme = rootJson.getString("device_id");
        sendCmdProxy.send0060(dev, scheme, fieldJson);
    }

    /**
     * send back started point
     * 
     * @param rootJson
     */
    private void sendToRecord(String methodName, JSONObject rootJson, String finish) {

        try {
            String source = rootJson.getString("source");
            String type = rootJson.getString("type");
            String id = rootJson.getString("id");

            // Only public methods with a JSONObject parameter can be found here, so methodName
            // must be a step, start or stop. A missing method or annotation is caught below and
            // only logged.
            Method method = NetworkKaifaPlc.class.getMethod(methodName, JSONObject.class);
            AnnoNetwork anno = method.getAnnotation(AnnoNetwork.class);

            Integer prog = anno.progress();
            String logType = anno.type();
            String imp = anno.important();
            String message = anno.message();

            // 1.get try times. cmd_try_times : Number
            Integer tryTimes = rootJson.getInteger("cmd_try_times");
            JSONObject cmdResult = rootJson.getJSONObject("cmd_result");
            // Zero tries left with no successful result means no retry will follow, so the record
            // is forced to be final.
            if (tryTimes != null && tryTimes == 0 && (cmdResult == null || !"S".equals(cmdResult.getString("result")))) {
                finish = "Y";
            }

            // 2.get step . step : Number
            Integer step = rootJson.getInteger("step");
            if (step == null) {
                step = 0;
            }
            // The step counter is shared across all records of a task and persists only when the
            // task is saved again by sendToCmd.
            rootJson.put("step", ++step);

            // 3.get params. field_json : JSONObject
            String params = rootJson.getString("field_json");

            // With no cmd_result, as for the start record, the record counts as successful.
            String result = "S";
            String data = null;

            // 4.cmd result. cmd_result : JSONObject
            if (cmdResult != null) {
                result = cmdResult.getString("result");
                data = cmdResult.toString();
            }

            // 5.reset NW
            if ("Y".equals(finish)) {
                // Deleting the key ends the task: later answers are ignored by execute and delayed
                // retries are dropped by sendToCmd.
                String key = NET_WORK + rootJson.getString("device_address");
                redisTemplate.delete(key);
            }

            // 6.if error, set execute result
            if (!"S".equals(result)) {
                // On failure the annotation message is replaced by the whole result JSON, so the
                // report carries the device's error data.
                message = data;
            }

            sendCmdProxy.send0064(source, type, id, prog, step, finish, logType, message, params,
                    imp, result, data);

        } catch (Exception e) {
            // Recording errors are swallowed so that a reporting failure never interrupts the step
            // chain.
            logger.error(e.toString());
        }

    }
}
