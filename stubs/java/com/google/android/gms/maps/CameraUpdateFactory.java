/*
 * Stand-in for Google Play services' maps CameraUpdateFactory, which no registry serves.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {

	public static CameraUpdate newCameraPosition(final CameraPosition position) {
		return new CameraUpdate(new CameraUpdate.Move() {
			public CameraPosition apply(CameraPosition from) {
				return position;
			}
		});
	}

	public static CameraUpdate newLatLng(final LatLng target) {
		return new CameraUpdate(new CameraUpdate.Move() {
			public CameraPosition apply(CameraPosition from) {
				return new CameraPosition(target, from.zoom, from.bearing);
			}
		});
	}

	public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
		return newCameraPosition(new CameraPosition(target, zoom, 0));
	}
}
