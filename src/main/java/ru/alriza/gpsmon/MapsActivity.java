/*
 * Shows on a map the route of the item whose tpid arrives in the launching intent. onCreate shows
 * a spinner, wipes any stored route, starts GetCor and then sets the layout. GetCor downloads the
 * route text in the background and stores it under KEY_Road. Its onPostExecute reads that back
 * into road2 and either closes the activity or calls setUpMapIfNeeded. setUpMap then parses road2
 * into a polyline, one marker and a camera position, and SharedPreferences is the only channel
 * between download and drawing.
 */
package ru.alriza.gpsmon;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class MapsActivity extends FragmentActivity {

	// Use GoogleMap
	private GoogleMap mMap;

	ProgressDialog pd;
	
	// SharedPreferences Options
	private static final int PREF_MODE = Context.MODE_PRIVATE;
	private static final String KEY_Road = "keyroad";
	
	String road;
	String road2;
	String tpid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = this.getIntent(); 
		// Kept only in this local, which hides the field tpid; GetCor captures it for the request
		// URL.
		String tpid = intent.getStringExtra("tpid"); 
		
		//start progress bar
		pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.show();
		
		//clear the key
		road = null;
		SharedPreferences prefs = getSharedPreferences(KEY_Road, PREF_MODE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(KEY_Road, road);
		editor.commit();
		
		// The task's onPostExecute is posted to this same main thread, so it cannot run before
		// onCreate returns and setContentView below has created the map fragment.
		GetCor(tpid);
		
		setContentView(R.layout.activity_maps);
		
	}

	@Override
	protected void onResume() {
	    super.onResume();
	}

	/*
	 * Check if GoogleMap is already set up If not, creating GoogleMap
	 */
	private void setUpMapIfNeeded() {
		// Check if GoogleMap is already set up

		if (mMap == null) {
			// getMap can return null while the map isn't ready; mMap then stays null so a later
			// call retries, while a non-null mMap makes further calls do nothing.
			mMap = ((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map)).getMap();
			if (mMap != null) {
				// GoogleMap is set up. So go ahead.
				setUpMap();
			}
		}
	}

	/*
	 * Create Marker and Move the camera
	 */

	private void setUpMap() {

		SharedPreferences prefs = getSharedPreferences(KEY_Road, PREF_MODE);
		// Only checked for emptiness; the points come from road2, which onPostExecute loaded from
		// this same key.
		String road = prefs.getString(KEY_Road, "");
		
		if (!road.isEmpty()) {
			
            //giving draws to maps
            PolylineOptions rectOptions = new PolylineOptions();

            LatLng cameraTarget = new LatLng(56, 43);
            String [] mas;
            // Records are separated by "/" and fields by ";"; split drops trailing empty strings,
            // so a closing "/" adds no record.
            mas = road2.split("/");

            for(int i = 0; i < mas.length; i++){
               String [] cor=mas[i].split(";"); 
               // A cor record is cor;lat;lng;title. For
               // "cor;56.1;43.9;A/cor;56.2;44.0;B/bou;1;2;3;4" mas has 3 entries, both points join
               // the line, and the one at i = 1 (length minus 2) gets the marker titled B and the
               // camera.
               if (cor[0].equals("cor")) {
               // A non-numeric field makes parseDouble throw NumberFormatException, which nothing
               // here catches.
               LatLng point = new LatLng(Double.parseDouble(cor[1]),Double.parseDouble(cor[2]));
               rectOptions.add(point);
               if (i == mas.length-2) {
            	   MarkerOptions mOpt = new MarkerOptions().position(point).title(cor[3]);
            	   mMap.addMarker(mOpt);
            	   
            	   cameraTarget = point;
               }
               }
               if (cor[0].equals("bou")) {
                   LatLng LatLngNE = new LatLng(Double.parseDouble(cor[1]),Double.parseDouble(cor[2]));
                   LatLng LatLngSE = new LatLng(Double.parseDouble(cor[3]),Double.parseDouble(cor[4]));
            } 
            }

            CameraPosition cameraPosition = new CameraPosition.Builder().target(
                    cameraTarget).zoom(13).build();

            mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            // Polylines are useful for marking paths and routes on the map.
            Polyline rectPolyline = mMap.addPolyline(rectOptions);

            rectPolyline.setWidth(2);
            // ARGB value: alpha 0xF0, blue 0xFF, no red or green; width is in pixels.
            rectPolyline.setColor(0xF00000FF);
		}

	}
	
	// Getting route coordinates
		public void GetCor(String tpid) {
			
			// The execute arguments are unused; tpid is captured from the method argument.
			new AsyncTask<String, Void, String>() {
				@Override
				protected String doInBackground(String... params) {
					 // Do your background processing here
					String imeiCode = getimei();
					String urlsite;
					urlsite = "http://updates.example/map/getcor.php?tp="+tpid+"&imei="+imeiCode;
					try {
				          URL url = new URL(urlsite);
				          URLConnection conn = url.openConnection();
				          InputStreamReader rd = new InputStreamReader(conn.getInputStream());
				          StringBuilder allpage=new StringBuilder();
				          int n = 0;
				          char[] buffer = new char[40000];
				          // n starts at 0 only to enter the loop; read returns -1 at end of stream
				          // and only positive counts are appended.
				          while(n>=0){ 
				        	  n=rd.read(buffer, 0, buffer.length);
				        	  if (n>0) 
				          allpage.append(buffer, 0, n);
				          }
				          rd.close();
				          String road = allpage.toString();
				          if (road != "") {
				          // commit finishes before doInBackground returns, so onPostExecute reads
				          // the new value.
				          SharedPreferences prefs = getSharedPreferences(KEY_Road, PREF_MODE);
							SharedPreferences.Editor editor = prefs.edit();
							editor.putString(KEY_Road, road);
							editor.commit();	
				          }
				          
				        }catch(IOException E) { }
					return null;
		    }

			@Override
			protected void onPostExecute(String msg) {
				pd.dismiss();

				SharedPreferences prefs = getSharedPreferences(KEY_Road, PREF_MODE);
				road2 = prefs.getString(KEY_Road, "");
				// Anything under 4 characters, for example "ok", counts as no data: a toast is
				// shown and the activity closes.
				if (road2.isEmpty() || road2.length()<4) {
					Toast toast = Toast.makeText(getApplicationContext(),
							"Данные не получены", Toast.LENGTH_SHORT);
					toast.show();
					MapsActivity.this.finish();
				} else
					setUpMapIfNeeded();
			}

		}.execute(null, null, null);
	}
		
		
		
		
		
		// Get device IMEI
		private String getimei() {
			TelephonyManager mngr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			// getDeviceId needs the READ_PHONE_STATE permission; this value goes into the request
			// URL.
			return mngr.getDeviceId();
		}

}
