/*
 * Shows the friend list screen and a popup for a chosen friend. When the view is created, a worker
 * thread reads all friends through FriendHelper and builds grouped rows: favourites under a "★"
 * header, newly added friends under their own header, then one header per initial letter or Hangul
 * initial sound. A Handler posts these lists to the UI thread, which wraps them in a new
 * SspFriendsAdapter. Typing in the search box rebuilds a filtered, name-sorted row list from the
 * current datas and publishes it to the adapter. Tapping a row opens a bottom dialog with chat,
 * dial and favourite actions; toggling the favourite writes to the database and starts another
 * fetch.
 */
package kr.co.syviro.mobi.sospecial;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import kr.co.syviro.mobi.sospecial.activities.settings.SettingBlockFriendActivity;
import kr.co.syviro.mobi.sospecial.activities.talk.TalkChatRoomActivity;
import kr.co.syviro.mobi.sospecial.activities.talk.TalkFindFriendActivity;
import kr.co.syviro.mobi.sospecial.activities.talk.TalkFriendReqeustsActivity;
import kr.co.syviro.mobi.sospecial.activities.talk.TalkShareImageActivity;
import kr.co.syviro.mobi.sospecial.adapter.SspFriendsAdapter;
import kr.co.syviro.mobi.sospecial.databases.FriendHelper;
import kr.co.syviro.mobi.sospecial.holder.TalkBuddy;
import kr.co.syviro.mobi.sospecial.holder.TalkViewHolder;
import kr.co.syviro.mobi.sospecial.util.Hangul;
import kr.co.syviro.mobi.sospecial.util.ImageLoader;
import kr.co.syviro.mobi.sospecial.util.ResolutionUtils;
import kr.co.syviro.mobi.sospecial.widget.NoWheelProgressDialog;

public class SspBuddyFragment extends Fragment {
	/**
	 * Request code shared by the block-list screen and the friend-request screen.
	 */
	private final static int EDITFRND_CODE = 1;

	private Context mContext;
	/**
	 * Rows shown by the list, with header rows (username holds the section key) mixed among friend
	 * rows. Each finished fetch replaces the whole list on the UI thread.
	 */
	private ArrayList<TalkBuddy> datas;
	/**
	 * Section keys in order of first appearance, except that "★" is always inserted at index 0.
	 */
	private ArrayList<String> sectionList;
	private SspFriendsAdapter mFriendAdapter;

	private ListView buddyListView;
	private EditText buddySearchView;

	private Button btnBlock;
	private Button btnFind;
	private Button btnRequest;

	private FriendHelper mFriendHelper;
	private NoWheelProgressDialog mProgressDialog;

	/**
	 * One listener serves all three buttons and dispatches on the view id. The find screen gets
	 * FLAG_ACTIVITY_NO_HISTORY, so it is not kept in the back stack once the user leaves it.
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			switch (v.getId()) {
			case R.id.btn_edit:
				intent.setClass(mContext, SettingBlockFriendActivity.class);
				startActivityForResult(intent, EDITFRND_CODE);
				break;
			case R.id.btn_request:
				intent.setClass(mContext, TalkFriendReqeustsActivity.class);
				startActivityForResult(intent, EDITFRND_CODE);
				break;
			case R.id.btn_find:
				intent.setClass(mContext, TalkFindFriendActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivity(intent);
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This base context is used for adapters, intents and inflating; the popup Dialog itself
		// is built on getActivity().
		mContext = getActivity().getBaseContext();
		// Created once per fragment so createPopupDialog and onDestroy can test isShowing on it;
		// it is dismissed after a profile image load or when the fragment is destroyed.
		mProgressDialog = NoWheelProgressDialog.show(getActivity(),"", "", true, true, null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.sospecial_view_buddy_list, container, false);
		mFriendHelper = FriendHelper.getFriendHelper(getActivity().getBaseContext());
		initCtrl(view);

		// Switches the request button to its "on" background while pending friend requests exist.
		if (mFriendHelper.containsRequestFriends()) {
			btnRequest.setBackgroundResource(R.drawable.slidein_frnds_newfrnsbtn_on);
		}
		// Must run after initCtrl, because the posted result uses buddyListView and the adapter
		// fields set there. The thread's Handler is built here, on the UI thread, so its posts run
		// on the main looper.
		new FetchFriendsDatabase().start();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mProgressDialog.isShowing())
			mProgressDialog.dismiss();
	}

	private void initCtrl(View view) {
		btnBlock = (Button) view.findViewById(R.id.btn_edit);
		btnFind = (Button) view.findViewById(R.id.btn_find);
		btnRequest = (Button) view.findViewById(R.id.btn_request);
		btnBlock.setOnClickListener(mClickListener);
		btnFind.setOnClickListener(mClickListener);
		btnRequest.setOnClickListener(mClickListener);

		initFriendListView(view);
	}

	private void initFriendListView(View view) {
		datas = new ArrayList<TalkBuddy>();
		sectionList = new ArrayList<String>();
		// An adapter over empty lists is attached first; each fetch later replaces it with a new
		// one.
		mFriendAdapter = new SspFriendsAdapter(mContext, R.layout.sospecial_item_buddy_row, datas, sectionList);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0);
		lp.weight = 1;
		buddyListView = (ListView) view.findViewById(R.id.listview_buddyList);
		buddyListView.setBackgroundColor(Color.TRANSPARENT);
		buddyListView.setTextFilterEnabled(true);
		buddyListView.setFastScrollEnabled(true);
		buddyListView.setCacheColorHint(Color.TRANSPARENT);

		buddyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				// Reads the holder that the adapter stores as the row tag. Only the part of the
				// jid before "@" is shown as the ID, e.g. "abc@host" shows "abc".
				final TalkViewHolder holder = (TalkViewHolder) view.getTag();
				final String jid = holder.jid.split("@")[0];
				final String name = holder.username;
				final String msg = holder.statusmsg;

				// The full jid goes to the popup for the database lookups. After show, the dialog
				// is moved to the bottom of the screen, with 0.45 dimming behind it and a
				// transparent background.
				Dialog dialog = createPopupDialog(holder.jid, name, holder.cellno, holder.favorite, holder.service);
				if (dialog != null) {
					dialog.show();
					TextView tvJid = (TextView) dialog.findViewById(R.id.tv_popup_id);
					TextView tvName = (TextView) dialog.findViewById(R.id.tv_popup_name);
					TextView tvMsg = (TextView) dialog.findViewById(R.id.tv_popup_msg);
					tvJid.setText(jid);
					tvName.setText(name);
					tvMsg.setText(msg);

					WindowManager.LayoutParams param = dialog.getWindow().getAttributes();
					param.gravity = Gravity.BOTTOM;
					param.dimAmount = 0.45f;
					dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
					dialog.getWindow().setAttributes(param);
				}
			}
		});
		buddySearchView = (EditText) view.findViewById(R.id.search_friend);
		buddySearchView.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@SuppressLint("DefaultLocale")
			@Override
			public void afterTextChanged(Editable s) {
				List<TalkBuddy> filterList = new ArrayList<TalkBuddy>();
				String constraint = s.toString().toLowerCase();
				List<String> sectList = new ArrayList<String>();
				List<String> nameList = new ArrayList<String>();
				List<TalkBuddy> tempList = new ArrayList<TalkBuddy>();
				List<TalkBuddy> items = new ArrayList<TalkBuddy>();
				List<TalkBuddy> favoList = new ArrayList<TalkBuddy>();

				// The lock object is this anonymous TextWatcher, not the fragment.
				synchronized (this) {
					// Works on a snapshot copy of datas so the rows can be rebuilt without
					// changing the adapter's list.
					items.addAll(datas);
				}
				int count = items.size();
				// First pass: keep only real friend rows, one per userjid.
				for (int i = 0; i < count; i++) {
					TalkBuddy buddy = items.get(i);
					String username = buddy.username;
					// Drops header rows (one-char names such as a letter or "★"), the new-friend
					// header and rows tagged new, keeping the first entry per friend, so
					// duplicates from the favourite and new groups appear once.
					if (username.length() > 1 && !username.equals("★")
							&& !username.equals(getString(R.string.added_new_friend)) && !buddy.tag_new) {
						// The first row seen for a jid wins. Because favourites and new friends
						// come first in datas, those copies are the ones kept.
						if (!nameList.contains(buddy.userjid)) {
							nameList.add(buddy.userjid);
							tempList.add(buddy);
						}
					}
				}

				if (tempList.size() > 0 && tempList.get(0).username.equals(getString(R.string.added_new_friend)))
					tempList.remove(0);
				// sort by name
				Collections.sort(tempList, new TalkBuddyComparator());

				for (int i = 0, size = tempList.size(); i < size; i++) {
					TalkBuddy buddy = tempList.get(i);
					// An empty constraint keeps every friend. Otherwise Hangul.matchString decides
					// against the lowercased text.
					if (Hangul.matchString(buddy.username, constraint) || constraint.equals("")) {
						// A favourite is also copied into favoList under a single "★" header, and
						// it still appears in its letter section below.
						if (buddy.favorite.equals("1")) {
							if (!sectList.contains("★")) {
								sectList.add(0, "★");
								favoList.add(new TalkBuddy("", "★", "", ""));
							}
							favoList.add(buddy);
						}
						if (buddy.tag_new && !sectList.contains(getString(R.string.added_new_friend))) {
							sectList.add(getString(R.string.added_new_friend));
						}

						// Section key is the first character, mapped to its initial sound when it
						// is a Hangul syllable.
						char ch = buddy.username.charAt(0);
						if (Hangul.isHangul(ch))
							ch = Hangul.getInitialSound(ch);
						// The list is already sorted, so each key's rows are contiguous and one
						// header is added when the key is first seen.
						if (!sectList.contains(String.valueOf(ch))) {
							filterList.add(new TalkBuddy("", String.valueOf(ch), "", String.valueOf(ch)));
							sectList.add(String.valueOf(ch));
						}
						filterList.add(buddy);
					}
				}
				// Favourites go in front of the letter sections.
				filterList.addAll(0, favoList);

				// Hands the new rows and keys to the adapter, then reattaches it to the list view.
				mFriendAdapter.publishResults(filterList, sectList);
				mFriendAdapter.notifyDataSetChanged();
				buddyListView.setAdapter(mFriendAdapter);
			}
		});
	}

	/**
	 * Orders buddies by plain String.compareTo on username; no locale collation is applied.
	 */
	private class TalkBuddyComparator implements Comparator<TalkBuddy> {
		public int compare(TalkBuddy c1, TalkBuddy c2) {
			return c1.username.compareTo(c2.username);
		}
	}

	/**
	 * Rebuilds all rows from the database off the UI thread. It is started from onCreateView and
	 * again after each favourite toggle.
	 */
	private class FetchFriendsDatabase extends Thread {
		final Handler handler = new Handler();

		public void run() {
			// Fills new lists on this worker thread; the UI thread takes them over with the adapter.
			final ArrayList<TalkBuddy> datas = new ArrayList<TalkBuddy>();
			final ArrayList<String> sectionList = new ArrayList<String>();
			// When res is null, the empty lists are still posted, so the list shows no rows.
			String res[][] = mFriendHelper.getAllFriends();
			if (res != null) {
				// 0:cellno, 1:userjid, 2:username, 3:status, 4:service,
				// 5:lastdate, 6:favorite, 7:profileurl
				ArrayList<TalkBuddy> favoList = new ArrayList<TalkBuddy>();
				ArrayList<TalkBuddy> newlyList = new ArrayList<TalkBuddy>();
				ArrayList<TalkBuddy> requestList = new ArrayList<TalkBuddy>();

				// Each database row can produce up to three rows: one in the new group, one in the
				// favourites group and one in its letter section.
				for (int i = 0; i < res.length; i++) {
					String cellno = res[i][0];
					String userjid = res[i][1];
					String username = res[i][2];
					String message = res[i][3];
					String service = res[i][4];
					String lastdate = res[i][5];
					String favorite = res[i][6];
					String profileurl = res[i][7];

					// A username of one character gets a trailing space so that its length
					// becomes 2; the search filter at 209 drops rows with length 1 as headers. For
					// example "A" becomes "A ".
					if (username.length() == 1)
						username += " ";
					// An empty name, or the text "null", is replaced by the jid part before "@",
					// and that name is written back to the database.
					if (TextUtils.isEmpty(username) || username.equals("null")) {
						username = userjid.split("@")[0];
						// sql & write
						mFriendHelper.updateFriendName(userjid, username);

					}

					// The stored "8888" date value is replaced by today's date from SspTools and
					// saved back for that friend.
					if (lastdate.equals("8888")) {
						lastdate = SspTools.convertDateToString(new Date());
						mFriendHelper.upToDate(userjid, lastdate);
					}
					// The header for the new-friend group is added only before its first member.
					// Rows in this group are marked tag_new.
					if (SspTools.isNewAdded(lastdate)) {
						if (newlyList.size() == 0) {
							newlyList.add(new TalkBuddy("", getString(R.string.added_new_friend), "", ""));
						}
						TalkBuddy buddy = new TalkBuddy(userjid, username, cellno);
						buddy.statusMsg = message;
						buddy.service = service;
						buddy.lastdate = lastdate;
						buddy.favorite = favorite;
						buddy.picurl = profileurl;
						buddy.tag_new = true;
						newlyList.add(buddy);
					}

					if (favorite.equals("1")) {
						if (!sectionList.contains("★")) {
							sectionList.add(0, "★");
							favoList.add(new TalkBuddy("", "★", "", ""));
						}
						TalkBuddy buddy = new TalkBuddy(userjid, username, cellno);
						buddy.favorite = favorite;
						buddy.service = service;
						buddy.statusMsg = message;
						buddy.lastdate = lastdate;
						buddy.picurl = profileurl;
						favoList.add(buddy);
					}

					// Here the name is lowercased before the key is taken, then Hangul syllables
					// map to their initial sound.
					char ch = username.toLowerCase().charAt(0);
					if (Hangul.isHangul(ch))
						ch = Hangul.getInitialSound(ch);
					// Rows keep database order, so a key's header appears at its first friend
					// only. For example, names "b1","a1","b2" give header b, b1, header a, a1, b2.
					if (!sectionList.contains(String.valueOf(ch))) {
						sectionList.add(String.valueOf(ch));
						datas.add(new TalkBuddy("", String.valueOf(ch), "", String.valueOf(ch)));
					}
					TalkBuddy buddy = new TalkBuddy(userjid, username, cellno);
					buddy.favorite = favorite;
					buddy.service = service;
					buddy.statusMsg = message;
					buddy.lastdate = lastdate;
					buddy.picurl = profileurl;
					datas.add(buddy);
				}
				datas.addAll(0, requestList);
				// Each addAll at index 0 lands in front of the previous one, giving the order
				// favourites, new friends, then letter sections.
				datas.addAll(0, newlyList);
				datas.addAll(0, favoList);
			}
			// The lists are swapped in on the UI thread, after all building is done.
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The worker's locals shadow these fields; the assignments swap the freshly
					// built lists into the fragment.
					SspBuddyFragment.this.datas = datas;
					SspBuddyFragment.this.sectionList = sectionList;
					mFriendAdapter = new SspFriendsAdapter(mContext, R.layout.sospecial_item_buddy_row, datas,
							sectionList);
					buddyListView.setAdapter(mFriendAdapter);
				}
			});
		}
	}

	// === popup dialog ===
	private Dialog createPopupDialog(final String userjid, final String name, final String cellno,
			final String favorite, String service) {
		// Builds the popup for one friend. All lookups use the full jid. It is called from the row
		// click handler, which shows and positions the dialog.
		final LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The Dialog is built on the activity with the TalkPopup style; the base context is only
		// used to inflate.
		final Dialog dialog = new Dialog(getActivity(), R.style.TalkPopup);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		RelativeLayout popupDialog = (RelativeLayout) inflater.inflate(R.layout.talk_view_popup, null);
		ImageView profile = (ImageView) popupDialog.findViewById(R.id.img_profilepopup);
		final String friendURL = mFriendHelper.getUserProfileURL(userjid);
		// download image & display
		if (!TextUtils.isEmpty(friendURL)) {
			// The progress dialog covers the profile image download.
			if (!mProgressDialog.isShowing())
				mProgressDialog.show();

			final ImageLoader downloader = new ImageLoader(mContext, R.drawable.talk_profilepopup_pic,
					ResolutionUtils.convertDipToPx(mContext, 100));
			// the activity is taken now, as the fragment may be detached before the load ends
			final Activity activity = getActivity();
			// The image is loaded on a background thread. The progress dialog is dismissed
			// afterwards through the activity captured before the thread starts.
			new Thread(new Runnable() {
				@Override
				public void run() {
					downloader.displayImage(SspTools.getSspProfileImageUrl(friendURL, false), profile);
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (mProgressDialog.isShowing())
								mProgressDialog.dismiss();
						}
					});
				}
			}).start();
		}

		// A tap opens the share-image screen with the stored profile URL, only when one exists.
		profile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!TextUtils.isEmpty(friendURL)) {
					Intent intent = new Intent(mContext, TalkShareImageActivity.class);
					intent.putExtra("IMAGE_URL", friendURL);
					startActivity(intent);
				}
			}
		});

		// Opens the chat room for the full jid under the "userid" extra, then closes the popup.
		Button chat = (Button) popupDialog.findViewById(R.id.btn_popup_chat);
		chat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mContext, TalkChatRoomActivity.class);
				intent.putExtra("userid", userjid);
				startActivity(intent);
				dialog.dismiss();
			}
		});

		Button call = (Button) popupDialog.findViewById(R.id.btn_popup_call);
		// Dialing is enabled only for a non-empty number that lacks the "__NOT_ALLOWED__" marker.
		// ACTION_DIAL opens the dialer with the number but does not place the call. Otherwise the
		// pressed drawable is shown and the click listener is removed.
		if (!TextUtils.isEmpty(cellno) && !cellno.startsWith("__NOT_ALLOWED__")) {
			call.setBackgroundResource(R.drawable.talk_callbtn);
			call.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_DIAL);
					intent.setData(Uri.parse("tel:" + cellno));
					startActivity(intent);
					dialog.dismiss();
				}
			});
		} else {
			call.setBackgroundResource(R.drawable.talk_callbtn_p);
			call.setOnClickListener(null);
		}

		CheckBox fr = (CheckBox) popupDialog.findViewById(R.id.favorite_chk);
		// The checkbox starts from the stored favourite value. It is set before the listener is
		// attached, so this initial setChecked triggers no database write.
		String fav = mFriendHelper.getFavorite(userjid);
		if (fav.equals("1")) {
			fr.setChecked(true);
		}
		fr.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// DB write.
				FriendHelper friendHelper = FriendHelper.getFriendHelper(mContext);
				// Stores "1" or "0" as the friend's favourite value, then starts a fresh fetch so
				// the favourites group is rebuilt.
				if (isChecked)
					friendHelper.updateFriendType(userjid, "1");
				else
					friendHelper.updateFriendType(userjid, "0");

				// update interface.
				FetchFriendsDatabase t = new FetchFriendsDatabase();
				t.start();
			}
		});

		// service
		LinearLayout serviceIcons = (LinearLayout) popupDialog.findViewById(R.id.lv_service);
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		param.setMargins(0, 0, 5, 0);

		// One icon per "/"-separated part. The icon is picked by the part's position, not its
		// text, e.g. "x/y" shows FRIEND_SERVICE_ICON[0] and [1].
		String[] services = service.split("/");
		for (int i = 0; i < services.length; i++) {
			ImageView iv_service = new ImageView(mContext);
			iv_service.setImageResource(SspConsts.FRIEND_SERVICE_ICON[i]);
			iv_service.setLayoutParams(param);
			serviceIcons.addView(iv_service, i);
		}

		// Android requires requestWindowFeature before setContentView, or it throws.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(popupDialog);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

}
