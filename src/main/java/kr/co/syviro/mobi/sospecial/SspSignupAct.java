/*
 * Runs the sign-up screen. It fills in the country code and phone number from the network country
 * and line number, checks the form through the inner validator, and posts a registration request
 * on a worker thread. On success it stores the account, starts the connect service and offers a
 * contact upload before proceedSignup opens the talk main screen. A duplicate-phone reply starts
 * an SMS check: checkMobileDuplicate asks for a code, confirmAuthkey checks it, and a confirmed
 * code sends the registration again. Server replies reach the UI through runOnUiThread, and both
 * threads use the progress dialog and mUserSigninInfo.
 */
package kr.co.syviro.mobi.sospecial;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import kr.co.syviro.mobi.sospecial.activities.talk.TalkMainAct;
import kr.co.syviro.mobi.sospecial.manager.ConfigurationManager;
import kr.co.syviro.mobi.sospecial.manager.ContactManager;
import kr.co.syviro.mobi.sospecial.util.http.HttpPostRequest;
import kr.co.syviro.mobi.sospecial.widget.NoWheelProgressDialog;
import kr.co.syviro.mobi.sospecial.xmpp.XmppAccount;

import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the five views wired up in onCreate.
 */
public class SspSignupAct extends FragmentActivity implements View.OnClickListener{
	
	public static final String GCM_INTENT = "com.google.android.c2dm.intent.RECEIVE";
	
	/**
	 * Indexes into mIsUserInfoValid; in this class only USER_PHONE is ever set.
	 */
	private final static int				USER_ID = 0;
	private final static int				USER_EMAIL = 1;

	private final static int				USER_PASSWORD = 2;
	private final static int				USER_PHONE = 3;
	/**
	 * onCreate matches only the first ten country entries against the network country, and the
	 * picker maps rows at or past ten back by ten.
	 */
	private static final int				SUPPORTED_CODE = 10;
	
	private Context								mContext;
	private NoWheelProgressDialog			mProgressDialog;
	private EditText							mEtEmail;
	private EditText							mEtPassword;
	private EditText							mEtUsername;
	private CheckBox							mCbAgreement;
	private ScrollView							mSvPrivacy;
	private TextView							mTvCountryCode;
	private TextView							mTvPhone;
	/**
	 * Parallel arrays loaded from resources: display names, ISO keys compared with the network
	 * country, and dialing codes; index i is the same country in each. They are static and are
	 * reloaded in every onCreate.
	 */
	private static String[]						sCountryCode_name;
	private static String[]						sCountryCode_key;
	private static String[]						sCountryCode_value;
	/**
	 * Selected index into the country arrays; -1 leaves the picker with no row checked.
	 */
	private int									mCountryCode = -1;
	private AlertDialog							mAlert;
	private boolean[]							mIsUserInfoValid;
	private UserSigninInfo						mUserSigninInfo;
	private UserSignUpValidator					mUserValidator;
	/**
	 * Never reassigned in this class, so it stays empty and checkPassword runs its checks on every
	 * call.
	 */
	private String								mPassword = "";
	private ConfigurationManager				mSettingsMgr;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sospecial_act_signin);
		mContext = this;
		mIsUserInfoValid = new boolean[4];
		mSettingsMgr = ConfigurationManager.getSettingsManager(mContext);
		// The dialog is shown as soon as the screen is created; onDestroy and the network steps
		// dismiss it.
		mProgressDialog = NoWheelProgressDialog.show(mContext, "", "", true, true, null);
		mUserSigninInfo = new UserSigninInfo();
		mUserValidator = new UserSignUpValidator();
		
		int[] buttons = { R.id.btn_account_showterms, R.id.btn_account_hideterms, R.id.btn_account_donebtn, R.id.btn_account_backbtn, R.id.lv_account_showCountry };
		for (int id : buttons)
			findViewById(id).setOnClickListener(this);
		
		mTvCountryCode = (TextView) findViewById(R.id.tv_account_showCountry);
		mCbAgreement = (CheckBox) findViewById(R.id.cb_account_checkbox);
		mEtPassword = (EditText) findViewById(R.id.et_account_textbox_password);
		mEtUsername= (EditText) findViewById(R.id.et_account_textbox_name);
		mSvPrivacy = (ScrollView) findViewById(R.id.sv_loocat_policy);
		mEtEmail = (EditText) findViewById(R.id.et_account_textbox_email);
		mTvPhone = (TextView) findViewById(R.id.tv_account_phone);
		
		sCountryCode_name = getResources().getStringArray(R.array.countrycode_name);
		sCountryCode_key = getResources().getStringArray(R.array.countrycode_key);
		sCountryCode_value = getResources().getStringArray(R.array.countrycode_value);
		TelephonyManager tmgr = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
		if(tmgr != null) {
			// Walks the first SUPPORTED_CODE keys. The first key equal to the network country ISO
			// selects that country, fills in the code, marks the phone entry valid and ends the
			// loop.
			for(int i=0;i<SUPPORTED_CODE;i++){
				if(tmgr.getNetworkCountryIso().equals(sCountryCode_key[i])){
					mCountryCode = i;
					String country_code = sCountryCode_value[i];
					mUserSigninInfo.countryCode = country_code;
					mIsUserInfoValid[USER_PHONE] = true;
					mTvCountryCode.setText(country_code);
					// A null line number becomes empty, falls through to the last branch and
					// leaves the phone field blank.
					String lineNumber = tmgr.getLine1Number() == null ? "" : tmgr.getLine1Number();
					String phoneNumber = "";
		     		// International form: keep only the digits, then cut the dialing code's length
		     		// off the front. With code "82", "+82 10-1234-5678" becomes "821012345678" and
		     		// then "1012345678".
		     		if (lineNumber.startsWith("+") || lineNumber.contains("+")){
		     			phoneNumber = lineNumber.replaceAll("[^0-9]+", "");
		     			phoneNumber = phoneNumber.substring(country_code.length());
		     		}else if (lineNumber.startsWith("0")){
		     			// A national number loses its leading zero, e.g. "01012345678" becomes
		     			// "1012345678".
		     			phoneNumber = lineNumber.substring(1);
		     		}else{
		     			phoneNumber = lineNumber;
		     		}
		     		mTvPhone.setText(phoneNumber);
					break;
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismissing here keeps the dialog from outliving the window it is attached to.
		if(mProgressDialog.isShowing())
			mProgressDialog.dismiss();
	}

	/**
	 * Builds the managed dialogs by id: 0 invalid input, 1 server error, 2 registration error, 3
	 * account already exists, 4 address send error. Any other id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		super.onCreateDialog(id);
		AlertDialog myAlertDialog = null;
		
		if(id == 0){
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setMessage(R.string.login_input_invalid);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			
			myAlertDialog = builder.create();
		}else if(id == 1){
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setMessage(getResources().getString(R.string.dummy_unknwon_server_error));
			builder.setPositiveButton(R.string.ok, null);
			
			myAlertDialog = builder.create();
		}else if(id == 2){
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setMessage(getResources().getString(R.string.dummy_unknown_registering_error));
			builder.setPositiveButton(R.string.ok, null);
			
			myAlertDialog = builder.create();
		}else if(id == 3){
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setMessage(getResources().getString(R.string.dummy_account_already_exist));
			builder.setPositiveButton(R.string.ok, null);
			
			myAlertDialog = builder.create();
		}else if(id == 4){
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setMessage(getResources().getString(R.string.dummy_send_addr_error));
			builder.setPositiveButton(R.string.ok, null);
			
			myAlertDialog = builder.create();
		}
			
		return myAlertDialog;
	}
	
	/**
	 * Builds the user_regist form and posts it to SspConsts.TALK_DO on a new thread; does nothing
	 * without a network. It is called from the done button's worker thread and again after SMS
	 * confirmation succeeds.
	 */
	private void signupUserToServer() {
		boolean isNetworkConnected = SspTools.getNetWorkCondition(mContext);
		
		if (isNetworkConnected) {
			// Stays null if the package lookup fails; String.valueOf then sends the text "null" as
			// app_version.
			String version = null;
			try {
				PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				version = packageInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
			}
			
			if (!mProgressDialog.isShowing())
				mProgressDialog.show();
			
			
			final ArrayList<NameValuePair> postParameter = new ArrayList<NameValuePair>();
			postParameter.add(new BasicNameValuePair("cmd", "user_regist"));
			postParameter.add(new BasicNameValuePair("seq", "123"));
			postParameter.add(new BasicNameValuePair("key", "YOUR_API_KEY"));
			// The lowercased name from checkUserSignupInfo goes out as the id, and the name field
			// is sent empty.
			postParameter.add(new BasicNameValuePair("id", mUserSigninInfo.name));
			postParameter.add(new BasicNameValuePair("password", mUserSigninInfo.password));
			postParameter.add(new BasicNameValuePair("name", ""));
			postParameter.add(new BasicNameValuePair("email", mUserSigninInfo.email));
			postParameter.add(new BasicNameValuePair("country_code", String.valueOf(mUserSigninInfo.countryCode)));
			postParameter.add(new BasicNameValuePair("phone_no", mUserSigninInfo.phone));
			postParameter.add(new BasicNameValuePair("status_message", ""));
			postParameter.add(new BasicNameValuePair("allow_search", "Y"));
			postParameter.add(new BasicNameValuePair("os_type", "Android"));
			postParameter.add(new BasicNameValuePair("using_service", "0"));
			postParameter.add(new BasicNameValuePair("os_version", Build.VERSION.RELEASE));
			postParameter.add(new BasicNameValuePair("app_version", String.valueOf(version)));
			
			// The device id is read once and kept final, so the worker thread stores the same
			// value it sent.
			final String token = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
			postParameter.add(new BasicNameValuePair("device_id", token));
			
			// A missing or empty stored GCM id is sent as "NONE".
			String gcmToken = mSettingsMgr.getPreference().getString("gcmid", "");
			if (TextUtils.isEmpty(gcmToken))
				postParameter.add(new BasicNameValuePair("device_token", "NONE"));
			else
				postParameter.add(new BasicNameValuePair("device_token", gcmToken));
			
			// The dialog is closed before the request starts; the worker closes it again on the UI
			// thread when it ends.
			if (mProgressDialog.isShowing())
				mProgressDialog.dismiss();
			
			new Thread(new Runnable() {
				public void run() {
					JSONObject jsonResults;
					HttpPostRequest httpPostRequest;
					try {
							httpPostRequest = new HttpPostRequest(mContext);
							jsonResults = httpPostRequest.httpPostServerWithNameValuePair(SspConsts.TALK_DO,
												postParameter);
							
							// A null result skips every dialog; only the progress dismissal below
							// still runs.
							if (jsonResults != null) {
								// getBoolean throws JSONException when RESULT is missing or not a
								// boolean, which sends control to the catch below.
								boolean success = jsonResults.getBoolean("RESULT");
								if(success) {
									final String name = mUserSigninInfo.name;
									final String password = mUserSigninInfo.password;
									final String email = mUserSigninInfo.email;
									final String phone = mUserSigninInfo.phone;
									final String country = mUserSigninInfo.countryCode;
									// The account credentials go into the XMPP preferences before
									// the connect action is started.
									XmppAccount.savePreferences(name,password,name,country, ConfigurationManager.getSettingsManager(mContext));
									// Puts the dialing code in front and drops one leading zero:
									// country "82" with "01012345678" or with "1012345678" gives
									// "821012345678" either way.
									String nationalPhone;
									if (phone.startsWith("0"))
										nationalPhone = country + phone.substring(1);
									else
										nationalPhone = country + phone;
									
									mSettingsMgr.setValue("email", email);
									mSettingsMgr.setValue("cellno", phone);
									mSettingsMgr.setValue("international_cellno", nationalPhone);
									mSettingsMgr.setValue("device_id", token);
									SspTools.startSvcIntent(mContext, "kr.co.syviro.mobi.sospecial.action.CONNECT");
									// The follow-up choice has to be shown on the UI thread. The
									// positive button carries the decline label and goes straight
									// to proceedSignup; the negative button carries the confirm
									// label and first uploads contacts on a new thread.
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											new AlertDialog.Builder(mContext)
												.setMessage(R.string.signin_findfriend_contacts)
												.setPositiveButton(R.string.decline, new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int which) {
														proceedSignup();	
													}
												})
												.setNegativeButton(R.string.confirm, new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int which) {														
														Thread thread = new Thread(new GetContactThread());
														thread.start();
													}
												})
												.create().show();
										}
									});
								} else {
									// getString throws JSONException when ERROR_CODE is missing,
									// which skips every dialog below.
									final String errorcode = jsonResults.getString("ERROR_CODE");
									// A duplicate phone offers the SMS check through
									// checkMobileDuplicate; cancel only closes the dialog.
									if (errorcode.equals("PHONE_NO_DUPLICATE")){
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
												dialog.setMessage(getString(R.string.signin_duplicated_phone));
												dialog.setPositiveButton(getString(R.string.report), new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														checkMobileDuplicate();
													}
												});
												
												dialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														
													}
												});
												dialog.show();
											}
										});
									} else if (errorcode.equals("OPENFIRE_ID_DUPLICATE") || errorcode.equals("ID_NOT_ALLOWED")) {
										// Both of these codes show the duplicated-id message.
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
												dialog.setMessage(getString(R.string.signin_duplicated_id));
												dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														
													}
												});
												dialog.show();
											}
										});
									} else {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												// For the remaining codes, ID_DUPLICATE and
												// EMAIL_DUPLICATE get their own text and anything
												// else gets the generic error.
												String errorMsg = null;
												if (errorcode.equals("ID_DUPLICATE"))
													errorMsg = getString(R.string.signin_duplicated_id);
												else if (errorcode.equals("EMAIL_DUPLICATE"))
													errorMsg = getString(R.string.signin_duplicated_email);
												else 
													errorMsg = getString(R.string.unknown_error);
												AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
												dialog.setMessage(errorMsg);
												dialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
													}
												})  .create();
												dialog.show();
											}
										});
									}
									// This runs on the worker thread right after the dialog is
									// queued, so the log line can appear before the dialog shows.
									Log.e("Talk Signup Error Code", errorcode);
								}
							}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (ConnectTimeoutException e) {
						// A connect timeout is reported through the service as the no-network
						// toast.
						SspService.displayToast(mContext.getString(R.string.no_network), null, false);
						e.printStackTrace();
					}
					
					// Runs after success, after any error code and after either caught exception,
					// so the progress dialog is closed in each of those cases.
					SspSignupAct.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (mProgressDialog.isShowing())
								mProgressDialog.dismiss();
						}
					});
				}
	
			}).start();
		}
	}

	/**
	 * Handles the five views registered in onCreate.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btn_account_donebtn : 
			// The network is checked here and again inside signupUserToServer.
			if (!SspTools.getNetWorkCondition(mContext)){
				Toast.makeText(mContext, getString(R.string.no_network), Toast.LENGTH_SHORT).show();
			}else{
				boolean condition = checkUserSignupInfo();
				if(condition) {
					if (!mProgressDialog.isShowing())
						mProgressDialog.show();
					
					// The handler is created on the UI thread, so the posted dismissal runs there
					// once signupUserToServer returns. That return comes when the request thread
					// has been started, not when the request ends.
					final Handler handler = new Handler();
					
					new Thread(new Runnable() {
						@Override
						public void run() {
							signupUserToServer();
							
							handler.post(new Runnable() {
								@Override
								public void run() {
									if (mProgressDialog.isShowing())
										mProgressDialog.dismiss();
								}
							});
						}
					}).start();
				}
			}
			break;
		case R.id.btn_account_backbtn :
			onBackPressed();
			break;
		case R.id.lv_account_showCountry :
			// Country picker over every name; mCountryCode only sets the row checked when the
			// picker opens.
			mAlert = new AlertDialog.Builder(mContext)
			.setTitle(getString(R.string.account_showCountry))
			.setSingleChoiceItems(sCountryCode_name, mCountryCode, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					String code = "";
					// Rows below SUPPORTED_CODE map straight to their code, later rows are shifted
					// back by ten (row 12 shows sCountryCode_value[2]), and a negative index
					// leaves the code empty.
					if(which >= 0) {
						if(which < SUPPORTED_CODE)
							code = sCountryCode_value[which];
						else
							code = sCountryCode_value[which - SUPPORTED_CODE];
					}
					
					// Only the label changes; checkUserSignupInfo reads the code back from this
					// TextView.
					mTvCountryCode.setText(code);
					mAlert.dismiss();
					
				}
			})
			.show();
			
			break;
		case R.id.btn_account_showterms :
			// The show button toggles the terms panel; the hide button only closes it.
			if(!mSvPrivacy.isShown())
				mSvPrivacy.setVisibility(View.VISIBLE);
			else 
				mSvPrivacy.setVisibility(View.GONE);
			break;
			
		case R.id.btn_account_hideterms :
			mSvPrivacy.setVisibility(View.GONE);
			break;
		}
	}
	
	/**
	 * Reads the form and runs the checks. It copies the values into mUserSigninInfo only when
	 * every check passes; otherwise it shows the message of the failing check and returns false.
	 */
	private boolean checkUserSignupInfo() {
		boolean valid = true;
		
		// Names are lowercased before they are checked and sent.
		String name = mEtUsername.getText().toString().toLowerCase();
		String phone = mTvPhone.getText().toString();
		// One leading zero is dropped, so "01012345678" is checked and sent as "1012345678".
		if(phone.startsWith("0"))
			phone = phone.substring(1);
		
		String email = mEtEmail.getText().toString();
		String country_code = mTvCountryCode.getText().toString();
		String password = mEtPassword.getText().toString();
		
		// && stops at the first failure, so that check's message is the one left in alertMsg. The
		// order is name, email, password, country code, phone, then agreement.
		if (mUserValidator.checkName(name) && mUserValidator.checkEmail(email)
			&& mUserValidator.checkPassword(password) && mUserValidator.checkCountryCode(country_code)
			&& mUserValidator.checkPhone(phone) && mUserValidator.checkAgreement()) {
				mUserSigninInfo.name = name;
				mUserSigninInfo.email = email;
				mUserSigninInfo.phone = phone;
				mUserSigninInfo.countryCode = country_code;
				mUserSigninInfo.password = password;
		} else {
			String alertMsg = mUserValidator.getAlertMsg();
			// An empty message shows nothing.
			if (!TextUtils.isEmpty(alertMsg))
				mUserValidator.showSigninAlert(alertMsg);
			valid = false;
		}
			
		return valid;
	}
	
	/**
	 * Each check returns whether its input passes and, on failure, stores the message to show.
	 * alertMsg is never cleared, so it keeps the last failure across calls.
	 */
	public class UserSignUpValidator {
		
		String alertMsg = "";
		SspSignupValidator validator = new SspSignupValidator();
		
		/**
		 * Empty input gives the null-name message; a name that SspSignupValidator rejects also
		 * clears the field.
		 */
		public boolean checkName(String msg) {
			boolean valid = false;
			
			if (TextUtils.isEmpty(msg)) {
				alertMsg = getString(R.string.signin_null_username);
			} else if (!validator.validateUsername(msg)) {
				alertMsg = getString(R.string.signin_invalid_username);
				mEtUsername.setText("");
			} else
				valid = true;
			
			return valid;
		}
		
		/**
		 * Same pattern as checkName, applied to the email field.
		 */
		public boolean checkEmail(String msg) {
			boolean valid = false;
			
			if (TextUtils.isEmpty(msg)) {
				alertMsg = getString(R.string.signin_null_email);
			} else if (!validator.validateEmail(msg)) {
				alertMsg = getString(R.string.signin_invalid_email);
				mEtEmail.setText("");
			} else
				valid = true;
			
			return valid;
		}
		
		public boolean checkPassword(String msg) {
			boolean valid = false;
			
			// The checks run only while mPassword is empty; a non-empty mPassword accepts any
			// input.
			if (TextUtils.isEmpty(mPassword)) {
				if (TextUtils.isEmpty(msg)) {
					alertMsg = getString(R.string.signin_null_password);
					return valid;
				} else if (!validator.validatePassword(msg)) {
					alertMsg = getString(R.string.signin_invalid_password);
					mEtPassword.setText("");
					return valid;
				}
			}
			
			return true;
		}

		/**
		 * Only emptiness is checked here.
		 */
		public boolean checkPhone(String msg) {
			boolean valid = true;
			
			if (TextUtils.isEmpty(msg)) {
				alertMsg = getString(R.string.signin_null_phone);
				valid = false;
			}
			
			return valid;
		}
		
		public boolean checkCountryCode(String msg) {
			boolean valid = true;

			if (TextUtils.isEmpty(msg)) {
				alertMsg = getString(R.string.signin_null_countrycode);
				valid = false;
			}
			
			return valid;
		}

		public boolean checkAgreement() {
			boolean valid = true;
			
			// The agreement box must be ticked.
			if (!mCbAgreement.isChecked()) {
				alertMsg = getString(R.string.signin_null_privacy);
				valid = false;
			}
			
			return valid;
		}
		
		public String getAlertMsg() {
			return alertMsg;
		}
		
		public void showSigninAlert(String alertMsg) {
			// The retype-password message is shown as a toast; any other non-empty message is
			// shown as an OK dialog.
			if (alertMsg.equals(getString(R.string.signin_retype_password)))
				Toast.makeText(mContext, alertMsg, Toast.LENGTH_SHORT).show();
			else if (!TextUtils.isEmpty(alertMsg)) {
				AlertDialog alert = new AlertDialog.Builder(mContext)
						.setMessage(alertMsg)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface d, int which) {}
								}).create();
				alert.show();
			}
		}
	}
	
	/**
	 * Holds the checked form values. checkUserSignupInfo fills it (onCreate may also set
	 * countryCode), and the request, storage and SMS steps read it.
	 */
	public class UserSigninInfo {
		public String name;
		public String email;
		public String phone;
		public String countryCode;
		public String password;
	}
	
	/**
	 * Shows the progress dialog on the UI thread, uploads contacts on this thread, then continues
	 * with proceedSignup.
	 */
	private class GetContactThread implements Runnable {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mProgressDialog.show();
				}
			});
			
			ContactManager contactManager = ContactManager.getContactManager(mContext);
			contactManager.uploadContactNumber();
			
			proceedSignup();
		}
	}
	
	/**
	 * Asks for an SMS code for mUserSigninInfo.phone by posting cmd auth to SspConsts.LOVE_DO,
	 * then acts on the result field on the UI thread.
	 */
	private void checkMobileDuplicate() {
		boolean isNetworkConnected = SspTools.getNetWorkCondition(mContext);
		
		if (isNetworkConnected) {
			
			final ArrayList<NameValuePair> postParameter = new ArrayList<NameValuePair>();
			postParameter.add(new BasicNameValuePair("cmd", "auth"));
			postParameter.add(new BasicNameValuePair("phone", mUserSigninInfo.phone));
			
			if (!mProgressDialog.isShowing())
				mProgressDialog.show();
			
			
			new Thread(new Runnable() {
				public void run() {
					JSONObject jsonResults;
					HttpPostRequest HttpPostRequest;
					
					try {
							HttpPostRequest = new HttpPostRequest(mContext);
							jsonResults = HttpPostRequest.httpPostServerWithNameValuePair(SspConsts.LOVE_DO,
												postParameter);
							
							if (jsonResults != null) {
								final String response = jsonResults.getString("result");
								
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// send_sms opens a code-entry dialog that cannot be
										// cancelled and has a resend row.
										if (response.equals("send_sms")) {
											View authDialog = LayoutInflater.from(mContext).inflate(R.layout.account_findpw_dialog, null);
											final Dialog dialog = new Dialog(mContext);
											dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
											dialog.setContentView(authDialog);
											dialog.setCancelable(false);
											dialog.setCanceledOnTouchOutside(false);
											
											LinearLayout lvResend = (LinearLayout) authDialog.findViewById(R.id.lv_resend);
				    						final EditText etAuth = (EditText) authDialog.findViewById(R.id.et_findpw_dialog);
				    						TextView tvTitle = (TextView) authDialog.findViewById(R.id.tv_findpw_dialog);
				    						
				    						tvTitle.setText(getString(R.string.input_authnumber, mUserSigninInfo.phone));
				    						
				    						lvResend.setVisibility(View.VISIBLE);
				    						Button btnOk = (Button) authDialog.findViewById(R.id.btn_ok);
				    						btnOk.setOnClickListener(new View.OnClickListener() {
				    							@Override
				    							public void onClick(View v) {
				    								String authNumber = etAuth.getText().toString();
				    								
				    								// An empty code only shows a toast and a filled one
				    								// goes to confirmAuthkey; the dialog is dismissed in
				    								// both cases.
				    								if (TextUtils.isEmpty(authNumber)) {
				    									Toast.makeText(mContext, getString(R.string.input_authnumber), Toast.LENGTH_SHORT).show();
				    								} else {
				    									confirmAuthkey(etAuth.getText().toString());
				    								}
				    								
				    								dialog.dismiss();
				    							}
				    						});
				    						
				    						Button btnResend = (Button) authDialog.findViewById(R.id.btn_resend);
				    						btnResend.setOnClickListener(new View.OnClickListener() {
				    							@Override
				    							public void onClick(View v) {
				    								// Resend repeats the whole request, and a new dialog
				    								// opens when the server answers.
				    								checkMobileDuplicate();
				    								dialog.dismiss();
				    							}
				    						});
				    						dialog.show();
			    						} else if (response.equals("error_over_threetimes") || response.equals("error_under_threeminutes")) {
			    							// Both rate-limit replies share one message.
			    							AlertDialog alert = new AlertDialog.Builder(mContext)
				    								.setMessage(mContext.getString(R.string.talk_popup_auth_limit))
				    								.setPositiveButton(getString(R.string.ok),
				    										new DialogInterface.OnClickListener() {
				    											public void onClick(DialogInterface d, int which) {
				    											}
				    											})
				    								.create();
				    						alert.show();
			    						} else {
			    							// Any other result is treated as a failed request.
			    							AlertDialog alert = new AlertDialog.Builder(mContext)
			    								.setMessage(mContext.getString(R.string.cellno_auth_failed))
			    								.setPositiveButton(getString(R.string.ok),
			    										new DialogInterface.OnClickListener() {
			    											public void onClick(DialogInterface d, int which) {
			    											}
			    											})
			    								.create();
			    							alert.show();
			    						}
									}
								});
							}
					} catch (ConnectTimeoutException e) {
						SspService.displayToast(mContext.getString(R.string.no_network), null, false);
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					// Unlike the other two requests, this dismissal is made on the worker thread.
					if (mProgressDialog.isShowing())
						mProgressDialog.dismiss();
				}
			}).start();
		}
	}
	
	/**
	 * Posts the entered code with the phone as cmd confirm_key. On success the OK button sends the
	 * registration again, on failure the invalid-code message is shown, and any other result shows
	 * nothing.
	 */
	private void confirmAuthkey(String authKey) {
		boolean isNetworkConnected = SspTools.getNetWorkCondition(mContext);
		
		if (isNetworkConnected) {
			final ArrayList<NameValuePair> postParameter = new ArrayList<NameValuePair>();
			postParameter.add(new BasicNameValuePair("cmd", "confirm_key"));
			postParameter.add(new BasicNameValuePair("phone", mUserSigninInfo.phone));
			postParameter.add(new BasicNameValuePair("auth_key", authKey));
			
			
			if (!mProgressDialog.isShowing())
				mProgressDialog.show();
			
			
			new Thread(new Runnable() {
				public void run() {
					JSONObject jsonResults;
					HttpPostRequest HttpPostRequest;
					try {
							HttpPostRequest = new HttpPostRequest(mContext);
							jsonResults = HttpPostRequest.httpPostServerWithNameValuePair(SspConsts.LOVE_DO,
												postParameter);
							
							if (jsonResults != null) {
								final String response = jsonResults.getString("result");
								
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (response.equals("sms_auth_success")) {
				    						AlertDialog alert = new AlertDialog.Builder(mContext)
				    								.setMessage(mContext.getString(R.string.cellno_auth_success))
				    								.setPositiveButton(getString(R.string.ok),
				    										new DialogInterface.OnClickListener() {
				    											public void onClick(DialogInterface d, int which) {
				    												signupUserToServer();
				    											}
				    											})
				    								.create();
				    						alert.show();
			    						} else if (response.equals("sms_auth_fail")) {
			    							AlertDialog alert = new AlertDialog.Builder(mContext)
			    								.setMessage(mContext.getString(R.string.cell_auth_invalid))
			    								.setPositiveButton(getString(R.string.ok),
			    										new DialogInterface.OnClickListener() {
			    											public void onClick(DialogInterface d, int which) {
			    											}
			    											})
			    								.create();
			    							alert.show();
			    						} 
									}
								});
							}
					} catch (ConnectTimeoutException e) {
						SspService.displayToast(mContext.getString(R.string.no_network), null, false);
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					SspSignupAct.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (mProgressDialog.isShowing())
								mProgressDialog.dismiss();
						}
					});
				}
			}).start();
		}
	}
	
	/**
	 * Finishes sign-up: closes the progress dialog, starts the connect service, finishes the
	 * activity held at index 1 of the application's global context list, opens the talk main
	 * screen with firstenter set, and finishes this screen.
	 */
	private void proceedSignup() {
		if ((mProgressDialog != null) && mProgressDialog.isShowing())
			mProgressDialog.dismiss();
		// Registration success also starts this action, so it runs twice when this call follows
		// that path.
		SspTools.startSvcIntent(mContext, "kr.co.syviro.mobi.sospecial.action.CONNECT");
		SspApplication app = (SspApplication) mContext.getApplicationContext();
		((Activity) app.getGlobalContext().get(1)).finish();
		Intent intent = new Intent();
		intent.setClass(mContext, TalkMainAct.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("firstenter", true);
		startActivity(intent);	
		finish();
	}
	
	/**
	 * Removes index 1 from the global context list before leaving, the same entry that
	 * proceedSignup finishes.
	 */
	@Override
	public void onBackPressed() {
		SspApplication app = (SspApplication) mContext.getApplicationContext();
		app.getGlobalContext().remove(1);
		super.onBackPressed();
	}
	
}
