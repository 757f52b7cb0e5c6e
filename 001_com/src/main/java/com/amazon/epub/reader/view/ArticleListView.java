/*
 * Shows the Indexers reached from a chosen entry of the open book as pages of up to six cells, and
 * adds a page footer when there are more than six. select loads the list through the book's
 * element visitor, renders the page that holds the given index and takes focus. nextPage and
 * previousPage move pageStart by six and render again, and handleRequest routes requests 7 and 8
 * to them. getState and setState store and replay the selected Indexer and pageStart as a
 * SavedState, so the history code can bring this view back.
 */
package com.amazon.epub.reader.view;

import com.amazon.epub.reader.history.Restorable;
import com.amazon.epub.reader.history.StateHolder;
import com.amazon.epub.reader.history.ViewState;
import com.amazon.epub.reader.toolbar.FontLoader;
import com.amazon.epub.reader.toolbar.UiUtils;
import com.amazon.epub.reader.wrapper.BookView;
import com.amazon.imaging.Canvas2;
import com.zalratec.core.layout.BookModel;
import com.zalratec.core.layout.ElementVisitor;
import com.dalvilix.layout.Indexer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.miginfocom.swt.MigLayout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Lists the articles of a section, six per page.
 */
public class ArticleListView extends BaseWidget implements ActionSupport, StateHolder {
	final Logger logger = Logger.getLogger(getClass().getName());
	final PreviewPane controller;
	/**
	 * Holds every widget of the shown page, three per article, which are disposed and rebuilt on
	 * each non-empty showPage.
	 */
	List<BaseWidget> cells;
	List<Indexer> articles;
	TextLabel pageLabel;
	/**
	 * Index of the first article on the shown page: a multiple of six after a non-empty showPage,
	 * and -1 after clearSelection.
	 */
	int pageStart;
	Indexer selected;

	final KeyActionMapper keyHandler;

	public ArticleListView(Composite parent, PreviewPane controller) {
		super(parent, SWT.NONE);
		this.controller = controller;
		setLayout(new MigLayout("novisualpadding, gap 0 0, ins 20 0 10 0, hidemode 3 "));
		cells = new ArrayList<BaseWidget>();
		articles = new ArrayList<Indexer>();
		pageStart = 0;
		// The same mapper is added to this view and to every article cell, so key presses are
		// handled whichever of them has focus.
		keyHandler = new KeyActionMapper(controller, this);
		addKeyListener(keyHandler);

	}

	/**
	 * The list must be loaded before showPage checks the index against it; pageIndex is an article
	 * index, which showPage rounds down to its page.
	 */
	public void select(Indexer article, int pageIndex) {
		selected = article;
		loadArticles(article);
		showPage(pageIndex);
		forceFocus();
	}
	
	@Override
	protected int getContentHeight() {
		// Both content sizes come from the parent's bounds, so the view fills its parent.
		return parent.getBounds().height;
	}

	@Override
	protected int getContentWidth() {
		return parent.getBounds().width;
	}

	private void loadArticles(Indexer article) {
		// The list is cleared first, so with no open book it stays empty and showPage takes its
		// empty branch.
		articles.clear();
		BookView view = controller.getCurrentBook();
		if (view == null) {
			return;
		}
		ElementVisitor elementIterator = view.getElementVisitor();
		try {
			// visitLink gives the first Indexer and visitStyle each next one until null; an
			// IOException ends the walk and keeps what was collected so far.
			Indexer current = elementIterator.visitLink(article);
			while (current != null) {
				articles.add(current);
				current = elementIterator.visitStyle(current);
			}
		} catch (IOException e) {
			logger.log(Level.SEVERE, "error while creating article list", e);
		}
	}

	public void showPage(int i) {
		
		// An empty list clears the old page and returns quietly; any other index out of range throws.
		if (articles.isEmpty()) { //check articles when visit a section with toc but no article
			for (BaseWidget cell:cells) {
				cell.dispose();
			}
			cells.clear();
			if (pageLabel != null) {
				pageLabel.dispose();
				pageLabel = null;
			}
			layout();
			redraw();
			return;
		}
		// For example, with 8 articles i=8 throws, while i=7 shows the page that starts at 6.
		if (i < 0 || i >= articles.size()) {
			throw new IllegalArgumentException("the " + i + " should be between 0 to " + (articles.size() - 1));
		}
		
		for (BaseWidget cell:cells) {
			cell.dispose();
		}
		cells.clear();
		
		// Integer division rounds down to the page start: i=13 gives 13/6*6 = 12, which is the
		// third page.
		int start = i / 6 * 6;
		pageStart = start;
		
		// Draws at most six articles and fewer on the last page: with 14 articles and start 12,
		// only indexes 12 and 13 are drawn.
		for (int a=0; a<6 && a+start < articles.size(); a++) {
			Indexer article = articles.get(a + start);
			
			SingleLineWidget firstLine = new SingleLineWidget(this);
			firstLine.setLayoutData("wrap");
			cells.add(firstLine);

			TitleGroupWidget articleCell = createArticleCell(article);
			articleCell.addKeyListener(keyHandler);
			cells.add(articleCell);
			
			SingleLineWidget secondLine = new SingleLineWidget(this);
			secondLine.setLayoutData("wrap");
			cells.add(secondLine);

		}
		
		// The old footer goes on every render; a new one is made only when the list spans more
		// than one page.
		if (pageLabel != null)
			pageLabel.dispose();
		if (6 < articles.size()) { // show page info
			int currentPage = i / 6 + 1;
			// This is the ceiling of size/6: 12 articles give 11/6+1 = 2 pages, and 13 give 3.
			int pageCnt = (articles.size() - 1) / 6 + 1;
			String text = "Page " + currentPage + " of " + pageCnt;
			// The anonymous subclass draws a rule along its top edge and reports the parent's full
			// width instead of the text width.
			pageLabel = new TextLabel(this, SWT.NONE, text, FontLoader.getFont(controller.fontManager, "serif", 2, true, false)) {
				@Override
				protected void paintContent(Canvas2 canvas) {
					canvas.drawLine(0, 0, getContentWidth(), 0);
					super.paintContent(canvas);
				}

				@Override
				protected int getContentWidth() {
					return parent.getBounds().width;
				}
			};
			// The absolute y position puts the footer's bottom at the view's bottom: with a
			// 600-pixel view and a 20-pixel label it sits at y=580.
			pageLabel.setLayoutData(" pos 0 " + (getContentHeight() - pageLabel.getContentHeight()));
		}
		layout();
		pack();
		redraw();
	}

	private TitleGroupWidget createArticleCell(Indexer article) {
		String articleName = "";
		String description = "";

		// Authors are uppercased and joined with ", ", and then the last comma becomes " &":
		// ["a","b","c"] gives "A, B & C", and a single author gets no separator.
		String[] authors = article.getMetadata("author");
		if (authors != null && authors.length > 0) {
			StringBuilder author = new StringBuilder();
			for (int i = 0, max = authors.length; i < max; i++) {
				if (i > 0) {
					author.append(", ");
				}
				author.append(authors[i].toUpperCase());
			}
			int lastSeperatorIndex = author.lastIndexOf(",");
			if (lastSeperatorIndex != -1) {
				author.replace(lastSeperatorIndex, lastSeperatorIndex + 1, " &");
			}
			// The joined author line is what goes to the cell as its name text; it stays empty
			// when there is no author metadata.
			articleName = author.toString();
		}

		if (article.getMetadata("description") != null && article.getMetadata("description").length > 0) {
			String[] descriptions = article.getMetadata("description");
			if (descriptions != null && descriptions.length > 0) {
				// Only the first description is shown, and the text stays empty when there is
				// none.
				description = descriptions[0];
			}
		}

		TitleGroupWidget cell = new TitleGroupWidget(this, article, articleName, description);
		cell.setLayoutData("wrap");
		return cell;
	}

	public void sendFileLocation(int location) {
		// Request 16 sends the location to the controller under the key FileLocKey.
		controller.handleRequest(16, UiUtils.singletonMap("FileLocKey", location));
	}


	/**
	 * Only actions 2, 7 and 8 are claimed; handleRequest handles 7 and 8 and throws on any other
	 * id.
	 */
	public boolean supportsAction(int action) {
		switch (action) {
		case 2:
		case 7:
		case 8:
			return true;
		default:
			return false;
		}
	}
	
	public void nextPage() {
		pageStart += 6;
		// pageStart is clamped to the last index, so on the last page this draws that page again:
		// with 14 articles, 12 becomes 18, is clamped to 13, and showPage(13) rounds back to 12.
		int last = articles.size() - 1;
		if (pageStart > last) {
			pageStart = last;
		}
		showPage(pageStart);
	}
	
	public void previousPage() {
		pageStart -= 6;
		// Clamped at zero, so going back from the first page draws the first page again.
		pageStart = pageStart < 0 ? 0 : pageStart;
		showPage(pageStart);
	}


	public void handleRequest(int requestId) {
		switch (requestId) {
		case 7:
			nextPage();
			break;
		case 8:
			previousPage();
		    break;
		default:
			throw new IllegalArgumentException("unsupported requestId " + requestId);
		}	
	}

	public Restorable getState() {
		// With no selection there is nothing to save, which is the case after clearSelection.
		if (selected == null) {
			return null;
		}
		// pageStart is saved, not the index given to select, so a restore shows the same page and
		// not a particular article on it.
		return new SavedState(this, UiUtils.getBookModel(controller), selected, pageStart);
	}

	public void clearSelection() {
		selected = null;
		pageStart = -1;
	}
	
	public void setState(Restorable state) {
		if (!(state instanceof SavedState)) {
			throw new IllegalArgumentException("restoreState argument is not of type " + SavedState.class);
		}
		SavedState savedState = (SavedState)state;
		// Restoring goes through select, which rebuilds the list from the book that is current at
		// that moment before it shows the page.
		select(savedState.article, savedState.pageIndex);
	}
	
	static class SavedState extends ViewState {
		public SavedState(StateHolder source, BookModel tableOfContents, Indexer article, int pageIndex) {
			super(source, tableOfContents);
			this.article = article;
			this.pageIndex = pageIndex;
		}
		final Indexer article;
		final int pageIndex;

		@Override
		public boolean equals(Object obj) {
			if (!super.equals(obj)) {
				return false;
			}
			if (!(obj instanceof SavedState)) {
				return false;
			}
			SavedState other = (SavedState)obj;
			if (article != null) {
				if (other.article == null) {
					return false;
				}
				// Articles are matched by id, and two null articles also count as equal.
				if (article.getId() != other.article.getId()) {
					return false;
				}
			}
			else if (other.article != null) {
				return false;
			}
			if (pageIndex != other.pageIndex) {
				return false;
			}
			return true;
		}

	}

}
