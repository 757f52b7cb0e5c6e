/*
 * Provides reader helpers for navigating a book and looking up its text. Table-of-contents
 * positions come either from an Indexer hierarchy read through a ContentSource or from Locatable
 * nodes of a Mobi8Content. Image tags are found by scanning MobiBook text buffers from the reader
 * view's current start position, using readTextAt. Snippets and word positions come from a
 * WordSearcher over a position range, and each MobiBook or WordSearcher book opened here is closed
 * in a finally block before returning. applyReaderSettings pushes fixed layout values, then the
 * page's font and colour theme, into a ReaderView.
 */
package com.amazon.dalvilix.common.reader;

import com.amazon.ebook.booklet.index.IndexSupport;
import com.amazon.dalvilix.common.reader.structs.ColorTheme;
import com.amazon.dalvilix.common.touch.BookException;
import com.amazon.dalvilix.common.touch.Locatable;
import com.amazon.dalvilix.common.touch.html.HtmlPosition;
import com.amazon.dalvilix.common.touch.html.Mobi8Content;
import com.amazon.dalvilix.common.utils.SystemUtils;
import com.dalvilix.layout.BookFormatException;
import com.dalvilix.layout.BookItem;
import com.dalvilix.layout.ContentSource;
import com.dalvilix.layout.Indexer;
import com.dalvilix.layout.WordSearcher;
import com.dalvilix.huffdic.index.MobiBook;
import com.dalvilix.engine.format.pdb.BookStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NcxUtils {
    /**
     * Shared by every method here to record failures as WARNING or SEVERE entries; the image scans
     * also log at INFO when they start.
     */
    private static Logger logger = Logger.getLogger("NCXUtils");

    /*
     * This function will return fontCss strings that map to what Mobi uses for
     * font names
     */
    public static String mapFontName(String face)
    {
        // Matching is exact and case-sensitive, and any face not listed falls through to the same
        // key as Caecilia Regular; a null face throws NullPointerException at this first equals
        // call.
        if(face.equals("Caecilia Regular"))
        {
            return "caecilia";
        }
        else if(face.equals("condensed"))
        {
            return "caeciliaco";
        }
        else if(face.equals("Baskerville"))
        {
            return "baskerville";
        }
        else if(face.equals("Futura"))
        {
            return "futura";
        }
        else if(face.equals("Helvetica Neue LT"))
        {
            return "helvetica";
        }
        else if(face.equals("Palatino"))
        {
            return "palatino";
        }
        else if(face.equals("tbgothic"))
        {
            return "jatbgothic";
        }
        else if(face.equals("tbmincho"))
        {
            return "jatbmincho";
        }
        else if(face.equals("MYing Hei S"))
        {
            return "zhheis";
        }
        else if(face.equals("Song S"))
        {
            return "zhsongs";
        }
        else if(face.equals("MKai PRC"))
        {
            return "zhkai";
        }
        else if(face.equals("MYing Hei T"))
        {
            return "zhheit";
        }
        else if(face.equals("Song T"))
        {
            return "zhsongt";
        }
        else if(face.equals("HYGothic"))
        {
            return "kogothic";
        }
        else if(face.equals("HYMyeongJo"))
        {
            return "komyeongjo";
        }
        else
        {
            return "caecilia";
        }
    }

    // load text from a buffer and the neighboring buffer
    // this is necessary for matching text that flows across entries
    public static String readTextAt(MobiBook book, int pos)
	{
        // Callers in this class add tb.beginPos of this same buffer to match offsets, so offsets
        // in the returned string count from the buffer start, not from pos.
        MobiBook.TextBuffer tb = book.getBuffer(pos);
		char[] text = tb.text;
		String result = new String(text);
		String nextText = "";
        // The next buffer is appended only while the first one ends before storyLength, so the
        // last buffer is returned alone.
        if ( book.getBufferEnd(tb) < book.header.storyLength) {
			// getBufferEnd(tb) serves as the position of the following buffer, so the result spans
			// at most two buffers, enough for a match that starts near the end of the first.
			char[] nextChars=book.getBuffer(book.getBufferEnd(tb)).text;
			nextText = new String(nextChars);
		}
		return result + nextText;
	}

	/**
	 * Returns the getCount of the toc entry after (next) or before the given entry, or -1 when
	 * there is none; a backward search from a null entry also gives -1.
	 */
	public static int findTocPosition(ContentSource tableOfContents, Indexer tocIndex, boolean next) throws IOException
    {
        // tocIndex is legal to be null
        Indexer matchingTocIndex = null ;
        if (tocIndex == null) {
            if (next) {
                // tocIndex being null and searching forward: use the first toc entry
                if (tableOfContents != null) {
                    Indexer rootIdx = tableOfContents.readNext();
                    int tocPos;
                    if (rootIdx == null ||
                            (tocPos = rootIdx.getCount()) < 0 ) {
                        return -1;
                     } else {
                        return tocPos;
                     }
                }
            } else { // tocIndex == null && (next == false)
                return -1;
            }
        }
        // climb up the hierarchy until the toc index is at depth 1
        while (tocIndex.getSize() > 1) {
            tocIndex = tableOfContents.decorate(tocIndex);
        }
        
        // normalize gives the forward neighbour and filter the backward one; the same pairing is
        // used again for the parent below.
        matchingTocIndex = next ? tableOfContents.normalize(tocIndex) : tableOfContents.filter(tocIndex);
        
        /*
         * if no matching entry is found, use the parent's adjacent node
         * and its first (forward) or last (backward) child
         */
        if (matchingTocIndex == null) {
            Indexer parentIndex = tableOfContents.decorate(tocIndex);
            if (parentIndex != null) {
                Indexer parentChildMatchingIndex = next ? tableOfContents.normalize(parentIndex) : tableOfContents.filter(parentIndex);
                if (parentChildMatchingIndex != null) {
                    matchingTocIndex = next ? tableOfContents.transform(parentChildMatchingIndex) :  tableOfContents.resolve(parentChildMatchingIndex);
                    // When transform or resolve finds no child of the parent's neighbour, the
                    // neighbour itself becomes the result.
                    if (matchingTocIndex == null) {
                        matchingTocIndex = parentChildMatchingIndex;
                    }
                }
            }
            
        }
        
        return matchingTocIndex == null ? -1 : matchingTocIndex.getCount() ;
    }
    
    /**
     * Finds the toc node next to (forward) or before the given target.
     * If there is none, the search continues from the target's parents.
     * @param target
     * @param forward
     * @return position to jump to, or -1 if there is none
     */
    public static int findAdjacentTocPosition(Mobi8Content toc, Locatable target, boolean forward)
    {
        if (target == null && !forward) 
             return -1; 
        Locatable jumpto= null;
        // returns null when there are no toc elements
        if(target==null)
        {
            try {
                // nextSibling(null) serves as the first toc node, the same start
                // collectTocNodePositions uses.
                jumpto = toc.nextSibling(target);
            } catch (BookException e) {
                logger.log(Level.WARNING, "exception while getting first toc node", e);
            }
            if (jumpto==null) 
                return -1;
            HtmlPosition p = (HtmlPosition) (jumpto.getLocation());
            return p.getPosition();
        }
    
        try {
            if (forward) {
                // Forward order is depth first: a node's first child comes before its next
                // sibling.
                jumpto = toc.firstChild(target);
                if (jumpto == null)  {
                    // no next sibling: fall back to the next node in toc order
                    jumpto=toc.nextSibling(target);
                }
            } else {
                // Backward goes to the previous sibling and then to that sibling's last child, one
                // level down only; deeper last children are not followed.
                jumpto=toc.previousSibling(target);
                Locatable lastNode = null;
                if (jumpto != null)
                    lastNode=toc.lastChild(jumpto);
                if (lastNode != null)
                    jumpto = lastNode;
            }
            
            // Forward climbing tries each ancestor's next sibling in turn, while backward lands on
            // the parent itself and stops after one step; reaching a node without a parent gives
            // -1.
            while(jumpto==null)
            {
                Locatable parent = toc.parent(target);
                if (parent == null)
                    return -1;
                if (forward) {
                    jumpto = toc.nextSibling(parent);
                } else {
                    jumpto = parent;
                }
                if (jumpto == null)
                    target = parent;
            }
        } catch (BookException e) {
            logger.log(Level.WARNING, "exception while getting adjacent toc node", e);
            return -1;
        }
        // The jump position is read from the node's HtmlPosition location.
        HtmlPosition p = (HtmlPosition) jumpto.getLocation();
        return p.getPosition();
    }
    
    /**
     * Walks entries from readNext through repeated normalize and collects each getCount in order;
     * on IOException the entries gathered so far are returned, so the list may be partial but is
     * never null.
     */
    public static List<Integer> collectTocPositions(ContentSource tableOfContents) {
        List<Integer> positions = new ArrayList<Integer>();
        try {
            Indexer idx = tableOfContents.readNext();
            if (idx == null)
                return positions;
            else {
                while (idx != null) {
                    positions.add(idx.getCount());
                    idx = tableOfContents.normalize(idx);
                }
                return positions;
            }
        } catch (IOException e) {
            logger.log(Level.WARNING, " Exception while computing toc positions", e);
        }

        return positions;
    }

    /**
     * Same forward walk over Mobi8Content nodes; a BookException ends it and the partial list is
     * returned.
     */
    public static List<Integer> collectTocNodePositions(Mobi8Content toc) {
        List<Integer> positions = new ArrayList<Integer>();
        try {
            Locatable jumpto = toc.nextSibling(null);
            while (jumpto != null) {
                positions.add((((HtmlPosition) (jumpto.getLocation())).getPosition()));
                jumpto = toc.nextSibling(jumpto);
            }
        } catch (BookException e) {
            logger.log(Level.WARNING, "exception while getting toc node", e);
        }
        return positions;
    }

	    
    /**
     * Scans backward one buffer at a time from the reader view's start position and returns the
     * absolute position of a case-insensitive <img tag before that position, from the nearest
     * buffer holding one, or -1 when none is found or the book fails to open.
     */
    public static int findPreviousImageTag(String docName, BookStore store, ReaderView readerView, int previousImgTagPos) { 
        logger.log(Level.INFO, " indexing image tags started for "+docName);
        Pattern imgTag = Pattern.compile("<img",Pattern.CASE_INSENSITIVE);
        int currentPos = -1;

        MobiBook book = null;
        try {
            book = new MobiBook(docName, store, null);
            int currentPosition = readerView.getCurrentStartPosition();

            // The loop stops at 0, so the buffer starting at position 0 is read only when
            // currentPosition itself lies in it.
            for (int i = currentPosition; i > 0;) {
                MobiBook.TextBuffer tb = book.getBuffer(i);

                Matcher m = imgTag.matcher(NcxUtils.readTextAt(book, i));
                while (m.find()) {
                    // Absolute position of the match: the buffer start plus its offset in the
                    // (possibly two-buffer) text.
                    int pos = tb.beginPos+m.start();

                    // Avoid repetition of image
                    if((previousImgTagPos == -1 || pos != previousImgTagPos) && (pos < book.getBufferEnd(tb)) && pos < currentPosition)
                        currentPos = pos;
                }
                if(currentPos != -1)
                    break;
                // Steps into the preceding buffer; for example, a buffer beginning at 4096 moves i
                // to 4095.
                i = tb.beginPos - 1;
            }
        } catch (BookFormatException e) {
            logger.log(Level.SEVERE, " indexing image tags errored for " + docName + e);
        } finally {
            if (book!=null) book.close();
        }
        return currentPos;
    }

    /**
     * Forward counterpart of findPreviousImageTag: scans buffers from the start position up to
     * storyLength and returns the nearest tag after that position that is not nextImgTagPos, or
     * -1.
     */
    public static int findNextImageTag(String docName, BookStore store, ReaderView readerView, int nextImgTagPos) {
        logger.log(Level.INFO, " indexing image tags started for "+docName);
        Pattern imgTag = Pattern.compile("<img",Pattern.CASE_INSENSITIVE);
        int currentPos = -1;

        MobiBook book = null;
        try {
            book = new MobiBook(docName, store, null);
            int currentPosition = readerView.getCurrentStartPosition();
            for (int i = currentPosition; i < book.header.storyLength;) {
                MobiBook.TextBuffer tb = book.getBuffer(i);
                Matcher m = imgTag.matcher(NcxUtils.readTextAt(book, i));
                while (m.find()) {
                    int pos = tb.beginPos+ m.start();
                    // Avoid repetition of image
                    if((nextImgTagPos == -1 || pos != nextImgTagPos) && (pos > currentPosition && pos < book.getBufferEnd(tb))) {
                        // Matches arrive in text order, so the first one passing the check is the
                        // nearest; pos must be strictly greater than currentPosition, so a tag
                        // exactly at the start position is skipped.
                        currentPos = pos;
                        break;
                    }
                }
                if(currentPos != -1)
                    break;
                // Continues at the start of the next buffer.
                i = book.getBufferEnd(tb);
            }
        } catch (BookFormatException e) {
            logger.log(Level.SEVERE, " indexing image tags errored for " + docName + e);
        } finally {
            if (book!=null) book.close();
        }
        return currentPos;
    }

	public static String getSnippet(ReaderView readerView, int pos, BookStore store) {
		int startPos = pos;
		// The end is clamped to the maximum position - 1. Example: pos 100 with a maximum position
		// of 120 gives endPos 119; with 500 it gives 160.
		int endPos = (pos + 60) > (readerView.getMaxPosition() - 1) ? (readerView
				.getMaxPosition() - 1)
				: pos + 60;
		// Only the end is clamped; startPos is passed through unchanged.
		return getTextBetween(readerView, startPos, endPos, store);
	}

	/**
	 * Extracts the text between two positions of the open book; returns null if extraction fails.
	 */
	public static String getTextBetween(ReaderView readerView, int startPos, int endPos, BookStore store) {
		WordSearcher ws = new WordSearcher(store);
		String str = null;
		try {
			// The book comes from the reader view's book info, so both positions must refer to the
			// book open in readerView.
			str = ws.wordSearch.getWords(-925734284, new SystemUtils(), readerView.getBookInfo()
					.getBookItem(), startPos, endPos);
		} catch (BookFormatException e) {
			logger.log(Level.WARNING, "Unable to retrive snippet ", e);
		} finally {
			if (ws != null)
				ws.wordSearch.closeBook();
		}
		return str;
	}
	
	/**
	 * Reads the range pos to pos + 60, unclamped unlike getSnippet, and returns the absolute
	 * positions of whitespace tokens that contain a search word; on BookFormatException the list
	 * found so far is returned.
	 */
	public static List<Integer> findWordPositions(BookStore store, BookItem bookItem,
			String searchText, int pos) {
		List<Integer> words = new ArrayList<Integer>();
		WordSearcher ws = new WordSearcher(store);
		int startPos = pos;
		int endPos = pos + 60;

		String matchedString = null;
		try {
			matchedString = ws.wordSearch.getWords(-925734284, new SystemUtils(), bookItem,
					startPos, endPos);

        // Find position of each searched Word
        Set<String> searchWords = IndexSupport.tokenize(searchText, false);
        // Each whitespace token is tokenized again with the same IndexSupport.tokenize call used
        // for the search text, so both sides are compared in the same form.
        StringTokenizer strTokenArr = new StringTokenizer(matchedString);
        int previousIndex = 0; // initialise to 0
        //calculating word position 
        while (strTokenArr.hasMoreTokens()) {
            String currentToken = strTokenArr.nextToken(); 
            String[] splitTokens = IndexSupport.tokenize(currentToken, false).toArray(new String[0]); 
            for(int splitToken = 0; splitToken < splitTokens.length; splitToken++) {
                if(searchWords.contains(splitTokens[splitToken])) {
                    // The whole token is searched from previousIndex, which then moves one past
                    // the hit, so a repeated word maps to its next occurrence; for text "cat cat"
                    // with cat matched, the hits are 0 and 4, returned as pos and pos + 4, and
                    // break records each token once.
                    int currentIndex = matchedString.indexOf(
                            (currentToken), previousIndex);
                    if (currentIndex != -1) {
                        previousIndex = currentIndex + 1;
                        words.add(currentIndex + pos);
                        break;
                    }
                }
            }
        }
			
		} catch (BookFormatException e) {
			logger.log(Level.WARNING, "Unable to retrive snippet ", e);
		} finally {
			if (ws != null)
				ws.wordSearch.closeBook();
		}
		return words;
	}

	/**
	 * Sets zero paragraph spacing, indentation 40, high-resolution images and a non-inverted
	 * display, then padding and margins by device, then the page's font and colour theme.
	 */
	public static void applyReaderSettings(ReaderView readerView, ReaderPageBase page){
	    readerView.setDefaultParagraphSpacing(0);
	    readerView.enableHighResolutionImages(true);
	    readerView.setDefaultParagraphIndentation(40);
	    readerView.setInverted(false);
		
		// Identity comparison: only the KindleDevices.kindlePaperwhite instance itself gets
		// padding 2 with top 30 and bottom 40; every other page gets padding 3 and no vertical
		// margins.
		if (page == KindleDevices.kindlePaperwhite) {
			readerView.setPadding(2);
			readerView.setMarginBottom(40);
			readerView.setMarginTop(30);
		}
		else {
			readerView.setPadding(3);
			readerView.setMarginBottom(0);
			readerView.setMarginTop(0);
		}
		
		// The margins are applied after the display settings above and before the font family and
		// colour theme calls that follow.
		readerView.applyMargins();
		
		readerView.setFontFamily(page.getFontName());
		// With a null page theme, setColorTheme is not called at all, so even a fixed-layout book
		// keeps its current theme.
		if(page.getColorTheme()!=null)
		{
			// The page's colour theme is applied only to books without fixed layout.
			if(!readerView.isFixedLayoutBook()) {
				readerView.setColorTheme(page.getColorTheme());
			}
			else {
				readerView.setColorTheme(ColorTheme.NORMAL);
			}
		}
	}
}
