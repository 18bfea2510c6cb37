/*
 * Checks MainActivity's start page, using main from its base class: the edition pager, the rows of
 * inserts, ticker and magazines, the edition choice kept in preferences, an edition whose date has
 * another form, opening a ticker entry, and how a free and a paid issue react. Each test waits
 * through the Ui helpers, which advance the main looper with real time, until adapters hold the
 * expected counts. Only then does it read views or tap them.
 */
package de.obvenix.epaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import de.obvenix.epaper.Models.IssuePagesModel;
import de.obvenix.epaper.Models.IssuesModel;
import de.obvenix.epaper.util.DBConnect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.util.LinkedList;
import java.util.List;

@RunWith(EpaperTestRunner.class)
public class StartPageTest extends AppTest {


    @Test
    public void showsTheCurrentEditionsTickerAndInsertsAndRemembersTheEdition() {
        ViewPager pager = Ui.currentIssues(main);
        assertEquals("LDZ Stadtausgabe", ((TextView) main.findViewById(R.id.akt_ausgabe)).getText().toString());
        RecyclerView ownInserts = main.findViewById(R.id.recyclerViewOwnInserts);
        // Waiting for an exact count keeps the test from asserting on an adapter that is still
        // being filled by a reply.
        Ui.waitFor("own inserts loaded", () -> ownInserts.getAdapter() != null && ownInserts.getAdapter().getItemCount() == 1);
        RecyclerView rows = main.findViewById(R.id.recyclerViewStart);
        // Start list rows are created only as they scroll into view, so each one is brought in by
        // scrollTo before it is read.
        RecyclerView ticker = Ui.scrollTo(rows, R.id.recyclerViewNewsTicker);
        Ui.waitFor("the ticker", () -> ticker.getAdapter() != null && ticker.getAdapter().getItemCount() == 3);
        RecyclerView magazines = Ui.scrollTo(rows, R.id.recyclerViewInternBeilagen);
        Ui.waitFor("the magazines", () -> magazines.getAdapter() != null && magazines.getAdapter().getItemCount() == 1);
        TextView weekli = Ui.scrollTo(rows, R.id.magazintitle);
        assertEquals("Prospekte", weekli.getText().toString());
        rows.scrollToPosition(0);

        // Turning to the second edition must change the header and store that edition's key as
        // standardausgabe.
        pager.setCurrentItem(1);
        Ui.idle(10);
        assertEquals("LDZ Kreisausgabe", ((TextView) main.findViewById(R.id.akt_ausgabe)).getText().toString());
        assertEquals("090200", main.getSharedPreferences("appconfig", Context.MODE_PRIVATE).getString("standardausgabe", ""));
    }

    @Test
    public void editionWithADateInAnotherFormatShowsWithoutIt() {
        Ui.currentIssues(main);
        IssuesModel north = new IssuesModel();
        north.id = 1005;
        // The name keeps a number and dash before the title, and pubdate uses a T between date and
        // time while valid uses a space; the test expects the title without its prefix and no
        // date.
        north.name = "090300-LDZ Nordausgabe";
        north.pubdate = LocalDate.now() + "T06:00:00";
        north.valid = LocalDate.now().plusDays(30) + " 23:59:59";
        north.beilagen = "[]";
        IssuePagesModel page = new IssuePagesModel();
        page.id = 100501;
        page.pdfFile = page.jpegFile = page.hash = page.pageSection = "";
        north.pages.add(page);
        // The edition is written straight to the database before a second MainActivity is built,
        // so that activity reads three editions.
        DBConnect.getInstance().saveIssues(new LinkedList<>(List.of(north)));

        // If the Picasso-Dispatcher thread count is unchanged around building the second activity,
        // the start page made no image loader of its own.
        long loaders = Ui.picassoThreads();
        MainActivity again = Ui.startMain();
        ViewPager pager = Ui.waitFor("three editions", () -> {
            ViewPager p = again.findViewById(R.id.ausgabenswitcher);
            return p != null && p.getAdapter() != null && p.getAdapter().getCount() == 3 ? p : null;
        });
        assertEquals("the start page uses the app's image loader", loaders, Ui.picassoThreads());
        // The pager order is not assumed; each of the three positions is tried until the
        // Nordausgabe shows, and then its date field must be empty.
        for (int position = 0; position < 3; position++) {
            pager.setCurrentItem(position);
            Ui.idle(10);
            TextView edition = again.findViewById(R.id.akt_ausgabe);
            if (edition.getText().toString().equals("LDZ Nordausgabe")) {
                assertEquals("", ((TextView) again.findViewById(R.id.akt_date)).getText().toString());
                return;
            }
        }
        throw new AssertionError("the Nordausgabe is not shown");
    }

    @Test
    public void tickerEntryOpensInTheWebview() {
        Ui.currentIssues(main);
        RecyclerView ticker = Ui.scrollTo(main.findViewById(R.id.recyclerViewStart), R.id.recyclerViewNewsTicker);
        Ui.waitFor("ticker entries", () -> ticker.getChildCount() > 0);
        TextView first = ticker.getChildAt(0).findViewById(R.id.ticker_name);
        ticker.getChildAt(0).performClick();
        Ui.idle(10);
        assertTrue(Ui.content(main) instanceof webview);
        // The ticker entry's link reaches the webview fragment as its mObject.
        assertEquals("http://epaper.hosting.example/dev_app/ticker/1.html", Ui.content(main).mObject);
        assertEquals("Stadtrat beschließt neuen Radweg an der Uferstraße", first.getText().toString());
    }

    @Test
    public void freeIssueOpensTheReaderAndPaidIssueOffersTheSubscription() {
        // The first card opens the reader with issue 1001; after that fragment is popped, the
        // second card must show a dialog while the start page stays the content.
        Ui.issueCard(main, 0).getView().performClick();
        Ui.waitFor("the reader", () -> Ui.content(main) instanceof einzelseite_pdf_ansicht);
        assertEquals(1001, ((IssuesModel) Ui.content(main).mObject).id);

        main.getSupportFragmentManager().popBackStackImmediate();
        Ui.issueCard(main, 1).getView().performClick();
        Dialog offer = Ui.waitFor("the subscription offer", ShadowDialog::getLatestDialog);
        assertTrue(offer.isShowing());
        assertTrue(Ui.content(main) instanceof StartPage);
    }
}
