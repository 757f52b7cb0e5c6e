/*
 * Fills an SWT Tree with a book's table of contents and adds its guide entries to a menu.
 * buildNcxTree picks the source by format: MOBI_7 books walk an Indexer chain through TocProvider,
 * and MOBI_8 books walk Locatable nodes through NcxNavigator. Both walks recurse depth-first,
 * place the top level on the Tree and nested entries under their parent TreeItem, and store the
 * target position under the LocationInBook data key. addGuideMenu makes the same format split for
 * guide entries, adding a separator and then one push item per entry, whose selection calls
 * panel.handleRequest with 11 and the entry under GuideItemKey.
 */
package com.amazon.epub.reader.swt;

import com.amazon.ebook.androidsdk.GuideItem;
import com.amazon.epub.reader.swt.actions.ParamMap;
import com.amazon.dalvilix.common.touch.BookException;
import com.amazon.dalvilix.common.touch.Locatable;
import com.amazon.kindlepreview.common.ncx.navigation.NcxNavigator;
import com.amazon.dalvilix.common.touch.html.HtmlPosition;
import com.amazon.dalvilix.common.reader.types.BookFormat;
import com.amazon.dalvilix.common.reader.structs.GuideInfo;
import com.amazon.kindlepreview.common.reader.structs.NcxBook;
import com.dalvilix.layout.Annotation;
import com.dalvilix.layout.Indexer;
import com.dalvilix.mobi.reader.book.structure.TocProvider;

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

public class NcxUtils {


    private static Logger logger =  Logger.getLogger("NCXUtils");

    /**
     * Uses t when it is non-null, otherwise parent; recursive calls pass null for t, so only the
     * first level lands on the Tree itself. Recursion depth equals the nesting depth of the table
     * of contents.
     */
    public static void addTocItems(Indexer tocBegin, TocProvider toc, Tree t, TreeItem parent) throws IOException
    {

        Indexer tocCursor = tocBegin;
        while (tocCursor != null)
        {

            TreeItem item;
            if (t == null)
            {
               item = new TreeItem(parent, 0);

            }
            else
            {
             item = new TreeItem(t, 0);
            }

            item.setText(tocCursor.getTitle());
            item.setData("LocationInBook", tocCursor.getLocationInBook());

            if (tocCursor != null)
            {
                addTocItems(toc.getFirstChild(tocCursor), toc, null, item);
            }
            tocCursor = toc.getNextSibling(tocCursor);
        }
    }

    public static void addNcxItems(NcxNavigator navi, Locatable ncxBegin, Tree t, TreeItem parent) throws IOException, BookException
    {

        Locatable ncxCursor = ncxBegin;
        while (ncxCursor != null)
        {

            // A node with a null label ends its whole sibling level, so any later siblings at that
            // level are not shown.
            if (ncxCursor.getLabel() == null){
                break;
            }

            TreeItem item;
            if (t == null){
               item = new TreeItem(parent, 0);
            }
            else{
             item = new TreeItem(t, 0);
            }

            item.setText(ncxCursor.getLabel());
            // The cast assumes every titled node's target is an HtmlPosition; any other target type
            // throws ClassCastException.
            item.setData("LocationInBook", ((HtmlPosition)ncxCursor.getLocation()).getPosition());
            if (ncxCursor != null){
                addNcxItems(navi, navi.getFirstChild(ncxCursor), null, item);
            }
            // Moves to the next sibling only after the node's subtree has been added, so items
            // keep book order.
            ncxCursor = navi.getNext(ncxCursor);
        }
    }

    /**
     * IOException and BookException are logged and swallowed, so a failure leaves the tree holding
     * whatever was added before it; formats other than MOBI_7 and MOBI_8 leave it unchanged.
     */
    public static void buildNcxTree(NcxBook book, Tree toc)
    {
       try {

               switch(book.getFormat())
               {
               case MOBI_7:
                   addTocItems(book.getTocProvider().getFirstEntry(), book.getTocProvider(), toc, null);
                   break;

               case MOBI_8:
                   // Passing null to getNext is how the first navigation node is obtained here.
                   Locatable ncxBegin = book.getNcxNavigator().getNext(null);
                   addNcxItems(book.getNcxNavigator(), ncxBegin, toc, null);
                   break;
               default:
                   break;
               }
           } catch (IOException e)
           {

                logger.log(Level.SEVERE, "Error while building NCX tree ", e);
           } catch (BookException ex) {
            logger.log(Level.WARNING, "exception while getting toc node", ex);
}
    }

    /**
     * Adds a separator to the Menu and one MenuItem for each guide entry, skipping the table of contents.
     * @param guideList Annotation[]
     * @param addItem boolean
     */
    public static void addGuideMenuItems(Annotation[] guideList, boolean addItem, MainMenuBar mMenu, final PreviewerPanel panel, final Menu m)
    {
        // A LinkedList copy of the array; entries are only iterated, never removed.
        List<Annotation> arrayList = new LinkedList<Annotation>(Arrays.asList(guideList));

        // Since size() > 0 already covers the first case, addItem never changes the result: any
        // non-empty list gets a separator, even one whose only entry is toc.
        if ((addItem && arrayList.size()>1) || arrayList.size() >0) {
            new MenuItem(m, SWT.SEPARATOR);
        }
        for (final Annotation s : arrayList){
            // Skipping matches on getText while the menu label comes from getName, so only an
            // entry whose text is exactly toc is left out.
            if(s.getText().equals("toc"))continue;
            SelectionAdapter sa = new SelectionAdapter(){
                @Override public void widgetSelected(SelectionEvent e){
                    // s is final, so each listener captures its own Annotation and sends that
                    // object on selection.
                    panel.handleRequest(11, ParamMap.of("GuideItemKey", s));
                }
            };

            mMenu.addMenuItem(m, SWT.PUSH, s.getName(), null, sa, true);
        }
    }

    /**
     * Adds a separator to the Menu and one MenuItem for each GuideItem, skipping the table of contents.
     * @param guideList ArrayList<GuideItem>
     * @param addItem boolean
     */
    public static void addGuideMenuItemsFromList(ArrayList guideList, boolean addItem, MainMenuBar mMenu, final PreviewerPanel panel, final Menu m)
    {
        // Add the GuideItems to the Menu
        if ((addItem && guideList.size()>1) || guideList.size() >0) {
            // Any non-empty list gets this separator, whatever the value of addItem.
            new MenuItem(m, SWT.SEPARATOR);
        }
        for(int i=0;i<guideList.size();i++){
            // The list is raw, so each element is cast; a non-GuideItem element throws
            // ClassCastException while the menu is being built.
            final GuideItem item = (GuideItem)guideList.get(i);
            // Comparing from the literal means a GuideItem with a null type is kept rather than
            // throwing.
            if("toc".equals(item.getType()))continue;
            SelectionAdapter sa = new SelectionAdapter(){
                @Override public void widgetSelected(SelectionEvent e){
                    panel.handleRequest(11, ParamMap.of("GuideItemKey", item));

                }
            };

            mMenu.addMenuItem(m, SWT.PUSH, item.getTitle(), null, sa, true);
        }
    }



    /**
     * Adds the guide menu items of the book, depending on its format.
     * @param book GuideInfo
     */
    public static void addGuideMenu(GuideInfo book, MainMenuBar mMenu, PreviewerPanel panel, Menu m){

      // Formats other than MOBI_7 and MOBI_8 add nothing to the menu, not even the separator.
      if(book.getFormat() == BookFormat.MOBI_7){
            addGuideMenuItems(book.getGuideEntries(), book.getAddItem(), mMenu, panel, m);

        }else if(book.getFormat() == BookFormat.MOBI_8){
            addGuideMenuItemsFromList(book.getGuideItems(), book.getAddItem(), mMenu, panel, m);
        }
    }

}
