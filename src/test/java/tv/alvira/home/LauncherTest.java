/*
 * Drives the TV launcher's MainActivity under Robolectric on a 960×540 dp television screen,
 * clicking through visible labels and checking both the views and what LauncherStore has saved.
 * Before each test the Host.Documents provider is registered and three apps are installed: two
 * under the leanback launcher category and one under the plain launcher category. start() keeps
 * the controller, so restart() can tear the activity down and build a fresh one that reloads saved
 * state. File pickers are answered by pick(), which expects an open-document request and replies
 * with a content URI over a temp file; importTheme() and theme() build on it to feed in theme
 * JSON.
 */
package tv.alvira.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class LauncherTest {
    /**
     * Set by start() and replaced by restart(); the await lambdas read controller.get() so that,
     * after a restart, they see the newest activity rather than a destroyed one.
     */
    private ActivityController<MainActivity> controller;

    @Before public void apps() {
        // Registered for every test so that the content URIs built in pick() resolve to the temp
        // files it writes.
        Robolectric.setupContentProvider(Host.Documents.class, Host.Documents.AUTHORITY);
        // homeShowsTheDefaultProfile expects the default dock in this same order, including the
        // app installed under the plain launcher category.
        Host.install("com.netflix.ninja", "Netflix", Intent.CATEGORY_LEANBACK_LAUNCHER);
        Host.install("ru.kinopoisk", "Кинопоиск", Intent.CATEGORY_LEANBACK_LAUNCHER);
        Host.install("org.example.notes", "Заметки", Intent.CATEGORY_LAUNCHER);
    }

    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    private MainActivity restart() {
        // The old activity goes through pause, stop and destroy before a new one is built, so the
        // next start reads whatever was persisted on the way down.
        controller.pause().stop().destroy();
        return start();
    }

    /** Job 8 and 9: the first start makes «Дом» with the default dock, placed by its layout. */
    @Test public void homeShowsTheDefaultProfile() {
        MainActivity activity = start();
        View root = Host.root(activity);
        assertTrue(Host.shows(root, "Тихий экран"));
        assertTrue(Host.shows(root, "Выбрать город"));
        // Several views can show the app's name; the clickable one is taken as the dock tile, and
        // its parent is treated as the dock container whose layout params are checked.
        View netflix = Host.all(root, "Netflix").stream().filter(View::isClickable).findFirst().get();
        View dock = (View) netflix.getParent();
        // Scale 1.5: the dock's x 57 and y 499 of the 1280×720 space.
        FrameLayout.LayoutParams place = (FrameLayout.LayoutParams) dock.getLayoutParams();
        // At 960 dp on xhdpi the window is 1920 px wide, which is 1.5 times the 1280 design width;
        // 57 × 1.5 = 85.5 and 499 × 1.5 = 748.5, and both are expected rounded up, to 86 and 749.
        assertEquals(86, place.leftMargin);
        assertEquals(749, place.topMargin);
        assertTrue(Host.shows(root, "Кинопоиск") && Host.shows(root, "Заметки"));
        // The saved dock holds package names, not labels.
        assertEquals(List.of("com.netflix.ninja", "ru.kinopoisk", "org.example.notes"),
                new LauncherStore(activity).current().dock);
    }

    /** Job 9: a dock tile and the all-apps list start their app. */
    @Test public void appsStartFromTheDockAndTheList() {
        MainActivity activity = start();
        Host.click(Host.root(activity), "Кинопоиск");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("ru.kinopoisk", started.getComponent().getPackageName());
        assertTrue(started.hasCategory(Intent.CATEGORY_LEANBACK_LAUNCHER));
        Host.click(Host.root(activity), "Приложения");
        Host.click(Host.root(activity), "Заметки");
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals("org.example.notes", started.getComponent().getPackageName());
        assertTrue(started.hasCategory(Intent.CATEGORY_LAUNCHER));
        // Back from the all-apps list returns to the home screen, which is recognised by its city
        // button.
        activity.onBackPressed();
        assertTrue(Host.shows(Host.root(activity), "Выбрать город"));
    }

    /** Job 16: settings open Android's home-app chooser. */
    @Test public void settingsOpenTheHomeChooser() {
        MainActivity activity = start();
        Host.click(Host.root(activity), "Настройки");
        Host.click(Host.root(activity), "Выбрать главный экран");
        assertEquals(Settings.ACTION_HOME_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    /** Job 10: add, move and remove dock apps; at capacity adding is refused. */
    @Test public void dockIsEdited() {
        MainActivity activity = start();
        View root = Host.root(activity);
        // The move, removal and re-add are checked only through the saved order after the restart:
        // three apps, with the app picked after Добавить at the end.
        Host.click(root, "Панель");
        Host.click(root, "Правее");
        Host.click(root, "Убрать");
        Host.click(root, "Добавить");
        Host.click(root, "Кинопоиск");
        // The edits are checked after a restart, so they must have been persisted, not only shown.
        activity = restart();
        assertEquals(List.of("com.netflix.ninja", "org.example.notes", "ru.kinopoisk"),
                new LauncherStore(activity).current().dock);
        assertTrue(Host.shows(Host.root(activity), "Кинопоиск"));
        LauncherStore store = new LauncherStore(activity);
        // The loop condition, not index, ends the loop: from three apps it appends five made-up
        // packages until the dock holds eight; index only keeps the names distinct.
        for (int index = 0; store.current().dock.size() < 8; index++) store.current().dock.add("org.example.app" + index);
        // Changes to the profile object are persisted only by save(); the restart then makes the
        // activity load the full dock of eight.
        store.save();
        activity = restart();
        Host.click(Host.root(activity), "Панель");
        Host.click(Host.root(activity), "Добавить");
        assertTrue(Host.shows(Host.root(activity), "В панели уже 8 приложений: больше не помещается."));
    }

    /** Job 11: create, switch and delete profiles; the choice survives a restart. */
    @Test public void profilesAreCreatedSwitchedAndDeleted() {
        MainActivity activity = start();
        Host.click(Host.root(activity), "Профили");
        Host.click(Host.root(activity), "Новый профиль");
        // The new profile becomes current at once and, with one profile already present, is named
        // Профиль 2.
        assertEquals("Профиль 2", new LauncherStore(activity).current().name);
        Host.click(Host.root(activity), "Профили");
        Host.click(Host.root(activity), "Дом");
        // The switch back to Дом is checked after a restart, so the choice must be stored rather
        // than held only by the activity.
        activity = restart();
        assertEquals("Дом", new LauncherStore(activity).current().name);
        Host.click(Host.root(activity), "Профили");
        // The same label is clicked twice; afterwards only Профиль 2 remains, so the current
        // profile, Дом, is the one that was deleted.
        Host.click(Host.root(activity), "Удалить текущий");
        Host.click(Host.root(activity), "Удалить текущий");
        LauncherStore store = new LauncherStore(activity);
        assertEquals(1, store.profiles.size());
        assertEquals("Профиль 2", store.current().name);
    }

    /** Jobs 12 and 13: a scheduled theme is only saved, takes over once its window is open on
     * resume, and a manual choice then holds. */
    @Test public void scheduledThemeTakesOverInItsWindow() throws Exception {
        MainActivity activity = start();
        Calendar now = Calendar.getInstance();
        // Minutes since local midnight; for example, 23:58 gives 1438.
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        // start is five minutes ago and end one hour ahead, both taken mod 1440, so the window may
        // wrap past midnight: at 1438, start is 2873 % 1440 = 1433 and end is 1498 % 1440 = 58,
        // and the current minute lies inside an open window.
        importTheme(activity, theme("Вечер", "{\"days\":127,\"start\":" + (minute + 1435) % 1440
                + ",\"end\":" + (minute + 60) % 1440 + "}", null));
        // The import completes asynchronously, so the message is awaited on whatever activity the
        // controller holds at that moment.
        Host.await(() -> Host.shows(Host.root(controller.get()), "Тема «Вечер» сохранена и включится по расписанию."));
        // Saving a scheduled theme leaves the current profile unchanged.
        assertEquals("Дом", new LauncherStore(activity).current().name);
        activity.onBackPressed();
        // The scheduled theme appears only after this pause and resume, as shown by its style
        // title.
        controller.pause().resume();
        assertTrue(Host.shows(Host.root(activity), "Вечерний экран"));
        Host.click(Host.root(activity), "Профили");
        Host.click(Host.root(activity), "Дом");
        // After Дом is picked by hand, a further resume inside the same open window does not
        // switch back to the theme.
        controller.pause().resume();
        assertFalse(Host.shows(Host.root(activity), "Вечерний экран"));
    }

    /** Job 13: a theme file becomes a profile with its wallpaper, layout, style, season and apps. */
    @Test public void themeFileImportsAsProfile() throws Exception {
        MainActivity activity = start();
        // A null schedule makes an immediate theme, and the JPEG travels in the file as its
        // wallpaper.
        importTheme(activity, theme("Зима", "null", jpeg()));
        Host.await(() -> Host.shows(Host.root(controller.get()), "Тема «Зима» применена."));
        LauncherStore.Profile profile = new LauncherStore(activity).current();
        assertEquals("Зима", profile.name);
        // The theme's apps replace the dock entirely, which is why the first default app is no
        // longer shown below.
        assertEquals(List.of("ru.kinopoisk"), profile.dock);
        assertEquals(300, profile.layout.dockX);
        assertEquals("winter", profile.season);
        // profile.wallpaper holds a name that wallpaper() resolves to a file in the store.
        assertTrue(new LauncherStore(activity).wallpaper(profile.wallpaper).isFile());
        View root = Host.root(activity);
        assertTrue(Host.shows(root, "Вечерний экран"));
        assertFalse(Host.shows(root, "Netflix"));
        // 64 is the width of jpeg()'s image, so the wallpaper view is showing the imported
        // picture.
        assertEquals(64, wallpaperView(activity).getDrawable().getIntrinsicWidth());
    }

    /** Job 13's refusals: ThemeFile's own message, a damaged file, and the profile limit. */
    @Test public void themeFilesAreRefused() throws Exception {
        MainActivity activity = start();
        // Changing only the format marker leaves well-formed JSON that ThemeFile rejects with its
        // own message.
        importTheme(activity, theme("Зима", "null", null).replace("quiet-screen-theme", "other"));
        Host.await(() -> Host.shows(Host.root(controller.get()), "Выберите файл оформления из редактора «Тихий экран»."));
        // Truncated JSON is reported as a damaged file rather than as the wrong format.
        importTheme(activity, "{\"format\":");
        Host.await(() -> Host.shows(Host.root(controller.get()), "Файл темы повреждён."));
        // Profiles are created directly in the store up to PROFILE_LIMIT, then the first one is
        // selected again; the restart makes the activity load this full set before the next
        // import.
        LauncherStore store = new LauncherStore(activity);
        while (store.profiles.size() < LauncherStore.PROFILE_LIMIT) store.create("Лишний", List.of());
        store.select(store.profiles.get(0));
        activity = restart();
        importTheme(activity, theme("Зима", "null", jpeg()));
        // This theme carries a wallpaper, yet the check below finds the wallpaper folder empty, so
        // a refused import leaves no file behind.
        Host.await(() -> Host.shows(Host.root(controller.get()), "Больше профилей не помещается: удалите один из них."));
        assertEquals(LauncherStore.PROFILE_LIMIT, new LauncherStore(activity).profiles.size());
        assertEquals(0, new LauncherStore(activity).wallpaperFolder.list().length);
    }

    /** Job 14: an image picked and shown, a gallery picture, reset, an unreadable image refused. */
    @Test public void wallpaperIsChanged() throws Exception {
        MainActivity activity = start();
        Host.click(Host.root(activity), "Обои");
        Host.click(Host.root(activity), "Выбрать изображение");
        pick(activity, "image/*", jpeg());
        // The picked image is copied asynchronously; the profile's wallpaper name becomes
        // non-empty once the copy is done.
        Host.await(() -> !new LauncherStore(activity).current().wallpaper.isEmpty());
        LauncherStore store = new LauncherStore(activity);
        File copied = store.wallpaper(store.current().wallpaper);
        assertTrue(copied.isFile());
        assertEquals(64, wallpaperView(activity).getDrawable().getIntrinsicWidth());
        // Choosing a gallery picture records the gallery and deletes the previously copied file.
        Host.click(Host.root(activity), "Обои taiga");
        assertEquals(ThemeGallery.TAIGA, new LauncherStore(activity).current().gallery);
        assertFalse(copied.exists());
        // Reset falls back to the COAST gallery picture rather than to no wallpaper.
        Host.click(Host.root(activity), "Сбросить обои");
        assertEquals(ThemeGallery.COAST, new LauncherStore(activity).current().gallery);
        Host.click(Host.root(activity), "Выбрать изображение");
        // Text bytes offered under an image type must fail to decode, which leaves the wallpaper
        // name empty.
        pick(activity, "image/*", "не изображение".getBytes(StandardCharsets.UTF_8));
        Host.await(() -> Host.shows(Host.root(controller.get()), "Не удалось открыть изображение. Выберите другое."));
        assertEquals("", new LauncherStore(activity).current().wallpaper);
    }

    private static ImageView wallpaperView(MainActivity activity) {
        // The wallpaper is taken as the first child of the content view's first child, so this
        // lookup depends on the top-level order of the home layout.
        return (ImageView) ((FrameLayout) Host.content(activity).getChildAt(0)).getChildAt(0);
    }

    private void importTheme(MainActivity activity, String json) throws Exception {
        // Back is pressed first; themeFilesAreRefused calls this helper three times in a row, each
        // time after a refusal message, and the last call comes after a restart.
        activity.onBackPressed();
        Host.click(Host.root(activity), "Профили");
        Host.click(Host.root(activity), "Загрузить тему");
        // ThemeFile.MIME is the type the theme picker is expected to request.
        pick(activity, ThemeFile.MIME, json.getBytes(StandardCharsets.UTF_8));
    }

    /** Answers the document picker that the activity opened with a file of the given text. */
    private static void pick(MainActivity activity, String type, byte[] content) throws Exception {
        // If nothing was started for a result, Robolectric returns null here and the test fails on
        // .intent.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        assertEquals(type, request.getType());
        File file = File.createTempFile("picked", ".bin");
        Files.write(file.toPath(), content);
        // The URI path is the temp file's absolute path under the Host.Documents authority, so the
        // provider registered in apps() can find the file; the reply arrives as if the picker had
        // returned RESULT_OK.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://" + Host.Documents.AUTHORITY + file.getPath())));
    }

    /** A 64×36 JPEG. */
    private static byte[] jpeg() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Only the width, 64, is asserted later, through the decoded drawable.
        Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        return bytes.toByteArray();
    }

    private static String theme(String name, String schedule, byte[] wallpaper) {
        // schedule is spliced in as raw JSON, so callers pass "null" or an object literal; the
        // wallpaper, when given, becomes Base64 text. name is inserted without escaping, so it
        // must not contain quotes. The single app and the dock x of 300 are what
        // themeFileImportsAsProfile checks.
        return "{\"format\":\"quiet-screen-theme\",\"version\":3,\"name\":\"" + name + "\",\"gallery\":\"taiga\","
                + "\"style\":{\"title\":\"Вечерний экран\",\"icon\":\"orbit\",\"accent\":\"#203040\",\"motion\":true},"
                + "\"season\":\"winter\",\"schedule\":" + schedule + ",\"apps\":[\"ru.kinopoisk\"],"
                + "\"layout\":{\"clock\":{\"x\":60,\"y\":150,\"size\":\"l\"},\"weather\":{\"x\":900,\"y\":150,\"size\":\"s\"},"
                + "\"dock\":{\"x\":300,\"y\":400,\"width\":800,\"opacity\":60,\"alignment\":\"center\",\"rows\":2}},"
                + "\"wallpaper\":" + (wallpaper == null ? "null" : "\"" + Base64.getEncoder().encodeToString(wallpaper) + "\"") + "}";
    }
}
