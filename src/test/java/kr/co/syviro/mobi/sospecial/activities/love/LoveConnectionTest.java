/*
 * Plays a three-user chain against the servers: me, a shared friend and Amy, all set up by
 * chain(). Steps taken on other phones are posted straight to the server (tosses, purchases,
 * missions). The step under test is driven through the activities after device.signedIn switches
 * the signed-in user. Results are read back from the server's JSON replies, from the pushes
 * printed per token and from the local shop item counts. requests() and answerFromProfile() are
 * the shared ways into the sent and received lists and into Amy's answer on my profile.
 */
package kr.co.syviro.mobi.sospecial.activities.love;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
import kr.co.syviro.mobi.sospecial.holder.LoveRequestInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * A connection request passed along a chain of friends: each step by the user whose turn it is.
 */
@RunWith(RobolectricTestRunner.class)
public class LoveConnectionTest {

	private final Device device = new Device();
	/**
	 * Field initialisers create three new accounts for each test, so requests from other tests
	 * never share these ids.
	 */
	private final String me = Device.newUser("pw1234"), friend = Device.newUser("pw2"), amy = Device.newUser("pw3");

	/** Me, a friend of mine, and Amy, a friend of theirs; each signed in on a phone the server knows. */
	private void chain() {
		// Me and Amy both become friends of the same friend, which gives a path of depth 2 from me
		// to Amy. Each then logs in with token tok-<id>, the token the GCM lines are read by.
		Device.post(SspConsts.TALK_DO, "cmd=friend_regist&id=" + me + "&friend_id=" + friend);
		Device.post(SspConsts.TALK_DO, "cmd=friend_regist&id=" + amy + "&friend_id=" + friend);
		Device.loveProfile(amy, "age=27");
		for (String[] user : new String[][] { { me, "pw1234" }, { friend, "pw2" }, { amy, "pw3" } })
			Device.post(SspConsts.LOVE_DO, "cmd=login&userIdx=" + user[0] + "&password=" + user[1] + "&deviceToken=tok-" + user[0] + "&deviceId=p");
	}

	private void okTo(String message) {
		// Waits for a showing alert with exactly this message, then confirms it; any other alert
		// in between keeps the wait going until its limit.
		device.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& message.equals(org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()), 5000);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		device.step();
	}

	@Test
	public void aRequestGoesThroughAChosenFriendWithAGiftAndShowsAmongMine() {
		chain();
		// 100 gold buys one dkey and one diamond at 30 each; both counts are expected to be 0 once
		// the request is sent.
		Device.post(SspConsts.LOVE_DO, "cmd=purchase_gold&userIdx=" + me + "&sku=100gold");
		Device.post(SspConsts.LOVE_DO, "cmd=purchase_item&userIdx=" + me + "&item=dkey&price=30");
		Device.post(SspConsts.LOVE_DO, "cmd=purchase_item&userIdx=" + me + "&item=diamond&price=30");
		device.signedIn(me, "pw1234");
		device.start(new Intent(device.app, LoveMainAct.class));
		// Waits until the local shop shows the one dkey bought on the server.
		device.until(() -> ShopItemManager.getShopItemManager(device.app).getShopItem(ShopItemManager.LoveItemType.Key, "dkey").getItemNumber() == 1, 5000);

		// Amy's profile, as the love home opens it, and connect with the key
		((SspApplication) device.app).setSelLoveRequestInfo(new LoveRequestInfo(0, 2, 100, 0, me, amy));
		// Starts the profile for Amy's request info, with extras naming LoveMainAct as the caller.
		LoveDetailInfoActivity detail = (LoveDetailInfoActivity) device.start(new Intent(device.app, LoveDetailInfoActivity.class)
				.putExtra("FROM", LoveMainAct.class.getName()).putExtra("PICURL", "").putExtra("markEnable", "y"));
		device.until(() -> detail.findViewById(103) != null, 5000);
		detail.findViewById(103).performClick();
		// The item dialog is recognised by its lv_content list. Choosing the child at index 2 and
		// pressing OK leads on to the friend chooser.
		device.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.lv_content) != null, 5000);
		Dialog keys = ShadowDialog.getLatestDialog();
		((LinearLayout) keys.findViewById(R.id.lv_content)).getChildAt(2).performClick();
		keys.findViewById(R.id.btn_ok).performClick();

		LoveConnFrndsActivity choose = device.waitFor(LoveConnFrndsActivity.class, 5000);
		device.until(() -> choose.findViewById(R.id.btn_connect_connect) != null, 5000);
		choose.findViewById(R.id.btn_connect_connect).performClick();
		device.run(600);
		LoveConnRequestActivity request = device.waitFor(LoveConnRequestActivity.class, 5000);
		// The chooser's connect leads to a request addressed to the shared friend, the only path
		// to Amy.
		assertEquals(friend, request.getIntent().getStringExtra("FRIENDID"));
		((LinearLayout) request.findViewById(R.id.lv_mission_items)).getChildAt(0).performClick();
		request.findViewById(R.id.btn_sendMessage).performClick();
		// The first alert confirms the sending, and okTo then waits for the dialog_receive_toss1
		// message and confirms it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		okTo(device.app.getString(R.string.dialog_receive_toss1));

		LoveConnectionTabAct mine = device.waitFor(LoveConnectionTabAct.class, 5000);
		ListView sent = (ListView) mine.findViewById(R.id.request_list);
		device.until(() -> sent.getAdapter() != null && sent.getAdapter().getCount() > 0, 5000);
		// The server must show the progress from me to Amy with the friend as node1, and a push to
		// the friend from me. It must also record the diamond as the mission's item and leave none
		// of either item.
		String requests = Device.post(SspConsts.TALK_DO, "cmd=REQUEST_LOVE_SEND_INFO&id=" + me);
		assertTrue(requests, requests.contains("\"PROGRESS_LIST\":[{\"start_id\":\"" + me + "\",\"end_id\":\"" + amy + "\""));
		assertTrue(requests.contains("\"node1\":{\"id\":\"" + friend + "\""));
		assertTrue(Device.printed("GCM to tok-" + friend).contains("sender=" + me));
		assertTrue(Device.post(SspConsts.TALK_DO, "cmd=RETRIEVE_MISSION&start_id=" + me + "&end_id=" + amy + "&depth1_id=" + friend)
				.contains("\"usedItem\":\"diamond\""));
		String items = Device.post(SspConsts.LOVE_DO, "cmd=view_item&userIdx=" + me);
		assertTrue(items, items.contains("\"dkey\":0") && items.contains("\"diamond\":0"));
	}

	/** A step that a user took on their own phone: passing the request from me to Amy on. */
	private void toss(String user, int at, String next) {
		// total_depth is 2 for the path me, friend, Amy. progress_depth is the hop being taken: 0
		// from me to the friend, 1 from the friend to Amy.
		Device.post(SspConsts.TALK_DO, "cmd=CONNECTION_TOSS&start_id=" + me + "&end_id=" + amy + "&total_depth=2&progress_depth=" + at
				+ "&user_id=" + user + "&selected_id=" + next);
	}

	/** Opens the requests of the signed-in user on the tab (0 sent, 1 received) and waits for the list. */
	private ListView requests(String user, String password, int tab) {
		device.signedIn(user, password);
		LoveConnectionTabAct screen = (LoveConnectionTabAct) device.start(new Intent(device.app, LoveConnectionTabAct.class).putExtra("type", tab));
		ListView list = (ListView) screen.findViewById(R.id.request_list);
		// Waits for at least one row, so callers can click row 0.
		device.until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 5000);
		return list;
	}

	/** Amy opens the request she received, looks at my profile and answers it there with the button, confirmed. */
	private LoveDetailInfoActivity answerFromProfile(int button) {
		ListView received = requests(amy, "pw3", 1);
		// Amy's first received request leads through view 103 on LoveSelectRequestActivity to my
		// profile. There the given button is pressed and its confirmation accepted.
		received.performItemClick(received.getChildAt(0), 0, 0);
		device.waitFor(LoveSelectRequestActivity.class, 5000).findViewById(103).performClick();
		LoveDetailInfoActivity profile = device.waitFor(LoveDetailInfoActivity.class, 5000);
		device.until(() -> profile.findViewById(button) != null, 5000);
		profile.findViewById(button).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return profile;
	}

	@Test
	public void inEditModeMySentRequestIsDeletedAndAReceivedOneIgnored() {
		chain();
		// Tossing to the friend puts the request among my sent ones. In edit mode a click on it
		// deletes it, shown when the server's sent info no longer names Amy.
		toss(me, 0, friend);
		ListView sent = requests(me, "pw1234", 0);
		device.current().findViewById(R.id.btn_edit).performClick();
		sent.performItemClick(sent.getChildAt(0), 0, 0);
		device.until(() -> !Device.post(SspConsts.TALK_DO, "cmd=REQUEST_LOVE_SEND_INFO&id=" + me).contains(amy), 5000);

		// The request is created again so the friend has one to ignore. Ignoring it removes it
		// from the friend's received info but leaves it in my sent info.
		toss(me, 0, friend);
		ListView received = requests(friend, "pw2", 1);
		device.current().findViewById(R.id.btn_edit).performClick();
		received.performItemClick(received.getChildAt(0), 0, 0);
		device.until(() -> !Device.post(SspConsts.TALK_DO, "cmd=REQUEST_LOVE_RECEIVE_INFO&id=" + friend).contains(amy), 5000);
		assertTrue(Device.post(SspConsts.TALK_DO, "cmd=REQUEST_LOVE_SEND_INFO&id=" + me).contains(amy));
	}

	@Test
	public void theRequestIsPassedOnAndAcceptedAndTheTwoTalk() {
		chain();
		toss(me, 0, friend);
		Device.post(SspConsts.LOVE_DO, "cmd=purchase_gold&userIdx=" + me + "&sku=100gold");
		Device.post(SspConsts.LOVE_DO, "cmd=purchase_item&userIdx=" + me + "&item=diamond&price=30");
		// A diamond mission is registered for the request, which the friend's screen shows as
		// Diamond Mission Cube.
		Device.post(SspConsts.TALK_DO, "cmd=REGIST_MISSION&user_id=" + me + "&used_item=diamond&start_id=" + me + "&end_id=" + amy);

		// the friend passes it on to Amy, with the gift shown
		ListView received = requests(friend, "pw2", 1);
		received.performItemClick(received.getChildAt(0), 0, 0);
		LoveSelectRequestActivity select = device.waitFor(LoveSelectRequestActivity.class, 5000);
		device.until(() -> device.screen().contains("Diamond Mission Cube"), 5000);
		// View 101 on the friend's request screen opens a request addressed to Amy, the next hop.
		select.findViewById(101).performClick();
		LoveConnRequestActivity pass = device.waitFor(LoveConnRequestActivity.class, 5000);
		assertEquals(amy, pass.getIntent().getStringExtra("FRIENDID"));
		pass.findViewById(R.id.btn_sendMessage).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		okTo(device.app.getString(R.string.dialog_receive_toss1));
		assertTrue(Device.printed("GCM to tok-" + amy).contains("sender=" + friend));

		// Amy accepts from my profile, and talks
		device.signedIn(amy, "pw3");
		device.launch();
		device.waitFor(kr.co.syviro.mobi.sospecial.activities.talk.TalkMainAct.class, 20000);
		// Answering with 101 moves the request into my ACCESSED_LIST and shows view 100 on the
		// profile. Clicking that opens a chat room and a push to my token from Amy.
		LoveDetailInfoActivity profile = answerFromProfile(101);
		device.until(() -> profile.findViewById(100) != null, 5000);
		assertTrue(Device.post(SspConsts.TALK_DO, "cmd=REQUEST_LOVE_SEND_INFO&id=" + me).contains("\"ACCESSED_LIST\":[{"));
		profile.findViewById(100).performClick();
		device.waitFor(kr.co.syviro.mobi.sospecial.activities.talk.TalkChatRoomActivity.class, 10000);
		device.until(() -> Device.printed("GCM to tok-" + me).contains("sender=" + amy), 5000);
	}

	@Test
	public void aDenyFromTheProfileOpensMyReceivedRequests() {
		chain();
		toss(me, 0, friend);
		toss(friend, 1, amy);
		// Both hops are posted, so Amy holds the request. Answering with 102 lands on the received
		// tab of LoveConnectionTabAct and puts the request into my DENIDED_LIST.
		answerFromProfile(102);
		LoveConnectionTabAct tab = device.waitFor(LoveConnectionTabAct.class, 5000);
		assertTrue(tab.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof LoveReceiveRequestFragment);
		assertTrue(Device.post(SspConsts.TALK_DO, "cmd=REQUEST_LOVE_SEND_INFO&id=" + me).contains("\"DENIDED_LIST\":[{"));
	}

	@Test
	public void aCubeAddsTimeAndADenyEndsTheRequestWhosePathIsThenGone() {
		chain();
		toss(me, 0, friend);
		Device.post(SspConsts.LOVE_DO, "cmd=purchase_gold&userIdx=" + me + "&sku=10gold");
		// 10 gold buys one cube1 at 5, and its local count must reach 1 before the sent list is
		// opened.
		Device.post(SspConsts.LOVE_DO, "cmd=purchase_item&userIdx=" + me + "&item=cube1&price=5");
		String time = "cmd=RETRIEVE_REMAIN_TIME&start_id=" + me + "&end_id=" + amy + "&depth1_id=" + friend;
		device.signedIn(me, "pw1234");
		device.start(new Intent(device.app, LoveMainAct.class));
		device.until(() -> ShopItemManager.getShopItemManager(device.app).getShopItem(ShopItemManager.LoveItemType.Cube, "cube1").getItemNumber() == 1, 5000);

		ListView sent = requests(me, "pw1234", 0);
		sent.performItemClick(sent.getChildAt(0), 0, 0);
		LoveSelectRequestActivity select = device.waitFor(LoveSelectRequestActivity.class, 5000);
		// The remaining time is shown with " : ", which marks the request screen as loaded.
		device.until(() -> device.screen().contains(" : "), 5000);
		select.findViewById(R.id.btn_count_shopbtn).performClick();
		device.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.lv_content) != null, 5000);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		kr.co.syviro.mobi.sospecial.activities.shop.ShopItem cube = ShopItemManager.getShopItemManager(device.app)
				.getShopItem(ShopItemManager.LoveItemType.Cube, "cube1");
		// Using the cube is confirmed with shop_item_used naming it. The server's remaining time,
		// stripped to digits, must then exceed 3*24*3600*1000 = 259200000 ms, and the cube count
		// drops to 0 both locally and on the server.
		okTo(device.app.getString(R.string.shop_item_used, cube.getItemName()));
		String left = Device.post(SspConsts.TALK_DO, time).replaceAll("\\D", "");
		assertTrue(left, Long.parseLong(left) > 3 * 24 * 3600 * 1000L);
		assertEquals(0, cube.getItemNumber());
		assertTrue(Device.post(SspConsts.LOVE_DO, "cmd=view_item&userIdx=" + me).contains("\"cube1\":0"));

		ListView received = requests(friend, "pw2", 1);
		received.performItemClick(received.getChildAt(0), 0, 0);
		// The friend denies with view 104 and a confirmation, which puts the request into my
		// DENIDED_LIST.
		device.waitFor(LoveSelectRequestActivity.class, 5000).findViewById(104).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		device.waitFor(LoveConnectionTabAct.class, 5000);
		assertTrue(Device.post(SspConsts.TALK_DO, "cmd=REQUEST_LOVE_SEND_INFO&id=" + me).contains("\"DENIDED_LIST\":[{"));

		// the denied request's path no longer exists
		sent = requests(me, "pw1234", 0);
		// Opening the denied request again must bring the love_connection_canceled alert.
		sent.performItemClick(sent.getChildAt(0), 0, 0);
		device.waitFor(LoveSelectRequestActivity.class, 5000);
		okTo(device.app.getString(R.string.love_connection_canceled));
	}
}
