/*
 * Small date and array helpers shared by the position code.
 */
package kd.hrmp.hbpm.business.utils;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.utils.ArrayUtils;

/**
 * 岗位通用工具
 */
public class PositionUtils {

    /**
     * 当前日期，时分秒清零
     */
    public static Date getCurrentDate() {
        // Uses the default time zone and locale; the result is midnight today, so any time later
        // today compares as the same day.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * Delegates to the platform's ArrayUtils.isEmpty.
     */
    public static boolean isArrayEmpty(Object[] array) {
        return ArrayUtils.isEmpty(array);
    }
}
