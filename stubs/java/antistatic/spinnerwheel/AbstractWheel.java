/*
 * Stand-in for the spinnerwheel library's wheel view, which no registry serves: it shows the
 * current item of its adapter with the items around it, and a vertical drag moves the current item
 * by one per step and tells the scrolling listeners.
 */
package antistatic.spinnerwheel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import antistatic.spinnerwheel.adapters.AbstractWheelTextAdapter;

public class AbstractWheel extends LinearLayout {

	private AbstractWheelTextAdapter mAdapter;
	private final List<OnWheelScrollListener> mListeners = new ArrayList<OnWheelScrollListener>();
	private int mCurrent;
	private int mVisibleItems = 1;
	private boolean mCyclic;
	private float mDragStartY;

	public AbstractWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setCyclic(boolean cyclic) {
		mCyclic = cyclic;
	}

	public void setVisibleItems(int count) {
		mVisibleItems = count;
		showItems();
	}

	public void setViewAdapter(AbstractWheelTextAdapter adapter) {
		mAdapter = adapter;
		showItems();
	}

	public int getCurrentItem() {
		return mCurrent;
	}

	public void setCurrentItem(int index) {
		int count = mAdapter == null ? 0 : mAdapter.getItemsCount();
		if (count == 0)
			return;
		if (mCyclic)
			index = (index % count + count) % count;
		mCurrent = Math.max(0, Math.min(count - 1, index));
		showItems();
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		mListeners.add(listener);
	}

	private void showItems() {
		removeAllViews();
		int count = mAdapter == null ? 0 : mAdapter.getItemsCount();
		for (int i = mCurrent - mVisibleItems / 2; i <= mCurrent + mVisibleItems / 2; i++) {
			int index = mCyclic && count > 0 ? (i % count + count) % count : i;
			if (index >= 0 && index < count)
				addView(mAdapter.getItem(index, null, this));
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float step = getHeight() / (float) Math.max(1, mVisibleItems);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDragStartY = event.getY();
			for (OnWheelScrollListener listener : mListeners)
				listener.onScrollingStarted(this);
			return true;
		case MotionEvent.ACTION_MOVE:
			int steps = (int) ((mDragStartY - event.getY()) / Math.max(1, step));
			if (steps != 0) {
				setCurrentItem(mCurrent + steps);
				mDragStartY = event.getY();
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			for (OnWheelScrollListener listener : mListeners)
				listener.onScrollingFinished(this);
			return true;
		}
		return super.onTouchEvent(event);
	}
}
