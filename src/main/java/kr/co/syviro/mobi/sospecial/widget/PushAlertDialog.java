/*
 * The constructor builds the whole view in code: a vertical layout padded 12 dp holding an 18 sp
 * title, the message and a row of OK and Cancel buttons. The caller's listeners go to those
 * buttons unchanged and nothing here dismisses the dialog, so that is the listeners' job.
 */
package kr.co.syviro.mobi.sospecial.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import kr.co.syviro.mobi.sospecial.R;
import kr.co.syviro.mobi.sospecial.util.ResolutionUtils;

/**
 * The popup of a message that arrives while the screen is off: a title, the message, and two
 * buttons whose listeners the caller gives (left opens the chat, right closes).
 */
public class PushAlertDialog extends Dialog {

	public PushAlertDialog(Context context, String title, String message, View.OnClickListener left,
			View.OnClickListener right) {
		super(context);
		// Must come before setContentView, since requesting a window feature after content is
		// added throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		int pad = ResolutionUtils.convertDipToPx(context, 12);
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(pad, pad, pad, pad);
		TextView titleView = new TextView(context);
		titleView.setText(title);
		titleView.setTextSize(18);
		root.addView(titleView);
		TextView messageView = new TextView(context);
		messageView.setText(message);
		root.addView(messageView);
		LinearLayout buttons = new LinearLayout(context);
		// Width 0 with weight 1 on each button splits the row evenly between them; -2 is
		// wrap_content for the height.
		buttons.addView(button(context, R.string.ok, left), new LinearLayout.LayoutParams(0, -2, 1));
		buttons.addView(button(context, R.string.cancel, right), new LinearLayout.LayoutParams(0, -2, 1));
		root.addView(buttons);
		setContentView(root);
	}

	private static Button button(Context context, int label, View.OnClickListener listener) {
		Button button = new Button(context);
		button.setText(label);
		button.setOnClickListener(listener);
		return button;
	}
}
