/*
 * Wraps a base RecyclerView adapter and inserts category title rows between its items, with an
 * optional header row at position 0. Positions exist in two spaces: base positions of the wrapped
 * adapter and categorised positions in the combined list. setCategories fixes where each category
 * row sits, and the conversion methods translate between the two spaces. Rows that are neither
 * header nor category are created and bound by the base adapter, with its view types shifted by
 * FIRST_ITEM. An observer on the base adapter redraws everything on any change, and a span lookup
 * on the GridLayoutManager sets how wide each row is.
 */
package de.obvenix.epaper.ArticleView;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.obvenix.epaper.util.M31Utils;

import java.util.Arrays;
import java.util.Comparator;

public class LesezeichenCategorieArrayAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Types of this adapter's own rows. Base view types are returned shifted by FIRST_ITEM, so a
     * base type 0 becomes 1 or 2.
     */
    public static final int SECTION_TYPE = 0;
    public static final int HEADER_TYPE = 1;

    /**
     * 1 when a header row is shown at position 0, else 0. It is added to the item count and to
     * every position offset.
     */
    public int HAS_HEADER = 0;
    private String mHeaderText = "";

    /**
     * Recomputed in the constructor once HAS_HEADER is known.
     */
    public int FIRST_ITEM = HAS_HEADER+1;

    private LayoutInflater mLayoutInflater = null;

    private boolean mValid = true;
    private boolean mSpanFirstItem = true;

    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mBaseAdapter = null;
    /**
     * Keyed by categorised position, so get(position) tells whether a row is a category row.
     * SparseArray keeps keys in ascending order, and the index loops below rely on that order.
     */
    private SparseArray<Categorie> mCategories;

    final GridLayoutManager mLayoutManager;
    private final Context mContext;

    private int mCategorieResourceId;
    private int mTextResourceId;
    private int mHeaderTextResourceId;
    private int mHeaderResourceId;


    /**
     * The RecyclerView's layout manager must be a GridLayoutManager or null, because it is cast
     * below.
     */
    public LesezeichenCategorieArrayAdapter(final Context context, final String headertext, final int categorieResourceId, final int headerResourceId, final int textResourceId, final int headertextresid, final RecyclerView recyclerView, final RecyclerView.Adapter baseAdapter, final boolean spanfirstitem, final boolean hasheader) {
        mContext = context;
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mCategorieResourceId = categorieResourceId;
        mTextResourceId = textResourceId;
        mBaseAdapter = baseAdapter;
        mHeaderResourceId = headerResourceId;
        mHeaderTextResourceId = headertextresid;

        mRecyclerView = recyclerView;
        mSpanFirstItem = spanfirstitem;
        HAS_HEADER = hasheader?1:0;
        FIRST_ITEM = HAS_HEADER+1;
        mHeaderText = headertext;

        mCategories = new SparseArray<>();

        // mValid drops to false when the base adapter is empty, which makes getItemCount return 0
        // and hides headers too. A range in base positions moves the category rows too, so the
        // range callbacks redraw everything.
        mBaseAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                mValid = mBaseAdapter.getItemCount() > 0;
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                mValid = mBaseAdapter.getItemCount() > 0;
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                mValid = mBaseAdapter.getItemCount() > 0;
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                mValid = mBaseAdapter.getItemCount() > 0;
                notifyDataSetChanged();
            }
        });

        mLayoutManager = (GridLayoutManager) mRecyclerView.getLayoutManager();
        if (mLayoutManager != null) {
            mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {

                    // Header, category and (if mSpanFirstItem) FIRST_ITEM rows always fill the
                    // row, and on phones every row does. On a tablet with span count 2, other rows
                    // take 1, so two items sit side by side.
                    return isCategorieHeaderPosition(position)||
                                (position==FIRST_ITEM&&mSpanFirstItem)||
                                (!M31Utils.isTablet(mContext))
                            ? mLayoutManager.getSpanCount()
                            : mLayoutManager.getSpanCount() / 2;
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Without a header, HEADER_TYPE equals FIRST_ITEM, so a shifted base type 0 arrives as 1
        // and falls through to the base adapter because of the HAS_HEADER test.
        if (viewType == SECTION_TYPE) {
            View view = LayoutInflater.from(mContext).inflate(mCategorieResourceId, parent, false);
            return new CategorieViewHolder(view, mTextResourceId);
        } else if (viewType == HEADER_TYPE && HAS_HEADER == 1)
        {
            View view = LayoutInflater.from(mContext).inflate(mHeaderResourceId, parent, false);
            return new HeaderViewHolder(view, mHeaderTextResourceId);
        } else {
            // Subtracting FIRST_ITEM undoes the shift added in getItemViewType.
            return mBaseAdapter.onCreateViewHolder(parent, viewType - FIRST_ITEM);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder sectionViewHolder, int position) {

        if (position == 0 && HAS_HEADER == 1)
        {
            final HeaderViewHolder headerViewHolder = (HeaderViewHolder) sectionViewHolder;
            headerViewHolder.datum_textview.setText(mHeaderText);
        } else if (isCategorieHeaderPosition(position)) {
            // When there is no header, FIRST_ITEM-1 is 0, so a category row there is hidden while
            // mHideFirstSectionVisible is 1.
            if(mHideFirstSectionVisible == 1 && position==(FIRST_ITEM-1))
                sectionViewHolder.itemView.setVisibility(View.GONE);
            else
                sectionViewHolder.itemView.setVisibility(View.VISIBLE);
            final CategorieViewHolder categorieViewHolder = (CategorieViewHolder) sectionViewHolder;
            // The lookup works because setCategories keyed each entry by its categorised position.
            final Categorie section = mCategories.get(position);
            if (section.title != null) {
                categorieViewHolder.title.setText(section.title);
            }
        } else {
            // The base adapter receives its own base position, so its position-based logic, such
            // as the position 0 teaser, sees base indexes.
            mBaseAdapter.onBindViewHolder(sectionViewHolder, categorisedPositionToPosition(position));
        }
    }

    @Override
    public long getItemId(int position) {
        // Header and category rows get ids derived from Integer.MAX_VALUE minus the category index
        // plus HAS_HEADER; other rows take the base adapter's id for their base position.
        if(position == 0 && HAS_HEADER == 1)
            return Integer.MAX_VALUE-HAS_HEADER;
        return isCategorieHeaderPosition(position)
                ? Integer.MAX_VALUE - (mCategories.indexOfKey(position)+HAS_HEADER)
                : mBaseAdapter.getItemId(categorisedPositionToPosition(position));
    }

    @Override
    public int getItemCount() {
        // Example: 10 base items, 3 categories and a header give 14 rows. It is 0 whenever the
        // base adapter was last seen empty.
        return (mValid ? mBaseAdapter.getItemCount() + mCategories.size() + HAS_HEADER: 0);
    }

    /**
     * Set to 1 and not changed by any method of this class, so the check in onBindViewHolder
     * always applies.
     */
    private int mHideFirstSectionVisible = 1;

    @Override
    public int getItemViewType(int position) {
        if(position==0 && HAS_HEADER == 1)
            return HEADER_TYPE;
        return isCategorieHeaderPosition(position)
                ? SECTION_TYPE
                : FIRST_ITEM + mBaseAdapter.getItemViewType(categorisedPositionToPosition(position));
    }

    /**
     * Sorts the caller's array in place by firstPosition. Each category row lands at firstPosition
     * plus HAS_HEADER plus the number of earlier categories. Example with a header and categories
     * at base 0 and 3: rows at 1 and 5, base items 0 to 2 at 2 to 4, and base 3 at 6.
     */
    public void setCategories(Categorie[] categories) {
        mCategories.clear();

        Arrays.sort(categories, new Comparator<Categorie>() {
            @Override
            public int compare(Categorie o, Categorie o1) {
                return (o.firstPosition == o1.firstPosition)
                        ? 0
                        : ((o.firstPosition < o1.firstPosition) ? -1 : 1);
            }
        });

        int offset = HAS_HEADER;
        for (Categorie section : categories) {
            section.categorisedPosition = section.firstPosition + offset;
            mCategories.append(section.categorisedPosition, section);

            offset++;
        }

        notifyDataSetChanged();
    }

    /**
     * Adds one for every category starting at or before the base position. Example above: base 3
     * has two such categories, so 3 + 2 + 1 = 6.
     */
    public int positionToCategorisedPosition(int position) {
        int offset = 0;
        for (int i = 0; i < mCategories.size(); i++) {
            if (mCategories.valueAt(i).firstPosition > position) {
                break;
            }
            ++offset;
        }
        return position + offset + HAS_HEADER;
    }

    public int positionInCategorie(int position) {
        int offset = 0;
        int newcat = 0;
        for (int i = 0; i < mCategories.size(); i++) {
            if (mCategories.valueAt(i).firstPosition > position) {
                newcat = mCategories.valueAt(i).firstPosition;
                break;
            }
            ++offset;
        }
        return (offset)-(newcat);
    }

    /**
     * Returns -1 for category rows and for the header row. Otherwise it subtracts one per category
     * row at or before the position, and the header. Example: 6 has category rows 1 and 5 before
     * it, so 6 - 2 - 1 = 3.
     */
    public int categorisedPositionToPosition(int categorisedPosition) {
        if (isCategorieHeaderPosition(categorisedPosition)) {
            return -1;
        }

        int offset = 0;
        for (int i = 0; i < mCategories.size(); i++) {
            if (mCategories.valueAt(i).categorisedPosition > categorisedPosition) {
                break;
            }
            --offset;
        }
        return categorisedPosition + offset - HAS_HEADER;
    }

    /**
     * The result is an index into mCategories in sorted order, not a categorised position.
     */
    public int getCategorieForPosition(int categorisedPosition) {
        int pos = categorisedPositionToPosition(categorisedPosition);
        if (pos == -1) { //Es ist eine CategorieHeaderPosition
            return -1;
        }

        for (int i = 0; i < mCategories.size(); i++) {
            if (mCategories.valueAt(i).firstPosition > pos) {
                // Returns -1 when even the first category starts after pos. When no category
                // starts after pos, the last index is returned.
                return i - 1;
            }
        }
        return mCategories.size() - 1;
    }

    /**
     * Takes a category index. Example: categories starting at base 0 and 3 over 5 base items have
     * 3 and 2 children; an index past the end gives 0.
     */
    public int numberOfChildrenInCategorie(int categorienummer) {
        if(categorienummer >= mCategories.size())
            return 0;
        final Categorie section = mCategories.valueAt(categorienummer);

        final int sectionStart = section.firstPosition;
        final int sectionEnd;
        if (categorienummer + 1 < mCategories.size()) {
            sectionEnd = mCategories.valueAt(categorienummer + 1).firstPosition;
        } else {
            sectionEnd = mBaseAdapter.getItemCount();
        }

        return sectionEnd - sectionStart;
    }

    /**
     * Header and category rows return false, since their conversion gives -1.
     */
    public boolean isLastInCategorie(int categorisedPosition) {
        final int pos = categorisedPositionToPosition(categorisedPosition);
        if (pos == -1) {
            return false;
        }

        // For a category before the last, the last item is the one just before the next category's
        // first base position.
        final int categorienummer = getCategorieForPosition(categorisedPosition);
        // In the last category the last item is the last base item.
        if(categorienummer+1 >= mCategories.size())
            return pos == mBaseAdapter.getItemCount() - 1;
        else if (pos == mCategories.valueAt(categorienummer+1).firstPosition - 1) {
            return true;
        }
        return false;
    }

    /**
     * Scans all categories for one whose first base position equals this row's base position.
     */
    public boolean isFirstInCategorie(int categorisedPosition) {
        final int pos = categorisedPositionToPosition(categorisedPosition);
        if (pos == -1) {
            return false;
        }

        for (int i = 0; i < mCategories.size(); i++) {
            if (mCategories.valueAt(i).firstPosition == pos) {
                return true;
            }
        }
        return false;
    }

    public boolean isCategorieHeaderPosition(int categorisedPosition) {
        // Position 0 counts as a category row when it is the header.
        return mCategories.get(categorisedPosition) != null || (categorisedPosition==0 && HAS_HEADER == 1);
    }

    /**
     * firstPosition is the base position where the category starts; categorisedPosition is filled
     * in by setCategories.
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
    	
    	public CategorieViewHolder(View view, int mTextResourceId) {
            super(view);

            title = view.findViewById(mTextResourceId);
        }
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView datum_textview;
        
        public HeaderViewHolder(View view, int mTextResourceId) {
            super(view);
            // The text view id is passed in, so any header layout can be used.
            datum_textview = view.findViewById(mTextResourceId);
        }
    }
}
