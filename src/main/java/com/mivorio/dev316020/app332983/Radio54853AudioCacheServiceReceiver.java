/*
 * Receives cache service broadcasts for the Radio54853 screen. No constructor assigns the activity
 * field, so it starts as null.
 */
package com.mivorio.dev316020.app332983;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * onReceive ignores every intent it is given.
 */
public class Radio54853AudioCacheServiceReceiver extends BroadcastReceiver {
	Radio54853 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
