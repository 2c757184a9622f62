/*
 * Receiver built with a Radio54854 activity that it keeps in a final field. onReceive checks the
 * action against the RINGTONE_SET string and otherwise against ERROR; neither comparison leads to
 * any further call.
 */
package com.mivorio.dev316020.app332983;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio54854SetRingtoneReceiver extends BroadcastReceiver
{
    final Radio54854 activity;

    public Radio54854SetRingtoneReceiver(Radio54854 radio)
    {
        super();
        this.activity = radio;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if (!"com.mivorio.dev316020.app332983.SetRingtoneService.RINGTONE_SET".equals(action))
        {
            "com.mivorio.dev316020.app332983.SetRingtoneService.ERROR".equals(action);
        }
    }
}
