package com.velsaza.iqmusic;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager that picks the column count whose column width comes nearest to the screen
 * width divided by the requested count.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
		/**
		 * Needed for reapplying span count right after recyclerView has been given 
		 * a measured width on the screen
		 */
		protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
		
		/**
		 * The span count most recently requested
		 */
		protected int spanCount;

		/**
		 * The super constructor calls the overridden setSpanCount, which records spanCount. Giving
		 * that field an initializer would overwrite the value afterwards.
		 */
		public ColumnGridLayoutManager(Context context, int spanCount) {
			super(context, spanCount);
		}

		protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
			/**
			 * This strong reference is held only until the listener removes itself on the first
			 * layout.
			 */
			private RecyclerView recyclerView;
			
			public GlobalLayoutListener(RecyclerView recyclerView) {
				this.recyclerView = recyclerView;
			}

			/**
			 * Reapplies span count right after recyclerView has been given 
			 * a measured width on the screen
			 */			
			@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			@SuppressWarnings("deprecation")
			@Override
	    	public final void onGlobalLayout() {
	    		// Make sure GlobalLayoutListener is not called again
	    		// Before API 16 only the deprecated removal method exists.
	    		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
	    		{
	    			recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
	    		}
	    		else {
	    			recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
	    		}
	    		
	    		// The latest span count will be used when calculating dimensions
	    		((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(spanCount));
	    	}
	    }

	    /**
	     * Decides the new span count for the attached recyclerView.
	     * If the recyclerView has not been measured yet, the computation is
	     * repeated once its layout is done.
	     */
	    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
		protected final int computeSpanCount(int spanCount) {
	    	RecyclerView recyclerView = recyclerViewRef.get();
	    	// While detached, the requested count is returned unchanged.
	    	if(recyclerView == null) return spanCount;
			
	    	// The width is 0 until measured. Each call made before that adds one more listener,
	    	// and each listener recomputes once after layout.
	    	if(recyclerView.getWidth() == 0) {
				recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener(recyclerView));
				return spanCount;
	    	}
			
			Context context = recyclerView.getContext();
			if(ScreenUtils.canFitColumns(context)) {
				int width = recyclerView.getWidth();
				// This is the target column width. For example, a 1080 px screen with spanCount 3
				// gives 360.
				int maxColumnWidth = ScreenUtils.getScreenWidth(context)/spanCount;

		    	/*
		    	 * Returns the value of the present column count that makes its corresponding column width
		    	 * nearest to the maxColumnWidth.
		    	 */
				int minSpanDifference = Integer.MAX_VALUE;
				int minSpanCount = spanCount;
				
				// Tries up to 9 column counts starting from spanCount
				for(int i=0, spanCountComputed=spanCount, spanDifferenceComputedLast = Integer.MAX_VALUE; i<9; i++, spanCountComputed++) {
					// Integer division truncates the column width.
					int spanDifferenceComputed = width/spanCountComputed - maxColumnWidth;
					if(Math.abs(spanDifferenceComputed) < minSpanDifference) {
						minSpanCount = spanCountComputed;
						minSpanDifference = Math.abs(spanDifferenceComputed);
					} else if(Math.abs(spanDifferenceComputed) > spanDifferenceComputedLast) {
						break;
					}
					spanDifferenceComputedLast = Math.abs(spanDifferenceComputed);
				}
				
				return minSpanCount;
			} else {
				return spanCount;
			}
	    }
	    
	    // For use whenever the LayoutManager is added to the RecyclerView, or when the RecyclerView is being destroyed.
		@Override
		public void onAttachedToWindow(RecyclerView recyclerView) {
			super.onAttachedToWindow(recyclerView);
			// The reference must be set before computing, or computeSpanCount sees no view.
			recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
			setSpanCount(computeSpanCount(spanCount));
		}
	    
	    @Override
	    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
			super.onDetachedFromWindow(recyclerView, recycler);
			// Clearing the reference makes later computations return the count unchanged until the
			// view is reattached.
			recyclerViewRef = new WeakReference<RecyclerView>(null);
	    }
	    
	    @Override
	    public void setSpanCount(int spanCount) {
			super.setSpanCount(spanCount);
			// This stores the count last applied, including computed ones, so the next computation
			// starts from it.
			this.spanCount = spanCount;
	    }
}
