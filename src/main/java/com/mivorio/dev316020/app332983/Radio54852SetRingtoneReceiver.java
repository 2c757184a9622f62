/*
 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts for the Radio54852 screen.
 * Both branches are empty, so no broadcast changes the activity.
 */
package com.mivorio.dev316020.app332983;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio54852SetRingtoneReceiver extends BroadcastReceiver {
	
	final Radio54852 radioActivity;
	
	public Radio54852SetRingtoneReceiver(Radio54852 radioActivity) {
		super();
		
		this.radioActivity = radioActivity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.mivorio.dev316020.app332983.SetRingtoneService.RINGTONE_SET".equals(action)) {
		
		} else if ("com.mivorio.dev316020.app332983.SetRingtoneService.ERROR".equals(action)) {
		}
	}
	
}
