/*
 * Renders the settings list, each row with an icon, an action label and a size text. An enabled
 * entry shows its own file size with the general text color and a fully opaque icon. A disabled
 * entry shows a fixed "0 B" with the hint text color and a half-transparent icon. A new row view
 * is inflated on each getView call, and convertView is not reused.
 */
package com.braravia.rspohcv.views.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.braravia.rspohcv.R;
import com.braravia.rspohcv.viewmodels.model.Settings;

import java.util.List;

public class SettingsListViewAdapter extends BaseAdapter {

    private final Context context;
    private final List<Settings> settingsList;

    public SettingsListViewAdapter(Context context, List<Settings> list) {
        this.context = context;
        this.settingsList = list;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();
        View rowView;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rowView = inflater.inflate(R.layout.content_settings, null);
        // Read before the view lookups, because every field below comes from this entry.
        final Settings settings = settingsList.get(position);
        holder.settingsActionTextView = rowView.findViewById(R.id.textView_settings_action);
        holder.cachedSizeTextView = rowView.findViewById(R.id.textView_cache_size);
        holder.settingsIconImageView = rowView.findViewById(R.id.imageView_settings_icon);
        holder.settingsIconImageView.setImageResource(settings.getIconResourceId());
        holder.settingsActionTextView.setText(settings.getSettingAction());
        // The enabled flag alone picks the size text, label color and icon opacity for the row.
        if (settings.isEnabled()) {
            String cachedSize = settings.getFileSize();
            // Shows getFileSize exactly as returned, with no formatting here.
            holder.cachedSizeTextView.setText(cachedSize);
            holder.settingsActionTextView.setTextColor(ContextCompat.getColor(
                    context, R.color.color_text_general));
            holder.settingsIconImageView.setAlpha(1f);
        } else {
            // Disabled rows show "0 B" whatever getFileSize would return.
            holder.cachedSizeTextView.setText("0 B");
            holder.settingsActionTextView.setTextColor(ContextCompat.getColor(
                    context, R.color.color_edit_text_hint));
            // Half alpha dims the icon so that it matches the hint-colored label.
            holder.settingsIconImageView.setAlpha(.5f);
        }
        return rowView;
    }

    @Override
    public int getCount() {
        return settingsList.size();
    }

    @Override
    public Object getItem(int position) {
        return settingsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // indexOf returns the first equal entry, so equal settings share an id.
        return settingsList.indexOf(getItem(position));
    }

    private class ViewHolder {
        private TextView settingsActionTextView;
        private TextView cachedSizeTextView;
        private ImageView settingsIconImageView;
    }
}
