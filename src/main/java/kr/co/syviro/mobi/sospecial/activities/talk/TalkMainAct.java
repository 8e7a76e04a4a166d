/*
 * Shows the list of chat rooms read from SSDatabase, one row per room with its name, last message,
 * time, picture and unread badge. RoomListFetchThread loads the rows off the UI thread on every
 * resume and on each notification broadcast received while the screen is in front, then puts a new
 * ChatHistoryAdapter over that list. A tap opens TalkChatRoomActivity for the room and a confirmed
 * long press deletes it; both cancel the shared message notification and reset
 * TalkMessageNotifier.count. Launch intents carrying NOTIFICATION_CHECK go straight into the room
 * named by NOTIFICATION_FROM, and two back presses within three seconds finish every activity the
 * application tracks.
 */
package kr.co.syviro.mobi.sospecial.activities.talk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.co.syviro.mobi.sospecial.R;
import kr.co.syviro.mobi.sospecial.SspApplication;
import kr.co.syviro.mobi.sospecial.SspBuddyAct;
import kr.co.syviro.mobi.sospecial.SspConsts;
import kr.co.syviro.mobi.sospecial.SspServiceAct;
import kr.co.syviro.mobi.sospecial.SspSlideViewContainerAct;
import kr.co.syviro.mobi.sospecial.SspTools;
import kr.co.syviro.mobi.sospecial.databases.SSDatabase;
import kr.co.syviro.mobi.sospecial.util.ImageLoader;
import kr.co.syviro.mobi.sospecial.util.ResolutionUtils;

/**
 * Talk(Chat) Main class. 
 * For Group Chat, User's profile or the last messaging of each chatting room is displayed.
 */
public class TalkMainAct extends FragmentActivity implements View.OnClickListener {

    private Context mContext;

    private ListView mTalkHistoryListView;
    /**
     * Row maps read by key: roomid for opening and deleting, and roomname, message, regdate,
     * numuser, picture and unread for display. Each fetch replaces this list, and the same list
     * object is handed to the adapter, so a removal through the adapter also shrinks the list the
     * click listeners index into.
     */
    private List<Map<String, String>> datas;
    private ChatHistoryAdapter mChatHistoryAdapter;
    private Button mBtnShowBuddy;
    private Button mBtnShowLauncher;
    private Toast toast;
    /**
     * Window in milliseconds (3000) in which a second back press exits; the same value is also
     * passed as the toast duration.
     */
    private int BACK_PRESS_INTERVAL = 3 * 1000;
    /**
     * Time of the last back press that only showed the toast. At 0 the exit test compares against
     * the current time minus 3000, which is far larger, so the first press never exits.
     */
    private long lastBackPressTime = 0;

    /**
     * Caches a row's child views in the row's tag so a recycled row skips the findViewById
     * lookups.
     */
    public static class ViewHolder {

        public ImageView imageview;
        public TextView roomname;
        public TextView lastmessage;
        public TextView lasttime;
        public TextView noticount;
        public RelativeLayout notiLayout;

    }

    /**
     * Chatting room messaging adapter
     *
     */
    public class ChatHistoryAdapter extends BaseAdapter {

        private Activity activity;
        private LayoutInflater inflater = null;
        private List<Map<String, String>> datas;
        private ImageLoader mDownloader;

        public ChatHistoryAdapter(Activity activity, List<Map<String, String>> datas) {

            this.inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Loader for room pictures, with the profile placeholder and a 70dp size converted to
            // pixels for this screen; it uses the activity's mContext, which onCreate sets before
            // any fetch can build an adapter.
            this.mDownloader = new ImageLoader(mContext, R.drawable.results_profilepic,
                    ResolutionUtils.convertDipToPx(mContext, 70));

            this.datas = datas;
            this.activity = activity;
        }

        /**
         * Replaces the row at pos in place and redraws; pos must be an existing index or List.set
         * throws.
         */
        public void setRoom(HashMap<String, String> item, int pos) {

            this.datas.set(pos, item);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {

            return this.datas.size();
        }

        @Override
        public Object getItem(int position) {

            // Returns the position itself, not the row map; the click listeners read rows from
            // datas instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Removing from the shared list also removes the row from the activity's datas, so rows
         * after it shift down one index for later clicks.
         */
        public void removeItem(int position) {

            this.datas.remove(position);
            notifyDataSetChanged();

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.talk_item_history_row, null);

                holder = new ViewHolder();
                holder.imageview = (ImageView)convertView.findViewById(R.id.iv_talk_img);
                holder.roomname = (TextView)convertView.findViewById(R.id.tv_talk_user);
                holder.lastmessage = (TextView)convertView.findViewById(R.id.tv_talk_lastmsg);
                holder.lasttime = (TextView)convertView.findViewById(R.id.tv_talk_lasttime);
                holder.noticount = (TextView)convertView.findViewById(R.id.tv_talk_noti);
                holder.notiLayout = (RelativeLayout)convertView.findViewById(R.id.rv_talk_noti);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Each of numuser and unread below must hold a decimal integer, and message must be
            // present, or this row throws while drawing.
            Map<String, String> data = this.datas.get(position);
            String lastMessage = data.get("message");
            // For every prefix the message contains anywhere, as many leading characters as the
            // prefix is long are dropped from the displayed text.
            for (SspConsts.MESSAGE_PREFIX prefix : SspConsts.MESSAGE_PREFIX.values()) {
                String pref = prefix.toString();
                if (lastMessage.contains(pref)) lastMessage = lastMessage.substring(pref.length());
            }
            holder.roomname.setText(data.get("roomname"));
            holder.lastmessage.setText(lastMessage);
            holder.lasttime.setText(SspTools.compareDateTime(data.get("regdate")));

            // Only one-to-one rooms (numuser 1) show a picture; group rows show the placeholder.
            if (Integer.valueOf(data.get("numuser")) == 1) {
                String url = data.get("picture");
                if (url == null || url.length() == 0) {
                    holder.imageview.setImageResource(R.drawable.talk_history_profilepic);
                } else {
                    mDownloader.displayImage(SspTools.getSspProfileImageUrl(url, true), holder.imageview);
                }
            } else {
                holder.imageview.setImageResource(R.drawable.talk_history_profilepic);
            }

            // Zero hides the badge layout but keeps its space (INVISIBLE), while the count text is
            // removed (GONE); any other value shows both with the number.
            int unread = Integer.valueOf(data.get("unread"));
            if (unread == 0) {
                holder.notiLayout.setVisibility(View.INVISIBLE);
                holder.noticount.setVisibility(View.GONE);
            } else {
                holder.notiLayout.setVisibility(View.VISIBLE);
                holder.noticount.setVisibility(View.VISIBLE);
                holder.noticount.setText(String.valueOf(unread));
            }
            return convertView;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.talk_act_chat_history);
        // Set before initCtrl and before any fetch, since the listeners and the adapter's image
        // loader use it.
        mContext = this;
        datas = new ArrayList<Map<String, String>>();

       initCtrl();

        // A launch from a notification carries NOTIFICATION_CHECK; the list still loads on resume,
        // and the room named by NOTIFICATION_FROM opens on top of it.
        String stat = getIntent().getStringExtra("NOTIFICATION_CHECK");
        if (stat != null) {
            Intent i = new Intent();
            i.setClass(mContext, TalkChatRoomActivity.class);
            i.putExtra("roomid", getIntent().getStringExtra("NOTIFICATION_FROM"));
            startActivity(i);
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onNewIntent(android.content.Intent)
     */
    @Override
    public void onNewIntent(Intent intent) {

        super.onNewIntent(intent);
        String act = intent.getStringExtra("NOTIFICATION_CHECK");
        if (act != null) {
            // The incoming intent itself is retargeted, so all its other extras travel on to the
            // chat room as well.
            intent.setClass(mContext, TalkChatRoomActivity.class);
            intent.putExtra("roomid", intent.getStringExtra("NOTIFICATION_FROM"));
            startActivity(intent);
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume() {

        super.onResume();

        // Register a broadcast receiver that receives when a new message is arrived to refresh conversation list
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("kr.co.syviro.mobi.sospecial.action.NOTIFICATION");
        // Registered while in front and removed on pause; the resume reloads the list below.
        registerReceiver(mReceiver, intentFilter);

        // Reloads on every resume, so rooms changed while another screen was in front show up when
        // returning here.
        new RoomListFetchThread().start();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(mReceiver);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Process of back-button. 
     * For exit this application, click the two times within 3 seconds.
     */
    @Override
    public void onBackPressed() {
        // Example: a toast press at 10000 ms then another at 12000 ms gives 10000 >= 9000, so the
        // app exits; a press at 14000 ms gives 10000 >= 11000, false, so the toast shows again and
        // the time restarts.
        if (lastBackPressTime >= System.currentTimeMillis() - BACK_PRESS_INTERVAL) {
            if (toast != null) toast.cancel();
            SspApplication app = (SspApplication) mContext.getApplicationContext();
            // Clears the application's room and alive markers before the tracked activities close.
            app.setRoomIdentifier(null);
            app.setAppAlive(null);

            // Finishes the tracked activities from the last one added back to the first.
            for (int i = app.getGlobalContext().size() ; i > 0 ; i--) {
                Activity act = (Activity) app.getGlobalContext().get(i - 1);
                act.finish();
            }
            super.onBackPressed();
        } else {
            toast = Toast.makeText(this, R.string.finish_alert_text, BACK_PRESS_INTERVAL);
            toast.show();
            lastBackPressTime = System.currentTimeMillis();
        }
    }

    /**
     * Initializing UI controls
     */
    private void initCtrl() {

        mTalkHistoryListView = (ListView)findViewById(R.id.lv_talk_history);
        mTalkHistoryListView.setEmptyView(findViewById(R.id.stub_empty));
        mTalkHistoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {

                NotificationManager mNotiFM = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);                
                // Opening any room clears the single shared notification and its running number,
                // not just the messages of this room.
                mNotiFM.cancel(TalkMessageNotifier.NOTIFICATION_ID);
                TalkMessageNotifier.count = 0;

                // Reads through the activity's list, which is the same object the adapter
                // displays, so the position matches the tapped row.
                Map<String, String> item = datas.get(pos);

                Intent intent = new Intent(mContext, TalkChatRoomActivity.class);
                intent.putExtra("roomid", item.get("roomid"));
                startActivity(intent);
            }
        });

        mTalkHistoryListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long arg3) {

                final Map<String, String> item = datas.get(position);

                AlertDialog.Builder alert = new AlertDialog.Builder(mContext)
                        .setMessage(getString(R.string.talk_room_delete))
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Deletes from the database first, then drops the row from the
                                // shared list so the screen matches without a new fetch.
                                SSDatabase.getInstance(mContext).deleteRoom(item.get("roomid"));
                                mChatHistoryAdapter.removeItem(position);
                                NotificationManager mNotiFM = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                                mNotiFM.cancel(TalkMessageNotifier.NOTIFICATION_ID);
                                TalkMessageNotifier.count = 0;
                            }
                        }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.dismiss();
                            }
                        });
                alert.show();

                // The long press is consumed, so the room does not open as well.
                return true;
            }
        });

        mBtnShowBuddy = (Button) findViewById(R.id.btn_showBuddy);
        mBtnShowLauncher = (Button) findViewById(R.id.btn_showLauncher);
        mBtnShowBuddy.setOnClickListener(this);
        mBtnShowLauncher.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // A 50dp gap converted to pixels is handed to the slide container before the next screen
        // starts.
        int gapMargin = ResolutionUtils.convertDipToPx(mContext, 50);
        SspSlideViewContainerAct.prepare(this, R.id.inner_content, gapMargin);

        Intent intent = new Intent();
        switch(v.getId()) {
            case R.id.btn_showBuddy:
                intent = new Intent(mContext, SspBuddyAct.class);
                // Without history and with no transition animation, the next screen takes over
                // without entering the back stack.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(intent);
                overridePendingTransition(0,0);
                break;
            case R.id.btn_showLauncher:
                intent = new Intent(mContext, SspServiceAct.class);
                intent.putExtra("index", 0);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(intent);
                overridePendingTransition(0,0);
                break;
        }
    }

    /**
     * Refreshing the conversation fetch operation
     */
    class RoomListFetchThread extends Thread {

        @Override
        public void run() {
            // Loaded off the UI thread; the UI thread takes the list over with the adapter.
            final List<Map<String, String>> rooms = SSDatabase.getInstance(mContext).historyList();

            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Swaps in the fresh list and a fresh adapter together, so the listeners and
                    // the adapter keep sharing one list.
                    datas = rooms;

                    mChatHistoryAdapter = new ChatHistoryAdapter(TalkMainAct.this, datas);
                    mTalkHistoryListView.setAdapter(mChatHistoryAdapter);
                }
            });
        }
    }

    /**
     *  Refreshes the conversation list when a new message notification is broadcast
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // The action is checked again here although the filter registered in onResume only
            // holds this one action.
            if (action.equals("kr.co.syviro.mobi.sospecial.action.NOTIFICATION")) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        new RoomListFetchThread().start();
                    }
                });
            }

        }
    };

}
