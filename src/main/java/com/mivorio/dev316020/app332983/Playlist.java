/*
 * Keeps one screen's tracks and navigation state in a single mutable object that Android can pass
 * between components as a Parcel. moveToNext and moveToPrevious combine currentIndex with the
 * playback order and repeat mode. setCurrentIndex stores any value without checking, so readers go
 * through getItem and isValidIndex, which turn an out-of-range index into null or false.
 * writeToParcel and CREATOR must handle the fields in exactly the same order.
 */
package com.mivorio.dev316020.app332983;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks, with its current index, player state and the volatile options
 * (repeat mode, playback order) that the screens re-apply and the serializer does not store.
 * The id names the asset folder before its last "/", e.g. "Radio54849/radio_playlist_...".
 */
public class Playlist implements Parcelable {
    private static final Random RANDOM = new Random();

    final String id;
    final String activityClassName;
    String title;
    String description;
    ExpandMode expandMode;
    private PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private int currentIndex;
    private PlaybackState playerState = PlaybackState.Stopped;
    /**
     * This is always a private copy of the list the constructor received, so later changes to that
     * list do not reach the playlist.
     */
    final ArrayList<AudioItem> items;

    Playlist(String id, String activityClassName, List<AudioItem> items) {
        this.id = id;
        this.activityClassName = activityClassName;
        this.items = new ArrayList<AudioItem>(items);
        // -1 means an empty playlist has no current track; otherwise playback starts at the first
        // item.
        this.currentIndex = this.items.isEmpty() ? -1 : 0;
    }

    /** True when any entry of the track_types array is of an expandable type. */
    static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        // Stops at the first expandable type; an empty array gives false.
        for (String type : context.getResources().getStringArray(typesArrayRes)) {
            if (TrackType.parse(type).isExpandable())
                return true;
        }
        return false;
    }

    public String getId() {
        return id;
    }

    public String getActivityClassName() {
        return activityClassName;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    /** The asset folder: the id up to its last "/", or "" when it has none. */
    public String getFolder() {
        // For example, "Radio54849/radio_playlist_x" gives "Radio54849" and "a/b/c" gives "a/b". A
        // null id, or one without a slash, gives "".
        int slash = id == null ? -1 : id.lastIndexOf('/');
        return slash < 0 ? "" : id.substring(0, slash);
    }

    List<AudioItem> getTracks() {
        // Returns the live list rather than a copy, so changes made through it change the
        // playlist.
        return items;
    }

    public int size() {
        return items.size();
    }

    /** The item at the index, or null for an invalid index. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.getUri();
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.isSameItem(items.get(i), item))
                return i;
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).getUri(), uri))
                return i;
        }
        return -1;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // The value is not checked against the list. An out-of-range value makes getCurrentItem
        // return null.
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex && isValidIndex(index);
    }

    public PlaybackState getPlayerState() {
        return playerState;
    }

    public void setPlayerState(PlaybackState state) {
        // null becomes Stopped, so the state is never null and writeToParcel can always call
        // name() on it.
        playerState = state == null ? PlaybackState.Stopped : state;
    }

    public PlaybackOrder getPlaybackOrder() {
        return playbackOrder;
    }

    public void setPlaybackOrder(PlaybackOrder order) {
        playbackOrder = order;
    }

    public void setRepeatMode(RepeatMode mode) {
        repeatMode = mode;
    }

    /**
     * Moves to the next track in the playback order. At the end of a track (AUTOMATIC) ONE_TRACK
     * stays on it, and without ALL_TRACKS the last track is not followed by the first: then
     * nothing moves and the answer is false.
     */
    public boolean moveToNext(AdvanceMode mode) {
        if (items.isEmpty())
            return false;

        boolean automatic = mode == AdvanceMode.AUTOMATIC;
        // Repeating one track never moves the index; the result only tells whether there is a
        // valid track to replay.
        if (automatic && repeatMode == RepeatMode.ONE_TRACK)
            return isValidIndex(currentIndex);

        // A single track cannot shuffle to a different one, so it takes the sequential path below.
        if (playbackOrder == PlaybackOrder.SHUFFLE && items.size() > 1) {
            int next = RANDOM.nextInt(items.size() - 1);
            // Draws one of size - 1 slots and shifts every draw at or past the current index up by
            // one. This skips the current track and gives every other track equal odds. For
            // example, with 5 tracks at index 2, draws 0, 1, 2 and 3 become 0, 1, 3 and 4. Shuffle
            // never reaches an end, so repeat OFF never stops it.
            currentIndex = next >= currentIndex ? next + 1 : next;
            return true;
        }

        int next = currentIndex + 1;
        if (next >= items.size()) {
            // Example with 3 tracks at index 2: next is 3, so an automatic move stops unless
            // ALL_TRACKS is set, while a manual move wraps to 0.
            if (automatic && repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            next = 0;
        }
        currentIndex = next;
        return true;
    }

    /** Moves to the track before the current one, from the first to the last. */
    public void moveToPrevious() {
        if (!items.isEmpty())
            currentIndex = currentIndex > 0 && currentIndex <= items.size() ? currentIndex - 1 : items.size() - 1;
    }

    /** The same playlist (same id), whatever its contents; false for null. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /** The same playlist holding the same items in the same order, at the same current index. */
    public boolean isIdentical(Object other) {
        if (other == this)
            return true;
        // This takes Object and is separate from equals, which Playlist does not override, so
        // collections still compare playlists by identity.
        if (!(other instanceof Playlist) || !isSamePlaylist((Playlist) other)
                || ((Playlist) other).currentIndex != currentIndex)
            return false;

        List<AudioItem> otherItems = ((Playlist) other).items;
        if (otherItems.size() != items.size())
            return false;
        for (int i = 0; i < items.size(); i++) {
            // Only the id, the index and each item compared with AudioItem.isSameItem count.
            // Title, description, modes and player state play no part.
            if (!AudioItem.isSameItem(items.get(i), otherItems.get(i)))
                return false;
        }
        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(activityClassName);
        out.writeString(title);
        out.writeString(description);
        // expandMode may be null, so it is written as a null string, which readString returns as
        // null on the other side.
        out.writeString(expandMode == null ? null : expandMode.name());
        out.writeString(playbackOrder.name());
        out.writeString(repeatMode.name());
        out.writeInt(currentIndex);
        out.writeString(playerState.name());
        out.writeTypedList(items);
    }

    public static final Parcelable.Creator<Playlist> CREATOR = new Parcelable.Creator<Playlist>() {
        @Override
        public Playlist createFromParcel(Parcel in) {
            String id = in.readString();
            String activityClassName = in.readString();
            String title = in.readString();
            String description = in.readString();
            String expandMode = in.readString();
            // Fields are read in exactly the order they were written. valueOf throws
            // IllegalArgumentException for a name the enum lacks.
            PlaybackOrder order = PlaybackOrder.valueOf(in.readString());
            RepeatMode repeat = RepeatMode.valueOf(in.readString());
            int currentIndex = in.readInt();
            PlaybackState state = PlaybackState.valueOf(in.readString());
            ArrayList<AudioItem> items = in.createTypedArrayList(AudioItem.CREATOR);

            // The constructor sets currentIndex from the list size. The values read from the
            // parcel then overwrite it and the rest of the state.
            Playlist playlist = new Playlist(id, activityClassName, items);
            playlist.title = title;
            playlist.description = description;
            playlist.expandMode = expandMode == null ? null : ExpandMode.valueOf(expandMode);
            playlist.playbackOrder = order;
            playlist.repeatMode = repeat;
            playlist.currentIndex = currentIndex;
            playlist.playerState = state;
            return playlist;
        }

        @Override
        public Playlist[] newArray(int size) {
            return new Playlist[size];
        }
    };
}
