/*
 * Exposes the instance.id property; no default is given, so startup needs that property set.
 */
package com.syviren.build.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 服务实例标识
 */
@Component
public class InstanceIdConfig {

    @Value("${instance.id}")
    private String instanceId;

    public String getInstanceId() {
        return this.instanceId;
    }
}
