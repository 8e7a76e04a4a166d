/*
 * Feeds a spinner wheel with text items taken from a list of strings, inflating love_item_wheel or
 * a given layout and placing each string into the text view chosen in the constructor.
 */
package kr.co.syviro.mobi.sospecial.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import antistatic.spinnerwheel.adapters.AbstractWheelTextAdapter;

import java.util.ArrayList;

import kr.co.syviro.mobi.sospecial.R;

public class LoveWheelTextAdapter extends AbstractWheelTextAdapter {
    private ArrayList<String> mContents = new ArrayList<String>();

    /**
     * Leaves the list empty, so the wheel has no items, and points the text at R.id.name where the
     * other constructors use R.id.tv_content.
     */
    public LoveWheelTextAdapter(Context context) {
        super(context, R.layout.love_item_wheel, NO_RESOURCE);

        setItemTextResource(R.id.name);
    }

    public LoveWheelTextAdapter(Context context, ArrayList<String> contents) {
        super(context, R.layout.love_item_wheel, NO_RESOURCE);

        mContents = contents;

        setItemTextResource(R.id.tv_content);
    }

    public LoveWheelTextAdapter(Context context, ArrayList<String> contents, int resource) {
        super(context, resource, NO_RESOURCE);

        mContents = contents;

        setItemTextResource(R.id.tv_content);
    }

    @Override
    public View getItem(int index, View cachedView, ViewGroup parent) {
        View view = super.getItem(index, cachedView, parent);
        return view;
    }

    @Override
    public int getItemsCount() {
        return mContents.size();
    }

    @Override
    protected CharSequence getItemText(int index) {
        // The index must be below getItemsCount(), since it reads the list directly.
        return mContents.get(index);
    }

}
