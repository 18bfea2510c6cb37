/*
 * Keeps a local SQLite store of issues, their pages, page elements, articles, Rubriken,
 * Lesezeichen, users, products and purchases, and rebuilds the model objects the rest of the app
 * reads from those rows. One singleton, created by initialize, owns a single SQLiteOpenHelper and
 * one shared SQLiteDatabase handle. Most public methods wrap their work in OpenDB and CloseDB,
 * which count nested opens, so a helper that opens again inside a caller does not close the
 * connection under it. The private save and page helpers use sqdb directly and so must run while a
 * caller holds the database open. Most writes look a row up first and then insert or update it,
 * and failures are logged and reported through FirebaseOpts, so callers receive empty, null, false
 * or default results.
 */
package de.obvenix.epaper.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import de.obvenix.epaper.EvivaLoginUtils.UserModel;
import de.obvenix.epaper.EvivaLoginUtils.UserProductsModel;
import de.obvenix.epaper.Models.IssuePagesModel;
import de.obvenix.epaper.Models.IssuesModel;
import de.obvenix.epaper.Models.LesezeichenModel;
import de.obvenix.epaper.Models.PageElementModel;
import de.obvenix.epaper.Models.SectionModel;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Callers reach the single instance only through initialize and getInstance, since the constructor
 * is private.
 */
public class DBConnect {

    // Logging flag
    private static final String LOG = "DBCONNECT";

    // Database Version
    private static final int DATABASE_VERSION = 6;

    /**
     * Set from the Context passed to the first initialize call and kept for the life of the
     * process; it supplies the files directory in deleteAllIssues and is handed to every error
     * report.
     */
    private static Context context;

    // Database Name
    private static final String DATABASE_NAME = "contentsv3.db";

    //Singleton Instanz
    private static DBConnect instance;

    //OpenHelper
    private static OpenHelper openHelper;

    /*Thread Stuff*/
    private AtomicInteger mOpenCounter = new AtomicInteger();
    /**
     * The connection shared by all methods. OpenDB replaces it each time the open count goes from
     * 0 to 1, and after the count drops back to 0 it still refers to the closed database, so it
     * may only be used between OpenDB and CloseDB.
     */
    private SQLiteDatabase sqdb;

    private SharedPreferences sharedPref;

    /**
     * Only builds the helper; SQLiteOpenHelper does not open or create the database file until
     * getWritableDatabase is called in OpenDB.
     */
    private DBConnect(Context context) {
        DBConnect.context = context;
        openHelper = new OpenHelper(context);
        sharedPref = context.getSharedPreferences("appconfig", Context.MODE_PRIVATE);
    }

    /**
     * Only the first call creates the instance, and later calls are ignored even if they pass a
     * different Context, so the first Context is the one stored in the static field. synchronized
     * stops two threads from both seeing instance as null and building two helpers.
     */
    public static synchronized void initialize(Context context) {
        if (instance == null) {
            instance = new DBConnect(context);
        }
    }

    /**
     * Throws IllegalStateException instead of returning null until initialize has run, so a
     * missing initialize shows up at the first database access.
     */
    public static synchronized DBConnect getInstance() {
        if (instance == null) {
            throw new IllegalStateException(DBConnect.class.getSimpleName() +
                    " is not initialized, call initialize(..) method first.");
        }
        return instance;
    }



    /**
     * Undoes one OpenDB. The helper, and with it the database, is closed only when the count
     * reaches zero, so in nested chains such as getSections to getIssuePageElements to
     * getChildMediaItems the inner calls only lower the count and the outer caller's handle stays
     * usable.
     */
    private synchronized void CloseDB() {
        if (sqdb != null && openHelper != null) {
            // Example: the outer OpenDB raises the count to 1 and an inner one raises it to 2; the
            // inner CloseDB brings it back to 1 and leaves the connection open, and the outer
            // CloseDB brings it to 0 and closes it.
            if(mOpenCounter.decrementAndGet() == 0) {
                // Closing database

                openHelper.close();

            }
        }
    }

    /**
     * Registers one more user of the shared connection. It is synchronized on the instance
     * together with CloseDB so that the counter change and the assignment of sqdb happen as one
     * step.
     */
    private synchronized void OpenDB() {
        if(openHelper != null) {
            if (mOpenCounter.incrementAndGet() == 1) {
                sqdb = openHelper.getWritableDatabase();

                if (!sqdb.isReadOnly())
                {
                    // Turns off SQLite's automatic creation of temporary indexes for queries on
                    // this connection, leaving lookups to the indexes declared in onCreate.
                    sqdb.execSQL("PRAGMA automatic_index = off;");

                    // Asks SQLite to switch the database file to write-ahead journal mode.
                    sqdb.rawQuery("PRAGMA journal_mode=WAL;", null);
                }

            }
        }
    }

    /**
     * Löscht alle Einträge einer Tabelle
     *
     * @param Table
     */
    public void deleteTable(String Table) {
        try {
            OpenDB();

            // The table name is put into the SQL text because identifiers cannot be bound as
            // parameters, so the caller must pass an existing table name; an unknown name makes
            // compileStatement throw, and that exception is only logged.
            SQLiteStatement statement = sqdb
                    .compileStatement("delete from " + Table + ";");
            statement.executeUpdateDelete();

        } catch (Exception e) {
            Log.d("dd", e.getMessage());
        } finally {
            // The finally block balances the OpenDB above even when the delete throws.
            CloseDB();
        }
    }

    /**
     * Saves a batch of issues inside one transaction, so the many small inserts each issue causes
     * are committed together. saveIssue catches its own exceptions, so one malformed issue is
     * reported and the loop goes on with the next one.
     */
    public void saveIssues(final LinkedList<IssuesModel> models)
    {
        OpenDB();
        // The transaction belongs to the connection opened just above; every saveIssue call in the
        // loop writes through the same sqdb.
        sqdb.beginTransaction();
        for(IssuesModel model : models)
        {
            saveIssue(model);
        }
        // The commit, the end of the transaction and CloseDB run only while sqdb is still open.
        if(sqdb.isOpen())
        {
            sqdb.setTransactionSuccessful();
            sqdb.endTransaction();
            CloseDB();
        }
    }

    /**
     * Inserts or updates one Issue row found by issueid, then stores the issue's non-ad page
     * elements, their children and its Rubriken. It uses sqdb without opening it, so it must run
     * between OpenDB and CloseDB; saveIssues and saveModelWithPagesForIssue call it inside their
     * transaction.
     */
    private void saveIssue(final IssuesModel issue)
    {
        // These hold the values of an existing row; the update branch falls back to them when the
        // incoming model leaves a field out.
        String beilagen = "";
        String valid = "";
        int isBeilage = 0;
        int paywall = 0;
        Cursor pCursor;
        String sql;
        try {
            //Prüfen ob schon gespeichert

            sql = "select id,beilagen, isBeilage, valid, paywall from Issue where issueid =" + issue.id;

            // issue.id is numeric, so placing it straight into the SQL text gives a plain numeric
            // comparison.
            pCursor = sqdb.rawQuery(sql, null);

            // Only the first matching row is read. If several rows share the issueid, the UPDATE
            // below still changes all of them.
            if (pCursor.moveToFirst())
            {
                beilagen = pCursor.getString(1);
                isBeilage = pCursor.getInt(2);
                valid = pCursor.getString(3);
                paywall = pCursor.getInt(4);
            }

            Integer count = pCursor.getCount();
            pCursor.close();
            // No stored row means an insert with defaults for absent fields; otherwise an update
            // that keeps stored values where the model gives none.
            if (count == 0)
            {
                // REPLACE behaves like a plain INSERT here, because the table's only unique key is
                // the autoincrement id, which is not supplied.
                SQLiteStatement statement = sqdb
                        .compileStatement("REPLACE INTO Issue (issueid, height, width, pubdate, name, sort, beilagen, valid, isBeilage, paywall, issueType) VALUES (?,?,?,?,?,?,?,?,?,?,?)");
                statement.bindString(1, String.valueOf(issue.id));
                statement.bindString(2, String.valueOf(issue.height));
                statement.bindString(3, String.valueOf(issue.width));
                statement.bindString(4, issue.pubdate);
                statement.bindString(5, issue.name);

                // sort is taken from the last character of the name when that character is a
                // digit: a name ending in "3" gives 3, while a name ending in a letter throws
                // NumberFormatException and keeps the default 2. An empty name makes substring
                // throw StringIndexOutOfBoundsException, which only the outer catch handles, so
                // that issue is not saved.
                int sort = 2;
                try {
                    sort = Integer.parseInt(issue.name.substring(issue.name.length() - 1, issue.name.length()));
                } catch (NumberFormatException ignored) {
                }

                statement.bindLong(6,sort);
                // A null beilagen is stored as the text [] so the column is never NULL for new
                // rows.
                if(issue.beilagen !=null)
                    statement.bindString(7, issue.beilagen);
                else
                    statement.bindString(7,"[]");
                // A null valid gets a fixed far-future timestamp, so the issue passes the
                // datetime('now') against datetime(valid) filters in the read methods.
                if(issue.valid !=null)
                    statement.bindString(8,issue.valid);
                else
                    statement.bindString(8,"2099-12-31 12:00:00");
                // On insert isBeilage is written as given, even a negative value; only the update
                // branch treats negatives as not given.
                statement.bindLong(9, issue.isBeilage);

                // A null paywall is stored as 1 on insert, and the read methods turn a stored 1
                // into true.
                if (issue.paywall != null)
                    statement.bindLong(10, issue.paywall ? 1 : 0);
                else
                    statement.bindLong(10, 1);

                // issueType is written only on insert; the UPDATE below leaves the stored type as
                // it is.
                statement.bindLong(11, issue.issueType);

                statement.executeInsert();
            }
            else
            {

                SQLiteStatement statement = sqdb
                        .compileStatement("UPDATE Issue SET height =?, width=?, pubdate=?, name=?, sort=?, beilagen=?, valid=?, isBeilage=?,paywall =? WHERE issueid =?");
                statement.bindString(1, String.valueOf(issue.height));
                statement.bindString(2, String.valueOf(issue.width));
                statement.bindString(3, issue.pubdate);
                statement.bindString(4, issue.name);


                // The same last-digit rule as in the insert branch, so renaming an issue can
                // change its sort position.
                int sort = 2;
                try {
                    sort = Integer.parseInt(issue.name.substring(issue.name.length() - 1, issue.name.length()));
                } catch (NumberFormatException ignored) {}

                statement.bindLong(5,sort);

                // A missing or empty beilagen or valid keeps the stored value.
                if(issue.beilagen != null && !issue.beilagen.isEmpty())
                    statement.bindString(6, issue.beilagen);
                else
                    statement.bindString(6,beilagen);
                if(issue.valid != null && !issue.valid.isEmpty())
                    statement.bindString(7,issue.valid);
                else
                    statement.bindString(7,valid);

                // An isBeilage of -1 or lower counts as not given and keeps the stored flag, while
                // 0 and above overwrite it.
                if(issue.isBeilage > -1)
                    statement.bindLong(8, issue.isBeilage);
                else
                    statement.bindLong(8, isBeilage);

                // Unlike the insert branch, a null paywall keeps the stored value here instead of
                // becoming 1.
                if(issue.paywall!=null)
                    statement.bindLong(9, issue.paywall? 1 :0);
                else
                    statement.bindLong(9, paywall);

                // The update matches by issueid, so every row with that issueid receives the new
                // values.
                statement.bindString(10, String.valueOf(issue.id));

                statement.executeUpdateDelete();
            }

            for (SectionModel section : issue.sections) {
                for (PageElementModel elem : section.elements) {
                    // Elements flagged isAD are skipped together with all their children, so this
                    // path stores no ads.
                    if ((!elem.isAD)) {
                        // Top-level elements are saved with parent -1, which stores them without
                        // an Element_Rel_Parent row.
                        savePageElement(elem);
                        // This link row is what ties the element to the issue in all the element
                        // queries and in isIssueSaved, isElementsLoad and deleteByIssueID.
                        saveIssue_Rel_Element(elem.pe_id, issue.id);
                        // Article and media children are both stored under the parent's element
                        // id; the read side tells them apart by fk_articleid, not by the list they
                        // came from.
                        for (PageElementModel childElement : elem.childElementsArtikel) {
                            savePageElement(childElement, elem.pe_id);
                        }
                        for (PageElementModel childElement : elem.childElementsMedia) {
                            savePageElement(childElement, elem.pe_id);
                        }
                    }
                }
                // Sections are matched by name only, so one Rubriken row is shared by all issues
                // and keeps the sort and active values it already has.
                if (!isSectionSaved(section))
                    saveSection(section);
            }

        } catch (Exception e) {
            // Any failure in the issue row, its elements or its section ends the save of this
            // issue here, and the writes already made for it are not undone by this method.
            Log.d(LOG, e.getMessage());
            FirebaseOpts.sendFirebaseAnalytics(new FirebaseOpts.AnalyticsError(issue.id, "DATABASE",
                    "saveIssue(final IssuesModel issue)", e, true, 1), context);
        }

    }
    /**
     * Inserts a Rubriken row with the model's sort and active set to 1. saveIssue calls it only
     * after isSectionSaved finds no row with that name; REPLACE on a table without a unique name
     * column would otherwise add a second row.
     */
    private void saveSection(final SectionModel section) {
        try {
            SQLiteStatement statement = sqdb
                    .compileStatement("REPLACE INTO Rubriken (sectionname, sort,active) VALUES (?,?,?)");
            statement.bindString(1, section.sectionname);
            statement.bindLong(2, section.sort);
            statement.bindLong(3, 1);

            statement.executeInsert();
        } catch (Exception e) {
            Log.d(LOG, e.getMessage());
            FirebaseOpts.sendFirebaseAnalytics(new FirebaseOpts.AnalyticsError(0, "DATABASE",
                    "saveSection(SectionModel section)", e, true, 1), context);
        }
    }

    /**
     * Removes every stored issue together with its rows through deleteByIssueID, oldest pubdate
     * first, and then deletes the files in that issue's pdf folder. deleteByIssueID opens and
     * closes the database itself, and the open count held here keeps the shared connection alive
     * between issues.
     */
    public void deleteAllIssues()
    {
        try {
            OpenDB();
            Cursor pCursor = sqdb.rawQuery("select issueID from Issue" +
                    " order by pubdate asc;", null);
            if (pCursor.moveToFirst()) {

                do {
                    deleteByIssueID(pCursor.getInt(0),true);
                    // The folder is the app's files directory plus pdf and the issue id; only the
                    // entries inside it are deleted, and the folder itself is kept.
                    String pdfDir = context.getApplicationContext().getFilesDir().toString() + "/pdf/" + pCursor.getInt(0);
                    File dir = new File(pdfDir);
                    File[] files = dir.listFiles();
                    // listFiles returns null when the path is not a readable directory, and this
                    // check skips that case.
                    if (files != null) {
                        for (File file : files) {
                            if (file.delete()) {
                                Log.d("pdfdeleted", file.getName());
                            }
                        }
                    }
                } while (pCursor.moveToNext());
            }
            pCursor.close();
        } catch (Exception e) {
            Log.d("dd", e.getMessage());
            FirebaseOpts.sendFirebaseAnalytics(new FirebaseOpts.AnalyticsError(0, "DATABASE",
                    "deleteAllIssues()", e, true, 1), context);
        } finally {

            // The finally block closes the count taken at the start, after all nested
            // deleteByIssueID calls have released theirs.
            CloseDB();
        }

    }

    /**
     * Links an element to an issue once. It returns the id of an existing link, the row id of a
     * new one, or -1 when the lookup fails before either is known. Like the other save helpers it
     * needs the caller to have opened the database.
     */
    private long saveIssue_Rel_Element(final Integer elementid,
                                       final Integer issueid) {
        Cursor pCursor = null;
        long ret = -1;
        try {
            //Existiert schon?

            String sql = "select id from Issue_Rel_Element where issueid ="
                    + issueid + " AND elementID = " + elementid;

            pCursor = sqdb.rawQuery(sql, null);

            // The count is taken before the cursor is closed; it decides whether the insert below
            // runs.
            Integer count = pCursor.getCount();

            if(pCursor.moveToFirst()){
                ret = pCursor.getInt(0);
            }

            pCursor.close();

            if(count == 0) {
                SQLiteStatement sqliteStatement = sqdb
                        .compileStatement("REPLACE INTO Issue_Rel_Element (elementID, issueID) VALUES (?,?)");
                sqliteStatement.bindLong(1, elementid);
                sqliteStatement.bindLong(2, issueid);

                // executeInsert returns the new row id, which becomes the result.
                ret = sqliteStatement.executeInsert();
            }
        } catch (Exception e) {
            Log.d(LOG, e.getMessage());
            FirebaseOpts.sendFirebaseAnalytics(new FirebaseOpts.AnalyticsError(elementid, "DATABASE",
                    "saveIssue_Rel_Element(final Integer elementid, final Integer issueid)", e, true, 1), context);
        }
        return ret;
    }

    /**
     * Saves a top-level element; the parent value -1 means no Element_Rel_Parent row is written.
     */
    public long savePageElement(final PageElementModel elementModel) {
        return savePageElement(elementModel, -1);
    }

    /**
     * Stores the element row once per elementID, links child elements to their parent, and writes
     * or refreshes the article row on every call. It returns the existing row id, the new row id,
     * or 0 when the lookup fails first. It uses sqdb without opening it, so the database must
     * already be open.
     */
    public long savePageElement(final PageElementModel elementModel,
                                final Integer parentid) {
        Cursor pCursor;
        long ret = 0;
        try {
            //Existiert schon?

            String sql = "select id from IssuePageElement where elementID ="
                    + elementModel.pe_id;

            // The lookup is by elementID across all issues, so an element shared by two issues is
            // stored once and only linked twice.
            pCursor = sqdb.rawQuery(sql, null);

            Integer count = pCursor.getCount();

            if(pCursor.moveToFirst()){
                ret = pCursor.getInt(0);
            }

            pCursor.close();

            // An existing element row is not updated, so changed coordinates, images or page
            // numbers for a known elementID do not reach the database here.
            if(count == 0) {
                SQLiteStatement sqliteStatement = sqdb
                        .compileStatement("REPLACE INTO IssuePageElement (elementID , elementImage , mmHeight , mmWidth , mmXBeg , mmYBeg , elementheight , elementwidth, sectionname , weight , fk_articleid , parentElement,pagenr,opttext) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

                sqliteStatement.bindLong(1, elementModel.pe_id);
                sqliteStatement.bindString(2, elementModel.elementimage);
                sqliteStatement.bindDouble(3, elementModel.mmHeight);
                sqliteStatement.bindDouble(4, elementModel.mmWidth);
                sqliteStatement.bindDouble(5, elementModel.mmXBeg);
                sqliteStatement.bindDouble(6, elementModel.mmYBeg);
                sqliteStatement.bindDouble(7, elementModel.elementimagesizeHeight);
                sqliteStatement.bindDouble(8, elementModel.elementimagesizeWidth);
                sqliteStatement.bindString(9, elementModel.section);
                sqliteStatement.bindDouble(10, elementModel.weight);
                sqliteStatement.bindLong(11, elementModel.articleID);
                // The parent id is also written to parentElement, but the readers find children
                // through Element_Rel_Parent.
                sqliteStatement.bindLong(12, parentid);
                sqliteStatement.bindLong(13, elementModel.pagenr);
                sqliteStatement.bindString(14, elementModel.opttext);

                ret = sqliteStatement.executeInsert();
            }
            // Only children get a parent link. saveElement_Rel_Parent deletes and re-adds it, so
            // repeated saves keep one row per element and parent pair.
            if (parentid > -1)
                saveElement_Rel_Parent(elementModel.pe_id, parentid);

            // Runs even when the element already existed, so the article text is refreshed each
            // time an issue is saved.
            saveArtikel(elementModel);

        } catch (Exception e) {
            Log.d(LOG, e.getMessage());
            FirebaseOpts.sendFirebaseAnalytics(new FirebaseOpts.AnalyticsError(elementModel.pe_id, "DATABASE",
                    "savePageElement(final PageElementModel elementModel, final Integer parentid)", e, true, 1), context);
        }
        return ret;
    }

    /**
     * Inserts or updates the IssueArticle row found by articleID, using the article fields carried
     * on the element model. Elements with the same articleID share one row, and the one saved last
     * decides its text. It needs the database open by the caller.
     */
    private void saveArtikel(final PageElementModel elementModel) {

        Cursor pCursor;
        try {
            //Existiert schon?

            String sql = "select id from IssueArticle where articleID ="
                    + elementModel.articleID;

            // The cursor is only counted; the update below matches by articleID and does not need
            // the row id.
            pCursor = sqdb.rawQuery(sql, null);

            Integer count = pCursor.getCount();

            pCursor.close();

            if(count == 0){
                SQLiteStatement sqliteStatement = sqdb
                        .compileStatement("REPLACE INTO IssueArticle (articleEdition, articleEditor, articleID, articleLargeTeaser, articleRawText,sectionname,articlesubtitle,artitleteaser,articletext, articletitle) VALUES (?,?,?,?,?,?,?,?,?,?)");

                sqliteStatement.bindString(1, elementModel.editionpart);
                sqliteStatement.bindString(2, elementModel.editor);
                // articleID is bound as a double; the INTEGER affinity of the articleID column
                // stores a whole-number value as an integer, so lookups by integer still match.
                sqliteStatement.bindDouble(3,elementModel.articleID);
                sqliteStatement.bindString(4,elementModel.artitlelargeteaser);
                sqliteStatement.bindString(5,elementModel.rawtext);
                sqliteStatement.bindString(6,elementModel.section);
                sqliteStatement.bindString(7,elementModel.articlesubtitle);
                sqliteStatement.bindString(8,elementModel.artitleteaser);
                sqliteStatement.bindString(9,elementModel.articletext);
                sqliteStatement.bindString(10,elementModel.articletitle);

                sqliteStatement.executeInsert();
            } else {
                SQLiteStatement sqliteStatement = sqdb
                        .compileStatement("UPDATE IssueArticle SET articleEdition=?, articleEditor=?, articleLargeTeaser=?, articleRawText=?, sectionname=?, articlesubtitle=?, artitleteaser=?, articletext=?, articletitle=? WHERE articleID=?;");

                sqliteStatement.bindString(1, elementModel.editionpart);
                sqliteStatement.bindString(2, elementModel.editor);
                sqliteStatement.bindString(3,elementModel.artitlelargeteaser);
                sqliteStatement.bindString(4,elementModel.rawtext);
                sqliteStatement.bindString(5,elementModel.section);
                sqliteStatement.bindString(6,elementModel.articlesubtitle);
                sqliteStatement.bindString(7,elementModel.artitleteaser);
                sqliteStatement.bindString(8,elementModel.articletext);
                sqliteStatement.bindString(9,elementModel.articletitle);
                sqliteStatement.bindDouble(10,elementModel.articleID);

                sqliteStatement.executeUpdateDelete();
            }
        } catch (Exception e) {
            Log.d(LOG, e.getMessage());
            FirebaseOpts.sendFirebaseAnalytics(new FirebaseOpts.AnalyticsError(elementModel.articleID, "DATABASE",
                    "saveArtikel(final PageElementModel elementModel)", e, true, 1), context);
        }

    }

    /**
     * Reads the issues with issueType 3 whose valid time has not passed, newest pubdate first,
     * each with its pages. A negative issueId returns all of them, any other value only rows with
     * that id, and a failure returns the list built so far.
     */
    public LinkedList<IssuesModel> GetMagazines(final int issueId) {
        OpenDB();
        LinkedList<IssuesModel> models = new LinkedList<IssuesModel>();
        Cursor pCursor = null;
        String cmd = "";

        // Example: GetMagazines(-1) lists every current issue of type 3, while GetMagazines(42)
        // returns issue 42 only if it is of type 3 and still valid.
        if (issueId < 0)
            cmd = "SELECT issueid, height, width, pubdate, name, beilagen, isBeilage, valid, paywall, issueType from Issue WHERE issueType = 3 AND datetime('now') <= datetime(valid) ORDER BY pubdate DESC;";
        else
            cmd = "SELECT issueid, height, width, pubdate, name, beilagen, isBeilage, valid, paywall, issueType from Issue WHERE issueType = 3 AND datetime('now') <= datetime(valid) AND issueid="
                    + issueId + " ORDER BY pubdate DESC;";

        try {

            pCursor = sqdb.rawQuery(cmd, null);
            if (pCursor.moveToFirst()) {
                do {

                    IssuesModel model = new IssuesModel();
                    model.id = pCursor.getInt(0);
                    model.height = pCursor.getInt(1);

                    model.width = pCursor.getInt(2);
                    model.pubdate = pCursor.getString(3);
                    model.name = pCursor.getString(4);
                    // getPagesFromIssue does not open the database itself; it runs on the
                    // connection this method opened before the try, while this cursor is still
                    // open.
                    model.pages = getPagesFromIssue(model.id);
                    model.beilagen = pCursor.getString(5);

                    model.isBeilage = pCursor.getInt(6);

                    model.valid = pCursor.getString(7);

                    // paywall becomes true only for the stored value 1.
                    model.paywall = pCursor.getLong(8) == 1;

                    model.issueType = pCursor.getInt(9);

                    models.add(model);

                } while (pCursor.moveToNext());
            }

            pCursor.close();
        } catch (Exception e) {
            Log.d("", e.getMessage());
            FirebaseOpts.sendFirebaseAnalytics(new FirebaseOpts.AnalyticsError(0, "DATABASE",
                    "GetBeilagen()", e, true, 1), context);
        } finally {
            CloseDB();
        }
        return models;
    }

    /**
     * Same as GetMagazines, but selects issueType 2; the two methods differ only in that number in
     * both queries.
     */
    public LinkedList<IssuesModel> GetAdditionalMagazines(final int issueId) {
        OpenDB();
        LinkedList<IssuesModel> models = new LinkedList<IssuesModel>();
        Cursor pCursor = null;
        String cmd = "";

        // Example: a negative id lists every current issue of type 2, a non-negative one narrows
        // the list to that issueid.
        if (issueId < 0)
            cmd = "SELECT issueid, height, width, pubdate, name, beilagen, isBeilage, valid, paywall, issueType from Issue WHERE issueType = 2 AND datetime('now') <= datetime(valid) ORDER BY pubdate DESC;";
        else
            cmd = "SELECT issueid, height, width, pubdate, name, beilagen, isBeilage, valid, paywall, issueType from Issue WHERE issueType = 2 AND datetime('now') <= datetime(valid) AND issueid="
                    + issueId + " ORDER BY pubdate DESC;";

        try {

            pCursor = sqdb.rawQuery(cmd, null);
            if (pCursor.moveToFirst()) {
                do {

                    IssuesModel model = new IssuesModel();
                    model.id = pCursor.getInt(0);
                    model.height = pCursor.getInt(1);

                    model.width = pCursor.getInt(2);
                    model.pubdate = pCursor.getString(3);
                    model.name = pCursor.getString(4);
                    model.pages = getPagesFromIssue(model.id);
                    model.beilagen = pCursor.getString(5);

                    model.isBeilage = pCursor.getInt(6);

                    model.valid = pCursor.getString(7);

                    model.paywall = pCursor.getLong(8) == 1;

                    model.issueType = pCursor.getInt(9);

                    models.add(model);

                } while (pCursor.moveToNext());
            }

            pCursor.close();
        } catch (Exception e) {
            Log.d("", e.getMessage());
            FirebaseOpts.sendFirebaseAnalytics(new FirebaseOpts.AnalyticsError(0, "DATABASE",
                    "GetBeilagen()", e, true, 1), context);
        } finally {
            CloseDB();
        }
        return models;
    }

    /**
     * Toggles the Lesezeichen of an element: an existing entry is removed and false is returned, a
     * missing one is inserted and true is returned. A failure also returns false.
     */
    public boolean saveLesezeichen(final Integer elementid,
                                   final Integer issueid) {
        boolean ret = false;
        try {
            Cursor rCursor = null;
            OpenDB();

            // The lookup uses the element id alone, so issueid is only used when a new entry is
            // written.
            String sql = "select id from  Lesezeichen where issuepageelementid="
                    + elementid + ";";

            rCursor = sqdb.rawQuery(sql, null);

            if (rCursor.getCount() > 0)
                ret = true;

            rCursor.close();
            // deleteLesezeichenByElementID opens the database again; the count held by this method
            // keeps the connection open for the rest of it.
            if (ret) {
                // bereits vorhanden: Lesezeichen wird entfernt
                deleteLesezeichenByElementID(elementid);
                ret = false;
            } else {

                // REPLACE acts as a plain insert, since the table's only unique key is the
                // autoincrement id.
                SQLiteStatement statement = sqdb
                        .compileStatement("REPLACE INTO Lesezeichen (issuepageelementid,issueid) VALUES (?,?)");
                statement.bindLong(1, elementid);
                statement.bindLong(2, issueid);


                statement.executeInsert();
                ret = true;
            }
        } catch (Exception e) {
            FirebaseOpts.sendFirebaseAnalytics(new FirebaseOpts.AnalyticsError(0, "DATABASE",
                    "saveLesezeichen()", e, true, 1), context);
        } finally {
            CloseDB();
        }
        System.gc();
        return ret;
    }

    /**
     * Removes every Lesezeichen of one issue. deleteByIssueID calls it first, so the entries are
     * gone before the elements they point to are deleted.
     */
    public void deleteLesezeichenByIssueID(Integer issueid) {
        try {
            OpenDB();

            SQLiteStatement statement = sqdb
                    .compileStatement("delete from Lesezeichen where issueid="
                            + issueid + ";");
            statement.executeUpdateDelete();

        } catch (Exception e) {
            Log.d("dd", e.getMessage());
            FirebaseOpts.sendFirebaseAnalytics(new FirebaseOpts.AnalyticsError(issueid, "DATABASE",
                    "deleteLesezeichenByIssueID(Integer issueid)", e, true, 1), context);
        } finally {

            CloseDB();
        }
    }

    /**
     * Removes every Lesezeichen of one element; saveLesezeichen uses it for the removing half of
     * its toggle.
     */
    public void deleteLesezeichenByElementID(final Integer elementid) {
        try {
            OpenDB();

            SQLiteStatement statement = sqdb
                    .compileStatement("delete from Lesezeichen where issuepageelementid="
                            + elementid + ";");
            statement.executeUpdateDelete();

        } catch (Exception e) {
            Log.d("dd", e.getMessage());
            FirebaseOpts.sendFirebaseAnalytics(new FirebaseOpts.AnalyticsError(elementid, "DATABASE",
                    "deleteLesezeichenByElementID(Integer elementid)", e, true, 1), context);
        } finally {

            CloseDB();
        }
    }

    /**
     * Delete-then-insert keeps one Issue_Rel_Page row per issue and page pair however often an
     * issue is saved, because the table has no unique key that REPLACE could use. It needs the
     * database open by the caller.
     */
    private void savePage_Rel_Issue(final Integer issueid, final Integer pageid) {
        try {

            sqdb.execSQL("delete from Issue_Rel_Page" + " where issueid="
                    + issueid + " AND pageid=" + pageid);

            SQLiteStatement sqliteStatement = sqdb
                    .compileStatement("REPLACE INTO Issue_Rel_Page (issueid, pageid) VALUES (?,?)");

            sqliteStatement.bindLong(1, issueid);
            sqliteStatement.bindLong(2, pageid);


            sqliteStatement.executeInsert();
        } catch (Exception e) {
            Log.d(LOG, e.getMessage());
            FirebaseOpts.sendFirebaseAnalytics(new FirebaseOpts.AnalyticsError(issueid, "DATABASE",
                    "savePage_Rel_Issue(Integer issueid, Integer pageid)", e, true, 1), context);
        }
    }

    /**
     * Same delete-then-insert pattern for the link between a child element and its parent, keeping
     * one row per pair; both ids are bound as longs.
     */
    private void saveElement_Rel_Parent(final long elementid,
                                        final Integer parentid) {
        try {

            sqdb.execSQL("delete from Element_Rel_Parent"
                    + " where  elementid=" + elementid + " AND parentid="
                    + parentid);

            SQLiteStatement sqliteStatement = sqdb
                    .compileStatement("REPLACE INTO Element_Rel_Parent (elementid, parentid) VALUES (?,?)");

            sqliteStatement.bindLong(1, elementid);
            sqliteStatement.bindLong(2, parentid);

            sqliteStatement.executeInsert();
        } catch (Exception e) {
            Log.d(LOG, e.getMessage());
            FirebaseOpts.sendFirebaseAnalytics(new FirebaseOpts.AnalyticsError((int) elementid, "DATABASE",
                    "saveElement_Rel_Parent(Integer elementid, Integer parentid)", e, true, 1), context);
        }
    }

    /**
     * The bound name is compared with LIKE, so the match ignores ASCII case and a % or _ inside a
     * section name acts as a wildcard. It needs the database open, and a failure returns false,
     * which makes saveIssue add the section.
     */
    private boolean isSectionSaved(SectionModel section) {
        Cursor rCursor = null;
        boolean ret = false;
        String sql = "select id from  Rubriken where sectionname like ?;";
        // String.valueOf turns a null section name into the text null, so the query still has an
        // argument to bind.
        String[] args = new String[]{String.valueOf(section.sectionname)};
        try {

            rCursor = sqdb.rawQuery(sql, args);

            if (rCursor.getCount() > 0)
                ret = true;

            rCursor.close();
        } catch (Exception e) {
            Log.d("", e.getMessage());
            FirebaseOpts.sendFirebaseAnalytics(new FirebaseOpts.AnalyticsError(0, "DATABASE",
                    "isSectionSaved(SectionModel sectionModel)", e, true, 1), context);
        }

        return ret;
    }

    /**
     * True only when the Issue row exists and at least one element is linked to it, so an issue
     * whose header was saved without elements still counts as not saved.
     */
    public boolean isIssueSaved(Integer issueid) {
        Cursor rCursor = null;
        boolean ret = false;
        OpenDB();
        String sql = "select * from Issue issue join Issue_Rel_Element relElem on relElem.issueid= issue.issueid"
                + " where relElem.issueid=" + issueid + ";";

        try {

            rCursor = sqdb.rawQuery(sql, null);

            if (rCursor.getCount() > 0)
                ret = true;

            rCursor.close();
        } catch (Exception e) {
            Log.d("", e.getMessage());
            FirebaseOpts.sendFirebaseAnalytics(new FirebaseOpts.AnalyticsError(issueid, "DATABASE",
                    "isIssueSaved(Integer issueid)", e, true, 1), context);
        } finally {
        CloseDB();
    }

        return ret;
    }

    /**
     * True as soon as an Issue row exists, whether or not its elements have been stored;
     * isIssueSaved is the stricter check.
     */
    public boolean isIssueStructureSaved(Integer issueid) {
        boolean ret = false;
        OpenDB();
        Cursor rCursor = null;
        String sql = "select * from Issue  where issueid=" + issueid
                + ";";

        try {

            rCursor = sqdb.rawQuery(sql, null);

            if (rCursor.getCount() > 0)
                ret = true;

            rCursor.close();
        } catch (Exception e) {
            Log.d("", e.getMessage());
            FirebaseOpts.sendFirebaseAnalytics(new FirebaseOpts.AnalyticsError(issueid, "DATABASE",
                    "isIssueStructureSaved(Integer issueid)", e, true, 1), context);
        } finally {
        CloseDB();
    }

        return ret;
    }

    /**
     * Builds the section list of one issue from every Rubriken row in sort order, fills each with
     * that issue's elements through getIssuePageElements and drops sections that end up empty.
     * Each getIssuePageElements call opens and closes the database itself and runs two child
     * queries per element, so the cost grows with sections times elements.
     */
    public LinkedList<SectionModel> getSections(final Integer issueid) {
        LinkedList<SectionModel> list = new LinkedList<SectionModel>();
        OpenDB();
        Cursor pCursor = null;
        try {
            pCursor = sqdb
                    .rawQuery(
                            "select sectionname, sort, active from Rubriken order by sort;",
                            null);
            if (pCursor.moveToFirst()) {

                do {
                    SectionModel model = new SectionModel();

                    String section = pCursor.getString(0);

                    // The stored integer 1 means active; any other value reads as inactive.
                    if (pCursor.getInt(2) == 1) {
                        model.active = true;
                    } else
                        model.active = false;

                    int sort = pCursor.getInt(1);

                    model.sectionname = section;
                    model.sort = sort;

                    // A null elementid with issueid and section set selects the issue-and-section
                    // query in getIssuePageElements.
                    model.elements = getIssuePageElements(null, issueid,
                            section);

                    // Sections whose elements all fail the word-count and title filter in
                    // getIssuePageElements are left out as well.
                    if (model.elements.size() > 0)
                        list.add(model);

                } while (pCursor.moveToNext());

            }

            pCursor.close();
        } catch (Exception e) {
            FirebaseOpts.sendFirebaseAnalytics(new FirebaseOpts.AnalyticsError(issueid, "DATABASE",
                    "getSections(final Integer issueid)", e, true, 1), context);
        } finally {
            CloseDB();
        }
        return list;
    }

    /**
     * Lists only the Rubriken that appear as pageSection on this issue's pages, without loading
     * any elements; the rows are grouped per section name and ordered by page number.
     */
    public LinkedList<SectionModel> getSectionsWithoutPageElements(final int issueid) {
        LinkedList<SectionModel> list = new LinkedList<SectionModel>();
        OpenDB();
        Cursor pCursor = null;

        // The join compares names with = rather than LIKE, so pageSection must match the Rubriken
        // name exactly, including case.
        String cmd = "SELECT r.sectionname, r.sort, r.active " +
                "FROM IssuePage ip " +
                "INNER JOIN Rubriken r " +
                "ON r.sectionname=ip.pageSection " +
                " WHERE ip.issueid = " + issueid +
                " GROUP BY ip.pageSection " +
                "ORDER BY ip.pageno;";

        try {
            pCursor = sqdb
                    .rawQuery(cmd, null);
            if (pCursor.moveToFirst()) {

                do {
                    SectionModel model = new SectionModel();

                    String section = pCursor.getString(0);

                    if (pCursor.getInt(2) == 1) {
                        model.active = true;
                    } else
                        model.active = false;

                    int sort = pCursor.getInt(1);

                    model.sectionname = section;
                    model.sort = sort;

                    list.add(model);

                } while (pCursor.moveToNext());

            }

            pCursor.close();
        } catch (Exception e) {
            FirebaseOpts.sendFirebaseAnalytics(new FirebaseOpts.AnalyticsError(issueid, "DATABASE",
                    "getSectionsWithoutPageElements(final Integer issueid)", e, true, 1), context);
        } finally {
            CloseDB();
        }
        return list;
    }

    /**
     * Returns every Rubriken row in sort order, regardless of issue and of whether it has
     * elements.
     */
    public LinkedList<SectionModel> getAllSections() {
        LinkedList<SectionModel> list = new LinkedList<SectionModel>();
        OpenDB();
        Cursor pCursor = null;
        try {
            // The column order here is name, active, sort, unlike getSections, and the getInt
            // indexes below follow this order.
            pCursor = sqdb
                    .rawQuery(
                            "select sectionname, active, sort from Rubriken order by sort;",
                            null);
            if (pCursor.moveToFirst()) {

                do {
                    SectionModel model = new SectionModel();

                    String section = pCursor.getString(0);
                    int sort = pCursor.getInt(2);

                    model.sectionname = section;
                    model.sort = sort;

                    if (pCursor.getInt(1) == 1) {
                        model.active = true;
                    } else
                        model.active = false;

                    list.add(model);

                } while (pCursor.moveToNext());

            }

            pCursor.close();
        } catch (Exception e) {
            Log.d("", e.getMessage());
            FirebaseOpts.sendFirebaseAnalytics(new FirebaseOpts.AnalyticsError(0, "DATABASE",
                    "getAllSections()", e, true, 1), context);
        } finally {
            CloseDB();
        }
        return list;
    }

    /**
     * Groups all Lesezeichen under their Rubriken. It reads every entry, loads each element
     * through getIssuePageElementsForLesezeichen, then walks the Rubriken in sort order and
     * attaches the elements whose section name matches ignoring case. Sections with no matching
     * element are dropped, and an element whose section is not a Rubriken row appears in none of
     * them.
     */
    public LinkedList<SectionModel> getLesezeichenSections() {
        LinkedList<SectionModel> list = new LinkedList<SectionModel>();
        Cursor pCursor = null;

        try {
            OpenDB();
            LinkedList<LesezeichenModel> lmodels = new LinkedList<LesezeichenModel>();
            pCursor = sqdb
                    .rawQuery("select issuepageelementid,issueid from Lesezeichen;", null);

            if (pCursor.moveToFirst()) {

                do {
                    LesezeichenModel model = new LesezeichenModel();
                    int elementid = pCursor.getInt(0);
                    int issueid = pCursor.getInt(1);


                    model.elementid = elementid;
                    model.issueid = issueid;

                    lmodels.add(model);
                } while (pCursor.moveToNext());

            }

            // The first cursor is closed before the per-element loads, each of which opens and
            // closes the database and runs its own queries.
            pCursor.close();

            LinkedList<PageElementModel> emlist = new LinkedList<PageElementModel>();

            for (LesezeichenModel lmodel : lmodels) {
                // If an element no longer matches the joins, an empty model with a null section is
                // added; it matches no section below.
                emlist.add(getIssuePageElementsForLesezeichen(lmodel.elementid));
            }

            // The same variable now holds a second cursor over the Rubriken rows, closed after the
            // loop.
            pCursor = sqdb
                    .rawQuery(
                            "select sectionname, sort from Rubriken order by sort;",
                            null);
            if (pCursor.moveToFirst()) {

                do {
                    SectionModel model = new SectionModel();

                    String section = pCursor.getString(0);
                    int sort = pCursor.getInt(1);

                    model.sectionname = section;
                    model.sort = sort;

                    model.elements = new LinkedList<PageElementModel>();

                    // Each Rubriken row scans the whole element list, so the work grows with the
                    // number of sections times the number of Lesezeichen.
                    for (PageElementModel elemModel : emlist) {

                        if (model.sectionname.equalsIgnoreCase(elemModel.section)) {
                            model.elements.add(elemModel);
                        }
                    }

                    if (model.elements.size() > 0)
                        list.add(model);

                } while (pCursor.moveToNext());

            }

            pCursor.close();
        } catch (Exception e) {
            Log.d("", e.getMessage());
            FirebaseOpts.sendFirebaseAnalytics(new FirebaseOpts.AnalyticsError(0, "DATABASE",
                    "getLesezeichenSections()", e, true, 1), context);
        } finally {
            CloseDB();
        }
        return list;
    }

    /**
     * Lists valid issues of every issueType, newest pubdate first and by sort within equal
     * pubdates, each with its pages. withbeilagen false keeps only rows with isBeilage 0.
     */
    public LinkedList<IssuesModel> GetIssuesWithPages(boolean withbeilagen) {
        OpenDB();
        LinkedList<IssuesModel> models = new LinkedList<IssuesModel>();
        Cursor pCursor = null;
        String cmd;

        // GROUP BY issueid returns one row per issueid even when the same issue was stored twice.
        // The strict < means an issue whose valid equals the current second is already left out,
        // while GetMagazines still includes it.
        if(withbeilagen)
            cmd = "SELECT issueid, height, width, pubdate, name, beilagen, isBeilage, valid, paywall, issueType FROM Issue WHERE datetime('now') < datetime(valid) GROUP BY issueid ORDER BY pubdate DESC, sort;";
        else
            cmd = "SELECT issueid, height, width, pubdate, name, beilagen, isBeilage, valid, paywall, issueType FROM Issue WHERE isBeilage= 0 AND datetime('now') < datetime(valid) GROUP BY issueid ORDER BY pubdate DESC, sort;";

        try {

            pCursor = sqdb.rawQuery(cmd, null);
            if (pCursor.moveToFirst()) {
                do {

                    IssuesModel model = new IssuesModel();
                    model.id = pCursor.getInt(0);
                    model.height = pCursor.getInt(1);

                    model.width = pCursor.getInt(2);
                    model.pubdate = pCursor.getString(3);
                    model.name = pCursor.getString(4);
                    model.pages = getPagesFromIssue(model.id);
                    model.beilagen = pCursor.getString(5);

                    model.isBeilage = pCursor.getInt(6);

                    model.valid = pCursor.getString(7);

                    model.paywall = pCursor.getLong(8) == 1;

                    model.issueType = pCursor.getInt(9);

                    models.add(model);

                } while (pCursor.moveToNext());
            }

            pCursor.close();
        } catch (Exception e) {
            Log.d("", e.getMessage());
            FirebaseOpts.sendFirebaseAnalytics(new FirebaseOpts.AnalyticsError(0, "DATABASE",
                    "GetIssuesWithPages()", e, true, 1), context);
        } finally {
            CloseDB();
        }
        return models;
    }

    /**
     * Returns the newest valid issues of issueType 1, optionally narrowed by a name filter, cut to
     * as many rows as there are distinct names among valid non-Beilage issues of that type. Each
     * row comes with its pages, and a failure returns the list built so far.
     */
    public LinkedList<IssuesModel> GetIssuesUniqueWithPages(boolean withbeilagen, String addString) {
        OpenDB();
        LinkedList<IssuesModel> models = new LinkedList<IssuesModel>();
        Cursor pCursor = null;
        String cmd;
        String[] args = null;

        // A null filter adds no condition. Any other text is bound as %text% to a LIKE on name, so
        // it matches anywhere in the name, ignores ASCII case, and any % or _ in the text acts as
        // a wildcard.
        if (addString == null) addString = "";
        else {
            args = new String[]{"%" + addString + "%"};
            addString = " AND name LIKE ? ";
        }

        // The LIMIT is a count, not a filter per name. Example: three valid non-Beilage issues
        // named A, A and B give a limit of 2, so the first two rows in pubdate order are returned,
        // whatever their names. With withbeilagen true the rows may include Beilage issues, but
        // the subquery still counts only non-Beilage names.
        if(withbeilagen)
            cmd = "SELECT issueid, height, width, pubdate, name, beilagen, isBeilage, valid, paywall, issueType FROM Issue WHERE issueType = 1 AND  datetime('now') < datetime(valid) " + addString + " ORDER BY pubdate DESC, sort LIMIT (SELECT count(DISTINCT name)  FROM Issue WHERE issueType = 1 AND isBeilage= 0 AND datetime('now') < datetime(valid));";
        else
            cmd = "SELECT issueid, height, width, pubdate, name, beilagen, isBeilage, valid, paywall, issueType FROM Issue WHERE issueType = 1 AND  isBeilage= 0 AND datetime('now') < datetime(valid) " + addString + " ORDER BY pubdate DESC, sort LIMIT (SELECT count(DISTINCT name)  FROM Issue WHERE issueType = 1 AND isBeilage= 0 AND datetime('now') < datetime(valid));";
        try {

            pCursor = sqdb.rawQuery(cmd, args);
            if (pCursor.moveToFirst()) {
                do {

                    IssuesModel model = new IssuesModel();
                    model.id = pCursor.getInt(0);
                    model.height = pCursor.getInt(1);

                    model.width = pCursor.getInt(2);
                    model.pubdate = pCursor.getString(3);
                    model.name = pCursor.getString(4);
                    model.pages = getPagesFromIssue(model.id);
                    model.beilagen = pCursor.getString(5);

                    model.isBeilage = pCursor.getInt(6);

                    model.valid = pCursor.getString(7);

                    model.paywall = pCursor.getLong(8) == 1;

                    model.issueType = pCursor.getInt(9);

                    models.add(model);

                } while (pCursor.moveToNext());
            }

            pCursor.close();
        } catch (Exception e) {
            Log.d("", e.getMessage());
            FirebaseOpts.sendFirebaseAnalytics(new FirebaseOpts.AnalyticsError(0, "DATABASE",
                    "GetIssuesUniqueWithPages(boolean withbeilage, String edition)", e, true, 1), context);
        } finally {
            CloseDB();
        }
        return models;
    }

    /**
     * Returns the first valid Issue row for the id together with its pages, or null when there is
     * no such row, it has expired, or the query fails.
     */
    public IssuesModel GetIssueByID(final int issueid) {
        OpenDB();
        IssuesModel model = null;
        Cursor pCursor = null;
        // The id is quoted as text; because the issueid column has INTEGER affinity, SQLite
        // converts the quoted value to a number before comparing, so this matches like an unquoted
        // id.
        String cmd = "select issueid, height, width, pubdate, name,beilagen, isBeilage, valid, paywall, issueType from Issue where issueid="
                + "'" + issueid + "'" + " AND datetime('now') < datetime(valid) order by pubdate DESC, sort ;";
        try {

            pCursor = sqdb.rawQuery(cmd, null);
            if (pCursor.moveToFirst()) {
                model = new IssuesModel();
                model.id = pCursor.getInt(0);
                model.height = pCursor.getInt(1);

                model.width = pCursor.getInt(2);
                model.pubdate = pCursor.getString(3);
                model.name = pCursor.getString(4);

                // Pages are loaded by the argument, which equals model.id for the row that was
                // found.
                model.pages = getPagesFromIssue(issueid);

                model.beilagen = pCursor.getString(5);
                model.isBeilage = pCursor.getInt(6);
                model.valid = pCursor.getString(7);
                model.paywall = pCursor.getLong(8) == 1;
                model.issueType = pCursor.getInt(9);



            }

            pCursor.close();
        } catch (Exception e) {
            Log.d("", e.getMessage());
            FirebaseOpts.sendFirebaseAnalytics(new FirebaseOpts.AnalyticsError(issueid, "DATABASE",
                    "GetIssueByID(int issueid)", e, true, 1), context);
        } finally {
            CloseDB();
        }
        return model;
    }

    /**
     * Like GetIssueByID, but also attaches the issue's sections with their elements through
     * getSections. That adds one element query per Rubriken row and two child queries per element,
     * each opening the database again on top of this method's count.
     */
    public IssuesModel GetIssueByIDWithPagesAndSections(final int issueid) {
        OpenDB();
        IssuesModel model = null;
        Cursor pCursor = null;
        String cmd = "select issueid, height, width, pubdate, name,beilagen, isBeilage, valid, paywall, issueType from Issue where issueid="
                + issueid + " AND datetime('now') < datetime(valid) order by pubdate DESC, sort;";
        try {

            pCursor = sqdb.rawQuery(cmd, null);
            if (pCursor.moveToFirst()) {
                model = new IssuesModel();
                model.id = pCursor.getInt(0);
                model.height = pCursor.getInt(1);

                model.width = pCursor.getInt(2);
                model.pubdate = pCursor.getString(3);
                model.name = pCursor.getString(4);

                model.pages = getPagesFromIssue(issueid);

                model.beilagen = pCursor.getString(5);
                model.isBeilage = pCursor.getInt(6);

                model.valid = pCursor.getString(7);

                model.paywall = pCursor.getLong(8) == 1;

                model.issueType = pCursor.getInt(9);

            }

            pCursor.close();

            // Sections are loaded only when the issue row was found, so an expired or missing
            // issue returns null without touching the element tables.
            if (model != null)
                model.sections = getSections(issueid);

        } catch (Exception e) {
            Log.d("", e.getMessage());
            FirebaseOpts.sendFirebaseAnalytics(new FirebaseOpts.AnalyticsError(issueid, "DATABASE",
                    "GetIssueByIDWithPagesAndSections(int issueid)", e, true, 1), context);
        } finally {
            CloseDB();
        }
        return model;
    }

    //Login
    void saveUser(final UserModel user) {
        // saveUser inserts or updates the user row found by custid and then its products. The
        // password column is written as empty text in both branches, and a failure is reported
        // with the custid parsed as an integer.
        Cursor pCursor;
        String sql;
        try {
            OpenDB();

            // custid is compared with LIKE, so the match ignores ASCII case and a % or _ in a
            // customer id acts as a wildcard.
            sql = "SELECT id FROM user where custid like ?;";
            //Existiert schon?
            pCursor = sqdb.rawQuery(sql, new String[]{String.valueOf(user.custid)});

            if (pCursor.getCount() < 1) {

                SQLiteStatement statement = sqdb
                        .compileStatement("INSERT INTO user (salutation, givenname, surname, custid, subscriptionnumber, login, email, passwort, accesslevel, session) values (?,?,?,?,?,?,?,?,?, ?)");

                statement.bindString(1, user.salutation);
                statement.bindString(2, user.givenname);
                statement.bindString(3, user.surname);
                statement.bindString(4, user.custid);
                statement.bindString(5, user.subscriptionnumber);
                statement.bindString(6, user.login);
                statement.bindString(7, user.email);
                // the password stays in memory only: the stored session keeps the login
                statement.bindString(8, "");
                statement.bindLong(9, user.accesslevel);
                statement.bindString(10, user.session);

                statement.executeInsert();
            } else {
                // The update rewrites every column, custid included, for all rows whose custid
                // matches.
                String updateString = "UPDATE user SET salutation=?, givenname=?, surname=?, custid=?, subscriptionnumber=?, " +
                        "login=?, email=?, passwort=?, accesslevel=?, session=? WHERE custid like ?";
                sqdb.execSQL(updateString, new Object[]{user.salutation, user.givenname, user.surname, user.custid,
                        user.subscriptionnumber, user.login, user.email, "", user.accesslevel,
                        user.session, user.custid});
            }

            pCursor.close();



            // saveUserProducts opens the database once per product; the count held here keeps the
            // connection alive across them.
            saveUserProducts(user.userProducts);

        } catch (Exception e) {
            FirebaseOpts.sendFirebaseAnalytics(new FirebaseOpts.AnalyticsError(Integer.parseInt(user.custid), "DATABASE",
                    "saveUser(UserModel user)", e, true, 1), context);
        } finally {
            CloseDB();

        }
    }

    /**
     * Clears the user and the user's products.
     */
    public void deleteUsers()
    {
        // Both tables are emptied in one open, so no userproducts row is left without its user.
        try {
            OpenDB();

            SQLiteStatement statement = sqdb
                    .compileStatement("delete from user;");
            statement.executeUpdateDelete();
            sqdb.compileStatement("DELETE from userproducts;").executeUpdateDelete();

        } catch (Exception e) {
            FirebaseOpts.sendFirebaseAnalytics(new FirebaseOpts.AnalyticsError(0, "DATABASE",
                    "deleteUsers()", e, true, 1), context);
        } finally {
            CloseDB();
        }

    }

    /**
     * For each product, inserts it or updates the row with the same productid and fk_custid. Each
     * product gets its own OpenDB and CloseDB and its own try, so one failing product is reported
     * and the others are still saved.
     */
    private void saveUserProducts(final LinkedList<UserProductsModel> products){
        Cursor pCursor;
        String sql;

        for(UserProductsModel model: products) {
            try {
                OpenDB();

                sql = "SELECT id FROM userproducts where productid like ? AND fk_custid like ?;";
                //Existiert schon?
                pCursor = sqdb.rawQuery(sql, new String[]{String.valueOf(model.productid),
                        String.valueOf(model.fk_custid)});

                // Both keys are compared with LIKE, with the same case and wildcard behaviour as
                // the user lookup.
                if (pCursor.getCount() < 1) {

                    SQLiteStatement statement = sqdb
                            .compileStatement("INSERT INTO userproducts (productname,fk_custid,productid) values (?,?,?)");

                    statement.bindString(1, model.productname);
                    statement.bindString(2, model.fk_custid);
                    statement.bindString(3, model.productid);

                    statement.executeInsert();
                } else {
                    String updateString = "UPDATE userproducts SET productname=?," +
                            "fk_custid=?, productid=? " +
                            "WHERE fk_custid like ? AND productid like ?;";
                    sqdb.execSQL(updateString, new Object[]{model.productname, model.fk_custid,
                            model.productid, model.fk_custid, model.productid});
                }

                pCursor.close();

            } catch (Exception e) {
                FirebaseOpts.sendFirebaseAnalytics(new FirebaseOpts.AnalyticsError(0, "DATABASE",
                        "saveUserProducts(LinkedList<UserProductsModel> products)", e, true, 1), context);
            } finally {
                CloseDB();
            }
        }
    }

    /**
     * Returns the first user row with its products, or null when the table is empty or the read
     * fails. passwort is read back as stored, which saveUser writes as empty text.
     */
    public UserModel getUser() {
        Cursor pCursor;
        UserModel model = null;

        try {
            OpenDB();

            String sql = "SELECT salutation, givenname, " +
                    "surname, custid, subscriptionnumber, login, " +
                    "email, passwort, accesslevel, session FROM user;";
            pCursor = sqdb.rawQuery(sql, null);
            pCursor.getCount();

            if (pCursor.moveToFirst()) {

                model = new UserModel();
                model.salutation = pCursor.getString(0);
                model.givenname = pCursor.getString(1);
                model.surname = pCursor.getString(2);
                model.custid = pCursor.getString(3);
                model.subscriptionnumber = pCursor.getString(4);
                model.login = pCursor.getString(5);
                model.email = pCursor.getString(6);
                model.passwort = pCursor.getString(7);
                model.accesslevel = pCursor.getInt(8);
                model.session = pCursor.getString(9);
                // getUserProductsForCust opens the database again inside this method; the nested
                // count keeps the connection open.
                model.userProducts = getUserProductsForCust(model.custid);

            }

            pCursor.close();

        } catch (Exception e) {
            FirebaseOpts.sendFirebaseAnalytics(new FirebaseOpts.AnalyticsError(0, "DATABASE",
                    "getUser()", e, true, 1), context);
        } finally {
            CloseDB();

        }

        return model;
    }

    /**
     * Loads a customer's products; DISTINCT drops rows that repeat the same name, customer and
     * product id. Returns the list built so far on failure.
     */
    private LinkedList<UserProductsModel> getUserProductsForCust(final String custid){

        Cursor pCursor;
        LinkedList<UserProductsModel> models = new LinkedList<UserProductsModel>();

        try {
            OpenDB();

            String sql = "SELECT DISTINCT productname, fk_custid, productid FROM userproducts " +
                    "where fk_custid like ?;";
            pCursor = sqdb.rawQuery(sql, new String[]{String.valueOf(custid)});

            if (pCursor.moveToFirst()) {
                do {
                    UserProductsModel model = new UserProductsModel();
                    model.productname = pCursor.getString(0);
                    model.fk_custid = pCursor.getString(1);
                    model.productid = pCursor.getString(2);
                    models.add(model);

                } while (pCursor.moveToNext());
            }

            pCursor.close();

        } catch (Exception e) {
            FirebaseOpts.sendFirebaseAnalytics(new FirebaseOpts.AnalyticsError(Integer.parseInt(custid), "DATABASE",
                    "getUserProductsForCust(String custid)", e, true, 1), context);
        } finally {
            CloseDB();
        }

        return models;
    }

    /**
     * Loads one element by id with its article text, issue id, formatted pubdate and children for
     * the Lesezeichen view. The model is created before the query, so when no row matches an empty
     * PageElementModel with a null section is returned, and when a later step throws, the partly
     * filled model is returned.
     */
    public PageElementModel getIssuePageElementsForLesezeichen(final Integer elementid){
        PageElementModel model = null;
        LinkedList<PageElementModel> models = new LinkedList<PageElementModel>();
        // The start time feeds the timing log written after the read.
        long tstart = System.currentTimeMillis();
        OpenDB();

        // A null elementid leaves the SQL empty, and the catch below sends no report for that
        // case.
        String sql = elementid != null ?
                "SELECT pe.elementID , pe.elementImage , pe.mmHeight , " +
                        "pe.mmWidth , pe.mmXBeg , pe.mmYBeg , pe.elementheight ,pe.elementwidth, " +
                        "pe.sectionname , " +
                        "pe.weight , pe.fk_articleid , pe.parentElement, \n" +
                        "article.articleEdition, article.articleEditor, " +
                        "article.articleLargeTeaser, article.articleRawText " +
                        ",article.articlesubtitle,article.artitleteaser,article.articletext, " +
                        "article.articletitle, issue.pubdate, " +
                        "pe.pagenr,issue.issueid,pe.opttext \n" +
                        " FROM IssuePageElement pe \n" +
                        "JOIN Issue_Rel_Element peREL on peREL.elementID = pe.elementID \n" +
                        "JOIN Issue issue ON issue.issueid = peREL.issueID \n" +
                        "JOIN IssueArticle article ON article.articleID = pe.fk_articleid \n" +
                        "WHERE \n" +
                        "pe.elementID = "+ elementid + "\n" +
                        " ORDER BY pe.pagenr ASC, pe.weight DESC;" : "";

        Cursor pCursor = null;

        // The stored pubdate in yyyy-MM-dd HH:mm:ss form is turned into a German long form with
        // weekday name, day, month name and year for display.
        SimpleDateFormat sdfFrom = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMAN);
        SimpleDateFormat sdfTo = new SimpleDateFormat("EEEE, d. MMMM yyyy",Locale.GERMAN);

        try {
            model = new PageElementModel();
            pCursor = sqdb.rawQuery(sql, null);

            if (pCursor.moveToFirst()) {
                model.pe_id = pCursor.getInt(0);
                model.elementimage = pCursor.getString(1);
                model.mmHeight = pCursor.getDouble(2);
                model.mmWidth = pCursor.getDouble(3);
                model.mmXBeg = pCursor.getDouble(4);
                model.mmYBeg = pCursor.getDouble(5);
                model.elementimagesizeHeight = pCursor.getDouble(6);
                model.elementimagesizeWidth = pCursor.getDouble(7);
                model.section = pCursor.getString(8);
                model.weight = pCursor.getDouble(9);
                model.articleID = pCursor.getInt(10);
                // Column 11, parentElement, is skipped; children are found through
                // Element_Rel_Parent instead.
                model.editionpart = pCursor.getString(12);
                model.editor = pCursor.getString(13);
                model.artitlelargeteaser = pCursor.getString(14);
                model.rawtext = pCursor.getString(15);
                model.articlesubtitle = pCursor.getString(16);
                model.artitleteaser = pCursor.getString(17);
                model.articletext = pCursor.getString(18);
                model.articletitle = pCursor.getString(19);

                // Each child list is a separate query that opens and closes the database on top of
                // this method's count.
                model.childElementsMedia = getChildMediaItems(model.pe_id);
                model.childElementsArtikel = getChildArticleItems(model.pe_id);
                model.isAD = false;
                model.issueid = pCursor.getInt(22);
                model.adTYPE = "";
                String tmpdate = pCursor.getString(20);
                // A pubdate that does not fit the pattern makes parse throw ParseException, which
                // ends the read through the catch with the fields set so far.
                Date date = sdfFrom.parse(tmpdate);
                model.pubdate = sdfTo.format(date);

                model.pagenr = pCursor.getInt(21);
                model.opttext = pCursor.getString(23);

                models.add(model);

            }

            pCursor.close();
        } catch (Exception e) {
            if (elementid!=null) {
                FirebaseOpts.sendFirebaseAnalytics(new FirebaseOpts.AnalyticsError(elementid, "DATABASE",
                        "getIssuePageElementsForLesezeichen(final Integer elementid)", e, true, 1), context);
            }
        } finally {
            CloseDB();
        }

        long tend = System.currentTimeMillis();
        // Reads slower than 200 ms are logged as TO LONG and others as OK; models holds at most
        // one element, so COUNT is 0 or 1.
        if ((tend - tstart) > 200)
            Log.d("TIME",
                    "TO LONG " + "COUNT: " + models.size()
                            + " getIssuePageElements: " + (tend - tstart));
        else
            Log.d("TIME", " OK " + "COUNT: " + models.size()
                    + " getIssuePageElements: " + (tend - tstart));

        return model;
    }

    /**
     * Loads an issue's pages in page-number order. A page needs an IssuePage row for this issue,
     * an Issue_Rel_Page link and an Issue row; GROUP BY pageid keeps one row per page when links
     * repeat. It needs the database open by the caller and returns the list built so far on
     * failure.
     */
    private LinkedList<IssuePagesModel> getPagesFromIssue(final int issueid) {
        LinkedList<IssuePagesModel> list = new LinkedList<IssuePagesModel>();
        Cursor pCursor = null;
        String cmd = "select ip.pageid , ip.pdfFile ,ip.jpegFile ,ip.hash ,ip.pageno ,ip.width , ip.height, ip.pageSection from IssuePage ip join Issue_Rel_Page irp on ip.pageid = irp.pageid join Issue i on irp.issueid = i.issueid where irp.issueid="
                + issueid + " and ip.issueid="+ issueid +" group by irp.pageid order by ip.pageno;";
        try {
            pCursor = sqdb.rawQuery(cmd, null);
            if (pCursor.moveToFirst()) {
                do {
                    IssuePagesModel model = new IssuePagesModel();

                    model.id = pCursor.getInt(0);
                    model.pdfFile = pCursor.getString(1);
                    model.jpegFile = pCursor.getString(2);
                    model.hash = pCursor.getString(3);
                    model.pageno = pCursor.getInt(4);
                    model.width = pCursor.getInt(5);
                    model.height = pCursor.getInt(6);
                    model.pageSection = pCursor.getString(7);

                    list.add(model);

                } while (pCursor.moveToNext());
            }

            pCursor.close();
        } catch (Exception e) {
            Log.d("", e.getMessage());
            FirebaseOpts.sendFirebaseAnalytics(new FirebaseOpts.AnalyticsError(issueid, "DATABASE",
                    "getPagesFromIssue(int issueid)", e, true, 1), context);
        }
        return list;
    }

    /**
     * True when at least one element is linked to the issue. Unlike isIssueSaved it does not need
     * the Issue row, and a failure returns false.
     */
    public Boolean isElementsLoad(Integer issueId) {
        Integer count = 0;
        try {
            OpenDB();

            String sql = "select elementID from Issue_Rel_Element" +
                    " where issueID=" + issueId;
            Cursor pCursor = sqdb.rawQuery(sql, null);
            count = pCursor.getCount();

            pCursor.close();

            // Returning from inside the try still runs the finally block, so CloseDB balances
            // OpenDB on both paths.
            if (count > 0)
                return true;
            else
                return false;

        } catch (Exception e) {
            FirebaseOpts.sendFirebaseAnalytics(new FirebaseOpts.AnalyticsError(issueId, "DATABASE",
                    "isElementsLoad(Integer issueid)", e, true, 1), context);
        } finally {
            CloseDB();
        }
        return false;
    }

    /**
     * Lists the ids of issues whose valid date lies before today, earliest first. date() compares
     * calendar days only, so an issue valid until later today is not listed yet, while the
     * datetime filters in the read methods already hide it once its time has passed.
     */
    public List<Integer> getListOldIssues(){

        List<Integer> ids = new LinkedList<Integer>();
        try {
            OpenDB();

            Cursor pCursor = sqdb.rawQuery("select issueID from Issue " +
                                "WHERE date(valid) < date('now') order by valid asc;"
                    , null);
            if (pCursor.moveToFirst()) {

                do {
                    ids.add(pCursor.getInt(0));
                } while (pCursor.moveToNext());
            }

            pCursor.close();

        } catch (Exception e) {
            Log.d("dd", e.getMessage());
            FirebaseOpts.sendFirebaseAnalytics(new FirebaseOpts.AnalyticsError(0, "DATABASE",
                    "getListOldIssues()", e, true, 1), context);
        } finally {
            CloseDB();
        }

        return ids;

    }

    /**
     * Removes an issue's content: its Lesezeichen, element links, elements, parent links and the
     * articles those elements use; withissue true also removes the Issue row, its pages and its
     * page links. The element and article ids are collected first, because the link rows that lead
     * to them are deleted before the elements.
     */
    public void deleteByIssueID(final Integer issueid, final boolean withissue) {
        try {
            // Called before OpenDB; it opens and closes the database itself.
            deleteLesezeichenByIssueID(issueid);

            List<Integer> ids = new LinkedList<Integer>();
            List<Integer> articleIds = new LinkedList<Integer>();

            OpenDB();
            String sql = "select elementID from Issue_Rel_Element" +
                    " where issueID=" + issueid;

            Cursor pCursor = sqdb.rawQuery(sql, null);

            if (pCursor.moveToFirst()) {
                do {
                    ids.add(pCursor.getInt(0));
                } while (pCursor.moveToNext());
            }

            pCursor.close();

            // One query per element collects the article id it points to.
            for (Integer id : ids) {
                // Artikel-IDs der Elemente ermitteln
                sql = "select fk_articleid from IssuePageElement where elementID="
                        + id;

                Cursor pcursor = sqdb.rawQuery(sql, null);

                if (pcursor.moveToFirst()) {
                    do {
                        articleIds.add(pcursor.getInt(0));

                    } while (pcursor.moveToNext());
                }
                pcursor.close();
            }

            // With withissue false the header and pages remain, so isIssueStructureSaved stays
            // true while isIssueSaved and isElementsLoad turn false.
            if (withissue) {
                sqdb.execSQL("delete from Issue where issueid=" + issueid + ";");
                sqdb.execSQL("delete from IssuePage where issueid=" + issueid
                        + ";");
                sqdb.execSQL("delete from Issue_Rel_Page where issueid="
                        + issueid + ";");
            }

            sqdb.execSQL("delete from Issue_Rel_Element where issueID="
                    + issueid + ";");

            // For each collected id the element row and the Element_Rel_Parent rows that name it
            // as elementid are removed.
            for (Integer id : ids) {
                sqdb.execSQL("delete from IssuePageElement where elementID="
                        + id + ";");
                sqdb.execSQL("delete from Element_Rel_Parent where elementid="
                        + id + ";");

            }

            for (Integer id : articleIds)
                sqdb.execSQL("delete from IssueArticle where articleID=" + id
                        + ";");

        } catch (Exception e) {
            Log.d("dd", e.getMessage());
            FirebaseOpts.sendFirebaseAnalytics(new FirebaseOpts.AnalyticsError(issueid, "DATABASE",
                    "deleteByIssueID(final Integer issueid, boolean withissue)", e, true, 1), context);
        } finally {
            CloseDB();
        }
    }

    /**
     * Sets active to 1 or 0 on every Rubriken row whose name matches by LIKE; getSections and
     * getAllSections read the value back as a boolean.
     */
    public void setRubrikActive(final String section, final Boolean active) {
        OpenDB();
        try {
            String update = "update Rubriken SET active="
                    + ((active) ? 1 : 0) + " where sectionname like ?;";

            sqdb.execSQL(update, new Object[]{section});
        } catch (Exception e) {
            FirebaseOpts.sendFirebaseAnalytics(new FirebaseOpts.AnalyticsError(0, "DATABASE",
                    "setRubrikActive(String sectionname, Boolean active)", e, true, 1), context);
        } finally {
            CloseDB();
        }
    }

    /**
     * True when the element has a Lesezeichen entry, the same test saveLesezeichen uses to choose
     * between removing and adding. CloseDB follows the try rather than a finally, and since the
     * catch takes every Exception it is still reached after a failed query.
     */
    public boolean checkElementIDSavedTOLesezeichen(Integer elementid) {
        OpenDB();
        boolean ret = false;
        String cmd = "select issuepageelementid from Lesezeichen where issuepageelementid="
                + elementid + ";";
        Cursor pCursor = null;
        try {

            pCursor = sqdb.rawQuery(cmd, null);

            if (pCursor.getCount() > 0)
                ret = true;

            pCursor.close();
        } catch (Exception e) {

            FirebaseOpts.sendFirebaseAnalytics(new FirebaseOpts.AnalyticsError(elementid, "DATABASE",
                    "checkElementIDSavedTOLesezeichen(Integer elementid)", e, true, 1), context);
        }
        CloseDB();
        return ret;
    }

    /**
     * Loads the children of a parent through Element_Rel_Parent whose fk_articleid is below 1. The
     * inner join needs a matching IssueArticle row, which savePageElement normally creates because
     * it calls saveArtikel for every element it saves.
     */
    private LinkedList<PageElementModel> getChildMediaItems(final int parentid) {
        Cursor pCursor;
        LinkedList<PageElementModel> list = new LinkedList<PageElementModel>();

        OpenDB();

        String sql = "select ipe.elementID , elementImage , mmHeight , mmWidth , mmXBeg , mmYBeg , elementheight , elementwidth, ipe.sectionname , weight , fk_articleid , fk_issueid , parentElement,ia.articleEdition, ia.articleEditor, ia.articleLargeTeaser, ia.articleRawText ,ia.articlesubtitle,ia.artitleteaser,ia.articletext, ia.articletitle,pagenr,opttext  from IssuePageElement ipe " +
                " join IssueArticle ia on ipe.fk_articleid=ia.articleID " +
                " join Element_Rel_Parent erp on erp.elementid=ipe.elementID where erp.parentid="
                + parentid + " and fk_articleid < 1";

        try {
            pCursor = sqdb.rawQuery(sql, null);

            if (pCursor.moveToFirst()) {
                do {
                    PageElementModel model = new PageElementModel();
                    model.pe_id = pCursor.getInt(0);
                    model.elementimage = pCursor.getString(1);
                    model.mmHeight = pCursor.getDouble(2);
                    model.mmWidth = pCursor.getDouble(3);
                    model.mmXBeg = pCursor.getDouble(4);
                    model.mmYBeg = pCursor.getDouble(5);
                    model.elementimagesizeHeight = pCursor.getDouble(6);
                    model.elementimagesizeWidth = pCursor.getDouble(7);
                    model.section = pCursor.getString(8);
                    model.weight = pCursor.getDouble(9);
                    model.articleID = pCursor.getInt(10);
                    model.issueid = pCursor.getInt(11);
					/* parentid -> pCursor.getInt(12) */
                    model.editionpart = pCursor.getString(13);
                    model.editor = pCursor.getString(14);
                    model.artitlelargeteaser = pCursor.getString(15);
                    model.rawtext = pCursor.getString(16);
                    model.articlesubtitle = pCursor.getString(17);
                    model.artitleteaser = pCursor.getString(18);
                    model.articletext = pCursor.getString(19);
                    model.articletitle = pCursor.getString(20);
                    // pagenr and opttext sit at indexes 21 and 22 here because this query also
                    // selects fk_issueid, one column more than the top-level readers.
                    model.pagenr = pCursor.getInt(21);
                    model.opttext = pCursor.getString(22);

                    list.add(model);

                } while (pCursor.moveToNext());
            }

            pCursor.close();
        } catch (Exception e) {
            FirebaseOpts.sendFirebaseAnalytics(new FirebaseOpts.AnalyticsError(parentid, "DATABASE",
                    "getChildMediaItems(final int parentid)", e, true, 1), context);
        } finally {
            CloseDB();
        }

        return list;
    }

    /**
     * Same query and mapping as getChildMediaItems, but keeps children whose fk_articleid is above
     * 1; the element readers call both methods for every element they build.
     */
    private LinkedList<PageElementModel> getChildArticleItems(final int parentid) {
        Cursor pCursor;
        LinkedList<PageElementModel> list = new LinkedList<PageElementModel>();

        OpenDB();

        String sql = "select ipe.elementID , elementImage , mmHeight , mmWidth , mmXBeg , mmYBeg , elementheight , elementwidth, ipe.sectionname , weight , fk_articleid , fk_issueid , parentElement,ia.articleEdition, ia.articleEditor, ia.articleLargeTeaser, ia.articleRawText ,ia.articlesubtitle,ia.artitleteaser,ia.articletext, ia.articletitle,pagenr,opttext from IssuePageElement ipe " +
                "join  IssueArticle ia on ipe.fk_articleid=ia.articleID " +
                " join Element_Rel_Parent erp on erp.elementid=ipe.elementID where erp.parentid="
                + parentid + " and fk_articleid > 1";

        try {
            pCursor = sqdb.rawQuery(sql, null);

            if (pCursor.moveToFirst()) {
                do {
                    PageElementModel model = new PageElementModel();
                    model.pe_id = pCursor.getInt(0);
                    model.elementimage = pCursor.getString(1);
                    model.mmHeight = pCursor.getDouble(2);
                    model.mmWidth = pCursor.getDouble(3);
                    model.mmXBeg = pCursor.getDouble(4);
                    model.mmYBeg = pCursor.getDouble(5);
                    model.elementimagesizeHeight = pCursor.getDouble(6);
                    model.elementimagesizeWidth = pCursor.getDouble(7);
                    model.section = pCursor.getString(8);
                    model.weight = pCursor.getDouble(9);
                    model.articleID = pCursor.getInt(10);
                    model.issueid = pCursor.getInt(11);
					/* parentid -> pCursor.getInt(12) */
                    model.editionpart = pCursor.getString(13);
                    model.editor = pCursor.getString(14);
                    model.artitlelargeteaser = pCursor.getString(15);
                    model.rawtext = pCursor.getString(16);
                    model.articlesubtitle = pCursor.getString(17);
                    model.artitleteaser = pCursor.getString(18);
                    model.articletext = pCursor.getString(19);
                    model.articletitle = pCursor.getString(20);
                    model.pagenr = pCursor.getInt(21);
                    model.opttext = pCursor.getString(22);
                    list.add(model);

                } while (pCursor.moveToNext());
            }

            pCursor.close();
        } catch (Exception e) {
            FirebaseOpts.sendFirebaseAnalytics(new FirebaseOpts.AnalyticsError(parentid, "DATABASE",
                    "getChildArticleItems(final Integer parentid)", e, true, 1), context);
        } finally {
            CloseDB();
        }

        return list;
    }

    /**
     * Counts the element rows of an issue that have both an issue link and an article row, using
     * the same joins as getIssuePageElements but without its word-count and title filter, so the
     * count can be larger than the list that method returns.
     */
    public int getIssuePageElementsSizeForIssue(Integer issueid) {
        OpenDB();
        int ret = 0;
        Cursor pCursor = null;
        try {
            String sql = "SELECT pe.elementID , pe.elementImage , pe.mmHeight , pe.mmWidth , pe.mmXBeg , pe.mmYBeg , pe.elementheight ,pe.elementwidth, pe.sectionname , pe.weight , pe.fk_articleid , pe.parentElement, \n"
                    + "article.articleEdition, article.articleEditor, article.articleLargeTeaser, article.articleRawText ,article.articlesubtitle,article.artitleteaser,article.articletext, article.articletitle,issue.pubdate,pe.pagenr,pe.opttext \n"
                    + " FROM IssuePageElement pe \n"
                    + "JOIN Issue_Rel_Element peREL on peREL.elementID = pe.elementID \n"
                    + "JOIN Issue issue ON issue.issueid = peREL.issueID \n"
                    + "JOIN IssueArticle article ON article.articleID = pe.fk_articleid \n"
                    + "WHERE \n"
                    + "issue.issueID = " + issueid + " ORDER BY pe.pagenr ASC, pe.weight DESC";

            pCursor = sqdb.rawQuery(sql, null);
            ret = pCursor.getCount();
            pCursor.close();

        } catch (Exception e) {
            FirebaseOpts.sendFirebaseAnalytics(new FirebaseOpts.AnalyticsError(issueid, "DATABASE",
                    "getIssuePageElementsSizeForIssue(final Integer issueid)", e, true, 1), context);
        } finally {
            CloseDB();
        }
        return ret;
    }

    /**
     * Loads the elements of one issue on one page with article text and children, keeping those
     * with a non-empty title; unlike getIssuePageElements it applies no word-count filter.
     */
    public LinkedList<PageElementModel> getIssuePageElementsForPage(
            final Integer issueid, final Integer page) {
        LinkedList<PageElementModel> list = new LinkedList<PageElementModel>();

        OpenDB();

        String sql = "";
        Cursor pCursor = null;
        try {
            sql = "SELECT pe.elementID , pe.elementImage , pe.mmHeight , pe.mmWidth , pe.mmXBeg , pe.mmYBeg , pe.elementheight ,pe.elementwidth, pe.sectionname , pe.weight , pe.fk_articleid , pe.parentElement, \n"
                    + "article.articleEdition, article.articleEditor, article.articleLargeTeaser, article.articleRawText ,article.articlesubtitle,article.artitleteaser,article.articletext, article.articletitle,issue.pubdate,pe.pagenr,pe.opttext \n"
                    + " FROM IssuePageElement pe \n"
                    + "JOIN Issue_Rel_Element peREL on peREL.elementID = pe.elementID \n"
                    + "JOIN Issue issue ON issue.issueid = peREL.issueID \n"
                    + "JOIN IssueArticle article ON article.articleID = pe.fk_articleid \n"
                    + "WHERE \n"
                    + "issue.issueID = " + issueid + "\n"
                    + "AND pe.pagenr = "
                    + "'"
                    + page
                    + "'"
                    + " ORDER BY pe.pagenr ASC, pe.weight DESC";

            // ermittle Elemente laut Issue und PagesNr

            pCursor = sqdb.rawQuery(sql, null);

            // The page number is quoted in the SQL, and the INTEGER affinity of pagenr makes
            // SQLite compare it as a number.
            if (pCursor.moveToFirst()) {
                do {
                    PageElementModel model = new PageElementModel();
                    model.pe_id = pCursor.getInt(0);
                    model.elementimage = pCursor.getString(1);
                    model.mmHeight = pCursor.getDouble(2);
                    model.mmWidth = pCursor.getDouble(3);
                    model.mmXBeg = pCursor.getDouble(4);
                    model.mmYBeg = pCursor.getDouble(5);
                    model.elementimagesizeHeight = pCursor.getDouble(6);
                    model.elementimagesizeWidth = pCursor.getDouble(7);
                    model.section = pCursor.getString(8);
                    model.weight = pCursor.getDouble(9);
                    model.articleID = pCursor.getInt(10);
                    model.editionpart = pCursor.getString(12);
                    model.editor = pCursor.getString(13);
                    model.artitlelargeteaser = pCursor.getString(14);
                    model.rawtext = pCursor.getString(15);
                    model.articlesubtitle = pCursor.getString(16);
                    model.artitleteaser = pCursor.getString(17);
                    model.articletext = pCursor.getString(18);
                    model.articletitle = pCursor.getString(19);

                    model.childElementsMedia = getChildMediaItems(model.pe_id);
                    model.childElementsArtikel = getChildArticleItems(model.pe_id);
                    model.isAD = false;
                    // issueid is taken from the argument, not from the row.
                    model.issueid = issueid;
                    model.adTYPE = "";
                    String tmpdate = pCursor.getString(20);
                    SimpleDateFormat sdfFrom = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMAN);
                    SimpleDateFormat sdfTo = new SimpleDateFormat("EEEE, d. MMMM yyyy", Locale.GERMAN);
                    // The stored pubdate must fit yyyy-MM-dd HH:mm:ss; a ParseException ends the
                    // loop at this row and the method returns the elements collected before it.
                    Date date = sdfFrom.parse(tmpdate);
                    model.pubdate = sdfTo.format(date);

                    model.pagenr = pCursor.getInt(21);
                    model.opttext = pCursor.getString(22);
                    if (!model.articletitle.equalsIgnoreCase(""))
                        list.add(model);
                } while (pCursor.moveToNext());
                pCursor.close();
            }
        } catch (Exception e) {
            FirebaseOpts.sendFirebaseAnalytics(new FirebaseOpts.AnalyticsError(issueid, "DATABASE",
                    "getIssuePageElementsForPage(final Integer issueid, final Integer page)", e, true, 1), context);
        } finally {
            CloseDB();
        }
        return list;
    }

    /**
     * Saves issues with their pages in one transaction: each issue goes through saveIssue, then
     * each page is inserted or updated and linked through savePage_Rel_Issue.
     * setTransactionSuccessful sits in the finally block, so the writes made before an exception
     * are committed as well.
     */
    public void saveModelWithPagesForIssue(final List<IssuesModel> issues) {
        try {
            OpenDB();
            SQLiteStatement statement;

            sqdb.beginTransaction();

            for (IssuesModel model : issues) {

                saveIssue(model);

                for (IssuePagesModel pageModel : model.pages) {
                    String sql = "select id from IssuePage where pageid ="
                            + pageModel.id + " and issueid=" + model.id;

                    // Existence is checked per pair of page id and issue id.
                    Cursor pCursor = sqdb.rawQuery(sql, null);

                    Integer count = pCursor.getCount();

                    pCursor.close();

                    if(count == 0) {
                        statement = sqdb
                                .compileStatement("REPLACE INTO IssuePage (issueid,pageid , pdfFile ,jpegFile ,hash ,pageno ,width , height,pageSection) VALUES (?,?,?,?,?,?,?,?,?)");
                        statement.bindString(1, String.valueOf(model.id));
                        statement.bindString(2, String.valueOf(pageModel.id));
                        statement.bindString(3, pageModel.pdfFile);
                        statement.bindString(4, pageModel.jpegFile);
                        statement.bindString(5, pageModel.hash);
                        statement.bindString(6, String.valueOf(pageModel.pageno));
                        statement.bindString(7, String.valueOf(pageModel.width));
                        statement.bindString(8, String.valueOf(pageModel.height));
                        statement.bindString(9, pageModel.pageSection);

                        statement.executeInsert();

                        statement.close();
                    } else {

                        // The update matches by pageid only, so every IssuePage row with that
                        // pageid gets the new values, and hash is left as stored.
                        statement = sqdb
                                .compileStatement("UPDATE IssuePage SET pdfFile=?, jpegFile=?, pageno=?, width=?, height=?,pageSection=? WHERE pageid=?;");
                        statement.bindString(1, pageModel.pdfFile);
                        statement.bindString(2, pageModel.jpegFile);
                        statement.bindString(3, String.valueOf(pageModel.pageno));
                        statement.bindString(4, String.valueOf(pageModel.width));
                        statement.bindString(5, String.valueOf(pageModel.height));
                        statement.bindString(6, pageModel.pageSection);
                        statement.bindString(7, String.valueOf(pageModel.id));

                        statement.executeUpdateDelete();

                        statement.close();
                    }

                    // The page link is rewritten for both new and existing pages.
                    savePage_Rel_Issue(model.id, pageModel.id);

                }


            }


        } catch (Exception e) {
            Log.d(LOG, e.getMessage());
            FirebaseOpts.sendFirebaseAnalytics(new FirebaseOpts.AnalyticsError(0, "DATABASE",
                    "saveModelWithPagesForIssue(List<IssuesModel> list)", e, true, 1), context);
        } finally {
            sqdb.setTransactionSuccessful();
            sqdb.endTransaction();
            CloseDB();
        }
    }

    /**
     * Gibt eine Liste, die Elemente enthält, welche zu dem Issue gehören und von der gewählten Section sind
     * @param elementid das Element
     * @param issueid die Ausgabe
     * @param section die Section
     *
     * @return eine Liste aller gefunden PageElemente
     */
    public LinkedList<PageElementModel> getIssuePageElements(final Integer elementid, final Integer issueid,
                                                             final String section) {
        LinkedList<PageElementModel> list = new LinkedList<PageElementModel>();

        OpenDB();

        String sql = "";
        // The query is chosen from the arguments: issue and section, issue alone, or element and
        // section; the separate if further down overrides the first choice when all three are
        // given.
        if (issueid != null && section != null)
            sql = "SELECT pe.elementID , pe.elementImage , pe.mmHeight , pe.mmWidth , pe.mmXBeg , pe.mmYBeg , pe.elementheight ,pe.elementwidth, pe.sectionname , pe.weight , pe.fk_articleid , pe.parentElement, \n"
                    +
                    "article.articleEdition, article.articleEditor, article.articleLargeTeaser, article.articleRawText ,article.articlesubtitle,article.artitleteaser,article.articletext, article.articletitle,issue.pubdate,pe.pagenr,pe.opttext \n"
                    +
                    " FROM IssuePageElement pe \n"
                    +
                    "JOIN Issue_Rel_Element peREL on peREL.elementID = pe.elementID \n"
                    +
                    "JOIN Issue issue ON issue.issueid = peREL.issueID \n"
                    +
                    "JOIN IssueArticle article ON article.articleID = pe.fk_articleid \n"
                    +
                    "WHERE \n"
                    +
                    "issue.issueID = "
                    + issueid
                    + "\n"
                    + "AND pe.sectionname = ?"
                    + " ORDER BY pe.pagenr ASC, pe.weight DESC";

        else if (issueid != null && section == null)
            sql = "SELECT pe.elementID , pe.elementImage , pe.mmHeight , pe.mmWidth , pe.mmXBeg , pe.mmYBeg , pe.elementheight ,pe.elementwidth, pe.sectionname , pe.weight , pe.fk_articleid , pe.parentElement, \n"
                    +
                    "article.articleEdition, article.articleEditor, article.articleLargeTeaser, article.articleRawText ,article.articlesubtitle,article.artitleteaser,article.articletext, article.articletitle,issue.pubdate,pe.pagenr,pe.opttext \n"
                    +
                    " FROM IssuePageElement pe \n"
                    +
                    "JOIN Issue_Rel_Element peREL on peREL.elementID = pe.elementID \n"
                    +
                    "JOIN Issue issue ON issue.issueid = peREL.issueID \n"
                    +
                    "JOIN IssueArticle article ON article.articleID = pe.fk_articleid \n"
                    +
                    "WHERE \n"
                    +
                    "issue.issueID = "
                    + issueid
                    + "\n"
                    + " ORDER BY pe.pagenr ASC, pe.weight DESC";
        else if (elementid != null && section != null)
            sql = "SELECT pe.elementID , pe.elementImage , pe.mmHeight , pe.mmWidth , pe.mmXBeg , pe.mmYBeg , pe.elementheight ,pe.elementwidth, pe.sectionname , pe.weight , pe.fk_articleid , pe.parentElement, \n"
                    +
                    "article.articleEdition, article.articleEditor, article.articleLargeTeaser, article.articleRawText ,article.articlesubtitle,article.artitleteaser,article.articletext, article.articletitle, issue.pubdate, pe.pagenr,pe.opttext \n"
                    +
                    " FROM IssuePageElement pe \n"
                    +
                    "JOIN Issue_Rel_Element peREL on peREL.elementID = pe.elementID \n"
                    +
                    "JOIN Issue issue ON issue.issueid = peREL.issueID \n"
                    +
                    "JOIN IssueArticle article ON article.articleID = pe.fk_articleid \n"
                    +
                    "WHERE \n"
                    +
                    "pe.elementID = "+ elementid + "\n" +
                    "AND pe.sectionname = ?"
                    + " ORDER BY pe.pagenr ASC, pe.weight DESC";
            // This if is not part of the else chain above, so with elementid, issueid and section
            // all set it replaces the issue-and-section query with a lookup by element id grouped
            // per element.
            if (elementid != null && issueid != null && section != null)
            sql = "SELECT pe.elementID , pe.elementImage , pe.mmHeight , pe.mmWidth , pe.mmXBeg , pe.mmYBeg , pe.elementheight ,pe.elementwidth, pe.sectionname , pe.weight , pe.fk_articleid , pe.parentElement, \n"
                    +
                    "article.articleEdition, article.articleEditor, article.articleLargeTeaser, article.articleRawText ,article.articlesubtitle,article.artitleteaser,article.articletext, article.articletitle, issue.pubdate, pe.pagenr,pe.opttext \n"
                    +
                    " FROM IssuePageElement pe \n"
                    +
                    "JOIN Issue_Rel_Element peREL on peREL.elementID = pe.elementID \n"
                    +
                    "JOIN Issue issue ON issue.issueid = peREL.issueID \n"
                    +
                    "JOIN IssueArticle article ON article.articleID = pe.fk_articleid \n"
                    +
                    "WHERE \n"
                    +
                    "pe.elementID = "+elementid+"\n" +
                    "AND pe.sectionname = ?"
                    + " GROUP BY pe.elementID ORDER BY pe.pagenr ASC, pe.weight DESC";

        // die Section wird nur in den Abfragen mit Section gebunden
        String[] args = section != null && (issueid != null || elementid != null) ? new String[]{section} : null;

        Cursor pCursor = null;

        // The formatters are built once per call and used for every row of the loop.
        SimpleDateFormat sdfFrom = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMAN);
        SimpleDateFormat sdfTo = new SimpleDateFormat("EEEE, d. MMMM yyyy",Locale.GERMAN);

        try {
            pCursor = sqdb.rawQuery(sql, args);

            // Every row is fully built, children included, before the word-count and title check
            // decides whether it is kept. M31Utils.countWords must report more than 40 words, so a
            // raw text of 40 words drops the element and one of 41 keeps it.
            if (pCursor.moveToFirst()) {
                do {
                    PageElementModel model = new PageElementModel();
                    model.pe_id = pCursor.getInt(0);
                    model.elementimage = pCursor.getString(1);
                    model.mmHeight = pCursor.getDouble(2);
                    model.mmWidth = pCursor.getDouble(3);
                    model.mmXBeg = pCursor.getDouble(4);
                    model.mmYBeg = pCursor.getDouble(5);
                    model.elementimagesizeHeight = pCursor.getDouble(6);
                    model.elementimagesizeWidth = pCursor.getDouble(7);
                    model.section = pCursor.getString(8);
                    model.weight = pCursor.getDouble(9);
                    model.articleID = pCursor.getInt(10);
                    model.editionpart = pCursor.getString(12);
                    model.editor = pCursor.getString(13);
                    model.artitlelargeteaser = pCursor.getString(14);
                    model.rawtext = pCursor.getString(15);
                    model.articlesubtitle = pCursor.getString(16);
                    model.artitleteaser = pCursor.getString(17);
                    model.articletext = pCursor.getString(18);
                    model.articletitle = pCursor.getString(19);

                    model.childElementsMedia = getChildMediaItems(model.pe_id);
                    model.childElementsArtikel = getChildArticleItems(model.pe_id);
                    model.isAD = false;
                    // issueid is copied from the argument rather than read from the row.
                    model.issueid = issueid;
                    model.adTYPE = "";
                    String tmpdate = pCursor.getString(20);
                    Date date = sdfFrom.parse(tmpdate);
                    model.pubdate = sdfTo.format(date);

                    model.pagenr = pCursor.getInt(21);
                    model.opttext = pCursor.getString(22);
                    //Hier Anpassung der Wortanzahl
                    if ((M31Utils.countWords(model.rawtext) > 40 ) && !model.articletitle.equalsIgnoreCase(""))
                        list.add(model);

                } while (pCursor.moveToNext());
            }

            pCursor.close();
        } catch (Exception e) {
            FirebaseOpts.sendFirebaseAnalytics(new FirebaseOpts.AnalyticsError(0, "DATABASE",
                    "getIssuePageElements(final Integer elementid, final Integer issueid, final String section)", e, true, 1), context);
        } finally {
            CloseDB();
        }
        return list;
    }

    // Settings

    public void deleteUserSettings() {
        // Empties the legacy settings table, after which isUserLogedin returns false and
        // getLegacyLoginData returns an empty map.
        try {
            OpenDB();
            sqdb.execSQL("DELETE FROM settings");
        } catch (Exception e) {
            FirebaseOpts.sendFirebaseAnalytics(new FirebaseOpts.AnalyticsError(0, "DATABASE",
                    "deleteUserSettings()", e, true, 1), context);
        } finally {
            CloseDB();
        }
    }

    /**
     * Gibt die in den Settings hinterlegten Logindaten zurück
     *
     * @return a map with the loginparameters
     */
    public Map<String, String> getLegacyLoginData() {
        // Reads the first settings row into a map; the passwd column is returned under the key
        // password and every other column under its own name. An empty map means there is no
        // legacy row or the read failed.
        OpenDB();
        Map<String, String> result = new HashMap<String, String>();
        try {
            Cursor cursor = sqdb
                    .rawQuery(
                            "SELECT login,passwd,salutation,givenname,surname,custid,email,accesslevel, product FROM settings",
                            null);

            if (cursor.moveToFirst()) {

                result.put("login", cursor.getString(0));
                result.put("password", cursor.getString(1));

                result.put("salutation", cursor.getString(2));
                result.put("givenname", cursor.getString(3));
                result.put("surname", cursor.getString(4));
                result.put("custid", cursor.getString(5));
                result.put("email", cursor.getString(6));
                result.put("accesslevel", cursor.getString(7));
                result.put("product", cursor.getString(8));
            }

            cursor.close();

        } catch (Exception e) {
            Log.d("DB", "keine Logindaten in DB");
            FirebaseOpts.sendFirebaseAnalytics(new FirebaseOpts.AnalyticsError(0, "DATABASE",
                    "getLoginData()", e, true, 1), context);
        } finally {
            CloseDB();
        }
        return result;
    }

    /**
     * Answers from the legacy settings table only; the user table that saveUser writes is not
     * consulted.
     */
    public boolean isUserLogedin()
    {
        OpenDB();
        boolean result = false;

        try {
            Cursor cursor = sqdb
                    .rawQuery(
                            "SELECT login,passwd,salutation,givenname,surname,custid,email,accesslevel FROM settings",
                            null);

            if(cursor.getCount() >0)
                result= true;

            cursor.close();

        } catch (Exception e) {
            Log.d("DB", "keine Logindaten in DB");
            FirebaseOpts.sendFirebaseAnalytics(new FirebaseOpts.AnalyticsError(0, "DATABASE",
                    "isUserLogedin()", e, true, 1), context);
        } finally {
            CloseDB();
        }
        return result;
    }

    /**
     * Sets sort on every Rubriken row whose name matches by LIKE; getSections, getAllSections and
     * getLesezeichenSections order by this value. A null sort becomes the text null in the
     * statement and so sets the column to NULL.
     */
    public void updateChannelSort(String section, Integer sort) {
        OpenDB();

        try {
            String update = "update Rubriken SET sort=" + sort
                    + " where sectionname like ?;";
            sqdb.execSQL(update, new Object[]{section});
        } catch (Exception e) {
            FirebaseOpts.sendFirebaseAnalytics(new FirebaseOpts.AnalyticsError(0, "DATABASE",
                    "updateChannelSort(String sectionname, Integer sort)", e, true, 1), context);
        } finally {
            CloseDB();
        }
    }

    /**
     * True when at least one BoughtProducts row has the issue's id; a failure returns false.
     */
    public boolean isProductPurchased(IssuesModel issue){
        Cursor pCursor;
        boolean ret = false;
        try{
            OpenDB();
            String sql = "SELECT issueid FROM BoughtProducts where issueid = " + issue.id;
            pCursor = sqdb.rawQuery(sql,null);
            if(pCursor.getCount() > 0){
                ret = true;
            }

            pCursor.close();

        } catch (Exception e){
            FirebaseOpts.sendFirebaseAnalytics(new FirebaseOpts.AnalyticsError(0, "DATABASE",
                    "isProductPurchsed(IssuesModel model)", e, true, 1), context);
        } finally {
            CloseDB();
        }
        return ret;
    }

    /**
     * Adds a BoughtProducts row without checking for an existing one, so buying the same issue
     * twice stores two rows; isProductPurchased only asks whether any row exists.
     */
    public void savePurchasedProduct(IssuesModel issue){
        OpenDB();
        try{
            SQLiteStatement statement = sqdb.compileStatement("INSERT INTO BoughtProducts (issueid) VALUES (?)");
            statement.bindLong(1,issue.id);
            statement.executeInsert();
        } catch (Exception e){
            FirebaseOpts.sendFirebaseAnalytics(new FirebaseOpts.AnalyticsError(0, "DATABASE",
                    "savePurchasedProduct(IssuesModel model)", e, true, 1), context);
        } finally {
            CloseDB();
        }
    }

    /**
     * SQLiteOpenHelper calls onCreate for a new database file and onUpgrade when DATABASE_VERSION
     * is higher than the version stored in the file.
     */
    private static class OpenHelper extends SQLiteOpenHelper {

        /**
         * Gibt an ob es eine Spalte in der Tabelle gibt.
         * @param db Database
         * @param tableName Der Name der Tabelle
         * @param columnToCheck Der Name der Spalte, welche überprüft werden soll
         * @return Gibt an ob es die Spalte gibt
         */
        static boolean isColumnExists(SQLiteDatabase db, String tableName, String columnToCheck) {
            Cursor tableInfoCursor = null;

            try {
                tableInfoCursor = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
                int nameColumnIndex = tableInfoCursor.getColumnIndexOrThrow("name");

                while (tableInfoCursor.moveToNext()) {
                    String name = tableInfoCursor.getString(nameColumnIndex);
                    // equalsIgnoreCase mirrors SQLite's case-insensitive column names.
                    if (name.equalsIgnoreCase(columnToCheck))
                        return true; }

            } finally {
                // The cursor is closed both on the early return and at the normal end.
                if (tableInfoCursor != null)
                    tableInfoCursor.close();
            }

            return false;
        }

        OpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);

        }

        /**
         * Runs only for a new database file and creates every table with its indexes. Most tables
         * are dropped first, while user and userproducts are created without a preceding drop and
         * onUpgrade adds them with IF NOT EXISTS.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            String dropTable = "drop table if exists Issue;";

            db.execSQL(dropTable);

            // issueid is not unique in the schema; the code finds rows through ISSUE_issueID_INDEX
            // and keeps one row per issue by looking before it inserts.
            String create = "CREATE TABLE Issue(id integer primary key autoincrement, issueid int, height double, width double, pubdate text, name text, sort INTEGER, isBeilage INTEGER, valid TEXT,beilagen TEXT, paywall INTEGER, issueType INTEGER);";

            db.execSQL(create);

            create = "CREATE INDEX ISSUE_issueID_INDEX ON Issue(issueid) ";
            db.execSQL(create);

            dropTable = "drop table if exists IssuePage";

            db.execSQL(dropTable);

            create = "CREATE TABLE IssuePage(id integer primary key autoincrement, issueid int, pageid int, pdfFile text,jpegFile text,hash text,pageno int,width double, height double, pageSection text, pageEditionPart text );";

            db.execSQL(create);

            create = "CREATE INDEX ISSUEPAGE_issueID_INDEX ON IssuePage(issueid) ";
            db.execSQL(create);

            dropTable = "drop table if exists Issue_Rel_Page";

            db.execSQL(dropTable);

            create = "CREATE TABLE Issue_Rel_Page(id integer primary key autoincrement, issueid int, pageid int);";

            db.execSQL(create);

            create = "CREATE INDEX ISSUERELPAGE_issueID_INDEX ON Issue_Rel_Page(issueid) ";
            db.execSQL(create);

            create = "CREATE INDEX ISSUERELPAGE_pageID_INDEX ON Issue_Rel_Page(pageid) ";
            db.execSQL(create);

            dropTable = "drop table if exists IssueArticle;";
            db.execSQL(dropTable);

            create = "CREATE TABLE IssueArticle(id integer primary key autoincrement, articleEdition text, articleEditor text, articleID int, articleLargeTeaser text, articleRawText text,sectionname text,articlesubtitle text,artitleteaser text,articletext text, articletitle text);";
            db.execSQL(create);

            create = "CREATE INDEX ISSUEARTICLE_articleID_INDEX ON IssueArticle(articleID) ";
            db.execSQL(create);

            dropTable = "drop table if exists Rubriken;";
            db.execSQL(dropTable);

            // sectionname has no unique constraint; isSectionSaved is what keeps one row per name.
            create = "CREATE TABLE Rubriken(id integer primary key autoincrement, sectionname text, sort int, active int);";

            db.execSQL(create);

            dropTable = "drop table if exists Issue_Rel_Element;";
            db.execSQL(dropTable);

            create = "CREATE TABLE Issue_Rel_Element(id integer primary key autoincrement, elementID int, issueID int);";

            db.execSQL(create);

            create = "CREATE INDEX ISSUERELELEMENT_elementID_INDEX ON Issue_Rel_Element(elementID) ";
            db.execSQL(create);

            create = "CREATE INDEX ISSUERELELEMENT_issueID_INDEX ON Issue_Rel_Element(issueID) ";
            db.execSQL(create);

            dropTable = "drop table if exists IssuePageElement;";
            db.execSQL(dropTable);

            // elementID is not unique either; savePageElement looks it up before inserting, using
            // ISSUEPAGEELEMENT_elementID_INDEX.
            create = "CREATE TABLE IssuePageElement(id integer primary key autoincrement, elementID int, elementImage text, mmHeight double, mmWidth double, mmXBeg double, mmYBeg double, elementheight double, elementwidth double, sectionname text, weight double, fk_articleid int, fk_issueid int, parentElement int, pagenr int, opttext text);";

            db.execSQL(create);

            create = "CREATE INDEX ISSUEPAGEELEMENT_elementID_INDEX ON IssuePageElement(elementID) ";
            db.execSQL(create);

            create = "CREATE INDEX ISSUEPAGEELEMENT_fkissueID_INDEX ON IssuePageElement(fk_issueid) ";
            db.execSQL(create);

            dropTable = "drop table if exists Element_Rel_Parent";

            db.execSQL(dropTable);

            create = "CREATE TABLE Element_Rel_Parent(id integer primary key autoincrement, elementid int, parentid int);";

            db.execSQL(create);

            create = "CREATE INDEX ELEMENTRELPARENT_elementID_INDEX ON Element_Rel_Parent(elementid) ";
            db.execSQL(create);


            create = "CREATE INDEX ELEMENTRELPARENT_parentID_INDEX ON Element_Rel_Parent(parentid) ";
            db.execSQL(create);

            dropTable = "drop table if exists Lesezeichen;";
            db.execSQL(dropTable);

            create = "CREATE TABLE Lesezeichen(id integer primary key autoincrement, issuepageelementid int, issueid int);";

            db.execSQL(create);

            create = "CREATE INDEX LESEZEICHEN_issuepageelementID_INDEX ON Lesezeichen(issuepageelementid) ";
            db.execSQL(create);

            create = "CREATE INDEX LESEZEICHEN_issueID_INDEX ON Lesezeichen(issueid) ";
            db.execSQL(create);

            dropTable = "drop table if exists MediaContent;";
            db.execSQL(dropTable);

            create = "CREATE TABLE MediaContent(id integer primary key autoincrement, mediaFile text, mediaID int, mediaType int);";
            db.execSQL(create);

            /* **************   USER    ************* */
            dropTable = "drop table if exists settings;";
            db.execSQL(dropTable);

            // settings has no key column; readers take its first row.
            create = "create table settings (login text, passwd text, salutation text, givenname text, surname text, custid text, email text, accesslevel text, product text);";
            db.execSQL(create);

            create = "CREATE TABLE user (id INTEGER PRIMARY KEY AUTOINCREMENT, salutation TEXT, givenname TEXT, surname TEXT, " +
                    "custid TEXT, subscriptionnumber TEXT, login TEXT, email TEXT, passwort TEXT, accesslevel INTEGER, session TEXT);";
            db.execSQL(create);

            create = "CREATE TABLE userproducts (id INTEGER PRIMARY KEY AUTOINCREMENT, productname TEXT, fk_custid TEXT, productid TEXT);";

            db.execSQL(create);

            dropTable = "drop table if exists BoughtProducts;";
            db.execSQL(dropTable);

            create = "CREATE TABLE BoughtProducts(id integer primary key autoincrement, issueid INT);";
            db.execSQL(create);
        }

        /**
         * Ignores oldVersion and newVersion and instead adds each listed column or table that is
         * missing, so it can run on any older file and again without error. Added columns start as
         * NULL in existing rows.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            String table = "Issue";
            String create;
            if (!isColumnExists(db,table,"sort")) {
                create = "ALTER TABLE " + table + " ADD sort INTEGER;";
                db.execSQL(create);
            }

            if (!isColumnExists(db,table,"isBeilage")) {
                create = "ALTER TABLE " + table + " ADD isBeilage int;";
                db.execSQL(create);
            }

            // Existing issues get NULL in valid, and a comparison with datetime(NULL) is not true,
            // so the read methods skip those rows until saveIssue writes a value for valid.
            if (!isColumnExists(db,table,"valid")) {
                create = "ALTER TABLE " + table + " ADD valid text;";
                db.execSQL(create);
            }

            if (!isColumnExists(db,table,"beilagen")) {
                create = "ALTER TABLE " + table + " ADD beilagen text;";
                db.execSQL(create);
            }

            // Existing rows get a NULL paywall, which the read methods turn into false because
            // only a stored 1 counts as true.
            if (!isColumnExists(db,table,"paywall")) {
                create = "ALTER TABLE " + table + " ADD paywall int;";
                db.execSQL(create);
            }

            // Column names ignore case, so this finds the issueType column that onCreate creates.
            if (!isColumnExists(db, table, "issuetype")) {
                create = "ALTER TABLE " + table + " ADD issuetype int;";
                db.execSQL(create);
            }

            table = "IssuePageElement";

            // Existing elements get a NULL opttext.
            if (!isColumnExists(db,table,"opttext")) {
                create = "ALTER TABLE " + table + " ADD opttext text;";
                db.execSQL(create);
            }

            // Installs whose file predates the login tables get them here, while newer files keep
            // their data because of IF NOT EXISTS.
            create = "CREATE TABLE IF NOT EXISTS user (id INTEGER PRIMARY KEY AUTOINCREMENT, salutation TEXT, givenname TEXT, surname TEXT, custid TEXT, " +
                    "subscriptionnumber TEXT, login TEXT, email TEXT, passwort TEXT, accesslevel INTEGER, session TEXT);";
            db.execSQL(create);

            create = "CREATE TABLE IF NOT EXISTS userproducts (id INTEGER PRIMARY KEY AUTOINCREMENT, productname TEXT, fk_custid TEXT, productid TEXT);";
            db.execSQL(create);


            table = "user";

            // The session column is checked after the CREATE above, so it is added only to a user
            // table that already existed without it.
            if (!isColumnExists(db,table,"session")) {
                create = "ALTER TABLE " + table + " ADD session TEXT;";
                db.execSQL(create);
            }

            table = "userproducts";

            if (!isColumnExists(db,table,"productid")) {
                create = "ALTER TABLE " + table + " ADD productid TEXT;";
                db.execSQL(create);
            }

            // BoughtProducts is created only when missing, so stored purchases survive the
            // upgrade.
            create = "CREATE TABLE IF NOT EXISTS BoughtProducts(id integer primary key autoincrement, issueid INT);";
            db.execSQL(create);

        }
    }
}
