/*
 * Starts the app from its manifest's launcher activity under Robolectric and checks which screen
 * follows. A first start opens the configuration screen, and a start after a finished first run
 * opens the main screen. After the storage permission is granted from the splash's dialog, the
 * configuration screen opens exactly once. The base class grants that permission and binds the
 * service before each test, so the permission test takes it away again first.
 */
package net.velneno.uanews;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import net.velneno.uanews.gui.activities.newsticker.NewsTickerActivity;
import net.velneno.uanews.gui.activities.newsticker.configuration.NewsTickerConfigurationActivity;
import net.velneno.uanews.gui.activities.splash.SplashScreenActivity;
import net.velneno.uanews.host.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's start from its launcher activity; also the README's start command, which prints the screen. */
public class AppStartTest extends AppTest {

    @Test
    public void firstStartOpensTheConfigurationScreenWithTheBackendsPublishers() {
        // startFromLauncher builds the launcher activity and returns whatever screen it starts
        // next.
        Activity screen = startFromLauncher();
        // Checks that the manifest's application class is the one Robolectric created.
        assertTrue(app instanceof ReaderApplication);
        assertEquals(NewsTickerConfigurationActivity.class, screen.getClass());

        // The publisher list arrives through the service's threads, so the screen is polled until
        // its text appears.
        waitFor("the stand-in's publishers", () -> screenText(screen).contains("Київський щоденник"));
        System.out.println("== " + screen.getClass().getSimpleName() + " ==\n" + screenText(screen));
    }

    @Test
    public void laterStartOpensTheMainScreen() {
        // Finishing the main screen leaves the saved selection behind, so the next launch is no
        // longer a first start.
        passFirstRun().finish();

        assertEquals(NewsTickerActivity.class, startFromLauncher().getClass());
    }

    /** The storage permission asked for and granted: the splash, shown again after the dialog, opens the next screen once. */
    @Test
    public void grantingThePermissionOpensTheNextScreenOnce() {
        // Undoes the grant from AppTest.startHost so that the splash has to show the dialog.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        waitFor("the permission dialog", () -> shadowOf(splash.get()).getLastRequestedPermission() != null);

        // Pausing and then resuming around the result mirrors how the dialog covers the splash and
        // hands back to it.
        splash.pause();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowActivity.PermissionsRequest asked = shadowOf(splash.get()).getLastRequestedPermission();
        splash.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        splash.resume();
        // Two seconds of looper time let any delayed or repeated start of the next screen take
        // place before the count.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        List<String> screens = new ArrayList<>();
        // Drains every intent the splash started, not only the first, so a second start of the
        // same screen would show up as a duplicate entry.
        for (Intent started; (started = shadowOf(splash.get()).getNextStartedActivity()) != null; ) {
            // Intents without a component are skipped because they name no screen.
            if (started.getComponent() != null) screens.add(started.getComponent().getClassName());
        }
        assertEquals("the next screen opened once", Collections.singletonList(NewsTickerConfigurationActivity.class.getName()), screens);
    }
}
