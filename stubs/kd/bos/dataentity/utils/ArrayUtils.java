/*
 * Stand-in for the host platform's kd.bos.dataentity.utils.ArrayUtils: the one check the
 * validators call.
 */
package kd.bos.dataentity.utils;

public class ArrayUtils {
    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }
}
