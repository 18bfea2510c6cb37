/*
 * Shows the elements of one section as swipeable detail pages, one einzelseite fragment per
 * element, opening on the element index given in the arguments. onCreate takes the section from
 * mObject and builds the adapter once, and onCreateView attaches that adapter to a fresh pager
 * each time the view is created. Screen-open and screen-close analytics events are sent in
 * onCreate and onDetach for the starting element. The adapter sends an article-read event whenever
 * a different page becomes primary, tracked through the fragment's lastPosition field.
 */
package de.obvenix.epaper;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import de.obvenix.epaper.CostomControls.M31FragmentExt;
import de.obvenix.epaper.Interfaces.OnFragmentInteractionListener;
import de.obvenix.epaper.Models.PageElementModel;
import de.obvenix.epaper.Models.PageNoSectionsModel;
import de.obvenix.epaper.util.FirebaseOpts;

public class einzelseite_viewpager extends M31FragmentExt { // Fragment
    private OnFragmentInteractionListener mListener;
    private Integer mParam1;
    private Integer mParam2;
    private PageNoSectionsModel mSection;
    private EinzelPagerAdapter adapter;
    /**
     * Starts at -1, which no page index equals, so the first page made primary always sends its
     * read event.
     */
    private int lastPosition = -1;


    public einzelseite_viewpager() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getInt("frag_args_1_string");
            mParam2 = getArguments().getInt("frag_args_2_string");
        }
        // The section comes from mObject, which must hold a PageNoSectionsModel before onCreate
        // runs; any other type fails this cast.
        mSection = (PageNoSectionsModel) super.mObject;
        // Instantiate the PagerAdapter.
        adapter = new EinzelPagerAdapter(getChildFragmentManager(), mSection);


        // The size check keeps get(mParam1) in range: with 3 elements, index 2 sends the open
        // event and index 3 sends nothing.
        if(mSection != null && mSection.section.elements != null && mSection.section.elements.size() > mParam1 && getActivity() != null){
                FirebaseOpts.sendFirebaseAnalytics(new FirebaseOpts.AnalyticsEvent(mSection.section.elements.get(mParam1).articleID,"SCREEN", "SCREEN_OPEN","Artikel - Detail Ansicht",1,"event_screen"),getActivity());
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_einzelseite_viewpager, container, false);

        ViewPager pager = view.findViewById(R.id.viewpager);
        if (adapter != null) {
            pager.setAdapter(adapter);
            // mParam1 is used directly as the page index, the same index the analytics lookup in
            // onCreate uses.
            pager.setCurrentItem(mParam1);
        }
        return view;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener; otherwise attaching fails with a RuntimeException
        // naming the host.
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

        // Sends the close event for the starting element mParam1, not for the page shown when
        // leaving, so it pairs with the open event from onCreate.
        if(mSection != null && mSection.section.elements != null  && getActivity() != null && mSection.section.elements.size() > mParam1 ){

            FirebaseOpts.sendFirebaseAnalytics(new FirebaseOpts.AnalyticsEvent(mSection.section.elements.get(mParam1).articleID, "SCREEN", "SCREEN_CLOSE", "Artikel - Detail Ansicht", 1,"event_screen"),getActivity());
        }
    }

    private class EinzelPagerAdapter extends FragmentStatePagerAdapter{
            private PageNoSectionsModel mSection;
        EinzelPagerAdapter(FragmentManager fm, PageNoSectionsModel section) {
            super(fm);
            mSection = section;
        }
        @Override
        public Fragment getItem(int i) {
            einzelseite detail = new einzelseite();
            // There is no bounds check here; the pager only asks for indexes below getCount, which
            // is the list size.
            detail.setSection(mSection.section.elements.get(i));
            return detail;
        }

        @Override
        public int getCount() {
            // Any missing part of the section yields 0 pages, which leaves the pager empty.
            if (mSection != null && mSection.section != null && mSection.section.elements != null) {
                return mSection.section.elements.size();
            } else {
                return 0;
            }
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // The pager calls setPrimaryItem repeatedly for the same page, so comparing with
            // lastPosition sends one read event per page change. Making pages 0, 1, 1, 0 primary
            // sends events for 0, 1 and then 0 again.
            if (lastPosition != position){
                lastPosition = position;
                if (mSection != null && mSection.section != null && mSection.section.elements != null && mSection.section.elements.size() > position) {
                    PageElementModel pe = mSection.section.elements.get(position);

                    // Elements without an articleID still update lastPosition but send no event.
                    if (pe.articleID != null && getActivity() != null){
                        FirebaseOpts.sendFirebaseAnalytics(new FirebaseOpts.AnalyticsEvent(pe.articleID, "ARTICLES", "ARTICLE_READ", pe.articletitle, 1,"event_read"), getActivity());
                    }
                }
            }
        }
    }
}
