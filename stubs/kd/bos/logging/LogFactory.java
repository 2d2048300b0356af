/*
 * Stand-in for the host platform's log factory: each Log hands on to SLF4J.
 */
package kd.bos.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each Log forwards its calls to an SLF4J logger named for the given class, so placeholder and
 * Throwable handling follow SLF4J.
 */
public class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        Logger logger = LoggerFactory.getLogger(type);
        return new Log() {
            @Override
            public void debug(String message, Object... args) {
                logger.debug(message, args);
            }

            @Override
            public void info(String message, Object... args) {
                logger.info(message, args);
            }

            @Override
            public void warn(String message, Object... args) {
                logger.warn(message, args);
            }

            @Override
            public void error(String message, Object... args) {
                logger.error(message, args);
            }

            @Override
            public void error(Throwable throwable) {
                logger.error(throwable.getMessage(), throwable);
            }

            @Override
            public boolean isInfoEnabled() {
                return logger.isInfoEnabled();
            }
        };
    }
}
