/*
 * Repeats JobsTest's steps once for a device ID given on the command line and prints what the app
 * shows instead of asserting it. No server is started here, so one must already listen on 8080 and
 * 4343.
 */
package ru.alriza.gpsmon;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

// Starts the app under Robolectric against a server stand-in that is already running, and prints what it shows:
//	mvn test -Dtest=Start -Dimei=IMEI [-Dtap=ROW] [-Dupdate]
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		TpList list = JobsTest.launch(System.getProperty("imei"));
		System.out.println(((TextView) list.findViewById(R.id.ProgVerText)).getText());
		ListView listView = list.findViewById(R.id.listView);
		shadowOf(listView).populateItems();
		for (int i = 0; i < listView.getChildCount(); i++)
			System.out.println(i + ": " + JobsTest.row(listView, i));
		if (ShadowToast.getTextOfLatestToast() != null)
			System.out.println(ShadowToast.getTextOfLatestToast());

		if (System.getProperty("tap") != null) {
			// tap is a row index; parseInt throws on anything else.
			shadowOf(listView).performItemClick(Integer.parseInt(System.getProperty("tap")));
			MapsActivity maps = JobsTest.route(shadowOf(list).getNextStartedActivity());
			// As in repWithNoFixesClosesTheMap, a tpid without fixes finishes the map and the
			// toast is printed.
			if (maps.isFinishing())
				System.out.println(ShadowToast.getTextOfLatestToast());
			else {
				GoogleMap map = ((SupportMapFragment) maps.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
				// Assumes at least one polyline and one marker.
				for (LatLng point : map.getPolylines().get(0).getPoints())
					System.out.println("route: " + point.latitude + ", " + point.longitude);
				System.out.println("marker: " + map.getMarkers().get(0).getTitle() + ", camera zoom "
						+ map.getCameraPosition().zoom);
			}
		}

		if (System.getProperty("update") != null) {
			// Cleared so the wait ends on the first toast after the click, not one left from
			// earlier; no toast within about 20 seconds fails the run.
			ShadowToast.reset();
			list.findViewById(R.id.button).performClick();
			JobsTest.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
			Intent installer = shadowOf(list).getNextStartedActivity();
			System.out.println(ShadowToast.getTextOfLatestToast() + (installer == null ? "" : ", installer: " + installer
					+ ", " + new File(Environment.getExternalStorageDirectory(), "appFile/GPS.apk").length() + " bytes"));
		}
	}
}
