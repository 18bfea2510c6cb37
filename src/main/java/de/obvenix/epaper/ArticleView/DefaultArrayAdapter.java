/*
 * Feeds a RecyclerView with article rows and ad rows built from a list of PageElementModel items.
 * getItemViewType picks one of four layout codes per position, onCreateViewHolder inflates the
 * matching layout into an article or ad holder, and onBindViewHolder fills it. Article rows show
 * the title, a teaser, the largest attached image and a bookmark button whose icon follows the
 * DBConnect state. Clicks on a row or its bookmark button go to the two listeners with the row
 * position. toggleLesezeichen flips the stored bookmark and the icon, and setList swaps the whole
 * list and redraws every row.
 */
package de.obvenix.epaper.ArticleView;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.squareup.picasso.Picasso;

import de.obvenix.epaper.Models.PageElementModel;
import de.obvenix.epaper.R;
import de.obvenix.epaper.util.AppConfig;
import de.obvenix.epaper.util.DBConnect;
import de.obvenix.epaper.util.FirebaseOpts;
import de.obvenix.epaper.util.M31Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DefaultArrayAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Layout codes returned by getItemViewType. onCreateViewHolder treats 0, 2 and 3 as article
     * layouts and every other value, which here means 1, as the ad layout.
     */
    private static final int VIEWTYPE_NORMAL_ITEM           = 0;
    private static final int VIEWTYPE_WERBUNG_ITEM          = 1;
    private static final int VIEWTYPE_BIG_ITEM              = 2;
    private static final int VIEWTYPE_HORIZONTAL_BIG_ITEM   = 3;
    /**
     * Stays null when the context is null or Picasso.get() throws.
     */
    private Picasso mPicasso = null;
    /**
     * Starts as an empty list, so getItemCount and onBindViewHolder can read its size before
     * setList is called.
     */
    private List<PageElementModel> mItems = null;
    private int mCurrentItemId = 0;
    private final Context mContext;
    /**
     * Georgia face loaded from assets. It stays null without a context, and titles then keep the
     * layout's font.
     */
    private Typeface face;
    private final ArticleClickListener mItemClickListener;
    private final ArticleClickListener mFavoClickListener;
    private RecyclerView mMe;
    /**
     * Built once in the constructor and reused by every ad view this adapter creates.
     */
    PublisherAdRequest adRequest;
    private DBConnect mDB;
    /**
     * When true, position 0 may get a big layout on tablets, and onBindViewHolder leaves the date
     * row untouched.
     */
    private boolean mFirstItemBig;

    public DefaultArrayAdapter(Context context, final ArticleClickListener itemClickListener,final ArticleClickListener favoClickListener,final RecyclerView me,final boolean firstitembig) {
        super();
        mContext = context;
        mItems = new ArrayList<>();
        // The app's one Picasso. If it is not there, mPicasso stays null and onBindViewHolder
        // then skips image loading for every item.
        try {
            if(mContext != null)
                mPicasso = Picasso.get();
        }catch (Exception ignore) {}
        if(mContext != null && mContext.getAssets() != null)
            face = Typeface.createFromAsset(mContext.getAssets(), "fonts/georgia.ttf");
        mItemClickListener = itemClickListener;
        mFavoClickListener = favoClickListener;
        mMe = me;
        adRequest = new PublisherAdRequest.Builder().build();
        // DBConnect is initialized with the context before getInstance is read, so this order of
        // the two calls is needed.
        DBConnect.initialize(context);
        mDB = DBConnect.getInstance();
        mFirstItemBig = firstitembig;
    }

    /**
     * Keeps the caller's list reference rather than a copy, so later changes to that list show up
     * here. notifyDataSetChanged rebinds every row.
     */
    public void setList(List<PageElementModel> items) {
        mItems = items;
        notifyDataSetChanged();
    }

    /**
     * Returns the live list held by the adapter, not a copy.
     */
    public List<PageElementModel> getList(){
        return mItems;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {

        // All three article codes share ArtikelGridItemViewHolder and differ only in the layout
        // they inflate.
        if(viewType == VIEWTYPE_NORMAL_ITEM || viewType == VIEWTYPE_BIG_ITEM || viewType == VIEWTYPE_HORIZONTAL_BIG_ITEM) {
            final View view;
            if(viewType == VIEWTYPE_NORMAL_ITEM)
                view = LayoutInflater.from(mContext).inflate(R.layout.artikel_grid_item, parent, false);
            else if(viewType == VIEWTYPE_HORIZONTAL_BIG_ITEM)
                view = LayoutInflater.from(mContext).inflate(R.layout.artikel_grid_item_horizontal_big, parent, false);
            else
                view = LayoutInflater.from(mContext).inflate(R.layout.artikel_grid_item_big, parent, false);
            return new ArtikelGridItemViewHolder(view);
        }
        else {
            View view = LayoutInflater.from(mContext).inflate(R.layout.ausgaben_werbung_layout, parent, false);
            // Ad rows are 250 dp high, as onBindViewHolder later makes the inner container.
            final ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, M31Utils.convertDpToPixels(250, mContext));
            view.setLayoutParams(params);
            return new WerbungItemViewHolder(view);
        }
    }

    /**
     * Needs a position inside mItems and a view that holds the bookmark button. The inverted icon
     * means saved, which matches the icon onBindViewHolder picks. The analytics event is sent only
     * when a bookmark is added, not when it is removed.
     */
    public void toggleLesezeichen (final int position, final View view)
    {
        final PageElementModel list_item = mItems.get(position);
        final ImageButton btn = view.findViewById(R.id.lesezeichenspeichern);
        if(mDB.checkElementIDSavedTOLesezeichen(list_item.pe_id)) {
            mDB.deleteLesezeichenByElementID(list_item.pe_id);
            btn.setImageResource(R.drawable.lesezeichenicon_schwarz);
        } else {
            mDB.saveLesezeichen(list_item.pe_id, list_item.issueid);
            FirebaseOpts.sendFirebaseAnalytics(new FirebaseOpts.AnalyticsEvent(list_item.pe_id, "ARTICLES", "FAVORITE", list_item.articletitle, 1,"event_favorite"), mContext);
            btn.setImageResource(R.drawable.lesezeichenicon_schwarz_invert);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder,final int position) {

        // Skips binding when the position is beyond the current list, for example when a bind
        // arrives after setList has shrunk the list.
        if(mItems.size() > position) {

            final PageElementModel list_item = mItems.get(position);


            if (list_item.isAD) {
                // The cast works because getItemViewType returns the ad code for every isAD item,
                // so this holder was built as WerbungItemViewHolder.
                final WerbungItemViewHolder mHolder = (WerbungItemViewHolder) holder;
                // An ad view is added only while the container is empty. A recycled ad holder
                // keeps its first ad view and is not reloaded for another item's ad unit.
                if (mHolder.adcontainer.getChildCount() < 1) {
                    PublisherAdView adView = new PublisherAdView(mContext);
                    adView.setAdSizes(new AdSize(300, 250));
                    // For ad items, articletitle carries the ad unit id.
                    adView.setAdUnitId(list_item.articletitle);
                    adView.loadAd(adRequest);
                    mHolder.adcontainer.addView(adView);
                    mHolder.adcontainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, M31Utils.convertDpToPixels(250, mContext)));
                    adView.destroy();
                }
            } else {


                final ArtikelGridItemViewHolder mHolder = (ArtikelGridItemViewHolder) holder;
                if (position < mItems.size()) {

                    if (face != null) {
                        mHolder.title.setTypeface(face);
                    }
                    // Visibility is set in both branches because holders are recycled, and a
                    // holder hidden for an untitled item must show again.
                    if (list_item.articletitle.equalsIgnoreCase("")) {
                        mHolder.title.setVisibility(View.GONE);
                    } else {
                        mHolder.title.setText(list_item.articletitle);
                        mHolder.title.setVisibility(View.VISIBLE);
                    }

                    // Only the first row shows the large teaser; every other row shows the short
                    // one.
                    if (position==0) {
                        mHolder.contentText.setText(list_item.artitlelargeteaser);
                    } else {
                        mHolder.contentText.setText(list_item.artitleteaser);
                    }

                    // The lambdas capture the position at bind time, and the listeners receive
                    // that index into mItems.
                    mHolder.itemView.setOnClickListener(v -> mItemClickListener.onItemClick(v, position));

                    mHolder.favoButton.setOnClickListener(v -> mFavoClickListener.onItemClick(v, position));

                    // The icon is reset on every bind so a recycled holder does not keep the
                    // previous item's bookmark state.
                    if (mDB.checkElementIDSavedTOLesezeichen(list_item.pe_id)) {
                        mHolder.favoButton.setImageResource(R.drawable.lesezeichenicon_schwarz_invert);
                    } else {
                        mHolder.favoButton.setImageResource(R.drawable.lesezeichenicon_schwarz);
                    }

                    // Picks one media child. A candidate replaces the current pick if it is wider,
                    // or, when not wider, if it is taller. Example: 800x400 then 600x900 gives
                    // 600x900, because it is taller, so the pick depends on list order.
                    PageElementModel elementMediaObjectTemp = null;
                    for (PageElementModel mediaobj : list_item.childElementsMedia) {
                        if (elementMediaObjectTemp == null)
                            elementMediaObjectTemp = mediaobj;
                        else if (mediaobj.elementimagesizeWidth > elementMediaObjectTemp.elementimagesizeWidth)
                            elementMediaObjectTemp = mediaobj;
                        else if (mediaobj.elementimagesizeHeight > elementMediaObjectTemp.elementimagesizeHeight)
                            elementMediaObjectTemp = mediaobj;
                    }

                    // With no media child or an empty image string, the image is hidden and set to
                    // transparent so a recycled holder does not show the old picture.
                    if (elementMediaObjectTemp == null || elementMediaObjectTemp.elementimage.isEmpty()) {
                        mHolder.articleImage.setImageResource(android.R.color.transparent);
                        mHolder.articleImage.setVisibility(View.GONE);
                    } else {
                        mHolder.articleImage.setVisibility(View.VISIBLE);
                        // Picasso
                        try {
                            if(mPicasso != null) {
                                // The cache file path comes from the image URI, the context and
                                // the item's issue id.
                                final File cachedFile = M31Utils.getCachePictureFile(Uri.parse(elementMediaObjectTemp.elementimage), mContext, list_item.issueid);
                                // Loads the cached file when it exists and the network URI
                                // otherwise. Width is capped at the configured maximum and height
                                // 0 keeps the aspect ratio; onlyScaleDown leaves smaller images at
                                // their own size.
                                if (!cachedFile.exists())
                                    mPicasso.load(Uri.parse(elementMediaObjectTemp.elementimage)).resize(AppConfig.getMaximagesize(mContext), 0).onlyScaleDown().into(mHolder.articleImage);
                                else
                                    mPicasso.load(cachedFile).resize(AppConfig.getMaximagesize(mContext), 0).onlyScaleDown().into(mHolder.articleImage);
                            }
                        } catch (Exception ignore) {ignore.printStackTrace();}
                    }

                    // Some inflated layouts lack datum_text, and findViewById then gives null, so
                    // the date is filled only where the view exists.
                    if (!mFirstItemBig && mHolder.datum_text != null) {
                        mHolder.datum_text.setText(list_item.pubdate);
                        mHolder.containerdatum.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Makes the same media pick as onBindViewHolder so the chosen layout fits the image that
        // will be shown.
        final PageElementModel list_item = mItems.get(position);
        PageElementModel elementMediaObjectTemp = null;
        int type_normal_or_removable = VIEWTYPE_NORMAL_ITEM;
        for(final PageElementModel mediaobj : list_item.childElementsMedia)
        {
            if(elementMediaObjectTemp == null)
                elementMediaObjectTemp = mediaobj;
            else if(mediaobj.elementimagesizeWidth > elementMediaObjectTemp.elementimagesizeWidth)
                elementMediaObjectTemp = mediaobj;
            else if(mediaobj.elementimagesizeHeight > elementMediaObjectTemp.elementimagesizeHeight)
                elementMediaObjectTemp = mediaobj;
        }
        if(elementMediaObjectTemp != null && (float)(elementMediaObjectTemp.elementimagesizeHeight / elementMediaObjectTemp.elementimagesizeWidth) > 1.0f)
        {
            // image is taller than wide
            type_normal_or_removable = VIEWTYPE_WERBUNG_ITEM;
        }
        if(mItems.size() > position) {
            // Ad items always get the ad layout. Position 0 with mFirstItemBig on a tablet gets
            // the big layout, or the horizontal big layout when the image check above changed the
            // flag. All other rows get the normal layout.
            if (list_item.isAD)
                return VIEWTYPE_WERBUNG_ITEM;
            else if (position == 0 && mFirstItemBig && M31Utils.isTablet(mContext) && type_normal_or_removable == VIEWTYPE_NORMAL_ITEM)
                return VIEWTYPE_BIG_ITEM;
            else if (position == 0 && mFirstItemBig && M31Utils.isTablet(mContext) && type_normal_or_removable != VIEWTYPE_NORMAL_ITEM)
                return VIEWTYPE_HORIZONTAL_BIG_ITEM;
            return VIEWTYPE_NORMAL_ITEM;
        }
        return VIEWTYPE_NORMAL_ITEM;
    }

    // ViewHolder for article items
    public static class ArtikelGridItemViewHolder extends RecyclerView.ViewHolder  {

        /**
         * Views are looked up once per holder. A field is null when the inflated layout has no
         * view with that id.
         */
        public final TextView datum_text;
        public final ImageView articleImage;

        // This field will hold the title text
        public final TextView title;

        public final TextView contentText;

        public final ImageButton favoButton;

        public final LinearLayout containerdatum;

        // Default constructor for the ViewHolder
        public ArtikelGridItemViewHolder(View view) {
            super(view);

            title = view.findViewById(R.id.artikeltitle1);
            contentText = view.findViewById(R.id.contentartikel0);
            articleImage = view.findViewById(R.id.thumb0);
            favoButton = view.findViewById(R.id.lesezeichenspeichern);
            containerdatum = view.findViewById(R.id.containerdatum);
            datum_text = view.findViewById(R.id.datum_text);
        }
    }

    // ViewHolder for ad items
    public static class WerbungItemViewHolder extends RecyclerView.ViewHolder  {

        /**
         * Receives the single ad view that onBindViewHolder adds.
         */
        LinearLayout adcontainer;

        // Default constructor for the ViewHolder
        public WerbungItemViewHolder(final View view) {
            super(view);
            adcontainer = view.findViewById(R.id.adcontainer);
            }
    }
}
