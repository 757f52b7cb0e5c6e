/*
 * Shows one page of the open book on an SWT canvas and turns navigation, search, zoom and mouse
 * input into calls on the document reader. Each paint has the document draw into the controller's
 * renderer, copies the renderer's scaled image onto the canvas and then saves a PageViewState
 * snapshot, so getLocatable always reflects the last paint. Commands come in through
 * executeCommand; most of them move the document, commit through the controller, refresh the
 * remembered positions and repaint synchronously. The document, displayMode, searchPosition and
 * zoomImage fields are shared by all these paths, and setDocument must run before any command,
 * search or click, since those dereference document without a null check.
 */
package com.amazon.epub.reader.swt;

import com.amazon.common.FileUtils;
import com.amazon.common.IPluginMouseClickArgs;
import com.amazon.common.IViewPlugin;
import com.amazon.epub.reader.Main;
import com.amazon.epub.reader.imaging.ImageDecoderFactory;
import com.amazon.epub.reader.kindlegen.DpiScale;
import com.amazon.epub.reader.kindlegen.ProcessRunner;
import com.amazon.epub.reader.navigation.AbstractLocatable;
import com.amazon.epub.reader.navigation.Locatable;
import com.amazon.epub.reader.navigation.Navigator;
import com.amazon.epub.reader.plat.PlatformServices;
import com.amazon.epub.reader.search.WordLocation;
import com.amazon.epub.reader.swt.dialog.DialogUtils;
import com.amazon.dalvilix.common.reader.KindleSkinFactory;
import com.amazon.dalvilix.common.reader.Reader;
import com.amazon.dalvilix.common.reader.ReaderLayout;
import com.amazon.dalvilix.common.reader.ReaderUtils;
import com.amazon.dalvilix.common.reader.structs.Point2;
import com.amazon.dalvilix.common.reader.structs.Theme;
import com.amazon.dalvilix.common.reader.types.Platform;
import com.amazon.dalvilix.common.search.WordHits;
import com.dalvilix.amazon.system.drawing.Size;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;

public class PageView extends Canvas implements Navigator, CommandHandler {
	
    private Logger log = Logger.getLogger(PageView.class.getPackage().getName());
	
	/* package */final ImageDecoderFactory layout;

	/* package */final ReaderController controller;

	private Reader document;

	/**
	 * Position of the last search hit used as the anchor for the next search step; null when the
	 * last search found nothing, and -1 after clearHighlight.
	 */
	private Integer searchPosition;

	/**
	 * Encoded bytes of an image from the book, drawn instead of the page while displayMode is
	 * ZOOM_IMAGE.
	 */
	private byte[] zoomImage;

	private Boolean hasSearch = null;
	
	/**
	 * Current state of the widget
	 */
	private Locatable savedState;

	/**
	 * Error links are created only by a failed paint and disposed at the start of the next paint,
	 * so they show for a single frame of errors.
	 */
	private Link errorLink;
	
	private Link mailingLink;

	/* package */DisplayMode displayMode;
	
	/**
	 * Start and end positions from the last counted change; the -1 start values make the first
	 * updateLastPosition always count.
	 */
	private int lastFirstPosition = -1;
	
	private int lastLastPosition = -1;

	public PageView(Composite parent, final ReaderController controller_,
			final ImageDecoderFactory layout_) {
		super(parent, SWT.NONE);

		setLayoutData("grow");
		layout = layout_;
		controller = controller_;
		
		// Only the theme call is guarded; painting, commands and mouse handling all dereference
		// controller unconditionally.
		if (this.controller != null) {
			applyTheme(controller.getReaderLayout());
		}

		registerListeners();
	}
	
	public void applyTheme(ReaderLayout readerLayout) {
		Color color = readerLayout.isGrayscale() ? DialogUtils.LIGHT_GRAY
				: DialogUtils.WHITE;
		setBackground(color);
	}

	private void registerListeners() {
		addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent paintEvent) {
				paint(paintEvent);
			}
		});

		addMouseListener(new PageMouseListener());

		addKeyListener(new PageKeyListener(controller, this));

		addControlListener(new ControlAdapter() {
			public void controlResized(ControlEvent controlEvent) {
				// A resize changes the page size, so the document is laid out again before the
				// next paint.
				if (controlEvent.widget == PageView.this)
				{
					refresh();
				}
			}
		});
	}

	void paint(PaintEvent paintEvent_) {
		if ((errorLink != null) && !errorLink.isDisposed()) {
			errorLink.dispose();
			errorLink = null;
		}
		
		if((mailingLink != null) && !mailingLink.isDisposed()) {
			mailingLink.dispose();
			mailingLink = null;
		}
		
		// Size in device pixels, used for the zoomed image; the page itself is sized in scaled
		// units in the finally block.
		Point p = getSize();
		
		// Returning here, before the try, skips the finally block, so nothing is drawn while no
		// book is open.
		if (!controller.isBookOpen()) {
			return;
		}
		try{
		if (displayMode == DisplayMode.COVER_IMAGE) {
			document.showCover(controller.renderer);
		} else if (displayMode == DisplayMode.ZOOM_IMAGE) {
			// The zoomed bytes are decoded once as a check; when there are none or they do not
			// decode, the view drops back to the page and stays in page mode.
			if ((zoomImage == null)
					|| (controller.renderer.decoder.decode(
							zoomImage, new Size(p.x, p.y), 1) == null)) {
				displayMode = DisplayMode.FILE_LOC;
				document.drawPage(controller.renderer);
			} else {
				controller.renderer.drawBytes(zoomImage, p.x, p.y, true);
			}
		} else {

			document.drawPage(controller.renderer);
		}
		// The && binds tighter than ||: a tablet non-fixed-layout book or the other platform kind,
		// on the first page with a cover image, switches the next paint to the cover.
		if ((controller.getReaderLayout().getKind() == Platform.TABLET
				&& !document.isFixedLayoutBook() || controller.getReaderLayout()
				.getKind() == Platform.IOS)
				&& !document.canGoPrevious() && document.getBookInfo().hasCoverImage()) {
			displayMode = DisplayMode.COVER_IMAGE;
		}

		// Runs only when drawing succeeded; a failed paint leaves the previous snapshot in place.
		saveState();
		}
		catch(Exception ex)
		{
			log.log(Level.SEVERE, "Error painting a page", ex);
			errorLink = new Link(this, SWT.WRAP);
			String error = SWTReader.getKprMessages().getString("error_generating_page");
			int x = 20;
			// With x = 20 and a client area 600 high, the first link sits at y = (600 - 100) / 2 =
			// 250 with height 50, and the second link follows at y = 300.
			int y = (getClientArea().height-5*x)/2;
			int w = getClientArea().width-2*x;
			int h = 5*x/2;
			errorLink.setBounds(x, y, w, h);
			errorLink.setBackground(controller.getReaderLayout().isGrayscale() ? DialogUtils.LIGHT_GRAY
					: DialogUtils.WHITE);
			errorLink.setText(error);
			errorLink.addListener(SWT.Selection,
					new Listener() {
						public void handleEvent(final Event event) {
							FileUtils
									.openUrl("http://www.amazon.com/kindleformat/kindlepreviewer");
						}
					});
			mailingLink = new Link(this, SWT.WRAP);
			String mailClient= SWTReader.getKprMessages().getString("error_mailing_address");
			mailingLink.setBounds(x, y+h, w, h);
			mailingLink.setBackground(controller.getReaderLayout().isGrayscale() ? DialogUtils.LIGHT_GRAY
					: DialogUtils.WHITE);
			mailingLink.setText(mailClient);
			mailingLink.addListener(SWT.Selection,
					new Listener() {
						public void handleEvent(final Event event) {
							// The address is read from configuration when the link is clicked, and
							// the mail command is built from its trimmed value.
							String mailAddr = PlatformServices.getInstance().getconfigProperty("FEEDBACK_E_ADDR");
							List<String> cmd = PlatformServices.getInstance().getMailingCommand(mailAddr.trim());
							ProcessRunner runner = new ProcessRunner(cmd, true);
							Process p = null; 
							boolean success = true;
							try {
								p=runner.start();
								// Waits for the mail client process to end; any text on its error
								// output also counts as failure and shows the address to the user
								// instead.
								p.waitFor();
							} catch (IOException e) {
								log.log(Level.WARNING,"Unexpected Error While Executing exec Command",e);
								success = false;
							} catch (InterruptedException e) {
								log.log(Level.WARNING,"Interrupted Exception",e);
								success = false;
							}	
							if(success && runner.getErrorOutput().length() > 0)
								success = false;
							if(!success) {
								String errors = "Could not open default mailing client,please send us the feedback at "+ mailAddr;
								controller.reader.showErrorMessage(errors, "Feedback");
							}
						}
					});
			// The finally block still runs after this return, so whatever the renderer holds is
			// drawn and its resources released even after an error.
			return;
		}
		finally {
		// The page size from the layout is in scaled units; multiplying by the DPI scale gives
		// device pixels, for example 800 at scale 1.5 becomes 1200.
		Point2 s = controller.getReaderLayout().getPageSize(
				controller.pagePosition,
				controller.getReaderLayout().getZoomIndex());
		s.x *= DpiScale.getInstance().getScale();
		s.y *= DpiScale.getInstance().getScale();
		Image image = controller.renderer.getScaledImage(s.x, s.y,
				controller.getReaderLayout().isGrayscale());
		
		if (image != null) {
			paintEvent_.gc.drawImage(image, 0, 0, image.getBounds().width, image.getBounds().height, 0, 0, image.getBounds().width, image.getBounds().height);
		}
		
		//If this is debug mode
		if (image != null && Main.debug_mode) {
				// In debug mode the drawn page is written as page.png into a LocalLib directory
				// under the working directory, only if that directory already exists.
				String uDir = System.getProperty("user.dir");
				String localLibDir = uDir + File.separator + "LocalLib";
				if (new File(localLibDir).isDirectory()
						&& new File(localLibDir).exists()) {
					// remove a previously dumped page
					String pageFilePath = localLibDir + File.separator
							+ "page.png";
					File pageFile = new File(pageFilePath);
					if (pageFile.exists())
						pageFile.delete();

					ImageLoader loader = new ImageLoader();
					ImageData id = image.getImageData(); 
					loader.data = new ImageData[] {id};
					loader.save(pageFilePath, SWT.IMAGE_PNG);
				}
		}
		// Renderer resources and the image are released after every paint; the controller's home
		// view is refreshed only when an image was drawn.
		controller.renderer.disposeResources();
		if (image != null) {
			image.dispose();
			notifyChanged();
		}
		}
	}

	private void saveState() {
		// Captures displayMode, zoomImage and the start position at the moment of the call.
		savedState = new PageViewState();
	}

	private void refresh() {
		renderPageWithIndicator(true);
	}

	private void renderPage() {
		if (document == null) {
			return;
		}

		Point size = getSize();
		Point2 drawSize = new Point2(size.x, size.y);

		// The widget size is divided by the DPI scale so the document lays out in scaled units;
		// 1200 by 900 pixels at scale 1.5 gives a page of 800 by 600.
		double scale = DpiScale.getInstance().getScale();
		drawSize.x = (int) (drawSize.x / scale);
		drawSize.y = (int) (drawSize.y / scale);
		document.setPageSize(drawSize.x, drawSize.y);
		ReaderUtils.applyReaderSettings(document,
				controller.getReaderLayout());
		if (controller.isBookOpen()) {
			// Layout settings are applied even with no book open, but the document is refreshed
			// only when one is.
			document.refresh();
		}
	}

	/**
	 * Render a page
	 */
	private void renderPageWithIndicator(boolean busy_) {
		if (busy_) {
			BusyIndicator.showWhile(getDisplay(), new Runnable() {
				public void run() {
					renderPage();
				}
			});
		} else {
			renderPage();
		}
	}

	public void setDocument(Reader document_, boolean busy_) {
		document = document_;
		renderPageWithIndicator(busy_);
	}

	public boolean hasTocPage() {
		if (document == null) {
			return Boolean.FALSE;
		} else {
			return document.hasTocPage();
		}
	}

	public void handleSearch(WordHits hits_, int direction_) {
		// Direction 13 steps to the next hit after the current anchor and 14 to the previous one;
		// an empty word or any other direction throws.
		if ((hits_.getWord().length() == 0)
				|| ((direction_ != 13) && (direction_ != 14))) {
			throw new IllegalArgumentException("Arguements are not acceptable "
					+ "text[" + hits_.getWord() + "]" + " mode[" + direction_
					+ "]");
		}
		Integer loc = findAdjacentMatch(hits_, direction_, controller,
				searchPosition);
		// The new anchor is stored even when null, so a search past the last hit restarts from the
		// current page next time.
		searchPosition = loc;

		if (searchPosition == null) {
			if (direction_ == 13) {
				Dialogs.showErrorMessage(getShell(), SWTReader.getKprMessages()
						.getString("no_search_results_ahead"), "");
			} else {
				Dialogs.showErrorMessage(getShell(), SWTReader.getKprMessages()
						.getString("no_search_results_behind"), "");
			}
		} else {
			displayMode = DisplayMode.FILE_LOC;
			showWordLocation(new WordLocation(loc.intValue(), hits_
					.getWord()));
		}
	}

	/**
	 * Finds the hit after (mode 13) or before (any other mode) the current anchor; positions must
	 * be sorted ascending because Arrays.binarySearch is used. With hits 10, 50, 90 and anchor 50,
	 * mode 13 gives 90 and mode 14 gives 10.
	 */
	public static Integer findAdjacentMatch(WordHits hits_, int mode_,
			ReaderController controller_, Integer searchPosition_) {

		List<Integer> positions = hits_.getPositions();
		Integer loc = null;
		boolean positionFound = (searchPosition_ != null)
				&& positions.contains(searchPosition_);

		int currentPosition = -1;
		// If the stored position is not one of the hits, mode 13 starts from
		// getCurrentStartPosition() - 1 and the other mode starts from getCurrentEndPosition().
		if (mode_ == 13) {
			currentPosition = positionFound ? searchPosition_.intValue()
					: (controller_.getReader().getCurrentStartPosition() - 1);
		} else {
			currentPosition = positionFound ? searchPosition_.intValue()
					: controller_.getReader().getCurrentEndPosition();
		}

		// With hits 10, 50, 90, no anchor and a page starting at 50, mode 13 searches 49, gets -2,
		// so the insertion point is 1 and the result is 50, a hit on the current page.
		int pos = Arrays
				.binarySearch(positions.toArray(), Integer
						.valueOf(currentPosition));

		if (pos >= 0) {

			if (mode_ == 13) {
				if (pos < positions.size() - 1) {
					loc = (Integer) positions.get(pos + 1);
				} else {
					loc = null;
				}
			} else {
				if (pos <= 0) {
					loc = null;
				} else {
					loc = (Integer) positions.get(pos - 1);
				}
			}
		} else {

			// Converts a negative binarySearch result back to its insertion point, the index of
			// the first hit greater than the searched value.
			pos = (pos + 1) * -1;

			if (mode_ == 13) {
				if (pos >= positions.size()) {
					loc = null;
				}

				else {
					loc = (Integer) positions.get(pos);
				}
			} else {
				// In the other mode, the hit just below the insertion point is taken, or null when
				// every hit lies above the searched value.
				if (pos <= 0) {
					loc = null;
				} else {
					loc = (Integer) positions.get(pos - 1);
				}
			}
		}
		return loc;
	}

	private void showCoverImage() {
		// Moves to the first page in page mode first, so the cover is shown only if the document
		// has one; otherwise the first page stays.
		gotoFirstPage();
		if ((document.hasCover())) {
			displayMode = DisplayMode.COVER_IMAGE;
		}
	}

	private void showZoomImage(final byte[] image_) {
		BusyIndicator.showWhile(getDisplay(), new Runnable() {
			public void run() {
				displayMode = DisplayMode.ZOOM_IMAGE;
				zoomImage = image_;
				redrawView();
			}
		});

	}

	void setZoom(final float zoom_, boolean busy_) {
		if (busy_) {
			BusyIndicator.showWhile(getDisplay(), new Runnable() {
				public void run() {
					// The order matters: refresh lays out again at the new font size before
					// updateLastPosition reads the new start and end positions.
					document.setFontSize(zoom_);
					document.refresh();
					updateLastPosition();
					redrawView();
				}
			});
		} else {
			document.setFontSize(zoom_);
			document.refresh();
			updateLastPosition();
			redrawView();
		}
	}

	/**
	 * Selects the font
	 */
	void selectFont(String fontName_) {
		if (document.selectFont(fontName_)) {
			document.refresh();
			updateLastPosition();
			redrawView();
		}
	}

	/**
	 * Sets the color theme
	 */
	void setColorTheme(Theme theme_, boolean gotoPage_) {
		// Nothing is laid out again when the theme was not accepted or when gotoPage_ is false.
		if (document.setColorTheme(theme_)) {
			if (gotoPage_) {
				document.refresh();
				updateLastPosition();
				redrawView();
			}
		}
	}

	void setColumnMode(boolean value_) {
		document.setTwoColumnLayout(value_);
		document.refresh();
		updateLastPosition();
		redrawView();
	}

	/**
	 * Scroll view
	 */
	private void turnPage(boolean forward_) {
		// The document returns -1 when there is no section in that direction, and the page then
		// stays put; the home page view is updated either way.
		int location = document.getSectionPosition(forward_);
		if (location != -1) {
			jumpTo(location);
		}
		controller.reader.homePage.update();
	}

	/**
	 * Handles the content right (7) and content left (8) requests
	 */
	private void handleRequest(int id_) {
		if (id_ == 7) {
			// A forward request while the cover was last painted goes to the first page on the
			// three profiles tested here, through a nested command run.
			if ((savedState != null)
					&& (((PageViewState)savedState).savedMode == DisplayMode.COVER_IMAGE)
					&& ((controller.getReaderLayout() == KindleSkinFactory.kindleDxProfile)
							|| (controller.getReaderLayout() == KindleSkinFactory.kindleKeyboardProfile) ||(controller.getReaderLayout() == KindleSkinFactory.paperwhiteProfile))) {
				displayMode = DisplayMode.FILE_LOC;
				requestCommand(5);
			} else if (document.isNextTogglablePossible()) {
				displayMode = DisplayMode.FILE_LOC;
			} else if (document.canGoNext()) {
				displayMode = DisplayMode.FILE_LOC;
				document.gotoNextPage();
				if (document.hasTogglable()) {
					document.goPrevious();
				}
			}
		} else if ((id_ == 8)) {
			// Backward requests do nothing while a previous togglable is possible; on the first
			// page of an EINK layout whose last paint was not the cover, the cover is shown
			// instead.
			if (!(document.isPreviousTogglablePossible())) {
				if (document.canGoPrevious()) {
					displayMode = DisplayMode.FILE_LOC;
					document.gotoPreviousPage();
					if (document.hasTogglable()) {
						document.goPrevious();
					}
				} else if ((savedState != null)
						&& (((PageViewState)savedState).savedMode != DisplayMode.COVER_IMAGE)
						&& (controller.getReaderLayout().getKind() == Platform.EINK)) {
					requestCommand(4);
				}
			}
		} else {
			throw new IllegalArgumentException("Illegal RequestId " + id_);
		}
	}

	/**
	 * Goes to the table of contents
	 */
	private void gotoToc() {
		if (!hasTocPage()) {
			return;
		}
		document.gotoToc();
		displayMode = DisplayMode.FILE_LOC;
	}

	private void gotoStartReading() {
		displayMode = DisplayMode.FILE_LOC;
		document.gotoStartReading(false);
	}

	/**
	 * Goes to the end
	 */
	private void gotoEnd() {
		displayMode = DisplayMode.FILE_LOC;
		document.gotoEnd();
	}

	private void gotoFirstPage() {
		document.gotoFirstPage();
		displayMode = DisplayMode.FILE_LOC;
	}

	void jumpTo(int position_) {
		seekTo(position_, true);
	}

	/**
	 * Jump to a given location
	 */
	void seekTo(final int position_, boolean busy_) {

		if (busy_) {
			BusyIndicator.showWhile(getDisplay(), new Runnable() {
				public void run() {
					displayMode = DisplayMode.FILE_LOC;
					// Out-of-range positions are clamped: a negative one goes to 0, and one past
					// getMaxPosition goes to the maximum and then takes a backward request.
					if (position_ < 0) {
						document.gotoPosition(0);
					} else if (position_ > document.getMaxPosition()) {
						document.gotoPosition(document.getMaxPosition());
						handleRequest(8);
					} else {
						document.gotoPosition(position_);
					}
					updateLastPosition();
					redrawView();
				}

			});
		} else {
			displayMode = DisplayMode.FILE_LOC;
			if (position_ < 0) {
				document.gotoPosition(0);
			} else if (position_ > document.getMaxPosition()) {
				document.gotoPosition(document.getMaxPosition());
				handleRequest(8);
			} else {
				document.gotoPosition(position_);
			}
			updateLastPosition();
			redrawView();
		}
	}

	public void showWordLocation(WordLocation wordLocation_) {
		if (wordLocation_ == null) {
			throw new IllegalArgumentException("wordLocation cant be null");
		}

		if ((wordLocation_.getPosition() >= document
				.getCurrentStartPosition())
				&& (wordLocation_.getPosition() <= document.getCurrentEndPosition())) { // hilight
			// Both branches reach clearHighlight (the jump through updateLastPosition), which sets
			// searchPosition to -1, so the anchor is saved and restored around them.
			Integer savedLoc = searchPosition;
			clearHighlight();
			searchPosition = savedLoc;
		} else { // scroll to location
			Integer savedLoc = searchPosition;
			jumpTo(wordLocation_.getPosition());
			searchPosition = savedLoc;
		}

		displayMode = DisplayMode.FILE_LOC;

		List<Integer> highlights = wordLocation_
				.getHighlights(controller);
		// Highlights are computed by the word location against the controller and added after any
		// jump, so they apply to the page now shown.
		for (int i = 0; i < highlights.size(); i++) {
			document.addHighlight(((Integer) highlights.get(i))
					.intValue());
		}

		redrawView();
	}

	void clearHighlight() {
		if (document != null) {
			document.clearHighlights();
		}
		// Resetting to -1 makes the next search start from the current page, because -1 is not
		// expected among the hit positions.
		searchPosition = -1;
	}

	void setSelection(final Object sel_) {
		BusyIndicator.showWhile(getDisplay(), new Runnable() {
			public void run() {
				document.gotoGuideItem(sel_);
				displayMode = DisplayMode.FILE_LOC;
				updateLastPosition();
				redrawView();
			}
		});
	}

	private void scrollTable(int key) {
		// Table scrolling is skipped for the two profiles compared here; key 18 scrolls one way
		// and 19 the other, each only if the document allows it.
		if (((controller.getReaderLayout() != KindleSkinFactory.iphoneProfile) && (controller
				.getReaderLayout() != KindleSkinFactory.ipadProfile))) {
			if ((key == 18)
					&& (document.canScrollTable(true))) {
				document.scrollTable(true);

			} else if ((key == 19)
					&& (document.canScrollTable(false))) {
				document.scrollTable(false);
			}
		}
	}

	/**
	 * Handle zoom key
	 */
	public void handleZoomKey(int id) {
		// Scale keys act only on fixed-layout books in the paperwhiteProfile layout: 37 sets 1.25,
		// 38 sets 0.75 and 39 sets 0.0.
		if ((controller.getReaderLayout() == KindleSkinFactory.paperwhiteProfile)
				&& (document.isFixedLayoutBook())) {
			if (id == 37) {
				document.setScale(1.25);
			} else if (id == 38) {
				document.setScale(0.75);
			} else if (id == 39) {
				document.setScale(0.0);
			}
		}
	}

	public void handleAnnotationKey(int key) {
		if( controller.getReaderLayout().isZoomEnabled())  {
		// Key 40 zooms out and 41 zooms in, each only within the layout's limits; the controller
		// view is refreshed whenever zoom is enabled.
		if ((key == 40) && (controller.getReaderLayout().canZoomOut())) {
			controller.getReaderLayout().changeZoom(false);
		}
		if ((key == 41) && (controller.getReaderLayout().canZoomIn())) {
			controller.getReaderLayout().changeZoom(true);
		}
		refreshBar();
		}
	}

	private void refreshBar() {
		controller.refreshView();
	}

	public void notifyChanged() {
		controller.refreshHome();
	}
	
	/**
	 * Clears the highlight and, whenever the first or last shown position
	 * changed, counts the change and remembers the new positions.
	 */
	public void updateLastPosition() {
		clearHighlight();
		int firstPosition = document.getCurrentStartPosition();
		int lastPosition = document.getCurrentEndPosition();
		// Count a change of the shown positions
		if ((firstPosition != lastFirstPosition)
				|| (lastPosition != lastLastPosition)) {
			// Counts only real changes, so refreshing a layout that leaves both positions
			// unchanged does not add to the counter.
			FlipSettings.positionChangeCount++;
			lastFirstPosition = firstPosition;
			lastLastPosition = lastPosition;
		}
	}
	
	private void copyPosition() {
		String msg = "position//GUID//title\ncopied to clipboard\n";
		// The clipboard gets the values separated by two tabs, while the dialog shows the same
		// values one per line.
		String clipboardText = document.getCurrentStartPosition() + "\t\t" + document.getBookInfo().getGuid() + "\t\t" + controller.getBookInfo().getAsin();
		String displayText = document.getCurrentStartPosition() + "\n" + document.getBookInfo().getGuid() + "\n" + controller.getBookInfo().getAsin();
		DialogUtils.copyToClipboard(clipboardText, getDisplay());
		DialogUtils.showProgressDialog(msg + displayText, getShell());
	}
	
	private void copyLocation() {
		String clipboardText = controller.getBookInfo().getAsin() + "\t\t" + document.getLocationForPosition(document.getCurrentStartPosition());
		String displayText = controller.getBookInfo().getAsin() + "\n" + document.getLocationForPosition(document.getCurrentStartPosition());
		DialogUtils.copyToClipboard(clipboardText, getDisplay());
		DialogUtils.showProgressDialog(displayText, getShell());
	}

	/**
	 * Is command enabled
	 */
	@Override
	public boolean isCommandEnabled(int commandId_) {
		// Commands 21 and 36 stay enabled even with no book open, and 42 and 43 need a layout kind
		// with more than one device.
		if (commandId_ == 21 || commandId_ == 36) {
			return true;
		}
		if (commandId_ == 42 || commandId_ == 43) {
			return controller.currentLayout != null
					&& controller.currentLayout.getKind() != Platform.NONE
					&& controller.currentLayout.getKind().getDevices().length > 1;
		}
		if (!controller.isBookOpen()) {
			return false;
		}
		boolean bEnable = false;
		// Command ids not listed here report disabled. 2 and 22 to 32 (back, table of contents,
		// font sizes) are enabled for the controller, which runs them itself; executeCommand
		// rejects them.
		switch (commandId_) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 7:
		case 8:
		case 9:
		case 10:
		case 22:
		case 23:
		case 24:
		case 25:
		case 26:
		case 27:
		case 28:
		case 29:
		case 30:
		case 31:
		case 32:
		case 37:
		case 38:
		case 39:
		case 45:
		case 46:
		case 47:
			bEnable = true;
			break;

		case 18:
		case 19:
			// Table scrolling commands follow the controller's page-turn check, and 33 and 34 need
			// the scrollable area to have a vertical bar.
			bEnable = controller.canTurnPage();
			break;

		case 33:
		case 34:
			bEnable = (controller.scrollable.getVerticalBar() != null);
			break;

		case 40:
		case 41:
			bEnable = controller.currentLayout != null
					&& controller.currentLayout.isZoomEnabled() ;
			break;			
		default:
			bEnable = false;
			break;
		}
		return bEnable;
	}

	/**
	 * Execute command
	 */
	public void executeCommand(int commandId_) {
		switch (commandId_) {
		case 1:
			gotoStartReading();
			break;
		case 3:
			gotoToc();
			break;
		case 4:
			showCoverImage();
			break;
		case 5:
			gotoFirstPage();
			break;
		case 7:
		case 8:
			handleRequest(commandId_);
			break;
		case 9:
			turnPage(true);
			break;
		case 10:
			turnPage(false);
			break;
		case 18:
		case 19:
			scrollTable(commandId_);
			break;
		case 37:
		case 38:
		case 39:
			handleZoomKey(commandId_);
			break;
		case 40:
		case 41:
			handleAnnotationKey(commandId_);
			break;
		case 45:
			copyPosition();
			break;
		case 46:
			copyLocation();
			break;
		case 47:
			gotoEnd();
			break;
		default:
			// Any id without a handler here throws, including enabled ids that the controller
			// handles itself.
			throw new IllegalArgumentException("Request Id " + commandId_
					+ " not supported");
		}

		// Navigation commands commit through the controller, update the remembered positions and
		// repaint synchronously; 40, 41, 45 and 46 skip this step.
		switch (commandId_) {
		case 1:
		case 3:
		case 4:
		case 5:
		case 7:
		case 8:
		case 9:
		case 10:
		case 18:
		case 19:
		case 37:
		case 38:
		case 39:
		case 47:

			controller.commitChanges();
			updateLastPosition();
			redrawView();
			break;
		default:
			break;
		}
		// Focus is taken back after every handled command so the page key listener keeps receiving
		// keys.
		forceFocus();
	}

	public void requestCommand(final int commandId_) {
		executeCommandAsync(commandId_, true);
	}

	public void executeCommandAsync(final int commandId_, boolean busy_) {
		if (busy_) {
			BusyIndicator.showWhile(getDisplay(), new Runnable() {
				public void run() {
					executeCommand(commandId_);
				}
			});
		} else {
			executeCommand(commandId_);
		}
	}
	
	static enum DisplayMode {
		FILE_LOC, COVER_IMAGE, ZOOM_IMAGE;
	}

	/**
	 * Snapshot of the view used as a history entry: the display mode, the zoomed image bytes and
	 * the start position, or null and -1 when no book is open.
	 */
	class PageViewState extends AbstractLocatable {

		final int savedPosition;

		final byte[] savedImage;

		final DisplayMode savedMode;

		public PageViewState() {
			super(PageView.this, DialogUtils.getBook(controller));
			savedMode = displayMode;

			if (controller.isBookOpen()) {
				savedImage = zoomImage;
				savedPosition = document.getCurrentStartPosition();
			} else {
				savedImage = null;
				savedPosition = -1;
			}
		}

		/**
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		@Override
		public boolean equals(Object obj_) {
			// self check
			if (this == obj_)
				return true;
			// base check
			if (!super.equals(obj_))
				return false;
			// concrete check
			if (!(obj_ instanceof PageViewState)) {
				return false;
			}
			final PageViewState other = (PageViewState) obj_;

			if (savedMode != other.savedMode) {
				return false;
			}

			// Positions are compared only in page mode and image bytes only in zoom mode; two
			// cover states are equal once the base check and the mode match.
			if (savedMode == DisplayMode.FILE_LOC) {

				if (this.savedPosition != other.savedPosition) {
					return false;
				}
			} else if (savedMode == DisplayMode.ZOOM_IMAGE) {
				if ((this.savedImage == null) ^ (other.savedImage == null)) {
					return false;
				}

				if (this.savedImage == null) {
					return true;
				}

				if (this.savedImage.length != other.savedImage.length) {
					return false;
				}

				for (int c = 0; c < this.savedImage.length; c++) {
					if (savedImage[c] != other.savedImage[c]) {
						return false;
					}
				}
			}

			return true;
		}

	}

	@Override
	public Locatable getLocatable() {
		return savedState;
	}

	public void clearViewState() {
		savedState = null;
	}

	@Override
	public void setLocatable(Locatable state_) {
		// Any other type, null included, throws, because instanceof is false for null.
		if (!(state_ instanceof PageViewState)) {
			throw new IllegalArgumentException("restore state is not of type "
					+ PageViewState.class);
		}

		PageViewState state = (PageViewState) state_;

		// Restoring goes through the same navigation methods, so a restored page triggers a new
		// paint and a new snapshot.
		if (state.savedMode == DisplayMode.COVER_IMAGE) {
			showCoverImage();
		} else if (state.savedMode == DisplayMode.FILE_LOC) {
			jumpTo(state.savedPosition);
		} else if (state.savedMode == DisplayMode.ZOOM_IMAGE) {
			showZoomImage(state.savedImage);
		}
	}

	class PageMouseListener implements MouseListener {
		/**
		 * Press point of the last mouseDown; a release or double click elsewhere is a drag, not a
		 * tap.
		 */
		int downX;
		int downY;
		boolean pressed = false;

		public void mouseDoubleClick(final MouseEvent mouseEvent_) {
			Locatable locatable = getLocatable();
			if (!controller.isBookOpen()) {
				// no selection if there isnt a doc
				return;
			}

			// Double clicks are ignored on the cover, except for fixed-layout books on a tablet,
			// and while a zoomed image is shown.
			if ((displayMode == DisplayMode.COVER_IMAGE)
					&& !(ReaderController.getActiveLayout().getKind() == Platform.TABLET && document
							.isFixedLayoutBook())) {
				return;
			}

			if (displayMode == DisplayMode.ZOOM_IMAGE) {
				return;
			}

			if (pressed) {
				if (mouseEvent_.x != downX || mouseEvent_.y != downY) {
					pressed = false;
					return;
				}
			}

			boolean isFrameAnchoring = (mouseEvent_.stateMask & SWT.BUTTON3) != 0;
			// Event coordinates are divided by the DPI scale to match the document's scaled page
			// units.
			int x = (int) (mouseEvent_.x / DpiScale.getInstance().getScale());
			int y = (int) (mouseEvent_.y / DpiScale.getInstance().getScale());
			Rectangle bounds = getBounds();
			bounds.width = (int) (bounds.width / DpiScale.getInstance()
					.getScale());
			bounds.height = (int) (bounds.height / DpiScale.getInstance()
					.getScale());

			OffscreenRenderer offscreen = new OffscreenRenderer(
					controller.viewport, controller.pageIndex, PageView.this);

			int loc = document.handleTap(offscreen, x, y,
					isFrameAnchoring, true, true);

			if (loc != -1) {
				redrawView();
			}
		}

		public void mouseDown(final MouseEvent mouseEvent_) {
			downX = mouseEvent_.x;
			downY = mouseEvent_.y;
			pressed = true;
		}

		public void mouseUp(final MouseEvent mouseEvent_) {
			// Captured before the tap changes anything and handed back to the controller at the
			// end, unless an early return skips that.
			Locatable locatable = getLocatable();

			if (!controller.isBookOpen()) {
				// no selection if there isnt a doc
				return;
			}

			if (displayMode == DisplayMode.COVER_IMAGE) {
				return;
			}

			if (displayMode == DisplayMode.ZOOM_IMAGE) {
				// Any click on a zoomed image leaves the zoom view through controller mode 2.
				controller.setMode(2);
				return;
			}

			if (pressed) {
				if (mouseEvent_.x != downX || mouseEvent_.y != downY) {
					pressed = false;
					// On the paperwhite profile a drag over a complete document is passed to
					// panPage, and the view is only redrawn if that hit something.
					if (controller.getReaderLayout() == KindleSkinFactory.paperwhiteProfile
							&& document.isFixedLayoutBook()
							&& document.panPage(downX, downY, mouseEvent_.x,
									mouseEvent_.y)) {
						redrawView();
					}
					return;
				}
			}

			boolean isFrameAnchoring = (mouseEvent_.stateMask & SWT.BUTTON3) != 0;
			// Taps are handled only when the mask is exactly BUTTON1 or BUTTON3, with no modifier
			// keys; other clicks go to the view plugins.
			boolean zoom = mouseEvent_.stateMask == SWT.BUTTON1
					|| mouseEvent_.stateMask == SWT.BUTTON3;

			int x = (int) (mouseEvent_.x / DpiScale.getInstance().getScale());
			int y = (int) (mouseEvent_.y / DpiScale.getInstance().getScale());
			Rectangle bounds = getBounds();
			bounds.width = (int) (bounds.width / DpiScale.getInstance()
					.getScale());
			bounds.height = (int) (bounds.height / DpiScale.getInstance()
					.getScale());
			OffscreenRenderer offscreen = new OffscreenRenderer(
					controller.viewport, controller.pageIndex, PageView.this);
			if (zoom) {
				int loc = document.handleTap(offscreen, x, y,
						isFrameAnchoring, true, false);

				if (loc != -1) {
					// The end position before the tap lets the code count a position change only
					// when the tap actually moved the page.
					int lastEnd = document.getCurrentEndPosition();
					String link = document.getExternalLink();
					// A non-null link is opened in an external process without waiting for
					// it; otherwise the click may change the page or selection, or open an
					// embedded image in the zoom view.
					if (link != null) {
						List<String> cmd = PlatformServices.getInstance()
								.openURLCommand(link);
						// The link is opened without waiting for the process, and a start failure
						// is only logged.
						ProcessRunner runner = new ProcessRunner(cmd, false); 
						Process p = null; 
						try {
							p=runner.start();
						} catch (IOException e) {
							log.log(Level.WARNING,"Unexpected Error While Executing exec Command",e);
						} 
						} else {
							if ((document.isSearching() || document
									.isTapHandled())) {
								
								redrawView();
								if (document.getCurrentEndPosition() != lastEnd) {
									updateLastPosition();
								}
							}
							else
							{
							byte[] image = document.getImageData();

							if (image != null) {
								showZoomImage(image);
							}
						}
					}

				}

			} else {
				List<IViewPlugin> plugins = controller.reader.getViewPlugins();
				if (plugins != null) {
					for (int i = 0; i < plugins.size(); i++) {
						((IViewPlugin) plugins.get(i))
								.handle(new IPluginMouseClickArgs() {

									@Override
									public MouseEvent getMouseEvent() {
										return mouseEvent_;
									}

									@Override
									public int getPosition() {
										// The offset is computed again on each call, from the
										// scaled click point and the offscreen renderer made for
										// this click.
										return document.computeOffset(offscreen, x, y);
									}

								});
					}
				}
			}
			controller.setLocatable(locatable);
		}
	}

	private void redrawView() {
		// redraw only schedules a paint; update forces it now, so paint and saveState have run
		// before callers continue.
		redraw();
		update();
	}

}
