/*
 * Stand-in for the host platform's kd.bos.logging.LogFactory: gives a Log named after the class,
 * writing to standard error instead of the platform's log service.
 */
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return new Log(type.getName());
    }
}
