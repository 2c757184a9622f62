package com.mivorio.dev316020.app332983;

import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Utility class providing a DateFormat per thread and pattern.
 */
final class DateFormatCache {
    /**
     * SimpleDateFormat is not thread-safe, so this cache gives each thread its own map of formats.
     */
    private static final ThreadLocal cache = new SoftMapThreadLocal();

    /**
     * Return a UTC date format for a given pattern.
     * <p>
     * This method uses a DateFormat cache stored in a thread local
     * soft reference.
     * <p>
     *
     * @param pattern          pattern for the DateFormat
     * @param localeSensitive  whether the format should use the 
	 *                         Locale.getDefault() Locale instead of Locale.US
     * @return a DateFormat
     */
    public static SimpleDateFormat getFormat(String pattern, boolean localeSensitive) {
        // Map of formats by pattern per thread
        SoftReference ref = (SoftReference) cache.get();
        // The map is held softly. After the collector clears it, a fresh map is created and
        // stored.
        Map formats = (Map) ref.get();
        if (formats == null) {
            formats = new HashMap();
            cache.set(new SoftReference(formats));
        }

        // Find the required format, keyed by the locale choice and the pattern
        String key = localeSensitive + pattern;
        SimpleDateFormat format = (SimpleDateFormat) formats.get(key);
        if (format == null) {
            if(localeSensitive) {
		        format = new SimpleDateFormat(pattern, Locale.getDefault());
            } else {
                format = new SimpleDateFormat(pattern, Locale.US);
            }
            // Every cached format uses UTC, whatever locale was chosen.
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            formats.put(key, format);
        }

        return format;
    }

}
