package kr.co.syviro.mobi.sospecial.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.Window;
import android.widget.TextView;

import kr.co.syviro.mobi.sospecial.util.ResolutionUtils;

/**
 * A progress dialog without the spinning wheel: a plain box with a message. The factory only
 * makes it; callers show it while they work and dismiss it after.
 */
public class NoWheelProgressDialog extends Dialog {

	public NoWheelProgressDialog(Context context) {
		super(context);
	}

	public static NoWheelProgressDialog show(Context context, CharSequence title, CharSequence message,
			boolean indeterminate, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		NoWheelProgressDialog dialog = new NoWheelProgressDialog(context);
		// This must come before setContentView, or the platform throws.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		TextView text = new TextView(context);
		int pad = ResolutionUtils.convertDipToPx(context, 16);
		text.setPadding(pad, pad, pad, pad);
		// A null or empty message shows the default text.
		text.setText(TextUtils.isEmpty(message) ? "Please wait…" : message);
		dialog.setContentView(text);
		dialog.setCancelable(cancelable);
		dialog.setOnCancelListener(cancelListener);
		return dialog;
	}
}
