/*
 * Backs a RecyclerView of news ticker entries, kept sorted newest first by moddate. The
 * constructor and setList both sort the incoming list and keep the result in the adapter's own
 * LinkedList, so later changes to the caller's list are not seen. Each bound row shows the entry's
 * name and datetime text. It also gets a click listener that hands that entry to the
 * ITickerDelegate, if one was given.
 */
package de.obvenix.epaper.ArrayAdapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import br.com.zbra.androidlinq.Linq;

import com.squareup.picasso.Picasso;

import de.obvenix.epaper.Interfaces.ITickerDelegate;
import de.obvenix.epaper.Models.TickerModel;
import de.obvenix.epaper.R;
import de.obvenix.epaper.util.DBConnect;

import java.util.LinkedList;
import java.util.List;

public class NewsTickerArrayAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private LinkedList<TickerModel> tickerList;
    private DBConnect mDB;
    private Picasso picasso;
    private ITickerDelegate mTickerDelegate;

    public NewsTickerArrayAdapter(Context context, LinkedList<TickerModel> tickerList, ITickerDelegate delegate) {
        this.context = context;
        // orderByDescending on moddate puts the latest entry at position 0, and copying into a new
        // LinkedList keeps the adapter from holding the caller's list.
        List sortedList = Linq.stream(tickerList).orderByDescending(s -> s.moddate).toList();
        this.tickerList = new LinkedList<>(sortedList);
        // initialize runs before getInstance so the shared DBConnect is set up for this context.
        DBConnect.initialize(context);
        this.mDB = DBConnect.getInstance();
        if (context != null) {
            // the app's one Picasso, only when a context exists
            picasso = Picasso.get();
        }
        this.mTickerDelegate = delegate;
    }

    public void setList(LinkedList<TickerModel> list){
        List list_temp = Linq.stream(list).orderByDescending(s -> s.moddate).toList();
        // The held list is emptied and refilled in place rather than replaced, then observers are
        // told every row may have changed.
        tickerList.clear();
        tickerList.addAll(list_temp);
        this.notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.ticker_item_layout, parent, false);
        return new TickerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        TickerModel model = tickerList.get(position);
        if (holder instanceof TickerViewHolder){
            TickerViewHolder tickerViewHolder = (TickerViewHolder) holder;
            tickerViewHolder.ticker_name.setText(model.name);
            tickerViewHolder.datum_textview.setText(model.datetime);

            // A new listener per bind captures this row's model, so a recycled holder reports the
            // entry it now shows rather than the one it showed before.
            ItemClickListener listener = new ItemClickListener(model);
            tickerViewHolder.itemView.setOnClickListener(listener);
        }
    }

    @Override
    public int getItemCount() {
        return tickerList.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // There is a single view type, so every holder comes from onCreateViewHolder's ticker
        // layout.
        return 0;
    }

    public static class TickerViewHolder extends RecyclerView.ViewHolder {

        TextView ticker_name, datum_textview;

        public TickerViewHolder(@NonNull View itemView) {
            super(itemView);
            ticker_name = itemView.findViewById(R.id.ticker_name);
            datum_textview = itemView.findViewById(R.id.datum_textview);

        }
    }

    private class ItemClickListener implements View.OnClickListener {

        private TickerModel mTicker;

        public ItemClickListener(TickerModel ticker) {
            mTicker = ticker;
        }

        @Override
        public void onClick(View view) {
             // A null delegate makes clicks do nothing.
             if (mTickerDelegate != null){
                 mTickerDelegate.clickItem(mTicker);
             }
        }
    }

}
