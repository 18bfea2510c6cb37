/*
 * Shows one gallery picture with a caption and a background tinted from the picture. The pager in
 * gallerie_ScreenSlider fills mObject, galName, mParam1 and mParam2 before the fragment is
 * created. onCreate takes the item from mObject, and onCreateView writes the caption and loads the
 * picture with Picasso. Once the bitmap is in place, Palette extracts its dominant color
 * asynchronously and the root view's background is set from it.
 */
package de.obvenix.epaper;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.palette.graphics.Palette;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import de.obvenix.epaper.CostomControls.M31FragmentExt;
import de.obvenix.epaper.CostomControls.TouchImageView;
import de.obvenix.epaper.Interfaces.OnFragmentInteractionListener;
import de.obvenix.epaper.Models.GallerieItemModel;
import de.obvenix.epaper.util.AppConfig;
import de.obvenix.epaper.util.M31Utils;

public class gallerie_picture_detail extends M31FragmentExt { // Fragment

    private GallerieItemModel gallerieModel;
    /**
     * Only tested against null: a non-null value turns on the caption, but its own text is not
     * shown.
     */
    public String galName;
    private OnFragmentInteractionListener mListener;
    /**
     * Zero-based page index and total page count, used only for the caption.
     */
    public Integer mParam1;
    public Integer mParam2;


    public gallerie_picture_detail() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mObject must hold a GallerieItemModel before onCreate runs.
        gallerieModel = (GallerieItemModel) super.mObject;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_gallerie_picture_detail, container, false);

        TouchImageView imgdisplay = view.findViewById(R.id.touchimageview);
        TextView txt_photographer = view.findViewById(R.id.textview_pic_caption);

        if (galName != null) {
            // Index 4 of 10 gives Bild 5 von 10, because mParam1 starts at 0.
            txt_photographer.setText("Foto: " + gallerieModel.author + " / Bild " + (mParam1+1) + " von " + mParam2);
        }

        if (gallerieModel != null && gallerieModel.url != null) {
            // The width is limited to AppConfig.MAXIMAGESIZE, and a height of 0 keeps the aspect
            // ratio; onlyScaleDown leaves smaller pictures at their own size.
            Picasso.get().load(gallerieModel.url)
                    .resize(AppConfig.MAXIMAGESIZE, 0)
                    .onlyScaleDown()
                    .into(imgdisplay, new Callback() {
                        @Override
                        public void onSuccess() {
                            // Runs after Picasso has put the loaded image into imgdisplay, so its
                            // drawable is read back as a bitmap for Palette.
                            Bitmap bm = ((BitmapDrawable) imgdisplay.getDrawable()).getBitmap();
                            Palette.from(bm).generate(palette -> {
                                if (palette != null) {
                                    // White is the fallback when Palette finds no dominant swatch.
                                    int dominantColorDark = palette.getDominantColor(Color.WHITE);
                                    // The background takes that color passed through
                                    // M31Utils.adjustAlpha with 0.8f.
                                    view.setBackgroundColor(M31Utils.adjustAlpha(dominantColorDark, 0.8f));
                                }
                            });
                        }

                        // On a load failure the picture stays empty and the background is
                        // unchanged.
                        @Override
                        public void onError(Exception e) {
                            // Do nothing
                        }
                    });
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
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Below API 23 the cast also runs here; repeating it only assigns the same listener
            // again.
            onAttachToContext(activity);
        }
    }

    /*
     * Called when the fragment attaches to the context
     */
    protected void onAttachToContext(Context context) {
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

}
