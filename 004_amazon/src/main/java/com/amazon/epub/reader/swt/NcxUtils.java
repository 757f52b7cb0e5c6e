/*
 * Turns a book's table of contents into SWT tree items and adds guide entries to a menu.
 * buildTocTree picks a walker by book format: buildNcxNodes for MOBI_7 navigation nodes,
 * buildTocNodes for MOBI_8 entries. Each walker goes through siblings in a loop, recurses into
 * children, and stores each entry's location as item data under "LocationInBook". addGuideMenu
 * likewise picks one of two menu builders by format, and their items send request 11 to the
 * previewer with the chosen guide under "GuideItemKey".
 */
package com.amazon.epub.reader.swt;

import com.amazon.ebook.androidsdk.GuideItem;
import com.amazon.epub.reader.swt.util.SwtUtils;
import com.amazon.dalvilix.common.touch.Locatable;
import com.amazon.dalvilix.common.touch.BookException;
import com.amazon.dalvilix.common.touch.html.HtmlPosition;
import com.amazon.kindlepreview.common.model.html.TocView;
import com.amazon.dalvilix.common.reader.structs.BookSource;
import com.amazon.dalvilix.common.reader.structs.GuideInfo;
import com.amazon.dalvilix.common.reader.types.BookFormat;
import com.dalvilix.layout.Annotation;
import com.dalvilix.layout.Indexer;
import com.dalvilix.book.mobi.ncx.model.NcxView;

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

    private static Logger logger = Logger.getLogger("NCXUtils");

    /**
     * Adds the node and all its following siblings at one level, recursing into each node's first
     * child; a null node adds nothing. A non-null tree makes the items top-level, and the
     * recursive calls pass a null tree so descendants attach under their parent item. For example,
     * a root with children A and B, where A has child A1, gives A and B as top-level items with A1
     * under A.
     */
    public static void buildNcxNodes(Indexer node,
                                     NcxView viewer,
                                     Tree tree,
                                     TreeItem parent) throws IOException {

        while (node != null) {
            TreeItem item;

            if (tree == null) {
                item = new TreeItem(parent, SWT.NONE);
            } else {
                item = new TreeItem(tree, SWT.NONE);
            }

            item.setText(node.getTitle());
            item.setData("LocationInBook", node.getLocation());

            if (node != null) {
                Indexer childNode = viewer.getFirstChild(node);
                buildNcxNodes(childNode, viewer, null, item);
            }

            node = viewer.getNextSibling(node);
        }
    }

    public static void buildTocNodes(TocView viewer,
                                     Locatable tocNode,
                                     Tree tree,
                                     TreeItem parent) throws IOException, BookException {

        Locatable node = tocNode;
        
        // Siblings are reached with getNext; the first entry with a null label ends the whole
        // level, so any siblings after it are not added.
        while (node != null) {
            
            String name = node.getLabel();
            if (name == null) {
                break;
            }
            TreeItem item;

            if (tree == null) {
                item = new TreeItem(parent, SWT.NONE);
            } else {
                item = new TreeItem(tree, SWT.NONE);
            }

            item.setText(name);
            // Requires the location to be a HtmlPosition; any other type throws ClassCastException.
            item.setData("LocationInBook", ((HtmlPosition)node.getLocation()).getPosition());

            if (node != null) {
            	Locatable childNode = viewer.getFirstChild(node);
                buildTocNodes(viewer, childNode, null, item);
            }

            node = viewer.getNext(node);
        }
    }

    /**
     * MOBI_8 books have no root node here, so the first entry is fetched with getNext(null).
     * Formats other than the two handled add nothing. On an I/O or book error the failure is
     * logged, and items already added stay in the tree.
     */
    public static void buildTocTree(BookSource bs, Tree tree) {

        try {
            switch (bs.getFormat()) {
            case MOBI_7:
                buildNcxNodes(bs.getMobi7Book().getRootNode(), bs.getMobi7Book(),
                              tree, null);
                break;
            case MOBI_8:
                Locatable tocLoc = bs.getMobi8Book().getNext(null);
                buildTocNodes(bs.getMobi8Book(), tocLoc, tree, null);
                break;
            }
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Error while building NCX tree ", e);
        } catch (BookException e) {
        	logger.log(Level.WARNING,"exception while getting toc node",e);
		}
    }

    public static void addGuideMenuItems(final Annotation[] guides,
                                  boolean isFromPageNumView,
                                  MenuBuilder menuBuilder,
                                  final PreviewerComposite previewer,
                                  Menu menu) {
        List<Annotation> filtered = new LinkedList<Annotation>(Arrays.asList(guides));
        // Because the second test alone is true for any non-empty array, a separator is added
        // whenever there is at least one guide, even if every guide is then skipped as "toc".
        if ((isFromPageNumView && filtered.size() > 1) || filtered.size() > 0) {
            new MenuItem(menu, SWT.SEPARATOR);
        }
        for (final Annotation guide : filtered) {
            // Entries whose text is "toc" are left out; the label shown for the rest is the
            // guide's name.
            if (guide.getText().equals("toc")) {
                continue;
            }

            // Each listener captures its own final guide, so selecting the item sends that guide
            // with request 11.
            SelectionAdapter listener = new SelectionAdapter() {
                    public void widgetSelected(SelectionEvent event) {
                        previewer.handleRequest(11,
                                                SwtUtils.mapOf("GuideItemKey", guide));
                    }
                };
            // Builds the label for the menu item
            String itemLabel = guide.getName();
            menuBuilder.addLabeledItem(menu, SWT.PUSH, itemLabel,
                                       null, listener);

        }
    }

    /**
     * Handles MOBI_8 guides in a raw list; each element is cast to GuideItem, so an element of any
     * other type throws ClassCastException. Entries of type "toc" are skipped, and since the
     * comparison starts from the constant, an entry with a null type is kept. Labels come from
     * getTitle.
     */
    public static void addGuideListMenuItems(ArrayList guideList,
                                      boolean isFromPageNumView,
                                      MenuBuilder menuBuilder,
                                      final PreviewerComposite previewer,
                                      Menu menu) {
        if ((isFromPageNumView && guideList.size() > 1) || guideList.size() > 0) {
            new MenuItem(menu, SWT.SEPARATOR);
        }
        // This loop is for the guide item list of mobi8.
        for (int index = 0; index < guideList.size(); index++) {
            final GuideItem guide = (GuideItem)guideList.get(index);
            if (!"toc".equals(guide.getType())) {
                SelectionAdapter listener = new SelectionAdapter() {
                        public void widgetSelected(SelectionEvent event) {
                            previewer.handleRequest(11,
                                                    SwtUtils.mapOf("GuideItemKey", guide));
                        }
                    };
                // Builds the label for the menu item
                String itemLabel = guide.getTitle();
                menuBuilder.addLabeledItem(menu, SWT.PUSH, itemLabel,
                                           null, listener);

            }
        }
    }
    /**
     * Formats other than MOBI_7 and MOBI_8 add no separator and no items.
     */
    public static void addGuideMenu(GuideInfo guideInfo,
                                 MenuBuilder menuBuilder,
                                 final PreviewerComposite previewer,
                                 Menu menu) {
        if (guideInfo.getFormat() == BookFormat.MOBI_7) {
            addGuideMenuItems(guideInfo.getGuides(), guideInfo.isFromPageNumView(),
                              menuBuilder, previewer, menu);
        } else if (guideInfo.getFormat() == BookFormat.MOBI_8) {
            addGuideListMenuItems(guideInfo.getGuideList(),
                                  guideInfo.isFromPageNumView(),
                                  menuBuilder, previewer, menu);
        }
    }


}
