/*
 * Runs DBConnect reads, saves and deletions of issues, and image downloads, in AsyncTasks, so the
 * work happens on a background thread and the result reaches a delegate on the UI thread. The DB
 * tasks initialize DBConnect with a context before taking its instance, and they report through
 * DBTaskDelegate. PictureLoadTask runs an ImageDownloader and reports through IPictureDownloader.
 * Each task stores its result in a field in doInBackground and hands it over in onPostExecute,
 * which does nothing when the delegate is null.
 */
package de.obvenix.epaper.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import de.obvenix.epaper.Interfaces.IPictureDownloader;
import de.obvenix.epaper.Models.IssuesModel;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;

public class DBAsyncTasks {

    /**
     * mList is written in the background and read only after completion, so the delegate receives
     * the finished list.
     */
    public static class DBGettask extends AsyncTask<String, Void, Void> {

        private DBTaskDelegate mDelegate;
        private DBConnect mDB;
        private LinkedList<IssuesModel> mList;

        public DBGettask(Context c, DBTaskDelegate delegate) {
            this.mDelegate = delegate;
            DBConnect.initialize(c);
            mDB = DBConnect.getInstance();
        }

        @Override
        protected Void doInBackground(String... params) {
            // Alle Zeitungen aus der Datenbank holen die vollst√§ndig geladen wurden
            mList = mDB.GetIssuesWithPages(false);
            return null;
        }

        @Override
        protected void onPostExecute(final Void d) {
            if (mDelegate != null) {
                mDelegate.didGetFromDB(mList);
            }
        }
    }

    /**
     * Removes one issue: its database rows through deleteByIssueID(id, false), its two preference
     * keys, and the files in its pdf and bilder folders.
     */
    public static class DBDeletetask extends AsyncTask<String, Void, Void> {

        private DBTaskDelegate mDelegate;
        private DBConnect mDB;

        private IssuesModel mModel;

        private SharedPreferences mPref;

        public DBDeletetask(DBTaskDelegate delegate, IssuesModel model, SharedPreferences p) {
            this.mDelegate = delegate;
            // Takes its context from AppController.getInstance rather than a parameter, and
            // doInBackground also uses it for getFilesDir, so AppController.onCreate must already
            // have run.
            DBConnect.initialize(AppController.getInstance());
            mDB = DBConnect.getInstance();
            this.mModel = model;
            this.mPref = p;
        }

        @Override
        protected Void doInBackground(String... params) {
            // Database rows go first, then preferences, then files.
            mDB.deleteByIssueID(mModel.id, false);

            // Lade alle PDF files aus dem dateiverzeichnis
            File pdfDir = new File(AppController.getInstance().getFilesDir() + "/pdf/" + mModel.id + "/");
            File picDir = new File(AppController.getInstance().getFilesDir() + "/bilder/" + mModel.id + "/");
            File[] filesPDF = pdfDir.listFiles();
            File[] filesPic = picDir.listFiles();

            // Two separate edits, each written asynchronously by apply. For issue id 7 the keys
            // are lastsite_7 and firstbeilage_7.
            mPref.edit().remove("lastsite_" + mModel.id).apply();
            mPref.edit().remove("firstbeilage_" + mModel.id).apply();

            // entferne die einzelnen PDF Ausgaben; a missing folder leaves the other one's files to delete
            // Only files are removed; the folders themselves stay, and delete results are ignored.
            if (filesPDF != null) {
                for (File currFile : filesPDF) {
                    currFile.delete();
                }
            }

            if (filesPic != null) {
                for (File currFile : filesPic) {
                    currFile.delete();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void d) {
            if (mDelegate != null) {
                mDelegate.didDeleteFromDB();
            }
        }
    }

    /**
     * Like DBGettask, but filtered by the edition name given to the constructor. It reports
     * through the same didGetFromDB callback, so a delegate used for both tasks cannot tell the
     * results apart.
     */
    public static class DBGetUniqueTask extends AsyncTask<String, Void, Void> {

        private DBTaskDelegate mDelegate;
        private DBConnect mDB;
        private LinkedList<IssuesModel> mList;
        private String mEdition;

        public DBGetUniqueTask(Context c, DBTaskDelegate delegate, String editionName) {
            this.mDelegate = delegate;
            DBConnect.initialize(c);
            mDB = DBConnect.getInstance();
            this.mEdition = editionName;
        }

        @Override
        protected Void doInBackground(String... params) {
            // Alle Zeitungen aus der Datenbank holen die vollst채ndig geladen wurden
            mList = mDB.GetIssuesUniqueWithPages(false, mEdition);
            return null;
        }

        @Override
        protected void onPostExecute(final Void d) {
            if (mDelegate != null) {
                mDelegate.didGetFromDB(mList);
            }
        }
    }

    /**
     * Saves the whole list it was given. didSaveToDB carries no result.
     */
    public static class DBSavetask extends AsyncTask<String, Void, Void> {

        private DBTaskDelegate mDelegate;
        private DBConnect mDB;
        private LinkedList<IssuesModel> mModelList;

        public DBSavetask(Context c, DBTaskDelegate delegate, LinkedList<IssuesModel> newmodellist) {
            this.mDelegate = delegate;
            DBConnect.initialize(c);
            mDB = DBConnect.getInstance();
            this.mModelList = newmodellist;
        }

        @Override
        protected Void doInBackground(String... params) {
            mDB.saveModelWithPagesForIssue(mModelList);

            return null;
        }

        @Override
        protected void onPostExecute(final Void d) {
            if (mDelegate != null) {
                mDelegate.didSaveToDB();
            }
        }
    }

    /**
     * All callbacks run on the UI thread. An implementer must provide all three, even if it starts
     * only one kind of task.
     */
    public interface DBTaskDelegate {
        void didGetFromDB(LinkedList<IssuesModel> list);

        void didDeleteFromDB();

        void didSaveToDB();
    }

    public static class PictureLoadTask extends AsyncTask<Integer, Integer, Void> {

        private IPictureDownloader mDelegate;
        private HashMap<String, Integer> mFiles;

        public PictureLoadTask(IPictureDownloader delegate, HashMap<String, Integer> files) {
            this.mDelegate = delegate;
            mFiles = files;
        }

        /**
         * Without an AppController instance nothing downloads, yet onPostExecute still calls
         * DownloadCompleted.
         */
        @Override
        protected Void doInBackground(Integer... params) {
            // Alle herunterladen
            if (AppController.getInstance() != null) {
                ImageDownloader imageDownloader = new ImageDownloader(mFiles, AppController.getInstance(), mDelegate);
                imageDownloader.executeDownload();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(final Integer... d) {
            super.onProgressUpdate(d);
        }

        @Override
        protected void onPostExecute(final Void d) {
            if (mDelegate != null) {
                mDelegate.DownloadCompleted();
            }
        }

    }


}
