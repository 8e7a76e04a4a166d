package kr.co.syviro.mobi.sospecial.activities.shop;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.InAppBilling;

import kr.co.syviro.mobi.sospecial.Device;
import kr.co.syviro.mobi.sospecial.R;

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

	@After
	public void unpaid() {
		InAppBilling.setPaidForTest(false);
	}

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
		ShopItemManager.setTotalGold(0);

		buy(device, list, 1);
		assertEquals(device.app.getString(R.string.shop_purchase_unpaid), ShadowToast.getTextOfLatestToast());

		InAppBilling.setPaidForTest(true);
		buy(device, list, 1);
		device.until(() -> gold.getText().toString().equals(device.app.getString(R.string.shop_gold, 30)), 5000);

		ShopItem key = ShopItemManager.getShopItemManager(device.app).getShopItem(ShopItemManager.LoveItemType.Key, "skey");
		buy(device, list, ShopItemManager.getShopItemManager(device.app).getTotalItemList().indexOf(key));
		device.until(() -> gold.getText().toString().equals(device.app.getString(R.string.shop_gold, 30 - key.getItemPrice())), 5000);
		assertEquals(1, key.getItemNumber());
	}
}
