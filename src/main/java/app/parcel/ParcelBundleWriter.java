/*
 * Reads and writes keyed entries in an Android Parcel, each laid out as an int length, an int key
 * and then the content. beginEntry closes any open entry, records where the new one starts and
 * writes a zero length and the key; finishOpenEntry backpatches the length as the byte count from
 * the entry start to the current position. On reading, seekKey walks entries from position to end
 * by jumping over each length. beginNested makes a child over the same parcel and caches with a
 * longer prefix.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseIntArray;

import android.util.ArrayMap;

/**
 * 以 length-key-value 格式在 Parcel 中读写字段：每个字段先写长度，再写 key，后跟内容。
 */
public class ParcelBundleWriter extends ParcelBase {
    public final Parcel p;
    public final int start, end;
    public int position;
    public final String prefix;
    /**
     * Keys map to their entry's start offset; writing the same key twice keeps only the later
     * offset.
     */
    public final SparseIntArray keyToStart = new SparseIntArray();
    /**
     * -1 means no entry is open for writing and no header has been read yet.
     */
    public int openEventKey = -1, currentKey = -1;

    public ParcelBundleWriter(Parcel p) {
        // Covers the parcel from its current data position to its data size, with new empty
        // caches.
        this(p, p.dataPosition(), p.dataSize(), "",
             new ArrayMap(), new ArrayMap(), new ArrayMap());
    }

    public ParcelBundleWriter(Parcel p, int start, int end, String prefix,
                              ArrayMap readCache, ArrayMap writeCache, ArrayMap parcelizerCache) {
        super(readCache, writeCache, parcelizerCache);
        this.p = p; this.start = start; this.end = end; this.position = start; this.prefix = prefix;
    }

    @Override public void writeByteArray(byte[] v) {
        // Null is written as -1 with no payload; readByteArray reads that outer length first and
        // returns null for any negative value.
        if (v != null) { p.writeInt(v.length); p.writeByteArray(v); }
        else p.writeInt(-1);
    }
    @Override public void writeCharSequence(CharSequence v) { TextUtils.writeToParcel(v, p, 0); }
    @Override public void writeInt(int v) { p.writeInt(v); }
    @Override public void writeParcelable(Parcelable v) { p.writeParcelable(v, 0); }
    @Override public void writeString(String v) { p.writeString(v); }
    /**
     * openEventKey is not cleared, so calling this again recomputes the same entry's length up to
     * the new position.
     */
    @Override public void finishOpenEntry() {
        if (openEventKey < 0) return;
        // 回填当前字段的长度
        int entryStart = keyToStart.get(openEventKey);
        int end = p.dataPosition();
        // Example: an entry begun at offset 100 with the parcel now at 132 gets length 32,
        // covering its 8-byte header; the position is then restored so later writes append.
        p.setDataPosition(entryStart); p.writeInt(end - entryStart); p.setDataPosition(end);
    }
    @Override public ParcelBase beginNested() {
        // A reader that has not moved inherits the full end; after seekKey it is bounded by
        // position, the end of the entry just found.
        int nestedEnd = position == start ? end : position;
        return new ParcelBundleWriter(p, p.dataPosition(), nestedEnd, prefix + "  ", readCache, writeCache, parcelizerCache);
    }

    @Override public boolean readBoolean() { return p.readInt() != 0; }
    @Override public byte[] readByteArray() { int l = p.readInt(); if (l < 0) return null; byte[] v = new byte[l]; p.readByteArray(v); return v; }
    @Override public CharSequence readCharSequence() { return TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(p); }
    /**
     * After a match the parcel sits just past the key, so the following reads return that entry's
     * content.
     */
    @Override public boolean seekKey(int k) {
        while (position < end) {
            if (currentKey == k) return true;
            // 当前 key 的字符串序已大于目标时停止查找
            if (String.valueOf(currentKey).compareTo(String.valueOf(k)) > 0) return false;
            p.setDataPosition(position);
            int len = p.readInt();
            currentKey = p.readInt();
            // len includes the 8-byte header, so adding it moves position to the next entry's
            // start.
            position += len;
        }
        return currentKey == k;
    }
    @Override public int readInt() { return p.readInt(); }
    /**
     * Parcelables are loaded with this class's class loader.
     */
    @Override public Parcelable readParcelable() { return p.readParcelable(this.getClass().getClassLoader()); }
    @Override public String readString() { return p.readString(); }
    @Override public void beginEntry(int k) {
        finishOpenEntry();
        openEventKey = k;
        keyToStart.put(k, p.dataPosition());
        // The zero is a placeholder length that finishOpenEntry or the next beginEntry overwrites.
        writeInt(0); writeInt(k);
    }
    /**
     * Stored as an int 1 or 0; readBoolean treats any nonzero value as true.
     */
    @Override public void writeBoolean(boolean v) { p.writeInt(v ? 1 : 0); }
}
