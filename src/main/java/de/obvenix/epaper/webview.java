/*
 * Displays either a web page or an info text in a WebView and can read the page text aloud. A URL
 * handed over as the fragment's object is loaded directly. Otherwise the first argument picks one
 * of four info pages, whose HTML is fetched as JSON and loaded from its content field. Navigation
 * started inside the page is passed to the system as a view intent. A TextToSpeech engine is
 * created with the view and released in onDetach, and analytics events mark the screen opening in
 * onCreate and closing in onDetach.
 */
package de.obvenix.epaper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.VolleyError;

import de.obvenix.epaper.CostomControls.M31FragmentExt;
import de.obvenix.epaper.Interfaces.M31JsonFetchDelegate;
import de.obvenix.epaper.Interfaces.OnFragmentInteractionListener;
import de.obvenix.epaper.util.AppConfig;
import de.obvenix.epaper.util.FirebaseOpts;
import de.obvenix.epaper.util.M31JsonFetch;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.jsoup.Jsoup;

public class webview extends M31FragmentExt {
    /**
     * Keys under which newInstance stores its two string arguments.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private OnFragmentInteractionListener mListener;

    private Integer mParam1;
    private Integer mParam2;

    private TextToSpeech textToSpeech;

    private AppConfig config;
    /**
     * Empty means no URL was handed over, so onCreateView fetches an info page instead.
     */
    private String url = "";


    WebView webView;

    public webview() {
        // Required empty public constructor
    }

    public static webview newInstance(String param1, String param2) {
        webview fragment = new webview();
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
            mParam1 = getArguments().getInt("frag_args_1_string");
            // A missing key gives 0, which selects the first info page.
            mParam2 = getArguments().getInt("frag_args_2_string");
        }

        // mObject comes from M31FragmentExt. Only a String value is taken as the URL, and any
        // other type is ignored.
        if (mObject!=null) {
            if (mObject instanceof String) {
                this.url = (String) mObject;
            }
        }

        // Supplies CompletePath, the base of the info page requests.
        this.config = new AppConfig();

        if (getContext() != null && getContext().getApplicationContext() != null) {
            // Records the screen opening, and is skipped when the fragment has no context yet.
            FirebaseOpts.AnalyticsEvent open =
                    new FirebaseOpts.AnalyticsEvent(0, "SCREEN", "SCREEN_OPEN","Informationen/Datenschutz/Impressum",1,"event_screen");
            FirebaseOpts.sendFirebaseAnalytics(open, getContext().getApplicationContext());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_webview, container, false);

        webView = v.findViewById(R.id.webview);
        ProgressBar loadingimage = v.findViewById(R.id.loadingimage);

        ImageView speakerView = v.findViewById(R.id.speaker_img);

        RelativeLayout action_bar = v.findViewById(R.id.act_bar);

        action_bar.setVisibility(View.GONE);

        webView.setWebChromeClient(new WebChromeClient());

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // From the start of each load until it finishes, the WebView stays hidden and the
                // spinner is shown, so a partly rendered page is never visible.
                webView.setVisibility(View.GONE);
                loadingimage.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                webView.setVisibility(View.VISIBLE);
                loadingimage.setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Hands the requested address to the system as a view intent. Returning true stops
                // the WebView from loading it itself.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(request.getUrl());
                startActivity(intent);
                return true;
            }
        });

        // The speaker action runs a script in the page, which needs JavaScript.
        webView.getSettings().setJavaScriptEnabled(true);

        if(!this.url.isEmpty()){
            webView.loadUrl(this.url);
        } else {
            if (getContext() != null && getContext().getApplicationContext() != null) {
                M31JsonFetch jsonFetch = new M31JsonFetch(getContext().getApplicationContext(), new M31JsonFetchDelegate() {
                    @Override
                    public boolean didfinishFetchingJson(JSONObject responseJson, Integer downloadID) {
                        // The content field holds HTML. optString gives an empty string when the
                        // field is absent, which leaves the page blank.
                        webView.loadDataWithBaseURL(null, responseJson.optString("content"), "text/html", "UTF-8", null);
                        return false;
                    }

                    @Override
                    public void didReceiveError(VolleyError error) {
                    }
                },1);

                // Maps the index to an info key: 0 agb, 1 datenschutz, 2 impressum, 3 infoandroid.
                // Any other value sends no request, and the WebView stays empty.
                if (mParam1 == 0) {
                    jsonFetch.getJsonResponse(config.CompletePath + "getInfoDatav2.php?info=agb", 1);
                } else if (mParam1 == 1) {
                    jsonFetch.getJsonResponse(config.CompletePath + "getInfoDatav2.php?info=datenschutz", 1);
                } else if (mParam1 == 2) {
                    jsonFetch.getJsonResponse(config.CompletePath + "getInfoDatav2.php?info=impressum", 1);
                } else if (mParam1 == 3) {
                    jsonFetch.getJsonResponse(config.CompletePath + "getInfoDatav2.php?info=infoandroid", 1);
                }
            }
        }

        // getContext() is assumed non-null here, unlike the guarded calls above. Setup is
        // asynchronous, so speaking only works after onInit reports success. The engine of an
        // earlier view goes first.
        if (textToSpeech != null) textToSpeech.shutdown();
        textToSpeech = new TextToSpeech(getContext().getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if(status == TextToSpeech.SUCCESS){
                    // Asks for German. Missing data or missing support is only logged, so a later
                    // speak request still goes ahead.
                    int result = textToSpeech.setLanguage(Locale.GERMANY);

                    if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED){
                        Log.e("TTS", "The Language is not supported!");
                    } else {
                        Log.i("TTS", "Language Supported.");
                    }
                    Log.i("TTS", "Initialization success.");
                } else {
                    // A failed initialization is shown as a short toast.
                    Toast.makeText(getContext().getApplicationContext(), "TTS Initialization failed!", Toast.LENGTH_SHORT).show();
                }
            }
        });


        speakerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the text of elements with the pdb-richtext-field class using the jQuery $
                // function from the loaded page. The result comes back as a JSON-encoded string: it
                // is decoded, and Jsoup removes any markup from it.
                webView.evaluateJavascript("$('.pdb-richtext-field').text();",  value-> {

                    // If the value is not valid JSON, the raw value is used as it is. For example,
                    // a returned value of "A <b>B</b>" in JSON quotes decodes to A <b>B</b>, which
                    // Jsoup turns into A B.
                    String decoded = value;
                    try {
                        decoded = String.valueOf(new JSONTokener(value).nextValue());
                    } catch (JSONException ignored) {
                    }
                    String textToSpeechText = Jsoup.parse(decoded).text().replace("\n", "");

                    // The same button toggles. A tap during speech stops it; otherwise the page
                    // text is spoken with QUEUE_FLUSH, which replaces anything still queued.
                    if(textToSpeech.isSpeaking()){
                        textToSpeech.stop();
                    }else {

                        Log.i("TTS", "button clicked: speach");
                        int speechStatus;

                        // The speak form with an utterance id exists from Lollipop on, and older
                        // devices use the three-argument form.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            speechStatus = textToSpeech.speak(textToSpeechText, TextToSpeech.QUEUE_FLUSH, null, null);
                        } else {
                            speechStatus = textToSpeech.speak(textToSpeechText, TextToSpeech.QUEUE_FLUSH, null);
                        }

                        // Only a rejected request is logged; completion of the speech is not
                        // reported.
                        if (speechStatus == TextToSpeech.ERROR) {
                            Log.e("TTS", "Error in converting Text to Speech!");
                        }
                    }
                });
            }
        });


        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Activity activity = null;
        if (context instanceof Activity){
            activity = (Activity) context;
        }
        try {
            // A context that is not an Activity leaves activity null, and casting null stores null
            // without an exception. An Activity that lacks the interface is rethrown with its name
            // in the message.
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
        // Stops any speech and shuts down the engine created in onCreateView.
        if(this.textToSpeech != null){
            this.textToSpeech.stop();
            this.textToSpeech.shutdown();
        }

        if (getContext() != null && getContext().getApplicationContext() != null) {
            // Sends the close event for the screen named in onCreate, but only when a context is
            // still available.
            FirebaseOpts.AnalyticsEvent close =
                    new FirebaseOpts.AnalyticsEvent(0, "SCREEN", "SCREEN_CLOSE","Informationen/Datenschutz/Impressum",1,"event_screen");
            FirebaseOpts.sendFirebaseAnalytics(close, getContext().getApplicationContext());
        }
    }
}
