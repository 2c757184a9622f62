/*
 * Applies the playlist manager's broadcasts to Radio54850. Loaded and expanded playlists replace
 * activity.playlist with repeat OFF and the activity's playback order, are synced and shown, and
 * go to the playback service when it had no playlist or the previous one. Only a load is saved
 * again, and only a load restarts the paused blink. A missing saved playlist starts an expand, and
 * both a finished expand and an expansion error hide the refresh spinner.
 */
package com.mivorio.dev316020.app332983;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Playlist manager broadcast receiver.
 */
public class Radio54850PlaylistManagerReceiver extends BroadcastReceiver
{
	final Radio54850 activity;
	
	public Radio54850PlaylistManagerReceiver(Radio54850 activity)
	{
		this.activity = activity;
	}
	
	/**
	 * Null or unknown names give null, so a bad status extra is ignored instead of throwing.
	 */
	private static PlaylistStatus parseStatus(String statusString)
	{
		if (statusString == null)
			return null;
		try
		{
			return PlaylistStatus.valueOf(statusString);
		}
		catch (IllegalArgumentException e)
		{
			return null;
		}
	}
	/**
	 * Handle playlist manager events:
	 * <ul>
	 * <li>Show a loaded or expanded playlist</li>
	 * <li>Expand the playlist when it couldn't be loaded</li>
	 * <li>Hide the refresh indicator when expanding is done or failed</li>
	 * </ul>
	 */
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		String action = intent.getAction();
		String statusString = null;
		
		// LOAD
		if ("com.mivorio.dev316020.app332983.Radio54850.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
		{
			// Computed before activity.playlist is replaced, so it compares the service's playlist
			// with the previous one.
			boolean audioServiceUsesCurrentPlaylist = activity.audioService != null
			&& (activity.audioService.getPlaylist() == null
				|| activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
			RepeatMode repeatMode = RepeatMode.OFF;
			PlaybackOrder order = activity.getPlaybackOrder();
			
			Playlist playlistIn = intent.getParcelableExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.PLAYLIST");
			// A broadcast without a playlist extra changes nothing.
			if (playlistIn != null)
			{
				activity.playlist = playlistIn;
				
				// Set the volatile options from the preferences, since these aren't stored in the playlist
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaybackOrder(order);
										
				// syncServicePlaylist runs before the list is updated and before the service is
				// given the playlist.
				activity.syncServicePlaylist(activity.playlist);

				
				activity.updateListView(activity.getListView());
				
				// Saves right after loading.
				activity.savePlaylist();	
				
				if (audioServiceUsesCurrentPlaylist)
				{
					// audioService is non-null here because the flag requires it.
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.setPlayerType(3);
				}
				
				activity.refreshPlaybackUi();
				// The blink restarts only when a service exists, this playlist is playing, the
				// service is paused and blinkTask has been created.
				if (activity.audioService != null && activity.isPlayingPlaylist())
					if (activity.audioService.getState() == PlaybackState.Paused)
						if (activity.blinkTask != null)
							activity.blinkTask.start();
			}
		}
		else if ("com.mivorio.dev316020.app332983.Radio54850.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
		{
			// Nothing saved, or too old, so the playlist is rebuilt from resources; the expand
			// saves it afterwards.
			activity.expandPlaylist();
		}
		// SAVE
		else if ("com.mivorio.dev316020.app332983.Radio54850.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
		{
			
		}
		// EXPAND
		else if ("com.mivorio.dev316020.app332983.Radio54850.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
		{
			boolean audioServiceUsesCurrentPlaylist = activity.audioService != null
			&& (activity.audioService.getPlaylist() == null
				|| activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
			RepeatMode repeatMode = RepeatMode.OFF;
			PlaybackOrder order = activity.getPlaybackOrder();
			
			Playlist playlistIn = intent.getParcelableExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.PLAYLIST");
			if (playlistIn != null)
			{
				activity.playlist = playlistIn;
				
				// Set the volatile options from the preferences, since these aren't stored in the playlist
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaybackOrder(order);
								
				// Unlike a load, an expand is not followed by a save, a playback UI refresh or a
				// blink restart.
				activity.syncServicePlaylist(activity.playlist);
				
				activity.updateListView(activity.getListView());
				
				if (audioServiceUsesCurrentPlaylist)
				{
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.setPlayerType(3);
				}
			}
			
			// The spinner is hidden even if the broadcast carries no playlist.
			activity.hideRefreshing();
		}
		else if ("com.mivorio.dev316020.app332983.Radio54850.PlaylistManager.broadcast.ERROR".equals(action))
		{
			statusString = intent.getStringExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.STATUS");
			PlaylistStatus status = parseStatus(statusString);
			if (status != null)
			{
				switch (status)
				{
					// Only expansion errors end the refresh spinner.
					case ERROR_EXPANDING:
						activity.hideRefreshing();
						break;
					default:
						break;
				}
			}
		}
	}

}
