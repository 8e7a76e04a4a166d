/*
 * Shows the detail screen for one candidate in a chained-connection matching feature: profile
 * fields, extra photos, a node diagram of the chain, a match-rate or ranking panel, and action
 * buttons. The selected request is read from the application object, and the intent's "FROM" extra
 * picks the caller mode, which decides the target user, the node layout and which buttons appear.
 * Server calls run on plain threads and post UI work back with runOnUiThread, all sharing one
 * progress dialog that each call shows and dismisses. Connect, accept, deny, like and favorite
 * actions post commands to the server, and connect paths first check key items and may offer a
 * purchase popup. A connection-success broadcast opens or creates a chat room and sends a notice
 * message.
 */
package kr.co.syviro.mobi.sospecial.activities.love;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonParseException;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import kr.co.syviro.mobi.sospecial.R;
import kr.co.syviro.mobi.sospecial.SspApplication;
import kr.co.syviro.mobi.sospecial.SspConsts;
import kr.co.syviro.mobi.sospecial.SspService;
import kr.co.syviro.mobi.sospecial.SspSlideViewContainerAct;
import kr.co.syviro.mobi.sospecial.SspTools;
import kr.co.syviro.mobi.sospecial.activities.shop.ShopItem;
import kr.co.syviro.mobi.sospecial.activities.shop.ShopItemManager;
import kr.co.syviro.mobi.sospecial.activities.shop.ShopItemManager.LoveItemType;
import kr.co.syviro.mobi.sospecial.activities.shop.ShopItemPopup;
import kr.co.syviro.mobi.sospecial.activities.shop.ShopMainActivity;
import kr.co.syviro.mobi.sospecial.activities.talk.TalkChatRoomActivity;
import kr.co.syviro.mobi.sospecial.databases.FriendHelper;
import kr.co.syviro.mobi.sospecial.databases.SSDatabase;
import kr.co.syviro.mobi.sospecial.holder.LoveRequestInfo;
import kr.co.syviro.mobi.sospecial.holder.LoveRequestNode;
import kr.co.syviro.mobi.sospecial.manager.ConfigurationManager;
import kr.co.syviro.mobi.sospecial.util.IOUtil;
import kr.co.syviro.mobi.sospecial.util.ImageLoader;
import kr.co.syviro.mobi.sospecial.util.ResolutionUtils;
import kr.co.syviro.mobi.sospecial.util.http.HttpPostRequest;
import kr.co.syviro.mobi.sospecial.widget.LoveNodeCreator;
import kr.co.syviro.mobi.sospecial.widget.MultiDirectionSlidingDrawer;
import kr.co.syviro.mobi.sospecial.widget.NoWheelProgressDialog;
import kr.co.syviro.mobi.sospecial.xmpp.XmppBuddies;

import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the buttons built at runtime; those buttons carry the ID_* ids
 * below, and onClick switches on them.
 */
public class LoveDetailInfoActivity extends FragmentActivity implements OnClickListener {

	/**
	 * Ids given to runtime buttons in initCtrl and in the accept handler; onClick dispatches on
	 * them together with R.id.btn_back, so they must stay distinct from each other and from that
	 * resource id.
	 */
	private final static int ID_TALK = 100;
	private final static int ID_ACCEPT = 101;
	private final static int ID_DENY = 102;
	private final static int ID_CONNECT = 103;
	private final static int ID_LIKE = 104;

	/**
	 * Holds the activity itself; passed wherever a Context is needed, including from background
	 * threads.
	 */
	private Context mContext;

	/**
	 * Directory of cached vcard pictures; set in onCreate and later replaced by getMyProfileImage
	 * with a path under the internal cache directory.
	 */
	private File mCacheDir;
	/**
	 * Loads remote profile pictures into the node views and sub-image views, using the placeholder
	 * and 100dp size given in onCreate.
	 */
	private ImageLoader mDownloader;

	private SSDatabase mDatabase;
	private FriendHelper mFriendHelper;
	private SspApplication mApplication;
	private NoWheelProgressDialog mProgressDialog;
	private MultiDirectionSlidingDrawer mDrawer;
	private View mItemList;
	private LoveNodeCreator mNodeCreator;

	/**
	 * The "PICURL" intent extra, handed to LoveNodeCreator as the partner's picture in the default
	 * node layout.
	 */
	private String mPartnerUrl;
	private LinearLayout mButtonGroup;
	/**
	 * The "markEnable" extra; in the LoveMainAct mode the like button is added only when it equals
	 * "y", and it must be non-null in that mode.
	 */
	private String mMarkEnable;
	/**
	 * Request progress copied in createConnectedNodeView and set to 2 after a successful accept;
	 * the talk button does anything only when it is 2.
	 */
	private int mProgress;
	/**
	 * Visit and favorite counts filled from the FIND_RELATION reply in the hot-rank mode and shown
	 * by showRankRateView; mFavCnt is raised by one after each successful like.
	 */
	private int mVisitCnt;
	private int mFavCnt;

	// match rate
	private LinearLayout mLvMatchRate;
	private TextView mTvMatchRate;
	private ImageView mIvLocked;
	/**
	 * Match percentage text; shown as "<value>% Match", or filled from the server when the stored
	 * value's text is empty.
	 */
	private String mRateValue;

	// rank rate
	private RelativeLayout mRvRankRate;
	private TextView mTvViewby, mTvFavorite;
	private Button mBtnFavorite;
	/**
	 * Whether the current user has already favorited the partner, taken from the FIND_RELATION
	 * reply; decides the favorite button's look and whether it reacts to clicks.
	 */
	private boolean isPartnerFav = false;

	/**
	 * Profile text views keyed by their own view id, filled by setViewResourcesID and looked up by
	 * that id when the profile reply is rendered; mDetailInfo does the same for the detail
	 * section.
	 */
	private SparseArray<TextView> mBasicInfo = new SparseArray<TextView>();
	private SparseArray<TextView> mDetailInfo = new SparseArray<TextView>();

	/**
	 * Set per caller mode in initCtrl and then sent as userIdx by getSelectedPartnerInformation,
	 * so initCtrl must run first.
	 */
	private String mTargetId; // me or partner
	private String mFromClass;
	private LoveRequestInfo mRequestInfo;
	/**
	 * The five sub-image views; the i-th entry of the server's "additional" array is drawn into
	 * the i-th view.
	 */
	private ArrayList<ImageView> mIvSubImages = new ArrayList<ImageView>();
	/**
	 * URLs handed to the full-screen image viewer: the main profile URL first when it is
	 * non-empty, then each additional URL in order.
	 */
	private ArrayList<String> mSubImages = new ArrayList<String>();

	private ShopItemManager mShopItemManager;
	/**
	 * Key items loaded in onCreate; the popups read positions 0 to 3, so at least four key items
	 * are needed when a popup opens.
	 */
	private ArrayList<ShopItem> mKeyItems = new ArrayList<ShopItem>();

	/**
	 * The order is needed: the request must be read from the application before initCtrl uses it,
	 * and initCtrl sets mTargetId before the profile fetch sends it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.love_act_detail);

		mContext = this;
		mDatabase = SSDatabase.getInstance(mContext);
		mFriendHelper = FriendHelper.getFriendHelper(mContext);
		mApplication = (SspApplication) mContext.getApplicationContext();
		mRequestInfo = mApplication.getSelLoveRequestInfo();

		// Uses external storage when it is mounted and the app's internal cache directory
		// otherwise; the vcard subfolder is created if absent.
		String state = Environment.getExternalStorageState();
		File sdDir;
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			sdDir = Environment.getExternalStorageDirectory();
		} else {
			sdDir = getCacheDir();
		}
		mCacheDir = new File(sdDir, "SOspeCIAL/cache/img/vcard/");
		if (!mCacheDir.exists()) {
			mCacheDir.mkdirs();
		}
		// The loader uses the default profile drawable as placeholder and scales images to 100dp
		// converted to pixels.
		mDownloader = new ImageLoader(mContext, R.drawable.results_profilepic, ResolutionUtils.convertDipToPx(mContext, 100));

		mShopItemManager = ShopItemManager.getShopItemManager(mContext);
		mKeyItems = mShopItemManager.getLoveItemListFromType(LoveItemType.Key);

		// The dialog is shown before any request starts; every later request checks isShowing
		// before showing it again, so overlapping calls reuse this one dialog.
		mProgressDialog = NoWheelProgressDialog.show(mContext, "", "", true, true, null);

		// initCtrl needs the views from setContentView and the request info set above; it fixes
		// mTargetId for the next call.
		initCtrl();
		getSelectedPartnerInformation(mTargetId);
	}

	/**
	 * Registers for the connection-success broadcast only while the activity is in the foreground.
	 */
	@Override
	public void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction("kr.co.syviro.mobi.sospecial.action.LOVE_CONNECTION_SUCCEED");
		// Each registration here is matched by the unregister in onPause, so the receiver is never
		// registered twice across resume cycles.
		this.registerReceiver(mBroadcastReceiver, filter);
	}

	@Override
	public void onPause() {
		super.onPause();
		this.unregisterReceiver(mBroadcastReceiver);
	}

	/**
	 * Dismissing here keeps the dialog's window from staying attached after the activity ends
	 * while a request is still running.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mProgressDialog.isShowing())
			mProgressDialog.dismiss();
	}

	/**
	 * Reads the intent extras, clears the button row and, per caller mode, picks the target user,
	 * builds the node view, chooses the match or rank panel and adds the action buttons. The
	 * "FROM" extra must be set, since equals is called on it.
	 */
	private void initCtrl() {
		setViewResourcesID();
		setNavigationView();
		mFromClass = getIntent().getStringExtra("FROM");
		mPartnerUrl = getIntent().getStringExtra("PICURL");
		mMarkEnable = getIntent().getStringExtra("markEnable");
		// One margin of 10 converted by convertPxToDip, applied left and right to every button
		// added in this method.
		int margin = ResolutionUtils.convertPxToDip(mContext, 10);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.leftMargin = margin;
		params.rightMargin = margin;

		// Clears whatever the layout placed in the button row so only the buttons chosen below
		// appear.
		mButtonGroup.removeAllViews();

		// Caller is the main list: the target is the partner, the chain is drawn without rank
		// styling and the match rate is shown.
		if (mFromClass.equals(LoveMainAct.class.getName())) {
			mTargetId = mRequestInfo.getPartnerID();
			createDefaultNodeView(false);
			showMatchRateView();

			// connected user or not
			final ArrayList<NameValuePair> postParameter = new ArrayList<NameValuePair>();
			postParameter.add(new BasicNameValuePair("cmd", "FIND_RELATION"));
			postParameter.add(new BasicNameValuePair("seq", "123"));
			postParameter.add(new BasicNameValuePair("key", "abcdefsdg"));
			postParameter.add(new BasicNameValuePair("start_id", ConfigurationManager.USERJID));
			postParameter.add(new BasicNameValuePair("end_id", mRequestInfo.getPartnerID()));
			final HttpPostRequest httpPostRequest = new HttpPostRequest(mContext);

			if (!mProgressDialog.isShowing())
				mProgressDialog.show();
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// The reply must hold a boolean "RESULT"; only when it is true is
						// "available" read and the button row touched.
						JSONObject object = httpPostRequest.httpPostServerWithNameValuePair(SspConsts.TALK_DO, postParameter);
						boolean success = object.getBoolean("RESULT");
						if (success) {
							final boolean available = object.getBoolean("available");
							runOnUiThread(new Runnable() {
								public void run() {
									// When not available the button is still added but GONE, so it
									// takes no space and cannot be clicked.
									Button btnConnect = new Button(mContext);
									if (available) {
										btnConnect.setId(ID_CONNECT);
										btnConnect.setBackgroundResource(R.drawable.sel_love_sent_connectbtn);
										btnConnect.setVisibility(View.VISIBLE);
										btnConnect.setOnClickListener(LoveDetailInfoActivity.this);
									} else {
										btnConnect.setVisibility(View.GONE);
									}
									mButtonGroup.addView(btnConnect, params);
									if (mProgressDialog.isShowing())
										mProgressDialog.dismiss();
								}
							});
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();

			// The like button is added synchronously, before the relation reply arrives.
			if (mMarkEnable.equals("y")) {
				Button btnLike = new Button(mContext);
				btnLike.setId(ID_LIKE);
				btnLike.setBackgroundResource(R.drawable.sel_love_results_maybebtn);
				btnLike.setOnClickListener(this);
				mButtonGroup.addView(btnLike, params);
			}
			// Records one profile view for the partner on the server.
			sendVisitCount();
		} else if (mFromClass.equals(LoveSelectRequestActivity.class.getName())) {
			mTargetId = mRequestInfo.getStartID();
			createConnectedNodeView();
			showMatchRateView();

			// Progress 2 gets a talk button; any other progress gets accept and deny buttons, in
			// that order.
			if (mRequestInfo.getProgress() == 2) {
				Button connect = new Button(mContext);
				connect.setId(ID_TALK);
				connect.setBackgroundResource(R.drawable.sel_love_sent_talkbtn);
				connect.setOnClickListener(this);
				mButtonGroup.addView(connect, params);
			} else {
				Button btnAccept = new Button(mContext);
				Button btnDeny = new Button(mContext);
				btnAccept.setId(ID_ACCEPT);
				btnDeny.setId(ID_DENY);
				btnAccept.setBackgroundResource(R.drawable.sel_love_received_acceptbtn);
				btnDeny.setBackgroundResource(R.drawable.sel_love_received_blockbtn);
				btnAccept.setOnClickListener(this);
				btnDeny.setOnClickListener(this);
				mButtonGroup.addView(btnAccept, params);
				mButtonGroup.addView(btnDeny, params);
			}
		} else if (mFromClass.equals(LoveSentRequestFragment.class.getName())) {
			mTargetId = mRequestInfo.getPartnerID();
			createDefaultNodeView(false);
			showMatchRateView();

			Button btnConnect = new Button(mContext);
			btnConnect.setId(ID_CONNECT);
			btnConnect.setBackgroundResource(R.drawable.sel_love_sent_connectbtn);
			btnConnect.setOnClickListener(this);
			mButtonGroup.addView(btnConnect, params);
		} else if (mFromClass.equals(LoveHotRankTabActivity.class.getName())) {
			mTargetId = mRequestInfo.getPartnerID();
			mPartnerUrl = getIntent().getStringExtra("PICURL");
			final ArrayList<NameValuePair> postParameter = new ArrayList<NameValuePair>();
			postParameter.add(new BasicNameValuePair("cmd", "FIND_RELATION"));
			postParameter.add(new BasicNameValuePair("seq", "123"));
			postParameter.add(new BasicNameValuePair("key", "abcdefsdg"));
			postParameter.add(new BasicNameValuePair("start_id", ConfigurationManager.USERJID));
			postParameter.add(new BasicNameValuePair("end_id", mRequestInfo.getPartnerID()));
			final HttpPostRequest httpPostRequest = new HttpPostRequest(mContext);

			if (!mProgressDialog.isShowing())
				mProgressDialog.show();
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						JSONObject object = httpPostRequest.httpPostServerWithNameValuePair(SspConsts.TALK_DO, postParameter);
						boolean success = object.getBoolean("RESULT");
						if (success) {
							final boolean available = object.getBoolean("available");
							// These fields are written on the worker thread and read by
							// showRankRateView inside the UI runnable below, which runs after they
							// are set.
							mVisitCnt = object.getInt("visited_count");
							mFavCnt = object.getInt("favorite_count");
							isPartnerFav = object.getBoolean("favorite");

							// "total_depth" arrives as a string and is parsed to int before being
							// stored on the shared request info, which createDefaultNodeView then
							// reads.
							int totalDepth = Integer.valueOf(object.getString("total_depth"));
							mRequestInfo.setTotalDepth(totalDepth);

							runOnUiThread(new Runnable() {
								public void run() {
									// When the ranked entry is the current user, the own-profile
									// panel replaces the chain view.
									if (ConfigurationManager.USERJID.equals(mRequestInfo.getPartnerID())) {
										// my view
										((LinearLayout) findViewById(R.id.lv_love_myprofile)).setVisibility(View.VISIBLE);
										((RelativeLayout) findViewById(R.id.rv_love_connview)).setVisibility(View.GONE);

										ImageView profile = (ImageView) findViewById(R.id.img_profile);
										// The own picture is read from the cached file named after
										// the user id at 110dp and shown rounded if it decodes.
										File file = new File(mCacheDir, ConfigurationManager.USERJID);
										Bitmap thumb = IOUtil.decodeFile(file, ResolutionUtils.convertDipToPx(mContext, 110));
										if (thumb != null) {
											Bitmap bitmap = SspTools.roundGivenBitmapImage(mContext, thumb);
											profile.setImageBitmap(bitmap);
										}

										LinearLayout services = (LinearLayout) findViewById(R.id.lv_service);
										LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
										param.setMargins(0, 0, 5, 0);
										ImageView ivTalk = new ImageView(mContext);
										// The talk service icon is always added; the love icon
										// only when SspTools reports the user as a love user.
										ivTalk.setImageResource(SspConsts.FRIEND_SERVICE_ICON[0]);
										ivTalk.setLayoutParams(param);
										services.addView(ivTalk);

										if (SspTools.isLoveUser(mContext)) {
											ImageView ivLove = new ImageView(mContext);
											ivLove.setImageResource(SspConsts.FRIEND_SERVICE_ICON[1]);
											ivLove.setLayoutParams(param);
											services.addView(ivLove);
										}

										TextView userId = (TextView) findViewById(R.id.txt_id);
										userId.setText(ConfigurationManager.USERJID);

										TextView userPhone = (TextView) findViewById(R.id.txt_phoneNumber);
										userPhone.setText(ConfigurationManager.INTERNATIONAL_USERPHONE);
										showRankRateView();
									} else { // hall of fame user's info view
										// For another user the rank panel is shown and the chain
										// is drawn in rank style; the depth stored above decides
										// where the partner's image sits.
										showRankRateView();
										createDefaultNodeView(true);

										if (mProgressDialog.isShowing())
											mProgressDialog.dismiss();

										// This connect button has no id and uses its own listener,
										// so it goes through the "hot" item check instead of the
										// ID_CONNECT path.
										Button btnConnect = new Button(mContext);
										if (available) {
											btnConnect.setVisibility(View.VISIBLE);
											btnConnect.setBackgroundResource(R.drawable.sel_love_sent_connectbtn);
											btnConnect.setOnClickListener(new OnClickListener() {

												@Override
												public void onClick(View v) {
													onHotConnectButtonClicked();
												}
											});
										} else {
											btnConnect.setVisibility(View.GONE);
										}
										mButtonGroup.addView(btnConnect, params);
									}
								}
							});
						}
					} catch (ConnectTimeoutException e) {
						SspService.displayToast(mContext.getString(R.string.no_network), null, false);
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}).start();
		} else if (mFromClass.equals(LoveBookmarkActivity.class.getName())) {
			mTargetId = mRequestInfo.getPartnerID();
			createDefaultNodeView(false);
			showMatchRateView();

			Button btnConnect = new Button(mContext);
			btnConnect.setId(ID_CONNECT);
			btnConnect.setBackgroundResource(R.drawable.sel_love_sent_connectbtn);
			btnConnect.setOnClickListener(this);
			mButtonGroup.addView(btnConnect, params);
		}
	}

	/**
	 * Sets the title image and back button look and hides the buddy button, which this screen does
	 * not use.
	 */
	private void setNavigationView() {
		ImageView imgTitle = (ImageView) findViewById(R.id.img_title);
		imgTitle.setBackgroundResource(R.drawable.results_navbar_details);

		Button btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setBackgroundResource(R.drawable.sel_love_backbtn);

		Button btnBuddy = (Button) findViewById(R.id.btn_showBuddy);
		btnBuddy.setVisibility(View.GONE);
	}

	/**
	 * Simply ends this activity.
	 */
	@Override
	public void onBackPressed() {
		finish();
	}

	/**
	 * Called from setContentView, so mDrawer is already found when onCreate reaches initCtrl.
	 */
	@Override
	public void onContentChanged() {
		super.onContentChanged();
		mDrawer = (MultiDirectionSlidingDrawer) findViewById(R.id.drawer);
	}

	/**
	 * Toggles the item drawer: when closed it rebuilds the owned-item strip and opens it, when
	 * open it closes and hides it.
	 */
	public void onItemListViewClicked(View v) {
		if (!mDrawer.isOpened()) {
			LayoutInflater inflater = getLayoutInflater();

			LinearLayout content = (LinearLayout) mItemList.findViewById(R.id.lv_itemlist);
			content.setOrientation(LinearLayout.HORIZONTAL);

			TextView tvGold = (TextView) mItemList.findViewById(R.id.tv_gold);
			// Shows the total gold held, as reported by ShopItemManager.
			tvGold.setText(String.valueOf(ShopItemManager.getTotalGold()));

			Button btnShop = (Button) mItemList.findViewById(R.id.btn_shop);
			btnShop.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					startActivity(new Intent(mContext, ShopMainActivity.class));
				}
			});

			// Each item tile gets 10 (converted by convertPxToDip) on its left and right.
			int width = ResolutionUtils.convertPxToDip(mContext, 10);
			LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.setMargins(width, 0, width, 0);

			// Items are listed in the fixed order Key, Cube, Mission, Spy.
			ArrayList<ShopItem> totalItems = new ArrayList<ShopItem>();
			totalItems.addAll(mShopItemManager.getLoveItemListFromType(LoveItemType.Key));
			totalItems.addAll(mShopItemManager.getLoveItemListFromType(LoveItemType.Cube));
			totalItems.addAll(mShopItemManager.getLoveItemListFromType(LoveItemType.Mission));
			totalItems.addAll(mShopItemManager.getLoveItemListFromType(LoveItemType.Spy));

			// Clears the strip first so reopening the drawer does not add the tiles twice.
			content.removeAllViews();

			// End caps frame the strip: direction 0 adds the left cap before the tiles, 1 the
			// right cap after them.
			addListEndImage(content, 0);
			for (int i = 0; i < totalItems.size(); i++) {
				ShopItem item = totalItems.get(i);
				String itemName = item.getItemName();
				int itemNumber = item.getItemNumber();
				int itemImage = item.getItemImage();

				View view = inflater.inflate(R.layout.love_view_have_item, null);
				view.setLayoutParams(params);

				LinearLayout lvRoot = (LinearLayout) view.findViewById(R.id.lv_itemRoot);
				TextView tvItemName = (TextView) view.findViewById(R.id.tv_item_name);
				TextView tvItemNumber = (TextView) view.findViewById(R.id.tv_item_number);

				lvRoot.setBackgroundResource(itemImage);
				tvItemName.setText(itemName);
				// Each tile shows the item's own background image, its name and its count
				// formatted by shop_item_count.
				tvItemNumber.setText(mContext.getString(R.string.shop_item_count, itemNumber));

				content.addView(view);
			}
			addListEndImage(content, 1);
			mItemList.setVisibility(View.VISIBLE);
			mDrawer.setVisibility(View.VISIBLE);
			mDrawer.animateOpen();
		} else {
			mDrawer.animateClose();
			mDrawer.setVisibility(View.GONE);
		}
	}

	/**
	 * Checks the "hot" item rule on the server: "item_use" opens the two-key popup,
	 * "item_continue" goes straight to the connect screen with an empty item type, and any other
	 * result does nothing.
	 */
	private void onHotConnectButtonClicked() {
		ArrayList<NameValuePair> postParameter = new ArrayList<NameValuePair>();
		postParameter.add(new BasicNameValuePair("cmd", "check_item"));
		postParameter.add(new BasicNameValuePair("userIdx", ConfigurationManager.USERJID));
		postParameter.add(new BasicNameValuePair("func", "hot"));
		final HttpPostRequest httpPostRequest = new HttpPostRequest(mContext);
		if (!mProgressDialog.isShowing())
			mProgressDialog.show();
		new Thread(new Runnable() {
			public void run() {
				try {
					JSONObject results = httpPostRequest.httpPostServerWithNameValuePair(SspConsts.LOVE_DO, postParameter);
					if (results != null) {
						String result = results.getString("result");
						if (result.equals("item_use")) {
							runOnUiThread(new Runnable() {
								public void run() {
									show2KeyPopup();
								}
							});
						} else if (result.equals("item_continue")) {
							connectFriend("");
						}
					}
				} catch (ConnectTimeoutException e) {
					SspService.displayToast(mContext.getString(R.string.no_network), null, false);
					e.printStackTrace();
				} catch (JSONException e) {
				}
				// Runs after the try block whatever its outcome, so the dialog is dismissed on
				// success, on timeout and on JSON errors.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mProgressDialog.isShowing())
							mProgressDialog.dismiss();
					}
				});
			}
		}).start();
	}

	/**
	 * Adds a decorative end cap; direction 0 gives it a left margin, any other value a right
	 * margin, each 10 converted by convertPxToDip.
	 */
	private void addListEndImage(LinearLayout view, int direction) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		if (direction == 0)
			params.setMargins(ResolutionUtils.convertPxToDip(mContext, 10), 0, 0, 0); // left
		else
			params.setMargins(0, 0, ResolutionUtils.convertPxToDip(mContext, 10), 0); // right
		LinearLayout dropdownEnd = new LinearLayout(mContext);
		dropdownEnd.setBackgroundResource(R.drawable.shop_dropdown_end);
		dropdownEnd.setLayoutParams(params);
		view.addView(dropdownEnd);
	}

	/** Match Rate View */
	private void showMatchRateView() {
		// The lock icon is hidden when the user's position in the chain is above 0 and shown when
		// it is 0 or less.
		int mIdx = mRequestInfo.getUserPos();
		if (mIdx > 0)
			mIvLocked.setVisibility(View.INVISIBLE);
		else
			mIvLocked.setVisibility(View.VISIBLE);

		mLvMatchRate.setVisibility(View.VISIBLE);
		mRvRankRate.setVisibility(View.INVISIBLE);

		// When the stored rate's text is empty, the value is fetched from the server instead of
		// shown directly.
		mRateValue = String.valueOf(mRequestInfo.getMatchRate());
		if (!TextUtils.isEmpty(mRateValue))
			mTvMatchRate.setText(mRateValue + "% Match");
		else
			getMatchRateFromServer();
	}

	/**
	 * Fetches RETRIEVE_MATCH for the request's start and partner ids and writes "RATE_VALUE" into
	 * mRateValue when "RESULT" is true.
	 */
	private void getMatchRateFromServer() {
		final ArrayList<NameValuePair> postParameter = new ArrayList<NameValuePair>();
		postParameter.add(new BasicNameValuePair("cmd", "RETRIEVE_MATCH"));
		postParameter.add(new BasicNameValuePair("key", "123"));
		postParameter.add(new BasicNameValuePair("seq", "123"));
		postParameter.add(new BasicNameValuePair("start_id", mRequestInfo.getStartID()));
		postParameter.add(new BasicNameValuePair("end_id", mRequestInfo.getPartnerID()));
		final HttpPostRequest httpPostRequest = new HttpPostRequest(mContext);
		if (!mProgressDialog.isShowing())
			mProgressDialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject object = httpPostRequest.httpPostServerWithNameValuePair(SspConsts.TALK_DO, postParameter);
					boolean result = object.getBoolean("RESULT");
					if (result) {
						mRateValue = String.valueOf(object.getInt("RATE_VALUE"));
					}
				} catch (ConnectTimeoutException e) {
					SspService.displayToast(mContext.getString(R.string.no_network), null, false);
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The label is set after every attempt, so on failure it shows whatever mRateValue
				// held before.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mTvMatchRate.setText(mRateValue + "% Match");
						if (mProgressDialog.isShowing())
							mProgressDialog.dismiss();
					}
				});
			}
		}).start();
	}

	/** Rank Rate View */
	private void showRankRateView() {
		// Hides the match panel and shows the rank panel with the visit and favorite counts, which
		// must already be set.
		mLvMatchRate.setVisibility(View.GONE);
		mRvRankRate.setVisibility(View.VISIBLE);
		mTvViewby = (TextView) findViewById(R.id.tv_info_viewby);
		mTvFavorite = (TextView) findViewById(R.id.tv_info_fav);

		mBtnFavorite = (Button) findViewById(R.id.btn_info_fav);
		// The favorite button reacts only when the partner is not already favorited and is not the
		// current user; a click switches its image and sends a like. In every other case it just
		// shows hot_favbtn.
		if (!isPartnerFav) {
			if (!ConfigurationManager.USERJID.equals(mRequestInfo.getPartnerID())) {
				mBtnFavorite.setBackgroundResource(R.drawable.hot_favbtn_done);
				mBtnFavorite.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						mBtnFavorite.setBackgroundResource(R.drawable.hot_favbtn);
						sendFavoriteCount();
					}
				});
			} else
				mBtnFavorite.setBackgroundResource(R.drawable.hot_favbtn);
		} else
			mBtnFavorite.setBackgroundResource(R.drawable.hot_favbtn);

		// Counts are shown as plain numbers, e.g. 12 visits and 3 favorites become "12" and "3".
		mTvViewby.setText(String.valueOf(mVisitCnt));
		mTvFavorite.setText(String.valueOf(mFavCnt));
	}

	/** create node view */
	private void createDefaultNodeView(boolean isRankUser) {
		int totalDepth = mRequestInfo.getTotalDepth();
		View nodes = findViewById(R.id.view_nodes);
		mNodeCreator = new LoveNodeCreator(mContext, nodes, mRequestInfo.getPartnerID(), totalDepth);
		mNodeCreator.setDefaultNode(isRankUser, getMyProfileImage(), mPartnerUrl);

		ImageView ivPartner = null;
		// The partner's image sits at the index equal to the total depth, or at 3 when the depth
		// is 0; e.g. depth 2 uses index 2.
		if (totalDepth == 0)
			ivPartner = mNodeCreator.getImageViewAtPosition(3);
		else
			ivPartner = mNodeCreator.getImageViewAtPosition(totalDepth);
		// Clicking the partner's node opens the image viewer at index 0, the main profile picture.
		ivPartner.setOnClickListener(new OnProfileImageClicked(0));
	}

	/**
	 * Decodes the cached picture named after the current user id at 50dp from the internal cache
	 * folder, and keeps that folder in mCacheDir; returns whatever decodeFile gives.
	 */
	private Bitmap getMyProfileImage() {
		mCacheDir = new File(mContext.getCacheDir(), "SOspeCIAL/cache/img/vcard/");
		File file = new File(mCacheDir, ConfigurationManager.USERJID);
		Bitmap myPic = IOUtil.decodeFile(file, ResolutionUtils.convertDipToPx(mContext, 50));
		return myPic;
	}

	/**
	 * Labels a node with the buddy's username when the id is in the buddy list, or with the
	 * anonymous form from SspTools otherwise, then makes the label visible.
	 */
	public void setUserIDAtTextView(LoveNodeCreator nodeCreator, String userjid, int pos) {
		FriendHelper friendHelper = FriendHelper.getFriendHelper(mContext);
		TextView tvUserid = nodeCreator.getTextViewAtPosition(pos);
		if (friendHelper.containsBuddy(userjid)) {
			tvUserid.setText(mFriendHelper.getUsername(userjid));
		} else {
			SspTools.setUserIdToAnonymous(mContext, userjid, nodeCreator.getTextViewAtPosition(pos));
		}
		tvUserid.setVisibility(View.VISIBLE);
	}

	/**
	 * Draws the chain for a received request: the user's own node at position getUserPos, the node
	 * just before it, and the further node chosen by depth and position.
	 */
	private void createConnectedNodeView() {
		mIvLocked.setVisibility(View.INVISIBLE);

		View nodeView = findViewById(R.id.view_nodes);
		LoveNodeCreator nodeCreator = new LoveNodeCreator(mContext, nodeView, mRequestInfo.getPartnerID(), mRequestInfo.getTotalDepth());
		nodeCreator.createConnectedNode(mRequestInfo.getProgress(), mRequestInfo.getCurrentDepth());

		SparseArray<LoveRequestNode> mRequestNodes = mRequestInfo.getNodes();
		int mIndex = mRequestInfo.getUserPos();
		// The user's own node status; in a depth-3 chain at position 1 the next node is drawn only
		// when it is 1.
		int status = mRequestNodes.get(mIndex).getStatus();

		// Stored for the talk button, which acts only when the progress is 2.
		mProgress = mRequestInfo.getProgress();
		nodeCreator.getImageViewAtPosition(mIndex).setImageBitmap(getMyProfileImage());
		nodeCreator.getImageBackgroundViewAtPosition(mIndex).setVisibility(View.VISIBLE);
		nodeCreator.getTextViewAtPosition(mIndex).setText(R.string.me);
		// The preceding node is always filled, so the user position must be at least 1 for the
		// node lookup to succeed.
		setNodeViewInformation(mIndex - 1, nodeCreator, mRequestNodes.get(mIndex - 1));

		int totalDepth = mRequestInfo.getTotalDepth();
		// Depth 2: at position 1 the end node (index 2) is shown, at position 2 the start node
		// (index 0).
		if (totalDepth == 2) {
			switch (mIndex) {
			case 1:
				setNodeViewInformation(totalDepth, nodeCreator, mRequestNodes.get(totalDepth));
				break;
			case 2:
				setNodeViewInformation(0, nodeCreator, mRequestNodes.get(0));
				break;
			}
		} else if (totalDepth == 3) {
			switch (mIndex) {
			case 1:
				if (status == 1)
					setNodeViewInformation(mIndex + 1, nodeCreator, mRequestNodes.get(mIndex + 1));
				break;
			case 2:
				setNodeViewInformation(totalDepth, nodeCreator, mRequestNodes.get(totalDepth));
				break;
			case 3:
				setNodeViewInformation(0, nodeCreator, mRequestNodes.get(0));
				break;
			}
		}
	}

	/**
	 * Fills one node: its picture through the loader, its frame made visible and its name label.
	 */
	private void setNodeViewInformation(int idx, LoveNodeCreator nodeCreator, LoveRequestNode node) {
		mDownloader.displayImage(SspTools.getSspProfileImageUrl(node.getUrl(), true), nodeCreator.getImageViewAtPosition(idx));
		nodeCreator.getImageBackgroundViewAtPosition(idx).setVisibility(View.VISIBLE);
		setUserIDAtTextView(nodeCreator, node.getUserId(), idx);
	}

	/** Send View count & Favorite count to server */
	private void sendVisitCount() {
		boolean isNetworkConnected = SspTools.getNetWorkCondition(mContext);
		if (isNetworkConnected) {
			final ArrayList<NameValuePair> param = new ArrayList<NameValuePair>();
			param.add(new BasicNameValuePair("cmd", "view_count"));
			param.add(new BasicNameValuePair("userIdx", mRequestInfo.getPartnerID()));
			if (!mProgressDialog.isShowing())
				mProgressDialog.show();
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						HttpPostRequest httpPostRequest = new HttpPostRequest(mContext);
						JSONObject object = httpPostRequest.httpPostServerWithNameValuePair(SspConsts.LOVE_DO, param);
						if (object != null) {
							String result = object.getString("result");
							if (result.equals("result_fail"))
								Log.e("CMD : VIEW_COUNT; LoveDetailInfoActivity", "result failed.");
						}
					} catch (ConnectTimeoutException e) {
						SspService.displayToast(mContext.getString(R.string.no_network), null, false);
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (mProgressDialog.isShowing())
								mProgressDialog.dismiss();
						}
					});
				}
			}).start();
		}
	}

	/**
	 * Posts a like from the current user to the partner; on any reply other than "result_fail" the
	 * favorite count is raised on the UI thread.
	 */
	private void sendFavoriteCount() {
		boolean isNetworkConnected = SspTools.getNetWorkCondition(mContext);
		if (isNetworkConnected) {
			final ArrayList<NameValuePair> postParameter = new ArrayList<NameValuePair>();
			postParameter.add(new BasicNameValuePair("cmd", "like"));
			postParameter.add(new BasicNameValuePair("userIdx", ConfigurationManager.USERJID));
			postParameter.add(new BasicNameValuePair("friendIdx", mRequestInfo.getPartnerID()));
			if (!mProgressDialog.isShowing())
				mProgressDialog.show();
			new Thread(new Runnable() {
				@Override
				public void run() {
					HttpPostRequest httpPostRequest = new HttpPostRequest(mContext);
					try {
						JSONObject object = httpPostRequest.httpPostServerWithNameValuePair(SspConsts.LOVE_DO, postParameter);
						if (object != null) {
							String result = object.getString("result");
							if (result.equals("result_fail")) {
								Log.e("SOspeCIAL", "CMD : LIKE; LoveDetailInfoActivity : result failed.");
							} else {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// Pre-increment so the shown value is the new count: with
										// 4 favorites the label becomes "5".
										mTvFavorite.setText(String.valueOf(++mFavCnt));
									}
								});
							}
						}
					} catch (ConnectTimeoutException e) {
						SspService.displayToast(mContext.getString(R.string.no_network), null, false);
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (mProgressDialog.isShowing())
								mProgressDialog.dismiss();
						}
					});
				}
			}).start();
		}
	}

	/**
	 * Posts MARK_REGIST with the chain depth and partner id and reports the outcome in a dialog;
	 * no progress dialog is shown for this call.
	 */
	private void sendLikeRequest() {
		final ArrayList<NameValuePair> postParameter = new ArrayList<NameValuePair>();
		postParameter.add(new BasicNameValuePair("cmd", "MARK_REGIST"));
		postParameter.add(new BasicNameValuePair("seq", "123"));
		postParameter.add(new BasicNameValuePair("key", "abcdefsdg"));
		postParameter.add(new BasicNameValuePair("id", ConfigurationManager.USERJID));
		postParameter.add(new BasicNameValuePair("total_depth", String.valueOf(mRequestInfo.getTotalDepth())));
		postParameter.add(new BasicNameValuePair("opposite_id", mRequestInfo.getPartnerID()));

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpPostRequest httpPostRequest = new HttpPostRequest(mContext);
					JSONObject object = httpPostRequest.httpPostServerWithNameValuePair(SspConsts.TALK_DO, postParameter);
					// The dialog appears for both outcomes, and its OK button returns to the main
					// list either way.
					if (object != null) {
						final boolean success = object.getBoolean("RESULT");
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								String dialogMsg;
								if (success)
									dialogMsg = getString(R.string.dialog_receive_like);
								else
									dialogMsg = getString(R.string.unknown_error);
								AlertDialog dialog = new AlertDialog.Builder(mContext).setMessage(dialogMsg).setCancelable(true)
										.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												dialog.dismiss();
												Intent intent = new Intent(mContext, LoveMainAct.class);
												// CLEAR_TOP with SINGLE_TOP brings back an existing
												// main-list instance and removes the activities
												// above it, handing it the partner id.
												intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
												intent.putExtra("PARTNERID", mRequestInfo.getPartnerID());
												startActivity(intent);
											}
										}).create();
								dialog.show();
							}
						});
					}
				} catch (ConnectTimeoutException e) {
					SspService.displayToast(mContext.getString(R.string.no_network), null, false);
					e.printStackTrace();
				} catch (JSONException e) {
				}
			}
		}).start();
	}

	/** Opens the partner's profile images */
	class OnProfileImageClicked implements OnClickListener {
		private int mIndex = 0;

		public OnProfileImageClicked(int idx) {
			mIndex = idx;
		}

		@Override
		public void onClick(View v) {

			// Nothing opens for the user's own entry or while no picture URL has been loaded.
			if (!ConfigurationManager.USERJID.equals(mRequestInfo.getPartnerID()) && mSubImages != null && mSubImages.size() > 0) {
				Intent intent = new Intent(mContext, LoveProfileImageActivity.class);
				intent.putExtra("userid", mRequestInfo.getPartnerID());
				intent.putExtra("imageurls", mSubImages);
				intent.putExtra("index", mIndex);
				startActivity(intent);
			}
		}
	}

	/** Partner Information */
	private void getSelectedPartnerInformation(String userid) {
		boolean isNetworkConnected = SspTools.getNetWorkCondition(mContext);
		if (isNetworkConnected) {
			final ArrayList<NameValuePair> postParameter = new ArrayList<NameValuePair>();
			postParameter.add(new BasicNameValuePair("cmd", "get_basic_info"));
			postParameter.add(new BasicNameValuePair("userIdx", userid));
			postParameter.add(new BasicNameValuePair("iso3language", Locale.getDefault().getISO3Language()));
			if (!mProgressDialog.isShowing())
				mProgressDialog.show();
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						HttpPostRequest httpPostRequest = new HttpPostRequest(mContext);
						JSONObject object = httpPostRequest.httpPostServerWithNameValuePair(SspConsts.LOVE_DO, postParameter);
						if (object != null) {
							// "result_ok" renders the profile; "error_no_such_user" shows an
							// alert; any other result leaves the screen as is.
							String result = object.getString("result");
							if (result.equals("result_ok")) {
								JSONObject response = object.getJSONObject("response");
								final String profile = response.getString("profile");

								// "additional" is a JSON array carried as a string, so it is
								// parsed a second time into a JSONArray.
								final JSONArray subImages = new JSONArray(response.getString("additional"));
								if (subImages != null) {
									// The list is cleared on the worker thread and refilled on the
									// UI thread, so the viewer sees it empty until the runnable
									// runs.
									mSubImages.clear();
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											if (!TextUtils.isEmpty(profile))
												mSubImages.add(profile);

											for (int i = 0; i < subImages.length(); i++) {
												try {
													String url = subImages.getString(i);
													mSubImages.add(url);
													// The i-th URL is drawn into the i-th of the five
													// sub-image views registered in setViewResourcesID.
													mDownloader.displayImage(SspTools.getSspProfileImageUrl(url, true), mIvSubImages.get(i));
												} catch (JSONException e) {
													e.printStackTrace();
												}
											}
										}
									});
								}

								// Jackson maps the response object into a map; the (Object) casts
								// below make String.valueOf take whatever type a value has, and a
								// missing key yields the text "null".
								ObjectMapper objectMapper = new ObjectMapper();
								final HashMap<String, String> data = objectMapper.readValue(response.toString(), HashMap.class);
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										int genderIdx, job, blood, eduLevel, car, house, smoke, drink, religion;
										String gender, age, height, addr, jobDesc;
										// Gender code 1 shows the male label and any other value
										// the female label.
										genderIdx = Integer.valueOf(data.get("gender"));
										if (genderIdx == 1)
											gender = getString(R.string.male);
										else
											gender = getString(R.string.female);
										TextView tvGender = mBasicInfo.get(R.id.tv_info_sex);
										tvGender.setText(gender);

										age = String.valueOf((Object) data.get("age"));
										TextView tvAge = mBasicInfo.get(R.id.tv_info_age);
										tvAge.setText(getString(R.string.detail_age_unit, age));

										height = String.valueOf((Object) data.get("height"));
										TextView tvHeight = mBasicInfo.get(R.id.tv_info_height);
										tvHeight.setText(getString(R.string.detail_height_unit, height));

										String weight = String.valueOf((Object) data.get("weight"));
										TextView tvWeight = mBasicInfo.get(R.id.tv_info_weight);
										// The weight text comes from LoveConsts using both height
										// and weight strings.
										tvWeight.setText(LoveConsts.getWeightWord(mContext, height, weight));

										addr = String.valueOf((Object) data.get("address"));
										TextView tvAddr = mBasicInfo.get(R.id.tv_info_region);
										tvAddr.setText(addr);

										jobDesc = String.valueOf((Object) data.get("jobDesc"));
										TextView tvJob = mBasicInfo.get(R.id.tv_info_job);
										// A free job description is shown in its own color;
										// otherwise the numeric "job" code indexes the job list.
										if (TextUtils.isEmpty(jobDesc)) {
											ArrayList<String> jobs = LoveConsts.getJobs(mContext);
											job = Integer.valueOf(data.get("job"));
											tvJob.setTextColor(Color.BLACK);
											tvJob.setText(jobs.get(job));
										} else {
											tvJob.setTextColor(Color.parseColor("#7b0046"));
											tvJob.setText(jobDesc);
										}

										// The blood type code indexes the love_info_blood string
										// array directly.
										blood = Integer.valueOf(data.get("bloodType"));
										String[] bloods = getResources().getStringArray(R.array.love_info_blood);
										TextView tvBlood = mBasicInfo.get(R.id.tv_info_blood);
										tvBlood.setText(bloods[blood]);

										TextView tvAcademic = mDetailInfo.get(R.id.tv_detail_academic);
										String eduDesc = String.valueOf((Object) data.get("educationDesc"));
										// With no free description, level 0 shows the private
										// label in grey; a level n above 0 uses academics entry
										// n-1, plus stage entry m-1 when the stage m is above 0.
										// E.g. level 2, stage 3 gives academics.get(1) + " " +
										// eduStage[2].
										if (TextUtils.isEmpty(eduDesc)) {
											eduLevel = Integer.valueOf(data.get("educationLv"));
											String academic;
											if (eduLevel > 0) {
												ArrayList<String> academics = LoveConsts.getAcademics(mContext);
												academic = academics.get(eduLevel - 1);
												int eduGrad = Integer.valueOf(data.get("educationStage"));
												if (eduGrad > 0) {
													String[] eduStage = getResources().getStringArray(R.array.love_info_edu_stage);
													academic += " " + eduStage[eduGrad - 1];
												}
												tvAcademic.setTextColor(Color.BLACK);
											} else {
												tvAcademic.setTextColor(Color.parseColor("#959595"));
												academic = getString(R.string.private_info);
											}
											tvAcademic.setText(academic);
										} else {
											tvAcademic.setTextColor(Color.parseColor("#7b0046"));
											tvAcademic.setText(eduDesc);
										}

										TextView tvIncome = mBasicInfo.get(R.id.tv_info_revenue);
										String incomeStr = String.valueOf((Object) data.get("annualIncome"));
										// Income codes: "0" shows the private label, "1" and "2"
										// show the under_1500 and over_1500 labels, and any other
										// value is put into the revenue unit string, e.g. "3000"
										// becomes detail_revenue_unit formatted with "3000".
										if (incomeStr.equals("0")) {
											tvIncome.setTextColor(Color.parseColor("#959595"));
											tvIncome.setText(R.string.private_info);
										} else if (incomeStr.equals("1")) {
											tvIncome.setTextColor(Color.BLACK);
											tvIncome.setText(R.string.under_1500);
										} else if (incomeStr.equals("2")) {
											tvIncome.setTextColor(Color.BLACK);
											tvIncome.setText(R.string.over_1500);
										} else {
											tvIncome.setTextColor(Color.BLACK);
											tvIncome.setText(getString(R.string.detail_revenue_unit, incomeStr));
										}

										String houseDesc = String.valueOf((Object) data.get("houseDesc"));
										TextView tvHouse = mDetailInfo.get(R.id.tv_detail_house);
										house = Integer.valueOf(data.get("house"));
										// House code 0 shows the description, or the grey private
										// label with no icon when it is empty; 1 adds the house
										// icon, 2 the none icon, each before the description;
										// other codes leave the view unchanged.
										if (house == 0) {
											if (TextUtils.isEmpty(houseDesc)) {
												tvHouse.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
												tvHouse.setTextColor(Color.parseColor("#959595"));
												tvHouse.setText(R.string.private_info);
											} else
												tvHouse.setText(houseDesc);
										} else if (house == 1) {
											Drawable houseImg = getResources().getDrawable(R.drawable.results_houseicon);
											tvHouse.setCompoundDrawablesWithIntrinsicBounds(houseImg, null, null, null);
											tvHouse.setCompoundDrawablePadding(10);
											tvHouse.setText(houseDesc);
										} else if (house == 2) {
											Drawable houseImg = getResources().getDrawable(R.drawable.results_noneicon);
											tvHouse.setCompoundDrawablesWithIntrinsicBounds(houseImg, null, null, null);
											tvHouse.setCompoundDrawablePadding(10);
											tvHouse.setText(houseDesc);
										}

										// Car uses the same three-way pattern as house, with the
										// car icon for 1.
										String carDesc = String.valueOf((Object) data.get("carDesc"));
										TextView tvCar = mDetailInfo.get(R.id.tv_detail_car);
										car = Integer.valueOf(data.get("car"));
										if (car == 0) {
											if (TextUtils.isEmpty(carDesc)) {
												tvCar.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
												tvCar.setTextColor(Color.parseColor("#959595"));
												tvCar.setText(R.string.private_info);
											} else
												tvCar.setText(carDesc);
										} else if (car == 1) {
											Drawable carImg = getResources().getDrawable(R.drawable.results_caricon);
											tvCar.setCompoundDrawablesWithIntrinsicBounds(carImg, null, null, null);
											tvCar.setCompoundDrawablePadding(10);
											tvCar.setText(carDesc);
										} else if (car == 2) {
											Drawable carImg = getResources().getDrawable(R.drawable.results_noneicon);
											tvCar.setCompoundDrawablesWithIntrinsicBounds(carImg, null, null, null);
											tvCar.setCompoundDrawablePadding(10);
											tvCar.setText(carDesc);
										}

										// Smoking uses the same pattern, with the smoke icon for
										// 1.
										String smokeDesc = String.valueOf((Object) data.get("cigaretteDesc"));
										TextView tvSmoke = mDetailInfo.get(R.id.tv_detail_smoke);
										smoke = Integer.valueOf(data.get("cigarette"));
										if (smoke == 0) {
											if (TextUtils.isEmpty(smokeDesc)) {
												tvSmoke.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
												tvSmoke.setTextColor(Color.parseColor("#959595"));
												tvSmoke.setText(R.string.private_info);
											} else
												tvSmoke.setText(smokeDesc);
										} else if (smoke == 1) {
											Drawable smokeImg = getResources().getDrawable(R.drawable.results_smokeicon);
											tvSmoke.setCompoundDrawablesWithIntrinsicBounds(smokeImg, null, null, null);
											tvSmoke.setCompoundDrawablePadding(10);
											tvSmoke.setText(smokeDesc);
										} else if (smoke == 2) {
											Drawable smokeImg = getResources().getDrawable(R.drawable.results_noneicon);
											tvSmoke.setCompoundDrawablesWithIntrinsicBounds(smokeImg, null, null, null);
											tvSmoke.setCompoundDrawablePadding(10);
											tvSmoke.setText(smokeDesc);
										}

										// Drinking uses the same pattern, with the beer icon for
										// 1.
										String drinkDesc = String.valueOf((Object) data.get("drinkDesc"));
										TextView tvDrink = mDetailInfo.get(R.id.tv_detail_beer);
										drink = Integer.valueOf(data.get("drink"));
										if (drink == 0) {
											if (TextUtils.isEmpty(drinkDesc)) {
												tvDrink.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
												tvDrink.setTextColor(Color.parseColor("#959595"));
												tvDrink.setText(R.string.private_info);
											} else
												tvDrink.setText(drinkDesc);
										} else if (drink == 1) {
											Drawable drinkImg = getResources().getDrawable(R.drawable.results_beericon);
											tvDrink.setCompoundDrawablesWithIntrinsicBounds(drinkImg, null, null, null);
											tvDrink.setCompoundDrawablePadding(10);
											tvDrink.setText(drinkDesc);
										} else if (drink == 2) {
											Drawable drinkImg = getResources().getDrawable(R.drawable.results_noneicon);
											tvDrink.setCompoundDrawablesWithIntrinsicBounds(drinkImg, null, null, null);
											tvDrink.setCompoundDrawablePadding(10);
											tvDrink.setText(drinkDesc);
										}

										// Religion uses the same pattern, with the yes icon for 1
										// and the no icon for 2.
										String religionDesc = String.valueOf((Object) data.get("religionDesc"));
										TextView tvReligion = mDetailInfo.get(R.id.tv_detail_religion);
										religion = Integer.valueOf(data.get("religion"));
										if (religion == 0) {
											if (TextUtils.isEmpty(religionDesc)) {
												tvReligion.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
												tvReligion.setTextColor(Color.parseColor("#959595"));
												tvReligion.setText(R.string.private_info);
											} else
												tvReligion.setText(religionDesc);
										} else if (religion == 1) {
											Drawable religionImg = getResources().getDrawable(R.drawable.results_yesicon);
											tvReligion.setCompoundDrawablesWithIntrinsicBounds(religionImg, null, null, null);
											tvReligion.setCompoundDrawablePadding(10);
											tvReligion.setText(religionDesc);
										} else if (religion == 2) {
											Drawable religionImg = getResources().getDrawable(R.drawable.results_noicon);
											tvReligion.setCompoundDrawablesWithIntrinsicBounds(religionImg, null, null, null);
											tvReligion.setCompoundDrawablePadding(10);
											tvReligion.setText(religionDesc);
										}

										// Dismissed only after every field is filled, so the
										// dialog covers the whole rendering.
										if (mProgressDialog.isShowing())
											mProgressDialog.dismiss();
									}
								});
							} else if (result.equals("error_no_such_user")) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (mProgressDialog.isShowing())
											mProgressDialog.dismiss();
										// The OK handler does nothing beyond the dialog's own
										// dismissal; the activity stays open.
										AlertDialog alert = new AlertDialog.Builder(mContext).setMessage(R.string.not_exsist_user)
												.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														return;
													}
												}).create();
										alert.show();
									}
								});
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (ConnectTimeoutException e) {
						SspService.displayToast(mContext.getString(R.string.no_network), null, false);
						e.printStackTrace();
					} catch (JsonParseException e) {
						e.printStackTrace();
					} catch (JsonMappingException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}

	/**
	 * Opens the connect-friends screen at index 0 with the chosen item type; NO_HISTORY keeps it
	 * off the back stack once the user leaves it.
	 */
	private void connectFriend(String itemType) {
		Intent intent = new Intent(mContext, LoveConnFrndsActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.putExtra("INDEX", 0);
		intent.putExtra("itemType", itemType);
		startActivity(intent);
	}

	/** Button Action */
	@Override
	public void onClick(View v) {
		// Converts 50dp to pixels for the slide container, e.g. 100 pixels at density 2.0; this
		// runs before the switch for every click.
		int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
		SspSlideViewContainerAct.prepare(this, R.id.inner_content, width);

		switch (v.getId()) {
		// Checks the "connect" item rule: "item_use" opens the three-key popup, "item_continue"
		// goes to the connect screen with item type "mkey", and other results do nothing.
		case ID_CONNECT:
			// check my key
			ArrayList<NameValuePair> postParameter = new ArrayList<NameValuePair>();
			postParameter.add(new BasicNameValuePair("cmd", "check_item"));
			postParameter.add(new BasicNameValuePair("userIdx", ConfigurationManager.USERJID));
			postParameter.add(new BasicNameValuePair("func", "connect"));
			final HttpPostRequest httpPostRequest = new HttpPostRequest(mContext);
			if (!mProgressDialog.isShowing())
				mProgressDialog.show();
			new Thread(new Runnable() {
				public void run() {
					try {
						JSONObject results = httpPostRequest.httpPostServerWithNameValuePair(SspConsts.LOVE_DO, postParameter);
						if (results != null) {
							String result = results.getString("result");
							if (result.equals("item_use")) {
								runOnUiThread(new Runnable() {
									public void run() {
										show3KeyPopup();
									}
								});
							} else if (result.equals("item_continue")) {
								connectFriend("mkey");
							}
						}
					} catch (ConnectTimeoutException e) {
						SspService.displayToast(mContext.getString(R.string.no_network), null, false);
						e.printStackTrace();
					} catch (JSONException e) {
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (mProgressDialog.isShowing())
								mProgressDialog.dismiss();
						}
					});
				}
			}).start();
			break;

		// Starts a talk only once the request is at progress 2 and the device is online.
		case ID_TALK:
			if (mProgress == 2) {
				boolean isNetworkConnected = SspTools.getNetWorkCondition(mContext);
				if (isNetworkConnected) {
					// The receiver is the other end of the chain: the partner when the user
					// started it, the starter when the user is the partner, otherwise an empty
					// string.
					String receiver = "";
					if (mRequestInfo.getStartID().equals(ConfigurationManager.USERJID))
						receiver = mRequestInfo.getPartnerID();
					else if (mRequestInfo.getPartnerID().equals(ConfigurationManager.USERJID))
						receiver = mRequestInfo.getStartID();
					XmppBuddies.requestFriendInfo(receiver, "4");
				}
			}
			break;
		// After confirmation, posts CONNECTION_ACCEPT with the chain ends, depth, own id and the
		// id of the node just before the user's position.
		case ID_ACCEPT: {
			AlertDialog acceptDialog = new AlertDialog.Builder(mContext).setMessage(getString(R.string.dialog_receive_connect))
					.setCancelable(true).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							boolean isNetworkConnected = SspTools.getNetWorkCondition(mContext);
							if (isNetworkConnected) {
								final int mIndex = mRequestInfo.getUserPos();
								final ArrayList<NameValuePair> postParameter = new ArrayList<NameValuePair>();
								postParameter.add(new BasicNameValuePair("cmd", "CONNECTION_ACCEPT"));
								postParameter.add(new BasicNameValuePair("seq", "123"));
								postParameter.add(new BasicNameValuePair("key", "abcdefg123454321"));
								postParameter.add(new BasicNameValuePair("start_id", mRequestInfo.getStartID()));
								postParameter.add(new BasicNameValuePair("end_id", mRequestInfo.getPartnerID()));
								postParameter.add(new BasicNameValuePair("total_depth", String.valueOf(mRequestInfo.getTotalDepth())));
								postParameter.add(new BasicNameValuePair("user_id", ConfigurationManager.USERJID));
								// Needs a user position of at least 1, since it reads the
								// preceding node.
								postParameter.add(new BasicNameValuePair("before_id", mRequestInfo.getNodes().get(mIndex - 1).getUserId()));
								if (!mProgressDialog.isShowing())
									mProgressDialog.show();
								new Thread(new Runnable() {
									@Override
									public void run() {
										try {
											HttpPostRequest request = new HttpPostRequest(mContext);
											JSONObject object = request.httpPostServerWithNameValuePair(SspConsts.TALK_DO, postParameter);
											final boolean success = object.getBoolean("RESULT");

											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													if (!success) {
														AlertDialog dialog = new AlertDialog.Builder(mContext).setMessage(R.string.unknown_error)
																.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
																	@Override
																	public void onClick(DialogInterface dialog, int which) {
																		dialog.dismiss();
																	}
																}).create();
														dialog.show();
													} else {
														// On success the progress becomes 2 and the accept
														// and deny buttons are replaced by a single talk
														// button with the same margins as in initCtrl.
														mProgress = 2;
														mButtonGroup.removeAllViews();
														int margin = ResolutionUtils.convertPxToDip(mContext, 10);
														LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
																LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
														params.leftMargin = margin;
														params.rightMargin = margin;

														Button connect = new Button(mContext);
														connect.setId(ID_TALK);
														connect.setBackgroundResource(R.drawable.sel_love_sent_talkbtn);
														connect.setOnClickListener(LoveDetailInfoActivity.this);
														mButtonGroup.addView(connect, params);
													}
													if (mProgressDialog.isShowing())
														mProgressDialog.dismiss();
												}
											});
										} catch (ConnectTimeoutException e) {
											SspService.displayToast(mContext.getString(R.string.no_network), null, false);
											e.printStackTrace();
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								}).start();
							}
						}
					}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					}).create();
			acceptDialog.show();
			break;
		}
		// After confirmation, posts CONNECTION_DENY, which also sends the user's position as
		// progress_depth; on success the connection tab opens with type 1.
		case ID_DENY:
			AlertDialog denyDialog = new AlertDialog.Builder(mContext).setMessage(getString(R.string.dialog_connection_deny))
					.setCancelable(true).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							boolean isNetworkConnected = SspTools.getNetWorkCondition(mContext);
							if (isNetworkConnected) {
								final int mIndex = mRequestInfo.getUserPos();
								final ArrayList<NameValuePair> postParameter = new ArrayList<NameValuePair>();
								postParameter.add(new BasicNameValuePair("cmd", "CONNECTION_DENY"));
								postParameter.add(new BasicNameValuePair("seq", "123"));
								postParameter.add(new BasicNameValuePair("key", "abcdefg123454321"));
								postParameter.add(new BasicNameValuePair("start_id", mRequestInfo.getStartID()));
								postParameter.add(new BasicNameValuePair("end_id", mRequestInfo.getPartnerID()));
								postParameter.add(new BasicNameValuePair("total_depth", String.valueOf(mRequestInfo.getTotalDepth())));
								postParameter.add(new BasicNameValuePair("progress_depth", String.valueOf(mIndex)));
								postParameter.add(new BasicNameValuePair("user_id", ConfigurationManager.USERJID));
								postParameter.add(new BasicNameValuePair("before_id", mRequestInfo.getNodes().get(mIndex - 1).getUserId()));
								if (!mProgressDialog.isShowing())
									mProgressDialog.show();

								new Thread(new Runnable() {
									@Override
									public void run() {
										try {
											HttpPostRequest request = new HttpPostRequest(mContext);
											JSONObject object = request.httpPostServerWithNameValuePair(SspConsts.TALK_DO, postParameter);
											boolean success = object.getBoolean("RESULT");
											if (success) {
												Intent intent = new Intent();
												intent.setClass(mContext, LoveConnectionTabAct.class);
												intent.putExtra("type", 1);
												startActivity(intent);
											}

											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													if (mProgressDialog.isShowing())
														mProgressDialog.dismiss();
												}
											});
										} catch (ConnectTimeoutException e) {
											SspService.displayToast(mContext.getString(R.string.no_network), null, false);
											e.printStackTrace();
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								}).start();
							}
						}
					}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					}).create();
			denyDialog.show();
			break;
		// Sends the like registration; the request itself runs on its own thread inside
		// sendLikeRequest.
		case ID_LIKE:
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					sendLikeRequest();
				}
			});
			break;
		// The back button finishes the activity through onBackPressed.
		case R.id.btn_back:
			onBackPressed();
			break;
		}
	}

	/**
	 * Offers key items 0, 2 and 3; the popup's selected index points into this three-item list.
	 */
	private void show3KeyPopup() {
		ArrayList<ShopItem> items = new ArrayList<ShopItem>();
		items.add(mKeyItems.get(0));
		items.add(mKeyItems.get(2));
		items.add(mKeyItems.get(3));

		final ShopItemPopup shopItemPopup = new ShopItemPopup(mContext);
		final Dialog keyPopup = shopItemPopup.createItemPopup(R.layout.love_view_buyitem3, getString(R.string.shop_popup_keytitle2), items);
		keyPopup.setCancelable(true);
		keyPopup.findViewById(R.id.btn_ok).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int selectedIdx = shopItemPopup.getSelectedIdx();
				final ShopItem item = items.get(selectedIdx);
				int itemNumber = item.getItemNumber();
				// With none of the chosen item left, an alert offers the shop; otherwise the
				// connect screen opens with that item's type. The popup is dismissed after OK in
				// both cases.
				if (itemNumber == 0) {
					AlertDialog dialog = new AlertDialog.Builder(mContext).setMessage(getString(R.string.shop_popup_notenough, item.getItemName()))
							.setCancelable(true).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									keyPopup.dismiss();
									dialog.dismiss();
									startActivity(new Intent(mContext, ShopMainActivity.class));
								}
							}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									keyPopup.dismiss();
									dialog.dismiss();
								}
							}).create();
					dialog.show();
				} else {
					connectFriend(item.getItemType());
				}
				keyPopup.dismiss();
			}
		});
		keyPopup.show();
	}

	/**
	 * Offers key items 1 and 3 in the same layout and title as the three-key popup; unlike it,
	 * cancelability is left at the dialog's default.
	 */
	private void show2KeyPopup() {
		ArrayList<ShopItem> items = new ArrayList<ShopItem>();
		items.add(mKeyItems.get(1));
		items.add(mKeyItems.get(3));

		final ShopItemPopup shopItemPopup = new ShopItemPopup(mContext);
		final Dialog keyPopup = shopItemPopup.createItemPopup(R.layout.love_view_buyitem3, getString(R.string.shop_popup_keytitle2), items);
		keyPopup.findViewById(R.id.btn_ok).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int selectedIdx = shopItemPopup.getSelectedIdx();
				final ShopItem item = items.get(selectedIdx);
				int itemNumber = item.getItemNumber();
				// Same stock check as the three-key popup: zero stock offers the shop, otherwise
				// the connect screen opens with the item's type.
				if (itemNumber == 0) {
					AlertDialog dialog = new AlertDialog.Builder(mContext).setMessage(getString(R.string.shop_popup_notenough, item.getItemName()))
							.setCancelable(true).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									keyPopup.dismiss();
									dialog.dismiss();
									startActivity(new Intent(mContext, ShopMainActivity.class));
								}
							}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									keyPopup.dismiss();
									dialog.dismiss();
								}
							}).create();
					dialog.show();
				} else {
					connectFriend(item.getItemType());
				}
				keyPopup.dismiss();
			}
		});
		keyPopup.show();
	}

	/**
	 * Looks up every view this screen writes to; initCtrl calls it before anything else reads
	 * these fields.
	 */
	private void setViewResourcesID() {
		mItemList = (View) findViewById(R.id.view_itemlist);
		// Each profile text view is made bold and stored under its own id for the renderer.
		mBasicInfo.put(R.id.tv_info_sex, setBold(R.id.tv_info_sex));
		mBasicInfo.put(R.id.tv_info_age, setBold(R.id.tv_info_age));
		mBasicInfo.put(R.id.tv_info_height, setBold(R.id.tv_info_height));
		mBasicInfo.put(R.id.tv_info_weight, setBold(R.id.tv_info_weight));
		mBasicInfo.put(R.id.tv_info_region, setBold(R.id.tv_info_region));
		mBasicInfo.put(R.id.tv_info_job, setBold(R.id.tv_info_job));
		mBasicInfo.put(R.id.tv_info_blood, setBold(R.id.tv_info_blood));
		mBasicInfo.put(R.id.tv_info_revenue, setBold(R.id.tv_info_revenue));
		mDetailInfo.put(R.id.tv_detail_academic, setBold(R.id.tv_detail_academic));
		mDetailInfo.put(R.id.tv_detail_house, setBold(R.id.tv_detail_house));
		mDetailInfo.put(R.id.tv_detail_car, setBold(R.id.tv_detail_car));
		mDetailInfo.put(R.id.tv_detail_smoke, setBold(R.id.tv_detail_smoke));
		mDetailInfo.put(R.id.tv_detail_beer, setBold(R.id.tv_detail_beer));
		mDetailInfo.put(R.id.tv_detail_religion, setBold(R.id.tv_detail_religion));

		mIvSubImages.add((ImageView) findViewById(R.id.iv_profile1));
		mIvSubImages.add((ImageView) findViewById(R.id.iv_profile2));
		mIvSubImages.add((ImageView) findViewById(R.id.iv_profile3));
		mIvSubImages.add((ImageView) findViewById(R.id.iv_profile4));
		mIvSubImages.add((ImageView) findViewById(R.id.iv_profile5));
		// Sub-image listeners get i+1 so that viewer index 0 stays for the main profile picture.
		for (int i = 0; i < mIvSubImages.size(); i++)
			mIvSubImages.get(i).setOnClickListener(new OnProfileImageClicked(i + 1));

		mButtonGroup = (LinearLayout) findViewById(R.id.lv_btngroup);

		// match rate
		mLvMatchRate = (LinearLayout) findViewById(R.id.lv_matchRate);
		mTvMatchRate = (TextView) findViewById(R.id.tv_info_match);
		mIvLocked = (ImageView) findViewById(R.id.iv_locked);

		// rank rate
		mRvRankRate = (RelativeLayout) findViewById(R.id.rv_rankRate);
		mTvViewby = (TextView) findViewById(R.id.tv_info_viewby);
		mTvFavorite = (TextView) findViewById(R.id.tv_info_fav);
		mBtnFavorite = (Button) findViewById(R.id.btn_info_fav);
	}

	/**
	 * ORs the fake-bold flag into the view's paint flags, keeping the flags already set.
	 */
	private TextView setBold(int id) {
		TextView textview = (TextView) findViewById(id);
		textview.setPaintFlags(textview.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
		return textview;
	}

	/** Broadcast listener */
	BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String sender = ConfigurationManager.USERJID;
			String receiver = intent.getStringExtra("receiver");

			if (action.equals("kr.co.syviro.mobi.sospecial.action.LOVE_CONNECTION_SUCCEED")) {
				final String roomid;
				String reason;
				// A 14-digit timestamp from year down to second, in the device's time zone; used
				// in the new room id and the stored message.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA);
				sdf.setTimeZone(TimeZone.getDefault());
				String sendDate = sdf.format(new Date());

				String preId = mDatabase.findSingleRoomName(receiver);
				// No existing room: the room id becomes "<own id>_<timestamp>", the reason "<own
				// id>,<receiver>", and the room is named after the receiver's username, or the id
				// when no name is known.
				if (preId == null || preId.length() <= 0) {
					String username = mFriendHelper.getUsername(receiver);
					if (username == null || username.equals(""))
						username = receiver;
					roomid = String.format("%s_%s", ConfigurationManager.USERJID, sendDate);
					reason = String.format("%s,%s", ConfigurationManager.USERJID, receiver);

					Set<String> users = new HashSet<String>();
					users.add(receiver);
					mDatabase.initChat(roomid, username, users);
				} else {
					// An existing room is reused and the reason is sent empty.
					roomid = preId;
					reason = "";
				}

				// The message is the love-request prefix followed by the accept text; the same
				// text is posted and stored locally.
				final String message = SspConsts.MESSAGE_PREFIX.LOVE_SENT_REQUEST + getString(R.string.love_accept_request);
				final ArrayList<NameValuePair> postParameter = new ArrayList<NameValuePair>();
				postParameter.add(new BasicNameValuePair("cmd", "send_message"));
				postParameter.add(new BasicNameValuePair("message", message));
				postParameter.add(new BasicNameValuePair("sender", sender));
				postParameter.add(new BasicNameValuePair("receiver", receiver));
				postParameter.add(new BasicNameValuePair("roomId", roomid));
				postParameter.add(new BasicNameValuePair("reason", reason));
				postParameter.add(new BasicNameValuePair("type", "m"));
				postParameter.add(new BasicNameValuePair("tid", "00000"));

				new Thread(new Runnable() {
					@Override
					public void run() {
						HttpPostRequest postRequest = new HttpPostRequest(mContext);
						try {
							// The reply is not read; only a timeout is reported, as a toast.
							postRequest.httpPostServerWithNameValuePair(SspConsts.LOVE_DO, postParameter);
						} catch (ConnectTimeoutException e) {
							SspService.displayToast(mContext.getString(R.string.no_network), null, false);
							e.printStackTrace();
						}
					}
				}).start();

				// The local copy is written right away, without waiting for the send to finish or
				// succeed.
				mDatabase.insertMessage(roomid, "", message, "n", sendDate);

				Intent intent1 = new Intent();
				intent1.setClass(mContext, TalkChatRoomActivity.class);
				intent1.putExtra("roomid", roomid);
				startActivity(intent1);
			}
		}
	};
}
