/*
 * Shows a read-only two-column table of metadata about the book open in a ReaderViewComposite.
 * fillValues copies data from the current ReaderView into a fixed set of BookInfoRow fields.
 * openDialog later builds a new ShellDialog whose table is filled from those same fields, so
 * fillValues has to run first for the dialog to show current data. Which rows appear depends on
 * the stored values: a null value hides a row, the language decides whether the writing-mode row
 * is shown, and the book type decides between the layout rows and the table-of-contents row.
 */
package com.amazon.epub.reader;

import com.amazon.epub.reader.swt.ReaderViewComposite;
import com.amazon.epub.reader.swt.SWTReader;
import com.amazon.epub.reader.swt.util.ShellDialog;
import com.amazon.dalvilix.common.language.LanguageTag;
import com.amazon.dalvilix.common.reader.ReaderView;
import com.amazon.dalvilix.common.utils.BookFormatUtils;

import java.util.LinkedList;
import java.util.List;

import net.miginfocom.swt.MigLayout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class BookInfoDialog {
    
    private ReaderViewComposite host;
    private ShellDialog dialog = null;
    /**
     * Rows start with either an empty string or a literal "Not Specified" and keep it until
     * fillValues overwrites them. An empty string is not null, so such a row is still listed if
     * the dialog opens before fillValues has run.
     */
    private BookInfoRow title = new BookInfoRow("Title", "");
    private BookInfoRow fileFormat = new BookInfoRow("File Format", "");
    private BookInfoRow contentLanguage = new BookInfoRow("Content Language", "");
    private BookInfoRow writingMode = new BookInfoRow("Primary Writing Mode", "");
    private BookInfoRow bookType = new BookInfoRow("Book Type", "");
    private BookInfoRow fixedLayout = new BookInfoRow("Fixed Layout", "");
    private BookInfoRow orientationLock = new BookInfoRow("Orientation Lock", "");
    private BookInfoRow regionMagnification = new BookInfoRow("Region Magnification", "");
    private BookInfoRow cover = new BookInfoRow("Cover", "Not Specified");
    private BookInfoRow tableOfContents = new BookInfoRow("Table Of Contents", "Not Specified");
    private BookInfoRow ncx = new BookInfoRow("NCX", "Not Specified");
    private BookInfoRow startReading = new BookInfoRow("Start Reading", "Not Specified");

    public BookInfoDialog(ReaderViewComposite host) {
        this.host = host;
    }

    /**
     * Returns without touching any row when no book view is open. Fallback texts come from the
     * message bundle's not_specified and specified keys. writingMode and bookType take the view's
     * values unchanged, so either may become null and be hidden later.
     */
    public void fillValues() {
        ReaderView view =host.getCurrentBookView();
        if(view == null) {
            return;
        }
        title.setValue(view.getBookInfo().getTitle());
        // The format is detected from the book's file path together with the host's skin, and is
        // stored through its toString.
        fileFormat.setValue(BookFormatUtils.detectReaderFormat(view.getBookInfo().getPath(),host.getSkin()).toString());
        String contentLang = LanguageTag.fromLCID(view.getLanguageCode());
        // An LCID that yields a null or empty tag is shown as the localized not-specified text
        // instead.
        if (contentLang == null || contentLang.equals("")) {
            contentLang = SWTReader.getKprMessages().getString("not_specified");
        }
        contentLanguage.setValue(contentLang);
        writingMode.setValue(view.getWritingMode());
        bookType.setValue(view.getBookType());

        String fixedLayoutString = view.getFixedLayout();
        fixedLayout.setValue(fixedLayoutString != null ? fixedLayoutString : SWTReader.getKprMessages().getString("not_specified"));
        String orientationLockString = view.getOrientationLock();
        orientationLock.setValue(orientationLockString != null ? orientationLockString : SWTReader.getKprMessages().getString("not_specified"));
        String regionMagnificationString = view.getRegionMagnification();
        regionMagnification.setValue(regionMagnificationString != null ? regionMagnificationString : SWTReader.getKprMessages().getString("not_specified"));
        // Each of these four checks maps true to the localized specified text and false to the
        // not-specified text.
        cover.setValue(String.valueOf(view.hasCover() ==true ? SWTReader.getKprMessages().getString("specified") : SWTReader.getKprMessages().getString("not_specified")));
        tableOfContents.setValue(String.valueOf(view.hasTocPage() == true ? SWTReader.getKprMessages().getString("specified") : SWTReader.getKprMessages().getString("not_specified")));
        ncx.setValue(String.valueOf(view.hasNcx() == true ? SWTReader.getKprMessages().getString("specified") : SWTReader.getKprMessages().getString("not_specified")));
        startReading.setValue(String.valueOf(view.getGuideData().isStartOrText() == true ? SWTReader.getKprMessages().getString("specified") : SWTReader.getKprMessages().getString("not_specified")));
    }

    /**
     * Does nothing when no book is open. The table reflects the row fields as they stand at this
     * moment, because this method does not call fillValues itself.
     */
    public void openDialog(Shell shell) {
        if (host.getCurrentBookView()==null) {
            return;
        }
        // A new ShellDialog is built on every open; close() relies on the dialog field to reach the
        // one currently shown.
        dialog = new ShellDialog() {

            @Override
            protected void buildContent(Shell shell) {
                shell.setText(SWTReader.getKprMessages().getString("Book_Information"));
                MigLayout layout = new MigLayout();
                shell.setLayout(layout);
                layout.setLayoutConstraints("fill");
                Table table = new Table(shell, SWT.NONE);
                table.setHeaderVisible(false);
                table.setLinesVisible(true);
                TableColumn[] column = new TableColumn[2];
                column[0] = new TableColumn(table, SWT.NONE);
                column[1] = new TableColumn(table, SWT.NONE);

                List<BookInfoRow> rows = new LinkedList();
                rows.add(title);
                rows.add(fileFormat);
                rows.add(contentLanguage);
                
                // The writing-mode row is listed only when the stored language equals ja, ignoring
                // case. The localized fallback text for a missing language does not match.
                if (contentLanguage.getValue().equalsIgnoreCase("ja")) {
                    rows.add(writingMode);
                }
                // A non-null book type adds the four layout rows. A null book type instead adds
                // the table-of-contents row below, so exactly one of the two groups is shown.
                if (bookType.getValue() != null) {
                    rows.add(bookType);
                    rows.add(fixedLayout);
                    rows.add(orientationLock);
                    rows.add(regionMagnification);
                }

                rows.add(cover);
                if (bookType.getValue() == null) {
                    rows.add(tableOfContents);
                }
                rows.add(ncx);
                rows.add(startReading);    

                TableItem[] items = new TableItem[rows.size()];

                for (int i = 0; i < rows.size(); i++) {
                    items[i] = new TableItem(table, SWT.NONE);
                    // A row whose value is null still gets an item, but it is disposed at once and
                    // leaves no line in the table. For example, a book whose getWritingMode
                    // returns null loses that row even when its language is ja.
                    if (rows.get(i).getValue() == null) {
                        items[i].dispose();
                    } else {
                        items[i].setText(0, rows.get(i).getLabel());
                        items[i].setText(1, rows.get(i).getValue());
                    }                    
                }
                
                column[1].setAlignment(SWT.LEFT);
                // The columns are packed after every item is in place so each fits its widest
                // text. The shell is packed afterwards so that it fits the table.
                column[0].pack();
                column[1].pack();

                shell.pack();
                shell.layout();
            }
        };
        dialog.open(shell, true);
    }

    /**
     * Closes the dialog shown by the latest openDialog, if there is one. Clearing the field
     * afterwards makes a second call do nothing.
     */
    public void close() {
        if (dialog != null) {
            dialog.close();
        }
        dialog = null;
    }

    /**
     * A label and value pair. The label is fixed when the row is built, and fillValues replaces
     * the value.
     */
    class BookInfoRow {

        private String label;
        private String value;

        BookInfoRow(String label, String value) {

            this.label = label;
            this.value = value;
        }

        public String getLabel() {
            return label;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value){
            this.value = value;
        }

    }
}
