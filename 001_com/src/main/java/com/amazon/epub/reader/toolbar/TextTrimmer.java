package com.amazon.epub.reader.toolbar;

import com.amazon.epub.reader.font.ReaderFont;
import com.ebook.reader.core.layout.pages.Book;

import java.util.logging.Logger;

public class TextTrimmer {

    private static Logger logger = Logger.getLogger(TextTrimmer.class.getName());

    /**
     * This method truncates a string to the maxpixel
     * 
     * @param str
     *            The string to be truncated
     * @param textContentFont
     *            The ReaderFont used to measure the string
     * @param maxPixels 
     *            Max pixels allowed to be painted
     * @return The truncated string
     */
    public static String truncate(String str, ReaderFont textContentFont, int maxPixels) {

        // return a empty string if the text is null
        if (str == null) {
            return "";
        }

        // return the text if the ReaderFont is null
        if (textContentFont == null) {
            return str;
        }
        // Wraps the text in a fresh buffer, so the caller's String is never changed; U+2026 is the
        // single-character horizontal ellipsis.
        return truncate(new StringBuffer(str), textContentFont, maxPixels, '\u2026');
    }

    /**
     * Truncates the text in the buffer to the maxpixel, marking the cut with the given character.
     */
    public static String truncate(StringBuffer textBuff, ReaderFont textContentFont, int maxPixels, char ellipsis) {

        int textIndex = textBuff.length() - 1;

        // get the text length and truncate it if exceeds more than maxPixel
        if (textContentFont.measure(textBuff.toString()) > maxPixels) {
            // The ellipsis is appended first so that its own width is counted in the running total
            // that is compared against maxPixels.
            textBuff.append(ellipsis);

            int textLength = textContentFont.measure(textBuff.toString());
            // Removes characters from the end, just before the ellipsis, subtracting each width
            // from the running total rather than measuring the whole string again. Example: 120 px
            // with the ellipsis and a 100 px limit, dropping 8 px characters, stops after three
            // (96 px).
            do {
                int charLength = textContentFont.measure(textBuff.charAt(textIndex));
                textBuff.deleteCharAt(textIndex);
                textLength = textLength - charLength;
                textIndex--;

            } while (textLength > maxPixels && textIndex > 0);
         }

        // return the string from StringBuffer
        return textBuff.toString();
    }

    /**
     * Concatenates the characters of the page at pageIndex with those of the page after it, when
     * nextIndex is still below the layout's page count.
     */
    public static String getEntryText(Book book, int pageIndex) {
        Book.PageRef currentPage = book.getPageRef(pageIndex);
        char[] chars = currentPage.chars;
        String pageText = new String(chars);
        String secondHalf = "";
        // append the text of the following page, if there is one
        if(book.nextIndex(currentPage) < book.layout.pageCount) {
            Book.PageRef secondPage = book.getPageRef(book.nextIndex(currentPage));
            char[] secondChars = secondPage.chars; 
            secondHalf = new String(secondChars);
        }
        return pageText + secondHalf;
    }


}
