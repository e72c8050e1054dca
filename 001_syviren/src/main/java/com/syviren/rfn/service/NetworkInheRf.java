/*
 * Runs a concentrator's RF networking task as a chain of numbered steps. start builds a task JSON
 * from the request and sends the first command. Every command carries a head of the form
 * "type/current/next". execute receives each reply, reloads the task from Redis by concentrator
 * address, drops replies whose command code is not the last one sent, and logs the step. It then
 * either calls the processNetWork method named by the next number through reflection or schedules
 * a delayed resend. sendToCmd saves the task to Redis before each send, and sendToRecord reports
 * progress from each step's AnnoNetwork annotation and deletes the Redis entry once the task is
 * finished.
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

@Service
public class NetworkInheRf {

    private static final Logger logger = LoggerFactory.getLogger(NetworkInheRf.class);
    @Autowired
    private InheRedisTemplate redisTemplate;
    @Autowired
    SendCmdProxy sendCmdProxy;
    @Autowired
    RfnParams rfnParams;

    /**
     * 启动组网
     */
    @AnnoNetwork(progress=0,type="start",message="Start network of INHE-RF.",important="Y")
    public void start(JSONObject content) {
        // Declared outside the try so the catch block can attach the failure result to whatever
        // task data was gathered before the error.
        JSONObject rootJson = null;
        try {
            //--source、type、id: 取自请求内容，用于记录任务日志
            rootJson = new JSONObject();
            rootJson.put("source", content.getString("source"));
            rootJson.put("type", content.getString("type"));
            rootJson.put("id", content.getString("id"));
            //1、获取启动组网的命令，并验证命令的格式的正确性
            //--param: 以;分隔的键值，含RADIOCHANNEL、FREQUENCY、CHANNEL、NETID、POINTPTL
            if (content.getString("param") == null) {
                // The param string is required here because every networking parameter below is
                // read from it.
                throw new InheExceptionBase(ErrCode.RFN_CON_PARAM, "inhe rf network param error.");
            }
            JSONObject con = content.getJSONObject("con");
            if (con == null) throw new InheExceptionBase(ErrCode.RFN_CON_INFO, "concentrator error.");
            //--从哪个层级开始组网，如果小于2直接报错
            //{"points":"016002000030;1;P30|016002000050;1;P30|016002000100;1;P30", "start":2}
            Integer start = content.getInteger("start");
            // A missing start value fails when it is unboxed, and the catch block records that
            // exception as a failed stop in the same way as this explicit check.
            if (start < 2) throw new InheExceptionBase(ErrCode.RFN_INHEPLC_START, "start cannot be less than 2.");
            
            // 2、集中器和模块参数
            rootJson.put("device_address", con.getString("addr")); //集中器地址
            rootJson.put("device_pwd", con.getString("pwd")); //集中器密码
            rootJson.put("device_id", con.getString("dev")); //集中器标识
            // 组网命令参数部分
            Map<String, String> map = NetworkUtil.strToMap(content.getString("param"), ";");
            rootJson.put("radio_channel", map.get("RADIOCHANNEL")); //发射频道
            rootJson.put("frequency", map.get("FREQUENCY"));     //工作频率
            rootJson.put("channel", map.get("CHANNEL"));  // 信道
            rootJson.put("net_id", map.get("NETID"));    //网络ID
            rootJson.put("point_ptl", map.get("POINTPTL"));   //接线方式
            // The retry budget is reset to this maximum after each successful reply in execute and
            // is decreased by one for each resend in failProcess.
            rootJson.put("cmd_try_times", rfnParams.getMaxTryTimes());//单条命令的重试次数
            rootJson.put("radio_times", 0);   // 发射广播的次数

            //nw_mode : 0 降频-新增 single add,   1 清空-新增 reset add
            if (start == 2){
                rootJson.put("nw_mode", 0); //从2级组网，使用降频-新增
            }else{
                rootJson.put("nw_mode", 1); //从其他层级组网，使用清空-新增
            }

            //3、解析表信息
            JSONArray meterArray = new JSONArray();
            // Rows are separated by "|" and fields by ";". Rows with fewer than two fields are
            // skipped and do not take a level.
            String[] rows = content.getString("points").split("\\|");
            for (int i = 0; i < rows.length; i++) {   //160450690006;1;P10|160450690007;2;P10|160450690008;3;P10
                JSONObject meterJson = new JSONObject();
                String[] detail = rows[i].split(";");
                if (detail.length >= 2) {
                    meterJson.put("address", detail[0]);
                    // The level is counted from meters already accepted, not from the row index.
                    // With start 2 and three valid rows, the levels are 2, 3 and 4, even if a
                    // malformed row sits between them.
                    meterJson.put("level_w", meterArray.size() + start); //写入层级，从start开始递增
                    meterJson.put("level_r", 0);
                    meterJson.put("node_level", 0);
                    meterJson.put("ptl", detail[1]);
                    if (detail.length >= 3)
                        meterJson.put("big", detail[2]);
                    if (detail.length >= 4)
                        meterJson.put("small", detail[3]);
                    meterArray.add(meterJson);
                    // Key "p" plus the address maps a meter to its index in meter_list, so steps
                    // 15 and 17 can find a meter from a row in the concentrator's reply. A
                    // duplicate address overwrites the index of the earlier entry.
                    rootJson.put("p" + detail[0], meterArray.size() - 1);
                }
            }
            // Every row can be rejected by the length check, so this catches both an empty points
            // string and a fully malformed one.
            if (meterArray.size() == 0)
                throw new InheExceptionBase(ErrCode.RFN_CON_POINT, "hava no points.");
            rootJson.put("meter_list", meterArray);
            //4、记录启动日志，然后下发第一条命令：读模块版本号
            sendToRecord("start",rootJson, "N");

            // The task has no field_json yet, so the stale-task check in sendToCmd is skipped and
            // this first send creates the Redis entry.
            processNetWork1(rootJson);
        } catch (Exception e) {
            // A failure at any point in start is reported as a finished stop record, which also
            // deletes any Redis entry for this concentrator address.
            JSONObject cmdResult = new JSONObject();
            cmdResult.put("result", "F");
            cmdResult.put("message", e.toString());
            rootJson.put("cmd_result", cmdResult);
            sendToRecord("stop",rootJson, "Y");
        }
    }

    /**
     * 停止组网，删除redis信息，防止后续数据上来，继续进入流程
     */
    @AnnoNetwork(progress=100,type="stop",message="Stop network of INHE-PLC.",important="Y")
    public void stop(JSONObject content) {
        // Tasks are keyed only by concentrator address, so this finds whichever task is currently
        // stored for that concentrator.
        String key = NET_WORK + content.getString("addr");
        JSONObject rootJson = JSONObject.parseObject(redisTemplate.getValue(key));
        if (rootJson == null) {
            logger.debug("Can not found task." + key); //结束了
            return;
        }
        // Finishing with "Y" deletes the Redis key. Later replies then find no task in execute,
        // and delayed threads stop at the check in sendToCmd.
        sendToRecord("stop", rootJson, "Y");
    }
    /**
     * 根据集中器返回的信息，决定下一条指令的处理方法
     */
    public void execute(JSONObject cmdResult) {
        // 1-取出处理方法的标记，找到命令
        //获取head/process1/process2信息
        String[] head = cmdResult.getString("head").split("/");
        // 通过目标地址，取redis的信息内容
        String key = NET_WORK + cmdResult.getString("dev");
        // The reply is matched to its task through the "dev" field, which must equal the
        // device_address that sendToCmd used as the key.
        JSONObject rootJson = JSONObject.parseObject(redisTemplate.getValue(key));
        if (rootJson == null) { //任务已经结束
            logger.debug("Can not found task." + key); //结束了
            return;
        }
        // Only a reply to the most recently sent command is accepted. A late reply to an earlier
        // or resent command with a different code is ignored.
        if (!cmdResult.getString("cmd").equals(rootJson.getJSONObject("field_json").getString("cmd"))) {
            logger.debug("The cmd instruction does not belong to this task.");
            return;
        }
        // Later steps read the reply data from cmd_result. It reaches Redis only when the next
        // sendToCmd saves the task.
        rootJson.put("cmd_result", cmdResult);
        //记录一次响应执行动作及结果
        sendToRecord("processNetWork" + head[1], rootJson, "N");
        //任务接下来执行哪个步骤
        if ("S".equals(cmdResult.getString("result"))) { //执行成功后，直接继续下一步执行
            rootJson.put("cmd_try_times", rfnParams.getMaxTryTimes());
            springInvokeMethod("processNetWork" + head[2], rootJson);
        } else { //执行失败后，延时重发本条命令
            // The reply's data field is used as the error code that selects the retry delay.
            failProcess(rootJson, cmdResult.getInteger("data")); //按错误代码执行后续策略
        }
    }
    /**
     * 在一个新的线程里，等待一段时间后重发命令，除非重试次数已经用完
     */
    private void failProcess(JSONObject rootJson,Integer errCode) {
        // The check in execute has already logged this reply. When the count is 0 and the result
        // is not "S", sendToRecord has marked the task finished and deleted the key, so returning
        // here ends the task.
        Integer cmdTryTimes = rootJson.getInteger("cmd_try_times");
        if (cmdTryTimes<=0) { //已经重试了，任务结束
            logger.debug("The task is finished." + rootJson.getString("id"));
            return;
        }
        // The lower count is stored only in this in-memory task. It reaches Redis when sendToCmd
        // saves the resend.
        cmdTryTimes = cmdTryTimes-1;
        rootJson.put("cmd_try_times", cmdTryTimes);
        //延时重发
        InheThreadPool.threadPool.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    //根据错误代码，计算重试的延时秒数，没有配置时使用0对应的延时
                    Integer delay = rfnParams.getMaxTryCycle().get(errCode);
                    if(delay==null) delay = rfnParams.getMaxTryCycle().get(0);
                    Thread.sleep(delay* 1000);
                    // The same field_json is resent with the same command code, so the next reply
                    // still passes the code check in execute.
                    sendToCmd(rootJson, rootJson.getJSONObject("field_json"));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
    }
    /**
     * The bean is resolved by name at call time, so a step can be chosen from a number in a string
     * and reached through the Spring-managed instance.
     */
    private static Object springInvokeMethod(String methodName,JSONObject rootJson) {
        Object service = SpringUtil.getBean("networkInheRf");
        Method method = ReflectionUtils.findMethod(service.getClass() , methodName , JSONObject.class);
        return ReflectionUtils.invokeMethod(method, service, rootJson);
    }
    /**
     * 下发读模块命令
     */
    @AnnoNetwork(progress=5,type="NW000013",message="Read module version.")
    public void processNetWork1(JSONObject rootJson) {
        JSONObject fieldJson = new JSONObject();
        // Head "type/1/2" means the reply is logged against step 1 and then continues at step 2.
        fieldJson.put("head", rootJson.getString("type") + "/1/2");
        fieldJson.put("cmd", CodeUtil.getCmdCode());
        fieldJson.put("field", "NW000013");
        fieldJson.put("value", rootJson.getString("device_address") + "|31");
        //2. 下发命令
        sendToCmd(rootJson, fieldJson);
    }
    /**
     * 根据模块版本号设定版本标识，然后停止所有读表任务
     * 注意分2种组网方式：降频-新增继续第3步，清空-新增跳到第10步
     */
    @AnnoNetwork(progress=10,type="CON04050W",message="Stop all tasks of read.",important="Y")
    public void processNetWork2(JSONObject rootJson) {
        // The reply data is read as "key=value", and only the text after the first "=" is checked
        // for the version marker.
        String rfver = rootJson.getJSONObject("cmd_result").getString("data").split("=")[1];
        if (rfver.indexOf("IH39;2018-") >= 0) {
            rootJson.put("rf_mode_ver", "3"); //3新版本，广播时需要频道参数
        } else {
            rootJson.put("rf_mode_ver", "2");
        }
        JSONObject fieldJson = new JSONObject();
        // Both routes send the same command to stop read tasks; only the next step in the head
        // differs.
        if (rootJson.getInteger("nw_mode")==0) {  //0 降频-新增,
            fieldJson.put("head", rootJson.getString("type") + "/2/3");
        }else{
            fieldJson.put("head", rootJson.getString("type") + "/2/10");
        }
        fieldJson.put("cmd", CodeUtil.getCmdCode());
        fieldJson.put("field", "CON04050W");
        fieldJson.put("value", rootJson.getString("device_address") + "|" + rootJson.getString("device_pwd") + "|0|31");

        //2. 下发命令
        sendToCmd(rootJson, fieldJson);
    }

    /**
     * 清除节点
     */
    @AnnoNetwork(progress=15,type="CON00107W",message="Clear points and waiting for 3 minutes.")
    public void processNetWork3(JSONObject rootJson) {
        JSONObject fieldJson = new JSONObject();
        fieldJson.put("head", rootJson.getString("type") + "/3/4");
        fieldJson.put("cmd", CodeUtil.getCmdCode());
        fieldJson.put("field", "CON00107W");
        fieldJson.put("value", rootJson.getString("device_address") + "|" + rootJson.getString("device_pwd") + "|31");

        //2. 下发命令
        sendToCmd(rootJson, fieldJson);
    }

    /**
     * 等待清点时间后，NW000004读该通道信息
     */
    @AnnoNetwork(progress=15,type="NW000004",message="Read module version.")
    public void processNetWork4(JSONObject rootJson) {
        // The wait runs on the thread pool so execute returns at once. The command goes out only
        // after the configured number of seconds.
        InheThreadPool.threadPool.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(rfnParams.getWaitClearPoint()*1000); //等待清点时间（秒）
                    JSONObject fieldJson = new JSONObject();
                    fieldJson.put("head", rootJson.getString("type") + "/4/5");
                    fieldJson.put("cmd", CodeUtil.getCmdCode());
                    fieldJson.put("field", "NW000004");
                    fieldJson.put("value", rootJson.getString("device_address") + "|31");
                    //2. 下发命令
                    sendToCmd(rootJson, fieldJson);
                } catch (InterruptedException e) {
                    logger.error(e.toString());
                }
            }
        });
    }

    /**
     * 设置频率
     */
    @AnnoNetwork(progress=25,type="NW000006W",message="Set frequency.")
    public void processNetWork5(JSONObject rootJson) {
        //根据集中器返回的数据，获取模块频率
        String nw04 = rootJson.getJSONObject("cmd_result").getString("data").split("=")[1];
        // The NW000004 reply is a comma-separated key=value list. Its Frequency replaces the
        // frequency parsed from the request, so step 9 later compares against the module's own
        // value.
        Map<String, String> map = NetworkUtil.strToMap(nw04, ",");
        rootJson.put("frequency", map.get("Frequency")); //频率

        JSONObject fieldJson = new JSONObject();
        fieldJson.put("head", rootJson.getString("type") + "/5/6");
        fieldJson.put("cmd", CodeUtil.getCmdCode());
        fieldJson.put("field", "NW000006W");
        fieldJson.put("value", rootJson.getString("frequency"));

        sendToCmd(rootJson, fieldJson);
    }

    /**
     * 设置信道
     */
    @AnnoNetwork(progress=30,type="NW000007W",message="Set channel.")
    public void processNetWork6(JSONObject rootJson) {
        JSONObject fieldJson = new JSONObject();
        fieldJson.put("head", rootJson.getString("type") + "/6/7");
        fieldJson.put("cmd", CodeUtil.getCmdCode());
        fieldJson.put("field", "NW000007W");
        // Uses the CHANNEL value parsed from the request in start.
        fieldJson.put("value", rootJson.getString("channel"));
        //2. 下发命令
        sendToCmd(rootJson, fieldJson);
    }

    /**
     * 设置网络id
     */
    @AnnoNetwork(progress=35,type="NW000008W",message="Set net_id.")
    public void processNetWork7(JSONObject rootJson) {
        JSONObject fieldJson = new JSONObject();
        fieldJson.put("head", rootJson.getString("type") + "/7/8");
        fieldJson.put("cmd", CodeUtil.getCmdCode());
        fieldJson.put("field", "NW000008W");
        // Uses the NETID value parsed from the request in start.
        fieldJson.put("value", rootJson.getString("net_id"));

        //2. 下发命令
        sendToCmd(rootJson, fieldJson);
    }

    /**
     * 再次读取信息，判断参数是否正确
     */
    @AnnoNetwork(progress=40,type="NW000004",message="Read params.")
    public void processNetWork8(JSONObject rootJson) {
        // This second read is what step 9 checks against the configured frequency, channel and net
        // ID.
        JSONObject fieldJson = new JSONObject();
        fieldJson.put("head", rootJson.getString("type") + "/8/9");
        fieldJson.put("cmd", CodeUtil.getCmdCode());
        fieldJson.put("field", "NW000004");
        fieldJson.put("value", rootJson.getString("device_address") + "|31");
        //2. 下发命令
        sendToCmd(rootJson, fieldJson);
    }

    /**
     * 清除node
     */
    @AnnoNetwork(progress=45,type="NW000005W",message="Clear node.")
    public void processNetWork9(JSONObject rootJson) {
        // The data comes from the NW000004 reply sent in step 8, in the same format that step 5
        // parses.
        String nw04 = rootJson.getJSONObject("cmd_result").getString("data").split("=")[1];
        Map<String, String> map = NetworkUtil.strToMap(nw04, ",");

        if (
                (!rootJson.getString("frequency").equals(map.get("Frequency"))) ||
                        (!rootJson.getString("channel").equals(map.get("Channel")))         ||
                        (!rootJson.getString("net_id").equals(map.get("NetID")))
                ) { //与预期不符合
            //频率、信道、网络ID必须和设定的一致才可以进行组网添表，如果不一致，直接结束流程
            JSONObject content = new JSONObject();
            // stop reloads the stored task from Redis by address. The stored copy, not this
            // in-memory one with the failing reply, is what gets recorded as stopped.
            content.put("id", rootJson.getString("id"));
            content.put("addr", rootJson.getString("device_address"));
            stop(content);
            return;
        }

        // Reached only when all three values match, so node clearing runs only on a correctly
        // configured module.
        JSONObject fieldJson = new JSONObject();
        fieldJson.put("head", rootJson.getString("type") + "/9/10");
        fieldJson.put("cmd", CodeUtil.getCmdCode());
        fieldJson.put("field", "NW000005W");
        fieldJson.put("value", rootJson.getString("device_address") + "|" + rootJson.getString("device_pwd") + "|31");
        //2. 下发命令
        sendToCmd(rootJson, fieldJson);
    }

    /**
     * 加点，按配置的数量分组下发
     */
    @AnnoNetwork(progress=55,type="NW000009W",message="Add new node.")
    public void processNetWork10(JSONObject rootJson) {
        // The packet string is built once from meter_list. Each call sends the first
        // comma-separated packet and keeps the rest under meter_packet for the next call.
        String meterList = null;
        if (rootJson.getString("meter_packet") == null) {
            meterList = NetworkUtil.packetMeter(rfnParams.getAddPointCount(), rootJson.getJSONArray("meter_list"));
        } else {
            meterList = rootJson.getString("meter_packet");
        }
        // The list is copied into an ArrayList because the list from Arrays.asList cannot have
        // elements removed.
        List<String> packets = new ArrayList<>(Arrays.asList(meterList.split(",")));

        JSONObject fieldJson = new JSONObject();
        fieldJson.put("cmd", CodeUtil.getCmdCode());
        fieldJson.put("field", "NW000009W");
        fieldJson.put("value", packets.get(0));
        packets.remove(0);
        // The remaining packets are stored before sendToCmd, so they are saved to Redis with the
        // task and are present when the reply calls this step again.
        rootJson.put("meter_packet", StringUtils.join(packets.toArray(), ","));
        // With packets "a,b,c", the first two calls route back to step 10 and the call that sends
        // c routes to step 11.
        if (packets.size() <= 0) {
            fieldJson.put("head", rootJson.getString("type") + "/10/11");
        } else  {
            fieldJson.put("head", rootJson.getString("type") + "/10/10");
        }
        //2. 下发命令
        sendToCmd(rootJson, fieldJson);
    }

    /**
     * 按层级设置点参数，全部设置完
     */
    @AnnoNetwork(progress=65,type="CON04004W",message="Add new points.")
    public void processNetWork11(JSONObject rootJson) {
        // Each point packet is "fileName,fileText", and packets are separated by ";", unlike the
        // comma-separated packets of the other steps.
        String meterList = null;
        if (rootJson.getString("point_packet") == null) {
            meterList = NetworkUtil.packetPoint(
                    rfnParams.getAddPointCount(),                     //每包点号数量
                    rootJson.getString("device_address"),  //集中器通信地址
                    rootJson.getInteger("point_ptl"),         //接线方式
                    rootJson.getJSONArray("meter_list")
            );
        } else {
            meterList = rootJson.getString("point_packet");
        }
        List<String> packets = new ArrayList<>(Arrays.asList(meterList.split(";")));
        JSONObject fieldJson = new JSONObject();
        fieldJson.put("cmd", CodeUtil.getCmdCode());
        fieldJson.put("field", "CON04004W");
        String[] content = packets.get(0).split(",");
        String fileName = content[0];//文件名
        String fileText = content[1];//文件内容
        packets.remove(0);
        rootJson.put("point_packet", StringUtils.join(packets.toArray(), ";"));
        // The command value names only the file; its name and content travel as separate fields of
        // the command.
        fieldJson.put("value", rootJson.getString("device_address") + "|" + rootJson.getString("device_pwd") + "|" + fileName);
        fieldJson.put("file_name", fileName);//文件名
        fieldJson.put("file_text", fileText);//文件内容
        if (packets.size() <= 0) {
            fieldJson.put("head", rootJson.getString("type") + "/11/12");
        } else {
            fieldJson.put("head", rootJson.getString("type") + "/11/11");
        }
        //2. 下发命令
        sendToCmd(rootJson, fieldJson);
    }

    /**
     * 广播发送设置组网模式命令
     */
    @AnnoNetwork(progress=75,type="NW000010",message="Broad these nodes.")
    public void processNetWork12(JSONObject rootJson) {
        String meterList = null;
        if (rootJson.getString("broad_packet") == null) {
            String channel = "";
            // rf_mode_ver was stored as the string "3" or "2" in step 2 and is parsed back to a
            // number here. Version 2 modules get an empty channel.
            if (rootJson.getInteger("rf_mode_ver") == 3) {
                channel = NetworkUtil.getChannelHex(rootJson.getString("radio_channel"));
            }
            meterList = NetworkUtil.packetBroad(
                    rfnParams.getBroadSingleCount(),   // 每包数量
                    channel,                       // 新版本广播时，需要增加广播频道参数
                    rootJson.getJSONArray("meter_list")
            );
        } else {
            meterList = rootJson.getString("broad_packet");
        }
        List<String> packets = new ArrayList<>(Arrays.asList(meterList.split(",")));

        JSONObject fieldJson = new JSONObject();
        fieldJson.put("cmd", CodeUtil.getCmdCode());
        fieldJson.put("field", "NW000010");
        fieldJson.put("value", packets.get(0));
        packets.remove(0);
        rootJson.put("broad_packet", StringUtils.join(packets.toArray(), ","));
        if (packets.size() <= 0) {
            // A broadcast round counts once, when its last packet is sent. Step 15 compares this
            // count with the configured maximum.
            rootJson.put("radio_times", rootJson.getInteger("radio_times")+1); //广播轮次加1
            // Removing broad_packet, instead of leaving an empty string, makes the next round
            // started from step 15 rebuild the packets from meter_list.
            rootJson.remove("broad_packet"); // 去掉广播报文，
            fieldJson.put("head", rootJson.getString("type") + "/12/13");
        } else {
            fieldJson.put("head", rootJson.getString("type") + "/12/12");
        }
        //2. 下发命令
        sendToCmd(rootJson, fieldJson);
    }

    /**
     * 开始组网
     */
    @AnnoNetwork(progress=80,type="NW000012W",message="Start network and waiting.",important="Y")
    public void processNetWork13(JSONObject rootJson) {
        JSONObject fieldJson = new JSONObject();
        fieldJson.put("head", rootJson.getString("type") + "/13/14");
        fieldJson.put("cmd", CodeUtil.getCmdCode());
        fieldJson.put("field", "NW000012W");
        // The concentrator identifier, not its address, is the value for starting and stopping the
        // network.
        fieldJson.put("value", rootJson.getString("device_id"));
        sendToCmd(rootJson, fieldJson);
    }

    /**
     * 等待组网结束
     */
    public void processNetWork14(JSONObject rootJson) {
        // Step 14 sends no command and has no annotation. It waits on the thread pool and then
        // calls step 15 directly, which still holds step 13's reply in cmd_result.
        InheThreadPool.threadPool.submit(new Runnable() {
            @Override
            public void run() {
                try {

                    JSONArray meterList = rootJson.getJSONArray("meter_list"); //获取表信息
                    // Worked example: 10 meters at 6 seconds each wait (60 + 45) * 1000 = 105000
                    // ms.
                    long waitMillis = (meterList.size() * rfnParams.getWaitSinglePoint() + 45)*1000;
                    Thread.sleep(waitMillis); //等待点数*waitSinglePoint秒，另加45秒
                    springInvokeMethod("processNetWork15",rootJson);
                } catch (InterruptedException e) {
                    logger.error(e.toString());
                }
            }
        });
    }

    /**
     * 读每个节点的层级，存在无效层级（0）时重新广播，否则停止组网
     */
    @AnnoNetwork(progress=85,type="CON39002",message="Read nodes level")
    public void processNetWork15(JSONObject rootJson) {
        JSONArray meterList = rootJson.getJSONArray("meter_list");
        //处理集中器的返回的数据文件
        String file_content = rootJson.getJSONObject("cmd_result").getString("file_content");
        if ((file_content != null) && (!"".equals(file_content))) {
            // The first two rows of the file are skipped. Reading stops at the first row with
            // fewer than three columns or with address "0".
            String[] rows = file_content.split("\n");
            for (int i = 2; i < rows.length; i++) {
                // Each row is guarded on its own, so an unknown address (a null index) or a
                // non-numeric level is logged and the remaining rows are still read.
                try {
                    String[] cols = rows[i].split("\\|");
                    if ((cols.length < 3) || ("0".equals(cols[0]))) break;
                    Integer index = rootJson.getInteger("p" + cols[0]);
                    Integer level = Integer.parseInt(cols[1]);
                    // The flag is only ever set to true here. It returns to false only on a call
                    // whose result carries no file content.
                    if (level == 0) rootJson.put("exits_level_0", true); //存在无效层级
                    meterList.getJSONObject(index).put("node_level", level);
                } catch (Exception e) {
                    logger.error("Process level error: {}", e.toString());
                }
            }
        }else{
            rootJson.put("exits_level_0", false); //不存在无效层级
        }

        String levelList = null;
        // Level packets are built once per round. After the last packet is sent, level_list holds
        // an empty string, so the reply to that packet is parsed before the else branch runs.
        if (rootJson.getString("level_list") == null) {
            levelList = NetworkUtil.packetLevel(
                    rfnParams.getLevelSingleCount(), //每包点的层级数量
                    meterList
            );
        } else {
            levelList = rootJson.getString("level_list");
        }
        if ((levelList != null) && (!"".equals(levelList))) {
            List<String> packets = new ArrayList<>(Arrays.asList(levelList.split(",")));

            JSONObject fieldJson = new JSONObject();
            fieldJson.put("head", rootJson.getString("type") + "/15/15");
            fieldJson.put("cmd", CodeUtil.getCmdCode());
            fieldJson.put("field", "CON39002");
            fieldJson.put("value", rootJson.getString("device_address") + "|" + packets.get(0));
            packets.remove(0);
            rootJson.put("level_list", StringUtils.join(packets.toArray(), ","));

            sendToCmd(rootJson, fieldJson);
        } else { //层级已全部读完
            // Removing level_list makes the next round rebuild level packets from the updated
            // meter_list.
            rootJson.remove("level_list"); // 去掉层级报文，重新广播后再读
            //存在无效层级且广播次数未达到最大次数时，重新广播
            if(rootJson.getBoolean("exits_level_0")) { //存在无效层级
                // With a maximum of 3, rounds 1 and 2 broadcast again. After the third round
                // radio_times is 3, so networking stops even if some levels are still 0.
                Integer currTimes = rootJson.getInteger("radio_times");
                if(currTimes < rfnParams.getBroadMaxTimes()) //小于广播的最大次数，继续广播
                    springInvokeMethod("processNetWork12",rootJson);
                else
                    springInvokeMethod("processNetWork16",rootJson); //达到最大广播次数，结束组网
            }else{//不存在无效层级
                springInvokeMethod("processNetWork16",rootJson); //结束组网
            }
        }
    }

    /**
     * 停止组网
     */
    @AnnoNetwork(progress=90,type="NW000015W",message="Stop the network")
    public void processNetWork16(JSONObject rootJson) {
        JSONObject fieldJson = new JSONObject();
        // Head "/16/17" routes the reply to the checking step 17.
        fieldJson.put("head", rootJson.getString("type") + "/16/17");
        fieldJson.put("cmd", CodeUtil.getCmdCode());
        fieldJson.put("field", "NW000015W");
        fieldJson.put("value", rootJson.getString("device_id"));
        sendToCmd(rootJson, fieldJson);
    }

    /**
     * 验网
     */
    @AnnoNetwork(progress=95,type="CON04004",message="Check meserueCode of after network.",important="Y")
    public void processNetWork17(JSONObject rootJson) {
        JSONArray meterList = rootJson.getJSONArray("meter_list");

        //处理集中器的返回的数据文件,形如：”|0|0|0|0|0|0|“
        String file_content = rootJson.getJSONObject("cmd_result").getString("file_content");
        if ((file_content != null) && (!"".equals(file_content))) {
            String[] rows = file_content.split("\n");
            for (int i = 2; i < rows.length; i++) {
                String[] cols = rows[i].split("\\|");
                // Reading stops at a short row or a row with level "0". An address not in the task
                // is skipped without error.
                if ((cols.length < 6) || ("0".equals(cols[1]))) break;
                Integer index = rootJson.getInteger("p" + cols[5]);
                if (index != null) meterList.getJSONObject(index).put("level_r", cols[1]);
            }
        }

        String paramList = null;
        // Works like the level packets in step 15, but the param_list key is never removed, so the
        // check runs only once per task.
        if (rootJson.getString("param_list") == null) {
            paramList = NetworkUtil.packetParamList(
                    rfnParams.getCheckPointCount(), //每包点号数量
                    meterList
            );
        } else {
            paramList = rootJson.getString("param_list");
        }

        if ((paramList != null) && (!"".equals(paramList))) {
            List<String> packets = new ArrayList<>(Arrays.asList(paramList.split(",")));
            JSONObject fieldJson = new JSONObject();
            fieldJson.put("head", rootJson.getString("type") + "/17/17");
            fieldJson.put("cmd", CodeUtil.getCmdCode());
            fieldJson.put("field", "CON04004");
            fieldJson.put("value", rootJson.getString("device_address") + "|" + packets.get(0));
            packets.remove(0);
            rootJson.put("param_list", StringUtils.join(packets.toArray(), ","));

            //2. 下发命令
            sendToCmd(rootJson, fieldJson);
        } else { //点参数已全部读完

            // Reached once every check packet has been answered. The task then finishes without
            // sending another command.
            springInvokeMethod("processNetWork18",rootJson);
        }
    }

    /**
     * 组网完成
     */
    @AnnoNetwork(progress=100,type="Finish.",message="The network is finish.",important="Y")
    public void processNetWork18(JSONObject rootJson) {
        // A success result with the full meter list becomes the final cmd_result. Recording it
        // with "Y" deletes the task's Redis entry.
        JSONObject cmdResult = new JSONObject();
        cmdResult.put("result", "S");
        cmdResult.put("meters", rootJson.getJSONArray("meter_list"));
        rootJson.put("cmd_result", cmdResult);
        sendToRecord("processNetWork18",rootJson, "Y");
    }

    /**
     * 保存任务状态并下发命令
     */
    private void sendToCmd(JSONObject rootJson, JSONObject fieldJson) {
        //0. 任务已停止、结束或被新任务替换时（延时线程醒来后），不再下发
        JSONObject lastField = rootJson.getJSONObject("field_json");
        // The stored copy is the task currently running for this concentrator. It is read to see
        // whether this in-memory task is still that one.
        JSONObject running = JSONObject.parseObject(redisTemplate.getValue(NET_WORK + rootJson.getString("device_address")));
        // Example: a delayed resend that wakes after stop deleted the key, or after a new task
        // replaced it with a different command code, is dropped here. A first send has no
        // field_json and always passes.
        if (lastField != null && (running == null || !lastField.getString("cmd").equals(running.getJSONObject("field_json").getString("cmd")))) {
            logger.debug("The task is not running." + rootJson.getString("id"));
            return;
        }
        //1. 生成命令字段,及发送命令的参数
        rootJson.put("field_json", fieldJson);

        // 1.1 通过地址，缓存任务信息，有效期1天
        String dev = rootJson.getString("device_address"); //通过对象地址将命令传到对象的数据通道
        String nwKey = NET_WORK + dev;
        // The task is saved before the command goes out, so a fast reply already finds the new
        // command code in execute. Entries expire after one day.
        redisTemplate.set(nwKey, rootJson.toString(),1L, TimeUnit.DAYS);

        // 2. 下发命令
        String scheme = rootJson.getString("device_id");
        // The concentrator identifier is passed as the scheme, and the address selects the device
        // channel.
        sendCmdProxy.send0060(dev, scheme, fieldJson);
    }

    /**
     * 执行日志
     */
    private void sendToRecord(String methodName,JSONObject rootJson, String finish) {
        try {
            String source = rootJson.getString("source");
            String type = rootJson.getString("type");
            String id = rootJson.getString("id");

            // methodName must name a public method of this class that takes a JSONObject and
            // carries AnnoNetwork. Any exception in this method is only logged, so a failed record
            // never interrupts the step flow.
            Method method = NetworkInheRf.class.getMethod(methodName, JSONObject.class);
            AnnoNetwork anno = method.getAnnotation(AnnoNetwork.class);
            Integer prog = anno.progress();
            String logType = anno.type();
            String imp = anno.important();
            String message = anno.message();
            //1. 如果当前尝试次数等于0且最后一次命令不成功，则任务就算完成
            Integer tryTimes = rootJson.getInteger("cmd_try_times");
            JSONObject cmdResult = rootJson.getJSONObject("cmd_result");//最后一次命令的结果
            // Example: cmd_try_times 0 with a result of "F" or no result forces finish "Y", which
            // deletes the Redis entry below.
            if (tryTimes != null && tryTimes == 0 && (cmdResult == null || !"S".equals(cmdResult.getString("result")))) {
                finish = "Y"; //说明此任务已经结束
            }

            //2. 任务执行的步骤
            Integer step = rootJson.getInteger("step");
            if (step == null) step = 0;
            // The counter in the task is increased, but the value sent below is the count before
            // this step. It is saved to Redis only with the next sendToCmd.
            rootJson.put("step", step + 1);
            //3. 表中字段信息
            String params = rootJson.getString("field_json");
            String result = "S";
            String data = null;
            // Without a reply, such as during start, the record reports success with no data.
            if (cmdResult != null) {
                result = cmdResult.getString("result");
                data = cmdResult.toString();
            }

            //4. 如果任务执行完成，删除redis
            if ("Y".equals(finish)) {
                String key = NET_WORK + rootJson.getString("device_address");
                redisTemplate.delete(key);
            }
            //5. 结果不是S时，消息使用返回的数据
            if (!"S".equals(result)) {
                // On failure, the annotation's text is replaced by the full reply JSON, so the log
                // shows the concentrator's answer.
                message = data;
            }
            sendCmdProxy.send0064(source, type, id,
                    prog,                             // 任务进度值
                    step,                             // 任务执行步骤
                    finish,                           // 任务是否完成，Y表示结束
                    logType,                          // 任务类型
                    message,                          // 任务名称和执行结果
                    params,                           // 命令参数
                    imp,                             // 是否重要
                    result,                           // 任务执行结果：S成功，F失败
                    data                              // 任务结果
            );
        } catch (Exception e) {
            logger.error("",e);
        }
    }
}
