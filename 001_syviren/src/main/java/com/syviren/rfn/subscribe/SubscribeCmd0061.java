/*
 * Handles a batch of command results. For each element, the head up to the first '/' picks the
 * service whose execute continues that task; 00 goes to the setting task, whose commands carry the
 * task type as their head. Each element runs in its own try, so an unknown type or a failing
 * handler is only logged and the rest of the batch still runs. Type 21 is accepted and ignored,
 * and the method returns "0" in every case that reaches the end.
 */
package com.syviren.rfn.subscribe;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syviren.build.exception.InheExceptionBase;
import com.syviren.build.rocketmq.IMessageProcessorCmd;
import com.syviren.exception.ErrCode;
import com.syviren.rfn.service.NetworkInhePlc;
import com.syviren.rfn.service.NetworkInhePlcDlms;
import com.syviren.rfn.service.NetworkInheRf;
import com.syviren.rfn.service.NetworkKaifaPlc;
import com.syviren.rfn.service.NetworkWsPlc;
import com.syviren.rfn.service.SetingInhe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SubscribeCmd0061 implements IMessageProcessorCmd {

	private static final Logger logger = LoggerFactory.getLogger(SubscribeCmd0061.class);
	
	@Autowired
	SetingInhe setingInhe;
	@Autowired
	NetworkInhePlc networkInhePlc;
	@Autowired
	NetworkInheRf networkInheRf;
	@Autowired
	NetworkInhePlcDlms networkInhePlcDlms;
	@Autowired
	NetworkKaifaPlc networkKaifaPlc;
	@Autowired
	NetworkWsPlc networkWsPlc;
	
	@Override
	public String process(JSONObject msgBody) {
		
		logger.debug(msgBody.toString());
		
		JSONArray content = msgBody.getJSONArray("content");
		
		for (int i = 0; i < content.size(); i++) { 
			
			JSONObject cmd = content.getJSONObject(i);
			
			try{
				String type=cmd.getString("head").split("/")[0];
				//设置任务
				if("00".equals(type)){
					setingInhe.execute(cmd);
				//Inhe PLC组网
				}else if("10".equals(type)){
					networkInhePlc.execute(cmd);
				//Inhe RF组网
				}else if("11".equals(type)){
					networkInheRf.execute(cmd);
				//Inhe PLC DLMS组网
				}else if("12".equals(type)){
					networkInhePlcDlms.execute(cmd);
				//Kaifa PLC组网
				}else if("20".equals(type)){
					networkKaifaPlc.execute(cmd);
				//不处理
				}else if("21".equals(type)){
					
				//WS PLC组网
				}else if("22".equals(type)){
					networkWsPlc.execute(cmd);
				}else{
					// Thrown only so the catch below logs it and moves on to the next element.
					throw new InheExceptionBase(ErrCode.RFN_TYPE_UNKNOW, "type is unkonw.");
				}
			}catch(Exception e){
				logger.error("exec task fail."+e.toString());
			}
		} 
		return "0";
	}
	
	
}
