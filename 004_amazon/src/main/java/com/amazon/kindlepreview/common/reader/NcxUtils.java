/*
 * Static helpers that work on text offsets inside a book. They step through an NCX index or TOC
 * tree to find the position of the entry before or after the current one, and scan book text block
 * by block for "<img" tags. They also extract short text snippets and the positions of words
 * matching a query, map display font names to family names, and push page styling into a reader.
 * Failures are logged and swallowed, so callers get -1, a partial or empty list, or null instead
 * of an exception.
 */
package com.amazon.kindlepreview.common.reader;

import com.amazon.ebook.booklet.content.Log;
import com.amazon.dalvilix.common.touch.Locatable;
import com.amazon.dalvilix.common.touch.BookException;
import com.amazon.dalvilix.common.touch.html.HtmlPosition;
import com.amazon.kindlepreview.common.model.toc.TocTree;
import com.amazon.dalvilix.common.reader.structs.IntPair;
import com.amazon.dalvilix.common.utils.SystemUtils;
import com.dalvilix.engine.core.format.book.NcxIndex;
import com.dalvilix.layout.Indexer;
import com.dalvilix.layout.BookFormatException;
import com.dalvilix.engine.core.format.book.Section;
import com.dalvilix.engine.core.format.book.TextLexer;
import com.dalvilix.engine.core.format.book.text.BookContent;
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

public class NcxUtils
{
    private static Logger logger = Logger.getLogger("NCXUtils");

    public static String getFontFamilyName(String fontName) {
        // Unknown names and names differing only in case or spacing fall back to "caecilia"; a
        // null font name throws NullPointerException.
        if(fontName.equals("Caecilia Regular"))
            return "caecilia";
        else if(fontName.equals("condensed"))
            return "caeciliaco";
        else if(fontName.equals("Baskerville"))
            return "baskerville";
        else if(fontName.equals("Futura"))
            return "futura";
        else if(fontName.equals("Helvetica Neue LT"))
            return "helvetica";
        else if(fontName.equals("Palatino"))
            return "palatino";
        else if(fontName.equals("tbgothic"))
            return "jatbgothic";
        else if(fontName.equals("tbmincho"))
            return "jatbmincho";
        else if(fontName.equals("MYing Hei S"))
            return "zhheis";
        else if(fontName.equals("Song S"))
            return "zhsongs";
        else if(fontName.equals("MYing Hei T"))
            return "zhheit";
        else if(fontName.equals("Song T"))
            return "zhsongt";
        else if(fontName.equals("HYGothic"))
            return "kogothic";
        else if(fontName.equals("HYMyeongJo"))
            return "komyeongjo";
        else
            return "caecilia";
    }

    /**
     * Returns the text of the block at the given offset followed by the text of the next block, if any.
     */
    public static String getTextAround(BookContent book, int blockStartOffset) {
        // The next block is read only when the current block ends before the text length, so the
        // last block yields only its own text. Index i of the result plus block.start is a book
        // offset for the current block; higher indices fall into the appended next block.
        BookContent.Block block = book.getBlock(blockStartOffset);

        String currentBlockText = new String(block.text);
        String nextBlockText = "";
        int blockEndOffset = book.getBlockEnd(block);
        if (blockEndOffset < book.header.textLength) {
            block = book.getBlock(blockEndOffset);
            nextBlockText = new String(block.text);
        }

        return currentBlockText + nextBlockText;
    }

    public static int findNodePosition(NcxIndex ncx, Indexer node, boolean forward)
            throws IOException
    {
        int index = -1;
        /* If node is not present */
        if (node == null) {
            if (!forward) {
                return index;
            }
            Indexer base = ncx.getFirstNode();
            if (base == null) {
                return index;
            }
            index = base.getPosition();
            if (index < 0) {
                return -1;
            } else {
                return index;
            }
        }

        // The node is first lifted to its level-1 ancestor, so the step moves between top-level
        // entries; for example, from a level-3 entry it goes to the top-level entry after that
        // entry's ancestor.
        while (node.getLevel() > 1) {
            node = ncx.getParent(node);
        }

        Indexer next = forward ? ncx.getNext(node) : ncx.getPrevious(node);
        // With no sibling at this level, the parent's sibling is tried, using its first child
        // (forward) or last child (backward) and falling back to the sibling itself. Because the
        // climb above stops at level 1, this is reached only if the index gives such a node a
        // parent.
        if (next == null) {
            Indexer parent
                    = ncx.getParent(node);
            if (parent != null) {
                Indexer sibling = forward ? ncx.getNext(parent) : ncx.getPrevious(parent);
                if (sibling != null) {
                    next = forward ? ncx.getFirstChild(sibling) : ncx.getLastChild(sibling);
                    if (next == null) {
                        next = sibling;
                    }
                }
            }
        }
        index = next == null ? -1 : next.getPosition();
        return index;
    }

    public static int findAdjacentTocPosition(TocTree toc, Locatable loc,
            boolean forward)
    {
        // Without a current entry, backward has nowhere to go, while forward starts at the first
        // entry, which getNext(null) returns.
        if (loc == null && !forward) {
            return -1;
        }

        Locatable tocNode = null;
        if (loc == null) {
            try {
                tocNode = toc.getNext(null);
            } catch (BookException ex) {
                logger.log(Level.WARNING, "exception while getting first toc node", ex);
            }
            if (tocNode == null) {
                return -1;
            }
            // The location must be an HtmlPosition; any other kind throws ClassCastException here.
            return ((HtmlPosition) tocNode.getLocation()).getPosition();
        }

        try {
            // Forward is a pre-order step: the first child, otherwise the next sibling. Backward
            // takes the previous sibling and then that sibling's last child, descending only one
            // level.
            if (forward) {
                tocNode = toc.getFirstChild(loc);
                if (tocNode == null) {
                    tocNode = toc.getNext(loc);
                }
            } else {
                tocNode = toc.getPrevious(loc);
                if (tocNode != null) {
                    Locatable tmpNode = toc.getLastChild(tocNode);
                    if (tmpNode != null) {
                        tocNode = tmpNode;
                    }
                }
            }
            // If no step was found, the walk climbs. Forward tries each ancestor's next sibling in
            // turn and moves loc up when that is also null; backward settles on the parent itself.
            // Once getParent gives null, -1 is returned.
            while (tocNode == null) {
                Locatable tmpNode = toc.getParent(loc);
                if (tmpNode == null) {
                    return -1;
                }
                tocNode = forward ? toc.getNext(tmpNode) : tmpNode;
                if (tocNode == null) {
                    loc = tmpNode;
                }
            }
        } catch (BookException ex) {
            logger.log(Level.WARNING, "exception while getting adjacent toc node", ex);
        }
        // If the toc throws before tocNode is set, tocNode is still null here and -1 is returned.
        if (tocNode == null) {
            return -1;
        }
        return ((HtmlPosition) tocNode.getLocation()).getPosition();
    }

    public static List<Integer> getTocPositions(NcxIndex ncx) {
        // Positions follow getNext from the first node, in index order; an IOException ends the
        // walk and returns what was gathered so far, possibly nothing.
        List<Integer> positions = new ArrayList<Integer>();
        try {
            Indexer node = ncx.getFirstNode(); // first node of the NCX
            while (node != null) {
                positions.add(node.getPosition());
                node = ncx.getNext(node);
            }
        } catch (IOException ex) {
            logger.log(Level.WARNING, " Exception while computing toc positions", ex);
        }

        return positions;
    }

    public static List<Integer> getTocNodePositions(TocTree toc) {
        // getNext(null) yields the first entry; a BookException stops the walk and the positions
        // collected up to then are returned.
        List<Integer> positions = new ArrayList<Integer>();
        try {
            Locatable tocNode = toc.getNext(null);
            while (tocNode != null) {
                positions.add(((HtmlPosition) tocNode.getLocation()).getPosition());
                tocNode = toc.getNext(tocNode);
            }
        } catch (BookException ex) {
            logger.log(Level.WARNING, "exception while getting toc node", ex);
        }

        return positions;
    }

    /**
     * Scans backward block by block from book.getCurrentStartPosition() for the last "<img" before
     * that point, skipping currPos; returns -1 if none or on BookFormatException.
     */
    public static int findImageTagBefore(String cdeKey, BookStore stateHolder, BookReader book, int currPos) {
        logger.log(Level.INFO, " indexing image tags started for " + cdeKey);

        int position = -1;
        BookContent dbook = null;
        try {
            Pattern p = Pattern.compile("<img", Pattern.CASE_INSENSITIVE);
            dbook = new BookContent(cdeKey, stateHolder, null);

            // interval is the reader's current start offset; any match at or after it is rejected.
            int interval = book.getCurrentStartPosition();
            int offset = interval;
            // Each pass tests one block, and the last qualifying match wins, which is the closest
            // one before interval. Otherwise offset moves to one before block.start, into the
            // previous block, and the loop ends once offset is 0 or less.
            while (offset > 0) {
                BookContent.Block block = dbook.getBlock(offset);
                String range = getTextAround(dbook, offset);

                Matcher m = p.matcher(range);
                while (m.find()) {
                     // m.start() indexes the joined text, so adding block.start gives a book
                     // offset; for example, block.start 1000 and m.start() 25 give 1025.
                     int pos = block.start + m.start();

                    // Skipping currPos lets a caller step past the image it is already on; passing
                    // -1 turns the check off.
                    if (currPos != -1 && pos == currPos)
                        continue;
                    // Matches at or past the block end come from the appended next block and are
                    // dropped here.
                    if(pos < dbook.getBlockEnd(block) && pos < interval)
                        position = pos;
                }
                if (position != -1)
                    break;
                offset = block.start - 1;
            }
        } catch (BookFormatException re) {
            logger.log(Level.SEVERE, " indexing image tags errored for " + cdeKey + re);
        } finally {
            if (dbook != null) {
                // The book content is closed in every case, whether the scan finishes or a
                // BookFormatException is caught.
                dbook.close();
            }
        }
        return position;
    }

    /**
     * Forward counterpart: the first "<img" after book.getCurrentStartPosition() that lies inside
     * the current block and is not currPos.
     */
    public static int findImageTagAfter(String cdeKey, BookStore stateHolder, BookReader book, int currPos) {
        logger.log(Level.INFO, " indexing image tags started for " + cdeKey);

        int position = -1;
        BookContent dbook = null;
        try {
            Pattern p = Pattern.compile("<img", Pattern.CASE_INSENSITIVE);
            dbook = new BookContent(cdeKey, stateHolder, null);

            int val = book.getCurrentStartPosition();
            // Scanning moves forward from val one block at a time; offset advances to getBlockEnd,
            // which is where the next block starts.
            int offset = val;
            while (offset < dbook.header.textLength) {
                BookContent.Block block = dbook.getBlock(offset);
                String range = getTextAround(dbook, offset);

                Matcher m = p.matcher(range);
                while (m.find()) {
                     int pos = block.start + m.start();

                    if (currPos != -1 && pos == currPos)
                        continue;
                    // pos must be strictly after val, so a tag exactly at the current start is
                    // skipped, and it must lie before the block end. The break keeps the first
                    // such match, which is the nearest.
                    if(pos > val && pos < dbook.getBlockEnd(block)){
                        position = pos;
                        break;
                    }
                }
                if (position != -1)
                    break;

                offset = dbook.getBlockEnd(block);
            }
        } catch (BookFormatException re) {
            logger.log(Level.SEVERE, " indexing image tags errored for " + cdeKey + re);
        } finally {
            if (dbook != null) {
                dbook.close();
            }
        }
        return position;
    }

    public static String getSnippet(BookReader bookRenderer, int p, BookStore stateHolder) {
        String snippet = null;
        TextLexer lex = new TextLexer(stateHolder);

        int startOffset = p;
        int lastPosition = bookRenderer.getMaxPosition()-1;
        // The snippet covers up to 60 characters from p but stops one before getMaxPosition();
        // e.g. p 100 with end position 130 gives range 100 to 129.
        int endOffset = p + 60 > lastPosition ? lastPosition : p + 60;
        try {
            snippet = lex.extractor.extractText(
                    -925734284, new SystemUtils(),
                    bookRenderer.getBookInfo().getSection(),
                    startOffset, endOffset);
        } catch (BookFormatException re) {
            logger.log(Level.WARNING, "Unable to retrive snippet ", re);
        } finally {
            // The extractor is released even when extraction fails; null is returned on
            // BookFormatException.
            if (lex != null) {
                lex.extractor.release();
            }
        }
        return snippet;
    }

    public static List<Integer> getMatchingWordPositions(BookStore stateHolder, Section navigator, String searchStr, int p) {
        List<Integer> positions = new ArrayList<Integer>();
        String snippet = null;
        int offset = 0;
        TextLexer lex = new TextLexer(stateHolder);
        try {
            // The range p to p + 60 is passed without clamping, unlike getSnippet, which stops
            // before the book's last position.
            snippet = lex.extractor.extractText(
                    -925734284, new SystemUtils(),
                    navigator,
                    p, p + 60);

            // The query and each whitespace-separated token are split into words by the same
            // helper with the same flag, so a token counts as a hit when any of its words is in
            // the query set.
            Set<String> queryWords = Log.toWordSet(searchStr, false);
            StringTokenizer tokenizer = new StringTokenizer(snippet);
            int pos = 0;
            //searching matching words based on tokens
            while (tokenizer.hasMoreTokens()) {
                String subSentence = tokenizer.nextToken();
                String[] queryTokens = Log.splitWords(subSentence, false);
                for (int i = 0; i < queryTokens.length; i++) {
                    if (queryWords.contains(queryTokens[i])) {
                        // indexOf starting at offset finds the token after the previous hit, so
                        // repeated tokens map to successive places. offset then moves one past the
                        // hit, and adding p turns the index into a book position; for example, a
                        // hit at 12 with p 500 gives 512.
                        pos = snippet.indexOf(subSentence, offset);
                        if (pos != -1) {
                            positions.add(pos+p);
                            offset = pos + 1;
                            // Only one position is recorded per token, even if several of its
                            // words match.
                            break;
                        }
                    }
                }
            }

        } catch (BookFormatException re) {
            // The positions found before the failure are returned, which is an empty list if
            // extraction itself failed.
            logger.log(Level.WARNING, "Unable to retrive snippet ", re);
        } finally {
            if (lex != null) {
                lex.extractor.release();
            }
        }

        return positions;
    }

    public static void applyPageStyle(BookReader bookRenderer, IntPair size, ReaderPage readerPage) {
        // The size and the shared defaults are applied first; margin, padding and line spacing
        // then depend on the profile.
        bookRenderer.setPageSize(size.first, size.second);
        bookRenderer.setDefaultParagraphSpacing(0);
        bookRenderer.enableHighResolutionImages(true);
        bookRenderer.setDefaultParagraphIndentation(40);
        bookRenderer.setInverted(false);
        // The comparison is by reference, so only that exact profile instance gets the wider
        // padding and line spacing; any other page, even one with equal values, gets the second
        // set.
        if (readerPage == DeviceProfiles.paperwhiteProfile) {
            bookRenderer.setMargin(2);
            bookRenderer.setPadding(40);
            bookRenderer.setLineSpacing(30);
        } else {
            bookRenderer.setMargin(3);
            bookRenderer.setPadding(0);
            bookRenderer.setLineSpacing(0);
        }
        // The font family comes from the page's current font name, which may have been changed
        // through setFontName.
        bookRenderer.setFontFamily(readerPage.getFontName());
    }
}
