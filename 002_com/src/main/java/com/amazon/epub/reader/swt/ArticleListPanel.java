package com.amazon.epub.reader.swt;

import com.amazon.epub.reader.position.AbstractPosition;
import com.amazon.epub.reader.history.HistoryItem;
import com.amazon.epub.reader.history.HistoryPosition;
import com.amazon.epub.reader.swt.support.FontFactory;
import com.amazon.epub.reader.swt.support.SwtUtils;
import com.amazon.dalvilix.common.reader.BookInfo;
import com.amazon.dalvilix.common.reader.ReaderView;
import com.dalvilix.amazon.system.drawing.Canvas2;
import com.dalvilix.layout.ContentSource;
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
 * Class to manage creation and behaviour of panel showing list of articles.
 */
public class ArticleListPanel extends PaintedComposite implements HistoryPosition, CommandFilter
{
    /** Number of articles shown on a single page. */
    private static final int ARTICLES_PER_PAGE = 6;

    /** Logger for this class. */
    final Logger logger = Logger.getLogger( getClass().getName() );

    /** A reference to the viewer maintaining this panel. */
    final ReaderViewComposite reader;

    /** The list of articles to show on a single page of this panel. */
    List<PaintedComposite> items;

    /** All articles currently loaded in this composite's context. */
    List<Indexer> articles;

    /** Label displaying page information. */
    TextLabel pageLabel;

    /** First article on the currently shown page. */
    int firstArticleIndex;

    /** The article this panel is currently examining. */
    Indexer selectedArticle;

    /** The key handling logic to convert catch key presses and translate them into navigation commands. */
    final ShortcutKeyListener keyHandler;

    /**
     * Create a new instance.
     * @param parent parent component to place this panel into.
     * @param reader reader backing this instance.
     */
    public ArticleListPanel( Composite parent, ReaderViewComposite reader )
    {
        super( parent, SWT.NONE );

        this.reader = reader;

        // hidemode 3 makes hidden children take up no space in the layout.
        setLayout( new MigLayout( "novisualpadding, gap 0 0, ins 20 0 10 0, hidemode 3 " ) );
        items = new ArrayList<PaintedComposite>();
        articles = new ArrayList<Indexer>();
        firstArticleIndex = 0;

        keyHandler = new ShortcutKeyListener( reader, this );
        addKeyListener( keyHandler );
    }

    public void selectArticle( Indexer article, int articleIndex )
    {
        selectedArticle = article;
        // Articles must be loaded before showPage runs, because it checks the index against the
        // loaded list.
        loadArticles( article );
        showPage( articleIndex );
        forceFocus();
    }

    @Override
    protected int getHeight()
    {
        // Size comes from the parent, so the panel fills whatever area its parent has.
        return parent.getBounds().height;
    }

    @Override
    protected int getWidth()
    {
        return parent.getBounds().width;
    }

    /**
     * Load the articles of the given collection, starting with its first entry.
     * @param article collection to fetch articles from.
     */
    private void loadArticles( Indexer article )
    {
        // Cleared first so a missing view or an IOException leaves the list empty rather than
        // stale.
        articles.clear();

        ReaderView viewer = reader.getCurrentBookView();
        if (viewer == null) {
            // nothing to do, just get out.
            return;
        }

        ContentSource content = viewer.getToc().getMobi7Content();

        try {
            // The list starts at the entry transform returns for the collection and follows
            // normalize until it returns null.
            Indexer toFollow = content.transform( article );

            while (toFollow != null) {
                articles.add( toFollow );
                toFollow = content.normalize( toFollow );
            }

        }
        catch (IOException e) {
            // On error, any articles added before the failure stay in the list.
            logger.log( Level.SEVERE, "error while creating article list", e );
        }

    }

    /**
     * Show a specific page containing articles in this collection. This method requires elements to be already load
     * and associated with the collection.
     * @see #selectArticle(Indexer, int)
     * @param articleIndex index of an article on the page to show; must be within range of articles.
     */
    public void showPage( int articleIndex )
    {
        if (articles.isEmpty()) {
            // nothing to show: clear the old page.
            for (PaintedComposite item : items) {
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

        // articleIndex is rounded down to the start of its page below.
        if (articleIndex < 0 || articleIndex >= articles.size()) {
            throw new IllegalArgumentException( "the " + articleIndex + " should be between 0 to "
                                                + (articles.size() - 1) );
        }

        // Rows from the previous page are disposed before the new ones are built.
        for (PaintedComposite item : items) {
            item.dispose();
        }
        items.clear();

        // Rounds down to a multiple of six, e.g. index 8 gives pageStart 6.
        int pageStart = (articleIndex / ARTICLES_PER_PAGE) * ARTICLES_PER_PAGE;
        firstArticleIndex = pageStart;

        // Each article row sits between two spacers, so a page holds at most 18 children.
        for (int ii = 0; ii < ARTICLES_PER_PAGE && ii + pageStart < articles.size(); ii++) {
            final Indexer article = articles.get( ii + pageStart );

            LinePanel spacer = new LinePanel( this );
            spacer.setLayoutData( "wrap" );
            items.add( spacer );

            final SnippetRow entry = createArticleEntry( article );
            entry.addKeyListener( keyHandler );
            items.add( entry );

            spacer = new LinePanel( this );
            spacer.setLayoutData( "wrap" );
            items.add( spacer );
        }

        if (pageLabel != null) {
            pageLabel.dispose();
        }

        // The page label appears only when there is more than one page; e.g. 13 articles give 3
        // pages.
        if (ARTICLES_PER_PAGE < articles.size()) {
            final int currentPage = (articleIndex / ARTICLES_PER_PAGE) + 1;
            final int totalPages = ((articles.size() - 1) / ARTICLES_PER_PAGE) + 1;
            final String pageTitle = "Page " + currentPage + " of " + totalPages;
            pageLabel = new TextLabel( this, SWT.NONE, pageTitle, FontFactory.createFont( reader.fontFactory, "serif", 2, true, false ) ){
                @Override
                protected void drawContent( Canvas2 gc )
                {
                    // The rectangle is zero pixels high.
                    gc.fillRect( 0, 0, getWidth(), 0 );
                    super.drawContent( gc );
                }
                @Override
                protected int getWidth()
                {
                    return parent.getBounds().width;
                }
            };
            // Absolute position puts the label at the bottom of the panel.
            pageLabel.setLayoutData( " pos 0 " + (getHeight() - pageLabel.getHeight()) );
        }

        layout();
        pack();
        redraw();
    }

    /**
     * Create a source snippet row from a given article.
     * @param article article to create representing row from.
     */
    private SnippetRow createArticleEntry( Indexer article )
    {
        String author = "";
        String description = "";

        // Authors are uppercased and joined with commas, and the last comma becomes " &", e.g. "A,
        // B & C".
        String[] meta = article.lookupStrings( "author" );
        if (meta != null && meta.length > 0) {
            StringBuilder buf = new StringBuilder();
            for (int ii = 0, length = meta.length; ii < length; ii++) {
                if (ii > 0) {
                    buf.append( ", " );
                }
                buf.append( meta[ii].toUpperCase() );
            }
            // replace last ',' with ' &'
            final int ii = buf.lastIndexOf( "," );
            if (ii != -1) {
                buf.replace( ii, ii + 1, " &" );
            }
            author = buf.toString();
        }
        // Only the first description string is used.
        if (article.lookupStrings( "description" ) != null && article.lookupStrings( "description" ).length > 0) {
            meta = article.lookupStrings( "description" );
            if (meta != null && meta.length > 0) {
                description = meta[0];
            }
        }

        SnippetRow entry = new SnippetRow( this, article, author, description );
        entry.setLayoutData( "wrap" );
        return entry;
    }

    /**
     * Handle article selection.
     * @param location location of the article to focus on.
     */
    public void openArticle( int location )
    {
        // Request 16 carries the location under the key "FileLocKey".
        reader.handleRequest( 16, SwtUtils.singletonMap( "FileLocKey", Integer.valueOf( location ) ) );
    }

    public boolean acceptsCommand( int requestType )
    {
        // 7 and 8 are the next and previous page requests
        switch (requestType) {
            // Request 2 is reported as supported, but handleRequest throws for it.
            case 2:
            case 7:
            case 8:
                return true;
            default:
                return false;
        }
    }

    /**
     * Load the next page full of articles if the next page contains any articles. Otherwise, stay where you are.
     */
    public void nextPage()
    {
        // Past the end, the index is clamped to the last article, and showPage then shows the
        // final page again.
        firstArticleIndex += ARTICLES_PER_PAGE;
        // With no articles maxIndex is -1; showPage returns early on an empty list, so the -1
        // never reaches the range check.
        int maxIndex = articles.size() - 1;

        if (firstArticleIndex > maxIndex) {
            firstArticleIndex = maxIndex;
        }

        showPage( firstArticleIndex );
    }

    /**
     * Load the previous page full of articles if the previous page contains any articles. Otherwise, stay where you
     * are.
     */
    public void previousPage()
    {
        firstArticleIndex -= ARTICLES_PER_PAGE;
        // Clamped at zero so the first page is shown again rather than raising an exception.
        firstArticleIndex = firstArticleIndex < 0 ? 0 : firstArticleIndex;
        showPage( firstArticleIndex );
    }

    public void handleRequest( int requestType )
    {
        switch (requestType) {
            case 7: {
                nextPage();
                break;
            }
            case 8: {
                previousPage();
                break;
            }
            default:
                throw new IllegalArgumentException( "unsupported requestId " + requestType );
        }

    }

    public HistoryItem getCurrent()
    {
        return selectedArticle == null ? null : new ArticleListState( this, SwtUtils.getBookInfo( reader ),
                selectedArticle, firstArticleIndex );
    }

    public void clearState()
    {
        selectedArticle = null;
        // -1 marks that no page is shown; saveState returns null while no article is selected.
        firstArticleIndex = -1;
    }

    public void setCurrent(HistoryItem state)
    {
        // Any other position type is rejected with IllegalArgumentException.
        if (!(state instanceof ArticleListState)) {
            throw new IllegalArgumentException( "restoreState argument is not of type " + ArticleListState.class );
        }

        ArticleListState articleState = (ArticleListState) state;

        selectArticle( articleState.article, articleState.firstArticleIndex );
    }

    /**
     * A position encapsulation for article view state.
     */
    static class ArticleListState extends AbstractPosition
    {
        /** Article this position points to. */
        final Indexer article;

        /** index of the first article on the page this position points at. */
        final int firstArticleIndex;

        public ArticleListState(HistoryPosition source, BookInfo book, Indexer article, int firstArticleIndex )
        {
            super( source, book );

            this.article = article;
            this.firstArticleIndex = firstArticleIndex;
        }

        @Override
        public boolean equals( Object obj )
        {
            if (!super.equals( obj )) {
                return false;
            }

            if (!(obj instanceof ArticleListState)) {
                return false;
            }

            ArticleListState other = (ArticleListState) obj;

            // Articles are compared by getCount only, not by identity.
            if (article != null) {
                if (other.article == null) {
                    return false;
                }
                else if (article.getCount() != other.article.getCount()) {
                    return false;
                }
            }
            else if (other.article != null) {
                return false;
            }

            if (firstArticleIndex != other.firstArticleIndex) {
                return false;
            }

            return true;
        }
    }
}
