/*
 * Lays out the current book's sections as a two-column grid of clickable rows, each a truncated
 * title followed by an article count. The constructor computes the column width, walks the section
 * chain from the book's ElementVisitor, and creates a header and the rows under a MigLayout.
 * Clicking a title sends a file-location request to the PreviewPane, and clicking a count sends a
 * section request. Both go through ItemClickHandler, where a single click first focuses a label
 * and only a click on an already focused label opens it.
 */
package com.amazon.epub.reader.view;

import com.amazon.epub.reader.font.ReaderFont;
import com.amazon.epub.reader.toolbar.FontLoader;
import com.amazon.epub.reader.toolbar.TextTrimmer;
import com.amazon.epub.reader.toolbar.UiUtils;
import com.amazon.epub.reader.wrapper.BookView;
import com.zalratec.core.layout.ElementVisitor;
import com.dalvilix.layout.Indexer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

import net.miginfocom.swt.MigLayout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.widgets.Composite;

/**
 * Simple viewer for an intermediate navigation of the book listing all the
 * sections in it and the articles within them.
 */
public class SectionListView extends BaseWidget {

    /**
     * Dependencies
     */
    final PreviewPane reader;

    /**
     * Parent whose current bounds size this view; they are read on each call rather than cached.
     */
    final Composite container;
    /**
     * The column width WRT key:text columns
     */
    int columnWidth;

    /**
     * The layout is built at once, so the reader must already have a current book.
     */
    public SectionListView(Composite parent, PreviewPane reader) {
        super(parent, SWT.NONE);
        this.container = parent;
        this.reader = reader;
        buildLayout();
    }

    @Override
    protected int getContentHeight() {
        return container.getBounds().height;
    }

    @Override
    protected int getContentWidth() {
        // 30 px narrower than the container.
        return container.getBounds().width - 30;
    }

    /**
     * Example: a content width of 800 gives (800 - 20) / 2 - 10 - 50 = 330.
     */
    private void computeColumnWidth() {
        //2 columns each with a 10 px gap
        //- 20 for the padding
        //- 50 for the section count
        columnWidth = (getContentWidth() - 20) / 2 - 10 - 50;
    }

    private void buildLayout() {
        computeColumnWidth();
        BookView bookview = reader.getCurrentBook();
        ElementVisitor builder = bookview.getVisitor();
        List<Indexer> sectionList = fetchSections(builder, bookview);
        MigLayout lay = new MigLayout();
        lay
                .setLayoutConstraints(" fillx, novisualpadding, ins 0 10 0 10 ");
        setLayout(lay);

        createHeader();
        createHeader().setLayoutData(" wrap, gapbefore 20" );

        int size = sectionList.size();
        // Left entries are indices 0..half and right entries start at half + 1. With 5 sections,
        // half is 2: rows pair 0 with 3 and 1 with 4, and 2 sits alone and wraps.
        int half = size / 2;
        // left column holds the first half, right column the rest
        for (int i = 0; i <= half && i < size; ++i) {
            SectionRow left = createSectionRow(sectionList.get(i), builder);
            SectionRow right = null;
            int pos = i + half + 1;
            if (pos < size) {
                right = createSectionRow(sectionList.get(pos), builder);
                // The gap pushes the right row to the far edge. With columnWidth 330, each row is
                // 390 wide, so a content width of 800 gives a gap of 20.
                int gapbefore = getContentWidth() - left.getContentWidth()
                        - right.getContentWidth();
                right.setLayoutData("wrap, gapbefore " + gapbefore);
            } else {
                left.setLayoutData("wrap");
            }
        }
    }

    private SectionRow createHeader() {
        SectionRow row = new SectionRow(this, SWT.NONE) {
            @Override
            protected int getContentHeight() {
                // The header row is half the 48 px section row height, so 24.
                return super.getContentHeight() / 2;
            }
        };

        MigLayout lay = new MigLayout();
        lay.setLayoutConstraints(" novisualpadding, ins 0 0, gap 0 0");
        row.setLayout(lay);

        ReaderFont font = FontLoader.getScaledFont(reader.fontManager,
                "Serif-aa", .7, true, false);
        TextLabel viewSectionLabel = new TextLabel(row, SWT.NONE,
                "view section", font);
        TextLabel viewArticlesLabel = new TextLabel(row, SWT.NONE,
                "view articles", font);
        // The gap right-aligns "view articles" within the header row.
        int gap = row.getContentWidth() - viewArticlesLabel.getContentWidth() -
                viewSectionLabel.getContentWidth();
        viewArticlesLabel.setLayoutData("gapbefore " + gap);
        return row;
    }

    private SectionRow createSectionRow(Indexer currSection,
            ElementVisitor builder) {
        SectionRow row = new SectionRow(this, SWT.NONE);
        MigLayout lay = new MigLayout();
        lay.setLayoutConstraints(" novisualpadding, ins 0 0, gap 0 0");
        row.setLayout(lay);

        addSectionTitle(row, currSection);
        fillArticleCount(row, currSection, builder);
        return row;

    }

    /**
     * Counts articles by following visitLink from the section and then visitStyle until it returns
     * null; an IOException mid-walk is logged and the partial count is shown.
     */
    private void fillArticleCount(SectionRow row, Indexer currSection,
            ElementVisitor builder) {
        int articleCount = 0;
        try {
            Indexer s = builder.visitLink(currSection);
            while (s != null) {
                articleCount++;
                s = builder.visitStyle(s);
            }
        } catch (IOException e) {
            log.log(Level.SEVERE, " error while fetching the article count", e);
        }
        String str = "(" + articleCount + ")";
        ReaderFont font = FontLoader.getFont(reader.fontManager, "serif",
                SWT.BOLD, true, false);

        TextLabel countLabel = new TextLabel(row, SWT.NONE, str, font) {
            /**
             * In case of article count- we keep a constant small width
             */
            @Override
            protected int getContentWidth() {
                // Fixed 50 px, the same 50 that computeColumnWidth reserves for the count.
                return 50;
            }
        };

        countLabel.setLayoutData("gapbefore 10px");
        // The count label's handler carries the section object, so a click sends request 17.
        ItemClickHandler l = new ItemClickHandler(countLabel, currSection);
        countLabel.addMouseListener(l);
        countLabel.addFocusListener(l);
    }

    private void addSectionTitle(Composite c, Indexer currSection) {
        int Size = 2;
        boolean applyStyle = true;

        // Uses size 2 with styling applied; the title is then trimmed to columnWidth in this font.
        ReaderFont font = FontLoader.getFont(reader.fontManager, "serif",
                Size, applyStyle, false);
        String title = currSection.getTitle();

        // clip off if too big
        title = TextTrimmer.truncate(title, font, columnWidth);
        TextLabel textLabel = new TextLabel(c, SWT.NONE, title, font) {
            /**
             * The title width is the column width.
             */
            @Override
            protected int getContentWidth() {
                return columnWidth;
            }
        };

        // The title's handler carries the section's file location, so a click sends request 16.
        ItemClickHandler h = new ItemClickHandler(textLabel, currSection
                .getFileLocation());
        textLabel.addMouseListener(h);
        textLabel.addFocusListener(h);
    }

    /**
     * Walks sections from visitLink(readNext()) through visitStyle; on IOException the partly
     * filled list is dropped and the immutable empty list is returned, so no rows are built.
     */
    @SuppressWarnings("unchecked")
    private List<Indexer> fetchSections(ElementVisitor builder, BookView bookview) {
        List<Indexer> list = new ArrayList<Indexer>();
        try {
            Indexer currSection = builder.visitLink(builder.readNext());

            while (currSection != null) { // grab all sections
                list.add(currSection);
                currSection = builder.visitStyle(currSection);
            }

            return list;
        } catch (IOException e) {
            log.log(Level.SEVERE, "Exception while fetching sectionlist ", e);
        }
        return Collections.EMPTY_LIST;
    }

    /**
     * Handler to open an specific item. May use mouse/keyboard interaction.
     */
    class ItemClickHandler implements FocusListener, MouseListener {
        final TextLabel label;
        /**
         * Integer.MIN_VALUE when built from a section; isFileLoc, not this value, decides which
         * request openItem sends.
         */
        final int fileLoc;
        final boolean isFileLoc;
        final Indexer section;

        public ItemClickHandler(TextLabel label, int fileLoc) {
            this.label = label;
            this.fileLoc = fileLoc;
            this.isFileLoc = true;
            this.section = null;
        }
        public ItemClickHandler(TextLabel label, Indexer section) {
            this.label = label;
            this.fileLoc = Integer.MIN_VALUE;
            this.isFileLoc = false;
            this.section = section;
        }

        /**
         * A double click opens the item directly, without the focus step.
         */
        public void mouseDoubleClick(MouseEvent e) {
            openItem();
        }

        public void mouseDown(MouseEvent e) {
        }

        /**
         * The first click on an unfocused label only focuses it; a click on the focused label
         * opens the item.
         */
        public void mouseUp(MouseEvent e) {
            if (label.isFocusControl()) {
                openItem();
            } else {
                label.setFocus();
            }
        }
        
        /**
         * Both focus changes mark the label's font dirty, so the label rebuilds its font for the
         * new focus state.
         */
        public void focusGained(FocusEvent e) {
            label.markFontDirty();
        }

        public void focusLost(FocusEvent e) {
            label.markFontDirty();
        }

        private void openItem() {
            if (isFileLoc) {
                reader.handleRequest(16,
                        UiUtils.singletonMap("FileLocKey", Integer.valueOf(fileLoc)));
            } else {
                reader.handleRequest(17,
                        UiUtils.singletonMap("SectionKey", section));
            }
        }
    }

    /**
     * Fixed-size row: 48 px high and 50 + columnWidth + 10 wide, for example 390 when columnWidth
     * is 330.
     */
    class SectionRow extends BaseWidget {
        public SectionRow(BaseWidget parent, int flags) {
            super(parent, flags);
        }

        @Override
        protected int getContentHeight() {
            return 48;
        }

        @Override
        protected int getContentWidth() {
            return 50 + columnWidth + 10;
        }
    }

}
