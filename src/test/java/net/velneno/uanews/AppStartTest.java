package net.velneno.uanews;

import android.app.Activity;

import net.velneno.uanews.gui.activities.newsticker.NewsTickerActivity;
import net.velneno.uanews.gui.activities.newsticker.configuration.NewsTickerConfigurationActivity;
import net.velneno.uanews.host.AppTest;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The app's start from its launcher activity; also the README's start command, which prints the screen. */
public class AppStartTest extends AppTest {

    @Test
    public void firstStartOpensTheConfigurationScreenWithTheBackendsPublishers() {
        Activity screen = startFromLauncher();
        assertTrue(app instanceof ReaderApplication);
        assertEquals(NewsTickerConfigurationActivity.class, screen.getClass());

        waitFor("the stand-in's publishers", () -> screenText(screen).contains("Київський щоденник"));
        System.out.println("== " + screen.getClass().getSimpleName() + " ==\n" + screenText(screen));
    }

    @Test
    public void laterStartOpensTheMainScreen() {
        passFirstRun().finish();

        assertEquals(NewsTickerActivity.class, startFromLauncher().getClass());
    }
}
