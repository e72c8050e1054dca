/*
 * Defines string constants for Redis key names, and each value matches its field name.
 */
package com.syviren.redis;

/**
 * Holds only static constants, so callers use the class name directly and need no instance.
 */
public class RedisKeyParam {

    /**
     * CRW_CMD KEY
     */
    public static final String CRW_CMD = "CRW_CMD";

    /**
     * 任务锁
     */
    public static final String TASK_LOCK = "TASK_LOCK";

    /**
     * CRW_TRY_CMD
     */
    public static final String CRW_TRY_CMD = "CRW_TRY_CMD";
    /**
     * CRW_CMD_DEBUG
     */
    public static final String CRW_CMD_DEBUG = "CRW_CMD_DEBUG";
    /**
     * NET_WORK
     */
    public static final String NET_WORK = "NET_WORK";
    /**
     * 升级任务
     */
    public static final String UPGRADE_TASK = "UPGRADE_TASK";
}
