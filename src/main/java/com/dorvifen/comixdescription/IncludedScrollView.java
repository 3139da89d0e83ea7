package com.dorvifen.comixdescription;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * ScrollView that holds another scroll view: a touch that starts inside the included one is left
 * to it, so the inner text scrolls inside the scrolling dialog.
 */
public class IncludedScrollView extends ScrollView {

	private IncludedScrollView includedScrollView;

	public IncludedScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setIncludedScrollView(IncludedScrollView _includedScrollView) {
		includedScrollView = _includedScrollView;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (includedScrollView != null) {
			Rect rect = new Rect();
			includedScrollView.getDrawingRect(rect);
			offsetDescendantRectToMyCoords(includedScrollView, rect);
			if (rect.contains((int) ev.getX() + getScrollX(), (int) ev.getY() + getScrollY())) {
				return false;
			}
		}
		return super.onInterceptTouchEvent(ev);
	}
}
