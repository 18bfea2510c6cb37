/*
 * Follows the first start through TutorialActivity. MainActivity must start the tutorial only
 * once, and then the test turns the pages by their buttons, picks a view style, logs in with an
 * account registered on StandInServer and finishes. page gets a page's view from the pager
 * adapter's fragment for that position. instantiateItem hands back the fragment the adapter
 * already holds, so taps go to the live pages.
 */
package de.obvenix.epaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(EpaperTestRunner.class)
public class TutorialTest {

    private static View page(ViewPager pager, int position) {
        return ((androidx.fragment.app.Fragment) ((FragmentStatePagerAdapter) pager.getAdapter()).instantiateItem(pager, position)).getView();
    }

    @Test
    public void firstStartRunsTheTutorialChoosingTheViewAndLoggingIn() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The device id is set from LoginTest.DEVICE before any activity reads it.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, LoginTest.DEVICE);
        StandInServer server = StandInServer.start();
        try {
            server.addAccount("leser@example.org", "geheim", 10).products.put("LDZ", "Leine-Deister-Zeitung Digital");
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            Intent tutorial = shadowOf(main).getNextStartedActivity();
            assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
            // A second MainActivity in the same run starts nothing, which shows that the first
            // start is remembered.
            assertNull("only on the first start", shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).getNextStartedActivity());

            // turned once (the activity is made anew): the pages still move on
            TutorialActivity steps = Robolectric.buildActivity(TutorialActivity.class, tutorial).setup().recreate().get();
            ViewPager pager = steps.findViewById(R.id.tutorial_viewpager);
            page(pager, 0).findViewById(R.id.weiter_btn).performClick();
            assertEquals(1, pager.getCurrentItem());
            page(pager, 1).findViewById(R.id.modern_linear).performClick();
            // Choosing the modern layout stores 1 as standardview in appconfig.
            assertEquals(1, app.getSharedPreferences("appconfig", Context.MODE_PRIVATE).getInt("standardview", 0));
            page(pager, 1).findViewById(R.id.weiter_btn).performClick();
            assertEquals(2, pager.getCurrentItem());

            View login = page(pager, 2);
            ((EditText) login.findViewById(R.id.benutzername_edit)).setText("leser@example.org");
            ((EditText) login.findViewById(R.id.passwort_edit)).setText("geheim");
            login.findViewById(R.id.anmelde_btn).performClick();
            // The login goes to the server, so the test waits until the finished layout becomes
            // visible before reading the greeting.
            Ui.waitFor("the login", () -> login.findViewById(R.id.anmelden_layout_finished).getVisibility() == View.VISIBLE);
            assertEquals("Hallo, Erika Muster", ((TextView) login.findViewById(R.id.textview_hallo)).getText().toString());
            login.findViewById(R.id.weiter_btn).performClick();
            assertEquals(3, pager.getCurrentItem());

            page(pager, 3).findViewById(R.id.fertig_btn).performClick();
            // The last page's button ends the tutorial by finishing its activity.
            assertTrue(steps.isFinishing());
        } finally {
            server.stop();
        }
    }
}
