/*
 * Shows each farmer as a row with the full name, a field survey count, an indicator for rejected
 * surveys and a divider between rows. The count adds submitted and draft survey amounts and uses a
 * plural or a singular format string depending on the total. Each getView call inflates a new row
 * rather than reusing convertView.
 */
package com.braravia.rspohcv.views.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.braravia.rspohcv.R;
import com.braravia.rspohcv.viewmodels.model.Farmer;

import java.util.List;

public class FarmerListViewAdapter extends BaseAdapter {
    private final Context context;
    private final List<Farmer> farmerList;

    public FarmerListViewAdapter(Context context, List<Farmer> farmerList) {
        this.context = context;
        this.farmerList = farmerList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder = new ViewHolder();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView = inflater.inflate(R.layout.content_farmer_item, null);

        viewHolder.farmerTextView = convertView.findViewById(R.id.textView_farmer);
        viewHolder.fieldSurveyNumberTextView = convertView.findViewById(R.id.textView_field_survey_number);
        viewHolder.rejectedReportIndicatorImageView = convertView.findViewById(R.id.imageView_rejected_survey_indicator);
        viewHolder.dividerView = convertView.findViewById(R.id.view_divider);

        // With an empty list nothing is filled in; a null farmer at this position keeps the
        // layout's default texts but still gets its divider set.
        if (farmerList != null && farmerList.size() > 0) {
            Farmer farmer = farmerList.get(position);

            if (farmer != null) {
                viewHolder.farmerTextView.setText(farmer.getFullName());
                // Submitted and draft surveys are counted together: 2 submitted plus 1 draft gives
                // 3 and the plural string, while 0 or 1 falls to the singular string.
                int amountOfFieldSurvey = farmer.getAmountOfSurvey() + farmer.getAmountOfDraftSurvey();
                if (amountOfFieldSurvey > 1) {
                    viewHolder.fieldSurveyNumberTextView.setText(String.format(context.getString(R.string.home_field_survey_number), amountOfFieldSurvey));
                } else {
                    viewHolder.fieldSurveyNumberTextView.setText(String.format(context.getString(R.string.home_field_survey_number_single), amountOfFieldSurvey));
                }
                // The indicator shows when at least one survey was rejected and is removed from
                // layout otherwise.
                viewHolder.rejectedReportIndicatorImageView.setVisibility(farmer.getNumberOfRejectedSurvey() > 0 ? View.VISIBLE : View.GONE);
            }

            // The divider is hidden only on the last row; with 4 farmers, position 3 has none.
            viewHolder.dividerView.setVisibility(position != farmerList.size() - 1 ? View.VISIBLE : View.GONE);
        }

        return convertView;
    }

    @Override
    public int getCount() {
        return farmerList.size();
    }

    @Override
    public Object getItem(int position) {
        return farmerList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // List.indexOf returns the first equal element, so farmers that compare equal share the id
        // of the first of them.
        return farmerList.indexOf(getItem(position));
    }

    private class ViewHolder {
        private TextView farmerTextView;
        private TextView fieldSurveyNumberTextView;
        private ImageView rejectedReportIndicatorImageView;
        private View dividerView;
    }
}
