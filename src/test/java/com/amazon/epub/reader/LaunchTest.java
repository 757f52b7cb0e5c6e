/*
 * Drives whole starts of the program: in this JVM through Program, and as separate JVMs for the
 * help book and the concurrent previewers. Copies that previewers make under LocalLib are found by
 * byte content with copyOf, which polls a recursive listing from files while skipping copies
 * already seen. end stops a process together with its descendants. Previewer processes are nudged
 * by collect before another starts, and each test ends what it started in finally.
 */
package com.amazon.epub.reader;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazon.epub.reader.swt.ReaderViewComposite;
import com.amazon.epub.reader.swt.SWTReader;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * How the program starts: Main's --debug; several books on the command line, a window each in turn;
 * Help > Previewer Help, which starts a second previewer for the help book; and later starts beside
 * running previewers (three in turn), which the lock file keeps from deleting the running ones'
 * working copies in LocalLib.
 */
class LaunchTest {

    /**
     * The working directory, where the started programs write LocalLib and read lib.
     */
    static final File ROOT = new File(System.getProperty("user.dir"));

    static String sample() throws Exception {
        // The resource must exist as a file on disk; new File on a non-file URI throws.
        return new File(LaunchTest.class.getResource("/sample.mobi").toURI()).getPath();
    }

    /** The files under the folder and its folders (none when it is missing). */
    static List<File> files(File folder) {
        List<File> found = new ArrayList<File>();
        File[] children = folder.listFiles();
        // listFiles gives null for a missing or unreadable folder, treated as empty.
        for (File child : children == null ? new File[0] : children) {
            found.addAll(child.isDirectory() ? files(child) : List.of(child));
        }
        return found;
    }

    /** Waits for a file under LocalLib of the folder, besides those listed, with the content given. */
    static File copyOf(File folder, byte[] content, List<File> besides) throws Exception {
        // 900 rounds of 100 ms, so about 90 seconds before giving up with null.
        for (int i = 0; i < 900; i++) {
            for (File file : files(new File(folder, "LocalLib"))) {
                try {
                    // Files in besides are skipped so that an earlier previewer's copy of the same
                    // book is not taken as the new one.
                    if (!besides.contains(file) && Arrays.equals(content, Files.readAllBytes(file.toPath()))) {
                        return file;
                    }
                } catch (java.io.IOException gone) {
                    // deleted meanwhile
                }
            }
            Thread.sleep(100);
        }
        return null;
    }

    static void end(ProcessHandle process) {
        // Descendants go first: once the parent is gone its children are reparented and no longer
        // listed as its descendants.
        process.descendants().forEach(ProcessHandle::destroy);
        process.destroy();
    }

    @Test
    void debugWritesEachShownPageToLocalLib() throws Exception {
        File page = new File(ROOT, "LocalLib/page.png");
        // A leftover page from an earlier run would make exists() pass without a new write.
        page.delete();
        Program program = Program.start("--debug", sample());
        try {
            ReaderViewComposite composite = program.on(() -> Program.all(program.window, ReaderViewComposite.class).get(0));
            // until also presses OK on any message box meanwhile, which could otherwise hold the
            // page back.
            assertTrue(program.until(() -> composite.hasBookOpen() && page.exists()), "no page written");
            ImageData image = new ImageLoader().load(page.getPath())[0];
            // Both sides above 100 pixels rule out an empty or tiny image.
            assertTrue(image.width > 100 && image.height > 100, image.width + "x" + image.height);
        } finally {
            // A static flag, so it is reset or later tests in this JVM would run in debug mode.
            Main.debug_mode = false;
            program.exit();
        }
    }

    @Test
    void eachBookOfTheCommandLineGetsAWindowWhenTheOneBeforeCloses() throws Exception {
        String picture = new File(LaunchTest.class.getResource("/picture.mobi").toURI()).getPath();
        Program program = Program.start(sample(), picture);
        try {
            Shell first = program.window;
            program.run(first::close);
            // The second book's window is the visible shell with a menu bar that is not the closed
            // first one.
            program.window = program.waitFor(() -> Arrays.stream(program.display.getShells())
                    .filter(s -> s != first && s.isVisible() && s.getMenuBar() != null).findFirst().orElse(null));
            assertNotNull(program.window, "the second book got no window");
            assertTrue(program.until(() -> program.window.getText().endsWith(" - Picture Book")));
        } finally {
            program.exit();
        }
        // Checked after exit, once the last window is gone, so the UI thread has to have ended.
        assertFalse(program.ui.isAlive(), "the program goes on after its last window closed");
    }

    @Test
    void previewerHelpOpensTheHelpBookInASecondPreviewer() throws Exception {
        Program program = Program.start();
        try {
            // A snapshot of what LocalLib holds already, so that only a copy made after the menu
            // choice counts.
            List<File> before = files(new File(ROOT, "LocalLib"));
            program.select(MenuAction.HelpMenu, MenuAction.PreviewerHelp);
            // The guide's file name comes from the program's messages under the key userguide,
            // inside lib.
            byte[] guide = Files.readAllBytes(new File(ROOT, "lib/" + SWTReader.getKprMessages().getString("userguide")).toPath());
            assertNotNull(copyOf(ROOT, guide, before), "no second previewer opened the help book");
            // The help book runs in another previewer, so this one has to keep running.
            assertTrue(program.ui.isAlive());
        } finally {
            // The help previewer is a child process; those whose arguments contain exec:java are
            // ended with their descendants so none outlives the test.
            ProcessHandle.current().children().filter(p -> p.info().arguments()
                    .map(a -> Arrays.asList(a).contains("exec:java")).orElse(false)).forEach(LaunchTest::end);
            program.exit();
        }
    }

    /** A garbage collection in the previewer, which closes what it left open. */
    static void collect(Process previewer) throws Exception {
        // Uses the running JDK's jcmd with the previewer's pid; waitFor makes the collection
        // finish before the caller goes on.
        new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "jcmd").toString(),
                String.valueOf(previewer.pid()), "GC.run").redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
    }

    @Test
    void aLaterStartLeavesTheRunningPreviewersBooksAlone(@TempDir Path work) throws Exception {
        // the previewers run in a folder of their own, beside this project's lib
        Files.createSymbolicLink(work.resolve("lib"), new File(ROOT, "lib").toPath());
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // Each previewer is a separate JVM on the test classpath running Main on the sample;
        // output is discarded so no unread pipe fills and stalls it.
        ProcessBuilder previewer = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                Main.class.getName(), sample()).directory(work.toFile()).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD);
        // The book's bytes identify its working copies under LocalLib, whatever their names.
        byte[] book = Files.readAllBytes(Path.of(sample()));
        List<Process> started = new ArrayList<Process>();
        try {
            started.add(previewer.start());
            File first = copyOf(work.toFile(), book, List.of());
            assertNotNull(first, "the first previewer opened no book");
            // Collected before the next start, so the first previewer holds nothing open that a
            // later start could trip on.
            collect(started.get(0));
            started.add(previewer.start());
            File second = copyOf(work.toFile(), book, List.of(first));
            assertNotNull(second, "the second previewer opened no book");
            assertTrue(first.exists(), "the second previewer deleted the first one's book");
            // the first ends; a third start finds the second still running
            collect(started.get(1));
            // Only after the second was collected is the first ended and awaited, so the third
            // start finds exactly one previewer running.
            end(started.get(0).toHandle());
            started.get(0).waitFor();
            started.add(previewer.start());
            // Both earlier copies are excluded, so only a copy made by the third previewer
            // matches.
            assertNotNull(copyOf(work.toFile(), book, List.of(first, second)), "the third previewer opened no book");
            assertTrue(second.exists(), "the third previewer deleted the second one's book");
        } finally {
            // Every started previewer is ended even when an assertion failed midway.
            started.forEach(p -> end(p.toHandle()));
        }
    }
}
