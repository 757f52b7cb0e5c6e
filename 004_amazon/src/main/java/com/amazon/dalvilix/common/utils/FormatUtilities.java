/*
 * Classifies book files by extension and PDB header, and maps the result to the format a given
 * device page should render. getFileFormat checks the Topaz extension first, then parses the file
 * as a PDB and uses its header flags and extension to pick a FileFormat. getReaderFormat turns
 * that FileFormat into a BookFormat using the page's interactive and spread flags. The shared
 * extension arrays also drive the supported-format and HTML checks and the wildcard filter
 * patterns.
 */
package com.amazon.dalvilix.common.utils;

import com.amazon.kindlepreview.common.reader.ReaderPage;
import com.amazon.dalvilix.common.reader.types.BookFormat;
import com.amazon.dalvilix.common.reader.types.FileFormat;
import com.dalvilix.ebook.mobi.reader.pdb.PdbFile;
import com.dalvilix.layout.BookFormatException;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * FormatUtilities will provide few helper functions to identify the book
 * format / source format / etc.
 */
public class FormatUtilities {

	private static Logger logger = Logger.getLogger("FormatUtilities");
	/**
	 * Extensions are lowercase with no dot, to match what getFileFormat derives from a lowercased
	 * path; the array order sets the entry order in the filter patterns.
	 */
	final static String[] kindleFormats = { "azw", "mobi", "prc" };
	final static String[] kindle8Formats = { "azw3", "kdl" };
	final static String[] textFormats = { "epub", "htm", "html", "opf", "xhtml",
			"xht" };
	final static String[] topazFormats = { "tpz" };

    /**
     * Logs and returns null when the file can't be classified or the page can't show its format.
     * For example, a non-master azw3 gives MOBI_8 on a spread page and null on any other page, and
     * a tpz file gives null on a page that is not interactive. devicePage must be non-null for
     * every classified format except MOBI_7.
     */
    public static BookFormat getReaderFormat(String filePath, ReaderPage devicePage) {
        FileFormat fileFormat = FormatUtilities.getFileFormat(filePath);
        if (fileFormat != null) {
            switch (fileFormat) {
                case TOPAZ:
                    if (devicePage.isInteractive()) {
                        return BookFormat.TOPAZ;
                    }
                    break;
                // A master MOBI can be served either way, and the page's spread flag alone picks
                // MOBI_8 or MOBI_7.
                case MASTER_MOBI:
                    if (!devicePage.isSpread())
                        return BookFormat.MOBI_7;
                    else
                        return BookFormat.MOBI_8;
                case MOBI_8:
                    if (devicePage.isSpread())
                        return BookFormat.MOBI_8;
                    break;
                case MOBI_7:
                    return BookFormat.MOBI_7;
            }
        }

        logger.log(Level.SEVERE, "Reader format could not be identified for book (or) not supported by the specific device");
        return null;
    }

    /**
     * The lowercased copy is used only to match extensions, while the original path opens the
     * file, so BOOK.AZW3 matches azw3. The order of checks decides the result: tpz wins without
     * reading the file, then a set master flag wins over any extension, then azw3/kdl, then
     * azw/mobi/prc. A PDB that parses but has any other extension returns null.
     */
    public static FileFormat getFileFormat(String filePath) {
        FileFormat fileFormat = null;

        String lowerCaseFilePath = filePath.toLowerCase();
        String fileExtension = FileUtils.getExtension(lowerCaseFilePath);

        for (String acceptedFormat : topazFormats) {
            if (fileExtension.equals(acceptedFormat)) {
                fileFormat = FileFormat.TOPAZ;
                return fileFormat;
            }
        }

        // Parsing the header throws BookFormatException for files that are not PDB, so those return
        // null.
        PdbFile pdbOptions;
        NullCallbackHandler pdbSource = new NullCallbackHandler();
        try {
            pdbOptions = new PdbFile(filePath, pdbSource);
        } catch (BookFormatException e) {
            logger.log(Level.SEVERE, "File format could not be identified for book");
            return null;
        }
        // flag 0x800 marks a master MOBI file
        boolean isConsolidated = (pdbOptions.getFlags() & 0x800) == 2048;
        if (isConsolidated) {
            fileFormat = FileFormat.MASTER_MOBI;
        } else {
            for (String acceptedFormat : kindle8Formats) {
                if (fileExtension.equals(acceptedFormat)) {
                    fileFormat = FileFormat.MOBI_8;
                    return fileFormat;
                }
            }
            for (String acceptedFormat : kindleFormats) {
                if (fileExtension.equals(acceptedFormat)) {
                    fileFormat = FileFormat.MOBI_7;
                    return fileFormat;
                }
            }
        }

        return fileFormat;
    }

	/**
	 * Matching is exact and case-sensitive, so callers pass a lowercased extension with no dot;
	 * text formats don't count here.
	 */
	public static boolean isSupportedFormat(String fileExtension) {
		for (String acceptedFormat : kindleFormats) {
			if (fileExtension.equals(acceptedFormat)) {
				return true;
			}
		}
		for (String acceptedFormat : kindle8Formats) {
			if (fileExtension.equals(acceptedFormat)) {
				return true;
			}
		}

		for (String acceptedFormat : topazFormats) {
			if (fileExtension.equals(acceptedFormat)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Builds *.azw;*.mobi;*.prc;*.azw3;*.kdl;*.tpz, where isFirst keeps a separator from leading
	 * the string.
	 */
	public static String getKindleFilterPattern() {
		StringBuilder sb = new StringBuilder();

		boolean isFirst = true;

		for (String element : kindleFormats) {
			if (!isFirst) {
				sb.append(";");
			}
			sb.append("*." + element);
			isFirst = false;
		}

		for (String element : kindle8Formats) {
			if (!isFirst) {
				sb.append(";");
			}
			sb.append("*." + element);
			isFirst = false;
		}

		for (String element : topazFormats) {
			if (!isFirst) {
				sb.append(";");
			}
			sb.append("*." + element);
			isFirst = false;
		}

		return sb.toString();
	}
	
    /**
     * Same as the Kindle pattern, with the text formats placed between kdl and tpz.
     */
    public static String getAllFilterPattern() {
        StringBuilder sb = new StringBuilder();

        boolean isFirst = true;

        for (String element : kindleFormats) {
            if (!isFirst) {
                sb.append(";");
            }
            sb.append("*." + element);
            isFirst = false;
        }

        for (String element : kindle8Formats) {
            if (!isFirst) {
                sb.append(";");
            }
            sb.append("*." + element);
            isFirst = false;
        }
        
        for (String element : textFormats) {
            if (!isFirst) {
                sb.append(";");
            }
            sb.append("*." + element);
            isFirst = false;
        }

        for (String element : topazFormats) {
            if (!isFirst) {
                sb.append(";");
            }
            sb.append("*." + element);
            isFirst = false;
        }

        return sb.toString();
    }
	
	/**
	 * Exact, case-sensitive match against the text formats only.
	 */
	public static boolean isHtmlFormat(String fileExtension) {
		for (String acceptedFormat : textFormats) {
			if (fileExtension.equals(acceptedFormat)) {
				return true;
			}
		}

		return false;
	}
}
