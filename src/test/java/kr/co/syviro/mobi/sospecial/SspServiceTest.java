/*
 * Starts the service connected as a new user who has Bob as a local friend, and collects its
 * connection-changed broadcasts in a list. It then checks TLS and the roster subscription once Bob
 * signs in elsewhere. Last, it checks the reaction to the network going away and coming back,
 * driven by swapping the shadow ConnectivityManager's network info and broadcasting
 * CONNECTIVITY_ACTION.
 */
package kr.co.syviro.mobi.sospecial;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kr.co.syviro.mobi.sospecial.holder.TalkBuddy;
import kr.co.syviro.mobi.sospecial.manager.XmppManager;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The background service: it logs in, subscribes to the friends, tells its state, and follows the network.
 */
@RunWith(RobolectricTestRunner.class)
public class SspServiceTest {

	@Test
	public void itConnectsSubscribesToFriendsAndReconnectsWhenTheNetworkIsBack() {
		Device device = new Device();
		String me = Device.newUser("pw1234"), bob = Device.newUser("pw5678");
		device.friend(bob, "Bob", TalkBuddy.NORMAL);
		// A copy-on-write list, so the contains check can read it while the receiver appends
		// states.
		List<Integer> states = new CopyOnWriteArrayList<>();
		device.app.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				states.add(intent.getIntExtra("new_state", 0));
			}
		}, new IntentFilter("kr.co.syviro.mobi.sospecial.action.XMPP.CONNECTION_CHANGED"));
		device.startConnected(me, "pw1234");
		XmppManager xmpp = XmppManager.getInstance(device.app);
		assertTrue(states.contains(XmppManager.CONNECTED));
		assertTrue("the login and messages go over TLS", xmpp.getXmppConnection().isUsingTLS());

		XMPPConnection peer = Device.peer(bob, "pw5678");
		device.until(() -> {
			RosterEntry mine = xmpp.getXmppConnection().getRoster().getEntry(bob + SspConsts.XMPP_ID);
			return mine != null && mine.getType() == org.jivesoftware.smack.packet.RosterPacket.ItemType.to;
		}, 10000);
		peer.disconnect();

		ConnectivityManager cm = (ConnectivityManager) device.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so that the original network can be restored after the outage.
		NetworkInfo wifi = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		device.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Any state other than CONNECTED passes: only the loss of the link is required, not which
		// state follows it.
		device.until(() -> xmpp.getConnectionStatus() != XmppManager.CONNECTED, 10000);
		shadowOf(cm).setActiveNetworkInfo(wifi);
		device.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Restoring the saved info and broadcasting again must bring the service back to CONNECTED
		// within 20000.
		device.until(() -> xmpp.getConnectionStatus() == XmppManager.CONNECTED, 20000);
	}
}
