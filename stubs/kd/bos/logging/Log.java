/*
 * Stand-in for the host platform's kd.bos.logging.Log. The real logger writes to the platform's
 * log service; this one writes to standard error.
 */
package kd.bos.logging;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String message) {
        System.err.println("INFO " + name + " - " + message);
    }

    public void error(Throwable error) {
        error(String.valueOf(error), error);
    }

    public void error(String message, Throwable error) {
        System.err.println("ERROR " + name + " - " + message);
        error.printStackTrace();
    }
}
