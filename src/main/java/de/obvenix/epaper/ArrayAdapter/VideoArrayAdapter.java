/*
 * Backs a RecyclerView of videos, binding each VideoModel's name and loading its img into the
 * row's image with Picasso. Clicks go through a per-bind listener to the IVideoDelegate, if one is
 * set. Unlike the ticker adapter, this adapter holds the list by reference and does not sort it.
 * Rows therefore follow the caller's order, and setList simply swaps the list and redraws.
 */
package de.obvenix.epaper.ArrayAdapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import de.obvenix.epaper.Interfaces.IVideoDelegate;
import de.obvenix.epaper.Models.VideoModel;
import de.obvenix.epaper.R;
import de.obvenix.epaper.util.DBConnect;

import java.util.LinkedList;

public class VideoArrayAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private LinkedList<VideoModel> videoList;
    private DBConnect mDB;
    private Picasso picasso;
    private IVideoDelegate mVideoDelegate;

    public VideoArrayAdapter(Context context, LinkedList<VideoModel> videoList, IVideoDelegate delegate) {
        this.context = context;
        // initialize must run before getInstance so the shared DBConnect is ready for this
        // context.
        DBConnect.initialize(context);
        this.mDB = DBConnect.getInstance();
        if (context != null) {
            // the app's one Picasso
            picasso = Picasso.get();
        }
        this.mVideoDelegate = delegate;
        this.videoList = videoList;
    }

    public void setList(LinkedList<VideoModel> list){
        // Every row is treated as changed, so all visible holders are rebound.
        this.videoList = list;
        this.notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.video_layout, parent, false);
        return new VideoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        VideoModel model = videoList.get(position);
        if (holder instanceof VideoViewHolder){
            VideoViewHolder videoViewHolder = (VideoViewHolder) holder;
            videoViewHolder.name.setText(model.name);
            // Images load through the shared Picasso.get() instance.
            Picasso.get().load(model.img).into(videoViewHolder.yt_image);

            // Built per bind so the click reports the model this holder shows now, not one from an
            // earlier position.
            ItemClickListener listener = new ItemClickListener(model);
            videoViewHolder.itemView.setOnClickListener(listener);
        }
    }

    @Override
    public int getItemCount() {
        return videoList.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // There is one view type only, so every holder is a VideoViewHolder.
        return 0;
    }

    public static class VideoViewHolder extends RecyclerView.ViewHolder {

        ImageView yt_image;
        TextView name;

        public VideoViewHolder(@NonNull View itemView) {
            super(itemView);
            yt_image = itemView.findViewById(R.id.yt_image);
            name = itemView.findViewById(R.id.yt_name);

        }
    }

    private class ItemClickListener implements View.OnClickListener {

        private VideoModel mVideo;

        public ItemClickListener(VideoModel video) {
            mVideo = video;
        }

        @Override
        public void onClick(View view) {
             // Without a delegate a click is ignored.
             if (mVideoDelegate != null){
                 mVideoDelegate.clickItem(mVideo);
             }
        }
    }

}
