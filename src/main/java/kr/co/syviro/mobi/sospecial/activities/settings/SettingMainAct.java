/*
 * Shows the settings menu. A fixed set of button ids shares one click handler, which opens the
 * matching settings screen, switches to the launcher or buddy screen, or toggles one of two
 * consent checkboxes. Each consent change is compared with its static flag in
 * ConfigurationManager. When the two differ, the new state is posted to the server as "y" or "n"
 * on a background thread and also written through the settings manager. An unblock result from the
 * blocked-friends screen sets a flag that onResume turns into a roster-changed broadcast.
 */
package kr.co.syviro.mobi.sospecial.activities.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.util.ArrayList;

import kr.co.syviro.mobi.sospecial.SspConsts;
import kr.co.syviro.mobi.sospecial.R;
import kr.co.syviro.mobi.sospecial.SspBuddyAct;
import kr.co.syviro.mobi.sospecial.SspService;
import kr.co.syviro.mobi.sospecial.SspServiceAct;
import kr.co.syviro.mobi.sospecial.SspSlideViewContainerAct;
import kr.co.syviro.mobi.sospecial.SspTools;
import kr.co.syviro.mobi.sospecial.manager.ConfigurationManager;
import kr.co.syviro.mobi.sospecial.util.http.HttpPostRequest;
import kr.co.syviro.mobi.sospecial.widget.NoWheelProgressDialog;

import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingMainAct extends FragmentActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	private Context mContext;
	private NoWheelProgressDialog mProgressDialog;
	private ConfigurationManager mSettingManager;
	private CheckBox cb_agree, cb_rank;

	private static final int REQUEST_UNBLOCK = 1;

	/**
	 * Every id here must exist in the layout set in onCreate, because the loop there calls
	 * setOnClickListener on each findViewById result without a null check.
	 */
	private static final int[] buttons = {
		R.id.btn_settings_profile, R.id.btn_settings_password, R.id.btn_settings_notice, R.id.btn_settings_help, R.id.btn_settings_ver, R.id.btn_settings_alarm, R.id.btn_settings_font,
		R.id.btn_settings_service, R.id.btn_settings_agree, R.id.btn_settings_rank,
		R.id.btn_settings_invite, R.id.btn_settings_blocked, R.id.btn_settings_signout,
		R.id.btn_showLauncher, R.id.btn_showBuddy };

	/**
	 * Set by onActivityResult for an unblock result and cleared by onResume once the broadcast is
	 * sent, so each such result leads to one broadcast.
	 */
	private boolean FLAG_RESULT = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sospecial_act_setting);

		mContext = this;
		mSettingManager = ConfigurationManager.getSettingsManager(mContext);

		// One dialog instance is shared by both uploads; later code only shows or dismisses it.
		mProgressDialog = NoWheelProgressDialog.show(mContext, "", "", true, true, null);

		cb_agree = (CheckBox) findViewById(R.id.cb_settings_agree);
		cb_rank = (CheckBox) findViewById(R.id.cb_settings_rank);

		cb_agree.setOnCheckedChangeListener(this);
		cb_rank.setOnCheckedChangeListener(this);

		for (int btnId : buttons)
			findViewById(btnId).setOnClickListener(this);

	}

	public void onResume() {
		super.onResume();

		// Checkbox state is reloaded from the static flags on each resume. If setChecked changes a
		// box, onCheckedChanged runs but finds the box equal to its flag, so no upload starts.
		cb_agree.setChecked(ConfigurationManager.IS_SEARCH_AGREED);
		cb_rank.setChecked(ConfigurationManager.IS_RANK_AGREED);

		if (FLAG_RESULT) {
			Intent intent = new Intent("kr.co.syviro.mobi.sospecial.action.XMPP.ROSTER_CHANGED");

			mContext.sendBroadcast(intent);
			FLAG_RESULT = false;
		}
	}

	public void onPause() {
		super.onPause();
	}

	public void onDestroy() {
		super.onDestroy();

		// The dialog is created in onCreate, so it is not null here; a dialog still showing is
		// dismissed before the activity goes away.
		if (mProgressDialog.isShowing()) { mProgressDialog.dismiss(); }
	}

	/**
	 * Posts cmd allow_search with the user id and the checkbox state at call time: checked sends
	 * status y, unchecked sends n. Without a network connection nothing is sent and no dialog is
	 * shown. The request runs on a new thread. A result_fail reply is only logged, and a connect
	 * timeout shows a no-network toast.
	 */
	private void uploadSearchAgreement() {
		boolean isNetworkConnected = SspTools.getNetWorkCondition(mContext);

		if (isNetworkConnected) {
			ArrayList<NameValuePair> postParameter = new ArrayList<NameValuePair>();
			postParameter.add(new BasicNameValuePair("cmd", "allow_search"));
			postParameter.add(new BasicNameValuePair("userIdx", ConfigurationManager.USERJID));

			postParameter.add(new BasicNameValuePair("status", cb_agree.isChecked() ? "y" : "n"));

			if (!mProgressDialog.isShowing()) { mProgressDialog.show(); }

			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						HttpPostRequest httpPostRequest = new HttpPostRequest(mContext);
						final JSONObject object = httpPostRequest.httpPostServerWithNameValuePair(SspConsts.LOVE_DO, postParameter);

						if (object != null) {
							if (object.getString("result").equals("result_fail")) Log.e("CMD : ALLOW_SEARCH; SettingMainAct : line115", "result failed.");
						}
					} catch (ConnectTimeoutException ex) {
						SspService.displayToast(mContext.getString(R.string.no_network), null, false);
						ex.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// Dismissal is posted to the UI thread because dialog views may only be
					// touched there. It runs after success and after both caught exceptions.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (mProgressDialog.isShowing()) mProgressDialog.dismiss();
						}
					});
				}
			}).start();
		}
	}

	/**
	 * Same flow as uploadSearchAgreement, using cmd allow_rank and the rank checkbox, except that
	 * the dialog is shown before the parameters are built.
	 */
	private void uploadRankAgreement() {
		boolean isNetworkConnected = SspTools.getNetWorkCondition(mContext);

		if (isNetworkConnected) {
			if (!mProgressDialog.isShowing())
				mProgressDialog.show();

			final ArrayList<NameValuePair> postParameter = new ArrayList<NameValuePair>();
			postParameter.add(new BasicNameValuePair("cmd", "allow_rank"));
			postParameter.add(new BasicNameValuePair("userIdx", ConfigurationManager.USERJID));

			postParameter.add(new BasicNameValuePair("status", cb_rank.isChecked() ? "y" : "n"));

			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						HttpPostRequest httpPostRequest = new HttpPostRequest(mContext);
						final JSONObject object = httpPostRequest.httpPostServerWithNameValuePair(SspConsts.LOVE_DO, postParameter);

						if ((object != null)) {
							if (object.getString("result").equals("result_fail")) Log.e("CMD : Allow_Rank; SettingMainAct : ", "result failed.");
						}

					} catch (ConnectTimeoutException ex) {
						SspService.displayToast(mContext.getString(R.string.no_network), null, false);
						ex.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (mProgressDialog.isShowing()) { mProgressDialog.dismiss(); }
						}
					});
				}
			}).start();
		}
	}

	@Override
	public void onClick(View v) {

		// Runs before every branch: 50 dp is converted to pixels for the screen density (on a
		// density-2.0 display, 50 × 2.0 = 100 px) and passed to SspSlideViewContainerAct.prepare
		// with the inner_content container.
		final float defaultDP = 50f;
		int defaultPXL = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, defaultDP,
			getResources().getDisplayMetrics());
		SspSlideViewContainerAct.prepare(this, R.id.inner_content, defaultPXL);

		Intent intent;

		switch (v.getId()) {
			case R.id.btn_showLauncher:
				intent = new Intent(mContext, SspServiceAct.class);
				// NO_HISTORY keeps the launcher screen off the back stack once the user leaves it,
				// and a 0,0 transition switches screens without animation.
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivity(intent);
				overridePendingTransition(0, 0);

				break;

			case R.id.btn_showBuddy:
				intent = new Intent(mContext, SspBuddyAct.class);

				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivity(intent);
				overridePendingTransition(0, 0);
				break;

			// Profile, alarm, invite and blocked screens use SINGLE_TOP. The other settings
			// screens use NO_HISTORY and are dropped from the stack when left.
			case R.id.btn_settings_profile:
				startActivity(new Intent(mContext, SettingProfileActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
				break;

			case R.id.btn_settings_password:
				startActivity(new Intent(mContext, SettingPasswordActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));
				break;

			case R.id.btn_settings_notice:
				// Notice and help open the same SettingBoardActivity and differ only in the board
				// extra.
				intent = new Intent(mContext, SettingBoardActivity.class);
				intent.putExtra("board", "notice");
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivity(intent);
				break;

			case R.id.btn_settings_help:
				intent = new Intent(mContext, SettingBoardActivity.class);
				intent.putExtra("board", "help");
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivity(intent);
				break;

			case R.id.btn_settings_ver:
				startActivity(new Intent(mContext, SettingVersionActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));
				break;

			case R.id.btn_settings_alarm:
				startActivity(new Intent(mContext, SettingAlarmActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
				break;

			case R.id.btn_settings_font:
				startActivity(new Intent(mContext, SettingFontActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));
				break;

			case R.id.btn_settings_service:
				startActivity(new Intent(mContext, SettingServiceActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));
				break;

			case R.id.btn_settings_agree:
				// Tapping the row flips the checkbox, which also fires onCheckedChanged. The
				// comparison with IS_SEARCH_AGREED then decides whether the new state is uploaded
				// and stored under searchagreed.
				cb_agree.setChecked(cb_agree.isChecked() ? false : true);

				if (cb_agree.isChecked()!= ConfigurationManager.IS_SEARCH_AGREED) {
					uploadSearchAgreement();
					mSettingManager.setValue("searchagreed", cb_agree.isChecked());
				}
				break;

			case R.id.btn_settings_rank:
				// Same as the agree row, compared against IS_RANK_AGREED and stored under
				// rank_agreed.
				cb_rank.setChecked(cb_rank.isChecked() ? false : true);

				if (cb_rank.isChecked()!= ConfigurationManager.IS_RANK_AGREED) {
					uploadRankAgreement();
					mSettingManager.setValue("rank_agreed", cb_rank.isChecked());
				}
				break;

			case R.id.btn_settings_invite:
				startActivity(new Intent(mContext, SettingInviteFriendActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
				break;

			case R.id.btn_settings_blocked:
				intent = new Intent(mContext, SettingUnBlockFriendActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				// Started for a result so that onActivityResult receives REQUEST_UNBLOCK together
				// with the screen's result code.
				startActivityForResult(intent, REQUEST_UNBLOCK);
				break;

			case R.id.btn_settings_signout:
				startActivity(new Intent(mContext, SettingSignoutActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));
				break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only REQUEST_UNBLOCK is handled; any other request code has no effect here.
		switch (requestCode) {
			case REQUEST_UNBLOCK:
				// 257: a friend was unblocked, so the roster is refreshed on resume
				if (resultCode == 257)
					FLAG_RESULT = true;
				break;
		}

	}

	/**
	 * Handles taps directly on either checkbox as well as changes caused by setChecked in onResume
	 * and onClick. An upload happens only when a box no longer matches its static flag. For
	 * example, agree checked while IS_SEARCH_AGREED is false posts status y and stores true.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
			case R.id.cb_settings_agree:
				if (cb_agree.isChecked() != ConfigurationManager.IS_SEARCH_AGREED) {
					uploadSearchAgreement();
					mSettingManager.setValue("searchagreed", cb_agree.isChecked());
				}
				break;

			case R.id.cb_settings_rank:
				if (cb_rank.isChecked() != ConfigurationManager.IS_RANK_AGREED) {
					uploadRankAgreement();
					mSettingManager.setValue("rank_agreed", cb_rank.isChecked());
				}
				break;
		}
	}

}
