/*
 * Runs the account sign-out screen. The sign-out button opens a confirmation dialog, and only its
 * positive button calls signout(). signout() posts a USER_DEACTIVE command on a worker thread.
 * When the server reports RESULT true, the thread clears preferences, the cache directory, the
 * external SOspeCIAL folder and the database. A UI-thread callback then dismisses the progress
 * dialog and either shows an error toast or opens SspEnterAct. The two threads share only the
 * one-element signedOut flag.
 */
package kr.co.syviro.mobi.sospecial.activities.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import kr.co.syviro.mobi.sospecial.SspConsts;
import kr.co.syviro.mobi.sospecial.R;
import kr.co.syviro.mobi.sospecial.SspEnterAct;
import kr.co.syviro.mobi.sospecial.SspService;
import kr.co.syviro.mobi.sospecial.SspTools;
import kr.co.syviro.mobi.sospecial.databases.SSDatabase;
import kr.co.syviro.mobi.sospecial.manager.ConfigurationManager;
import kr.co.syviro.mobi.sospecial.util.http.HttpPostRequest;
import kr.co.syviro.mobi.sospecial.widget.NoWheelProgressDialog;

import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingSignoutActivity extends Activity
{
	private Context						mContext;
	private NoWheelProgressDialog		mProgressDialog;

	private ConfigurationManager		mConfigurationManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_act_signout);
		mContext = this;

		// The dialog is built once here and reused: signout() shows it again only if it is not
		// already showing, and both the UI-thread callback and onDestroy dismiss it.
		mProgressDialog = NoWheelProgressDialog.show(mContext, "", "", true,
				true, null);

		mConfigurationManager = ConfigurationManager
				.getSettingsManager(mContext);

		setHeaderView();

		findViewById(R.id.btn_signout_wh).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						AlertDialog.Builder alert = new AlertDialog.Builder(
								mContext)
								.setMessage(
										getString(R.string.signout_ques))
								.setPositiveButton(
										getString(R.string.ok),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												signout();
											}
										})
								.setNegativeButton(
										getString(R.string.cancel),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
											}
										});
						alert.show();
					}
				});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismissing before the activity is gone keeps the dialog window from outliving it.
		if (mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	private void setHeaderView() {
		RelativeLayout header = (RelativeLayout) findViewById(R.id.layout_header);

		Button backBtn = (Button) findViewById(R.id.btn_back);
		Button doneBtn = (Button) findViewById(R.id.btn_done);

		header.setBackgroundResource(R.drawable.settings_navigationbar_signout);
		backBtn.setBackgroundResource(R.drawable.setting_backbtn_selector);
		// The header has no done action here, so the back button is the only control, and it goes
		// through onBackPressed().
		doneBtn.setVisibility(View.GONE);

		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	/**
	 * Deletes depth-first, because a directory must be empty before its own delete can succeed.
	 * The result reflects only the delete of path itself, and failures on children are not
	 * reported. A path that does not exist yields path.delete(), which is false.
	 */
	public static boolean deleteDirectory(File path) {
		if (path.exists()) {
			File[] files = path.listFiles();
			// listFiles() returns null when path is not a readable directory; then the method
			// returns true without deleting path.
			if (files == null) {
				return true;
			}
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					deleteDirectory(files[i]);
				} else {
					files[i].delete();
				}
			}
		}
		return (path.delete());
	}

	private void signout() {
		// With no network nothing is sent and the screen gives no feedback.
		boolean isNetworkConnected = SspTools.getNetWorkCondition(mContext);

		if (isNetworkConnected) {
			ArrayList<NameValuePair> postParameter = new ArrayList<NameValuePair>();

			postParameter.add(new BasicNameValuePair("cmd", "USER_DEACTIVE"));
			postParameter.add(new BasicNameValuePair("seq", "123"));
			postParameter.add(new BasicNameValuePair("key", "YOUR_API_KEY"));
			// The account id comes from the static ConfigurationManager.USERJID, so it must
			// already be set when sign-out runs.
			postParameter.add(new BasicNameValuePair("id",
					ConfigurationManager.USERJID));

			if (!mProgressDialog.isShowing()) {
				mProgressDialog.show();
			}

			// The HTTP call blocks, so it runs off the UI thread. Every UI change afterwards goes
			// through runOnUiThread below.
			new Thread(new Runnable() {
				@Override
				public void run() {
					// the entry screen opens only once the account is signed out and cleared
					final boolean[] signedOut = { false };
					try {
						HttpPostRequest httpPostRequest = new HttpPostRequest(
								mContext);

						JSONObject object = httpPostRequest
								.httpPostServerWithNameValuePair(SspConsts.TALK_DO,
										postParameter);


						if (object != null) {
							// A response without a boolean RESULT throws JSONException, which is
							// caught below and leaves signedOut false.
							boolean success = object.getBoolean("RESULT");
							
							if (!success) {
								Log.e("SOspeCIAL",
										"[CMD : USER_DEACTIVE] SettingSignoutActivity : result failed.");
							} else {
								// delete all preferences
								mConfigurationManager.clearPreferences();

								File dir = getCacheDir();
								if (dir != null && dir.isDirectory()) {
									deleteDirectory(dir);
								}

								// Both the cache and this folder are removed only after the server
								// has confirmed deactivation, never before.
								File externalDir = new File(
										Environment.getExternalStorageDirectory(),
										"SOspeCIAL/");
								if (externalDir != null
										&& externalDir.isDirectory()) {
									deleteDirectory(externalDir);
								}

								// Database - delete all
								SSDatabase.getInstance(mContext).deleteAll();
								// Set only after every cleanup step has returned. A null response,
								// RESULT false, a timeout or a JSON error all leave it false.
								signedOut[0] = true;
							}
						}

					} catch (ConnectTimeoutException e) {
						SspService.displayToast(
								mContext.getString(R.string.no_network), null,
								false);
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// Runs on every outcome, so the progress dialog is always dismissed before the
					// success check.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (mProgressDialog.isShowing()) {
								mProgressDialog.dismiss();
							}
							if (!signedOut[0]) {
								Toast.makeText(mContext, R.string.unknown_error, Toast.LENGTH_SHORT).show();
								return;
							}

							Intent intent = new Intent(mContext,
									SspEnterAct.class);
							// Opens the entry screen in a new task, keeps it out of recents and
							// history, and clears any activities above an existing instance.
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
							intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
							intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						}
					});
				}
			}).start();

		}

	}

}
