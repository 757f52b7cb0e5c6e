/*
 * Acts as the indexer's controller through a one-way abort flag: after abort() is called, every
 * checkAbort or checkInterrupt call throws Indexer.AbortException. It never reports itself
 * suspended and always asks for errors to be logged.
 */
package com.amazon.ebook.booklet.indexing;

public class IndexAbortController implements
        Indexer.Controller
{
    private boolean aborted = false;

    public void abort()
    {
        aborted = true;
    }

    @Override
    public void start()
    {
    }

    @Override
    public void checkAbort()
        throws Indexer.AbortException
    {
        if ( aborted )
            throw new Indexer.AbortException( "abort indexing" );
    }

    @Override
    public void checkInterrupt( boolean is_interrupt )
        throws Indexer.AbortException
    {
        checkAbort();
    }

    @Override
    public boolean shouldLogErrors()
    {
        return true;
    }

    @Override
    public boolean isSuspended()
    {
        return false;
    }
}
