/*
 * Dialog that lists each media id with a location and a transcode status in a three-column table.
 * The constructor fills statuses with not_started and takes locations from the blocks array.
 * buildContent creates one row per media id. updateStatus() later changes a row's status and keeps
 * the array in step even before the shell exists. A selection listener on the shell re-translates
 * the headers and statuses when the application locale differs from the dialog's.
 */
package com.amazon.epub.reader.transcode;

import static com.amazon.epub.reader.swt.SWTReader.getKprMessages;

import com.amazon.epub.reader.swt.SWTReader;
import com.amazon.epub.reader.swt.util.ShellDialog;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.miginfocom.swt.MigLayout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class TranscodeStatusDialog extends ShellDialog {
  
  /**
   * Parallel arrays indexed like mediaIds; rows stays null until buildContent runs.
   */
  private int[] mediaIds;
  
  private TableItem[] rows;
  
  private String[] statuses;
  
  private String[] locations;
  
  private Logger logger = Logger.getLogger(TranscodeStatusDialog.class.getName());

  public TranscodeStatusDialog(int[] mediaIds, int[] blocks) {
    this.mediaIds = mediaIds;
    loadLocations(blocks);
  }
  
  private void loadLocations(int[] blocks) {
    this.statuses = new String[this.mediaIds.length];
    for (int i = 0; i < this.mediaIds.length; i++) {
      this.statuses[i] = "not_started";
    }
    Map<String,String> map = new LinkedHashMap<String,String>();
    // blocks is read as (id, location) pairs, and the first pair for an id wins. For example,
    // {5,120,5,300,8,40} maps 5 to "120" and 8 to "40".
    for (int i = 0; i < blocks.length; i+=2) {
      if (map.containsKey(Long.toString(blocks[i])) == false) {
        map.put(Long.toString(blocks[i]), Long.toString(blocks[i + 1]));
      }
    }
    this.locations = new String[this.mediaIds.length];
    for (int i = 0; i < this.mediaIds.length; i++) {
      // Ids with no pair get an empty location.
      this.locations[i] = map.getOrDefault(Integer.toString(this.mediaIds[i]), "");
    }
  }

  @Override
  protected void buildContent(final Shell shell) {
    final TableColumn[] columns = new TableColumn[3];
    shell.addShellListener(
      new ShellListener() {

        @Override
        public void shellActivated(ShellEvent arg0) {
          
        }

        @Override
        public void shellClosed(ShellEvent arg0) {
          // Nothing to do here for now
          
        }

        @Override
        public void shellDeactivated(ShellEvent arg0) {
          // Nothing to do here for now
          
        }

        @Override
        public void shellDeiconified(ShellEvent arg0) {
          // Nothing to do here for now
          
        }

        @Override
        public void shellIconified(ShellEvent arg0) {
          // Nothing to do here for now
          
        }
      }
    );
    shell.setText(getKprMessages().getString("Transcode_Status"));
    MigLayout layout = new MigLayout();
    shell.setLayout(layout);
    layout.setLayoutConstraints("fill");
    Table table = new Table(shell, SWT.NONE);
    table.setHeaderVisible(true);
    table.setLinesVisible(true);

    columns[0] = new TableColumn(table, SWT.NONE);
    columns[0].setText(getKprMessages().getString("videos"));
    columns[1] = new TableColumn(table, SWT.NONE);
    columns[1].setText(getKprMessages().getString("Location"));
    columns[2] = new TableColumn(table, SWT.NONE);
    columns[2].setText(getKprMessages().getString("status"));

    rows = new TableItem[this.mediaIds.length];
    for (int i = 0; i < this.mediaIds.length; i++) {
      rows[i] = new TableItem(table, SWT.NONE);
      rows[i].setText(0, getKprMessages().getString("media") + this.mediaIds[i]);
      rows[i].setText(1, this.locations[i]);
      rows[i].setText(2, this.statuses[i]);
    }

    columns[1].setAlignment(SWT.LEFT);
    
    // Handles a Selection event sent to the shell. When the locale has changed, every text is
    // rebuilt through the message bundle, with statuses looked up as message keys. The columns and
    // shell are then repacked and the new locale is stored.
    shell.addListener(SWT.Selection, new Listener() {
      public void handleEvent(Event e) {
        
        logger.log(Level.INFO, "Language settings has changed. Previous Language : "+getLocale().getLanguage() + "Current Language : "+ SWTReader.getCurrentLocale().getLanguage());
        
        if(!SWTReader.getCurrentLocale().equals(getLocale())) {
          shell.setText(getKprMessages().getString("Transcode_Status"));
          columns[0].setText(getKprMessages().getString("videos"));
          columns[1].setText(getKprMessages().getString("Location"));
          columns[2].setText(getKprMessages().getString("status"));
          
          for (int i = 0; i < mediaIds.length; i++) {
            rows[i].setText(0, getKprMessages().getString("media") + mediaIds[i]);
            rows[i].setText(1, locations[i]);
            rows[i].setText(2, getKprMessages().getString(statuses[i]));
          }
          
          columns[0].pack();
          columns[1].pack();
          columns[2].pack();
          
          shell.pack();
          shell.layout();
          setLocale(SWTReader.getCurrentLocale());
        }
      }
    });
    
    
    columns[0].pack();
    columns[1].pack();
    columns[2].pack();

    shell.pack();
    shell.layout();
  }
  
  /**
   * Ids that are not listed are ignored. The status array is updated even when the shell is
   * closed, so a later build shows the latest value.
   */
  public void updateStatus(String status, int mediaId) {
    final int index = indexOfMedia(mediaId);
    if(index != -1) {
      statuses[index] = status;
      if (shell != null && shell.isDisposed() == false) {
        // The status key is shown as given; only the locale-change handler translates it.
        rows[index].setText(2, status);
      }
    }
  }

  /**
   * Linear search that returns the first index holding mediaId, or -1.
   */
  private int indexOfMedia(int mediaId) {
    for (int i = 0; i < mediaIds.length; i++) {
      if (mediaId == mediaIds[i]) {
        return i;
      }
    }
    return -1;
  }
}
