/*
 * Shows dropdown answer options one per row, each with its answer text and a tick icon that is
 * visible only when that answer is chosen. The divider under the last row is hidden. A new row
 * view is inflated on every getView call.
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
import com.braravia.rspohcv.viewmodels.model.DropdownAnswer;

import java.util.List;

public class OptionsListViewAdapter extends BaseAdapter {

    private final Context context;
    private final List<DropdownAnswer> dropdownAnswerList;

    public OptionsListViewAdapter(Context context, List<DropdownAnswer> list) {
        this.context = context;
        this.dropdownAnswerList = list;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();
        View rowView;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rowView = inflater.inflate(R.layout.content_option_item, null);
        holder.optionsTextView = rowView.findViewById(R.id.textView_option);
        holder.optionIconImageView = rowView.findViewById(R.id.imageView_tick_icon);
        holder.dividerView = rowView.findViewById(R.id.view_divider);
        // With a null or empty list, the row keeps the layout's defaults.
        if (dropdownAnswerList != null && dropdownAnswerList.size() > 0) {
            final DropdownAnswer dropdownAnswer = dropdownAnswerList.get(position);
            // A null answer leaves the text and tick at their layout defaults, but its divider is
            // still set.
            if (dropdownAnswer != null) {
                holder.optionsTextView.setText(dropdownAnswer.getAnswer());
                holder.optionIconImageView.setVisibility(dropdownAnswer.isChosen() ?
                        View.VISIBLE : View.GONE);
            }
            // The divider is hidden only on the last row; with 3 answers, position 2 has none.
            holder.dividerView.setVisibility(position == dropdownAnswerList.size() - 1 ?
                    View.GONE : View.VISIBLE);
        }
        return rowView;
    }

    @Override
    public int getCount() {
        return dropdownAnswerList.size();
    }

    @Override
    public Object getItem(int position) {
        return dropdownAnswerList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // indexOf returns the first equal element, so equal answers share an id.
        return dropdownAnswerList.indexOf(getItem(position));
    }

    private class ViewHolder {
        private TextView optionsTextView;
        private ImageView optionIconImageView;
        private View dividerView;
    }
}
