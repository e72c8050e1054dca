/*
 * One static cached pool shared by callers: it adds threads on demand and reuses idle ones.
 */
package com.syviren.build.config;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 公共线程池，用于延时重发和等待
 */
public class InheThreadPool {

    public static final ExecutorService threadPool = Executors.newCachedThreadPool();
}
