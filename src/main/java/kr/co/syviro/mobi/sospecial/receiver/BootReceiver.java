package kr.co.syviro.mobi.sospecial.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * <PRE>
 *	단말 부팅 감지 Receiver
 *
 *	- 수신 시 CONNECT 서비스를 실행한다.
 * </PRE>
 */
public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// CONNECT 서비스 실행
		Intent i = new Intent("kr.co.syviro.mobi.sospecial.action.CONNECT");
		// Limiting the intent to this package means the implicit CONNECT action can only start
		// this app's own service.
		i.setPackage(context.getPackageName());
		context.startService(i);
	}

}
