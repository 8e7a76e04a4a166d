/*
 * Runs the splash screen that gates entry into the app. On each resume it reads the stored
 * "auth_result" preference and then starts the background service, asks for an SMS auth key, or
 * shows a forced-logout notice. Starting the service registers a receiver and creates a
 * LoadingThread, which is started only when the service broadcasts SERVICE_STARTED. The thread
 * waits up to two seconds, then either refreshes contacts, pulls pending messages and opens
 * TalkMainAct, or opens the login screen when no stored credentials exist. isAuthenticated and
 * loadingThread are shared between UI callbacks, worker threads and that receiver.
 */
package kr.co.syviro.mobi.sospecial;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import kr.co.syviro.mobi.sospecial.activities.talk.TalkMainAct;
import kr.co.syviro.mobi.sospecial.databases.SSDatabase;
import kr.co.syviro.mobi.sospecial.manager.ConfigurationManager;
import kr.co.syviro.mobi.sospecial.manager.ContactManager;
import kr.co.syviro.mobi.sospecial.util.http.HttpPostRequest;
import kr.co.syviro.mobi.sospecial.widget.NoWheelProgressDialog;

import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SspEnterAct extends Activity {

    private Context mContext;
    private SspService mainservice;
    private NoWheelProgressDialog mProgressDialog;
    private ConfigurationManager mConfigurationManager;

    /**
     * Reset from the preference in every onResume and changed by confirmAuthkey's UI-thread
     * callbacks; it decides whether startSspService runs.
     */
    private boolean isAuthenticated = true;

    /**
     * Replaced by each startSspService call but not started there; mServiceReceiver starts it, and
     * onTouchEvent uses it as the monitor that wakes its wait.
     */
    private Thread loadingThread;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sospecial_view_splash);

        mContext = this;
        mConfigurationManager = ConfigurationManager
                .getSettingsManager(mContext);
        // Shown at once while the splash runs; onDestroy and the end of confirmAuthkey dismiss it.
        mProgressDialog = NoWheelProgressDialog.show(mContext, "", "", true,
                true, null);
        SspApplication app = (SspApplication) mContext.getApplicationContext();
        app.setGlobalContext(mContext);
        app.setRoomIdentifier("");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Dismissing here keeps the dialog from outliving its window when the activity is
        // destroyed while the dialog is still visible.
        if (mProgressDialog.isShowing())
            mProgressDialog.dismiss();
    }

    /**
     * Deletes depth-first, removing children before their parent, because File.delete fails on a
     * non-empty directory. The results of delete are ignored, so a file that cannot be removed
     * leaves its parent directories in place without any error.
     */
    private void deleteDirectory(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles())
                deleteDirectory(child);
        }

        fileOrDirectory.delete();
    }

    /**
     * Sends the SMS auth key the user typed to the server and reacts to the reply. Without a
     * network connection it returns at once: nothing is sent and no dialog is shown. The post runs
     * on a worker thread. Its result handling and the final service start are both posted with
     * runOnUiThread, in that order, so the main queue applies any change to isAuthenticated before
     * the final runnable reads it.
     */
    private void confirmAuthkey(String authKey) {
        boolean isNetworkConnected = SspTools.getNetWorkCondition(mContext);

        if (isNetworkConnected) {
            ArrayList<NameValuePair> postParameter = new ArrayList<NameValuePair>();

            postParameter
                    .add(new BasicNameValuePair("cmd", "confirm_key"));
            postParameter.add(new BasicNameValuePair("phone",
                    ConfigurationManager.USERPHONE));
            postParameter
                    .add(new BasicNameValuePair("userIdx",
                            ConfigurationManager.USERJID));
            postParameter.add(new BasicNameValuePair("auth_key", authKey));

            // The progress dialog from onCreate may still be visible; it is shown again only if it
            // was dismissed.
            if (!mProgressDialog.isShowing())
                mProgressDialog.show();

            new Thread(new Runnable() {
                public void run() {
                    try {
                        HttpPostRequest postRequest = new HttpPostRequest(mContext);
                        JSONObject jsonResults = postRequest
                                .httpPostServerWithNameValuePair(
                                        SspConsts.LOVE_DO,
                                        postParameter);
                        if (jsonResults != null) {
                            final String response = jsonResults
                                    .getString("result");

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // On "sms_auth_success", clearing "auth_result" makes the next
                                    // onResume treat the user as authenticated. On
                                    // "sms_auth_fail", the OK button reopens the key dialog for
                                    // another try. Any other result leaves isAuthenticated as it
                                    // was.
                                    if (response.equals("sms_auth_success")) {
                                        isAuthenticated = true;

                                        mConfigurationManager.setValue(
                                                "auth_result", "");

                                        AlertDialog alert = new AlertDialog.Builder(
                                                mContext)
                                                .setMessage(
                                                        mContext.getString(R.string.cellno_auth_success))
                                                .setPositiveButton(
                                                        getString(R.string.ok),
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(
                                                                    DialogInterface arg0,
                                                                    int arg1) {
                                                            }
                                                        }).create();
                                        alert.show();
                                    } else if (response.equals("sms_auth_fail")) {
                                        isAuthenticated = false;

                                        AlertDialog alert = new AlertDialog.Builder(
                                                mContext)
                                                .setMessage(
                                                        mContext.getString(R.string.cell_auth_invalid))
                                                .setPositiveButton(
                                                        getString(R.string.ok),
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(
                                                                    DialogInterface arg0,
                                                                    int arg1) {
                                                                showAuthKeyDialog();
                                                            }
                                                        }).create();
                                        alert.show();
                                    }
                                }
                            });

                        }
                    } catch (JSONException e) {
                        // A reply without a "result" key ends up here; the final runnable below
                        // still runs.
                        e.printStackTrace();
                    } catch (ConnectTimeoutException e) {
                        // A connection timeout shows the no-network toast, and the final runnable
                        // below still runs with isAuthenticated unchanged.
                        SspService.displayToast(
                                mContext.getString(R.string.no_network),
                                null, false);
                        e.printStackTrace();
                    }

                    // Runs after a normal reply and after either caught failure, so the progress
                    // dialog is dismissed in those cases. The service starts only if
                    // isAuthenticated is true at this point, for example after "sms_auth_success".
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isAuthenticated)
                                startSspService();
                            if (mProgressDialog.isShowing())
                                mProgressDialog.dismiss();
                        }
                    });
                }
            }).start();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String act;
        act = intent.getStringExtra("NOTIFICATION_CHECK");
        if (act != null) {
            intent.setClass(mContext, TalkMainAct.class);
            startActivity(intent);
        }
    }

    /**
     * Maps the stored "auth_result" to a path. An empty value means authenticated and starts the
     * service; "force_drop" shows a non-cancelable notice; "wait_sms" asks for the SMS key. Any
     * other value leaves the service unstarted without showing anything. Because onPause
     * unregisters the receiver, startSspService runs again each time an authenticated user returns
     * to the foreground.
     */
    public void onResume() {
        super.onResume();

        String authCode = mConfigurationManager.getPreference().getString("auth_result", "");

        if ("".equals(authCode)) {
            isAuthenticated = true;
        } else {
            isAuthenticated = false;

            if (authCode.equals("force_drop")) {
                AlertDialog dialog = new AlertDialog.Builder(mContext)
                        .setMessage(getString(R.string.cellno_auth_forcedown))
                        .setPositiveButton(getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // OK removes the "SOspeCIAL/cache/" tree under the app
                                        // cache directory; isAuthenticated stays false, so the
                                        // service is not started.
                                        File dir = new File(getCacheDir(), "SOspeCIAL/cache/");
                                        deleteDirectory(dir);
                                    }
                                }).create();

                // Neither the back key nor an outside touch can close this notice, so OK is the
                // only way out.
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            } else if (authCode.equals("wait_sms")) {
                showAuthKeyDialog();
            }
        }

        if (isAuthenticated)
            startSspService();
    }

    /**
     * Registers for SERVICE_STARTED before starting the service, so the broadcast cannot arrive
     * unheard. setPackage limits the CONNECT intent to this app's own service. The receiver runs
     * on the main thread after this method returns, so loadingThread is already assigned by the
     * time it fires.
     */
    private void startSspService() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("kr.co.syviro.mobi.sospecial.action.SERVICE_STARTED");
        registerReceiver(mServiceReceiver, filter);

        final Intent intent = new Intent("kr.co.syviro.mobi.sospecial.action.CONNECT");
        intent.setPackage(getPackageName());
        startService(intent);

        loadingThread = new LoadingThread();
    }

    /**
     * Shows a non-cancelable dialog that asks for the SMS auth key sent to USERPHONE. The resend
     * row is made visible, but its button is hidden.
     */
    private void showAuthKeyDialog() {
        final View authDialog;
        LayoutInflater inflater = LayoutInflater.from(mContext);
        authDialog = inflater.inflate(R.layout.account_findpw_dialog, null);
        final Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(authDialog);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        LinearLayout lvResend = (LinearLayout) authDialog
                .findViewById(R.id.lv_resend);

        final EditText etAuth = (EditText) authDialog
                .findViewById(R.id.et_findpw_dialog);

        TextView tvTitle = (TextView) authDialog
                .findViewById(R.id.tv_findpw_dialog);

        tvTitle.setText(SspEnterAct.this.getString(R.string.input_authnumber,
                ConfigurationManager.USERPHONE));

        lvResend.setVisibility(View.VISIBLE);

        Button btnOk = (Button) authDialog.findViewById(R.id.btn_ok);
        btnOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String authNumber = etAuth.getText().toString();

                // An empty entry keeps the dialog open and shows a reminder toast. Otherwise the
                // key goes to confirmAuthkey, and the dialog closes at once, before the server
                // answers.
                if (TextUtils.isEmpty(authNumber)) {
                    Toast.makeText(mContext,
                            SspEnterAct.this.getString(R.string.input_authnumber),
                            Toast.LENGTH_SHORT).show();
                } else {
                    confirmAuthkey(etAuth.getText().toString());
                    dialog.dismiss();
                }

            }
        });

        Button btnResend = (Button) authDialog.findViewById(R.id.btn_resend);
        btnResend.setVisibility(View.GONE);

        dialog.show();
    }

    /**
     * unregisterReceiver throws IllegalArgumentException when the receiver is not registered, for
     * example when onResume skipped startSspService, so the exception is swallowed.
     */
    public void onPause() {
        super.onPause();

        try {
            unregisterReceiver(mServiceReceiver);
        } catch (Exception e) {

        }
    }

    /**
     * Returns true so the activity consumes every touch.
     */
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);

        // A touch skips the splash delay of the loading thread
        if (event.getAction() == MotionEvent.ACTION_DOWN && loadingThread != null) {
            // If the thread has not yet entered its wait, for example before SERVICE_STARTED
            // arrives, this notify wakes nobody and the full two-second wait still happens.
            synchronized (loadingThread) {
                loadingThread.notifyAll();
            }
        }

        return true;
    }

    private ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mainservice = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mainservice = ((SspService.LocalBinder) service).getService();
        }
    };

    private BroadcastReceiver mServiceReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("kr.co.syviro.mobi.sospecial.action.SERVICE_STARTED")) {
                // The NEW check stops a repeated SERVICE_STARTED broadcast from calling start on a
                // thread that already ran, which would throw IllegalThreadStateException.
                if (loadingThread.getState() == Thread.State.NEW)
                    loadingThread.start();
            }
        }
    };

    private class LoadingThread extends Thread {
        @Override
        public void run() {
            try {
                // Waits on its own monitor for at most 2000 ms, and onTouchEvent's notifyAll on
                // the same object ends the wait early. An interruption is ignored, so the launch
                // still goes ahead.
                synchronized (this) {
                    wait(2000);
                }
            } catch (Exception e) {
            }

            String username = ConfigurationManager.USERJID;
            String password = ConfigurationManager.USERPW;

            // Both stored values must be non-empty to go on to the chat screen. Otherwise the
            // login activity opens with NO_HISTORY, so it leaves no entry in the back stack.
            if (!username.equals("") && !password.equals("")) {
                Intent intent = new Intent("kr.co.syviro.mobi.sospecial.action.CONNECT");
                SspService.sendToServiceHandler(intent);

                String sCurrentDate = getTimeStamp();
                String sSyncDate = ConfigurationManager.TALK_FRIEND_SYNC_DATE;

                SimpleDateFormat simpleDataFmt = new SimpleDateFormat(
                        "yyyyMMddHHmmss");
                Date curDate;

                try {
                    curDate = simpleDataFmt.parse(sCurrentDate);
                    Date syncDate = simpleDataFmt.parse(sSyncDate);
                    // Hours are whole numbers, truncated by integer division. A gap of 14,400,000
                    // ms gives 4 and triggers the upload, while 14,340,000 ms (3 h 59 min) gives 3
                    // and does not, so the refresh needs at least four full hours. A sync date
                    // that cannot be parsed throws ParseException, which skips the refresh while
                    // the launch continues.
                    long diff = curDate.getTime() - syncDate.getTime();
                    long timediff = diff / (1000 * 60 * 60);

                    if (timediff > 3) {
                        // 3시간이 경과했으므로 연락처 갱신한다.
                        mConfigurationManager.setValue(
                                "sync_date",
                                getTimeStamp());
                        ContactManager mContactManager = ContactManager
                                .getContactManager(mContext);
                        mContactManager.uploadContactNumber();
                    }

                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // Starts the message fetch on its own thread and does not wait for it, so
                // TalkMainAct may open before those messages are stored.
                getLoveRequestMessage();

                Intent i = new Intent();
                i.setClass(mContext, TalkMainAct.class);

                String act;

                act = SspEnterAct.this.getIntent().getStringExtra(
                        "NOTIFICATION_CHECK");
                // Without the notification extra, the chat screen opens with SINGLE_TOP. With it,
                // the sender and the check value are copied onto the new intent.
                if (act == null) {
                    // 일반 실행
                    i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(i);
                } else {
                    // notification에 의한 실행, 푸쉬 메세지의 발송자
                    String sender = SspEnterAct.this.getIntent()
                            .getStringExtra("NOTIFICATION_FROM");
                    i.putExtra("NOTIFICATION_FROM", sender);
                    i.putExtra("NOTIFICATION_CHECK", act);
                    startActivity(i);
                }
            } else {
                Intent i = new Intent();
                i.setClass(mContext, SspLoginAct.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(i);
            }
        }
    }

    /**
     * Asks the server, on a worker thread, for messages addressed to this user and device. On
     * "result_ok", each element of the "response" array is turned into a string map, and only
     * entries of type "l" are stored, with the local receipt time and the flag "n". Any exception
     * ends the loop and is only logged, so items after a bad one are not stored, while earlier
     * ones stay.
     */
    private void getLoveRequestMessage() {

        ArrayList<NameValuePair> postParameter = new ArrayList<NameValuePair>();
        postParameter.add(new BasicNameValuePair("cmd", "get_message"));
        postParameter
                .add(new BasicNameValuePair("receiver",
                        ConfigurationManager.USERJID));
        postParameter
                .add(new BasicNameValuePair("deviceId",
                        ConfigurationManager.USERDEVICE));

        new Thread(new Runnable() {
            public void run() {
                HttpPostRequest postRequest = new HttpPostRequest(mContext);
                try {

                    JSONObject jsonResults = postRequest
                            .httpPostServerWithNameValuePair(
                                    SspConsts.LOVE_DO,
                                    postParameter);
                    if (jsonResults != null) {
                        String response = jsonResults.getString("result");
                        if (response.equals("result_ok")) {

                            SSDatabase handler = SSDatabase
                                    .getInstance(mContext);

                            JSONArray jsonContacts = jsonResults
                                    .getJSONArray("response");
                            for (int i = 0; i < jsonContacts.length(); i++) {

                                JSONObject jsonContact = jsonContacts
                                        .getJSONObject(i);

                                ObjectMapper mapper = new ObjectMapper();
                                HashMap<String, String> map = mapper.readValue(
                                        jsonContact.toString(), HashMap.class);

                                String sender = map.get("sender");
                                String roomid = map.get("roomId");
                                String message = map.get("message");
                                String mtype = map.get("type");

                                if (mtype.equals("l")) {
                                    // 일단 테이블에 기록한다.
                                    String d = getTimeStamp();
                                    handler.insertMessage(roomid, sender,
                                            message, "n", d);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }
    /**
     * Returns the current time as 14 digits in the pattern "yyyyMMddHHmmss", in the device's
     * default zone. This is the same pattern LoadingThread parses when it compares against the
     * stored sync date.
     */
    private String getTimeStamp() {
        SimpleDateFormat sdfNow = new SimpleDateFormat("yyyyMMddHHmmss",
                Locale.KOREA);
        TimeZone timeZone = TimeZone.getDefault();
        sdfNow.setTimeZone(timeZone);
        return sdfNow.format(new Date());
    }

}
