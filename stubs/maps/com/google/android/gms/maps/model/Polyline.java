// Stand-in for Google Play services' Polyline: a line put on the map, with its width and colour.
package com.google.android.gms.maps.model;

import java.util.List;

public class Polyline {

	private final List<LatLng> points;
	private float width;
	private int color;

	public Polyline(List<LatLng> points) {
		this.points = points;
	}

	public void setWidth(float width) {
		this.width = width;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public List<LatLng> getPoints() {
		return points;
	}

	public float getWidth() {
		return width;
	}

	public int getColor() {
		return color;
	}
}
