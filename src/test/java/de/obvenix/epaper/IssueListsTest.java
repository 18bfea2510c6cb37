/*
 * Checks the archive, supplement and downloaded-issue lists of the main activity, after each test
 * has waited for the start page. shownIssues reads the private issueList of the grid's adapter by
 * reflection and returns the issue ids in shown order. It returns an empty list while the grid is
 * missing, has no adapter or is not VISIBLE. waitForIssues polls it until exactly count ids are
 * shown and returns them, so one call both waits and reads the order.
 */
package de.obvenix.epaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.obvenix.epaper.ArrayAdapter.IssueGridArrayAdapter;
import de.obvenix.epaper.Models.IssuesModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(EpaperTestRunner.class)
public class IssueListsTest extends AppTest {

    @Before
    public void waitForTheStartPage() {
        // the start page has stored the server's issue list
        Ui.waitFor("the start page", () -> main.findViewById(R.id.ausgabenswitcher));
    }

    @SuppressWarnings("unchecked")
    private List<Integer> shownIssues() {
        RecyclerView list = main.findViewById(R.id.recyclerViewIssues);
        List<Integer> ids = new ArrayList<>();
        // A hidden grid counts as empty, so a wait for a count does not pass on the stale list
        // while a refresh has the grid GONE.
        if (list == null || list.getAdapter() == null || list.getVisibility() != View.VISIBLE) return ids;
        try {
            Field issues = IssueGridArrayAdapter.class.getDeclaredField("issueList");
            issues.setAccessible(true);
            for (IssuesModel issue : (List<IssuesModel>) issues.get(list.getAdapter())) ids.add(issue.id);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return ids;
    }

    private List<Integer> waitForIssues(int count) {
        // Any other size answers null, so the wait only ends on the exact count.
        return Ui.waitFor(count + " issues", () -> shownIssues().size() == count ? shownIssues() : null);
    }

    @Test
    public void archiveListsTheValidIssuesNewestFirstAndRefreshes() throws Exception {
        // Same loader thread check as in the article tests: the count must not change.
        long loaders = Ui.picassoThreads();
        Ui.menu(main, "Archiv");
        assertEquals(List.of(1001, 1003, 1002), waitForIssues(3)); // 1004 has expired, 3001 and 2001 are no newspapers
        assertEquals("the archive uses the app's image loader", loaders, Ui.picassoThreads());

        SwipeRefreshLayout swipe = main.findViewById(R.id.swipeContainer);
        // The refresh listener is private in SwipeRefreshLayout; it is read by reflection so
        // onRefresh can be called without a touch gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh(); // the pull-down gesture
        // The grid is hidden while the refresh runs.
        assertEquals(View.GONE, main.findViewById(R.id.recyclerViewIssues).getVisibility());
        assertEquals(List.of(1001, 1003, 1002), waitForIssues(3));

        // the server gone: the stored issues come back
        server.stop();
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // With the server stopped, the refresh cannot fetch a list, yet the same three ids in the
        // same order come back.
        assertEquals(List.of(1001, 1003, 1002), waitForIssues(3));
    }

    @Test
    public void supplementsOpenFromAnIssuesBeilagenButtonAndFromTheMenu() {
        Ui.menu(main, "Archiv");
        waitForIssues(3);
        RecyclerView list = main.findViewById(R.id.recyclerViewIssues);
        // The supplements button of the first card, issue 1001, opens Prospekte with that issue's
        // supplements: only 3001.
        list.getChildAt(0).findViewById(R.id.beilagen_btn).performClick();
        Ui.waitFor("the supplements", () -> Ui.content(main) instanceof Prospekte);
        assertEquals(List.of(3001), waitForIssues(1));

        Ui.menu(main, "Magazine");
        // Opened from the menu, Prospekte has no mObject and lists the same single magazine.
        Ui.waitFor("all magazines", () -> Ui.content(main) instanceof Prospekte && Ui.content(main).mObject == null);
        assertEquals(List.of(3001), waitForIssues(1));
    }

    @Test
    public void myIssuesListsTheDownloadedIssueAndDeletesIt() throws Exception {
        Download.issue(main, 1001);
        File pdf = new File(main.getFilesDir(), "pdf/1001");
        File pictures = new File(main.getFilesDir(), "bilder/1001");
        assertEquals(3, pdf.list().length);
        // A stored page for the issue, so the deletion can be shown to remove it too.
        main.getSharedPreferences("appconfig", 0).edit().putInt("lastsite_1001", 2).apply();

        Ui.menu(main, "Meine Ausgaben");
        assertEquals(List.of(1001), waitForIssues(1));
        RecyclerView list = main.findViewById(R.id.recyclerViewIssues);
        Ui.waitFor("the card", () -> list.getChildCount() > 0);
        list.getChildAt(0).findViewById(R.id.loeschenbtn).performClick();
        Ui.idle(10);
        androidx.appcompat.app.AlertDialog confirm = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The delete button asks first; the positive button confirms.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.waitFor("the deletion", () -> pdf.list().length == 0);
        assertEquals(0, pictures.list().length);
        // Deleting the issue also removes its stored page from the preferences.
        assertFalse(main.getSharedPreferences("appconfig", 0).contains("lastsite_1001"));
        Ui.waitFor("the empty list", () -> main.findViewById(R.id.noContent_textview).getVisibility() == View.VISIBLE);
    }
}
