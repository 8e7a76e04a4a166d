package kr.co.syviro.mobi.sospecial;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Base of the side panels (friends, services). Before a panel opens, the screen under it calls
 * prepare, which keeps a picture of its content; the panel shows that content pushed aside, a
 * strip gapPx wide beside the panel. A tap on the strip or back closes the panel.
 */
public abstract class SspSlideViewContainerAct extends FragmentActivity {

	/**
	 * Static, so the picture taken on the calling screen reaches the panel activity; each prepare
	 * replaces it.
	 */
	private static Bitmap sContent;
	private static int sGap;

	public static void prepare(Activity activity, int contentViewId, int gapPx) {
		View content = activity.findViewById(contentViewId);
		sGap = gapPx;
		// Cleared first, so a missing or not yet measured view leaves no earlier picture behind;
		// the strip then shows none.
		sContent = null;
		if (content != null && content.getWidth() > 0 && content.getHeight() > 0) {
			// createBitmap throws on a zero width or height, hence the check above.
			sContent = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);
			content.draw(new Canvas(sContent));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sospecial_act_slide);
	}

	/**
	 * Shows the panel, on the left (the content strip on its right) or on the right.
	 */
	protected void setPanel(View panel, boolean onLeft) {
		((FrameLayout) findViewById(R.id.slide_panel)).addView(panel);
		ImageView strip = (ImageView) findViewById(onLeft ? R.id.slide_right : R.id.slide_left);
		// sGap stays 0 if prepare never ran in this process, which gives a strip of no width.
		strip.setLayoutParams(new LinearLayout.LayoutParams(sGap, LinearLayout.LayoutParams.MATCH_PARENT));
		strip.setVisibility(View.VISIBLE);
		if (sContent != null) {
			strip.setImageBitmap(sContent);
			// the content moved right shows its left edge beside a left panel, and its right
			// edge beside a right one
			Matrix shift = new Matrix();
			if (!onLeft)
				shift.setTranslate(sGap - sContent.getWidth(), 0);
			strip.setImageMatrix(shift);
		}
		strip.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Opens a screen from the panel, which closes.
	 */
	protected void open(Intent intent) {
		startActivity(intent);
		// The panel finishes, so back from the opened screen does not return to it.
		finish();
	}
}
