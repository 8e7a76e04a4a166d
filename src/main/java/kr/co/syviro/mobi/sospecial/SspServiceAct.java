/*
 * Builds the left-hand services panel with talk and love buttons plus settings, and marks the
 * button of the service the user came from as selected. Tapping the selected button only closes
 * the panel. Any other tap opens its screen through open, which starts it and closes the panel.
 * Love leads to its tutorial until the configuration flag says the tutorial has been shown.
 */
package kr.co.syviro.mobi.sospecial;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import kr.co.syviro.mobi.sospecial.activities.love.LoveMainAct;
import kr.co.syviro.mobi.sospecial.activities.love.LoveTutorialActivity;
import kr.co.syviro.mobi.sospecial.activities.settings.SettingMainAct;
import kr.co.syviro.mobi.sospecial.activities.talk.TalkMainAct;
import kr.co.syviro.mobi.sospecial.manager.ConfigurationManager;

/**
 * The services panel, sliding in from the left: talk, love (the tutorial the first time) and the
 * settings. The int extra "index" marks the service the user comes from (0 talk, 1 love).
 */
public class SspServiceAct extends SspSlideViewContainerAct implements View.OnClickListener {

	/**
	 * Order matters: index i pairs with SspConsts.MENU_SERVICE_ICON[i] and with the "index" extra,
	 * so 0 is talk and 1 is love.
	 */
	private static final int[] SERVICE_BUTTONS = { R.id.btn_service_talk, R.id.btn_service_love };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPanel(getLayoutInflater().inflate(R.layout.sospecial_view_service_menu, null), true);
		// Without the extra the value is -1, which equals no i, so no button starts selected.
		int current = getIntent().getIntExtra("index", -1);
		for (int i = 0; i < SERVICE_BUTTONS.length; i++) {
			Button button = (Button) findViewById(SERVICE_BUTTONS[i]);
			button.setCompoundDrawablesWithIntrinsicBounds(SspConsts.MENU_SERVICE_ICON[i], 0, 0, 0);
			button.setSelected(i == current);
			button.setOnClickListener(this);
		}
		findViewById(R.id.btn_service_settings).setOnClickListener(this);
	}

	public void onClick(View v) {
		// A selected button is the service already under the panel, so the panel just closes back
		// to it.
		if (v.isSelected()) {
			finish();
		} else if (v.getId() == R.id.btn_service_talk) {
			open(new Intent(this, TalkMainAct.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
		} else if (v.getId() == R.id.btn_service_love) {
			// The settings manager is fetched before IS_LOVE_TUTORIAL_SHOWN is read on the next
			// line; its return value is dropped.
			ConfigurationManager.getSettingsManager(this);
			open(new Intent(this, ConfigurationManager.IS_LOVE_TUTORIAL_SHOWN ? LoveMainAct.class : LoveTutorialActivity.class));
		} else {
			open(new Intent(this, SettingMainAct.class));
		}
	}
}
