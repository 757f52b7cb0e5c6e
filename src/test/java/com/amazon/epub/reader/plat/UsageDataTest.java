/*
 * Tests the usage-data reports end to end against a local HTTP server that records each request's
 * query string in a shared list. The class setup starts the server and the program, then points
 * the metrics URL at the server's port. One test flips the Usage Data menu to Disable and then
 * Enable, reporting a book opened each time, and polls the list for the report that should arrive.
 * The other test aims reports at a port with no listener, waits for the report to be stored in a
 * file, then starts a server on that port and waits for the report to be resent.
 */
package com.amazon.epub.reader.plat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazon.epub.reader.MenuAction;
import com.amazon.epub.reader.Program;
import com.amazon.epub.reader.swt.MetricsReporter;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Usage data in the running program (needs a display, e.g. under xvfb-run): the report a closing
 * book makes goes to the metrics server that PREVIEWER_METRICS_URL names, Utilities > Usage Data >
 * Disable stops it, and a report the server missed is sent again once the server answers.
 */
class UsageDataTest {

    /**
     * Request handler threads append to this list while the test thread reads it. It holds every
     * query from both servers for the whole class, so checks match on substrings.
     */
    static final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    static HttpServer server;
    static Program program;
    /**
     * Saved so that exit can restore the setting that the tests flip.
     */
    static boolean udcWasDisabled;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the OS pick a free port, which is read back later to build the metrics URL.
        server = serve(0);
        udcWasDisabled = PlatformApplication.getUdcDisabled();
        // Another test of this JVM may have closed the program, which stops the resend thread.
        MetricsReporter.stopped = false;
        program = Program.start();
        setMetricsUrl(server.getAddress().getPort());
    }

    @AfterAll
    static void exit() throws Exception {
        PlatformApplication.setUdcDisabled(udcWasDisabled);
        program.exit();
        server.stop(0);
    }

    @Test
    void usageDataMenuTurnsTheBookReportOffAndOn() throws Exception {
        chooseUsageData(1);
        assertTrue(PlatformApplication.getUdcDisabled());
        MetricsReporter.title = "off";
        MetricsReporter.reportBookOpened();
        chooseUsageData(0);
        assertFalse(PlatformApplication.getUdcDisabled());
        MetricsReporter.title = "on";
        MetricsReporter.reportBookOpened();

        assertTrue(waitForReport("TI=on"), "the enabled report did not reach the metrics server");
        assertTrue(waitForReport("KPRID=" + PlatformLauncher.getPlatform().getKprID() + "&Type=Book"));
        // By the time this runs, the enabled report has already arrived, and no query may carry
        // the disabled title.
        assertFalse(received.stream().anyMatch(q -> q.contains("TI=off")), "the disabled report was sent");
    }

    @Test
    void aReportTheServerMissedIsSentWhenItAnswers() throws Exception {
        chooseUsageData(0);
        int port;
        // Binding and then closing a socket on port 0 yields a free port with no listener, so a
        // report sent there fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        setMetricsUrl(port);
        // nanoTime makes the title unique, so a stored report from an earlier run cannot satisfy
        // the checks.
        String title = "later" + System.nanoTime();
        // The name ends with today's day of the year, for example kpr.metrics.url.45 on 14
        // February.
        File stored = new File(System.getProperty("user.dir"), "lib/metrics/kpr.metrics.url."
                + Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
        MetricsReporter.title = title;
        MetricsReporter.reportBookOpened();
        // Polls at most 100 times, 100 ms apart (about 10 s), until the file exists and holds the
        // title.
        for (int i = 0; i < 100 && !(stored.exists() && Files.readString(stored.toPath()).contains("TI=" + title)); i++) {
            Thread.sleep(100);
        }
        assertTrue(Files.readString(stored.toPath()).contains("TI=" + title), "the missed report was not kept");
        // Now something listens on the port that refused the report, so the stored report can go
        // through.
        HttpServer later = serve(port);
        try {
            assertTrue(waitForReport("TI=" + title), "the stored report was not sent again");
        } finally {
            later.stop(0);
            // In finally, so later tests report to the main server even if this one fails.
            setMetricsUrl(server.getAddress().getPort());
        }
    }

    static HttpServer serve(int port) throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", exchange -> {
            // getQuery gives null when there is no query, and String.valueOf turns that into
            // "null", so contains checks never meet a null.
            received.add(String.valueOf(exchange.getRequestURI().getQuery()));
            // A length of -1 sends the 200 status with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        http.start();
        return http;
    }

    static void setMetricsUrl(int port) {
        PlatformLauncher.getPlatform().configProps.setProperty("PREVIEWER_METRICS_URL",
                "http://127.0.0.1:" + port + "/previewer/metrics");
    }

    /** Picks item 0 (Enable) or 1 (Disable) of Utilities > Usage Data, as a click does. */
    static void chooseUsageData(int index) {
        program.run(() -> {
            Menu udc = null;
            for (MenuItem top : program.window.getMenuBar().getItems()) {
                for (MenuItem item : top.getMenu().getItems()) {
                    if (item.getText().equals(MenuAction.Udc.toMenuString())) {
                        udc = item.getMenu();
                    }
                }
            }
            assertNotNull(udc, "no Usage Data menu");
            // The items act as radio items, so the other one is cleared before the chosen one is
            // selected and its Selection listeners run.
            udc.getItem(1 - index).setSelection(false);
            udc.getItem(index).setSelection(true);
            udc.getItem(index).notifyListeners(SWT.Selection, new Event());
        });
    }

    static boolean waitForReport(String part) throws Exception {
        // 300 tries 100 ms apart, about 30 s, before giving up.
        for (int i = 0; i < 300; i++) {
            if (received.stream().anyMatch(q -> q.contains(part))) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }
}
