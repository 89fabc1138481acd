/*
 * Robolectric checks that library helpers keep working when called directly: keyed entries in an
 * Android Parcel, appending UTF-8 text to a byte array, and native library loading under failure
 * and concurrency. The parcel is written through one ParcelBundleWriter and read through a second
 * one over the same Parcel, with the data position rewound in between.
 */
package cn.miteria.survey;

import static org.junit.Assert.*;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import app.device.BytesUtil;
import app.nativeload.NativeLoader;
import app.parcel.ParcelBase;
import app.parcel.ParcelBundleWriter;

/** The library calls that nothing in the app calls still work when called. */
@RunWith(RobolectricTestRunner.class)
public class LibraryCallsTest {
    @Test
    public void parcelEntriesAreFoundByKey() {
        Parcel parcel = Parcel.obtain();
        ParcelBase writer = new ParcelBundleWriter(parcel);
        // Each beginEntry starts a keyed entry; finishOpenEntry closes the last open one before
        // reading starts.
        writer.beginEntry(1); writer.writeInt(7);
        writer.beginEntry(2); writer.writeString("zwei"); writer.writeByteArray(null);
        writer.beginEntry(3); writer.writeBoolean(true);
        writer.finishOpenEntry();
        // Rewinding lets the second wrapper read from the start of what was written.
        parcel.setDataPosition(0);
        ParcelBase reader = new ParcelBundleWriter(parcel);
        assertTrue(reader.seekKey(2));
        assertEquals("zwei", reader.readString());
        // A null byte array written into entry 2 reads back as null.
        assertNull(reader.readByteArray());
        assertTrue(reader.seekKey(3));
        assertTrue(reader.readBoolean());
        // A key that was never written makes seekKey return false.
        assertFalse(reader.seekKey(4));
        parcel.recycle();
    }

    @Test
    public void appendUtf8KeepsBaseForAuth() {
        byte[] base = {1};
        // Appending "auth" returns the very same array, while other text yields a new array with
        // its UTF-8 bytes added.
        assertSame(base, BytesUtil.appendUtf8(base, "auth"));
        assertArrayEquals(new byte[]{1, 'o', 'k'}, BytesUtil.appendUtf8(base, "ok"));
        assertEquals("é", new String(BytesUtil.appendUtf8(new byte[0], "é"), StandardCharsets.UTF_8));
    }

    // A failed load reports the missing library and frees the loader for the next library.
    @Test
    public void failedLoadFreesLoaderForNextLibrary() {
        try { NativeLoader.loadLibrary("no-such-survey-library"); fail(); } catch (UnsatisfiedLinkError expected) { }
        NativeLoader.loadLibrary("syslookup");
        // After the failed load and the next one, the once flag is false again.
        assertFalse(NativeLoader.once.get());
    }

    // Loads that overlap each take their turn, so every one of them reports the missing library.
    @Test
    public void overlappingLoadsEachRun() throws Exception {
        AtomicInteger failures = new AtomicInteger();
        Thread[] threads = new Thread[4];
        for (int i = 0; i < threads.length; i++) {
            threads[i] = new Thread(() -> {
                for (int j = 0; j < 50; j++)
                    try { NativeLoader.loadLibrary("no-such-survey-library"); } catch (UnsatisfiedLinkError expected) { failures.incrementAndGet(); }
            });
            threads[i].start();
        }
        for (Thread thread : threads) thread.join();
        // 4 threads times 50 calls is 200 calls, and the count reaches 200 only if every call
        // throws.
        assertEquals(200, failures.get());
    }
}
