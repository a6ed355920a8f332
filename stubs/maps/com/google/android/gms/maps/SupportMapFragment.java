// Stand-in for Google Play services' map fragment: it draws no map, its view is one solid colour,
// and its GoogleMap only keeps what the app puts on it.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

	private final GoogleMap map = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = new View(getActivity());
		view.setBackgroundColor(0xFFB5D3A0);
		return view;
	}

	/**
	 * Never null here; Google's deprecated getMap can return null.
	 */
	public GoogleMap getMap() {
		return map;
	}
}
