/*
 * A RecyclerView that clears its adapter whenever it is detached from a window, so a detached view
 * keeps no adapter or child views; it otherwise behaves like the base class.
 */
package com.velvinix.mp3bad.newmusic;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

	public DetachingRecyclerView(Context context) {
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Passing true to swapAdapter also removes and recycles the current child views, and once
		// this runs an adapter has to be set again before the view can show items.
		super.onDetachedFromWindow();
		
		// reset the adapter pointer when detached
		swapAdapter(null, true);
	}

}
