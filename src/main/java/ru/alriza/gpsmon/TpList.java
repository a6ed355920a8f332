/*
 * Lists monitored items fetched from a server and lets the user open one on a map or download an
 * app update. onCreate shows the version code and a spinner, creates the list backing the adapter
 * and starts GetTpList. GetTpList requests records for this device's IMEI in the background and
 * parses them into maps with keys tpname, tpid and tptime. Rows are merged into the shared list on
 * the main thread and the adapter redraws; a tap passes the row's tpid to MapsActivity. onclickbtn
 * prepares the download folder and hands the update address to FileDownloadApp.
 */
package ru.alriza.gpsmon;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TpList extends Activity {

	ArrayList tpListarr;
	// ListView
	MyCustomAdapter mcAdapter;
	// List item
	Map<String, String> m;
	ProgressDialog pd;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tplist);

		// Stays 0 if the package lookup fails, so the label then shows 0.
		int versionCode = 0;
		try {
			versionCode = getPackageManager().getPackageInfo(
					getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}       
		TextView viewVerProg = findViewById(R.id.ProgVerText);
		viewVerProg.setText("Версия программы: " + versionCode);

		// start progress bar
		pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.show();

		// The adapter keeps this same list object, so rows added later appear once
		// notifyDataSetChanged runs.
		tpListarr = new ArrayList();

		//getting the TP list
			GetTpList();

		// lvPoint ListView
		ListView lvPoint = findViewById(R.id.listView);

		// Creating MyCustomAdapter object and setting it to lvPoint
		mcAdapter = new MyCustomAdapter(tpListarr);
		lvPoint.setAdapter(mcAdapter);

		// Setting OnItemClickListener to lvPoint
		lvPoint.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long id) {

				// Each row is a HashMap built in GetTpList; its tpid becomes the extra that
				// MapsActivity reads.
				m = (HashMap<String, String>) tpListarr.get(position);
				
				Intent mapIntent = new Intent(TpList.this, MapsActivity.class);
				mapIntent.putExtra("tpid", m.get("tpid"));
				TpList.this.startActivity(mapIntent);

			}
		});
	}

	// Getting TP list
	public void GetTpList() {
		
		new AsyncTask<Void, Void, String>() {

			// Filled on the worker thread and merged into tpListarr only in onPostExecute, so the
			// adapter's list changes on the main thread alone.
			ArrayList rows = new ArrayList();

			@Override
			protected void onPreExecute() {

			}

			@Override
			protected String doInBackground(Void... params) {
				String imeiCode = getimei();
				String  urlsite;
				urlsite ="http://updates.example/map/gettpv2.php?imei="+imeiCode;
				try {
			          URL url = new URL(urlsite);
			          URLConnection conn = url.openConnection();
			          // The IMEI goes both in the query string and in a device request header.
			          conn.addRequestProperty("device", imeiCode);
			          InputStreamReader rd = new InputStreamReader(conn.getInputStream());
			          StringBuilder allpage=new StringBuilder();
			          int n = 0;
			          char[] buffer = new char[40000];
			          // Reads until read returns -1, appending only positive counts from the
			          // 40000-char buffer.
			          while(n>=0){ 
			        	  n=rd.read(buffer, 0, buffer.length);
			        	  if (n>0) 
			          allpage.append(buffer, 0, n);
			          }
			          rd.close();

			          String tplist = allpage.toString();
			          if (tplist != "") {
			          String [] mas;
			          // Records are name;id;time separated by "/" and need exactly three fields.
			          // For "Pump;17;12:30/bad" the first becomes a row and "bad", with one field,
			          // is skipped.
			          mas = tplist.split("/");
	                    for(int i = 0; i < mas.length; i++){
	                       String [] fields=mas[i].split(";"); 
	                       if (fields.length == 3 ) {
			             m = new HashMap<String, String>();
			             m.put("tpname", fields[0]);
			             m.put("tpid", fields[1]);
			             m.put("tptime", fields[2]);
			             rows.add(m);	           
	                       }
			        }
			         }
			        }catch(IOException E) { return "Данные не получены"; }
				return null;
	    }

		@Override
		protected void onPostExecute(String msg) {
			pd.dismiss();
			// Runs on the main thread; notifyDataSetChanged below then redraws the list with the
			// new rows.
			tpListarr.addAll(rows);
			mcAdapter.notifyDataSetChanged();
			if (msg != null)
				Toast.makeText(TpList.this, msg, Toast.LENGTH_LONG).show();

		}

	}.execute(null, null, null);
	}
	
	// Download the app update
	 public void onclickbtn(View v) {
		    // Only the view with id R.id.button is handled; any other id falls through.
		    switch (v.getId()) {
		    case R.id.button:
			  // check dir exist and create if not exist
			  final File f1 = new File(Environment.getExternalStorageDirectory().toString() + "/appFile");
			  if(!f1.exists()){
				  f1.mkdirs();
			  }
			  // The download starts only when external storage is mounted; otherwise a toast
			  // reports the card as unavailable.
			  if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				  new FileDownloadApp(Constants.SERVER_URL_GETAPP, this);
			  } else
				    Toast.makeText(this, "SD-карта не доступна!", Toast.LENGTH_LONG).show();
			  
			  break;
			}
	  }

	// MyCustomAdapter class
	class MyCustomAdapter extends BaseAdapter {

		// List items
		ArrayList<Map<String, Object>> objects;

		// Layout Inflater
		private LayoutInflater mInflater;

		// Constructor
		MyCustomAdapter(ArrayList<Map<String, Object>> nomenList) {
			// Keeps the caller's list itself, so additions to tpListarr show through.
			objects = nomenList;

			// Cache the LayoutInflate to avoid asking for a new one each time.
			mInflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {

			return objects.size();
		}

		@Override
		public Object getItem(int position) {

			return objects.get(position);
		}

		@Override
		public long getItemId(int position) {

			// Row ids are simply positions.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			View view;

			// A row view is inflated only when none is offered for reuse; its TextViews are cached
			// in a ViewHolder on the tag so reused views skip findViewById.
			if (convertView == null) {
				view = mInflater.inflate(R.layout.itempoint, parent, false);
				vh = new ViewHolder();

				vh.tvIPpoint = view.findViewById(R.id.tvIPpoint);
				vh.tvIPpointowner = view
						.findViewById(R.id.tvIPpointowner);
				vh.texttime = view.findViewById(R.id.texttime);

				view.setTag(vh);
			} else {
				view = convertView;
				vh = (ViewHolder) view.getTag();
			}

			// Getting List items as Map
			Map<String, Object> item = objects.get(position);
			// Setting tvIPpoint
			vh.tvIPpoint.setText(item.get("tpname").toString());
			// Every row built by GetTpList holds all three keys, so these lookups find a value to
			// print.
			vh.tvIPpointowner.setText(item.get("tpid").toString());
			vh.texttime.setText(item.get("tptime").toString());

			// Returning View
			return view;
		}

		// ViewHolder Class
		class ViewHolder {
			protected TextView tvIPpoint;
			protected TextView tvIPpointowner;
			protected TextView texttime;
		}
	}
	
	// get device IMEI
	private String getimei() {
		// Called from the worker thread in GetTpList; the result goes into both the URL and the
		// header.
		TelephonyManager mngr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return mngr.getDeviceId();
	}

}
