/*
 * Feeds a sectioned friends list in which header rows and friend rows share one list. getView
 * decides which kind a row is from its username and firstChar, then shows either an index bar or a
 * friend's name, profile picture and service icons. The adapter keeps its own rows in mFriendsData
 * and its section labels in mSections, and publishResults swaps both together. Every count, item,
 * enable and section lookup reads those two fields rather than the list given to the superclass.
 * The SectionIndexer methods map between labels and rows by each username's first character, using
 * a Hangul syllable's initial sound instead of the syllable.
 */
package kr.co.syviro.mobi.sospecial.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kr.co.syviro.mobi.sospecial.R;
import kr.co.syviro.mobi.sospecial.SspTools;
import kr.co.syviro.mobi.sospecial.holder.TalkBuddy;
import kr.co.syviro.mobi.sospecial.holder.TalkViewHolder;
import kr.co.syviro.mobi.sospecial.util.Hangul;
import kr.co.syviro.mobi.sospecial.util.ImageLoader;
import kr.co.syviro.mobi.sospecial.util.ResolutionUtils;

public class SspFriendsAdapter extends ArrayAdapter<TalkBuddy> implements
		SectionIndexer, Filterable {

	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * The rows actually shown; ArrayAdapter's own add, remove or filter calls act on the
	 * superclass list and do not change what getCount and getItem return.
	 */
	private List<TalkBuddy> mFriendsData;
	/**
	 * Section labels in index order; in getPositionForSection, index 0 stands for usernames that
	 * begin with a digit.
	 */
	private String[] mSections;
	private ImageLoader mDownloader;
	private File cacheDir;

	/**
	 * A username equal to this star, together with an empty firstChar, marks the favorites header
	 * row in getView.
	 */
	public final static String FAVORITE_TAG = "★";
	
	// Talk friends icons list
	private static final int[] frndIconResources = new int[] {
			R.drawable.slidein_frnds_talkicon, R.drawable.slidein_frnds_loveicon };

	public SspFriendsAdapter(Context context, int textViewResourceId,
			List<TalkBuddy> objects, ArrayList<String> indexSections) {
		super(context, textViewResourceId, objects);

		mContext = context;
		mInflater = LayoutInflater.from(context);
		// Copies the caller's list so that later changes to it don't alter the rows; the
		// superclass still holds the original list.
		mFriendsData = new ArrayList<TalkBuddy>();
		mFriendsData.addAll(objects);
		mSections = indexSections.toArray(new String[indexSections.size()]);
		mDownloader = new ImageLoader(mContext,
				R.drawable.talk_history_profilepic, ResolutionUtils
						.convertDipToPx(mContext, 50));

		// Creates the buddy image cache directory, with any missing parents, under the app cache
		// dir if it is not there yet.
		cacheDir = new File(mContext.getCacheDir(),
				"SOspeCIAL/cache/img/vcard/buddy");
		if (!cacheDir.exists())
			cacheDir.mkdirs();
	}

	/**
	 * Replaces rows and section labels together so that section indexes stay aligned with the
	 * rows. It does not notify observers, so the caller must call notifyDataSetChanged for the
	 * list to redraw; newFriends is kept by reference, not copied.
	 */
	public void publishResults(List<TalkBuddy> newFriends,
			List<String> filterSections) {
		mSections = filterSections.toArray(new String[filterSections.size()]);
		mFriendsData = newFriends;
	}

	@Override
	public int getCount() {
		return mFriendsData.size();
	}

	@Override
	public TalkBuddy getItem(int position) {
		return mFriendsData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Header rows carry an empty userjid, so only friend rows can be clicked, and the first
		// row is never clickable whatever it holds.
		TalkBuddy buddy = getItem(position);
		if (!buddy.userjid.equals("") && position != 0)
			return true;
		else
			return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TalkViewHolder viewHolder = null;
		// Inflates a row and caches its child views in a TalkViewHolder on first use; recycled
		// rows reuse that holder instead of calling findViewById again.
		if (convertView == null) {
			convertView = mInflater.inflate(
					R.layout.sospecial_item_buddy_row, parent, false);
			viewHolder = new TalkViewHolder();
			viewHolder.serviceIcon = (LinearLayout) convertView
					.findViewById(R.id.lv_frnds_registered);
			viewHolder.separator = (RelativeLayout) convertView
					.findViewById(R.id.index_ch);
			viewHolder.layout = (RelativeLayout) convertView
					.findViewById(R.id.frnd_layout);
			viewHolder.tvTitle = (TextView) convertView
					.findViewById(R.id.tv_title);
			viewHolder.ivProfile = (ImageView) convertView
					.findViewById(R.id.friend_img);
			viewHolder.name = (TextView) convertView
					.findViewById(R.id.friend_name);
			viewHolder.ivIcon = (ImageView) convertView.findViewById(R.id.iv_icon);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (TalkViewHolder) convertView.getTag();
		}

		String addmsg = mContext.getString(R.string.added_new_friend);
		TalkBuddy status = getItem(position);
		
		// Falls back to the jid as display name and writes it back into the item, so later binds
		// and the section lookups also see it.
		if (TextUtils.isEmpty(status.username))
			status.username = status.userjid;
		// Header for newly added friends: it uses the new-friends index bar with white title text.
		// Each branch sets the visibility of every part it uses, because a recycled row may have
		// shown another kind before.
		if (status.username.equals(addmsg) && status.firstChar.equals("")) {
			viewHolder.layout.setVisibility(View.GONE);
			viewHolder.ivIcon.setVisibility(View.GONE);
			viewHolder.separator.setVisibility(View.VISIBLE);
			viewHolder.separator
					.setBackgroundResource(R.drawable.slidein_frnds_indexbar_new);
			viewHolder.tvTitle.setVisibility(View.VISIBLE);
			viewHolder.tvTitle.setText(addmsg);
			viewHolder.tvTitle.setTextColor(Color.WHITE);
		} else if (status.username.equals(FAVORITE_TAG) && status.firstChar.equals("")) {
			viewHolder.layout.setVisibility(View.GONE);
			viewHolder.tvTitle.setVisibility(View.GONE);
			viewHolder.separator.setVisibility(View.VISIBLE);
			viewHolder.separator
					.setBackgroundResource(R.drawable.slidein_frnds_indexbar);
			viewHolder.ivIcon.setVisibility(View.VISIBLE);
			viewHolder.ivIcon.setImageResource(R.drawable.talk_add_favicon);
		} else {
			// charAt(0) requires a non-empty username, which after the jid fallback means that the
			// username or the jid must be non-empty.
			final char ch = status.username.toLowerCase().charAt(0);
			if (Hangul.isInitialSound(ch)) {
				viewHolder.layout.setVisibility(View.GONE);
				viewHolder.ivIcon.setVisibility(View.GONE);
				viewHolder.separator.setVisibility(View.VISIBLE);
				viewHolder.separator
						.setBackgroundResource(R.drawable.slidein_frnds_indexbar);
				viewHolder.tvTitle.setVisibility(View.VISIBLE);
				viewHolder.tvTitle.setText(status.username);
			} else if (status.username.getBytes().length < 2) {
				viewHolder.layout.setVisibility(View.GONE);
				viewHolder.ivIcon.setVisibility(View.GONE);
				viewHolder.separator.setVisibility(View.VISIBLE);
				viewHolder.separator
						.setBackgroundResource(R.drawable.slidein_frnds_indexbar);
				viewHolder.tvTitle.setVisibility(View.VISIBLE);
				viewHolder.tvTitle.setText(status.username);
			} else {
				// A friend row: the divider background marks friends flagged tag_new.
				viewHolder.layout.setVisibility(View.VISIBLE);
				if (status.tag_new) {
					viewHolder.separator.setVisibility(View.GONE);
					viewHolder.layout
							.setBackgroundResource(R.drawable.slidein_frnds_divider_new);
				} else {
					viewHolder.separator.setVisibility(View.GONE);
					viewHolder.layout
							.setBackgroundResource(R.drawable.sel_slidein_frnds_divider);
				}

				viewHolder.name.setText(status.username);
				// The row position is stored on the name view so that click handlers can find the
				// item again.
				viewHolder.name.setTag(position);
				viewHolder.jid = status.userjid;
				viewHolder.username = status.username;
				viewHolder.statusmsg = status.statusMsg;
				viewHolder.favorite = status.favorite;
				viewHolder.service = status.service;
				viewHolder.cellno = status.cellno;

				// Recycled rows still hold the service icons of their previous item, so they are
				// removed before new ones are added.
				viewHolder.serviceIcon.removeAllViews();

				// With no picture URL, the default picture is set directly, replacing whatever a
				// recycled row showed before.
				if (!TextUtils.isEmpty(status.picurl)) {
					mDownloader.displayImage(
							SspTools.getSspProfileImageUrl(status.picurl, true),
							viewHolder.ivProfile);
				} else {
					viewHolder.ivProfile
							.setImageResource(R.drawable.talk_history_profilepic);
				}

				// One LayoutParams object is shared by all icons; setMargins takes pixels, so the
				// 5 is a right margin of 5px, not 5dp.
				LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				param.setMargins(0, 0, 5, 0);

				// One icon per "/"-separated service, picked by position, as far as there are
				// icons. An empty service string still yields one icon.
				String services[] = status.service.split("/");
				for (int i = 0; i < services.length && i < frndIconResources.length; i++) {
					ImageView iv_service = new ImageView(mContext);

					iv_service.setImageResource(frndIconResources[i]);
					iv_service.setLayoutParams(param);
					viewHolder.serviceIcon.addView(iv_service, i);
				}
			}
		}

		return convertView;
	}

	@Override
	public int getPositionForSection(int section) {
		// Walks down from the requested section so that an empty section falls back to the nearest
		// earlier one that has rows. For example, if section 3 has no rows and section 2 first
		// matches at row 10, the method returns 10. The cost is sections times rows in the worst
		// case.
		for (int i = section; i >= 0; i--) {
			for (int j = 0; j < getCount(); j++) {
				if (i == 0) {
					// Section 0 returns the first row whose first character matches one of the
					// digits 0 to 9.
					for (int k = 0; k <= 9; k++) {
						if (SspTools.match(
								String.valueOf(getItem(j).username.charAt(0)),
								String.valueOf(k)))
							return j;
					}
				} else {
					// Hangul syllables are reduced to their initial sound so that they match the
					// consonant labels in mSections.
					char ch = getItem(j).username.charAt(0);
					if (Hangul.isHangul(ch))
						ch = Hangul.getInitialSound(ch);

					if (SspTools.match(String.valueOf(ch),
							String.valueOf(mSections[i])))
						return j;
				}
			}
		}
		// Reached only when no row matches this section or any section before it.
		return 0;
	}

	/**
	 * The section of the row's first letter (its initial sound for Hangul), 0 when none matches.
	 */
	@Override
	public int getSectionForPosition(int position) {
		char ch = getItem(position).username.charAt(0);
		if (Hangul.isHangul(ch))
			ch = Hangul.getInitialSound(ch);
		// The loop stops before index 0, so the digit section is returned only as the fallback.
		for (int i = mSections.length - 1; i > 0; i--)
			if (SspTools.match(String.valueOf(ch), String.valueOf(mSections[i])))
				return i;
		return 0;
	}

	@Override
	public Object[] getSections() {
		// Returns a fresh array on each call, so callers can't change mSections through it.
		String[] sections = new String[mSections.length];
		for (int i = 0; i < mSections.length; i++)
			sections[i] = String.valueOf(mSections[i]);
		return sections;
	}

}
