/*
 * Parses a JSON description of a fixed-layout screen into page infos, panel elements and link
 * elements, then derives screen-wide values from them. The constructor does all the work in one
 * pass. It reads the top-level zoom flag and builds one HTMLFixedLayoutPageInfo per entry of
 * "pages". It then takes the previous-page flag and start position from the first page, and the
 * next-page flag and end position from the last page. Reading the panels also records the panel
 * marked as magnified. After construction the object only answers through its getters.
 */
package com.amazon.ebook.booklet.htmlreader.impl;

import com.amazon.dalvilix.common.book.html.HtmlBook;
import com.amazon.dalvilix.common.utils.logging.AbstractLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.Rectangle;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class HTMLJSONPageElementReader {
	/**
	 * Reports missing or bad keys and failures to close the stream.
	 */
	private static final AbstractLogger LOG = 
		AbstractLogger.getLogger("HTMLJSONPageElementReader");
	
	private final String KEY_IS_ZOOMED = "is_zoomed";
	private final String KEY_PAGES = "pages";
	private final String KEY_PREVIOUS_PAGE = "previous_page";
	private final String KEY_NEXT_PAGE = "next_page";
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
	
	
	/**
	 * One entry per element of the "pages" array, in array order. Empty when the array is absent.
	 */
	private HTMLFixedLayoutPageInfo[] pages;
	/**
	 * Page and panel number of the last panel marked magnified. Both stay 0 when no panel is
	 * marked.
	 */
	private int panelPage;
	private int panelNumber;
	private int pageStartPosition;
	private int pageEndPosition;
	private boolean isZoomed;
	private boolean isPrevPageAvail;
	private boolean isNextPageAvail;


	

	
	/**
	 * Parses the whole stream at once. The reader is closed in finally even when parsing throws,
	 * so the caller's stream ends up closed either way. A failure to close is only logged.
	 */
	public HTMLJSONPageElementReader(HtmlBook book,InputStream _is) {
			InputStreamReader reader = null;
			
			reader = new InputStreamReader(_is);
			try {
				JSONObject topObj = (JSONObject)JSONValue.parse(reader);
				isZoomed = readBool(topObj,KEY_IS_ZOOMED);
				readPages(book,topObj);
				// With no pages, both availability flags stay false and both positions stay 0.
				if (pages != null && pages.length>0) {
					// For two pages covering, say, positions 100-199 and 200-299, the screen range
					// becomes 100..299. The previous flag comes from the first page and the next
					// flag from the last.
					isPrevPageAvail = pages[0].hasPreviousPage();
					isNextPageAvail = pages[pages.length-1].hasNextPage();
					pageStartPosition = pages[0].getStartPosition();
					pageEndPosition = pages[pages.length-1].getEndPosition();
				}
			} finally {
				try {
					reader.close();
				} catch (IOException e) {
					LOG.warn("error in closing the input stream",e);
				}
			}
			

	}

	private void readPages(HtmlBook book,JSONObject topObj) {
		JSONArray pagesArr = HTMLJSONUtil.getJSONArrayValue(topObj, KEY_PAGES);
		readPages(book,pagesArr);
	}

	/**
	 * An absent "pages" array gives a zero-length array rather than null.
	 */
	private void readPages(HtmlBook book,JSONArray pagesArr) {
		int len = 0;
		if (pagesArr != null) {
			len = pagesArr.size();
		}
		pages = new HTMLFixedLayoutPageInfo[len];
		for (int i = 0 ; i < len; i++) {
			JSONObject pageInfo = (JSONObject)(pagesArr.get(i));
			// Every page must carry page_number, previous_page, next_page, start_position,
			// end_position and is_dps. The panels and links arrays may be absent.
			int pageNumber = readInt(pageInfo,KEY_PAGE_NUMBER);
			boolean isPrevPageAvailable = readBool(pageInfo,KEY_PREVIOUS_PAGE);
			boolean isNextPageAvailable = readBool(pageInfo,KEY_NEXT_PAGE);
			int startPosition = readInt(pageInfo,KEY_START_POS);
			int endPosition = readInt(pageInfo,KEY_END_POS);
			boolean isDps = readBool(pageInfo, KEY_IS_DPS);
			JSONArray panelsArr = HTMLJSONUtil.getJSONArrayValue(pageInfo,KEY_PANELS);
			HTMLPanelElement[] panels = readPanels(book,pageNumber,startPosition,endPosition,panelsArr);
			JSONArray linksArr = HTMLJSONUtil.getJSONArrayValue(pageInfo,KEY_LINKS);
			HTMLElement[] links = readLinks(book,pageNumber,startPosition,endPosition,linksArr);
			pages[i] = new HTMLFixedLayoutPageInfo(pageNumber,
					isPrevPageAvailable,
					isNextPageAvailable,
					startPosition,
					endPosition,
					isDps,
					panels,
					links);
		}
	}
	/**
	 * Builds one HTMLElement per link. Each element uses the page's position range, the link's
	 * rectangle as bounds, and a single run holding an HTMLLinkObject. Each link gets line number
	 * i+1, so the first link is 1. Every link is tagged EXTERNAL_LINK, does not span a line and is
	 * not an image.
	 */
	private HTMLElement[] readLinks(HtmlBook book,
								int page,
								int startPosition,
								int endPosition,
								JSONArray linksArr) {
		int len = 0;
		if (linksArr != null) {
			len = linksArr.size();
		}
		HTMLElement[] links = new HTMLElement[len];
		for (int i = 0 ; i < len; i++) {
			JSONObject linkInfo = (JSONObject)(linksArr.get(i));
			String link = readString(linkInfo,KEY_LINK_ADDR);
			int x = readInt(linkInfo,KEY_X);
			int y = readInt(linkInfo,KEY_Y);
			int width = readInt(linkInfo,KEY_WIDTH);
			int height = readInt(linkInfo,KEY_HEIGHT);
			Rectangle bounds = new Rectangle(x,y,width,height);
			HTMLLinkObject linkObj = new HTMLLinkObject(link,
					i+1,false,false,HTMLLinkObject.EXTERNAL_LINK);
			List runs = new ArrayList();
			runs.add(linkObj);
			links[i] = new HTMLElement(startPosition,endPosition,book,null,runs,bounds);
		}
		return links;
	}

	/**
	 * Creates one HTMLPanelElement per entry, all sharing the page's position range. When several
	 * entries have is_magnified set, each later one overwrites panelPage and panelNumber, so the
	 * last one wins.
	 */
	private HTMLPanelElement[] readPanels(HtmlBook book,
									  int page,
									  int startPosition, int endPosition,
									  JSONArray panelsArr) {
		int len = 0;
		if (panelsArr != null) {
			len = panelsArr.size();
		}
		HTMLPanelElement[] panels = new HTMLPanelElement[len];
		for (int i = 0; i < len ; i++) {
			JSONObject panelInfo = (JSONObject)(panelsArr.get(i));
			int panelNumber = readInt(panelInfo,KEY_PANEL_NUMBER);
			int x = readInt(panelInfo,KEY_X);
			int y = readInt(panelInfo,KEY_Y);
			int width = readInt(panelInfo,KEY_WIDTH);
			int height = readInt(panelInfo,KEY_HEIGHT);
			boolean isMagnified = readBool(panelInfo,KEY_IS_MAGNIFIED);
			Rectangle bounds = new Rectangle(x,y,width,height);
			panels[i] = new HTMLPanelElement(book,page,panelNumber,startPosition,endPosition,bounds);
			// this.panelNumber is needed here because the local panelNumber hides the field.
			if (isMagnified) {
				panelPage = page;
				this.panelNumber = panelNumber;
			}
		}
		return panels;
	}
	
	/**
	 * An absent key, or a value that is not a string, gives a logged error followed by a
	 * NullPointerException. One bad key therefore aborts the whole parse.
	 */
	private String readString(JSONObject jo, String key) {
		String retValue = HTMLJSONUtil.getStringValue(jo, key);
		if (retValue == null) {
			LOG.error("Invalid response - missing " + key);
			throw new NullPointerException();
		}
		return retValue;
	}

	/**
	 * A value that is missing or cannot be parsed as an int is logged and turned into a
	 * NullPointerException.
	 */
	private int readInt(JSONObject jo, String key) {
		Integer intValue = HTMLJSONUtil.getIntValue(jo, key);
		if (intValue == null) {
			LOG.error("Invalid response - missing " + key);
			throw new NullPointerException();
		}
		return intValue.intValue();
	}
	
	/**
	 * Booleans are encoded as integers, and getBoolValue treats only 1 as true. For example, 0 and
	 * 2 both read as false, while a missing or non-numeric value throws.
	 */
	private boolean readBool(JSONObject jo, String key) {
		Boolean boolValue = HTMLJSONUtil.getBoolValue(jo, key);
		if (boolValue == null) {
			LOG.error("Invalid response - missing " + key);
			throw new NullPointerException();
		}
		return boolValue.booleanValue();
	}
	
	public boolean isZoomed() {
		return isZoomed;
	}
	
	public boolean isNextPageAvailable() {
		return isNextPageAvail;
	}
	
	public boolean isPreviousPageAvailable() {
		return isPrevPageAvail;
	}
	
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

	public int getPanelNumber() {
		return panelNumber;
	}

	
}
