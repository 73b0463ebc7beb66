package net.velneno.uanews.host;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.velneno.uanews.service.ExchangeService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: what Android and the user give the app under Robolectric. ExchangeService
 * is created when first bound and bound the way the system binds it, and the user grants the storage permission the
 * splash asks for. The runner starts the news backend stand-in.
 */
@RunWith(AppTestRunner.class)
public abstract class AppTest {
    protected Application app;
    protected ExchangeService service;

    @Before
    public void startHost() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ExchangeService.class), new Binder() {
            /** The system creates the service when it is first bound, as here when its Messenger is made. */
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                if (service == null) {
                    service = Robolectric.buildService(ExchangeService.class).create().get();
                }
                return service.onBind(new Intent(app, ExchangeService.class)).queryLocalInterface(descriptor);
            }
        });
    }

    /** Runs the main looper (and time) until the condition holds, while the service's threads work. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The intent that a chooser the activity started offers. */
    public static Intent chosen(Activity activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** The next activity the app started, created and shown like the system does. */
    public static Activity next(Activity from) {
        waitFor("an activity to start", () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The app's start: the manifest's launcher activity, then the screen it opens. */
    public Activity startFromLauncher() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
            return next(Robolectric.buildActivity(type, launch).setup().get());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * What a user does on the first run: the configuration screen from the launcher, two publishers
     * picked in the ticker (Київський щоденник from the {f} tab, Львівський вісник from the {r} tab),
     * all categories left active as the screen offers them, then Back; returns the main screen once
     * its category overview shows news of the picked publishers.
     */
    protected Activity passFirstRun() {
        Activity config = startFromLauncher();
        waitFor("the stand-in's publishers and categories", () -> screenText(config).contains("Київський щоденник")
                && screenText(config).contains("Львівський вісник") && screenText(config).contains("Культура"));
        clickText(config, "Київський щоденник");
        clickText(config, "Львівський вісник");
        config.onBackPressed();
        Activity main = next(config);
        waitFor("news of the picked publishers", () -> screenText(main).contains("Парламент ухвалив нові бюджетні правила")
                || screenText(main).contains("Львів відкриває новий театральний сезон"));
        return main;
    }

    /** Clicks the (first) shown view whose text is the given one, or the clickable row holding it. */
    public static void clickText(Activity activity, String text) {
        View view = textView(activity, text);
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The (first) shown text view whose text is the given one. */
    public static TextView textView(Activity activity, String text) {
        View view = findText(activity.getWindow().getDecorView(), text);
        if (view == null) fail("no view shows " + text);
        return (TextView) view;
    }

    private static View findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The texts a user sees on the screen, one per line. */
    public static String screenText(Activity activity) {
        StringBuilder text = new StringBuilder();
        collect(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
