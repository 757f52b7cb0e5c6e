package com.amazon.epub.reader.swt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.amazon.dalvilix.common.display.Surface;
import com.amazon.dalvilix.common.reader.KindleDevices;
import com.amazon.dalvilix.common.reader.ReaderView;
import com.amazon.dalvilix.common.reader.WebReaderView;
import com.amazon.dalvilix.common.reader.enums.DeviceKind;
import com.amazon.dalvilix.common.touch.BookException;
import com.amazon.epub.reader.Program;
import com.dalvilix.amazon.system.drawing.Canvas2;

/**
 * Opens a small MOBI 7 book (src/test/resources/sample.mobi, made by calibre from a text file) in
 * the running program (needs a display, e.g. under xvfb-run) on the Kindle E-Reader device, as
 * File > Open does: the first page shows the book's first text and the window its title, Next Page
 * turns through as many pages as the book counts, Previous Page comes back, Close Book closes it. A
 * joint MOBI/KF8 book (joint.mobi, made by calibre) opens on the Kindle Paperwhite in the KF8 web
 * reader, through the book SDK and the KF8 renderer; so does a fixed-layout one (layout.mobi: joint.mobi
 * with the EXTH records 122 "true", 123 "comic", 124 "portrait" and 132 "true" added to both headers),
 * first opened on a Kindle Fire.
 */
class OpenBookTest {

    private static Program program;
    private static ReaderViewComposite composite;

    @BeforeAll
    static void startProgram() throws Exception {
        program = Program.start();
        composite = program.on(() -> Program.all(program.window, ReaderViewComposite.class).get(0));
    }

    @AfterAll
    static void exitProgram() throws Exception {
        program.exit();
    }

    /** The text the book view draws for its current page, one line a row. */
    private static String pageText(ReaderView view) {
        StringBuilder text = new StringBuilder();
        Canvas2 canvas = (Canvas2) Proxy.newProxyInstance(Canvas2.class.getClassLoader(), new Class<?>[] {Canvas2.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("drawChars")) {
                        text.append(new String((char[]) args[0], (Integer) args[1], (Integer) args[2])).append('\n');
                    }
                    return method.getReturnType() == int.class ? 0 : null;
                });
        Surface surface = (Surface) Proxy.newProxyInstance(Surface.class.getClassLoader(), new Class<?>[] {Surface.class},
                (proxy, method, args) -> method.getName().equals("createBitmap") ? canvas : null);
        view.drawPage(surface);
        return text.toString().trim().replace('\n', ' ');
    }

    @Test
    void opensTheFirstPageAndTurnsThroughTheBook() throws Exception {
        String book = new File(OpenBookTest.class.getResource("/sample.mobi").toURI()).getPath();
        String[] text = new String[4];
        int[] pages = {1, 0};
        boolean[] open = new boolean[1];
        program.run(() -> {
            composite.setDeviceKind(DeviceKind.EINK); // Devices > Kindle E-Reader
            composite.swtReader.createBookOpener().openAndRemember(book, false);
            ReaderView view = composite.getCurrentBookView();
            text[0] = program.window.getText();
            text[1] = pageText(view);
            while (view.canGoNext() && pages[0] < 1000) {
                composite.sendRequest(7); // Next Page
                pages[0]++;
            }
            pages[1] = view.getTotalPages();
            text[2] = pageText(view);
            for (int i = 0; view.canGoPrevious() && i < 1000; i++) {
                composite.sendRequest(8); // Previous Page
            }
            text[3] = pageText(view);
            composite.swtReader.closeReader(); // File > Close Book
            open[0] = composite.hasBookOpen();
        });
        assertTrue(text[0].endsWith(" - A Small Test Book"), text[0]);
        assertTrue(text[1].startsWith("Chapter One It was a bright cold day in April, and the clocks were striking thirteen. Echo"), text[1]);
        assertTrue(pages[0] > 2);
        assertEquals(pages[1], pages[0]);
        // the table of contents stands on a page of its own, after the book's page break
        assertEquals("Table of Contents Chapter One Chapter Two", text[2]);
        assertEquals(text[1], text[3]);
        assertFalse(open[0]);
    }

    @Test
    void aFileThatIsNotABookIsRefusedAndTheProgramGoesOn(@TempDir Path dir) throws Exception {
        Path notABook = Files.write(dir.resolve("notes.mobi"), "Not a book, just some words.".getBytes());
        String book = new File(OpenBookTest.class.getResource("/sample.mobi").toURI()).getPath();
        Throwable[] refused = new Throwable[1];
        boolean[] open = new boolean[2];
        program.run(() -> {
            composite.setDeviceKind(DeviceKind.EINK); // Close Book went back to the home panel's device
            try {
                composite.openBook(notABook.toString());
            } catch (Exception e) {
                // SWTReader.openBook shows the program's error message with it
                refused[0] = e;
            }
            open[0] = composite.hasBookOpen();
            composite.swtReader.createBookOpener().openAndRemember(book, false);
            open[1] = composite.hasBookOpen();
            composite.swtReader.closeReader();
        });
        // no view opens it and no iPhone failure is saved: ReaderViewManager throws a BookException of its own
        assertInstanceOf(BookException.class, refused[0]);
        assertFalse(open[0]);
        assertTrue(open[1]);
    }

    @Test
    void aJointBookOpensInTheKf8ReaderOnThePaperwhiteAndTurnsAPage() throws Exception {
        opensInTheKf8ReaderOnThePaperwhiteAndTurnsAPage("/joint.mobi", DeviceKind.EINK);
    }

    @Test
    void aFixedLayoutBookOpensOnTheFireAndInTheKf8ReaderOnThePaperwhite() throws Exception {
        opensInTheKf8ReaderOnThePaperwhiteAndTurnsAPage("/layout.mobi", DeviceKind.TABLET);
    }

    /** Opens the book on the device kind given, then goes to the Paperwhite (Devices > Kindle E-Reader). */
    private static void opensInTheKf8ReaderOnThePaperwhiteAndTurnsAPage(String name, DeviceKind kind) throws Exception {
        String book = new File(OpenBookTest.class.getResource(name).toURI()).getPath();
        Exception refused = program.on(() -> {
            composite.setDeviceKind(kind);
            try {
                // SWTReader.openBook shows its error box exactly when this throws
                composite.openBook(book);
                composite.setDeviceKind(DeviceKind.EINK);
                return null;
            } catch (Exception e) {
                return e;
            }
        });
        assertNull(refused);
        ReaderView view = program.on(composite::getCurrentBookView);
        assertInstanceOf(WebReaderView.class, view);
        assertEquals(KindleDevices.kindlePaperwhite, program.on(composite::getSkin));
        assertTrue(program.on(program.window::getText).endsWith(" - A Joint Test Book"));
        // Next Page is taken once the first page, drawn in a later paint, has said that a next one exists
        assertNotNull(program.waitFor(() -> view.canGoNext() ? true : null), "no next page");
        int first = program.on(view::getCurrentStartPosition);
        program.run(() -> composite.sendRequest(7)); // Next Page
        // the page's position comes with the renderer's next page, which the window draws
        assertNotNull(program.waitFor(() -> view.getCurrentStartPosition() > first ? true : null), "no page turned");
        program.run(() -> composite.swtReader.closeReader());
    }
}
