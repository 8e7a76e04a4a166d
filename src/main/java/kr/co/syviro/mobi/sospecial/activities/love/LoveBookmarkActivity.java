/*
 * Shows the signed-in user's bookmarked people as a grid of profile pictures and opens a detail
 * screen for the one tapped. onCreate wires the views, shows a progress dialog and calls
 * getBookmarkUsers, which posts a MARK_RETRIEVE request on a worker thread, fills mUsers from the
 * MARK_LIST array and then, on the UI thread, hands that list to a BookMarkAdapter. The click
 * listener reads mUsers by grid position and stores a LoveRequestInfo in the application object
 * before starting LoveDetailInfoActivity, so the chosen user reaches the detail screen through
 * that shared selection rather than through intent extras.
 */
package kr.co.syviro.mobi.sospecial.activities.love;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import kr.co.syviro.mobi.sospecial.SspConsts;
import kr.co.syviro.mobi.sospecial.R;
import kr.co.syviro.mobi.sospecial.SspApplication;
import kr.co.syviro.mobi.sospecial.SspTools;
import kr.co.syviro.mobi.sospecial.holder.LoveRequestInfo;
import kr.co.syviro.mobi.sospecial.manager.ConfigurationManager;
import kr.co.syviro.mobi.sospecial.util.ImageLoader;
import kr.co.syviro.mobi.sospecial.util.ResolutionUtils;
import kr.co.syviro.mobi.sospecial.util.http.HttpPostRequest;
import kr.co.syviro.mobi.sospecial.widget.NoWheelProgressDialog;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoveBookmarkActivity extends Activity {
	/**
	 * Appended to only by the worker thread in getBookmarkUsers; the adapter is created after the
	 * loop ends, so the grid is never bound to a half-filled list.
	 */
	final ArrayList<UserInfo> mUsers = new ArrayList<UserInfo>();

	private TextView mUpdateDate;
	private GridView mGridView;
	private NoWheelProgressDialog mProgressDialog;
	private Context mContext;
	private SspApplication mApplication;
	private BookMarkAdapter mBookmarkAdapter;
	private ConfigurationManager mConfigurationManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.love_act_bookmark);

		mContext = this;
		mApplication = (SspApplication) mContext.getApplicationContext();
		mConfigurationManager = ConfigurationManager.getSettingsManager(mContext);

		// Shown before any view setup so it covers the screen while the list loads;
		// getBookmarkUsers calls show() again only if it has been dismissed in between.
		mProgressDialog = NoWheelProgressDialog.show(mContext, "", "", true, true, null);

		setNavigationView();

		mUpdateDate = (TextView) findViewById(R.id.tv_updated_date);
        mGridView = (GridView) findViewById(R.id.grid_bookmark);
        mGridView.setOnItemClickListener( new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> list, View v, int position, long id) {
				
				// The grid position indexes mUsers directly, which lines up with the adapter
				// because the adapter holds this same list reference.
				UserInfo info = mUsers.get(position);
				// depth is text made by String.valueOf in getBookmarkUsers, so a totalDepth of 3
				// is stored as "3" and Integer.valueOf turns it back into 3 here; totalDepth must
				// therefore be present and numeric.
				LoveRequestInfo requestInfo = new LoveRequestInfo(0, Integer.valueOf(info.depth), info.rateValue, 1, ConfigurationManager.USERJID, info.userid);
				mApplication.setSelLoveRequestInfo(requestInfo);
				
				Intent intent = new Intent(mContext, LoveDetailInfoActivity.class);
				// SINGLE_TOP reuses a LoveDetailInfoActivity already at the top of the stack
				// instead of stacking a second one.
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("FROM", LoveBookmarkActivity.class.getName());
				startActivity(intent);
			}
		});
        
        // Stores the current time under bookmark_date when the static date is still empty, so the
        // label below has a value to show.
        if(ConfigurationManager.LOVE_BOOKMARK_DATE.equals("")) {
        	mConfigurationManager.setValue("bookmark_date", getCurrentDate());
        }
        

        mUpdateDate.setText(getString(R.string.love_bookmark_updated_time, ConfigurationManager.LOVE_BOOKMARK_DATE));
        getBookmarkUsers();
	}

    @Override
    public void onDestroy() {
    	super.onDestroy();

    	// Dismisses the dialog if the worker thread has not done so yet, so it is not left
    	// attached to a destroyed activity.
    	if(mProgressDialog.isShowing()) {
    		mProgressDialog.dismiss();
    	}
    }

	private void setNavigationView() {

		ImageView title = (ImageView) findViewById(R.id.img_title);
		title.setBackgroundResource(R.drawable.results_navbar_savedlist);
		
		Button showLauncher = (Button) findViewById(R.id.btn_showLauncher);
		Button showBuddy = (Button) findViewById(R.id.btn_showBuddy);
		
		showLauncher.setBackgroundResource(R.drawable.sel_love_backbtn);
		showLauncher.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				LoveBookmarkActivity.this.onBackPressed();				
			}
		});
		
		showBuddy.setVisibility(View.GONE);
	}

	/**
	 * Formats the current local time with 24-hour hours and a dot after the day, as used for the
	 * bookmark date label.
	 */
	private String getCurrentDate() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd. HH:mm");
		return sdf.format(new Date());
	}
	
	/**
	 * Does nothing unless SspTools reports a network connection. The parameters are built here and
	 * captured by the worker, which only appends to mUsers; the grid and the dialog are touched
	 * only inside runOnUiThread.
	 */
	private void getBookmarkUsers() {
		boolean isNetworkConnected = SspTools.getNetWorkCondition(mContext);
		
		if(isNetworkConnected) {
			final ArrayList<NameValuePair> postParameter = new ArrayList<NameValuePair>();
			postParameter.add(new BasicNameValuePair("cmd", "MARK_RETRIEVE"));
			postParameter.add(new BasicNameValuePair("seq", "123"));
			postParameter.add(new BasicNameValuePair("key", "MARK_KEY_PLACEHOLDER"));				
			postParameter.add(new BasicNameValuePair("id", ConfigurationManager.USERJID));
			
			if(!mProgressDialog.isShowing()) {
				mProgressDialog.show();
			}

			Thread getNetworkDataThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						HttpPostRequest httpPostRequest = new HttpPostRequest(mContext);
						
						JSONObject results = httpPostRequest.httpPostServerWithNameValuePair(SspConsts.TALK_DO, postParameter);
						
						// A null response or a false RESULT skips the list; getBoolean throws
						// JSONException when RESULT is absent, which lands in the catch below.
						boolean success = results != null && results.getBoolean("RESULT");
						
						if(success) {
							JSONArray userInfo = results.getJSONArray("MARK_LIST");
							
							for(int i = 0; i < userInfo.length(); i++) {
								JSONObject obj = userInfo.getJSONObject(i);
								
								// Jackson turns each entry into a map that keeps JSON number
								// types; String.valueOf then renders id, picture and depth as
								// text, while rateValue must arrive as a JSON integer for the
								// Integer cast.
								HashMap<String, Object> data = new ObjectMapper().readValue(obj.toString(), HashMap.class);
								
								String oppositeIdx = String.valueOf(data.get("oppositeIdx"));
								String picUrl = String.valueOf(data.get("oppositeProfileSavedPicture"));
								String depth = String.valueOf(data.get("totalDepth"));
								int rateValue = (Integer) data.get("rateValue");
								
								UserInfo info = new UserInfo(oppositeIdx, picUrl, depth, rateValue);
								
								mUsers.add(info);
							}
							
							// Posted once, after every entry has been added, so a single adapter
							// is built over the complete list.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mBookmarkAdapter = new BookMarkAdapter(mContext, mUsers);
									mGridView.setAdapter(mBookmarkAdapter);
								}
							});
							
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (JsonParseException e) {
						e.printStackTrace();
					} catch (JsonMappingException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// dismissed whether the list came or not
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							if(mProgressDialog.isShowing()) {
								mProgressDialog.dismiss();
							}
						}
					});
				}
			});
			
			getNetworkDataThread.start();
		}
	}

	/**
	 * Grid adapter over the activity's mUsers list itself (the same reference), drawing each entry
	 * as one profile image.
	 */
	class BookMarkAdapter extends BaseAdapter {
		
		private ArrayList<UserInfo> mUsers;
		private LayoutInflater mInflater;
		private ImageLoader mDownloader;
		
		public BookMarkAdapter(Context context, ArrayList<UserInfo> users) {
			super();
			mUsers = users;
			mInflater = LayoutInflater.from(mContext);
			// Built once per adapter, so every cell shares this loader, its placeholder and its
			// 100dp size converted to pixels.
			mDownloader = new ImageLoader(mContext, R.drawable.results_profilepic, ResolutionUtils.convertDipToPx(mContext, 100.0F));
		}

		@Override
		public int getCount() {
			return mUsers.size();
		}

		@Override
		public UserInfo getItem(int position) {
			return mUsers.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;
			// Padding is set only on freshly inflated cells; recycled cells keep what they got
			// when first inflated.
			if(convertView == null) {
				imageView = (ImageView) mInflater.inflate(R.layout.love_view_big_picture, parent, false);
				
				int padding = ResolutionUtils.convertPxToDip(mContext, 8);
				imageView.setPadding(padding, padding, padding, padding);
			} else {
				imageView = (ImageView) convertView;
			}
			
			String url = getItem(position).picurl;

			// Runs on every bind, new or recycled, so a reused cell is pointed at its new user's
			// picture.
			mDownloader.displayImage(SspTools.getSspProfileImageUrl(url, true), imageView);
				
			return imageView;
		}
	}
	
	class UserInfo {
		String userid;
		String depth;		
		String picurl;
		int rateValue;
		
		public UserInfo(String _userid, String _picurl, String _depth, int _rateValue) {
			depth = _depth;
			userid = _userid;
			picurl = _picurl;
			rateValue = _rateValue;
		}
	}

}
