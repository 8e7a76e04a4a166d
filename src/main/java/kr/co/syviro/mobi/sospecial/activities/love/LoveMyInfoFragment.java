/*
 * Lets the signed-in user edit a personal profile and save it to the server, along with one main
 * photo and up to five extra photos. The profile covers gender, age, height, weight, job, blood
 * type, education, income, house, car, smoking, drinking, religion and location. onCreateView runs
 * three steps in order: setCacheDirectory, then initCtrl, which builds the wheels, radio groups,
 * check-box groups and text fields, then initMyInformation, which downloads photos when none are
 * cached and, for a profile saved before, fills the widgets from the server map.
 * invalidateMyInformation copies widget state into the shared LoveMyProfileInfo instance,
 * saveMyInformation checks that copy, and uploadMyInformationToServer posts it. Photos travel from
 * a context menu through the camera or gallery and a crop activity into the cache folders, then go
 * up as a multipart upload, while network work runs on plain threads that come back to the UI
 * through runOnUiThread or mHandler.
 */
package kr.co.syviro.mobi.sospecial.activities.love;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import antistatic.spinnerwheel.AbstractWheel;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import kr.co.syviro.mobi.sospecial.R;
import kr.co.syviro.mobi.sospecial.SspApplication;
import kr.co.syviro.mobi.sospecial.SspConsts;
import kr.co.syviro.mobi.sospecial.SspService;
import kr.co.syviro.mobi.sospecial.SspTools;
import kr.co.syviro.mobi.sospecial.activities.settings.SettingInviteFriendActivity;
import kr.co.syviro.mobi.sospecial.adapter.LoveWheelTextAdapter;
import kr.co.syviro.mobi.sospecial.holder.LoveMyProfileInfo;
import kr.co.syviro.mobi.sospecial.manager.ConfigurationManager;
import kr.co.syviro.mobi.sospecial.manager.FileManager;
import kr.co.syviro.mobi.sospecial.util.ByteLengthFilter;
import kr.co.syviro.mobi.sospecial.util.IOUtil;
import kr.co.syviro.mobi.sospecial.util.ResolutionUtils;
import kr.co.syviro.mobi.sospecial.util.http.HttpPostRequest;
import kr.co.syviro.mobi.sospecial.widget.NoWheelProgressDialog;

import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.views.overlay.MyLocationOverlay;

public class LoveMyInfoFragment extends Fragment {

	/**
	 * Request codes passed to startActivityForResult and told apart in onActivityResult; both
	 * TAKE_PICTURE and GET_PICTURE end by starting a CROP_PICTURE request.
	 */
	private static final int TAKE_PICTURE = 200;
	private static final int GET_PICTURE = 201;
	private static final int CROP_PICTURE = 202;
	private static final int GET_MY_LOCATION = 100;
	private static final int DELETE_PHOTO = 300;
	/**
	 * Message codes for mHandler; worker threads send DISMISS_PROGRESS_DIALOG so the progress
	 * dialog is closed on the handler's thread rather than on the worker.
	 */
	private static final int SHOW_ALERT_DIALOG = 400;
	private static final int DISMISS_PROGRESS_DIALOG = 401;
	
	
	private View mMyInfoFragmentView;
	private SspApplication mApplication;
	private ConfigurationManager mConfigurationManager;
	
	// Flags
	private boolean isEssentialInfoEmpty = true;
	/**
	 * Outputs of checkEmptyEssentialInformation and checkEmptyOptionalInformation;
	 * saveMyInformation reads each one right after calling the method that sets it.
	 */
	private boolean isOptionalInfoEmpty = true;
	/**
	 * Loaded from the "is_myinfo_signed" preference in onCreate; it decides whether
	 * initMyInformation fills the form from the server map and whether the recommender field is
	 * posted, and becomes true after the first successful save.
	 */
	private boolean isMyInfoSigned = false;
	/**
	 * Set when a main photo is on screen (found in the cache by initCtrl, cropped, or downloaded);
	 * checkEmptyEssentialInformation refuses to save while it is false, and deleting the main
	 * photo clears it.
	 */
	private boolean isMainImageExist = false;
	/**
	 * Being static, this flag is shared by every instance for the life of the process, so the
	 * sign-in reward popup in initMyInformation shows at most once per process.
	 */
	private static boolean isFirstTimeSigninPopup = true; 
	/**
	 * Gold gained by the last save; reset in onResume, set to the total on a first save or to
	 * "add_info" on later saves, and announced by a toast when above zero.
	 */
	private int mGoldReward = 0;
	
	/**
	 * Target slot of the photo being picked, MAIN_PROFILE or SUB_PROFILE; set by mListener before
	 * the menu opens and read when the crop returns and when an upload reply arrives; as a static
	 * it outlives a recreated fragment within the same process.
	 */
	private static int mProfileTag = -1;
	private final int MAIN_PROFILE = 0;
	private final int SUB_PROFILE = 1;
	
	// Gender, Age, Height, Weight, Job, Blood
	private LinearLayout mLvRecommender;
	private RadioGroup mRgGender;
	private AbstractWheel mHvAge;
	private AbstractWheel mHvHeight;
	private AbstractWheel mHvWeight;
	private AbstractWheel mHvJob;
	private RadioGroup mRgBlood;
	
	/**
	 * Wheel contents; each wheel holds a position in one of these lists, so values are turned into
	 * positions with indexOf and back with get. initCtrl refills them, and the academic and income
	 * builders then add "select" entries.
	 */
	private ArrayList<String> mAges = new ArrayList<String>(); 
	private ArrayList<String> mJobs = new ArrayList<String>();
	private ArrayList<String> mIncomes = new ArrayList<String>();
	private ArrayList<String> mHeights = new ArrayList<String>();
	private ArrayList<String> mWeights = new ArrayList<String>();
	private ArrayList<String> mAcademics = new ArrayList<String>();
	
	/**
	 * Maps the server gender code to a button: code 2 gives index 1 (second button), code 1 gives
	 * index 0, and code 0 also gives index 0; invalidateMyInformation sends the checked child
	 * index plus one.
	 */
	private final int[] mGenderIds = new int[] { R.id.btn_maleicon, R.id.btn_femaleicon };
	/**
	 * The server blood-type code is used directly as an index 0 to 3, and
	 * getSelectedIndexRadioGroup returns the child position; the two agree only while these are
	 * the group's children in this order.
	 */
	private final int[] mBloodIds = new int[] { R.id.btn_blood_a, R.id.btn_blood_b, R.id.btn_blood_o, R.id.btn_blood_ab };
	
	// Job Optional Info
	private EditText mEtJob;
	private AbstractWheel mHvAcademic;
	private CheckBox mCbAttend;
	private CheckBox mCbGrad;
	private EditText mEtAcademic;
	
	// Property Optional Info
	private AbstractWheel mHvIncome;
	private CheckBox mCbHouse;
	private CheckBox mCbNHouse;
	private EditText mEtHouse;
	private CheckBox mCbCar;
	private CheckBox mCbNCar;
	private EditText mEtCar;
	
	// Life Style Optional Info
	private CheckBox mCbSmoke; 
	private CheckBox mCbNSmoke;
	private EditText mEtSmoke;
	private CheckBox mCbDrink;
	private CheckBox mCbNDrink;
	private EditText mEtDrink;
	
	// Etc Optional Info
	private CheckBox mCbReligion;
	private CheckBox mCbNReligion;
	private EditText mEtReligion;
	private EditText mEtRecommender;
	    
    
	// Location and Photo 
    private EditText mEtLocation;
	private Button mBtnSave;
	private Button mBtnLocation;
	private Button mBtnPhoto;
	private ImageView mIvProfile;
	/**
	 * The five extra-photo slots filled in initCtrl; slot k shows the k-th entry of mSubBitmap,
	 * and filled slots always form a prefix of the list.
	 */
	private ArrayList<ImageView> mIvSubProfiles; 
	private LinearLayout mLvServices;
	
	// LocationOverlay
	private Context mContext;
	private MyLocationOverlay mLocationOverlay;
	private LoveMyProfileInfo myInfo;
	/**
	 * Source image for the crop: the camera output file or the gallery URI. It is static and also
	 * saved in onSaveInstanceState so a capture result can still be cropped after the activity is
	 * recreated.
	 */
	private static Uri mUri; 			// Capture
	/**
	 * File the crop activity writes to; CROP_PICTURE reads the final bitmap from here.
	 */
	private static Uri mCaptureURi; 	// Crop
	
	// Data of Location
	private String mCoordinate;
	
	// Get Input
	private InputFilter[] mByteFilter;
	/**
	 * Check-box groups keyed by the same names used as optional-info keys; each box carries its
	 * key as its tag so mCheckedChangeListener can find its group.
	 */
	private HashMap<String, CheckBoxGroup> mCheckBoxGroupList;
	
	// Layouts
	private TextView mTvUserId;
	private TextView mTvUserPhone;
	
	// Cache Directory
	private File mTalkCacheDir;
	/**
	 * Extra photos are cached here under names of the form USERJID + "_add" + n, while the main
	 * photo sits in mTalkCacheDir under the bare USERJID.
	 */
	private File mLoveCacheDir;
	/**
	 * Parallel lists: index i in both refers to the same extra photo and to slot i. Loading,
	 * cropping, downloading and deleting each update both together to keep them aligned.
	 */
	private ArrayList<String> mSubFiles = new ArrayList<String>();
	private ArrayList<Bitmap> mSubBitmap = new ArrayList<Bitmap>();
	
	/**
	 * Progress dialog shared by all network calls; initCtrl replaces the one built in onCreate,
	 * and it is closed through mHandler or runOnUiThread.
	 */
	private NoWheelProgressDialog mProgressDialog;
	
	/**
	 * Restores a pending camera URI, creates the progress dialog and reads the signed flag before
	 * any view exists.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (savedInstanceState != null) {
			String cameraImageUri = savedInstanceState.getString("cameraImageUri");
			// onSaveInstanceState always writes this key, using an empty string when no photo is
			// pending, so only a non-empty value is parsed.
			if (!cameraImageUri.equals("")) {
				mUri = Uri.parse(cameraImageUri);
			}
		}
		
		mProgressDialog = NoWheelProgressDialog.show(getActivity(), "", "", true, true, null);
		mConfigurationManager = ConfigurationManager.getSettingsManager(getActivity());
		isMyInfoSigned = mConfigurationManager.getPreference().getBoolean("is_myinfo_signed", false);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The order below matters: setCacheDirectory sets mTalkCacheDir, which initCtrl reads for
		// the main photo, and initCtrl must build the wheels and lists before initMyInformation
		// positions them.
		mMyInfoFragmentView = inflater.inflate(R.layout.love_fragment_myinfo, null);
		setCacheDirectory();
		
		// Server profile values keyed by field name, such as "gender", "age" or "additional",
		// passed in the fragment arguments.
		HashMap<String, String> results = (HashMap<String, String>) getArguments().getSerializable("results");
		initCtrl(mMyInfoFragmentView);
		
		initMyInformation(results);
		return mMyInfoFragmentView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Clears the reward left from an earlier save so a later toast only reports gold from the
		// next save.
		mGoldReward = 0;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Keeps the camera output URI across recreation, since the capture result may arrive after
		// the fragment is rebuilt.
		if (mUri != null) {
			outState.putString("cameraImageUri", mUri.toString());
		} else {
			outState.putString("cameraImageUri", "");
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops location updates if an overlay was set, and closes the progress dialog so it does
		// not outlive the fragment.
		if (mLocationOverlay != null) {
			mLocationOverlay.disableMyLocation();
		}
		if (mProgressDialog.isShowing())
			mProgressDialog.dismiss();
	}
	
	/**
	 * Builds the photo menu with two entries, album and delete; each entry reuses the clicked
	 * view's id, so onContextItemSelected tells them apart only by title.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		menu.setHeaderTitle(R.string.profile_addphoto);
		menu.add(0, v.getId(), 0, getString(R.string.profile_album));
		menu.add(0, v.getId(), 0, getString(R.string.profile_delphoto));
	}

	/**
	 * Dispatches on the item's title text; returning false for an unknown title lets the framework
	 * go on handling the item.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		String title = (String)item.getTitle();
		if (title.equals(getString(R.string.profile_photo))) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// Recommend creating tmp folder
			String url = "tmp_" + String.valueOf(System.currentTimeMillis()) + ".jpg";
			// Camera output goes to a timestamped file in external storage root; mUri keeps it for
			// the crop step in onActivityResult.
			mUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), url));
			intent.putExtra(MediaStore.EXTRA_OUTPUT, mUri);
			intent.putExtra("return-data", true);
			startActivityForResult(intent, TAKE_PICTURE);
		
		} else if (title.equals(getString(R.string.profile_album))) {
			// Opens an image picker; the chosen URI comes back in the result data under
			// GET_PICTURE.
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setType("vnd.android.cursor.dir/image");
			startActivityForResult(intent, GET_PICTURE);
		} else if (title.equals(getString(R.string.profile_delphoto))) {
			// Deleting always acts on the main photo, whatever slot opened the menu: the
			// placeholder is restored, the cached file named USERJID is removed, and the server
			// copy is deleted with that same name.
			mIvProfile.setImageResource(R.drawable.myinfo_profilepic);
			isMainImageExist = false;
			File dir = new File(mTalkCacheDir, ConfigurationManager.USERJID);
			if (dir.exists()) { 
				dir.delete();
				// The toast appears only when a cached file existed, but the server delete below
				// runs in either case.
				Toast.makeText(mContext, getString(R.string.profile_deleted), Toast.LENGTH_SHORT).show();
			}
			deleteProfileImage(ConfigurationManager.USERJID);
		} else {
			return false;
		}
		return true;
	}
	
	/**
	 * Picks external storage when it is mounted and the app cache otherwise, then makes sure the
	 * extra-photo and main-photo cache folders exist.
	 */
	private void setCacheDirectory() {
		File sdDir = null;
		// The state string is compared with MEDIA_MOUNTED; any other state, such as read-only or
		// removed, falls back to the internal cache.
		boolean sdCardExist = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
		if (sdCardExist) {
			sdDir = Environment.getExternalStorageDirectory(); // SD Card 위치
		} else {
			sdDir = getActivity().getCacheDir(); // 내부 캐시 메모리 위치
		}
		mLoveCacheDir = new File(sdDir, "SOspeCIAL/cache/love/img/vcard/");
		if (!mLoveCacheDir.exists()) { 
			mLoveCacheDir.mkdirs();
		}
		
		mTalkCacheDir = new File(sdDir, "SOspeCIAL/cache/img/vcard/");
		if (!mTalkCacheDir.exists()) {
			mTalkCacheDir.mkdirs();
		}
	}
	
	/**
	 * Rebuilds mSubFiles and mSubBitmap from the extra-photo cache and shows each photo in the
	 * next slot. It returns true when at least one file decoded, which tells initMyInformation
	 * that no download is needed.
	 */
	private boolean existProfileImages() {
		boolean res = false;
		
	    File[] files = mLoveCacheDir.listFiles();
		if (files != null && files.length > 0) {
			// Sorting by name puts files in slot order, for example USERJID_add0 before
			// USERJID_add1, matching the names the crop and download code give.
			Arrays.sort(files);
			Bitmap subImg = null;
			mSubFiles.clear();
			mSubBitmap.clear();
			for (int i=0, k=0; i < files.length; i++) {
				String fileName = files[i].getName();
				if (fileName.contains(ConfigurationManager.USERJID)) {
					// Only files whose name contains USERJID and decode to a bitmap count; a file
					// that fails to decode is skipped without using up a slot, because k advances
					// only on success.
					subImg = IOUtil.decodeFile(files[i] , ResolutionUtils.convertDipToPx(mContext, 50.0F));
					if (subImg != null) {
						res = true;
						mSubFiles.add(fileName);
						mSubBitmap.add(subImg);
						mIvSubProfiles.get(k++).setImageBitmap(subImg);
					}
				}
			}
		}
		return res;
	}
	
	
	/**
	 * Downloads photos when the cache holds no extra photo, fills the form for a profile that was
	 * saved before, or else shows the recommender field and a one-time reward popup, and finally
	 * copies the widget state into myInfo.
	 */
	public void initMyInformation(HashMap<String, String> results) {
		if (!existProfileImages()) {
			String mainProfile = results.get("profile");
			String mainUrl = SspTools.getSspProfileImageUrl(mainProfile, false);
			// The download runs on its own thread; on success it sets isMainImageExist and shows
			// the picture, so the flag can still be false just after this call returns.
			writeBitmapToFile(new File(mTalkCacheDir, ConfigurationManager.USERJID), mIvProfile, mainUrl);
			try {
				String additionalUrls = results.get("additional");
				if (!TextUtils.isEmpty(additionalUrls)) {
					// "additional" is a JSON array of file names; entry i is cached as USERJID +
					// "_add" + i and shown in slot i, and bad JSON only skips the extra photos.
					JSONArray subProfiles = new JSONArray(additionalUrls);
					for (int i=0; i<subProfiles.length(); i++) {
						String fileName = subProfiles.getString(i);
						String subUrl = SspTools.getSspProfileImageUrl(fileName, false);
						writeBitmapToFile(new File(mLoveCacheDir, ConfigurationManager.USERJID + "_add" + i), mIvSubProfiles.get(i), subUrl);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// Both conditions are needed: the preference says a save happened, and the map must
		// actually carry values to put into the widgets.
		if (isMyInfoSigned && results.size() > 0) {
			mLvRecommender.setVisibility(View.GONE);
			
			// Example: "2" checks mGenderIds[1], the second button, and "0" falls to the else
			// branch and checks the first.
			int gender = Integer.valueOf(results.get("gender"));
			if (gender > 0) {
				mRgGender.check(mGenderIds[gender-1]);
			} else {
				mRgGender.check(mGenderIds[gender]);
			}

			String age = results.get("age");
			// Age, height and weight come back as text, so each is looked up by value in its list
			// to get a wheel position.
			mHvAge.setCurrentItem(mAges.indexOf(age));
			
			String height = results.get("height");
			mHvHeight.setCurrentItem(mHeights.indexOf(height));
			
			String weight = results.get("weight");
			mHvWeight.setCurrentItem(mWeights.indexOf(weight));
			
			String address = results.get("address");
			mEtLocation.setText(address);
			
			String coordinate = results.get("coordinate");
			mCoordinate = coordinate;
			
			String job = results.get("job");
			// Job, and below it education level, are stored as wheel positions, so the number is
			// used directly instead of being looked up.
			mHvJob.setCurrentItem(Integer.valueOf(job));

			String jobDesc = results.get("jobDesc");
			mEtJob.setText(jobDesc);
			
			int bloodType = Integer.valueOf(results.get("bloodType")); 
			mRgBlood.check(mBloodIds[bloodType]);
			
			int eduLv = Integer.valueOf(results.get("educationLv"));
			mHvAcademic.setCurrentItem(eduLv);
			
			int eduStage = Integer.valueOf(results.get("educationStage"));
			// Stage codes follow CheckBoxGroup.getCheckedIndex: 1 checks the first box, 2 the
			// second, and 0 leaves both clear; the same rule applies to house, car, smoking,
			// drinking and religion.
			if (eduStage == 1) {
				mCbAttend.setChecked(true);
			} else if (eduStage == 2) {
				mCbGrad.setChecked(true);
			}
			
			String eduDesc = results.get("educationDesc");
			mEtAcademic.setText(eduDesc);
			
			// Codes "1", "2" and "0" are turned into their display strings before the lookup, the
			// reverse of getAnnualIncome; any other code is looked up as the text it already is.
			String income = results.get("annualIncome");
			if (income.equals("1")) {
				income = getString(R.string.love_income_under);
			} else if (income.equals("2")) {
				income = getString(R.string.love_income_over);
			} else if (income.equals("0")) {
				income = getString(R.string.select);
			}
			mHvIncome.setCurrentItem(mIncomes.indexOf(income));
			
			int house = Integer.valueOf(results.get("house"));
			if (house == 1) {
				mCbHouse.setChecked(true);
			} else if (house == 2) {
				mCbNHouse.setChecked(true);
			}
			
			String houseDesc = results.get("houseDesc");
			mEtHouse.setText(houseDesc);
			
			int car = Integer.valueOf(results.get("car"));
			if (car == 1) {
				mCbCar.setChecked(true);
			} else if (car == 2) {
				mCbNCar.setChecked(true);
			}
			
			String carDesc = results.get("carDesc");
			mEtCar.setText(carDesc);
			
			int cigar = Integer.valueOf(results.get("cigarette"));
			if (cigar == 1) {
				mCbSmoke.setChecked(true);
			} else if (cigar == 2) {
				mCbNSmoke.setChecked(true);
			}
			
			String cigarDesc = results.get("cigaretteDesc");
			mEtSmoke.setText(cigarDesc);
			
			int drink = Integer.valueOf(results.get("drink"));
			if (drink == 1) {
				mCbDrink.setChecked(true);
			} else if (drink == 2) {
				mCbNDrink.setChecked(true);
			}
			
			String drinkDesc = results.get("drinkDesc");
			mEtDrink.setText(drinkDesc);
			
			int religion = Integer.valueOf(results.get("religion"));
			if (religion == 1) {
				mCbReligion.setChecked(true);
			} else if (religion == 2) {
				mCbNReligion.setChecked(true);
			}
			
			String religionDesc = results.get("religionDesc");
			mEtReligion.setText(religionDesc);
			
			// A positive count produces a popup naming ten times the count, for example 3 gives
			// 30; a missing or empty value shows nothing.
			String recomCount = results.get("recomCount");
			if (!TextUtils.isEmpty(recomCount)) {
				int cnt = Integer.valueOf(recomCount);
				if (cnt > 0) {
					new AlertDialog.Builder(getActivity())
					.setMessage(getString(R.string.love_get_recommended, cnt * 10))
					.setPositiveButton("", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {}
					}).create().show();
				}
			}
		} else {
			mLvRecommender.setVisibility(View.VISIBLE);
			// The static flag is cleared before the popup is posted, so a second fragment created
			// in the same process skips it; runOnUiThread runs at once here because onCreateView
			// is already on the UI thread.
			if (isFirstTimeSigninPopup) {
				isFirstTimeSigninPopup = false;
				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						AlertDialog dialog = new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.love_popup_signin_reward))
								.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();		
									}
								}).create();
						
						dialog.setCanceledOnTouchOutside(true);
						dialog.show();
					}
				});
			}
		}
		// Done last so myInfo matches the widgets even if the user saves without touching
		// anything.
		invalidateMyInformation();
	}
	
	/**
	 * Wires every widget, fills the wheel lists, shows the cached main photo, and sets up byte
	 * filters, text watchers and check-box groups; setCacheDirectory must have run first.
	 */
	private void initCtrl(View v) {
		mContext = getActivity().getBaseContext();
		mApplication = (SspApplication) getActivity().getApplicationContext();
		mConfigurationManager = ConfigurationManager.getSettingsManager(mContext);
		
		myInfo = LoveMyProfileInfo.getInstance();
		
		// Clearing before addAll keeps the lists free of duplicates if the view is created again
		// on the same fragment instance.
		mAges.clear();
		mJobs.clear();
		mIncomes.clear();
		mHeights.clear();
		mWeights.clear();
		mAcademics.clear(); 

		mAges.addAll(LoveConsts.getAges()); 
		mJobs.addAll(LoveConsts.getJobs(mContext));
		mIncomes.addAll(LoveConsts.getIncomes());
		mHeights.addAll(LoveConsts.getHeights());
		mWeights.addAll(LoveConsts.getWeights());
		mAcademics.addAll(LoveConsts.getAcademics(mContext));
		
		// Each default is looked up by indexOf in its list, so it must match an entry exactly; the
		// academic and income builders also add their "select" entries while building.
		createAgeScrollbar(v, "20");
		createHeightScrollbar(v, "160");
		createWeightScrollbar(v, "50");
		createJobScrollbar(v, getString(R.string.job_employee));
		createAcademicScrollbar(v, getString(R.string.select));
		createIncomeScrollbar(v, getString(R.string.select));

		mLvRecommender = (LinearLayout) v.findViewById(R.id.lv_recommender);

		mLvServices = (LinearLayout) v.findViewById(R.id.lv_service);
		mLvServices.removeAllViews();
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// The 5-pixel right margin spaces the service icons; setMargins takes pixels, not dp.
		param.setMargins(0, 0, 5, 0); 

		ImageView ivTalk = new ImageView(mContext);
		ivTalk.setImageResource(SspConsts.FRIEND_SERVICE_ICON[0]); // Talk icon
		ivTalk.setLayoutParams(param);
		mLvServices.addView(ivTalk);

		// The talk icon is always added, and the second icon only when SspTools reports this user
		// has that service.
		if (SspTools.isLoveUser(mContext)) {
			ImageView ivLove = new ImageView(mContext);
			ivLove.setImageResource(SspConsts.FRIEND_SERVICE_ICON[1]); // Love icon
			ivLove.setLayoutParams(param);
			mLvServices.addView(ivLove);
		}

		mTvUserId = (TextView) v.findViewById(R.id.txt_id);
		mTvUserId.setText(ConfigurationManager.USERJID);
		mTvUserPhone = (TextView) v.findViewById(R.id.txt_phoneNumber);
		mTvUserPhone.setText(ConfigurationManager.INTERNATIONAL_USERPHONE);

		mIvSubProfiles = new ArrayList<ImageView>();
		mIvProfile = (ImageView) v.findViewById(R.id.img_profile);
		// The main photo is decoded at 110 dp; when no cached file decodes, the layout placeholder
		// stays and isMainImageExist stays false.
		File file = new File(mTalkCacheDir, ConfigurationManager.USERJID);
		Bitmap thumb = IOUtil.decodeFile(file , ResolutionUtils.convertDipToPx(mContext, 110.0F));
		if (thumb != null) {
			isMainImageExist = true;
			mIvProfile.setImageBitmap(SspTools.roundGivenBitmapImage(mContext, thumb));
		}
		
		mIvSubProfiles.add((ImageView) v.findViewById(R.id.iv_profile1));
		mIvSubProfiles.add((ImageView) v.findViewById(R.id.iv_profile2));
		mIvSubProfiles.add((ImageView) v.findViewById(R.id.iv_profile3));
		mIvSubProfiles.add((ImageView) v.findViewById(R.id.iv_profile4));
		mIvSubProfiles.add((ImageView) v.findViewById(R.id.iv_profile5));
		// All five slots share mListener, which tells them apart by view id and passes the
		// matching index 0 to 4.
		for (int i=0; i<mIvSubProfiles.size(); i++) {
			mIvSubProfiles.get(i).setOnClickListener(mListener);
		}

		mBtnSave = (Button) v.findViewById(R.id.btn_save);
		mBtnLocation = (Button) v.findViewById(R.id.btn_location);
		mBtnPhoto = (Button) v.findViewById(R.id.btn_capturePhoto);

		mBtnSave.setOnClickListener(mListener);
		mBtnLocation.setOnClickListener(mListener);
		mBtnPhoto.setOnClickListener(mListener);

		mEtLocation = (EditText) v.findViewById(R.id.et_location);
		mEtJob = (EditText) v.findViewById(R.id.et_job);
		mEtAcademic = (EditText) v.findViewById(R.id.et_academic);
		mEtHouse = (EditText) v.findViewById(R.id.et_house);
		mEtCar = (EditText) v.findViewById(R.id.et_car);
		mEtSmoke = (EditText) v.findViewById(R.id.et_smoke);
		mEtDrink = (EditText) v.findViewById(R.id.et_drink);
		mEtReligion = (EditText) v.findViewById(R.id.et_religion);
		mEtRecommender = (EditText) v.findViewById(R.id.et_recommender);

		// One filter array is shared by the seven description fields, capping each at 12 bytes in
		// the KSC5601 encoding; the location and recommender fields are left unlimited.
		mByteFilter = new InputFilter[] { new ByteLengthFilter(12, "KSC5601") };
		mEtJob.setFilters(mByteFilter);
		mEtAcademic.setFilters(mByteFilter);
		mEtHouse.setFilters(mByteFilter);
		mEtCar.setFilters(mByteFilter);
		mEtSmoke.setFilters(mByteFilter);
		mEtDrink.setFilters(mByteFilter);
		mEtReligion.setFilters(mByteFilter);

		// Show the write icon only while a field is empty
		mEtLocation.addTextChangedListener(new GenericTextWatcher(mEtLocation));
		mEtJob.addTextChangedListener(new GenericTextWatcher(mEtJob));
		mEtAcademic.addTextChangedListener(new GenericTextWatcher(mEtAcademic));
		mEtHouse.addTextChangedListener(new GenericTextWatcher(mEtHouse));
		mEtCar.addTextChangedListener(new GenericTextWatcher(mEtCar));
		mEtSmoke.addTextChangedListener(new GenericTextWatcher(mEtSmoke));
		mEtDrink.addTextChangedListener(new GenericTextWatcher(mEtDrink));
		mEtReligion.addTextChangedListener(new GenericTextWatcher(mEtReligion));
		mEtRecommender.addTextChangedListener(new GenericTextWatcher(mEtRecommender));

		mRgGender = (RadioGroup) v.findViewById(R.id.rg_gender);
		mRgBlood = (RadioGroup) v.findViewById(R.id.rg_blood);

		/* Check box groups make sure there is only one checked check box in a group */
		mCheckBoxGroupList = new HashMap<String, CheckBoxGroup>();
		mCbAttend = (CheckBox) v.findViewById(R.id.cb_attend);
		mCbGrad = (CheckBox) v.findViewById(R.id.cb_grad);
		mCbHouse = (CheckBox) v.findViewById(R.id.cb_house);
		mCbNHouse = (CheckBox) v.findViewById(R.id.cb_nhouse);
		mCbCar = (CheckBox) v.findViewById(R.id.cb_car);
		mCbNCar = (CheckBox) v.findViewById(R.id.cb_ncar);
		mCbSmoke = (CheckBox) v.findViewById(R.id.cb_smoke);
		mCbNSmoke = (CheckBox) v.findViewById(R.id.cb_nsmoke);
		mCbDrink = (CheckBox) v.findViewById(R.id.cb_drink);
		mCbNDrink = (CheckBox) v.findViewById(R.id.cb_ndrink);
		mCbReligion = (CheckBox) v.findViewById(R.id.cb_religion);
		mCbNReligion = (CheckBox) v.findViewById(R.id.cb_nreligion);

		// Each key matches an optional-info key in invalidateMyInformation, which reads the
		// group's getCheckedIndex under that same name.
		mCheckBoxGroupList.put("educationStage", new CheckBoxGroup("educationStage", mCbAttend, mCbGrad));
		mCheckBoxGroupList.put("house", new CheckBoxGroup("house", mCbHouse, mCbNHouse));
		mCheckBoxGroupList.put("car", new CheckBoxGroup("car", mCbCar, mCbNCar));
		mCheckBoxGroupList.put("cigarette", new CheckBoxGroup("cigarette", mCbSmoke, mCbNSmoke));
		mCheckBoxGroupList.put("drink", new CheckBoxGroup("drink", mCbDrink, mCbNDrink));
		mCheckBoxGroupList.put("religion", new CheckBoxGroup("religion", mCbReligion, mCbNReligion));
		
		// From here on mProgressDialog refers to this dialog, and every later show and dismiss
		// call acts on it.
		mProgressDialog = NoWheelProgressDialog.show(getActivity(), "", "", true, true, null);
	}
	
	/**
	 * Routes clicks from the save, location and photo buttons and from the five extra-photo slots.
	 */
	private View.OnClickListener mListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_save:
				saveMyInformation();
				break;
			case R.id.btn_location:
				String curLoc = mEtLocation.getText().toString();
				Intent intent = new Intent(mContext, LoveShareMapActivity.class);
				intent.putExtra("location", curLoc);
				startActivityForResult(intent, GET_MY_LOCATION);
				break;
			case R.id.btn_capturePhoto:
				// The tag is set before the menu opens because the crop result and the upload
				// reply both read it to decide which slot the photo belongs to.
				mProfileTag = MAIN_PROFILE;
				// Registering just for this call and unregistering right after means the menu
				// opens only from this click, not from a long press.
				registerForContextMenu(v); // MultiChoiceDlg
				getActivity().openContextMenu(v);
				unregisterForContextMenu(v);
				break;
			case R.id.iv_profile1:
				mProfileTag = SUB_PROFILE;
				showDialogAtImagePosition(v, 0);
				break;
			case R.id.iv_profile2:
				mProfileTag = SUB_PROFILE;
				showDialogAtImagePosition(v, 1);
				break;
			case R.id.iv_profile3:
				mProfileTag = SUB_PROFILE;
				showDialogAtImagePosition(v, 2);
				break;
			case R.id.iv_profile4:
				mProfileTag = SUB_PROFILE;
				showDialogAtImagePosition(v, 3);
				break;
			case R.id.iv_profile5:
				mProfileTag = SUB_PROFILE;
				showDialogAtImagePosition(v, 4);
				break;
			}
		}
	};
	
	/**
	 * A slot holds a photo when its index is below the count, since filled slots form a prefix;
	 * for example, with two photos, tapping slot 1 opens the viewer and tapping slot 3 opens the
	 * add menu.
	 */
	private void showDialogAtImagePosition(View v, int index) {
		boolean isShow=false;
		if (index < mSubBitmap.size()) {
			isShow = true;
		}
		showContextDialog(isShow, index, v);
	}
	
	/**
	 * An empty slot gets the same add/delete menu as the main photo, while a filled slot opens
	 * LoveProfileImageActivity with the photo count and index, and its result comes back as
	 * DELETE_PHOTO.
	 */
	private void showContextDialog(boolean isShow, int index, View v) {
		if (!isShow) {
			registerForContextMenu(v); // OneItemDlg
			getActivity().openContextMenu(v);
			unregisterForContextMenu(v);
		} else {
			Intent intent = new Intent(mContext, LoveProfileImageActivity.class);
			intent.putExtra("userid", ConfigurationManager.USERJID);
			intent.putExtra("images", mSubBitmap.size());
			intent.putExtra("index", index);
			startActivityForResult(intent, DELETE_PHOTO);
		}
	}
	
	private CompoundButton.OnCheckedChangeListener mCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Every grouped box carries its group key as its tag, so the lookup always finds the
			// group the box was registered with.
			CheckBox checkBox = (CheckBox) buttonView;
			CheckBoxGroup checkBoxGroup = mCheckBoxGroupList.get(checkBox.getTag());
			checkBoxGroup.toggleCheckBox(checkBox, isChecked);
		}
	};
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any cancelled or failed result is ignored, leaving the current photo, location and lists
		// as they were.
		if (resultCode != Activity.RESULT_OK)
			return;

		switch (requestCode) {
		case TAKE_PICTURE:
			// The camera photo at mUri is sent to a crop activity that writes to tmp.jpg in
			// external storage root.
			Intent intent = new Intent("com.android.camera.action.CROP");
			File photo = new File(Environment.getExternalStorageDirectory(), "tmp.jpg");
			intent.setDataAndType(mUri, "image/*");

			intent.putExtra("output", Uri.fromFile(photo));
			intent.putExtra("noFaceDetection", true);

			mCaptureURi = Uri.fromFile(photo);
			startActivityForResult(intent, CROP_PICTURE);
			break;
		case GET_PICTURE:
			// A gallery pick replaces mUri with the chosen image and then takes the same crop path
			// as the camera.
			mUri = data.getData();
			Intent intent2 = new Intent("com.android.camera.action.CROP");
			File photo2 = new File(Environment.getExternalStorageDirectory(), "tmp.jpg");
			intent2.setDataAndType(mUri, "image/*");

			intent2.putExtra("output", Uri.fromFile(photo2));
			intent2.putExtra("noFaceDetection", true);

			mCaptureURi = Uri.fromFile(photo2);
			startActivityForResult(intent2, CROP_PICTURE);
			break;
		case CROP_PICTURE:
			Uri selectedImg = null;
			// The cropped result is read back from the crop's output file.
			if (mCaptureURi != null) {
				selectedImg = mCaptureURi;
			}
			getActivity().getContentResolver().notifyChange(selectedImg, null);
			ContentResolver cr = getActivity().getContentResolver();
			Bitmap photo3 = null;
			try {
				photo3 = MediaStore.Images.Media.getBitmap(cr, selectedImg);
				// A main photo is written to the main cache under USERJID and uploaded as
				// "save_profile"; the image view and upload run only if the file write succeeded.
				if (mProfileTag == MAIN_PROFILE) 
				{	
					
					File output = new File(mTalkCacheDir, ConfigurationManager.USERJID);
					if (IOUtil.writeBitmapToFile(photo3, output)) {
						setBitmapToImageView(photo3, mIvProfile);
						uploadProfileImage("save_profile", output);
					}
				} else if (mProfileTag == SUB_PROFILE) 
				{
					// A new extra photo goes into the first empty slot, which sits at index equal
					// to the current count.
					int lastIdx = mSubBitmap.size();
					// a name that no remaining picture has, since one in the middle may be gone
					String fileName = ConfigurationManager.USERJID + "_add" + lastIdx;
					// Example: with USERJID_add0 and USERJID_add2 left after a delete, lastIdx is
					// 2, that name is taken, and USERJID_add3 is chosen.
					for (int n = lastIdx; mSubFiles.contains(fileName); )
						fileName = ConfigurationManager.USERJID + "_add" + (++n);
					File output = new File(mLoveCacheDir, fileName);
					if (IOUtil.writeBitmapToFile(photo3, output)) {
						// Both parallel lists are appended only after a successful write, so they
						// stay aligned with the files on disk.
						setBitmapToImageView(photo3, mIvSubProfiles.get(lastIdx));
						uploadProfileImage("save_profile_add", output);
						mSubBitmap.add(photo3);
						mSubFiles.add(fileName);
					}
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;
		// The map activity returns an address and a coordinate string; a null coordinate becomes
		// empty in invalidateMyInformation, which then blocks saving in
		// checkEmptyEssentialInformation.
		case GET_MY_LOCATION:
			String address = data.getStringExtra("address");
			mCoordinate = data.getStringExtra("coordinate");
			if (!TextUtils.isEmpty(address)) {
				mEtLocation.setText(address);
			} else {
				mEtLocation.setText("");
			}
			break;
		case DELETE_PHOTO: 
			// The viewer returns the index of the photo to delete; the bitmap, the file name and
			// the cached file at that index are removed together.
			int idx = data.getIntExtra("deleteFile", -1);
			mSubBitmap.remove(idx);
			// Resetting every slot to the placeholder and then redrawing the remaining bitmaps
			// shifts later photos left; for example, deleting index 1 of three puts former photo 2
			// into slot 1 and clears slot 2.
			for (int i=0; i<mIvSubProfiles.size(); i++) {
				mIvSubProfiles.get(i).setImageResource(R.drawable.manage_pics);
			}
			for (int i=0; i<mSubBitmap.size(); i++) {
				mIvSubProfiles.get(i).setImageBitmap(SspTools.roundGivenBitmapImage(mContext, mSubBitmap.get(i)));
			}
			// The name is read before mSubFiles.remove so the same name can be used for the local
			// file and the server delete.
			String fileName = mSubFiles.get(idx);
			File file = new File(mLoveCacheDir, fileName);
			if (file.exists()) {
				file.delete();
			}
			mSubFiles.remove(idx);
			
			deleteProfileImage(fileName);
			break;
		default:
			break;
		}
	}

	/**
	 * Queries the media DATA column for the URI and returns its value from the first row.
	 */
	public String getRealPathFromUri(Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
		int columnIdx = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(columnIdx);
	}
	
	/**
	 * Shows the progress dialog and sends the file with cmd and userIdx as a multipart POST on a
	 * worker thread; mHandler closes the dialog after the request finishes, whether it succeeded
	 * or not.
	 */
	private void uploadProfileImage(final String cmd, final File output) {
		mProgressDialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The file is read only now, on the worker thread, so it must still exist when the
				// thread runs.
				FileBody bin = new FileBody(output);
				MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				entity.addPart("file", bin);
				try {
					entity.addPart("cmd", new StringBody(cmd));
					entity.addPart("userIdx", new StringBody(ConfigurationManager.USERJID));
					HttpPostRequest httpPostRequest = new HttpPostRequest(mContext);
					JSONObject object = httpPostRequest.httpPostServerWithMultipartEntity(SspConsts.LOVE_DO, entity);
					if (object != null) {
						// mProfileTag is read when the reply arrives, not when the upload started.
						if (mProfileTag == SUB_PROFILE) {
							Log.d("SOspeCIAL", "Successfully Sub-Profile Image Uploaded.");
							JSONObject response = object.getJSONObject("response");
							HashMap<String, String> tmp = new HashMap<String, String>();
							// The response object is flattened into a map of strings so "total"
							// and "gold" can be parsed as integers.
							for (Iterator<?> iter = response.keys(); iter.hasNext();) {
							    String key = (String)iter.next();
							    String value = response.getString(key);
							    tmp.put(key, value);
							}
							// A missing or non-numeric "total" or "gold" throws, and the catch
							// below skips the gold update and the popup.
							int totalGold = Integer.valueOf(tmp.get("total"));
							mApplication.setGOLD(totalGold);
							final int addGold = Integer.valueOf(tmp.get("gold"));
							if (addGold > 0) {
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										AlertDialog dialog = new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.love_popup_signin_success, addGold))
										.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
											}
										}).create();
										dialog.show();
									}
								});
							}
						} else {
							// For the main photo the reply's "response" string is forwarded to
							// SspService in a PROFILE_CHANGED intent, even when it is empty.
							String response = object.getString("response");
							if (!TextUtils.isEmpty(response)) {
								Log.d("SOspeCIAL", "Successfully Profile Image Uploaded.");
							} 
							Intent intent = new Intent("kr.co.syviro.mobi.sospecial.action.XMPP.PROFILE_CHANGED", null, mContext, SspService.class);
							intent.putExtra("profile", response);
							SspTools.sendToServiceHandler(intent);
						}
					} 
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// dismiss progress dialog
				mHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
			}
		}).start();
	}
	
	private void deleteProfileImage(final String fileName) {
		// Showing the dialog only when it is hidden lets this call follow another request without
		// showing it twice.
		if (!mProgressDialog.isShowing())
			mProgressDialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
					entity.addPart("cmd", new StringBody("delete_profile"));
					entity.addPart("userIdx", new StringBody(ConfigurationManager.USERJID));
					entity.addPart("fileName", new StringBody(fileName));
					HttpPostRequest httpPostRequest = new HttpPostRequest(mContext);
					JSONObject response = httpPostRequest.httpPostServerWithMultipartEntity(SspConsts.LOVE_DO, entity);
					if (response != null) {
						String result = response.getString("result");
						// Only "result_fail" is logged; any other result is taken as success and
						// nothing local changes.
						if (result.equals("result_fail")) {
							Log.e("SOspeCIAL", "[CMD : DELETE_PROFILE] LoveMyInfoFragment : line834, result failed.");
						}
					}
				} catch (ConnectTimeoutException e) {
					// A connection timeout shows a no-network toast through SspService; the dialog
					// is still dismissed afterwards.
					SspService.displayToast(getActivity().getString(R.string.no_network), null, false);
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// dismiss progress dialog
				mHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
			}
		}).start();
	}
	
	/**
	 * Shows the bitmap rounded; only a main-slot image sets isMainImageExist, and a null bitmap
	 * changes nothing.
	 */
	private void setBitmapToImageView(Bitmap image, final ImageView view) {
		if (image != null) {
			if (mProfileTag == MAIN_PROFILE) {
				isMainImageExist = true;
			} 
			view.setImageBitmap(SspTools.roundGivenBitmapImage(mContext, image));
		}
	}
	
	/**
	 * Copies widget state into myInfo in three groups. Essential values are checked before saving,
	 * optional values decide the "add more" prompt, and additional values hold the free-text
	 * descriptions. Gender is stored as child index plus one, so an unchecked group gives 0, while
	 * blood type keeps the raw index, which is -1 when unchecked.
	 */
	private void invalidateMyInformation() {
		/* Essential info */
		myInfo.addEssentialInfo("gender", getSelectedIndexRadioGroup(mRgGender)+1);
		myInfo.addEssentialInfo("age", mAges.get(mHvAge.getCurrentItem()));
		myInfo.addEssentialInfo("height", mHeights.get(mHvHeight.getCurrentItem()));
		myInfo.addEssentialInfo("weight", mWeights.get(mHvWeight.getCurrentItem()));
		/* Data of Coordinate */
		if (mCoordinate == null) {
			// Storing an empty string instead of null lets checkEmptyEssentialInformation treat a
			// missing location as an empty String.
			mCoordinate = "";
		}
		myInfo.addEssentialInfo("coordinate", mCoordinate);
		myInfo.addEssentialInfo("address", mEtLocation.getText().toString());
		myInfo.addEssentialInfo("job", mHvJob.getCurrentItem());
		myInfo.addAdditionalInfo("jobDesc", mEtJob.getText().toString());
		myInfo.addEssentialInfo("bloodType", getSelectedIndexRadioGroup(mRgBlood));
		
		/* Optional info */
		myInfo.addOptionalInfo("educationLv", mHvAcademic.getCurrentItem());
		// getCheckedIndex gives 0 for none, 1 for the first box and 2 for the second, the same
		// codes initMyInformation reads back.
		myInfo.addOptionalInfo("educationStage", mCheckBoxGroupList.get("educationStage").getCheckedIndex());
		myInfo.addAdditionalInfo("educationDesc", mEtAcademic.getText().toString());
		
		myInfo.addOptionalInfo("annualIncome", getAnnualIncome());
		myInfo.addOptionalInfo("house", mCheckBoxGroupList.get("house").getCheckedIndex());
		myInfo.addAdditionalInfo("houseDesc", mEtHouse.getText().toString());
		myInfo.addOptionalInfo("car", mCheckBoxGroupList.get("car").getCheckedIndex());
		myInfo.addAdditionalInfo("carDesc", mEtCar.getText().toString());
		
		myInfo.addOptionalInfo("cigarette", mCheckBoxGroupList.get("cigarette").getCheckedIndex());
		myInfo.addAdditionalInfo("cigaretteDesc", mEtSmoke.getText().toString());
		myInfo.addOptionalInfo("drink", mCheckBoxGroupList.get("drink").getCheckedIndex());
		myInfo.addAdditionalInfo("drinkDesc", mEtDrink.getText().toString());
		myInfo.addOptionalInfo("religion", mCheckBoxGroupList.get("religion").getCheckedIndex());
		myInfo.addAdditionalInfo("religionDesc", mEtReligion.getText().toString());
	}

	/**
	 * Refreshes myInfo, then requires all essential data; if every optional value is empty it asks
	 * the user first, and otherwise it uploads right away.
	 */
	private void saveMyInformation() {
		invalidateMyInformation();
		
		checkEmptyEssentialInformation();
		if (!isEssentialInfoEmpty) {
			checkEmptyOptionalInformation();
			if (isOptionalInfoEmpty) {
				// The positive "later" button uploads without the optional data, while the
				// negative "ok" button only closes the dialog so the user can fill more in.
				AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
				dialog.setPositiveButton(getString(R.string.later), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						uploadMyInformationToServer();						
					}
				});
				dialog.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				dialog.setMessage(R.string.please_input_more_option);
				dialog.create().show();
			} else {
				uploadMyInformationToServer();
			}
		}
	}
	
	/**
	 * Turns the income wheel's text back into the server code. For example, love_income_under
	 * gives "1", love_income_over gives "2" and select gives "0", while any other entry is sent as
	 * its text.
	 */
	private String getAnnualIncome() {
		ArrayList<String> income = new ArrayList<String>();
		income.addAll(mIncomes);
		String incomeValue = income.get(mHvIncome.getCurrentItem());
		if (incomeValue.equals(getString(R.string.love_income_under))) {
			incomeValue = "1";
		} else if (incomeValue.equals(getString(R.string.love_income_over))) {
			incomeValue = "2";
		} else if (incomeValue.equals(getString(R.string.select))) {
			incomeValue = "0";
		}
		return incomeValue;
	}
	
	/**
	 * Does nothing without a network. Otherwise it posts cmd save_basic_info, userIdx, language
	 * and every essential, optional and additional key, plus the recommender before the first
	 * save. On success it stores the same map locally and handles gold, sign-in state and the next
	 * screen.
	 */
	private void uploadMyInformationToServer() {
		boolean isNetworkConnected = SspTools.getNetWorkCondition(mContext);
		if (isNetworkConnected) {
			
			// Local Map Data 
			final HashMap<String, String> mInfoData = new HashMap<String, String>();

			// mInfoData collects the same key/value pairs sent to the server; it is written to the
			// local file only after the server returns "result_ok".
			final HttpPostRequest httpPostRequest = new HttpPostRequest(mContext);
			final ArrayList<NameValuePair> postParameter = new ArrayList<NameValuePair>();
			postParameter.add(new BasicNameValuePair("cmd", "save_basic_info"));
			postParameter.add(new BasicNameValuePair("userIdx", ConfigurationManager.USERJID));
			// The three-letter ISO 639-2 code of the device's default language, for example "eng".
			postParameter.add(new BasicNameValuePair("iso3language", Locale.getDefault().getISO3Language())); 
			
			String[] essentialKeys = LoveConsts.ESSENTIAL_KEYS;
			for (int i = 0; i < essentialKeys.length; i++) { 
				String key = essentialKeys[i];
				// String.valueOf turns an absent entry into the text "null", so every key in each
				// list is always sent.
				String value = String.valueOf(myInfo.getEssentialInfo(essentialKeys[i])); 
				postParameter.add(new BasicNameValuePair(key, value));
				mInfoData.put(key, value);
			}

			String[] optionalKeys = LoveConsts.OPTIONAL_KEYS;			
			for (int i = 0; i < optionalKeys.length; i++) {
				String key = optionalKeys[i];
				String value = String.valueOf(myInfo.getOptionalInfo(optionalKeys[i]));
				postParameter.add(new BasicNameValuePair(key, value));
				mInfoData.put(key, value);
			}
			String[] additionalKeys = LoveConsts.ADDITIONAL_KEYS;
			for (int i = 0; i < additionalKeys.length; i++) {
				String key = additionalKeys[i];
				String value = String.valueOf(myInfo.getAdditionalInfo(additionalKeys[i]));
				postParameter.add(new BasicNameValuePair(key, value));
				mInfoData.put(key, value);
			}
			
			// The recommender is posted, empty or not, only until the profile has been saved once.
			if (isMyInfoSigned == false) {
				// Recommender is sent only before my info is signed
				String recommender = mEtRecommender.getText().toString();
				
				if (TextUtils.isEmpty(recommender)) {
					recommender = "";
				}
				postParameter.add(new BasicNameValuePair("recommend", recommender));
			}
			
			// The dialog is shown only when hidden, and is closed at the end of the worker in
			// every case.
			if (!mProgressDialog.isShowing())
				mProgressDialog.show();
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// A null reply skips all result handling and the handler message; only the
						// final runOnUiThread closes the dialog.
						JSONObject object = httpPostRequest.httpPostServerWithNameValuePair(SspConsts.LOVE_DO, postParameter);
						if (object != null) {
							String result = object.getString("result");
							// "result_ok" saves the local copy and reads the gold total; a first
							// save then marks the profile signed, and a later save looks for
							// "add_info".
							if (result.equals("result_ok")) {
								// Store My Info Data into LocalData File
								FileManager mLoveInfoFileManager = new FileManager(mContext, "SSPloveMyInfo.ser");
								// The map goes to a file named "SSPloveMyInfo.ser" through
								// FileManager.
								mLoveInfoFileManager.storeFileAsMap(mInfoData);
								JSONObject response = object.getJSONObject("response");
								HashMap<String, String> tmp = new HashMap<String, String>();
								for (Iterator<?> iter = response.keys(); iter.hasNext();) {
								    String key = (String)iter.next();
								    String value = response.getString(key);
								    tmp.put(key, value);
								}
								// The new total gold is stored in the application object before
								// any message is shown.
								final int totalGold = Integer.valueOf(tmp.get("total"));
								mApplication.setGOLD(totalGold);
								// On a first save the field and the preference are both set; the
								// UI then offers the invite-friends screen when no recommender was
								// entered, or moves on to the search-info form.
								if (!isMyInfoSigned) {
									isMyInfoSigned = true;
									mGoldReward = totalGold; 
									mConfigurationManager.setValue("is_myinfo_signed", true);
									getActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											String recommendId = mEtRecommender.getText().toString();
											if (TextUtils.isEmpty(recommendId)) { // Recommender ID 없는 경우에
												AlertDialog.Builder recmdDlg = new AlertDialog.Builder(getActivity());
												recmdDlg.setPositiveButton(getString(R.string.later), new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														((LoveInfoTabActivity)getActivity()).initSearchInfoFragment();
														dialog.dismiss();
													}
												}); 
												recmdDlg.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														dialog.dismiss();
														Intent intent = new Intent(getActivity(), SettingInviteFriendActivity.class);
														startActivity(intent);
													}
												});
												recmdDlg.setMessage(R.string.love_popup_signin_recommend);
												recmdDlg.create().show();
											} else { // 있는 경우에
												((LoveInfoTabActivity)getActivity()).initSearchInfoFragment();
											}
										}
									});
								} else {
									// "add_info" carries extra gold for later saves; when it is
									// absent a "saved" toast appears, and the search-info form
									// opens if that form was never signed.
									final String addGold = tmp.get("add_info");
									getActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											if (!TextUtils.isEmpty(addGold)) {
												mGoldReward = Integer.valueOf(addGold);
											} else {
												Toast.makeText(getActivity(), R.string.saved, Toast.LENGTH_SHORT).show();
												boolean isSearchInfoSigned = mConfigurationManager.getPreference().getBoolean("is_searchinfo_signed", false);
												if (!isSearchInfoSigned) {
													((LoveInfoTabActivity)getActivity()).initSearchInfoFragment();
												}
											}
										}
									});
								}
								// Example: a first save that returns total "150" sets mGoldReward
								// to 150 here, and the toast reports that number.
								if (mGoldReward > 0) {
									getActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											// 골드 획득 메시지 
											Toast.makeText(getActivity(), getString(R.string.love_popup_signin_success, mGoldReward), Toast.LENGTH_SHORT).show();
										}
									});
								}
								// 추천인 입력 폼 Hide 
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										mLvRecommender.setVisibility(View.GONE);
									}
								});
							} else if (result.equals("error_no_such_user")) {
								// Only the preference is reset; the in-memory isMyInfoSigned keeps
								// its value for the rest of this fragment's life.
								mConfigurationManager.setValue("is_myinfo_signed", false);
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										AlertDialog dialog = new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.love_no_recommender))
												.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(DialogInterface dialog, int which) {
											}
										}).create();
										dialog.show();
									}
								});
							}
							// Sent only when a reply object came back; the runOnUiThread block
							// below closes the dialog in every case.
							mHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
						}
					} catch (ConnectTimeoutException e) {
						SspService.displayToast(getActivity().getString(R.string.no_network), null, false);
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					// Runs after success, a failed result, a timeout or bad JSON alike, so the
					// dialog never stays up after this thread ends.
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (mProgressDialog.isShowing())
								mProgressDialog.dismiss();
						}
					});  
				}
			}).start();
		}
	}

	/**
	 * Created with the default constructor, so messages run on the thread that built the fragment;
	 * SHOW_ALERT_DIALOG expects a "title" string in the message data.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int type = msg.what;
			switch (type) {
			// Shows a plain alert with no buttons that uses the "title" string as its message.
			case SHOW_ALERT_DIALOG:
				String title = msg.getData().getString("title");
				AlertDialog dialog = new AlertDialog.Builder(getActivity()).setMessage(title).create();
				dialog.show();
				break;
			// Checking isShowing makes a second dismiss request harmless.
			case DISMISS_PROGRESS_DIALOG:
				if (mProgressDialog.isShowing())
					mProgressDialog.dismiss();
				break;
			}

		}
	};
	
	/**
	 * Tests in order: main photo, location coordinate, then each essential key in ESSENTIAL_KEYS
	 * order, stopping at the first gap and showing one popup for it. The popup label comes from
	 * the love_info_essential array at the same index, so the array and the key list must stay
	 * aligned.
	 */
	private void checkEmptyEssentialInformation() {
		isEssentialInfoEmpty = false;
		String[] essentialInfos = mContext.getResources().getStringArray(R.array.love_info_essential);
		String dialogMsg = "";
		// With no main photo the photo message wins, even if other fields are also missing.
		if (!isMainImageExist) {
			isEssentialInfoEmpty = true;
			dialogMsg = getString(R.string.profile_addphoto_popup);
		} else if (!TextUtils.isEmpty(mCoordinate)) {
			checked:
			for (int i=0; i<LoveConsts.ESSENTIAL_KEYS.length; i++) {
				String key = LoveConsts.ESSENTIAL_KEYS[i];
				// A value counts as missing when it is null, an empty String, or a negative
				// Integer; for example, an unchecked blood type is -1 and fails, while an
				// unchecked gender is 0 and passes.
				Object obj = myInfo.getEssentialInfo(key);
				if (obj == null) {
					isEssentialInfoEmpty = true;
					dialogMsg = getString(R.string.love_info_essential_require, essentialInfos[i]);
					break;
				} else {
					if (obj instanceof String) {
						String info = String.valueOf(obj);
						if (TextUtils.isEmpty(info)) {
							isEssentialInfoEmpty = true;
							dialogMsg = getString(R.string.love_info_essential_require, essentialInfos[i]);
							break checked;
						}
					} else if (obj instanceof Integer) {
						int info = (Integer) obj;
						if (info < 0) {
							isEssentialInfoEmpty = true;
							dialogMsg = getString(R.string.love_info_essential_require, essentialInfos[i]);
							break;
						}
					}
				}
			}
		} else {
			isEssentialInfoEmpty = true;
			dialogMsg = getString(R.string.profile_addlocation_popup);
		}
		
		if (isEssentialInfoEmpty) {
			// Show PopupDlg
			AlertDialog dialog = new AlertDialog.Builder(getActivity()).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}).setMessage(dialogMsg).create();
			dialog.show();
		}
	}
	
	/**
	 * Leaves isOptionalInfoEmpty false as soon as any value counts as filled: an Integer above 0,
	 * a String other than "0", or any other non-null type. It stays true only when every value is
	 * null, not positive, or "0". Example: all zero except house = 2 gives false; with no keys the
	 * flag keeps its previous value.
	 */
	private void checkEmptyOptionalInformation() {
		for (String key : LoveConsts.OPTIONAL_KEYS) { 
			Object obj = myInfo.getOptionalInfo(key);
			if (obj == null) {
				isOptionalInfoEmpty = true;
			} else {
				if (obj instanceof Integer) {
					int value = (Integer) obj;
					if (value > 0) {
						isOptionalInfoEmpty = false;
						break;
					} else {
						isOptionalInfoEmpty = true;
					}
				} else if (obj instanceof String) {
					String value = (String) obj;
					if (!value.equals("0")) {
						isOptionalInfoEmpty = false;
						break;
					} else {
						isOptionalInfoEmpty = true;
					}
				} else {
					isOptionalInfoEmpty = false;
					break;
				}
			}	
		}
	}
	
	/**
	 * Returns the checked button's position among the group's children, or -1 when nothing is
	 * checked, because findViewById with -1 returns null and indexOfChild(null) gives -1.
	 */
	private int getSelectedIndexRadioGroup(RadioGroup mRadioGroup) {
		int radioButtonID = mRadioGroup.getCheckedRadioButtonId();
		View radioButton = mRadioGroup.findViewById(radioButtonID);
		int idx = mRadioGroup.indexOfChild(radioButton);
		return idx;
	}
	
	/**
	 * Age, height, weight and income wheels show three rows at once; job and academic show one.
	 */
	private void createAgeScrollbar(View v, String initValue) {
		mHvAge = createCustomTextWheel(mAges, v, R.id.lv_age, 3, mAges.indexOf(initValue));
	}
	
	private void createHeightScrollbar(View v, String initValue) {
		mHvHeight = createCustomTextWheel(mHeights, v, R.id.lv_height, 3, mHeights.indexOf(initValue));
	}
	
	private void createWeightScrollbar(View v, String initValue) {
		mHvWeight = createCustomTextWheel(mWeights, v, R.id.lv_weight, 3, mWeights.indexOf(initValue));
	}
	
	private void createJobScrollbar(View v, String initValue) {
		mHvJob = createCustomTextWheel(mJobs, v, R.id.lv_job, 1, mJobs.indexOf(initValue));
	}
	
	private void createAcademicScrollbar(View v, String initValue) {
		// Puts "select" at position 0, so an education level of 0 means nothing was chosen;
		// initCtrl clears the list first, so this runs once per build.
		mAcademics.add(0, getString(R.string.select));
		mHvAcademic = createCustomTextWheel(mAcademics, v, R.id.lv_academic, 1, mAcademics.indexOf(initValue));
	}
	
	private void createIncomeScrollbar(View v, String initValue) {
		// Example: a base list [a, b] becomes [select, under, a, b, over], so position 0 always
		// means no choice, as getAnnualIncome's "0" does.
		mIncomes.add(0, getString(R.string.select));
		mIncomes.add(1, getString(R.string.love_income_under));
		mIncomes.add(getString(R.string.love_income_over));
		mHvIncome = createCustomTextWheel(mIncomes, v, R.id.lv_income, 3, mIncomes.indexOf(initValue));
	}
	
	private AbstractWheel createCustomTextWheel(ArrayList<String> contents, View v, int resourceId, int visibleItemNumber, int initVisibleIndex) {
		AbstractWheel wheel = (AbstractWheel) v.findViewById(resourceId);
		// The wheel does not wrap around, so the first and last entries are real ends.
		wheel.setCyclic(false);
		wheel.setVisibleItems(visibleItemNumber); // Number of items
		int layout = 0;
		// A one-row wheel uses the larger item layout, and any other count uses the small one.
		if (visibleItemNumber == 1) {
			layout = R.layout.love_item_wheel;
		} else {
			layout = R.layout.love_item_wheel_s;
		}
		LoveWheelTextAdapter adapter = new LoveWheelTextAdapter(mContext, contents, layout);
		wheel.setViewAdapter(adapter);
		wheel.setCurrentItem(initVisibleIndex);
		
		return wheel;
	}

	/**
	 * Bound to one field; only afterTextChanged acts, putting the icon in the left compound slot
	 * or clearing every compound drawable, so a field never edited keeps the drawables set in its
	 * layout.
	 */
	private class GenericTextWatcher implements TextWatcher {

		private EditText view;
		
		private GenericTextWatcher(EditText view) {
            this.view = view;
        }
		
		@Override
		public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable editable) {
			Drawable img = mContext.getResources().getDrawable(R.drawable.manage_writeicon);
			if(editable.length() > 0){
				view.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			}else{
				view.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
			}
		}
	}
	
	private class CheckBoxGroup {
		
		String mTag;
		CheckBox[] mCheckBoxes;
		
		/**
		 * Tags each box with the group key and attaches the shared listener, which routes changes
		 * back to this group.
		 */
		public CheckBoxGroup(String tag, CheckBox...checkBoxes) {
			this.mTag = tag;
			this.mCheckBoxes = checkBoxes;
			
			for (int i=0; i < mCheckBoxes.length; i++) {
				mCheckBoxes[i].setTag(mTag);
				mCheckBoxes[i].setOnCheckedChangeListener(mCheckedChangeListener);
			}
		}
		
		/**
		 * Unchecking another box fires the listener again with false, which does nothing, so there
		 * is no loop; clearing a box by hand leaves the group with none checked.
		 */
		public void toggleCheckBox(CheckBox checkBox, boolean isChecked) {
			if (isChecked) {
				for (int i=0; i < mCheckBoxes.length; i++) {
					if (mCheckBoxes[i].getId() != checkBox.getId()) {
						mCheckBoxes[i].setChecked(false);
					}
				}
			}
		}
		
		/**
		 * Returns the 1-based position of the first checked box, or 0 when none is checked, for
		 * example 2 when only the second box is ticked.
		 */
		public int getCheckedIndex() {
			for (int i=0; i<mCheckBoxes.length; i++) {
				if (mCheckBoxes[i].isChecked()) {
					return i+1;
				}
			}
			return 0;
		}
		
	}

	/**
	 * Downloads an image on a worker thread, saves it as a quality-100 JPEG to the given file,
	 * then on the UI thread shows it and records it as the main photo or an extra one; any failure
	 * is only printed.
	 */
	private void writeBitmapToFile(final File file, final ImageView view, final String url) { 
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					URL imgurl = new URL(url);
					URLConnection conn = imgurl.openConnection();
					conn.connect();
					int nSize = conn.getContentLength();
					// getContentLength returns -1 when the length is unknown, so the buffer falls
					// back to 8192 bytes.
					BufferedInputStream bis = new BufferedInputStream(conn.getInputStream(), nSize > 0 ? nSize : 8192);
					final Bitmap imgBitmap = BitmapFactory.decodeStream(bis);
					bis.close();
					if (imgBitmap != null) {
						FileOutputStream fos = new FileOutputStream(file);
						imgBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
						fos.close();
						
						// Lists and views are touched only on the UI thread, so parallel downloads
						// cannot interleave their updates.
						getActivity().runOnUiThread(new Runnable() { // UI Thread 작업
							@Override
							public void run() {
								view.setImageBitmap(imgBitmap);
								String fileName = file.getName();
								if (!ConfigurationManager.USERJID.equals(fileName)) {
									// in the order of the names, as the slots are, whichever load ends first
									int at = 0;
									// Example: with USERJID_add0 and USERJID_add2 recorded,
									// USERJID_add1 stops at index 1 and goes between them, in both
									// parallel lists.
									while (at < mSubFiles.size() && mSubFiles.get(at).compareTo(fileName) < 0)
										at++;
									mSubFiles.add(at, file.getName());
									mSubBitmap.add(at, imgBitmap);
								} else {
									isMainImageExist = true;
								}
							}
						});
					} 
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
		
	}
	
}
