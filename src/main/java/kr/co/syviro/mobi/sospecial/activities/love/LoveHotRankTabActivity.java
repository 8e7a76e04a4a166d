/*
 * Shows a six-page ranking of user profile pictures, chosen by gender, as one tab among footer
 * buttons that switch to other screens of the same section. Each page holds two rows of ten image
 * slots, and each page is filled from the shared row1List and row2List. getRankUsersInfo clears
 * those lists and fetches one page's ranking on a worker thread. Back on the UI thread, it swaps
 * the results in only if the page and gender asked for are still current, then forces the adapter
 * to rebuild its pages. Selecting a page or a gender tab triggers a new fetch, and clicking an
 * image opens that user's detail screen.
 */
package kr.co.syviro.mobi.sospecial.activities.love;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import kr.co.syviro.mobi.sospecial.SspConsts;
import kr.co.syviro.mobi.sospecial.R;
import kr.co.syviro.mobi.sospecial.SspApplication;
import kr.co.syviro.mobi.sospecial.SspBuddyAct;
import kr.co.syviro.mobi.sospecial.SspService;
import kr.co.syviro.mobi.sospecial.SspServiceAct;
import kr.co.syviro.mobi.sospecial.SspSlideViewContainerAct;
import kr.co.syviro.mobi.sospecial.SspTools;
import kr.co.syviro.mobi.sospecial.holder.LoveRequestInfo;
import kr.co.syviro.mobi.sospecial.manager.ConfigurationManager;
import kr.co.syviro.mobi.sospecial.util.ImageLoader;
import kr.co.syviro.mobi.sospecial.util.ResolutionUtils;
import kr.co.syviro.mobi.sospecial.util.http.HttpPostRequest;
import kr.co.syviro.mobi.sospecial.widget.NoWheelProgressDialog;

import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 핫! 랭킹.
 */
public class LoveHotRankTabActivity extends FragmentActivity implements View.OnClickListener {
	/**
	 * Used both as the adapter's page count and as the number of page markers, so the two stay in
	 * step.
	 */
	private final int PAGE_COUNT = 6;
	
	private Context mContext;
	private SspApplication mApplication;
	
	private ViewPager mViewPager;
	private HotRankPageAdapter mHotRankPageAdapter;
	private LinearLayout mLvPageMark;
	private Button mBtnFemaleTab;	// 여자 탭 펑션 버튼
	private Button mBtnMaleTab;		// 남자 탭 펑션 버튼
	/**
	 * Index of the page shown, updated by initPageMark and onPageSelected. It is also the value a
	 * finished request is compared with to tell whether its result is still wanted.
	 */
	private int	mPrevPosition;
	
	private static final int MALE = 1; // 남성
	private static final int FEMALE = 2; // 여성
	/**
	 * Read by the adapter every time a page is built and by each request, so changing it alters
	 * both titles and the next fetch.
	 */
	private int	mGenderTag = -1; // 1: 남성, 2: 여성
	
	private NoWheelProgressDialog mProgressDialog;
	
	private ArrayList<Button> mFooterBtns = new ArrayList<Button>();
	
	/**
	 * Written only on the UI thread: cleared when a request starts and refilled when a current
	 * response arrives. Every page reads the same two lists, whichever position it shows.
	 */
	final ArrayList<UserInfo> row1List = new ArrayList<LoveHotRankTabActivity.UserInfo>();	// 첫 번째 줄 유저 정보 리스트
	final ArrayList<UserInfo> row2List = new ArrayList<LoveHotRankTabActivity.UserInfo>();	// 두 번째 줄 유저 정보 리스트
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.love_act_hotrank);
		initCtrl();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The dialog is created in initCtrl, so it exists by now. Dismissing it here keeps a
		// showing dialog from outliving the activity's window.
		if(mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}
	
	/**
	 * 컨트롤 초기화.
	 */
	private void initCtrl() {
		mContext = this;
		mApplication = (SspApplication) getApplication();
		// Created with NoWheelProgressDialog.show. Later code checks isShowing before each show or
		// dismiss, so the same dialog is reused for every request.
		mProgressDialog = NoWheelProgressDialog.show(mContext, "", "", true, true, null);
		
		/** Footer button 클릭 이벤트 처리 */
		mFooterBtns.clear();
		mFooterBtns.add((Button)findViewById(R.id.btn_infoManage));
		mFooterBtns.add((Button)findViewById(R.id.btn_searchResult));
		mFooterBtns.add((Button)findViewById(R.id.btn_connection));
		// Kept in this order because onResume selects index 3 as this screen's own footer button.
		mFooterBtns.add((Button)findViewById(R.id.btn_hotrank)); // hotrank button
		
		/** 남여 탭 버튼  */
		mBtnFemaleTab = (Button) findViewById(R.id.btn_tab_left);	// 여자 탭 펑션 버튼
		mBtnMaleTab = (Button) findViewById(R.id.btn_tab_right);	// 남자 탭 펑션 버튼
		
		// The constructor also writes mGenderTag, but the value chosen from the saved search
		// gender further down replaces it before the first fetch.
		mHotRankPageAdapter = new HotRankPageAdapter(FEMALE);
		mViewPager = (ViewPager)findViewById(R.id.pager);
	
		mViewPager.setAdapter(mHotRankPageAdapter); // Adapter를 등록
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() { // Pager 변화함수를 등록
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageSelected(int position) {
				// Only two markers change on each selection: the previous page's marker goes back
				// to unselected and the new one becomes selected.
				mLvPageMark.getChildAt(mPrevPosition).setBackgroundResource(R.drawable.page_not);
				mLvPageMark.getChildAt(position).setBackgroundResource(R.drawable.page_select);
				mPrevPosition = position;
				// Every page change starts a new fetch for that page, and the shared lists are
				// cleared at once. Example: swiping from page 0 to page 2 sets mPrevPosition to 2,
				// so a late reply for page 0 is dropped.
				getRankUsersInfo(mPrevPosition);
			}
		});

		/** ScrollView의 페이지 이동 표시기 페이지. */
		mLvPageMark = (LinearLayout)findViewById(R.id.lv_page_mark);
		// Rebuilds the six markers with the first one selected and resets mPrevPosition to 0, so
		// it must run before the first fetch of page 0.
		initPageMark();
		
		setNavigationView();
		
		String searchGender = ConfigurationManager.SEARCHGENDER;
		// Any value other than "1", including null, falls back to the female ranking.
		if("1".equals(searchGender)) {
			mGenderTag = MALE;	
		} else {
			mGenderTag = FEMALE;
		}
		getRankUsersInfo(0);
	}
	
	/**
	 * 상태 보기 초기화
	 */
	private void initPageMark() {
		// Old markers are removed first, so calling this again on a gender switch leaves exactly
		// PAGE_COUNT markers.
		mLvPageMark.removeAllViews();
		for(int i=0; i<PAGE_COUNT; i++) {
			ImageView iv = new ImageView(getApplicationContext());
			iv.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			iv.setBackgroundResource(i == 0 ? R.drawable.page_select : R.drawable.page_not);
			mLvPageMark.addView(iv);
		}
		mPrevPosition = 0;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// The tabs are first set to the female look, then the mGenderTag check below overrides
		// them. A tag matching neither gender keeps the female look.
		mBtnFemaleTab.setBackgroundResource(R.drawable.hot_tab_girls);
		mBtnMaleTab.setBackgroundResource(R.drawable.hot_tab_boys_off);
		
		super.onResume();
		
		for(Button btn : mFooterBtns) {
			btn.setSelected(false);
		}
		// Forces the hot-rank footer button to show as selected whenever this screen returns to
		// the foreground.
		mFooterBtns.get(3).setSelected(true);
		
		if(mGenderTag == FEMALE) {
			mBtnFemaleTab.setBackgroundResource(R.drawable.hot_tab_girls);
			mBtnMaleTab.setBackgroundResource(R.drawable.hot_tab_boys_off);
		} else if(mGenderTag == MALE) {
			mBtnFemaleTab.setBackgroundResource(R.drawable.hot_tab_girls_off);
			mBtnMaleTab.setBackgroundResource(R.drawable.hot_tab_boys);
		}
	}
	
	private void setNavigationView() {
		ImageView imgTitle = (ImageView) findViewById(R.id.img_title);
		imgTitle.setBackgroundResource(R.drawable.hot_navbar);
		
		Button btnLauncher = (Button) findViewById(R.id.btn_showLauncher);
		btnLauncher.setBackgroundResource(R.drawable.sel_love_menubtn);
		
		Button buddyBtn = (Button) findViewById(R.id.btn_showBuddy);
		buddyBtn.setBackgroundResource(R.drawable.sel_love_friendsbtn);
	}
	
	/**
	 * 버튼 토글 처리.
	 * @param btns 버튼 리스트.
	 * @param resourceID 선택할 버튼의 아이디.
	 */
	private void setToggleButton(ArrayList<Button> btns, int resourceID) {
		for(Button btn : btns) {
			// Exactly one button ends up selected if resourceID matches one of them; if none
			// match, all are cleared.
			btn.setSelected(btn.getId() == resourceID ? true : false);
		}
	}
	
	@Override
	public void onClick(View v) {
		
		// Converts 50 dp to pixels for the current screen. For example, at a density of 2.0 it
		// gives 100 px. The slide container is prepared on every click, including the gender tabs.
		int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
		SspSlideViewContainerAct.prepare(this, R.id.inner_content, width);
		
		switch (v.getId()) {
		case R.id.btn_showLauncher:
			Intent launcherActivity = new Intent(mContext, SspServiceAct.class);
			// Exactly one button ends up selected if resourceID matches one of them; if none
			// match, all are cleared.
			launcherActivity.putExtra("index", 1);
			launcherActivity.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(launcherActivity);
			overridePendingTransition(0, 0);
			break;
		case R.id.btn_showBuddy:
			Intent buddyActivity = new Intent(mContext, SspBuddyAct.class);
			buddyActivity.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(buddyActivity);
			overridePendingTransition(0, 0);
			break;
		case R.id.btn_tab_left: // Female
			mGenderTag = FEMALE;
			
			// Resets the markers and mPrevPosition to 0 before the adapter is replaced, so the
			// fetch for page 0 below counts as current when its reply arrives.
			initPageMark();
			// A fresh adapter makes the pager drop its old pages and rebuild them with the new
			// gender's titles.
			mHotRankPageAdapter = new HotRankPageAdapter(mGenderTag);
			mViewPager.setAdapter(mHotRankPageAdapter); // Adapter를 등록
			
			getRankUsersInfo(0);
			mBtnFemaleTab.setBackgroundResource(R.drawable.hot_tab_girls);
			mBtnMaleTab.setBackgroundResource(R.drawable.hot_tab_boys_off);
			break;
			
		case R.id.btn_tab_right: // Male
			mGenderTag = MALE;
			initPageMark();
			mHotRankPageAdapter = new HotRankPageAdapter(mGenderTag);
			mViewPager.setAdapter(mHotRankPageAdapter); // Adapter를 등록
			getRankUsersInfo(0);
			mBtnFemaleTab.setBackgroundResource(R.drawable.hot_tab_girls_off);
			mBtnMaleTab.setBackgroundResource(R.drawable.hot_tab_boys);
			break;
			
		case R.id.btn_infoManage:
			setToggleButton(mFooterBtns, v.getId());
			Intent lovemanageActivity = new Intent(mContext, LoveInfoTabActivity.class);
			lovemanageActivity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(lovemanageActivity);
			overridePendingTransition(R.anim.appear, R.anim.disappear);
			break;
			
		case R.id.btn_searchResult: // Search settings
			setToggleButton(mFooterBtns, v.getId());
			Intent searchresultActivity = new Intent(mContext, LoveMainAct.class);
			searchresultActivity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(searchresultActivity);
			overridePendingTransition(R.anim.appear, R.anim.disappear);
			break;
			
		case R.id.btn_connection: // List connection
			setToggleButton(mFooterBtns, v.getId());
			Intent connectionActivity = new Intent(mContext, LoveConnectionTabAct.class);
			connectionActivity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(connectionActivity);
			overridePendingTransition(R.anim.appear, R.anim.disappear);
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * Holds one ranked user: the id sent to the detail screen and a picture path, stored as ""
	 * when the server gave none.
	 */
	private class UserInfo {
		private String mUserId;
		private String mImgUrl;
		
		public UserInfo(String userid, String imgUrl) {
			mUserId = userid;
			mImgUrl = imgUrl;
		}
	}
	
    private class HotRankPageAdapter extends PagerAdapter {
        private final int[] ROW_IMAGE_IDS = {
				R.id.hotrank_01, R.id.hotrank_02, R.id.hotrank_03, R.id.hotrank_04, R.id.hotrank_05, R.id.hotrank_06,R.id.hotrank_07, R.id.hotrank_08, R.id.hotrank_09, R.id.hotrank_10
		};
        /**
         * Shared by every page: each instantiateItem call overwrites them with the views of the
         * page it just inflated.
         */
        ImageView[] row1Images = new ImageView[10];
        ImageView[] row2Images = new ImageView[10];
        
        private LayoutInflater mInflater;
        
        private ImageLoader mImageLoader;
        
        public HotRankPageAdapter() {
        	mInflater = LayoutInflater.from(mContext);
        }
        
        public HotRankPageAdapter(int tag) {
        	mInflater = LayoutInflater.from(mContext);
        	mGenderTag = tag;
        	
        	// Sized at 70 dp converted to pixels and given results_none as the image shown before
        	// a picture loads.
        	mImageLoader = new ImageLoader(mContext, R.drawable.results_none, ResolutionUtils.convertDipToPx(mContext, 70.0F));
        }

        @Override
        public int getCount() {
        	return PAGE_COUNT;
        }

        @Override
        public void destroyItem(View pager, int position, Object view) {
        	((ViewPager) pager).removeView((View) view);
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes notifyDataSetChanged destroy and re-create every live
            // page, which is how new list contents reach the screen.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            return view == obj;
        }
        
        @Override
        public Object instantiateItem(View pager, int position) {
        	
        	// Inflated fresh for each call, so the visibility changes made below for the last page
        	// do not carry over to other pages.
        	LinearLayout hotRankGrid = (LinearLayout) mInflater.inflate( R.layout.love_fragment_hotrank, null);
        	
        	LinearLayout row1Root = (LinearLayout) hotRankGrid.findViewById(R.id.row1);
        	LinearLayout row2Root = (LinearLayout) hotRankGrid.findViewById(R.id.row2);
        	TextView row1Title = (TextView)row1Root.findViewById(R.id.tv_title);
        	TextView row2Title = (TextView)row2Root.findViewById(R.id.tv_title);
        	
        	for(int i=0; i<10; i++) {
        		row1Images[i] = (ImageView) row1Root.findViewById(ROW_IMAGE_IDS[i]);
        		row1Images[i].setBackgroundResource(R.drawable.results_none);
        		// The tag encodes row and slot, such as "1_3" for the fourth image of the first
        		// row. mListener parses it back to find the user.
        		row1Images[i].setTag("1_" + i);
        		row1Images[i].setOnClickListener(mListener);
	        	
	        	row2Images[i] = (ImageView) row2Root.findViewById(ROW_IMAGE_IDS[i]);
	        	row2Images[i].setBackgroundResource(R.drawable.results_none);
	        	row2Images[i].setTag("2_" + i);
	        	row2Images[i].setOnClickListener(mListener);
        	}
        	
        	// Slots past the end of the list keep the results_none background. An entry with an
        	// empty picture path shows the default profile picture.
        	for(int i=0; i<row1List.size(); i++) {
        		String url = row1List.get(i).mImgUrl;
        		if(TextUtils.isEmpty(url)) {
        			row1Images[i].setImageResource(R.drawable.results_profilepic);
        		} else {
        			mImageLoader.displayImage(SspTools.getSspProfileImageUrl(url, true), row1Images[i]);
        		}
        	}
        	
        	for(int i=0; i<row2List.size(); i++) {
        		String url = row2List.get(i).mImgUrl;
        		if(TextUtils.isEmpty(url)) {
        			row2Images[i].setImageResource(R.drawable.results_profilepic);
        		} else {
        			mImageLoader.displayImage(SspTools.getSspProfileImageUrl(url, true), row2Images[i]);
        		}
        	}
        	
        	// Only the titles depend on position. Male example: page 0 shows the weekly title and
        	// 10, page 1 shows 20 and 30, page 4 shows 80 and 90. Page 5 shows only 100 and hides
        	// the second row.
        	if(mGenderTag == MALE) {
        		if(position == 0) {
        			row1Title.setText(getString(R.string.love_weekly_hot));
        			row2Title.setText(getString(R.string.love_hotrank_hotmale, (position + 1) * 10));
        		} else {
        			row1Title.setText(getString(R.string.love_hotrank_hotmale, position * 20));
        			if(position == 5) {
        				row2Title.setVisibility(View.INVISIBLE);
        				row2Root.setVisibility(View.INVISIBLE);
        			} else {
        				row2Title.setText(getString(R.string.love_hotrank_hotmale, position * 20 + 10));
        				row2Root.setVisibility(View.VISIBLE);
        			}
        		}
        	} else if(mGenderTag == FEMALE) {
        		// Same numbering as the male branch, using the female string.
        		if(position == 0) {
        			row1Title.setText(getString(R.string.love_weekly_hot));
        			row2Title.setText(getString(R.string.love_hotrank_hotfemale, (position + 1) * 10));
        		} else {
        			row1Title.setText(getString(R.string.love_hotrank_hotfemale, position * 20));
        			if(position == 5) {
        				row2Title.setVisibility(View.INVISIBLE);
        				row2Root.setVisibility(View.INVISIBLE);
        			} else {
        				row2Title.setText(getString(R.string.love_hotrank_hotfemale, position * 20 + 10));
        				row2Root.setVisibility(View.VISIBLE);
        			}
        		}
        	}
        	
        	
        	((ViewPager) pager).addView(hotRankGrid, 0);
        	
            return hotRankGrid;
        }
        
	    private View.OnClickListener mListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String tag = String.valueOf(v.getTag());
				if(!TextUtils.isEmpty(tag)) {
					String[] pos = tag.split("_");
					// Example: the tag "2_7" gives index 7, which opens row2List's eighth user
					// only if that list holds at least eight entries. Otherwise the click does
					// nothing.
					int index = Integer.valueOf(pos[1]);
					if(pos[0].equals("1")) {
						if(row1List != null && row1List.size() > 0 && index < row1List.size()) {
							UserInfo user = row1List.get(Integer.valueOf(pos[1]));
							
							startDetailProfileActivity(user);
						}
					} else if(pos[0].equals("2")) {
						if(row2List != null && row2List.size() > 0 && index < row2List.size()) {
							UserInfo user = row2List.get(Integer.valueOf(pos[1]));
							
							startDetailProfileActivity(user);
						}
					}
				}
			}
		};
		
		/**
		 * 정보 화면 이동.
		 * 
		 * @param user 사용자 정보.
		 */
		private void startDetailProfileActivity(UserInfo user) {
			// The selected request is stored on the application object with the hot flag set
			// before the detail screen starts, so that screen can read it from there.
			LoveRequestInfo info = new LoveRequestInfo(0, 0, ConfigurationManager.USERJID, user.mUserId);
			info.setHot(true);
			mApplication.setSelLoveRequestInfo(info);

			Intent intent = new Intent(mContext, LoveDetailInfoActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// The detail screen receives this class's name as its origin and the picture path as
			// extras alongside the stored request.
			intent.putExtra("FROM", LoveHotRankTabActivity.class.getName());
			intent.putExtra("PICURL", user.mImgUrl);
			startActivity(intent);
		}
    }
    
	/**
	 * 사용자 정보를 가져온다.
	 * 
	 * @param position 페이지.
	 */
	private void getRankUsersInfo(final int position) {

		// Cleared before the network check, so with no connection the lists end up empty. In that
		// case no request is made and the pages are not refreshed.
		row1List.clear();
		row2List.clear();

		boolean isNetworkConnected = SspTools.getNetWorkCondition(mContext);

		if (isNetworkConnected) {

			final ArrayList<NameValuePair> postParameter = new ArrayList<NameValuePair>();
			// The request names the rank command, the zero-based page index and the gender code, 1
			// or 2.
			postParameter.add(new BasicNameValuePair("cmd", "rank"));
			postParameter.add(new BasicNameValuePair("page", String.valueOf(position)));
			postParameter.add(new BasicNameValuePair("gender", String.valueOf(mGenderTag)));
			
			if(!mProgressDialog.isShowing()) {
				mProgressDialog.show();
			}
			
			// Copied into the worker so the UI step can compare the gender asked for with the one
			// current when the reply arrives.
			final int gender = mGenderTag;
			new Thread(new Runnable() {

				@Override
				public void run() {
					// Filled on this worker thread, then handed to the pages on the UI thread if
					// the page and gender asked for are still the ones shown.
					final ArrayList<UserInfo> row1List = new ArrayList<UserInfo>();
					final ArrayList<UserInfo> row2List = new ArrayList<UserInfo>();
					try {
						HttpPostRequest httpPostRequest = new HttpPostRequest(mContext);
						// The UI refresh below still runs when the request fails, so the pages
						// redraw with whatever the lists hold, which is empty after the clears at
						// the top.
						JSONObject object = httpPostRequest.httpPostServerWithNameValuePair(SspConsts.LOVE_DO, postParameter);
						// A null reply or a result other than "result_ok" leaves the local lists
						// empty.
						if (object != null) {

							String res = object.getString("result");
							if (res.equals("result_ok")) {
								row1List.clear();
								row2List.clear();
								
								JSONObject response = object.getJSONObject("response");

								JSONArray row1 = response.getJSONArray("row1");
								for (int i = 0; i < row1.length(); i++) {
									JSONObject user = row1.getJSONObject(i);
									
									String url = user.getString("url");
									if(TextUtils.isEmpty(url)) {
										// Each user's id comes from "userIdx". A missing key
										// throws JSONException and stops parsing, keeping the
										// users read before it.
										row1List.add(new UserInfo(user.getString("userIdx"), ""));
									} else {
										row1List.add(new UserInfo(user.getString("userIdx"), url));
									}
								}
								
								JSONArray row2 = response.getJSONArray("row2");
								for (int i = 0; i < row2.length(); i++) {
									JSONObject user = row2.getJSONObject(i);
									
									String url = user.getString("url");
									if(TextUtils.isEmpty(url)) {
										row2List.add(new UserInfo(user.getString("userIdx"), ""));
									} else {
										row2List.add(new UserInfo(user.getString("userIdx"), url));
									}
								}
							} else if(res.equals("result_fail")) {
								Log.e("SOspeCIAL", "[CMD : RANK] LoveHotRankTabActivity, result failed.");
							}

						}
					} catch (ConnectTimeoutException e) {
						// A connection timeout shows the no-network toast. The UI refresh below
						// still runs afterwards.
						SspService.displayToast(mContext.getString(R.string.no_network), null, false);
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Outdated replies are dropped: a different page or gender was chosen
							// while this one was loading. The adapter refresh and the dialog
							// dismissal below run in both cases.
							if (position == mPrevPosition && gender == mGenderTag) {
								LoveHotRankTabActivity.this.row1List.clear();
								LoveHotRankTabActivity.this.row1List.addAll(row1List);
								LoveHotRankTabActivity.this.row2List.clear();
								LoveHotRankTabActivity.this.row2List.addAll(row2List);
							}
							// Because getItemPosition returns POSITION_NONE, this rebuilds all
							// live pages from the current shared lists.
							mHotRankPageAdapter.notifyDataSetChanged();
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
