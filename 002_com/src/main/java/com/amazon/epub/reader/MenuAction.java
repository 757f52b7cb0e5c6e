/*
 * Holds every menu and keyboard-shortcut entry of the reader as shared static instances, each
 * pairing a localized label with accelerator text and, for some entries, an SWT key code and a
 * request id sent to the reader. The labels come from the message bundle when the class loads;
 * reloadText re-reads the bundle and rewrites label and accelerator in place, so code holding
 * these objects sees the new language without new instances. swapArrowKeys rewrites the arrow
 * entries, and for page turning also their key codes and request ids, to follow the reading
 * direction. openShortcutTable lists a fixed subset of entries in a dialog that re-reads them on a
 * selection event. All state is shared and mutable through the static instances, so every reader
 * of them sees whatever the last reload or swap wrote.
 */
package com.amazon.epub.reader;

import com.amazon.epub.reader.transcode.TranscodeStatusView;
import com.amazon.epub.reader.plat.PlatformLauncher;
import com.amazon.epub.reader.swt.SWTReader;
import com.amazon.epub.reader.swt.util.ShellDialog;

import java.util.ResourceBundle;
import java.util.logging.Logger;

import net.miginfocom.swt.MigLayout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class MenuAction
{
    private Logger m_logger = Logger.getLogger(TranscodeStatusView.class.getName());
    /**
     * Not final, because reloadText swaps in a fresh bundle. Static fields initialize in textual
     * order, so this and cmdCtrlKey must stay above the constants below; declared later, they
     * would still be null while the constants are built and each getString call or concatenation
     * would fail or print null.
     */
    private static ResourceBundle messages = SWTReader.getKprMessages();

    /**
     * Read once when the class loads, so the platform from PlatformLauncher.getPlatform() must
     * already exist by then. reloadText keeps using this same value.
     */
    static String cmdCtrlKey = PlatformLauncher.getPlatform().getCmdCtrlKey();

    /** The platform's local reader name; none where the platform has no local reader (Linux). */
    private static String kindleForPlatform() {
        String key = PlatformLauncher.getPlatform().getKindleForPlatformString();
        // With no key, OpenInKindle's label becomes the Open_in text followed by a single trailing
        // space.
        return key == null ? "" : messages.getString(key);
    }

    //Menu names
    public static final MenuAction FileMenu         = new MenuAction("&" + messages.getString("File"));
    /**
     * The key code adds the SWT.MOD1 modifier mask to the character code, so this entry matches
     * MOD1 together with 'O' (79). SWT maps MOD1 to Command on macOS and to Ctrl elsewhere, which
     * matches the cmdCtrlKey text shown to the user.
     */
    public static final MenuAction OpenBook         = new MenuAction(messages.getString("Open_Book"),    cmdCtrlKey + "+O",     SWT.MOD1 + 79); // 'O'
    public static final MenuAction OpenRecent       = new MenuAction(messages.getString("Open_Recent"));
    public static final MenuAction ClearRecent      = new MenuAction(messages.getString("Clear_List"));
    public static final MenuAction CloseBook        = new MenuAction(messages.getString("Close_Book"),   cmdCtrlKey + "+W",     SWT.MOD1 + 87); // 'W'
    public static final MenuAction Exit             = new MenuAction(messages.getString("Exit"),         cmdCtrlKey + "+X",     SWT.MOD1 + 88); // 'X'

    /**
     * In SWT menu text a leading '&' marks the next character as the mnemonic, so top-level menus
     * open with Alt plus their first letter where the platform supports it.
     */
    public static final MenuAction ViewMenu         = new MenuAction("&" + messages.getString("View"));
    /**
     * The fourth argument is the request id kept in requestId, which selecting the item sends to
     * the reader.
     */
    public static final MenuAction NcxView          = new MenuAction(messages.getString("NCX_View"),     cmdCtrlKey + "+N",             SWT.MOD1 + 78,  22); // 'N'
    /**
     * Sends request 44 when selected; entries built without a fourth argument keep a null
     * requestId.
     */
    public static final MenuAction BookInformation  = new MenuAction(messages.getString("Book_Information"), cmdCtrlKey + "+I",        SWT.MOD1 + 73,  44); // 'I'
    /**
     * Built from kindleForPlatform at load time; reloadText rebuilds the same text, so both places
     * must agree.
     */
    public static final MenuAction OpenInKindle       = new MenuAction(messages.getString("Open_in") + " " + kindleForPlatform());

    public static final MenuAction GoToMenu         = new MenuAction("&" + messages.getString("Go_to"));
    /**
     * SWT.MOD2 is the Shift mask, so MOD1 + MOD2 + 72 means MOD1+Shift+H, matching the "+Shift+H"
     * text.
     */
    public static final MenuAction Home             = new MenuAction(messages.getString("Home"),         cmdCtrlKey + "+Shift+H",        SWT.MOD1 + SWT.MOD2 + 72,       36); // 'H'
    /**
     * Has a key code but no request id, so selecting it sends no reader request.
     */
    public static final MenuAction Location         = new MenuAction(messages.getString("Location"),     cmdCtrlKey + "+L",                              SWT.MOD1 + 76);  // 'L'
    public static final MenuAction EndLocation      = new MenuAction(messages.getString("End"),     cmdCtrlKey + "+E",                              SWT.MOD1 + 69,  47); // 'E'
    public static final MenuAction StartReadingLocation      = new MenuAction(messages.getString("Start_Reading_Location"));
    public static final MenuAction TableOfContents  = new MenuAction(messages.getString("Table_of_Contents"), cmdCtrlKey + "+T",        SWT.MOD1 + 84,  3); // 'T'
    public static final MenuAction Cover            = new MenuAction(messages.getString("Cover"),        cmdCtrlKey + "+R",             SWT.MOD1 + 82,  4); // 'R'
    /**
     * Plain arrow codes with no modifier, paired with requests 7 and 8. swapArrowKeys can later
     * exchange both the codes and the requests for right-to-left books.
     */
    public static final MenuAction NextPage         = new MenuAction(messages.getString("Next_Page"),    messages.getString("Right_Arrow"), SWT.ARROW_RIGHT,        7);
    public static final MenuAction PrevPage         = new MenuAction(messages.getString("Prev_Page"),    messages.getString("Left_Arrow"),  SWT.ARROW_LEFT,         8);
    /**
     * Function keys carry no modifier mask, so F3 alone triggers this entry.
     */
    public static final MenuAction PrevImage     = new MenuAction(messages.getString("Prev_Image"),    "F3",  SWT.F3);
    public static final MenuAction NextImage     = new MenuAction(messages.getString("Next_Image"),    "F4",  SWT.F4);
    public static final MenuAction Beginning        = new MenuAction(messages.getString("Beginning"),    cmdCtrlKey + "+S",             SWT.MOD1 + 83,  1); // 'S'
    public static final MenuAction AutoFlip         = new MenuAction(messages.getString("Auto_Flip"),    cmdCtrlKey + "+Shift+A",       SWT.MOD1 + SWT.MOD2 + 65, 6); // 'A'
    public static final MenuAction SearchWord       = new MenuAction(messages.getString("Search_Word"),  cmdCtrlKey + "+F",             SWT.MOD1 + 70); // 'F'

    /**
     * Top-level menus carry only a label; they have no key code and no request id.
     */
    public static final MenuAction DevicesMenu      = new MenuAction("&" + messages.getString("Devices"));

    public static final MenuAction HelpMenu         = new MenuAction("&" + messages.getString("Help"));
    public static final MenuAction SendFeedback     = new MenuAction(messages.getString("Send_Feedback"));
    public static final MenuAction KeyboardShortcuts        = new MenuAction(messages.getString("Keyboard_Shortcuts"), cmdCtrlKey + "+K", SWT.MOD1 + 75); // 'K'
    public static final MenuAction HelpUpdateOptions             = new MenuAction(messages.getString("Help_Update_Options"));
    public static final MenuAction HelpCheckForUpdate             = new MenuAction(messages.getString("Help_Check_For_Update"));
    public static final MenuAction PublishingGuidelines = new MenuAction(messages.getString("Open_Kindle_Publishing_Guidelines"));
    public static final MenuAction AboutPreviewer      = new MenuAction(messages.getString("About_Kindle_Previewer"));
    public static final MenuAction PreviewerHelp = new MenuAction(messages.getString("Kindle_Previewer_Help"), "F1", SWT.F1);

    public static final MenuAction UtilitiesMenu= new MenuAction("&" + messages.getString("Utilities"));
    public static final MenuAction SetFfmpegPath= new MenuAction(messages.getString("Set_FFmpeg_path"));
    public static final MenuAction TranscodeAutomatically= new MenuAction(messages.getString("Transcode_Automatically"));
    public static final MenuAction TranscodeStatus= new MenuAction(messages.getString("Transcode_Status"), cmdCtrlKey + "+Shift+T", SWT.MOD1 + SWT.MOD2 + 84); // 'T';
    public static final MenuAction Language = new MenuAction(messages.getString("Language"));
    public static final MenuAction Udc = new MenuAction(messages.getString("udc"));
    public static final MenuAction UdcEnable = new MenuAction(messages.getString("udc_enable"));
    public static final MenuAction UdcDisable = new MenuAction(messages.getString("udc_disable"));
    public static final MenuAction PluginsMenu = new MenuAction("&" + messages.getString("Plugins"));

    //Keyboard shortcuts only
    public static final MenuAction GotoNextSection  = new MenuAction(messages.getString("Goto_Next_Section"), cmdCtrlKey + "+" + messages.getString("Right_Arrow"));
    /**
     * Entries from here on mostly use the two-argument constructor, so their accelerator is
     * display text only and getKeyCode returns null for them.
     */
    public static final MenuAction GotoPrevSection  = new MenuAction(messages.getString("Goto_Prev_Section"), cmdCtrlKey + "+" + messages.getString("Left_Arrow"));
    public static final MenuAction GotoNextPage     = new MenuAction(messages.getString("Goto_Next_Page"), messages.getString("Right_Arrow"));
    public static final MenuAction GotoPrevPage     = new MenuAction(messages.getString("Goto_Prev_Page"), messages.getString("Left_Arrow"));
    public static final MenuAction GoBack           = new MenuAction(messages.getString("Go_Back"), cmdCtrlKey + "+B");
    /**
     * Same label and accelerator as Home, but with no key code or request id. It serves only as
     * the text row for the shortcut list.
     */
    public static final MenuAction HomeShift        = new MenuAction(messages.getString("Home"), cmdCtrlKey + "+Shift+H");
    public static final MenuAction SetFont          = new MenuAction(messages.getString("Set_Font"), cmdCtrlKey + "+" + messages.getString("Font_size"));
    public static final MenuAction RotateScreen     = new MenuAction(messages.getString("Rotate_Screen"), cmdCtrlKey + "+Shift+R");
    /**
     * Unlike the others in this group, the F-key scaling entries carry an SWT key code.
     */
    public static final MenuAction ScaleDown     = new MenuAction(messages.getString("ScaleDown"), "F5", SWT.F5);
    public static final MenuAction ScaleUp     = new MenuAction(messages.getString("ScaleUp"), "F6", SWT.F6);
    public static final MenuAction NoScaling     = new MenuAction(messages.getString("NoScaling"), "F2", SWT.F2);
    public static final MenuAction CopyFilePosition     = new MenuAction(messages.getString("Copy_File_Position"), cmdCtrlKey + "+P");
    public static final MenuAction CopyUserLocation     = new MenuAction(messages.getString("Copy_User_Location"), cmdCtrlKey + "+U");
    public static final MenuAction GotoFirstPage     = new MenuAction(messages.getString("Goto_First_Page"), cmdCtrlKey + "+Shift+F");
    public static final MenuAction ScrollPageUp     = new MenuAction(messages.getString("Scroll_Page_Up"), messages.getString("Up_Arrow"));
    public static final MenuAction ScrollPageDown     = new MenuAction(messages.getString("Scroll_Page_Down"), messages.getString("Down_Arrow"));
    /**
     * The accelerator here is shown exactly as written, spaces included.
     */
    public static final MenuAction ZoomIn     = new MenuAction(messages.getString("Zoom_In"), cmdCtrlKey + " +] ");
    public static final MenuAction ZoomOut     = new MenuAction(messages.getString("Zoom_Out"), cmdCtrlKey + " +[ ");
    public static final MenuAction ZoomFit     = new MenuAction(messages.getString("Zoom_Fit"), cmdCtrlKey + " += ");

    /**
     * Text shown for the entry; reloadText and swapArrowKeys replace it after construction.
     */
    private String label;
    /**
     * Human-readable shortcut text, or null when the entry has none. It is only displayed; key
     * matching uses keyCode.
     */
    private String accelerator;

    /**
     * SWT key value including any modifier masks, or null when the entry has no bound key. Only
     * setKeyCodes changes it after construction.
     */
    private Integer keyCode;     //used for keyboard shortcuts
    /**
     * Request sent to the reader on selection, or null when the entry sends none. Only NextPage
     * and PrevPage have it changed, through swapArrowKeys.
     */
    private Integer requestId;  // the request sent when the item is selected

    /**
     * Each shorter constructor passes nulls on to the four-argument one, so omitted parts are
     * always null rather than defaults.
     */
    public MenuAction(String label)
    {
        this(label, null, null);
    }

    public MenuAction(String label, String accelerator)
    {
        this(label, accelerator, null);
    }

    public MenuAction(String label, String accelerator, Integer keyCode)
    {
        this(label, accelerator, keyCode, null);
    }

    /**
     * Stores the values as given, with no null check on the label.
     */
    public MenuAction(String label, String accelerator, Integer keyCode, Integer requestId)
    {
        this.label = label;
        this.accelerator = accelerator;
        this.keyCode = keyCode;
         this.requestId = requestId;
    }

    /**
     * A tab separates label and accelerator, which SWT menu items use to show the accelerator text
     * aligned at the right. For Exit this yields the Exit label, a tab, then cmdCtrlKey followed
     * by "+X". With a null accelerator, only the label is returned.
     */
    public String toMenuString()
    {
        if(accelerator != null)
        {
            return (label + "\t" + accelerator);
        }
        else
        {
            return label;
        }
    }

    /**
     * Same pairing as toMenuString but as inline text. Label L with accelerator A gives "L (A)",
     * which suits tooltips or prose where tabs would not render.
     */
    public String toDisplayString()
    {
        if(accelerator != null)
        {
            return (label + " (" + accelerator + ")");
        }
        else
        {
            return label;
        }
    }

    public String getLabel()
    {
        return label;
    }

    public String getAccelerator()
    {
        return accelerator;
    }

    /**
     * May be null; unboxing that into an int throws a NullPointerException, so callers must check
     * first.
     */
    public Integer getKeyCode()
    {
        return keyCode;
    }

    /**
     * Null for every entry built without a request id.
     */
    public Integer getRequestId(){
        return requestId;
    }

    /**
     * Builds and opens a modal-style shortcut dialog over parentShell. The rows are read from the
     * shared MenuAction objects, so they show the current language and arrow direction.
     */
    public static void openShortcutTable(Shell parentShell)
    {
        // The local subclass only supplies buildContent; how the dialog shell is created and shown
        // comes from ShellDialog.
        class ShortCutTable extends ShellDialog
        {
            @Override
            protected void buildContent(final Shell shell)
            {
                shell.setText(SWTReader.getKprMessages().getString("Keyboard_Shortcut_Table"));
                MigLayout layout = new MigLayout();
                shell.setLayout(layout);
                // "fill" lets the table take up the whole shell.
                layout.setLayoutConstraints("fill");

                Table table = new Table(shell, SWT.NONE);
                table.setHeaderVisible(true);
                table.setLinesVisible(true);
                // Two columns: the action label and its accelerator text.
                final TableColumn[] columns = new TableColumn[2];

                columns[0] = new TableColumn(table,SWT.NONE);
                columns[0].setText(SWTReader.getKprMessages().getString("Shortcut"));
                columns[1] = new TableColumn(table,SWT.NONE);
                columns[1].setText(SWTReader.getKprMessages().getString("Key"));


                // This list alone sets which entries appear and in what order; adding an entry
                // here is the only way to show it. Every entry listed must have a non-null
                // accelerator, because SWT's TableItem.setText rejects a null string.
                final MenuAction[] shortcuts = {MenuAction.KeyboardShortcuts,
                                                    MenuAction.GotoNextPage,
                                                    MenuAction.GotoPrevPage,
                                                    MenuAction.GotoNextSection,
                                                    MenuAction.GotoPrevSection,
                                                    MenuAction.Home,
                                                    MenuAction.Beginning,
                                                    MenuAction.Location,
                                                    MenuAction.NcxView,
                                                    MenuAction.TableOfContents,
                                                    MenuAction.Cover,
                                                    MenuAction.GoBack,
                                                    MenuAction.SetFont,
                                                    MenuAction.RotateScreen,
                                                    MenuAction.OpenBook,
                                                    MenuAction.CloseBook,
                                                    MenuAction.CopyFilePosition,
                                                    MenuAction.CopyUserLocation,
                                                    MenuAction.GotoFirstPage,
                                                    MenuAction.SearchWord,
                                                    MenuAction.AutoFlip,
                                                    MenuAction.PrevImage,
                                                    MenuAction.NextImage,
                                                    MenuAction.TranscodeStatus,
                                                    MenuAction.ScrollPageUp,
                                                    MenuAction.ScrollPageDown,
                                                    MenuAction.ZoomIn,
                                                    MenuAction.ZoomOut,
                                                    MenuAction.ZoomFit};
                // Items are kept in an array parallel to shortcuts, so the listener can rewrite
                // row i from entry i.
                final TableItem[] items = new TableItem[shortcuts.length];
                for (int i = 0; i < shortcuts.length; i++)
                {
                    items[i] = new TableItem(table,SWT.NONE);
                    items[i].setText(0, shortcuts[i].getLabel());
                    items[i].setText(1, shortcuts[i].getAccelerator());
                }
                columns[1].setAlignment(SWT.LEFT);
                // On a selection event the rows are rewritten from the live objects, picking up
                // changes made since the dialog opened by reloadText or swapArrowKeys. Columns and
                // shell are then re-packed, because new text can be wider or narrower than before.
                shell.addListener(SWT.Selection, new Listener()
                {
                    @Override
                    public void handleEvent(Event event)
                    {
                        // refresh the shortcut texts and fit the table again
                        for (int i = 0; i < shortcuts.length; i++)
                        {
                            items[i].setText(0, shortcuts[i].getLabel());
                            items[i].setText(1, shortcuts[i].getAccelerator());
                        }
                        columns[0].pack();
                        columns[1].pack();
                        shell.pack();
                    }
                });
                // Packing each column first and then the shell sizes the dialog to the widest
                // label and accelerator in the list.
                columns[0].pack();
                columns[1].pack();
                shell.pack();
                shell.layout();
            }
         }
        ShortCutTable shortcutTable = new ShortCutTable();
        // A new dialog instance is made on each call, so its rows always start from current
        // values.
        shortcutTable.open(parentShell,false);
    }

    /**
     * Changes only text; keyCode and requestId are left as they were.
     */
    private void setLabelAndAccelerator(String label, String accelerator)
      {
        this.label = label;
        this.accelerator = accelerator;
      }

    /**
     * Re-reads the message bundle and rewrites the label and accelerator of each entry in place,
     * keeping object identity. Key codes and request ids are not touched, and cmdCtrlKey keeps its
     * load-time value.
     */
    public static void reloadText()
      {
        // The new bundle must be assigned first, because every line below and any later
        // swapArrowKeys call reads labels through this field.
        messages = SWTReader.getKprMessages();
        MenuAction.FileMenu.setLabelAndAccelerator("&" + messages.getString("File"), null);
        // The accelerator text here must match what the constructor used, or menus and the
        // shortcut table would show different keys after a reload.
        MenuAction.OpenBook.setLabelAndAccelerator(messages.getString("Open_Book"),    cmdCtrlKey + "+O");
        MenuAction.OpenRecent.setLabelAndAccelerator(messages.getString("Open_Recent"), null);
        MenuAction.ClearRecent.setLabelAndAccelerator(messages.getString("Clear_List"), null);
        MenuAction.CloseBook.setLabelAndAccelerator(messages.getString("Close_Book"), cmdCtrlKey + "+W");
        MenuAction.Exit.setLabelAndAccelerator(messages.getString("Exit"), cmdCtrlKey + "+X");

        MenuAction.ViewMenu.setLabelAndAccelerator("&" + messages.getString("View"), null);
        MenuAction.NcxView.setLabelAndAccelerator(messages.getString("NCX_View"), cmdCtrlKey + "+N");
        MenuAction.BookInformation.setLabelAndAccelerator(messages.getString("Book_Information"), cmdCtrlKey + "+I");
        // Repeats the load-time construction, including the platform-dependent suffix from
        // kindleForPlatform.
        MenuAction.OpenInKindle.setLabelAndAccelerator(messages.getString("Open_in") + " " + kindleForPlatform(), null);;

        MenuAction.GoToMenu.setLabelAndAccelerator("&" + messages.getString("Go_to"), null);;
        MenuAction.Home.setLabelAndAccelerator(messages.getString("Home"), cmdCtrlKey + "+Shift+H");
        MenuAction.Location.setLabelAndAccelerator(messages.getString("Location"), cmdCtrlKey + "+L");
        MenuAction.EndLocation.setLabelAndAccelerator(messages.getString("End"), cmdCtrlKey + "+E");;
        MenuAction.StartReadingLocation.setLabelAndAccelerator(messages.getString("Start_Reading_Location"), null);;
        MenuAction.TableOfContents.setLabelAndAccelerator(messages.getString("Table_of_Contents"), cmdCtrlKey + "+T");
        MenuAction.Cover.setLabelAndAccelerator(messages.getString("Cover"), cmdCtrlKey + "+R");
        // Writes the left-to-right text for the page and section arrows, whatever swapArrowKeys
        // last set. Their key codes stay as they were.
        MenuAction.NextPage.setLabelAndAccelerator(messages.getString("Next_Page"), messages.getString("Right_Arrow"));
        MenuAction.PrevPage.setLabelAndAccelerator(messages.getString("Prev_Page"),    messages.getString("Left_Arrow"));
        MenuAction.PrevImage.setLabelAndAccelerator(messages.getString("Prev_Image"),    "F3");
        MenuAction.NextImage.setLabelAndAccelerator(messages.getString("Next_Image"),    "F4");
        MenuAction.Beginning.setLabelAndAccelerator(messages.getString("Beginning"), cmdCtrlKey + "+S");
        MenuAction.AutoFlip.setLabelAndAccelerator(messages.getString("Auto_Flip"), cmdCtrlKey + "+Shift+A");
        MenuAction.SearchWord.setLabelAndAccelerator(messages.getString("Search_Word"), cmdCtrlKey + "+F");

        MenuAction.DevicesMenu.setLabelAndAccelerator("&" + messages.getString("Devices"), null);

        MenuAction.HelpMenu.setLabelAndAccelerator("&" + messages.getString("Help"), null);;
        MenuAction.SendFeedback.setLabelAndAccelerator(messages.getString("Send_Feedback"), null);;
        MenuAction.KeyboardShortcuts.setLabelAndAccelerator(messages.getString("Keyboard_Shortcuts"), cmdCtrlKey + "+K");
        MenuAction.PublishingGuidelines.setLabelAndAccelerator(messages.getString("Open_Kindle_Publishing_Guidelines"), null);;
        MenuAction.AboutPreviewer.setLabelAndAccelerator(messages.getString("About_Kindle_Previewer"),   null);;
        MenuAction.PreviewerHelp.setLabelAndAccelerator(messages.getString("Kindle_Previewer_Help"),   "F1");
        MenuAction.HelpUpdateOptions.setLabelAndAccelerator(messages.getString("Help_Update_Options"), null);
        MenuAction.HelpCheckForUpdate.setLabelAndAccelerator(messages.getString("Help_Check_For_Update"), null);

        MenuAction.UtilitiesMenu.setLabelAndAccelerator("&" + messages.getString("Utilities"), null);
        MenuAction.SetFfmpegPath.setLabelAndAccelerator(messages.getString("Set_FFmpeg_path"), null);
        MenuAction.TranscodeAutomatically.setLabelAndAccelerator(messages.getString("Transcode_Automatically"), null);
        MenuAction.TranscodeStatus.setLabelAndAccelerator(messages.getString("Transcode_Status"), cmdCtrlKey + "+Shift+T");
        MenuAction.Language.setLabelAndAccelerator(messages.getString("Language"), null);
        MenuAction.Udc.setLabelAndAccelerator(messages.getString("udc"), null);
        MenuAction.UdcEnable.setLabelAndAccelerator(messages.getString("udc_enable"), null);
        MenuAction.UdcDisable.setLabelAndAccelerator(messages.getString("udc_disable"), null);

        //Keyboard shortcuts only
        MenuAction.GotoNextSection.setLabelAndAccelerator(messages.getString("Goto_Next_Section"), cmdCtrlKey + "+" + messages.getString("Right_Arrow"));
        MenuAction.GotoPrevSection.setLabelAndAccelerator(messages.getString("Goto_Prev_Section"), cmdCtrlKey + "+" + messages.getString("Left_Arrow"));
        MenuAction.GotoNextPage.setLabelAndAccelerator(messages.getString("Goto_Next_Page"), messages.getString("Right_Arrow"));
        MenuAction.GotoPrevPage.setLabelAndAccelerator(messages.getString("Goto_Prev_Page"), messages.getString("Left_Arrow"));
        MenuAction.GoBack.setLabelAndAccelerator(messages.getString("Go_Back"), cmdCtrlKey + "+B");
        // Kept in step with Home, since both show the same shortcut text.
        MenuAction.HomeShift.setLabelAndAccelerator(messages.getString("Home"), cmdCtrlKey + "+Shift+H");
        MenuAction.SetFont.setLabelAndAccelerator(messages.getString("Set_Font"), cmdCtrlKey + "+" + messages.getString("Font_size"));
        MenuAction.RotateScreen.setLabelAndAccelerator(messages.getString("Rotate_Screen"), cmdCtrlKey + "+Shift+R");
        MenuAction.CopyFilePosition.setLabelAndAccelerator(messages.getString("Copy_File_Position"), cmdCtrlKey + "+P");
        MenuAction.CopyUserLocation.setLabelAndAccelerator(messages.getString("Copy_User_Location"), cmdCtrlKey + "+U");
        MenuAction.GotoFirstPage.setLabelAndAccelerator(messages.getString("Goto_First_Page"), cmdCtrlKey + "+Shift+F");
        MenuAction.ScrollPageUp.setLabelAndAccelerator(messages.getString("Scroll_Page_Up"), messages.getString("Up_Arrow"));
        MenuAction.ScrollPageDown.setLabelAndAccelerator(messages.getString("Scroll_Page_Down"), messages.getString("Down_Arrow"));
        MenuAction.ZoomIn.setLabelAndAccelerator(messages.getString("Zoom_In"), cmdCtrlKey + " +] ");
        MenuAction.ZoomOut.setLabelAndAccelerator(messages.getString("Zoom_Out"), cmdCtrlKey + " +[ ");
        MenuAction.ZoomFit.setLabelAndAccelerator(messages.getString("Zoom_Fit"), cmdCtrlKey + " += ");
        // The F-key scaling entries keep their key codes; only their text is refreshed.
        MenuAction.ScaleDown.setLabelAndAccelerator(messages.getString("ScaleDown"), "F5");
        MenuAction.ScaleUp.setLabelAndAccelerator(messages.getString("ScaleUp"), "F6");
        MenuAction.NoScaling.setLabelAndAccelerator(messages.getString("NoScaling"), "F2");
      }

    /**
     * Rewrites both cases in full, so the result depends only on isRtl and not on any earlier
     * call. Calling it with false restores the constructor's texts, key codes and requests for
     * these six entries.
     */
    public static void swapArrowKeys(boolean isRtl)
    {
        if(isRtl)
        {
            // For the Goto entries the accelerator text stays on the same arrow and the label
            // swaps. The right arrow now reads as previous section and the left arrow as next.
            MenuAction.GotoNextSection.setLabelAndAccelerator(messages.getString("Goto_Prev_Section"), cmdCtrlKey + "+" + messages.getString("Right_Arrow"));
            MenuAction.GotoPrevSection.setLabelAndAccelerator(messages.getString("Goto_Next_Section"), cmdCtrlKey + "+" + messages.getString("Left_Arrow"));
            MenuAction.GotoNextPage.setLabelAndAccelerator(messages.getString("Goto_Prev_Page"), messages.getString("Right_Arrow"));
            MenuAction.GotoPrevPage.setLabelAndAccelerator(messages.getString("Goto_Next_Page"), messages.getString("Left_Arrow"));
            // For page turning the label stays and the arrow swaps, so Next_Page shows the left
            // arrow.
            MenuAction.NextPage.setLabelAndAccelerator(messages.getString("Next_Page"), messages.getString("Left_Arrow"));
            MenuAction.PrevPage.setLabelAndAccelerator(messages.getString("Prev_Page"), messages.getString("Right_Arrow"));
            // The key codes change along with the text. NextPage takes the left arrow and
            // request 8, which swaps the default 7 and 8 pairing.
            MenuAction.NextPage.setKeyCodes(SWT.ARROW_LEFT, 8);
            MenuAction.PrevPage.setKeyCodes(SWT.ARROW_RIGHT, 7);
        }
        else
        {
            // The left-to-right branch writes the same pairings the constructors and reloadText
            // use.
            MenuAction.GotoNextSection.setLabelAndAccelerator(messages.getString("Goto_Next_Section"), cmdCtrlKey + "+" + messages.getString("Right_Arrow"));
            MenuAction.GotoPrevSection.setLabelAndAccelerator(messages.getString("Goto_Prev_Section"), cmdCtrlKey + "+" + messages.getString("Left_Arrow"));
            MenuAction.GotoNextPage.setLabelAndAccelerator(messages.getString("Goto_Next_Page"), messages.getString("Right_Arrow"));
            MenuAction.GotoPrevPage.setLabelAndAccelerator(messages.getString("Goto_Prev_Page"), messages.getString("Left_Arrow"));
            MenuAction.NextPage.setLabelAndAccelerator(messages.getString("Next_Page"), messages.getString("Right_Arrow"));
            MenuAction.PrevPage.setLabelAndAccelerator(messages.getString("Prev_Page"), messages.getString("Left_Arrow"));
            // Back to the constructor's pairing: right arrow with request 7, left arrow with
            // request 8.
            MenuAction.NextPage.setKeyCodes(SWT.ARROW_RIGHT, 7);
            MenuAction.PrevPage.setKeyCodes(SWT.ARROW_LEFT, 8);
        }
    }

    /**
     * Ints are autoboxed into the Integer fields, so after this call both values are non-null.
     */
    private void setKeyCodes(int keyCode, int requestId) {
        this.keyCode = keyCode;
        this.requestId = requestId;
    }
}
