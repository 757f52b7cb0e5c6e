/*
 * Keeps one process-wide set of open book readers, one per target device profile, and picks among
 * them by layout. open builds them in turn on a shared offscreen canvas, switching its profile
 * before each and restoring it at the end; renderAll must follow to open the phone view and move
 * each reader to its start. getReader, syncPosition and the availability checks read the stored
 * readers and bookType, and release closes everything and clears bookType. All state lives in the
 * single instance from getInstance.
 */
package com.amazon.epub.reader.wrapper;

import com.amazon.epub.reader.plat.PlatformPreviewer;
import com.amazon.epub.reader.plat.PlatformServices;
import com.amazon.epub.reader.plat.mac.MacPlatform;
import com.amazon.epub.reader.swt.OffscreenRenderer;
import com.amazon.epub.reader.swt.PageView;
import com.amazon.epub.reader.swt.SWTReader;
import com.amazon.epub.reader.swt.SWTReaderAdapter;
import com.amazon.dalvilix.common.touch.BookException;
import com.amazon.dalvilix.common.language.LanguageTag;
import com.amazon.dalvilix.common.reader.KindleSkinFactory;
import com.amazon.dalvilix.common.reader.SerializedBook;
import com.amazon.dalvilix.common.reader.ReaderLayout;
import com.amazon.dalvilix.common.reader.types.BookFormat;
import com.amazon.dalvilix.common.reader.types.DeviceType;
import com.amazon.dalvilix.common.reader.types.Platform;
import com.amazon.dalvilix.common.utils.NullCallbackHandler;
import com.amazon.kindlepreview.common.utils.FormatUtils;
import com.dalvilix.engine.format.pdb.BookStore;
import com.dalvilix.amazon.system.text.TextMetrics;
import com.dalvilix.pagination.MediaCatalog;
import com.dalvilix.layout.BookFormatException;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.widgets.Shell;

public class ReaderManager {
	/**
	 * Created eagerly; the private constructor keeps it the only instance, which canSwitchTo
	 * reaches through this field.
	 */
	private static final ReaderManager		instance			= new ReaderManager();

	/**
	 * Each reader stays null when its open failed or its format branch did not run; the checks
	 * below read null as not available.
	 */
	private SerializedBook kindleReader = null;

	private SerializedBook bookView = null;

	private SerializedBook paperwhiteReader = null;

	private SerializedBook tabletReader = null;

	/**
	 * Set by open and cleared by release; while null, getReader, isAvailableFor,
	 * hasPaperwhiteReader and isJapaneseBook return null or false.
	 */
	private BookFormat bookType = null;
	private boolean isFixedLayout = false;

	private Logger logger = Logger.getLogger(ReaderManager.class.getName());
	
	public static ReaderManager getInstance() {
		return instance;
	}

	private BookStore utils;

	private ReaderManager() {
		
		utils = new NullCallbackHandler();
		
	}

	/**
	 * Each openBook renders against the canvas profile set just before it, so every setProfile
	 * must stay ahead of its openBook. A reader whose open fails is logged and left null without
	 * stopping the others, and the tablet reader is tried for every format.
	 */
	public void open(final Shell mainWindow, final OffscreenRenderer offscreenRenderer, final TextMetrics fileType,
	                 final MediaCatalog catalog, final String uniqueID, String locale, final BookFormat type, final SWTReader nativeReader) {

		// Saved so the caller's profile can be put back once all readers are built.
		ReaderLayout currentLayout = offscreenRenderer.getCanvas().getProfile();

		// Listener shared by all readers opened below
		SWTReaderAdapter listener = new SWTReaderAdapter(nativeReader);

		bookType = type;
		isFixedLayout = FormatUtils.hasMultimedia(uniqueID);
		
		try {
			offscreenRenderer.getCanvas().setProfile(KindleSkinFactory.fireProfile);
			tabletReader = KindleSkinFactory.openBook(uniqueID, locale, DeviceType.FIRE, offscreenRenderer, listener);
		} catch (BookFormatException e) {
			tabletReader = null;
			logger.log(Level.SEVERE, "Rendering library failed to open book ", e);
		} catch (BookException e) {
			tabletReader = null;
			logger.log(Level.SEVERE, "Rendering library failed to open book ", e);
		}

		// Only MASTER_MOBI and MOBI_7 get the phone view and kindleReader; with the branch below,
		// MASTER_MOBI ends up with all four readers and MOBI_8 with the tablet and paperwhite
		// readers only.
		if (type == BookFormat.MASTER_MOBI || type == BookFormat.MOBI_7) {
			offscreenRenderer.getCanvas().setProfile(KindleSkinFactory.iphoneProfile);
			
			// The phone view is only built here; renderAll opens it and moves it to the start.
			bookView =  BookViewManager_Iphone.create(mainWindow, utils, offscreenRenderer.getCanvas(), offscreenRenderer.getPaint(), 
										 		     fileType, catalog, null, null, null);
			bookView.setDevice(KindleSkinFactory.iphoneProfile);
			// An EINK caller layout is reused for kindleReader; any other kind falls back to
			// kindleDxProfile.
			if (currentLayout.getKind() == Platform.EINK)
				offscreenRenderer.getCanvas().setProfile(currentLayout);
			else
				offscreenRenderer.getCanvas().setProfile(KindleSkinFactory.kindleDxProfile);
			try {
				kindleReader = KindleSkinFactory.openBook(uniqueID, locale, DeviceType.KINDLE, offscreenRenderer,
				                                          listener);
			} catch (BookFormatException e) {
				kindleReader = null;
				logger.log(Level.SEVERE, "Rendering library failed to open book ", e);
			} catch (BookException e) {
				kindleReader = null;
				logger.log(Level.SEVERE, "Rendering library failed to open book ", e);
			}
		}

		if (type == BookFormat.MASTER_MOBI || type == BookFormat.MOBI_8) {
			try {
				offscreenRenderer.getCanvas().setProfile(KindleSkinFactory.paperwhiteProfile);
				paperwhiteReader = KindleSkinFactory.openBook(uniqueID, locale, DeviceType.PAPERWHITE, offscreenRenderer,
				                                              listener);
			} catch (BookFormatException e) {
				paperwhiteReader = null;
				logger.log(Level.SEVERE, "Rendering library failed to open book ", e);
			} catch (BookException e) {
				paperwhiteReader = null;
				logger.log(Level.SEVERE, "Rendering library failed to open book ", e);
			}
		}

		offscreenRenderer.getCanvas().setProfile(currentLayout);
	}

	/**
	 * Must run after open. A BookFormatException from the phone view is logged, held and drops
	 * that view, while exceptions from the other readers propagate at once. Example: a MOBI_7 book
	 * whose kindleReader and tabletReader failed in open and whose phone view fails here leaves
	 * all four null, so the held exception is rethrown.
	 */
	public void renderAll(String uniqueID, String locale, final PageView pageView) throws BookFormatException,
	                                                                	BookException {
		BookFormatException holdException = null;
		try {
			if (bookView != null)
				try {
					pageView.jumpToStructure(bookView, false);
					bookView.open(uniqueID, locale, false);
					bookView.gotoStartReading(false);
				} catch (BookFormatException e) {
					holdException = e;
					logger.log(Level.SEVERE, "Rendering library failed to open book ", e);
					bookView = null;
				}

			if (kindleReader != null) {
				pageView.jumpToStructure(kindleReader, false);
				kindleReader.gotoStartReading(false);
			}

			if (tabletReader != null) {
				pageView.jumpToStructure(tabletReader, false);
				tabletReader.gotoStartReading(false);
			}

			if (paperwhiteReader != null) {
				pageView.jumpToStructure(paperwhiteReader, false);
				paperwhiteReader.gotoStartReading(false);
			}
			
			// no reader could be opened at all
			if (paperwhiteReader == null && tabletReader == null && kindleReader == null && bookView == null) {
				// The phone view's failure when one was saved, else a BookException.
				if (holdException != null)
					throw holdException;
				else
					throw new BookException("No view could open the book");
			}
		} finally {
			
		}
	}

	/**
	 * Picks the reader that serves a layout and binds it to that layout. Returns null when nothing
	 * is open or the layout is the max-device profile. The Paperwhite branch returns null when its
	 * reader failed to open; the tablet branch dereferences without a null check, so callers should
	 * first check availability.
	 */
	public SerializedBook getReader(ReaderLayout layout) {

		if (bookType == null )
			return null;
		
		if (layout == KindleSkinFactory.deviceMaxProfile)
			return null;

		// Tablet kinds take the tablet reader ahead of every other rule.
		if (layout.getKind() == Platform.TABLET) {
			tabletReader.setDevice(layout);
			return tabletReader;
		}

		// With bookView null, the phone profiles fall through to kindleReader.
		if ((layout == KindleSkinFactory.ipadProfile || layout == KindleSkinFactory.iphoneProfile)
		    && bookView != null) {
			bookView.setDevice(layout);
			return bookView;
		}

		// For MOBI_7 the paperwhite profile falls through to kindleReader, matching
		// hasPaperwhiteReader.
		if (layout == KindleSkinFactory.paperwhiteProfile
		    && (bookType.equals(BookFormat.MASTER_MOBI) || bookType.equals(BookFormat.MOBI_8))) {
			if (paperwhiteReader != null)
				paperwhiteReader.setDevice(layout);
			return paperwhiteReader;
		}

		// Every layout not matched above goes to kindleReader when it is open.
		if (kindleReader != null) {
			kindleReader.setDevice(layout);
			return kindleReader;
		}

		return null;
	}

	/**
	 * Moves the reader for toLayout to the place the reader for fromLayout shows. The theme copy
	 * runs before the null checks, so it happens even when a reader is missing. When both layouts
	 * map to one reader, nativeReader and origin are the same object, already bound to toLayout by
	 * the second getReader call before its position is read.
	 */
	public void syncPosition(final ReaderLayout fromLayout, final ReaderLayout toLayout, 
			final int fontSizeIndex) {

		SerializedBook nativeReader = null;
        SerializedBook origin = null;
		
		nativeReader = getReader(fromLayout);
		origin = getReader(toLayout);

		if (fromLayout.getKind() == toLayout.getKind())
			toLayout.setColorTheme(fromLayout.getColorTheme());

		if (nativeReader == null || origin == null)
			return;

		if (nativeReader.getBookInfo() == null || origin.getBookInfo() == null)
			return;

		// Binds again after the theme copy; getReader bound it before the theme changed.
		origin.setDevice(toLayout);

		// When highlight support differs, the position is sent as a page start through gotoLocation;
		// otherwise the raw length value goes to gotoPosition.
		if (needsReflow(fromLayout, toLayout))
			origin.gotoLocation(nativeReader.getLocationForPosition(nativeReader.getCurrentStartPosition()));
		else
			origin.gotoPosition(nativeReader.getCurrentStartPosition());
	}

	/**
	 * Otherwise the layout must pass isAvailableFor and its serving reader must be open: phone
	 * profiles need an open bookView, kindleDxProfile and kindleKeyboardProfile need kindleReader,
	 * the paperwhite profile needs hasPaperwhiteReader, and every other layout needs the tablet
	 * reader.
	 */
	public boolean canSwitchTo(ReaderLayout toLayout) {

		// if nothing is open, any layout is accepted
		if (tabletReader == null && bookView == null && kindleReader == null && paperwhiteReader == null)
			return true;

		if (! instance.isAvailableFor(toLayout))
			return false;
		
		if (toLayout == KindleSkinFactory.iphoneProfile || toLayout == KindleSkinFactory.ipadProfile) {
			if (!instance.isViewActive())
				return false;
		} else if (toLayout == KindleSkinFactory.kindleDxProfile || toLayout == KindleSkinFactory.kindleKeyboardProfile) {
			if (!instance.hasKindleReader())
				return false;
		} else if (toLayout == KindleSkinFactory.paperwhiteProfile) {
			if (!instance.hasPaperwhiteReader())
				return false;
		} else {
			if (!instance.hasFireReader())
				return false;
		}

		return true;
	}

	/**
	 * True only for MASTER_MOBI or MOBI_8 with the tablet reader open, and then for any
	 * fixed-layout book or when paperwhiteReader's language code maps to "ja"; every other format,
	 * and a book whose tablet reader failed, gives false.
	 */
	public boolean isJapaneseBook() {
		if(bookType == null )
			return false;
		
		switch (bookType) {
			case MASTER_MOBI:
			case MOBI_8:
                if(tabletReader != null){
					if(tabletReader.isFixedLayoutBook())
						return true;
					else {
						if(paperwhiteReader != null && LanguageTag.fromLCID(paperwhiteReader.getLanguageCode()).toLowerCase().equals("ja")) {
							return true;
						}
					}
				}
			break;
		}

		return false;
	}
	
	/**
	 * In this class bookView is only assigned from BookViewManager_Iphone.create or null, so the
	 * cast holds once the null check passes.
	 */
	public boolean isViewActive() {
		
		if (bookView == null )
			return false;
		
		return ((BookViewManager_Iphone)bookView).isOpen();
	}

	public boolean hasKindleReader() {
		return (kindleReader != null);
	}

	public boolean hasFireReader() {
		return tabletReader != null;
	}

	/**
	 * open never builds a paperwhiteReader for MOBI_7, so kindleReader answers for it.
	 */
	public boolean hasPaperwhiteReader() {
		if(bookType == null )
			return false;
		
		if (bookType.equals(BookFormat.MOBI_7))
			return (kindleReader != null);
		else
			return (paperwhiteReader != null);
	}

	/**
	 * Decides in order: no book gives false, a tablet layout on a MacPlatform whose isLeopard is
	 * true gives false, then the book's language when both paperwhite and tablet readers are open,
	 * then the format rules.
	 */
	public boolean isAvailableFor(ReaderLayout layout) {

		if (bookType == null )
			return false;
		
		PlatformPreviewer platform = PlatformServices.getPlatform();
		boolean isLeopard = platform instanceof MacPlatform && ((MacPlatform) platform).isLeopard();
		
		if (layout.getKind() == Platform.TABLET && isLeopard )
			return false;
		
		// "ja" books allow the paperwhite profile and IOS kinds, and tablet kinds only for
		// fixed-layout books; "ru" books allow only the paperwhite profile; any other language
		// falls through to the format switch.
		if(paperwhiteReader != null && tabletReader != null) {
			String locale = LanguageTag.fromLCID(paperwhiteReader.getLanguageCode()).toLowerCase();
			if(locale.equals("ja")) {
				if(layout == KindleSkinFactory.paperwhiteProfile || layout.getKind() == Platform.IOS) 
					return true;
				else if(layout.getKind() == Platform.TABLET) {
					if(tabletReader != null && tabletReader.isFixedLayoutBook())
						return true;
					else 
						return false;
				} else
					return false;
			} else if(locale.equals("ru")) {
				if (layout == KindleSkinFactory.paperwhiteProfile)
					return true;
				else
					return false;
			}
		}

		// MASTER_MOBI and MOBI_7 allow every layout unless the tablet reader holds a fixed-layout
		// book, which narrows them to IOS, TABLET and the paperwhite profile. Example: a MOBI_8
		// book on an IOS layout gives false, and a TOPAZ book depends on supportsNotes.
		switch (bookType) {
		case MASTER_MOBI:
		case MOBI_7:
			if (tabletReader == null)  // MOBI 7 will have kindleReader
				return true; // so don't return false
			else if (tabletReader == null || !tabletReader.isFixedLayoutBook())
				return true;
			else
			    return (layout.getKind() == Platform.IOS || layout.getKind() == Platform.TABLET
				        || layout == KindleSkinFactory.paperwhiteProfile);
		case MOBI_8:
			return layout.getKind() == Platform.TABLET || layout == KindleSkinFactory.paperwhiteProfile;
		case TOPAZ:
			return layout.supportsNotes();
		default:
			return false;
		}
	}

	/**
	 * Releases each open reader, then clears all four readers and bookType, so getReader returns
	 * null and canSwitchTo accepts any layout until the next open.
	 */
	public void release() {
		if (tabletReader != null)
			tabletReader.release();

		if (bookView != null)
			bookView.release();

		if (kindleReader != null)
			kindleReader.release();

		if (paperwhiteReader != null)
			paperwhiteReader.release();

		bookView = null;
		kindleReader = null;
		tabletReader = null;
		paperwhiteReader = null;

		bookType = null;
	}

	/**
	 * True only for a MASTER_MOBI book moving between two distinct layouts that differ in
	 * supportsHighlight; for example, going from a highlighting layout to one without gives true,
	 * and syncPosition then goes through gotoLocation.
	 */
	private boolean needsReflow(ReaderLayout from, ReaderLayout to) {
		if (from == to) // reflow is not needed when staying on the same layout
			return false;

		if (bookType == BookFormat.MASTER_MOBI) {
			if ((from.supportsHighlight() && !to.supportsHighlight()) || (!from.supportsHighlight() && to.supportsHighlight()))
				return true;
		}
		return false;
	}


}
