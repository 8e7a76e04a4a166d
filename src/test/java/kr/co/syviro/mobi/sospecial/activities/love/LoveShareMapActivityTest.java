package kr.co.syviro.mobi.sospecial.activities.love;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kr.co.syviro.mobi.sospecial.Device;
import kr.co.syviro.mobi.sospecial.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Choosing a place on the map: a typed address is searched, a long press finds the address of the
 * point, and the choice returns both.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoveShareMapActivityTest.Places.class)
public class LoveShareMapActivityTest {

	/** The phone's geocoding service: the places of this test, found by name or as the one nearest a point. */
	@Implements(Geocoder.class)
	public static class Places {
		/**
		 * Static, so the places can be set before the activity makes its Geocoder; every shadow
		 * instance reads the same list, and each test must clear it first.
		 */
		static final List<Address> known = new ArrayList<>();

		@Implementation
		protected static boolean isPresent() {
			// Reports a geocoder as present, so the activity uses this shadow for its lookups.
			return true;
		}

		/**
		 * Matches the name anywhere in "area city street" and ignores max. Places come back in the
		 * order they were added, so "Teheran" finds Seoul's Teheran-ro before Busan's Teheran-gil.
		 */
		@Implementation
		protected List<Address> getFromLocationName(String name, int max) {
			List<Address> found = new ArrayList<>();
			for (Address a : known)
				if ((a.getAdminArea() + " " + a.getLocality() + " " + a.getThoroughfare()).contains(name))
					found.add(a);
			return found;
		}

		/**
		 * Nearest by plain distance in degrees, ignoring max. On a tie the earlier place stays,
		 * and with no places the list is empty.
		 */
		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int max) {
			Address nearest = null;
			for (Address a : known)
				if (nearest == null || Math.hypot(a.getLatitude() - lat, a.getLongitude() - lng) < Math.hypot(nearest.getLatitude() - lat,
						nearest.getLongitude() - lng))
					nearest = a;
			return nearest == null ? new ArrayList<>() : List.of(nearest);
		}
	}

	private static void place(double lat, double lng, String area, String city, String street) {
		Places.known.add(address(lat, lng, area, city, street));
	}

	static Address address(double lat, double lng, String area, String city, String street) {
		Address a = new Address(Locale.KOREA);
		a.setLatitude(lat);
		a.setLongitude(lng);
		a.setAdminArea(area);
		a.setLocality(city);
		a.setSubLocality("");
		a.setThoroughfare(street);
		return a;
	}

	static ViewGroup mapOf(LoveShareMapActivity map) {
		// the fragment's view holds the map's own
		return (ViewGroup) ((ViewGroup) ((com.google.android.gms.maps.SupportMapFragment) map.getSupportFragmentManager()
				.findFragmentById(R.id.mapview)).getView()).getChildAt(0);
	}

	/** Taps the info window of the marked point, which chooses it. */
	private Intent choose(Device device, LoveShareMapActivity map) {
		// Child 1 of the map's view is taken as the info window. It has children only once a
		// point's window is showing.
		ViewGroup info = (ViewGroup) mapOf(map).getChildAt(1);
		device.until(() -> info.getChildCount() > 0, 5000);
		info.performClick();
		device.step();
		assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
		return shadowOf(map).getResultIntent();
	}

	@Test
	public void aSearchedOrLongPressedPlaceReturnsItsAddressAndCoordinate() {
		Device device = new Device();
		Places.known.clear();
		place(37.5, 127.0, "Seoul", "Gangnam", "Teheran-ro");
		// a second place of the name: the first found is taken
		place(35.1, 129.0, "Busan", "Haeundae", "Teheran-gil");
		LoveShareMapActivity map = (LoveShareMapActivity) device.start(new Intent(device.app, LoveShareMapActivity.class).putExtra("location", ""));
		((EditText) map.findViewById(R.id.searchbar)).setText("Teheran");
		map.findViewById(R.id.search).performClick();
		Intent chosen = choose(device, map);
		assertEquals("37.5/127.0", chosen.getStringExtra("coordinate"));

		// the map opens on the city hall of Seoul
		place(37.566, 126.978, "Seoul", "Jung-gu", "Sejong-daero");
		LoveShareMapActivity again = (LoveShareMapActivity) device.start(new Intent(device.app, LoveShareMapActivity.class).putExtra("location", ""));
		// The map opens near city hall, so of the three places Sejong-daero is the nearest. The
		// expected coordinate 37.56647/126.977963 is the pressed point, not the place's
		// 37.566/126.978.
		mapOf(again).performLongClick();
		chosen = choose(device, again);
		assertEquals("Seoul Jung-gu  Sejong-daero", chosen.getStringExtra("address"));
		assertEquals("37.56647/126.977963", chosen.getStringExtra("coordinate"));

		// a search that finds nothing after a long press keeps no point
		LoveShareMapActivity last = (LoveShareMapActivity) device.start(new Intent(device.app, LoveShareMapActivity.class).putExtra("location", ""));
		mapOf(last).performLongClick();
		// Waits for the long-pressed point's window before the failing search, so a point exists
		// to be dropped.
		device.until(() -> ((ViewGroup) mapOf(last).getChildAt(1)).getChildCount() > 0, 5000);
		((EditText) last.findViewById(R.id.searchbar)).setText("Nowhere");
		last.findViewById(R.id.search).performClick();
		device.until(() -> last.getString(R.string.search_map_fail).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()), 5000);
	}
}
