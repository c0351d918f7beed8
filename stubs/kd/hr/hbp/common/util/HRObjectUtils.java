/*
 * Stand-in for the host platform's kd.hr.hbp.common.util.HRObjectUtils: the emptiness check the
 * validators call, the same as the platform's ObjectUtils.
 */
package kd.hr.hbp.common.util;

import kd.bos.dataentity.utils.ObjectUtils;

public class HRObjectUtils {
    public static boolean isEmpty(Object value) {
        return ObjectUtils.isEmpty(value);
    }
}
