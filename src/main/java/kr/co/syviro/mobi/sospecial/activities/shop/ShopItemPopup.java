/*
 * Builds item dialogs from ShopItemManager's shared lists. showGoldPopup shows a one-row gold
 * dialog at once. createSpyPopup and createItemPopup return dialogs the caller must show. The
 * instance keeps the title and info views, the item list and the row views of the dialog it built
 * last in fields. Because of this, setSelectedAtIdx and getSelectedIdx always act on the most
 * recent popup, and the selected index carries over from one popup to the next.
 */
package kr.co.syviro.mobi.sospecial.activities.shop;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import kr.co.syviro.mobi.sospecial.R;
import kr.co.syviro.mobi.sospecial.util.ResolutionUtils;

public class ShopItemPopup
{
	private Context mContext;
	private TextView mTvPopupTitle, mTvPopupInfo;
	private Button mBtnClose, mBtnOk;
	private LayoutInflater mInflater;
	private ShopItemManager mShopItemManager;
	private LinearLayout mLvItemContent;
	/**
	 * Holds the rows of the last createItemPopup so that setSelectedAtIdx can toggle their
	 * selection markers.
	 */
	ArrayList<View> mLvItemRoot = new ArrayList<View>();
	private ArrayList<ShopItem> mShopItems;
	private ShopItemManager.LoveItemType mSelectedType;

	/**
	 * This field is not reset between popups. It starts at 0 and keeps the last tap or default
	 * choice.
	 */
	private int mSelectedIdx;

	public ShopItemPopup(Context context)
	{
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		mShopItemManager = ShopItemManager.getShopItemManager(mContext);
		mShopItems = new ArrayList<ShopItem>();
	}

	public void showGoldPopup(String title, String content, int price)
	{
		mSelectedType = ShopItemManager.LoveItemType.Gold;
		mShopItems = mShopItemManager.getLoveItemListFromType(mSelectedType);
		final Dialog dialog = new Dialog(mContext);
		dialog.setContentView(R.layout.love_view_buyitem3);
		dialog.setCanceledOnTouchOutside(true);
		// ColorDrawable(0) is fully transparent, so only the layout's own artwork shows around the
		// content.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

		mBtnOk = (Button) dialog.findViewById(R.id.btn_ok);
		mBtnOk.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});

		mTvPopupTitle = (TextView) dialog.findViewById(R.id.tv_title);
		mTvPopupInfo = (TextView) dialog.findViewById(R.id.tv_info);
		mLvItemContent = (LinearLayout) dialog.findViewById(R.id.lv_content);

		mTvPopupTitle.setText(title);
		mTvPopupInfo.setText(content);

		// Empties and forgets any rows kept from an earlier item popup. The gold row added below
		// is not tracked in mLvItemRoot.
		clearItemView();        
		View view = mInflater.inflate(R.layout.love_view_have_item, null);

		LinearLayout lvItemRoot = (LinearLayout) view.findViewById(R.id.lv_itemRoot);
		lvItemRoot.setBackgroundResource(R.drawable.shop_gold_10btn);

		TextView tvItemName = (TextView) view.findViewById(R.id.tv_item_name);
		TextView tvItemCount = (TextView) view.findViewById(R.id.tv_item_number);

		tvItemName.setText("Gold");
		tvItemCount.setText(mContext.getString(R.string.shop_item_count, price));

		mLvItemContent.addView(view);
		dialog.show();
	}

	public Dialog createSpyPopup(String title, String content)
	{
		mSelectedType = ShopItemManager.LoveItemType.Spy;
		mShopItems = mShopItemManager.getLoveItemListFromType(mSelectedType);
		final Dialog dialog = new Dialog(mContext);
		dialog.setContentView(R.layout.love_view_buyitem3);
		dialog.setCanceledOnTouchOutside(true);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

		mBtnOk = (Button) dialog.findViewById(R.id.btn_ok);

		mTvPopupTitle = (TextView) dialog.findViewById(R.id.tv_title);
		mTvPopupInfo = (TextView) dialog.findViewById(R.id.tv_info);
		mLvItemContent = (LinearLayout) dialog.findViewById(R.id.lv_content);

		mTvPopupTitle.setText(title);
		mTvPopupInfo.setText(content);

		View view = mInflater.inflate(R.layout.love_view_have_item, null);

		LinearLayout lvItemRoot = (LinearLayout) view.findViewById(R.id.lv_itemRoot);
		lvItemRoot.setBackgroundResource(R.drawable.shop_spy_nexttime);

		mLvItemContent.addView(view);

		return dialog;
	}

	/**
	 * The layout must contain btn_close, because a listener is set on it without a null check.
	 * Rows follow the order of shopItems.
	 */
	public Dialog createItemPopup(int layoutResId, String title, ArrayList<ShopItem> shopItems)
	{
		mShopItems = shopItems;

		final Dialog dialog = new Dialog(mContext);
		dialog.setContentView(layoutResId);
		dialog.setCanceledOnTouchOutside(true);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

		mBtnOk = (Button) dialog.findViewById(R.id.btn_ok);
		mBtnClose = (Button)dialog.findViewById(R.id.btn_close);
		mBtnClose.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});

		mTvPopupTitle = (TextView) dialog.findViewById(R.id.tv_title);
		mTvPopupInfo = (TextView) dialog.findViewById(R.id.tv_info);
		mLvItemContent = (LinearLayout) dialog.findViewById(R.id.lv_content);

		mTvPopupTitle.setText(title);
		clearItemView();
		// Every row shares one LayoutParams object with 5-unit side margins, converted by
		// ResolutionUtils.
		int margin = ResolutionUtils.convertPxToDip(mContext, 5);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(margin, 0, margin, 0);

		for (int i = 0; i < shopItems.size(); i++)
		{
			ShopItem item = shopItems.get(i);
			View view = mInflater.inflate(R.layout.love_view_have_item, null);
			view.setLayoutParams(params);
			// Each row's tag is its index in shopItems. The click handler reads it back to pick
			// the matching item.
			view.setTag(i);
			mLvItemRoot.add(view);

			view.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// A tap stores the index and updates both the description text and the
					// selection markers.
					mSelectedIdx = (Integer) v.getTag();
					setSelectedAtIdx(mSelectedIdx);
				}
			});

			LinearLayout lvItemRoot = (LinearLayout) view.findViewById(R.id.lv_itemRoot);
			lvItemRoot.setBackgroundResource(item.getItemImage());

			TextView tvItemName = (TextView) view.findViewById(R.id.tv_item_name);
			TextView tvItemCount = (TextView) view.findViewById(R.id.tv_item_number);

			tvItemName.setText(item.getItemName());
			tvItemCount.setText(mContext.getString(R.string.shop_item_count, item.getItemNumber()));

			mLvItemContent.addView(view);
		}
		
		// mSelectedIdx keeps its last value from an earlier popup, 0 at first; past this list's
		// end the first item is chosen, and an empty list has none.
		if (shopItems.size() > 0)
			setSelectedAtIdx(mSelectedIdx < shopItems.size() ? mSelectedIdx : 0);

		return dialog;
	}

	/**
	 * selectedIdx must be a valid index into mShopItems. The method shows that item's description
	 * and makes only that row's marker visible. For example, with 3 rows and index 1, row 1's
	 * marker shows and the markers on rows 0 and 2 are hidden.
	 */
	private void setSelectedAtIdx(int selectedIdx)
	{
		mSelectedIdx = selectedIdx;
		
		ShopItem item = mShopItems.get(selectedIdx);
		String itemDesc = item.getItemDesc();
		mTvPopupInfo.setText(itemDesc);
		
		for (int i = 0; i < mLvItemRoot.size(); i++)
		{
			ImageView ivSelected = (ImageView) mLvItemRoot.get(i).findViewById(R.id.iv_item_selected);
			if(i == selectedIdx)
			{
				ivSelected.setVisibility(View.VISIBLE);
			}
			else
			{
				ivSelected.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Removes the children of each kept row and then forgets the rows. The rows stay in their old
	 * dialog, but they are empty.
	 */
	private void clearItemView()
	{
		for (View layout : mLvItemRoot)
		{
			((ViewGroup) layout).removeAllViews();
		}
		mLvItemRoot.clear();
	}
	
	/**
	 * May still hold an index chosen in an earlier popup if nothing has been tapped since.
	 */
	public int getSelectedIdx()
	{
		return mSelectedIdx;
	}

}
