/*
 * Runs the online search screen: the user enters a term and an optional date range, the fragment
 * sends it to the search service through M31JsonFetch, and didfinishFetchingJson turns the JSON
 * answer into the hit list shown in the ListView. Paging works through the pe_id of hits.
 * weiteretreffer_btn asks for the hits after the last one shown and pushes the first one shown
 * onto peid_stack, and zurueck_btn pops that id to ask for the earlier page again. The button
 * flags set before each request tell the response handler which boundary hit to drop and which
 * spinner to stop. Tapping a hit opens a billing connection and checks for a bought subscription
 * or else the user's access level, then asks the host activity to open the hit or to show the
 * login dialog.
 */
package de.obvenix.epaper;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.volley.VolleyError;

import de.obvenix.epaper.ArrayAdapter.SuchergebnisListArrayAdapter;
import de.obvenix.epaper.CostomControls.M31FragmentExt;
import de.obvenix.epaper.Interfaces.M31JsonFetchDelegate;
import de.obvenix.epaper.Interfaces.OnFragmentInteractionListener;
import de.obvenix.epaper.Models.PageElementModel;
import de.obvenix.epaper.util.AppConfig;
import de.obvenix.epaper.util.DBConnect;
import de.obvenix.epaper.util.FirebaseOpts;
import de.obvenix.epaper.util.IssueViewAuthorization;
import de.obvenix.epaper.util.M31JsonFetch;
import de.obvenix.epaper.util.M31Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets search answers as the M31JsonFetch delegate and billing updates as the purchase listener;
 * its fields keep the shown page and the paging state while the fragment object lives, also across
 * re-creation of its view.
 */
public class SuchPage extends M31FragmentExt implements M31JsonFetchDelegate, PurchasesUpdatedListener {
    /**
     * Bundle keys under which newInstance stores its two strings and onCreate reads them back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Hits of the page now shown; replaced as a whole on every answer, and indexed by list
     * position when a row is tapped.
     */
    private LinkedList<PageElementModel> elementlist;
    /**
     * Scratch lists that fuerRouven appends to for the hit being parsed; didfinishFetchingJson
     * creates fresh ones before each hit and hands them to that hit's model.
     */
    private LinkedList<PageElementModel> childelementlistmedia;
    private LinkedList<PageElementModel> childelementlistartikel;

    private String mParam1;
    private String mParam2;

    /**
     * Host activity callback; stays null when the fragment is attached to a non-Activity context,
     * hence the null checks before each use.
     */
    private OnFragmentInteractionListener mListener;

    private SuchergebnisListArrayAdapter adapter;

    private ListView ergebnis_listview;

    private M31JsonFetch jsonFetch;

    private Button zurueck_btn, weiteretreffer_btn, suchen_btn, suchevon_btn, suchebis_btn;
    private TextView anztreffer_text;
    /**
     * Set together before every request to tell didfinishFetchingJson how the answer was asked
     * for: btnsucheblattern picks which spinner and button to restore, and btnsucheweiter makes it
     * drop the first hit instead of the last.
     */
    private boolean btnsucheblattern = false;
    private boolean btnonlysuche = false;
    private boolean btnsucheweiter = false;
    /**
     * First pe_id of each page left through weiteretreffer_btn, newest last; zurueck_btn pops from
     * the end, so it works as a stack of earlier pages.
     */
    private LinkedList<Double> peid_stack = new LinkedList<>();

    private AppConfig conf;
    private DBConnect mDB;

    /**
     * last_pe_id is the hit the next page continues from; first_pe_id is the first hit of the page
     * being left, pushed onto peid_stack.
     */
    private double first_pe_id, last_pe_id;
    // the date range of the last search, kept for its further pages
    private String datumfilter = "";

    /**
     * d1 is kept so the end-date dialog can read the start day still set in its picker.
     */
    private DatePickerDialog d1, d2;

    /**
     * Chosen range ends, each at midnight of the picked day in the default time zone; null means
     * no bound is sent.
     */
    private Date vondate, bisdate;

    /**
     * Display format for the date buttons, day.month.year.
     */
    private SimpleDateFormat sdfnormal = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN);

    private BillingClient mBillingClient;

    /**
     * Day the next picker opens on; both dialogs share it, so each opens on whichever day was
     * picked last, or on today at first.
     */
    private int   mYear, mMonth, mDay;

    /**
     * MOREAVAIL from the last answer; above zero means the server has hits beyond this page.
     */
    private int moreavail = 0;

    private ProgressBar loadingimagesuche, loadingimageweitere, loadingimagezurueck;

    public SuchPage() {
    }

    /**
     * Passes its strings through the arguments Bundle, which the system keeps when it recreates
     * the fragment.
     */
    public static SuchPage newInstance(String param1, String param2) {
        SuchPage fragment = new SuchPage();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        conf = new AppConfig();
        // The database is initialised with the application context before getInstance; the
        // favourite check in didfinishFetchingJson uses this instance.
        DBConnect.initialize(getContext().getApplicationContext());
        mDB = DBConnect.getInstance();
        if (getContext() == null || getContext().getApplicationContext() == null) return;
        // Registers this fragment as delegate, so answers arrive in didfinishFetchingJson and
        // failures in didReceiveError.
        jsonFetch = new M31JsonFetch(getContext().getApplicationContext(), this, 0);
        FirebaseOpts.AnalyticsEvent analyticsEvent = new FirebaseOpts.AnalyticsEvent(0, "SCREEN", "SCREEN_OPEN",
                "Onlinesuche", 1, "event_screen");
        FirebaseOpts.sendFirebaseAnalytics(analyticsEvent, getContext().getApplicationContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_such_page, container, false);
        EditText suchbegriff_edittext = v.findViewById(R.id.suchbegriff_edittext);

        anztreffer_text = v.findViewById(R.id.anztreffer_text);
        ergebnis_listview = v.findViewById(R.id.ergebnis_listview);
        zurueck_btn = v.findViewById(R.id.zurueck_btn);
        weiteretreffer_btn = v.findViewById(R.id.weiteretreffer_btn);

        loadingimagesuche = v.findViewById(R.id.loadingimagesuche);
        loadingimageweitere = v.findViewById(R.id.loadingimageweitere);
        loadingimagezurueck = v.findViewById(R.id.loadingimagezurueck);

        suchen_btn = v.findViewById(R.id.suchen_btn);
        suchevon_btn = v.findViewById(R.id.suchevon_btn);
        suchebis_btn = v.findViewById(R.id.suchebis_btn);

        // Today seeds the pickers on every view creation, so a picked day is not kept for the next
        // picker after that, while vondate and bisdate keep it.
        final Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);

        // A billing client is built per view; onClickItemAuth connects it on each tap and
        // isAccessGranted closes it again.
        mBillingClient = BillingClient.newBuilder(getContext().getApplicationContext()).enablePendingPurchases().setListener(this).build();

        this.suchevon_btn.setOnClickListener(button -> {
            DatePickerDialog.OnDateSetListener listener = (view, year, month, day) -> {
                mYear = year;
                mMonth = month;
                mDay = day;
                // month is zero-based as in Calendar, so it goes straight into GregorianCalendar;
                // the time is midnight of that day.
                GregorianCalendar pickedDate = new GregorianCalendar(mYear, mMonth, mDay);
                vondate = pickedDate.getTime();
                suchevon_btn.setText("Von: " + sdfnormal.format(pickedDate.getTimeInMillis()));

            };
            if (getActivity() == null) return;
            d1 = new DatePickerDialog(getActivity(), listener, mYear, mMonth, mDay);
            d1.show();
        });

        this.suchebis_btn.setOnClickListener(button -> {
            DatePickerDialog.OnDateSetListener listener = (view, year, month, day) -> {
                mYear = year;
                mMonth = month;
                mDay = day;
                GregorianCalendar pickedDate = new GregorianCalendar(mYear, mMonth, mDay);
                bisdate = pickedDate.getTime();
                suchebis_btn.setText("Bis: " + sdfnormal.format(pickedDate.getTimeInMillis()));

            };
            if (getActivity() == null) return;
            d2 = new DatePickerDialog(getActivity(), listener, mYear, mMonth, mDay);
            // Only once the start dialog has been opened: the end picker's earliest day is set to
            // the day in that picker, so the end cannot be picked before it.
            if (d1 != null) {
                Calendar c1 = Calendar.getInstance();
                c1.set(d1.getDatePicker().getYear(), d1.getDatePicker().getMonth(), d1.getDatePicker().getDayOfMonth());
                d2.getDatePicker().setMinDate(c1.getTime().getTime());
            }
            d2.show();
        });

        // Set when the view is recreated while the fragment keeps its fields, for example on
        // return from the back stack: count, date labels, list and click handler are restored from
        // the last answer without a new request.
        if (adapter != null) {
            if (moreavail > 0) {
                anztreffer_text.setText("Anzahl der Treffer: " + elementlist.size() + "+");
                weiteretreffer_btn.setVisibility(View.VISIBLE);
            } else {
                anztreffer_text.setText("Anzahl der Treffer: " + elementlist.size());
            }
            // Checked after the count so an empty list shows Keine Treffer instead of a count of
            // 0.
            if (elementlist.size() < 1) {
                anztreffer_text.setText("Keine Treffer");
            }
            if (bisdate != null)
                suchebis_btn.setText("Bis: " + sdfnormal.format(bisdate.getTime()));
            if (vondate != null)
                suchevon_btn.setText("Von: " + sdfnormal.format(vondate.getTime()));
            ergebnis_listview.setAdapter(adapter);
            ergebnis_listview.setOnItemClickListener((parent, view, position, id) -> onClickItemAuth(position));
        }


        // Starts a new search; all three buttons stay disabled until didfinishFetchingJson or
        // didReceiveError enables them again.
        this.suchen_btn.setOnClickListener(button -> {
            if (getContext() == null || getContext().getApplicationContext() == null) return;
            if (M31Utils.isOnline(getContext().getApplicationContext())) {

                loadingimagesuche.setVisibility(View.VISIBLE);
                loadingimagesuche.setIndeterminate(true);

                zurueck_btn.setEnabled(false);
                weiteretreffer_btn.setEnabled(false);
                suchen_btn.setEnabled(false);

                suchen_btn.setAlpha(.3f);

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.GERMAN);

                // Each bound is appended only when set, in yyyy-MM-dd; with neither, datumfilter
                // is empty and the server gets no range.
                String datumfrom = "";
                String datumbis = "";
                if (vondate != null) {
                    datumfrom = "&dateStart=" + sdf.format(vondate.getTime());
                }
                if (bisdate != null) {
                    datumbis = "&dateEnd=" + sdf.format(bisdate.getTime());
                }
                // Kept in the field so later paging requests reuse this range even if the date
                // buttons are changed afterwards.
                datumfilter = datumfrom + datumbis;
                // The search text is URL-encoded; the text field is read again on each paging
                // request, so editing it between pages changes the term of the next page.
                String link = conf.CompletePath + "SearchForElements.php?searchtext=" + Uri.encode(suchbegriff_edittext.getText().toString()) + "&hash=test&al=" + AppConfig.minaccesslevel + "&issuename=" + AppConfig.getIssuename(getContext().getApplicationContext()) + datumfilter;

                // A first page: nothing is dropped at the front, and the main search spinner is
                // the one stopped on reply.
                btnsucheblattern = false;
                btnonlysuche = true;
                btnsucheweiter = false;

                // Paging controls are hidden for a fresh search; the answer shows
                // weiteretreffer_btn again when MOREAVAIL is above zero.
                weiteretreffer_btn.setVisibility(View.GONE);
                zurueck_btn.setVisibility(View.GONE);

                jsonFetch.getJsonResponse(link, 0);

                FirebaseOpts.AnalyticsEvent analyticsEvent = new FirebaseOpts.AnalyticsEvent(0, "SEARCH", "SEARCH",
                        suchbegriff_edittext.getText().toString(), 1, "event_search");
                FirebaseOpts.sendFirebaseAnalytics(analyticsEvent, getContext().getApplicationContext());
            } else {
                Toast.makeText(getContext().getApplicationContext(), "Sie haben keine Internetverbindung!", Toast.LENGTH_LONG).show();
            }
        });

        this.weiteretreffer_btn.setOnClickListener(button -> {
            if (getContext() == null || getContext().getApplicationContext() == null) return;
            if (M31Utils.isOnline(getContext().getApplicationContext())) {

                loadingimageweitere.setVisibility(View.VISIBLE);
                loadingimageweitere.setIndeterminate(true);

                zurueck_btn.setEnabled(false);
                weiteretreffer_btn.setEnabled(false);
                suchen_btn.setEnabled(false);

                weiteretreffer_btn.setAlpha(.3f);

                // The next page is asked for from the last shown hit; the answer is read as
                // starting with that hit again, and didfinishFetchingJson drops it because
                // btnsucheweiter is set.
                last_pe_id = elementlist.getLast().pe_id;
                String link = conf.CompletePath + "SearchForElements.php?searchtext=" + Uri.encode(suchbegriff_edittext.getText().toString()) + "&hash=test&al=" + AppConfig.minaccesslevel + "&issuename=" + AppConfig.getIssuename(getContext().getApplicationContext()) + datumfilter + "&lastPageElementID=" + last_pe_id;

                btnsucheblattern = true;
                btnonlysuche = false;
                btnsucheweiter = true;

                jsonFetch.getJsonResponse(link, 0);
                // The first hit of the page being left is pushed so zurueck_btn can ask for that
                // page again from its start.
                first_pe_id = elementlist.getFirst().pe_id;
                peid_stack.add(first_pe_id);
                zurueck_btn.setVisibility(View.VISIBLE);
            } else
                Toast.makeText(getContext().getApplicationContext(), "Sie haben keine Internetverbindung!", Toast.LENGTH_LONG).show();
        });

        this.zurueck_btn.setOnClickListener(button -> {
            if (getContext() == null || getContext().getApplicationContext() == null) return;
            if (M31Utils.isOnline(getContext().getApplicationContext())) {

                loadingimagezurueck.setVisibility(View.VISIBLE);
                loadingimagezurueck.setIndeterminate(true);

                zurueck_btn.setEnabled(false);
                weiteretreffer_btn.setEnabled(false);
                suchen_btn.setEnabled(false);

                zurueck_btn.setAlpha(.3f);

                // 0 is sent when the stack is already empty.
                double zurueck_pe_id = 0;

                // Pops the newest entry: after two forward presses the stack holds the first ids
                // of pages 1 and 2, so one press requests page 2 from its first hit, which is kept
                // because btnsucheweiter is false.
                if (peid_stack.size() > 0) {
                    zurueck_pe_id = peid_stack.getLast();
                    peid_stack.removeLast();
                }
                String link = conf.CompletePath + "SearchForElements.php?searchtext=" + Uri.encode(suchbegriff_edittext.getText().toString()) + "&hash=test&al=" + AppConfig.minaccesslevel + "&issuename=" + AppConfig.getIssuename(getContext().getApplicationContext()) + datumfilter + "&lastPageElementID=" + zurueck_pe_id;
                btnsucheblattern = false;
                btnsucheweiter = false;
                // An empty stack means the first page is coming back, so the back button is hidden
                // and the answer is treated as a plain search.
                if (peid_stack.size() <= 0) {
                    btnonlysuche = true;
                } else {
                    btnonlysuche = false;
                }
                if (peid_stack.size() <= 0) {
                    zurueck_btn.setVisibility(View.GONE);
                }
                jsonFetch.getJsonResponse(link, 0);
            } else
                Toast.makeText(getContext().getApplicationContext(), "Sie haben keine Internetverbindung!", Toast.LENGTH_LONG).show();
        });
        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        mBillingClient = null;
        if (getContext() == null || getContext().getApplicationContext() == null) return;
        FirebaseOpts.AnalyticsEvent analyticsEvent = new FirebaseOpts.AnalyticsEvent(0, "SCREEN", "SCREEN_CLOSE",
                "Onlinesuche", 1, "event_screen");
        FirebaseOpts.sendFirebaseAnalytics(analyticsEvent, getContext().getApplicationContext());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mListener = null;
        mBillingClient = null;
    }


    @Override
    public boolean didfinishFetchingJson(JSONObject response, Integer id) {
        if (getContext() == null || getContext().getApplicationContext() == null) return false;
        elementlist = new LinkedList<>();
        try {
            JSONArray array = response.getJSONArray("pageelements");
            moreavail = response.getInt("MOREAVAIL");
            // Hit fields use opt getters, so a missing key gives an empty string, 0 or NaN;
            // childelements is read strictly, and its absence ends the loop with the hits parsed
            // so far, skipping the trim and favourite marking below.
            for (int i = 0; i < array.length(); i++) {
                // Fresh child lists per hit, because fuerRouven appends into these fields.
                childelementlistmedia = new LinkedList<>();
                childelementlistartikel = new LinkedList<>();

                PageElementModel m31PageElementModel = new PageElementModel();
                JSONObject c = array.getJSONObject(i);
                m31PageElementModel.elementimage = c.optString("elementimage");
                m31PageElementModel.pe_id = c.optInt("pe_id");
                m31PageElementModel.mmHeight = c.optDouble("mmHeight");
                m31PageElementModel.mmWidth = c.optDouble("mmWidth");
                m31PageElementModel.mmYBeg = c.optDouble("mmYBeg");
                m31PageElementModel.mmXBeg = c.optDouble("mmXBeg");
                m31PageElementModel.weight = c.optDouble("weight");
                m31PageElementModel.articleID = c.optInt("articleID");

                // Paragraph tags are stripped from titles, each closing tag turning into a space:
                // <p>A</p><p>B</p> becomes "A B ".
                m31PageElementModel.articletitle = c.optString("articletitle").replace("</p>", " ").replace("<p>", "");
                m31PageElementModel.articlesubtitle = c.optString("articlesubtitle").replace("</p>", " ").replace("<p>", "");
                m31PageElementModel.artitleteaser = c.optString("articleteaser");
                m31PageElementModel.articletext = c.optString("articletext");
                m31PageElementModel.rawtext = c.optString("rawtext");

                m31PageElementModel.editionpart = c.optString("editionpart");
                m31PageElementModel.section = c.optString("section");
                m31PageElementModel.editor = c.optString("editor");
                m31PageElementModel.opttext = c.optString("opttext");

                m31PageElementModel.issueid = 0;

                JSONArray childelements = c.getJSONArray("childelements");
                fuerRouven(childelements);

                m31PageElementModel.childElementsArtikel = childelementlistartikel;
                m31PageElementModel.childElementsMedia = childelementlistmedia;

                elementlist.add(m31PageElementModel);
            }
            // "Weitere" answers from the last hit shown on: it comes first. Else the hit after the
            // page comes last, when there is one.
            if (btnsucheweiter) elementlist.removeFirst();
            else if (moreavail > 0) elementlist.removeLast();
            // Each hit's favourite flag comes from whether its articleID is saved as a bookmark in
            // the local database.
            for (PageElementModel item : elementlist) {
                if (mDB.checkElementIDSavedTOLesezeichen(item.articleID))
                    item.istfavorit = true;
                else item.istfavorit = false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The first branch stops only the spinner of weiteretreffer_btn; the else branch covers
        // both search and back requests, since both leave btnsucheblattern false.
        if (btnsucheblattern) {
            loadingimageweitere.setVisibility(View.GONE);
            loadingimageweitere.setIndeterminate(false);

            zurueck_btn.setEnabled(true);
            weiteretreffer_btn.setEnabled(true);
            suchen_btn.setEnabled(true);
            weiteretreffer_btn.setAlpha(1f);
        } else {
            loadingimagesuche.setVisibility(View.GONE);
            loadingimagesuche.setIndeterminate(false);

            zurueck_btn.setEnabled(true);
            weiteretreffer_btn.setEnabled(true);
            suchen_btn.setEnabled(true);

            suchen_btn.setAlpha(1f);

            loadingimagezurueck.setVisibility(View.GONE);
            loadingimagezurueck.setIndeterminate(false);

            zurueck_btn.setEnabled(true);
            weiteretreffer_btn.setEnabled(true);
            suchen_btn.setEnabled(true);

            zurueck_btn.setAlpha(1f);
        }

        // The + marks that the server reported more hits, and weiteretreffer_btn is shown.
        if (moreavail > 0) {
            anztreffer_text.setText("Anzahl der Treffer: " + elementlist.size() + "+");
            weiteretreffer_btn.setVisibility(View.VISIBLE);
        } else {
            anztreffer_text.setText("Anzahl der Treffer: " + elementlist.size());
        }
        if (elementlist.size() < 1) {
            anztreffer_text.setText("Keine Treffer");
        }
        // A new adapter is bound for each answer, and the field keeps it so onCreateView can
        // restore the list.
        adapter = new SuchergebnisListArrayAdapter(getContext().getApplicationContext(), elementlist);
        ergebnis_listview.setAdapter(adapter);

        // Row positions index elementlist in onClickItemAuth.
        ergebnis_listview.setOnItemClickListener((parent, view, position, rowId) -> onClickItemAuth(position));

        return false;
    }


    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {

    }

    /**
     * Closes the billing connection opened by onClickItemAuth, then either opens the hit in an
     * einzelseite fragment or asks the host for the login dialog; nothing happens when the host is
     * gone.
     */
    private void isAccessGranted(boolean rueckgabe, PageElementModel element) {
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
        }

        if (rueckgabe) {
            if (mListener != null) {
                mListener.runFragment(einzelseite.class, 0, 100, element);
            }
        } else {
            if (mListener != null) {
                mListener.openLoginDialog();
            }
        }
    }

    @Override
    public void didReceiveError(VolleyError error) {
        // the search stays usable: the spinners stop and the buttons come back
        if (getContext() == null || getContext().getApplicationContext() == null) return;
        // All spinners and buttons are reset without regard to which request failed.
        for (ProgressBar loading : new ProgressBar[]{loadingimagesuche, loadingimageweitere, loadingimagezurueck}) {
            loading.setVisibility(View.GONE);
            loading.setIndeterminate(false);
        }
        for (Button button : new Button[]{zurueck_btn, weiteretreffer_btn, suchen_btn}) {
            button.setEnabled(true);
            button.setAlpha(1f);
        }
        Toast.makeText(getContext().getApplicationContext(), "Die Suche ist fehlgeschlagen!", Toast.LENGTH_LONG).show();
    }

    /**
     * Walks a child tree depth-first and flattens every node into childelementlistartikel when its
     * articleID is above zero, else into childelementlistmedia; nesting is not kept. Strict
     * getters throw JSONException on a missing key, which ends only the current level of the walk
     * and keeps the nodes added so far.
     */
    private void fuerRouven(JSONArray children) {
        JSONArray childelements = null;
        try {
            for (int i = 0; i < children.length(); i++) {
                PageElementModel m31PageElementModel = new PageElementModel();
                JSONObject c = children.getJSONObject(i);
                m31PageElementModel.elementimage = c.getString("elementimage");
                m31PageElementModel.pe_id = c.getInt("pe_id");
                m31PageElementModel.mmHeight = c.getDouble("mmHeight");
                m31PageElementModel.mmWidth = c.getDouble("mmWidth");
                m31PageElementModel.mmYBeg = c.getDouble("mmYBeg");
                m31PageElementModel.mmXBeg = c.getDouble("mmXBeg");
                m31PageElementModel.articleID = c.getInt("articleID");

                m31PageElementModel.articletitle = c.getString("articletitle").replace("</p>", " ").replace("<p>", "");
                m31PageElementModel.articlesubtitle = c.getString("articlesubtitle").replace("</p>", " ").replace("<p>", "");
                m31PageElementModel.artitleteaser = c.getString("articleteaser");
                m31PageElementModel.articletext = c.getString("articletext");
                m31PageElementModel.rawtext = c.getString("rawtext");

                m31PageElementModel.editionpart = c.getString("editionpart");
                m31PageElementModel.section = c.getString("section");
                m31PageElementModel.editor = c.getString("editor");
                m31PageElementModel.opttext = c.getString("opttext");

                m31PageElementModel.issueid = 0;
                String imagesize = c.getString("elementimagesize");
                // elementimagesize is width x height: "800x600" gives width 800 and height 600;
                // any other shape gives 0 for both. A part that is not a number throws
                // NumberFormatException, which this catch does not take, so it ends the parse in
                // didfinishFetchingJson.
                String[] split = imagesize.split("x");
                if (split.length == 2) {
                    m31PageElementModel.elementimagesizeHeight = Double.parseDouble(split[1]);
                    m31PageElementModel.elementimagesizeWidth = Double.parseDouble(split[0]);
                } else {
                    m31PageElementModel.elementimagesizeHeight = 0.0;
                    m31PageElementModel.elementimagesizeWidth = 0.0;
                }

                if (m31PageElementModel.articleID > 0) {
                    childelementlistartikel.add(m31PageElementModel);
                } else {
                    childelementlistmedia.add(m31PageElementModel);
                }

                // Recurses into this child's own children; the lists are the same fields, so a
                // grandchild lands in the same flat list as its parent.
                childelements = c.getJSONArray("childelements");
                fuerRouven(childelements);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Connects billing on each tap and decides access in the setup callback. A bought subscription
     * grants access; otherwise UserMinAccessLevelAuth decides: 1 opens the hit, 2 does nothing,
     * any other value asks for login. The hit is looked up by position when the callback runs, so
     * it indexes whatever page elementlist holds then.
     */
    private void onClickItemAuth(int position) {
        if (getContext() == null || getContext().getApplicationContext() == null) return;
        IssueViewAuthorization viewAuth = new IssueViewAuthorization(getContext().getApplicationContext());
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready. You can query purchases here.
                    Purchase.PurchasesResult subscription = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
                    // When the subscription query itself is not OK, nothing happens for this tap.
                    if (subscription.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        boolean purchased = false;
                        if (subscription.getPurchasesList() != null) {
                            // One purchase in PURCHASED state is enough; purchases in other states
                            // don't count.
                            for (Purchase purchase : subscription.getPurchasesList()) {
                                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                    Log.d("dd", purchase.getOriginalJson());
                                    purchased = true;
                                    break;
                                }
                            }
                        }
                        if (purchased) {
                            isAccessGranted(true, elementlist.get(position));
                        } else {
                            int accessgranted = viewAuth.UserMinAccessLevelAuth(null);
                            if (accessgranted == 1) {
                                isAccessGranted(true, elementlist.get(position));
                            } else if (accessgranted == 2) {
                            } else {
                                isAccessGranted(false, elementlist.get(position));
                            }
                        }
                    }
                } else {
                    // Billing setup failed: the access level alone decides, with the same three
                    // outcomes.
                    int accessgranted = viewAuth.UserMinAccessLevelAuth(null);
                    if (accessgranted == 1) {
                        isAccessGranted(true, elementlist.get(position));
                    } else if (accessgranted == 2) {
                    } else {
                        isAccessGranted(false, elementlist.get(position));
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Fall back to the access level check without billing
                int accessgranted = viewAuth.UserMinAccessLevelAuth(null);
                if (accessgranted == 1) {
                    isAccessGranted(true, elementlist.get(position));
                } else if (accessgranted == 2) {
                } else {
                    isAccessGranted(false, elementlist.get(position));
                }
            }
        });
    }

}
