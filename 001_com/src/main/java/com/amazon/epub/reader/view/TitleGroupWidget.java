/*
 * Shows one entry of an ArticleListView as up to five TextLabels laid out by MigLayout. The rows
 * are a title fitted to the width, a line joining the title's remainder with this widget's title
 * field, a subtitle line and its overflow. Rows are added top-down while the height budget, two
 * thirteenths of the list's height, still has room. One ClickListener is shared by the widget and
 * every label, so clicking or focusing any part acts on the whole entry. Opening an entry sends
 * the entry's location to the list.
 */
package com.amazon.epub.reader.view;

import net.miginfocom.swt.MigLayout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.widgets.Composite;

import com.amazon.epub.reader.font.ReaderFont;
import com.amazon.epub.reader.toolbar.FontLoader;
import com.amazon.epub.reader.toolbar.TextTrimmer;
import com.dalvilix.layout.Indexer;

class TitleGroupWidget extends BaseWidget {
    final Indexer entry;
    final String title;
    final String subtitle;
    final ArticleListView book;
    TextLabel titleLabel;
    TextLabel firstLabel;
    TextLabel secondLabel;
    TextLabel dateLabel;
    TextLabel authorLabel;

    class ClickListener implements FocusListener, MouseListener {
        final TitleGroupWidget owner;
        /**
         * Tracks whether the group or one of its labels holds focus, and is shared across all of
         * them.
         */
        boolean focused;

        public ClickListener(TitleGroupWidget owner) {
            this.owner = owner;
            this.focused = false;
        }

        @Override
        public void mouseDoubleClick(MouseEvent e) {
            openEntry();
        }

        @Override
        public void mouseDown(MouseEvent e) {
        }

        @Override
        public void mouseUp(MouseEvent e) {
            // If this widget has focus already then open otherwise change
            // focus.
            if (focused)
                openEntry();
            else
                owner.setFocus();
        }

        @Override
        public void focusGained(FocusEvent e) {
            // Both focus changes mark the title and first-line labels' fonts dirty. Either label
            // may be null, since layoutLabels creates them only when there is room or text.
            focused = true;
            if (titleLabel != null) {
                titleLabel.markFontDirty();
            }
            if (firstLabel != null) {
                firstLabel.markFontDirty();
            }
        }

        @Override
        public void focusLost(FocusEvent e) {
            focused = false;
            if (titleLabel != null) {
                titleLabel.markFontDirty();
            }
            if (firstLabel != null) {
                firstLabel.markFontDirty();
            }
        }

        // Issues a request to open the item
        private void openEntry() {
            // Sends the Indexer's location, not any label text.
            book.sendFileLocation(owner.entry.getLocation());
        }

    }

    public TitleGroupWidget(ArticleListView book, Indexer entry,
            String title, String subtitle) {
        super(book, SWT.NONE);
        this.book = book;
        this.entry = entry;
        this.title = title;
        this.subtitle = subtitle;
        // hidemode 3 makes MigLayout skip hidden labels entirely; there are no gaps, and the
        // insets are 2 pixels top and bottom.
        this.setLayout(
                new MigLayout(" hidemode 3, gap 0 0, ins 2 0 2 0, align 0al "));
        // The labels must exist before attachListeners runs, because only labels already created
        // get wired.
        layoutLabels();
        attachListeners();
        layout();
    }

    private void attachListeners() {
        ClickListener listener = new ClickListener(this);
        addListeners(titleLabel, listener);
        addListeners(firstLabel, listener);
        addListeners(secondLabel, listener);
        addListeners(dateLabel, listener);
        addListeners(authorLabel, listener);

        addMouseListener(listener);
        addFocusListener(listener);
    }

    private void addListeners(BaseWidget control, ClickListener listener) {
        // Null controls are skipped, and each label also forwards keys to the list's key handler.
        if (control != null) {
            control.addMouseListener(listener);
            control.addFocusListener(listener);
            control.addKeyListener(book.keyHandler);
        }
    }

    public void layoutLabels() {
        // The controller's size level is used as the base font size: the title is one size larger
        // and the first-line remainder one size smaller, but never below size 1, which the
        // smallest level already uses.
        int fontSize = book.controller.getSizeLevel();
        // Size level 3 gives title 4, first 2 and other 3; level 1 gives 2, 1 and 1.
        int addF = fontSize + 1;
        int miF = Math.max(fontSize - 1, 1);

        ReaderFont titleFont = FontLoader.getFont(book.controller.fontManager,
                "serif", addF, true, false);
        ReaderFont first = FontLoader.getFont(book.controller.fontManager,
                "serif", miF);
        ReaderFont other = FontLoader.getFont(book.controller.fontManager,
                "serif", fontSize);

        // This height budget shrinks with each row added; for a list 650 pixels high it starts at
        // 650 / 13 * 2 = 100.
        int availableHeight = getContentHeight();
        String trimmedTitle = trimQuotes(entry.getTitle());
        String truncatedTitle = fitText(trimmedTitle, titleFont);
        titleLabel = new TextLabel(this, SWT.NONE, truncatedTitle, titleFont);
        titleLabel.setLayoutData("wrap");
        availableHeight -= titleLabel.getContentHeight();

        // The text that fitText dropped from the title is passed on to the combined second line.
        String secondLineTitle = trimmedTitle.substring(truncatedTitle.length());
        // Note the argument order: the title font becomes layoutSecondaryLine's first parameter
        // and the smaller font its second.
        availableHeight -= layoutSecondaryLine(titleFont, secondLineTitle, first);

        // If the next row is going to overflow the view then don't show it.
        if (other.getLineHeight() > availableHeight)
            return;

        String truncatedSubTitle = fitText(subtitle, other);
        dateLabel = new TextLabel(this, SWT.NONE, truncatedSubTitle, other);
        availableHeight -= dateLabel.getContentHeight();
        dateLabel.setLayoutData("wrap");

        // If the next row is going to overflow the view then don't show it.
        if (availableHeight < dateLabel.getContentHeight())
            return;

        // The rest of the subtitle, after the part shown on the date label, is cut to the width
        // for the last label, which gets no wrap constraint.
        String secLine = subtitle.substring(truncatedSubTitle.length());
        secLine = TextTrimmer.truncate(secLine, other, availableWidth());
        authorLabel = new TextLabel(this, SWT.NONE, secLine, other);
    }

    private String trimQuotes(String title) {
        // Curly opening and closing double quotes are stripped, so a title wrapped in them loses
        // both; straight quotes stay. The trimmed title must be non-empty, because its first and
        // last characters are read.
        String str = title.trim();
        if (str.charAt(0) == '\u201C') {
            str = str.substring(1);
        }
        if (str.charAt(str.length() - 1) == '\u201D') {
            str = str.substring(0, str.length() - 1);
        }
        return str;
    }

    private int availableWidth() {
        // Leaves a 20-pixel margin on each side, so a list 300 pixels wide gives 260.
        return getContentWidth() - 20 * 2;
    }

    private int layoutSecondaryLine(ReaderFont first, String title, ReaderFont second) {
        int maxWidth = availableWidth();
        // The parameter title shadows the field, so this.title is the widget's own title, which is
        // measured in the font passed as second.
        String mutableTitle = this.title;

        int titleWidth = second.measure(mutableTitle);
        // After truncation the width is taken as exactly maxWidth, which leaves no room for the
        // first label.
        if (titleWidth > maxWidth) {
            // The title overflows, so truncate it.
            mutableTitle = TextTrimmer.truncate(mutableTitle, second, maxWidth);
            titleWidth = maxWidth;
        }

        int firstLineSpreadHeight = 0;

        BaseWidget last = null;
        // There is still some room, so fill the extra.
        if (!(title == null || title.length() == 0)) {
            // The remainder goes before the field title on the same row, in the font passed as
            // first, cut to whatever width the field title leaves. For example, a maximum of 260
            // and a field title 200 wide leave 60.
            int remainingWidth = maxWidth - titleWidth;
            if (remainingWidth > 0) {
                String text = TextTrimmer.truncate(title, first, remainingWidth);
                firstLabel = new TextLabel(this, SWT.NONE, text, first);
                firstLabel.setLayoutData("align left");
                firstLineSpreadHeight = firstLabel.getContentHeight();
                last = firstLabel;
            }
        }

        if (mutableTitle.length() > 0) {
            secondLabel = new TextLabel(this, SWT.NONE, mutableTitle, second) {
                @Override
                protected int getTextX() {
                    return 0;
                }
            };
            secondLabel.setLayoutData("align left");
            // The row height returned is the first label's if one was created, otherwise this
            // label's; 0 means no row was added.
            if (firstLineSpreadHeight == 0)
                firstLineSpreadHeight = secondLabel.getContentHeight();
            last = secondLabel;
        }
        // Only the row's last label wraps, so both labels share one line.
        if (last != null) {
            last.setLayoutData("wrap");
        }

        return firstLineSpreadHeight;
    }

    // Drops trailing words until the text fits the available width
    private String fitText(String pretrim, ReaderFont date) {
        int maxWidth = availableWidth();
        String[] subTitleSplit = pretrim.split(" ");

        String truncatedSubTitle = pretrim;
        int subTitleWidth = date.measure(truncatedSubTitle);
        int lastIndex = subTitleSplit.length - 1;
        // Words are removed from the end, each with the space before it, while more than one word
        // remains. For example, Alpha Beta Gamma loses Gamma, then Beta, until it fits. A single
        // word that is still too wide is cut by TextTrimmer.truncate.
        while (subTitleWidth > maxWidth && lastIndex > 0) {
            truncatedSubTitle = truncatedSubTitle.substring(0, truncatedSubTitle.length()
                    - subTitleSplit[lastIndex--].length() - 1);
            subTitleWidth = date.measure(truncatedSubTitle);
        }
        if (subTitleWidth > maxWidth) {
            truncatedSubTitle = TextTrimmer.truncate(truncatedSubTitle, date, maxWidth);
        }
        return truncatedSubTitle;
    }

    @Override
    protected int getContentHeight() {
		// The integer division happens first: a height of 100 gives 7 * 2 = 14, not 15.
		return book.getBounds().height / 13 * 2;
    }

    @Override
    protected int getContentWidth() {
		// The width is measured from the list, which is also the composite passed to super as the
		// parent.
		return book.getBounds().width;
    }

}
