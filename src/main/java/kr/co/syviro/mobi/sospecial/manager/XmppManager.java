/*
 * Keeps one process-wide XMPP session for the service, built on Smack. Callers ask
 * xmppRequestStateChange for a target state. A request for CONNECTED runs initializing, which
 * checks the network, builds a TLS-required connection, connects, logs in with stored credentials,
 * registers message and invitation listeners, and pushes pending roster entries. Most failure
 * paths go through maybeStartReconnect, which tears the connection down and posts a delayed
 * runnable on the service looper; that runnable sends a CONNECT intent back to the service, so
 * retries re-enter from outside rather than looping here. mStatus holds the current state, and
 * each change is broadcast with its old and new values.
 */
package kr.co.syviro.mobi.sospecial.manager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kr.co.syviro.mobi.sospecial.SspConsts;
import kr.co.syviro.mobi.sospecial.SspService;
import kr.co.syviro.mobi.sospecial.SspTools;
import kr.co.syviro.mobi.sospecial.databases.SSDatabase;
import kr.co.syviro.mobi.sospecial.util.Cryptogram;
import kr.co.syviro.mobi.sospecial.util.LogUtil;
import kr.co.syviro.mobi.sospecial.xmpp.InvitationListener;
import kr.co.syviro.mobi.sospecial.xmpp.LocalS5BProxyManager;
import kr.co.syviro.mobi.sospecial.xmpp.MessageListener;
import kr.co.syviro.mobi.sospecial.xmpp.XmppBuddies;
import kr.co.syviro.mobi.sospecial.xmpp.XmppConnectionChangeListener;
import kr.co.syviro.mobi.sospecial.xmpp.XmppMsg;
import kr.co.syviro.mobi.sospecial.xmpp.XmppSocketFactory;

import org.jivesoftware.smack.AndroidConnectionConfiguration;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.SmackAndroid;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.OrFilter;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.StreamError;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.XHTMLManager;
import org.jivesoftware.smackx.ping.PingFailedListener;
import org.jivesoftware.smackx.ping.PingManager;

public class XmppManager {

private static final String LOGTAG = LogUtil.makeLogTag(XmppManager.class);

private static final boolean DEBUG = false;

/**
 * Declared for callers; no code in this class reads it.
 */
public static final int DNSSRV_TIMEOUT = 30 * 1000; // 30 seconds

/**
 * Upper bound on how long cleanupConnection blocks while waiting for the disconnector thread.
 */
public static final int DISCON_TIMEOUT = 10 * 1000; // 10 seconds

/**
 * Connection states kept in mStatus and sent as the int extras of the status broadcast;
 * statusAsString maps them to text.
 */
public static final int DISCONNECTED = 1;

public static final int CONNECTING = 2; // trying to establish & authenticate first-time connection, or a reconnection

public static final int CONNECTED = 3;

public static final int DISCONNECTING = 4;

public static final int WAITING_TO_CONNECT = 5; // waiting before the next reconnection attempt

public static final int WAITING_FOR_NETWORK = 6; // waiting for a network to become available


// singleton
private static volatile XmppManager sXmppManager = null;
/**
 * Static, but assigned in the constructor; connectAndAuth and onConnectionEstablished read it, so
 * it is only set once an instance exists.
 */
private static ConfigurationManager sConfigureManager = null;

public SmackAndroid mSmackAndroid = null;
private XMPPConnection mConnection = null;
private XmppBuddies mXmppBuddies = null;
private PingManager mPingManager = null;

private ConnectionListener mConnectionListener = null;
private PacketListener messageListener = null;
private PacketListener invitationListener = null;

/**
 * Notified in registration order with each new connection by informListeners; duplicates are not
 * filtered, so a listener added twice is called twice.
 */
private List<XmppConnectionChangeListener> mConnectionChangeListeners;

/**
 * Starts at DISCONNECTED, so the first updateStatus(CONNECTING) broadcasts 1 to 2.
 */
private int mStatus = DISCONNECTED;

/**
 * Counts consecutive reconnect attempts to pick the back-off delay; only a completed
 * onConnectionEstablished sets it back to zero.
 */
private int mCurrentRetryCount = 0;

/**
 * Bound to the service looper, so the reconnect runnable runs on that thread, not on whichever
 * thread failed.
 */
private Handler mReconnectionHandler = null;

private Context mContext;

/**
 * Constructor
 */
private XmppManager(Context context, XMPPConnection xmppconn)
{
    mSmackAndroid = SmackAndroid.init(context);
    sConfigureManager = ConfigurationManager.getSettingsManager(context);
    
    mConnectionChangeListeners = new ArrayList<XmppConnectionChangeListener>();
    // mReconnectionRunnable is a field initializer, so it already exists here, before any
    // removeCallbacks or postDelayed can use it.
    mReconnectionHandler =  new Handler(SspService.getServiceLooper());
    mContext = context;
    
    mXmppBuddies = XmppBuddies.getInstance(context); 
    mXmppBuddies.registerListener(this);
    
    // register local s5 proxy bytestream request listener
    LocalS5BProxyManager.getInstance(context).registerListener(this);
    
    // smack connection settings
    ServiceDiscoveryManager.setIdentityName("Sospecial_MIM");
    ServiceDiscoveryManager.setIdentityType("phone");
    // Smack waits up to 40 seconds for a reply packet before timing out.
    SmackConfiguration.setPacketReplyTimeout(40 * 1000); // milliseconds
    SmackConfiguration.setLocalSocks5ProxyEnabled(true);
    // A negative port makes Smack try 7777 and then the following ports until one binds, instead
    // of failing when 7777 is taken.
    SmackConfiguration.setLocalSocks5ProxyPort(-7777);
    // Manual mode means incoming subscription requests are not accepted automatically by Smack.
    Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.manual);
    
    // getInstance always passes null, so the manager starts without a connection until
    // initializing builds one.
    mConnection = xmppconn;    
}

public XMPPConnection getXmppConnection() {
    // Returns null unless the socket is up; callers must not assume the connection is
    // authenticated.
    return isXmppConnected() ? mConnection : null; 
}

public static XmppManager getInstance(Context ctx)
{
    if (sXmppManager == null) {
        synchronized (XmppManager.class) {
            if (sXmppManager == null) {
                // Double-checked locking on a volatile field, so only one instance is built even
                // under concurrent first calls. The context of the first caller is the one kept.
                sXmppManager = new XmppManager(ctx, null);
            }
        }
    }
    return sXmppManager;
}

/**
 * Entry point for state requests; the CONNECTED path runs the whole connect and login on the
 * calling thread, so it blocks until it succeeds or fails.
 */
public void xmppRequestStateChange(int stateTo) {
    switch (stateTo) {
    case DISCONNECTED:
        stop();
        break; 
    case CONNECTED:
        // An existing live connection makes this a no-op, so repeated CONNECTED requests don't
        // reconnect.
        if (!isXmppConnected()) {
            // clean up any old connection resources
            cleanupConnection();
            initializing();
        }
        break;
    // Both waiting states drop the connection first; updateStatus then broadcasts only if the
    // state actually changes.
    case WAITING_TO_CONNECT:
    case WAITING_FOR_NETWORK:
        cleanupConnection();
        updateStatus(stateTo);
        break;
    default:
        Log.v(LOGTAG, "xmppRequestStateChange() invalid state to switch to : " + statusAsString(stateTo));
        break;
    }
}

/**
 * Static so it can be called without an instance; receivers get old_state and new_state as int
 * extras.
 */
public static void broadcastStatus(Context ctx, int old_state, int new_state) {
    Intent intent = new Intent("kr.co.syviro.mobi.sospecial.action.XMPP.CONNECTION_CHANGED");
    intent.putExtra("old_state", old_state);
    intent.putExtra("new_state", new_state);
    ctx.sendBroadcast(intent);
}

public boolean send(XmppMsg msg, String roomid, String to) {
    return send(msg, roomid, to, null); 
}

/**
 * Builds a chat message whose body comes from msg.generateTxt(), tagged with the room id as a
 * packet property, plus an optional users property when users is non-null.
 */
public boolean send(XmppMsg msg, String roomid, String to, String users) {
    Message message = new Message(to);
    message.setType(Message.Type.chat);
    message.setBody(msg.generateTxt());
    message.setProperty("roomid", roomid);
    if (users != null) {
        message.setProperty("users", users);
    }
    boolean succ = false;
    // The return value reflects the socket state and mStatus; the packet itself is only sent when
    // the connection is also authenticated.
    if (isXmppConnected() && mStatus == CONNECTED) {
        if (mConnection != null && mConnection.isAuthenticated())
            mConnection.sendPacket(message);
        succ = true;
    }
    return succ;
}

/**
 * Status kinds are told apart by a text prefix in the presence status: status=, profile= or
 * check=.
 */
public void sendPresenceWithStatus(String message) {
    Presence presence = new Presence(Presence.Type.available);
    presence.setStatus("status=" + message);
    
    if (isXmppConnected() && mConnection.isAuthenticated())
        mConnection.sendPacket(presence);
}

public void sendPresenceWithProfile(String url) {
    Presence presence = new Presence(Presence.Type.available);
    presence.setStatus("profile=" + url);
    
    if (isXmppConnected() && mConnection.isAuthenticated())
        mConnection.sendPacket(presence);
    
}

/**
 * For roomid "r1" and stamp "123" the status becomes "check=r1/123".
 */
public void sendPresenceWithReadNotification(String roomid, String stamp) {
    Presence presence = new Presence(Presence.Type.available);
    presence.setStatus("check=" + roomid + "/" + stamp);
    
    if (isXmppConnected() && mConnection.isAuthenticated())
        mConnection.sendPacket(presence);
    
}

/**
 * Unlike the other presence senders, this one carries its value as a packet property instead of in
 * the status text.
 */
public void sendPresenceWithServices(String push_serv) {
    Presence presence = new Presence(Presence.Type.available);
    presence.setProperty("services", push_serv);
    if (isXmppConnected() && mConnection.isAuthenticated() )
        mConnection.sendPacket(presence);
    
}

public int getConnectionStatus() {
    return mStatus;
}

public String statusString() {
    return statusAsString(mStatus);
}

public static String statusAsString(int state) {
    String res = "??";
    switch (state) {
        case DISCONNECTED:
            res = "Disconnected";
            break;
        case CONNECTING:
            res = "Connecting";
            break;
        case CONNECTED:
            res = "Connected";
            break;
        case DISCONNECTING:
            res = "Disconnecting";
            break;
        case WAITING_TO_CONNECT:
            res = "Waiting to connect";
            break;
        case WAITING_FOR_NETWORK:
            break;
    }
    return res;
}

/**
 * True once the socket is connected, whether or not login has completed.
 */
public boolean isXmppConnected() {
    return mConnection != null && mConnection.isConnected();
}

public void registerConnectionChangeListener(XmppConnectionChangeListener listener) {
    mConnectionChangeListeners.add(listener);
}

/**
 * ********************** Private Methods ***************************
 */

/**
 * Initializing the XMPP connection
 */
private void initializing() {
    // Java assertions only run when enabled; this states that the blocking connect is not expected
    // on the thread named Sospecial.Service.
    assert(!Thread.currentThread().getName().equals("Sospecial.Service"));

    // Broadcast before any checks, so listeners see CONNECTING even when the attempt ends at once.
    updateStatus(CONNECTING);

    ConnectivityManager connectMgr =
        (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    // Returns while the status is still CONNECTING and schedules no retry.
    if (connectMgr == null) {
        Log.v(LOGTAG, "ConnectivityManager is null.");
        return;
    }

    NetworkInfo network = connectMgr.getActiveNetworkInfo();
    // No active network: the state goes to WAITING_FOR_NETWORK rather than starting the retry
    // timer, so a later CONNECTED request must restart the attempt.
    if (network == null) {
        String toast = "네트워크 연결실패. 연결상태 확인 후 다시 이용 바랍니다.";
        SspService.displayToast(toast, null, false);        
        
        updateStatus(WAITING_FOR_NETWORK);  
        cleanupConnection();
        return;
    }
    
    XMPPConnection connection;
    if ( mConnection != null && mConnection.isConnected() ) {
        connection = mConnection;
        if (!connectAndAuth(connection)) return;
    } else {
        // Building the configuration and connection can throw; a non-null message is shown as a
        // toast before the retry is scheduled.
        try {
            connection = createNewConnection();
        } catch (Exception e) {
            String errorMessage = e.getMessage();
            if (errorMessage != null) {
                SspService.displayToast(errorMessage, null, false);
            }
            maybeStartReconnect();
            return;
        }
        // connectAndAuth has already scheduled a retry or stopped the service when it returns
        // false, so only the return is needed here.
        if (!connectAndAuth(connection)) return;
    }
    // Reached only after connect and login both succeed.
    onConnectionEstablished(connection);
}

private XMPPConnection createNewConnection() throws XMPPException
{
    int cPort = SspConsts.PORT;
    String svcName = SspConsts.SERVERNAME;
    String cHost = SspConsts.HOST;

    // Host, port and service name come from SspConsts constants, not from user settings.
    AndroidConnectionConfiguration conf = new AndroidConnectionConfiguration(cHost, cPort, svcName);
    conf.setSocketFactory(new XmppSocketFactory());
    conf.setDebuggerEnabled(false);
    conf.setCompressionEnabled(false);
    // With SASL off, Smack logs in through the non-SASL authentication path.
    conf.setSASLAuthenticationEnabled(false);
    // Required mode makes the connection fail if TLS cannot be negotiated, rather than falling
    // back to plain text.
    conf.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
    // Smack's own reconnection is off because this class schedules its own retries through
    // maybeStartReconnect.
    conf.setReconnectionAllowed(false);
    conf.setSendPresence(true);
    
    return new XMPPConnection(conf);
}

/**
 * Returns false after it has already scheduled a reconnect or stopped the service; returns true
 * when connect succeeds and login either succeeds or is skipped because the session is already
 * authenticated.
 */
private boolean connectAndAuth(XMPPConnection connection)
{
    boolean login_ok = true;
    
    try {
        connection.connect();
    } catch ( Exception e ) {
        // various errors when connecting or retry starting
        Log.v(LOGTAG,"XMPP Connection Failed. Caused by " + e.getMessage());
        // Stream errors sent by the server are only logged; every connect failure is handled the
        // same way, by retrying.
        if (e instanceof XMPPException) {
            XMPPException xe = (XMPPException)e;
            final StreamError error = xe.getStreamError();
            if (error != null) {
                Log.v(LOGTAG, error.toString());
            }
        }
        maybeStartReconnect();
        login_ok = false;
        return login_ok;
    }
    
    if (!connection.isAuthenticated()) {
        // A failed ping is treated as a lost connection and starts the same back-off retry.
        mPingManager = PingManager.getInstaceFor(connection); 
        mPingManager.registerPingFailedListener(new PingFailedListener() {
            public void pingFailed() {
                maybeStartReconnect();
            }
        });

        // Advertises these features in this client's service discovery replies.
        ServiceDiscoveryManager discoMgr = new ServiceDiscoveryManager(connection);
        discoMgr.addFeature("jabber:iq:privacy");
        discoMgr.addFeature("http://jabber.org/protocol/disco#info");
        // XEP-0071: XHTML-IM
        discoMgr.addFeature("http://www.w3.org/1999/xhtml");
        discoMgr.addFeature("http://jabber.org/protocol/xhtml-im");
        discoMgr.addFeature("http://jabber.org/protocol/muc");
        // XEP-0231: Bits of Binary
        discoMgr.addFeature("urn:xmpp:bob");
        // XEP-0224
        discoMgr.addFeature("urn:xmpp:attention:0");
        
        // XHTML-IM is still listed as a feature above, but the service flag for this connection is
        // turned off.
        XHTMLManager.setServiceEnabled(connection, false);
        
        try {
            // The stored password is passed through Cryptogram.encryptMD5, and that result is sent
            // as the login password, with the resource sospecial.
            SharedPreferences pref = sConfigureManager.getPreference();
            String user = pref.getString("login", "");
            String pass = Cryptogram.encryptMD5(pref.getString("password", ""));
            
            connection.login(user, pass, "sospecial");

        } catch ( Exception e ) {
            String errorMessage = e.getMessage();
            if (errorMessage != null) {
                // Errors mentioning SASL authentication are taken as rejected credentials and stop
                // the service; any other login error with a message is retried.
                if (errorMessage.indexOf("SASL authentication")==-1 ) {
                    maybeStartReconnect();
                } else {
                    // authentication rejected: stop the service instead of retrying
                    SspService.displayToast(errorMessage, null, false);
                    stop();
                }
                login_ok = false;
                return login_ok;
            }
        }
        
    }
    return login_ok;
}

/**
 * Runs after a successful login. It stores the connection, attaches the error listener, notifies
 * registered listeners and adds the packet listeners, then syncs pending roster entries. It resets
 * the retry counter and broadcasts CONNECTED only at the very end.
 */
private void onConnectionEstablished(XMPPConnection connection) {
    
    mConnection = connection;
    
    // add a connection listener to get notified of xmpp errors on the connection
    mConnectionListener = new ConnectionListener()
    {
        // Smack reconnection is disabled in the configuration, so these callbacks are not
        // expected; they throw if Smack's reconnection ever runs.
        public void reconnectionSuccessful() {
            throw new IllegalStateException("Reconnection Manager is running");
        }

        public void reconnectionFailed(Exception arg0) {
            throw new IllegalStateException("Reconnection Manager is running");
        }

        public void reconnectingIn(int arg0) {
            throw new IllegalStateException("Reconnection Manager is running");
        }
        
        // Both close paths reuse the back-off retry, including a close started by this client.
        public void connectionClosedOnError(Exception e) {
            Log.v(LOGTAG, "xmpp disconnected due to error : " + e);
            maybeStartReconnect();
        }

        public void connectionClosed() {
            Log.v(LOGTAG, "ConnectionListener : connectionClosed() called - " +
                    "connection was shutdown by foreign host or by us");
            maybeStartReconnect();
        }
    };
    
    mConnection.addConnectionListener(mConnectionListener);
    
    try {
        // Listeners get the new connection before any packet listener is attached.
        informListeners(mConnection);

        PacketFilter chatFilter = new MessageTypeFilter(Message.Type.chat);
        PacketFilter errorFilter = new MessageTypeFilter(Message.Type.error);
        // Accepts messages of type chat or error.
        PacketFilter messageFilter = new OrFilter(chatFilter, errorFilter);
        
        PacketFilter usrFilter = new PacketExtensionFilter("x", "http://jabber.org/protocol/muc#user");
        PacketFilter cofFilter = new PacketExtensionFilter("x", "jabber:x:conference");
        // AndFilter matches only packets carrying both the muc#user x extension and the
        // jabber:x:conference x extension.
        PacketFilter extFilter = new AndFilter(usrFilter, cofFilter);
        messageListener = new MessageListener(mContext);
        invitationListener = new InvitationListener(mContext);
        
        mConnection.addPacketListener(messageListener, messageFilter);
        mConnection.addPacketListener(invitationListener, extFilter);

        // Clears the first-time flag after the first successful connection; errors here are only
        // logged so they don't abort the connection.
        try {
            boolean isFirst = ConfigurationManager.IS_FIRSTTIME_ACCESS;
            if (isFirst)
            {
                sConfigureManager.setValue("firsttime", false);
            }
        } catch ( Exception e ) {
            
            Log.d(LOGTAG, "Failed to setup XMPP friend list roster. Caused by " + e.getMessage());
        }
    } catch (Exception e) {
        e.printStackTrace();
        maybeStartReconnect();
        return;
    }

    // add roster entries and subscription requests for friends not yet added
    SSDatabase sspDb = SSDatabase.getInstance(mContext);
    // Each row from getUnAddedRoster gets a roster entry with no groups, and then a subscribe
    // request.
    Roster xRoster = mConnection.getRoster();
    List<Map<String, String>> unAddedList = sspDb.getUnAddedRoster();
    if (unAddedList != null) {

        for (int i = 0; i < unAddedList.size(); i++) {
            final Map<String, String> map = unAddedList.get(i);
            String jid = map.get("userid");
            String uname = map.get("username");
            // The full JID is the stored userid with SspConsts.XMPP_ID appended.
            String fullJid = jid + SspConsts.XMPP_ID; 
            boolean result = true;
            try {
                xRoster.createEntry(fullJid, uname, null);
                
            } catch (XMPPException e) {
                result = false;
                Log.w(LOGTAG, "Error in adding friend. Caused by " + e.getMessage());
                
            }
            
            // A failed createEntry only logs the error; that row is not marked in the database and
            // no subscribe is sent.
            if (result) {
                Presence pre = new Presence(Presence.Type.subscribe);
                pre.setTo(fullJid);
                mConnection.sendPacket(pre);

                sspDb.updateUserSubscription(jid);
            }
        }
    }
    
    // reset the reconnection retry count
    mCurrentRetryCount = 0;
    
    // CONNECTED is broadcast only after the listeners and the roster sync are in place.
    updateStatus(CONNECTED);
}

/**
 * Shared teardown for stop, reconnect and state requests. It first removes a pending reconnect so
 * an old timer cannot fire after the state has moved on. Synchronized so concurrent teardowns
 * don't interleave.
 */
private synchronized void cleanupConnection() {
    // if there is a current connection, disconnect it
    // cancel any pending reconnection attempt
    
    mReconnectionHandler.removeCallbacks(mReconnectionRunnable);

    // Listeners are removed before disconnecting so the close doesn't trigger connectionClosed and
    // schedule another retry.
    if (mConnection != null) {
        // cancel all connection listeners
        
        if (mConnectionListener != null) {
            mConnection.removeConnectionListener(mConnectionListener);
        }
        if (messageListener != null) {
            mConnection.removePacketListener(messageListener);
        }
        if (invitationListener != null) {
            mConnection.removePacketListener(invitationListener);
        }

        // disconnect on a separate thread, waiting at most DISCON_TIMEOUT
        if (mConnection.isConnected()) {
            // Disconnect runs on its own thread so a stalled socket close can hold this method for
            // at most DISCON_TIMEOUT.
            Thread t = new Thread(new Runnable() {
                public void run() {
                    try {
                        mConnection.disconnect();
                        
                    } catch (Exception e) {
                        
                        e.printStackTrace();
                    }
                }
            }, "xmpp-disconnector");
            
            // As a daemon thread, a hung disconnector does not keep the process alive.
            t.setDaemon(true);
            t.start();
            try {
                // Returns after 10 seconds even if the disconnect is still running; the fields
                // below are cleared in either case.
                t.join(DISCON_TIMEOUT);
            } catch (InterruptedException e) {
                mPingManager = null;
                mConnection = null;
            }
        }
    }
    // All connection fields are cleared afterwards, so the next connect always starts from a new
    // connection object.
    mConnection = null;
    mConnectionListener = null;
    messageListener = null;
    invitationListener = null;
}

/**
 * Broadcasts a change of the connection status
 */
private void updateStatus(int status)
{
    // Equal states are ignored, so repeated requests for the same state produce no broadcast.
    if (status != mStatus) { 
        int old = mStatus;
        mStatus = status;
        broadcastStatus(mContext, old, status);
    }
}

private void informListeners(XMPPConnection connection)
{
    for (XmppConnectionChangeListener listener : mConnectionChangeListeners) {
        listener.newConnection(connection);
    }
}

/**
 * Common failure handler. It sets WAITING_TO_CONNECT, tears down the connection and schedules one
 * reconnect. Because cleanupConnection removes any pending runnable first, at most one retry is
 * queued at a time.
 */
private void maybeStartReconnect()
{
    updateStatus(WAITING_TO_CONNECT);
    cleanupConnection();
    
    mCurrentRetryCount++;
    
    int timeout = 5000;
    
    // Back-off by attempt number: attempts 1 to 9 wait 5 seconds, 10 to 19 wait 10 seconds, 20 to
    // 29 wait 15 seconds, and from the 30th on they wait 5 minutes.
    if (mCurrentRetryCount < 10) {
        timeout = 5000;
    } else if (mCurrentRetryCount < 20) {
        timeout = 10000;
    } else if (mCurrentRetryCount < 30) {
        timeout = 15000;
    } else {
        timeout = 300000;  // 5 minutes
    }
    
    mReconnectionHandler.postDelayed(mReconnectionRunnable, timeout);
    
}

/**
 * Does not reconnect directly; it sends a CONNECT action to the service, which is expected to come
 * back through xmppRequestStateChange.
 */
private Runnable mReconnectionRunnable = new Runnable() {
    public void run() {
        Log.d(LOGTAG, "Attempting reconnectio by issuing intent kr.co.syviro.mobi.sospecial.action.CONNECT");        
        SspTools.startSvcIntent(mContext, "kr.co.syviro.mobi.sospecial.action.CONNECT");
    }
};

/**
 * Sends two broadcasts, DISCONNECTING and then DISCONNECTED. The retry counter is not reset here.
 */
private void stop() {
    updateStatus(DISCONNECTING);
    cleanupConnection();
    updateStatus(DISCONNECTED);
    mConnection = null;
}

}
