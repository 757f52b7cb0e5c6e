/*
 * Lays out the top-level sections of a book's table of contents as a two-column list under a small
 * header, with one row per section holding a truncated title label and an article count. Sizes
 * come from the parent composite's bounds: contentWidth is computed once before any row is built,
 * and the row and label widths use it. Clicking or double-clicking a label makes the owner handle
 * a request, with code 16 for a title label and code 17 for a count label.
 */
package com.amazon.epub.reader.swt;

import com.amazon.epub.reader.font.AbstractTextFont;
import com.amazon.epub.reader.swt.util.FontSelector;
import com.amazon.epub.reader.swt.util.SwtUtils;
import com.amazon.dalvilix.common.reader.BookReader;
import com.amazon.dalvilix.common.utils.StringTruncator;
import com.dalvilix.layout.Indexer;
import com.dalvilix.book.format.index.section.SectionList;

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

public class SectionListPanel extends PaintedComposite{

    /**
     * Supplies the book reader and font engine while the panel is built, and receives the requests
     * that the labels send.
     */
    final PreviewerComposite owner;
    /**
     * Kept so the panel's height and width follow the parent's current bounds.
     */
    final Composite parent2;
    
    /**
     * Computed in updateContentWidth before any label is built; title labels and ArticleRowPanel
     * widths read it.
     */
    int contentWidth;
    
    public SectionListPanel(Composite parent, PreviewerComposite paintedComposite) {
        super(parent, SWT.NONE);
        parent2 = parent;      
        owner = paintedComposite;
        buildLayout();
    }
  
    @Override
    protected int getHeight() {
        return parent2.getBounds().height;
    }

    @Override
    protected int getWidth() {
        return parent2.getBounds().width - 30;
    }
    
    private void updateContentWidth(){
        // Two columns share the width, less padding and the 50-pixel count label. For example, a
        // parent 630 wide gives getWidth 600, then (580 / 2) - 10 - 50 = 230.
        contentWidth = ((getWidth() - 20 ) / 2) - 10 - 50;
    }
    
    private void buildLayout() {

        updateContentWidth();
        BookReader br = owner.getBookReader();
        SectionList sl = br.getToc().getSectionList();
        List<Indexer> sections = fetchSections(sl, br);
        
        MigLayout migLayout = new MigLayout();
        migLayout.setLayoutConstraints(" fillx, novisualpadding, ins 0 10 0 10 ");
        setLayout(migLayout);
        buildHeader();
        final ArticleRowPanel header = buildHeader();
        header.setLayoutData(" wrap, gapbefore 20");
        final int size = sections.size();
        // Column one takes indices 0 to partition and column two starts at partition + 1. With 5
        // sections, partition is 2, so the rows are (0,3), (1,4) and then 2 alone, since 5 is out
        // of range.
        final int partition = size / 2;
        
        // With no sections, the loop does not run.
        for(int i = 0 ; i <= partition && i < size ; i++)
        {
            //first column is article 0 to size/2;
            final Indexer elt1 = sections.get(i);
            final ArticleRowPanel sectionPanel1 = buildSectionItem(elt1, sl);
            
            //second section is from size/2 +1 to end. 
            final int index2 = partition + i + 1;
            
            ArticleRowPanel sectionPanel2 = null;
            if(index2 < size)
            {
                final Indexer elt2 = sections.get(index2);
                sectionPanel2 = buildSectionItem(elt2, sl);
                // Pushes the second panel to the right edge. With width 600 and rows 50 + 230 + 10
                // = 290 wide, the gap is 600 - 290 - 290 = 20.
                final int gapBefore = getWidth() - sectionPanel1.getWidth() - sectionPanel2.getWidth();
                sectionPanel2.setLayoutData("wrap, gapbefore "+gapBefore);
            }
            else
            {
                // With no second-column partner, the first panel ends the row by itself.
                sectionPanel1.setLayoutData("wrap");
            }
        }
    }

    private ArticleRowPanel buildHeader() {
        ArticleRowPanel headerPanel = new ArticleRowPanel(this, SWT.NONE){
            @Override
            protected int getHeight() {
                // Half of ArticleRowPanel's fixed 48, which is 24.
                return super.getHeight() / 2;
            }
        };
        MigLayout headerLayout = new MigLayout();
        headerLayout.setLayoutConstraints(" novisualpadding, ins 0 0, gap 0 0");
        headerPanel.setLayout(headerLayout);
        AbstractTextFont headerFont = FontSelector.selectScaled(owner.fontEngine,"Serif-aa",0.7,true,false);
        PageLabel viewSection = new PageLabel(headerPanel, SWT.NONE, "view section", headerFont);
        PageLabel viewArticle = new PageLabel(headerPanel, SWT.NONE, "view articles", headerFont);
        
        // Leaves the free width between the two labels so that "view articles" sits at the right
        // of the header.
        int gap = headerPanel.getWidth() - viewArticle.getWidth() - viewSection.getWidth();
        viewArticle.setLayoutData("gapbefore "+gap);
      
        return headerPanel;
    }

    private ArticleRowPanel buildSectionItem(Indexer elt, SectionList sl) {
        final ArticleRowPanel sectionPanel = new ArticleRowPanel(this, SWT.NONE);
        MigLayout panelLayout = new MigLayout();
        panelLayout.setLayoutConstraints(" novisualpadding, ins 0 0, gap 0 0");
        sectionPanel.setLayout(panelLayout);

        addArticleLink(sectionPanel, elt);
        addArticleCount(sectionPanel,elt,sl);
        return sectionPanel;
    }

    private void addArticleCount(ArticleRowPanel sectionPanel, Indexer elt, SectionList sl) {
        
        // Counts the section's direct children by walking the sibling chain. If an IOException
        // occurs partway, the count reached so far is still shown.
        int articleCount = 0;
        try {
            Indexer article = sl.getFirstChild(elt);
            while(article != null){
                articleCount++;
                article = sl.getNextSibling(article);
            }
        }
        catch(IOException ex)
        {
            logger.log(Level.SEVERE, " error while fetching the article count",ex);
        }
        
        String articleLabel = "(" + articleCount + ")";
        AbstractTextFont articleCountFont = FontSelector.selectBySizeIndex(owner.fontEngine, "serif", 1, true, false);
        PageLabel articleCountLabel = new PageLabel(sectionPanel, SWT.NONE, articleLabel, articleCountFont){
            @Override
            protected int getWidth() {
                // The fixed 50 here matches the 50 that updateContentWidth and
                // ArticleRowPanel.getWidth reserve for the count.
                return 50;
            }
        };
        
        articleCountLabel.setLayoutData("gapbefore 10px");
        
        LabelClickListener handler = new LabelClickListener(articleCountLabel, elt);
        articleCountLabel.addMouseListener(handler);
        articleCountLabel.addFocusListener(handler);
    }

    private void addArticleLink(Composite sectionPanel, Indexer elt) {
        AbstractTextFont engineFont = FontSelector.selectBySizeIndex(owner.fontEngine, "serif", 2, true, false);

        // Truncates the title to contentWidth in the chosen font so that it fits the fixed label
        // width returned below.
        final String labelText = StringTruncator.truncate(elt.getTitle(), engineFont, contentWidth);
        final PageLabel articleLink = new PageLabel(sectionPanel, SWT.NONE, labelText, engineFont){
            
            @Override
            protected int getWidth() {
                return contentWidth;
            }
        };
      //setting this up as link
        LabelClickListener handler = new LabelClickListener(articleLink, elt.getFileLocation());
        articleLink.addMouseListener(handler);
        articleLink.addFocusListener(handler);
    }

    
    private List<Indexer> fetchSections(SectionList sl , BookReader bookReader){
        List<Indexer> sectionList = new ArrayList<Indexer>();
        try
        {
            //This will be a head of the section list and we will loop to get all the elements
            Indexer element = sl.getFirstChild(sl.getRoot());
            // Only the root's direct children are collected, in sibling order. Deeper levels are
            // not listed.
            while(element != null){
                sectionList.add(element);
                element = sl.getNextSibling(element);
            }
            
            return sectionList;
        }
        catch(IOException ex)
        {
            logger.log(Level.SEVERE,"Exception while fetching sectionlist ",ex);
            // On failure the returned list is empty, so buildLayout builds only the header.
            return Collections.emptyList();
        }
    }
    
    class ArticleRowPanel extends PaintedComposite{

        public ArticleRowPanel(PaintedComposite paintedComposite, int none) {
            super(paintedComposite, none);
        }

        @Override
        protected int getHeight() {
            return 48;
        }

        @Override
        protected int getWidth() {
            // The count label width, contentWidth and a 10-pixel gap, matching the layout in
            // buildSectionItem.
            return 50 + contentWidth + 10;
        }
    }

    class LabelClickListener implements FocusListener, MouseListener{

        final PageLabel label;
        /**
         * Integer.MIN_VALUE when the Indexer constructor is used; only the int constructor's
         * instances read it.
         */
        final int index;
        /**
         * Picks which request activate sends: true for the int constructor and false for the
         * Indexer one.
         */
        final boolean isFileLock;
        final Indexer elt;
        
        public LabelClickListener(PageLabel label , int index){
            this.label = label;
            this.index = index;
            this.isFileLock = true;
            elt = null;
        }
        
        public LabelClickListener(PageLabel label, Indexer elt) {
            this.label = label;
            index = Integer.MIN_VALUE;
            isFileLock = false;
            this.elt = elt;
        }

        public void mouseDoubleClick(MouseEvent e) {
            activate();
        }

        public void mouseDown(MouseEvent e) {
            
        }

        /**
         * The first click only gives the label focus, and a click on an already focused label
         * activates it. A double-click activates it at once.
         */
        public void mouseUp(MouseEvent e) 
        {
            if(label.isFocusControl())
            {
                activate();    
            }
            else
            {
                label.setFocus();
            }
        }

        public void focusGained(FocusEvent e) {
            // Both focus gain and focus loss mark the label's font dirty, so its font is
            // recomputed on both changes.
            label.markFontDirty();
        }

        public void focusLost(FocusEvent e) {
            label.markFontDirty();
        }
        
        private void activate()
        {
           // Both codes go to the owner's handleRequest in a one-entry map. Code 16 carries the
           // int location and code 17 carries the section Indexer.
           if(isFileLock){
               owner.handleRequest(16, SwtUtils.mapOf("FileLocKey", index));
           }
           else
           {
              owner.handleRequest(17, SwtUtils.mapOf("SectionKey", elt)); 
           }
        }
    }
}
