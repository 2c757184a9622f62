/*
 * One static check on the active network. A connected WiFi or Ethernet network counts as fast;
 * mobile data counts as fast only for the subtypes listed below.
 */
package com.mivorio.dev316020.app332983;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * What the device's network connection allows.
 */
final class NetworkUtils {
    private NetworkUtils() {
    }

    /** True on WiFi, Ethernet and 3G or faster mobile data; false on slower or no connection. */
    static boolean isFastConnection(Context context) {
        // getActiveNetworkInfo returns null when no network is active, and the next check treats
        // that as slow.
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return false;
        }
        switch (info.getType()) {
        case ConnectivityManager.TYPE_WIFI:
        case ConnectivityManager.TYPE_ETHERNET:
            return true;
        case ConnectivityManager.TYPE_MOBILE:
            // Any subtype not listed falls to default and counts as slow; this includes GPRS,
            // EDGE, CDMA, 1xRTT and any unknown subtype. For example, LTE returns true and EDGE
            // returns false.
            switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_NR:
                return true;
            default:
                return false;
            }
        // All other connection types, for example Bluetooth or VPN, also count as slow.
        default:
            return false;
        }
    }
}
