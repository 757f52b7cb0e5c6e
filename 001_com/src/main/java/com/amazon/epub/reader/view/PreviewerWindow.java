/*
 * Main preview window: it builds an SWT shell with two menu builders, a toolbar, a ReaderView and
 * a PreviewPane, and wires window close to the platform, resize to the pane and file drops to book
 * opening. Books enter through BookOpener, whose callback parses the file into BookData, rejects
 * unsupported or encrypted files, and calls renderBook under a wait dialog. renderBook turns
 * BookFormatException messages into user text. A properties file in the working directory sets the
 * FFmpeg path and the transcoding menu item. When not standalone, openBookAndRun also runs the SWT
 * event loop until the shell is disposed.
 */
package com.amazon.epub.reader.view;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.miginfocom.swt.MigLayout;
import net.miginfocom.swt.SwtComponentWrapper;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

import com.amazon.epub.reader.conversion.LoggingProcess;
import com.amazon.dalvilix.common.utils.NullCallbackHandler;
import com.amazon.epub.reader.plat.PlatformLoader;
import com.amazon.epub.reader.toolbar.ShellDialog;
import com.amazon.epub.reader.toolbar.UiUtils;
import com.amazon.epub.reader.ui.ReaderView;
import com.amazon.epub.reader.ui.ReaderViewFactory;
import com.amazon.epub.reader.wrapper.BookView;
import com.dalvilix.layout.BookFormatException;
import com.zalratec.core.layout.BookData;

public class PreviewerWindow  {

  /**
   * Logger.getLogger with the same name returns the same logger as errorLogger; this field records
   * process launching.
   */
  private final Logger logger = Logger.getLogger(PreviewerWindow.class.getName());

  /**
   * When true, openBookAndRun neither shows the shell nor runs the event loop.
   */
  private final boolean standalone;
  Shell shell;
  Display display;
  
  private boolean bookLoading;
  
  public boolean isStandalone() {
    return standalone;
  }

  public boolean isBookLoading() {
  
    return bookLoading;
  }
  
  public PreviewerWindow(Display display, boolean standalone) {
    this.display = display;
    // DIALOG_TRIM plus MIN and RESIZE gives a titled, closable, minimizable, resizable window with
    // no maximize style.
    shell = new Shell(SWT.DIALOG_TRIM | SWT.MIN | SWT.RESIZE);

    shell.setImages(UiUtils.loadIcons(display));

    // Static MigLayout switch, so it applies beyond this shell.
    SwtComponentWrapper.setMinimumSizeZero(true);
    
    // sizeMenuBuilder is created before standalone is assigned. It must not read isStandalone() while
    // being constructed.
    sizeMenuBuilder = new MenuBuilder2(this, shell);
    
    this.standalone = standalone;

    statusBar = ReaderViewFactory.create(shell, this);
    
    // Must run before the resize listener can fire and before loadPreferences, since both use
    // objects created there (viewer and menuBar).
    initLayout();

    shell.addShellListener(new ShellListener() {
      public void shellDeactivated(ShellEvent e) {
      }

      public void shellDeiconified(ShellEvent e) {
      }

      public void shellIconified(ShellEvent e) {
      }

      public void shellActivated(ShellEvent e) {
      }

      // Closing the window is handed to the platform, which is given this window.
      public void shellClosed(ShellEvent e) {
        PlatformLoader.getPlatform().closeReaderWindow(PreviewerWindow.this);
      }
    });
    
    shell.addListener(SWT.Resize, new Listener() {
      public void handleEvent(Event e) {
        viewer.resizeWindow();
      }
    });
    // Accepts files dropped from the desktop; only the first path of a multi-file drop is opened.
    DropTarget target = new DropTarget(shell, DND.DROP_MOVE | DND.DROP_DEFAULT);
    target.setTransfer(new Transfer[] { FileTransfer.getInstance() });
    target.addDropListener(new DropTargetAdapter() {
      public void drop(DropTargetEvent event) {
        // Drops are ignored while busy is true.
        if (busy) {
          return;
        }
        if (FileTransfer.getInstance().isSupportedType(event.currentDataType)) {
          String[] files = (String[]) ((String[]) event.data);
          createBookOpener().openPath(files[0]);
        }
      }
    });
    // Last constructor step, because it updates the transcoding menu that initLayout built.
    loadPreferences();
  }
  
  private void loadPreferences() {
    // The file is read from the JVM working directory; a missing file leaves the properties empty,
    // so every lookup below returns null.
    String pathname = System.getProperty("user.dir") + File.separator + "previewerstate.properties";
    File file = new File(pathname);
    
    // Despite its name, this holds every saved setting, not only the FFmpeg path.
    Properties ffmpegPathProperty = new Properties();
    FileInputStream in = null;
    if( file.exists()){
    try {
      in = new FileInputStream( pathname );
      ffmpegPathProperty.load(in);
      in.close();
    } catch (FileNotFoundException e) {
     errorLogger.log( Level.INFO, "Exception while searching for properties file", e );
    } catch (IOException e) {
      errorLogger.log( Level.INFO, "Exception while Reading the data into the properties object", e );
      
    }}
    
    //FFMPEG
    if(PlatformLoader.getPlatform().getFfmpegPath() == null || PlatformLoader.getPlatform().getFfmpegPath().equals("")) {
      PlatformLoader.getPlatform().setFfmpegPath(ffmpegPathProperty.getProperty("FFmpeg_library_Path"));
    }
    
    //TRANSCODING
    if(ffmpegPathProperty.getProperty("Transcode_Automatically") != null) {
      transcodeSetting = ffmpegPathProperty.getProperty("Transcode_Automatically");
    }
    else transcodeSetting= "true";
    
    // Item 2 of the transcoding menu mirrors the setting; parseBoolean accepts only "true" in any
    // letter case, so "TRUE" checks it and "yes" unchecks it.
    getMenuBar().getTranscodeMenu().getItem(2).setSelection(Boolean.parseBoolean(transcodeSetting));
   
  }

  /**
   * Opens fileName, if given, in this window. When not standalone it first lays out and shows the
   * shell, then runs the event loop on this thread, so the call returns only after the window is
   * disposed.
   */
  public void openBookAndRun(String fileName) {

    if (!standalone) {
      shell.layout();
      shell.pack();
      shell.open();
    }

    if (fileName != null) {
      try {
        createBookOpener().openPath(fileName);
      }
      catch (Exception e) {
        showError("Could not open book " + fileName, "Error opening book");
        errorLogger.log(Level.WARNING, "Could not open book " + fileName, e);
      }
    }

    if (!standalone) {
      boolean destroy = false;

      while (!shell.isDisposed()) {
        try {
          if (!display.readAndDispatch()) {
            display.sleep();
          }
        }
        catch (Exception e) {
          destroy = true;
          errorLogger.log(Level.SEVERE, "Unexpected Error", e);
          if (!shell.isDisposed()) {
            showError("There was an unexpected error reading your book. Please try again. If the problem persists please contact Amazon.com",
                "Unexpected Error");
          }
        }
        finally {
          if (destroy) {
            if (!shell.isDisposed()) {
              shell.dispose();
            }
            destroy = false;
          }
        }
      }

    }

  }

  public ReaderView getStatusBar() {
    return statusBar;
  }

  private void initLayout() {
    MigLayout layout = new MigLayout();
    // fill with zero gaps, no visual padding and zero insets lets the children reach the shell's
    // edges.
    layout.setLayoutConstraints("fill, gap 0 0, novisualpadding, ins 0");
    shell.setLayout(layout);

    // The menu bar must exist before loadPreferences and showDocument use it; the toolbar starts
    // in the no-book state.
    menuBar = new MenuBuilder(this, shell);
    menuBar.install(true);

    toolbar = new ReaderToolbar(this, shell);
    toolbar.create();
    toolbar.setBookLoaded(false);

    viewer = new PreviewPane(shell, this, DeviceProfile.KINDLE);
    viewer.setDevice(DeviceProfile.KINDLE);
  
  }

  public MenuBuilder getMenuBar() {
    return menuBar;
  }
  
  /**
   * Each call builds a fresh BookOpener bound to this shell; its callback parses the chosen file
   * and renders it.
   */
  BookOpener createBookOpener() {
    BookOpener opener = new BookOpener(shell, this, new OpenBookCallback() {
      public void onFileSelected(String fileName) {
        // The same handler is passed to BookData and later to renderBook.
        NullCallbackHandler provider  = new NullCallbackHandler();
        BookData data = null;
        try {
          data = new BookData(fileName, provider);
        }
        catch (BookFormatException be) {
          showError("This book is not of supported file format", "File Error");
          errorLogger.log(Level.INFO, "Error opening book", be);
          return;
        }
        // Encrypted books are reported and never rendered.
        if ( data.isEncrypted() ) {
          showError("This Book is encrypted. Previewer does not support encrypted Kindle Book", "Encrypted Kindle Book");
        } 
        else {
          bookLoading = false;
          ShellDialog dialog = new ShellDialog() {
            @Override
            protected void buildContent(Shell shell) {
              shell.setLayout(new MigLayout());
              shell.setText("Opening eBook");
              Label label = new Label(shell, SWT.NONE);
              label.setText("Kindle Previewer is opening the Book. Please wait...");
            }
          };
          // The wait dialog opens before rendering, and the finally block closes it even if
          // renderBook throws.
          dialog.show(shell, true);
          try {
            renderBook(data, provider);
          }
          finally {
            dialog.close();
          }
        }
      }
    });
    return opener;
  }

  
  /**
   * Shows the open dialog through a new opener; the current book is closed only when renderBook
   * runs for the new one.
   */
  void reloadBook() {
    BookOpener opener = createBookOpener();
    opener.showOpenDialog();
  }

  void setTitle(String title) {
    shell.setText(title);
  }

  protected void showGoToLocationDialog() {
    // GoToLocationDialog reads the page index's end location while it builds, so without a book or
    // index nothing is shown.
    if (viewer.getCurrentBook() == null || viewer.getCurrentBook().getPageIndex() == null) {
      return;
    }
    Dialogs.showGoToLocationDialog(shell, viewer);
  }
  
  protected void showSearchDialog() {
    Dialogs.showSearchDialog(shell, viewer);
  }

  /**
   * Starts the platform executable as a separate process with fileName as its only argument and
   * does not wait for it; a start failure is logged and shown.
   */
  @SuppressWarnings("unchecked")
  public void openBookInNewWindow(String fileName) {

    logger.info("building process builder");
    String path = PlatformLoader.getPlatform().getExeFileName();
    List command = Arrays.asList(path, fileName);
    LoggingProcess process = new LoggingProcess(command, true);
    try {
      logger.info("starting open Book in a new window");
      process.start();
    }
    catch (IOException ex) {
      logger.log(Level.SEVERE, "exception while running update for KindlePreviewer.exe ", ex);
      showError("exception while running a new process for KindlePreviewer.exe", "IO Error");
    } 
    
  }

  /**
   * Same logger instance as logger; used for book-opening and preference errors.
   */
  private Logger errorLogger = Logger.getLogger(PreviewerWindow.class.getName());
  ReaderToolbar toolbar;

  private boolean busy;
  MenuBuilder menuBar;
  MenuBuilder2 sizeMenuBuilder;
  PreviewPane viewer;
  ReaderView statusBar;

  String transcodeSetting;
 
  /**
   * Always closes the current book first, so a null bookData leaves an empty viewer.
   */
  public void renderBook(BookData bookData, NullCallbackHandler provider) {
    viewer.closeBook();
    if ( bookData == null ) {
      return;
    }
    try {
     viewer.openBook( provider, bookData);
    }
    catch ( BookFormatException e ) {
      // Resets the toolbar and menus to the no-book state before the message is shown.
      showDocument( null, false);
      errorLogger.log( Level.SEVERE, "Rendering library failed to open book " + bookData.getFileName(), e );

      String message = e.getMessage();
      String reason;
      
      // The message is matched against BookFormatException constants. A null message would throw here.
      if(message.equals(BookFormatException.INVALID)){
        reason = "This book is not valid";
      }else if(message.equals(BookFormatException.UNSUPPORTED_VERSION)){
        reason = "Book file format not supported by Kindle Previewer. Download a new version from Amazon.com.";
      }else if(message.equals(BookFormatException.CORRUPTED)){
        reason = "This book is corrupted.";
      }else if(message.equals(BookFormatException.EXPIRED)){
        reason = "This book has expired.";
      }else if(message.equals(BookFormatException.DEVICE_LOCKED)){
        reason = "This book is locked to a device, it cannot be previewed";
      }else if(message.equals(BookFormatException.MULTIPART)){
        reason = "Multipart books not supported.";
      }else if(message.equals(BookFormatException.NOT_ACTIVE)){
        reason = "This book is not active yet.";
      }else if(message.equals(BookFormatException.WRONG_FORMAT)){
        reason = "Wrong file format.";
      }else if(message.equals(BookFormatException.UNKNOWN_ERROR)){
        reason = "An unknown error occurred.";
      }else if(message.equals(BookFormatException.PASSWORD_REQUIRED)){
        reason = "This book requires a password.";
      }else if(message.equals(BookFormatException.NOT_ALLOWED)){
        reason = "This book is not allowed to be opened on the previewer";
      }else {
        reason = "An unexpected error occurred.";
      }

      showError(reason, "Open Error");
    }
    catch ( Exception e ) {
      // Other failures show the exception's own message after a fixed prefix.
      errorLogger.log( Level.SEVERE, "Error opening book " + bookData.getFileName(), e );
      showError("Error opening book. " + e.getMessage(), "Open Error");
    }
    
  }

  

  /**
   * Only closes the current book; nothing is reopened.
   */
  public void refreshViewer() {
    if(viewer != null) {
      viewer.closeBook();
    }
  }

  /**
   * enableCache also serves as the toolbar's book-loaded flag; content goes to the menu builder
   * and is null when renderBook fails.
   */
  void showDocument(BookView content, boolean enableCache) {
    toolbar.setBookLoaded( enableCache );
    menuBar.updateMenus(content, enableCache);
  }

  public void showError(String message, String title) {
    // The title goes into the first message line because the box's own title is the window title.
    showMessageBox(title + "\n" + message, SWT.ICON_ERROR | SWT.OK);
  }

  private void showMessageBox(String message, int style)  {
    MessageBox dialog = new MessageBox(shell, style);
    dialog.setText(shell.getText());
    dialog.setMessage(message);
    dialog.open();
  }

  void setToolbarEnabled(boolean enable) {
    toolbar.setEnabled( enable );
    
  }

  public String getTranscodeSetting() {
    return transcodeSetting;
  }

  public void setTranscodeSetting(String transcodeSetting) {
    this.transcodeSetting = transcodeSetting;
  }
  /**
   * Selection listener that forwards a fixed action index to the preview pane, so each widget can
   * be bound to its own action.
   */
  class IndexSelectionAdapter extends SelectionAdapter {

    final int index;
    
    public IndexSelectionAdapter(int index) {
      this.index = index;
    }

    public void widgetSelected(SelectionEvent event) {
      viewer.handleAction(index);
    }
  }
  
}
