/*
 * Shows one article element in a WebView whose page is built here as an HTML string, with strips
 * of image and sub-article thumbnails, a bookmark button, text size buttons and read-aloud.
 * onCreate gets the database handle and takes the element from mObject. onCreateView then wires
 * the buttons, picks one random HTML ad, fills both thumbnail strips through loadChildItems,
 * assembles and loads the page, and starts the speech engine, which onDestroyView shuts down. The
 * font size is kept in AppController's shared userfontsize, so a size chosen here is used by every
 * article view rendered after it.
 */
package de.obvenix.epaper;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import de.obvenix.epaper.CostomControls.M31FragmentExt;
import de.obvenix.epaper.Interfaces.OnFragmentInteractionListener;
import de.obvenix.epaper.Models.Ads.htmlOpts;
import de.obvenix.epaper.Models.PageElementModel;
import de.obvenix.epaper.util.AdSingleton;
import de.obvenix.epaper.util.AppConfig;
import de.obvenix.epaper.util.AppController;
import de.obvenix.epaper.util.DBConnect;
import de.obvenix.epaper.util.M31Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Random;

/**
 * A simple {@link Fragment} subclass.
 * Activities that create an instance of this fragment must implement
 * the {@link OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link einzelseite#newInstance} factory method to
 * create an instance of this fragment.
 */
public class einzelseite extends M31FragmentExt {
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Set from the host activity in onAttach and cleared in onDetach.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Article being shown, either taken from mObject in onCreate or set through setSection; while
     * it is null the view keeps its buttons but gets no page content, thumbnails or speech engine.
     */
    private PageElementModel mElement;
    WebView contentarticle;
    /**
     * One flag shared by the gallery and sub-article buttons; it is true while the bottom bar is
     * raised, whichever of the two strips is showing.
     */
    private boolean bildergalerieoffen = false;

    // TODO: Rename and change types of parameters
    int mParam1;
    /**
     * Read from the arguments under the keys shown in onCreate; when mParam2 is 100 the bookmark
     * button is hidden.
     */
    int mParam2;
    LinearLayout bildergaleriecontainer;
    LinearLayout subartikelcontainer;
    DBConnect mDB;
    private int newfontsize = 16;
    private Picasso mPicasso;
    /**
     * Created in onCreateView only when an article is rendered, and shut down in onDestroyView.
     */
    private TextToSpeech textToSpeech;

    public einzelseite() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment einzelseite.
     */
    // TODO: Rename and change types and number of parameters
    public einzelseite newInstance() {

        // Instance method that returns a new fragment with no arguments; the caller has to supply
        // the arguments or the section itself.
        return new einzelseite();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getInt("frag_args_1_string");
            mParam2 = getArguments().getInt("frag_args_2_string");
        }
        // initialize must run before getInstance so that the singleton has an application context
        // to open the database with.
        DBConnect.initialize(getContext().getApplicationContext());
        mDB = DBConnect.getInstance();
        mPicasso = Picasso.get();

        // mElement is replaced only when mObject holds a PageElementModel; otherwise it keeps
        // whatever setSection stored, or stays null.
        if (mObject instanceof PageElementModel) {
            mElement = (PageElementModel) mObject;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootview = inflater.inflate(R.layout.fragment_einzelseite, container, false);

        // CookieManager is a process-wide singleton, so this enables cookies for every WebView in
        // the app, not only this one.
        CookieManager.getInstance().setAcceptCookie(true);

        contentarticle = rootview.findViewById(R.id.contentartikel);
        // A plain WebViewClient keeps navigation inside this view. JavaScript has to stay on
        // because textSizeIncrease and textSizeDecrease change the font through
        // evaluateJavascript.
        contentarticle.setWebViewClient(new WebViewClient());
        contentarticle.setWebChromeClient(new WebChromeClient());
        contentarticle.getSettings().setJavaScriptEnabled(true);
        contentarticle.getSettings().setBuiltInZoomControls(false);
        contentarticle.getSettings().setDisplayZoomControls(false);

        final LinearLayout allcontent = rootview.findViewById(R.id.allcontent);
        bildergaleriecontainer = rootview.findViewById(R.id.bildergaleriecontainer);
        subartikelcontainer = rootview.findViewById(R.id.subartikelcontainer);
        final LinearLayout bottombar = rootview.findViewById(R.id.bottombar);
        ImageButton bildergalerie_btn = rootview.findViewById(R.id.bildergalerie_btn);
        ImageButton subartikel_btn = rootview.findViewById(R.id.subartikel_btn);
        ImageButton textSizeDecreaseBtn = rootview.findViewById(R.id.textSizeDecrease);
        ImageButton textSizeIncreaseBtn = rootview.findViewById(R.id.textSizeIncrease);
        ImageButton speaker = rootview.findViewById(R.id.speaker);

        TextView anzahlsub = rootview.findViewById(R.id.subanzahl);
        TextView anzahlbilder = rootview.findViewById(R.id.bilderanzahl);
        // The sub-article count and button start hidden; the checks below only change their
        // enabled state, alpha and text, not their visibility.
        anzahlsub.setVisibility(View.GONE);
        subartikel_btn.setVisibility(View.GONE);

        if (mElement != null) {
            // An empty media list disables and dims the gallery button. Otherwise the button shows
            // the count, for example "3" for three media children.
            if (mElement.childElementsMedia.size() <= 0) {
                bildergalerie_btn.setEnabled(false);
                bildergalerie_btn.setAlpha(0.2f);
            } else {
                anzahlbilder.setText(String.valueOf(mElement.childElementsMedia.size()));
            }
            if (mElement.childElementsArtikel.size() <= 0) {
                subartikel_btn.setEnabled(false);
                subartikel_btn.setAlpha(0.2f);
            } else {
                anzahlsub.setText(String.valueOf(mElement.childElementsArtikel.size()));
            }

        }


        textSizeDecreaseBtn.setOnClickListener(v -> textSizeDecrease());
        textSizeIncreaseBtn.setOnClickListener(v -> textSizeIncrease());

        // Final copy so that the click lambdas below can capture the element.
        final PageElementModel articleElement = mElement;
        bildergalerie_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click may arrive after the fragment has lost its context, and
                // convertDpToPixels needs one.
                if (getContext() != null && getContext().getApplicationContext() != null) {
                    bildergaleriecontainer.setVisibility(View.VISIBLE);
                    subartikelcontainer.setVisibility(View.GONE);
                    // The first tap raises the bottom bar by 150 dp (a negative translationY moves
                    // it up) and switches to the filled icon. The next tap lowers the bar back to
                    // 0 and restores the outline icon.
                    if (!bildergalerieoffen) {
                        bildergalerie_btn.setImageResource(R.drawable.image_black_voll);
                        subartikel_btn.setImageResource(R.drawable.subartikel_black);
                        bildergalerieoffen = true;
                        bottombar.animate().translationY(M31Utils.convertDpToPixels(-150, getContext().getApplicationContext())).start();

                    } else {
                        bildergalerieoffen = false;
                        bildergalerie_btn.setImageResource(R.drawable.image_black);
                        bottombar.animate().translationY(M31Utils.convertDpToPixels(0, getContext().getApplicationContext())).start();

                    }
                }
            }
        });

        subartikel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getContext() != null && getContext().getApplicationContext() != null) {
                    subartikelcontainer.setVisibility(View.VISIBLE);
                    bildergaleriecontainer.setVisibility(View.GONE);
                    // Uses the same open flag as the gallery button, so the raised or lowered
                    // state of the bar is shared between the two strips.
                    if (!bildergalerieoffen) {
                        subartikel_btn.setImageResource(R.drawable.subartikel_black_invert);
                        bildergalerie_btn.setImageResource(R.drawable.image_black);
                        bildergalerieoffen = true;
                        bottombar.animate().translationY(M31Utils.convertDpToPixels(-150, getContext().getApplicationContext())).start();

                    } else {
                        bildergalerieoffen = false;
                        subartikel_btn.setImageResource(R.drawable.subartikel_black);
                        bottombar.animate().translationY(M31Utils.convertDpToPixels(0, getContext().getApplicationContext())).start();

                    }
                }
            }
        });

        final ImageButton savefavorit = rootview.findViewById(R.id.savefavorit);
        // A second argument of 100 hides the bookmark button for this view.
        if (mParam2 == 100) {
            savefavorit.setVisibility(View.GONE);
        }

        // The starting icon shows whether this element id is already stored as a bookmark: filled
        // if it is, outline if not.
        if (mElement != null && mElement.pe_id != null && mDB != null) {
            if (mDB.checkElementIDSavedTOLesezeichen(mElement.pe_id)) {
                savefavorit.setImageResource(R.drawable.lesezeichenicon_schwarz_invert);
            } else {
                savefavorit.setImageResource(R.drawable.lesezeichenicon_schwarz);
            }
        }
        savefavorit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mElement != null) {
                    // The icon follows the boolean returned by saveLesezeichen: true gives the
                    // filled icon, false the outline icon.
                    if (mDB.saveLesezeichen(mElement.pe_id, mElement.issueid)) {
                        savefavorit.setImageResource(R.drawable.lesezeichenicon_schwarz_invert);
                    } else {
                        savefavorit.setImageResource(R.drawable.lesezeichenicon_schwarz);
                    }
                }
            }
        });

        // Picks one ad option uniformly at random each time the view is created. It stays null
        // when there is no ad data or the option list is empty, and in that case addWerbung
        // returns an empty string for every slot.
        htmlOpts currentadopt = null;
        if (AdSingleton.getInstance().gethtmlAdData() != null && AdSingleton.getInstance().gethtmlAdData().getHtmlOpts() != null && !AdSingleton.getInstance().gethtmlAdData().getHtmlOpts().isEmpty()) {
            Random rand = new Random();

            currentadopt = AdSingleton.getInstance().gethtmlAdData().getHtmlOpts().get(rand.nextInt(AdSingleton.getInstance().gethtmlAdData().getHtmlOpts().size()));
        }


        speaker.setOnClickListener(v -> {
            // Tapping while the engine is speaking stops it. Otherwise the tap reads rawtext aloud
            // and flushes anything still queued. API 21 and later use the four-argument speak with
            // a null utterance id; older releases use the three-argument form.
            if (textToSpeech.isSpeaking()) {
                textToSpeech.stop();
            } else {

                Log.i("TTS", "button clicked: " + "speach");
                int speechStatus = TextToSpeech.SUCCESS;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    speechStatus = textToSpeech.speak(articleElement.rawtext, TextToSpeech.QUEUE_FLUSH, null, null);
                } else {
                    speechStatus = textToSpeech.speak(articleElement.rawtext, TextToSpeech.QUEUE_FLUSH, null);
                }

                // A failed speak call is only logged; nothing is shown to the user.
                if (speechStatus == TextToSpeech.ERROR) {
                    Log.e("TTS", "Error in converting Text to Speech!");
                }
            }
        });
        if (mElement != null && getContext() != null && getContext().getApplicationContext() != null) {

            if (articleElement != null) {


                // Argument 0 fills the image gallery strip and 1 fills the sub-article strip.
                loadChildItems(articleElement, rootview, 0);
                loadChildItems(articleElement, rootview, 1);
                PageElementModel biggestImage = null;

                String html = "";
                // The ad header, when present, is placed inside the head so that it loads before
                // the body.
                String head = "<head>";
                if (AdSingleton.getInstance().gethtmlAdData() != null && AdSingleton.getInstance().gethtmlAdData().getAdHeader() != null)
                    head = head + AdSingleton.getInstance().gethtmlAdData().getAdHeader();
                head = head + "</head>";
                html = html + head;

                // The body is capped at 900px and centred, so wide tablet screens get a readable
                // column.
                html = html + "<body style='max-width:900px; margin:0 auto;padding-left:20px;padding-right: 20px;padding-top:20px;'>";
                String fontsizeheader = "0.8em";
                String fontsizesubheader = "0.8em";
                // Tablets get larger headings, for example 1.3em for the title instead of 0.8em.
                if (M31Utils.isTablet(getContext().getApplicationContext())) {
                    fontsizeheader = "1.3em";
                    fontsizesubheader = "1.2em";
                }
                html = html + addWerbung(currentadopt, "adTop");
                // The title and subtitle are concatenated directly into the markup, so any HTML
                // they contain is rendered as HTML.
                html = html + "<div style=\"color: #000; font-family:Georgia; font-size:" + fontsizeheader + "; text-align:center; min-width:80%; margin: 0 auto;\"><h1>" + articleElement.articletitle + "</h1></div>";
                html = html + "<div style=\" color: #000; font-family:Verdana; text-align:center; font-size:" + fontsizesubheader + ";  min-width:80%; margin: 0 auto;\"><h3>" + articleElement.articlesubtitle + "</h3></div>";

                //TODO Displayform float-left oder prozente
                html = html + "<div style=\" min-width:80%; margin: 0 auto; \">";

                // Bild
                if (articleElement.elementimage != null && articleElement.childElementsMedia != null && articleElement.childElementsMedia.size() > 0) {
                    if (articleElement.childElementsMedia != null) {
                        for (PageElementModel childEle : articleElement.childElementsMedia) {
                            // A child replaces the current pick when either its width or its
                            // height is larger. For example, 800x600 followed by 700x900 switches
                            // to the second because 900 > 600.
                            if (biggestImage == null || childEle.elementimagesizeWidth > biggestImage.elementimagesizeWidth || childEle.elementimagesizeHeight > biggestImage.elementimagesizeHeight) {
                                biggestImage = childEle;
                            }
                        }
                    }
                    // Zeige das größte Bild, sofern es im Cache liegt
                    if (biggestImage != null) {
                        try {
                            // If getCachePictureFile throws, the stack trace is printed and the
                            // page is built without the lead image.
                            File file = M31Utils.getCachePictureFile(Uri.parse(biggestImage.elementimage), getContext().getApplicationContext(), articleElement.issueid);
                            String maxPx = "max-width: 100%; min-width:40%;margin: 0px 10px 10px 0px;";
                            if (M31Utils.isTablet(getContext().getApplicationContext())) {
                                maxPx = "max-width: 70%; min-width:40%;  float:left;margin: 0px 10px 10px 0px;";
                            }
                            // The image is embedded only when its cached file exists on disk; it
                            // is never fetched from the network here. On tablets it floats left at
                            // up to 70% of the width.
                            html = html + (file.exists() ? "<div style=\"" + maxPx + "\"><img style='width:100%;' src=\"" + file.getAbsolutePath() + "\"> <div style=\"font-weight:bold; \">" + biggestImage.opttext + "</div>" : "");

                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }


                    }
                }
                html = html + "</div>";

                html = html + addWerbung(currentadopt, "adUnderImage");
                // The id 'content' is the element that the font size scripts target. Its starting
                // size comes from the shared userfontsize.
                html = html + "<div id='content' style=\"text-align: justify; font-family:Arial; font-size:" + AppController.getInstance().userfontsize + "px; \">" + articleElement.articletext + "</div>";
                html = html + addWerbung(currentadopt, "adBottom");
                html = html + "</div>";
                html = html + "</body>";
                contentarticle.loadDataWithBaseURL("file:///", html, "text/html", "UTF-8", null);

                // The engine initialises asynchronously. onInit selects German; a missing or
                // unsupported language is only logged, while a failed initialisation shows a
                // toast.
                textToSpeech = new TextToSpeech(getContext().getApplicationContext(), new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                        if (status == TextToSpeech.SUCCESS) {
                            int result = textToSpeech.setLanguage(Locale.GERMANY);
                            //TODO UI Element mit Language Abfrage
                            if (result == TextToSpeech.LANG_MISSING_DATA
                                    || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                                Log.e("TTS", "The Language is not supported!");
                            } else {
                                Log.i("TTS", "Language Supported.");
                            }
                            Log.i("TTS", "Initialization success.");
                        } else {
                            Toast.makeText(getContext().getApplicationContext(), "TTS Initialization failed!", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }

        return rootview;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Activity activity = null;
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
        try {
            // When the context is not an Activity, activity is null and casting null succeeds, so
            // mListener becomes null without an exception. When the activity does not implement
            // the interface, the ClassCastException is rethrown with the activity named.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDestroyView() {
        // onCreateView makes a speech engine for each view
        if (textToSpeech != null) textToSpeech.shutdown();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference so the detached fragment no longer points at the activity.
        mListener = null;
    }

    /**
     * child selects the list: 0 for media and 1 for sub-articles; any other value leaves an empty
     * list and adds nothing. Each child gets a 150 dp wide thumbnail in the matching container,
     * and tapping the thumbnail opens a full-size overlay with its caption.
     */
    private void loadChildItems(PageElementModel pageElement, View rootview, int child) {
        if (getContext() != null && getContext().getApplicationContext() != null) {
            LinkedList<PageElementModel> childList = new LinkedList<>();
            if (child == 0) {
                childList = pageElement.childElementsMedia;
            } else if (child == 1) {
                childList = pageElement.childElementsArtikel;
            }
            for (final PageElementModel tempChild : childList) {
                ImageView imgView = new ImageView(getContext().getApplicationContext());

                try {
                    // The cached file is preferred over the remote URL. If the cache lookup
                    // throws, the thumbnail stays empty but is still added.
                    File file = M31Utils.getCachePictureFile(Uri.parse(tempChild.elementimage), getContext().getApplicationContext(), pageElement.issueid);
                    if (!file.exists()) {
                        // A height of 0 in resize keeps the aspect ratio from the target width,
                        // and onlyScaleDown leaves images that are already smaller untouched.
                        mPicasso.load(Uri.parse(tempChild.elementimage)).resize(AppConfig.getMaximagesize(getContext().getApplicationContext()), 0).onlyScaleDown().into(imgView);
                    } else {
                        mPicasso.load(file).resize(AppConfig.getMaximagesize(getContext().getApplicationContext()), 0).onlyScaleDown().into(imgView);

                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(M31Utils.convertDpToPixels(150, getContext().getApplicationContext()), ViewGroup.LayoutParams.MATCH_PARENT);
                // These margins are raw pixels, unlike the 150 dp width above.
                params.setMargins(0, 20, 20, 20);
                imgView.setLayoutParams(params);
                imgView.setOnClickListener(v -> {
                    // The overlay views are looked up at tap time from the root view, so every
                    // thumbnail shares the same overlay.
                    ImageView touchimageview = rootview.findViewById(R.id.touchimageview);
                    ImageView close_btn = rootview.findViewById(R.id.close_btn);
                    try {
                        File file = M31Utils.getCachePictureFile(Uri.parse(tempChild.elementimage), getContext().getApplicationContext(), pageElement.issueid);
                        if (!file.exists()) {
                            mPicasso.load(Uri.parse(tempChild.elementimage)).resize(AppConfig.getMaximagesize(getContext().getApplicationContext()), 0).onlyScaleDown().into(touchimageview);
                        } else {
                            mPicasso.load(file).resize(AppConfig.getMaximagesize(getContext().getApplicationContext()), 0).onlyScaleDown().into(touchimageview);

                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }

                    touchimageview.setVisibility(View.VISIBLE);
                    FrameLayout allcontent = rootview.findViewById(R.id.allcontentover);
                    TextView pictext = rootview.findViewById(R.id.pic_opttext);
                    pictext.setText(tempChild.opttext);
                    // The colour is ARGB, giving a translucent black layer behind the enlarged
                    // image.
                    allcontent.setBackgroundColor(0xb4000000);
                    allcontent.setVisibility(View.VISIBLE);
                    // The close handler is set again on every tap; it hides both the image and the
                    // overlay.
                    close_btn.setOnClickListener(v1 -> {
                        touchimageview.setVisibility(View.GONE);
                        allcontent.setVisibility(View.GONE);
                    });
                });
                // The thumbnail goes into the strip that matches the list it came from.
                if (child == 0) {
                    bildergaleriecontainer.addView(imgView);
                } else if (child == 1) {
                    subartikelcontainer.addView(imgView);
                }
            }
        }
    }


    @Override
    public void textSizeIncrease() {
        // Raises the shared size by 2px while it is below 32. For example, 30 becomes 32, and at
        // 32 it stays 32.
        AppController.getInstance().userfontsize = AppController.getInstance().userfontsize < 32 ? AppController.getInstance().userfontsize + 2 : AppController.getInstance().userfontsize;
        // Applies the new size to the loaded page without rebuilding the HTML; the callback only
        // logs the script result.
        String command = "document.getElementById('content').style.fontSize='" + AppController.getInstance().userfontsize + "px'";
        contentarticle.evaluateJavascript(command, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {

                Log.d("einzelartikel", s);

            }
        });

    }

    @Override
    public void textSizeDecrease() {
        // Lowers the size by 2px while it is above 15. For example, 16 becomes 14, and at 14 it
        // stays 14.
        AppController.getInstance().userfontsize = AppController.getInstance().userfontsize > 15 ? AppController.getInstance().userfontsize - 2 : AppController.getInstance().userfontsize;
        String command = "document.getElementById('content').style.fontSize='" + AppController.getInstance().userfontsize + "px'";
        contentarticle.evaluateJavascript(command, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {

                Log.d("einzelartikel", s);

            }
        });
    }


    @Override
    public void zuruebersicht() {
        // getFragmentManager returns null when the fragment is not attached; otherwise popping the
        // back stack returns to the previous screen.
        if (getFragmentManager() != null) {
            getFragmentManager().popBackStack();
        }
    }

    /**
     * Returns the ad body for the device type only when that ad's configured position matches pos,
     * ignoring case. Because each ad has one position per device type, its body ends up in at most
     * one of the three slots; with a null ad every slot gets an empty string.
     */
    private String addWerbung(htmlOpts ad, String pos) {
        String adstring = "";
        if (ad != null) {
            if (M31Utils.isTablet(getContext().getApplicationContext())) {
                if (ad.adBodyPositionTablet.equalsIgnoreCase(pos)) {
                    adstring = adstring + ad.adBodyTablet;
                }
            } else {
                if (ad.adBodyPositionPhone.equalsIgnoreCase(pos)) {
                    adstring = adstring + ad.adBodyPhone;
                }
            }
        }
        return adstring;
    }

    /**
     * Only takes effect if it is called before onCreateView builds the page, and onCreate replaces
     * it when mObject holds a PageElementModel.
     */
    public void setSection(PageElementModel pageElementModel) {
        mElement = pageElementModel;
    }


}
