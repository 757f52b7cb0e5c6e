package com.amazon.epub.reader.swt;

import net.miginfocom.swt.MigLayout;

import com.amazon.epub.reader.swt.support.FontFactory;
import com.amazon.dalvilix.common.font.LayoutFont;
import com.amazon.dalvilix.common.utils.TextTruncator;
import com.dalvilix.layout.Indexer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Rectangle;

/**
 * This class represents one row in a list of entries.
 * It consists of up to four lines, depending on font
 * size and the length of the title.
 */
class SnippetRow extends PaintedComposite {

    final Indexer article;

    // the author, drawn after the rest of the title
    final String author;

    // the description, drawn in the location font
    final String description;

    final ArticleListPanel owner;

    // first line we draw, the title of the entry
    TextLabel firstLine;

    // the part of the title that didn't fit on the first line
    TextLabel secondLine;

    // the author, on the same line as the rest of the title
    TextLabel thirdLine;

    // the start of the description, fitted to the text width
    TextLabel descriptionLabel;

    // the rest of the description, truncated to the text width
    TextLabel lastLine;

    public SnippetRow(final ArticleListPanel owner, final Indexer article, final String author, final String description) {
        super(owner, SWT.NONE);
        this.owner = owner;
        this.article = article;
        this.author = author;
        this.description = description;

        // "hidemode 3" makes labels that are never created or are hidden take no space, so rows
        // with fewer lines collapse.
        this.setLayout(new MigLayout(" hidemode 3, gap 0 0, ins 2 0 2 0, align 0al "));
        this.buildLabels();
        this.attachHandlers();

        // Any of secondLine through lastLine may stay null, depending on how much of the row
        // height is left.
        this.layout();
    }

    private void attachHandlers() {
        final SnippetClickHandler handler = new SnippetClickHandler(this);

        this.attachHandler(this.firstLine, handler);
        this.attachHandler(this.secondLine, handler);
        this.attachHandler(this.thirdLine, handler);
        this.attachHandler(this.descriptionLabel, handler);
        this.attachHandler(this.lastLine, handler);

        this.addMouseListener(handler);
        this.addFocusListener(handler);
    }

    private void attachHandler(final PaintedComposite composite, final SnippetClickHandler handler) {
        // the set of text labels in the row changes because at smaller fonts we have more
        // text lines
        if (composite != null) {
            composite.addMouseListener(handler);
            composite.addFocusListener(handler);
            composite.addKeyListener(this.owner.keyHandler);
        }
    }

    public void buildLabels() {
        final int fontSizeIndex = this.owner.reader.getFontSizeIndex();
        final int biggerIndex = fontSizeIndex + 1;
        final int smallerIndex = fontSizeIndex - 1;

        final LayoutFont bookFont = FontFactory.createFont(this.owner.reader.fontFactory, "serif", biggerIndex, true, false);
        final LayoutFont chapterFont = FontFactory.createFont(this.owner.reader.fontFactory, "serif", smallerIndex);
        final LayoutFont locationFont = FontFactory.createFont(this.owner.reader.fontFactory, "serif", fontSizeIndex);

        final int rowHeightToUse = this.getHeight();

        final String firstLineText = this.stripQuotes(this.article.getTitle());
        final String shortenedText = fitText(firstLineText, bookFont);
        // first line displays title, in larger font
        this.firstLine = new TextLabel(this, SWT.NONE, shortenedText, bookFont);
        this.firstLine.setLayoutData("wrap");

        // the part of the title that didn't fit goes on the next line, followed by the author
        final int remainder = firstLineText.length() - shortenedText.length();
        // This is the tail of the title that fitText cut off; it is empty when the whole title
        // fit.
        final String sub = firstLineText.substring(firstLineText.length() - remainder);
        int heightLeft = rowHeightToUse - this.firstLine.getHeight();

        heightLeft -= this.layoutWrappedLine(bookFont, sub, chapterFont);

        int descriptionHeight;
        // Stops once the remaining height cannot hold even the location font's size; descriptionLabel
        // and lastLine then stay null.
        if (locationFont.getSize() > heightLeft) {
            // cannot fit another line
            return;
        }

        final String descriptionStart = fitText(this.description, locationFont);
        this.descriptionLabel = new TextLabel(this, SWT.NONE, descriptionStart, locationFont);
        descriptionHeight = this.descriptionLabel.getHeight();

        heightLeft = heightLeft - descriptionHeight;
        this.descriptionLabel.setLayoutData("wrap");
        if (heightLeft < this.descriptionLabel.getHeight()) {
            return;
        }

        // fitText returns a prefix of its input, so this substring is the unshown rest of the
        // description.
        final String lastPart = this.description.substring(descriptionStart.length());
        final String shown = TextTruncator.truncate(lastPart, locationFont, this.textWidth());
        this.lastLine = new TextLabel(this, SWT.NONE, shown, locationFont);
    }

    private String stripQuotes(final String string) {
        String answer = string.trim();
        // Removes only curly double quotes at the ends. An empty or all-whitespace title comes
        // back empty.
        if ((answer.length() > 0) && (answer.charAt(0) == (char) 0x201c /*"*/)) {
            answer = answer.substring(1);
        }
        if ((answer.length() > 0) && (answer.charAt(answer.length() - 1) == (char) 0x201d /*"*/)) {
            answer = answer.substring(0, answer.length() - 1);
        }
        return answer;
    }

    private int textWidth() {
        // Text lines leave 40px of the row width unused.
        return this.getWidth() - 40;
    }

    /**
     * The rest of the title goes on the left and the author after it on the same line.
     * Returns that line's height, or 0 when nothing was added.
     */
    private int layoutWrappedLine(final LayoutFont bookFont, final String titleRest, final LayoutFont chapterFont) {

        final int wid = this.textWidth();

        String first = this.author;
        int authorWidth = chapterFont.stringWidth(first);
        if (authorWidth > wid) {
            // shorten the author so that it fits nicely on a line:
            first = TextTruncator.truncate(first, chapterFont, wid);
            // Uses the full width for a truncated author, so no room is left for the rest of the title.
            authorWidth = wid;
        }

        // track the height of the line so we can return it
        int heightConsumed = 0;

        PaintedComposite lastThingAdded = null;
        // deal with the rest of the title if we have room
        if ((titleRest != null) && (titleRest.length() != 0)) {
            // we have the rest of the title to deal with

            // how do we break up our line?
            final int leftAvailable = wid - authorWidth;
            if (leftAvailable > 0) {
                // we have space to try to fit some of it in, try
                final String shortened = TextTruncator.truncate(titleRest, bookFont, leftAvailable);

                this.secondLine = new TextLabel(this, SWT.NONE, shortened, bookFont);
                this.secondLine.setLayoutData("align left");
                heightConsumed = this.secondLine.getHeight();
                lastThingAdded = this.secondLine;
            }
        }
        if (first.length() > 0) {
            this.thirdLine = new TextLabel(this, SWT.NONE, first, chapterFont) {
                @Override
                protected int getLeftInset() {
                    return 0;
                }
            };
            this.thirdLine.setLayoutData("align left");
            // The rest of the title's height wins when both are on the line.
            if (heightConsumed == 0) {
                heightConsumed = this.thirdLine.getHeight();
            }
            lastThingAdded = this.thirdLine;
        }
        if (lastThingAdded != null) {
            lastThingAdded.setLayoutData("wrap");
        }
        return heightConsumed;
    }

    private String fitText(final String toDraw, final LayoutFont font) {
        final int wid = this.textWidth();
        final String[] words = toDraw.split(" ");
        int width;

        String chosenFit = toDraw;
        int index = words.length - 1;
        width = font.stringWidth(chosenFit);
        // Drops whole trailing words while the text is too wide, but always keeps the first word.
        // For "a bb ccc" it tries "a bb" and then "a". It truncates by characters only if a single
        // word is still too wide.
        while ((width > wid) && (index > 0)) {
            final int end = chosenFit.length();
            // The +1 also removes the space that split() consumed, so this assumes single spaces
            // between words.
            final int toSubtract = words[index--].length() + 1;
            final int toKeep = end - toSubtract;
            chosenFit = chosenFit.substring(0, toKeep);
            width = font.stringWidth(chosenFit);
        }
        if (width > wid) {
            chosenFit = TextTruncator.truncate(chosenFit, font, wid);
        }
        return chosenFit;
    }

    @Override
    protected int getHeight() {
        final Rectangle bounds = this.owner.getBounds();
        // Each row takes 2/13 of the owner's height, rounded down per 13th. For example, a height
        // of 650 gives 100.
        return 2 * (bounds.height / 13);
    }

    @Override
    protected int getWidth() {
        return this.owner.getBounds().width;
    }

    /**
     * A handler for a snippet row including the text labels.
     */
    class SnippetClickHandler implements FocusListener, MouseListener {

        final SnippetRow row;

        boolean focused;

        public SnippetClickHandler(final SnippetRow row) {
            this.row = row;
            this.focused = false;
        }

        public void mouseDoubleClick(final MouseEvent e) {
            activate();
        }

        public void mouseDown(final MouseEvent e) {
            // nothing to do here
        }

        public void mouseUp(final MouseEvent e) {
            // a click on a row that already has the focus activates it
            if (this.focused) {
                activate();
            } else {
                this.row.setFocus();
            }
        }

        public void focusGained(final FocusEvent event) {
            this.focused = true;
            if (SnippetRow.this.firstLine != null) {
                SnippetRow.this.firstLine.markFontStale();
            }
            if (SnippetRow.this.secondLine != null) {
                SnippetRow.this.secondLine.markFontStale();
            }
        }

        public void focusLost(final FocusEvent event) {
            this.focused = false;
            if (SnippetRow.this.firstLine != null) {
                SnippetRow.this.firstLine.markFontStale();
            }
            if (SnippetRow.this.secondLine != null) {
                SnippetRow.this.secondLine.markFontStale();
            }
        }

        private void activate() {
            SnippetRow.this.owner.openArticle(this.row.article.getCount());
        }

    }

}
