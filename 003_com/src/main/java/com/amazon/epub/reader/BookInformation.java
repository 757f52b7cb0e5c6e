/*
 * Shows a two-column table of facts about the book currently loaded in the ReaderController. The
 * row objects are fields shared by both halves of the class: refresh copies values from the
 * current Reader into them, and open reads them when it builds the dialog, so refresh must have
 * run for the table to match the book. Which rows appear depends on those values: the writing mode
 * only for a language value of "ja", the layout rows only when a book type is set, and never a row
 * whose value is null. close shuts the dialog and forgets it.
 */
package com.amazon.epub.reader;

import com.amazon.epub.reader.swt.ReaderController;
import com.amazon.epub.reader.swt.SWTReader;
import com.amazon.epub.reader.swt.dialog.ShellDialog;
import com.amazon.dalvilix.common.language.LanguageTag;
import com.amazon.dalvilix.common.reader.Reader;
import com.amazon.kindlepreview.common.utils.FormatUtils;

import java.util.LinkedList;

import net.miginfocom.swt.MigLayout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * @class BookInformation
 * 
 * A class to display information about the current book
 */
public class BookInformation {
    private ReaderController reader;
    private ShellDialog dialog = null;
    /**
     * Each row keeps a label and a value; these starting values stand until refresh replaces them.
     */
    private InfoRow title = new InfoRow("Title", "");
    private InfoRow fileFormat = new InfoRow("File Format", "");
    private InfoRow contentLanguage = new InfoRow("Content Language", "");
    private InfoRow writingMode = new InfoRow("Primary Writing Mode", "");
    private InfoRow bookType = new InfoRow("Book Type", "");
    private InfoRow fixedLayout = new InfoRow("Fixed Layout", "");
    private InfoRow orientationLock = new InfoRow("Orientation Lock", "");
    private InfoRow regionMagnification = new InfoRow("Region Magnification", "");
    /**
     * These four start as the literal "Not Specified", and refresh later puts localized message
     * text in their place.
     */
    private InfoRow cover = new InfoRow("Cover", "Not Specified");
    private InfoRow tableOfContents = new InfoRow("Table Of Contents", "Not Specified");
    private InfoRow ncx = new InfoRow("NCX", "Not Specified");
    private InfoRow startReading = new InfoRow("Start Reading", "Not Specified");

    public BookInformation(ReaderController r) {
        this.reader = r;
    }

    /**
     * Tries to update the content of the UI based on the current reader
     */
    public void refresh() {
        // Without a loaded book nothing changes, so the rows keep whatever values they had before.
        Reader r = reader.getReader();
        if (r == null)
            return;
        title.setValue(r.getBookInfo().getDescription());
        // The format comes from FormatUtils, given the book's display name and the book file held
        // by the controller.
        fileFormat.setValue(FormatUtils.getReaderFormat(r.getBookInfo().getDisplayName(), reader.getBookFile()).toString());

        // The numeric LCID is turned into a language tag; when no tag comes back the localized
        // "not specified" text is shown instead.
        String language = LanguageTag.fromLCID(r.getLanguageCode());
        if (language == null || language.equals(""))
            language = SWTReader.getKprMessages().getString("not_specified");
        contentLanguage.setValue(language);
        // Writing mode and book type are copied as they are, null included; open takes a non-null
        // book type to mean a fixed-layout book and drops any null row.
        writingMode.setValue(r.getWritingMode());
        bookType.setValue(r.getBookType());

        String s = r.getFixedLayout();
        // For these three rows null falls back to "not specified".
        fixedLayout.setValue((s != null) ? s : SWTReader.getKprMessages().getString("not_specified"));

        s = r.getOrientationLock();
        orientationLock.setValue((s != null) ? s : SWTReader.getKprMessages().getString("not_specified"));

        s = r.getRegionMagnification();
        regionMagnification.setValue((s != null) ? s : SWTReader.getKprMessages().getString("not_specified"));

        // Each presence row shows the localized "specified" or "not specified" text, chosen by the
        // matching Reader flag; the start reading row asks the guide data instead.
        cover.setValue(String.valueOf(
                        r.hasCover() ? SWTReader.getKprMessages().getString("specified")
                                        : SWTReader.getKprMessages().getString("not_specified")));
        tableOfContents.setValue(String.valueOf(
                        r.hasTocPage() ? SWTReader.getKprMessages().getString("specified")
                                        : SWTReader.getKprMessages().getString("not_specified")));
        ncx.setValue(String.valueOf(r.hasNcx() ? SWTReader.getKprMessages().getString("specified") : SWTReader
                        .getKprMessages().getString("not_specified")));
        startReading.setValue(String.valueOf(r.getGuideData().isSpecified() ?
                        SWTReader.getKprMessages().getString("specified") : SWTReader.getKprMessages().getString(
                                                "not_specified")));
    }

    /**
     * Opens the Book Information dialog
     * 
     * @param parent
     *            the parent shell
     */
    public void open(Shell parent) {
        // No dialog is built unless a book is loaded.
        if (reader.getReader() == null) {
            return;
        }
        // initContent builds the table from the row fields as they stand when the dialog opens.
        dialog = new ShellDialog() {
            @Override
            protected void initContent(Shell shell) {

                shell.setText(SWTReader.getKprMessages().getString("Book_Information"));

                MigLayout layout = new MigLayout();
                shell.setLayout(layout);
                layout.setLayoutConstraints("fill");

                // create the table
                final Table table = new Table(shell, SWT.NONE);
                table.setHeaderVisible(false);
                table.setLinesVisible(true);
                TableColumn[] columns = new TableColumn[2];
                columns[0] = new TableColumn(table, SWT.NONE);
                columns[1] = new TableColumn(table, SWT.NONE);
                // Rows are collected in display order, and the optional ones join only when the
                // book's values call for them.
                LinkedList<InfoRow> infoList = new LinkedList<InfoRow>();
                infoList.add(title);
                infoList.add(fileFormat);
                infoList.add(contentLanguage);
                // The language value is compared without regard to case.
                if (contentLanguage.getValue().equalsIgnoreCase("ja")) {
                    infoList.add(writingMode);
                }
                // The four layout rows come in only with a book type, and the table of contents
                // row is listed only when there is none.
                if (bookType.getValue() != null) { // This is a fixed layout
                    infoList.add(bookType);
                    infoList.add(fixedLayout);
                    infoList.add(orientationLock);
                    infoList.add(regionMagnification);
                }
                infoList.add(cover);
                if (bookType.getValue() == null) {
                    infoList.add(tableOfContents);
                }
                infoList.add(ncx);
                infoList.add(startReading);
                // Every listed row gets a table item, but one whose value is null is disposed at
                // once and never shows; for example, a null title leaves the table starting at
                // File Format.
                TableItem[] tableData = new TableItem[infoList.size()];
                for (int i = 0; i < infoList.size(); i++) {
                    tableData[i] = new TableItem(table, SWT.NONE);
                    if (infoList.get(i).getValue() == null) {
                        tableData[i].dispose();
                    } else {
                        tableData[i].setText(0, infoList.get(i).getName());
                        tableData[i].setText(1, infoList.get(i).getValue());
                    }
                }
                columns[1].setAlignment(SWT.LEFT);
                // Columns are packed to their text first, and then the shell, so the dialog takes
                // the size of the finished table.
                columns[0].pack();
                columns[1].pack();
                shell.pack();
                shell.layout();
            }
        };
        dialog.open(parent, true);
    }

    /**
     * The reference is cleared even when no dialog was open, so the next open always builds a new
     * one.
     */
    public void close() {
        if (dialog != null) {
            dialog.close();
        }
        dialog = null;
    }

    /**
     * @class InfoRow
     * 
     * Class to hold key-value pairs
     */
       class InfoRow {
        /**
         * The name fills the first table column and the value the second; setValue is how refresh
         * updates a row in place.
         */
        private String name;
        private String value;

        InfoRow(String n, String v) {
            this.name = n;
            this.value = v;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
}
