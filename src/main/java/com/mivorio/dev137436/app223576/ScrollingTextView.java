/*
 * TextView that behaves as if it always had focus, so its text keeps scrolling after other views
 * or windows take focus.
 */
package com.mivorio.dev137436.app223576;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView{

	public ScrollingTextView(Context context) {
		super(context);
	}
	
	public ScrollingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	// Always report focus so the text keeps scrolling.
	@Override
	public boolean isFocused() {
		return true;
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {

		// Focus losses are not passed on to TextView, so it never reacts to losing focus; focus
		// gains still go through.
		if (focused)
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
	}

	@Override
	public void onWindowFocusChanged(boolean focused) {
		// Likewise, only window-focus gains reach TextView.
		if (focused)
			super.onWindowFocusChanged(focused);
	}
	
	
}
