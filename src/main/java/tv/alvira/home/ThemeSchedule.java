/*
 * Holds a weekly set of days with start and end minutes. It answers whether a moment falls inside
 * the window and when the current window began. parse enforces the ranges, load turns errors into
 * null, and json writes the same keys back.
 */
package tv.alvira.home;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/** An optional local-time, cross-midnight activity window stored in a theme file. */
final class ThemeSchedule {
    /**
     * Bit 0 is Monday through bit 6 Sunday, matching the day index windowAt derives.
     */
    final int days;
    final int start;
    final int end;

    private ThemeSchedule(int days, int start, int end) {
        this.days = days;
        this.start = start;
        this.end = end;
    }

    static ThemeSchedule load(JSONObject json) {
        if (json == null) return null;
        try {
            return parse(json);
        } catch (JSONException rejected) {
            return null;
        }
    }

    static ThemeSchedule parse(Object value) throws JSONException {
        if (value == JSONObject.NULL) return null;
        if (!(value instanceof JSONObject)) throw new JSONException("Invalid schedule");
        JSONObject json = (JSONObject) value;
        int days = HomeLayout.number(json, "days", 1, 0x7f);
        int start = HomeLayout.number(json, "start", 0, 1439);
        int end = HomeLayout.number(json, "end", 0, 1439);
        // Start equal to end is refused, because the cross-midnight branch would treat it as the
        // whole day.
        if (start == end) throw new JSONException("Invalid schedule range");
        return new ThemeSchedule(days, start, end);
    }

    boolean activeAt(int day, int minute) {
        if (start < end) return includes(day) && minute >= start && minute < end;
        // When start > end, minutes from start on belong to that day. Minutes before end belong to
        // a window opened the previous day, (day + 6) % 7.
        return (includes(day) && minute >= start)
                || (includes((day + 6) % 7) && minute < end);
    }

    /** Start of the currently active window (or zero), across midnight when needed. */
    long windowAt(Calendar clock) {
        // DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so Monday maps to 0 and Sunday to 6.
        int day = (clock.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        int minute = clock.get(Calendar.HOUR_OF_DAY) * 60
                + clock.get(Calendar.MINUTE);
        if (!activeAt(day, minute)) return 0;
        Calendar local = (Calendar) clock.clone();
        // For a 22:00-06:00 window at Tuesday 02:00, minute 120 is below start 1320, so the result
        // is Monday 22:00.
        if (minute < start) local.add(Calendar.DATE, -1);
        local.set(Calendar.HOUR_OF_DAY, start / 60);
        local.set(Calendar.MINUTE, start % 60);
        local.set(Calendar.SECOND, 0);
        local.set(Calendar.MILLISECOND, 0);
        return local.getTimeInMillis();
    }

    private boolean includes(int day) {
        return (days & (1 << day)) != 0;
    }

    JSONObject json() throws JSONException {
        return new JSONObject().put("days", days).put("start", start).put("end", end);
    }
}
