/*
 * Holds a fixed placement for the clock, weather and dock widgets, parsed from a JSON object and
 * written back by json() in the same shape. parse limits each coordinate's upper bound by the
 * widget's scaled size, so a larger size leaves less room. load wraps parse and falls back to
 * DEFAULT when the object is null or any field is missing or out of range. The instance methods
 * derive scaled sizes, dock inset, capacity and row lengths from the stored values.
 */
package tv.alvira.home;

import org.json.JSONException;
import org.json.JSONObject;

/** Placement of the TV home widgets. */
final class HomeLayout {
    /**
     * Arguments follow the constructor order: clock x and y, weather x and y, dock x, y, width and
     * opacity, then clock size, weather size, dock alignment and one dock row.
     */
    static final HomeLayout DEFAULT = new HomeLayout(54, 158, 956, 154, 57, 499, 1166, 69, "m", "m", "left", 1);
    static final int CLOCK_WIDTH = 430;
    static final int CLOCK_HEIGHT = 181;
    static final int WEATHER_WIDTH = 264;
    static final int WEATHER_HEIGHT = 192;
    static final int DOCK_COLUMNS = 8;
    static final int DOCK_ROW_STEP = 108;

    final int clockX, clockY, weatherX, weatherY, dockX, dockY, dockWidth, dockOpacity, dockRows;
    final String clockSize, weatherSize, dockAlign;

    private HomeLayout(
            int clockX, int clockY, int weatherX, int weatherY, int dockX, int dockY,
            int dockWidth, int dockOpacity, String clockSize, String weatherSize, String dockAlign,
            int dockRows) {
        this.clockX = clockX;
        this.clockY = clockY;
        this.weatherX = weatherX;
        this.weatherY = weatherY;
        this.dockX = dockX;
        this.dockY = dockY;
        this.dockWidth = dockWidth;
        this.dockOpacity = dockOpacity;
        this.clockSize = clockSize;
        this.weatherSize = weatherSize;
        this.dockAlign = dockAlign;
        this.dockRows = dockRows;
    }

    /**
     * One bad field discards the whole object, so callers get either a fully valid layout or
     * DEFAULT, never a mix.
     */
    static HomeLayout load(JSONObject value) {
        if (value == null) return DEFAULT;
        try {
            return parse(value);
        } catch (JSONException error) {
            return DEFAULT;
        }
    }

    /**
     * A missing dock object throws here, which load turns into DEFAULT; json() always writes rows,
     * so a saved layout reparses with multiRow set.
     */
    static HomeLayout parse(JSONObject value) throws JSONException {
        // Dock rows are only read when the dock declares them.
        return parse(value, value.getJSONObject("dock").has("rows"));
    }

    static HomeLayout parse(JSONObject value, boolean multiRow) throws JSONException {
        JSONObject clock = value.getJSONObject("clock");
        JSONObject weather = value.getJSONObject("weather");
        JSONObject dock = value.getJSONObject("dock");
        // Width is read first because the dock's x limit depends on it: a width of 1166 allows x
        // from 34 to 80, while 750 allows up to 496.
        int dockWidth = number(dock, "width", 750, 1166);
        int dockRows = multiRow ? number(dock, "rows", 1, 2) : 1;
        String clockSize = choice(clock, "size", "m", "s|m|l");
        String weatherSize = choice(weather, "size", "m", "s|m|l");
        // Each upper bound shrinks by the scaled widget size: for a small clock scaled(430, 78) is
        // 335, so x may reach 911, and a two-row dock limits y to 644 - 224 = 420.
        return new HomeLayout(
                number(clock, "x", 34, 1246 - scaled(CLOCK_WIDTH, clockScale(clockSize))),
                number(clock, "y", 96, 692 - scaled(CLOCK_HEIGHT, clockScale(clockSize))),
                number(weather, "x", 34, 1246 - scaled(WEATHER_WIDTH, weatherScale(weatherSize))),
                number(weather, "y", 96, 692 - scaled(WEATHER_HEIGHT, weatherScale(weatherSize))),
                number(dock, "x", 34, 1246 - dockWidth),
                number(dock, "y", 96, 644 - dockBodyHeight(dockRows)), dockWidth,
                number(dock, "opacity", 25, 100), clockSize, weatherSize,
                choice(dock, "alignment", "left", "left|center|right"), dockRows);
    }

    /**
     * The fallback must also match the grammar, and String.matches needs the whole string to
     * match, so "s|m|l" accepts only one of those letters; a non-string value throws.
     */
    private static String choice(JSONObject object, String field, String fallback, String grammar)
            throws JSONException {
        Object value = fallback;
        if (object.has(field)) value = object.get(field);
        if (value instanceof String && ((String) value).matches(grammar)) return (String) value;
        throw new JSONException("Invalid layout choice for " + field);
    }

    int clock(int base) { return scaled(base, clockScale(clockSize)); }

    int weather(int base) { return scaled(base, weatherScale(weatherSize)); }

    /**
     * Offset of the dock content within the free width: half of it when centred, all of it when
     * right-aligned, 0 otherwise.
     */
    int dockInset(int width) {
        return "center".equals(dockAlign) ? width / 2 : "right".equals(dockAlign) ? width : 0;
    }

    int capacity() { return dockRows * DOCK_COLUMNS; }

    /**
     * Ceiling division across rows: 9 items on 2 rows gives (9 + 1) / 2 = 5; zero items still
     * yields 1.
     */
    int rowLength(int items) { return Math.max(1, (items + dockRows - 1) / dockRows); }

    int dockBodyHeight() { return dockBodyHeight(dockRows); }

    /**
     * One row gives 116, two rows 116 + 108 = 224.
     */
    private static int dockBodyHeight(int rows) { return 58 * 2 + (rows - 1) * DOCK_ROW_STEP; }

    private static int clockScale(String size) {
        return "s".equals(size) ? 78 : "l".equals(size) ? 118 : 100;
    }

    private static int weatherScale(String size) {
        return "s".equals(size) ? 82 : "l".equals(size) ? 116 : 100;
    }

    /**
     * Percent scaling rounded half up for non-negative values: (430 * 118 + 50) / 100 = 507.
     */
    private static int scaled(int base, int percent) { return (base * percent + 50) / 100; }

    /**
     * A missing field throws through get; a number passes only inside the inclusive range and
     * without a fractional part, so 12.0 gives 12 while 12.5 or a string throws.
     */
    static int number(JSONObject object, String field, int minimum, int maximum) throws JSONException {
        Object value = object.get(field);
        if (value instanceof Number) {
            double number = ((Number) value).doubleValue();
            if (number >= minimum && number <= maximum && number == Math.rint(number)) {
                return (int) number;
            }
        }
        throw new JSONException("Invalid layout value for " + field);
    }

    JSONObject json() throws JSONException {
        return new JSONObject()
                .put("clock", new JSONObject().put("x", clockX).put("y", clockY)
                        .put("size", clockSize))
                .put("weather", new JSONObject().put("x", weatherX).put("y", weatherY)
                        .put("size", weatherSize))
                .put("dock", new JSONObject().put("x", dockX).put("y", dockY)
                        .put("width", dockWidth).put("opacity", dockOpacity)
                        .put("alignment", dockAlign).put("rows", dockRows));
    }
}
