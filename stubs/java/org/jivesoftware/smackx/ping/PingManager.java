/*
 * Stand-in for asmack's smackx.ping.PingManager (XEP-0199), which no registry serves. It pings the
 * server on the connection at an interval and tells its listeners when a ping goes unanswered, and
 * answers the pings it is sent. getInstaceFor keeps asmack's spelling, which the app calls.
 */
package org.jivesoftware.smackx.ping;

import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;

public class PingManager {

	static final String NAMESPACE = "urn:xmpp:ping";
	private static final long INTERVAL = 30 * 60 * 1000L;
	private static final Map<Connection, PingManager> sManagers = new WeakHashMap<Connection, PingManager>();

	static {
		ProviderManager.getInstance().addIQProvider("ping", NAMESPACE, new IQProvider() {
			public IQ parseIQ(XmlPullParser parser) {
				return new Ping();
			}
		});
	}

	private final Connection mConnection;
	private final List<PingFailedListener> mListeners = new CopyOnWriteArrayList<PingFailedListener>();
	private final Timer mTimer = new Timer("xmpp-ping", true);

	public static synchronized PingManager getInstaceFor(Connection connection) {
		PingManager manager = sManagers.get(connection);
		if (manager == null) {
			manager = new PingManager(connection);
			sManagers.put(connection, manager);
		}
		return manager;
	}

	private PingManager(Connection connection) {
		mConnection = connection;
		connection.addPacketListener(new PacketListener() {
			public void processPacket(Packet packet) {
				IQ pong = new Ping();
				pong.setType(IQ.Type.RESULT);
				pong.setTo(packet.getFrom());
				pong.setPacketID(packet.getPacketID());
				mConnection.sendPacket(pong);
			}
		}, new PacketFilter() {
			public boolean accept(Packet packet) {
				return packet instanceof Ping && ((Ping) packet).getType() == IQ.Type.GET;
			}
		});
		connection.addConnectionListener(new ConnectionListener() {
			public void connectionClosed() {
				mTimer.cancel();
			}

			public void connectionClosedOnError(Exception e) {
				mTimer.cancel();
			}

			public void reconnectingIn(int seconds) {
			}

			public void reconnectionSuccessful() {
			}

			public void reconnectionFailed(Exception e) {
			}
		});
		mTimer.schedule(new TimerTask() {
			public void run() {
				if (mConnection.isAuthenticated() && !pingServer())
					for (PingFailedListener listener : mListeners)
						listener.pingFailed();
			}
		}, INTERVAL, INTERVAL);
	}

	public void registerPingFailedListener(PingFailedListener listener) {
		mListeners.add(listener);
	}

	/** @return whether the server answered a ping within the reply timeout */
	boolean pingServer() {
		Ping ping = new Ping();
		ping.setTo(mConnection.getServiceName());
		PacketCollector collector = mConnection.createPacketCollector(new PacketIDFilter(ping.getPacketID()));
		mConnection.sendPacket(ping);
		Packet answer = collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
		collector.cancel();
		return answer != null;
	}

	static class Ping extends IQ {
		@Override
		public String getChildElementXML() {
			return getType() == IQ.Type.RESULT ? null : "<ping xmlns='" + NAMESPACE + "'/>";
		}
	}
}
