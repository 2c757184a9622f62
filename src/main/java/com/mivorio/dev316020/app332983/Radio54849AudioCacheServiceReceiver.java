/*
 * A BroadcastReceiver that keeps a Radio54849 in a package-visible field and takes no action in
 * onReceive.
 */
package com.mivorio.dev316020.app332983;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Radio54849 does not register an instance of this receiver in onStart.
 */
public class Radio54849AudioCacheServiceReceiver extends BroadcastReceiver
{
    Radio54849 radio;

    @Override
    public void onReceive(final Context context, final Intent intent)
    {
    }
}
