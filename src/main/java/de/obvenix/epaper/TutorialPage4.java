/*
 * Last tutorial page. Its button finishes the hosting activity, which closes the whole tutorial at
 * once. Like the first page, it rejects a host lacking OnFragmentInteractionListener.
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
 * Last tutorial page: Los geht's ends the tutorial and returns to the main screen.
 */
public class TutorialPage4 extends M31FragmentExt {

    public TutorialPage4() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootview = inflater.inflate(R.layout.fragment_tutorial_page4, container, false);
        rootview.findViewById(R.id.fertig_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getActivity() is null once the fragment is detached, and a late click then does
                // nothing.
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        });
        return rootview;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The same host check as on the first page, thrown as a RuntimeException during attach.
        if (!(context instanceof OnFragmentInteractionListener)) {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Accepts the pager like the first page does, but does not keep it.
     */
    public void setViewpager(ViewPager viewPager) {
        // the last page has nowhere further to go
    }
}
