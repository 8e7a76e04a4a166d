/*
 * Shows a screen with two tabs, sent and received requests, that swap a new fragment into
 * fragment_container, plus a footer of four buttons in which the connection button is kept
 * highlighted. The Intent extra "type" picks the first tab shown: 0 or missing shows sent, 1 shows
 * received, and any other value shows neither. onClick handles the tab buttons, two header buttons
 * that open other activities without history, and the footer buttons, which open sibling screens
 * with top-clearing flags.
 */
package kr.co.syviro.mobi.sospecial.activities.love;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;

import kr.co.syviro.mobi.sospecial.R;
import kr.co.syviro.mobi.sospecial.SspBuddyAct;
import kr.co.syviro.mobi.sospecial.SspServiceAct;
import kr.co.syviro.mobi.sospecial.SspSlideViewContainerAct;

public class LoveConnectionTabAct extends FragmentActivity implements View.OnClickListener {
	private Context mContext;
	/**
	 * Filled in initCtrl in a fixed order: 0 info, 1 search result, 2 connection, 3 hot rank. The
	 * get(2) calls in onResume and initCtrl depend on this order.
	 */
	private ArrayList<Button> mFooterBtns = new ArrayList<Button>();
	
	private Button mBtnSentTab, mBtnReceiveTab;
	/**
	 * A new instance is created each time a tab is chosen, so these hold only the latest one.
	 */
	private LoveSentRequestFragment fragSentRequest;
	private LoveReceiveRequestFragment fragReceiveRequest;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.love_conn_tab);
		
		int type = getIntent().getIntExtra("type", 0);
		
		initCtrl(type);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// A footer button may have been selected by setToggleButton before another screen opened,
		// so on return all are cleared and only the connection button is reselected.
		for(Button button : mFooterBtns) {
			button.setSelected(false);
		}
		
		mFooterBtns.get(2).setSelected(true);
	}
	
	private void initCtrl(int type) {
		mContext = this;
		
		// Keeps the list at exactly four entries even if this runs again.
		mFooterBtns.clear();
		mFooterBtns.add((Button)findViewById(R.id.btn_infoManage));
		mFooterBtns.add((Button)findViewById(R.id.btn_searchResult));
		mFooterBtns.add((Button)findViewById(R.id.btn_connection));
		mFooterBtns.add((Button)findViewById(R.id.btn_hotrank));
		mFooterBtns.get(2).setSelected(true);
		
		mBtnSentTab = (Button) findViewById(R.id.btn_tab_left);
		mBtnReceiveTab = (Button) findViewById(R.id.btn_tab_right);
		
		setNavigationView();
		
		// With a type other than 0 or 1, the container stays empty and the tab images keep their
		// layout defaults.
		if(type == 0) {
			initSentRequestFragment();
		} else if(type == 1) {
			initReceiveRequestFragment();
		}
	}
	
	private void setNavigationView() {
		/*
		 * Navigation area
		 */
		// setup navagation area
		ImageView imgTitle = (ImageView) findViewById(R.id.img_title);
		imgTitle.setBackgroundResource(R.drawable.status_navbar);
		
		// Launcher menu
		Button btnShowLauncher = (Button) findViewById(R.id.btn_showLauncher);
		btnShowLauncher.setBackgroundResource(R.drawable.sel_love_menubtn);
		
		// Buddy menu
		Button btnShowBuddy = (Button) findViewById(R.id.btn_showBuddy);
		btnShowBuddy.setBackgroundResource(R.drawable.sel_love_friendsbtn);
	}
	
	/**
	 * Runs even when the sent tab is already showing, so each tap rebuilds the fragment and
	 * replays the fade-in.
	 */
	private void initSentRequestFragment() {
		mBtnSentTab.setBackgroundResource(R.drawable.status_tab_sent);
		mBtnReceiveTab.setBackgroundResource(R.drawable.status_tab_received_off);
		
		fragSentRequest = new LoveSentRequestFragment();
		
		replaceFragment(fragSentRequest);
		setVisibilityChildrenList();
	}
	
	private void initReceiveRequestFragment() {
		mBtnReceiveTab.setBackgroundResource(R.drawable.status_tab_received);
		mBtnSentTab.setBackgroundResource(R.drawable.status_tab_sent_off);
		
		fragReceiveRequest = new LoveReceiveRequestFragment();
		
		replaceFragment(fragReceiveRequest);
		setVisibilityChildrenList();
	}
	
	/**
	 * replace removes whatever fragment is in the container. commit only schedules the change, so
	 * the new fragment is attached later on the main thread.
	 */
	private void replaceFragment(Fragment fragment) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.fragment_container, fragment);
		ft.commit();
	}
	
	/**
	 * selects only the button whose id matches resourceID
	 */
	private void setToggleButton(ArrayList<Button> btns, int resourceID) {
		
		for(Button btn : btns) {
			// For example, tapping btn_hotrank leaves only index 3 selected.
			btn.setSelected(btn.getId() == resourceID ?  true : false);
		}
	}
	
	/**
	 * animated alpha effect on the fragment container
	 */
	private void setVisibilityChildrenList() {
		// The animation is attached, not started at once, so it plays when the container is next
		// drawn, after the fragment swap.
		Animation alphaAnimation = AnimationUtils.loadAnimation(mContext, R.anim.appear);
		FrameLayout layout = (FrameLayout) findViewById(R.id.fragment_container);
		layout.setAnimation(alphaAnimation);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// FragmentActivity stores the fragment's index in the upper 16 bits of a request code it
		// sends on behalf of a fragment, for example 0x00010005 >> 16 = 1. Results with index 0,
		// from the activity's own requests, or with null data are not passed on.
		int fragmentindex = requestCode >> 16;
		if( fragmentindex != 0 && data != null) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void onClick(View v) {
		
		//50dp to pixels
		int mPageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
		SspSlideViewContainerAct.prepare(this, R.id.inner_content, mPageMargin);
		switch(v.getId()) {
			case R.id.btn_showLauncher :
				// 메인화면 호출
				Intent intent = new Intent(mContext, SspServiceAct.class);
				// The opened activity is not kept in the back stack once the user leaves it.
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				intent.putExtra("index", 1);
				startActivity(intent);
				// Zero resources turn off the transition animation.
				overridePendingTransition(0, 0);
				break;
				
			case R.id.btn_showBuddy :
				intent = new Intent(mContext, SspBuddyAct.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivity(intent);
				overridePendingTransition(0, 0);
				break;
				
			case R.id.btn_tab_left :
				initSentRequestFragment();
				break;
				
			case R.id.btn_tab_right :
				initReceiveRequestFragment();
				break;
				
			/*touch event about three common buttons.*/
			case R.id.btn_infoManage :
				// 정보 설정
				setToggleButton(mFooterBtns, v.getId());
				
				Intent intentMyInfo = new Intent(mContext, LoveInfoTabActivity.class);
				// If the target is already in the task, the activities above it are finished and
				// the existing instance gets the intent instead of a new one being created.
				intentMyInfo.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intentMyInfo);
				overridePendingTransition(R.anim.appear, R.anim.disappear);
				break;
				
			case R.id.btn_searchResult :
				setToggleButton(mFooterBtns, v.getId());
				
				Intent intentSearchResult = new Intent(mContext, LoveMainAct.class);
				intentSearchResult.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intentSearchResult);
				overridePendingTransition(R.anim.appear, R.anim.disappear);
				
				break;
				
			case R.id.btn_hotrank :
				setToggleButton(mFooterBtns, v.getId());
				
				Intent intentHotrank = new Intent(mContext, LoveHotRankTabActivity.class);
				intentHotrank.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intentHotrank);
				overridePendingTransition(R.anim.appear, R.anim.disappear);
				
				break;
		}
	}
}
