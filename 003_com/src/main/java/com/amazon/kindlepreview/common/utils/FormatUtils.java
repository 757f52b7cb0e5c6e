/*
 * Classifies a book file by its lowercased extension and by content flags that BookMetadata reads
 * from the file, then maps that class to the ContentFormat a ReaderLayout can show.
 * getReaderFormat depends on identifyFormat, while hasMultimedia repeats the metadata parse to
 * test two other flag bits. The static extension arrays are shared, and each lookup and glob
 * builder loops over some of them, so editing an array changes every method that reads it. Parse
 * failures are logged and turned into null or false.
 */
package com.amazon.kindlepreview.common.utils;

import com.amazon.dalvilix.common.utils.NullCallbackHandler;

import com.amazon.dalvilix.common.reader.ReaderLayout;
import com.amazon.dalvilix.common.reader.types.BookFormat;
import com.amazon.dalvilix.common.reader.types.ContentFormat;
import com.dalvilix.pagination.BookMetadata;
import com.dalvilix.layout.BookFormatException;

import java.util.logging.Level;
import java.util.logging.Logger;

public class FormatUtils {
	private static Logger LOGGER = Logger.getLogger("FormatUtilities");

	/**
	 * Entries must stay lowercase, since identifyFormat matches them against a lowercased
	 * extension; array order sets the order of patterns in the glob strings.
	 */
	static final String[] KINDLE_EXTENSIONS = { "azw", "mobi", "prc" };
	static final String[] KF8_EXTENSIONS = { "azw3", "kdl" };
	static final String[] EBOOK_EXTENSIONS = { "epub", "htm", "html", "opf", "xhtml", "xht", "zip" };
    static final String[] TOPAZ_EXTENSIONS = { "tpz" };
	
	/**
     * Identifies reader format .
     * 
     * @param bookPath :absolute path of the book
     * @param layout : a layout object which determines some other properties of the book.
     */
	public static ContentFormat getReaderFormat(String bookPath, ReaderLayout layout) {
	    BookFormat bFormat = identifyFormat(bookPath);
	    if (bFormat != null) {
	         // Each case that the layout cannot display breaks out of the switch to the shared
	         // log-and-null exit.
	         switch(bFormat) {
	         case TOPAZ:
	                 if (layout.supportsNotes()) {
	                     return ContentFormat.TOPAZ;
	                 }
	                 break;
	         // Unlike MOBI_8, a master MOBI falls back to MOBI_7 instead of null when the layout
	         // lacks highlight support.
	         case MASTER_MOBI:
	                 if (layout.supportsHighlight()) {
	                     return ContentFormat.MOBI_8;
	                 }
	                 return ContentFormat.MOBI_7;
	         case MOBI_8:
	                 if (layout.supportsHighlight()) {
	                     return ContentFormat.MOBI_8;
	                 }
	                 break;
	         case MOBI_7:
	                 return ContentFormat.MOBI_7;
	         }
	    }
        LOGGER.log(Level.SEVERE, "Reader format could not be identified for book (or) not supported by the specific device");
        return null;
	}
	/**
	 * Identifies book format as MOBI_8 or MOBI_7 or TOPAZ.
	 * 
	 * @param path
	 *            fully qualified path of Book. Returns null if unable to
	 *            identify the book format.
	 */
	public static BookFormat identifyFormat(String path) {

		// Lowercasing lets a name such as Book.AZW3 match; a null path throws NullPointerException
		// here.
		String extension = PathUtils.getExtension(path.toLowerCase());

		// Topaz is decided by extension alone and returns before BookMetadata runs, so a .tpz file
		// is never parsed.
		for (String ext : TOPAZ_EXTENSIONS) {
            if (extension.equals(ext)) {
                return BookFormat.TOPAZ;
            }
        }
		
		BookMetadata bookMetadata = null;
		NullCallbackHandler source = new NullCallbackHandler();
		try {
		    bookMetadata = new BookMetadata(path, source);
		} catch (BookFormatException medExp) {
		    LOGGER.log(Level.SEVERE, "File format could not be identified for book");
		    return null;
		}
		
		// check whether this book is master Mobi
        if (((bookMetadata.getContentFlags() & (0x1 << 11)) == (0x1 << 11))) 
        {
            return BookFormat.MASTER_MOBI;
        }

		for (String ext : KF8_EXTENSIONS) {
			if (extension.equals(ext)) {
				return BookFormat.MOBI_8;
			}
		}

		for (String ext : KINDLE_EXTENSIONS) {
			if (extension.equals(ext)) {
				return BookFormat.MOBI_7;
			}
		}
		
		return null;
	}

	/**
	 * Matches exactly without lowercasing, so callers must pass a lowercase extension;
	 * EBOOK_EXTENSIONS are not counted here.
	 */
	public static boolean isSupportedExtension(String extension) {
		for (String ext : KINDLE_EXTENSIONS) {
			if (extension.equals(ext)) {
				return true;
			}
		}

		for (String ext : KF8_EXTENSIONS) {
			if (extension.equals(ext)) {
				return true;
			}
		}
		for (String ext : TOPAZ_EXTENSIONS) {
            if (extension.equals(ext)) {
                return true;
            }
        }
		return false;
	}

	/**
	 * Yields *.azw;*.mobi;*.prc;*.azw3;*.kdl;*.tpz; the first flag is shared across all loops, so
	 * only the very first pattern lacks a leading semicolon.
	 */
	public static String getKindleFileGlob() {
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (String ext : KINDLE_EXTENSIONS) {
			if (!first) {
				sb.append(";");
			}
			sb.append("*.").append(ext);

			first = false;
		}
		for (String ext : KF8_EXTENSIONS) {
			if (!first) {
				sb.append(";");
			}
			sb.append("*.").append(ext);

			first = false;
		}
		for (String ext : TOPAZ_EXTENSIONS) {
            if (!first) {
                sb.append(";");
            }
            sb.append("*.").append(ext);

            first = false;
        }

		return sb.toString();
	}

	/**
	 * Same scheme with EBOOK_EXTENSIONS between the KF8 and Topaz patterns:
	 * ...;*.kdl;*.epub;...;*.zip;*.tpz.
	 */
	public static String getAllFileGlob() {
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (String ext : KINDLE_EXTENSIONS) {
			if (!first) {
				sb.append(";");
			}
			sb.append("*.").append(ext);

			first = false;
		}
		for (String ext : KF8_EXTENSIONS) {
			if (!first) {
				sb.append(";");
			}
			sb.append("*.").append(ext);

			first = false;
		}
		for (String ext : EBOOK_EXTENSIONS) {
			if (!first) {
				sb.append(";");
			}
			sb.append("*.").append(ext);

			first = false;
		}
		for (String ext : TOPAZ_EXTENSIONS) {
            if (!first) {
                sb.append(";");
            }
            sb.append("*.").append(ext);

            first = false;
        }

		return sb.toString();
	}

	public static boolean isContentExtension(String extension) {
		for (String ext : EBOOK_EXTENSIONS) {
			if (extension.equals(ext)) {
				return true;
			}
		}
		return false;
	}
	
	/**
     * Identifies the presence of multimedia by checking the metadata
     * audio, video flags
     * 
     * @param path
     *            fully qualified path of the book. Returns false if unable to
     *            check presence of multimedia content.
     */
	public static boolean hasMultimedia(String path) {
	    
	    BookMetadata bookMetadata = null;
        NullCallbackHandler source = new NullCallbackHandler();
        try {
            // A file that fails to parse is reported as having no multimedia rather than raising
            // the exception.
            bookMetadata = new BookMetadata(path, source);
        } catch (BookFormatException medExp) {
            LOGGER.log(Level.SEVERE, "Multimedia presence cannot be identified for book");
            return false;
        }
        
        int contentType = bookMetadata.getContentFlags();
        // Either bit alone is enough: flags 0x100, 0x200 or 0x300 give true, while 0x800 alone
        // gives false.
        if ((contentType &0x100) == 0x100 || (contentType &0x200) == 0x200) {
            return true;
        }
        return false;
	}
}
