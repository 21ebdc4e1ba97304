/*
 * Shows one row per SurveyAnswer in a list of forest or peat areas. Each row is labelled only by
 * its 1-based position, through the area_peat or area_forest format string chosen by isPeat.
 * addNewArea appends an empty answer and removeNewArea drops one by index, and both refresh the
 * list view. setForestPeatAreaList swaps the list without refreshing. The two-argument constructor
 * leaves the list null until one of those supplies it.
 */
package com.braravia.rspohcv.views.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.braravia.rspohcv.R;
import com.braravia.rspohcv.viewmodels.model.SurveyAnswer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ForestPeatAreaListViewAdapter extends BaseAdapter {
    private final Context context;
    private List<SurveyAnswer> forestPeatAreaList;
    private final boolean isPeat;

    public ForestPeatAreaListViewAdapter(Context context, List<SurveyAnswer> forestPeatAreaList, boolean isPeat) {
        this.context = context;
        this.forestPeatAreaList = forestPeatAreaList;
        this.isPeat = isPeat;
    }

    public ForestPeatAreaListViewAdapter(Context context, boolean isPeat) {
        this.context = context;
        this.isPeat = isPeat;
    }

    private class ViewHolder {
        private TextView areaTitleTextView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call, so convertView is replaced and the holder lives
        // only in this call. The label uses position + 1, so position 0 shows as area 1.
        ViewHolder viewHolder = new ViewHolder();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView = inflater.inflate(R.layout.content_forest_peat_item, null);

        viewHolder.areaTitleTextView = convertView.findViewById(R.id.textView_area_title);
        viewHolder.areaTitleTextView.setText(String.format(Locale.US, isPeat ? context.getString(R.string.area_peat) :
                context.getString(R.string.area_forest), (position + 1)));
        return convertView;
    }

    @Override
    public int getCount() {
        // A null list yields zero rows instead of failing.
        return forestPeatAreaList == null ? 0 : forestPeatAreaList.size();
    }

    @Override
    public Object getItem(int position) {
        return forestPeatAreaList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns the index of the first element equal to the item at this position, which equals
        // the position when the items are distinct.
        return forestPeatAreaList.indexOf(getItem(position));
    }

    /**
     * Creates the list on first use, so it works after the two-argument constructor.
     */
    public void addNewArea() {
        if (forestPeatAreaList == null) {
            forestPeatAreaList = new ArrayList<>();
        }
        // The new answer holds an empty string; its row label comes only from its position.
        forestPeatAreaList.add(new SurveyAnswer(""));
        notifyDataSetChanged();
    }

    public void removeNewArea(int position) {
        // Labels follow position, so later rows renumber. For example, removing the 2nd of 3 areas
        // makes the old 3rd row show 2.
        forestPeatAreaList.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Returns the adapter's own list, so changes made through it affect the rows shown.
     */
    public List<SurveyAnswer> getForestPeatAreaList() {
        return forestPeatAreaList;
    }

    public void setForestPeatAreaList(List<SurveyAnswer> forestPeatAreaList) {
        // Does not call notifyDataSetChanged, so the caller has to refresh the view after
        // replacing the list.
        this.forestPeatAreaList = forestPeatAreaList;
    }

}
