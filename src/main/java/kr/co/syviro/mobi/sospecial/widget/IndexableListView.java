package kr.co.syviro.mobi.sospecial.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A list with a fast-scroll index; its adapter is a SectionIndexer (SectionListAdapter).
 */
public class IndexableListView extends ListView {

	public IndexableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Set in the layout constructor, so every inflated list has the index.
		setFastScrollEnabled(true);
	}
}
