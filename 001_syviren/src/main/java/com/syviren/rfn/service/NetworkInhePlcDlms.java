/*
 * Drives a staged meter-networking job for one concentrator, with the whole job state kept in one
 * JSON object that is stored in Redis under NET_WORK plus the device address. start validates the
 * request, builds the meter list and sends stage 1. Each stage sends one command through
 * sendCmdProxy, and its head "type/current/next" tells execute which processNetWork method to call
 * by reflection when the reply arrives. Failed replies are resent after a delay until the retry
 * counter runs out. Every step is logged through sendToRecord, which reads the AnnoNetwork values
 * of the named method and removes the Redis entry once the job finishes.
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
 * 组网服务
 */
@Service
public class NetworkInhePlcDlms {

	/** 日志对象 */
	private static final Logger logger = LoggerFactory.getLogger(NetworkInhePlcDlms.class);

	/**
	 * Reads and writes the serialized job JSON, one entry per device address.
	 */
	@Autowired
	private InheRedisTemplate redisTemplate;

	@Autowired
	SendCmdProxy sendCmdProxy;

	@Autowired
	RfnParams rfnParams;

	// 开始
	@AnnoNetwork(progress = 0, type = "start", message = "Start network of INHE-PLC-DLMS.", important = "Y")
	public void start(JSONObject content) {
		// Declared outside the try so the catch block can still attach the failure to the job and
		// record it as stopped.
		JSONObject rootJson = null;
		try {
			rootJson = new JSONObject();
			rootJson.put("source", content.getString("source"));
			rootJson.put("type", content.getString("type"));
			rootJson.put("id", content.getString("id"));
			if (content.getString("param") == null) {
				throw new InheExceptionBase(ErrCode.RFN_CON_PARAM, "inhe plc dlms network param error.");
			}
			JSONObject con = content.getJSONObject("con");
			if (con == null) {
				throw new InheExceptionBase(ErrCode.RFN_CON_INFO, "concentrator error.");
			}
			Integer start = content.getInteger("start");
			// A missing start value throws here too, and the catch block reports it as a failed
			// job.
			if (start < 2) {
				throw new InheExceptionBase(ErrCode.RFN_INHEPLC_START, "start cannot be less than 2.");
			}
			// 设备信息
			rootJson.put("device_address", con.getString("addr"));
			rootJson.put("device_pwd", con.getString("pwd"));
			rootJson.put("device_id", con.getString("dev"));
			// 组网配置信息
			Map<String, String> map = NetworkUtil.strToMap(content.getString("param"), ";");
			rootJson.put("point_ptl", map.get("POINTPTL"));
			// 最大重试次数
			rootJson.put("cmd_try_times", rfnParams.getMaxTryTimes());
			// 组网方式，同步或异步
			if (start == 2) {
				rootJson.put("nw_mode", 0);
			} else {
				rootJson.put("nw_mode", 1);
			}
			// 组成表信息
			JSONArray meterArray = new JSONArray();
			// 重复注册删除的表
			if (content.getString("deletes") != null) {
				// Only deleted levels below start get an entry, with level_w alone; with start 5
				// and deletes "3|7", only level 3 is kept.
				String[] deletes = content.getString("deletes").split("\\|");
				for (int i = 0; i < deletes.length; i++) {
					JSONObject meterJson = new JSONObject();
					Integer p = Integer.parseInt(deletes[i]);
					if (p < start) {
						meterJson.put("level_w", p);
						meterArray.add(meterJson);
					}
				}
			}
			// 需要注册上线的测量点
			String[] rows = content.getString("points").split("\\|");
			for (int i = 0; i < rows.length; i++) {
				JSONObject meterJson = new JSONObject();
				String[] detail = rows[i].split(";");
				if (detail.length >= 2) {
					meterJson.put("address", detail[0]); // 表计地址;
					// The level comes from the row index, so skipped rows still use up a level:
					// with start 2 and rows "A;x|bad|B;y", A gets 2 and B gets 4.
					meterJson.put("level_w", i + start); // 期望的层级;
					meterJson.put("level_r", 0); // 实际层级;
					meterJson.put("node_level", 0); // 表计的节点数;
					meterJson.put("ptl", detail[1]); // 协议类型;
					if (detail.length >= 5) {
						meterJson.put("imt", detail[4]); // 表计制造商;
					}
					meterArray.add(meterJson);
					// 记录表计在meter_list中的下标
					rootJson.put("p" + detail[0], meterArray.size() - 1);
				}
			}
			if (meterArray.size() == 0) {
				throw new InheExceptionBase(ErrCode.RFN_CON_POINT, "hava no points.");
			}
			rootJson.put("meter_list", meterArray);
			// 写日志
			sendToRecord("start", rootJson, "N");
			// 开始组网
			processNetWork1(rootJson);
		} catch (Exception e) {
			e.printStackTrace();
			JSONObject cmdResult = new JSONObject();
			cmdResult.put("result", "F");
			cmdResult.put("message", e.toString());
			rootJson.put("cmd_result", cmdResult);
			// 写RECORD
			sendToRecord("stop", rootJson, "Y");
		}
	}

	// 停止
	@AnnoNetwork(progress = 100, type = "stop", message = "Stop network of INHE-PLC-DLMS.", important = "Y")
	public void stop(JSONObject content) {
		// The addr value must be the concentrator address that the running job was stored under.
		String key = NET_WORK + content.getString("addr");
		// 取任务信息
		JSONObject rootJson = JSONObject.parseObject(redisTemplate.getValue(key));
		if (rootJson == null) {
			logger.debug("Can not found task." + key);
			return;
		}
		// 写RECORD
		sendToRecord("stop", rootJson, "Y");
	}

	// 执行
	public void execute(JSONObject cmdResult) {
		// For "type/4/5", head[1] is the stage that sent the command and head[2] is the stage to
		// run next.
		String[] head = cmdResult.getString("head").split("/");
		// 从redis获取任务
		String key = NET_WORK + cmdResult.getString("dev");
		JSONObject rootJson = JSONObject.parseObject(redisTemplate.getValue(key));
		if (rootJson == null) {
			logger.debug("Can not found task." + key);
			return;
		}
		// 比较cmd,确定是否是本任务的发送的命名
		if (!cmdResult.getString("cmd").equals(rootJson.getJSONObject("field_json").getString("cmd"))) {
			logger.debug("The cmd instruction does not belong to this task.");
			return;
		}
		//  记录结果
		rootJson.put("cmd_result", cmdResult);
		// 写RECORD
		sendToRecord("processNetWork" + head[1], rootJson, "N");
		if ("S".equals(cmdResult.getString("result"))) {
			// 文件操作成功
			rootJson.put("cmd_try_times", rfnParams.getMaxTryTimes());
			springInvokeMethod("processNetWork" + head[2], rootJson);
		} else {
			// 文件操作失败，进入失败处理流程
			failProcess(rootJson,cmdResult.getInteger("data"));
		}

	}

	/**
	 * 失败处理
	 * 
	 * @param rootJson	任务信息
	 * @param errCode	错误代码
	 */
	private void failProcess(JSONObject rootJson, Integer errCode) {
		// 判断重试次数，剩余重试次数-1
		Integer cmdTryTimes = rootJson.getInteger("cmd_try_times");	
		// With no retries left the job was already closed by the record call in execute, so
		// nothing is resent.
		if(cmdTryTimes<=0) {
			logger.debug("The task is finished."+ rootJson.getString("id"));
			return;
		} else {
			// The lowered count reaches Redis only when sendToCmd stores the job again.
			rootJson.put("cmd_try_times", --cmdTryTimes);
		}
		// 通过线程池延迟再执行,延迟时间根据错误代码来定
		InheThreadPool.threadPool.submit(new Runnable() {
			@Override
			public void run() {
				try {
					// The delay in seconds is looked up by the device error code, and the entry
					// for code 0 is the default.
					Integer delay = rfnParams.getMaxTryCycle().get(errCode);
					if (delay == null) {
						delay = rfnParams.getMaxTryCycle().get(0);
					}
					Thread.sleep(delay * 1000);
					// The same field_json is sent again with its cmd code unchanged, so both the
					// running-job check and execute's cmd match still pass.
					sendToCmd(rootJson, rootJson.getJSONObject("field_json"));
				} catch (InterruptedException e) {
					logger.error(e.toString());
				}
			}
		});
	}

	/********************************************************************************/
	/* 组网流程
	/********************************************************************************/

	private static Object springInvokeMethod(String methodName, JSONObject rootJson) {
		// The method is static, so it fetches the managed bean by name and calls the next stage on
		// it through reflection.
		Object service = SpringUtil.getBean("networkInhePlcDlms");
		Method method = ReflectionUtils.findMethod(service.getClass(), methodName, JSONObject.class);
		return ReflectionUtils.invokeMethod(method, service, rootJson);
	}

	// 第1阶段、停止所有的读取任务
	@AnnoNetwork(progress = 15, type = "CON04050W", message = "Stop all tasks of read.", important = "Y")
	public void processNetWork1(JSONObject rootJson) {
		JSONObject fieldJson = new JSONObject();
		// Mode 0 goes next to stage 2 (clear points); mode 1 goes straight to stage 4 (add
		// points).
		if (rootJson.getInteger("nw_mode") == 0) {
			fieldJson.put("head", rootJson.getString("type") + "/1/2"); // 修改成同步任务
		} else {
			fieldJson.put("head", rootJson.getString("type") + "/1/4"); // 修改成异步任务
		}
		fieldJson.put("cmd", CodeUtil.getCmdCode());
		fieldJson.put("field", "CON04050W");
		fieldJson.put("value", rootJson.getString("device_address") + "|" + rootJson.getString("device_pwd") + "|0|31");
		// 发送到集中器
		sendToCmd(rootJson, fieldJson);
	}

	// 第2阶段、 清除点文件
	@AnnoNetwork(progress = 25, type = "01C00802W", message = "Clear points and waiting for 3 minutes.")
	public void processNetWork2(JSONObject rootJson) {
		JSONObject fieldJson = new JSONObject();
		fieldJson.put("head", rootJson.getString("type") + "/2/3");
		fieldJson.put("cmd", CodeUtil.getCmdCode());
		fieldJson.put("field", "01C00802W");
		// Sends an empty file to clear the points; stage 3 then waits before the new points are
		// added.
		String fileName = "CR000" + rootJson.getString("device_address") + "-0-" + CodeUtil.getFileCode() + ".txt";
		fieldJson.put("value", rootJson.getString("device_address") + "|" + rootJson.getString("device_pwd") + "|"
				+ fileName + "|0");
		fieldJson.put("file_name", fileName);
		fieldJson.put("file_text", "");
		// 发送到集中器
		sendToCmd(rootJson, fieldJson);
	}

	// 第三阶段、等待清除完成后、添加点
	public void processNetWork3(JSONObject rootJson) {
		// Stage 3 has no AnnoNetwork and sends nothing. It is reached only as the next step after
		// stage 2, sleeps getWaitClearPoint seconds on the pool, then calls stage 4.
		InheThreadPool.threadPool.submit(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(rfnParams.getWaitClearPoint() * 1000); // 等待清除测量点
					springInvokeMethod("processNetWork4", rootJson);
				} catch (InterruptedException e) {
					logger.error(e.toString());
				}
			}
		});
	}

	// 第四阶段Add new points.
	
	@AnnoNetwork(progress = 50, type = "01C00802W", message = "Add new points.")
	public void processNetWork4(JSONObject rootJson) {
		String meterList = null;
		// The first call packs the meter list into packets; later loops reuse the remainder that
		// was saved in point_packet.
		if (rootJson.getString("point_packet") == null) {
			meterList = NetworkUtil.packetPointDLMS(rfnParams.getAddPointCount(), rootJson.getString("device_address"),
					rootJson.getInteger("point_ptl"), rootJson.getJSONArray("meter_list"));
		} else {
			meterList = rootJson.getString("point_packet");
		}
		// 将包信息按$拆解成多个数据包，每包为 文件名,文件内容
		List<String> packets = new ArrayList<String>(Arrays.asList(meterList.split("\\$")));
		JSONObject fieldJson = new JSONObject();
		fieldJson.put("cmd", CodeUtil.getCmdCode());
		fieldJson.put("field", "01C00802W");
		// Each packet holds a file name and the file text, split at the comma.
		String[] content = packets.get(0).split(",");
		String fileName = content[0];
		String fileText = content[1];
		// 剩余未发送的组包信息
		packets.remove(0);
		// The unsent packets are saved on the job before sending, so the next 4/4 reply goes on
		// with the rest.
		rootJson.put("point_packet", StringUtils.join(packets.toArray(), "$"));
		fieldJson.put("value", rootJson.getString("device_address") + "|" + rootJson.getString("device_pwd") + "|"
				+ fileName + "|0");
		fieldJson.put("file_name", fileName);
		fieldJson.put("file_text", fileText);
		
		// 判断是否继续发送
		if (packets.size() <= 0) {
			fieldJson.put("head", rootJson.getString("type") + "/4/5");
		} else {
			fieldJson.put("head", rootJson.getString("type") + "/4/4");
		}
		// 发送到集中器
		sendToCmd(rootJson, fieldJson);
	}

	// 第五阶段 check points of after logging in
	@AnnoNetwork(progress = 80, type = "01C00802", message = "Check points of after network.", important = "Y")
	public void processNetWork5(JSONObject rootJson) {
		JSONObject fieldJson = new JSONObject();
		fieldJson.put("head", rootJson.getString("type") + "/5/6");
		fieldJson.put("cmd", CodeUtil.getCmdCode());
		fieldJson.put("field", "01C00802");
		fieldJson.put("value", rootJson.getString("device_address") + "|0");
		// 发送到集中器
		sendToCmd(rootJson, fieldJson);
	}

	// 将注册结果与期望注册的表进行对比
	@AnnoNetwork(progress = 90, type = "Compare measuring points.", message = "Compare measuring points.", important = "Y")
	public void processNetWork6(JSONObject rootJson) {
		JSONArray meterList = rootJson.getJSONArray("meter_list");
		// 实际注册的表
		String file_content = rootJson.getJSONObject("cmd_result").getString("file_content");
		if (file_content != null && !"".equals(file_content)) {
			// The first row is skipped; each later row is read as pipe-separated columns, with the
			// level in column 1 and the meter address in column 3.
			String[] rows = file_content.split("\n");
			for (int i = 1; i < rows.length; i++) {
				String[] cols = rows[i].split("\\|");
				if (cols.length < 4) {
					// A short row or a level of "0" ends the scan, so rows after it are ignored.
					break;
				}
				if("0".equals(cols[1])) {
					break;
				}
				Integer index = rootJson.getInteger("p" + cols[3]);
				if (index != null) {
					// The level is stored as the string read from the file, not as a number.
					meterList.getJSONObject(index).put("level_r", cols[1]);
				}
			}
		}
		// Called directly because this stage sends no command to wait for.
		springInvokeMethod("processNetWork7", rootJson);
	}

	// 组网完成
	@AnnoNetwork(progress = 100, type = "The network is finish.", message = "The network is finish.", important = "Y")
	public void processNetWork7(JSONObject rootJson) {
		JSONObject cmdResult = new JSONObject();
		cmdResult.put("result", "S");
		cmdResult.put("meters", rootJson.getJSONArray("meter_list"));
		rootJson.put("cmd_result", cmdResult);
		// Recorded with finish "Y", which removes the Redis entry and ends the job with a success
		// result listing every meter.
		sendToRecord("processNetWork7", rootJson, "Y");
	}

	/********************************************************************************/
	/* 内部方法
	/********************************************************************************/

	// 发送到集中器
	private void sendToCmd(JSONObject rootJson, JSONObject fieldJson) {
		// 任务已停止、结束或被新任务替换时（延时线程醒来后），不再下发
		JSONObject lastField = rootJson.getJSONObject("field_json");
		JSONObject running = JSONObject.parseObject(redisTemplate.getValue(NET_WORK + rootJson.getString("device_address")));
		// The first send has no earlier field_json and always goes ahead. Later sends, including
		// delayed retries, go ahead only while Redis still holds this job with the same current
		// cmd.
		if (lastField != null && (running == null || !lastField.getString("cmd").equals(running.getJSONObject("field_json").getString("cmd")))) {
			logger.debug("The task is not running." + rootJson.getString("id"));
			return;
		}
		// 记录当前指令字符
		rootJson.put("field_json", fieldJson);
		// 将组网信息保存到redis中
		String dev = rootJson.getString("device_address");
		String nwKey = NET_WORK + dev;
		// The job is saved before sending so execute can load it when the reply arrives; the entry
		// expires after one day.
		redisTemplate.set(nwKey, rootJson.toString(), 1L, TimeUnit.DAYS);
		String scheme = rootJson.getString("device_id");
		// 指令发送到客户端
		sendCmdProxy.send0060(dev, scheme, fieldJson);
	}

	// 发送到记录日志
	private void sendToRecord(String methodName, JSONObject rootJson, String finish) {
		try {
			String source = rootJson.getString("source");
			String type = rootJson.getString("type");
			String id = rootJson.getString("id");
			// methodName must be a public method that carries AnnoNetwork, so it must be start,
			// stop or a numbered stage other than 3.
			Method method = NetworkInhePlcDlms.class.getMethod(methodName, JSONObject.class);
			AnnoNetwork anno = method.getAnnotation(AnnoNetwork.class);
			Integer prog = anno.progress();
			String logType = anno.type();
			String imp = anno.important();
			String message = anno.message();
			// 判断任务是否已经停止
			Integer tryTimes = rootJson.getInteger("cmd_try_times");
			JSONObject cmdResult = rootJson.getJSONObject("cmd_result");
			// With zero retries left and no success result, the record is forced to finish, which
			// also deletes the job from Redis.
			if (tryTimes!=null&&tryTimes == 0&&(cmdResult==null||!"S".equals(cmdResult.getString("result")))) {
				finish = "Y";
			}
			// 日志步骤
			Integer step = rootJson.getInteger("step");
			if (step == null) {
				step = 0;
			}
			// The step count is kept in Redis only if sendToCmd later stores this job again.
			rootJson.put("step", step + 1);
			// 消息
			String params = rootJson.getString("field_json");
			String result = "S";
			String data = null;
			if (cmdResult != null) {
				result = cmdResult.getString("result");
				data = cmdResult.toString();
			}
			// 如果结束，则退出redis
			if ("Y".equals(finish)) {
				String key = NET_WORK + rootJson.getString("device_address");
				redisTemplate.delete(key);
			}
			if (!"S".equals(result)) {
				// For a failed result the log message is replaced by the full command result JSON.
				message = data;
			}
			sendCmdProxy.send0064(source, type, id, prog, step, finish, logType, message, params, imp, result, data);
		} catch (Exception e) {
			// Errors are only logged, so a failed record call never stops the job flow.
			logger.error(e.toString());
		}
	}

}
