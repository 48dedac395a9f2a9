/*
 * Receives the ping alarm broadcast and hands a PingTask to the background scheduler to run at
 * once, keeping the network work off the broadcast thread.
 */
package com.mob.mcl.tcp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mob.mcl.core.BackgroundTasks;

import java.util.concurrent.TimeUnit;

/**
 * ping闹钟广播接收者
 */
class PingReceiver extends BroadcastReceiver {
    final PingScheduler scheduler;

    PingReceiver(PingScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Ignores null intents and, when a context is given, intents whose package differs from
        // this app's; PingScheduler sets that package on its own intent.
        if (intent == null || (context != null && !context.getPackageName().equals(intent.getPackage()))) {
            return;
        }
        if ("com.mob.mcl.intent.PING".equals(intent.getAction())) {
            BackgroundTasks.scheduler.schedule(new PingTask(this), 0L, TimeUnit.SECONDS);
        }
    }
}
