/*
 * Formats a playback position as a clock string with US digits.
 */
package com.mivorio.dev316020.app332983;

/**
 * Shows a playback position.
 */
final class TimeFormat {

    /** Milliseconds as m:ss, or h:mm:ss from one hour on; 0 is "0:00". */
    static String format(int millis) {
        // All fields come from whole seconds. For example, 3725000 ms is 3725 s, so 1 hour, 2
        // minutes and 5 seconds, shown as 1:02:05; 59999 ms shows as 0:59.
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        seconds %= 60;
        return hours > 0
                ? String.format(java.util.Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(java.util.Locale.US, "%d:%02d", minutes, seconds);
    }
}
