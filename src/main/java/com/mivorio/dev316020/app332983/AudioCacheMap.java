/*
 * Keeps CacheItem values by URI in a HashMap and replaces them rather than changing them here.
 * Each setter starts a CacheItemBuilder from the current entry, changes one or two fields, builds
 * a new item and puts it back. Only the status setters tell the listener. Parcelling writes the
 * entry count, then each URI followed by its item, and CREATOR reads them back in that order.
 * AudioCacheSaver and AudioCacheLoader store and read the file in this same format.
 */
package com.mivorio.dev316020.app332983;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * The cache entries by track URI. Every method is synchronized: the sync tasks use the map from
 * background threads. A setter adds a missing entry. The listener is not parcelled.
 */
public class AudioCacheMap implements AudioCache, Parcelable {
    /** Stands for "no map"; nobody attaches a listener to it. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel p) {
            AudioCacheMap map = new AudioCacheMap();
            // n counts down from the stored size, so a count of zero or less gives an empty map.
            for (int n = p.readInt(); n > 0; n--) {
                String uri = p.readString();
                // If a URI appears twice, the later entry overwrites the earlier one.
                map.items.put(uri, CacheItem.CREATOR.createFromParcel(p));
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };

    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
    /**
     * Called from inside the synchronized setters, so it runs while this map's lock is held.
     */
    private CacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * When the URI already has an entry, the builder is constructed from it; otherwise a blank
     * builder is used. Callers already hold the lock.
     */
    private CacheItemBuilder edit(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? new CacheItemBuilder(item) : new CacheItemBuilder();
    }

    /**
     * Stores the built item under the URI. setProgress, setPath and setAvailable pass false, so
     * only status changes notify, using the status read back from the stored item.
     */
    private void changed(String uri, CacheItemBuilder b, boolean statusChanged) {
        CacheItem item = b.build();
        items.put(uri, item);
        if (statusChanged && listener != null) {
            listener.onStatusChanged(uri, item.getStatus());
        }
    }

    @Override
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // A URI with no entry gives CacheItem.empty() instead of null, so getStatus and getPath
        // can call straight into the result.
        return item != null ? item : CacheItem.empty();
    }

    /** The app's folder on external storage, as Context.getExternalCacheDir gives it, then "audio". */
    @Override
    public String getCacheDirPath() {
        // Reads no entries, so it takes no lock; the path is built again on every call.
        return Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/Android/data/com.mivorio.dev316020.app332983/cache/audio";
    }

    @Override
    public synchronized void setListener(CacheListener toCall) {
        listener = toCall;
    }

    @Override
    public synchronized void setProgress(String uri, int progress) {
        CacheItemBuilder b = edit(uri);
        b.progress = progress;
        changed(uri, b, false);
    }

    @Override
    public synchronized void setProgressAndStatus(String uri, int progress, DownloadStatus status) {
        CacheItemBuilder b = edit(uri);
        b.progress = progress;
        b.status = status;
        changed(uri, b, true);
    }

    @Override
    public synchronized void setStatus(String uri, DownloadStatus newStatus) {
        CacheItemBuilder b = edit(uri);
        b.status = newStatus;
        changed(uri, b, true);
    }

    @Override
    public synchronized void setPath(String uri, String path) {
        CacheItemBuilder b = edit(uri);
        b.path = path;
        changed(uri, b, false);
    }

    @Override
    public synchronized void setAvailable(String uri, boolean available) {
        CacheItemBuilder b = edit(uri);
        b.cached = available;
        changed(uri, b, false);
    }

    @Override
    public synchronized boolean contains(String uri) {
        // True for any entry, even one without a path, unlike hasFile.
        return items.containsKey(uri);
    }

    @Override
    public synchronized boolean hasFile(String uri) {
        CacheItem item = items.get(uri);
        // Having an entry is not enough; its path must also be non-null.
        return item != null && item.path != null;
    }

    @Override
    public synchronized DownloadStatus getStatus(String uri) {
        return getItem(uri).getStatus();
    }

    @Override
    public synchronized String getPath(String uri) {
        return getItem(uri).path;
    }

    /** The URI's last segment made safe, after the URI's hash, so two URIs do not share a file. */
    @Override
    public String getFileName(String uri) {
        String last = Uri.parse(uri).getLastPathSegment();
        // For a URI ending in song(1).mp3, the name is the hex of the URI's hashCode followed by
        // "_song_1_.mp3". A negative hash prints as eight hex digits with no sign. A URI with no
        // path segment ends in a bare underscore.
        return Integer.toHexString(uri.hashCode()) + "_" + (last != null ? last : "").replaceAll("[^A-Za-z0-9._-]", "_");
    }

    @Override
    public String createPath(String uri) {
        return getCacheDirPath() + "/" + getFileName(uri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel p, int flags) {
        // The count comes first so CREATOR knows how many URI and item pairs follow. Holding the
        // lock keeps the count and the entries in agreement.
        p.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            p.writeString(entry.getKey());
            entry.getValue().writeToParcel(p, flags);
        }
    }
}
