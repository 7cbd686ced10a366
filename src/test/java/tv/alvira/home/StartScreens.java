/*
 * Renders the first screen of the TV launcher and of the phone wizard under Robolectric with
 * native graphics, each with its own screen qualifiers, and writes each one as a PNG under
 * target/. The launcher run first starts a WeatherService process and installs a few apps so the
 * home screen has tiles to show, and it ends the process in a finally block. Both runs share
 * screenshot().
 */
package tv.alvira.home;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start: each program under Robolectric, its first screen written to target/ as PNG.
 * Excluded from the test run; `mvn -B test -Dtest=StartScreens` starts it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreens {
    @Test @Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
    public void tvLauncher() throws Exception {
        // The keystore path and password come from system properties, as in WeatherTest.
        Process weather = Host.stub("WeatherService", System.getProperty("stub.keystore"), System.getProperty("stub.password"));
        try {
            Host.install("com.netflix.ninja", "Netflix", Intent.CATEGORY_LEANBACK_LAUNCHER);
            Host.install("ru.kinopoisk", "Кинопоиск", Intent.CATEGORY_LEANBACK_LAUNCHER);
            Host.install("ru.rutube.app", "RUTUBE", Intent.CATEGORY_LEANBACK_LAUNCHER);
            Host.install("org.example.player", "Плеер", Intent.CATEGORY_LAUNCHER);
            screenshot(Robolectric.buildActivity(MainActivity.class).setup().get(), "tv-launcher.png");
        } finally {
            weather.destroy();
        }
    }

    @Test @Config(qualifiers = "w411dp-h891dp-port-xhdpi")
    public void phoneWizard() throws Exception {
        screenshot(Robolectric.buildActivity(PhoneSetupActivity.class).setup().get(), "phone-wizard.png");
    }

    private static void screenshot(Activity activity, String name) throws Exception {
        // Running pending main-looper work first lets layout and any posted updates finish, so the
        // decor view has its final size and content.
        shadowOf(Looper.getMainLooper()).idle();
        View view = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size in pixels.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target", name).getAbsoluteFile();
        try (FileOutputStream output = new FileOutputStream(file)) {
            // PNG is lossless, so Bitmap.compress ignores the quality of 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("Screenshot: " + file);
    }
}
