package com.calvazo.takeiteasy.common;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that turns a swipe on a view into the matching SwipeInterface call. A move
 * shorter than MIN_DISTANCE pixels, in both directions, is no swipe.
 */
public class ActivitySwipeDetector implements View.OnTouchListener {

	static final int MIN_DISTANCE = 100;
	private SwipeInterface activity;
	private float downX, downY;

	public ActivitySwipeDetector(SwipeInterface activity) {
		this.activity = activity;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			// Taking the down event is what lets the up event reach this listener.
			return true;
		case MotionEvent.ACTION_UP:
			float deltaX = event.getX() - downX;
			float deltaY = event.getY() - downY;
			if (Math.abs(deltaX) >= Math.abs(deltaY) && Math.abs(deltaX) > MIN_DISTANCE) {
				if (deltaX > 0) {
					activity.left2right(v);
				} else {
					activity.right2left(v);
				}
				return true;
			}
			if (Math.abs(deltaY) > MIN_DISTANCE) {
				if (deltaY > 0) {
					activity.top2bottom(v);
				} else {
					activity.bottom2top(v);
				}
				return true;
			}
			return false;
		}
		return false;
	}
}
