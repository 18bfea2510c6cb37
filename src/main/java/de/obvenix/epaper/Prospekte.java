/*
 * Shows a grid of issues read from the local database, lets the user open or delete them, and
 * checks access before opening one. onCreateView binds the views, sets the grid columns from
 * screen size and orientation, and starts DBGettask on a background thread; its callback builds a
 * new adapter with this fragment as IssueDelegate, so taps come back to onItemClick. A type-0 tap
 * connects the BillingClient made in onCreate, tests for an active subscription and then the local
 * access level, and isAccessGranted ends that connection and asks the host listener either to show
 * the issue or to open its subscription dialog. A type-2 tap confirms, deletes through
 * DBAsyncTasks and reloads the grid.
 */
package de.obvenix.epaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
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

import de.obvenix.epaper.ArrayAdapter.IssueGridArrayAdapter;
import de.obvenix.epaper.CostomControls.M31FragmentExt;
import de.obvenix.epaper.Interfaces.IssueDelegate;
import de.obvenix.epaper.Interfaces.OnFragmentInteractionListener;
import de.obvenix.epaper.Models.IssuesModel;
import de.obvenix.epaper.util.DBAsyncTasks;
import de.obvenix.epaper.util.DBConnect;
import de.obvenix.epaper.util.IssueViewAuthorization;
import de.obvenix.epaper.util.M31Utils;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Prospekte fragment
 *
 */
public class Prospekte extends M31FragmentExt implements IssueDelegate, PurchasesUpdatedListener {

    /**
     * Pull-to-refresh reloads the grid only when the device is online.
     */
    private SwipeRefreshLayout swipeContainer;
    private RecyclerView recyclerViewIssues;
    /**
     * Indeterminate spinner shown while a DBGettask runs and hidden by its callback.
     */
    private ProgressBar loadingimage;
    private TextView noContent_textview;
    private GridLayoutManager gridLayoutManager;
    /**
     * Replaced by a fresh adapter on every load rather than updated in place.
     */
    private IssueGridArrayAdapter adapter;
    /**
     * Host activity set in onAttach and cleared in onDetach and onDestroy; isAccessGranted checks
     * it for null, so a callback arriving after detach does not navigate.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * When null, DBGettask loads the whole list instead of the entries named in the issue's
     * beilagen.
     */
    IssuesModel issue;

    /**
     * Picks the DB query in DBGettask: 1 uses GetAdditionalMagazines, any other value uses
     * GetMagazines.
     */
    private Integer mParam1 = 0; // getInt's value without arguments
    private Integer mParam2;
    private SharedPreferences mPref;
    /**
     * Built in onCreate, connected only on a type-0 tap, and set to null on detach and destroy.
     */
    private BillingClient mBillingClient;

    public Prospekte() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view =  inflater.inflate(R.layout.fragment_prospekte, container, false);

        recyclerViewIssues = view.findViewById(R.id.recyclerViewIssues);

        // Must come after recyclerViewIssues is found, because setConfiguration attaches the
        // layout manager only to a non-null RecyclerView.
        setConfiguration(this.getResources().getConfiguration());

        // mObject comes from M31FragmentExt; a null value passes through and selects the full
        // list.
        issue = (IssuesModel) mObject;

        swipeContainer= view.findViewById(R.id.swipeContainer);

        loadingimage=view.findViewById(R.id.loadingimage);
        noContent_textview = view.findViewById(R.id.noContent_textview);

        // Runs only after every view is bound, since the callback touches the adapter target, the
        // spinner and the empty-text view.
        loadIssuesFromDB(issue);

        // Setup refresh listener which triggers new data loading
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner is stopped at once; loadingimage shows progress instead.
                swipeContainer.setRefreshing(false);

                // When offline the swipe does nothing beyond stopping its spinner.
                if(getContext() != null && getContext().getApplicationContext() != null) {
                    if (M31Utils.isOnline(getContext().getApplicationContext())) {
                        // The grid stays hidden until the load callback makes it visible again.
                        recyclerViewIssues.setVisibility(View.GONE);
                        loadIssuesFromDB(issue);
                    }
                }
            }
        });

        return view;
    }

    /**
     * loads all issues from db
     * @param currentIssue currentissue
     */
    final void loadIssuesFromDB(IssuesModel currentIssue){
        loadingimage.setVisibility(View.VISIBLE);
        loadingimage.setIndeterminate(true);

        if(getContext() != null && getContext().getApplicationContext() != null) {
            DBGettask taskGet = new DBGettask(getContext().getApplicationContext(), new DBTaskDelegate() {
                @Override
                public void didGetFromDB(LinkedList<IssuesModel> mMagazinesList) {
                    // The fragment may have been detached while the task ran, so the context is
                    // checked again before any view is touched.
                    if(getContext() != null && getContext().getApplicationContext() != null) {
                        if (getContext().getApplicationContext().getFilesDir() != null) {
                            // Passing this fragment as the IssueDelegate routes grid taps to
                            // onItemClick.
                            adapter = new IssueGridArrayAdapter(getContext().getApplicationContext(), mMagazinesList, Prospekte.this, false, true, false, true);

                            recyclerViewIssues.setAdapter(adapter);

                            loadingimage.setVisibility(View.GONE);
                            loadingimage.setIndeterminate(false);

                            recyclerViewIssues.setVisibility(View.VISIBLE);

                            // An empty list leaves the grid visible but empty and shows the
                            // no-content text; for example, an issue whose beilagen is "[]" ends
                            // here.
                            if(mMagazinesList.size()<=0){
                                noContent_textview.setVisibility(View.VISIBLE);
                            }else{
                                noContent_textview.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            }, currentIssue, mParam1);

            // The pool executor lets this load run alongside other AsyncTasks, unlike plain
            // execute(), which uses the serial executor.
            taskGet.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement OnFragmentInteractionListener, or attaching fails with a
        // RuntimeException.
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
        mBillingClient = null;
        mListener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mBillingClient = null;
        mListener = null;
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // If arguments exist but a key is missing, getInt returns 0, so mParam1 keeps the same
            // default as without arguments.
            mParam1 = getArguments().getInt("frag_args_1_string");
            mParam2 = getArguments().getInt("frag_args_2_string");
        }

        // onCreate runs after onAttach, so getContext() is set here; the client gets this fragment
        // as its purchase listener.
        mBillingClient = BillingClient.newBuilder(getContext().getApplicationContext()).enablePendingPurchases().setListener(this).build();

        // This preferences store is handed to the delete task.
        mPref = getContext().getApplicationContext().getSharedPreferences("appconfig", Context.MODE_PRIVATE);
    }

    /**
     * type0 0 runs the access check and may open the issue, 2 asks to delete it, and any other
     * value does nothing. The comparison unboxes type0, so it must not be null.
     */
    @Override
    public void onItemClick(IssuesModel magazine0, Integer type0, ProgressBar progressBar, ImageView cloudDownIcon) {
        if(type0 == 0){
            // Created before connecting so that all three billing callbacks below can use the same
            // object.
            IssueViewAuthorization auth = new IssueViewAuthorization(getContext().getApplicationContext());

            // Each tap opens a new billing connection; isAccessGranted ends it once a decision is
            // made.
            mBillingClient.startConnection(new BillingClientStateListener(){

                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if(billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK){
                        // Only subscription purchases are queried; any purchased one is enough to
                        // open the issue.
                        Purchase.PurchasesResult queryPreviousPuchased = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);

                        if(queryPreviousPuchased.getResponseCode() == BillingClient.BillingResponseCode.OK){

                            Purchase activePurchase = null;
                            // The first purchase in PURCHASED state is taken; purchases in other
                            // states are skipped.
                            if(queryPreviousPuchased.getPurchasesList() != null){
                                for (Purchase purchase : queryPreviousPuchased.getPurchasesList()) {
                                    if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED){
                                        activePurchase = purchase;
                                        break;
                                    }
                                }
                            }

                            // No active subscription: falls back to the local level. 1, or an
                            // issue without paywall, opens it; 2 shows the Berechtigung dialog;
                            // anything else calls openAboDialog. Example: paywall false with
                            // authInt 2 still opens the issue, because the first test wins.
                            if(activePurchase == null){
                                int authInt = auth.UserMinAccessLevelAuth(magazine0);

                                if(authInt == 1 || !magazine0.paywall) {
                                    isAccessGranted(true, magazine0);
                                }else if(authInt == 2) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setTitle("Berechtigung")
                                            .setMessage("Leider besitzen Sie nicht die Rechte, diese Ausgabe zu lesen")
                                            .setNegativeButton("Ok", (dialog, which) -> dialog.cancel())
                                            .show();
                                }else{
                                    isAccessGranted(false, magazine0);
                                }
                            }else{
                                Log.d("dd", activePurchase.getOriginalJson());
                                // An active subscription opens the issue whatever its paywall flag
                                // or local level.
                                isAccessGranted(true, magazine0);
                            }
                        }
                    }else{
                        // When billing setup is not OK, the same local-level rules decide alone.
                        int authInt = auth.UserMinAccessLevelAuth(magazine0);

                        if(authInt == 1 || !magazine0.paywall) {
                            isAccessGranted(true, magazine0);
                        }else if(authInt == 2) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle("Berechtigung")
                                    .setMessage("Leider besitzen Sie nicht die Rechte, diese Ausgabe zu lesen")
                                    .setNegativeButton("Ok", (dialog, which) -> dialog.cancel())
                                    .show();
                        }else{
                            isAccessGranted(false, magazine0);
                        }
                    }
                }
                @Override
                public void onBillingServiceDisconnected() {
                    // A lost billing connection falls back to the same local-level rules.
                    int authInt = auth.UserMinAccessLevelAuth(magazine0);

                    if(authInt == 1 || !magazine0.paywall) {
                        isAccessGranted(true, magazine0);
                    }else if(authInt == 2) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Berechtigung")
                                .setMessage("Leider besitzen Sie nicht die Rechte, diese Ausgabe zu lesen")
                                .setNegativeButton("Ok", (dialog, which) -> dialog.cancel())
                                .show();
                    }else{
                        isAccessGranted(false, magazine0);
                    }
                }
            });
        }else if(type0 == 2){
            // The confirm dialog needs an activity; without one the tap is ignored.
            if(getActivity() != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Löschen")
                        .setMessage("Ausgabe wirklich löschen?")
                        .setPositiveButton("Ja", (dialog, which)-> {
                            if(getContext() != null && getContext().getApplicationContext() != null) {
                                // While deleting, the cell swaps its cloud icon for its progress
                                // bar, but only when the adapter passed both views.
                                if (progressBar != null && cloudDownIcon != null) {
                                    progressBar.setVisibility(View.VISIBLE);
                                    cloudDownIcon.setVisibility(View.GONE);
                                }

                                // Only didDeleteFromDB is used: it reloads the grid with the same
                                // issue so the deleted entry drops out.
                                DBAsyncTasks.DBDeletetask taskDelete = new DBAsyncTasks.DBDeletetask(new DBAsyncTasks.DBTaskDelegate() {
                                    @Override
                                    public void didSaveToDB() {

                                    }

                                    @Override
                                    public void didDeleteFromDB() {
                                        loadIssuesFromDB(issue);
                                    }

                                    @Override
                                    public void didGetFromDB(LinkedList<IssuesModel> mMagazinesList) {

                                    }
                                }, magazine0, mPref);
                                // Plain execute() queues this on AsyncTask's serial executor.
                                taskDelete.execute();
                            }
                        })
                        .setNegativeButton("Nein", (dialog, which) -> {
                            dialog.cancel();
                        })
                        .show();
            }
        }
    }

    /**
     * Ends the billing connection if it is up, then either runs einzelseite_pdf_ansicht with the
     * issue id, 0 and the issue itself, or calls openAboDialog.
     */
    private void isAccessGranted(boolean accessGranted0, IssuesModel magazine0){

        // The null check covers a client cleared by onDetach or onDestroy before the callback
        // arrived.
        if(mBillingClient != null && mBillingClient.isReady()){
            mBillingClient.endConnection();
        }

        if(accessGranted0){
            if (mListener != null) {
                mListener.runFragment(einzelseite_pdf_ansicht.class, magazine0.id, 0, magazine0);
            }
        }else{
            if (mListener != null) {
                mListener.openAboDialog(magazine0);
            }
        }
    }

    /**
     * Columns by diagonal and orientation: below 6 inches 1; 6 to under 8 gives portrait 2,
     * landscape 3; 8 to 9.6 gives portrait 2, landscape 4; above 9.6 gives portrait 3, landscape
     * 4. Any other orientation gets 1. Example: 7 inches in landscape gives 3.
     */
    private void setConfiguration(Configuration newConfig) {
        if(getContext() != null && getContext().getApplicationContext() != null) {
            int spanCount;

            if (M31Utils.getDisplayInch(getContext().getApplicationContext()) >= 6 && M31Utils.getDisplayInch(getContext().getApplicationContext()) < 8) {
                if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    spanCount = 3;
                } else {
                    if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                        spanCount = 2;
                    }else{
                        spanCount = 1;
                    }
                }
            } else if (M31Utils.getDisplayInch(getContext().getApplicationContext()) >= 8 && M31Utils.getDisplayInch(getContext().getApplicationContext()) <= 9.6) {
                if (newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE) {
                    if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                        spanCount = 2;
                    }else{
                        spanCount = 1;
                    }
                }else{
                    spanCount = 4;
                }
            } else if (M31Utils.getDisplayInch(getContext().getApplicationContext()) > 9.6) {
                if (newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE) {
                    if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                        spanCount = 3;
                    }else{
                        spanCount = 1;
                    }
                }else{
                    spanCount = 4;
                }
            } else {
                spanCount = 1;
            }

            // A new manager is made on each call and attached only when the RecyclerView exists.
            gridLayoutManager = new GridLayoutManager(getContext().getApplicationContext(), spanCount);

            if (recyclerViewIssues != null) {
                recyclerViewIssues.setLayoutManager(gridLayoutManager);
            }
        }
    }

    /**
     * Reads the list off the UI thread and hands it to the delegate in onPostExecute on the UI
     * thread. Everything it needs comes through the constructor.
     */
    private static class DBGettask extends AsyncTask<String, Void, Void> {
        private DBConnect mDB;
        private int mParam1;
        private DBTaskDelegate mDelegate;
        private LinkedList<IssuesModel> mList;
        private IssuesModel mIssue;

        DBGettask(Context ctx, DBTaskDelegate delegate, IssuesModel currentIssue, int currentParam1) {
            mDelegate = delegate;
            // The DBConnect singleton is initialized with the context each time before it is
            // fetched.
            DBConnect.initialize(ctx);
            mDB = DBConnect.getInstance();

            mIssue = currentIssue;
            mParam1 = currentParam1;
        }

        @Override
        protected  Void doInBackground(String... params) {
            // With an issue, each element of its beilagen JSON array is looked up by its "id", and
            // only the first match is kept. Ids with no match are skipped: for [{"id":5},{"id":9}]
            // where 9 has no row, the list holds one issue.
            if(mIssue != null){
                mList = new LinkedList<>();

                try {
                    // Null, "" and "[]" skip parsing and leave an empty list, not null.
                    if(mIssue.beilagen != null && !mIssue.beilagen.equalsIgnoreCase("[]") && !mIssue.beilagen.equalsIgnoreCase("")) {
                        JSONArray arrayData = new JSONArray(mIssue.beilagen);

                        for(int i = 0; i < arrayData.length(); i++){
                            JSONObject currentObject = arrayData.getJSONObject(i);
                            LinkedList<IssuesModel> issuesArray;
                            if(mParam1 == 1) {
                                issuesArray = mDB.GetAdditionalMagazines(currentObject.getInt("id"));
                            }else{
                                issuesArray = mDB.GetMagazines(currentObject.getInt("id"));
                            }

                            if(issuesArray.size() > 0){
                                IssuesModel issue = issuesArray.getFirst();
                                mList.add(issue);
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A malformed element stops the loop, but issues added before it stay in the
                    // list.
                    e.printStackTrace();
                }
            }else{
                // Without an issue, -1 is passed in place of a single id.
                if(mParam1 == 1) {
                    mList = mDB.GetAdditionalMagazines(-1);
                }else{
                    mList = mDB.GetMagazines(-1);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // mList is handed over as built; the callback above reads its size.
            if(mDelegate != null) {
                mDelegate.didGetFromDB(mList);
            }
        }
    }

    /**
     * One-method callback for DBGettask, separate from DBAsyncTasks.DBTaskDelegate, which the
     * delete path uses.
     */
    interface DBTaskDelegate{
        void didGetFromDB(LinkedList<IssuesModel> mMagazinesList);
    }
}
