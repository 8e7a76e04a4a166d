package kr.co.syviro.mobi.sospecial;

import java.util.regex.Pattern;

/**
 * The rules of a new account: an ID of 4 to 16 letters, digits or underscores (it is also the XMPP
 * user name), a password of 4 to 16 letters or digits, and a plain e-mail address.
 */
public class SspSignupValidator {

	/**
	 * matches() needs the whole string to fit, so "abc" (3 characters), a 17-character ID or any
	 * space fails.
	 */
	private static final Pattern USERNAME = Pattern.compile("[A-Za-z0-9_]{4,16}");
	private static final Pattern PASSWORD = Pattern.compile("[A-Za-z0-9]{4,16}");
	private static final Pattern EMAIL = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}");

	public boolean validateUsername(String username) {
		return username != null && USERNAME.matcher(username).matches();
	}

	public boolean validateEmail(String email) {
		return email != null && EMAIL.matcher(email).matches();
	}

	public boolean validatePassword(String password) {
		return password != null && PASSWORD.matcher(password).matches();
	}
}
