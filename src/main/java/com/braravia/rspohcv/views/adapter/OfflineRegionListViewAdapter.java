/*
 * Lists downloaded offline map regions, one row each, using ManageMapActivity to read each
 * region's name, center point and style URI. Tapping a row's details panel moves the map to that
 * region and leaves the screen. Tapping its delete icon shows a yes/no dialog, and confirming
 * builds a file-safe name and a style URI and passes them to deleteDownloadedArea. The context
 * must be a ManageMapActivity, which is cast both to that type and to BaseActivity. One click
 * timestamp is shared by every row's delete icon.
 */
package com.braravia.rspohcv.views.adapter;

import android.content.Context;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braravia.rspohcv.R;
import com.braravia.rspohcv.views.activity.BaseActivity;
import com.braravia.rspohcv.views.activity.ManageMapActivity;
import com.mapbox.geojson.Point;
import com.mapbox.maps.OfflineRegion;

import java.util.List;
import java.util.Locale;

public class OfflineRegionListViewAdapter extends BaseAdapter {

    private final Context context;
    private final List<OfflineRegion> offlineRegionList;
    /**
     * Shared by all rows, so a tap on any delete icon blocks delete taps on every row for 2
     * seconds.
     */
    private long lastClickTime = 0;

    public OfflineRegionListViewAdapter(Context context, List<OfflineRegion> list) {
        this.context = context;
        this.offlineRegionList = list;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each call inflates a new row and ignores convertView; the holder only groups the view
        // lookups for this call.
        ViewHolder holder = new ViewHolder();
        View rowView;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rowView = inflater.inflate(R.layout.content_downloaded_area_item, null);
        final OfflineRegion offlineRegion = offlineRegionList.get(position);
        holder.downloadedAreaDetailsPanel = rowView.findViewById(R.id.panel_downloaded_area_details);
        holder.regionNameTextView = rowView.findViewById(R.id.textView_region_name);
        holder.coordinatesTextView = rowView.findViewById(R.id.textView_coordinates);
        holder.deleteIconImageView = rowView.findViewById(R.id.imageView_delete);
        // A null region leaves the row with the layout's default text and no click listeners.
        if (offlineRegion != null) {
            // The map is moved to the region first, then onBackPressed leaves the list screen.
            holder.downloadedAreaDetailsPanel.setOnClickListener(view -> {
                ((ManageMapActivity) context).navigateToDownloadedArea(offlineRegion);
                ((ManageMapActivity) context).onBackPressed();
            });
            String locationName = ((ManageMapActivity) context).getRegionName(offlineRegion);
            holder.regionNameTextView.setText(locationName);
            Point bounds = ((ManageMapActivity) context).getRegionCenter(offlineRegion);
            if (bounds != null) {
                // Formats with five decimals in the default locale. For example, latitude
                // 3.1234567 and longitude 101.6543219 give "3.12346, 101.65432"; some locales use
                // a comma as the decimal sign.
                String coords = String.format(Locale.getDefault(), "%.5f, %.5f",
                        bounds.latitude(), bounds.longitude());
                holder.coordinatesTextView.setText(coords);
            } else {
                // A dash is shown when the activity returns no center point.
                holder.coordinatesTextView.setText("-");
            }
            holder.deleteIconImageView.setOnClickListener(v -> {
                // Preventing multiple clicks, using threshold of 2 second
                if (SystemClock.elapsedRealtime() - lastClickTime < 2000) {
                    // A tap less than 2000 ms after the last accepted one is ignored. For example,
                    // taps at 0, 1500 and 2100 ms open the dialog on the first and the third.
                    return;
                }
                // The time is updated only for accepted taps, so ignored taps do not extend the
                // window.
                lastClickTime = SystemClock.elapsedRealtime();
                ((BaseActivity) context).promptButtonsDialog(
                        context.getString(R.string.dialog_title_delete_area),
                        context.getString(R.string.dialog_desc_delete_area),
                        context.getString(R.string.yes), context.getString(R.string.no),
                        v2 -> {
                            ((BaseActivity) context).dismissDialog();
                            // The name and style are read again when the user confirms, not when
                            // the row is built.
                            String fileName = ((ManageMapActivity) context).getRegionName(offlineRegion);
                            String styleURI = ((ManageMapActivity) context).getRegionStyleUri(offlineRegion);
                            // When the region has no style URI, the Mapbox streets style is used
                            // instead.
                            styleURI = styleURI != null ? styleURI :
                                    "mapbox://styles/mapbox/streets-v12";
                            if (fileName != null) {
                                // Lowercases with the US locale and turns every character other
                                // than a-z, 0-9, "_" and "-" into "_"; for example, " Kebun Utara
                                // 2 " becomes "kebun_utara_2".
                                fileName = fileName.trim().toLowerCase(Locale.US)
                                        .replaceAll("[^a-z0-9_-]", "_");
                                // A name that is blank once trimmed falls back to "region-<current
                                // millis>", as does a null name below.
                                if (fileName.isEmpty()) {
                                    fileName = String.format(Locale.US, "region-%d",
                                            System.currentTimeMillis());
                                }
                            } else {
                                fileName = String.format(Locale.US, "region-%d",
                                        System.currentTimeMillis());
                            }
                            ((ManageMapActivity) context)
                                    .deleteDownloadedArea(fileName, styleURI, true);
                        }, v2 -> ((BaseActivity) context).dismissDialog());
            });
        }
        return rowView;
    }

    @Override
    public int getCount() {
        return offlineRegionList.size();
    }

    @Override
    public Object getItem(int position) {
        return offlineRegionList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // indexOf returns the first equal element, so duplicate regions share the first one's id.
        return offlineRegionList.indexOf(getItem(position));
    }

    private class ViewHolder {
        private LinearLayout downloadedAreaDetailsPanel;
        private TextView regionNameTextView;
        private TextView coordinatesTextView;
        private ImageView deleteIconImageView;
    }
}
