/*
 * Contract for a handler that takes a parsed message body and returns a string.
 */
package com.syviren.build.rocketmq;

import com.alibaba.fastjson.JSONObject;

/**
 * 消息处理，bean名称为subscribeCmd加命令号，如subscribeCmd0062
 */
public interface IMessageProcessorCmd {

    String process(JSONObject msgBody);
}
