/*
 * Builds the shop's item catalogue once from app resources and hands out per-category lists of
 * ShopItem. The private constructor fills a static map with one list per LoveItemType. Each list
 * is read from parallel resource arrays, except Spy, which is a single item made from strings.
 * getShopItemManager creates the single instance on first use, and the getters then read the
 * shared map. A separate static gold total is kept apart from the item data and changed through
 * four static methods.
 */
package kr.co.syviro.mobi.sospecial.activities.shop;

import android.content.Context;
import android.content.res.TypedArray;

import java.util.ArrayList;
import java.util.HashMap;

import kr.co.syviro.mobi.sospecial.R;

public class ShopItemManager
{
	/**
	 * The order of these constants sets the order in which getTotalItemList joins the categories.
	 */
	public enum LoveItemType
	{
		Gold, Key, Cube, Mission, Spy
	}

	/**
	 * The single instance keeps the Context from the first call. Later calls ignore the context
	 * they pass.
	 */
	private static ShopItemManager mShopItemManager;
	private Context mContext;

	/**
	 * The map is static, so every caller shares the same lists and ShopItem objects. Any change to
	 * an item is seen everywhere it is used.
	 */
	private static HashMap<LoveItemType, ArrayList<ShopItem>> mItems = new HashMap<LoveItemType, ArrayList<ShopItem>>();

	/**
	 * Starts at 0 and is changed only by the static methods below. No item data feeds into it.
	 */
	private static int totalGold = 0;

	private ShopItemManager(Context context)
	{
		mContext = context;

		// Each init call replaces its category's entry in the map. Every call passes 0 as the
		// count added to each new item.
		initGoldItem(0);
		initKeyItem(0);
		initCubeItem(0);
		initMissionItem(0);
		initSpyItem(0);
	}

	/**
	 * Creates the instance lazily on the first call. Every later call returns that same object.
	 */
	public static ShopItemManager getShopItemManager(Context context)
	{
		if (mShopItemManager == null)
		{
			mShopItemManager = new ShopItemManager(context);
		}
		return mShopItemManager;
	}

	private void initGoldItem(final int cnt)
	{
		ArrayList<ShopItem> mGoldItems = new ArrayList<ShopItem>();

		final String[] goldNames = mContext.getResources().getStringArray(R.array.love_gold_name);
		final String[] goldPrice = mContext.getResources().getStringArray(R.array.love_gold_price);
		final TypedArray goldImages = mContext.getResources().obtainTypedArray(R.array.love_gold_image);

		// Names, prices and images are parallel arrays read at the same index, with the names
		// array setting the length. Each price string must parse as an int.
		for (int i = 0; i < goldNames.length; i++)
		{

			ShopItem shopItem = new ShopItem();
			shopItem.setItemName(goldNames[i]);
			// Gold items get an empty description and no type, so getShopItem does not look them
			// up by type.
			shopItem.setItemDesc("");
			shopItem.setItemPrice(Integer.valueOf(goldPrice[i]));
			// getResourceId returns the default -1 when the typed array has no resource at index
			// i.
			shopItem.setItemImage(goldImages.getResourceId(i, -1));
			shopItem.setItemPeriod(0);
			shopItem.addItemCount(cnt);

			mGoldItems.add(shopItem);
		}
		mItems.put(LoveItemType.Gold, mGoldItems);
	}

	private void initKeyItem(final int cnt)
	{
		ArrayList<ShopItem> mKeyItems = new ArrayList<ShopItem>();

		final String[] keyNames = mContext.getResources().getStringArray(R.array.love_key_name);
		final String[] keyDes = mContext.getResources().getStringArray(R.array.love_key_des);
		final String[] keyPrice = mContext.getResources().getStringArray(R.array.love_key_price);
		final String[] keyType = mContext.getResources().getStringArray(R.array.love_key_type);
		final TypedArray keyImages = mContext.getResources().obtainTypedArray(R.array.love_key_image);

		for (int i = 0; i < keyNames.length; i++)
		{

			ShopItem shopItem = new ShopItem();
			shopItem.setItemName(keyNames[i]);
			// The type string is what getShopItem matches callers' lookups against.
			shopItem.setItemType(keyType[i]);
			shopItem.setItemDesc(keyDes[i]);
			shopItem.setItemPrice(Integer.valueOf(keyPrice[i]));
			shopItem.setItemImage(keyImages.getResourceId(i, -1));
			shopItem.setItemPeriod(0);
			shopItem.addItemCount(cnt);

			mKeyItems.add(shopItem);
		}
		mItems.put(LoveItemType.Key, mKeyItems);
	}

	private void initCubeItem(final int cnt)
	{
		ArrayList<ShopItem> mCubeItems = new ArrayList<ShopItem>();
		final String[] cubeNames = mContext.getResources().getStringArray(R.array.love_cube_name);
		final String[] cubeDes = mContext.getResources().getStringArray(R.array.love_cube_des);
		final String[] cubePrice = mContext.getResources().getStringArray(R.array.love_cube_price);
		final String[] cubePeriod = mContext.getResources().getStringArray(R.array.love_cube_period);
		final String[] cubeType = mContext.getResources().getStringArray(R.array.love_cube_type);
		final TypedArray cubeImages = mContext.getResources().obtainTypedArray(R.array.love_cube_image);

		for (int i = 0; i < cubeNames.length; i++)
		{

			ShopItem shopItem = new ShopItem();
			shopItem.setItemName(cubeNames[i]);
			shopItem.setItemType(cubeType[i]);
			shopItem.setItemDesc(cubeDes[i]);
			shopItem.setItemPrice(Integer.valueOf(cubePrice[i]));
			shopItem.setItemImage(cubeImages.getResourceId(i, -1));
			// Cubes are the only array-built category with a period taken from resources. Gold,
			// Key and Mission items use 0.
			shopItem.setItemPeriod(Integer.valueOf(cubePeriod[i]));
			shopItem.addItemCount(cnt);

			mCubeItems.add(shopItem);
		}
		mItems.put(LoveItemType.Cube, mCubeItems);
	}

	private void initMissionItem(final int cnt)
	{
		ArrayList<ShopItem> mMissionItems = new ArrayList<ShopItem>();
		final String[] missionNames = mContext.getResources().getStringArray(R.array.love_mission_name);
		final String[] missionDes = mContext.getResources().getStringArray(R.array.love_mission_des);
		final String[] missionPrice = mContext.getResources().getStringArray(R.array.love_mission_price);
		final String[] missionType = mContext.getResources().getStringArray(R.array.love_mission_type);
		final TypedArray missionImages = mContext.getResources().obtainTypedArray(R.array.love_mission_image);

		for (int i = 0; i < missionNames.length; i++)
		{

			ShopItem shopItem = new ShopItem();
			shopItem.setItemName(missionNames[i]);
			shopItem.setItemType(missionType[i]);
			shopItem.setItemDesc(missionDes[i]);
			shopItem.setItemPrice(Integer.valueOf(missionPrice[i]));
			shopItem.setItemImage(missionImages.getResourceId(i, -1));
			shopItem.setItemPeriod(0);
			shopItem.addItemCount(cnt);

			mMissionItems.add(shopItem);
		}
		mItems.put(LoveItemType.Mission, mMissionItems);
	}

	/**
	 * Spy has exactly one item, built from single string resources. It uses a fixed drawable and a
	 * period of 24.
	 */
	private void initSpyItem(final int cnt)
	{
		ArrayList<ShopItem> mSpyItems = new ArrayList<ShopItem>();
		final String spyNames = mContext.getResources().getString(R.string.love_spy_name);
		final String spyDes = mContext.getResources().getString(R.string.love_spy_des);
		final String spyPrice = mContext.getResources().getString(R.string.love_spy_price);
		final String spyType = mContext.getString(R.string.love_spy_type);

		ShopItem shopItem = new ShopItem();
		shopItem.setItemName(spyNames);
		shopItem.setItemDesc(spyDes);
		shopItem.setItemType(spyType);
		shopItem.setItemPrice(Integer.valueOf(spyPrice));
		shopItem.setItemImage(R.drawable.shop_spy_spybtn);

		shopItem.setItemPeriod(24);
		shopItem.addItemCount(cnt);

		mSpyItems.add(shopItem);
		mItems.put(LoveItemType.Spy, mSpyItems);
	}

	/**
	 * Returns a new list in enum order: Gold, Key, Cube, Mission, Spy. The list is new, but the
	 * items in it are the shared objects.
	 */
	public ArrayList<ShopItem> getTotalItemList()
	{
		LoveItemType[] types = LoveItemType.values();
		ArrayList<ShopItem> clone = new ArrayList<ShopItem>();
		for (int i = 0; i < types.length; i++)
		{
			clone.addAll(mItems.get(types[i]));
		}
		return clone;
	}

	/**
	 * Returns the stored list itself, so changes a caller makes to it affect the shared catalogue.
	 */
	public ArrayList<ShopItem> getLoveItemListFromType(LoveItemType loveItem)
	{
		return mItems.get(loveItem);
	}

	/**
	 * Scans the category in order and returns the first item whose type equals itemType, or null
	 * if none matches.
	 */
	public ShopItem getShopItem(LoveItemType loveItem, String itemType)
	{
		ArrayList<ShopItem> items = getLoveItemListFromType(loveItem);
		ShopItem item;
		for (int i = 0; i < items.size(); i++)
		{
			item = items.get(i);
			if (item.getItemType().equals(itemType)) return item;
		}
		return null;
	}

	public static int getTotalGold()
	{
		return totalGold;
	}

	public static void setTotalGold(int totalGold)
	{
		ShopItemManager.totalGold = totalGold;
	}

	public static void addTotalGold(int price)
	{
		ShopItemManager.totalGold += price;
	}

	public static void sumTotalGold(int price)
	{
		// Despite its name, this subtracts. For example, with a total of 100, sumTotalGold(30)
		// leaves 70.
		ShopItemManager.totalGold -= price;
	}

}
