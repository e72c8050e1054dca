/*
 * Drives a multi-step setup of a PLC concentrator: it reads the device's point list, works out
 * which points to delete and add, uploads the delete and add files, a reading task and meter
 * tasks, then finishes. The state of one run is a JSON object kept in Redis under NET_WORK plus
 * the device address. Each step sends one command through send0060 and returns. execute takes the
 * device reply, matches its cmd code against the stored field_json, and on success reflectively
 * calls the step named in the third segment of head; on failure it schedules a delayed resend.
 * sendToRecord reports every step, taking progress and labels from that step's AnnoNetwork
 * annotation.
 */
package com.syviren.rfn.service;

import static com.syviren.redis.RedisKeyParam.NET_WORK;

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
import com.syviren.rfn.utils.ZipUtil;
import com.syviren.utils.CodeUtil;

import io.lettuce.core.dynamic.support.ReflectionUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * springInvokeMethod looks this bean up as "networkWsPlc", Spring's default name for this class,
 * so renaming the class or bean breaks step chaining.
 */
@Service
public class NetworkWsPlc {

	private static final Logger logger = LoggerFactory.getLogger(NetworkWsPlc.class);

	@Autowired
	private InheRedisTemplate redisTemplate;

	@Autowired
	SendCmdProxy sendCmdProxy;

	@Autowired
	RfnParams rfnParams;

	/**
	 * content must carry source, type, id, a non-null param and a con object with addr, pwd and
	 * dev. Any exception here or in step 1 is recorded as a stop with finish "Y", which deletes
	 * the device's Redis entry.
	 */
	@AnnoNetwork(progress = 0, type = "start", message = "Start network of WEISHENG-PLC.", important = "Y")
	public void start(JSONObject content) {
		JSONObject rootJson = null;
		try {
			rootJson = new JSONObject();
			rootJson.put("source", content.getString("source"));
			rootJson.put("type", content.getString("type"));
			rootJson.put("id", content.getString("id"));
            // param is only checked for presence; it is never copied into the run state.
            if (content.getString("param") == null) {
                throw new InheExceptionBase(ErrCode.RFN_CON_PARAM, "WeiSheng plc network param error.");
            }
            JSONObject con = content.getJSONObject("con");
            if (con == null) {
                throw new InheExceptionBase(ErrCode.RFN_CON_INFO, "concentrator error.");
            }
			rootJson.put("device_address", con.getString("addr"));
			rootJson.put("device_pwd", con.getString("pwd"));
			rootJson.put("device_id", con.getString("dev"));
			// The retry budget is reset to the maximum at the start and again after every
			// successful reply in execute.
			rootJson.put("cmd_try_times", rfnParams.getMaxTryTimes());
			rootJson.put("points", content.getString("points"));
			rootJson.put("tasks", content.getJSONObject("tasks"));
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

	/**
	 * Sends nothing to the device. It only records a final stop, and finish "Y" deletes the stored
	 * run, so later replies and pending retries find no state and are dropped.
	 */
	@AnnoNetwork(progress = 100, type = "stop", message = "Stop network of WEISHENG-PLC.", important = "Y")
	public void stop(JSONObject content) {
		String key = NET_WORK + content.getString("addr");
		JSONObject rootJson = JSONObject.parseObject(redisTemplate.getValue(key));
		if (rootJson == null) {
			logger.debug("Can not found task." + key);
			return;
		}
		sendToRecord("stop", rootJson, "Y");
	}

	public void execute(JSONObject cmdResult) {
		// head has the form "type/done/next". For example "X/3/4" records step 3 and then invokes
		// processNetWork4, while "X/3/3" re-invokes step 3 to send its next packet.
		String[] head = cmdResult.getString("head").split("/");
		String key = NET_WORK + cmdResult.getString("dev");
		JSONObject rootJson = JSONObject.parseObject(redisTemplate.getValue(key));
		if (rootJson == null) {
			logger.debug("Can not found task." + key);
			return;
		}
		// A reply whose cmd code differs from the last command sent for this device is stale or
		// belongs to another run, so it is ignored.
		if (!cmdResult.getString("cmd").equals(rootJson.getJSONObject("field_json").getString("cmd"))) {
			logger.debug("The cmd instruction does not belong to this task.");
			return;
		}
		rootJson.put("cmd_result", cmdResult);
		// If the reply failed and the retry counter is already 0, sendToRecord forces finish "Y"
		// and the run ends here.
		sendToRecord("processNetWork" + head[1], rootJson, "N");
		if ("S".equals(cmdResult.getString("result"))) {
			rootJson.put("cmd_try_times", rfnParams.getMaxTryTimes());
			springInvokeMethod("processNetWork" + head[2], rootJson);
		} else {
			// The reply's data is taken as an error code and used only to pick the retry delay.
			failProcess(rootJson, cmdResult.getInteger("data"));
		}
	}

	/**
	 * Trace with a maximum of 3: failures move the counter 3→2→1→0, each followed by a resend. On
	 * the fourth failure sendToRecord ends the run and this method returns at the check below, so
	 * there are 4 attempts in total.
	 */
	private void failProcess(JSONObject rootJson, Integer errCode) {
		Integer cmdTryTimes = rootJson.getInteger("cmd_try_times");
		if (cmdTryTimes <= 0) {
			logger.debug("The task is finished." + rootJson.getString("id"));
			return;
		}
		// The decremented counter reaches Redis only when sendToCmd stores rootJson again on
		// resend.
		rootJson.put("cmd_try_times", --cmdTryTimes);
		InheThreadPool.threadPool.submit(new Runnable() {
			@Override
			public void run() {
				try {
					// The delay in seconds is looked up by error code, with key 0 as the fallback
					// for unknown codes.
					Integer delay = rfnParams.getMaxTryCycle().get(errCode);
					if (delay == null) {
						delay = rfnParams.getMaxTryCycle().get(0);
					}
					Thread.sleep(delay * 1000);
					// The resend reuses the same field_json and cmd code. sendToCmd drops it if
					// the run was stopped or replaced during the sleep.
					sendToCmd(rootJson, rootJson.getJSONObject("field_json"));
				} catch (InterruptedException e) {
					logger.error(e.toString());
				}
			}
		});
	}

	/**
	 * Resolves the step through the Spring bean, not this instance, and calls the public method
	 * with that name that takes one JSONObject.
	 */
	private static Object springInvokeMethod(String methodName, JSONObject rootJson){
		Object service = SpringUtil.getBean("networkWsPlc");
		Method method = ReflectionUtils.findMethod(service.getClass(), methodName, JSONObject.class);
		return ReflectionUtils.invokeMethod(method, service, rootJson);
	}

	/**
	 * A fresh cmd code is made for every command, and execute uses it to tie the reply to this
	 * run. The "/1/2" head routes the reply to processNetWork2.
	 */
	@AnnoNetwork(progress = 10, type = "WSSML002", message = "Read points list.", important = "Y")
	public void processNetWork1(JSONObject rootJson) {
		JSONObject fieldJson = new JSONObject();
		fieldJson.put("head", rootJson.getString("type") + "/1/2");
		fieldJson.put("cmd", CodeUtil.getCmdCode());
		fieldJson.put("field", "WSSML002");
		fieldJson.put("value", rootJson.getString("device_address") + "|0");
		sendToCmd(rootJson, fieldJson);
	}

	/**
	 * Compares the wanted points, taken as the first ';' field of each '|' row, with the device's
	 * current points, taken as the second '|' column of each file line. For example, wanted A and
	 * B against device A and C gives delete [C] and add [B]. No device command is sent here; the
	 * step chains straight to step 3.
	 */
	@AnnoNetwork(progress = 15, type = "CARDING", message = "Carding point.", important = "Y")
	public void processNetWork2(JSONObject rootJson) {
		// 在档
		String points = rootJson.getString("points");
		List<String> newList = new ArrayList<>();
		if (StringUtils.isNotBlank(points)) {
			String[] rows = points.split("\\|");
			for (int i = 0; i < rows.length; i++) {
				newList.add(rows[i].split(";")[0]);
			}
		}
		// 旧档
		String file_content = rootJson.getJSONObject("cmd_result").getString("file_content");
		List<String> oldList = new ArrayList<>();
		if (StringUtils.isNotBlank(file_content)) {
			String[] rows = file_content.split("\n");
			for (int i = 0; i < rows.length; i++) {
				String[] cols = rows[i].split("\\|");
				// Lines with fewer than two columns, such as a trailing blank line, are skipped.
				if (cols.length < 2) {
					continue;
				}
				oldList.add(cols[1]);
			}
		}
		List<String> delList = new ArrayList<>();
		for (String _old : oldList) {
			if (!newList.contains(_old)) {
				delList.add(_old);
			}
		}
		List<String> addList = new ArrayList<>();
		for (String _new : newList) {
			if (!oldList.contains(_new)) {
				addList.add(_new);
			}
		}

		JSONObject task = rootJson.getJSONObject("tasks");
		// With no tasks object, wsPsk is null and no meter task list is built, so step 6 is
		// skipped.
		String wsPsk = task == null ? null : task.getString("wsPsk");
		// 打包参数
		rootJson.put("point_del_list", NetworkUtil.packetDelPointWeisheng(rfnParams.getAddPointCount(),
				rootJson.getString("device_address"), delList));
		rootJson.put("point_add_list", NetworkUtil.packetAddPointWeisheng(rfnParams.getAddPointCount(),
				rootJson.getString("device_address"), addList, wsPsk));
		// 根据addList拿到新的档案点
		List<String> pointList = new ArrayList<>();
		if (StringUtils.isNotBlank(points)) {
			String[] rows = points.split("\\|");
			for (int i = 0; i < rows.length; i++) {
				if (addList.contains(rows[i].split(";")[0])) {
					pointList.add(rows[i]);
				}
			}
		}
		if (task != null) {
			rootJson.put("meter_task_list", NetworkUtil.packetMeterTaskWeisheng(pointList,
					rootJson.getString("device_address"), task.getString("wsMeterTask")));
		}

		springInvokeMethod("processNetWork3", rootJson);
	}

	/**
	 * point_del_list holds ';'-separated packets of "fileName,fileText". For example "f1,t1;f2,t2"
	 * sends f1, stores "f2,t2" and uses head "/3/3". The last packet leaves an empty string and
	 * uses "/3/4", so step 3 is not entered again.
	 */
	@AnnoNetwork(progress = 40, type = "WSDML002W", message = "remove points.", important = "Y")
	public void processNetWork3(JSONObject rootJson) {
		String meterList = rootJson.getString("point_del_list");
		// null means no list was stored, and the step is skipped straight to step 4.
		if (meterList == null) {
			springInvokeMethod("processNetWork4", rootJson);
		} else {
			List<String> packets = new ArrayList<String>(Arrays.asList(meterList.split(";")));
			JSONObject fieldJson = new JSONObject();
			fieldJson.put("cmd", CodeUtil.getCmdCode());
			fieldJson.put("field", "WSDML002W");
			String[] content = packets.get(0).split(",");
			String fileName = content[0];
			String fileText = content[1];
			packets.remove(0);
			rootJson.put("point_del_list", StringUtils.join(packets.toArray(), ";"));
			fieldJson.put("value", rootJson.getString("device_address") + "|"
					+ rootJson.getString("device_pwd") + "|" + fileName + "|0");
			fieldJson.put("file_name", fileName);
			fieldJson.put("file_text", fileText);
			if (packets.size() <= 0) {
				fieldJson.put("head", rootJson.getString("type") + "/3/4");
			} else {
				fieldJson.put("head", rootJson.getString("type") + "/3/3");
			}
			sendToCmd(rootJson, fieldJson);
		}
	}

	/**
	 * Works like processNetWork3 on point_add_list: one packet per reply, then head "/4/5" moves
	 * to step 5.
	 */
	@AnnoNetwork(progress = 60, type = "WSSML002W", message = "insert points.", important = "Y")
	public void processNetWork4(JSONObject rootJson) {
		String meterList = rootJson.getString("point_add_list");
		if (meterList == null) {
			springInvokeMethod("processNetWork5", rootJson);
		} else {
			List<String> packets = new ArrayList<String>(Arrays.asList(meterList.split(";")));
			JSONObject fieldJson = new JSONObject();
			fieldJson.put("cmd", CodeUtil.getCmdCode());
			fieldJson.put("field", "WSSML002W");
			String[] content = packets.get(0).split(",");
			String fileName = content[0];
			String fileText = content[1];
			packets.remove(0);
			rootJson.put("point_add_list", StringUtils.join(packets.toArray(), ";"));
			fieldJson.put("value", rootJson.getString("device_address") + "|"
					+ rootJson.getString("device_pwd") + "|" + fileName + "|0");
			fieldJson.put("file_name", fileName);
			fieldJson.put("file_text", fileText);
			if (packets.size() <= 0) {
				fieldJson.put("head", rootJson.getString("type") + "/4/5");
			} else {
				fieldJson.put("head", rootJson.getString("type") + "/4/4");
			}
			sendToCmd(rootJson, fieldJson);
		}
	}

	/**
	 * Sends a single command. wsTask arrives gzipped and is decompressed into a file named after
	 * the device address.
	 */
	@AnnoNetwork(progress = 80, type = "WSDCTS02W", message = "Set reading task.", important = "Y")
	public void processNetWork5(JSONObject rootJson) {
		JSONObject task = rootJson.getJSONObject("tasks");
		if (task == null || StringUtils.isBlank(task.getString("wsTask"))) {
			springInvokeMethod("processNetWork6", rootJson);
		} else {
			JSONObject fieldJson = new JSONObject();
			fieldJson.put("head", rootJson.getString("type") + "/5/6");
			fieldJson.put("cmd", CodeUtil.getCmdCode());
			fieldJson.put("field", "WSDCTS02W");
			String fileName = rootJson.getString("device_address") + "_WS_TASK.txt";
			String fileText = ZipUtil.gunzip(task.getString("wsTask"));
			fieldJson.put("file_name", fileName);
			fieldJson.put("file_text", fileText);
			fieldJson.put("value", rootJson.getString("device_address") + "|"
					+ rootJson.getString("device_pwd") + "|" + fileName + "|0");
			sendToCmd(rootJson, fieldJson);
		}
	}

	/**
	 * Works like processNetWork3 on meter_task_list, but each packet's file text is gzipped and is
	 * decompressed before sending.
	 */
	@AnnoNetwork(progress = 90, type = "WSMT0002W", message = "Set meter reading task.", important = "Y")
	public void processNetWork6(JSONObject rootJson) {
		String taskList = rootJson.getString("meter_task_list");
		if (taskList == null) {
			springInvokeMethod("processNetWork7", rootJson);
		} else {
			List<String> packets = new ArrayList<String>(Arrays.asList(taskList.split(";")));
			JSONObject fieldJson = new JSONObject();
			fieldJson.put("cmd", CodeUtil.getCmdCode());
			fieldJson.put("field", "WSMT0002W");
			String[] content = packets.get(0).split(",");
			String fileName = content[0];
			String fileText = ZipUtil.gunzip(content[1]);
			packets.remove(0);
			rootJson.put("meter_task_list", StringUtils.join(packets.toArray(), ";"));
			fieldJson.put("value", rootJson.getString("device_address") + "|"
					+ rootJson.getString("device_pwd") + "|" + fileName + "|0");
			fieldJson.put("file_name", fileName);
			fieldJson.put("file_text", fileText);
			if (packets.size() <= 0) {
				fieldJson.put("head", rootJson.getString("type") + "/6/7");
			} else {
				fieldJson.put("head", rootJson.getString("type") + "/6/6");
			}
			sendToCmd(rootJson, fieldJson);
		}
	}

	/**
	 * Builds a success result so the final record reports "S", and finish "Y" deletes the run's
	 * Redis state.
	 */
	@AnnoNetwork(progress = 100, type = "FINISH", message = "The network is finish.", important = "Y")
	public void processNetWork7(JSONObject rootJson) {
		JSONObject cmdResult = new JSONObject();
		cmdResult.put("result", "S");
		cmdResult.put("meters", null);
		rootJson.put("cmd_result", cmdResult);
		sendToRecord("processNetWork7", rootJson, "Y");
	}

	/**
	 * 发送给命令组下传参数
	 * 
	 * @param rootJson
	 * @param fieldJson
	 */
	private void sendToCmd(JSONObject rootJson, JSONObject fieldJson) {
		// The first command of a run has no previous field_json and always passes. After that, a
		// send goes ahead only while Redis still holds this run with the same last cmd code; a
		// stopped, finished or restarted run silently drops later steps and delayed retries.
		JSONObject lastField = rootJson.getJSONObject("field_json");
		JSONObject running = JSONObject.parseObject(redisTemplate.getValue(NET_WORK + rootJson.getString("device_address")));
		if (lastField != null && (running == null || !lastField.getString("cmd").equals(running.getJSONObject("field_json").getString("cmd")))) {
			logger.debug("The task is not running." + rootJson.getString("id"));
			return;
		}
		rootJson.put("field_json", fieldJson);
		String dev = rootJson.getString("device_address");
		String nwKey = NET_WORK + dev;
		// Stored for one day under the device address. execute and stop find the run only through
		// this key.
		redisTemplate.set(nwKey, rootJson.toString(), 1L, TimeUnit.DAYS);
		String scheme = rootJson.getString("device_id");
		sendCmdProxy.send0060(dev, scheme, fieldJson);
	}

	/**
	 * methodName must name a public method of this class annotated with AnnoNetwork, otherwise the
	 * exception is only logged: no record is sent and the Redis key is not deleted.
	 */
	private void sendToRecord(String methodName, JSONObject rootJson, String finish) {
		try {
			String source = rootJson.getString("source");
			String type = rootJson.getString("type");
			String id = rootJson.getString("id");
			Method method = NetworkWsPlc.class.getMethod(methodName, JSONObject.class);
			AnnoNetwork anno = method.getAnnotation(AnnoNetwork.class);
			Integer prog = anno.progress();
			String logType = anno.type();
			String imp = anno.important();
			String message = anno.message();
			Integer tryTimes = rootJson.getInteger("cmd_try_times");
			JSONObject cmdResult = rootJson.getJSONObject("cmd_result");
			// A failed or missing result with no retries left turns any record into the final one.
			if (tryTimes != null && tryTimes == 0 && (cmdResult == null || !"S".equals(cmdResult.getString("result")))) {
				finish = "Y";
			}
			Integer step = rootJson.getInteger("step");
			if (step == null) {
				step = 0;
			}
			// The step counter lives in rootJson, so it is saved only when sendToCmd stores
			// rootJson afterwards. The start record is step 1.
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
				redisTemplate.delete(key);
			}

			// On failure the logged message is replaced by the full result JSON.
			if (!"S".equals(result)) {
				message = data;
			}

			sendCmdProxy.send0064(source, type, id, prog, step, finish, logType, message, params, imp, result, data);
		} catch (Exception e) {
			logger.error(e.toString());
		}
	}

}
