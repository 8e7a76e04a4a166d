/*
 * Stand-in for Google Play services' SupportMapFragment, which no registry serves: a support
 * Fragment whose view is the plain map of GoogleMap.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

	private GoogleMap mMap;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (mMap == null)
			mMap = new GoogleMap(getActivity());
		if (mMap.mView.getParent() != null)
			((ViewGroup) mMap.mView.getParent()).removeView(mMap.mView);
		return mMap.mView;
	}

	/** @return the map, or null before the fragment has its view */
	public GoogleMap getMap() {
		return mMap;
	}
}
