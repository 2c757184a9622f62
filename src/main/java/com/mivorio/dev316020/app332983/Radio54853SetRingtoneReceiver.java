/*
 * Receiver bound to one Radio54853 activity, which is passed to the constructor and held in a
 * final field. onReceive compares the intent's action with the SetRingtoneService result and error
 * action strings. The constant comes first, so a null action matches neither.
 */
package com.mivorio.dev316020.app332983;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered in onStart for the SetRingtoneService result and error actions. Both branches leave
 * the activity unchanged.
 */
public class Radio54853SetRingtoneReceiver extends BroadcastReceiver {
	final Radio54853 activity;

	public Radio54853SetRingtoneReceiver(Radio54853 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.mivorio.dev316020.app332983.SetRingtoneService.RINGTONE_SET"
				.equals(action)) {
		} else if ("com.mivorio.dev316020.app332983.SetRingtoneService.ERROR".equals(action)) {
		}
	}
}
