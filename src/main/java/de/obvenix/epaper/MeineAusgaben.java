/*
 * Shows the issues stored on the device as a grid and lets the user open or delete them. Only
 * issues whose page PDFs are all on disk are shown. Loading runs through DBGettask, whose callback
 * fills list with every stored issue and newList with the complete ones that the adapter displays;
 * DBDeletetask removes an issue's rows, files and preferences, and its callback filters list
 * again. A tap first checks for a Play subscription, then falls back to IssueViewAuthorization; a
 * granted issue passes a server session check in isAccessGranted before openIssue asks the host
 * activity to show a reader fragment. The host must implement OnFragmentInteractionListener, and
 * the number of grid columns follows screen size and orientation.
 */
package de.obvenix.epaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.volley.VolleyError;

import de.obvenix.epaper.ArrayAdapter.IssueGridArrayAdapter;
import de.obvenix.epaper.CostomControls.M31FragmentExt;
import de.obvenix.epaper.EvivaLoginUtils.UserModel;
import de.obvenix.epaper.Interfaces.IssueDelegate;
import de.obvenix.epaper.Interfaces.OnFragmentInteractionListener;
import de.obvenix.epaper.Interfaces.VolleyPostResponseDelegate;
import de.obvenix.epaper.Models.IssuesModel;
import de.obvenix.epaper.util.AppConfig;
import de.obvenix.epaper.util.AppController;
import de.obvenix.epaper.util.DBConnect;
import de.obvenix.epaper.util.FirebaseOpts;
import de.obvenix.epaper.util.IssueViewAuthorization;
import de.obvenix.epaper.util.M31Utils;
import de.obvenix.epaper.util.PostRequestWithVolley;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the PurchasesUpdatedListener the BillingClient is built with, and as the IssueDelegate
 * the grid adapter reports taps to through onItemClick.
 */
public class MeineAusgaben extends M31FragmentExt implements
        PurchasesUpdatedListener, IssueDelegate {

    /**
     * The host activity, set in onAttach and cleared in onDetach and onDestroy; every navigation
     * step checks it for null first.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Built once in onCreate, connected on each open tap, and disconnected again in
     * isAccessGranted once the billing decision has been made.
     */
    private BillingClient mBillingClient;
    private RecyclerView recyclerViewIssues;
    IssueGridArrayAdapter adapter;
    /**
     * Every issue returned by the last database read; the delete callback filters this field again
     * instead of reading the database.
     */
    LinkedList<IssuesModel> list;
    /**
     * The subset of list whose page PDFs are all present; the adapter shows this list.
     */
    LinkedList<IssuesModel> newList = new LinkedList<>();
    private Integer mParam1;
    private Integer mParam2;
    private GridLayoutManager gridLayoutManager;
    private DBConnect mDB;
    private float offset = 0;
    TextView noContent_textview;
    private ProgressBar loadingimage;
    /**
     * The "appconfig" preferences: openIssue reads the standard view from it, and DBDeletetask
     * removes per-issue keys from it.
     */
    private SharedPreferences pref;
    /**
     * The "deviceconfig" preferences, which may supply the text of the session-limit dialog.
     */
    SharedPreferences mPrefDeviceConfig;
    /**
     * Compared with response.status in the server replies handled by isAccessGranted;
     * REQUEST_FAILURE triggers the session dialog.
     */
    int REQUEST_SUCCESS = 257;
    int REQUEST_FAILURE = 4096;
    private SwipeRefreshLayout swipeContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getInt("frag_args_1_string");
            mParam2 = getArguments().getInt("frag_args_2_string");
        }
        // The database is initialised before the fragment's views exist, so the DBGettask started
        // from onCreateView can use it.
        DBConnect.initialize(getActivity());
        mDB = DBConnect.getInstance();

        // The preferences, the billing client and the open event all depend on a context; without
        // one they stay null.
        if (getContext() != null && getContext().getApplicationContext() != null){
            pref = getContext()
                    .getApplicationContext()
                    .getSharedPreferences("appconfig", Context.MODE_PRIVATE);
            mPrefDeviceConfig = getContext().getApplicationContext().getSharedPreferences("deviceconfig", Context.MODE_PRIVATE);
            // enablePendingPurchases is set on the builder, and setListener(this) routes purchase
            // updates to onPurchasesUpdated.
            mBillingClient = BillingClient.newBuilder(getContext()
                    .getApplicationContext())
                    .enablePendingPurchases()
                    .setListener(this)
                    .build();
            // Logs the screen-open event; onDetach sends the matching SCREEN_CLOSE event with the
            // same screen name and client id.
            FirebaseOpts.sendFirebaseAnalytics(
                             new FirebaseOpts.AnalyticsEvent(
                                     0, //int action
                                     "SCREEN", //final String actionType
                                     "SCREEN_OPEN",  //final String actionMessage,
                                     "Übersicht - Meine Ausgaben", //final String screenName,
                                     1, // final int clientId,
                                     "event_screen" // final String event
                              ),
                             getContext().getApplicationContext()
            );
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout without attaching it, since the fragment manager adds the returned
        // view itself.
        View rootView = inflater.inflate(R.layout.fragment_meine_ausgaben, container, false);

        recyclerViewIssues = rootView.findViewById(R.id.recyclerViewIssues);
        loadingimage = rootView.findViewById(R.id.loadingimage);

        noContent_textview = rootView.findViewById(R.id.noContent_textview);

        // The first load starts before the swipe listener and layout manager are set; its callback
        // runs later on the main thread, by which time setConfiguration has run.
        loadIssuesFromDB();
        swipeContainer = rootView.findViewById(R.id.swipeContainer);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // Turns off the swipe spinner at once, because loadIssuesFromDB shows loadingimage
                // as the progress indicator.
                swipeContainer.setRefreshing(false);

                if(getContext() != null && getContext().getApplicationContext() != null){
                    // The list is reloaded only when the device is online; offline swipes leave
                    // the grid as it is.
                    if(M31Utils.isOnline(getContext().getApplicationContext())){
                        // Hides the grid until the reload callback makes it visible again, so
                        // stale items are not tapped mid-refresh.
                        recyclerViewIssues.setVisibility(View.GONE);
                        loadIssuesFromDB();
                    }
                }
            }
        });
        // Sets the initial column count from the current orientation; onConfigurationChanged
        // repeats this for later rotations.
        setConfiguration(getResources().getConfiguration());
        return rootView;
    }

    /**
     * Takes the billing and access decision from onItemClick. When isPayed is true and a user is
     * logged in, it asks the server whether this device may open the issue. A failed request or an
     * unparsable reply still opens it. When isPayed is false, the host shows the subscription
     * offer instead.
     */
    private void isAccessGranted(boolean isPayed, IssuesModel model , int typ){

        // By this point the billing check is finished; the next tap opens the connection again
        // with startConnection.
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
        }

        if (isPayed){

            // The server call is selected by methodName and namespace, with its arguments passed
            // as a JSON string in args.
            HashMap<String, String> getParams = new HashMap<String, String>();
            getParams.put("methodName", "epubValid");
            getParams.put("namespace", "m31\\API\\EvivaMethods");

            UserModel userdatamodel = AppController.getInstance().getUserdatamodel();

            if(userdatamodel != null){
                // The args JSON is built by string concatenation from the user's login and
                // session, a client id of 1, and the device's ANDROID_ID.
                String device_id = Settings.Secure.getString(AppController.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
                getParams.put("args", "{\"username\": \"" + userdatamodel.login + "\"," +
                        "\"sessionID\": \"" + userdatamodel.session + "\"," +
                        "\"clientID\": 1, " +
                        "\"deviceID\": \"" + device_id + "\"}");

                new PostRequestWithVolley(
                        AppConfig.getDeviceRequestURL(),
                        getContext().getApplicationContext(),
                        getParams,
                        new VolleyPostResponseDelegate() {
                            @Override
                            public void onSuccess(String result) {

                                try {
                                    JSONObject obj = new JSONObject(result);

                                    // A reply without a response object or status throws
                                    // JSONException, which opens the issue in the catch below.
                                    int status = obj.getJSONObject("response").getInt("status");

                                    // 257 opens the issue directly. 4096 asks whether to take over
                                    // the session. Any other status does nothing, so the tap has
                                    // no visible effect.
                                    if(status == REQUEST_SUCCESS){
                                        openIssue(model, typ);
                                    }
                                    else if (status == REQUEST_FAILURE) {

                                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                                        builder.setTitle("Maximale Sitzungen");
                                        // Uses the text stored under mCallbackTextNoFreeSession
                                        // when present, else the built-in German message.
                                        builder.setMessage(mPrefDeviceConfig.getString("mCallbackTextNoFreeSession", "Die maximale Anzahl an gleichzeitigen Sitzungen wurde erreicht. Um Fortzufahren, müssen Sie die App auf einem anderen Gerät schließen. Oder Sie können die Sitzung auf dieses Gerät übernehmen."));

                                        // Not cancelable, so the user has to choose one of the two
                                        // buttons to leave the dialog.
                                        builder.setCancelable(false);

                                        builder.setNegativeButton(
                                                "Nein",
                                                (dialog, which) -> dialog.dismiss()
                                        );

                                        builder.setPositiveButton(
                                                "Sitzung übernehmen",
                                                (dialog, which) -> {

                                                    // Builds a second request with the same user
                                                    // credentials but no device id, calling
                                                    // evivaSessionTransfer.
                                                    HashMap<String, String> getParams1 = new HashMap<String, String>();
                                                    getParams1.put("methodName", "evivaSessionTransfer");
                                                    getParams1.put("namespace", "m31\\API\\EvivaMethods");

                                                    UserModel userdatamodel1 = AppController.getInstance().getUserdatamodel();

                                                    getParams1.put("args", "{\"username\": \"" + userdatamodel1.login + "\"," +
                                                            "\"sessionID\": \"" + userdatamodel1.session + "\"," +
                                                            "\"clientID\": 1}");

                                                    new PostRequestWithVolley(
                                                            AppConfig.getDeviceRequestURL(),
                                                            getContext().getApplicationContext(),
                                                            getParams1,
                                                            new VolleyPostResponseDelegate() {
                                                                @Override
                                                                public void onSuccess(String result) {

                                                                    try {
                                                                        JSONObject obj = new JSONObject(result);

                                                                        int status = obj.getJSONObject("response").getInt("status");

                                                                        // Both known statuses, other statuses excluded, open
                                                                        // the issue once the transfer request returns.
                                                                        if(status == REQUEST_SUCCESS){
                                                                            openIssue(model, typ);
                                                                        }
                                                                        else if (status == REQUEST_FAILURE) {
                                                                            openIssue(model, typ);
                                                                        }

                                                                    } catch (JSONException e) {
                                                                        e.printStackTrace();

                                                                        openIssue(model, typ);
                                                                    }
                                                                }

                                                                @Override
                                                                public void onFailed(VolleyError error) {

                                                                    openIssue(model, typ);
                                                                }
                                                            }
                                                    ).startRequest();

                                                    // The dialog closes as soon as the request is sent;
                                                    // the issue opens later from the response callback.
                                                    dialog.dismiss();

                                                }
                                        );

                                        // Create the AlertDialog object and show it
                                        AlertDialog dialog = builder.create();

                                        dialog.show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();

                                    openIssue(model, typ);
                                }
                            }

                            @Override
                            public void onFailed(VolleyError error) {
                                // A network or server error does not block reading; the issue
                                // opens without the session check.
                                openIssue(model, typ);
                            }
                        }
                ).startRequest();
            }
            else {
                // With no logged-in user there are no credentials to send, so the issue opens
                // without the server check.
                openIssue(model, typ);
            }
        }
        else {

            if (mListener != null){
                // Without a subscription or sufficient access, the host activity shows the
                // subscription dialog for this issue.
                mListener.openAboDialog(model);
            }
        }
    }

    /**
     * Maps typ to a reader. typ 0 opens the single-page PDF view or the view pager, based on the
     * standardview preference. typ 1 opens the Prospekte fragment. Other typ values, or a
     * standardview other than 0 or 1, open nothing.
     */
    final void openIssue(IssuesModel model, int typ){
        if (mListener != null){
            if (typ == 0){

                // pref is set only in onCreate when a context existed; the value defaults to 0,
                // the single-page view.
                int standardview = pref.getInt("standardview", 0);

                // Issues flagged with isBeilage 1 always use the single-page view, whatever the
                // stored preference says.
                if (model.isBeilage == 1){
                    standardview = 0;
                }

                if (standardview == 0){
                    // The single-page view receives the issue id as the first int argument, while
                    // AusgabenViewpager below receives it as the second.
                    mListener.runFragment(einzelseite_pdf_ansicht.class, model.id, 0, model);
                }
                else if (standardview == 1){
                    mListener.runFragment(AusgabenViewpager.class, 0, model.id, model);
                }
            }
            else if (typ == 1){
                mListener.runFragment(Prospekte.class, model.id, 0, model);
            }
        }
    }

    /**
     * Shows the indeterminate loader, then reads the stored issues in the background through
     * DBGettask. The callback rebuilds the adapter and the filtered list, shows or hides the
     * empty-state text, and hides the loader again. Without a context no task starts, and the
     * loader stays visible.
     */
    private void loadIssuesFromDB(){

        loadingimage.setVisibility(View.VISIBLE);
        loadingimage.setIndeterminate(true);

        if(getContext() != null && getContext().getApplicationContext() != null){

            DBGettask dbGettask = new DBGettask(
                    getContext().getApplicationContext(),
                    new DBTaskDelegate() {
                        @Override
                        public void didGetFromDB(LinkedList<IssuesModel> list) {

                            if (getActivity() != null){

                            // A fresh adapter is created on every load; it starts with the
                            // previous newList and is switched to the new one by setList below.
                            adapter = new IssueGridArrayAdapter(
                                        getActivity(),
                                        newList,
                                        MeineAusgaben.this,
                                        false,
                                    true,
                                    false,
                                    true);

                                recyclerViewIssues.setAdapter(adapter);
                            }

                            // Keeps the unfiltered result for the delete callback, which filters
                            // it again after files are removed.
                            MeineAusgaben.this.list = list;

                            newList = new LinkedList<>();

                            // Each issue is checked against the files on disk. For example, if
                            // three issues are stored and one has 10 of its 12 page PDFs, newList
                            // holds two items.
                            for(IssuesModel model : MeineAusgaben.this.list){
                                if (MeineAusgaben.this.allPDFPagesLoad(model)){
                                    newList.add(model);
                                }
                            }

                            // The empty-state text shows when no issue has all of its pages, even
                            // if the database has entries.
                            if (newList.size() <= 0){
                                noContent_textview.setVisibility(View.VISIBLE);
                            }
                            else {
                                noContent_textview.setVisibility(View.GONE);
                            }

                            if (adapter != null){
                                adapter.setList(newList);
                                adapter.notifyDataSetChanged();
                            }

                            // These null checks guard against the views being released in onDetach
                            // or onDestroy before the background read completes.
                            if (loadingimage != null){
                                loadingimage.setVisibility(View.GONE);
                                loadingimage.setIndeterminate(false);
                            }

                            if (recyclerViewIssues != null){
                                recyclerViewIssues.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void didDeleteFromDB() {

                        }
                    });

            // Runs on the shared thread pool rather than the default serial executor, so a queued
            // DBDeletetask or other serial task does not hold up the list.
            dbGettask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any host that does not implement the listener fails here, at attach time, rather than
        // later on the first tap.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The same references are released in onDetach and onDestroy, so whichever runs first
        // leaves nothing to release for the other.
        mListener = null;
        mBillingClient = null;
        adapter = null;

        if (recyclerViewIssues != null){
            // Detaching the adapter lets the RecyclerView drop its reference to the adapter before
            // the field is cleared.
            recyclerViewIssues.setAdapter(null);
            recyclerViewIssues = null;
        }

        if (getActivity() != null){
            FirebaseOpts.sendFirebaseAnalytics(
                             new FirebaseOpts.AnalyticsEvent(
                                     0, //int action
                                     "SCREEN", //final String actionType
                                     "SCREEN_CLOSE",  //final String actionMessage,
                                     "Übersicht - Meine Ausgaben", //final String screenName,
                                     1, // final int clientId,
                                     "event_screen" // final String event
                              ),
                             getActivity()
            );
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mListener = null;
        mBillingClient = null;
        adapter = null;

        if (recyclerViewIssues != null){
            recyclerViewIssues.setAdapter(null);
            recyclerViewIssues = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Recomputes the column count for the new orientation on the existing RecyclerView,
        // instead of rebuilding the view.
        setConfiguration(newConfig);

    }

    /**
     * Required by the listener passed to setListener in onCreate; purchase updates are not acted
     * on here, since access is read through queryPurchases in onItemClick.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

    }

    // True only when the number of stored page PDFs matches the issue's page count
    final boolean allPDFPagesLoad(IssuesModel model){

        boolean allLoaded = false;

        if(getContext() != null && getContext().getApplicationContext() != null){
            if(getContext().getApplicationContext().getFilesDir() != null){

                if (model != null){

                    // Page PDFs are expected directly under filesDir/pdf/<issue id>; every entry
                    // listed there counts as one page.
                    String filepath = getContext().getApplicationContext().getFilesDir() + "/pdf/" + model.id;

                    File f = new File(filepath);

                    // listFiles returns null when the folder does not exist or is not a directory,
                    // which leaves the result false.
                    File[] pdfFilesList = f.listFiles();

                    if (pdfFilesList != null) {

                        if (model != null && model.pages != null){

                            // Exact equality is required: with 12 pages, 12 files give true and 11
                            // give false.
                            if (pdfFilesList.length == model.pages.size()){
                                allLoaded = true;
                            }
                            else {
                                allLoaded = false;
                            }
                        }
                    }
                    else {
                        allLoaded = false;
                    }
                }
            }
        }
        return allLoaded;
    }

    /**
     * Chooses the grid's span count from the display size in inches and the orientation. From 6 to
     * below 8 inches it uses 3 columns in landscape and 2 in portrait. From 8 to 9.6 inches it
     * uses 4 and 2. Above 9.6 inches it uses 4 and 3. Below 6 inches it always uses 1. An
     * orientation that is neither landscape nor portrait keeps the previous manager.
     */
    private void setConfiguration(Configuration newConfig){

        if(getContext() != null && getContext().getApplicationContext() != null){

            // For example, a 7-inch display in landscape matches this range and gets a 3-column
            // grid.
            if (M31Utils.getDisplayInch(getContext().getApplicationContext()) >= 6 && M31Utils.getDisplayInch(getContext().getApplicationContext()) < 8) {

                if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
                    gridLayoutManager = new GridLayoutManager(getContext().getApplicationContext(),3);
                }
                else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
                    gridLayoutManager = new GridLayoutManager(getContext().getApplicationContext(),2);
                }
            } else if (M31Utils.getDisplayInch(getContext().getApplicationContext()) >= 8 && M31Utils.getDisplayInch(getContext().getApplicationContext()) <= 9.6) {

                if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
                    gridLayoutManager = new GridLayoutManager(getContext().getApplicationContext(),4);
                }
                else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
                    gridLayoutManager = new GridLayoutManager(getContext().getApplicationContext(),2);
                }

            } else if (M31Utils.getDisplayInch(getContext().getApplicationContext()) > 9.6) {

                if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
                    gridLayoutManager = new GridLayoutManager(getContext().getApplicationContext(),4);
                }
                else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
                    gridLayoutManager = new GridLayoutManager(getContext().getApplicationContext(),3);
                }

            } else {
                gridLayoutManager = new GridLayoutManager(getContext().getApplicationContext(),1);
            }

            // During onCreateView the RecyclerView is already found before this runs; after
            // onDetach it is null and the layout is not applied.
            if(recyclerViewIssues != null){
                recyclerViewIssues.setLayoutManager(gridLayoutManager);
            }
        }
    }

    @Override
    public void onItemClick(IssuesModel position, Integer id, ProgressBar progressBar, ImageView imageView) {

        if (id == 0 || id == 1){

            if(getContext() != null && getContext().getApplicationContext() != null){

                IssueViewAuthorization auth = new IssueViewAuthorization(getContext().getApplicationContext());

                //Initialisize Google Play Inapp Billing
                if(mBillingClient != null){
                    // startConnection is asynchronous; one of the two callbacks below decides
                    // access once the connection to Play billing settles.
                    mBillingClient.startConnection(new BillingClientStateListener() {

                        @Override
                        public void onBillingSetupFinished(BillingResult billingResult) {

                            if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {

                                // Only subscription purchases are queried; any returned purchase
                                // unlocks the issue regardless of its paywall or access level.
                                Purchase.PurchasesResult purchasesResult =  mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);

                                if(purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                                    if(purchasesResult.getPurchasesList() != null && purchasesResult.getPurchasesList().size() > 0){

                                        for (Purchase purchase : purchasesResult.getPurchasesList()) {

                                            Log.d("dd", purchase.getOriginalJson());

                                            // One subscription is enough, so the loop grants
                                            // access for the first purchase and stops.
                                            isAccessGranted(true, position, id);

                                            break;
                                        }
                                    }
                                    else {

                                        // With no subscription, the user's access level decides.
                                        // 1, or an issue without a paywall, grants access. 2 shows
                                        // a permission dialog. Any other value leads to the
                                        // subscription offer.
                                        int access = auth.UserMinAccessLevelAuth(position);

                                        if(access == 1 || !position.paywall){
                                            isAccessGranted(true, position, id);
                                        }
                                        else {

                                            if (access == 2){
                                                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

                                                dialog.setTitle("Berechtigung");
                                                dialog.setMessage("Leider besitzen Sie nicht die Rechte, diese Ausgabe zu lesen");
                                                dialog.setNegativeButton("Ok",
                                                        (dialog1, which) -> dialog1.cancel()
                                                );
                                                dialog.show();
                                            }
                                            else {
                                                isAccessGranted(false, position, id);
                                            }
                                        }
                                    }
                                }

                             }
                            else{

                                // If billing setup does not return OK, the same access-level rules
                                // apply as when there is no subscription.
                                int access = auth.UserMinAccessLevelAuth(position);

                                if(access == 1 || !position.paywall){
                                    isAccessGranted(true, position, id);
                                }
                                else {

                                    if (access == 2){
                                        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

                                        dialog.setTitle("Berechtigung");
                                        dialog.setMessage("Leider besitzen Sie nicht die Rechte, diese Ausgabe zu lesen");
                                        dialog.setNegativeButton("Ok",
                                                (dialog1, which) -> dialog1.cancel()
                                        );
                                        dialog.show();
                                    }
                                    else {
                                        isAccessGranted(false, position, id);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onBillingServiceDisconnected() {

                            // A lost billing connection falls back to the same access-level rules,
                            // so reading does not depend on Play billing being available.
                            int access = auth.UserMinAccessLevelAuth(position);

                            if(access == 1 || !position.paywall){
                                isAccessGranted(true, position, id);
                            }
                            else {

                                if (access == 2){
                                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

                                    dialog.setTitle("Berechtigung");
                                    dialog.setMessage("Leider besitzen Sie nicht die Rechte, diese Ausgabe zu lesen");
                                    dialog.setNegativeButton("Ok",
                                            (dialog1, which) -> dialog1.cancel()
                                    );
                                    dialog.show();
                                }
                                else {
                                    isAccessGranted(false, position, id);
                                }

                            }
                        }
                    });
                }

            }

        }
        else if (id == 2){
            if (getActivity() != null){

                // Deleting asks for confirmation first; choosing Nein only closes the dialog.
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

                dialog.setTitle("Löschen");
                dialog.setMessage("Ausgabe wirklich löschen?");

                dialog.setPositiveButton("Ja",
                        (dialog1, which) -> {

                            if(getContext() != null && getContext().getApplicationContext() != null){

                                // The cell's cover image is swapped for its spinner while the
                                // background delete runs, and the callback below swaps them back.
                                if(progressBar != null && imageView != null){
                                    progressBar.setVisibility(View.VISIBLE);
                                    imageView.setVisibility(View.GONE);
                                }

                                DBDeletetask dbDeletetask = new DBDeletetask(
                                        new DBTaskDelegate() {
                                            @Override
                                            public void didGetFromDB(LinkedList<IssuesModel> list) {

                                            }

                                            @Override
                                            public void didDeleteFromDB() {

                                                // Refilters the previously loaded list rather than
                                                // reading the database again; the deleted issue
                                                // drops out because its page files are gone, as long
                                                // as it had pages.
                                                newList = new LinkedList<IssuesModel>();

                                                Boolean out = false;

                                                for(IssuesModel model : list){
                                                    if (allPDFPagesLoad(model)){
                                                        newList.add(model);
                                                        out = true;
                                                    }
                                                }

                                                // out is true as soon as one issue is kept, so the
                                                // empty-state text appears only when nothing
                                                // remains.
                                                if (!out){
                                                    noContent_textview.setVisibility(View.VISIBLE);
                                                }
                                                else {
                                                    noContent_textview.setVisibility(View.GONE);
                                                }

                                                if (adapter !=null){
                                                    // Unlike the load callback, no notifyDataSetChanged
                                                    // call follows here, so any redraw depends on
                                                    // setList.
                                                    adapter.setList(newList);
                                                }


                                                if(progressBar != null && imageView != null){
                                                    progressBar.setVisibility(View.GONE);
                                                    imageView.setVisibility(View.VISIBLE);
                                                }

                                            }
                                        },
                                position,
                                        pref);

                                // execute uses AsyncTask's serial executor, so deletes run one
                                // after another.
                                dbDeletetask.execute();
                            }
                        }
                );

                dialog.setNegativeButton(
                        "Nein",
                        (dialog1, which) -> dialog1.cancel()
                );
                dialog.show();
            }
        }
    }

    /**
     * Static, so it holds no reference to the fragment and reaches it only through the delegate.
     * The database read runs in doInBackground, and the result is delivered on the main thread in
     * onPostExecute.
     */
    private static class DBGettask extends AsyncTask<String, Void, Void> {

        private DBConnect mDB;
        private DBTaskDelegate mDelegate;
        private LinkedList<IssuesModel> mList;

        DBGettask(Context context, DBTaskDelegate delegate) {
            super();
            mDelegate = delegate;
            // Initialises the database with the context it is given, so the task works even if the
            // fragment's onCreate initialisation did not run.
            DBConnect.initialize(context);
            mDB = DBConnect.getInstance();
        }

        @Override
        protected Void doInBackground(String... strings) {
            // The flag passed to GetIssuesWithPages asks for issues together with their pages;
            // allPDFPagesLoad later compares model.pages against the files on disk.
            mList = mDB.GetIssuesWithPages(true);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if(mDelegate != null){
                mDelegate.didGetFromDB(mList);
            }
        }
    }

    /**
     * Deletes one issue in the background: its database rows, its stored page PDFs and images, and
     * its saved reading position. It then calls didDeleteFromDB on the main thread.
     */
    private static class DBDeletetask extends AsyncTask<String, Void, Void> {

        private DBConnect mDB;
        private DBTaskDelegate mDelegate;
        private IssuesModel mModel;
        private SharedPreferences mPref;

        DBDeletetask(DBTaskDelegate delegate, IssuesModel model, SharedPreferences pref) {
            super();
            mDelegate = delegate;
            // Uses the application instance from AppController rather than a passed-in context.
            DBConnect.initialize(AppController.getInstance());
            mDB = DBConnect.getInstance();
            mModel = model;
            mPref = pref;
        }

        @Override
        protected Void doInBackground(String... strings) {

            // The database rows are removed first; the file deletions below do not depend on this
            // call's outcome.
            mDB.deleteByIssueID(mModel.id, false);

            // Page PDFs live under filesDir/pdf/<id>/ and images under filesDir/bilder/<id>/; the
            // same pdf folder is what allPDFPagesLoad counts.
            String pdfPath = AppController.getInstance().getFilesDir() + "/pdf/" + mModel.id + "/";

            File pdfDir = new File(pdfPath);

            File[] pdfFilesList = pdfDir.listFiles();

            String picPath = AppController.getInstance().getFilesDir() + "/bilder/" + mModel.id + "/";

            File picDir = new File(picPath);

            File[] picFilesList = picDir.listFiles();

            // Removes the per-issue lastsite_ and firstbeilage_ keys from the appconfig
            // preferences, each with an asynchronous apply.
            mPref.edit().remove("lastsite_" + mModel.id).apply();
            mPref.edit().remove("firstbeilage_" + mModel.id).apply();


            // a missing folder leaves the other one's files to delete
            if (pdfFilesList != null){
                // Only the files inside each folder are deleted; the folders themselves are left
                // in place.
                for(File file : pdfFilesList) {
                    file.delete();
                }
            }
            if (picFilesList != null){
                for(File file : picFilesList) {
                    file.delete();
                }

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if(mDelegate != null){
                mDelegate.didDeleteFromDB();
            }
        }
    }

    /**
     * Callback pair shared by both tasks: DBGettask calls only didGetFromDB, DBDeletetask calls
     * only didDeleteFromDB, and each caller leaves the other method empty.
     */
    interface DBTaskDelegate{
        void didGetFromDB(LinkedList<IssuesModel> list);
        void didDeleteFromDB();
    }
}
