// Stand-in of the engine (the host): messages and stack traces of exceptions.
package org.jetel.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtils {

	/** The messages of the exception and its causes, each once, one per line. */
	public static String getMessage(Throwable exception) {
		StringBuilder sb = new StringBuilder();
		String last = null;
		for (Throwable t = exception; t != null; t = t.getCause() == t ? null : t.getCause()) {
			String message = t.getMessage() != null ? t.getMessage() : t.getClass().getName();
			if (last == null || !last.contains(message)) {
				sb.append(sb.length() > 0 ? "\n " : "").append(message);
			}
			last = message;
		}
		return sb.toString();
	}

	/** The given message (when not null) followed by the messages of the exception and its causes. */
	public static String getMessage(String message, Throwable exception) {
		return message == null ? getMessage(exception) : message + "\n " + getMessage(exception);
	}

	public static String stackTraceToString(Throwable exception) {
		StringWriter writer = new StringWriter();
		exception.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}
}
