package org.ixmeza.tibco.bw.maven.plugin.util;

import org.apache.maven.plugin.logging.Log;
import org.apache.maven.plugin.logging.SystemStreamLog;

/**
 * Collection of utility methods to log to the standard output log of maven.
 *
 */
public final class LogUtils {

    private static final String LOG_INFO_MSG = "TIBCO BW Profiles plugin: ";
    private static final String LOG_EX_MSG = "TIBCO BW Profiles plugin exception: ";

    /**
     * One shared instance serves all callers; it writes to the standard streams, not to a mojo's
     * own log.
     */
    private static final Log log = new SystemStreamLog();

    /**
     * Create a log entry (INFO level) using a formatted message with a parameter list.<br>
     * <br>
     * The plug-in name is added as a prefix of the formatted message.
     *
     * @param msg The formatted message with any desired placeholders.
     * @param args The arguments used to populate any placeholders.
     */
    public static void info(final String msg, final Object... args) {
        // The prefix is joined before formatting, so msg itself is a format string and a literal %
        // must be written as %%.
        log.info(String.format(LOG_INFO_MSG + msg, args));
    }

    /**
     * Create a log entry (ERROR level) using a formatted message.<br>
     * <br>
     * The plug-in name is added as a prefix of the formatted message.
     *
     * @param msg The formatted message with any desired placeholders.
     * @param e The exception to report.
     */
    public static void error(final String msg, final Exception e, final Object... args) {
        // e is passed to the log separately and is never consumed by the placeholders.
        log.error(String.format(LOG_EX_MSG + msg, args), e);
    }

    /**
     * Create a log entry (ERROR level) using a formatted message.<br>
     * <br>
     * The plug-in name is added as a prefix of the formatted message.
     *
     * @param msg The formatted message with any desired placeholders.
     */
    public static void error(final String msg, final Object... args) {
        log.error(String.format(LOG_EX_MSG + msg, args));
    }
}
