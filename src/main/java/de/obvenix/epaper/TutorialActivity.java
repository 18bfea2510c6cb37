/*
 * Hosts a four-page tutorial in a ViewPager whose pages come from the nested
 * FragmentStatePagerAdapter. Swiping is switched off, so page changes have to come from code that
 * calls setCurrentItem, as the pages' buttons do with the pager they receive through setViewpager.
 * The activity implements OnFragmentInteractionListener with empty callbacks.
 */
package de.obvenix.epaper;

import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import de.obvenix.epaper.Interfaces.OnFragmentInteractionListener;
import de.obvenix.epaper.Models.IssuesModel;

public class TutorialActivity extends AppCompatActivity implements OnFragmentInteractionListener {

    ViewPager tutorial_viewpager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        tutorial_viewpager = findViewById(R.id.tutorial_viewpager);
        TutorialPagerAdapter pagerAdapter = new TutorialPagerAdapter(getSupportFragmentManager());
        tutorial_viewpager.setAdapter(pagerAdapter);

        // Returning true consumes every touch event before the ViewPager's own handling sees it,
        // and that is what switches off dragging between pages.
        tutorial_viewpager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    /**
     * Does nothing. The interface is still needed because TutorialPage2 and TutorialPage3 throw a
     * RuntimeException in onAttach when their host does not implement it.
     */
    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    @Override
    public void runFragment(Class fragmentToStart, int fragmentArg1, int fragmentArg2, Object object) {

    }

    @Override
    public void openAboDialog(IssuesModel issuesModel) {

    }

    @Override
    public void openLoginDialog() {

    }

    private class TutorialPagerAdapter extends FragmentStatePagerAdapter {

        TutorialPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each position gets a fresh page that is wired to the pager so its buttons can move
            // to other pages. Positions 0 to 3 match getCount.
            switch (position) {
                case 0:
                    TutorialPage1 tutorialPage1 = new TutorialPage1();
                    tutorialPage1.setViewpager(tutorial_viewpager);
                    return tutorialPage1;

                case 1:
                    TutorialPage2 tutorialPage2 = new TutorialPage2();
                    tutorialPage2.setViewpager(tutorial_viewpager);
                    return tutorialPage2;

                case 2:
                    TutorialPage3 tutorialPage3 = new TutorialPage3();
                    tutorialPage3.setViewpager(tutorial_viewpager);
                    return tutorialPage3;

                case 3:
                    TutorialPage4 tutorialPage4 = new TutorialPage4();
                    tutorialPage4.setViewpager(tutorial_viewpager);
                    return tutorialPage4;

                default:
                    // Not reached while getCount returns 4, because the pager only asks for
                    // positions below the count. This fallback page gets no pager.
                    return new TutorialPage1();
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object page = super.instantiateItem(container, position);
            // pages restored after a recreation of the activity need the pager as well
            if (page instanceof TutorialPage1) ((TutorialPage1) page).setViewpager(tutorial_viewpager);
            if (page instanceof TutorialPage2) ((TutorialPage2) page).setViewpager(tutorial_viewpager);
            if (page instanceof TutorialPage3) ((TutorialPage3) page).setViewpager(tutorial_viewpager);
            return page;
        }

        /**
         * Must stay equal to the number of cases in getItem.
         */
        @Override
        public int getCount() {
            return 4;
        }
    }
}
