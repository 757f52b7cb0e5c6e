/*
 * Lists the direct children of a chosen book entry, read from the current book's annotations, and
 * shows them six to a page. Each entry sits between one-pixel spacer rows, and a page caption
 * appears when there are more than six. showArticle drives the panel: loadArticles fills the entry
 * list through getFirstChild and getNextSibling, then showPage throws away the old widgets and
 * builds the page that holds the given index. Requests 7 and 8 move firstIndex by six. getSource
 * stores the selected entry and firstIndex as an ArticleGridState, and setSource replays it
 * through showArticle. openArticle sends a book offset back to the host as request 16.
 */
package com.amazon.epub.reader.view;

import com.render.engine.book.model.Annotations;
import com.render.engine.book.model.BookMetadata;
import com.dalvilix.layout.Indexer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.miginfocom.swt.MigLayout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

import com.amazon.epub.reader.history.BaseHistorySource;
import com.amazon.epub.reader.history.HistorySource;
import com.amazon.epub.reader.history.HistoryTarget;
import com.amazon.epub.reader.util.FontFactory;
import com.amazon.epub.reader.util.UiUtils;
import com.amazon.epub.reader.wrapper.BookView;

/**
 * Panel that shows the child articles of an entry as a paged grid of items.
 */
public class ArticleGridPanel extends ResizableComposite implements RequestHandler, HistoryTarget {

    final Logger logger = Logger.getLogger(getClass().getName());

    /**
     * Reader panel that supplies the current BookView and font manager and receives the navigation
     * requests.
     */
    final ReaderPanel host;

    /**
     * Widgets now on the page, in the order they were added: spacer, item, spacer for each
     * article. showPage disposes and clears the list on every call.
     */
    List<ResizableComposite> items;

    /**
     * Children of the selected entry, in sibling order. The list stays empty when no book view
     * exists. If an IOException occurs, it holds only the entries read before the failure.
     */
    List<Indexer> articles;

    /**
     * Created only when there are more than six articles. showPage disposes it before building a
     * replacement.
     */
    TextLabel pageLabel;

    /**
     * Index of the first article on the shown page. showPage always sets it to a multiple of six,
     * and reset sets it to -1.
     */
    int firstIndex;

    /**
     * Entry whose children are listed. It is null until showArticle runs and again after reset,
     * and while null getSource returns null.
     */
    Indexer selected;
    /**
     * One listener is shared by the panel and every item, so shortcuts work whichever widget has
     * focus.
     */
    final KeyShortcutListener keyHandler;

    public ArticleGridPanel(Composite parent, ReaderPanel host) {
        super(parent, SWT.NONE);
        this.host = host;
        // Top inset 20, bottom inset 10, no side insets. hidemode 3 stops invisible components
        // from taking any space.
        setLayout(new MigLayout("novisualpadding, gap 0 0, " +
            "ins " + (20) + " 0 " +
            (10) + " 0, hidemode 3 "));
        items = new ArrayList<ResizableComposite>();
        articles = new ArrayList<Indexer>();
        firstIndex = 0;
        this.keyHandler = new KeyShortcutListener(host, this);
        addKeyListener(keyHandler);
    }

    /**
     * shows the Grid panel with the child articles of {@code article}, on the page that holds
     * the entry at {@code indexWithinCollection}
     *
     * @param article the entry whose child articles are listed
     * @param indexWithinCollection  the index within the list of child articles
     */
    public void showArticle(Indexer article, int indexWithinCollection) {
        // loadArticles must run before showPage, because showPage checks the index against the new
        // list. An index outside it throws, unless the list is empty. forceFocus sends later keys
        // to keyHandler.
        this.selected = article;
        loadArticles(article);
        showPage(indexWithinCollection);
        forceFocus();
    }

    @Override
    protected int getHeight() {
        // Size is taken from the inherited container's bounds rather than computed from the
        // children.
        return container.getBounds().height;
    }

    @Override
    protected int getWidth() {
        return container.getBounds().width;
    }

    /**
     * Clears the list first, so a missing book or a failed read never leaves the previous entry's
     * children behind.
     */
    private void loadArticles(Indexer start) {
        this.articles.clear();
        BookView bookView = host.getCurrentView();
        if (bookView == null) {
            return;
        }
        Annotations an = bookView.getAnnotations();
        try {
            // Only one level is read; grandchildren are not listed.
            Indexer next = an.getFirstChild(start);
            while (next != null) {
                articles.add(next);
                next = an.getNextSibling(next);
            }
        }
        catch (IOException e) {
            logger.log(Level.SEVERE, "error while creating article list", e);
        }
    }

    /**
     * shows the Grid panel page that holds the {@code page} entry
     *
     * @param page index of an article within the collection; its page is shown
     */
    public void showPage(int page) {
        // With no articles the old page is cleared and nothing else is shown.
        if (articles.isEmpty()) {
            // An empty list also removes the caption and sets it to null, so a later page starts
            // without one.
            for (ResizableComposite r : items) {
                r.dispose();
            }
            items.clear();
            if (pageLabel != null) {
                pageLabel.dispose();
                pageLabel = null;
            }
            layout();
            redraw();
            return;
        }

        // When the list is not empty, the argument must be a valid article index, not a page
        // number.
        if (page < 0 || page >= articles.size()) {
            throw new IllegalArgumentException("the " + page + " should be between 0 to " + (articles.size() - 1));
        }

        for (ResizableComposite r : items) {
            r.dispose();
        }
        items.clear();

        // Integer division rounds down to the start of the page. For index 14, 14 / 6 = 2, and 2 *
        // 6 = 12, so articles 12 to 17 are shown.
        int pageFirstArticleIdx = page / 6 * 6;
        firstIndex = pageFirstArticleIdx;
        // The last page may be short. With 14 articles and a page start of 12, only indices 12 and
        // 13 are built.
        for (int idxInPage = 0; (idxInPage < 6) && (idxInPage + pageFirstArticleIdx) < articles.size(); idxInPage++) {
            Indexer article = articles.get(idxInPage + pageFirstArticleIdx);

            ResizableComposite h1 = new SpacerRow(this);
            h1.setLayoutData("wrap");
            items.add(h1);

            // Each item gets the shared key listener, so focus inside an item still reaches paging
            // shortcuts.
            ArticleItem item = createItem(article);
            item.addKeyListener(keyHandler);
            items.add(item);

            ResizableComposite h2 = new SpacerRow(this);

            h2.setLayoutData("wrap");
            items.add(h2);
        }

        if (pageLabel != null) {
            pageLabel.dispose();
        }

        // A caption is built only when there is more than one page.
        if (6 < articles.size()) {

            // One-based page number. Index 14 gives 14 / 6 + 1 = 3.
            int currentPage = page / 6 + 1;

            // Total pages, rounded up. 14 articles give 13 / 6 + 1 = 3, and 12 articles give 11 /
            // 6 + 1 = 2.
            String textContent = "Page " + currentPage  + " of " + ((articles.size() - 1) / 6 + 1);
            // The anonymous subclass draws a rule across its top and reports the container's width
            // instead of the text's width, so the rule spans the panel.
            pageLabel = new TextLabel(this, SWT.NONE, textContent, FontFactory.createFont(host.fontManager, "Caecilia", 2, true, false)) {
                @Override
                protected void paint(com.amazon.ui.graphics.DrawContext yieldDc) {
                    yieldDc.drawLine(0, 0, getWidth(), 0);
                    super.paint(yieldDc);
                }

                @Override
                protected int getWidth() {
                    return container.getBounds().width;
                }
            };
            // Absolute position that pins the caption to the bottom: x is 0 and y is the panel
            // height minus the caption height.
            pageLabel.setLayoutData(" pos 0 " + (getHeight() - pageLabel.getHeight()));
        }

        layout();
        pack();
        redraw();
    }

    /**
     * Authors are upper-cased and joined with ", ", then the last comma becomes " &". For example,
     * ["ann", "bo", "cy"] gives "ANN, BO & CY", and one author gives just "ANN". Only the first
     * description value is used. Missing metadata leaves an empty string.
     */
    private ArticleItem createItem(Indexer article) {

        String authors = "";
        String description = "";

        String[] a = article.getMetadata("author");
        if (a != null && a.length > 0) {
            StringBuilder sb = new StringBuilder();
            int len = a.length;
            for (int i = 0; i < len; i++) {
                String author = a[i];
                if (i > 0) {
                    sb.append(", ");
                }
                sb.append(author.toUpperCase());
            }

            // lastIndexOf finds the final comma in the whole string, including one inside an
            // author's own name.
            int pos = sb.lastIndexOf(",");
            if (pos != -1) {
                sb.replace(pos, pos + 1, " &");
            }

            authors = sb.toString();
        }

        if (article.getMetadata("description") != null
            && article.getMetadata("description").length > 0) {

            String[] d = article.getMetadata("description");
            if (d != null && d.length > 0)
            description = d[0];
        }
        ArticleItem item = new ArticleItem(this, article, authors, description);
        item.setLayoutData("wrap");

        return item;
    }

    /**
     * The offset is passed to the host under the key FileLocKey with request id 16.
     */
    public void openArticle(int offset) {
        host.handleRequest(16, UiUtils.singletonMap("FileLocKey", offset));
    }

    /**
     * Reports requests 7, 8 and 2 to the host.
     */
    public boolean supports(int requestId) {
        switch (requestId) {
        case 7 :
        case 8 :
        case 2 :
            return true;
        default :
            return false;
        }
    }

    /**
     * Moves forward six and clamps to the last index, and showPage then snaps to that page's
     * start. With 14 articles, firstIndex 12 becomes 18, is clamped to 13, and the panel stays on
     * the page starting at 12.
     */
    public void nextPage() {
        firstIndex += 6;

        int count = articles.size() - 1;
        if ( firstIndex > count) {
            firstIndex = count;
        }

        showPage(firstIndex);
    }

    /**
     * Moves back six, never below zero.
     */
    public void previousPage() {
        firstIndex -= 6;
        firstIndex = firstIndex < 0 ? 0 : firstIndex;
        showPage(firstIndex);
    }

    /**
     * Request 7 pages forward and request 8 pages back. Any other id throws
     * IllegalArgumentException.
     */
    public void handleRequest(int requestId) {
        switch (requestId) {
            case 7 :
                nextPage();
                break;
            case 8 :
                previousPage();
                break;
            default :
                throw new IllegalArgumentException("unsupported requestId " + requestId);
        }
    }


    /**
     * History entry for this panel. page holds the firstIndex at capture time, not the original
     * selection index.
     */
    static class ArticleGridState extends BaseHistorySource {
        final Indexer article;

        final int page;

        public ArticleGridState(HistoryTarget target, BookMetadata md, Indexer article, int indexToArticle) {
            super(target, md);
            this.article = article;
            this.page = indexToArticle;
        }

        /**
         * Equal when the base class says so, both entries are null or have the same getPosition,
         * and both hold the same page.
         */
        @Override
        public boolean equals(Object obj) {
            if (!super.equals(obj))
                return false;
            if (!(obj instanceof ArticleGridState))
                return false;
            ArticleGridState other = (ArticleGridState)obj;
            if (this.article != null) {
                if (other.article == null)
                    return false;
                if (this.article.getPosition() != other.article.getPosition())
                    return false;
            }
            else if (other.article != null) {
                return false;
            }
            if (this.page != other.page)
                return false;
            return true;
        }
    }

    /**
     * Captures the current book, the selected entry and the page start. It returns null when
     * nothing is selected.
     */
    public HistorySource getSource() {
        if (selected == null) {
            return null;
        }

        return new ArticleGridState(this, UiUtils.getBook(host), selected, firstIndex);
    }

    /**
     * Clears the selection so getSource returns null until showArticle runs again.
     */
    public void reset() {
        this.selected = null;
        this.firstIndex = -1;
    }

    /**
     * Accepts only ArticleGridState. The children are reloaded from the current book, so the
     * stored page must still be a valid index for that list.
     */
    public void setSource(HistorySource state) {
        if (!(state instanceof ArticleGridState)) {
            throw new IllegalArgumentException("restoreState argument is not of type " + ArticleGridState.class);
        }

        ArticleGridState s = (ArticleGridState)state;
        this.showArticle(s.article, s.page);
    }
}
