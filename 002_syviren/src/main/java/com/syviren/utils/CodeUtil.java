/*
 * Builds identifiers: dashless random UUIDs for command and message keys, and a counter code for
 * file names.
 */
package com.syviren.utils;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 生成唯一编码
 */
public class CodeUtil {

    private static final AtomicLong FILE_SEQ = new AtomicLong(System.currentTimeMillis());

    /**
     * 命令编码，$0061按此匹配$0060
     */
    public static String getCmdCode() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * MQ消息KEY
     */
    public static String getMqCode() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * 文件编码，用于集中器文件名，只含数字和大写字母
     */
    public static String getFileCode() {
        // The counter is seeded with class-load time in milliseconds, printed in base 36 and
        // uppercased, e.g. 35 gives "Z" and 36 gives "10".
        return Long.toString(FILE_SEQ.incrementAndGet(), 36).toUpperCase();
    }
}
