/*
 * Static helpers that copy a List<Long> into a long[], add up the sizes of several lists, and test
 * whether an object is an empty array.
 */
package ru.raltenor.util;

import java.util.List;

public class ArrayUtils {
    /**
     * Returns null for a null list, and also for an empty one when failOnEmpty is true; with
     * failOnEmpty false, an empty list gives a zero-length array. Each element is unboxed to long,
     * so a null element throws NullPointerException.
     */
    public static long[] toLongArray(List<Long> data, boolean failOnEmpty) {
        if (data == null || (failOnEmpty && data.isEmpty())) {
            return null;
        }

        long[] result = new long[data.size()];
        int index = 0;
        for (long value: data) {
            result[index++] = value;
        }
        return result;
    }

    /**
     * A null varargs array and null lists count as zero, so a list of 2, a null and a list of 3
     * give 5.
     */
    public static int totalSize(List... lists) {
        int totalSize = 0;
        if (lists != null) {
            for (List list : lists) {
                if (list != null) {
                    totalSize += list.size();
                }
            }
        }
        return totalSize;
    }

    public static boolean isEmptyArray(Object object) {
        if (object == null) {
            return true;
        }

        if (object instanceof Object[]) {
            return ((Object[]) object).length == 0;
        } else if (object instanceof int[]) {
            return ((int[]) object).length == 0;
        } else if (object instanceof long[]) {
            return ((long[]) object).length == 0;
        } else if (object instanceof double[]) {
            return ((double[]) object).length == 0;
        } else if (object instanceof float[]) {
            return ((float[]) object).length == 0;
        } else if (object instanceof byte[]) {
            return ((byte[]) object).length == 0;
        } else {
            throw new IllegalArgumentException("The value is not instanceof array");
        }
    }
}
