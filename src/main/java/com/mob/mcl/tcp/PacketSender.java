/*
 * Writes request packets to the socket of the current TcpConnection. Each send first registers a
 * ResponseFuture under the packet's sequence in that connection's pendingRequests, so the reader
 * thread can complete it when a reply with the same sequence arrives. The connection field must be
 * set before send is called.
 */
package com.mob.mcl.tcp;

import com.mob.mcl.log.Logger;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 数据包投送器，用于向当前TcpConnection连接对应的远端服务器发送请求数据包
 */
public class PacketSender {
    final ConnectionListener listener;
    /**
     * First value handed out is 1, so a sequence of 0 keeps meaning "not yet assigned".
     */
    final AtomicLong idCounter = new AtomicLong();
    TcpConnection connection;

    public PacketSender(ConnectionListener listener) {
        this.listener = listener;
    }

    /**
     * 向当前TcpConnection连接的远端服务器发送请求数据包
     *
     * @param packet 请求数据包
     * @return 返回请求数据包响应Future，用于取得响应
     */
    public ResponseFuture send(Packet packet) {
        if (packet.sequence == 0) {
            packet.sequence = idCounter.incrementAndGet();
        }

        ResponseFuture future = new ResponseFuture();
        // Registered before writing so a fast reply finds its future; locked because the reader
        // thread walks this map.
        synchronized (connection.pendingRequests) {
            connection.pendingRequests.put(future, packet.sequence);
        }

        try {
            OutputStream os = connection.socket.getOutputStream();
            // Size matches the header plus body only because packet.length is the UTF-8 content
            // length, as the public Packet constructor computes it.
            ByteBuffer packetBuffer = ByteBuffer.allocate(17 + packet.length);
            packetBuffer.put((byte) 1);
            packetBuffer.putInt(packet.length);
            packetBuffer.putInt(packet.code);
            packetBuffer.putLong(packet.sequence);
            if (null != packet.content) {
                packetBuffer.put(packet.content.getBytes(Charset.forName("UTF-8")));
            }

            os.write(packetBuffer.array());
            os.flush();
            return future;
        } catch (Throwable t) {
            Logger.getInstance().error(t);

            // On a write failure the caller gets null, while the future stays in pendingRequests
            // until the connection clears it.
            return null;
        }
    }
}
