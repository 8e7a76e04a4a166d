/*
 * Lets the user edit dating search criteria and saves them to the server. onCreateView builds the
 * wheels, check boxes and radio groups in initCtrl. It then fills them in initSearchInfo, either
 * from the "results" map passed as an argument (when the is_searchinfo_signed preference is set
 * and the map has entries) or from the user's own profile. Paired top and bottom wheels form
 * from/to ranges that the scroll listeners keep ordered, and check box listeners keep each "don't
 * mind" box exclusive. The save button posts every field on a background thread; on a "result_ok"
 * reply it updates the configuration, notifies the service and writes the same fields to a file.
 */
package kr.co.syviro.mobi.sospecial.activities.love;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import antistatic.spinnerwheel.AbstractWheel;
import antistatic.spinnerwheel.OnWheelScrollListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import kr.co.syviro.mobi.sospecial.SspConsts;
import kr.co.syviro.mobi.sospecial.R;
import kr.co.syviro.mobi.sospecial.SspService;
import kr.co.syviro.mobi.sospecial.SspTools;
import kr.co.syviro.mobi.sospecial.adapter.LoveWheelTextAdapter;
import kr.co.syviro.mobi.sospecial.holder.LoveMyProfileInfo;
import kr.co.syviro.mobi.sospecial.manager.ConfigurationManager;
import kr.co.syviro.mobi.sospecial.manager.FileManager;
import kr.co.syviro.mobi.sospecial.util.http.HttpPostRequest;
import kr.co.syviro.mobi.sospecial.widget.NoWheelProgressDialog;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.osmdroid.views.overlay.MyLocationOverlay;

/**
 * Needs a "results" argument holding a serializable HashMap<String, String>; onCreateView casts it
 * without a check.
 */
public class LoveSearchInfoFragment extends Fragment {

	private Context mContext;
	private ConfigurationManager mConfigurationManager;
	private LoveMyProfileInfo mMyInfoProfile;
	private MyLocationOverlay mLocationOverlay;
	private NoWheelProgressDialog mProgressDialog;

	/**
	 * Label from R.string.dont_mind, inserted at index 0 of every wheel list by the scrollbar
	 * builders, so index 0 of any wheel means no preference.
	 */
	private String mDontMind;
	/**
	 * Read from the preference in onCreate and used by initSearchInfo to choose between saved
	 * results and the profile; the upload thread re-reads it before setting the preference to
	 * true.
	 */
	private boolean isSearchInfoSigned = false;

	/**
	 * Item lists for the wheels, refilled from LoveConsts in initCtrl and handed to the wheel
	 * adapters; indexOf on them turns saved text into a wheel position.
	 */
	private ArrayList<String> mAges = new ArrayList<String>(),
			mHeights = new ArrayList<String>(),
			mWeights = new ArrayList<String>(),
			mAcademics = new ArrayList<String>(),
			mIncomes = new ArrayList<String>(),
			mLocations = new ArrayList<String>();
	private View mSearchInfoFragmentView;
	/**
	 * Top wheels hold the "from" end of a range and bottom wheels the "to" end; mMovingWheel is
	 * the wheel whose scroll last started, shared by both scroll listeners.
	 */
	private AbstractWheel hvAgeTop, hvAgeBottom, hvHeightTop, hvHeightBottom,
			hvWeightTop, hvWeightBottom, hvAcademicTop, hvAcademicBottom,
			hvIncomeTop, hvIncomeBottom, hvLocation, mMovingWheel;

	private RadioGroup mRgGender, mRgHouse, mRgCar, mRgSmoke, mRgDrink,
			mRgReligion;
	private Button mBtnSave, mBtnLocation;
	private TextView mTvLocation;
	/**
	 * Coordinate sent with the criteria; set from the saved results, from the profile, or from the
	 * map screen's result.
	 */
	private String mCoordinate;
	/**
	 * Request code that ties the map screen's answer in onActivityResult to the location button.
	 */
	private static final int GET_SEARCH_LOCATION = 200;

	/**
	 * A checked box is uploaded as its position in these arrays, and position 0 is the "don't
	 * mind" box that both check listeners treat specially.
	 */
	private final int[] mCbJobId = { R.id.cb_job_dontmind, R.id.cb_student,
			R.id.cb_jobless, R.id.cb_employee, R.id.cb_proffesion, R.id.cb_owner },

	mCbBloodId = { R.id.cb_blood_dontmind, R.id.cb_blood_a,
			R.id.cb_blood_b, R.id.cb_blood_o, R.id.cb_blood_ab };

	/**
	 * On load, a saved value v checks element v - 1 (gender also maps 0 to the first), so these
	 * orders must match the button positions the upload derives from each group.
	 */
	private int[] mGenderIds = { R.id.btn_maleicon, R.id.btn_femaleicon },
			mHouseIds = { R.id.rb_house_on, R.id.rb_house_off,
					R.id.rb_house_dontmind },
			mCarIds = { R.id.rb_car_on, R.id.rb_car_off, R.id.rb_car_dontmind },
			mCigarIds = { R.id.rb_smoke_on, R.id.rb_smoke_off,
					R.id.rb_smoke_dontmind },
			mDrinkIds = { R.id.rb_drink_on, R.id.rb_drink_off,
					R.id.rb_drink_dontmind },
			mReligionIds = { R.id.rb_religion_on, R.id.rb_religion_off,
					R.id.rb_religion_dontmind };

	/**
	 * Sizes match the id arrays above; initCtrl fills each slot from the id at the same position.
	 */
	private CheckBox[] mCbJobs = new CheckBox[6], mCbBloods = new CheckBox[5];

	// Listeners
	private CompoundButton.OnCheckedChangeListener mAcademicChangeListener = new CompoundButton.OnCheckedChangeListener() {

		// Keeps "don't mind" exclusive among the job boxes: checking it clears every other box,
		// and checking any other box clears it. Unchecking changes nothing, so all boxes can end
		// up clear. The setChecked(false) calls re-enter this listener with isChecked false and
		// stop there.
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			switch (buttonView.getId()) {
			case R.id.cb_job_dontmind:

				if (isChecked) {
					for (CheckBox cb : mCbJobs) {
						if (cb.getId() == R.id.cb_job_dontmind) {
							continue;
						}
						cb.setChecked(false);
					}
				}

				break;
			default:

				if (isChecked) {
					if (mCbJobs[0].isChecked()) {
						mCbJobs[0].setChecked(false);
					}
				}
				break;
			}
		}
	};

	/**
	 * Same exclusivity rule as the job listener, applied to the blood type boxes.
	 */
	private CompoundButton.OnCheckedChangeListener mBloodChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			switch (buttonView.getId()) {
			case R.id.cb_blood_dontmind:

				if (isChecked) {
					for (CheckBox cb : mCbBloods) {
						if (cb.getId() == R.id.cb_blood_dontmind) {
							continue;
						}
						cb.setChecked(false);
					}
				}

				break;

			default:

				if (isChecked) {
					if (mCbBloods[0].isChecked()) {
						mCbBloods[0].setChecked(false);
					}
				}

				break;
			}
		}
	};

	private View.OnClickListener mListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_location:

				// The current address text goes to the map screen; its answer comes back in
				// onActivityResult under GET_SEARCH_LOCATION.
				final String curLoc = mTvLocation.getText().toString();

				final Intent intent = new Intent(mContext,
						LoveShareMapActivity.class);
				intent.putExtra("location", curLoc);
				startActivityForResult(intent, GET_SEARCH_LOCATION);
				break;
			case R.id.btn_save_search:

				uploadSearchInfo();

				break;
			}
		}
	};

	/**
	 * Attached to each top wheel: when it stops, updateBottomValues pulls the partner bottom wheel
	 * along so a range never ends before it starts.
	 */
	private OnWheelScrollListener mTopWheelScrollListener = new OnWheelScrollListener() {

		@Override
		public void onScrollingStarted(AbstractWheel wheel) {
			mMovingWheel = wheel;
		}

		@Override
		public void onScrollingFinished(AbstractWheel wheel) {
			// Reads mMovingWheel rather than the wheel argument, so it relies on
			// onScrollingStarted having stored the same wheel.
			int idx = mMovingWheel.getCurrentItem();

			updateBottomValues(idx);
		}
	};

	/**
	 * Attached to each bottom wheel: when it stops, updateTopValues pulls the partner top wheel
	 * down.
	 */
	private OnWheelScrollListener mBottomWheelScrollListener = new OnWheelScrollListener() {

		@Override
		public void onScrollingStarted(AbstractWheel wheel) {
			mMovingWheel = wheel;

		}

		@Override
		public void onScrollingFinished(AbstractWheel wheel) {
			int idx = mMovingWheel.getCurrentItem();
			updateTopValues(idx);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mConfigurationManager = ConfigurationManager
				.getSettingsManager(getActivity());
		// Cached here for initSearchInfo, which runs later from onCreateView.
		isSearchInfoSigned = mConfigurationManager.getPreference().getBoolean(
				"is_searchinfo_signed", false);
		{
			// Created now so that initSearchInfo, onDestroy and the upload thread can show and
			// dismiss the same dialog.
			mProgressDialog = NoWheelProgressDialog.show(getActivity(), "", "",
					true, true, null);
		}

	}

	@SuppressWarnings("unchecked")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mSearchInfoFragmentView = inflater.inflate(
				R.layout.love_fragment_searchinfo, null);
		// The map must be present when the preference is set, since initSearchInfo then calls
		// size() on it.
		HashMap<String, String> results = (HashMap<String, String>) getArguments()
				.getSerializable("results");

		// initCtrl must run first: it builds the lists and finds the views that initSearchInfo
		// positions and checks.
		initCtrl(mSearchInfoFragmentView);
		initSearchInfo(results);

		return mSearchInfoFragmentView;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}

		// Starting from the fragment's root view, drops each background drawable's callback to its
		// view and empties every view group.
		unbindDrawables(mSearchInfoFragmentView);
		System.gc();
	}

	/**
	 * Depth-first: children are visited before their parent's removeAllViews, so every level of
	 * the tree is cleared.
	 */
	private void unbindDrawables(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
	}

	private void initCtrl(View v) {

		// Base context of the activity, kept for the adapters, the network check, the HTTP request
		// and the file manager, including use from the upload thread.
		this.mContext = getActivity().getBaseContext();

		mDontMind = getString(R.string.dont_mind);

		// Cleared before refilling because the scrollbar builders insert extra entries into these
		// lists; without this, a recreated view would collect repeated labels.
		mAges.clear();
		mIncomes.clear();
		mHeights.clear();
		mWeights.clear();
		mAcademics.clear();
		mLocations.clear();

		mAges.addAll(LoveConsts.getAges());
		mIncomes.addAll(LoveConsts.getIncomes());
		mHeights.addAll(LoveConsts.getHeights());
		mWeights.addAll(LoveConsts.getWeights());
		mAcademics.addAll(LoveConsts.getAcademics(mContext));
		mLocations.addAll(LoveConsts.getLocation());

		mRgGender = (RadioGroup) v.findViewById(R.id.rg_gender);
		mRgHouse = (RadioGroup) v.findViewById(R.id.rg_house);
		mRgCar = (RadioGroup) v.findViewById(R.id.rg_car);
		mRgSmoke = (RadioGroup) v.findViewById(R.id.rg_smoke);
		mRgDrink = (RadioGroup) v.findViewById(R.id.rg_drink);
		mRgReligion = (RadioGroup) v.findViewById(R.id.rg_religion);

		mBtnSave = (Button) v.findViewById(R.id.btn_save_search);
		mBtnLocation = (Button) v.findViewById(R.id.btn_location);
		mBtnSave.setOnClickListener(mListener);
		mBtnLocation.setOnClickListener(mListener);

		mTvLocation = (TextView) v.findViewById(R.id.tv_location);

		int i = 0;

		// Listeners are attached before initSearchInfo checks boxes, so restoring saved boxes
		// already runs the exclusivity rule.
		for (i = 0; i < mCbJobs.length; i++) {
			mCbJobs[i] = (CheckBox) v.findViewById(mCbJobId[i]);
			mCbJobs[i].setOnCheckedChangeListener(mAcademicChangeListener);
		}

		for (i = 0; i < mCbBloods.length; i++) {
			mCbBloods[i] = (CheckBox) v.findViewById(mCbBloodId[i]);
			mCbBloods[i].setOnCheckedChangeListener(mBloodChangeListener);
		}

		// Each builder inserts the "don't mind" label at index 0 of its list before creating its
		// wheels, shifting the LoveConsts entries up by one.
		createAgeScrollbar(v);
		createHeightScrollbar(v);
		createWeightScrollbar(v);
		createAcademicScrollbar(v);
		createIncomeScrollbar(v);
		createLocationScrollbar(v);
	}

	private void initSearchInfo(final HashMap<String, String> results) {
		// Shown and dismissed within this one call on the UI thread.
		mProgressDialog.show();

		// Saved criteria are used only when the preference says they were uploaded and the map has
		// entries; otherwise the form starts from the user's own profile.
		if (isSearchInfoSigned && results.size() > 0) {

			// Example: 2 checks mGenderIds[1], the female button; 1 and 0 both check the male
			// button.
			int gender = Integer.valueOf(results.get("gender"));

			if (gender > 0) {
				mRgGender.check(mGenderIds[gender - 1]);
			} else {
				mRgGender.check(mGenderIds[gender]);
			}

			// Range ends are stored as text and looked up in the lists; a value missing from a
			// list gives indexOf -1.
			String ageFrom = String.valueOf(results.get("ageFrom"));
			hvAgeTop.setCurrentItem(mAges.indexOf(ageFrom));

			String ageTo = String.valueOf(results.get("ageTo"));
			hvAgeBottom.setCurrentItem(mAges.indexOf(ageTo));

			String heightFrom = String.valueOf(results.get("heightFrom"));
			hvHeightTop.setCurrentItem(mHeights.indexOf(heightFrom));

			String heightTo = String.valueOf(results.get("heightTo"));
			hvHeightBottom.setCurrentItem(mHeights.indexOf(heightTo));

			String weightFrom = String.valueOf(results.get("weightFrom"));
			hvWeightTop.setCurrentItem(mWeights.indexOf(weightFrom));

			String weightTo = String.valueOf(results.get("weightTo"));
			hvWeightBottom.setCurrentItem(mWeights.indexOf(weightTo));

			// Coordinate
			String coordinate = String.valueOf(results.get("coordinate"));
			mCoordinate = coordinate;

			// Location
			String address = String.valueOf(results.get("address"));
			mTvLocation.setText(address);

			// Search Range
			String range = String.valueOf(results.get("searchRange"));
			hvLocation.setCurrentItem(mLocations.indexOf(range));

			// Job
			String[] jobs = String.valueOf(results.get("job")).split("/");

			for (String job : jobs) {
				int idx = Integer.valueOf(job);
				mCbJobs[idx].setChecked(true);
			}

			// BloodType
			String[] bloodTypes = String.valueOf(results.get("bloodType"))
					.split("/");

			for (String bloodType : bloodTypes) {
				int idx = Integer.valueOf(bloodType);
				mCbBloods[idx].setChecked(true);
			}

			// EducationLvFrom
			String eduFrom = String.valueOf(results.get("educationLvFrom"));
			// Education is stored as a wheel index rather than text, matching
			// getCurrentScrollbarIndex on upload.
			hvAcademicTop.setCurrentItem(Integer.valueOf(eduFrom));

			// EducationLvTo
			String eduTo = String.valueOf(results.get("educationLvTo"));
			hvAcademicBottom.setCurrentItem(Integer.valueOf(eduTo));

			// AnnualIncomeFrom
			String incomeFrom = String.valueOf(results.get("annualIncomeFrom"));

			// Reverses the codes from getAnnualIncome: "1" and "2" become the under and over
			// labels, "0" becomes the R.string.select text, and any other value is looked up as it
			// stands.
			if (incomeFrom.equals("1")) {
				incomeFrom = getString(R.string.love_income_under);
			} else if (incomeFrom.equals("2")) {
				incomeFrom = getString(R.string.love_income_over);
			} else if (incomeFrom.equals("0")) {
				incomeFrom = getString(R.string.select);
			}

			hvIncomeTop.setCurrentItem(mIncomes.indexOf(incomeFrom));

			// AnnualIncomeTo
			String incomeTo = String.valueOf(results.get("annualIncomeTo"));

			if (incomeTo.equals("1")) {
				incomeTo = getString(R.string.love_income_under);
			} else if (incomeTo.equals("2")) {
				incomeTo = getString(R.string.love_income_over);
			} else if (incomeTo.equals("0")) {
				incomeTo = getString(R.string.select);
			}

			hvIncomeBottom.setCurrentItem(mIncomes.indexOf(incomeTo));

			// House
			int house = Integer.valueOf(results.get("house")) - 1;

			if (house >= 0) {
				mRgHouse.check(mHouseIds[house]);
			}

			// Car
			int car = Integer.valueOf(results.get("car")) - 1;

			if (car >= 0) {
				mRgCar.check(mCarIds[car]);
			}

			// Cigarette
			int cigar = Integer.valueOf(results.get("cigarette")) - 1;

			if (cigar >= 0) {
				mRgSmoke.check(mCigarIds[cigar]);
			}

			// Drink
			int drink = Integer.valueOf(results.get("drink")) - 1;

			if (drink >= 0) {
				mRgDrink.check(mDrinkIds[drink]);
			}

			// Religion
			int religion = Integer.valueOf(results.get("religion")) - 1;

			if (religion >= 0) {
				mRgReligion.check(mReligionIds[religion]);
			}
		} else {
			// essential (gender|age|location ...)
			mMyInfoProfile = LoveMyProfileInfo.getInstance();

			// Cast to Integer, so the profile must hold an Integer under "gender".
			int gender = (Integer) mMyInfoProfile.getEssentialInfo("gender") - 1;
			// gender : 0; female, 1; male
			String mAge = String.valueOf(mMyInfoProfile
					.getEssentialInfo("age"));
			String mHeight = String.valueOf(mMyInfoProfile
					.getEssentialInfo("height"));
			String mWeight = String.valueOf(mMyInfoProfile
					.getEssentialInfo("weight"));
			String mLocation = String.valueOf(mMyInfoProfile
					.getEssentialInfo("address"));
			String mAcademic = String.valueOf(mMyInfoProfile
					.getOptionalInfo("educationLv"));
			String mIncome = String.valueOf(mMyInfoProfile
					.getOptionalInfo("annualIncome"));
			mCoordinate = String.valueOf(mMyInfoProfile
					.getEssentialInfo("coordinate"));

			mRgGender
					.check((gender == 0) ? R.id.btn_femaleicon
							: R.id.btn_maleicon);
			// Top and bottom both start on the user's own value, giving a one-value range.
			hvAgeTop.setCurrentItem(mAges.indexOf(mAge));
			hvAgeBottom.setCurrentItem(mAges.indexOf(mAge));

			hvHeightTop.setCurrentItem(mHeights.indexOf(mHeight));
			hvHeightBottom.setCurrentItem(mHeights.indexOf(mHeight));

			hvWeightTop.setCurrentItem(mWeights.indexOf(mWeight));
			hvWeightBottom.setCurrentItem(mWeights.indexOf(mWeight));

			hvLocation.setCurrentItem(mLocation.indexOf(mLocation));

			hvAcademicTop.setCurrentItem(mAcademics.indexOf(mAcademic));
			hvAcademicBottom.setCurrentItem(mAcademics.indexOf(mAcademic));

			hvIncomeTop.setCurrentItem(mIncomes.indexOf(mIncome));
			hvIncomeBottom.setCurrentItem(mIncomes.indexOf(mIncome));

			// Starts with "don't mind" for jobs and blood types, and with the third button of each
			// trait group, which uploads as 3.
			mCbJobs[0].setChecked(true);
			mCbBloods[0].setChecked(true);

			RadioButton rbHouse = (RadioButton) mRgHouse.getChildAt(2);
			rbHouse.setChecked(true);
			RadioButton rbCar = (RadioButton) mRgCar.getChildAt(2);
			rbCar.setChecked(true);
			RadioButton rbSmoke = (RadioButton) mRgSmoke.getChildAt(2);
			rbSmoke.setChecked(true);
			RadioButton rbDrink = (RadioButton) mRgDrink.getChildAt(2);
			rbDrink.setChecked(true);
			RadioButton rbReligion = (RadioButton) mRgReligion.getChildAt(2);
			rbReligion.setChecked(true);
			// The range wheel ends on index 0, the don't-mind label, which uploads as "0".
			hvLocation.setCurrentItem(0);

			// Without a profile address, the location text is left unchanged.
			if (!TextUtils.isEmpty(mLocation))
				mTvLocation.setText(mLocation);
		}

		if (mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only the location request is handled, and the result code is not examined; a returned
		// Intent is enough.
		if (data != null && requestCode == GET_SEARCH_LOCATION) {
			final String address = data.getStringExtra("address");

			// Replaced even when the extra is absent, which leaves the coordinate null.
			mCoordinate = data.getStringExtra("coordinate");

			if (!TextUtils.isEmpty(address)) {
				mTvLocation.setText(address);
			} else
				mTvLocation.setText("");
		}
	}

	/**
	 * Turns the wheel's text into the uploaded value: the under and over labels become "1" and
	 * "2", the don't-mind label at index 0 becomes "0", and any other entry is sent as its own
	 * text.
	 */
	private String getAnnualIncome(AbstractWheel wheels) {
		ArrayList<String> mIncome = new ArrayList<String>();

		mIncome.addAll(mIncomes);

		String incomeValue = mIncome.get(wheels.getCurrentItem());

		if (incomeValue.equals(getString(R.string.love_income_under))) {
			incomeValue = "1";
		} else if (incomeValue.equals(getString(R.string.love_income_over))) {
			incomeValue = "2";
		} else if (incomeValue.equals(getString(R.string.dont_mind))) {
			incomeValue = "0";
		}

		return incomeValue;
	}

	/**
	 * Joins the checked box indexes with "/". With boxes 1 and 3 checked the result is "1/3". If
	 * box 0 ("don't mind") is checked, only "0" is returned and the other boxes are ignored. The
	 * last character is removed to drop the trailing "/"; with no box checked the result is empty.
	 */
	private String getCheckedIdxs(CheckBox[] cbs) {
		String result = "";

		if (cbs[0].isChecked()) {
			return "0";
		} else {
			for (int i = 1; i < cbs.length; i++) {
				CheckBox cb = cbs[i];

				if (cb.isChecked()) {
					result += (String.valueOf(i) + "/");
				}
			}

			result = result.substring(0, Math.max(0, result.length() - 1));
		}

		return result;
	}

	/**
	 * Does nothing when SspTools reports no network. Otherwise a new thread reads the controls,
	 * posts them and, on success, stores them locally; the dialog is dismissed afterwards whether
	 * the request succeeded, failed or threw.
	 */
	private void uploadSearchInfo() {
		if (SspTools.getNetWorkCondition(mContext)) {
			if (!mProgressDialog.isShowing()) {
				mProgressDialog.show();
			}
			// taken now, as the fragment may be detached before the thread ends
			final Activity activity = getActivity();

			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						final ArrayList<NameValuePair> postParameter = new ArrayList<NameValuePair>();
						final HashMap<String, String> searchInfoData = new HashMap<String, String>();

						// @param (MUST) cmd necessary
						// @param userIdx necessary Target user idx
						// @param gender 1 : male 2 : female
						// @param ageFrom Dating Age (Start)
						// @param ageTo Dating Age (End)
						// @param heightFrom Dating Height (Start)
						// @param heightTo Dating Height (End)
						// @param weightFrom Dating Weight (Start)
						// @param weightTo Dating Weight (End)
						// @param coordinate GPS Coordinate
						// @param address User Address
						// @param searchRange Searching Range
						// @param job Dating Job
						// @param bloodType Dating blood type
						// @param educationLvFrom Dating Academic L.(Start)
						// @param educationLvTo Dating Academic L. (End)
						// @param annualIncomeFrom Dating Annual Income (Start)
						// @param annualIncomeTo Dating Annual Income (End)
						// @param house 1 : yes , 2 : no
						// @param car 1 : yes , 2 : no
						// @param cigarette 1 : yes , 2 : no
						// @param drink 1 : yes , 2 : no
						// @param religion 1 : yes , 2 : no

						postParameter.add(new BasicNameValuePair("cmd",
								"save_search_info"));
						postParameter.add(new BasicNameValuePair("userIdx",
								ConfigurationManager.USERJID));
						// Radio values are 1-based button positions from
						// getSelectedIndexRadioGroup; 0 means nothing is checked.
						postParameter.add(new BasicNameValuePair("gender",
								String.valueOf(getSelectedIndexRadioGroup(mRgGender))));
						// Range ends send "0" for the don't-mind entry and the label text
						// otherwise.
						postParameter.add(new BasicNameValuePair("ageFrom",
								String.valueOf(getCurrentScrollbarValue(
										hvAgeTop, mAges))));
						postParameter.add(new BasicNameValuePair("ageTo",
								String.valueOf(getCurrentScrollbarValue(
										hvAgeBottom, mAges))));
						postParameter.add(new BasicNameValuePair("heightFrom",
								String.valueOf(getCurrentScrollbarValue(
										hvHeightTop, mHeights))));
						postParameter.add(new BasicNameValuePair("heightTo",
								String.valueOf(getCurrentScrollbarValue(
										hvHeightBottom, mHeights))));
						postParameter.add(new BasicNameValuePair("weightFrom",
								String.valueOf(getCurrentScrollbarValue(
										hvWeightTop, mWeights))));
						postParameter.add(new BasicNameValuePair("weightTo",
								String.valueOf(getCurrentScrollbarValue(
										hvWeightBottom, mWeights))));
						postParameter.add(new BasicNameValuePair("coordinate",
								String.valueOf(mCoordinate)));
						postParameter.add(new BasicNameValuePair("address",
								String.valueOf(mTvLocation.getText()
										.toString())));
						postParameter.add(new BasicNameValuePair("searchRange",
								String.valueOf(getCurrentScrollbarValue(
										hvLocation, mLocations))));
						postParameter.add(new BasicNameValuePair("job",
								String.valueOf(getCheckedIdxs(mCbJobs))));
						postParameter.add(new BasicNameValuePair("bloodType",
								String.valueOf(getCheckedIdxs(mCbBloods))));
						postParameter
								.add(new BasicNameValuePair(
										"educationLvFrom",
										String.valueOf(getCurrentScrollbarIndex(
												hvAcademicTop, mAcademics))));
						postParameter
								.add(new BasicNameValuePair(
										"educationLvTo",
										String.valueOf(getCurrentScrollbarIndex(
												hvAcademicBottom, mAcademics))));
						postParameter
								.add(new BasicNameValuePair(
										"annualIncomeFrom",
										String.valueOf(getAnnualIncome(hvIncomeTop))));
						postParameter
								.add(new BasicNameValuePair(
										"annualIncomeTo",
										String.valueOf(getAnnualIncome(hvIncomeBottom))));
						postParameter.add(new BasicNameValuePair("house",
								String.valueOf(getSelectedIndexRadioGroup(mRgHouse))));
						postParameter.add(new BasicNameValuePair("car", String
								.valueOf(getSelectedIndexRadioGroup(mRgCar))));
						postParameter.add(new BasicNameValuePair("cigarette",
								String.valueOf(getSelectedIndexRadioGroup(mRgSmoke))));
						postParameter.add(new BasicNameValuePair("drink",
								String.valueOf(getSelectedIndexRadioGroup(mRgDrink))));
						postParameter.add(new BasicNameValuePair("religion",
								String.valueOf(getSelectedIndexRadioGroup(mRgReligion))));
						postParameter.add(new BasicNameValuePair(
								"iso3language", Locale.getDefault()
										.getISO3Language()));

						// Copies every posted pair, including cmd and userIdx, into a map with the
						// keys initSearchInfo reads; it is written to file only after success.
						for (int i = 0; i < postParameter.size(); i++) {
							final NameValuePair obj = postParameter.get(i);
							final String name = obj.getName();
							final String value = obj.getValue();
							searchInfoData.put(name, value);
						}

						// Blocking POST on this background thread; a null reply is treated like a
						// failed result.
						final JSONObject object = new HttpPostRequest(mContext)
								.httpPostServerWithNameValuePair(
										SspConsts.LOVE_DO,
										postParameter);

						// The local configuration, service notice and file are written once the
						// server has saved the criteria.
						if (object == null || !object.getString("result").equals("result_ok")) {
							Log.e("SOspeCIAL",
									"[CMD : SAVE_SEARCH_INFO]; LoveSearchInfoFragment, result failed.");
						} else {
							// Save service configuration.
							isSearchInfoSigned = mConfigurationManager
									.getPreference()
									.getBoolean("is_searchinfo_signed", false);

							// Only on the first successful save: the attendance date becomes
							// today's day of the month, which Date.getDate returns.
							if (!isSearchInfoSigned) {
								// If user first uploaded search info, refresh
								// attendance.
								mConfigurationManager.setValue(
										"attendance_date", new Date().getDate());
							}

							// If user modified gender. store to configuration.
							mConfigurationManager.setValue(
									"gender",
									String.valueOf(getSelectedIndexRadioGroup(mRgGender)));

							// Marks the criteria as uploaded, so the next fragment instance
							// restores from results instead of the profile.
							mConfigurationManager.setValue(
									"is_searchinfo_signed", true);
							mConfigurationManager.setValue("service", "0/1");

							// The service is told about the "0/1" service list only when
							// SspTools.isLoveUser returns true.
							if (SspTools.isLoveUser(getActivity())) {
								final Intent i = new Intent(
										"kr.co.syviro.mobi.sospecial.action.XMPP.SERVICE_CHANGED",
										null, mContext, SspService.class);

								// Tell the service that the services changed.
								i.putExtra("services", "0/1");

								SspTools.sendToServiceHandler(i);
							}

							final FileManager mLoveInfoFileManager = new FileManager(
									mContext, "SSPloveSearhInfo.ser");

							mLoveInfoFileManager.storeFileAsMap(searchInfoData);

							getActivity().runOnUiThread(new Runnable() {

								@Override
								public void run() {
									Toast.makeText(getActivity(),
											R.string.saved, Toast.LENGTH_SHORT)
											.show();
								}
							});
						}
					} catch (Exception e) {
					}

					// Uses the activity captured before the thread started; runs after success,
					// failure or a caught exception.
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (mProgressDialog.isShowing()) {
								mProgressDialog.dismiss();
							}
						}
					});
				}

			}).start();
		}
	}

	/**
	 * Returns the checked button's position in the group plus one, so the first button gives 1.
	 * With nothing checked the id is -1, no view is found, indexOfChild returns -1 and the result
	 * is 0; a position of 6 also gives 0.
	 */
	private int getSelectedIndexRadioGroup(RadioGroup rv) {
		int radioButtonID = rv.getCheckedRadioButtonId();
		View radioButton = rv.findViewById(radioButtonID);
		int idx = rv.indexOfChild(radioButton);

		return (idx == 6) ? 0 : (idx + 1);
	}

	/**
	 * Index 0, the don't-mind label, is sent as "0"; any other position is sent as its list text,
	 * such as an age label.
	 */
	private String getCurrentScrollbarValue(AbstractWheel wheel,
			ArrayList<String> items) {
		int idx = wheel.getCurrentItem();

		return (idx == 0) ? "0" : items.get(wheel.getCurrentItem());
	}

	/**
	 * The wheel position itself, so for education 0 means don't mind and higher numbers follow the
	 * list order.
	 */
	private int getCurrentScrollbarIndex(AbstractWheel wheel,
			ArrayList<String> items) {

		return wheel.getCurrentItem();
	}

	/**
	 * Right after the insert, indexOf(mDontMind) is 0, so both age wheels start on "don't mind".
	 */
	private void createAgeScrollbar(View v) {
		mAges.add(0, mDontMind);

		hvAgeBottom = createCustomTextWheel(mAges, v, R.id.lv_age_bottom, 3, 0);
		hvAgeBottom.addScrollingListener(mBottomWheelScrollListener);

		hvAgeTop = createCustomTextWheel(mAges, v, R.id.lv_age_top, 3,
				mAges.indexOf(mDontMind));
		hvAgeTop.addScrollingListener(mTopWheelScrollListener);
	}

	private void createHeightScrollbar(View v) {

		mHeights.add(0, mDontMind);

		hvHeightBottom = createCustomTextWheel(mHeights, v,
				R.id.lv_height_bottom, 3, 0);
		hvHeightBottom.addScrollingListener(mBottomWheelScrollListener);

		hvHeightTop = createCustomTextWheel(mHeights, v, R.id.lv_height_top, 3,
				mHeights.indexOf(mDontMind));
		hvHeightTop.addScrollingListener(mTopWheelScrollListener);
	}

	private void createWeightScrollbar(View v) {

		mWeights.add(0, mDontMind);

		hvWeightBottom = createCustomTextWheel(mWeights, v,
				R.id.lv_weight_bottom, 3, 0);
		hvWeightBottom.addScrollingListener(mBottomWheelScrollListener);

		hvWeightTop = createCustomTextWheel(mWeights, v, R.id.lv_weight_top, 3,
				mWeights.indexOf(mDontMind));
		hvWeightTop.addScrollingListener(mTopWheelScrollListener);
	}

	private void createAcademicScrollbar(View v) {

		mAcademics.add(0, mDontMind);

		hvAcademicBottom = createCustomTextWheel(mAcademics, v,
				R.id.lv_academic_bottom, 1, 0);
		hvAcademicBottom.addScrollingListener(mBottomWheelScrollListener);

		hvAcademicTop = createCustomTextWheel(mAcademics, v,
				R.id.lv_academic_top, 1, mAcademics.indexOf(mDontMind));
		hvAcademicTop.addScrollingListener(mTopWheelScrollListener);
	}

	/**
	 * Resulting list: don't mind, the under label, the LoveConsts incomes, then the over label at
	 * the end; getAnnualIncome maps those two labels and index 0 to codes.
	 */
	private void createIncomeScrollbar(View v) {
		mIncomes.add(0, mDontMind);

		mIncomes.add(1, getString(R.string.love_income_under));
		mIncomes.add(getString(R.string.love_income_over));

		hvIncomeBottom = createCustomTextWheel(mIncomes, v,
				R.id.lv_income_bottom, 3, 0);
		hvIncomeBottom.addScrollingListener(mBottomWheelScrollListener);

		hvIncomeTop = createCustomTextWheel(mIncomes, v, R.id.lv_income_top, 3,
				mIncomes.indexOf(mDontMind));
		hvIncomeTop.addScrollingListener(mTopWheelScrollListener);
	}

	/**
	 * Single wheel with no scroll listener, so it takes no part in the range updates.
	 */
	private void createLocationScrollbar(View v) {
		mLocations.add(0, mDontMind);

		hvLocation = createCustomTextWheel(mLocations, v, R.id.lv_location, 3,
				0);
	}

	/**
	 * Non-cyclic wheel; a single visible row selects the love_item_wheel layout, more rows the
	 * love_item_wheel_s layout. It then starts at initVisibleIndex.
	 */
	private AbstractWheel createCustomTextWheel(ArrayList<String> contents,
			View view, int resourceId, int visibleItemNumber,
			int initVisibleIndex) {
		AbstractWheel aw;

		aw = (AbstractWheel) view.findViewById(resourceId);
		aw.setCyclic(false);
		aw.setVisibleItems(visibleItemNumber);

		final int layout = (visibleItemNumber == 1) ? R.layout.love_item_wheel
				: R.layout.love_item_wheel_s;

		aw.setViewAdapter(new LoveWheelTextAdapter(mContext, contents, layout));
		aw.setCurrentItem(initVisibleIndex);

		return aw;
	}

	/**
	 * Called when a top wheel stops at index. The bottom wheel is raised to it when the top passes
	 * it, and reset to don't mind when the top returns to 0. Example: age top stops at 5 with
	 * bottom at 3, so bottom moves to 5; with bottom at 7 nothing changes. Wheels outside the
	 * switch are ignored.
	 */
	private void updateBottomValues(int index) {
		final int id = mMovingWheel.getId();

		switch (id) {
		case R.id.lv_age_top:
			if (index > hvAgeBottom.getCurrentItem() || index == 0)
				hvAgeBottom.setCurrentItem(index);
			break;

		case R.id.lv_height_top:
			if (index > hvHeightBottom.getCurrentItem() || index == 0)
				hvHeightBottom.setCurrentItem(index);
			break;

		case R.id.lv_weight_top:
			if (index > hvWeightBottom.getCurrentItem() || index == 0)
				hvWeightBottom.setCurrentItem(index);
			break;

		case R.id.lv_academic_top:
			if (index > hvAcademicBottom.getCurrentItem() || index == 0)
				hvAcademicBottom.setCurrentItem(index);
			break;

		case R.id.lv_income_top:
			if (index > hvIncomeBottom.getCurrentItem() || index == 0)
				hvIncomeBottom.setCurrentItem(index);
			break;
		}
	}

	/**
	 * Mirror of updateBottomValues for a bottom wheel that stops at index. The top wheel is
	 * lowered when the bottom falls below it, and reset when the bottom returns to 0. Example:
	 * bottom stops at 2 with top at 4, so top moves to 2.
	 */
	private void updateTopValues(int index) {
		final int id = mMovingWheel.getId();

		switch (id) {
		case R.id.lv_age_bottom:
			if (index < hvAgeTop.getCurrentItem() || index == 0)
				hvAgeTop.setCurrentItem(index);
			break;

		case R.id.lv_height_bottom:
			if (index < hvHeightTop.getCurrentItem() || index == 0)
				hvHeightTop.setCurrentItem(index);
			break;

		case R.id.lv_weight_bottom:
			if (index < hvWeightTop.getCurrentItem() || index == 0)
				hvWeightTop.setCurrentItem(index);
			break;

		case R.id.lv_academic_bottom:
			if (index < hvAcademicTop.getCurrentItem() || index == 0)
				hvAcademicTop.setCurrentItem(index);
			break;

		case R.id.lv_income_bottom:
			if (index < hvIncomeTop.getCurrentItem() || index == 0)
				hvIncomeTop.setCurrentItem(index);
			break;
		}
	}
}
