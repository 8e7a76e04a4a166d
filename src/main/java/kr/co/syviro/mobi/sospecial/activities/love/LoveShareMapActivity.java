/*
 * Lets the user pick a place on a Google map and hands it back to the calling activity as an
 * address text plus a "lat/lng" coordinate. A point comes from a text search (GeocodingTask), a
 * long press, or the first device location fix; the last two go through ReverseGeocodingTask. Both
 * tasks write the shared fields mLatLng and mAddressText, then clear the map, drop one marker
 * whose info window PopupAdapter draws from mAddressText, and animate the camera there. Tapping
 * that info window calls setResultActivity, which packs the current fields into the result and
 * closes the screen. When the platform Geocoder throws IOException, each task calls the Google
 * geocoding JSON service over HTTP instead.
 */
package kr.co.syviro.mobi.sospecial.activities.love;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.List;

import kr.co.syviro.mobi.sospecial.R;
import kr.co.syviro.mobi.sospecial.SspTools;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoveShareMapActivity extends FragmentActivity implements GoogleMap.OnInfoWindowClickListener, LocationListener {

	/**
	 * Taken from the map fragment on the first setUpMapIfNeeded call; later calls reuse it and
	 * only rerun setUpMap.
	 */
	private GoogleMap mMap;
	private UiSettings mUiSettings;
	/**
	 * Rebuilt by each task right before its marker is added.
	 */
	private MarkerOptions mMarkerOpts;
	
	/**
	 * Address shown in the info window and returned as the "address" extra; written by both tasks
	 * and by their HTTP fallbacks.
	 */
	private String mAddressText;
	/**
	 * The currently chosen point, returned as the "coordinate" extra; written by a long press, the
	 * first location fix and both tasks.
	 */
	private LatLng mLatLng;
	private Context mContext;
	
	// current location
	private LocationManager locationManager;
	/**
	 * Best enabled provider from getBestProvider(criteria, true); null means none is enabled,
	 * which brings up the location settings dialog.
	 */
	private String mProvider;
	
	/**
	 * The "location" intent extra; when non-empty it is searched for instead of waiting for the
	 * device location.
	 */
	private String mCurLoc;
	private EditText et_search;
	
	/**
	 * Shared by the search button and the header back button; a search reads the text box and
	 * starts a forward geocode.
	 */
	View.OnClickListener mClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			switch(v.getId()) {
			case R.id.search :
				String religion = et_search.getText().toString();
				new GeocodingTask().execute(religion);
				break;
				
			case R.id.btn_back :
				onBackPressed();
				break;
			}
		}
	};
	
	/**
	 * Animates to the point at zoom 15.5, north up; called after each marker is placed.
	 */
	private void onGoToLatLngLocation(LatLng latlng) {
		
		CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
			.target(latlng)    	   				// Sets the center of the map
			.zoom(15.5f)                // Sets the zoom
			.bearing(0)				    // Sets the orientation of the camera to north
			.build());                  // Creates a CameraPosition from the builder
		mMap.animateCamera(cameraUpdate);
	  }
	
	/*************************************************************
	 * [UI life cycle]
	 *************************************************************/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Only the layout and the search box are set up here; map setup waits for onResume.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.love_act_sharemap);
		
		mContext = this;
		et_search = (EditText)findViewById(R.id.searchbar);
		Toast.makeText(mContext, getString(R.string.map_tap_location), Toast.LENGTH_LONG).show();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs on every resume, so setUpMapIfNeeded and initCtrl repeat each time; without Play
		// services only the error dialog (request code 10) is shown.
		int tmp = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
		if (tmp == ConnectionResult.SUCCESS) {
			setUpMapIfNeeded();
			initCtrl();
		} else {
			GooglePlayServicesUtil.getErrorDialog(tmp, this, 10).show();
		}
	}

	@Override
    public void onPause() {
        super.onPause();
    }

	@Override
    public void onDestroy() {
		super.onDestroy();
		// locationManager stays null when a "location" extra was given and no provider was looked
		// up, so there are no updates to remove.
		if (locationManager != null)
			locationManager.removeUpdates(this);
    }
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // requestCode == 0 --> GPS setting
        if (requestCode == 0) {
        	// Back from the settings screen opened by the dialog: the provider is looked up again,
        	// and only if one is now enabled do updates start and map setup run again.
        	locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        	Criteria criteria = new Criteria();
        	mProvider = locationManager.getBestProvider(criteria, true);
        	if (mProvider != null) {
        		// minTime 1000 = 1sec
        		locationManager.requestLocationUpdates(mProvider, 1L, 2, this);
        		setUpMapIfNeeded();
        	}
        }
    }
	
	//////////////////////////////////////////////////////////////
	// current location
	private void setUpMapIfNeeded() {
		
		// With a "location" extra the text goes into the search box and setUpMap geocodes it;
		// without one, device location updates are requested, and cancelling the dialog finishes
		// the activity.
		mCurLoc = getIntent().getStringExtra("location");
		if (TextUtils.isEmpty(mCurLoc)) {
			Criteria criteria = new Criteria();
			locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
			mProvider = locationManager.getBestProvider(criteria, true);
			if (mProvider == null) {
				new AlertDialog.Builder(this)
				.setMessage(R.string.gps_enable)
				.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Opens the system location settings; the return lands in onActivityResult
						// with request code 0.
						Intent i = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
						startActivityForResult(i,  0);
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				})
				.show();
			} else {
				// minTime 1000 = 1sec
				locationManager.requestLocationUpdates(mProvider, 1, 1,  this);
			}
		} else {
			et_search.setText(mCurLoc);
		}
		// Do a null check to confirm that we have not already instantiated the map.
		if (mMap != null) {
			setUpMap();
        } else {		
        	// First setup: the map comes from the fragment with id mapview; if getMap returns null
        	// the screen is left through onBackPressed.
        	FragmentManager fragmentManager = getSupportFragmentManager();
        	SupportMapFragment mapFragment = (SupportMapFragment) fragmentManager.findFragmentById(R.id.mapview);
			mMap = mapFragment.getMap();
		    if (mMap == null) 
		    	onBackPressed();
		    else
		    	setUpMap();
		}
	}
	
	@SuppressWarnings("unused")
	private void setUpMap() {		
		try {
			// The camera first jumps to a fixed point at zoom 0, the whole-world view, then the
			// calling thread sleeps 200 ms.
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(37.56647, 126.977963), 0));
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		// Without an extra, the my-location layer is turned on and the point itself arrives later
		// through onLocationChanged.
		if (TextUtils.isEmpty(mCurLoc)) {
			mMap.setMyLocationEnabled(true);
			Location mLocation = mMap.getMyLocation();
		} else {
			new GeocodingTask().execute(mCurLoc);
		}
		
		// Long press looks up the address of the pressed point
		mMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
			@Override
			public void onMapLongClick(LatLng point) {
				// The pressed point is stored and reverse geocoded; the task drops the marker when
				// it finishes.
				mLatLng = point;
				new ReverseGeocodingTask(getBaseContext()).execute(mLatLng);
			}
		});
		
		// custom info window;
		mMap.setInfoWindowAdapter(new PopupAdapter());
		
		// Info window click returns the selected location
		mMap.setOnInfoWindowClickListener(this);
		
		// Map control
		mUiSettings = mMap.getUiSettings();
		// All zoom, scroll, tilt and rotate gestures and the my-location button are enabled.
		mUiSettings.setZoomControlsEnabled(true);
		mUiSettings.setScrollGesturesEnabled(true);
		mUiSettings.setZoomGesturesEnabled(true);
		mUiSettings.setTiltGesturesEnabled(true);
		mUiSettings.setRotateGesturesEnabled(true);
		mUiSettings.setMyLocationButtonEnabled(true);
	}
	
	/**
	 * The IME Done action runs the same search as the search button; called on each resume, so the
	 * listeners are set again.
	 */
	private void initCtrl() {
		// editbox done
		et_search.setOnEditorActionListener(new EditText.OnEditorActionListener() {

			@Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					String religion = et_search.getText().toString();
					new GeocodingTask().execute(religion);
					handled = true;
				}
				return handled;
			}
		});
		
		setHeaderView();
		findViewById(R.id.search).setOnClickListener(mClickListener);
	}
	
	private void setHeaderView() {
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout_header);
		layout.setBackgroundResource(R.drawable.myinfo_navbar_region);

		Button mBtnBack = (Button) findViewById(R.id.btn_back);
		mBtnBack.setBackgroundResource(R.drawable.sel_love_backbtn);
		mBtnBack.setOnClickListener(mClickListener);

		// Don't use
		Button mBtnDone = (Button) findViewById(R.id.btn_done);
		mBtnDone.setVisibility(View.GONE);
	}
	
	/**
	 * Example: mLatLng (37.5, 127.0) gives "37.5/127.0". Both extras are added only when
	 * mAddressText is non-empty, so otherwise RESULT_OK goes back with an empty intent; an
	 * embedded activity sets the result on its parent, then the screen closes.
	 */
	private void setResultActivity() {
		
		String latlng = "";
		Intent mIntent = new Intent();
		
		if (mLatLng != null) {
			String mLat = String.valueOf(mLatLng.latitude);
			String mLng = String.valueOf(mLatLng.longitude);
		   	latlng = mLat + "/" +mLng;
		}
	
		if (!TextUtils.isEmpty(mAddressText)) {
			mIntent.putExtra("address",  mAddressText);
			mIntent.putExtra("coordinate",  latlng);
		}
		
		if (getParent() == null)
			setResult(Activity.RESULT_OK, mIntent);
		else
			getParent().setResult(Activity.RESULT_OK, mIntent);
		
		onBackPressed();              
	}

	/*************************************************************
	 * [geocoding Network call]
	 *************************************************************/
	public static JSONObject getFromLocationName(String location) {
		
		// The location text is put into the URL as given; the caller encodes it first.
		final String urlString = "http://maps.google.com/maps/api/geocode/json?address="+location+"&ka&sensor=false";
		HttpGet httpGet = new HttpGet(urlString);
        HttpClient client = new DefaultHttpClient();
        HttpResponse response;
        StringBuilder stringBuilder = new StringBuilder();
     
        try {
        	response = client.execute(httpGet);
        	HttpEntity entity = response.getEntity();
        	Reader stream = new InputStreamReader(entity.getContent(), "UTF-8");
        	int b;
        	// read as the UTF-8 text it is, a char at a time
        	while ((b = stream.read()) != -1) {
        		// Reader.read returns a UTF-16 char as an int, so casting it back to char loses
        		// nothing.
        		stringBuilder.append((char) b);
        	}
        } catch (ClientProtocolException e) {
		} catch (IOException e) {
		}
        
        // Stays empty if the body is not valid JSON.
        JSONObject jsonObject = new JSONObject();
        try {
        	jsonObject = new JSONObject(stringBuilder.toString());
        } catch (JSONException e) {
        	e.printStackTrace();
        }
     
		return jsonObject;
	}
	
	@SuppressLint("UseValueOf")
	public static LatLng getGeoPointFromLocationName(JSONObject jsonObject) {
	
		// If "results" is missing or empty, nothing is found and the result is null.
		Double lng = new Double(0);
        Double lat = new Double(0);
     
        try {
        	lng = ((JSONArray) jsonObject.get("results")).getJSONObject(0)
        	        .getJSONObject("geometry").getJSONObject("location")
        	        .getDouble("lng");
        	 lat = ((JSONArray) jsonObject.get("results")).getJSONObject(0)
        	        .getJSONObject("geometry").getJSONObject("location")
        	        .getDouble("lat");
     
        } catch (JSONException e) {
        	e.printStackTrace();
        	return null;
        }
     
        LatLng latLng = new LatLng(lat, lng);		
		return latLng;
	}
	
	/*************************************************************
	 *  LatLng to Address
	 *************************************************************/
	public static JSONObject getFromLocation(LatLng lat) {
		
		// The query is built from the two doubles, e.g. "latlng=37.5,127.0"; errors and parsing
		// behave as in getFromLocationName.
		final String urlString = "http://maps.google.com/maps/api/geocode/json?latlng="+lat.latitude+","+lat.longitude+"&sensor=true";
		HttpGet httpGet = new HttpGet(urlString);
		HttpClient client = new DefaultHttpClient();
		HttpResponse response;
		StringBuilder stringBuilder = new StringBuilder();
	
		try {
			response = client.execute(httpGet);
			HttpEntity entity = response.getEntity();
			Reader stream = new InputStreamReader(entity.getContent(), "UTF-8");
			int b;
			while ((b = stream.read()) != -1) {
				stringBuilder.append((char) b);
			}
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		}
		
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject = new JSONObject(stringBuilder.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonObject;
	}
	
	/**
	 * Returns formatted_address of the first result, or null when results is missing or empty.
	 */
	public static String getLocationFromLatLng(JSONObject location) {
	
		String addressText = null;
		try {
			JSONArray results = location.getJSONArray("results");
			JSONObject obj = results.getJSONObject(0);
			addressText = obj.getString("formatted_address");
			
		} catch(JSONException e) {
			e.printStackTrace();
		}
		return addressText;
	}
	
	/*********************************************************************************
	 * [OnInfoWindowClickListener]
	 *********************************************************************************/
	@Override
	public void onInfoWindowClick(Marker marker) {
		// The only path that sets a result: the user confirms the marker by tapping its info
		// window.
		Toast.makeText(mContext, getString(R.string.map_location_set), Toast.LENGTH_SHORT).show();
		setResultActivity();
	}

	/*********************************************************************************
	 * [InfoWindowAdapter]
	 *********************************************************************************/
	private class PopupAdapter implements GoogleMap.InfoWindowAdapter {

		private final View mContent;

		public PopupAdapter() {
			mContent = getLayoutInflater().inflate(R.layout.love_view_map_content, null);
		}

		@Override
		public View getInfoWindow(Marker marker) {
			return null;
		}

		@Override
		public View getInfoContents(Marker marker) {
			
			render(marker, mContent);
			return mContent;
		}

		private void render(Marker marker, View view) {
		
			String msg;
			
			TextView titleUi = ((TextView) view.findViewById(R.id.title));
			if (TextUtils.isEmpty(mAddressText)) {
				msg = getString(R.string.map_no_address);
				titleUi.setText(msg);
				
			} else  {	
				String tmpMsg = getString(R.string.map_set_location);
				msg = mAddressText + "\n\n" + tmpMsg; 
				SpannableString snippetText = new SpannableString(msg);
				// The span runs from the end of the address to the end of the message, so only the
				// blank lines and the prompt are colored; e.g. address length 3 with a 5-char
				// prompt gives msg length 10 and span 3 to 10.
				snippetText.setSpan(new ForegroundColorSpan(Color.parseColor("#4c7556")), mAddressText.length(), msg.length(), 0);
				titleUi.setText(snippetText);
			}
		}
	}
	
	/*********************************************************************************
	 * [AsyncTask] : Address to LatLng
	 *********************************************************************************/
	private class GeocodingTask extends AsyncTask<String, Void, List<Address>> {

		@Override
		protected List<Address> doInBackground(String... params) {
			Geocoder geocoder = new Geocoder(getBaseContext());
			
			List<Address> addresses = null;
			// a point found before is not this search's
			mLatLng = null;
			
			// 마지막의 값은 사용자 list 개수가 나온다
			try {
				addresses = geocoder.getFromLocationName(params[0], 3);
			} catch (IOException e) {
				// method two
				String address = Uri.encode(params[0].replace("\n", " "));
				JSONObject lat = getFromLocationName(address);
				mLatLng = getGeoPointFromLocationName(lat);
			}
			
			// Null after the fallback, which sends onPostExecute into its empty-result branch with
			// mLatLng from the fallback.
			return addresses;
		}

		@Override
		protected void onPostExecute(List<Address> addresses) {
			
			// 지도의 마커를 지운다. 여러개의 값이 중복되어 나오는 것을 막기 위해서..
			if (mMap != null)
				mMap.clear();
			
			if (addresses == null  || addresses.size() == 0) {
				// mLatLng holds the fallback search's point, if it found one; the camera moves
				// there and the search text becomes the address.
				if (mLatLng == null) {
					Toast.makeText(getBaseContext(), getString(R.string.search_map_fail), Toast.LENGTH_SHORT).show();
					
				} else {  // for address search
					mMap.animateCamera(CameraUpdateFactory.newLatLng(mLatLng));
					String mTemp = et_search.getText().toString();
					mAddressText = mTemp;
				}
				
			} else {  // for normal search
				// The marker and the text both come from the first result.
				for (int i = 0; i < addresses.size(); i++) {
					Address address = addresses.get(0);
					mLatLng = new LatLng(address.getLatitude(), address.getLongitude());
				
					// Retrieve the first address
					if (addresses.size() > 0) {
					
						int maxLines = addresses.size();
						String addressText = addresses.get(0).getAddressLine(maxLines);
					
						// Adding street 
						String featureName = SspTools.getStringValue(addresses.get(0).getFeatureName());  
						String locality =    SspTools.getStringValue(addresses.get(0).getLocality()); 
						String adminArea = 	 SspTools.getStringValue(addresses.get(0).getAdminArea()); 
						String country =     SspTools.getStringValue(addresses.get(0).getCountryName());
	
						if (featureName.equals("") && locality.equals("") && 
						   adminArea.equals("") && country.equals("")) {
							addressText = "";
						} 
						
						// The address is the feature name, locality, admin area and country joined
						// by single spaces.
						mAddressText = featureName + " " + locality + " " + adminArea + " " + country;
					}
				}
			}
			
			// A marker is added only when some route produced a point; after a failed search no
			// marker is placed.
			mMarkerOpts = new MarkerOptions();
			if (mLatLng != null) {
				LatLng position = mMarkerOpts.position(mLatLng).getPosition();
				if (position == null) {
					Toast.makeText(mContext, getString(R.string.search_map_fail), Toast.LENGTH_SHORT).show();
					
				} else {
					mMap.addMarker(mMarkerOpts).showInfoWindow();
					onGoToLatLngLocation(mLatLng);
				}
			}			
		}
	}
	
	/*********************************************************************************
	 * [AsyncTask] : LatLng to Address
	 *********************************************************************************/
	private class ReverseGeocodingTask extends AsyncTask<LatLng, Void, String> {

		protected Context mContext;
		public ReverseGeocodingTask(Context context) {
			super();
			mContext = context;
		}

		@Override
		protected String doInBackground(LatLng... params) {
			
			Geocoder geocoder = new Geocoder(mContext);
			List<Address> addresses = null;
			
			double latitude  = params[0].latitude;
			double longitude = params[0].longitude;
			
			// Stored in the background step so the marker and the returned coordinate use the
			// point that was looked up.
			mLatLng = new LatLng(latitude, longitude);
			
			try {
				addresses = geocoder.getFromLocation(latitude, longitude, 1); // 마지막 파라메터는 n개의 정보를 받는다.
			} catch (IOException e) {
				e.printStackTrace();
				
				// method two
				JSONObject obj = getFromLocation(mLatLng);
				mAddressText = getLocationFromLatLng(obj);
			}
			
			if ((addresses != null) && (addresses.size() > 0)) {
				
				// Retrieve the first address
                {               
            		String adminArea   = SspTools.getStringValue(addresses.get(0).getAdminArea());
            		String locality    = SspTools.getStringValue(addresses.get(0).getLocality());
            		String subLocality = SspTools.getStringValue(addresses.get(0).getSubLocality());
            		String thoroughfare = SspTools.getStringValue(addresses.get(0).getThoroughfare());
                    
                    mAddressText = adminArea + " " + locality + " " + subLocality + " " + thoroughfare;
                    
                    if (adminArea.equals("") && locality.equals("") && subLocality.equals("") &&
                    	thoroughfare.equals("")) {
                    	mAddressText = "";
                    } 
                }
			}

			// onPostExecute ignores this value; the info window reads mAddressText itself.
			return	mAddressText;
		}
		
		@Override
	    protected void onPostExecute(String addressText) {
	        // Placing a marker on the touched position
			if (mLatLng != null) {
				// Clearing first leaves only the new marker on the map.
				mMap.clear();	
				mMarkerOpts = new MarkerOptions();
		        mMarkerOpts.position(mLatLng);
				mMap.addMarker(mMarkerOpts).showInfoWindow();
				onGoToLatLngLocation(mLatLng);
			}
	    }
	}

	
	/*************************************************************
	 * [Current location]
	 *************************************************************/
	@Override
	public void onLocationChanged(Location location) {
		// Only the first fix is used: it is reverse geocoded like a long press, then mLocationTag
		// turns false, and later fixes are ignored while updates keep coming until onDestroy.
		if (mLocationTag) {
			if (location != null) {
				mLatLng = new LatLng(location.getLatitude(), location.getLongitude());
			
				if (mLatLng != null) {
					new ReverseGeocodingTask(getBaseContext()).execute(mLatLng);        
				}
			}	
			mLocationTag = false;
		}
	}
	/**
	 * True until the first location fix has been handled.
	 */
	boolean mLocationTag = true;
	
	@Override
	public void onProviderDisabled(String provider) {}

	@Override
	public void onProviderEnabled(String provider) {}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}
}
