/*
 * Lists four legal-information buttons, each opening a dialog with a WebView. A tap inflates the
 * WebView, starts a JSON request for one info page, and shows the dialog right away. The WebView
 * is filled with the response's "content" HTML whenever it arrives. The host activity must
 * implement OnFragmentInteractionListener.
 */
package de.obvenix.epaper;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.android.volley.VolleyError;

import de.obvenix.epaper.CostomControls.M31FragmentExt;
import de.obvenix.epaper.Interfaces.M31JsonFetchDelegate;
import de.obvenix.epaper.Interfaces.OnFragmentInteractionListener;
import de.obvenix.epaper.util.AppConfig;
import de.obvenix.epaper.util.M31JsonFetch;

import org.json.JSONObject;

public class RechtlichesFragment extends M31FragmentExt {
    private OnFragmentInteractionListener mListener;
    private Integer mParam1;
    private Integer mParam2;

    /**
     * Supplies CompletePath, the base that each info request is appended to.
     */
    private AppConfig config;

    public RechtlichesFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // A missing key makes getInt return 0.
            mParam1 = getArguments().getInt("frag_args_1_string");
            mParam2 = getArguments().getInt("frag_args_2_string");
        }

        config = new AppConfig();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rechtliches, container, false);

        RelativeLayout agbButton = view.findViewById(R.id.agb_btn);
        RelativeLayout impressumButton = view.findViewById(R.id.impressum_btn);
        RelativeLayout datenschutzButton = view.findViewById(R.id.datenschutz_btn);
        RelativeLayout lizenzenButton = view.findViewById(R.id.lizenzen_btn);

        // Ids do not follow button order: agb is 0, datenschutz 1, impressum 2, lizenzen 3,
        // matching the branches in openAlertWindow.
        agbButton.setOnClickListener(v -> openAlertWindow(0));
        impressumButton.setOnClickListener(v -> openAlertWindow(2));
        datenschutzButton.setOnClickListener(v -> openAlertWindow(1));
        lizenzenButton.setOnClickListener(v -> openAlertWindow(3));

        return view;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host without the listener throws a RuntimeException.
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
        mListener = null;
    }

    /**
     * Builds a WebView dialog for one page, chosen by paramId 0 to 3. Values outside that range
     * send no request, so the dialog opens empty.
     */
    private void openAlertWindow(int paramId){
        // Inflated with no parent, since the dialog becomes its parent in setView.
        View layout = getLayoutInflater().inflate(R.layout.fragment_webview, null);
        final WebView webview = layout.findViewById(R.id.webview);

        webview.setWebChromeClient(new WebChromeClient());
        // A plain WebViewClient keeps link navigation inside this WebView.
        webview.setWebViewClient(new WebViewClient());
        WebSettings webSettings = webview.getSettings();
        // Scripts inside the fetched HTML can run.
        webSettings.setJavaScriptEnabled(true);

        // Without a context no request is sent, but the dialog below still opens with a blank
        // WebView.
        if(getContext() != null && getContext().getApplicationContext() != null) {
            M31JsonFetch request = new M31JsonFetch(getContext().getApplicationContext(), new M31JsonFetchDelegate() {
                @Override
                public boolean didfinishFetchingJson(JSONObject response, Integer id) {
                    // A missing "content" key loads an empty string. The HTML is loaded as it is,
                    // not read as a URL, so a '#' or '%' in it stays text.
                    webview.loadDataWithBaseURL(null, response.optString("content"), "text/html", "UTF-8", null);
                    return false;
                }

                @Override
                public void didReceiveError(VolleyError error) {

                }
            }, 1);

            // Each paramId adds a different info query value to the same endpoint, all with
            // request id 1.
            if (paramId == 0) {
                request.getJsonResponse(config.CompletePath + "getInfoDatav2.php?info=agb", 1);
            } else if (paramId == 1) {
                request.getJsonResponse(config.CompletePath + "getInfoDatav2.php?info=datenschutz", 1);
            } else if (paramId == 2) {
                request.getJsonResponse(config.CompletePath + "getInfoDatav2.php?info=impressum", 1);
            } else if (paramId == 3) {
                request.getJsonResponse(config.CompletePath + "getInfoDatav2.php?info=infoandroid", 1);
            }
        }

        // The dialog may already be open when the response arrives; the WebView then updates in
        // place.
        if(getActivity() != null) {
            AlertDialog.Builder builder;
            // From Lollipop on, the dialog uses the platform Material light alert theme.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
            } else {
                builder = new AlertDialog.Builder(getActivity());
            }

            builder.setView(layout);

            builder.setPositiveButton("Schließen", (dialog, which) -> {
                dialog.dismiss();
            }).create().show();
        }
    }
}
