/*
 * Walks the love profile form through the real launch path using Device. openLove signs in, opens
 * love from the services panel, pages through the tutorial, closes it, and returns the tab
 * activity once its fragment exists. pickPicture answers the album and crop intents the way the
 * other apps would, writing an 8 by 8 PNG to the crop output path. The first test checks the save
 * rules in order (picture, place, essentials, an existing recommender) and what follows a save.
 * The second loads a saved profile under a German locale, rewards an extra picture with gold, and
 * deletes it from full screen.
 */
package kr.co.syviro.mobi.sospecial.activities.love;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;

import java.io.FileOutputStream;

import antistatic.spinnerwheel.AbstractWheel;

import kr.co.syviro.mobi.sospecial.Device;
import kr.co.syviro.mobi.sospecial.R;
import kr.co.syviro.mobi.sospecial.SspConsts;
import kr.co.syviro.mobi.sospecial.SspServiceAct;
import kr.co.syviro.mobi.sospecial.activities.talk.TalkMainAct;
import kr.co.syviro.mobi.sospecial.manager.ConfigurationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * My love profile: the tutorial the first time, the picture, the place, and saving with its rules and reward.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoveShareMapActivityTest.Places.class)
public class LoveMyInfoFragmentTest {

	private final Device device = new Device();
	/**
	 * Created with the field, so each test has a new user and sees the tutorial.
	 */
	private final String me = Device.newUser("pw1234");

	/** Opens love from the services panel, through the tutorial the first time. */
	LoveInfoTabActivity openLove() {
		device.signedIn(me, "pw1234");
		device.launch();
		device.waitFor(TalkMainAct.class, 20000).findViewById(R.id.btn_showLauncher).performClick();
		device.waitFor(SspServiceAct.class, 5000).findViewById(R.id.btn_service_love).performClick();
		LoveTutorialActivity tutorial = device.waitFor(LoveTutorialActivity.class, 5000);
		ViewPager pages = (ViewPager) tutorial.findViewById(R.id.pager);
		// Jumps to the last page; step lets the pager lay it out before the close buttons are
		// checked.
		pages.setCurrentItem(pages.getAdapter().getCount() - 1);
		device.step();
		// The pager keeps several pages as children, so the close button that is shown is searched
		// for rather than taken by index.
		for (int i = 0; i < pages.getChildCount(); i++)
			if (pages.getChildAt(i).findViewById(R.id.btn_close).isShown())
				pages.getChildAt(i).findViewById(R.id.btn_close).performClick();
		// Closing stores love_tutorial as true and finishes the tutorial.
		assertTrue(ConfigurationManager.getSettingsManager(device.app).getPreference().getBoolean("love_tutorial", false));
		assertTrue("a closed tutorial is not left behind the profile", tutorial.isFinishing());
		LoveInfoTabActivity tab = device.waitFor(LoveInfoTabActivity.class, 5000);
		device.until(() -> tab.getSupportFragmentManager().findFragmentById(R.id.fragment_container) != null, 5000);
		return tab;
	}

	private String saveAndRead(Fragment form) {
		// The latest alert is remembered so that the message from this save can be told apart; the
		// method returns that message text.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		form.getView().findViewById(R.id.btn_save).performClick();
		device.until(() -> ShadowAlertDialog.getLatestAlertDialog() != before, 5000);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Chooses a picture from the album and crops it, the gallery and crop screen being other apps. */
	void pickPicture(Fragment form) throws Exception {
		// The album choice is made by calling the context menu handler with an item titled
		// profile_album.
		form.onContextItemSelected(new RoboMenuItem(device.app).setTitle(device.app.getString(R.string.profile_album)));
		device.step();
		// The gallery answers first with a picture uri; the crop request the fragment sends next
		// is the last entry in toOtherApps.
		device.otherAppAnswers(Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		Intent crop = device.toOtherApps.get(device.toOtherApps.size() - 1);
		// The crop result is the file at the output extra's path, so a small PNG is written there
		// before answering.
		try (FileOutputStream out = new FileOutputStream(((Uri) crop.getParcelableExtra("output")).getPath())) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		device.otherAppAnswers(Activity.RESULT_OK, new Intent());
	}

	@Test
	public void aProfileIsSavedOnlyWithPicturePlaceAndEssentialsAndAKnownRecommender() throws Exception {
		// Clears addresses left by other tests, so the map knows none until this test adds one.
		LoveShareMapActivityTest.Places.known.clear();
		LoveInfoTabActivity tab = openLove();
		Fragment form = tab.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		device.until(() -> form.getView() != null, 5000);
		// Moving to the right tab before a save is refused with the essential-info message.
		tab.findViewById(R.id.btn_tab_right).performClick();
		assertEquals(device.app.getString(R.string.love_popup_signin_essential),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// With nothing filled in, a save first asks for a picture.
		assertEquals(device.app.getString(R.string.profile_addphoto_popup), saveAndRead(form));

		form.getView().findViewById(R.id.btn_capturePhoto).performClick();
		pickPicture(form);
		// The picture counts as uploaded once profile_url is stored locally or the server's user
		// entry contains me_.
		device.until(() -> !ConfigurationManager.getSettingsManager(device.app).getPreference().getString("profile_url", "x").equals("x")
				|| Device.post(SspConsts.TALK_DO, "cmd=user_find&id=" + me).contains(me + "_"), 5000);
		assertEquals(device.app.getString(R.string.profile_addlocation_popup), saveAndRead(form));
		// a deleted picture is asked for again
		form.onContextItemSelected(new RoboMenuItem(device.app).setTitle(device.app.getString(R.string.profile_delphoto)));
		assertEquals(device.app.getString(R.string.profile_addphoto_popup), saveAndRead(form));
		pickPicture(form);
		assertEquals(device.app.getString(R.string.profile_addlocation_popup), saveAndRead(form));

		form.getView().findViewById(R.id.btn_location).performClick();
		LoveShareMapActivity map = device.waitFor(LoveShareMapActivity.class, 5000);
		// The address becomes known only after the map opens; the long press then shows it in the
		// map's second child, which is clicked to return.
		LoveShareMapActivityTest.Places.known.add(LoveShareMapActivityTest.address(37.566, 126.978, "Seoul", "Jung-gu", "Sejong-daero"));
		ViewGroup mapView = LoveShareMapActivityTest.mapOf(map);
		mapView.performLongClick();
		device.until(() -> ((ViewGroup) mapView.getChildAt(1)).getChildCount() > 0, 5000);
		mapView.getChildAt(1).performClick();
		device.waitFor(LoveInfoTabActivity.class, 5000);
		// The expected location joins the address parts and has two spaces before the street, the
		// same text checked on the server.
		assertEquals("Seoul Jung-gu  Sejong-daero", ((EditText) form.getView().findViewById(R.id.et_location)).getText().toString());

		((RadioButton) form.getView().findViewById(R.id.btn_femaleicon)).setChecked(true);
		((RadioButton) form.getView().findViewById(R.id.btn_blood_o)).setChecked(true);
		// Item 5 on each wheel fills in age, height, weight and job.
		for (int wheel : new int[] { R.id.lv_age, R.id.lv_height, R.id.lv_weight, R.id.lv_job })
			((AbstractWheel) form.getView().findViewById(wheel)).setCurrentItem(5);
		((EditText) form.getView().findViewById(R.id.et_recommender)).setText("nobody_" + me);
		String later = device.app.getString(R.string.please_input_more_option);
		// With the essentials set, a save asks whether to fill more options; the positive button
		// goes on with the save and the recommender check.
		assertEquals(later, saveAndRead(form));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// A recommender id that belongs to no user is refused with love_no_recommender.
		device.until(() -> device.app.getString(R.string.love_no_recommender).equals(
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()), 5000);

		String friend = Device.newUser("pw");
		((EditText) form.getView().findViewById(R.id.et_recommender)).setText(friend);
		assertEquals(later, saveAndRead(form));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		device.until(() -> ConfigurationManager.getSettingsManager(device.app).getPreference().getBoolean("is_myinfo_signed", false), 5000);
		String saved = Device.post(SspConsts.LOVE_DO, "cmd=get_basic_info&userIdx=" + me);
		assertTrue(saved, saved.contains("\"gender\":\"2\"") && saved.contains("\"address\":\"Seoul Jung-gu  Sejong-daero\""));
		// An existing recommender is paid 10 gold.
		assertTrue(Device.post(SspConsts.LOVE_DO, "cmd=view_item&userIdx=" + friend).contains("\"gold\":10"));

		// with a recommender the search criteria open next, set from my profile for the other gender
		device.until(() -> tab.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof LoveSearchInfoFragment, 5000);
		Fragment search = tab.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		device.until(() -> search.getView() != null, 5000);
		assertTrue(((RadioButton) search.getView().findViewById(R.id.btn_maleicon)).isChecked());
		search.getView().findViewById(R.id.btn_save_search).performClick();
		// Saving the criteria sets is_searchinfo_signed and the static SERVICE value to 0/1.
		device.until(() -> ConfigurationManager.getSettingsManager(device.app).getPreference().getBoolean("is_searchinfo_signed", false)
				&& "0/1".equals(ConfigurationManager.SERVICE), 5000);
		String criteria = Device.post(SspConsts.LOVE_DO, "cmd=get_search_info&userIdx=" + me);
		assertTrue(criteria, criteria.contains("\"gender\":\"1\""));
	}

	@Test
	public void aSavedProfileIsLoadedAndAnExtraPictureEarnsGoldOnceAndIsDeletedFromFullScreen() throws Exception {
		// The profile is saved on the server before opening, so the form loads it instead of
		// starting empty.
		Device.loveProfile(me, "address=Busan&job=4");
		java.util.Locale locale = java.util.Locale.getDefault();
		// a phone that writes decimals with a comma; its heights are shown in feet
		java.util.Locale.setDefault(java.util.Locale.GERMANY);
		LoveInfoTabActivity tab = openLove();
		Fragment form = tab.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		device.until(() -> form.getView() != null && "Busan".equals(((EditText) form.getView().findViewById(R.id.et_location)).getText().toString()), 5000);
		assertTrue(ConfigurationManager.getSettingsManager(device.app).getPreference().getBoolean("is_myinfo_signed", false));
		// job=4 loads as wheel item 4.
		assertEquals(4, ((AbstractWheel) form.getView().findViewById(R.id.lv_job)).getCurrentItem());
		form.getView().findViewById(R.id.iv_profile1).performClick();
		pickPicture(form);
		// An extra picture on a signed profile brings the success message for 10 gold.
		device.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && device.app.getString(R.string.love_popup_signin_success, 10)
				.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()), 5000);
		// The server then holds 40 gold, and the basic info carries the me_ picture url.
		assertTrue(Device.post(SspConsts.LOVE_DO, "cmd=view_item&userIdx=" + me).contains("\"gold\":40"));
		assertTrue(Device.post(SspConsts.LOVE_DO, "cmd=get_basic_info&userIdx=" + me).contains(me + "_"));

		// Tapping the picture now opens it full screen; done there deletes it, and the server
		// entry loses the me_ url.
		form.getView().findViewById(R.id.iv_profile1).performClick();
		LoveProfileImageActivity full = device.waitFor(LoveProfileImageActivity.class, 5000);
		full.findViewById(R.id.btn_done).performClick();
		device.waitFor(LoveInfoTabActivity.class, 5000);
		device.until(() -> !Device.post(SspConsts.LOVE_DO, "cmd=get_basic_info&userIdx=" + me).contains(me + "_"), 5000);
		java.util.Locale.setDefault(locale);
	}
}
