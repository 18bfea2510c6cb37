/*
 * Checks issue downloads against the test server, started before and stopped after each test. A
 * full package for issue 1001 must end in page PDFs and pictures under the files folder and in
 * database rows that are read back: pages, sections, the article lists and bookmarks. The error
 * paths cover an issue without a package, a download the server refuses and a half package handed
 * straight to the downloader's completion callback.
 */
package de.obvenix.epaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import de.obvenix.epaper.BackgroundLoadAlarm.BackgroundDownloader;
import de.obvenix.epaper.Interfaces.PDFDownloadDelegate;
import de.obvenix.epaper.Models.IssuesModel;
import de.obvenix.epaper.Models.PageElementModel;
import de.obvenix.epaper.Models.SectionModel;
import de.obvenix.epaper.util.DBConnect;
import de.obvenix.epaper.util.M31DownloadFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.List;

@RunWith(EpaperTestRunner.class)
public class DownloadTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private StandInServer server;

    @Before
    public void start() throws Exception {
        // A new server for each test, so data added or a stop in one test does not reach the next.
        server = StandInServer.start();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void packageIsUnpackedAndImported() {
        Download download = Download.start(app, 1001);
        Ui.waitFor("the download", () -> download.finished || download.error != null);
        assertEquals(null, download.error);
        // The last progress reported is 100; the cast compares whole percent.
        assertEquals(100, (int) download.progress);
        // Three PDFs, one per page of the issue.
        assertEquals(3, new File(app.getFilesDir(), "pdf/1001").list().length);
        assertTrue(new File(app.getFilesDir(), "bilder/1001/50011.jpg").exists());

        IssuesModel issue = DBConnect.getInstance().GetIssueByIDWithPagesAndSections(1001);
        assertEquals(3, issue.pages.size());
        List<String> sections = new ArrayList<>();
        for (SectionModel section : DBConnect.getInstance().getSections(1001)) sections.add(section.sectionname);
        assertEquals(List.of("Lokales", "Sport", "Kultur"), sections);
        List<String> titles = new ArrayList<>();
        for (PageElementModel element : DBConnect.getInstance().getIssuePageElementsForPage(1001, 1)) {
            titles.add(element.articletitle.trim());
            if (element.pe_id == 50011) assertEquals(1, element.childElementsMedia.size()); // its picture
        }
        // Compared as a set, so the order of the elements on page 1 is not part of the check.
        assertEquals(Set.of("Neuer Radweg an der Uferstraße", "Wochenmarkt zieht auf den Rathausplatz"), new HashSet<>(titles));
    }

    @Test
    public void articlesListOnlyLongTextsAndBookmarksToggle() {
        Download.issue(app, 1001);
        DBConnect db = DBConnect.getInstance();
        assertEquals(2, db.getIssuePageElementsForPage(1001, 2).size()); // on the page: both
        List<String> sport = new ArrayList<>();
        for (PageElementModel element : db.getSections(1001).get(1).elements) sport.add(element.articletitle.trim());
        assertEquals(List.of("Heimsieg im Derby"), sport); // in the article lists: not "Kurz notiert", 15 words

        assertTrue(db.saveLesezeichen(50012, 1001));
        assertTrue(db.checkElementIDSavedTOLesezeichen(50012));
        // saveLesezeichen toggles: the first call saves and answers true, and the second on the
        // same element removes it and answers false, so the check then reads false.
        assertEquals(false, db.saveLesezeichen(50012, 1001));
        assertEquals(false, db.checkElementIDSavedTOLesezeichen(50012));

        // a bookmark whose article went with another issue drops out; the others stay
        db.saveLesezeichen(50011, 1001);
        db.saveLesezeichen(50012, 1001);
        SQLiteDatabase sql = SQLiteDatabase.openDatabase(app.getDatabasePath("contentsv3.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Removes one article's link to the issue straight in the app's database file; afterwards
        // only Lokales is listed, so the Sport bookmark is the one that dropped out.
        sql.execSQL("DELETE FROM IssueArticle WHERE articleID = 7002");
        sql.close();
        List<String> bookmarked = new ArrayList<>();
        for (SectionModel section : db.getLesezeichenSections()) bookmarked.add(section.sectionname);
        assertEquals(List.of("Lokales"), bookmarked);
    }

    @Test
    public void issueWithoutPackageEndsInTheServersMessage() {
        Download download = Download.start(app, 4711);
        Ui.waitFor("the answer", () -> download.error != null);
        // The server's message reaches the delegate as the exception message.
        assertEquals("Ausgabenpaket wurde auf unserem Server nicht gefunden!", download.error.getMessage());
    }

    @Test
    public void refusedDownloadLeavesNoFileAndADamagedPackageEndsInAnError() throws Exception {
        File old = new File(app.getCacheDir(), "download/issue_1001_0.zip");
        old.getParentFile().mkdirs();
        // A leftover file with three bytes at the path the download writes to.
        Files.write(old.toPath(), new byte[]{1, 2, 3});
        boolean[] told = {false};
        M31DownloadFile refused = new M31DownloadFile(app);
        // Issue 4711 has no package, so the server refuses, but the target path is the leftover
        // file.
        refused.setDownloadParams(old.getPath(), "http://epaper.hosting.example/dev_app/packagesV2/issue_4711_0.zip", new PDFDownloadDelegate() {
            @Override
            public void didFinishDocumentDownload(Integer id, String path) {
                // The finish callback also runs on a refused download; the flag is what the test
                // waits for.
                told[0] = true;
            }

            @Override
            public void onDownloadProgress(double progress) {
            }
        });
        refused.execute();
        Ui.waitFor("the refusal", () -> told[0]);
        // The refused download removes the file at its path, so the old bytes are not unpacked
        // later as the package.
        assertFalse("not taken for the package", old.exists());

        // half of the package: unpacking fails, and the downloader says so
        byte[] whole = new URL("http://epaper.hosting.example/dev_app/packagesV2/issue_1001_0.zip").openStream().readAllBytes();
        // Only the first half of the real package is written, so the zip archive is cut off.
        Files.write(old.toPath(), Arrays.copyOf(whole, whole.length / 2));
        Download download = new Download();
        // Calls the completion step directly with the file name, so unpacking runs on the damaged
        // file without a download.
        new BackgroundDownloader(app, 1001, 0, download).didFinishDocumentDownload(0, old.getName());
        Ui.waitFor("the error", () -> download.error);
        // The error must come without allTaskFinished having run.
        assertFalse(download.finished);
    }
}
