/*
 * Shows the articles reachable from one chosen article as pages of up to six cards, each set
 * between two rule rows, plus a "Page X of Y" label pinned to the bottom when there are more than
 * six. showArticleAt rebuilds the flat article list by walking the document's element filter from
 * the given article, then showPage disposes the previous page's panels and creates the new ones.
 * Keys pressed on the widget or on any card go through one shared PageKeyListener, which asks
 * handlesRequest before forwarding a request to the controller. handleRequest maps request 7 to
 * nextPage and 8 to previousPage, each moving pageStart by six. getLocatable captures the selected
 * article and pageStart, and setLocatable replays them through showArticleAt.
 */
package com.amazon.epub.reader.swt;

import com.amazon.epub.reader.navigation.AbstractLocatable;
import com.amazon.epub.reader.navigation.Locatable;
import com.amazon.epub.reader.navigation.Navigator;
import com.amazon.epub.reader.swt.dialog.DialogUtils;
import com.amazon.epub.reader.swt.dialog.FontFactory;
import com.amazon.dalvilix.common.reader.BookInfo;
import com.amazon.dalvilix.common.reader.Reader;
import com.dalvilix.amazon.system.drawing.Canvas2;
import com.dalvilix.pagination.ElementFilter;
import com.dalvilix.layout.Indexer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.miginfocom.swt.MigLayout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Displays articles from a section.
 * 
 * 
 */
public class ArticleListWidget extends PaintPanel implements Navigator, CommandHandler {

    /**
     * Snapshot of the list's position: the article the list was built from and the page start.
     * equals adds to the base comparison by treating two articles as equal when their locations
     * match, not by object identity, and by requiring the same position.
     */
    static class ArticleListState extends AbstractLocatable {

        final Indexer article;
        final int position;

        public ArticleListState(Navigator navigator, BookInfo book, Indexer article, int position) {
            super(navigator, book);
            this.article = article;
            this.position = position;
        }

        @Override
        public boolean equals(Object obj) {
            if (!super.equals(obj)) {
                return false;
            }

            if (!(obj instanceof ArticleListState)) {
                return false;
            }

            ArticleListState other = (ArticleListState) obj;
            if (article != null) {
                if (other.article == null) {
                    return false;
                }
                if (article.getLocation() != other.article.getLocation()) {
                    return false;
                }
            } else if (other.article != null) {
                return false;
            }
            if (position != other.position) {
                return false;
            }

            return true;
        }
    };
    
    final Logger log = Logger.getLogger(getClass().getName());
    final ReaderController reader;
    /**
     * Every child panel of the current page, kept so the next showPage can dispose them all before
     * building a new page.
     */
    List<PaintPanel> items;
    List<Indexer> articles;
    TextPanel pageLabel;
    /**
     * Index of the first article on the current page, always a multiple of six after showPage has
     * run on a non-empty list.
     */
    int pageStart;
    Indexer selected;
    /**
     * One listener instance shared by this widget and every card, so paging keys work wherever
     * focus sits inside the list.
     */
    final PageKeyListener keyHandler;

    public ArticleListWidget(Composite parent, ReaderController reader) {
        super(parent, SWT.NONE);
        this.reader = reader;
        setLayout(new MigLayout("novisualpadding, gap 0 0, ins 20 0 10 0, hidemode 3 "));
        items = new ArrayList<PaintPanel>();
        articles = new ArrayList<Indexer>();
        pageStart = 0;
        keyHandler = new PageKeyListener(reader, this);
        addKeyListener(keyHandler);
    }

    /**
     * Shows epub articles from the provided article with the current position
     * in the article list widget.
     */
    public void showArticleAt(Indexer article, int pos) {
        selected = article;
        // The list is reloaded before showPage, so pos is checked against the new list and must
        // lie in 0..size-1 unless the list is empty.
        loadArticles(article);
        showPage(pos);
        // Focus is taken so this widget's key listener receives the paging keys right away.
        forceFocus();
    }

    @Override
    protected int getContentHeight() {
        return parent.getBounds().height;
    }

    @Override
    protected int getContentWidth() {
        return parent.getBounds().width;
    }

    private void loadArticles(Indexer article) {
        // Clearing first means a missing document leaves an empty list, which showPage renders as
        // a blank page.
        articles.clear();

        Reader book = reader.getDocument();
        if (book == null) {
            return;
        }
        ElementFilter filter =
            book.getToc().getElementFilter();
        try {
            // visitWord gives the first article under the given element and visitLine steps to the
            // next one until it returns null; on IOException the articles collected so far are
            // kept.
            Indexer articleIt = filter.visitWord(article);
            while ( articleIt != null) {
               articles.add(articleIt);
               articleIt  = filter.visitLine(articleIt);
            }
        } catch (IOException exception) {
            log.log(Level.SEVERE, "error while creating article list", exception);
        }
    }

    /**
     * Shows up to 6 articles at a time.
     * 
     * articles 0-5 will be displayed if i = 4
     */
    public void showPage(int i) {
        // With no articles, any previous page and its label are removed and no range check is
        // made, so every index is accepted here.
        if (articles.isEmpty()) {
            // nothing to show: clear the old page.
            for (PaintPanel item : items) {
                item.dispose();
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

        if ((i < 0) || (i >= articles.size())) {
            throw new IllegalArgumentException("the " + i + " should be between 0 to "
                                                                + (articles.size() - 1));
        }

        // removing the old articles.
        for (PaintPanel item : items) {
            item.dispose();
        }
        items.clear();

        // 6 articles per page.
        int pageNum = (i) / 6;
        int start = pageNum * 6;
        pageStart = start;

        // Each article adds three panels (rule, card, rule), so items holds at most 18 entries.
        for (int it = 0; (it < 6) && ((it + start) < articles.size()); it++) {
            Indexer article = articles.get(it + start);

            // row.
            RuleView rule = new RuleView(this);
            rule.setLayoutData("wrap");
            items.add(rule);

            // article.
            ArticleCardWidget card = createArticleCard(article);
            // Cards take keyboard focus themselves, so they need the paging listener too.
            card.addKeyListener(keyHandler);
            items.add(card);
            
            // row.
            rule = new RuleView(this);
            rule.setLayoutData("wrap");
            items.add(rule);
        }
        // the page count should be computed based off how many articles there is.
        if (pageLabel != null) {
            pageLabel.dispose();
        }
        
        // The label is only created when the articles do not fit on one page; for example 13
        // articles give totalPages = 12 / 6 + 1 = 3, and i = 7 gives currPage 2.
        if (6 < articles.size()) {
            int currPage = i / 6 + 1;
            int totalPages = (articles.size() - 1) / 6 + 1;
            String text = "Page " + currPage + " of " + totalPages;
            pageLabel = new TextPanel(this, SWT.NONE, text,
                    FontFactory.createStyledFont(reader.fonts, "serif",
                            2, true, false)) {

                @Override
                protected void drawContent(Canvas2 graphics) {
                    // draw the upper rule.
                    graphics.drawLine(0, 0, getContentWidth(), 0);
                    super.drawContent(graphics);
                }

                @Override
                protected int getContentWidth() {
                    return parent.getBounds().width;
                }
            };
            // An absolute "pos" constraint takes the label out of the flow and places its top at
            // the widget height minus the label height, so it sits on the bottom edge.
            String constraints = " pos 0 " + (getContentHeight() - pageLabel.getContentHeight());
            pageLabel.setLayoutData(constraints);
        }
        
        layout();
        pack();
        redraw();
    }

    /**
     * Builds the author line by upper-casing each name and joining with ", ", then turning the
     * last comma into " &": ["a", "b", "c"] becomes "A, B & C", and a single name stays as it is.
     * The description is the first "description" entry, or empty when there is none.
     */
    private ArticleCardWidget createArticleCard(Indexer article) {
        // author
        String author = "";
        String[] authorNames = article.getMetadata("author");
        if (authorNames != null && authorNames.length > 0) {
            StringBuilder authors = new StringBuilder();
            int index = 0;
            for (String articleAuthor : authorNames) {
                if (index > 0) {
                    authors.append(", ");
                }
                authors.append(articleAuthor.toUpperCase());
                index++;
            }
            int lastIndexOfComma = authors.lastIndexOf(",");
            if (lastIndexOfComma != -1) {
                authors.replace(lastIndexOfComma, lastIndexOfComma + 1, " &");
            }
            author = authors.toString();
        }

        // description
        String description = "";
        if (article.getMetadata("description") != null &&
            (article.getMetadata("description")).length > 0) {
            String[] descriptions = article.getMetadata("description");
            if (descriptions != null && descriptions.length > 0) {
                description = descriptions[0];
            }
        }

        ArticleCardWidget card = new ArticleCardWidget(this, article, author, description);
        card.setLayoutData("wrap");
        return card;
    }

    public void openLocation(int fileLocation) {
        // Request 16 carries the file location under "FileLocKey".
        reader.executeCommandWithArgs(16, 
                DialogUtils.createSingletonMap("FileLocKey", fileLocation));
    }

    /**
     * PageKeyListener forwards a mapped key only when this returns true.
     */
    @Override
    public boolean handlesRequest(int command) {
        switch (command) {
            case 2:
            case 7:
            case 8:
                return true;
            default:
                return false;
        }
    }

    /**
     * Adds six, then clamps to the last index; showPage then rounds down to a page start. With 14
     * articles and pageStart 12, the sum 18 is clamped to 13, and showPage(13) redraws the page
     * starting at 12.
     */
    public void nextPage() {
        // add more checks to see if we are at the last page.
        pageStart += 6;
        int lastIndex = articles.size() - 1;
        if (pageStart > lastIndex) {
            pageStart = lastIndex;
        }
        showPage(pageStart);
    }

    /**
     * Clamped at 0, so on the first page this just redraws that page.
     */
    public void previousPage() {
        pageStart -= 6;
        pageStart = pageStart < 0 ? 0 : pageStart;
        showPage(pageStart);
    }

    public void handleRequest(int command) {
        switch (command) {
            case 7:
                nextPage();
                break;
                
            case 8:
                previousPage();
                break;
                
            default:
                throw new IllegalArgumentException("unsupported requestId " + command);
        }
    }

    /**
     * Returns null until showArticleAt has run, or after clearSelection.
     */
    @Override
    public Locatable getLocatable() {
        if (selected == null) {
            return null;
        }

        return new ArticleListState(this, DialogUtils.getBook(reader), selected,
                                           pageStart);
    }

    public void clearSelection() {
        selected = null;
        // getLocatable returns null after this until showArticleAt sets a selection again.
        pageStart = -1;
    }

    @Override
    public void setLocatable(Locatable state) {
        // Only states built by getLocatable are accepted; restoring reloads the list from the
        // current document rather than reusing stored panels.
        if (!(state instanceof ArticleListState)) {
            throw new IllegalArgumentException("restoreState argument is not of type " +
                                               ArticleListState.class);
        }
        ArticleListState articleState = (ArticleListState) state;
        showArticleAt(articleState.article, articleState.position);
    }
}
