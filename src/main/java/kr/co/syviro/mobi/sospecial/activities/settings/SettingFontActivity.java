/*
 * Lets the user pick one of four chat font sizes, with four checkboxes acting as a single-choice
 * group and each label drawn at the size it offers. One shared listener records the chosen index
 * and unchecks the previous box. It tracks that box in checkedViewID. Leaving the screen through
 * either back control stores the index and its matching size through the configuration manager.
 */
package kr.co.syviro.mobi.sospecial.activities.settings;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import kr.co.syviro.mobi.sospecial.R;
import kr.co.syviro.mobi.sospecial.manager.ConfigurationManager;

public class SettingFontActivity extends Activity implements View.OnClickListener {

	private Context mContext;
	private ConfigurationManager mSettingManager;

	/**
	 * Indices shared by FONT_SIZE and checkBoxes, so both arrays must keep the same
	 * small-to-extra-large order; index 2, for example, pairs cb_font_large with 16.
	 */
	private static final int SMALL = 0; // 폰트 크기 지정 용(index)
	private static final int NORMAL = 1;
	private static final int LARGE = 2;
	private static final int XLARGE = 3;

	/**
	 * Sizes handed to TextView.setTextSize, which reads them as scaled pixels; the selected entry
	 * is also the value saved as chat_font_size.
	 */
	private static final int[] FONT_SIZE = { 12, 14, 16, 18 };

	private int[] checkBoxes = { R.id.cb_font_small, R.id.cb_font_normal,
			R.id.cb_font_large, R.id.cb_font_xlarge }; // 폰트 크기를 나타내는 체크박스들
	/**
	 * ID of the box currently treated as the single checked one; the listener reads it to find and
	 * uncheck the previous box.
	 */
	private int checkedViewID;
	private int selectedIndex = 0; // 어떤 체크박스가 체크되어 있는지를 나타내는 변수

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_act_font);
		mContext = this;

		setHeaderView();

		mSettingManager = ConfigurationManager
				.getSettingsManager(mContext);

		/** 폰트 크기 설정 하는부분 **/
		for (int checkBoxId : checkBoxes) {
			// Every box gets the same listener, which is what makes the four behave as one
			// single-choice group.
			CheckBox cb_font = (CheckBox) findViewById(checkBoxId);
			cb_font.setOnCheckedChangeListener(mCheckedListener);
		}

		TextView tv_small = (TextView) findViewById(R.id.tv_font_small);
		TextView tv_normal = (TextView) findViewById(R.id.tv_font_normal);
		TextView tv_large = (TextView) findViewById(R.id.tv_font_large);
		TextView tv_xlarge = (TextView) findViewById(R.id.tv_font_xlarge);

		tv_small.setTextSize(FONT_SIZE[SMALL]);
		tv_normal.setTextSize(FONT_SIZE[NORMAL]);
		tv_large.setTextSize(FONT_SIZE[LARGE]);
		tv_xlarge.setTextSize(FONT_SIZE[XLARGE]);

		// The saved index picks the starting box. If it starts unchecked, setCheck's toggle checks
		// it and the listener copies its index into selectedIndex. Because checkedViewID already
		// matches, nothing else gets unchecked.
		checkedViewID = checkBoxes[ConfigurationManager.CHAT_FONT_INDEX];
		setCheck(checkedViewID);
	}

	/**
	 * 체크박스 OnCheckedChangeListener
	 */
	private CompoundButton.OnCheckedChangeListener mCheckedListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			// Only a box turning on changes selectedIndex. Unchecking the current box leaves the
			// last index in place, so that size is still saved even though no box shows as
			// checked.
			if (isChecked) {
				switch (buttonView.getId()) {
				case R.id.cb_font_small:
					selectedIndex = SMALL;
					break;
				case R.id.cb_font_normal:
					selectedIndex = NORMAL;
					break;
				case R.id.cb_font_large:
					selectedIndex = LARGE;
					break;
				case R.id.cb_font_xlarge:
					selectedIndex = XLARGE;
					break;
				}
			}

			// 이전에 체크된 적이 있으면 체크를 푼다.
			if (buttonView.getId() != checkedViewID) {
				CompoundButton cb = (CompoundButton) findViewById(checkedViewID);
				cb.setChecked(false);
				// This assignment must follow setChecked(false): that call re-enters the listener
				// for the old box, which still matches checkedViewID and so does nothing;
				// assigning first would make the nested call uncheck the new box.
				checkedViewID = buttonView.getId(); // 이전에 체크된 것을 새로운 것으로 바꾼다.
			}
		}
	};

	/** 선택된 폰트 인덱스와 크기를 저장한다. **/
	@Override
	public void onBackPressed() {
		System.out.println(selectedIndex);
		// Saves on every back press, including the header back button, whether or not the choice
		// changed; for example selectedIndex 3 stores chat_font 3 and chat_font_size 18.
		mSettingManager.setValue(
				"chat_font",
				selectedIndex);
		mSettingManager.setValue(
				"chat_font_size",
				FONT_SIZE[selectedIndex]);
		super.onBackPressed();
	}

	/** header **/
	private void setHeaderView() {
		RelativeLayout header = (RelativeLayout) findViewById(R.id.layout_header);
		Button backBtn = (Button) findViewById(R.id.btn_back);
		Button doneBtn = (Button) findViewById(R.id.btn_done);

		header.setBackgroundResource(R.drawable.settings_navigationbar_font);

		backBtn.setBackgroundResource(R.drawable.setting_backbtn_selector);
		doneBtn.setVisibility(View.GONE);

		backBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	/**
	 * 체크박스 버튼 체크 설정
	 * 
	 * @param id
	 *            CheckBox의 ID
	 */
	private void setCheck(int id) {
		CheckBox cb = ((CheckBox) findViewById(id));
		// Toggles rather than sets, so calling it on the box that is already checked clears it.
		cb.setChecked(!cb.isChecked());
	}

	@Override
	public void onClick(View v) {

		// Each row button toggles its matching checkbox, and the resulting change then runs
		// through mCheckedListener like a direct tap.
		switch (v.getId()) {
		case R.id.btn_font_small:
			setCheck(checkBoxes[SMALL]);
			break;
		case R.id.btn_font_normal:
			setCheck(checkBoxes[NORMAL]);
			break;
		case R.id.btn_font_large:
			setCheck(checkBoxes[LARGE]);
			break;
		case R.id.btn_font_xlarge:
			setCheck(checkBoxes[XLARGE]);
			break;
		}
	}

}
