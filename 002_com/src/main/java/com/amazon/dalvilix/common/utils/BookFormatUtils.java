package com.amazon.dalvilix.common.utils;

import com.amazon.dalvilix.common.reader.ReaderPageBase;
import com.amazon.dalvilix.common.reader.enums.BookFormat;
import com.amazon.dalvilix.common.reader.enums.BookFormatKind;
import com.dalvilix.layout.BookFormatException;
import com.dalvilix.layout.BookItem;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utilities to identify various book formats, to check if an extension is supported,
 * and to identify if an extension is a mark-up extension
 */
public class BookFormatUtils {
    private static Logger LOGGER = Logger.getLogger("FormatUtilities");

    static final String[] MOBI7_EXTENSIONS = {"azw", "mobi", "prc"};

    static final String[] MOBI8_EXTENSIONS = {"azw3", "kdl"};

    static final String[] MARKUP_EXTENSIONS = {"epub", "htm", "html", "opf", "xhtml", "xht", "zip"};

    static final String[] TOPAZ_EXTENSIONS = {"tpz"};

    /**
     * Method which returns the type of format of the book associated with the reader page
     * @param filePath Path of the book
     * @param readerPage ReaderPageBase whose format that the caller wants to identify
     * @return the reader format of the book, or null if it could not be identified
     */
    public static BookFormat detectReaderFormat(String filePath, ReaderPageBase readerPage) {
        BookFormatKind bookFormat = detectFileFormat(filePath);

        if (bookFormat != null) {
            // now disambiguate between KF7 and KF8 (MOBI vs AZW3)
            switch (bookFormat) {
                // A plain MOBI_8 file on a page without zoom support falls through to the error
                // log and null rather than degrading to MOBI_7.
                case MOBI_8:
                    if (readerPage.supportsZoom()) {
                        return BookFormat.MOBI_8;
                    }
                    break;

                case MOBI_7:
                    return BookFormat.MOBI_7;

                case MASTER_MOBI:
                    // if the cookie found a master mobi, then determine if it
                    // is KF7 or KF8 based on supports zoom
                    if (readerPage.supportsZoom()) {
                        return BookFormat.MOBI_8;
                    } else {
                        return BookFormat.MOBI_7;
                    }
                // A non-paged page falls through into default, so TOPAZ then also ends in the null
                // return.
                case TOPAZ:
                    // a topaz book is only supported when the reader page is paged
                    if (readerPage.isPaged()) {
                        return BookFormat.TOPAZ;
                    }

                default:
                    break;
            }
        }

        // Reached both when the file format is unknown and when the page cannot show a known
        // format; callers cannot tell these apart.
        LOGGER.log(Level.SEVERE, "Reader format could not be identified for book " +
                                    "(or) not supported by the specific device");
        return null;
    }

    /**
     * Method which returns the type of format of the book given a file path
     * @param filePath File path of the book format that the caller wants to identify
     * @return the file format of the book, or null if it could not be identified
     */
    public static BookFormatKind detectFileFormat(String filePath) {
        int encryption;

        // Lower-casing the path first makes extension matching case-insensitive; the arrays must
        // therefore hold lower-case entries only.
        String cookie = FileUtils.getFileExtension(filePath.toLowerCase());

        // Only the extension is checked for TOPAZ, so a .tpz file is classified without being
        // opened or parsed.
        for (String value : TOPAZ_EXTENSIONS) {
            if (cookie.equals(value)) {
                return BookFormatKind.TOPAZ;
            }
        }

        NullCallbackHandler callbackHandler = new NullCallbackHandler();
        BookItem bookItem;
        try {
            // Opening the book through a NullCallbackHandler only reads the PDB records; a
            // BookFormatException here makes the whole detection return null.
            bookItem = new BookItem(filePath, callbackHandler);
        } catch (BookFormatException e) {
            LOGGER.log(Level.SEVERE, "File format could not be identified for book");
            return null;
        }
        encryption = bookItem.getLanguageCode();

        // bit 0x800 marks a master mobi
        if ((encryption & 0x800) == 2048) {
            return BookFormatKind.MASTER_MOBI;
        }

        // if not master mobi of any kind, then return standalone mobi format
        for (String value : MOBI8_EXTENSIONS) {
            if (cookie.equals(value)) {
                return BookFormatKind.MOBI_8;
            }
        }

        for (String value : MOBI7_EXTENSIONS) {
            if (cookie.equals(value)) {
                return BookFormatKind.MOBI_7;
            }
        }

        // Markup extensions are never reported here, so an .epub that parses as a book without the
        // master bit still yields null.
        return null;
    }

    /**
     * Method which checks if the extension is supported
     * @param extension String denoting the extension of the book
     * @return true if the extension is supported, else false
     */
    public static boolean isSupportedExtension(String extension) {
        for (String value : MOBI7_EXTENSIONS) {
            if (extension.equals(value)) {
                return true;
            }
        }

        for (String value : MOBI8_EXTENSIONS) {
            if (extension.equals(value)) {
                return true;
            }
        }

        for (String value : TOPAZ_EXTENSIONS) {
            if (extension.equals(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the file filter for open file dialogs to use only the specified
     * Kindle file extensions.
     * @return the file filter as a string
     */
    public static String getKindleFileFilter() {
        // Produces "*.azw;*.mobi;*.prc;*.azw3;*.kdl;*.tpz" from the current arrays.
        StringBuilder filter = new StringBuilder();
        boolean firstExtension = true;

        for (String value : MOBI7_EXTENSIONS) {
            if (!firstExtension) {
                filter.append(";");
            }
            filter.append("*.").append(value);
            firstExtension = false;
        }

        for (String value : MOBI8_EXTENSIONS) {
            if (!firstExtension) {
                filter.append(";");
            }
            filter.append("*.").append(value);
            firstExtension = false;
        }

        for (String value : TOPAZ_EXTENSIONS) {
            if (!firstExtension) {
                filter.append(";");
            }
            filter.append("*.").append(value);
            firstExtension = false;
        }

        return filter.toString();
    }

    /**
     * Returns the file filter for open file dialogs to use only the specified
     * Kindle and markup file extensions.
     * @return the file filter as a string
     */
    public static String getFullFileFilter() {
        StringBuilder filter = new StringBuilder();
        boolean firstExtension = true;

        for (String value : MOBI7_EXTENSIONS) {
            if (!firstExtension) {
                filter.append(";");
            }
            filter.append("*.").append(value);
            firstExtension = false;
        }

        for (String value : MOBI8_EXTENSIONS) {
            if (!firstExtension) {
                filter.append(";");
            }
            filter.append("*.").append(value);
            firstExtension = false;
        }

        for (String value : MARKUP_EXTENSIONS) {
            if (!firstExtension) {
                filter.append(";");
            }
            filter.append("*.").append(value);
            firstExtension = false;
        }

        for (String value : TOPAZ_EXTENSIONS) {
            if (!firstExtension) {
                filter.append(";");
            }
            filter.append("*.").append(value);
            firstExtension = false;
        }
        return filter.toString();
    }

    /**
     * Returns true if the extension is a valid file extension for a book's
     * mark-up content.
     * @param extension The extension without the preceding '.' (ex. "epub")
     * @return True if the extension is a recognized mark-up type for a book
     */
    public static boolean isMarkupExtension(String extension) {
        for (final String ext : MARKUP_EXTENSIONS) {
            if (extension.equals(ext)) {
                return true;
            }
        }

        return false;
    }
}
