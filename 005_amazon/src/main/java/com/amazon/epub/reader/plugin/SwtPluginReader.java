package com.amazon.epub.reader.plugin;

import com.amazon.common.IReader;
import com.amazon.common.NCXEntry;
import com.amazon.epub.reader.swt.SWTReader;
import com.amazon.epub.reader.swt.common.ParamMap;
import com.amazon.kindlepreview.common.toc.nav.TocEntry;
import com.amazon.kindlepreview.common.toc.nav.TocNavigator;
import com.amazon.kindlepreview.common.toc.TocNodeContext;
import com.amazon.kindlepreview.common.toc.TocException;
import com.amazon.kindlepreview.common.reader.structs.TocData;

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
			// A new selector is created on each call, and the false flag is passed through
			// unchanged to the selector's openBook.
			swtReader.createSelector(true).openBook( bookURL, assetID, false );
		}
	}
	
	public void closeBook()
	{
		if( swtReader != null ) {
			swtReader.closeBook();
		}
	}
	

	public void navigateToPosition( int position )
	{
		// action 16 moves the preview to the location passed under "FileLocKey"
		swtReader.getPreviewManager().performAction(16,
				ParamMap.of("FileLocKey", Integer.valueOf(position)));
	}
	
	/**
	 * Returns the text between the two positions, or an empty string
	 * when no document is available.
	 */
	public String getTextBetweenPositions(int startLoc, int endLoc) 
	{
		if ((swtReader == null) || (swtReader.getPreviewManager() == null) || 
				(swtReader.getPreviewManager().getDocument() == null)) {
			return "";
		}
		
		return swtReader.getPreviewManager().getDocument().getTextBetween(startLoc, endLoc);
	}
	
	public boolean isBookOpened() {
		if ((swtReader == null) || (swtReader.getPreviewManager() == null)) {
			return false;
		}
		boolean bookLoaded = swtReader.getPreviewManager().isBookLoaded();
		return bookLoaded;
	}
	
	
	
	/**
	 * Adds nodeContext and every sibling after it to entries in depth-first pre-order, so each
	 * parent comes before its children. Children are written one level deeper, so a top-level node
	 * at level 1 has children at 2 and grandchildren at 3.
	 */
	private void addNCXEntries(List<NCXEntry> entries, TocNavigator tocNavigator, TocNodeContext nodeContext, int level)
	throws IOException, TocException
	{
		TocNodeContext localNodeContext = nodeContext;
		TocNodeContext firstContextLocal;
		while( localNodeContext != null ) {
			String lTitle;
			String lPosition;
			// A node with a null position ends the walk along this sibling chain, and neither it
			// nor any later sibling is added.
			if( localNodeContext.getPosition() == null ) break;
			lTitle = ((TocEntry)localNodeContext.getEntry()).getTitle();
			lPosition = localNodeContext.getPosition();
			entries.add( new NCXEntry(lTitle, lPosition, level ) );
			if( localNodeContext != null ) {
				firstContextLocal = tocNavigator.getFirstChild( localNodeContext );
				// The recursive call itself stops at once when the node has no first child,
				// because the loop rejects null.
				addNCXEntries( entries, tocNavigator, firstContextLocal, level + 1 );
			}
			localNodeContext = tocNavigator.getNext(localNodeContext);
		}
		
	}
	
	public List<NCXEntry> getNCXEntries(){
		List<NCXEntry> entries = new LinkedList<NCXEntry>();
		Object previewManager = null;
		// The isBookOpened check returns false when the reader or preview manager is null. The
		// document itself is not checked for null before hasTOC is called.
		if (isBookOpened() && swtReader.getPreviewManager().getDocument().hasTOC()) {
			TocData toc;
			TocNavigator tocNavigator = null;
			TocNodeContext parentContext = null;
			toc = swtReader.getPreviewManager().getDocument().getTOC();
			try {
				switch (toc.getType()) {
				case MOBI_8: 
					tocNavigator = toc.getNavigator();
					if (tocNavigator != null) {
						// Passing null to getNext gives the first top-level node, which is where
						// the walk begins.
						parentContext = tocNavigator.getNext( null );
						addNCXEntries( entries, tocNavigator, parentContext, 1 );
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
			} catch (TocException e) {
				logger.log(Level.WARNING, "exception while getting NCX node", e);
				entries.clear();
			}
		}
		return entries;
	}
}
