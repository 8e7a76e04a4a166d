/*
 * Login screen that checks the ID and password against the app server, opens an XMPP session with
 * the same credentials, saves the returned profile to settings and then opens the talk main
 * screen. The login button leads to checkDuplicatedLogin (cmd test_login). Its confirmation dialog
 * leads to proceedLogin (cmd login), which stores the server's profile map in mUserData and starts
 * ConnAndSaveAsync to connect, persist and navigate. A password recovery path runs forgot and then
 * confirm_code through two dialogs, sharing the entered e-mail through userEmailForAuth. That path
 * ends by calling checkDuplicatedLogin with the server-returned credentials. Every server call
 * runs on a plain thread and returns to the UI through runOnUiThread. On first use the screen also
 * asks for push consent and registers with GCM.
 */
package kr.co.syviro.mobi.sospecial;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import kr.co.syviro.mobi.sospecial.activities.talk.TalkMainAct;
import kr.co.syviro.mobi.sospecial.manager.ConfigurationManager;
import kr.co.syviro.mobi.sospecial.manager.ContactManager;
import kr.co.syviro.mobi.sospecial.util.http.HttpPostRequest;
import kr.co.syviro.mobi.sospecial.widget.NoWheelProgressDialog;
import kr.co.syviro.mobi.sospecial.xmpp.XmppAccount;

import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.jivesoftware.smack.XMPPException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 로그인 처리해 주는 화면
 *
 */
public class SspLoginAct extends Activity {
    
    // EditText
    private EditText etUserID;
    /**
     * Password input; the login handler reads it together with etUserID, and an empty value in
     * either field shows managed dialog 0 instead of sending a request.
     */
    private EditText etUserPW;
    
    // ConfigurationManager
    private ConfigurationManager mSettingsMgr;
    
    /**
     * Settings preferences read once in onCreate; the noti_push_enable flag decides whether the
     * push consent dialog appears.
     */
    private SharedPreferences pref;
    /**
     * One progress dialog is created in onCreate and shared by proceedLogin, confirmPasswordCode
     * and ConnAndSaveAsync. Each of them shows it only when it is not already showing and
     * dismisses it only when it is showing, so repeated calls do not stack dialogs.
     */
    private NoWheelProgressDialog mProgressDialog;
    /**
     * Profile map taken from the login response's response object. It is written on the login
     * thread before ConnAndSaveAsync is started, and doInBackground reads phoneNo, countryCode,
     * email, statusMessage, usingService and url from it.
     */
    private HashMap<String, String> mUserData;
    /**
     * E-mail typed in the find-password dialog; findIDPasswordByEmail sends it, masks it for the
     * toast and passes it to confirmPasswordCode.
     */
    private String userEmailForAuth;
    /**
     * Activity reference used for dialogs, toasts, services and settings, including from the
     * anonymous listeners and background threads below.
     */
    private Context mContext;
    
    /**
     * Sender ID passed to GCMRegistrar.register when the push consent is accepted and the device
     * has no registration ID yet.
     */
    public static final String GCM_SENDER = "YOUR_GCM_SENDER_ID";
    
    
    
    // onCreate
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sospecial_act_login);
        
        mContext = this;
        
        // Passes true here and false in onPause, so the keyboard state is set when the screen
        // opens and reset when it leaves the foreground.
        SspTools.toggleSoftKeyBoardVisible(mContext, true);
        
        // Settings manager kept for proceedLogin and ConnAndSaveAsync, which write device_id,
        // login, password and the profile values through it.
        mSettingsMgr = ConfigurationManager.getSettingsManager(mContext);
        
        etUserID = (EditText) findViewById(R.id.et_account_textbox_name);
        etUserPW = (EditText) findViewById(R.id.et_account_textbox_password);
        
        // The shared progress dialog is built here through NoWheelProgressDialog.show with empty
        // title and message; later code toggles it with show and dismiss.
        mProgressDialog = NoWheelProgressDialog.show(mContext, "", "", true, true, null);
        // On Honeycomb and later, a permit-all thread policy keeps StrictMode from flagging disk
        // or network work done on this thread.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        
        
        // Find Password
        Button btnFindpw = (Button) findViewById(R.id.btn_account_findpw);
        // Find-password flow, step one: ask for the account e-mail and start the forgot request
        // once a non-empty value is entered.
        btnFindpw.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LayoutInflater li =
                    (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View alertview = li.inflate(R.layout.account_findpw_dialog, null);
            final EditText etFindpw = (EditText) alertview.findViewById(R.id.et_findpw_dialog);

            // The OK button gets an empty listener only so that the dialog creates a positive
            // button; its real behaviour is attached in the show listener below.
            AlertDialog.Builder alert = new AlertDialog.Builder(mContext)
                                .setView(alertview)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface d, int which) {}
                                });
            
            final AlertDialog alertDialog = alert.create();
            
            // Dialog 창이 보여질 때 호출된다.
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    // set OnClickListener on positiveBtn Click
                    Button btn_pos = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    // Replacing the button's click listener after the dialog is shown stops the
                    // default auto-dismiss. An empty e-mail therefore shows a toast and leaves the
                    // dialog open, and only a non-empty value closes it and continues.
                    btn_pos.setOnClickListener(new View.OnClickListener() {
                        
                        @Override
                        public void onClick(View v) {
                            // Stored in the field rather than passed as an argument, because
                            // findIDPasswordByEmail and its UI callback read it later.
                            userEmailForAuth = etFindpw.getText().toString();
                            if(TextUtils.isEmpty(userEmailForAuth)) {
                                Toast.makeText(mContext, getString(R.string.signin_null_email), Toast.LENGTH_SHORT).show();
                            } else {
                                alertDialog.dismiss();
                                // Calls the forgot request only after the dialog has been
                                // dismissed.
                                findIDPasswordByEmail();
                            }
                        }
                    });
                }
            });
            
            // The show listener set above runs when this is called, which is when the positive
            // button exists and can be rewired.
            alertDialog.show();
        }
        });
        
        
        // SignIn ...
        Button btnSignin = (Button) findViewById(R.id.btn_account_signin);
        btnSignin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores this activity as the application's global context before the sign-up
                // screen opens, so code that reads it from there reaches this screen.
                SspApplication app = (SspApplication)mContext.getApplicationContext();
                app.setGlobalContext(mContext);
                Intent intent = new Intent(mContext, SspSignupAct.class);
                // SINGLE_TOP reuses a sign-up screen that is already on top instead of stacking a
                // second one on repeated taps.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });
            
        // Login Button
        Button btnLogin = (Button) findViewById(R.id.btn_account_login);
        // Login flow entry: check the network, then check that both fields are filled, then start
        // the test_login request.
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                
                // 네트워크 연결 확인
                if(!SspTools.getNetWorkCondition(mContext)) {
                    Toast.makeText(mContext, getString(R.string.no_network), Toast.LENGTH_SHORT).show();
                } else {
                    String username = etUserID.getText().toString();
                    String password = etUserPW.getText().toString();
                    // Compares with the empty string only, so whitespace-only input still reaches
                    // the server.
                    if (username.equals("") || password.equals("")) {
                        showDialog(0);
                    } else {
                        // Does not log in directly; the test_login answer decides whether the user
                        // is asked to confirm before proceedLogin runs.
                        checkDuplicatedLogin(username, password);
                    }
                }
            }
        });
        
        pref = ConfigurationManager.getSettingsManager(mContext).getPreference();
        // Asks for push consent only while noti_push_enable is false; the flag is set only on
        // successful registration, so the question returns on later launches until then.
        if(!pref.getBoolean("noti_push_enable", false)){
            AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
            // The positive button carries the decline label and only closes the dialog; consent is
            // handled by the negative button below.
            dialog.setPositiveButton(R.string.decline, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            // The negative button carries the confirm label. It registers for push only when the
            // network is up, otherwise it just closes the dialog.
            dialog.setNegativeButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //네트워크 정상일때 푸시등록.
                    if(SspTools.getNetWorkCondition(mContext)){
                        GCMRegistrar.checkDevice(mContext);
                        GCMRegistrar.checkManifest(mContext);
                        // Registration is requested only when GCMRegistrar has no stored
                        // registration ID, so confirming again does not register twice.
                        if (GCMRegistrar.getRegistrationId(mContext).equals("")) 
                            GCMRegistrar.register(mContext, GCM_SENDER);
                        
                        // Marks consent as given so that the dialog is not shown on later
                        // launches; this runs only inside the network-available branch.
                        ConfigurationManager.getSettingsManager(mContext).setValue("noti_push_enable", true);
                    }
                    dialog.dismiss();
                }
            });
            
            // The dialog cannot be dismissed with back or an outside touch, so the user must press
            // one of the two buttons.
            dialog.setCancelable(false);
            dialog.setMessage(R.string.push_agreement );
            dialog.create().show();
        }
        
    } // end onCreate
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses the shared progress dialog if it is still showing, so it does not outlive the
        // activity that owns its window.
        if(mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }
    
    
    /**
     * ===========================================
     * Method
     * ===========================================
     */
    
    /** error 처리를 위한 login 재 시도 여부 확인 */
    public void checkDuplicatedLogin(final String id, final String password) {
        // First login step. It posts cmd test_login with userIdx and password to SspConsts.LOVE_DO
        // on a new thread. When result equals result_ok, the user sees the login_forcedown
        // message, and its OK button continues to proceedLogin with the same credentials. Any
        // other result shows ssp_login_error. A null response shows nothing.
        ArrayList<NameValuePair> postParameter = new ArrayList<NameValuePair>();
        postParameter.add(new BasicNameValuePair("cmd", "test_login"));
        postParameter.add(new BasicNameValuePair("userIdx", id));
        postParameter.add(new BasicNameValuePair("password", password));
        
        
        // The HTTP call runs off the UI thread; every dialog it leads to is built inside
        // runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpPostRequest httpPostRequest = new HttpPostRequest(mContext);
                    
                    JSONObject object = httpPostRequest.httpPostServerWithNameValuePair(SspConsts.LOVE_DO, postParameter);
                    
                    if(object != null) {
                        // Computed on the worker thread and captured as final, so the UI runnable
                        // only has to branch on it.
                        final boolean ok = object.getString("result").equals("result_ok");
                        // the answer is shown on the UI thread
                        runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        if(ok) {
                            AlertDialog dialog = 
                                    new AlertDialog.Builder(mContext)
                                    .setPositiveButton(getString(R.string.ok), 
                                                       new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Dismisses first and then starts proceedLogin, so
                                                // the confirmation dialog is gone before the
                                                // progress dialog appears.
                                                dialog.dismiss();
                                                // data save 및 화면 이동
                                                proceedLogin(id, password);
                                            }
                                        })
                                    .setMessage(R.string.login_forcedown).create();
                            dialog.show();
                            
                        } else {
                            // Covers every result other than result_ok, including result_fail and
                            // any unexpected value.
                            AlertDialog dialog = 
                                    new AlertDialog.Builder(mContext)
                                    .setPositiveButton(getString(R.string.ok), 
                                                       new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .setMessage(R.string.ssp_login_error).create();
                            dialog.show();
                        }
                        }
                        });
                        
                    }
                } catch(JSONException e) {
                    e.printStackTrace();
                } catch(ConnectTimeoutException e) {
                    // A connection timeout shows the no_network text through
                    // SspService.displayToast instead of a dialog; a JSON error only prints its
                    // stack trace.
                    SspService.displayToast(mContext.getString(R.string.no_network), null, false);
                    e.printStackTrace();
                }
            }
        }).start();
    }
    
    /**
     * Second login step. It builds the cmd login request with the stored GCM token, the telephony
     * device ID and osType android, and shows the progress dialog. It then posts the request on a
     * background thread. On result_ok it saves the response map in mUserData and starts
     * ConnAndSaveAsync on the UI thread. On result_fail it shows a login error, on a null response
     * it shows an unknown-error dialog, and any other result shows nothing.
     */
    public void proceedLogin(String username, String password) {
        final String id = username;
        final String pwd = password;
        // Token saved under gcmid in preferences; when none is stored, an empty deviceToken is
        // sent.
        String gcmToken = mSettingsMgr.getPreference().getString("gcmid", "");
        final ArrayList<NameValuePair> postParameterForAuth = new ArrayList<NameValuePair>();
        postParameterForAuth.add(new BasicNameValuePair("cmd", "login"));
        postParameterForAuth.add(new BasicNameValuePair("userIdx", id));
        postParameterForAuth.add(new BasicNameValuePair("password", pwd));
        postParameterForAuth.add(new BasicNameValuePair("deviceToken", gcmToken));
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = telManager.getDeviceId();
        // The device ID is saved to settings before the request is sent, so it is stored even when
        // the login fails.
        mSettingsMgr.setValue("device_id", deviceId);
        postParameterForAuth.add(new BasicNameValuePair("deviceId", deviceId));
        postParameterForAuth.add(new BasicNameValuePair("osType", "android"));
        
        // Shows the shared progress dialog only if it is not already up.
        if(!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
        
        
        Thread loginThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpPostRequest httpPostRequest = new HttpPostRequest(mContext);
                    JSONObject object = httpPostRequest.httpPostServerWithNameValuePair(SspConsts.LOVE_DO,
                                                                                postParameterForAuth);
                    
                    
                    if(object != null) {
                        String result = object.getString("result");
                        if(result.equals("result_ok")) {
                            JSONObject response = object.getJSONObject("response");
                            // Jackson turns the response JSON object into a flat map;
                            // doInBackground later reads phoneNo, countryCode and the other
                            // profile keys from it.
                            mUserData = new ObjectMapper().readValue(response.toString(), HashMap.class);
                            
                            // ui 접근 위해
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The AsyncTask is created and executed inside runOnUiThread,
                                    // because it must be started from the main thread and its
                                    // onPostExecute updates the UI.
                                    ConnAndSaveAsync connAndSaveASync = new ConnAndSaveAsync();
                                    // Passes the ID as params[0] and the password as params[1];
                                    // doInBackground reads them in that order.
                                    connAndSaveASync.execute(id, pwd);
                                }
                            });
                        } else if(result.equals("result_fail")) {
                            // login error
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The OK listener is empty; the default button behaviour
                                    // closes the dialog.
                                    AlertDialog dialog = 
                                            new AlertDialog.Builder(mContext)
                                            .setPositiveButton(getString(R.string.ok), 
                                                               new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                    }
                                                })
                                                .setMessage(R.string.ssp_login_error).create();
                                    dialog.show();
                                }
                            });
                        }
                    } else {
                        // unknown error
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Reached only when the request returned no JSON object at all.
                                AlertDialog dialog = 
                                        new AlertDialog.Builder(mContext)
                                        .setPositiveButton(getString(R.string.ok), 
                                                           new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            })
                                            .setMessage(R.string.unknown_error).create();
                                dialog.show();
                            }
                        });
                    }
                    // On result_ok the progress dialog is dismissed here as well, while
                    // ConnAndSaveAsync is still queued, and onPostExecute checks isShowing before
                    // dismissing it again.
                    if(mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                } catch(JSONException e) {
                } catch(JsonParseException e) {
                    e.printStackTrace();
                } catch(JsonMappingException e) {
                    e.printStackTrace();
                } catch(IOException e) {
                    e.printStackTrace();
                } 
            }
        });
        loginThread.start();
        
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Counterpart of the true passed in onCreate, so keyboard visibility is reset when the
        // screen is paused.
        SspTools.toggleSoftKeyBoardVisible(mContext, false);
    }
    
    /**
     * 패스워드 찾기 Main
     */
    private void findIDPasswordByEmail() {
        // Find-password step two. It runs only when the network is up, otherwise nothing happens
        // and no message is shown. It posts cmd forgot with userInfo set to the entered e-mail. On
        // result_ok it toasts a masked form of the e-mail and opens a second dialog for the
        // authentication code. On result_fail it shows signin_retype_password.
        boolean isNetworkConnected = SspTools.getNetWorkCondition(mContext);
        if(isNetworkConnected) {
            final ArrayList<NameValuePair> postParameter = new ArrayList<NameValuePair>();
            postParameter.add(new BasicNameValuePair("cmd", "forgot"));
            postParameter.add(new BasicNameValuePair("userInfo", userEmailForAuth));
            
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    HttpPostRequest httpPostRequest = new HttpPostRequest(mContext);
                    JSONObject object;
                    try {
                        object = httpPostRequest.httpPostServerWithNameValuePair(SspConsts.LOVE_DO,
                                                    postParameter);
                        // A null response becomes the empty string, which matches neither branch
                        // on the UI thread, so nothing is displayed.
                        final String result = object != null ? object.getString("result") : "";
                        
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(result.equals("result_ok")) {
                                    
                                    // 이메일 아이디의 앞 절반만 공개하고 나머지는 '*' 처리
                                    String[] email = userEmailForAuth.split("@");
                                    String anonymous = "";
                                    // Local part of the e-mail, masked: the first length/2
                                    // characters stay visible and the rest become stars. For
                                    // "abcde" that is 5/2 = 2 visible characters and 3 stars,
                                    // giving "ab***".
                                    for(int i = 0; i < email[0].length() - (email[0].length() / 2); i++) {
                                        anonymous += "*";
                                    }
                                    String toastMsg = userEmailForAuth.substring(0, email[0].length() / 2) + anonymous + "@" + email[1];
                                    
                                    // 가려진 이메일 표시
                                    Toast.makeText(mContext, getString(R.string.account_findpw_confirm, toastMsg), Toast.LENGTH_LONG).show();
                                    
                                    
                                    // Reuses the find-password layout, with the label changed to
                                    // account_findpw_alert, so that the same input field now takes
                                    // the authentication code.
                                    LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                    View alertview = li.inflate(R.layout.account_findpw_dialog, null);
                                    final EditText etFindpw = (EditText) alertview.findViewById(R.id.et_findpw_dialog);
                                    TextView tvFindpw = (TextView) alertview.findViewById(R.id.tv_findpw_dialog);
                                    tvFindpw.setText(R.string.account_findpw_alert);
                                    
                                    AlertDialog.Builder alert = new AlertDialog.Builder(mContext)
                                                        .setView(alertview)
                                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface d, int which) {}
                                                        });
                                    
                                    final AlertDialog alertDialog = alert.create();
                                    alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                        @Override
                                        public void onShow(DialogInterface dialog) {
                                            // set OnClickListener on positiveBtn Click
                                            Button btn_pos = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                                            btn_pos.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    String authcode = etFindpw.getText().toString();
                                                    
                                                    // Same rewired positive button as the first dialog:
                                                    // an empty code shows the signin_null_email toast
                                                    // and keeps the dialog open.
                                                    if(TextUtils.isEmpty(authcode)) {
                                                        Toast.makeText(mContext, getString(R.string.signin_null_email), Toast.LENGTH_SHORT).show();
                                                    } else {
                                                        // The code and the e-mail saved in step one go to
                                                        // confirmPasswordCode together.
                                                        alertDialog.dismiss();
                                                        // AlertDialog 창 한번 더 보여줌
                                                        confirmPasswordCode(authcode, userEmailForAuth);
                                                    }
                                                }
                                            });
                                        }
                                    });
                                    alertDialog.show();
                                }
                                // A separate if rather than else-if; the two results are
                                // exclusive, so at most one dialog opens.
                                if(result.equals("result_fail")) {
                                    AlertDialog alert = new AlertDialog.Builder(mContext)
                                                            .setMessage(R.string.signin_retype_password)
                                                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface d, int which) {}
                                                            }).create();
                                    alert.show();
                                }
                            }
                        });
                    } catch(JSONException e) { 
                    } catch(ConnectTimeoutException e) {
                        // A timeout shows the no_network toast; a JSON error is silently ignored.
                        SspService.displayToast(mContext.getString(R.string.no_network), null, false);
                        e.printStackTrace();
                    }
                }
            });
            thread.start();
        }
    }
    
    
    /**
     * authCode 확인
     * @param authCode
     * @param email
     */
    private void confirmPasswordCode(String authCode, String email) {
        // Find-password step three. It posts cmd confirm_code with the entered code and e-mail,
        // and shows the progress dialog while the request runs. On result_ok the response carries
        // userIdx and password. The success dialog's OK button passes them to
        // checkDuplicatedLogin, which continues into the normal login path.
        boolean isNetworkConnected = SspTools.getNetWorkCondition(mContext);
        
        if(isNetworkConnected) {
            final ArrayList<NameValuePair> postParameter = new ArrayList<NameValuePair>();
            postParameter.add(new BasicNameValuePair("cmd", "confirm_code"));
            postParameter.add(new BasicNameValuePair("authCode", authCode));
            postParameter.add(new BasicNameValuePair("email", email));
            
            // The request object is created on the UI thread and captured as final so that the
            // worker thread can use it.
            final HttpPostRequest httpPostRequest = new HttpPostRequest(mContext);
            if(!mProgressDialog.isShowing()) {
                mProgressDialog.show();
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Any exception from the request is printed and answer stays null; the UI
                    // runnable receives that null as the object.
                    JSONObject answer = null;
                    try {
                        answer = httpPostRequest.httpPostServerWithNameValuePair(SspConsts.LOVE_DO, postParameter);
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                    // Copied into a final local because the anonymous runnable can only capture
                    // final values.
                    final JSONObject object = answer;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                
                                // Anything other than result_ok, including result_fail, goes to
                                // the auth-failure dialog.
                                if(object.getString("result").equals("result_ok")) {
                                    // 인증번호 access success
                                    // get response data
                                    JSONObject response = object.getJSONObject("response");
                                    // Response converted to a map in the same way as in
                                    // proceedLogin; only userIdx and password are read from it.
                                    final HashMap<String, String> data = new ObjectMapper().readValue(response.toString(), HashMap.class);
                                    AlertDialog dialog = new AlertDialog.Builder(mContext)
                                                            .setMessage(R.string.signin_password_auth_success)
                                                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface arg0, int arg1) {
                                                                    // The values are read when OK is pressed, from the
                                                                    // map captured at response time.
                                                                    String userId = data.get("userIdx");
                                                                    String password = data.get("password");
                                                                    
                                                                    // 바로로그인
                                                                    checkDuplicatedLogin(userId, password);
                                                                }
                                                            }).create();
                                    dialog.show();
                                } else {
                                    // 일치하는 인증번호가 없을 경우
                                    AlertDialog dialog = new AlertDialog.Builder(mContext)
                                                            .setMessage(R.string.signin_password_auth_fail)
                                                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface arg0, int arg1) {}
                                                            }).create();
                                    dialog.show();
                                }
                                
                                // Dismissed only after one of the two result dialogs has been
                                // built and shown; an exception in the block above skips this
                                // step.
                                if(mProgressDialog.isShowing()) {
                                    mProgressDialog.dismiss();
                                }
                            } catch(Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Defers to the default back handling, which finishes this screen.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs opened with showDialog. Id 0 is the empty-field warning and id 1 the
        // XMPP connection failure. The activity builds each one on first request and caches it for
        // later calls.
        Dialog dlg = null;

        switch(id) {
        // Shown by the login button when the ID or password is empty.
        case 0:
            AlertDialog.Builder invalidInputBuilder = new AlertDialog.Builder(mContext);
            invalidInputBuilder.setMessage(R.string.login_input_invalid);
            invalidInputBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dlg = invalidInputBuilder.create();
            break;

        // Shown by onPostExecute when the XMPP connection fails; its OK listener is empty, so the
        // button just closes the dialog.
        case 1:
            AlertDialog.Builder unknownErrorBuilder = new AlertDialog.Builder(mContext);
            unknownErrorBuilder.setMessage(getResources().getString(R.string.unknown_error));
            unknownErrorBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            dlg = unknownErrorBuilder.create();
            break;
        }

        // Any other id returns null.
        return dlg;
    }
    
    /**
     * Runs after a successful login, once the talk main screen has been started, and hands the
     * upload of contact numbers to ContactManager.
     */
    private void uploadContactsNumber() {
        ContactManager contactManager = ContactManager.getContactManager(mContext);
        contactManager.uploadContactNumber();
    }
    
    
    /**
     * ===================================================
     * AsyncTask
     * ===================================================
     */
    class ConnAndSaveAsync extends AsyncTask<String, Float, Boolean> {

        /**
         * Runs on a background thread with the ID and password passed to execute. It opens the
         * XMPP connection first and returns false at once if that fails, so nothing is saved to
         * settings in that case. After that it derives the international number and saves the
         * credentials and profile fields.
         */
        @Override
        protected Boolean doInBackground(String... params) {
            
            String jid = params[0];
            String pwd = params[1];
            try {
                /**
                 * id & password 는 인증하지만(app 서버), tryToMakeNewConnection 가 성공되려면,
                 * openfire id & password 도 같아야 한다. (즉, 임의로 바꿀 경우, 실패처리된다)
                 */
                XmppAccount.tryToMakeNewConnection(jid, pwd, ConfigurationManager.getSettingsManager(mContext));
                
            } catch(XMPPException e) {
                e.printStackTrace();
                // The false result makes onPostExecute show dialog 1 instead of moving on.
                return false;
            }
            
            // Both values come from the login response map stored by proceedLogin.
            String phone = mUserData.get("phoneNo");
            String country = mUserData.get("countryCode");
            String phoneWithCountry;
            // A leading trunk zero is dropped before the country code is prepended. For phone
            // "01012345678" with country "82" the result is "821012345678". For phone "1012345678"
            // it is the same "821012345678", because nothing is dropped.
            if(phone.startsWith("0")) {
                phoneWithCountry = country + phone.substring(1);
            } else {
                phoneWithCountry = country + phone;
            }
            // The local number, the country code and the combined number are saved as three
            // separate settings: cellno, country_code and international_cellno.
            mSettingsMgr.setValue("login", jid);
            mSettingsMgr.setValue("password", pwd);
            mSettingsMgr.setValue("cellno", phone);
            mSettingsMgr.setValue("country_code", country);
            mSettingsMgr.setValue("email", mUserData.get("email"));
            mSettingsMgr.setValue("international_cellno", phoneWithCountry);
            
            mSettingsMgr.setValue("status", mUserData.get("statusMessage"));
            mSettingsMgr.setValue("service", mUserData.get("usingService"));
            mSettingsMgr.setValue("profile_url", mUserData.get("url"));
            
            
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the UI thread; it dismisses the progress dialog whether the result is true
            // or false.
            if(mProgressDialog.isShowing()){
                mProgressDialog.dismiss();
            }
            if(result) {
                // Starts the service with the CONNECT action only after the XMPP connection
                // succeeded and the settings were written.
                SspTools.startSvcIntent(mContext, "kr.co.syviro.mobi.sospecial.action.CONNECT");
                
                // proceed talk main
                Intent intent = new Intent(mContext, TalkMainAct.class);
                // CLEAR_TOP removes activities above an existing TalkMainAct, and SINGLE_TOP
                // reuses that instance instead of creating a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                
                // 연락처 sync
                uploadContactsNumber();
            } else {
                // Shows managed dialog 1, the unknown_error message, when the XMPP connection
                // failed.
                showDialog(1);
            }
        }
    }
}
