/*
 * Shows a user's profile images in a ViewPager that opens at a requested index, with a row of dot
 * indicators that follows the selected page. The launching intent supplies the image count, start
 * index, user id and image URL list, and a count of 0 is replaced by the list size. When the user
 * id equals the signed-in user's, the done button becomes a delete button. It returns the current
 * page index as the "deleteFile" extra with RESULT_OK and closes the screen; for other users the
 * button is hidden.
 */
package kr.co.syviro.mobi.sospecial.activities.love;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import kr.co.syviro.mobi.sospecial.R;
import kr.co.syviro.mobi.sospecial.adapter.LovePageIndicatorAdapter;
import kr.co.syviro.mobi.sospecial.manager.ConfigurationManager;

public class LoveProfileImageActivity extends FragmentActivity {
	private FragmentManager fm;
	private ViewPager mPager;
	private LovePageIndicatorAdapter mPagerAdapter;
	
	private Context mContext;	
	private int mCurrentPage;
	
	private LinearLayout mIndicator;
	/**
	 * Index of the dot currently drawn as selected; onPageSelected resets that dot before marking
	 * the new one.
	 */
	private int mPrevPosition;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.love_act_profile_images);
		
		mContext = this;
		fm = getSupportFragmentManager();
		
		Intent intent = getIntent();
		int images = intent.getIntExtra("images", 0);
		int index = intent.getIntExtra("index", 0);
		String userid = intent.getStringExtra("userid");
		mPrevPosition = index;
		
		ArrayList<String> userImages = intent.getStringArrayListExtra("imageurls");
		
		// With a count of 0, the URL list must be present, because its size becomes the count.
		if(images == 0) {
			images = userImages.size();
		}
		
		setHeaderView(userid);
		
		mPager = (ViewPager)findViewById(R.id.pager);
		mIndicator = (LinearLayout)findViewById(R.id.indicator);
		
		// A single image needs no indicator, so the dot row is hidden, although its one dot is
		// still built below.
		if(images == 1) {
			mIndicator.setVisibility(View.GONE);
		}
		
		mPagerAdapter = new LovePageIndicatorAdapter(fm, images, userid, userImages);
		mPager.setAdapter(mPagerAdapter);
		mPager.setCurrentItem(index);
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				
				@Override
				public void onPageSelected(int position) {
					// Assumes the start index and every page position are below the dot count,
					// since getChildAt returns null otherwise. For example, moving from page 0 to
					// page 2 turns dot 0 off and dot 2 on.
					mIndicator.getChildAt(mPrevPosition).setBackgroundResource(R.drawable.page_not);
					mIndicator.getChildAt(position).setBackgroundResource(R.drawable.page_select);
					mPrevPosition = position;
				}
				
				@Override
				public void onPageScrolled(int position, float positionOffset,
						int positionOffsetPixels) {
				}
				
				@Override
				public void onPageScrollStateChanged(int state) {
				}
			});
		
		initPageMark(images, index);		
	}
	
	private void initPageMark(int images, int index) {
		mIndicator.removeAllViews();
		
		// One wrap-content dot per image; for example, 3 images with index 1 gives off, on, off.
		for(int i=0; i<images; i++) {
			ImageView iv = new ImageView(getApplicationContext());
			iv.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			
			iv.setBackgroundResource(i == index ? R.drawable.page_select : R.drawable.page_not);
			mIndicator.addView(iv);
		}
		
		mPrevPosition = index;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	private void setHeaderView(String userid) {
		RelativeLayout header = (RelativeLayout)findViewById(R.id.layout_header);
		
		Button backBtn = (Button)findViewById(R.id.btn_back);
		Button doneBtn = (Button)findViewById(R.id.btn_done);
		
		header.setBackgroundResource(R.drawable.manage_navbar_images);
		backBtn.setVisibility(View.GONE);
		
		// userid must be non-null, because equals is called on it.
		if(userid.equals(ConfigurationManager.USERJID)) {
			doneBtn.setBackgroundResource(R.drawable.sel_love_profile_delbtn);
			
			doneBtn.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					mCurrentPage = mPager.getCurrentItem();
					Intent intent = new Intent();
					intent.putExtra("deleteFile", mCurrentPage);
					
					// When hosted inside a parent activity, the result is set on the parent so
					// that its caller receives it.
					if(getParent() == null) {
						setResult(RESULT_OK, intent);
					}
					else {
						getParent().setResult(RESULT_OK, intent);
					}				
			    				
					// Finishing through onBackPressed delivers the result set above.
					onBackPressed();
				}
			});
		}
		else {
			doneBtn.setVisibility(View.GONE);
		}
	}
}
