/*
 * Receives SetRingtoneService broadcasts for the radio screen. The action is compared against the
 * ringtone-set and error names, but no branch changes the screen's state, so every broadcast
 * returns with nothing altered.
 */
package com.mivorio.dev316020.app332983;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered in onStart for the SetRingtoneService ringtone-set and error broadcasts, and
 * unregistered in onStop.
 */
public class Radio54849SetRingtoneReceiver extends BroadcastReceiver
{
    final Radio54849 radio;

    public Radio54849SetRingtoneReceiver(final Radio54849 radio)
    {
        this.radio = radio;
    }

    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        final String action = intent.getAction();

        if (!"com.mivorio.dev316020.app332983.SetRingtoneService.RINGTONE_SET".equals(action))
        {
            "com.mivorio.dev316020.app332983.SetRingtoneService.ERROR".equals(action);
        }
    }
}
