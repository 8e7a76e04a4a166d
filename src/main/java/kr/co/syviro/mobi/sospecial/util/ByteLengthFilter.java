package kr.co.syviro.mobi.sospecial.util;

import android.text.InputFilter;
import android.text.Spanned;

import java.io.UnsupportedEncodingException;

/**
 * Limits a text field by the length of its text in the given encoding, so that a Hangul
 * syllable counts for two bytes in KSC5601.
 */
public class ByteLengthFilter implements InputFilter {

	private final int mMaxBytes;
	private final String mCharset;

	public ByteLengthFilter(int maxBytes, String charset) {
		mMaxBytes = maxBytes;
		mCharset = charset;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		// The text that stays is everything outside the range being replaced.
		String kept = dest.subSequence(0, dstart).toString() + dest.subSequence(dend, dest.length());
		int room = mMaxBytes - byteLength(kept);
		CharSequence added = source.subSequence(start, end);
		// Returning null accepts the input unchanged.
		if (byteLength(added.toString()) <= room)
			return null;
		// keep the longest head of the input that fits
		int n = 0;
		// Example: 10 bytes in KSC5601 with four syllables kept leaves a room of 2, so typing two
		// syllables keeps only the first. An empty result rejects the input.
		while (n < added.length() && byteLength(added.subSequence(0, n + 1).toString()) <= room)
			n++;
		return added.subSequence(0, n);
	}

	private int byteLength(String text) {
		try {
			return text.getBytes(mCharset).length;
		} catch (UnsupportedEncodingException e) {
			// With an unknown charset, chars are counted instead.
			return text.length();
		}
	}
}
