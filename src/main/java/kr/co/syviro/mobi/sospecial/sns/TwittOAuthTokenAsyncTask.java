package kr.co.syviro.mobi.sospecial.sns;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;

import twitter4j.Twitter;
import twitter4j.http.AccessToken;

/**
 * Trades the request token and the PIN the user got for an access token, and hands it to the
 * handler as message 2 (0 when it fails).
 */
public class TwittOAuthTokenAsyncTask extends AsyncTask<String, Void, AccessToken> {

	private final Twitter mTwitter;
	private final Handler mHandler;

	public TwittOAuthTokenAsyncTask(Activity activity, Twitter twitter, Handler handler) {
		mTwitter = twitter;
		mHandler = handler;
	}

	@Override
	protected AccessToken doInBackground(String... args) {
		try {
			// args are the request token, its secret and the PIN, in that order.
			return mTwitter.getOAuthAccessToken(args[0], args[1], args[2]);
		} catch (Exception e) {
			// Any failure becomes a null token, which onPostExecute reports as message 0 with no
			// object.
			return null;
		}
	}

	@Override
	protected void onPostExecute(AccessToken token) {
		mHandler.sendMessage(mHandler.obtainMessage(token == null ? 0 : 2, token));
	}
}
