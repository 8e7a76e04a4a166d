/*
 * displayImage records which URL each view wants and answers from the shared cache under a key of
 * URL, size and shape. Otherwise it shows the placeholder and queues load on a pool of three
 * threads. load reads a cached file, downloading it first when missing, and decodes it scaled to
 * the size; the bitmap is rounded if asked, cached and passed to show. show runs on the main
 * looper and drops any picture the view no longer wants.
 */
package kr.co.syviro.mobi.sospecial.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kr.co.syviro.mobi.sospecial.SspConsts;
import kr.co.syviro.mobi.sospecial.SspTools;

/**
 * Loads pictures from the app server in the background, keeps them in a memory cache shared by all
 * loaders and in files under SspConsts.TALK_BUDDYIMG_PATH, and sets them on the UI thread. Pictures
 * come out with rounded corners unless setImageToSquare() is called. May be called from any thread.
 */
public class ImageLoader {

	/**
	 * Holds at most 64 pictures by count, since sizeOf is not overridden, shared by every loader.
	 */
	private static final LruCache<String, Bitmap> sMemory = new LruCache<String, Bitmap>(64);
	private static final ExecutorService sWorkers = Executors.newFixedThreadPool(3);
	/**
	 * Weak keys let dropped views be collected; the value is each view's latest URL, the test show
	 * applies.
	 */
	private static final Map<ImageView, String> sWanted = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

	private final Context mContext;
	private final int mPlaceholder;
	private final int mSize;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mRounded = true;

	public ImageLoader(Context context, int placeholder, int sizePx) {
		mContext = context.getApplicationContext();
		mPlaceholder = placeholder;
		mSize = sizePx;
	}

	public void setImageToSquare() {
		mRounded = false;
	}

	public void displayImage(final String url, final ImageView view) {
		sWanted.put(view, String.valueOf(url));
		// A URL at 100 px, rounded, keys as url#100r, so square and rounded copies of one picture
		// are cached apart.
		final String key = url + "#" + mSize + (mRounded ? "r" : "s");
		Bitmap cached = sMemory.get(key);
		if (cached != null) {
			show(view, url, cached);
			return;
		}
		// Only a positive resource id gets a placeholder; without one the view keeps its old
		// picture until the load lands.
		if (mPlaceholder > 0)
			show(view, url, null);
		// A null or empty URL stops here, after the placeholder, so nothing is queued.
		if (TextUtils.isEmpty(url))
			return;
		sWorkers.execute(new Runnable() {
			public void run() {
				Bitmap bitmap = load(url);
				if (bitmap != null && mRounded)
					bitmap = SspTools.roundGivenBitmapImage(mContext, bitmap);
				if (bitmap != null) {
					sMemory.put(key, bitmap);
					show(view, url, bitmap);
				}
			}
		});
	}

	private void show(final ImageView view, final String url, final Bitmap bitmap) {
		mHandler.post(new Runnable() {
			public void run() {
				// a recycled row may want another picture by now
				if (!String.valueOf(url).equals(sWanted.get(view)))
					return;
				if (bitmap != null)
					view.setImageBitmap(bitmap);
				else
					view.setImageResource(mPlaceholder);
			}
		});
	}

	private Bitmap load(String url) {
		File dir = IOUtil.getCacheDirForLoveProfile(mContext, SspConsts.TALK_BUDDYIMG_PATH);
		// The file is named by the URL's hashCode, and an existing file is used without asking the
		// server again; a failed download deletes the partial file.
		File file = new File(dir, String.valueOf(url.hashCode()));
		if (!file.exists()) {
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(15000);
				conn.setReadTimeout(15000);
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
					return null;
				InputStream in = conn.getInputStream();
				FileOutputStream out = new FileOutputStream(file);
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0;)
					out.write(buf, 0, n);
				out.close();
				in.close();
			} catch (Exception e) {
				file.delete();
				return null;
			}
		}
		return IOUtil.decodeFile(file, mSize);
	}
}
