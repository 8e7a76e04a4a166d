/*
 * Shows one picture full screen: the IMAGE_URL extra goes through SspTools.getSspProfileImageUrl
 * with false, and a square ImageLoader loads it into the layout's image view, with the
 * profile-popup picture as placeholder. A tap on the picture finishes the activity.
 */
package kr.co.syviro.mobi.sospecial.activities.talk;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import kr.co.syviro.mobi.sospecial.R;
import kr.co.syviro.mobi.sospecial.SspTools;
import kr.co.syviro.mobi.sospecial.util.ImageLoader;

/**
 * A friend's picture, extra IMAGE_URL, full screen; a tap closes it.
 */
public class TalkShareImageActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.talk_act_share_image);
		ImageView image = (ImageView) findViewById(R.id.iv_share_image);
		// The screen width is the target size, so the picture is halved only while its shorter
		// side stays at least that wide.
		ImageLoader loader = new ImageLoader(this, R.drawable.talk_profilepopup_pic, getResources().getDisplayMetrics().widthPixels);
		loader.setImageToSquare();
		loader.displayImage(SspTools.getSspProfileImageUrl(getIntent().getStringExtra("IMAGE_URL"), false), image);
		image.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
