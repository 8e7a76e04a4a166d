/*
 * Hosts the love section's info screen, which switches one fragment container between a my-info
 * fragment and a search-info fragment and routes the navigation and footer buttons to other
 * activities. Each tab first reads a serialized map from a local file. When there is no file and
 * the network is up, it fetches the map from the server on a worker thread, then passes it to the
 * fragment as the "results" argument on the UI thread. A single progress dialog is shown around
 * each request and dismissed from that request's UI callback. The "is_myinfo_signed" preference,
 * written by the my-info load, gates the search tab. On creation, a love user whose attendance day
 * differs from today's day of month triggers an attendance request that reports gold.
 */
package kr.co.syviro.mobi.sospecial.activities.love;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.google.gson.JsonParseException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import kr.co.syviro.mobi.sospecial.SspConsts;
import kr.co.syviro.mobi.sospecial.R;
import kr.co.syviro.mobi.sospecial.SspBuddyAct;
import kr.co.syviro.mobi.sospecial.SspService;
import kr.co.syviro.mobi.sospecial.SspServiceAct;
import kr.co.syviro.mobi.sospecial.SspSlideViewContainerAct;
import kr.co.syviro.mobi.sospecial.SspTools;
import kr.co.syviro.mobi.sospecial.activities.shop.ShopItemManager;
import kr.co.syviro.mobi.sospecial.manager.ConfigurationManager;
import kr.co.syviro.mobi.sospecial.manager.FileManager;
import kr.co.syviro.mobi.sospecial.util.http.HttpPostRequest;
import kr.co.syviro.mobi.sospecial.widget.NoWheelProgressDialog;

import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks for the buttons that use this activity as their listener. initCtrl must run in
 * onCreate before the other methods, because it assigns the context, dialog, scroll view and
 * buttons that they dereference.
 */
public class LoveInfoTabActivity extends FragmentActivity implements View.OnClickListener {
	
	private Context mContext;
    private LoveSearchInfoFragment fragSearchInfo;
    private LoveMyInfoFragment fragMyinfo;
    /**
     * Footer buttons in a fixed order: index 0 is the info-manage button, which onResume marks
     * selected, and setToggleButton matches the buttons by view id.
     */
    private ArrayList<Button> mFooterBtns = new ArrayList<Button>();
    /**
     * Used by all three requests; each one shows it only if it is not already showing and
     * dismisses it from its UI-thread callback.
     */
    private NoWheelProgressDialog mProgressDialog;
    private ScrollView mScrollView; 
    
    private ConfigurationManager mConfigurationManager;

    private Button mBtnMyInfoTab;
	private Button mBtnSearchTab;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.love_act_tab);		  
		
		// The same manager is read by the search-tab check and written by every load and by the
		// attendance step.
		mConfigurationManager = ConfigurationManager.getSettingsManager(mContext);
		
		initCtrl();
		
		boolean isLoveUser = SspTools.isLoveUser(mContext);
		
		if(isLoveUser) {
			// Date.getDate returns the day of the month (1 to 31), so only the day is compared.
			// With a stored day of 5, opening on the 6th stores 6 and posts the attendance
			// request, while opening on a 5th skips it.
			int attendDate =  ConfigurationManager.LOVE_ATTENDANCE_DATE;
			int currentDate = new Date().getDate();
			
			if(currentDate != attendDate) {
				// The new day is stored before the request is made, whether or not the request
				// later succeeds.
				mConfigurationManager.setValue("attendance_date", currentDate);
				processAttendanceCheck();	
			}
		}		
	}
		
	@Override
	public void onResume() {
		super.onResume();
		
		// setToggleButton selects the tapped footer button before another activity opens. Without
		// this reset, that button would stay highlighted when this screen comes back.
		for(Button footer : mFooterBtns) {    		
    		footer.setSelected(false);   		
    	}
    	
    	mFooterBtns.get(0).setSelected(true);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// mProgressDialog is assigned in initCtrl, so this relies on onCreate having reached that
		// call.
		if(mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	private void initCtrl() {
		// mContext must be set here, before the dialog, the network check and the request helpers
		// use it.
		mContext = this;
		mProgressDialog = NoWheelProgressDialog.show(mContext, "", "", true, true, null);
		
		mScrollView = (ScrollView)findViewById(R.id.sc_root);
		
		mFooterBtns.clear();
		mFooterBtns.add((Button) findViewById(R.id.btn_infoManage));
		mFooterBtns.add((Button) findViewById(R.id.btn_searchResult));
		mFooterBtns.add((Button) findViewById(R.id.btn_connection));
		mFooterBtns.add((Button) findViewById(R.id.btn_hotrank));
		
		mBtnMyInfoTab = (Button)findViewById(R.id.btn_tab_left);
		mBtnSearchTab = (Button)findViewById(R.id.btn_tab_right);
		
		setNavigationView();
		
		// The my-info tab is the initial content, so its file read or server request starts during
		// onCreate.
		initMyInfoFragment();
	}

	private void setNavigationView() {
		ImageView imgLogo =(ImageView)findViewById(R.id.img_title);
		imgLogo.setBackgroundResource(R.drawable.manage_navbar);
		
		Button showLauncher =(Button)findViewById(R.id.btn_showLauncher);
		showLauncher.setBackgroundResource(R.drawable.sel_love_menubtn);
		Button showBuddy =(Button)findViewById(R.id.btn_showBuddy);
		showBuddy.setBackgroundResource(R.drawable.sel_love_friendsbtn);
	}
	
	public void initMyInfoFragment() {
		// Both tab initialisers scroll to the top and swap the two tab backgrounds, so the active
		// tab shows its "on" drawable.
		mScrollView.scrollTo(0, 0);
		mBtnSearchTab.setBackgroundResource(R.drawable.manage_tab_search_off);
		mBtnMyInfoTab.setBackgroundResource(R.drawable.manage_tab_myinfo);	
		// 내 정보 초기화
	    initMyInformation();		
	}

	public void initSearchInfoFragment() {
		mScrollView.scrollTo(0, 0);
		
		mBtnMyInfoTab.setBackgroundResource(R.drawable.manage_tab_myinfo_off);
		mBtnSearchTab.setBackgroundResource(R.drawable.manage_tab_search);
		// 검색 정보 초기화
	    initSearchInformation();
	}

	@Override
    public void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        // The support FragmentActivity stores a fragment's index in the upper 16 bits of request
        // codes it starts, so a nonzero value means the request came from a fragment. Only those
        // results go to super for routing. For example, 0x10003 shifts to 1 and is forwarded,
        // while a plain code such as 3 shifts to 0 and is dropped.
        int fragmentindex = requestCode>>16;

        if (fragmentindex != 0) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
	public void onClick(View v) {
    	// Converts 50 dp to pixels for the current display (for example 100 px at density 2.0) and
    	// passes it to the slide container before any click is handled.
    	int dipValue = 50;
		int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
			    dipValue, getResources().getDisplayMetrics());
		
		SspSlideViewContainerAct.prepare(this, R.id.inner_content, height);
		
    	switch (v.getId()) {
		case R.id.btn_showLauncher:
			// NO_HISTORY keeps the launched activity off the back stack once the user leaves it,
			// and overridePendingTransition(0, 0) switches without an animation.
			Intent openMainAct = new Intent(mContext, SspServiceAct.class);
			openMainAct.putExtra("index", 1);
			openMainAct.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(openMainAct);
			overridePendingTransition(0, 0);
			break;
		case R.id.btn_showBuddy:
			Intent showBuddy = new Intent(mContext, SspBuddyAct.class);
			showBuddy.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(showBuddy);
			overridePendingTransition(0, 0);
			break;
		case R.id.btn_tab_left: {
			initMyInfoFragment();
			break;
		}
		case R.id.btn_tab_right: {
			// The flag is set only when initMyInformation finds the local file or the server
			// answers result_ok. Otherwise the love_popup_signin_essential message is shown, and
			// its OK button does nothing beyond closing the dialog.
			boolean isUserSigned = mConfigurationManager.getPreference().getBoolean("is_myinfo_signed", false);
			if(isUserSigned) {
				initSearchInfoFragment();				
			}
			else {
				AlertDialog dialog = new AlertDialog.Builder(mContext).setPositiveButton(getString(R.string.ok), 
				new DialogInterface.OnClickListener() {				
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).setMessage(getString(R.string.love_popup_signin_essential)).create();
				
				dialog.show();
			}
			
			break;
		}
		case R.id.btn_searchResult: {
			// Highlights the tapped footer button, then brings the target forward. CLEAR_TOP with
			// SINGLE_TOP reuses an existing instance and removes the activities above it instead
			// of stacking a new copy.
			setToggleButton(mFooterBtns, v.getId());
    		Intent intent = new Intent(mContext, LoveMainAct.class);
    		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		    startActivity(intent);
		    overridePendingTransition(R.anim.appear, R.anim.disappear);
		    break;
		}
		case R.id.btn_connection: {
			setToggleButton(mFooterBtns, v.getId());
			Intent intent = new Intent(mContext, LoveConnectionTabAct.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		    startActivity(intent);
		    overridePendingTransition(R.anim.appear, R.anim.disappear);
		    break;
		}
		case R.id.btn_hotrank: {
			setToggleButton(mFooterBtns, v.getId());
			Intent intent = new Intent(mContext, LoveHotRankTabActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		    startActivity(intent);
		    overridePendingTransition(R.anim.appear, R.anim.disappear);
		    break;
		}
		default:  
    	}
    }
    
    /**
     * Selects the one button whose id equals resourceID and deselects the rest; if no id matches,
     * all of them end up deselected.
     */
    private void setToggleButton(ArrayList<Button> btns, int resourceID) {
    	for(Button btn : btns) {
    		if(btn.getId() == resourceID)
    			btn.setSelected(true);
    		else
    			btn.setSelected(false);
    	}
    }
    
    private void setVisibilityChildrenList() {
		// Attaches the appear animation to the fragment container so it plays when the container
		// is next drawn after a fragment swap.
		Animation alphaAnimation = AnimationUtils.loadAnimation(mContext, R.anim.appear);
		FrameLayout LayoutContainer =(FrameLayout)findViewById(R.id.fragment_container);
		LayoutContainer.setAnimation(alphaAnimation);
	}

	public void initMyInformation() {
    	// A fresh fragment is created on each call and stored in the field that
    	// replaceMyInfoFragment uses, so this assignment must come before either replace path.
    	fragMyinfo = new LoveMyInfoFragment();
    	FileManager manager = new FileManager(mContext, "SSPloveMyInfo.ser");
    	HashMap<String, String> myInfoData = manager.readFileAsMap();
    	
    	// A non-null map means the info is cached locally. It is shown at once, the signed flag is
    	// set, and no request is made.
    	if(myInfoData != null) {
    		mConfigurationManager.setValue("is_myinfo_signed", true);
    					
    		Bundle bundle = new Bundle();
    		bundle.putSerializable("results", myInfoData);
    		
    		replaceMyInfoFragment(bundle);
    	}
		else {
			// With no network, neither branch runs and the container keeps its previous content.
			boolean isNetworkConnected = SspTools.getNetWorkCondition(mContext);
			
			if(isNetworkConnected) {
				// Filled on the worker thread and read on the UI thread only in the callback
				// posted after the fill, so the post orders the writes before the read.
				final HashMap<String, String> results = new HashMap<String, String>();
				
				final ArrayList<NameValuePair> postParameter = new ArrayList<NameValuePair>();
				postParameter.add(new BasicNameValuePair("cmd", "get_basic_info"));
				postParameter.add(new BasicNameValuePair("userIdx", ConfigurationManager.USERJID));
				// ISO 639-2 three-letter code of the device language, for example "kor" for
				// Korean.
				postParameter.add(new BasicNameValuePair("iso3language", Locale.getDefault().getISO3Language()) );
				
				final HttpPostRequest httpPostRequest = new HttpPostRequest(mContext);
				
				if(!mProgressDialog.isShowing()) {
					mProgressDialog.show();
				}			
				
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						try {
							JSONObject jObject = httpPostRequest.httpPostServerWithNameValuePair(SspConsts.LOVE_DO, postParameter);
							
							
							if(jObject != null) {
								// Each response field is copied in its string form. On any other
								// result, a null response or an exception, the map stays empty,
								// and the fragment still receives it.
								if(jObject.getString("result").equals("result_ok")) {
									mConfigurationManager.setValue("is_myinfo_signed", true);
									
									JSONObject jsonResponse = jObject.getJSONObject("response");
									Iterator<?> iter = jsonResponse.keys();
									
									while(iter.hasNext()) {
										String key = (String)iter.next();
										String value = jsonResponse.getString(key);
										
										results.put(key, value);									
									}						
								}						
							}
							
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						// Posted whether the request succeeded or failed, so the dialog is
						// dismissed and the fragment is shown in either case.
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								if(mProgressDialog.isShowing()) {
									mProgressDialog.dismiss();
								}
							
								Bundle bundle = new Bundle();		
					    		bundle.putSerializable("results", results);
					    		
					    		replaceMyInfoFragment(bundle);
								
							}
						});											
					}
				}).start();
				
			}//end if {}
		}
	}

	private void replaceMyInfoFragment(Bundle bundle) {
		
		// Arguments are set before the fragment is attached, which works because each init call
		// creates a new fragment instance.
		fragMyinfo.setArguments(bundle);

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

		ft.replace(R.id.fragment_container, fragMyinfo);

		// commitAllowingStateLoss lets the worker thread's callback commit even after the activity
		// has saved its state; the swap is dropped if that state is later restored.
		ft.commitAllowingStateLoss();	
		
		setVisibilityChildrenList();
	}
	
	public void initSearchInformation() {
		// A new instance per call, as with the my-info tab; replaceSearchInfoFragment sets
		// arguments on this field.
		fragSearchInfo = new LoveSearchInfoFragment();
		
		FileManager manager = new FileManager(mContext, "SSPloveSearhInfo.ser");
    	HashMap<String, String> searchInfoData = manager.readFileAsMap();
    	
    	if(searchInfoData != null) {
    		mConfigurationManager.setValue("is_searchinfo_signed", true);
    		
    		Bundle bundle = new Bundle();
    		bundle.putSerializable("results",searchInfoData);
    		replaceSearchInfoFragment(bundle);
    	}
    	else {
    		boolean isNetworkConnected = SspTools.getNetWorkCondition(mContext);
    		if(isNetworkConnected) {
    			final HttpPostRequest httpPostRequest = new HttpPostRequest(mContext);
    			final ArrayList<NameValuePair> postParameter = new ArrayList<NameValuePair>();
    			postParameter.add(new BasicNameValuePair("cmd", "get_search_info"));
    			postParameter.add(new BasicNameValuePair("iso3language", Locale.getDefault().getISO3Language()) );
    			postParameter.add(new BasicNameValuePair("userIdx", ConfigurationManager.USERJID));
    			
    			if(!mProgressDialog.isShowing()) {
    				mProgressDialog.show();
    			}
    			
    			new Thread(new Runnable() {
					
					@Override
					public void run() {
						
						// Created per request inside run, and final so the UI callback can capture
						// it; it stays empty on failure.
						final HashMap<String, String> results = new HashMap<String, String>();
						try {
			    			JSONObject jObject = httpPostRequest.httpPostServerWithNameValuePair(SspConsts.LOVE_DO, postParameter);
			    			
			    			if(jObject != null) {
			    				String result = jObject.getString("result");
			    				
			    				if(result.equals("result_ok")) {
			    					mConfigurationManager.setValue("is_searchinfo_signed", true);
			    						    				
			    		    		JSONObject jsonResponse = jObject.getJSONObject("response");
			    		    		
			    		    		ObjectMapper mapper = new ObjectMapper(); 
			    		    		// Jackson parses the response JSON text into a map in one
			    		    		// step, unlike the key-by-key loop in initMyInformation.
			    		    		HashMap<String,String> map = mapper.readValue(jsonResponse.toString(), HashMap.class);
			    					
			    					results.putAll(map);
			    				}
			    				else if(result.equals("error_no_such_user")) {
			    					// Clears the flag so the search info counts as missing; the
			    					// fragment is still shown, with an empty map.
			    					mConfigurationManager.setValue("is_searchinfo_signed", false);
			    					Log.d("SOspeCIAL", "[CMD : GET_SEARCH_INFO] LoveSearchInfoFragment : error_no_such_user.");
			    				}
			    			}			
							
						}//end try 
						catch(Exception e) { }
						
						runOnUiThread(new Runnable() {
										
							@Override
							public void run() {
								// Unlike the my-info path, the fragment is swapped before the
								// dialog is dismissed.
								Bundle bundle = new Bundle();
					    		bundle.putSerializable("results",results);
					    		replaceSearchInfoFragment(bundle);	
								
								if(mProgressDialog.isShowing()) {
									mProgressDialog.dismiss();
								}
							}
							
						});
					}
				}).start();    			
    		}//end if 
    	}		
	}
	
	private void replaceSearchInfoFragment(Bundle bundle) {		
		fragSearchInfo.setArguments(bundle); 

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();		
		
		ft.replace(R.id.fragment_container, fragSearchInfo);
		ft.commitAllowingStateLoss();
		
		setVisibilityChildrenList();
	}
	
	private void processAttendanceCheck() {
		// Without a network the attendance request is skipped entirely and no dialog is shown.
		boolean isNetworkConnected = SspTools.getNetWorkCondition(mContext);
		
		if(isNetworkConnected) {
			final ArrayList<NameValuePair> postParameter = new ArrayList<NameValuePair>();
			postParameter.add(new BasicNameValuePair("cmd", "attend"));
			postParameter.add(new BasicNameValuePair("userIdx", ConfigurationManager.USERJID));
			
			final HttpPostRequest httpPostRequest = new HttpPostRequest(mContext);
			
			if(!mProgressDialog.isShowing()) {
				mProgressDialog.show();
			}
			
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						JSONObject jObject = httpPostRequest.httpPostServerWithNameValuePair(SspConsts.LOVE_DO, postParameter);
						
						if(jObject != null) {
							if(jObject.getString("result").equals("result_ok")) {
								JSONObject jsonResponse = jObject.getJSONObject("response");
								ObjectMapper mapper = new ObjectMapper();
								HashMap<String,String> map = mapper.readValue(jsonResponse.toString(), HashMap.class);
								// Integer.valueOf parses the string fields; for example, total
								// "1200" and gold "50" give 1200 and 50. The gold value fills the
								// popup and the total goes to the shop balance.
								final int total = Integer.valueOf(map.get("total"));
								final int gold = Integer.valueOf(map.get("gold"));
														
								// The balance is set before the popup is posted and again after
								// it, both times with the same total.
								ShopItemManager.setTotalGold(total);
								
								runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										// gold is the format argument of the love_popup_attend
										// string.
										AlertDialog dialog = new AlertDialog.Builder(mContext).setMessage(getString(R.string.love_popup_attend, gold))
											.setPositiveButton(getString(R.string.ok), 
											new DialogInterface.OnClickListener() {				
												@Override
												public void onClick(DialogInterface dialog, int which) {
													dialog.dismiss();
												}
											}).create();
										
										dialog.show();
									}
								});
								
								ShopItemManager.setTotalGold(total);								
							}
						}
					}
					catch (ConnectTimeoutException e) {
						// Only a connect timeout shows the no-network toast; the other caught
						// parse and I/O errors are only printed.
						SspService.displayToast(mContext.getString(R.string.no_network), null, false);
						e.printStackTrace();
					}
					catch (JSONException e) {
						e.printStackTrace();
					}
					catch (JsonParseException e) {
						e.printStackTrace();
					}
					catch (JsonMappingException e) {
						e.printStackTrace();
					}
					catch (IOException e) {
						e.printStackTrace();
					}
						
					
					// Posted after the try block, so the dialog is dismissed after a success or
					// after any of the caught exceptions.
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							if(mProgressDialog.isShowing()) {
								mProgressDialog.dismiss();
							}
						}
					});
				}
			}).start();
		}
	}
}
