/*
 * A TextView that behaves as if it always has focus, so marquee scrolling continues when focus
 * moves elsewhere.
 */
package com.mivorio.dev316020.app332983;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {

	public ScrollingTextView(Context context) {
		super(context);
	}

	public ScrollingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	// Always reports focus so that marquee text keeps scrolling
	@Override
	public boolean isFocused() {
		return true;
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		// Only focus gains reach TextView, so a loss of focus never stops the marquee.
		if (focused == true) super.onFocusChanged(focused, direction, previouslyFocusedRect);
	}

	@Override
	public void onWindowFocusChanged(boolean windowFocused) {
		// Only window focus gains are passed on, keeping the text scrolling when the window loses
		// focus.
		if (windowFocused == true) super.onWindowFocusChanged(windowFocused);
	}
}
