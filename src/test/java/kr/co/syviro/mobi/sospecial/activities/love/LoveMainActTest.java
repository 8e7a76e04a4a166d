/*
 * Runs the love home against the server through Device. userWith buys 100 gold, then 30-gold
 * items, and signs in; each test starts LoveMainAct and waits for the app to load that state. The
 * tests cover the items drawer and its shop button, and the spy item, which is spent only once
 * someone has marked me and then lists them. They also cover the grid of matches for saved
 * criteria, with an event popup kept away by a stored choice, and a 5 gold attendance reward paid
 * on the first visit of the day only.
 */
package kr.co.syviro.mobi.sospecial.activities.love;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import kr.co.syviro.mobi.sospecial.Device;
import kr.co.syviro.mobi.sospecial.R;
import kr.co.syviro.mobi.sospecial.SspApplication;
import kr.co.syviro.mobi.sospecial.SspConsts;
import kr.co.syviro.mobi.sospecial.activities.shop.ShopItem;
import kr.co.syviro.mobi.sospecial.activities.shop.ShopItemManager;
import kr.co.syviro.mobi.sospecial.activities.shop.ShopMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Love home: the items drawer and the spy item that shows who bookmarked me.
 */
@RunWith(RobolectricTestRunner.class)
public class LoveMainActTest {

	/**
	 * A new Device per test instance, since JUnit builds a fresh instance for each test method.
	 */
	private final Device device = new Device();

	/** A user with gold bought on the server and the items bought with it. */
	private String userWith(String... items) {
		String me = Device.newUser("pw1234");
		Device.post(SspConsts.LOVE_DO, "cmd=purchase_gold&userIdx=" + me + "&sku=100gold");
		// Each item costs 30, so two items leave 100 - 60 = 40 gold, as the drawer test expects.
		for (String item : items)
			Device.post(SspConsts.LOVE_DO, "cmd=purchase_item&userIdx=" + me + "&item=" + item + "&price=30");
		device.signedIn(me, "pw1234");
		return me;
	}

	@Test
	public void theDrawerShowsTheGoldAndItemsAndOpensTheShop() {
		userWith("skey", "skey");
		LoveMainAct main = (LoveMainAct) device.start(new Intent(device.app, LoveMainAct.class));
		ShopItem skey = ShopItemManager.getShopItemManager(device.app).getShopItem(ShopItemManager.LoveItemType.Key, "skey");
		// Waits until the app reflects the server: 40 gold after two skeys, with a skey count of
		// 2.
		device.until(() -> ShopItemManager.getTotalGold() == 40 && skey.getItemNumber() == 2, 5000);

		// Opens the drawer by calling its click handler directly with a null view.
		main.onItemListViewClicked(null);
		// The gold of 40 must appear as its own cell in the screen text.
		assertTrue(device.screen().contains("| 40 |"));
		assertTrue(device.screen().contains(skey.getItemName() + " | " + main.getString(R.string.shop_item_count, 2)));
		main.findViewById(R.id.btn_shop).performClick();
		device.waitFor(ShopMainActivity.class, 5000);
	}

	@Test
	public void theSpyIsUsedOnceSomeoneBookmarkedMeAndShowsThem() {
		String me = userWith("spy");
		LoveMainAct main = (LoveMainAct) device.start(new Intent(device.app, LoveMainAct.class));
		ShopItem spy = ShopItemManager.getShopItemManager(device.app).getLoveItemListFromType(ShopItemManager.LoveItemType.Spy).get(0);
		device.until(() -> spy.getItemNumber() == 1, 5000);

		// Opens the spy panel; the 300 ms run lets it show before its button is pressed.
		main.findViewById(R.id.view_spyinfo).performClick();
		device.run(300);
		main.findViewById(R.id.btn_spy_button).performClick();
		device.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
		// With no one having marked me yet, the spy gives the no-user message; the count of 0
		// after the later real use shows it was not spent here.
		assertEquals(main.getString(R.string.love_spy_popup_nouser), org.robolectric.Shadows.shadowOf(
				ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		String admirer = Device.newUser("pw5678");
		// The admirer's address is set to their own id, so the profile reached at the end is
		// recognised by its region text.
		Device.loveProfile(admirer, "gender=1&address=" + admirer);
		// A mark from the admirer to me is what lets the next spy use find someone.
		Device.post(SspConsts.TALK_DO, "cmd=MARK_REGIST&id=" + admirer + "&opposite_id=" + me + "&total_depth=0");
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		main.findViewById(R.id.btn_spy_button).performClick();
		device.until(() -> ShadowAlertDialog.getLatestAlertDialog() != before, 5000);
		// The spy is spent both locally and on the server.
		assertEquals(0, spy.getItemNumber());
		assertTrue(Device.post(SspConsts.LOVE_DO, "cmd=view_item&userIdx=" + me).contains("\"spy\":0"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		LoveBookmarkActivity bookmarks = device.waitFor(LoveBookmarkActivity.class, 5000);
		GridView grid = (GridView) bookmarks.findViewById(R.id.grid_bookmark);
		device.until(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1, 5000);
		// Clicks the only grid cell the way a tap does, passing the cell view at position 0.
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		LoveDetailInfoActivity detail = device.waitFor(LoveDetailInfoActivity.class, 5000);
		device.until(() -> admirer.equals(((TextView) detail.findViewById(R.id.tv_info_region)).getText().toString()), 5000);
	}

	@Test
	public void theGridShowsWhoMatchesMyCriteriaAndTheDailyPopupShowsOnce() throws Exception {
		String me = userWith();
		// an age and a height that no other test and no earlier run gives
		long age = 1000 + System.nanoTime() % 100000, height = age + 1;
		Device.post(SspConsts.LOVE_DO, "cmd=save_search_info&userIdx=" + me + "&gender=2&ageFrom=" + age + "&ageTo=" + age
				+ "&heightFrom=" + height + "&heightTo=" + height);
		LoveMainAct main = (LoveMainAct) device.start(new Intent(device.app, LoveMainAct.class));
		// With no match yet the home shows the love_result_none toast, and the event popup is open
		// at the same time.
		device.until(() -> main.getString(R.string.love_result_none).equals(ShadowToast.getTextOfLatestToast()), 5000);
		Dialog event = ShadowDialog.getLatestDialog();
		assertTrue(event.isShowing() && event.findViewById(R.id.cb_later) != null);
		((CheckBox) event.findViewById(R.id.cb_later)).setChecked(true);
		// Checking cb_later before closing stores the choice not to show the popup again that day.
		event.findViewById(R.id.btn_close).performClick();

		String amy = Device.newUser("pw"), bob = Device.newUser("pw"), carl = Device.newUser("pw");
		// The profiles are added after the first visit, so the grid picks them up on the next
		// start.
		Device.loveProfile(amy, "height=" + height + "&age=" + age);
		Device.loveProfile(bob, "age=" + age);
		Device.loveProfile(carl, "gender=1&height=" + height + "&age=" + age);
		device.back();
		// a new process: only the stored date keeps the popup away
		java.lang.reflect.Field shown = kr.co.syviro.mobi.sospecial.SspEventDialog.class.getDeclaredField("isShowed");
		shown.setAccessible(true);
		shown.setBoolean(null, false);
		LoveMainAct again = (LoveMainAct) device.start(new Intent(device.app, LoveMainAct.class));
		device.run(500);
		// Across both starts, exactly one dialog with cb_later was shown: the one from the first
		// start.
		assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.cb_later) != null).count());
		// amy meets both criteria, bob half of them, carl is not of the gender searched
		again.findViewById(R.id.search_image7).performClick();
		device.waitFor(LoveDetailInfoActivity.class, 5000);
		// The test expects bob, the half match, in cell 7, and amy, the full match at rate 100, in
		// cell 1.
		assertEquals(bob, ((SspApplication) device.app).getSelLoveRequestInfo().getPartnerID());
		device.back();
		device.waitFor(LoveMainAct.class, 5000).findViewById(R.id.search_image1).performClick();
		device.waitFor(LoveDetailInfoActivity.class, 5000);
		assertEquals(amy, ((SspApplication) device.app).getSelLoveRequestInfo().getPartnerID());
		assertEquals(100, ((SspApplication) device.app).getSelLoveRequestInfo().getMatchRate());
	}

	@Test
	public void aLoveUserIsRewardedForTheFirstVisitOfTheDayOnly() {
		String me = userWith();
		kr.co.syviro.mobi.sospecial.manager.ConfigurationManager settings = kr.co.syviro.mobi.sospecial.manager.ConfigurationManager
				.getSettingsManager(device.app);
		// The attendance date of 0 makes this start a first visit; service is set to the 0/1 value
		// that the profile test also waits for.
		settings.setValue("service", "0/1");
		settings.setValue("attendance_date", 0);
		device.start(new Intent(device.app, LoveMainAct.class));
		String reward = device.app.getString(R.string.love_popup_attend, 5);
		device.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& reward.equals(org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()), 5000);
		// The reward of 5 on top of 100 gold gives 105.
		assertEquals(105, ShopItemManager.getTotalGold());
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();

		device.back();
		device.start(new Intent(device.app, LoveMainAct.class));
		device.run(500);
		// The second start shows no new alert, because the latest one is still the first, and the
		// server gold stays at 105.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() == first);
		assertTrue(Device.post(SspConsts.LOVE_DO, "cmd=view_item&userIdx=" + me).contains("\"gold\":105"));
	}
}
