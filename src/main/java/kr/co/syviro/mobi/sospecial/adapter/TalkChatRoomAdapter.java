/*
 * Backs a chat room list with seven row kinds. addMessageItem sorts each XmppMsgEntity by its
 * message prefix (love request, love success or date) and by whether from is empty, which marks a
 * message the local user sent. It strips the prefix, appends the message to data and records its
 * kind in messageType under the same position. getView inflates and binds a layout for each kind
 * through ChattingRoomMessageHolder. For outgoing rows it first rebuilds timeMap from current
 * occupants and stored last-checked times, which decide the read mark. data and messageType must
 * change together, and clear and addMessageItem both keep them in step before notifying.
 */
package kr.co.syviro.mobi.sospecial.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kr.co.syviro.mobi.sospecial.R;
import kr.co.syviro.mobi.sospecial.SspApplication;
import kr.co.syviro.mobi.sospecial.SspConsts;
import kr.co.syviro.mobi.sospecial.SspTools;
import kr.co.syviro.mobi.sospecial.databases.FriendHelper;
import kr.co.syviro.mobi.sospecial.databases.SSDatabase;
import kr.co.syviro.mobi.sospecial.manager.ConfigurationManager;
import kr.co.syviro.mobi.sospecial.util.ImageLoader;
import kr.co.syviro.mobi.sospecial.util.ResolutionUtils;
import kr.co.syviro.mobi.sospecial.xmpp.XmppMsgEntity;

public class TalkChatRoomAdapter extends BaseAdapter {
	/**
	 * View type ids; Android requires each id returned by getItemViewType to lie between 0 and
	 * getViewTypeCount minus 1, hence TYPE_MAX_COUNT is the last id plus one.
	 */
	private static final int IN_TEXT = 0;
	private static final int OUT_TEXT = 1;
	private static final int SECTION_DATE = 2;
	private static final int LOVE_REQUEST_IN = 3;
	private static final int LOVE_REQUEST_OUT = 4;
	private static final int LOVE_SUCCESS_IN = 5;
	private static final int LOVE_SUCCESS_OUT = 6;
	private static final int TYPE_MAX_COUNT = LOVE_SUCCESS_OUT + 1;

	/**
	 * Kind of the row currently being bound, overwritten at the start of every getView call.
	 */
	private int mType;
	/**
	 * User id to last-checked time as a numeric string, rebuilt for every outgoing row in getView.
	 */
	private Map<String, String> timeMap = null;
	/**
	 * Only its size is read, to tell whether some room users are missing from the current
	 * occupants.
	 */
	private Set<String> chatusers = null;
	private String roomid;
	/**
	 * Starting value of compare_count; read marks are drawn only when it is 1.
	 */
	private int numuser;

	private Context mContext;
	private SSDatabase database;
	private FriendHelper helper;
	private SspApplication delegate;
	private ImageLoader mDownloader;

	private ArrayList<Object> data;
	private LayoutInflater inflater;
	/**
	 * Maps the position in data to a row kind; keys are only ever positions that addMessageItem
	 * appended.
	 */
	private SparseIntArray messageType;

	public TalkChatRoomAdapter(Context context, Set<String> users, String roomid, int count) {
		mContext = context;
		this.roomid = roomid;
		numuser = count;
		timeMap = new HashMap<String, String>();
		chatusers = users;
		delegate = (SspApplication) context.getApplicationContext();
		data = new ArrayList<Object>();
		messageType = new SparseIntArray();
		mDownloader = new ImageLoader(mContext,
				R.drawable.talk_history_profilepic,
				ResolutionUtils.convertDipToPx(mContext, 65));

		inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		database = SSDatabase.getInstance(mContext);
		helper = FriendHelper.getFriendHelper(mContext);
	}

	public void clear() {
		// Both collections are emptied together so that positions and kinds stay aligned.
		messageType.clear();
		data.clear();

		notifyDataSetChanged();
	}

	public void addMessageItem(XmppMsgEntity message) {
		int type;
		String msgType = SspTools.getMessageType(message.message);

		if (msgType.equals(SspConsts.MESSAGE_PREFIX.LOVE_SENT_REQUEST
				.toString())) {
			// An empty sender marks a message sent by the local user, shown on the outgoing side.
			if (message.from.length() == 0) {
				type = LOVE_REQUEST_OUT;
			} else {
				type = LOVE_REQUEST_IN;
			}

			// Drops the prefix on the assumption that the message starts with it; this rewrites
			// the caller's entity in place.
			message.message = message.message.substring(msgType.length());
		} else if (msgType.equals(SspConsts.MESSAGE_PREFIX.LOVE_SUCCESS
				.toString())) {
			if (message.from.length() == 0) {
				type = LOVE_SUCCESS_OUT;
			} else {
				type = LOVE_SUCCESS_IN;
			}

			message.message = message.message.substring(msgType.length());
		} else if (msgType.equals(SspConsts.MESSAGE_PREFIX.DATE.toString())) {
			type = SECTION_DATE;
			message.message = message.message.substring(msgType.length());
		} else {
			if (message.from.length() == 0) {
				type = OUT_TEXT;
			} else {
				type = IN_TEXT;
			}
			message.message = message.message;
		}

		data.add(message);
		// The key is the new item's index in data, which getItemViewType later looks up by list
		// position.
		messageType.put(data.size() - 1, type);

		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	@Override
	public int getItemViewType(int position) {
		// A position with no entry yields 0, which is IN_TEXT.
		return messageType.get(position);
	}

	@Override
	public int getViewTypeCount() {
		return TYPE_MAX_COUNT;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		mType = getItemViewType(position);
		ChattingRoomMessageHolder viewholder = null;

		// The list only recycles a view within the same view type, so a reused view's holder
		// always matches mType.
		if (v == null) {
			viewholder = new ChattingRoomMessageHolder();

			switch (mType) {
			case IN_TEXT:
				// With a null parent, the root layout's own layout_ attributes are not applied.
				v = inflater.inflate(R.layout.talk_in_message_text, null);
				viewholder.title = (TextView) v.findViewById(R.id.name);
				viewholder.time = (TextView) v.findViewById(R.id.time);
				viewholder.read = (ImageView) v.findViewById(R.id.read);
				viewholder.profile = (ImageView) v.findViewById(R.id.profile);
				viewholder.message = (TextView) v.findViewById(R.id.message);
				break;
			case OUT_TEXT:
				v = inflater.inflate(R.layout.talk_out_message_text, null);
				viewholder.time = (TextView) v.findViewById(R.id.time);
				viewholder.read = (ImageView) v.findViewById(R.id.read);
				viewholder.count = (TextView) v.findViewById(R.id.count);
				viewholder.message = (TextView) v.findViewById(R.id.message);
				viewholder.messageLabel = (FrameLayout) v
						.findViewById(R.id.label);
				break;
			case SECTION_DATE:
				v = inflater.inflate(R.layout.talk_item_msg_date, null);
				viewholder.title = (TextView) v.findViewById(R.id.time);
				break;
			case LOVE_REQUEST_IN:
				v = inflater.inflate(R.layout.talk_item_msg_in, null);
				viewholder.title = (TextView) v.findViewById(R.id.name);
				viewholder.time = (TextView) v.findViewById(R.id.time);
				viewholder.read = (ImageView) v.findViewById(R.id.read);
				viewholder.count = (TextView) v.findViewById(R.id.count);
				viewholder.profile = (ImageView) v.findViewById(R.id.profile);
				viewholder.message = (TextView) v.findViewById(R.id.message);
				viewholder.messageImg = (ImageView) v.findViewById(R.id.image);
				viewholder.messageLabel = (FrameLayout) v
						.findViewById(R.id.label);
				break;
			case LOVE_REQUEST_OUT:
				v = inflater.inflate(R.layout.talk_item_msg_out, null);
				viewholder.time = (TextView) v.findViewById(R.id.time);
				viewholder.read = (ImageView) v.findViewById(R.id.read);
				viewholder.count = (TextView) v.findViewById(R.id.count);
				viewholder.message = (TextView) v.findViewById(R.id.message);
				viewholder.messageImg = (ImageView) v.findViewById(R.id.image);
				viewholder.messageLabel = (FrameLayout) v
						.findViewById(R.id.label);
				break;
			case LOVE_SUCCESS_IN:
				v = inflater.inflate(R.layout.talk_item_msg_in, null);
				viewholder.title = (TextView) v.findViewById(R.id.name);
				viewholder.time = (TextView) v.findViewById(R.id.time);
				viewholder.read = (ImageView) v.findViewById(R.id.read);
				viewholder.count = (TextView) v.findViewById(R.id.count);
				viewholder.profile = (ImageView) v.findViewById(R.id.profile);
				viewholder.messageImg = (ImageView) v.findViewById(R.id.image);
				viewholder.messageLabel = (FrameLayout) v
						.findViewById(R.id.label);
				break;
			case LOVE_SUCCESS_OUT:
				v = inflater.inflate(R.layout.talk_item_msg_out, null);
				viewholder.time = (TextView) v.findViewById(R.id.time);
				viewholder.read = (ImageView) v.findViewById(R.id.read);
				viewholder.count = (TextView) v.findViewById(R.id.count);
				viewholder.messageImg = (ImageView) v.findViewById(R.id.image);
				viewholder.messageLabel = (FrameLayout) v
						.findViewById(R.id.label);
				break;
			}

			if (viewholder != null) {
				viewholder.type = mType;
				v.setTag(viewholder);
			}
		} else {
			viewholder = (ChattingRoomMessageHolder) v.getTag();
		}

		// Starts at the room's user count and drops by one for each user whose last check is later
		// than the message time.
		int compare_count = numuser;

		// Read state matters only for outgoing kinds, so timeMap is rebuilt just for those rows.
		if (mType == OUT_TEXT || mType == LOVE_REQUEST_OUT
				|| mType == LOVE_SUCCESS_OUT) {
			timeMap.clear();
			for (String user : delegate.getCurrentOccupants()) {
				// A user now in the room gets a value larger than message times, so they count as
				// having read any message whose time is smaller.
				timeMap.put(user, "99999999999999");
			}

			// When some room users are absent, their stored last-checked times come from the
			// database. A user already present keeps the large value, because the loop skips keys
			// that are already in the map.
			if (timeMap.size() < chatusers.size()) {
				List<Map<String, String>> timelist = database
						.getLastChecked(roomid);
				for (int i = 0; i < timelist.size(); i++) {
					Map<String, String> mp = timelist.get(i);
					String slUser = mp.get("userid");
					String slTime = mp.get("lastck");

					if (timeMap.containsKey(slUser))
						continue;
					timeMap.put(slUser, slTime);
				}
			}
		}

		Object item = data.get(position);

		if (item != null) {
			// Both calls tolerate null, because LOVE_SUCCESS layouts have no message view and
			// subMessage is never assigned here.
			setTextConfigurationSize(viewholder.message);
			setTextConfigurationSize(viewholder.subMessage);

			XmppMsgEntity obj = (XmppMsgEntity) data.get(position);

			// Only the incoming layouts hold a profile view; the sender's picture is looked up by
			// their id, with the default image as fallback.
			if (viewholder.profile != null) {
				String img = helper.getUserProfileURL(obj.getFrom());
				if (!TextUtils.isEmpty(img)) {
					mDownloader.displayImage(SspTools.getSspProfileImageUrl(img,
							true), viewholder.profile);
				} else {
					viewholder.profile.setImageResource(R.drawable.talk_history_profilepic);
				}
			}

			String name;
			switch (viewholder.type) {
			case IN_TEXT:
				viewholder.title.setText(helper.getUsername(obj.getFrom()));
				viewholder.time.setText(SspTools.hourDateString(SspTools.toDate(obj
						.getTime())));
				viewholder.message.setText(obj.getMessage());
				break;
			case OUT_TEXT:
				viewholder.time.setText(SspTools.hourDateString(SspTools.toDate(obj
						.getTime())));
				viewholder.message.setText(obj.getMessage());

				String lastchecked;
				// Example: numuser 1, message time 500; a last check of 700 lowers compare_count
				// to 0 and shows the read icon, while a last check of 300 leaves it at 1 and shows
				// the sent icon.
				Iterator<String> it = timeMap.values().iterator();
				while (it.hasNext()) {
					lastchecked = it.next();
					if (Long.parseLong(lastchecked) > Long.parseLong(obj
							.getTime())) {
						compare_count--;
					}
				}

				// In rooms of any other size the read icon is left as it was.
				if (numuser == 1) {
					if (compare_count > 0) {
						viewholder.read.setImageResource(R.drawable.talk_chat_sent);
					} else {
						viewholder.read.setImageResource(R.drawable.talk_chat_read);
					}
				}

				break;
			case SECTION_DATE:
				// After its prefix is stripped, a date row's message text holds the date that is
				// parsed and shown as a day label.
				viewholder.title.setText(SspTools.formatDay(mContext,
						SspTools.toDate(obj.getMessage())));
				break;
			case LOVE_REQUEST_IN:
				name = helper.getUsername(obj.getFrom());
				viewholder.title.setText(name);
				viewholder.time.setText(SspTools.hourDateString(SspTools.toDate(obj
						.getTime())));
				viewholder.message.setText(obj.message);
				viewholder.messageImg
						.setImageResource(R.drawable.talk_loveconnecticon);
				break;
			case LOVE_REQUEST_OUT:
				viewholder.time.setText(SspTools.hourDateString(SspTools.toDate(obj
						.getTime())));
				viewholder.message.setText(obj.message);
				viewholder.messageImg
						.setImageResource(R.drawable.talk_loveconnecticon);

				// Same read count as for OUT_TEXT, applied to a sent love request.
				Iterator<String> it2 = timeMap.values().iterator();
				while (it2.hasNext()) {
					lastchecked = it2.next();
					if (Long.parseLong(lastchecked) > Long.parseLong(obj
							.getTime())) {
						compare_count--;
					}
				}

				if (numuser == 1) {
					if (compare_count > 0) {
						viewholder.read.setImageResource(R.drawable.talk_chat_sent);
					} else {
						viewholder.read.setImageResource(R.drawable.talk_chat_read);
					}
				}

				break;
			case LOVE_SUCCESS_IN:
				name = helper.getUsername(obj.getFrom());
				viewholder.title.setText(name);
				viewholder.time.setText(SspTools.hourDateString(SspTools.toDate(obj
						.getTime())));
				// Love-success rows show only the icon and no message text.
				viewholder.messageImg
						.setImageResource(R.drawable.talk_loveconnectedicon);
				break;
			case LOVE_SUCCESS_OUT:
				viewholder.time.setText(SspTools.hourDateString(SspTools.toDate(obj
						.getTime())));
				viewholder.messageImg
						.setImageResource(R.drawable.talk_loveconnectedicon);

				// Same read count as for OUT_TEXT, applied to a sent love success.
				Iterator<String> it3 = timeMap.values().iterator();
				while (it3.hasNext()) {
					lastchecked = it3.next();
					if (Long.parseLong(lastchecked) > Long.parseLong(obj
							.getTime())) {
						compare_count--;
					}
				}

				if (numuser == 1) {
					if (compare_count > 0) {
						viewholder.read.setImageResource(R.drawable.talk_chat_sent);
					} else {
						viewholder.read.setImageResource(R.drawable.talk_chat_read);
					}
				}

				break;
			}
		}

		return v;
	}

	/**
	 * Child views cached for one row. Only the fields that row's layout kind assigns in getView
	 * are set, and the rest stay null, which the null checks in getView rely on.
	 */
	public class ChattingRoomMessageHolder {
		public int type;

		public ImageView profile;

		public TextView title;
		public TextView message;
		public LinearLayout messageInfo;
		public ImageView messageImg;
		public FrameLayout messageLabel;
		public TextView subMessage;
		public TextView time;
		public ImageView read;
		public TextView count;
	}

	/**
	 * Sets the chat font size in sp from ConfigurationManager.CHAT_FONT_SIZE; because it runs on
	 * every bind, rows that are bound again pick up a changed size.
	 */
	private void setTextConfigurationSize(TextView textview) {
		if (textview != null) {
			textview.setTextSize(TypedValue.COMPLEX_UNIT_SP,
					ConfigurationManager.CHAT_FONT_SIZE);
		}
	}
}
