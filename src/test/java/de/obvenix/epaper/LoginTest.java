/*
 * Exercises the profile page's login against a portal account on the test server, set up before
 * each test with a fixed Android ID and one product. The login helper opens the profile from the
 * menu, fills the user and password and taps the login button. loggedIn waits until the logged-in
 * panel is visible and returns the AppController's user. The three-argument login also checks that
 * an empty field sends nothing. Tests check both the app side, through AppController, DBConnect
 * and the views, and the server side, through the account's devices and sessions.
 */
package de.obvenix.epaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.obvenix.epaper.EvivaLoginUtils.UserModel;
import de.obvenix.epaper.util.AppController;
import de.obvenix.epaper.util.DBConnect;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(EpaperTestRunner.class)
public class LoginTest extends AppTest {

    /**
     * Set as the Settings.Secure ANDROID_ID, the id the server keys this device's entry by.
     */
    static final String DEVICE = "a1b2c3d4e5f60718";
    private StandInServer.Account account;

    @Before
    public void deviceAndAccount() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        account = server.addAccount("leser@example.org", "geheim", 10);
        // Each entry in products is one product the portal reports for the account; its name shows
        // in the profile.
        account.products.put("LDZ", "Leine-Deister-Zeitung Digital");
    }

    private void login(String user, String password) {
        Ui.menu(main, "Profil");
        // Waits for both the ProfilPage content and its login button before the fields are filled.
        Ui.waitFor("the profile page", () -> Ui.content(main) instanceof ProfilPage && main.findViewById(R.id.anmelde_btn) != null);
        ((EditText) main.findViewById(R.id.benutzername_edit)).setText(user);
        ((EditText) main.findViewById(R.id.passwort_edit)).setText(password);
        main.findViewById(R.id.anmelde_btn).performClick();
    }

    private UserModel loggedIn() {
        // switchprofil is the logged-in panel; it must be visible before the user is taken from
        // AppController.
        return Ui.waitFor("the login", () -> main.findViewById(R.id.switchprofil).getVisibility() == View.VISIBLE
                ? AppController.getInstance().getUserdatamodel() : null);
    }

    @Test
    public void loginRegistersTheDeviceAndShowsTheProfile() {
        login("leser@example.org", "geheim");
        UserModel user = loggedIn();
        assertEquals("Erika Muster", ((TextView) main.findViewById(R.id.vollname_textview)).getText().toString());
        // Product names are shown one per line, each ending in a newline.
        assertEquals("Leine-Deister-Zeitung Digital\n", ((TextView) main.findViewById(R.id.product_textview)).getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.abo_ungueltig).getVisibility());
        // The login registered this device on the account as "android".
        assertEquals("android", account.devices.get(DEVICE));
        assertEquals("leser@example.org", DBConnect.getInstance().getUser().login); // stored for the next start
        assertEquals("the session is stored, the password is not", "", DBConnect.getInstance().getUser().passwort);
        assertFalse(user.session.isEmpty());
    }

    @Test
    public void wrongPasswordAndEmptyFieldsAreRefused() {
        // Runs first, because its check that no toast was shown only holds before any request.
        login("leser@example.org", "", "");
        login("leser@example.org", "falsch");
        Ui.waitFor("the message", () -> "Benutzername oder/und Passwort nicht korrekt!".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(AppController.getInstance().getUserdatamodel());
        // A failed login registers no device.
        assertTrue(account.devices.isEmpty());
    }

    /**
     * The third argument only selects this overload, which checks that the form stays without any
     * message.
     */
    private void login(String user, String password, String ignored) {
        login(user, password);
        Ui.idle(10);
        assertNull("an empty field sends nothing", ShadowToast.getLatestToast());
        assertEquals(View.VISIBLE, main.findViewById(R.id.switchprofil_login).getVisibility());
    }

    @Test
    public void loginWhileThePortalIsUnreachableEndsAtTheForm() {
        // The server is stopped before the login, so the request cannot reach the portal.
        server.stop();
        login("leser@example.org", "geheim");
        View spinner = main.findViewById(R.id.loadingimage);
        // The spinner shows right after the tap and must be GONE after the failure, with the form
        // still shown.
        assertEquals(View.VISIBLE, spinner.getVisibility());
        Ui.waitFor("the spinner to stop", () -> spinner.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, main.findViewById(R.id.switchprofil_login).getVisibility());
        assertNull(AppController.getInstance().getUserdatamodel());
    }

    @Test
    public void deviceLimitAndBlockedDeviceEndInThePortalsMessage() {
        account.maxDevices = 1;
        // One device already on the account with a limit of 1, so this device would be the second.
        account.devices.put("0f0e0d0c0b0a0908", "ios");
        login("leser@example.org", "geheim");
        Dialog limit = Ui.waitFor("the device limit", ShadowDialog::getLatestDialog);
        assertEquals("Die maximale Anzahl an Geräten für Ihr Konto ist erreicht.",
                ((TextView) limit.findViewById(android.R.id.message)).getText().toString());
        assertNull(AppController.getInstance().getUserdatamodel());
        limit.dismiss();

        account.devices.put(DEVICE, "android");
        account.blockedDevices.add(DEVICE);
        // Clears the remembered dialog, so the wait below cannot return the device limit dialog
        // again.
        ShadowDialog.reset();
        // The fields still hold the same login, so tapping the button again sends it with the
        // device now blocked.
        main.findViewById(R.id.anmelde_btn).performClick();
        Dialog blocked = Ui.waitFor("the blocked device", ShadowDialog::getLatestDialog);
        assertEquals("Dieses Gerät ist für Ihr Konto gesperrt.",
                ((TextView) blocked.findViewById(android.R.id.message)).getText().toString());
        assertNull(AppController.getInstance().getUserdatamodel());
    }

    @Test
    public void logoutRemovesTheUserAndUnregistersTheDevice() {
        login("leser@example.org", "geheim");
        loggedIn();
        main.findViewById(R.id.abmelde_btn).performClick();
        // The user is removed at once on the tap; only the unregistering on the server is waited
        // for.
        assertNull(AppController.getInstance().getUserdatamodel());
        assertEquals(View.VISIBLE, main.findViewById(R.id.switchprofil_login).getVisibility());
        Ui.waitFor("the device unregistered", () -> account.devices.isEmpty());
    }

    @Test
    public void deviceListShowsTheLoginsDevicesAndDeletesAnother() {
        account.devices.put("0f0e0d0c0b0a0908", "ios");
        login("leser@example.org", "geheim");
        loggedIn();
        main.findViewById(R.id.geraeteliste_btn).performClick();
        ListView devices = Ui.waitFor("the devices", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            ListView l = d == null ? null : d.findViewById(R.id.listView);
            return l != null && l.getAdapter() != null && l.getAdapter().getCount() == 2 ? l : null;
        });
        // Rows are made straight from the adapter; position 0 is the other device, and position 1,
        // this device, has its delete button hidden.
        View other = devices.getAdapter().getView(0, null, devices);
        assertEquals("0f0e0d0c0b0a0908", ((TextView) other.findViewById(R.id.gerateid)).getText().toString());
        assertEquals(View.GONE, devices.getAdapter().getView(1, null, devices).findViewById(R.id.device_delete).getVisibility());
        other.findViewById(R.id.device_delete).performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.waitFor("the deletion", () -> !account.devices.containsKey("0f0e0d0c0b0a0908"));
        Ui.waitFor("the shorter list", () -> devices.getAdapter().getCount() == 1);
    }

    @Test
    public void storedSessionIsCheckedOnTheNextStart() {
        // A second product, so the stored user must hold two product rows.
        account.products.put("SPORT", "E-Paper Sport");
        login("leser@example.org", "geheim");
        String session = loggedIn().session;

        // valid: the session goes on, and the user is stored again with each product once
        account.surname = "Muster-Weber";
        // A new MainActivity stands for the next app start, which checks the stored session.
        Robolectric.buildActivity(MainActivity.class).setup();
        Ui.waitFor("the user stored again", () -> "Muster-Weber".equals(DBConnect.getInstance().getUser().surname));
        assertEquals(session, AppController.getInstance().getUserdatamodel().session);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(main.getDatabasePath("contentsv3.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // Exactly two rows: the start stored the products again without adding to the two from the
        // login.
        assertEquals(2, DatabaseUtils.queryNumEntries(db, "userproducts"));
        db.close();

        // ended on the portal: the user is logged out
        server.endSession(session);
        Robolectric.buildActivity(MainActivity.class).setup();
        // After the portal ends the session, the next start removes the user.
        Ui.waitFor("the logout", () -> AppController.getInstance().getUserdatamodel() == null);
    }

    @Test
    public void subscriberOpensThePaidIssueAndTakesOverTheSessionFromAnotherDevice() throws Exception {
        login("leser@example.org", "geheim");
        loggedIn();
        // the same login on another device takes the account's one session
        java.net.HttpURLConnection other = (java.net.HttpURLConnection) new java.net.URL(
                "https://epaper.newspaper.example/userlogin/portal/userlogin.php?puid=1&method=post").openConnection();
        other.setDoOutput(true);
        other.getOutputStream().write("username=leser%40example.org&password=geheim&deviceID=other".getBytes());
        assertEquals(200, other.getResponseCode());

        Ui.menu(main, "Startseite");
        // Card 1 on the start page is the paid issue 1003, which needs the session.
        Ui.issueCard(main, 1).getView().performClick();
        androidx.appcompat.app.AlertDialog sessions = Ui.waitFor("the session question", () -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog
                ? (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog() : null);
        sessions.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // "Sitzung übernehmen"
        Ui.waitFor("the paid issue", () -> Ui.content(main) instanceof einzelseite_pdf_ansicht);
        assertEquals(1003, ((de.obvenix.epaper.Models.IssuesModel) Ui.content(main).mObject).id);
    }

    @Test
    public void aboErwerbenOpensTheSubscriptionWebsite() {
        Ui.menu(main, "Profil");
        Ui.<View>waitFor("the profile page", () -> main.findViewById(R.id.aboerwerben_btn)).performClick();
        Intent website = shadowOf(main).getNextStartedActivity();
        // A VIEW intent that opens the subscription order page on the website.
        assertEquals(Intent.ACTION_VIEW, website.getAction());
        assertEquals("https://epaper.newspaper.example/webpaper/bestellen.php", website.getDataString());
    }
}
