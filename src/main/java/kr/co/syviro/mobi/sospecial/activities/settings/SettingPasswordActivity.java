/*
 * Lets the user change their password using three fields for the current, new and confirmation
 * values. A confirm click checks the fields in order. Each failure shows an error dialog through
 * showDialog, which clears fields, and focus moves to the faulty field; if all checks pass,
 * changePassword runs. That method posts the old and new values on a background thread and handles
 * the reply on the UI thread. On result_ok it stores the new password, shows a toast and leaves
 * the screen; otherwise it shows an unknown-error dialog.
 */
package kr.co.syviro.mobi.sospecial.activities.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.ArrayList;

import kr.co.syviro.mobi.sospecial.SspConsts;
import kr.co.syviro.mobi.sospecial.R;
import kr.co.syviro.mobi.sospecial.SspService;
import kr.co.syviro.mobi.sospecial.SspSignupValidator;
import kr.co.syviro.mobi.sospecial.SspTools;
import kr.co.syviro.mobi.sospecial.manager.ConfigurationManager;
import kr.co.syviro.mobi.sospecial.util.http.HttpPostRequest;
import kr.co.syviro.mobi.sospecial.widget.NoWheelProgressDialog;

import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingPasswordActivity extends Activity implements View.OnClickListener{

	private Context mContext;
	
	private NoWheelProgressDialog mProgressDialog;
	
	/**
	 * Indexed by CURRENT_PASSWORD, NEW_PASSWORD and CONFIRM_PASSWORD; the slots are filled in
	 * onCreate after setContentView.
	 */
	private EditText[] et_password = new EditText[3];
	private SspSignupValidator signupValidator;
	
	private static final int CURRENT_PASSWORD = 0;
	private static final int NEW_PASSWORD = 1;
	private static final int CONFIRM_PASSWORD = 2;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.settings_act_password);
	    
	    mContext = this;
	    mProgressDialog = NoWheelProgressDialog.show(mContext, "", "", true, true, null);
	    
	    setHeaderView();
	    
	    et_password[CURRENT_PASSWORD] = (EditText) findViewById(R.id.et_setting_curPw);
	    et_password[NEW_PASSWORD] = (EditText) findViewById(R.id.et_settings_newPw);
	    et_password[CONFIRM_PASSWORD] = (EditText) findViewById(R.id.et_settings_confirmPw);
	    
	    signupValidator = new SspSignupValidator();
	    
	}
	
	public void onResume() {
	    super.onResume();
	    
	    // Called with true here and with false in onBackPressed, so the keyboard call is paired
	    // with entering and leaving the screen.
	    SspTools.toggleSoftKeyBoardVisible(mContext , true);
	}
	
	public void onDestroy() {
		super.onDestroy();
		
		if(mProgressDialog.isShowing())	mProgressDialog.dismiss();
	}

	private void setHeaderView() {
		
		RelativeLayout header = (RelativeLayout) findViewById(R.id.layout_header);
		Button backBtn = (Button) findViewById( R.id.btn_back );
		Button doneBtn = (Button) findViewById( R.id.btn_done );
		
		header.setBackgroundResource(R.drawable.settings_navbar_password);
		
		backBtn.setBackgroundResource(R.drawable.setting_backbtn_selector);
		// The header's done button is hidden and only back is wired. Back goes through
		// onBackPressed so that the keyboard call there also runs.
		doneBtn.setVisibility(View.GONE);
		
		backBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}
	
	@Override
	public void onClick (View v) {
		switch (v.getId()) {
		case R.id.btn_confirm:
			String oldPassword = et_password[CURRENT_PASSWORD].getText().toString();
			String newPassword = et_password[NEW_PASSWORD].getText().toString();
			String confirmPassword= et_password[CONFIRM_PASSWORD].getText().toString();
			
			// Checks stop at the first failure: empty current, empty new, invalid new, empty
			// confirmation, then mismatch. For example, new abc123 with confirmation abc124 passes
			// the first four checks and opens dialog 4, which clears both new fields before focus
			// returns to the confirmation field.
			if (TextUtils.isEmpty(oldPassword)) {
				showDialog(-1);
				et_password[CURRENT_PASSWORD].requestFocus();
			}
			else if (TextUtils.isEmpty(newPassword)) {
				showDialog(-1);
				et_password[NEW_PASSWORD].requestFocus();
			}
			else if (!signupValidator.validatePassword(newPassword)) {
				showDialog(2);
				et_password[NEW_PASSWORD].requestFocus();
			}
			
			else if (TextUtils.isEmpty(confirmPassword)) {
				showDialog(-1);
				et_password[CONFIRM_PASSWORD].requestFocus();
			}
			else if (!et_password[NEW_PASSWORD].getText().toString().equals(confirmPassword)) {
				showDialog(4);
				et_password[CONFIRM_PASSWORD].requestFocus();
			}
			else changePassword(oldPassword, newPassword);
			
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		
		SspTools.toggleSoftKeyBoardVisible(mContext , false);
	}
	
	/**
	 * Each id maps to a message and a set of fields to clear. -1 means an empty field, 1 clears
	 * the current password, and 2, 3 and 4 clear the new and confirmation fields. The dialog is
	 * built and shown here and null is returned, so Activity.showDialog caches nothing and calls
	 * this method again on every request.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		String dialogMessage = "";
		
		AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
		
		switch(id) {
		case -1:
			dialogMessage = getString(R.string.signin_null_password);
			break;
			
		case 1:
			dialogMessage = getString(R.string.signin_invalid_password);
			et_password[CURRENT_PASSWORD].setText("");
			break;
			
		case 2:
			dialogMessage = getString(R.string.signin_invalid_password);
			et_password[NEW_PASSWORD].setText("");
			et_password[CONFIRM_PASSWORD].setText("");
			break;
			
		case 3:
			dialogMessage = getString(R.string.same_password);
			et_password[NEW_PASSWORD].setText("");
			et_password[CONFIRM_PASSWORD].setText("");
			break;
			
		case 4:
			dialogMessage = getString(R.string.diff_password);
			et_password[NEW_PASSWORD].setText("");
			et_password[CONFIRM_PASSWORD].setText("");
			break;
			
		}
		
		dialog.setMessage(dialogMessage);
		dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dialog.create();
		dialog.show();

		return null;
	}
	
	
	/**
	 * Nothing is sent when the network check fails. The parameters are built on the calling
	 * thread, and the response object is handed to a UI-thread runnable. There result_ok is
	 * checked; a null response or any other result shows the unknown-error dialog.
	 */
	private void changePassword(final String oldPassword, final String newPassword) {
		boolean isNetworkConnected = SspTools.getNetWorkCondition(mContext);
		
		if (isNetworkConnected) {
			final ArrayList<NameValuePair> postParameter = new ArrayList<NameValuePair>();
			postParameter.add(new BasicNameValuePair("cmd", "password"));
			postParameter.add(new BasicNameValuePair("userIdx", ConfigurationManager.USERJID));
			postParameter.add(new BasicNameValuePair("oldpw", oldPassword));
			postParameter.add(new BasicNameValuePair("newpw", newPassword));
			
			if (!mProgressDialog.isShowing())	mProgressDialog.show();

				new Thread(new Runnable() {
		            public void run() {
		            	 try {
		            		HttpPostRequest httpPostRequest = new HttpPostRequest(mContext);
							final JSONObject object = httpPostRequest.httpPostServerWithNameValuePair(SspConsts.LOVE_DO, postParameter);
							
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
				            		try {
				            			
			            				// The stored password is updated only after the server
			            				// accepts the change. onBackPressed then closes the screen
			            				// and hides the keyboard.
			            				if (object != null && object.getString("result").equals("result_ok")) {
											ConfigurationManager.getSettingsManager(mContext).setValue("password", newPassword);
											Toast.makeText(mContext, getString(R.string.seeting_password_changed), Toast.LENGTH_SHORT).show();
											onBackPressed();
			            				}
										else {
											AlertDialog dialog = new AlertDialog.Builder(mContext)
																.setMessage(getString(R.string.unknown_error))
																.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
																	
																	@Override
																	public void onClick(DialogInterface dialog, int which) {
																		dialog.dismiss();
																	}
																}).create();
											dialog.show();
										}
				            			
									} catch (JSONException e) {
										e.printStackTrace();
									}
				            		
				            		// The progress dialog is dismissed after either outcome,
				            		// including a JSONException while reading result.
				            		if (mProgressDialog.isShowing())	mProgressDialog.dismiss();
								}
							});
						
		            	 } catch (ConnectTimeoutException ex) {
		         			// A connect timeout skips the UI runnable and shows the no-network
		         			// toast instead.
		         			SspService.displayToast(mContext.getString(R.string.no_network), null, false);
		         			ex.printStackTrace();
		         		}
		            			
		            }
		          }).start();
		}
		
	}

}
