/*
 * Builds a home screen composite of seven titled groups, each placed at fixed absolute bounds
 * computed from the parent's client area. The welcome, announcements and recent-books groups span
 * the full width; help and miscellaneous form a left column, and tip and settings form a right
 * column. Construction only creates fonts, so layoutSections must run before anything shows, and
 * refreshTexts disposes and rebuilds every group to pick up the current message bundle.
 * Announcements and the tip first show bundled default text, then background threads fetch remote
 * text and push it into the widgets on the display thread. Settings combos start from
 * previewerstate.properties, push their values into Platform, and save again on change.
 */
package com.amazon.epub.reader.swt;

import com.amazon.update.UpdateChecker;
import com.amazon.epub.reader.util.CommandProcess;
import com.amazon.epub.reader.util.PlatformScaler;
import com.amazon.epub.reader.panel.Panel;
import com.amazon.epub.reader.panel.PanelModel;
import com.amazon.epub.reader.language.LanguageSettingsDialog;
import com.amazon.epub.reader.plat.Platform;
import com.amazon.epub.reader.plat.PreviewerState;
import com.amazon.epub.reader.swt.colorscheme.ParamMap;
import com.amazon.kindlepreview.common.reader.DeviceSkins;
import com.amazon.dalvilix.common.utils.PlatformUtils;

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
 * Acts as a Panel that carries no model, and as a Navigable through onKeyPressed.
 */
public class HomePanel extends Composite implements Panel, Navigable
{

    private PreviewerPanel controller;
    private Composite container;
    private Shell shell;
    /**
     * Logs under the logger named after MainMenuBar rather than this class.
     */
    private Logger logger = Logger.getLogger(MainMenuBar.class.getName());

    /**
     * Created once in the constructor and reused by every widget, including widgets rebuilt by
     * refreshTexts.
     */
    private Font bodyFont;
    private Font linkFont;

    private Group welcomeGroup;
    private Group recentGroup;
    private Group helpGroup;
    private Group tipGroup;
    private Group miscGroup;
    private Group settingsGroup;
    private Group announcementsGroup;

    /**
     * Static layout constants for SWT bounds; every group and row position below is derived from
     * them.
     */
    private static int fontSize = 14;
    private static String fontName = "Arial";
    private static String groupFontName = "Arial";
    private static int labelPadding = 5;
    private static int sidePadding = 5;
    private static int rowHeight = 20;
    private static int groupGap = 5;
    private static int columnGap = 20;

    private static int welcomeHeight = 80;
    private static int topOffset = 0;

    // Announcements
    private static int announcementsHeight = 100;
    /**
     * Java initializes statics in textual order, so each Y must come after the fields it sums;
     * with the defaults this is 0 + 80 + 5 = 85.
     */
    private static int announcementsY = topOffset + welcomeHeight + groupGap;
    private Link announcementsLink;
    // Recent Books
    private static int recentHeight = 200;
    /**
     * With the defaults, 85 + 100 + 5 = 190.
     */
    private static int recentY = announcementsY + announcementsHeight + groupGap;
    // KindleFormat Help
    private static int helpHeight = 130;
    /**
     * With the defaults, 190 + 200 + 5 = 395, the top of the left column.
     */
    private static int helpY = recentY + recentHeight + groupGap;
    /**
     * Read from the message bundle at class load; refreshTexts reassigns it so the help link
     * follows a language change.
     */
    private static String userGuidePath = "./lib/"
            + SWTReader.getKprMessages().getString("userguide");
    private static String publishingGuidelinesUrl = SWTReader.getKprMessages()
            .getString("publishing_guidelines");
    // Miscellaneous
    private static int miscHeight = 160;
    /**
     * With the defaults, 395 + 130 + 5 = 530, directly below help in the left column.
     */
    private static int miscY = helpY + helpHeight + groupGap;
    // Tips
    private static int tipHeight = 100;
    /**
     * Uses the same sum as helpY (395), so the tip starts level with help but in the right column.
     */
    private static int tipY = recentY + recentHeight + groupGap;
    private Label tipLabel;
    // Settings
    private static int settingsHeight = 200;
    /**
     * With the defaults, 395 + 100 + 5 = 500, below the tip in the right column.
     */
    private static int settingsY = tipY + tipHeight + groupGap;
    private Combo deviceModeCombo;
    private Combo languageCombo;

    /**
     * Only stores references and creates fonts; no child groups exist until layoutSections is
     * called.
     */
    public HomePanel(Shell shell, Composite parent, PreviewerPanel controller)
    {
        super(parent, 0);
        this.controller = controller;
        this.shell = shell;
        this.container = parent;
        this.setLayoutData("grow");
        this.addKeyListener(new KeyMapper(this.controller, this));
        this.setBackground(ParamMap.background);

        // Both fonts take their size from the platform's text font size rather than the static
        // fontSize, which only applies to group titles.
        linkFont = new Font(null, fontName, Platform.getInstance()
                .getTextFontSize(), SWT.BOLD);
        bodyFont = new Font(null, fontName, Platform.getInstance()
                .getTextFontSize(), SWT.NORMAL);
    }

    // Create the layout for all the sections
    public void layoutSections()
    {
        // Re-applies the controller's current book to the reader before the sections are built.
        controller.reader.setCurrentBook(controller.getCurrentBook(), false);
        buildWelcomeSection();
        buildAnnouncementsSection();
        buildRecentSection();
        buildHelpSection();
        buildMiscSection();
        buildTipSection();
        buildSettingsSection();
    }

    // Creates a titled group using the group font
    Group createGroup(String text)
    {
        Group group = new Group(this, SWT.NONE);
        // The group font size is scaled on Windows
        int scaledFontSize = fontSize;
        if (PlatformUtils.isPlatformWindows())
        {
            scaledFontSize = PlatformScaler.scaleFontSize(scaledFontSize);
        }
        group.setFont(new Font(null, groupFontName, scaledFontSize, SWT.BOLD));
        group.setText(text);
        group.setBackground(ParamMap.background);
        return group;
    }

    // Welcome message
    private void buildWelcomeSection()
    {
        welcomeGroup = createGroup(SWTReader.getKprMessages().getString("home_welcome"));

        // Bounds come from the parent container's client area, not from this composite: a
        // 1000-wide area gives a group at x + 5 that is 990 wide.
        Rectangle clientArea = container.getClientArea();
        Rectangle bounds = new Rectangle(clientArea.x + sidePadding, clientArea.y
                + topOffset, clientArea.width - 2 * sidePadding, welcomeHeight);

        welcomeGroup.setBounds(bounds);
        // From here clientArea is the group's interior, so the label is positioned relative to the
        // group.
        clientArea = welcomeGroup.getClientArea();

        Label welcomeLabel = new Label(welcomeGroup, SWT.WRAP);
        welcomeLabel.setFont(bodyFont);
        welcomeLabel.setText(SWTReader.getKprMessages().getString("home_welcome_msg"));
        welcomeLabel.setBounds(clientArea.x + sidePadding, clientArea.y
                + labelPadding, clientArea.width - sidePadding, clientArea.height
                        - labelPadding);
        welcomeLabel.setBackground(ParamMap.background);
    }

    // Announcements about the Kindle Previewer releases, updates
    private void buildAnnouncementsSection()
    {
        announcementsGroup = createGroup(SWTReader.getKprMessages().getString("home_announcements"));

        Rectangle clientArea = container.getClientArea();
        Rectangle bounds = new Rectangle(clientArea.x + sidePadding, clientArea.y
                + announcementsY, clientArea.width - 2 * sidePadding, announcementsHeight);

        announcementsGroup.setBounds(bounds);
        clientArea = announcementsGroup.getClientArea();

        announcementsLink = new Link(announcementsGroup, SWT.WRAP);
        // Shows the bundled default at once; the background thread started here may later replace
        // it through showAnnouncement.
        announcementsLink.setText(loadAnnouncementsAsync());
        announcementsLink.setFont(bodyFont);
        announcementsLink.setBounds(clientArea.x + sidePadding, clientArea.y + labelPadding,
                clientArea.width - sidePadding, clientArea.height - labelPadding);
        announcementsLink.setBackground(ParamMap.background);
        // Any selection on the link opens the same fixed page, whichever anchor in the fetched
        // text was clicked.
        announcementsLink.addListener(SWT.Selection, new Listener()
        {
            public void handleEvent(Event event)
            {
                openUrl("http://vendor.example/kindleformat/kindlepreviewer");
            }
        });
    }

    /**
     * Returns the default text synchronously and does all network work on a new thread, so
     * building the UI never waits for the network. The thread reads the whole document and calls
     * showAnnouncement only when at least one line arrived. Any IOException ends the thread
     * silently and leaves the default in place.
     */
    private String loadAnnouncementsAsync()
    {
        String ret = SWTReader.getKprMessages().getString(
                "home_announcements_default");
        Thread t = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // URL resolution also probes the network, which is why it runs here on the
                    // worker rather than in the caller.
                    String url = resolveAnnouncementsUrl();
                    URL announcementURL = new URL(url);
                    InputStream is = announcementURL.openStream();
                    InputStreamReader ir = new InputStreamReader(is);
                    BufferedReader br = new BufferedReader(ir);
                    String line;
                    String announcements = "";
                    line = br.readLine();
                    while (line != null)
                    {
                        // Every line gets a trailing newline, so a body of "a" and "b" becomes
                        // "a\nb\n".
                        announcements = announcements.concat(line + "\n");
                        line = br.readLine();
                    }
                    is.close();
                    if (announcements == null || announcements.length() == 0)
                        return;

                    showAnnouncement(announcements);
                } catch (IOException e)
                {
                    // Couldn't reach the announcements location, so the previewer
                    // shall use a local default announcement
                }
                return;
            }
        });
        t.start();
        return ret;
    }

    /**
     * Falls back to the bundle's "announcements" URL and switches to a candidate URL only when an
     * HTTP probe of that candidate answers 200. The candidate is the "announcements_version"
     * prefix followed by the literal 2.923 and ".txt", so a prefix P yields "P2.923.txt". A
     * connection that is not HTTP is never probed and keeps the fallback, as does any malformed
     * URL or I/O failure.
     */
    private String resolveAnnouncementsUrl()
    {
        String announcementsUrl = SWTReader.getKprMessages().getString(
                "announcements");
        try
        {
            String url = SWTReader.getKprMessages().getString("announcements_version");
            // Appending a double to a String uses its decimal text, here "2.923".
            url += 2.923;
            url += ".txt";

            URLConnection urlConn = new URL(url).openConnection();
            if (urlConn != null && urlConn instanceof HttpURLConnection)
            {
                final HttpURLConnection httpConn = (HttpURLConnection) urlConn;
                httpConn.connect();

                if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK)
                {
                    httpConn.disconnect();
                    announcementsUrl = url;
                }
            }
        } catch (MalformedURLException e)
        {
            // Couldn't reach the announcements location, so use the default
        } catch (IOException e)
        {
            // Couldn't reach the announcements location, so use the default
        }
        return announcementsUrl;
    }

    /**
     * Called from the worker thread. syncExec runs the update on the display thread and blocks the
     * worker until it finishes. The dispose check avoids posting to a shell that has already
     * closed.
     */
    void showAnnouncement(final String text)
    {
        if (shell != null && !shell.isDisposed())
        {
            shell.getDisplay().syncExec(new Runnable()
            {
                public void run()
                {
                    // Link parses anchor markup in the fetched text, so fetched anchors become
                    // clickable and route to the selection listener.
                    announcementsLink.setText(text);
                }
            });
        }
    }

    // Tip of the day to use Kindle Previewer
    private String loadTipAsync()
    {
        // The first bundled tip is the fallback returned immediately.
        String messageKey = "home_tip_1";
        String tipsMessage = SWTReader.getKprMessages().getString(messageKey);
        // Loads a properties file from the bundle's "tip" URL, which must hold a "count" of at
        // least 1 and entries keyed "0" to "count-1". A missing or non-numeric count, a count
        // below 1, an empty entry or an I/O error each end the thread and keep the default.
        Thread t = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                String tipsUrl = SWTReader.getKprMessages().getString("tip");
                Properties tipDatabase = new Properties();
                try
                {
                    tipDatabase.load(new URL(tipsUrl).openStream());
                    String stringTipCount = tipDatabase.getProperty("count");
                    if (stringTipCount == null)
                        return;

                    int tipCount = Integer.parseInt(stringTipCount);
                    if (tipCount < 1)
                        return;

                    // nextInt(Integer.MAX_VALUE) is never negative, so the remainder lies in
                    // 0..tipCount-1; with count 5 and a draw of 12, 12 % 5 = 2 selects key "2".
                    int randomId = (new Random().nextInt(Integer.MAX_VALUE))
                            % tipCount;
                    // Shadows the outer default; only this fetched value reaches showTip.
                    String tipsMessage = tipDatabase.getProperty(String.valueOf(randomId));
                    if (tipsMessage == null || tipsMessage.length() == 0)
                        return;
                    showTip(tipsMessage);
                    return;
                } catch (IOException e)
                {
                    // Couldn't reach the tips location
                } catch (NumberFormatException e)
                {
                    // tip count is not a valid number
                }
            }
        });
        t.start();
        return tipsMessage;
    }

    private void showTip(final String tip)
    {
        if (shell != null && !shell.isDisposed())
        {
            shell.getDisplay().syncExec(new Runnable()
            {
                public void run()
                {
                    tipLabel.setText(tip);
                }
            });
        }
    }

    /**
     * Builds an untitled group with rows in this order: open-book link, supported formats line,
     * "open recent" subheading, up to three recent-book links, then a combo for any further recent
     * books.
     */
    private void buildRecentSection()
    {
        recentGroup = createGroup("");

        Rectangle clientArea = container.getClientArea();
        Rectangle bounds = new Rectangle(clientArea.x + sidePadding, clientArea.y
                + recentY, clientArea.width - 2 * sidePadding, recentHeight);

        recentGroup.setBounds(bounds);
        clientArea = recentGroup.getClientArea();

        int row = 0;
        Link openBookLink = new Link(recentGroup, SWT.BOLD);
        openBookLink.setBounds(clientArea.x + sidePadding, clientArea.y
                + labelPadding + row * rowHeight, clientArea.width - sidePadding, rowHeight);
        // The trailing " *" pairs with the "* " prefix on the formats line in the next row.
        openBookLink.setText(SWTReader.getKprMessages().getString("home_openbook") + " *");
        openBookLink.setFont(linkFont);
        openBookLink.setBackground(ParamMap.background);
        openBookLink.addListener(SWT.Selection, new Listener()
        {
            public void handleEvent(Event event)
            {
                controller.reader.openBook();
            }
        });
        // Supported file formats
        row++;
        StyledText supportedFileFormatsText = new StyledText(recentGroup, SWT.WRAP);
        supportedFileFormatsText.setBounds(clientArea.x + sidePadding,
                clientArea.y + labelPadding + row * rowHeight,
                clientArea.width - sidePadding, rowHeight);
        String supportedFileFormatsTextStr = "* "
                + SWTReader.getKprMessages().getString("home_files_supported")
                + ": MOBI, EPUB, HTML, OPF";
        supportedFileFormatsText.setText(supportedFileFormatsTextStr);
        supportedFileFormatsText.setFont(bodyFont);
        supportedFileFormatsText.setBackground(ParamMap.background);
        StyleRange styleState = new StyleRange();
        // Bolds from the first "MOBI" through the end of the string, since the 21-character format
        // list is the suffix appended above.
        styleState.start = supportedFileFormatsTextStr.indexOf("MOBI");
        styleState.length = "MOBI, EPUB, HTML, OPF".length();
        styleState.fontStyle = SWT.BOLD;
        supportedFileFormatsText.setStyleRange(styleState);
        supportedFileFormatsText.setEditable(false);

        row++;
        // Subheading "open recent books"
        Text openRecentText = new Text(recentGroup, SWT.WRAP);
        openRecentText.setBounds(clientArea.x + sidePadding, clientArea.y
                + 3 * labelPadding + row * rowHeight, clientArea.width - sidePadding,
                rowHeight);
        openRecentText.setText(SWTReader.getKprMessages().getString("home_openrecent"));
        openRecentText.setBackground(ParamMap.background);
        openRecentText.setEditable(false);
        openRecentText.setFont(linkFont);

        // Display recent books - top 3.
        row++;
        final java.util.List recentFiles = RecentFiles.getRecentFiles();
        // Only the first three entries in the list's order become links.
        final int recentInLink = (recentFiles.size() > 3 ? 3 : recentFiles.size());
        for (int i = 0; i < recentInLink; i++)
        {
            // The untruncated path is captured for the listener and tooltip, so a shortened label
            // still opens the full path.
            final String path = (String) recentFiles.get(i);
            String recentBookPath = path;

            // Keeps the last 55 characters behind a "~": a 70-character path shows "~" plus
            // characters 15 to 69, 56 characters in all.
            if (recentBookPath.length() > 55)
            {
                recentBookPath = "~"
                        + recentBookPath.substring(recentBookPath.length() - 55,
                                recentBookPath.length());
            }

            Link link = new Link(recentGroup, SWT.WRAP);
            link.setText("<A>" + recentBookPath + "</A>");
            link.setFont(bodyFont);
            link.setBackground(ParamMap.background);
            link.setBounds(clientArea.x + sidePadding, clientArea.y + 3
                    * labelPadding + row * rowHeight, clientArea.width - sidePadding,
                    rowHeight);
            link.addListener(SWT.Selection, new Listener()
            {
                public void handleEvent(Event event)
                {
                    controller.reader.createSelector(false).openFile(path);
                }
            });
            link.setToolTipText(path);

            row++;
        }

        // Combo box to display remaining recent books
        int totalRecentFiles = recentFiles.size();
        // The combo appears only past three entries, at a fixed offset of 140 and a fixed 400
        // width rather than at the next row.
        if (totalRecentFiles > 3)
        {
            final Combo combo = new Combo(recentGroup, SWT.READ_ONLY);
            combo.setBounds(clientArea.x + sidePadding, clientArea.y + 140, 400, 35);
            combo.setBackground(ParamMap.background);

            // Create new list of remaining items as combo box items.
            final String[] cbItems = new String[totalRecentFiles - recentInLink + 1];
            cbItems[0] = SWTReader.getKprMessages().getString("home_openrecent_more");
            for (int i = 0; i < totalRecentFiles - recentInLink; i++)
            {
                String comboRecentBookPath = (String) recentFiles.get(i + recentInLink);
                if (comboRecentBookPath.length() > 55)// keep only the last
                                                    // 55 characters
                {
                    comboRecentBookPath = "~"
                            + comboRecentBookPath.substring(comboRecentBookPath.length()
                                    - 55, comboRecentBookPath.length());
                }
                cbItems[i + 1] = comboRecentBookPath;
            }

            combo.setItems(cbItems);
            combo.setFont(bodyFont);
            combo.setVisibleItemCount(totalRecentFiles + 2);
            combo.select(0);
            combo.setToolTipText(SWTReader.getKprMessages().getString("home_recent"));
            combo.addListener(SWT.Selection, new Listener()
            {
                public void handleEvent(Event event)
                {
                    int index = combo.getSelectionIndex();
                    // Index 0 is the prompt, so it opens nothing. Combo index k maps to list entry
                    // k + recentInLink - 1; with three links, k = 1 opens entry 3.
                    if (index > 0 && index < cbItems.length)
                    {
                        controller.reader.createSelector(false).openFile((String) recentFiles.get(index + recentInLink - 1));
                    }
                    // Returning to the prompt lets the same file be picked again and still fire a
                    // selection.
                    combo.select(0);
                }
            });
        }
    }

    /**
     * Wraps the text in <A> so Link renders it as a clickable anchor, and places it at the given
     * row of the area.
     */
    private Link createHelpLink(int row, String text, Group group, Rectangle area)
    {
        Link link = new Link(group, SWT.WRAP);
        link.setText("<A>" + text + "</A>");
        link.setFont(bodyFont);
        link.setBounds(area.x + sidePadding, area.y + labelPadding + row
                * rowHeight, area.width - sidePadding, rowHeight);
        link.setBackground(ParamMap.background);
        return link;
    }

    // Opens url in the default browser
    private void openUrl(String url)
    {
        // To open the specified URL in default browser
        java.util.List arguments = Platform.getInstance().openURLCommand(url);
        CommandProcess cmdProcess = new CommandProcess(arguments, false);
        Process p = null;
        try
        {
            p = cmdProcess.start();
            p.waitFor();
        } catch (IOException e)
        {
            logger.log(Level.WARNING,
                    "Unexpected Error While Executing exec Command", e);
        } catch (InterruptedException e)
        {
            logger.log(Level.WARNING, "Interrupted Exception", e);
        }
        // p stays null when start threw an exception, which shows the same error as a failed exit.
        if (p == null || p.exitValue() != 0)
        {
            controller.reader.showErrorMessage(
                    "Could not open default browser,please "
                            + " check Kindle Publishing Guidelines at " + url,
                    "Error Opening Browser");
        }

    }

    // Help links
    private void buildHelpSection()
    {
        // Left column: width is half the area minus the gap and padding, so 1000 / 2 - 20 - 5 =
        // 475.
        helpGroup = createGroup(SWTReader.getKprMessages().getString("Help"));

        Rectangle clientArea = container.getClientArea();
        Rectangle bounds = new Rectangle(clientArea.x + sidePadding, clientArea.y
                + helpY, clientArea.width / 2 - columnGap - sidePadding, helpHeight);

        helpGroup.setBounds(bounds);
        clientArea = helpGroup.getClientArea();

        int row = 0;
        // Postfix row++ places the four links at rows 0, 1, 2 and 3.
        Link link = createHelpLink(row++, SWTReader.getKprMessages().getString("home_help_kpug"), helpGroup, clientArea);
        link.addListener(SWT.Selection, new Listener()
        {
            public void handleEvent(Event event)
            {
                // The user guide opens in a separate process from the path under ./lib/ named by
                // the bundle.
                controller.reader.openBookInNewProcess(userGuidePath);
            }
        });
        link = createHelpLink(row++, SWTReader.getKprMessages().getString("home_help_kpg"), helpGroup,
                clientArea);
        link.addListener(SWT.Selection, new Listener()
        {
            public void handleEvent(Event event)
            {
                openUrl(publishingGuidelinesUrl);
            }
        });
        link = createHelpLink(row++, SWTReader.getKprMessages().getString("home_help_feedback"),
                helpGroup, clientArea);
        link.addListener(SWT.Selection, new Listener()
        {
            public void handleEvent(Event event)
            {
                // The recipient comes from the FEEDBACK_E_ADDR config property, trimmed, and the
                // same address appears in the error dialog so the user can write manually.
                String toAddress = Platform.getInstance().getconfigProperty("FEEDBACK_E_ADDR");
                java.util.List args = Platform.getInstance().getMailingCommand(
                        toAddress.trim());
                CommandProcess cmdProcess = new CommandProcess(args, true);
                Process p = null;
                boolean status = true;
                try
                {
                    p = cmdProcess.start();
                    p.waitFor();
                } catch (IOException e)
                {
                    logger.log(Level.WARNING,
                            "Unexpected Error While Executing exec Command", e);
                    status = false;
                } catch (InterruptedException e)
                {
                    logger.log(Level.WARNING, "Interrupted Exception", e);
                    status = false;
                }
                // Any error-stream output counts as failure even after a clean start; the exit
                // code itself is not checked here.
                if (status == true && cmdProcess.getErrorOutput().length() > 0)
                {
                    status = false;
                }
                if (status == false)
                {
                    controller.reader.showErrorMessage(
                            "Could not open default mailing client,please "
                                    + "send us the feedback at " + toAddress,
                            "Feedback");
                }
            }
        });
        link = createHelpLink(row++, SWTReader.getKprMessages().getString("home_help_about"),
                helpGroup, clientArea);
        link.addListener(SWT.Selection, new Listener()
        {
            public void handleEvent(Event event)
            {
                Platform.getInstance().openAboutDialog();
            }
        });
    }

    // Miscellaneous Section
    private void buildMiscSection()
    {
        // Second group of the left column, starting at miscY below help.
        miscGroup = createGroup(SWTReader.getKprMessages().getString("home_misc"));
        Rectangle clientArea = container.getClientArea();
        Rectangle bounds = new Rectangle(clientArea.x + sidePadding, clientArea.y
                + miscY, clientArea.width / 2 - columnGap - sidePadding, miscHeight);

        miscGroup.setBounds(bounds);
        int row = 0;
        clientArea = miscGroup.getClientArea();

        Button checkupdatesButton = new Button(miscGroup, SWT.PUSH);
        // The button has a fixed width of 250 and a height of rowHeight + 5 = 25, so it is taller
        // than a text row.
        checkupdatesButton.setBounds(clientArea.x + sidePadding, clientArea.y
                + 2 * labelPadding + row * rowHeight, 250, rowHeight + 5);
        checkupdatesButton.setText(SWTReader.getKprMessages().getString("check_for_update"));
        checkupdatesButton.setFont(bodyFont);
        checkupdatesButton.setBackground(ParamMap.background);
        checkupdatesButton.addListener(SWT.Selection, new Listener()
        {
            public void handleEvent(Event event)
            {
                UpdateChecker.checkForUpdates(getShell());
            }
        });
        row++;
        // Both clientArea.y and row advance, so later rows sit one extra rowHeight lower: the
        // first link lands at the original y + 20 + 10 + 20, which clears the 25-high button.
        clientArea.y = clientArea.y + rowHeight;
        Link kprLink = new Link(miscGroup, SWT.WRAP);
        kprLink.setBounds(clientArea.x + sidePadding, clientArea.y
                + 2 * labelPadding + row * rowHeight, clientArea.width - sidePadding,
                rowHeight);
        kprLink.setText("<A>" + SWTReader.getKprMessages().getString("home_misc_kpr") + "</A>");
        kprLink.setFont(bodyFont);
        kprLink.setBackground(ParamMap.background);
        kprLink.addListener(SWT.Selection, new Listener()
        {
            public void handleEvent(Event event)
            {
                openUrl("http://vendor.example/kindleformat/kindlepreviewer");
            }
        });

        row++;
        Link kpiLink = new Link(miscGroup, SWT.WRAP);
        kpiLink.setBounds(clientArea.x + sidePadding, clientArea.y
                + 2 * labelPadding + row * rowHeight, clientArea.width - sidePadding,
                rowHeight);
        kpiLink.setText("<A>" + SWTReader.getKprMessages().getString("home_misc_kpi") + "</A>");
        kpiLink.setFont(bodyFont);
        kpiLink.setBackground(ParamMap.background);
        kpiLink.addListener(SWT.Selection, new Listener()
        {
            public void handleEvent(Event event)
            {
                openUrl("http://vendor.example/kindleformat/kindleplugin");
            }
        });

        row++;
        Link kfLink = new Link(miscGroup, SWT.WRAP);
        kfLink.setBounds(clientArea.x + sidePadding, clientArea.y
                + 2 * labelPadding + row * rowHeight, clientArea.width - sidePadding,
                rowHeight);
        kfLink.setText("<A>" + SWTReader.getKprMessages().getString("home_misc_kf") + "</A>");
        kfLink.setFont(bodyFont);
        kfLink.setBackground(ParamMap.background);
        kfLink.addListener(SWT.Selection, new Listener()
        {
            public void handleEvent(Event event)
            {
                openUrl("http://vendor.example/kindleformat");
            }
        });
    }

    // Tip of the day
    private void buildTipSection()
    {
        // Right-column group whose text comes from the remote tip database when it can be reached.
        tipGroup = createGroup(SWTReader.getKprMessages().getString("home_tip"));

        Rectangle clientArea = container.getClientArea();
        // Right-column x is the area's x plus half its width plus columnGap; with width 1000 that
        // is x + 520, with the same 475 width as the left column.
        Rectangle bounds = new Rectangle(clientArea.x + clientArea.width / 2
                + columnGap, clientArea.y + tipY, clientArea.width / 2 - columnGap
                - sidePadding, tipHeight);

        tipGroup.setBounds(bounds);
        clientArea = tipGroup.getClientArea();

        int row = 0;
        tipLabel = new Label(tipGroup, SWT.WRAP);
        // tipLabel is assigned before loadTipAsync starts its thread, so a later showTip always
        // finds the label.
        tipLabel.setText(loadTipAsync());
        tipLabel.setFont(bodyFont);
        tipLabel.setBounds(clientArea.x + sidePadding, clientArea.y + labelPadding
                + row * rowHeight, clientArea.width - sidePadding, 3 * rowHeight);
        tipLabel.setBackground(ParamMap.background);
    }

    // Default Settings for Kindle Previewer
    private void buildSettingsSection()
    {
        // Holds device mode, orientation and language, each a label row followed by a combo row.
        settingsGroup = createGroup(SWTReader.getKprMessages().getString(
                "home_settings"));

        Rectangle clientArea = container.getClientArea();
        Rectangle bounds = new Rectangle(clientArea.x + clientArea.width / 2
                + columnGap, clientArea.y + settingsY, clientArea.width / 2 - columnGap
                - sidePadding, settingsHeight);
        settingsGroup.setBounds(bounds);
        // Created and populated first, but its bounds are set at the end of the method once the
        // rows above it are counted.
        languageCombo = new Combo(settingsGroup, SWT.READ_ONLY);
        populateLanguageCombo(languageCombo);

        int row = 0;

        Label deviceModeLabel = new Label(settingsGroup, SWT.WRAP);
        deviceModeLabel.setText(SWTReader.getKprMessages().getString(
                "home_settings_devicemode"));
        deviceModeLabel.setFont(bodyFont);
        clientArea = settingsGroup.getClientArea();
        languageCombo.getSelectionIndex();
        deviceModeLabel.setBounds(clientArea.x + sidePadding, clientArea.y
                + labelPadding + row * rowHeight, clientArea.width - sidePadding,
                rowHeight);
        deviceModeLabel.setBackground(ParamMap.background);

        row++;
        deviceModeCombo = new Combo(settingsGroup, SWT.READ_ONLY);
        // Array order defines the index stored in the state file and passed to Platform, so
        // reordering changes what saved indices mean.
        final String[] modes = { DeviceSkins.fireSkin.getName(),
                DeviceSkins.fireHdSkin.getName(),
                DeviceSkins.fireHd8Skin.getName(),
                DeviceSkins.paperwhiteSkin.getName(),
                DeviceSkins.kindleDxSkin.getName(),
                DeviceSkins.iPhoneSkin.getName(),
                DeviceSkins.iPadSkin.getName() };

        deviceModeCombo.setItems(modes);
        deviceModeCombo.setFont(bodyFont);
        deviceModeCombo.setVisibleItemCount(modes.length);
        deviceModeCombo.setBounds(clientArea.x + sidePadding, clientArea.y
                + labelPadding + row * rowHeight, clientArea.width - sidePadding,
                rowHeight + 5);
        // A missing, non-numeric or out-of-range value (outside 0..6) falls back to index 2,
        // modes[2].
        String defaultDeviceModeStr = readPreviewerState("DEFAULT_DEVICE_MODE");
        int defaultDeviceMode = 2;
        if (defaultDeviceModeStr == null)
        {
            defaultDeviceMode = 2;
        } else
        {
            try
            {
                defaultDeviceMode = Integer.parseInt(defaultDeviceModeStr);
            } catch (NumberFormatException e)
            {
                defaultDeviceMode = 2;
            }
        }

        if (defaultDeviceMode < 0 || defaultDeviceMode >= modes.length)
        {
            defaultDeviceMode = 2;
        }

        deviceModeCombo.select(defaultDeviceMode);
        // Pushes the restored value into Platform at build time, so it matches the combo without
        // any user action.
        Platform.getInstance().setDefaultDeviceMode(defaultDeviceMode);

        deviceModeCombo.addListener(SWT.Selection, new Listener()
        {
            public void handleEvent(Event event)
            {
                int selectedIndex = deviceModeCombo.getSelectionIndex();
                // Guards against the -1 index a combo reports with no selection.
                if (selectedIndex >= 0 && selectedIndex < modes.length)
                {
                    Platform.getInstance().setDefaultDeviceMode(selectedIndex);
                    Platform.getInstance();
                    PreviewerState.savePreviewerState(SWTReader.transcodeAutomatically);
                }
            }
        });
        row++;
        // Same double advance as in the miscellaneous section, so each label and combo pair sits
        // one extra rowHeight lower.
        clientArea.y = clientArea.y + rowHeight;
        Label defaultOrientationLabel = new Label(settingsGroup, SWT.WRAP);
        defaultOrientationLabel.setText(SWTReader.getKprMessages().getString(
                "home_settings_orientation"));
        defaultOrientationLabel.setFont(bodyFont);
        defaultOrientationLabel.setBounds(clientArea.x + sidePadding, clientArea.y
                + labelPadding + row * rowHeight, clientArea.width - sidePadding,
                rowHeight);
        defaultOrientationLabel.setBackground(ParamMap.background);

        row++;
        final String[] orientations = {
                SWTReader.getKprMessages().getString("home_settings_orientation_portrait"),
                SWTReader.getKprMessages().getString("home_settings_orientation_landscape") };
        final Combo defaultOrientationCombo = new Combo(settingsGroup, SWT.READ_ONLY);
        defaultOrientationCombo.setItems(orientations);
        defaultOrientationCombo.setFont(bodyFont);
        defaultOrientationCombo.setBounds(clientArea.x + sidePadding, clientArea.y
                + labelPadding + row * rowHeight, clientArea.width - sidePadding,
                rowHeight + 5);
        // Orientation is stored as an index string, "0" or "1". A missing key becomes "0", "1"
        // selects the landscape entry, and any value matching neither index falls through to the
        // reset below.
        String defaultOrientation = readPreviewerState("DEFAULT_ORIENTATION");
        if (defaultOrientation == null)
        {
            defaultOrientation = "0";
        }
        int i;
        for (i = 0; i < orientations.length; i++)
        {
            if (String.valueOf(i).equals(defaultOrientation))
            {
                defaultOrientationCombo.select(i);
                break;
            }
        }
        // i reaches the array length only when the loop found no match and did not break.
        if (i == orientations.length)
        {
            defaultOrientation = "0";
            defaultOrientationCombo.select(0);
        }
        Platform.getInstance().setDefaultOrientation(defaultOrientation);

        defaultOrientationCombo.addListener(SWT.Selection, new Listener()
        {
            public void handleEvent(Event event)
            {
                int selectedIndex = defaultOrientationCombo.getSelectionIndex();
                if (selectedIndex >= 0 && selectedIndex < orientations.length)
                {
                    // Saved as the index string so the matching loop above reads it back on the
                    // next build.
                    String defaultOrientation = String.valueOf(selectedIndex);
                    Platform.getInstance().setDefaultOrientation(defaultOrientation);
                    PreviewerState.savePreviewerState(SWTReader.transcodeAutomatically);
                }
            }
        });
        row++;
        clientArea.y = clientArea.y + rowHeight;
        Label languageLabel = new Label(settingsGroup, SWT.WRAP);
        languageLabel.setText(SWTReader.getKprMessages().getString(
                "home_settings_language"));
        languageLabel.setFont(bodyFont);
        languageLabel.setBounds(clientArea.x + sidePadding, clientArea.y
                + labelPadding + row * rowHeight, clientArea.width - sidePadding,
                rowHeight);
        languageLabel.setBackground(ParamMap.background);

        row++;
        // Placed at row 5 plus the two extra rowHeight shifts, below its label.
        languageCombo.setBounds(clientArea.x + sidePadding, clientArea.y
                + labelPadding + row * rowHeight, clientArea.width - sidePadding,
                rowHeight + 5);
    }

    /**
     * Fills the combo with display names looked up in the languages bundle by each map key, in the
     * map's iteration order. It selects the first entry whose locale equals the current locale;
     * currentIndex stays -1 when none matches.
     */
    private void populateLanguageCombo(final Combo combo)
    {
        Map languageMap = SWTReader.getLocalemap();
        Locale currentLocale = SWTReader.getCurrentLocale();

        int count = 0;
        String[] items = new String[languageMap.size()];
        int currentIndex = -1;

        Iterator it = languageMap.entrySet().iterator();

        while (it.hasNext())
        {
            Map.Entry pairs = (Map.Entry) it.next();
            items[count] = SWTReader.getLanguages().getString((String) pairs.getKey());
            Locale temp = (Locale) pairs.getValue();

            if (currentIndex == -1)
            {
                // Only find the first index
                if (currentLocale.equals(temp))
                    currentIndex = count;
            }
            count++;
        }
        combo.setItems(items);
        combo.setFont(bodyFont);
        combo.setVisibleItemCount(items.length);
        combo.select(currentIndex);

        combo.addSelectionListener(new SelectionListener()
        {
            @Override
            public void widgetSelected(SelectionEvent event)
            {
                String tempLanguage;
                // Maps the shown name back to a language code, then to its integer id, and stores
                // that id as a string under LANGUAGE_PREFERENCE_KEY. This relies on display names
                // being distinct.
                tempLanguage = SWTReader.getLanguageCode(combo.getText());
                String index = ((Integer) SWTReader.getLanguageIdMap().get(
                        tempLanguage)).toString();
                SWTReader.getReaderpreferences().put(
                        "LANGUAGE_PREFERENCE_KEY", index);
                // Keeps the language dialog's selection in step with this combo.
                LanguageSettingsDialog.setSelectedIndex(combo.getSelectionIndex());
                try
                {
                    // Flush writes the preference to the backing store now; a failure is logged
                    // and the in-memory value stays.
                    SWTReader.getReaderpreferences().flush();
                } catch (BackingStoreException e)
                {
                    logger.log(Level.SEVERE, "Error while flushing the language preferences to the backing store " + e);
                }
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent event)
            {
            }
        });
    }

    /**
     * Reads the file from the working directory on every call, without caching. A missing file or
     * a failed load leaves the properties empty, so the method returns null and callers fall back
     * to their defaults.
     */
    private String readPreviewerState(String key)
    {
        String previewerStateFile = System.getProperty("user.dir")
                + File.separator + "previewerstate.properties";
        File f = new File(previewerStateFile);
        Properties p = new Properties();
        if (f.exists())
        {
            try
            {
                FileInputStream fis = new FileInputStream(previewerStateFile);
                p.load(fis);
                fis.close();
            } catch (FileNotFoundException e)
            {
                logger.info("[File Not Found Exception] unable to find "
                        + "previewerstate.properties" + " file");
            } catch (IOException e)
            {
                logger.info("[IOException ] unable to load from "
                        + "previewerstate.properties" + " file");
            }
        }
        return p.getProperty(key);
    }

    /**
     * Rebuilds each group after disposing the old one, with fresh text from the current bundle;
     * absolute bounds make the rebuild order irrelevant. Each rebuild starts new announcement and
     * tip fetch threads. The two static paths are reassigned after the help rebuild, which still
     * works because the listeners read them at click time.
     */
    public void refreshTexts()
    {
        welcomeGroup.dispose();
        buildWelcomeSection();
        announcementsGroup.dispose();
        buildAnnouncementsSection();
        recentGroup.dispose();
        buildRecentSection();
        helpGroup.dispose();
        buildHelpSection();
        tipGroup.dispose();
        buildTipSection();
        miscGroup.dispose();
        buildMiscSection();
        settingsGroup.dispose();
        buildSettingsSection();

        userGuidePath = "./lib/"
                + SWTReader.getKprMessages().getString("userguide");
        publishingGuidelinesUrl = SWTReader.getKprMessages()
                .getString("publishing_guidelines");
    }

    @Override
    public PanelModel getPanelModel()
    {
        // No model is kept, so callers always get null.
        return null;
    }

    @Override
    public void setPanelModel(PanelModel nbStpm)
    {
    }

    /**
     * Consumes key code 37 without acting on it and reports every other key as unhandled.
     */
    @Override
    public boolean onKeyPressed(final int keyCode)
    {
        if (keyCode == 37)
        {
            return true;
        }
        return false;
    }
}
