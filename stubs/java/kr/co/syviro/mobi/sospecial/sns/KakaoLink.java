/*
 * Stand-in for the vendored KakaoLink SDK class, which no registry serves. KakaoTalk is another app:
 * this builds its kakaolink:// link, tells whether an installed app answers it, and starts it.
 */
package kr.co.syviro.mobi.sospecial.sns;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class KakaoLink {

	private static final String BASE = "kakaolink://sendurl";
	private final Context mContext;

	private KakaoLink(Context context) {
		mContext = context;
	}

	public static KakaoLink getLink(Context context) {
		return new KakaoLink(context);
	}

	public boolean isAvailableIntent() {
		Intent intent = new Intent(Intent.ACTION_SEND, Uri.parse(BASE));
		return !mContext.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
	}

	public void openKakaoAppLink(Activity activity, String url, String message, String appId, String appVer,
			String appName, String encoding, ArrayList<Map<String, String>> metaInfo) {
		JSONArray infos = new JSONArray();
		for (Map<String, String> info : metaInfo)
			infos.put(new JSONObject(info));
		String link = BASE + "?msg=" + encode(message, encoding) + "&url=" + encode(url, encoding) + "&appid="
				+ encode(appId, encoding) + "&appver=" + encode(appVer, encoding) + "&appname=" + encode(appName, encoding)
				+ "&apiver=2.0&type=app&metainfo=" + encode("{\"metainfo\":" + infos + "}", encoding);
		activity.startActivity(new Intent(Intent.ACTION_SEND, Uri.parse(link)));
	}

	private static String encode(String value, String encoding) {
		try {
			return URLEncoder.encode(value, encoding);
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}
}
