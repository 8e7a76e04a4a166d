package kr.co.syviro.mobi.sospecial.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kr.co.syviro.mobi.sospecial.SspApplication;

/**
 * Keeps SspApplication told whether the screen is on, which decides between a notification and
 * the wake-up popup for a new message.
 */
public class ScreenPowerReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The application class must be SspApplication, or this cast throws.
		SspApplication app = (SspApplication) context.getApplicationContext();
		// Any other action leaves the flag as it is.
		if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()))
			app.setWasScreenOn(false);
		else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction()))
			app.setWasScreenOn(true);
	}
}
