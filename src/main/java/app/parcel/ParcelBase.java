/*
 * Declares the typed write and read operations, plus the entry and key operations, that a concrete
 * parcel format must supply; it holds no logic of its own. The three caches arrive through the
 * constructor and, being final, stay the same objects for the life of the instance.
 */
package app.parcel;

import android.os.Parcelable;
import android.util.ArrayMap;

/** Keyed field reader and writer over a Parcel; subclasses choose the entry layout. */
public abstract class ParcelBase {
    public final ArrayMap readCache, writeCache, parcelizerCache;

    public ParcelBase(ArrayMap readCache, ArrayMap writeCache, ArrayMap parcelizerCache) {
        this.readCache = readCache; this.writeCache = writeCache; this.parcelizerCache = parcelizerCache;
    }

    public abstract void writeByteArray(byte[] v);
    public abstract void writeCharSequence(CharSequence v);
    public abstract void writeInt(int v);
    public abstract void writeParcelable(Parcelable v);
    public abstract void writeString(String v);
    public abstract void writeBoolean(boolean v);
    public abstract void finishOpenEntry();
    public abstract ParcelBase beginNested();
    public abstract boolean readBoolean();
    public abstract byte[] readByteArray();
    public abstract CharSequence readCharSequence();
    public abstract boolean seekKey(int k);
    public abstract int readInt();
    public abstract Parcelable readParcelable();
    public abstract String readString();
    public abstract void beginEntry(int k);
}
