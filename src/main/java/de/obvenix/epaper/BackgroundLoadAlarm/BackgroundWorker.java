/*
 * Imports an unpacked download package from a working folder into the app. PDFs and images from
 * PDFCache and IMAGECache are copied into per-issue folders under the app's files directory. Issue
 * page data and article data from JSONCache are parsed into models and saved through DBConnect.
 * startToWork starts all four jobs at once on the AsyncTask thread pool, and each job reports back
 * through a small delegate lambda that sets its slot in taskready. Whichever callback finds all
 * four slots set runs the cleanup, which deletes the working folder and the zip archive and then
 * tells the AusgabeDownloadDelegate whether that worked.
 */
package de.obvenix.epaper.BackgroundLoadAlarm;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import de.obvenix.epaper.Interfaces.AusgabeDownloadDelegate;
import de.obvenix.epaper.Models.IssuePagesModel;
import de.obvenix.epaper.Models.IssuesModel;
import de.obvenix.epaper.Models.PageElementModel;
import de.obvenix.epaper.Models.SectionModel;
import de.obvenix.epaper.util.AppConfig;
import de.obvenix.epaper.util.AppController;
import de.obvenix.epaper.util.DBConnect;
import de.obvenix.epaper.util.M31Utils;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundWorker {

    private AppConfig mConfig;

    private Context mContext;
    private File mOrdner;


    private AusgabeDownloadDelegate mDelegate;


    /**
     * Package archive deleted during cleanup; whether this delete succeeds decides between
     * allTaskFinished and error on the delegate.
     */
    private File mZiparchive;

    private DBConnect mDB;

    /**
     * Kept only so cancel can stop the two database tasks; the PDF and picture tasks are not
     * stored anywhere.
     */
    private AsyncTask saveeinzel;
    private AsyncTask saveissue;

    /**
     * Package type; compared with AppConfig.PackageType_ARTICLES to decide whether a missing
     * PDFCache counts as a finished PDF copy.
     */
    private int mType;
    /**
     * Issue id from the caller; DBAusgabenSavetask stores only the issue entry with this id.
     */
    private int mIssueId;

    /**
     * Completion flags, one per job: 0 single articles, 1 issue pages, 2 pictures, 3 PDFs. They
     * are set in onPostExecute callbacks, which AsyncTask runs on the main thread, so the check of
     * all four flags never runs at the same time as another update.
     */
    private boolean[] taskready = new boolean[4];

    public BackgroundWorker(Context context, File ordner, AusgabeDownloadDelegate delegate, File ziparchive, int type, int issueid) {
        this.mContext = context;
        this.mOrdner = ordner;
        this.mDelegate = delegate;
        this.mZiparchive = ziparchive;
        this.mConfig = new AppConfig();
        DBConnect.initialize(this.mContext);
        this.mDB = DBConnect.getInstance();
        this.mType = type;
        this.mIssueId = issueid;
    }

    /**
     * Callback for the two database tasks; their onPostExecute calls it once the loop ends,
     * whether or not an import error was reported.
     */
    interface DBTaskDelegate {

        void didSaveToDB();
    }

    /**
     * Callback for the file-copy tasks; it is called only when no copy failed.
     */
    interface SaveTaskDelegate {
        void didSave();
    }


    private boolean copyPDFToPlace() {
        long startimport = System.currentTimeMillis();
        File ordnerParent = new File(this.mOrdner.getAbsolutePath() + "/PDFCache/");
        File[] PDFOrdnerissues = ordnerParent.listFiles();
        // If PDFCache is missing or unreadable, no task starts and no callback sets flag 3. A type
        // 1 package may come without PDFs: then the flag is set at once; with PDFs its copy is
        // waited for, so the cleanup cannot delete the folder it copies from.
        if (PDFOrdnerissues == null && mType == AppConfig.PackageType_ARTICLES) {
            taskready[3] = true;
        }
        if (PDFOrdnerissues != null) {
            new PdfSavetask(mContext, PDFOrdnerissues, mDelegate, () -> {
                long duration = System.currentTimeMillis() - startimport;
                Log.d("pdfcopy", String.valueOf(duration));
                taskready[3] = true;
                if (taskready[0] && taskready[1] && taskready[2] && taskready[3]) {
                    allTaskFinished();
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        return true;
    }

    /**
     * If IMAGECache is missing or cannot be listed, no task starts and flag 2 stays false, so the
     * cleanup never runs.
     */
    private void importPictures() {
        File Picsordner = new File(this.mOrdner.getAbsolutePath() + "/IMAGECache/");
        File[] Picsordnerissues = Picsordner.listFiles();
        long startimport = System.currentTimeMillis();
        if (Picsordnerissues != null) {
            new PicSavetask(mContext, Picsordnerissues, mDelegate, () -> {
                long duration = System.currentTimeMillis() - startimport;
                Log.d("piccopy", String.valueOf(duration));
                taskready[2] = true;
                if (taskready[0] && taskready[1] && taskready[2] && taskready[3]) {
                    allTaskFinished();
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private boolean importEinzelArtikelInDB() {
        long startimport = System.currentTimeMillis();

        // Lists the same JSONCache subfolders as importAusgabenInDB but reads
        // issueArticleData.json from each; a missing JSONCache leaves flag 0 false.
        File ordnerParent = new File(this.mOrdner.getAbsolutePath() + "/JSONCache/");
        File[] articleData = ordnerParent.listFiles();
        if (articleData != null) {
            saveeinzel = new DBEinzelSavetask(mDelegate, articleData, () -> {
                long duration = System.currentTimeMillis() - startimport;
                Log.d("einzelsave", String.valueOf(duration));
                taskready[0] = true;
                if (taskready[0] && taskready[1] && taskready[2] && taskready[3]) {
                    allTaskFinished();
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        return true;
    }

    /**
     * Passes mIssueId so that only that issue out of each issuePageData.json is stored; flag 1 is
     * set when the task finishes.
     */
    private void importAusgabenInDB() {
        long startimport = System.currentTimeMillis();
        File ordnerParent = new File(this.mOrdner.getAbsolutePath() + "/JSONCache/");
        File[] pageData = ordnerParent.listFiles();
        if (pageData != null) {
            saveissue = new DBAusgabenSavetask(mContext.getApplicationContext(), mDelegate, pageData, () -> {
                taskready[1] = true;
                long duration = System.currentTimeMillis() - startimport;
                Log.d("ausgabensave", String.valueOf(duration));
                if (taskready[0] && taskready[1] && taskready[2] && taskready[3]) {
                    allTaskFinished();
                }
            }, this.mIssueId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Runs once all four flags are set. The working folder is deleted first and its result is
     * ignored; only the deletion of the zip archive decides whether the delegate hears
     * allTaskFinished or an error.
     */
    private void allTaskFinished() {
        deleteRecursive(mOrdner);
        if (mZiparchive.delete()) {
            this.mDelegate.allTaskFinished();
        } else {
            mDelegate.error(new Exception("Das Temporäre Paket konnte nicht gelöscht werden!"));
        }
    }

    /**
     * Works depth-first: children are deleted before their parent, because File.delete removes a
     * directory only when it is empty. Failed deletes are not reported.
     */
    private void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);
        fileOrDirectory.delete();
    }

    /**
     * All four jobs run concurrently on the thread pool, so this call order does not fix which
     * finishes last; any of the four callbacks may be the one that triggers the cleanup.
     */
    public void startToWork() {
        this.copyPDFToPlace();
        this.importPictures();
        this.importAusgabenInDB();
        this.importEinzelArtikelInDB();
    }

    /**
     * cancel(true) interrupts an AsyncTask and makes it call onCancelled instead of onPostExecute,
     * so a cancelled database task never sets its flag and the cleanup does not run. The PDF and
     * picture copies keep going.
     */
    public void cancel() {
        if (saveeinzel != null) {
            saveeinzel.cancel(true);
        }
        if (saveissue != null) {
            saveissue.cancel(true);
        }
    }

    /**
     * Copies every file of each PDFCache/<issue id> folder into filesDir/pdf/<issue id>/, keeping
     * the file name. Example: PDFCache/512/p1.pdf ends up at filesDir/pdf/512/p1.pdf.
     */
    private static class PdfSavetask extends AsyncTask<String, Void, Void> {

        private SaveTaskDelegate mDelegate;
        private File[] mPDFOrdnerissues;
        private AusgabeDownloadDelegate mAusgabenDel;
        /**
         * Holds the last copy failure; a later failure overwrites an earlier one.
         */
        private IOException mError;

        PdfSavetask(Context context, File[] PDFOrdnerissues, AusgabeDownloadDelegate AusgabenDel, SaveTaskDelegate delegate) {
            super();
            this.mDelegate = delegate;
            this.mPDFOrdnerissues = PDFOrdnerissues;
            this.mAusgabenDel = AusgabenDel;
        }

        @Override
        protected Void doInBackground(String... strings) {
            for (File currfile : mPDFOrdnerissues) {
                // Subfolder names must be integers; Integer.valueOf throws NumberFormatException
                // otherwise, and nothing here catches it.
                int ausgabeid = Integer.valueOf(currfile.getName());
                File[] fileInIssueFolder = currfile.listFiles();
                if (fileInIssueFolder != null) {
                    for (File pdfFiles : fileInIssueFolder) {
                        File destpdfFolder = new File(AppController.getInstance().getFilesDir() + "/pdf/" + ausgabeid + "/");
                        // mkdirs is repeated for each file but has no effect once the folder
                        // exists.
                        destpdfFolder.mkdirs();
                        File destpdffile = new File(AppController.getInstance().getFilesDir() + "/pdf/" + ausgabeid + "/" + pdfFiles.getName());
                        try {
                            // A failed copy is reported instead of success, so the folder it
                            // copies from is not deleted. The loop goes on with the next file.
                            M31Utils.copyFileUsingFileStreams(pdfFiles, destpdffile);
                        } catch (IOException e) {
                            e.printStackTrace();
                            mError = e;
                        }
                    }
                    Log.d("Background", "PDF FERTIG");
                } else {
                    Log.d("Background", "PDF NULL");
                }

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            // Runs on the main thread after doInBackground. Only one of the two delegates is told,
            // and an error takes precedence over success.
            if (mError != null) {
                this.mAusgabenDel.error(mError);
            } else if (this.mDelegate != null) {
                this.mDelegate.didSave();
            }

        }
    }

    private static class PicSavetask extends AsyncTask<String, Void, Void> {

        private SaveTaskDelegate mDelegate;
        private File[] mPicsordnerissues;
        private AusgabeDownloadDelegate mAusgabenDel;
        private IOException mError;

        PicSavetask(Context context, File[] Picsordnerissues, AusgabeDownloadDelegate AusgabenDel, SaveTaskDelegate delegate) {
            super();
            this.mDelegate = delegate;
            this.mPicsordnerissues = Picsordnerissues;
            this.mAusgabenDel = AusgabenDel;
        }

        @Override
        protected Void doInBackground(String... strings) {
            for (File currfile : mPicsordnerissues) {
                int ausgabeid = Integer.valueOf(currfile.getName());
                File[] fileInIssueFolder = currfile.listFiles();
                if (fileInIssueFolder != null) {

                    for (File picFiles : fileInIssueFolder) {
                        File destbildFolder = new File(AppController.getInstance().getFilesDir() + "/bilder/" + ausgabeid + "/");
                        destbildFolder.mkdirs();
                        File destpicfile = new File(AppController.getInstance().getFilesDir() + "/bilder/" + ausgabeid + "/" + picFiles.getName());
                        try {
                            M31Utils.copyFileUsingFileStreams(picFiles, destpicfile);
                        } catch (IOException e) {
                            e.printStackTrace();
                            mError = e;
                        }
                    }
                    Log.d("Background", "pics FERTIG");

                } else {
                    Log.d("Background", "pics NULL");
                }

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (mError != null) {
                this.mAusgabenDel.error(mError);
            } else if (this.mDelegate != null) {
                this.mDelegate.didSave();
            }
        }
    }

    /**
     * For each JSONCache subfolder, builds an IssuesModel from issueArticleData.json, groups its
     * page elements into sorted sections, marks their favorite state and stores the issue through
     * DBConnect. Errors are passed to the download delegate from the background thread, not from
     * onPostExecute.
     */
    private static class DBEinzelSavetask extends AsyncTask<String, Void, Void> {
        private DBTaskDelegate mDelegate;
        private DBConnect mDB;
        private File[] mArticleData;
        private AusgabeDownloadDelegate mAusgabenDel;

        DBEinzelSavetask(AusgabeDownloadDelegate AusgabenDel, File[] articleData, DBTaskDelegate delegate) {
            super();
            this.mDelegate = delegate;
            DBConnect.initialize(AppController.getInstance().getApplicationContext());
            this.mDB = DBConnect.getInstance();
            this.mArticleData = articleData;
            this.mAusgabenDel = AusgabenDel;
        }

        @Override
        protected Void doInBackground(String... strings) {
            for (File currfile : mArticleData) {
                File issueArticleData = new File(currfile.getAbsolutePath() + "/issueArticleData.json");
                if (issueArticleData.exists()) {
                    String issuedata = "";
                    try {
                        issuedata = M31Utils.readFile(issueArticleData);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // If reading fails, the error is reported here and issuedata stays empty,
                        // so the JSONObject parse below throws too and the catch reports a second
                        // error.
                        this.mAusgabenDel.error(e);
                    }
                    // Without an AppController instance or its context, the file is skipped
                    // silently.
                    if (AppController.getInstance() != null && AppController.getInstance().getApplicationContext() != null) {
                        try {
                            JSONObject json = new JSONObject(issuedata);
                            LinkedList<SectionModel> sortlist = new LinkedList<>();

                            String dateofissue = json.getString("pubdate");
                            // pubdate is read as yyyy-MM-dd HH:mm:ss and rewritten as a German
                            // long date of weekday, day, month name and year; this text is handed
                            // to every page element.
                            SimpleDateFormat prettyformatpubdate = new SimpleDateFormat("EEEE, d. MMMM yyyy", Locale.GERMAN);
                            SimpleDateFormat formatInput = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMAN);
                            Date pubdate = formatInput.parse(dateofissue);
                            String formmated = prettyformatpubdate.format(pubdate);
                            // parsed dateofissue
                            IssuesModel ausgabe = new IssuesModel(json);
                            // pageelements maps section names to objects with an elements array
                            // and a sort value; optJSONObject yields null when the key is absent,
                            // which leaves the issue with no sections.
                            JSONObject sections = json.optJSONObject("pageelements");
                            if (sections != null) {
                                Iterator<String> sectionNames = sections.keys();
                                while (sectionNames.hasNext()) {
                                    String sectionname = sectionNames.next();
                                    JSONObject section = sections.getJSONObject(sectionname);
                                    JSONArray pageelements = section.getJSONArray("elements");
                                    int tmpsort = section.getInt("sort");
                                    LinkedList<PageElementModel> elementModels = new LinkedList<>();
                                    for (int i = 0; i < pageelements.length(); i++) {
                                        JSONObject curelementdata = pageelements.getJSONObject(i);
                                        PageElementModel currentelement = new PageElementModel(curelementdata, formmated, ausgabe.id);
                                        // Elements flagged isAD are dropped from the section.
                                        if (!currentelement.isAD) {
                                            elementModels.add(currentelement);
                                        }
                                    }
                                    SectionModel currentsection = new SectionModel();
                                    currentsection.sectionname = sectionname;
                                    currentsection.sort = tmpsort;
                                    currentsection.elements = elementModels;
                                    sortlist.add(currentsection);

                                }
                            }

                            //Checke ob der artikel schon im leesezeichen gespeichert ist
                            Iterator<SectionModel> iterator = sortlist.iterator();
                            while (iterator.hasNext()) {
                                SectionModel currentsection = iterator.next();
                                Iterator<PageElementModel> pageitemiter = currentsection.elements.iterator();
                                while (pageitemiter.hasNext()) {
                                    PageElementModel currentpageelement = pageitemiter.next();
                                    // Each remaining element gets istfavorit from
                                    // checkElementIDSavedTOLesezeichen on its pe_id, one query per
                                    // element.
                                    if (mDB.checkElementIDSavedTOLesezeichen(currentpageelement.pe_id)) {
                                        currentpageelement.istfavorit = true;
                                    } else {
                                            currentpageelement.istfavorit = false;
                                    }
                                }

                            }
                            // Orders the sections by SectionModel's natural ordering as a
                            // Comparable.
                            Collections.sort(sortlist);
                            ausgabe.sections = sortlist;

                            LinkedList<IssuesModel> ausgabelist = new LinkedList<>();

                            // The issue is saved only when M31Utils.isAfterDay(now, valid) is
                            // false; otherwise an empty list is still passed to
                            // saveModelWithPagesForIssue.
                            Date ausgabdate = formatInput.parse(ausgabe.valid);
                            if (!M31Utils.isAfterDay(new Date(), ausgabdate)) {
                                ausgabelist.add(ausgabe);
                            }

                            mDB.saveModelWithPagesForIssue(ausgabelist);

                        } catch (Exception e) {
                            // The stack trace is printed only while the app context exists, but
                            // the error is always reported, and the loop goes on with the next
                            // folder.
                            if (AppController.getInstance() != null && AppController.getInstance().getApplicationContext() != null) {
                                e.printStackTrace();
                            }
                            this.mAusgabenDel.error(e);
                        }
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Always signals completion, even after errors, so flag 0 is set and the cleanup can
            // still delete the package.
            if (this.mDelegate != null) {
                this.mDelegate.didSaveToDB();
            }

        }
    }

    /**
     * Reads issuePageData.json from each JSONCache subfolder, builds an IssuesModel with its pages
     * for the entry matching mIssueId, and stores the result once per file.
     */
    private static class DBAusgabenSavetask extends AsyncTask<String, Void, Void> {
        private DBTaskDelegate mDelegate;
        private DBConnect mDB;
        private File[] mPageData;
        private AusgabeDownloadDelegate mAusgabenDel;
        private int mIssueId;

        DBAusgabenSavetask(Context context, AusgabeDownloadDelegate AusgabenDel, File[] pageData, DBTaskDelegate delegate, int issueid) {
            super();
            this.mDelegate = delegate;
            DBConnect.initialize(context);
            this.mDB = DBConnect.getInstance();
            this.mPageData = pageData;
            this.mAusgabenDel = AusgabenDel;
            this.mIssueId = issueid;
        }

        @Override
        protected Void doInBackground(String... strings) {
            for (File currfile : mPageData) {
                // The folder name is parsed as an integer, so a non-numeric name throws
                // NumberFormatException here.
                int ausgabeid = Integer.valueOf(currfile.getName());
                File issuePageData = new File(currfile.getAbsolutePath() + "/issuePageData.json");
                if (issuePageData.exists()) {
                    String pagedata = "";
                    try {
                        pagedata = M31Utils.readFile(issuePageData);
                    } catch (IOException e) {
                        // A read failure is only logged; pagedata stays empty, so the parse below
                        // throws a JSONException, which is reported.
                        e.printStackTrace();
                    }
                    LinkedList<IssuesModel> list = new LinkedList<>();
                    try {
                        JSONObject json = new JSONObject(pagedata);
                        for (int i = 0; i < json.getJSONArray("issues").length(); i++) {
                            IssuesModel currentModel = new IssuesModel();
                            JSONObject data = json.getJSONArray("issues").getJSONObject(i);
                            currentModel.id = data.getInt("id");
                            // Entries for other issues are skipped before their other fields are
                            // read, so they need no height, name or pages.
                            if (currentModel.id != this.mIssueId) {
                                continue;
                            }
                            currentModel.height = data.getInt("height");
                            currentModel.name = data.getString("name");
                            currentModel.width = data.getInt("width");
                            // valid, isBeilage, issueType and beilagen fall back to defaults when
                            // absent. The other fields are required: getInt or getString throws
                            // JSONException if one is missing, which aborts the whole file.
                            currentModel.valid = data.optString("valid", "0000-00-00 00:00:00");
                            currentModel.isBeilage = data.optInt("isBeilage", 0);
                            currentModel.issueType = data.optInt("issueType", 1);
                            currentModel.beilagen = data.optString("beilagen", "[]");
                            currentModel.paywall = null;
                            JSONArray pages = data.getJSONArray("pages");
                            LinkedList<IssuePagesModel> pageslist = new LinkedList<>();
                            for (int x = 0; x < pages.length(); x++) {
                                IssuePagesModel currentPage = new IssuePagesModel();
                                JSONObject tmp = pages.getJSONObject(x);
                                currentPage.pdfFile = tmp.getString("pdfFile");
                                currentPage.jpegFile = tmp.getString("jpegFile");
                                currentPage.hash = tmp.getString("hash");
                                currentPage.height = tmp.getInt("height");
                                currentPage.width = tmp.getInt("width");
                                currentPage.pageno = tmp.getInt("pageno");
                                // section is optional and defaults to an empty string.
                                currentPage.pageSection = tmp.optString("section", "");
                                currentPage.id = tmp.getInt("id");
                                pageslist.add(currentPage);
                            }
                            currentModel.pages = pageslist;
                            currentModel.pubdate = data.getString("pubdate");
                            SimpleDateFormat formatInput = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMAN);
                            // Uses the same date filter as the article import: an entry for which
                            // M31Utils.isAfterDay(now, valid) is true is left out, which can leave
                            // the list empty.
                            Date ausgabdate = formatInput.parse(currentModel.valid);
                            if (!M31Utils.isAfterDay(new Date(), ausgabdate)) {
                                list.add(currentModel);
                            }
                        }
                        // Called once per file with zero or more matching issues.
                        mDB.saveModelWithPagesForIssue(list);
                    } catch (JSONException | ParseException e) {
                        e.printStackTrace();
                        this.mAusgabenDel.error(e);
                    }

                    Log.d("Background", "Ausgaben Fertig");
                }

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // As in DBEinzelSavetask, completion is signalled regardless of errors, which sets
            // flag 1.
            if (this.mDelegate != null) {
                this.mDelegate.didSaveToDB();
            }
        }
    }


}
