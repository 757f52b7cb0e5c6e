package com.amazon.epub.reader.plugin;

import com.amazon.common.IReader;
import com.amazon.common.NCXEntry;
import com.amazon.epub.reader.swt.SWTReader;
import com.amazon.epub.reader.swt.support.SwtUtils;
import com.amazon.dalvilix.common.reader.NcxUtils;
import com.amazon.dalvilix.common.touch.html.HtmlPosition;
import com.amazon.dalvilix.common.touch.html.Mobi8Content;
import com.amazon.dalvilix.common.touch.Locatable;
import com.amazon.dalvilix.common.touch.BookException;
import com.amazon.dalvilix.common.reader.structs.ContentInfo;
import com.amazon.dalvilix.common.utils.NullCallbackHandler;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SwtPluginReader implements IReader {
	
	SWTReader swtReader = null;
	
	private static Logger logger = Logger.getLogger("PluginReaderImpl");
	
	public SwtPluginReader( SWTReader _reader )
	{
		swtReader = _reader;
	}

	/**
	 * Opens the specified book through a new selector of the reader.
	 * 
	 * @param bookURL
	 * @param assetID
	 */
	public void openBook( String bookURL, String assetID )
	{
		if( swtReader != null ) {
			// A new book opener is created on each call; it tells the format from the file
			// name, so the asset id is not passed on.
			swtReader.createBookOpener().openBook( bookURL );
		}
	}
	
	public void closeBook()
	{
		if( swtReader != null ) {
			swtReader.closeReader();
		}
	}
	

	public void navigateToPosition( int position )
	{
		// action 16 moves the preview to the location passed under "FileLocKey"
		swtReader.getPreviewManager().handleRequest(16,
				SwtUtils.singletonMap("FileLocKey", Integer.valueOf(position)));
	}
	
	/**
	 * Returns the text between the two positions, or an empty string
	 * when no document is available.
	 */
	public String getTextBetweenPositions(int startLoc, int endLoc) 
	{
		if ((swtReader == null) || (swtReader.getPreviewManager() == null) || 
				(swtReader.getPreviewManager().getCurrentBookView() == null)) {
			return "";
		}
		
		return NcxUtils.getTextBetween(swtReader.getPreviewManager().getCurrentBookView(), startLoc, endLoc, new NullCallbackHandler());
	}
	
	public boolean isBookOpened() {
		if ((swtReader == null) || (swtReader.getPreviewManager() == null)) {
			return false;
		}
		return swtReader.getPreviewManager().hasBookOpen();
	}
	
	
	
	/**
	 * Adds nodeContext and every sibling after it to entries in depth-first pre-order, so each
	 * parent comes before its children. Children are written one level deeper, so a top-level node
	 * at level 1 has children at 2 and grandchildren at 3.
	 */
	private void addNCXEntries(List<NCXEntry> entries, Mobi8Content tocNavigator, Locatable nodeContext, int level)
	throws IOException, BookException
	{
		Locatable localNodeContext = nodeContext;
		Locatable firstChildContext;
		while( localNodeContext != null ) {
			String lTitle;
			int lPosition;
			// A node with a null position ends the walk along this sibling chain, and neither it
			// nor any later sibling is added.
			if( localNodeContext.getLocation() == null ) break;
			lTitle = localNodeContext.getLabel();
			lPosition = ((HtmlPosition) localNodeContext.getLocation()).getPosition();
			entries.add( new NCXEntry(lPosition, lTitle, level ) );
			if( localNodeContext != null ) {
				firstChildContext = tocNavigator.firstChild( localNodeContext );
				// The recursive call itself stops at once when the node has no first child,
				// because the loop rejects null.
				addNCXEntries( entries, tocNavigator, firstChildContext, level + 1 );
			}
			localNodeContext = tocNavigator.nextSibling(localNodeContext);
		}
		
	}
	
	public List<NCXEntry> getNCXEntries(){
		List<NCXEntry> entries = new LinkedList<NCXEntry>();
		// The isBookOpened check returns false when the reader or preview manager is null. The
		// document itself is not checked for null before hasTOC is called.
		if (isBookOpened() && swtReader.getPreviewManager().getCurrentBookView().hasNcx()) {
			ContentInfo toc;
			Mobi8Content tocNavigator = null;
			Locatable firstContext = null;
			toc = swtReader.getPreviewManager().getCurrentBookView().getToc();
			try {
				switch (toc.getFormat()) {
				case MOBI_8: 
					tocNavigator = toc.getMobi8Content();
					if (tocNavigator != null) {
						// Passing null to nextSibling gives the first top-level node, which is where
						// the walk begins.
						firstContext = tocNavigator.nextSibling( null );
						addNCXEntries( entries, tocNavigator, firstContext, 1 );
					}
					break;
				default: 
					break;
				}
			} catch (IOException e) {
				logger.log(Level.SEVERE, "Error while building NCX List ",e);
				// If any node fails, the whole list is dropped, so callers get either a complete
				// list or an empty one.
				entries.clear();
			} catch (BookException e) {
				logger.log(Level.WARNING, "exception while getting NCX node", e);
				entries.clear();
			}
		}
		return entries;
	}
}
