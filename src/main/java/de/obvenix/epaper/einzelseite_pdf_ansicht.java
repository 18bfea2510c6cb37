/*
 * Shows one downloaded issue page by page, each page a separate PDF file, in a PDFLayoutView, and
 * opens an article popup when a tap lands inside a stored page element's box. onCreateView either
 * starts a package download, reads the issue from the local database, or reports that the device
 * is offline. Each of these paths ends in setUpFirstPDF, which picks the page list and the start
 * page and calls loadPDF. loadPDF opens a Document and hands it to OpenTask, which swaps a fresh
 * view into m_layout, and at the same time loads that page's elements on another thread. Swipes at
 * a page edge, the page grid, the sidebar flyout and the supplement gallery all move through the
 * same shared fields: pages, siteindex, m_doc and pdf_view.
 */
package de.obvenix.epaper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import br.com.zbra.androidlinq.Linq;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.pdf.Page;
import com.radaee.reader.PDFLayoutView;
import com.radaee.util.RadaeePluginCallback;
import com.radaee.view.ILayoutView;
import com.radaee.view.PDFLayout;
import com.squareup.picasso.Picasso;

import de.obvenix.epaper.ArrayAdapter.IssueGridArrayAdapter;
import de.obvenix.epaper.ArrayAdapter.IssuePagesGridArrayAdapter;
import de.obvenix.epaper.ArrayAdapter.RubrikenListArrayAdapter;
import de.obvenix.epaper.BackgroundLoadAlarm.BackgroundDownloader;
import de.obvenix.epaper.CostomControls.M31FragmentExt;
import de.obvenix.epaper.Interfaces.AusgabeDownloadDelegate;
import de.obvenix.epaper.Interfaces.IRubrikenDelegate;
import de.obvenix.epaper.Interfaces.IssueDelegate;
import de.obvenix.epaper.Interfaces.OnFragmentInteractionListener;
import de.obvenix.epaper.Models.Ads.htmlAdData;
import de.obvenix.epaper.Models.Ads.htmlOpts;
import de.obvenix.epaper.Models.IssuePagesModel;
import de.obvenix.epaper.Models.IssuesModel;
import de.obvenix.epaper.Models.PageElementModel;
import de.obvenix.epaper.Models.PageNoSectionsModel;
import de.obvenix.epaper.Models.SectionModel;
import de.obvenix.epaper.util.AdSingleton;
import de.obvenix.epaper.util.AppConfig;
import de.obvenix.epaper.util.AppController;
import de.obvenix.epaper.util.DBAsyncTasks;
import de.obvenix.epaper.util.DBConnect;
import de.obvenix.epaper.util.FirebaseOpts;
import de.obvenix.epaper.util.IssueViewAuthorization;
import de.obvenix.epaper.util.M31Utils;
import de.obvenix.epaper.util.OnSwipeTouchListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives layout callbacks from every PDFLayoutView it opens, item clicks from the supplement
 * gallery adapter, and purchase updates from the billing client it builds in onCreate.
 */
public class einzelseite_pdf_ansicht extends M31FragmentExt implements ILayoutView.PDFLayoutListener, IssueDelegate, PurchasesUpdatedListener {
    ProgressBar loadingimage;
    /**
     * Pages the user can move through. It holds either every page of issue or, with the "myissue"
     * preference on, only pages whose section is active. siteindex indexes into this list, not
     * into issue.pages.
     */
    private LinkedList<IssuePagesModel> pages;
    private static final String ARG_PARAM1 = "frag_args_1_string";
    private static final String ARG_PARAM2 = "frag_args_2_string";
    RecyclerView recyclerViewIssues;
    TextView noContent_textview;
    private BillingClient mBillingClient;
    /**
     * Issue id from the fragment arguments. onCreate copies it to issueid, and startDownload
     * passes it to BackgroundDownloader.
     */
    private int mParam1;
    /**
     * Page number to open first. Zero, or a missing argument, makes setUpFirstPDF fall back to the
     * last page stored for this issue.
     */
    private int mParam2;
    private OnFragmentInteractionListener mListener;
    /**
     * Gates hit-testing in OnPDFBlankTapped. toggleEinzelartikel sets it, and it starts out true.
     */
    private boolean mInView = true;
    /**
     * The most recent OpenTask. Each successful open replaces it, and onDestroy and onDetach
     * cancel it.
     */
    private OpenTask task;
    private LayoutInflater mInflater;
    /**
     * Static, so every instance of this fragment shares it. OpenTask resets it to NOT_MODIFIED
     * after each open.
     */
    private static int mFileState;
    /**
     * Document of the page on screen. loadPDF replaces it on each page change, onFail closes and
     * clears it, and onResume refills it from the view when it is null.
     */
    private Document m_doc;
    private PDFLayoutView pdf_view;
    /**
     * Counter that gives each opened page its own cache file name in loadPDF. It only ever grows,
     * so file names are never reused within one fragment instance.
     */
    private int m_tmp_index = 0;
    private ProgressBar progressbar_horizontal;
    private ProgressBar progressbar_circle;
    private TextView status_textview;
    private RelativeLayout loadScreenRelativeLayout;
    private BackgroundDownloader downloader;
    private int issueid;
    private ImageView refreshPackage;
    private ImageView myIssue_button;
    private PopupWindow popupWindowMyIssue;

    /**
     * Rebuilt by OnPDFPageDisplayed from the stored page size, the view's document size and two
     * ratios of them. onDraw returns early while it is still null.
     */
    private HashMap<String, Float> canvasHashMap;
    private Paint paint = new Paint();
    private Picasso mPicasso;
    /**
     * Elements of the current page as delivered by LoadElementsTask. It is null when the issue has
     * no elements at all; onDraw and OnPDFBlankTapped check for that case.
     */
    private LinkedList<PageElementModel> elements;

    IssuesModel issue;
    private RelativeLayout m_layout;
    private RelativeLayout toolbox;
    /**
     * One flag shared by the gallery button and the sub-article button of the open popup. It is
     * true while the bottom bar is raised, whichever of the two buttons raised it.
     */
    private boolean bildergalerieoffen = false;
    /**
     * Points at the containers of the newest popup, set by createArticlePopup. loadChildItems adds
     * thumbnails to these fields, so it only works after that call.
     */
    private LinearLayout bildergaleriecontainer;
    private LinearLayout subartikelcontainer;
    private ImageView openPagesimg;
    private ImageView openBeilage;
    private ProgressBar progress_pdf;

    // Für Text to Speech
    private TextToSpeech textToSpeech;

    private RecyclerView gridviewissuepages;
    private OnSwipeTouchListener swipeTouchListener;
    private int pagenoParam;
    private IssueGridArrayAdapter prospekteAdapter;
    private ImageView openmodernview;
    private SwipeRefreshLayout swipeContainer;
    private DBConnect mDB;
    /**
     * Values for mFileState; only NOT_MODIFIED is assigned in this class.
     */
    public static final int NOT_MODIFIED = 0;
    public static final int MODIFIED_NOT_SAVED = 1;
    public static final int MODIFIED_AND_SAVED = 2;
    /**
     * The "appconfig" preferences, holding "myissue", "standardview", "lastsite_<id>" and
     * "firstbeilage_<id>". The field stays null when onCreate had no context, and most readers
     * check for that.
     */
    private SharedPreferences mPref;
    private RubrikenListArrayAdapter rubrikenAdapter;
    private PopupWindow popupWindowBeilagen;

    /**
     * Font delegate that logs the requested base source and returns null, so it names no
     * replacement font file.
     */
    private class MyPDFFontDel implements Document.PDFFontDelegate {
        @Override
        public String GetExtFont(String ps_name, String bsrc, int bsrc_ref, int[] out_ref) {
            Log.i("ExtFont", bsrc);
            return null;
        }
    }

    private MyPDFFontDel m_font_del = new MyPDFFontDel();

    /**
     * Opens m_doc for display in two steps. doInBackground only asks the document for its largest
     * page size, on a pool thread. onPostExecute then runs on the main thread and builds a new
     * PDFLayoutView around the document.
     */
    private class OpenTask extends AsyncTask<Void, Integer, Integer>
    {
        private boolean need_save = false;
        OpenTask(boolean need_save)
        {
            this.need_save = need_save;
        }
        @Override
        protected Integer doInBackground(Void... params)
        {
            // The page-size result is not kept. The call only runs this work on a pool thread
            // instead of on the main thread.
            m_doc.GetPagesMaxSize();
            return null;
        }

        private Handler handler;
        private Runnable runable;
        @Override
        protected void onPreExecute() {
            handler = new Handler();
            runable = new Runnable() {
                public void run() {
                }
            };
            handler.postDelayed(runable,1000);
        }

        @Override
        protected void onPostExecute(Integer result)
        {
            // A freshly opened page counts as unchanged.
            mFileState = NOT_MODIFIED;
            if(getContext() != null && getContext().getApplicationContext() != null){
                if (pdf_view != null) {
                    // the document of the page shown so far is closed with it
                    Document shown = pdf_view.PDFGetDoc();
                    pdf_view.PDFClose();
                    if (shown != null && shown != m_doc) shown.Close();
                }
                // A new view is built for every page instead of reusing the old one. When the
                // fragment has no context, the whole swap is skipped and the old view stays.
                pdf_view = new PDFLayoutView(getContext().getApplicationContext());
                // Index 1 is where onCreateView inserted the first view. Removing and re-adding at
                // that index keeps the PDF view at the same place among m_layout's children.
                m_layout.removeViewAt(1);
                m_layout.addView(pdf_view, 1);
                // Passing this fragment as the listener routes taps, page renders and draws of the
                // new view back to the OnPDF methods and onDraw below.
                pdf_view.PDFOpen(m_doc, einzelseite_pdf_ansicht.this);
                // The new view has to get the swipe listener here. Callers of loadPDF set the
                // listener right after it returns, and at that moment pdf_view is still the old
                // view. By the time this runs, setUpFirstPDF has already created
                // swipeTouchListener.
                pdf_view.setOnTouchListener(swipeTouchListener);
            }
            handler.removeCallbacks(runable);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getInt(ARG_PARAM1);
            mParam2 = getArguments().getInt(ARG_PARAM2);
        }
        // Global.Init runs here, before onCreateView creates the first PDFLayoutView. The Global
        // settings below are static and apply to every view and document made afterwards.
        Global.Init(getContext().getApplicationContext());
        Global.zoomLevel = 5.0f;
        Global.fling_speed = 0.5f;
        Global.dark_mode = false;
        Global.rectColor = Color.WHITE;
        Global.selColor = Color.WHITE;
        Global.inkColor = Color.WHITE;
        Global.readerViewBgColor = Color.WHITE;
        Global.render_mode = 0;
        Global.debug_mode = false;

        DBConnect.initialize(getContext().getApplicationContext());
        mDB = DBConnect.getInstance();
        // mObject is the issue handed in by the fragment host. When it is null, onCreateView shows
        // no load screen and starts no download.
        issue = (IssuesModel)mObject;
        issueid = mParam1;
        pagenoParam = mParam2;
        edgeRect = BitmapFactory.decodeResource(getResources(), R.drawable.edge);
        try{
            if (getContext() != null && getContext().getApplicationContext() != null) {
                mPicasso = Picasso.get();
            }
        }catch (Exception e){
            // No need you dont care about!
        }

        if( getContext() != null && getContext().getApplicationContext() != null){
            mPref = getContext().getApplicationContext().getSharedPreferences("appconfig", Context.MODE_PRIVATE);
            // The billing client is only built here; it is connected in onItemClick. This fragment
            // is its purchases listener.
            mBillingClient = BillingClient.newBuilder(getContext().getApplicationContext())
                    .enablePendingPurchases()
                    .setListener(this)
                    .build();
            // Screen-open event for this issue, paired with the SCREEN_CLOSE event sent from
            // onDetach.
            FirebaseOpts.AnalyticsEvent screenElement = new FirebaseOpts.AnalyticsEvent(
                    mParam1,
                    "SCREEN",
                    "SCREEN_OPEN",
                    "Ausgabe - Klassische Ansicht",
                    1,
                    "event_screen");
            FirebaseOpts.sendFirebaseAnalytics(screenElement, getContext().getApplicationContext());
        }
    }

    /**
     * Hit-tests a tap against the current page's elements, in list order. The first top-level
     * element that contains the point opens a popup and ends the scan. For each top-level element
     * that missed, its media children and then its article children are tested, and every child
     * that contains the point opens its own popup.
     */
    private void findElementByCoord(float x, float y)
    {
        for(PageElementModel pe : elements)
        {
            if (buildPopUpAtPosition(pe, x, y)) {
                break;
            }
            for(PageElementModel cpe : pe.childElementsMedia) {
                buildPopUpAtPosition(cpe, x, y);
            }
            for(PageElementModel cpe : pe.childElementsArtikel) {
                buildPopUpAtPosition(cpe, x, y);
            }
        }
    }

    /**
     * Converts an element's stored box into the unzoomed document size and tests the point against
     * it. Example: page width 300, view document width 1200 at scale 2 gives 600. With mmXBeg 82
     * the left edge is (82+18)/300*600 = 200, and mmWidth 60 gives 120, so x must lie between 200
     * and 320. The y axis uses height the same way. Reads pages at siteindex, so pages must
     * already be set.
     */
    private boolean buildPopUpAtPosition(PageElementModel pe, float x, float y) {
        float issueHeight = pages.get(siteindex).height;
        float issueWidth = pages.get(siteindex).width;
        float newDocHeight = pdf_view.vGetDocH()/pdf_view.vGetScale();
        float newDocWidth = pdf_view.vGetDocW()/pdf_view.vGetScale();
        Double xCoord = (pe.mmXBeg+18)/issueWidth *newDocWidth;
        Double yCoord = (pe.mmYBeg+18)/issueHeight*newDocHeight;
        Double height = pe.mmHeight/issueHeight*newDocHeight;
        Double width = pe.mmWidth/issueWidth*newDocWidth;
        // Both edges are inclusive, so a point exactly on the border counts as a hit.
        if (x >= xCoord && y >= yCoord)
        {
            if (x <= (xCoord + width) && y <= (yCoord + height))
            {
                buildPopupForElement(pe);
                return true;
            }
        }

        return false;
    }

    /**
     * Builds and shows a full-screen dialog from fragment_einzelseite and returns it; the caller
     * fills in the content afterwards. Returns null when there is no activity. As a side effect it
     * points bildergaleriecontainer and subartikelcontainer at this dialog's containers.
     */
    private AlertDialog createArticlePopup() {
        if(getActivity() == null) return null;
        AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
        View artikel = mInflater.inflate(R.layout.fragment_einzelseite, null);
        artikel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        alert.setView(artikel);

        WebView wv = artikel.findViewById(R.id.contentartikel);
        bildergaleriecontainer = artikel.findViewById(R.id.bildergaleriecontainer);
        subartikelcontainer = artikel.findViewById(R.id.subartikelcontainer);

        final ImageButton textSizeDecrease = artikel.findViewById(R.id.textSizeDecrease);
        final ImageButton textSizeIncrease = artikel.findViewById(R.id.textSizeIncrease);

        // The font buttons change the shared user font size and apply it to the open page through
        // JavaScript.
        textSizeDecrease.setOnClickListener(v -> textSizeDecrease(wv));
        textSizeIncrease.setOnClickListener(v -> textSizeIncrease(wv));

        alert.show();

        // The window size is set after show(). The dialog's current attributes are copied and only
        // width and height are overridden to fill the screen.
        WindowManager.LayoutParams windowparams = new WindowManager.LayoutParams();
        Window window = alert.getWindow();

        if (window != null) {
            windowparams.copyFrom(window.getAttributes());
            windowparams.width  = WindowManager.LayoutParams.MATCH_PARENT;
            windowparams.height = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(windowparams);
        }
        return alert;
    }

    /**
     * Fills a freshly shown article dialog for one element. It sets the title, the gallery and
     * sub-article toggles, the bookmark and speech buttons, the child thumbnails, and an HTML page
     * built from the article fields with an optional ad. Each call makes its own TextToSpeech
     * engine, which the dismiss listener shuts down.
     */
    private void buildPopupForElement(PageElementModel pe) {

        AlertDialog alert = createArticlePopup();

        // Views are looked up on the decor view, which holds the layout that createArticlePopup
        // set.
        if (alert == null || alert.getWindow() == null) return;

        alert.setTitle(pe.articletitle);

        View v = alert.getWindow().getDecorView();
        final TextView subartikelanzahl = v.findViewById(R.id.subanzahl);
        final TextView bildernanzahl = v.findViewById(R.id.bilderanzahl);
        final LinearLayout bottomBar = v.findViewById(R.id.bottombar);
        final ImageButton bildergalerie = v.findViewById(R.id.bildergalerie_btn);
        final ImageButton subartikel= v.findViewById(R.id.subartikel_btn);
        final WebView wv = v.findViewById(R.id.contentartikel);
        final ImageButton speaker = v.findViewById(R.id.speaker);

        // JavaScript must be enabled because textSizeIncrease and textSizeDecrease change the font
        // size through evaluateJavascript on this page.
        wv.setWebViewClient( new WebViewClient());
        wv.setWebChromeClient( new WebChromeClient());
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setBuiltInZoomControls(true);
        wv.getSettings().setDisplayZoomControls(false);

        // With no children, a button is disabled and dimmed to 0.2 alpha. Otherwise its counter
        // shows the child count.
        if (pe.childElementsMedia.size() <= 0) {
            bildergalerie.setEnabled(false);
            bildergalerie.setAlpha(0.2f);
        }else {
            bildernanzahl.setText(String.valueOf(pe.childElementsMedia.size()));
        }


        if (pe.childElementsArtikel.size() <= 0) {
            subartikel.setEnabled(false);
            subartikel.setAlpha(0.2f);
        }else {
            subartikelanzahl.setText(String.valueOf(pe.childElementsArtikel.size()));
        }


        // Both toggles share bildergalerieoffen. Example: a gallery tap flips it from false to
        // true and raises the bar by 150 dp. A sub-article tap then flips it back to false and
        // lowers the bar, although it switched the visible container to sub-articles.
        bildergalerie.setOnClickListener(view -> {
            if (getContext() != null && getContext().getApplicationContext() != null) {
                bildergaleriecontainer.setVisibility(View.VISIBLE);
                subartikelcontainer.setVisibility(View.GONE);
                if (!bildergalerieoffen) {
                    bildergalerie.setImageResource(R.drawable.image_black_voll);
                    subartikel.setImageResource(R.drawable.subartikel_black);

                    bildergalerieoffen = true;
                    bottomBar.animate().translationY(M31Utils.convertDpToPixels(-150.0f, getContext().getApplicationContext()))
                            .start();
                } else {
                    bildergalerieoffen = false;
                    bildergalerie.setImageResource(R.drawable.image_black);
                    bottomBar.animate().translationY(M31Utils.convertDpToPixels(0.0f, getContext().getApplicationContext())).start();
                }
            }

        });

        subartikel.setOnClickListener(view -> {
            if (getContext() != null && getContext().getApplicationContext() != null) {
                subartikelcontainer.setVisibility(View.VISIBLE);
                bildergaleriecontainer.setVisibility(View.GONE);
                if (!bildergalerieoffen) {
                    subartikel.setImageResource(R.drawable.subartikel_black_invert);
                    bildergalerie.setImageResource(R.drawable.image_black);
                    bildergalerieoffen = true;
                    bottomBar.animate().translationY(M31Utils.convertDpToPixels(-150.0f, getContext().getApplicationContext())).start();
                } else {
                    bildergalerieoffen = false;
                    subartikel.setImageResource(R.drawable.subartikel_black);
                    bottomBar.animate().translationY(M31Utils.convertDpToPixels(0.0f, getContext().getApplicationContext())).start();
                }
            }
        });

        // Lesezeichen

        final ImageButton saveFavorit= v.findViewById(R.id.savefavorit);

        // The bookmark icon starts from the database state of this element id.
        if (mDB.checkElementIDSavedTOLesezeichen(pe.pe_id)) {
            saveFavorit.setImageResource(R.drawable.lesezeichenicon_schwarz_invert);
        } else {
            saveFavorit.setImageResource(R.drawable.lesezeichenicon_schwarz);
        }

        saveFavorit.setOnClickListener(view -> {
            // The icon follows whatever saveLesezeichen returns: the filled icon for true, the
            // outline icon for false.
            if (mDB.saveLesezeichen(pe.pe_id, pe.issueid)) {
                saveFavorit.setImageResource(R.drawable.lesezeichenicon_schwarz_invert);
            } else {
                saveFavorit.setImageResource(R.drawable.lesezeichenicon_schwarz);
            }
        });

        // Sprachsynthese

        speaker.setOnClickListener(view -> {
            // textToSpeech is the engine made further down for this popup. A tap while it speaks
            // stops it; otherwise the article's raw text replaces anything queued.
            if(textToSpeech.isSpeaking()) {
                textToSpeech.stop();
            } else {
                Log.i("TTS",  "button clicked: " + "speach");
                // The four-argument speak call, with a null utterance id, exists from Lollipop on;
                // older devices use the three-argument form.
                int speechStatus = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ?
                        textToSpeech.speak(pe.rawtext, TextToSpeech.QUEUE_FLUSH, null, null) :
                        textToSpeech.speak(pe.rawtext, TextToSpeech.QUEUE_FLUSH, null);

                if (speechStatus == TextToSpeech.ERROR) {
                    Log.e("TTS", "Error in converting Text to Speech!");
                }
            }
        });

        // Werbung
        final htmlAdData adData = AdSingleton.getInstance().gethtmlAdData();
        // Ends up holding the media child shown as the lead picture, or stays null when there are
        // no media children.
        PageElementModel maxImage = null;
        // One option is drawn at random from the ad options, and that same option is used for all
        // three slots below. It is null when there is no ad data or the option list is empty.
        htmlOpts selectedOpt = (adData != null && AdSingleton.getInstance().gethtmlAdData().getHtmlOpts() != null && !AdSingleton.getInstance().gethtmlAdData().getHtmlOpts().isEmpty())
                ? AdSingleton.getInstance().gethtmlAdData().getHtmlOpts().get(new Random().nextInt(AdSingleton.getInstance().gethtmlAdData().getHtmlOpts().size()))
                : null;

        // Build the article HTML
        if (issue != null && getContext() != null && getContext().getApplicationContext() != null) {
            // Thumbnails are added first, using index 0 for media children and 1 for sub-articles.
            loadChildItems(pe, v, 0);
            loadChildItems(pe, v, 1);
            // The ad header, when there is one, goes inside head so that its markup loads before
            // the body.
            String htmlheader = (AdSingleton.getInstance().gethtmlAdData() != null && AdSingleton.getInstance().gethtmlAdData().getAdHeader() != null)
                    ? "<head>" + AdSingleton.getInstance().gethtmlAdData().getAdHeader()
                    : "<head>";
            htmlheader += "</head>";
            String htmlbody = htmlheader + "<body style='max-width:900px; margin:0 auto;padding-left:20px;padding-right: 20px;padding-top:20px;'>";

            // Tablets get larger title and subtitle sizes: 1.3em and 1.2em instead of 0.8em for
            // both.
            boolean bigtitlefont = M31Utils.isTablet(getContext().getApplicationContext());
            String titlefont = bigtitlefont ? "1.3em" : "0.8em";
            String subtitlefontsize = bigtitlefont ? "1.2em" : "0.8em";
            // addWerbung is called for three different slot names with the same option. The option
            // holds one position per device type, so its body lands in at most one of the three
            // slots.
            htmlbody += addWerbung(selectedOpt, "adTop");
            htmlbody += "<div style=\"color: #000; font-family:Georgia; font-size:"+titlefont+"; text-align:center; min-width:80%; margin: 0 auto;\"><h1>"+ pe.articletitle+"</h1></div>"; // Titel
            htmlbody += "<div style=\" color: #000; font-family:Verdana; text-align:center; font-size:"+subtitlefontsize+";  min-width:80%; margin: 0 auto;\"><h3>"+pe.articlesubtitle+"</h3></div>"; // Subtitle
            htmlbody += "<div style=\" min-width:80%; margin: 0 auto; \">";
            if (pe.elementimage != null) {
                if (pe.childElementsMedia != null && pe.childElementsMedia.size() > 0) {

                    for (PageElementModel vpe : pe.childElementsMedia) {
                        // An element replaces the current pick when either its width or its height
                        // is larger. Example: (400,300), then (350,500) wins on height, then
                        // (450,200) wins on width, so the last candidate is chosen although its
                        // area is the smallest.
                        if (maxImage == null ||
                                (vpe.elementimagesizeWidth > maxImage.elementimagesizeWidth || vpe.elementimagesizeHeight > maxImage.elementimagesizeHeight)) {
                            maxImage = vpe;
                        }
                    }

                    if (maxImage != null) {
                        try {
                            File picfile = M31Utils.getCachePictureFile(Uri.parse(maxImage.elementimage), getContext().getApplicationContext(), pe.issueid);
                            String style = M31Utils.isTablet(getContext().getApplicationContext())
                                    ? "width:"+maxImage.elementimagesizeWidth+"px; max-width:70%; float:left;margin: 0px 10px 10px 0px;"
                                    : "max-width: 100%; min-width:40%;margin: 0px 10px 10px 0px;";

                            if (!picfile.exists()) {
                                htmlbody += "<div style=\""+style+"\"><img style='width:100%;' src=\"" + maxImage.elementimage + "\"> <div style=\"font-weight:bold; \">"+maxImage.opttext+"</div>";
                            } else {
                                htmlbody += "<div style=\""+style+"\"><img style='width:100%;' src=\"" + picfile.getAbsolutePath() + "\"> <div style=\"font-weight:bold; \">"+maxImage.opttext+"</div>";
                            }
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            htmlbody += "</div>";
            htmlbody += addWerbung(selectedOpt, "adUnderImage");
            // The id 'content' is the element the font-size JavaScript looks up. The size comes
            // from the shared AppController value, so a size chosen in one popup carries over to
            // the next.
            htmlbody += "<div id='content' style=\"text-align: justify; font-family:Arial; font-size:" + AppController.getInstance().userfontsize + "px; \">" + pe.articletext + "</div>"; // Text
            htmlbody += addWerbung(selectedOpt, "adBottom");

            htmlbody += "</div>";
            htmlbody += "</body>";
            wv.loadDataWithBaseURL("file:///", htmlbody, "text/html", "UTF-8", null);

            // The engine is created after the HTML is loaded. onInit runs later, so until it
            // reports success no German language has been set on the engine.
            textToSpeech = new TextToSpeech(getContext().getApplicationContext(), new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int initStatus) {
                    if (initStatus == TextToSpeech.SUCCESS) {
                        int language = textToSpeech.setLanguage(Locale.GERMANY);
                        if (language == TextToSpeech.LANG_MISSING_DATA || language == TextToSpeech.LANG_NOT_SUPPORTED) {
                            Log.e("TTS", "The Language is not supported!");
                        } else {
                            Log.i("TTS", "Language Supported.");
                        }
                        Log.i("TTS", "Initialization success.");
                    } else {
                        Toast.makeText(getContext().getApplicationContext(), "TTS Initialization failed!",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // each popup makes its own speech engine: it goes with the popup
                if (textToSpeech != null) {
                    textToSpeech.stop();
                    textToSpeech.shutdown();
                }
            }
        });
    }

    /**
     * Returns the device-specific ad body when the option's position for this device type equals
     * whatWhereToAdd, ignoring case. Returns an empty string otherwise, and also when there is no
     * context or no option.
     */
    private String addWerbung(htmlOpts selectedOpt, String whatWhereToAdd) {
        String html = "";
        if (getContext() != null && getContext().getApplicationContext() != null && selectedOpt != null) {
            if (M31Utils.isTablet(getContext().getApplicationContext())) {
                if (selectedOpt.adBodyPositionTablet.equalsIgnoreCase(whatWhereToAdd)) {
                    html += selectedOpt.adBodyTablet;
                }
            } else {
                if (selectedOpt.adBodyPositionPhone.equalsIgnoreCase(whatWhereToAdd)) {
                    html += selectedOpt.adBodyPhone;
                }
            }
        }

        return html;
    }

    /**
     * Adds 2 only while the size is below 32, so the top is 32 or 33. From 30 it goes to 32 and
     * stops; from 31 it goes to 33. The new size is then written straight into the 'content'
     * element's style.
     */
    public void textSizeIncrease(WebView wv) {
        AppController.getInstance().userfontsize = (AppController.getInstance().userfontsize < 32 ? AppController.getInstance().userfontsize + 2 : AppController.getInstance().userfontsize);
        wv.evaluateJavascript("document.getElementById('content').style.fontSize='" + AppController.getInstance().userfontsize + "px'", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                Log.d("einzelartikel", s);
            }
        });
    }

    /**
     * Subtracts 2 only while the size is above 15, so the bottom is 14 or 15. From 17 it goes to
     * 15 and stops; from 16 it goes to 14.
     */
    public void textSizeDecrease(WebView wv) {
        AppController.getInstance().userfontsize = (AppController.getInstance().userfontsize > 15 ? AppController.getInstance().userfontsize - 2 : AppController.getInstance().userfontsize);
        wv.evaluateJavascript("document.getElementById('content').style.fontSize='" + AppController.getInstance().userfontsize + "px'", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                Log.d("einzelartikel", s);
            }
        });
    }

    /**
     * Inflates the viewer and places the first empty PDF view in it. It then picks one of three
     * load paths for the issue and builds the flyout for sections and the "myissue" switch. The
     * page-grid layout inflated here is passed down so that setUpFirstPDF can wrap it in a popup.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_einzelseite_pdf_ansicht, container, false);

        mInflater = inflater;
        m_layout = view.findViewById(R.id.pdfRelativeLayout);

        // The first PDF view goes in at index 1, the slot that OpenTask later swaps.
        if (getContext() != null && getContext().getApplicationContext() != null) {
            pdf_view = new PDFLayoutView(getContext().getApplicationContext());
            m_layout.addView(pdf_view, 1);
        }

        progressbar_horizontal = view.findViewById(R.id.progressbar_horizontal);
        progressbar_circle = view.findViewById(R.id.progressbar_circle);
        progress_pdf = view.findViewById(R.id.progress_pdf);
        loadScreenRelativeLayout = view.findViewById(R.id.loadScreenLinearLayout);
        openPagesimg = view.findViewById(R.id.openPages);
        openmodernview = view.findViewById(R.id.openmodernview);
        openBeilage = view.findViewById(R.id.openBeilage);
        refreshPackage = view.findViewById(R.id.refreshPackage);
        myIssue_button = view.findViewById(R.id.myIssue_button);
        status_textview = view.findViewById(R.id.status_textview);
        toolbox = view.findViewById(R.id.toolbox);

        View mypopuplayout = mInflater.inflate(R.layout.popuppdfsite_layout, container, false);
        gridviewissuepages = mypopuplayout.findViewById(R.id.gridviewissuepages);

        // On phones the PDF area starts 40 dp lower. OnPDFDoubleTapped sets the same margin while
        // the toolbox is shown.
        if (getContext() != null && getContext().getApplicationContext() != null && !M31Utils.isTablet(getContext().getApplicationContext())) {
            final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) m_layout.getLayoutParams();
            layoutParams.setMargins(0, M31Utils.convertDpToPixels(40.0f, getContext().getApplicationContext()), 0, 0);
        }

        if (issue != null) {
            loadScreenRelativeLayout.setVisibility(View.VISIBLE);
            progressbar_horizontal.setVisibility(View.GONE);
            progressbar_circle.setVisibility(View.VISIBLE);
            progressbar_circle.setIndeterminate(true);
            // An issue that is online and not yet loaded is downloaded. A loaded issue opens from
            // the device whether or not the device is online. An issue that is not loaded while
            // offline only gets a message and stops there.
            if( M31Utils.isOnline(getContext().getApplicationContext()) && !AppController.getInstance().isOnlyPDFIssueLoaded(issue)){
                startDownload(mypopuplayout);

            }else if(AppController.getInstance().isOnlyPDFIssueLoaded(issue)){

                loadScreenRelativeLayout.setVisibility(View.VISIBLE);
                progressbar_horizontal.setVisibility(View.GONE);
                status_textview.setText("Lade Ausgabe vom Ger\u00e4t!");
                progressbar_circle.setVisibility(View.VISIBLE);
                progressbar_circle.setIndeterminate(true);


                // A non-empty elementsPageNo is used as it is. An empty one makes the issue be
                // reread through DBLoadtask, which rebuilds that list before setUpFirstPDF runs.
                if (issue.elementsPageNo.size() > 0){

                    setUpFirstPDF(mypopuplayout);

                } else {

                    loadIssueFromDB(issueid, mypopuplayout);

                }

            }else if(!M31Utils.isOnline(getContext().getApplicationContext())){

                loadScreenRelativeLayout.setVisibility(View.VISIBLE);
                status_textview.setText("Sie haben die Ausgabe noch nicht geladen! " +
                        "Zum Laden der Ausgabe brauchen Sie eine aktive Internetverbindung!");
                progressbar_horizontal.setVisibility(View.GONE);
                progressbar_circle.setVisibility(View.GONE);

            }


        }

        // Flyout meine Ausgabe
        View myissueflyout = mInflater.inflate(R.layout.my_issue_flyout, null);
        // Flyout for the "myissue" switch and the section list, shown below the toolbox by the
        // myIssue button.
        popupWindowMyIssue = new PopupWindow(
                myissueflyout,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        popupWindowMyIssue.setBackgroundDrawable(new BitmapDrawable(getResources(), ""));

        popupWindowMyIssue.setWidth(M31Utils.convertDpToPixels(350.0f, getContext().getApplicationContext()));
        popupWindowMyIssue.setOutsideTouchable(true);
        popupWindowMyIssue.setFocusable(true);
        popupWindowMyIssue.update();

        // Closing the flyout reloads the issue and runs setUpFirstPDF again, so the page list
        // picks up any change to the switch or to the sections. It also recolours the button green
        // when "myissue" is on and white when it is off.
        popupWindowMyIssue.setOnDismissListener(() -> {
            Animation fadein = AnimationUtils.loadAnimation(getContext().getApplicationContext(), R.anim.fadein);
            fadein.setFillAfter(true);
            m_layout.startAnimation(fadein);
            loadIssueFromDB(issue.id, mypopuplayout);
            if (mPref != null) {
                if (mPref.getBoolean("myissue", false)) {
                    myIssue_button.setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
                } else {
                    myIssue_button.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
                }
            }
        });

        final Switch my_issue_switch = myissueflyout.findViewById(R.id.my_issue_switch);
        final ListView myissueslistview = myissueflyout.findViewById(R.id.myissueslistview);

        if (getContext() != null && getContext().getApplicationContext() != null && mDB != null && issue != null) {
            // The list adapter shows the issue's sections. Its delegate rereads them from the
            // database whenever a section's status changes.
            rubrikenAdapter = new RubrikenListArrayAdapter(getContext().getApplicationContext(), mDB.getSectionsWithoutPageElements(issue.id), new IRubrikenDelegate() {
                @Override
                public void onRubrikenStatusChanged() {
                    rubrikenAdapter.setNewList(mDB.getSectionsWithoutPageElements(issue.id));
                    rubrikenAdapter.notifyDataSetChanged();
                }
            });
            if (mPref != null) {
                if (rubrikenAdapter != null) {
                    rubrikenAdapter.setListEnabled(mPref.getBoolean("myissue", false));
                }
                if (mPref.getBoolean("myissue", false)) {
                    myIssue_button.setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
                } else {
                    myIssue_button.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
                }
                my_issue_switch.setChecked(mPref.getBoolean("myissue", false));
            }
            // The switch only writes the "myissue" preference and enables or disables the list.
            // The page list is rebuilt when the flyout is dismissed.
            my_issue_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (mPref != null) {
                        mPref.edit().putBoolean("myissue", isChecked).apply();
                        if (!isChecked) {
                            myissueslistview.setEnabled(false);
                            my_issue_switch.setAlpha(0.7f);
                            if (rubrikenAdapter != null) {
                                rubrikenAdapter.setListEnabled(false);
                            }
                        } else {
                            myissueslistview.setEnabled(true);
                            my_issue_switch.setAlpha(1.0f);
                            if (rubrikenAdapter != null) {
                                rubrikenAdapter.setListEnabled(true);
                            }
                        }
                    }
                }
            });

            if (rubrikenAdapter != null) {
                myissueslistview.setAdapter(rubrikenAdapter);
            }
        }

        return view;
    }

    /**
     * The host activity must implement OnFragmentInteractionListener, which this fragment uses to
     * open other fragments and the subscription dialog.
     */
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

    /**
     * Rereads the issue with its pages and sections on a background task, stores it in issue, and
     * then runs setUpFirstPDF. When the task yields no issue, nothing further happens and the load
     * screen stays as it was.
     */
    private void loadIssueFromDB(final int issueID, final View mypopuplayout) {
        new DBLoadtask(AppController.getInstance(), new DBTaskDelegate() {
            @Override
            public void didLoadIssue(IssuesModel issue) {
                einzelseite_pdf_ansicht.this.issue = issue;

                if (mDB != null && einzelseite_pdf_ansicht.this.issue != null) {
                    LinkedList<SectionModel> meineRubriken = mDB.getSectionsWithoutPageElements(einzelseite_pdf_ansicht.this.issue.id);

                    // An issue without sections hides the myIssue button, since the flyout would
                    // have nothing to list.
                    if (meineRubriken.size() > 0) {
                        if (rubrikenAdapter != null) {
                            rubrikenAdapter.setNewList(meineRubriken);
                            rubrikenAdapter.notifyDataSetChanged();
                        }
                    } else {
                        if (myIssue_button != null) {
                            myIssue_button.setVisibility(View.GONE);
                        }
                    }
                    setUpFirstPDF(mypopuplayout);
                }
            }

            @Override
            public void didLoadPageElementList(LinkedList<PageElementModel> elements, int totalelements) {

            }
        }, issueID).execute();
    }

    /**
     * Builds the page list, opens the start page, and wires every page-navigation control: the
     * page grid popup, the swipe listener, the view switch, refresh, the flyout and supplements.
     * Each call makes fresh popups and listeners, so calling it again replaces the earlier ones.
     */
    private void setUpFirstPDF(final View mypopuplayout) {
        // Without a files directory, an issue with pages, or preferences, no path can be built.
        // The method stops with an error text.
        if (getContext() == null || getContext().getApplicationContext() == null || getContext().getApplicationContext().getFilesDir() == null || issue == null || issue.pages == null || mPref == null)
        {
            status_textview.setText("Fehler beim Laden der Ausgabe!");
            progressbar_circle.setVisibility(View.GONE);
            return;
        }

        loadScreenRelativeLayout.setVisibility(View.GONE);

        // a page handed in opens first, else the page last read
        pagenoParam = pagenoParam > 0 ? pagenoParam : mPref.getInt("lastsite_" + issueid, 1);
        // With "myissue" on, only pages whose section name matches an active section, ignoring
        // case, are kept.
        pages = new LinkedList<>();

        if (mPref != null && mPref.getBoolean("myissue", false)) {
            LinkedList<SectionModel> meineRubriken = mDB.getSectionsWithoutPageElements(issue.id);

            for(IssuePagesModel page : issue.pages){
                for(SectionModel rubrik : meineRubriken){
                    if( page.pageSection.equalsIgnoreCase(rubrik.sectionname)){
                        if(rubrik.active){
                            pages.add(page);
                        }
                    }
                }
            }
        }else{
            pages = issue.pages;
        }

        // If filtering keeps no page at all, every page of the issue is shown instead of an empty
        // viewer.
        if (pages.size() <= 0) {
            pages = issue.pages;
        }

        // Finds the position of the page with the wanted number. Example: page numbers 1, 2, 3
        // with a wanted page 5 leave siteindex at 3, past the end, so it falls back to 0.
        if(pagenoParam > 0){
            siteindex = 0;
            for(IssuePagesModel page : pages){
                if(page.pageno == pagenoParam){
                    break;
                }
                siteindex++;
            }

            if(siteindex > pages.size()-1){
                siteindex = 0;
            }
        }

        if (pages.size() > siteindex) {
            // The file name is the part after the last '/'. Example: "a/b/p3.pdf" for issue 42
            // opens filesDir/pdf/42/p3.pdf, and a name without '/' is used whole.
            String temp = pages.get(siteindex).pdfFile.substring(pages.get(siteindex).pdfFile.lastIndexOf('/') + 1);
            String fileOpenPath = getContext().getApplicationContext().getFilesDir() + "/" + "pdf/"+issueid+"/" + temp;
            loadPDF(fileOpenPath, pages.get(siteindex).pageno);
        }

        // The grid shows the filtered pages, not issue.pages, in one horizontal row inside a 240
        // dp popup.
        final IssuePagesGridArrayAdapter issuePagesGridArrayAdapter = new IssuePagesGridArrayAdapter(getContext().getApplicationContext(), pages, true, issue.id);
        gridviewissuepages.setAdapter(issuePagesGridArrayAdapter);
        StaggeredGridLayoutManager mLayoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL);
        gridviewissuepages.setLayoutManager(mLayoutManager);

        final PopupWindow popupWindow = new PopupWindow(
                mypopuplayout,
                RecyclerView.LayoutParams.MATCH_PARENT,
                M31Utils.convertDpToPixels(240.0f, getContext().getApplicationContext())
        );
        popupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), ""));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.update();

        // Opening the grid fades the PDF area out; the popup's dismiss listener fades it back in.
        openPagesimg.setOnClickListener(v -> {
            if (getContext() != null && getContext().getApplicationContext() != null) {
                Animation fadeout = AnimationUtils.loadAnimation(
                        getContext().getApplicationContext(),
                        R.anim.fadeout);
                fadeout.setFillAfter(true);
                m_layout.startAnimation(fadeout);
                popupWindow.showAtLocation(pdf_view, Gravity.BOTTOM, 0, 0);
            }
        });

        if (issue.isBeilage == 1) {
            openmodernview.setVisibility(View.GONE);
        } else {
            openmodernview.setVisibility(View.VISIBLE);
        }
        // The "standardview" preference decides the target. 0 opens AusgabenViewpager for this
        // issue, and 1 pops the back stack. Any other value does nothing.
        openmodernview.setOnClickListener(v -> {
            if (mPref != null) {
                int standardview = mPref.getInt("standardview", 0);
                switch (standardview) {
                    case 0:
                        mListener.runFragment(AusgabenViewpager.class, 1, issue.id, issue);
                        break;
                    case 1:
                        if (getActivity() != null && getActivity().getSupportFragmentManager() != null) {
                            getActivity().getSupportFragmentManager().popBackStack();
                        }
                        break;
                }
            }
        });

        // Forces a complete download of the package again and logs it as a user reload.
        refreshPackage.setOnClickListener(v -> {
            startDownload(mypopuplayout);
            if (getActivity() != null) {
                FirebaseOpts.AnalyticsEvent layoutTypeChange = new FirebaseOpts.AnalyticsEvent(
                        issueid,
                        "USER",
                        "FORCE_RELOAD",
                        String.valueOf(issueid),
                        1,
                        "event_download_modern");
                FirebaseOpts.sendFirebaseAnalytics(layoutTypeChange, getActivity());
            }
        });

        // The flyout is placed 130 dp down from the top-left of the toolbox.
        myIssue_button.setOnClickListener(v -> {

            Animation fadeout = AnimationUtils.loadAnimation(getContext().getApplicationContext(), R.anim.fadeout);
            fadeout.setFillAfter(true);
            m_layout.startAnimation(fadeout);
            popupWindowMyIssue.showAtLocation(toolbox, Gravity.TOP | Gravity.START,
                                              M31Utils.convertDpToPixels(0.0f, getContext().getApplicationContext()),
                                              M31Utils.convertDpToPixels(130.0f, getContext().getApplicationContext()));
        });


        // Supplements exist when the list is neither null, "[]" nor empty.
        if (issue.beilagen != null && !issue.beilagen.equalsIgnoreCase("[]") && !issue.beilagen.equalsIgnoreCase("")) {
            openBeilage.setVisibility(View.VISIBLE);
            if (mPref != null) {
                // The tutorial bubble is shown only once per issue, because the flag is cleared
                // right after it appears.
                if (mPref.getBoolean("firstbeilage_" + issue.id, true)) {

                    View beilagentut = mInflater.inflate(R.layout.beilagen_tut, null);
                    PopupWindow beilagenpopuptut = new PopupWindow(
                            beilagentut,
                            M31Utils.convertDpToPixels(160.0f, getContext().getApplicationContext()),
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );

                    beilagenpopuptut.setBackgroundDrawable(new BitmapDrawable(getResources(), ""));
                    beilagenpopuptut.setOutsideTouchable(true);
                    beilagenpopuptut.setFocusable(true);
                    beilagenpopuptut.update();


                    beilagenpopuptut.showAsDropDown(openBeilage, -133, 30);

                    mPref.edit().putBoolean("firstbeilage_" + issue.id, false).apply();
                }

            }

        } else {
            openBeilage.setVisibility(View.GONE);
        }

        // Builds a new supplement gallery popup on each tap and fills it from the database through
        // loadIssuesForProspekteFromDB.
        openBeilage.setOnClickListener(v -> {

            Animation fadeout = AnimationUtils.loadAnimation(getContext().getApplicationContext(), R.anim.fadeout);
            fadeout.setFillAfter(true);
            m_layout.startAnimation(fadeout);
            if(mListener != null){
                View popupprospektegallerieandhorizontal = mInflater.inflate(R.layout.fragment_prospekte, null);
                popupWindowBeilagen = new PopupWindow(
                        popupprospektegallerieandhorizontal,
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        M31Utils.convertDpToPixels(320.0f, getContext().getApplicationContext())
                );

                popupWindowBeilagen.setBackgroundDrawable(new BitmapDrawable(getResources(), ""));
                popupWindowBeilagen.setOutsideTouchable(true);
                popupWindowBeilagen.setFocusable(true);
                popupWindowBeilagen.update();

                popupWindowBeilagen.setOnDismissListener(() -> {

                    Animation fadein = AnimationUtils.loadAnimation(getContext().getApplicationContext(), R.anim.fadein);
                    fadein.setFillAfter(true);
                    m_layout.startAnimation(fadein);
                });

                popupWindowBeilagen.showAtLocation(pdf_view, Gravity.BOTTOM, 0, 0);

                recyclerViewIssues = popupprospektegallerieandhorizontal.findViewById(R.id.recyclerViewIssues);
                swipeContainer = popupprospektegallerieandhorizontal.findViewById(R.id.swipeContainer);
                loadingimage = popupprospektegallerieandhorizontal.findViewById(R.id.loadingimage);
                noContent_textview = popupprospektegallerieandhorizontal.findViewById(R.id.noContent_textview);

                loadIssuesForProspekteFromDB(issue, loadingimage, noContent_textview, recyclerViewIssues);

                // Pull-to-refresh clears the spinner at once and reloads only when the device is
                // online.
                swipeContainer.setOnRefreshListener(() -> {
                    swipeContainer.setRefreshing(false);
                    if (getContext() != null && getContext().getApplicationContext() != null) {
                        if (M31Utils.isOnline(getContext().getApplicationContext())) {
                            recyclerViewIssues.setVisibility(View.GONE);
                            loadIssuesForProspekteFromDB(issue, loadingimage, noContent_textview, recyclerViewIssues);
                        }
                    }
                });


            }
        });

        popupWindow.setOnDismissListener(() -> {
            Animation fadein = AnimationUtils.loadAnimation(getContext().getApplicationContext(), R.anim.fadein);
            fadein.setFillAfter(true);
            m_layout.startAnimation(fadein);
        });

        // position indexes the list handed to the adapter, which is pages. The touch listener set
        // here still refers to the old view, as explained in OpenTask.
        issuePagesGridArrayAdapter.setOnItemClickListener((view, position) -> {
            if (issue == null || issue.pages == null || getContext() == null || getContext().getApplicationContext() == null || getContext().getApplicationContext().getFilesDir() == null) {
                return;
            }
            popupWindow.dismiss();
            if (position <= issue.pages.size()-1){
                siteindex = position;
                String temp = pages.get(siteindex).pdfFile.substring(pages.get(siteindex).pdfFile.lastIndexOf('/') + 1);
                String fileOpenPath = getContext().getApplicationContext().getFilesDir() + "/"  +"pdf/"+ issueid + "/"+  temp;
                loadPDF(fileOpenPath, pages.get(siteindex).pageno);
                if (pdf_view != null) {
                    pdf_view.setOnTouchListener(swipeTouchListener);
                }
            }
        });

        /* Touch Listener */
        swipeTouchListener = new OnSwipeTouchListener(getContext().getApplicationContext()) {
            // Feeds each event first to the swipe detector and then to the PDF view, so panning
            // and zooming keep working. An IllegalArgumentException from either is logged and the
            // event is reported as unhandled.
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    super.onTouch(v, event);
                    return pdf_view.onTouchEvent(event);
                } catch (IllegalArgumentException ie) {
                    Log.d("PDF", ie.getMessage());
                    return false;
                }
            }

            // Moves to the next page only when the user is already scrolled to the right edge.
            // Example: document width 2000 and window width 1080 need scrollX of at least 920. On
            // the last page nothing happens.
            @Override
            public void onSwipeLeft() {
                if (issue == null || issue.pages == null || getContext() == null || getContext().getApplicationContext() == null || getContext().getApplicationContext().getFilesDir() == null) {
                    return;
                }
                int docWidth = pdf_view.vGetDocW();
                int winWidth = pdf_view.vGetWinW();
                int scrollX = pdf_view.vGetX();
                if ((siteindex < pages.size()-1) && (scrollX >= docWidth - winWidth)) {
                    siteindex++;

                    String temp = pages.get(siteindex).pdfFile.substring(pages.get(siteindex).pdfFile.lastIndexOf('/') + 1);
                    String fileOpenPath = getContext().getApplicationContext().getFilesDir() +"/"  + "pdf/"+ issueid + "/"+  temp;
                    loadPDF(fileOpenPath, pages.get(siteindex).pageno);
                    if (pdf_view != null) {
                        pdf_view.setOnTouchListener(swipeTouchListener);
                    }
                }
            }

            // Moves to the previous page only at the left edge, when scrollX is 0 or less, and
            // never before the first page.
            @Override
            public void onSwipeRight() {
                if (issue == null || issue.pages == null || getContext() == null || getContext().getApplicationContext() == null || getContext().getApplicationContext().getFilesDir() == null)
                    return;
                int scrollX = pdf_view.vGetX();
                if ((siteindex > 0) && (scrollX <= 0)) {
                    siteindex--;

                    String temp = pages.get(siteindex).pdfFile.substring(pages.get(siteindex).pdfFile.lastIndexOf('/') + 1);
                    String fileOpenPath = getContext().getApplicationContext().getFilesDir() +"/"  +"pdf/" + issueid + "/"+ temp;
                    loadPDF(fileOpenPath, pages.get(siteindex).pageno);
                    if (pdf_view != null) {
                        pdf_view.setOnTouchListener(swipeTouchListener);
                    }
                }
            }
        };

        if (pdf_view != null) {
            pdf_view.setOnTouchListener(swipeTouchListener);
        }
    }

    /**
     * Releases everything in dependency order. It cancels the open task and stops downloads first,
     * closes the view before the document it shows, and finally shuts down speech and clears
     * references.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // destroy task
        if (task != null) {
            task.cancel(true);
            task = null;
        }

        if (downloader != null) {
            downloader.stopAll();
        }
        // The plugin callback's willCloseReader comes before any closing, and didCloseReader comes
        // at the very end.
        RadaeePluginCallback.getInstance().setListener(null);
        RadaeePluginCallback.getInstance().willCloseReader();

        if (pdf_view != null)
        {
            pdf_view.PDFClose();
            pdf_view = null;
        }
        if (m_doc != null)
        {
            m_doc.Close();
            m_doc = null;
        }

        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
        }

        // clean up
        swipeTouchListener = null;
        mListener = null;
        gridviewissuepages = null;
        elements = null;
        mObject = null;
        issue = null;
        mDB = null;
        // Runs after the document that used a cache file under Global.tmp_path has been closed.
        Global.RemoveTmp();
        RadaeePluginCallback.getInstance().didCloseReader();
    }

    /**
     * Repeats the release steps of onDestroy. The null checks let whichever of the two runs second
     * skip what is already gone. The speech engine is shut down here only while it is speaking.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (downloader != null) {
            downloader.stopAll();
        }

        if (textToSpeech != null && textToSpeech.isSpeaking()) {
            textToSpeech.stop();
            textToSpeech.shutdown();
        }

        if (task != null) {
            task.cancel(true);
            task = null;
        }
        if (pdf_view != null)
        {
            pdf_view.PDFClose();
            pdf_view = null;
        }
        if (m_doc != null)
        {
            m_doc.Close();
            m_doc = null;
        }
        Global.RemoveTmp();
        if (getActivity() != null) {
            FirebaseOpts.AnalyticsEvent screenElement = new FirebaseOpts.AnalyticsEvent(
                    issueid,
                    "SCREEN",
                    "SCREEN_CLOSE",
                    "Ausgabe - Klassische Ansicht",
                    1,
                    "event_screen");
            FirebaseOpts.sendFirebaseAnalytics(
                    screenElement,
                    getActivity());
        }

        swipeTouchListener = null;
        mListener = null;
        elements = null;
        gridviewissuepages = null;
        mObject = null;
        issue = null;
        mDB = null;
    }

    /**
     * Opens one page file as a new Document, with its own cache file, and hands the open result to
     * ProcessOpenResult. It then loads the page's elements and stores pageNr as the last page
     * read. Both of these happen whether or not the open succeeded.
     */
    @SuppressLint("ResourceType") // Meine id können nicht erkannt werden!!!
    private void loadPDF(final String file_path, int pageNr) {

        // Clearing the old elements and redrawing removes the previous page's boxes before the new
        // list arrives.
        if(elements != null && pdf_view != null)
        {
            elements.clear();
            pdf_view.invalidate();
        }

        m_doc = new Document();
        int ret = m_doc.Open(file_path, "");
        // Example: with index 10 the cache file is tmp_path/temp0000000a.dat.
        String cache_path = String.format(Locale.GERMANY, "%s/temp%08x.dat", Global.tmp_path, m_tmp_index);
        ++m_tmp_index;
        m_doc.SetCache(cache_path);

        ProcessOpenResult(ret);

        if(getContext() != null && getContext().getApplicationContext() != null) {
            // Runs on the thread pool, so it can run at the same time as OpenTask.
            new LoadElementsTask(AppController.getInstance(), new DBTaskDelegate() {
                @Override
                public void didLoadIssue(IssuesModel issue) {

                }

                @Override
                public void didLoadPageElementList(LinkedList<PageElementModel> elements, int totalelements) {
                    einzelseite_pdf_ansicht.this.elements = elements;
                    if (issue != null){
                        // A supplement never shows the view switch. An issue with no elements at
                        // all shows it. Otherwise it is shown only when this page has elements.
                        if( issue.isBeilage == 1){
                            openmodernview.setVisibility(View.GONE);
                        }else if(totalelements <= 0){
                            openmodernview.setVisibility(View.VISIBLE);
                        }else if(elements.size() > 0){
                            openmodernview.setVisibility(View.VISIBLE);
                        }else{
                            openmodernview.setVisibility(View.GONE);
                        }
                    }
                    if(pdf_view != null){
                        pdf_view.invalidate();
                    }
                }
            }, pageNr, issueid).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // Read back by setUpFirstPDF as "lastsite_<issueid>" when no start page is given.
        if(mPref != null) {
            mPref.edit().putInt("lastsite_" + issueid, pageNr).apply();
        }
    }
    /**
     * Index into pages of the page on screen. It is moved by swipes and by the grid, and read by
     * hit-testing and by OnPDFPageDisplayed.
     */
    private int siteindex = 0;

    @Override
    public void zuruebersicht() {
        if(getFragmentManager() != null){
            getFragmentManager().popBackStack();
        }
    }

    /**
     * Turns tap hit-testing on or off and redraws the view.
     */
    @Override
    public void toggleEinzelartikel(boolean state) {
        mInView = state;
        invalidateCanvas();

    }

    /**
     * Hides the view behind a spinner until OnPDFPageRendered shows it again.
     */
    @Override
    public void OnPDFPageChanged(int page){
        if (pdf_view != null && progress_pdf != null) {
            pdf_view.setVisibility(View.GONE);
            progress_pdf.setVisibility(View.VISIBLE);
            progress_pdf.setIndeterminate(true);
        }
    }

    @Override
    public void OnPDFPageRendered(ILayoutView.IVPage pg) {
        if (pdf_view != null && progress_pdf != null) {
            pdf_view.setVisibility(View.VISIBLE);
            progress_pdf.setVisibility(View.GONE);
            progress_pdf.setIndeterminate(false);
        }
    }

    /**
     * Records, for the page on screen, the stored size from pages and the view's document size,
     * plus two ratios of them, for drawRect to read. Uses siteindex, so pages must already be set.
     */
    @Override
    public void OnPDFPageDisplayed(Canvas cvs, ILayoutView.IVPage pg) {

        canvasHashMap = new HashMap<>();
        canvasHashMap.put("issueheight", (float)pages.get(siteindex).height);
        canvasHashMap.put("issuewidth", (float)pages.get(siteindex).width);
        canvasHashMap.put("newHeight", (float)pdf_view.vGetDocH());
        canvasHashMap.put("newWidth", (float)pdf_view.vGetDocW());
        canvasHashMap.put("scaleX", canvasHashMap.get("newHeight")/canvasHashMap.get("issueheight"));
        canvasHashMap.put("scaleY", canvasHashMap.get("newWidth")/canvasHashMap.get("issuewidth"));

    }
    /**
     * Runs each draw pass over every element and its media and article children. It stops early
     * until canvasHashMap and elements both exist.
     */
    @Override
    public void onDraw(Canvas cvs) {

        if (cvs == null || pdf_view == null) {
            return;
        }

        float y = pdf_view.vGetY();
        float x = pdf_view.vGetX();

        if (pdf_view == null || canvasHashMap == null || elements == null) {
            return;
        }

        for(PageElementModel pe : elements) {
            drawRect(pe, y, x, cvs);
            for(PageElementModel cpe : pe.childElementsMedia) {
                drawRect(cpe, y, x, cvs);
            }
            for(PageElementModel cpe : pe.childElementsArtikel) {
                drawRect(cpe, y, x, cvs);
            }
        }
    }

    private void invalidateCanvas()
    {
        if (pdf_view != null) {
            pdf_view.invalidate();
        }
    }

    /**
     * Layout callbacks that this screen does not act on are left empty.
     */
    @Override
    public void OnPDFOpenJS(String js) {

    }
    @Override
    public void OnPDFOpenSound(int[] paras, String path) {

    }
    @Override
    public void OnPDFOpenMovie(String path) {

    }
    @Override
    public void OnPDFOpen3D(String path) {

    }
    @Override
    public void OnPDFOpenURI(String uri) {

    }
    @Override
    public void OnPDFOpenAttachment(String path) {

    }
    @Override
    public void OnPDFSelectEnd(String str){}
    @Override
    public void OnPDFZoomStart() {}
    @Override
    public void OnPDFZoomEnd() {}
    @Override
    public void OnPDFSearchFinished(boolean found) {

    }
    /**
     * A tap on no annotation is converted to a page position and hit-tested. The y value is
     * replaced by its distance from the unzoomed page height. Example: document height 1600 at
     * scale 2 gives 800, so pos.y 600 becomes 200.
     */
    @Override
    public void OnPDFBlankTapped(MotionEvent e) {
        if (pdf_view != null && elements != null) {
            final PDFLayout.PDFPos pos = pdf_view.PDFGetPos((int) e.getX(), (int) e.getY());
            float pdfHeight = pdf_view.vGetDocH();
            float zoomFactor = pdf_view.vGetScale();
            float pageHeight = pdfHeight/zoomFactor;
            if(mInView && pos != null){
                findElementByCoord(pos.x, Math.abs(pos.y-pageHeight));
            }
        }
    }

    /**
     * Double taps toggle the toolbox. On phones the view's top margin changes with it, 40 dp when
     * shown and 0 when hidden. Returns false.
     */
    @Override
    public boolean OnPDFDoubleTapped(float x, float y) {
        if (toolbox.getVisibility() == View.GONE) {
            toolbox.setVisibility(View.VISIBLE);
            if (getContext() != null && getContext().getApplicationContext() != null && !M31Utils.isTablet(getContext().getApplicationContext())) {
                final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) pdf_view.getLayoutParams();
                layoutParams.setMargins(0, M31Utils.convertDpToPixels(40.0f, getContext().getApplicationContext()), 0, 0);
            }
        } else {
            toolbox.setVisibility(View.GONE);
            if (getContext() != null && getContext().getApplicationContext() != null && !M31Utils.isTablet(getContext().getApplicationContext())) {
                final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) pdf_view.getLayoutParams();
                layoutParams.setMargins(0, 0, 0, 0);
            }
        }
        return false;
    }

    @Override
    public void OnPDFLongPressed(float x, float y) {
    }

    @Override
    public void OnPDFAnnotTapped(int pageno, Page.Annotation annot) {

    }

    @Override
    public void OnPDFPageModified( int pageno )
    {

    }

    /**
     * Sets up a 4-pixel stroke tinted with defaultcolor. It then scales the element's stored
     * offsets by the ratios in canvasHashMap and subtracts the view's scroll position. Any
     * exception, such as a missing map, is logged.
     */
    private void drawRect(PageElementModel pe, float y, float x, Canvas cvs) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        if(getContext() != null && getContext().getApplicationContext() != null){
            int color = ContextCompat.getColor(getContext().getApplicationContext(), R.color.defaultcolor);
            paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
            try {
                Double sx = (pe.mmXBeg+15)*canvasHashMap.get("scaleX")-x;
                Double sy = (pe.mmYBeg+18)*canvasHashMap.get("scaleY")-y;
                sy += pe.mmHeight*canvasHashMap.get("scaleY");
                sx += pe.mmWidth*canvasHashMap.get("scaleX");
            } catch (Exception e) {
                Log.d("Exception", e.getMessage());
            }
        }
    }

    private Bitmap edgeRect = null;

    /**
     * Adds one thumbnail per child element to the current popup's gallery (index 0, media) or
     * sub-article row (index 1, articles). Any other index adds nothing. Must run after
     * createArticlePopup has set those containers.
     */
    private void loadChildItems(PageElementModel selParentElement, View auspopover, int selectedIndex) {
        if (getContext() != null && getContext().getApplicationContext() != null) {
            LinkedList<PageElementModel> elements = new LinkedList<>();
            if (selectedIndex == 0) {
                elements = selParentElement.childElementsMedia;
            } else if (selectedIndex == 1) {
                elements = selParentElement.childElementsArtikel;
            }
            for (final PageElementModel childElement : elements) {
                ImageView iv = new ImageView(getContext().getApplicationContext());
                try {
                    // Cached files are preferred. Resizing to the configured maximum width with
                    // height 0 keeps the aspect ratio, and onlyScaleDown leaves smaller images at
                    // their own size.
                    File picfile = M31Utils.getCachePictureFile(Uri.parse(childElement.elementimage), getContext().getApplicationContext(), selParentElement.issueid);
                    if (!picfile.exists()) {
                        mPicasso.load(Uri.parse(childElement.elementimage))
                                .resize(AppConfig.getMaximagesize(getContext().getApplicationContext()), 0).onlyScaleDown()
                                .into(iv);
                    } else {
                        mPicasso.load(picfile)
                                .resize(AppConfig.getMaximagesize(getContext().getApplicationContext()), 0).onlyScaleDown()
                                .into(iv);
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(M31Utils.convertDpToPixels(150.0f, getContext().getApplicationContext()), ViewGroup.LayoutParams.MATCH_PARENT);
                params.setMargins(0, 20, 20, 20);
                iv.setLayoutParams(params);

                // A tap loads the same image into the popup's full-size image view. It also shows
                // the caption and the overlay frame; the close button hides both again.
                iv.setOnClickListener(view -> {
                    final ImageView touchImgView = auspopover.findViewById(R.id.touchimageview);
                    final ImageView closeBtn = auspopover.findViewById(R.id.close_btn);
                    try {
                        File picfile = M31Utils.getCachePictureFile(Uri.parse(childElement.elementimage), getContext().getApplicationContext(), selParentElement.issueid);
                        if (!picfile.exists()) {
                            mPicasso.load(Uri.parse(childElement.elementimage))
                                    .resize(AppConfig.getMaximagesize(getContext().getApplicationContext()), 0)
                                    .onlyScaleDown().into(touchImgView);
                        } else {
                            mPicasso.load(picfile)
                                    .resize(AppConfig.getMaximagesize(getContext().getApplicationContext()), 0)
                                    .onlyScaleDown().into(touchImgView);
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    touchImgView.setVisibility(View.VISIBLE);
                    final FrameLayout frame = auspopover.findViewById(R.id.allcontentover);
                    final TextView opttext = auspopover.findViewById(R.id.pic_opttext);
                    opttext.setText(childElement.opttext);
                    frame.setBackgroundColor(0xb4000000);
                    frame.setVisibility(View.VISIBLE);

                    closeBtn.setOnClickListener(v -> {
                        touchImgView.setVisibility(View.GONE);
                        frame.setVisibility(View.GONE);
                    });
                });
                if (selectedIndex == 0) {
                    bildergaleriecontainer.addView(iv);
                } else if (selectedIndex == 1) {
                    subartikelcontainer.addView(iv);
                }
            }
        }
    }


    /**
     * Shows the load screen and starts a complete package download for this issue. Callbacks may
     * come from another thread, so each one moves to the UI thread through runOnUiThread before it
     * touches any view. When all tasks finish, the issue is reread and opened.
     */
    private void startDownload(final View myPopUpViewLayout) {
        if (loadScreenRelativeLayout != null) {
            loadScreenRelativeLayout.setVisibility(View.VISIBLE);
        }

        if (progressbar_horizontal != null) {
            progressbar_horizontal.setVisibility(View.VISIBLE);
        }

        if (getContext() != null && getContext().getApplicationContext() != null) {
            downloader = new BackgroundDownloader(getContext().getApplicationContext(), mParam1, AppConfig.PackageType_COMPLETE, new AusgabeDownloadDelegate() {
                @Override
                public void allTaskFinished() {

                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> loadIssueFromDB(issueid, myPopUpViewLayout));
                    }
                }

                @Override
                public void downloadProgressChanged(double progress) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            if (progressbar_horizontal != null && status_textview != null) {

                                if (progressbar_circle.getVisibility() == View.VISIBLE) {
                                    progressbar_circle.setVisibility(View.GONE);
                                }
                                // The fractional progress is cut off to an int for the bar.
                                progressbar_horizontal.setProgress((int) progress);
                                status_textview.setText("Ausgabe wird heruntergeladen!");
                            }
                        });
                    }
                }

                @Override
                public void unzipStart() {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            if (status_textview != null) {
                                if (progressbar_circle.getVisibility() == View.GONE) {
                                    progressbar_circle.setVisibility(View.VISIBLE);
                                }
                                status_textview.setText("Ausgabe wird aufbereitet!");
                            }
                        });
                    }
                }

                // Shows the error text, hides both progress bars, and reports the exception to
                // analytics.
                @Override
                public void error(Exception ex) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            if (status_textview != null) {
                                status_textview.setText("Fehler: " + ex.getMessage());
                                progressbar_circle.setVisibility(View.GONE);
                                progressbar_horizontal.setVisibility(View.GONE);
                            }
                        });
                    }
                    if (getContext() != null && getContext().getApplicationContext() != null) {
                        FirebaseOpts.AnalyticsError element = new FirebaseOpts.AnalyticsError(
                                issueid,
                                "DOWNLOAD",
                                "Einzel PDF Ansicht error!",
                                ex,
                                true,
                                1
                                );

                        FirebaseOpts.sendFirebaseAnalytics(
                                element,
                                getContext().getApplicationContext()
                        );
                    }
                }

                @Override
                public void startDelete() {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            if (status_textview != null) {
                                if (progressbar_circle.getVisibility() == View.GONE) {
                                    progressbar_circle.setVisibility(View.VISIBLE);
                                }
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

    /**
     * Closes the document that failed to open and switches to the page overview for this issue.
     * The message passed in is not shown.
     */
    private void onFail(String err) {
        m_doc.Close();
        m_doc = null;
        // the page overview downloads the pages that do not open again
        if (mListener != null && issue != null) {
            mListener.runFragment(IssuePageView.class, 0, issue.id, issue);
        }
    }
    /**
     * An open result of 0 starts OpenTask. Every other code picks its own message resource, and
     * all of them end in onFail.
     */
    @SuppressWarnings("unused")
    private void ProcessOpenResult(int ret)
    {
        switch (ret) {
            case 0:
                task = new OpenTask(false);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            case -1:
                onFail(getString(R.string.failed_invalid_password));
                break;
            case -2:
                onFail(getString(R.string.failed_encryption));
                break;
            case -3:
                onFail(getString(R.string.failed_invalid_format));
                break;
            case -10:
                onFail(getString(R.string.failed_invalid_path));
                break;
            default:
                onFail(getString(R.string.failed_unknown));
                break;
        }
    }

    /**
     * Handles buttons of the supplement gallery. Index 0 opens a supplement after an access check.
     * Index 2 asks before deleting it locally.
     */
    @Override
    public void onItemClick(final IssuesModel clickedIssue, Integer btnIndex, final ProgressBar bar, final ImageView imageSpeicher) {
        if ( btnIndex == 0) {
            if (getContext() != null && getContext().getApplicationContext() != null) {
                final IssueViewAuthorization issueViewAuthorization = new IssueViewAuthorization(getContext().getApplicationContext());

                // The access check waits until the billing connection is set up. If setup fails or
                // the service disconnects, the same check runs from the access level alone.
                mBillingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                        {
                            // Any subscription in PURCHASED state grants access at once, without
                            // checking the access level.
                            Purchase.PurchasesResult purchaseResult = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);

                            if (purchaseResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                            {
                                boolean purchased = false;
                                if (purchaseResult.getPurchasesList() != null && purchaseResult.getPurchasesList().size() > 0)
                                {
                                    for (Purchase p : purchaseResult.getPurchasesList())
                                    {
                                        if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                                        {
                                            Log.d("dd", p.getOriginalJson());
                                            purchased = true;
                                            break;
                                        }
                                    }
                                }
                                if (purchased)
                                {
                                    isAccessGranted(true, clickedIssue);
                                }
                                else
                                {
                                    // Access is granted when the level result is 1 or the issue
                                    // has no paywall. A result of 2 shows a refusal dialog; any
                                    // other result opens the subscription dialog.
                                    int accessOK = issueViewAuthorization.UserMinAccessLevelAuth(clickedIssue);
                                    if (accessOK != 1 && clickedIssue.paywall) {
                                        if (accessOK == 2) {
                                            new AlertDialog.Builder(getActivity())
                                                    .setTitle("Berechtigung")
                                                    .setMessage("Leider besitzen Sie nicht die Rechte, diese Ausgabe zu lesen")
                                                    .setNegativeButton("Ok", (dialog, id) -> dialog.cancel())
                                                    .show();
                                        } else {
                                            isAccessGranted(false, clickedIssue);
                                        }
                                    } else {
                                        isAccessGranted(true, clickedIssue);
                                    }
                                }
                            }
                        }
                        else
                        {
                            int accessOK = issueViewAuthorization.UserMinAccessLevelAuth(clickedIssue);
                            if (accessOK != 1 && clickedIssue.paywall)
                            {
                                if (accessOK == 2)
                                {
                                    new AlertDialog.Builder(getActivity())
                                            .setTitle("Berechtigung")
                                            .setMessage("Leider besitzen Sie nicht die Rechte, diese Ausgabe zu lesen")
                                            .setNegativeButton("Ok", (dialog, id) -> dialog.cancel())
                                            .show();
                                }
                                else
                                {
                                    isAccessGranted(false, clickedIssue);
                                }
                            }
                            else
                            {
                                isAccessGranted(true, clickedIssue);
                            }
                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        int accessOK = issueViewAuthorization.UserMinAccessLevelAuth(clickedIssue);
                        if (accessOK != 1 && clickedIssue.paywall)
                        {
                            if (accessOK == 2)
                            {
                                new AlertDialog.Builder(getActivity())
                                        .setTitle("Berechtigung")
                                        .setMessage("Leider besitzen Sie nicht die Rechte, diese Ausgabe zu lesen")
                                        .setNegativeButton("Ok", (dialog, id) -> dialog.cancel())
                                        .show();
                            }
                            else
                            {
                                isAccessGranted(false, clickedIssue);
                            }
                        }
                        else
                        {
                            isAccessGranted(true, clickedIssue);
                        }
                    }
                });

            }
        }
        else if( btnIndex == 2) {
            // The delete runs on a background task. The item's spinner replaces its storage icon
            // while it runs.
            if (getActivity() != null) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("L\u00f6schen")
                        .setMessage("Ausgabe wirklich l\u00f6schen?")
                        .setPositiveButton("Ja", (dialog, id) -> {
                            if (getContext() != null && getContext().getApplicationContext() != null && mPref != null) {
                                if (bar != null && imageSpeicher != null) {
                                    bar.setVisibility(View.VISIBLE);
                                    imageSpeicher.setVisibility(View.GONE);
                                }
                                IssueDeleteDelegate del = new IssueDeleteDelegate(this);
                                new DBAsyncTasks.DBDeletetask(del, clickedIssue, mPref).execute();
                            }
                        })
                        .setNegativeButton("Nein", (dialog, id) -> dialog.cancel())
                        .show();
            }

        }
    }

    /**
     * Ends the billing connection, then either opens this same viewer for the supplement or opens
     * the subscription dialog. Finally it closes the gallery popup.
     */
    private void isAccessGranted(final boolean buyPermission, final IssuesModel issue) {
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
        }

        if (buyPermission) {
            if (mListener != null) {
                // Page 0 makes the new viewer start at the last page read for that issue.
                mListener.runFragment(einzelseite_pdf_ansicht.class, issue.id , 0, issue);
            }
        } else {
            if (mListener != null) {
                mListener.openAboDialog(issue);
            }
        }
        popupWindowBeilagen.dismiss();
    }


    /**
     * Picks up the document held by the view when m_doc was cleared.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (m_doc == null) {
            m_doc = pdf_view.PDFGetDoc();
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

    }

    /**
     * Reads an issue with its pages and sections on a background thread and builds elementsPageNo.
     * The issue is delivered on the main thread, and it may be null.
     */
    private static class DBLoadtask extends AsyncTask<Integer, Void, Void> {
        private DBTaskDelegate mDelegate;
        private DBConnect mDB;
        private IssuesModel mModel;
        int mIssueid;

        DBLoadtask(Context context, DBTaskDelegate delegate, int issueid){
            mDelegate = delegate;
            DBConnect.initialize(context);
            mDB = DBConnect.getInstance();
            mIssueid = issueid;
        }

        @Override
        protected Void doInBackground(Integer... integers) {
            mModel = mDB.GetIssueByIDWithPagesAndSections(mIssueid);

            LinkedList<PageNoSectionsModel> pageNoSectionsModelsList = new LinkedList<>();

            if (mModel != null && mModel.pages != null) {
                // For each page number, each section is copied with only the elements on that
                // page, and section is set to the last copy that found one. Example: section A
                // with elements on pages 1 and 3 and section B on page 3 give A for page 1 and B
                // for page 3.
                for (int i = 1; i <= mModel.pages.size(); i++) {
                    PageNoSectionsModel pageNoSections = new PageNoSectionsModel();
                    pageNoSections.pageno = i;

                    for(SectionModel s : mModel.sections){
                        List<PageElementModel> iEnum = Linq
                                .stream(s.elements)
                                .orderBy(node -> node.pagenr)
                                .toList();

                        SectionModel sectionModel = new SectionModel();
                        sectionModel.sectionname = s.sectionname;
                        sectionModel.sort = s.sort;
                        sectionModel.active = s.active;
                        sectionModel.elements = new LinkedList<>();


                        for(PageElementModel p : iEnum){
                            if (p.pagenr == pageNoSections.pageno) {
                                sectionModel.elements.add(p);
                                pageNoSections.section = sectionModel;
                            }
                        }
                    }
                    pageNoSectionsModelsList.add(pageNoSections);
                }
                // Pages without any element are dropped. In the example above, page 2 is left out.
                LinkedList<PageNoSectionsModel> tmpList = new LinkedList<>();
                for (PageNoSectionsModel pageno : pageNoSectionsModelsList) {
                    if (pageno.section != null) {
                        tmpList.add(pageno);
                    }
                }
                mModel.elementsPageNo = tmpList;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void param){
            if( mDelegate != null){
                mDelegate.didLoadIssue(mModel);
            }
        }
    }

    /**
     * Counts all elements of the issue and fetches one page's elements only when the count is
     * positive. Otherwise mElements stays null. Both values go to the delegate on the main thread.
     */
    private static class LoadElementsTask extends AsyncTask<Integer, Void, Void> {
        private DBTaskDelegate mDelegate;
        private DBConnect mDB;
        private LinkedList<PageElementModel> mElements;
        private Integer mPageIDX;
        private int mSize;
        private int mIssueid;

        LoadElementsTask(Context context, DBTaskDelegate delegate, Integer indexpage, int issueid) {
            mDelegate = delegate;
            DBConnect.initialize(context);
            mDB = DBConnect.getInstance();
            mPageIDX = indexpage;
            mIssueid = issueid;
        }

        @Override
        protected Void doInBackground(Integer... integers) {
            if ((mSize = mDB.getIssuePageElementsSizeForIssue(mIssueid)) > 0) {
                mElements = mDB.getIssuePageElementsForPage(mIssueid, mPageIDX);
            }
            Log.d("PDF", "loadElementsForPage: element");
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            if (mDelegate != null) {
                mDelegate.didLoadPageElementList(mElements, mSize);
            }
        }
    }

    /**
     * Shows a spinner, loads the supplements of the given issue in the background, and then fills
     * the horizontal gallery. The no-content text is shown when the list is empty. This fragment
     * is the adapter's delegate, so clicks arrive in onItemClick.
     */
    final void loadIssuesForProspekteFromDB(final IssuesModel forParentIssue, final ProgressBar loadingProgress, final TextView noContentTextView, final RecyclerView recyclerViewIssueGallery) {
        loadingProgress.setVisibility(View.VISIBLE);
        loadingProgress.setIndeterminate(true);
        if (getContext() != null && getContext().getApplicationContext() != null) {
            new DBGettask(getContext().getApplicationContext(), issues -> {
                if (getContext() != null && getContext().getApplicationContext() != null && getContext().getApplicationContext().getFilesDir() != null) {
                    recyclerViewIssueGallery.setLayoutManager(new LinearLayoutManager(getContext().getApplicationContext(), LinearLayoutManager.HORIZONTAL, false));
                    prospekteAdapter = new IssueGridArrayAdapter(getContext().getApplicationContext(), issues, einzelseite_pdf_ansicht.this, false, true, true, true);
                    recyclerViewIssueGallery.setAdapter(prospekteAdapter);

                    loadingProgress.setVisibility(View.GONE);
                    loadingProgress.setIndeterminate(false);
                    recyclerViewIssueGallery.setVisibility(View.VISIBLE);

                    if (issues.size() <= 0) {
                        noContentTextView.setVisibility(View.VISIBLE);
                    } else {
                        noContentTextView.setVisibility(View.GONE);
                    }
                }
            }, forParentIssue).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    }

    /**
     * Receives the issue list loaded by DBGettask on the main thread.
     */
    interface DBGetTaskDelegate {
        void didGetFromDB(LinkedList<IssuesModel> gotList);
    }

    /**
     * Loads issues for the gallery. With an issue it loads that issue's supplements; without one
     * it calls GetMagazines(-1).
     */
    private static class DBGettask extends AsyncTask<String, Void, Void> {
        private DBGetTaskDelegate mDelegate;
        private DBConnect mDB;
        private LinkedList<IssuesModel> mList;
        private IssuesModel mIssue;

        DBGettask(Context context, DBGetTaskDelegate delegate, IssuesModel issue) {

            mDelegate = delegate;
            DBConnect.initialize(context);
            mDB = DBConnect.getInstance();
            mIssue = issue;
        }

        @Override
        protected Void doInBackground(String... strings) {
            if (mIssue != null) {
                mList = new LinkedList<>();
                try {
                    // The supplement list is a JSON array of objects with an "id". For each id the
                    // first stored match is taken, and ids with no stored issue are skipped. On a
                    // parse error, the list keeps the issues read before the error.
                    if (mIssue.beilagen != null && !mIssue.beilagen.equalsIgnoreCase("[]") && !mIssue.beilagen.equalsIgnoreCase("")) {
                        JSONArray issueList = new JSONArray(mIssue.beilagen);
                        for (int i = 0; i < issueList.length(); i++) {

                            JSONObject beilage = issueList.getJSONObject(i);
                            LinkedList<IssuesModel> tmpList = mDB.GetMagazines(beilage.getInt("id"));

                            if (tmpList.size() > 0) {
                                IssuesModel issue = tmpList.getFirst();
                                mList.add(issue);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                mList = mDB.GetMagazines(-1);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            if (mDelegate != null) {
                mDelegate.didGetFromDB(mList);
            }
        }
    }

    /**
     * Callbacks of DBLoadtask and LoadElementsTask. Each task calls only one of the two methods,
     * so callers leave the other one empty.
     */
    interface DBTaskDelegate {
        void didLoadPageElementList(LinkedList<PageElementModel> elements, int totalelements);
        void didLoadIssue(IssuesModel issue);
    }
}
