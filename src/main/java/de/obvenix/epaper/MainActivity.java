/*
 * Hosts the app's screens in one content frame with a side drawer menu. The drawer is backed by
 * three parallel lists that addMenuItem keeps index-aligned. They hold a fixed block built in
 * onCreate and a tail of section entries, which rubrikenGeladen swaps for those of the issue last
 * opened through runFragment. Menu clicks, dialogs and callbacks navigate through runFragment, and
 * the four toolbar buttons act on whatever currentFragment finds.
 */
package de.obvenix.epaper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import de.obvenix.epaper.ArrayAdapter.MenuListArrayAdapter;
import de.obvenix.epaper.CostomControls.M31FragmentExt;
import de.obvenix.epaper.EvivaLoginUtils.EvivaLoginHelper;
import de.obvenix.epaper.EvivaLoginUtils.SessionHelper;
import de.obvenix.epaper.EvivaLoginUtils.UserModel;
import de.obvenix.epaper.Interfaces.BuildRubrikenMenu;
import de.obvenix.epaper.Interfaces.LoginHelperDelegate;
import de.obvenix.epaper.Interfaces.OnFragmentInteractionListener;
import de.obvenix.epaper.Models.IssuesModel;
import de.obvenix.epaper.Models.MenuModel;
import de.obvenix.epaper.Models.SectionModel;
import de.obvenix.epaper.util.AppConfig;
import de.obvenix.epaper.util.AppController;
import de.obvenix.epaper.util.DBConnect;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * The screen host: menu, toolbar buttons and the fragment content, started by SplashScreen.
 */
public class MainActivity extends AppCompatActivity implements OnFragmentInteractionListener, BuildRubrikenMenu, LoginHelperDelegate {

    // Toolbar-Buttons (ids der Menüeinträge)
    static final int TOOLBAR_EINZELARTIKEL = 1, TOOLBAR_UEBERSICHT = 2, TOOLBAR_TEXTKLEINER = 3, TOOLBAR_TEXTGROESSER = 4;

    private DrawerLayout drawer;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Drawer titles. Position i here lines up with position i in menuFragments and menuObjects, so
     * one click position selects a title, a fragment class and its payload.
     */
    private final LinkedList<MenuModel> menuItems = new LinkedList<>();
    private final ArrayList<Class> menuFragments = new ArrayList<>();
    private final ArrayList<Object> menuObjects = new ArrayList<>();
    private MenuListArrayAdapter menuAdapter;
    /**
     * Number of fixed entries, which is 11 once onCreate has added them. Every index from here on
     * is a section entry that rubrikenGeladen may drop.
     */
    private int festeMenuEintraege;
    /**
     * Id of the last IssuesModel handed to runFragment. The field starts at 0, which the drawer
     * listener reads as no issue opened yet.
     */
    private int aktuelleAusgabe;
    /**
     * Single-article mode for the whole activity, not per fragment. The toolbar button flips it,
     * and its checked state mirrors it.
     */
    private boolean einzelartikel = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        drawer = findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(this, drawer, R.string.menu_open, R.string.menu_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Each opening of the drawer reloads the section entries from the local database,
                // so they follow the issue most recently opened through runFragment.
                if (aktuelleAusgabe > 0) {
                    rubrikenGeladen(DBConnect.getInstance().getSections(aktuelleAusgabe));
                }
            }
        };
        drawer.addDrawerListener(drawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        drawerToggle.syncState();

        ListView menuList = findViewById(R.id.menu_list);
        menuAdapter = new MenuListArrayAdapter(this, menuItems);
        menuList.setAdapter(menuAdapter);
        menuList.setOnItemClickListener((parent, view, position, id) -> {
            drawer.closeDrawers();
            // Kontakt is matched by class, not by position, because it needs a login check and a
            // screenshot instead of a plain runFragment call.
            if (menuFragments.get(position) == Kontakt_Page.class) {
                openKontakt();
            } else {
                runFragment(menuFragments.get(position), -1, -1, menuObjects.get(position));
            }
        });
        addMenuItem("Startseite", StartPage.class, null);
        addMenuItem("Archiv", uebersicht_ausgaben_gesamt.class, null);
        addMenuItem("Meine Ausgaben", MeineAusgaben.class, null);
        addMenuItem("Magazine", Prospekte.class, null);
        addMenuItem("Lesezeichen", Lesezeichen_List.class, null);
        addMenuItem("Suche", SuchPage.class, null);
        addMenuItem("Profil", ProfilPage.class, null);
        addMenuItem("Abo-Shop", aboShop.class, null);
        addMenuItem("Kontakt", Kontakt_Page.class, null);
        addMenuItem("Rechtliches", RechtlichesFragment.class, null);
        addMenuItem("Website", webview.class, AppConfig.urlWebsite);
        // Taken after the last fixed entry and before any section entry exists, so rubrikenGeladen
        // can trim back to exactly these 11.
        festeMenuEintraege = menuItems.size();

        // eine gespeicherte Anmeldung wird beim Start geprüft
        UserModel user = AppController.getInstance().getUserdatamodel();
        // The stored login is checked again only on a fresh start, not on recreation after a
        // configuration change, and only when a user is stored.
        if (savedInstanceState == null && user != null) {
            new SessionHelper(new EvivaLoginHelper(AppController.getInstance(), user.login, user.passwort, true, this), false).start();
        }

        // On recreation the fragment manager restores the shown fragment and the back stack
        // itself, so the start page is added only on a fresh start.
        if (savedInstanceState == null) {
            // die Startseite ist der Grund der Navigation: kein Eintrag im Back-Stack
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new StartPage()).commit();
            // beim ersten Start das Tutorial zeigen
            SharedPreferences pref = getSharedPreferences("appconfig", Context.MODE_PRIVATE);
            if (!pref.getBoolean("tutorialgezeigt", false)) {
                // The flag is written before the tutorial starts, so the tutorial shows once even
                // if the user leaves it early.
                pref.edit().putBoolean("tutorialgezeigt", true).apply();
                startActivity(new Intent(this, TutorialActivity.class));
            }
        }
    }

    private void addMenuItem(String title, Class fragment, Object object) {
        MenuModel item = new MenuModel();
        item.itemid = menuItems.size();
        item.itemtitel = title;
        menuItems.add(item);
        menuFragments.add(fragment);
        menuObjects.add(object);
    }

    // the shown fragment; in a pager of articles the article on screen
    private M31FragmentExt currentFragment() {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (f != null) {
            // Child fragments are searched first. Of the pages a pager keeps alive, the one that
            // is resumed and has its menu visible is taken as the one on screen.
            for (Fragment page : f.getChildFragmentManager().getFragments()) {
                if (page instanceof M31FragmentExt && page.isResumed() && page.isMenuVisible()) {
                    return (M31FragmentExt) page;
                }
            }
        }
        // Without such a child, the content fragment itself is used if it is an M31FragmentExt.
        // Otherwise the result is null, which makes the toolbar buttons fall through.
        return f instanceof M31FragmentExt ? (M31FragmentExt) f : null;
    }

    // Rubriken der zuletzt geöffneten Ausgabe als Einträge unter dem festen Menü
    @Override
    public void rubrikenGeladen(LinkedList<SectionModel> sectionModels) {
        // Drops only the section entries from the tail of all three lists together. With 11 fixed
        // entries and 5 sections, the loop runs 5 times.
        while (menuItems.size() > festeMenuEintraege) {
            menuItems.removeLast();
            menuFragments.remove(menuFragments.size() - 1);
            menuObjects.remove(menuObjects.size() - 1);
        }
        for (SectionModel section : sectionModels) {
            addMenuItem(section.sectionname, rubriken_detail.class, section);
        }
        menuAdapter.notifyDataSetChanged();
    }

    // Das Kontaktformular braucht einen angemeldeten Benutzer; es bekommt ein Bildschirmfoto mit.
    private void openKontakt() {
        // Without a stored user, the login screen opens instead and no screenshot is taken.
        if (AppController.getInstance().getUserdatamodel() == null) {
            openLoginDialog();
            return;
        }
        View content = findViewById(R.id.content_frame);
        // Width and height are raised to at least 1 because Bitmap.createBitmap rejects zero
        // sizes, which the frame has before its first layout.
        Bitmap screenshot = Bitmap.createBitmap(Math.max(1, content.getWidth()), Math.max(1, content.getHeight()), Bitmap.Config.ARGB_8888);
        // Draws the frame's current view tree into the bitmap. The result travels to Kontakt_Page
        // as its payload object.
        content.draw(new Canvas(screenshot));
        runFragment(Kontakt_Page.class, -1, -1, screenshot);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Ids 1 to 4 from the constants tie these buttons to the switch in onOptionsItemSelected.
        // The Artikel button is drawn checked when single-article mode is on.
        menu.add(0, TOOLBAR_EINZELARTIKEL, 0, "Artikel").setCheckable(true).setChecked(einzelartikel)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(0, TOOLBAR_UEBERSICHT, 0, "Übersicht").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(0, TOOLBAR_TEXTKLEINER, 0, "A-").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(0, TOOLBAR_TEXTGROESSER, 0, "A+").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the home button first, so a tap on it opens or closes the drawer
        // and goes no further.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        M31FragmentExt fragment = currentFragment();
        if (fragment == null) {
            return super.onOptionsItemSelected(item);
        }
        switch (item.getItemId()) {
            case TOOLBAR_EINZELARTIKEL:
                // The flag flips before the fragment is told, so the button's checked state and
                // the fragment receive the same new value.
                einzelartikel = !einzelartikel;
                item.setChecked(einzelartikel);
                fragment.toggleEinzelartikel(einzelartikel);
                return true;
            case TOOLBAR_UEBERSICHT:
                fragment.zuruebersicht();
                return true;
            case TOOLBAR_TEXTKLEINER:
                fragment.textSizeDecrease();
                return true;
            case TOOLBAR_TEXTGROESSER:
                fragment.textSizeIncrease();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void userIsLoggedIn(UserModel user) {

    }

    @Override
    public void userLoginFailed(String loginWindowTitel, int positivbuttoncode) {

    }

    @Override
    public void aboveMaxAllowedSessions(ArrayList<String> sessions, boolean registerSession, EvivaLoginHelper helper, String message, String login, String password) {
        if (!message.isEmpty()) {
            new AlertDialog.Builder(this).setTitle("Anmeldung").setMessage(message).setPositiveButton("OK", null).show();
        }
    }

    @Override
    public void resumeSession() {

    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    @Override
    public void runFragment(Class fragmentToStart, int fragmentArg1, int fragmentArg2, Object object) {
        M31FragmentExt fragment;
        try {
            // Needs a public no-argument constructor. If reflection fails, the error is rethrown
            // as IllegalArgumentException naming the class.
            fragment = (M31FragmentExt) fragmentToStart.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(fragmentToStart.getName(), e);
        }
        // The payload is set on the instance, not in the arguments Bundle, which carries only the
        // two ints.
        fragment.mObject = object;
        // Opening an issue records its id, which the drawer uses for its section entries the next
        // time it opens.
        if (object instanceof IssuesModel) {
            aktuelleAusgabe = ((IssuesModel) object).id;
        }
        Bundle args = new Bundle();
        args.putInt(AppConfig.FRAGARGS1INT, fragmentArg1);
        args.putInt(AppConfig.FRAGARGS2INT, fragmentArg2);
        fragment.setArguments(args);
        // Each call replaces the frame and adds a back-stack entry named after the class, so Back
        // returns to the previous screen.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment)
                .addToBackStack(fragmentToStart.getSimpleName())
                .commit();
    }

    @Override
    public void openAboDialog(IssuesModel issuesModel) {
        // The positive button leads to the shop with the issue, the neutral one to the login
        // screen and the negative one to the web subscription page. A null issue gives the generic
        // message.
        new AlertDialog.Builder(this)
                .setTitle("Abonnement")
                .setMessage(issuesModel != null ? "Die Ausgabe " + issuesModel.name + " ist für Abonnenten." : "Dieser Inhalt ist für Abonnenten.")
                .setPositiveButton("Abo-Shop", (dialog, which) -> runFragment(aboShop.class, -1, -1, issuesModel))
                .setNeutralButton("Anmelden", (dialog, which) -> openLoginDialog())
                .setNegativeButton("Abo im Web", (dialog, which) -> runFragment(webview.class, -1, -1, AppConfig.urlWebsiteAbo))
                .show();
    }

    @Override
    public void openLoginDialog() {
        runFragment(ProfilPage.class, -1, -1, null);
    }
}
