package kr.co.syviro.mobi.sospecial.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

/**
 * A drawer that slides its content in from below and out again: the owned items list of the love
 * screens. It starts closed.
 */
public class MultiDirectionSlidingDrawer extends LinearLayout {

	private boolean mOpened = false;

	public MultiDirectionSlidingDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public boolean isOpened() {
		return mOpened;
	}

	public void animateOpen() {
		// The flag flips at once, so isOpened tells the target state while the slide runs.
		mOpened = true;
		slide(1f, 0f);
	}

	public void animateClose() {
		mOpened = false;
		slide(0f, 1f);
	}

	private void slide(float from, float to) {
		// Offsets are fractions of each child's own height: 1 is a full height below, and 0 is its
		// place.
		Animation slide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, from, Animation.RELATIVE_TO_SELF, to);
		slide.setDuration(250);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.startAnimation(slide);
		}
	}
}
