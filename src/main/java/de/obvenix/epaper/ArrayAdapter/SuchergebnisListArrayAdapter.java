/*
 * Shows search results in a ListView, each row giving a PageElementModel's article title with its
 * artitleteaser text as the subtitle. setList swaps the held list and redraws, and rows reuse a
 * holder stored in the view's tag. It also carries a helper that reorders the parts of a date
 * string for display.
 */
package de.obvenix.epaper.ArrayAdapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.obvenix.epaper.Models.PageElementModel;
import de.obvenix.epaper.R;

import java.util.LinkedList;

public class SuchergebnisListArrayAdapter extends BaseAdapter {

    private Context context;
    private LinkedList<PageElementModel> resultList;

    public SuchergebnisListArrayAdapter(Context context, LinkedList<PageElementModel> resultList) {
        super();
        this.context = context;
        this.resultList = resultList;
    }

    /**
     * The passed list is held by reference, not copied.
     */
    public void setList(LinkedList<PageElementModel> list){
        this.resultList = list;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return resultList.size();
    }

    @Override
    public PageElementModel getItem(int position) {
        return resultList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ContentViewHolder holder;
        final PageElementModel item = getItem(position);

        if (convertView == null)
        {
            convertView = View.inflate(context, R.layout.suchergebnis_layout, null);
            holder = new ContentViewHolder();


            holder.articlesubtitle = convertView.findViewById(R.id.articlesubtitle);

            holder.articletitle = convertView.findViewById(R.id.articletitle);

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
     * Takes the first space-separated token and, if it has at least three characters, splits it on
     * '-' and joins the parts in reverse order with dots, so a token a-b-c becomes c.b.a. A
     * shorter first token returns an empty string.
     */
    public String DateToDisplay(String dDate){

        String[] full = dDate.trim().split(" ");
        if(full[0].length() >= 3){
            String[] datestring = full[0].trim().split("-");
            return datestring[2] + "." + datestring[1] + "." + datestring[0];
        }
        return "";

    }
}
