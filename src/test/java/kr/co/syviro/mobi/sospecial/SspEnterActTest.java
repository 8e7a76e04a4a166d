/*
 * Covers a start with a user already signed in. Server state is prepared by posts and by the
 * address book, then device.launch() runs the start, and the test polls the connection, the local
 * history and the friend table. The second test presets auth_result to wait_sms so that the start
 * stops at the SMS code dialog. enterCode drives one round of that dialog.
 */
package kr.co.syviro.mobi.sospecial;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.EditText;

import kr.co.syviro.mobi.sospecial.activities.talk.TalkMainAct;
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
 * The start of a signed-in app: the service, the love messages kept for it, the contacts, the SMS check.
 */
@RunWith(RobolectricTestRunner.class)
public class SspEnterActTest {

	private final Device device = new Device();

	@Test
	public void aSignedInStartConnectsFetchesMessagesAndContactsAndOpensTheTalkHome() {
		String me = Device.newUser("pw1234");
		String erin = Device.newUser("pw5678");
		device.signedIn(me, "pw1234");
		// Erin's contact holds the user id after "+82" as its phone, so she is matched by number
		// and saved under the contact's name.
		Device.AddressBook.phones.add(new Object[] { "Erin", "+82 " + erin, "" });
		// a contact found by the e-mail alone
		String finn = Device.newUser("pw9012");
		Device.AddressBook.phones.add(new Object[] { "Finn", "+82 1099990000", finn + "@mail.example" });
		// A love message (type l) is left on the server before launch, and the start must fetch it
		// into room love1.
		Device.post(SspConsts.LOVE_DO, "cmd=send_message&type=l&sender=" + erin + "&receiver=" + me + "&roomId=love1&message=hello");

		device.launch();
		device.waitFor(TalkMainAct.class, 20000);
		device.until(() -> XmppManager.getInstance(device.app).getConnectionStatus() == XmppManager.CONNECTED, 15000);
		device.until(() -> SSDatabase.getInstance(device.app).historyCount("love1") == 1, 5000);
		device.until(() -> TalkBuddy.NORMAL.equals(FriendHelper.getFriendHelper(device.app).getFavorite(erin)), 5000);
		assertEquals("Erin", FriendHelper.getFriendHelper(device.app).getUsername(erin));
		device.until(() -> TalkBuddy.NORMAL.equals(FriendHelper.getFriendHelper(device.app).getFavorite(finn)), 5000);
	}

	@Test
	public void aWaitingSmsCheckAsksAgainUntilTheCodeIsRight() {
		String me = Device.newUser("pw1234");
		device.signedIn(me, "pw1234");
		// Ten digits from "10" plus nanoTime modulo 100000000, so each run claims a different
		// number.
		String phone = "10" + System.nanoTime() % 100000000L;
		ConfigurationManager settings = ConfigurationManager.getSettingsManager(device.app);
		settings.setValue("cellno", phone);
		settings.setValue("auth_result", "wait_sms");
		Device.post(SspConsts.LOVE_DO, "cmd=auth&phone=" + phone);

		device.launch();
		// A wrong code must bring the cell_auth_invalid alert, and after OK the dialog asks again.
		// The right code, taken from the SMS sent to this phone, opens the talk home and clears
		// auth_result.
		enterCode("000000");
		assertEquals(device.app.getString(R.string.cell_auth_invalid), org.robolectric.Shadows.shadowOf(
				ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		enterCode(Device.code("SMS to " + phone));
		device.waitFor(TalkMainAct.class, 20000);
		assertEquals("", settings.getPreference().getString("auth_result", ""));
	}

	private void enterCode(String code) {
		// Also requires isShowing, so a dismissed dialog from the earlier round is not filled in
		// again.
		device.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.et_findpw_dialog) != null, 5000);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.et_findpw_dialog)).setText(code);
		dialog.findViewById(R.id.btn_ok).performClick();
		device.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
	}
}
