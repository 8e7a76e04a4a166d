/*
 * Lets the user pick which friend forms the next link in a route toward the partner held in the
 * application's selected LoveRequestInfo. onCreate draws the route with LoveNodeCreator, labelling
 * the user's slot at INDEX and marking the slot after it, then getConnFriends posts
 * RETRIEVE_MATCH_SELECTION on a worker thread and collects each returned id and picture into
 * mFriends. Back on the UI thread a ConnectionListAdapter copies that list and shows it under a
 * header row. Tapping a row's connect button slides the row away, drops it from the adapter's copy
 * and opens LoveConnRequestActivity with the chosen friend, the index and the item type as extras.
 */
package kr.co.syviro.mobi.sospecial.activities.love;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kr.co.syviro.mobi.sospecial.SspConsts;
import kr.co.syviro.mobi.sospecial.R;
import kr.co.syviro.mobi.sospecial.SspApplication;
import kr.co.syviro.mobi.sospecial.SspService;
import kr.co.syviro.mobi.sospecial.SspTools;
import kr.co.syviro.mobi.sospecial.databases.FriendHelper;
import kr.co.syviro.mobi.sospecial.holder.LoveRequestInfo;
import kr.co.syviro.mobi.sospecial.manager.ConfigurationManager;
import kr.co.syviro.mobi.sospecial.util.ImageLoader;
import kr.co.syviro.mobi.sospecial.util.ResolutionUtils;
import kr.co.syviro.mobi.sospecial.util.http.HttpPostRequest;
import kr.co.syviro.mobi.sospecial.widget.LoveNodeCreator;
import kr.co.syviro.mobi.sospecial.widget.NoWheelProgressDialog;

import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoveConnFrndsActivity extends Activity {

	/**
	 * Read once in onCreate; supplies the partner id and total depth for the node drawing and the
	 * partner id for the opposite_id parameter.
	 */
	private LoveRequestInfo mLoveRequestInfo;
	private SspApplication mApplication;

	private ListView mFriendList;
	private FriendHelper mFriendHelper;
	private Context mContext;
	/**
	 * The user's position in the route, from the INDEX extra (-1 when absent); sent as
	 * current_depth and passed on unchanged to LoveConnRequestActivity.
	 */
	private int mIndex;
	private String mUsedItemType;
	private ConnectionListAdapter mAdapter;

	private ArrayList<FriendItem> mFriends;
	private NoWheelProgressDialog mProgressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.love_act_connect);

		mContext = this;
		mApplication = (SspApplication) getApplication();
		mLoveRequestInfo = mApplication.getSelLoveRequestInfo();
		mFriendHelper = FriendHelper.getFriendHelper(mContext);

		mProgressDialog = NoWheelProgressDialog.show(mContext, "", "", true,
				true, null);

		setNavigationView();

		mFriendList = (ListView) findViewById(R.id.list_connect_friends);
		mFriendList.setBackgroundColor(Color.TRANSPARENT);
		mFriendList.setSmoothScrollbarEnabled(true);
		mFriendList.setCacheColorHint(Color.TRANSPARENT);
		View mListHeader = getLayoutInflater().inflate(
				R.layout.love_view_connect_header, null);

		// Added before any adapter is set, which older Android versions require for header views.
		mFriendList.addHeaderView(mListHeader);

		mFriends = new ArrayList<FriendItem>();

		Intent intent = getIntent();
		mIndex = intent.getIntExtra("INDEX", -1);
		mUsedItemType = intent.getStringExtra("itemType");

		
		View nodes = (View)findViewById(R.id.view_nodes);
		// Slot totalDepth is styled as the partner and slot mIndex as the user, so with INDEX 1
		// and a total depth of 3 the user label goes on slot 1, the route picture on slot 2 and
		// the partner styling on slot 3.
		LoveNodeCreator nodeCreator = new LoveNodeCreator(mContext, nodes, mLoveRequestInfo.getPartnerID(), mLoveRequestInfo.getTotalDepth());
		
		nodeCreator.createSelectFriendNode();
		
		// The slot after the user's gets the route picture and is made visible together with its
		// background view.
		ImageView ivFrndImg = nodeCreator.getImageViewAtPosition(mIndex+1);
		ivFrndImg.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.connection_pic_route));
		
		nodeCreator.getImageBackgroundViewAtPosition(mIndex+1).setVisibility(View.VISIBLE);
		ivFrndImg.setVisibility(View.VISIBLE);
		
		TextView mUser = nodeCreator.getTextViewAtPosition(mIndex);
		mUser.setText(getString(R.string.me));
		mUser.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		mUser.setTextColor(Color.BLACK);
		
		TextView tvPartner = nodeCreator.getTextViewAtPosition(mLoveRequestInfo.getTotalDepth());
		tvPartner.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		tvPartner.setTextColor(Color.BLACK);
		
		getConnFriends();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Dismisses the dialog if the worker's UI step has not run yet.
		if (mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();

		}
	}

	private void setNavigationView() {
		ImageView title = (ImageView) findViewById(R.id.img_title);
		title.setBackgroundResource(R.drawable.results_navbar_route);

		Button showLauncher = (Button) findViewById(R.id.btn_showLauncher);
		Button showBuddy = (Button) findViewById(R.id.btn_showBuddy);

		showLauncher.setBackgroundResource(R.drawable.sel_love_backbtn);
		showLauncher.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				LoveConnFrndsActivity.this.onBackPressed();
			}
		});

		showBuddy.setVisibility(View.GONE);
	}

	/**
	 * The request names the user, the partner, the route's start id, its total depth and the
	 * user's current index; the response lists the candidate friends for the next step.
	 */
	private void getConnFriends() {
		LoveRequestInfo info = mApplication.getSelLoveRequestInfo();
		final ArrayList<NameValuePair> postParameter = new ArrayList<NameValuePair>();
		postParameter
				.add(new BasicNameValuePair("cmd", "RETRIEVE_MATCH_SELECTION"));
		postParameter.add(new BasicNameValuePair("seq", "123"));
		postParameter.add(new BasicNameValuePair("key", "MATCH_KEY_PLACEHOLDER"));
		postParameter
				.add(new BasicNameValuePair("id", ConfigurationManager.USERJID));
		postParameter.add(new BasicNameValuePair("opposite_id", mLoveRequestInfo.getPartnerID()));
		postParameter
				.add(new BasicNameValuePair("start_id", info.getStartID()));
		postParameter.add(new BasicNameValuePair("total_depth", String
				.valueOf(info.getTotalDepth())));
		postParameter.add(new BasicNameValuePair("current_depth", String
				.valueOf(mIndex)));

		if (!mProgressDialog.isShowing()) {
			mProgressDialog.show();
		}

		Thread getNetworkDataThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {

					HttpPostRequest httpPostRequest = new HttpPostRequest(
							mContext);
					JSONObject object = httpPostRequest
							.httpPostServerWithNameValuePair(
									SspConsts.TALK_DO,
									postParameter);

					// A null response or a false RESULT leaves mFriends empty, and the UI step
					// below still installs an adapter over it, so the list then shows only its
					// header.
					if (object != null) {
						boolean res = object.getBoolean("RESULT");
						if (res) {
							JSONArray selectionList = object
									.getJSONArray("SELECTION_LIST");

							for (int i = 0; i < selectionList.length(); i++) {
								JSONObject data = selectionList
										.getJSONObject(i);

								// Each entry is read as a map; a missing ID or
								// PROFILE_SAVED_PICTURE key gives a null id or url in the
								// FriendItem.
								HashMap<String, String> list = new ObjectMapper().readValue(data.toString(), HashMap.class);

								String id = list.get("ID");
								String url = list.get("PROFILE_SAVED_PICTURE");

								mFriends.add(new FriendItem(id, url));
							}
						}
					}

				} catch (ConnectTimeoutException e) {
					// ConnectTimeoutException is an IOException subclass, so its clause must stay
					// ahead of the IOException one; it is the only failure reported to the user,
					// through a toast.
					SspService.displayToast(mContext.getString(R.string.no_network), null, false);
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (JsonParseException e) {
					// This is Gson's unchecked exception; Jackson parse and mapping errors from
					// readValue are IOExceptions and are handled by the clauses after it.
					e.printStackTrace();
				} catch (JsonMappingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				// Runs after success and after any caught failure, so in both cases the dialog is
				// dismissed and an adapter is set over whatever mFriends holds.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						mAdapter = new ConnectionListAdapter(mContext,
								R.layout.love_view_connect_row, mFriends);
						mFriendList.setAdapter(mAdapter);

						if (mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
						}
					}
				});

			}
		});

		getNetworkDataThread.start();
	}

	/**
	 * Keeps its own copy of the items in mFriendList, which shadows the activity's ListView field
	 * of the same name, and overrides getCount and getItem to use it, so removals here leave the
	 * activity's mFriends untouched.
	 */
	private  class ConnectionListAdapter extends ArrayAdapter<FriendItem> {

		private LayoutInflater mInflater;
		private ImageLoader mDownloader;
		ArrayList<FriendItem> mFriendList = new ArrayList<FriendItem>();

		public ConnectionListAdapter(Context context, int resource,
				List<FriendItem> objects) {
			super(context, resource, objects);
			mInflater = LayoutInflater.from(mContext);
			// Built once per adapter, so every row shares this loader, its placeholder and its
			// 50dp size converted to pixels.
			mDownloader = new ImageLoader(mContext, R.drawable.results_profilepic, ResolutionUtils.convertDipToPx(mContext, 50.0F));
			mFriendList.addAll(objects);
		}

		@Override
		public int getCount() {
			return mFriendList.size();
		}

		@Override
		public FriendItem getItem(int position) {
			return mFriendList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Row views are looked up once at inflation and cached in the tag, so recycled rows
			// skip the findViewById calls.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.love_view_connect_row,
						parent, false);

				holder = new ViewHolder();
				holder.row = convertView.findViewById(R.id.lv_row);
				holder.tvName = (TextView) convertView
						.findViewById(R.id.tv_connect_name);
				holder.btnConnect = (Button) convertView
						.findViewById(R.id.btn_connect_connect);
				holder.ivProfile = (ImageView) convertView
						.findViewById(R.id.iv_connect_profile);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final FriendItem user = (FriendItem) getItem(position);

			mDownloader.displayImage(SspTools.getSspProfileImageUrl(user.picUrl, true), holder.ivProfile);

			// The display name comes from the local FriendHelper store by id, not from the server
			// response.
			String username = mFriendHelper.getUsername(user.userid);
			holder.tvName.setText(username);
			holder.btnConnect.setOnClickListener(null);
			holder.btnConnect.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// holder.row is the row captured at bind time; its width at click time sets
					// how far the slide travels.
					final View animView = holder.row;
					Animation slideToRight = new TranslateAnimation(0,
							animView.getWidth(), 0, 0);
					slideToRight.setDuration(500);
					animView.startAnimation(slideToRight);
					// The Handler is created on the UI thread during the click, so the delayed
					// work also runs there, once the 500 ms slide has finished.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							// position is the one captured when this row was bound; the removal
							// shifts later items up, and notifyDataSetChanged rebinds them with
							// their new positions.
							mFriendList.remove(position);
							notifyDataSetChanged();

							Intent intent = new Intent(mContext,
									LoveConnRequestActivity.class);
							LoveRequestInfo info = mApplication
									.getSelLoveRequestInfo();

							// The selection is read again at click time, so TYPE is 101 or 100
							// according to the application's current selection rather than the one
							// read in onCreate.
							if (info.getCurrentDepth() == 0) {
								intent.putExtra("TYPE", 101);
							} else {
								intent.putExtra("TYPE", 100);
							}
							// NO_HISTORY keeps the request screen off the back stack once the user
							// leaves it.
							intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
							intent.putExtra("INDEX", mIndex);
							intent.putExtra("PICURL", user.picUrl);
							intent.putExtra("FROM", LoveConnFrndsActivity.class.getName());
							intent.putExtra("FRIENDID", user.userid);
							intent.putExtra("itemType", mUsedItemType);
							startActivity(intent);
						}

					}, slideToRight.getDuration());
				}
			});

			return convertView;
		}

		class ViewHolder {
			View row;
			TextView tvName;
			Button btnConnect;
			ImageView ivProfile;
		}
	}

	/**
	 * Holder for one candidate: the server id and the saved picture path that getView passes
	 * through getSspProfileImageUrl.
	 */
	private class FriendItem implements Serializable {
		private static final long serialVersionUID = 9038199793194011615L;
		
		/** 친구 id. */
		private String userid;
		private String picUrl;
		
		private Bitmap profile;

		FriendItem(String userid, String picUrl) {
			super();
			this.userid = userid;
			this.picUrl = picUrl;
		}
	}
}
