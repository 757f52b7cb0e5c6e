/*
 * Starts the updater as a separate JVM in a temporary folder and checks what it leaves behind. One
 * case shows that a failed update removes update.jar. The other shows that update.jar stays while
 * another process holds a shared lock on previewer.lock.
 */
package com.amazon.updater;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The updater runs as its own program in the previewer's folder (here a temporary one, as a Mac
 * install, where it runs update.jar with java -jar).
 */
class ExecuteUpdateTest {

    /**
     * JUnit gives each test a fresh folder, so each test's update.jar and lock file do not
     * interfere with the other test.
     */
    @TempDir
    Path dir;

    private void runUpdater() throws Exception {
        // The child uses this JVM and class path with os.name forced to Mac OS X. Its combined
        // output goes to out.txt, so it cannot block on an unread pipe.
        Process updater = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dos.name=Mac OS X", "-cp", System.getProperty("java.class.path"), ExecuteUpdate.class.getName())
                .directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile())
                .start();
        assertTrue(updater.waitFor(60, TimeUnit.SECONDS), "the updater did not end");
    }

    @Test
    void aFailedUpdateRemovesTheUpdateJar() throws Exception {
        // The content is not a jar, so running it fails.
        Path updateJar = Files.write(dir.resolve("update.jar"), "not a jar".getBytes());
        runUpdater();
        assertFalse(Files.exists(updateJar));
    }

    @Test
    void noUpdateRunsWhileAPreviewerHoldsItsLock() throws Exception {
        Path updateJar = Files.write(dir.resolve("update.jar"), "not a jar".getBytes());
        // The shared lock covers the whole file and is held until after the updater ends.
        try (RandomAccessFile file = new RandomAccessFile(dir.resolve("previewer.lock").toFile(), "rw");
                FileLock previewer = file.getChannel().lock(0, Long.MAX_VALUE, true)) {
            runUpdater();
        }
        assertTrue(Files.exists(updateJar));
    }
}
