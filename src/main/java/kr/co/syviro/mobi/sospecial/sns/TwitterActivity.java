/*
 * Runs the twitter4j OAuth PIN flow inside a WebView and hands the resulting access token back to
 * the calling screen. onCreate starts a task that fetches a request token with the consumer key
 * and secret. On message 1 the handler loads the authorization page and attaches the GETPINNUMBER
 * bridge. After each page load, a script passes the oauth_pin element's HTML to showHTML, which
 * parses the PIN and starts the access-token task. Message 2 returns the token as extras, and
 * message 0 cancels.
 */
package kr.co.syviro.mobi.sospecial.sns;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import kr.co.syviro.mobi.sospecial.R;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.http.AccessToken;
import twitter4j.http.RequestToken;

public class TwitterActivity extends Activity {
	public static final String TWITTER_CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY"; // 트위터에서 부여한
																		// 값
	public static final String TWITTER_CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";// 트위터에서
																		// 부여한 값

	private WebView webView;
	private Twitter twitter;
	private RequestToken requestToken;
	private AccessToken accessToken;

	/**
	 * The handler is passed to both tasks; what selects the step and obj carries the RequestToken
	 * or AccessToken.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// 인증 토큰을 얻었으므로 웹뷰로 인증 페이지 표시하여 인증 PIN 얻어옴
				requestToken = (RequestToken) msg.obj;
				// The requestToken set here is also read by the URL filter and by the access-token
				// step, so both depend on message 1 arriving first.
				webView.loadUrl(requestToken.getAuthorizationURL());

				// 웹뷰에서 취득된 인증 핀(PIN) 번호를 자바스크립트 인터페이스로 받아옴
				webView.addJavascriptInterface(new MyJavaScriptInterface(),
						"GETPINNUMBER");
				break;
			case 2: // 엑세스 토큰을 얻었으니 호출한 화면으로 결과 반환
				accessToken = (AccessToken) msg.obj;

				Intent intent = getIntent();
				// The launching intent is reused as the result and carries the token, tokenSecret
				// and nick extras.
				intent.putExtra("token", accessToken.getToken());
				intent.putExtra("tokenSecret", accessToken.getTokenSecret());
				intent.putExtra("nick", accessToken.getScreenName());

				setResult(RESULT_OK, intent);
				finish();
				break;
			case 0: // Twitter 인증이 완료되지 않은 경우
				setResult(RESULT_CANCELED);
				finish();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.twitter_activity);
		webView = (WebView) findViewById(R.id.webView);
		webView.setWebViewClient(new CallBack());
		webView.getSettings().setJavaScriptEnabled(true);

		// 트위터 팩토리로부터 인스턴스를 얻어와 트위터에 접속을 시작한다.
		twitter = new TwitterFactory().getInstance();
		TwittRequestTokenAsyncTask requestTokenAsyncTask = new TwittRequestTokenAsyncTask(
				TwitterActivity.this, twitter, mHandler);
		requestTokenAsyncTask.execute(TWITTER_CONSUMER_KEY,
				TWITTER_CONSUMER_SECRET);
	}

	public String parserNumber(String html) {

		// Takes the sixth piece of the markup split on '>' and keeps its first 7 characters; fewer
		// than six pieces, or a piece shorter than 7 characters, throws an index exception.
		String pin = html.split(">")[5];
		pin = pin.substring(0, 7);
		return pin;
	}

	class MyJavaScriptInterface {

		public void showHTML(String html) {
			if (html != null && !html.equals("")) {
				final String realpin = parserNumber(html);// 핀 번호 파싱
				try {
					// The bridge method runs off the main thread, so the access-token task is
					// started through runOnUiThread.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							TwittOAuthTokenAsyncTask oAuthTokenAsyncTask = new TwittOAuthTokenAsyncTask(
									TwitterActivity.this, twitter, mHandler);
							oAuthTokenAsyncTask.execute(
									requestToken.getToken(),
									requestToken.getTokenSecret(), realpin);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
	}

	private class CallBack extends WebViewClient {

		ProgressDialog dialog = new ProgressDialog(TwitterActivity.this);

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// the page with the bridge stays on the authorization host; other links are not followed
			if (Uri.parse(url).getHost().equals(Uri.parse(requestToken.getAuthorizationURL()).getHost()))
				view.loadUrl(url);
			// Returning true in every case stops the WebView from following links itself, so only
			// the same-host URLs loaded above are shown.
			return true;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			dialog.setMessage("로딩중...");
			if (!dialog.isShowing())
				try {
					dialog.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// After every finished page this script hands the oauth_pin element's inner HTML to
			// the bridge; showHTML ignores null or empty text.
			view.loadUrl("javascript:window.GETPINNUMBER.showHTML"
					+ "(document.getElementById('oauth_pin').innerHTML);");
			dialog.dismiss();
		}
	}
}
