/*
 * Callback that receives each incoming packet along with the connection that read it.
 */
package com.mob.mcl.tcp;

/**
 * 连接监听者，接收服务器推送的数据包(code 9001及以上)
 */
public interface ConnectionListener {
    void onPacket(TcpConnection connection, Packet packet);
}
