/*
 * Builds XMPP connections with fixed host settings and uses them to register an account, check a
 * login, change the password, and save account settings through ConfigurationManager. Each network
 * method makes its own connection with tryToCreateNewConnection and connects it before doing
 * anything else. Login and password change send the value returned by Cryptogram.encryptMD5, while
 * the plain password is what gets written to settings. savePreferences only writes settings and
 * does no network work.
 */
package kr.co.syviro.mobi.sospecial.xmpp;

import java.util.HashMap;
import java.util.Map;

import kr.co.syviro.mobi.sospecial.SspConsts;
import kr.co.syviro.mobi.sospecial.manager.ConfigurationManager;
import kr.co.syviro.mobi.sospecial.util.Cryptogram;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.AndroidConnectionConfiguration;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;

public class XmppAccount
{
	public static XMPPConnection tryToCreateNewConnection()
	{
		ConnectionConfiguration conf = new AndroidConnectionConfiguration(
			SspConsts.HOST,
			SspConsts.PORT,
			SspConsts.SERVERNAME
		);
		// The connection requires TLS, skips SASL, does not reconnect, and announces presence on
		// login, so each helper below gets a short-lived secured session.
		conf.setCompressionEnabled(false);
		conf.setSASLAuthenticationEnabled(false);
		conf.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
		conf.setReconnectionAllowed(false);
		conf.setSendPresence(true);
		XMPPConnection connection = new XMPPConnection(conf);

		return connection;
	}

	/**
	 * Returns false only when the server does not offer account creation; connect or creation
	 * failures reach the caller as XMPPException instead.
	 */
	public static boolean tryToCreateNewAccount(String username, String password, String email) throws XMPPException
	{
		XMPPConnection connection = tryToCreateNewConnection();
		connection.connect();
		AccountManager accountManager = new AccountManager(connection);
		if (!accountManager.supportsAccountCreation()) {
			return false;
		}
		// The login name gains "@HOST" only when HOST is in the list in needDomainPart, and the
		// same name is sent as the "name" attribute.
		String loginName = needDomainPart(username, SspConsts.HOST);
		Map<String, String> attr = new HashMap<String, String>();
		attr.put("email", email);
		attr.put("name", loginName);
		accountManager.createAccount(loginName, password, attr);

		return true;
	}

	public static boolean tryToMakeNewConnection(String username, String password, ConfigurationManager settingMgr)
		throws XMPPException
	{
		XMPPConnection connection = tryToCreateNewConnection();
		connection.connect();
		// The "sospecial" resource is used for this login. A failed login throws here, so the
		// credentials below are saved only after a successful login.
		connection.login(username, Cryptogram.encryptMD5(password), "sospecial");
		String[] keys = { "login", "password" };
		String[] values = { username, password };
		// Settings keep the password as typed, not the encryptMD5 form sent to the server.
		settingMgr.setValues(keys, values);
		connection.disconnect();

		return true;
	}

	public static boolean tryToChangePassword(String newPassword, ConfigurationManager settingMgr)
		throws XMPPException
	{
		XMPPConnection connection = tryToCreateNewConnection();
		connection.connect();
		// Logs in with the credentials already held in ConfigurationManager, so a login must have
		// been stored before this is called.
		String userid = ConfigurationManager.USERJID;
		String password = Cryptogram.encryptMD5(ConfigurationManager.USERPW);
		String resourcename = "sospecial";
		connection.login(userid, password, resourcename);
		AccountManager accountManager = new AccountManager(connection);
		// the account is keyed by the password's MD5, as every login sends it
		accountManager.changePassword(Cryptogram.encryptMD5(newPassword));
		connection.disconnect();
		// Reached only if changePassword did not throw, so the stored password changes only after
		// the server accepted the new one.
		settingMgr.setValue("password", newPassword);
		return true;
	}

	// Appends "@host" for hosts whose accounts are registered with a full JID
	private static String needDomainPart(String username, String host)
	{
		// Example: with username "user1" and host "dev-host.example" the result is
		// "user1@dev-host.example"; any other host returns "user1" unchanged.
		final String[]	USERNAME_IS_FULL_JID	= new String[] { "dev-host.example", };
		boolean needDomain = false;
		for (String fullJidHost : USERNAME_IS_FULL_JID) {
			if (host.equals(fullJidHost)) {
				needDomain = true;
				break;
			}
		}
		
		if (needDomain) {
			username = username + "@" + host;
		}
		
		return username;
	}

	public static void savePreferences(String jid, String password, String notifiedAddress, String countryCode,
			ConfigurationManager settingMgr)
	{
		boolean newAccount = false;
		// newAccount is true when the JID differs from the notified address; for example "a@x"
		// against "a@x" gives false.
		if (!jid.equals(notifiedAddress))
			newAccount = true;

		// Persist the account settings
		String[] strKeys = new String[] { "login", "password", "address", "country_code" };
		String[] strValues = new String[] { jid, password, notifiedAddress, countryCode };
		String[] bolKeys = new String[] { "account", "compression" };
		// Compression is always stored as false.
		boolean[] bolValues = new boolean[] { newAccount, false };
		settingMgr.setValues(strKeys, strValues);
		settingMgr.setValues(bolKeys, bolValues);
	}
}
