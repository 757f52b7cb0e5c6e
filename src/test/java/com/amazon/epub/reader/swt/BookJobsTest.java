package com.amazon.epub.reader.swt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.amazon.dalvilix.common.font.FontFactory;
import com.amazon.dalvilix.common.reader.KindleDevices;
import com.amazon.dalvilix.common.reader.ReaderPageBase;
import com.amazon.dalvilix.common.reader.ReaderView;
import com.amazon.epub.reader.MenuAction;
import com.amazon.epub.reader.Program;
import com.dalvilix.amazon.system.drawing.Font2;
import com.dalvilix.amazon.system.drawing.Size;

/**
 * The book jobs of the running program (needs a display, e.g. under xvfb-run), on a small MOBI 7
 * book (src/test/resources/picture.mobi, made by calibre from an OPF: a cover, an image, two
 * chapters in its NCX, a guide with the table of contents and where reading starts, at 5318 in
 * chapter two). The program starts with the book on its command line; the home panel's saved
 * default device is the Kindle Paperwhite, a Kindle E-Reader device, on which each test opens it.
 * The NCX's and the pictures' tests open src/test/resources/chapters.mobi, made by
 * calibre's ebook-convert (`ebook-convert chapters.html chapters.mobi --title Chapters`) from an
 * HTML file of three chapters (an h1 "Chapter One", "Two" and "Three" each, and two paragraphs of
 * words) with a picture in each of the first two: a plain red PNG of 200 by 100 pixels and a blue
 * one of 160 by 120. Its NCX gives each chapter the position of the page break before its heading.
 */
class BookJobsTest {

    private static final Path state = Path.of(System.getProperty("user.dir"), "previewerstate.properties");
    private static byte[] savedState;
    private static Program program;
    private static ReaderViewComposite composite;
    private static String book;
    private static String chapters;
    private static String firstTitle;
    private static String firstLineOnStart;

    @BeforeAll
    static void startProgramWithABook() throws Exception {
        book = new File(BookJobsTest.class.getResource("/picture.mobi").toURI()).getPath();
        chapters = new File(BookJobsTest.class.getResource("/chapters.mobi").toURI()).getPath();
        savedState = Files.exists(state) ? Files.readAllBytes(state) : null;
        // the Kindle Paperwhite, the fourth device of the home panel's list
        Files.write(state, "DEFAULT_DEVICE_MODE=3\n".getBytes());
        program = Program.start(book);
        composite = program.waitFor(() -> {
            ReaderViewComposite found = Program.all(program.window, ReaderViewComposite.class).get(0);
            return found.hasBookOpen() ? found : null;
        });
        assertNotNull(composite, "the book on the command line did not open");
        firstTitle = on(() -> program.window.getText());
        firstLineOnStart = firstLine();
    }

    @AfterAll
    static void exitProgram() throws Exception {
        program.exit();
        if (savedState != null) {
            Files.write(state, savedState);
        } else {
            Files.deleteIfExists(state);
        }
    }

    private static <T> T on(Supplier<T> code) {
        return program.on(code);
    }

    private static void run(Runnable code) {
        program.run(code);
    }

    private static <T> T find(Control control, Class<T> type) {
        return Program.all(control, type).get(0);
    }

    /** The item of the window's menu along the path: menu actions, or the start of an item's text. */
    private static MenuItem item(Object... path) {
        MenuItem found = null;
        Menu menu = program.window.getMenuBar();
        for (Object step : path) {
            String text = step instanceof MenuAction ? ((MenuAction) step).toMenuString() : (String) step;
            found = null;
            for (MenuItem item : menu.getItems()) {
                if (found == null && item.getText().startsWith(text)) {
                    found = item;
                }
            }
            assertNotNull(found, "no menu item " + text);
            menu = found.getMenu();
        }
        return found;
    }

    /** Chooses the item of the window's menu, as a click does. */
    private static void select(Object... path) {
        run(() -> item(path).notifyListeners(SWT.Selection, new Event()));
    }

    /** Presses the key with the modifiers on the book's page. */
    private static void press(int stateMask, int keyCode) {
        run(() -> keyDown(stateMask, keyCode));
    }

    /** The key as the book's view gets it, on the UI thread. */
    private static void keyDown(int stateMask, int keyCode) {
        Event key = new Event();
        key.stateMask = stateMask;
        key.keyCode = keyCode;
        composite.bookView.notifyListeners(SWT.KeyDown, key);
    }

    private static void click(Widget control) {
        run(() -> control.notifyListeners(SWT.Selection, new Event()));
    }

    /** The dialog on show with the title of the message key. */
    private static Shell dialog(String titleKey) {
        Shell found = program.dialog(titleKey);
        assertNotNull(found, "no dialog " + titleKey);
        return found;
    }

    /** Go to > Auto Flip, with its speed set to the fastest. */
    private static Shell autoFlipAtFullSpeed() {
        select(MenuAction.GoToMenu, MenuAction.AutoFlip);
        Shell flip = dialog("Auto_Flip");
        run(() -> {
            Scale speed = find(flip, Scale.class);
            speed.setSelection(speed.getMaximum());
            speed.notifyListeners(SWT.Selection, new Event());
        });
        return flip;
    }

    private static ReaderView view() {
        return composite.getCurrentBookView();
    }

    /** Whether the current page, from its first to its last position, holds the book position. */
    private static boolean onPageOf(int position) {
        return on(() -> view().getCurrentStartPosition() <= position && position <= view().getCurrentEndPosition());
    }

    /** The current page's first text, as Copy User Location gives it: the program's snippet from the page's start. */
    private static String firstLine() {
        return on(() -> view().getSnippet(view().getCurrentStartPosition()));
    }

    /**
     * The grey of the picture on the current page, as the page canvas draws the page (before it
     * greys the whole page on an e-ink device): the colour of a run of 40 equal pixels that are not
     * the page's own (no text has one); -1 when none is drawn or it is not grey.
     */
    private static int pictureGrey() {
        return on(() -> {
            view().drawPage(composite.canvasDrawer);
            Size page = composite.getSkin().getMarginedSize(composite.isLandscape(), false);
            Image drawn = composite.canvasDrawer.createScaledImage(page.width, page.height, false);
            ImageData data = drawn.getImageData();
            drawn.dispose();
            composite.canvasDrawer.disposeBuffer();
            for (int y = 0; y < data.height; y++) {
                for (int x = 1, run = 0; x < data.width; x++) {
                    int pixel = data.getPixel(x, y);
                    run = pixel == data.getPixel(x - 1, y) && pixel != data.getPixel(0, 0) ? run + 1 : 0;
                    if (run == 40) {
                        RGB rgb = data.palette.getRGB(pixel);
                        return rgb.red == rgb.green && rgb.green == rgb.blue ? rgb.red : -1;
                    }
                }
            }
            return -1;
        });
    }

    private static void openOnEReader() {
        openOnEReader(book);
    }

    private static void openOnEReader(String path) {
        run(() -> {
            composite.setSkin(KindleDevices.kindlePaperwhite);
            composite.swtReader.createBookOpener().openBook(path);
        });
    }

    /** The value of the object's private field (the toolbars keep their menus and buttons there). */
    private static <T> T field(Object owner, String name, Class<T> type) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return type.cast(field.get(owner));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void theBookOnTheCommandLineOpensWhereReadingStarts() {
        assertTrue(firstTitle.endsWith(" - Picture Book"), firstTitle);
        assertTrue(firstLineOnStart.startsWith("Chapter Two"), firstLineOnStart);
    }

    @Test
    void goToMenuMovesThroughTheBookAndGoBackReturns() {
        openOnEReader();
        press(SWT.MOD1 | SWT.MOD2, 'f'); // First Page
        assertEquals(0, (int) on(() -> view().getCurrentStartPosition()));
        select(MenuAction.GoToMenu, MenuAction.TableOfContents);
        assertTrue(firstLine().startsWith("Table of Contents"), firstLine());
        select(MenuAction.GoToMenu, MenuAction.EndLocation);
        assertFalse(on(() -> view().canGoNext()), "a next page after the end");
        select(MenuAction.GoToMenu, "Start"); // the item of the book's guide reference "Start"
        assertTrue(firstLine().startsWith("Chapter Two"), firstLine());
        select(MenuAction.GoToMenu, MenuAction.Cover);
        assertEquals(PageCanvas.DisplayMode.COVER_IMAGE, composite.bookView.displayMode);
        select(MenuAction.GoToMenu, MenuAction.Beginning);
        assertTrue(firstLine().startsWith("Chapter Two"), firstLine());
        // Go Back, on the toolbar and by its key: the cover, then the guide's page, then the end
        click(on(() -> {
            for (ToolItem back : field(composite.swtReader.toolBar, "toolBar", ToolBar.class).getItems()) {
                if (MenuAction.GoBack.toDisplayString().equals(back.getToolTipText())) {
                    return back;
                }
            }
            return null;
        }));
        assertEquals(PageCanvas.DisplayMode.COVER_IMAGE, composite.bookView.displayMode);
        press(SWT.MOD1, 'b');
        assertTrue(firstLine().startsWith("Chapter Two"), firstLine());
        press(SWT.MOD1, 'b');
        assertFalse(on(() -> view().canGoNext()), "Go Back did not return to the end");
    }

    @Test
    void locationDialogGoesToAUserLocation() {
        openOnEReader();
        select(MenuAction.GoToMenu, MenuAction.Location);
        Shell location = dialog("go_to_location");
        run(() -> find(location, Text.class).setText("30"));
        click(on(() -> find(location, Button.class))); // Go
        assertTrue(onPageOf(on(() -> view().getPositionForLocation(30)))); // the position of location 30
    }

    @Test
    void ncxViewAndSectionKeysFollowTheTableOfContents() {
        openOnEReader(chapters);
        select(MenuAction.ViewMenu, MenuAction.NcxView);
        Tree ncx = on(() -> find(composite.tocView, Tree.class));
        assertEquals(List.of("Chapter One", "Chapter Two", "Chapter Three"), on(() -> {
            List<String> labels = new ArrayList<String>();
            for (TreeItem entry : ncx.getItems()) {
                labels.add(entry.getText());
            }
            return labels;
        }));
        choose(ncx, on(() -> ncx.getItem(2)));
        assertTrue(firstLine().startsWith("Chapter Three"), firstLine());
        choose(ncx, on(() -> ncx.getItem(0)));
        assertEquals(0, (int) on(() -> view().getCurrentStartPosition())); // the first page: chapter one
        press(SWT.MOD1, SWT.ARROW_RIGHT); // Next Section
        assertTrue(firstLine().startsWith("Chapter Two"), firstLine());
        press(SWT.MOD1, SWT.ARROW_RIGHT);
        assertTrue(firstLine().startsWith("Chapter Three"), firstLine());
        press(SWT.MOD1, SWT.ARROW_LEFT); // Previous Section
        assertTrue(firstLine().startsWith("Chapter Two"), firstLine());
    }

    @Test
    void sectionKeysOfAPeriodicalTurnToTheNextAndPreviousPage() throws Exception {
        // chapters.mobi as a periodical: its MOBI header (record 0, from offset 16) gives the type 257
        byte[] data = Files.readAllBytes(Path.of(chapters));
        ByteBuffer.wrap(data).putInt(ByteBuffer.wrap(data).getInt(78) + 24, 257);
        Path periodical = Files.write(Files.createTempFile("periodical", ".mobi"), data);
        try {
            // the e-reader's Mobi 7 reader, then the Kindle Fire's view
            for (ReaderPageBase skin : List.of(KindleDevices.kindlePaperwhite, KindleDevices.kindleFire)) {
                run(() -> {
                    composite.setSkin(skin);
                    composite.swtReader.createBookOpener().openBook(periodical.toString());
                });
                press(SWT.MOD1 | SWT.MOD2, 'f'); // First Page
                press(SWT.MOD1, SWT.ARROW_RIGHT); // Next Section
                int next = on(() -> view().getCurrentStartPosition());
                assertTrue(next > 0, skin.getName() + " did not leave the first page");
                press(SWT.MOD1, SWT.ARROW_RIGHT);
                assertTrue(on(() -> view().getCurrentStartPosition()) > next, skin.getName());
                press(SWT.MOD1, SWT.ARROW_LEFT); // Previous Section
                assertEquals(next, (int) on(() -> view().getCurrentStartPosition()), skin.getName());
            }
        } finally {
            Files.delete(periodical);
        }
    }

    /** Double-clicks the entry of the tree. */
    private static void choose(Tree tree, TreeItem entry) {
        run(() -> {
            Event chosen = new Event();
            chosen.item = entry;
            tree.notifyListeners(SWT.DefaultSelection, chosen);
        });
    }

    @Test
    void bookInformationShowsTheBooksDetails() {
        openOnEReader();
        String yes = SWTReader.getKprMessages().getString("specified");
        assertEquals(List.of("Title: Picture Book", "File Format: Mobi", "Content Language: en", "Cover: " + yes,
                "Table Of Contents: " + yes, "NCX: " + yes, "Start Reading: " + yes), bookInformation());
    }

    /** The rows of View > Book Information, label and value; closes the dialog. */
    private static List<String> bookInformation() {
        select(MenuAction.ViewMenu, MenuAction.BookInformation);
        Shell information = dialog("Book_Information");
        return on(() -> {
            List<String> texts = new ArrayList<String>();
            for (TableItem row : find(information, Table.class).getItems()) {
                texts.add(row.getText(0) + ": " + row.getText(1));
            }
            information.close();
            return texts;
        });
    }

    @Test
    void bookInformationOfAFixedLayoutKf8BookShowsItsLayoutOnTheFireAndThePaperwhite() throws Exception {
        // layout.mobi: a joint book whose EXTH records say fixed layout, comic, portrait, region magnification
        String layout = new File(BookJobsTest.class.getResource("/layout.mobi").toURI()).getPath();
        run(() -> {
            composite.setSkin(KindleDevices.kindleFire);
            composite.swtReader.createBookOpener().openBook(layout);
        });
        List<String> onTheFire = bookInformation();
        run(() -> composite.setSkin(KindleDevices.kindlePaperwhite));
        List<String> onThePaperwhite = bookInformation();
        for (List<String> rows : List.of(onTheFire, onThePaperwhite)) {
            assertEquals(List.of("Content Language: en", "Book Type: comic", "Fixed Layout: true",
                    "Orientation Lock: portrait", "Region Magnification: true"), rows.subList(2, 7));
        }
    }

    @Test
    void searchListsTheMatchesAndShowsTheChosenOne() throws Exception {
        openOnEReader();
        // the Kindle (Keyboard) button of the device bar, after the Kindle's and a separator:
        // search is not offered on the Paperwhite
        click(on(() -> field(composite.swtReader.navigationBar, "toolBar", ToolBar.class).getItem(2)));
        assertEquals(KindleDevices.kindleKeyboard, composite.getSkin());
        // the search index is built after the book opens (isSearchIndexReady: search can start)
        assertNotNull(program.waitFor(() -> view().isSearchIndexReady() ? true : null), "no search index");
        select(MenuAction.GoToMenu, MenuAction.SearchWord);
        Shell search = dialog("search");
        run(() -> find(search, Text.class).setText("windmill"));
        click(on(() -> {
            for (Button button : Program.all(search, Button.class)) {
                if (button.getText().equals(SWTReader.getKprMessages().getString("search"))) {
                    return button;
                }
            }
            return null;
        }));
        Tree results = on(() -> find(composite.searchResultsView, Tree.class));
        TreeItem match = on(() -> results.getItem(0).getItem(0));
        assertEquals("The second chapter begins near a windmill.", on(() -> match.getText(1).trim()));
        choose(results, match);
        assertTrue(on(() -> composite.bookView.isVisible()), "the page is not shown again");
        assertTrue(onPageOf(on(() -> (Integer) match.getData("LocationInBook"))));
    }

    @Test
    void nextAndPreviousImageFindTheBooksImage() {
        openOnEReader(chapters);
        press(0, '\t'); // the Kindle (Keyboard): the Paperwhite's menu has no image items
        press(SWT.MOD1 | SWT.MOD2, 'f');
        select(MenuAction.GoToMenu, MenuAction.NextImage); // the first, on the first page
        assertEquals(0, (int) on(() -> view().getCurrentStartPosition()));
        int first = pictureGrey();
        select(MenuAction.GoToMenu, MenuAction.NextImage);
        assertTrue(firstLine().startsWith("Chapter Two"), firstLine());
        int second = pictureGrey();
        assertTrue(first > 0 && first < 255 && second > 0 && second < 255 && first != second, first + ", " + second);
        select(MenuAction.GoToMenu, MenuAction.EndLocation);
        select(MenuAction.GoToMenu, MenuAction.PrevImage);
        assertTrue(firstLine().startsWith("Chapter Two"), firstLine());
        assertEquals(second, pictureGrey());
    }

    @Test
    void autoFlipTurnsThePages() throws Exception {
        openOnEReader();
        press(SWT.MOD1 | SWT.MOD2, 'f');
        Shell flip = autoFlipAtFullSpeed();
        click(on(() -> flip.getDefaultButton())); // play
        boolean turned = program.until(() -> view().getCurrentStartPosition() > 0);
        run(() -> flip.close());
        assertTrue(turned, "no page turned");
    }

    /** Backward from the book's end; a click on a radio button reports to both buttons, here the chosen one first. */
    @Test
    void autoFlipTurnsThePagesBack() throws Exception {
        openOnEReader();
        select(MenuAction.GoToMenu, MenuAction.EndLocation);
        int end = on(() -> view().getCurrentStartPosition());
        Shell flip = autoFlipAtFullSpeed();
        run(() -> {
            List<Button> radios = Program.all(flip, Button.class).stream()
                    .filter(b -> (b.getStyle() & SWT.RADIO) != 0).toList();
            String backward = SWTReader.getKprMessages().getString("backward");
            Button back = radios.stream().filter(b -> b.getText().equals(backward)).findFirst().get();
            Button forward = radios.get(radios.indexOf(back) - 1);
            forward.setSelection(false);
            back.setSelection(true);
            back.notifyListeners(SWT.Selection, new Event());
            forward.notifyListeners(SWT.Selection, new Event());
        });
        click(on(() -> flip.getDefaultButton())); // play
        boolean turned = program.until(() -> view().getCurrentStartPosition() < end);
        run(() -> flip.close());
        assertTrue(turned, "no page turned back");
    }

    @Test
    void devicesScaleRotateAndFontSizeChangeThePages() throws Exception {
        openOnEReader();
        int zoom = on(() -> composite.getSkin().getCurrentZoom());
        press(0, SWT.F6); // Scale Up
        assertTrue(on(() -> composite.getSkin().getCurrentZoom()) > zoom);
        press(0, SWT.F5); // Scale Down
        assertEquals(zoom, (int) on(() -> composite.getSkin().getCurrentZoom()));
        int pages = on(() -> view().getTotalPages());
        press(SWT.MOD1, '5'); // a larger font size
        assertTrue(on(() -> view().getTotalPages()) > pages);
        press(SWT.MOD1, '3');
        assertEquals("Baskerville", chooseFontFamily(2));
        chooseFontFamily(0);
        press(0, '\t'); // the next E-Reader device
        assertEquals(KindleDevices.kindleKeyboard, composite.getSkin());
        press(SWT.MOD1 | SWT.MOD2, 'r'); // Rotate
        assertTrue(on(() -> composite.isLandscape()));
        press(SWT.MOD1 | SWT.MOD2, 'r');
        press(0, '\t');
        assertEquals(KindleDevices.kindleDx, composite.getSkin());
        press(0, SWT.ARROW_DOWN); // Scroll Down: the DX is taller than its window
        assertTrue(on(() -> composite.scroller.getOrigin().y) > 0);
        press(0, SWT.ARROW_UP);
        assertEquals(0, (int) on(() -> composite.scroller.getOrigin().y));
        String eReader = SWTReader.getKprMessages().getString(com.amazon.dalvilix.common.reader.enums.DeviceKind.EINK.getLabel());
        String fire = SWTReader.getKprMessages().getString(com.amazon.dalvilix.common.reader.enums.DeviceKind.TABLET.getLabel());
        assertTrue(on(() -> item(MenuAction.DevicesMenu, eReader).getSelection()));
        assertTrue(on(() -> item(MenuAction.DevicesMenu, fire).getEnabled()), "the tablet view has the book too");

        // a joint MOBI/KF8 book, whose Paperwhite view stands apart from its Keyboard and DX view
        String joint = new File(BookJobsTest.class.getResource("/joint.mobi").toURI()).getPath();
        program.run(() -> {
            composite.setSkin(KindleDevices.kindlePaperwhite);
            composite.swtReader.createBookOpener().openBook(joint);
        });
        ToolBar devices = on(() -> field(composite.swtReader.navigationBar, "toolBar", ToolBar.class));
        List<ReaderPageBase> eReaders = List.of(KindleDevices.kindlePaperwhite.getKind().getDevices());
        ReaderPageBase[] byTab = {KindleDevices.kindleKeyboard, KindleDevices.kindleDx, KindleDevices.kindlePaperwhite};
        ReaderPageBase[] byButton = {KindleDevices.kindleDx, KindleDevices.kindleKeyboard, KindleDevices.kindlePaperwhite};
        for (int i = 0; i < 6; i++) {
            ReaderPageBase next = i < 3 ? byTab[i] : byButton[i - 3];
            if (i < 3) {
                press(0, '\t');
            } else {
                // the device's button, one for each E-Reader device with a separator after each
                click(on(() -> devices.getItem(2 * eReaders.indexOf(next))));
            }
            assertEquals(next, composite.getSkin());
            assertTrue(on(() -> program.window.getText()).endsWith(" - A Joint Test Book"));
            assertNotNull(program.waitFor(() -> view().getCurrentEndPosition() > 0 ? next : null), "no page on the " + next.getName());
        }
    }

    @Test
    void theDxFontMeasuresTextWithSymbolMarkers() {
        // the Kindle DX's book font; U+EE05 has no symbol font, and U+EE31's run of 5 chars is cut
        // at the end of the text
        Font2 font = on(() -> new FontFactory() {
            { readerSettings = KindleDevices.kindleDx; }
        }.createFont("serif", 20, false, false, false));
        assertTrue(on(() -> font.measureChars("a\uEE05b".toCharArray(), 0, 3)) > 0);
        assertTrue(on(() -> font.measureChars("a\uEE31b".toCharArray(), 0, 3)) > 0);
    }

    /** Chooses the font family in the font size button's menu; gives the font the book view then uses. */
    private static String chooseFontFamily(int index) {
        return on(() -> {
            Menu fontSizes = field(composite.swtReader.toolBar, "fontSizeMenu", Menu.class);
            MenuItem family = fontSizes.getItem(1).getMenu().getItem(index);
            family.setSelection(true);
            family.notifyListeners(SWT.Selection, new Event());
            return view().getFontName(); // the view's font name
        });
    }

    @Test
    void copyUserLocationPutsTheTitleAndThePagesTextOnTheClipboard() {
        openOnEReader();
        select(MenuAction.GoToMenu, MenuAction.Beginning);
        press(SWT.MOD1, 'u'); // Copy User Location: the title and the page's first text
        String copied = on(() -> (String) new Clipboard(program.display).getContents(TextTransfer.getInstance()));
        assertTrue(copied.startsWith("Picture Book\t\tChapter Two The second chapter begins"), copied);
    }

    @Test
    void copyUserLocationShowsWhatItCopiedWhileTheWindowGoesOn() {
        openOnEReader();
        List<String> shown = new ArrayList<>();
        run(() -> {
            // runs while the copy's message is up only if the message lets the window's events run
            program.display.asyncExec(() -> {
                for (Shell s : program.display.getShells()) {
                    if (s != program.window && s.isVisible()) {
                        Program.all(s, Label.class).forEach(l -> shown.add(l.getText()));
                    }
                }
            });
            keyDown(SWT.MOD1, 'u');
        });
        assertTrue(shown.stream().anyMatch(t -> t.startsWith("Picture Book\n")), shown.toString());
    }

    @Test
    void openInOnLinuxSaysNoLocalReaderIsAvailable() throws Exception {
        openOnEReader();
        select(MenuAction.ViewMenu, MenuAction.OpenInKindle);
        String said = SWTReader.getKprMessages().getString("native_reader_not_available_linux");
        // the platform's message is a dialog of the window that shows the text in a Text
        Shell message = program.waitFor(() -> {
            for (Shell s : program.display.getShells()) {
                List<Text> texts = s.isVisible() && s.getParent() == program.window ? Program.all(s, Text.class) : List.of();
                if (!texts.isEmpty() && said.equals(texts.get(0).getText())) {
                    return s;
                }
            }
            return null;
        });
        assertNotNull(message, "no message");
        run(() -> message.close());
        assertTrue(on(() -> program.window.isVisible()));
    }

    @Test
    void closeBookReturnsToTheHomePanel() {
        openOnEReader();
        select(MenuAction.FileMenu, MenuAction.CloseBook);
        assertFalse(on(() -> composite.hasBookOpen()));
        assertTrue(on(() -> composite.startView.isVisible()));
        assertFalse(on(() -> item(MenuAction.FileMenu, MenuAction.CloseBook).getEnabled()));
        assertFalse(on(() -> item(MenuAction.GoToMenu).getEnabled()));
    }

    @Test
    void openRecentReopensABookAndClearListEmptiesIt() {
        openOnEReader();
        List<String> recent = BookOpener.getRecentBooks();
        try {
            select(MenuAction.FileMenu, MenuAction.CloseBook);
            select(MenuAction.FileMenu, MenuAction.OpenRecent, book);
            assertTrue(on(() -> composite.hasBookOpen()));
            select(MenuAction.FileMenu, MenuAction.OpenRecent, MenuAction.ClearRecent);
            assertEquals(List.of(), on(() -> BookOpener.getRecentBooks()));
            assertFalse(on(() -> item(MenuAction.FileMenu, MenuAction.OpenRecent).getEnabled()));
        } finally {
            for (int i = recent.size() - 1; i >= 0; i--) {
                BookOpener.addRecentBook(recent.get(i));
            }
        }
    }

    @Test
    void aBookDroppedOnTheWindowOpens() throws Exception {
        select(MenuAction.FileMenu, MenuAction.CloseBook);
        // a drop of the book's file, as SWT hands it to the window's drop listener
        run(() -> {
            try {
                DropTarget target = (DropTarget) program.window.getData(DND.DROP_TARGET_KEY);
                Class<?> dndEvent = Class.forName("org.eclipse.swt.dnd.DNDEvent");
                Constructor<?> make = dndEvent.getDeclaredConstructor();
                make.setAccessible(true);
                Event event = (Event) make.newInstance();
                event.widget = target;
                event.data = new String[] {book};
                Field dataType = dndEvent.getDeclaredField("dataType");
                dataType.setAccessible(true);
                dataType.set(event, FileTransfer.getInstance().getSupportedTypes()[0]);
                Constructor<DropTargetEvent> wrap = DropTargetEvent.class.getDeclaredConstructor(dndEvent);
                wrap.setAccessible(true);
                target.getDropListeners()[0].drop(wrap.newInstance(event));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        assertTrue(on(() -> composite.hasBookOpen()));
        assertTrue(on(() -> program.window.getText()).endsWith(" - Picture Book"));
    }
}
