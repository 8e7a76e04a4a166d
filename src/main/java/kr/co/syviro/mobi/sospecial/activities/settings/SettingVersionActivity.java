/*
 * Shows the installed app's version name and offers a button that opens the app's store listing.
 * onCreate wires the header and the download button, and onResume refreshes the version text each
 * time the screen becomes visible.
 */
package kr.co.syviro.mobi.sospecial.activities.settings;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import kr.co.syviro.mobi.sospecial.R;
import kr.co.syviro.mobi.sospecial.SspTools;

public class SettingVersionActivity extends Activity {
	/* member variables */
	private Context mContext;
	private TextView tv_curVersion;
	private Button btnDownload;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_act_version);
		mContext = this;
		setHeaderView();

		tv_curVersion = (TextView) this.findViewById(R.id.tv_settings_curVersion);
		btnDownload = (Button) this.findViewById(R.id.btn_settings_download);


		btnDownload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// The market scheme opens the store app; if no activity can handle it, the
					// ActivityNotFoundException branch opens the same listing as a web page.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=kr.co.syviro.mobi.sospecial")));
				} catch (ActivityNotFoundException anfe) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri
							.parse("http://play.google.com/store/apps/details?id=kr.co.syviro.mobi.sospecial")));
				}
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Read in onResume rather than onCreate, so the text is set again every time the screen
		// returns to the front.
		String verName = SspTools.getVersionName(mContext);
		tv_curVersion.setText(verName);
	}

	private void setHeaderView() {
		RelativeLayout header = (RelativeLayout) this.findViewById(R.id.layout_header);
		Button backBtn = (Button) this.findViewById(R.id.btn_back);
		Button doneBtn = (Button) this.findViewById(R.id.btn_done);
		header.setBackgroundResource(R.drawable.settings_navigationbar_ver);
		backBtn.setBackgroundResource(R.drawable.setting_backbtn_selector);
		// Only Back is offered, and it leaves through the default back handling.
		doneBtn.setVisibility(View.GONE);

		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}
}
