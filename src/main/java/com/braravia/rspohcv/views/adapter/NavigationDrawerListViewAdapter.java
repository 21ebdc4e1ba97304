/*
 * Builds navigation drawer rows from DrawerItem entries and highlights the selected one. A
 * selected row gets the primary background, the active icon and white text; any other row gets a
 * white background, the inactive icon and the general text color. Every call inflates a new row,
 * ignoring convertView, and position indexes the list directly.
 */
package com.braravia.rspohcv.views.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.braravia.rspohcv.R;
import com.braravia.rspohcv.viewmodels.model.DrawerItem;

import java.util.List;

public class NavigationDrawerListViewAdapter extends BaseAdapter {

    private final Context context;
    private final List<DrawerItem> drawerItemList;

    public NavigationDrawerListViewAdapter(Context context, List<DrawerItem> drawerItemList) {
        this.context = context;
        this.drawerItemList = drawerItemList;
    }

    private class ViewHolder {

        private LinearLayout drawerItemPanel;

        private ImageView drawerIconImageView;
        private TextView drawerItemTextView;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Used only within this call and never stored on the row.
        final ViewHolder holder = new ViewHolder();
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        convertView = mInflater.inflate(R.layout.content_drawer_item, null);

        DrawerItem drawerItem = drawerItemList.get(position);

        holder.drawerItemPanel = convertView.findViewById(R.id.panel_drawer_item);
        holder.drawerItemTextView = convertView.findViewById(R.id.textView_drawer_item);
        holder.drawerIconImageView = convertView.findViewById(R.id.imageView_drawer_icon);

        // Both branches below set the icon again, so the selection state decides which icon is
        // finally shown.
        holder.drawerIconImageView.setImageResource(drawerItem.getActiveDrawerItemIconResourceId());
        holder.drawerItemTextView.setText(drawerItem.getDrawerItem());

        // The selected flag is read at each getView, so after changing it the caller must notify
        // the adapter for the highlight to move.
        if (drawerItem.isSelected()) {
            holder.drawerItemPanel.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));

            holder.drawerIconImageView.setImageResource(drawerItem.getActiveDrawerItemIconResourceId());

            holder.drawerItemTextView.setTextColor(ContextCompat.getColor(context, R.color.color_white));
        } else {
            holder.drawerItemPanel.setBackgroundColor(ContextCompat.getColor(context, R.color.color_white));

            holder.drawerIconImageView.setImageResource(drawerItem.getInactiveDrawerItemIconResourceId());

            holder.drawerItemTextView.setTextColor(ContextCompat.getColor(context, R.color.color_text_general));
        }

        return convertView;
    }

    @Override
    public int getCount() {

        return drawerItemList.size();

    }

    @Override
    public Object getItem(int i) {

        return drawerItemList.get(i);

    }

    @Override
    public long getItemId(int i) {

        // indexOf returns the first equal element, so equal duplicates share the earlier index.
        return drawerItemList.indexOf(getItem(i));
    }

}
