/*
 * Lets the user choose friends from the local friend database and block them. A worker thread
 * reads every friend row and builds one flat list in which a header item is inserted before the
 * first friend with each new initial. On the UI thread it then binds a SectionListAdapter to that
 * list and closes the progress dialog. Each tap toggles the adapter's selection and records or
 * drops the friend's jid in selectionResult. Done writes type "2" locally for each selected jid,
 * posts the jid list to the server on another thread, sets RESULT_OK or RESULT_CANCELED and
 * finishes. afterTextChanged rebuilds a filtered, sectioned list and hands it to the adapter
 * together with the current selections.
 */
package kr.co.syviro.mobi.sospecial.activities.settings;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import kr.co.syviro.mobi.sospecial.SspConsts;
import kr.co.syviro.mobi.sospecial.R;
import kr.co.syviro.mobi.sospecial.SspService;
import kr.co.syviro.mobi.sospecial.SspTools;
import kr.co.syviro.mobi.sospecial.databases.FriendHelper;
import kr.co.syviro.mobi.sospecial.holder.SspFriendItem;
import kr.co.syviro.mobi.sospecial.manager.ConfigurationManager;
import kr.co.syviro.mobi.sospecial.util.Hangul;
import kr.co.syviro.mobi.sospecial.util.http.HttpPostRequest;
import kr.co.syviro.mobi.sospecial.widget.IndexableListView;
import kr.co.syviro.mobi.sospecial.widget.NoWheelProgressDialog;
import kr.co.syviro.mobi.sospecial.widget.SectionListAdapter;

import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingBlockFriendActivity extends Activity implements TextWatcher {
	private Context mContext;
	private ListView mListView;
	private SectionListAdapter<SspFriendItem> mAdapter;
	private NoWheelProgressDialog mProgressDialog;

	/**
	 * Header items and friend items in display order. It is filled by GetContactInfoThread and
	 * read on the UI thread.
	 */
	private List<SspFriendItem> totalItemList = new ArrayList<SspFriendItem>();
	private List<String> sectionList = new ArrayList<String>();
	/**
	 * The key is the item's index in totalItemList, not its adapter position, so a selection stays
	 * attached to the same friend when filtering changes the visible rows. The value is the
	 * friend's userjid.
	 */
	private SparseArray<String> selectionResult = new SparseArray<String>();

	private FriendHelper mFriendHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_act_block_list);

		mContext = this;
		mProgressDialog = NoWheelProgressDialog.show(mContext, "", "", true, true, null);
		setHeaderView();
		mFriendHelper = FriendHelper.getFriendHelper(mContext);

		// The layout's frined_list view must be an IndexableListView, or this cast throws.
		mListView = (IndexableListView) findViewById(R.id.frined_list);
		mListView.setBackgroundColor(Color.TRANSPARENT);
		mListView.setTextFilterEnabled(true);
		mListView.setFastScrollEnabled(true);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view,
					int position, long id) {
				SspFriendItem item = (SspFriendItem) adapter.getItemAtPosition(position);
				
				// setSelected returns the row's new state: true adds the jid and false removes it.
				boolean result = mAdapter.setSelected(position);
				if (result)
					selectionResult.put(totalItemList.indexOf(item), item.userjid);
				else
					selectionResult.remove(totalItemList.indexOf(item));
				mAdapter.notifyDataSetChanged();
			}
		});

		// The dialog stays up while friends load. It is closed by the worker's UI runnable or by
		// onDestroy.
		mProgressDialog = NoWheelProgressDialog.show(mContext, "", "", true, true, null);
		mProgressDialog.show();

		new GetContactInfoThread().start();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Dismissing here keeps a showing dialog from outliving its window when the activity is
		// destroyed.
		if(mProgressDialog.isShowing()) 
			mProgressDialog.dismiss();
	}

	public class GetContactInfoThread extends Thread {
		@Override
		public void run() {
			String[][] res = null;
			// Clearing first means a second run rebuilds the lists instead of appending
			// duplicates.
			totalItemList.clear();
			sectionList.clear();
			res = mFriendHelper.getAllFriends();
			int size = 0;
			if (res != null) {
				size = res.length;
				for (int i = 0; i < size; i++) {
					// Each row from getAllFriends must have at least eight columns in this order:
					// cellno, userjid, username, message, service, lastdate, favorite, profileurl.
					String _cellno = res[i][0];
					String _userjid = res[i][1];
					String _username = res[i][2];
					String _message = res[i][3];
					String _service = res[i][4];
					String _lastdate = res[i][5];
					String _favorite = res[i][6];
					String _profileurl = res[i][7];
					
					// A name that encodes to a single byte, such as "A", becomes "A ", which is
					// two characters. afterTextChanged keeps only usernames longer than one
					// character, so this padding keeps one-letter names searchable.
					if(_username.getBytes().length == 1) 
						_username = new StringBuilder(_username).append(" ").toString();

					// The section key is the lower-cased first character. For a Hangul syllable it
					// is replaced by that syllable's initial consonant, so all names starting with
					// the same consonant share one section.
					char initial = _username.toLowerCase().charAt(0);
					if (Hangul.isHangul(initial))
						initial = Hangul.getInitialSound(initial);
					// A header is added only at the first occurrence of an initial. Grouping stays
					// contiguous only when the rows arrive ordered by name.
					if (!sectionList.contains(String.valueOf(initial))) {
						sectionList.add(String.valueOf(initial));
						totalItemList.add(new SspFriendItem("", String.valueOf(initial),
								"", String.valueOf(initial)));
					}
					SspFriendItem friendItem =
							new SspFriendItem(_userjid, _username, _cellno);
					friendItem.favorite = _favorite;
					friendItem.service = _service;
					friendItem.lastdate = _lastdate;
					friendItem.status = _message;
					friendItem.picUrl = _profileurl; 
					
					totalItemList.add(friendItem);
				}
			}

			// The adapter is built and bound on the UI thread because views may only be touched
			// there.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mAdapter = new SectionListAdapter<SspFriendItem>(mContext,
							R.layout.talk_item_block_row, totalItemList, sectionList);
					mListView.setAdapter(mAdapter);
					
					if(mProgressDialog.isShowing()) 
						mProgressDialog.dismiss();
				}
			});

		}
	}

	/**
	 * 상단 타이틀 바를 설정한다.
	 */
	private void setHeaderView() {
		RelativeLayout header = (RelativeLayout) findViewById(R.id.layout_header);
		Button backBtn = (Button) findViewById(R.id.btn_back);
		Button doneBtn = (Button) findViewById(R.id.btn_done);

		header.setBackgroundResource(R.drawable.slidein_navbar_editfrnds);
		backBtn.setBackgroundResource(R.drawable.setting_backbtn_selector);
		doneBtn.setBackgroundResource(R.drawable.sel_slidein_frnds_edit_donebtn);

		doneBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The local database is updated before the server call, so the local block holds
				// whatever the network result is.
				int sz = selectionResult.size();
				if(sz > 0) {
					for(int i=0; i<sz; i++) {
						mFriendHelper.updateFriendType(selectionResult.valueAt(i), "2");
					}
					// The activity finishes right after this call, so the request thread keeps
					// running past the activity's end and its outcome is only logged.
					sendBlockedFriendsToServer();
					setResult(RESULT_OK);
				} else {
					setResult(RESULT_CANCELED);
				}
				finish();
			}
		});

		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}
	
	private void sendBlockedFriendsToServer() {
		// With no selection there is nothing to send, so no request is made and no dialog is
		// shown.
		if(selectionResult.size() <= 0) return;
		
		boolean isNetworkConnected = SspTools.getNetWorkCondition(mContext);
        if(isNetworkConnected) {
        	// 차단할 사용자 ID들을 '|'로 이어 붙인다.
        	String value = "";
        	// The list ends with a separator: jids a and b give "a|b|".
        	for(int i=0; i<selectionResult.size(); i++) {
        		value += selectionResult.valueAt(i) + '|';
        	}
        	
			// The request goes to SspConsts.TALK_DO with command friend_block, the user's own jid,
			// and the joined jid list.
			final ArrayList<NameValuePair> postParameter = new ArrayList<NameValuePair>();
			postParameter.add(new BasicNameValuePair("cmd", "friend_block"));
			postParameter.add(new BasicNameValuePair("seq", "123"));
			postParameter.add(new BasicNameValuePair("key", "YOUR_SERVICE_KEY"));
			postParameter.add(new BasicNameValuePair("id", ConfigurationManager.USERJID));
			postParameter.add(new BasicNameValuePair("type", "block"));
			postParameter.add(new BasicNameValuePair("id_list", value));
			
			final HttpPostRequest httpPostRequest = new HttpPostRequest(mContext);
			if(!mProgressDialog.isShowing()) 
				mProgressDialog.show();
			
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						JSONObject json = httpPostRequest.httpPostServerWithNameValuePair(
								SspConsts.TALK_DO, postParameter);
						// A null reply is ignored, and a false RESULT is only logged, so the user
						// gets no feedback in either case.
						if (json != null) {
							boolean result = json.getBoolean("RESULT");
							if (!result) {
								Log.e("SOspeCIAL",
										"[CMD : FRIEND_BLOCK] SettingBlockFriendActivity : line173, result failed.");
							}
						}
					} catch (ConnectTimeoutException e) {
						// On a connect timeout a no-network toast is shown through SspService.
						SspService.displayToast(mContext.getString(R.string.no_network),
								null, false);
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					// The dialog is closed on the UI thread after the request ends, whether it
					// succeeded or failed.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(mProgressDialog.isShowing()) 
								mProgressDialog.dismiss();
						}
					});
				}
			}).start();
        }
	}

	@Override
	public void afterTextChanged(Editable s) {
		List<SspFriendItem> listClone = new ArrayList<SspFriendItem>();
		List<SspFriendItem> contactList = new ArrayList<SspFriendItem>();
		List<String> sectionLists = new ArrayList<String>();
		List<String> contactStringList = new ArrayList<String>();

		List<SspFriendItem> removeList = new ArrayList<SspFriendItem>();
		List<SspFriendItem> allItems = new ArrayList<SspFriendItem>();
		String filteredStr = s.toString().toLowerCase();
		// The items are copied into a local list so the filtering below works on a snapshot.
		synchronized (this) {
			allItems.addAll(totalItemList);
		}

		int count = allItems.size();
		for (int i = 0; i < count; i++) {
			SspFriendItem contact = allItems.get(i);
			String userId = contact.username;
			// Only the first item with a given username is kept, and usernames of one character
			// are dropped. Two friends with the same name therefore show as one row while
			// filtering.
			if (userId.length() > 1 && !contactStringList.contains(userId)) {
				contactStringList.add(userId);
				removeList.add(contact);
			}
		}
		count = removeList.size();
		for (int i = 0; i < count; i++) {
			listClone.add(removeList.get(i));
		}

		count = listClone.size();
		for (int i = 0; i < count; i++) {
			SspFriendItem contact = listClone.get(i);
			// Matching goes through Hangul.matchString on the original username with the
			// lower-cased query. Headers are then rebuilt from the matches only, so empty sections
			// disappear.
			if (Hangul.matchString(contact.username, "" + filteredStr)) {
				char initial = contact.username.charAt(0);
				if (Hangul.isHangul(initial)) {
					initial = Hangul.getInitialSound(initial);
				}
				if (!sectionLists.contains(String.valueOf(initial))) {
					contactList.add(new SspFriendItem(
											"",
											String.valueOf(initial),
											"",
											String.valueOf(initial)));
					sectionLists.add(String.valueOf(initial));
				}
				contactList.add(contact);
			}
		}

		// selectionResult is passed along so selections made before filtering are still shown. The
		// adapter is then rebound to refresh the list.
		mAdapter.publishResults(contactList, sectionLists, selectionResult);
		mAdapter.notifyDataSetChanged();
		mListView.setAdapter(mAdapter);

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, 
									int count, int after) {
		// do nothing
	}

	@Override
	public void onTextChanged(CharSequence s, int start, 
								int before, int count) {
		// do nothing
	}
}
