package com.amazon.dalvilix.common.utils.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats log messages in a syslog-like format: a level letter, followed by a
 * tag of the form "component:id:param=value,param=value:" and the message.
 * Line breaks, ':' and ',' inside the tag parts are replaced by '_'.
 * Timestamps are disabled.
 *
 */
public class SyslogFormatter implements LogFormatter {
	private static final SimpleDateFormat timeFormat = new SimpleDateFormat("(HH:mm:ss.SSS) ", new Locale("", ""));
	private static final SimpleDateFormat shortTimeFormat = new SimpleDateFormat("(ss.SSS) ", new Locale("", ""));

	private final boolean includeTimestamp;
	private final boolean fullTimestamp;

	public SyslogFormatter() {
		this.includeTimestamp = false;
		this.fullTimestamp = false;
	}

	/**
	 * Formats a message into a syslog-like string. If the parameter keys and
	 * values do not match, the buffer is cleared and a format error message is
	 * written instead.
	 * 
	 * @return pointer to passed-in buffer
	 */
	public StringBuffer format(
			StringBuffer buffer,
			int level,
			String component,
			String eventType,
			String[] eventTypeParams,
			String[] suppParams,
			String eventMsg,
			Throwable exception) {

		buffer.append(levelName(level)).append(' ');

		appendEscaped(buffer, component);
		buffer.append(':');

		if (eventType == null) {
			buffer.append("LOG::");
		} else {
			appendEscaped(buffer, eventType);
			buffer.append(':');

			// A mismatch is when one array is null and the other is not, or when their lengths
			// differ.
			boolean sizeMismatch = (eventTypeParams == null && suppParams != null)
					|| (eventTypeParams != null && suppParams == null)
					|| (eventTypeParams != null && suppParams != null && (eventTypeParams.length != suppParams.length));

			if (sizeMismatch) {
				// The partial output is dropped and a FormatError event at level 33554432 is
				// written in its place. That event's keys and values are always three each, so the
				// recursion ends after one step.
				buffer.setLength(0); // this is the brute-force way of discarding
				// the "bad" message
				return format(buffer, 33554432, "SyslogFormatter", "FormatError", new String[] { "err-component", "err-id", "err-msg" },
						new String[] { component, eventType, eventMsg != null ? eventMsg : "<null>" }, "Argument Value Mismatch", null);
			}

			if (eventTypeParams != null && suppParams != null) {
				int iMax = eventTypeParams.length;
				for (int i = 0; i < iMax; i++) {
					appendEscaped(buffer, eventTypeParams[i]);
					buffer.append("=");
					appendEscaped(buffer, suppParams[i]);
					buffer.append(",");
				}
				// Turns the trailing ',' into the closing ':'. With empty arrays this overwrites
				// the ':' after eventType instead, for example "Comp:Ev:" becomes "Comp:Ev" plus
				// ':' only once.
				buffer.setCharAt(buffer.length() - 1, ':');
			} else
				buffer.append(":");
		}

		// Both flags are always false in the only constructor, so timestamps are never written.
		if (includeTimestamp)
			if (fullTimestamp)
				buffer.append(timeFormat.format(new Date()));
			else
				buffer.append(shortTimeFormat.format(new Date()));

		if (eventMsg != null && eventMsg.length() > 0)
			buffer.append(eventMsg);

		if (exception != null) {
			buffer.append('\n');
			StringWriter w = new StringWriter();
			exception.printStackTrace(new PrintWriter(w));
			w.flush();
			buffer.append(w.getBuffer());
		}

		return buffer;
	}

	/**
	 * Exact matches only. A value combining several bits, or any unlisted value, is printed as
	 * "D".
	 */
	private static String levelName(int level) {
		switch (level) {
		case 67108864:
			return "C";
		case 33554432:
			return "E";
		case 16777216:
			return "W";
		case 8388608:
			return "I";
		case 2097152:
			return "V";
		case 131072:
			return "J";
		case 524288:
			return "P";
		case 262144:
			return "T";
		}
		return "D";
	}

	private void appendEscaped(StringBuffer buf, String str) {
		if (str == null) {
			buf.append("null");
			return;
		}
		int length = str.length();
		// Reserves space for the worst case up front. Escaping never changes the length, because
		// each char maps to one char.
		buf.ensureCapacity(buf.length() + length);
		for (int i = 0; i < length; i++) {
			char ch = str.charAt(i);
			switch (ch) {
			// Line breaks, ':' and ',' would break the tag structure, so each is replaced by '_'.
			case 0x0a:
			case 0x0d:
			case ':':
			case ',':
				buf.append('_');
				break;
			default:
				buf.append(ch);
				break;
			}
		}
	}
}
