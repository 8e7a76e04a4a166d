/*
 * Serves getCount and getItem from its own item and section lists, which publishResults swaps for
 * a filtered view. Ticks are a set of jids, so they follow the friend, not the row; headers,
 * having no jid, are disabled. getView hides picture and checkbox on headers and loads profile
 * pictures at 50 dp. The SectionIndexer methods map sections to header rows by matching section
 * strings to header names.
 */
package kr.co.syviro.mobi.sospecial.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kr.co.syviro.mobi.sospecial.R;
import kr.co.syviro.mobi.sospecial.SspTools;
import kr.co.syviro.mobi.sospecial.holder.SspFriendItem;
import kr.co.syviro.mobi.sospecial.util.ImageLoader;
import kr.co.syviro.mobi.sospecial.util.ResolutionUtils;

/**
 * A list of friends under initial-letter headers, where friends can be ticked. A header is an item
 * without a jid whose name is the initial; sections are those initials, in order.
 */
public class SectionListAdapter<T extends SspFriendItem> extends ArrayAdapter<T> implements SectionIndexer {

	private final int mResource;
	private final LayoutInflater mInflater;
	private final ImageLoader mLoader;
	private List<T> mItems;
	private List<String> mSections;
	private final Set<String> mSelected = new HashSet<String>();

	public SectionListAdapter(Context context, int resource, List<T> items, List<String> sections) {
		// The base class gets an empty list because every read here goes through mItems; that list
		// is not what the view shows.
		super(context, resource, new ArrayList<T>());
		mResource = resource;
		mInflater = LayoutInflater.from(context);
		mLoader = new ImageLoader(context, R.drawable.talk_history_profilepic, ResolutionUtils.convertDipToPx(context, 50));
		mItems = items;
		mSections = sections;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public T getItem(int position) {
		return mItems.get(position);
	}

	private boolean isHeader(T item) {
		return TextUtils.isEmpty(item.userjid);
	}

	@Override
	public boolean isEnabled(int position) {
		return !isHeader(getItem(position));
	}

	/**
	 * Ticks or unticks the friend at the position.
	 * @return whether the friend is ticked now
	 */
	public boolean setSelected(int position) {
		String jid = getItem(position).userjid;
		// Toggles: a jid already ticked is removed and false returned, otherwise it is added, so
		// two calls at one position return true, then false.
		if (mSelected.remove(jid))
			return false;
		mSelected.add(jid);
		return true;
	}

	/**
	 * Shows a filtered list; the ticks are those of the selection kept by the caller.
	 */
	public void publishResults(List<T> items, List<String> sections, SparseArray<String> selection) {
		mItems = items;
		mSections = sections;
		// The old ticks are replaced by the selection's values; its keys are ignored.
		mSelected.clear();
		for (int i = 0; i < selection.size(); i++)
			mSelected.add(selection.valueAt(i));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows carry an earlier item's state, so visibility, background (0 clears the
		// header bar) and the check are set on every call.
		View row = convertView != null ? convertView : mInflater.inflate(mResource, parent, false);
		T item = getItem(position);
		boolean header = isHeader(item);
		TextView name = (TextView) row.findViewById(R.id.friend_name);
		ImageView picture = (ImageView) row.findViewById(R.id.friend_img);
		CheckBox check = (CheckBox) row.findViewById(R.id.cb_block);
		name.setText(item.username);
		picture.setVisibility(header ? View.GONE : View.VISIBLE);
		check.setVisibility(header ? View.GONE : View.VISIBLE);
		row.setBackgroundResource(header ? R.drawable.slidein_frnds_indexbar : 0);
		if (!header) {
			check.setChecked(mSelected.contains(item.userjid));
			mLoader.displayImage(SspTools.getSspProfileImageUrl(item.picUrl, true), picture);
		}
		return row;
	}

	public Object[] getSections() {
		return mSections.toArray();
	}

	public int getPositionForSection(int section) {
		// An out-of-range section, or one with no matching header row, maps to the top of the
		// list.
		if (section < 0 || section >= mSections.size())
			return 0;
		String initial = mSections.get(section);
		for (int i = 0; i < mItems.size(); i++) {
			if (isHeader(mItems.get(i)) && initial.equals(mItems.get(i).username))
				return i;
		}
		return 0;
	}

	public int getSectionForPosition(int position) {
		// Walks back to the nearest header; a name missing from the sections (indexOf -1) or a
		// position above every header gives section 0.
		for (int i = position; i >= 0; i--) {
			T item = mItems.get(i);
			if (isHeader(item))
				return Math.max(0, mSections.indexOf(item.username));
		}
		return 0;
	}
}
