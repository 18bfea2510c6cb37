/*
 * Shows a list of GallerieModel entries in a RecyclerView, one row per entry with its name and an
 * image that Picasso loads from model.img. The adapter holds the caller's LinkedList by reference,
 * and setList swaps in a new list and rebinds every row. Each bind attaches a fresh click listener
 * bound to that row's model, so a tap reaches the IGalleryDelegate's clickItem with the entry that
 * the row currently shows.
 */
package de.obvenix.epaper.ArrayAdapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import de.obvenix.epaper.Interfaces.IGalleryDelegate;
import de.obvenix.epaper.Models.GallerieModel;
import de.obvenix.epaper.R;
import de.obvenix.epaper.util.DBConnect;

import java.util.LinkedList;

public class GalleryArrayAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    private Context context;
    private Picasso picasso = null;
    private IGalleryDelegate mGalleryDelegate;
    private LinkedList<GallerieModel> galleryList;
    private DBConnect mDB;

    /**
     * The list is kept by reference, not copied; changes the caller makes appear at the next bind,
     * but RecyclerView only learns of them through setList or a notify call.
     */
    public GalleryArrayAdapter(Context context, LinkedList<GallerieModel> mList, IGalleryDelegate mdelegate) {

        this.context = context;

        DBConnect.initialize(context);
        mDB = DBConnect.getInstance();

        // Without a context the field stays null; binding uses the shared Picasso.get() anyway.
        if(context != null){
            picasso = Picasso.get();
        }

        mGalleryDelegate = mdelegate;
        galleryList = mList;

    }

    /**
     * Replaces the list reference and calls notifyDataSetChanged, so every visible row is rebound;
     * there is no per-item diffing or animation.
     */
    public void setList(LinkedList<GallerieModel> galleryList){
        this.galleryList = galleryList;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row inflates video_layout, because getItemViewType returns 0 for every position
        // and viewType is not checked here.
        View layoutView = LayoutInflater.from(context).inflate(R.layout.video_layout,parent,false);
        return new VideoViewHolder(layoutView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder mholder, int position) {
        // LinkedList.get walks the list, so each bind costs time linear in the position.
        final GallerieModel model = galleryList.get(position);

        if(mholder instanceof VideoViewHolder){
            VideoViewHolder vholder = (VideoViewHolder) mholder;
            vholder.name.setText(model.name);
            Picasso.get().load(model.img).into(vholder.yt_image);
            // A new listener is made on every bind so that a recycled view reports the model it
            // shows now, not the one it showed earlier.
            ItemClickListener itemClickListener = new ItemClickListener(model);
            vholder.itemView.setOnClickListener(itemClickListener);
        }
    }

    @Override
    public int getItemCount() {
        return galleryList.size();
    }

    @Override
    public long getItemId(int i) {
        // The id is the position itself, so ids change whenever entries are inserted or removed.
        return i;
    }

    @Override
    public int getItemViewType(int i) {
        return 0;
    }

    /**
     * The delegate is checked when the tap happens, so a null delegate makes taps do nothing
     * instead of throwing.
     */
    private class ItemClickListener implements  View.OnClickListener{

        private GallerieModel mGallery;
        ItemClickListener(GallerieModel gallery) {
            mGallery = gallery;
        }

        @Override
        public void onClick(View v) {
            if(mGalleryDelegate != null){
                mGalleryDelegate.clickItem(mGallery);
            }
        }
    }

    /**
     * Looks up the two child views once per inflated layout so binding only sets their content.
     */
    public static class VideoViewHolder extends RecyclerView.ViewHolder{

        ImageView yt_image;
        TextView name;

        public VideoViewHolder(View v) {
            super(v);
            yt_image = v.findViewById(R.id.yt_image);
            name = v.findViewById(R.id.yt_name);
        }
    }

}
