/*
 * Checks Hangul's static helpers: initial-consonant extraction, the syllable and bare-consonant
 * tests, and matchString used in friend search.
 */
package kr.co.syviro.mobi.sospecial.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Friend search: a bare initial consonant stands for any syllable that starts with it.
 */
public class HangulTest {

	@Test
	public void initialConsonantsMatchTheSyllablesTheyStart() {
		assertEquals('ㅎ', Hangul.getInitialSound('한'));
		assertEquals('ㄲ', Hangul.getInitialSound('꿈'));
		// A character that is not a Hangul syllable comes back unchanged.
		assertEquals('a', Hangul.getInitialSound('a'));
		assertTrue(Hangul.isHangul('가') && Hangul.isHangul('힣') && !Hangul.isHangul('ㄱ'));
		assertTrue(Hangul.isInitialSound('ㄱ') && !Hangul.isInitialSound('가'));

		// A bare consonant matches any syllable it starts, a full syllable matches only itself,
		// Latin letters match regardless of case, and a pattern longer than the text never
		// matches.
		assertTrue(Hangul.matchString("한국사람", "ㄱㅅ"));
		assertTrue(Hangul.matchString("한국사람", "국ㅅ"));
		assertFalse(Hangul.matchString("한국사람", "ㄱㄴ"));
		assertTrue(Hangul.matchString("Alice", "LIC"));
		assertFalse(Hangul.matchString("Al", "Alice"));
	}
}
