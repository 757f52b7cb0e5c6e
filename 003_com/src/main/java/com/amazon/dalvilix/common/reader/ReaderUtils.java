/*
 * Provides static helpers shared by the reader classes: mapping font display names to family keys,
 * stepping through two kinds of table-of-contents trees, scanning a TextDocument for "<img"
 * markers around the reader's current start, pulling text snippets and search-term offsets through
 * BookSearcher, and applying default layout settings per device profile. The image scans open
 * their own TextDocument and close it in a finally block, and the snippet helpers release the
 * searcher's cached book the same way. Checked exceptions are logged through the shared logger and
 * turned into -1, null or a partly filled list instead of being thrown.
 */
package com.amazon.dalvilix.common.reader;

import com.amazon.ebook.booklet.text.indexing.IndexTokens;
import com.amazon.dalvilix.common.touch.BookException;
import com.amazon.dalvilix.common.content.Locatable;
import com.amazon.dalvilix.common.html.HTMLPosition;
import com.amazon.dalvilix.common.html.HTMLTableOfContents;
import com.amazon.dalvilix.common.reader.structs.Theme;
import com.amazon.kindlepreview.common.utils.SystemHelper;
import com.dalvilix.engine.format.pdb.BookStore;
import com.dalvilix.pagination.BookMetadata;
import com.dalvilix.pagination.BookSearcher;
import com.dalvilix.pagination.ElementFilter;
import com.dalvilix.layout.BookFormatException;
import com.dalvilix.layout.Indexer;
import com.dalvilix.engine.core.format.pagination.text.TextDocument;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReaderUtils {

    /**
     * Matching is exact and case-sensitive, so "futura" falls through to the default; any unknown
     * name yields the same key as the first entry, and a null font throws NullPointerException
     * from the first equals call.
     */
    public static String mapFontFamily(String font) {
        if (font.equals("Caecilia Regular")) return "caecilia";
        if (font.equals("condensed")) return "caeciliaco";
        if (font.equals("Baskerville")) return "baskerville";
        if (font.equals("Futura")) return "futura";
        if (font.equals("Helvetica Neue LT")) return "helvetica";
        if (font.equals("Palatino")) return "palatino";
        if (font.equals("tbgothic")) return "jatbgothic";
        if (font.equals("tbmincho")) return "jatbmincho";
        if (font.equals("MYing Hei S")) return "zhheis";
        if (font.equals("Song S")) return "zhsongs";
        if (font.equals("MKai PRC")) return "zhkai";
        if (font.equals("MYing Hei T")) return "zhheit";
        if (font.equals("Song T")) return "zhsongt";
        if (font.equals("HYGothic")) return "kogothic";
        if (font.equals("HYMyeongJo")) return "komyeongjo";
        return "caecilia";
    }

    /**
     * Returns the text of the block holding offset, followed by the text of the next block unless
     * this block ends at the end of the content, so a "<img" that starts near the end of one block
     * can still be matched. For example, a block spanning 100..150 in content of length 300 gives
     * its own chars plus those of the block at 150. Returns "" when no block covers offset.
     */
    public static String getNodeText(TextDocument doc, int offset) {
        TextDocument.TextBlock block = doc.blockAt(offset);
        if (block == null) {
            return EMPTY;
        }
        char[] chars = block.chars;
        String blockText = new String(chars);
        String regionText = EMPTY;
        if (doc.endOf(block) < doc.content.length) {
            char[] regionChars = doc.blockAt(doc.endOf(block)).chars;
            regionText = new String(regionChars);
        }
        return blockText + regionText;
    }

    /**
     * Works on the ElementFilter/Indexer tree and returns the target entry's index, or -1. A null
     * node with next false yields -1, and a null node with next true yields the first entry from
     * toc.next(). A non-null node requires a non-null toc, because toc is dereferenced on every
     * path after that point.
     */
    public static int findTocPosition(ElementFilter toc, Indexer node, boolean next) throws IOException {
        if (node == null && !next)
            return -1;
        if (node == null) {
            node = toc != null ? toc.next() : null;
            int index;
            // A first entry whose index is negative is reported as -1, the same as no entry.
            return (node != null) && ((index = node.getIndex()) >= 0) ? index : -1;
        }

        // The node is first lifted with visitText until its depth is 1, so the step below always
        // starts from a depth-1 entry.
        while (node.getDepth() > 1)
            node = toc.visitText(node);

        Indexer item = next ? toc.visitLine(node) : toc.visitBreak(node);
        // When there is no direct step, the method lifts once more with visitText, steps from
        // there with visitLine or visitBreak, then tries visitWord or visitSpace from that result;
        // if that last step gives nothing, the stepped entry itself is used.
        if (item == null)
        {
            Indexer p = toc.visitText(node);
            if (p != null) {
                p = next ? toc.visitLine(p) : toc.visitBreak(p);
                if (p != null)
                    item = next ? toc.visitWord(p) : toc.visitSpace(p);
                
                if (item == null) {
                    item = p;
                }
            }
        }
        return (item == null) ? -1 : item.getIndex();
    }

    /**
     * Returns the position of the table-of-contents entry after or before node in an
     * HTMLTableOfContents tree, or -1 at either end. Every location is cast to HTMLPosition, so a
     * location of any other type throws ClassCastException. A BookException is logged, and the
     * method then returns whatever child had been found, which is -1 if nothing was found.
     */
    public static int findAdjacentTocPosition(HTMLTableOfContents toc, Locatable node, boolean next) {
        if (node == null && !next) {
            return -1;
        }
        if (node == null) {
            try {
                node = toc.nextSibling(null);
            } catch (BookException ex) {
                log.log(Level.WARNING, "exception while getting first toc node", ex);
            }
            return (node == null) ? -1 : ((HTMLPosition) node.getLocation()).getPosition();
        }

        Locatable child = null;

        try {
            // Forward order descends into the first child before moving to the next sibling, which
            // gives a depth-first walk.
            if (next) {
                child = toc.firstChild(node);
                if (child == null) {
                    child = toc.nextSibling(node);
                }
            } else {
                // Backward order takes the previous sibling, or that sibling's last child when it
                // has one; only one level is descended.
                child = toc.previousSibling(node);
                Locatable parent = null;
                if (child != null) {
                    parent = toc.lastChild(child);
                }
                if (parent != null) {
                    child = parent;
                }
            }

            // With next set, this climbs ancestors until one has a following sibling. For example,
            // from the last child of the last top-level entry the climb reaches a null parent and
            // returns -1. With next unset, child becomes the parent, which is non-null, so the
            // loop runs at most once.
            while (child == null) {
                Locatable parent = toc.parent(node);
                if (parent == null) {
                    return -1;
                }
                child = next ? toc.nextSibling(parent) : parent;
                if (child == null) {
                    node = parent;
                }
            }
        } catch (BookException ex) {
            log.log(Level.WARNING, "exception while getting adjacent toc node", ex);
        }
        return (child == null) ? -1 : ((HTMLPosition) child.getLocation()).getPosition();
    }

    /**
     * Collects the index of each entry reached by following visitLine from toc.next(). An
     * IOException stops the walk, and the positions gathered so far are returned.
     */
    public static List<Integer> getTocPositions(ElementFilter toc) {
        List<Integer> positions = new ArrayList<Integer>();
        try {
            Indexer it = toc.next();
            while (it != null) {
                positions.add(Integer.valueOf(it.getIndex()));
                it = toc.visitLine(it);
            }
        } catch (IOException ex) {
            log.log(Level.WARNING, " Exception while computing toc positions", ex);
        }
        return positions;
    }


    /**
     * Lists only the chain of siblings that starts at nextSibling(null); firstChild is never
     * called, so nested entries are left out. A BookException ends the walk and keeps the
     * positions gathered so far.
     */
    public static List<Integer> getTocNodePositions(HTMLTableOfContents toc) {
        Locatable node;
        List<Integer> positions = new ArrayList<Integer>();

        try {
            node = toc.nextSibling(null);
            while (node != null) {
                positions.add(Integer.valueOf(((HTMLPosition) node.getLocation()).getPosition()));
                node = toc.nextSibling(node);
            }
        } catch (BookException ex) {
            log.log(Level.WARNING, "exception while getting toc node", ex);
        }
        return positions;
    }

    /**
     * Walks backwards block by block from reader.getCurrentStartPosition(). It returns the offset
     * of the nearest "<img" (any case) before that point, skipping currentPos unless currentPos is
     * -1. Returns -1 if none is found.
     */
    public static int findPreviousImageTag(String docHandle, BookStore bookContent, Reader reader, int currentPos) {
        log.log(Level.INFO, " indexing image tags started for " + docHandle);
        TextDocument doc = null;
        String regex = "<img";
        // The pattern is case-insensitive, so "<IMG" and "<Img" match as well.
        Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        int imgTagIndex = -1;
        try {
            doc = new TextDocument(docHandle, bookContent, null);

            TextDocument.TextBlock block;
            int offset;
            int index;

            offset = reader.getCurrentStartPosition();
            index = offset;
            // When the start equals the maximum position, step back one so the scan begins on the
            // last valid offset.
            if (index == reader.getMaxPosition()) {
                index--;
            }

            // A start position of 0 skips the loop entirely, and the result is -1.
            while (index > 0) {
                block = doc.blockAt(index);
                String blockText = getNodeText(doc, index);
                Matcher matcher = pattern.matcher(blockText);
                while (matcher.find()) {
                    int pos = block.offset + matcher.start();
                    // Within one block the matches come in ascending order, so the last one that
                    // passes is the closest tag before offset. Matches at or past endOf(block)
                    // belong to the appended next block and are dropped here. For example, with
                    // offset 500 and a block spanning 450..520 that has matches at 460 and 510,
                    // the match at 510 fails pos < offset and 460 is kept.
                    if ((currentPos == -1 || pos != currentPos) && pos < doc.endOf(block) && pos < offset) {
                        imgTagIndex = pos;
                    }
                }
                if (imgTagIndex != -1) {
                    break;
                }
                // Moving to one before the block's offset lands on the last offset of the previous
                // block.
                index = block.offset - 1;
            }
        } catch (BookFormatException ex) {
            log.log(Level.SEVERE, " indexing image tags errored for " + docHandle + ex);
        } finally {
            if (doc != null) {
                doc.close();
            }
        }
        return imgTagIndex;
    }

    /**
     * Scans forwards from reader.getCurrentStartPosition() and returns the first "<img" strictly
     * after that start, skipping currentPos. Returns -1 if none is found.
     */
    public static int findNextImageTag(String docHandle, BookStore bookContent, Reader reader, int currentPos) {
        log.log(Level.INFO, " indexing image tags started for " + docHandle);
        TextDocument doc = null;
        String regex = "<img";
        Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        int imgTagIndex = -1;
        try {
            doc = new TextDocument(docHandle, bookContent, null);
            TextDocument.TextBlock block;
            int offset;
            int start;

            start = reader.getCurrentStartPosition();
            offset = start;
            // The scan starts at the block containing start and moves forward one block at a time
            // until the end of the content.
            while (offset < doc.content.length) {
                block = doc.blockAt(offset);
                String blockText = getNodeText(doc, offset);
                Matcher matcher = pattern.matcher(blockText);
                while (matcher.find()) {
                    int pos = block.offset + matcher.start();
                    // Because pos > start is strict, a tag that sits exactly at start is never
                    // returned. The first passing match in a block wins, since matches come in
                    // ascending order.
                    if ((currentPos == -1 || pos != currentPos) && pos > start && pos < doc.endOf(block)) {
                        imgTagIndex = pos;
                        break;
                    }
                }
                if (imgTagIndex != -1) {
                    break;
                }
                offset = doc.endOf(block);
            }
        } catch (BookFormatException ex) {
            log.log(Level.SEVERE, " indexing image tags errored for " + docHandle + ex);
        } finally {
            if (doc != null) {
                doc.close();
            }
        }
        return imgTagIndex;
    }

    /**
     * Returns up to SNIPPET_SIZE characters of text from idx, or null when BookFormatException is
     * caught.
     */
    public static String getSnippet(final Reader reader, int idx, BookStore content) {
        String snippet = null;

        final BookSearcher searcher = new BookSearcher(content);
        final int offset = idx;
        final int last = reader.getMaxPosition() - 1;
        // The end is clamped to the last position. For example, idx 100 with a last position of
        // 130 gives end 130 instead of 160.
        final int end  = (idx + SNIPPET_SIZE) > last ? last : (idx + SNIPPET_SIZE);

        try {
            snippet = searcher.searchContext.getWords(-925734284, new SystemHelper(), reader.getBookInfo().getMetadata(), offset, end);
        } catch (BookFormatException ex) {
            log.log(Level.WARNING,"Unable to retrive snippet ", ex);
        }finally{
            // The searcher is always non-null here, so the cached book is always released, even
            // when getWords threw.
            if(searcher!=null){
                searcher.searchContext.releaseCachedBook();
            }
        }
        return snippet;
    }

    /**
     * Returns absolute offsets of whitespace-separated tokens in the SNIPPET_SIZE window at
     * globalOffset that contain a word from the search term's keyword set. Unlike getSnippet, the
     * window end is not clamped to the book length. A token counts once even if several of its
     * words match.
     */
    public static List<Integer> findMatchingWordOffsets(BookStore source, BookMetadata document, String searchTerm, int globalOffset) {
        List<Integer> list = new ArrayList<Integer>();
        final BookSearcher searcher = new BookSearcher(source);
        String snippet = null;
        try {
            snippet = searcher.searchContext.getWords(-925734284, new SystemHelper(), document, globalOffset, globalOffset + SNIPPET_SIZE);

            Set<String> terms = IndexTokens.keywordSet(searchTerm, false);
            StringTokenizer tokenizer = new StringTokenizer(snippet);
            int offset = 0;
            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();
                String[] words = IndexTokens.splitWords(token, false);
                for (int i = 0; i < words.length; i++) {
                    if (terms.contains(words[i])) {
                        // The search cursor moves just past each hit, so a repeated token maps to
                        // its later occurrence. For example, in the snippet "the cat sat the" with
                        // globalOffset 1000 and the term "the", the hits are 0 and 12, which gives
                        // 1000 and 1012.
                        int tokenIndex = snippet.indexOf(token, offset);
                        if (tokenIndex != -1) {
                            list.add(tokenIndex + globalOffset);
                            offset = tokenIndex + 1;
                            break;
                        }
                    }
                }
            }
        } catch (BookFormatException ex) {
            log.log(Level.WARNING, "Unable to retrive snippet ", ex);
        } finally {
            if (searcher != null) {
                searcher.searchContext.releaseCachedBook();
            }
        }
        return list;
    }

    /**
     * Sets shared defaults, then padding and margins chosen by comparing the profile by reference
     * against the two known profiles. The first profile gets padding 2, bottom 40 and top 30; the
     * second gets padding 3, bottom 30 and top 40; every other profile gets padding 3 and zero
     * margins.
     */
    public static void applyReaderSettings(Reader reader,
            ReaderLayout contentListener) {
        reader.setDefaultParagraphSpacing(0);
        reader.enableHighResolutionImages(true);
        reader.setDefaultParagraphIndentation(40);
        reader.setInverted(false);
        if(contentListener == KindleSkinFactory.paperwhiteProfile){
            reader.setPadding(2);
            reader.setMarginBottom(40);
            reader.setMarginTop(30);
        } else if(contentListener == KindleSkinFactory.kindleSizedProfile) {
            reader.setPadding(3);
            reader.setMarginBottom(30);
            reader.setMarginTop(40);
            reader.setDefaultParagraphIndentation(40);
            reader.setDefaultParagraphSpacing(0);
        } else{
            reader.setPadding(3);
            reader.setMarginBottom(0);
            reader.setMarginTop(0);
        }
        // applyMargins runs only after every margin setter, so it sees the values chosen for this
        // profile.
        reader.applyMargins();
        reader.setFontFamily(contentListener.getFontName());

        // No color theme is set without a default page. A reflowable book gets the profile's
        // theme, a fixed-layout one gets Theme.NORMAL.
        if (contentListener.getColorTheme() != null) {
            if (!reader.isFixedLayoutBook()) {
                reader.setColorTheme(contentListener.getColorTheme());
            } else {
                reader.setColorTheme(Theme.NORMAL); 
            }
        }
    }

    /**
     * Window length in characters used by both snippet helpers.
     */
    private static final int SNIPPET_SIZE = 60;
    private static final String EMPTY = "";
    /**
     * A single logger shared by every helper in this class.
     */
    private static Logger log = Logger.getLogger("NCXUtils");
}
