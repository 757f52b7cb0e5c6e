package com.amazon.epub.reader.swt;

import com.amazon.ebook.androidsdk.GuideItem;
import com.amazon.epub.reader.swt.dialog.DialogUtils;
import com.amazon.dalvilix.common.touch.BookException;
import com.amazon.dalvilix.common.content.Locatable;
import com.amazon.dalvilix.common.html.HTMLPosition;
import com.amazon.dalvilix.common.html.HTMLTableOfContents;
import com.amazon.dalvilix.common.reader.structs.BookSource;
import com.amazon.dalvilix.common.reader.structs.GuideInfo;
import com.amazon.dalvilix.common.reader.types.ContentFormat;
import com.dalvilix.pagination.ElementFilter;
import com.dalvilix.layout.Annotation;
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
 * Builds the NCX (table of contents) tree for the navigation panel and the guide menu items.
 */
public class NcxUtils {

    /**
     * Logger for this class
     */
    private static Logger logger = Logger.getLogger("NCXUtils");


    /**
     * Add items corresponding to the links in the table of contents. Child
     * links are added beneath their parent item.
     *
     * @param locator
     *            the first hyperlink in the table of contents
     * @param ef
     *            for getting child and subsequent hyperlinks in the table of contents
     * @param tree
     *            (must be non-null if parentItem is null)
     * @param parentItem
     *            (may be null if tree is non-null)
     * @throws IOException
     */
    public static void addTocItems(Indexer locator, ElementFilter ef, Tree tree, TreeItem parentItem) throws IOException {

        // Walks one sibling chain and recurses into each link's children, so the tree depth
        // follows the table of contents depth and a cycle in the chain would never end.
        Indexer link = locator;
        while (link != null) {
            // Top-level items hang off the tree; recursive calls pass a null tree so children
            // attach under the parent item.
            TreeItem item = (tree == null) ? new TreeItem(parentItem, 0) : new TreeItem(tree, 0);
            item.setText(link.getTitle());
            // Selection handlers read the book location back from the "LocationInBook" key, so
            // this key must match theirs.
            item.setData("LocationInBook", link.getLocationInBook());

            if (link != null) {
                // The filter's visitWord yields the first child of this link and visitLine the
                // next sibling; a null from either ends that branch.
                Indexer childLocator = ef.visitWord(link);
                addTocItems(childLocator, ef, null, item);
            }
            link = ef.visitLine(link);
        }
    }

    /**
     * Add all items on the locatable object linked list.
     * @param toc the table of contents
     * @param locator the locatable Object
     * @param tree the Tree Object
     * @param parentItem the treeItem parent to place children under
     * @throws IOException
     * @throws BookException
     */
    public static void addTocNodeItems(HTMLTableOfContents toc, Locatable locator,
                                       Tree tree, TreeItem parentItem) throws IOException,
                                                                              BookException {

        // Same walk as addTocItems, but over the MOBI 8 table of contents using firstChild and
        // nextSibling.
        Locatable link = locator;
        while (link != null) {
            // A node without a label stops the whole remaining sibling chain, not just this node.
            if (link.getLabel() == null) {
                return;
            }
            TreeItem item = (tree == null) ? new TreeItem(parentItem, 0) : new TreeItem(tree, 0);
            item.setText(link.getLabel());
            // Assumes every location in this table of contents is an HTMLPosition; any other type
            // throws ClassCastException.
            item.setData("LocationInBook", ((HTMLPosition)link.getLocation()).getPosition());
            if (link != null) {
                addTocNodeItems(toc, toc.firstChild(link), null, item);
            }
            link = toc.nextSibling(link);
        }
    }

    /**
     * Based on the book source build the NCX tree
     * @param km the BookSource Object containing the book NCX information
     * @param tree the tree object
     */

    public static void buildNcxTree(BookSource km, Tree tree) {
        // Only MOBI 7 and MOBI 8 books get a tree; any other format leaves the tree empty.
        try {
            switch(km.getFormat()) {
            case MOBI_7: {
                // The first MOBI 7 link comes from next(), and the same content object then serves
                // as the filter for children and siblings.
                addTocItems(km.getMobi7Content().next(), km.getMobi7Content(), tree, null);
            } break;
            case MOBI_8: {
                // nextSibling(null) is used to fetch the first top-level node.
                Locatable locatable = km.getMobi8Content().nextSibling(null);
                addTocNodeItems(km.getMobi8Content(), locatable, tree, null);
            } break;
            default:
            }
         } catch (IOException e) {
             // Failures are logged and swallowed, so the tree may be left partly built.
             logger.log(Level.SEVERE, "Error while building NCX tree ", e);
         } catch (BookException be) {
             logger.log(Level.WARNING, "exception while getting toc node", be);
         }
    }

    /**
     * Adds the guide item to the menu and attaches an action to perform when the item is selected.
     * @param items the array of Annotation objects
     * @param isTocPresent indicates whether the book has a toc or not
     * @param menuBuilder for building the menu being added to.
     * @param controller controller to use to dispatch the action
     * @param parent menu to which the guide items should be added to.
     */
    public static void addGuideMenuItems(Annotation [] items, boolean isTocPresent, MenuBuilder menuBuilder,
                                         final ReaderController controller,  Menu parent) {
        List multiLevelItems = new LinkedList(Arrays.asList(items));
        // Because of the "> 0" test, a separator is added whenever the list is non-empty, whatever
        // the TOC flag; an empty list adds none.
        if ((isTocPresent && multiLevelItems.size() > 1) || multiLevelItems.size() > 0) {
            new MenuItem(parent, SWT.SEPARATOR);
        }
        for (final Annotation element: (List<Annotation>)multiLevelItems) {
            // The "toc" guide entry is left out of the menu; getType() must not return null here.
            if (!element.getText().equals("toc")) {
                SelectionAdapter flipToGuideItem = new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent event) {
                        // Command 11 receives the chosen guide element under "GuideItemKey".
                        controller.dispatchCommand(11, DialogUtils.createSingletonMap(
                                "GuideItemKey", element));
                    }
                };
                menuBuilder.addMenuItem(parent, SWT.PUSH, element.getName(), null, flipToGuideItem, true);
            }
        }
    }

    /**
     * Adds the guide list item to the menu and attaches an action to perform when the item is selected.
     * @param guideList the list of GuideItem objects
     * @param isTocPresent indicates whether the book has a toc or not
     * @param menuBuilder for building the menu being added to.
     * @param controller controller to use to dispatch the action
     * @param parent menu to which the guide items should be added to.
     */
    public static void addGuideListMenuItems(ArrayList guideList, boolean isTocPresent, MenuBuilder menuBuilder,
                                         final ReaderController controller, Menu parent) {
        // Same separator rule as addGuideMenuItems: any non-empty list gets one.
        if ((isTocPresent && guideList.size() > 1) || guideList.size() > 0) {
            new MenuItem(parent, SWT.SEPARATOR);
        }
        for (int i=0; i < guideList.size(); i++) {
            // Every element of the raw list must be a GuideItem or the cast throws.
            final GuideItem guideItem = (GuideItem)guideList.get(i);
            //the toc guide entry is not shown in the menu
            if (!"toc".equals(guideItem.getType())) {
                SelectionAdapter flipToGuideItem = new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent event) {
                        controller.dispatchCommand(11, DialogUtils.createSingletonMap(
                                "GuideItemKey", guideItem));
                    }
                };
                menuBuilder.addMenuItem(parent, SWT.PUSH, guideItem.getTitle(), null, flipToGuideItem, true);
            }
        }
    }

    /**
     * Adds the book guide items to the menu. Depending upon the format of the book (MOBI 7 or MOBI 8), appropriate
     * data is extracted from the guide info and used to populate the menu.
     * @param guideInfo the GuideInfo object containng the book guide related information.
     * @param menuBuilder for building the menu being added to.
     * @param controller controller to use to dispatch the action
     * @param parent menu to which the guide items should be added to.
     */
    public static void addBookMenuItems(GuideInfo guideInfo, MenuBuilder menuBuilder,
                                        ReaderController controller, Menu parent) {
        //populate the menu with the guide elements depending upon the content type of the book
        if (guideInfo.getFormat() == ContentFormat.MOBI_7) {
            // Formats other than MOBI 7 and MOBI 8 add nothing to the menu.
            addGuideMenuItems(guideInfo.getMobi7Items(), guideInfo.hasToc(), menuBuilder, controller, parent);
        } else if (guideInfo.getFormat() == ContentFormat.MOBI_8) {
            addGuideListMenuItems(guideInfo.getMobi8Items(), guideInfo.hasToc(), menuBuilder, controller, parent);
        }
    }
}
