/*
 * Stand-in for Google Play services' maps CameraUpdate, which no registry serves: a move of the
 * camera, applied to the camera it starts from.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
	interface Move {
		CameraPosition apply(CameraPosition from);
	}

	final Move move;

	CameraUpdate(Move move) {
		this.move = move;
	}
}
