package io.embrace.android.gradle.swazzler;

import org.gradle.api.logging.Logging;

/**
 * Plugin logger that writes through Gradle's own logging, so messages follow the build's log
 * level (--info, --debug).
 */
public final class Logger {

    final org.gradle.api.logging.Logger logger;

    /**
     * The constructor is private, so instances come only from newLogger.
     */
    private Logger(org.gradle.api.logging.Logger logger) {
        this.logger = logger;
    }

    /**
     * Messages are logged under the given class's name.
     */
    public static Logger newLogger(Class<?> clazz) {
        return new Logger(Logging.getLogger(clazz));
    }

    public void info(String message) { logger.info(message); }

    public void debug(String message) { logger.debug(message); }

    public void error(String message) { logger.error(message); }
}
