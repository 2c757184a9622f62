/*
 * Checks each broadcast's action against the two SetRingtoneService action strings for Radio54850.
 * The constant comes first in equals, so a null action matches neither branch.
 */
package com.mivorio.dev316020.app332983;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered for both SetRingtoneService results; neither action changes any state here.
 */
public class Radio54850SetRingtoneReceiver extends BroadcastReceiver
{
	final Radio54850 activity;
	
	public Radio54850SetRingtoneReceiver(Radio54850 activity)
	{
		this.activity = activity;
	}
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		String action = intent.getAction();
		if ("com.mivorio.dev316020.app332983.SetRingtoneService.RINGTONE_SET".equals(action))
		{
		}
		else if ("com.mivorio.dev316020.app332983.SetRingtoneService.ERROR".equals(action))
		{
		}
	}
}
