/*
 * Checks the weather feature of the TV launcher. One test searches for and chooses a city through
 * settings against a WeatherService process, which @Before starts with keystore settings from
 * system properties and @After destroys. The other tests check WeatherClient.Place,
 * WeatherClient.Forecast and LauncherStore's per-place forecast cache directly. The end-to-end
 * test also stops the service partway through, to show that a later activity still shows the
 * cached forecast and that a new search then reports the service as unavailable.
 */
package tv.alvira.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class WeatherTest {
    private Process service;

    @Before public void start() throws Exception {
        service = Host.stub("WeatherService", System.getProperty("stub.keystore"), System.getProperty("stub.password"));
    }

    @After public void stop() { service.destroy(); }

    /** Job 15: a city searched and chosen in settings; the card shows its weather, cached. */
    @Test public void cityIsChosenAndItsWeatherShown() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        View root = Host.root(controller.get());
        Host.click(root, "Выбрать город");
        Host.click(root, "Найти");
        // An empty query is answered at once, without awaiting.
        assertTrue(Host.shows(root, "Введите название города."));
        search(root, "Атлантида");
        Host.await(() -> Host.shows(root, "Город «Атлантида» не найден."));
        search(root, "моск");
        // A partial name returns several places, and a foreign namesake shows that each result
        // carries its region.
        Host.await(() -> Host.shows(root, "Москва · Айдахо, США"));
        // Choosing the Russian entry fetches its forecast, which is awaited on the home card.
        Host.click(root, "Москва · Россия");
        Host.await(() -> Host.shows(root, "-5°"));
        assertTrue(Host.shows(root, "Снег"));
        assertTrue(Host.shows(root, "Москва"));
        // waitFor makes sure the service has exited before the next activity starts, so the -5°
        // shown next cannot come from a new request.
        service.destroy();
        service.waitFor();
        controller.pause().stop().destroy();
        // The new activity shows the forecast from the cache, because the service is down.
        View again = Host.root(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertTrue(Host.shows(again, "-5°"));
        Host.click(again, "Настройки");
        search(again, "Минск");
        Host.await(() -> Host.shows(again, "Сервис погоды недоступен. Проверьте подключение к интернету."));
    }

    /**
     * Fills the city-name field and presses search; results arrive later and are awaited by the
     * caller.
     */
    private static void search(View root, String query) {
        ((EditText) Host.all(root, "Название города").get(0)).setText(query);
        Host.click(root, "Найти");
    }

    /** Place.from drops invalid places and builds the region from admin1 and country. */
    @Test public void placeValidationAndRegion() throws Exception {
        assertNull(WeatherClient.Place.from(null));
        assertNull(WeatherClient.Place.from(new JSONObject("{\"latitude\":1,\"longitude\":2}")));
        assertNull(WeatherClient.Place.from(new JSONObject("{\"name\":\"A\",\"latitude\":90.5,\"longitude\":2}")));
        assertNull(WeatherClient.Place.from(new JSONObject("{\"name\":\"A\",\"latitude\":1,\"longitude\":-180.5}")));
        assertNull(WeatherClient.Place.from(new JSONObject("{\"name\":\"A\",\"latitude\":\"север\",\"longitude\":2}")));
        // admin1 and country are joined with a comma; an admin1 equal to the place's own name is
        // dropped; a given region field wins over admin1.
        assertEquals("Край, Страна", region("{\"admin1\":\"Край\",\"country\":\"Страна\"}"));
        assertEquals("Страна", region("{\"admin1\":\"Город\",\"country\":\"Страна\"}"));
        assertEquals("Край", region("{\"admin1\":\"Край\"}"));
        assertEquals("Своё", region("{\"region\":\"Своё\",\"admin1\":\"Край\"}"));
    }

    private static String region(String fields) throws Exception {
        // name is always Город here, so an admin1 of Город repeats the place's name.
        JSONObject value = new JSONObject(fields).put("name", "Город").put("latitude", 1.5).put("longitude", -2);
        return WeatherClient.Place.from(value).region;
    }

    /** Forecast's summary and icon at the edges of the weather codes, by day and by night. */
    @Test public void forecastSummaryAndIconAtCodeEdges() {
        // Each row holds code, summary, day icon and night icon. The codes sit at the edges of
        // their ranges, and 4 and 68 fall between ranges, so they get the generic summary.
        String[][] expected = {
                {"0", "Ясно", "sun", "moon"}, {"2", "Переменная облачность", "partly", "moon"},
                {"3", "Пасмурно", "cloud", "cloud"}, {"4", "Погода сейчас", "cloud", "cloud"},
                {"48", "Туман", "cloud", "cloud"}, {"51", "Морось", "rain", "rain"},
                {"57", "Морось", "rain", "rain"}, {"61", "Дождь", "rain", "rain"},
                {"68", "Погода сейчас", "rain", "rain"}, {"71", "Снег", "snow", "snow"},
                {"77", "Снег", "snow", "snow"}, {"82", "Дождь", "rain", "rain"},
                {"86", "Снег", "snow", "snow"}, {"95", "Гроза", "storm", "storm"}};
        for (String[] row : expected) {
            int code = Integer.parseInt(row[0]);
            // Only the third argument differs between the day and night forecasts; summary is
            // checked for the day one only.
            WeatherClient.Forecast day = new WeatherClient.Forecast(1, code, true, 1);
            // The code is the assertion message, so a failure names the code.
            assertEquals(row[0], row[1], day.summary());
            assertEquals(row[0], row[2], day.icon());
            assertEquals(row[0], row[3], new WeatherClient.Forecast(1, code, false, 1).icon());
        }
    }

    /** The cache is kept per place, and a later forecast replaces the earlier one. */
    @Test public void forecastIsCachedPerPlace() {
        LauncherStore store = new LauncherStore(Host.context());
        WeatherClient.Place moscow = new WeatherClient.Place("Москва", "Россия", 55.75222, 37.61556);
        WeatherClient.Place minsk = new WeatherClient.Place("Минск", "Беларусь", 53.9, 27.56667);
        // Moscow is cached twice; the later forecast must replace the first, and Minsk's entry
        // must stay separate.
        store.cache(moscow, new WeatherClient.Forecast(-5, 71, false, 1000));
        store.cache(minsk, new WeatherClient.Forecast(2, 3, true, 2000));
        store.cache(moscow, new WeatherClient.Forecast(-7, 0, true, 3000));
        // A new store reads the forecast back, so the cache outlives a single instance.
        WeatherClient.Forecast cached = new LauncherStore(Host.context()).forecast(moscow);
        assertEquals(-7, cached.temperature);
        assertEquals(3000, cached.fetchedAt);
        assertEquals(2, store.forecast(minsk).temperature);
        // A place that was never cached has no forecast.
        assertNull(store.forecast(new WeatherClient.Place("Казань", "", 55.79, 49.12)));
    }
}
