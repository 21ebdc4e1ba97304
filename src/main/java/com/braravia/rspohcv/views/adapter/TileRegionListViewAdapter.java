/*
 * Lists offline map tile regions in a ListView, showing each region's name and center coordinates
 * once its metadata has been fetched. getView binds a row from the region list and, when the cache
 * has no entry, calls requestMetadata, which starts an asynchronous fetch through
 * TileRegionMetadataUtil; on success the result goes into metadataCache and notifyDataSetChanged
 * makes getView run again with the cached entry. metadataRequests stops a second fetch for an id
 * while one is pending. Tapping a row opens that region in ManageMapActivity, and the delete icon
 * asks for confirmation in a dialog before asking the activity to delete it; both clicks share one
 * 750 ms debounce.
 */
package com.braravia.rspohcv.views.adapter;

import android.app.Activity;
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
import com.braravia.rspohcv.helpers.util.StringUtil;
import com.braravia.rspohcv.helpers.util.TileRegionMetadataUtil;
import com.braravia.rspohcv.helpers.util.TileRegionMetadataUtil.TileRegionMetadata;
import com.braravia.rspohcv.helpers.util.TileRegionMetadataUtil.TileRegionMetadataResultCallback;
import com.braravia.rspohcv.views.activity.BaseActivity;
import com.braravia.rspohcv.views.activity.ManageMapActivity;
import com.mapbox.common.TileRegion;
import com.mapbox.common.TileRegionError;
import com.mapbox.common.TileStore;
import com.mapbox.geojson.Point;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class TileRegionListViewAdapter extends BaseAdapter {

  private final Context context;
  private final List<TileRegion> tileRegionList;
  /**
   * Fetched metadata keyed by region id; it is synchronized because onSuccess writes it from the
   * fetch callback while getView reads it.
   */
  private final Map<String, TileRegionMetadata> metadataCache =
      Collections.synchronizedMap(new HashMap<>());
  /**
   * Region ids with a fetch pending; an id leaves this set on success or error, so a failed id is
   * fetched again the next time its row is bound.
   */
  private final Set<String> metadataRequests = Collections.synchronizedSet(new HashSet<>());
  /**
   * Store passed to every metadata fetch made by this adapter.
   */
  private final TileStore tileStore = TileStore.create();
  /**
   * One debounce timestamp for every row and both click listeners: after an accepted tap at 10,000
   * ms, a delete tap at 10,500 ms is ignored (500 < 750), while one at 10,800 ms is accepted.
   */
  private long lastClickTime = 0;

  public TileRegionListViewAdapter(Context context, List<TileRegion> tileRegionList) {
    this.context = context;
    this.tileRegionList = tileRegionList;
  }

  @Override
  public int getCount() {
    // A null list reports zero rows, so the list view requests no rows at all.
    if (tileRegionList != null) {
      return tileRegionList.size();
    } else {
      return 0;
    }
  }

  @Override
  public Object getItem(int position) {
    return tileRegionList.get(position);
  }

  @Override
  public long getItemId(int position) {
    // The position doubles as the id, so ids move whenever the list contents change.
    return position;
  }

  @Override
  public View getView(int position, View view, ViewGroup viewGroup) {
    View rowView = view;
    ViewHolder viewHolder;

    // Only a new row is inflated and has its child views looked up; a recycled row gets its
    // ViewHolder back from the tag.
    if (rowView == null) {
      LayoutInflater inflater =
          (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      rowView = inflater.inflate(R.layout.content_downloaded_area_item, viewGroup, false);

      viewHolder = new ViewHolder();
      viewHolder.downloadedAreaDetailsPanel =
          rowView.findViewById(R.id.panel_downloaded_area_details);
      viewHolder.regionNameTextView = rowView.findViewById(R.id.textView_region_name);
      viewHolder.coordinatesTextView = rowView.findViewById(R.id.textView_coordinates);
      viewHolder.deleteIconImageView = rowView.findViewById(R.id.imageView_delete);
      rowView.setTag(viewHolder);
    } else {
      viewHolder = (ViewHolder) rowView.getTag();
    }

    TileRegion tileRegion = tileRegionList.get(position);
    // Null when the region is null or its getId call throws.
    final String regionId = getRegionId(tileRegion);
    // The cache is consulted only for a non-empty id; an empty id leaves metadata null.
    TileRegionMetadata metadata = regionId != null && !StringUtil.isNullOrEmpty(regionId)
        ? metadataCache.get(regionId) : null;

    // Without an id the row is labelled by position, e.g. position 2 shows "Region 3".
    if (StringUtil.isNullOrEmpty(regionId)) {
      viewHolder.regionNameTextView
          .setText(String.format(Locale.getDefault(), "Region %d", position + 1));
      viewHolder.coordinatesTextView.setText("-");
    } else {
      // On a cache miss the row shows "Region <id>" and "-" until the fetch callback refreshes the
      // list and this row is bound again.
      if (metadata == null) {
        requestMetadata(regionId);
      }

      String displayName = metadata != null && !StringUtil.isNullOrEmpty(metadata.getRegionName())
          ? metadata.getRegionName()
          : String.format(Locale.getDefault(), "Region %s", regionId);
      viewHolder.regionNameTextView.setText(displayName);

      // Latitude comes first with five decimals, e.g. "1.50000, 103.75000"; the decimal separator
      // follows the default locale.
      Point center = metadata != null ? metadata.getCenter() : null;
      if (center != null) {
        viewHolder.coordinatesTextView.setText(String.format(
            Locale.getDefault(), "%.5f, %.5f", center.latitude(), center.longitude()
        ));
      } else {
        viewHolder.coordinatesTextView.setText("-");
      }
    }

    // Listeners are set on every bind so that a recycled row acts on the region it now shows, not
    // the one it showed before.
    viewHolder.downloadedAreaDetailsPanel.setOnClickListener(view1 -> {
      if (SystemClock.elapsedRealtime() - lastClickTime < 750) {
        return;
      }

      lastClickTime = SystemClock.elapsedRealtime();

      // Only rows with an id navigate; after asking the activity to show the region, this screen
      // is closed through onBackPressed.
      if (!StringUtil.isNullOrEmpty(regionId)) {
        ((ManageMapActivity) context).navigateToDownloadedArea(regionId);
        ((ManageMapActivity) context).onBackPressed();
      }
    });
    // Snapshot of the metadata from this bind for the delete lambda; a later fetch replaces it
    // only when notifyDataSetChanged binds the row again.
    TileRegionMetadata metadataForDelete = metadata;
    viewHolder.deleteIconImageView.setOnClickListener(view1 -> {
      if (SystemClock.elapsedRealtime() - lastClickTime < 750) {
        return;
      }

      lastClickTime = SystemClock.elapsedRealtime();

      ((BaseActivity) context).promptButtonsDialog(context.getString(R.string.dialog_title_delete_area),
          context.getString(R.string.dialog_desc_delete_area), context.getString(R.string.yes),
          context.getString(R.string.no),
          yesBtnView -> {
            // Copied into a local so it can be reassigned below; the captured regionId itself must
            // stay effectively final.
            String regionIdForDelete = regionId;
            ((BaseActivity) context).dismissDialog();

            // The style URL comes from the metadata when it has one, otherwise from the fixed
            // streets style.
            String styleUrlForDelete = metadataForDelete != null && !StringUtil.isNullOrEmpty(
                metadataForDelete.getStyleUrl()) ? metadataForDelete.getStyleUrl()
                : "mapbox://styles/mapbox/streets-v12";
            // If the id was empty at bind time, it is read again from the region before giving up.
            if (StringUtil.isNullOrEmpty(regionIdForDelete)) {
              regionIdForDelete = getRegionId(tileRegion);
            }

            // Deletion is requested only with a non-empty id; a row without one just closes the
            // dialog.
            if (!StringUtil.isNullOrEmpty(regionIdForDelete)) {
              ((ManageMapActivity) context).deleteDownloadedArea(regionIdForDelete,
                  styleUrlForDelete, true);
            }
          },
          noBtnView -> ((BaseActivity) context).dismissDialog()
      );
    });

    return rowView;
  }

  /**
   * Starts at most one pending fetch per non-empty region id; results arrive through the callback,
   * never as a return value.
   */
  private void requestMetadata(String regionId) {
    if (StringUtil.isNullOrEmpty(regionId) || metadataRequests.contains(regionId)) {
      return;
    }

    metadataRequests.add(regionId);
    TileRegionMetadataUtil.fetchTileRegionMetadata(tileStore, regionId,
        new TileRegionMetadataResultCallback() {
      @Override
      public void onSuccess(TileRegionMetadata metadata) {
        // The result is cached before the pending flag is cleared, so any bind in between finds
        // the entry instead of starting another fetch.
        metadataCache.put(regionId, metadata);
        metadataRequests.remove(regionId);
        // The refresh runs on the UI thread when the context is an Activity, since the callback
        // thread is not fixed here.
        if (context instanceof Activity) {
          ((Activity) context).runOnUiThread(() -> notifyDataSetChanged());
        } else {
          notifyDataSetChanged();
        }
      }

      @Override
      public void onError(TileRegionError error) {
        // No cache entry is written on error, so the row keeps its fallback text and the id can be
        // fetched again.
        metadataRequests.remove(regionId);
      }
    });
  }

  /**
   * Catches any Throwable from getId and returns null, which makes the row fall back to its
   * position label.
   */
  private String getRegionId(TileRegion tileRegion) {
    if (tileRegion == null) {
      return null;
    }
    try {
      return tileRegion.getId();
    } catch (Throwable throwable) {
      return null;
    }
  }

  /**
   * Child views of one row, kept in the row's tag so they are looked up only once per inflated
   * row.
   */
  private static class ViewHolder {
    LinearLayout downloadedAreaDetailsPanel;
    TextView regionNameTextView;
    TextView coordinatesTextView;
    ImageView deleteIconImageView;
  }
}
