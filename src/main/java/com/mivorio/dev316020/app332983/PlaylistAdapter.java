package com.mivorio.dev316020.app332983;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * One row per track of a playlist: title, description, and for the current track whether it
 * plays or is paused (the screens copy the service's state into the playlist they show).
 */
public class PlaylistAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context activity, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(activity);
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : inflater.inflate(rowLayout, parent, false);
        AudioItem item = getItem(position);

        ((TextView) row.findViewById(R.id.row_title)).setText(item.getTitle());
        ((TextView) row.findViewById(R.id.track_description)).setText(item.getDescription());

        TextView state = (TextView) row.findViewById(R.id.track_state);
        PlaybackState playerState = playlist.getPlayerState();
        if (playlist.isCurrentIndex(position)
                && (playerState == PlaybackState.Playing || playerState == PlaybackState.Paused)) {
            boolean playing = playerState == PlaybackState.Playing;
            state.setText(playing ? R.string.track_playing : R.string.track_paused);
            state.setTextColor(row.getResources().getColor(playing ? R.color.track_playing : R.color.track_paused));
            state.setVisibility(View.VISIBLE);
        } else {
            state.setVisibility(View.GONE);
        }
        return row;
    }
}
