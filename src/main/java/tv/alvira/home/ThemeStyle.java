/*
 * Holds a theme's title, icon name, accent hex and motion flag. parse rejects any invalid field,
 * while load falls back to DEFAULT on null or invalid input. json writes the same four keys, so
 * its output parses again. readableAccent and iconResource turn the stored strings into a color
 * and a drawable.
 */
package tv.alvira.home;

import org.json.JSONException;
import org.json.JSONObject;

/** Title, icon, accent and motion setting saved with a theme. */
final class ThemeStyle {
    static final ThemeStyle DEFAULT = new ThemeStyle(
            "Тихий экран", "waves", "#AFF5E7", false);

    final String title;
    final String icon;
    final String accent;
    final boolean motion;

    private ThemeStyle(String title, String icon, String accent, boolean motion) {
        this.title = title;
        this.icon = icon;
        this.accent = accent;
        this.motion = motion;
    }

    static ThemeStyle load(JSONObject json) {
        if (json == null) return DEFAULT;
        try {
            return parse(json);
        } catch (JSONException rejected) {
            return DEFAULT;
        }
    }

    static ThemeStyle parse(JSONObject json) throws JSONException {
        String title = json.getString("title").trim();
        String icon = json.getString("icon");
        String accent = json.getString("accent");
        Object motion = json.get("motion");
        // The title is trimmed and capped at 28 characters. motion must be a JSON boolean, not the
        // string "true".
        if (title.isEmpty() || title.length() > 28 || title.matches("(?s).*\\p{Cntrl}.*")
                || !icon.matches("waves|mountain|orbit|spark")
                || !accent.matches("#[0-9a-fA-F]{6}") || !(motion instanceof Boolean)) {
            throw new JSONException("Invalid theme style");
        }
        return new ThemeStyle(title, icon, accent, (Boolean) motion);
    }

    JSONObject json() throws JSONException {
        return new JSONObject().put("title", title).put("icon", icon)
                .put("accent", accent).put("motion", motion);
    }

    /** Opaque accent color, brightened when its luminance is low so it stays readable. */
    int readableAccent() {
        // parse guarantees the #RRGGBB form, so substring(1) is always six hex digits.
        int rgb = Integer.parseInt(accent.substring(1), 16);
        int red = (rgb >> 16) & 0xff;
        int green = (rgb >> 8) & 0xff;
        int blue = rgb & 0xff;
        // Example #204060: 0.2126*32 + 0.7152*64 + 0.0722*96 ≈ 59.5, which is below 130. Each
        // channel then moves 55% toward 255, giving 155, 169 and 183, or 0xff9ba9b7.
        if (0.2126 * red + 0.7152 * green + 0.0722 * blue < 130) {
            red = (int) Math.round(red + (255 - red) * 0.55);
            green = (int) Math.round(green + (255 - green) * 0.55);
            blue = (int) Math.round(blue + (255 - blue) * 0.55);
        }
        return 0xff000000 | (red << 16) | (green << 8) | blue;
    }

    int iconResource() {
        switch (icon) {
            case "mountain": return R.drawable.brand_mountain;
            case "orbit": return R.drawable.brand_orbit;
            case "spark": return R.drawable.brand_spark;
            // Covers "waves", the only other value parse allows.
            default: return R.drawable.tv_mark;
        }
    }
}
