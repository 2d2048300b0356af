/*
 * Stand-in for the host platform's log: messages take {} placeholders, and a trailing Throwable is
 * logged with its stack trace.
 */
package kd.bos.logging;

public interface Log {

    void debug(String message, Object... args);

    void info(String message, Object... args);

    void warn(String message, Object... args);

    void error(String message, Object... args);

    void error(Throwable throwable);

    boolean isInfoEnabled();
}
