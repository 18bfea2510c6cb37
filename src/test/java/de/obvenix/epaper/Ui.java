package de.obvenix.epaper;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.ListView;

import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import de.obvenix.epaper.CostomControls.M31FragmentExt;
import de.obvenix.epaper.Models.MenuModel;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.Supplier;

/** Test helper: runs the main looper with real time for network replies, and works MainActivity as a user does. */
final class Ui {

    private Ui() {
    }

    /** Waits until the supplier gives a value other than null or false. */
    static <T> T waitFor(String what, Supplier<T> value) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            T v = value.get();
            if (v != null && !Boolean.FALSE.equals(v)) return v;
            idle(10);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    static void idle(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** MainActivity after the first start (the tutorial has been shown). */
    static MainActivity startMain() {
        RuntimeEnvironment.getApplication().getSharedPreferences("appconfig", Context.MODE_PRIVATE)
                .edit().putBoolean("tutorialgezeigt", true).apply();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static M31FragmentExt content(MainActivity main) {
        return (M31FragmentExt) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Scrolls the list, as a user does, until a row shows a view with this id. */
    static <T extends View> T scrollTo(RecyclerView list, int id) {
        return waitFor("a row with " + list.getResources().getResourceEntryName(id), () -> {
            for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
                list.scrollToPosition(position);
                idle(10);
                T view = list.findViewById(id);
                if (view != null) return view;
            }
            return null;
        });
    }

    /** The view with this id in the newest window that has one (popups and dialogs included). */
    static <T extends View> T inWindows(int id) {
        T found = null;
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            T view = window.findViewById(id);
            if (view != null && window.isShown()) found = view;
        }
        return found;
    }

    /** The start page's pager of the current issues, once it shows both editions. */
    static ViewPager currentIssues(MainActivity main) {
        return waitFor("the current issues", () -> {
            ViewPager pager = main.findViewById(R.id.ausgabenswitcher);
            return pager != null && pager.getAdapter() != null && pager.getAdapter().getCount() == 2 ? pager : null;
        });
    }

    /** The start page's issue card at this pager position (0: the free Stadtausgabe, 1: the paid Kreisausgabe). */
    static ausgaben issueCard(MainActivity main, int position) {
        ViewPager pager = currentIssues(main);
        return (ausgaben) ((FragmentStatePagerAdapter) pager.getAdapter()).instantiateItem(pager, position);
    }

    /** The image loader threads running now: the app has one loader, each further one adds a thread. */
    static long picassoThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("Picasso-Dispatcher")).count();
    }

    /** Taps the side menu's entry with this title. */
    static void menu(MainActivity main, String title) {
        ListView menu = main.findViewById(R.id.menu_list);
        for (int i = 0; i < menu.getCount(); i++) {
            if (((MenuModel) menu.getItemAtPosition(i)).itemtitel.equals(title)) {
                View row = menu.getAdapter().getView(i, null, menu);
                menu.performItemClick(row, i, i);
                idle(10);
                return;
            }
        }
        throw new AssertionError("no menu entry " + title);
    }
}
