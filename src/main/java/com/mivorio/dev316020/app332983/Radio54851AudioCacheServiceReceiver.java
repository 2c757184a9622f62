/*
 * Cache service broadcast receiver type for Radio54851, with a bare field and an empty handler.
 */
package com.mivorio.dev316020.app332983;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Radio54851 never registers this receiver, and it ignores every broadcast.
 */
public class Radio54851AudioCacheServiceReceiver extends BroadcastReceiver {

	/**
	 * This field is not final and no constructor sets it, so it stays null until it is assigned
	 * from outside.
	 */
	Radio54851 radio;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Cache service broadcasts need no handling here
	}

}
