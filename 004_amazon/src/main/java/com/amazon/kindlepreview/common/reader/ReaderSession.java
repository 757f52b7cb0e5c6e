/*
 * Wraps one lazily created BookRenderer and answers page queries about a ContentSource through it.
 * Every public query first calls prepare, which creates the renderer on first use, pushes the
 * stored view size, and opens the source only when it differs by reference from the one last
 * opened. A BookFormatException raised while preparing or querying is caught and turned into a
 * fixed fallback: -1, 1, false, null or 0 depending on the method. setViewSize should run before
 * the first query, since the size starts at 0 by 0; close discards the renderer and the remembered
 * source.
 */
package com.amazon.kindlepreview.common.reader;

import com.amazon.dalvilix.common.utils.NullRenderListener;
import com.amazon.dalvilix.common.utils.SystemUtils;
import com.dalvilix.amazon.system.drawing.FontFactory;
import com.dalvilix.amazon.system.drawing.ImageFactory;
import com.dalvilix.engine.core.layout.render.BookRenderer;
import com.dalvilix.engine.core.layout.render.ContentSource;
import com.dalvilix.layout.Indexer;
import com.dalvilix.engine.core.layout.render.PageInfo;
import com.dalvilix.layout.Annotation;
import com.dalvilix.layout.BookFormatException;
import com.dalvilix.engine.format.pdb.BookStore;

import java.io.IOException;

class ReaderSession {

    private BookRenderer renderer = null;
    private ContentSource currentSource = null;

    private ImageFactory viewArea;
    private FontFactory viewport;

    private int viewWidth = 0;
    private int viewHeight = 0;

    private BookStore loader;

    public ReaderSession(FontFactory viewport, ImageFactory viewArea, BookStore loader) {
        this.viewport = viewport;
        this.viewArea = viewArea;
        this.loader = loader;
    }

    public void setViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    /**
     * The reference check means an equal but distinct ContentSource object is opened again; if
     * open throws, currentSource keeps its old value, so the next call tries to open again.
     */
    private void prepare(ContentSource source) throws BookFormatException {
        if (renderer == null) {
            renderer = BookRenderer.create(loader, viewport, viewArea, new SystemUtils(), new NullRenderListener(), null, null, null);
        }

        renderer.settings.setViewSize(viewWidth, viewHeight);

        if (currentSource != source) {
            renderer.open(source, false);
            renderer.invalidate(false);
            currentSource = source;
        }
    }

    /**
     * Same steps as prepare, except that the font family is set before the view size and before
     * any reopen, so it is already in place when open runs for a new source.
     */
    private void prepareFont(ContentSource source, String fontName) throws BookFormatException {
        if (renderer == null) {
            renderer = BookRenderer.create(loader, viewport, viewArea, new SystemUtils(), new NullRenderListener(), null, null, null);
        }

        renderer.settings.getFontSettings().setFontFamily(fontName);

        renderer.settings.setViewSize(viewWidth, viewHeight);

        if (currentSource != source) {
            renderer.open(source, false);
            renderer.invalidate(false);
            currentSource = source;
        }
    }

    /**
     * Returns -1 when rendering throws; a BookFormatException is swallowed here as in every method
     * below.
     */
    public int drawPage(ContentSource source, Annotation target) {
        try {
            prepare(source);
            renderer.pageView.setTarget(target);
            return renderer.render();
        } catch (BookFormatException re) {
        }
        return -1;
    }

    public int getPageCount(ContentSource source) {
        try {
            prepare(source);
            return renderer.document.getPageCount();
        } catch (BookFormatException re) {
        }
        return 1;
    }

    public boolean isReflowable(ContentSource source) {
        try {
            prepare(source);
            return currentSource.isReflowable();
        } catch (BookFormatException re) {
        }
        return false;
    }

    public PageInfo getPageInfo(ContentSource source) {
        try {
            prepare(source);
            return renderer.getPageInfo();
        } catch (BookFormatException re) {
        }
        return null;
    }

    public boolean isMarked(ContentSource source, int targetPage) {
        try {
            prepare(source);
            // The renderer stays on targetPage after this returns, because the renderer is shared
            // by every query in this session.
            renderer.gotoPage(targetPage);
            return renderer.pageView.isMarked();
        } catch (BookFormatException re) {
        }
        return false;
    }

    public boolean hasBookmark(ContentSource source, int targetPage) {
        try {
            prepare(source);
            renderer.gotoPage(targetPage);
            return renderer.pageView.hasBookmark();
        } catch (BookFormatException re) {
        }
        return false;
    }

    /**
     * Only BookFormatException is caught; an IOException passes to the caller as declared.
     */
    public Indexer getThumbnail(ContentSource source, int targetPage) throws IOException {
        try {
            prepare(source);
            renderer.gotoPage(targetPage);
            return renderer.document.getThumbnail();
        } catch (BookFormatException re) {
        }
        return null;
    }

    public Annotation[] getAnnotations(ContentSource source) {
        try {
            prepare(source);
            return renderer.pageView.getAnnotations();
        } catch (BookFormatException re) {
        }
        return null;
    }

    public int getLayoutCount(ContentSource source) {
        try {
            prepare(source);
            return renderer.getLayoutCount();
        } catch (BookFormatException re) {
        }
        return 0;
    }

    public void applyFont(ContentSource source, String fontName) {
        try {
            prepareFont(source, fontName);
            renderer.settings.getFontSettings().setFontFamily(fontName);
        } catch (BookFormatException re) {
        }
    }

    public void resetCaches(ContentSource source) {
        try {
            prepare(source);
            renderer.settings.resetCaches();
        } catch (BookFormatException re) {
        }
    }

    /**
     * After this, the next query builds a new renderer and, because currentSource is null, opens
     * even the same source object again.
     */
    public void close() {
        if (null != renderer) {
            renderer.dispose();
            renderer = null;
        }
        currentSource = null;
    }

}
