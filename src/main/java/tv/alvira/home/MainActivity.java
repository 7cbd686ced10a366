/*
 * Builds the whole launcher interface in code and rebuilds it from scratch after every change.
 * Each action updates the screen field, the message or LauncherStore, then calls render. Render
 * clears the root, draws the wallpaper, hands the 1280×720 frame to one screen builder and
 * restores focus. A minute tick runs from onResume until onPause and refreshes the schedule, the
 * clock and a stale forecast. Weather fetches, city searches and theme or wallpaper imports run on
 * the single worker thread and post their results back with runOnUiThread, which checks
 * isDestroyed before touching state.
 */
package tv.alvira.home;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONException;

/**
 * The TV home screen. Every screen is built in code in the 1280×720 space that HomeLayout and
 * SeasonScene use, and TvUi scales that space to the screen width.
 */
public final class MainActivity extends Activity {
    /**
     * Request codes that pick passes to startActivityForResult; onActivityResult matches them to
     * treat the chosen document as a theme or a wallpaper.
     */
    private static final int PICK_THEME = 61, PICK_WALLPAPER = 62;
    /** A cached forecast older than this is fetched again. */
    private static final long WEATHER_AGE = 30 * 60_000L;
    /**
     * A fixed locale for the clock, so weekday and month names do not follow the device locale.
     */
    private static final Locale RUSSIAN = new Locale("ru");

    /**
     * The screens render can build. DOCK_ADD is reached from DOCK, which is why back from it
     * returns to DOCK instead of HOME.
     */
    private enum Screen { HOME, APPS, DOCK, DOCK_ADD, PROFILES, WALLPAPER, SETTINGS }

    /**
     * One thread, so weather, theme and wallpaper jobs run one at a time and never on the UI
     * thread. LauncherStore itself is only touched on the UI thread.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Main-looper handler for tick; onPause removes tick from it, so the clock only runs while the
     * activity is visible.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final WeatherClient weather = new WeatherClient();
    /**
     * Created in onCreate; every other method that reads it runs later in the lifecycle.
     */
    private LauncherStore store;
    /**
     * Installed apps, rescanned on each create and resume. find looks dock ids up here, so a
     * docked app that is missing from this list is skipped on home and shown by its bare id in the
     * dock editor.
     */
    private List<TvApps.App> apps = new ArrayList<>();
    /**
     * City search results for the settings screen, at most five of them drawn. They are cleared
     * when a search starts and when a city is chosen.
     */
    private List<WeatherClient.Place> places = new ArrayList<>();
    private FrameLayout root;
    private TvUi ui;
    /**
     * shown is the screen the current view tree was built for; render compares it with screen to
     * decide whether to keep the focus position.
     */
    private Screen screen = Screen.HOME, shown;
    /**
     * message is drawn along the bottom of any screen when not empty; query refills the search box
     * on each rebuild; fetching holds the key of the city whose forecast is in flight;
     * wallpaperName names the file decoded into wallpaperImage.
     */
    private String message = "", query = "", fetching, wallpaperName;
    private Bitmap wallpaperImage;
    /**
     * Only the home and settings screens create these views. render nulls them first, so
     * updateClock and searchCity must check for null.
     */
    private TextView clockTime, clockDate;
    private EditText search;

    /** Runs at each minute: the clock, the schedule and a stale forecast. */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            // A true result means the schedule switched profiles, so the whole screen is rebuilt;
            // otherwise only the clock text changes.
            if (store.refreshSchedule(Calendar.getInstance())) render();
            else updateClock();
            refreshWeather();
            // Aligns the next run with the start of the next minute: at 45,300 ms past the minute
            // the remainder is 45,300, so the wait is 14,700 ms.
            handler.postDelayed(this, 60_000 - System.currentTimeMillis() % 60_000);
        }
    };

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        store = new LauncherStore(this);
        apps = TvApps.scan(this);
        // The first start makes the first profile with the default dock.
        store.start(TvApps.defaults(apps));
        // The single container that every render empties and refills.
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        setContentView(root);
    }

    @Override protected void onResume() {
        super.onResume();
        // Apps may have been installed or removed while the launcher was hidden.
        apps = TvApps.scan(this);
        // The schedule may have switched profiles while the launcher was hidden, so it is checked
        // before the first render.
        store.refreshSchedule(Calendar.getInstance());
        render();
        // Posted here and removed in onPause, so only one tick is pending at a time; the first run
        // is aligned to the minute like the later ones.
        handler.postDelayed(tick, 60_000 - System.currentTimeMillis() % 60_000);
    }

    @Override protected void onPause() {
        handler.removeCallbacks(tick);
        super.onPause();
    }

    /**
     * shutdownNow drops queued worker jobs and interrupts a running one; their UI-thread callbacks
     * check isDestroyed before doing anything.
     */
    @Override protected void onDestroy() { worker.shutdownNow(); super.onDestroy(); }

    /** Back returns home from every other screen; on home it does nothing. */
    @Override public void onBackPressed() {
        if (screen == Screen.DOCK_ADD) show(Screen.DOCK);
        else if (screen != Screen.HOME) show(Screen.HOME);
    }

    /** Changing screens clears the message. */
    private void show(Screen next) { screen = next; message = ""; render(); }

    private void render() {
        // Focus keeps its place in the focus order while the same screen is rebuilt.
        View focused = root.findFocus();
        // Focus is kept by its index among forward focusables, and only when the same screen is
        // rebuilt. If the third focusable had focus before moveDock, the third one in the new tree
        // gets it. Otherwise the index is -1.
        int focusIndex = focused == null || shown != screen ? -1
                : root.getFocusables(View.FOCUS_FORWARD).indexOf(focused);
        shown = screen;
        root.removeAllViews();
        // Drops references into the old tree so later clock updates and searches do not write to
        // detached views.
        clockTime = null; clockDate = null; search = null;
        LauncherStore.Profile profile = store.current();
        // The scale turns 1280-wide layout units into pixels: a 1920-pixel-wide screen gives 1.5.
        ui = new TvUi(this, getResources().getDisplayMetrics().widthPixels / 1280f,
                profile.style.readableAccent());
        ImageView wallpaper = new ImageView(this);
        wallpaper.setScaleType(ImageView.ScaleType.CENTER_CROP);
        File file = store.wallpaper(profile.wallpaper);
        // A missing file falls back to the profile's gallery picture.
        if (file != null && file.isFile()) {
            // Names are random, so the decoded image is kept until the name changes.
            if (!file.getName().equals(wallpaperName)) {
                wallpaperImage = BitmapFactory.decodeFile(file.getPath());
                wallpaperName = file.getName();
            }
            wallpaper.setImageBitmap(wallpaperImage);
        } else wallpaper.setImageResource(profile.gallery.resource);
        root.addView(wallpaper, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // The frame all builders draw into, added after the wallpaper so it lies above it.
        FrameLayout space = ui.at(root, ui.frame(), 0, 0, 1280, 720);
        if (screen != Screen.HOME) {
            // Other screens dim the wallpaper so their text stays readable.
            space.setBackgroundColor(0xc00d1724);
        }
        // Each builder returns the view that should take focus by default; it may be null.
        View first = switch (screen) {
            case HOME -> home(space, profile);
            case APPS -> allApps(space);
            case DOCK -> dock(space, profile);
            case DOCK_ADD -> dockAdd(space, profile);
            case PROFILES -> profiles(space, profile);
            case WALLPAPER -> wallpapers(space, profile);
            case SETTINGS -> settings(space);
        };
        if (!message.isEmpty()) {
            // The message sits at y 668, below the scrolling lists. The polite live region lets
            // accessibility services announce each new message.
            ui.label(space, message, 34, 668, 1212, 36, 19, TvUi.PAPER, TvUi.MEDIUM)
                    .setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        }
        ArrayList<View> focusables = root.getFocusables(View.FOCUS_FORWARD);
        // Focus priority: the same index as before the rebuild, then the builder's choice, then
        // the first focusable view in the tree.
        if (focusIndex >= 0 && focusIndex < focusables.size()) focusables.get(focusIndex).requestFocus();
        else if (first != null) first.requestFocus();
        else if (!focusables.isEmpty()) focusables.get(0).requestFocus();
    }

    private View home(FrameLayout space, LauncherStore.Profile profile) {
        HomeLayout layout = profile.layout;
        ThemeStyle style = profile.style;
        // Any season other than "off" draws a SeasonScene. It is added first, so every later view
        // lies on top of it.
        if (!"off".equals(profile.season)) {
            ui.at(space, new SeasonScene(this, profile.season, layout), 0, 0, 1280, 720);
        }
        // The top bar stays above y 96, where HomeLayout's widgets begin.
        ImageView icon = ui.at(space, new ImageView(this), 34, 26, 44, 44);
        icon.setImageResource(style.iconResource());
        ui.label(space, style.title, 90, 26, 330, 44, 26, TvUi.PAPER, TvUi.LIGHT);
        View[] bar = {
                ui.button(space, "Приложения", "grid", 446, 22, 172, 52, true, () -> show(Screen.APPS)),
                ui.button(space, "Панель", "edit", 626, 22, 148, 52, true, () -> show(Screen.DOCK)),
                ui.button(space, "Обои", "photo", 782, 22, 136, 52, true, () -> show(Screen.WALLPAPER)),
                ui.button(space, "Профили", "profile", 926, 22, 156, 52, true, () -> show(Screen.PROFILES)),
                ui.button(space, "Настройки", "settings", 1090, 22, 156, 52, true, () -> show(Screen.SETTINGS))
        };
        // Links each top button to the next, so D-pad left and right move along the bar.
        for (int index = 1; index < bar.length; index++) TvUi.link(bar[index - 1], bar[index]);

        FrameLayout clock = ui.at(space, ui.frame(), layout.clockX, layout.clockY,
                layout.clock(HomeLayout.CLOCK_WIDTH), layout.clock(HomeLayout.CLOCK_HEIGHT));
        clockTime = ui.label(clock, "", 0, 0, layout.clock(HomeLayout.CLOCK_WIDTH), layout.clock(124),
                layout.clock(112), TvUi.PAPER, TvUi.LIGHT);
        clockDate = ui.label(clock, "", 4, layout.clock(128), layout.clock(426), layout.clock(44),
                layout.clock(28), TvUi.MUTED, TvUi.REGULAR);
        // Fills the new labels at once instead of waiting for the next tick.
        updateClock();

        View weatherButton = weatherCard(space, profile);

        FrameLayout dock = ui.at(space, ui.frame(), layout.dockX, layout.dockY, layout.dockWidth,
                layout.dockBodyHeight());
        // dockOpacity is a percentage: 80 gives alpha 80 * 255 / 100 = 204.
        dock.setBackground(ui.rounded(Color.argb(layout.dockOpacity * 255 / 100, 12, 24, 36),
                TvUi.EDGE, 30));
        ArrayList<TvApps.App> docked = new ArrayList<>();
        // Dock ids of apps that are no longer installed are skipped.
        for (String id : profile.dock) {
            TvApps.App app = find(id);
            if (app != null) docked.add(app);
        }
        // Eight columns share the dock's width less 12 on each side.
        int tileWidth = (layout.dockWidth - 24) / HomeLayout.DOCK_COLUMNS;
        // rowLength gives how many tiles each row holds for this count; the tiles fill rows in
        // that size.
        int perRow = layout.rowLength(docked.size());
        View[] tiles = new View[docked.size()];
        for (int index = 0; index < docked.size(); index++) {
            int row = index / perRow, column = index % perRow;
            // Full rows hold perRow tiles and the last row holds the remainder: with 10 apps and
            // perRow 8, row 1 holds 10 - 8 = 2.
            int inRow = Math.min(perRow, docked.size() - row * perRow);
            // Each row is offset by dockInset of the width it leaves empty. With a dock width of
            // 1224, tileWidth is 1200 / 8 = 150, and a row of 3 tiles passes 1200 - 450 = 750.
            int x = 12 + layout.dockInset(layout.dockWidth - 24 - inRow * tileWidth) + column * tileWidth;
            TvApps.App app = docked.get(index);
            tiles[index] = tile(dock, app, x, 12 + row * HomeLayout.DOCK_ROW_STEP,
                    tileWidth, 92, style.motion, () -> launch(app));
            // Links each tile to its left neighbour and to the tile above, which builds a D-pad
            // grid.
            if (column > 0) TvUi.link(tiles[index - 1], tiles[index]);
            if (row > 0) TvUi.vertical(tiles[index - perRow], tiles[index]);
        }
        // The last top button leads down to the weather button, which exists only while no city is
        // chosen.
        if (weatherButton != null) TvUi.vertical(bar[bar.length - 1], weatherButton);
        if (tiles.length > 0) TvUi.vertical(bar[0], tiles[0]);
        // The first dock tile takes focus by default, or the first top button when the dock is
        // empty.
        return tiles.length > 0 ? tiles[0] : bar[0];
    }

    /** An app tile: the app's icon over its name. With motion on, the focused tile grows. */
    private View tile(FrameLayout parent, TvApps.App app, int x, int y, int width, int height,
                      boolean motion, Runnable run) {
        // ui.action makes the clickable, focusable frame, and run fires on click; the icon and
        // name are placed inside it.
        FrameLayout tile = ui.at(parent, ui.action(app.name, 18, true, run),
                x, y, width, height);
        // Centres the 48-unit icon: a tile width of 150 gives x 51.
        ImageView icon = ui.at(tile, new ImageView(this), (width - 48) / 2, 10, 48, 48);
        icon.setImageDrawable(app.icon(getPackageManager()));
        ui.label(tile, app.name, 6, 62, width - 12, 24, 15, TvUi.PAPER, TvUi.REGULAR)
                .setGravity(Gravity.CENTER);
        if (motion) {
            tile.setOnFocusChangeListener((view, focus) ->
                    view.animate().scaleX(focus ? 1.1f : 1).scaleY(focus ? 1.1f : 1).setDuration(150));
        }
        return tile;
    }

    /** Returns the card's button when it has one, so the D-pad can reach it. */
    private View weatherCard(FrameLayout space, LauncherStore.Profile profile) {
        HomeLayout layout = profile.layout;
        FrameLayout card = ui.at(space, ui.frame(), layout.weatherX, layout.weatherY,
                layout.weather(HomeLayout.WEATHER_WIDTH), layout.weather(HomeLayout.WEATHER_HEIGHT));
        card.setBackground(ui.glass(0x613d5065, 0x74222e41, TvUi.EDGE, 24));
        // Without a city the card holds a button that opens settings. The button is returned so
        // home can link it for the D-pad.
        if (profile.city == null) {
            ui.label(card, "Погода", 18, 16, layout.weather(230), 30, 19, TvUi.MUTED, TvUi.REGULAR);
            return ui.button(card, "Выбрать город", "cloud", 12, layout.weather(HomeLayout.WEATHER_HEIGHT) - 68,
                    layout.weather(240), 56, false, () -> show(Screen.SETTINGS));
        }
        // Null until the first fetch for this city succeeds; until then only the city name is
        // drawn.
        WeatherClient.Forecast forecast = store.forecast(profile.city);
        if (forecast != null) {
            ui.glyph(card, forecast.icon(), 18, 18, layout.weather(64), ui.accent);
            // Positive temperatures get an explicit plus; negative ones carry their own minus;
            // zero shows as 0°.
            ui.label(card, (forecast.temperature > 0 ? "+" : "") + forecast.temperature + "°",
                    layout.weather(96), 14, layout.weather(150), layout.weather(72),
                    layout.weather(56), TvUi.PAPER, TvUi.LIGHT);
            ui.label(card, forecast.summary(), 18, layout.weather(100), layout.weather(232),
                    layout.weather(32), layout.weather(20), TvUi.PAPER, TvUi.MEDIUM);
        }
        ui.label(card, profile.city.name, 18, layout.weather(140), layout.weather(232),
                layout.weather(30), layout.weather(17), TvUi.MUTED, TvUi.REGULAR);
        // Starts a fetch when the forecast is missing or stale. The render after a successful
        // fetch finds a fresh forecast, so it does not start another.
        refreshWeather();
        // With a city there is no button to link.
        return null;
    }

    /**
     * Fetches the current profile's weather when none is cached or the cached one is stale. A
     * failed fetch keeps what is shown.
     */
    private void refreshWeather() {
        WeatherClient.Place city = store.current().city;
        // Returns early while a fetch for the same city is already in flight.
        if (city == null || city.key().equals(fetching)) return;
        WeatherClient.Forecast cached = store.forecast(city);
        // A forecast under 30 minutes old is kept.
        if (cached != null && System.currentTimeMillis() - cached.fetchedAt < WEATHER_AGE) return;
        // Set before queueing, so ticks and renders in the meantime return early.
        fetching = city.key();
        worker.execute(() -> {
            WeatherClient.Forecast forecast = null;
            // Any read or parse failure leaves forecast null.
            try { forecast = weather.fetch(city); } catch (IOException | JSONException ignored) {}
            WeatherClient.Forecast fetched = forecast;
            runOnUiThread(() -> {
                // Cleared on the UI thread whatever the outcome, so a later tick can retry after a
                // failure.
                fetching = null;
                if (fetched == null || isDestroyed()) return;
                store.cache(city, fetched);
                // The new forecast is cached in any case but only redrawn on home; other screens
                // show it the next time home is built.
                if (screen == Screen.HOME) render();
            });
        });
    }

    private void updateClock() {
        if (clockTime == null) return;
        Date now = new Date();
        // Hours are on the 24-hour clock.
        clockTime.setText(new SimpleDateFormat("HH:mm", RUSSIAN).format(now));
        clockDate.setText(new SimpleDateFormat("EEEE, d MMMM", RUSSIAN).format(now));
    }

    private TvApps.App find(String id) {
        // Linear search of the installed apps; null when no installed app has that id.
        for (TvApps.App app : apps) if (app.id.equals(id)) return app;
        return null;
    }

    private void launch(TvApps.App app) {
        // A launch failure shows a message and rebuilds the current screen.
        try { startActivity(app.launchIntent()); }
        catch (ActivityNotFoundException e) { message = "Приложение «" + app.name + "» не открылось."; render(); }
    }

    private void title(FrameLayout space, String text) {
        ui.label(space, text, 34, 26, 900, 52, 34, TvUi.PAPER, TvUi.LIGHT);
    }

    /** A scrolling area below the title, holding rows of the given height. */
    private FrameLayout list(FrameLayout space, int rows, int rowHeight) {
        // Spans y 96 to 660, so the message line at 668 stays below the list.
        ScrollView scroll = ui.at(space, new ScrollView(this), 0, 96, 1280, 564);
        scroll.setClipChildren(false);
        // At least one row tall, so an empty-list label fits: zero rows of height 126 give 142.
        return ui.at(scroll, ui.frame(), 0, 0, 1280, Math.max(1, rows) * rowHeight + 16);
    }

    private View allApps(FrameLayout space) {
        title(space, "Все приложения");
        return grid(space, apps, "Приложения не найдены.", this::launch);
    }

    /** Six app tiles a row below the title; a tile hands its app to choose. */
    private View grid(FrameLayout space, List<TvApps.App> shown, String empty, Consumer<TvApps.App> choose) {
        // Rows by ceiling division: 13 apps give (13 + 5) / 6 = 3 rows.
        FrameLayout grid = list(space, (shown.size() + 5) / 6, 126);
        View first = null;
        for (int index = 0; index < shown.size(); index++) {
            TvApps.App app = shown.get(index);
            // index 7 sits in column 1 and row 1, at x 34 + 202 = 236 and y 8 + 126 = 134.
            View tile = tile(grid, app, 34 + index % 6 * 202, 8 + index / 6 * 126, 190, 110, false, () -> choose.accept(app));
            if (first == null) first = tile;
        }
        if (shown.isEmpty()) ui.label(grid, empty, 34, 8, 900, 40, 20, TvUi.MUTED, TvUi.REGULAR);
        // Null for an empty list, so render falls back to the first focusable view.
        return first;
    }

    /** The dock editor: each app moves left or right, or is removed; plus adds one. */
    private View dock(FrameLayout space, LauncherStore.Profile profile) {
        title(space, "Панель приложений · " + profile.dock.size() + " из " + profile.layout.capacity());
        View add = ui.button(space, "Добавить", "plus", 1046, 24, 200, 56, false, () -> {
            // The capacity check happens before the add screen opens; a full dock shows a message
            // instead.
            if (profile.dock.size() >= profile.layout.capacity()) {
                message = "В панели уже " + profile.layout.capacity() + " приложений: больше не помещается.";
                render();
            } else show(Screen.DOCK_ADD);
        });
        FrameLayout rows = list(space, profile.dock.size(), 68);
        for (int index = 0; index < profile.dock.size(); index++) {
            String id = profile.dock.get(index);
            TvApps.App app = find(id);
            // position is captured per row for the button lambdas, because index keeps changing.
            int position = index, y = 8 + index * 68;
            ui.label(rows, app == null ? id : app.name, 34, y, 560, 56, 20, TvUi.PAPER, TvUi.MEDIUM);
            View left = ui.button(rows, "Левее", "left", 610, y, 180, 56, false, () -> moveDock(profile, position, -1));
            View right = ui.button(rows, "Правее", "right", 800, y, 180, 56, false, () -> moveDock(profile, position, 1));
            // Removes by index, saves and rebuilds; render then keeps focus at the same index.
            View remove = ui.button(rows, "Убрать", null, 990, y, 160, 56, false, () -> {
                profile.dock.remove(position);
                store.save();
                render();
            });
            // Buttons are linked across each row only.
            TvUi.link(left, right);
            TvUi.link(right, remove);
        }
        if (profile.dock.isEmpty()) ui.label(rows, "Панель пуста.", 34, 8, 900, 40, 20, TvUi.MUTED, TvUi.REGULAR);
        // The add button takes the default focus.
        return add;
    }

    private void moveDock(LauncherStore.Profile profile, int index, int step) {
        int target = index + step;
        // Moving the first app left or the last app right does nothing.
        if (target < 0 || target >= profile.dock.size()) return;
        // Removing and reinserting swaps neighbours: [a, b, c] with index 1 and step 1 becomes [a,
        // c] and then [a, c, b].
        profile.dock.add(target, profile.dock.remove(index));
        store.save();
        render();
    }

    private View dockAdd(FrameLayout space, LauncherStore.Profile profile) {
        title(space, "Добавить в панель");
        ArrayList<TvApps.App> missing = new ArrayList<>();
        // Offers only installed apps that are not already in the dock; capacity was checked before
        // this screen opened.
        for (TvApps.App app : apps) if (!profile.dock.contains(app.id)) missing.add(app);
        return grid(space, missing, "Все приложения уже в панели.", app -> {
            // The new app goes to the end of the dock, then the editor is shown again.
            profile.dock.add(app.id);
            store.save();
            show(Screen.DOCK);
        });
    }

    private View profiles(FrameLayout space, LauncherStore.Profile current) {
        title(space, "Профили");
        View create = ui.button(space, "Новый профиль", "plus", 34, 96, 260, 56, false, () -> {
            // The new profile is numbered one past the current count and receives the current
            // dock.
            store.create("Профиль " + (store.profiles.size() + 1), current.dock);
            show(Screen.HOME);
        });
        View delete = ui.button(space, "Удалить текущий", null, 306, 96, 260, 56, false, () -> {
            store.delete(current);
            render();
        });
        View theme = ui.button(space, "Загрузить тему", "photo", 578, 96, 260, 56, false, () -> pick(ThemeFile.MIME, PICK_THEME));
        TvUi.link(create, delete);
        TvUi.link(delete, theme);
        FrameLayout rows = ui.at(space, ui.frame(), 0, 168, 1280, 490);
        View first = null;
        for (int index = 0; index < store.profiles.size(); index++) {
            LauncherStore.Profile profile = store.profiles.get(index);
            boolean active = profile == current;
            // Two columns: index % 2 picks x 34 or 646, and index / 2 picks a row 66 units apart.
            // Index 3 lands at x 646, y 66.
            View row = ui.button(rows, profile.name + (active ? " · текущий" : "")
                            + (profile.schedule == null ? "" : " · по расписанию"),
                    active ? "profile" : null, 34 + index % 2 * 612, index / 2 * 66, 600, 56, false,
                    () -> {
                        store.select(profile);
                        show(Screen.HOME);
                    });
            // The current profile's row takes the default focus.
            if (active) first = row;
        }
        return first;
    }

    private View wallpapers(FrameLayout space, LauncherStore.Profile profile) {
        title(space, "Обои");
        View image = ui.button(space, "Выбрать изображение", "photo", 34, 96, 320, 56, false, () -> pick("image/*", PICK_WALLPAPER));
        View reset = ui.button(space, "Сбросить обои", null, 366, 96, 260, 56, false, () -> {
            store.resetWallpaper(profile);
            render();
        });
        TvUi.link(image, reset);
        ThemeGallery[] gallery = ThemeGallery.values();
        for (int index = 0; index < gallery.length; index++) {
            ThemeGallery picture = gallery[index];
            // Four previews a row, 306 units apart, in rows 188 apart from y 180.
            FrameLayout tile = ui.at(space, ui.action("Обои " + picture.id, 14, false, () -> {
                profile.gallery = picture;
                store.changeWallpaper(profile, "");
                render();
            }), 34 + index % 4 * 306, 180 + index / 4 * 188, 294, 172);
            ImageView preview = ui.at(tile, new ImageView(this), 6, 6, 282, 160);
            preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
            preview.setImageResource(picture.resource);
        }
        return image;
    }

    private View settings(FrameLayout space) {
        title(space, "Настройки");
        View home = ui.button(space, "Выбрать главный экран", "home", 34, 96, 360, 56, false, () -> {
            // Opens the system chooser for the default home app; a TV without that chooser gets a
            // message.
            try { startActivity(new Intent(Settings.ACTION_HOME_SETTINGS)); }
            catch (ActivityNotFoundException e) { message = "На этом ТВ нет выбора главного экрана в настройках."; render(); }
        });
        WeatherClient.Place city = store.current().city;
        ui.label(space, "Город для погоды" + (city == null ? "" : ": " + city.name), 34, 178, 900, 36, 22,
                TvUi.PAPER, TvUi.MEDIUM);
        // Recreated on each render, so its text is restored from query.
        search = ui.at(space, new EditText(this), 34, 222, 560, 56);
        // link() and vertical() wire focus by id.
        search.setId(View.generateViewId());
        search.setText(query);
        search.setHint("Название города");
        search.setContentDescription("Название города");
        search.setSingleLine(true);
        search.setTextColor(TvUi.PAPER);
        search.setHintTextColor(TvUi.MUTED);
        search.setTextSize(TypedValue.COMPLEX_UNIT_PX, ui.px(20));
        search.setPadding(ui.px(16), 0, ui.px(16), 0);
        search.setBackground(ui.rounded(0x613d5065, TvUi.EDGE, 17));
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // The keyboard's search action runs the same search as the button; other actions are left
        // to the default handling.
        search.setOnEditorActionListener((view, action, event) -> {
            if (action != EditorInfo.IME_ACTION_SEARCH) return false;
            searchCity();
            return true;
        });
        View find = ui.button(space, "Найти", null, 606, 222, 160, 56, false, this::searchCity);
        TvUi.vertical(home, search);
        TvUi.link(search, find);
        // At most five results, in rows 66 units apart from y 294.
        for (int index = 0; index < places.size() && index < 5; index++) {
            WeatherClient.Place place = places.get(index);
            ui.button(space, place.name + (place.region.isEmpty() ? "" : " · " + place.region), "cloud",
                    34, 294 + index * 66, 732, 56, false, () -> {
                        // The city is stored on the current profile and saved. Home then builds a
                        // weather card that starts the fetch.
                        store.current().city = place;
                        store.save();
                        places = new ArrayList<>();
                        show(Screen.HOME);
                    });
        }
        return home;
    }

    /** An empty query asks for a name and sends nothing. */
    private void searchCity() {
        // Reads the box while settings is built; otherwise the previous query is kept.
        query = search == null ? query : search.getText().toString().trim();
        places = new ArrayList<>();
        if (query.isEmpty()) {
            message = "Введите название города.";
            render();
            return;
        }
        // An effectively final copy for the worker lambda.
        String text = query;
        message = "Ищем «" + text + "»…";
        render();
        worker.execute(() -> {
            List<WeatherClient.Place> found = null;
            try { found = weather.search(text); } catch (IOException | JSONException ignored) {}
            List<WeatherClient.Place> result = found;
            runOnUiThread(() -> {
                // The result is dropped if the user has left settings or the activity is gone.
                if (isDestroyed() || screen != Screen.SETTINGS) return;
                // Null means the request failed and empty means no match; each case gets its own
                // message.
                places = result == null ? new ArrayList<>() : result;
                message = result == null ? "Сервис погоды недоступен. Проверьте подключение к интернету."
                        : result.isEmpty() ? "Город «" + text + "» не найден." : "";
                render();
            });
        });
    }

    /** Opens the document picker for one type of file. */
    private void pick(String type, int request) {
        try {
            // OPENABLE limits the picker to documents that can be opened as a stream; the request
            // code comes back in onActivityResult.
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType(type), request);
        }
        catch (ActivityNotFoundException e) { message = "На этом ТВ нет выбора файлов."; render(); }
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Cancelled picks and results without a URI are ignored silently.
        if (result != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        if (request == PICK_THEME) importTheme(uri);
        else if (request == PICK_WALLPAPER) importWallpaper(uri);
    }

    /**
     * Reads the theme and saves its wallpaper off the UI thread, then adds its profile. A
     * scheduled theme is only saved, so the screen stays on the current profile.
     */
    private void importTheme(Uri uri) {
        message = "Загружаем тему…";
        render();
        // The file is read and the wallpaper written on the worker thread; the store is changed on
        // the UI thread.
        worker.execute(() -> {
            String failure;
            try (InputStream input = getContentResolver().openInputStream(uri)) {
                ThemeFile theme = ThemeFile.read(input);
                // The wallpaper is saved before applyTheme reports whether the profile fits, so a
                // rejected theme deletes it again.
                String wallpaper = theme.saveWallpaper(store.wallpaperFolder);
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    if (store.applyTheme(theme, wallpaper)) {
                        message = theme.schedule == null ? "Тема «" + theme.name + "» применена."
                                : "Тема «" + theme.name + "» сохранена и включится по расписанию.";
                        // A scheduled theme leaves the current screen unchanged.
                        screen = theme.schedule == null ? Screen.HOME : screen;
                    } else {
                        store.deleteWallpaper(wallpaper);
                        message = "Больше профилей не помещается: удалите один из них.";
                    }
                    render();
                });
                // Skips the failure report below.
                return;
            } catch (IOException e) {
                // The exception's own message is shown when it has one.
                failure = e.getMessage() == null ? "Не удалось прочитать файл темы." : e.getMessage();
            } catch (JSONException e) {
                failure = "Файл темы повреждён.";
            }
            String text = failure;
            // The failure is reported only while the activity is alive.
            runOnUiThread(() -> { if (!isDestroyed()) { message = text; render(); } });
        });
    }

    private void importWallpaper(Uri uri) {
        message = "Загружаем изображение…";
        render();
        worker.execute(() -> {
            String name = null;
            // Copies the image into the wallpaper folder and returns the new file name; a failure
            // leaves the name null.
            try { name = WallpaperImporter.copy(getContentResolver(), uri, store.wallpaperFolder); }
            catch (IOException ignored) {}
            String copied = name;
            runOnUiThread(() -> {
                if (isDestroyed()) return;
                if (copied == null) message = "Не удалось открыть изображение. Выберите другое.";
                else {
                    // Applies to the current profile; the next render decodes the file because its
                    // name differs from wallpaperName.
                    store.changeWallpaper(store.current(), copied);
                    message = "";
                }
                render();
            });
        });
    }
}
