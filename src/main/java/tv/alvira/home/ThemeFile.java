/*
 * Validates a theme file read from a stream and can write its embedded wallpaper to disk. read
 * buffers the whole stream under a size cap, parses it as JSON, and checks the format tag and a
 * numeric version of 1, 2 or 3. It reads the fields later versions added only when the version has
 * them, and uses defaults otherwise. readApps and readWallpaper check the app list and the Base64
 * JPEG, and each rejection surfaces as IOException or JSONException. saveWallpaper then persists
 * the checked image bytes of a loaded instance.
 */
package tv.alvira.home;

import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ThemeFile {
    static final String MIME = "application/vnd.alvira.theme+json";
    private static final String FORMAT = "quiet-screen-theme";
    /**
     * Upper bound on the raw file in bytes, checked while reading so an oversized stream fails
     * before it is fully buffered.
     */
    private static final int MAX_FILE = 1_300_000;
    /**
     * Equals the 1,228,800-character Base64 cap in readWallpaper times 3/4, so the two limits
     * agree.
     */
    private static final int MAX_IMAGE_BYTES = 921_600;

    final String name;
    final HomeLayout layout;
    final List<String> apps;
    final byte[] wallpaper;
    final ThemeGallery gallery;
    final ThemeStyle style;
    final String season;
    final ThemeSchedule schedule;

    private ThemeFile(String name, HomeLayout layout, List<String> apps, byte[] wallpaper,
                      ThemeGallery gallery, ThemeStyle style, String season,
                      ThemeSchedule schedule) {
        this.name = name; this.layout = layout; this.apps = apps; this.wallpaper = wallpaper;
        this.gallery = gallery; this.style = style; this.season = season;
        this.schedule = schedule;
    }

    static ThemeFile read(InputStream input) throws IOException, JSONException {
        if (input == null) throw new IOException("Файл оформления недоступен.");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) {
            // The check runs before writing, so no more than MAX_FILE bytes are ever held, and a
            // stream of exactly MAX_FILE bytes is accepted.
            if (bytes.size() + read > MAX_FILE) throw new IOException("Файл оформления слишком большой.");
            bytes.write(buffer, 0, read);
        }
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        double version = json.optDouble("version");
        // optDouble would coerce a string such as "2", so the instanceof Number test demands a
        // real JSON number; 2.0 still counts as version 2.
        if (!FORMAT.equals(json.optString("format"))
                || !(json.opt("version") instanceof Number)
                || (version != 1 && version != 2 && version != 3)) {
            throw new IOException("Выберите файл оформления из редактора «Тихий экран».");
        }
        // get throws JSONException when the key is missing. A non-string name becomes empty and is
        // rejected, as is a trimmed name over 24 characters or one containing a control character.
        Object rawName = json.get("name");
        String name = rawName instanceof String ? ((String) rawName).trim() : "";
        if (name.isEmpty() || name.length() > 24 || name.matches("(?s).*\\p{Cntrl}.*")) {
            throw new IOException("В файле указано недопустимое имя оформления.");
        }
        // Version 1 files get COAST and DEFAULT. From version 2 both keys are required, and an
        // unknown gallery id comes back as null.
        ThemeGallery gallery = version >= 2 ? ThemeGallery.find(json.getString("gallery"))
                : ThemeGallery.COAST;
        if (gallery == null) throw new IOException("Обои из этой темы недоступны в лаунчере.");
        ThemeStyle style = version >= 2 ? ThemeStyle.parse(json.getJSONObject("style"))
                : ThemeStyle.DEFAULT;
        // From version 3 the season and schedule keys are required; older files get "off" and a
        // null schedule.
        Object rawSeason = version >= 3 ? json.get("season") : "off";
        if (!(rawSeason instanceof String) || !isSeason((String) rawSeason)) {
            throw new IOException("Сезонный эффект недоступен.");
        }
        String season = (String) rawSeason;
        HomeLayout layout = HomeLayout.parse(json.getJSONObject("layout"), version >= 3);
        ThemeSchedule schedule = version >= 3 ? ThemeSchedule.parse(json.get("schedule")) : null;
        return new ThemeFile(name, layout, readApps(json.get("apps"), layout.capacity()),
                readWallpaper(json.get("wallpaper")), gallery, style, season, schedule);
    }

    static boolean isSeason(String value) {
        return value.matches("off|winter|love|spring|parade");
    }

    private static List<String> readApps(Object raw, int capacity) throws IOException {
        if (raw == JSONObject.NULL) return null;
        if (!(raw instanceof JSONArray)) throw new IOException("Некорректный список приложений.");
        JSONArray array = (JSONArray) raw;
        if (array.length() > capacity) throw new IOException("Слишком много приложений.");
        ArrayList<String> apps = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            Object value = array.opt(i);
            if (!(value instanceof String)) throw new IOException("Некорректное приложение в панели.");
            String id = (String) value;
            // Each id needs at least two dot-separated segments that each start with a letter, so
            // "tv.example" passes while "example" and "tv.1app" fail; a repeated id is rejected
            // too.
            if (id.length() > 128 || !id.matches("[A-Za-z][A-Za-z0-9_]*(?:[.][A-Za-z][A-Za-z0-9_]*)+")
                    || apps.contains(id)) {
                throw new IOException("Некорректное приложение в панели.");
            }
            apps.add(id);
        }
        return apps;
    }

    private static byte[] readWallpaper(Object raw) throws IOException {
        if (raw == JSONObject.NULL) return null;
        if (!(raw instanceof String)) throw new IOException("Некорректные обои.");
        String encoded = (String) raw;
        if (encoded.isEmpty() || encoded.length() > 1_228_800) {
            throw new IOException("Изображение слишком большое.");
        }
        byte[] data;
        try {
            data = Base64.decode(encoded, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            throw new IOException("Не удалось прочитать обои.", e);
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // Only the header is decoded. For bytes BitmapFactory cannot read, outMimeType stays null
        // and the check below rejects them.
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        if (data.length > MAX_IMAGE_BYTES || !"image/jpeg".equals(bounds.outMimeType)
                || bounds.outWidth < 1 || bounds.outWidth > 1920
                || bounds.outHeight < 1 || bounds.outHeight > 1080) {
            throw new IOException("Изображение в файле имеет неподдерживаемый размер или формат.");
        }
        return data;
    }

    String saveWallpaper(File directory) throws IOException {
        if (wallpaper == null) return "";
        // isDirectory is checked again after a failed mkdirs, so a directory created elsewhere in
        // between still counts.
        if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) {
            throw new IOException("Не удалось подготовить папку для обоев.");
        }
        // With a random name, each save writes a new file and never replaces an earlier one. The
        // caller gets the bare file name, or an empty string when there is no wallpaper.
        String fileName = UUID.randomUUID() + ".jpg";
        File file = new File(directory, fileName);
        try (FileOutputStream stream = new FileOutputStream(file)) {
            stream.write(wallpaper);
            // Forces the bytes to storage before the name is returned. On any write failure the
            // partial file is deleted and the exception is rethrown.
            stream.getFD().sync();
        } catch (IOException e) {
            file.delete();
            throw e;
        }
        return fileName;
    }
}
