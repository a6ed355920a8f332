/*
 * Holds the HTTPS address from which the update package is downloaded.
 */
package ru.alriza.gpsmon;

public class Constants {
	public static final String SERVER_URL_GETAPP = "https://updates.example:4343/GpsMon.apk";
}
