/*
 * host and port must be set before reconnect, which builds the socket itself. reconnect does not
 * keep the new TcpConnection; the sender's current connection is set only through
 * onConnectionCreated. isConnected reads that connection's running flag, so a closed connection
 * stays referenced but counts as down. sendPing sends code-1 packets through the same sender.
 */
package com.mob.mcl.tcp;

import com.mob.mcl.log.Logger;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

/**
 * Process-wide singleton that holds the one connection to the server: it creates each
 * TcpConnection, hands it to the sender, keeps it alive with the ping alarm and hands server
 * pushes on to the app's listener.
 */
public class TcpClient implements ConnectionListener {
    /**
     * volatile is required for the double-checked locking below, so that no thread sees a
     * half-built instance.
     */
    private static volatile TcpClient instance;
    public final PacketSender sender = new PacketSender(this);
    public String host;
    public int port;
    public int pingInterval = 60;//ping间隔，单位秒
    public ConnectionListener listener;//接收服务器推送
    /**
     * Only start sets this, and nothing here clears it.
     */
    private volatile boolean started;

    public static TcpClient getInstance() {
        if (instance == null) {
            synchronized (TcpClient.class) {
                if (instance == null) {
                    instance = new TcpClient();
                }
            }
        }
        return instance;
    }

    private TcpClient() {
    }

    public boolean isStarted() {
        return started;
    }

    // 开启ping闹钟
    public void start() {
        started = true;
        // start only arms the alarm and does not connect; callers still call reconnect.
        PingScheduler.getInstance().register().scheduleAlarm();
    }

    public boolean isConnected() {
        // This reads the field once, so the null check and running.get() see the same connection
        // even if a concurrent reconnect swaps it.
        TcpConnection connection = sender.connection;
        return connection != null && connection.running.get();
    }

    // 关闭当前连接并建立新连接
    public synchronized void reconnect(int timeoutMillis) {
        if (sender.connection != null) {
            sender.connection.close(false);
        }
        try {
            Socket socket = new Socket();
            // Any failure, such as a refused connection, a timeout or a null host, is only logged.
            // The old connection stays closed, so callers check isConnected.
            socket.connect(new InetSocketAddress(host, port), timeoutMillis);
            new TcpConnection(socket, this);
        } catch (Throwable t) {
            Logger.getInstance().error(t);
        }
    }

    // 发送ping包，retries次重试内收到响应则返回true
    public boolean sendPing(int timeoutMillis, int retries) {
        // This makes retries + 1 attempts, each waiting up to timeoutMillis. For example,
        // sendPing(100, 1) makes two attempts of about 100 ms. A negative retries makes no attempt
        // and returns false.
        for (int i = 0; i <= retries; i++) {
            try {
                // A null future, a timeout or any thrown error counts as a failed attempt; thrown
                // errors are logged.
                ResponseFuture future = sender.send(new Packet(1, null));
                if (future != null && future.awaitResponse(timeoutMillis, TimeUnit.MILLISECONDS) != null) {
                    return true;
                }
            } catch (Throwable t) {
                Logger.getInstance().error(t);
            }
        }
        return false;
    }

    void onConnectionCreated(TcpConnection connection) {
        sender.connection = connection;
    }

    @Override
    public void onPacket(TcpConnection connection, Packet packet) {
        // When listener is null, pushes are dropped.
        if (listener != null) {
            listener.onPacket(connection, packet);
        }
    }
}
