/*
 * Offers three ways to send an invite message carrying the user's JID: a KakaoTalk app link, a
 * Facebook stream.publish dialog and a tweet. KakaoTalk is opened directly when available.
 * Facebook restores a saved token from the activity's preferences and authorizes only when the
 * session is not valid, saving the new token before posting. Twitter runs in TwitterActivity, and
 * its token pair comes back through onActivityResult, which also passes all other successful
 * results to the Facebook client.
 */
package kr.co.syviro.mobi.sospecial.activities.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

import kr.co.syviro.mobi.sospecial.R;
import kr.co.syviro.mobi.sospecial.manager.ConfigurationManager;
import kr.co.syviro.mobi.sospecial.sns.FBDialogError;
import kr.co.syviro.mobi.sospecial.sns.FBSessionEvents;
import kr.co.syviro.mobi.sospecial.sns.Facebook;
import kr.co.syviro.mobi.sospecial.sns.FacebookError;
import kr.co.syviro.mobi.sospecial.sns.KakaoLink;
import kr.co.syviro.mobi.sospecial.sns.TwittRegistAsyncTask;
import kr.co.syviro.mobi.sospecial.sns.TwitterActivity;

public class SettingInviteFriendActivity extends Activity implements
		View.OnClickListener {

	/******** Facebook SNS ********/
	private final String FACEBOOK_APPID = "YOUR_FACEBOOK_APP_ID";

	/**
	 * Scopes requested by mFacebook.authorize, which inviteFromFacebook calls only when the
	 * restored session is not valid.
	 */
	private static final String[] FACEBOOK_PERMISSION = {
			"friends_about_me",
			"user_activities",
			"user_birthday",
			"user_checkins",
			"user_education_history",
			"user_events",
			"user_groups",
			"user_hometown",
			"user_interests",
			"user_likes",
			"user_location",
			"user_notes",
			"user_photos",
			"user_questions",
			"user_relationships",
			"user_relationship_details",
			"user_religion_politics",
			"user_status",
			"user_subscriptions",
			"user_videos",
			"user_website",
			"user_work_history",
			"email",
			"publish_actions",

			"user_actions.music",
			"user_actions.news",
			"user_actions.video",
			"user_games_activity",
			"user_actions:loocatfacebook",

			// Extended Profile Properties
			"friends_actions.video",
			"friends_games_activity",
			"friends_actions:loocatfacebook",
			"read_friendlists",
			"read_insights",
			"read_mailbox",
			"read_requests",
			"read_stream",
			"xmpp_login",
			"create_event",
			"manage_friendlists",
			"manage_notifications",
			"user_online_presence",
			"publish_checkins",
			"publish_stream",
			"rsvp_event", };

	/**
	 * Request code for TwitterActivity; onActivityResult sends every other successful request code
	 * to the Facebook callback instead.
	 */
	private static final int TWITTER_AUTH_CODE = 1004;

	/**
	 * Filled from the Twitter result extras and passed, with the message, to TwittRegistAsyncTask.
	 */
	private String token = null;
	private String tokenSecret = null;

	private Context mContext;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_act_invite);

		mContext = this;

		setHeaderView();

		// All three buttons go through this activity's onClick, which picks the invite method by
		// view ID.
		findViewById(R.id.btn_invite_kakao).setOnClickListener(this);
		findViewById(R.id.btn_invite_facebook).setOnClickListener(this);
		findViewById(R.id.btn_invite_twitter).setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every return to the screen, including after the Facebook and Twitter flows; with
		// a null listener, no outcome is reported back here.
		mFacebook.extendAccessTokenIfNeeded(this, null);
	}

	/** header **/
	private void setHeaderView() {
		RelativeLayout header = (RelativeLayout) findViewById(R.id.layout_header);
		Button backBtn = (Button) findViewById(R.id.btn_back);
		Button doneBtn = (Button) findViewById(R.id.btn_done);

		header.setBackgroundResource(R.drawable.settings_navigationbar_tell);

		backBtn.setBackgroundResource(R.drawable.setting_backbtn_selector);
		doneBtn.setVisibility(View.GONE);

		backBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	/**
	 * Callback method for returning information based on authorization.
	 * 
	 * {@link TwitterActivity} 에서 돌아온 경우(TWITTER_AUTH_CODE) 초대 메시지를 트윗하고,
	 * 그 외의 Request Code는 Facebook 인증 콜백으로 넘긴다.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Canceled or failed results are dropped for both Twitter and Facebook, so neither
		// callback sees them.
		if (resultCode == RESULT_OK) {
			if (requestCode == TWITTER_AUTH_CODE) {
				token = data.getStringExtra("token");
				tokenSecret = data.getStringExtra("tokenSecret");

				// Both extras are required; if either is absent nothing is tweeted.
				if (token == null || tokenSecret == null)
					return;

				// Message is the formatted invite text, a newline, then the app URL, in the same
				// shape the Facebook path builds.
				String msg = getString(R.string.sospecial_invite_message, ConfigurationManager.USERJID)
						+ '\n' + getString(R.string.sospecial_url);

				TwittRegistAsyncTask registAsyncTask = new TwittRegistAsyncTask(
						mContext);
				registAsyncTask.execute(token, tokenSecret, msg);

			} else {
				mFacebook.authorizeCallback(requestCode, resultCode, data);
			}
		}

	}

	/**
	 * Builds one metadata map for Android and one for iOS, and each grows past its initial
	 * capacity of 1 to hold four entries. It opens a KakaoTalk link only when isAvailableIntent is
	 * true, and does nothing otherwise. If the package's version name cannot be read, the
	 * exception is printed and no link is opened.
	 */
	public void inviteFromKaKaoTalk(View v) {

		final ArrayList<Map<String, String>> metaInfoArray = new ArrayList<Map<String, String>>();

		Map<String, String> metaInfoAndroid = new Hashtable<String, String>(1);
		metaInfoAndroid.put("os", "android");
		metaInfoAndroid.put("devicetype", "phone");
		metaInfoAndroid.put("installurl",
				"https://play.google.com/store/apps/details?id="
						+ "kr.co.syviro.mobi.sospecial");
		metaInfoAndroid.put("executeurl", "SOspeCIAL://iamsospecial.com");

		Map<String, String> metaInfoIOS = new Hashtable<String, String>(1);
		metaInfoIOS.put("os", "ios");
		metaInfoIOS.put("devicetype", "phone");
		metaInfoIOS.put("installurl", "http://www.iamsospecial.mobi/");
		metaInfoIOS.put("executeurl", "SOspeCIAL://iamsospecial.com");

		metaInfoArray.add(metaInfoAndroid);
		metaInfoArray.add(metaInfoIOS);

		KakaoLink kakaoLink = KakaoLink.getLink(getApplicationContext());

		if (kakaoLink.isAvailableIntent()) {
			try {
				kakaoLink.openKakaoAppLink(
						this,
						getString(R.string.market_url),
						getString(R.string.sospecial_invite_message,
								ConfigurationManager.USERJID),
						getPackageName(),
						getPackageManager().getPackageInfo(
								getPackageName(), 0).versionName,
						getString(R.string.app_name), "UTF-8",
						metaInfoArray);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * *****************************Facebook Methods starts
	 * ***********************************************
	 */

	private Facebook mFacebook = new Facebook(FACEBOOK_APPID);

	/**
	 * Assigned in inviteFromFacebook before authorize is called; the authorize listener writes
	 * through it, so it relies on that order.
	 */
	private SharedPreferences mPrefs;

	/**
	 * On success shows a message dialog whose OK button only dismisses it; Facebook errors, dialog
	 * errors and cancel are ignored.
	 */
	private final class AppRequestsListener implements
			Facebook.DialogListener {

		@Override
		public void onComplete(Bundle values) {

			AlertDialog dialog = new AlertDialog.Builder(mContext)
					.setPositiveButton(getString(R.string.ok),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

								}
							})
					.setMessage(getString(R.string.invite_facebook_success))
					.create();

			dialog.show();
		}

		@Override
		public void onFacebookError(FacebookError e) {

		}

		@Override
		public void onError(FBDialogError e) {
		}

		@Override
		public void onCancel() {

		}
	}

	/**
	 * Restores the token and expiry saved under access_token and access_expires. A missing token
	 * or an expiry of 0 leaves the client's current value in place. A valid session posts at once;
	 * otherwise authorize runs, and its onComplete saves the new values before posting.
	 */
	public void inviteFromFacebook() {

		mPrefs = getPreferences(MODE_PRIVATE);
		String access_token = mPrefs.getString("access_token", null);
		long expires = mPrefs.getLong("access_expires", 0);

		if (access_token != null) {
			mFacebook.setAccessToken(access_token);
		}

		if (expires != 0) {
			mFacebook.setAccessExpires(expires);
		}

		if (!mFacebook.isSessionValid()) {

			mFacebook.authorize(this, FACEBOOK_PERMISSION,
					new Facebook.DialogListener() {
						@Override
						public void onComplete(Bundle values) {

							// Save the Session Key and Params
							SharedPreferences.Editor editor = mPrefs.edit();
							editor.putString("access_token",
									mFacebook.getAccessToken());
							editor.putLong("access_expires",
									mFacebook.getAccessExpires());
							// commit writes synchronously, so the token is on disk before the post
							// dialog opens.
							editor.commit();

							String msg = getString(R.string.sospecial_invite_message, ConfigurationManager.USERJID)
									+ "\n"
									+ getString(R.string.sospecial_url);

							sendAppRequestToFrnds(msg);
						}

						@Override
						public void onFacebookError(FacebookError error) {
						}

						@Override
						public void onError(FBDialogError e) {

						}

						@Override
						public void onCancel() {

						}

					});
		} else {
			String msg = getString(R.string.sospecial_invite_message, ConfigurationManager.USERJID) + '\n'
					+ getString(R.string.sospecial_url);

			sendAppRequestToFrnds(msg);

		}
	}

	/**
	 * Does nothing unless the session is valid, so a failed or cancelled authorization sends no
	 * post and shows no message. The bundle supplies message, link, name, caption and description
	 * for the stream.publish dialog.
	 */
	private void sendAppRequestToFrnds(String msg) {
		if (mFacebook != null && mFacebook.isSessionValid()) {
			Bundle params = new Bundle();
			params.putString("message", msg);
			params.putString("link", getString(R.string.sospecial_url));
			params.putString("name", "SOspeCIAL");
			params.putString("caption",
					"Extend, Explore & Discover! Through Your Connections, TOGETHER!");
			params.putString("description",
					getString(R.string.sospecial_invite_message, ConfigurationManager.USERJID));

			mFacebook.dialog(mContext, "stream.publish", params,
					new AppRequestsListener());
		}
	}

	/**
	 * Both callbacks have empty bodies, so authorization events routed here have no effect.
	 */
	public class FbAPIsAuthListener implements FBSessionEvents.AuthListener {
		@Override
		public void onAuthSucceed() {
		}

		@Override
		public void onAuthFail(String error) {

		}
	}

	/**
	 * The Facebook Logout Listener
	 */
	public class FbAPIsLogoutListener implements FBSessionEvents.LogoutListener {
		@Override
		public void onLogoutBegin() {
		}

		@Override
		public void onLogoutFinish() {

		}
	}

	/**
	 * *****************************Facebook Methods ends
	 * ***********************************************
	 */

	/***************************** Twitter Methods starts ***********************************************/

	public void inviteFromTwitter() {
		// The result is handled in onActivityResult under TWITTER_AUTH_CODE.
		Intent intent = new Intent(this, TwitterActivity.class);
		startActivityForResult(intent, TWITTER_AUTH_CODE);
	}

	/***************************** Twitter Methods ends ***********************************************/

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_invite_kakao:
			inviteFromKaKaoTalk(v);
			break;
		case R.id.btn_invite_facebook:
			inviteFromFacebook();
			break;
		case R.id.btn_invite_twitter:
			inviteFromTwitter();
			break;
		}
	}
}
