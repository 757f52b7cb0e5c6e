package com.amazon.epub.reader.swt;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

import net.miginfocom.swt.MigLayout;

import com.amazon.epub.reader.swt.support.FontFactory;
import com.amazon.epub.reader.swt.support.SwtUtils;
import com.amazon.dalvilix.common.font.LayoutFont;
import com.amazon.dalvilix.common.reader.ReaderView;
import com.amazon.dalvilix.common.utils.TextTruncator;
import com.dalvilix.layout.ContentSource;
import com.dalvilix.layout.Indexer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.widgets.Composite;

/**
 * Used to represent the contents of the section list (=chapter list, =section list).
 */
public class SectionListView extends PaintedComposite {

    final ReaderViewComposite reader;

    final Composite parent2;

    // The width of the column containing section titles.
    int columnWidth;

    /**
     * Creates a SectionListView on the specified parent with the specified reader.
     *
     * @param parent The parent that contains this SectionListView.
     * @param reader The ReaderViewComposite the parent is rendering content for,
     *               from which the SectionListView extracts the current section list.
     */
    public SectionListView(final Composite parent, final ReaderViewComposite reader) {
        super(parent, SWT.NONE);
        this.parent2 = parent;
        this.reader = reader;
        buildLayout();
    }

    @Override
    protected int getHeight() {
        // Height follows the parent directly, so this view always fills its parent vertically.
        return this.parent2.getBounds().height;
    }

    @Override
    protected int getWidth() {
        // Width is 30px narrower than the parent.
        return this.parent2.getBounds().width - 30;
    }

    /**
     * Column width is half the usable width after a 20px gap between columns, less a 10px side
     * margin and the 50px count label. Example: a 730px parent gives width 700, so (700 - 20) / 2
     * - 10 - 50 = 280.
     */
    private void updateColumnWidth() {
        final int sideMargin = 10;
        final int columnBuffer = 20;
        this.columnWidth = (this.getWidth() - columnBuffer) / 2 - sideMargin - 50;
    }

    /**
     * Build the layout of the section list panel.
     * Each panel is composed of rows.
     * Each row is composed of columns.
     */
    private void buildLayout() {
        // Must run before any row is built, because the title labels and ArticleRow widths read
        // columnWidth.
        this.updateColumnWidth();

        final ReaderView bookView = this.reader.getCurrentBookView();
        final ContentSource source = bookView.getToc().getMobi7Content();

        final List sections = fetchSections(source, bookView);

        final MigLayout layout = new MigLayout();
        layout.setLayoutConstraints(" fillx, novisualpadding, ins 0 10 0 10 ");
        this.setLayout(layout);

        // The first call adds a header row with no layout data; the second adds another header
        // that ends the line with "wrap" and a 20px leading gap.
        this.createHeader();
        this.createHeader().setLayoutData(" wrap, gapbefore 20");

        final int len = sections.size();
        // Sections are split into two columns: index i on the left pairs with index i + bound + 1
        // on the right. With 5 sections, bound is 2, so the rows are (0,3), (1,4) and (2). With 0
        // sections, the loop does not run.
        final int bound = len / 2;

        for (int sectionIdx = 0; sectionIdx <= bound && sectionIdx < len; sectionIdx++) {
            // Create the leftmost section in the row
            final ArticleRow col1 = this.createSectionRow((Indexer) sections.get(sectionIdx), source);
            ArticleRow col2 = null;
            // Create the rightmost section in the row, which should be bound away from the first
            if (sectionIdx + bound + 1 < len) {
                // If we're creating both sections in the row, it'll have a specific width
                col2 = this.createSectionRow((Indexer) sections.get(sectionIdx + bound + 1), source);

                // The gap pushes the right entry to the far edge: it is whatever width the two
                // rows leave unused.
                final int gcap = this.getWidth() - col1.getWidth() - col2.getWidth();

                col2.setLayoutData("wrap, gapbefore " + gcap);
            } else {
                // If we're creating just one section, it'll just be the width of the column width
                col1.setLayoutData("wrap");
            }

        }
    }

    private ArticleRow createHeader() {
        final ArticleRow header = new ArticleRow(this, SWT.NONE) {
        };
        final MigLayout layout = new MigLayout();
        layout.setLayoutConstraints(" novisualpadding, ins 0 0, gap 0 0");
        header.setLayout(layout);

        final LayoutFont font = FontFactory.createScaledFont(this.reader.fontFactory, "Serif-aa", 0.7, true, false);
        final TextLabel l1 = new TextLabel(header, SWT.NONE, "view section", font);
        final TextLabel l2 = new TextLabel(header, SWT.NONE, "view articles", font);

        // The gap right-aligns the second header label within the header width.
        final int gcap = header.getWidth() - l2.getWidth() - l1.getWidth();
        l2.setLayoutData("gapbefore " + gcap);

        return header;
    }

    private ArticleRow createSectionRow(final Indexer section, final ContentSource source) {
        final ArticleRow row = new ArticleRow(this, SWT.NONE);
        final MigLayout layout = new MigLayout();
        layout.setLayoutConstraints(" novisualpadding, ins 0 0, gap 0 0");
        row.setLayout(layout);

        this.addSectionTitle(row, section);
        this.addArticleCount(row, section, source);

        return row;
    }

    /**
     * Counts the articles by walking from transform(section) through normalize until it returns
     * null. On an IOException the count so far is shown and the error is logged.
     */
    private void addArticleCount(final ArticleRow row, final Indexer section, final ContentSource source) {

        int count = 0;
        try {
            for (Indexer article = source.transform(section); article != null; article = source.normalize(article)) {
                count++;
            }
        } catch (final IOException e) {
            this.logger.log(Level.SEVERE, " error while fetching the article count", e);
        }

        final String countText = "(" + count + ")";
        final LayoutFont font = FontFactory.createFont(this.reader.fontFactory, "serif", 1, true, false);
        final TextLabel label = new TextLabel(row, SWT.NONE, countText, font) {
            @Override
            protected int getWidth() {
                // The count label has a fixed 50px width, which matches the 50px ArticleRow and
                // updateColumnWidth reserve for it.
                return 50;
            }
        };
        label.setLayoutData("gapbefore 10px");

        // The count label navigates by section, while the title label navigates by the section's
        // file location.
        final SectionClickHandler handler = new SectionClickHandler(label, section);
        label.addMouseListener(handler);
        label.addFocusListener(handler);

    }

    private void addSectionTitle(final Composite parent, final Indexer section) {
        final LayoutFont font = FontFactory.createFont(this.reader.fontFactory, "serif", 2, true, false);

        final String shownTitle = TextTruncator.truncate(section.getTitle(),
                font, this.columnWidth);
        final TextLabel label = new TextLabel(parent, SWT.NONE, shownTitle, font) {
            @Override
            protected int getWidth() {
                return SectionListView.this.columnWidth;
            }
        };
        final SectionClickHandler handler = new SectionClickHandler(label, section.getCount());
        label.addMouseListener(handler);
        label.addFocusListener(handler);
    }

    private List<Indexer> fetchSections(final ContentSource source, final ReaderView bookView) {
        final List<Indexer> sections = new ArrayList<>();

        try {
            // The walk starts at transform(readNext()) and follows normalize until it returns
            // null. Any IOException discards the partial list and returns an empty one.
            for (Indexer i = source.transform(source.readNext()); i != null; i = source.normalize(i)) {
                sections.add(i);
            }
        } catch (final IOException e) {
            this.logger.log(Level.SEVERE, "Exception while fetching sectionlist ", e);
            return Collections.emptyList();
        }

        return sections;
    }

    /**
     * Handles clicks on an entry in the table of sections.
     * <p>
     * If the entry is activated through
     * <ul>
     * <li>double click, directly go to the location</li>
     * <li>single click selecting, then activating it by another single click</li>
     * </ul>
     */
    class SectionClickHandler implements FocusListener, MouseListener {

        final TextLabel label;

        /**
         * This is Integer.MIN_VALUE when the handler navigates by section; byFileLocation selects
         * which field activate uses.
         */
        final int fileLocation;

        final boolean byFileLocation;

        final Indexer section;

        /**
         * Constructor.
         *
         * @param label    The label associated with the handler.
         * @param fileLoc  The file location associated with the handler.
         */
        public SectionClickHandler(final TextLabel label, final int fileLoc) {
            this.label = label;
            this.fileLocation = fileLoc;
            this.byFileLocation = true;
            this.section      = null;
        }

        /**
         * Constructor.
         *
         * @param label   The label associated with the handler.
         * @param indexer The indexer associated with the handler.
         */
        public SectionClickHandler(final TextLabel label, final Indexer indexer) {
            this.label = label;
            this.fileLocation = Integer.MIN_VALUE;
            this.byFileLocation = false;
            this.section      = indexer;
        }

        public void mouseDoubleClick(final MouseEvent e) {
            activate();
        }

        public void mouseDown(final MouseEvent e) {
            // nothing to do here
        }

        /**
         * The first click only focuses the label; a click on an already focused label activates
         * it.
         */
        public void mouseUp(final MouseEvent e) {
            if (this.label.isFocusControl() == false) {
                this.label.setFocus();
            } else {
                activate();
            }
        }

        public void focusGained(final FocusEvent event) {
            // Focus changes mark the font stale so the label can redraw to show whether it is
            // selected.
            this.label.markFontStale();
        }

        public void focusLost(final FocusEvent event) {
            this.label.markFontStale();
        }

        private void activate() {
            if (this.byFileLocation) {
                // Command 16 navigates using "FileLocKey" and command 17 using "SectionKey".
                SectionListView.this.reader.handleRequest(16,
                        SwtUtils.singletonMap("FileLocKey", this.fileLocation));
            } else {
                SectionListView.this.reader.handleRequest(17,
                        SwtUtils.singletonMap("SectionKey", this.section));
            }
        }

    }

    /**
     * A row of the section list.
     */
    class ArticleRow extends PaintedComposite {

        public ArticleRow(final PaintedComposite parent, final int style) {
            super(parent, style);
        }

        @Override
        protected int getHeight() {
            return 48;
        }

        @Override
        protected int getWidth() {
            // 50px count label, plus the title column, plus the 10px gap set before the count.
            return 50 + SectionListView.this.columnWidth + 10;
        }

    }

}
