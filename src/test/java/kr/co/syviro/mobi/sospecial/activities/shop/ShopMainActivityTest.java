/*
 * Tests the shop against the server, with the billing answer set through
 * InAppBilling.setPaidForTest and the starting gold set to zero through ShopItemManager. The first
 * test shows an unpaid gold pack adding nothing, a paid one adding 30 gold, and the gold then
 * buying a key item. The second shows a key refused at zero gold, then posts a gold buy, an item
 * buy and an item use straight to the server and checks that the history lists them newest first.
 */
package kr.co.syviro.mobi.sospecial.activities.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.InAppBilling;

import kr.co.syviro.mobi.sospecial.Device;
import kr.co.syviro.mobi.sospecial.R;
import kr.co.syviro.mobi.sospecial.SspConsts;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The shop: gold packs through Play billing, items with gold.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopMainActivityTest {

	/**
	 * The paid flag is set statically, so it is cleared after each test to keep it from reaching
	 * the next one.
	 */
	@After
	public void unpaid() {
		InAppBilling.setPaidForTest(false);
	}

	/**
	 * Builds the row's view from the adapter, clicks its buy button, then steps so the click's
	 * work runs.
	 */
	private static void buy(Device device, ListView list, int position) {
		list.getAdapter().getView(position, null, list).findViewById(R.id.btn_buy).performClick();
		device.step();
	}

	@Test
	public void anUnpaidPackBuysNothingAPaidOneBuysGoldAndGoldBuysAnItem() {
		Device device = new Device();
		String me = Device.newUser("pw1234");
		device.signedIn(me, "pw1234");
		ShopMainActivity shop = (ShopMainActivity) device.start(new Intent(device.app, ShopMainActivity.class));
		TextView gold = (TextView) shop.findViewById(R.id.tv_gold);
		ListView list = (ListView) shop.findViewById(R.id.listview);
		// Gold starts at zero so the shown total can be checked against known numbers.
		ShopItemManager.setTotalGold(0);

		// Row 1 is a pack worth 30 gold, as the check after the paid buy shows.
		buy(device, list, 1);
		assertEquals(device.app.getString(R.string.shop_purchase_unpaid), ShadowToast.getTextOfLatestToast());

		InAppBilling.setPaidForTest(true);
		buy(device, list, 1);
		device.until(() -> gold.getText().toString().equals(device.app.getString(R.string.shop_gold, 30)), 5000);

		ShopItem key = ShopItemManager.getShopItemManager(device.app).getShopItem(ShopItemManager.LoveItemType.Key, "skey");
		// The key's index in the manager's total item list is used as its list row.
		buy(device, list, ShopItemManager.getShopItemManager(device.app).getTotalItemList().indexOf(key));
		// A price of 10 would leave 20 shown.
		device.until(() -> gold.getText().toString().equals(device.app.getString(R.string.shop_gold, 30 - key.getItemPrice())), 5000);
		assertEquals(1, key.getItemNumber());
	}

	@Test
	public void shortGoldBuysNothingAndTheHistoryListsBuysAndUsesNewestFirst() {
		Device device = new Device();
		String me = Device.newUser("pw1234");
		device.signedIn(me, "pw1234");
		ShopMainActivity shop = (ShopMainActivity) device.start(new Intent(device.app, ShopMainActivity.class));
		ListView list = (ListView) shop.findViewById(R.id.listview);
		ShopItemManager.setTotalGold(0);
		ShopItem key = ShopItemManager.getShopItemManager(device.app).getShopItem(ShopItemManager.LoveItemType.Key, "skey");
		buy(device, list, ShopItemManager.getShopItemManager(device.app).getTotalItemList().indexOf(key));
		// With zero gold the key is refused before anything is bought.
		assertEquals(device.app.getString(R.string.shop_not_enough_gold), ShadowToast.getTextOfLatestToast());

		Device.post(SspConsts.LOVE_DO, "cmd=purchase_gold&userIdx=" + me + "&sku=30gold");
		Device.post(SspConsts.LOVE_DO, "cmd=purchase_item&userIdx=" + me + "&item=skey&price=10");
		Device.post(SspConsts.LOVE_DO, "cmd=use_item&userIdx=" + me + "&item=skey&used=connect");
		shop.findViewById(R.id.btn_history).performClick();
		ShopHistoryActivity history = device.waitFor(ShopHistoryActivity.class, 5000);
		ListView rows = (ListView) history.findViewById(R.id.listview);
		device.until(() -> rows.getAdapter() != null, 5000);
		assertEquals(4, rows.getAdapter().getCount());
		String screen = device.screen();
		// The item use (-1) must come before its buy (+1), and both before the 30 gold.
		assertTrue(screen, screen.matches(".*skey \\| -1 \\|.*skey \\| \\+1 \\|.*gold \\| \\+30.*"));
	}
}
