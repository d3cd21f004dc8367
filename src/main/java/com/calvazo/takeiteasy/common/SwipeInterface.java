package com.calvazo.takeiteasy.common;

import android.view.View;

/**
 * Callbacks for the four swipe directions, each receiving the swiped view.
 */
public interface SwipeInterface {
	public void left2right(View v);
    public void right2left(View v);
    public void top2bottom(View v);
    public void bottom2top(View v);
}
