/*
 * Drives the account screens through the settings hub against the live server and checks both the
 * app's stored values in ConfigurationManager and what the server reports through user_find.
 * openSettings is shared with other settings tests: it signs in, launches, then walks from the
 * talk screen through the services panel to the settings hub, and each later step waits for its
 * screen before clicking. Each test makes a fresh user with Device.newUser, so the tests share no
 * account, and every server check goes through userInfo.
 */
package kr.co.syviro.mobi.sospecial.activities.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;

import kr.co.syviro.mobi.sospecial.Device;
import kr.co.syviro.mobi.sospecial.R;
import kr.co.syviro.mobi.sospecial.SspEnterAct;
import kr.co.syviro.mobi.sospecial.SspLoginAct;
import kr.co.syviro.mobi.sospecial.SspServiceAct;
import kr.co.syviro.mobi.sospecial.SspConsts;
import kr.co.syviro.mobi.sospecial.activities.talk.TalkMainAct;
import kr.co.syviro.mobi.sospecial.databases.FriendHelper;
import kr.co.syviro.mobi.sospecial.holder.TalkBuddy;
import kr.co.syviro.mobi.sospecial.manager.ConfigurationManager;
import kr.co.syviro.mobi.sospecial.manager.XmppManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The account from the settings: the status message and picture, the password, signing out.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingAccountTest {

	/**
	 * JUnit builds a new instance for each test method, so each test gets its own Device.
	 */
	private final Device device = new Device();

	/** Signs in, starts the app and opens the settings from the services panel. */
	static SettingMainAct openSettings(Device device, String me, String password) {
		device.signedIn(me, password);
		device.launch();
		// The first screen after launch gets a 20000 limit; the screens after it get 5000.
		device.waitFor(TalkMainAct.class, 20000).findViewById(R.id.btn_showLauncher).performClick();
		device.waitFor(SspServiceAct.class, 5000).findViewById(R.id.btn_service_settings).performClick();
		return device.waitFor(SettingMainAct.class, 5000);
	}

	/**
	 * Returns the server's raw reply; the tests only look for substrings of it, such as
	 * "statusMessage":"Out for lunch".
	 */
	private static String userInfo(String id) {
		return Device.post(SspConsts.TALK_DO, "cmd=user_find&id=" + id);
	}

	@Test
	public void theStatusAndThePictureReachTheServerAndThePictureIsDeleted() throws Exception {
		String me = Device.newUser("pw1234");
		openSettings(device, me, "pw1234").findViewById(R.id.btn_settings_profile).performClick();
		SettingProfileActivity profile = device.waitFor(SettingProfileActivity.class, 5000);

		// The menu item carries only a title, so the screen is chosen by the text of the album
		// entry.
		profile.onContextItemSelected(new RoboMenuItem(device.app).setTitle(profile.getString(R.string.profile_album)));
		device.step();
		// The picker is the first intent sent to another app; the crop request that follows it is
		// the second.
		assertEquals(Intent.ACTION_PICK, device.toOtherApps.get(0).getAction());
		device.otherAppAnswers(Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		Intent crop = device.toOtherApps.get(1);
		// An 8x8 PNG is written to the path the crop request names as its output before the crop
		// answer, so the file exists when the screen reads it.
		try (FileOutputStream out = new FileOutputStream(((Uri) crop.getParcelableExtra("output")).getPath())) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		device.otherAppAnswers(Activity.RESULT_OK, new Intent());
		// Once USERPROFILE is set, the server's profileSavedPicture must hold exactly that value.
		device.until(() -> !ConfigurationManager.USERPROFILE.isEmpty(), 5000);
		assertTrue(userInfo(me).contains("\"profileSavedPicture\":\"" + ConfigurationManager.USERPROFILE + "\""));

		profile.onContextItemSelected(new RoboMenuItem(device.app).setTitle(profile.getString(R.string.profile_delphoto)));
		// Deleting the photo leaves the server field as an empty string.
		device.until(() -> userInfo(me).contains("\"profileSavedPicture\":\"\""), 5000);

		((EditText) profile.findViewById(R.id.et_settings_statusbox)).setText("Out for lunch");
		// The status text is only typed into the box; it reaches ConfigurationManager.STATUS and
		// the server after leaving with Back.
		device.back();
		device.until(() -> "Out for lunch".equals(ConfigurationManager.STATUS), 5000);
		assertTrue(userInfo(me).contains("\"statusMessage\":\"Out for lunch\""));
	}

	/**
	 * Fills the three password boxes, clicks confirm and returns the message of the dialog that
	 * click opens.
	 */
	private String passwordDialog(SettingPasswordActivity screen, String old, String next, String again) {
		((EditText) screen.findViewById(R.id.et_setting_curPw)).setText(old);
		((EditText) screen.findViewById(R.id.et_settings_newPw)).setText(next);
		((EditText) screen.findViewById(R.id.et_settings_confirmPw)).setText(again);
		// Remembering the last dialog matters: without it the dialog from an earlier call would
		// satisfy the wait at once.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		screen.findViewById(R.id.btn_confirm).performClick();
		device.until(() -> ShadowAlertDialog.getLatestAlertDialog() != before, 5000);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void aChangedPasswordIsKeptAndTheNextStartLogsInWithIt() {
		String me = Device.newUser("pw1234");
		openSettings(device, me, "pw1234").findViewById(R.id.btn_settings_password).performClick();
		SettingPasswordActivity screen = device.waitFor(SettingPasswordActivity.class, 5000);

		// Four refusals in turn: an empty current password, a new password "p!", a confirmation
		// that differs, and a wrong current password, which gives unknown_error.
		assertEquals(screen.getString(R.string.signin_null_password), passwordDialog(screen, "", "pw5678", "pw5678"));
		assertEquals(screen.getString(R.string.signin_invalid_password), passwordDialog(screen, "pw1234", "p!", "p!"));
		assertEquals(screen.getString(R.string.diff_password), passwordDialog(screen, "pw1234", "pw5678", "pw9999"));
		assertEquals(screen.getString(R.string.unknown_error), passwordDialog(screen, "wrong", "pw5678", "pw5678"));
		((EditText) screen.findViewById(R.id.et_setting_curPw)).setText("pw1234");
		((EditText) screen.findViewById(R.id.et_settings_confirmPw)).setText("pw5678");
		// The new-password box still holds pw5678 from the last call, so with these two boxes
		// reset this click is a valid change.
		screen.findViewById(R.id.btn_confirm).performClick();
		device.until(() -> "pw5678".equals(ConfigurationManager.USERPW), 5000);

		// This second Device is never given signedIn, so reaching CONNECTED rests on the account
		// as stored after the change.
		Device next = new Device();
		next.launch();
		next.waitFor(TalkMainAct.class, 20000);
		next.until(() -> XmppManager.getInstance(next.app).getConnectionStatus() == XmppManager.CONNECTED, 15000);
	}

	@Test
	public void signingOutWipesTheAccountAndTheFriendsAndShowsTheStart() {
		String me = Device.newUser("pw1234");
		device.friend("carol", "Carol", TalkBuddy.NORMAL);
		openSettings(device, me, "pw1234").findViewById(R.id.btn_settings_signout).performClick();
		device.waitFor(SettingSignoutActivity.class, 5000).findViewById(R.id.btn_signout_wh).performClick();
		// Confirms the sign-out in the dialog the sign-out button opens.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		device.waitFor(SspLoginAct.class, 20000);
		assertEquals("", ConfigurationManager.USERJID);
		assertEquals(0, FriendHelper.getFriendHelper(device.app).getAllFriends().length);
		// Besides the local wipe, the server no longer knows the user.
		assertTrue(userInfo(me).contains("NOT_EXIST_USER"));
	}
}
