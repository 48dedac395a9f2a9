/*
 * Runs one ping round. A successful ping just rearms the alarm; otherwise the client is started if
 * needed, asked to reconnect, and the alarm is rearmed anyway, so pinging continues after
 * failures.
 */
package com.mob.mcl.tcp;

import com.mob.mcl.log.Logger;

class PingTask implements Runnable {
    final PingReceiver receiver;

    PingTask(PingReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void run() {

        // isConnected is checked first, so no ping is attempted without a live connection.
        if (TcpClient.getInstance().isConnected() && TcpClient.getInstance().sendPing(2000, 0)) {
            Logger.getInstance().debug("tcp send ping success ");
            receiver.scheduler.scheduleAlarm();
        } else {
            PingScheduler scheduler = receiver.scheduler;
            if (scheduler != null) {
                if (!TcpClient.getInstance().isStarted()) {
                    TcpClient.getInstance().start();
                }
                TcpClient.getInstance().reconnect(5000);
                scheduler.scheduleAlarm();
            }
        }
    }
}
