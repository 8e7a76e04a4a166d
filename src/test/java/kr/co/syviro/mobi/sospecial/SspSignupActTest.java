/*
 * Reaches the sign-up screen through the login screen, with the telephony shadow set to a Korean
 * number. It fills and submits the form through signUp, which returns the message of the first new
 * alert. Tests answer that alert and any later ones through answer, and end by checking the
 * session values kept in ConfigurationManager. Server state such as a taken id or phone is created
 * before the form is opened.
 */
package kr.co.syviro.mobi.sospecial;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;
import android.widget.EditText;

import kr.co.syviro.mobi.sospecial.activities.talk.TalkMainAct;
import kr.co.syviro.mobi.sospecial.databases.FriendHelper;
import kr.co.syviro.mobi.sospecial.holder.TalkBuddy;
import kr.co.syviro.mobi.sospecial.manager.ConfigurationManager;
import kr.co.syviro.mobi.sospecial.manager.XmppManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Signing up from the login screen: the checks of the form, the server's refusals, the SMS check of
 * a phone number already in use, and the new account's first start with friends from the contacts.
 */
@RunWith(RobolectricTestRunner.class)
public class SspSignupActTest {

	private final Device device = new Device();
	/**
	 * Ten digits from 1000000000 to 1099999999: nanoTime modulo 100000000 plus 1000000000, so a
	 * remainder of 2345 gives "1000002345".
	 */
	private final String phone = String.valueOf(System.nanoTime() % 100000000L + 1000000000L);

	private SspSignupAct openSignup() {
		TelephonyManager tm = (TelephonyManager) device.app.getSystemService(Context.TELEPHONY_SERVICE);
		// The phone reports country kr and the national form "0"+phone, such as "01000002345"; the
		// new account is expected to store it as "82"+phone.
		shadowOf(tm).setNetworkCountryIso("kr");
		shadowOf(tm).setLine1Number("0" + phone);
		device.launch();
		device.waitFor(SspLoginAct.class, 20000);
		// The positive button of the push agreement declines pushes.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		device.current().findViewById(R.id.btn_account_signin).performClick();
		return device.waitFor(SspSignupAct.class, 5000);
	}

	/** Fills the form, sends it and answers the server's first question; returns its message. */
	private String signUp(SspSignupAct signup, String id, String password, String email, boolean agreed) {
		((EditText) signup.findViewById(R.id.et_account_textbox_name)).setText(id);
		((EditText) signup.findViewById(R.id.et_account_textbox_password)).setText(password);
		((EditText) signup.findViewById(R.id.et_account_textbox_email)).setText(email);
		((CheckBox) signup.findViewById(R.id.cb_account_checkbox)).setChecked(agreed);
		// The previous latest alert is kept, so the wait ends only on the alert this submission
		// raises, whether from the form check or from the server.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		signup.findViewById(R.id.btn_account_donebtn).performClick();
		device.until(() -> ShadowAlertDialog.getLatestAlertDialog() != before, 10000);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private void answer(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		device.step();
	}

	@Test
	public void aNewAccountStartsTheTalkHomeWithTheFriendsInTheContacts() {
		String friend = Device.newUser("pw5678");
		Device.AddressBook.phones.add(new Object[] { "Erin", "+82 " + friend, "erin@mail.example" });
		SspSignupAct signup = openSignup();
		String id = "n" + Long.toString(System.nanoTime(), 36);

		// A valid form leads to the question about finding friends in the contacts. Answering it
		// with the negative button still reaches the talk home, and Erin's contact still becomes a
		// friend.
		assertEquals(signup.getString(R.string.signin_findfriend_contacts), signUp(signup, id, "pw1234", id + "@mail.example", true));
		answer(AlertDialog.BUTTON_NEGATIVE);
		device.waitFor(TalkMainAct.class, 20000);
		assertEquals(id, ConfigurationManager.USERJID);
		assertEquals("82" + phone, ConfigurationManager.INTERNATIONAL_USERPHONE);
		device.until(() -> TalkBuddy.NORMAL.equals(FriendHelper.getFriendHelper(device.app).getFavorite(friend)), 5000);
		assertEquals("Erin", FriendHelper.getFriendHelper(device.app).getUsername(friend));
	}

	@Test
	public void theFormAndTheServerRefuseWhatIsWrongOrTaken() throws Exception {
		String taken = Device.newUser("pw5678");
		SspSignupAct signup = openSignup();
		String id = "n" + Long.toString(System.nanoTime(), 36);

		// The first four refusals come from the form itself: an id with "!", the e-mail "nomail",
		// a password with "!" and the privacy box unchecked. The duplicates after them come from
		// the servers.
		assertEquals(signup.getString(R.string.signin_invalid_username), signUp(signup, "a!", "pw1234", id + "@mail.example", true));
		assertEquals(signup.getString(R.string.signin_invalid_email), signUp(signup, id, "pw1234", "nomail", true));
		assertEquals(signup.getString(R.string.signin_invalid_password), signUp(signup, id, "p!", id + "@mail.example", true));
		assertEquals(signup.getString(R.string.signin_null_privacy), signUp(signup, id, "pw1234", id + "@mail.example", false));
		assertEquals(signup.getString(R.string.signin_duplicated_id), signUp(signup, taken, "pw1234", id + "@mail.example", true));
		// an id that the XMPP server keeps from before, though the app server does not know it
		new ProcessBuilder("prosodyctl", "--config", "stubs/prosody.cfg.lua", "register", "x" + id, SspConsts.SERVERNAME, "pw").start().waitFor();
		// waitFor ensures prosodyctl has registered "x"+id before the form is sent, so the
		// duplicate check can see it.
		assertEquals(signup.getString(R.string.signin_duplicated_id), signUp(signup, "x" + id, "pw1234", id + "@mail.example", true));
		assertEquals(signup.getString(R.string.signin_duplicated_email), signUp(signup, id, "pw1234", taken + "@mail.example", true));
	}

	@Test
	public void aPhoneInUseIsTakenOverAfterItsSmsCode() {
		// Another account owns this phone, so the sign-up meets signin_duplicated_phone and must
		// prove the number with the SMS code.
		Device.post(SspConsts.TALK_DO, "cmd=user_regist&id=o" + phone + "&password=pw&email=o" + phone + "@mail.example&phone_no=" + phone);
		SspSignupAct signup = openSignup();
		String id = "n" + Long.toString(System.nanoTime(), 36);

		assertEquals(signup.getString(R.string.signin_duplicated_phone), signUp(signup, id, "pw1234", id + "@mail.example", true));
		answer(AlertDialog.BUTTON_POSITIVE);
		// After the positive answer the SMS code dialog opens, and the code is taken by
		// Device.code from the SMS sent to this phone.
		device.until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.et_findpw_dialog) != null, 5000);
		Dialog sms = ShadowDialog.getLatestDialog();
		((EditText) sms.findViewById(R.id.et_findpw_dialog)).setText(Device.code("SMS to " + phone));
		sms.findViewById(R.id.btn_ok).performClick();
		// Two more alerts follow the code, each answered positively, before the talk home opens
		// with the new id signed in.
		device.until(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing(), 5000);
		answer(AlertDialog.BUTTON_POSITIVE);
		device.until(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000);
		answer(AlertDialog.BUTTON_POSITIVE);
		device.waitFor(TalkMainAct.class, 20000);
		assertEquals(id, ConfigurationManager.USERJID);
		// the service's login ends before the next test starts
		device.until(() -> XmppManager.getInstance(device.app).getConnectionStatus() == XmppManager.CONNECTED, 15000);
	}
}
