/*
 * On each connectivity broadcast, reads the active network and starts SspService with
 * NETWORK_CHANGED and three flags. The last network's type name sits in a static field shared by
 * onReceive and setLastActiveNetworkName, so calling the latter sets the baseline the next
 * broadcast compares against.
 */
package kr.co.syviro.mobi.sospecial.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import kr.co.syviro.mobi.sospecial.SspService;

/**
 * Turns connectivity changes into SspService's NETWORK_CHANGED, telling whether the active network
 * is another one than before, and whether it is connecting or connected.
 */
public class NetworkConnectivityReceiver extends BroadcastReceiver {

	private static String sLastActiveNetworkName;

	@Override
	public void onReceive(Context context, Intent intent) {
		NetworkInfo network = activeNetwork(context);
		String name = network == null ? null : network.getTypeName();
		// Losing the network (null name) never counts as a change but clears the stored name, so
		// WIFI, then none, then WIFI again reports a change on the last broadcast.
		boolean networkChanged = name != null && !name.equals(sLastActiveNetworkName);
		sLastActiveNetworkName = name;

		Intent svc = new Intent(SspService.ACTION_NETWORK_CHANGED);
		svc.setClass(context, SspService.class);
		svc.putExtra("networkChanged", networkChanged);
		svc.putExtra("connectedOrConnecting", network != null && network.isConnectedOrConnecting());
		svc.putExtra("connected", network != null && network.isConnected());
		context.startService(svc);
	}

	public static void setLastActiveNetworkName(Context context) {
		NetworkInfo network = activeNetwork(context);
		sLastActiveNetworkName = network == null ? null : network.getTypeName();
	}

	private static NetworkInfo activeNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}
}
