/*
 * Test helpers built on Robolectric. They register launchable apps with the shadow package
 * manager, run the main looper while background threads work until a condition holds, and find
 * views by exact text. They also click the nearest clickable ancestor of a view, start Java
 * programs from stubs/ as child processes, make temporary folders, and serve files by path through
 * a content provider so document picks can be simulated.
 */
package tv.alvira.home;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** The host's part in the tests: installed apps, the stand-ins' processes, waiting and clicking. */
final class Host {
    static Context context() { return RuntimeEnvironment.getApplication(); }

    /** Installs an app with one exported MAIN activity in the given launcher category. */
    static void install(String packageName, String label, String category) {
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        // Adds the activity info if it is absent; the fields set below are written back with
        // addOrUpdateActivity.
        ActivityInfo activity = shadowOf(context().getPackageManager()).addActivityIfNotPresent(component);
        activity.exported = true;
        activity.nonLocalizedLabel = label;
        shadowOf(context().getPackageManager()).addOrUpdateActivity(activity);
        // MAIN plus the given category, so package queries for that category find the activity.
        IntentFilter filter = new IntentFilter("android.intent.action.MAIN");
        filter.addCategory(category);
        shadowOf(context().getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /** Runs the main looper until the condition holds; worker threads run meanwhile. */
    static void await(BooleanSupplier condition) {
        // The wait gives up after 30 seconds.
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // idle runs tasks queued on the main looper, such as runOnUiThread posts from the
            // worker; the sleep gives other threads time.
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Views whose text or content description is exactly the given text. */
    static List<View> all(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText can also return views whose text merely contains the given text, so
        // the filter keeps only exact matches of content description or TextView text.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.removeIf(view -> !text.contentEquals(String.valueOf(view.getContentDescription()))
                && !(view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText())));
        return found;
    }

    static boolean shows(View root, String text) { return !all(root, text).isEmpty(); }

    /** Clicks the clickable view that shows the text, as a user choosing it would. */
    static void click(View root, String text) {
        // Idles first, so pending renders finish before the search.
        shadowOf(Looper.getMainLooper()).idle();
        for (View view : all(root, text)) {
            // Walks up from each match to its first clickable ancestor, since labels inside tiles
            // are not clickable themselves.
            for (View at = view; at != null; at = at.getParent() instanceof View ? (View) at.getParent() : null) {
                if (at.isClickable()) {
                    at.performClick();
                    // Idles again, so the render the click triggers completes before returning.
                    shadowOf(Looper.getMainLooper()).idle();
                    return;
                }
            }
        }
        throw new AssertionError("nothing to click: " + text);
    }

    /** Starts a stand-in from stubs/ as its own process; the caller destroys it. */
    static Process stub(String... arguments) throws IOException {
        // Runs a single source file with the current JVM's java launcher; the first argument names
        // the file in stubs/ and the rest are passed on.
        List<String> command = new ArrayList<>(List.of(
                System.getProperty("java.home") + "/bin/java", "stubs/" + arguments[0] + ".java"));
        command.addAll(List.of(arguments).subList(1, arguments.length));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The first line says the stand-in listens.
        StringBuilder line = new StringBuilder();
        // Reads byte by byte up to the first newline, with stderr merged in; it blocks until that
        // line arrives or the process exits.
        for (int read; (read = process.getInputStream().read()) != -1 && read != '\n'; ) line.append((char) read);
        if (!line.toString().contains("listening")) throw new IOException("stand-in did not start: " + line);
        return process;
    }

    static File folder(String name) throws IOException {
        // createTempFile reserves a unique name, which is then replaced by a directory of the same
        // name.
        File folder = File.createTempFile(name, "");
        folder.delete();
        folder.mkdirs();
        return folder;
    }

    static View root(android.app.Activity activity) { return activity.getWindow().getDecorView(); }

    static ViewGroup content(android.app.Activity activity) { return activity.findViewById(android.R.id.content); }

    /** The device's document provider: any file by its path, opened in the asked mode. */
    public static final class Documents extends ContentProvider {
        static final String AUTHORITY = "tv.alvira.test.documents";

        @Override public boolean onCreate() { return true; }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The URI's path is taken as a file path, and a mode such as "r" is parsed into open
            // flags. The other operations return null or 0.
            return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.parseMode(mode));
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] arguments) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { return 0; }
    }
}
