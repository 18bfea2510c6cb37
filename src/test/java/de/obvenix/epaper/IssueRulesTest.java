/*
 * Checks the database's issue queries, its upgrade and the access gate, using issues built in
 * memory instead of a download. The issue helper sets the publication date daysAgo days before
 * today at 05:00:00 and ends validity validDays after that at 23:59:59. It gives each issue one
 * empty page and the paywall, and marks type 1 as a newspaper and any other type as a supplement.
 * ids turns a query result into its issue ids in order, for comparison with expected lists.
 */
package de.obvenix.epaper;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import de.obvenix.epaper.EvivaLoginUtils.UserModel;
import de.obvenix.epaper.EvivaLoginUtils.UserProductsModel;
import de.obvenix.epaper.Models.IssuePagesModel;
import de.obvenix.epaper.Models.IssuesModel;
import de.obvenix.epaper.util.AppController;
import de.obvenix.epaper.util.DBConnect;
import de.obvenix.epaper.util.IssueViewAuthorization;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

@RunWith(EpaperTestRunner.class)
public class IssueRulesTest {

    private final Context app = RuntimeEnvironment.getApplication();

    private static IssuesModel issue(int id, String name, int daysAgo, int validDays, int type) {
        IssuesModel issue = new IssuesModel();
        issue.id = id;
        issue.name = name;
        // LocalDate prints as ISO year-month-day; for example 2 days ago with 30 valid days ends
        // validity 28 days from today.
        issue.pubdate = LocalDate.now().minusDays(daysAgo) + " 05:00:00";
        issue.valid = LocalDate.now().minusDays(daysAgo).plusDays(validDays) + " 23:59:59";
        issue.issueType = type;
        issue.isBeilage = type == 1 ? 0 : 1;
        issue.paywall = true;
        issue.pages = new LinkedList<>();
        IssuePagesModel page = new IssuePagesModel();
        // Page id from the issue id, e.g. issue 7 gets page 701, so page ids differ between
        // issues.
        page.id = id * 100 + 1;
        page.pdfFile = page.jpegFile = page.hash = page.pageSection = "";
        issue.pages.add(page);
        return issue;
    }

    private static List<Integer> ids(List<IssuesModel> issues) {
        List<Integer> ids = new ArrayList<>();
        for (IssuesModel issue : issues) ids.add(issue.id);
        return ids;
    }

    @Test
    public void issueListsFilterByTypeValidityAndEdition() {
        DBConnect db = DBConnect.getInstance();
        db.saveIssues(new LinkedList<>(List.of(
                issue(1, "090100-LDZ Stadtausgabe", 0, 30, 1),
                issue(2, "090100-LDZ Stadtausgabe", 1, 30, 1),
                issue(3, "090200-LDZ Kreisausgabe", 0, 30, 1),
                issue(4, "090100-LDZ Stadtausgabe", 40, 30, 1),  // expired ten days ago
                issue(5, "Wochenend-Magazin", 0, 30, 3),
                issue(6, "Bauen und Wohnen", 0, 30, 2),
                issue(7, "Anzeigenblatt", 2, 30, 1))));

        // the start page: the newest LDZ issues, one row per edition name at most
        assertEquals(List.of(1, 3, 2), ids(db.GetIssuesUniqueWithPages(false, "LDZ")));
        // the archive: every valid newspaper, newest first
        assertEquals(List.of(1, 3, 2, 7), ids(db.GetIssuesWithPages(false)));
        assertEquals(List.of(5), ids(db.GetMagazines(-1)));
        // Type 3 is found by GetMagazines and type 2 by GetAdditionalMagazines.
        assertEquals(List.of(6), ids(db.GetAdditionalMagazines(-1)));
    }

    @Test
    public void storedIssueIsUpdatedByACopyWithoutValidityAndSupplements() {
        DBConnect db = DBConnect.getInstance();
        db.saveIssues(new LinkedList<>(List.of(issue(1, "090100-LDZ Stadtausgabe", 0, 30, 1))));
        IssuesModel again = issue(1, "090100-LDZ Stadtausgabe_2", 0, 30, 1);
        again.valid = null;
        again.beilagen = null;
        // Saving the same id again with valid and beilagen null must not fail, and the new name
        // replaces the stored one.
        db.saveIssues(new LinkedList<>(List.of(again)));
        assertEquals("090100-LDZ Stadtausgabe_2", db.GetIssueByID(1).name); // the stored validity still holds
    }

    @Test
    public void databaseOfTheVersionBeforeIsUpgradedAndOpens() {
        DBConnect db = DBConnect.getInstance();
        db.getUser(); // made at this version, then marked as the one before
        SQLiteDatabase before = SQLiteDatabase.openDatabase(app.getDatabasePath("contentsv3.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Lowering the stored version to 5 makes the next use of DBConnect meet a database one
        // version older; the save and read that follow must still work.
        before.setVersion(5);
        before.close();
        db.saveIssues(new LinkedList<>(List.of(issue(1, "090100-LDZ Stadtausgabe", 0, 30, 1))));
        assertEquals(List.of(1), ids(db.GetIssuesWithPages(false)));
    }

    @Test
    public void accessGateGrantsSubscribersAndPurchasesOnly() {
        IssuesModel ldz = issue(1, "090100-LDZ Stadtausgabe", 0, 30, 1);
        IssueViewAuthorization gate = new IssueViewAuthorization(app);
        // The gate answers 0 with no login and no purchase.
        assertEquals("no login, no purchase", 0, gate.UserMinAccessLevelAuth(ldz));

        UserModel reader = new UserModel();
        UserProductsModel product = new UserProductsModel();
        product.productname = "E-Paper Sport";
        reader.userProducts = new LinkedList<>(List.of(product));
        AppController.getInstance().setUserdata(reader, false);
        // A login whose products lack the paper's product gives 2.
        assertEquals("logged in without the paper's product", 2, gate.UserMinAccessLevelAuth(ldz));
        // The product is changed in place; the next call must see the new name.
        product.productname = "Leine-Deister-Zeitung Digital";
        assertEquals("subscriber", 1, gate.UserMinAccessLevelAuth(ldz));

        // With the user removed, only the purchase stored in the database can grant access.
        AppController.getInstance().deleteUser();
        DBConnect.getInstance().savePurchasedProduct(ldz);
        assertEquals("bought in the store", 1, gate.UserMinAccessLevelAuth(ldz));
    }
}
