/*
 * Turns a received chat message intent into a status-bar notification and a custom toast,
 * following the push, sound, vibrate and preview switches in ConfigurationManager and the room's
 * alert status in SSDatabase. notify reads the XmppMsgEntity, maps the sender to a username,
 * strips the message-type prefix and returns early for LEFT messages, then retargets the same
 * intent to SspEnterAct as the notification's tap action. Notifications all use one id, so each
 * replaces the previous one, and the static count numbers them until TalkMainAct resets it when a
 * room is opened or deleted.
 */
package kr.co.syviro.mobi.sospecial.activities.talk;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import kr.co.syviro.mobi.sospecial.R;
import kr.co.syviro.mobi.sospecial.SspConsts;
import kr.co.syviro.mobi.sospecial.SspEnterAct;
import kr.co.syviro.mobi.sospecial.SspTools;
import kr.co.syviro.mobi.sospecial.databases.FriendHelper;
import kr.co.syviro.mobi.sospecial.databases.SSDatabase;
import kr.co.syviro.mobi.sospecial.manager.ConfigurationManager;
import kr.co.syviro.mobi.sospecial.xmpp.XmppMsgEntity;

/**
 * Notify activated push-message
 */
public class TalkMessageNotifier {

    /**
     * One id shared by every chat notification, which TalkMainAct also cancels.
     */
    public static final int NOTIFICATION_ID = 100;
    /**
     * Running number shown on the notification; shared by all instances and reset to 0 from
     * TalkMainAct.
     */
    public static int count = 0;

    private Context context;
    private NotificationManager notiMgr;
    private SharedPreferences pref;
    private FriendHelper mFriendHelper;

    private boolean isPushEnabled;
    private boolean isSoundEnabled;
    private boolean isVibrateEnabled;
    private boolean isPreviewEnabled;
    private boolean alertNotiFromRoom;
    private Toast toast;

    public TalkMessageNotifier(Context context) {

        this.context = context;
        notiMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        pref = ConfigurationManager.getSettingsManager(context).getPreference();
        this.mFriendHelper = FriendHelper.getFriendHelper(context);
    }

    public void notify(Intent intent) {

        XmppMsgEntity entity = intent.getExtras().getParcelable("entity");
        String from = entity.getFrom();
        String type;
        String text = entity.getMessage();
        String roomid = entity.getRoomid();
        // The sender id is swapped for the username known to FriendHelper before it is shown
        // anywhere.
        from = mFriendHelper.getUsername(from);

        isPushEnabled = isNotificationEnabled();
        isSoundEnabled = isNotificationSoundEnabled();
        // A room alerts only when its stored status is exactly "y"; the status must not be null.
        alertNotiFromRoom = SSDatabase.getInstance(context).getRoomStatus(roomid).equals("y");
        isPreviewEnabled = isNotificationPreviewEnabled();
        isVibrateEnabled = isNotificationVibrateEnabled();
        // The type is the prefix the message starts with; its length is cut from the text, so only
        // the body is displayed.
        type = SspTools.getMessageType(text);
        if (!type.equals(SspConsts.MESSAGE_PREFIX.LEFT.toString())) {
            text = text.substring(type.length());
        } else {
            return;
        }

        String active = intent.getStringExtra("active");
        intent.setClass(context, SspEnterAct.class);

        // When the app is active the tap goes through SspEnterAct carrying the room in the
        // NOTIFICATION_FROM and NOTIFICATION_CHECK extras that TalkMainAct reads.
        if (active.equals("yes")) {
            intent.putExtra("NOTIFICATION_CHECK", "0");
            intent.putExtra("NOTIFICATION_FROM", entity.getRoomid());
        } else if (active.equals("no")) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        // Both the global push switch and the room's own status must allow it, and then the
        // notification and the toast appear together.
        if (isPushEnabled && alertNotiFromRoom) {
            showNotiDialog(intent, from, text);
            showNotiToast(from, text);
        }
    }

    private void showNotiDialog(Intent intent, String adduserFrom, String text) {

        String msg = adduserFrom + ":" + text;
        String title = "SOspeCIAL";

        Notification notification = new Notification();
        notification.defaults = Notification.DEFAULT_LIGHTS;
        notification.icon = getNotificationIcon();
        notification.when = System.currentTimeMillis();
        // Pre-incremented, so with count at 2 this notification shows 3 and count stays 3 for the
        // next.
        notification.number = ++count;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        if (isSoundEnabled) {
            notification.sound = Uri.parse("android.resource://kr.co.syviro.mobi.sospecial/raw/"
                                           + ConfigurationManager.NOTI_OUT_SOUND_FILE);
        }

        if (isVibrateEnabled) {
            // Waits 0 ms, vibrates 100 ms, then pauses 150 ms.
            notification.vibrate = new long[] {
                0, 100, 150
            };
        }

        // With previews off, neither the sender nor the text reaches the ticker or the custom
        // view.
        if (!isPreviewEnabled) {
            msg = context.getString(R.string.talk_new_message);
        }

        notification.tickerText = msg;

        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification_layout);
        contentView.setImageViewResource(R.id.image, getNotificationIcon());
        contentView.setTextViewText(R.id.title, title);
        contentView.setTextViewText(R.id.text, msg);
        contentView.setTextViewText(R.id.number, String.valueOf(notification.number));

        notification.contentView = contentView;

        // Request code 0 with FLAG_UPDATE_CURRENT keeps one pending intent whose extras are
        // replaced by the latest message's.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setLatestEventInfo(context, adduserFrom, msg, contentIntent);

        notiMgr.notify(NOTIFICATION_ID, notification);
    }

    private void showNotiToast(String adduserFrom, String text) {

        LayoutInflater li = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = li.inflate(R.layout.sospecial_view_push_toast, null);

        ImageView img = (ImageView)view.findViewById(R.id.img_pop_profile);
        TextView name = (TextView)view.findViewById(R.id.tv_name);
        TextView message = (TextView)view.findViewById(R.id.tv_message);

        if (TextUtils.isEmpty(adduserFrom)) name.setVisibility(View.GONE);

        img.setBackgroundResource(R.drawable.sospecial_push_profilepic);

        if (!isPreviewEnabled) {
            name.setText("SOspeCIAL");
            message.setText(R.string.talk_new_message);
        } else {
            name.setText(adduserFrom);
            message.setText(text);
        }

        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int height = display.getHeight();

        // One toast per notifier instance is reused, so a new message replaces the view of the
        // previous toast.
        if (toast == null) toast = new Toast(context);

        toast.setView(view);
        // Raised by a quarter of the screen height; on a 1920-pixel-high display the y offset is
        // -480.
        toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, -height / 4);
        toast.show();
    }

    private int getNotificationIcon() {
        // Uses a stored icon when the preferences hold one, otherwise the app icon.
        return pref.getInt("NOTIFICATION_ICON", R.drawable.ic_app);
    }

    private boolean isNotificationEnabled() {
        return ConfigurationManager.IS_PUSH_ENABLE;
    }

    private boolean isNotificationSoundEnabled() {
        return ConfigurationManager.IS_SOUND_ENABLE;
    }

    private boolean isNotificationVibrateEnabled() {
        return ConfigurationManager.IS_VIBRATE_ENABLE;
    }

    private boolean isNotificationPreviewEnabled() {
        return ConfigurationManager.IS_PREVIEW_ENABLE;
    }
}
