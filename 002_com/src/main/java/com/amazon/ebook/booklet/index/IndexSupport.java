package com.amazon.ebook.booklet.index;

import com.dalvilix.common.util.logging.LogHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Locale;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * What the index classes share: the installed log sink and progress listener, stage reports, the
 * word tokenizer and the index files.
 */
public class IndexSupport {

    /**
     * Thrown by a progress listener to stop indexing.
     */
    public static class AbortedException extends Exception {
        private static final long serialVersionUID = 1L;

        public AbortedException(String message) {
            super(message);
        }
    }

    /**
     * Told of indexing progress; its callbacks abort the work by throwing AbortedException.
     */
    public interface ProgressListener {
        void onStart();

        void onProgress(boolean offTimer) throws AbortedException;

        void throwIfAborted() throws AbortedException;

        boolean isLoggable();

        boolean isRenameOnFailure();
    }

    /**
     * One word of a book and its position.
     */
    public static class WordEntry {
        public int position;
        public String word;

        public WordEntry(int position, String word) {
            this.position = position;
            this.word = word;
        }
    }

    /**
     * Opens and measures the index files.
     */
    public static class IndexFiles {
        public FileOutputStream openOutput(String path) throws FileNotFoundException {
            return new FileOutputStream(path);
        }

        public FileInputStream openInput(String path) throws FileNotFoundException {
            return new FileInputStream(path);
        }

        public long freeSpaceKB(String directory) {
            // Rounded down: 1536 bytes gives 1. A directory that names no partition gives 0.
            return new File(directory).getUsableSpace() / 1024;
        }

        /**
         * A file may be deleted when its directory is writable.
         */
        public boolean mayDelete(String path) {
            // Taking the absolute file first gives a relative name such as "a.idx" the working
            // directory as its parent instead of null.
            File directory = new File(path).getAbsoluteFile().getParentFile();
            return directory != null && directory.canWrite();
        }
    }

    private static final IndexFiles FILES = new IndexFiles();

    /**
     * Volatile, so a handler installed on one thread is seen by the others.
     */
    private static volatile LogHandler sink;

    /**
     * The listener is kept per indexing thread and passed on to the threads it starts; a thread
     * with none installed gets one that never aborts.
     */
    private static final InheritableThreadLocal listener = new InheritableThreadLocal() {
        protected Object initialValue() {
            return new AbortableListener();
        }
    };

    public static void install(LogHandler handler) {
        sink = handler;
    }

    public static void install(ProgressListener progressListener) {
        // Applies to this thread and to threads it starts from now on. Threads started earlier
        // keep their own listener.
        listener.set(progressListener);
    }

    public static ProgressListener current() {
        return (ProgressListener) listener.get();
    }

    public static IndexFiles files() {
        return FILES;
    }

    public static void log(String message) {
        // Read once, so a concurrent install(null) cannot clear the handler between the check and
        // the call.
        LogHandler handler = sink;
        if (handler != null) {
            handler.log(message);
        }
    }

    public static void logError(Object message, Throwable t) {
        // For example, logError("write", e) logs "write: " followed by e's toString.
        log(message + (t == null ? "" : ": " + t));
    }

    public static void reportStage(int stage) {
        reportStage(stage, null);
    }

    /**
     * Logs an indexing stage by its number and arguments.
     */
    public static void reportStage(int stage, String[] args) {
        StringBuilder message = new StringBuilder("Index stage ").append(stage);
        // For example, stage 3 with {"a", "b"} logs "Index stage 3: a, b". Null or empty args log
        // only the stage.
        for (int i = 0; args != null && i < args.length; i++) {
            message.append(i == 0 ? ": " : ", ").append(args[i]);
        }
        log(message.toString());
    }

    /**
     * Splits text into its distinct lower-case words (runs of letters and digits), in order. Book
     * text (indexing true) and queries are split alike, so that their words meet.
     */
    public static Set<String> tokenize(String text, boolean indexing) {
        Set<String> words = new LinkedHashSet<String>();
        if (text == null) {
            return words;
        }
        // Locale.ROOT keeps lowering the same whatever the default locale is, so index and queries
        // agree on every device.
        String lower = text.toLowerCase(Locale.ROOT);
        int start = -1;
        // The loop runs one past the end so that a word ending the text is still added. For
        // example, "Hi, hi there" gives {"hi", "there"}.
        for (int i = 0; i <= lower.length(); i++) {
            boolean inWord = i < lower.length() && Character.isLetterOrDigit(lower.charAt(i));
            if (inWord && start < 0) {
                start = i;
            } else if (!inWord && start >= 0) {
                words.add(lower.substring(start, i));
                start = -1;
            }
        }
        return words;
    }
}
