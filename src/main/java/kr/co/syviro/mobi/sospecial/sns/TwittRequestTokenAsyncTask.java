package kr.co.syviro.mobi.sospecial.sns;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;

import twitter4j.Twitter;
import twitter4j.http.RequestToken;

/**
 * Asks Twitter for a request token with the consumer key and secret, and hands it to the handler
 * as message 1 (0 when it fails).
 */
public class TwittRequestTokenAsyncTask extends AsyncTask<String, Void, RequestToken> {

	private final Twitter mTwitter;
	private final Handler mHandler;

	public TwittRequestTokenAsyncTask(Activity activity, Twitter twitter, Handler handler) {
		mTwitter = twitter;
		mHandler = handler;
	}

	@Override
	protected RequestToken doInBackground(String... keys) {
		try {
			// keys are the consumer key and secret. They must be set before the request token is
			// asked for.
			mTwitter.setOAuthConsumer(keys[0], keys[1]);
			return mTwitter.getOAuthRequestToken();
		} catch (Exception e) {
			// Any failure, including setting the consumer, gives message 0.
			return null;
		}
	}

	@Override
	protected void onPostExecute(RequestToken token) {
		mHandler.sendMessage(mHandler.obtainMessage(token == null ? 0 : 1, token));
	}
}
