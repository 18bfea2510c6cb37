package de.obvenix.epaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import de.obvenix.epaper.Models.IssuesModel;
import de.obvenix.epaper.Models.PageElementModel;
import de.obvenix.epaper.Models.SectionModel;
import de.obvenix.epaper.util.DBConnect;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.List;

@RunWith(EpaperTestRunner.class)
public class DownloadTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private StandInServer server;

    @Before
    public void start() throws Exception {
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
        assertEquals(100, (int) download.progress);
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
        assertEquals(false, db.saveLesezeichen(50012, 1001));
        assertEquals(false, db.checkElementIDSavedTOLesezeichen(50012));
    }

    @Test
    public void issueWithoutPackageEndsInTheServersMessage() {
        Download download = Download.start(app, 4711);
        Ui.waitFor("the answer", () -> download.error != null);
        assertEquals("Ausgabenpaket wurde auf unserem Server nicht gefunden!", download.error.getMessage());
    }
}
