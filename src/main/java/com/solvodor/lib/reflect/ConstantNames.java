/*
 * Turns an int back into the name of a static int field declared on this class by reflection, or
 * into the number as text.
 */
package com.solvodor.lib.reflect;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class ConstantNames {
    /**
     * Fields are tried in getDeclaredFields order. With no matching field, nameOf(5) returns "5".
     */
    public static String nameOf(int val) {
        Field[] flds = ConstantNames.class.getDeclaredFields();
        try {
            for (Field f : flds) {
                f.setAccessible(true);
                int flags = f.getModifiers();
                if (Modifier.isStatic(flags) && f.getType() == Integer.TYPE) {
                    int v = (int) f.get(null);
                    if (val == v) {
                        return f.getName();
                    }
                }
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return val + "";
    }
}
