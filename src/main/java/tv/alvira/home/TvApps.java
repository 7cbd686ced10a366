/*
 * Lists launchable apps on the device other than this one and picks a default panel set. scan
 * queries leanback and then launcher activities, keeps the first exported match for each package,
 * and sorts by label under Russian collation. defaults puts installed preferred packages first.
 * App wraps one resolved activity, caches its icon and builds the intent that starts it.
 */
package tv.alvira.home;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import java.text.Collator;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Discovers apps from both leanback and launcher entries. */
final class TvApps {
    private static final String[] PREFERRED = {
            "com.google.android.youtube.tv", "com.netflix.ninja", "ru.kinopoisk",
            "ru.rutube.app", "com.ivi.client", "com.android.vending"
    };

    static final class App {
        private final ResolveInfo info;
        /**
         * Set from the first loaded icon, so later calls get new Drawable instances without
         * loading the icon again.
         */
        private Drawable.ConstantState cachedIcon;
        final String id;
        final String name;
        final String category;
        final ComponentName component;

        App(ResolveInfo info, String category, PackageManager manager) {
            this.info = info;
            this.category = category;
            id = info.activityInfo.packageName;
            CharSequence label = info.loadLabel(manager);
            name = label == null ? id : label.toString();
            component = new ComponentName(id, info.activityInfo.name);
        }

        Drawable icon(PackageManager manager) {
            if (cachedIcon != null) return cachedIcon.newDrawable();
            Drawable icon = info.loadIcon(manager);
            if (icon != null) cachedIcon = icon.getConstantState();
            return icon;
        }

        Intent launchIntent() {
            // Uses the category the app was found under, so a package listed under both starts its
            // leanback activity.
            return new Intent(Intent.ACTION_MAIN)
                    .addCategory(category)
                    .setComponent(component)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        }
    }

    static List<App> scan(Context context) {
        PackageManager manager = context.getPackageManager();
        Map<String, App> found = new LinkedHashMap<>();
        for (String category : new String[]{
                Intent.CATEGORY_LEANBACK_LAUNCHER, Intent.CATEGORY_LAUNCHER}) {
            Intent query = new Intent(Intent.ACTION_MAIN).addCategory(category);
            for (ResolveInfo resolve : manager.queryIntentActivities(query, 0)) {
                if (resolve.activityInfo == null || !resolve.activityInfo.exported) continue;
                String id = resolve.activityInfo.packageName;
                // Leanback is queried first, so a package present in both lists keeps its leanback
                // entry. This launcher's own package is left out.
                if (!id.equals(context.getPackageName()) && !found.containsKey(id)) {
                    found.put(id, new App(resolve, category, manager));
                }
            }
        }
        ArrayList<App> apps = new ArrayList<>(found.values());
        Collator collator = Collator.getInstance(new Locale("ru"));
        apps.sort((first, second) -> {
            int byName = collator.compare(first.name, second.name);
            // Equal labels fall back to package id, so ties keep a fixed order.
            return byName == 0 ? first.id.compareTo(second.id) : byName;
        });
        return apps;
    }

    static List<String> defaults(List<App> apps) {
        ArrayList<String> result = new ArrayList<>();
        for (String id : PREFERRED) {
            // Installed preferred ids come first, in PREFERRED order. Ids in apps are unique, so
            // each is added at most once.
            for (App app : apps) if (app.id.equals(id)) result.add(id);
        }
        for (App app : apps) {
            // The sorted list fills in only while fewer than five ids are chosen. If all six
            // preferred apps are installed, the result holds six.
            if (result.size() >= 5) break;
            if (!result.contains(app.id)) result.add(app.id);
        }
        return result;
    }
}
