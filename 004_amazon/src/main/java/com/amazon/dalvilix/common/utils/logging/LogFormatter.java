package com.amazon.dalvilix.common.utils.logging;

/**
 * A format for log messages. The implementor of this interface is responsible
 * for writing messages in a specific format. Log messages have an event type,
 * with a domain and identifier, an optional message, parameters, and an
 * optional attached exception. Typically, the message will be formatted in a
 * domain:identifier:param1,param2,...,paramN:msg format. But the actual
 * representation is left for the actual implementor.
 */
public interface LogFormatter {
	/**
	 * Format a message.
	 * 
	 * @param buffer
	 *            buffer to append message to.
	 * @param level
	 *            level of the message.
	 * @param component
	 *            the component that generated this message. For example, "util".
	 * @param eventType
	 *            the type of this event. e.g., "NetworkTimedOut".
	 * @param eventTypeParams
	 *            keys to display the parameters with. e.g., "connection",
	 *            "times".
	 * @param suppParams
	 *            supplemental parameter values for the keys.
	 * @param eventMsg
	 *            supplemental message to event
	 * @param exception
	 *            supplemental exception to log with the message
	 * 
	 * @return a StringBuffer of what was written
	 */
	public StringBuffer format(StringBuffer buffer, int level, String component, String eventType, String[] eventTypeParams, String[] suppParams, String eventMsg, Throwable exception);
}
