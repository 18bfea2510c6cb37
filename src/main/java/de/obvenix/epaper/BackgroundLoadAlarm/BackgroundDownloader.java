/*
 * Downloads, unpacks and imports one issue package in the background: a JSON query returns the
 * package name, the ZIP is downloaded into the cache, the issue's old data is deleted, the archive
 * is unzipped, and a BackgroundWorker takes over. Each step starts from the previous step's
 * callback, so the order is fixed: fetch, download, delete, unzip, work. Progress and failures go
 * to the AusgabeDownloadDelegate given to the constructor. The download, delete and unzip tasks
 * are kept in fields so that stopAll can cancel whichever of them have started.
 */
package de.obvenix.epaper.BackgroundLoadAlarm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.android.volley.VolleyError;

import de.obvenix.epaper.Interfaces.AusgabeDownloadDelegate;
import de.obvenix.epaper.Interfaces.M31JsonArrayFetchDelegate;
import de.obvenix.epaper.Interfaces.PDFDownloadDelegate;
import de.obvenix.epaper.util.AppConfig;
import de.obvenix.epaper.util.AppController;
import de.obvenix.epaper.util.DBConnect;
import de.obvenix.epaper.util.M31DownloadFile;
import de.obvenix.epaper.util.M31JsonArrayFetch;
import de.obvenix.epaper.util.M31Utils;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own download listener: M31DownloadFile reports progress and completion back through
 * the PDFDownloadDelegate methods below.
 */
public class BackgroundDownloader implements PDFDownloadDelegate {
    private Context mContext;
    private int mIssueID = 0;
    /**
     * Null until the package query succeeds; kept so stopAll can cancel the running download.
     */
    private M31DownloadFile downloadFile;

    private int mType;
    private BackgroundWorker backgroundworker;
    private AppConfig mConfig;
    private AusgabeDownloadDelegate mDelegate;
    private SharedPreferences mPref;


    /**
     * Null until the delete step has finished; kept so stopAll can cancel the unzip.
     */
    private AsyncTask unziptask;


    /**
     * Null until the ZIP download finishes; cancelling it keeps the unzip step from starting.
     */
    private AsyncTask deletetask;

    public BackgroundDownloader(Context context, int issueid, int type, AusgabeDownloadDelegate pDelegate) {
        mContext = context;
        mIssueID = issueid;
        mConfig = new AppConfig();
        mDelegate = pDelegate;
        // The delete task reads its flag and the per-issue lastsite_ entry from this same
        // preferences file.
        mPref = context.getSharedPreferences("appconfig", Context.MODE_PRIVATE);
        mType = type;
    }

    /**
     * Starts the chain. Only the first object of the answer array is looked at; an empty array, a
     * non-object entry or a non-null ERROR field all end in the delegate's error callback.
     */
    public void holeAusgabenPaket() {
        M31JsonArrayFetch jsonFetch = new M31JsonArrayFetch(mContext, new M31JsonArrayFetchDelegate() {
            @Override
            public boolean didfinishFetchingJson(JSONArray jsonresponse, int reqType) {
                JSONObject mainobj = jsonresponse.optJSONObject(0);

                if(mainobj != null && mainobj.isNull("ERROR")){
                    String pckname = mainobj.optString("packageName");
                    // The server's package name becomes part of a file path, e.g. the name a gives
                    // <cache>/download/a.zip.
                    String zielpfad = mContext.getCacheDir() + "/download/"+pckname+".zip";
                    // Rejects names that would leave the download folder, such as ../x, whose
                    // canonical path is <cache>/x.zip.
                    if (!liegtImOrdner(new File(mContext.getCacheDir(), "download"), new File(zielpfad))) {
                        Exception ex = new Exception("Ungültiger Paketname: " + pckname);
                        mDelegate.error(ex);
                        return false;
                    }
                    downloadFile = new M31DownloadFile(mContext);
                    downloadFile.setDownloadParams(zielpfad, mConfig.DevAppPath+"packagesV2/"+pckname+".zip", BackgroundDownloader.this);
                    downloadFile.setFilesCount(0);
                    downloadFile.execute();
                }else{
                    // NOPACKAGEAVAILABLE, another error or no answer at all
                    Exception ex = new Exception("Ausgabenpaket wurde auf unserem Server nicht gefunden!");
                    mDelegate.error(ex);
                }

                return false;
            }

            @Override
            public void didReceiveError(VolleyError error) {
                mDelegate.error(error);
            }
        }, 0);

        // The issue id and package type select the package on the server; the answer comes back
        // through the callbacks above.
        jsonFetch.getJsonResponse(mConfig.CompletePath + "/getPackageV2.php?issueid=" + mIssueID + "&al=99&hash=test&packageType="+mType, 0);
    }

    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved first. The trailing
     * separator keeps a sibling such as <cache>/download2/x.zip from passing the prefix test, and
     * an IOException counts as outside.
     */
    private static boolean liegtImOrdner(File ordner, File datei) {
        try {
            String basis = ordner.getCanonicalPath() + File.separator;
            return datei.getCanonicalPath().startsWith(basis);
        } catch (IOException e) {
            return false;
        }
    }

    // Interrupt all current Tasks
    public void stopAll(){
        if(downloadFile != null){
            // cancel(true) also interrupts the task's thread if it is already running.
            downloadFile.cancel(true);
        }
        // a cancelled task does not call on, so the worker does not start
        if(deletetask != null){
            deletetask.cancel(true);
        }
        // A cancelled unzip reports neither success nor error, so no BackgroundWorker is created.
        if(unziptask != null){
            unziptask.cancel(true);
        }
    }

    // Callback utilities ZIP Download finished
    @Override
    public void didFinishDocumentDownload(Integer statuscode, final String pPath) {
        // Start Cleanup old issues files
        mDelegate.startDelete();
        // The old issue data is cleaned up first; unzipping and the import start only after
        // endDelete, so the cleanup cannot remove the new files.
        deletetask = new DBDeletetask(new DBTaskDelegate() {
            @Override
            public void didDeleteFromDB() {
                // onPostExecute runs on the main thread, so endDelete and the start of the unzip
                // happen there.
                mDelegate.endDelete();
                unzipAndImport(pPath);
            }
        }, mIssueID, mPref).execute();
    }

    /**
     * pPath is resolved relative to <cache>/download; if no such file exists, the step ends in an
     * error instead of unzipping.
     */
    private void unzipAndImport(final String pPath) {
        mDelegate.unzipStart();

        final File f = new File(mContext.getCacheDir() + "/download/" + pPath);
        // Every package unpacks into this same folder, which is also handed to the
        // BackgroundWorker.
        final File unzippath = new File(mContext.getCacheDir() + "/download/unzip/");
        if (f.exists()) {
            // Into Asynctask
            unziptask = new UnzipTask(new AusgabeDownloadDelegate() {
                // Only allTaskFinished and error do work here; the other callbacks are empty,
                // because the outer delegate has already been told of the delete and the unzip
                // start.
                @Override
                public void downloadProgressChanged(double pProgress) {
                }

                @Override
                public void startDelete() {
                }

                @Override
                public void endDelete() {
                }

                @Override
                public void unzipStart() {
                }

                @Override
                public void allTaskFinished() {
                    // Built only after a successful unzip; it receives the unzip folder, the
                    // archive, the outer delegate, the type and the issue id.
                    backgroundworker = new BackgroundWorker(mContext, unzippath, mDelegate, f, mType, mIssueID);
                    backgroundworker.startToWork();
                }

                @Override
                public void error(Exception ex) {
                    mDelegate.error(ex);
                }
            }, f, unzippath).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }else{
            Exception ex = new Exception("Ausgabenpaket wurde auf unserem Server nicht gefunden!");
            mDelegate.error(ex);
        }
    }

    // Callback utilities ZIP Download progress received
    @Override
    public void onDownloadProgress(double pProgress) {
        // Forwards the download progress value unchanged.
        mDelegate.downloadProgressChanged(pProgress);

    }

    /**
     * Static, so it holds no reference to the downloader; everything it needs comes through the
     * constructor.
     */
    private static class UnzipTask extends AsyncTask<String, Void, Void> {


        private AusgabeDownloadDelegate mDelegate;
        private File mZipArchiv;
        private File mUnzipPath;
        /**
         * Written on the background thread and read in onPostExecute, which AsyncTask runs after
         * doInBackground has returned.
         */
        private IOException mError;

        UnzipTask(AusgabeDownloadDelegate pDelegate, File zipArchiv, File unzipPath) {
            mDelegate = pDelegate;
            mZipArchiv = zipArchiv;
            mUnzipPath = unzipPath;
        }

        @Override
        protected Void doInBackground(String... strings) {
            long start = System.currentTimeMillis();
            try {
                M31Utils.unzip(mZipArchiv, mUnzipPath);
            } catch (IOException e) {
                // a damaged archive or a full disk: reported, the worker does not start
                mError = e;
            }
            long end = System.currentTimeMillis();

            // Logs the unzip time in milliseconds.
            Log.d("unzip finish", String.valueOf(end-start));

            return null;
        }

        protected void onPostExecute(Void result) {
            // An error takes precedence; success is reported only when no IOException was stored.
            if (mDelegate != null && mError != null) {
                mDelegate.error(mError);
            } else if (mDelegate != null) {
                mDelegate.allTaskFinished();
            }
        }
    }

    /**
     * Clears an issue's earlier data before the new package is unpacked.
     */
    private static class DBDeletetask extends AsyncTask<String, Void, Void> {
        private DBTaskDelegate mDelegate;
        private DBConnect mDB;
        private int mIssueid;

        private SharedPreferences mPref;

        DBDeletetask(DBTaskDelegate pDelegate, int issueid, SharedPreferences pPref) {
            mDelegate = pDelegate;
            // Initializes DBConnect with the application object before taking its shared instance.
            DBConnect.initialize(AppController.getInstance());
            mDB = DBConnect.getInstance();
            mIssueid = issueid;
            mPref = pPref;
        }

        @Override
        protected Void doInBackground(String... strings) {
            // With the flag off (it defaults to on), nothing is deleted, but onPostExecute still
            // calls the delegate, so the unzip goes ahead.
            if (mPref.getBoolean("komplettpaketladen", true)) {
                mDB.deleteByIssueID(mIssueid, true);

                File pdfpath = new File(AppController.getInstance().getFilesDir() + "/pdf/" + mIssueid + "/");
                File picturepath = new File(AppController.getInstance().getFilesDir() + "/bilder/" + mIssueid + "/");

                // listFiles returns null when the folder does not exist, hence the null checks
                // below; only the entries directly inside each folder are deleted.
                File[] pdffiles = pdfpath.listFiles();
                File[] picturefiles = picturepath.listFiles();

                // Drops the lastsite_ entry for this issue, e.g. the key lastsite_42 for issue 42.
                mPref.edit().remove("lastsite_" + mIssueid).apply();

                if (pdffiles != null) {
                    for (File pdffile : pdffiles) {
                        //noinspection ResultOfMethodCallIgnored
                        pdffile.delete();
                    }
                }
                if (picturefiles != null) {
                    for (File picturefile : picturefiles) {
                        //noinspection ResultOfMethodCallIgnored
                        picturefile.delete();
                    }
                }

            }

            return null;
        }

        protected void onPostExecute(Void result) {
            if (mDelegate != null) {
                mDelegate.didDeleteFromDB();
            }
        }
    }

    /**
     * Called once the delete step finishes, whether or not anything was deleted, unless the task
     * was cancelled.
     */
    interface DBTaskDelegate {
        void didDeleteFromDB();
    }
}
