/*
 * Takes args as access token, token secret and status text, and builds an authorized Twitter
 * client from TwitterActivity's consumer key and secret. It posts the text, then toasts success or
 * an unknown-error message on the UI thread.
 */
package kr.co.syviro.mobi.sospecial.sns;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import kr.co.syviro.mobi.sospecial.R;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.http.AccessToken;

/**
 * Tweets the invitation with the user's access token and secret.
 */
public class TwittRegistAsyncTask extends AsyncTask<String, Void, Boolean> {

	private final Context mContext;

	public TwittRegistAsyncTask(Context context) {
		mContext = context;
	}

	@Override
	protected Boolean doInBackground(String... args) {
		try {
			Twitter twitter = new TwitterFactory().getOAuthAuthorizedInstance(TwitterActivity.TWITTER_CONSUMER_KEY,
					TwitterActivity.TWITTER_CONSUMER_SECRET, new AccessToken(args[0], args[1]));
			twitter.updateStatus(args[2]);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean posted) {
		Toast.makeText(mContext, posted ? R.string.invite_facebook_success : R.string.unknown_error, Toast.LENGTH_SHORT).show();
	}
}
