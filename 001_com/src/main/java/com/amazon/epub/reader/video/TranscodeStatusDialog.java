/*
 * Shows a table of video ids, locations and transcode statuses in a dialog shell. The constructor
 * fills status and location arrays that run parallel to videoIds. buildContent, called by
 * ShellDialog while it opens the shell, turns them into rows. setStatus always updates the array
 * and touches a row only while the shell is alive, so statuses set before the dialog is shown
 * still appear when it is built.
 */
package com.amazon.epub.reader.video;

import com.amazon.epub.reader.toolbar.ShellDialog;

import java.util.LinkedHashMap;
import java.util.Map;

import net.miginfocom.swt.MigLayout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class TranscodeStatusDialog extends ShellDialog
{
    // internal data
    private int[] videoIds;
    /**
     * Parallel to videoIds, so the row, status and location for a video share its index.
     */
    private TableItem[] rows;
    private String[] statuses;
    private String[] locations;

    public TranscodeStatusDialog(int[] videoIds, int[] videoData)
    {
        this.videoIds = videoIds;
        initData(videoData);
    }

    /**
     * Pairs the video ids with their locations; videoData holds id/location pairs.
     */
    private void initData(int[] videoData)
    {
        // Every video starts as "Not Started" until setStatus changes it.
        statuses = new String[videoIds.length];
        for(int i = 0; i < videoIds.length;i++)
        {
            statuses[i] = "Not Started";     
        }

        Map<String, String> desc = new LinkedHashMap<String, String>();
        // videoData is read as flat id/location pairs. With {5, 120, 7, 300, 5, 999}, id 5 maps to
        // "120" and id 7 to "300".
        for(int i = 0; i < videoData.length;i+=2)
        {
            // The first pair for an id wins, so the later 5/999 pair is ignored.
            if (!desc.containsKey(Long.toString(videoData[i])))
            {
                desc.put(Long.toString(videoData[i]), Long.toString(videoData[i+1]));
            }
        }

        locations = new String[videoIds.length];
        for(int i=0; i < videoIds.length;i++)
        {
            // Keys are decimal strings, so an int id finds its pair. An id with no pair gets null,
            // for example 9 with the data above.
            locations[i] = desc.get(Integer.toString(videoIds[i]));
        }
    }

    @Override
    protected void buildContent(Shell shell) {
        // Uses the shell field, which showPositioned sets to the same shell before calling
        // buildContent.
        this.shell.addShellListener(new ShellListener(){

            public void shellActivated(ShellEvent e)
            {
            }

            public void shellClosed(ShellEvent e)
            {
            }

            public void shellDeactivated(ShellEvent e)
            {
            }

            public void shellDeiconified(ShellEvent e)
            {
            }

            public void shellIconified(ShellEvent e)
            {
            }

        });
        shell.setText("Transcode Status");
        MigLayout mig = new MigLayout();
        shell.setLayout(mig);
        mig.setLayoutConstraints("fill");
        Table table = new Table(shell, SWT.NONE);
        table.setHeaderVisible(true);
        table.setLinesVisible(true);

        // columns
        TableColumn[] columns = new TableColumn[3];
        columns[0] = new TableColumn(table, SWT.NONE);
        columns[0].setText("Videos");
        columns[1] = new TableColumn(table, SWT.NONE);
        columns[1].setText("Location");
        columns[2] = new TableColumn(table, SWT.NONE);
        columns[2].setText("Status");

        // fill rows
        rows = new TableItem[videoIds.length];
        // Rows are rebuilt from the arrays each time the content is built.
        for (int i = 0; i < videoIds.length; i++)
        {
            rows[i] = new TableItem(table, SWT.NONE);
            rows[i].setText(0, "media"+videoIds[i]);
            // A video without a location shows an empty cell.
            rows[i].setText(1, locations[i] != null ? locations[i] : "");
            rows[i].setText(2,statuses[i]);
        }

        columns[1].setAlignment(SWT.LEFT);

        // Packing after the rows are filled sizes each column to its header and cell text.
        for (TableColumn column : columns)
        {
            column.pack();
        }

        shell.pack();
        shell.layout();
    }

    public void setStatus(String status, int videoId)
    {
        int k;
          
        // An id that is not in videoIds is ignored.
        if ((k = indexOfVideo(videoId)) != -1)
        {
            statuses[k] = status;
            // Before show and after close the shell field is null, so only the array changes and
            // buildContent shows the value later.
            if (shell != null && !shell.isDisposed()) 
            {
              rows[k].setText(2,status);
            }
            
        }
    }

    private int indexOfVideo(int videoId)
    {
        for(int i = 0; i < videoIds.length;i++)
        {
            // With duplicate ids, only the first index is updated.
            if(videoId == videoIds[i]) return i;
        }
        return -1;
    }
}
