/*
 * Drives the single-page PDF reader through its UI under Robolectric, using the activity `main`
 * inherited from AppTest. Most tests open the first issue card on the start page. They then wait
 * until the loading screen is gone and a laid-out PDFLayoutView holds a document, and work the
 * page with synthetic touches and button clicks. The reader's position is read back from the
 * "appconfig" preferences key for issue 1001, so swipes, thumbnail taps and reopening the issue
 * are all checked against that stored value. Other tests cover the article popup, deleting a
 * downloaded supplement, the modern view and recovery from a corrupt page file.
 */
package de.obvenix.epaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.radaee.pdf.Document;
import com.radaee.reader.PDFLayoutView;

import de.obvenix.epaper.Models.Ads.htmlAdData;
import de.obvenix.epaper.util.AdSingleton;
import de.obvenix.epaper.util.AppController;
import de.obvenix.epaper.util.DBConnect;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(EpaperTestRunner.class)
public class ReaderTest extends AppTest {

    private SharedPreferences pref;

    @Before
    public void preferences() {
        pref = main.getSharedPreferences("appconfig", Context.MODE_PRIVATE);
    }

    /** Taps the first issue on the start page (the free LDZ Stadtausgabe) and waits for its first page. */
    private PDFLayoutView openFreeIssue() {
        Ui.issueCard(main, 0).getView().performClick();
        // There are two waits: first for the reader fragment to become the content, then for a
        // page that can take touches.
        Ui.waitFor("the reader", () -> Ui.content(main) instanceof einzelseite_pdf_ansicht);
        return Ui.waitFor("the page", () -> {
            View loading = main.findViewById(R.id.loadScreenLinearLayout);
            PDFLayoutView page = findPage(main.findViewById(R.id.pdfRelativeLayout));
            // Every condition is needed, and null keeps waitFor polling: a width of 0 means the
            // view is not laid out yet, so swipe coordinates would not land on it.
            return loading != null && loading.getVisibility() == View.GONE && page != null && page.PDFGetDoc() != null
                    && page.getWidth() > 0 ? page : null;
        });
    }

    private static PDFLayoutView findPage(View layout) {
        if (layout == null) return null;
        // The PDF view is taken as the layout's second child (index 1). Any other view there, or
        // no child at all, gives null instead of a ClassCastException.
        View page = ((android.view.ViewGroup) layout).getChildAt(1);
        return page instanceof PDFLayoutView ? (PDFLayoutView) page : null;
    }

    private int lastPage() {
        // -1 means the reader has stored no page for issue 1001 yet. The stored pages count from
        // 1, as the first assertion after opening shows.
        return pref.getInt("lastsite_1001", -1);
    }

    /**
     * Sends DOWN, one MOVE halfway and UP, 20 ms apart at y = 300. A fromX larger than toX moves
     * right to left and turns to the next page, and the reverse turns back.
     */
    private void swipe(View page, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 300, 0));
        Ui.idle(10);
    }

    @Test
    public void readerOpensAtThePageLastReadAndTurnsPagesBySwipeAndThumbnail() {
        // The loader thread count is taken before the reader opens, so the last assertion can show
        // that opening pages added no loader threads.
        long loaders = Ui.picassoThreads();
        PDFLayoutView page = openFreeIssue();
        assertEquals(1, lastPage());
        // Three page files in the issue directory match the three thumbnails expected further
        // down.
        assertEquals(3, new File(main.getFilesDir(), "pdf/1001").list().length);
        swipe(page, 300, 20);
        assertEquals(2, lastPage());
        // The page view is looked up again for each later swipe instead of reusing `page`, so the
        // touch goes to whatever view the layout holds after the turn.
        swipe(findPage(main.findViewById(R.id.pdfRelativeLayout)), 300, 20);
        assertEquals(3, lastPage());
        // The opposite direction, 20 to 300, goes back from page 3 to page 2.
        swipe(findPage(main.findViewById(R.id.pdfRelativeLayout)), 20, 300);
        assertEquals(2, lastPage());

        // leave the issue and open it again: it shows the page last read, from the device
        main.getSupportFragmentManager().popBackStackImmediate();
        openFreeIssue();
        assertEquals(2, lastPage());

        // The toolbox is made visible directly, so openPages can be clicked without first
        // revealing it.
        main.findViewById(R.id.toolbox).setVisibility(View.VISIBLE);
        main.findViewById(R.id.openPages).performClick();
        Ui.idle(10);
        // The thumbnail grid is searched for across all windows, since it is not part of the
        // activity's content view.
        RecyclerView pages = Ui.inWindows(R.id.gridviewissuepages);
        Ui.waitFor("the thumbnails", () -> pages.getChildCount() == 3);
        pages.getChildAt(0).findViewById(R.id.issue_preview_image).performClick();
        Ui.idle(10);
        assertEquals(1, lastPage());
        assertEquals("the reader and its pages use the app's image loader", loaders, Ui.picassoThreads());
    }

    @Test
    public void tappingAnArticleInArticleModeOpensItWithTextSizeAndBookmark() throws Exception {
        // Ad data with an empty header and no options leaves the article popup with no ad to draw.
        AdSingleton.getInstance().sethtmlAdData(new htmlAdData(new JSONObject("{\"adHeader\": \"\", \"htmlOpts\": []}"))); // no ad to draw
        PDFLayoutView page = openFreeIssue();
        // Switches the toolbar to article mode, where a tap on the page picks an article instead
        // of turning the page.
        shadowOf(main).clickMenuItem(MainActivity.TOOLBAR_EINZELARTIKEL);
        // "Neuer Radweg" covers x 10..200, y 20..150 mm of the 210 x 297 mm page (after the reader's 18 mm offset)
        float scale = page.getWidth() / 595f;
        // The tap aims at the middle of the article: x is (100 + 18) / 210 of 595, about 334
        // points, and y is (80 + 18) / 297 of 842, about 278 points, each multiplied by the scale.
        float x = (100 + 18) / 210f * 595f * scale;
        float y = (80 + 18) / 297f * 842f * scale;
        long t = SystemClock.uptimeMillis();
        // A DOWN and an UP at the same spot, 50 ms apart with no move, make a tap.
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        AlertDialog article = Ui.waitFor("the article", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                ? (AlertDialog) ShadowDialog.getLatestDialog() : null);
        assertTrue(article.isShowing());
        assertEquals("Neuer Radweg an der Uferstraße", shadowOf(article).getTitle().toString().trim());

        // Each size button changes userfontsize by 2, so an increase followed by a decrease
        // returns to the starting size.
        int size = AppController.getInstance().userfontsize;
        article.findViewById(R.id.textSizeIncrease).performClick();
        assertEquals(size + 2, (int) AppController.getInstance().userfontsize);
        article.findViewById(R.id.textSizeDecrease).performClick();
        assertEquals(size, (int) AppController.getInstance().userfontsize);

        article.findViewById(R.id.savefavorit).performClick();
        // The bookmark button stores the tapped article's element id 50011, which the database
        // check then finds.
        assertTrue(DBConnect.getInstance().checkElementIDSavedTOLesezeichen(50011));

        // The reader's textToSpeech field is read by reflection before dismiss(), because the test
        // cannot reach it directly and needs that same engine instance afterwards.
        java.lang.reflect.Field speech = einzelseite_pdf_ansicht.class.getDeclaredField("textToSpeech");
        speech.setAccessible(true);
        TextToSpeech popupSpeech = (TextToSpeech) speech.get(Ui.content(main));
        article.dismiss();
        Ui.idle(10);
        assertTrue("the popup's speech engine goes with it", shadowOf(popupSpeech).isShutdown());
    }

    @Test
    public void supplementIsDeletedFromTheReadersSupplementList() {
        // Issue 3001 is downloaded first, so the supplement list shows one stored entry with a
        // visible delete button.
        Download.issue(main, 3001);
        openFreeIssue();
        main.findViewById(R.id.openBeilage).performClick();
        Ui.idle(10);
        RecyclerView list = Ui.inWindows(R.id.recyclerViewIssues);
        View delete = Ui.waitFor("the downloaded supplement", () -> list.getChildCount() == 1
                && list.getChildAt(0).findViewById(R.id.loeschenbtn).getVisibility() == View.VISIBLE
                ? list.getChildAt(0).findViewById(R.id.loeschenbtn) : null);
        delete.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The directory itself must remain, because File.list() on a missing directory returns
        // null rather than an empty array.
        Ui.waitFor("the deletion", () -> new File(main.getFilesDir(), "pdf/3001").list().length == 0);
    }

    @Test
    public void modernViewButtonSwitchesToTheModernView() {
        openFreeIssue();
        main.findViewById(R.id.openmodernview).performClick();
        Ui.waitFor("the modern view", () -> Ui.content(main) instanceof AusgabenViewpager);
    }

    @Test
    public void pageThatDoesNotOpenIsRepairedInThePageOverview() throws Exception {
        // an issue that is no longer stored: the overview's button does nothing
        main.runFragment(IssuePageView.class, 0, 4711, null);
        Ui.idle(10);
        main.findViewById(R.id.btn_zureinzelartikel_ausgabe).performClick();
        // The content is still the page overview after the click.
        assertTrue(Ui.content(main) instanceof IssuePageView);

        Download.issue(main, 1001);
        File broken = new File(main.getFilesDir(), "pdf/1001/100102.pdf");
        // Three bytes written over one of the issue's page files make it unreadable as a PDF.
        Files.write(broken.toPath(), new byte[]{1, 2, 3});
        // Page 2 is stored as last read, so the reader tries to open at that page.
        pref.edit().putInt("lastsite_1001", 2).apply();
        main.runFragment(einzelseite_pdf_ansicht.class, 1001, 0, DBConnect.getInstance().GetIssueByID(1001));
        // A page that cannot be opened sends the user to the page overview instead of the reader.
        Ui.waitFor("the page overview", () -> Ui.content(main) instanceof IssuePageView);
        // Document.Open returns 0 once the file opens, so this wait lasts until the app has
        // replaced the broken file.
        Ui.waitFor("the repaired page", () -> new Document().Open(broken.getAbsolutePath(), "") == 0);

        RecyclerView pages = Ui.waitFor("the thumbnails", () -> main.findViewById(R.id.gridviewissuepages));
        // Scrolling to position 1 binds its view holder first; findViewHolderForAdapterPosition
        // returns null for a position that is not laid out.
        pages.scrollToPosition(1);
        Ui.idle(10);
        pages.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.issue_preview_image).performClick();
        Ui.waitFor("the reader", () -> Ui.content(main) instanceof einzelseite_pdf_ansicht);
        Ui.waitFor("page 2", () -> lastPage() == 2);
        // Opened from the overview, the reader still has its mObject set.
        assertFalse(Ui.content(main).mObject == null);
    }
}
