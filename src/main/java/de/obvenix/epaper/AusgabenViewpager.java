/*
 * Shows one newspaper issue as a swipeable pager of page overviews, loading it from the local
 * database or first downloading the complete package. onCreate chooses between a download through
 * BackgroundDownloader and a direct database load, and both paths end in loadIssueFromDB. There a
 * DBLoadtask builds the per-page section list elementsPageNo off the UI thread, after which
 * preparePagerAdapter and setPagerAdapter attach the pager and jump to the last read page stored
 * in the "appconfig" preferences. Pager pages call back through CategorieDelegate to open the page
 * grid, the supplement list, the My-issue section filter or the single-page PDF view. Supplement
 * taps arrive through IssueDelegate and are checked against Play Billing subscriptions and the
 * user's access level before the issue opens or the subscription dialog appears.
 */
package de.obvenix.epaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import br.com.zbra.androidlinq.Linq;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import de.obvenix.epaper.ArrayAdapter.IssueGridArrayAdapter;
import de.obvenix.epaper.ArrayAdapter.IssuePagesGridArrayAdapter;
import de.obvenix.epaper.ArrayAdapter.RubrikenListArrayAdapter;
import de.obvenix.epaper.BackgroundLoadAlarm.BackgroundDownloader;
import de.obvenix.epaper.CostomControls.M31FragmentExt;
import de.obvenix.epaper.Interfaces.AusgabeDownloadDelegate;
import de.obvenix.epaper.Interfaces.CategorieDelegate;
import de.obvenix.epaper.Interfaces.IRubrikenDelegate;
import de.obvenix.epaper.Interfaces.IssueDelegate;
import de.obvenix.epaper.Interfaces.OnFragmentInteractionListener;
import de.obvenix.epaper.Models.IssuePagesModel;
import de.obvenix.epaper.Models.IssuesModel;
import de.obvenix.epaper.Models.PageElementModel;
import de.obvenix.epaper.Models.PageNoSectionsModel;
import de.obvenix.epaper.Models.SectionModel;
import de.obvenix.epaper.util.AppConfig;
import de.obvenix.epaper.util.DBAsyncTasks;
import de.obvenix.epaper.util.DBConnect;
import de.obvenix.epaper.util.FirebaseOpts;
import de.obvenix.epaper.util.IssueViewAuthorization;
import de.obvenix.epaper.util.M31Utils;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;



/**
 * Serves as CategorieDelegate for its own pager pages, IssueDelegate for the supplement list in
 * the popup, and purchase listener of its BillingClient.
 */
public class AusgabenViewpager extends M31FragmentExt implements CategorieDelegate, IssueDelegate, PurchasesUpdatedListener {
    private AppConfig conf;
    private DBConnect mDB;
    private ViewPager viewpager;

    private RelativeLayout loadScreenRelativeLayout;
    private TextView status_textview;
    private ProgressBar progressbar_horizontal;
    private ProgressBar progressbar_circle;
    /**
     * Issue on screen. It starts as the base class's mObject and is replaced by the model from
     * each DBLoadtask, so its elementsPageNo decides the page count and order of the pager.
     */
    IssuesModel mIssue;
    /**
     * Page-grid popup. It is created only when a database load finishes and is rebuilt on every
     * later load.
     */
    private PopupWindow popupWindow;
    private PopupWindow popupWindowBeilagen;
    private PopupWindow popupWindowMyIssue;
    private View popupView;
    private RecyclerView gridviewissuepages;
    RecyclerView recyclerViewIssues;
    private SwipeRefreshLayout swipeContainer;
    ProgressBar loadingimage;
    TextView noContent_textview;

    private int siteindex;

    /**
     * Issue id from the fragment arguments. It drives the download, the lastsite_ preference key
     * and the section lookups, while database loads query mIssue.id.
     */
    private int issueid;
    private int mParam1;
    private int mParam2;
    private AusgabePagerAdapter pagerAdapter;

    private SharedPreferences mPref;

    private RubrikenListArrayAdapter rubrikenAdapter;

    private OnFragmentInteractionListener mListener;
    private IssueGridArrayAdapter prospekteAdapter;
    private BillingClient mBillingClient;


    /**
     * Set in onCreate when no download was started, so onCreateView loads straight from the
     * database.
     */
    private boolean loadFromDB = false;

    /**
     * Kept so onDetach can stop a running download.
     */
    private BackgroundDownloader downloader;
    @Override
    public void refreshIssue(int issueid){
        this.issueid = issueid;
        startDownload();
        if(getActivity() != null)
            FirebaseOpts.sendFirebaseAnalytics(new FirebaseOpts.AnalyticsEvent(issueid, "USER", "FORCE_RELOAD", String.valueOf(issueid), 1, "event_download_modern" ), getActivity());
    }



    @Override
    public void openLegacyIssue(int issueId) {
        // The standardview preference picks the target: 0 returns to the previous screen by
        // popping the back stack, 1 opens the single-page PDF view, and any other value does
        // nothing.
        int standardview = mPref.getInt("standardview", 0);
        switch (standardview){
            case 0:
                if(getActivity() != null && getActivity().getSupportFragmentManager() != null)
                    getActivity().getSupportFragmentManager().popBackStack();
                break;
            case 1:
                if(mListener != null)
                    mListener.runFragment(einzelseite_pdf_ansicht.class, issueId, mIssue.elementsPageNo.get(viewpager.getCurrentItem()).pageno, mIssue);
                break;
        }
    }

    @Override
    public void openProspekte(int issueId) {
        if(getContext() != null && getContext().getApplicationContext() != null) {
            // The pager fades out while the supplement popup is open. The dismiss listener fades
            // it back in, and setFillAfter keeps each end state after the animation.
            Animation ani = AnimationUtils.loadAnimation(getContext().getApplicationContext(), R.anim.fadeout);
            ani.setFillAfter(true);
            viewpager.startAnimation(ani);

            if (mListener != null) {
                View beilagenPopupView = View.inflate(getContext().getApplicationContext(), R.layout.fragment_prospekte, null);

                /**
                 * Erstellt das PopUp für die Beilagen
                 */
                popupWindowBeilagen = new PopupWindow(
                        beilagenPopupView,
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        M31Utils.convertDpToPixels(420, getContext().getApplicationContext())
                );
                popupWindowBeilagen.setBackgroundDrawable(new BitmapDrawable(getResources(), ""));
                popupWindowBeilagen.setOutsideTouchable(true);
                popupWindowBeilagen.setFocusable(true);
                popupWindowBeilagen.update();
                popupWindowBeilagen.setOnDismissListener(() -> {
                    Animation fadein = AnimationUtils.loadAnimation(getContext().getApplicationContext(), R.anim.fadein);
                    fadein.setFillAfter(true);
                    viewpager.startAnimation(fadein);
                });
                popupWindowBeilagen.showAtLocation(viewpager, Gravity.BOTTOM, 0, 0);

                // Views of the freshly inflated popup are stored in fields, because the delete
                // callback in onItemClick reloads the list into these same views.
                recyclerViewIssues = beilagenPopupView.findViewById(R.id.recyclerViewIssues);
                swipeContainer = beilagenPopupView.findViewById(R.id.swipeContainer);
                loadingimage = beilagenPopupView.findViewById(R.id.loadingimage);
                noContent_textview = beilagenPopupView.findViewById(R.id.noContent_textview);
                // Fills the list from the supplements recorded on the current issue.
                loadIssuesForProspekteFromDB(mIssue, loadingimage, noContent_textview, recyclerViewIssues);


                swipeContainer.setOnRefreshListener(() -> {
                    // The pull indicator stops at once and loadIssuesForProspekteFromDB shows its
                    // own spinner. A pull while offline changes nothing.
                    swipeContainer.setRefreshing(false);
                    if(getContext() != null && getContext().getApplicationContext() != null && M31Utils.isOnline(getContext().getApplicationContext())) {
                        // Hidden here and shown again once the database result has been bound.
                        recyclerViewIssues.setVisibility(View.GONE);
                        loadIssuesForProspekteFromDB(mIssue, loadingimage, noContent_textview, recyclerViewIssues);
                    }
                });
            }
        }
    }

    @Override
    public void openPages(int issueId) {
        if(getContext() != null && getContext().getApplicationContext() != null) {
            Animation ani = AnimationUtils.loadAnimation(getContext().getApplicationContext(), R.anim.fadeout);
            ani.setFillAfter(true);
            viewpager.startAnimation(ani);

            // popupWindow exists only after loadIssueFromDB has finished once, so before that only
            // the fade-out runs.
            if(popupWindow != null)
                popupWindow.showAtLocation(viewpager, Gravity.BOTTOM, 0, 0);
        }
    }

    @Override
    public void openMyIssuePopup(int issueId, ImageView v) {
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.my_issue_flyout, null);
        // A new flyout is built on every call, and its adapter is stored in rubrikenAdapter.
        popupWindowMyIssue = new PopupWindow(view, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        popupWindowMyIssue.setBackgroundDrawable(new BitmapDrawable(getResources(), ""));
        if(getContext() != null && getContext().getApplicationContext() != null)
            popupWindowMyIssue.setWidth(M31Utils.convertDpToPixels(350, getContext().getApplicationContext()));
        popupWindowMyIssue.setOutsideTouchable(true);
        popupWindowMyIssue.setFocusable(true);
        popupWindowMyIssue.update();
        // Dismissing reloads the issue, because DBLoadtask applies the myissue switch and the
        // section choices when it rebuilds the page list.
        popupWindowMyIssue.setOnDismissListener(() -> {
            if(getContext() != null && getContext().getApplicationContext() != null) {
                Animation ani = AnimationUtils.loadAnimation(getContext().getApplicationContext(), R.anim.fadein);
                ani.setFillAfter(true);
                viewpager.startAnimation(ani);

                loadIssueFromDB(mIssue.id);
            }
            });

        Switch my_issue_switch = view.findViewById(R.id.my_issue_switch);
        ListView listView = view.findViewById(R.id.myissueslistview);

        if(getContext() != null && getContext().getApplicationContext() != null) {
            // Lists the sections of issueid. The delegate refetches them from the database
            // whenever an entry's status changes, so the list mirrors the stored state.
            rubrikenAdapter = new RubrikenListArrayAdapter(getContext().getApplicationContext(), mDB.getSectionsWithoutPageElements(issueid), new IRubrikenDelegate() {
                @Override
                public void onRubrikenStatusChanged() {
                    rubrikenAdapter.setNewList(mDB.getSectionsWithoutPageElements(issueid));
                    rubrikenAdapter.notifyDataSetChanged();
                }
            });
            if(rubrikenAdapter != null)
                rubrikenAdapter.setListEnabled(mPref.getBoolean("myissue", false));
            my_issue_switch.setChecked(mPref.getBoolean("myissue", false));
            // The switch state is saved under myissue at once and enables or disables the section
            // list. The page list only follows after the popup is dismissed.
            my_issue_switch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                mPref.edit().putBoolean("myissue", isChecked).apply();

                if (!isChecked) {
                    listView.setEnabled(false);
                    my_issue_switch.setAlpha(0.7f);
                    if (rubrikenAdapter != null)
                        rubrikenAdapter.setListEnabled(false);
                } else {
                    listView.setEnabled(true);
                    my_issue_switch.setAlpha(1f);
                    if (rubrikenAdapter != null)
                        rubrikenAdapter.setListEnabled(true);
                }
            });

            listView.setAdapter(rubrikenAdapter);


            Animation ani = AnimationUtils.loadAnimation(getContext().getApplicationContext(), R.anim.fadeout);
            ani.setFillAfter(true);
            viewpager.startAnimation(ani);

            // showAtLocation places the flyout relative to the window of v, at the top start edge
            // and 130 dp down.
            popupWindowMyIssue.showAtLocation(v, Gravity.TOP | Gravity.START, M31Utils.convertDpToPixels(0, getContext().getApplicationContext()), M31Utils.convertDpToPixels(130, getContext().getApplicationContext()));
        }

    }
    /**
     * Ends the billing connection if it is ready. It then opens the issue at page 0 in the
     * single-page PDF view, or asks the host for the subscription dialog. The supplement popup is
     * closed in both cases.
     */
    private void isAccessGranted(boolean result, IssuesModel issuesModel){
        if(mBillingClient != null && mBillingClient.isReady())
            mBillingClient.endConnection();

        if(result == true){
            if(mListener != null)
                mListener.runFragment(einzelseite_pdf_ansicht.class, issuesModel.id, 0, issuesModel);
        }else {
            if (mListener != null)
                mListener.openAboDialog(issuesModel);
        }
        popupWindowBeilagen.dismiss();
    }
    @Override
    public void onItemClick(IssuesModel issuesModel, Integer value, ProgressBar ratl, ImageView btn_download) {
        switch (value){
            case 0:
                if(getContext() != null && getContext().getApplicationContext() != null) {

                    IssueViewAuthorization issueViewAuthorization = new IssueViewAuthorization(getContext().getApplicationContext());


                    // Access check. An active subscription grants access. Without one, or when
                    // billing setup fails or disconnects, the same fallback on the user's minimum
                    // access level runs.
                    mBillingClient.startConnection(new BillingClientStateListener() {
                        @Override
                        public void onBillingSetupFinished(BillingResult billingResult) {
                            if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                                Purchase.PurchasesResult result = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
                                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    boolean subscribed = false;
                                    if (result.getPurchasesList() != null) {
                                        // Any single purchase in PURCHASED state counts, and the
                                        // loop stops at the first one.
                                        for (Purchase purchase : result.getPurchasesList()) {
                                            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                                subscribed = true;
                                                break;
                                            }
                                        }
                                    }
                                    if (subscribed) {
                                        // Ein vorhandenes Abo gibt die Ausgabe frei
                                        Log.d("dd", "subscription purchase found");
                                        isAccessGranted(true, issuesModel);
                                    } else {
                                        // Fallback: level 1 or an issue without paywall opens it,
                                        // and level 2 behind a paywall shows a no-rights dialog.
                                        // Any other level behind a paywall leads to the
                                        // subscription dialog, so level 3 with paywall set ends in
                                        // openAboDialog.
                                        int minAccessLevel = issueViewAuthorization.UserMinAccessLevelAuth(issuesModel);
                                        if(minAccessLevel == 1 || !issuesModel.paywall)
                                            isAccessGranted(true, issuesModel);
                                        else if(minAccessLevel == 2 && issuesModel.paywall){
                                            new AlertDialog.Builder(getActivity())
                                                    .setTitle("Berechtigung")
                                                    .setMessage("Leider besitzen Sie nicht die Rechte, diese Ausgabe zu lesen")
                                                    .setNegativeButton("Ok", (dialog, id) -> dialog.cancel()).show();
                                        }
                                        else if(minAccessLevel != 1 && issuesModel.paywall)
                                            isAccessGranted(false, issuesModel);
                                    }
                                }
                            }else{
                                // Same fallback as above when billing setup does not answer OK.
                                int minAccessLevel = issueViewAuthorization.UserMinAccessLevelAuth(issuesModel);
                                if(minAccessLevel == 1 || !issuesModel.paywall)
                                    isAccessGranted(true, issuesModel);
                                else if(minAccessLevel == 2 && issuesModel.paywall){
                                    new AlertDialog.Builder(getActivity())
                                            .setTitle("Berechtigung")
                                            .setMessage("Leider besitzen Sie nicht die Rechte, diese Ausgabe zu lesen")
                                            .setNegativeButton("Ok", (dialog, id) -> dialog.cancel()).show();
                                }
                                else if(minAccessLevel != 1 && issuesModel.paywall)
                                    isAccessGranted(false, issuesModel);
                            }
                        }
                        @Override
                        public void onBillingServiceDisconnected() {
                            // Same fallback when the billing service drops the connection.
                            int minAccessLevel = issueViewAuthorization.UserMinAccessLevelAuth(issuesModel);
                            if(minAccessLevel == 1 || !issuesModel.paywall)
                                isAccessGranted(true, issuesModel);
                            else if(minAccessLevel == 2 && issuesModel.paywall){
                                new AlertDialog.Builder(getActivity())
                                        .setTitle("Berechtigung")
                                        .setMessage("Leider besitzen Sie nicht die Rechte, diese Ausgabe zu lesen")
                                        .setNegativeButton("Ok", (dialog, id) -> dialog.cancel()).show();
                            }
                            else if(minAccessLevel != 1 && issuesModel.paywall)
                                isAccessGranted(false, issuesModel);
                        }
                    });
                }
                break;
            case 2:
                if(getActivity() != null) {
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setTitle("Löschen").setMessage("Ausgabe wirklich löschen?")
                            .setPositiveButton("Ja", (dialog, which) -> {
                                if(getContext() != null && getContext().getApplicationContext() != null) {
                                    // The row's spinner replaces its download button while the
                                    // delete runs.
                                    if( ratl != null && btn_download != null) {
                                        ratl.setVisibility(View.VISIBLE);
                                        btn_download.setVisibility(View.GONE);
                                    }
                                    new DBAsyncTasks.DBDeletetask(new DBAsyncTasks.DBTaskDelegate() {
                                        @Override
                                        public void didDeleteFromDB() {
                                            // Rebuilds the supplement list after the delete, so
                                            // the row shows the stored state.
                                            AusgabenViewpager.this.loadIssuesForProspekteFromDB(mIssue, loadingimage, noContent_textview, recyclerViewIssues);
                                        }

                                        @Override
                                        public void didSaveToDB() {

                                        }

                                        @Override
                                        public void didGetFromDB(LinkedList<IssuesModel> issuesModels) {

                                        }
                                    }, issuesModel, mPref).execute();
                                }
                            })
                            .setNegativeButton("Nein", (dialog, id) -> dialog.cancel()).show();

                }
                break;

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Argument 1 becomes siteindex and argument 2 the issue id.
            mParam1 = getArguments().getInt("frag_args_1_string");
            mParam2 = getArguments().getInt("frag_args_2_string");
        }

        // The database singleton is initialized before getInstance is used.
        DBConnect.initialize(getContext().getApplicationContext());


        mDB = DBConnect.getInstance();
        conf = new AppConfig();
        // mObject is the object carried by M31FragmentExt. It must be an IssuesModel here, or the
        // cast throws.
        mIssue = (IssuesModel) mObject;
        siteindex = mParam1;
        issueid = mParam2;

        mPref = getContext().getApplicationContext().getSharedPreferences("appconfig", Context.MODE_PRIVATE);

        // The client is built here but only connected when a supplement is opened in onItemClick.
        mBillingClient = BillingClient.newBuilder(getContext().getApplicationContext()).enablePendingPurchases().setListener(this).build();

        // A download starts only when the device is online, the id is positive and its elements
        // are not yet stored. It starts before any view exists, which is why startDownload checks
        // each view for null.
        if(M31Utils.isOnline(getContext().getApplicationContext()) && issueid > 0 && !mDB.isElementsLoad(issueid))
            startDownload();
        else
            loadFromDB = true;

        if(getActivity() != null)
            FirebaseOpts.sendFirebaseAnalytics(new FirebaseOpts.AnalyticsEvent(issueid, "SCREEN", "SCREEN_OPEN", "Ausgabe - Moderne Ansicht", 1, "event_screen"), getActivity());
    }




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_ausgaben_viewpager, container, false);


        viewpager = rootView.findViewById(R.id.viewpager);

        progressbar_horizontal = rootView.findViewById(R.id.progressbar_horizontal);
        progressbar_circle = rootView.findViewById(R.id.progressbar_circle);
        loadScreenRelativeLayout = rootView.findViewById(R.id.loadScreenLinearLayout);
        status_textview = rootView.findViewById(R.id.status_textview);
        // The page-grid layout is inflated once per view and reused by every popupWindow built in
        // loadIssueFromDB.
        popupView = inflater.inflate(R.layout.popuppdfsite_layout, container, false);
        gridviewissuepages = popupView.findViewById(R.id.gridviewissuepages);
        // The load screen stays until a pager is attached and shows progress while a download
        // runs.
        loadScreenRelativeLayout.setVisibility(View.VISIBLE);

        if(getContext() != null && getContext().getApplicationContext() != null) {
            // A saved issue is read from the database only when onCreate chose that path and no
            // adapter is left from an earlier view. Otherwise setPagerAdapter reuses the adapter,
            // and it does nothing while the adapter is still null during a download.
            if (mDB.isIssueSaved(issueid)) {
                viewpager.setVisibility(View.GONE);
                progressbar_horizontal.setVisibility(View.GONE);
                status_textview.setText("Lade Ausgabe vom Gerät!");
                progressbar_circle.setVisibility(View.VISIBLE);
                progressbar_circle.setIndeterminate(true);
                if(loadFromDB && pagerAdapter == null) {
                    loadIssueFromDB(issueid);
                }else{
                    setPagerAdapter();
                }
            } else if (!M31Utils.isOnline(getContext().getApplicationContext())) {
                // Not saved and offline: only the message remains. Not saved and online leaves the
                // screen to a download onCreate may have started.
                status_textview.setText("Sie haben die Ausgabe noch nicht geladen! Zum Laden der Ausgabe brauchen Sie eine aktive Internetverbindung!");
                progressbar_horizontal.setVisibility(View.GONE);
                progressbar_circle.setVisibility(View.GONE);
            }
        }

        return rootView;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnFragmentInteractionListener, and any other host fails
        // here.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        // Stops the download so its callbacks no longer load into this fragment.
        if(downloader != null)
            downloader.stopAll();
        mListener = null;
        pagerAdapter = null;
        // mObject of the base class is cleared too, so a later onCreate has no model to cast.
        mObject = null;
        mIssue = null;
        mDB = null;
        viewpager = null;
        if(getActivity() != null)
            FirebaseOpts.sendFirebaseAnalytics(new FirebaseOpts.AnalyticsEvent(issueid, "SCREEN", "SCREEN_CLOSE", "Ausgabe - Moderne Ansicht", 1, "event_screen"), getActivity());
        super.onDetach();
        System.gc();
    }

    @Override
    public void onDestroy() {
        mListener = null;
        pagerAdapter = null;
        mObject = null;
        mIssue = null;
        viewpager = null;
        mDB = null;
        super.onDestroy();
        System.gc();
    }

    private void loadIssueFromDB(int issueid){
        // Needs mIssue, because the query uses mIssue.id; with mIssue null nothing is loaded.
        if(mIssue != null && getContext() != null && getContext().getApplicationContext() != null) {
            new DBLoadtask(getContext().getApplicationContext(), new DBTaskDelegate() {

                @Override
                public void didLoadIssue(IssuesModel issuesModel) {
                    if(getContext() != null && getContext().getApplicationContext() != null) {
                        // The model just read replaces mIssue before the grid and pager are built
                        // from it.
                        mIssue = issuesModel;

                        // tmp keeps, in pages order, each page whose number appears in
                        // elementsPageNo, so grid position n matches pager item n while each page
                        // number occurs once. For example, pages 1 to 4 with elementsPageNo [1, 3]
                        // give the grid [1, 3], and tapping position 1 shows page 3.
                        LinkedList<IssuePagesModel> tmp = new LinkedList<>();
                        if (mIssue != null && mIssue.pages != null) {
                            for (IssuePagesModel p : mIssue.pages) {
                                for (PageNoSectionsModel el : mIssue.elementsPageNo) {
                                    if (p.pageno == el.pageno) {
                                        tmp.add(p);
                                    }
                                }
                            }


                            IssuePagesGridArrayAdapter adapter = new IssuePagesGridArrayAdapter(getContext().getApplicationContext(), tmp, true, mIssue.id);
                            gridviewissuepages.setAdapter(adapter);
                            // Jumps without animation and closes the grid.
                            adapter.setOnItemClickListener((v, position) -> {
                                viewpager.setCurrentItem(position, false);
                                popupWindow.dismiss();
                            });

                            // One horizontal row of thumbnails.
                            RecyclerView.LayoutManager mLayoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL);
                            gridviewissuepages.setLayoutManager(mLayoutManager);

                            /**
                             * Erstellt das PopUp für die Seiten
                             */
                            popupWindow = new PopupWindow(
                                    popupView,
                                    RelativeLayout.LayoutParams.MATCH_PARENT,
                                    M31Utils.convertDpToPixels(240, getContext().getApplicationContext())
                            );
                            popupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), ""));
                            popupWindow.setOutsideTouchable(true);
                            popupWindow.setFocusable(true);
                            popupWindow.update();
                            popupWindow.setOnDismissListener(() -> {
                                if (getContext() != null && getContext().getApplicationContext() != null) {
                                    Animation fadein = AnimationUtils.loadAnimation(getContext().getApplicationContext(), R.anim.fadein);
                                    fadein.setFillAfter(true);
                                    viewpager.startAnimation(fadein);
                                }
                            });
                        }
                        // The pager is rebuilt after every load, also when the model has no pages.
                        preparePagerAdapter();
                    }
                }
            },mIssue.id, mPref).execute();
        }
    }
    private void preparePagerAdapter(){
        // The pager is made visible first. When the fragment is no longer attached, the method
        // stops before getChildFragmentManager, which needs an attached fragment.
        viewpager.setVisibility(View.VISIBLE);
        if(!isAdded()) return;
        // Each load creates a new adapter bound to the current mIssue.
        pagerAdapter = new AusgabePagerAdapter(getChildFragmentManager(), mIssue, this);
        setPagerAdapter();
        loadScreenRelativeLayout.setVisibility(View.GONE);
    }
    private void setPagerAdapter(){
        // Does nothing until an adapter exists.
        if(viewpager != null && pagerAdapter != null){
            viewpager.setAdapter(pagerAdapter);
            // the listener of an earlier load goes
            viewpager.clearOnPageChangeListeners();
            viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    loadScreenRelativeLayout.setVisibility(View.GONE);
                    // Stores the page number, not the position, under lastsite_ plus issueid, so
                    // the saved page still matches after the My-issue filter changes the
                    // positions.
                    mPref.edit().putInt("lastsite_" + issueid, pagerAdapter.mIssuemodel.elementsPageNo.get(position).pageno).apply();
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
            int counter = 0;
            // Restores the stored page. counter ends at the index of the first entry with that
            // page number, or 0 when none matches: with page numbers [1, 2, 4, 6], lastsite 4
            // gives 2 and lastsite 3 gives 0. Without a stored value the default 1 is used, and a
            // stored value of 0 or less skips the jump.
            int lastsite = mPref.getInt("lastsite_" + issueid, 1);
            if(lastsite > 0){
                boolean gotit = false;
                for (PageNoSectionsModel el : mIssue.elementsPageNo) {
                    if(el.pageno == lastsite) {
                        gotit = true;
                        break;
                    }
                    counter++;
                }
                if(!gotit) counter = 0;

                final int finalCounter = counter;
                // Posted to the current thread's looper, so the jump runs after the new adapter
                // has been laid out.
                Handler mHandler = new Handler();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        viewpager.setCurrentItem(finalCounter, true);
                    }
                });
            }
            viewpager.setVisibility(View.VISIBLE);
            if(loadScreenRelativeLayout != null)
                loadScreenRelativeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Viewpager Adapter
     */
    private class AusgabePagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Model shared by every page fragment. getCount reads its elementsPageNo.
         */
        IssuesModel mIssuemodel;
        CategorieDelegate mCatDelegate;

        AusgabePagerAdapter(FragmentManager manager, IssuesModel issuesModel, CategorieDelegate delegate) {
            super(manager);
            this.mIssuemodel = issuesModel;
            this.mCatDelegate = delegate;
        }

        @Override
        public Fragment getItem(int i) {
            // Each page fragment gets the whole model plus its index, and its callbacks go to
            // mCatDelegate, which is this fragment. FragmentStatePagerAdapter keeps only the saved
            // state of pages out of range.
            uebersicht_aktuelle_ausgabe fragment = new uebersicht_aktuelle_ausgabe();
            fragment.setIssue(mIssuemodel, i);
            fragment.setCatDelegate(mCatDelegate);
            return fragment;
        }

        @Override
        public int getCount() {
            // The count follows the filtered elementsPageNo, not all pages of the issue.
            return mIssuemodel.elementsPageNo.size();
        }
    }

    private void startDownload(){
        // The views are null when this runs from onCreate, so each is checked, and onCreateView
        // shows the load screen itself.
        if(loadScreenRelativeLayout != null)
            loadScreenRelativeLayout.setVisibility(View.VISIBLE);
        if(viewpager != null)
            viewpager.setVisibility(View.GONE);
        if(progressbar_horizontal != null)
            progressbar_horizontal.setVisibility(View.VISIBLE);
        if(getContext() != null && getContext().getApplicationContext() != null) {
            // Fetches the complete package of issueid. View changes from the callbacks are posted
            // through runOnUiThread, and each checks that the activity and views still exist.
            downloader = new BackgroundDownloader(getContext().getApplicationContext(), issueid, AppConfig.PackageType_COMPLETE, new AusgabeDownloadDelegate() {
                @Override
                public void allTaskFinished() {
                    // When all tasks are done, the issue is read from the database, which ends in
                    // a new pager.
                    loadIssueFromDB(issueid);
                }

                @Override
                public void downloadProgressChanged(double progress) {
                    if(getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            if (progressbar_horizontal != null && status_textview != null) {
                                if (progressbar_circle.getVisibility() == View.VISIBLE)
                                    progressbar_circle.setVisibility(View.GONE);

                                // The fraction is cut off, so 57.9 shows as 57.
                                progressbar_horizontal.setProgress((int) progress);
                                status_textview.setText("Ausgabe wird heruntergeladen!");
                            }
                        });
                    }
                }

                @Override
                public void unzipStart() {
                    if(getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            if (status_textview != null) {
                                if (progressbar_circle.getVisibility() == View.GONE)
                                    progressbar_circle.setVisibility(View.VISIBLE);
                                status_textview.setText("Ausgabe wird aufbereitet!");
                            }
                        });
                    }
                }

                @Override
                public void error(Exception ex) {
                    if(getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            if (status_textview != null) {
                                // The error message stays on the load screen and both bars hide. A
                                // new attempt goes through refreshIssue.
                                status_textview.setText("Fehler: " + ex.getMessage());
                                progressbar_circle.setVisibility(View.GONE);
                                progressbar_horizontal.setVisibility(View.GONE);
                            }

                        });
                    }
                    if(getContext() != null && getContext().getApplicationContext() != null)
                        FirebaseOpts.sendFirebaseAnalytics(new FirebaseOpts.AnalyticsError(issueid,"DOWNLOAD","AusgabenViewpager error!", ex,true, 1), getContext().getApplicationContext());
                }

                @Override
                public void startDelete() {
                    if(getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            if (status_textview != null) {
                                if (progressbar_circle.getVisibility() == View.GONE)
                                    progressbar_circle.setVisibility(View.VISIBLE);
                                // A delete step before loading shows the spinner with a
                                // preparation note.
                                status_textview.setText("Laden wird vorbereitet...");
                            }
                        });
                    }
                }

                @Override
                public void endDelete() {

                }
            });
            downloader.holeAusgabenPaket();
        }
    }

    final void loadIssuesForProspekteFromDB(IssuesModel model, ProgressBar loadingimage, TextView noContent_textview, RecyclerView recyclerViewIssues){
        // The spinner stays until the database result is bound.
        loadingimage.setVisibility(View.VISIBLE);
        loadingimage.setIndeterminate(true);
        if(getContext() != null && getContext().getApplicationContext() != null) {
            // Runs on the thread-pool executor, so it does not wait behind other AsyncTasks on the
            // default serial executor.
            new DBGettask(getContext().getApplicationContext(), issuesModels -> {
                if(getContext() != null && getContext().getApplicationContext() != null && getContext().getApplicationContext().getFilesDir() != null) {
                    LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext().getApplicationContext(), LinearLayoutManager.HORIZONTAL, false);
                    recyclerViewIssues.setLayoutManager(mLayoutManager);

                    // This fragment is the IssueDelegate, so taps in the list arrive in
                    // onItemClick.
                    prospekteAdapter = new IssueGridArrayAdapter(getContext().getApplicationContext(), issuesModels, AusgabenViewpager.this, false, true, true, true);
                    recyclerViewIssues.setAdapter(prospekteAdapter);
                    loadingimage.setVisibility(View.GONE);
                    loadingimage.setIndeterminate(false);
                    recyclerViewIssues.setVisibility(View.VISIBLE);
                    // An empty result shows the no-content text beside an empty list.
                    if (issuesModels.size() <= 0)
                        noContent_textview.setVisibility(View.VISIBLE);
                    else
                        noContent_textview.setVisibility(View.GONE);
                }
            }, model).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }




    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        
    }

    interface DBTaskDelegate{
        void didLoadIssue(IssuesModel issuesModel);
    }
    /**
     * Static, so the task holds no hidden reference to the fragment and reaches it only through
     * the delegate.
     */
    private static class DBLoadtask extends AsyncTask<Integer, Void, Void> {
        private DBConnect mDB;
        private DBTaskDelegate mDelegate;
        private IssuesModel mModel;
        private int mIssueid;
        private SharedPreferences mPref;

        DBLoadtask(Context context, DBTaskDelegate delegate, int issueid, SharedPreferences pref){
            mDelegate = delegate;
            DBConnect.initialize(context);
            mDB = DBConnect.getInstance();
            mIssueid = issueid;
            mPref = pref;
        }
        @Override
        protected Void doInBackground(Integer... integers) {
            // Runs on the worker thread. The finished model is handed back in onPostExecute.
            mModel = mDB.GetIssueByIDWithPagesAndSections(mIssueid);

            if(mModel != null) {

                LinkedList<IssuePagesModel> tmpIssuePages = new LinkedList<>();


                // With myissue on, a page is kept once for every active section whose name matches
                // its pageSection, ignoring case, so a page matching two such sections is kept
                // twice. With myissue off, all pages are kept.
                if (mPref != null && mPref.getBoolean("myissue", false)) {
                    LinkedList<SectionModel> sections = mDB.getSectionsWithoutPageElements(mIssueid);
                    for (IssuePagesModel p : mModel.pages) {
                        for (SectionModel s : sections) {
                            if(p.pageSection.equalsIgnoreCase(s.sectionname) && s.active){
                                tmpIssuePages.add(p);
                            }
                        }
                    }
                }
                else if (mModel != null)
                    tmpIssuePages = mModel.pages;


                // Each kept page gets one entry. Every section is scanned with its elements sorted
                // by pagenr, and a copy holding just this page's elements is made. The entry ends
                // with the copy of the last section that has an element on the page, so earlier
                // matches are overwritten.
                LinkedList<PageNoSectionsModel> pageNoSections = new LinkedList<>();
                for(int i = 0; i < tmpIssuePages.size(); i++){
                    PageNoSectionsModel newElement = new PageNoSectionsModel();
                    newElement.pageno = tmpIssuePages.get(i).pageno;
                    for(SectionModel s : mModel.sections) {
                        List<PageElementModel> sortedElements = Linq.stream(s.elements)
                                .orderBy(f -> f.pagenr)
                                .toList();
                        SectionModel sectionModel = new SectionModel();
                        sectionModel.sectionname = s.sectionname;
                        sectionModel.sort = s.sort;
                        sectionModel.active = s.active;
                        sectionModel.elements = new LinkedList<>();
                        for (PageElementModel el : sortedElements) {
                            if (el.pagenr == newElement.pageno) {
                                sectionModel.elements.add(el);
                                newElement.section = sectionModel;
                            }
                        }
                    }
                    pageNoSections.add(newElement);
                }
                // Pages without any element are dropped. Pages 1, 2, 3 with section A on pages 1
                // and 3 and section B on page 3 give page 1 with A and page 3 with B, and page 2
                // drops out.
                LinkedList<PageNoSectionsModel> pageNoSectionsWithElements = new LinkedList<>();
                for(PageNoSectionsModel el : pageNoSections){
                    if(el.section != null)
                        pageNoSectionsWithElements.add(el);
                }
                mModel.elementsPageNo = pageNoSectionsWithElements;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the UI thread and passes the model, which stays null when the issue was not
            // found.
            if(mDelegate != null)
                mDelegate.didLoadIssue(mModel);
        }
    }

    interface DBGetTaskDelegate{
        void didGetFromDB(LinkedList<IssuesModel> issuesModels);
    }
    /**
     * Collects the supplements named by an issue, or the result of GetMagazines(-1) when no issue
     * is given.
     */
    private static class DBGettask extends AsyncTask<String, Void, Void> {
        private LinkedList<IssuesModel> mList;
        private DBConnect mDB;
        private DBGetTaskDelegate mDelegate;
        private IssuesModel mIssue;
        DBGettask(Context context, DBGetTaskDelegate delegate, IssuesModel issueModel){
            mDelegate = delegate;
            DBConnect.initialize(context);
            mDB = DBConnect.getInstance();
            mIssue = issueModel;

        }
        @Override
        protected Void doInBackground(String... strings) {
            if(mIssue != null){
                mList = new LinkedList<>();
                try {
                    // beilagen holds a JSON array of objects with an id. When it is null or holds
                    // no entries, parsing is skipped and the list stays empty.
                    if(mIssue.beilagen != null && !mIssue.beilagen.equalsIgnoreCase("[]") && !mIssue.beilagen.equalsIgnoreCase("")) {
                        JSONArray jsonArray = new JSONArray(mIssue.beilagen);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            // Only the first stored magazine per id is taken, and ids with no
                            // stored entry are skipped.
                            LinkedList<IssuesModel> tmpLinkedList = mDB.GetMagazines(jsonObject.getInt("id"));
                            if (tmpLinkedList.size() > 0)
                                mList.add(tmpLinkedList.getFirst());
                        }
                    }
                } catch (JSONException e) {
                    // A parse error keeps the entries collected before it.
                    e.printStackTrace();
                }
            }else{
                mList = mDB.GetMagazines(-1);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Hands the list back on the UI thread.
            if(mDelegate != null)
                mDelegate.didGetFromDB(mList);
        }
    }
}
