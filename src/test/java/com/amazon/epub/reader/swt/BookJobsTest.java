package com.amazon.epub.reader.swt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.amazon.dalvilix.common.reader.KindleDevices;
import com.amazon.dalvilix.common.reader.ReaderView;
import com.amazon.epub.reader.Main;
import com.amazon.epub.reader.MenuAction;

/**
 * The book jobs of the running program (needs a display, e.g. under xvfb-run), on a small MOBI 7
 * book (src/test/resources/picture.mobi, made by calibre from an OPF: a cover, an image, two
 * chapters in its NCX, a guide with the table of contents and where reading starts, at 5318 in
 * chapter two). The program starts with the book on its command line, on the Kindle E-Reader
 * device (the default device the home panel saves).
 */
class BookJobsTest {

    private static final int START_READING = 5318;
    private static final int TOC_PAGE = 8693;
    private static final int IMAGE = 2783;

    private static Thread ui;
    private static Display display;
    private static Shell shell;
    private static ReaderViewComposite composite;
    private static String book;
    private static boolean openedFromCommandLine;
    private static String firstTitle;
    private static boolean firstOnStartReading;
    private static final File state = new File(System.getProperty("user.dir"), "previewerstate.properties");
    private static Path savedState;

    @BeforeAll
    static void startProgramWithABook() throws Exception {
        book = new File(BookJobsTest.class.getResource("/picture.mobi").toURI()).getPath();
        if (state.exists()) {
            savedState = Files.copy(state.toPath(), Files.createTempFile("previewerstate", ".properties"),
                    StandardCopyOption.REPLACE_EXISTING);
        }
        // Kindle Paperwhite (the fourth device of the home panel's list) opens books by default
        Files.write(state.toPath(), "DEFAULT_DEVICE_MODE=3\n".getBytes());
        ui = new Thread(() -> Main.main(new String[] {book}), "ui");
        ui.setDaemon(true);
        ui.start();
        for (int i = 0; i < 300 && !openedFromCommandLine; i++) {
            Thread.sleep(200);
            display = Display.findDisplay(ui);
            if (display != null) {
                display.syncExec(() -> {
                    for (Shell s : display.getShells()) {
                        if (s.isVisible() && s.getMenuBar() != null) {
                            shell = s;
                            composite = find(s, ReaderViewComposite.class);
                            openedFromCommandLine = composite != null && composite.hasBookOpen();
                        }
                    }
                });
            }
        }
        assertNotNull(composite, "no reader window");
        firstTitle = ui(() -> shell.getText());
        firstOnStartReading = onPageOf(START_READING);
    }

    @AfterAll
    static void exitProgram() throws Exception {
        display.asyncExec(() -> select(item("File", MenuAction.Exit.getLabel())));
        ui.join(30000);
        if (savedState != null) {
            Files.move(savedState, state.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } else {
            Files.deleteIfExists(state.toPath());
        }
    }

    private static <T extends Control> T find(Control control, Class<T> type) {
        if (type.isInstance(control) && control.isVisible()) {
            return type.cast(control);
        }
        if (control instanceof org.eclipse.swt.widgets.Composite) {
            for (Control child : ((org.eclipse.swt.widgets.Composite) control).getChildren()) {
                T found = find(child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static <T> T ui(Callable<T> job) {
        List<T> result = new ArrayList<T>();
        display.syncExec(() -> {
            try {
                result.add(job.call());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        return result.get(0);
    }

    /** The menu item under the menu bar at these labels (each the start of an item's text). */
    private static MenuItem item(String... labels) {
        Menu menu = shell.getMenuBar();
        MenuItem found = null;
        for (String label : labels) {
            found = null;
            for (MenuItem item : menu.getItems()) {
                if (found == null && item.getText().replace("&", "").startsWith(label)) {
                    found = item;
                }
            }
            assertNotNull(found, "no menu item " + label);
            menu = found.getMenu();
        }
        return found;
    }

    private static Object select(MenuItem item) {
        item.notifyListeners(SWT.Selection, new Event());
        return null;
    }

    private static Object press(Control control, int stateMask, int keyCode) {
        Event key = new Event();
        key.stateMask = stateMask;
        key.keyCode = keyCode;
        control.notifyListeners(SWT.KeyDown, key);
        return null;
    }

    private static Shell dialog(String title) {
        for (Shell s : display.getShells()) {
            if (s.isVisible() && title.equals(s.getText())) {
                return s;
            }
        }
        return null;
    }

    private static ReaderView view() {
        return composite.getCurrentBookView();
    }

    /** Whether the current page holds a book position. */
    private static boolean onPageOf(int position) {
        return ui(() -> view().getCurrentPageIndex() <= position && position <= view().getPageWidth());
    }

    private static void openOnEReader() {
        ui(() -> {
            composite.setSkin(KindleDevices.kindlePaperwhite);
            composite.swtReader.createBookOpener().openBook(book);
            return null;
        });
    }

    @Test
    void theBookOnTheCommandLineOpensWhereReadingStarts() {
        assertTrue(openedFromCommandLine);
        assertTrue(firstTitle.endsWith(" - Picture Book"), firstTitle);
        assertTrue(firstOnStartReading);
    }

    @Test
    void goToMenuMovesThroughTheBookAndGoBackReturns() {
        openOnEReader();
        ui(() -> press(composite.bookView, SWT.MOD1 | SWT.MOD2, 'f')); // First Page
        assertEquals(0, (int) ui(() -> view().getCurrentPageIndex()));
        ui(() -> select(item("Go to", "Table of Contents")));
        assertTrue(onPageOf(TOC_PAGE));
        ui(() -> select(item("Go to", "End")));
        assertFalse(ui(() -> view().isOpen()));
        ui(() -> select(item("Go to", "Start"))); // the guide's reference
        assertTrue(onPageOf(START_READING));
        ui(() -> select(item("Go to", "Cover")));
        assertEquals(PageCanvas.DisplayMode.COVER_IMAGE, composite.bookView.displayMode);
        ui(() -> select(item("Go to", "Beginning")));
        assertTrue(onPageOf(START_READING));
        // Go Back (toolbar): the cover, then the guide's page, then the end
        ui(() -> {
            composite.sendRequest(2);
            return null;
        });
        assertEquals(PageCanvas.DisplayMode.COVER_IMAGE, composite.bookView.displayMode);
        ui(() -> press(composite.bookView, SWT.MOD1, 'b'));
        assertTrue(onPageOf(START_READING));
        ui(() -> press(composite.bookView, SWT.MOD1, 'b'));
        assertFalse(ui(() -> view().isOpen()));
    }

    @Test
    void locationDialogGoesToAUserLocation() {
        openOnEReader();
        ui(() -> select(item("Go to", "Location")));
        Shell location = ui(() -> dialog(SWTReader.getKprMessages().getString("go_to_location")));
        assertNotNull(location);
        ui(() -> {
            find(location, Text.class).setText("30");
            find(location, Button.class).notifyListeners(SWT.Selection, new Event()); // Go
            return null;
        });
        assertTrue(onPageOf(ui(() -> view().getChapterEnd(30))));
    }

    @Test
    void ncxViewAndSectionButtonsFollowTheTableOfContents() {
        openOnEReader();
        ui(() -> select(item("View", "NCX View")));
        Tree ncx = ui(() -> find(composite.tocView, Tree.class));
        assertEquals(List.of("Chapter One", "Chapter Two"), ui(() -> {
            List<String> labels = new ArrayList<String>();
            for (TreeItem entry : ncx.getItems()) {
                labels.add(entry.getText());
            }
            return labels;
        }));
        ui(() -> {
            Event chosen = new Event();
            chosen.item = ncx.getItem(0);
            ncx.notifyListeners(SWT.DefaultSelection, chosen);
            return null;
        });
        assertTrue(onPageOf(167));
        ui(() -> press(composite.bookView, SWT.MOD1, SWT.ARROW_RIGHT)); // Next Section
        assertTrue(onPageOf(START_READING));
        ui(() -> press(composite.bookView, SWT.MOD1, SWT.ARROW_LEFT)); // Previous Section
        assertTrue(onPageOf(167));
    }

    @Test
    void bookInformationShowsTheBooksDetails() {
        openOnEReader();
        ui(() -> select(item("View", "Book Information")));
        List<String> rows = ui(() -> {
            List<String> texts = new ArrayList<String>();
            for (TableItem row : find(dialog(SWTReader.getKprMessages().getString("Book_Information")), Table.class).getItems()) {
                texts.add(row.getText(0) + ": " + row.getText(1));
            }
            return texts;
        });
        String yes = SWTReader.getKprMessages().getString("specified");
        assertEquals(List.of("Title: Picture Book", "File Format: Mobi", "Content Language: en", "Cover: " + yes,
                "Table Of Contents: " + yes, "NCX: " + yes, "Start Reading: " + yes), rows);
    }

    @Test
    void searchListsTheMatchesAndShowsTheChosenOne() throws Exception {
        openOnEReader();
        // the Kindle (Keyboard) button of the device bar; search is not offered on the Paperwhite
        ui(() -> {
            ((ToolBar) shell.getChildren()[2]).getItem(2).notifyListeners(SWT.Selection, new Event());
            return null;
        });
        assertEquals(KindleDevices.kindleKeyboard, composite.getSkin());
        for (int i = 0; i < 100 && !ui(() -> view().isFixedLayout()); i++) {
            Thread.sleep(100); // the search index is being built
        }
        ui(() -> select(item("Go to", "Search")));
        ui(() -> {
            Shell search = dialog(SWTReader.getKprMessages().getString("search"));
            find(search, Text.class).setText("windmill");
            for (Control c : search.getChildren()) {
                if (c instanceof Button && ((Button) c).getText().equals(SWTReader.getKprMessages().getString("search"))) {
                    c.notifyListeners(SWT.Selection, new Event());
                }
            }
            return null;
        });
        Tree results = ui(() -> find(composite.searchResultsView, Tree.class));
        TreeItem match = ui(() -> results.getItem(0).getItem(0));
        assertEquals("The second chapter begins near a windmill.", ui(() -> match.getText(1).trim()));
        ui(() -> {
            Event chosen = new Event();
            chosen.item = match;
            results.notifyListeners(SWT.DefaultSelection, chosen);
            return null;
        });
        assertTrue(ui(() -> composite.bookView.isVisible()));
        assertTrue(onPageOf(ui(() -> (Integer) match.getData("LocationInBook"))));
        // Next Image (F4) then goes to the image's page, Previous Image finds none before it
        ui(() -> press(composite.bookView, SWT.MOD1 | SWT.MOD2, 'f'));
        ui(() -> select(item("Go to", "Next Image")));
        assertTrue(onPageOf(IMAGE));
    }

    @Test
    void autoFlipTurnsThePages() throws Exception {
        openOnEReader();
        ui(() -> press(composite.bookView, SWT.MOD1 | SWT.MOD2, 'f'));
        ui(() -> select(item("Go to", "Auto Flip")));
        Shell flip = ui(() -> dialog(SWTReader.getKprMessages().getString("Auto_Flip")));
        ui(() -> {
            Scale speed = find(flip, Scale.class);
            speed.setSelection(speed.getMaximum());
            speed.notifyListeners(SWT.Selection, new Event());
            flip.getDefaultButton().notifyListeners(SWT.Selection, new Event()); // play
            return null;
        });
        for (int i = 0; i < 100 && ui(() -> view().getCurrentPageIndex()) == 0; i++) {
            Thread.sleep(100);
        }
        ui(() -> {
            flip.close();
            return null;
        });
        assertTrue(ui(() -> view().getCurrentPageIndex()) > 0);
    }

    @Test
    void devicesScaleRotateAndFontSizeChangeThePages() {
        openOnEReader();
        int zoom = ui(() -> composite.getSkin().getCurrentZoom());
        ui(() -> press(composite.bookView, 0, SWT.F6)); // Scale Up
        assertTrue(ui(() -> composite.getSkin().getCurrentZoom()) > zoom);
        ui(() -> press(composite.bookView, 0, SWT.F5)); // Scale Down
        assertEquals(zoom, (int) ui(() -> composite.getSkin().getCurrentZoom()));
        int pages = ui(() -> view().getTotalPages());
        ui(() -> press(composite.bookView, SWT.MOD1, '5'));
        assertTrue(ui(() -> view().getTotalPages()) > pages);
        ui(() -> press(composite.bookView, SWT.MOD1, '3'));
        assertEquals("Baskerville", chooseFontFamily(2)); // in the font size button's menu
        chooseFontFamily(0);
        ui(() -> press(composite.bookView, 0, '\t')); // the next E-Reader device
        assertEquals(KindleDevices.kindleKeyboard, composite.getSkin());
        ui(() -> press(composite.bookView, SWT.MOD1 | SWT.MOD2, 'r')); // Rotate
        assertTrue(ui(() -> composite.isPortrait()));
        ui(() -> press(composite.bookView, SWT.MOD1 | SWT.MOD2, 'r'));
        ui(() -> press(composite.bookView, 0, '\t'));
        assertEquals(KindleDevices.kindleDx, composite.getSkin());
        ui(() -> press(composite.bookView, 0, SWT.ARROW_DOWN)); // Scroll Down: the DX is taller than its window
        assertTrue(ui(() -> composite.scroller.getOrigin().y) > 0);
        ui(() -> press(composite.bookView, 0, SWT.ARROW_UP));
        assertEquals(0, (int) ui(() -> composite.scroller.getOrigin().y));
        assertTrue(ui(() -> item("Devices", "Kindle E-Reader").getSelection()));
        assertFalse(ui(() -> item("Devices", "Kindle Fire").getEnabled())); // no tablet renderer here
    }

    private static String chooseFontFamily(int index) {
        return ui(() -> {
            java.lang.reflect.Field menu = ReaderToolBar2.class.getDeclaredField("fontSizeMenu");
            menu.setAccessible(true);
            MenuItem family = ((Menu) menu.get(composite.swtReader.toolBar)).getItem(1).getMenu().getItem(index);
            family.setSelection(true);
            select(family);
            return view().getTitle();
        });
    }

    @Test
    void copyPositionsPutTheLocationOnTheClipboard() {
        openOnEReader();
        ui(() -> press(composite.bookView, SWT.MOD1, 'u')); // Copy User Location
        String copied = ui(() -> (String) new Clipboard(display).getContents(TextTransfer.getInstance()));
        assertTrue(copied.matches("Picture Book\t\t\\w+ \\w+.*"), copied);
    }

    @Test
    void openInOnLinuxSaysNoLocalReaderIsAvailable() {
        openOnEReader();
        ui(() -> select(item("View", "Open in")));
        List<String> texts = ui(() -> {
            List<String> labels = new ArrayList<String>();
            for (Shell s : display.getShells()) {
                Text label = s.isVisible() && s.getParent() == shell ? find(s, Text.class) : null;
                if (label != null) {
                    labels.add(label.getText());
                    s.close();
                }
            }
            return labels;
        });
        assertTrue(texts.contains(SWTReader.getKprMessages().getString("native_reader_not_available_linux")), texts.toString());
        assertTrue(ui(() -> shell.isVisible()));
    }

    @Test
    void closeBookReturnsToTheHomePanel() {
        openOnEReader();
        ui(() -> select(item("File", "Close Book")));
        assertFalse(ui(() -> composite.hasBookOpen()));
        assertTrue(ui(() -> composite.startView.isVisible()));
        assertFalse(ui(() -> item("File", "Close Book").getEnabled()));
        assertFalse(ui(() -> item("Go to").getEnabled()));
    }

    @Test
    void openRecentReopensABookAndClearListEmptiesIt() {
        openOnEReader();
        List<String> recent = BookOpener.getRecentBooks();
        ui(() -> select(item("File", "Close Book")));
        ui(() -> select(item("File", "Open Recent", book)));
        assertTrue(ui(() -> composite.hasBookOpen()));
        ui(() -> select(item("File", "Open Recent", "Clear List")));
        assertEquals(0, (int) ui(() -> BookOpener.getRecentBooks().size()));
        assertFalse(ui(() -> item("File", "Open Recent").getEnabled()));
        for (int i = recent.size() - 1; i >= 0; i--) {
            BookOpener.addRecentBook(recent.get(i));
        }
    }

    @Test
    void aBookDroppedOnTheWindowOpens() throws Exception {
        ui(() -> select(item("File", "Close Book")));
        ui(() -> {
            DropTarget target = (DropTarget) shell.getData(DND.DROP_TARGET_KEY);
            Class<?> dndEvent = Class.forName("org.eclipse.swt.dnd.DNDEvent");
            java.lang.reflect.Constructor<?> make = dndEvent.getDeclaredConstructor();
            make.setAccessible(true);
            Event event = (Event) make.newInstance();
            event.widget = target;
            event.data = new String[] {book};
            java.lang.reflect.Field dataType = dndEvent.getDeclaredField("dataType");
            dataType.setAccessible(true);
            dataType.set(event, FileTransfer.getInstance().getSupportedTypes()[0]);
            java.lang.reflect.Constructor<DropTargetEvent> wrap = DropTargetEvent.class.getDeclaredConstructor(dndEvent);
            wrap.setAccessible(true);
            target.getDropListeners()[0].drop(wrap.newInstance(event));
            return null;
        });
        assertTrue(ui(() -> composite.hasBookOpen()));
        assertTrue(ui(() -> shell.getText()).endsWith(" - Picture Book"));
    }
}
