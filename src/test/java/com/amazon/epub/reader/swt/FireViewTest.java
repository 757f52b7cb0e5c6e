package com.amazon.epub.reader.swt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.amazon.dalvilix.common.reader.KindleDevices;
import com.amazon.dalvilix.common.reader.enums.DeviceKind;
import com.amazon.epub.reader.Program;

/**
 * Opens a MOBI 7 book (src/test/resources/sample.mobi) given on the running program's command line
 * (needs a display, e.g. under xvfb-run) on the Kindle Fire, the home panel's saved default device:
 * the tablet view shows it, with no fallback to another device; Next Page moves the location in the
 * status bar, Go to > End reaches the last page, and the book goes to an e-reader device and back.
 */
class FireViewTest {

    @Test
    void aBookOpensOnTheKindleFireAndTurnsItsPages() throws Exception {
        String book = new File(FireViewTest.class.getResource("/sample.mobi").toURI()).getPath();
        Path state = Path.of(System.getProperty("user.dir"), "previewerstate.properties");
        // The file's bytes are kept so that the finally block can put them back, or delete the
        // file if there was none.
        byte[] savedState = Files.exists(state) ? Files.readAllBytes(state) : null;
        // the Kindle Fire, the first device of the home panel's list
        Files.write(state, "DEFAULT_DEVICE_MODE=0\n".getBytes());
        Program program = Program.start(book);
        try {
            ReaderViewComposite composite = program.on(() -> Program.all(program.window, ReaderViewComposite.class).get(0));
            // a fallback would say so in a message box and go on on an e-reader device
            assertTrue(program.until(() -> composite.hasBookOpen()), "the book did not open");
            assertEquals(KindleDevices.kindleFire.getName(), program.on(() -> composite.getSkin().getName()));
            // Read before the turn so the change can be detected.
            String location = program.on(() -> composite.locationLabel.getText());
            program.run(() -> composite.sendRequest(7)); // Next Page
            // the status bar follows when the page is painted
            assertNotNull(program.waitFor(() -> location.equals(composite.locationLabel.getText()) ? null : true),
                    "still " + location);
            program.run(() -> composite.sendRequest(47)); // Go to > End
            assertFalse(program.on(() -> composite.getCurrentBookView().canGoNext()), "a next page after the end");
            // Switching away and back checks that returning to the tablet kind restores the Fire
            // rather than another tablet.
            program.run(() -> composite.setDeviceKind(DeviceKind.EINK)); // Devices > Kindle E-Reader
            program.run(() -> composite.setDeviceKind(DeviceKind.TABLET)); // Devices > Kindle Fire
            assertEquals(KindleDevices.kindleFire.getName(), program.on(() -> composite.getSkin().getName()));
        } finally {
            program.exit();
            if (savedState != null) {
                Files.write(state, savedState);
            } else {
                Files.deleteIfExists(state);
            }
        }
    }
}
