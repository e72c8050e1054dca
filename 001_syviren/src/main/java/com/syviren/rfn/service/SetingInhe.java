/*
 * Runs a concentrator setting task as a chain of commands sent one at a time. start turns the
 * request into an ordered, comma-joined packet list, and processSeting pops the head of that list.
 * sendToCmd then stores the whole task JSON in Redis under NET_WORK plus the device address before
 * sending. execute is fed each command result and advances to the next packet on success or
 * schedules a delayed resend on failure. The Redis entry is the shared state: deleting it, on
 * finish or stop, makes later results and pending resends drop out, while sendToRecord reports
 * progress after each step.
 */
package com.syviren.rfn.service;

import static com.syviren.redis.RedisKeyParam.NET_WORK;

import com.alibaba.fastjson.JSONObject;
import com.syviren.build.config.InheThreadPool;
import com.syviren.build.exception.InheExceptionBase;
import com.syviren.build.redis.InheRedisTemplate;
import com.syviren.exception.ErrCode;
import com.syviren.rfn.config.RfnParams;
import com.syviren.rfn.send.SendCmdProxy;
import com.syviren.utils.CodeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SetingInhe {

	private static final Logger logger = LoggerFactory.getLogger(SetingInhe.class);
	
	@Autowired
    private InheRedisTemplate redisTemplate;
	@Autowired
	SendCmdProxy sendCmdProxy;
	@Autowired
	RfnParams rfnParams;
	
	/**
	 * 主站发起设置任务
	 * @param content
	 */
	public void start(JSONObject content) {
		JSONObject rootJson=null;
		try{
			rootJson=new JSONObject();
			rootJson.put("source", content.getString("source"));
			rootJson.put("type", content.getString("type"));
			rootJson.put("id", content.getString("id"));
			if(content.getString("param")==null){
				throw new InheExceptionBase(ErrCode.RFN_CON_PARAM, "inhe setting param error.");
			}
			String[] params=content.getString("param").split(";");
			if(params.length==0){
				throw new InheExceptionBase(ErrCode.RFN_CON_PARAM, "inhe setting param error.");
			}
			JSONObject con=content.getJSONObject("con");
			if(con==null){
				throw new InheExceptionBase(ErrCode.RFN_CON_INFO, "concentrator error.");
			}
			String addr=con.getString("addr");
			String pwd=con.getString("pwd");
			rootJson.put("device_address", addr);
            rootJson.put("device_id", con.getString("dev"));
			rootJson.put("cmd_try_times", rfnParams.getMaxTryTimes());
			List<String> packets=new ArrayList<String>();
			for(String param : params){
				/**
				 * param=集中器配置命令,文件名
				 */
				String[] p=param.split(",");
				if(p.length>=2){
					// CON04040 is preceded by a CON04041 packet with value 00. 01C01902 is
					// preceded by a 01C01902 packet whose file name is built from the device
					// address and CodeUtil.getFileCode(). That generated name has no key in
					// rootJson, so processSeting sends it with empty file_text.
					if("CON04040".equals(p[0])){
						packets.add("CON04041//"+addr+"|"+pwd+"|00|0");
					}else if("01C01902".equals(p[0])){
						String fileName="CR000"+rootJson.getString("device_address")+"-"+CodeUtil.getFileCode()+".txt";
						packets.add("01C01902/"+fileName+"/"+addr+"|"+pwd+"|"+fileName+"|0");
					}
					// Packets have the form command/fileName/addr|pwd|fileName|0, which
					// processSeting splits on '/'. The file text is copied from content under the
					// file name so it travels with the task.
					packets.add(p[0]+"/"+p[1]+"/"+addr+"|"+pwd+"|"+p[1]+"|0");
					rootJson.put(p[1], content.getString(p[1]));
				}
			}
			// Every list ends with CON04050 followed by a CON00009 time setting.
			packets.add("CON04050//"+addr+"|"+pwd+"|1|31");
			//集中器校时，按偏差调整
			Integer deviation=con.getInteger("deviation");
			// A deviation of 5 gives NOW+5, -3 gives NOW-3, and null or 0 gives plain NOW.
			if(deviation!=null && deviation!=0){
				if(deviation>0){
					packets.add("CON00009//"+addr+"|"+pwd+"|NOW+"+deviation+"|0");
				}else{
					packets.add("CON00009//"+addr+"|"+pwd+"|NOW-"+Math.abs(deviation)+"|0");
				}
			}else{
				packets.add("CON00009//"+addr+"|"+pwd+"|NOW|0");
			}
			
			// param_list holds the packets still to send and total_cmd the fixed count;
			// sendToRecord derives progress from the two.
			rootJson.put("param_list", StringUtils.join(packets.toArray(), ","));
			rootJson.put("total_cmd", packets.size());
			
			// The start record is written while param_list is still full, so it reports progress
			// 0.
			sendToRecord("start", rootJson, null, "N");
			
			processSeting(rootJson);
		}catch(Exception e){
			JSONObject cmdResult= new JSONObject();
			cmdResult.put("result", "F");
			cmdResult.put("message", e.toString());
			rootJson.put("cmd_result", cmdResult);
			sendToRecord("stop", rootJson, cmdResult, "Y");
		}
	}
	
	/**
	 * 主站停止任务
	 * @param content
	 */
	public void stop(JSONObject content) {
		// The stop request is keyed by addr, which must match the device_address the task was
		// stored under. Finishing deletes that entry, so a pending resend is then dropped by the
		// check in sendToCmd.
		String key = NET_WORK+content.getString("addr");
		JSONObject rootJson=JSONObject.parseObject(redisTemplate.getValue(key));
		if(rootJson==null){
			logger.debug("Can not found task."+key);
			return;
		}
		sendToRecord("stop", rootJson, null, "Y");
	}
	
	/**
	 * 执行任务流程
	 * @param cmdResult
	 */
	public void execute(JSONObject cmdResult) {
		// The result's dev must equal the task's device_address for the task to be found.
		String key = NET_WORK+cmdResult.getString("dev");
		JSONObject rootJson=JSONObject.parseObject(redisTemplate.getValue(key));
		if(rootJson==null){
			logger.debug("Can not found task."+key);
			return;
		}
		// Results whose cmd code differs from the one last sent, such as answers for another task,
		// are ignored.
		if(!cmdResult.getString("cmd").equals(rootJson.getJSONObject("field_json").getString("cmd"))){
			logger.debug("The cmd instruction does not belong to this task.");
			return;
		}
		String logType=rootJson.getJSONObject("field_json").getString("field");
		// The record is written before advancing, so its progress counts the packet just answered.
		sendToRecord(logType,rootJson,cmdResult, "N");
		
		if("S".equals(cmdResult.getString("result"))){
			processSeting(rootJson);
		}else{
			// data carries the error code that selects the resend delay.
			failProcess(rootJson, cmdResult.getInteger("data"));
		}
	}

	/**
	 * 任务执行流程
	 * @param rootJson
	 */
	private void processSeting(JSONObject rootJson) {
		String paramList=rootJson.getString("param_list");
		List<String> packets=new ArrayList<String>(Arrays.asList(paramList.split(",")));
		if(paramList==null || "".equals(paramList)){
			return;
		}
		// content[0] is the command, content[1] the file name (empty for '//' packets) and
		// content[2] the addr|pwd|... value.
		String[] content=packets.get(0).split("/");
		// Removing the head before sending means the next success after the last packet finds an
		// empty list, and sendToRecord marks the task complete.
		packets.remove(0);
		rootJson.put("param_list", StringUtils.join(packets.toArray(), ","));
		// Each new command starts with the full try budget.
		rootJson.put("cmd_try_times", rfnParams.getMaxTryTimes());
		JSONObject fieldJson=new JSONObject();
		fieldJson.put("head", rootJson.getString("type"));
		// A fresh cmd code per command lets execute and sendToCmd tell its results apart from
		// older ones.
		fieldJson.put("cmd",CodeUtil.getCmdCode());
		fieldJson.put("field", content[0]+"W");
		fieldJson.put("value", content[2]);
		String fileName=content[1];
		if(fileName!=null && !"".equals(fileName)){
			fieldJson.put("file_name", fileName);
			String fileText=rootJson.getString(fileName);
			if(fileText==null){
				fileText="";
			}
			fieldJson.put("file_text", fileText);
		}
		sendToCmd(rootJson, fieldJson);
	}

	/**
	 * 任务失败重发处理，所有发送都是异步处理，不能影响主线程
	 * @param rootJson
	 * @param errCode
	 */
	private void failProcess(JSONObject rootJson, Integer errCode) {
		// With a budget of 3, the command is resent after failures at 3, 2 and 1. The failure at 0
		// is recorded as finished by execute and stops here, so a command is sent at most four
		// times.
		Integer cmdTryTimes=rootJson.getInteger("cmd_try_times");
		if(cmdTryTimes<=0){
			logger.debug("The task is finished."+rootJson.getString("id"));
			return;
		}
		rootJson.put("cmd_try_times", cmdTryTimes-1);
		InheThreadPool.threadPool.submit(new Runnable() {
			@Override
			public void run() {
				try {
					// The delay in seconds comes from maxTryCycle keyed by the error code, falling
					// back to key 0.
					Integer delay=rfnParams.getMaxTryCycle().get(errCode);
					if(delay==null){
						delay=rfnParams.getMaxTryCycle().get(0);
					}
					Thread.sleep(delay * 1000);
					// Resending the current field_json keeps its cmd code, so the check in
					// sendToCmd passes unless the task was stopped or replaced meanwhile.
					sendToCmd(rootJson, rootJson.getJSONObject("field_json"));
				} catch (Exception e) {
					logger.error(e.toString());
				}
			}
		});
	}
	
	/**
	 * 发送到CMD
	 * @param rootJson
	 * @param fieldJson
	 */
	private void sendToCmd(JSONObject rootJson, JSONObject fieldJson) {
		// lastField is null only for a task's first command. After that, the stored task must
		// still carry the same cmd code; otherwise it was finished, stopped or replaced, and
		// nothing is sent.
		JSONObject lastField=rootJson.getJSONObject("field_json");
		JSONObject running=JSONObject.parseObject(redisTemplate.getValue(NET_WORK+rootJson.getString("device_address")));
		if(lastField!=null && (running==null || !lastField.getString("cmd").equals(running.getJSONObject("field_json").getString("cmd")))){
			logger.debug("The task is not running."+rootJson.getString("id"));
			return;
		}
		rootJson.put("field_json", fieldJson);
		String dev=rootJson.getString("device_address");
		String nwKey = NET_WORK+dev;
		// The whole task, with its remaining packets, try budget and step, is saved before sending
		// so execute can reload it when the result arrives. The one-day expiry clears abandoned
		// tasks.
		redisTemplate.set(nwKey, rootJson.toString(), 1L, TimeUnit.DAYS);
		String scheme=rootJson.getString("device_id");
		sendCmdProxy.send0060(dev, scheme, fieldJson);
	}
	
	/**
	 * 发送到RECORD
	 * @param logType
	 * @param rootJson
	 * @param cmdResult
	 * @param finish
	 */
	private void sendToRecord(String logType, JSONObject rootJson, JSONObject cmdResult, String finish) {
		String source=rootJson.getString("source");
	    String type=rootJson.getString("type");
	    String id=rootJson.getString("id");
	    String paramList=rootJson.getString("param_list");
	    Integer total=rootJson.getInteger("total_cmd");
	    Integer prog=0;
	    // An empty list means the last command was answered: progress is 100, and the task
	    // finishes unless that result failed.
	    if(paramList==null || "".equals(paramList)){
	    	prog=100;
	    	if(cmdResult==null || "S".equals(cmdResult.getString("result"))){
	    		finish="Y";
	    	}
	    }else{
	    	String[] packets=paramList.split(",");
	    	// For example, a total of 5 with 2 left gives (5-2)/5*100 = 60.
	    	double temp=((double)(total-packets.length))/total*100;
	    	prog = (int) temp;
	    }
	    Integer tryTimes=rootJson.getInteger("cmd_try_times");
	    // A failure with no tries left also finishes the task.
	    if(tryTimes!=null && tryTimes==0 && (cmdResult==null || !"S".equals(cmdResult.getString("result")))){
	    	finish="Y";
	    }
	    Integer step=rootJson.getInteger("step");
	    if(step==null){
	    	step=0;
	    }
	    // step counts records for this task and is persisted by the next sendToCmd.
	    rootJson.put("step", step+1);
	    String params=rootJson.getString("field_json");
	    String result="S";
	    String data=null;
	    if(cmdResult!=null){
	    	result=cmdResult.getString("result");//是否成功
	    	data=cmdResult.toString();
	    }
		// Deleting the entry ends the task for execute, stop and sendToCmd.
		if("Y".equals(finish)){
			String key = NET_WORK + rootJson.getString("device_address");
			redisTemplate.delete(key);
		}
		String message=logType;
		// On failure, the message is the full result JSON instead of the log type.
		if(!"S".equals(result)){
			message=data;
		}
	    sendCmdProxy.send0064(source, type, id, prog, step, finish, logType, message, params, "Y", result, data);
	}
	
}
