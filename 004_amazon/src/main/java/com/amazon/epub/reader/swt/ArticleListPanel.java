package com.amazon.epub.reader.swt;

import com.amazon.epub.reader.history.AbstractHistoryItem;
import com.amazon.epub.reader.history.HistoryItem;
import com.amazon.epub.reader.history.HistoryPosition;
import com.amazon.epub.reader.swt.util.FontSelector;
import com.amazon.epub.reader.swt.util.SwtUtils;
import com.amazon.kindlepreview.common.reader.BookReader;
import com.amazon.kindlepreview.common.reader.TocNodeWrapper;
import com.dalvilix.amazon.system.drawing.Canvas2;
import com.dalvilix.layout.Indexer;
import com.dalvilix.book.mobi.ncx.model.NcxView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.miginfocom.swt.MigLayout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * A panel to display the list of articles of a particular section.
 */
public class ArticleListPanel extends PaintedComposite implements HistoryPosition, NavigationRequestHandler{

	final Logger logger2 = Logger.getLogger(getClass().getName());
	
    /**
     * The composite which holds this ArticleListPanel. This ArticleListPanel is
     * one of several widgets owned by that host.
     */
    final PreviewerComposite host;

    /**
     * Keeps the list of painted components that belongs to this
     * ArticleListPanel.
     */
    List<PaintedComposite> pageItems;

    /**
     * Keeps the list of the current articles.
     */
    List<Indexer> articles;

    /**
     * Keeps the reference to the page label for this ArticleListPanel.
     */
    PageLabel pageLabel;

    /**
     * The index of the first article on the current page.
     */
    int firstIndex;

    /**
     * The section associated with the current displayed list of
     * articles.
     */
    Indexer selectedArticle;

    /**
     * Handles keyboard input for items in this ArticleListPanel.
     */
    final NavigationKeyHandler keyHandler;

    /**
     * Contructs a ArticleListPanel.
     *
     * @param parent  parent composite.
     * @param host    the host of this ArticleListPanel.
     */
    public ArticleListPanel(Composite parent, PreviewerComposite host) {
        // Layout rows come from "wrap" layout data on each item; hidemode 3 lets hidden items take
        // no space.
        super(parent, SWT.NONE);

        this.host = host;
        setLayout(new MigLayout("novisualpadding, gap 0 0, ins 20 0 10 0, hidemode 3 "));        
        pageItems = new ArrayList();
        articles = new ArrayList();
        firstIndex = 0;
        keyHandler = new NavigationKeyHandler(host, this);
        addKeyListener(keyHandler);
    }

    /**
     * Given a section, clears the current list of articles, load the new
     * ones using <code>loadArticles</code> and then displays
     * the appropriated page using <code>showPage</code>.
     *
     * @param section The new selected section
     * @param index   The index of the article to show.
     */
    public void selectArticle(Indexer section, int index) {
        this.selectedArticle = section;
        loadArticles(section);
        showPage(index);

        // force the focus to this ArticleListPanel
        forceFocus();
    }

    @Override
    protected int getHeight() {
        // Size follows the parent composite rather than this widget's own bounds.
        return parentComposite.getBounds().height;
    }

    @Override
    protected int getWidth() {
        return parentComposite.getBounds().width;
    }

    /**
     * Given a section, load all its articles and keep
     * a list of them <code>articles</code>.
     *
     * @param section the selected section.
     */
    private void loadArticles(Indexer section) {
        // The list is cleared before the reader check, so with no reader the panel shows nothing.
        articles.clear();
        
        BookReader reader = host.getBookReader();
        if(reader == null) {
        	return;
        }
        
        NcxView docView = reader.getToc().getNcxView();
		// On a read error the articles gathered so far stay in the list and are still shown.
		try {
			Indexer art = docView.getFirstChild(section);
			while (art != null) {
                articles.add(art);
                art = docView.getNextSibling(art);
			}
		} catch (IOException e) {
			logger2.log(Level.SEVERE,"error while creating article list",e);
		}
    }

    /**
     * Shows the page of 6 articles that contains the article having the
     * specified index. When the index is out of bounds, an
     * IllegalArgumentException is raised.
     *
     * @param index The zerobased index of the article to be displayed in this
     *              panel.
     */
    public void showPage(int index) {

        // if the artile list is empty, clear the old page and stop here
        // because there is nothing to show yet.
        if (articles.isEmpty()) {
            for (PaintedComposite pageItem : pageItems) {
                pageItem.dispose();
            }
            pageItems.clear();
            if (null != pageLabel) {
                pageLabel.dispose();
                pageLabel = null;
            }
            layout();
            redraw();
            return;
        }

        // Only reached with a non-empty list, so an empty list never throws.
        if (index < 0 || index >= articles.size()) {
            throw new IllegalArgumentException("the " + index + " should be "
                                               + "between 0 to " +
                                               (articles.size() - 1));
        }

        // first removes the existing page items.
        for (PaintedComposite pageItem : pageItems) {
            pageItem.dispose();
        }

        // clears the list of page items.
        pageItems.clear();

        // find out which page the specified index is at.
        // initialize the index of the first article of the
        // current page, the 6 articles
        // starting from index 0 are in the 1st page.
        // from index 6 are in the 2nd page.
        int pageStart = (index / 6) * 6;
        firstIndex = pageStart;

        // The last page may hold fewer than 6 entries, e.g. 14 articles leave 2 on page 3.
        for (int j = 0; j < 6 && j + pageStart < articles.size(); j++) {

            Indexer article = articles.get(j + pageStart);

            // create the dash line to work as the divider for each article
            LinePanel line = new LinePanel(this);
            line.setLayoutData("wrap");
            pageItems.add(line);

            // add an article entry.
            ArticleEntry entry = createArticleEntry(article);

            // keyHandler handles the keyboard when the
            // focus is on this entry.
            entry.addKeyListener(keyHandler);
            pageItems.add(entry);

            // create another dash line
            LinePanel line2 = new LinePanel(this);
            line2.setLayoutData("wrap");
            pageItems.add(line2);
        }

        // clear the page number label.
        if (null != pageLabel) {
            pageLabel.dispose();
        }

        // only paginate when there is more than one page.
        if (6 < articles.size()) {

            // means more than one page; add a paginator.
            int currentPage = index / 6 + 1;
            StringBuilder pg = new StringBuilder();
            pg.append("Page ");
            pg.append(currentPage);
            pg.append(" of ");
            // Page count rounds up, e.g. 13 articles give (12 / 6) + 1 = 3 pages.
            pg.append(((articles.size() - 1) / 6) + 1);
            String pageNumbers = pg.toString();

            // set the paginator at the bottom of the panel.
            pageLabel =
                new PageLabel(this, SWT.NONE, pageNumbers,
                              FontSelector.selectBySizeIndex(host.fontEngine,
                                                             "serif", 2, true,
                                                             false)) {
                        @Override
                        protected void draw(Canvas2 gc) {
                            gc.setBounds(0, 0, getWidth(), 0);
                            super.draw(gc);
                        }

                        @Override
                        protected int getWidth() {
                            return parentComposite.getBounds().width;
                        }
                    };

            // Pins the label to the bottom of the panel by placing it at panel height minus label
            // height.
            pageLabel.setLayoutData(" pos 0 " +
                                    ((getHeight() -  pageLabel.getHeight())));
        }

        // re-layout this articlelist composite to re-position
        // the page items appropriately.
        layout();
        // Relayout runs after all old items are disposed and the new ones created, so items are
        // positioned fresh.
        pack();
        redraw();
    }

    /**
     * Creates an article entry from the specified article.
     *
     * @param article  the article.
     *
     * @return an article entry.
     */
    private ArticleEntry createArticleEntry(Indexer article) {

    	String authors = "";
    	String description = "";
    	
        // make it all uppercase and comma as separator.
        String[] authorArray = article.getMetadata("author");
        if (authorArray != null && authorArray.length > 0) {
            int count = 0;
            StringBuilder builder = new StringBuilder();
            for (String s : authorArray) {
                if (count++ > 0) {
                    builder.append(", ");
                }
                builder.append(s.toUpperCase());
            }

            // now need to replace the last comma
            // with '&'
            int lastOccurance = builder.lastIndexOf(",");
            if (lastOccurance != -1) {
                builder.replace(lastOccurance, lastOccurance + 1, " &");
            }

            authors = builder.toString();
        }
        // Plain summary is the first description element (if there is many of them).
        if (article.getMetadata("description") != null &&
                article.getMetadata("description").length > 0) {
            String[] descriptionArray = article.getMetadata("description");
            if (descriptionArray != null && descriptionArray.length > 0) {
                description = descriptionArray[0];
            }
        }
        ArticleEntry entry =
            new ArticleEntry(this, article, authors, description);
        entry.setLayoutData("wrap");
        return entry;
    }

    /**
     * Requests navigation to the specified location.
     *
     * @param location The location of the article.
     */
    public void openLocation(int location) {
    	// Location is passed under the "FileLocKey" entry of the request map.
    	host.handleRequest(16,
                          SwtUtils.mapOf("FileLocKey", location));
    }

    @Override
    public boolean isNavigationRequest(int requestId) {
        switch (requestId) {
        case 2:
        case 7:
        case 8:
            return true;
        }
        return false;
    }

    public void nextPage() {
        firstIndex += 6;
        int last = articles.size() - 1;
        if (firstIndex > last) {
            // Clamped to the last article so showPage never gets an out-of-range index; showPage
            // then rounds it down to its page start.
            firstIndex = last;
        }
        showPage(firstIndex);
    }

    public void previousPage() {
        firstIndex -= 6;
        // Clamped at 0; showPage rounds to the page start, so from page 1 this redisplays page 1.
        firstIndex = firstIndex < 0 ? 0 : firstIndex;        
        showPage(firstIndex);
    }

    @Override
    public void handleRequest(int requestId) {
        switch (requestId) {
        case 7:
            nextPage();
            break;
        case 8:
            previousPage();
            break;
        default:
            throw new IllegalArgumentException("unsupported requestId " +
                                               requestId);
        }
    }

	@Override
	public HistoryItem getCurrent() {
		if(selectedArticle == null) {
			return null;
		}
		return new ArticleListState(this, SwtUtils.getBookFrom(host), selectedArticle, firstIndex);
	}

	@Override
	public void clearState() {
		selectedArticle = null;
		// -1 marks no current page; it is overwritten by the next showPage.
		firstIndex = -1;
	}

	@Override
	public void setCurrent(HistoryItem item) {
		if(item instanceof ArticleListState) {
			ArticleListState als = (ArticleListState)item;
			selectArticle(als.article, als.index);
		} else {
			throw new IllegalArgumentException("restoreState argument is not of type " + ArticleListState.class);
		}
	}
	
	 /**
     * Stores the state of this ArticleListPanel.
     */
    static class ArticleListState extends AbstractHistoryItem {

        final Indexer article;
        final int index;

        public ArticleListState(HistoryPosition frame, TocNodeWrapper section,
                                Indexer article, int index) {
        	super(frame, section);
            this.article = article;
            this.index = index;
        }

        /**
         * Articles compare by location, not identity; a null article only equals another null
         * article.
         */
        @Override
        public boolean equals(Object that) {
        	if(!super.equals(that)) {
        		return false;
        	}
        	if(!(that instanceof ArticleListState)) {
        		return false;
        	}
        	ArticleListState as = (ArticleListState)that;
        	if(this.article != null) {
        		if(as.article == null) {
        			return false;
        		} else if(this.article.getLocation() != as.article.getLocation()) {
        			return false;
        		}
        	} else if(as.article != null) {
        		return false;
        	} 
        	if(this.index != as.index) {
        		return false;
        	}
        	return true;
        }
    }
}
