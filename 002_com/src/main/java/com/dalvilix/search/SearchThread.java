/*
 * Searches a book's text on a background thread through a TokenScanner and reports results to a
 * PageSearchTask. startSearch clears the query, sets flags to -1 and sets the start offset and hit
 * limit; run reads those fields, checks the code and then loops over findNext, handing each hit to
 * highlighter.addWord before scrolling. findNext walks scanner tokens and either feeds text into a
 * Matcher2 or, when flags is -1, gathers a paragraph's text in pendingMatch. It also records
 * paragraph starts in the three-slot ring hitStarts/hitIndex, which run reads back. buildText
 * re-scans from a position to build a word-limited snippet and restores the scanner position
 * afterwards.
 */
package com.dalvilix.search;

import com.dalvilix.reader.engine.CharUtil;
import com.dalvilix.common.util.logging.Log;
import com.dalvilix.layout.PageSearchTask;
import com.dalvilix.huffdic.index.MobiBook;
import com.dalvilix.reader.content.search.style.StringItem;

/**
 * Background thread that searches the book text and reports hits to the highlighter.
 */
public class SearchThread extends Thread {
	/**
	 * Set when highlighter.advance asks to stop or the scanner yields an error token; the backward
	 * loop in run stops on it.
	 */
	private boolean aborted;
	private int startOffset;
	private String query;
	/**
	 * Bit 8 means case-sensitive, bit 0x10 means whole words only, and the low three bits give the
	 * search type. The value -1 selects paragraph collection: no matcher is built, and findNext
	 * returns where paragraph text starts.
	 */
	private int flags;
	/**
	 * Hits still allowed in the restart path. Each reported offset takes one, and an offset found
	 * without pendingMatch gives it back.
	 */
	private int remaining;
	private boolean restart;
	private TokenScanner lexer;
	private PageSearchTask highlighter;
	private MobiBook book;

	// temporary vars
	private int[] hitStarts = new int[3];
	/**
	 * Next slot to write in hitStarts. It wraps from 2 to 0, so the slot passed to addWord is the
	 * oldest of the three recorded positions.
	 */
	private int hitIndex = 0;
	private int securityCode = 0;

	// help vars 
	private TextBuffer pendingMatch = null;

	/**
	 * The boolean returned by parseDocument only picks the scanner's start table: HTML_START when
	 * it is true, TEXT_START when it is false.
	 */
	public SearchThread(MobiBook book, PageSearchTask highlighter) {
		this.book = book;
		this.highlighter = highlighter;

		if (HtmlEbookParser.parseDocument(book) == false) { // not HTMLbook
			lexer = new TokenScanner(book);
			lexer.setTable(DfaTables.TEXT_START);
		} else { // HTMLbook
			lexer = new TokenScanner(book);
			lexer.setTable(DfaTables.HTML_START);
		}
	}

	/**
	 * run reads every field set here, so this must happen before the thread starts. A null query
	 * plus flags -1 sends run through the code check and then the restart path.
	 */
	public void startSearch(int positionLimit, int securityCode, int startPos) {
		this.securityCode = securityCode;
		query = null;
		flags = -1;
		startOffset = startPos;
		restart = true;
		remaining = positionLimit;
	}

	@Override
	public void run() {
		int offset = -1;
		int startPos = 0;

		aborted = false;
		// For example, flags 0x1A gives case-sensitive, whole words and type 2. With -1 every bit
		// is set, but findNext builds no matcher in that mode, so these values go unused.
		boolean caseSensitive = (this.flags & 8) == 8;
		boolean wholeWordsOnly = (this.flags & 0x10) == 16;
		int searchType = this.flags & 7;

		if (lexer != null) {
			Log.write(2, "SEARCH in a HTML book");
		} else {
			Log.write(2, "SEARCH in a TEXT book");
		}

		// maskCode is XORed with mul and its three successive 8-bit right shifts, and resultCode
		// with mul shifted left by 0 to 3. run returns without reporting anything unless the two
		// results agree.
		if (this.flags == -1) { //checking of securityCode
			int maskCode = this.securityCode;
			int resultCode = -936483661;
			int mul = 1425611459;

			for (int i = 0; i < 4; i++) {
				maskCode ^= mul;
				resultCode ^= mul << i;
				mul >>>= 8;
			}
			if (maskCode != resultCode) {
				return;
			}
		}

		// collect occurrences from the start offset, at most 'remaining' of them
		if (restart) {
			// All ring slots start at startOffset, so a hit found before any paragraph break is
			// reported with startOffset as its paragraph start.
			startPos = startOffset;
			for (int i = 0; i < hitStarts.length; i++) {
				hitStarts[i] = startOffset;
			}
			int lastOffset;
			offset = findNext(query, startPos, Integer.MAX_VALUE, caseSensitive, wholeWordsOnly, true);
			lastOffset = offset;
			while (offset >= 0 && remaining > 0) {
				--remaining;
				lastOffset = offset;
				if (this.flags == -1) {
					if (pendingMatch != null) {
						highlighter.addWord(hitStarts[hitIndex], offset,
								offset + pendingMatch.getLength(),
								pendingMatch.toString());
					} else {
						remaining++;
					}
				} else {
					highlighter.addWord(hitStarts[hitIndex], offset,
							offset + query.length(),
							buildText(hitStarts[hitIndex], Integer.MAX_VALUE, 5));
				}
				// In collection mode the next call resumes where the scanner stopped; otherwise it
				// resumes just past the previous hit.
				offset = findNext(query, query == null ?
						lexer.getPosition() : (lastOffset + query.length()), //don't change
						Integer.MAX_VALUE, caseSensitive, wholeWordsOnly, true);
			} //while

			// If the first findNext found nothing, this scrolls to -1.
			highlighter.scrollTo(lastOffset, lastOffset);

			return;
		}

		int lastOffset;
		// Types 0 and 1 search forward, from 0 and from startOffset respectively. Every other type
		// searches backward, starting from the end of the story (type 3) or from startOffset.
		if (searchType != 1 && searchType != 0) {
			// search backwards record by record, from the last record (type 3) or the start offset
			int limit;
			if (searchType == 3) {
				limit = book.header.storyLength - 1;
			} else {
				limit = startOffset;
			}

			// Each pass searches a single record, from its beginPos up to limit;
			// highlighter.advance returning true ends the whole search.
			while (limit > 0 && offset < 0 && !aborted) {
				MobiBook.TextBuffer record = book.getBuffer(limit);
				if (record == null) {
					Log.write(8, "Must not be null");
					break;
				}
				int recordStart = record.beginPos;
				if (highlighter.advance(recordStart)) {
					aborted = true;
					break;
				}
				offset = findNext(query, recordStart, limit, caseSensitive, wholeWordsOnly, false);

				// Catches a match split across two records. For a record at 4096 and a query of
				// length 5, the window runs from 4091 to 4101. If this also fails, limit drops to
				// 4095 below.
				if (offset < 0 && recordStart > 0) {
					// look again across the record border
					int length = query.length();
					int from = recordStart - length;
					limit = recordStart + length;
					offset = findNext(query, from, limit, caseSensitive, wholeWordsOnly, false);
				}

				if (offset < 0) {
					limit = recordStart - 1;
				}
			}

			// take the last occurrence
			int found = offset;
			// findNext returns the first match at or after its start, so restarting one past each
			// hit until -1 leaves the last match before limit in found.
			while (offset >= 0) {
				found = offset;
				offset = findNext(query, offset + 1, limit, caseSensitive, wholeWordsOnly, false);
			}
			lastOffset = found;
		} else {
			if (searchType == 1) {
				startPos = startOffset;
			}

			lastOffset = findNext(query, startPos, Integer.MAX_VALUE, caseSensitive, wholeWordsOnly, true);
		}
		// In the backward branch found can be -1 here, and the range then starts at -1.
		highlighter.scrollTo(lastOffset, lastOffset + query.length());
	}

	/**
	 * Returns the first match start between startPosition and endPosition, or -1 when the end is
	 * reached or the search aborts. In collection mode it instead returns the start of a
	 * paragraph's text when that paragraph ends. The scanner is left where scanning stopped, which
	 * run relies on to continue.
	 */
	private int findNext(String sToFind, int startPosition, int endPosition, boolean matchCase, boolean wholeWords, boolean pIsForScroll) {
		if (startPosition < 0) {
			startPosition = 0;
		}

		byte token;
		int offset = startPosition;
		// These one-element arrays serve as out-parameters for scan and consumeAction.
		int[] category = {0};
		int[] itemCount = {0};
		TextBuffer pAcumulator = new TextBuffer();
		Matcher2 matcher = null;

		//searching in paragraph
		int pOccurenceBeginPosition = -1;
		if (this.flags != -1) {
			matcher = new Matcher2(sToFind, matchCase, wholeWords);
		} else {
			// Each collection call records its start in the ring and drops the previous
			// paragraph's text.
			this.hitStarts[this.hitIndex] = offset;
			this.hitIndex++;
			if (this.hitIndex >= 3) {
				this.hitIndex = 0;
			}
			this.pendingMatch = null;
		}

		lexer.setPosition(offset);
		if (lexer.getPosition() >= endPosition) {
			return -1;
		}

		token = lexer.scan(category, Integer.MAX_VALUE);
		short fontInfo = 0; //font
		boolean acceptText = false;

		boolean newParagraph = true; //paragraph

		// read while pos < endPosition
		while (lexer.getPosition() < endPosition) {
			switch (token) {
				case 0: // text
					// Only items that consumeAction completes are analysed; itemCount[0] then
					// gives the item kind handled by the switch below.
					if (lexer.consumeAction(category[0], itemCount)) {
						pAcumulator = new TextBuffer();
						switch (itemCount[0]) {
							case 1:
								if (CharTables.isLetter(fontInfo) &&
										StringItem.getFlags(fontInfo, acceptText,
												book.header.encoding) != 0) {
									// paragraph
									if (!newParagraph) //last items was not the paragraph break
									{
										if (this.flags == -1) {
											// searching in paragraph
											if (pendingMatch != null) {
												Log.write(8,
														pOccurenceBeginPosition < 0,
														"pOccurenceBeginPosition not initialized");
												return pOccurenceBeginPosition;
											}
										}

										this.hitStarts[this.hitIndex] = lexer.getPosition();
										if (pIsForScroll) { //scroll
											// A shift by 11 is non-zero once at least 2048
											// positions have passed since the last progress
											// report. For example, a start of 1000 and a break at
											// 3100 give 2100>>11 = 1, so advance is called and
											// 3100 becomes the new reference.
											if (((this.hitStarts[this.hitIndex] - startPosition) >> 11) != 0) {
												startPosition = this.hitStarts[this.hitIndex];
												if (highlighter.advance(this.hitStarts[this.hitIndex])) {
													aborted = true;
													return -1;
												}
											}
										}
										this.hitIndex++;
										if (this.hitIndex >= 3) {
											this.hitIndex = 0;
										}

										newParagraph = true;
									} else {
										// Targets the most recently written slot, wrapping 0 back
										// to 2.
										int idx = this.hitIndex - 1;
										if (idx < 0) {
											idx = 2;
										}
										this.hitStarts[idx] = lexer.getPosition();
									}

									if (this.flags != -1) {
										// In matching mode a break becomes one space, so words on
										// both sides stay separate and whole-word padding can
										// match against it.
										pAcumulator = new TextBuffer(new char[]{' '});
									}
								}

								break;

							case 4:
								// Clears the attribute and sets acceptText, which
								// StringItem.getFlags takes into account in case 1.
								pAcumulator.clear();
								fontInfo = 0;     // no previous attr.
								acceptText = true;
								break;
							case 5:
								acceptText = false;
								fontInfo = 0;
								pAcumulator.clear();
								break;
							case 11: // attribute
								// The attribute id read here is what case 1 later tests to decide
								// whether an item is a paragraph break.
								fontInfo = lexer.readName();
								break;
							case 13:
							case 14:
							case 15:
							case 18: // paragraph break
								if (!newParagraph) //last item was not the paragraph break
								{
									if (this.flags == -1) {
										// searching in paragraph
										if (pendingMatch != null) {
											Log.write(8,
													pOccurenceBeginPosition < 0,
													"pOccurenceBeginPosition not initialized");
											return pOccurenceBeginPosition;
										}
									}

									this.hitStarts[this.hitIndex] = lexer.getPosition();
									if (pIsForScroll) { //scroll
										if (((this.hitStarts[this.hitIndex] - startPosition) >> 11) != 0) {
											startPosition = this.hitStarts[this.hitIndex];
											if (highlighter.advance(this.hitStarts[this.hitIndex])) {
												aborted = true;
												return -1;
											}
										}
									}
									this.hitIndex++;
									if (this.hitIndex >= 3) {
										this.hitIndex = 0;
									}

									newParagraph = true;
								} else {
									int idx = this.hitIndex - 1;
									if (idx < 0) {
										idx = 2;
									}
									this.hitStarts[idx] = lexer.getPosition();
								}

								if (this.flags != -1) {
									pAcumulator = new TextBuffer(new char[]{' '});
								}
								break;
							case 16: // entity
								newParagraph = false;
								int eId = lexer.readEntity(pAcumulator, false);
								if (eId != 0)
								{
									// A single decoded character of class 4 is treated like a
									// paragraph break: in collection mode it ends pending
									// paragraph text, and in matching mode it becomes one space.
									if (pAcumulator.getLength() == 1 && CharUtil.charClass(pAcumulator.charAt(0)) == 4) { //optimalization
										if (this.flags == -1) {
											if (pendingMatch != null) {
												Log.write(8,
														pOccurenceBeginPosition < 0,
														"pOccurenceBeginPosition not initialized");
												return pOccurenceBeginPosition;
											}
											pAcumulator.clear();
										} else {
											pAcumulator = new TextBuffer(new char[]{' '});
										}
									}
								} else {
									Log.write(4, "strange (EBookLexer.ID_TEXT_ENTITY)");
									pAcumulator = new TextBuffer();
								}

								break;

							case 17: // text items
								newParagraph = false;
								// A single text item is taken directly; several items are copied
								// together into one buffer.
								if (lexer.getCount() == 1) {
									pAcumulator = lexer.getTextAt(0);
								} else {
									pAcumulator.clear();
									pAcumulator.ensureCapacity(lexer.getTextLength());
									lexer.copyText(pAcumulator);
								}
								break;

							default:
								Log.write(8, "search lex Error2");
								pAcumulator.clear();
								break;
						} // eof switch to analyze lex items

						// For example, a position of 120 with tail 2 and pattern length 5 gives a
						// match start of 113.
						if (this.flags != -1 //not changeSearchResults
								&& pAcumulator != null
								&& pAcumulator.getLength() > 0
								&& matcher.feedText(pAcumulator))
						{
							// The matcher returns true on the last character of the pattern, so
							// the match start is the current position minus the characters left
							// after the match and the pattern length.
							// For whole words this includes the padding space.
							return (lexer.getPosition() - matcher.tail - matcher.patternLength());
						} else {
							if (this.flags == -1 /*searching*/) {
								if (pendingMatch == null) // it was the paragraph break until now
								{
									// The first non-empty text after a break fixes the paragraph
									// start as the current position minus that text's length.
									if (pAcumulator.getLength() > 0) {
										// after the paragraph break will be characters
										pOccurenceBeginPosition = lexer.getPosition() - pAcumulator.getLength();
										pendingMatch = new TextBuffer(pAcumulator);
									}
								} else {
									pendingMatch.appendBuffer(pAcumulator);
								}
							}
						}
					}

					break;

				// Cases 1 and 3 log and then fall through to case 2; all three abort the search
				// and return -1.
				case 1:
				case 3:
					Log.write(8, "EBLError");
				case 2:
					Log.write(2, "HTMLSearch:GL_None");
					aborted = true;
					return -1;
			}

			token = lexer.scan(category, Integer.MAX_VALUE);
		}

		return -1;
	}

	/**
	 * Runs the same code check as run. A wrong code logs and returns an empty string; otherwise
	 * the work is passed to buildText.
	 */
	public String extractText(int securityCode, int startPosition, int endPosition, int maxWords) {
		int maskCode = securityCode;
		int resultCode = -936483661;
		int mul = 1425611459;

		for (int i = 0; i < 4; i++) {
			maskCode ^= mul;
			resultCode ^= mul << i;
			mul >>>= 8;
		}
		if (maskCode != resultCode) {
			Log.write(8, "Wrong security code :" +
					securityCode);
			return "";
		} else
		{
			return buildText(startPosition, endPosition, maxWords);
		}
	}

	/**
	 * Extracts a text passage from the specified position in the document.
	 *
	 * @param startPosition Position in the document where extraction will start.
	 * @param endPosition   Position in the document where extraction will stop.
	 * @param maxWords      Maximum number of words to extract.
	 * @return The extracted text.
	 */
	private String buildText(int startPosition, int endPosition, int maxWords) {
		StringBuffer result = new StringBuffer();

		int nValid = 0;
		boolean bValid = true;

		TextBuffer pAcumulator, textItem;
		TokenScanner scanner;

		if (lexer == null) {
			scanner = new TokenScanner(book);
			scanner.setTable(DfaTables.HTML_START);
		} else {
			scanner = lexer;
		}

		int[] category = {0};
		int[] itemCount = {0};
		boolean acceptText = false;
		short fontInfo = 0;

		// The scanner may be the shared search scanner, so its position is saved here and restored
		// before returning.
		int oldPosition = scanner.getPosition();
		scanner.setPosition(startPosition);
		byte token = scanner.scan(category, Integer.MAX_VALUE);
		boolean breakIt = false;

		// Stops at token 2, after maxWords word-separating spaces, or after handling the first
		// token at or beyond endPosition.
		for (; token != 2 && nValid < maxWords && !breakIt; token = scanner.scan(category, Integer.MAX_VALUE)) {
			if (endPosition <= scanner.getPosition()) {
				breakIt = true;
			}

			switch (token) {
				case 0: // text
					if (scanner.consumeAction(category[0], itemCount)) {
						switch (itemCount[0]) {
							case 1:
								if (CharTables.isLetter(fontInfo) &&
										StringItem.getFlags(fontInfo, acceptText,
												book.header.encoding) != 0) {
									// bValid is false after text has been added; the next break
									// appends one space and counts one word, and further breaks
									// add nothing.
									if (!bValid) {
										// acumulate blank after this word
										bValid = true;
										result.append(' ');
										nValid++;
									}
								}
								break;
							case 4:
								fontInfo = 0;     // no previous attr.
								acceptText = true;
								break;
							case 5:
								acceptText = false;
								fontInfo = 0;
								break;
							case 11: // attribute
								fontInfo = lexer.readName();
								break;
							case 13:
							case 14:
							case 15:
							case 18: // paragraph break
								if (!bValid) {
									// acumulate blank after this word
									bValid = true;
									result.append(' ');
									nValid++;
								}
								break;
							case 16: // entity
								bValid = false;
								textItem = new TextBuffer();
								if (scanner.readEntity(textItem, false) != 0)
								{
									result.append(textItem.toString());
								} else {
									Log.write(4, "strange (EBookLexer.ID_TEXT_ENTITY)");
								}
								break;

							case 17: // text items
								bValid = false;
								if (scanner.getCount() == 1) {
									textItem = scanner.getTextAt(0);
									result.append(textItem.toString());
								} else {
									pAcumulator = new TextBuffer();
									pAcumulator.ensureCapacity(scanner.getTextLength());
									scanner.copyText(pAcumulator);
									result.append(pAcumulator.toString());
								}
								break;

							default:
								Log.write(8, "search lex Error2");
								break;
						} // eof switch to analyze lex items
					}
					break;

				case 1:
				case 2:
				case 3:
					break;
				// Any other token goes straight to the next scan without reaching the log line
				// below.
				default:
					continue;
			}

			Log.write(8, "Must not be | search lex Error");
		}

		scanner.setPosition(oldPosition);
		return result.toString();
	}

	/**
	 * Incremental matcher: text is fed piece by piece and the matcher reports
	 * when the whole search pattern has been seen.
	 */
	private static class Matcher2 {
		/**
		 * pattern is lower-cased when matching ignores case and wrapped in spaces for whole words.
		 * buffer holds the matched prefix, and matched is its length.
		 */
		private char[] pattern;
		private char[] buffer;
		private char[] spill;
		private int spillPos;
		/**
		 * The number of characters in the last fed piece that come after the match's final
		 * character.
		 */
		private int tail;
		private int matched;
		private boolean caseSensitive;
		private boolean wholeWord;

		/**
		 * For example, "Cat" matched as a whole word and ignoring case becomes the five-character
		 * pattern " cat ".
		 */
		private Matcher2(String pattern, boolean caseSensitive, boolean wholeWord) {
			matched = 0;
			this.caseSensitive = caseSensitive;
			this.wholeWord = wholeWord;

			if (!caseSensitive) {
				pattern = pattern.toLowerCase();
			}

			if (wholeWord) {
				int len = pattern.length();
				this.pattern = new char[len + 2];
				this.pattern[0] = ' ';
				this.pattern[len + 1] = ' ';

				//add pattern
				System.arraycopy(pattern.toCharArray(), 0, this.pattern, 1, len);
			} else {
				this.pattern = pattern.toCharArray();
			}

			buffer = new char[this.pattern.length];
		}

		private boolean feedText(TextBuffer text) {
			int pos = 0;
			int length = text.getLength();
			char c;

			while (pos < length) {
				if (caseSensitive) {
					c = text.charAt(pos++);
				} else {
					c = Character.toLowerCase(text.charAt(pos++));
				}

				if (wholeWord) {
					// In whole-word mode, characters of classes 3 and 4 become spaces, so they can
					// match the pattern's padding.
					byte category = CharUtil.charClass(c);
					if (category == 3 ||
							category == 4) {
						c = ' ';
					}
				}

				if (feedChar(c)) {
					tail = length - pos;
					return true;
				}
			}

			return false;
		}

		/**
		 * On a mismatch after a partial match, this replays the buffered characters minus the
		 * first one, plus the current character, so a match starting inside the failed prefix is
		 * not lost. For the pattern "aab" and the input "aaab", the third 'a' fails against 'b'.
		 * Replaying "aa" leaves matched at 2, and the following 'b' then completes the match.
		 */
		private boolean feedChar(char c) {
			if (c == pattern[matched]) {
				buffer[matched] = c;
				matched++;

				if (matched == pattern.length) {
					return true;
				}
			} else {
				if (matched > 0) {
					// A mismatch during replay moves spillPos back to one past where the failed
					// partial match began, and the replay continues from there.
					if (spill != null) { // we are already in spill mode
						spillPos -= matched;
						matched = 0;
						Log.write(8, matched < 0, "buffer search error");
					} else { // we get out of the "normal" mode
						int len = matched;

						// enter the spill mode.
						spill = new char[len];
						System.arraycopy(buffer, 1, spill, 0, len - 1);
						spill[len - 1] = c;
						matched = 0;

						// synthesize the spill
						spillPos = 0;
						while (spillPos < len) {
							feedChar(spill[spillPos++]);
						}
						spill = null; // exit the spill mode.
					}
				}
			}

			return false;
		}

		/**
		 * The length includes the two padding spaces in whole-word mode, which is why the match
		 * start computed in findNext covers them.
		 */
		private int patternLength() {
			return pattern.length;
		}
	} //class Matcher2
}
