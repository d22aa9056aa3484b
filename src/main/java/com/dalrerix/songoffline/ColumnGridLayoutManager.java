package com.dalrerix.songoffline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid layout manager that recomputes its span count from the bound RecyclerView's width whenever
 * it is attached.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

	/**
	 * Weak so a detached RecyclerView is not kept alive by its layout manager.
	 */
	protected WeakReference<RecyclerView> recyclerViewRef;

	protected int spanCount;

	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
		// no RecyclerView is bound yet
		recyclerViewRef = new WeakReference<RecyclerView>(null);
	}

	/**
	 * One-shot listener. It removes itself before recomputing, so it fires for a single layout
	 * pass.
	 */
	protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView view;

		public SpanCountUpdater(RecyclerView view) {
			this.view = view;
		}

		@Override
		@SuppressWarnings("deprecation")
		public final void onGlobalLayout() {
			// removeOnGlobalLayoutListener only exists from JELLY_BEAN on.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			((GridLayoutManager) this.view.getLayoutManager()).setSpanCount(
					computeSpanCount(spanCount));
		}
	}

	/**
	 * On tablets, tries span counts starting at {@code spanCount} and picks
	 * the one whose column width in the bound RecyclerView comes closest to
	 * the column width {@code spanCount} columns would have on the full
	 * screen width. Otherwise {@code spanCount} is returned unchanged.
	 *
	 * @param spanCount the span count to start from
	 *
	 * @return the computed number of columns
	 */
	protected final int computeSpanCount(int spanCount) {
		RecyclerView recycler = recyclerViewRef.get();
		if (recycler == null) {
			return spanCount;
		}
		// if the bound RecyclerView has a width equal to 0, recompute the
		// span count once the layout pass is completed
		if (recycler.getWidth() == 0) {
			// Width 0 means not laid out yet; the listener retries after layout.
			recycler.getViewTreeObserver().addOnGlobalLayoutListener(
					new SpanCountUpdater(recycler));
			return spanCount;
		}

		Context ctx = recycler.getContext();

		if (DisplayUtils.isTablet(ctx) == true) {
			int n = recycler.getWidth();
			// column width that spanCount columns give on the full screen width
			int targetColWidth = DisplayUtils.getScreenWidth(ctx) / spanCount;
			int bestSpanCount = spanCount;
			int bestColDiff = Integer.MAX_VALUE;
			int previousColDiff = Integer.MAX_VALUE;

			// try up to nine span counts, stopping once the difference grows
			for (int i = 0; i < 9; ++i) {
				int span = spanCount + i;
				int colDiff = Math.abs(n / span - targetColWidth);
				if (colDiff < bestColDiff) {
					bestSpanCount = span;
					bestColDiff = colDiff;
				} else if (colDiff > previousColDiff) {
					return bestSpanCount;
				}
				previousColDiff = colDiff;
			}
			return bestSpanCount;
		}

		return spanCount;
	}

	@Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);
		// save a reference to the bound RecyclerView
		recyclerViewRef = new WeakReference<RecyclerView>(view);
		// recompute the span count for the attached RecyclerView
		setSpanCount(computeSpanCount(spanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view,
			RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		// clear the weak reference when detached from the view
		recyclerViewRef = new WeakReference<RecyclerView>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		// Reattaching starts the search from this value, so the count can only stay or grow.
		this.spanCount = spanCount;
	}
}
