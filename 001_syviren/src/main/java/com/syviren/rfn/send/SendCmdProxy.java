/*
 * Forwards device commands and step reports, unchanged, to SendCmd0060 and SendCmd0064. The
 * networking service thus needs one injected dependency for both message types.
 */
package com.syviren.rfn.send;

import com.alibaba.fastjson.JSONObject;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 发送代理
 *
 */
@Component
public class SendCmdProxy {
    @Autowired
    SendCmd0060 sendCmd0060;
    @Autowired
    SendCmd0064 sendCmd0064;

    public void send0060(String dev, String scheme, JSONObject fieldJson) {
        this.sendCmd0060.send(dev, scheme, fieldJson);
    }

    /**
     * All twelve arguments are positional and many are Strings, so their order must match
     * SendCmd0064.send exactly.
     */
    public void send0064(String source, String type, String id, Integer prog, Integer step, String finish, String field, String des, String params, String imp, String result, String data) {
        this.sendCmd0064.send(source, type, id, prog, step, finish, field, des, params, imp, result, data);
    }
}
