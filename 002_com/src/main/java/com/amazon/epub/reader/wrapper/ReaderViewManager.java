package com.amazon.epub.reader.wrapper;

import com.amazon.epub.reader.plat.PlatformApplication;
import com.amazon.epub.reader.plat.PlatformLauncher;
import com.amazon.epub.reader.plat.mac.MacPlatform;
import com.amazon.epub.reader.swt.CanvasDrawer;
import com.amazon.epub.reader.swt.PageCanvas;
import com.amazon.epub.reader.swt.ReaderPreferencesAdapter;
import com.amazon.epub.reader.swt.SWTReader;
import com.amazon.dalvilix.common.language.LanguageTag;
import com.amazon.dalvilix.common.reader.KindleDevices;
import com.amazon.dalvilix.common.reader.ReaderPageBase;
import com.amazon.dalvilix.common.reader.ReaderView;
import com.amazon.dalvilix.common.reader.enums.BookFormatKind;
import com.amazon.dalvilix.common.reader.enums.DeviceKind;
import com.amazon.dalvilix.common.reader.enums.DeviceModel;
import com.amazon.dalvilix.common.touch.BookException;
import com.amazon.dalvilix.common.utils.NullCallbackHandler;
import com.dalvilix.engine.format.pdb.BookStore;
import com.dalvilix.amazon.system.text.TextMetrics;
import com.dalvilix.layout.BookFormatException;
import com.dalvilix.layout.SearchListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.widgets.Shell;

/**
 * Process-wide singleton that owns one ReaderView per device family for the book that is currently
 * open. Every view field is null until openBook runs, and again after release.
 */
public class ReaderViewManager
{
  private ReaderView iphoneView = null;
  private ReaderView kindleDxView = null;
  private ReaderView paperwhiteView = null;
  private ReaderView fireView = null;
  private BookFormatKind format = null;

  private Logger logger = Logger.getLogger(ReaderViewManager.class.getName());
  /**
   * Eagerly created singleton. The isSupported method reaches its helpers through this instance
   * rather than through this.
   */
  private static final ReaderViewManager instance = new ReaderViewManager();
  private BookStore bookStore = new NullCallbackHandler();

  public static ReaderViewManager getInstance()
  {
    return instance;
  }

  private ReaderViewManager()
  {
    super();
  }

  public void openBook(Shell shell,
                       CanvasDrawer paint,
                       TextMetrics metrics,
                       SearchListener searchListener,
                       String filePath,
                       BookFormatKind bookFormat,
                       SWTReader reader)
  {
    // Remember the painter's device so the end of openBook can restore it. Each open below
    // switches the painter to the device it renders for.
    ReaderPageBase currentDevice = paint.getFontFactory().getReaderSettings();
    ReaderPreferencesAdapter prefs = new ReaderPreferencesAdapter(reader);
    // Stored before any view is opened. getViewFor and supportsMode return early while this is
    // null.
    format = bookFormat;

    // A Fire view is attempted for every format. If it fails, fireView is left null and the other
    // views are still opened.
    try
    {
      paint.getFontFactory().setReaderSettings(KindleDevices.kindleFire);
      fireView = KindleDevices.openBook(
          filePath, DeviceModel.FIRE, paint, prefs);
    }
    catch (BookFormatException e)
    {
      fireView = null;
      logger.log(Level.SEVERE, "Rendering library failed to open book ", e);
    }
    catch (BookException e)
    {
      fireView = null;
      logger.log(Level.SEVERE, "Rendering library failed to open book ", e);
    }

    // The iPhone and Kindle DX views exist only for MASTER_MOBI and MOBI_7 books.
    if (bookFormat == BookFormatKind.MASTER_MOBI
            || bookFormat == BookFormatKind.MOBI_7)
    {
      paint.getFontFactory().setReaderSettings(KindleDevices.kindleIphone);
      iphoneView = BookViewManager_Iphone.create(shell,
                                            bookStore,
                                            paint.getFontFactory(),
                                            paint.getImageFactory(),
                                            metrics, searchListener, null, null, null);
      iphoneView.setDevice(KindleDevices.kindleIphone);
      // An e-ink device that was already active is reused for the DX render. For any other device,
      // kindleDx is used instead.
      if (currentDevice.getKind() == DeviceKind.EINK)
      {
        paint.getFontFactory().setReaderSettings(currentDevice);
      }
      else
      {
        paint.getFontFactory().setReaderSettings(KindleDevices.kindleDx);
      }

      try
      {
        kindleDxView = KindleDevices.openBook(filePath,
                                              DeviceModel.KINDLE_DX,
                                              paint,
                                              prefs);
      }
      catch (BookFormatException e)
      {
        kindleDxView = null;
        logger.log(Level.SEVERE, "Rendering library failed to open book ", e);
      }
      catch (BookException e)
      {
        kindleDxView = null;
        logger.log(Level.SEVERE, "Rendering library failed to open book ", e);
      }
    }

    // The Paperwhite view exists only for MASTER_MOBI and MOBI_8 books, so MOBI_7 books never get
    // one.
    if (bookFormat == BookFormatKind.MASTER_MOBI
            || bookFormat == BookFormatKind.MOBI_8)
    {
      try
      {
        paint.getFontFactory().setReaderSettings(KindleDevices.kindlePaperwhite);
        paperwhiteView = KindleDevices.openBook(filePath,
                                                DeviceModel.PAPERWHITE,
                                                paint,
                                                prefs);
      }
      catch (BookFormatException e)
      {
        paperwhiteView = null;
        logger.log(Level.SEVERE, "Rendering library failed to open book ", e);
      }
      catch (BookException e)
      {
        paperwhiteView = null;
        logger.log(Level.SEVERE, "Rendering library failed to open book ", e);
      }
    }

    // restore the device that was active before the views were opened
    paint.getFontFactory().setReaderSettings(currentDevice);
  }

  /**
   * Attaches the opened views to the surface and loads the document into
   * the iPhone view. Throws when no view is left.
   */
  public void attachViews(String filePath, PageCanvas surface)
      throws BookFormatException, BookException
  {
    // Keeps the iPhone failure so it can be rethrown if no view at all survives.
    BookFormatException exception = null;
    if (iphoneView != null)
    {
      try
      {
        surface.setDocument(iphoneView, false);
        iphoneView.openDocument(filePath, false);
        iphoneView.gotoStartReading(false);
      }
      catch (BookFormatException e)
      {
        exception = e;
        logger.log(Level.SEVERE, "Rendering library failed to open book ", e);
        // The failed iPhone view is dropped, so the later checks treat it as absent.
        iphoneView = null;
      }
    }

    if (kindleDxView != null)
    {
      surface.setDocument(kindleDxView, false);
      kindleDxView.gotoStartReading(false);
    }

    if (fireView != null)
    {
      surface.setDocument(fireView, false);
      fireView.gotoStartReading(false);
    }

    if (paperwhiteView != null)
    {
      surface.setDocument(paperwhiteView, false);
      paperwhiteView.gotoStartReading(false);
    }

    // Rethrows only when every view is null. If at least one view exists, the book stays usable
    // and the iPhone failure is only logged.
    if (paperwhiteView == null
        && fireView == null
        && kindleDxView == null
        && iphoneView == null)
    {
      // we cannot continue without any view
      if (exception != null)
      {
        throw exception;
      }
      else
      {
        // No iPhone failure was saved: the other views' failures were logged when they opened.
        throw new BookException("No view could open the book");
      }
    }
  }

  /**
   * Returns the view that renders the given device and switches that view to the device. Returns
   * null when no book is open or the device is kindleDefault.
   */
  public ReaderView getViewFor(ReaderPageBase device)
  {
    if (format == null)
    {
      return null;
    }

    if (device == KindleDevices.kindleDefault)
    {
      return null;
    }

    // Any tablet device is routed to the Fire view, which is null when none was opened.
    if (device.getKind() == DeviceKind.TABLET)
    {
      if (fireView != null)
        fireView.setDevice(device); 
      return fireView;
    }

    if (device == KindleDevices.kindleIpad
        || device == KindleDevices.kindleIphone)
    {
      // If the iPhone view is absent, the search falls through to the Paperwhite and DX checks
      // below.
      if (iphoneView != null)
      {
        iphoneView.setDevice(device);
        return iphoneView;
      }
    }

    // This branch relies on openBook having created paperwhiteView for these formats. If that open
    // failed, the field is null here and null is returned.
    if (device == KindleDevices.kindlePaperwhite && 
            (format.equals(BookFormatKind.MASTER_MOBI) || format.equals(BookFormatKind.MOBI_8)))
    {
      if (paperwhiteView != null)
        paperwhiteView.setDevice(device);
      return paperwhiteView;
    }

    // Any device not matched above is served by the DX view when one exists.
    if (kindleDxView != null)
    {
      kindleDxView.setDevice(device);
      return kindleDxView;
    }

    // if we haven't found a proper view for that, it's not supported
    return null;
  }

  /**
   * Moves the view of the destination device to the position shown for the
   * source device. A relayout is used when only one of the devices supports
   * zoom.
   * @param sourceDevice device whose position is taken
   * @param destinationDevice device whose view is moved
   * @param fontSizeIndex not used
   */
  @SuppressWarnings("unused")
  public void syncPosition(ReaderPageBase sourceDevice,
                           ReaderPageBase destinationDevice,
                           int fontSizeIndex)
  {
    ReaderView sourceView = getViewFor(sourceDevice);
    ReaderView destinationView = getViewFor(destinationDevice);

    // The colour theme is copied between devices of the same kind even when one of the views is
    // missing, because this step runs before the null checks.
    if (sourceDevice.getKind() == destinationDevice.getKind())
    {
      // same kind of device: carry over the colour theme
      destinationDevice.setColorTheme(sourceDevice.getColorTheme());
    }

    if (sourceView == null || destinationView == null
        || sourceView.getBookInfo() == null
        || destinationView.getBookInfo() == null)
    {
      return;
    }

    destinationView.setDevice(destinationDevice);

    // With a relayout, the destination goes to the location of the source page's start position.
    // Without one, the same start position is reused.
    boolean reflow = needsRelayout(sourceDevice, destinationDevice);
    if (reflow)
    {
      destinationView.gotoLocation(sourceView.getLocationForPosition(sourceView
              .getCurrentStartPosition()));
    }
    else
    {
      destinationView.gotoPosition(sourceView.getCurrentStartPosition());
    }
  }

  /**
   * Before any view is opened, every device counts as supported.
   */
  public boolean isSupported(ReaderPageBase device)
  {
    if (fireView == null && iphoneView == null && kindleDxView == null && paperwhiteView == null)
    {
      // no views are open yet
      return true;
    }

    if (!instance.supportsMode(device))
    {
      return false;
    }

    if (device == KindleDevices.kindleIphone
        || device == KindleDevices.kindleIpad)
    {
      if (!instance.isIphoneViewReady())
      {
        return false;
      }
    }
    else if (device == KindleDevices.kindleDx
        || device == KindleDevices.kindleKeyboard)
    {
      if (!instance.hasDxView())
      {
        return false;
      }
    }
    else if (device == KindleDevices.kindlePaperwhite)
    {
      if (!instance.hasPaperwhiteView())
      {
        return false;
      }
    }
    else
    {
      if (!instance.hasFireView())
      {
        return false;
      }
    }
    return true;
  }

  public boolean isIphoneViewReady()
  {
    if (iphoneView == null)
    {
      return false;
    }
    // This cast assumes iphoneView is always created by BookViewManager_Iphone, which is true of
    // openBook.
    return ((BookViewManager_Iphone)iphoneView).canGoNext();
  }

  public boolean hasDxView()
  {
    if (kindleDxView != null)
    {
      return true;
    }
    return false;
  }

  public boolean hasFireView()
  {
    return (fireView != null);
  }

  public boolean hasPaperwhiteView()
  {
    if (format == null)
  {
        return false;
    }

    // MOBI_7 books never open a Paperwhite view, so the DX view is what answers for them.
    if (format.equals(BookFormatKind.MOBI_7))
  {
      // no Paperwhite view is opened for MOBI_7 books, the Kindle DX view stands in
      return (kindleDxView != null);
    }

    return (paperwhiteView != null);
  }

  /**
   * Releases every view and clears the format. After this, isSupported returns true and
   * supportsMode returns false until the next openBook.
   */
  public void release()
  {
    if (fireView != null)
    {
      fireView.release();
    }
    if (iphoneView != null)
    {
      iphoneView.release();
    }
    if (kindleDxView != null)
    {
      kindleDxView.release();
    }
    if (paperwhiteView != null)
    {
      paperwhiteView.release();
    }
    iphoneView = null;
    kindleDxView = null;
    paperwhiteView = null;
    fireView = null;
    format = null;
  }

  public boolean supportsMode(ReaderPageBase device)
  {
    if (format == null)
  {
      return false;
  }

    PlatformApplication pa = PlatformLauncher.getPlatform();
    boolean isLeopard =
            pa instanceof MacPlatform && ((MacPlatform) pa).isLeopard();

    // Tablet devices are never offered on a Mac platform reporting isLeopard.
    if (device.getKind() == DeviceKind.TABLET && isLeopard)
    {
      return false;
    }

    // Japanese books are only previewed on the Paperwhite
    if (paperwhiteView != null && LanguageTag.fromLCID(paperwhiteView.getLanguageCode()).toLowerCase().equals("ja"))
  {
      return (device == KindleDevices.kindlePaperwhite);
  }

    switch (format)
  {
      case TOPAZ:
        return device.isPaged();
      case MASTER_MOBI:
      case MOBI_7 :
        if (null == fireView)
  {
        return true;
  }

        // A MOBI book that the Fire view does not report as fixed layout is allowed on every
        // device. A fixed-layout one is limited to tablets and the Paperwhite.
        if (!fireView.isFixedLayoutBook())
  {
            return true;
  }

        return device.getKind() == DeviceKind.TABLET
                || device == KindleDevices.kindlePaperwhite;
      case MOBI_8:
        return device.getKind() == DeviceKind.TABLET
                 || device == KindleDevices.kindlePaperwhite;        
      default:
        return false;
  }
  }

  /**
   * Devices are compared by identity, so a relayout is only needed for MASTER_MOBI books when
   * exactly one of the two devices supports zoom.
   */
  private boolean needsRelayout(ReaderPageBase sourceDevice,
          ReaderPageBase destinationDevice)
  {
    // if both devices are the same, no relayout
    if (sourceDevice == destinationDevice)
  {
      return false;
  }

    // for master mobi books, relayout when only one of the devices supports zoom
    if (format == BookFormatKind.MASTER_MOBI)
  {
      if (sourceDevice.supportsZoom() && !destinationDevice.supportsZoom()) {
          return true;
      } else if (!sourceDevice.supportsZoom() && destinationDevice.supportsZoom()){
          return true;
      }
  }

    return false;
  }
}
