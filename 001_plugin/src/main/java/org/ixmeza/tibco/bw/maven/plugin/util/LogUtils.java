/*
 * Adds a fixed plugin label to each message, formats it with String.format, and writes it through
 * one shared Maven system-stream log.
 */
package org.ixmeza.tibco.bw.maven.plugin.util;

import org.apache.maven.plugin.logging.Log;
import org.apache.maven.plugin.logging.SystemStreamLog;

/**
 * Log utilities.
 */
public final class LogUtils {
    private static final String LOG_INFO_MSG = "TIBCO BW Versioning plugin: ";
    private static final String LOG_EX_MSG = "TIBCO BW Versioning plugin exception: ";

    private static final Log log = new SystemStreamLog();

    public static void info(String msg, Object... args) {
        // The label is joined to msg before formatting, so a literal percent sign in msg must be
        // written as %% or String.format throws.
        log.info(String.format(LOG_INFO_MSG + msg, args));
    }

    public static void error(String msg, Exception e, Object... args) {
        log.error(String.format(LOG_EX_MSG + msg, args), e);
    }
}
