/*
 * Plain stand-in for the Android support library's RecyclerView, written from this app's
 * callers: a ViewGroup that holds an adapter. It lays out and recycles no item views.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class RecyclerView extends ViewGroup {
	private Adapter adapter;

	public RecyclerView(Context context) {
		super(context);
	}

	public RecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public Adapter getAdapter() {
		return adapter;
	}

	public void swapAdapter(Adapter adapter, boolean removeAndRecycleExistingViews) {
		this.adapter = adapter;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
	}

	public abstract static class Adapter {
	}
}
