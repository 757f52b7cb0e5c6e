package com.amazon.ebook.booklet.htmlreader.impl;

import com.amazon.dalvilix.common.utils.FileUtils;
import com.amazon.dalvilix.common.utils.PlatformUtils;
import com.amazon.dalvilix.common.utils.UriUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds only static state; the private constructor throws, so no instance exists and all callers
 * share the queue and reply fields below.
 */
public final class HTMLRenderer {

    /**
     * buildCommand replaces the 20450 in this template with soupServerPort, so the literal port is
     * used only when that is the configured value.
     */
    private static final String BASE_COMMAND_URL = "http://127.0.0.1:20450/command/";

    /**
     * Parses reply headers of the form "offset length". For example, "120 5000" gives tokens 120
     * and 5000. The same format is used for both the element and image sections.
     */
    private static final MessageFormat REPLY_ELEMENT_FORMAT = new MessageFormat("{0,number,integer} {1,number,integer}");

    /**
     * Milliseconds after which getContentFromURL's timer disconnects a fetch that has not
     * finished.
     */
    private static final int CONNECTION_TIMEOUT = 1500;

    /**
     * Sent with every openUri unless setLineSpacing later replaces it in the queue.
     */
    private static final int DEFAULT_LINE_SPACING = 2;

    /**
     * Pending requests in insertion order. Parameters map a name to its value, and primitives map
     * the command name to REQUEST_QUEUE_PRIMITIVE. Putting an existing key replaces its value but
     * keeps its first position, and that position decides which primitive the parameter is grouped
     * with in drawPage.
     */
    private static final Map REQUEST_QUEUE = new LinkedHashMap();

    /**
     * Marker value that tells drawPage and hasOpenURI an entry is a command rather than a
     * parameter.
     */
    private static final String REQUEST_QUEUE_PRIMITIVE = "$$primitive";

    private static final String PRIMITIVE_LOAD_URI = "open_uri";

    private static final String PRIMITIVE_CLOSE_URI = "close_uri";

    private static final String PRIMITIVE_NEXT_PAGE = "next_page";

    private static final String PRIMITIVE_PREVIOUS_PAGE = "previous_page";

    private static final String PRIMITIVE_MOVE_TABLE_LEFT = "move_table_left";

    private static final String PRIMITIVE_MOVE_TABLE_RIGHT = "move_table_right";

    private static final String PRIMITIVE_RESET_TABLE = "reset_table";

    private static final String PRIMITIVE_GOTO_POSITION = "goto_position";

    private static final String PRIMITIVE_JUMP_TO_LINK = "jump_to_link";

    /**
     * Pseudo-command under which drawPage sends parameters queued after the last primitive.
     */
    private static final String PRIMITIVE_SET_PARAMETERS = "set_parameters";

    private static final String PRIMITIVE_DRAW_PAGE = "draw_page";

    private static final String PRIMITIVE_GOTO_SRL = "go_to_srl";

    private static final String PARAMETER_URI = "uri";

    /**
     * Queued under its own key so it does not replace a pending uri entry; drawPage renames it to
     * uri when grouping.
     */
    private static final String PARAMETER_JMPURI = "jmp_uri";

    private static final String PARAMETER_PID = "pid";

    private static final String PARAMETER_POSITION = "position";

    private static final String PARAMETER_WIDTH = "width";

    private static final String PARAMETER_HEIGHT = "height";

    private static final String PARAMETER_LEFT_MARGIN = "left_margin";

    private static final String PARAMETER_RIGHT_MARGIN = "right_margin";

    private static final String PARAMETER_FONT_FAMILY = "font_family";

    private static final String PARAMETER_FONT_SIZE = "font_size";

    private static final String PARAMETER_LINE_SPACING = "line_spacing";

    private static final String PARAMETER_PIXMAP = "pixmap";

    private static final String PARAMETER_SKIP_IMAGE = "skip_image";

    private static final String PARAMETER_SCROLL_HORIZONTALLY = "scroll_horizontally";

    /**
     * Metadata section of the last full page reply. It is replaced together with screenImage only
     * when a batch's final command returns page data.
     */
    private static byte[] screenMetadata;

    private static byte[] screenImage;

    /**
     * Substituted into every command URL; isPortClosed treats -1 as closed without connecting.
     */
    private static long soupServerPort;

    /**
     * Number of previousPage calls since the last clearQueue; drawPage's own queue clear does not
     * reset it.
     */
    private static int m_previousCount;

    /**
     * Taken from the WebReader_Position header of the last position-only reply.
     */
    private static int curPosition;

    /**
     * When true, page bytes are read from a file named by the reply rather than from the HTTP
     * body.
     */
    private static boolean fileResponse = false;

    /**
     * Joined directly with the WebReader_RespObj name, with no separator added.
     */
    private static String m_filePath;

    /**
     * Blocks instantiation, since every member is static.
     */
    private HTMLRenderer() {
        throw new UnsupportedOperationException();
    }

    /**
     * Probes the server root with a 10 ms connect timeout. It reports closed when the port is -1
     * or when any exception occurs while connecting. A successful connect returns false whatever
     * the HTTP status, because no response code is read.
     */
    public static boolean isPortClosed() {
        if (soupServerPort == -1) {
            return true;
        }
        HttpURLConnection connection = null;
        try {
            URL soupURL = new URL("http://127.0.0.1:" + soupServerPort);
            connection = (HttpURLConnection) soupURL.openConnection();
            connection.setConnectTimeout(10);
            if (PlatformUtils.isLinuxPlatform()) {
                connection.setRequestProperty("Connection", "Keep-Alive");
            }
            connection.setUseCaches(false);
            connection.connect();
        } catch (Exception ex) {
            return true;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return false;
    }

    private static URL buildCommand(final String action, Map parameters) throws MalformedURLException {
        StringBuffer buffer = new StringBuffer(BASE_COMMAND_URL.replace("20450", String.valueOf(soupServerPort)));
        buffer.append(action);
        if (parameters != null && !parameters.isEmpty()) {
            buffer.append('?');
            buffer.append(UriUtils.toQueryString(parameters));
        }
        return new URL(buffer.toString());
    }

    /**
     * Sends one command and, when it is the last of a batch, validates and stores its reply. A 503
     * is retried up to three times, each retry after a two-second wait. Any status other than 200
     * after that calls goHome and fails. Any failure, including a missing header, surfaces as an
     * IOException carrying only the original message.
     */
    private static void processCommand(final URL url, final boolean isInterimCommand, final boolean isPosition)
            throws IOException {
        HttpURLConnection connection = null;
        try {
            if (PlatformUtils.isLinuxPlatform()) {
                // This is a JVM-wide system property, so it also affects other HttpURLConnection
                // users in the process.
                System.setProperty("http.keepAlive", "false");
            }
            connection = (HttpURLConnection) url.openConnection();
            connection.setUseCaches(false);
            if (PlatformUtils.isLinuxPlatform()) {
                connection.setDoInput(true);
                // The final command of a batch asks the server to close the connection, while
                // interim ones keep it alive for the next command.
                if (!isInterimCommand) {
                    connection.setRequestProperty("Connection", "close");
                } else {
                    connection.setRequestProperty("Connection", "Keep-Alive");
                }
            }
            connection.connect();

            int attempts = 0;
            // getResponseCode sends the request and reads the status. Retried connections do not
            // get the Linux-specific headers set above.
            while (connection.getResponseCode() == 503 && attempts < 3) {
                teardownConnection(connection);
                connection = (HttpURLConnection) url.openConnection();
                connection.setUseCaches(false);
                Thread.sleep(2000);
                connection.connect();
                ++attempts;
            }
            if ((connection.getResponseCode() != HttpURLConnection.HTTP_OK)) {
                goHome();
                throw new IOException("Failed HTTP request; switching to Home");
            }

            List value = null;
            Object[] tokens = null;
            Map headers = connection.getHeaderFields();
            // Only the last command's reply is inspected, and its status header must be exactly
            // OK.
            if (!isInterimCommand) {
                value = (List) headers.get("WebReader_Status");
                if (!value.get(0).equals("OK")) {
                    throw new IOException("Failed remote command");
                }
                // Position replies carry no page data, so screenMetadata and screenImage keep
                // their earlier contents.
                if (isPosition) {
                    value = (List) headers.get("WebReader_Position");
                    curPosition = Integer.parseInt(value.get(0).toString());
                } else {

                    value = (List) headers.get("WebReader_Element");
                    tokens = REPLY_ELEMENT_FORMAT.parse(value.get(0).toString());
                    final int elementOffset = ((Number) tokens[0]).intValue();
                    final int elementLength = ((Number) tokens[1]).intValue();

                    value = (List) headers.get("WebReader_Image");
                    tokens = REPLY_ELEMENT_FORMAT.parse(value.get(0).toString());
                    final int imageOffset = ((Number) tokens[0]).intValue();
                    final int imageLength = ((Number) tokens[1]).intValue();

                    // The body must hold metadata from byte 0, followed directly by the image,
                    // ending at the content length. For example, element "0 120" and image "120
                    // 5000" pass only with a content length of 5120.
                    if ((elementOffset != 0) || elementLength != imageOffset ||
                            (imageOffset + imageLength != connection.getContentLength())) {
                        throw new IOException("Unexpected reply elements (" + elementOffset + ':' + elementLength + ':' +
                                imageOffset + ':' + imageLength + ')');
                    }

                    final byte[] buffer = new byte[connection.getContentLength()];
                    // In file mode the body bytes come from the response file, whose size must
                    // equal the advertised content length.
                    if (fileResponse) {
                        int readCount;
                        InputStream in = null;
                        File file = new File(m_filePath + ((List) headers.get("WebReader_RespObj")).get(0).toString());
                        if (!(file.length() == connection.getContentLength())) {
                            throw new IOException(
                                    "Unexpected reply elements (file length :" + file.length() + "is not equal to content len:" +
                                            connection.getContentLength());
                        }
                        try {
                            readCount = 0;
                            in = new BufferedInputStream(new FileInputStream(file));
                            // Repeats reads until the whole buffer is filled, since one read may
                            // return fewer bytes than requested.
                            while (readCount < buffer.length) {
                                int bytesRead = in.read(buffer, readCount, buffer.length - readCount);
                                if (bytesRead > 0) {
                                    readCount = readCount + bytesRead;
                                }
                            }
                        } finally {
                            in.close();
                        }
                    } else {
                        InputStream in = connection.getInputStream();
                        // Keeps reading until content-length bytes have arrived, since one read
                        // may return only part of the body.
                        for (int count = 0; count < connection.getContentLength();) {
                            count += in.read(buffer, count, buffer.length - count);
                        }
                        in.close();
                    }

                    // Splits the body into its two sections using the offsets validated above.
                    final byte[] elementBuffer = new byte[elementLength];
                    System.arraycopy(buffer, elementOffset, elementBuffer, 0, elementLength);

                    final byte[] imageBuffer = new byte[imageLength];
                    System.arraycopy(buffer, imageOffset, imageBuffer, 0, imageLength);

                    // Both fields are assigned only after the body is fully read and split, so an
                    // earlier failure leaves the previous page in place.
                    screenMetadata = elementBuffer;
                    screenImage = imageBuffer;
                }
            }

            // Deletes the response file for every command whose reply names one, interim or final,
            // whether or not file mode is on.
            value = (List) headers.get("WebReader_RespObj");
            if (value != null && value.size() >= 0) {
                File file = new File(m_filePath + value.get(0).toString());
                if (file.exists()) {
                    file.delete();
                }
            }

        } catch (final Exception ex) {
            // The new IOException has no cause, so callers see only this type and the original
            // message.
            throw new IOException(ex.getMessage());
        } finally {
            if (connection != null) {
                teardownConnection(connection);
            }
        }
    }


    /**
     * This is synchronized with the request methods; the timeout timer disconnects directly, so it
     * never waits here. Errors while closing streams are ignored because the connection is
     * disconnected in any case.
     */
    private synchronized static void teardownConnection(final HttpURLConnection connection) {
        try {
            connection.getInputStream().close();
            // On a connection without output enabled, getOutputStream throws an IOException that
            // the catch absorbs before disconnect runs.
            connection.getOutputStream().close();
        } catch (final IOException ex) {
            //ignore if cannot close stream - we will be closing connection anyway
        }
        connection.disconnect();
    }

    /**
     * Sends everything queued as a batch of commands, then writes the resulting page image to
     * filePath when both are non-null. Returns false if any step throws. The queue is cleared
     * after success, and after failure unless the first queued command is open_uri, so a failed
     * open is retried by the next call. isPositionRequired makes the final command fetch a
     * position instead of page data.
     */
    public synchronized static boolean drawPage(final String filePath, final boolean isPositionRequired) {
        boolean result = true;
        try {
            if (!REQUEST_QUEUE.isEmpty()) {

                // tokens maps each primitive to the parameters queued before it, commands holds
                // the batch after open_uri folding, and parameters collects the current group.
                Map tokens = new LinkedHashMap();
                Map commands = new LinkedHashMap();
                Map parameters = new LinkedHashMap();

                for (Iterator iterator = REQUEST_QUEUE.entrySet().iterator(); iterator.hasNext();) {
                    Map.Entry entry = (Map.Entry) iterator.next();
                    Object parameterKey = entry.getKey();
                    // Because of this renaming, jump_to_link is sent with a uri parameter.
                    if (parameterKey.toString().equals(PARAMETER_JMPURI)) {
                        parameterKey = PARAMETER_URI;
                    }
                    Object parameterValue = entry.getValue();
                    if (!parameterValue.toString().equals(REQUEST_QUEUE_PRIMITIVE)) {
                        parameters.put(parameterKey, parameterValue);
                        continue;
                    }
                    // For example, a queue of width, height, open_uri, position, goto_position and
                    // next_page gives open_uri{width,height}, goto_position{position} and
                    // next_page{}.
                    tokens.put(parameterKey.toString(), parameters);
                    parameters = new LinkedHashMap();
                }

                // Parameters queued after the last primitive, such as a lone setFontSize, are sent
                // as a set_parameters command.
                if (!parameters.isEmpty()) {
                    tokens.put(PRIMITIVE_SET_PARAMETERS, parameters);
                }

                // Parameters of commands that follow open_uri are folded into the open_uri request
                Iterator tokenIterator = tokens.entrySet().iterator();
                if (tokenIterator.hasNext()) {
                    Map.Entry entry = (Map.Entry) tokenIterator.next();
                    String name = entry.getKey().toString();
                    Map values = (Map) entry.getValue();
                    while (tokenIterator.hasNext()) {
                        Map.Entry nextEntry = (Map.Entry) tokenIterator.next();
                        String nextValue = nextEntry.getKey().toString();
                        Map nextValues = (Map) nextEntry.getValue();
                        // Only follow-ons directly behind open_uri are folded; once another
                        // command becomes current, a later goto_position or set_parameters is sent
                        // on its own. The == tests rely on keys being the same interned literals
                        // as these constants.
                        if (name == PRIMITIVE_LOAD_URI && nextValue == PRIMITIVE_GOTO_POSITION) {
                            copyParameter(values, nextValues.entrySet().iterator());
                        } else if (name == PRIMITIVE_LOAD_URI && nextValue == PRIMITIVE_SET_PARAMETERS) {
                            copyParameter(values, nextValues.entrySet().iterator());
                        } else if (name == PRIMITIVE_LOAD_URI && nextValue == PRIMITIVE_GOTO_SRL) {
                            Iterator mItr = nextValues.entrySet().iterator();
                            // A following go_to_srl becomes position=go_to_srl on the open
                            // request. A position parameter queued with go_to_srl is copied
                            // afterwards and replaces that value.
                            values.put(PARAMETER_POSITION, PRIMITIVE_GOTO_SRL);
                            copyParameter(values, mItr);
                        } else {
                            // Any unfolded command closes the current group and becomes the new
                            // target for the next entries.
                            commands.put(name, values);
                            name = nextValue;
                            values = nextValues;
                        }
                    }
                    // Stores the last group, which the loop itself never stores.
                    commands.put(name, values);
                }
                for (Iterator commandIterator = commands.entrySet().iterator(); commandIterator.hasNext(); ) {
                    Map.Entry command = (Map.Entry) commandIterator.next();
                    Object name = command.getKey();
                    Map values = (Map) command.getValue();
                    String strCommand = name.toString();
                    // Numbered keys from previousPage, such as previous_page2, are all sent as the
                    // plain previous_page action.
                    if (strCommand.startsWith(PRIMITIVE_PREVIOUS_PAGE)) {
                        strCommand = PRIMITIVE_PREVIOUS_PAGE;
                    }
                    // hasNext marks every command but the last as interim, so only the last reply
                    // is parsed.
                    processCommand(buildCommand(strCommand, values), commandIterator.hasNext(), isPositionRequired);
                }
                // screenImage holds the page from the last reply that carried page data, which a
                // position-only final command leaves unchanged.
                if ((screenImage != null) && (filePath != null)) {
                    FileUtils.writeBytes(filePath, screenImage);
                }
            }

        } catch (Exception e) {
            result = false;
        } finally {
            if (result || !hasOpenURI()) {
                REQUEST_QUEUE.clear();
            }
        }
        return result;
    }

    /**
     * Copies each entry as strings and overwrites keys already present, so a follow-on command's
     * value wins over the open request's.
     */
    private static void copyParameter(final Map parameters, Iterator iterator) {
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            parameters.put(entry.getKey().toString(), entry.getValue().toString());
        }
    }

    /**
     * Returns the stored array itself, without a copy.
     */
    public synchronized static byte[] getPageElements() {
        return screenMetadata;
    }

    /**
     * Value from the last position-only reply, 0 until one arrives.
     */
    public synchronized static int getCurrentPosition() {
        return curPosition;
    }

    /**
     * Returns the stored image array itself, without a copy.
     */
    public synchronized static byte[] getPageImage() {
        return screenImage;
    }

    /**
     * Fetches a URL body and starts a timer that disconnects the fetch and calls goHome if it has
     * not returned within CONNECTION_TIMEOUT. Returns null after a socket timeout or when an error
     * stream is present. A non-200 status or any other failure throws an IOException.
     */
    public synchronized static byte[] getContentFromURL(String url) throws IOException {
        HttpURLConnection connection = null;
        byte[] buffer = null;
        // An array lets the timer task read a flag that this method sets. The flag becomes true
        // only on the normal return path, so after a thrown exception the timer still disconnects
        // and calls goHome.
        final boolean[] connected = new boolean[1];
        connected[0] = false;
        try {
            InputStream inputStream;
            final HttpURLConnection timedConnection = (HttpURLConnection) new URL(url).openConnection();
            final TimerTask cancelConnection = new TimerTask() {
                @Override
                public void run() {
                    if (!connected[0]) {
                        timedConnection.disconnect();
                        goHome();
                    }
                }
            };
            Timer timer = new Timer();
            timer.schedule(cancelConnection, new Date(System.currentTimeMillis() + CONNECTION_TIMEOUT));
            timedConnection.setUseCaches(false);
            connection = timedConnection;
            // getResponseCode connects implicitly, so the timer is already running when the
            // request starts.
            if ((connection.getResponseCode() != HttpURLConnection.HTTP_OK)) {
                goHome();
                throw new IOException("Failed HTTP request; switching to Home");
            }

            if (connection.getErrorStream() == null) {
                inputStream = connection.getInputStream();
                // Reading continues until the end of the stream, because one read can return only
                // part of the body and the content length may be unknown.
                buffer = inputStream.readAllBytes();
            } else {
                goHome();
            }
        } catch (SocketTimeoutException ex) {
            goHome();
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        } finally {
            if (connection != null) {
                teardownConnection(connection);
            }
        }
        // The scheduled task sees true only if this point is reached before the timeout fires.
        connected[0] = true;
        return buffer;
    }

    /**
     * Finds the first primitive in queue order and reports whether it is open_uri, skipping any
     * parameters before it. Returns false for an empty queue or one without primitives. drawPage
     * uses this to keep a failed open queued.
     */
    public static boolean hasOpenURI() {
        if (!REQUEST_QUEUE.isEmpty()) {
            Object key;
            Object value;
            for (Iterator iterator = REQUEST_QUEUE.entrySet().iterator(); iterator.hasNext();) {
                Map.Entry entry = (Map.Entry) iterator.next();
                key = entry.getKey();
                if (key.toString().equals(PARAMETER_JMPURI)) {
                    key = "uri";
                }
                value = entry.getValue();
                if (value.toString().equals(REQUEST_QUEUE_PRIMITIVE)) {
                    return key.toString().equals(PRIMITIVE_LOAD_URI);
                }
            }
        }
        return false;
    }

    /**
     * Starts a fresh batch by clearing the queue and the previous-page count, then queues the
     * document settings. open_uri is added last so all of them group under it. A null fontFamily
     * is not sent.
     */
    public synchronized static void openUri(final String uri, final String pid, final int width,
            final int height, final int leftMargin, final int rightMargin, final float fontSize, final String fontFamily
    ) {
        clearQueue();
        REQUEST_QUEUE.put("uri", uri);
        REQUEST_QUEUE.put("pid", pid);
        REQUEST_QUEUE.put("width", new Integer(width));
        REQUEST_QUEUE.put("height", new Integer(height));
        REQUEST_QUEUE.put("font_size", new Float(fontSize));
        if (fontFamily != null) {
            REQUEST_QUEUE.put("font_family", fontFamily);
        }
        REQUEST_QUEUE.put("line_spacing", new Integer(DEFAULT_LINE_SPACING));
        REQUEST_QUEUE.put("left_margin", new Integer(leftMargin));
        REQUEST_QUEUE.put("right_margin", new Integer(rightMargin));

        REQUEST_QUEUE.put("open_uri", REQUEST_QUEUE_PRIMITIVE);
    }

    /**
     * Discards anything pending, so close_uri is sent alone on the next drawPage.
     */
    public synchronized static void closeURI() {
        clearQueue();
        REQUEST_QUEUE.put("close_uri", REQUEST_QUEUE_PRIMITIVE);
    }

    /**
     * The fixed key means that further nextPage calls before drawPage replace this one entry.
     */
    public synchronized static void nextPage() {
        REQUEST_QUEUE.put("next_page", REQUEST_QUEUE_PRIMITIVE);
    }

    public synchronized static void previousPage() {
        // numbered keys keep repeated previous_page requests as separate queue entries
        if (m_previousCount == 0) {
            REQUEST_QUEUE.put("previous_page", REQUEST_QUEUE_PRIMITIVE);
        } else {
            REQUEST_QUEUE.put("previous_page" + m_previousCount, REQUEST_QUEUE_PRIMITIVE);
        }
        m_previousCount++;
    }

    /**
     * Queues size and margins as parameters. They travel with the next primitive queued, or as
     * set_parameters if none follows, unless a key is already queued at an earlier position.
     */
    public synchronized static void setBounds(final int width, final int height, final int leftMargin,
            final int rightMargin
    ) {
        REQUEST_QUEUE.put("width", new Integer(width));
        REQUEST_QUEUE.put("height", new Integer(height));
        REQUEST_QUEUE.put("left_margin", new Integer(leftMargin));
        REQUEST_QUEUE.put("right_margin", new Integer(rightMargin));
    }

    /**
     * Sent with the next queued primitive, or as set_parameters if none follows.
     */
    public synchronized static void setFontFamily(final String fontFamily) {
        REQUEST_QUEUE.put("font_family", fontFamily);
    }

    /**
     * Sent with the next queued primitive, or as set_parameters if none follows.
     */
    public synchronized static void setFontSize(final float fontSize) {
        REQUEST_QUEUE.put("font_size", new Float(fontSize));
    }

    /**
     * Replaces the default spacing queued by openUri if called before drawPage.
     */
    public synchronized static void setLineSpacing(final int lineSpacing) {
        REQUEST_QUEUE.put("line_spacing", new Integer(lineSpacing));
    }

    /**
     * Queued only as a parameter, so it is sent with the next queued primitive or as
     * set_parameters.
     */
    public synchronized static void scrollHorizontally(final int scrollPosition) {
        REQUEST_QUEUE.put("scroll_horizontally", new Integer(scrollPosition));
    }

    /**
     * Right after openUri, drawPage folds this position into the open request instead of sending a
     * separate goto_position.
     */
    public synchronized static void gotoPosition(final int position) {
        REQUEST_QUEUE.put("position", new Integer(position));
        REQUEST_QUEUE.put("goto_position", REQUEST_QUEUE_PRIMITIVE);
    }

    /**
     * Using jmp_uri keeps an earlier queued uri intact; drawPage sends this value as uri.
     */
    public synchronized static void jumpToLink(final String uri) {
        REQUEST_QUEUE.put("jmp_uri", uri);
        REQUEST_QUEUE.put("jump_to_link", REQUEST_QUEUE_PRIMITIVE);
    }


    private static void goHome() { }

    /**
     * Flushes the queue without writing an image, though a final page reply still updates the
     * stored page data.
     */
    public static void closeBook() {
        drawPage(null, false);
    }

    /**
     * A value of -1 makes isPortClosed report closed without connecting.
     */
    public static void setSoupServerPort(long port) {
        soupServerPort = port;
    }

    /**
     * Also resets the previous-page numbering, which drawPage's own clear leaves alone.
     */
    public static void clearQueue() {
        m_previousCount = 0;
        REQUEST_QUEUE.clear();
    }

    public static boolean isRQEmpty() {
        return REQUEST_QUEUE.isEmpty();
    }

    /**
     * Directly after openUri, this becomes position=go_to_srl on the open request.
     */
    public synchronized static void gotoSRL() {
        REQUEST_QUEUE.put("go_to_srl", REQUEST_QUEUE_PRIMITIVE);
    }

    /**
     * The value is joined to reply file names with no separator added.
     */
    public static void setFilePath(String filePath) {
        m_filePath = filePath;
    }

    public static String getFilePath() {
        return m_filePath;
    }

    /**
     * Selects whether processCommand reads page bytes from the response file or from the HTTP
     * body.
     */
    public static void setFileResponse(boolean isFileResponse) {
        fileResponse = isFileResponse;
    }

    public static boolean getFileResponse() {
        return fileResponse;
    }
}
