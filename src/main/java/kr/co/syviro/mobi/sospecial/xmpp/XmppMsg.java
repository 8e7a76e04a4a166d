package kr.co.syviro.mobi.sospecial.xmpp;

/**
 * The text of a chat message as it goes out on the XMPP connection.
 */
public class XmppMsg {

	private final StringBuilder mText = new StringBuilder();

	/**
	 * The text is kept exactly as given, and generateTxt returns it unchanged.
	 */
	public XmppMsg(String text) {
		mText.append(text);
	}

	public String generateTxt() {
		return mText.toString();
	}
}
