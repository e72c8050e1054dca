/*
 * Binds the properties under the rfn prefix to boxed fields through the setters, and the
 * networking service reads them for waits, packet sizes and retry limits. A property left unset
 * reads back as null.
 */
package com.syviren.rfn.config;

import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 配置类
 *
 */
@Component
@ConfigurationProperties(prefix = "rfn")
public class RfnParams {
    /**
     * Seconds that processNetWork3 sleeps after points are cleared, before it adds new ones.
     */
    private Integer waitClearPoint;
    private Integer waitSinglePoint;
    /**
     * Group size passed to NetworkUtil.packetParamList when it builds the check queries that run
     * after networking.
     */
    private Integer checkPointCount;
    /**
     * Size passed to NetworkUtil.packetPoint when it splits the meters into upload packets.
     */
    private Integer addPointCount;
    private Integer broadMaxTimes;
    private Integer broadSingleCount;
    private Integer levelSingleCount;
    /**
     * Retry budget stored as cmd_try_times when a task starts and again after every successful
     * step.
     */
    private Integer maxTryTimes;
    /**
     * Retry delay in seconds, keyed by the device's error code. The entry for key 0 gives the
     * delay for any code that has no entry of its own.
     */
    private Map<Integer, Integer> maxTryCycle;

    public Integer getWaitClearPoint() {
        return this.waitClearPoint;
    }

    public void setWaitClearPoint(Integer waitClearPoint) {
        this.waitClearPoint = waitClearPoint;
    }

    public Integer getWaitSinglePoint() {
        return this.waitSinglePoint;
    }

    public void setWaitSinglePoint(Integer waitSinglePoint) {
        this.waitSinglePoint = waitSinglePoint;
    }

    public Integer getCheckPointCount() {
        return this.checkPointCount;
    }

    public void setCheckPointCount(Integer checkPointCount) {
        this.checkPointCount = checkPointCount;
    }

    public Integer getAddPointCount() {
        return this.addPointCount;
    }

    public void setAddPointCount(Integer addPointCount) {
        this.addPointCount = addPointCount;
    }

    public Integer getBroadMaxTimes() {
        return this.broadMaxTimes;
    }

    public void setBroadMaxTimes(Integer broadMaxTimes) {
        this.broadMaxTimes = broadMaxTimes;
    }

    public Integer getBroadSingleCount() {
        return this.broadSingleCount;
    }

    public void setBroadSingleCount(Integer broadSingleCount) {
        this.broadSingleCount = broadSingleCount;
    }

    public Integer getLevelSingleCount() {
        return this.levelSingleCount;
    }

    public void setLevelSingleCount(Integer levelSingleCount) {
        this.levelSingleCount = levelSingleCount;
    }

    public Integer getMaxTryTimes() {
        return this.maxTryTimes;
    }

    public void setMaxTryTimes(Integer maxTryTimes) {
        this.maxTryTimes = maxTryTimes;
    }

    public Map<Integer, Integer> getMaxTryCycle() {
        return this.maxTryCycle;
    }

    public void setMaxTryCycle(Map<Integer, Integer> maxTryCycle) {
        this.maxTryCycle = maxTryCycle;
    }
}
