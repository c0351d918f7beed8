/*
 * Stand-in for the host platform's kd.bos.dataentity.utils.StringUtils: the text checks the
 * validators call.
 */
package kd.bos.dataentity.utils;

public class StringUtils {
    public static boolean isNotEmpty(String text) {
        return text != null && !text.isEmpty();
    }

    public static boolean isNotBlank(String text) {
        return text != null && !text.trim().isEmpty();
    }
}
