/*
 * Lets the user choose the default view style during the tutorial and stores the choice as the int
 * "standardview" in the private "appconfig" preferences: 0 is the classic style and 1 the modern
 * one. The segmented radio group and taps on either of the two preview layouts both write the
 * value. Both also dim the style that was not chosen to alpha 0.5, which keeps the radio buttons
 * and the layouts in step. The Weiter button moves the pager, handed in through setViewpager, to
 * position 2.
 */
package de.obvenix.epaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.viewpager.widget.ViewPager;

import de.obvenix.epaper.CostomControls.M31FragmentExt;
import de.obvenix.epaper.Interfaces.OnFragmentInteractionListener;

import info.hoang8f.android.segmented.SegmentedGroup;

public class TutorialPage2 extends M31FragmentExt {
    // the fragment initialization parameters
    private static final String ARG_INPUT = "frag_args_1_string";
    private static final String ARG_INPUT2 = "frag_args_2_string";

    private Integer mParam1;
    private Integer mParam2;

    private OnFragmentInteractionListener mListener;

    private SharedPreferences pref;

    private ViewPager mViewpager;

    public TutorialPage2() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are optional. Bundle.getInt gives 0 for a missing key, and mParam1 and mParam2
        // stay null when there are no arguments at all.
        if (getArguments() != null) {
            mParam1 = getArguments().getInt(ARG_INPUT);
            mParam2 = getArguments().getInt(ARG_INPUT2);
        }

        // This runs after onAttach, so getContext is non-null here. The application context is
        // used, so the preferences object does not keep a reference to the activity.
        pref = getContext().getApplicationContext().getSharedPreferences("appconfig", Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootview = inflater.inflate(R.layout.fragment_tutorial_page2, container, false);

        final LinearLayout modern_linear = rootview.findViewById(R.id.modern_linear);
        final LinearLayout klassisch_linear = rootview.findViewById(R.id.klassisch_linear);

        final Button btn_weiter = rootview.findViewById(R.id.weiter_btn);

        final RadioButton modern_btn = rootview.findViewById(R.id.modern_radio_btn);
        final RadioButton klassisch_btn = rootview.findViewById(R.id.klassisch_radio_btn);

        SegmentedGroup style_segment = rootview.findViewById(R.id.standardview_segment);
        style_segment.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // The group is looked up again and its checked id is read instead of using the i
                // argument. Both name the button that was just checked, and any id other than the
                // two style buttons changes nothing.
                SegmentedGroup sg = rootview.findViewById(R.id.standardview_segment);
                switch (sg.getCheckedRadioButtonId()) {
                    case R.id.klassisch_radio_btn:
                        pref.edit().putInt("standardview", 0).apply();
                        modern_linear.setAlpha(0.5f);
                        klassisch_linear.setAlpha(1.0f);

                        break;
                    case R.id.modern_radio_btn:
                        pref.edit().putInt("standardview", 1).apply();
                        klassisch_linear.setAlpha(0.5f);
                        modern_linear.setAlpha(1.0f);

                        break;
                }
            }
        });

        modern_linear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap on the modern preview writes 1 and mirrors the choice onto the radio
                // buttons. Checking the button through setChecked also notifies the group's
                // listener, which repeats the same write and the same alpha values.
                pref.edit().putInt("standardview", 1).apply();
                klassisch_linear.setAlpha(0.5f);
                modern_linear.setAlpha(1.0f);
                modern_btn.setChecked(true);
                klassisch_btn.setChecked(false);
            }
        });

        klassisch_linear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pref.edit().putInt("standardview", 0).apply();
                modern_linear.setAlpha(0.5f);
                klassisch_linear.setAlpha(1.0f);
                klassisch_btn.setChecked(true);
                modern_btn.setChecked(false);
            }

        });

        btn_weiter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The pager is only known after setViewpager has been called, and without it the
                // button does nothing. Position 2 is the third page, TutorialPage3 in
                // TutorialActivity's adapter.
                if (mViewpager != null) {
                    mViewpager.setCurrentItem(2, true);
                }
            }
        });

        return rootview;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement OnFragmentInteractionListener fails at once
        // with a RuntimeException. mListener is cleared again in onDetach.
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

    public void setViewpager(ViewPager viewPager) {
        this.mViewpager = viewPager;
    }
}
