/*
 * Checks each broadcast's action against the SetRingtoneService success and error actions for
 * Radio54851. The constant comes first in equals, so a null action matches neither, and neither
 * branch touches the activity.
 */
package com.mivorio.dev316020.app332983;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered in onStart for the ringtone service's result and error broadcasts. Both are received
 * and ignored.
 */
public class Radio54851SetRingtoneReceiver extends BroadcastReceiver {
	
	final Radio54851 radio;
	
	public Radio54851SetRingtoneReceiver(Radio54851 activity) {
		this.radio = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if ("com.mivorio.dev316020.app332983.SetRingtoneService.RINGTONE_SET".equals(action)) {
			// Nothing to do once the ringtone is set
		} else if ("com.mivorio.dev316020.app332983.SetRingtoneService.ERROR".equals(action)) {
			// Errors are not shown here
		}
	}
}
