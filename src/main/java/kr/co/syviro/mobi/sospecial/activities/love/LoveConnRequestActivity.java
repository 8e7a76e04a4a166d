/*
 * Lets the user forward a love connection chain to a chosen friend, as either a poke or a toss,
 * with an optional message and, on the first hop only, an optional mission item. onCreate wires
 * the views and loads the shared request info and the owned mission items. onResume reads the
 * intent extras, draws the chain of nodes and builds the mission picker when the index is 0. The
 * send button opens a confirmation dialog whose OK branch posts server requests on worker threads,
 * and all of those requests share one progress dialog that they show and then dismiss on the UI
 * thread.
 */
package kr.co.syviro.mobi.sospecial.activities.love;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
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
import kr.co.syviro.mobi.sospecial.activities.shop.ShopItemManager.LoveItemType;
import kr.co.syviro.mobi.sospecial.activities.shop.ShopMainActivity;
import kr.co.syviro.mobi.sospecial.databases.FriendHelper;
import kr.co.syviro.mobi.sospecial.databases.SSDatabase;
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
import org.json.JSONException;
import org.json.JSONObject;

public class LoveConnRequestActivity extends Activity implements OnClickListener {

	/**
	 * POKE and TOSS are compared with the "TYPE" intent extra; they choose the background, the
	 * send path in onClick and the mission_type value sent with a mission.
	 */
	public static final int POKE = 100;
	public static final int TOSS = 101;
	
	private Context mContext;
	/**
	 * Supplies the partner id, start id, total depth and hot flag used for the node layout and in
	 * every request. It comes from the application object, so it must be set there before this
	 * screen starts.
	 */
	private LoveRequestInfo	mSelRequestInfo;
	private TextView mTvTitle;
	private TextView mTvMissionDesc;
	private TextView mEtInput;
	private LinearLayout mLvMissionRoot;
	private LinearLayout mLvMissionItems;
	private LinearLayout mLvMissionSelect;
	private ShopItemManager mShopItemManager;
	private ArrayList<ShopItem> mMissionItems;
	private SspApplication mApplication;
	private FriendHelper mFriendHelper;
	
	private String mFriendId;
	private String mFriendUrl;
	private NoWheelProgressDialog mProgressDialog;
	
	/**
	 * Position of the current user in the chain, from the "INDEX" extra (-1 if absent). The
	 * friend's node sits at mIndex+1, and 0 marks the first hop, the only case where missions can
	 * be chosen.
	 */
	private int mIndex;
	private int mType;
	/**
	 * Index into mMissionItems of the chosen mission, or -1 for none. Mission registration is
	 * requested only when it is 0 or more.
	 */
	private int mSelectedIdx = -1;
	/**
	 * Per-slot selection flags for the mission picker, toggled by the item click handler so that
	 * at most one is true.
	 */
	private boolean[] mMissionSelected;
	/**
	 * Inflated mission item views, indexed like mMissionItems; recreated on each onResume.
	 */
	private View[] mItemContent;
	
	private ImageLoader mDownloader;
	private SSDatabase mDatabase;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.love_act_request);
		mContext = this;
		// Shown as soon as the screen is created; it is dismissed by the request callbacks or in
		// onDestroy.
		mProgressDialog = NoWheelProgressDialog.show(mContext, "", "", true, true, null);
		
		mApplication = (SspApplication) mContext.getApplicationContext();
		mSelRequestInfo = mApplication.getSelLoveRequestInfo();
		
		mLvMissionRoot = (LinearLayout) findViewById(R.id.lv_mission);
		mLvMissionItems = (LinearLayout) findViewById(R.id.lv_mission_items);
		mLvMissionSelect = (LinearLayout) findViewById(R.id.lv_mission_root);
		mTvTitle = (TextView) findViewById(R.id.tv_title);
		mEtInput = (EditText) findViewById(R.id.et_mission_input);
		mTvMissionDesc = (TextView) findViewById(R.id.tv_mission_desc);
		mFriendHelper = FriendHelper.getFriendHelper(mContext);
		findViewById(R.id.btn_sendMessage).setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
		
		mDownloader = new ImageLoader(mContext, R.drawable.results_profilepic,
        		ResolutionUtils.convertDipToPx(mContext, 50));
		// Two slots, matching the two mission descriptions that changeItemDesc knows.
		mMissionSelected = new boolean[2];
		
		mDatabase = SSDatabase.getInstance(mContext);
		mShopItemManager = ShopItemManager.getShopItemManager(mContext);
		// Loaded here, and loaded again in onMissionClicked so that item counts are current when
		// the picker is built.
		mMissionItems = mShopItemManager.getLoveItemListFromType(LoveItemType.Mission);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Clearing the container and recreating the view array lets onResume run again, for
		// example after returning from the shop, without adding the mission views twice.
		mLvMissionItems.removeAllViews();
		mItemContent = new View[2];
		
		Intent intent = getIntent();
		// Missing extras fall back to -1, or to null for the strings.
		mType = intent.getIntExtra("TYPE", -1);
		mIndex = intent.getIntExtra("INDEX", -1);
		mFriendId = intent.getStringExtra("FRIENDID");
		mFriendUrl = intent.getStringExtra("PICURL");
		
		mTvTitle.setText(getString(R.string.love_connect_title, mFriendId));
		
		View nodes = findViewById(R.id.view_nodes);
		// The node creator lays out the chain from the user to the partner over the total depth;
		// the partner's label is at position getTotalDepth().
		LoveNodeCreator nodeCreator = new LoveNodeCreator(mContext, nodes, mSelRequestInfo.getPartnerID(), mSelRequestInfo.getTotalDepth());
		nodeCreator.createSelectFriendNode();
		// The friend is the node right after the user. For example, with mIndex 0 the user's node
		// 0 is labelled "me", the friend's picture and name go on node 1, and the partner's name
		// goes on the last node.
		ImageView ivFrndImg = nodeCreator.getImageViewAtPosition(mIndex+1);
		
    	mDownloader.displayImage(SspTools.getSspProfileImageUrl(mFriendUrl, true), ivFrndImg);
    	
    	nodeCreator.getImageBackgroundViewAtPosition(mIndex+1).setVisibility(View.VISIBLE);
    	ivFrndImg.setVisibility(View.VISIBLE);
    	
    	nodeCreator.getTextViewAtPosition(mIndex).setText(getString(R.string.me));
		SspTools.setUserIdToAnonymous(mContext, mFriendId, nodeCreator.getTextViewAtPosition(mIndex + 1));
		SspTools.setUserIdToAnonymous(mContext, mSelRequestInfo.getPartnerID(), nodeCreator.getTextViewAtPosition(mSelRequestInfo.getTotalDepth()));
		
		// Node 1 is restyled to 13sp black; when mIndex is 0 this is the friend's label.
		TextView tvFriend = nodeCreator.getTextViewAtPosition(1);
		tvFriend.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		tvFriend.setTextColor(Color.BLACK);
    	
		// A type that is neither POKE nor TOSS keeps the layout's default background.
		if (mType == POKE)
			mLvMissionRoot.setBackgroundResource(R.drawable.sent_poke_bg);
		else if (mType == TOSS)
			mLvMissionRoot.setBackgroundResource(R.drawable.results_connect_bg);
		
		//처음 연결시에만 미션 선택이 생길수 있게
		if (mIndex == 0)
			onMissionClicked();
		else
			mLvMissionSelect.setVisibility(View.GONE);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if (mProgressDialog.isShowing())
			mProgressDialog.dismiss();
	}
	
	/**
	 * Builds one clickable view for each mission item into mLvMissionItems and clears any earlier
	 * selection. Each view shows its image as a background, its price and its owned count.
	 */
	private void onMissionClicked() {
		
		mSelectedIdx = -1;
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(0,  0, ResolutionUtils.convertPxToDip(mContext, 10), 0);
		
		LayoutInflater inflater = getLayoutInflater();
		mMissionItems = mShopItemManager.getLoveItemListFromType(LoveItemType.Mission);
		for (int i=0; i<mMissionItems.size(); i++) {
			
			ShopItem item = mMissionItems.get(i);
			int itemImage = item.getItemImage();
			int itemPrice = item.getItemPrice();
			int itemNumber = item.getItemNumber();
			
			// Inflated with no parent so that the shared wrap-content params set just below are
			// the ones that apply.
			mItemContent[i] = inflater.inflate(R.layout.love_view_market_item, null);
			mItemContent[i].setLayoutParams(params);
			// The tag stores the slot index that the click handler reads back to know which item
			// was tapped.
			mItemContent[i].setTag(i);
			
			mLvMissionItems.addView(mItemContent[i]);
			mItemContent[i].setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					
					// Walks every slot. Tapping a selected slot clears it and leaves -1. Tapping
					// an unselected slot whose count is above 0 selects it. A count of 0 or less
					// opens the shop dialog and leaves -1. Every other slot is cleared. Example:
					// slot 1 is selected and slot 0, with a count of 2, is tapped, so slot 0 turns
					// on, slot 1 turns off and mSelectedIdx becomes 0.
					mSelectedIdx = (Integer) v.getTag();
					for (int i=0; i<mMissionItems.size(); i++) {
						ImageView ivSelected = (ImageView) mItemContent[i].findViewById(R.id.iv_item_selected);
						
						if (i == mSelectedIdx) {
							if (mMissionSelected[i] == true) {
								mMissionSelected[i] = false;
								ivSelected.setVisibility(View.GONE);
								mSelectedIdx = -1;
							}
							else {
								
								ShopItem missionItem = mMissionItems.get(i);
								
								if (missionItem.getItemNumber() <= 0) {
									// an item not owned is offered in the shop, not chosen
									mSelectedIdx = -1;
									showShopPopupDialog(missionItem.getItemName());
								}
								else {
									mMissionSelected[i] = true;
									ivSelected.setVisibility(View.VISIBLE);
									mSelectedIdx = i;
								}
							}
						}
						else {
							mMissionSelected[i] = false;
							ivSelected.setVisibility(View.GONE);
						}
						
						Log.d("SOspeCIAL", mSelectedIdx+"");
					}
					
					// Runs after the loop so the description reflects the final mSelectedIdx.
					changeItemDesc();
				}
			});
			
			LinearLayout lvRoot = (LinearLayout) mItemContent[i].findViewById(R.id.lv_itemRoot);
			TextView tvPrice = (TextView) mItemContent[i].findViewById(R.id.tv_item_price);
			TextView tvNumber = (TextView) mItemContent[i].findViewById(R.id.tv_item_number);
			
			lvRoot.setBackgroundResource(itemImage);
			tvPrice.setText(String.valueOf(itemPrice));
			tvNumber.setText(getString(R.string.shop_item_count, itemNumber));
		}
	}
	
	/**
	 * Tells the user they lack the named item. OK opens ShopMainActivity, and on returning,
	 * onResume rebuilds the picker with fresh counts. Cancel only closes the dialog.
	 */
	private void showShopPopupDialog( String itemName ) {
		
		final AlertDialog dialog = new AlertDialog.Builder(mContext)
		.setMessage(getString(R.string.shop_popup_notenough, itemName))
		.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				startActivity(new Intent(mContext, ShopMainActivity.class));
			}
		})
		.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		})
		.create();
		
		dialog.show();
	}
	
	/**
	 * Maps mSelectedIdx 0 and 1 to their description strings; -1 or any other value clears the
	 * text.
	 */
	private void changeItemDesc() {

		if (mSelectedIdx == 0)
			mTvMissionDesc.setText(getString(R.string.shop_mission_des1));
		else if (mSelectedIdx == 1)
			mTvMissionDesc.setText(getString(R.string.shop_mission_des2));
		else {
			mTvMissionDesc.setText("");
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		
		switch(v.getId()) {
		
		case R.id.btn_left:
			onBackPressed();
			break;
		case R.id.btn_cancel:
			onBackPressed();
			break;
		case R.id.btn_sendMessage:
			// Nothing is sent until the user confirms with OK; cancelling the dialog leaves all
			// state unchanged.
			final AlertDialog dialog = new AlertDialog.Builder(mContext)
			.setMessage(getString(R.string.dialog_receive_toss0))
			.setCancelable(true)
			.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					dialog.dismiss();
					
					String msg = mEtInput.getText().toString();
					// An empty input is replaced by the default text, because
					// sendConnectRequestMessage silently skips empty messages.
					if (TextUtils.isEmpty(msg)) msg = getString(R.string.love_connect_default_msg);
					
					// For a toss, the mission and the message to the friend are sent only after
					// the server accepts the toss. When mIndex is 1, a default message to the
					// chain's start id is also sent at once, whatever the toss result.
					if (mType == TOSS) {
						sendConnectionTossRequest(msg);
						if (mIndex == 1) {
							msg = getString(R.string.love_request_default_msg);
							sendConnectRequestMessage(msg, mSelRequestInfo.getStartID());
						}
					}
					// Poke
					else if (mType == POKE) {
						
						// For a poke, the mission (if one is chosen), the message and the
						// navigation all happen at once, without waiting for any server response.
						if (mSelectedIdx >= 0)
							sendMissionRegistRequest(mFriendId);
						
						sendConnectRequestMessage(msg, mFriendId);
						Intent intent = new Intent(mContext, LoveConnectionTabAct.class);
						intent.putExtra("type", 0);
						// CLEAR_TOP with SINGLE_TOP reuses an existing tab activity and removes
						// the activities above it, this one included.
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(intent);
					}
				}

			}).create();
			dialog.show();
			break;
		}
	}
	
	/**
	 * Does nothing without a network. Otherwise it posts CONNECTION_TOSS to TALK_DO with
	 * progress_depth set to mIndex and selected_id set to the friend; follow-up work runs only on
	 * a successful response.
	 */
	private void sendConnectionTossRequest(final String msg) {

		boolean isNetworkConnected = SspTools.getNetWorkCondition(mContext);

		if (isNetworkConnected) {

			String startId = mSelRequestInfo.getStartID();
			final ArrayList<NameValuePair> postParameter = new ArrayList<NameValuePair>();
			postParameter.clear();
			postParameter.add(new BasicNameValuePair("cmd", "CONNECTION_TOSS"));
			postParameter.add(new BasicNameValuePair("seq", "123"));
			postParameter.add(new BasicNameValuePair("key", "API_KEY_PLACEHOLDER"));
			postParameter.add(new BasicNameValuePair("start_id", startId));
			postParameter.add(new BasicNameValuePair("end_id", mSelRequestInfo.getPartnerID()));
			postParameter.add(new BasicNameValuePair("total_depth", String.valueOf(mSelRequestInfo.getTotalDepth())));
			postParameter.add(new BasicNameValuePair("progress_depth", String.valueOf(mIndex)));
			postParameter.add(new BasicNameValuePair("user_id", ConfigurationManager.USERJID));
			postParameter.add(new BasicNameValuePair("selected_id", mFriendId));
			// connection_type is sent only when the current user started the chain: "hot" when the
			// request is flagged hot, otherwise "recommend".
			if (startId.equals(ConfigurationManager.USERJID)) {
				String type;
				if (mSelRequestInfo.isHot()) {
					type = "hot";
				} else {
					type = "recommend";
				}
				postParameter.add(new BasicNameValuePair("connection_type", type));
			}
			
			if (!mProgressDialog.isShowing())
				mProgressDialog.show();

			// The request runs on a worker thread; anything that touches the UI is posted back
			// with runOnUiThread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {

						HttpPostRequest postRequest = new HttpPostRequest(
								mContext);
						JSONObject json = postRequest
								.httpPostServerWithNameValuePair(
										SspConsts.TALK_DO,
										postParameter);
						// Only a true RESULT triggers the follow-up; a false result or a caught
						// exception just dismisses the progress dialog.
						Boolean boolRes = json.getBoolean("RESULT");

						if (boolRes) {
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									if (mSelectedIdx >= 0)
										sendMissionRegistRequest(mFriendId);
									
									sendConnectRequestMessage(msg, mFriendId);
									// The "itemType" extra names the key item to spend; when it is
									// absent or empty, no item is used.
									String mUsedItemType = getIntent().getStringExtra("itemType");
									if (!TextUtils.isEmpty(mUsedItemType)) {
										ShopItem item = mShopItemManager.getShopItem(LoveItemType.Key, mUsedItemType);
										useKeyItem(item);
									}

									AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
									builder.setMessage(R.string.dialog_receive_toss1);
									builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which) {
											Intent intent = new Intent(mContext, LoveConnectionTabAct.class);
											intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
											intent.putExtra("type", 0);
											startActivity(intent);
										}
									});
									
									builder.create();
									builder.show();
								}
							});
						}
					} catch (ConnectTimeoutException e) {
						SspService.displayToast(
								mContext.getString(R.string.no_network), null,
								false);
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// Reached after success and after either caught exception, so the progress
					// dialog is dismissed in both cases.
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
	
	/**
	 * Posts use_item with used=connect to LOVE_DO on a worker thread. The local item count is
	 * reduced only when the server answers "item_continue".
	 */
	private void useKeyItem(final ShopItem item) {
		
        final HttpPostRequest httpPostRequest = new HttpPostRequest(mContext);
        final ArrayList<NameValuePair> postParameter = new ArrayList<NameValuePair>();
        postParameter.add(new BasicNameValuePair("cmd", "use_item"));
        postParameter.add(new BasicNameValuePair("userIdx", ConfigurationManager.USERJID));
        postParameter.add(new BasicNameValuePair("item", item.getItemType()));
        postParameter.add(new BasicNameValuePair("used", "connect"));
        
		if (!mProgressDialog.isShowing())
			mProgressDialog.show();
		
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = httpPostRequest.httpPostServerWithNameValuePair(SspConsts.LOVE_DO, postParameter);
                    String check = json.getString("result");
                    
                    if ( check.equals("item_continue") ) {
                    	item.useItem();
                    }
                } catch (ConnectTimeoutException e) {
                    SspService.displayToast(mContext.getString(R.string.no_network), null, false);
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                
                runOnUiThread( new Runnable() {
					
					@Override
					public void run() {
						if (mProgressDialog.isShowing())
							mProgressDialog.dismiss();
					}
				} );
            }
        }).start();
    }
	
	/**
	 * Skips null or empty messages and does nothing offline. Otherwise it reuses the friend's
	 * single chat room or creates a local one, posts the prefixed message to LOVE_DO on a worker
	 * thread and stores it in the local database.
	 */
	private void sendConnectRequestMessage(String message, String friendId) {
        if ( message == null || message.length() == 0 )
            return;

        boolean isNetworkConnected = SspTools.getNetWorkCondition(mContext);

        if(isNetworkConnected){
            SSDatabase database = SSDatabase.getInstance(mContext);
            
            String sendUserID = ConfigurationManager.USERJID;

            // A 14-digit local timestamp, used both in a new room's name and as the stored message
            // time.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA);
            sdf.setTimeZone(TimeZone.getDefault());

            String sendDate = sdf.format(new Date());
            
            String roomName = "", single_id = "";

            String roomId = database.findSingleRoomName(friendId);

            // An empty or null room name means no chat with this friend exists yet, which sends
            // control to the branch that creates one.
            if (roomId != null && roomId.length() > 0) {
                roomName = roomId;
                
            } 
            
            // 내대화방이 없는 경우새로 만들어준다. 
            else { 
            	String username = mFriendHelper.getUsername(friendId);
            	// Falls back to the friend id when no username is stored, so the new room always
            	// gets a title.
            	if (username == null || username.equals(""))
            		username = friendId;
            	
            	// A new room is named after the user id plus the timestamp. single_id pairs the
            	// two ids and is sent as "reason"; for an existing room it stays empty.
            	roomName = String.format("%s_%s", ConfigurationManager.USERJID, sendDate);
                single_id = String.format("%s,%s", ConfigurationManager.USERJID, friendId);
                Set<String> participants = new HashSet<String>();
                participants.add(friendId);
                
				mDatabase.initChat(roomName, username, participants);
			}
            
            // The prefix marks the text as a love request in chat; the same prefixed text is
            // posted and stored.
            final String msg = SspConsts.MESSAGE_PREFIX.LOVE_SENT_REQUEST + message;
            
            final ArrayList<NameValuePair> postParameter = new ArrayList<NameValuePair>();
            postParameter.add(new BasicNameValuePair("cmd", "send_message"));
            postParameter.add(new BasicNameValuePair("message", msg));
            postParameter.add(new BasicNameValuePair("sender", sendUserID));
            postParameter.add(new BasicNameValuePair("receiver", friendId));
            postParameter.add(new BasicNameValuePair("roomId", roomName));
            postParameter.add(new BasicNameValuePair("reason", single_id));
            postParameter.add(new BasicNameValuePair("type", "l"));
            postParameter.add(new BasicNameValuePair("tid", "00000"));
            
            new Thread(new Runnable() {
                @Override
                public void run() {
                	HttpPostRequest postRequest = new HttpPostRequest(mContext);
                    try {
                        JSONObject json = postRequest.httpPostServerWithNameValuePair(SspConsts.LOVE_DO, postParameter);
                        if ( json != null ) {
                        	Log.d("SOspeCIAL", "");
                        }
                    } catch (ConnectTimeoutException e) {
                        SspService.displayToast(mContext.getString(R.string.no_network), null, false);
                        e.printStackTrace();
                    }
                }
            }).start();

            // Runs right after the worker thread starts, not after the server replies, so the
            // message is stored locally even if the post fails.
            database.insertMessage(roomName, "", msg, "n", sendDate);
        }

    }
	
	/**
	 * Posts REGIST_MISSION to TALK_DO for the selected mission item, ignoring the response. The
	 * caller must ensure mSelectedIdx is 0 or more, because it indexes mMissionItems directly.
	 */
	private void sendMissionRegistRequest(String connectorId) {
		
		boolean isNetworkConnected = SspTools.getNetWorkCondition(mContext);

		if (isNetworkConnected) {

			
			ShopItem missionItem = mMissionItems.get(mSelectedIdx);
			final ArrayList<NameValuePair> postParameter = new ArrayList<NameValuePair>();
			postParameter.clear();
			postParameter.add(new BasicNameValuePair("cmd", "REGIST_MISSION"));
			postParameter.add(new BasicNameValuePair("seq", "123"));
			postParameter.add(new BasicNameValuePair("key", "API_KEY_PLACEHOLDER"));
			postParameter.add(new BasicNameValuePair("user_id", ConfigurationManager.USERJID));
			
			// mission_type is "0" for a poke and "1" for a toss; any other type sends an empty
			// value.
			String missionType = "";
			if (mType == POKE)
				missionType = "0";
			else if (mType == TOSS)
				missionType = "1";
			
			postParameter.add(new BasicNameValuePair("mission_type", missionType));
			// The item's price is sent as gift_gold and its type as used_item.
			postParameter.add(new BasicNameValuePair("gift_gold", String.valueOf(missionItem.getItemPrice())));
			postParameter.add(new BasicNameValuePair("used_item", String.valueOf(missionItem.getItemType())));
			postParameter.add(new BasicNameValuePair("total_depth", String.valueOf(mSelRequestInfo.getTotalDepth())));
			postParameter.add(new BasicNameValuePair("start_id", mSelRequestInfo.getStartID()));
			postParameter.add(new BasicNameValuePair("end_id", mSelRequestInfo.getPartnerID()));
			postParameter.add(new BasicNameValuePair("connector_id", connectorId));
			
			if (!mProgressDialog.isShowing())
				mProgressDialog.show();

			new Thread(new Runnable() {
				@Override
				public void run() {
					try {

						HttpPostRequest postRequest = new HttpPostRequest(
								mContext);
						postRequest
								.httpPostServerWithNameValuePair(
										SspConsts.TALK_DO,
										postParameter);
					} catch (ConnectTimeoutException e) {
						SspService.displayToast(
								mContext.getString(R.string.no_network), null,
								false);
						e.printStackTrace();
					}

					// Always dismisses the shared progress dialog once the post returns or times
					// out.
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
