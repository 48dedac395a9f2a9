/*
 * Runs the client under Robolectric against a PushServer on a free loopback port, or against a raw
 * ServerSocket that the test drives byte by byte. Each test resets the TcpClient and PingScheduler
 * singletons by reflection, then checks connecting, matching of answers by sequence, push
 * delivery, frame parsing of split and junk bytes, timeouts, the ping alarm cycle and recovery
 * after resets, local closes and normal end of stream. Pushes collect in a blocking queue that is
 * polled with timeouts, so a missing push fails the test instead of hanging it.
 */
package com.mob.mcl.tcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.mob.mcl.core.BackgroundTasks;

import mclserver.PushServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

@RunWith(RobolectricTestRunner.class)
public class TcpClientTest {
    PushServer server;
    TcpClient client;
    final BlockingQueue<Packet> pushes = new LinkedBlockingQueue<Packet>();

    @Before
    public void setUp() throws Exception {
        // The singletons outlive a test in a shared sandbox; each test starts from new ones.
        for (Class<?> c : new Class<?>[]{TcpClient.class, PingScheduler.class}) {
            // Both classes must keep a static field named instance, or setUp throws
            // NoSuchFieldException.
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // Port 0 lets the system choose a free port, which getPort reads back.
        server = new PushServer(0);
        client = TcpClient.getInstance();
        client.host = "127.0.0.1";
        client.port = server.getPort();
        client.listener = new ConnectionListener() {
            @Override
            public void onPacket(TcpConnection connection, Packet packet) {
                pushes.add(packet);
            }
        };
    }

    @After
    public void tearDown() throws Exception {
        if (client.sender.connection != null) {
            client.sender.connection.close(false);
        }
        server.drop();
    }

    @Test
    public void bringsTheClientUp() {
        client.start();
        client.reconnect(5000);
        assertTrue(client.isStarted());
        assertTrue(client.isConnected());
    }

    @Test
    public void matchesEachResponseToItsRequest() throws Exception {
        client.reconnect(5000);
        // On a fresh client these requests get sequences 1 and 2. The server answers with the
        // content reversed, so "abc" comes back as "cba" and "中文" as "文中".
        ResponseFuture first = client.sender.send(new Packet(100, "abc"));
        ResponseFuture second = client.sender.send(new Packet(101, "中文"));
        // The second answer is awaited first, which shows that answers are matched by sequence
        // rather than by arrival order.
        Packet answer = second.awaitResponse(5, TimeUnit.SECONDS);
        assertEquals(101, answer.code);
        assertEquals(2, answer.sequence);
        assertEquals("文中", answer.content);
        assertEquals("cba", first.get().content);

        // Requests sent from several threads while the reader completes others are each answered.
        ExecutorService threads = Executors.newFixedThreadPool(4);
        List<Future<Object>> runs = new ArrayList<Future<Object>>();
        for (int t = 0; t < 4; t++) {
            runs.add(threads.submit(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    // This runs 4 × 200 = 800 requests concurrently, each needing its own answer
                    // within 5 s. run.get() rethrows any failure wrapped in ExecutionException.
                    for (int i = 0; i < 200; i++) {
                        client.sender.send(new Packet(100, "abc")).awaitResponse(5, TimeUnit.SECONDS);
                    }
                    return null;
                }
            }));
        }
        for (Future<Object> run : runs) {
            run.get();
        }
        threads.shutdown();
    }

    @Test
    public void handsPushesToTheListener() throws Exception {
        client.reconnect(5000);
        // The ping round trip ensures the server has accepted and listed this socket before push,
        // which otherwise could reach no client.
        assertTrue(client.sendPing(5000, 0));
        server.push("news");
        Packet push = pushes.poll(5, TimeUnit.SECONDS);
        assertEquals(9001, push.code);
        assertEquals("news", push.content);
    }

    /**
     * The header is 1 marker + 4 length + 4 code + 8 sequence = 17 bytes. For example, "中" is 3
     * UTF-8 bytes, which gives a 20-byte frame.
     */
    static byte[] frame(int code, long sequence, String content) {
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(17 + bytes.length).put((byte) 1).putInt(bytes.length).putInt(code)
                .putLong(sequence).put(bytes).array();
    }

    @Test
    public void parsesFrames() {
        ByteBuffer buffer = ByteBuffer.allocate(200);
        // This holds frames of 18 and 20 bytes, then the first 20 of the 24-byte "partial" frame:
        // a full header but only 3 of 7 content bytes. Only two packets come back, and length
        // counts bytes (3 for "中").
        buffer.put(frame(1, 1, "a")).put(frame(2, 2, "中")).put(frame(3, 3, "partial"), 0, 20).flip();
        List<Packet> packets = Packet.parseList(buffer);
        assertEquals(2, packets.size());
        assertEquals(3, packets.get(1).length);
        assertEquals("中", packets.get(1).content);

        buffer = ByteBuffer.allocate(200);
        buffer.put(frame(1, 1, "a")).put(frame(10000, 2, "b")).put(frame(3, 3, "c")).flip();
        // With a code-10000 frame second, only the first packet is returned, even though the frame
        // after it is well formed.
        assertEquals(1, Packet.parseList(buffer).size());
    }

    // A peer that the test writes to and reads from by hand.
    Socket connectToRawPeer() throws Exception {
        // With a backlog of 1, the client's connect completes before accept is called.
        ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // This changes the singleton's port, so later reconnects in the same test go to this peer.
        client.port = peer.getLocalPort();
        client.reconnect(5000);
        return peer.accept();
    }

    @Test
    public void readerSplitsBytesIntoFrames() throws Exception {
        OutputStream out = connectToRawPeer().getOutputStream();
        byte[] second = frame(9002, 0, "二");
        // 2 junk bytes, the 20-byte "one" frame and the first 10 of the 20-byte "二" frame fill
        // exactly 32 bytes. The reader must skip the junk, deliver "one" and hold the partial
        // header until its rest arrives.
        out.write(ByteBuffer.allocate(32).put(new byte[]{0, 5}).put(frame(9001, 0, "one")).put(second, 0, 10).array());
        out.flush();
        assertEquals("one", pushes.poll(5, TimeUnit.SECONDS).content);
        out.write(second, 10, second.length - 10);
        out.flush();
        assertEquals("二", pushes.poll(5, TimeUnit.SECONDS).content);
    }

    @Test
    public void failsWithoutAnAnswer() throws Exception {
        connectToRawPeer();
        try {
            // The raw peer never answers, so awaitResponse throws TimeoutException after 100 ms.
            client.sender.send(new Packet(1, "x")).awaitResponse(100, TimeUnit.MILLISECONDS);
            fail();
        } catch (TimeoutException expected) {
        }
        // Both 100 ms attempts time out.
        assertFalse(client.sendPing(100, 1));
    }

    /**
     * On the single scheduler thread, a no-op finishing means every task that was already due has
     * run; tasks delayed into the future are not waited for.
     */
    static void drainBackgroundTasks() throws Exception {
        BackgroundTasks.scheduler.submit(new Runnable() {
            @Override
            public void run() {
            }
        }).get(10, TimeUnit.SECONDS);
    }

    @Test
    public void pingsOnTheAlarm() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        new PingReceiver(PingScheduler.getInstance())
                .onReceive(context, new Intent("com.mob.mcl.intent.PING").setPackage("other.app"));
        drainBackgroundTasks();
        // An intent addressed to another package, sent before start, is expected to leave no alarm
        // scheduled.
        assertNull(alarms.peekNextScheduledAlarm());

        client.pingInterval = 30;
        client.start();
        client.reconnect(5000);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // Robolectric's clock does not move by itself, so the 30 s interval gives exactly now +
        // 30000 ms.
        assertEquals(SystemClock.elapsedRealtime() + 30000, alarm.getTriggerAtMs());

        ShadowLog.clear();
        alarms.fireAlarm(alarm);
        // Idling delivers the fired broadcast, and draining lets the ping task finish before the
        // log is checked.
        shadowOf(Looper.getMainLooper()).idle();
        drainBackgroundTasks();
        assertTrue(ShadowLog.getLogsForTag("MCL").toString().contains("tcp send ping success"));
        ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        assertNotNull(next);
        // A fresh alarm must have been scheduled after the ping.
        assertNotSame(alarm, next);
    }

    @Test
    public void reconnectsAfterAReadError() throws Exception {
        client.reconnect(5000);
        assertTrue(client.sendPing(5000, 0));
        TcpConnection dropped = client.sender.connection;
        server.drop();
        // This waits up to 50 × 100 ms = 5 s for the read error to have replaced the connection.
        for (int i = 0; i < 50 && client.sender.connection == dropped; i++) {
            Thread.sleep(100);
        }
        assertTrue(client.sendPing(5000, 0));

        TcpConnection closed = client.sender.connection;
        closed.close(false);
        Thread.sleep(300);
        drainBackgroundTasks();
        // After a local close(false), no replacement is expected even after 300 ms and a drained
        // scheduler.
        assertSame(closed, client.sender.connection);
        assertFalse(client.isConnected());

        // A ping that can't be sent reconnects the client.
        new PingTask(new PingReceiver(PingScheduler.getInstance())).run();
        assertTrue(client.isConnected());

        // A server that ends the stream normally is reconnected to as well.
        Socket peer = connectToRawPeer();
        TcpConnection ended = client.sender.connection;
        // Closing the peer's socket ends the stream normally, with no reset.
        peer.close();
        for (int i = 0; i < 50 && client.sender.connection == ended; i++) {
            Thread.sleep(100);
        }
        assertFalse(ended.running.get());
        assertTrue(client.isConnected());
    }
}
