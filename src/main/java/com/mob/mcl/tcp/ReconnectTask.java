/*
 * Runnable that replaces the client's connection with a new one, allowing five seconds to connect.
 */
package com.mob.mcl.tcp;

/**
 * 连接失败后的重连任务
 */
class ReconnectTask implements Runnable {
    final TcpClient client;

    ReconnectTask(TcpClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        client.reconnect(5000);
    }
}
