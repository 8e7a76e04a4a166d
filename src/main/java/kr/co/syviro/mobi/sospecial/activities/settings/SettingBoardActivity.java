/*
 * Shows either the notice board or the help board as an expandable list, chosen by the intent's
 * "board" extra. Each entry of the chosen string array is split on '|': the part before it becomes
 * a group title and the part after it becomes that group's single child body. onCreate sets
 * mBoardType before calling setHeaderView, which reads it to pick the header image. Group rows are
 * inflated from a layout and reused. Child rows are built in code on every call.
 */
package kr.co.syviro.mobi.sospecial.activities.settings;

import android.app.ExpandableListActivity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import kr.co.syviro.mobi.sospecial.R;

public class SettingBoardActivity extends ExpandableListActivity {
	
	private final static int NOTICE = 0, HELP = 1;
	/**
	 * -1 means neither board was matched, so the header keeps its default background.
	 */
	private int mBoardType = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_act_board);
		
		// The caller must pass "board". A value other than notice or help leaves the list without
		// an adapter.
		String board = getIntent().getStringExtra("board");
		
		if(board.equals("notice")) {
			String[] notice = getResources().getStringArray(R.array.setting_notice);
			setListAdapter(new HelpExpandListAdapter(this, notice));
			mBoardType = NOTICE;
		} else if(board.equals("help")) {
			String[] help = getResources().getStringArray(R.array.setting_help);
			setListAdapter(new HelpExpandListAdapter(this, help));
			mBoardType = HELP;
		}
		
		// Called after mBoardType is set, because the header image depends on it.
		setHeaderView();
	}
	
	/**
	 * 상단 타이틀 바를 설정한다.
	 */
	private void setHeaderView() {
		RelativeLayout header 	= (RelativeLayout)findViewById(R.id.layout_header);
		Button backBtn  		= (Button)findViewById(R.id.btn_back);
		Button doneBtn  		= (Button)findViewById(R.id.btn_done);
		
		if(mBoardType == NOTICE) {
			header.setBackgroundResource(R.drawable.settings_navigationbar_noti);
		} else if(mBoardType == HELP) {
			header.setBackgroundResource(R.drawable.settings_navigationbar_help);
		}
		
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
	public void onResume() {
		super.onResume();
		
	}
	
	/**
	 * Treats the argument as dp and returns pixels, truncated to int. For example, 10 at a density
	 * of 1.5 gives 15.
	 */
	public int getDpFromPixel(int dp) {
		Resources r = getResources();
		dp = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
						dp, r.getDisplayMetrics()));
		return dp;
	}
	
	public class HelpExpandListAdapter extends BaseExpandableListAdapter {

		/**
		 * Every entry needs a '|' separator. Index 0 is read for the title and index 1 for the
		 * body, and an entry without '|' throws when its child is drawn.
		 */
		private String[] contentGroups;
		private Context context;
		
		public HelpExpandListAdapter(Context context, String[] content) {
			this.context = context;
			contentGroups = content;
		}
		
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// Returns the boxed child index itself. Rows are built from contentGroups, not from
			// this object.
			return childPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, 
									boolean isLastChild, View convertView, ViewGroup parent) {
			// convertView is ignored, so a new LinearLayout and TextView are created on every
			// call.
			String content = contentGroups[groupPosition].split("\\|")[1];
			LinearLayout linear = new LinearLayout(context);
			linear.setBackgroundColor(Color.parseColor("#dfdfce"));
			TextView tvContent = new TextView(context);
			tvContent.setText(content);
			tvContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
			tvContent.setTextColor(Color.parseColor("#252525"));
			// Margins are 10 dp above and below and 11 dp on each side, each converted to pixels
			// through getDpFromPixel.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
												LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);
			params.bottomMargin = getDpFromPixel(10);
			params.topMargin = getDpFromPixel(10);
			params.leftMargin = getDpFromPixel(11);
			params.rightMargin = getDpFromPixel(11);
			
			linear.addView(tvContent, params);
			return linear;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Each group has exactly one child, the body text.
			return 1;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return contentGroups[groupPosition];
		}

		@Override
		public int getGroupCount() {
			return contentGroups.length;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}
		
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			String title = contentGroups[groupPosition].split("\\|")[0];
			// The row layout is inflated only when there is no recycled view. A reused view just
			// gets a new title and indicator.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context.
											getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.settings_view_notice_row, null);
			}
			
			TextView tvNotice = (TextView) convertView.
								findViewById(R.id.tv_notice_title);
			tvNotice.setText(title);
			ImageView ivIndicator = (ImageView) convertView.
								findViewById(R.id.iv_notice_indicator);
			// Shows the hide icon while the group is open and the dropdown icon while it is
			// closed.
			if(isExpanded)
				ivIndicator.setImageResource(R.drawable.settings_hide);
			else
				ivIndicator.setImageResource(R.drawable.settings_dropdown);
			
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			// Ids are plain positions in an array that is fixed after construction, so they do not
			// change between calls.
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}

	
}
