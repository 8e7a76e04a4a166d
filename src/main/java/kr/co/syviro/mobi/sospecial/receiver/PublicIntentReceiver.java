/*
 * Keeps one process-wide receiver for the SEND action in static fields. initReceiver or
 * getReceiver creates it and registers it with the given context on the first call. onServiceStop
 * unregisters it through the context stored at creation and clears the field, so a later call
 * registers a new one.
 */
package kr.co.syviro.mobi.sospecial.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * <PRE>
 * 공통 수신자
 * </PRE>
 */
public class PublicIntentReceiver extends BroadcastReceiver {

	private static IntentFilter sIntentFilter = new IntentFilter();
	private static PublicIntentReceiver sPublicIntentReceiver;
	private static Context sContext;

	static {
		sIntentFilter.addAction("kr.co.syviro.mobi.sospecial.action.SEND");
	}

	public PublicIntentReceiver() {
	}

	private PublicIntentReceiver(Context context) {
		PublicIntentReceiver.sContext = context;
	}

	public static void initReceiver(Context context) {
		getReceiver(context);
	}

	public static PublicIntentReceiver getReceiver(Context context) {

		// Only the first call after start, or after onServiceStop, registers; later calls return
		// the stored instance without registering it again.
		if (sPublicIntentReceiver == null) {
			sPublicIntentReceiver = new PublicIntentReceiver(context);
			context.registerReceiver(sPublicIntentReceiver, sIntentFilter);
		}

		return sPublicIntentReceiver;
	}

	public static void onServiceStop() {

		if (sPublicIntentReceiver != null) {
			sContext.unregisterReceiver(sPublicIntentReceiver);
			sPublicIntentReceiver = null;
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		// A broadcast that arrives with no stored instance only creates and stores one with the
		// receiving context; it is not registered here.
		if (sPublicIntentReceiver == null) {
			sPublicIntentReceiver = new PublicIntentReceiver(context);
		}
	}
}
