/*
 * Drives SplashScreen under Robolectric and checks that it hands over to MainActivity in two
 * cases: once with no server answering, and once with StandInServer running, where the ad data it
 * fetched must already be in AdSingleton by the time MainActivity is started. Both tests build the
 * splash activity and then poll it through nextStarted. That method advances the main looper in
 * small steps while real time passes, so that network callbacks from other threads can post their
 * results back.
 */
package de.obvenix.epaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import de.obvenix.epaper.util.AdSingleton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

import java.time.Duration;

@RunWith(EpaperTestRunner.class)
public class SplashScreenTest {

    /** Runs the main looper with real time for network replies until the activity starts another one. */
    static Intent nextStarted(Activity activity, long timeoutMs) throws InterruptedException {
        // The deadline is wall-clock time because replies come from real threads; idling the
        // looper without sleeping would not give those threads time to answer.
        long end = System.currentTimeMillis() + timeoutMs;
        Intent next = null;
        while (next == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            // Runs the tasks due within the next 10 ms of looper time, so a 10000 ms timeout makes
            // about 1000 rounds; if nothing has started by the deadline, null is returned.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            next = shadowOf(activity).getNextStartedActivity();
        }
        return next;
    }

    @Test
    public void launcherOpensMainActivityAfterNetworkError() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Checks that the manifest's launcher entry names SplashScreen, so the test starts the app
        // the same way a launcher does.
        assertEquals(SplashScreen.class.getName(), launch.getComponent().getClassName());
        Activity splash = Robolectric.buildActivity(SplashScreen.class, launch).setup().get();

        Intent next = nextStarted(splash, 10000);
        assertNotNull("SplashScreen started nothing", next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Once it has handed over, the splash screen has called finish, so it is not left below
        // MainActivity.
        assertTrue(splash.isFinishing());

        // Checks only that MainActivity can be set up from the very intent SplashScreen sent and
        // that its side menu list exists.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertNotNull(main.findViewById(R.id.menu_list));
    }

    @Test
    public void adsFromTheServerReachAdSingletonBeforeMainActivity() throws Exception {
        StandInServer server = StandInServer.start();
        try {
            Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
            Intent next = nextStarted(splash, 10000);
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
            // Reading these right after the handover shows that the splash screen stored the
            // server's ad reply before it started MainActivity; index 1 is the second section.
            assertEquals("/1234/epaper_issue", AdSingleton.getInstance().getIssueBannerAd().getAdUnitID());
            assertEquals("Sport", AdSingleton.getInstance().getArticleBannerAd().getAdSectionsList().get(1).getSection());
            assertEquals("Anzeige", AdSingleton.getInstance().gethtmlAdData().getAdHeader());
        } finally {
            server.stop();
        }
    }
}
