/*
 * Application subclass that owns process-wide services. On start it initializes the DBConnect
 * database and publishes itself through getInstance. It then asks Firebase for the instance token
 * and registers the device with the server. It lazily creates one Volley request queue and caches
 * the logged-in user model, backed by the database. It also decides whether an issue is available
 * offline, by comparing stored PDF files with the issue's page count and by asking the database.
 */
package de.obvenix.epaper.util;

import android.app.Application;
import android.content.Context;
import android.provider.Settings;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import de.obvenix.epaper.EvivaLoginUtils.UserModel;
import de.obvenix.epaper.FirebaseMessaging.RegisterDevice;
import de.obvenix.epaper.Interfaces.DelegateLoginWindow;
import de.obvenix.epaper.Interfaces.IIssuesReload;
import de.obvenix.epaper.Models.DeviceModel;
import de.obvenix.epaper.Models.IssuesModel;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class AppController extends Application {

    public static final String TAG = AppController.class.getSimpleName();

    public String pushmessage;

    // Skalierungsfaktor des Nutzers
    public Integer userfontsize = 17;

    public Map<String, String> userdata = new HashMap<String, String>();

    private RequestQueue mRequestQueue;

    private static AppController mInstance;

    private UserModel userdatamodel;

    private DBConnect mDB;

    public static IIssuesReload mIssueReloadDelegate;

    public DelegateLoginWindow delLoginWindow;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    public static synchronized AppController getInstance() {
        return mInstance;
    }

    @Override
    public void onCreate() {

        super.onCreate();
        // The database is set up before mInstance, and getInstance returns null until then.
        DBConnect.initialize(getApplicationContext());
        mDB = DBConnect.getInstance();

        mInstance = this;

        // The token request is asynchronous. Only the success case is handled, so a failed fetch
        // registers nothing.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        String newToken = instanceIdResult.getToken();

                        sendRegistrationToServer(newToken, getApplicationContext());
                    }
                });
    }

    // Senden des Firebase-tokens an den Server, damit Push-Nachrichten empfangen werden k√∂nnen
    private void sendRegistrationToServer(final String token, final Context context) {
        if (context != null) {
            // The device model is sent with deviceType "2", active "1", the token as data and the
            // ANDROID_ID as the device name.
            RegisterDevice dev = new RegisterDevice(context);
            DeviceModel devModel = new DeviceModel();
            devModel.deviceType = "2";
            devModel.data = token;
            devModel.active = "1";
            devModel.devicename = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            dev.sendData(devModel);
        }

    }

    /**
     * The queue is built on the first call and reused by every later call.
     */
    public RequestQueue getVolleyRequestQueue() {

        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }

        return this.mRequestQueue;
    }

    /**
     * With update true, the model is only saved to the database and the cached userdatamodel is
     * not replaced. With false, only the cache is set and nothing is written.
     */
    public synchronized void setUserdata(UserModel mUserdata, boolean update) {
        if (update) {
            mDB.saveUser(mUserdata);
        } else {
            this.userdatamodel = mUserdata;
        }
    }

    /**
     * Reads the database on first access and after deleteUser. If the database returns null, the
     * cache stays null and the next call queries again.
     */
    public synchronized UserModel getUserdatamodel() {
        if (userdatamodel == null) {
            userdatamodel = mDB.getUser();
        }
        return userdatamodel;
    }

    /**
     * Clears the cache and the stored users, so the next getUserdatamodel goes back to the
     * database.
     */
    public synchronized void deleteUser() {
        this.userdatamodel = null;
        mDB.deleteUsers();
    }

    // Ist die Ausgabe voll geladen? Sind mehr PDF Seiten gespeichert als die Zeitung besitzt, stimmt etwas nicht.
    public boolean isIssueLoaded(IssuesModel model) {
        // Returns false when the app instance, its files directory or the model is missing.
        if (AppController.mInstance == null
                || AppController.mInstance.getApplicationContext() == null
                || AppController.mInstance.getApplicationContext().getFilesDir() == null
                || model == null) {

            return false;
        }

        // The PDF test passes only when the folder pdf/<id> holds exactly as many entries as
        // model.pages. For example, 12 pages need 12 files, and 11 or 13 fail. A missing folder
        // makes listFiles return null, which fails the test.
        File dir = new File(AppController.mInstance.getApplicationContext().getFilesDir() + "/pdf/" + model.id);
        File[] directoryListing = dir.listFiles();
        boolean pdftest = false;
        if (directoryListing != null && model != null && model.pages != null && directoryListing.length == model.pages.size()) {
            pdftest = true;
        }

        // The database flag is checked in every case, so the issue counts as loaded when either
        // test holds.
        return mDB.isElementsLoad(model.id) || pdftest;

    }

    /**
     * The same PDF count test as isIssueLoaded, without asking the database.
     */
    public boolean isOnlyPDFIssueLoaded(IssuesModel model) {
        if (AppController.mInstance == null
                || AppController.mInstance.getApplicationContext() == null
                || AppController.mInstance.getApplicationContext().getFilesDir() == null
                || model == null) {

            return false;
        }

        File dir = new File(AppController.mInstance.getApplicationContext().getFilesDir() + "/pdf/" + model.id);
        File[] directoryListing = dir.listFiles();
        boolean pdftest = false;
        if (directoryListing != null && model != null && model.pages != null && directoryListing.length == model.pages.size()) {
            pdftest = true;
        }

        return pdftest;
    }

}
