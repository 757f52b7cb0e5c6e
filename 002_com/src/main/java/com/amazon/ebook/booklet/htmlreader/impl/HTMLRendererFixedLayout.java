package com.amazon.ebook.booklet.htmlreader.impl;

import com.amazon.dalvilix.common.utils.FileUtils;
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
 * Controls the rendering of Fixed Layout content via HTMLRenderer
 */
public final class HTMLRendererFixedLayout {
    /**
     * BaseFixed url
     */
    private static final String BASE_FIXED_URL = "http://127.0.0.1:20450/fixed/";

    /**
     * reply element format expected from the fixedlayout reader
     */
    private static final MessageFormat REPLY_ELEMENT_FORMAT =
        new MessageFormat("{0,number,integer} {1,number,integer}");

    /**
     * Timeout after which getContentFromURL abandons the connection (1.5s)
     */
    private static final int CONNECTION_TIMEOUT = 1500;

    /**
     * Private map container to hold the requested commands
     */
    private static final Map REQUEST_QUEUE = new LinkedHashMap();

    /**
     * Request queue primitive
     */
    private static final String REQUEST_QUEUE_PRIMITIVE = "$$primitive";

    /**
     * These constants below are used to index into the REQUEST_QUEUE
     */
    private static final String PRIMITIVE_LOAD_URI = "open_uri";
    private static final String PRIMITIVE_CLOSE_URI = "close_uri";
    private static final String PRIMITIVE_NEXT_PAGE = "next_page";
    private static final String PRIMITIVE_PREVIOUS_PAGE = "previous_page";
    private static final String PRIMITIVE_GOTO_POSITION = "goto_position";
    private static final String PRIMITIVE_SET_PARAMETERS = "set_parameters";
    private static final String PRIMITIVE_DRAW_PAGE = "draw_page";
    private static final String PRIMITIVE_PAN = "pan";
    private static final String PRIMITIVE_ZOOM = "zoom";
    private static final String PRIMITIVE_GOTO_PANEL = "goto_panel";
    private static final String PRIMITIVE_EXIT_PANEL = "exit_panel";
    private static final String PRIMITIVE_GOTO_SRL = "go_to_srl";

    /**
     * Request parameter names
     */
    private static final String PARAMETER_URI = "uri";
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
    private static final String PARAMETER_LTR = "ltr";
    private static final String PARAMETER_LOCK = "lock";
    private static final String PARAMETER_DITHER = "dither";
    private static final String PARAMETER_ZOOM_RATIO = "zoom_ratio";
    private static final String PARAMETER_DELTA_X = "deltaX";
    private static final String PARAMETER_DELTA_Y = "deltaY";
    private static final String PARAMETER_CENTER_X = "centerX";
    private static final String PARAMETER_CENTER_Y = "centerY";
    private static final String PARAMETER_PANEL = "panel";
    private static final String PARAMETER_X = "x";
    private static final String PARAMETER_Y = "y";
    private static final String PARAMETER_PAGE = "page";
    private static final String PARAMETER_FIT_SCREEN = "fit_screen";
    private static final String PARAMETER_SRC_PAGE = "src_page";
    private static final String PARAMETER_SRC_PANEL = "src_panel";
    private static final String PARAMETER_FRAME = "frame";
    private static final String PARAMETER_TOTAL_FRAMES = "total_frames";

    /**
     * Results of the last drawn page: element metadata and page image
     */
    private static byte[] screenMetadata;
    private static byte[] screenImage;

    /**
     * Port of the local soup server
     */
    private static long soupServerPort;

    private static int curPosition;
    private static int curNextPosition;
    private static int curPrevPosition;
    private static boolean fileResponse = false;
    private static String m_filePath;

    /**
     * Constructor is disabled
     */
    private HTMLRendererFixedLayout() {
        throw new UnsupportedOperationException();
    }

    /**
     * Checks whether nothing accepts connections on the soup server port
     *
     * @return true if the port is unset or the connection fails
     */
    public static boolean isPortClosed() {
        if (soupServerPort == -1) {
            return true;
        }
        boolean portClosed = false;
        HttpURLConnection connection = null;
        try {
            String query = "http://127.0.0.1:" + soupServerPort;
            connection = (HttpURLConnection) new URL(query).openConnection();
            // short timeout; the port only needs to accept a connection
            connection.setConnectTimeout(10);
            connection.setUseCaches(false);
            connection.connect();
        } catch (Exception e) {
            portClosed = true;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return portClosed;
    }

    /**
     * Builds the HTTP query, and normalises it against the specified parameters
     * @param command command to construct
     * @param toSend parameters to append to the request
     */
    private static URL buildCommand(String command, Map toSend) throws MalformedURLException {

        StringBuffer query = new StringBuffer(BASE_FIXED_URL.replace("20450", String.valueOf(soupServerPort)));
        query.append(command);
        if (toSend != null && !toSend.isEmpty()) {
            // swap and reorient display dimensions
            if (command.equalsIgnoreCase(PRIMITIVE_LOAD_URI)
                    && toSend.containsKey(PARAMETER_WIDTH) && toSend.containsKey(PARAMETER_HEIGHT)
                    && toSend.containsKey(PARAMETER_LOCK)) {

                // determine the orientation lock
                String lock = toSend.get("lock").toString();

                // push the correct values onto the request
                int width = new Integer(((Integer) toSend.get("width")).intValue());
                int height = new Integer(((Integer) toSend.get("height")).intValue());
                int min = Math.min(width, height);
                int max = Math.max(width, height);
                // This rewrites the caller's map in place. For example, 800x600 with "portrait"
                // becomes width 600 and height 800, and with "landscape" it becomes width 800 and
                // height 600.
                if (lock != null && lock.equalsIgnoreCase("portrait")) {
                    toSend.put(PARAMETER_WIDTH, new Integer(min));
                    toSend.put(PARAMETER_HEIGHT, new Integer(max));
                } else if (lock != null && lock.equalsIgnoreCase("landscape")) {
                    toSend.put(PARAMETER_WIDTH, new Integer(max));
                    toSend.put(PARAMETER_HEIGHT, new Integer(min));

                }
            }

            // now construct the command
            query.append('?');
            query.append(UriUtils.toQueryString(toSend));
        }
        return new URL(query.toString());
    }

    /**
     * Process a request against the fixed layout reader and store the returned
     * element metadata and page image
     *
     * @param query HTTP query to execute against the fixed layout reader
     * @param fVectorsOnly only update the positions, do not read the payload
     */
    private static void processCommand(URL query, boolean fVectorsOnly) throws IOException {
        InputStream in = null;
        HttpURLConnection connection = null;
        try {
            // connect to the fixedlayoutreader
            connection = (HttpURLConnection) query.openConnection();
            connection.setUseCaches(false);
            connection.connect();

            // internal retry mechanism for 503 responses
            for (int retry = 0; connection.getResponseCode() == HttpURLConnection.HTTP_UNAVAILABLE && retry < 3; ++retry) {
                // close the current connection
                teardownConnection(connection);

                // sleep for 2 seconds
                connection = (HttpURLConnection) query.openConnection();
                connection.setUseCaches(false);
                Thread.sleep(2000);
                connection.connect();
            }

            // check for success; any other response indicates a severe failure in
            // the request process
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Failed HTTP request; switching to Home");
            }

            // parse the status field to determine if
            // - the response payload can be read or
            // - to clear all existing vectors from there on in this function
            Map headers = connection.getHeaderFields();
            List list = (List) headers.get("FixedLayoutReader_Status");
            if (!list.get(0).equals("OK")) {
                throw new IOException("Failed remote command");
            }

            // In vectors-only mode, only the position headers are read. The stored metadata and
            // image from the previous page are kept.
            if (fVectorsOnly) {
                // we're only re-requesting vector values in this operation, read
                // those and bail out
                updateNextPreviousPositions(headers);

            } else {

                // Parse the reply to determine the length of the elements
                updateNextPreviousPositions(headers);
                // determine offsets for element data
                list = (List) headers.get("FixedLayoutReader_Element");
                Object[] temp = REPLY_ELEMENT_FORMAT.parse(list.get(0).toString());
                int elementOffset = ((Number) temp[0]).intValue();
                int elementsLen = ((Number) temp[1]).intValue();

                // determine offsets for image data
                list = (List) headers.get("FixedLayoutReader_Image");
                temp = REPLY_ELEMENT_FORMAT.parse(list.get(0).toString());
                int imageOffset = ((Number) temp[0]).intValue();
                int imageLen = ((Number) temp[1]).intValue();

                // the reply must be contiguous: elements first, then the image,
                // filling the whole content
                if (elementOffset != 0 || elementsLen != imageOffset
                        || (elementsLen + imageLen != connection.getContentLength())) {
                    throw new IOException("Unexpected reply elements (" + elementOffset + ':' + elementsLen + ':'
                            + imageOffset + ':' + imageLen + ')');
                }

                // read the entire payload in one main step
                byte[] data = new byte[connection.getContentLength()];

                // In file mode, the payload is read from m_filePath joined with the name given in
                // FixedLayoutReader_RespObj, not from the HTTP body. The file must be exactly
                // content-length bytes long.
                if (fileResponse == true) {

                    InputStream fileInputStream = null;
                    list = (List) headers.get("FixedLayoutReader_RespObj");
                    File file = new File(m_filePath + list.get(0).toString());

                    if (file.length() != connection.getContentLength()) {
                        throw new IOException(
                                "Unexpected reply elements (file length :" + file.length()
                                        + "is not equal to content len:" + connection.getContentLength());
                    }

                    try {
                        // Handling partial read from the file
                        int offset = 0;
                        fileInputStream = new BufferedInputStream(new FileInputStream(file));
                        // Keeps reading until the buffer is full, because a single read may return
                        // fewer bytes than requested.
                        while (offset < data.length) {
                            int dataRead = fileInputStream.read(data, offset, data.length - offset);
                            if (dataRead > 0) {
                                offset += dataRead;
                            }
                        }
                    } finally {
                        fileInputStream.close();
                    }

                } else {
                    // Handling partial read from connection stream
                    in = connection.getInputStream();
                    int offset = 0;
                    while (offset < connection.getContentLength()) {
                        offset += in.read(data, offset, data.length - offset);
                    }
                    in.close();
                }
                // Copying the slices into new arrays means each published array holds only its own
                // region of the reply.
                byte[] elements = new byte[elementsLen];
                System.arraycopy(data, elementOffset, elements, 0, elementsLen);
                byte[] image = new byte[imageLen];
                System.arraycopy(data, imageOffset, image, 0, imageLen);
                // publish the results
                screenMetadata = elements;
                screenImage = image;
            }
            // Delete the file if it exists
            list = (List) headers.get("FixedLayoutReader_RespObj");
            if (list != null && list.size() >= 0) {
                File file = new File(m_filePath + list.get(0).toString());
                if (file.exists()) {
                    file.delete();
                }
            }

        }
        // catch all exceptions
        catch (Exception e) {
            throw new IOException(e.getMessage());
        } finally {
            // The connection is always torn down, including on failure.
            if (connection != null) {
                teardownConnection(connection);
            }
        }
    }

    /**
     * Update the current, next and previous positions
     *
     * @param headers reply headers of the fixed layout reader
     */
    private static void updateNextPreviousPositions(Map headers) {
        // A header that is absent leaves the previously stored position unchanged. A value that is
        // not an integer throws NumberFormatException.
        List list = (List) headers.get("FixedLayoutReader_Position");
        if (list != null && list.size() >= 0) {
            curPosition = Integer.parseInt(list.get(0).toString());
        }
        list = (List) headers.get("FixedLayoutReader_NextPosition");
        if (list != null && list.size() >= 0) {
            curNextPosition = Integer.parseInt(list.get(0).toString());
        }
        list = (List) headers.get("FixedLayoutReader_PrevPosition");
        if (list != null && list.size() >= 0) {
            curPrevPosition = Integer.parseInt(list.get(0).toString());
        }
    }

    /**
     * Close the connection used in the request; indicates (by implicit
     * consumption of the respose) that the channel can be closed gracefully
     *
     * @param connection connection to close
     */
    private static synchronized void teardownConnection(final HttpURLConnection connection) {
        // The output stream is closed too. Any IOException from either close is ignored so that
        // disconnect always runs.
        try {
            connection.getInputStream().close();
            connection.getOutputStream().close();
        } catch (IOException e) {
            // allow exception to die, we're clearing the socket as part of our top-level cleanup process
        }
        connection.disconnect();
    }

    /**
     * Sends the queued requests to the fixed layout reader. An open_uri request
     * absorbs the parameters of following goto_position, set_parameters and
     * go_to_srl requests. The resulting page image is written to outFilePath
     * if one is given.
     *
     * @param outFilePath file to write the page image to, or null
     * @param fVectorsOnly only update the positions, do not read the payload
     * @return true on success, false if a request failed
     */
    public static synchronized boolean drawPage(String outFilePath, boolean fVectorsOnly) {
        boolean fail = false;
        try {
            if (!REQUEST_QUEUE.isEmpty()) {
                Map requests = new LinkedHashMap();
                Map parameters = new LinkedHashMap();
                Map.Entry entry = null;
                // The queue is an insertion-ordered map. Parameter entries collect until an entry
                // whose value is REQUEST_QUEUE_PRIMITIVE, and that entry's key then names the
                // command that receives them. For example, position=5 followed by goto_position
                // becomes goto_position{position=5}.
                for (Iterator itr = REQUEST_QUEUE.entrySet().iterator(); itr.hasNext();) {

                    entry = (Map.Entry) itr.next();
                    Object key = entry.getKey();
                    Object value = entry.getValue();

                    if (!value.toString().equals(REQUEST_QUEUE_PRIMITIVE)) {
                        parameters.put(key, value);
                        continue;
                    }
                    requests.put(key.toString(), parameters);
                    parameters = new LinkedHashMap();
                }

                // check if there is an unbatched set of parameters that could constitute a drawPage ?
                if (!parameters.isEmpty()) {
                    requests.put(PRIMITIVE_SET_PARAMETERS, parameters);
                }
                URL query = null;
                // process all of our requests
                for (Iterator itr = requests.entrySet().iterator(); itr.hasNext();) {
                    entry = (Map.Entry) itr.next();
                    String commandName = entry.getKey().toString();
                    Map commandValue = (Map) entry.getValue();
                    // Consecutive commands are merged forward. While the current command is
                    // open_uri, each following goto_position, set_parameters or go_to_srl has its
                    // parameters folded into it. Any other command causes the accumulated command
                    // to be sent and then becomes the new current command.
                    while (itr.hasNext()) {
                        entry = (Map.Entry) itr.next();
                        String nextCommandName = entry.getKey().toString();
                        Map nextCommandValue = (Map) entry.getValue();
                        // These comparisons use reference equality. They match only because the
                        // keys were stored from the same string constants, so the queue must
                        // always be filled through the methods of this class.
                        if (commandName == PRIMITIVE_LOAD_URI && nextCommandName == PRIMITIVE_GOTO_POSITION) {
                            copyParameter(commandValue, nextCommandValue.entrySet().iterator());
                            continue;
                        }
                        if (commandName == PRIMITIVE_LOAD_URI && nextCommandName == PRIMITIVE_SET_PARAMETERS) {
                            copyParameter(commandValue, nextCommandValue.entrySet().iterator());
                            continue;
                        }
                        if (commandName == PRIMITIVE_LOAD_URI && nextCommandName == PRIMITIVE_GOTO_SRL) {
                            Iterator iter = nextCommandValue.entrySet().iterator();
                            // Setting the position as go to SRL
                            commandValue.put(PARAMETER_POSITION, PRIMITIVE_GOTO_SRL);
                            // Adding nextCommandvalue to commandValue
                            copyParameter(commandValue, iter);
                            continue;
                        }
                        query = buildCommand(commandName, commandValue);
                        processCommand(query, fVectorsOnly);
                        commandName = nextCommandName;
                        commandValue = nextCommandValue;
                    }
                    // Sends the last pending command. The while loop above has consumed the rest
                    // of the iterator, so the outer loop runs only once.
                    query = buildCommand(commandName, commandValue);
                    processCommand(query, fVectorsOnly);
                }
            }

            // An image is written only when one exists and a path was given. Otherwise the image
            // of an earlier page could be written again when nothing new was drawn.
            if (screenImage != null && screenImage.length != 0 && outFilePath != null) {
                FileUtils.writeBytes(outFilePath, screenImage);
            }
        } catch (Exception e) {
            fail = true;
        } finally {
            /*
             * Clear the request queue that was just processed, unless the
             * request failed while the queue still holds an open_uri command
             */
            if (!(fail && HTMLRendererFixedLayout.hasOpenURI())) {
                REQUEST_QUEUE.clear();
            }
        }
        return !fail;
    }

    /**
     * Copy the entries of iter into paramValue as strings
     * @param paramValue target parameters
     * @param iter entries to copy
     */
    private static void copyParameter(Map paramValue, Iterator iter) {
        // Keys and values are stored as strings, which replaces any value with the same key
        // already in paramValue.
        while (iter.hasNext()) {
            Map.Entry temp = (Map.Entry) iter.next();
            paramValue.put(temp.getKey().toString(), temp.getValue().toString());
        }
    }

    /**
     * Accessor method from page elements
     *
     * @return element metadata of the last drawn page
     */
    public static synchronized byte[] getPageElements() {
        return screenMetadata;
    }

    /**
     * Accessor method from raster image
     *
     * @return image of the last drawn page
     */
    public static synchronized byte[] getPageImage() {
        return screenImage;
    }

    /**
     * Get the content from the specified URL
     *
     * @param query HTTP query request
     * @return content retrieved from the server (or null if none)
     */
    public static synchronized byte[] getContentFromURL(String query) throws IOException {
        InputStream in = null;
        byte[] content = null;
        // This is a one-element array so that the anonymous TimerTask can read the flag that this
        // method sets afterwards.
        final boolean[] finished = new boolean[1];
        finished[0] = false;

        HttpURLConnection connection = null;
        try {
            // connect to the fixedlayout reader
            final HttpURLConnection timedConnection =
                (HttpURLConnection) new URL(query).openConnection();
            // If the request has not finished within CONNECTION_TIMEOUT, the timer thread forcibly
            // tears the connection down. For example, a call starting at time t is cut off at
            // t+1500 ms.
            final TimerTask timeout = new TimerTask() {
                public void run() {
                    if (!finished[0]) {
                        // force relinquishing of the connection;
                        timedConnection.disconnect();
                        goHome();
                    }
                }
            };
            Date timeoutTime = new Date(System.currentTimeMillis() + CONNECTION_TIMEOUT);
            new Timer().schedule(timeout, timeoutTime);

            timedConnection.setUseCaches(false);
            connection = timedConnection;

            // check for success
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                if (connection.getErrorStream() == null) {

                    in = connection.getInputStream();
                    // Handling partial read from connection stream, with or without a length
                    content = in.readAllBytes();
                } else {
                    // FIXME: handle the other HTTP errors
                        goHome();
                }
            } else {
                // any other response indicates a severe failure in the request process
                goHome();
                throw new IOException("Failed HTTP request; switching to Home");
            }
        } catch (SocketTimeoutException s) {
            goHome();
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        } finally {
            if (connection != null) {
                // forcibly close the connection
                teardownConnection(connection);
            }
        }
        // The flag is set only on normal return. After an exception the timer still fires and
        // tears down the already closed connection.
        finished[0] = true;
        return content;
    }

    /**
     * Check if there is an open_uri command
     *
     * @return true if open_uri is found and false otherwise
     */
    public static boolean hasOpenURI() {
        // Only the first primitive in the queue is considered. A queue whose first command is not
        // open_uri returns false even if an open_uri follows later.
        if (!REQUEST_QUEUE.isEmpty()) {
            Map parameters = new LinkedHashMap();
            Map.Entry entry = null;
            for (Iterator itr = REQUEST_QUEUE.entrySet().iterator(); itr.hasNext();) {
                entry = (Map.Entry) itr.next();
                Object key = entry.getKey();
                Object value = entry.getValue();
                if (!value.toString().equals(REQUEST_QUEUE_PRIMITIVE)) {
                    parameters.put(key, value);
                    continue;
                }
                return key.toString().equals(PRIMITIVE_LOAD_URI);
            }

        }
        return false;
    }

    /**
     * Set uri
     */
    public static synchronized void openUri(String uri, String pid, int viewportWidth, int viewportHeight,
            boolean ltr, String lock) {
        // The queue is cleared first, so leftover parameters from an earlier book are not folded
        // into this open_uri.
        clearQueue();
        REQUEST_QUEUE.put(PARAMETER_URI, uri);
        REQUEST_QUEUE.put(PARAMETER_PID, pid);
        // For example, a viewport of 1024x768 gives width 768 and height 1024 when locked to
        // portrait, and width 1024 and height 768 when locked to landscape. An unlocked viewport
        // keeps its given dimensions.
        int width = Math.min(viewportWidth, viewportHeight);
        int height = Math.max(viewportWidth, viewportHeight);
        if (lock != null && lock.equalsIgnoreCase("portrait")) {
            REQUEST_QUEUE.put(PARAMETER_WIDTH, new Integer(width));
            REQUEST_QUEUE.put(PARAMETER_HEIGHT, new Integer(height));
        } else if (lock != null && lock.equalsIgnoreCase("landscape")) {
            REQUEST_QUEUE.put(PARAMETER_WIDTH, new Integer(height));
            REQUEST_QUEUE.put(PARAMETER_HEIGHT, new Integer(width));
        } else {
            REQUEST_QUEUE.put(PARAMETER_WIDTH, new Integer(viewportWidth));
            REQUEST_QUEUE.put(PARAMETER_HEIGHT, new Integer(viewportHeight));
        }
        REQUEST_QUEUE.put(PARAMETER_LTR, (ltr ? new Integer(1) : new Integer(0)));
        // Only the exact lowercase values are forwarded. Anything else, including null, is sent as
        // "unlocked".
        if (lock != null && (lock.equals("portrait") || lock.equals("landscape"))) {
            REQUEST_QUEUE.put(PARAMETER_LOCK, lock);
        } else {
            REQUEST_QUEUE.put(PARAMETER_LOCK, "unlocked");
        }
        // The primitive marker is added last, so every parameter above belongs to open_uri.
        REQUEST_QUEUE.put(PRIMITIVE_LOAD_URI, REQUEST_QUEUE_PRIMITIVE);
    }

    /**
     * Next page
     */
    public static synchronized void nextPage() {
        // Putting a key that is already in the map keeps its original position. Queuing the same
        // primitive twice therefore sends it only once.
        REQUEST_QUEUE.put(PRIMITIVE_NEXT_PAGE, REQUEST_QUEUE_PRIMITIVE);
    }

    /**
     * Previous page
     */
    public static synchronized void previousPage() {
        REQUEST_QUEUE.put(PRIMITIVE_PREVIOUS_PAGE, REQUEST_QUEUE_PRIMITIVE);
    }

    /**
     * Set the dimensions of the content
     *
     * @param width width of the bounding box
     * @param height height of the bounding box
     */
    public static synchronized void setBounds(int width, int height) {
        // These parameters attach to the next primitive queued after them. If none follows, they
        // are sent as set_parameters.
        REQUEST_QUEUE.put(PARAMETER_WIDTH, new Integer(width));
        REQUEST_QUEUE.put(PARAMETER_HEIGHT, new Integer(height));
    }

    /**
     * Set the document line spacing
     *
     * @param lineSpacing line spacing to request
     */
    public static synchronized void setLineSpacing(int lineSpacing) {
        REQUEST_QUEUE.put(PARAMETER_LINE_SPACING, new Integer(lineSpacing));
    }

    /**
     * Goto Position
     */
    public static synchronized void gotoPosition(int position) {
        REQUEST_QUEUE.put(PARAMETER_POSITION, new Integer(position));
        REQUEST_QUEUE.put(PRIMITIVE_GOTO_POSITION, REQUEST_QUEUE_PRIMITIVE);
    }

    /**
     * Hook for switching to the home screen after a failed request; does nothing
     */
    private static void goHome() {
    }

    /**
     *  Close the book
     */
    public static void closeBook() {
        // flush the queued requests without writing an image
        drawPage(null, false);
    }

    /**
     * Set soupServer Port
     */
    public static void setSoupServerPort(long inSoupPort) {
        soupServerPort = inSoupPort;
    }

    /**
     * Clear the request queue
     */
    public static void clearQueue() {
        REQUEST_QUEUE.clear();
    }

    /**
     *  Close uri
     */
    public static synchronized void closeUri() {
        // The queue is cleared so that only close_uri is sent. Parameters that were pending are
        // dropped.
        clearQueue();
        REQUEST_QUEUE.put(PRIMITIVE_CLOSE_URI, REQUEST_QUEUE_PRIMITIVE);
    }

    /**
     * Pan
     */
    public static synchronized void pan(int deltaX, int deltaY, boolean fSmooth) {
        REQUEST_QUEUE.put(PARAMETER_DELTA_X, new Integer(deltaX));
        REQUEST_QUEUE.put(PARAMETER_DELTA_Y, new Integer(deltaY));
        // fSmooth selects dither 1, and otherwise dither 4.
        int dither = (fSmooth ? 1 : 4);
        REQUEST_QUEUE.put(PARAMETER_DITHER, new Integer(dither));
        REQUEST_QUEUE.put(PRIMITIVE_PAN, REQUEST_QUEUE_PRIMITIVE);
    }

    /**
     * Zoom
     */
    public static synchronized void zoom(double factor, int centerX, int centerY, boolean fSmooth) {
        REQUEST_QUEUE.put(PARAMETER_CENTER_X, new Integer(centerX));
        REQUEST_QUEUE.put(PARAMETER_CENTER_Y, new Integer(centerY));
        REQUEST_QUEUE.put(PARAMETER_ZOOM_RATIO, new Double(factor));
        int ditherStyle = (fSmooth ? 1 : 4);
        REQUEST_QUEUE.put(PARAMETER_DITHER, new Integer(ditherStyle));
        REQUEST_QUEUE.put(PRIMITIVE_ZOOM, REQUEST_QUEUE_PRIMITIVE);
    }

    /**
     * Next page panel
     * @param panel The virtual panel number
     * @param fitScreen Fit zoom to screen
     */
    public static synchronized void nextPagePanel(int panel, boolean fitScreen) {
        REQUEST_QUEUE.put(PARAMETER_PANEL, new Integer(panel));
        REQUEST_QUEUE.put(PARAMETER_FIT_SCREEN, fitScreen ? new Integer(1) : new Integer(0));
        REQUEST_QUEUE.put(PARAMETER_DITHER, new Integer(4));
        REQUEST_QUEUE.put(PRIMITIVE_NEXT_PAGE, REQUEST_QUEUE_PRIMITIVE);
    }

    /**
     * Previous page panel
     * @param panel The virtual panel number
     * @param fitScreen Fit zoom to screen
     */
    public static synchronized void previousPagePanel(int panel, boolean fitScreen) {
        REQUEST_QUEUE.put(PARAMETER_PANEL, new Integer(panel));
        REQUEST_QUEUE.put(PARAMETER_FIT_SCREEN, fitScreen ? new Integer(1) : new Integer(0));
        REQUEST_QUEUE.put(PARAMETER_DITHER, new Integer(4));
        REQUEST_QUEUE.put(PRIMITIVE_PREVIOUS_PAGE, REQUEST_QUEUE_PRIMITIVE);
    }

    /**
     * Next page virtual panel
     *
     * @param panel The virtual panel
     * @param zoom Zoom ratio
     */
    public static synchronized void nextPageVirtualPanel(String panel, double zoom) {
        REQUEST_QUEUE.put(PARAMETER_PANEL, panel);
        REQUEST_QUEUE.put(PARAMETER_ZOOM_RATIO, new Double(zoom));
        REQUEST_QUEUE.put(PARAMETER_DITHER, new Integer(4));
        REQUEST_QUEUE.put(PRIMITIVE_NEXT_PAGE, REQUEST_QUEUE_PRIMITIVE);
    }

    /**
     * Previous page virtual panel
     *
     * @param panel The virtual panel
     * @param zoom Zoom ratio
     */
    public static synchronized void previousPageVirtualPanel(String panel, double zoom) {
        REQUEST_QUEUE.put(PARAMETER_PANEL, panel);
        REQUEST_QUEUE.put(PARAMETER_ZOOM_RATIO, new Double(zoom));
        REQUEST_QUEUE.put(PARAMETER_DITHER, new Integer(4));
        REQUEST_QUEUE.put(PRIMITIVE_PREVIOUS_PAGE, REQUEST_QUEUE_PRIMITIVE);
    }

    /**
     * Goto panel
     * @param page Page number
     * @param panel The virtual panel number
     * @param fitScreen Fit zoom to screen
     */
    public static synchronized void gotoPanel(int page, int panel, boolean fitScreen) {
        REQUEST_QUEUE.put(PARAMETER_PAGE, new Integer(page));
        REQUEST_QUEUE.put(PARAMETER_PANEL, new Integer(panel));
        REQUEST_QUEUE.put(PARAMETER_FIT_SCREEN, fitScreen ? new Integer(1) : new Integer(0));
        REQUEST_QUEUE.put(PARAMETER_DITHER, new Integer(4));
        REQUEST_QUEUE.put(PRIMITIVE_GOTO_PANEL, REQUEST_QUEUE_PRIMITIVE);
    }

    /**
     * Goto panel
     * @param x Panel X position
     * @param y Panel Y position
     * @param fitScreen Fit zoom to screen
     */
    public static synchronized void gotoPanelPosition(int x, int y, boolean fitScreen) {
        REQUEST_QUEUE.put(PARAMETER_X, new Integer(x));
        REQUEST_QUEUE.put(PARAMETER_Y, new Integer(y));
        REQUEST_QUEUE.put(PARAMETER_FIT_SCREEN, fitScreen ? new Integer(1) : new Integer(0));
        REQUEST_QUEUE.put(PARAMETER_DITHER, new Integer(4));
        REQUEST_QUEUE.put(PRIMITIVE_GOTO_PANEL, REQUEST_QUEUE_PRIMITIVE);
    }

    /**
     * Goto panel virtual
     *
     * @param page Page number
     * @param panel The virtual panel
     * @param zoom Zoom ratio
     */
    public static synchronized void gotoPanelVirtual(int page, String panel, double zoom) {
        REQUEST_QUEUE.put(PARAMETER_PAGE, new Integer(page));
        REQUEST_QUEUE.put(PARAMETER_PANEL, panel);
        REQUEST_QUEUE.put(PARAMETER_ZOOM_RATIO, new Double(zoom));
        REQUEST_QUEUE.put(PARAMETER_DITHER, new Integer(4));
        REQUEST_QUEUE.put(PRIMITIVE_GOTO_PANEL, REQUEST_QUEUE_PRIMITIVE);
    }

    /**
     * Goto panel virtual with transition
     *
     * @param page Page number to go to
     * @param panel The virtual panel to go to
     * @param srcPage Page number to come from
     * @param srcPanel The virtual panel to come from
     * @param zoom Zoom ratio
     * @param frame Current transition frame
     * @param totalFrames Total frames for the current transition
     */
    public static synchronized void gotoPanelVirtualTransition(int page, String panel, int srcPage, String srcPanel,
            double zoom, int frame, int totalFrames) {
        REQUEST_QUEUE.put(PARAMETER_PAGE, new Integer(page));
        REQUEST_QUEUE.put(PARAMETER_PANEL, panel);
        REQUEST_QUEUE.put(PARAMETER_SRC_PAGE, new Integer(srcPage));
        REQUEST_QUEUE.put(PARAMETER_SRC_PANEL, srcPanel);
        REQUEST_QUEUE.put(PARAMETER_ZOOM_RATIO, new Double(zoom));
        REQUEST_QUEUE.put(PARAMETER_FRAME, new Integer(frame));
        REQUEST_QUEUE.put(PARAMETER_TOTAL_FRAMES, new Integer(totalFrames));
        // Intermediate transition frames use dither 1, and only the final frame, where frame
        // equals totalFrames, uses 4.
        int dither = frame != totalFrames ? 1 : 4;
        REQUEST_QUEUE.put(PARAMETER_DITHER, new Integer(dither));
        REQUEST_QUEUE.put(PRIMITIVE_GOTO_PANEL, REQUEST_QUEUE_PRIMITIVE);
    }

    /**
     * Exit panel
     */
    public static synchronized void exitPanel() {
        REQUEST_QUEUE.put(PARAMETER_DITHER, new Integer(4));
        REQUEST_QUEUE.put(PRIMITIVE_EXIT_PANEL, REQUEST_QUEUE_PRIMITIVE);
    }

    /**
     *  @return true if request queue is empty else false
     */
    public static boolean isRQEmpty() {
        return REQUEST_QUEUE.isEmpty();
    }

    /**
     *  Go to SRL
     */
    public static synchronized void gotoSRL() {
        // No parameters are attached here. When this follows open_uri, drawPage folds it into the
        // open_uri request as position "go_to_srl".
        REQUEST_QUEUE.put(PRIMITIVE_GOTO_SRL, REQUEST_QUEUE_PRIMITIVE);
    }

    public static void setFilePath(String filePath) {
        m_filePath = filePath;

    }

    public static String getFilePath() {
        return m_filePath;
    }

    /**
     * When this is true, processCommand reads reply payloads from files under m_filePath instead
     * of the HTTP body.
     */
    public static void setFileResponse(boolean isFileResponse) {
        fileResponse = isFileResponse;
    }

    public static boolean getFileResponse() {
        return fileResponse;
    }

    /**
     * Returns the current position, as reported in the reply headers of the
     * last processed command
     * @return gets the global variable curPosition
     */
    public static synchronized int getCurrentPosition() {
        return curPosition;
    }

    /**
     * Returns the current next position, as reported in the reply headers of
     * the last processed command
     * @return gets the global variable curNextPosition
     */
    public static synchronized int getCurrentNextPosition() {
        return curNextPosition;
    }

    /**
     * Returns the current previous position, as reported in the reply headers
     * of the last processed command
     * @return gets the global variable curPrevPosition
     */
    public static synchronized int getCurrentPreviousPosition() {
        return curPrevPosition;
    }

}
