/*
 * Receives audio cache broadcasts for Radio54850 and returns from onReceive without reading the
 * intent.
 */
package com.mivorio.dev316020.app332983;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Audio Cache service broadcast receiver.
 */
public class Radio54850AudioCacheServiceReceiver extends BroadcastReceiver
{
	/**
	 * Receives audio cache broadcasts but acts on none of them.
	 */
	Radio54850 activity;
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
	}

}
