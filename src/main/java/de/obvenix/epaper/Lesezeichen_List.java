/*
 * Shows the user's bookmarked articles as a four-column grid grouped under section headers,
 * loading the bookmarked sections from the local database when the fragment is created.
 * onCreateView refreshes each element's bookmark flag, and buildItemListView flattens the sections
 * into one adapter list plus a list of header positions. The same build runs again after a
 * bookmark is removed or the configuration changes. Tapping an article checks for an active Play
 * subscription through a fresh billing connection and falls back to the issue's access level, then
 * asks the host activity either to open the article's section or to show the subscription dialog.
 * Tapping the bookmark control toggles it and drops the article from the shared section list once
 * it is no longer saved.
 */
package de.obvenix.epaper;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import de.obvenix.epaper.ArticleView.ArticleClickListener;
import de.obvenix.epaper.ArticleView.DefaultArrayAdapter;
import de.obvenix.epaper.ArticleView.LesezeichenCategorieArrayAdapter;
import de.obvenix.epaper.CostomControls.M31FragmentExt;
import de.obvenix.epaper.Interfaces.OnFragmentInteractionListener;
import de.obvenix.epaper.Models.PageElementModel;
import de.obvenix.epaper.Models.PageNoSectionsModel;
import de.obvenix.epaper.Models.SectionModel;
import de.obvenix.epaper.util.DBConnect;
import de.obvenix.epaper.util.FirebaseOpts;
import de.obvenix.epaper.util.IssueViewAuthorization;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Fragment Lesezeichen_List   A simple {@link M31FragmentExt} subclass.
 * Activities that contain this fragment must implement the
 * {@link OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link Lesezeichen_List#newInstance} factory method to
 * create an instance of this fragment.
 */
public class Lesezeichen_List extends M31FragmentExt implements PurchasesUpdatedListener {
    /**
     * Bundle keys under which newInstance stores its two string parameters.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Integers read from the fragment arguments in onCreate; Bundle.getInt yields 0 when no
     * arguments are set or a key is absent.
     */
    private int mParam1, mParam2;

    /**
     * Host activity callback set in onAttach; it is null when the context is not an Activity, and
     * every use checks it first.
     */
    private OnFragmentInteractionListener mListener;
    private View root = null;

    /**
     * The grid view and the article adapter are fetched or recreated on each buildItemListView
     * call and cleared in onDetach.
     */
    private RecyclerView mRecyclerView = null;
    private DefaultArrayAdapter mAdapter = null;

    private Typeface face;

    /**
     * Bookmarked sections from the database, each holding its bookmarked elements; the grid is
     * built from it, lesezeichenGeloescht shrinks it, and isAccessGranted searches it for the
     * section of a tapped article.
     */
    private LinkedList<SectionModel> lesezeichenListe;

    /**
     * Built in onCreate with this fragment as purchase listener; a new connection is started on
     * each article tap and ended in isAccessGranted.
     */
    private BillingClient mBillingClient;
    private DBConnect mDB;

    /**
     * Empty-state text, shown whenever no bookmarked section is left.
     */
    private TextView keineartikelinlesezeichen;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 mParam1.
     * @param param2 mParam2.
     * @return A new instance of fragment Lesezeichen_List.
     */
    public static Lesezeichen_List newInstance(String param1, String param2) {
        Lesezeichen_List fragment = new Lesezeichen_List();
        Bundle args = new Bundle();

        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);

        fragment.setArguments(args);
        return fragment;
    }

    public Lesezeichen_List() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mParam1 = getArguments().getInt("frag_args_1_string");
            mParam2 = getArguments().getInt("frag_args_2_string");
        }

        // The database singleton must be initialized with the application context before
        // getInstance can return it.
        DBConnect.initialize(getContext().getApplicationContext());
        mDB = DBConnect.getInstance();

        long starttime = System.currentTimeMillis();
        // Sections are loaded before the context checks below, so onCreateView has a list even if
        // those checks end onCreate early; the log reports the load time in milliseconds.
        lesezeichenListe = mDB.getLesezeichenSections();

        Log.d("ddd", "Vor BuildListview Lesezeichen" + (System.currentTimeMillis() - starttime));

        // If the context, application context or assets are missing, the font, the billing client
        // and the opening analytics event are all skipped, and mBillingClient stays null.
        if (getContext() == null) {
            return;
        }

        if (getContext().getApplicationContext() == null) {
            return;
        }
        if (getContext().getApplicationContext().getAssets() == null) {
            return;
        }

        face = Typeface.createFromAsset(getContext().getApplicationContext().getAssets(), "fonts/georgia.ttf");
        // Pending purchases are enabled and purchase updates are routed to onPurchasesUpdated;
        // subscriptions are instead queried on each tap.
        mBillingClient = BillingClient.newBuilder(getContext().getApplicationContext()).enablePendingPurchases().setListener(this).build();

        // Reports that the favourites screen was opened; onDetach sends the matching close event.
        FirebaseOpts.AnalyticsEvent ae = new FirebaseOpts.AnalyticsEvent(0, "SCREEN", "SCREEN_OPEN", "Favoriten", 1, "event_screen");
        FirebaseOpts.sendFirebaseAnalytics(ae, getContext().getApplicationContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        root = inflater.inflate(R.layout.fragment_lesezeichen_list, container, false);

        keineartikelinlesezeichen = root.findViewById(R.id.keineartikelinlesezeichen);

        // An empty section list shows the empty-state text instead of an empty grid.
        if (lesezeichenListe.size() <= 0) {
            keineartikelinlesezeichen.setVisibility(View.VISIBLE);
        } else {
            keineartikelinlesezeichen.setVisibility(View.GONE);
        }

        // Each element's favourite flag is reloaded from the database by its pe_id, so the grid
        // shows the current bookmark state.
        for (SectionModel sm : lesezeichenListe) {
            for (PageElementModel pm : sm.elements) {
                pm.istfavorit = mDB.checkElementIDSavedTOLesezeichen(pm.pe_id);
            }
        }

        buildItemListView();

        return root;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Activity activity = null;

        // For a context that is not an Activity, activity stays null; casting null does not throw,
        // so mListener simply becomes null.
        if (context instanceof Activity){
            activity = (Activity) context;

        }
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            // A host activity that does not implement the interface makes attaching fail with a
            // message naming that activity.
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;

        // Releases the list, views, adapter and billing client; buildItemListView then returns
        // early because root is null.
        lesezeichenListe = null;
        mRecyclerView = null;
        mAdapter = null;
        root = null;
        mBillingClient = null;

        // The close event is sent only while a context is still reachable.
        if (getContext() != null && getContext().getApplicationContext() != null) {
            FirebaseOpts.AnalyticsEvent ae = new FirebaseOpts.AnalyticsEvent(0, "SCREEN", "SCREEN_CLOSE", "Favoriten", 1, "event_screen");
            FirebaseOpts.sendFirebaseAnalytics(ae, getContext().getApplicationContext());
        }
    }

    /**
     * Called after a bookmark is removed. The element is removed from each section whose name
     * matches its section field, and a section left empty is dropped through the iterator so the
     * loop is not disturbed. Then the empty-state text is updated and the grid is rebuilt.
     * Example: removing the only article of a section also removes that section's header.
     */
    public void lesezeichenGeloescht(PageElementModel pem) {
       Iterator<SectionModel> iterator = lesezeichenListe.iterator();

        while (iterator.hasNext()) {
            SectionModel sm = iterator.next();
            if (sm.sectionname.contentEquals(pem.section)) {
                sm.elements.remove(pem);
                if (sm.elements.size() <= 0) {
                    iterator.remove();
                }
            }
        }
        if (lesezeichenListe.size() <= 0) {
            keineartikelinlesezeichen.setVisibility(View.VISIBLE);
        } else {
            keineartikelinlesezeichen.setVisibility(View.GONE);
        }
        buildItemListView();
    }

    /**
     * Rebuilds the grid from lesezeichenListe; it does nothing without an inflated root or a
     * context, so it leaves the view untouched when called before onCreateView or after onDetach.
     */
    private void buildItemListView() {
        if (root == null) {
            return;
        }

        if (getContext() == null) {
            return;
        }

        if (getContext().getApplicationContext() == null) {
            return;
        }

        mRecyclerView = root.findViewById(R.id.favoarticleList);
        mRecyclerView.setHasFixedSize(true);

        // Grid with four spans per row.
        mRecyclerView.setLayoutManager(new GridLayoutManager(getContext().getApplicationContext(), 4));

        final IssueViewAuthorization auth = new IssueViewAuthorization(getContext().getApplicationContext());

        // The first listener handles taps on an article, the second handles taps on its bookmark
        // control.
        mAdapter = new DefaultArrayAdapter(getContext().getApplicationContext(), new ArticleClickListener() {
            @Override
            public void onItemClick(final View v, final int pos) {

                if (getContext() == null) {
                    return;
                }

                if (getContext().getApplicationContext() == null) {
                    return;
                }

                // Access check for the tapped article; a fresh billing connection is opened on
                // every tap, and its callbacks decide the outcome.
                final IssueViewAuthorization auth = new IssueViewAuthorization(getContext().getApplicationContext());

                // Wir schauen mal ob wir ein Android Abo vorliegen haben ...
                mBillingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult result) {
                        // With billing ready, any subscription in PURCHASED state grants access;
                        // if the subscription query itself fails, neither access call is made and
                        // the tap has no effect.
                        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            Purchase.PurchasesResult purchasesResult_sub = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
                            if (purchasesResult_sub.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                boolean purchased = false;
                                if (purchasesResult_sub.getPurchasesList() != null && purchasesResult_sub.getPurchasesList().size() > 0) {

                                    Iterator<Purchase> it = purchasesResult_sub.getPurchasesList().iterator();

                                    while (it.hasNext()) {
                                        Purchase p = it.next();

                                        Log.d("dd", p.getOriginalJson());

                                        // Pending or other states do not count; the first
                                        // purchased entry ends the search.
                                        if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                            purchased = true;
                                            break;
                                        }
                                    }

                                }

                                if (purchased) {
                                    Lesezeichen_List.this.isAccessGranted(true, pos);
                                } else {
                                    // Kein Abo, Zugriffslevel des Benutzers pruefen
                                    int level = auth.UserMinAccessLevelAuth(mDB.GetIssueByID(mAdapter.getList().get(pos).issueid));
                                    // Without a purchased subscription, the issue's access level
                                    // decides: 1 opens the article, 2 makes neither call, and any
                                    // other value opens the subscription dialog.
                                    if (level == 1) {
                                        Lesezeichen_List.this.isAccessGranted(true, pos);
                                    } else if (level != 2) {
                                        Lesezeichen_List.this.isAccessGranted(false, pos);
                                    }
                                }
                            }
                        } else {
                            // Kein Abo, Zugriffslevel des Benutzers pruefen
                            int level = auth.UserMinAccessLevelAuth(mDB.GetIssueByID(mAdapter.getList().get(pos).issueid));
                            // Same level decision when billing setup does not succeed.
                            if (level == 1) {
                                Lesezeichen_List.this.isAccessGranted(true, pos);
                            } else if (level != 2) {
                                Lesezeichen_List.this.isAccessGranted(false, pos);
                            }
                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        // Same level decision when the billing service disconnects.
                        int level = auth.UserMinAccessLevelAuth(mDB.GetIssueByID(mAdapter.getList().get(pos).issueid));
                        if (level == 1) {
                            Lesezeichen_List.this.isAccessGranted(true, pos);
                        } else if (level != 2) {
                            Lesezeichen_List.this.isAccessGranted(false, pos);
                        }
                    }
                });
            }
        }, new ArticleClickListener() {
            @Override
            public void onItemClick(View v, int pos) {

                // The toggle goes through the adapter, then the database is asked again whether
                // the element at pos is still saved; if it is not, lesezeichenGeloescht removes it
                // from the sections and rebuilds the grid.
                mAdapter.toggleLesezeichen(pos, v);
                List<PageElementModel> newarticleListe = mAdapter.getList();

                // Ist der Eintrag kein Lesezeichen mehr, wird er aus der Liste entfernt
                if (!mDB.checkElementIDSavedTOLesezeichen(newarticleListe.get(pos).pe_id)) {
                    Lesezeichen_List.this.lesezeichenGeloescht(newarticleListe.get(pos));
                }
            }
        }, mRecyclerView, false);


        // Example: sections holding 6 and 2 bookmarks give headers at positions 0 and 4 and an
        // adapter list of 4 + 2 = 6 articles; bookmarks beyond the fourth of a section are not
        // shown.
        List<PageElementModel> articleListe = new ArrayList<PageElementModel>();
        List<LesezeichenCategorieArrayAdapter.Categorie> mCategories = new ArrayList<LesezeichenCategorieArrayAdapter.Categorie>();

        // Pro Rubrik hoechstens 4 Artikel; icounter ist die Startposition der Rubrik
        int icounter = 0;
        for (SectionModel sm : lesezeichenListe) {
            mCategories.add(new LesezeichenCategorieArrayAdapter.Categorie(icounter, sm.sectionname));
            int count = Math.min(sm.elements.size(), 4);
            for (int i = 0; i < count; i++) {
                articleListe.add(sm.elements.get(i));
            }
            icounter += count;
        }

        mAdapter.setList(articleListe);

        LesezeichenCategorieArrayAdapter.Categorie[] mCategoriesArray = new LesezeichenCategorieArrayAdapter.Categorie[mCategories.size()];

        if (getContext() == null) {
            return;
        }

        if (getContext().getApplicationContext() == null) {
            return;
        }

        // The category adapter receives the article adapter and the header start positions and
        // becomes the RecyclerView's adapter in place of mAdapter.
        LesezeichenCategorieArrayAdapter categoryAdapter = new LesezeichenCategorieArrayAdapter(getContext().getApplicationContext(), "", R.layout.sectionheader_layout, R.layout.article_header_layout, R.id.sectiontitle, R.id.datum_textview, mRecyclerView, mAdapter, false, false);
        categoryAdapter.setCategories(mCategories.toArray(mCategoriesArray));
        mRecyclerView.setAdapter(categoryAdapter);
    }

    /**
     * Closes the billing connection once a decision exists, then opens or refuses the article. pos
     * indexes the flattened adapter list, so the article object is looked up in each section, and
     * the pager starts at its index inside that section with page number 1. A denied tap opens the
     * subscription dialog.
     */
    private void isAccessGranted(boolean access, int pos) {
        // Wir haben geschaut => wir brauchen ihn nicht mehr ...
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
        }

        if (access) {
            if (mListener != null) {
                // pos counts the articles of all sections: open the section that holds it, at it
                PageElementModel article = mAdapter.getList().get(pos);
                for (SectionModel section : Lesezeichen_List.this.lesezeichenListe) {
                    if (section.elements.contains(article)) {
                        PageNoSectionsModel psmodel = new PageNoSectionsModel();
                        psmodel.section = section;
                        psmodel.pageno = 1;
                        mListener.runFragment(einzelseite_viewpager.class, section.elements.indexOf(article), 0, psmodel);
                    }
                }
            }
        } else {
            // open Abo Dlg
            if (mListener != null) {
                mListener.openAboDialog(null);
            }
        }
    }

    /**
     * Purchase updates are ignored; access decisions rely only on the query made at each tap.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // After a configuration change, the grid is rebuilt with a fresh adapter from the current
        // section list.
        buildItemListView();
    }
}
