/*
 * A RecyclerView that drops its adapter once it is taken off the window, by swapping in a null
 * adapter.
 */
package com.mivorio.dev137436.app223576;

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
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Runs after the superclass detach; passing true removes and recycles the current child
		// views during the swap.
		this.swapAdapter(null, true);
	}
}
