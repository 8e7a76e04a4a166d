/*
 * Drives the partner profile screen against the server through Device. meAndPartner creates a
 * signed-in user with 100 gold and a partner linked to them through a shared friend. open then
 * puts the selected request on the application and starts the screen, so it must run after
 * meAndPartner. The first test checks the shown fields, the recorded view, the image viewer, and
 * the maybe dialog that returns to the love home and stores a mark. The second checks that
 * connecting without a key leads to the shop, and that with a bought key it opens the chain
 * screen.
 */
package kr.co.syviro.mobi.sospecial.activities.love;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.ListView;

import kr.co.syviro.mobi.sospecial.Device;
import kr.co.syviro.mobi.sospecial.R;
import kr.co.syviro.mobi.sospecial.SspApplication;
import kr.co.syviro.mobi.sospecial.SspConsts;
import kr.co.syviro.mobi.sospecial.activities.shop.ShopItemManager;
import kr.co.syviro.mobi.sospecial.activities.shop.ShopMainActivity;
import kr.co.syviro.mobi.sospecial.holder.LoveRequestInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * A person's profile from the love home: the profile, the chain that allows a connection, views,
 * "maybe", and connecting with a key item.
 */
@RunWith(RobolectricTestRunner.class)
public class LoveDetailInfoActivityTest {

	/**
	 * View ids of the connect and like buttons, which are looked up with findViewById rather than
	 * from R; open waits on the connect id to know the screen is built.
	 */
	private static final int ID_CONNECT = 103, ID_LIKE = 104;
	private final Device device = new Device();

	/** Me, signed in with 100 gold, and a partner two friendships away. */
	private String[] meAndPartner() {
		// Both me and amy register the same friend, which gives the two-step chain; me alone gets
		// the password that is signed in below.
		String me = Device.newUser("pw1234"), friend = Device.newUser("pw"), amy = Device.newUser("pw");
		// Gold is bought on the server before sign-in, so the app reads 100 gold when it loads the
		// items.
		Device.post(SspConsts.LOVE_DO, "cmd=purchase_gold&userIdx=" + me + "&sku=100gold");
		Device.post(SspConsts.TALK_DO, "cmd=friend_regist&id=" + me + "&friend_id=" + friend);
		Device.post(SspConsts.TALK_DO, "cmd=friend_regist&id=" + amy + "&friend_id=" + friend);
		// Only the partner gets a love profile; age 27 and job index 2 are what the first test
		// reads back on screen.
		Device.loveProfile(amy, "age=27&job=2");
		device.signedIn(me, "pw1234");
		return new String[] { me, amy };
	}

	/** Opens the partner's profile as a tap on the love home's grid does. */
	private LoveDetailInfoActivity open(String me, String partner) {
		((SspApplication) device.app).setSelLoveRequestInfo(new LoveRequestInfo(0, 2, 100, 0, me, partner));
		// The extras copy what a grid tap sends: FROM names the love home, with an empty picture
		// url and markEnable set to y.
		Intent intent = new Intent(device.app, LoveDetailInfoActivity.class).putExtra("FROM", LoveMainAct.class.getName())
				.putExtra("PICURL", "").putExtra("markEnable", "y");
		LoveDetailInfoActivity detail = (LoveDetailInfoActivity) device.start(intent);
		// Waits up to 5000 ms for the connect button, so callers can click it at once.
		device.until(() -> detail.findViewById(ID_CONNECT) != null, 5000);
		return detail;
	}

	@Test
	public void theProfileShowsWithTheChainCountsTheViewAndTakesAMaybe() {
		String[] ids = meAndPartner();
		// The two uploads are what the image viewer below is expected to receive as two urls.
		Device.upload("save_profile", ids[1]);
		Device.upload("save_profile_add", ids[1]);
		// The love home is started first and kept, so the like flow can be checked to return to
		// this same instance.
		LoveMainAct main = (LoveMainAct) device.start(new Intent(device.app, LoveMainAct.class));
		open(ids[0], ids[1]);
		// The job text is entry 2 of love_info_job, matching job=2; the age and 100% Match follow
		// from age=27 and the rate 100 passed in open.
		device.until(() -> device.screen().contains(device.app.getResources().getStringArray(R.array.love_info_job)[2]), 5000);
		assertTrue(device.screen().contains("27"));
		assertTrue(device.screen().contains("100% Match"));
		// Only visited_count is checked: opening the profile once must have counted one view on
		// the server.
		assertTrue(Device.post(SspConsts.TALK_DO, "cmd=FIND_RELATION&start_id=x&end_id=" + ids[1]).contains("\"visited_count\":1"));
		device.current().findViewById(R.id.iv_profile1).performClick();
		assertEquals(2, device.waitFor(LoveProfileImageActivity.class, 5000).getIntent().getStringArrayListExtra("imageurls").size());
		device.back();

		// The latest alert is kept so that the wait below can tell a new dialog from one left by
		// an earlier step.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		device.current().findViewById(ID_LIKE).performClick();
		device.until(() -> ShadowAlertDialog.getLatestAlertDialog() != before, 5000);
		assertEquals(device.app.getString(R.string.dialog_receive_like), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// the love home below comes back, so that a tap on another person opens a new profile
		assertSame(main, device.waitFor(LoveMainAct.class, 5000));
		// MARK_RETRIEVE for the partner lists me, so accepting the maybe stored a mark from me to
		// her.
		assertTrue(Device.post(SspConsts.TALK_DO, "cmd=MARK_RETRIEVE&id=" + ids[1]).contains(ids[0]));
	}

	/**
	 * Clicks connect and waits until the newest dialog holds the lv_content list, then returns
	 * that key choice dialog; it is used both before and after a key is bought.
	 */
	private Dialog connect() {
		device.current().findViewById(ID_CONNECT).performClick();
		device.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.lv_content) != null, 5000);
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void connectingAsksForAKeyOffersTheShopWithoutOneAndOpensTheChainWithIt() {
		String[] ids = meAndPartner();
		device.start(new Intent(device.app, LoveMainAct.class));
		// Waiting for 100 gold makes sure the love home has loaded the items before the profile
		// opens, so the connect dialog sees no key yet.
		device.until(() -> ShopItemManager.getTotalGold() == 100, 5000);
		open(ids[0], ids[1]);

		// With no key, OK brings an alert whose positive button opens the shop.
		connect().findViewById(R.id.btn_ok).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShopMainActivity shop = device.waitFor(ShopMainActivity.class, 5000);
		ListView list = (ListView) shop.findViewById(R.id.listview);
		// The test takes the shop row index to be dkey's index in getTotalItemList, so the adapter
		// rows are expected in that order.
		int dkey = ShopItemManager.getShopItemManager(device.app).getTotalItemList()
				.indexOf(ShopItemManager.getShopItemManager(device.app).getShopItem(ShopItemManager.LoveItemType.Key, "dkey"));
		list.getAdapter().getView(dkey, null, list).findViewById(R.id.btn_buy).performClick();
		// The purchase is complete once the local dkey count reaches 1; back then returns to the
		// profile.
		device.until(() -> ShopItemManager.getShopItemManager(device.app).getShopItem(ShopItemManager.LoveItemType.Key, "dkey").getItemNumber() == 1, 5000);
		device.back();

		// Reopened after the purchase, the dialog lists keys; child 2 of lv_content is taken as
		// dkey, which the itemType extra checked last confirms.
		Dialog keys = connect();
		((LinearLayout) keys.findViewById(R.id.lv_content)).getChildAt(2).performClick();
		keys.findViewById(R.id.btn_ok).performClick();
		assertEquals("dkey", device.waitFor(LoveConnFrndsActivity.class, 5000).getIntent().getStringExtra("itemType"));
	}
}
