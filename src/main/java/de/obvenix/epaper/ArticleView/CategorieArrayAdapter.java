/*
 * Wraps a base RecyclerView adapter, putting a header row at position 0 and section title rows
 * between base items. It maps between these combined ("categorised") positions and base positions.
 * setCategories sorts the sections and keys them by categorised position. The RecyclerView
 * callbacks then branch on header, section or base row and pass base rows to the wrapped adapter
 * with translated positions and shifted view types. The constructor follows base changes through a
 * data observer and sets grid span sizes. Header and section rows show the issue date and buttons
 * that pass the issue id to a CategorieDelegate.
 */
package de.obvenix.epaper.ArticleView;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.obvenix.epaper.Interfaces.CategorieDelegate;
import de.obvenix.epaper.Models.IssuesModel;
import de.obvenix.epaper.R;
import de.obvenix.epaper.util.M31Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class CategorieArrayAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private CategorieDelegate mCatDelegate = null;

    /**
     * Reserved view types; base view types are shifted up by FIRST_ITEM so they stay clear of
     * these.
     */
    public static final int SECTION_TYPE = 0;
    public static final int HEADER_TYPE = 1;
    /**
     * 1 when a header row occupies position 0, else 0; added to the item count and subtracted in
     * position mapping.
     */
    public int HAS_HEADER = 0;
    public int FIRST_ITEM = 0 + 1;
    private LayoutInflater mLayoutInflater = null;
    private RecyclerView.Adapter mBaseAdapter = null;
    /**
     * False while the base adapter is empty; getItemCount then returns 0, so neither the header
     * nor any section shows.
     */
    private boolean mValid = true;
    private int mCategorieResourceId;
    private int mTextResourceId;
    private int mHeaderResourceId;
    private int mHeaderTextResourceId;
    private boolean mSpanFirstItem = true;
    /**
     * Sections keyed by categorised position; setCategories makes the keys strictly rising, so
     * valueAt(i) runs in display order.
     */
    private SparseArray<Categorie> mCategories = new SparseArray<CategorieArrayAdapter.Categorie>();
    private RecyclerView mRecyclerView;
    final GridLayoutManager mLayoutManager;
    /**
     * Index into the issue's elementsPageNo list; 0 hides section rows and is the only value that
     * allows a header.
     */
    private int mPositionOfSections;
    private IssuesModel mIssuemodel;
    private SharedPreferences mPref;
    private final Context mContext;
    private int mHideFirstSectionVisible = 0;



    public CategorieArrayAdapter(Context context, IssuesModel issuemodel, int categoriesResourceId, int headerResourceId, int textResourceId, int textHeaderResourceId, RecyclerView recyclerView,
                                 RecyclerView.Adapter baseAdapter, boolean spanFirstItem, boolean hasHeader, int position, CategorieDelegate catDelegate) {


        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mCategorieResourceId = categoriesResourceId;
        mTextResourceId = textResourceId;

        mBaseAdapter = baseAdapter;
        mHeaderResourceId = headerResourceId;
        mHeaderTextResourceId = textHeaderResourceId;
        mContext = context;

        mRecyclerView = recyclerView;
        mSpanFirstItem = spanFirstItem;
        mIssuemodel = issuemodel;
        mCatDelegate = catDelegate;
        // The header row exists only when position is 0 and hasHeader is set.
        if (position > 0 || !hasHeader) {
            HAS_HEADER = 0;
        } else {
            HAS_HEADER = 1;
        }
        if (position > 0) {
            FIRST_ITEM = 0;
        } else {
            FIRST_ITEM = 1;
        }
        // FIRST_ITEM ends as 2 when hasHeader is set and 1 otherwise, whatever position is.
        // Without a header, a shifted base type of 1 equals HEADER_TYPE but still reaches the base
        // adapter, because onCreateViewHolder also requires HAS_HEADER == 1.
        FIRST_ITEM = hasHeader ? 2 : 1;

        mPositionOfSections = position;
        // Read again on each bind, so the "myissue" tint reflects the current setting whenever
        // rows are rebound.
        mPref = context.getSharedPreferences("appconfig", Context.MODE_PRIVATE);

        // Every callback recomputes mValid and refreshes the whole list instead of mapping the
        // reported range.
        mBaseAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                mValid = mBaseAdapter.getItemCount() > 0;
                CategorieArrayAdapter.this.notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                mValid = mBaseAdapter.getItemCount() > 0;
                // A range in base positions moves the section rows too, so everything is redrawn.
                CategorieArrayAdapter.this.notifyDataSetChanged();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                mValid = mBaseAdapter.getItemCount() > 0;
                CategorieArrayAdapter.this.notifyDataSetChanged();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                mValid = mBaseAdapter.getItemCount() > 0;
                CategorieArrayAdapter.this.notifyDataSetChanged();
            }
        });

        // The cast requires a GridLayoutManager; if none is set yet, no span lookup is installed.
        mLayoutManager = (GridLayoutManager) mRecyclerView.getLayoutManager();
        if (mLayoutManager != null) {

            mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // Section positions (and position 0) take the full width, as does one more
                    // row: position 2 on the first page, 1 on later pages. Other rows take half
                    // the span count, e.g. 1 of 2 spans, which gives two columns. On phones every
                    // row takes the full span count.
                    final int laterPageShift = mPositionOfSections > 0 ? 1 : 0;

                    final int shift = 2;
                    final int span = ((isCategorieHeaderPosition(position) || (position == shift - laterPageShift)) ? mLayoutManager.getSpanCount() : (mLayoutManager.getSpanCount() / 2));

                    return M31Utils.isTablet(mContext) ? span : mLayoutManager.getSpanCount();
                }
            });
        }

        // Loaded once and applied to the header subtitle and the section texts.
        face = Typeface.createFromAsset(mContext.getAssets(), "fonts/georgia.ttf");

    }
    private Typeface face;


    /**
     * Only types other than the two reserved ones go to the base adapter, with the FIRST_ITEM
     * shift from getItemViewType undone.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == SECTION_TYPE) {
            View view = LayoutInflater.from(mContext).inflate(mCategorieResourceId, parent, false);
            return new CategorieViewHolder(view, mTextResourceId);
        } else if (viewType == HEADER_TYPE && HAS_HEADER == 1) {

            View view = LayoutInflater.from(mContext).inflate(mHeaderResourceId, parent, false);
            return new HeaderViewHolder(view, mHeaderTextResourceId);
        }
        return mBaseAdapter.onCreateViewHolder(parent, viewType - FIRST_ITEM);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder sectionViewHolder, int position) {

        // Header row; tested before isCategorieHeaderPosition, which also matches position 0.
        if (position == 0 && HAS_HEADER == 1) {
            if (((HeaderViewHolder) sectionViewHolder).subtitletextview != null) {
                if (face != null) {
                    ((HeaderViewHolder) sectionViewHolder).subtitletextview.setTypeface(face);
                }
            }

            // pubdate is parsed as yyyy-MM-dd HH:mm:ss and shown as the German weekday name plus
            // dd.MM.yyyy. On a parse failure the trace is printed and the date text stays as it
            // was.
            SimpleDateFormat sdf_inputDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMAN);
            SimpleDateFormat sdf_outputDateFormat = new SimpleDateFormat("EEEE, dd.MM.yyyy", Locale.GERMAN);

            if (mIssuemodel != null && mIssuemodel.pubdate != null) {
                try {
                    Date dt = sdf_inputDateFormat.parse(mIssuemodel.pubdate);
                    ((HeaderViewHolder)sectionViewHolder).datum_textview.setText(sdf_outputDateFormat.format(dt));

                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            ((HeaderViewHolder)sectionViewHolder).refreshIssue.setOnClickListener(v -> {
                // Each button lambda reads mIssuemodel and mCatDelegate at tap time and passes the
                // issue id; with no delegate the tap is ignored.
                if (mCatDelegate != null) {
                    mCatDelegate.refreshIssue(mIssuemodel.id);
                }
            });

            ((HeaderViewHolder)sectionViewHolder).openPages.setOnClickListener(v -> {
                if (mCatDelegate != null) {
                    mCatDelegate.openPages(mIssuemodel.id);
                }
            });

            ((HeaderViewHolder)sectionViewHolder).legacyIssue.setOnClickListener(v -> {
                if (mCatDelegate != null) {
                    mCatDelegate.openLegacyIssue(mIssuemodel.id);
                }
            });

            // MULTIPLY with green tints the icon when "myissue" is set; multiplying with white
            // leaves the icon colours as they are.
            if (mPref.getBoolean("myissue", false)) {
                ((HeaderViewHolder)sectionViewHolder).myIssue_button.setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
            } else {
                ((HeaderViewHolder)sectionViewHolder).myIssue_button.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
            }

            ((HeaderViewHolder)sectionViewHolder).myIssue_button.setOnClickListener(v -> {
                if (mCatDelegate != null) {
                    mCatDelegate.openMyIssuePopup(mIssuemodel.id, ((HeaderViewHolder)sectionViewHolder).myIssue_button);
                }
            });

            // The prospekte button is hidden when beilagen is the text "[]" or empty.
            if (mIssuemodel.beilagen.equalsIgnoreCase("[]") || mIssuemodel.beilagen.equalsIgnoreCase("")) {
                ((HeaderViewHolder)sectionViewHolder).prospekte.setVisibility(View.GONE);
            }
            ((HeaderViewHolder)sectionViewHolder).prospekte.setOnClickListener(v -> {
                if (mCatDelegate != null) {
                    mCatDelegate.openProspekte(mIssuemodel.id);
                }
            });

            // Whenever the issue has a name, the subtitle gets a constant text and the logo a
            // drawable resource.
            if (mIssuemodel != null && mIssuemodel.name != null) {
                ((HeaderViewHolder)sectionViewHolder).subtitletextview.setText("Die Tageszeitung f\u00fcr das Weserbergland \u00b7 1848");
                if (M31Utils.isTablet(mContext)) {
                    ((HeaderViewHolder)sectionViewHolder).header_logo.setImageResource(R.drawable.schriftzug);
                } else {
                    ((HeaderViewHolder)sectionViewHolder).header_logo.setImageResource(R.drawable.schriftzug);
                }
            }

        } else if (isCategorieHeaderPosition(position)) {
            // Section rows are hidden on the first page and shown otherwise; visibility is set on
            // every bind because holders are recycled.
            if (mPositionOfSections == 0) {
                sectionViewHolder.itemView.setVisibility(View.GONE);
            } else {
                sectionViewHolder.itemView.setVisibility(View.VISIBLE);
            }

            // Looked up by the same categorised position that setCategories used as the key.
            final Categorie categorie = mCategories.get(position);
            final CategorieViewHolder categorieViewHolder = (CategorieViewHolder) sectionViewHolder;
            if (categorie.title != null) {
                categorieViewHolder.title.setText(M31Utils.getSmallCapsString(categorie.title.toString()));
                categorieViewHolder.title.setTypeface(face);
                categorieViewHolder.seitenzahl.setTypeface(face);
                categorieViewHolder.sitetextview.setTypeface(face);
                if (mIssuemodel != null) {

                    // Concatenation turns the page number into text; setText with a bare int would
                    // be taken as a string resource id.
                    categorieViewHolder.seitenzahl.setText("" + mIssuemodel.elementsPageNo.get(mPositionOfSections).pageno);

                    SimpleDateFormat sdf_inputDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMAN);
                    SimpleDateFormat sdf_outputDateFormat = new SimpleDateFormat("EEEE, dd.MM.yyyy", Locale.GERMAN);
                    Date dt;
                    try {
                        dt = sdf_inputDateFormat.parse(mIssuemodel.pubdate);
                        categorieViewHolder.datum_textview.setText(sdf_outputDateFormat.format(dt));
                        categorieViewHolder.datum_textview.setTypeface(face);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                categorieViewHolder.refreshIssue.setOnClickListener(v -> {
                    if (mCatDelegate != null) {
                        mCatDelegate.refreshIssue(mIssuemodel.id);
                    }
                });

                categorieViewHolder.openPages.setOnClickListener(v -> {
                    if (mCatDelegate != null) {
                        mCatDelegate.openPages(mIssuemodel.id);
                    }
                });

                categorieViewHolder.myIssue_button.setOnClickListener(v -> {
                    if (mCatDelegate != null) {
                        mCatDelegate.openMyIssuePopup(mIssuemodel.id, ((CategorieViewHolder)sectionViewHolder).myIssue_button);
                    }
                });

                if (mPref.getBoolean("myissue", false)) {
                    categorieViewHolder.myIssue_button.setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
                } else {
                    categorieViewHolder.myIssue_button.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
                }

                categorieViewHolder.legacyIssue.setOnClickListener(v -> {
                    if (mCatDelegate != null) {
                        mCatDelegate.openLegacyIssue(mIssuemodel.id);
                    }
                });

                // Unlike the header branch, a null issue model also hides the prospekte button
                // here.
                if (mIssuemodel == null || mIssuemodel.beilagen.equalsIgnoreCase("[]") || mIssuemodel.beilagen.equalsIgnoreCase("")) {
                    categorieViewHolder.prospekte.setVisibility(View.GONE);
                }
                categorieViewHolder.prospekte.setOnClickListener(v -> {
                    if (mCatDelegate != null) {
                        mCatDelegate.openProspekte(mIssuemodel.id);
                    }
                });

            }
        } else {
            // Base rows are bound with the row position mapped back to the base adapter's index.
            mBaseAdapter.onBindViewHolder(sectionViewHolder, categorisedPositionToPosition(position));
        }
    }




    /**
     * The header id is Integer.MAX_VALUE - 1. A section at SparseArray index i gets
     * Integer.MAX_VALUE - (i + HAS_HEADER). Base rows keep the base adapter's id for their
     * translated position.
     */
    @Override
    public long getItemId(int position) {
        if (position == 0 && HAS_HEADER == 1) {
            return Integer.MAX_VALUE - HAS_HEADER;
        } else {
            return isCategorieHeaderPosition(position)
                    ? Integer.MAX_VALUE - (mCategories.indexOfKey(position) + HAS_HEADER)
                    : mBaseAdapter.getItemId(categorisedPositionToPosition(position));
        }
    }

    @Override
    public int getItemCount() {
        // Base count plus one row per section plus the header, e.g. 10 base items, 3 sections and
        // a header give 14.
        return mValid ? mBaseAdapter.getItemCount() + mCategories.size() + HAS_HEADER : 0;
    }

    @Override
    public int getItemViewType(int position) {

        // The header test comes first because isCategorieHeaderPosition also matches position 0.
        if (position == 0 && HAS_HEADER == 1) {
            return (HEADER_TYPE);
        } else {
            return ( isCategorieHeaderPosition(position)
                    ? SECTION_TYPE
                    : mBaseAdapter.getItemViewType(categorisedPositionToPosition(position)) + FIRST_ITEM);
        }
    }




    /**
     * Sorts the given array in place by firstPosition, then stores each section at firstPosition +
     * HAS_HEADER + the number of earlier sections. E.g. with a header and sections at 0 and 3, the
     * keys are 1 and 5, so the rows are: header, section, base 0 to 2, section, base 3. Equal
     * firstPositions land on consecutive rows.
     */
    public void setCategories(Categorie[] categories) {
        mCategories.clear();

        Arrays.sort(categories, new Comparator<Categorie>() {
            @Override
            public int compare(Categorie o, Categorie o1) {
                // Compares without subtracting, so extreme int values cannot overflow.
                return (o.firstPosition == o1.firstPosition)
                        ? 0
                        : ((o.firstPosition < o1.firstPosition) ? -1 : 1);
            }
        });

        int offset = HAS_HEADER;
        for (Categorie categorie : categories) {
            categorie.categorisedPosition = categorie.firstPosition + offset;
            mCategories.append(categorie.categorisedPosition, categorie);
            offset++;
        }

        notifyDataSetChanged();
    }

    /**
     * Maps a base position to its row. E.g. base 3, with a header and sections at 0 and 3, gives 3
     * + 2 + 1 = 6.
     */
    public int positionToCategorisedPosition(int position) {
        int categorisedPosition = position;
        // Counts sections starting at or before the position, and the header row.
        for (int i = 0; i < mCategories.size() && mCategories.valueAt(i).firstPosition <= position; ++i) {
            ++categorisedPosition;
        }

        return categorisedPosition + HAS_HEADER;
    }

    /**
     * Counts sections starting at or before position, then subtracts the firstPosition of the
     * first later section, or 0 if none follows. E.g. sections at 0 and 3 and position 1 give 1 -
     * 3 = -2.
     */
    public int positionInCategorie(int position) {
        int positionInCategorie = 0;
        int positionresult = 0;
        for (int i = 0; i < mCategories.size(); ++i) {
            if (mCategories.valueAt(i).firstPosition > position) {
                positionresult = mCategories.valueAt(i).firstPosition;
                break;
            }
            ++positionInCategorie;
        }

        return positionInCategorie-positionresult;
    }

    /**
     * Returns -1 for section rows and position 0. Otherwise it subtracts one for each section
     * placed at or before the row, and then the header. E.g. row 6, with a header and sections at
     * rows 1 and 5, gives 6 - 2 - 1 = 3.
     */
    public int categorisedPositionToPosition(int categorisedPosition) {
        if (isCategorieHeaderPosition(categorisedPosition)) {
            return -1;
        }

        int position = categorisedPosition;
        for (int i = 0; i < mCategories.size() && mCategories.valueAt(i).categorisedPosition <= categorisedPosition; ++i) {
            --position;
        }

        return position - HAS_HEADER;
    }

    public int getCategorieForPosition(int position) {
        // Holds the base position, or -1 for header and section rows.
        final int categorisedPosition = categorisedPositionToPosition(position);
        if (categorisedPosition == -1) {
            return -1;
        }

        int categorie = -1;
        // Ends as the index of the last section starting at or before the base position. It stays
        // -1 if the first section starts after it.
        for (int i = 0; i < mCategories.size(); ++i) {
            if (mCategories.valueAt(i).firstPosition > categorisedPosition) {
                categorie = i - 1;
                break;
            }
            categorie = i;
        }

        return categorie;
    }

    /**
     * Counts base items from this section's start up to the next section's start, or up to the
     * base item count for the last section. E.g. sections at 0 and 3 over 4 items give 3 and 1. An
     * index past the end gives 0.
     */
    public int numberOfChildrenInCategorie(int categorie) {
        if (categorie >= mCategories.size()) {
            return 0;
        }

        final Categorie categorieObject = mCategories.valueAt(categorie);
        final int firstPosition = categorieObject.firstPosition;
        int lastPosition = categorieObject.firstPosition;
        if (categorie + 1 < mCategories.size()) {
            lastPosition = mCategories.valueAt(categorie + 1).firstPosition;
        } else {
            lastPosition = mBaseAdapter.getItemCount();
        }

        return lastPosition - firstPosition;
    }

    /**
     * The last item of the last section is the last base item.
     */
    public boolean isLastInCategorie(int position) {
        int categorie = -1;

        final int categorisedPosition = categorisedPositionToPosition(position);
        if (categorisedPosition == -1) {
            return false;
        }

        // When a later section exists, the item is last if it sits just before that section's
        // firstPosition, e.g. base 2 before a section at 3.
        final int cat = getCategorieForPosition(position);
        if (cat +1 < mCategories.size()) {
            categorie = cat + 1;
        } else {
            return categorisedPosition == mBaseAdapter.getItemCount() - 1;
        }
        final int lastPosition = mCategories.valueAt(categorie).firstPosition;

        return categorisedPosition == (lastPosition - 1);
    }

    public boolean isFirstInCategorie(int position) {
        final int categorisedPosition = categorisedPositionToPosition(position);
        if (categorisedPosition == -1) {
            return false;
        }

        // True when the base position is where some section starts; every section is scanned in
        // turn.
        for (int i = 0; i < mCategories.size(); ++i) {
            if (mCategories.valueAt(i).firstPosition == categorisedPosition) {
                return true;
            }
        }

        return false;
    }

    /**
     * Position 0 always counts, so callers that can show a header test for it first.
     */
    public boolean isCategorieHeaderPosition(int position) {
        return mCategories.get(position) != null || position == 0;
    }



    /**
     * firstPosition is the base index where the section starts; categorisedPosition is set by
     * setCategories.
     */
    public static class Categorie {
        int firstPosition;
        int categorisedPosition;
        CharSequence title;

        public Categorie(int firstPosition, CharSequence title) {
            this.firstPosition = firstPosition;
            this.title = title;
        }

        public CharSequence getTitle() {
            return title;
        }
    }

    public static class CategorieViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        TextView seitenzahl;
        public LinearLayout sectiontitlecontainer;
        TextView datum_textview;
        TextView sitetextview;
        private ImageView refreshIssue;
        private ImageView legacyIssue;
        private ImageView prospekte;
        private ImageView openPages;
        private ImageView myIssue_button;
        /**
         * The title view id comes from the argument and the other views use constant ids;
         * findViewById yields null for any the layout lacks.
         */
        public CategorieViewHolder(View itemView, int textResourceId) {
            super(itemView);
            title = itemView.findViewById(textResourceId);
            seitenzahl = itemView.findViewById(R.id.seitenzahlheader);
            sectiontitlecontainer = itemView.findViewById(R.id.sectiontitlecontainer);

            datum_textview = itemView.findViewById(R.id.datum_textview);
            sitetextview = itemView.findViewById(R.id.sitetextview);
            refreshIssue = itemView.findViewById(R.id.refreshIssue);
            legacyIssue = itemView.findViewById(R.id.legacyIssue);
            prospekte = itemView.findViewById(R.id.prospekte);
            openPages = itemView.findViewById(R.id.openPages);
            myIssue_button = itemView.findViewById(R.id.myIssue_button);
        }
    }
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView datum_textview;
        public TextView subtitletextview;
        public ImageView header_logo;
        private ImageView refreshIssue;
        private ImageView legacyIssue;
        private ImageView prospekte;
        private ImageView openPages;
        private ImageView myIssue_button;
        /**
         * The date view id comes from headerResourceId and the rest use constant ids, null where
         * the layout lacks them.
         */
        public HeaderViewHolder(View itemView, int headerResourceId) {
            super(itemView);
            datum_textview = itemView.findViewById(headerResourceId);
            subtitletextview = itemView.findViewById(R.id.subtitletextview);
            header_logo = itemView.findViewById(R.id.header_logo_gross);
            refreshIssue = itemView.findViewById(R.id.refreshIssue);
            legacyIssue = itemView.findViewById(R.id.legacyIssue);
            prospekte = itemView.findViewById(R.id.prospekte);
            openPages = itemView.findViewById(R.id.openPages);
            myIssue_button = itemView.findViewById(R.id.myIssue_button);
        }
    }

}
