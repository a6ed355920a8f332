// Stand-in for the GpsMon server: serves the reps list, a rep's route and the app's update
// from the data it is given. Run it from the project's root:
//	java stubs/server/GpsMonServer.java FIXES APK
// FIXES is a UTF-8 text file, one GPS fix a line: imei;tpid;tpname;time;lat;lon.
// APK is the file served as the update.
// Plain HTTP on 127.0.0.1:8080; HTTPS on 127.0.0.1:4343 with the key in stubs/server/updates.p12.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GpsMonServer {

	static final List<String[]> fixes = new ArrayList<String[]>();

	public static void main(String[] args) throws Exception {
		for (String line : Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8)) {
			String[] fix = line.split(";");
			if (fix.length == 6)
				fixes.add(fix);
		}
		byte[] apk = Files.readAllBytes(Paths.get(args[1]));

		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
		http.createContext("/map/gettpv2.php", ex -> reply(ex, tpList(query(ex).get("imei"))));
		http.createContext("/map/getcor.php", ex -> {
			Map<String, String> q = query(ex);
			reply(ex, route(q.get("tp"), q.get("imei")));
		});
		http.start();

		char[] password = "gpsmon".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("stubs/server/updates.p12")) {
			keys.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 4343), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/GpsMon.apk", ex -> reply(ex, apk));
		https.start();
	}

	// one record a rep of the device, in the order first seen, with the time of its last fix
	static String tpList(String imei) {
		Map<String, String[]> last = new LinkedHashMap<String, String[]>();
		for (String[] fix : fixes)
			if (fix[0].equals(imei))
				last.put(fix[1], fix);
		StringBuilder out = new StringBuilder();
		for (String[] fix : last.values())
			out.append(fix[2]).append(';').append(fix[1]).append(';').append(fix[3]).append('/');
		return out.toString();
	}

	// the rep's fixes for the device in file order, then their bounds
	static String route(String tp, String imei) {
		StringBuilder out = new StringBuilder();
		double maxLat = -90, maxLon = -180, minLat = 90, minLon = 180;
		for (String[] fix : fixes) {
			if (!fix[0].equals(imei) || !fix[1].equals(tp))
				continue;
			double lat = Double.parseDouble(fix[4]), lon = Double.parseDouble(fix[5]);
			maxLat = Math.max(maxLat, lat);
			maxLon = Math.max(maxLon, lon);
			minLat = Math.min(minLat, lat);
			minLon = Math.min(minLon, lon);
			out.append("cor;").append(fix[4]).append(';').append(fix[5]).append(';').append(fix[3]).append('/');
		}
		if (out.length() > 0)
			out.append("bou;" + maxLat + ";" + maxLon + ";" + minLat + ";" + minLon);
		return out.toString();
	}

	static Map<String, String> query(HttpExchange ex) {
		Map<String, String> q = new HashMap<String, String>();
		String raw = ex.getRequestURI().getRawQuery();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return q;
	}

	static void reply(HttpExchange ex, String body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		reply(ex, body.getBytes(StandardCharsets.UTF_8));
	}

	static void reply(HttpExchange ex, byte[] body) throws IOException {
		ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
