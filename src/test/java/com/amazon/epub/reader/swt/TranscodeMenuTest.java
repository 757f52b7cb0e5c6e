/*
 * Drives the whole previewer through its window to check that a Mobi book with a video opens, that
 * the transcoder gets a working ffmpeg folder from its path dialog, and that the iOS views render
 * and transcode that video. It writes the previewer's state file before starting the program, then
 * restores it and clears the ffmpeg path in the finally block. Widgets are touched only inside
 * program.run and program.on, because SWT allows widget access only on the display's thread.
 */
package com.amazon.epub.reader.swt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazon.dalvilix.common.language.LanguageTag;
import com.amazon.dalvilix.common.reader.KindleDevices;
import com.amazon.dalvilix.common.reader.ReaderView;
import com.amazon.dalvilix.common.reader.enums.DeviceKind;
import com.amazon.epub.reader.MenuAction;
import com.amazon.epub.reader.Program;
import com.amazon.epub.reader.plat.PlatformLauncher;
import com.amazon.epub.reader.wrapper.BookViewManager_Iphone;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.junit.jupiter.api.Test;

/**
 * A Mobi 7 book on the Kindle for iOS views, and Utilities > Transcode on its video (needs a
 * display and Debian's ffmpeg in /usr/bin). The book, src/test/resources/video.mobi, is
 * sample.mobi with one record more, number 15, its first resource record: a half-second MP4 clip
 * made by ffmpeg (testsrc, 64x48, libx264).
 */
class TranscodeMenuTest {

    /**
     * The previewer's state file in the working folder; the test overwrites it, so its earlier
     * bytes are kept and put back.
     */
    private static final Path state = Path.of(System.getProperty("user.dir"), "previewerstate.properties");

    @Test
    void aBookOpensOnIosAndItsVideoIsTranscoded() throws Exception {
        String book = new File(TranscodeMenuTest.class.getResource("/video.mobi").toURI()).getPath();
        // Null means there was no file before, so the finally block deletes the one written here
        // instead of restoring it.
        byte[] saved = Files.exists(state) ? Files.readAllBytes(state) : null;
        // no ffmpeg path yet (the platform keeps it for the process); the book opens on the Kindle (Keyboard)
        Files.write(state, "DEFAULT_DEVICE_MODE=4\n".getBytes());
        if (PlatformLauncher.getPlatform() != null) {
            PlatformLauncher.getPlatform().setFfmpegPath("");
        }
        Program program = Program.start(book);
        try {
            // The lambda gives null until the composite has a book open, so only an opened book's
            // composite satisfies the wait.
            ReaderViewComposite composite = program.waitFor(() -> {
                ReaderViewComposite found = Program.all(program.window, ReaderViewComposite.class).get(0);
                return found.hasBookOpen() ? found : null;
            });
            assertNotNull(composite, "the book did not open");
            // The message is matched with endsWith, so any text in front of the localized string
            // is allowed.
            String notFound = SWTReader.getKprMessages().getString("ffmpeg_executable_path_incorrect");
            // the transcoder asks for the path; a folder without ffmpeg is refused, /usr/bin taken
            for (String folder : new String[] {new File(book).getParent(), "/usr/bin"}) {
                String message = program.message();
                assertTrue(message != null && message.endsWith(notFound), message);
                Shell path = program.dialog("specify_path");
                assertNotNull(path, "no ffmpeg path dialog");
                program.run(() -> {
                    Program.all(path, Text.class).get(0).setText(folder);
                    path.getDefaultButton().notifyListeners(SWT.Selection, new Event());
                });
            }
            // The Transcode item is enabled only after a usable ffmpeg folder has been taken.
            assertTrue(program.on(() -> composite.swtReader.getMenuBar().getTranscodeMenuItem().getEnabled()));

            program.select(MenuAction.DevicesMenu, new MenuAction(SWTReader.getKprMessages().getString(DeviceKind.IOS.getLabel())));
            assertTrue(program.until(() -> composite.getSkin() == KindleDevices.kindleIpad));
            ReaderView view = program.on(() -> composite.getCurrentBookView());
            // Both the iPad and the iPhone skins are served by this view class.
            assertTrue(view instanceof BookViewManager_Iphone);
            // the window names the book, and the view gives the book's own language
            assertTrue(program.on(() -> program.window.getText()).endsWith(" - A Small Test Book"));
            assertEquals("en-US", LanguageTag.fromLCID(program.on(() -> view.getLanguageCode())));
            // the device bar's buttons, a separator after each: the iPad, the iPhone
            ToolBar devices = program.on(() -> Program.all(program.window, ToolBar.class).stream()
                    .filter(bar -> bar.getItemCount() == 4).findFirst().get());
            // With a separator after each button, the 4 items are iPad, separator, iPhone,
            // separator, so index 2 is the iPhone button.
            program.run(() -> devices.getItem(2).notifyListeners(SWT.Selection, new Event()));
            assertEquals(KindleDevices.kindleIphone, program.on(() -> composite.getSkin()));
            int first = program.on(() -> view.getCurrentStartPosition());
            press(program, composite, SWT.ARROW_RIGHT);
            int second = program.on(() -> view.getCurrentStartPosition());
            assertTrue(second > first, "no page turned");
            press(program, composite, SWT.ARROW_LEFT);
            // Turning forward and then back must land on the same start position, not only on an
            // earlier one.
            assertEquals(first, (int) program.on(() -> view.getCurrentStartPosition()));
            program.select(MenuAction.GoToMenu, MenuAction.Location);
            Shell location = program.dialog("go_to_location");
            program.run(() -> {
                Program.all(location, Text.class).get(0).setText("30");
                Program.all(location, Button.class).get(0).notifyListeners(SWT.Selection, new Event());
            });
            // The start is compared with the view's own mapping of location 30, not with a fixed
            // number.
            assertEquals(program.on(() -> view.getPositionForLocation(30)), program.on(() -> view.getCurrentStartPosition()));

            File transcoded = new File(((BookViewManager_Iphone) view).getBookDirectory(), "transcoded-videos");
            // Record 15 is the clip; only the iPad output is waited for, so the iPhone file below
            // must already be written by then.
            assertTrue(program.until(() -> composite.getTranscoder().isDone(15, "iPad")), "the video was not transcoded");
            // File.length gives 0 for a missing file, so this check also proves the file exists.
            assertTrue(new File(transcoded, "media15_transcoded_iPhone.mp4").length() > 0);
            assertTrue(new File(transcoded, "media15_transcoded_iPad.mp4").length() > 0);
            // Utilities > Transcode > Transcode Status
            program.run(() -> composite.swtReader.getMenuBar().getTranscodeMenu().getItem(1).notifyListeners(SWT.Selection, new Event()));
            Shell status = program.dialog("Transcode_Status");
            assertNotNull(status, "no transcode status");
            // Column 0 holds the localized media label followed by the record number, and column 2
            // holds the state, so the expected row reads that label, then 15, a space and done.
            assertEquals(SWTReader.getKprMessages().getString("media") + "15 done", program.on(() -> {
                TableItem row = Program.all(status, Table.class).get(0).getItem(0);
                return row.getText(0) + " " + row.getText(2);
            }));
        } finally {
            // The platform keeps the path for the whole process, so it is cleared here to keep
            // later tests from inheriting /usr/bin.
            PlatformLauncher.getPlatform().setFfmpegPath("");
            program.exit();
            if (saved != null) {
                Files.write(state, saved);
            } else {
                Files.deleteIfExists(state);
            }
        }
    }

    /** Presses the key on the book's page. */
    private static void press(Program program, ReaderViewComposite composite, int keyCode) {
        program.run(() -> {
            // Only keyCode is set, and the event goes straight to the page widget's KeyDown
            // listeners.
            Event key = new Event();
            key.keyCode = keyCode;
            composite.bookView.notifyListeners(SWT.KeyDown, key);
        });
    }
}
