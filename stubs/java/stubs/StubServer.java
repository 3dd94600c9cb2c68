/*
 * Stub server: stands in on 127.0.0.1 for the outside services the app calls and that can't be had
 * here: ip-api.com over http (port 80); api.openweathermap.org, maps.googleapis.com and
 * api.darksky.net over https (port 443, with the self-signed certificate in stubs/stub.p12).
 * stubs/hosts points those names at this machine. It answers from the cities in stubs/cities.tsv:
 * the IP lookup with the city that holds the caller's address, the reverse lookup and the geocoding
 * with the city nearest the coordinates, and the forecast computed from the coordinates and the time.
 */
package stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
    private static final String[] ICONS = {"clear", "partly-cloudy", "cloudy", "rain", "snow", "fog", "wind", "sleet"};
    private static boolean started;
    private final List<String[]> cities = new ArrayList<>();

    /**
     * Starts the server once; its threads end with the JVM. Under Robolectric, call it from a test
     * method, not @BeforeClass: its TLS must come from the security providers Robolectric installs.
     */
    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        StubServer stub = new StubServer();
        for (String line : Files.readAllLines(Paths.get("stubs/cities.tsv"))) {
            if (!line.startsWith("#")) {
                stub.cities.add(line.split("\t", -1));
            }
        }
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/", stub::handle);
        http.start();
        char[] password = "stubpass".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/stub.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", stub::handle);
        https.start();
        started = true;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
        }
        Object answer = null;
        if (path.equals("/json")) {
            answer = ipLocation(exchange.getRemoteAddress().getAddress().getHostAddress());
        } else if (path.equals("/data/2.5/weather")) {
            String[] city = nearest(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lon")));
            // Only coord, id, name and cod, with no API key checked. The real current-weather
            // endpoint also returns main, weather, wind and more, and answers 401 without a valid
            // key.
            answer = map("coord", map("lon", Double.parseDouble(city[3]), "lat", Double.parseDouble(city[2])),
                    "id", Integer.parseInt(city[1]), "name", city[0], "cod", 200);
        } else if (path.equals("/maps/api/geocode/json")) {
            String[] latLng = query.get("latlng").split(",");
            answer = geocode(nearest(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1])));
        } else if (path.startsWith("/forecast/")) {
            // Only the last path segment is read, so the key segment goes unchecked and a third,
            // time field is dropped. Query parameters such as units and exclude are ignored, so
            // units are always si, whereas Dark Sky defaults to us units.
            String[] latLon = path.substring(path.lastIndexOf('/') + 1).split(",");
            answer = forecast(Double.parseDouble(latLon[0]), Double.parseDouble(latLon[1]));
        }
        byte[] body = new Gson().toJson(answer == null ? map("error", "not found") : answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Map<String, Object> ipLocation(String address) {
        for (String[] city : cities) {
            if (Arrays.asList(city[5].split(",")).contains(address)) {
                // A successful lookup gives only status, city, lat, lon and query. The real IP
                // lookup also returns country, region, timezone and more.
                return map("status", "success", "city", city[0], "lat", Double.parseDouble(city[2]),
                        "lon", Double.parseDouble(city[3]), "query", address);
            }
        }
        return map("status", "fail", "message", "reserved range", "query", address);
    }

    private String[] nearest(double latitude, double longitude) {
        String[] best = null;
        double bestDistance = Double.MAX_VALUE;
        for (String[] city : cities) {
            double distance = Math.pow(Double.parseDouble(city[2]) - latitude, 2)
                    + Math.pow(Double.parseDouble(city[3]) - longitude, 2);
            if (distance < bestDistance) {
                best = city;
                bestDistance = distance;
            }
        }
        return best;
    }

    private Map<String, Object> geocode(String[] city) {
        List<Object> components = new ArrayList<>();
        for (String part : city[4].split("\\|")) {
            components.add(map("long_name", part, "short_name", part));
        }
        // Each component has only long and short names. The geocoding service also gives each
        // component a types list, and each result a geometry and a place_id.
        return map("results", List.of(map("address_components", components,
                "formatted_address", city[4].replace('|', ' '))), "status", "OK");
    }

    /**
     * A forecast in the layout the app reads, in si units: warmer towards the equator and in the
     * afternoon, the sky picked from the place and the day. Out-of-range coordinates are refused,
     * as the real service refuses them. Null for those.
     */
    private Map<String, Object> forecast(double latitude, double longitude) {
        if (Math.abs(latitude) > 90 || Math.abs(longitude) > 180) {
            return null;
        }
        long now = System.currentTimeMillis() / 1000;
        List<Object> hourly = new ArrayList<>();
        for (long hour = 0; hour < 24; hour++) {
            long time = now / 3600 * 3600 + hour * 3600;
            hourly.add(map("time", time, "temperature", temperature(latitude, longitude, time),
                    "icon", icon(latitude, longitude, time)));
        }
        List<Object> daily = new ArrayList<>();
        for (long day = 0; day < 8; day++) {
            long midnight = (now / 86400 + day) * 86400;
            long noon = midnight + 43200 - (long) (longitude * 240);
            daily.add(map("time", midnight, "sunriseTime", noon - 21600, "sunsetTime", noon + 21600,
                    "temperatureMin", temperature(latitude, longitude, noon - 43200),
                    "temperatureMax", temperature(latitude, longitude, noon + 10800),
                    "icon", icon(latitude, longitude, noon)));
        }
        double temperature = temperature(latitude, longitude, now);
        double windSpeed = Math.round(10 + 10 * Math.sin(latitude + longitude)) / 4.0;
        String icon = icon(latitude, longitude, now);
        return map("latitude", latitude, "longitude", longitude,
                "currently", map("time", now, "summary", icon.replace('-', ' '), "icon", icon,
                        "temperature", temperature, "apparentTemperature", Math.round((temperature - windSpeed / 3) * 10) / 10.0,
                        "humidity", Math.round(60 + 30 * Math.cos(latitude)) / 100.0, "pressure", 1013.2,
                        "windSpeed", windSpeed, "visibility", 10.0),
                "hourly", map("data", hourly), "daily", map("data", daily));
    }

    private static double solarHour(double longitude, long time) {
        return ((time / 3600.0 + longitude / 15) % 24 + 24) % 24;
    }

    private static double temperature(double latitude, double longitude, long time) {
        double daily = 6 * Math.sin((solarHour(longitude, time) - 9) * Math.PI / 12) + 3 * Math.sin(time / 86400 * 1.3);
        return Math.round((28 - 0.45 * Math.abs(latitude) + daily) * 10) / 10.0;
    }

    private static String icon(double latitude, double longitude, long time) {
        String sky = ICONS[(int) ((Math.abs(Math.round(latitude * 7 + longitude * 3)) + time / 86400) % ICONS.length)];
        boolean day = solarHour(longitude, time) >= 6 && solarHour(longitude, time) < 18;
        return sky.equals("clear") || sky.equals("partly-cloudy") ? sky + (day ? "-day" : "-night") : sky;
    }

    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }
}
