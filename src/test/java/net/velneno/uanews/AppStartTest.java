package net.velneno.uanews;

import android.app.Activity;

import net.velneno.uanews.gui.activities.newsticker.configuration.NewsTickerConfigurationActivity;
import net.velneno.uanews.host.AppTest;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The app's start from its launcher activity; also the README's start command, which prints the screen. */
public class AppStartTest extends AppTest {

    @Test
    public void firstStartOpensTheConfigurationScreen() {
        Activity screen = startFromLauncher();
        System.out.println("== " + screen.getClass().getSimpleName() + " ==\n" + screenText(screen));

        assertTrue(app instanceof ReaderApplication);
        assertEquals(NewsTickerConfigurationActivity.class, screen.getClass());
    }
}
