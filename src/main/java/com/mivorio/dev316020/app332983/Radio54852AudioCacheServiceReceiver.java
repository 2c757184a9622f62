/*
 * Broadcast receiver for Radio54852 with an empty onReceive. No constructor sets its radioActivity
 * field.
 */
package com.mivorio.dev316020.app332983;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio54852AudioCacheServiceReceiver extends BroadcastReceiver {
	
    Radio54852 radioActivity;
    
    @Override
	public void onReceive(Context context, Intent intent) {
    }
}
