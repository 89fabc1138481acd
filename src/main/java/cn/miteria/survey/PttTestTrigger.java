/*
 * Drives a push-to-talk transmitter through a callback, either periodically from a fixed-delay
 * ticker or on demand, and ends each transmission with a scheduled timeout. Every state change
 * happens under the object's monitor, so a timeout's deactivate waits until the triggering call
 * returns. The active flag allows one transmission at a time and at most one stopTransmit per
 * start. close marks the trigger closed, stops any transmission and shuts the executor down.
 */
package cn.miteria.survey;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class PttTestTrigger implements AutoCloseable {
    public interface PttCallback {
        boolean canTrigger();

        void startTransmit() throws IOException;

        void stopTransmit();

        void log(String message);
    }

    public final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2);
    public final PttCallback callback;
    public final long intervalMs;
    public final long durationMs;
    public boolean active;
    public boolean closed;
    public ScheduledFuture pendingTimeout;

    public PttTestTrigger(PttCallback callback, long intervalMs, long durationMs) {
        // Requires intervalMs > durationMs > 0, e.g. 5000 and 1000 pass but 1000 and 1000 throw,
        // so a transmission's timeout is due before the next tick.
        if (durationMs <= 0 || intervalMs <= durationMs) throw new IllegalArgumentException();
        this.callback = callback;
        this.intervalMs = intervalMs;
        this.durationMs = durationMs;
    }

    public final synchronized void deactivate() {
        if (!active) return;
        active = false;
        // Guarded by active, so the timeout, reset and close can all call this while stopTransmit
        // still runs once per activation.
        callback.stopTransmit();
    }

    public synchronized void reset() {
        if (pendingTimeout != null) pendingTimeout.cancel(false);
        deactivate();
    }

    public void startTicker() {
        executor.scheduleWithFixedDelay(this::tryTrigger, intervalMs, intervalMs, TimeUnit.MILLISECONDS);
    }

    // Starts a transmission that is stopped automatically after durationMs.
    public final synchronized void tryTrigger() {
        if (closed || active || !callback.canTrigger()) return;
        active = true;
        // The timeout is armed before transmitting. If startTransmit fails, it is cancelled and
        // deactivate runs now.
        pendingTimeout = executor.schedule(this::deactivate, durationMs, TimeUnit.MILLISECONDS);
        try {
            callback.startTransmit();
            callback.log("测试模式：PTT请求已发送");
        } catch (Exception e) {
            pendingTimeout.cancel(false);
            deactivate();
            callback.log("测试模式：触发失败，等待下次重试");
        }
    }

    public synchronized boolean requestPress() {
        if (closed || active || !callback.canTrigger()) return false;
        tryTrigger();
        // Returns false if startTransmit threw, because the catch in tryTrigger has already
        // cleared active.
        return active;
    }

    @Override
    public synchronized void close() {
        // closed is set first so that a tick already queued does nothing; shutdownNow then
        // interrupts running tasks.
        closed = true;
        if (pendingTimeout != null) pendingTimeout.cancel(false);
        deactivate();
        executor.shutdownNow();
    }

    public synchronized boolean isActive() {
        return active && !closed;
    }

    public synchronized boolean pressFor(long holdMs) {
        if (closed || active || !callback.canTrigger()) return false;
        active = true;
        // Here holdMs replaces durationMs as the timeout; reset or close can end the press sooner.
        pendingTimeout = executor.schedule(this::deactivate, holdMs, TimeUnit.MILLISECONDS);
        try {
            callback.startTransmit();
            callback.log("手动PTT：发射中，松开停止");
            return true;
        } catch (Exception e) {
            pendingTimeout.cancel(false);
            deactivate();
            callback.log("手动PTT：触发失败");
            return false;
        }
    }
}
