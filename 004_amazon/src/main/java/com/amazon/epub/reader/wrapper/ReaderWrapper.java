/*
 * Adapts a RenderingEngine to AbstractPageRenderer so an SWT previewer can drive it: the
 * constructor builds the engine, openBook opens a Book, picks the default font and creates and
 * registers a SearchIndex, and most other methods forward one call to the engine's navigator,
 * pagination, view, input, buttons or notes members. When the current skin uses scaled rendering,
 * paint and paintCover draw into an offscreen image at the unscaled screen size of
 * DeviceProfiles.paperwhiteProfile and then scale it down to the display size. handleTap maps tap
 * coordinates back by the inverse ratio and checks them against the page buttons that paintButtons
 * drew last. viewWidth and viewHeight from setPageSize pick the orientation for all of this, so
 * setPageSize and paint are expected before taps, openBook before searches, and release last.
 */
package com.amazon.epub.reader.wrapper;

import com.amazon.epub.reader.image.DelegatingImageLoader;
import com.amazon.epub.reader.image.ImageLoader2;
import com.amazon.epub.reader.image.SwtGraphics;
import com.amazon.epub.reader.graphics.SwtImage;
import com.amazon.epub.reader.search.SearchIndex;
import com.amazon.epub.reader.swt.PreviewerComposite;
import com.amazon.epub.reader.swt.SwtNoteListener;
import com.amazon.epub.reader.swt.util.SwtUtils;
import com.amazon.indexing.IndexRegistry;
import com.amazon.dalvilix.common.display.Surface;
import com.amazon.kindlepreview.common.reader.AbstractPageRenderer;
import com.amazon.kindlepreview.common.reader.DeviceProfiles;
import com.amazon.kindlepreview.common.reader.NcxUtils;
import com.amazon.kindlepreview.common.reader.ReaderPage;
import com.amazon.kindlepreview.common.reader.TocNodeWrapper;
import com.amazon.dalvilix.common.reader.structs.BookSource;
import com.amazon.dalvilix.common.reader.structs.GuideInfo;
import com.amazon.dalvilix.common.reader.structs.Theme;
import com.amazon.dalvilix.common.reader.types.Orientation;
import com.amazon.dalvilix.common.search.SearchMode;
import com.amazon.kindlepreview.common.search.SearchType;
import com.amazon.kindlepreview.common.search.SkinInfo;
import com.dalvilix.sdk.reader.engine.core.Book;
import com.dalvilix.layout.Annotation;
import com.dalvilix.sdk.reader.engine.core.NcxLayout;
import com.dalvilix.sdk.reader.engine.core.Note;
import com.dalvilix.sdk.reader.engine.core.NoteSpec;
import com.dalvilix.layout.Indexer;
import com.dalvilix.layout.SearchListener;
import com.dalvilix.layout.BookFormatException;
import com.dalvilix.sdk.reader.engine.core.RenderingEngine;
import com.dalvilix.sdk.reader.engine.events.RenderListener;
import com.dalvilix.engine.format.pdb.BookStore;
import com.dalvilix.amazon.system.text.TextMetrics;
import com.dalvilix.amazon.system.drawing.Bitmap;
import com.dalvilix.amazon.system.drawing.FontFactory;
import com.dalvilix.amazon.system.drawing.Size;
import com.dalvilix.amazon.system.drawing.ImageFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Transform;
import org.eclipse.swt.widgets.Shell;

public class ReaderWrapper extends  AbstractPageRenderer {

	/**
	 * Created once in the constructor and never replaced, so every delegating method can use it
	 * straight away.
	 */
	RenderingEngine engine;
	/**
	 * The same BookStore given to the engine, reused for the Book, the SearchIndex, NoteSpec and
	 * the NcxUtils helpers.
	 */
	BookStore context;
	/**
	 * The SearchIndex of the open book, which is null before openBook and after release, so search
	 * and isSearchIndexReady throw NullPointerException at those times.
	 */
	SearchIndex pageRenderer = null;
	/**
	 * Null until openBook sets it, and selectFont calls equals on it, so selectFont before
	 * openBook throws NullPointerException.
	 */
	private String currentFont = null;
	private Shell parentShell;
	private Logger logger = Logger.getLogger(getClass().getName());
	private boolean drawEnabled = true;
	/**
	 * Bounds of the page buttons from the last paint, in render coordinates. A bound is null when
	 * its button was not drawn, and hitButton then skips it.
	 */
	private Rectangle leftButtonBounds = null;
	private Rectangle rightButtonBounds = null;
	/**
	 * These are only compared with each other (width > height) to choose landscape in
	 * getScreenSize calls. The drawing sizes come from the profile.
	 */
	private int viewWidth = 0;
	private int viewHeight = 0;
	private boolean buttonPressed = false;
	/**
	 * Set by setPadding and setLineSpacing, and both are used to place the button rectangles.
	 */
	private int horizontalMargin = 0;
	private int verticalMargin = 0;
	/**
	 * Holds the last list returned by findWordPositions.
	 */
	private List<Integer> pageNumbers = new ArrayList<Integer>();

	/**
	 * The shell is used only for its Display, when offscreen images and tap transforms are
	 * created.
	 */
	public ReaderWrapper(Shell shell, BookStore context, FontFactory graphics, ImageFactory renderer, TextMetrics style, SearchListener events, RenderListener listener, RenderingEngine.Listener viewer, RenderingEngine.Profiler profiler) {
		parentShell = shell;
		engine = RenderingEngine.create(context, graphics, renderer, style, events, listener, viewer, profiler);
		this.context = context;
	}

	public static ReaderWrapper create(Shell shell, BookStore context, FontFactory graphics, ImageFactory renderer, TextMetrics style, SearchListener events, RenderListener listener, RenderingEngine.Listener viewer, RenderingEngine.Profiler profiler) {
		return new ReaderWrapper(shell, context, graphics, renderer, style, events, listener, viewer, profiler);
	}

	/**
	 * The Book is built from the name and the shared BookStore. The font and search index are set
	 * up even when engine.open returns false, and that result is returned at the end.
	 */
	public boolean openBook(String name, boolean includeIndex) throws BookFormatException {
		Book layout = new Book(name, context);
		boolean openSucceded = engine.open(layout, includeIndex);
		// The default font is chosen from the language code after open, and it becomes the value
		// compared in selectFont.
		currentFont = DeviceProfiles.paperwhiteProfile.chooseFonts(getLanguageCode(), false, false);
		// A new search index is built for each opened book and registered. release closes it and
		// sets it to null.
		pageRenderer = new SearchIndex(engine.getBook().getTextSource(), context);
		// Drawing is re-enabled here, which undoes any earlier setDrawEnabled(false).
		IndexRegistry.register(pageRenderer);
		drawEnabled = true;
		return openSucceded;
	}

	/**
	 * Each call wraps the navigator's guide in a new GuideInfo, and hasTocPage depends on this.
	 */
	public GuideInfo getGuideData() {
		GuideInfo info = new GuideInfo();
		info.setGuide(engine.navigator.getGuide());
		return info;
	}

	/**
	 * Each method from here to gotoFirstPage returns or runs one engine.navigator call, with no
	 * state of its own.
	 */
	public boolean canGoNext() {
		return engine.navigator.isLoaded();
	}

	public boolean canGoPrevious() {
		return engine.navigator.hasSelection();
	}

	public boolean hasNextPage() {
		return engine.navigator.isTwoPageMode();
	}

	public boolean hasPrevPage() {
		return engine.navigator.hasLeftPage();
	}

	public void gotoNextPage() {
		engine.navigator.clearSelection();
	}

	public void gotoPreviousPage() {
		engine.navigator.flush();
	}

	public boolean gotoToc() {
		return engine.navigator.canTurnPage();
	}

	public void gotoFirstPage() {
		engine.navigator.recalculate();
	}

	public boolean gotoGuideItem(Object item) {
		// The item is cast to Annotation, so any other type throws ClassCastException.
		return engine.navigator.matches((Annotation) (item));
	}

	public int getCurrentEndPosition() {
		return engine.pagination.getPosition();
	}
	/**
	 * getLastPageNumber and getFirstPageNumber may throw IOException, which getPageIndex passes on
	 * to getSectionPosition.
	 */
	public int getLastPageNumber() throws IOException {
		return engine.pagination.getLastPage().getNumber();
	}

	public int getFirstPageNumber() throws IOException {
		return engine.pagination.getFirstPage().getNumber();
	}

	public int getMaxPosition() {
		return engine.pagination.getEndPosition();
	}

	public Indexer getPageText() throws IOException {
		return engine.pagination.getCurrentPosition();
	}

	public void paint(SwtGraphics graphics) {
		// setDrawEnabled(false) turns drawing off. openBook turns it back on.
		if (!drawEnabled) {
			return;
		}
		GC gc = null;
		Image img = null;
		// Either the caller's graphics or a wrapper around an offscreen GC, depending on scaled
		// rendering.
		SwtGraphics paintGraphics;
		if(PreviewerComposite.skin.isScaledRendering()) {
			// The offscreen image has the profile's unscaled (false) screen size for the
			// orientation taken from viewWidth > viewHeight.
			Rectangle rectangle = new Rectangle(0,0,(DeviceProfiles.paperwhiteProfile.getScreenSize(viewWidth> viewHeight,false).width),(DeviceProfiles.paperwhiteProfile.getScreenSize(viewWidth> viewHeight,false).height));
			img = new Image(parentShell.getDisplay(),rectangle);
			gc = new GC(img);
			paintGraphics = new SwtGraphics(gc);
		} else {
			paintGraphics = graphics;
		}
		// The engine paints into the offscreen graphics when scaling and otherwise directly into
		// the caller's graphics.
		engine.view.paint(paintGraphics);

		// Buttons are drawn only for this profile and after the page, so they sit on top of it.
		// This also refreshes the bounds that hitButton checks.
		if ( PreviewerComposite.skin == DeviceProfiles.paperwhiteProfile) {
			paintButtons(paintGraphics);
		}

		if(PreviewerComposite.skin.isScaledRendering()) {
			// scale the rendered image down to the display size before painting it
			Image scaledImage = SwtUtils.scaleImage(img, DeviceProfiles.paperwhiteProfile.getScreenSize(viewWidth> viewHeight, true).width, DeviceProfiles.paperwhiteProfile.getScreenSize(viewWidth> viewHeight, true).height, parentShell);

			Rectangle rect = scaledImage.getBounds();
			SwtImage swtImage = new SwtImage(scaledImage, rect.width, rect.height);
			// The scaled result is drawn at the origin of the caller's graphics. The four SWT
			// resources created in this method are then disposed, but the caller's graphics are
			// left alone.
			graphics.drawImage((Bitmap)swtImage, 0, 0);
			scaledImage.dispose();
			swtImage.dispose();
			img.dispose();
			gc.dispose();
		}
	}

	/**
	 * Both bounds are cleared first, so a button that is no longer available cannot be hit through
	 * bounds from an earlier paint.
	 */
	private void paintButtons(SwtGraphics gc) {

		leftButtonBounds = null;
		rightButtonBounds = null;

		// 18: previous-page button
		if (canScrollTable(18)) {
			int leftButtonSize = 20;
			// The button spans the screen height minus both margins. For example, a screen height
			// of 800 with a margin of 10 gives a button at (10, 10) that is 20 wide and 780 tall.
			int leftButtonHeight = DeviceProfiles.paperwhiteProfile.getScreenSize(viewWidth> viewHeight,false).height - 2 * horizontalMargin;
			int left = horizontalMargin;
			int top = verticalMargin;
			paintButton(gc, left, top, leftButtonSize, leftButtonHeight);
			leftButtonBounds = new Rectangle(left, top, leftButtonSize, leftButtonHeight);

		}
		// 19: next-page button
		if (canScrollTable(19)) {
			int rightButtonSize = 20;
			int rightButtonHeight = DeviceProfiles.paperwhiteProfile.getScreenSize(viewWidth> viewHeight,false).height - 2 * verticalMargin;
			// The button's right edge sits one horizontalMargin in from the screen's right edge.
			// With a width of 600 and a margin of 10, left is 600 - 10 - 20 = 570.
			int left = DeviceProfiles.paperwhiteProfile.getScreenSize(viewWidth> viewHeight,false).width - horizontalMargin - rightButtonSize;
			int top = verticalMargin;
			paintButton(gc, left, top, rightButtonSize, rightButtonHeight);
			rightButtonBounds = new Rectangle(left, top, rightButtonSize, rightButtonHeight);
		}
	}

	private void paintButton(SwtGraphics gc, int left, int top, int width, int height) {
		final int strokeWidth = 16;
		// The stroke width read before drawing is written back afterwards, so the caller's
		// graphics keep their earlier setting.
		final int previousStrokeWidth = gc.getStrokeWidth();
		gc.drawRectangle(left, top, width, height, strokeWidth);
		gc.setStrokeWidth(previousStrokeWidth);
	}

	/**
	 * The requested size is replaced by the skin's screen size for the matching orientation. The
	 * skin's scaled flag picks which size, except that this profile always uses its unscaled size,
	 * so a 500x700 request only means portrait.
	 */
	public void setPageSize(int width, int height) {
		int correctWidth = PreviewerComposite.skin.getScreenSize(width> height, PreviewerComposite.skin.isScaledRendering()).width;
		int correctHeight = PreviewerComposite.skin.getScreenSize(width> height, PreviewerComposite.skin.isScaledRendering()).height;
		if(PreviewerComposite.skin ==  DeviceProfiles.paperwhiteProfile) {
			correctWidth = PreviewerComposite.skin.getScreenSize(width> height, false).width;
			correctHeight = PreviewerComposite.skin.getScreenSize(width> height, false).height;
		}
		if(width != correctWidth || height != correctHeight) {
			width = correctWidth;
			height = correctHeight;
		}
		// These sizes set the orientation used by paint, paintButtons, paintCover and handleTap.
		viewWidth = width; viewHeight = height;
		// The engine lays out at the corrected size, which matches the offscreen image size used
		// by paint.
		engine.view.setSize(width, height);
	}

	/**
	 * Like the setters below it, this only forwards its argument to engine.view and returns the
	 * engine's answer.
	 */
	public boolean setDefaultParagraphSpacing(int spacing) {
		return engine.view.isHighlighted(spacing);
	}

	public void enableHighResolutionImages(boolean enable) {
		engine.view.setNightMode(enable);
	}

	public boolean setDefaultParagraphIndentation(int indentation) {
		return engine.view.isBookmarked(indentation);
	}

	public void setFontSize(float scale) {
		// The float scale is truncated to int, so 1.9 becomes 1.
		engine.view.getSettings().setScale((int) scale);
	}

	/**
	 * Returns the engine's tap result, 1 when a page button consumed the tap, or -1 when
	 * findPrevPage is set.
	 */
	public int handleTap(Surface canvas, int x, int y, boolean createNewPage, boolean siblingPage, boolean findPrevPage) {
		if (PreviewerComposite.skin != null && PreviewerComposite.skin == DeviceProfiles.paperwhiteProfile && PreviewerComposite.skin.isScaledRendering()) {
			// map the tap from display coordinates to render coordinates
			Point position =  new Point(x,y);
			// Display coordinates are multiplied by unscaled size over scaled size. For example, a
			// render width of 800 and a display width of 400 give scaleW 2.0, so x 100 becomes
			// 200.
			Transform transform = new Transform(parentShell.getDisplay());
			int w = PreviewerComposite.skin.getScreenSize(viewWidth> viewHeight,false).width;
			int h = PreviewerComposite.skin.getScreenSize(viewWidth> viewHeight,false).height;
			float scaleW = (float)w / PreviewerComposite.skin.getScreenSize(viewWidth> viewHeight,true).width;
			float scaleH = (float)h /PreviewerComposite.skin.getScreenSize(viewWidth> viewHeight,true).height ;
			transform.scale(scaleW, scaleH);
			float[] pts = {x,y};
			transform.transform(pts);
			transform.dispose();
			System.out.println("x:"+ x +":" + " y :" + y +":" + "newx:"+pts[0] + ":" +"newy:"+pts[1]);
			x = (int) pts[0];
			y = (int)pts[1];
		}
		System.out.println("final x" + x + "final y" + y);
		// This is reset on every tap, so isTapHandled reports only whether the most recent tap hit
		// a page button.
		buttonPressed = false;
		// This returns before the engine sees the tap but after buttonPressed has been cleared.
		if (findPrevPage) {
			return -1;
		}
		// Only a result of -1 from the engine goes on to the button check. Any other value is
		// returned unchanged.
		int handlerResult = engine.input.handleTap(x, y, createNewPage);
		if (handlerResult == -1) {
			if (PreviewerComposite.skin != DeviceProfiles.paperwhiteProfile) {

				return handlerResult;
			}

			// The hit test uses the bounds from the most recent paint, so taps that come before
			// any paint with this profile find no button.
			int button = hitButton(x, y);
			if (button == 0) {
				return handlerResult;
			}

			buttonPressed = true;
			// The next-page button runs scrollTable(19) and the previous-page button runs
			// scrollTable(18), the same numbers canScrollTable used to decide whether to draw
			// them.
			switch (button) {
			case 1:
				scrollTable(19);
				break;
			case -1:
				scrollTable(18);
				break;
			}

			return 1;
		}
		return handlerResult;
	}

	// -1 for the previous-page button, 1 for the next-page button, 0 for none
	private int hitButton(int x, int y) {
		// The left button is tested first, so it wins if the two rectangles overlap.
		if (leftButtonBounds != null && leftButtonBounds.contains(x, y)) {
			return -1;
		} else if (rightButtonBounds != null && rightButtonBounds.contains(x, y)) {
			return 1;
		}
		return 0;
	}

	/**
	 * These three methods each return one engine.input call unchanged.
	 */
	public String getExternalLink() {
		return engine.input.getLocale();
	}

	public boolean isSearching() {
		return engine.input.isEnabled();
	}

	public byte[] getImageData() {
		return engine.input.readBuffer();
	}

	public void release() {
		// The index is closed before the engine, and the null check lets release run more than once.
		if (pageRenderer != null) {
			pageRenderer.close();
			pageRenderer = null;
		}
		engine.close();
	}

	/**
	 * gotoLocation depends on this forwarding of the position to engine.setZoom.
	 */
	public void gotoPosition(int position) {
		engine.setZoom(position);
	}

	public boolean gotoStartReading(boolean assumeVisualLocale) {
		return engine.toggleBold(assumeVisualLocale);
	}

	public int getTotalPages() {
		return engine.getProgress();
	}

	public TocNodeWrapper getBookInfo() {
		return new TocNodeWrapper(engine.getBook());
	}

	public int getCurrentStartPosition() {
		return engine.pagination.getTotal();
	}

	public NcxLayout getLocationInfo() {
		return engine.getLocationInfo();
	}

	public void setFontFamily(String fontFamily) {
		engine.view.getSettings().setFont(fontFamily);
	}

	public void setMargin(int margin) {
		engine.view.getSettings().setMargin(margin);
	}

	/**
	 * openBook passes this engine.getBookmarkCount value to chooseFonts to pick the default font.
	 */
	public int getLanguageCode() {
		return engine.getBookmarkCount();
	}

	public void setPadding(int padding) {
		// The value is also kept for placing the page buttons, which takes effect at the next
		// paint.
		horizontalMargin = padding;
		engine.view.getSettings().setPadding(padding);
	}

	public void setLineSpacing(int spacing) {
		// The value is also kept as the vertical inset of the page buttons.
		verticalMargin = spacing;
		engine.view.getSettings().setLineSpacing(spacing);
	}

	public void refresh() {
		engine.view.refresh();
	}

	public boolean canScrollTable(int index) {
		switch (index) {
		// Button 19 (next page) maps to engine button 0 and button 18 (previous page) to engine
		// button 2. scrollTable uses the same mapping, and any other index gives false.
		case 19:
			return engine.buttons.isSelected(0);
		case 18:
			return engine.buttons.isSelected(2);
		}
		return false;
	}

	/**
	 * Any index other than 18 or 19 is ignored. handleTap calls this when a page button is hit.
	 */
	public void scrollTable(int index) {
		switch (index) {
		case 19:
			engine.buttons.select(0);
			break;
		case 18:
			engine.buttons.select(2);
		}
	}

	public void setInverted(boolean inverted) {
		engine.notes.setMuted(inverted);
	}

	/**
	 * showCover calls this before drawPage, and it has no effect.
	 */
	public void flushLayout() {
		// not implemented
	}

	public Note highlightMatch(int position) {
		// A new listener and NoteSpec are made on each call. The two integer constants are passed
		// to createNote unchanged.
		SwtNoteListener listener = new SwtNoteListener();
		NoteSpec note = new NoteSpec(context);
		Book bookLayout = engine.getBook();
		// The note covers the range from position to position + 1.
		return engine.createNote(note, -925734284, listener, bookLayout, 10526880, position, position + 1);
	}

	public boolean registerView(Note note) {
		return engine.notes.register(note);
	}

	public boolean hasTocPage() {
		// This builds a fresh GuideInfo through getGuideData on every call.
		return this.getGuideData().hasToc();
	}

	public boolean hasNcx() {
		return engine.getBook().isLocked();
	}

	public boolean hasCover() {
		return engine.getBook().isInitialized();
	}

	/**
	 * In scaled rendering the width and height arguments are replaced by the profile's unscaled
	 * screen size. The cover is drawn offscreen, scaled, and then drawn onto the caller's gc.
	 */
	@Override
	public void paintCover(GC gc, ImageLoader2 loader, int width, int height) {
		GC tempgc = null;
		Image tempImg = null;
		if(PreviewerComposite.skin.isScaledRendering()) {
			width = DeviceProfiles.paperwhiteProfile.getScreenSize(viewWidth> viewHeight,false).width;
			height = DeviceProfiles.paperwhiteProfile.getScreenSize(viewWidth> viewHeight,false).height;
			Rectangle rectangle = new Rectangle(0,0,width ,height);
			tempImg = new Image(parentShell.getDisplay(),rectangle);
			tempgc = new GC(tempImg);
		} else {
			tempgc = gc;
		}
		// The cover is centered, so for a view width of 600 and an image width of 400, x is 100. A
		// larger image gets a negative offset and is cropped evenly on both sides.
		SwtImage image= (SwtImage) engine.getBook().renderImage(new DelegatingImageLoader(loader), new Size(width, height));
		// center the image in the view
		int x = (width - (image.getWidth()))/2;
		int y = (height -(image.getHeight()))/2;
		tempgc.drawImage(image.image, x, y);
		image.dispose();
		// Only the temporary image, scaled image and temporary GC are disposed. The caller's gc
		// stays open.
		if(PreviewerComposite.skin.isScaledRendering()) {
			Image scaledImage = SwtUtils.scaleImage(tempImg, DeviceProfiles.paperwhiteProfile.getScreenSize(viewWidth> viewHeight, true).width, DeviceProfiles.paperwhiteProfile.getScreenSize(viewWidth> viewHeight, true).height, parentShell);
			gc.drawImage(scaledImage,0,0);
			scaledImage.dispose();
			tempImg.dispose();
			tempgc.dispose();
		}
	}

	/**
	 * When findPrevPage is set, the last page number is used if hasNextPage is true. Otherwise the
	 * first page number is used if hasPrevPage is true, and any negative result collapses to -1.
	 */
	private int getPageIndex(boolean findPrevPage) throws IOException {
		int pageIndex = -1;
		if (findPrevPage) {
			if (this.hasNextPage()) {
				pageIndex = this.getLastPageNumber();
			}
		} else {
			if (this.hasPrevPage()) {
				pageIndex = this.getFirstPageNumber();
			}
		}

		if (pageIndex >= 0) {
			return pageIndex;
		}
		return -1;
	}
	public int getSectionPosition(boolean prevPage) {
		int result = -1;
		Book bookSource = this.engine.getBook();
		// Only a book with an NCX produces an offset. Otherwise the result stays -1.
		if (bookSource.isLocked()) {
			try {
				// Formats 257, 258 and 259 use page numbers through getPageIndex. Other formats
				// look up the NCX node from the location info and getPageText.
				if (bookSource.getFormat() == 257 || bookSource.getFormat() == 258 ||
					bookSource.getFormat() == 259) {
					result = this.getPageIndex(prevPage);
				} else {
					result = NcxUtils.findNodePosition(this.getLocationInfo(), this.getPageText(), prevPage);
				}
			} catch (IOException e) {
				// The IOException is logged and rethrown unchecked, so callers see a
				// RuntimeException rather than a return value.
				logger.log(Level.SEVERE, e.getMessage());
				throw new RuntimeException(e);
			}
		}
		return result;
	}

	// inverse of getPositionForLocation
	public int getLocationForPosition(int position) {
		// Inverse of getPositionForLocation for the values it produces: getPositionForLocation(3) =
		// 300, and (2 * 300 / 3 + 100) / 100 = (200 + 100) / 100 = 3. Integer division truncates,
		// so inputs between those values map down to the lower page number.
		return (2 * position / 3 + 100) / 100;
	}

	public int getPositionForLocation(int location) {
		// Location 1 gives 0, location 2 gives 150 and location 3 gives 300, and location 0 gives
		// -150.
		return (location * 100 - 100) * 3 / 2;
	}

	public void gotoLocation(int location) {
		// The result of getPositionForLocation goes to gotoPosition, so page 1 goes to position 0.
		int start = getPositionForLocation(location);
		gotoPosition(start);
	}

	public List<Integer> getTocPositions() {
		// null, not an empty list, means the book has no NCX.
		if (!hasNcx()) {
			return null;
		}
		return NcxUtils.getTocPositions(engine.getLocationInfo());
	}

	/**
	 * This method and the five after it return fixed values without consulting the engine.
	 */
	public boolean isFixedLayoutBook() {
		return false;
	}

	public Orientation getOrientation() {
		return Orientation.UNDEFINED;
	}

	public boolean isNextTogglablePossible() {
		return false;
	}

	public boolean isPreviousTogglablePossible() {
		return false;
	}

	public boolean hasTogglable() {
		return false;
	}

	public boolean isTogglableOnPageTurn() {
		return false;
	}

	public int getPreviousImagePosition(int position) {
		// NcxUtils does the search, using the label of a TocNodeWrapper newly built from the
		// current book.
		return NcxUtils.findImageTagBefore(getBookInfo().getLabel(), context, this, position);
	}

	public int getNextImagePosition(int position) {
		return NcxUtils.findImageTagAfter(getBookInfo().getLabel(), context, this, position);
	}

	public String getSnippet(int position) {
		return NcxUtils.getSnippet(this, position, context);
	}

	public boolean isSearchIndexReady() {
		// This returns the index's isLoading value directly.
		return pageRenderer.isLoading();
	}

	public List<Integer> search(String term, SearchMode mode) {
		// The mode is ignored, and only the term reaches the index.
		return pageRenderer.search(term);
	}

	public List<Integer> findWordPositions(String query, int position) {
		// The returned list is also kept in pageNumbers, replacing the previous result.
		pageNumbers = NcxUtils.getMatchingWordPositions(context, this.engine.getBook(), query, position);
		return pageNumbers;
	}

	public boolean isSearchFinished() {

		return true;
	}

	public boolean isRightToLeft() {
		return false;
	}

	@Override
	public String getFontName() {
		return currentFont;
	}

	@Override
	public boolean selectFont(String fontName) {
		if (!getFontName().equals(fontName)) {
			currentFont = fontName;
			String fontFamily = NcxUtils.getFontFamilyName(currentFont);
			setFontFamily(fontFamily);
			PreviewerComposite.skin.setFontName(fontFamily);
			return true;
		}
		return false;
	}

	@Override
	public boolean isTapHandled() {
		if (PreviewerComposite.skin == DeviceProfiles.paperwhiteProfile) {
			return buttonPressed;
		} else {
			return false;
		}
	}

	@Override
	public boolean panPage(int startX, int startY, int endX, int endY) {
		return false;
	}

	@Override
	public void setScale(double scale) {

	}

	/**
	 * This draws the current page through drawPage, not the cover path in paintCover.
	 */
	@Override
	public void showCover(Surface surface) {
		flushLayout();
		drawPage(surface);
	}
	@Override
	public void setDrawEnabled(boolean enabled) {
		drawEnabled = enabled;
	}

	@Override
	public void drawPage(Surface surface) {
		// The surface's paint object is cast to SwtGraphics, so any other type throws
		// ClassCastException.
		SwtGraphics graphics = (SwtGraphics) surface.getPaint();
		paint(graphics);
	}

	@Override
	public boolean startSearch(String query, SearchType type) {
		return false;
	}

	@Override
	public BookSource getToc() {
		NcxLayout ncxLayout = engine.getLocationInfo();
		BookSource layout = new BookSource();
		layout.setMobi7Book(ncxLayout);
		return layout;
	}

	/**
	 * This method and the remaining getters return null, and the empty overrides do nothing.
	 */
	@Override
	public SkinInfo getTextCursor() {
		return null;
	}

	@Override
	public boolean supportsSearchList() {
		return false;
	}

	@Override
	public void markSearchFinished() {

	}


	public boolean setColorTheme(Theme theme) {
		return false;
	}

	@Override
	public void setProfile(ReaderPage page, int fontLevel) {

	}

	@Override
	public String getWritingMode() {
		return null;
	}

	@Override
	public String getBookType() {
		return null;
	}

	@Override
	public String getRegionMagnification() {
		return null;
	}

	@Override
	public String getOrientationLock() {
		return null;
	}

	@Override
	public String getFixedLayout() {
		return null;
	}

}
