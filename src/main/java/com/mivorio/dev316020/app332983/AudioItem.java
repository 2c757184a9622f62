/*
 * Location, title, description and type are final. Artist, album and year are set only when an
 * item is rebuilt from a Parcel. writeToParcel and CREATOR use the same order of seven strings,
 * writing the type as its enum name and reading it back with valueOf. The type decides how the
 * item is opened: isAsset, isCacheable and isRemote all test only trackType.
 */
package com.mivorio.dev316020.app332983;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: its location (an asset file name relative to the playlist folder, or
 * a URL), title, description and type. The URI is also the key of the audio cache.
 */
public class AudioItem implements Parcelable {
    /**
     * Empty strings with the ASSET type; artist, album and year stay null.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    private final String uri;
    private final String title;
    private final String description;
    private final TrackType trackType;
    private String artist;
    private String album;
    private String year;

    AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /** A shared stand-in that is the same item as no real track. */
    static AudioItem empty() {
        return EMPTY;
    }

    /** True for the same object, or two items with the same URI and type; false if one is null. */
    static boolean isSameItem(AudioItem a, AudioItem b) {
        if (a == b)
            return true;

        // Title and description are ignored, so two items with the same URI and type match even
        // when their titles differ. TextUtils.equals also treats two null URIs as equal.
        return a != null && b != null && TextUtils.equals(a.uri, b.uri) && a.trackType == b.trackType;
    }

    public String getUri() {
        return uri;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Artist, album and year are null unless the item came from a Parcel that carried them.
     */
    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }

    TrackType getTrackType() {
        return trackType;
    }

    /** A file under the playlist's asset folder. */
    boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /** A remote file that the audio cache may download. */
    boolean isCacheable() {
        return trackType == TrackType.DOWNLOAD;
    }

    /** Anything not bundled: its URI is worth showing and sharing. */
    boolean isRemote() {
        // True for DOWNLOAD and for every other type that is not ASSET, so a remote item is not
        // always cacheable.
        return trackType != TrackType.ASSET;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // Stored by name; reading it back throws IllegalArgumentException if the constant was
        // renamed between the write and the read.
        out.writeString(trackType.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so these three reads line up with the uri,
            // title and description order of writeToParcel.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
