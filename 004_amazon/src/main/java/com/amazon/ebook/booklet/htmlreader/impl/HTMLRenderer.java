/*
 * Queues reader commands and sends them to a local HTTP command server, keeping the metadata and
 * image bytes from its last reply. Setter and navigation methods put parameters and primitive
 * commands into one shared insertion-ordered map, and drawPage walks it in order: parameters pile
 * up until a primitive arrives, which is then sent with them as its query string. processCommand
 * makes each HTTP call, checks the reply headers and stores the two byte arrays, which
 * getPageElements and drawPage's image write then read. getContentFromURL is a separate, timed
 * fetch of raw bytes from any URL.
 */
package com.amazon.ebook.booklet.htmlreader.impl;

import com.amazon.ebook.util.url.WebReaderWrapper;
import com.amazon.util.image.ImageFileWriter;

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

public final class HTMLRenderer
{
	private static Logger LOG = Logger.getLogger (HTMLRenderer.class.getName ());
	
	private static final String BASE_COMMAND_URL = "http://127.0.0.1:20450/command/";
	/**
	 * Parses the reply header values that hold two integers, an offset and a length, such as "0
	 * 120".
	 */
	private static final MessageFormat REPLY_ELEMENT_FORMAT = new MessageFormat ("{0,number,integer} {1,number,integer}");
	
	// Timeout to get web content from an URL which uses Java Connection
	private static final int CONNECTION_TIMEOUT = 1500;
	
	// Default number of lines to space apart
	private static final int DEFAULT_LINE_SPACING = 2;
	
	/**
	 * Keys are parameter names or primitive names, and a primitive is marked by the sentinel value
	 * below. As a LinkedHashMap, putting a key that is already present replaces its value but
	 * keeps its first position, so calling setFontSize twice leaves one entry, and calling
	 * nextPage twice leaves a single next_page.
	 */
	private static final Map REQUEST_QUEUE = new LinkedHashMap ();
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
	private static final String PRIMITIVE_SET_PARAMETERS = "set_parameters";
	private static final String PRIMITIVE_DRAW_PAGE = "draw_page";
	private static final String PRIMITIVE_GOTO_SRL = "go_to_srl";
	
	private static final String PARAMETER_URI = "uri";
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
	 * Both arrays hold the reply to the last command that succeeded; processCommand keeps them
	 * paired.
	 */
	private static byte[] screenMetadata;
	private static byte[] screenImage;
	
	/**
	 * A value of -1 makes isPortClosed report the port as closed without trying to connect.
	 */
	private static int soupServerPort;
	
	private HTMLRenderer ()
	{
		throw new UnsupportedOperationException ();
	}
	
	/**
	 * Any exception during the connect counts as closed, and the connect timeout is only 10 ms.
	 */
	public static boolean isPortClosed()
    {
        if(soupServerPort == -1) 
        	return true;
        
        boolean tag = false;
        HttpURLConnection con = null;
        try
        {
            URL url = new URL("http://127.0.0.1:" + soupServerPort);
            con = (HttpURLConnection)url.openConnection();
            con.setConnectTimeout(10);
            con.setUseCaches(false);
            con.connect();
        }
        catch(Exception e)
        {
        	tag = true;
        	LOG.severe("soup port not able to connect" + e);
        }
        finally
        {
            if(con != null)
                con.disconnect();
        }
        
        LOG.info("is PortClosed() " + tag);
        return tag;
    }
	
	private static URL buildCommand (final String name,
                                     final Map rc) throws MalformedURLException
	{
		final StringBuffer buf = new StringBuffer (BASE_COMMAND_URL.replace("20450", String.valueOf(soupServerPort)));
		buf.append (name);
		if (rc != null && !rc.isEmpty ()) {
			buf.append ('?');
			buf.append (WebReaderWrapper.encodeParameters(rc));
		}
		return new URL (buf.toString ());
	}
	
	private static void processCommand (final URL u) throws IOException
	{
		HttpURLConnection con = null;

        LOG.info("[Curr time :" + System.currentTimeMillis() + " ms] sending : " + u.toString());

		try {
			con = (HttpURLConnection)u.openConnection ();
			con.setUseCaches (false);
			con.connect ();
			// A 503 reply is retried up to three times on a new connection with a 2 second pause,
			// so there are at most four attempts.
			for(int k = 0; con.getResponseCode() == 503 && k < 3;k++)
			{
				LOG.info("HTMLRendererFixedLayout.processCommand() retrying code : " + con.getResponseCode());
				teardownConnection(con);
				con = (HttpURLConnection)u.openConnection ();
				con.setUseCaches (false);
				Thread.sleep (2 * 1000);
				con.connect (); 
			}
			if(200 != con.getResponseCode())
			{
				goHome();
				throw new IOException ("Failed HTTP request; switching to Home");
			}
			// Find if command succeeded
			final Map hf = con.getHeaderFields ();
			// Checked here once the response code is OK
			if (!((List)hf.get ("WebReader_Status")).get (0).equals ("OK")) {
				throw new IOException ("Failed remote command");
			}
			// Gather information about the response elements
			final List elements = (List)hf.get ("WebReader_Element");
			
			Object[] elementinfo = REPLY_ELEMENT_FORMAT.parse (elements.get (0).toString ());
			int metadataIndex = ((Number)elementinfo[0]).intValue ();
			int metadataSize = ((Number)elementinfo[1]).intValue ();
			final List images = (List)hf.get ("WebReader_Image");
			elementinfo = REPLY_ELEMENT_FORMAT.parse (images.get (0).toString ());
			final int imageIndex = ((Number)elementinfo[0]).intValue ();
			final int imageSize = ((Number)elementinfo[1]).intValue ();
			// The body must hold the metadata first and the image right after it, with nothing
			// else, for example metadata 0 120 and image 120 5000 with a content length of 5120.
			if (!((metadataIndex == 0) && (metadataSize == imageIndex) &&
				((metadataSize + imageSize) == con.getContentLength ()))) {
				throw new IOException ("Unexpected reply elements " +
					"(" + metadataIndex + ':' + metadataSize + ':' + imageIndex + ':' + imageSize + ')');
			}
			// Read the response elements
			final InputStream is = con.getInputStream ();
			final byte[] oldScreenMetadata = screenMetadata;
			byte[] bytes;
			int index = 0;
			bytes = new byte[metadataSize];
			// Reads until the expected size is reached or the stream ends (read returns -1); a
			// short read is caught by the size check below.
			for (int r = 0; (r >= 0) && (index < metadataSize);
				index += ((r = is.read (bytes, index, metadataSize - index)) > 0) ? r : 0) {
			}
			if (index != metadataSize) {
				throw new IOException ("Failed receiving all screen metadata bytes (" + index + ':' + metadataSize + ')');
			}
			// The metadata is replaced before the image is read, so on failure it must be set back
			// to its old value to stay paired with the previous image.
			screenMetadata = bytes;
			bytes = null;
			try {
				index = 0;
				bytes = new byte[imageSize];
				for (int r = 0; (r >= 0) && (index < imageSize);
					index += ((r = is.read (bytes, index, imageSize - index)) > 0) ? r : 0) {
				}
				if (index != imageSize) {
					throw new IOException ("Failed receiving all screen image bytes (" + index + ':' + imageSize + ')');
				}
				screenImage = bytes;
				bytes = null;
			}
			catch (Exception e) {
				// Restore the previous metadata so it stays consistent with the previous image
				screenMetadata = oldScreenMetadata;
				throw e;
			}
			finally {
				bytes = null;
			}
		}
		catch (Exception e) 
		{
            LOG.severe("[Curr time :" + System.currentTimeMillis() + " ms] Failed command (" + u + ')' + e);
			// Every failure, including the checks above, is rethrown as an IOException that
			// carries only the original message.
			throw new IOException (e.getMessage ());
		}
		finally
		{
			if (con != null)
				teardownConnection(con);
		}
	}
	
	/**
	 * Synchronized with the request methods; the timeout timer disconnects directly, so it never
	 * waits here. Close errors are ignored so that disconnect always runs.
	 */
	private static synchronized void teardownConnection(HttpURLConnection con)
	{
		try
		{
			con.getInputStream().close();
			con.getOutputStream().close();
		}
	    catch(IOException e) { }
        con.disconnect();
	}
	
	/**
	 * Queued entries are sent in order, each primitive taking the parameters queued since the one
	 * before it. A queue from openUri becomes one open_uri request that carries uri, pid, the
	 * sizes, font and margins. Parameters left after the last primitive go out in one
	 * set_parameters request. The image is written only when a destination is given, and nothing
	 * is sent when the queue is empty.
	 */
	public static synchronized void drawPage (final String destination) {
		boolean error = false;
		try 
		{
			if (!REQUEST_QUEUE.isEmpty ()) {
				final Map batches = new LinkedHashMap ();
				for (Iterator i = REQUEST_QUEUE.entrySet ().iterator (); i.hasNext ();) {
					final Map.Entry me = (Map.Entry)i.next ();
					Object key = me.getKey ();
					final Object value = me.getValue ();
					// jmp_uri is kept under its own key in the queue so it doesn't replace a
					// queued uri, but the server receives it as uri.
					if(key.toString().equals(PARAMETER_JMPURI))
					{
						// Remap the JMP_URI to the URI parameter just before sending
						key = PARAMETER_URI;
					}
					if (!value.toString ().equals (REQUEST_QUEUE_PRIMITIVE)) {
						batches.put (key, value);
						continue;
					}
					final URL u = buildCommand (key.toString (), batches);
					LOG.info ("Processing command (" + u + ')');
					processCommand (u);
					batches.clear ();
				}
				if (!batches.isEmpty ()) {
					final URL u = buildCommand (PRIMITIVE_SET_PARAMETERS, batches);
					LOG.info ("Processing command (" + u + ')');
					processCommand (u);
				}
				if((screenImage != null) && (destination != null)) {					
					// Command processed. Write the screen image
					ImageFileWriter.writeImage(destination, screenImage);
				}
			}
		}
		catch (Exception e) {
			error = true;
			LOG.severe("Failed to draw the page" + e);
		}
		finally
		{
			// After a failure the queue is kept only when its first primitive is still open_uri,
			// so a failed open can be sent again by the next drawPage; otherwise the queue is
			// emptied.
			if (!error || !hasOpenURI())
				REQUEST_QUEUE.clear ();
		}
	}
	
	public static synchronized byte[] getPageElements () {
		return screenMetadata;
	}
	
	/**
	 * Returns the body bytes, or null when the server answers through the error stream or the read
	 * times out. A non-200 reply or any other failure gives an IOException.
	 */
	public static synchronized byte[] getContentFromURL (final String url) throws IOException 
	{
		HttpURLConnection con = null;
		byte[] bytes = null;	
		// A one-element array so the anonymous timer task can read a flag that this method
		// changes.
		final boolean[] isconnected = new boolean[1];
		isconnected[0] = false;
        try
        {
			final HttpURLConnection urlCon = (HttpURLConnection)new URL (url).openConnection ();
			
			// Runs once, CONNECTION_TIMEOUT (1500 ms) after scheduling, and disconnects the
			// connection when the flag is still false, which makes a blocked read fail.
			TimerTask timer = new TimerTask() {
                
                @Override
            	public void run() {
                    if (!isconnected[0])
                    {
                        //cannot read data, need to go back on home
                        LOG.severe("Communication timeout; switching to Home");
                        urlCon.disconnect();
                		goHome ();
                	}
                }
            };
            Timer timerthread = new Timer ();
            // timeout failsafe
            timerthread.schedule(timer, new Date(System.currentTimeMillis() + CONNECTION_TIMEOUT));
            urlCon.setUseCaches (false);
            con = urlCon;
    		if(con.getResponseCode() != 200)
            {
            	goHome ();
            	throw new IOException ("Failed HTTP request; switching to Home");
            }
    		// Checked here once the response code is OK
    		if(con.getErrorStream() == null)
    		{
	            final InputStream is = con.getInputStream();         
	            final int cl = con.getContentLength ();
	            
	            // The buffer is sized from Content-Length when it is known, and the read stops
	            // early at end of stream.
	            if (cl < 0) {
	            	final ByteArrayOutputStream bos = new ByteArrayOutputStream ();
	            	final byte[] buf = new byte[4096];
	            	for (int r; (r = is.read (buf)) >= 0;) {
	            		bos.write (buf, 0, r);
	            	}
	            	bytes = bos.toByteArray ();
	            } else {
	            bytes = new byte[cl];
	            int index = 0;
	            for (int r = 0; (r >= 0) && (index < cl);
	            	index += ((r = is.read (bytes, index, cl - index)) > 0) ? r : 0) {
	            }
	            }
    		}
    		else
    		{
    			// cannot read data, need to go back on home
    			LOG.severe("Error happened to get content from " + url);
    			goHome();
    		}
        }
        catch (SocketTimeoutException ex)
        {
        	LOG.severe("Time out for url " + url);
            goHome();
        }
		catch (Exception e) {
			LOG.severe("Failed to get content from " + url);
			throw new IOException (e.getMessage ());
		}
		finally {
			if (con != null)
				teardownConnection(con);
		}
        isconnected[0] = true;
		return bytes;
	}
	
	// Requests are queued so that setting changes can be processed in groups and not one by one
	
	public static boolean hasOpenURI () {
		if (!REQUEST_QUEUE.isEmpty ()) {
			final Map batches = new LinkedHashMap ();
			for (Iterator i = REQUEST_QUEUE.entrySet ().iterator (); i.hasNext ();) {
				final Map.Entry me = (Map.Entry)i.next ();
				Object key = me.getKey ();
				// Same remapping of the JMP_URI as in drawPage
				if(key.toString().equals(PARAMETER_JMPURI))
				{
					key = PARAMETER_URI;
				}
				final Object value = me.getValue ();
				if (!value.toString ().equals (REQUEST_QUEUE_PRIMITIVE)) {
					batches.put (key, value);
				} else {
					return key.toString ().equals (PRIMITIVE_LOAD_URI);
				}
			}
		}
		return false;
	}
	
	/**
	 * Clears the queue first, so any pending commands are dropped and the open request is sent on
	 * its own. Font family is added only when given, and line spacing is reset to
	 * DEFAULT_LINE_SPACING (2).
	 */
	public static synchronized void openUri (final String uri, final String pid, final int w, final int h, 
			final int lm, final int rm, final float fs, final String ff) {
		clearQueue ();
		REQUEST_QUEUE.put (PARAMETER_URI, uri);
		REQUEST_QUEUE.put (PARAMETER_PID, pid);
		REQUEST_QUEUE.put (PARAMETER_WIDTH, new Integer (w));
		REQUEST_QUEUE.put (PARAMETER_HEIGHT, new Integer (h));
		REQUEST_QUEUE.put (PARAMETER_FONT_SIZE, new Float (fs));
		if (ff != null) {
			REQUEST_QUEUE.put (PARAMETER_FONT_FAMILY, ff);
		}
		REQUEST_QUEUE.put (PARAMETER_LINE_SPACING, new Integer (DEFAULT_LINE_SPACING));
		REQUEST_QUEUE.put (PARAMETER_LEFT_MARGIN, new Integer (lm));
		REQUEST_QUEUE.put (PARAMETER_RIGHT_MARGIN, new Integer (rm));
		REQUEST_QUEUE.put (PRIMITIVE_LOAD_URI, REQUEST_QUEUE_PRIMITIVE);
	}
	
	/**
	 * Clears the queue, so the close command drops any pending parameters and navigation.
	 */
	public static synchronized void closeURI () {
		clearQueue ();
		REQUEST_QUEUE.put (PRIMITIVE_CLOSE_URI, REQUEST_QUEUE_PRIMITIVE);
	}
	
	public static synchronized void nextPage () {
		REQUEST_QUEUE.put (PRIMITIVE_NEXT_PAGE, REQUEST_QUEUE_PRIMITIVE);
	}
	
	public static synchronized void previousPage () {
		REQUEST_QUEUE.put (PRIMITIVE_PREVIOUS_PAGE, REQUEST_QUEUE_PRIMITIVE);
	}
	
	/**
	 * Only queues the values; they are sent with the next primitive, or as set_parameters in the
	 * next drawPage.
	 */
	public static synchronized void setBounds (final int w, final int h, final int lm, final int rm) {
		REQUEST_QUEUE.put (PARAMETER_WIDTH, new Integer (w));
		REQUEST_QUEUE.put (PARAMETER_HEIGHT, new Integer (h));
		REQUEST_QUEUE.put (PARAMETER_LEFT_MARGIN, new Integer (lm));
		REQUEST_QUEUE.put (PARAMETER_RIGHT_MARGIN, new Integer (rm));
	}
	
	public static synchronized void setFontFamily (final String ff) {
		REQUEST_QUEUE.put (PARAMETER_FONT_FAMILY, ff);
	}
	
	public static synchronized void setFontSize (final float fs) {
		REQUEST_QUEUE.put (PARAMETER_FONT_SIZE, new Float (fs));
	}
	
	public static synchronized void setLineSpacing (final int ls) {
		REQUEST_QUEUE.put (PARAMETER_LINE_SPACING, new Integer (ls));
	}
	
	/**
	 * Queued as a parameter only, so it travels with the next primitive or with set_parameters.
	 */
	public static synchronized void scrollHorizontally (final int key) {
		REQUEST_QUEUE.put (PARAMETER_SCROLL_HORIZONTALLY, new Integer (key));
	}

	/**
	 * The position is queued before its primitive so that drawPage sends it as part of the
	 * goto_position request.
	 */
	public static synchronized void gotoPosition (final int pos) {
		REQUEST_QUEUE.put (PARAMETER_POSITION, new Integer (pos));
		REQUEST_QUEUE.put (PRIMITIVE_GOTO_POSITION, REQUEST_QUEUE_PRIMITIVE);
	}
	
	/**
	 * Stored under jmp_uri and renamed to uri when drawPage or hasOpenURI walks the queue.
	 */
	public static synchronized void jumpToLink (final String uri) {
		REQUEST_QUEUE.put (PARAMETER_JMPURI, uri);
		REQUEST_QUEUE.put (PRIMITIVE_JUMP_TO_LINK, REQUEST_QUEUE_PRIMITIVE);
	}
	
	private static void goHome ()
	{
		// Intentionally does nothing
	}
	
	/**
	 * Sends whatever is queued without writing a page image.
	 */
	public static void closeBook() {
		drawPage(null);
	}
	
	/**
	 * Sets the port used by buildCommand and isPortClosed; -1 marks it as closed.
	 */
	public static void setSoupServerPort(int port)
	{
		soupServerPort = port;
	}
	
	public static void clearQueue() {
		REQUEST_QUEUE.clear();
	}
	
	public static boolean isRQEmpty(){
		return REQUEST_QUEUE.isEmpty();
	}
	
	/**
	 * Queues go_to_srl with no parameters of its own; any parameters queued before it are sent
	 * with it.
	 */
	public static synchronized void gotoSRL() {
		REQUEST_QUEUE.put (PRIMITIVE_GOTO_SRL, REQUEST_QUEUE_PRIMITIVE);
	}
}
