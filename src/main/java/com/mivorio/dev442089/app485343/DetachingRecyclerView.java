/*
 * RecyclerView subclass whose three constructors pass straight to the parent and whose detach hook
 * clears the adapter once the view leaves its window.
 */
package com.mivorio.dev442089.app485343;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

// Releases its adapter when detached from the window
public class DetachingRecyclerView extends RecyclerView {
	public DetachingRecyclerView(Context context) {
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Passing true also removes and recycles the item views it currently shows.
		swapAdapter(null, true);
	}
}
