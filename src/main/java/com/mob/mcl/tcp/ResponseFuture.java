/*
 * Future that the connection's reader completes at most once: dispatch stores the reply in
 * response and then counts the one-count latch down, releasing any waiting get. It cannot be
 * cancelled; cancel does nothing and returns false.
 */
package com.mob.mcl.tcp;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

public class ResponseFuture implements Future<Packet> {
    final CountDownLatch latch;
    final AtomicReference<Packet> response;

    public ResponseFuture() {
        this.latch = new CountDownLatch(1);
        this.response = new AtomicReference<Packet>();
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean isDone() {
        // True only once a reply has been delivered.
        return latch.getCount() == 0;
    }

    @Override
    public Packet get() throws InterruptedException, ExecutionException {
        // Waits without limit; closing the connection clears the pending map without counting this
        // latch down.
        latch.await();
        return response.get();
    }

    @Override
    public Packet get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return awaitResponse(timeout, unit);
    }

    public Packet awaitResponse(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        // Waits at most timeout in unit, then throws TimeoutException if no response has arrived.
        if (latch.await(timeout, unit)) {
            // The response is set before countDown, so it is visible once await returns true.
            return response.get();
        }
        throw new TimeoutException();
    }
}
