package com.amazon.epub.reader.swt;

import com.amazon.ebook.androidsdk.GuideItem;
import com.amazon.epub.reader.swt.support.SwtUtils;
import com.amazon.dalvilix.common.touch.BookException;
import com.amazon.dalvilix.common.touch.Locatable;
import com.amazon.dalvilix.common.touch.html.HtmlPosition;
import com.amazon.dalvilix.common.touch.html.Mobi8Content;
import com.amazon.dalvilix.common.reader.enums.BookFormat;
import com.amazon.dalvilix.common.reader.structs.ContentInfo;
import com.amazon.dalvilix.common.reader.structs.GuideData;
import com.dalvilix.layout.Annotation;
import com.dalvilix.layout.ContentSource;
import com.dalvilix.layout.Indexer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Utility functions to extend ncx tree for Kindle Preview Reader
 */
public class NcxTreeBuilder
{

    private static Logger logger = Logger.getLogger( "NCXUtils" );

    /**
     * Add children to NavPoints recursively.
     */
    public static void addNavPoints( Indexer source, ContentSource content, Tree tree, TreeItem parent )
            throws IOException
    {
        Indexer toProcess = source;
        while (toProcess != null) {
            // Top-level entries are added to the tree and nested ones under parent; recursive
            // calls pass a null tree.
            TreeItem nodeTree = tree == null ? new TreeItem( parent, SWT.NONE ) : new TreeItem( tree, SWT.NONE );
            nodeTree.setText( toProcess.getTitle() );
            // The node's count is stored as its book location under "LocationInBook".
            nodeTree.setData( "LocationInBook", Integer.valueOf( toProcess.getCount() ) );
            if (toProcess != null) {
                // Children come from transform; siblings are walked through normalize.
                addNavPoints( content.transform( toProcess ), content, null, nodeTree );
            }
            toProcess = content.normalize( toProcess );
        }
    }

    /**
     * Add the ToC entries for Mobi8 recursively, given a starting locatable
     * @param toc A mobi8 Table of Contents
     * @param toAdd A locatible element in the toc that has been built so far
     * @param tree The SWT Tree we are building on
     * @throws BookException 
     * @throws IOException 
     */
    public static void addTocEntries( Mobi8Content toc, Locatable toAdd, Tree tree, TreeItem parent )
            throws IOException, BookException
    {
        Locatable toProcess = toAdd;
        while (toProcess != null) { // Look at the next entries
            // An entry without a label ends this sibling level, and later siblings are not added.
            if (toProcess.getLabel() == null) {
                return;
            }

            TreeItem nodeTree = tree == null ? new TreeItem( parent, SWT.NONE ) : new TreeItem( tree, SWT.NONE );
            nodeTree.setText( toProcess.getLabel() );
            // Assumes every location is an HtmlPosition; any other type throws ClassCastException.
            nodeTree.setData( "LocationInBook", Integer.valueOf( ((HtmlPosition) toProcess.getLocation()).getPosition() ) );
            if (toProcess != null) { // Recursively get children
                Locatable children = toc.firstChild( toProcess );
                addTocEntries( toc, children, null, nodeTree );
            }
            toProcess = toc.nextSibling( toProcess );
        }
    }

    /**
     * Build the SWT tree for all mobi types
     * @param data a struct with information about the book
     * @param tree the tree to build
     */
    public static void buildTree( ContentInfo data, Tree tree )
    {
        try {
            Locatable newNode = null;
            // Formats other than MOBI_7 and MOBI_8 leave the tree empty.
            switch (data.getFormat()) {
                case MOBI_7:
                     Indexer firstEntry = data.getMobi7Content().readNext();
                     addNavPoints( firstEntry, data.getMobi7Content(), tree, null );
                     break;
                case MOBI_8:
                    newNode = data.getMobi8Content().nextSibling( null );
                    addTocEntries( data.getMobi8Content(), newNode, tree, null );
                    break;
            }
        }
        catch (IOException e1) {
            logger.log( Level.SEVERE, "Error while building NCX tree ", e1 );
        }
        catch (BookException j1) {
            logger.log( Level.WARNING, "exception while getting toc node", j1 );
        }
    }

    /**
     * Add menu items for guide items.
     */
    public static void addGuideMenuItems( Annotation[] guide, boolean addSeparator,
            final ReaderMenuBar menuBar, final ReaderViewComposite reader, Menu menu )
    {
        // make a copy of the list
        List<Annotation> guideItems = new LinkedList<Annotation>( Arrays.asList( guide ) );

        // Any non-empty list adds a separator, so addSeparator makes no difference.
        if ((addSeparator && guideItems.size() > 1) || guideItems.size() > 0) {
            new MenuItem( menu, SWT.SEPARATOR );
        }
        for (int ii = 0; ii < guideItems.size(); ii++) {
            final Annotation annotation = guideItems.get( ii );
            // Entries whose text is "toc" get no menu item.
            if (annotation.getText().equals( "toc" )) {
                continue;
            }
            SelectionAdapter sl = new SelectionAdapter() {

                public void widgetSelected( SelectionEvent e )
                {
                    // Request 11 carries the annotation under the key "GuideItemKey".
                    reader.handleRequest( 11, SwtUtils.singletonMap( "GuideItemKey", annotation ) );
                }
            };

            menuBar.addMenuItem( menu, SWT.PUSH, annotation.getName(), null, sl, true );
        }
    }

    /**
     * adds menuItems for mobi8 books
     * 
     * @param list
     * @param addSeparator
     * @param menuBar
     * @param reader
     * @param menu
     */
    public static void addGuideListMenuItems( ArrayList list, boolean addSeparator, final ReaderMenuBar menuBar,
            final ReaderViewComposite reader, Menu menu )
    {
        // Like the MOBI_7 version, any non-empty list adds a separator.
        if ((addSeparator && list.size() > 1) || list.size() > 0) {
            new MenuItem( menu, SWT.SEPARATOR );
        }
        for (int ii = 0; ii < list.size(); ii++) {
            final GuideItem guideItem = (GuideItem) list.get( ii );
            // the table of contents entry is not offered in the menu
            if ("toc".equals( guideItem.getType() )) {
                continue;
            }
            SelectionAdapter sl = new SelectionAdapter() {

                public void widgetSelected( SelectionEvent e )
                {
                    // Sends the same request 11 as the MOBI_7 path, but with a GuideItem.
                    reader.handleRequest( 11, SwtUtils.singletonMap( "GuideItemKey", guideItem ) );
                }
            };

            menuBar.addMenuItem( menu, SWT.PUSH, guideItem.getTitle(), null, sl, true );
        }
    }

    /**
     * Add the menu items in a format that is compatible with the platform.
     * 
     * @param data a struct with information about the book
     * @param menuBar the parent
     * @param reader the viewer
     * @param menu the menu to build on
     */
    public static void addMenuItems( GuideData data, ReaderMenuBar menuBar, ReaderViewComposite reader, Menu menu )
    {
        if (data.getFormat() == BookFormat.MOBI_7) {
            addGuideMenuItems( data.getReferences(), data.isToc(), menuBar, reader, menu );
        }
        else if (data.getFormat() == BookFormat.MOBI_8) {
            addGuideListMenuItems( data.getGuideItems(), data.isToc(), menuBar, reader, menu );
        }
    }
}
