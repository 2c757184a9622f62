/*
 * An immutable value for one cache entry, built from a builder or rebuilt from a Parcel. The
 * shared empty instance stands for a URI with no entry. Its fields are final, so any change means
 * building a new item.
 */
package com.mivorio.dev316020.app332983;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of the cache map: the saved playback position (progress), the status, whether the
 * downloaded file is there to play (cached) and its path. Built by {@link CacheItemBuilder}.
 */
public final class CacheItem implements Parcelable {
    public static final Parcelable.Creator<CacheItem> CREATOR = new CacheItemCreator();
    /**
     * Built once from a fresh builder and returned by empty(). Its status falls back to NONE when
     * the builder leaves it null.
     */
    private static final CacheItem EMPTY = new CacheItem(new CacheItemBuilder());

    final int progress;
    final DownloadStatus status;
    final boolean cached;
    final String path;

    CacheItem(CacheItemBuilder b) {
        progress = b.progress;
        // A null builder status becomes NONE, so status is never null and writeToParcel can safely
        // call name() on it.
        status = b.status != null ? b.status : DownloadStatus.NONE;
        cached = b.cached;
        path = b.path;
    }

    /**
     * Reads in exactly the order writeToParcel writes: int, string, int, string. Reordering either
     * side garbles every later field. valueOf throws IllegalArgumentException for a name that no
     * constant has.
     */
    CacheItem(Parcel p) {
        progress = p.readInt();
        status = DownloadStatus.valueOf(p.readString());
        cached = p.readInt() != 0;
        path = p.readString();
    }

    static CacheItem empty() {
        return EMPTY;
    }

    public final boolean isAvailable() {
        return cached;
    }

    public final DownloadStatus getStatus() {
        return status;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel p, int flags) {
        p.writeInt(progress);
        // The name, not the ordinal, so saved maps stay readable if the constants change.
        p.writeString(status.name());
        p.writeInt(cached ? 1 : 0);
        p.writeString(path);
    }
}
