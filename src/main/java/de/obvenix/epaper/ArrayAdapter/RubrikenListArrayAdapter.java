/*
 * Lists sections in a ListView, each row holding the section name and a switch. The switch stores
 * its active state through DBConnect and then tells the IRubrikenDelegate. A flag set by
 * setListEnabled greys out and disables every switch. The flag starts false, so rows stay disabled
 * until setListEnabled(true) is called. Rows are recycled through a holder stored in the view's
 * tag.
 */
package de.obvenix.epaper.ArrayAdapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import de.obvenix.epaper.Interfaces.DetaildViewDelegate;
import de.obvenix.epaper.Interfaces.IRubrikenDelegate;
import de.obvenix.epaper.Models.SectionModel;
import de.obvenix.epaper.R;
import de.obvenix.epaper.util.DBConnect;

import java.util.LinkedList;

public class RubrikenListArrayAdapter extends BaseAdapter {

    private Context context;
    private LinkedList<SectionModel> sectionList;
    private DetaildViewDelegate mdelegate;
    private DBConnect mDB;
    private final IRubrikenDelegate mDelegate;
    private boolean isListEnabled;

    public RubrikenListArrayAdapter(Context context, LinkedList<SectionModel> sectionList, IRubrikenDelegate delegate) {
        super();
        this.context = context;
        this.sectionList = sectionList;
        this.mDelegate = delegate;
        // initialize comes before getInstance so the shared DBConnect exists for the switch
        // callbacks.
        DBConnect.initialize(context);
        this.mDB = DBConnect.getInstance();
    }

    @Override
    public int getCount() {
        return sectionList.size();
    }

    @Override
    public SectionModel getItem(int position) {
        return sectionList.get(position);
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        normalContentViewHolder holder;



        final SectionModel item = getItem(position);

        if (convertView == null)
        {
            convertView = View.inflate(context, R.layout.rubriken_profil_layout, null);
            holder = new normalContentViewHolder();


            holder.rubrikname_textview = convertView.findViewById(R.id.rubrikname_textview);
            holder.switch_rubrik = convertView.findViewById(R.id.switch_rubrik);


            convertView.setTag(holder);

        }
        else
            holder = (normalContentViewHolder) convertView.getTag();

        // Both branches set the enabled state and alpha because a recycled row keeps whatever its
        // previous binding left.
        if (!isListEnabled){
            holder.switch_rubrik.setEnabled(false);
            holder.switch_rubrik.setAlpha(0.7f);
            holder.rubrikname_textview.setAlpha(0.2f);
        }else{
            holder.switch_rubrik.setEnabled(true);
            holder.switch_rubrik.setAlpha(1f);
            holder.rubrikname_textview.setAlpha(1f);
        }
        holder.rubrikname_textview.setText(item.sectionname);

        // The listener is replaced before setChecked, so the old row's listener cannot write this
        // switch state to a different section. A state change caused by setChecked itself fires
        // this listener, which stores item.active again and notifies the delegate.
        holder.switch_rubrik.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mDB.setRubrikActive(item.sectionname, isChecked);
                mDelegate.onRubrikenStatusChanged();
            }
        });
        holder.switch_rubrik.setChecked(item.active);



        return convertView;

    }

    /**
     * Swaps the list reference without notifying observers. Shown rows update on the next
     * notifyDataSetChanged, such as the one setListEnabled makes.
     */
    public void setNewList(LinkedList<SectionModel> sectionList){
        this.sectionList = sectionList;
    }

    static class normalContentViewHolder {
        public TextView rubrikname_textview;
        public Switch switch_rubrik;
    }

    /**
     * Rebinding every visible row applies the new enabled look at once.
     */
    public void setListEnabled(boolean b){
        this.isListEnabled = b;
        notifyDataSetChanged();

    }

}
