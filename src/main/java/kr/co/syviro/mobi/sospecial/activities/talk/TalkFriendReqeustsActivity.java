/*
 * Lists pending friend requests read from the local friend database and lets the user accept or
 * block each one from its row. Each onResume rebuilds the buddy list and a fresh FriendsAdapter.
 * The header edit button flips the shared isAddMode flag, which sets both the row button's image
 * and whether its click runs addFriend or blockFriend. Both actions post a command to
 * SspConsts.TALK_DO on a worker thread behind the shared progress dialog. When the server answers
 * RESULT true they record the new friend type locally and then drop the row on the UI thread.
 */
package kr.co.syviro.mobi.sospecial.activities.talk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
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
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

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

public class TalkFriendReqeustsActivity extends Activity
{
	private Button			mBackButton;
	/**
	 * When true, row buttons accept requests; when false, they block. The adapter reads it at bind
	 * time for the image and again at click time for the action, so a toggle also changes what
	 * clicks on rows already drawn do.
	 */
	private boolean			isAddMode	= true;

	private ListView		mListView;
	private Context			mContext;
	private FriendHelper	mFriendHelper;

	/**
	 * Rebuilt on every load. The adapter copies it into its own list for display, so later changes
	 * to this list alone do not change the rows.
	 */
	private ArrayList<TalkBuddy>		mBuddies;
	private NoWheelProgressDialog		mProgressDialog;
	/**
	 * Replaced by a new instance on every load, so anything holding the old adapter no longer
	 * affects the screen.
	 */
	private FriendsAdapter 				mAdapter;
	private Button 						mEditButton;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.talk_act_request_list);

		this.mContext = this;

		mBuddies = new ArrayList<TalkBuddy>();

		this.mBackButton = (Button) this.findViewById(R.id.btn_back);
		this.mBackButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				TalkFriendReqeustsActivity.this.onBackPressed();
			}
		});

		this.mEditButton = (Button)this.findViewById(R.id.btn_edit);
		this.mEditButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				// Relies on onResume having set mAdapter first; the toggle redraws every row with
				// the other button image.
				mAdapter.changeEditMode();
			}
		});

		this.mFriendHelper = FriendHelper.getFriendHelper(this.mContext);

		this.mListView = (ListView) this.findViewById(R.id.frined_list);
		this.mListView.setBackgroundColor(Color.TRANSPARENT);
		this.mListView.setSmoothScrollbarEnabled(true);
		this.mListView.setCacheColorHint(0);
		this.mListView.setItemsCanFocus(true);

		// Shown as soon as the screen is created. Add and block reuse it and check isShowing
		// before showing it again, and onDestroy dismisses it if it is still up.
		this.mProgressDialog = NoWheelProgressDialog.show(this.mContext , "", "", true , true , null);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Reloading here makes the list match the database each time the screen comes back to the
		// foreground.
		getRequestFriendList();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Dismissed before the activity goes so the dialog's window does not outlive it.
		if(this.mProgressDialog.isShowing())
			this.mProgressDialog.dismiss();
	}

	private void getRequestFriendList()
	{
		this.mBuddies = new ArrayList<TalkBuddy>();
		// Each entry is a row of string columns. Index 6 is not read, and picurl comes from index
		// 7. A null result leaves the list empty.
		String friendList[][] = this.mFriendHelper.getRequestedFriends();
		if(friendList != null)
		{
			for(int i=0 ; i<friendList.length ; i++)
			{
				String cellno		= friendList[i][0];
				String userjid		= friendList[i][1];
				String username		= friendList[i][2];
				String statusMsg	= friendList[i][3];
				String service		= friendList[i][4];
				String lastdate		= friendList[i][5];
				String picurl		= friendList[i][7];

				TalkBuddy buddy = new TalkBuddy();
				buddy.cellno		= cellno;
				buddy.userjid		= userjid;
				buddy.username		= username;
				buddy.statusMsg		= statusMsg;
				buddy.service		= service;
				buddy.lastdate		= lastdate;
				buddy.picurl		= picurl;

				this.mBuddies.add(buddy);
			}
		}

		// The new adapter replaces the old one, so the list shows only what the database returned
		// just now.
		this.mAdapter = new FriendsAdapter(this.mContext, R.layout.talk_item_request_row, this.mBuddies);
	    this.mListView.setAdapter(mAdapter);
	}


	@Override
	public void onBackPressed()
	{
        super.onBackPressed();
	}

	private void blockFriend(final TalkBuddy buddy)
	{
		// With no connection the method returns at once: no request, no dialog and no row change.
		boolean isNetworkConnected = SspTools.getNetWorkCondition(mContext);

		if (isNetworkConnected)
		{
			final String userjid		= buddy.userjid;

			// Blocks one requester: id is the signed-in user's jid from ConfigurationManager, and
			// id_list carries only this buddy's jid.
			ArrayList<NameValuePair> postParameter = new ArrayList<NameValuePair>();
			postParameter.add(new BasicNameValuePair("cmd"		, "friend_block"));
			postParameter.add(new BasicNameValuePair("seq"		, "123"));
			postParameter.add(new BasicNameValuePair("key"		, "YOUR_API_KEY"));
			postParameter.add(new BasicNameValuePair("id"		, ConfigurationManager.USERJID));
			postParameter.add(new BasicNameValuePair("type"		, "block"));
			postParameter.add(new BasicNameValuePair("id_list"	, userjid));

			// Built on the UI thread but used only inside the worker below.
			final HttpPostRequest httpPostRequest = new HttpPostRequest(mContext);

			if(!this.mProgressDialog.isShowing())
				this.mProgressDialog.show();

			new Thread(new Runnable() {

				@Override
				public void run() {
					// the row goes only once the server has taken the change
					final boolean[] done = { false };
					try
					{
						// Runs off the UI thread because it waits on the network. A null reply
						// leaves done false without any log; a false RESULT is logged below.
						JSONObject receivedJson = httpPostRequest.httpPostServerWithNameValuePair(SspConsts.TALK_DO, postParameter);

						if(receivedJson != null)
						{
							boolean result = receivedJson.getBoolean("RESULT");
							if(result)
							{
								// Type "2" is written locally only after the server confirms;
								// addFriend writes "0" for the same jid.
								TalkFriendReqeustsActivity.this.mFriendHelper.updateFriendType(userjid, "2");
								done[0] = true;
							}
							else
							{
								Log.e("SOspeCIAL", "[CMD : FRIEND_BLOCK] SettingBlockFriendActivity : line173, result failed.");
							}
						}
					}
					catch (ConnectTimeoutException e)
					{
						// On a timeout the no-network toast shows, the row stays, and the dialog
						// is still dismissed below.
						SspService.displayToast(mContext.getString(R.string.no_network), null, false);
						e.printStackTrace();
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}

					// Posted after success and after either caught failure, so the dialog closes
					// in those cases; the adapter is changed only here, on the UI thread.
					TalkFriendReqeustsActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (done[0]) {
								mAdapter.remove(buddy);
								mAdapter.notifyDataSetChanged();
							}

							if(TalkFriendReqeustsActivity.this.mProgressDialog.isShowing())
							TalkFriendReqeustsActivity.this.mProgressDialog.dismiss();
						}
					});
				}
			}).start();
		}
	}

	/**
	 * Accepts a request by posting friend_regist with friend_id set to the requester's jid. It
	 * uses the same network check, dialog and worker-thread flow as blockFriend.
	 */
	private void addFriend(final TalkBuddy buddy) {
		boolean isNetworkConnected = SspTools.getNetWorkCondition(mContext);

		if (isNetworkConnected)
		{
			final String userjid = buddy.userjid;
			ArrayList<NameValuePair> postParameter = new ArrayList<NameValuePair>();
			postParameter.add(new BasicNameValuePair("cmd"		, "friend_regist"));
			postParameter.add(new BasicNameValuePair("seq"		, "123"));
			postParameter.add(new BasicNameValuePair("key"		, "YOUR_API_KEY"));
			postParameter.add(new BasicNameValuePair("id"		, ConfigurationManager.USERJID));
			postParameter.add(new BasicNameValuePair("friend_id", userjid));

			if(!this.mProgressDialog.isShowing())
				this.mProgressDialog.show();

			new Thread(new Runnable() {

				@Override
				public void run() {
					// the row goes only once the server has taken the change
					final boolean[] done = { false };
					try
					{
						// Created inside the try on the worker, so any failure while building it
						// falls into the catch blocks below.
						HttpPostRequest httpPostRequest = new HttpPostRequest(mContext);      //http 연결하는 클래스

						JSONObject receivedJson = httpPostRequest.httpPostServerWithNameValuePair(
								SspConsts.TALK_DO, postParameter);

						if(receivedJson != null)
						{
							boolean result = receivedJson.getBoolean("RESULT");
							if(result)
							{
								// After writing type "0", the worker queues a reload of the list
								// ahead of the removal posted below, so that removal acts on the
								// adapter the reload has just created.
								TalkFriendReqeustsActivity.this.mFriendHelper.updateFriendType(userjid, "0");
								done[0] = true;
								TalkFriendReqeustsActivity.this.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										getRequestFriendList();
									}
								});
							}
						}
					}
					catch (ConnectTimeoutException e)
					{
						SspService.displayToast(mContext.getString(R.string.no_network), null, false);
						e.printStackTrace();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

					TalkFriendReqeustsActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (done[0]) {
								mAdapter.remove(buddy);
								mAdapter.notifyDataSetChanged();
							}

							if(TalkFriendReqeustsActivity.this.mProgressDialog.isShowing())
							TalkFriendReqeustsActivity.this.mProgressDialog.dismiss();
						}
					});
				}
			}).start();
		}
	}

	/**
	 * Serves rows from mFriendData, a private copy of the list passed in, rather than from
	 * ArrayAdapter's own storage. getCount and getItem read the copy, so any change to the rows
	 * has to change it as well.
	 */
	public class FriendsAdapter extends ArrayAdapter<TalkBuddy>
	{
		/**
		 * Shared by all rows; it is built with a placeholder drawable and a size of 100 dp
		 * converted to pixels for the device.
		 */
		private ImageLoader	mDownloader	= new ImageLoader(mContext, R.drawable.results_profilepic,ResolutionUtils.convertDipToPx(mContext, 100));
		private LayoutInflater	mInflater;
		private List<TalkBuddy>	mFriendData;

	    public FriendsAdapter(Context context, int textViewResourceId, List<TalkBuddy> objects) {
			super(context, textViewResourceId, objects);
			this.mInflater = LayoutInflater.from(context);
			this.mFriendData = new ArrayList<TalkBuddy>();
			this.mFriendData.addAll(objects);
		}

		public int getCount()
	    {
	            return this.mFriendData.size();
	    }

	    public TalkBuddy getItem(int position)
	    {
	            return this.mFriendData.get(position);
	    }

	    public long getItemId(int position)
	    {
	            // The position doubles as the id, since rows carry no stable key.
	            return position;
	    }

	    // Rows are served from mFriendData, so it has to drop the item as well
	    @Override
	    public void remove(TalkBuddy object) {
	    	super.remove(object);
	    	this.mFriendData.remove(object);
	    }

	    public void changeEditMode() {
	    	isAddMode = !isAddMode;
	    	this.notifyDataSetChanged();
	    }

	    /**
	     * Removes by position from the copy only, then redraws. Unlike remove, it leaves
	     * ArrayAdapter's own list unchanged.
	     */
	    public void deleteItem(int position) {
	    	this.mFriendData.remove(position);
	    	this.notifyDataSetChanged();
	    }

		/**
		 * Kept on each row via setTag so recycled rows skip findViewById. jid and roomname are set
		 * again on every bind.
		 */
		public class ViewHolder
	    {
	        public TextView				name;
	        public ImageView			thumb;
	        public Button				editBtn;
	        public LinearLayout			serviceIcon;

	        public String				jid;
	        public String				roomname;
	    }


	    public View getView(int position, View convertView, ViewGroup parent)
	    {
	            ViewHolder holder = null;

	            // A null convertView means no row can be recycled, so a new one is inflated and
	            // its holder built once.
	            if (convertView == null)
	            {
	                    convertView = this.mInflater.inflate(R.layout.talk_item_request_row, parent, false);
	                    holder = new ViewHolder();
	                    holder.serviceIcon		= (LinearLayout)convertView.findViewById(R.id.layout_install_service);
	                    holder.name				= (TextView)convertView.findViewById(R.id.friend_name);
	                    holder.thumb 			= (ImageView)convertView.findViewById(R.id.friend_img);
	                    holder.editBtn			= (Button)convertView.findViewById(R.id.btn_edit);

	                    convertView.setTag(holder);
	            }
	            else
	            {
	                    holder = (ViewHolder) convertView.getTag();
	            }

	            final TalkBuddy buddy = getItem(position);

				holder.name.setText(getItem(position).username);
				holder.name.setTag(position);
				// Reset to the placeholder first so a recycled row does not keep the previous
				// buddy's picture. A non-empty picurl is then turned into a profile image URL and
				// handed to the loader.
				holder.thumb.setImageResource(R.drawable.talk_history_profilepic);

				String imgUrl = buddy.picurl;
				if (!TextUtils.isEmpty(imgUrl))
				{
					this.mDownloader.displayImage(SspTools.getSspProfileImageUrl(imgUrl, true), holder.thumb);
				}
				else
				{
					holder.thumb.setImageResource(R.drawable.talk_history_profilepic);
				}

				// The image follows the mode at bind time; changeEditMode calls
				// notifyDataSetChanged so every visible row rebinds.
				holder.editBtn.setBackgroundResource(isAddMode ? R.drawable.sel_slidein_newfrnds_addbtn : R.drawable.slidein_frnds_edit_blockbtn_p);
				// A new listener is set on each bind, tied to this position's buddy, so a recycled
				// button never acts on the previous one.
				holder.editBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if(isAddMode)
							addFriend(buddy);
						else
							blockFriend(buddy);
					}
				});

	            holder.jid			= getItem(position).userjid;
	            holder.roomname		= getItem(position).username;

	            // Recycled rows still hold the last buddy's icons, so they are cleared before the
	            // new ones are added.
	            holder.serviceIcon.removeAllViews();

				LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				// setMargins takes pixels, so icons are spaced 5 px apart whatever the screen
				// density.
				param.setMargins(0, 0, 5, 0);

	            String serviceCode = buddy.service;
				// For example, "1/3" yields codes 1 and 3 and draws those two icons. In "a/2", "a"
				// fails the digit check and is skipped, and any code at or above
				// FRIEND_SERVICE_ICON.length is skipped too.
				String[] codes = serviceCode.split("/");
				// each code names its service's icon
				for(int i=0 ; i<codes.length ; i++)
				{
					if (!codes[i].matches("[0-9]+") || Integer.parseInt(codes[i]) >= SspConsts.FRIEND_SERVICE_ICON.length)
						continue;
					ImageView iv_service = new ImageView(mContext);
					iv_service.setImageResource(SspConsts.FRIEND_SERVICE_ICON[Integer.parseInt(codes[i])]);
					iv_service.setLayoutParams(param);
					holder.serviceIcon.addView(iv_service, i);
				}
				return convertView;
	    }
	}
}
