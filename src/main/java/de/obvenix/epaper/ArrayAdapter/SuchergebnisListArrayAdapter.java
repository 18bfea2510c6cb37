package de.obvenix.epaper.ArrayAdapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.obvenix.epaper.Models.PageElementModel;
import de.obvenix.epaper.R;

import java.util.LinkedList;

/**
 * Adapter for search results, showing title and teaser of each page element.
 */
public class SuchergebnisListArrayAdapter extends BaseAdapter {

    private Context context;
    private LinkedList<PageElementModel> fileList;

    public SuchergebnisListArrayAdapter(Context context, LinkedList<PageElementModel> fileList) {
        super();
        this.context = context;
        this.fileList = fileList;
    }

    public void setList(LinkedList<PageElementModel> list){
        this.fileList = list;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return fileList.size();
    }

    @Override
    public PageElementModel getItem(int position) {
        return fileList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ContentViewHolder holder;
        final PageElementModel item = getItem(position);

        // Views are inflated and looked up only for new rows; recycled rows reuse the holder in
        // their tag.
        if (convertView == null)
        {
            convertView = View.inflate(context, R.layout.suchergebnis_layout, null);
            holder = new ContentViewHolder();


            holder.articlesubtitle = (TextView) convertView.findViewById(R.id.articlesubtitle);

            holder.articletitle = (TextView) convertView.findViewById(R.id.articletitle);

            convertView.setTag(holder);

        }
        else
            holder = (ContentViewHolder) convertView.getTag();


        holder.articletitle.setText(item.articletitle);
        holder.articlesubtitle.setText(item.artitleteaser);

        return convertView;
    }

    static class ContentViewHolder {
        public TextView articletitle;
        public TextView articlesubtitle;
    }

    /**
     * Turns a "yyyy-mm-dd hh:mm" text into "dd.mm.yyyy", e.g. "2021-03-05 10:00" gives
     * "05.03.2021"; a date part shorter than 3 characters gives an empty string.
     */
    public String DateToDsiplay(String dDate){

        String[] full = dDate.trim().split(" ");
        if(full[0].length() >= 3){
            // A date part of 3 or more characters without two dashes has fewer than three pieces
            // and throws ArrayIndexOutOfBoundsException.
            String[] datestring = full[0].trim().split("-");
            return datestring[2] + "." + datestring[1] + "." + datestring[0];
        }
        return "";

    }
}
