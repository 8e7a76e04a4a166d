/*
 * Drives push handling from start to finish. Each test signs a fresh user in through running(),
 * then makes the app server act with a message, a claim on the phone or a second login. It hands
 * the push text the server printed for this phone's token to device.deliverPush and polls app
 * state until it matches. The token tok-<id> given at login is what ties the server's pushes to
 * this phone.
 */
package kr.co.syviro.mobi.sospecial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import kr.co.syviro.mobi.sospecial.databases.FriendHelper;
import kr.co.syviro.mobi.sospecial.databases.SSDatabase;
import kr.co.syviro.mobi.sospecial.holder.TalkBuddy;
import kr.co.syviro.mobi.sospecial.manager.ConfigurationManager;
import kr.co.syviro.mobi.sospecial.manager.XmppManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Pushes from the app server, delivered as GCM would: messages, the SMS check, the dropped account, the logout.
 */
@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {

	private final Device device = new Device();
	/**
	 * A user id that differs from run to run: "g" plus System.nanoTime in base 36, so repeated
	 * runs against the same server do not reuse an earlier account's id.
	 */
	private final String me = "g" + Long.toString(System.nanoTime(), 36);
	/**
	 * "10" followed by nanoTime modulo 100000000, which has up to eight digits; a remainder of
	 * 12345678 gives "1012345678", and a small remainder gives a shorter number.
	 */
	private final String phone = "10" + System.nanoTime() % 100000000L;

	/** The app runs signed in, with its phone number and its push token known to the server. */
	private void running() {
		// Order matters here. The account is registered with the phone before the app stores it as
		// cellno. The server login with token tok-<me> must come before startConnected, so that
		// pushes for me are addressed to the token that pushFor reads back.
		Device.post(SspConsts.TALK_DO, "cmd=user_regist&id=" + me + "&password=pw1234&email=" + me + "@mail.example&phone_no=" + phone);
		ConfigurationManager.getSettingsManager(device.app).setValue("cellno", phone);
		Device.post(SspConsts.LOVE_DO, "cmd=login&userIdx=" + me + "&password=pw1234&deviceToken=tok-" + me + "&deviceId=phone-" + me);
		device.startConnected(me, "pw1234");
	}

	private String pushFor(String owner) {
		// Reads what the server printed for a push to the owner's token, in the form that
		// deliverPush takes.
		return Device.printed("GCM to tok-" + owner + ": ");
	}

	@Test
	public void aPushedMessageIsStoredUnlessItsSenderIsBlockedAndAnUnknownSenderIsLookedUp() {
		running();
		String carol = Device.newUser("pw"), bob = Device.newUser("pw");
		// Carol is saved locally as blocked, while Bob is no friend at all, so his message
		// exercises the unknown-sender path.
		device.friend(carol, "Carol", TalkBuddy.BLOCK);
		Device.post(SspConsts.LOVE_DO, "cmd=send_message&type=m&sender=" + carol + "&receiver=" + me + "&roomId=rc&reason=&message=go away");
		device.deliverPush(pushFor(me));
		Device.post(SspConsts.LOVE_DO, "cmd=send_message&type=m&sender=" + bob + "&receiver=" + me + "&roomId=rb&reason=&message=hello there");
		device.deliverPush(pushFor(me));

		device.until(() -> SSDatabase.getInstance(device.app).historyCount("rb") == 1, 5000);
		// The blocked sender's room rc has no chat users, which shows her pushed message was
		// dropped instead of stored.
		assertNull(SSDatabase.getInstance(device.app).chatUserList("rc"));
		// An unknown sender is looked up and added in the REQUEST state, not as a normal friend.
		device.until(() -> TalkBuddy.REQUEST.equals(FriendHelper.getFriendHelper(device.app).getFavorite(bob)), 5000);
		device.until(() -> device.screen().contains("hello there"), 5000);
	}

	@Test
	public void aClaimOnMyPhoneAsksForTheCodeAndATakeoverDropsMyAccount() {
		running();
		// The server is asked to verify my number. The resulting push must put the app into
		// wait_sms and show the code dialog on SspEnterAct.
		Device.post(SspConsts.LOVE_DO, "cmd=auth&phone=" + phone);
		device.deliverPush(pushFor(me));
		device.until(() -> "wait_sms".equals(ConfigurationManager.getSettingsManager(device.app).getPreference().getString("auth_result", "")), 5000);
		device.waitFor(SspEnterAct.class, 5000);
		device.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.et_findpw_dialog) != null, 5000);

		// Confirming the SMS code and registering me+"y" with the same phone takes the number
		// over. The push that follows must clear USERJID, delete every local friend and show
		// cellno_auth_forcedown.
		Device.post(SspConsts.LOVE_DO, "cmd=confirm_key&phone=" + phone + "&auth_key=" + Device.code("SMS to " + phone));
		Device.post(SspConsts.TALK_DO, "cmd=user_regist&id=" + me + "y&password=pw&email=" + me + "y@mail.example&phone_no=" + phone);
		device.deliverPush(pushFor(me));
		device.until(() -> ConfigurationManager.USERJID.isEmpty(), 5000);
		assertEquals(0, FriendHelper.getFriendHelper(device.app).getAllFriends().length);
		device.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && device.app.getString(R.string.cellno_auth_forcedown)
				.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()), 5000);
	}

	@Test
	public void aLoginOnAnotherPhoneLogsThisOneOut() {
		running();
		// A second login of the same user with another token and device id. The server pushes to
		// the old token tok-<me>, which must disconnect XMPP and clear USERJID.
		Device.post(SspConsts.LOVE_DO, "cmd=login&userIdx=" + me + "&password=pw1234&deviceToken=other&deviceId=other-phone");
		device.deliverPush(pushFor(me));
		device.until(() -> !XmppManager.getInstance(device.app).isXmppConnected() && ConfigurationManager.USERJID.isEmpty(), 5000);
		device.waitFor(SspLoginAct.class, 20000);
		assertTrue(device.screen().contains("Login"));
	}
}
