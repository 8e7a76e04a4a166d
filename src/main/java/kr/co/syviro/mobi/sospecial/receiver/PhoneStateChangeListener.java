package kr.co.syviro.mobi.sospecial.receiver;

import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * <PRE>
 * 모바일 데이터 연결상태 감지 Listener
 * 
 * - 모바일 데이터 연결상태 변화를 감지 한다.
 * - 데이터가 연결되면 CONNECT 서비스를 실행한다.
 * </PRE>
 */
public class PhoneStateChangeListener extends PhoneStateListener {

	private Context context;

	/**
	 * The context is kept for the listener's lifetime, because every connect event starts the
	 * service through it.
	 */
	public PhoneStateChangeListener(Context c) {
		context = c;
	}

	@Override
	public void onDataConnectionStateChanged(int state) {
		super.onDataConnectionStateChanged(state);

		// Only DATA_CONNECTED starts the service, while connecting, suspended and disconnected are
		// ignored, so each reconnect sends another CONNECT request.
		if (state == TelephonyManager.DATA_CONNECTED) {
			// 서비스 실행
			Intent i = new Intent("kr.co.syviro.mobi.sospecial.action.CONNECT");
			i.setPackage(context.getPackageName());
			context.startService(i);
		}
	}

	/**
	 * <PRE>
	 * 모바일데이터 커넥션 상태 리턴
	 * 
	 * </PRE>
	 * 
	 * @param typeState 데이터 연결 상태 값
	 * @return 상태 이름
	 */
	private String getState(int typeState) {
		String desc = "";
		switch (typeState) {
		case TelephonyManager.DATA_CONNECTED:
			desc = "DATA_CONNECTED";
			break;
		case TelephonyManager.DATA_CONNECTING:
			desc = "DATA_CONNECTING";
			break;
		case TelephonyManager.DATA_DISCONNECTED:
			desc = "DATA_DISCONNECTED";
			break;
		case TelephonyManager.DATA_SUSPENDED:
			desc = "DATA_SUSPENDED";
			break;
		default:
			desc = "DATA_<UNKNOWN>";
			break;
		}
		return desc;

	}

}
