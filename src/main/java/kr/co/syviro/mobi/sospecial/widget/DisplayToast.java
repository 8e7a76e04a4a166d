package kr.co.syviro.mobi.sospecial.widget;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows a toast of one or two lines when run, so that a worker thread can post it to a handler.
 */
public class DisplayToast implements Runnable {

	private final String mText;
	private final Context mContext;
	private final boolean mLong;

	public DisplayToast(String line1, String line2, Context context, boolean longFlag) {
		// A null second line gives one line.
		mText = line2 == null ? line1 : line1 + "\n" + line2;
		mContext = context;
		mLong = longFlag;
	}

	/**
	 * Toast needs a looper, so post this to a handler rather than run it on a bare worker.
	 */
	public void run() {
		Toast.makeText(mContext, mText, mLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}
}
