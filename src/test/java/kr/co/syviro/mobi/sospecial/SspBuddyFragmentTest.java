/*
 * Fills the local friend table through FriendHelper, signs a fresh user in and opens the friends
 * panel from TalkMainAct, then reads or clicks the rows of its ListView. rows() flattens the
 * adapter into a "name|name|" string so a whole grouping can be compared at once. popup() clicks a
 * named row and hands back the dialog it opened. Every test must add a friend named Carol, because
 * openPanel waits for that name on screen.
 */
package kr.co.syviro.mobi.sospecial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import kr.co.syviro.mobi.sospecial.activities.talk.TalkChatRoomActivity;
import kr.co.syviro.mobi.sospecial.activities.talk.TalkMainAct;
import kr.co.syviro.mobi.sospecial.activities.talk.TalkShareImageActivity;
import kr.co.syviro.mobi.sospecial.databases.FriendHelper;
import kr.co.syviro.mobi.sospecial.holder.TalkBuddy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The friends panel: its sections, the search by letters and Hangul initial sounds, and a friend's popup.
 */
@RunWith(RobolectricTestRunner.class)
public class SspBuddyFragmentTest {

	private final Device device = new Device();

	/**
	 * Builds a friend with the given favourite state and last date; picurl becomes id + ".jpg",
	 * which the picture test expects to be passed on as IMAGE_URL.
	 */
	private void friend(String id, String name, String cellno, String favorite, String lastdate) {
		TalkBuddy buddy = new TalkBuddy(id, name, cellno);
		buddy.favorite = favorite;
		buddy.service = "0";
		buddy.lastdate = lastdate;
		buddy.picurl = id + ".jpg";
		FriendHelper.getFriendHelper(device.app).addOrUpdate(buddy);
	}

	/**
	 * Finds the first row whose username equals name, clicks it with a freshly built view and
	 * returns the latest dialog. A name missing from the list fails the test and prints the
	 * screen.
	 */
	private Dialog popup(String name) {
		ListView list = (ListView) device.current().findViewById(R.id.listview_buddyList);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (name.equals(((TalkBuddy) list.getAdapter().getItem(i)).username)) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				return ShadowDialog.getLatestDialog();
			}
		throw new AssertionError(name + " is not in the list: " + device.screen());
	}

	/** The list's rows: section headers and friends' names. */
	private String rows() {
		ListView list = (ListView) device.current().findViewById(R.id.listview_buddyList);
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.append(((TalkBuddy) list.getAdapter().getItem(i)).username.trim()).append('|');
		return rows.toString();
	}

	private SspBuddyAct openPanel() {
		// Signs in and launches only when the talk home is not already showing, so a second call
		// after back reuses the same session.
		if (!(device.current() instanceof TalkMainAct)) {
			device.signedIn(Device.newUser("pw1234"), "pw1234");
			device.launch();
			device.waitFor(TalkMainAct.class, 20000);
		}
		device.current().findViewById(R.id.btn_showBuddy).performClick();
		SspBuddyAct panel = device.waitFor(SspBuddyAct.class, 5000);
		device.until(() -> device.screen().contains("Carol"), 5000);
		return panel;
	}

	@Test
	public void theFriendsAreGroupedAndFoundByLettersAndInitialSounds() {
		friend("carol", "Carol", "0101234", TalkBuddy.FAVORITE, "20200101000000");
		friend("min", "\ubbfc", "0105678", TalkBuddy.NORMAL, "20200101000000");
		friend("erin", "Erin", "0103333", TalkBuddy.NORMAL, SspTools.convertDateToString(new java.util.Date()));
		// another friend of the same name
		friend("carol2", "Carol", "0109999", TalkBuddy.NORMAL, "20200101000000");
		SspBuddyAct panel = openPanel();
		// Carol, a favourite, is listed under the favourites header and again under her initial.
		// Erin, dated now, appears under New friends and under e. Both Carols sit under c, and the
		// Hangul name under its initial sound.
		assertEquals("\u2605|Carol|New friends|Erin|c|Carol|Carol|e|Erin|\u3141|\ubbfc|", rows());

		EditText search = (EditText) panel.findViewById(R.id.search_friend);
		search.setText("\u3141");
		device.step();
		// Typing the initial sound alone keeps only the Hangul name's section.
		assertEquals("\u3141|\ubbfc|", rows());
		search.setText("ca");
		device.step();
		// A letter search keeps the favourites section and files the matches under the header "C".
		assertEquals("\u2605|Carol|C|Carol|Carol|", rows());
	}

	@Test
	public void aFriendsPopupTogglesTheFavouriteDialsChatsAndShowsThePicture() {
		friend("carol", "Carol", "0101234", TalkBuddy.FAVORITE, "20200101000000");
		// Dave's number carries the __NOT_ALLOWED__ marker, so his popup's call button gets no
		// listener.
		friend("dave", "Dave", "__NOT_ALLOWED__0109", TalkBuddy.NORMAL, "20200101000000");
		openPanel();

		((CheckBox) popup("Dave").findViewById(R.id.favorite_chk)).performClick();
		assertEquals(TalkBuddy.FAVORITE, FriendHelper.getFriendHelper(device.app).getFavorite("dave"));
		assertFalse(popup("Dave").findViewById(R.id.btn_popup_call).hasOnClickListeners());

		popup("Carol").findViewById(R.id.btn_popup_call).performClick();
		device.step();
		assertEquals("tel:0101234", device.toOtherApps.get(0).getDataString());
		popup("Carol").findViewById(R.id.img_profilepopup).performClick();
		assertEquals("carol.jpg", device.waitFor(TalkShareImageActivity.class, 5000).getIntent().getStringExtra("IMAGE_URL"));
		device.back();
		openPanel();
		popup("Carol").findViewById(R.id.btn_popup_chat).performClick();
		assertEquals("carol", device.waitFor(TalkChatRoomActivity.class, 5000).getIntent().getStringExtra("userid"));
	}
}
