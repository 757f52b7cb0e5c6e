/*
 * Connects a SearchThread to an ElementHandle listener. start stores the listener, end position
 * and direction flag, then creates a SearchThread over the book with this task and starts it.
 * advance, addWord and scrollTo are public callbacks that forward progress, found words and
 * completion to the listener. start must run before any of these, because they use the listener it
 * sets.
 */
package com.dalvilix.layout;

import com.dalvilix.common.util.logging.Log;
import com.dalvilix.huffdic.index.MobiBook;
import com.dalvilix.search.SearchThread;

public class PageSearchTask {

    private final MobiBook session;

    ElementHandle listener;

    private boolean running;
    private PageEngine pageView = null;

    private SearchThread wordReader;

    private int endPosition;

    PageSearchTask(MobiBook session) {
        this.session = session;
    }

    void start(ElementHandle event, int len, boolean flag, int limit, int start, int end) {
        this.listener = event;
        this.endPosition = end;
        this.running = flag;
        this.wordReader = new SearchThread(session, this);
        this.wordReader.startSearch(limit, len, start);

        this.wordReader.start();

    }

    /**
     * When running, the offset is reported as is; otherwise it is counted back from the end, e.g.
     * end 999 and offset 200 report 799. The return value tells the caller whether the listener
     * was aborted.
     */
    public boolean advance(int offset) {
        if (running) {
            listener.setProgress(offset);
        } else {
            Log.logIf(8, endPosition - offset < 0, "bad bad bad");
            listener.setProgress(endPosition - offset);
        }

        return listener.isAborted();
    }

    public void addWord(int flag, int begin, int end, String word) {
        // The position stores the record number for the word's flag and the record number for the
        // story length.
        listener.addWord(new BookPosition(session.getPath(), session.getRecordNumber(flag), session.getRecordNumber(session.header
                .getStoryLength()), flag, begin, end, word));
    }

    /**
     * Without a page view the session is closed here; a negative page finishes the listener with
     * nothing found.
     */
    public void scrollTo(int page, int range) {
        if (pageView != null) {
            pageView.layoutUpdater.update(page - 40, page, range, true, true);
        } else {
            session.close();
        }
        if (page >= 0) {
            listener.finish(true);
        } else {
            listener.finish(false);
        }
    }

}
