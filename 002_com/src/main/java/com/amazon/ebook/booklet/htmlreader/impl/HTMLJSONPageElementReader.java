package com.amazon.ebook.booklet.htmlreader.impl;

import com.amazon.dalvilix.common.touch.html.HtmlBook;
import com.amazon.dalvilix.common.utils.logging.AbstractLogger;
import com.dalvilix.amazon.system.drawing.Rectangle;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Fixed Layout Page information handler 
 */
public class HTMLJSONPageElementReader
{
    private static final AbstractLogger LOG = AbstractLogger.getLogger("HTMLJSONPageElementReader");
    private final String KEY_IS_ZOOMED = "is_zoomed";
    private final String KEY_MAGNIFIED_VPANEL = "magnified_vpanel";
    private final String KEY_PAGES = "pages";
    private final String KEY_PREVIOUS_PAGE = "previous_page";
    private final String KEY_NEXT_PAGE = "next_page";
    private final String KEY_PREVIOUS_PAGE_POS = "prev_page_start_pos";
    private final String KEY_NEXT_PAGE_POS = "next_page_start_pos";
    private final String KEY_START_POS = "start_position";
    private final String KEY_END_POS = "end_position";
    private final String KEY_PAGE_NUMBER = "page_number";
    private final String KEY_IS_DPS = "is_dps";
    private final String KEY_PANELS = "panels";
    private final String KEY_PANEL_NUMBER = "panel_number";
    private final String KEY_X = "x";
    private final String KEY_Y = "y";
    private final String KEY_WIDTH = "width";
    private final String KEY_HEIGHT = "height";
    private final String KEY_IS_MAGNIFIED = "is_magnified";
    private final String KEY_LINKS = "links";
    private final String KEY_LINK_ADDR = "link_addr";
    private HTMLFixedLayoutPageInfo[] pages;
    
    private int panelPage;
    private int panelNumber;

    private int pageStartPosition;
    private int pageEndPosition;
    private boolean isZoomed;
    private boolean isPrevPageAvail;
    private boolean isNextPageAvail;
    private String magnifiedVPanel;
    
    /**
     * Create the initial page information from json
     * @param book book in view
     * @param stream json input to parse
     */
    public HTMLJSONPageElementReader(HtmlBook book, InputStream stream) {
        InputStreamReader reader = new InputStreamReader(stream); 

        try  {
            // A root that is not a JSON object throws ClassCastException, and unparseable input
            // leaves rootJson null, so the reads below fail.
            JSONObject rootJson = (JSONObject) JSONValue.parse(reader);

            isZoomed = readBool(rootJson, KEY_IS_ZOOMED);
            magnifiedVPanel = readString(rootJson, KEY_MAGNIFIED_VPANEL);

            // Must run before the summary fields below, which are taken from pages.
            readPages(book, rootJson);

            // Screen level navigation and range come from the outer pages: previous from the
            // first, next and end from the last. With no pages these stay false and 0.
            if(pages != null && pages.length > 0) {
                isPrevPageAvail = pages[0].hasPreviousPage();
                isNextPageAvail = pages[pages.length - 1].hasNextPage();
                pageStartPosition = pages[0].getStartPosition();
                pageEndPosition = pages[pages.length - 1].getEndPosition();
            }
        } finally {
            // The reader, and with it the caller's stream, is closed even when parsing throws; a
            // close failure is only logged.
            try {
                reader.close();
            } 
            catch(IOException e) {
                LOG.error("error in closing the input stream", e);
            }
        }
    }




    /**
     * This function does two things
     * 1. populate the pages
     * 2. Grab the links and panels information for the current screen
     * @param boolet book in view
     * @param rootJson json input to parse
     */
    private void readPages(HtmlBook boolet, JSONObject rootJson) {
        JSONArray pageArray = HTMLJSONUtil.getJSONArrayValue(rootJson, KEY_PAGES);
        readPages(boolet, pageArray);
    }


    /**
     * This function does two things
     * 1. populate the pages
     * 2. Grab the links and panels information for the current screen
     * @param boolet book in view
     * @param pageArray page information as an array 
     */
    private void readPages(HtmlBook boolet, JSONArray pageArray) {
        // A missing pages array yields an empty array rather than null.
        int numPages = (pageArray != null) ? pageArray.size() : 0;
        pages = new HTMLFixedLayoutPageInfo[numPages];
        for(int ii=0; ii < numPages; ii++) {
            JSONObject pageJson = (JSONObject) pageArray.get(ii);
            int pageNumber = readInt(pageJson, KEY_PAGE_NUMBER);
            boolean isPrevious = readBool(pageJson, KEY_PREVIOUS_PAGE);
            boolean isNext = readBool(pageJson, KEY_NEXT_PAGE);
            int startPos = readInt(pageJson, KEY_START_POS);
            int endPos = readInt(pageJson, KEY_END_POS);
            boolean isDps = readBool(pageJson, KEY_IS_DPS);
            JSONArray panelArray = HTMLJSONUtil.getJSONArrayValue(pageJson, KEY_PANELS);
            // Panels are read before links; readPanels may also set the magnified panel fields as
            // a side effect.
            HTMLPanelElement[] panels = readPanels(boolet, pageNumber, startPos, endPos, panelArray);
            JSONArray linksArray = HTMLJSONUtil.getJSONArrayValue(pageJson, KEY_LINKS);
            HTMLElement[] links = readLinks(boolet, pageNumber, startPos, endPos, linksArray);
            pages[ii] = new HTMLFixedLayoutPageInfo(
                    pageNumber, isPrevious, isNext, startPos,
                    endPos, isDps, panels, links);
        }
    }


    private HTMLElement[] readLinks(HtmlBook boolet, int pageNumber,
            int startPos, int endPos, JSONArray linksArray) {
        int numLinks = (linksArray != null) ? linksArray.size() : 0;
        HTMLElement[] links = new HTMLElement[numLinks];

        for(int ii=0; ii < numLinks; ii++) {
            JSONObject linkJson = (JSONObject) linksArray.get(ii);
            String addr = readString(linkJson, KEY_LINK_ADDR);
            int x = readInt(linkJson, KEY_X);
            int y = readInt(linkJson, KEY_Y);
            int width = readInt(linkJson, KEY_WIDTH);
            int height = readInt(linkJson, KEY_HEIGHT);

            Rectangle stringRect = new Rectangle(x, y, width, height);

            // Line numbers are 1-based positions in the links array, for example the third link
            // gets 3. Every link from the response is typed external and not an image.
            HTMLLinkObject obj = new HTMLLinkObject(addr, ii+1, false,
                    false, HTMLLinkObject.EXTERNAL_LINK);
            List objects = new ArrayList();
            objects.add(obj);
            // Every link on a page shares the page's start and end positions; only the rectangle
            // tells them apart.
            links[ii] = new HTMLElement(startPos, endPos, boolet, null, objects, stringRect);
        }

        return links;
    }




    private HTMLPanelElement[] readPanels(HtmlBook boolet, int pageNumber,
            int pageStartPos, int pageEndPos, JSONArray panelsArray) {
        int numPanels = (panelsArray != null) ? panelsArray.size() : 0;
        HTMLPanelElement[] panels = new HTMLPanelElement[numPanels];
        for(int ii=0; ii < numPanels; ii++) {
            JSONObject panelJson = (JSONObject) panelsArray.get(ii);
            int panelNumber = readInt(panelJson, KEY_PANEL_NUMBER);
            int x = readInt(panelJson, KEY_X);
            int y = readInt(panelJson, KEY_Y);
            int width = readInt(panelJson, KEY_WIDTH);
            int height = readInt(panelJson, KEY_HEIGHT);
            boolean isMagnified = readBool(panelJson, KEY_IS_MAGNIFIED);

            Rectangle stringRect = new Rectangle(x, y, width, height);
            panels[ii] = new HTMLPanelElement(boolet, pageNumber, panelNumber,
                    pageStartPos, pageEndPos, stringRect);
            // If several panels are marked magnified, the last one read across all pages wins. If
            // none is, page and panel stay 0.
            if(isMagnified) {
                this.panelPage = pageNumber;
                this.panelNumber = panelNumber;
            }
        }

        return panels;
    }


    /**
     * Absent key or a non-string value both come back null here and abort parsing.
     */
    private String readString(JSONObject rootJson, String key) {
        String value = HTMLJSONUtil.getStringValue(rootJson, key);
        if(value == null) {
            LOG.error("Invalid response - missing " + key);
            throw new NullPointerException();
  
        }
        return value;
    }
    private int readInt(JSONObject rootJson, String key) {
        Integer value = HTMLJSONUtil.getIntValue(rootJson, key);
        if(value == null) {
            LOG.error("Invalid response - missing " + key);
            throw new NullPointerException();

        }
        return value.intValue();
    }
    private boolean readBool(JSONObject rootJson, String key) {
        Boolean value = HTMLJSONUtil.getBoolValue(rootJson, key);
        if(value == null) {
            LOG.error("Invalid response - missing "+ key);
            throw new NullPointerException();
   
        }
        return value.booleanValue();
    }




    /**
     * Returns if this is zoomed page or not
     * @return true if this is zoomed page, false otherwise
     */
    public boolean isZoomed() {
        return isZoomed;
    }

    /**
     * Returns the virtual panel that represents the zoom level being applied,
     * as given by the response.
     * @return the magnified virtual panel
     */
    public String getMagnifiedVirtualPanel() {
        return magnifiedVPanel;
    }

    /**
     * Returns true if navigating forward in the book will return a new page
     * @return true if navigating forward in the book will return a new page, false otherwise
     */
    public boolean isNextPageAvailable() {
        return isNextPageAvail;
    }

    /**
     * Returns true if navigating backward in the book will return a new page
     * @return true if navigating backward in the book will return a new page, false otherwise
     */
    public boolean isPreviousPageAvailable() {
        return isPrevPageAvail;
    }

    /**
     * Get the page information array, one entry per page in view.
     * 
     * @return the page information array
     */
    public HTMLFixedLayoutPageInfo[] getPages() {
        return pages;
    }

    public int getPageStartPosition() {
        return pageStartPosition;
    }

    public int getPageEndPosition() {
        return pageEndPosition;
    }
    
    public int getPanelPage() {
        return panelPage;
    }
    public int getPanelNumber(){
        return panelNumber;
    }

}
