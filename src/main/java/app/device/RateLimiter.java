/*
 * Permits one send per 5000 ms; release(seq) reopens the window early when seq equals the value
 * last given to setPending.
 */
package app.device;

public final class RateLimiter {
    public long lastSentMillis = -1;
    public int pendingSeq = -1;

    public synchronized boolean tryAcquire(long now) {
        if (lastSentMillis >= 0 && now - lastSentMillis < 5000L) return false;
        lastSentMillis = now;
        pendingSeq = -1;
        return true;
    }

    public synchronized void release(int seq) {
        if (pendingSeq == seq) {
            lastSentMillis = -1;
            pendingSeq = -1;
        }
    }

    public synchronized void setPending(int seq) {
        pendingSeq = seq;
    }
}
