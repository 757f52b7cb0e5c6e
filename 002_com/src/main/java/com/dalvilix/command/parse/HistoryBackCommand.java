/*
 * Argument-free command whose type is "history.back"; it carries no data.
 */
package com.dalvilix.command.parse;

public class HistoryBackCommand extends Command {

	HistoryBackCommand() {
	}

	@Override
	String getType() {
		return "history.back";
	}

}
