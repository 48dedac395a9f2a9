/*
 * Drives the client end to end. It configures the singleton, arms the ping alarm, connects and
 * sends two code-100 requests, printing the answer matched to each. It then fires the ping alarm
 * by hand through Robolectric's shadow AlarmManager and idles to watch pushes and the next alarm.
 */
package com.mob.mcl;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import com.mob.mcl.tcp.ConnectionListener;
import com.mob.mcl.tcp.Packet;
import com.mob.mcl.tcp.TcpClient;
import com.mob.mcl.tcp.TcpConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.TimeUnit;

/**
 * What an app does with the library, run against the stand-in server:
 * mvn -q test -Dtest=Example -Dport=9000 (and -Dhost=... for another host than 127.0.0.1).
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        // This routes android.util.Log output, including Logger's MCL lines, to the console.
        ShadowLog.stream = System.out;
        TcpClient client = TcpClient.getInstance();
        client.host = System.getProperty("host", "127.0.0.1");
        client.port = Integer.getInteger("port", 9000);
        client.listener = new ConnectionListener() {
            @Override
            public void onPacket(TcpConnection connection, Packet packet) {
                System.out.println("push " + packet.code + ": " + packet.content);
            }
        };
        // start comes first so that an alarm exists for peekNextScheduledAlarm further down.
        client.start();
        // reconnect is synchronous, so the state printed next is final. A failed connect is only
        // logged and prints false.
        client.reconnect(5000);
        System.out.println("connected: " + client.isConnected());
        for (String content : new String[]{"hello", "你好"}) {
            // awaitResponse blocks for up to 5 s for the answer carrying this request's sequence.
            Packet answer = client.sender.send(new Packet(100, content)).awaitResponse(5, TimeUnit.SECONDS);
            System.out.println("answer to " + content + " (sequence " + answer.sequence + "): " + answer.content);
        }

        // The host's part: the ping alarm that start() set goes off.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ALARM_SERVICE));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // Firing the alarm only queues the broadcast; idling the main looper delivers it to the
        // ping receiver.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("waiting 15 s for pushes");
        // Keeps the test running so that lines typed into the server arrive as pushes in the
        // meantime.
        Thread.sleep(15000);
        // Trigger times are on the elapsed-realtime clock, so subtracting now gives the delay. For
        // example, a trigger 60000 ms ahead prints 60.
        long next = alarms.peekNextScheduledAlarm().getTriggerAtMs() - SystemClock.elapsedRealtime();
        System.out.println("next ping alarm in " + next / 1000 + " s");
    }
}
