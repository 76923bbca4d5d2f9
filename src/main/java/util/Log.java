/*
 * Static helpers that log to a java.util.logging Logger named by the tag: debug at FINE, warn at
 * WARNING, and error at SEVERE with the throwable.
 */
package util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Tagged logging over java.util.logging; the tag names the logger.
 */
public final class Log {
    private Log() {
    }

    public static void debug(String tag, String message) {
        // Under java.util.logging's default INFO level, FINE messages are dropped unless logging
        // is configured lower.
        Logger.getLogger(tag).fine(message);
    }

    public static void warn(String tag, String message) {
        Logger.getLogger(tag).warning(message);
    }

    public static void error(String tag, String message, Throwable thrown) {
        Logger.getLogger(tag).log(Level.SEVERE, message, thrown);
    }
}
