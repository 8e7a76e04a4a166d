/*
 * Drives one chat room screen: it resolves the room and its members from the launch extras and the
 * local database, then joins or creates the matching multi-user chat room on the XMPP connection
 * each time it resumes. Stored history is replayed into the list adapter from a background thread,
 * and broadcast notifications append live messages for the same room. Outgoing text goes over XMPP
 * when the connection is authenticated; a one-to-one message otherwise falls back to an HTTP POST.
 * Every displayed message is preceded by a date header whenever its yyyyMMdd prefix differs from
 * mLastDate, which sending, receiving and history replay all share.
 */
package kr.co.syviro.mobi.sospecial.activities.talk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import kr.co.syviro.mobi.sospecial.R;
import kr.co.syviro.mobi.sospecial.SspApplication;
import kr.co.syviro.mobi.sospecial.SspConsts;
import kr.co.syviro.mobi.sospecial.SspService;
import kr.co.syviro.mobi.sospecial.SspTools;
import kr.co.syviro.mobi.sospecial.adapter.TalkChatRoomAdapter;
import kr.co.syviro.mobi.sospecial.databases.SSDatabase;
import kr.co.syviro.mobi.sospecial.manager.ConfigurationManager;
import kr.co.syviro.mobi.sospecial.manager.SoundManager;
import kr.co.syviro.mobi.sospecial.manager.XmppManager;
import kr.co.syviro.mobi.sospecial.util.LogUtil;
import kr.co.syviro.mobi.sospecial.util.http.HttpPostRequest;
import kr.co.syviro.mobi.sospecial.xmpp.XmppMsg;
import kr.co.syviro.mobi.sospecial.xmpp.XmppMsgEntity;

import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.FormField;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class TalkChatRoomActivity extends Activity {
	private static final String logtag = LogUtil.makeLogTag(TalkChatRoomActivity.class);
	private static final boolean debug = true;
	
	/**
	 * Set by the layout listener when the visible frame shrinks, and cleared only by a list touch
	 * that hides the keyboard.
	 */
	private boolean KEYBOARD_SHOWN = false;
	
	private Context mContext;
	private Button mBtnSend, mBtnInfo, mBtnBack;
	private TextView mTvRoomName;
	private EditText mEtContent;
	private ListView mListView;
	private View rootview;
	
	private TalkChatRoomAdapter mAdapter;
	/**
	 * Starts true and becomes false once history replay finishes with a non-null list; the scroll
	 * listener sets it back to true when the top of a long list is reached.
	 */
	private boolean LOCK_THREAD = true;
	
	private SoundManager mSoundManager;
	private XmppManager mXmppMgr;
	private SSDatabase database;
	private MultiUserChat mMuc;
	private XMPPConnection mConnection;
	private SspApplication delegate;
	
	private Set<String> chatUsers;
	private Map<String, String> nameMap;
	/**
	 * mLastDate holds the yyyyMMdd part of the last date header added, so each new message is
	 * compared against it.
	 */
	private String roomname, roomid, mLastDate;
	/**
	 * True only for a freshly generated room id; the first send then stores the chat, invites the
	 * members and re-enables the info button.
	 */
	private boolean isFirstMessage;
	private int numuser, lastTid = 0;
	
	public static final int CODE_ROOM_NAME  = 0x100;
	public static final int CODE_DELETE_ROOM = 0x101;
	public static final int CODE_GROUP_CHAT = 0x809;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.talk_act_chatroom);

		mContext = this;
		// Starts as a placeholder that no eight-digit date prefix from the formatter is expected
		// to match, so the first message shown gets a date header.
		mLastDate = "00000000";
		mSoundManager = SoundManager.getInstance();
		mSoundManager.initSounds(mContext);
		mSoundManager.loadSounds();
		mXmppMgr = XmppManager.getInstance(mContext);
		database = SSDatabase.getInstance(mContext);
		delegate = (SspApplication) mContext.getApplicationContext();

		mTvRoomName = (TextView) findViewById(R.id.tv_chat_roomname);
		mEtContent = (EditText) findViewById(R.id.et_chatContent);
		mBtnSend = (Button) findViewById(R.id.btn_sendMessage);
		mBtnInfo = (Button) findViewById(R.id.btn_chat_infobtn);
		mBtnBack = (Button) findViewById(R.id.btn_chat_historybtn);
		rootview = (View) findViewById(R.id.lv_chattingroom);

		mListView = (ListView) findViewById(R.id.listview_messageHistory);
		// Always-scroll keeps new items in view while history loads; the replay switches to normal
		// mode once it finishes.
		mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		mListView.setSmoothScrollbarEnabled(true);
		mListView.setOnTouchListener(mTouchListener);

		mEtContent.addTextChangedListener(mTextWatcher);

		rootview.getViewTreeObserver().addOnGlobalLayoutListener(mOnGlobalLayoutListener);
		mBtnSend.setOnClickListener(mChatBtnListener);
		mBtnInfo.setOnClickListener(mChatBtnListener);
		mBtnBack.setOnClickListener(mChatBtnListener);

		// A "userid" extra opens a one-to-one room with that user; otherwise the member set is
		// read from the database for the given room id.
		Bundle bundle = getIntent().getExtras();
		String userid = bundle.getString("userid");
		String roomId = bundle.getString("roomid");
		if(userid != null) {
			initRoomUser(roomId, userid);
		} else {
			initWithRoomId(roomId, null);
		}
	}

	/**
	 * Wraps a single user id in a set, so one-to-one and group rooms share one initialisation
	 * path.
	 */
	private void initRoomUser(String roomId, String user){
		Set<String> users = new HashSet<String>();
		users.add(user);
		initWithRoomId(roomId, users);
	}

	/**
	 * A null users set means the room already exists and its members come from the database; a
	 * non-null set is taken as the member list.
	 */
	private void initWithRoomId(String roomId, Set<String> users){
		if(users == null){
			chatUsers = database.chatUserList(roomId);
		} else {
			chatUsers = users;
		}
		nameMap = database.nameMap(chatUsers);
		numuser = chatUsers.size();
		// Joins the display names with commas and strips the trailing one, e.g. names alpha and
		// beta give "alpha,beta," and then "alpha,beta".
		StringBuilder builder = new StringBuilder();
		for (String name : nameMap.values()) {
			builder.append(name + ",");
		}
		if(builder.length() > 1){
			builder = builder.deleteCharAt(builder.length()-1);
		}
		roomname = builder.toString();
		if(roomId != null){
			roomid= roomId;
			isFirstMessage = false;
		} else {
			// With no room id and exactly one user, a stored single room for that user is reused;
			// otherwise a new id is formed from the own JID and the current timestamp.
			String dbRoomId = null;
			if(users.size() == 1){
				String userid = users.iterator().next();
				dbRoomId= database.findSingleRoomName(userid);
			}
			if(dbRoomId != null && dbRoomId.length() > 0){
				roomid = dbRoomId;
				isFirstMessage = false;
			} else {
				roomid = String.format("%s_%s", ConfigurationManager.USERJID, getTimeStamp());
				isFirstMessage = true;
			}
		}
		mMuc = null;
		delegate.setRoomIdentifier(roomid);
		// A stored room name, when present and different, replaces the name built from the
		// members.
		String tempName = database.getRoomName(roomId);
		if(!roomname.equals(tempName) && tempName != null){
			roomname = tempName;
		}
		mTvRoomName.setText(roomname);
		// A room that has no messages yet has nothing for the info screen to show until the first
		// send.
		if(isFirstMessage){
			mBtnInfo.setEnabled(false);
		}
	}
	
	@Override
	public void onResume(){
        super.onResume();
        // The application-wide room identifier is restored here and cleared in onPause and
        // onBackPressed, so it is set only while this screen is in front.
        delegate.setRoomIdentifier(roomid);
        IntentFilter iff = new IntentFilter();
        iff.addAction("kr.co.syviro.mobi.sospecial.action.NOTIFICATION");
        iff.addAction("kr.co.syviro.mobi.sospecial.action.OCCUPANTSJOIN");
        iff.addAction("kr.co.syviro.mobi.sospecial.action.XMPP.PARTICIPANT_CHANGED");
        registerReceiver(mReceiver, iff);
        // The thread's adapter updates are posted to the UI thread, so they run after this method
        // has assigned the new adapter further down.
        new HistoryFetchThread().start();
        
        mConnection = mXmppMgr.getXmppConnection();
        // The room is joined only when no room object exists and a connection is available;
        // onBackPressed clears mMuc through leaveRoom, so the next resume joins again.
        if(mMuc == null && mConnection != null){
        	mMuc = new MultiUserChat(mConnection, roomid + SspConsts.CONFERENCE_SERVER);
        	try {
        		mMuc = new MultiUserChat(mConnection, roomid + SspConsts.CONFERENCE_SERVER);
			} catch (Exception e) {
				if(debug) Log.v(logtag, "Creation Failed. Caused by " + e.getMessage());
			}
        	// creating or joining the room waits on the server, so it runs off the UI thread
        	final MultiUserChat muc = mMuc;
        	new Thread(new Runnable() {
        	public void run() {
        	try {
				muc.create(ConfigurationManager.USERJID);
				// After creating the room, it accepts the server's default for every visible
				// configuration field and then marks the room public before submitting.
				Form form = muc.getConfigurationForm();
				Form submitForm = form.createAnswerForm();
				for (Iterator<?> fields = form.getFields(); fields.hasNext();) {
					FormField field = (FormField) fields.next();
					// Set the default value of the field
					if (!FormField.TYPE_HIDDEN.equals(field.getType()) && field.getVariable() != null) {
						submitForm.setDefaultAnswer(field.getVariable());
					}
				}
				submitForm.setAnswer("muc#roomconfig_publicroom", true);
				muc.sendConfigurationForm(submitForm);
			} catch (XMPPException e) {
				// Creation throws when the room cannot be created, for example when it already
				// exists, so the fallback is to join it under the own JID and pause half a second.
				if(debug) Log.v(logtag, "Create User Failed. Caused by " + e.getMessage());
				try {
					muc.join(ConfigurationManager.USERJID);
					try {
						Thread.sleep(500);
					} catch (InterruptedException e1) {
					}
				} catch (XMPPException e1) {
					if(debug) Log.v(logtag, "Join Failed. Caused by " + e1.getMessage());
				}
			}
        	}
        	}).start();
        }

        // A new adapter is built on every resume, so the history thread started above refills the
        // list from scratch.
        mAdapter = new TalkChatRoomAdapter(mContext, chatUsers, roomid, numuser);
		mListView.setAdapter(mAdapter);
		mListView.setOnScrollListener(mScrollListener);
	}
	
	/**
	 * Acts on the mMuc field; it leaves only when connected and joined, then drops the reference
	 * so onResume creates a fresh room object.
	 */
	private void leaveRoom(MultiUserChat muc){
		if (mXmppMgr.isXmppConnected() && mMuc != null) {
			if (mMuc.isJoined()) {
				mMuc.leave();
			}
			mMuc = null;
		}
	}
	
	@Override
	public void onPause(){
		super.onPause();
    	// In a one-to-one room, when the peer is not among the current occupants, the service is
    	// asked to send a read notification stamped with the current time.
    	if(getNetWorkCondition() && numuser == 1){
    		String userid = chatUsers.iterator().next();
    		mConnection = mXmppMgr.getXmppConnection();
    		if(mConnection != null && mConnection.isAuthenticated() && !delegate.getCurrentOccupants().contains(userid)){
        		Intent readNotification = new Intent("kr.co.syviro.mobi.sospecial.action.XMPP.READ_NOTIFICATION", null, mContext, SspService.class);
        		readNotification.putExtra("roomid", roomid);
        		readNotification.putExtra("time", getTimeStamp());
        		SspTools.sendToServiceHandler(readNotification);
    		}
    	}
		unregisterReceiver(mReceiver);
		delegate.setRoomIdentifier("");
	}
	
	@Override
	public void onBackPressed(){
    	// Records the room as checked, clears the shared room state and occupants, and leaves the
    	// XMPP room when a network is active, before bringing the main talk screen forward.
    	database.updateLastchecked(roomid);
    	delegate.setRoomIdentifier("");
    	delegate.removeAllOccupants();
    	if(getNetWorkCondition()){
			leaveRoom(mMuc);
		}
    	Intent actMain = new Intent();
    	actMain.setClass(mContext, TalkMainAct.class);
    	actMain.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    	startActivity(actMain);
		super.onBackPressed();
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK with CODE_ROOM_NAME carries a renamed title back from the info screen.
        if(resultCode == RESULT_OK) {
            switch (requestCode) {
                case CODE_ROOM_NAME :
                	roomname = data.getStringExtra("modified_room_name");
                	mTvRoomName.setText(roomname);
                    break;
            }
        } else if (resultCode == CODE_DELETE_ROOM){
        	database.deleteRoom(roomid);
        	onBackPressed();
        }
	}
	
	/**
	 * Reports only whether any active network exists, not whether the XMPP connection is
	 * authenticated.
	 */
	private boolean getNetWorkCondition(){
        ConnectivityManager connMgr = (ConnectivityManager) 
                mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		return connMgr.getActiveNetworkInfo() != null;
	}

	// Current time as yyyyMMddHHmmss in the default time zone
	private String getTimeStamp(){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA);
		sdf.setTimeZone(TimeZone.getDefault());
		return sdf.format(new Date());
	}
	
	/**
	 * Joins the set with commas, e.g. {a, b} gives "a,b"; it expects at least one element, because
	 * with none deleteCharAt(-1) throws.
	 */
	private String stringFromSet(Set<String> set){
		StringBuilder builder = new StringBuilder();
		for(String subset : set){
			builder.append(subset);
			builder.append(",");
		}
		return builder.deleteCharAt(builder.length()-1).toString();
	}

	////////////////////////////////////////////////////////////////////////
	//////////////////////////// Listeners /////////////////////////////////
	////////////////////////////////////////////////////////////////////////

	private AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {
		// Remembers the first visible position at the last re-lock, so the same position does not
		// lock twice in a row.
		private int lastSavedFirst = -1;
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount){
			// Fires only when scrolled to the very top of a list longer than the screen, e.g.
			// first 0, 10 visible and 30 total gives 29 > 10.
			if(firstVisibleItem == 0 && totalItemCount-1 > visibleItemCount){
				if(!LOCK_THREAD && (firstVisibleItem != lastSavedFirst)){
					lastSavedFirst = firstVisibleItem;
					LOCK_THREAD = true;
				}
			}
		}
	};

	private View.OnTouchListener mTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Any touch on the list hides the soft keyboard if the layout listener saw it open;
			// returning false lets the list still scroll and handle clicks.
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				if(KEYBOARD_SHOWN){
					SspTools.toggleSoftKeyBoardVisible(mContext, false);
					KEYBOARD_SHOWN = false;
				}
			}
			return false;
		}
	};
	
	private TextWatcher mTextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int cnt, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// The send button and the IME send action are offered only while the field holds text.
			if(s == null || s.length() == 0){
				mBtnSend.setEnabled(false);
				mEtContent.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
			} else {
				mBtnSend.setEnabled(true);
				mEtContent.setImeOptions(EditorInfo.IME_ACTION_SEND);
			}
		}
	};
	
	private ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			Rect r = new Rect();
			rootview.getWindowVisibleDisplayFrame(r);
			int screenHeight = rootview.getRootView().getHeight();
			// The keyboard is taken as shown when the visible frame is more than 100 pixels
			// shorter than the root view, e.g. a root of 1920 and a frame of 1200 gives 720.
			int heightDiff = screenHeight - (r.bottom - r.top);
			if (heightDiff > 100) {
				KEYBOARD_SHOWN = true;
			}
		}
	};

	View.OnClickListener mChatBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	// Sending needs an active network and non-empty text; otherwise it returns without
        	// storing or showing anything.
        	if(v.getId() == R.id.btn_sendMessage){
                if(!getNetWorkCondition()){
                	SspService.displayToast(getString(R.string.no_network), null, false);
                	return;
                }
                String message = mEtContent.getText().toString();
                if(message == null || message.length() == 0){
                	return;
                }
				boolean needJoin = false;
				// The room is stored in the database on its first send; with a joined room object
				// each member is invited, with the reason listing the own JID and all members.
				if(isFirstMessage){
					isFirstMessage = false;
					database.initChat(roomid, roomname, chatUsers);
					// Without a room object no invite is possible, so needJoin makes a one-to-one
					// message carry a "sender,receiver" reason for the server.
					if(mMuc == null){
						needJoin = true;
					} else {
						for(String user : chatUsers){
							String reason = String.format("%s,%s",ConfigurationManager.USERJID, stringFromSet(chatUsers));
							mMuc.invite(String.format("%s%s", user, SspConsts.XMPP_ID), reason);
						}
					}
					mBtnInfo.setEnabled(true);
				}
				if(chatUsers.size() == 1){
					String sender = ConfigurationManager.USERJID;
					String userid = chatUsers.iterator().next();
					String reason = "";
					if(needJoin){
						reason = String.format("%s,%s",sender, userid);
					}
					mConnection = mXmppMgr.getXmppConnection();
					// Without an authenticated XMPP session the message goes through the server's
					// HTTP endpoint on a worker thread; a connect timeout only shows the
					// no-network toast.
					if(mConnection == null || !mConnection.isAuthenticated()){
						final List <NameValuePair> postParameter = new ArrayList<NameValuePair>();
						postParameter.add(new BasicNameValuePair("cmd", "send_message"));
						postParameter.add(new BasicNameValuePair("type", "m"));
						postParameter.add(new BasicNameValuePair("tid", "00000"));
						postParameter.add(new BasicNameValuePair("sender", sender));
						postParameter.add(new BasicNameValuePair("receiver", userid));
						postParameter.add(new BasicNameValuePair("roomId", roomid));
						postParameter.add(new BasicNameValuePair("reason", reason));
						postParameter.add(new BasicNameValuePair("message", message));
						
						Runnable requestRun = new Runnable() {
							@Override
							public void run() {
								HttpPostRequest postRequest = new HttpPostRequest(mContext);
								try {
									postRequest.httpPostServerWithNameValuePair(SspConsts.LOVE_DO, postParameter);
								} catch (ConnectTimeoutException e) {
									SspService.displayToast(mContext.getString(R.string.no_network), null, false);
									if(debug) e.printStackTrace();
								}
							}
						};
						new Thread(requestRun).start();
					} else {
						// The recipient address is the user id plus the XMPP domain suffix with
						// the fixed resource "sospecial".
						mXmppMgr.send(new XmppMsg(message), roomid, String.format("%s%s/%s", userid, SspConsts.XMPP_ID, "sospecial"));
					}
				} else {
					// a group message goes to each member with the room and its users
					String users = String.format("%s,%s", ConfigurationManager.USERJID, stringFromSet(chatUsers));
					// Each member is sent the message separately over XMPP, never through the HTTP
					// fallback.
					for (String user : chatUsers)
						mXmppMgr.send(new XmppMsg(message), roomid, String.format("%s%s/%s", user, SspConsts.XMPP_ID, "sospecial"), users);
				}
                // The field is cleared before the local copy is stored, which also disables the
                // send button through the text watcher.
                mEtContent.setText("");
                if(ConfigurationManager.NOTI_IN_SOUND_INDEX > 0 && ConfigurationManager.IS_SOUND_ENABLE){
                	mSoundManager.playSound(ConfigurationManager.NOTI_IN_SOUND_INDEX, 1f);
                }
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA);
        		sdf.setTimeZone(TimeZone.getDefault());
        		String sendDate = sdf.format(new Date());
				// The sent copy is stored with an empty sender and shown at once, with a date
				// header first if the day changed since the last message.
				database.insertMessage(roomid, "", message, "n", sendDate);
				// Only the first eight characters of the timestamp (yyyyMMdd) are compared, so
				// messages on the same day share one header.
				if(!mLastDate.equals(sendDate.substring(0, 8))){
					XmppMsgEntity timeEntity = new XmppMsgEntity();
					timeEntity.setMessage(SspConsts.MESSAGE_PREFIX.DATE.toString() + sendDate);
					timeEntity.setFrom(SspConsts.MESSAGE_PREFIX.DATE.toString());
					mLastDate = sendDate.substring(0, 8);
					mAdapter.addMessageItem(timeEntity);
				}
				XmppMsgEntity msgEntity = new XmppMsgEntity();
				msgEntity.setMessage(message);
				msgEntity.setTime(sendDate);
				msgEntity.setSent("n");
				msgEntity.setFrom("");
				mAdapter.addMessageItem(msgEntity);
        	} else if(v.getId() == R.id.btn_chat_infobtn){
				Intent actIntent = new Intent();
				actIntent.setClass(mContext, TalkChatRoomInfoActivity.class);
				actIntent.putExtra("roomid", roomid);
				actIntent.putExtra("roomName", roomname);
				startActivityForResult(actIntent, CODE_ROOM_NAME);
        	} else if(v.getId() == R.id.btn_chat_historybtn){
        		onBackPressed();
        	}
        }
    };


	////////////////////////////////////////////////////////////////////////
	//////////////////////////// Receivers /////////////////////////////////
	////////////////////////////////////////////////////////////////////////

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
    	@Override
        public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// A notification is shown only when its room id matches this room; messages for other
			// rooms are ignored here.
			if(action.equals("kr.co.syviro.mobi.sospecial.action.NOTIFICATION")){
    			Bundle bundle = intent.getExtras();
    			XmppMsgEntity messageObj = bundle.getParcelable("entity");
        		if(messageObj.getRoomid().equals(roomid)){
					String regdate = messageObj.getTime();
        			// Incoming messages use the same day check as sent ones, so a header is added
        			// before the first message of each new day.
        			if(!mLastDate.equals(regdate.substring(0, 8))){
    					XmppMsgEntity timeEntity = new XmppMsgEntity();
    					timeEntity.setMessage(SspConsts.MESSAGE_PREFIX.DATE.toString() + regdate);
    					timeEntity.setFrom(SspConsts.MESSAGE_PREFIX.DATE.toString());
    					mAdapter.addMessageItem(timeEntity);
    					mLastDate = regdate.substring(0, 8);
        			}
        			mAdapter.addMessageItem(messageObj);
        		}
			} else if(action.equals("kr.co.syviro.mobi.sospecial.action.OCCUPANTSJOIN")){
    			mAdapter.notifyDataSetChanged();
			}
        }
	};

	////////////////////////////////////////////////////////////////////////
	///////////////////////// Custom Threads ///////////////////////////////
	////////////////////////////////////////////////////////////////////////

    class HistoryFetchThread extends Thread {
		@Override
		public void run() {
			// Loads the stored messages for this room; lastTid stays 0 in this class.
			final List<Map<String, String>> list = database.chatList(roomid, lastTid);
			if(list != null){
				int size = list.size();
				int last = size-1;
				
				// Walks the list from its last element to its first, so items reach the adapter in
				// the reverse of the list's order.
				for(int i = last; i>=0; i--){
					Map<String, String> dao = list.get(i);
					String regdate = dao.get("regdate");
					if(!mLastDate.equals(regdate.substring(0, 8))){
						final XmppMsgEntity timeEntity = new XmppMsgEntity();
						timeEntity.setMessage(SspConsts.MESSAGE_PREFIX.DATE.toString() + regdate);
						timeEntity.setFrom(SspConsts.MESSAGE_PREFIX.DATE.toString());
    					mLastDate = regdate.substring(0, 8);
    					// Each add is posted to the UI thread because the adapter backs the
    					// visible list; posts keep their order, so every header comes before its
    					// message.
    					runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mAdapter.addMessageItem(timeEntity);
							}
    					});
					}
					final XmppMsgEntity msgEntity = new XmppMsgEntity();
					msgEntity.setMessage(dao.get("message"));
					msgEntity.setTime(regdate);
					msgEntity.setSent("n");
					msgEntity.setFrom(dao.get("userid"));
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mAdapter.addMessageItem(msgEntity);
						}
					});
				}
			}
			// Posted after all the item posts, so it runs only once every replayed message is in
			// the adapter.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A null list leaves the lock set; otherwise it is released and the view jumps
					// to the last replayed item.
					LOCK_THREAD = false;
					if(list == null){
						LOCK_THREAD = true;
					}
					if(list != null){
						int pos = list.size() - 1;
						// Normal transcript mode makes the list auto-scroll for new items only
						// when it is already at the bottom, so setSelection decides the starting
						// position.
						mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
						mListView.setSelection(pos);
					}
				}
			});
		}

    }
}
