/*
 * Opens a book file on first use, detects whether it is MOBI 7 or MOBI 8, and answers position,
 * section, navigation, metadata and layout queries from the matching document object. Each public
 * query calls ensureOpened and branches on the detected format. BookFormatException and
 * BookException are swallowed and a fallback is returned: -1, 1, false, an empty structure or
 * null. setPosition and setAnchor are applied to a MOBI 7 document inside ensureOpened.
 * setFilePath closes the current book and forces the next query to reopen it. Metadata is cached
 * until close, and the table of contents loads lazily on first MOBI 8 navigation.
 */
package com.amazon.kindlepreview.common.reader;

import com.amazon.ebook.androidsdk.GuideItem;
import com.amazon.dalvilix.common.touch.BookException;
import com.amazon.kindlepreview.common.document.mobi8.Mobi8Document;
import com.amazon.dalvilix.common.reader.types.BookFormat;
import com.amazon.kindlepreview.common.reader.structs.NavigationInfo;
import com.amazon.kindlepreview.common.reader.structs.SectionList;
import com.dalvilix.layout.Annotation;
import com.dalvilix.engine.mobi.format.core.PageContent;
import com.dalvilix.engine.mobi.format.core.Mobi7Document;
import com.dalvilix.layout.BookFormatException;
import com.dalvilix.engine.mobi.format.core.MobiFile;

import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

class BookDocumentHandler
{
	private static Logger LOGGER = Logger.getLogger(BookDocumentHandler.class
			.getName());

	private String filePath;
	private MobiFile mobiFile = null;
	private Mobi7Document mobi7Document = null;
	private Mobi8Document mobi8Document = null;
	private BookMetadata metadata = null;
	/**
	 * Created eagerly so the null checks in the TOC helpers do not trip. It is replaced with a
	 * fresh instance when a MOBI 8 file opens and is filled by loadToc.
	 */
	private com.amazon.kindlepreview.common.document.mobi8.TableOfContents tableOfContents = new com.amazon.kindlepreview.common.document.mobi8.TableOfContents();
	private com.amazon.kindlepreview.common.catalog.BookDescriptor bookDescriptor;

	/**
	 * Position and offset are pushed to a MOBI 7 document by ensureOpened whenever either one is
	 * non-zero, on every call and not only the first.
	 */
	private int position = 0;
	private int positionOffset = 0;
	private String anchor = null;

	/**
	 * Set true after the first ensureOpened even when format detection fails. The file is then not
	 * re-detected until setFilePath resets the flag.
	 */
	private boolean initialized = false;
	private BookFormat format = null;

	public BookDocumentHandler(com.amazon.kindlepreview.common.catalog.BookDescriptor bookDescriptor) {
		this.bookDescriptor = bookDescriptor;
	}

	/**
	 * Closes the current document first, then drops the MOBI 8 reference, which close leaves in
	 * place, so the next query opens the new path from scratch.
	 */
	public void setFilePath(String filePath) {
		close();
		mobi8Document = null;
		this.filePath = filePath;
		initialized = false;
	}

	public void setPosition(int position, int positionOffset) {
		this.position = position;
		this.positionOffset = positionOffset;
	}

	public void setAnchor(String anchor) {
		this.anchor = anchor;
	}

	/**
	 * Must run before any document field is read. The format is detected against
	 * ReaderDefaults.SUPPORTED_FORMATS, and an unrecognized file leaves every document null.
	 */
	private void ensureOpened() throws BookFormatException, BookException {

		if (initialized == false) {
			com.amazon.kindlepreview.common.utils.FileAccessor fileAdapter = new com.amazon.kindlepreview.common.utils.FileAccessor();

			format = com.amazon.kindlepreview.common.utils.FormatDetector.detectFormat(filePath, ReaderDefaults.SUPPORTED_FORMATS);

			if (format != null) {
				if (format.equals(BookFormat.MOBI_7)
						|| format.equals(BookFormat.MOBI_8)) {
					// Both MOBI formats get a MobiFile. getMetadata and the MOBI 7 fixed-layout
					// checks read it.
					mobiFile = new MobiFile(filePath, fileAdapter);
				}

				if (format.equals(BookFormat.MOBI_8)) {
					mobi8Document = new Mobi8Document(filePath);
					tableOfContents = new com.amazon.kindlepreview.common.document.mobi8.TableOfContents();
				} else if (format.equals(BookFormat.MOBI_7)) {
					mobi7Document = Mobi7Document.open(fileAdapter,
							bookDescriptor.getAccountKey(), bookDescriptor.getDeviceKey(),
							new com.amazon.kindlepreview.common.utils.StreamProvider(),
							new com.amazon.kindlepreview.common.utils.CacheProvider(), null, null, null);
				}
			}
		}

		// A position is applied when the position or the offset is non-zero.
		if (mobi7Document != null && (position != 0 || positionOffset != 0)) {
			mobi7Document.viewState.setPosition(position, positionOffset);
		}
		if (mobi7Document != null && anchor != null) {
			mobi7Document.viewState.getLocator().setAnchor(
					anchor);
		}

		// The MOBI 7 document loads only on the first opening, after the position and anchor above
		// are set on its view state.
		if ((initialized == false) && (mobi7Document != null)) {
			mobi7Document.load(mobiFile, false);
			mobi7Document.setStrictMode(false);
		}
		
		initialized = true;
	}

	/**
	 * The item's type must match the format: an Annotation for MOBI 7 or a GuideItem for MOBI 8.
	 * Any other type raises ClassCastException, which is not caught here. For MOBI 7 the guide
	 * entry is selected, moving the document, and the resulting current position is read back.
	 */
	public int findPosition(Object item) {

		int pos = -1;

		try {
			ensureOpened();
			if (format == null)
				return pos;

			switch (format) {
			case MOBI_7:
				mobi7Document.sectionNavigator.selectGuideEntry((Annotation) item);
				pos = mobi7Document.getCurrentPosition();
				break;
			case MOBI_8:
				GuideItem kfxItem = (GuideItem) item;
				pos = mobi8Document.getPositionForResource(kfxItem.getResourceId());
				break;
			default:
				break;
			}
		} catch (BookFormatException | BookException ex) {
		}

		return pos;
	}

	/**
	 * Returns 1 when the file cannot be opened or its format is unknown.
	 */
	public int getMaxPosition() {

		int pos = 1;

		try {
			ensureOpened();
			if (format == null)
				return pos;

			switch (format) {
			case MOBI_7:
				pos = mobi7Document.positionIndex.getMaxPosition();
				break;
			case MOBI_8:
				// MOBI 8 counts positions, so subtracting one gives the last valid position: a
				// count of 500 yields 499.
				pos = ((com.amazon.kindlepreview.common.document.mobi8.PositionIndex) mobi8Document.getPositionIndex()).getPositionCount() - 1;
				break;
			default:
				break;
			}
		} catch (BookFormatException | BookException ex) {
		}

		return pos;
	}

	public boolean hasFixedLayout() {

		try {
			ensureOpened();
			if (format == null)
				return false;

			switch (format) {
			case MOBI_7:
				return mobiFile.isFixedLayout();
			case MOBI_8:
				return mobi8Document.isFixedLayout();
			default:
				return false;
			}
		} catch (BookFormatException | BookException ex) {
		}

		return false;
	}

	public SectionList getSectionList() {

		SectionList sections = new SectionList();

		try {
			ensureOpened();
			if (format == null)
				return sections;

			switch (format) {

			case MOBI_7:
				sections.setSections(mobi7Document.sectionNavigator
						.getSections());
				break;

			case MOBI_8:
				// An empty MOBI 8 section list leaves the returned SectionList as newly
				// constructed.
				if (mobi8Document != null
						&& mobi8Document.getSections().size() > 0) {
					sections.setSections(mobi8Document.getSections());
				}
				break;
			default:
				break;
			}
		} catch (BookFormatException | BookException ex) {
		}

		return sections;
	}

	public NavigationInfo getNavigationInfo() {

		NavigationInfo navigation = new NavigationInfo();

		try {
			ensureOpened();
			if (format == null)
				return navigation;

			switch (format) {
			case MOBI_7:
				navigation.setNavigationIndex(mobi7Document.getNavigationIndex());
				break;
			case MOBI_8:
				// The table of contents loads on first use. If loading fails, the navigation info
				// is returned without one.
				if (!isTocLoaded()) {
					loadToc();
				}
				if (isTocLoaded()) {
					navigation.setTableOfContents(tableOfContents);
				}
				break;
			default:
				break;
			}
		} catch (BookFormatException | BookException ex) {
		}

		return navigation;
	}

	/**
	 * Clears the cached view state of the MOBI 7 document
	 */
	public void clearCache() {
		if (mobi7Document != null)
			mobi7Document.viewState.clearCache();
	}

	/**
	 * Returns the cached object when one exists. If opening fails before any metadata is built,
	 * the result is null.
	 */
	public BookMetadata getMetadata() {

		if (metadata != null) {
			return metadata;
		}

		try {

			ensureOpened();

			// A MobiFile exists only for MOBI formats, so format is non-null inside this branch.
			// For MOBI 8, standard and extended metadata are merged and the layout, display and
			// content properties are attached.
			if (mobiFile != null) {
				BookMetadata metadata = new BookMetadata(mobiFile);

				switch (format) {
				case MOBI_7:
					metadata.addMetadata(mobi7Document.getMetadata());
					break;
				case MOBI_8:
					metadata.addMetadata(mobi8Document.getMetadata());
					metadata.addMetadata(mobi8Document.getExtendedMetadata());
					metadata.setLayoutProperties(mobi8Document.getLayoutProperties());
					metadata.setDisplayProperties(mobi8Document.getDisplayProperties());
					metadata.setContentProperties(mobi8Document.getContentProperties());
					break;
				default:
					break;
				}

				this.metadata = metadata;
			} else {
				// No MobiFile means the metadata is built from the file path alone.
				this.metadata = new BookMetadata(
						filePath);
			}
		} catch (BookFormatException | BookException ex) {
		}

		return metadata;
	}

	/**
	 * Returns -1 when there is no adjacent page or the file cannot be opened. An IOException from
	 * the MOBI 7 path reaches the caller as a RuntimeException, because only the book exceptions
	 * are caught.
	 */
	public int getAdjacentPosition(boolean previous, int currentPosition) {

		int pos = -1;

		try {
			ensureOpened();
			if (format == null)
				return pos;

			switch (format) {
			case MOBI_7:
				pos = getMobi7Position(previous, currentPosition);
				break;
			case MOBI_8:
				pos = getMobi8Position(previous, currentPosition);
				break;
			default:
				break;
			}
		} catch (BookFormatException | BookException ex) {
		}

		return pos;
	}

	public List<Integer> getPagePositions() {

		try {

			ensureOpened();
			if (format == null)
				return null;

			switch (format) {
			case MOBI_7:
				return getMobi7Positions();
			case MOBI_8:
				return getMobi8Positions();
			default:
				break;
			}
		} catch (BookFormatException | BookException ex) {
		}

		return null;
	}

	/**
	 * Releases both documents and clears the MobiFile and cached metadata. The format and
	 * initialized flag stay as they were.
	 */
	public void close() {
		if (mobi7Document != null) {
			mobi7Document.close();
			mobi7Document = null;
		}
		if (mobi8Document != null) {
			mobi8Document.close();
		}

		mobiFile = null;
		metadata = null;
	}

	// Helper Functions

	private boolean isTocLoaded() {
		return (tableOfContents != null) && (tableOfContents.isLoaded());
	}

	private boolean loadToc() {
		if (tableOfContents != null) {
			tableOfContents.load(mobi8Document, false);
			return tableOfContents.isLoaded();
		}

		return false;
	}

	/**
	 * Adjacent-page lookup applies only to fixed-layout MOBI 7 books, so reflowable ones return
	 * -1.
	 */
	private int getMobi7Position(boolean previous, int currentPosition) {

		MobiFile doc = mobiFile;

		if (!doc.isFixedLayout()) {
			return -1;
		}

		try {
			// These three document types step by section. All others look up the neighbour in the
			// navigation index using the page content at currentPosition.
			if (doc.getDocumentType() == 257
					|| doc.getDocumentType() == 258
					|| doc.getDocumentType() == 259) {
				return findAdjacentSection(previous, currentPosition);
			} else {
				return NavigationUtils.findAdjacentPosition(mobi7Document.getNavigationIndex(),
						this.getMobi7Content(currentPosition), previous);
			}
		} catch (IOException ex) {
			LOGGER.log(Level.SEVERE, ex.getMessage());
			throw new RuntimeException(ex);
		}

	}

	/**
	 * Moves the document to the given position as a side effect, then reads the content at that
	 * point.
	 */
	private PageContent getMobi7Content(int position)
			throws IOException {
		mobi7Document.goToPosition(position);
		return mobi7Document.positionIndex
				.getCurrentContent();
	}

	private int findAdjacentSection(boolean previous, int currentPosition)
			throws IOException {
		int orientation = -1;

		if (previous) {
			// canMoveBackward and canMoveForward move the document to currentPosition first, so
			// the previous or next page read here is relative to that position.
			if (canMoveBackward(currentPosition)) {
				orientation = mobi7Document.positionIndex.getPreviousPage().getIndex();
			}
		} else {
			if (canMoveForward(currentPosition)) {
				orientation = mobi7Document.positionIndex.getNextPage().getIndex();
			}
		}

		// Returns the adjacent page's start position when a move in that direction is possible
		// and -1 otherwise.
		return orientation >= 0 ? orientation : -1;
	}

	/**
	 * For MOBI 8 this returns true without checking bounds.
	 */
	private boolean canMoveForward(int position) {
		switch (format) {
		case MOBI_7:
			mobi7Document.goToPosition(position);
			return mobi7Document.sectionNavigator.hasNext();
		case MOBI_8:
			return true;
		default:
			return false;
		}
	}

	private boolean canMoveBackward(int position) {
		switch (format) {
		case MOBI_7:
			mobi7Document.goToPosition(position);
			return mobi7Document.sectionNavigator.hasPrevious();
		case MOBI_8:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Loads the table of contents if needed, and returns -1 when that fails. The TOC node at the
	 * position is the starting point for the neighbour search.
	 */
	private int getMobi8Position(boolean previous, int currentPosition) {

		if (tableOfContents == null)
			return -1;

		if (!isTocLoaded()) {
			loadToc();
			if (!isTocLoaded())
				return -1;
		}

		com.amazon.kindlepreview.common.document.TocNode currentNode = getTocNode(currentPosition);
		return NavigationUtils
				.findAdjacentTocPosition(tableOfContents, currentNode, previous);
	}

	/**
	 * Returns null when no node exists at the position or TOC loading throws; the error is logged
	 * as a warning.
	 */
	private com.amazon.kindlepreview.common.document.TocNode getTocNode(int position) {

		com.amazon.kindlepreview.common.document.TocNode node = null;

		try {
			if (tableOfContents == null) {
				tableOfContents = new com.amazon.kindlepreview.common.document.mobi8.TableOfContents();
				tableOfContents.load(mobi8Document, false);
			}
			node = tableOfContents.getNode(position);
		} catch (BookException ex) {
			LOGGER.log(Level.WARNING, "Get TOC Node Error", ex);
		}

		return node;
	}

	/**
	 * Non-fixed-layout books yield null. hasFixedLayout calls ensureOpened again, which reapplies
	 * any stored position to the MOBI 7 document.
	 */
	private List<Integer> getMobi7Positions() {

		if (!hasFixedLayout()) {
			return null;
		}

		return NavigationUtils.getPagePositions(mobi7Document.getNavigationIndex());
	}

	/**
	 * Returns null for reflowable books or when the table of contents cannot be loaded; otherwise
	 * the page positions are read from the TOC.
	 */
	private List<Integer> getMobi8Positions() {

		if (!hasFixedLayout()) {
			return null;
		}

		if (!isTocLoaded()) {
			loadToc();
			if (!isTocLoaded())
				return null;
		}

		return NavigationUtils.getTocPagePositions(tableOfContents);
	}
}
