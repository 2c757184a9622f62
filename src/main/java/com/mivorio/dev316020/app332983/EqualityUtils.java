/*
 * Null-safe object equality and plain long comparison; two nulls count as equal.
 */
package com.mivorio.dev316020.app332983;

public final class EqualityUtils {
    public static boolean areLongsEqual(long val, long that) {
        return val == that;
    }

    public static boolean areObjectsEqual(Object val, Object that) {
        return val == null ? that == null : val.equals(that);
    }
}
