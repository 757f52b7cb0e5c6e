package com.amazon.epub.reader;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.internal.gtk.GTK;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * The program started through Main on a thread of its own (needs a display, e.g. under xvfb-run),
 * for tests that drive its window as a user would.
 */
public class Program {

    public final Thread ui;
    public Display display;
    public Shell window;

    private Program(String[] args) {
        // Main runs on a thread of its own, so the test thread can drive the window meanwhile.
        ui = new Thread(() -> Main.main(args), "ui");
        // A daemon, so a program that never ends cannot keep the test JVM alive.
        ui.setDaemon(true);
        ui.start();
    }

    /** Starts the program with the arguments and waits for its window. */
    public static Program start(String... args) throws Exception {
        Program program = new Program(args);
        // The main window is the first visible shell with a menu bar, which tells it from the
        // program's dialogs.
        program.window = program.waitFor(() -> {
            for (Shell shell : program.display.getShells()) {
                if (shell.isVisible() && shell.getMenuBar() != null) {
                    return shell;
                }
            }
            return null;
        });
        assertNotNull(program.window, "no window");
        return program;
    }

    /** Asks the probe on the UI thread until it gives a value, for 60 seconds at most. */
    public <T> T waitFor(Supplier<T> probe) throws InterruptedException {
        Object found = null;
        // 600 tries 100 ms apart: 60 seconds; a null result keeps the wait going.
        for (int i = 0; i < 600 && found == null; i++) {
            Thread.sleep(100);
            if (display == null) {
                // The display exists only once Main has made it on the ui thread, so it is looked
                // up until found.
                display = Display.findDisplay(ui);
            }
            // Once the display is disposed the probe no longer runs, and the wait runs out its
            // time and gives null.
            if (display != null && !display.isDisposed()) {
                found = on(probe);
            }
        }
        @SuppressWarnings("unchecked")
        T t = (T) found;
        return t;
    }

    /** Runs the code on the UI thread and gives its result. */
    public <T> T on(Supplier<T> code) {
        // Slot 0 holds the result, slot 1 what the code threw, so a failure on the UI thread
        // reaches the caller.
        Object[] result = new Object[2];
        CountDownLatch done = new CountDownLatch(1);
        // asyncExec with a latch rather than syncExec, so the wait can nudge the display and give
        // up after a minute.
        display.asyncExec(() -> {
            try {
                result[0] = code.get();
            } catch (Throwable t) {
                result[1] = t;
            } finally {
                done.countDown();
            }
        });
        try {
            // While a GTK dialog of the program runs, SWT can miss a message posted to it; each
            // further message brings the earlier ones along.
            for (int i = 0; !done.await(100, TimeUnit.MILLISECONDS); i++) {
                // 600 waits of 100 ms: after about a minute the program counts as hung.
                assertTrue(i < 600, "the program does not answer");
                display.asyncExec(() -> { });
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        // Rethrown on the test thread, so an assertion failing on the UI thread fails the test.
        if (result[1] instanceof RuntimeException) {
            throw (RuntimeException) result[1];
        } else if (result[1] != null) {
            throw (Error) result[1];
        }
        @SuppressWarnings("unchecked")
        T t = (T) result[0];
        return t;
    }

    /** Runs the code on the UI thread. */
    public void run(Runnable code) {
        on(() -> {
            code.run();
            return null;
        });
    }

    /** Chooses the item of the window's menu, as a click does (the program goes on meanwhile). */
    public void select(MenuAction menu, MenuAction item) {
        // Posted without waiting, since the choice may open a modal dialog that would hold up the
        // caller.
        display.asyncExec(() -> {
            for (MenuItem title : window.getMenuBar().getItems()) {
                // Compared with toMenuString, the text the menu item shows.
                if (title.getText().equals(menu.toMenuString())) {
                    for (MenuItem entry : title.getMenu().getItems()) {
                        if (entry.getText().equals(item.toMenuString())) {
                            entry.notifyListeners(SWT.Selection, new Event());
                            return; // the choice can rebuild the menus
                        }
                    }
                }
            }
        });
    }

    /** Waits for the shown dialog whose title is the message of the key (null when none came). */
    public Shell dialog(String key) {
        String title = com.amazon.epub.reader.swt.SWTReader.getKprMessages().getString(key);
        try {
            return waitFor(() -> Arrays.stream(display.getShells())
                    .filter(s -> s.isVisible() && title.equals(s.getText())).findFirst().orElse(null));
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Clicks the link or button of the window whose text holds the text. */
    public void click(String text) {
        display.asyncExec(() -> {
            Control control = find(window, text);
            assertNotNull(control, "nothing reads " + text);
            control.notifyListeners(SWT.Selection, new Event());
        });
    }

    /**
     * Depth-first in child order; the first Link or Button whose text contains the text wins.
     */
    private static Control find(Control control, String text) {
        if (control instanceof Link && ((Link) control).getText().contains(text)
                || control instanceof Button && ((Button) control).getText().contains(text)) {
            return control;
        }
        if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) {
                Control found = find(child, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Waits for the message box that the program shows next, presses its OK and gives its text
     * (null when none came).
     */
    public String message() throws Exception {
        MessageBox box = waitFor(this::box);
        return box == null ? null : answer(box);
    }

    /** Waits until the condition holds, pressing OK on each message box the program shows meanwhile. */
    public boolean until(Supplier<Boolean> condition) throws Exception {
        for (int i = 0; i < 600; i++) {
            if (on(condition)) {
                return true;
            }
            // A message box shown meanwhile is answered, so that it does not leave the program
            // waiting on it.
            MessageBox box = on(this::box);
            if (box != null) {
                answer(box);
            }
            Thread.sleep(100);
        }
        return false;
    }

    /** The message box on show; it is GTK's own dialog, so it is found and answered through SWT's GTK layer. */
    private MessageBox box() {
        // SWT's GTK port keeps the dialog that is running modally under this display data key.
        Object dialog = display.getData("org.eclipse.swt.internal.gtk.getModalDialog");
        return dialog instanceof MessageBox ? (MessageBox) dialog : null;
    }

    private String answer(MessageBox box) throws Exception {
        // MessageBox offers no public way to press a button, so its GTK handle is taken by
        // reflection.
        Field handle = MessageBox.class.getDeclaredField("handle");
        handle.setAccessible(true);
        long dialog = handle.getLong(box);
        // Emitting response with OK is what GTK does when OK is pressed, and it ends the dialog's
        // own loop.
        run(() -> OS.g_signal_emit_by_name(dialog, OS.response, GTK.GTK_RESPONSE_OK));
        // The probe gives the box only once it is no longer the modal dialog, that is, once it has
        // closed.
        waitFor(() -> box() == box ? null : box);
        return box.getMessage();
    }

    /** The controls of the type under (and with) the control. */
    @SuppressWarnings("unchecked")
    public static <T> List<T> all(Control control, Class<T> type) {
        List<T> found = new ArrayList<T>();
        if (type.isInstance(control)) {
            // The control itself comes first when it is of the type, then its children,
            // depth-first.
            found.add((T) control);
        }
        if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) {
                found.addAll(all(child, type));
            }
        }
        return found;
    }

    /** Closes the window, which ends the program, and waits for its end. */
    public void exit() throws InterruptedException {
        // Skipped when the program has already ended, e.g. after File > Exit.
        if (!display.isDisposed()) {
            display.asyncExec(() -> window.close());
        }
        // Waits 30 seconds at most; callers check ui.isAlive to know whether the program ended.
        ui.join(30000);
    }
}
