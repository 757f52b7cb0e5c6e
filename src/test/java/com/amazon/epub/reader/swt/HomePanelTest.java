/*
 * Before all tests, an HTTP server is bound to the host and port of the bundle's announcements
 * address and answers with a fixed announcement and tip. Four recent books are registered, then
 * one program is started and its home panel found, and all tests share them. Each test clicks
 * home-page texts or sends combo selections, then reads the message the program shows or waits for
 * a book to open. A test that opens a book goes back to the home page afterwards. The previewer
 * state file in the working directory is read first and written back afterwards when it existed.
 */
package com.amazon.epub.reader.swt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazon.dalvilix.common.reader.KindleDevices;
import com.amazon.epub.reader.Program;
import com.amazon.epub.reader.plat.PlatformLauncher;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.ResourceBundle;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The home page of the running program: the announcement and tip it fetches from the previewer's
 * site (the message bundle points them at this machine), its links and buttons, and its settings.
 */
class HomePanelTest {

    static HttpServer site;
    static Program program;
    static HomePanel home;
    static Path state = Path.of(System.getProperty("user.dir"), "previewerstate.properties");
    static byte[] savedState;
    static String book;
    static String older;
    /**
     * Static, so the copied books stay for the whole class.
     */
    @TempDir
    static Path temp;

    @BeforeAll
    static void start() throws Exception {
        URL announcements = new URL(ResourceBundle.getBundle("com.amazon.epub.reader.language.resources.kprmessages")
                .getString("announcements"));
        // Only the host and port of the bundle's address are used, and a backlog of 0 takes the
        // system default.
        site = HttpServer.create(new InetSocketAddress(announcements.getHost(), announcements.getPort()), 0);
        site.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Paths ending in the two file names get fixed bodies, and every other path gets 404.
            byte[] body = path.endsWith("/announcements.txt") ? "Version 3.0 is out.".getBytes()
                    : path.endsWith("/tips.properties") ? "count=1\n0=Turn the page with the arrow keys.".getBytes() : null;
            // A length of -1 sends no body, which is what the 404 case writes.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        site.start();
        savedState = Files.exists(state) ? Files.readAllBytes(state) : null;
        book = new File(HomePanelTest.class.getResource("/sample.mobi").toURI()).getPath();
        // the fourth recent book is the first of the "more" list
        older = Files.copy(Path.of(book), temp.resolve("older.mobi")).toString();
        // Books are added oldest first. With the newest first, as the last test asserts for the
        // one it opens, the list reads sample, recent1, recent0, older.
        BookOpener.addRecentBook(older);
        for (int i = 0; i < 2; i++) {
            BookOpener.addRecentBook(Files.copy(Path.of(book), temp.resolve("recent" + i + ".mobi")).toString());
        }
        BookOpener.addRecentBook(book);
        // Started after the recent books are added, so the home page lists them.
        program = Program.start();
        home = program.on(() -> Program.all(program.window, HomePanel.class).get(0));
    }

    @AfterAll
    static void exit() throws Exception {
        program.exit();
        site.stop(0);
        if (savedState != null) {
            Files.write(state, savedState);
        }
    }

    @Test
    void theAnnouncementAndTheTipComeFromThePreviewersSiteAndTheAnnouncementLinksToItsPage() throws Exception {
        // Both texts are waited for because they come from the local server, and the link's text
        // carries a trailing newline.
        assertNotNull(program.waitFor(() -> Program.all(home, Link.class).stream()
                .filter(link -> link.getText().equals("Version 3.0 is out.\n")).findFirst().orElse(null)));
        assertNotNull(program.waitFor(() -> Program.all(home, Label.class).stream()
                .filter(label -> label.getText().equals("Turn the page with the arrow keys.")).findFirst().orElse(null)));
        program.click("Version 3.0 is out.");
        // The message names the previewer page the announcement links to.
        assertTrue(program.message().endsWith("http://publisher.example/ebookformat/previewer"));
    }

    @Test
    void eachLinkSaysWhereToGoWhenNoBrowserAnswers() throws Exception {
        // Each pair holds a link's message key and the end of the message its click shows: a page
        // address, the guidelines text, or the feedback address.
        String[][] links = {{"home_misc_kpr", "http://publisher.example/ebookformat/previewer"},
            {"home_misc_kpi", "http://publisher.example/ebookformat/plugin"},
            {"home_misc_kf", "http://publisher.example/ebookformat"},
            {"home_help_kpg", SWTReader.getKprMessages().getString("publishing_guidelines")},
            {"home_help_feedback", PlatformLauncher.getPlatform().getconfigProperty("FEEDBACK_E_ADDR")}};
        for (String[] link : links) {
            program.click(SWTReader.getKprMessages().getString(link[0]));
            String message = program.message();
            assertTrue(message != null && message.endsWith(link[1]), link[0] + ": " + message);
        }
    }

    @Test
    void aboutOpensItsWindowAndCheckForUpdateSaysThereIsNoUpdateInformation() throws Exception {
        program.click(SWTReader.getKprMessages().getString("home_help_about"));
        Shell about = program.dialog("About_Kindle_Previewer");
        assertNotNull(about, "no About window");
        program.run(about::close);
        program.click(SWTReader.getKprMessages().getString("check_for_update"));
        assertEquals(SWTReader.getKprMessages().getString("check_for_update_error_info"), program.message());
    }

    @Test
    void theRecentBookOpensOnTheDeviceAndInTheOrientationTheSettingsChose() throws Exception {
        // Both combos are found and set in one UI call. The device combo is the one listing that
        // device, and the orientation combo is the one listing landscape, whose index 1 is
        // expected to be landscape. select() sends no Selection event, so each event is sent by
        // hand.
        program.run(() -> {
            List<Combo> combos = Program.all(home, Combo.class);
            Combo device = combos.stream().filter(c -> c.indexOf(KindleDevices.kindleKeyboard.getName()) >= 0).findFirst().get();
            String landscape = SWTReader.getKprMessages().getString("home_settings_orientation_landscape");
            Combo orientation = combos.stream().filter(c -> c.indexOf(landscape) >= 0).findFirst().get();
            device.select(device.indexOf(KindleDevices.kindleKeyboard.getName()));
            device.notifyListeners(SWT.Selection, new Event());
            orientation.select(1);
            orientation.notifyListeners(SWT.Selection, new Event());
        });
        // The recent entry is clicked by the path's last 55 characters, or all of it when the path
        // is shorter, so a 70-character path gives characters 15 to 69.
        program.click(book.substring(Math.max(0, book.length() - 55)));
        ReaderViewComposite composite = program.waitFor(() -> Program.all(program.window, ReaderViewComposite.class).stream()
                .filter(ReaderViewComposite::hasBookOpen).findFirst().orElse(null));
        assertNotNull(composite, "the recent book did not open");
        assertEquals(KindleDevices.kindleKeyboard, program.on(composite::getSkin));
        // the composite's landscape flag is set
        assertTrue(program.on(composite::isLandscape));
        program.run(() -> composite.sendRequest(36)); // Go to > Home
        // Go to Home closes the book, which turns hasBookOpen into null for assertNull and leaves
        // the home page for the next test.
        assertNull(program.on(() -> composite.hasBookOpen() ? "open" : null));
    }

    @Test
    void theMoreRecentBooksListOpensTheBookChosen() throws Exception {
        // chosen as a click does: the program goes on while the book opens
        program.display.asyncExec(() -> {
            // The "more" list is the combo whose first item is the localized "more" label, and
            // older is chosen by the same 55-character tail.
            Combo more = Program.all(home, Combo.class).stream()
                    .filter(c -> c.getItem(0).equals(SWTReader.getKprMessages().getString("home_openrecent_more"))).findFirst().get();
            more.select(more.indexOf(older.substring(Math.max(0, older.length() - 55))));
            more.notifyListeners(SWT.Selection, new Event());
        });
        ReaderViewComposite composite = program.on(() -> Program.all(program.window, ReaderViewComposite.class).get(0));
        assertTrue(program.until(composite::hasBookOpen), "no book opened");
        // the book opened comes first among the recent books
        assertEquals(older, BookOpener.getRecentBooks().get(0));
        program.run(() -> composite.sendRequest(36)); // Go to > Home
    }
}
