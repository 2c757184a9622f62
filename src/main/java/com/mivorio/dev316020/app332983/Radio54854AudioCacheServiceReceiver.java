/*
 * Receiver whose onReceive returns at once, reading neither the action nor the extras of any
 * intent delivered to it.
 */
package com.mivorio.dev316020.app332983;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio54854AudioCacheServiceReceiver extends BroadcastReceiver
{
    Radio54854 activity;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Cache broadcasts need no handling on this screen.
    }
}
