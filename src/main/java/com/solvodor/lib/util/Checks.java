/*
 * Null-tolerant emptiness tests: a null or zero-length string, and a null or empty collection,
 * both count as empty.
 */
package com.solvodor.lib.util;

import android.text.TextUtils;

import java.util.Collection;

public class Checks {
    public static boolean isEmptyString(String str) {
        return TextUtils.isEmpty(str);
    }

    public static boolean isEmptyCollection(Collection collection) {
        return collection == null || collection.isEmpty();
    }
}
