/*
 * Shows the gold balance and the catalogue as one list grouped by item type, with the first row of
 * each type carrying its section title. A buy tap on a gold pack goes through Play billing and,
 * once paid, posts purchase_gold; any other item is checked against the local balance and posted
 * as purchase_item. Both posts run on a worker thread. They store the server's new balance in
 * ShopItemManager and, for an item, its new count, then close the progress dialog and redraw on
 * the UI thread. The balance is also redrawn on every resume.
 */
package kr.co.syviro.mobi.sospecial.activities.shop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.InAppBilling;

import java.util.ArrayList;

import kr.co.syviro.mobi.sospecial.R;
import kr.co.syviro.mobi.sospecial.SspConsts;
import kr.co.syviro.mobi.sospecial.SspService;
import kr.co.syviro.mobi.sospecial.manager.ConfigurationManager;
import kr.co.syviro.mobi.sospecial.util.http.HttpPostRequest;
import kr.co.syviro.mobi.sospecial.widget.NoWheelProgressDialog;

import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The shop: the gold balance and the catalogue by type. Items are bought with gold
 * (purchase_item); gold packs (ShopItemSKU.GOLD_SKU) are bought through Play billing, and a paid
 * one is credited by the server (purchase_gold).
 */
public class ShopMainActivity extends Activity {

	private Context mContext;
	private TextView mTvGold;
	private NoWheelProgressDialog mProgressDialog;
	/**
	 * mItems and mSections are parallel lists: the same index describes the same row.
	 */
	private final ArrayList<ShopItem> mItems = new ArrayList<ShopItem>();
	/**
	 * Holds the type name on the first item of each type and null on the rest.
	 */
	private final ArrayList<String> mSections = new ArrayList<String>();
	private ShopAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shop_act_main);
		mContext = this;
		mProgressDialog = NoWheelProgressDialog.show(mContext, "", "", true, true, null);
		mTvGold = (TextView) findViewById(R.id.tv_gold);

		ShopItemManager manager = ShopItemManager.getShopItemManager(mContext);
		// The declaration order of LoveItemType sets the order of the sections.
		for (ShopItemManager.LoveItemType type : ShopItemManager.LoveItemType.values()) {
			boolean first = true;
			for (ShopItem item : manager.getLoveItemListFromType(type)) {
				mItems.add(item);
				// For example, a Gold type with three items gives "Gold", null, null.
				mSections.add(first ? type.name() : null);
				first = false;
			}
		}
		mAdapter = new ShopAdapter();
		((ListView) findViewById(R.id.listview)).setAdapter(mAdapter);

		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
		findViewById(R.id.btn_history).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(mContext, ShopHistoryActivity.class));
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Redrawing here picks up a balance that changed while another screen was on top.
		showGold();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismissing only a showing dialog avoids dismissing one that is already closed.
		if (mProgressDialog.isShowing())
			mProgressDialog.dismiss();
	}

	private void showGold() {
		mTvGold.setText(getString(R.string.shop_gold, ShopItemManager.getTotalGold()));
		// Rows are redrawn as well, because a purchase changes item counts.
		mAdapter.notifyDataSetChanged();
	}

	private void buy(int position) {
		final ShopItem item = mItems.get(position);
		ArrayList<ShopItem> golds = ShopItemManager.getShopItemManager(mContext)
				.getLoveItemListFromType(ShopItemManager.LoveItemType.Gold);
		// ShopItem does not override equals, so the match is by object: the manager must hand back
		// the same objects held in mItems. The item's position in the Gold list picks the SKU at
		// the same index of GOLD_SKU.
		int goldIndex = golds.indexOf(item);
		if (goldIndex >= 0) {
			// Gold packs skip the balance check because they are paid with money, not gold.
			InAppBilling.purchase(this, ShopItemSKU.GOLD_SKU[goldIndex], new InAppBilling.PurchaseListener() {
				public void onPurchaseFinished(String sku, boolean paid) {
					// Only a paid purchase reaches the server, with a null item, so only the
					// balance is updated.
					if (paid)
						post(params("purchase_gold", "sku", sku), null);
					else
						Toast.makeText(mContext, R.string.shop_purchase_unpaid, Toast.LENGTH_SHORT).show();
				}
			});
		} else if (ShopItemManager.getTotalGold() < item.getItemPrice()) {
			Toast.makeText(mContext, R.string.shop_not_enough_gold, Toast.LENGTH_SHORT).show();
		} else {
			ArrayList<NameValuePair> params = params("purchase_item", "item", item.getItemType());
			// The price is sent alongside the item's type key.
			params.add(new BasicNameValuePair("price", String.valueOf(item.getItemPrice())));
			post(params, item);
		}
	}

	private ArrayList<NameValuePair> params(String cmd, String key, String value) {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("cmd", cmd));
		// userIdx carries the user's JID.
		params.add(new BasicNameValuePair("userIdx", ConfigurationManager.USERJID));
		params.add(new BasicNameValuePair(key, value));
		return params;
	}

	/**
	 * Sends a purchase; the answer gives the new balance and, for an item, how many the user has.
	 */
	private void post(final ArrayList<NameValuePair> params, final ShopItem item) {
		// The dialog is shown before the thread starts and is dismissed from the UI thread once
		// the call returns.
		mProgressDialog.show();
		new Thread(new Runnable() {
			public void run() {
				String result = null;
				try {
					JSONObject json = new HttpPostRequest(mContext).httpPostServerWithNameValuePair(SspConsts.LOVE_DO, params);
					if (json != null) {
						// result stays null when there is no JSON or the connection times out,
						// which later shows unknown_error.
						result = json.getString("result");
						if (result.equals("result_ok")) {
							JSONObject response = json.getJSONObject("response");
							// The balance is taken from the server's answer, not computed here.
							ShopItemManager.setTotalGold(response.getInt("gold"));
							if (item != null)
								item.setItemNumber(response.getInt(item.getItemType()));
						}
					}
				} catch (ConnectTimeoutException e) {
					SspService.displayToast(mContext.getString(R.string.no_network), null, false);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				final String answer = result;
				// Dialogs, toasts and list redraws must happen on the UI thread.
				runOnUiThread(new Runnable() {
					public void run() {
						mProgressDialog.dismiss();
						// item_lack shows not enough gold, any other answer except result_ok
						// (including null) shows unknown_error, and result_ok shows no toast.
						if ("item_lack".equals(answer))
							Toast.makeText(mContext, R.string.shop_not_enough_gold, Toast.LENGTH_SHORT).show();
						else if (!"result_ok".equals(answer))
							Toast.makeText(mContext, R.string.unknown_error, Toast.LENGTH_SHORT).show();
						// The balance and rows are redrawn after every outcome, so a failed
						// purchase still shows the latest stored values.
						showGold();
					}
				});
			}
		}).start();
	}

	private class ShopAdapter extends BaseAdapter {

		public int getCount() {
			return mItems.size();
		}

		public Object getItem(int position) {
			return mItems.get(position);
		}

		public long getItemId(int position) {
			// The position doubles as the id, since rows never reorder.
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so every field, the section title's visibility included, is set
			// again on each bind.
			View row = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.shop_view_item_row, parent, false);
			ShopItem item = mItems.get(position);
			TextView section = (TextView) row.findViewById(R.id.tv_section_title);
			section.setText(mSections.get(position));
			section.setVisibility(mSections.get(position) == null ? View.GONE : View.VISIBLE);
			((ImageView) row.findViewById(R.id.iv_item)).setImageResource(item.getItemImage());
			((TextView) row.findViewById(R.id.tv_item_name)).setText(item.getItemName());
			((TextView) row.findViewById(R.id.tv_item_desc)).setText(item.getItemDesc());
			((TextView) row.findViewById(R.id.tv_item_number)).setText(getString(R.string.shop_item_count, item.getItemNumber()));
			Button buy = (Button) row.findViewById(R.id.btn_buy);
			buy.setText(getString(R.string.shop_buy, item.getItemPrice()));
			// A fresh listener is set on each bind so a recycled row buys the item at its current
			// position.
			buy.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					buy(position);
				}
			});
			return row;
		}
	}
}
