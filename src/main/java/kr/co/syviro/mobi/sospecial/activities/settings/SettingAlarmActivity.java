/*
 * Shows four notification switches (push, preview, sound and vibration) and the name of the
 * current alert sound. onCreate copies the ConfigurationManager static flags into setChecked and
 * applies them to the checkboxes. Checkbox changes and row-button taps update that same array.
 * onBackPressed writes the array to storage under four keys, so changes are kept only when leaving
 * through back, either the device key or the header back button. The sound label is refreshed in
 * onResume, so a choice made in SettingSoundsActivity shows when the user returns.
 */
package kr.co.syviro.mobi.sospecial.activities.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import kr.co.syviro.mobi.sospecial.R;
import kr.co.syviro.mobi.sospecial.manager.ConfigurationManager;

public class SettingAlarmActivity extends Activity implements 
	CompoundButton.OnCheckedChangeListener, View.OnClickListener {
	
	/**
	 * Indexes into both setChecked and checkBoxes, so the order of checkBoxes must follow these
	 * constants.
	 */
	private static final int PUSH = 0, PREVIEW = 1, SOUND = 2, VIBRATION = 3;
	private boolean[] setChecked;
	private TextView tv_sounds;
	private Context mContext;
	private ConfigurationManager mSettingManager;
	
	/**
	 * Position SOUND holds cb_alert_alarm, so the "alarm" checkbox drives the sound flag.
	 */
	private int[] checkBoxes = {
		R.id.cb_alert_push,
		R.id.cb_alert_preview,
		R.id.cb_alert_alarm,
		R.id.cb_alert_vibraion
	};
	
	/**
	 * Indexed by NOTI_IN_SOUND_INDEX / 2 in onResume, so two stored indexes share each name.
	 */
	private int[] soundsName = {
		R.string.settings_sound1,
		R.string.settings_sound2,
		R.string.settings_sound3,
		R.string.settings_sound4,
		R.string.settings_sound5,
		R.string.settings_sound6
	}; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_act_alarm);
		
		mContext = this;
		
		setHeaderView();

		mSettingManager = ConfigurationManager.getSettingsManager(mContext);
		setChecked = new boolean[4];

		setChecked[PUSH] = ConfigurationManager.IS_PUSH_ENABLE;
		setChecked[PREVIEW] = ConfigurationManager.IS_PREVIEW_ENABLE;
		setChecked[SOUND] = ConfigurationManager.IS_SOUND_ENABLE;
		setChecked[VIBRATION] = ConfigurationManager.IS_VIBRATE_ENABLE;
		
		// The listener is attached before setChecked, so the initial setChecked call can fire
		// onCheckedChanged, which only writes the same value back into setChecked.
		for(int i=0; i<checkBoxes.length; i++) {
			CheckBox cb = (CheckBox)findViewById(checkBoxes[i]);
			cb.setOnCheckedChangeListener(this);
			cb.setChecked(setChecked[i]);
		}
		
		tv_sounds 	= (TextView)findViewById(R.id.tv_alert_sounds);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Integer division, for example a stored index of 5 gives 5 / 2 = 2, which shows
		// settings_sound3.
		int idx = ConfigurationManager.NOTI_IN_SOUND_INDEX / 2;
		tv_sounds.setText(getString(soundsName[idx]));
	}

	@Override
	public void onBackPressed() {
		// The literal indexes 0 to 3 equal PUSH, PREVIEW, SOUND and VIBRATION, so each key gets
		// its matching flag.
		mSettingManager.setValue("noti_push_enable", setChecked[0]);
		mSettingManager.setValue("noti_preview_enable", setChecked[1]);
		mSettingManager.setValue("noti_sound_enable", setChecked[2]);
		mSettingManager.setValue("noti_vibrate_enable", setChecked[3]);
		super.onBackPressed();
	}

	/**
	 * 상단 타이틀 바를 설정한다.
	 */
	private void setHeaderView() {
		RelativeLayout header = (RelativeLayout)findViewById(R.id.layout_header);
		Button backBtn  = (Button)findViewById(R.id.btn_back);
		Button doneBtn  = (Button)findViewById(R.id.btn_done);

		header.setBackgroundResource(R.drawable.settings_navigationbar_alert);
		backBtn.setBackgroundResource(R.drawable.setting_backbtn_selector);
		doneBtn.setVisibility(View.GONE);

		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Maps the changed checkbox back to its slot by matching its view id against checkBoxes.
		int id = buttonView.getId();
		
		if(id == checkBoxes[PUSH]) 			setChecked[PUSH] = isChecked;
		else if(id == checkBoxes[PREVIEW]) 	setChecked[PREVIEW] = isChecked;
		else if(id == checkBoxes[SOUND]) 	setChecked[SOUND] = isChecked;
		else if(id == checkBoxes[VIBRATION]) setChecked[VIBRATION] = isChecked;
	}

	@Override
	public void onClick(View v) {
		// Each row button toggles its checkbox, except the sounds row, which opens the sound
		// picker instead.
		switch(v.getId()) {
		
		case R.id.btn_alert_push:
			setCheck(PUSH);
			break;
			
		case R.id.btn_alert_preview:
			setCheck(PREVIEW);
			break;
			
		case R.id.btn_alert_sounds:
			startActivity(new Intent(mContext, SettingSoundsActivity.class));
			break;
			
		case R.id.btn_alert_alarm:
			setCheck(SOUND);
			break;
			
		case R.id.btn_alert_vibraion:
			setCheck(VIBRATION);
			break;
		}
	}
	
	private void setCheck(int idx) {
		CheckBox cb = (CheckBox)findViewById(checkBoxes[idx]);
		// Inverts the current state. setChecked also triggers onCheckedChanged, which stores the
		// same value that the next line stores.
		boolean isCheck = cb.isChecked() ? false : true;
		cb.setChecked(isCheck);
		setChecked[idx] = isCheck;
	}

}
