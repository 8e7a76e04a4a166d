/*
 * Calls SspTools' static helpers directly, using stamps built from the current time and fixed
 * strings; no activity is started.
 */
package kr.co.syviro.mobi.sospecial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules of the stamps the database keeps, and of the markers that message texts start with.
 */
@RunWith(RobolectricTestRunner.class)
public class SspToolsTest {

	/**
	 * One hour in milliseconds: 3600000.
	 */
	private static final long HOUR = 60 * 60 * 1000L;

	@Test
	public void stampsAreFourteenDigitLocalTimesThatTheRoomListShowsByAge() {
		Date now = new Date();
		String stamp = SspTools.convertDateToString(now);
		assertTrue(stamp.matches("\\d{14}"));
		// Compared in whole seconds because a 14-digit stamp drops the milliseconds.
		assertEquals(now.getTime() / 1000, SspTools.toDate(stamp).getTime() / 1000);
		assertNull(SspTools.toDate(""));
		assertNull(SspTools.toDate("2026-12-12"));

		// a room without messages has no time
		assertEquals("", SspTools.compareDateTime(""));
		// A stamp from today shows as a time of day. An older one, such as "20010203040506", shows
		// as its date "2001.02.03".
		assertEquals(SspTools.hourDateString(now), SspTools.compareDateTime(stamp));
		assertEquals("2001.02.03", SspTools.compareDateTime("20010203040506"));

		// One hour old counts as new and 48 hours old does not; a four-digit stamp that cannot be
		// parsed is not new.
		assertTrue(SspTools.isNewAdded(SspTools.convertDateToString(new Date(now.getTime() - HOUR))));
		assertFalse(SspTools.isNewAdded(SspTools.convertDateToString(new Date(now.getTime() - 48 * HOUR))));
		assertFalse(SspTools.isNewAdded("8888"));
	}

	@Test
	public void aMessageTypeIsTheMarkerTheTextStartsWith() {
		assertEquals("__REQUEST__", SspTools.getMessageType("__REQUEST__please pass it on"));
		assertEquals("__SUCCESS__", SspTools.getMessageType("__SUCCESS__"));
		// A marker counts only at the very start of the text.
		assertEquals("", SspTools.getMessageType("see __DATE__ later"));
		assertEquals("", SspTools.getMessageType(null));
	}
}
