/*
 * Holds each menu entry and keyboard binding as a shared immutable value: a label, the shortcut
 * text shown to the user, an optional SWT accelerator code and an optional icon index. All command
 * constants are created during class initialisation and read the platform from PlatformLoader, so
 * the platform must already be available when this class is first touched. cmdCtrlKey is declared
 * above the command fields, which makes Java initialise it first; if it were moved below them,
 * every shortcut built from it would begin with "null". showShortcutTable reads the label and
 * shortcut of a fixed list of these commands into a two-column dialog table.
 */
package com.amazon.epub.reader;

import com.amazon.epub.reader.plat.PlatformLoader;
import com.amazon.epub.reader.toolbar.ShellDialog;

import net.miginfocom.swt.MigLayout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * The menu model.
 */
public class MenuCommand {
	// Stores the full menu text
	private final String label;

	// Stores the shortcut text shown to the user
	private final String shortcut;
	// Stores the SWT accelerator
	private final Integer keyCode;
	/**
	 * Null when the command has no icon; the value is passed through unchanged to callers.
	 */
	private final Integer iconIndex;

	// cache PlatformBase.cmdCtrlKey
	static String cmdCtrlKey = PlatformLoader.getPlatform().getCmdCtrlKey();
	
	/**
	 * The shorter constructors delegate to the four-argument one, filling each missing shortcut,
	 * accelerator or icon with null.
	 */
	public MenuCommand(String label) {
		this(label, null, null, null);
	}

	public MenuCommand(String label, String shortcut) {
		this(label, shortcut, null, null);
	}

	public MenuCommand(String label, String shortcut, Integer accelerator) {
		this(label, shortcut, accelerator, null);
	}

	/**
	 * No argument is checked; a null label makes both display methods produce the text "null"
	 * through string concatenation.
	 */
	public MenuCommand(String label, String shortcut, Integer accelerator,
			Integer iconIndex) {
		this.label = label;
		this.shortcut = shortcut;
		this.keyCode = accelerator;
		this.iconIndex = iconIndex;
	}

	/**
	 * A tab separates the label from the shortcut, which SWT menu items show as right-aligned
	 * accelerator text; for example, label "Open Book" with shortcut "Ctrl+O" gives "Open
	 * Book\tCtrl+O".
	 */
	public String getDisplayText() {
		if (shortcut != null) {
			return label + "\t" + shortcut;
		}

		return label;
	}

	/**
	 * Used for tooltips; for example, "Go Back" with shortcut "Ctrl+B" gives "Go Back (Ctrl+B)",
	 * and a command without a shortcut returns only its label.
	 */
	public String getLabelWithShortcut() {
		if (shortcut != null) {
			return label + " (" + shortcut + ")";
		}

		return label;
	}

	public String getLabel() {
		return label;
	}

	public String getShortcut() {
		return shortcut;
	}

	/**
	 * Null for commands that carry only display text, such as every command in the keybindings
	 * group below.
	 */
	public Integer getKeyCode() {
		return keyCode;
	}

	public Integer getIconIndex() {
		return iconIndex;
	}

	// =======================
	// Commands
	// =======================
	// File Menu
	public static final MenuCommand fileMenu = new MenuCommand("&File");
	/**
	 * SWT modifier constants are high bit flags that never overlap character codes, so adding 'O'
	 * to MOD1 gives the same value as a bitwise OR.
	 */
	public static final MenuCommand openBook = new MenuCommand("Open Book",
			cmdCtrlKey + "+O", SWT.MOD1 + 'O');
	public static final MenuCommand openRecent = new MenuCommand("Open Recent");
	public static final MenuCommand clearList = new MenuCommand("Clear List");
	public static final MenuCommand closeBook = new MenuCommand("Close Book",
			cmdCtrlKey + "+W", SWT.MOD1 + 'W');

	public static final MenuCommand exit = new MenuCommand("Exit", cmdCtrlKey
			+ "+X", SWT.MOD1 + 'X');

	// View Menu
	public static final MenuCommand viewMenu = new MenuCommand("&View");
	public static final MenuCommand ncxView = new MenuCommand("NCX View",
			cmdCtrlKey + "+N", SWT.MOD1 + 'N', Integer.valueOf(22));
	/**
	 * The label is built once from the platform at class-initialisation time and does not change
	 * for the rest of the run.
	 */
	public static final MenuCommand openInKindle = new MenuCommand("Open in "
			+ PlatformLoader.getPlatform().getKindleForPlatformString());

	// Go To Menu
	public static final MenuCommand goToMenu = new MenuCommand("&Go to");
	public static final MenuCommand location = new MenuCommand("Location",
			cmdCtrlKey + "+L", SWT.MOD1 + 'L');
	public static final MenuCommand startReadingLocation = new MenuCommand(
			"Start Reading Location");
	public static final MenuCommand tableOfContents = new MenuCommand(
			"Table of Contents", cmdCtrlKey + "+T", SWT.MOD1 + 'T',
			Integer.valueOf(3));
	public static final MenuCommand cover = new MenuCommand("Cover", cmdCtrlKey + "+R", SWT.MOD1 + 'R', 4);
	/**
	 * The accelerator is a bare SWT key code with no modifier, so the arrow key on its own
	 * triggers it.
	 */
	public static final MenuCommand nextPage = new MenuCommand("Next Page",
			"Right Arrow", Integer.valueOf(SWT.ARROW_RIGHT), Integer.valueOf(7));
	public static final MenuCommand prevPage = new MenuCommand("Prev Page",
			"Left Arrow", Integer.valueOf(SWT.ARROW_LEFT), Integer.valueOf(8));
	public static final MenuCommand prevImage = new MenuCommand("Prev Image", "F3", Integer.valueOf(SWT.F3));
	public static final MenuCommand nextImage = new MenuCommand("Next Image", "F4", Integer.valueOf(SWT.F4));
	public static final MenuCommand beginning = new MenuCommand("Beginning", cmdCtrlKey + "+S", SWT.MOD1 + 'S', Integer.valueOf(1));
	/**
	 * MOD2 is Shift in SWT, so this accelerator matches the "+Shift+A" text shown to the user.
	 */
	public static final MenuCommand autoFlip = new MenuCommand("Auto Flip", cmdCtrlKey + "+Shift+A", SWT.MOD1 + SWT.MOD2 + 'A', Integer.valueOf(6));
	public static final MenuCommand searchWord = new MenuCommand("Search Word", cmdCtrlKey + "+F", SWT.MOD1 + 'F');

	// Devices Menu
	public static final MenuCommand devicesMenu = new MenuCommand("&Devices");

	// Help Menu
	public static final MenuCommand helpMenu = new MenuCommand("&Help");
	public static final MenuCommand sendFeedback = new MenuCommand(
			"Send Feedback");
	public static final MenuCommand keyboardShortcuts = new MenuCommand(
			"Keyboard Shortcuts", cmdCtrlKey + "+K", SWT.MOD1 + 'K');
	public static final MenuCommand publishingGuidelines = new MenuCommand(
			"Open Kindle Publishing Guidelines");
	public static final MenuCommand aboutPreviewer = new MenuCommand(
			"About Kindle Previewer");
	public static final MenuCommand previewerHelp = new MenuCommand(
			"Kindle Previewer Help", "F1", Integer.valueOf(SWT.F1));
	
	// Utilities Menu
	public static final MenuCommand utilitiesMenu = new MenuCommand("&Utilities");
	public static final MenuCommand setFfmpegPath = new MenuCommand("Set FFmpeg path");
	public static final MenuCommand transcodeAutomatically = new MenuCommand("Transcode Automatically");
	public static final MenuCommand transcodeStatus = new MenuCommand("Transcode Status", cmdCtrlKey + "+Shift+T", SWT.MOD1 + SWT.MOD2 + 'T');

	// Keybindings for Keyboard Events
	public static final MenuCommand gotoNextSection = new MenuCommand(
			"Goto Next Section", cmdCtrlKey + "+Right Arrow");
	public static final MenuCommand gotoPrevSection = new MenuCommand(
			"Goto Prev Section", cmdCtrlKey + "+Left Arrow");
	public static final MenuCommand gotoNextPage = new MenuCommand(
			"Goto Next Page", "Right Arrow");
	public static final MenuCommand gotoPrevPage = new MenuCommand(
			"Goto Prev Page", "Left Arrow");
	public static final MenuCommand goBack = new MenuCommand("Go Back",
			cmdCtrlKey + "+B");
	public static final MenuCommand setFont = new MenuCommand("Set Font",
			cmdCtrlKey + "+Font size");
	public static final MenuCommand rotateScreen = new MenuCommand(
			"Rotate Screen", cmdCtrlKey + "+Shift+R");
	public static final MenuCommand copyFilePosition = new MenuCommand(
			"Copy File Position", cmdCtrlKey + "+P");
	public static final MenuCommand copyUserLocation = new MenuCommand("Copy User Location", cmdCtrlKey + "+U");
	
	public static final MenuCommand gotoFirstPage = new MenuCommand(
			"Goto First Page", cmdCtrlKey + "+Shift+F");


	/**
	 * Pops up the keyboard shortcut table as a modal dialog.
	 */
	public static void showShortcutTable(final Shell parentShell) {
		// An anonymous ShellDialog fills its shell in buildContent, and show then opens it over
		// parentShell.
		new ShellDialog() {

			@Override
			protected void buildContent(final Shell shell) {

				shell.setText("Keyboard Shortcut Table");
				final MigLayout layout = new MigLayout();
				shell.setLayout(layout);
				// The "fill" constraint lets the layout take all of the shell's available space.
				layout.setLayoutConstraints("fill");

				// Create the table
				final Table table = new Table(shell, SWT.NONE);
				table.setHeaderVisible(true);
				table.setLinesVisible(true);

				final TableColumn[] column = new TableColumn[2];

				column[0] = new TableColumn(table, SWT.NONE);
				column[0].setText("Shortcut");

				column[1] = new TableColumn(table, SWT.NONE);
				column[1].setText("Key");

				// Array order is the order of the table rows. Each entry must have non-null
				// shortcut text, because SWT's TableItem.setText rejects null; all 23 entries
				// listed here have one.
				final MenuCommand[] cmds = { 
						keyboardShortcuts, 
						gotoNextPage,
						gotoPrevPage,
						gotoNextSection,
						gotoPrevSection,
						beginning,
						location,
						ncxView,
						tableOfContents,
						cover,
						goBack,
						setFont,
						rotateScreen, 
						openBook,
						closeBook,
						copyFilePosition,
						copyUserLocation,
						gotoFirstPage,
						searchWord,
						autoFlip,
						prevImage,
						nextImage,
						transcodeStatus
						};

				for (int i = 0; i < cmds.length; i++) {
					final TableItem item = new TableItem(table, SWT.NONE);
					item.setText(0, cmds[i].getLabel());
					item.setText(1, cmds[i].getShortcut());
				}

				// Left-align the key column
				column[1].setAlignment(SWT.LEFT);
				// The columns are packed after the rows are added, so each one sizes to its widest
				// text.
				column[0].pack();
				column[1].pack();

				// Packing the shell after the columns makes the dialog fit the finished table.
				shell.pack();
				shell.layout();
			}

		}.show(parentShell, false);
	}
}
