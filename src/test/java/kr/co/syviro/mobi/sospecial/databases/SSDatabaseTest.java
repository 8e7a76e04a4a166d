/*
 * Tests SSDatabase's room bookkeeping on a fresh database for each test. The covered cases are a
 * room created by an incoming message, with its unread count cleared by updateLastchecked; a
 * one-to-one room moved to a new room ID; the deletion of a moved room; and group rooms, which are
 * not one-to-one rooms.
 */
package kr.co.syviro.mobi.sospecial.databases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SSDatabaseTest {
	private SSDatabase db;

	@Before
	public void open() {
		// the connections are static and opened once a process; each test has its own files
		Database.database = null;
		db = new SSDatabase(RuntimeEnvironment.getApplication());
	}

	@Test
	public void aMessageForAnUnknownRoomOpensAOneToOneRoomAndCountsUnreadUntilChecked() {
		db.insertMessage("r1", "bob", "hi", "n", "20261212100000");
		db.insertMessage("r1", "bob", "there", "n", "20261212100100");

		List<Map<String, String>> rooms = db.historyList();
		// Two messages for an unknown room make one room, named after the sender, with the later
		// message as its last and both unread.
		assertEquals(1, rooms.size());
		assertEquals("bob", rooms.get(0).get("roomname"));
		assertEquals("there", rooms.get(0).get("message"));
		assertEquals("2", rooms.get(0).get("unread"));
		assertEquals(2, db.getUnreadMessageCount());

		db.updateLastchecked("r1");
		assertEquals(0, db.getUnreadMessageCount());
	}

	@Test
	public void aOneToOneRoomIsMovedToTheNewRoomIdInsteadOfDoubled() {
		db.insertMessage("old", "bob", "hi", "n", "20261212100000");
		// initChat with a single member moves bob's existing room and its message to "new", so the
		// list still has one room.
		db.initChat("new", "bob", Collections.singleton("bob"));

		assertEquals("new", db.findSingleRoomName("bob"));
		assertEquals(1, db.historyCount("new"));
		assertEquals(1, db.historyList().size());
	}

	@Test
	public void aRoomWithoutMessagesIsMovedAndDeletedToo() {
		db.initChat("old", "bob", Collections.singleton("bob"));
		// A room with no messages is moved the same way; after deleteRoom, bob has no one-to-one
		// room and "new" has no members.
		db.initChat("new", "bob", Collections.singleton("bob"));
		assertEquals("new", db.findSingleRoomName("bob"));

		db.deleteRoom("new");
		assertNull(db.findSingleRoomName("bob"));
		assertEquals(0, db.chatUserCount("new"));
	}

	@Test
	public void groupRoomsAreNotFoundAsOneToOneRooms() {
		// With two members the room counts as a group, so findSingleRoomName does not return it
		// for bob.
		db.initChat("g1", "group", new HashSet<String>(java.util.Arrays.asList("bob", "carol")));
		assertNull(db.findSingleRoomName("bob"));
		assertEquals(2, db.chatUserCount("g1"));
	}
}
