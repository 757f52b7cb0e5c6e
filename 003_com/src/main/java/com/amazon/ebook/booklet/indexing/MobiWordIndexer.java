/*
 * Feeds words from a Mobi book to the indexer by running a book search that reports each result
 * through a listener. Each result is put into a buffer as an Indexer.WordEntry, and the iterator
 * returned by iterateWords reads from that buffer. The search session writes to the buffer and the
 * caller's thread reads it, linked by the shared aborted and workerThread fields. A null in the
 * buffer marks the end, and a queued exception is rethrown by hasNext. getIndexOffsets opens a
 * renderer with stub fonts and no bitmaps, reads table-of-contents positions, returns them sorted
 * and distinct, then releases the renderer.
 */
package com.amazon.ebook.booklet.indexing;

import com.dalvilix.amazon.system.text.TextMetrics;
import com.dalvilix.amazon.system.drawing.ImageFactory;
import com.dalvilix.amazon.system.drawing.Surface;
import com.dalvilix.amazon.system.drawing.Bitmap;
import com.dalvilix.amazon.system.drawing.Size;
import com.dalvilix.amazon.system.drawing.FontFactory;
import com.dalvilix.amazon.system.drawing.Font2;
import com.dalvilix.engine.format.pdb.BookStore;
import com.dalvilix.pagination.BookController;
import com.dalvilix.pagination.BookMetadata;
import com.dalvilix.pagination.BookSearch;
import com.dalvilix.pagination.BookSearcher;
import com.dalvilix.pagination.ElementFilter;
import com.dalvilix.layout.BookFormatException;
import com.dalvilix.pagination.SearchListener;
import com.dalvilix.pagination.SearchResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Extracts the words from a Mobi book for indexing.
 * Subclasses supply the book source and the render settings.
 */
public abstract class MobiWordIndexer extends WordSource
{
    /**
     * Consumer side of one search session: hasNext peeks the buffer head without removing it, and
     * next then takes that same item.
     */
    private class WordIterator implements
            Iterator
    {

        @Override
        protected void finalize()
                throws Throwable
        {
            // Stops a still-running search when an iterator is collected without close having
            // cancelled it.
            cancel();
            super.finalize();
        }

        void cancel()
        {
            // Clearing iteration after stopping means close and finalize can both call cancel, but
            // the session is stopped only once.
            if ( iteration != null )
            {
                iteration.stop();
                iteration = null;
            }
        }

        public WordIterator(
                int _search_start_position )
        {
            try
            {
                // The search begins at the caller's start position and reports every result to
                // listener, which fills the buffer.
                iteration =
                        getLayout().searchBook(
                                -925734284,
                                listener,
                                _search_start_position,
                                -1,
                                getBookItem(),
                                getRenderSettings(),
                                new DefaultFontFactory(), 250, 350 );
            }
            catch ( BookFormatException bie )
            {
                // The exception itself is queued so the first hasNext rethrows it instead of
                // waiting on an empty buffer. Because iteration stays null and no worker was
                // recorded, the retry loop in hasNext does not run and the failure surfaces at
                // once.
                Indexer.logError( "Error starting Mobi word iterator.", bie );
                try
                {
                    buffer.put( bie, 30000 );
                }
                catch ( Exception e )
                {
                    // A failure to queue the error is wrapped unchecked, since the constructor
                    // declares no checked exceptions.
                    throw new RuntimeException( e );
                }
            }
        }

        @Override
        public void remove()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean hasNext()
        {
            Object next = null;
            // aborted is set by the listener after an abort or a search error, so no more words
            // are read.
            if ( aborted ) throw new RuntimeException( "Unknown error in Mobi word iterator" );
            try
            {
                next = buffer.peek( 1000 );
                if ( next instanceof Exception )
                    throw (Exception) next;
            }

            /* try again until worker thread quits */
            catch ( Exception e )
            {
                // After a timeout or a queued exception, this retries while the worker is still
                // alive, or not yet recorded while the search session exists, up to 60 more
                // one-second peeks, about a minute. Otherwise it fails at once.
                for ( int i = 0; ( workerThread == null ? iteration != null : workerThread.isAlive() )
                        && ( i < 60 ); i++ )
                {
                    try
                    {
                        return buffer.peek( 1000 ) != null;
                    }
                    catch ( Exception e2 )
                    {
                    }
                }
                throw new RuntimeException( "Unknown error in Mobi word iterator" );
            }
            // A null head is the end marker queued by onComplete.
            return next != null;
        }

        @Override
        public Object next()
        {
            if ( aborted ) throw new RuntimeException( "Unknown error in Mobi word iterator" );
            try
            {
                // Takes the item hasNext peeked. After the end marker this returns null.
                return buffer.take( 30000 );
            }
            catch ( Exception e )
            {
                throw new RuntimeException( e );
            }
        }

        /**
         * Created with 200; the listener's 30000 timeout on put limits how long the search waits
         * for the reader to drain it.
         */
        BlockingBuffer buffer =
                new BlockingBuffer(
                        200 );
        /**
         * Recorded by the first onResult call. Until then, the retry loop in hasNext judges
         * liveness by whether a search session exists.
         */
        Thread workerThread = null;
        /**
         * Also returned by the listener's isCancelled, so setting it stops the search as well as
         * the reader.
         */
        boolean aborted = false;
        BookSearch.Session iteration = null;
        private SearchListener listener =
                new SearchListener()
                {
                    int count = 0;

                    @Override
                    public void onProgress( int i,
                            int _total )
                    {
                        // progress is not tracked
                    }

                    @Override
                    public void onPage( int i )
                    {
                        // page not needed for this iterator
                    }

                    @Override
                    public boolean isCancelled()
                    {
                        // if true, abort
                        return aborted;
                    }

                    @Override
                    public void onResult( SearchResult result )
                    {
                        try
                        {
                            // The first result records the thread delivering results and lowers
                            // its priority. Later results skip this step.
                            if ( workerThread == null ) // executed by worker thread
                            {
                                workerThread = Thread.currentThread();
                                workerThread.setPriority( Thread.MIN_PRIORITY );
                            }
                            // Each entry pairs the result's end position with its text.
                            buffer.put( new Indexer.WordEntry(
                                    result.getEndPositionValue(),
                                    result.getText() ), 30000 );
                            // The controller is consulted only on every 50th result (the 50th,
                            // 100th and so on), not on each one.
                            if ( ( ++count % 50 ) == 0 ) Indexer.getController().checkAbort();
                        }
                        catch ( Indexer.AbortException abe )
                        {
                            // An abort is logged as a warning and not rethrown. Setting aborted
                            // cancels the search, and the reader's next hasNext or next throws.
                            Indexer.logWarning( "Aborting Mobi word iteration thread.", abe );
                            aborted = true; // end iteration
                        }
                        catch ( Throwable e )
                        {
                            // Other failures are logged when the controller asks, then rethrown
                            // into the search after the iteration is marked aborted.
                            if ( Indexer.getController().shouldLogErrors() )
                            {
                                Indexer.logError( "Error in Mobi word iteration thread.", e );
                            }
                            aborted = true; // end iteration
                            throw new RuntimeException( e );
                        }
                    }

                    @Override
                    public void onComplete( boolean _successful )
                    {
                        // done - send null to mark the end
                        try
                        {
                            // The null end marker makes hasNext return false. Message 33 is logged
                            // with the number of results delivered.
                            buffer.put( null, 30000 );
                            Indexer.logMessage( 33, new String[]
                            {
                                String.valueOf( count )
                            } );
                        }
                        catch ( Exception e )
                        {
                            if ( Indexer.getController().shouldLogErrors() )
                            {
                                Indexer.logError( "Error in Mobi word iteration thread.", e );
                            }
                        }
                    }
                };
    }

    /** Get the source of the book to scan. */
    public abstract BookStore getBookSource();

    /** Get the rendering settings to be used for scanning the file. */
    public abstract TextMetrics getRenderSettings();

    public MobiWordIndexer(
            String _filename )
    {
        super( _filename );
    }

    @Override
    public Iterator iterateWords(
            int _search_start_position )
    {
        // Closing first stops any earlier session, so only one search fills a buffer at a time.
        close(); // if we were previously iterating, close that iteration
        wordIterator = new WordIterator( _search_start_position );
        return wordIterator;
    }

    @Override
    public void close()
    {
        // Only the search session is stopped. The cached layout, book item and renderer stay for
        // later calls.
        if ( wordIterator != null )
        {
            // shut down abandoned iteration
            wordIterator.cancel();
            wordIterator = null;
        }
        // the layout is kept for the next iteration
    }

    /**
     * Get the shared layout object
     */
    public BookSearcher.SearchContext getLayout()
    {
        // Built on first use from getBookSource and reused by every later iterator.
        if ( _layout == null )
        {
            BookSearcher layout =
                    new BookSearcher( getBookSource() );
            _layout = layout.searchContext;
        }
        return _layout;
    }

    /** Get one shared book metadata object */
    public BookMetadata getBookItem()
    {
        // A format error is logged and null is returned without caching, so the next call tries
        // again. A NullPointerException is logged and rethrown.
        if ( _book_item == null )
        {
            try
            {
                _book_item =
                        new BookMetadata( getFilename(),
                                getBookSource() );
            }
            catch ( NullPointerException npe )
            {
                Indexer.logError( "NullPointerException getting book item for " + getFilename(), npe );
                throw npe;
            }
            catch ( BookFormatException bie )
            {
                Indexer.logError( "InvalidBookException getting book item for " + getFilename(), bie );
                return null;
            }
        }
        return _book_item;
    }

    /** Get the shared renderer, opened on the book item */
    public BookController getRenderer()
    {
        if ( _renderer == null )
        {
            // The renderer is used here only to read the table of contents, so it gets stub fonts
            // and a factory that makes no images.
            _renderer =
                    BookController.create( getBookSource(),
                            new DefaultFontFactory(),
                            new NullBitmapFactory(),
                            getRenderSettings(), null, null, null, null );
            _renderer.view.setSize( 600, 800 );
            try
            {
                _renderer.open( getBookItem(), true );
            }
            catch ( BookFormatException bie )
            {
                // Open failures are rethrown unchecked because this getter declares no checked
                // exceptions.
                throw new RuntimeException( bie );
            }
        }
        return _renderer;
    }

    private void releaseRenderer()
    {
        // Closing and clearing the field makes the next getRenderer call build and open a fresh
        // renderer.
        if ( _renderer != null )
        {
            _renderer.close( false );
            _renderer = null;
        }
    }

    // shared renderer
    private BookController _renderer;

    /**
     * Get the sorted, distinct table of contents offsets
     */
    @Override
    public int[] getIndexOffsets()
    {
        IntList retval =
                new IntList();
        ElementFilter toc =
                getRenderer().getTableOfContents();
        // Without a table of contents the result is an empty array. An IOException during the walk
        // keeps the positions already collected.
        if ( toc != null )
        {
            try
            {
                com.dalvilix.layout.Indexer contents = toc.next();
                while ( contents != null )
                {
                    retval.add( contents.getPosition() );
                    contents = toc.visitElement( contents );
                }
            }
            catch ( IOException ioe )
            {
                Indexer.logWarning( "Error getting Mobi Table of Contents for indexing.", ioe );
            }
        }
        retval.sort(); // sort

        // next make sure none of the array entries is the same
        for ( int idx = 1; idx < retval.size(); )
        {
            // Example: sorted [10, 10, 25]. At idx 1 the two 10s match, so idx 1 is removed and
            // idx stays 1. Now 10 differs from 25, idx becomes 2 and the loop ends with [10, 25].
            if ( retval.get( idx - 1 ) == retval.get( idx ) )
                retval.remove( idx );
            else idx++;
        }

        // The renderer is released on every call, so each call opens a new one.
        releaseRenderer();
        return retval.toArray();
    }

    /**
     * Answers every font request with a new StubFontMetrics, whatever name, size or style is asked
     * for, and describes itself as Serif at size 64.
     */
    public static class DefaultFontFactory implements
        FontFactory
    {
        @Override
        public Font2 createFont( String fontName, int fontSize, boolean bold, boolean italic, boolean underline )
        {
            return new StubFontMetrics();
        }

        @Override
        public String getFamily()
        {
            return "Serif";
        }

        @Override
        public String getStyleName()
        {
            return "Serif";
        }

        @Override
        public int getSize()
        {
            return 64;
        }
    }

    /**
     * Returns null for every surface and image, so layout gets no pixel data.
     */
    private static class NullBitmapFactory implements
        ImageFactory
    {
        @Override
        public Surface createSurface( int width, int height )
        {
            return null;
        }

        @Override
        public Bitmap decodeImage( byte[] data, Size desiredSize, int jpegFlags )
            throws OutOfMemoryError
        {
            return null;
        }

    }

    /**
     * Fixed metrics for a size-64 font: height 76, ascent 51, descent 12 and space width 32. No
     * style is bold, italic or underlined.
     */
    private static class StubFontMetrics implements
            Font2
    {
        @Override
        public int measureChars( char[] ch, int offset, int length )
                throws IllegalArgumentException
        {
            if ( ch == null || length < 0 || offset >= ch.length || offset + length > ch.length )
            {
                // Only a negative length is fatal. A null array or an out-of-range offset is
                // logged as a warning, and the width is still computed from length.
                boolean fatal = length < 0;
                List<String> sa = new ArrayList<>();
                if ( ch == null ) sa.add( "ch is null" );
                if ( length < 0 ) sa.add( "length is " + length );
                if ( ch != null )
                {
                    if ( offset >= ch.length )
                        sa.add( "offset is " + offset + " and ch.length is " + ch.length );
                    if ( offset + length > ch.length )
                        sa.add( "offset is " + offset + ", length is " + length + ", and ch.length is " + ch.length );
                }
                IllegalArgumentException exception = 
                        new IllegalArgumentException( Utils.join( sa.toArray(), "; " ) );
                if ( fatal ) throw exception;
                Indexer.logWarning( "Mobi passed a bad value, but we don't use it.", exception );
            }
            // Each character counts as half the size. For length 5, 64 * 5 / 2 = 160.
            return 64
                    * length / 2;
        }

        @Override
        public int getSpaceWidth()
        {
            return 32;
        }

        @Override
        public int getHeight()
        {
            return 76;
        }

        @Override
        public int getSize()
        {
            return 64;
        }

        @Override
        public int getAscent()
        {
            return 51;
        }

        @Override
        public int getDescent()
        {
            return 12;
        }

        @Override        
        public boolean isBold()
        {
            return false;
        }

        @Override
        public boolean isItalic()
        {
            return false;
        }

        @Override
        public boolean isUnderlined()
        {
            return false;
        }

        @Override        
        public int[] getAvailableSizes()
        {
            return new int[]
            {
                    64
            };
        }

        @Override
        public Font2 deriveStyle( boolean bold,
                boolean italic, boolean underline )
        {
            // Derived styles and sizes return this same object, so the metrics never change.
            return this;
        }

        @Override
        public Font2 deriveSize( int size )
        {
            return this;
        }

        @Override
        public int charWidth( char c ) { return 0; }
        
        @Override
        public int stringWidth( String s ) { return 0; }       
    }


    /**
     * The iteration currently in use: replaced by iterateWords and cancelled by close.
     */
    WordIterator wordIterator = null;
    /**
     * Cached by getLayout. close does not clear it.
     */
    private BookSearcher.SearchContext _layout;
    /**
     * Cached by getBookItem after a successful load. close does not clear it.
     */
    private BookMetadata _book_item;
}
