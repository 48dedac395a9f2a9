/*
 * Models one framed message: a 17-byte header (marker byte 1, int content length, int code, long
 * sequence) followed by that many content bytes. It also decodes a run of such frames from a
 * ByteBuffer. The public constructor derives the length from the content and leaves the sequence
 * at 0 so PacketSender can assign one. The package constructor takes all four header values as
 * read off the wire.
 */
package com.mob.mcl.tcp;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class Packet implements Serializable {
    public final int length;//内容长度
    public final int code;//数据包标识
    public long sequence;//包序号,用于与请求对应
    public String content;//内容JSON

    /**
     * 构造一个Packet，包序号不需指定，由{@link PacketSender}分配，用于请求数据包
     *
     * @param code    数据包标识
     * @param content 内容JSON
     */
    public Packet(int code, String content) {
        // Length is the UTF-8 byte count, not the char count, e.g. "é" gives 2; null content gives
        // 0.
        this(null == content ? 0 : content.getBytes(Charset.forName("UTF-8")).length, code, 0, content);
    }

    /**
     * 构造一个Packet，用于TcpConnection反序列化请求包
     *
     * @param length   内容长度
     * @param code     数据包标识
     * @param sequence 包序号,用于与请求对应
     * @param content  内容JSON
     */
     Packet(int length, int code, long sequence, String content) {
        this.length = length;
        this.code = code;
        this.sequence = sequence;
        this.content = content;
    }

    // 从二进制数据中读取消息对象列表
     public static List<Packet> parseList(ByteBuffer buffer) {
        List<Packet> packets = new ArrayList<Packet>();
        // 17 = 1 marker + 4 length + 4 code + 8 sequence; fewer remaining bytes cannot hold a
        // header, so parsing stops.
        while ((buffer.remaining() >= 17)) {
            Packet packet = null;
            // The marker byte is consumed whether or not it matches; a marker other than 1 or a
            // code above 9999 leaves packet null and ends the loop.
            if (buffer.get() == (byte) 1) {
                int length = buffer.getInt();
                int code = buffer.getInt();
                if (code <= 9999) {
                    long sequence = buffer.getLong();
                    packet = new Packet(length, code, sequence, null);
                }
            }

            // 读取内容
            if (null != packet && packet.length > 0) {
                // An incomplete body ends parsing, but its header bytes are already consumed, so
                // callers count consumed bytes from the returned list rather than from the buffer
                // position.
                if (packet.length > buffer.remaining()) {
                    packet = null;
                } else {
                    byte[] bytes = new byte[packet.length];
                    buffer.get(bytes);
                    packet.content = new String(bytes);
                }
            }

            // 无效的包，停止解析
            if (null == packet) {
                break;
            }

            packets.add(packet);
        }

        // Packets whose length is 0 keep null content.
        return packets;
    }
}
