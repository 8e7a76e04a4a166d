package kr.co.syviro.mobi.sospecial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import kr.co.syviro.mobi.sospecial.activities.talk.TalkMainAct;
import kr.co.syviro.mobi.sospecial.manager.ConfigurationManager;
import kr.co.syviro.mobi.sospecial.manager.XmppManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The login screen: logging in, the forgotten password, and the push agreement.
 */
@RunWith(RobolectricTestRunner.class)
public class SspLoginActTest {

	private final Device device = new Device();

	private SspLoginAct openLogin(boolean agreeToPushes) {
		// With nobody signed in, the start ends on login, which first shows the push agreement.
		device.launch();
		SspLoginAct login = device.waitFor(SspLoginAct.class, 20000);
		// the push agreement: "decline" is the positive button, "confirm" the negative one
		ShadowAlertDialog.getLatestAlertDialog().getButton(agreeToPushes ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE)
				.performClick();
		return login;
	}

	/**
	 * Returns when any new alert appears, whether it is an error or the login_forcedown question.
	 */
	private void logIn(SspLoginAct login, String id, String password) {
		((EditText) login.findViewById(R.id.et_account_textbox_name)).setText(id);
		((EditText) login.findViewById(R.id.et_account_textbox_password)).setText(password);
		// The identity comparison ends the wait only on a dialog created after the tap.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		login.findViewById(R.id.btn_account_login).performClick();
		// the server's answer comes from a worker thread
		device.until(() -> ShadowAlertDialog.getLatestAlertDialog() != before, 5000);
	}

	private String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private void answerDialog(int which) {
		// The steps let dialogs posted to the main looper show, both before the click and after
		// it.
		device.step();
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		device.step();
	}

	@Test
	public void theRightPasswordOpensTheTalkHomeAndOthersAreRefused() {
		String me = Device.newUser("pw1234");
		SspLoginAct login = openLogin(false);

		// An empty password gets the input message. A wrong one gets the server's login error.
		logIn(login, me, "");
		assertEquals(login.getString(R.string.login_input_invalid), dialogMessage());
		logIn(login, me, "wrong");
		device.step();
		assertEquals(login.getString(R.string.ssp_login_error), dialogMessage());

		logIn(login, me, "pw1234");
		// The right password is answered with the login_forcedown question, and only its positive
		// button goes on.
		assertEquals(login.getString(R.string.login_forcedown), dialogMessage());
		answerDialog(AlertDialog.BUTTON_POSITIVE);
		device.waitFor(TalkMainAct.class, 20000);
		// the service's login before anyone had logged in was refused at once, so this one connects soon
		device.until(() -> XmppManager.getInstance(device.app).getConnectionStatus() == XmppManager.CONNECTED, 5000);
		// The session is kept in ConfigurationManager's static fields, which later tests in this
		// JVM read.
		assertEquals(me, ConfigurationManager.USERJID);
		assertEquals("pw1234", ConfigurationManager.USERPW);
		assertEquals(me + "@mail.example", ConfigurationManager.USEREMAIL);
	}

	/** Asks for a code by mail, as the forgotten-password button does, and types the code given. */
	private void forgot(SspLoginAct login, String email, String code) {
		login.findViewById(R.id.btn_account_findpw).performClick();
		device.step();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		String asked = ((TextView) ask.findViewById(R.id.tv_findpw_dialog)).getText().toString();
		// The first dialog has a text and keeps the resend row hidden.
		assertTrue(!asked.isEmpty() && ask.findViewById(R.id.lv_resend).getVisibility() != View.VISIBLE);
		((EditText) ask.findViewById(R.id.et_findpw_dialog)).setText(email);
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Identity again: the wait lasts until the e-mail dialog has been replaced.
		device.until(() -> ShadowAlertDialog.getLatestAlertDialog() != ask, 5000);
		device.step();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		// the first dialog asks for the e-mail, this one for the mailed code
		String prompted = ((TextView) prompt.findViewById(R.id.tv_findpw_dialog)).getText().toString();
		assertTrue(prompted.equals(login.getString(R.string.account_findpw_alert)) && !prompted.equals(asked));
		((EditText) prompt.findViewById(R.id.et_findpw_dialog)).setText(code == null ? Device.code("MAIL to " + email) : code);
		// With a null code, the code the server mailed to this address is typed. Any other value
		// is typed as given.
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// the code is checked on a worker thread
		device.until(() -> ShadowAlertDialog.getLatestAlertDialog() != prompt, 5000);
	}

	@Test
	public void aForgottenPasswordIsMailedAsACodeThatLogsIn() {
		String me = Device.newUser("pw1234");
		SspLoginAct login = openLogin(false);

		// A wrong code fails. A second request then mails a new code, and that one works.
		forgot(login, me + "@mail.example", "000000");
		assertEquals(login.getString(R.string.signin_password_auth_fail), dialogMessage());
		forgot(login, me + "@mail.example", null);
		assertEquals(login.getString(R.string.signin_password_auth_success), dialogMessage());
		answerDialog(AlertDialog.BUTTON_POSITIVE);
		// After success the app logs in with the kept password, so the login_forcedown question
		// comes again.
		device.until(() -> login.getString(R.string.login_forcedown).equals(dialogMessage()), 5000);
		answerDialog(AlertDialog.BUTTON_POSITIVE);
		device.waitFor(TalkMainAct.class, 20000);
		// the password that logged in is kept, so the next start logs in too
		assertEquals("pw1234", ConfigurationManager.USERPW);
		// the service's login ends before the next test starts
		device.until(() -> XmppManager.getInstance(device.app).getConnectionStatus() == XmppManager.CONNECTED, 15000);
	}

	@Test
	public void agreeingToPushesRegistersAndTheLoginSendsTheToken() {
		String me = Device.newUser("pw1234");
		SspLoginAct login = openLogin(true);
		// Agreeing registers for pushes. The id reaches the gcmid setting from another thread,
		// hence the wait.
		device.until(() -> !ConfigurationManager.getSettingsManager(device.app).getPreference().getString("gcmid", "").isEmpty(), 5000);
		String token = ConfigurationManager.getSettingsManager(device.app).getPreference().getString("gcmid", "");

		logIn(login, me, "pw1234");
		answerDialog(AlertDialog.BUTTON_POSITIVE);
		device.waitFor(TalkMainAct.class, 20000);
		String other = Device.newUser("pw5678");
		Device.post(SspConsts.LOVE_DO, "cmd=send_message&type=m&sender=" + other + "&receiver=" + me + "&roomId=r1&message=hi");
		// The login sent that token, so the server addresses the push for this message to it.
		assertTrue(Device.printed("GCM to ").startsWith("GCM to " + token + ": code=send_message sender=" + other));

		// a new registration id while logged in goes to the server at once
		device.app.sendBroadcast(new android.content.Intent("com.google.android.c2dm.intent.REGISTRATION")
				.setClassName(device.app, "com.google.android.gcm.GCMBroadcastReceiver").putExtra("registration_id", "renewed-" + me));
		// The registration intent is sent to the GCM receiver by class name, as GCM would send it.
		device.step();
		// A message is sent on every poll, because only a push sent after the server learned the
		// new id goes to that id.
		device.until(() -> {
			Device.post(SspConsts.LOVE_DO, "cmd=send_message&type=m&sender=" + other + "&receiver=" + me + "&roomId=r1&message=again");
			return Device.printed("GCM to ").startsWith("GCM to renewed-" + me);
		}, 5000);
	}
}
