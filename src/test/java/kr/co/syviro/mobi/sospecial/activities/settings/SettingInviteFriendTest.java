package kr.co.syviro.mobi.sospecial.activities.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.net.URLEncoder;

import kr.co.syviro.mobi.sospecial.Device;
import kr.co.syviro.mobi.sospecial.R;
import kr.co.syviro.mobi.sospecial.sns.TwitterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Inviting friends through KakaoTalk, Facebook and Twitter.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingInviteFriendTest {

	private final Device device = new Device();

	/** Opens Twitter's sign-in from the invite screen; the page's script hands the app its PIN box, with a wrong PIN if asked. */
	private TwitterActivity authorize(SettingInviteFriendActivity invite, boolean rightPin) throws Exception {
		invite.findViewById(R.id.btn_invite_twitter).performClick();
		TwitterActivity twitter = device.waitFor(TwitterActivity.class, 5000);
		WebView web = (WebView) twitter.findViewById(R.id.webView);
		device.until(() -> shadowOf(web).getLastLoadedUrl() != null, 5000);
		// a link off the authorization host is not followed
		String page = shadowOf(web).getLastLoadedUrl();
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://elsewhere.example/");
		assertEquals(page, shadowOf(web).getLastLoadedUrl());
		String pinBox = Device.post(shadowOf(web).getLastLoadedUrl(), "").replaceAll("(?s).*<div id=\"oauth_pin\">(.*)</div>.*", "$1");
		Object bridge = shadowOf(web).getJavascriptInterface("GETPINNUMBER");
		Method showHtml = bridge.getClass().getMethod("showHTML", String.class);
		showHtml.setAccessible(true);
		showHtml.invoke(bridge, rightPin ? pinBox : pinBox.replace("<code>", "<code>0"));
		device.waitFor(SettingInviteFriendActivity.class, 5000);
		return twitter;
	}

	@Test
	public void anInvitationGoesToKakaoTalkFacebookAndTwitter() throws Exception {
		String me = Device.newUser("pw1234");
		device.signedIn(me, "pw1234");
		String message = device.app.getString(R.string.sospecial_invite_message, me);
		// KakaoTalk is installed: another app answers the kakaolink intent
		ComponentName kakao = new ComponentName("com.kakao.talk", "com.kakao.talk.Send");
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addDataScheme("kakaolink");
		shadowOf(device.app.getPackageManager()).addActivityIfNotPresent(kakao);
		shadowOf(device.app.getPackageManager()).addIntentFilterForActivity(kakao, filter);
		SettingInviteFriendActivity invite = (SettingInviteFriendActivity) device.start(new Intent(device.app, SettingInviteFriendActivity.class));

		invite.findViewById(R.id.btn_invite_kakao).performClick();
		device.step();
		assertTrue(device.toOtherApps.get(0).getDataString().startsWith("kakaolink://sendurl?msg=" + URLEncoder.encode(message, "UTF-8")));

		invite.findViewById(R.id.btn_invite_facebook).performClick();
		assertEquals(invite.getString(R.string.invite_facebook_success), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		assertEquals(Activity.RESULT_CANCELED, shadowOf(authorize(invite, false)).getResultCode());
		String nick = shadowOf(authorize(invite, true)).getResultIntent().getStringExtra("nick");
		device.until(() -> invite.getString(R.string.invite_facebook_success).equals(ShadowToast.getTextOfLatestToast()), 5000);
		String timeline = Device.post("http://api.twitter.com/1/statuses/user_timeline.json", "screen_name=" + nick);
		assertTrue(timeline.contains("\"text\":\"" + message + "\\u000a" + invite.getString(R.string.sospecial_url) + "\""));
		assertEquals(1, timeline.split("\"text\":").length - 1);
	}
}
