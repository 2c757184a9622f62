/*
 * Folds a value into a running hash with multiplier 37. Null adds 0 and arrays are walked element
 * by element, so combineHash(1, null) gives 37.
 */
package com.mivorio.dev316020.app332983;

import java.lang.reflect.Array;

public final class HashUtils {
    public static int combineHash(int hash, Object val) {
        if (val == null) {
            hash = 37 * hash + 0;
        } else if (!val.getClass().isArray()) {
            hash = 37 * hash + val.hashCode();
        } else {
            for (int i = 0; i < Array.getLength(val); ++i) {
                hash = combineHash(hash, Array.get(val, i));
            }
        }
        return hash;
    }
}
