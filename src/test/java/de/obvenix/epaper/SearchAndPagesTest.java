/*
 * Works the search page and several menu pages against the `server` from AppTest. Search tests
 * type a term and press the search button, then wait until the button is enabled again and the
 * hit-count label has changed. They read the result titles out of the list adapter, and check
 * paging, date ranges and a server failure that way. Other tests check that legal texts load as
 * HTML into a dialog's WebView and that the website page hands links to a browser intent. The last
 * one checks that the contact form needs a login and sends the message, the user's data and a
 * camera photo.
 */
package de.obvenix.epaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.obvenix.epaper.Models.PageElementModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(EpaperTestRunner.class)
public class SearchAndPagesTest extends AppTest {


    /**
     * Returns the label that shows the hit count, or "Keine Treffer" when nothing is found.
     */
    private String hitsText() {
        return ((TextView) main.findViewById(R.id.anztreffer_text)).getText().toString();
    }

    /**
     * Collects the trimmed article titles from the result adapter. With no adapter set, the loop
     * runs zero times and the list is empty.
     */
    private List<String> hits() {
        ListView list = main.findViewById(R.id.ergebnis_listview);
        List<String> titles = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            titles.add(((PageElementModel) list.getAdapter().getItem(i)).articletitle.trim());
        }
        return titles;
    }

    private void search(String text) {
        ((EditText) main.findViewById(R.id.suchbegriff_edittext)).setText(text);
        // The label is captured before the click, so the wait ends only on a fresh answer and not
        // on the previous one.
        String before = hitsText();
        main.findViewById(R.id.suchen_btn).performClick();
        // The button must be enabled again as well as the label changed before the answer counts
        // as complete.
        Ui.waitFor("the answer", () -> main.findViewById(R.id.suchen_btn).isEnabled() && !hitsText().equals(before) ? true : null);
    }

    @Test
    public void searchPagesOnAndBackAndNarrowsByDate() {
        Ui.menu(main, "Suche");
        Ui.waitFor("the search page", () -> main.findViewById(R.id.suchen_btn));
        search("Stadt"); // 8 articles mention it
        // The first page holds five hits, and "5+" says that more follow.
        assertEquals("Anzahl der Treffer: 5+", hitsText());
        List<String> first = hits();
        main.findViewById(R.id.weiteretreffer_btn).performClick();
        // Of the 8 matching articles, 5 are on the first page and the remaining 3 on the next.
        Ui.waitFor("the next hits", () -> hits().size() == 3 ? true : null);
        // No title from the first page appears again on the second.
        assertTrue(first.stream().noneMatch(hits()::contains));
        main.findViewById(R.id.zurueck_btn).performClick();
        // Going back restores exactly the first page, in the same order.
        Ui.waitFor("the first hits again", () -> hits().equals(first) ? true : null);

        search("Radweg");
        assertEquals(List.of("Neuer Radweg an der Uferstraße"), hits());
        // An empty search term gives no hits.
        search("");
        assertEquals("Keine Treffer", hitsText());

        // only yesterday's issue: the date pickers' day
        main.findViewById(R.id.suchevon_btn).performClick();
        LocalDate yesterday = LocalDate.now().minusDays(1);
        DatePickerDialog from = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0 while LocalDate months count from 1, so March (3) is
        // passed as 2.
        from.updateDate(yesterday.getYear(), yesterday.getMonthValue() - 1, yesterday.getDayOfMonth());
        from.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The start date is set first, then the end date, each confirmed with the positive button.
        Ui.idle(10);
        main.findViewById(R.id.suchebis_btn).performClick();
        DatePickerDialog to = (DatePickerDialog) ShadowDialog.getLatestDialog();
        to.updateDate(yesterday.getYear(), yesterday.getMonthValue() - 1, yesterday.getDayOfMonth());
        to.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.idle(10);
        search("Stadt");
        // With start and end both on yesterday, only yesterday's two articles match.
        assertEquals(List.of("Hochwasserwarnung aufgehoben", "Stadtlauf mit Rekordbeteiligung"), hits());

        // yesterday and today: the further page keeps to the range too
        main.findViewById(R.id.suchebis_btn).performClick();
        DatePickerDialog today = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Moving the end date to today widens the range to yesterday and today.
        today.updateDate(LocalDate.now().getYear(), LocalDate.now().getMonthValue() - 1, LocalDate.now().getDayOfMonth());
        today.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.idle(10);
        search("Stadt");
        assertEquals("Anzahl der Treffer: 5+", hitsText());
        main.findViewById(R.id.weiteretreffer_btn).performClick();
        // The wait ends when the second page has fewer than 5 hits. Hits of both days beyond the
        // first five land there, but nothing outside the range does.
        Ui.waitFor("the next hits", () -> main.findViewById(R.id.suchen_btn).isEnabled() && hits().size() < 5 ? true : null);
        assertEquals(2, hits().size()); // not the Altstadt market of 40 days ago

        // the server gone: the search stays usable
        server.stop();
        // The search runs again with the last term while the server is down.
        main.findViewById(R.id.suchen_btn).performClick();
        Ui.waitFor("the search usable again", () -> main.findViewById(R.id.suchen_btn).isEnabled());
        // After the failure the loading image is hidden again, and a toast reports it.
        assertEquals(android.view.View.GONE, main.findViewById(R.id.loadingimagesuche).getVisibility());
        assertEquals("Die Suche ist fehlgeschlagen!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchResultOpensTheLoginWithoutSubscription() {
        Ui.menu(main, "Suche");
        Ui.waitFor("the search page", () -> main.findViewById(R.id.suchen_btn));
        search("Radweg");
        ListView list = main.findViewById(R.id.ergebnis_listview);
        // A row view for position 0 is created and clicked. Without a subscription this leads to
        // the login page instead of the article.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Ui.waitFor("the login", () -> Ui.content(main) instanceof ProfilPage);
    }

    @Test
    public void legalTextsComeFromTheServer() {
        Ui.menu(main, "Rechtliches");
        int[] buttons = {R.id.agb_btn, R.id.datenschutz_btn, R.id.impressum_btn, R.id.lizenzen_btn};
        // Button i is expected to show heading i.
        String[] headings = {"Allgemeine Geschäftsbedingungen", "Datenschutz", "Impressum", "Info"};
        for (int i = 0; i < buttons.length; i++) {
            // At the start of each round the test waits for the legal page's buttons to be back
            // after the previous dialog closed.
            Ui.<android.view.View>waitFor("the legal page", () -> main.findViewById(R.id.agb_btn));
            main.findViewById(buttons[i]).performClick();
            // The latest dialog is the one the click just opened.
            Dialog dialog = ShadowDialog.getLatestDialog();
            WebView text = dialog.findViewById(R.id.webview);
            String heading = "<h1>" + headings[i] + "</h1>";
            // loaded as HTML, not as a data URL in which a '#' or '%' would end or change the text
            Ui.waitFor(headings[i], () -> {
                ShadowWebView.LoadDataWithBaseURL data = shadowOf(text).getLastLoadDataWithBaseURL();
                return data != null && data.data.startsWith(heading) ? true : null;
            });
            dialog.dismiss();
        }
    }

    @Test
    public void websiteLoadsInTheWebviewAndLinksGoToTheBrowser() {
        Ui.menu(main, "Website");
        WebView page = Ui.waitFor("the website", () -> main.findViewById(R.id.webview));
        // The website page first loads the newspaper's start URL.
        assertEquals("https://www.newspaper.example/", shadowOf(page).getLastLoadedUrl());
        // A hand-made request for a link on the same site, marked as a main-frame GET with a user
        // gesture.
        WebResourceRequest link = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://www.newspaper.example/lokales"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        // Returning true means the WebView does not load the link itself; a VIEW intent is started
        // instead.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link));
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.newspaper.example/lokales", browser.getDataString());
    }

    @Test
    public void contactFormSendsTheMessageWithAPictureForLoggedInUsersOnly() throws Exception {
        Ui.menu(main, "Kontakt");
        // Without a login, the contact menu entry opens the login page.
        Ui.waitFor("the login first", () -> Ui.content(main) instanceof ProfilPage);

        // The device's ANDROID_ID is fixed to LoginTest.DEVICE before the account is created and
        // the login runs.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, LoginTest.DEVICE);
        server.addAccount("leser@example.org", "geheim", 10);
        ((EditText) main.findViewById(R.id.benutzername_edit)).setText("leser@example.org");
        ((EditText) main.findViewById(R.id.passwort_edit)).setText("geheim");
        main.findViewById(R.id.anmelde_btn).performClick();
        // Waits until the app holds the logged-in user's data.
        Ui.waitFor("the login", () -> de.obvenix.epaper.util.AppController.getInstance().getUserdatamodel());

        Ui.menu(main, "Kontakt");
        Ui.waitFor("the contact form", () -> Ui.content(main) instanceof Kontakt_Page && main.findViewById(R.id.send_btn) != null);
        // The name field is filled from the logged-in account's data.
        assertEquals("Erika Muster", ((TextView) main.findViewById(R.id.name_textview)).getText().toString());
        ((EditText) main.findViewById(R.id.nachricht_edit)).setText("Die Zeitung kam heute nicht.");

        // a photo from the camera
        main.findViewById(R.id.foto_con_relative).performClick();
        androidx.appcompat.app.AlertDialog choice = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The first entry of the choice list is the camera, as the captured intent's action
        // confirms.
        choice.getListView().performItemClick(null, 0, 0);
        Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Bundle photo = new Bundle();
        // A 40 x 30 bitmap under "data" matches how ACTION_IMAGE_CAPTURE returns a small picture
        // when no output file is given.
        photo.putParcelable("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        // Feeds the photo back as the camera's result, as if the user had taken it.
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtras(photo));

        main.findViewById(R.id.send_btn).performClick();
        // Waits for the first message that reaches the server.
        Map<String, String> message = Ui.waitFor("the message at the server", () -> server.contactMessages.isEmpty() ? null : server.contactMessages.get(0));
        assertEquals("Die Zeitung kam heute nicht.", message.get("message"));
        assertEquals("Erika Muster", message.get("userName"));
        assertEquals("leser@example.org", message.get("userEmail"));
        // The picture field only has to parse as a positive number, which shows a picture was
        // sent.
        assertTrue(Integer.parseInt(message.get("picture")) > 0);
    }
}
