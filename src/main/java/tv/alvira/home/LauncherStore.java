/*
 * Keeps the home profiles in private shared preferences, validating them once in the constructor
 * and rewriting the whole list on every save. current() picks the shown profile: one whose
 * schedule is active beats the manual selection, which beats the first profile. select remembers
 * the scheduled profile active at that moment, so refreshSchedule keeps the manual choice until
 * that schedule's window changes. Wallpaper files live in a private folder, and a profile's
 * previous file is deleted once it switches away or is removed; the same preferences also cache
 * weather forecasts per place.
 */
package tv.alvira.home;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Saved home profiles.
 */
final class LauncherStore {
    static final int PROFILE_LIMIT = 8;

    /**
     * Mutable profile record; a null schedule means time never picks it, and city may be null.
     */
    static final class Profile {
        final String id;
        String name;
        final ArrayList<String> dock = new ArrayList<>();
        String wallpaper = "";
        HomeLayout layout = HomeLayout.DEFAULT;
        ThemeStyle style = ThemeStyle.DEFAULT;
        ThemeGallery gallery = ThemeGallery.COAST;
        String season = "off";
        ThemeSchedule schedule;
        WeatherClient.Place city;

        Profile(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    final File wallpaperFolder;
    final ArrayList<Profile> profiles = new ArrayList<>();

    private final SharedPreferences preferences;
    /**
     * selectedId is the manual choice, scheduledId the profile forced by its schedule, and the
     * overridden pair the scheduled profile and window active at the last manual choice.
     */
    private String selectedId;
    private String scheduledId;
    private String overriddenId;
    private long overriddenWindow;

    LauncherStore(Context context) {
        preferences = context.getSharedPreferences("quiet-screen", Context.MODE_PRIVATE);
        wallpaperFolder = new File(context.getFilesDir(), "wallpapers");
        selectedId = preferences.getString("selected", "");
        JSONArray saved;
        try {
            saved = new JSONArray(preferences.getString("profiles", "[]"));
        } catch (JSONException ignored) {
            saved = new JSONArray();
        }
        // Entries that are not objects, have an empty id or repeat an earlier id are skipped. The
        // dock drops empty and repeated names and is cut to the parsed layout's capacity, so the
        // layout must be loaded before the dock.
        for (int index = 0; index < saved.length(); index++) {
            JSONObject value = saved.optJSONObject(index);
            if (value == null) continue;
            String id = value.optString("id");
            if (id.isEmpty() || find(id) != null) continue;
            Profile profile = new Profile(id, value.optString("name", "Дом"));
            profile.wallpaper = value.optString("wallpaper");
            profile.city = WeatherClient.Place.from(value.optJSONObject("city"));
            profile.layout = HomeLayout.load(value.optJSONObject("layout"));
            profile.style = ThemeStyle.load(value.optJSONObject("style"));
            String season = value.optString("season", "off");
            if (ThemeFile.isSeason(season)) profile.season = season;
            profile.schedule = ThemeSchedule.load(value.optJSONObject("schedule"));
            ThemeGallery gallery = ThemeGallery.find(value.optString("gallery"));
            if (gallery != null) profile.gallery = gallery;
            JSONArray dock = value.optJSONArray("dock");
            if (dock != null) {
                for (int item = 0;
                        item < dock.length() && profile.dock.size() < profile.layout.capacity();
                        item++) {
                    String packageName = dock.optString(item);
                    if (!packageName.isEmpty() && !profile.dock.contains(packageName)) {
                        profile.dock.add(packageName);
                    }
                }
            }
            profiles.add(profile);
        }
    }

    Profile find(String id) {
        for (Profile profile : profiles) if (profile.id.equals(id)) return profile;
        return null;
    }

    Profile current() {
        Profile scheduled = find(scheduledId);
        Profile selected = scheduled == null ? find(selectedId) : scheduled;
        // Needs at least one profile, which start ensures; an empty or unknown selected id falls
        // back to the first profile.
        return selected == null ? profiles.get(0) : selected;
    }

    void start(List<String> currentDock) {
        if (profiles.isEmpty()) create("Дом", currentDock);
    }

    Profile create(String name, List<String> dock) {
        Profile profile = new Profile(UUID.randomUUID().toString(), name);
        // A new profile has the default one-row layout, so the dock is cut to 8 apps.
        profile.dock.addAll(dock.subList(0, Math.min(dock.size(), profile.layout.capacity())));
        profiles.add(profile);
        select(profile);
        return profile;
    }

    /**
     * Returns false once eight profiles exist. The new profile keeps the current city, and the
     * current dock when the theme lists no apps.
     */
    boolean applyTheme(ThemeFile theme, String wallpaper) {
        if (profiles.size() >= PROFILE_LIMIT) return false;
        Profile previous = current();
        Profile profile = new Profile(UUID.randomUUID().toString(), theme.name);
        profile.city = previous.city;
        profile.layout = theme.layout;
        List<String> apps = theme.apps == null ? previous.dock : theme.apps;
        profile.dock.addAll(apps.subList(0, Math.min(apps.size(), profile.layout.capacity())));
        profile.style = theme.style;
        profile.gallery = theme.gallery;
        profile.wallpaper = wallpaper;
        profile.season = theme.season;
        profile.schedule = theme.schedule;
        profiles.add(profile);
        // A scheduled theme is only saved, not selected, so it appears when refreshSchedule finds
        // its window active.
        if (profile.schedule == null) select(profile);
        else save();
        return true;
    }

    /**
     * If a scheduled profile is active now, its id and window are stored so the next
     * refreshSchedule does not replace this choice at once.
     */
    void select(Profile profile) {
        Calendar now = Calendar.getInstance();
        Profile active = scheduled(now);
        overriddenId = active == null ? null : active.id;
        overriddenWindow = active == null ? 0 : active.schedule.windowAt(now);
        scheduledId = null;
        selectedId = profile.id;
        save();
    }

    /**
     * Returns true when current() changes identity. Example: the user selects A while scheduled B
     * is in window w; while B stays in w, A remains; once B's window changes or ends, the stored
     * override is cleared and B or the selection takes over.
     */
    boolean refreshSchedule(Calendar now) {
        Profile before = current();
        Profile active = scheduled(now);
        // A manual choice is overridden only by a different profile or a new interval.
        boolean manual = active != null && active.id.equals(overriddenId)
                && active.schedule.windowAt(now) == overriddenWindow;
        if (!manual) {
            overriddenId = null;
            overriddenWindow = 0;
        }
        scheduledId = active == null || manual ? null : active.id;
        return current() != before;
    }

    private Profile scheduled(Calendar now) {
        // Scans from the end, so among overlapping schedules the most recently added profile wins;
        // a window of 0 counts as inactive.
        for (int index = profiles.size() - 1; index >= 0; index--) {
            Profile profile = profiles.get(index);
            if (profile.schedule != null && profile.schedule.windowAt(now) != 0) return profile;
        }
        return null;
    }

    void delete(Profile profile) {
        // The last profile is kept. A deleted selection moves to the first remaining profile, and
        // the file is removed only after the list without it is saved.
        if (profiles.size() <= 1) return;
        profiles.remove(profile);
        if (selectedId.equals(profile.id)) selectedId = profiles.get(0).id;
        save();
        deleteWallpaper(profile.wallpaper);
    }

    void changeWallpaper(Profile profile, String name) {
        String previous = profile.wallpaper;
        profile.wallpaper = name;
        save();
        deleteWallpaper(previous);
    }

    void resetWallpaper(Profile profile) {
        profile.gallery = ThemeGallery.COAST;
        changeWallpaper(profile, "");
    }

    File wallpaper(String fileName) {
        // Only lowercase hex digits and dashes ending in .jpg map to a file; an empty name yields
        // null, so clearing a wallpaper deletes only the previous file.
        if (!fileName.matches("[a-f0-9-]+[.]jpg")) return null;
        return new File(wallpaperFolder, fileName);
    }

    void deleteWallpaper(String fileName) {
        File file = wallpaper(fileName);
        if (file != null) file.delete();
    }

    /**
     * Layout, style, gallery, season, schedule and city are written only when they differ from the
     * defaults the constructor assumes, compared by identity, so a missing key reloads as that
     * default. A JSONException becomes an IllegalStateException.
     */
    void save() {
        JSONArray value = new JSONArray();
        try {
            for (Profile profile : profiles) {
                JSONObject record = new JSONObject();
                record.put("id", profile.id);
                record.put("name", profile.name);
                record.put("wallpaper", profile.wallpaper);
                record.put("dock", new JSONArray(profile.dock));
                if (profile.layout != HomeLayout.DEFAULT) record.put("layout", profile.layout.json());
                if (profile.style != ThemeStyle.DEFAULT) record.put("style", profile.style.json());
                if (profile.gallery != ThemeGallery.COAST) {
                    record.put("gallery", profile.gallery.id);
                }
                if (!"off".equals(profile.season)) record.put("season", profile.season);
                if (profile.schedule != null) record.put("schedule", profile.schedule.json());
                if (profile.city != null) record.put("city", profile.city.json());
                value.put(record);
            }
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
        // apply writes asynchronously; the selected id is stored with the list so both reload
        // together.
        preferences.edit().putString("profiles", value.toString())
                .putString("selected", selectedId).apply();
    }

    /**
     * Malformed cached JSON gives null; a missing entry is passed to Forecast.from as an empty
     * object.
     */
    WeatherClient.Forecast forecast(WeatherClient.Place place) {
        try {
            return WeatherClient.Forecast
                    .from(new JSONObject(preferences.getString("weather:" + place.key(), "{}")));
        } catch (JSONException ignored) {
            return null;
        }
    }

    /**
     * Replaces any earlier forecast stored under the same place key.
     */
    void cache(WeatherClient.Place place, WeatherClient.Forecast forecast) {
        preferences.edit().putString("weather:" + place.key(), forecast.json().toString()).apply();
    }
}
