/*
 * Holds every menu action of the reader as a static instance that pairs a localised label with
 * optional accelerator text, an optional SWT key code and an optional request id. The labels come
 * from the shared message bundle when the class loads. reloadLabels rewrites them in place after a
 * language change, and swapPageKeys flips which arrow key means next and which means previous.
 * showShortcutTable builds a dialog straight from these same instances, so it shows whatever text
 * they hold at that moment. Because reloadLabels writes the unswapped arrow texts back,
 * swapPageKeys has to run after it whenever the arrows are swapped.
 */
package com.amazon.epub.reader;

import com.amazon.epub.reader.plat.PlatformManager;
import com.amazon.epub.reader.swt.SWTReader;
import com.amazon.epub.reader.swt.util.ShellDialog;
import com.amazon.epub.reader.transcode.TranscodeStatusDialog;

import net.miginfocom.swt.MigLayout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

import java.util.ResourceBundle;
import java.util.logging.Logger;

/**
 * This class contains all the menu options/actions that can be performed in the
 * UI.
 */

public class MenuAction {
    /**
     * Top-level menus put a leading "&" in front of the label, which SWT treats as the marker for
     * the mnemonic character.
     */
    private String label;
    /**
     * This is display text only and is never parsed. It may be null, and the getters then return
     * the bare label.
     */
    private String accelerator;
    /**
     * The SWT key code, with any modifier masks added in. It is null for actions that only show
     * accelerator text, such as those built with the two-argument constructor.
     */
    private Integer keyCode;
    /**
     * Only a few actions get a number here. The rest keep null, and reloadLabels never changes it.
     */
    private Integer requestId;
    private Logger logger = Logger.getLogger(TranscodeStatusDialog.class.getName());

    /**
     * Static fields initialise in the order they are written, so messages and modifierKey must
     * stay above the constants that call messages.getString and read modifierKey. Moved below
     * them, they would still be null during those calls.
     */
    private static ResourceBundle messages = SWTReader.getKprMessages();

    /**
     * Read once when the class loads. reloadLabels reuses this value, so the modifier text does
     * not change with the language.
     */
    static String modifierKey = PlatformManager.getPlatform().getCmdCtrlKey();

    // Top level
    public static final MenuAction file = new MenuAction("&" + messages.getString("File"));
    /**
     * The key code adds SWT.MOD1, the platform's primary modifier, to the character code of 'O'.
     * The accelerator text beside it is built separately, so the two must be edited together.
     */
    public static final MenuAction openBook = new MenuAction(messages.getString("Open_Book"), modifierKey + "+O", (SWT.MOD1 + 'O'));
    public static final MenuAction openRecent = new MenuAction(messages.getString("Open_Recent"));
    public static final MenuAction clearList = new MenuAction(messages.getString("Clear_List"));
    public static final MenuAction closeBook = new MenuAction(messages.getString("Close_Book"), modifierKey + "+W", (SWT.MOD1 + 'W'));
    public static final MenuAction exit = new MenuAction(messages.getString("Exit"), modifierKey + "+X", (SWT.MOD1 + 'X'));
    public static final MenuAction view = new MenuAction("&" + messages.getString("View"));
    /**
     * The trailing argument is the request id. The three-argument actions, such as openBook, leave
     * it null.
     */
    public static final MenuAction ncxView = new MenuAction(messages.getString("NCX_View"), modifierKey + "+N", (SWT.MOD1 + 'N'),
            22);
    public static final MenuAction bookInformation = new MenuAction(messages.getString("Book_Information"), modifierKey + "+I", (SWT.MOD1 + 'I'), 43);
    /**
     * The label joins two lookups with a space, and the second key is supplied by the platform, so
     * each platform's key must exist in every bundle.
     */
    public static final MenuAction openIn = new MenuAction(messages.getString("Open_in") + " " + messages.getString(PlatformManager.getPlatform().getKindleForPlatformString()));
    public static final MenuAction goTo = new MenuAction("&" + messages.getString("Go_to"));
    /**
     * home and homeAlt share the "Home" label and the same accelerator text, but only this
     * instance carries a key code and a request id.
     */
    public static final MenuAction home = new MenuAction(messages.getString("Home"), modifierKey + "+Shift+H", (SWT.MOD1 + SWT.MOD2 + 'H'), 36);
    public static final MenuAction location = new MenuAction(messages.getString("Location"), modifierKey + "+L", (SWT.MOD1 + 'L'));
    public static final MenuAction startReadingLocation = new MenuAction(messages.getString("Start_Reading_Location"));
    public static final MenuAction tableOfContents = new MenuAction(messages.getString("Table_of_Contents"), modifierKey + "+T", (SWT.MOD1 + 'T'),
            3);
    public static final MenuAction cover = new MenuAction(messages.getString("Cover"), modifierKey + "+R", (SWT.MOD1 + 'R'), 4);
    /**
     * nextPage and prevPage are the only actions whose keyCode and requestId swapPageKeys changes.
     */
    public static final MenuAction nextPage = new MenuAction(messages.getString("Next_Page"), messages.getString("Right_Arrow"), SWT.ARROW_RIGHT, 7);
    public static final MenuAction prevPage = new MenuAction(messages.getString("Prev_Page"), messages.getString("Left_Arrow"), SWT.ARROW_LEFT, 8);
    /**
     * F3 and F4 are bare function keys with no modifier, so the key code is just the SWT constant.
     */
    public static final MenuAction prevImage = new MenuAction(messages.getString("Prev_Image"), "F3", SWT.F3);
    public static final MenuAction nextImage = new MenuAction(messages.getString("Next_Image"), "F4", SWT.F4);
    public static final MenuAction beginning = new MenuAction(messages.getString("Beginning"), modifierKey + "+S", (SWT.MOD1 + 'S'), 1);
    public static final MenuAction autoFlip = new MenuAction(messages.getString("Auto_Flip"), modifierKey + "+Shift+A", (SWT.MOD1 + SWT.MOD2 + 'A'),
            6);
    public static final MenuAction searchWord = new MenuAction(messages.getString("Search_Word"), modifierKey + "+F", (SWT.MOD1 + 'F'));
    public static final MenuAction devices = new MenuAction("&" + messages.getString("Devices"));
    public static final MenuAction help = new MenuAction("&" + messages.getString("Help"));
    public static final MenuAction sendFeedback = new MenuAction(messages.getString("Send_Feedback"));
    public static final MenuAction keyboardShortcuts = new MenuAction(messages.getString("Keyboard_Shortcuts"), modifierKey + "+K", (SWT.MOD1 + 'K'));
    public static final MenuAction helpUpdateOptions = new MenuAction(messages.getString("Help_Update_Options"));
    public static final MenuAction helpCheckForUpdate = new MenuAction(messages.getString("Help_Check_For_Update"));
    public static final MenuAction openPublishingGuidelines = new MenuAction(messages.getString("Open_Kindle_Publishing_Guidelines"));
    public static final MenuAction aboutPreviewer = new MenuAction(messages.getString("About_Kindle_Previewer"));
    public static final MenuAction previewerHelp = new MenuAction(messages.getString("Kindle_Previewer_Help"), "F1", SWT.F1);
    public static final MenuAction utilities = new MenuAction("&" + messages.getString("Utilities"));
    public static final MenuAction setFFmpegPath = new MenuAction(messages.getString("Set_FFmpeg_path"));
    public static final MenuAction transcodeAutomatically = new MenuAction(messages.getString("Transcode_Automatically"));
    public static final MenuAction transcodeStatus = new MenuAction(messages.getString("Transcode_Status"), modifierKey + "+Shift+T",
            (SWT.MOD1 + SWT.MOD2 + 'T'));
    public static final MenuAction language = new MenuAction(messages.getString("Language"));
    public static final MenuAction udc = new MenuAction(messages.getString("udc"));
    public static final MenuAction udcEnable = new MenuAction(messages.getString("udc_enable"));
    public static final MenuAction udcDisable = new MenuAction(messages.getString("udc_disable"));

    // Subsections
    public static final MenuAction gotoNextSection = new MenuAction(messages.getString("Goto_Next_Section"), modifierKey + "+" + messages.getString("Right_Arrow"));
    /**
     * Actions built with the two-argument constructor carry display text only. Their key code and
     * request id stay null.
     */
    public static final MenuAction gotoPrevSection = new MenuAction(messages.getString("Goto_Prev_Section"), modifierKey + "+" + messages.getString("Left_Arrow"));
    public static final MenuAction gotoNextPage = new MenuAction(messages.getString("Goto_Next_Page"), messages.getString("Right_Arrow"));
    public static final MenuAction gotoPrevPage = new MenuAction(messages.getString("Goto_Prev_Page"), messages.getString("Left_Arrow"));
    public static final MenuAction goBack = new MenuAction(messages.getString("Go_Back"), modifierKey + "+B");
    public static final MenuAction homeAlt = new MenuAction(messages.getString("Home"), modifierKey + "+Shift+H");
    public static final MenuAction setFont = new MenuAction(messages.getString("Set_Font"), modifierKey + "+" + messages.getString("Font_size"));
    public static final MenuAction rotateScreen = new MenuAction(messages.getString("Rotate_Screen"), modifierKey + "+Shift+R");
    public static final MenuAction scaleDown = new MenuAction(messages.getString("ScaleDown"), "F2", SWT.F2);
    /**
     * scaleDown, scaleUp and noScaling all carry the same F2 key code and text, so the code gives
     * these three no distinct key.
     */
    public static final MenuAction scaleUp = new MenuAction(messages.getString("ScaleUp"), "F2", SWT.F2);
    public static final MenuAction noScaling = new MenuAction(messages.getString("NoScaling"), "F2", SWT.F2);
    public static final MenuAction copyFilePosition = new MenuAction(messages.getString("Copy_File_Position"), modifierKey + "+P");
    public static final MenuAction copyUserLocation = new MenuAction(messages.getString("Copy_User_Location"), modifierKey + "+U");
    public static final MenuAction gotoFirstPage = new MenuAction(messages.getString("Goto_First_Page"), modifierKey + "+Shift+F");

    public static final MenuAction scrollPageUp = new MenuAction(messages.getString("Scroll_Page_Up"), messages.getString("Up_Arrow"));
    public static final MenuAction scrollPageDown = new MenuAction(messages.getString("Scroll_Page_Down"), messages.getString("Down_Arrow"));
    /**
     * The accelerator strings here contain spaces. With a modifierKey of "Ctrl", for example, this
     * gives "Ctrl +] ".
     */
    public static final MenuAction zoomIn = new MenuAction(messages.getString("Zoom_In"), modifierKey + " +]" + " ");
    public static final MenuAction zoomOut = new MenuAction(messages.getString("Zoom_Out"), modifierKey + " +[" + " ");
    public static final MenuAction zoomFit = new MenuAction(messages.getString("Zoom_Fit"), modifierKey + " +=" + " ");

    /**
     * Create an action with only a label.
     * 
     * @param label
     */
    public MenuAction(String label) {
        this(label, null, null, null);
    }

    public MenuAction(String label, String accelerator) {
        this(label, accelerator, null, null);
    }

    public MenuAction(String label, String accelerator, Integer keyCode) {
        this(label, accelerator, keyCode, null);
    }

    /**
     * requestId and keyCode may be null; the shorter constructors pass null for whatever they leave
     * out.
     */
    public MenuAction(String label, String accelerator, Integer keyCode, Integer requestId) {
        this.label = label;
        this.accelerator = accelerator;
        this.keyCode = keyCode;
        this.requestId = requestId;
    }

    /**
     * Returns the text for this menu item. This includes the label and the
     * shortcut key (if there is one)
     * 
     * @return text for the menu item
     */
    public String getMenuText() {
        // The tab splits the label from the accelerator text, which SWT menus show right-aligned.
        // For example, "Open Book" with "Ctrl+O" becomes "Open Book\tCtrl+O".
        if (accelerator != null) {
            return label + "\t" + accelerator;
        } else {
            return label;
        }
    }

    /**
     * Returns the label formatted with the accelerator text in parentheses.
     * 
     * @return label with formatted shortcut key
     */
    public String getLabelWithAccelerator() {
        if (accelerator != null) {
            // This suits places without a tab column. For example, "Open Book" with "Ctrl+O"
            // becomes "Open Book (Ctrl+O)".
            return label + " (" + accelerator + ")";
        } else {
            return label;
        }
    }

    public String getLabel() {
        return label;
    }

    public String getAccelerator() {
        return accelerator;
    }

    public Integer getKeyCode() {
        return keyCode;
    }

    public Integer getRequestId() {
        return requestId;
    }

    public static void showShortcutTable(Shell shell) {
        // An anonymous ShellDialog subclass whose buildContent fills the shell. The dialog is
        // opened over the given shell with false as the second argument to open.
        new ShellDialog() {

            @Override
            protected void buildContent(final Shell shell) {

                shell.setText(SWTReader.getKprMessages().getString("Keyboard_Shortcut_Table"));
                MigLayout layout = new MigLayout();
                shell.setLayout(layout);
                layout.setLayoutConstraints("fill");

                final Table table = new Table(shell, SWT.NONE);
                table.setHeaderVisible(true);
                table.setLinesVisible(true);
                // The Shortcut column holds the label and the Key column holds the accelerator
                // text.
                final TableColumn[] columns = new TableColumn[2];
                columns[0] = new TableColumn(table, SWT.NONE);
                columns[0].setText(SWTReader.getKprMessages().getString("Shortcut"));
                columns[1] = new TableColumn(table, SWT.NONE);
                columns[1].setText(SWTReader.getKprMessages().getString("Key"));

                // Every action listed here has a non-null accelerator. SWT's TableItem.setText
                // rejects null, so an action added here without accelerator text would fail when
                // the table is built.
                final MenuAction[] shortcuts = { MenuAction.keyboardShortcuts, MenuAction.gotoNextPage, MenuAction.gotoPrevPage, MenuAction.gotoNextSection, MenuAction.gotoPrevSection,
                        MenuAction.home, MenuAction.beginning, MenuAction.location, MenuAction.ncxView, MenuAction.tableOfContents, MenuAction.cover, MenuAction.goBack, MenuAction.setFont,
                        MenuAction.rotateScreen, MenuAction.openBook, MenuAction.closeBook, MenuAction.copyFilePosition, MenuAction.copyUserLocation, MenuAction.gotoFirstPage,
                        MenuAction.searchWord, MenuAction.autoFlip, MenuAction.prevImage, MenuAction.nextImage, MenuAction.transcodeStatus, MenuAction.scrollPageUp, MenuAction.scrollPageDown,
                        MenuAction.zoomIn, MenuAction.zoomOut, MenuAction.zoomFit };
                // items runs parallel to shortcuts: items[i] always shows shortcuts[i], and the
                // locale listener depends on that pairing to refresh the rows.
                final TableItem[] items = new TableItem[shortcuts.length];
                for (int i = 0; i < shortcuts.length; i++) {
                    items[i] = new TableItem(table, SWT.NONE);
                    items[i].setText(0, shortcuts[i].getLabel());
                    items[i].setText(1, shortcuts[i].getAccelerator());
                }
                columns[1].setAlignment(SWT.LEFT);

                // When a Selection event reaches the shell, the texts are re-read only if the
                // reader's current locale differs from the one the dialog holds. The rows show new
                // wording only once reloadLabels has already updated the actions.
                shell.addListener(SWT.Selection, new Listener() {
                    public void handleEvent(Event e) {
                        if (!SWTReader.getCurrentLocale().equals(getLocale())) {
                            shell.setText(SWTReader.getKprMessages().getString("Keyboard_Shortcut_Table"));
                            columns[0].setText(SWTReader.getKprMessages().getString("Shortcut"));
                            columns[1].setText(SWTReader.getKprMessages().getString("Key"));
                            for (int i = 0; i < shortcuts.length; i++) {
                                items[i].setText(0, shortcuts[i].getLabel());
                                items[i].setText(1, shortcuts[i].getAccelerator());
                            }
                            columns[0].pack();
                            columns[1].pack();
                            shell.pack();
                            shell.layout();
                            // Recording the new locale makes later events with the same locale do
                            // nothing, so the repack runs once per language change.
                            setLocale(SWTReader.getCurrentLocale());
                        }
                    }
                });
                // The columns are packed before the shell, so the shell's preferred size takes in
                // the final column widths.
                columns[0].pack();
                columns[1].pack();
                shell.pack();
                shell.layout();
            }

        }.open(shell, false);
    }

    /**
     * Changes only the texts; keyCode and requestId stay as they were.
     */
    private void setLabelAndAccelerator(String label, String accelerator) {
        this.label = label;
        this.accelerator = accelerator;
    }

    /*
     * This method is to be called when the language is changed to reload the
     * labels
     */
    public static void reloadLabels() {
        // The bundle is swapped first, so every getString call below reads the new language.
        // modifierKey is not re-read.
        MenuAction.messages = SWTReader.getKprMessages();
        file.setLabelAndAccelerator("&" + messages.getString("File"), null);
        openBook.setLabelAndAccelerator(messages.getString("Open_Book"), MenuAction.modifierKey + "+O");
        openRecent.setLabelAndAccelerator(messages.getString("Open_Recent"), null);
        clearList.setLabelAndAccelerator(messages.getString("Clear_List"), null);
        closeBook.setLabelAndAccelerator(messages.getString("Close_Book"), MenuAction.modifierKey + "+W");
        exit.setLabelAndAccelerator(messages.getString("Exit"), MenuAction.modifierKey + "+X");
        view.setLabelAndAccelerator("&" + messages.getString("View"), null);
        ncxView.setLabelAndAccelerator(messages.getString("NCX_View"), MenuAction.modifierKey + "+N");
        bookInformation.setLabelAndAccelerator(messages.getString("Book_Information"), MenuAction.modifierKey + "+I");
        openIn.setLabelAndAccelerator(messages.getString("Open_in") + " " + messages.getString(PlatformManager.getPlatform().getKindleForPlatformString()), null);
        goTo.setLabelAndAccelerator("&" + messages.getString("Go_to"), null);
        home.setLabelAndAccelerator(messages.getString("Home"), MenuAction.modifierKey + "+Shift+H");
        location.setLabelAndAccelerator(messages.getString("Location"), MenuAction.modifierKey + "+L");
        startReadingLocation.setLabelAndAccelerator(messages.getString("Start_Reading_Location"), null);
        tableOfContents.setLabelAndAccelerator(messages.getString("Table_of_Contents"), MenuAction.modifierKey + "+T");
        cover.setLabelAndAccelerator(messages.getString("Cover"), MenuAction.modifierKey + "+R");
        // Restores the unswapped arrows, which undoes any swapPageKeys(true) text. Key codes and
        // request ids are left as they are, so swapPageKeys must be called again afterwards.
        nextPage.setLabelAndAccelerator(messages.getString("Next_Page"), messages.getString("Right_Arrow"));
        prevPage.setLabelAndAccelerator(messages.getString("Prev_Page"), messages.getString("Left_Arrow"));
        prevImage.setLabelAndAccelerator(messages.getString("Prev_Image"), "F3");
        nextImage.setLabelAndAccelerator(messages.getString("Next_Image"), "F4");
        beginning.setLabelAndAccelerator(messages.getString("Beginning"), MenuAction.modifierKey + "+S");
        autoFlip.setLabelAndAccelerator(messages.getString("Auto_Flip"), MenuAction.modifierKey + "+Shift+A");
        searchWord.setLabelAndAccelerator(messages.getString("Search_Word"), MenuAction.modifierKey + "+F");
        devices.setLabelAndAccelerator("&" + messages.getString("Devices"), null);
        help.setLabelAndAccelerator("&" + messages.getString("Help"), null);
        sendFeedback.setLabelAndAccelerator(messages.getString("Send_Feedback"), null);
        keyboardShortcuts.setLabelAndAccelerator(messages.getString("Keyboard_Shortcuts"), MenuAction.modifierKey + "+K");
        openPublishingGuidelines.setLabelAndAccelerator(messages.getString("Open_Kindle_Publishing_Guidelines"), null);
        aboutPreviewer.setLabelAndAccelerator(messages.getString("About_Kindle_Previewer"), null);
        previewerHelp.setLabelAndAccelerator(messages.getString("Kindle_Previewer_Help"), "F1");
        helpUpdateOptions.setLabelAndAccelerator(messages.getString("Help_Update_Options"), null);
        helpCheckForUpdate.setLabelAndAccelerator(messages.getString("Help_Check_For_Update"), null);
        utilities.setLabelAndAccelerator("&" + messages.getString("Utilities"), null);
        setFFmpegPath.setLabelAndAccelerator(messages.getString("Set_FFmpeg_path"), null);
        transcodeAutomatically.setLabelAndAccelerator(messages.getString("Transcode_Automatically"), null);
        transcodeStatus.setLabelAndAccelerator(messages.getString("Transcode_Status"), MenuAction.modifierKey + "+Shift+T");
        language.setLabelAndAccelerator(messages.getString("Language"), null);
        udc.setLabelAndAccelerator(messages.getString("udc"), null);
        udcEnable.setLabelAndAccelerator(messages.getString("udc_enable"), null);
        udcDisable.setLabelAndAccelerator(messages.getString("udc_disable"), null);

        // Submenu actions
        gotoNextSection.setLabelAndAccelerator(messages.getString("Goto_Next_Section"), MenuAction.modifierKey + "+" + messages.getString("Right_Arrow"));
        gotoPrevSection.setLabelAndAccelerator(messages.getString("Goto_Prev_Section"), MenuAction.modifierKey + "+" + messages.getString("Left_Arrow"));
        gotoNextPage.setLabelAndAccelerator(messages.getString("Goto_Next_Page"), messages.getString("Right_Arrow"));
        gotoPrevPage.setLabelAndAccelerator(messages.getString("Goto_Prev_Page"), messages.getString("Left_Arrow"));
        goBack.setLabelAndAccelerator(messages.getString("Go_Back"), MenuAction.modifierKey + "+B");
        homeAlt.setLabelAndAccelerator(messages.getString("Home"), MenuAction.modifierKey + "+Shift+H");
        // The setFont accelerator text is the modifier joined to a localised word rather than a
        // single key.
        setFont.setLabelAndAccelerator(messages.getString("Set_Font"), MenuAction.modifierKey + "+" + messages.getString("Font_size"));
        rotateScreen.setLabelAndAccelerator(messages.getString("Rotate_Screen"), MenuAction.modifierKey + "+Shift+R");
        copyFilePosition.setLabelAndAccelerator(messages.getString("Copy_File_Position"), MenuAction.modifierKey + "+P");
        copyUserLocation.setLabelAndAccelerator(messages.getString("Copy_User_Location"), MenuAction.modifierKey + "+U");
        gotoFirstPage.setLabelAndAccelerator(messages.getString("Goto_First_Page"), MenuAction.modifierKey + "+Shift+F");

        scrollPageUp.setLabelAndAccelerator(messages.getString("Scroll_Page_Up"), messages.getString("Up_Arrow"));
        scrollPageDown.setLabelAndAccelerator(messages.getString("Scroll_Page_Down"), messages.getString("Down_Arrow"));
        zoomIn.setLabelAndAccelerator(messages.getString("Zoom_In"), MenuAction.modifierKey + " +]" + " ");
        zoomOut.setLabelAndAccelerator(messages.getString("Zoom_Out"), MenuAction.modifierKey + " +[" + " ");
        zoomFit.setLabelAndAccelerator(messages.getString("Zoom_Fit"), MenuAction.modifierKey + " +=" + " ");

        // Unlike the other lines, these read MenuAction.messages explicitly, but it is the same
        // static field that was assigned at the top.
        scaleDown.setLabelAndAccelerator(MenuAction.messages.getString("ScaleDown"), "F2");
        scaleUp.setLabelAndAccelerator(MenuAction.messages.getString("ScaleUp"), "F2");
        noScaling.setLabelAndAccelerator(MenuAction.messages.getString("NoScaling"), "F2");
    }

    /**
     * Sets absolute values instead of toggling, so calling it twice with the same argument leaves
     * the same state. With swap true, each arrow keeps its position in the text, but the entry it
     * belongs to is labelled with the opposite direction. For example, gotoNextSection then reads
     * "Goto_Prev_Section" while still showing the right arrow.
     */
    public static void swapPageKeys(boolean swap) {
        if (swap) {
            gotoNextSection.setLabelAndAccelerator(messages.getString("Goto_Prev_Section"), MenuAction.modifierKey + "+" + messages.getString("Right_Arrow"));
            gotoPrevSection.setLabelAndAccelerator(messages.getString("Goto_Next_Section"), MenuAction.modifierKey + "+" + messages.getString("Left_Arrow"));
            gotoNextPage.setLabelAndAccelerator(messages.getString("Goto_Prev_Page"), messages.getString("Right_Arrow"));
            gotoPrevPage.setLabelAndAccelerator(messages.getString("Goto_Next_Page"), messages.getString("Left_Arrow"));
            nextPage.setLabelAndAccelerator(messages.getString("Next_Page"), messages.getString("Left_Arrow"));
            prevPage.setLabelAndAccelerator(messages.getString("Prev_Page"), messages.getString("Right_Arrow"));
            // swap key codes and request id
            nextPage.setKeyCodes(SWT.ARROW_LEFT, 8);
            prevPage.setKeyCodes(SWT.ARROW_RIGHT, 7);
        } else {
            gotoNextSection.setLabelAndAccelerator(messages.getString("Goto_Next_Section"), MenuAction.modifierKey + "+" + messages.getString("Right_Arrow"));
            gotoPrevSection.setLabelAndAccelerator(messages.getString("Goto_Prev_Section"), MenuAction.modifierKey + "+" + messages.getString("Left_Arrow"));
            gotoNextPage.setLabelAndAccelerator(messages.getString("Goto_Next_Page"), messages.getString("Right_Arrow"));
            gotoPrevPage.setLabelAndAccelerator(messages.getString("Goto_Prev_Page"), messages.getString("Left_Arrow"));
            nextPage.setLabelAndAccelerator(messages.getString("Next_Page"), messages.getString("Right_Arrow"));
            prevPage.setLabelAndAccelerator(messages.getString("Prev_Page"), messages.getString("Left_Arrow"));
            // restore key codes and request id
            nextPage.setKeyCodes(SWT.ARROW_RIGHT, 7);
            prevPage.setKeyCodes(SWT.ARROW_LEFT, 8);
        }
    }

    /**
     * Used only by swapPageKeys, for the key and request id pairs of nextPage and prevPage.
     */
    private void setKeyCodes(int keyCode, int requestId) {
        // The int arguments are boxed into the Integer fields, so after this call neither field is
        // null.
        this.keyCode = keyCode;
        this.requestId = requestId;
    }
}
