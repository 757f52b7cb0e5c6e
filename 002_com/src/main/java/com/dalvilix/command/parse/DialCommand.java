/*
 * Command holding the number argument of a dial call, or "" if absent.
 */
package com.dalvilix.command.parse;

public class DialCommand extends Command {

	private String number = null;

	
	DialCommand(String number) {
		this.number = number;
	}

	public String getNumber() {
		return number;
	}


	@Override
	String getType() {
		return "dial";
	}

	
}
