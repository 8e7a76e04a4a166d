/*
 * Pops up a PushAlertDialog for an incoming chat message carried as an XmppMsgEntity extra, with
 * window flags that let it show over the lock screen and turn the screen on. Each resume rebuilds
 * the dialog from the intent's active and chat extras and the message, then schedules a wake-lock
 * release after the system screen-off timeout. The left button opens the chat room, through
 * SspEnterAct with notification extras or straight into TalkChatRoomActivity; the right button
 * only closes. Both buttons release the wake lock and clear the static isShowing flag.
 */
package kr.co.syviro.mobi.sospecial.activities.talk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.util.Timer;
import java.util.TimerTask;

import kr.co.syviro.mobi.sospecial.R;
import kr.co.syviro.mobi.sospecial.SspConsts;
import kr.co.syviro.mobi.sospecial.SspEnterAct;
import kr.co.syviro.mobi.sospecial.SspTools;
import kr.co.syviro.mobi.sospecial.manager.ConfigurationManager;
import kr.co.syviro.mobi.sospecial.widget.PushAlertDialog;
import kr.co.syviro.mobi.sospecial.xmpp.XmppMsgEntity;

/**
 * Activity that shows a popup alert when a push message arrives
 * 
 */
public class TalkMessageAlertActivity extends Activity {

    /**
     * Set true once the dialog is shown and back to false only when one of its buttons is pressed.
     */
    public static boolean isShowing = false;
    private PushAlertDialog dialog;
    /**
     * Each of appstate and activitystate is "yes" or "no" and together they pick the left button's
     * target; message is the text without its type prefix.
     */
    private String appstate, activitystate, message;
    private Context context;
    private XmppMsgEntity entity;

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        /**
         * Wake the screen and keep it on while the alert is shown.
         */
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                             WindowManager.LayoutParams.FLAG_TOUCHABLE_WHEN_WAKING |
                             WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                             WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume() {

        super.onResume();

        context = this;
        String chat = getIntent().getStringExtra("active");
        String enter = getIntent().getStringExtra("chat");

        // The active extra must be present; the chat extra is read only when active is "yes".
        // Example: active "yes", chat "no" gives appstate "yes", activitystate "no", so the left
        // button opens TalkChatRoomActivity directly.
        if (chat.equals("yes")) {
            appstate = "yes";
            if (enter.equals("yes")) {
                activitystate = "yes";
            } else {
                activitystate = "no";
            }
        } else {
            appstate = "no";
            activitystate = "no";
        }

        entity = (XmppMsgEntity) getIntent().getParcelableExtra("entity");
        message = entity.getMessage();
        // Every prefix the message starts with is cut off, in the order the prefix values are
        // listed.
        for (SspConsts.MESSAGE_PREFIX prefix : SspConsts.MESSAGE_PREFIX.values()) {
            String pref = prefix.toString();
            if (message.startsWith(pref)) message = message.substring(pref.length());
        }

        /**
         * Custom display dialog for a new message arrived
         */
        // the dialog of an earlier resume makes way for this one
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        // With previews on, the dialog shows the sender and the message; with them off, only the
        // app name and a generic new-message text.
        if (ConfigurationManager.IS_PREVIEW_ENABLE)
            dialog = new PushAlertDialog(context, entity.getFrom(), message, leftListener, rightListener);
        else dialog = new PushAlertDialog(context, "SOspeCIAL", getString(R.string.talk_new_message), leftListener, rightListener);

        dialog.show();
        isShowing = true;

        // Falls back to 25000 ms when the system has no screen-off timeout setting.
        int defTimeOut = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 25 * 1000);

        TimerTask task = new TimerTask() {

            @Override
            public void run() {

                SspTools.releaseWakeLock();
            }
        };

        Timer timer = new Timer();
        timer.schedule(task, defTimeOut); // release wakelock after screen_off_timeout (default : 25sec)

    }

    /* (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    public void onPause() {

        super.onPause();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    public void onDestroy() {

        super.onDestroy();
        if (dialog.isShowing()) dialog.dismiss();
    }

    /**
     * Popup dialog's left button click process(OK button)
     */
    View.OnClickListener leftListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            SspTools.releaseWakeLock();

            // Only when both states are "no" does it go through SspEnterAct, passing the room in
            // NOTIFICATION_FROM and a NOTIFICATION_CHECK value, the extras TalkMainAct looks for.
            if (appstate.equals("no") && activitystate.equals("no")) {
                Intent intent = new Intent();
                intent.setClass(context, SspEnterAct.class);
                intent.putExtra("NOTIFICATION_FROM", entity.getRoomid());
                intent.putExtra("NOTIFICATION_CHECK", "0");
                startActivity(intent);
                finish();
            } else {
                Intent intent = new Intent();
                intent.setClass(context, TalkChatRoomActivity.class);
                intent.putExtra("roomid", entity.getRoomid());
                startActivity(intent);
                finish();
            }

            dialog.dismiss();
            isShowing = false;

        }
    };

    /**
     * Popup dialog's right button click process(Cancel button)
     */
    View.OnClickListener rightListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            SspTools.releaseWakeLock();

            finish();
            dialog.dismiss();
            isShowing = false;
        }
    };

}
