/*
 * Shows the grid of issues. onCreate requests the issue JSON, and didfinishFetchingJson parses it
 * and saves it through DBAsyncTasks. Only the list read back from the database feeds
 * IssueGridArrayAdapter, while PictureLoadTask downloads the pictures alongside. If the request
 * fails, didReceiveError fills the grid from the stored issues instead, and a swipe or
 * reloadIssues, reached through AppController.mIssueReloadDelegate, repeats the request. A tap on
 * an issue passes a Play Billing subscription check, IssueViewAuthorization and a server session
 * check before openIssue asks the host activity for a viewer fragment; a delete tap removes the
 * issue from the database and refills the grid. The list field holds the full stored list, and
 * displaymoreitems decides whether the adapter gets all of it or only the first
 * AppConfig.maxIssuesAtStart entries.
 */
package de.obvenix.epaper;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import de.obvenix.epaper.Interfaces.IIssuesReload;
import de.obvenix.epaper.Interfaces.IPictureDownloader;
import de.obvenix.epaper.Interfaces.IssueDelegate;
import de.obvenix.epaper.Interfaces.M31JsonFetchDelegate;
import de.obvenix.epaper.Interfaces.OnFragmentInteractionListener;
import de.obvenix.epaper.Interfaces.VolleyPostResponseDelegate;
import de.obvenix.epaper.Models.IssuePagesModel;
import de.obvenix.epaper.Models.IssuesModel;
import de.obvenix.epaper.util.AppConfig;
import de.obvenix.epaper.util.AppController;
import de.obvenix.epaper.util.DBAsyncTasks;
import de.obvenix.epaper.util.DBConnect;
import de.obvenix.epaper.util.FirebaseOpts;
import de.obvenix.epaper.util.ImageDownloader;
import de.obvenix.epaper.util.IssueViewAuthorization;
import de.obvenix.epaper.util.M31Common;
import de.obvenix.epaper.util.M31JsonFetch;
import de.obvenix.epaper.util.M31Utils;
import de.obvenix.epaper.util.PostRequestWithVolley;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that is itself the delegate it hands to its helpers: IssueDelegate for grid taps,
 * M31JsonFetchDelegate for the issue request, IPictureDownloader for PictureLoadTask,
 * PurchasesUpdatedListener for the BillingClient and IIssuesReload for AppController.
 */
public class uebersicht_ausgaben_gesamt extends M31FragmentExt implements IssueDelegate, M31JsonFetchDelegate, IPictureDownloader, PurchasesUpdatedListener, IIssuesReload {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private int mParam1;
    private int mParam2;


    private RecyclerView recyclerViewIssues;
    private SwipeRefreshLayout swipeContainer;
    private ProgressBar loadingimage;
    private GridLayoutManager gridLayoutManager;
    private AppConfig conf;
    private LinkedList<IssuesModel> newList;
    /**
     * Full issue list as last read from the database; the load-older button and the delete path
     * give the adapter all of it or a leading subset.
     */
    private LinkedList<IssuesModel> list;
    private Button btn_oldissuesload;
    private float offset = 0;
    /**
     * When true the adapter gets every stored issue and the load-older button is hidden; when
     * false only the first AppConfig.maxIssuesAtStart issues show. It is also passed to
     * setConfiguration as disablecolumns.
     */
    boolean displaymoreitems = true;
    IssueGridArrayAdapter adapter;
    /**
     * The "deviceconfig" preferences, which supply the text of the session-limit dialog in
     * isAccessGranted.
     */
    SharedPreferences mPrefDeviceConfig;
    /**
     * Status values in the device-request server reply: isAccessGranted opens the issue on
     * REQUEST_SUCCESS and offers a session transfer on REQUEST_FAILURE.
     */
    int REQUEST_SUCCESS = 257;
    int REQUEST_FAILURE = 4096;
    /**
     * The "appconfig" preferences: openIssue reads "standardview" from them, and the delete task
     * receives them.
     */
    private SharedPreferences pref;

    /**
     * Built in onCreate and again on every issue tap; isAccessGranted ends its connection, and
     * onDetach and onDestroy drop it.
     */
    private BillingClient mBillingClient;
    private DBConnect mDB;

    /**
     * Host activity as set in onAttach; it is null while detached or when the host is not an
     * Activity, and each use checks for null.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Fragments need a public no-argument constructor so the system can recreate them; values
     * arrive through getArguments instead.
     */
    public uebersicht_ausgaben_gesamt() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getInt("frag_args_1_string");
            mParam2 = getArguments().getInt("frag_args_2_string");
        }
        // The database singleton must be initialized before getInstance returns it for the
        // isIssueStructureSaved check in onCreateView.
        DBConnect.initialize(getContext().getApplicationContext());
        mDB = DBConnect.getInstance();
        conf = new AppConfig();
        // The views are only assigned in onCreateView, which runs after onCreate, so loadingimage
        // is normally still null here and the guard skips the call.
        if (loadingimage != null) {
            loadingimage.setVisibility(View.GONE);
        }

        if(getContext() != null && getContext().getApplicationContext() != null) {
            // The issue request starts here, before any view exists; its answer reaches
            // didfinishFetchingJson, which checks recyclerViewIssues for null before using it.
            M31JsonFetch getJsonTask = new M31JsonFetch(getContext().getApplicationContext(), this, M31Common.CONTENT_TYPE_CONTENT);
            // Appending the current time in milliseconds makes every request URL distinct, so no
            // response cached for an earlier identical URL can be reused.
            getJsonTask.getJsonResponse(conf.CompletePath + "getIssuesV3.php?issuename=" + AppConfig.getIssuename(getContext().getApplicationContext())+"&timestamp="+System.currentTimeMillis(), 0);
            this.pref = getContext().getApplicationContext().getSharedPreferences("appconfig", Context.MODE_PRIVATE);
            this.mPrefDeviceConfig = getContext().getApplicationContext().getSharedPreferences("deviceconfig", Context.MODE_PRIVATE);

            // The billing library requires enablePendingPurchases before build; this fragment is
            // the purchases listener, and its onPurchasesUpdated does nothing.
            mBillingClient = BillingClient.newBuilder(getContext().getApplicationContext()).enablePendingPurchases().setListener(this).build();
        }
        // Registers this fragment so other code can trigger reloadIssues; onDetach and onDestroy
        // clear the reference again.
        AppController.mIssueReloadDelegate = this;
        if(getActivity() != null)FirebaseOpts.sendFirebaseAnalytics(new FirebaseOpts.AnalyticsEvent(0, "SCREEN", "SCREEN_OPEN", "Übersicht - Startseite", 1, "event_screen"), getActivity());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_uebersicht_ausgaben_gesamt, container, false);
        recyclerViewIssues = v.findViewById(R.id.recyclerViewIssues);
        // setConfiguration sets the layout manager only on a non-null view, so recyclerViewIssues
        // has to be assigned just before this call.
        this.setConfiguration(getResources().getConfiguration(), displaymoreitems);
        loadingimage = v.findViewById(R.id.loadingimage);
        this.btn_oldissuesload = v.findViewById(R.id.btn_oldissuesload);
        swipeContainer = v.findViewById(R.id.swipeContainer);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner stops at once because loadIssues shows loadingimage instead
                // and hides the grid until the reload finishes.
                swipeContainer.setRefreshing(false);
                loadIssues();
            }
        });

        DisplayMetrics metrics = new DisplayMetrics();
        if(getActivity() != null && M31Utils.isTablet(getActivity().getApplicationContext())) {
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

            TypedArray tv = getActivity().getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
            float abHeight = tv.getDimension(0, 0);
        }

        // With the full list shown, the load-older button has no use, so it is hidden and the grid
        // gets no margins and no top padding.
        if (this.displaymoreitems) {
            this.btn_oldissuesload.setVisibility(View.GONE);
            if(getContext() != null && getContext().getApplicationContext() != null) {
                ((ViewGroup.MarginLayoutParams) recyclerViewIssues.getLayoutParams()).setMargins(0, 0, 0, 0);
                recyclerViewIssues.setPadding(0, M31Utils.convertDpToPixels(0f, getContext().getApplicationContext()), 0, 0);
            }
        } else {
            this.btn_oldissuesload.setVisibility(View.VISIBLE);
        }
        // The progress bar stays visible until a database read or the JSON handling hides it
        // again.
        this.loadingimage.setVisibility(View.VISIBLE);
        this.loadingimage.setIndeterminate(true);
        // adapter is non-null only when this same instance built one for an earlier view, as when
        // the fragment comes back from the back stack with its fields kept; then the grid is
        // refilled from stored data instead of waiting on the request from onCreate.
        if (adapter != null && getContext() != null && getContext().getApplicationContext() != null && getContext().getApplicationContext().getFilesDir() != null) {
            // only the first issue decides whether the structure has to be fetched again
            for (IssuesModel e : list) {
                // If the first issue's structure is not stored yet, the issue JSON is requested
                // again and the grid fills through didfinishFetchingJson; otherwise the stored
                // issues are read below.
                if (!mDB.isIssueStructureSaved(e.id)) {
                    loadingimage.setVisibility(View.VISIBLE);
                    loadingimage.setIndeterminate(true);
                    M31JsonFetch getJsonTask = new M31JsonFetch(getContext().getApplicationContext(), this, M31Common.CONTENT_TYPE_CONTENT);
                    getJsonTask.getJsonResponse(this.conf.CompletePath + "getIssuesV3.php?issuename=" + AppConfig.getIssuename(getContext().getApplicationContext())+"&timestamp="+System.currentTimeMillis(), 0);
                }
                else {
                    // The stored issues go to the existing adapter, which is attached again to the
                    // newly inflated RecyclerView before the progress bar is hidden.
                    DBAsyncTasks.DBGettask dbgTask = new DBAsyncTasks.DBGettask(getContext().getApplicationContext(), new DBAsyncTasks.DBTaskDelegate() {
                        @Override
                        public void didSaveToDB() {

                        }

                        @Override
                        public void didDeleteFromDB() {

                        }

                        @Override
                        public void didGetFromDB(LinkedList<IssuesModel> list) {
                            if (list != null) {
                                uebersicht_ausgaben_gesamt.this.list = list;
                                if (!uebersicht_ausgaben_gesamt.this.displaymoreitems) {
                                    // Example: with a limit of 3 and 10 stored issues, subList(0,
                                    // 3) keeps the first three; with fewer stored issues than the
                                    // limit the adapter keeps its previous list.
                                    if (list.size() >= AppConfig.maxIssuesAtStart) {
                                        List<IssuesModel> res = list.subList(0, AppConfig.maxIssuesAtStart);
                                        LinkedList<IssuesModel> newList = new LinkedList<>();
                                        newList.addAll(res);
                                        if (adapter != null) adapter.setList(newList);
                                    }
                                } else {
                                    if (adapter != null) adapter.setList(list);
                                }
                                if (adapter != null) {
                                    recyclerViewIssues.setAdapter(adapter);
                                    adapter.notifyDataSetChanged();
                                }
                                loadingimage.setVisibility(View.GONE);
                                loadingimage.setIndeterminate(false);
                            }
                        }
                    });
                    dbgTask.execute();
                }
                break;
            }
        }
        // Swaps the adapter to the full stored list and switches to the full-list layout with
        // columns recomputed; it does nothing until both list and adapter exist.
        btn_oldissuesload.setOnClickListener(v1 -> {
            if (this.list != null && adapter != null) {
                if (adapter != null) {
                    adapter.setList(list);
                    adapter.notifyDataSetChanged();
                }
                this.displaymoreitems = true;
                this.setConfiguration(getResources().getConfiguration(), this.displaymoreitems);
                if (this.displaymoreitems) {
                    this.btn_oldissuesload.setVisibility(View.GONE);
                    if(v1.getContext() != null && v1.getContext().getApplicationContext() != null) {
                        ((ViewGroup.MarginLayoutParams) recyclerViewIssues.getLayoutParams()).setMargins(0, 0, 0, 0);
                        recyclerViewIssues.setPadding(0, M31Utils.convertDpToPixels(0f, v1.getContext().getApplicationContext()), 0, 0);
                    }
                } else {
                    this.btn_oldissuesload.setVisibility(View.VISIBLE);
                    if(v1.getContext() != null && getContext().getApplicationContext() != null) {
                        ((ViewGroup.MarginLayoutParams) recyclerViewIssues.getLayoutParams()).setMargins(0, 0, 0, M31Utils.convertDpToPixels(0f, v1.getContext().getApplicationContext()));
                    }
                }
            }
        });
        return v;
    }

    /**
     * Repeats the issue request only while the device is online; offline, a swipe or reloadIssues
     * leaves the current grid as it is. The grid stays hidden until the database read after the
     * save makes it visible again.
     */
    private void loadIssues() {
        if(getContext() != null && getContext().getApplicationContext() != null && M31Utils.isOnline(getContext().getApplicationContext())) {
            this.recyclerViewIssues.setVisibility(View.GONE);
            this.loadingimage.setVisibility(View.VISIBLE);
            this.loadingimage.setIndeterminate(true);
            M31JsonFetch getJsonTask = new M31JsonFetch(getContext().getApplicationContext(), this, M31Common.CONTENT_TYPE_CONTENT);
            getJsonTask.getJsonResponse(conf.CompletePath + "getIssuesV3.php?issuename=" + AppConfig.getIssuename(getContext().getApplicationContext())+"&timestamp="+System.currentTimeMillis(), 0);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A context that is not an Activity leaves activity null, and casting null succeeds, so
        // mListener becomes null without an exception; an Activity without
        // OnFragmentInteractionListener raises a ClassCastException naming it.
        Activity activity = null;
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Drops views, adapter, listener and billing client and unregisters the reload delegate, so
     * callbacks that arrive later see nulls; onDestroy repeats these steps, and the null check on
     * the button lets that second pass skip it.
     */
    @Override
    public void onDetach() {
        recyclerViewIssues = null;
        adapter = null;
        mListener = null;
        mBillingClient = null;
        AppController.mIssueReloadDelegate = null;
        if(btn_oldissuesload != null) {
            btn_oldissuesload.setOnClickListener(null);
            btn_oldissuesload = null;
        }
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        recyclerViewIssues = null;
        adapter = null;
        mListener = null;
        mBillingClient = null;
        AppController.mIssueReloadDelegate = null;
        if(btn_oldissuesload != null) {
            btn_oldissuesload.setOnClickListener(null);
            btn_oldissuesload = null;
        }
        super.onDestroy();
    }

    /**
     * typ 0 opens an issue in its reader, typ 1 opens it as Prospekte and typ 2 asks to delete it;
     * the first two share the access check below, and any other typ does nothing.
     */
    @Override
    public void onItemClick(final IssuesModel position, Integer typ, final ProgressBar bar, final ImageView view) {
        if(getContext() == null || getContext().getApplicationContext() == null) return;
        if (typ == 0 || typ == 1) {
            IssueViewAuthorization auth = new IssueViewAuthorization(getContext().getApplicationContext());
            // A fresh BillingClient per tap; access is decided in its connection callback, so the
            // issue opens asynchronously some time after the tap.
            mBillingClient = BillingClient.newBuilder(getContext().getApplicationContext()).enablePendingPurchases().setListener(this).build();
            if(mBillingClient != null) {
                mBillingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // Any active purchase of type "subs" grants access at once, whatever
                            // IssueViewAuthorization would say; the loop with break just calls
                            // isAccessGranted once for a non-empty list.
                            Purchase.PurchasesResult purchasesObj = mBillingClient.queryPurchases("subs");
                            int responseCode = purchasesObj.getResponseCode();
                            if(responseCode == BillingClient.BillingResponseCode.OK) {
                                if(purchasesObj.getPurchasesList() != null && purchasesObj.getPurchasesList().size() > 0) {
                                    for(Purchase purchase : purchasesObj.getPurchasesList()) {
                                        Log.d("dd", "active subscription found");
                                        isAccessGranted(true, position, typ);
                                        break;
                                    }
                                } else {
                                    // Without a subscription, result 1 from UserMinAccessLevelAuth
                                    // or an issue without paywall grants access; result 2 on a
                                    // paywalled issue shows a no-permission dialog; any other
                                    // result on a paywalled issue leads to the subscription offer.
                                    // Example: paywall true and result 0 calls
                                    // isAccessGranted(false).
                                    int authorized = auth.UserMinAccessLevelAuth(position);
                                    if(authorized != 1 && position.paywall) {
                                        if(authorized == 2) {
                                            new AlertDialog.Builder(getActivity())
                                                    .setTitle("Berechtigung")
                                                    .setMessage("Leider besitzen Sie nicht die Rechte, diese Ausgabe zu lesen")
                                                    .setNegativeButton("Ok", (dialog, which) -> {dialog.cancel();})
                                                    .show();
                                        } else {
                                            isAccessGranted(false, position, typ);
                                        }
                                    } else {
                                        isAccessGranted(true, position, typ);
                                    }
                                }
                            }
                        } else {
                            // Billing setup did not succeed, so the same authorization rules
                            // decide without any subscription check.
                            int authorized = auth.UserMinAccessLevelAuth(position);
                            if(authorized != 1 && position.paywall) {
                                if(authorized == 2) {
                                    new AlertDialog.Builder(getActivity())
                                            .setTitle("Berechtigung")
                                            .setMessage("Leider besitzen Sie nicht die Rechte, diese Ausgabe zu lesen")
                                            .setNegativeButton("Ok", (dialog, which) -> {dialog.cancel();})
                                            .show();
                                } else {
                                    isAccessGranted(false, position, typ);
                                }
                            } else {
                                isAccessGranted(true, position, typ);
                            }

                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        // A lost billing connection falls back to the same authorization rules as
                        // a user without subscription.
                        int authorized = auth.UserMinAccessLevelAuth(position);
                        if(authorized != 1 && position.paywall) {
                            if(authorized == 2) {
                                new AlertDialog.Builder(getActivity())
                                        .setTitle("Berechtigung")
                                        .setMessage("Leider besitzen Sie nicht die Rechte, diese Ausgabe zu lesen")
                                        .setNegativeButton("Ok", (dialog, which) -> {dialog.cancel();})
                                        .show();
                            } else {
                                isAccessGranted(false, position, typ);
                            }
                        } else {
                            isAccessGranted(true, position, typ);
                        }
                    }
                });
            }
        }
        else if (typ == 2) {
            if(getActivity() != null) {
                // The delete runs only after the user confirms with "Ja"; "Nein" just closes the
                // dialog.
                new AlertDialog.Builder(getActivity())
                        .setTitle("Löschen")
                        .setMessage("Ausgabe wirklich löschen?")
                        .setPositiveButton("Ja", (dialog, which) -> {
                            if(getContext() == null || getContext().getApplicationContext() == null) return;
                            // The item's progress bar replaces its image while the delete and the
                            // following database read run.
                            if (bar != null && view != null) {
                                bar.setVisibility(View.VISIBLE);
                                view.setVisibility(View.GONE);
                            }

                            // After DBDeletetask removes the issue, the list is read back from the
                            // database and handed to the adapter, so the grid shows what is still
                            // stored before the item's image returns.
                            DBAsyncTasks.DBDeletetask deltask = new DBAsyncTasks.DBDeletetask(new DBAsyncTasks.DBTaskDelegate() {
                                @Override
                                public void didSaveToDB() {

                                }

                                @Override
                                public void didGetFromDB(LinkedList<IssuesModel> list) {

                                }

                                @Override
                                public void didDeleteFromDB() {
                                        if(getContext() == null || getContext().getApplicationContext() == null) return;
                                        DBAsyncTasks.DBGettask dbgTask = new DBAsyncTasks.DBGettask(getContext().getApplicationContext(), new DBAsyncTasks.DBTaskDelegate() {
                                            @Override
                                            public void didSaveToDB() {

                                            }

                                            @Override
                                            public void didDeleteFromDB() {

                                            }

                                            @Override
                                            public void didGetFromDB(LinkedList<IssuesModel> list) {
                                                // When only the start subset is shown, the first
                                                // AppConfig.maxIssuesAtStart stored issues are
                                                // copied into a new list for the adapter.
                                                if (!uebersicht_ausgaben_gesamt.this.displaymoreitems) {
                                                    List<IssuesModel> res;
                                                    res = list.subList(0, AppConfig.maxIssuesAtStart);
                                                    LinkedList<IssuesModel> newList = new LinkedList<IssuesModel>();
                                                    newList.addAll(res);
                                                    if (adapter != null) adapter.setList(newList);
                                                } else {
                                                    if (adapter != null) adapter.setList(list);
                                                }
                                                if (adapter != null) adapter.notifyDataSetChanged();
                                                if (bar != null && view != null) {
                                                    bar.setVisibility(View.GONE);
                                                    view.setVisibility(View.VISIBLE);
                                                }
                                            }
                                        });
                                        dbgTask.execute();
                                    }
                            }, position, pref);
                            deltask.execute();
                        })
                        .setNegativeButton("Nein", (dialog, which) -> {dialog.cancel();})
                        .show();
            }
        }
    }



    private void isAccessGranted(boolean granted, final IssuesModel model, final int typ) {
        // Ends the billing connection opened by onItemClick once it is ready, since the
        // subscription decision is already made at this point.
        if (this.mBillingClient != null && this.mBillingClient.isReady()) {
            this.mBillingClient.endConnection();
        }
        if(granted) {
            HashMap<String, String> params = new HashMap<>();
            params.put("methodName", "epubValid");
            params.put("namespace", "m31\\API\\EvivaMethods");

            // Only a logged-in user, one with a user model in AppController, is checked with the
            // server; without one the issue opens directly.
            if(AppController.getInstance().getUserdatamodel() !=  null) {
                UserModel u = AppController.getInstance().getUserdatamodel();
                String androidId = Settings.Secure.getString(AppController.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
                // The request carries method name, namespace and a JSON args string with login,
                // session, client ID 1 and the device's ANDROID_ID.
                params.put("args", "{\"username\": \"" + u.login + "\",\"sessionID\": \"" + u.session + "\",\"clientID\": 1, \"deviceID\": \"" + androidId + "\"}");

                PostRequestWithVolley prw = new PostRequestWithVolley(AppConfig.getDeviceRequestURL(), getContext().getApplicationContext(), params, new VolleyPostResponseDelegate() {
                    @Override
                    public void onSuccess(String obj) {
                        try {
                            // The reply must hold a "response" object with an integer status;
                            // REQUEST_SUCCESS opens the issue, REQUEST_FAILURE offers a session
                            // transfer, and any other status leaves the issue closed.
                            JSONObject response = new JSONObject(obj).getJSONObject("response");
                            int status = response.getInt("status");
                            if (status == REQUEST_SUCCESS) {
                                openIssue(model, typ);
                            } else if (status == REQUEST_FAILURE) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle("Maximale Sitzungen");

                                // The dialog text comes from the deviceconfig key
                                // "mCallbackTextNoFreeSession", with the built-in German text as
                                // default; the dialog cannot be cancelled, so the user has to
                                // choose a button.
                                builder.setMessage(mPrefDeviceConfig.getString("mCallbackTextNoFreeSession", "Die maximale Anzahl an gleichzeitigen Sitzungen wurde erreicht. Um Fortzufahren, müssen Sie die App auf einem anderen Gerät schließen. Oder Sie können die Sitzung auf dieses Gerät übernehmen."));

                                builder.setCancelable(false);
                                builder.setNegativeButton("Nein", (dialog, which) -> {
                                    dialog.dismiss();
                                });

                                // Taking over the session posts evivaSessionTransfer with login,
                                // session and client ID 1 but no device ID, then closes the dialog
                                // without waiting for the reply.
                                builder.setPositiveButton("Sitzung übernehmen", (dialog, which) -> {
                                    HashMap<String, String> params1 = new HashMap<String, String>();
                                    params1.put("methodName", "evivaSessionTransfer");
                                    params1.put("namespace", "m31\\API\\EvivaMethods");

                                    UserModel u1 = AppController.getInstance().getUserdatamodel();
                                    params1.put("args", "{\"username\": \"" + u1.login + "\",\"sessionID\": \"" + u1.session + "\",\"clientID\": 1}");
                                    PostRequestWithVolley prw1 = new PostRequestWithVolley(AppConfig.getDeviceRequestURL(), getContext().getApplicationContext(), params1, new VolleyPostResponseDelegate() {
                                        @Override
                                        public void onSuccess(String obj) {
                                            try {
                                                JSONObject response = new JSONObject(obj).getJSONObject("response");
                                                int status = response.getInt("status");
                                                // Only REQUEST_SUCCESS opens the issue here, while
                                                // any other status leaves it closed; an unparsable
                                                // reply or a failed request below also opens it.
                                                if (status == REQUEST_SUCCESS) {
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
                                    });
                                    prw1.startRequest();
                                    dialog.dismiss();
                                });

                                AlertDialog dialog = builder.create();
                                dialog.show();
                            }

                        } catch (JSONException e) {
                            // A reply that is not the expected JSON, like a failed request in
                            // onFailed, still opens the issue.
                            e.printStackTrace();
                            openIssue(model, typ);
                        }
                    }

                    @Override
                    public void onFailed(VolleyError error) {
                        openIssue(model, typ);
                    }
                });
                prw.startRequest();
            }
            else {
                openIssue(model, typ);
            }
        }
        else {
            // Without access, the issue is handed to the host's openAboDialog.
            if (this.mListener != null) {
                this.mListener.openAboDialog(model);
            }
        }
    }

    final void openIssue(IssuesModel issue, int typ) {
        // Nothing opens without a host listener. For typ 0 the "standardview" preference picks the
        // viewer: 0 runs einzelseite_pdf_ansicht with the issue id as first number, 1 runs
        // AusgabenViewpager with the id as second number, and other values open nothing.
        if (this.mListener != null) {

            if (typ == 0) {
                int standardview = pref.getInt("standardview", 0);
                // An issue with isBeilage 1 always uses view 0, whatever the preference says.
                if (issue.isBeilage == 1) {
                    standardview = 0;
                }
                if (standardview == 0) {
                    this.mListener.runFragment(einzelseite_pdf_ansicht.class, issue.id, 0, issue);
                } else if (standardview == 1) {
                    this.mListener.runFragment(AusgabenViewpager.class, 0, issue.id, issue);
                }
            }
            else if (typ == 1) {
                // typ 1 runs Prospekte with the issue id as first number, without reading the
                // preference.
                this.mListener.runFragment(Prospekte.class, issue.id, 0, issue);
            }
        }
    }

    private void setConfiguration(Configuration configuration, boolean disablecolumns) {
        if(getContext() == null || getContext().getApplicationContext() == null) return;
        // Column count from screen diagonal and orientation: below 6 inches 1; from 6 to under 8
        // inches 3 landscape, 2 portrait; from 8 to 9.6 inches 4 and 2; above 9.6 inches 4 and 3;
        // an undefined orientation gets 1. Example: a 10-inch screen in portrait gets 3.
        int colnumber = 4;
        if (M31Utils.getDisplayInch(getContext().getApplicationContext()) >= 6.0 && M31Utils.getDisplayInch(getContext().getApplicationContext()) < 8) {
             if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                 colnumber = 3;
             } else if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                 colnumber = 2;
             } else {
                 colnumber = 1;
             }
        } else if (M31Utils.getDisplayInch(getContext().getApplicationContext()) >= 8 && M31Utils.getDisplayInch(getContext().getApplicationContext()) <= 9.6) {
            if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                colnumber = 4;
            } else if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                colnumber = 2;
            } else {
                colnumber = 1;
            }
        } else if (M31Utils.getDisplayInch(getContext().getApplicationContext()) > 9.6) {
            if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                colnumber = 4;
            } else if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                colnumber = 3;
            } else {
                colnumber = 1;
            }
        }
        else {
            colnumber = 1;
        }

        // With disablecolumns false on a tablet the count is fixed at 3, whatever the size or
        // orientation; displaymoreitems is passed here, so the start subset uses 3 columns on
        // tablets.
        if (!disablecolumns && M31Utils.isTablet(getContext().getApplicationContext())) {
            colnumber = 3;
        }

        // A new GridLayoutManager is built on every call because its span count is fixed at
        // construction; the early return without a context leaves the previous layout in place.
        gridLayoutManager = new GridLayoutManager(getContext().getApplicationContext(), colnumber);
        if(this.recyclerViewIssues != null)  this.recyclerViewIssues.setLayoutManager(gridLayoutManager);
    }

    @Override
    public boolean didfinishFetchingJson(JSONObject jsonObject, Integer i) {
        try {
            String node1 = "issues";
            String node2 = "pages";
            Log.d("Speedtest", "JSON Download Finish");
            LinkedList<IssuesModel> list = new LinkedList<IssuesModel>();
            // Each entry under "issues" becomes an IssuesModel; id, height, name, width, pages and
            // pubdate are required, while valid, isBeilage, beilagen and paywall fall back to
            // defaults when missing.
            for (int j = 0; j < jsonObject.getJSONArray(node1).length(); j++) {
                IssuesModel b = new IssuesModel();
                JSONObject node = jsonObject.getJSONArray(node1).getJSONObject(j);
                b.id = node.getInt("id");
                b.height = node.getInt("height");
                b.name = node.getString("name");
                b.width = node.getInt("width");
                b.valid = node.optString("valid", "0000-00-00 00:00:00");
                b.isBeilage = node.optInt("isBeilage", 0);
                b.beilagen = node.optString("beilagen", "[]");
                b.paywall = node.optBoolean("paywall", false);

                // only the first page is kept for the overview
                JSONArray arr = node.getJSONArray(node2);
                LinkedList<IssuePagesModel> pages = new LinkedList<IssuePagesModel>();
                IssuePagesModel p = new IssuePagesModel();
                // isNull(0) is also true for an empty pages array, so such an issue gets an empty
                // pages list instead of an exception.
                if (!(arr.isNull(0))) {
                    JSONObject obj = arr.getJSONObject(0);

                    p.pdfFile = obj.getString("pdfFile");
                    p.jpegFile = obj.getString("jpegFile");
                    p.hash = obj.getString("hash");
                    p.height = obj.getInt("height");
                    p.width = obj.getInt("width");
                    p.pageno = obj.getInt("pageno");
                    p.id = obj.getInt("id");
                    p.pageSection = obj.optString("section", "");
                    pages.add(p);
                }
                b.pages = pages;

                b.pubdate = node.getString("pubdate");
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMAN);
                sdf.parse(b.valid);

                list.add(b);
            }
            // Saving and picture loading start only while attached; both go to the thread pool, so
            // the picture download does not wait for the save.
            if(getContext() != null && getContext().getApplicationContext() != null) {
                // The grid is filled from the database read after the save, not from the parsed
                // list, so it shows what is stored.
                DBAsyncTasks.DBSavetask asyncTask = new DBAsyncTasks.DBSavetask(getContext().getApplicationContext(), new DBAsyncTasks.DBTaskDelegate() {
                    @Override
                    public void didSaveToDB() {
                        if(getContext() == null || getContext().getApplicationContext() == null) return;
                        DBAsyncTasks.DBGettask dbg = new DBAsyncTasks.DBGettask(getContext().getApplicationContext(), new DBAsyncTasks.DBTaskDelegate() {
                            @Override
                            public void didSaveToDB() {

                            }

                            @Override
                            public void didDeleteFromDB() {

                            }

                            @Override
                            public void didGetFromDB(LinkedList<IssuesModel> fetchedlist) {
                                uebersicht_ausgaben_gesamt.this.list = fetchedlist;
                                if(getContext() != null && getContext().getApplicationContext() != null && getContext().getApplicationContext().getFilesDir() != null) {
                                    if (!uebersicht_ausgaben_gesamt.this.displaymoreitems) {
                                        // Math.min bounds the subset: with 2 stored issues and a
                                        // limit of 3, subList(0, 2) keeps both.
                                        List<IssuesModel> res = fetchedlist.subList(0, Math.min(AppConfig.maxIssuesAtStart, fetchedlist.size()));
                                        LinkedList<IssuesModel> newList = new LinkedList<IssuesModel>();
                                        newList.addAll(res);
                                        // Every successful request builds a new adapter, which
                                        // replaces any earlier one in the field and on the grid.
                                        adapter = new IssueGridArrayAdapter(getContext().getApplicationContext(), newList, uebersicht_ausgaben_gesamt.this, true, true, false, true);
                                    } else {
                                        adapter = new IssueGridArrayAdapter(getContext().getApplicationContext(), fetchedlist, uebersicht_ausgaben_gesamt.this, true, true, false, true);
                                    }
                                    if (adapter != null && recyclerViewIssues != null)
                                        recyclerViewIssues.setAdapter(adapter);
                                    loadingimage.setVisibility(View.GONE);
                                    loadingimage.setIndeterminate(false);
                                }
                                // Makes the grid visible again after loadIssues hid it for the
                                // reload.
                                if (recyclerViewIssues != null) recyclerViewIssues.setVisibility(View.VISIBLE);
                            }
                        });
                        dbg.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }

                    @Override
                    public void didDeleteFromDB() {

                    }

                    @Override
                    public void didGetFromDB(LinkedList<IssuesModel> list) {

                    }
                }, list);
                asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                // The picture download uses the freshly parsed list and reports back to this
                // fragment as IPictureDownloader.
                PictureLoadTask picttask = new PictureLoadTask(this, list);
                picttask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } catch (JSONException e) {
            // A JSONException or ParseException in any entry ends parsing before anything is
            // saved, leaving the grid and the progress bar as they were.
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // The method returns false on every path.
        return false;
    }

    @Override
    public void didReceiveError(VolleyError error) {
        // A failed request falls back to the issues already stored, so the grid still fills
        // without a network connection.
        if(getContext() == null || getContext().getApplicationContext() == null) return;
        DBAsyncTasks.DBGettask dbg = new DBAsyncTasks.DBGettask(getContext().getApplicationContext(), new DBAsyncTasks.DBTaskDelegate() {
            @Override
            public void didSaveToDB() {

            }

            @Override
            public void didDeleteFromDB() {

            }

            @Override
            public void didGetFromDB(LinkedList<IssuesModel> fetchedlist) {
                if(getContext() == null || getContext().getApplicationContext() == null || getContext().getApplicationContext().getFilesDir() == null) return;
                uebersicht_ausgaben_gesamt.this.list = fetchedlist;
                // the stored issues: all of them in the full list, else the newest three at most
                List<IssuesModel> res = uebersicht_ausgaben_gesamt.this.displaymoreitems ? fetchedlist : fetchedlist.subList(0, Math.min(AppConfig.maxIssuesAtStart, fetchedlist.size()));
                LinkedList<IssuesModel> newList = new LinkedList<IssuesModel>();
                newList.addAll(res);
                // A new adapter over a copy of the chosen issues replaces the earlier one, and the
                // grid is shown again.
                adapter = new IssueGridArrayAdapter(getContext().getApplicationContext(), newList, uebersicht_ausgaben_gesamt.this, true, true, false, true);
                if (recyclerViewIssues != null) {
                    recyclerViewIssues.setAdapter(adapter);
                    recyclerViewIssues.setVisibility(View.VISIBLE);
                }
                loadingimage.setVisibility(View.GONE);
                loadingimage.setIndeterminate(false);

            }
        });
        dbg.execute();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.setConfiguration(newConfig, this.displaymoreitems);
    }

    @Override
    public void reloadIssues() {
        this.loadIssues();
    }

    private void insertAdInList(LinkedList<IssuesModel> list) {
        IssuesModel ad = new IssuesModel();
        ad.id = -1;
        ad.pubdate = "2100-01-01 00:00:00";

        boolean hasad = false;
        for(IssuesModel item : list) {
            if (item.id == -1) {
                hasad = true;
            }
        }
        if(!hasad) {
            list.addFirst(ad);
            list.addFirst(ad);
        }

    }

    /**
     * Picture download progress and completion need no action in this fragment.
     */
    @Override
    public void DownloadCompleted() {

    }

    @Override
    public void DownloadProgessUpdated(int progress) {

    }

    /**
     * Purchase updates are ignored here; subscriptions are read through queryPurchases on each tap
     * instead.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {

    }

    /**
     * Static nested task, so it reaches the fragment only through mDelegate; doInBackground runs
     * ImageDownloader over the issues on a worker thread, and onPostExecute reports
     * DownloadCompleted on the main thread.
     */
    private static class PictureLoadTask extends AsyncTask<Integer, Integer, Void> {

        private IPictureDownloader mDelegate;
        private LinkedList<IssuesModel> mIssue;

        PictureLoadTask(IPictureDownloader delegate, LinkedList<IssuesModel> issue) {
            this.mDelegate = delegate;
            this.mIssue = issue;
        }

        @Override
        protected Void doInBackground(Integer... integers) {
            // Without an AppController instance nothing downloads, yet onPostExecute still reports
            // completion.
            if(AppController.getInstance() != null) {
                ImageDownloader downloader = new ImageDownloader(this.mIssue, AppController.getInstance(), mDelegate);
                downloader.executeDownload();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if(this.mDelegate != null) {
                this.mDelegate.DownloadCompleted();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }
    }
}
