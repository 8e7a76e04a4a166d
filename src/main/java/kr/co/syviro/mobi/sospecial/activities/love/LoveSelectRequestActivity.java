/*
 * Shows one connection request chain, taken from the application's currently selected request, in
 * one of two layouts chosen by the RESULT intent extra. RESULT 0 is the path that also loads the
 * partner's profile; RESULT 1 is the received path that shows gift history and the toss and deny
 * actions. onCreate loads the request, and initCtrl then binds views, builds the action buttons
 * for the request's progress, fetches the remaining time and draws the chain of nodes. Each server
 * call posts form parameters on a worker thread and applies its result through runOnUiThread,
 * while a shared progress dialog is shown before and dismissed after. onClick handles buttons
 * created at runtime with the ID_ constants as well as layout buttons, and a receiver registered
 * between onResume and onPause opens a chat room when a connection succeeds.
 */
package kr.co.syviro.mobi.sospecial.activities.love;

import android.app.Activity;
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
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import kr.co.syviro.mobi.sospecial.R;
import kr.co.syviro.mobi.sospecial.SspApplication;
import kr.co.syviro.mobi.sospecial.SspConsts;
import kr.co.syviro.mobi.sospecial.SspService;
import kr.co.syviro.mobi.sospecial.SspTools;
import kr.co.syviro.mobi.sospecial.activities.shop.ShopItem;
import kr.co.syviro.mobi.sospecial.activities.shop.ShopItemManager;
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
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that is its own click listener, so the runtime action buttons, the back button and the
 * cube shop button all go through the single onClick switch.
 */
public class LoveSelectRequestActivity extends Activity  implements View.OnClickListener {

	
	/**
	 * Ids given with setId to the buttons built in setViewForResults and matched in onClick;
	 * ID_POKE and ID_TOSS are also passed on as the TYPE extra to the next screen.
	 */
	private static final int ID_POKE 		= 100;
	private static final int ID_TOSS 		= 101;
	private static final int ID_TALK 		= 102;
	private static final int ID_COMPLETE 	= 103;
	private static final int ID_DENY 		= 104;	
	
	private Context mContext;
	private SSDatabase mDatabase;	
	private MultiDirectionSlidingDrawer mDrawer;
	
	/**
	 * Read from the RESULT extra in setViewForResults. 0 selects the branch with the partner
	 * profile, 1 the received branch, and any other value leaves the button group empty;
	 * createNodeView also branches on it.
	 */
	int mResult = -1;
	private FriendHelper mFriendHelper;
	private RelativeLayout mRvProfileView, mRvRankRate;
	private Button mBtnUseCube, mBtnLeft;
	
	/**
	 * Position of the current user in the node chain. Only the received branch sets it, from
	 * getUserPos; otherwise it stays 0, so createNodeView labels node 0 as "me" and the poke
	 * action targets node 1.
	 */
	int mIndex = 0;  
	private TextView mTvTitle;
	private ImageLoader mDownloader;
	private File mSdDir, mCacheDir;
	private Animation mAnimShake;
	private NoWheelProgressDialog mProgressDialog;
	private LoveRequestInfo mRequestInfo;
	private LinearLayout mLvMatchRate, mGiftHistory;
	private CountDownTimer mCountDownTimer;
	private ShopItemManager mShopItemManager;
	private SspApplication mApplication;
	private LinearLayout mLvCount, mLvButtonGroup;
	private LinearLayout mReceivedMsg1, mReceivedMsg2;
	/**
	 * Nodes of the chain keyed by depth, 0 being the start and getTotalDepth the last. Set in
	 * setViewForResults and then read by getConnectedInfo, getGiftHistoryList and onClick, so it
	 * must be assigned before they run.
	 */
	private SparseArray<LoveRequestNode> mRequestNodes;
	/**
	 * URLs for the image viewer: the main profile URL first when it is not empty, then each
	 * additional image in server order. Rebuilt on the UI thread by setPartnerInfo.
	 */
	private ArrayList<String> mProfileImages = new ArrayList<String>();
	/**
	 * The five thumbnail views; additional image i from the partner info is drawn into view i.
	 */
	private ArrayList<ImageView> mIvSubImages = new ArrayList<ImageView>();
	private String mTargetId;	
	private TextView mTvRemainTime, mTvRemainDay, mResultMsg, mTvMatchRate;
	private ImageView mIvCount;

	private View mItemList;

	/**
	 * Filled by the worker thread in getGiftHistoryList and then read in the runnable it posts to
	 * the UI thread; cleared before each request so rows are not repeated.
	 */
	private List<String> mGiftItems = new ArrayList<String>();
	
	/**
	 * Handles LOVE_CONNECTION_SUCCEED, whose "receiver" extra names the other user. It finds or
	 * creates a single chat room with that user, sends an acceptance message through the server,
	 * stores the message locally and opens the chat room.
	 */
	BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String srcJid = ConfigurationManager.USERJID;
			String dstJid = intent.getStringExtra("receiver");
			
			if(action.equals("kr.co.syviro.mobi.sospecial.action.LOVE_CONNECTION_SUCCEED")){
				// Fourteen-digit timestamp from year to second in the default time zone; it is
				// used both as the suffix of a new room id and as the stored message date.
				SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA);
				format.setTimeZone(TimeZone.getDefault());
				String sendDate = format.format(new Date());	    	
		    	String roomid = "";
		    	String reason = "";
		    	
		    	// An existing single room with this user is reused, and then reason stays empty in
		    	// the post.
		    	String preId = mDatabase.findSingleRoomName(dstJid);
		    	if(preId != null && preId.length() > 0){
		    		roomid = preId;
		    	}else{
		    		// Display name for the new room: the buddy name, or the raw jid when no name
		    		// is known.
		    		String username = mFriendHelper.getUsername(dstJid);
		    		if (username == null || username.equals("")) {
		    			username = dstJid;
		    		}     			    		
		    		// A new room id is the own jid, an underscore and the timestamp, and reason
		    		// lists both jids separated by a comma.
		    		roomid = String.format("%s_%s", ConfigurationManager.USERJID, sendDate);
		    		reason = String.format("%s,%s", ConfigurationManager.USERJID, dstJid);
		    		
		    		Set<String> users = new HashSet<String>();
		    		users.add(dstJid);
		    		mDatabase.initChat(roomid, username, users);
		    	}
		    	
		    	// The message text is a fixed prefix followed by the localized acceptance string;
		    	// the same string goes to the server and into the local database.
		    	final String message = SspConsts.MESSAGE_PREFIX.LOVE_SENT_REQUEST
		    			                + getString(R.string.love_accept_request);
		    	
				final ArrayList<NameValuePair> postParameter = new ArrayList<NameValuePair>();
				postParameter.add(new BasicNameValuePair("cmd", "send_message"));
				postParameter.add(new BasicNameValuePair("message", message));				
				postParameter.add(new BasicNameValuePair("sender", srcJid));
				postParameter.add(new BasicNameValuePair("receiver", dstJid));
				postParameter.add(new BasicNameValuePair("roomId", roomid));
				postParameter.add(new BasicNameValuePair("reason", reason));
				postParameter.add(new BasicNameValuePair("type", "m"));
				postParameter.add(new BasicNameValuePair("tid", "00000"));

				// The post runs off the main thread because it does network I/O. Its outcome is
				// not awaited: a timeout only shows a toast, and the local insert and navigation
				// below go ahead regardless.
				new Thread(new Runnable() {

					@Override
					public void run() {
						HttpPostRequest postRequest = new HttpPostRequest(mContext);

						try {
							postRequest.httpPostServerWithNameValuePair(SspConsts.LOVE_DO, postParameter);
						} catch (ConnectTimeoutException e) {
							SspService.displayToast(mContext.getString(R.string.no_network), null, false);
							e.printStackTrace();
						}
					}
				}).start();
		    	// Stored locally right away with the same timestamp used for the room id.
		    	mDatabase.insertMessage(roomid, "", message, "n", sendDate);
		    	
				Intent intent2 = new Intent();
				intent2.setClass(mContext, TalkChatRoomActivity.class);
				intent2.putExtra("roomid", roomid);
				startActivity(intent2);					
			}
		}
		
	};
	
	/**
	 * Basic profile views keyed by their own view ids. setViewResourcesID fills this map during
	 * initCtrl so that the runnable posted by setPartnerInfo can look the views up; mDetailInfo
	 * works the same way for the detail rows.
	 */
	private SparseArray<TextView> mBasicInfo = new SparseArray<TextView>();
	private SparseArray<TextView> mDetailInfo = new SparseArray<TextView>();
	
	/**
	 * setContentView triggers onContentChanged, which binds mDrawer. The request info and helpers
	 * must be loaded before initCtrl because it reads the match rate and the nodes immediately.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.love_act_request_select);
		
		mContext = this;		
		mDatabase = SSDatabase.getInstance(mContext);
		mApplication = (SspApplication)mContext.getApplicationContext();
		mRequestInfo = mApplication.getSelLoveRequestInfo();
		mFriendHelper = FriendHelper.getFriendHelper(mContext);
		// Images are loaded with a placeholder drawable and a target size of 100dp converted to
		// pixels.
		mDownloader = new ImageLoader(mContext, R.drawable.results_profilepic,
				                                ResolutionUtils.convertDipToPx(mContext, 100));

		initCtrl();
	}

	/**
	 * Binds views, then runs setViewResourcesID, setViewForResults and getConnectedInfo in that
	 * order. setViewForResults assigns mRequestNodes and mIndex, which getConnectedInfo and
	 * createNodeView index into.
	 */
	private void initCtrl() {
		mLvMatchRate = (LinearLayout)findViewById(R.id.lv_matchRate);
		mLvMatchRate.setVisibility(View.VISIBLE);
		
		mTvMatchRate = (TextView)findViewById(R.id.tv_info_match);
		// For example, a match rate of 85 is shown as "85% Match".
		mTvMatchRate.setText(mRequestInfo.getMatchRate() + "% " + "Match");
		
		mRvRankRate = (RelativeLayout)findViewById(R.id.rv_rankRate);
		mRvRankRate.setVisibility(View.GONE);		
		
		mLvButtonGroup = (LinearLayout) findViewById(R.id.lv_gift_btngroup);
		mRvProfileView = (RelativeLayout) findViewById(R.id.rv_love_profile);
		mGiftHistory   = (LinearLayout) findViewById(R.id.list_gift_history);
		mReceivedMsg1  = (LinearLayout) findViewById(R.id.lv_received_msg1);
		mReceivedMsg2  = (LinearLayout) findViewById(R.id.lv_received_msg2);

		mTvTitle   	   = (TextView)findViewById(R.id.tv_love_title);
		mBtnLeft 	   = (Button)findViewById(R.id.btn_left);
		mResultMsg 	   = (TextView)findViewById(R.id.tv_love_request_resultmsg);
	
		mLvCount 	   = (LinearLayout)findViewById(R.id.lv_love_countdown);

		mIvSubImages.add((ImageView)findViewById(R.id.iv_profile1));
		mIvSubImages.add((ImageView)findViewById(R.id.iv_profile2));
		mIvSubImages.add((ImageView)findViewById(R.id.iv_profile3));
		mIvSubImages.add((ImageView)findViewById(R.id.iv_profile4));
		mIvSubImages.add((ImageView)findViewById(R.id.iv_profile5));
		
		// Each thumbnail passes its own position, 0 to 4, to the image viewer as the starting
		// index.
		for(int i = 0; i < mIvSubImages.size(); i++){
			mIvSubImages.get(i).setOnClickListener(new OnProfileImageClicked(i));
		}

		mTvRemainTime = (TextView)mLvCount.findViewById(R.id.tv_count_time);
		mTvRemainDay  = (TextView)mLvCount.findViewById(R.id.tv_count_day);
		
		mIvCount 	   = (ImageView)findViewById(R.id.iv_alarm);
		mBtnUseCube     = (Button)findViewById(R.id.btn_count_shopbtn);
		mBtnUseCube.setOnClickListener(this);
		
		// The shake animation is attached to the alarm icon here and started or cancelled by
		// showAlarmCountView.
		mAnimShake = AnimationUtils.loadAnimation(mContext, R.anim.shake);
		mIvCount   = (ImageView) findViewById(R.id.iv_alarm);
		mIvCount.setAnimation(mAnimShake);
		
		mItemList = findViewById(R.id.view_itemlist);
		
		// Initialize shop item manager
		mShopItemManager = ShopItemManager.getShopItemManager(mContext);
		
		/**
		 * Progress bar 설정
		 */
		mProgressDialog = NoWheelProgressDialog.show(mContext, "", "", true, true, null);	
		
		// 결과 상태에 따라 setView한다.
		setViewResourcesID();
		setViewForResults();
		
		getConnectedInfo();
	}
	
	/**
	 * Registered on every resume and unregistered in onPause, so the receiver only acts while this
	 * screen is in the foreground.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("kr.co.syviro.mobi.sospecial.action.LOVE_CONNECTION_SUCCEED");
		
		registerReceiver(mBroadcastReceiver, intentFilter);
	}
	
	/**
	 * A drawer left open is closed and hidden so it does not stay visible when the screen comes
	 * back.
	 */
	@Override
	public void onPause() {
		super.onPause();
		
		if(mDrawer.isOpened()){
			mDrawer.animateClose();			
			mDrawer.setVisibility(View.GONE);
		}
		unregisterReceiver(mBroadcastReceiver);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		// The dialog is dismissed if still showing so it is not left attached to a destroyed
		// activity.
		if(mProgressDialog.isShowing()){
			mProgressDialog.dismiss();
		}
	}
	
	@Override
	public void onContentChanged() {
		super.onContentChanged();
		mDrawer = (MultiDirectionSlidingDrawer)findViewById(R.id.drawer);
	}
	
	/**
	 * Toggles the item drawer. When it is closed, the horizontal list is rebuilt from scratch with
	 * the gold total, a shop button and one row per owned love item, in the order Key, Cube,
	 * Mission, Spy, framed by two end caps, and the drawer is then opened; when it is open, it is
	 * closed and hidden.
	 */
	public void onItemListViewClicked(View v){
		if(mDrawer.isOpened() == false){
			LayoutInflater inflater = getLayoutInflater();
			
			LinearLayout content = (LinearLayout)mItemList.findViewById(R.id.lv_itemlist);
			content.setOrientation(LinearLayout.HORIZONTAL);
			
			TextView tvGold = (TextView)mItemList.findViewById(R.id.tv_gold);		
			tvGold.setText(String.valueOf(ShopItemManager.getTotalGold()));
			
			Button btnShop = (Button) mItemList.findViewById(R.id.btn_shop);
			btnShop.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(mContext, ShopMainActivity.class);
					startActivity(intent);
				}
			});
			
			// Horizontal margin of 10 for each item row; top and bottom stay 0.
			int left = ResolutionUtils.convertPxToDip(mContext, 10);
			int top = 0;
			int right = ResolutionUtils.convertPxToDip(mContext, 10);
			int bottom = 0;		
			
			LinearLayout.LayoutParams params;
			params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(left, top, right, bottom);
			
			ArrayList<ShopItem> totalItems = new ArrayList<ShopItem>();
			totalItems.addAll(mShopItemManager.getLoveItemListFromType(ShopItemManager.LoveItemType.Key));
			totalItems.addAll(mShopItemManager.getLoveItemListFromType(ShopItemManager.LoveItemType.Cube));
			totalItems.addAll(mShopItemManager.getLoveItemListFromType(ShopItemManager.LoveItemType.Mission));
			totalItems.addAll(mShopItemManager.getLoveItemListFromType(ShopItemManager.LoveItemType.Spy));
		
			// Rows from an earlier opening are removed first, so reopening does not duplicate
			// items.
			content.removeAllViews();

			/**
			 * 아이템의 종류가 만약 여러가지가 될 경우, 각 아이템 종류별로 addView 하여 순차적으로 붙여준다.
			 */
			// 양쪽 마무리 처리를 위한 이미지뷰, HORIZONTAL 시작(0), END(1)
			addListEndImage(content,0);
			
			for(int i = 0; i < totalItems.size(); i++){
				ShopItem item = totalItems.get(i);
				String itemName = item.getItemName();
				int itemNumber = item.getItemNumber();
				int itemImage = item.getItemImage();
				
				View view = inflater.inflate(R.layout.love_view_have_item, null);
				view.setLayoutParams(params);
				LinearLayout lvRoot = (LinearLayout)view.findViewById(R.id.lv_itemRoot);
				TextView tvItemName = (TextView)view.findViewById(R.id.tv_item_name);
				TextView tvItemNumber = (TextView)view.findViewById(R.id.tv_item_number);
				
				lvRoot.setBackgroundResource(itemImage);
				tvItemName.setText(itemName);
				// The count goes through a format string resource, so the number is placed
				// wherever that resource puts it.
				tvItemNumber.setText(mContext.getString(R.string.shop_item_count, itemNumber));				
				content.addView(view);				
			}
	
			// 양쪽 마무리 처리를 위한 이미지뷰, HORIZONTAL 시작(0), END(1)
			addListEndImage(content,1);

			mItemList.setVisibility(View.VISIBLE);
			
			/**
			 * animation open
			 */
			mDrawer.setVisibility(View.VISIBLE);
			mDrawer.animateOpen();
		}else{
			/**
			 * animation close
			 */
			mDrawer.animateClose();
			mDrawer.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Appends an end-cap view to the list. Direction 0 gives it a left margin and acts as the
	 * leading cap; any other value gives a right margin and acts as the trailing cap.
	 */
	private void addListEndImage(LinearLayout view,int direction){
		int left = ResolutionUtils.convertPxToDip(mContext, 10);		
		LinearLayout.LayoutParams params;
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		if(direction == 0){
			params.setMargins(left, 0, 0, 0);	
		}else{
			params.setMargins(0, 0, left, 0);	
		}
		
		LinearLayout dropdownEnd = new LinearLayout(mContext);
		dropdownEnd.setBackgroundResource(R.drawable.shop_dropdown_end);
		dropdownEnd.setLayoutParams(params);
		view.addView(dropdownEnd);		
	}	
	
	/**
	 * Builds the screen for the current request. It reads RESULT, then picks the title, the
	 * countdown or result message, and the buttons from the request's progress: 0 is pending, 2 is
	 * success and 3 is failure, with any other progress adding no buttons. It also sets
	 * mRequestNodes, mTargetId and, on the received branch, mIndex.
	 */
	private void setViewForResults(){
		mResult = getIntent().getIntExtra("RESULT", -1);

		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Margins here are in raw pixels, 10 on each side of every action button.
		buttonParams.leftMargin = 10;
		buttonParams.rightMargin = 10;
		
		// The group is cleared first so only the buttons for the current state remain.
		mLvButtonGroup.removeAllViews();

		if(mResult == 0){
			
			mRequestNodes = mRequestInfo.getNodes();
			mTargetId     = mRequestInfo.getPartnerID();
			
			// In this branch the target is the partner, and setPartnerInfo starts loading the
			// profile asynchronously.
			int progress  = mRequestInfo.getProgress();

			setPartnerInfo(mRequestInfo.getPartnerID());
			
			mBtnLeft.setBackgroundResource(R.drawable.sel_love_backbtn);
			mTvTitle.setText(mTargetId);

			// Pending request: the title is replaced by the anonymous form of the partner id, and
			// a poke button is offered while the countdown runs.
			if(progress == 0){
				/**
				 * 요청 대기 중
				 */				
				SspTools.setUserIdToAnonymous(mContext, mTargetId, mTvTitle);
				showAlarmCountView(true);
										
				Button poke = new Button(mContext);
				poke.setId(ID_POKE);
				poke.setBackgroundResource(R.drawable.sel_love_sent_pokebtn);
				poke.setOnClickListener(this);				
				mLvButtonGroup.addView(poke, buttonParams);
			}else if(progress == 2){
				/**
				 * 요청 성공
				 */
				
				mTvTitle.setText(mTargetId);				
				// Success: the full partner id stays as the title and a talk button is offered.
				showAlarmCountView(false);
				mResultMsg.setText(getString(R.string.love_connresult_success));
				
				Button connect = new Button(mContext);
				connect.setId(ID_TALK);
				connect.setBackgroundResource(R.drawable.sel_love_sent_talkbtn);
				connect.setOnClickListener(this);				
				mLvButtonGroup.addView(connect, buttonParams);
			}else if(progress == 3){
				/**
				 * 요청 실패
				 */
				
				SspTools.setUserIdToAnonymous(mContext, mTargetId, mTvTitle);
				// Failure: the title is anonymous and the button group is hidden entirely.
				showAlarmCountView(false);
				mResultMsg.setText(getString(R.string.love_connresult_failed));
				mLvButtonGroup.setVisibility(View.GONE);
			}
		}else if(mResult == 1){
			/**
			 * received
			 * 이전 분기 사용자 ID를 title로 보여준다.
			 */
			mRvProfileView.setVisibility(View.GONE);
			
			// The received branch hides the partner profile and gets the target from the last
			// node, at index getTotalDepth.
			mRequestInfo = mApplication.getSelLoveRequestInfo();			
			mRequestNodes = mRequestInfo.getNodes();
			mTargetId = mRequestNodes.get(mRequestInfo.getTotalDepth()).getUserId();  	// target ID			
			mIndex = mRequestInfo.getUserPos(); 										// Sender's index
			
			mBtnLeft.setBackgroundResource(R.drawable.sel_love_backbtn); // Back btn			
			// The sender is the node just before the current user, so this branch needs mIndex to
			// be at least 1.
			String senderId = mRequestNodes.get(mIndex-1).getUserId();
			mTvTitle.setText(getString(R.string.love_receive_title, senderId));
			
			int progress   = mRequestInfo.getProgress();
			int curDepth   = mRequestInfo.getCurrentDepth();
			int totalDepth = mRequestInfo.getTotalDepth();

			/**
			 * 
			 * 1. receiver's index == total depth, 상태가 0이고 target이 본인일 때 'complete' 버튼을 보여준다. -- 1
			 * 2. receiver's index == current depth +1 -> 상태가 0일 때, 'Toss'와 'Deny' 버튼을 보여준다. -- 2
			 * 3. progress == 2일 때 'complete' 버튼 보여준다. -- 3 
			 * 
			 */
			if(progress == 0){
				// For example, with total depth 3 and current depth 1: a user at index 2 gets toss
				// and deny, a user at index 3 gets complete only when the target is themselves,
				// and a user at index 1 gets only the gift history.
				showAlarmCountView(true);
				// The last node sees the complete button only if the target jid equals the
				// signed-in jid.
				if(mIndex == totalDepth){
					/**
					 * 마지막 인덱스일 때 : complete
					 */
					if(mTargetId.equals(ConfigurationManager.USERJID)){

						/*
						 * 버튼 하나 추가해 준다.
						 */
					    Button complete = new Button(mContext);
						complete.setId(ID_COMPLETE);										
						complete.setBackgroundResource(R.drawable.sel_love_received_profilebtn);						
						complete.setOnClickListener(this);						
						mLvButtonGroup.addView(complete, buttonParams);
				    }
				}else if(mIndex == (curDepth+1)){
					getGiftHistoryList();
					showAlarmCountView(true);
					mReceivedMsg1.setVisibility(View.VISIBLE);
					mReceivedMsg2.setVisibility(View.VISIBLE);
					mBtnUseCube.setVisibility   (View.GONE);

					/*
					 * 버튼 두개 추가해 준다.
					 */
					Button toss = new Button(mContext);
					Button deny = new Button(mContext);	
						
					toss.setId(ID_TOSS);
					deny.setId(ID_DENY);
										
					toss.setBackgroundResource(R.drawable.sel_love_received_tossbtn);
					deny.setBackgroundResource(R.drawable.sel_love_received_blockbtn);
						
					toss.setOnClickListener(this);
					deny.setOnClickListener(this);
						
					mLvButtonGroup.addView(toss, buttonParams);
					mLvButtonGroup.addView(deny, buttonParams);						
				}else{
					// Any other position only lists the gift history, without action buttons or
					// the cube shop button.
					getGiftHistoryList();
					mBtnUseCube.setVisibility(View.GONE);					
				}				
			}else if(progress == 2){
				showAlarmCountView(false);
				Button complete = new Button(mContext);
				complete.setId(ID_COMPLETE);										
				complete.setBackgroundResource(R.drawable.sel_love_received_profilebtn);						
				complete.setOnClickListener(this);						
				mLvButtonGroup.addView(complete, buttonParams);
			}else if(progress == 3){
				showAlarmCountView(false);
			}
		}
	}	
	
	/**
	 * Makes the countdown and the result message mutually exclusive, and starts or cancels the
	 * shake animation to match.
	 */
	private void showAlarmCountView(boolean show){
		if(show){
			mLvCount.setVisibility   (View.VISIBLE);
			mResultMsg.setVisibility (View.GONE);
			mAnimShake.start();
		}else{
			mLvCount.setVisibility   (View.GONE);
			mResultMsg.setVisibility (View.VISIBLE);
			mAnimShake.cancel();
		}
	}
	
	// Connection Request information
	private void getConnectedInfo(){
		int totalDepth = mRequestInfo.getTotalDepth();
		int curDepth   = mRequestInfo.getCurrentDepth();
		int progress   = mRequestInfo.getProgress();		
		
		getConnectionRemainTime();
		createNodeView(totalDepth, curDepth, progress); // Node View
	}
	
	// 유저의 현재 프로파일 사진 얻어온다.
	private Bitmap getMyProfileImage(){		
		mCacheDir 	 = IOUtil.getCacheDirForLoveProfile(mContext, "SOspeCIAL/cache/img/vcard/");
	
		File file 	= new File(mCacheDir, ConfigurationManager.USERJID);		
		Bitmap myPic = IOUtil.decodeFile(file, ResolutionUtils.convertDipToPx(mContext, 50));
		return myPic;		
	}
	
	/**
	 * Draws the chain of totalDepth + 1 nodes and marks position mIndex as "me" using the cached
	 * own picture. When RESULT is 0, it fills the partner at totalDepth and the neighbour at
	 * mIndex + 1; otherwise it fills the previous node and, for depth 2 or 3, one more node chosen
	 * by mIndex.
	 */
	private void createNodeView(int totalDepth, int currentDepth, int progress){		
		View nodeView = findViewById(R.id.view_nodes);
		LoveNodeCreator nodeCreator = new LoveNodeCreator(mContext, nodeView,
                                                          mRequestNodes.get(totalDepth).getUserId(), 
                                                          totalDepth);
		
		nodeCreator.createConnectedNode(progress, currentDepth);
		nodeCreator.getImageViewAtPosition(mIndex).setImageBitmap(getMyProfileImage());		
		nodeCreator.getImageBackgroundViewAtPosition(mIndex).setVisibility(View.VISIBLE); 		
		nodeCreator.getTextViewAtPosition(mIndex).setText(R.string.me);
		
		if(mResult == 0){
			ImageView profileImg = nodeCreator.getImageViewAtPosition(totalDepth);
			// Tapping the partner's node opens the image viewer at the first image.
			profileImg.setOnClickListener(new OnProfileImageClicked(0));
			
			// The partner node is filled for every progress value; the three branches below each
			// also fill the node after the user, so other progress values show only the partner.
			setNodeViewInformation(totalDepth, nodeCreator, mRequestNodes.get(totalDepth));
			
			if(progress == 2){															// 연결 완료
				setNodeViewInformation(mIndex+1, nodeCreator, mRequestNodes.get(mIndex+1));
			}else if(progress == 0){													// 연결 요청
				setNodeViewInformation(mIndex+1, nodeCreator, mRequestNodes.get(mIndex+1));
			}else if(progress == 3){													// 실패								
				setNodeViewInformation(mIndex+1, nodeCreator, mRequestNodes.get(mIndex+1));
			}
		}else{

			// user가 진입해 있는 분기의 index에 따라 주변 노드 정보를 보여준다.
			int status = mRequestNodes.get(mIndex).getStatus();
						
			setNodeViewInformation(mIndex-1, nodeCreator, mRequestNodes.get(mIndex-1));
													
			// With depth 2, index 1 also shows the last node and index 2 shows the start node.
			// With depth 3, index 2 shows the last node, index 3 the start node, and index 1 shows
			// node 2 only when its own status is 1. Other depths show only the previous node.
			if(totalDepth == 2){
				switch(mIndex){
				case 1:
					setNodeViewInformation(totalDepth, nodeCreator, mRequestNodes.get(totalDepth));
					break;
				case 2:
					setNodeViewInformation(0, nodeCreator, mRequestNodes.get(0));					
					break;
				default:
				}
			}else if(totalDepth == 3){
				switch(mIndex){
				case 1:
					if(status == 1){
						setNodeViewInformation(mIndex+1, nodeCreator, mRequestNodes.get(mIndex+1));			
					}
					break;
				case 2:
					setNodeViewInformation(totalDepth, nodeCreator, mRequestNodes.get(totalDepth));
					break;					
				case 3:
					setNodeViewInformation(0, nodeCreator, mRequestNodes.get(0));					
					break;
				default:
				}				
			}
		}
	}
	
	/**
	 * Fills one node slot: it loads the image from the profile URL through the shared loader,
	 * makes the slot background visible and sets the name label.
	 */
	private void setNodeViewInformation(int idx, LoveNodeCreator nodeCreator, LoveRequestNode node){
		mDownloader.displayImage( 
				SspTools.getSspProfileImageUrl(node.getUrl(), true),
				nodeCreator.getImageViewAtPosition(idx) );
		nodeCreator.getImageBackgroundViewAtPosition(idx).setVisibility(View.VISIBLE);
		
		setUserIDAtTextView(nodeCreator, node.getUserId(), idx);
	}
	
	/**
	 * 익명 처리와 닉네임 처리 후 setText로 보여준다.
	 * @param nodeCreator
	 * @param userjid
	 * @param pos
	 */
	public void setUserIDAtTextView(LoveNodeCreator nodeCreator, String userjid, int pos){
		FriendHelper friendHelper = FriendHelper.getFriendHelper(mContext);
		TextView tvUserid = nodeCreator.getTextViewAtPosition(pos);
		
		if(friendHelper.containsBuddy(userjid)){
			tvUserid.setText(mFriendHelper.getUsername(userjid));
		} else if(ConfigurationManager.USERJID.equals(userjid)) {
			tvUserid.setText(R.string.me);
		} else
			SspTools.setUserIdToAnonymous(mContext, userjid, nodeCreator.getTextViewAtPosition(pos));
		tvUserid.setVisibility(View.VISIBLE);		
	}
	
	/**
	 * 수신일 때만 보여진다.
	 */
	private void getGiftHistoryList(){
		boolean isNetworkConnected = SspTools.getNetWorkCondition(mContext);		

		if(isNetworkConnected){
			mGiftItems.clear();
			mGiftHistory.removeAllViews();
			
			final ArrayList<NameValuePair> postParameter = new ArrayList<NameValuePair>();
			postParameter.add(new BasicNameValuePair("cmd", "RETRIEVE_MISSION"));
			postParameter.add(new BasicNameValuePair("key", "123"));
			postParameter.add(new BasicNameValuePair("seq", "123"));
			postParameter.add(new BasicNameValuePair("depth1_id", mRequestNodes.get(1).getUserId()));
			postParameter.add(new BasicNameValuePair("total_depth", String.valueOf(mRequestInfo.getTotalDepth())));
			postParameter.add(new BasicNameValuePair("start_id", mRequestInfo.getStartID()));
			postParameter.add(new BasicNameValuePair("end_id", mRequestInfo.getPartnerID()));
			
			if(!mProgressDialog.isShowing()){
				mProgressDialog.show();
			}
			
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						HttpPostRequest httpPostRequest = new HttpPostRequest(mContext);
						JSONObject object = httpPostRequest.httpPostServerWithNameValuePair(SspConsts.TALK_DO, postParameter);
						
						// Only a response with RESULT true adds names; any other response still
						// runs the UI step, which then just dismisses the dialog.
						if(object != null && object.getBoolean("RESULT")) {
							JSONArray giftHistoryList = object.getJSONArray("MISSION_LIST");
							
							String itemName;
							
							for (int i = 0; i < giftHistoryList.length(); i++) {
								itemName = giftHistoryList.getJSONObject(i).getString("usedItem");
								mGiftItems.add(itemName);
							}
						}
						
						runOnUiThread(new Runnable(){

							@Override
							public void run() {
								LayoutInflater inflater = LayoutInflater.from(mContext);
								LinearLayout history;
								ImageView ivHistory;
								TextView tvHistory;
								String nameTxt = "", cubeName;
								
								for(int i = 0; i < mGiftItems.size(); i++){
									history = (LinearLayout)inflater.inflate(R.layout.love_row_gifthistory, null);
									ivHistory = (ImageView) history.findViewById(R.id.iv_gifthistory);
									tvHistory = (TextView) history.findViewById(R.id.tv_gifthistory);
									
									cubeName = mGiftItems.get(i);
									// Only "diamond" and "platinum" set a name and icon. Any other
									// value keeps the name text from the previous row (empty for
									// the first row) and sets no icon.
									if(cubeName.equals("diamond")){
										nameTxt = "Diamond Mission Cube";
										ivHistory.setImageResource(R.drawable.item_rainbowcubeicon);
									}else if(cubeName.equals("platinum")){
										nameTxt = "Platinum Mission Cube";
										ivHistory.setImageResource(R.drawable.item_platinumcubeicon);
									}									
									tvHistory.setText(getString(R.string.love_mission_histroy_des, nameTxt));
									mGiftHistory.addView(history);
								}	
								
								if(mProgressDialog.isShowing()){
									mProgressDialog.dismiss();
								}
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

	/**
	 * 타임 큐브 아이템 사용 팝업 - 타이틀/ 전체 사용/ 아이템 정보
	 */	
	public void showTimeCubePopup(View v){
		ArrayList<ShopItem> cubeItems;	
		cubeItems = mShopItemManager.getLoveItemListFromType(ShopItemManager.LoveItemType.Cube);
		
		final ShopItemPopup shopItemPopup = new ShopItemPopup(mContext);
		final ArrayList<ShopItem> fcubeItems = cubeItems;
		final Dialog cubePopup = shopItemPopup.createItemPopup(R.layout.love_view_buyitem3, getString(R.string.shop_popup_keytitle2), cubeItems);
				
		cubePopup.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The selected index from the popup is used directly as an index into the same
				// list that built the popup.
				int selectedIdx = shopItemPopup.getSelectedIdx();				
				final ShopItem item = fcubeItems.get(selectedIdx);
				int itemNumber = item.getItemNumber();
				
				if(itemNumber == 0){
					/**
					 * 아이템이 남아있지 않아요. 상점에가서 아이템 구입화면을 보여준다.
					 */					
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setMessage(getString(R.string.shop_popup_notenough, item.getItemName()));
					builder.setCancelable(true);
					builder.setPositiveButton(getString(R.string.ok), 
							                  new DialogInterface.OnClickListener() {
												
												@Override
												public void onClick(DialogInterface dialog, int which) {
													startActivity(new Intent(mContext, ShopMainActivity.class));												
												}
											});
					builder.setNegativeButton(getString(R.string.cancel), 
											  new DialogInterface.OnClickListener() {
												
												@Override
												public void onClick(DialogInterface dialog, int which) {
												}
											});
					
					AlertDialog alertDialog = builder.create();
					alertDialog.show();					
				}else{
					item.useItem();
				}				
				cubePopup.dismiss();
			}
		});		
		cubePopup.show();
	}
	
	/**
	 * A single dispatcher for the back button, the cube shop button and the runtime buttons
	 * identified by the ID_ constants.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_left:
			onBackPressed();
			break;
		// Poke hands the next node, mIndex + 1, to the request screen along with the own index. On
		// the RESULT 0 path mIndex is 0, so this is node 1. NO_HISTORY keeps that screen off the
		// back stack.
		case ID_POKE:
			/**
			 * 콕 찌르기 - 다음 분기 친구 정보 토스
			 * 1. id					: 100으로 설정
			 * 2. Click - poke 
			 */
			Intent pokeintent = new Intent(mContext, LoveConnRequestActivity.class);
			pokeintent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			pokeintent.putExtra("INDEX", mIndex); // sender's index

			pokeintent.putExtra("FRIENDID", mRequestNodes.get(mIndex+1).getUserId()); // 1 depth outbelow id
			pokeintent.putExtra("PICURL"  , mRequestNodes.get(mIndex+1).getUrl());    // 1 depth outbelow url
			pokeintent.putExtra("FROM" , LoveSelectRequestActivity.class.getName());
			pokeintent.putExtra("TYPE" , ID_POKE);
			startActivity(pokeintent);
			break;
		case ID_TOSS:
			/**
			 * 선물정보와 함께 다음 분기 친구 보여준다.
			 * 1. id				     : 101로 설정
			 * 2. Total depth / curent : total depth -1(index값과 같을때)
			 * 3. Click - toss
			 */
			int totalDepth = mRequestInfo.getTotalDepth();
			// The user just before the last node, for example index 2 with total depth 3, sends
			// directly to the target through the request screen. Earlier users go to the friend
			// list screen with the partner id instead.
			if((totalDepth-1) == mIndex){
				/**
				 * 1. 마지막 분기에서 연결이 됐을 때, 제일 처음으로 선물정보 보내는 activity
				 *    - 이때는 선물상태를 변경하는 부분이 들어가야 한다.
				 * 2. 마지막 분기 받은사람 0:{sender index} -> TOSS 
				 */
				Intent giftIntent = new Intent(mContext, LoveConnRequestActivity.class);
				giftIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				giftIntent.putExtra("INDEX", mIndex); // sender's index as me...

				giftIntent.putExtra("TYPE" , ID_TOSS);
				giftIntent.putExtra("FRIENDID", mTargetId);
				giftIntent.putExtra("FROM" , LoveSelectRequestActivity.class.getName());
				startActivity(giftIntent);				
			}else{
				/**
				 * 선물을 token 하여 재전송, 선물 정보 보여주는 activity
				 */
				Intent talkIntent = new Intent(mContext, LoveConnFrndsActivity.class);
				talkIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				talkIntent.putExtra("INDEX", mIndex); // sender's index

				talkIntent.putExtra("PARTNERID", mTargetId);
				talkIntent.putExtra("TYPE" , ID_TOSS);
				startActivity(talkIntent);				
			}
			break;
		// Talk requests the other endpoint's info through XMPP. If the user is the start, the
		// receiver is the partner; if the user is the partner, it is the start; otherwise receiver
		// stays an empty string. No request is made without network.
		case ID_TALK:
			/**
			 * 톡 - 상대방 정보를 요청한다.
			 * 1. id				: 102로 설정
			 */		
			boolean isNetworkConnected = SspTools.getNetWorkCondition(mContext);
			
			if(isNetworkConnected){
				String receiver = "";
				if(mRequestInfo.getStartID().equals(ConfigurationManager.USERJID)){
					receiver = mRequestInfo.getPartnerID();
				}else if(mRequestInfo.getPartnerID().equals(ConfigurationManager.USERJID)){
					receiver = mRequestInfo.getStartID();
				}
		    	XmppBuddies.requestFriendInfo(receiver, "4");		    
			}							
			break;
		case ID_COMPLETE:
			/**
			 * 프로필 보기 activity
			 */
			Intent compintent = new Intent(mContext, LoveDetailInfoActivity.class);
			compintent.putExtra("FROM" , LoveSelectRequestActivity.class.getName());
			compintent.putExtra("PICURL", mRequestNodes.get(1).getUrl());
			startActivity(compintent);
			break;
		// Deny asks for confirmation first. On OK with a network connection it posts
		// CONNECTION_DENY with the own index as progress_depth and the previous node as before_id,
		// which needs mIndex to be at least 1; on success it opens the connection tab screen.
		case ID_DENY:
			/**
			 * 연결요청 거절
			 * 1. id				: 104로 등록
			 */			
			final AlertDialog denyDialog = new AlertDialog.Builder(mContext)
			.setMessage(getString(R.string.dialog_connection_deny))
			.setCancelable(true)
			.setPositiveButton(getString(R.string.ok), 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {									
							boolean isNetworkConnected = SspTools.getNetWorkCondition(mContext);
							
							if(isNetworkConnected){
								final ArrayList<NameValuePair> postParameter = new ArrayList<NameValuePair>();
								postParameter.add(new BasicNameValuePair("cmd", "CONNECTION_DENY"));
								postParameter.add(new BasicNameValuePair("seq", "123"));
								postParameter.add(new BasicNameValuePair("key", "<API_KEY>"));
								postParameter.add(new BasicNameValuePair("start_id", mRequestInfo.getStartID()));
								postParameter.add(new BasicNameValuePair("end_id", mRequestInfo.getPartnerID()));
								postParameter.add(new BasicNameValuePair("total_depth", String.valueOf(mRequestInfo.getTotalDepth())));
								postParameter.add(new BasicNameValuePair("progress_depth", String.valueOf(mIndex)));
								postParameter.add(new BasicNameValuePair("user_id", ConfigurationManager.USERJID));
								postParameter.add(new BasicNameValuePair("before_id", mRequestNodes.get(mIndex-1).getUserId()));
								
								if(!mProgressDialog.isShowing()){
									mProgressDialog.show();
								}
								
								new Thread(new Runnable() {
									
									@Override
									public void run() {
										try {
											HttpPostRequest httpPostRequest = new HttpPostRequest(mContext);
											JSONObject object = httpPostRequest.httpPostServerWithNameValuePair(SspConsts.TALK_DO, postParameter);
											boolean success = object != null && object.getBoolean("RESULT");
											
											// startActivity is called here from the worker thread,
											// before the dialog dismissal is posted back to the UI
											// thread.
											if(success){
												Intent intent = new Intent();
												intent.setClass(mContext, LoveConnectionTabAct.class); 
												startActivity(intent);
											}
											
											runOnUiThread(new Runnable(){

												@Override
												public void run() {
													if(mProgressDialog.isShowing()){
														mProgressDialog.dismiss();
													}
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
				})
				.setNegativeButton(getString(R.string.cancel), 
						new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int whichButton) {
				            }
				}).create();
			denyDialog.show(); 			
			break;
			
		// Extends the connection time with a cube. The popup offers the first three cube items, so
		// the cube list must hold at least three entries.
		case R.id.btn_count_shopbtn:
			/**
			 * Connection remain time extension shop item popup
			 */
			ArrayList<ShopItem> mCubeItems = new ArrayList<ShopItem>();
			mCubeItems = mShopItemManager.getLoveItemListFromType(ShopItemManager.LoveItemType.Cube);
			
			ArrayList<ShopItem> items = new ArrayList<ShopItem>();
			items.add(mCubeItems.get(0));
			items.add(mCubeItems.get(1));
			items.add(mCubeItems.get(2));
			
			final ShopItemPopup shopItemPopup = new ShopItemPopup(mContext);
			final ArrayList<ShopItem> fitems = items;
			final Dialog cubePopup = shopItemPopup.createItemPopup(R.layout.love_view_buyitem3, getString(R.string.shop_popup_cubetitle), items);
			cubePopup.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int selectedIdx = shopItemPopup.getSelectedIdx();				
					final ShopItem item = fitems.get(selectedIdx);
					int itemNumber = item.getItemNumber();
					
					// With none left, the popup closes and a dialog offers the shop; nothing is
					// sent to the server.
					if(itemNumber == 0){
						/**
						 * 아이템이 남아있지 않아요. 상점에가서 아이템 구입화면을 보여준다.
						 */					
						cubePopup.dismiss();
						
						AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
						builder.setMessage(getString(R.string.shop_popup_notenough, item.getItemName()));
						builder.setCancelable(true);
						builder.setPositiveButton(getString(R.string.ok), 
								                  new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														startActivity(new Intent(mContext, ShopMainActivity.class));												
													}
												});
						builder.setNegativeButton(getString(R.string.cancel), 
								  new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
									}
								});
						
						AlertDialog alertDialog = builder.create();
						alertDialog.show();					
					}else{

						/*
						 * 1. Connection remain time extension 
						 * 2. Save, itemlist refreash
						 * 3. Connection refreash 
						 * 
						 */
						final ArrayList<NameValuePair> postParameter = new ArrayList<NameValuePair>();
						postParameter.add(new BasicNameValuePair("cmd", "EXPAND_TIME"));
						postParameter.add(new BasicNameValuePair("seq", "123"));
						postParameter.add(new BasicNameValuePair("key", "123"));
						postParameter.add(new BasicNameValuePair("start_id", mRequestInfo.getStartID()));
						postParameter.add(new BasicNameValuePair("end_id", mRequestInfo.getPartnerID()));
						postParameter.add(new BasicNameValuePair("total_depth", String.valueOf(mRequestInfo.getTotalDepth())));
						postParameter.add(new BasicNameValuePair("depth1_id", mRequestInfo.getNodes().get(1).getUserId()));
						postParameter.add(new BasicNameValuePair("used_cube", item.getItemType()));					
						
						if(!mProgressDialog.isShowing()){
							mProgressDialog.show();
						}
			
						new Thread(new Runnable() {						
							@Override
							public void run() {
								try {
									HttpPostRequest httpPostRequest = new HttpPostRequest(mContext);
									JSONObject object = httpPostRequest.httpPostServerWithNameValuePair(SspConsts.TALK_DO, postParameter);
									
									if(object != null){
										boolean success = object.getBoolean("RESULT");
										if(success){
											runOnUiThread(new Runnable() {
												
												@Override
												public void run() {
													item.useItem();
													getConnectionRemainTime();
													
													final AlertDialog dialog = new AlertDialog.Builder(mContext)
												           					.setMessage(getString(R.string.shop_item_used, item.getItemName()))
												          					.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
												                					@Override
												                					public void onClick(DialogInterface arg0, int arg1) {
												                					}
												            					}).create();
													dialog.show(); 																														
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
								// Runs after the try, including after a caught timeout or JSON
								// error, so the progress dialog is dismissed on those paths as
								// well.
								runOnUiThread(new Runnable(){

									@Override
									public void run() {
										if(mProgressDialog.isShowing()){
											mProgressDialog.dismiss();
										}
									}
									
								});	
							}
						}).start();						
					}				
					cubePopup.dismiss();
				}
			});	
			cubePopup.show();
			break;
		}
	}	
	
	/**
	 * Asks the server how long the connection has left and restarts the countdown with it. It is
	 * called from getConnectedInfo and again after a cube extends the time. It needs node 1 in
	 * mRequestNodes.
	 */
	private void getConnectionRemainTime(){
		/**
		 * 남은 연결 시간 요청
		 */
		final ArrayList<NameValuePair> postParameter = new ArrayList<NameValuePair>();
		postParameter.add(new BasicNameValuePair("cmd", "RETRIEVE_REMAIN_TIME"));
		postParameter.add(new BasicNameValuePair("seq", "123"));
		postParameter.add(new BasicNameValuePair("key", "123"));
		postParameter.add(new BasicNameValuePair("start_id", mRequestInfo.getStartID()));
		postParameter.add(new BasicNameValuePair("end_id", mRequestInfo.getPartnerID()));
		postParameter.add(new BasicNameValuePair("total_depth", String.valueOf(mRequestInfo.getTotalDepth())));					
		postParameter.add(new BasicNameValuePair("depth1_id", mRequestNodes.get(1).getUserId()));

		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					HttpPostRequest httpPostRequest = new HttpPostRequest(mContext);
					final JSONObject object = httpPostRequest.httpPostServerWithNameValuePair(SspConsts.TALK_DO, postParameter);
					
					if(object != null){
						
						runOnUiThread(new Runnable(){

							@Override
							public void run() {
								try {
									boolean success = object.getBoolean("RESULT");
									if(success){
										// gap_timestamp goes straight to CountDownTimer, which
										// takes milliseconds.
										int gapTime = object.getInt("gap_timestamp");
										startCountDownTimer(gapTime);
									}else{
										// PATH_NOT_EXSIST means the chain is gone; the
										// non-cancelable dialog's OK leaves the screen. Other
										// error codes, or a missing code, are ignored by the catch
										// below.
										if(object.getString("ERROR_CODE").equals("PATH_NOT_EXSIST")){
											final AlertDialog dialog = new AlertDialog.Builder(mContext)
											.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					                			@Override
					                			public void onClick(DialogInterface arg0, int arg1) {
					                				onBackPressed();
					                			}
											}).setCancelable(false).setMessage(R.string.love_connection_canceled)
											.create();
											dialog.show();			
										}	
									}
								} catch (Exception e) {
								}								
							}							
						});					
					}			
				} catch (ConnectTimeoutException e) {
					SspService.displayToast(mContext.getString(R.string.no_network), null, false);
					e.printStackTrace();
				}				
			}
		}).start();	
	}
	
	/**
	 * Cancels any running timer first, so a refresh after using a cube does not leave two timers
	 * writing to the same labels. It then ticks once per second until remainTime milliseconds have
	 * passed.
	 */
	private void startCountDownTimer(int remainTime){	
		if(mCountDownTimer != null){
			mCountDownTimer.cancel();
		}
		
		mCountDownTimer = new CountDownTimer(remainTime, 1000) {
		     public void onTick(long millisUntilFinished) {
		    	 // For example, 90061000 ms gives 1 day, 1 hour, 1 minute and 1 second, shown as
		    	 // "01 : 01 : 01" with the day label "1". Hours wrap at 24 because whole days go
		    	 // to the separate day label.
		    	 int seconds = (int) (millisUntilFinished / 1000) % 60 ;
		    	 int minutes = (int) ((millisUntilFinished / (1000*60)) % 60);
		    	 int hours   = (int) ((millisUntilFinished / (1000*60*60)) % 24);
		    	 String time  = String.format("%02d : %02d : %02d",hours, minutes, seconds);
		    	 
		    	 int dayTime   = (int) (millisUntilFinished / (1000*60*60) / 24);
		    	 String day = String.valueOf(dayTime);
		    	 
		    	 mTvRemainTime.setText(time);
		    	 mTvRemainDay.setText(day);
		     }
		     public void onFinish() {
		     }
		 }.start();
	}
	
	/** UI 구성 **************************************************************************************************/
	 
	private void setViewResourcesID(){	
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
	}
	
	/**
	 * ORs the fake-bold flag into the existing paint flags, so flags already set stay on.
	 */
	private TextView setBold(int id) {
		TextView textview = (TextView) findViewById(id);
		textview.setPaintFlags(textview.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
		
		return textview;
	}
	
	/**
	 * 상대방의 기본 정보를 요청하여 화면에 보여준다.
	 */
	private void setPartnerInfo(String userid){
		boolean isNetworkConnected = SspTools.getNetWorkCondition(mContext);		
		
		if(isNetworkConnected){
			final ArrayList<NameValuePair> postParameter = new ArrayList<NameValuePair>();
			postParameter.add(new BasicNameValuePair("cmd", "get_basic_info"));
			postParameter.add(new BasicNameValuePair("iso3language", Locale.getDefault().getISO3Language()));
			postParameter.add(new BasicNameValuePair("userIdx", userid));
			
			if(!mProgressDialog.isShowing()){
				mProgressDialog.show();
			}
			
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						HttpPostRequest httpPostRequest = new HttpPostRequest(mContext);
						JSONObject object = httpPostRequest.httpPostServerWithNameValuePair(SspConsts.LOVE_DO, postParameter);
						
						// Only a result of "result_ok" is parsed; any other response skips
						// straight to the dismissal.
						if(object != null && object.getString("result").equals("result_ok")){
							JSONObject response = object.getJSONObject("response");
							
							/**
							 * url parsing
							 * 1. profile image
							 * 2. additional image
							 */
							final String profile = response.getString("profile"); // profile
							// "additional" holds a JSON array encoded as a string, so it is parsed
							// a second time here.
							final JSONArray subImages = new JSONArray( response.getString("additional")); // additional

							/**
							 * Profile image와 additional images로부터 받은 url을 list에 담아두고, set view에서
							 * 이미지 클릭시 이미지뷰 set후 모두 보기부분에서 리스트 넘겨준다.
							 */
							if (subImages != null) {
								mProfileImages.clear();								
								runOnUiThread(new Runnable(){

									@Override
									public void run() {
										if(!TextUtils.isEmpty(profile)){
											mProfileImages.add( profile  );
										}

										for(int i = 0; i < subImages.length(); i++){
											try {
												String url = subImages.getString(i);
												mProfileImages.add( url );
												mDownloader.displayImage( SspTools.getSspProfileImageUrl(url, true), 
														        		  mIvSubImages.get(i));
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}		
									}	
								});
							}
														
							// Jackson turns the whole response into a map; each field is then read
							// as text with String.valueOf or as a number with Integer.valueOf.
							final HashMap<String, String> results = new ObjectMapper().readValue(response.toString(), HashMap.class);
							
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() { 									
									/**
									 * 1/ gender	 2/address    3/jobDesc   4/job    5/bloodType
									 * 6/age		 
									 * 7/height	 8/weight     
									 * 9/educationLv 10/educationStage  11/educationDesc
									 * 12/annualIncome 13/house 14/houseDesc
									 * 15/car  16/carDesc
									 * 17/cigarette 18/cigaretteDesc
									 * 20/religion  21/religionDesc
									 * 22/drink     23/drinkDesc
									 */
									String gender;
									// Gender code 1 is shown as male; every other value is shown
									// as female.
									if(Integer.valueOf(results.get("gender")) == 1){
										gender = getString(R.string.male);
									}else{
										gender = getString(R.string.female);
									}									
									TextView tvGender = mBasicInfo.get(R.id.tv_info_sex);
									tvGender.setText(gender);									
									
									String age = String.valueOf(results.get("age"));
									TextView tvAge = mBasicInfo.get(R.id.tv_info_age);
									tvAge.setText(getString(R.string.detail_age_unit ,age));
									
									String height = String.valueOf(results.get("height"));
									TextView tvHeight = mBasicInfo.get(R.id.tv_info_height);
									tvHeight.setText(getString(R.string.detail_height_unit, height)); 
																		
									String weight = String.valueOf(results.get("weight"));									
									TextView tvWeight = mBasicInfo.get(R.id.tv_info_weight);
									tvWeight.setText(LoveConsts.getWeightWord(mContext, height, weight)); 

									String address = String.valueOf(results.get("address"));
									TextView tvAddr = mBasicInfo.get(R.id.tv_info_region);
									tvAddr.setText(address); // String
									
									String jobDesc = String.valueOf(results.get("jobDesc"));
									TextView tvJob = mBasicInfo.get(R.id.tv_info_job);
									
									// An empty job description shows the job list entry at the
									// numeric job index in black; otherwise the free-text
									// description is shown in the accent color.
									if(TextUtils.isEmpty(jobDesc)){
										/**
										 * String job
										 */
										ArrayList<String> jobs = LoveConsts.getJobs(mContext);
										int job = Integer.valueOf(results.get("job"));
										tvJob.setTextColor(Color.BLACK);
										tvJob.setText(jobs.get(job)); // String
									}else{
										tvJob.setTextColor(Color.parseColor("#7b0046"));
										tvJob.setText(jobDesc); // String
									}
									
									// bloodType indexes the blood type string array directly,
									// starting at 0.
									int bloodType = Integer.valueOf(results.get("bloodType"));
									String[] bloods = mContext.getResources().getStringArray(R.array.love_info_blood);
									TextView tvBlood = mBasicInfo.get(R.id.tv_info_blood);
									tvBlood.setText(bloods[bloodType]); // String

									
									String eduDesc = String.valueOf(results.get("educationDesc"));
									TextView tvAcademic = mDetailInfo.get(R.id.tv_detail_academic);									
									
									// Education levels start at 1. For example, level 2 with stage
									// 1 shows academics entry 1, a space, then stage entry 0.
									// Level 0 shows the private-information text in grey.
									if(TextUtils.isEmpty(eduDesc)){
										/**
										 * 1. edu 0이면, private information
										 * 2. edu가 있으면 학력, stage가 있으면 학력 + " " + stage
										 */										
										int eduLv = Integer.valueOf(results.get("educationLv"));										
										String academic = ""; // Intended Initialized blank space 
										if(eduLv > 0){											
											ArrayList<String> academics = LoveConsts.getAcademics(mContext);
											academic = academics.get(eduLv-1);

											int eduGrad = Integer.valueOf(results.get("educationStage"));
											if( eduGrad > 0 ){
												String[] eduStage = mContext.getResources().getStringArray(R.array.love_info_edu_stage);
												academic += " " + eduStage[eduGrad-1];
											}
											tvAcademic.setTextColor(Color.BLACK);
										}else{
											tvAcademic.setTextColor(Color.parseColor("#959595"));
											academic = getString(R.string.private_info);
										}
										tvAcademic.setText(academic); // String	
									}else{
										tvAcademic.setTextColor(Color.parseColor("#7b0046"));
										tvAcademic.setText(eduDesc); // String		
									}
																		
									TextView tvIncome = mBasicInfo.get(R.id.tv_info_revenue);
									String income = String.valueOf(results.get("annualIncome"));
									// Income code 0 is private, 1 and 2 map to the two fixed range
									// strings, and any other value is inserted into the revenue
									// unit format.
									if(income.equals("0")){
										tvIncome.setTextColor(Color.parseColor("#959595"));									
										tvIncome.setText(R.string.private_info);
									}else if(income.equals("1")){
										tvIncome.setTextColor(Color.BLACK);
										tvIncome.setText(R.string.under_1500);
									}else if(income.equals("2")){
										tvIncome.setTextColor(Color.BLACK);
										tvIncome.setText(R.string.over_1500);
									}else{
										tvIncome.setTextColor(Color.BLACK);
										tvIncome.setText(getString(R.string.detail_revenue_unit, income));
									}
							
									String houseDesc = String.valueOf(results.get("houseDesc"));
									TextView tvHouse = mDetailInfo.get(R.id.tv_detail_house);
									
									// The same pattern is used for house, car, cigarette, drink
									// and religion. Code 0 shows the description, or the
									// private-information text in grey when it is empty; code 1
									// adds the topic icon and code 2 the none or no icon, each
									// before the description. Other codes leave the view
									// unchanged.
									int house = Integer.valueOf(results.get("house"));
									if(house == 0){	
										/**
										 * 1. description이 없으면, private information
										 * 2. description이 있으면, description
										 */	
										if(TextUtils.isEmpty(houseDesc)){
											tvHouse.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
											tvHouse.setTextColor(Color.parseColor("#959595"));
											tvHouse.setText(R.string.private_info); 
										}else{
											tvHouse.setText(houseDesc); 
										}
									}else{
										if(house == 1){
											Drawable houseImg = getResources().getDrawable(R.drawable.results_houseicon);
											tvHouse.setCompoundDrawablesWithIntrinsicBounds(houseImg, null, null, null);
											tvHouse.setCompoundDrawablePadding(10);
											tvHouse.setText(houseDesc);  // String
										}else if(house == 2){
											Drawable done = getResources().getDrawable(R.drawable.results_noneicon);
											tvHouse.setCompoundDrawablesWithIntrinsicBounds(done, null, null, null);
											tvHouse.setCompoundDrawablePadding(10);
											tvHouse.setText(houseDesc);	// String								
										}
									}
							
									String carDesc = String.valueOf(results.get("carDesc"));
									TextView tvCar = mDetailInfo.get(R.id.tv_detail_car);
									
									int car = Integer.valueOf(results.get("car"));
									if(car == 0){	
										if(TextUtils.isEmpty(carDesc)){
											tvCar.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
											tvCar.setTextColor(Color.parseColor("#959595"));
											tvCar.setText(R.string.private_info);
										}else	{
											tvCar.setText(carDesc);
										}
									}else{									
										if(car == 1){
											Drawable carImg = getResources().getDrawable(R.drawable.results_caricon);
											tvCar.setCompoundDrawablesWithIntrinsicBounds(carImg, null, null, null);
											tvCar.setCompoundDrawablePadding(10);
											tvCar.setText(carDesc);
										}else if(car == 2){
											Drawable done = getResources().getDrawable(R.drawable.results_noneicon);
											tvCar.setCompoundDrawablesWithIntrinsicBounds(done, null, null, null);
											tvCar.setCompoundDrawablePadding(10);
											tvCar.setText(carDesc);																									
										}
									}	
									
									String smokeDesc = String.valueOf(results.get("cigaretteDesc"));
									TextView tvSmoke = mDetailInfo.get(R.id.tv_detail_smoke);
									
									int smoke = Integer.valueOf(results.get("cigarette"));
									if(smoke == 0){	
										if(TextUtils.isEmpty(smokeDesc)){
											tvSmoke.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
											tvSmoke.setTextColor(Color.parseColor("#959595"));
											tvSmoke.setText(R.string.private_info);
										}else{
											tvSmoke.setText(smokeDesc);										
										}
									}else{									
										if(smoke == 1){
											Drawable smokeImg = getResources().getDrawable(R.drawable.results_smokeicon);
											tvSmoke.setCompoundDrawablesWithIntrinsicBounds(smokeImg, null, null, null);
											tvSmoke.setCompoundDrawablePadding(10);
											tvSmoke.setText(smokeDesc);
										}else if(smoke == 2){
											Drawable done = getResources().getDrawable(R.drawable.results_noneicon);
											tvSmoke.setCompoundDrawablesWithIntrinsicBounds(done, null, null, null);
											tvSmoke.setCompoundDrawablePadding(10);
											tvSmoke.setText(smokeDesc);																									
										}
									}									
		
									String drinkDesc = String.valueOf(results.get("drinkDesc"));
									TextView tvDrink = mDetailInfo.get(R.id.tv_detail_beer);									
									
									int drink = Integer.valueOf(results.get("drink"));
									if(drink == 0){	
										if(TextUtils.isEmpty(drinkDesc)){
											tvDrink.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
											tvDrink.setTextColor(Color.parseColor("#959595"));
											tvDrink.setText(R.string.private_info);
										}else{
											tvDrink.setText(drinkDesc);
										}
									}else{									
										if(drink == 1){
											Drawable drinkImg = getResources().getDrawable(R.drawable.results_beericon);
											tvDrink.setCompoundDrawablesWithIntrinsicBounds(drinkImg, null, null, null);
											tvDrink.setCompoundDrawablePadding(10);
											tvDrink.setText(drinkDesc);
										}else if(drink == 2){
											Drawable done = getResources().getDrawable(R.drawable.results_noneicon);
											tvDrink.setCompoundDrawablesWithIntrinsicBounds(done, null, null, null);
											tvDrink.setCompoundDrawablePadding(10);
											tvDrink.setText(drinkDesc);																									
										}
									}									
									
									String religionDesc = String.valueOf(results.get("religionDesc"));
									TextView tvReligion = mDetailInfo.get(R.id.tv_detail_religion);									
									
									int religion = Integer.valueOf(results.get("religion"));
									if(religion == 0){	
										if(TextUtils.isEmpty(religionDesc)){
											tvReligion.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
											tvReligion.setTextColor(Color.parseColor("#959595"));
											tvReligion.setText(R.string.private_info);
										}else{
											tvReligion.setText(religionDesc);	
										}										
									}else{									
										if(religion == 1){
											Drawable religionImg = getResources().getDrawable(R.drawable.results_yesicon);
											tvReligion.setCompoundDrawablesWithIntrinsicBounds(religionImg, null, null, null);
											tvReligion.setCompoundDrawablePadding(10);
											tvReligion.setText(religionDesc);
										}else if(religion == 2){
											Drawable religionImg = getResources().getDrawable(R.drawable.results_noicon);
											tvReligion.setCompoundDrawablesWithIntrinsicBounds(religionImg, null, null, null);
											tvReligion.setCompoundDrawablePadding(10);
											tvReligion.setText(religionDesc);									
										}
									}									
								}
							});
						}
					} catch (ConnectTimeoutException e) {
						SspService.displayToast(mContext.getString(R.string.no_network), null, false);
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					// Posted after the try, so the dialog is dismissed whether the request
					// succeeded, failed or threw.
					runOnUiThread(new Runnable(){
						@Override
						public void run() {
							if(mProgressDialog.isShowing()){
								mProgressDialog.dismiss();
							}
						}						
					});	
				}
			}).start();		
		}
	}
	
	/**
	 * Listener for a profile thumbnail or the partner node. It opens the image viewer with every
	 * loaded URL and the start index it was given. Its own mIndex hides the activity's field of
	 * the same name.
	 */
	class OnProfileImageClicked implements View.OnClickListener{

		private int mIndex = 0; 
		
		public OnProfileImageClicked(int index) {
			this.mIndex= index;
		}
		
		@Override
		public void onClick(View v) {		

			// The viewer opens only when the partner is not the signed-in user and at least one
			// image URL has been loaded.
			if (!ConfigurationManager.USERJID.equals(mRequestInfo.getPartnerID()) && 
					mProfileImages != null && mProfileImages.size() > 0) {
				Intent intent = new Intent(mContext, LoveProfileImageActivity.class); 
				intent.putExtra("userid", mRequestInfo.getPartnerID());
				intent.putExtra("imageurls", mProfileImages);
				intent.putExtra("index", mIndex);
				startActivity(intent);
			}
		}
	}	
}
