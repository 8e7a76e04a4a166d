/*
 * Lets the user pick one of six alarm sound pairs, each an "in" sound and an "out" sound. The
 * check boxes behave like radio buttons through mCheckedListener. Checking a box stores the pair's
 * indexes and plays the in sound, then the out sound 1000 ms later. Pressing back saves both
 * indexes and their raw resource ids through ConfigurationManager.
 */
package kr.co.syviro.mobi.sospecial.activities.settings;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import kr.co.syviro.mobi.sospecial.R;
import kr.co.syviro.mobi.sospecial.manager.ConfigurationManager;
import kr.co.syviro.mobi.sospecial.manager.SoundManager;

public class SettingSoundsActivity extends Activity implements View.OnClickListener
{

	private Context			mContext;
	/**
	 * Box k selects the pair at mSounds[2k] and mSounds[2k+1], so this order must match mSounds.
	 */
	private int[]			checkBoxes	= { R.id.cb_sound1, R.id.cb_sound2,
												R.id.cb_sound3, R.id.cb_sound4,
												R.id.cb_sound5, R.id.cb_sound6, };

	private SoundManager mSoundManager;

	/**
	 * These stay 0 and 1 until a box is checked, and onBackPressed saves whatever they hold.
	 */
	private int inSoundIndex	= 0;
	private int outSoundIndex	= 0;

	/**
	 * Even positions hold in sounds and odd positions hold out sounds, two per check box.
	 */
	private int[] mSounds = {	R.raw.alarm_sound1_in, R.raw.alarm_sound1_out,
								R.raw.alarm_sound2_in, R.raw.alarm_sound2_out,
								R.raw.alarm_sound3_in, R.raw.alarm_sound3_out, 
								R.raw.alarm_sound4_in, R.raw.alarm_sound4_out,
								R.raw.alarm_sound5_in, R.raw.alarm_sound5_out,
								R.raw.alarm_sound6_in, R.raw.alarm_sound6_out};

	/**
	 * Id of the box currently treated as checked. The listener uses it to uncheck the previous
	 * box.
	 */
	private int								checkedViewID;
	private ConfigurationManager	mSettingManager;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_act_sounds);
		mContext = this;

		setHeaderView();

		mSettingManager = ConfigurationManager.getSettingsManager(mContext);

		mSoundManager = SoundManager.getInstance();
		mSoundManager.initSounds(mContext);
		mSoundManager.loadSounds();

		for (int checkBoxId : checkBoxes) {
			final CheckBox cb_sound = (CheckBox) this.findViewById(checkBoxId);
			cb_sound.setOnCheckedChangeListener(mCheckedListener);
		}


		// check the box of the saved sound
		checkedViewID = checkBoxes[ConfigurationManager.NOTI_IN_SOUND_INDEX / 2];
		// The saved in index is always even, so halving it gives the box: index 6 gives
		// checkBoxes[3]. If that box starts unchecked, the toggle fires mCheckedListener, which
		// restores inSoundIndex and outSoundIndex and plays the pair.
		setCheck(checkedViewID);
	}

	@Override
	public void onBackPressed() {
		// Both the indexes and their resource ids are saved, for example 4, 5, mSounds[4] and
		// mSounds[5] for box 3.
		mSettingManager.setValue("noti_in_sound_index",
				inSoundIndex);
		mSettingManager.setValue("noti_out_sound_index",
				outSoundIndex);
		mSettingManager.setValue("noti_in_sound_file",
				mSounds[inSoundIndex]);
		mSettingManager.setValue("noti_out_sound_file",
				mSounds[outSoundIndex]);

		super.onBackPressed();
	}
	
	private void setHeaderView() {
		RelativeLayout header = (RelativeLayout) findViewById(R.id.layout_header);

		Button backBtn = (Button) findViewById(R.id.btn_back);
		Button doneBtn = (Button) findViewById(R.id.btn_done);

		header.setBackgroundResource(R.drawable.settings_navigationbar_sound);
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
	public void onClick(View v) {

		// Maps each sound row's button to its check box by position, so tapping a row toggles that
		// box.
		switch (v.getId()) {
			case R.id.btn_sound1: {
				setCheck(checkBoxes[0]);
				break;
			}
			case R.id.btn_sound2: {
				setCheck(checkBoxes[1]);
				break;
			}
			case R.id.btn_sound3: {
				setCheck(checkBoxes[2]);
				break;
			}
			case R.id.btn_sound4: {
				setCheck(checkBoxes[3]);
				break;
			}
			case R.id.btn_sound5: {
				setCheck(checkBoxes[4]);
				break;
			}
			case R.id.btn_sound6: {
				setCheck(checkBoxes[5]);
				break;
			}
		}
	}

	private void setCheck(int id) {
		CheckBox cb = (CheckBox) this.findViewById(id);
		// Toggles rather than sets. Tapping the already checked box unchecks it, which leaves no
		// box checked while keeping the last indexes.
		cb.setChecked(!cb.isChecked());
	}

	CompoundButton.OnCheckedChangeListener mCheckedListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

			// Only a newly checked box changes the sound indexes. Unchecking only flows into the
			// radio logic below.
			if (isChecked) {

				switch (buttonView.getId()) {
					case R.id.cb_sound1: {
						inSoundIndex = 0;
						outSoundIndex = 1;
						break;
					}
					case R.id.cb_sound2: {
						inSoundIndex = 2;
						outSoundIndex = 3;
						break;
					}
					case R.id.cb_sound3: {
						inSoundIndex = 4;
						outSoundIndex = 5;
						break;
					}
					case R.id.cb_sound4: {
						inSoundIndex = 6;
						outSoundIndex = 7;
						break;
					}
					case R.id.cb_sound5: {
						inSoundIndex = 8;
						outSoundIndex = 9;
						break;
					}
					case R.id.cb_sound6: {
						inSoundIndex = 10;
						outSoundIndex = 11;
						break;
					}
				}

				// The out sound is delayed by one second on the UI thread's handler, so the in
				// sound plays first.
				mSoundManager.playSound(inSoundIndex, 1.0F);

				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						mSoundManager.playSound(outSoundIndex, 1.0F);
					}
				}, 1000L);
			}

			// checkedViewID is updated only after the old box is unchecked. The nested listener
			// call for that box then matches checkedViewID and stops there, instead of unchecking
			// the new box.
			if (buttonView.getId() != checkedViewID) {
				((CompoundButton) findViewById(checkedViewID)).setChecked(false);
				checkedViewID = buttonView.getId();
			}
		}
	};
}
