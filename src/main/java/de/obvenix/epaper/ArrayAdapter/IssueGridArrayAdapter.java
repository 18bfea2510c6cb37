/*
 * Shows IssuesModel issues as cards in a RecyclerView. Each card has a title taken from the issue
 * name, the publication date as dd.MM.yyyy, and a thumbnail of the first page, taken from a local
 * cache file when one exists and otherwise from its URL. The constructor flags set how cards look:
 * fixed narrow sizes, whether a footer and supplements button appear, and whether loaded issues
 * show a delete button. Issues that AppController does not report as loaded show a cloud icon
 * instead. Every tap goes to IssueDelegate.onItemClick with a type code (0 for the card, 1 for
 * supplements, 2 for delete) plus that row's progress bar and delete button.
 */
package de.obvenix.epaper.ArrayAdapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import br.com.zbra.androidlinq.Linq;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.squareup.picasso.Picasso;

import de.obvenix.epaper.Interfaces.IssueDelegate;
import de.obvenix.epaper.Models.IssuesModel;
import de.obvenix.epaper.R;
import de.obvenix.epaper.util.AppConfig;
import de.obvenix.epaper.util.AppController;
import de.obvenix.epaper.util.DBConnect;
import de.obvenix.epaper.util.M31Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class IssueGridArrayAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * This object is refilled in place by setList and never replaced, so it stays the caller's
     * original list.
     */
    private LinkedList<IssuesModel> issueList;
    private Context context;
    private IssueDelegate mdelegate;
    private Picasso picasso;
    private SharedPreferences mPref;
    private PublisherAdRequest adRequest;

    private DBConnect mDB;

    /**
     * This flag controls both the date/offline footer and whether the supplements button may
     * appear.
     */
    private boolean mShowissuefooter = false;
    /**
     * The delete button only appears for issues that are already loaded, and only when this flag
     * is set.
     */
    private boolean mShowdeletebtn = false;
    /**
     * When set, cards get fixed dp sizes in both onCreateViewHolder and onBindViewHolder instead
     * of filling the parent's width.
     */
    private boolean mSmallWidth = false;

    public IssueGridArrayAdapter(Context mContext, LinkedList<IssuesModel> appList, IssueDelegate mdelegate, boolean mShowheader, boolean mShowdeletebtn, boolean mSmallWidth, boolean mShowissuefooter) {
        this.context = mContext;
        this.issueList = appList;
        this.mdelegate = mdelegate;

        DBConnect.initialize(context);
        mDB = DBConnect.getInstance();

        // With a null context, mPref and picasso stay null, and onBindViewHolder then skips
        // loading thumbnails.
        if(context != null){
            mPref = mContext.getSharedPreferences("shared", Context.MODE_PRIVATE);
            picasso = Picasso.get();
        }

        adRequest = new PublisherAdRequest.Builder().build();

        this.mShowdeletebtn = mShowdeletebtn;
        this.mSmallWidth = mSmallWidth;
        this.mShowissuefooter = mShowissuefooter;
    }

    /**
     * The list is sorted newest first by pubdate string, which works because "yyyy-MM-dd HH:mm:ss"
     * orders correctly as text. The existing issueList is refilled in place, so the caller's
     * original list object is changed too.
     */
    public void setList(LinkedList<IssuesModel> call) {
        List<IssuesModel> list = Linq.stream(call).orderByDescending(issue -> issue.pubdate).toList();

        issueList.clear();
        issueList.addAll(list);

        notifyDataSetChanged();
    }

    public static class AusgabenViewHolder extends RecyclerView.ViewHolder {
        TextView textA;
        ImageView previewThumb;
        LinearLayout container;
        ImageView loeschenbtn;
        ProgressBar prgring;
        ImageView loadingimage, cloudicon_edge;
        LinearLayout beilagen_btn;
        LinearLayout container_wrapper;
        CardView cardView;

        LinearLayout ausgaben_footer_date_offlinestate;

        public AusgabenViewHolder(View itemView) {
            super(itemView);

            textA = itemView.findViewById(R.id.issue_date_text);
            previewThumb = itemView.findViewById(R.id.issue_preview_image);
            container = itemView.findViewById(R.id.container);
            loeschenbtn = itemView.findViewById(R.id.loeschenbtn);
            prgring = itemView.findViewById(R.id.prgring);
            loadingimage = itemView.findViewById(R.id.loadingimage);
            cloudicon_edge = itemView.findViewById(R.id.cloudicon_edge);
            beilagen_btn = itemView.findViewById(R.id.beilagen_btn);
            container_wrapper = itemView.findViewById(R.id.container_wrapper);
            ausgaben_footer_date_offlinestate = itemView.findViewById(R.id.ausgaben_footer_date_offlinestate);
            cardView = itemView.findViewById(R.id.cardview);
        }
    }

    public static class WerbungViewHolder extends RecyclerView.ViewHolder {
        LinearLayout adcontainer;

        public WerbungViewHolder(View v) {
            super(v);
            adcontainer = v.findViewById(R.id.adcontainer);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        // getItemViewType returns 0 for every position, so this branch builds every holder. Any
        // other type would inflate the ad layout into a WerbungViewHolder, which onBindViewHolder
        // leaves unbound.
        if(viewType == 0){

            View mView = LayoutInflater.from(context).inflate(R.layout.ausgaben_layout, viewGroup, false);

            if(mSmallWidth){
                // A small card is 210 dp wide and wraps its height; otherwise the card spans the
                // parent's full width.
                mView.setLayoutParams(new ViewGroup.LayoutParams(M31Utils.convertDpToPixels(210, context), ViewGroup.LayoutParams.WRAP_CONTENT));
            } else {
                mView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }


            return new AusgabenViewHolder(mView);
        } else {

            View v = LayoutInflater.from(context).inflate(R.layout.ausgaben_werbung_layout, viewGroup, false);

            return new WerbungViewHolder(v);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder mholder, int position) {

        final IssuesModel model = issueList.get(position);
        if (mholder instanceof AusgabenViewHolder) {

            AusgabenViewHolder holder = (AusgabenViewHolder) mholder;

            // Every visibility here is set in both branches because holders are recycled between
            // issues.
            if (mShowissuefooter) {
                holder.ausgaben_footer_date_offlinestate.setVisibility(View.VISIBLE);
            } else {
                holder.ausgaben_footer_date_offlinestate.setVisibility(View.GONE);
            }

            // If AppController has no instance, the issue counts as not loaded: the cloud icon
            // shows and no delete button appears.
            if (AppController.getInstance() != null && AppController.getInstance().isIssueLoaded(model)) {
                holder.cloudicon_edge.setVisibility(View.GONE);

                if (mShowdeletebtn) {
                    holder.loeschenbtn.setVisibility(View.VISIBLE);
                    // The delete listener (type 2) is only attached while the button is visible.
                    holder.loeschenbtn.setOnClickListener(new ItemClickListener(2, model, holder.prgring, holder.loeschenbtn));
                } else {
                    holder.loeschenbtn.setVisibility(View.GONE);
                }

            } else {
                holder.cloudicon_edge.setVisibility(View.VISIBLE);
                holder.loeschenbtn.setVisibility(View.GONE);
            }

            ItemClickListener itemClickListener = new ItemClickListener(0, model, holder.prgring, holder.loeschenbtn);
            holder.itemView.setOnClickListener(itemClickListener);

            // The formatters are created on each bind. pubdate is parsed as "yyyy-MM-dd HH:mm:ss"
            // and printed as "dd.MM.yyyy". On a parse failure sdate stays null and the card shows
            // only the title.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMAN);
            SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN);

            Date sdate = null;
            try {
                sdate = simpleDateFormat.parse(model.pubdate);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            if (mSmallWidth) {
                // The card size is 210×297 dp in small mode and 257×407 dp otherwise, converted to
                // pixels for the current screen density.
                holder.cardView.setLayoutParams(new LinearLayout.LayoutParams(M31Utils.convertDpToPixels(210, context), M31Utils.convertDpToPixels(297, context)));
            } else {
                holder.cardView.setLayoutParams(new LinearLayout.LayoutParams(M31Utils.convertDpToPixels(257, context), M31Utils.convertDpToPixels(407, context)));
            }

            String name = "";

            // Only a non-supplement issue with a non-empty name is trimmed. For example,
            // "X-Morgen_12" gives "Morgen", and "X-Stadt-Nord_5" becomes "Stadt - Nord_5" and then
            // "Stadt - Nord". Parts after the third dash-separated part are dropped. Supplements
            // keep their full name.
            if(model.isBeilage == 0 && !model.name.isEmpty()){

                String[] output = model.name.split("-");

                if(output.length > 1) {

                    String[] titleParts = output[1].split("_");

                    if(output.length > 2){
                        String xtitle = output[1] + " - " + output[2];
                        titleParts = xtitle.split("_");
                    }

                    if(titleParts.length > 0) {
                        name = titleParts[0].trim();
                    }

                } else {
                    // no prefix: the title is the name up to the "_"
                    name = output[0].split("_")[0].trim();
                }
            } else {
                name =model.name;
            }

            // The text is the title and the formatted date on a second line, or the title and an
            // empty line when the date did not parse.
            holder.textA.setText(name + "\n" + (sdate != null ? simpleDateFormat2.format(sdate) : ""));

            // The supplements button shows only when beilagen is non-null, is neither "[]" nor
            // empty, and the footer is enabled; it reports type 1.
            if (model.beilagen != null && !model.beilagen.equalsIgnoreCase("[]") && !model.beilagen.equalsIgnoreCase("") && mShowissuefooter) {
                holder.beilagen_btn.setOnClickListener(new ItemClickListener(1, model, holder.prgring, holder.loeschenbtn));
                holder.beilagen_btn.setVisibility(View.VISIBLE);
            } else {
                holder.beilagen_btn.setVisibility(View.GONE);
            }

            // The thumbnail comes from the first page. resize with a height of 0 keeps the aspect
            // ratio at the maximum width, and onlyScaleDown stops smaller images from being
            // enlarged.
            if (model.pages.size() > 0) {
                if (picasso != null) {
                    try {
                        holder.previewThumb.setVisibility(View.VISIBLE);
                        File path = M31Utils.getRealCachePictureFile(Uri.parse(model.pages.getFirst().jpegFile), context, model.id);
                        // A cached file for the first page is used when it exists; otherwise
                        // Picasso fetches the page's original URI.
                        if (!path.exists()) {
                            picasso.load(Uri.parse(model.pages.getFirst().jpegFile)).resize(AppConfig.getMaximagesize(context), 0).onlyScaleDown().into(holder.previewThumb);
                        } else {
                            picasso.load(path).resize(AppConfig.getMaximagesize(context), 0).onlyScaleDown().into(holder.previewThumb);
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                holder.previewThumb.setVisibility(View.GONE);
            }


        }
    }

    @Override
    public int getItemCount() {
        return issueList.size();
    }

    @Override
    public int getItemViewType(int position) {

        return 0;
    }


    @Override
    public long getItemId(int position) {
        // Ids equal positions, so they change when setList reorders the issues.
        return position;
    }

    /**
     * The listener carries the row's progress bar and delete button so the delegate can update
     * that exact row. For example, a tap on the delete icon arrives as type 2.
     */
    private class ItemClickListener implements View.OnClickListener {

        private IssuesModel mIssue;
        private ProgressBar mPrg;
        private Integer mTyp;
        private ImageView mLoeschenbtn;

        ItemClickListener(Integer typ, IssuesModel issue, ProgressBar prg, ImageView loeschenbtn) {
            this.mTyp = typ;
            this.mIssue = issue;
            this.mPrg = prg;
            this.mLoeschenbtn = loeschenbtn;
        }

        @Override
        public void onClick(View v) {
            if (mdelegate != null) {
                mdelegate.onItemClick(mIssue, mTyp, mPrg, mLoeschenbtn);
            }
        }

    }
}
