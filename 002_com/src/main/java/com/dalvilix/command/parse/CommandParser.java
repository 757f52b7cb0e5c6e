/*
 * Turns a function-call string such as "window.dial('123')" into one Command object. parse splits
 * the text at the first '(' and the last ')' and takes the function name from before the
 * parenthesis. It hands the parenthesized part to the inner Tokenizer, which collects
 * single-quoted arguments into a Vector. The name then picks the Command subclass, whose
 * constructor gets the arguments by position through getArg. Each parse call clears the previous
 * command and the tokenizer's argument list, so one parser can be reused.
 */
package com.dalvilix.command.parse;

import java.util.Vector;

public class CommandParser {

	private Tokenizer tokenizer = new Tokenizer();
	private Command command = null;


	public CommandParser() {
	}

	public CommandParser(String commandString) {
		parse(commandString);
	}
	
	/**
	 * getCommand stays null when no '(' appears past index 0, when no ')' follows it, or when the
	 * name matches none of the five known names; name matching is case-sensitive.
	 */
	public void parse(String commandString) {
		int firstParen = commandString.indexOf('(');
		int lastParen = commandString.lastIndexOf(')');
		command = null;

		if (firstParen > 0 && lastParen > firstParen) {
			String name = commandString.substring(0, firstParen).trim();
				
			// strip a leading "window." from the function name
			int offset = name.toLowerCase().indexOf("window.");
			// The search ignores case and drops everything up to the match, so "top.Window.dial"
			// gives "dial".
			if (offset >= 0) {
				name = name.substring(offset + "window.".length(), name.length());
			}
			
			// The substring keeps both parentheses; the tokenizer needs the '(' as its first
			// character to leave its start state.
			String args = commandString.substring(firstParen, lastParen + 1);
			tokenizer.parse(args);

			if (name.equals("index_search")) {
				command = new IndexSearch(getArg(0), getArg(1));				
			} else if (name.equals("filtered_index_search")) {
				command = new FilteredIndexSearch(
						getArg(0), getArg(1), getArg(2), getArg(3));				
			} else if (name.equals("cond_index_search")) {
				command = new CondIndexSearch(
						getArg(0), getArg(1), getArg(2), getArg(3));				
			} else if (name.equals("dial")) {
				// Missing arguments come back from getArg as empty strings, so "dial()" yields a
				// DialCommand whose number is "".
				command = new DialCommand(getArg(0));
			} else if (name.equals("history.back")) {
				// Any arguments are tokenized but ignored.
				command = new HistoryBackCommand();				
			}
		}
	}

	/**
	 * Returns "" instead of failing when pos is past the arguments found, e.g. getArg(3) after
	 * only two were parsed.
	 */
	private String getArg(int pos) {
		String arg = "";
		if (pos < tokenizer.getCount()) {
			arg = tokenizer.getArg(pos);
		}
		return arg;
	}


	public Command getCommand() {
		return command;
	}

	
	/**
	 * Only single-quoted arguments are recognized; characters outside quotes, such as 123 in
	 * "(123)", are skipped and never stored.
	 */
	private class Tokenizer {

		private String input;
		private Vector args = new Vector();
		
		private final char QUOTE = '\'';
		private final char OPEN_PAREN = '(';
		private final char CLOSE_PAREN = ')';
		private final char SPACE = ' ';
		private final char COMMA = ',';

		private final int STATE_START = 0;
		private final int STATE_ARG_START = 1;
		private final int STATE_IN_QUOTE = 2;
		private final int STATE_AFTER_QUOTE = 3;
		private final int STATE_AFTER_COMMA = 4;
		
    	/**
    	 * state belongs to the current character; the switch sets nextState, which becomes state
    	 * after each character.
    	 */
    	private int state = STATE_START;
    	private int nextState = STATE_START;

    	
		private int getCount() {
			return args.size();
		}

		private String getArg(int pos) {
			return (String) args.elementAt(pos);
		}
		
		// strip leading single quotes and trailing single quotes and commas
		// so "'abc'," will become:  "abc"
		private void addArg(String arg) {
			int start = 0;
			int end = arg.length();

			// Example: "''" leaves start at 2 and end at 0, so an empty quoted argument is stored
			// as "".
			for (; start < arg.length() && arg.charAt(start) == QUOTE; start++);
			for (; end > 0 && (arg.charAt(end - 1) == COMMA || arg.charAt(end - 1) == QUOTE); end--);

			if (end > start) {
				args.addElement(arg.substring(start, end).trim());
			} else {
				args.addElement("");
			}
		}
		
		/**
		 * Example: "('a', 'b')" stores the token "'a'," when the second opening quote arrives and
		 * "'b'" at ')', which addArg turns into "a" and "b". The loop ends when state returns to
		 * START or the input runs out; a token still open at that point is dropped.
		 */
		public void parse(String args) {
			int count = 0;
			char c = 0;
		    
			this.input = args;
			this.args.removeAllElements();

			String token = new String("");
			state = STATE_START;

			do {
				switch (state) {
				case STATE_START:
					if (input.charAt(count) == OPEN_PAREN) {
						nextState = STATE_ARG_START;
					}
					break;

				case STATE_ARG_START:
					c = input.charAt(count);
					if (c == QUOTE) {
						token = new String("");
						token += c;
						nextState = STATE_IN_QUOTE;
					} else if (c == CLOSE_PAREN) {
						nextState = STATE_START;
					}
					break;

				case STATE_IN_QUOTE:
					c = input.charAt(count);
					if (c == QUOTE) {
						token += c;
						nextState = STATE_AFTER_QUOTE;
					} else {
						token += c;
					}
					break;

				// A quote followed by anything but a comma, a space or ')' stays inside the same
				// argument, so "('it's')" gives "it's".
				case STATE_AFTER_QUOTE:
					c = input.charAt(count);
					if (c == CLOSE_PAREN) {
						addArg(token.trim());
						nextState = STATE_START;
					} else if (c == COMMA) {
						token += c;
						nextState = STATE_AFTER_COMMA;
					} else if (c != SPACE) {
						token += c;
						nextState = STATE_IN_QUOTE;
					}
					break;

				// A non-quote character after a comma resumes the current token instead of
				// starting a new one; in "('a', b)" the token never closes, so no argument is
				// stored.
				case STATE_AFTER_COMMA:
					c = input.charAt(count);
					if (c == QUOTE) {
						addArg(token.trim());
						token = new String("");
						token += c;
						nextState = STATE_IN_QUOTE;
					} else if (c != SPACE) {
						token += c;
						nextState = STATE_IN_QUOTE;
					}
					break;
				
				}
				
				count++;
				state = nextState;
			} while (state != STATE_START && count < input.length());
		}
	}
	
}
