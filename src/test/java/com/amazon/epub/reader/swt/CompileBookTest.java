package com.amazon.epub.reader.swt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazon.epub.reader.Program;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ResourceBundle;
import java.util.stream.Stream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An EPUB book on the command line (src/test/resources/picture.epub, the source of picture.mobi):
 * the compile dialog runs the book converter (lib/kindlegen) and reports its success, and its OK
 * opens the built book in the reader.
 */
class CompileBookTest {

    @Test
    void anEpubBookIsBuiltAndTheBuiltBookOpens(@TempDir Path dir) throws Exception {
        // The book is copied into a temporary folder because the converter puts its output folder
        // beside the book, so the check at the end sees only this run's output.
        Path epub = Files.copy(Path.of(CompileBookTest.class.getResource("/picture.epub").toURI()), dir.resolve("picture.epub"));
        Program program = Program.start(epub.toString());
        try {
            ResourceBundle messages = SWTReader.getKprMessages();
            Shell dialog = program.dialog("compiling_eBook");
            assertNotNull(dialog, "no compile dialog");
            Button ok = program.on(() -> Program.all(dialog, Button.class).stream()
                    .filter(b -> b.getText().equals(messages.getString("ok"))).findFirst().get());
            // OK becoming enabled is taken as the end of the conversion, and only then is the
            // dialog's label read.
            assertTrue(program.until(ok::isEnabled), "the conversion did not end");
            assertEquals(messages.getString("kindlegen_successful"), program.on(() -> Program.all(dialog, Label.class).get(0).getText()).trim());
            // Posted without waiting because opening the built book may show messages, which the
            // until below answers. A waiting call would stop on the first one.
            program.display.asyncExec(() -> ok.notifyListeners(SWT.Selection, new Event()));
            ReaderViewComposite composite = program.on(() -> Program.all(program.window, ReaderViewComposite.class).get(0));
            // until the opening ends, answering any message it shows
            assertTrue(program.until(() -> composite.hasBookOpen() && !composite.swtReader.isOpening), "the built book did not open");
            String title = program.on(program.window::getText);
            assertTrue(title.endsWith(" - Picture Book"), title);
            // the built book goes to a folder beside the book, named after it
            try (Stream<Path> built = Files.list(dir.resolve("Compiled-picture.epub"))) {
                // The built file is the book's name, then a stamp of digits, '-' and '_', with the
                // .mobi extension.
                assertTrue(built.anyMatch(f -> f.getFileName().toString().matches("picture_[-_0-9]+\\.mobi")));
            }
        } finally {
            program.exit();
        }
    }
}
