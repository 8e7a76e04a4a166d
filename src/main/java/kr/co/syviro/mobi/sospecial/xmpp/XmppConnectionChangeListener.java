/*
 * Callback whose newConnection method receives a newly created XMPP connection.
 */
package kr.co.syviro.mobi.sospecial.xmpp;

import org.jivesoftware.smack.XMPPConnection;

public abstract class XmppConnectionChangeListener
{
	public abstract void newConnection(XMPPConnection connection);
}
