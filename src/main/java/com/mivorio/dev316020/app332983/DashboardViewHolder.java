/*
 * Holds a dashboard row's title, subtitle and thumbnail views so getView can skip repeated
 * findViewById lookups.
 */
package com.mivorio.dev316020.app332983;

import android.widget.ImageView;
import android.widget.TextView;

final class DashboardViewHolder {
    TextView title = null;
    TextView subtitle = null;
    ImageView thumbnail = null;
    int position = 0;
}
