/*
 * Owns one connected socket. The constructor marks it running, reports itself to the TcpClient
 * listener and starts a daemon reader thread. The reader buffers incoming bytes, decodes frames
 * with Packet.parseList and hands them to dispatchPackets. Server pushes (code 9001 and up) go to
 * the listener. Replies (below 9001) complete the ResponseFuture registered under the same
 * sequence. close acts only once, shutting the socket, clearing pending requests and, when asked,
 * scheduling a ReconnectTask.
 */
package com.mob.mcl.tcp;

import com.mob.mcl.core.BackgroundTasks;
import com.mob.mcl.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class TcpConnection {
    public final ConnectionListener listener;
    final Socket socket;
    public final AtomicBoolean running;
    public SocketAddress remoteAddress;
    /**
     * Weak keys let a future the caller no longer holds drop out without a reply; guarded by the
     * map's own monitor.
     */
    final Map<ResponseFuture, Long> pendingRequests;

    /**
     * 构造函数
     *
     * @param socket 已连接的socket
     */
    public TcpConnection(Socket socket, ConnectionListener listener) {
        pendingRequests = new WeakHashMap<ResponseFuture, Long>();
        running = new AtomicBoolean(false);
        this.socket = socket;
        this.listener = listener;
        this.running.getAndSet(true);
        ((TcpClient) listener).onConnectionCreated(this);
        new ReaderThread("mlp-worker").start();
    }

    // 分发Packet
    void dispatchPackets(List<Packet> packets) {
        for (Packet packet : packets) {
            // Boundary example: code 9001 goes to the listener, code 9000 is treated as a reply.
            if (null != listener && packet.code >= 9001) {
                listener.onPacket(this, packet);
            }

            if (packet.code < 9001) {
                // Locked as in PacketSender.send, which adds to the map from other threads.
                synchronized (pendingRequests) {
                    for (Map.Entry<ResponseFuture, Long> e : pendingRequests.entrySet()) {
                        // Only the first future with a matching sequence is completed; a reply
                        // with no match is dropped.
                        if (e.getValue().equals(packet.sequence)) {
                            ResponseFuture rf = e.getKey();
                            synchronized (rf.latch) {
                                rf.response.set(packet);
                                rf.latch.countDown();
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    class ReaderThread extends Thread {
        final TcpConnection conn;

        public ReaderThread(String name) {
            super(name);
            conn = TcpConnection.this;
            this.setDaemon(true);
        }

        @Override
        public void run() {
            if (null == conn) {
                return;
            }

            try {
                InputStream socketInputStream = conn.socket.getInputStream();
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();

                byte[] chunk = new byte[8096];
                int readCount;
                while (-1 != (readCount = socketInputStream.read(chunk))) {
                    buffer.write(chunk, 0, readCount);
                    // A read shorter than the chunk size is taken as the end of a burst and
                    // triggers parsing; a full 8096-byte read keeps accumulating.
                    if (readCount < 8096) {
                        buffer.flush();
                        byte[] bs = buffer.toByteArray();

                        int from = 0;
                        ByteBuffer packetBuffer = ByteBuffer.wrap(bs);
                        // Skips to the first marker byte; from counts the bytes skipped. With no
                        // marker at all, from equals the array length and parseList returns an
                        // empty list.
                        while (packetBuffer.hasRemaining() && packetBuffer.get() != (byte) 1) {
                            from++;
                        }
                        packetBuffer.position(from);
                        //取得包列表
                        List<Packet> list = Packet.parseList(packetBuffer);
                        //移位数
                        from += list.size() * 17;
                        for (Packet p : list) {
                            from += p.length;
                        }

                        conn.dispatchPackets(list);

                        // Bytes after from, such as a partly received frame, are kept and
                        // completed by later reads.
                        buffer.reset();
                        if ((bs.length - from) > 0) {
                            buffer.write(bs, from, bs.length - from);
                        }
                    }
                }
                // The server ended the stream: close as on a read error, so a reconnect follows.
                conn.close(true);
            } catch (Throwable t) {
                // Errors are logged only when a listener exists; either way close(true) requests a
                // reconnect.
                if (null != listener) {
                    Logger.getInstance().error(t);
                }

                conn.close(true);
            }
        }
    }

    /**
     * 关闭连接
     */
    public void close(boolean connectFailed) {
        // getAndSet lets only the first caller, the reader or any other thread, close the socket
        // and possibly reconnect.
        if (!running.getAndSet(false)) {
            return;
        }
        try {
            socket.close();
            TcpClient client = (TcpClient) listener;
            Logger.getInstance().debug("sc " + connectFailed);
            if (connectFailed) {
                // true schedules an immediate ReconnectTask; false just closes.
                BackgroundTasks.scheduler.schedule(new ReconnectTask(client), 0L, TimeUnit.SECONDS);
            }
        } catch (Throwable ignore) {
        } finally {
            running.getAndSet(false);
            // Dropped futures are not woken; only timed waits on them end.
            synchronized (pendingRequests) {
                pendingRequests.clear();
            }
        }
    }
}
