/*
 * Lists the users the current account has blocked, as fetched from the server, and lets the user
 * unblock each one with a button on its row. onCreate shows a progress dialog and calls
 * getMyBlockFriendUsersFromServer. That method's worker thread turns the JSON reply into TalkBuddy
 * objects in datas, then builds FriendsAdapter on the UI thread. Each unblock click marks the
 * friend locally with type "0", records the id in mUnBlockedUserIds and drops the row. Nothing
 * reaches the server until the screen is left, when onBackPressed calls
 * sendUnBlockedFriendsToServer to post all recorded ids in one request.
 */
package kr.co.syviro.mobi.sospecial.activities.settings;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kr.co.syviro.mobi.sospecial.SspConsts;
import kr.co.syviro.mobi.sospecial.R;
import kr.co.syviro.mobi.sospecial.SspService;
import kr.co.syviro.mobi.sospecial.SspTools;
import kr.co.syviro.mobi.sospecial.databases.FriendHelper;
import kr.co.syviro.mobi.sospecial.holder.TalkBuddy;
import kr.co.syviro.mobi.sospecial.manager.ConfigurationManager;
import kr.co.syviro.mobi.sospecial.util.ImageLoader;
import kr.co.syviro.mobi.sospecial.util.ResolutionUtils;
import kr.co.syviro.mobi.sospecial.util.http.HttpPostRequest;
import kr.co.syviro.mobi.sospecial.widget.NoWheelProgressDialog;

import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingUnBlockFriendActivity extends Activity {
	private Context mContext;
	private ListView mListView;
	private FriendsAdapter mAdapter;
	/**
	 * Blocked users parsed from the server reply, written on the worker thread before the adapter
	 * is built; after that the adapter works from its own copy.
	 */
	private ArrayList<TalkBuddy> datas;
	private NoWheelProgressDialog mProgressDialog;
	private FriendHelper mFriendHelper;
	/**
	 * Service icons are picked by the index of each entry in the friend's service string, not by
	 * the entry's text.
	 */
	private final int[] frndIconResources = { R.drawable.slidein_frnds_talkicon, R.drawable.slidein_frnds_loveicon };
	/**
	 * Ids unblocked on this screen in click order; the row buttons fill it and
	 * sendUnBlockedFriendsToServer reads it once when leaving.
	 */
	private ArrayList<String> mUnBlockedUserIds;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_act_unblocked_list);
		mContext = this;
		setHeaderView();
		datas = new ArrayList<TalkBuddy>();
		mUnBlockedUserIds = new ArrayList<String>();
		mFriendHelper = FriendHelper.getFriendHelper(mContext);
		mListView = (ListView) findViewById(R.id.listview_buddyList);
		// Zero is a fully transparent colour, so the list and its scroll cache show the layout's
		// background.
		mListView.setBackgroundColor(0);
		mListView.setSmoothScrollbarEnabled(true);
		mListView.setCacheColorHint(0);

		// The dialog is shown at once; the request methods show it again only if it was dismissed
		// meanwhile.
		mProgressDialog = NoWheelProgressDialog.show(mContext, "", "", true, true, null);

		// Without a network connection no request is made and the list stays empty.
		getMyBlockFriendUsersFromServer();
	}

	@Override
	public void onBackPressed() {
		// Result code 257 tells the caller this screen was left, whether by Back or Done; the rows
		// unblocked here are sent either way.
		sendUnBlockedFriendsToServer();
		setResult(257);
		finish();
		super.onBackPressed();
	}

	@Override
	public void onPause() {
		// Dismissing here keeps the dialog from staying up over a hidden screen; a request that
		// finishes later skips its own dismiss because it checks isShowing first.
		super.onPause();
		if (mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	private void setHeaderView() {
		RelativeLayout header = (RelativeLayout) this.findViewById(R.id.layout_header);
		Button backBtn = (Button) this.findViewById(R.id.btn_back);
		Button doneBtn = (Button) this.findViewById(R.id.btn_done);
		header.setBackgroundResource(R.drawable.settings_navigationbar_blocked);
		backBtn.setBackgroundResource(R.drawable.setting_backbtn_selector);
		doneBtn.setBackgroundResource(R.drawable.sel_account_donebtn);

		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		doneBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// onBackPressed sends the request on its own thread, so the screen finishes right
				// away and does not wait for the server reply.
				onBackPressed();
			}
		});
	}

	private void getMyBlockFriendUsersFromServer() {
		boolean isNetworkConnected = SspTools.getNetWorkCondition(mContext);

		if (isNetworkConnected) {
			final ArrayList<NameValuePair> postParameter = new ArrayList<NameValuePair>();
			postParameter.add(new BasicNameValuePair("cmd", "RETRIEVE_BLOCKING_ID"));
			postParameter.add(new BasicNameValuePair("seq", "123"));
			postParameter.add(new BasicNameValuePair("key", "YOUR_API_KEY"));
			postParameter.add(new BasicNameValuePair("id", ConfigurationManager.USERJID));

			final HttpPostRequest httpPostRequest = new HttpPostRequest(mContext);
			if (!mProgressDialog.isShowing()) {
				mProgressDialog.show();
			}

			new Thread(new Runnable() {
				JSONObject jsonObj;

				@Override
				public void run() {
					try {
						// A null reply is ignored, so the list stays empty, but the dialog is
						// still dismissed below.
						jsonObj = httpPostRequest.httpPostServerWithNameValuePair(SspConsts.TALK_DO, postParameter);
						if (jsonObj != null) {
							boolean resultOfBlockingFriends = jsonObj.getBoolean("RESULT");

							if (resultOfBlockingFriends) {
								JSONArray friendsList = jsonObj.getJSONArray("blocking_list");
								JSONObject friend;
								HashMap<String, String> friendData;
								String phoneNo, id, email, services, countryCode, statusMsg, url;
								for (int i = 0; i < friendsList.length(); i++) {
									friend = friendsList.getJSONObject(i);
									// Each entry is read as a string map so fields can be taken by
									// key; a key missing from the reply gives null for that field.
									friendData = new ObjectMapper().readValue(friend.toString(), HashMap.class);
									phoneNo = friendData.get("phoneNo");
									id = friendData.get("id");
									email = friendData.get("email");
									services = friendData.get("usingService");
									countryCode = friendData.get("countryCode");
									statusMsg = friendData.get("statusMessage");
									// The profile URL and the display name come from the local
									// friend database by id, not from the server reply.
									url = mFriendHelper.getUserProfileURL(id);

									TalkBuddy buddy = new TalkBuddy();
									buddy.cellno = phoneNo;
									buddy.userjid = id;
									buddy.username = mFriendHelper.getUsername(buddy.userjid);
									buddy.email = email;
									buddy.service = services;
									buddy.country = countryCode;
									buddy.picurl = url;
									buddy.statusMsg = statusMsg;

									datas.add(buddy);
								}
								// The adapter is built on the UI thread because views may only be
								// touched there; by this point datas holds every parsed entry.
								runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										mAdapter = new FriendsAdapter(mContext, R.layout.setting_item_unblocked_row, datas);
										mListView.setAdapter(mAdapter);
									}
								});
							} else {
								Log.e("SOspeCIAL", "[CMD : FRIEND_BLOCK] SettingBlockFriendActivity : line198, result failed.");
							}
						}
					} catch (ConnectTimeoutException cte) {
						SspService.displayToast(mContext.getString(R.string.no_network), null, false);
						cte.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (JsonParseException e) {
						e.printStackTrace();
					} catch (JsonMappingException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

					// Runs after success, a null reply or any caught exception, so the dialog is
					// closed in every one of those cases.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (mProgressDialog.isShowing()) {
								mProgressDialog.dismiss();
							}
						}
					});
				}
			}).start();
		}
	}

	private void sendUnBlockedFriendsToServer() {
		boolean isNetworkConnected = SspTools.getNetWorkCondition(mContext);
		if (isNetworkConnected) {
			// An empty list sends nothing and leaves the dialog as it is.
			if (mUnBlockedUserIds.size() > 0) {
				String listId = "";
				// For ids "a" and "b" this builds "a|b|", with each id followed by a bar,
				// including the last.
				for (int i = 0; i < mUnBlockedUserIds.size(); i++) {
					String userId = mUnBlockedUserIds.get(i);
					// Repeats the local update already made by the row button, so the local type
					// is "0" even if the request below fails.
					mFriendHelper.updateFriendType(userId, "0");

					listId += userId + '|';
				}

				final ArrayList<NameValuePair> postParameter = new ArrayList<NameValuePair>();
				postParameter.add(new BasicNameValuePair("cmd", "friend_block"));
				postParameter.add(new BasicNameValuePair("seq", "123"));
				postParameter.add(new BasicNameValuePair("key", "YOUR_API_KEY"));
				postParameter.add(new BasicNameValuePair("id", ConfigurationManager.USERJID));
				postParameter.add(new BasicNameValuePair("type", "release"));
				postParameter.add(new BasicNameValuePair("id_list", listId));

				final HttpPostRequest httpPostRequest = new HttpPostRequest(mContext);
				if (!mProgressDialog.isShowing()) {
					mProgressDialog.show();
				}

				// The thread keeps running after the screen finishes, because onBackPressed calls
				// finish right after starting it.
				new Thread(new Runnable() {
					JSONObject jsonObj;

					@Override
					public void run() {
						try {
							jsonObj = httpPostRequest.httpPostServerWithNameValuePair(SspConsts.TALK_DO, postParameter);
							if (jsonObj != null) {
								boolean resultOfBlockingFriends = jsonObj.getBoolean("RESULT");

								// A false RESULT is only logged; the local types already set to
								// "0" are not restored.
								if (!resultOfBlockingFriends) {
									Log.e("SOspeCIAL", "[CMD : FRIEND_BLOCK] SettingBlockFriendActivity : line198, result failed.");
								}
							}
						} catch (ConnectTimeoutException cte) {
							SspService.displayToast(mContext.getString(R.string.no_network), null, false);
							cte.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (mProgressDialog.isShowing()) {
									mProgressDialog.dismiss();
								}
							}
						});
					}
				}).start();
			}
		}
	}

	/**
	 * Binds each blocked user to a row with a name, a picture, service icons and an unblock
	 * button, and removes the row once unblocked.
	 */
	public class FriendsAdapter extends ArrayAdapter<TalkBuddy> {
		private List<TalkBuddy> data = new ArrayList<TalkBuddy>();
		private LayoutInflater mInflater;
		private ImageLoader mDownloader;

		public FriendsAdapter(Context context, int textViewResourceId, List<TalkBuddy> objects) {
			super(context, textViewResourceId, objects);
			// Copies the given list, so removals in the click handler change only this copy and
			// not datas.
			data.addAll(objects);
			mInflater = LayoutInflater.from(mContext);
			mDownloader = new ImageLoader(SettingUnBlockFriendActivity.this.mContext, R.drawable.results_profilepic, ResolutionUtils.convertDipToPx(
					SettingUnBlockFriendActivity.this.mContext, 50.0f));
		}

		@Override
		public int getCount() {
			// The count comes from the copy, so removed rows disappear from the list.
			return data.size();
		}

		@Override
		public TalkBuddy getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is the position, so it shifts when a row above is removed.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;

			// A recycled row already carries its ViewHolder in its tag, so lookups happen only
			// when a row is first inflated.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.setting_item_unblocked_row, parent, false);
				holder = new ViewHolder();
				holder.serviceIcon = (LinearLayout) convertView.findViewById(R.id.lv_frnds_registered);
				holder.name = (TextView) convertView.findViewById(R.id.friend_name);
				holder.thumb = (ImageView) convertView.findViewById(R.id.friend_img);
				holder.unblock = (Button) convertView.findViewById(R.id.btn_unblock);
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			TalkBuddy buddy = getItem(position);

			holder.name.setText(buddy.username);
			holder.name.setTag(position);

			// Resetting to the placeholder first keeps a recycled row from showing the previous
			// user's picture while the new one loads.
			holder.thumb.setImageResource(R.drawable.talk_history_profilepic);

			if (!TextUtils.isEmpty(buddy.picurl)) {
				mDownloader.displayImage(SspTools.getSspProfileImageUrl(buddy.picurl, true), holder.thumb);
			} else {
				holder.thumb.setImageResource(R.drawable.talk_history_profilepic);
			}

			holder.unblock.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Acts only while the button still belongs to a row in the list.
					if (mListView.getPositionForView(v) != ListView.INVALID_POSITION) {
						// The position was captured when the row was bound; notifyDataSetChanged
						// rebinds the rows, so later clicks use the updated positions.
						TalkBuddy buddy = getItem(position);
						mFriendHelper.updateFriendType(buddy.userjid, "0");
						mUnBlockedUserIds.add(buddy.userjid);
						data.remove(buddy);
						notifyDataSetChanged();
					}
				}
			});

			holder.jid = getItem(position).userjid;
			holder.roomname = getItem(position).username;

			// Recycled rows still hold the previous user's icons, so they are cleared before new
			// ones are added.
			holder.serviceIcon.removeAllViews();

			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			param.setMargins(0, 0, 5, 0);

			// "a/b" gives two icons, frndIconResources[0] and then [1], while a single entry
			// always gets [0], whatever its text.
			String[] services = buddy.service.split("/");
			for (int i = 0; i < services.length; i++) {
				ImageView ivService = new ImageView(SettingUnBlockFriendActivity.this.mContext);
				ivService.setImageResource(frndIconResources[i]);
				ivService.setLayoutParams(param);
				holder.serviceIcon.addView(ivService, i);
			}

			return convertView;
		}

		/**
		 * Caches the row's child views so getView avoids repeated findViewById calls on recycled
		 * rows.
		 */
		public class ViewHolder {
			public ImageView thumb;
			public TextView name;
			public String jid, roomname;
			public LinearLayout serviceIcon;
			public Button unblock;
		}
	}
}
