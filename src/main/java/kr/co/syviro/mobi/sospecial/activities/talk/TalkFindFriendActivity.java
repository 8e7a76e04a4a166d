/*
 * Searches the server for a user by ID, shows the match with picture and status, and lets the user
 * add it as a friend. Both requests go to TALK_DO on a worker thread, and their results come back
 * to the UI thread. The found user is kept in mBuddy, which addFriend reads, so adding needs a
 * successful search first. A successful add stores the friend locally through FriendHelper and
 * closes the screen.
 */
package kr.co.syviro.mobi.sospecial.activities.talk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;

import kr.co.syviro.mobi.sospecial.R;
import kr.co.syviro.mobi.sospecial.SspConsts;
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Finds a user by ID (user_find) and adds the one found as a friend (friend_regist), who then
 * shows in the friend list.
 */
public class TalkFindFriendActivity extends Activity {

	private Context mContext;
	private EditText mEtId;
	private View mFound;
	private Button mBtnAdd;
	private NoWheelProgressDialog mProgressDialog;
	/**
	 * The last search result; showFound sets it, and it is null after a failed search.
	 */
	private TalkBuddy mBuddy;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.talk_act_find_friend);
		mContext = this;
		mProgressDialog = NoWheelProgressDialog.show(mContext, "", "", true, true, null);
		mEtId = (EditText) findViewById(R.id.et_find_id);
		mFound = findViewById(R.id.lv_found);
		mBtnAdd = (Button) findViewById(R.id.btn_add);

		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
		findViewById(R.id.btn_find).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String id = mEtId.getText().toString().trim();
				// An empty ID, or the user's own, is ignored without a message.
				if (!TextUtils.isEmpty(id) && !id.equals(ConfigurationManager.USERJID))
					findUser(id);
			}
		});
		mBtnAdd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				addFriend();
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mProgressDialog.isShowing())
			mProgressDialog.dismiss();
	}

	/**
	 * Every request starts with cmd plus the same fixed seq and key fields.
	 */
	private ArrayList<NameValuePair> params(String cmd) {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("cmd", cmd));
		params.add(new BasicNameValuePair("seq", "123"));
		params.add(new BasicNameValuePair("key", "YOUR_API_KEY"));
		return params;
	}

	private void findUser(String id) {
		// Without a network the user gets a toast and no thread is started.
		if (!SspTools.getNetWorkCondition(mContext)) {
			Toast.makeText(mContext, R.string.no_network, Toast.LENGTH_SHORT).show();
			return;
		}
		final ArrayList<NameValuePair> params = params("user_find");
		params.add(new BasicNameValuePair("id", id));
		mProgressDialog.show();
		new Thread(new Runnable() {
			public void run() {
				TalkBuddy found = null;
				try {
					JSONObject json = new HttpPostRequest(mContext).httpPostServerWithNameValuePair(SspConsts.TALK_DO, params);
					// A null answer, RESULT false or a timeout leaves found null, which shows the
					// not-found toast.
					if (json != null && json.getBoolean("RESULT")) {
						JSONObject info = json.getJSONObject("USER_INFO");
						found = new TalkBuddy();
						found.userjid = info.getString("id");
						// The display name is set to the id; no other name is read from the
						// answer.
						found.username = found.userjid;
						found.picurl = info.optString("profileSavedPicture");
						// optString fills missing fields: usingService becomes "0" and every other
						// field becomes "".
						found.service = info.optString("usingService", "0");
						found.statusMsg = info.optString("statusMessage");
						found.cellno = info.optString("phoneNo");
						found.email = info.optString("email");
						found.country = info.optString("countryCode");
					}
				} catch (ConnectTimeoutException e) {
					SspService.displayToast(mContext.getString(R.string.no_network), null, false);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// A final copy lets the UI runnable use the result.
				final TalkBuddy buddy = found;
				runOnUiThread(new Runnable() {
					public void run() {
						mProgressDialog.dismiss();
						showFound(buddy);
					}
				});
			}
		}).start();
	}

	private void showFound(TalkBuddy buddy) {
		mBuddy = buddy;
		if (buddy == null) {
			mFound.setVisibility(View.GONE);
			Toast.makeText(mContext, R.string.not_exsist_user, Toast.LENGTH_SHORT).show();
			return;
		}
		mFound.setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.friend_name)).setText(buddy.username);
		((TextView) findViewById(R.id.tv_status)).setText(buddy.statusMsg);
		ImageView picture = (ImageView) findViewById(R.id.friend_img);
		// Loads the thumbnail at 50 dp, showing the placeholder drawable while it loads or when
		// there is no picture.
		new ImageLoader(mContext, R.drawable.talk_history_profilepic, ResolutionUtils.convertDipToPx(mContext, 50))
				.displayImage(SspTools.getSspProfileImageUrl(buddy.picurl, true), picture);
		String favorite = FriendHelper.getFriendHelper(mContext).getFavorite(buddy.userjid);
		// A local favorite of NORMAL or FAVORITE means the user is already a friend, so the add
		// button is hidden.
		mBtnAdd.setVisibility(TalkBuddy.NORMAL.equals(favorite) || TalkBuddy.FAVORITE.equals(favorite) ? View.GONE : View.VISIBLE);
	}

	private void addFriend() {
		// The buddy is copied so that a later search replacing mBuddy cannot change this request.
		final TalkBuddy buddy = mBuddy;
		final ArrayList<NameValuePair> params = params("friend_regist");
		// The user's own JID goes as id, and the found user's as friend_id.
		params.add(new BasicNameValuePair("id", ConfigurationManager.USERJID));
		params.add(new BasicNameValuePair("friend_id", buddy.userjid));
		mProgressDialog.show();
		new Thread(new Runnable() {
			public void run() {
				boolean added = false;
				try {
					JSONObject json = new HttpPostRequest(mContext).httpPostServerWithNameValuePair(SspConsts.TALK_DO, params);
					if (json != null && json.getBoolean("RESULT")) {
						// Marked NORMAL and stamped now, so isNewAdded counts the friend as new
						// for a day.
						buddy.favorite = TalkBuddy.NORMAL;
						buddy.lastdate = SspTools.convertDateToString(new Date());
						// The friend is stored on the worker thread, before the UI is told.
						FriendHelper.getFriendHelper(mContext).addOrUpdate(buddy);
						added = true;
					}
				} catch (ConnectTimeoutException e) {
					SspService.displayToast(mContext.getString(R.string.no_network), null, false);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				final boolean done = added;
				runOnUiThread(new Runnable() {
					public void run() {
						mProgressDialog.dismiss();
						if (done) {
							Toast.makeText(mContext, mContext.getString(R.string.talk_friend_added, buddy.username), Toast.LENGTH_SHORT).show();
							// Closing returns to the previous screen, where the friend list can
							// show the new friend.
							finish();
						} else {
							Toast.makeText(mContext, R.string.unknown_error, Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}).start();
	}
}
