/*
 * Drives the matching-results screen: a three-by-three grid of partner photos, a row of footer tab
 * buttons, and a pull-down drawer that shows either the owned-item list or the spy item panel.
 * onCreate wires the views, runs a once-a-day attendance request for love users, and starts
 * background requests for owned items and match results. Each request posts form parameters
 * through HttpPostRequest on its own thread and returns to the UI thread with runOnUiThread to
 * change views. All requests share one progress dialog. The static partner list links fetched
 * results to grid cells for both image binding and tap handling.
 */
package kr.co.syviro.mobi.sospecial.activities.love;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import kr.co.syviro.mobi.sospecial.SspConsts;
import kr.co.syviro.mobi.sospecial.SspEventDialog;
import kr.co.syviro.mobi.sospecial.R;
import kr.co.syviro.mobi.sospecial.SspApplication;
import kr.co.syviro.mobi.sospecial.SspBuddyAct;
import kr.co.syviro.mobi.sospecial.SspService;
import kr.co.syviro.mobi.sospecial.SspServiceAct;
import kr.co.syviro.mobi.sospecial.SspSlideViewContainerAct;
import kr.co.syviro.mobi.sospecial.SspTools;
import kr.co.syviro.mobi.sospecial.activities.shop.ShopItem;
import kr.co.syviro.mobi.sospecial.activities.shop.ShopItemManager;
import kr.co.syviro.mobi.sospecial.activities.shop.ShopMainActivity;
import kr.co.syviro.mobi.sospecial.holder.LoveRequestInfo;
import kr.co.syviro.mobi.sospecial.manager.ConfigurationManager;
import kr.co.syviro.mobi.sospecial.util.ImageLoader;
import kr.co.syviro.mobi.sospecial.util.ResolutionUtils;
import kr.co.syviro.mobi.sospecial.util.http.HttpPostRequest;
import kr.co.syviro.mobi.sospecial.widget.MultiDirectionSlidingDrawer;
import kr.co.syviro.mobi.sospecial.widget.NoWheelProgressDialog;

import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the OnClickListener for the nine grid image views registered in onCreate, and onClick
 * also branches on the navigation and footer button ids.
 */
public class LoveMainAct extends FragmentActivity implements View.OnClickListener {

	/**
	 * Always this activity; used as the Context for dialogs, inflation, resources and HTTP
	 * requests, including from worker threads.
	 */
	private Context mContext;

	/**
	 * Assigned in onContentChanged, which setContentView triggers, so it is set before the rest of
	 * onCreate runs; it hosts both drawer panels, and only one is made visible at a time.
	 */
	private MultiDirectionSlidingDrawer mDrawer;

	/**
	 * Shared by every network call: each call shows it only if it is hidden and dismisses it when
	 * done, so the first call to finish hides it while others may still be running.
	 */
	private NoWheelProgressDialog mProgressDialog;
	private ConfigurationManager mConfigurationManager;
	private SspApplication mApplication;

	/**
	 * Static, so it is shared across instances of this activity; setResultInfo clears it on the UI
	 * thread and its worker fills it, and each entry keeps the grid row and column it came from.
	 */
	private static ArrayList<UserInfo> mMatchedPartners = new ArrayList<UserInfo>();

	/**
	 * Nine ids in row-major order; onCreate maps index i*3+j to cell [i][j], so search_image5
	 * (index 4) becomes [1][1].
	 */
	private final int[] mIvResultViewIds = { R.id.search_image1, R.id.search_image2, R.id.search_image3,
			R.id.search_image4, R.id.search_image5, R.id.search_image6, R.id.search_image7, R.id.search_image8,
			R.id.search_image9 };
	/**
	 * Row i holds the entries of the server array "row" + (i + 1).
	 */
	private ImageView[][] mIvSearchResults; // [row][col]

	/**
	 * Order matters: index 1 is the search-result button that onResume selects.
	 */
	private ArrayList<Button> mFooterBtns;

	/**
	 * Spy panel inside the drawer; the item-list handler hides it before showing the item list.
	 */
	private View mSpyInfo;
	/**
	 * Item-list panel inside the drawer; the spy handler hides it before showing the spy panel.
	 */
	private View mItemList;

	private ShopItemManager mShopItemManager;

	/**
	 * Set true by an "item_active" status reply or an "item_continue" use reply, false by
	 * "item_lack" or "item_inactive"; when true, the spy button opens the bookmark screen.
	 */
	public static boolean isSpyActivated = false;

	/**
	 * One match entry, kept as the server's strings; depth and rateValue are parsed to int only
	 * when the cell is tapped, and row and col locate its ImageView.
	 */
	private class UserInfo {
		private String userId;
		private int row;
		private int col;
		private String profileUrl;
		private String depth;
		private String rateValue;
		private String markEnable;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// setContentView must come first: it triggers onContentChanged, which assigns mDrawer, and
		// every findViewById below depends on the inflated layout.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.love_act_main);

		mContext = this;
		mApplication = (SspApplication) getApplication();

		mConfigurationManager = ConfigurationManager.getSettingsManager(mContext);

		// Shown at once with empty title and message and cancelable; the requests started below
		// find it already showing and do not show it again.
		mProgressDialog = NoWheelProgressDialog.show(mContext, "", "", true, true, null);
		mShopItemManager = ShopItemManager.getShopItemManager(mContext);

		/* Search results */
		mIvSearchResults = new ImageView[3][3];
		// ivId advances with each inner step, running 0 to 8 across the two loops.
		for (int i = 0, ivId = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				mIvSearchResults[i][j] = (ImageView) findViewById(mIvResultViewIds[ivId++]);
				// Registering this activity on every cell routes cell taps to the final else
				// branch of onClick.
				mIvSearchResults[i][j].setOnClickListener(this);
			}
		}

		/* bottom footer */
		initCtrl();

		/* pulled drawer */
		mSpyInfo = (View) findViewById(R.id.view_spyinfo);
		mItemList = (View) findViewById(R.id.view_itemlist);

		/* Daily attendance check */
		boolean isLoveUser = SspTools.isLoveUser(mContext);
		// Compares today's day of the month (1 to 31, from Date.getDate) with
		// ConfigurationManager.LOVE_ATTENDANCE_DATE; for example, today 15 against 14 stores 15
		// under "attendance_date" and posts the attendance request, while equal values skip it.
		if (isLoveUser) {
			int voteDate = ConfigurationManager.LOVE_ATTENDANCE_DATE;
			int now = (new Date()).getDate();
			if (now != voteDate) {
				mConfigurationManager.setValue("attendance_date", now);
				processAttendanceCheck();
			}
		}

		// Both calls start their own threads, so the item and match requests run at the same time
		// and in no fixed order.
		getLoveItemList();
		setResultInfo();
		new SspEventDialog(mContext).showEventPopup();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismissing here keeps a showing dialog from outliving the activity's window.
		if (mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	/**
	 * Sets the title bar images, then collects the footer buttons in the fixed order that onResume
	 * and setToggleButton rely on.
	 */
	private void initCtrl() {
		setNavigationView();

		mFooterBtns = new ArrayList<Button>();
		mFooterBtns.add((Button) findViewById(R.id.btn_infoManage));
		mFooterBtns.add((Button) findViewById(R.id.btn_searchResult));
		mFooterBtns.add((Button) findViewById(R.id.btn_connection));
		mFooterBtns.add((Button) findViewById(R.id.btn_hotrank));
	}

	@Override
	public void onResume() {
		super.onResume();

		for (Button footerBtn : mFooterBtns) {
			footerBtn.setSelected(false);
		}
		// Every resume marks only the search-result button as selected, undoing any selection a
		// footer tap made before leaving.
		mFooterBtns.get(1).setSelected(true);
	}

	@Override
	public void onPause() {
		super.onPause();

		if (mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		// Closing and hiding the drawer on pause means it is hidden again when the user returns.
		if (mDrawer.isOpened()) {
			mDrawer.animateClose();
			mDrawer.setVisibility(View.GONE);
		}
	}

	@Override
	public void onContentChanged() {
		super.onContentChanged();
		// Runs during setContentView in onCreate, so the drawer exists before onPause or either
		// drawer handler uses it.
		mDrawer = (MultiDirectionSlidingDrawer) findViewById(R.id.drawer);
	}

	/**
	 * Toggles the drawer: when closed, it hides the spy panel, rebuilds the owned-item row from
	 * ShopItemManager's local counts and opens; when open, it closes and hides it. Counts shown
	 * are whatever getLoveItemList, the attendance request or a spy use last stored.
	 */
	public void onItemListViewClicked(View v) {
		if (!mDrawer.isOpened()) {
			mSpyInfo.setVisibility(View.GONE);

			LayoutInflater inflater = getLayoutInflater();
			LinearLayout lvItemList = (LinearLayout) mItemList.findViewById(R.id.lv_itemlist);
			lvItemList.setOrientation(LinearLayout.HORIZONTAL);

			TextView txtGold = (TextView) mItemList.findViewById(R.id.tv_gold);
			// Gold is the static total last stored by the attendance or item-list request.
			txtGold.setText(String.valueOf(ShopItemManager.getTotalGold()));

			Button shopBtn = (Button) mItemList.findViewById(R.id.btn_shop);
			shopBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(mContext, ShopMainActivity.class));
				}
			});

			// The value ResolutionUtils.convertPxToDip returns for 10 becomes the left and right
			// margin of every item view.
			int dipsToPx = ResolutionUtils.convertPxToDip(mContext, 10);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.setMargins(dipsToPx, 0, dipsToPx, 0);

			// Concatenation order Key, Cube, Mission, Spy is the left-to-right display order.
			ArrayList<ShopItem> allItems = new ArrayList<ShopItem>();
			allItems.addAll(mShopItemManager.getLoveItemListFromType(ShopItemManager.LoveItemType.Key));
			allItems.addAll(mShopItemManager.getLoveItemListFromType(ShopItemManager.LoveItemType.Cube));
			allItems.addAll(mShopItemManager.getLoveItemListFromType(ShopItemManager.LoveItemType.Mission));
			allItems.addAll(mShopItemManager.getLoveItemListFromType(ShopItemManager.LoveItemType.Spy));

			// Clearing first keeps repeated openings from stacking duplicate item views.
			lvItemList.removeAllViews();

			// dropdown image start
			addListEndImage(lvItemList, dropdown_list_start);

			// Each item gets its own inflated view with the item image as background, its name,
			// and its count formatted through shop_item_count.
			for (int i = 0; i < allItems.size(); i++) {
				ShopItem item = allItems.get(i);
				String itemName = item.getItemName();
				int itemNumber = item.getItemNumber();
				int itemImage = item.getItemImage();

				// Inflated without a parent, so the layout params are set explicitly on the next
				// line.
				View itemListItem = inflater.inflate(R.layout.love_view_have_item, null);
				itemListItem.setLayoutParams(lp);

				LinearLayout rootView = (LinearLayout) itemListItem.findViewById(R.id.lv_itemRoot);
				TextView txtItemName = (TextView) itemListItem.findViewById(R.id.tv_item_name);
				TextView txtItemNumber = (TextView) itemListItem.findViewById(R.id.tv_item_number);

				rootView.setBackgroundResource(itemImage);
				txtItemName.setText(itemName);
				txtItemNumber.setText(mContext.getString(R.string.shop_item_count, itemNumber));

				lvItemList.addView(itemListItem);
			}
			// dropdown image end
			addListEndImage(lvItemList, dropdown_list_end);

			// The item list is made visible again because the spy handler may have hidden it.
			mItemList.setVisibility(View.VISIBLE);

			mDrawer.setVisibility(View.VISIBLE);
			mDrawer.animateOpen();
		} else {
			// Any tap while the drawer is open only closes it, without rebuilding the list.
			mDrawer.animateClose();
			mDrawer.setVisibility(View.GONE);
		}
	}

	/**
	 * Type flags for addListEndImage: the start flag gives a left margin, any other value a right
	 * margin.
	 */
	private static final int dropdown_list_start = 0;
	private static final int dropdown_list_end = 1;

	/**
	 * Adds an empty LinearLayout with the shop_dropdown_end background as a cap at one end of the
	 * row, with the 10-unit margin only on its outer side.
	 */
	private void addListEndImage(LinearLayout lvItemList, int type) {
		int dipsToPx = ResolutionUtils.convertPxToDip(mContext, 10);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		if (type == dropdown_list_start) {
			lp.setMargins(dipsToPx, 0, 0, 0);
		} else {
			lp.setMargins(0, 0, dipsToPx, 0);
		}

		LinearLayout ll = new LinearLayout(mContext);
		ll.setBackgroundResource(R.drawable.shop_dropdown_end);
		ll.setLayoutParams(lp);

		lvItemList.addView(ll);
	}

	/**
	 * Sets the backgrounds of the title image and the launcher and buddy buttons.
	 */
	private void setNavigationView() {
		ImageView imgNavi = (ImageView) findViewById(R.id.img_title);
		imgNavi.setBackgroundResource(R.drawable.results_navbar);

		Button launcherBtn = (Button) findViewById(R.id.btn_showLauncher);
		launcherBtn.setBackgroundResource(R.drawable.sel_love_menubtn);

		Button buddyBtn = (Button) findViewById(R.id.btn_showBuddy);
		buddyBtn.setBackgroundResource(R.drawable.sel_love_friendsbtn);
	}

	/**
	 * Posts cmd "attend" with the user index to LOVE_DO, and does nothing without a network. On
	 * "result_ok" it stores the response's "total" as the total gold and shows a popup with the
	 * "gold" earned. A connect timeout shows the no-network toast; parse errors are only printed.
	 */
	private void processAttendanceCheck() {
		boolean isNetworkConnected = SspTools.getNetWorkCondition(mContext);
		if (isNetworkConnected) {

			final ArrayList<NameValuePair> postParameter = new ArrayList<NameValuePair>();
			postParameter.add(new BasicNameValuePair("cmd", "attend"));
			postParameter.add(new BasicNameValuePair("userIdx", ConfigurationManager.USERJID));

			final HttpPostRequest httpPostRequest = new HttpPostRequest(mContext);
			// The dialog may already be showing from onCreate, so it is shown only when hidden.
			if (!mProgressDialog.isShowing()) {
				mProgressDialog.show();
			}
			Thread thread = new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						JSONObject jResultObject = httpPostRequest.httpPostServerWithNameValuePair(
								SspConsts.LOVE_DO, postParameter);
						if (jResultObject != null) {
							String res = jResultObject.getString("result");

							if (res.equals("result_ok")) {
								JSONObject response = jResultObject.getJSONObject("response");

								ObjectMapper mapper = new ObjectMapper();
								// Jackson turns the response object into a map; the two needed
								// entries are then passed through Integer.valueOf.
								HashMap<String, String> hasItemList = mapper.readValue(response.toString(),
										HashMap.class);

								// Declared final because the UI runnable below reads getGold.
								final int totalGold = Integer.valueOf(hasItemList.get("total"));
								final int getGold = Integer.valueOf(hasItemList.get("gold"));
								ShopItemManager.setTotalGold(totalGold); // store the gold total
																			// from the server.

								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// The message formats love_popup_attend with the gold just
										// earned; OK only closes the popup.
										AlertDialog dlg = new AlertDialog.Builder(mContext).setMessage(
												getString(R.string.love_popup_attend, getGold))
												.setPositiveButton(getString(R.string.ok),
														new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														dialog.dismiss();
													}
												}).create();
										dlg.show();
									}
								});

								ShopItemManager.setTotalGold(totalGold);
							}
						}
					} catch (ConnectTimeoutException e1) {
						// A connect timeout is the only failure reported to the user; the other
						// caught exceptions are only printed.
						SspService.displayToast(mContext.getString(R.string.no_network), null, false);
						e1.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (JsonParseException e2) {
						e2.printStackTrace();
					} catch (JsonMappingException e3) {
						e3.printStackTrace();
					} catch (IOException e4) {
						e4.printStackTrace();
					}

					// Runs after success or any caught failure, so the shared dialog does not stay
					// up.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (mProgressDialog.isShowing()) {
								mProgressDialog.dismiss();
							}
						}
					});

				}
			});
			thread.start();
		}
	}

	/**
	 * Posts cmd "view_item" to LOVE_DO and, on "result_ok", maps the response to item name and
	 * count pairs: "gold" becomes the total gold, and each name from the key, cube and mission
	 * arrays plus the spy type sets that item's count in ShopItemManager. Nothing is sent without
	 * a network.
	 */
	private void getLoveItemList() {
		boolean isNetworkConnected = SspTools.getNetWorkCondition(mContext);
		if (isNetworkConnected) {
			// Each resource string is both the key looked up in the response and the name passed
			// to getShopItem, so the two must match.
			final String[] keyTypes = mContext.getResources().getStringArray(R.array.love_key_type);
			final String[] cubeTypes = mContext.getResources().getStringArray(R.array.love_cube_type);
			final String[] missionTypes = mContext.getResources().getStringArray(R.array.love_mission_type);
			final String spyType = mContext.getString(R.string.love_spy_type);

			final ArrayList<NameValuePair> postParameter = new ArrayList<NameValuePair>();
			postParameter.add(new BasicNameValuePair("cmd", "view_item"));
			postParameter.add(new BasicNameValuePair("userIdx", ConfigurationManager.USERJID));

			if (!mProgressDialog.isShowing()) {
				mProgressDialog.show();
			}
			Thread thread = new Thread(new Runnable() {

				@Override
				public void run() {
					try {

						// Unlike the attendance request, the HttpPostRequest is created on the
						// worker thread here.
						HttpPostRequest httpPostRequest = new HttpPostRequest(mContext);
						JSONObject jResultObject = httpPostRequest.httpPostServerWithNameValuePair(
								SspConsts.LOVE_DO, postParameter);
						if (jResultObject != null) {
							String res = jResultObject.getString("result");

							if (res.equals("result_ok")) {
								JSONObject response = jResultObject.getJSONObject("response");

								ObjectMapper mapper = new ObjectMapper();
								HashMap<String, Integer> hasItemList = mapper.readValue(response.toString(),
										HashMap.class);

								// Values are unboxed to int, so every looked-up name must be
								// present in the response; a missing one yields null, and unboxing
								// it throws a NullPointerException, which none of the catch blocks
								// below handle.
								final int totalGold = hasItemList.get("gold");
								ShopItemManager.setTotalGold(totalGold);

								int number;
								for (String keyType : keyTypes) {
									number = hasItemList.get(keyType);
									mShopItemManager.getShopItem(ShopItemManager.LoveItemType.Key, keyType)
											.setItemNumber(number);
								}

								for (String cubeType : cubeTypes) {
									number = hasItemList.get(cubeType);
									mShopItemManager.getShopItem(ShopItemManager.LoveItemType.Cube, cubeType)
											.setItemNumber(number);
								}

								for (String missionType : missionTypes) {
									number = hasItemList.get(missionType);
									mShopItemManager.getShopItem(ShopItemManager.LoveItemType.Mission, missionType)
											.setItemNumber(number);
								}

								// The spy count goes to the first item of the Spy list, so that
								// list must not be empty.
								number = hasItemList.get(spyType);
								ShopItem spyItem = mShopItemManager
										.getLoveItemListFromType(ShopItemManager.LoveItemType.Spy).get(0);
								spyItem.setItemNumber(number);

							}
						}
					} catch (ConnectTimeoutException e1) {
						SspService.displayToast(mContext.getString(R.string.no_network), null, false);
						e1.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (JsonParseException e2) {
						e2.printStackTrace();
					} catch (JsonMappingException e3) {
						e3.printStackTrace();
					} catch (IOException e4) {
						e4.printStackTrace();
					}

					// The item drawer is not refreshed here; new counts appear the next time
					// onItemListViewClicked rebuilds it.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (mProgressDialog.isShowing()) {
								mProgressDialog.dismiss();
							}
						}
					});

				}
			});
			thread.start();
		}
	}

	/**
	 * Clears the partner list, then, with a network, posts RETRIEVE_MATCH_RESULT to TALK_DO and
	 * binds the returned partners to the grid. Without a network the list stays empty and the grid
	 * is not touched.
	 */
	private void setResultInfo() {
		mMatchedPartners.clear();

		boolean isNetworkConnected = SspTools.getNetWorkCondition(mContext);
		if (isNetworkConnected) {

			// Besides cmd and id, seq and key are sent as the fixed strings shown.
			final ArrayList<NameValuePair> postParameter = new ArrayList<NameValuePair>();
			// cmd
			postParameter.add(new BasicNameValuePair("cmd", "RETRIEVE_MATCH_RESULT"));
			// seq
			postParameter.add(new BasicNameValuePair("seq", "123"));
			// key
			postParameter.add(new BasicNameValuePair("key", "YOUR_MATCH_KEY"));
			// id
			postParameter.add(new BasicNameValuePair("id", ConfigurationManager.USERJID));

			if (!mProgressDialog.isShowing()) {
				mProgressDialog.show();
			}

			Thread thread = new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						// hasResult[i] records whether server row i had any entries, even if each
						// of them then failed to parse.
						boolean[] hasResult = new boolean[3];
						HttpPostRequest httpPostRequest = new HttpPostRequest(mContext);
						JSONObject jResultObject = httpPostRequest.httpPostServerWithNameValuePair(
								SspConsts.TALK_DO, postParameter);

						if (jResultObject != null) {

							boolean result = jResultObject.getBoolean("RESULT");
							if (result) {
								JSONObject matchList = jResultObject.getJSONObject("MATCH_LIST");

								// MATCH_LIST must hold arrays row1, row2 and row3; a missing one
								// throws JSONException and stops parsing, but partners already
								// added are still bound below.
								for (int i = 0; i < 3; i++) {
									JSONArray row = matchList.getJSONArray("row" + (i + 1));

									if (row.length() > 0)
										hasResult[i] = true;

									// Takes at most as many entries as the grid row has cells; for
									// example, row2 with five entries fills [1][0] to [1][2] and
									// drops the last two.
									for (int j = 0; j < row.length() && j < mIvSearchResults[i].length; j++) {
										JSONObject info = row.getJSONObject(j);

										// A per-entry try skips one malformed entry while keeping
										// the rest of the row.
										try {
											ObjectMapper mapper = new ObjectMapper();
											HashMap<String, String> mapResult = mapper.readValue(info.toString(),
													HashMap.class);

											String userId = mapResult.get("id");
											String profileUrl = mapResult.get("profile_saved_picture");
											String depth = mapResult.get("depth");
											String rateValue = mapResult.get("rate_value");
											String mark_enable = mapResult.get("mark_enabled");

											UserInfo userinfo = new UserInfo();

											userinfo.depth = depth;
											userinfo.userId = userId;
											userinfo.profileUrl = profileUrl;
											// Storing the cell lets binding and tap handling find
											// the ImageView without relying on list order, which
											// the sort below changes.
											userinfo.row = i;
											userinfo.col = j;
											userinfo.rateValue = rateValue;
											userinfo.markEnable = mark_enable;

											mMatchedPartners.add(userinfo);
										} catch (JsonParseException e2) {
											e2.printStackTrace();
										} catch (JsonMappingException e3) {
											e3.printStackTrace();
										} catch (IOException e4) {
											e4.printStackTrace();
										}

									}

								}

								// Show toast if there is no result.
								if (!hasResult[0] && !hasResult[1] && !hasResult[2]) {
									// Toasts must be shown on the UI thread, so the empty-result
									// notice is posted there.
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(mContext, R.string.love_result_none, Toast.LENGTH_SHORT)
													.show();
										}
									});
								}

								// sort the rdata by rate_value
								Collections.sort(mMatchedPartners, new Comparator<UserInfo>() {
									@Override
									public int compare(UserInfo arg0, UserInfo arg1) {
										// String.compareTo orders rateValue lexicographically;
										// sorting changes only iteration order, not which cell a
										// partner occupies.
										return arg0.rateValue.compareTo(arg1.rateValue);
									}
								});
							} else {
								// A false RESULT is only logged; the grid is left as it was and
								// the dialog is still dismissed below.
								Log.e("CMD : MATCH_LIST; LoveMainAct", "result failed.");
							}
						}
					} catch (ConnectTimeoutException e1) {
						SspService.displayToast(mContext.getString(R.string.no_network), null, false);
						e1.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// Runs after success or a caught failure and binds whatever partners were
					// collected before it.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {

							// bind the image to ImageViews.
							for (int idx = 0; idx < mMatchedPartners.size(); idx++) {
								// Cells without a partner are not touched, so they keep their
								// current image.
								UserInfo userinfo = mMatchedPartners.get(idx);

								ImageView iv = mIvSearchResults[userinfo.row][userinfo.col];

								// A new loader per cell, with results_profilepic as the
								// placeholder and a size of 100dp converted to pixels.
								ImageLoader loader = new ImageLoader(mContext, R.drawable.results_profilepic,
										ResolutionUtils.convertDipToPx(mContext, 100));

								// The stored profile path becomes a full image URL through
								// SspTools.getSspProfileImageUrl, with false as its second
								// argument.
								String unitedUrl = SspTools.getSspProfileImageUrl(userinfo.profileUrl, false);
								loader.displayImage(unitedUrl, iv);
							}

							if (mProgressDialog.isShowing()) {
								mProgressDialog.dismiss();
							}
						}
					});

				}
			});
			thread.start();
		}
	}

	/**
	 * Toggles the drawer to the spy panel and, on every call whether opening or closing, posts cmd
	 * "check_item" with func "spy" to LOVE_DO. The reply sets isSpyActivated, mSpyItemStats and
	 * the panel views, and the button listener is registered again each time.
	 */
	public void onSpyInfoViewClicked(View v) {
		if (!mDrawer.isOpened()) {
			mItemList.setVisibility(View.GONE);

			mSpyInfo.setVisibility(View.VISIBLE);

			mDrawer.setVisibility(View.VISIBLE);
			mDrawer.animateOpen();
		} else {
			mDrawer.animateClose();
			mDrawer.setVisibility(View.GONE);
		}

		final ImageView ivSpy = (ImageView) mSpyInfo.findViewById(R.id.iv_spy_image);
		final TextView tvSpy = (TextView) mSpyInfo.findViewById(R.id.tv_spy_content);
		final Button btnSpy = (Button) mSpyInfo.findViewById(R.id.btn_spy_button);

		final ArrayList<NameValuePair> postParameter = new ArrayList<NameValuePair>();
		postParameter.add(new BasicNameValuePair("cmd", "check_item"));
		postParameter.add(new BasicNameValuePair("userIdx", ConfigurationManager.USERJID));
		postParameter.add(new BasicNameValuePair("func", "spy"));

		final HttpPostRequest httpPostRequest = new HttpPostRequest(mContext);
		if (!mProgressDialog.isShowing()) {
			mProgressDialog.show();
		}
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject jResultObject = httpPostRequest.httpPostServerWithNameValuePair(
							SspConsts.LOVE_DO, postParameter);
					if (jResultObject != null) {
						String res = jResultObject.getString("result");

						// "item_active" shows the spy image, text and button; "item_lack" shows
						// the list image, text and button; "item_inactive" changes only the two
						// state fields; any other result changes nothing.
						if (res.equals("item_active")) {
							isSpyActivated = true;
							mSpyItemStats = "item_active";
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									ivSpy.setBackgroundResource(R.drawable.item_pulldown_spyimage);
									tvSpy.setText(R.string.love_spy_des);
									btnSpy.setBackgroundResource(R.drawable.sel_item_pulldown_spybtn);
								}
							});
						} else if (res.equals("item_lack")) {
							isSpyActivated = false;
							mSpyItemStats = "item_lack";
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									ivSpy.setBackgroundResource(R.drawable.item_pulldown_listimage);
									tvSpy.setText(R.string.love_list_des);
									btnSpy.setBackgroundResource(R.drawable.sel_item_pulldown_listbtn);
								}
							});

						} else if (res.equals("item_inactive")) {
							isSpyActivated = false;
							mSpyItemStats = "item_inactive";
						}
					}
				} catch (ConnectTimeoutException e1) {
					SspService.displayToast(mContext.getString(R.string.no_network), null, false);
					e1.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
						}
					}
				});

			}
		});
		thread.start();

		// The listener reads the state fields when tapped, so a tap before the status reply acts
		// on the earlier values, and with mSpyItemStats still "" and the flag false nothing
		// happens.
		btnSpy.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (isSpyActivated)
				{
					startActivity(new Intent(mContext, LoveBookmarkActivity.class));
				} else {
					// An inactive item is used right away; a lacking one prompts with a dialog
					// whose OK opens the shop.
					if (mSpyItemStats.equals("item_inactive")) {
						useSpyItem();
					} else if (mSpyItemStats.equals("item_lack")) {
						AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
						builder.setMessage(getString(R.string.shop_popup_notenough,
								getString(R.string.love_spy_name)));
						builder.setCancelable(true);
						builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								startActivity(new Intent(mContext, ShopMainActivity.class));
							}
						});
						builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});

						builder.create();
						builder.show();
					}
				}
			}
		});
	}

	/**
	 * Runs two requests on one thread: MARK_RETRIEVE to TALK_DO, then, only if MARK_LIST is not
	 * empty, use_item to LOVE_DO. An "item_continue" reply sets the spy flag, uses one spy item
	 * locally and shows a popup leading to the bookmark screen. An empty mark list shows the
	 * no-user popup, and a false RESULT shows an error dialog.
	 */
	private void useSpyItem() {
		final HttpPostRequest httpPostRequest = new HttpPostRequest(mContext);

		// seq and key are sent as the fixed strings shown.
		final ArrayList<NameValuePair> postParameter = new ArrayList<NameValuePair>();
		// cmd
		postParameter.add(new BasicNameValuePair("cmd", "MARK_RETRIEVE"));
		// seq
		postParameter.add(new BasicNameValuePair("seq", "123"));
		// key
		postParameter.add(new BasicNameValuePair("key", "123"));
		// id
		postParameter.add(new BasicNameValuePair("id", ConfigurationManager.USERJID));

		if (!mProgressDialog.isShowing()) {
			mProgressDialog.show();
		}
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject jResultObject = httpPostRequest.httpPostServerWithNameValuePair(
							SspConsts.TALK_DO, postParameter);
					if (jResultObject != null) {

						boolean result = jResultObject.getBoolean("RESULT");
						if (result) {
							JSONArray markList = jResultObject.getJSONArray("MARK_LIST");

							if (markList.length() > 0) {
								// The same parameter list and HttpPostRequest are reused, so the
								// list is cleared to drop the MARK_RETRIEVE fields before the
								// use_item fields are added.
								postParameter.clear();

								postParameter.add(new BasicNameValuePair("cmd", "use_item"));
								postParameter.add(new BasicNameValuePair("userIdx", ConfigurationManager.USERJID));
								postParameter.add(new BasicNameValuePair("item", "spy"));
								postParameter.add(new BasicNameValuePair("used", "connect"));

								JSONObject jResultObject2 = httpPostRequest.httpPostServerWithNameValuePair(
										SspConsts.LOVE_DO, postParameter);
								// A null response becomes "", which matches no result; any reply
								// other than "item_continue" leaves the flag and counts unchanged
								// and shows nothing.
								String res2 = jResultObject2 != null ? jResultObject2.getString("result") : "";
								if (res2.equals("item_continue")) {
									isSpyActivated = true;

									// Uses the first Spy item, so that list must not be empty.
									ShopItem spyItem = mShopItemManager
											.getLoveItemListFromType(ShopItemManager.LoveItemType.Spy).get(0);
									spyItem.useItem();

									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
											builder.setMessage(getString(R.string.love_spy_used));
											builder.setCancelable(true);
											builder.setPositiveButton(getString(R.string.ok),
													new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													// Clears the stored "bookmark_date" before the
													// bookmark screen opens.
													mConfigurationManager.setValue("bookmark_date", "");
													startActivity(new Intent(mContext, LoveBookmarkActivity.class));
												}
											});

											builder.create();
											builder.show();

										}
									});
								}
							} else {
								// The mark list was empty, so no item request is sent and the
								// popup's OK only closes it.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										AlertDialog dlg = new AlertDialog.Builder(mContext)
												.setMessage(R.string.love_spy_popup_nouser)
												.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
													}
												}).create();
										dlg.show();
									}
								});
							}
						} else {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									AlertDialog dlg = new AlertDialog.Builder(mContext)
											.setMessage(R.string.unknown_error).setMessage(R.string.ok)
											.setOnCancelListener(new DialogInterface.OnCancelListener() {
												@Override
												public void onCancel(DialogInterface dialog) {
												}
											}).create();
									dlg.show();
								}
							});
						}
					}
				} catch (ConnectTimeoutException e1) {
					SspService.displayToast(mContext.getString(R.string.no_network), null, false);
					e1.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Dismisses the shared dialog after either request path or a caught failure.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
						}
					}
				});

			}
		});
		thread.start();
	}

	/**
	 * idx is a view id, not a list index: the button with that id is selected and each of the
	 * others is deselected.
	 */
	private void setToggleButton(ArrayList<Button> btns, int idx) {
		for (Button btn : btns) {
			btn.setSelected(btn.getId() == idx);
		}
	}

	/**
	 * Last spy status from the check_item reply: "item_active", "item_lack", "item_inactive", or
	 * "" before any reply.
	 */
	private String mSpyItemStats = "";

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// A 50dp offset converted to pixels for SspSlideViewContainerAct.prepare.
		final int AnimOffsetPx = ResolutionUtils.convertDipToPx(mContext, 50);
		// Runs on every click, including grid cells and footer tabs, before the id is checked.
		SspSlideViewContainerAct.prepare(LoveMainAct.this, R.id.inner_content, AnimOffsetPx);

		if (id == R.id.btn_showLauncher) {
			Intent svcAct = new Intent(mContext, SspServiceAct.class);
			svcAct.putExtra("index", 1);
			// NO_HISTORY keeps the launcher screen out of the back stack, and
			// overridePendingTransition(0, 0) turns off the switch animation.
			svcAct.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(svcAct);

			overridePendingTransition(0, 0);
		} else if (id == R.id.btn_showBuddy) {
			Intent buddyAct = new Intent(mContext, SspBuddyAct.class);
			buddyAct.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(buddyAct);

			overridePendingTransition(0, 0);
		} else if (id == R.id.btn_infoManage) {
			setToggleButton(mFooterBtns, v.getId());
			Intent infoManage = new Intent(mContext, LoveInfoTabActivity.class);
			// CLEAR_TOP with SINGLE_TOP returns to an existing instance of the tab activity in the
			// task instead of stacking a new one.
			infoManage.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(infoManage);

			overridePendingTransition(R.anim.appear, R.anim.disappear);
		} else if (id == R.id.btn_connection) {
			setToggleButton(mFooterBtns, v.getId());

			Intent connectionAct = new Intent(mContext, LoveConnectionTabAct.class);
			connectionAct.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(connectionAct);

			overridePendingTransition(R.anim.appear, R.anim.disappear);
		} else if (id == R.id.btn_hotrank) {
			setToggleButton(mFooterBtns, v.getId());

			Intent hotRankAct = new Intent(mContext, LoveHotRankTabActivity.class);
			hotRankAct.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(hotRankAct);

			overridePendingTransition(R.anim.appear, R.anim.disappear);
		} else {
			// Any other id is treated as a grid cell: the list is walked, and a partner whose cell
			// id matches opens its detail screen; a cell with no partner does nothing.
			for (int idx = 0; idx < mMatchedPartners.size(); idx++) {
				UserInfo userinfo = mMatchedPartners.get(idx);
				int rowNum = userinfo.row;
				int colNum = userinfo.col;

				if (v.getId() == mIvSearchResults[rowNum][colNum].getId()) {
					// depth and rateValue go through Integer.valueOf, so a non-numeric string
					// throws NumberFormatException here.
					LoveRequestInfo loveReqInfo = new LoveRequestInfo(0, Integer.valueOf(userinfo.depth),
							Integer.valueOf(userinfo.rateValue), 0, ConfigurationManager.USERJID, userinfo.userId);
					mApplication.setSelLoveRequestInfo(loveReqInfo);

					Intent intent = new Intent(mContext, LoveDetailInfoActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					// The detail screen gets this class's name, the stored picture path and the
					// markEnable string as extras.
					intent.putExtra("FROM", LoveMainAct.class.getName());
					intent.putExtra("PICURL", userinfo.profileUrl);
					intent.putExtra("markEnable", userinfo.markEnable);
					startActivity(intent);
				}
			}
		}
	}
}
