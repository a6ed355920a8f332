/*
 * Before each test the fixture writes FIXES and APK to a temporary folder and runs the server in
 * stubs/server on them as a separate JVM. The tests then drive TpList and MapsActivity under
 * Robolectric and check what the app shows and starts. Replies reach the main thread only when the
 * paused looper is idled, so every wait goes through waitFor. launch, row and route are static so
 * Start can reuse them.
 */
package ru.alriza.gpsmon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

// The app's jobs against the server stand-in in stubs/server, started for each test with its own data.
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

	/**
	 * Fields are imei;tpid;tpname;time;lat;lon: device 111 has tpid 7 twice (08:00, then 08:20)
	 * and tpid 9 once, and tpid 5 belongs only to device 222.
	 */
	static final String FIXES = "111;7;Иванов;08:00;56.30;43.90\n"
			+ "111;9;Петров;09:00;56.10;44.00\n"
			+ "222;5;Сидоров;10:00;55.00;37.00\n"
			+ "111;7;Иванов;08:20;56.32;43.99\n";
	static final byte[] APK = { 'P', 'K', 3, 4, 1, 2, 3 };

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	Process server;

	@Before
	public void startServer() throws Exception {
		File fixes = tmp.newFile("fixes.txt"), apk = tmp.newFile("app.apk");
		Files.write(fixes.toPath(), FIXES.getBytes(StandardCharsets.UTF_8));
		Files.write(apk.toPath(), APK);
		// Runs the server file in source-file mode with the JDK running the tests; inheritIO puts
		// its output and errors in the test log.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/server/GpsMonServer.java", fixes.getPath(), apk.getPath()).inheritIO().start();
		// The server binds its ports some time after the process starts, so the test connects to
		// each port until it accepts.
		for (int port : new int[] { 8080, 4343 })
			waitFor(() -> {
				try (Socket s = new Socket("127.0.0.1", port)) {
					return true;
				} catch (Exception e) {
					return false;
				}
			});
	}

	@After
	public void stopServer() throws Exception {
		server.destroy();
		// Waiting for the exit frees 8080 and 4343 before the next test's server binds them.
		server.waitFor();
	}

	/**
	 * Up to 1000 checks with 20 ms sleeps, about 20 seconds in all, idling the main looper each
	 * round so queued results are delivered; the final check fails the test if the condition still
	 * does not hold.
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	static TpList launch(String imei) throws InterruptedException {
		// The device ID picks the rows: 111 yields two, 333 none.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setDeviceId(imei);
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("ru.alriza.gpsmon");
		TpList list = Robolectric.buildActivity(TpList.class, intent).setup().get();
		waitFor(() -> !list.pd.isShowing());
		return list;
	}

	/**
	 * Joins child i's three text views with ';', e.g. "…;7;08:20"; children exist only after
	 * populateItems, so callers run that first.
	 */
	static String row(ListView listView, int i) {
		return ((TextView) listView.getChildAt(i).findViewById(R.id.tvIPpoint)).getText() + ";"
				+ ((TextView) listView.getChildAt(i).findViewById(R.id.tvIPpointowner)).getText() + ";"
				+ ((TextView) listView.getChildAt(i).findViewById(R.id.texttime)).getText();
	}

	static MapsActivity route(Intent intent) throws InterruptedException {
		MapsActivity maps = Robolectric.buildActivity(MapsActivity.class, intent).setup().get();
		waitFor(() -> !maps.pd.isShowing());
		// One more idle runs main-thread work still queued when pd stopped showing, before the
		// caller reads the map.
		shadowOf(Looper.getMainLooper()).idle();
		return maps;
	}

	@Test
	public void listsTheDevicesReps() throws Exception {
		TpList list = launch("111");
		assertEquals("Версия программы: 1", ((TextView) list.findViewById(R.id.ProgVerText)).getText().toString());
		assertEquals("Обновить", ((Button) list.findViewById(R.id.button)).getText().toString());
		ListView listView = list.findViewById(R.id.listView);
		// Robolectric does not lay out the ListView by itself; this creates the child views row
		// reads.
		shadowOf(listView).populateItems();
		assertEquals(2, listView.getChildCount());
		assertEquals("Иванов;7;08:20", row(listView, 0));
		assertEquals("Петров;9;09:00", row(listView, 1));
	}

	@Test
	public void listRowsChangeOnlyWhenTheListIsTold() throws Exception {
		List<Runnable> loads = new ArrayList<Runnable>();
		// AsyncTasks are queued instead of run, so the test decides when and on which thread the
		// load happens.
		ShadowPausedAsyncTask.overrideExecutor(loads::add);
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setDeviceId("111");
		TpList list = Robolectric.buildActivity(TpList.class).setup().get();
		Thread load = new Thread(loads.get(0));
		load.start();
		load.join();
		ListView listView = list.findViewById(R.id.listView);
		// ListView caches its item count until its adapter reports a change, so the counts differ
		// if the background thread altered the adapter's data directly.
		assertEquals(listView.getCount(), listView.getAdapter().getCount());
		shadowOf(Looper.getMainLooper()).idle();
		// Only idling delivers the load's result, after which both tpids of device 111 are listed.
		assertEquals(2, listView.getCount());
	}

	@Test
	public void drawsTheTappedRepsRoute() throws Exception {
		TpList list = launch("111");
		ListView listView = list.findViewById(R.id.listView);
		shadowOf(listView).populateItems();
		shadowOf(listView).performItemClick(0);
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals("7", intent.getStringExtra("tpid"));

		MapsActivity maps = route(intent);
		GoogleMap map = ((SupportMapFragment) maps.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		// Points keep file order: 56.30 from the 08:00 fix first, 43.99 from the 08:20 fix last.
		List<LatLng> points = map.getPolylines().get(0).getPoints();
		assertEquals(2, points.size());
		assertEquals(56.30, points.get(0).latitude, 1e-9);
		assertEquals(43.99, points.get(1).longitude, 1e-9);
		// One marker on the latest fix, 08:20 at 56.32, with the camera centred there.
		assertEquals(1, map.getMarkers().size());
		assertEquals("08:20", map.getMarkers().get(0).getTitle());
		assertEquals(56.32, map.getMarkers().get(0).getPosition().latitude, 1e-9);
		assertEquals(56.32, map.getCameraPosition().target.latitude, 1e-9);
		assertEquals(13, map.getCameraPosition().zoom, 0);
	}

	@Test
	public void downloadsAndOpensTheUpdate() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		TpList list = launch("111");
		list.findViewById(R.id.button).performClick();
		// The download runs off the main thread; peek leaves the intent for getNextStartedActivity
		// to take.
		waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
		Intent installer = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		File apk = new File(Environment.getExternalStorageDirectory(), "appFile/GPS.apk");
		assertEquals(Uri.fromFile(apk), installer.getData());
		assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
	}

	@Test
	public void deviceWithNoRepsGetsAnEmptyList() throws Exception {
		TpList list = launch("333");
		assertEquals(0, ((ListView) list.findViewById(R.id.listView)).getAdapter().getCount());
	}

	@Test
	public void repWithNoFixesClosesTheMap() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setDeviceId("111");
		// tpid 5 has fixes only under device 222, so the route reply for device 111 is an empty
		// body.
		MapsActivity maps = route(new Intent(RuntimeEnvironment.getApplication(), MapsActivity.class).putExtra("tpid", "5"));
		assertEquals("Данные не получены", ShadowToast.getTextOfLatestToast());
		assertTrue(maps.isFinishing());
	}

	@Test
	public void updateNeedsMountedStorage() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		TpList list = launch("111");
		list.findViewById(R.id.button).performClick();
		assertEquals("SD-карта не доступна!", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(list).getNextStartedActivity());
	}

	@Test
	public void updateFailsWithTheServerDown() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		TpList list = launch("111");
		// The list has loaded already, so only the update meets the stopped server.
		stopServer();
		list.findViewById(R.id.button).performClick();
		waitFor(() -> "Ошибка загрузки".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(list).getNextStartedActivity());
	}
}
