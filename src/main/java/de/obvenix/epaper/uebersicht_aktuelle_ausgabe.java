/*
 * Shows one section of an issue as a two-column grid of articles under a section header, with an
 * optional banner ad placed among them. The owner calls setIssue, and may call setCatDelegate,
 * before the view is created. buildItemListView then reads the chosen section, inserts an ad at
 * most once, filters the articles and sets a DefaultArrayAdapter wrapped in a
 * CategorieArrayAdapter on the RecyclerView. Article taps go to the hosting activity through
 * OnFragmentInteractionListener, and bookmark taps go back into the adapter. The same build runs
 * again on each configuration change, and onDetach drops the model, delegate, listener and adapter
 * references.
 */
package de.obvenix.epaper;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;

import de.obvenix.epaper.ArticleView.ArticleClickListener;
import de.obvenix.epaper.ArticleView.CategorieArrayAdapter;
import de.obvenix.epaper.ArticleView.CategorieArrayAdapter.Categorie;
import de.obvenix.epaper.ArticleView.DefaultArrayAdapter;
import de.obvenix.epaper.CostomControls.M31FragmentExt;
import de.obvenix.epaper.Interfaces.CategorieDelegate;
import de.obvenix.epaper.Interfaces.OnFragmentInteractionListener;
import de.obvenix.epaper.Interfaces.StringDownloadDelegate;
import de.obvenix.epaper.Models.Ads.adSections;
import de.obvenix.epaper.Models.IssuesModel;
import de.obvenix.epaper.Models.PageElementModel;
import de.obvenix.epaper.Models.PageNoSectionsModel;
import de.obvenix.epaper.util.AdSingleton;
import de.obvenix.epaper.util.M31Utils;
import de.obvenix.epaper.util.XMLParserTicker;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.List;

public class uebersicht_aktuelle_ausgabe extends M31FragmentExt implements StringDownloadDelegate {
    private OnFragmentInteractionListener mListener;

    private CategorieDelegate mCatDelegate;

    private int mParam1;
    private int mParam2;

    private ProgressBar loadingimage;

    private IssuesModel mIssue;

    private PageNoSectionsModel mPageNrSection;

    private int mPosition;

    /**
     * Keeps the ad insertion from running twice. A rebuild on a configuration change would
     * otherwise insert a second ad into the same section list, which is changed in place. It turns
     * true only once a banner ad configuration exists.
     */
    private boolean isAdsLoaded = false;

    private DefaultArrayAdapter mAdapter = null;
    private RecyclerView mRecyclerView = null;

    public uebersicht_aktuelle_ausgabe() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getInt("frag_args_1_string");
            mParam2 = getArguments().getInt("frag_args_2_string");
       }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_uebersicht_aktuelle_ausgabe, container, false);

        loadingimage = v.findViewById(R.id.loadingimage);

        mRecyclerView = v.findViewById(R.id.articleList);

        buildItemListView();

        if(mPageNrSection == null){
            loadingimage.setIndeterminate(true);
            loadingimage.setVisibility(View.VISIBLE);
        }
        return v;
    }

    /**
     * Picks the section at pos from the issue and keeps the issue and index for the header
     * adapter. This must run before onCreateView, or buildItemListView finds no issue and the
     * spinner keeps turning.
     */
    public void setIssue(IssuesModel ic, int pos){
        this.mPageNrSection =  ic.elementsPageNo.get(pos);
        this.mIssue = ic;
        this.mPosition = pos;
    }
    public void setCatDelegate(CategorieDelegate categorieDelegate){
        this.mCatDelegate = categorieDelegate;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Activity activity = null;
        // A context that is not an Activity leaves activity null, and casting null stores null
        // without an exception. An Activity that lacks the interface is rethrown with the
        // activity's name in the message.
        if (context instanceof Activity){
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
        // With mIssue cleared, a later buildItemListView skips all its work.
        mPageNrSection = null;
        mCatDelegate =null;
        mIssue = null;
        mAdapter = null;
    }

    @Override
    public void didDownloadCompleted(String downloadedString) {
        XMLParserTicker xmlParserTicker = new XMLParserTicker();
        // Parses the downloaded string as XML and looks up its item elements.
        Document doc = xmlParserTicker.getDomElement(downloadedString); // getting DOM element

        NodeList nodeList = doc.getElementsByTagName("item");
    }

    @Override
    public void didReceiveError(VolleyError error) {

        // Stops and hides the spinner first, so it does not keep turning after a failed download.
        // The toast is skipped when the fragment no longer has a context.
        loadingimage.setIndeterminate(false);
        loadingimage.setVisibility(View.GONE);

        if (getContext() != null && getContext().getApplicationContext() != null) {
            Toast.makeText(getContext().getApplicationContext(), "Fehler! Der Fehler wurde übermitteltet", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Rebuilds the layout manager and both adapters. The ad is not inserted again because
        // isAdsLoaded stays true.
        buildItemListView();
    }

    private void buildItemListView(){

        // The spinner is shown first and hidden only at the end of the guarded block. It stays
        // visible when there is no context or no issue yet.
        loadingimage.setIndeterminate(true);
        loadingimage.setVisibility(View.VISIBLE);

        if (getContext() != null && getContext().getApplicationContext() != null && this.mIssue != null) {
            mRecyclerView.setHasFixedSize(false);

            // Two columns per row.
            GridLayoutManager mLayoutManager = new GridLayoutManager(getContext().getApplicationContext(), 2);
            mRecyclerView.setLayoutManager(mLayoutManager);

            mAdapter = new DefaultArrayAdapter(getContext().getApplicationContext(), new ArticleClickListener() {
                @Override
                public void onItemClick(View v, int position) {
                    // Opens the page viewer for the tapped position with the current section. Taps
                    // after onDetach are ignored because mListener is null by then.
                    if (mListener != null) {
                        mListener.runFragment(einzelseite_viewpager.class, position, 0, mPageNrSection);
                    }
                }
            }, new ArticleClickListener() {
                @Override
                public void onItemClick(View v, int position) {
                        // Bookmark taps toggle the state for that position in the same adapter
                        // that draws the list.
                        mAdapter.toggleLesezeichen(position, v);
                }
            },mRecyclerView, true);

            List<Categorie> categorieList = new ArrayList<>();

            List<PageElementModel> elements = new ArrayList<>();


            // Scans the banner ad's sections for the first one whose name matches this section's
            // name, ignoring case. A match becomes a PageElementModel flagged isAD that carries
            // the ad unit id in articletitle.
            if(!this.isAdsLoaded) {
                   if (AdSingleton.getInstance().getArticleBannerAd() != null) {
                        adSections adSection = null;
                        for (adSections ad : AdSingleton.getInstance().getArticleBannerAd().getAdSectionsList()) {
                            if (ad.getSection().equalsIgnoreCase(mPageNrSection.section.sectionname)) {
                                adSection = ad;
                                break;
                            }
                        }
                        if (adSection != null) {

                            PageElementModel pageElementModel = new PageElementModel();
                            pageElementModel.isAD = true;
                            pageElementModel.articletitle = adSection.getAdUnitID();

                            // The position must lie strictly inside the current list. With 5
                            // elements, an ad position of 3 puts the ad before the fourth element,
                            // while a position of 5 or more drops the ad.
                            if (mPageNrSection.section.elements.size() > adSection.getAdPosition()) {
                                 mPageNrSection.section.elements.add(adSection.getAdPosition(), pageElementModel);
                            }
                        }
                       // This is set even when no section matched, so the scan runs at most once.
                       // If no banner ad is available yet, the flag stays false and the next
                       // rebuild tries again.
                       this.isAdsLoaded = true;
                   }
            }

            // One header category at index 0, named after the section.
            categorieList.add(new Categorie(0, mPageNrSection.section.sectionname));

            PageElementModel item;


            // keep only elements with more than 40 words, and ads
            for (int i = 0, count = mPageNrSection.section.elements.size(); i < count; i++) {
                item = mPageNrSection.section.elements.get(i);
                // Keeps articles whose rawtext has more than 40 words, plus every ad, in their
                // original order. For example, word counts 50, 10, an ad and 60 give 50, the ad
                // and 60. The non-short-circuit | evaluates countWords for ad items too.
                if ( M31Utils.countWords(item.rawtext) > 40 | item.isAD) {
                    elements.add(item);
                }
            }

            if(this.mAdapter != null) {
                this.mAdapter.setList(elements);
            }

            // The category adapter wraps mAdapter, which holds the filtered elements, and gets the
            // issue, the position and the delegate. The category adapter, not mAdapter, becomes
            // the RecyclerView's adapter.
            CategorieArrayAdapter adapter = new CategorieArrayAdapter(
                    getContext().getApplicationContext(),
                    this.mIssue,
                    R.layout.sectionheader_layout,
                    R.layout.article_header_layout,
                    R.id.sectiontitle,
                    R.id.datum_textview,
                    mRecyclerView,
                    mAdapter,
                    true,
                    true,
                    mPosition,
                    mCatDelegate);

            adapter.setCategories(categorieList.toArray(new Categorie[categorieList.size()]));

            mRecyclerView.setAdapter(adapter);

            loadingimage.setIndeterminate(false);
            loadingimage.setVisibility(View.GONE);
        }
    }
}
