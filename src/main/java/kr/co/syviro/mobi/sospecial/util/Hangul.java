package kr.co.syviro.mobi.sospecial.util;

/**
 * Hangul syllables and their initial consonants, for friend search by initial sounds: "ㅎㄱ"
 * finds "한국".
 */
public class Hangul {

	private static final char FIRST_SYLLABLE = 0xAC00;
	private static final char LAST_SYLLABLE = 0xD7A3;
	// syllables are laid out initial-major: 21 vowels x 28 finals per initial consonant
	private static final int SYLLABLES_PER_INITIAL = 21 * 28;
	private static final char[] INITIAL_SOUNDS = { 'ㄱ', 'ㄲ', 'ㄴ', 'ㄷ', 'ㄸ', 'ㄹ', 'ㅁ', 'ㅂ', 'ㅃ', 'ㅅ',
			'ㅆ', 'ㅇ', 'ㅈ', 'ㅉ', 'ㅊ', 'ㅋ', 'ㅌ', 'ㅍ', 'ㅎ' };

	public static boolean isHangul(char c) {
		return c >= FIRST_SYLLABLE && c <= LAST_SYLLABLE;
	}

	public static boolean isInitialSound(char c) {
		for (char initial : INITIAL_SOUNDS) {
			if (initial == c)
				return true;
		}
		return false;
	}

	/**
	 * @return the initial consonant of a syllable; other characters come back as they are
	 */
	public static char getInitialSound(char c) {
		if (!isHangul(c))
			return c;
		// Example: '한' is 0xD55C, which is 10588 past the first syllable; 10588 / 588 = 18, the
		// index of 'ㅎ'.
		return INITIAL_SOUNDS[(c - FIRST_SYLLABLE) / SYLLABLES_PER_INITIAL];
	}

	/**
	 * Whether the search occurs in the text, where a bare initial consonant in the search stands
	 * for any syllable that starts with it; other letters match regardless of case.
	 */
	public static boolean matchString(String text, String search) {
		if (text == null || search == null)
			return false;
		// An empty search matches at position 0. A search longer than the text never matches.
		for (int start = 0; start + search.length() <= text.length(); start++) {
			int i = 0;
			for (; i < search.length(); i++) {
				char s = search.charAt(i);
				char t = text.charAt(start + i);
				// A bare initial in the text matches only the same initial, since getInitialSound
				// returns non-syllables unchanged.
				boolean same = isInitialSound(s) ? getInitialSound(t) == s
						: Character.toLowerCase(s) == Character.toLowerCase(t);
				if (!same)
					break;
			}
			if (i == search.length())
				return true;
		}
		return false;
	}
}
