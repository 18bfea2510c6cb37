/*
 * Drives the main activity through an issue's modern article view. Setup runs the splash screen,
 * which fetches the ad data, and sets the "standardview" preference to pick the modern view. Each
 * test then opens the first issue card on the start page and works with its pages, article pages,
 * bookmarks, section menu or section filter. openModernView hands back the pager once the content
 * is an AusgabenViewpager, and articles hands back the current page's filled list. row scrolls a
 * list until a row with the given title is bound, and texts and find search view trees
 * recursively. Page positions are read back from the "lastsite_<issue id>" preference.
 */
package de.obvenix.epaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.doubleclick.PublisherAdView;

import de.obvenix.epaper.EvivaLoginUtils.UserModel;
import de.obvenix.epaper.EvivaLoginUtils.UserProductsModel;
import de.obvenix.epaper.Models.MenuModel;
import de.obvenix.epaper.util.AdSingleton;
import de.obvenix.epaper.util.AppController;
import de.obvenix.epaper.util.DBConnect;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

@RunWith(EpaperTestRunner.class)
public class ArticlesTest extends AppTest {

    /**
     * The "appconfig" preferences, written in setup and read by the tests that check the stored
     * page number.
     */
    private SharedPreferences pref;

    @Before
    public void adsAndModernView() {
        Robolectric.buildActivity(SplashScreen.class).setup(); // fetches the ad data
        // Holds setup until the ad singleton has an article banner, so the ad data is in place
        // before any issue view is built.
        Ui.waitFor("the ads", () -> AdSingleton.getInstance().getArticleBannerAd());
        pref = main.getSharedPreferences("appconfig", Context.MODE_PRIVATE);
        pref.edit().putInt("standardview", 1).apply(); // the modern view, as chosen in the tutorial
    }

    /** Taps the free issue on the start page and waits for its modern view. */
    private ViewPager openModernView() {
        Ui.issueCard(main, 0).getView().performClick();
        // The lambda answers null until the content fragment is the modern pager and its adapter
        // is set and visible; only then is the pager handed back.
        return Ui.waitFor("the modern view", () -> {
            ViewPager pages = main.findViewById(R.id.viewpager);
            return Ui.content(main) instanceof AusgabenViewpager && pages != null && pages.getAdapter() != null
                    && pages.getVisibility() == View.VISIBLE ? pages : null;
        });
    }

    /** The article list of the pager's current page. */
    private RecyclerView articles(ViewPager pages) {
        return Ui.waitFor("the page's articles", () -> {
            // On a FragmentStatePagerAdapter, instantiateItem returns the fragment already created
            // for that position, so this reaches the fragment of the page on screen rather than a
            // new one.
            Object page = ((FragmentStatePagerAdapter) pages.getAdapter()).instantiateItem(pages, pages.getCurrentItem());
            // Every page of this pager is taken to be an uebersicht_aktuelle_ausgabe; its view is
            // null until the fragment has created it.
            View view = ((uebersicht_aktuelle_ausgabe) page).getView();
            RecyclerView list = view == null ? null : view.findViewById(R.id.articleList);
            // A list with no children has no bound rows yet, so null is answered until at least
            // one row exists.
            return list != null && list.getChildCount() > 0 ? list : null;
        });
    }

    /**
     * Collects the trimmed text of every TextView with the given id, depth first in layout order
     * and starting with view itself, into found, which it also returns. Only attached children are
     * visited, so rows a RecyclerView has not bound are not counted.
     */
    private static List<String> texts(View view, int id, List<String> found) {
        if (view.getId() == id && view instanceof TextView) found.add(((TextView) view).getText().toString().trim());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), id, found);
        return found;
    }

    /** The list row (a tap target) that shows the article with this title. */
    private static View row(RecyclerView list, String title) {
        return Ui.waitFor("the row of " + title, () -> {
            // A RecyclerView only has children for rows it has laid out, so each adapter position
            // is scrolled to in turn. After each scroll and a short idle, the visible children are
            // checked for an artikeltitle1 equal to the title.
            for (int position = 0; list.getAdapter() != null && position < list.getAdapter().getItemCount(); position++) {
                list.scrollToPosition(position);
                Ui.idle(10);
                for (int i = 0; i < list.getChildCount(); i++) {
                    TextView shown = list.getChildAt(i).findViewById(R.id.artikeltitle1);
                    if (shown != null && shown.getText().toString().trim().equals(title)) return list.getChildAt(i);
                }
            }
            // No position showed the title, so the answer stays null.
            return null;
        });
    }

    /**
     * Depth-first search that returns the first view that is an instance of type, checking view
     * itself first; null when the tree holds none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void modernViewShowsEachPagesLongArticlesWithTheAdAndRemembersThePage() {
        ViewPager pages = openModernView();
        // Three pages, one pager item for each page of issue 1001.
        assertEquals(3, pages.getAdapter().getCount());
        RecyclerView list = articles(pages);
        row(list, "Neuer Radweg an der Uferstraße");
        row(list, "Wochenmarkt zieht auf den Rathausplatz");
        // The ad view sits inside the article list, among its rows.
        assertNotNull("the Lokales ad slot", find(list, PublisherAdView.class));

        // the header's supplements button lists the issue's supplement
        articles(pages).findViewById(R.id.prospekte).performClick();
        Ui.idle(10);
        // The supplements popup is its own window, so the list is searched across windows instead
        // of in main.
        RecyclerView supplements = Ui.inWindows(R.id.recyclerViewIssues);
        Ui.waitFor("the supplement", () -> supplements.getAdapter() != null && supplements.getAdapter().getItemCount() == 1);
        View popup = supplements.getRootView();
        // A down and up pair makes one full back key press, which closes the popup before the next
        // step.
        popup.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        popup.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

        // refresh loads the issue again
        articles(pages).findViewById(R.id.refreshIssue).performClick();
        // The load screen must be visible right after the click; the wait below then needs it GONE
        // once the reload has ended.
        assertEquals(View.VISIBLE, main.findViewById(R.id.loadScreenLinearLayout).getVisibility());
        Ui.waitFor("the issue loaded again", () -> main.findViewById(R.id.loadScreenLinearLayout).getVisibility() == View.GONE);

        pages.setCurrentItem(1);
        Ui.idle(10);
        // Item 1 is the second page, so the stored page number is position plus one: 2.
        assertEquals(2, pref.getInt("lastsite_1001", 0));
        // "Kurz notiert" has too few words for the modern view
        assertEquals(List.of("Heimsieg im Derby"), texts(articles(pages), R.id.artikeltitle1, new ArrayList<>()));

        articles(pages).findViewById(R.id.legacyIssue).performClick();
        Ui.waitFor("the classic view", () -> Ui.content(main) instanceof einzelseite_pdf_ansicht);
        // After the switch the stored page still reads 2, so the classic view keeps the page that
        // was read.
        Ui.waitFor("page 2 in the classic view", () -> pref.getInt("lastsite_1001", 0) == 2);
    }

    @Test
    public void articlePagesReadWithToolbarTextSizeSpeechAndBookmark() throws Exception {
        // Thread count of the image loader before any view; an equal count at the end shows that
        // no second loader was made.
        long loaders = Ui.picassoThreads();
        ViewPager pages = openModernView();
        row(articles(pages), "Wochenmarkt zieht auf den Rathausplatz").performClick();
        ViewPager articles = Ui.waitFor("the article pages", () -> Ui.content(main) instanceof einzelseite_viewpager
                ? (ViewPager) main.findViewById(R.id.viewpager) : null);
        assertEquals(3, articles.getAdapter().getCount()); // the page's two articles and its ad

        int size = AppController.getInstance().userfontsize;
        shadowOf(main).clickMenuItem(MainActivity.TOOLBAR_TEXTGROESSER);
        // Each size step is 2: from size to size + 2 with TEXTGROESSER, then back to size with
        // TEXTKLEINER.
        assertEquals(size + 2, (int) AppController.getInstance().userfontsize);
        shadowOf(main).clickMenuItem(MainActivity.TOOLBAR_TEXTKLEINER);
        assertEquals(size, (int) AppController.getInstance().userfontsize);

        // Fragment of article page 0, the article whose row was tapped.
        einzelseite shown = (einzelseite) ((FragmentStatePagerAdapter) articles.getAdapter()).instantiateItem(articles, 0);
        shown.getView().findViewById(R.id.speaker).performClick();
        // textToSpeech is private in einzelseite and is read by reflection, so the Robolectric
        // shadow of that engine can report the last spoken text.
        java.lang.reflect.Field tts = einzelseite.class.getDeclaredField("textToSpeech");
        tts.setAccessible(true);
        assertTrue(shadowOf((TextToSpeech) tts.get(shown)).getLastSpokenText().startsWith("Der Wochenmarkt zieht"));
        shown.getView().findViewById(R.id.savefavorit).performClick();
        // The bookmark button stores the shown article's element, 50021.
        assertTrue(DBConnect.getInstance().checkElementIDSavedTOLesezeichen(50021));

        articles.setCurrentItem(1);
        Ui.idle(10);
        // The page change must hold after the idle; only then is the loader count compared.
        assertEquals(1, articles.getCurrentItem());
        assertEquals("the lists and pages use the app's image loader", loaders, Ui.picassoThreads());
    }

    @Test
    public void bookmarksListBySectionOpenThroughTheGateAndAreRemoved() {
        // Bookmarks are shown from the database, so issue 1001 is downloaded and imported first.
        Download.issue(main, 1001);
        DBConnect.getInstance().saveLesezeichen(50011, 1001);
        DBConnect.getInstance().saveLesezeichen(50012, 1001);
        Ui.menu(main, "Lesezeichen");
        RecyclerView list = Ui.waitFor("the bookmarks", () -> {
            RecyclerView r = main.findViewById(R.id.favoarticleList);
            // Exactly two section headers, Lokales then Sport: one for each section that holds a
            // bookmark.
            return r != null && texts(r, R.id.sectiontitle, new ArrayList<>()).equals(List.of("Lokales", "Sport")) ? r : null;
        });

        // not logged in: the subscription offer
        row(list, "Heimsieg im Derby").performClick();
        // Tapping an article without a login shows a dialog, the subscription offer; it is
        // dismissed before the second tap.
        Ui.waitFor("the subscription offer", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        // a subscriber opens the article, the second bookmark, in its section
        UserModel reader = new UserModel();
        UserProductsModel product = new UserProductsModel();
        product.productname = "Leine-Deister-Zeitung Digital";
        reader.userProducts = new LinkedList<>(List.of(product));
        // This user holds the paper's digital product, the case the access gate lets through.
        AppController.getInstance().setUserdata(reader, false);
        row(list, "Heimsieg im Derby").performClick();
        ViewPager articles = Ui.waitFor("the article", () -> Ui.content(main) instanceof einzelseite_viewpager
                ? (ViewPager) main.findViewById(R.id.viewpager) : null);
        Ui.idle(10);
        View shown = ((einzelseite) ((FragmentStatePagerAdapter) articles.getAdapter()).instantiateItem(articles, articles.getCurrentItem())).getView();
        assertNotNull(shown);
        // The article pager's mObject is the page model, and its section name shows that the
        // article opened in Sport; a null mObject fails as "".
        assertEquals("Sport", ((einzelseite_viewpager) Ui.content(main)).mObject == null ? "" :
                ((de.obvenix.epaper.Models.PageNoSectionsModel) Ui.content(main).mObject).section.sectionname);

        main.getSupportFragmentManager().popBackStackImmediate();
        // Popping the back stack returns to the bookmark list, which is looked up again because it
        // is a new view.
        RecyclerView again = Ui.waitFor("the bookmarks", () -> main.findViewById(R.id.favoarticleList));
        // The bookmark button in a saved row toggles the bookmark off.
        row(again, "Heimsieg im Derby").findViewById(R.id.lesezeichenspeichern).performClick();
        assertFalse(DBConnect.getInstance().checkElementIDSavedTOLesezeichen(50012));
        // With its only bookmark gone, the Sport header drops out and Lokales is left.
        Ui.waitFor("one bookmark left", () -> texts(again, R.id.sectiontitle, new ArrayList<>()).equals(List.of("Lokales")));
    }

    @Test
    public void sectionMenuOpensTheSectionsOfTheIssueRead() {
        openModernView();
        // The drawer is opened without animation, so its list can be read after a short idle.
        main.<androidx.drawerlayout.widget.DrawerLayout>findViewById(R.id.drawer_layout).openDrawer(android.view.Gravity.START, false);
        Ui.idle(10);
        ListView menu = main.findViewById(R.id.menu_list);
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < menu.getCount(); i++) entries.add(((MenuModel) menu.getItemAtPosition(i)).itemtitel);
        // containsAll, since the menu has other entries besides the issue's three sections.
        assertTrue(entries.containsAll(List.of("Lokales", "Sport", "Kultur")));
        Ui.menu(main, "Sport");
        Ui.waitFor("the section", () -> Ui.content(main) instanceof rubriken_detail);
        RecyclerView list = Ui.waitFor("its articles", () -> {
            RecyclerView r = main.findViewById(R.id.rubrikarticleList);
            return r != null && r.getChildCount() > 1 ? r : null;
        });
        // The Sport section lists exactly one article, the derby report.
        assertEquals(List.of("Heimsieg im Derby"), texts(list, R.id.artikeltitle1, new ArrayList<>()));
    }

    @Test
    public void meineAusgabeShowsOnlyTheChosenSections() {
        ViewPager pages = openModernView();
        articles(pages).findViewById(R.id.myIssue_button).performClick();
        Ui.idle(10);
        Switch on = Ui.inWindows(R.id.my_issue_switch);
        // Switches the issue's own selection on, which shows the section list with one switch per
        // section.
        on.performClick();
        ListView sections = Ui.inWindows(R.id.myissueslistview);
        // Three rows, one for each section: Lokales, Sport, Kultur.
        Ui.waitFor("the sections", () -> sections.getChildCount() == 3);
        sections.getChildAt(1).findViewById(R.id.switch_rubrik).performClick(); // Sport off
        View flyout = Ui.<View>inWindows(R.id.my_issue_switch).getRootView(); // closed with the back key
        flyout.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        flyout.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // With Sport off, the pager loses that section's page and goes from three pages to two.
        Ui.waitFor("two pages", () -> {
            ViewPager p = main.findViewById(R.id.viewpager);
            return p != null && p.getAdapter() != null && p.getAdapter().getCount() == 2;
        });
    }
}
