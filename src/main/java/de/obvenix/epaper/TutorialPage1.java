/*
 * First tutorial page. Its button moves the pager given through setViewpager to page index 1 with
 * animation. The fragment refuses any host that does not implement OnFragmentInteractionListener.
 */
package de.obvenix.epaper;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import de.obvenix.epaper.CostomControls.M31FragmentExt;
import de.obvenix.epaper.Interfaces.OnFragmentInteractionListener;

/**
 * First tutorial page: the welcome; Weiter moves on to the view choice (index 1).
 */
public class TutorialPage1 extends M31FragmentExt {

    private ViewPager mViewpager;

    public TutorialPage1() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootview = inflater.inflate(R.layout.fragment_tutorial_page1, container, false);
        rootview.findViewById(R.id.weiter_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Does nothing until setViewpager has been called, so the host has to pass the
                // pager after creating this page.
                if (mViewpager != null) {
                    mViewpager.setCurrentItem(1, true);
                }
            }
        });
        return rootview;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host without the listener interface fails at once with a
        // RuntimeException, rather than later on use.
        if (!(context instanceof OnFragmentInteractionListener)) {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    public void setViewpager(ViewPager viewPager) {
        this.mViewpager = viewPager;
    }
}
