/*
 * Reads the device's phone contacts once into a list and into a lookup map keyed by a normalized
 * number. It then uploads those numbers and e-mails to a server and stores each returned match as
 * a friend record. The singleton constructor calls getContactDatas, which fills both items and
 * mCellWithUserData. The name and number lookups and uploadContactNumber all read that shared
 * state, so it reflects the contacts as of first creation; a later getContactDatas call adds to
 * the map but does not replace items.
 */
package kr.co.syviro.mobi.sospecial.manager;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import kr.co.syviro.mobi.sospecial.SspConsts;
import kr.co.syviro.mobi.sospecial.R;
import kr.co.syviro.mobi.sospecial.SspApplication;
import kr.co.syviro.mobi.sospecial.SspService;
import kr.co.syviro.mobi.sospecial.SspTools;
import kr.co.syviro.mobi.sospecial.databases.FriendHelper;
import kr.co.syviro.mobi.sospecial.holder.SspContactItem;
import kr.co.syviro.mobi.sospecial.holder.TalkBuddy;
import kr.co.syviro.mobi.sospecial.util.http.HttpPostRequest;

import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactManager {
	private static ContactManager mContactManager;

	private Context mContext;

	/**
	 * Keyed by the cellNo computed in getContactDatas; each value holds the display name and the
	 * number with only spaces and punctuation removed.
	 */
	private HashMap<String, Data> mCellWithUserData;

	private ArrayList<SspContactItem> items;
	private SspApplication mApp;

	private ContactManager(Context context) {
		mContext = context;
		mApp = (SspApplication) mContext.getApplicationContext();
		mCellWithUserData = new HashMap<String, ContactManager.Data>();
		items = getContactDatas();
	}

	/**
	 * Only the context from the first call is kept; later calls return the same instance whatever
	 * context they pass.
	 */
	public static ContactManager getContactManager(Context context) {
		if (mContactManager == null) {
			synchronized (ContactManager.class) {
				if (mContactManager == null)
					mContactManager = new ContactManager(context);
			}
		}

		return mContactManager;
	}

	/**
	 * Returns null when there is no match, unlike getCellNoByPhone, which returns an empty string.
	 */
	public String getUserRealNameByPhone(String phone) {
		String userName = null;
		if (mCellWithUserData != null && mCellWithUserData.size() > 0) {
			Data data = mCellWithUserData.get(phone);
			if (data != null)
				userName = data.userName;
		}

		return userName;
	}

	/**
	 * Gives back the stored number with '+' or the leading zero still in place, e.g. key
	 * "821012345678" yields "+821012345678".
	 */
	public String getCellNoByPhone(String phone) {
		String cellNo = "";
		if (mCellWithUserData != null && mCellWithUserData.size() > 0) {
			Data data = mCellWithUserData.get(phone);
			if (data != null)
				cellNo = data.realNo;
		}

		return cellNo;
	}

	public ArrayList<SspContactItem> getItems() {
		return items;
	}

	public ArrayList<SspContactItem> getContactDatas() {
		ArrayList<SspContactItem> items = new ArrayList<SspContactItem>();

		ContentResolver cr = mContext.getContentResolver();
		Cursor phones = cr.query(Phone.CONTENT_URI, null, null, null, null);

		// One item per phone row, so a contact with two numbers gives two items that share the
		// same e-mail.
		while (phones.moveToNext()) {
			SspContactItem item = new SspContactItem();
			String name = phones.getString(phones
					.getColumnIndex(Phone.DISPLAY_NAME));
			String phoneNumber = phones.getString(phones
					.getColumnIndex(Phone.NUMBER));
			// the e-mail is a row of its own kind, under the same contact
			Cursor emails = cr.query(Email.CONTENT_URI, new String[] { Email.DATA }, Email.CONTACT_ID + " = ?",
					new String[] { phones.getString(phones.getColumnIndex(Phone.CONTACT_ID)) }, null);
			// Takes the contact's first e-mail row, or "" when it has none.
			String email = emails.moveToFirst() ? emails.getString(0) : "";
			emails.close();

			// strip spaces and punctuation except '+'
			String value = phoneNumber.replace(" ", "").replaceAll(
					"[\\p{Punct}&&[^+]]", "");
			String cellNo = "";
			// E.g. "+82 10-1234-5678" becomes value "+821012345678" and cellNo "821012345678";
			// "010-1234-5678" becomes "01012345678" and then "1012345678". A number with neither
			// '+' nor a leading zero gets cellNo "".
			if (value.startsWith("+") || value.contains("+"))
				cellNo = value.replace("+", "");
			else if (value.startsWith("0"))
				cellNo = value.substring(1);

			if(name.equals("Sample Contact Name"))
				Log.d("SOspeCIAL","phoneNumber = " + cellNo);
			item.setName(name);
			item.setEmail(email);
			item.setPhone(cellNo);

			Data data = new Data(name, value);
			// Rows with the same cellNo overwrite each other here, including every row whose
			// cellNo is "". The items list still keeps every row.
			mCellWithUserData.put(cellNo, data);

			items.add(item);
		}
		phones.close();

		return items;
	}

	/**
	 * Does nothing when there is no network.
	 */
	public void uploadContactNumber() {
		boolean isNetworkConnected = SspTools.getNetWorkCondition(mContext);
		if(isNetworkConnected)
		{
			FriendHelper mFriendHelper = FriendHelper.getFriendHelper(mContext);
			HttpPostRequest mHttpRequest = new HttpPostRequest(mContext);
			JSONObject jsonResults = null;

			// get contact datas from contact informations.
			ArrayList<String> mailList = new ArrayList<String>();
			ArrayList<String> phoneList = new ArrayList<String>();

			// Both lists follow the order of items, so the i-th e-mail and the i-th phone in the
			// joined strings belong to the same contact row.
			for (SspContactItem item : items) {
				mailList.add(item.getEmail());
				phoneList.add(item.getPhone());
			}

			String mails = makeStringLinkedWithPipe(mailList);
			String phones = makeStringLinkedWithPipe(phoneList);

			ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
			postParameters.add(new BasicNameValuePair("cmd",
					"addressbook_regist"));
			postParameters.add(new BasicNameValuePair("seq", "123"));
			postParameters.add(new BasicNameValuePair("key",
					"YOUR_API_KEY"));
			postParameters.add(new BasicNameValuePair("id", ConfigurationManager.USERJID));
			postParameters.add(new BasicNameValuePair("email", mails.toString()));
			postParameters.add(new BasicNameValuePair("phone_no", phones
					.toString()));

			JSONArray matchedFrnds;
			try {
				jsonResults = mHttpRequest.httpPostServerWithNameValuePair(
						SspConsts.TALK_DO, postParameters);

				if (null != jsonResults) {
					// Friends are stored only when RESULT is true; otherwise the response is
					// ignored.
					if (jsonResults.getBoolean("RESULT")) {
						matchedFrnds = jsonResults.getJSONArray("FRIEND_LIST");

						for (int idx = 0; idx < matchedFrnds.length(); idx++) {
							JSONObject item = matchedFrnds.getJSONObject(idx);
							TalkBuddy friend = new TalkBuddy();
							String userid = item.getString("id");
							String countryCode = item.getString("countryCode");

							String phoneNo = item.getString("phoneNo");
							String internationalNo = item.getString("countryCodePhoneNo");

							ContactManager contactManager = ContactManager.getContactManager(mContext);
							String usernameByPhoneNo = contactManager.getUserRealNameByPhone(phoneNo);
							String usernameByInterNo = contactManager.getUserRealNameByPhone(internationalNo);
							String username = "";
							String cellno = "";
							// The name comes from the local number first, then the international
							// number, and falls back to the server id. cellno follows the number
							// used, and the international number is kept when neither matched.
							if(usernameByPhoneNo == null)
							{
								if(usernameByInterNo == null)
								{
									username = userid;
									cellno = internationalNo;
								}
								else
								{
									username = usernameByInterNo;
									cellno = internationalNo;
								}
							}
							else
							{
								username = usernameByPhoneNo;
								cellno = phoneNo;
							}

							String blocking = item.getString("blocking");

							// Keeps the part before "@", e.g. "user@host" becomes "user".
							friend.userjid = userid.split("@")[0];
							friend.country = countryCode;
							// Turns the matched key back into the stored number; this gives ""
							// when neither number was found in the map.
							friend.cellno = contactManager.getCellNoByPhone(cellno);
							// A blocking value of "Y" is stored as favorite "2"; any other value
							// is stored as "0".
							friend.favorite = blocking.equals("Y") ? "2" : "0";
							friend.email = item.getString("email");
							friend.country = item.getString("countryCode");
							friend.username = username;
							friend.picurl = item.getString("profileSavedPicture");
							friend.statusMsg = item.getString("statusMessage");
							friend.service = item.getString("usingService");

							// When getAppAlive returns null, lastdate gets a fixed marker instead
							// of the current date.
							if(mApp.getAppAlive() == null) friend.lastdate = "8888"; 
							else friend.lastdate = SspTools.convertDateToString(new Date());

							mFriendHelper.addOrUpdate(friend);
						}
					}
				}
			} catch (ConnectTimeoutException e) {
				// A timeout shows a toast, while JSON errors are only printed. Friends saved
				// before the failing entry stay saved.
				SspService.displayToast(mContext.getString(R.string.no_network), null, false);
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Joins the values with "|" and writes null as empty, e.g. ["a", null, "b"] gives "a||b". An
	 * empty list gives "".
	 */
	private String makeStringLinkedWithPipe(ArrayList<String> list) {
		if (!list.isEmpty()) {
			StringBuffer res = new StringBuffer();
			for (String s : list) {
				if (s == null) {
					s = "";
				}
				res.append(s).append("|");
			}
			res.deleteCharAt(res.length() - 1);
			return res.toString();
		} else {
			return "";
		}
	}

	class Data {
		String userName;
		String realNo;

		Data(String name, String no) {
			userName = name;
			realNo = no;
		}
	}
}
