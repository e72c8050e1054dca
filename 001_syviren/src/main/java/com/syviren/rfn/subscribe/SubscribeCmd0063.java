/*
 * Dispatches a stop request using the same type codes as the start and result handlers, so a task
 * is stopped by the service of its type. No source is added here. SetingInhe's stop, for instance,
 * reloads the stored task by the content's addr, and that task already carries its source. Missing
 * content or an unknown type throws, and type 21 is accepted and does nothing.
 */
package com.syviren.rfn.subscribe;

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
public class SubscribeCmd0063 implements IMessageProcessorCmd {

	private static final Logger logger = LoggerFactory.getLogger(SubscribeCmd0063.class);
	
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
		
		JSONObject content = msgBody.getJSONObject("content");
		
		if(content==null){
			throw new InheExceptionBase(ErrCode.RFN_CONTENT_NULL, "content is null.");
		}
		
		String type=content.getString("type");
		//设置任务
		if("00".equals(type)){
			setingInhe.stop(content);
		//Inhe PLC组网
		}else if("10".equals(type)){
			networkInhePlc.stop(content);
		//Inhe RF组网
		}else if("11".equals(type)){
			networkInheRf.stop(content);
		//Inhe PLC DLMS组网
		}else if("12".equals(type)){
			networkInhePlcDlms.stop(content);
		//Kaifa PLC组网
		}else if("20".equals(type)){
			networkKaifaPlc.stop(content);
		//不处理
		}else if("21".equals(type)){
			
		//WS PLC组网
		}else if("22".equals(type)){
			networkWsPlc.stop(content);
		}else{
			throw new InheExceptionBase(ErrCode.RFN_TYPE_UNKNOW, "type is unkonw.");
		}
		return "0";
	}
	
	
}
