package com.amazon.epub.reader.transcode;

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

/**
 * The view exposed to the user indicating which files are currently facing transcoding.
 *
 */
public class TranscodeStatusView extends ShellDialog {

	private int[] mediaIds;
	private TableItem[] items;
    private String[] statuses;
    private String[] locations;
    private Logger logger = Logger.getLogger(TranscodeStatusView.class.getName());
	
	/**
	 * Constructor.
	 * @param mediaIds The IDs of the media for which to display transcoding status
	 * @param tagPositions Pairs of media ID and location of the items to display
	 */
	public TranscodeStatusView(int[] mediaIds, int[] tagPositions)
	{
		this.mediaIds = mediaIds;
		
		buildTables(tagPositions);
	}

    /**
     * tagPositions holds flat pairs of media id and location, e.g. {7, 120, 9, 300} maps 7 to 120
     * and 9 to 300.
     */
    private void buildTables(int[] tagPositions) {
        statuses = new String[mediaIds.length];
    	for (int i = 0; i < mediaIds.length; i++) {
    		statuses[i] = "not_started";
    	}
    	
        /* Create a map to get the media location from the media id */
		Map<String, String> mediaIdToLocMap = new LinkedHashMap<String, String>();
		for (int i = 0; i < tagPositions.length; i += 2) {
			// The first location seen for a media id wins; later pairs with that id are ignored.
			if (!mediaIdToLocMap.containsKey(Long.toString(tagPositions[i]))) {
				mediaIdToLocMap.put(Long.toString(tagPositions[i]), Long.toString(tagPositions[i + 1]));
			}
		}
		
		locations = new String[mediaIds.length];
		for (int i = 0; i < mediaIds.length; i++) {
			// A media id with no pair in tagPositions gets an empty location.
			String location = mediaIdToLocMap.get(Integer.toString(mediaIds[i]));
			locations[i] = location != null ? location : "";
		}
    }

	@Override
	protected void buildContent(final Shell shell) {
        shell.addShellListener(new ShellListener(){
            @Override
            public void shellActivated(ShellEvent event) {
            }

            @Override
            public void shellClosed(ShellEvent event) {
            }

            @Override
            public void shellDeactivated(ShellEvent event) {
            }

            @Override
            public void shellDeiconified(ShellEvent event) {
            }

            @Override
            public void shellIconified(ShellEvent event) {
            }
            
        });
        
		shell.setText(SWTReader.getKprMessages().getString("Transcode_Status"));
		
		MigLayout layout = new MigLayout();
		shell.setLayout(layout);
		layout.setLayoutConstraints("fill");
		
		
		final Table table = new Table(shell, SWT.NONE);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		
		final TableColumn[] columns = new TableColumn[3];
		columns[0] = new TableColumn(table, SWT.NONE);
		columns[0].setText(SWTReader.getKprMessages().getString("videos"));
		
		columns[1] = new TableColumn(table, SWT.NONE);
		columns[1].setText(SWTReader.getKprMessages().getString("Location"));
		
		columns[2] = new TableColumn(table, SWT.NONE);
		columns[2].setText(SWTReader.getKprMessages().getString("status"));
		
		items = new TableItem[mediaIds.length];
		for (int i = 0; i < mediaIds.length; i++) {
			items[i] = new TableItem(table, SWT.NONE);
			items[i].setText(0, SWTReader.getKprMessages().getString("media") + mediaIds[i]);
			items[i].setText(1, locations[i]);
			items[i].setText(2, statuses[i]);
		}
		
		columns[1].setAlignment(SWT.LEFT);
		
		/* Enable locale support for Transcode Status view. */
		shell.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event e) {
				logger.log(Level.INFO, "Language settings has changed." + " Previous Language : "
						+ TranscodeStatusView.this.getLocale().getLanguage() + "" + "Current Language : "
						+ SWTReader.getCurrentLocale().getLanguage());
				
				// Labels are rebuilt only when the reader's locale differs from this dialog's, and
				// the new locale is stored afterward so repeat events do nothing.
				if (!SWTReader.getCurrentLocale().equals(TranscodeStatusView.this.getLocale())) {
					shell.setText(SWTReader.getKprMessages().getString("Transcode_Status"));
					columns[0].setText(SWTReader.getKprMessages().getString("videos"));
					columns[1].setText(SWTReader.getKprMessages().getString("Location"));
					columns[2].setText(SWTReader.getKprMessages().getString("status"));
					
					for (int i = 0; i < mediaIds.length; i++) {
						items[i].setText(0, SWTReader.getKprMessages().getString("media") + mediaIds[i]);
						items[i].setText(1, locations[i]);
						// Statuses are stored as message keys and translated here, while initial
						// setup and updateStatus show the raw key.
						items[i].setText(2, SWTReader.getKprMessages().getString(statuses[i]));
					}
					columns[0].pack();
					columns[1].pack();
					columns[2].pack();
					
					shell.pack();
					shell.layout();
					
					TranscodeStatusView.this.setLocale(SWTReader.getCurrentLocale());
				}
			}			
		});
		
		/* Enable locale support for Transcode Status view. - Ends */
		
		columns[0].pack();
		columns[1].pack();
		columns[2].pack();
		
		shell.pack();
		shell.layout();
	}

    /** Updates the transcode status for a particular media ID
     * @param status The new status of the media
     * @param mediaId The media ID to update
     */
    public void updateStatus(String status, int mediaId)
    {
		int index = -1;
		// Updates for ids not shown in this view are ignored.
		if((index = indexOf(mediaId)) != -1) {
			statuses[index] = status;
			// The status is kept even without a live shell so the table shows it when it is next
			// built.
			if (shell != null && !shell.isDisposed()) {
				items[index].setText(2, status);
			}
		}
	}
	
	private int indexOf(int mediaId) {
		for (int i = 0; i < mediaIds.length; i++) {
			if (mediaId == mediaIds[i]) {
				return i;
			}
		}
		
		return -1;
	}
}
