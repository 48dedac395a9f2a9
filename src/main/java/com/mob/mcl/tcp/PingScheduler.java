/*
 * Lazily created singleton that keeps pinging going through one-shot alarms. register attaches a
 * PingReceiver for the ping action on the app context. Each scheduleAlarm call replaces any
 * pending alarm with one that fires pingInterval seconds later. PingTask calls scheduleAlarm again
 * after every ping round, which is what repeats the cycle.
 */
package com.mob.mcl.tcp;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.SystemClock;

import com.mob.MobSDK;
import com.mob.mcl.log.Logger;
import com.mob.tools.utils.ReflectHelper;

public class PingScheduler {
    /**
     * volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile PingScheduler instance;
    private BroadcastReceiver receiver;
    private Context context;
    private PendingIntent pendingIntent;

    public static PingScheduler getInstance() {
        if (instance == null) {
            synchronized (PingScheduler.class) {
                if (instance == null) {
                    instance = new PingScheduler();
                }
            }
        }
        return instance;
    }

    private PingScheduler() {
        receiver = createReceiver();
        context = MobSDK.getContext();
    }

    private BroadcastReceiver createReceiver() {
        return new PingReceiver(this);
    }

    public PingScheduler register() {
        try {
            // Registration goes through reflection on the context; a failure is only logged and
            // the instance is still returned for chaining.
            ReflectHelper.invokeInstanceMethod(context, "registerReceiver",
                    new Object[]{receiver, new IntentFilter("com.mob.mcl.intent.PING")},
                    new Class[]{BroadcastReceiver.class, IntentFilter.class});
        } catch (Throwable t) {
            Logger.getInstance().error(t);
        }
        return this;
    }

    public void scheduleAlarm() {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancelling first keeps a single alarm pending.
        if (pendingIntent != null) {
            am.cancel(pendingIntent);
        }

        Intent intent = new Intent("com.mob.mcl.intent.PING");
        intent.setPackage(context.getPackageName());
        // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent identity on every
        // call, which is what cancel matches.
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // pingInterval is in seconds; e.g. 60 gives a trigger 60000 ms from now on the
        // elapsed-realtime clock, which keeps counting while the device sleeps.
        long intervalMillis = TcpClient.getInstance().pingInterval * 1000L;
        long triggerAtTime = SystemClock.elapsedRealtime() + intervalMillis;
        int version = Build.VERSION.SDK_INT;
        // API 23+ uses setExactAndAllowWhileIdle so the alarm can fire in Doze; 19–22 need
        // setExact because set is inexact there; older set is exact.
        if (version >= Build.VERSION_CODES.M) {
            am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, pendingIntent);
        } else if (version >= Build.VERSION_CODES.KITKAT) {
            am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, pendingIntent);
        } else {
            am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, pendingIntent);
        }
    }
}
