/*
 * Lists the book's top-level sections in two columns, each row holding a truncated title and the
 * section's article count in parentheses. Everything is built once in the constructor: textWidth
 * is computed from the container width, then buildLayout walks the sections with the table of
 * contents' element filter and, for each one, counts its articles with the same filter. Clicking a
 * title sends request 16 with the section's file location, and clicking a count sends request 17
 * with the section itself. Row and column sizes all come from textWidth, so it must be set before
 * any row is created.
 */
package com.amazon.epub.reader.swt;

import com.amazon.epub.reader.swt.dialog.DialogUtils;
import com.amazon.epub.reader.swt.dialog.FontFactory;
import com.amazon.dalvilix.common.font.TextFont;
import com.amazon.dalvilix.common.reader.Reader;
import com.amazon.dalvilix.common.utils.TextTruncator;
import com.dalvilix.pagination.ElementFilter;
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
 * Panel listing the sections of the book together with their article counts.
 * 
 *
 */
    public class BookmarkPanel extends PaintPanel {

    final ReaderController reader;
    final Composite container;
    /**
     * Width of a title cell, shared by SectionRow sizing and title truncation.
     */
    int textWidth;

    public BookmarkPanel(Composite parent, ReaderController reader) {
        super(parent, SWT.NONE);
        container = parent;
        this.reader = reader;
        buildLayout();
    }

    @Override
    protected int getContentHeight() {
        return container.getBounds().height;
    }

    @Override
    protected int getContentWidth() {
        // Keeps 30 px of the container's width out of the content area.
        return container.getBounds().width - 30;
    }

    private void computeTextWidth() {
        // Splits the content into two columns with a 20 px gutter, then takes off the 10 px gap
        // and the 50 px count cell; for example a container width of 830 gives content 800 and
        // textWidth (780 / 2) - 60 = 330, so each row is 390 px and two rows plus the gutter fill
        // 800.
        textWidth = (getContentWidth() - 20) / 2 - 10 - 50;
    }

    private void buildLayout() {
        // 1) fetch the section names.
        // 2) display the section names in two columns.
        computeTextWidth();
        Reader book = reader.getDocument();
        ElementFilter filter =
            book.getToc().getElementFilter();
        List<Indexer> sections = fetchSections(filter, book);
        MigLayout layout = new MigLayout();
        layout.setLayoutConstraints(" fillx, novisualpadding, ins 0 10 0 10 ");
        setLayout(layout);
        // The first header fills the left column; the second ends the header line with wrap and
        // sits 20 px after the first.
        createSectionHeader();
        createSectionHeader().setLayoutData(" wrap, gapbefore 20");

        int size = sections.size();
        // Left-column rows take indices 0..groupSize and each is paired with index i + groupSize +
        // 1 on the right; for 5 sections groupSize is 2, giving pairs (0,3), (1,4) and then 2 on
        // its own.
        int groupSize = size / 2;
        for (int i = 0; i <= groupSize && i < size; i++) {
            SectionRow row = createSectionRow(sections.get(i), filter);
            if (i + groupSize + 1 < size) {
                PaintPanel section = createSectionRow(sections.get(i + groupSize + 1), filter);
                // The gap pushes the right cell so that its right edge lines up with the content
                // width.
                int gapbefore = getContentWidth() - row.getContentWidth() - section.getContentWidth();
                section.setLayoutData("wrap, gapbefore " + gapbefore);
            } else {
                row.setLayoutData("wrap");
            }
        }
    }

    /**
     * Fixed-size cell of one section: 48 px high, with width made up of the 50 px count, a 10 px
     * gap and the title width.
     */
    class SectionRow extends PaintPanel {

        public SectionRow(PaintPanel parentPanel, int style) {
            super(parentPanel, style);
        }

        @Override
        protected int getContentHeight() {
            return 48;
        }

        @Override
        protected int getContentWidth() {
            return 50 + 10 + textWidth;
        }
    }

    /**
     * Header rows are half a section row's height, with the two captions pushed to opposite ends
     * of the cell.
     */
    private SectionRow createSectionHeader() {
        SectionRow row = new SectionRow(this, SWT.NONE) {

            @Override
            protected int getContentHeight() {
                return super.getContentHeight() / 2;
            }
        };

        MigLayout layout = new MigLayout();
        layout.setLayoutConstraints(" novisualpadding, ins 0 0, gap 0 0");
        row.setLayout(layout);

        TextFont font =
            FontFactory.createScaledFont(reader.fonts, "Serif-aa", 0.7, true, false);
        TextPanel viewSection = new TextPanel(row, SWT.NONE, "view section", font);

        TextPanel viewArticles = new TextPanel(row, SWT.NONE, "view articles", font);
        int gap = row.getContentWidth() - viewArticles.getContentWidth() - viewSection.getContentWidth();
        viewArticles.setLayoutData("gapbefore " + gap);
        
        return row;
    }

    private SectionRow createSectionRow(Indexer section, ElementFilter filter) {
        SectionRow row = new SectionRow(this, SWT.NONE);

        MigLayout layout = new MigLayout();
        layout.setLayoutConstraints(" novisualpadding, ins 0 0, gap 0 0");
        row.setLayout(layout);
        
        addArticleTitle(row, section);
        addArticleCount(row, section, filter);
        return row;
    }

    private void addArticleCount(SectionRow row, Indexer section, ElementFilter filter) {
       int articleCount = 0;
       try {
           // Counts articles the same way ArticleListWidget lists them; on IOException the count
           // shown is what was reached before the error.
           Indexer articleIt = filter.visitWord(section);
           while (articleIt != null) {
               articleCount += 1;
               articleIt = filter.visitLine(articleIt);
            }
        } catch (IOException exception) {
            ReaderController.log(Level.SEVERE,
                                 " error while fetching the article count", exception);
        }
        
        String text = "(" + articleCount + ")";
        TextFont font = FontFactory.createStyledFont(reader.fonts, "serif", 1, true, false);
        // Fixed 50 px width, matching the count share of SectionRow's width.
        TextPanel counter = new TextPanel(row, SWT.NONE, text, font) {

            @Override
            protected int getContentWidth() {
                return 50;
            }
        };
        counter.setLayoutData("gapbefore 10px");

        SectionClickListener listener = new SectionClickListener(counter, section);
        counter.addMouseListener(listener);
        counter.addFocusListener(listener);
    }

    /**
     * Handles one label in one of two modes: a file location (locationId set, section null) or a
     * section (locationId is Integer.MIN_VALUE, which is not used).
     */
    class SectionClickListener implements FocusListener, MouseListener {

        final TextPanel label;
        final int locationId;
        final boolean isFileLocation;
        final Indexer section;

        public SectionClickListener(TextPanel text, int location) {
            label = text;
            locationId = location;
            isFileLocation = true;
            section = null;
        }

        public SectionClickListener(TextPanel text, Indexer section) {
            label = text;
            locationId = Integer.MIN_VALUE;
            isFileLocation = false;
            this.section = section;
        }

        @Override
        public void mouseDoubleClick(MouseEvent event) {
            activate();
        }

        @Override
        public void mouseDown(MouseEvent event) {
        }

        @Override
        public void mouseUp(MouseEvent event) {
            // The first click only gives the label focus, and a click on the already focused label
            // activates it; a double click activates at once.
            if (label.isFocusControl()) {
                activate();
            } else {
                label.setFocus();
            }
        }

        @Override
        public void focusGained(FocusEvent event) {
            label.invalidateText();
        }

        @Override
        public void focusLost(FocusEvent event) {
            label.invalidateText();
        }

        private void activate() {
            if (isFileLocation) {
                reader.executeCommandWithArgs(16,
                              DialogUtils.createSingletonMap("FileLocKey",  locationId));
            } else {
                reader.executeCommandWithArgs(17,
                              DialogUtils.createSingletonMap("SectionKey",  section));
            }
        }
    }
    
    private void addArticleTitle(Composite row, Indexer element) {
        TextFont font = FontFactory.createStyledFont(reader.fonts, "serif", 2, true, false);
        // Truncated with the same font it is drawn in, so the text fits the textWidth cell.
        String title = TextTruncator.truncate(element.getTitle(), font, textWidth);
        TextPanel text = new TextPanel(row, SWT.NONE, title, font) {

            @Override
            protected int getContentWidth() {
                return textWidth;
            }
        };
        
        SectionClickListener listener = new SectionClickListener(text, element.getLocation());
        text.addMouseListener(listener);
        text.addFocusListener(listener);
    }

    private List<Indexer> fetchSections(ElementFilter filter, Reader book) {
        List<Indexer> sections = new ArrayList<Indexer>();
        try {
            // Starts at the filter's first element and visits down to its children to reach the
            // first section; on IOException an empty list is returned rather than the sections
            // found so far.
            Indexer section = filter.visitWord(filter.next());
            while (section != null) {
                sections.add(section);
                section = filter.visitLine(section);
            }
        } catch (IOException exception) {
            ReaderController.log(Level.SEVERE, "Exception while fetching sectionlist ", exception);
            return Collections.emptyList();
        }
        return sections;
    }

}
