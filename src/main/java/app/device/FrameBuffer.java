package app.device;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class FrameBuffer {
    private static final int MAX_FRAMES = 64;
    public final ArrayDeque<byte[]> frames = new ArrayDeque<>();

    // Keeps only frames whose first word has 0xB in its top nibble; the oldest is dropped when full.
    public boolean offer(byte[] frame) {
        // At least 2 bytes are needed to read the first word; frames over 4096 bytes are refused.
        if (frame == null || frame.length < 2 || frame.length > 4096
                || (FrameCodec.readUint16BE(frame, 0) & 0xF000) != 0xB000) return false;
        if (frames.size() == MAX_FRAMES) frames.removeFirst();
        // Stores a copy, so later writes to the caller's array never reach the buffer.
        frames.addLast(Arrays.copyOf(frame, frame.length));
        return true;
    }

    public List<byte[]> drain() {
        // Returns frames oldest first and leaves the buffer empty.
        List<byte[]> values = new ArrayList<>(frames);
        frames.clear();
        return values;
    }

    public void clear() {
        frames.clear();
    }
}
