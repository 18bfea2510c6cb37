/*
 * Feeds a ListView of menu entries. Each row shows a MenuModel's title and, unless its thumb is
 * the clear drawable, an icon. Rows are inflated once and then reused, with a holder stored in the
 * view's tag caching the two child views so later binds skip findViewById.
 */
package de.obvenix.epaper.ArrayAdapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.obvenix.epaper.Interfaces.DetaildViewDelegate;
import de.obvenix.epaper.Models.MenuModel;
import de.obvenix.epaper.R;

import java.util.LinkedList;

public class MenuListArrayAdapter extends BaseAdapter {

    private Context context;
    private LinkedList<MenuModel> menuList;
    private DetaildViewDelegate mdelegate;

    public MenuListArrayAdapter(Context context, LinkedList<MenuModel> menuList) {
        super();
        this.context = context;
        this.menuList = menuList;
    }

    @Override
    public int getCount() {
        return menuList.size();
    }

    @Override
    public MenuModel getItem(int position) {
        return menuList.get(position);
    }

    @Override
    public long getItemId(int position) {

        // The position doubles as the id, so ids follow list order rather than item identity.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        normalContentViewHolder holder;



        final MenuModel item = getItem(position);

        if (convertView == null)
        {
            convertView = View.inflate(context, R.layout.menulistview_layout, null);
            holder = new normalContentViewHolder();


            holder.menuitemtitel = convertView.findViewById(R.id.textview);
            holder.menuitemthumb = convertView.findViewById(R.id.imageiconthumb);

            convertView.setTag(holder);

        }
        else
            holder = (normalContentViewHolder) convertView.getTag();


        holder.menuitemtitel.setText(item.itemtitel);

        // R.drawable.clear marks an entry without an icon. Both branches set visibility because a
        // recycled row may keep the state of its previous item, and GONE removes the icon's space
        // from the row.
        if(item.itemthumb != R.drawable.clear)
        {
            holder.menuitemthumb.setImageResource(item.itemthumb);
            holder.menuitemthumb.setVisibility(View.VISIBLE);
        }
        else
            holder.menuitemthumb.setVisibility(View.GONE);



        return convertView;

    }

    static class normalContentViewHolder {
        public TextView menuitemtitel;
        public ImageView menuitemthumb;
    }

}
