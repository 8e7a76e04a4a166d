/*
 * Stand-in for the spinnerwheel library's AbstractWheelTextAdapter, which no registry serves: the
 * items of a wheel, each inflated from a layout whose text view shows the item's text.
 */
package antistatic.spinnerwheel.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public abstract class AbstractWheelTextAdapter {

	public static final int NO_RESOURCE = 0;

	private final LayoutInflater mInflater;
	private final int mItemResource;
	private int mItemTextResource;

	protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
		mInflater = LayoutInflater.from(context);
		mItemResource = itemResource;
		mItemTextResource = itemTextResource;
	}

	public void setItemTextResource(int itemTextResource) {
		mItemTextResource = itemTextResource;
	}

	public abstract int getItemsCount();

	protected abstract CharSequence getItemText(int index);

	public View getItem(int index, View cachedView, ViewGroup parent) {
		View view = cachedView != null ? cachedView : mInflater.inflate(mItemResource, parent, false);
		TextView text = (TextView) (mItemTextResource == NO_RESOURCE ? view : view.findViewById(mItemTextResource));
		text.setText(getItemText(index));
		return view;
	}
}
