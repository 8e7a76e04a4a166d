/*
 * Shows a five-page image tutorial in a ViewPager, with a row of dots that tracks the selected
 * page. Only the last page shows its close and replay buttons: close stores the "love_tutorial"
 * setting as true, opens LoveInfoTabActivity and finishes; replay rebuilds the dots and sets a
 * fresh adapter so paging starts over.
 */
package kr.co.syviro.mobi.sospecial.activities.love;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import kr.co.syviro.mobi.sospecial.R;
import kr.co.syviro.mobi.sospecial.manager.ConfigurationManager;

public class LoveTutorialActivity extends FragmentActivity {

	/**
	 * Must equal the length of mTutorialResources: getCount returns it, instantiateItem indexes
	 * the array by position, and initPageMark makes one dot per page.
	 */
	private final static int     PAGE_COUNT = 5;
	private static final int[]   mTutorialResources = {R.drawable.love_tutorial_01,
													 R.drawable.love_tutorial_02,
													 R.drawable.love_tutorial_03,
													 R.drawable.love_tutorial_04,
													 R.drawable.love_tutorial_05};
	private Context              mContext;
	private TutorialPagerAdapter mAdapter;
	private LinearLayout 		 mLvPageMark;
	private ViewPager            mViewPager;
	/**
	 * Index of the dot now highlighted, so onPageSelected can switch it back to page_not.
	 */
	private int 				 mPrevPosition;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.love_act_tutorial);
	
		mContext = this;
		mAdapter = new TutorialPagerAdapter(mContext, mTutorialResources);
		
		mLvPageMark = (LinearLayout) findViewById(R.id.lv_page_mark);
		mViewPager = (ViewPager)findViewById(R.id.pager);
		mViewPager.setAdapter(mAdapter);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Example: moving from page 1 to page 2 un-highlights dot 1, highlights dot 2 and
				// stores 2.
				mLvPageMark.getChildAt(mPrevPosition).setBackgroundResource(R.drawable.page_not);
				mLvPageMark.getChildAt(position).setBackgroundResource(R.drawable.page_select);
				mPrevPosition = position;
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			@Override
			public void onPageScrollStateChanged(int state) {}
		});
		
		initPageMark();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override 
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
	}

	/**
	 * Builds one dot per page with the first selected and resets mPrevPosition to 0 to match;
	 * replay calls it together with the adapter reset.
	 */
	private void initPageMark() {
		mLvPageMark.removeAllViews();
		for (int i = 0; i < PAGE_COUNT; i++) {
			ImageView iv = new ImageView(getApplicationContext());
			iv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			iv.setBackgroundResource((i == 0) ? R.drawable.page_select : R.drawable.page_not);
			mLvPageMark.addView(iv);
		}
		
		mPrevPosition = 0;
	}
	
	// Adapter
	class TutorialPagerAdapter extends PagerAdapter {

		private Context mContext;
		private LayoutInflater mInflator;
		private int[] mTutorialResources = new int[PAGE_COUNT];
		
		public TutorialPagerAdapter(Context context, int[] resources) {
			mContext = context;
			mTutorialResources = resources;
			mInflator = LayoutInflater.from(mContext); 
		}
		
		@Override
		public int getCount() {
			return PAGE_COUNT;
		}

		@Override
		public Object instantiateItem(View pager, int position) {
	
			// Each page is inflated fresh; only the last page, index 4, gets working and visible
			// buttons.
			FrameLayout root = (FrameLayout) mInflator.inflate(R.layout.love_view_tutorial, null);
			ImageView content = (ImageView) root.findViewById(R.id.content);
			Button btnClose = (Button) root.findViewById(R.id.btn_close);
			Button btnReplay = (Button) root.findViewById(R.id.btn_replay);
			
			if (position == PAGE_COUNT -1) {
				btnClose.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The flag is set before opening the info tabs, and the tutorial is done.
						ConfigurationManager.getSettingsManager(mContext).setValue("love_tutorial", true);
						startActivity(new Intent(mContext, LoveInfoTabActivity.class));
						finish();
					}
				} );
				btnReplay.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						initPageMark();
						// A new adapter sends the pager back to page 0, which matches the dots
						// just reset.
						mViewPager.setAdapter(new TutorialPagerAdapter(mContext, mTutorialResources));
					}
				} );
				btnClose.setVisibility(View.VISIBLE);
				btnReplay.setVisibility(View.VISIBLE);
			} else {
				btnClose.setOnClickListener(null);
				btnReplay.setOnClickListener(null);
				btnClose.setVisibility(View.GONE);
				btnReplay.setVisibility(View.GONE);
			}
    	
			content.setImageResource(mTutorialResources[position]);
			((ViewPager)pager).addView(root, 0);
			return root;
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			return view == obj;
		}
	
		@Override
		public void destroyItem(View pager, int position, Object view) {
        	((ViewPager)pager).removeView((View)view);
    	}
	}	
}
