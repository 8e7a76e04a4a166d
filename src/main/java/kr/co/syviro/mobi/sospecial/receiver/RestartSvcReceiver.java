package kr.co.syviro.mobi.sospecial.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * <PRE>
 * 서비스를 재 시작하는 Receiver
 * 
 * - SERVICE_RESTART 액션 수신 시 CONNECT 서비스를 실행한다.
 * </PRE>
 */
public class RestartSvcReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		// Only SERVICE_RESTART leads to a CONNECT request, and any other action reaching this
		// receiver is ignored.
		if (intent.getAction().equals(
				"kr.co.syviro.mobi.sospecial.action.SERVICE_RESTART")) {
			// CONNECT 서비스 실행
			Intent i = new Intent("kr.co.syviro.mobi.sospecial.action.CONNECT");
			i.setPackage(context.getPackageName());
			context.startService(i);
		}
	}

}
