/*
 * Stand-in for the weather service that WeatherClient calls, for runs and tests on this machine. It
 * is not that service: a small HTTPS server answering WeatherClient's two calls from two data files
 * beside it, weather-places.tsv and weather-conditions.tsv.
 *
 *   java stubs/WeatherService.java KEYSTORE PASSWORD [PORT] [DATA_FOLDER]
 *
 * KEYSTORE is the PKCS12 key pair that the build makes (target/stubs/weather.p12); the client
 * reaches this server through a hosts file that points the service's names at 127.0.0.1.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Loads the rows of both data files once at start. Search matches place names from them by prefix,
 * and forecast copies temperature and weather code from the nearest conditions row, computing only
 * is_day from the clock. Any missing parameter gets the same fixed 400 reply.
 */
public final class WeatherService {
    static final Locale RUSSIAN = Locale.forLanguageTag("ru");
    static List<String[]> places, conditions;

    public static void main(String[] args) throws Exception {
        char[] password = args[1].toCharArray();
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 443;
        Path data = Path.of(args.length > 3 ? args[3] : "stubs");
        places = rows(data.resolve("weather-places.tsv"));
        conditions = rows(data.resolve("weather-conditions.tsv"));
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream(args[0])) { keys.load(input, password); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/v1/search", exchange -> answer(exchange, search(query(exchange))));
        server.createContext("/v1/forecast", exchange -> answer(exchange, forecast(query(exchange))));
        server.start();
        System.out.println("Weather stand-in listening on 127.0.0.1:" + port);
    }

    static List<String[]> rows(Path file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(file)) if (!line.startsWith("#") && !line.isBlank()) rows.add(line.split("\t"));
        return rows;
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> values = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) for (String pair : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    /** Places whose name starts with the query, ignoring case, at most count; none leaves out "results". */
    static String search(Map<String, String> query) {
        // Only name and count are read from the query; any other parameter changes nothing here.
        String name = query.getOrDefault("name", "").trim().toLowerCase(RUSSIAN);
        if (name.isEmpty()) return null;
        int count = Integer.parseInt(query.getOrDefault("count", "10"));
        List<String> found = new ArrayList<>();
        for (String[] place : places) {
            if (found.size() >= count || !place[0].toLowerCase(RUSSIAN).startsWith(name)) continue;
            found.add("{\"name\":\"%s\",\"admin1\":\"%s\",\"country\":\"%s\",\"latitude\":%s,\"longitude\":%s}"
                    .formatted(place[0], place[1], place[2], place[3], place[4]));
        }
        return found.isEmpty() ? "{\"generationtime_ms\":0.1}"
                : "{\"results\":[" + String.join(",", found) + "],\"generationtime_ms\":0.1}";
    }

    /** The conditions of the nearest listed place, is_day from the sun's height there now. */
    static String forecast(Map<String, String> query) {
        if (!query.containsKey("latitude") || !query.containsKey("longitude")) return null;
        double latitude = Double.parseDouble(query.get("latitude")), longitude = Double.parseDouble(query.get("longitude"));
        String[] nearest = null;
        double best = Double.MAX_VALUE;
        for (String[] row : conditions) {
            double distance = Math.pow(Double.parseDouble(row[0]) - latitude, 2)
                    + Math.pow((Double.parseDouble(row[1]) - longitude) * Math.cos(Math.toRadians(latitude)), 2);
            if (distance < best) { best = distance; nearest = row; }
        }
        Instant now = Instant.now();
        int day = sunElevation(latitude, longitude, now.toEpochMilli()) > -0.833 ? 1 : 0;
        // The reply always has this fixed shape, with the time taken as now and cut to minutes,
        // whatever fields the call asks for.
        return ("{\"latitude\":%s,\"longitude\":%s,\"current\":{\"time\":\"%s\",\"interval\":900,"
                + "\"temperature_2m\":%s,\"weather_code\":%s,\"is_day\":%d}}")
                .formatted(latitude, longitude, now.toString().substring(0, 16), nearest[2], nearest[3], day);
    }

    /** The sun's height above the horizon in degrees, from its ecliptic position at that time. */
    static double sunElevation(double latitude, double longitude, long millis) {
        double days = millis / 86_400_000.0 + 2_440_587.5 - 2_451_545.0;
        double meanLongitude = 280.460 + 0.9856474 * days;
        double anomaly = Math.toRadians(357.528 + 0.9856003 * days);
        double ecliptic = Math.toRadians(meanLongitude + 1.915 * Math.sin(anomaly) + 0.020 * Math.sin(2 * anomaly));
        double obliquity = Math.toRadians(23.439 - 0.0000004 * days);
        double rightAscension = Math.atan2(Math.cos(obliquity) * Math.sin(ecliptic), Math.cos(ecliptic));
        double declination = Math.asin(Math.sin(obliquity) * Math.sin(ecliptic));
        double siderealTime = Math.toRadians(280.46061837 + 360.98564736629 * days + longitude);
        double hourAngle = siderealTime - rightAscension, phi = Math.toRadians(latitude);
        return Math.toDegrees(Math.asin(Math.sin(phi) * Math.sin(declination)
                + Math.cos(phi) * Math.cos(declination) * Math.cos(hourAngle)));
    }

    static void answer(HttpExchange exchange, String body) throws IOException {
        // Every failure gets this one reply, whichever parameter is missing.
        int status = body == null ? 400 : 200;
        byte[] bytes = (body == null ? "{\"error\":true,\"reason\":\"Missing parameter\"}" : body)
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(bytes); }
    }
}
