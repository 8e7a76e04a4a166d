/*
 * Shows the signed-in user's shop item history as a list. onCreate sets up the navigation bar, the
 * list view and a progress dialog. Each onResume posts an "item_history" request on a worker
 * thread, turns the JSON reply into HistoryItem rows, and hands them to a new ShopHistoryAdapter
 * on the UI thread. A header row is put first whenever there are entries. After a normal finish or
 * a caught timeout or JSON error, the worker asks the UI thread to dismiss the progress dialog.
 */
package kr.co.syviro.mobi.sospecial.activities.shop;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import kr.co.syviro.mobi.sospecial.SspConsts;
import kr.co.syviro.mobi.sospecial.R;
import kr.co.syviro.mobi.sospecial.SspService;
import kr.co.syviro.mobi.sospecial.manager.ConfigurationManager;
import kr.co.syviro.mobi.sospecial.util.http.HttpPostRequest;
import kr.co.syviro.mobi.sospecial.widget.NoWheelProgressDialog;

import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopHistoryActivity extends Activity
{
	private Context mContext;
	private NoWheelProgressDialog mProgressDialog;
	private ListView mLvShopHistory;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shop_act_history);
		mContext = this;

		setNavigationView();
		
		// The dialog is created once and already showing here. onResume shows it again only if an
		// earlier load dismissed it.
		mProgressDialog = NoWheelProgressDialog.show(mContext, "", "", true, true, null);
		
		mLvShopHistory = (ListView) findViewById(R.id.listview);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// The offset is always "0", so every resume asks for the history from its first entry and
		// replaces the whole list.
		final ArrayList<NameValuePair> postParameter = new ArrayList<NameValuePair>();
		postParameter.add(new BasicNameValuePair("cmd", "item_history"));
		postParameter.add(new BasicNameValuePair("userIdx", ConfigurationManager.USERJID));
		postParameter.add(new BasicNameValuePair("offset", "0"));

		if (mProgressDialog.isShowing() == false) mProgressDialog.show();

		// The request runs off the main thread because Android does not allow network calls on the
		// UI thread. Every view change is posted back with runOnUiThread.
		new Thread(new Runnable()
		{

			@Override
			public void run()
			{
				final ArrayList<HistoryItem> historyItems = new ArrayList<HistoryItem>();

				final HttpPostRequest httpPostRequest = new HttpPostRequest(mContext);
				try
				{
					final JSONObject objects = httpPostRequest.httpPostServerWithNameValuePair(SspConsts.LOVE_DO, postParameter);
					// Only a non-null reply whose "result" is "result_ok" builds a new adapter.
					// Any other reply leaves the list showing what it had before.
					if(objects != null && objects.getString("result").equals("result_ok") == true)
					{
						JSONArray jsonArray = objects.getJSONArray("response");
						for (int i = 0; i < jsonArray.length(); i++)
						{
							JSONObject jsonObject = jsonArray.getJSONObject(i);
							String number = jsonObject.getString("price");
							// Only positive prices get a sign added. "30" becomes "+30", while
							// "-10" and "0" are shown as they are.
							if(Integer.valueOf(number) > 0) number = "+" + number;
							
							String item = jsonObject.getString("item");
							String useDate = jsonObject.getString("useDate");
							// The constructor takes date, item and number in that order, so the
							// row shows useDate, item and the signed price.
							HistoryItem bean = new HistoryItem(useDate, item, number);
							historyItems.add(bean);
						}
						
						// header row shown above the history entries
						if(historyItems.size() > 0) historyItems.add(0, new HistoryItem(getString(R.string.date), getString(R.string.item), getString(R.string.quantity)));
						
						// setAdapter touches the ListView, so it must run on the UI thread. The
						// list was fully built before this point and is not changed afterwards.
						runOnUiThread(new Runnable()
						{
							
							@Override
							public void run()
							{
								mLvShopHistory.setAdapter(new ShopHistoryAdapter(historyItems));
							}
						});					
					}
				}
				catch (ConnectTimeoutException e)
				{
					// Only a connection timeout tells the user. A JSON error is just logged, and
					// the list is left unchanged.
					SspService.displayToast(mContext.getString(R.string.no_network), null, false);
					e.printStackTrace();
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}

				// This runs after the try block whether rows were loaded, the result was not ok,
				// or a caught exception occurred, so the dialog does not stay up.
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						if (mProgressDialog.isShowing()) mProgressDialog.dismiss();
					}
				});
			}
		}).start();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Dismissing here keeps the dialog from outliving the activity window if a load is still
		// running.
		if (mProgressDialog.isShowing()) mProgressDialog.dismiss();
	}
	
	/**
	 * Sets the title image, turns the launcher button into a back button that finishes the
	 * activity, and hides the buddy button.
	 */
	private void setNavigationView()
	{
		ImageView ivTitle = (ImageView) findViewById(R.id.img_title);
		ivTitle.setBackgroundResource(R.drawable.shop_navbar_list);
		
		final Button btnLauncher = (Button) findViewById(R.id.btn_showLauncher);
		Button btnBuddy = (Button) findViewById(R.id.btn_showBuddy);
		btnLauncher.setBackgroundResource(R.drawable.sel_shop_backbtn);
		
		btnLauncher.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		
		btnBuddy.setVisibility(View.GONE);
	}
	
	/**
	 * Holds three display strings for one row. The same type is used for the header row, which
	 * carries the column titles.
	 */
	class HistoryItem
	{
		public HistoryItem(String date, String item, String number)
		{
			this.date = date;
			this.item = item;
			this.number = number;
		}

		String date;
		String item;
		String number;
	}

	/**
	 * Wraps the list it is given without copying it. A new adapter is made for each completed
	 * load.
	 */
	class ShopHistoryAdapter extends BaseAdapter
	{
		private ArrayList<HistoryItem> mHistory;
		
		public ShopHistoryAdapter(ArrayList<HistoryItem> history)
		{
			mHistory = history;
		}
		
		@Override
		public int getCount()
		{
			return mHistory.size();
		}

		@Override
		public HistoryItem getItem(int index)
		{
			return mHistory.get(index);
		}

		@Override
		public long getItemId(int id)
		{
			// Every row reports id 0, so the ids cannot tell rows apart.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Inflates a fresh row on every call rather than reusing convertView. attachToRoot is
			// false because the ListView adds the returned row itself.
			LinearLayout root = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.shop_view_history_row, parent, false);
			
			TextView tvDate = (TextView) root.findViewById(R.id.tv_date);
			TextView tvItem = (TextView) root.findViewById(R.id.tv_item);
			TextView tvNumber = (TextView) root.findViewById(R.id.tv_number);
			
			HistoryItem item = mHistory.get(position);
			tvDate.setText(item.date);
			tvItem.setText(item.item);
			tvNumber.setText(item.number);
			
			return root;
		}
		
	}
}
