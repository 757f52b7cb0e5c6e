/*
 * Shows a read-only table of metadata about the book loaded in the previewer. refresh() copies
 * values from the previewer's BookReader into the InfoItem fields. open() later builds a dialog
 * whose rows come from those same fields, so refresh() must run first for the table to show
 * current data. Missing values become localized specified or not-specified text, and a null value
 * hides its row. close() drops the dialog, so the next open() builds a fresh one.
 */
package com.amazon.epub.reader;

import static com.amazon.epub.reader.swt.SWTReader.getKprMessages;

import com.amazon.epub.reader.swt.PreviewerComposite;
import com.amazon.epub.reader.swt.util.ShellDialog;
import com.amazon.dalvilix.common.language.LanguageTag;
import com.amazon.dalvilix.common.reader.BookReader;
import com.amazon.dalvilix.common.utils.FormatUtilities;

import java.util.LinkedList;
import java.util.List;

import net.miginfocom.swt.MigLayout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class BookInfoDialog {

    private ShellDialog infoDialog = null;

    private PreviewerComposite reader;

    /**
     * Each field pairs a fixed row label with a value that refresh() overwrites; the table shows
     * whatever value was set last.
     */
    private InfoItem title = new InfoItem("Title", "");

    private InfoItem fileFormat = new InfoItem("File Format", "");

    private InfoItem contentLanguage = new InfoItem("Content Language", "");

    private InfoItem writingMode = new InfoItem("Primary Writing Mode", "");

    private InfoItem bookType = new InfoItem("Book Type", "");

    private InfoItem fixedLayout = new InfoItem("Fixed Layout", "");

    private InfoItem orientationLock = new InfoItem("Orientation Lock", "");

    private InfoItem regionMagnification = new InfoItem("Region Magnification", "");

    /**
     * The presence rows start with a fixed not-specified text, which is what open() would show if
     * refresh() had not run yet.
     */
    private InfoItem cover = new InfoItem("Cover", "Not Specified");

    private InfoItem tableOfContents = new InfoItem("Table Of Contents", "Not Specified");

    private InfoItem ncx = new InfoItem("NCX", "Not Specified");
    
    private InfoItem startReading = new InfoItem("Start Reading", "Not Specified");

    public BookInfoDialog(PreviewerComposite reader) {
        this.reader = reader;
    }

    /**
     * Reads every displayed value from the previewer's current BookReader. When no book is loaded
     * it returns at once and keeps the old values.
     */
    public void refresh() {

        BookReader bookReader = reader.getBookReader();
        if (bookReader == null) {
            return;
        }

        title.setValue(bookReader.getBookInfo().getTitle());
        fileFormat.setValue(FormatUtilities.getReaderFormat(bookReader.getBookInfo().getFormat(), reader.getSkin()).toString());

        // The reader supplies a numeric LCID. A code that maps to null or an empty string is shown
        // as the localized not-specified text instead.
        String language = LanguageTag.fromLCID(bookReader.getLanguageCode());
        if (language == null || language.equals("")) {
            language = getKprMessages().getString("not_specified");
        }

        contentLanguage.setValue(language);

        writingMode.setValue(bookReader.getWritingMode());

        // The book type is stored exactly as returned, including null. open() reads null as a book
        // without a type and leaves out the layout rows.
        bookType.setValue(bookReader.getBookType());

        String fixedLayoutString = bookReader.getFixedLayout();
        fixedLayout.setValue(fixedLayoutString != null ? fixedLayoutString : getKprMessages().getString("not_specified"));

        String orientationLockString = bookReader.getOrientationLock();
        orientationLock.setValue(orientationLockString != null ? orientationLockString : getKprMessages().getString("not_specified"));

        String regionMagnificationString = bookReader.getRegionMagnification();
        regionMagnification.setValue(regionMagnificationString != null ? regionMagnificationString : getKprMessages().getString("not_specified"));
        
        // Each of these four presence flags becomes either the localized "specified" message or
        // the "not_specified" message.
        cover.setValue(String.valueOf(bookReader.hasCover() ? getKprMessages().getString("specified") : getKprMessages().getString("not_specified")));
        tableOfContents.setValue(String.valueOf(bookReader.hasTocPage() ? getKprMessages().getString("specified") : getKprMessages().getString("not_specified")));
        ncx.setValue(String.valueOf(bookReader.hasNcx() ? getKprMessages().getString("specified") : getKprMessages().getString("not_specified")));
        startReading.setValue(String.valueOf(bookReader.getGuideData().hasStartReading() ? getKprMessages().getString("specified") : getKprMessages().getString("not_specified")));
    }

    /**
     * Builds and shows the dialog from the values last set by refresh(). No dialog opens when no
     * book is loaded. The table is built in the anonymous ShellDialog's buildContent.
     */
    public void open(Shell shell) {
        if (reader.getBookReader() == null) {
            return;
        }

        infoDialog = new ShellDialog() {
            @Override
            protected void buildContent(Shell shell) {
                shell.setText(getKprMessages().getString("Book_Information"));
                MigLayout layout = new MigLayout();
                shell.setLayout(layout);
                layout.setLayoutConstraints("fill");

                Table infoTable = new Table(shell, SWT.NONE);
                infoTable.setHeaderVisible(false);
                infoTable.setLinesVisible(true);

                TableColumn[] columns = new TableColumn[2];
                columns[0] = new TableColumn(infoTable, SWT.NONE);
                columns[1] = new TableColumn(infoTable, SWT.NONE);

                List<InfoItem> items = new LinkedList<InfoItem>();
                items.add(title);
                items.add(fileFormat);
                items.add(contentLanguage);

                // The writing mode row appears only when the language value equals "ja", ignoring
                // case. For example "JA" qualifies, but the localized not-specified text does not.
                if ((contentLanguage.getValue()).equalsIgnoreCase("ja")) {
                    items.add(writingMode);
                }

                // A non-null book type adds the four layout rows, while a null book type adds the
                // table-of-contents row instead. Exactly one of these two groups is shown.
                if (bookType.getValue() != null) {
                    items.add(bookType);
                    items.add(fixedLayout);
                    items.add(orientationLock);
                    items.add(regionMagnification);

                }

                items.add(cover);
                if (bookType.getValue() == null) {
                    items.add(tableOfContents);
                }

                items.add(ncx);
                items.add(startReading);

                // A row is created for every item, and any row whose value is null is disposed at
                // once. For example, a null writing mode leaves no empty line in the table.
                TableItem[] rows = new TableItem[items.size()];
                for (int i = 0; i < items.size(); i++) {
                    rows[i] = new TableItem(infoTable, SWT.NONE);
                    if (items.get(i).getValue() == null) {
                        rows[i].dispose();
                    }
                    else {
                        rows[i].setText(0, items.get(i).getLabel());
                        rows[i].setText(1, items.get(i).getValue());
                    }
                }

                columns[1].setAlignment(SWT.LEFT);

                // Columns are packed to their text before the shell is packed, so the window sizes
                // itself to the widest label and value.
                columns[0].pack();
                columns[1].pack();

                shell.pack();
                shell.layout();
            }
        };

        infoDialog.open(shell, true);
    }

    /**
     * Does nothing when no dialog is open. The field is cleared either way, so the next open()
     * starts over.
     */
    public void close() {
        if (infoDialog != null) {
            infoDialog.close();
        }
        infoDialog = null;
    }

    /**
     * Label and value pair; the label is fixed at construction and only the value changes.
     */
    class InfoItem {
        private String label;

        private String value;

        InfoItem(String label, String value) {
            this.label = label;
            this.value = value;
        }

        public String getLabel() {
            return label;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
}
