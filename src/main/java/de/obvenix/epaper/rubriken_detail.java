/*
 * Lists the articles of one section in a four-column grid under a single section header, with
 * bookmark flags taken from the database. onCreate takes the SectionModel from mObject and opens
 * the DBConnect singleton; onCreateView marks each element as bookmarked or not, then builds the
 * list. loadData keeps only ads and elements with more than 40 words, and it wraps the item
 * adapter in a CategorieArrayAdapter. The grid is rebuilt after a configuration change. When
 * mParam1 is 1, it is also rebuilt after a bookmark is deleted, and that element is dropped from
 * the section.
 */
package de.obvenix.epaper;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.obvenix.epaper.ArticleView.ArticleClickListener;
import de.obvenix.epaper.ArticleView.ArtikelGridLineDecoration;
import de.obvenix.epaper.ArticleView.CategorieArrayAdapter;
import de.obvenix.epaper.ArticleView.CategorieArrayAdapter.Categorie;
import de.obvenix.epaper.ArticleView.DefaultArrayAdapter;
import de.obvenix.epaper.CostomControls.M31FragmentExt;
import de.obvenix.epaper.Interfaces.LesezeichenDelegate;
import de.obvenix.epaper.Interfaces.OnFragmentInteractionListener;
import de.obvenix.epaper.Models.PageElementModel;
import de.obvenix.epaper.Models.SectionModel;
import de.obvenix.epaper.util.DBConnect;
import de.obvenix.epaper.util.M31Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link rubriken_detail#newInstance} factory method to
 * create an instance of this fragment.
 */
public class rubriken_detail extends M31FragmentExt implements LesezeichenDelegate {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * An mParam1 equal to 1 turns on removal of elements when their bookmark is deleted.
     */
    private int mParam1;
    private int mParam2;
    private Typeface face;

    /**
     * Set only when a context and a section are present in onCreate; onCreateView relies on it.
     */
    private DBConnect mDB;
    private OnFragmentInteractionListener mListener;

    private View root = null;
    private RecyclerView mRecyclerView = null;
    private DefaultArrayAdapter mAdapter = null;

    private SectionModel sectionModel;

    public rubriken_detail() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment rubriken_detail.
     */
    public static rubriken_detail newInstance(String param1, String param2) {
        rubriken_detail fragment = new rubriken_detail();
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
            mParam2 = getArguments().getInt("frag_args_2_string");
        }

        sectionModel = (SectionModel) mObject;
        // Main Model
        if (getContext() != null && getContext().getApplicationContext() != null && sectionModel != null) {
            // initialize runs with the application context before getInstance is read.
            DBConnect.initialize(getContext().getApplicationContext());
            mDB = DBConnect.getInstance();

            face = Typeface.createFromAsset(getContext().getApplicationContext().getAssets(), "fonts/georgia.ttf");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        root = inflater.inflate(R.layout.fragment_rubriken_detail, container, false);

        // Überprüfung der ArtikelID ob diese in Lesezeichen vorhanden ist
        for (PageElementModel pe : sectionModel.elements) {
            // Every flag is overwritten from the database each time the view is created, so the
            // flags match the stored bookmarks at that moment.
            if (mDB.checkElementIDSavedTOLesezeichen(pe.pe_id)) {
                pe.istfavorit = true;
            } else {
                pe.istfavorit = false;
            }
        }
        buildItemListView();

        return root;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A context that is not an Activity leaves activity null; casting null succeeds, so
        // mListener ends up null without an exception.
        Activity activity = null;
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
        try {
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
    }

    @Override
    public void lesezeichenGeloescht(PageElementModel pe) {
        if (mParam1 == 1) {
            // Iterator.remove deletes during the loop without a ConcurrentModificationException.
            // Every element with the same pe_id is removed, duplicates included.
            Iterator<PageElementModel> it = sectionModel.elements.iterator();
            while (it.hasNext()) {
                PageElementModel elm = it.next();
                if (elm.pe_id.equals(pe.pe_id)) {
                    it.remove();
                }
            }
            // Rebuilds the grid so the removed element disappears from it.
            buildItemListView();
        }
    }



    private void loadData() {
        // iterate over the section array's section and add to the adapter

        List<SectionModel> sectionsList = new LinkedList<>();
        // A single-entry list lets the category loop below handle this one section.
        sectionsList.add(sectionModel);

        // Before onCreateView, root is null and nothing is built.
        if (root == null || getContext() == null || getContext().getApplicationContext() == null) {
            return;
        }

        mRecyclerView = root.findViewById(R.id.rubrikarticleList);
        mRecyclerView.setHasFixedSize(true);

        // Use a grid layout manager; the lines are added once, a rebuild keeps them
        if (mRecyclerView.getItemDecorationCount() == 0)
            mRecyclerView.addItemDecoration(new ArtikelGridLineDecoration(getContext().getApplicationContext()));
        // Each row holds four articles.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext().getApplicationContext(), 4);
        mRecyclerView.setLayoutManager(layoutManager);

        // The article click listener does nothing. The bookmark listener reads the mAdapter field
        // when clicked, so after a rebuild it toggles on the newest adapter.
        mAdapter = new DefaultArrayAdapter(getContext().getApplicationContext(), new ArticleClickListener() { // On Article Clicked Listener
            @Override
            public void onItemClick(View view, int position) {
            }
        }, new ArticleClickListener() { // On Lesezeichen Clicked Listener
            @Override
            public void onItemClick(View view, int position) {
                mAdapter.toggleLesezeichen(position, view);
            }
        }, mRecyclerView, false);

        List<PageElementModel> theItems = new ArrayList<>();
        List<Categorie> cats = new ArrayList<>();
        for (SectionModel section : sectionsList) {
            // One header per section, built with id 0 and the section name.
            cats.add(new Categorie(0, section.sectionname));

            for (PageElementModel e : section.elements) {
                // An element with 40 words is left out and one with 41 is listed; ads are listed
                // whatever their length.
                if (M31Utils.countWords(e.rawtext) > 40 || e.isAD) {
                    theItems.add(e);
                }
            }

        }

        // Add Items To List
        mAdapter.setList(theItems);


        // Create New Categorie Array Adapter That Handles Categories
        Categorie[] catsArray = new Categorie[cats.size()];

        CategorieArrayAdapter categoryAdapter = new CategorieArrayAdapter(getContext().getApplicationContext(),
                null,
                R.layout.sectionheader_layout,
                R.layout.article_header_layout,
                R.id.sectiontitle,
                R.id.datum_textview,
                mRecyclerView,
                mAdapter,
                false,
                false,
                0,
                null);


        // catsArray already has the list's size, so toArray fills it instead of making a new
        // array.
        categoryAdapter.setCategories(cats.toArray(catsArray));
        mRecyclerView.setAdapter(categoryAdapter);
    }

    private void buildItemListView() {
        loadData();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A configuration change delivered to this fragment rebuilds the whole grid with a new
        // layout manager and adapter.
        buildItemListView();
    }
}
