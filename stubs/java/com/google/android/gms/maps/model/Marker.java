/*
 * Stand-in for Google Play services' maps Marker, which no registry serves: a marker on the plain
 * map of GoogleMap, whose info window the map shows.
 */
package com.google.android.gms.maps.model;

public final class Marker {
	private final Runnable showInfoWindow;

	public Marker(Runnable showInfoWindow) {
		this.showInfoWindow = showInfoWindow;
	}

	public void showInfoWindow() {
		showInfoWindow.run();
	}
}
