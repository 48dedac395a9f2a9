/*
 * Shares one scheduler whose single thread runs submitted tasks one after another, never two at
 * once.
 */
package com.mob.mcl.core;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * 后台任务调度器，ping与重连任务依次在其线程上执行
 */
public class BackgroundTasks {
    public static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
}
