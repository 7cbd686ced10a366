/*
 * Talks to the Open-Meteo geocoding and forecast services over HTTPS. search turns a place name
 * into up to five Place results, and fetch turns a Place's coordinates into a Forecast of current
 * conditions. Both go through get, which requires an HTTP 200 response, caps the body size and
 * parses the body as JSON. Place and Forecast also convert to and from JSONObject, and Forecast
 * maps its weather code to a Russian label and to a Glyph icon name.
 */
package tv.alvira.home;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class WeatherClient {
    private static final String SEARCH =
            "https://geocoding-api.open-meteo.com/v1/search";
    private static final String FORECAST =
            "https://api.open-meteo.com/v1/forecast";

    List<Place> search(String query) throws IOException, JSONException {
        // Form-encodes the query as UTF-8, so spaces become plus signs; the service is asked for
        // at most five results, named in Russian.
        String encoded = URLEncoder.encode(query, "UTF-8");
        JSONObject json = get(SEARCH + "?name=" + encoded + "&count=5&language=ru");
        JSONArray results = json.optJSONArray("results");
        ArrayList<Place> places = new ArrayList<>();
        // A reply without results gives an empty list, and entries that Place.from rejects are
        // skipped.
        if (results == null) return places;
        for (int i = 0; i < results.length(); i++) {
            Place place = Place.from(results.optJSONObject(i));
            if (place != null) places.add(place);
        }
        return places;
    }

    Forecast fetch(Place place) throws IOException, JSONException {
        String query = "?latitude=" + place.lat
                + "&longitude=" + place.lon
                + "&current=temperature_2m,weather_code,is_day";
        JSONObject current = get(FORECAST + query).getJSONObject("current");
        double value = current.getDouble("temperature_2m");
        // A NaN or infinite temperature is rejected; Math.round then rounds half up, so 21.5
        // becomes 22 and -2.5 becomes -2.
        if (!Double.isFinite(value)) throw new IOException("Missing temperature");
        // Any is_day value other than 1 counts as night, and fetchedAt is the device clock at the
        // moment the reply was parsed.
        return new Forecast((int) Math.round(value),
                current.getInt("weather_code"),
                current.getInt("is_day") == 1,
                System.currentTimeMillis());
    }

    private JSONObject get(String address) throws IOException, JSONException {
        HttpsURLConnection connection =
                (HttpsURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(6000);
        connection.setReadTimeout(6000);
        // Redirects are not followed, so a redirect response fails the 200 check below like any
        // other status.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Accept", "application/json");
        try {
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                throw new IOException("Weather service error");
            }
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                // The body is read in chunks of up to 4096 bytes, and the total is checked before
                // each write; for example, 130000 buffered bytes plus a 4096-byte chunk fails
                // before it is written.
                for (int read; (read = input.read(buffer)) != -1; ) {
                    // Caps the response body at 128 KiB
                    if (output.size() + read > 131072) {
                        throw new IOException("Weather response is too large");
                    }
                    output.write(buffer, 0, read);
                }
                return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
            }
        } finally {
            // The connection is disconnected on every path, including errors.
            connection.disconnect();
        }
    }

    /**
     * A geocoded location; the same JSON keys parse both API results and the copies that json
     * writes.
     */
    static final class Place {
        final String name;
        final String region;
        final double lat;
        final double lon;

        Place(String name, String region, double lat, double lon) {
            this.name = name;
            this.region = region;
            this.lat = lat;
            this.lon = lon;
        }

        static Place from(JSONObject value) {
            if (value == null) return null;
            String name = value.optString("name");
            double lat = value.optDouble("latitude");
            double lon = value.optDouble("longitude");
            // optDouble yields NaN for a missing or non-numeric value, so the finiteness checks
            // reject it along with out-of-range coordinates.
            if (name.isEmpty() || !Double.isFinite(lat) || Math.abs(lat) > 90
                    || !Double.isFinite(lon) || Math.abs(lon) > 180) return null;
            // A stored region is kept as is, so a Place read back from json keeps its label.
            String region = value.optString("region");
            if (region.isEmpty()) {
                String admin = value.optString("admin1");
                String country = value.optString("country");
                // The label is the country alone when admin1 repeats the name, and whichever part
                // is present when the other is empty; otherwise admin1 and country are joined with
                // a comma and a space.
                region = admin.equals(name) ? country
                        : admin.isEmpty() || country.isEmpty()
                        ? admin + country : admin + ", " + country;
            }
            return new Place(name, region, lat, lon);
        }

        JSONObject json() throws JSONException {
            return new JSONObject().put("name", name).put("region", region)
                    .put("latitude", lat).put("longitude", lon);
        }

        String key() {
            // Exactly five decimals with Locale.ROOT keep a dot as the separator on any device
            // locale, as in "55.75222,37.61556"; places that agree to five decimals share a key.
            return String.format(Locale.ROOT, "%.5f,%.5f", lat, lon);
        }
    }

    static final class Forecast {
        final int temperature;
        final int code;
        final boolean day;
        final long fetchedAt;

        Forecast(int temperature, int code, boolean day, long fetchedAt) {
            this.temperature = temperature;
            this.code = code;
            this.day = day;
            this.fetchedAt = fetchedAt;
        }

        /**
         * Turns the checked JSONException into an unchecked exception, so callers need not handle
         * it.
         */
        JSONObject json() {
            try {
                return new JSONObject()
                        .put("temperature", temperature)
                        .put("code", code)
                        .put("day", day)
                        .put("fetchedAt", fetchedAt);
            } catch (JSONException error) {
                throw new IllegalStateException(error);
            }
        }

        static Forecast from(JSONObject value) {
            long fetchedAt = value.optLong("fetchedAt");
            // A missing or non-positive fetchedAt gives null instead of a forecast; other missing
            // fields default to 0 or false.
            if (fetchedAt <= 0) return null;
            return new Forecast(value.optInt("temperature"), value.optInt("code"),
                    value.optBoolean("day"), fetchedAt);
        }

        String summary() {
            // The code ranges tested here do not overlap, so their order only matters for the
            // final fallback label, which covers every unlisted code.
            if (code == 0) return "Ясно";
            if (code == 1 || code == 2) return "Переменная облачность";
            if (code == 3) return "Пасмурно";
            if (code == 45 || code == 48) return "Туман";
            if (code >= 71 && code <= 77 || code == 85 || code == 86) return "Снег";
            if (code >= 95) return "Гроза";
            if (code >= 51 && code <= 57) return "Морось";
            if (code >= 61 && code <= 67 || code >= 80 && code <= 82) return "Дождь";
            return "Погода сейчас";
        }

        String icon() {
            if (code == 0) return day ? "sun" : "moon";
            if (code == 1 || code == 2) return day ? "partly" : "moon";
            // Snow and storm must be tested before the code >= 51 test below, which would
            // otherwise return rain for them; codes below 51 that none of the earlier tests match
            // get cloud.
            if (code >= 71 && code <= 77 || code == 85 || code == 86) return "snow";
            if (code >= 95) return "storm";
            if (code >= 51) return "rain";
            return "cloud";
        }
    }
}
