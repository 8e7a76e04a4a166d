/*
 * Stand-in for Google Play services' GoogleMap, which no registry serves: a plain map with no tiles.
 * It keeps its camera and markers, shows where it looks and the info window of the last marker
 * asked for, and calls its listeners: a long press picks the point the camera looks at, a tap on
 * the info window clicks it.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMapLongClickListener {
		void onMapLongClick(LatLng point);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	private final Context mContext;
	final LinearLayout mView;
	private final TextView mCameraText;
	private final FrameLayout mInfoWindow;
	private final UiSettings mUiSettings = new UiSettings();
	private final List<Marker> mMarkers = new ArrayList<Marker>();
	private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 0, 0);
	private boolean mMyLocation;
	private OnMapLongClickListener mLongClickListener;
	private OnInfoWindowClickListener mInfoWindowClickListener;
	private InfoWindowAdapter mInfoWindowAdapter;
	private Marker mShown;

	GoogleMap(Context context) {
		mContext = context;
		mView = new LinearLayout(context);
		mView.setOrientation(LinearLayout.VERTICAL);
		mCameraText = new TextView(context);
		mView.addView(mCameraText);
		mInfoWindow = new FrameLayout(context);
		mView.addView(mInfoWindow);
		mView.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				if (mLongClickListener != null)
					mLongClickListener.onMapLongClick(mCamera.target);
				return true;
			}
		});
		mInfoWindow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mShown != null && mInfoWindowClickListener != null)
					mInfoWindowClickListener.onInfoWindowClick(mShown);
			}
		});
		showCamera();
	}

	public void moveCamera(CameraUpdate update) {
		mCamera = update.move.apply(mCamera);
		showCamera();
	}

	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	private void showCamera() {
		mCameraText.setText(mCamera.target.latitude + ", " + mCamera.target.longitude + " (zoom " + mCamera.zoom + ")");
	}

	public void setMyLocationEnabled(boolean enabled) {
		mMyLocation = enabled;
	}

	/** @return the last known fix of the phone while the my-location layer is on, or null */
	public Location getMyLocation() {
		if (!mMyLocation)
			return null;
		LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		try {
			return lm == null ? null : lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		} catch (SecurityException e) {
			return null;
		}
	}

	public void setOnMapLongClickListener(OnMapLongClickListener listener) {
		mLongClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		mInfoWindowClickListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		mInfoWindowAdapter = adapter;
	}

	public UiSettings getUiSettings() {
		return mUiSettings;
	}

	public void clear() {
		mMarkers.clear();
		mShown = null;
		mInfoWindow.removeAllViews();
	}

	public Marker addMarker(MarkerOptions options) {
		final Marker[] marker = new Marker[1];
		marker[0] = new Marker(new Runnable() {
			public void run() {
				showInfoWindow(marker[0]);
			}
		});
		mMarkers.add(marker[0]);
		return marker[0];
	}

	private void showInfoWindow(Marker marker) {
		mShown = marker;
		mInfoWindow.removeAllViews();
		View content = null;
		if (mInfoWindowAdapter != null) {
			content = mInfoWindowAdapter.getInfoWindow(marker);
			if (content == null)
				content = mInfoWindowAdapter.getInfoContents(marker);
		}
		if (content != null) {
			if (content.getParent() != null)
				((FrameLayout) content.getParent()).removeView(content);
			mInfoWindow.addView(content);
		}
	}
}
