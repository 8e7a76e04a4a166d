/*
 * Encrypts strings with DES in ECB mode under a new random key for each message. It prepends that
 * key, as 64 characters, to the Base64 cipher text so that decryptString can split it back off. It
 * also offers a static MD5 hex digest. encryptString and decryptString set the shared key field
 * before the private encrypt and decrypt use it, so one instance should not be used from several
 * threads at once.
 */
package kr.co.syviro.mobi.sospecial.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class Cryptogram {

	// 암호화 객체
	private Key key = null;
	private Cipher cipher = null;

	public Cryptogram() throws Exception {
		cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
	}

	/**
	 * 인코딩을 수행한다.
	 */
	private byte[] encrypt(String inputString)
			throws InvalidKeyException, BadPaddingException,
			IllegalBlockSizeException {

		// 암호화모드 설정
		cipher.init(Cipher.ENCRYPT_MODE, key);

		byte[] inputBytes = inputString.getBytes();
		return cipher.doFinal(inputBytes);
	}

	/**
	 * 디코딩을 수행한다.
	 */
	private String decrypt(byte[] encryptionBytes) throws InvalidKeyException,
			BadPaddingException, IllegalBlockSizeException {

		// 복호화모드 설정
		cipher.init(Cipher.DECRYPT_MODE, key);

		byte[] recoveredBytes = cipher.doFinal(encryptionBytes);
		String recovered = new String(recoveredBytes);
		String result = "";
		try {
			// The recovered text is URL-decoded as UTF-8 before it is returned, so '+' becomes a
			// space and percent escapes become characters; on UnsupportedEncodingException the
			// result stays empty.
			result = URLDecoder.decode(recovered, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 문자열 값을 인코딩 한다.
	 * 
	 */
	public String encryptString(String encryptString) throws Exception {

		// Only the first 8 bytes of the 64-character key reach DES, since DESKeySpec reads just
		// those.
		String key = generateKeyString();
		this.key = getKey(key); // setting String key

		String encodedString = Base64.encodeToString(encrypt(encryptString),
				Base64.DEFAULT);

		// The output is the 64 key characters followed by the Base64 text, which with DEFAULT
		// flags ends in a line break.
		return String.format("%s%s", key, encodedString);
	}

	/**
	 * 문자열 값을 디코딩 한다.
	 * 
	 */
	public String decryptString(String encryptString) throws Exception {

		// Inputs shorter than 64 characters throw StringIndexOutOfBoundsException.
		String key = encryptString.substring(0, 64);
		String msg = encryptString.substring(64, encryptString.length());

		this.key = getKey(key);

		byte[] decodedString = Base64.decode(msg, Base64.DEFAULT);

		return decrypt(decodedString);
	}

	/**
	 * 스트링형태로 된 키값을 Key형태로로 가져온다.
	 * 
	 */
	private Key getKey(String keyString) throws Exception {
		return getKey(keyString.getBytes());
	}

	private Key getKey(byte[] keyValue) throws Exception {
		DESKeySpec desKeySpec = new DESKeySpec(keyValue);
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");

		return keyFactory.generateSecret(desKeySpec);
	}

	/**
	 * Key 값을 생성한다.
	 */
	private String generateKeyString() {
		StringBuilder sb = new StringBuilder();

		Random random = new SecureRandom();

		String PARTS = "0123456789abcdefghiklmnopqrstuvwxyz";

		String[] sourceStrings = PARTS.split("");

		for (int i = 0; i < 64; i++) {
			// Each pick skips element 0 of the split array and chooses uniformly among the rest.
			sb.append(sourceStrings[1 + random.nextInt(sourceStrings.length - 1)]);
		}
		return sb.toString();
	}

	/**
	 * MD5 해시 값을 구한다.
	 * 
	 * @param str
	 *            해시할 문자열
	 * @return 16진수 MD5 문자열, 알고리즘이 없으면 null
	 */
	public static String encryptMD5(String str) {
		MessageDigest md;
		String MD5 = null;

		try {
			md = MessageDigest.getInstance("MD5");
			md.update(str.getBytes());
			byte[] byteData = md.digest();

			StringBuffer sb = new StringBuffer();

			for (int i = 0; i < byteData.length; i++)
				sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16)
						.substring(1));

			MD5 = sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			MD5 = null;
		}
		return MD5;
	}
}
