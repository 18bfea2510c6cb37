/*
 * Shows a photo gallery as a pager of gallerie_picture_detail pages. onCreate reads the mm and ms
 * query parameters from the href of the GallerieModel in mObject. onCreateView then loads the
 * gallery at once, or on a mobile connection only after the user agrees in a dialog.
 * setGalleryData requests galleryContentUrl with those two parameters, turns the returned JSON
 * array into a list of GallerieItemModel, and sets a new ScreenSlidePagerAdapter on the pager.
 * That adapter hands each page its item, the gallery name, its index and the total count.
 */
package de.obvenix.epaper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.android.volley.VolleyError;

import de.obvenix.epaper.CostomControls.ExtendedViewPager;
import de.obvenix.epaper.CostomControls.M31FragmentExt;
import de.obvenix.epaper.Interfaces.OnFragmentInteractionListener;
import de.obvenix.epaper.Interfaces.VolleyPostResponseDelegate;
import de.obvenix.epaper.Models.GallerieItemModel;
import de.obvenix.epaper.Models.GallerieModel;
import de.obvenix.epaper.util.AppConfig;
import de.obvenix.epaper.util.AppController;
import de.obvenix.epaper.util.FirebaseOpts;
import de.obvenix.epaper.util.NetworkUtils;
import de.obvenix.epaper.util.PostRequestWithVolley;

import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class gallerie_ScreenSlider extends M31FragmentExt { // Fragment

    /**
     * Set in onCreateView and read later by the asynchronous response in setGalleryData.
     */
    private ExtendedViewPager gallerypager;
    private String mm;
    private String ms;
    private GallerieModel mGallerieModel;
    private OnFragmentInteractionListener mListener;
    private Integer mParam1;
    private Integer mParam2;

    public gallerie_ScreenSlider() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getInt("frag_args_1_string");
            mParam2 = getArguments().getInt("frag_args_2_string");
        }
        mGallerieModel = (GallerieModel) super.mObject;

        // mGallerieModel must be set through mObject before onCreate; getQueryParameter returns
        // null for a missing parameter.
        Uri uri = Uri.parse(mGallerieModel.href);
        mm = uri.getQueryParameter("mm");
        ms = uri.getQueryParameter("ms");

        if (AppController.getInstance() != null) {
            FirebaseOpts.sendFirebaseAnalytics(new FirebaseOpts.AnalyticsEvent(0, "SCREEN", "SCREEN_OPEN", "GalleriePageViewController", 0, "event_screen"), getActivity());
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_gallerie_screenslider, container, false);

        gallerypager = view.findViewById(R.id.gallerypager);

        // Without an activity nothing is loaded and the pager keeps no adapter.
        if (getActivity() != null) {
            boolean isMobile = NetworkUtils.getInstance(getActivity()).isMobileNetwork();
            // Warnung anzeigen wenn es über das Mobile netzwerk geladen wird.
            if (isMobile) {
                // Only the positive button starts loading; declining just closes the dialog and
                // leaves the pager empty.
                new AlertDialog.Builder(getActivity())
                        .setTitle("Bilder laden?")
                        .setMessage("Möchten sie die Bilder wirklich über ihre Mobile Datenverbindung laden. Ein Bild ist ca. 500KB groß.")
                        .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                            setGalleryData();
                        })
                        .setNegativeButton(android.R.string.no, (dialog, which) -> dialog.dismiss())
                        .create().show();
            } else {
                setGalleryData();
            }
        }
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        onAttachToContext(context);
    }

    /*
     * Deprecated on API 23
     * Use onAttachToContext instead
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // From API 23 on, onAttach(Context) does the cast; on older versions this overload runs it
        // as well, which only assigns the same listener again.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onAttachToContext(activity);
        }
    }

    /*
     * Called when the fragment attaches to the context
     */
    protected void onAttachToContext(Context context) {
        // Rethrows a failed cast with a message naming the host, so a host without the listener
        // cannot attach.
        try {
            mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Replaced by each successful response; no adapter exists until the first response arrives.
     */
    private ScreenSlidePagerAdapter mPagerAdapter;

    private void setGalleryData() {
        // Returns without requesting when the model or the context is missing, as after the
        // fragment has been detached.
        if (mGallerieModel == null || getContext() == null || getContext().getApplicationContext() == null) {
            return;
        }

        // The query string is built by appending mm and ms to galleryContentUrl, and an empty
        // parameter map is passed along with the application context.
        PostRequestWithVolley gal_request = new PostRequestWithVolley(AppConfig.galleryContentUrl + "?mm=" + mm + "&ms=" + ms, getContext().getApplicationContext(), new HashMap<>(), new VolleyPostResponseDelegate() {
            // A failed request leaves the pager as it is, and nothing retries it.
            @Override
            public void onFailed(VolleyError error) {
                // Do nothing
            }

            @Override
            public void onSuccess(String response) {
                try {
                    JSONArray resJson = new JSONArray(response);
                    LinkedList<GallerieItemModel> gall_list = new LinkedList<>();
                    // Each array entry becomes one model in the same order, so a page index equals
                    // its array index.
                    for (int i = 0; i < resJson.length(); i++) {
                        JSONObject obj = resJson.optJSONObject(i);
                        GallerieItemModel gi = new GallerieItemModel(obj);
                        gall_list.add(gi);
                    }

                    // The response arrives asynchronously; the fragment and its view may be gone.
                    if (isAdded() && getView() != null && gallerypager != null) {

                        // The child fragment manager ties the page fragments to this fragment's
                        // lifecycle.
                        mPagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager(), gall_list);
                        gallerypager.setAdapter(mPagerAdapter);
                    }

                } catch (JSONException e) {
                    // Malformed JSON is only logged, and the pager keeps its previous adapter, if
                    // any.
                    e.printStackTrace();
                }
            }
        });
        // Nothing is sent until startRequest is called.
        gal_request.startRequest();
    }


    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

        LinkedList<GallerieItemModel> mGalList;

        public ScreenSlidePagerAdapter(FragmentManager fm, LinkedList<GallerieItemModel> gallist) {
            super(fm);
            mGalList = gallist;
        }

        @Override
        public Fragment getItem(int position) {
            gallerie_picture_detail detail = new gallerie_picture_detail();
            // Page data goes through public fields instead of arguments, set before the page is
            // added so its onCreate finds mObject. For position 0 of 12 items, mParam1 is 0 and
            // mParam2 is 12, which the page shows as Bild 1 von 12.
            detail.mObject = mGalList.get(position);
            detail.galName = mGallerieModel.name;
            detail.mParam1 = position;
            detail.mParam2 = mGalList.size();
            return detail;
        }

        @Override
        public int getCount() {
            return mGalList.size();
        }
    }

}
