/*
 * Static logging helpers that write to the console through Maven's SystemStreamLog, adding a fixed
 * plugin prefix to every message.
 */
package org.ixmeza.tibco.bw.maven.plugin.util;

import org.apache.maven.plugin.logging.Log;
import org.apache.maven.plugin.logging.SystemStreamLog;

public final class LogUtils {

	private static final String LOG_INFO_MSG = "TIBCO BW Properties plugin: ";
	private static final String LOG_EX_MSG = "TIBCO BW Properties plugin exception: ";
	
	private static final Log log = new SystemStreamLog();

	public static void info(final String msg, final Object... args) {
		// The prefix is joined to msg before formatting, so msg acts as the format pattern, e.g.
		// info("Read %d", 3) logs "TIBCO BW Properties plugin: Read 3".
		log.info(String.format(LOG_INFO_MSG + msg, args));
	}

	public static void error(final String msg, Exception e, final Object... args) {
		log.error(String.format(LOG_EX_MSG + msg, args), e);
	}
	
}
