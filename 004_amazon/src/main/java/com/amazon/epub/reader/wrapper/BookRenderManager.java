/*
 * Keeps one shared set of up to four BookReader views for the book in preview (tablet, iPhone,
 * MOBI 7 and main) and routes each device profile to one of them. initBookViews builds the views
 * that the given format calls for, switching the font factory's mode to each view's profile before
 * creating it. openBook then opens every view that exists on the shared canvas, and the query
 * methods use the stored format and views to choose a view, check readiness or allow a profile.
 * copyState moves the reading position between views. close releases everything and resets the
 * state that initBookViews set.
 */
package com.amazon.epub.reader.wrapper;

import com.amazon.epub.reader.font.FontFactory;
import com.amazon.epub.reader.plat.PlatformManager;
import com.amazon.epub.reader.plat.PlatformPreviewer;
import com.amazon.epub.reader.plat.mac.MacPlatform;
import com.amazon.epub.reader.swt.PageCanvas;
import com.amazon.dalvilix.common.language.LanguageTag;
import com.amazon.dalvilix.common.touch.BookException;
import com.amazon.dalvilix.common.reader.BookReader;
import com.amazon.kindlepreview.common.reader.DeviceProfiles;
import com.amazon.kindlepreview.common.reader.ReaderPage;
import com.amazon.dalvilix.common.reader.types.DeviceModel;
import com.amazon.dalvilix.common.reader.types.DeviceType;
import com.amazon.dalvilix.common.reader.types.FileFormat;
import com.amazon.dalvilix.common.utils.NullCallbackHandler;
import com.dalvilix.layout.SearchListener;
import com.dalvilix.layout.BookFormatException;
import com.dalvilix.engine.format.pdb.BookStore;
import com.dalvilix.amazon.system.text.TextMetrics;
import com.dalvilix.amazon.system.drawing.ImageFactory;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.widgets.Shell;

public class BookRenderManager {

    /**
     * Each view stays null until initBookViews creates it, and becomes null again when opening
     * fails or close runs.
     */
    private BookReader iphoneView = null;
    private BookReader mobi7View = null;
    private BookReader mainView = null;
    private BookReader tabletView = null;
    /**
     * Set by initBookViews and cleared by close. While it is null, getViewFor, hasActiveView and
     * canShowPage return their empty results.
     */
    private FileFormat bookFormat = null;
    private Logger logger = Logger.getLogger(BookRenderManager.class.getName());

    // Singleton instance
    private static final BookRenderManager instance = new BookRenderManager();
    /**
     * The same handler is passed to every view factory in initBookViews.
     */
    private BookStore utils = new NullCallbackHandler();

    /**
     * Private, so getInstance is the only way to reach the shared state.
     */
    private BookRenderManager() {
    }

    public static BookRenderManager getInstance() {
        return instance;
    }

    /**
     * Views created: MOBI_8 gets tablet and main; MOBI_7 gets tablet, iPhone and MOBI 7;
     * MASTER_MOBI gets all four; any other format, such as TOPAZ, gets only the tablet view.
     * Fields are not reset first, so close is what clears views from an earlier book.
     */
    public void initBookViews(Shell shell, FontFactory fontFactory, ImageFactory surface, TextMetrics viewConfig,
        SearchListener context, String file, FileFormat format) {
        // The caller's mode is saved here and restored at the end, because each view below is
        // created while the factory is set to that view's profile.
        ReaderPage profile = fontFactory.getMode();
        bookFormat = format;

        // Only the tablet renderer is given the file at creation. If it fails it stays null, and
        // the format switch still builds the other views.
        try {
            fontFactory.setMode(DeviceProfiles.findProfile(DeviceModel.FIRE));
            tabletView = DeviceProfiles.findProfile(DeviceModel.FIRE).createRenderer(surface, fontFactory, file, false);
        } catch (BookFormatException e) {
            tabletView = null;
            logger.log(Level.SEVERE, "Rendering library failed to open book ", e);
        } catch (BookException e) {
            tabletView = null;
            logger.log(Level.SEVERE, "Rendering library failed to open book ", e);
        }

        switch (format) {
        case MASTER_MOBI:
            fontFactory.setMode(DeviceProfiles.paperwhiteProfile);
            mainView = CrashHandler.create(shell, utils, fontFactory, surface, viewConfig, context, null, null, null);
            // MASTER_MOBI also gets the MOBI 7 views
        case MOBI_7:
            fontFactory.setMode(DeviceProfiles.iphoneProfile);
            iphoneView = BookViewManager_Iphone.create(shell, utils, fontFactory, surface, viewConfig, context, null, null, null);
            fontFactory.setMode(DeviceProfiles.keyboardProfile);
            mobi7View = WebReaderWrapper.create(shell, utils, fontFactory, surface, viewConfig, context, null, null, null);
            break;
        case MOBI_8:
            fontFactory.setMode(DeviceProfiles.paperwhiteProfile);
            mainView = CrashHandler.create(shell, utils, fontFactory, surface, viewConfig, context, null, null, null);
            break;
        }

        // Puts back the mode saved at the start, so the factory leaves this method in the state it
        // had on entry.
        fontFactory.setMode(profile);
    }

    /**
     * Views are set on the canvas and opened in a fixed order (iPhone, MOBI 7, tablet, main), so
     * the canvas ends up holding the last one that exists. A later failure overwrites the
     * exception saved from an earlier one.
     */
    public void openBook(String file, PageCanvas surface) throws BookFormatException, BookException {
        BookFormatException renderException = null;
        BookException locationException = null;

        if (iphoneView != null) {
            try {
                surface.setDocument(iphoneView, false);
                iphoneView.openBook(file, false);
                iphoneView.gotoStartReading(false);
            } catch (BookFormatException e) {
                renderException = e;
                logger.log(Level.SEVERE, "Rendering library failed to open book ", e);
                iphoneView = null;
            } catch (BookException e) {
                locationException = e;
                logger.log(Level.SEVERE, "Error opening book " + file, e);
                iphoneView = null;
            }
        }

        if (mobi7View != null) {
            try {
                surface.setDocument(mobi7View, false);
                mobi7View.openBook(file, false);
                mobi7View.gotoStartReading(false);
            } catch (BookFormatException e) {
                renderException = e;
                logger.log(Level.SEVERE, "Rendering library failed to open book ", e);
                mobi7View = null;
            } catch (BookException e) {
                locationException = e;
                logger.log(Level.SEVERE, "Error opening book " + file, e);
                mobi7View = null;
            }
        }

        // The tablet view already got the file in initBookViews, so here it is only moved to the
        // start. This call has no try, so an exception from it leaves the method.
        if (tabletView != null) {
            surface.setDocument(tabletView, false);
            tabletView.gotoStartReading(false);
        }

        if (mainView != null) {
            try {
                surface.setDocument(mainView, false);
                mainView.openBook(file, false);
                mainView.gotoStartReading(false);
            } catch (BookFormatException e) {
                renderException = e;
                logger.log(Level.SEVERE, "Rendering library failed to open book ", e);
                mainView = null;
            } catch (BookException e) {
                locationException = e;
                logger.log(Level.SEVERE, "Error opening book " + file, e);
                mainView = null;
            }
        }

        // A failure in one view is logged and only that view is dropped. The method throws only
        // when no view survives, and then it prefers the last BookFormatException over a
        // BookException. If every view was already null before this call, neither was saved
        // and a BookException of its own is thrown.
        if (mainView == null && tabletView == null && mobi7View == null && iphoneView == null) {
            if (renderException != null)
                throw renderException;
            else if (locationException != null)
                throw locationException;
            else
                throw new BookException("No view could open the book");
        }
    }

    /**
     * Example: for a MOBI_7 book, paperwhiteProfile gets mobi7View, because the mainView branch
     * needs MASTER_MOBI. For MOBI_8, any profile other than a tablet or paperwhite reaches the end
     * and gets null.
     */
    public BookReader getViewFor(ReaderPage profile) {
        if (bookFormat == null)
            return null;

        if (profile == DeviceProfiles.maxProfile) {
            return null;
        }

        // Tablet-kind profiles get the tablet view whatever the format. This check runs before the
        // format switch.
        if (profile.getKind() == DeviceType.TABLET) {
            return tabletView;
        }
        switch (bookFormat) {
        case MASTER_MOBI:
        case MOBI_7:
            if (profile == DeviceProfiles.ipadProfile || profile == DeviceProfiles.iphoneProfile)
                return iphoneView;
            else if (profile == DeviceProfiles.paperwhiteProfile && bookFormat.equals(FileFormat.MASTER_MOBI)) {
                return mainView;
            } else {
                // All other profiles use the MOBI 7 view
                return mobi7View;
            }
        // There is no break, so a non-paperwhite profile leaves the switch and falls to the final
        // null.
        case MOBI_8:
            if (profile == DeviceProfiles.paperwhiteProfile)
                return mainView;
        }
        return null;
    }

    /**
     * pageNumber only reaches the target view through setProfile.
     */
    public void copyState(ReaderPage from, ReaderPage to, int pageNumber) {
        BookReader source = null;
        BookReader target = null;

        source = getViewFor(from);
        target = getViewFor(to);
        // Colour theme and visibility are copied whenever both profiles share a kind, even when
        // no view exists for either of them.
        if (from.getKind() == to.getKind()) {
            to.setColorTheme(from.getColorTheme());
            if (from.isFixedLayout()) {
                to.setVisible(from.isPrepared());
            }
        }

        // Navigation state is copied only when both profiles map to views that have book info.
        // Otherwise the method leaves the views untouched.
        if (source == null || target == null) {
            return;
        }
        if (source.getBookInfo() == null || target.getBookInfo() == null) {
            return;
        }

        // The target takes the new profile before it is moved, so it navigates under the new
        // layout.
        target.setProfile(to, pageNumber);
        // When the spread layout changes, the raw position is turned into a location number first
        // and the target jumps to that location. Otherwise the position is passed straight across.
        if (isLayoutChange(from, to)) {
            int location = source.getLocationForPosition(source.getCurrentStartPosition());
            target.gotoLocation(location);
        } else {
            target.gotoPosition(source.getCurrentStartPosition());
        }
    }

    /**
     * The cast relies on iphoneView being set only from BookViewManager_Iphone.create in
     * initBookViews.
     */
    public boolean isIphoneViewReady() {
        if (iphoneView == null) {
            return false;
        }
        return ((BookViewManager_Iphone)iphoneView).isOpen();
    }

    public boolean hasMobi7View() {
        return mobi7View != null;
    }

    public boolean hasTabletView() {
        return tabletView != null;
    }

    /**
     * Only MOBI_7 is judged by the MOBI 7 view. Every other format, including MOBI_8 and
     * MASTER_MOBI, is judged by mainView.
     */
    public boolean hasActiveView() {
        if (bookFormat == null)
            return false;

        if (bookFormat.equals(FileFormat.MOBI_7))
            return mobi7View != null;
        else
            return mainView != null;
    }

    /**
     * Checks run in order and the first match decides: no format, then a tablet profile on a
     * Leopard Mac, then a Japanese main view, then the format rules. Formats not listed in the
     * switch return false.
     */
    public boolean canShowPage(ReaderPage pageProfile) {
        boolean yes = false;
        if (bookFormat == null) {
            return yes;
        }

        PlatformPreviewer platform = PlatformManager.getPlatform();
        boolean useWK = platform instanceof MacPlatform && ((MacPlatform)platform).isLeopard();

        if (pageProfile.getKind() == DeviceType.TABLET && useWK) {
            return false;
        }
        // The main view's LCID is turned into a language tag and compared in lower case. A
        // Japanese book can then only be shown on paperwhiteProfile.
        if (mainView != null && (LanguageTag.fromLCID(mainView.getLanguageCode())).toLowerCase().equals("ja")) {
            return pageProfile == DeviceProfiles.paperwhiteProfile;
        }
        switch (bookFormat) {
        case MASTER_MOBI:
        case MOBI_7:
            // With no tablet view, or one whose isFixedLayoutBook is false, every profile is allowed
            // for MOBI_7 and MASTER_MOBI. Otherwise only tablet and paperwhite are allowed.
            if (tabletView == null) {
                return true;
            }
            if (!tabletView.isFixedLayoutBook()) {
                return true;
            }
            yes = pageProfile.getKind() == DeviceType.TABLET || pageProfile == DeviceProfiles.paperwhiteProfile;
            return yes;
        case MOBI_8:
            return pageProfile.getKind() == DeviceType.TABLET || pageProfile == DeviceProfiles.paperwhiteProfile;
        case TOPAZ:
            // For TOPAZ the profile's own isInteractive flag decides.
            yes = pageProfile.isInteractive();
            return yes;
        }

        return yes;
    }

    /**
     * Each view is released before the references are cleared. Clearing bookFormat makes
     * getViewFor, hasActiveView and canShowPage return their empty results until the next
     * initBookViews.
     */
    public void close() {
        if (tabletView != null) {
            tabletView.release();
        }
        if (iphoneView != null) {
            iphoneView.release();
        }
        if (mobi7View != null) {
            mobi7View.release();
        }
        if (mainView != null) {
            mainView.release();
        }

        iphoneView = null;
        mobi7View = null;
        tabletView = null;
        mainView = null;
        bookFormat = null;
    }

    /**
     * True only for a MASTER_MOBI book when exactly one of the two profiles is a spread. For
     * example, spread to non-spread gives true, while spread to spread or any other format gives
     * false.
     */
    private boolean isLayoutChange(ReaderPage from, ReaderPage to) {
        // The same profile object never counts as a layout change, even for a MASTER_MOBI book.
        if (from == to) {
            return false;
        }
        if (bookFormat == FileFormat.MASTER_MOBI) {
            if (from.isSpread() && !to.isSpread() || !from.isSpread() && to.isSpread()) {
                return true;
            }
        }

        return false;
    }
}
