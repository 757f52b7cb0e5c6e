package com.amazon.ebook.booklet.htmlreader.impl;

import com.amazon.ebook.util.web.WebReaderWrapper;

import java.io.ByteArrayOutputStream;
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
import java.util.logging.Logger;

/**
 * All state is static, so every caller in the process shares one queue, one metadata and image
 * pair, and one port; the synchronized methods all lock on the class object.
 */
public final class HTMLRendererFixedLayout {
	private static Logger LOG = Logger.getLogger(HTMLRendererFixedLayout.class.getName());

    /**
     * Throws whenever it is invoked, so this constructor never yields an instance and the class is
     * used only through its static methods.
     */
    private HTMLRendererFixedLayout() {
    	throw new UnsupportedOperationException();
    }
    public static boolean isPortClosed() {
        boolean portClosed = false;
       
        if (soupServerPort == -1) {
            portClosed = true;
            
        } else {
            HttpURLConnection lConnection = null;
            try {
                // url as localhost + soupServerPort
                URL lURL = new URL("http://127.0.0.1:" + soupServerPort);
                lConnection = (HttpURLConnection) lURL.openConnection();
                // A 10 ms connect timeout keeps the probe short; a server slower to accept than
                // that is reported as closed.
                lConnection.setConnectTimeout(10);
                lConnection.setUseCaches(false);
                lConnection.connect();  // Connecting
            } catch (Exception e) {
                portClosed = true;
                LOG.severe("soup port not able to connect" + e);
            } finally {
                if (lConnection != null) {
                    // Disconnect runs on both outcomes so the probe connection is released whether
                    // or not the connect worked.
                    lConnection.disconnect();
                }
            }
        }
        return portClosed;
    }

    private static URL buildCommand(String command, Map queue) throws MalformedURLException {
        StringBuffer lsb = new StringBuffer(BASE_FIXED_URL.replace("20450", String.valueOf(soupServerPort)));
        lsb.append(command);

        if (queue != null && !queue.isEmpty()) {
            // For open_uri with width, height and lock all present, portrait puts the smaller size
            // in width and landscape puts the larger; any other lock such as unlocked leaves them
            // as given. Example: width 1448, height 1072, lock portrait becomes width 1072, height
            // 1448.
            if (command.equalsIgnoreCase(PRIMITIVE_LOAD_URI)) {
                if (queue.containsKey(PARAMETER_WIDTH) && queue.containsKey(PARAMETER_HEIGHT)
                        && queue.containsKey(PARAMETER_LOCK)) {
                    
                    String lockType = queue.get(PARAMETER_LOCK).toString();
                    // The casts require width and height to be stored as Integer; any other type
                    // throws ClassCastException here.
                    Integer widthValue = new Integer(((Integer) queue.get(PARAMETER_WIDTH)).intValue());
                    Integer heightValue = new Integer(((Integer) queue.get(PARAMETER_HEIGHT)).intValue());
                    int lowerValue = Math.min(widthValue, heightValue);
                    int higherValue = Math.max(widthValue, heightValue);

                    if (lockType != null && lockType.equalsIgnoreCase("portrait")) {
                      queue.put(PARAMETER_WIDTH, new Integer(lowerValue));
                      queue.put(PARAMETER_HEIGHT, new Integer(higherValue));
                    } else if (lockType != null && lockType.equalsIgnoreCase("landscape")) {
                        queue.put(PARAMETER_WIDTH, new Integer(higherValue));
                        queue.put(PARAMETER_HEIGHT, new Integer(lowerValue));
                    }
                }
            }
            lsb.append('?');
            lsb.append(WebReaderWrapper.toQueryString(queue));
        }
        // return the URL after making the query
        return new URL(lsb.toString());
    }

    // process the remote command on the URL recieved
    private static void processCommand(final URL commandURL) throws IOException {
        
        // Sends one command and, on success, replaces screenMetadata and screenImage with the two
        // parts of the reply body. Every failure is logged and leaves as an IOException carrying
        // the original message.
        LOG.info("[Curr time :" + System.currentTimeMillis() + " ms] sending : " + commandURL.toString());
        HttpURLConnection connection = null;

        try {
            connection = (HttpURLConnection) commandURL.openConnection();
            connection.setUseCaches(false);
            connection.connect();
           
            // The first attempt is followed by at most three reconnects while the server answers
            // 503, so there are at most four requests and about six seconds of sleep; a 503 on the
            // fourth attempt falls through to the status check below.
            int retryCount = 0;
            // retry upto 3 times with 2 seconds sleep between retries for 503 responses
           
            while ((connection.getResponseCode() == HttpURLConnection.HTTP_UNAVAILABLE)) { // 503
                if (retryCount < 3) { // 503 return code , retry 3 times
                    LOG.info("HTMLRendererFixedLayout.processCommand() retrying code : " + connection.getResponseCode());
                    // The old connection is closed before a fresh one is opened, because an
                    // HttpURLConnection serves only one request.
                    teardownConnection(connection);
                    connection = (HttpURLConnection) commandURL.openConnection();
                    connection.setUseCaches(false);
                    Thread.sleep(2000);
                    connection.connect();
                    retryCount++;
                } else {
                    break;
                }
            }
            // Any final status other than 200, including a 503 after the last retry, calls goHome
            // and aborts; the IOException is caught below and rethrown with the same message.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                LOG.info("HTMLRendererFixedLayout.processCommand() again code : " + connection.getResponseCode());
                goHome();
                throw new IOException("Failed HTTP request; switching to Home");
            }
            // get the headers
            Map headers = connection.getHeaderFields();
            LOG.info("Header response : " + headers.toString());
            // check the status
            if (!((List) headers.get("FixedLayoutReader_Status")).get(0).equals("OK")) {
                LOG.info("Failed Remote command..");
                throw new IOException("Failed remote command");
            }

            // get the element content length
            List elementHeader = (List) headers.get("FixedLayoutReader_Element");
            // Each layout header holds two integers, offset then length, parsed by
            // REPLY_ELEMENT_FORMAT; for example "0 1200" yields offset 0 and length 1200.
            Object[] elements = REPLY_ELEMENT_FORMAT.parse(elementHeader.get(0).toString());
            int elementsOffset = ((Number) elements[0]).intValue();
            int elementsLength = ((Number) elements[1]).intValue();

            // get the image content length
            List imageHeader = (List) headers.get("FixedLayoutReader_Image");
            Object[] image = REPLY_ELEMENT_FORMAT.parse(imageHeader.get(0).toString());
            int imageOffset = ((Number) image[0]).intValue();
            int imageLength = ((Number) image[1]).intValue();

            // validate data
            if ((elementsOffset != 0) || (elementsLength != imageOffset)
                    || ((elementsLength + imageLength) != connection.getContentLength())) {
                throw new IOException("Unexpected reply elements (" + elementsOffset + ':' + elementsLength + ':'
                        + imageOffset + ':' + imageLength + ')');
            }
            
            // get the input stream from the connection
            InputStream instream = connection.getInputStream();
           
            int bytesRead;
            byte[] bytes;
            // The current metadata is saved so it can be put back if the image part fails after
            // the new metadata was already stored.
            byte[] elementsCopy = screenMetadata;

            try {
                // read until all bytes arrived or the stream ended
                int remaining;
                bytes = new byte[elementsLength];
                remaining = elementsLength;
                bytesRead = 0;

                // Reading loops because InputStream.read may return fewer bytes than asked; it
                // stops when the buffer is full or read returns -1. On -1 the loop exits on the
                // lastCount test, and it is bytesRead that gets checked afterwards.
                for (int lastCount = 0; (lastCount >= 0) && (remaining > 0); remaining -= lastCount) {
                    lastCount = instream.read(bytes, bytesRead, remaining);
                    bytesRead += ((lastCount > 0) ? lastCount : 0);
                }

                // A stream that ended early leaves bytesRead short, so the reply is rejected and
                // the earlier metadata and image stay in place.
                if (bytesRead != elementsLength) {
                    throw new IOException("Failed receiving all screen metadata bytes (" + bytesRead + ':'
                            + elementsLength + ')');
                }

                // Metadata is stored before the image is read, and the catch below undoes this if
                // the image read fails, so after such a failure the metadata and image still come
                // from the same earlier reply.
                screenMetadata = bytes;
                bytes = null;

                try {
                    bytes = new byte[imageLength];
                    remaining = imageLength;
                    bytesRead = 0;

                    for (int lastCount = 0; (lastCount >= 0) && (remaining > 0); remaining -= lastCount) {
                        lastCount = instream.read(bytes, bytesRead, remaining);
                        bytesRead += ((lastCount > 0) ? lastCount : 0);
                    }

                    if (bytesRead != imageLength) {
                        throw new IOException("Failed receiving all screen image bytes (" + bytesRead + ':'
                                + imageLength + ')');
                    }

                    // screenImage is replaced only after all image bytes have arrived; on any
                    // failure it keeps the previous image.
                    screenImage = bytes;
                    bytes = null;

                } catch (Exception e) {
                    // keep the previous metadata when the image could not be read
                	screenMetadata = elementsCopy;
                	throw e;
                }
            } finally {
                bytes = null;
                elementsCopy = null;
            }
        } catch (Exception e) {
            LOG.severe("[Curr time :" + System.currentTimeMillis() + " ms] Failed command (" + commandURL + ')' + e);
            // Every failure, including a ParseException from a malformed layout header, leaves
            // here as an IOException with the original message.
            throw new IOException(e.getMessage());
        } finally {
            // Teardown runs on every path, so the last connection opened for this command, after
            // retries too, is closed.
            if (connection != null) {

                teardownConnection(connection);
            }
        }

    }
/* cleanup the connection */
    private static synchronized void teardownConnection(HttpURLConnection httpURLConnection) {
        // Closes the input and output streams, then disconnects. For a request with no body
        // getOutputStream throws an IOException subclass, and a failed request can throw from
        // getInputStream; either is swallowed so disconnect still runs.
        try {
            httpURLConnection.getInputStream().close();
            httpURLConnection.getOutputStream().close();
            
        } catch (IOException e) {
            
        }
       
        httpURLConnection.disconnect();
    }
/*
 * Draws the current page
 */
    public static synchronized void drawPage(String pixture) {
        // Sends the queued requests to the server, then writes the newest screen image to pixture;
        // doNotClear records whether anything failed, which decides whether the queue survives.
        boolean doNotClear = false;
        try {
            // Entries are visited in insertion order. Parameters collect in optimalQueue until a
            // command entry is reached; that command is sent with exactly the parameters gathered
            // since the previous command, and collection restarts. Example: width, height,
            // next_page, position, goto_position sends next_page with width and height, then
            // goto_position with position.
            if (!REQUEST_QUEUE.isEmpty()) {
                Map optimalQueue = new LinkedHashMap();
                Iterator requestQueueIterator = REQUEST_QUEUE.entrySet().iterator();
                while (requestQueueIterator.hasNext()) {
                    Map.Entry entry = (Map.Entry) requestQueueIterator.next();
                    Object entryKey = entry.getKey();
                    Object entryValue = entry.getValue();
                    if (entryValue.toString().equals(REQUEST_QUEUE_PRIMITIVE)) {
                        URL lcommandURL = buildCommand(entryKey.toString(), optimalQueue);
                        LOG.info("Processing command (" + lcommandURL + ')');
                        // A failing command throws out of the loop, so later commands in the queue
                        // are not sent in this call.
                        processCommand(lcommandURL);
                        optimalQueue.clear();
                    } else {
                        // Because the queue is a map, putting a key already present keeps its
                        // first position and takes the new value; two nextPage calls before a draw
                        // send one next_page, and a repeated pan sends only the latest deltas.
                        optimalQueue.put(entryKey, entryValue);
                    }
                }

                // Parameters queued after the last command, for example from setBounds alone,
                // still reach the server through set_parameters.
                if (!optimalQueue.isEmpty()) {
                    URL commandURL = buildCommand(PRIMITIVE_SET_PARAMETERS, optimalQueue);
                    LOG.info("Processing command (" + commandURL + ')');
                    processCommand(commandURL);
                }
            }
            // The image from the latest successful reply is written even when nothing was queued,
            // so a draw with an empty queue writes the previous image again; a null target skips
            // writing.
            if (screenImage != null && screenImage.length != 0 && pixture != null) {
                com.amazon.display.screen.ScreenImageWriter.writeImage(pixture, screenImage);
            }
        } catch (Exception e) {
            doNotClear = true;
            LOG.severe("Failed to draw the page" + e);
        } finally {
            // after a failure the queue is kept only when its first command is open_uri
            if (!doNotClear || !hasOpenURI()) {
                LOG.severe("[" + System.currentTimeMillis() + "]Not Clearing the Queue");
                clearQueue();
            }
        }
    }
    


    // Returns the screen metadata received with the last command
    public static synchronized byte[] getPageElements() {
        // Returns the stored array itself; it is null until a command succeeds and keeps the last
        // good metadata after a failed one.
        return screenMetadata;
    }

    /**
     * Fetches a URL and returns its body, or null when the server reports an error stream or the
     * read times out. A non-200 status or any other exception is thrown as an IOException, and
     * goHome is called first for the non-200 case.
     */
    public static synchronized byte[] getContentFromURL(String url) throws IOException {
        byte[] urlContent = null;
        HttpURLConnection connection = null;
        // A one-element array lets the anonymous TimerTask read a flag that this method sets at
        // its end.
        final boolean[] requestComplete = new boolean[1];
        requestComplete[0] = false;
        try {
            URL commandURL = new URL(url);
            final HttpURLConnection timedConnection = (HttpURLConnection) commandURL.openConnection();
            // If the HTTP request hasn't completed within 1.5 seconds, the connection is torn down.
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    if (!requestComplete[0]) {
                        LOG.severe("Communication timeout; switching to Home");
                        timedConnection.disconnect();
                        goHome();
                    }
                }
            };
            // The task fires CONNECTION_TIMEOUT, 1500 ms, after scheduling; if the flag is still
            // false it disconnects the connection and calls goHome.
            Date timeToRun = new Date(System.currentTimeMillis() + CONNECTION_TIMEOUT);
            Timer timer = new Timer();
            timer.schedule(task, timeToRun);
            timedConnection.setUseCaches(false);
            connection = timedConnection;
            // getResponseCode is what sends the request here, since connect is never called
            // explicitly.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                goHome();
                throw new IOException("Failed HTTP request; switching to Home");
            }
            // getErrorStream returns null when the request did not fail, so only then is the body
            // read.
            if (connection.getErrorStream() == null) {
                InputStream instream = connection.getInputStream();
                int length = connection.getContentLength();
                // The buffer starts at Content-Length and grows until the stream ends.
                ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.max(length, 0));
                byte[] chunk = new byte[4096];
                // Reads in 4096-byte chunks until read returns -1, so the result size comes from
                // the stream rather than from Content-Length.
                for (int count = instream.read(chunk); count != -1; count = instream.read(chunk)) {
                    buffer.write(chunk, 0, count);
                }
                urlContent = buffer.toByteArray();
            } else {
                LOG.severe("Error happened to get content from " + url);
                goHome();
            }
        } catch (SocketTimeoutException e) {
            // A socket timeout calls goHome and returns null instead of throwing.
            LOG.severe("Time out for url " + url);
            goHome();
        } catch (Exception e) {
            LOG.severe("Failed to get content from " + url);
            throw new IOException(e.getMessage());
        } finally {
            if (connection != null) {
                teardownConnection(connection);
            }
        }
        // Marks the request finished so a timer task that fires later does nothing.
        requestComplete[0] = true;
        return urlContent;
    }

    /**
     * Reports whether the first command entry in the queue is open_uri; parameter entries before
     * it are passed over, and an empty queue or one with no command gives false. drawPage uses
     * this after a failure to keep the queue, so the next drawPage sends the open_uri again.
     */
    public static boolean hasOpenURI() {
        boolean isFirstCommandOpenURI = false;
        if (!REQUEST_QUEUE.isEmpty()) {
            Map optimalQueue = new LinkedHashMap();
            Iterator requestQueueIterator = REQUEST_QUEUE.entrySet().iterator();
            while (requestQueueIterator.hasNext()) {
                Map.Entry entry = (Map.Entry) requestQueueIterator.next();
                Object entryKey = entry.getKey();
                Object entryValue = entry.getValue();
                if (entryValue.toString().equals(REQUEST_QUEUE_PRIMITIVE)) {
                    isFirstCommandOpenURI = entryKey.toString().equals(PRIMITIVE_LOAD_URI);
                    break;
                } else {
                    optimalQueue.put(entryKey, entryValue);
                }
            }
        }
        return isFirstCommandOpenURI;
    }
/*
 * Loads the URI for the current article
 */
    public static synchronized void openUri(String uri, String contentId, int width, int height, boolean isBidiLayout,
            String lockType) {
        // Clearing first means the open_uri request carries only the parameters set here, in the
        // order uri, pid, width, height, ltr, lock; anything queued earlier is dropped.
        clearQueue();
        REQUEST_QUEUE.put(PARAMETER_URI, uri);
        REQUEST_QUEUE.put(PARAMETER_PID, contentId);
        // The sizes are ordered by the lock, matched case-insensitively: 1072 by 1448 with
        // landscape becomes width 1448, height 1072; with no recognized lock they are kept as
        // passed.
        int lowerValue = Math.min(width, height);
        int higherValue = Math.max(width, height);
        if (lockType != null && lockType.equalsIgnoreCase("portrait")) {
        	REQUEST_QUEUE.put(PARAMETER_WIDTH, new Integer(lowerValue));
        	REQUEST_QUEUE.put(PARAMETER_HEIGHT, new Integer(higherValue));
        } else if (lockType != null && lockType.equalsIgnoreCase("landscape")) {
        	REQUEST_QUEUE.put(PARAMETER_WIDTH, new Integer(higherValue));
        	REQUEST_QUEUE.put(PARAMETER_HEIGHT, new Integer(lowerValue));
        } else {
        	REQUEST_QUEUE.put(PARAMETER_WIDTH, new Integer(width));
        	REQUEST_QUEUE.put(PARAMETER_HEIGHT, new Integer(height));
        }
        
        // ltr is sent as 1 when isBidiLayout is true and 0 otherwise.
        REQUEST_QUEUE.put(PARAMETER_LTR, (isBidiLayout ? new Integer(1) : new Integer(0)));

        // Unlike the size ordering above, this test is case-sensitive: any value other than
        // exactly portrait or landscape, null included, is sent as lock=unlocked.
        if (lockType != null && (lockType.equals("portrait") || lockType.equals("landscape"))) {
        	REQUEST_QUEUE.put(PARAMETER_LOCK, lockType);
        } else {
        	REQUEST_QUEUE.put(PARAMETER_LOCK, "unlocked");
        }

        // The command entry goes last so drawPage sends all the parameters above with it.
        REQUEST_QUEUE.put(PRIMITIVE_LOAD_URI, REQUEST_QUEUE_PRIMITIVE);
    }
/*
 * Paint the view of the nextPage
 */
    public static synchronized void nextPage() {
        // Only queues the command, and nothing is sent until drawPage; repeated calls before a
        // draw leave a single next_page entry.
        REQUEST_QUEUE.put(PRIMITIVE_NEXT_PAGE, REQUEST_QUEUE_PRIMITIVE);
    }
/*
 * Paint the view of the previousPage
 */
    public static synchronized void previousPage() {
        // Queued like nextPage; it is sent with whatever parameters were queued before it.
        REQUEST_QUEUE.put(PRIMITIVE_PREVIOUS_PAGE, REQUEST_QUEUE_PRIMITIVE);
    }
/*
 * Sets the width and height of the current view.
 */
    public static synchronized void setBounds(int w, int h) {
        // These are plain parameters; with no command after them drawPage sends them through
        // set_parameters, where no lock-based reordering is applied.
        REQUEST_QUEUE.put(PARAMETER_WIDTH, new Integer(w));
        REQUEST_QUEUE.put(PARAMETER_HEIGHT, new Integer(h));
    }
/*
 * Sets the line spacing for the possible region that can rendered.
 */
    public static synchronized void setLineSpacing(int ls) {
        // Sent with the next command queued after it, or through set_parameters if none follows.
        REQUEST_QUEUE.put(PARAMETER_LINE_SPACING, new Integer(ls));
    }
/*
 * Goto a particular position/offset
 */
    public static synchronized void gotoPosition(int position) {
        // The position parameter goes in before goto_position so drawPage attaches it to that
        // command.
        REQUEST_QUEUE.put(PARAMETER_POSITION, new Integer(position));
        REQUEST_QUEUE.put(PRIMITIVE_GOTO_POSITION, REQUEST_QUEUE_PRIMITIVE);
    }

    private static void goHome() {
    } 
   
    public static void closeBook() {
        // Sends the pending queue without writing an image, because drawPage skips the image write
        // for a null target.
        drawPage(null);
    }

    public static void setSoupServerPort(int port) {
        // The port is read each time a URL is built, so a change applies to the next request; a
        // value of -1 makes isPortClosed report closed.
        soupServerPort = port;
    }
/*
 * Clear the Request Queue for processing the next set of requests
 */
    public static void clearQueue() {
        // Drops commands and parameters alike; any command that drawPage has not sent yet is lost.
        REQUEST_QUEUE.clear();
    }
/*
 * Close the current URI
 */
    public static synchronized void closeUri() {
        // Clearing first discards any pending open_uri or navigation, so close_uri is sent with no
        // parameters.
        clearQueue();
        REQUEST_QUEUE.put(PRIMITIVE_CLOSE_URI, REQUEST_QUEUE_PRIMITIVE);
    }
/*
 * Pans the page by the prescribed parameter amount
 */
    public static synchronized void pan(int x, int y, boolean hq) {
        REQUEST_QUEUE.put(PARAMETER_DELTA_X, new Integer(x));
        REQUEST_QUEUE.put(PARAMETER_DELTA_Y, new Integer(y));

        // dither is 1 for high quality and 4 otherwise.
        int typesetting = hq ? 1 : 4;
        REQUEST_QUEUE.put(PARAMETER_DITHER, new Integer(typesetting));

        REQUEST_QUEUE.put(PRIMITIVE_PAN, REQUEST_QUEUE_PRIMITIVE);
    }
/*
 * Zoom on the current page by the given ratio
 */
    public static synchronized void zoom(double zoomRatio, int centerX, int centerY, boolean typeSetting) {
       REQUEST_QUEUE.put(PARAMETER_CENTER_X, new Integer(centerX));
       REQUEST_QUEUE.put(PARAMETER_CENTER_Y, new Integer(centerY));
       REQUEST_QUEUE.put(PARAMETER_ZOOM_RATIO, new Double(zoomRatio));

        // typeSetting true gives dither 1 and false gives 4, the same mapping as the hq flag in
        // pan.
        int dither;
        if (typeSetting)
            dither = 1;
        else
            dither = 4;

        REQUEST_QUEUE.put(PARAMETER_DITHER, new Integer(dither));
        REQUEST_QUEUE.put(PRIMITIVE_ZOOM, REQUEST_QUEUE_PRIMITIVE);
    }
/*
 * Goto the next panel on the current page
 */
    public static synchronized void nextPagePanel(int panel, boolean firstLast) {
        // Panel steps always use dither 4; fit_screen is 1 when firstLast is true and 0 otherwise.
        REQUEST_QUEUE.put(PARAMETER_PANEL, new Integer(panel));
        REQUEST_QUEUE.put(PARAMETER_FIT_SCREEN, (firstLast ? new Integer(1) : new Integer(0)));
        REQUEST_QUEUE.put(PARAMETER_DITHER, new Integer(4));
        REQUEST_QUEUE.put(PRIMITIVE_NEXT_PAGE, REQUEST_QUEUE_PRIMITIVE);
    }
/*
 * Goto the previous panel on the current page
 */
    public static synchronized void previousPagePanel(int panel, boolean fitLast) {
        // Same as nextPagePanel but queues previous_page, with fitLast mapped to fit_screen.
        REQUEST_QUEUE.put(PARAMETER_PANEL, new Integer(panel));
        REQUEST_QUEUE.put(PARAMETER_FIT_SCREEN, (fitLast ? new Integer(1) : new Integer(0)));
        REQUEST_QUEUE.put(PARAMETER_DITHER, new Integer(4));
        REQUEST_QUEUE.put(PRIMITIVE_PREVIOUS_PAGE, REQUEST_QUEUE_PRIMITIVE);
    }
/*
 * Goto the next virtual panel on the current page
 */
    public static synchronized void nextPageVirtualPanel(String panelName, double zoomRatio) {
        // Here panel holds a name rather than a number, so the panel key can carry a String or an
        // Integer depending on which method queued it last.
        REQUEST_QUEUE.put(PARAMETER_PANEL, panelName);
        REQUEST_QUEUE.put(PARAMETER_ZOOM_RATIO, new Double(zoomRatio));
        REQUEST_QUEUE.put(PARAMETER_DITHER, new Integer(4));
        REQUEST_QUEUE.put(PRIMITIVE_NEXT_PAGE, REQUEST_QUEUE_PRIMITIVE);
    }
/*
 * Goto the previous virtual panel on the current page
 */
    public static synchronized void previousPageVirtualPanel(String panelName, double zoomRatio) {
        // Same as nextPageVirtualPanel but queues previous_page.
        REQUEST_QUEUE.put(PARAMETER_PANEL, panelName);
        REQUEST_QUEUE.put(PARAMETER_ZOOM_RATIO, new Double(zoomRatio));
        REQUEST_QUEUE.put(PARAMETER_DITHER, new Integer(4));
        REQUEST_QUEUE.put(PRIMITIVE_PREVIOUS_PAGE, REQUEST_QUEUE_PRIMITIVE);
    }
/*
 * Goto a given panel on a given page
 */
    public static synchronized void gotoPanel(int page, int panel, boolean firstLast) {
        // Targets an explicit page and panel index; gotoPanelPosition and the virtual variants
        // queue the same goto_panel command and differ only in their parameters.
        REQUEST_QUEUE.put(PARAMETER_PAGE, new Integer(page));
        REQUEST_QUEUE.put(PARAMETER_PANEL, new Integer(panel));
        REQUEST_QUEUE.put(PARAMETER_FIT_SCREEN, (firstLast ? new Integer(1) : new Integer(0)));
        REQUEST_QUEUE.put(PARAMETER_DITHER, new Integer(4));
        REQUEST_QUEUE.put(PRIMITIVE_GOTO_PANEL, REQUEST_QUEUE_PRIMITIVE);
    }
/*
 * Goto a panel/location (x,y) on the current page
 */
    public static synchronized void gotoPanelPosition(int x, int y, boolean firstLast) {
        // Picks the panel by the point x, y instead of by an index.
        REQUEST_QUEUE.put(PARAMETER_X, new Integer(x));
        REQUEST_QUEUE.put(PARAMETER_Y, new Integer(y));
        REQUEST_QUEUE.put(PARAMETER_FIT_SCREEN, (firstLast ? new Integer(1) : new Integer(0)));
        REQUEST_QUEUE.put(PARAMETER_DITHER, new Integer(4));
        REQUEST_QUEUE.put(PRIMITIVE_GOTO_PANEL, REQUEST_QUEUE_PRIMITIVE);
    }
/*
 * Goto a given (virtual) panel on a given page
 */
    public static synchronized void gotoPanelVirtual(int page, String panelName, double zoomRatio) {
        REQUEST_QUEUE.put(PARAMETER_PAGE, new Integer(page));
        REQUEST_QUEUE.put(PARAMETER_PANEL, panelName);
        REQUEST_QUEUE.put(PARAMETER_ZOOM_RATIO, new Double(zoomRatio));
        REQUEST_QUEUE.put(PARAMETER_DITHER, new Integer(4));
        REQUEST_QUEUE.put(PRIMITIVE_GOTO_PANEL, REQUEST_QUEUE_PRIMITIVE);
    }

    /**
     * Queues one frame of an animated move from the source page and panel to the target one, as
     * frame currentFrame of totalFrames.
     */
    public static synchronized void gotoPanelVirtualTransition(int page, String panelName, int sourcePage,
            String sourcePanelName, double zoomRatio, int currentFrame, int totalFrames) {
        REQUEST_QUEUE.put(PARAMETER_PAGE, new Integer(page));
        REQUEST_QUEUE.put(PARAMETER_PANEL, panelName);
        REQUEST_QUEUE.put(PARAMETER_SRC_PAGE, new Integer(sourcePage));
        REQUEST_QUEUE.put(PARAMETER_SRC_PANEL, sourcePanelName);
        REQUEST_QUEUE.put(PARAMETER_ZOOM_RATIO, new Double(zoomRatio));
        REQUEST_QUEUE.put(PARAMETER_FRAME, new Integer(currentFrame));
        REQUEST_QUEUE.put(PARAMETER_TOTAL_FRAMES, new Integer(totalFrames));

        // Intermediate frames use dither 1 and the final frame uses 4: frame 3 of 10 gives 1,
        // frame 10 of 10 gives 4.
        int dither = ((currentFrame != totalFrames) ? 1 : 4);
        REQUEST_QUEUE.put(PARAMETER_DITHER, new Integer(dither));
        REQUEST_QUEUE.put(PRIMITIVE_GOTO_PANEL, REQUEST_QUEUE_PRIMITIVE);
    }
/*
 * Exit the current panel
 */
    public static synchronized void exitPanel() {
        // Queues exit_panel with dither 4 as its only parameter of its own.
        REQUEST_QUEUE.put(PARAMETER_DITHER, new Integer(4));
        REQUEST_QUEUE.put(PRIMITIVE_EXIT_PANEL, REQUEST_QUEUE_PRIMITIVE);
    }

    public static boolean isRQEmpty() {
        // True only when no command and no parameter is pending.
        return REQUEST_QUEUE.isEmpty();
    }
/*
 * Goes to SRL content
 */
    public static synchronized void gotoSRL() {
        // go_to_srl has no parameters of its own and carries whatever parameters are already
        // pending.
        REQUEST_QUEUE.put(PRIMITIVE_GOTO_SRL, REQUEST_QUEUE_PRIMITIVE);
    }

    // Settings:
    private final static String BASE_FIXED_URL = "http://127.0.0.1:20450/fixed/";
    /**
     * Parses reply headers of the form "<offset> <length>"; both fields must be integers or parse
     * throws.
     */
    private final static MessageFormat REPLY_ELEMENT_FORMAT = new MessageFormat("{0,number,integer} {1,number,integer}");
    // CommandURL timeout, in Milli seconds.
    private final static int CONNECTION_TIMEOUT = 1500;
    // Remotable primitives:
    private final static Map REQUEST_QUEUE = new LinkedHashMap();
    /**
     * Marker stored as the value of each command entry in REQUEST_QUEUE; drawPage and hasOpenURI
     * treat any entry whose value equals it as a command and all others as parameters.
     */
    private final static String REQUEST_QUEUE_PRIMITIVE = "$$primitive";
    private final static String PRIMITIVE_LOAD_URI = "open_uri";
    private final static String PRIMITIVE_CLOSE_URI = "close_uri";
    private final static String PRIMITIVE_NEXT_PAGE = "next_page";
    private final static String PRIMITIVE_PREVIOUS_PAGE = "previous_page";
    private final static String PRIMITIVE_GOTO_POSITION = "goto_position";
    private final static String PRIMITIVE_SET_PARAMETERS = "set_parameters";
    @SuppressWarnings("unused")
    private final static String PRIMITIVE_DRAW_PAGE = "draw_page";
    private final static String PRIMITIVE_PAN = "pan";
    private final static String PRIMITIVE_ZOOM = "zoom";
    private final static String PRIMITIVE_GOTO_PANEL = "goto_panel";
    private final static String PRIMITIVE_EXIT_PANEL = "exit_panel";
    private final static String PRIMITIVE_GOTO_SRL = "go_to_srl";
    private final static String PARAMETER_URI = "uri";
    private final static String PARAMETER_PID = "pid";
    private final static String PARAMETER_POSITION = "position";
    private final static String PARAMETER_WIDTH = "width";
    private final static String PARAMETER_HEIGHT = "height";
    @SuppressWarnings("unused")
    private final static String PARAMETER_LEFT_MARGIN = "left_margin";
    @SuppressWarnings("unused")
    private final static String PARAMETER_RIGHT_MARGIN = "right_margin";
    @SuppressWarnings("unused")
    private final static String PARAMETER_FONT_FAMILY = "font_family";
    @SuppressWarnings("unused")
    private final static String PARAMETER_FONT_SIZE = "font_size";
    private final static String PARAMETER_LINE_SPACING = "line_spacing";
    @SuppressWarnings("unused")
    private final static String PARAMETER_PIXMAP = "pixmap";
    @SuppressWarnings("unused")
    private final static String PARAMETER_SKIP_IMAGE = "skip_image";
    @SuppressWarnings("unused")
    private final static String PARAMETER_SCROLL_HORIZONTALLY = "scroll_horizontally";
    private static final String PARAMETER_LTR="ltr";
    private final static String PARAMETER_LOCK = "lock";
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
     * Metadata from the latest complete reply, returned by getPageElements; null until the first
     * success.
     */
    private static byte[] screenMetadata;
    /**
     * Image bytes from the latest complete reply, written out by drawPage.
     */
    private static byte[] screenImage;
    /**
     * Set by setSoupServerPort and put in place of the 20450 placeholder in BASE_FIXED_URL.
     */
    private static int soupServerPort;
    
}
