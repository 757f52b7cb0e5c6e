package com.amazon.epub.reader.swt;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazon.dalvilix.common.reader.enums.DeviceKind;
import com.amazon.epub.reader.Program;

import java.io.File;

import org.junit.jupiter.api.Test;

/**
 * Utilities > Transcode works on the videos that the iPhone view lists when a book opens; that
 * view's native renderer is absent here, so the menu stays off, also with a book open.
 */
class TranscodeMenuTest {

    @Test
    void transcodeStaysOffWhenTheBookHasNoVideoView() throws Exception {
        String book = new File(TranscodeMenuTest.class.getResource("/sample.mobi").toURI()).getPath();
        Program program = Program.start();
        try {
            ReaderViewComposite composite = program.on(() -> Program.all(program.window, ReaderViewComposite.class).get(0));
            boolean[] enabled = program.on(() -> {
                boolean before = composite.swtReader.getMenuBar().getTranscodeMenuItem().getEnabled();
                composite.setDeviceKind(DeviceKind.EINK);
                composite.swtReader.createBookOpener().openAndRemember(book, false);
                return new boolean[] {before, composite.hasBookOpen(), composite.swtReader.getMenuBar().getTranscodeMenuItem().getEnabled()};
            });
            assertFalse(enabled[0]);
            assertTrue(enabled[1]);
            assertFalse(enabled[2]);
        } finally {
            program.exit();
        }
    }
}
