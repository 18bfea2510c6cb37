/*
 * Shows the pages of a single issue in a RecyclerView, reusing the issue card layout with its
 * delete button hidden. Each cell shows "Seite" with the page number, the page section, and a
 * thumbnail. The thumbnail is read from this issue's cache file for the page when that file
 * exists, and otherwise loaded from the page's jpegFile URI. Taps on the thumbnail go to the
 * OnItemClickListener set with setOnItemClickListener, passing the cell view and its adapter
 * position. Small-item mode gives cells a fixed width of 150 dp.
 */
package de.obvenix.epaper.ArrayAdapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import de.obvenix.epaper.Models.IssuePagesModel;
import de.obvenix.epaper.R;
import de.obvenix.epaper.util.AppConfig;
import de.obvenix.epaper.util.M31Utils;

import java.io.FileNotFoundException;
import java.util.LinkedList;

public class IssuePagesGridArrayAdapter extends RecyclerView.Adapter<IssuePagesGridArrayAdapter.ViewHolder> {

    /**
     * The listener is checked when a tap happens, so it can be set or replaced after the adapter
     * is attached.
     */
    OnItemClickListener mItemClickListener;
    LinkedList<IssuePagesModel> mItemlist;
    Context mContext = null;
    Picasso picasso = null;
    private boolean mSmallitems = false;
    /**
     * The issue id is passed to the cache lookup so that page images are looked up among this
     * issue's cached files.
     */
    private int mIssueid;

    public IssuePagesGridArrayAdapter(Context context, LinkedList<IssuePagesModel> itemlist, boolean isSmallitems, int issueid) {
        this.mContext = context;
        this.mItemlist = itemlist;

        // If Picasso is not there, the error is swallowed and picasso stays null, so cells keep
        // their text but load no image.
        if(context != null){

            try {
                picasso = Picasso.get();

            } catch (Exception e ){

            }
        }

        mSmallitems = isSmallitems;

        mIssueid = issueid;
    }

    /**
     * Swaps the list reference and rebinds all cells; the old list is left untouched.
     */
    public void updateList(LinkedList<IssuePagesModel> itemlist){
        mItemlist = itemlist;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        LayoutInflater mInflater = LayoutInflater.from(parent.getContext());
        View view = mInflater.inflate(R.layout.ausgaben_layout, parent, false);

        // Small cells are 150 dp wide and fill the parent's height; otherwise a cell fills the
        // parent in both directions.
        if(mSmallitems){
            view.setLayoutParams(new ViewGroup.LayoutParams(M31Utils.convertDpToPixels(150, mContext), ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }


        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        final IssuePagesModel itemModel = mItemlist.get(position);

        // Only small mode overrides the card size, to 150×237 dp; otherwise the layout file's size
        // stays in effect.
        if(mSmallitems){
            holder.cardview.setLayoutParams(new LinearLayout.LayoutParams(M31Utils.convertDpToPixels(150, mContext), M31Utils.convertDpToPixels(237, mContext)));
        }

        // For example, pageno 3 with section "Sport" gives "Seite 3" and "Sport" on the next line.
        holder.textA.setText("Seite " + itemModel.pageno + "\n" + itemModel.pageSection);

        if (picasso != null) {

            try {

                // The cache file is resolved twice, once for the existence check and once to load
                // it. When it is missing, the remote jpegFile URI is used, scaled down to the
                // maximum image width.
                if(!M31Utils.getCachePictureFile(Uri.parse(itemModel.jpegFile), mContext, mIssueid).exists()){
                    picasso.load(Uri.parse(itemModel.jpegFile)).resize(AppConfig.getMaximagesize(mContext), 0).onlyScaleDown().into(holder.previewThumb);
                } else {
                    picasso.load(M31Utils.getCachePictureFile(Uri.parse(itemModel.jpegFile), mContext, mIssueid)).resize(AppConfig.getMaximagesize(mContext), 0).onlyScaleDown().into(holder.previewThumb);
                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

        }

        // The shared layout contains a delete button that page cells never show, so it is hidden
        // on every bind.
        holder.loeschenbtn.setVisibility(View.GONE);

    }

    @Override
    public int getItemCount() {
        return mItemlist.size();
    }

    public void setOnItemClickListener(OnItemClickListener clickListener) {
        mItemClickListener = clickListener;
    }

    public interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }

    /**
     * The holder is a non-static inner class so it can reach the adapter's mItemClickListener.
     * Only the thumbnail gets the click listener, not the whole cell.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView textA;
        ImageView previewThumb;
        public LinearLayout container;
        ImageView loeschenbtn;

        private CardView cardview;

        ViewHolder(View itemView) {
            super(itemView);

            textA = itemView.findViewById(R.id.issue_date_text);
            previewThumb = itemView.findViewById(R.id.issue_preview_image);
            container = itemView.findViewById(R.id.container);
            loeschenbtn = itemView.findViewById(R.id.loeschenbtn);

            cardview = itemView.findViewById(R.id.cardview);

            previewThumb.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (mItemClickListener != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while an update is
                // pending, and that value is passed to the listener unchanged.
                mItemClickListener.onItemClick(itemView, getAdapterPosition());
            }
        }
    }
}
