package kr.co.syviro.mobi.sospecial.xmpp;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.util.Collections;

import kr.co.syviro.mobi.sospecial.manager.XmppManager;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.bytestreams.socks5.Socks5Proxy;

/**
 * Keeps the local SOCKS5 bytestream proxy on the Wi-Fi address, so that a peer on the same network
 * can reach it; with no Wi-Fi address it leaves the proxy alone.
 */
public class LocalS5BProxyManager {

	private static LocalS5BProxyManager sInstance;
	private final Context mContext;

	private LocalS5BProxyManager(Context context) {
		mContext = context.getApplicationContext();
	}

	/**
	 * There is one instance per process. It holds the application context, so no activity is kept
	 * alive by it.
	 */
	public static synchronized LocalS5BProxyManager getInstance(Context context) {
		if (sInstance == null)
			sInstance = new LocalS5BProxyManager(context);
		return sInstance;
	}

	public void registerListener(XmppManager xmppMgr) {
		xmppMgr.registerConnectionChangeListener(new XmppConnectionChangeListener() {
			@Override
			public void newConnection(XMPPConnection connection) {
				WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
				// 0 stands for "no Wi-Fi address", and the proxy is then left as it was.
				int ip = wifi == null || wifi.getConnectionInfo() == null ? 0 : wifi.getConnectionInfo().getIpAddress();
				if (ip != 0) {
					// WifiManager gives the IPv4 address with the first octet in the lowest byte.
					// For example, 0x0500A8C0 becomes 192.168.0.5. The mask after ">> 24" drops
					// the sign bits of the arithmetic shift.
					String address = (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >> 24 & 0xff);
					Socks5Proxy.getSocks5Proxy().replaceLocalAddresses(Collections.singletonList(address));
				}
			}
		});
	}
}
