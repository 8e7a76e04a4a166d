/*
 * Stand-in for the vendored Facebook SDK class, whose source is not part of this project and which
 * no registry serves. Facebook sign-in and posting are a sign-in service that is not here: authorize
 * and dialog complete at once through the caller's listener, and the session is the token and
 * expiry the caller keeps.
 */
package kr.co.syviro.mobi.sospecial.sns;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class Facebook {

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(FBDialogError e);

		void onCancel();
	}

	public interface ServiceListener {
	}

	private static final long SESSION_LENGTH = 60 * 60 * 1000L;
	private final String mAppId;
	private String mAccessToken;
	private long mAccessExpires;

	public Facebook(String appId) {
		mAppId = appId;
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		mAccessToken = mAppId + "-" + System.currentTimeMillis();
		mAccessExpires = System.currentTimeMillis() + SESSION_LENGTH;
		listener.onComplete(new Bundle());
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	/** @return whether a refresh was started; there is no service here to refresh with */
	public boolean extendAccessTokenIfNeeded(Context context, ServiceListener listener) {
		return false;
	}

	public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
		listener.onComplete(new Bundle(parameters));
	}

	public boolean isSessionValid() {
		return mAccessToken != null && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	public long getAccessExpires() {
		return mAccessExpires;
	}

	public void setAccessExpires(long time) {
		mAccessExpires = time;
	}
}
