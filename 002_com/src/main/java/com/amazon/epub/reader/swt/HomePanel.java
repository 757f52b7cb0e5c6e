/*
 * Builds the previewer's home page from absolutely positioned groups inside the parent composite's
 * client area: welcome, announcements, recent books, help, miscellaneous links, tip and settings.
 * No groups exist until buildPage runs; refresh then disposes and rebuilds each one, and every
 * build method re-reads the parent's current size. Announcement and tip text first show a bundled
 * default. Background threads then fetch remote text and push it into the stored link and label
 * through the display's syncExec. The settings combos read saved defaults from a properties file
 * in the working directory, and changes are written back through the platform and the reader
 * preferences.
 */
package com.amazon.epub.reader.swt;

import com.amazon.autoupdate.AutoUpdater;
import com.amazon.epub.reader.compile.ProcessRunner2;
import com.amazon.epub.reader.language.LanguageSettingsDialog;
import com.amazon.epub.reader.plat.PlatformApplication;
import com.amazon.epub.reader.plat.PlatformLauncher;
import com.amazon.epub.reader.history.HistoryPosition;
import com.amazon.epub.reader.history.HistoryItem;
import com.amazon.epub.reader.swt.support.SwtUtils;
import com.amazon.dalvilix.common.reader.KindleDevices;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Abstracts the management of Kindle Previewer home page.
 * Due to the large dependency on the SWTReader every HomePanel has
 * a strong reference to the ReaderViewComposite.
 */
public class HomePanel extends Composite implements HistoryPosition, CommandFilter
{
  /**
   * Owner of the reader; its swtReader field opens books and file dialogs and shows error
   * messages, and it is also handed to the shortcut key listener.
   */
  private ReaderViewComposite controller;

  /**
   * Only its client area is read: every group's bounds are computed from it, so a resize takes
   * effect on the next buildPage or refresh.
   */
  private Composite parentComposite;

  /**
   * Used by the fetch threads to reach the display; if it is null or disposed, they drop the
   * fetched text.
   */
  private Shell shell;

  /* Logger */
  private Logger logger = Logger.getLogger(ReaderMenuBar.class.getName());

  /* font */
  private int textFontSize;

  /*
   * Welcome
   */
  private Group welcomeGroup;

  /*
   * Recent
   */
  private Group recentGroup;

  /*
   * Help
   */
  private Group helpGroup;

  /*
   * tips
   */
  private Group tipGroup;

  /*
   * misc
   */
  private Group miscGroup;

  /*
   * settings
   */

  private Group settingsGroup;

  /*
   * Layout parameters
   */
  // top-left areas
  private static int marginY = 5;

  /**
   * Inset from a group's client area to its content. Widths subtract it once while x adds it once,
   * so content still ends at the client area's right edge.
   */
  private static int marginX = 5;

  /**
   * Vertical step of the row grid: an item on row r sits r times this below the first row.
   */
  private static int rowHeight = 20; // height of the list item

  /**
   * Vertical space between stacked groups, included in each top offset below.
   */
  private static int gap = 5; // gap between two consecutive layout areas

  /**
   * Subtracted from each half of the width for the two-column area. The left column ends this far
   * before the middle and the right column starts this far after it; e.g. width 800 gives a left
   * column of 0 to 380 and a right column of 420 to 800.
   */
  private static int columnGap = 20;

  private static int welcomeHeight = 80;

  /**
   * Top offsets are static fields computed from earlier ones during class initialization, which
   * runs in declaration order. Each must stay below the fields it adds up, or it would read them
   * as 0.
   */
  private static int welcomeTop = 0;

  /*
   * Annoucements
   */
  private Group announcementsGroup;

  private static int announcementsHeight = 100;

  /**
   * With the values here announcements start at 0 + 80 + 5 = 85.
   */
  private static int announcementsTop = welcomeTop + welcomeHeight + gap;

  /**
   * Kept so the announcement thread can replace the text after buildAnnouncements has returned.
   */
  private Link announcementsLink;

  // left areas
  private static int recentHeight = 200;

  /**
   * Recent starts at 100 + 85 + 5 = 190 and spans the full width.
   */
  private static int recentTop = announcementsHeight + announcementsTop + gap;

  private static int helpHeight = 130;

  /**
   * Help starts at 190 + 200 + 5 = 395 in the left column.
   */
  private static int helpTop = recentTop + recentHeight + gap;
  /**
   * Both values are read from the current messages when the class loads and re-read in refresh.
   * The help listeners read these fields at click time.
   */
  private static String userGuidePath = "./lib/" + SWTReader.getKprMessages().getString("userguide");
  private static String guidelinesUrl = SWTReader.getKprMessages().getString("publishing_guidelines");

  private static int miscHeight = 160;

  /**
   * Misc follows help in the left column at 395 + 130 + 5 = 530.
   */
  private static int miscTop = helpTop + helpHeight + gap;

  // right areas
  private static int tipHeight = 100;

  /**
   * The right column's tip group starts at the same 395 as help, beside it.
   */
  private static int tipTop = recentTop + recentHeight + gap;

  /**
   * Kept so the tip thread can replace the text after buildTips has returned.
   */
  private Label tipLabel;

  private static int settingsHeight = 200;

  /**
   * Settings follows the tip group at 395 + 100 + 5 = 500.
   */
  private static int settingsTop = tipTop + tipHeight + gap;

  /**
   * Kept as a field so the selection listener can read the chosen index.
   */
  private Combo deviceModeCombo;

  /**
   * Created and filled before the settings rows are laid out, and positioned last.
   */
  private Combo languageCombo;

  /**
   * Only sets up the composite itself; the page content appears once buildPage is called.
   */
  public HomePanel(Shell shell_, Composite parentComposite_, ReaderViewComposite controller_)
  {
    super(parentComposite_, SWT.NONE);

    controller = controller_;

    shell = shell_;

    parentComposite = parentComposite_;

    setLayoutData("grow");

    // Shortcut keys pressed on the panel go to a listener built from the controller and this
    // panel.
    addKeyListener(new ShortcutKeyListener(controller, this));

    setBackground(SwtUtils.WHITE);

    // Platform text size, used for the bold open-book link and recent heading.
    textFontSize = PlatformLauncher.getPlatform().getTextFontSize();

  }

  public void buildPage()
  {
    // The current book view's state is updated before the page is drawn.
    controller.swtReader.updateBookState(controller.getCurrentBookView(), false);

    // Build the various sections in the home page
    buildWelcome();

    // Each build method places its group at fixed offsets within the parent's client area, so the
    // call order does not change the layout.
    buildAnnouncements();

    buildRecent();

    buildHelp();

    buildMisc();

    buildTips();

    buildSettings();
  }

  /**
   * Each group is a direct child of this panel, with a newly created bold 14-point Arial font and
   * a white background; callers set the bounds.
   */
  Group createGroup(String label)
  {
    Group group = new Group(HomePanel.this, SWT.NONE);
    group.setFont(new Font(null, "Arial", 14, SWT.BOLD));
    group.setText(label);
    group.setBackground(SwtUtils.WHITE);
    return group;
  }

  private void buildWelcome()
  {
    welcomeGroup = createGroup(SWTReader.getKprMessages().getString("home_welcome"));

    // Set the height and width of the text area within welcome group
    Rectangle compositeBounds = parentComposite.getClientArea();
    // Spans the parent's full width at welcomeTop with a fixed height; e.g. a client area at (0,0)
    // gives (0, 0, width, 80).
    Rectangle textAreaRect =
        new Rectangle(compositeBounds.x, compositeBounds.y + welcomeTop, compositeBounds.width, welcomeHeight);

    welcomeGroup.setBounds(textAreaRect);

    // Position the text to the top left of the group
    Rectangle welcomeTextRect = welcomeGroup.getClientArea();

    Label welcomeText = new Label(welcomeGroup, SWT.WRAP);
    welcomeText.setText(SWTReader.getKprMessages().getString("home_welcome_msg"));

    // Inset by the margins only on the left and top, filling the rest of the group's client area.
    welcomeText.setBounds(welcomeTextRect.x + marginX, welcomeTextRect.y + marginY, welcomeTextRect.width - marginX,
        welcomeTextRect.height - marginY);

    welcomeText.setBackground(SwtUtils.WHITE);

  }

  private void buildAnnouncements()
  {
    announcementsGroup = createGroup(SWTReader.getKprMessages().getString("home_announcements"));

    // Set the height and width of the text area within the announcements group
    Rectangle compositeBounds = parentComposite.getClientArea();
    Rectangle textAreaRect =
        new Rectangle(compositeBounds.x, compositeBounds.y + announcementsTop, compositeBounds.width, announcementsHeight);

    announcementsGroup.setBounds(textAreaRect);

    // Position the text to the top left of the group
    Rectangle announcementsTextRect = announcementsGroup.getClientArea();

    announcementsLink = new Link(announcementsGroup, SWT.WRAP);
    // Shows the bundled default first; the background fetch overwrites it later if the download
    // succeeds.
    announcementsLink.setText(startAnnouncementsFetch());

    announcementsLink.setBounds(announcementsTextRect.x + marginX, announcementsTextRect.y + marginY,
        announcementsTextRect.width - marginX, announcementsTextRect.height - marginY);

    announcementsLink.setBackground(SwtUtils.WHITE);

    // Any click on the link opens the same fixed previewer page, whichever anchor inside the
    // fetched text was chosen.
    announcementsLink.addListener(SWT.Selection, new Listener()
    {
      public void handleEvent(Event event)
      {
        openUrlInBrowser("http://publisher.example/ebookformat/previewer");
      }
    });
  }

  /**
   * Returns the default announcement text at once and starts a thread that reads the announcement
   * file line by line. It appends a newline after every line and hands a non-empty result to
   * showAnnouncements. Any IOException, including an unreachable server, ends the thread quietly,
   * so the default stays.
   */
  private String startAnnouncementsFetch()
  {
    final String retVal = SWTReader.getKprMessages().getString("home_announcements_default");
    new Thread(new Runnable()
    {
      public void run()
      {

        try
        {
          // Resolving the URL does network I/O of its own, so it runs on this worker thread rather
          // than the UI thread.
          URL url = new URL(resolveAnnouncementsUrl());
          InputStream urlStream = url.openStream();

          InputStreamReader isr = new InputStreamReader(urlStream);

          BufferedReader reader = new BufferedReader(isr);
          String line = reader.readLine();

          String data = "";
          while (line != null)
          {
            data = data.concat(line + "\n");
            line = reader.readLine();
          }
          // close the stream
          urlStream.close();
          // An empty file keeps the default rather than blanking the link.
          if (data == null || data.length() == 0)
          {
            return;
          }
          showAnnouncements(data);
        }
        catch (IOException e)
        {
          return;
        }
      }
    }).start();
    return retVal;
  }

  /**
   * Chooses between the generic and the version-specific announcement file. It builds the
   * versioned name, opens an HTTP connection and switches to it only on a 200 response. Any other
   * response, a non-HTTP connection, or a malformed URL or I/O error leaves the generic entry from
   * the messages.
   */
  private String resolveAnnouncementsUrl()
  {
    String retVal;
    // Default to the generic announcements, then try the ones for this version
    retVal = SWTReader.getKprMessages().getString("announcements");
    try
    {
      String announcementsUrl = SWTReader.getKprMessages().getString("announcements_version");

      // version-specific announcements file
      announcementsUrl += 2.8 + ".txt";
      URL url = new URL(announcementsUrl);
      URLConnection uc;

      uc = url.openConnection();

      if (uc != null && uc instanceof HttpURLConnection)
      {
        HttpURLConnection httpCon = (HttpURLConnection) uc;
        httpCon.connect();
        int responseCode = httpCon.getResponseCode();
        if (responseCode == HttpURLConnection.HTTP_OK)
        {
          httpCon.disconnect();
          retVal = announcementsUrl;
        }
      }
    }
    catch (MalformedURLException e)
    {
      // fall back to non-version specific
    }
    catch (IOException e)
    {
      // fall back to non-version specific
    }

    return retVal;
  }

  /**
   * Called from the fetch thread. syncExec runs the update on the UI thread, as SWT requires, and
   * blocks the worker until the update is done.
   */
  void showAnnouncements(final String text)
  {
    if (!(shell == null || shell.isDisposed()))
    {
      shell.getDisplay().syncExec(new Runnable()
      {
        public void run()
        {
          announcementsLink.setText(text);
        }
      });
    }
  }

  /**
   * Returns the bundled first tip at once and starts a thread that loads a properties file from
   * the tip URL. It reads the count entry and shows the entry keyed by a random index below count.
   * A missing or non-numeric count, a count below 1, a missing or empty chosen entry, or an I/O
   * error leaves the default tip.
   */
  private String startTipFetch()
  {
    final String retVal = SWTReader.getKprMessages().getString("home_tip_1");

    new Thread(new Runnable()
    {
      public void run()
      {
        String tipUrl = SWTReader.getKprMessages().getString("tip");
        Properties props = new Properties();
        try
        {
          URL url = new URL(tipUrl);
          InputStream urlStream = url.openStream();

          props.load(urlStream);

          String countString = props.getProperty("count");
          if (countString == null)
          {
            return;
          }
          int count = Integer.parseInt(countString);
          if (count < 1)
          {
            return;
          }
          int rand = new Random().nextInt(Integer.MAX_VALUE);
          // nextInt(Integer.MAX_VALUE) is never negative, so the remainder lies in 0 to count-1;
          // e.g. count 5 and rand 17 select key "2".
          int out = rand % count;
          String tip = props.getProperty(String.valueOf(out));
          if (tip == null || tip.length() == 0)
          {
            return;
          }
          showTip(tip);
        }
        catch (IOException e)
        {
          return;
        }
        catch (NumberFormatException nfe)
        {
          return;
        }
      }
    }).start();
    return retVal;
  }

  /**
   * Same UI-thread hand-off as showAnnouncements, applied to the tip label.
   */
  private void showTip(final String text)
  {
    if (!(shell == null || shell.isDisposed()))
    {
      shell.getDisplay().syncExec(new Runnable()
      {
        public void run()
        {
          tipLabel.setText(text);
        }
      });
    }
  }

  /**
   * Lays out rows in this order: the open-book link, the format line, the recent heading, up to
   * three recent-book links, then a dropdown for the rest. Rows from the heading on use three
   * margins instead of one; e.g. row 3 sits at client y + 15 + 60 = y + 75.
   */
  private void buildRecent()
  {
    recentGroup = createGroup("");

    // Set the height and width of the text area within the recent group
    Rectangle compositeBounds = parentComposite.getClientArea();
    Rectangle textAreaRect =
        new Rectangle(compositeBounds.x, compositeBounds.y + recentTop, compositeBounds.width, recentHeight);

    recentGroup.setBounds(textAreaRect);

    // Position all the items into this group from the top down
    Rectangle recentTextRect = recentGroup.getClientArea();
    int row = 0;
    Link openBookLink = new Link(recentGroup, 1);

    openBookLink.setBounds(recentTextRect.x + marginX, recentTextRect.y + marginY + row * rowHeight,
        recentTextRect.width - marginX, rowHeight);
    openBookLink.setText(SWTReader.getKprMessages().getString("home_openbook") + " *");
    openBookLink.setFont(new Font(null, "Arial", textFontSize, SWT.BOLD));
    openBookLink.setBackground(SwtUtils.WHITE);

    openBookLink.addListener(SWT.Selection, new Listener()
    {
      public void handleEvent(Event event)
      {        
        // Opening a file goes through the reader's file dialog; the panel does nothing else on
        // this click.
        controller.swtReader.openFileDialog();
      }
    });

    row++;
    StyledText allowedFileFormats = new StyledText(recentGroup, SWT.WRAP);
    allowedFileFormats.setBounds(recentTextRect.x + marginX, recentTextRect.y + marginY + row * rowHeight,
        recentTextRect.width - marginX, rowHeight);
    String fileFormatTxt =
        "* " + SWTReader.getKprMessages().getString("home_files_supported") + ": MOBI, EPUB, HTML, OPF";
    allowedFileFormats.setText(fileFormatTxt);
    allowedFileFormats.setBackground(SwtUtils.WHITE);

    // make the format list bold
    StyleRange style1 = new StyleRange();
    // The bold range starts where the format list begins and covers its exact length, so this text
    // and the list in fileFormatTxt must change together.
    style1.start = fileFormatTxt.indexOf("MOBI");
    style1.length = "MOBI, EPUB, HTML, OPF".length();
    style1.fontStyle = SWT.BOLD;
    allowedFileFormats.setStyleRange(style1);
    allowedFileFormats.setEditable(false);

    row++;
    Text openLastBooksTxt = new Text(recentGroup, SWT.WRAP);

    openLastBooksTxt.setBounds(recentTextRect.x + marginX, recentTextRect.y + (3 * marginY) + row * rowHeight,
        recentTextRect.width - marginX, rowHeight);
    openLastBooksTxt.setText(SWTReader.getKprMessages().getString("home_openrecent"));
    openLastBooksTxt.setBackground(SwtUtils.WHITE);
    openLastBooksTxt.setEditable(false);
    openLastBooksTxt.setFont(new Font(null, "Arial", textFontSize, SWT.BOLD));

    row++;
    // Recently opened books
    final List recentPaths = BookOpener.getRecentBooks();

    // Retrieve first 3 items
    for (int i = 0; i < (recentPaths.size() > 3 ? 3:recentPaths.size()); i++)
    {
      final String bookPath = (String) recentPaths.get(i);

      // Grab book name and shorten it in case too long
      String toStick = bookPath;
      // Long paths keep their last 55 characters behind a tilde; e.g. a 70-character path shows
      // "~" plus characters 15 to 69. The tooltip still holds the full path.
      if (toStick.length() > 55)
      {
        toStick = "~" + toStick.substring(toStick.length() - 55, toStick.length());
      }

      Link recentLink = new Link(recentGroup, SWT.WRAP);
      recentLink.setText("<A>" + toStick + "</A>");
      recentLink.setBackground(SwtUtils.WHITE);
      recentLink.setBounds(recentTextRect.x + marginX, recentTextRect.y + 3 * marginY + row * rowHeight,
          recentTextRect.width - marginX, rowHeight);

      recentLink.addListener(SWT.Selection, new Listener()
      {
        public void handleEvent(Event event)
        {          
          // bookPath is captured per iteration, so each link opens its own book.
          controller.swtReader.createBookOpener().openBook(bookPath);
        }
      });

      recentLink.setToolTipText(bookPath);
      row++;

    }
    // If more than 3, put the remaining ones into a dropdown
    int maxItems = recentPaths.size();
    if (maxItems > 3)
    {

      final Combo recentBooks = new Combo(recentGroup, SWT.READ_ONLY);
      // The dropdown uses a fixed offset and size instead of the row grid, placing it below the
      // third recent link.
      recentBooks.setBounds(recentTextRect.x + marginX, recentTextRect.y + 140, 400, 35);
      recentBooks.setBackground(SwtUtils.WHITE);

      // Entry 0 is a prompt and the following entries hold the books from index 3 on; e.g. 6
      // recent books give 4 entries.
      final String[] comboItems = new String[(maxItems - 3) + 1];
      comboItems[0] = SWTReader.getKprMessages().getString("home_openrecent_more");
      for (int i = 0; i < (maxItems - 3); i++)
      {
        String toStick = (String) recentPaths.get(i + 3);
        if (toStick.length() > 55)
        {
          toStick = "~" + toStick.substring(toStick.length() - 55, toStick.length());
        }
        comboItems[i + 1] = toStick;
      }

      recentBooks.setItems(comboItems);

      recentBooks.setVisibleItemCount(maxItems + 2);
      recentBooks.select(0);
      recentBooks.setToolTipText(SWTReader.getKprMessages().getString("home_recent"));

      recentBooks.addListener(SWT.Selection, new Listener()
      {
        public void handleEvent(Event event)
        {
          int idx = recentBooks.getSelectionIndex();

          // Entry idx maps to recent index idx + 2, because the prompt fills entry 0 and the first
          // three books are links; e.g. entry 1 opens the fourth book. Choosing the prompt opens
          // nothing.
          if (0 < idx && idx < comboItems.length)
          {           
            controller.swtReader.createBookOpener().openBook((String) recentPaths.get(idx + 2));
          }
          // Reselecting the prompt lets the same book be chosen again later.
          recentBooks.select(0);
        }
      });
    }

  }

  /**
   * Creates one wrapped anchor link on the row grid of the given rectangle; callers attach the
   * listener and advance the row.
   */
  private Link createHelpLink(int row, String linkText, Group group, Rectangle helpTextRect)
  {
    Link linkHelp = new Link(group, SWT.WRAP);
    linkHelp.setText("<A>" + linkText + "</A>");
    linkHelp.setBounds(helpTextRect.x + marginX, helpTextRect.y + marginY + row * rowHeight, helpTextRect.width
        - marginX, rowHeight);
    linkHelp.setBackground(SwtUtils.WHITE);
    return linkHelp;
  }

  /**
   * Runs the platform's open-URL command and waits for it to exit. If the process never started or
   * exits with a nonzero code, an error dialog naming the link is shown; start and interrupt
   * failures are also logged.
   */
  private void openUrlInBrowser(String link)
  {
    List launchCommand = PlatformLauncher.getPlatform().openURLCommand(link);

    ProcessRunner2 pr = new ProcessRunner2(launchCommand, false);
    Process p = null;
    try
    {
      p = pr.start();
      p.waitFor();
    }
    catch (IOException e)
    {
      logger.log(Level.WARNING, "Unexpected Error While Executing exec Command", e);
    }
    catch (InterruptedException ie)
    {
      logger.log(Level.WARNING, "Interrupted Exception", ie);
    }
      if (p== null || p.exitValue() != 0)
    {
      controller.swtReader.showErrorMessage("Could not open default browser,please  check Kindle Publishing Guidelines at " + link,
          "Error Opening Browser");
    }

  }

  /**
   * Fills the left column at helpTop; e.g. width 800 gives a 380-pixel group. Its four links sit
   * on rows 0 to 3 via createHelpLink, with row++ advancing after each.
   */
  private void buildHelp()
  {
    helpGroup = createGroup(SWTReader.getKprMessages().getString("Help"));

    // Set the height and width of the text area within the help group
    Rectangle compositeBounds = parentComposite.getClientArea();
    Rectangle helpRect =
        new Rectangle(compositeBounds.x, compositeBounds.y + helpTop, compositeBounds.width / 2 - columnGap, helpHeight);

    helpGroup.setBounds(helpRect);

    // Position all the items into this group from the top down
    Rectangle helpTextRect = helpGroup.getClientArea();
    int row = 0;
    Link linkHelp1 = createHelpLink(row++, SWTReader.getKprMessages().getString("home_help_kpug"), helpGroup, helpTextRect);

    linkHelp1.addListener(SWT.Selection, new Listener()
    {
      public void handleEvent(Event event)
      {

        // The user guide is a local file under ./lib and is opened as a book in a separate
        // process, not in the browser.
        controller.swtReader.openBookInNewProcess(userGuidePath);
      }
    });

    Link linkHelp2 = createHelpLink(row++, SWTReader.getKprMessages().getString("home_help_kpg"), helpGroup, helpTextRect);

    linkHelp2.addListener(SWT.Selection, new Listener()
    {
      public void handleEvent(Event event)
      {

        openUrlInBrowser(guidelinesUrl);
      }
    });
    Link linkHelp3 = createHelpLink(row++, SWTReader.getKprMessages().getString("home_help_feedback"), helpGroup, helpTextRect);
    linkHelp3.addListener(SWT.Selection, new Listener()
    {
      public void handleEvent(Event event)
      {
        // The feedback address comes from the platform config and is trimmed before being passed
        // to the mail command.
        String feedback = PlatformLauncher.getPlatform().getconfigProperty("FEEDBACK_E_ADDR");
        List emailCommand = PlatformLauncher.getPlatform().getMailingCommand(feedback.trim());
        ProcessRunner2 pr = new ProcessRunner2(emailCommand, true);
        boolean success = true;
        try
        {
          pr.start().waitFor();

        }
        catch (IOException e)
        {
          logger.log(Level.WARNING, "Unexpected Error While Executing exec Command", e);
          success = false;
        }
        catch (InterruptedException ie)
        {
          logger.log(Level.WARNING, "Interrupted Exception", ie);
          success = false;
        }
       
        // Any text on the process's error stream counts as a failure, even when start and wait
        // succeeded.
        if (success && (pr.getErrorOutput().length() > 0))
        {
          success = false;
        }
        if (!success)
        {
          controller.swtReader.showErrorMessage("Could not open default mailing client,please send us the feedback at "
              + feedback, "Feedback");
        }
      }
    });

    Link linkHelp4 = createHelpLink(row++, SWTReader.getKprMessages().getString("home_help_about"), helpGroup, helpTextRect);

    // Load the about dialog
    linkHelp4.addListener(SWT.Selection, new Listener()
    {
      public void handleEvent(Event event)
      {
        // The about dialog is opened by the platform, not by this panel.
        PlatformLauncher.getPlatform().openAboutDialog();
      }
    });
  }

  /**
   * Places an update button in the left column below help, then three links, each opening a fixed
   * page through openUrlInBrowser.
   */
  private void buildMisc()
  {
    miscGroup = createGroup(SWTReader.getKprMessages().getString("home_misc"));

    // Set the height and width of the text area within the misc group
    Rectangle compositeBounds = parentComposite.getClientArea();
    Rectangle miscRect =
        new Rectangle(compositeBounds.x, compositeBounds.y + miscTop, compositeBounds.width / 2 - columnGap, miscHeight);

    miscGroup.setBounds(miscRect);
    int row = 0;
    // Position all the items into this group from the top down
    Rectangle miscTextRect = miscGroup.getClientArea();
    Button checkForUpdates = new Button(miscGroup, SWT.PUSH);
    // The button is 250 pixels wide, 5 taller than a row, and has two margins above it.
    checkForUpdates.setBounds(miscTextRect.x + marginX, miscTextRect.y + (2 * marginY) + row * rowHeight, 250,
        rowHeight + 5);
    checkForUpdates.setText(SWTReader.getKprMessages().getString("check_for_update"));
    checkForUpdates.setBackground(SwtUtils.WHITE);

    checkForUpdates.addListener(SWT.Selection, new Listener()
    {
      public void handleEvent(Event event)
      {
        // The update check is parented to this panel's shell.
        AutoUpdater.checkForUpdate(getShell());
      }
    });
    row++;
    // Shifting the rectangle down a row leaves room after the taller button, so link 1 on row 1
    // sits at y + 20 + 10 + 20 = y + 50.
    miscTextRect.y += rowHeight;

    Link linkMisc1 = new Link(miscGroup, SWT.WRAP);
    linkMisc1.setBounds(miscTextRect.x + marginX, miscTextRect.y + (2 * marginY) + row * rowHeight,
        miscTextRect.width - marginX, rowHeight);
    linkMisc1.setText("<A>" + SWTReader.getKprMessages().getString("home_misc_kpr") + "</A>");
    linkMisc1.setBackground(SwtUtils.WHITE);
    linkMisc1.addListener(SWT.Selection, new Listener()
    {
      public void handleEvent(Event event)
      {

        openUrlInBrowser("http://publisher.example/ebookformat/previewer");
      }
    });

    row++;

    Link linkMisc2 = new Link(miscGroup, SWT.WRAP);
    linkMisc2.setBounds(miscTextRect.x + marginX, miscTextRect.y + (2 * marginY) + row * rowHeight,
        miscTextRect.width - marginX, rowHeight);
    linkMisc2.setText("<A>" + SWTReader.getKprMessages().getString("home_misc_kpi") + "</A>");
    linkMisc2.setBackground(SwtUtils.WHITE);
    linkMisc2.addListener(SWT.Selection, new Listener()
    {
      public void handleEvent(Event event)
      {

        openUrlInBrowser("http://publisher.example/ebookformat/plugin");
      }
    });

    row++;
    Link linkMisc3 = new Link(miscGroup, SWT.WRAP);
    linkMisc3.setBounds(miscTextRect.x + marginX, miscTextRect.y + (2 * marginY) + row * rowHeight,
        miscTextRect.width - marginX, rowHeight);
    linkMisc3.setText("<A>" + SWTReader.getKprMessages().getString("home_misc_kf") + "</A>");
    linkMisc3.setBackground(SwtUtils.WHITE);
    linkMisc3.addListener(SWT.Selection, new Listener()
    {
      public void handleEvent(Event event)
      {
        openUrlInBrowser("http://publisher.example/ebookformat");
      }
    });
  }

  /**
   * Right column: x starts columnGap past the middle, and the width matches the left column's.
   */
  private void buildTips()
  {
    tipGroup = createGroup(SWTReader.getKprMessages().getString("home_tip"));

    // Note the gymnastics with the x-coordinate.
    Rectangle compositeBounds = parentComposite.getClientArea();
    Rectangle tipRect =
        new Rectangle(compositeBounds.x + compositeBounds.width / 2 + columnGap, compositeBounds.y + tipTop,
            compositeBounds.width / 2 - columnGap, tipHeight);

    tipGroup.setBounds(tipRect);

    // Position all the items into this group from the top down
    Rectangle tipTextRect = tipGroup.getClientArea();
    int row = 0;
    tipLabel = new Label(tipGroup, SWT.WRAP);
    // As with announcements, the default tip is shown until the fetch thread replaces it.
    tipLabel.setText(startTipFetch());
    // Three rows tall so a wrapped tip fits.
    tipLabel.setBounds(tipTextRect.x + marginX, tipTextRect.y + marginY + row * rowHeight,
        tipTextRect.width - marginX, 3 * rowHeight);
    tipLabel.setBackground(SwtUtils.WHITE);
  }

  /**
   * Builds device mode, orientation and language selectors in the right column. Each saved default
   * is read from the state file, validated and applied to the platform at once. Changed selections
   * are saved again.
   */
  private void buildSettings()
  {
    settingsGroup = createGroup(SWTReader.getKprMessages().getString("home_settings"));

    // Note the gymnastics with the x-coordinate.
    Rectangle compositeBounds = parentComposite.getClientArea();

    Rectangle settingsRect =
        new Rectangle(compositeBounds.x + compositeBounds.width / 2 + columnGap, compositeBounds.y + settingsTop,
            compositeBounds.width / 2 - columnGap, settingsHeight);

    settingsGroup.setBounds(settingsRect);
    languageCombo = new Combo(settingsGroup, SWT.READ_ONLY);
    populateLanguages(languageCombo);
    // Position all the items into this group from the top down
    int row = 0;
    Label devLabel = new Label(settingsGroup, SWT.WRAP);

    devLabel.setText(SWTReader.getKprMessages().getString("home_settings_devicemode"));
    Rectangle devLabelRect = settingsGroup.getClientArea();
    languageCombo.getSelectionIndex();
    devLabel.setBounds(devLabelRect.x + marginX, devLabelRect.y + marginY + row * rowHeight, devLabelRect.width
        - marginX, rowHeight);
    devLabel.setBackground(SwtUtils.WHITE);

    row++;
    deviceModeCombo = new Combo(settingsGroup, SWT.READ_ONLY);

    // The position in this array is the stored device mode, so reordering it changes what saved
    // values mean.
    final String[] deviceModes =
        { KindleDevices.kindleFire.getName(), KindleDevices.kindleFireHd.getName(),
            KindleDevices.kindleFireHd8.getName(), KindleDevices.kindlePaperwhite.getName(),
            KindleDevices.kindleKeyboard.getName(), KindleDevices.kindleDx.getName(),
            KindleDevices.kindleIphone.getName(), KindleDevices.kindleIpad.getName() };

    deviceModeCombo.setItems(deviceModes);

    deviceModeCombo.setVisibleItemCount(deviceModes.length);

    deviceModeCombo.setBounds(devLabelRect.x + marginX, devLabelRect.y + marginY + row * rowHeight, devLabelRect.width
        - marginX, rowHeight + 5);

    // Missing, non-numeric or out-of-range values fall back to index 2, the third entry; e.g. a
    // stored "9" parses but fails the range check.
    String defaultDeviceValue = readStateProperty("DEFAULT_DEVICE_MODE");
    int defDeviceMode;
    if (defaultDeviceValue == null)
    {
      // no default device mode set by user
      defDeviceMode = 2;
    }
    else
    {
      try
      {
        defDeviceMode = Integer.parseInt(defaultDeviceValue);
      }
      catch (NumberFormatException ne)
      {
        // invalid value, use the default
        defDeviceMode = 2;
      }
    }
    if (defDeviceMode < 0 || defDeviceMode >= deviceModes.length)
    {
      defDeviceMode = 2;
    }
    deviceModeCombo.select(defDeviceMode);
    // The mode is pushed to the platform even when unchanged, so the platform matches the combo
    // from the start.
    PlatformLauncher.getPlatform().setDefaultDeviceMode(defDeviceMode);

    deviceModeCombo.addListener(SWT.Selection, new Listener()
    {
      public void handleEvent(Event event)
      {
        int idx = deviceModeCombo.getSelectionIndex();

        if (0 <= idx && idx < deviceModes.length)
        {
          PlatformLauncher.getPlatform().setDefaultDeviceMode(idx);
          PlatformLauncher.getPlatform();
          // Saving persists the new setting together with the reader's automatic transcoding flag.
          PlatformApplication.savePreviewerState(SWTReader.transcodeAutomatically);
        }
      }
    });

    row++;
    // Each of these y shifts adds a row of spacing before the next label, on top of row advancing.
    devLabelRect.y += rowHeight;
    Label orLabel = new Label(settingsGroup, SWT.WRAP);
    orLabel.setText(SWTReader.getKprMessages().getString("home_settings_orientation"));
    orLabel.setBounds(devLabelRect.x + marginX, devLabelRect.y + marginY + row * rowHeight, devLabelRect.width
        - marginX, rowHeight);
    orLabel.setBackground(SwtUtils.WHITE);
    row++;

    final String[] orientations =
        { SWTReader.getKprMessages().getString("home_settings_orientation_portrait"),
            SWTReader.getKprMessages().getString("home_settings_orientation_landscape") };

    final Combo orCombo = new Combo(settingsGroup, SWT.READ_ONLY);

    orCombo.setItems(orientations);

    orCombo.setBounds(devLabelRect.x + marginX, devLabelRect.y + marginY + row * rowHeight, devLabelRect.width
        - marginX, rowHeight + 5);

    // The stored value is matched as the text "0" or "1". The loop leaves i equal to the array
    // length when nothing matches, which falls back to portrait at index 0.
    String defaultOrientationValue = readStateProperty("DEFAULT_ORIENTATION");

    if (defaultOrientationValue == null)
    {
      defaultOrientationValue = "0";
    }

    int i;
    for (i = 0; i < orientations.length; i++)
    {
      if (String.valueOf(i).equals(defaultOrientationValue))
      {
        orCombo.select(i);
        break;
      }
    }

    if (i == orientations.length)
    {
      defaultOrientationValue = "0";

      orCombo.select(0);
    }
    // Orientation is passed to the platform as the index text, not as the localized name.
    PlatformLauncher.getPlatform().setDefaultOrientation(defaultOrientationValue);

    orCombo.addListener(SWT.Selection, new Listener()
    {
      public void handleEvent(Event event)
      {
        int idx = orCombo.getSelectionIndex();

        if (0 <= idx && idx < orientations.length)
        {
          String selectedOr = String.valueOf(idx);
          PlatformLauncher.getPlatform().setDefaultOrientation(selectedOr);
          PlatformApplication.savePreviewerState(SWTReader.transcodeAutomatically);
        }
      }
    });

    row++;
    devLabelRect.y += rowHeight;
    Label languageLabel = new Label(settingsGroup, SWT.WRAP);
    languageLabel.setText(SWTReader.getKprMessages().getString("home_settings_language"));
    languageLabel.setBounds(devLabelRect.x + marginX, devLabelRect.y + marginY + row * rowHeight, devLabelRect.width
        - marginX, rowHeight);
    languageLabel.setBackground(SwtUtils.WHITE);
    row++;

    // The language dropdown was created at the top of this method
    languageCombo.setBounds(devLabelRect.x + marginX, devLabelRect.y + marginY + row * rowHeight, devLabelRect.width
        - marginX, rowHeight + 5);
  }

  /**
   * Fills the combo with localized names in the locale map's iteration order. It selects the first
   * entry whose locale equals the current one; defaultLangIndex stays -1 when none does. Choosing
   * a language stores its id in the reader preferences and flushes them, logging any failure.
   */
  private void populateLanguages(final Combo languageCombo)
  {
    Map localeMap = SWTReader.getLocalemap();
    final Locale currentLocale = SWTReader.getCurrentLocale();
    int index = 0;

    // Find the index of the current locale.
    String[] languages = new String[localeMap.size()];
    int defaultLangIndex = -1;
    for (Iterator iterator = localeMap.entrySet().iterator(); iterator.hasNext();)
    {
      Map.Entry mapEntry = (Map.Entry) iterator.next();
      languages[index] = SWTReader.getLanguages().getString((String) mapEntry.getKey());
      Locale locale = (Locale) mapEntry.getValue();

      if (defaultLangIndex == -1 && currentLocale.equals(locale))
      {
        defaultLangIndex = index;
      }
      index++;
    }

    languageCombo.setItems(languages);
    languageCombo.setVisibleItemCount(languages.length);

    languageCombo.select(defaultLangIndex);

    languageCombo.addSelectionListener(new SelectionListener()
    {
      public void widgetDefaultSelected(SelectionEvent e)
      {

      }

      public void widgetSelected(SelectionEvent e)
      {
        // The displayed text is mapped back to a language code, then to its numeric id, which is
        // stored as a string.
        String lang = SWTReader.getLanguageCode(languageCombo.getText());

        // Store the language id to the preferences
        Integer langId = SWTReader.getLanguageIdMap().get(lang);
        String langIdString = langId.toString();
        SWTReader.getReaderpreferences().put("LANGUAGE_PREFERENCE_KEY", langIdString);

        // Keeps the language dialog's selection in step with this combo.
        LanguageSettingsDialog.setSelectedIndex(languageCombo.getSelectionIndex());
        try
        {
          SWTReader.getReaderpreferences().flush();
        }
        catch (BackingStoreException bse)
        {
          logger.log(Level.SEVERE, "Error while flushing the language preferences to the backing store " + bse);
        }
      }
    });
  }

  /**
   * Reads the PreviewerState file
   */
  private String readStateProperty(String key)
  {
    // The file is looked up in the working directory and re-read on every call. A missing or
    // unreadable file leaves the properties empty, so the result is null and callers use their
    // defaults.
    String userdir = System.getProperty("user.dir");
    String filePath = userdir + File.separator + "previewerstate.properties";

    File previewerState = new File(filePath);
    Properties properties = new Properties();

    if (previewerState.exists())
    {
      try
      {
        FileInputStream input = new FileInputStream(filePath);
        properties.load(input);
        input.close();
      }
      catch (FileNotFoundException e)
      {
        logger.info("[File Not Found Exception] unable to find previewerstate.properties file");
      }
      catch (IOException e)
      {
        logger.info("[IOException ] unable to load from previewerstate.properties file");
      }
    }
    return properties.getProperty(key);
  }

  /**
   * Disposes each group and rebuilds it, re-reading the parent's size and messages and restarting
   * the announcement and tip fetches. buildPage must have run first, since every group field is
   * disposed here.
   */
  public void refresh()
  {
    welcomeGroup.dispose();
    buildWelcome();

    announcementsGroup.dispose();

    buildAnnouncements();

    recentGroup.dispose();
    buildRecent();
    helpGroup.dispose();
    buildHelp();
    tipGroup.dispose();
    buildTips();
    miscGroup.dispose();
    buildMisc();
    settingsGroup.dispose();
    buildSettings();
    // The static paths are reassigned after rebuilding. The help listeners read them only when
    // clicked, so the new values still apply.
    userGuidePath = "./lib/" + SWTReader.getKprMessages().getString("userguide");
    guidelinesUrl = SWTReader.getKprMessages().getString("publishing_guidelines");
  }

  /**
   * Only the one command value below is accepted; every other command returns false.
   */
  public boolean acceptsCommand(int command)
  {
    // 36 is the Home command
    if (command == 36)
    {
      return true;
    }
    return false;
  }

  /**
   * ViewContract Implementation
   */

  public HistoryItem getCurrent()
  {
    // The home page records no history item, so null is returned here and setCurrent ignores its
    // argument.
    return null;
  }

  public void setCurrent(HistoryItem v)
  {

  }
}
