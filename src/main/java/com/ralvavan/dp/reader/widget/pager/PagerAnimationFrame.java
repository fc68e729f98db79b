/*
 * Plays a short scroll through page thumbnails, from a start position (section, page, sub-index)
 * to an end position, and reports the start and end to an Animation.AnimationListener. The user
 * cannot scroll or touch it outside debug mode. The constructor turns -1 indices into real ones
 * and builds a PageAdapter whose entries come from a PageIterator walking upward. Ranges longer
 * than pageStep keep only pageStep/2 entries at each end. On the first layout the pager selects
 * the starting end, then 50 ms later smooth-scrolls to the other end. Each image's matrix comes
 * from the page's size, layout and alignment.
 */
package com.ralvavan.dp.reader.widget.pager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.OverScroller;

import com.ralvavan.dp.reader.engine.R;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.LayoutDescription;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.Spread;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.widgets.LayoutDirectionCompat;
import com.ralvavan.utils.widgets.directionalpager.DirectionalPager;
import com.github.jiboo.dwiinaar.bitmapmanager.AsyncImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

@SuppressLint("ViewConstructor")
public class PagerAnimationFrame extends DirectionalPager {

	/**
	 * Turns on touch scrolling, a tenfold slower scroll, and coloured backgrounds and index labels
	 * on thumbnails. scrollDurationPerPage reads it only once, when the class is initialised.
	 */
	public static boolean debugMode = false;
	/**
	 * This is the longest run of pages or sections shown in full. A longer run keeps pageStep/2
	 * entries from the start and then jumps to pageStep/2 before the end. With pageStep 4 and
	 * pages 0 to 20 in one section, the iterator yields 0, 1, 18, 19, 20.
	 */
	public static int pageStep = 4;
	/**
	 * Milliseconds of scroll per adapter entry: five entries give 5 × 150 = 750 ms, or 7500 ms in
	 * debug mode.
	 */
	public static int scrollDurationPerPage = (debugMode ? 10 : 1) * 150;
	
	boolean animationStarted = false;
	boolean startFromEnd = false;
	int initialPageIndex;
	AVEDocument document;
	
	@SuppressLint("NewApi")
	public PagerAnimationFrame(Context context, AVEDocument document, int fromSection, int fromPage, int fromSubIndex, int toSection, int toPage, int toSubIndex) {
		super(context);
		setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// A jump inside one section scrolls vertically through its pages. A jump across sections
		// scrolls horizontally.
		setOrientation(fromSection == toSection ? Orientation.VERTICAL : Orientation.HORIZONTAL, false);
		
		
		setCellSpacing(4);
		
		_scroller = new OverScroller(context, new AccelerateDecelerateInterpolator());
		
		// Keeps fromSubIndex as it was passed, before -1 is turned into 0 below.
		this.initialPageIndex = fromSubIndex;
		this.document = document;
		// -1 becomes the section's first page, before the page model is fetched.
		if (toPage == -1) {
			toPage = 0;
		}
		Page toPageModel = document.getPage(context, toSection, toPage);
		if (fromSubIndex == -1) {
			fromSubIndex = 0;
		}
		
		// With no target sub-page, the last sub-page of a destination spread is used. It is then
		// reset to 0 when moving forward in reading order: toward a later section in left-to-right
		// mode, or toward an earlier section in right-to-left mode. Example: left-to-right from
		// section 5 back to section 3, whose spread has two pages, gives toSubIndex 1.
		if (toSubIndex == -1) {
			toSubIndex = 0;
			
			if (isSpread(toPageModel)) {
				Spread toSpreadModel = (Spread) toPageModel;
				toSubIndex = toSpreadModel.getPages().size() - 1;
			}
			if (document.isRightToLeftMode()) {
				if (fromSection > toSection) {
					toSubIndex = 0;
				}
			} else if (fromSection <= toSection) {
				toSubIndex = 0;
			}
		}
		
		Position start = new Position(fromSection, fromPage, fromSubIndex);
		Position end = new Position(toSection, toPage, toSubIndex);
		
		// compareWith weighs the section by 1,000,000 and the page by 1000. When the start lies
		// after the end, the adapter's ascending list is played from its last entry back to its
		// first.
		startFromEnd = start.compareWith(end) > 0;
		
		// Right-to-left documents are laid out mirrored, and the same flag makes the iterator walk
		// spread sub-pages in reverse.
		setLayoutDirectionCompat(document.isRightToLeftMode() ? LayoutDirectionCompat.Directions.RTL : LayoutDirectionCompat.Directions.LTR);
		setAdapter(new PageAdapter(start, end, document.isRightToLeftMode()));
	}
	
	Animation.AnimationListener animationListener;

	public void setAnimationListener(Animation.AnimationListener listener) {
		this.animationListener = listener;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch is consumed outside debug mode, so the user can neither scroll nor interrupt
		// the animation.
		return debugMode ? super.onTouchEvent(event) : true;
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Runs on the first layout only. animationStarted is set at once, so later layout passes
		// cannot start a second animation while the delayed task is pending.
		if (!animationStarted) {
			if (startFromEnd)
				setSelection(getAdapter().getCount() - 1);
			else
				setSelection(0);
			// The scroll starts 50 ms after the jump to the starting entry. animationListener is
			// called without a null check, so setAnimationListener must be called before the first
			// layout.
			postDelayed(new Runnable() {
				
				@Override
				public void run() {
					// The background is black only during the scroll and turns transparent again
					// when the end callback runs.
					setBackgroundColor(Color.BLACK);
					animationListener.onAnimationStart(null);
					// The target is the end opposite the one selected above. The duration is count
					// × scrollDurationPerPage, so every entry passes at the same pace.
					smoothScrollToWithCallback(startFromEnd ? 0 : getAdapter().getCount() - 1, getAdapter().getCount() * scrollDurationPerPage, new Runnable() {
						
						@Override
						public void run() {
							setBackgroundColor(Color.TRANSPARENT);
							animationListener.onAnimationEnd(null);
						}
					});
				}
			}, 50);
			animationStarted = true;
		}
	}
	
	/**
	 * Holds the iterator's entries in ascending position order. It decides once, at construction,
	 * whether every view shows spreads split into per-sub-page images.
	 */
	private class PageAdapter extends BaseAdapter {
		
		List<PageEntry> items = new ArrayList<PageEntry>();
		boolean concatSpreads;
		
		public PageAdapter(Position from, Position to, boolean backward) {
			// Portrait is passed to the iterator as spread mode. In portrait each sub-page of a
			// spread becomes its own entry; in landscape a whole spread is one entry.
			boolean inPortrait = DeviceUtils.isInPortrait(getContext());
			
			// A ';' in a spread's path makes AsyncThumbnail fall back to each sub-page's own path.
			// The two endpoints count only in landscape, but the loop below lets any iterated
			// entry switch concatSpreads on in either orientation.
			concatSpreads = !inPortrait 
					&& (getThumbnailOrPreviewPath(from.getPageEntry(false).page).contains(";")
							|| getThumbnailOrPreviewPath(to.getPageEntry(false).page).contains(";"));
			
			PageIterator iterator = new PageIterator(from, to, inPortrait, backward);
			PageEntry pageEntry;
			String path;
			while (iterator.hasNext()) {
				pageEntry = iterator.nextEntry();
				items.add(pageEntry);
				
				path = getThumbnailOrPreviewPath(pageEntry.page);
				concatSpreads = concatSpreads || path != null && path.contains(";");
			}
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// PageEntry does not override hashCode, so the id is the identity hash of the entry
			// object.
			return items.get(position).hashCode();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final PageEntry entry = (PageEntry) getItem(position);
			
			// concatSpreads never changes after construction, so a recycled view is always the
			// kind chosen here and the cast below holds.
			if (convertView == null) {
				if (concatSpreads) {
					convertView = new AsyncConcatSpreadThumbnail(getContext());
				} else {
					convertView = new AsyncThumbnail(getContext());
				}
			}
			
			((ThumbnailView) convertView).bind(entry);
			
			return convertView;
		}
		
	}
	
	/**
	 * Shows a spread as one AsyncThumbnail per sub-page, side by side with equal weight. Child
	 * views are kept and reused across binds.
	 */
	protected static class AsyncConcatSpreadThumbnail extends LinearLayout implements ThumbnailView {
		
		public AsyncConcatSpreadThumbnail(Context context) {
			super(context);
			setGravity(Gravity.CENTER);
		}
		
		@Override
		public void bind(PageEntry entry) {
			// A plain page is shown as a single sub-page.
			List<Page> pages = isSpread(entry.page) ? ((Spread) entry.page).getPages() : Collections.singletonList(entry.page);
			AsyncThumbnail v;
			// Children are only added, never removed. With two or more sub-pages, the first is
			// pinned to its END edge and the rest to their START edge, so the images meet at the
			// seam; a lone page is centred. A reused child keeps the scale type it was created
			// with.
			for (int i = getChildCount(); i < pages.size(); i++) {
				
				Matrix.ScaleToFit matrixScale;
				if (pages.size() > 1) {
					matrixScale = i == 0 ? Matrix.ScaleToFit.END : Matrix.ScaleToFit.START;
				} else {
					matrixScale = Matrix.ScaleToFit.CENTER;
				}
				
				v = new AsyncThumbnail(getContext(), matrixScale);
				v.setLayoutParams(new LinearLayout.LayoutParams(-1, -1, 1));
				addView(v);
				
			}
			
			// Surplus children left from an earlier, larger spread are hidden. transformDrawable
			// makes a child visible again once its image loads.
			for (int i = pages.size(); i < getChildCount(); i++) {
				getChildAt(i).setVisibility(View.GONE);
			}
			
			// Each sub-page is bound with no spread, so its own path and its whole bitmap are
			// used.
			for (int i = 0; i < pages.size(); i++) {
				((AsyncThumbnail) getChildAt(i)).bind(new PageEntry(pages.get(i), null));
			}
			
		}
		
	}
	
	protected static class AsyncThumbnail extends AsyncImageView implements ThumbnailView {
		
		PageEntry entry;
		/**
		 * Buffer for the image matrix values, reused on every draw.
		 */
		float[] matrixValues = new float[9];
		
		TextPaint debugPaint = new TextPaint() {
			{
				setTextSize(60);
				setColor(0xff0000ff);
			}
		};
		
		/**
		 * When null, the page's alignment position chooses the scale type.
		 */
		Matrix.ScaleToFit fixedScaleType;
		
		public AsyncThumbnail(Context context, Matrix.ScaleToFit matrixScaleType) {
			super(context, R.drawable.afdpreader_default_cover);
			setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			setScaleType(ImageView.ScaleType.MATRIX);
			this.fixedScaleType = matrixScaleType;
		}
		
		public AsyncThumbnail(Context context) {
			this(context, null);
		}
		
		@Override
		public void bind(PageEntry entry) {
			this.entry = entry;
			
			File f;
			String path;
			// The spread's image is preferred. A ';' in its path makes the sub-page's own path be
			// used instead.
			if (entry.spread != null) {
				path = getThumbnailOrPreviewPath(entry.spread);
				if (path.contains(";")) {
					path = getThumbnailOrPreviewPath(entry.page);
				}
			} else {
				path = getThumbnailOrPreviewPath(entry.page);
			}
			
			// An empty path loads no file, and the view is paused instead.
			if (!TextUtils.isEmpty(path)) {
				f = new File(path);
				setImageFile(f);
			} else {
				pause();
			}
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			return true;
		}
		
		/**
		 * Alignment 0, 3 or 6 maps to START, 2, 5 or 8 maps to END, and any other value maps to
		 * CENTER. A fixed scale type overrides the alignment.
		 */
		private Matrix.ScaleToFit scaleTypeForAlignment(int alignment) {
			Matrix.ScaleToFit scaleType;
			
			if (fixedScaleType == null) {
				switch (alignment) {
				case 0:
				case 3:
				case 6:
					scaleType = Matrix.ScaleToFit.START;
					break;
				case 2:
				case 5:
				case 8:
					scaleType = Matrix.ScaleToFit.END;
					break;
				default:
					scaleType = Matrix.ScaleToFit.CENTER;
					break;
				} 
			} else {
				scaleType = fixedScaleType;
			}
			
			return scaleType;
		}
		
		/**
		 * Builds the matrix in two stages. First the bitmap, or this page's slice of it, is fitted
		 * to a target rect with the alignment's scale type. Then m1, which fits the layout size
		 * centred into the view, is applied after it.
		 */
		private Matrix computeMatrix(Bitmap b) {
			Page p = entry.page;
			Spread s = entry.spread;
			Matrix matrix;
			
			if (p != null && b != null) {
				Matrix m1 = new Matrix();
				matrix = new Matrix();
				
				LayoutDescription layout = p.getBestLayout(getContext());
				int pageContentMode = p.getPageContentMode();
				int alignPos = p.getAlignmentPosition();
				
				int offsetX = 0;
				int bitmapWidth = b.getWidth();
				// A spread image without ';' holds all sub-pages side by side, so only this page's
				// equal-width slice is mapped. For a 2000 px wide bitmap and a two-page spread,
				// page 1 gets the slice from 1000 to 2000.
				if (s != null && !getThumbnailOrPreviewPath(s).contains(";")) {
					int index = s.getIndexForPage(p);
					bitmapWidth = b.getWidth() / s.getPages().size();
					offsetX = index * bitmapWidth;
				}
				
				RectF bitmapRect = new RectF(offsetX, 0, offsetX + bitmapWidth, b.getHeight());
				RectF viewportRect = new RectF(0, 0, getWidth(), getHeight());
				RectF pageFrame = new RectF(0, 0, (int) p.getSize().width, (int) p.getSize().height);
				RectF layoutSize = new RectF(0, 0, (int) layout.getSize().width, (int) layout.getSize().height);
				
				// Content mode -1 with a zero-area layout: the slice is fitted straight to the
				// view, and m1 is applied after it.
				if (pageContentMode == -1
						&& layoutSize.width() * layoutSize.height() == 0) {
					
					m1.setRectToRect(layoutSize, viewportRect, Matrix.ScaleToFit.CENTER);
					matrix.setRectToRect(bitmapRect, viewportRect, scaleTypeForAlignment(alignPos));
					
					matrix.postConcat(m1);
				} else if (pageContentMode == 2
						&& p.getReaderSettings().isFitInBestLayout()) {
					
					// Content mode 2 with fit-in-best-layout: only the fit to the view is used,
					// with no layout stage.
					matrix.setRectToRect(bitmapRect, viewportRect, scaleTypeForAlignment(alignPos));
					
				} else {
					
					// Otherwise the slice fills the page's own frame, and m1 then scales the
					// layout, with the page in it, and centres it in the view.
					m1.setRectToRect(layoutSize, viewportRect, Matrix.ScaleToFit.CENTER);
					matrix.setRectToRect(bitmapRect, pageFrame, scaleTypeForAlignment(alignPos));
					
					matrix.postConcat(m1);
				}
			} else {
				// With no page or no bitmap, the identity matrix is used.
				matrix = new Matrix();
			}
			return matrix;
		}
		
		@Override
		protected Drawable transformDrawable(Bitmap loadedImage) {
			// The matrix depends on the loaded bitmap's size, so it is computed here rather than
			// at bind time. Visibility is restored for children that AsyncConcatSpreadThumbnail
			// hid.
			Matrix transformation = computeMatrix(loadedImage);
			Drawable d = super.transformDrawable(loadedImage);
			setImageMatrix(transformation);
			setVisibility(VISIBLE);
			return d;
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			
			if (debugMode) {
				canvas.drawColor(0xffff0000);
			}
			
			getImageMatrix().getValues(matrixValues);
			
			// Trims the right and bottom by the same distances the image is shifted from the left
			// and top: a 1000 px wide view with translation 100 is clipped at x 900. END-fixed
			// images, the first image of a split spread, are not clipped.
			if (fixedScaleType != Matrix.ScaleToFit.END) {
				// clip the right and bottom edges by the matrix translation
				canvas.clipRect(0, 0, getWidth() - matrixValues[Matrix.MTRANS_X], getHeight() - matrixValues[Matrix.MTRANS_Y]);
			}
			
			if (debugMode) {
				canvas.drawColor(0xff00ff00);
			}
			super.onDraw(canvas);
			
			if (debugMode) {
				float textSize = debugPaint.getTextSize();
				String path = dKey.toString();
				String f = path.substring(path.lastIndexOf('/') + 8);
				float offsetX = 100;
				canvas.drawText(entry.page.getIndex(), offsetX, textSize, debugPaint);
				canvas.drawText(entry.page.getPageIndex(), offsetX, textSize * 2, debugPaint);
				canvas.drawText(String.valueOf(entry.page.getIndexInPDF()), offsetX, textSize * 3, debugPaint);
				
				if (entry.spread != null) {
					canvas.drawText(entry.spread.getIndex(), offsetX, textSize * 4, debugPaint);
					canvas.drawText(entry.spread.getPageIndex(), offsetX, textSize * 5, debugPaint);
					canvas.drawText(String.valueOf(entry.spread.getIndexInPDF()), offsetX, textSize * 6, debugPaint);
				}
				canvas.drawText(f, offsetX, textSize * 9, debugPaint);
			}
		}
	}
	
	/**
	 * A spread with no sub-pages counts as a plain page.
	 */
	private static boolean isSpread(Page p) {
		return (p instanceof Spread) && ((Spread) p).getPages().size() > 0;
	}
	
	/**
	 * The thumbnail is preferred, and the preview is used only when the thumbnail path is empty;
	 * a page with neither gives an empty path, never null.
	 */
	private static String getThumbnailOrPreviewPath(Page p) {
		String path = p.getThumbnailFilePath();
		if (TextUtils.isEmpty(path))
			path = p.getPreviewFilePath();
		return path != null ? path : "";
	}
	
	interface ThumbnailView {
		void bind(PageEntry entry);
	}
	
	/**
	 * page is the image to show. spread is the spread it came from when a sub-page was picked in
	 * spread mode, and null otherwise.
	 */
	static class PageEntry {
		Page page;
		Spread spread;
		
		public PageEntry(Page p, Spread spread) {
			this.page = p;
			this.spread = spread;
		}
	}
	
	protected class PageIterator implements Iterator {
		
		/**
		 * first never exceeds last, because the constructor orders the two positions, so iteration
		 * always runs toward higher positions.
		 */
		Position first, last, current;
		boolean backward, spreadMode, swapped;
		
		public PageIterator(Position from, Position to, boolean spreadMode, boolean backward) {
			if (from.compareWith(to) < 0) {
				first = from;
				last = to;
			} else {
				last = from;
				first = to;
				swapped = true;
			}
			
			this.backward = backward;
			this.spreadMode = spreadMode;
			
			// Copied, so advancing current leaves first unchanged.
			current = (Position) first.copy();
			
			// When walking backward in spread mode, sub-pages go from last to first. So the
			// starting sub-index moves to the spread's last sub-page, unless the position that
			// became first already has sub-index 0; both checks test that position.
			if (this.spreadMode && this.backward) {
				boolean downward = from.compareWith(to) < 0;
				boolean downOfASpread = downward && from.subIndex == 0;
				boolean upToASpread = !downward && to.subIndex == 0;
				if (downOfASpread || upToASpread) {
					// we are already on the first/last subIndex
				} else {
					// otherwise start from the last sub-page of the spread
					PageEntry entry = current.getPageEntry(false);
					Page p = entry.page;
					if (isSpread(p)) {
						current.subIndex = ((Spread) p).getPages().size() - 1;
					}
				}
			}
		}
		
		private boolean isSameSection() {
			return first.section == last.section;
		}
		
		public PageEntry nextEntry() {
			// The entry at the current position is returned, and current then advances to the next
			// position.
			PageEntry entry = current.getPageEntry(spreadMode);
			// Inside one section only the page number advances. Across sections the section
			// advances, sub-page by sub-page in spread mode, and the page is 0 except in the last
			// section.
			if (isSameSection()) {
				current.page++;
				
				if (Math.abs(last.page - first.page) > pageStep
						&& Math.abs(current.page - first.page) == pageStep / 2) {
					current.page = last.page - pageStep / 2;
				}
			} else {
				if (spreadMode && entry.spread != null) {
					// Forward: the next sub-page, or the next section's first sub-page after the
					// spread's last one.
					if (!backward) {
						current.subIndex++;
						if (current.subIndex >= entry.spread.getPages().size()) {
							current.section++;
							current.subIndex = 0;
						}
					} else {
						// Backward: sub-pages count down, and after the first one the next section
						// starts at its last sub-page. Sections still ascend; only the order
						// inside a spread is reversed.
						current.subIndex--;
						if (current.subIndex < 0) {
							current.section++;
							current.subIndex = 0;
							PageEntry tmp = current.getPageEntry(false);
							Page p = tmp.page;
							if (isSpread(p)) {
								current.subIndex = ((Spread) p).getPages().size() - 1;	
							}
						}
					}
				} else {
					// Without spread mode each section is one entry. The sub-index set here is
					// ignored by getPageEntry(false) and by hasNext.
					current.section++;
					current.subIndex = 0;
					PageEntry tmp = current.getPageEntry(false);
					Page p = tmp.page;
					if (isSpread(p)) {
						current.subIndex = ((Spread) p).getPages().size() - 1;	
					}
				}
				
				// The same skipping as for pages: with pageStep 4 and sections 0 to 10, arriving
				// at section 2 jumps to section 8, giving 0, 1, 8, 9, 10.
				if (Math.abs(last.section - first.section) > pageStep
						&& Math.abs(current.section - first.section) == pageStep / 2) {
					current.section = last.section - pageStep / 2;
				}
				
				// Sections between the ends show their first page; the last section shows the
				// target page.
				if (current.section == last.section) {
					current.page = last.page;
				} else {
					current.page = 0;
				}
			}
			return entry;
		}
		
		@Override
		public boolean hasNext() {
			boolean hasNext;
			if (isSameSection()) {
				hasNext = current.page <= last.page;
			} else {
				// Counting down in the last section, entries continue while the sub-index has not
				// gone below last.subIndex.
				if (spreadMode && backward) {
					if (current.section == last.section) {
						hasNext = current.subIndex >= last.subIndex;
					} else {
						hasNext = current.section <= last.section;
					}
				} else if (spreadMode) {
					// Counting up in the last section, entries continue up to last.subIndex
					// inclusive.
					if (current.section == last.section) {
						hasNext = current.subIndex <= last.subIndex;
					} else {
						hasNext = current.section <= last.section;
					}
				} else {
					hasNext = current.section <= last.section;
				}
			}
			return hasNext;
		}
		
		@Override
		public Object next() {
			return nextEntry();
		}
		
		@Override
		public void remove() {
			throw new UnsupportedOperationException("You can't delete page from the model with this iterator..");
		}
		
	}
	
	protected class Position implements Comparable {
		
		int section = 0, page = 0, subIndex;
		
		@Override
		public Object clone() throws CloneNotSupportedException {
			return copy();
		}
		
		public Position(int section, int page, int subIndex) {
			this.section = section;
			this.page = page;
			this.subIndex = subIndex;
		}
		
		public int compareWith(Position other) {
			// Orders by section, then page, then sub-index, as long as page and sub-index
			// differences stay below 1000. Example: (1, 0, 0) against (0, 999, 5) gives 1000000 −
			// 999000 − 5 = 995, so the first position is later.
			return (section - other.section) * 1000000 + (page - other.page) * 1000 + (subIndex - other.subIndex);
		}
		
		/**
		 * In spread mode a non-empty spread yields the sub-page at subIndex, paired with the
		 * spread. Anything else yields the whole page with no spread.
		 */
		public PageEntry getPageEntry(boolean forSpreadMode) {
			Page p = document.getPage(getContext(), section, page);
			PageEntry entry;
			if (forSpreadMode && isSpread(p)) {
				Spread s = (Spread) p;
				if (!s.getPages().isEmpty()) {
					entry = new PageEntry(s.getPages().get(subIndex), s);
				} else {
					entry = new PageEntry(s, null);
				}
			} else {
				entry = new PageEntry(p, null);
			}
			return entry;
		}
		
		@Override
		public int compareTo(Object another) {
			return compareWith((Position) another);
		}
		
		public Position copy() {
			return new Position(section, page, subIndex);
		}
		
		@Override
		public String toString() {
			return "Position[" + section + ", " + page + ", " + subIndex + "]";
		}
	}
}
