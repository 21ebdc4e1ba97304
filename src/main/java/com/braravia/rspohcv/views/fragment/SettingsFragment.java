/*
 * Shows a settings list with a single entry that clears the local geoJson cache kept under the
 * app's external files directory, labelled with the cache's current size. When the directory holds
 * any bytes, tapping the entry opens a yes/no dialog. Choosing yes logs an analytics event, clears
 * the cached map data, deletes the directory and updates the entry in the list. Every method reads
 * the activity stored in onAttach, so they can only run while the fragment is attached.
 */
package com.braravia.rspohcv.views.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.braravia.rspohcv.R;
import com.braravia.rspohcv.helpers.util.CacheManagerUtil;
import com.braravia.rspohcv.viewmodels.model.Settings;
import com.braravia.rspohcv.views.activity.BaseActivity;
import com.braravia.rspohcv.views.adapter.SettingsListViewAdapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;

public class SettingsFragment extends BaseFragment {

    private FragmentActivity context;
    private List<Settings> settingsList;
    private SettingsListViewAdapter settingsListViewAdapter;
    private View view;

    @SuppressLint("DefaultLocale")
    private static String getHumanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_settings, container, false);

        // Sets a back chevron on the left that calls the activity's onBackPressed; no right-hand
        // icon or action is given.
        setupToolbar(context, view, getString(R.string.home_drawer_item_settings), R.mipmap.img_icon_leftchev, 0, view -> context.onBackPressed(), null);

        initializeComponents();

        return view;
    }

    private void initializeComponents() {
        settingsList = new ArrayList<>();
        // The size label and the last argument both come from a fresh directory measurement, so an
        // empty or missing cache shows "0 B" and passes false.
        settingsList.add(new Settings(R.mipmap.img_icon_clearcache, getString(R.string.settings_clear_local_cache), getHumanReadableByteCount(getDirectoryByteSize(), true), false, getDirectoryByteSize() > 0));

        ListView settingsListView = (ListView) view.findViewById(R.id.listView_settings);
        settingsListViewAdapter = new SettingsListViewAdapter(context, settingsList);
        settingsListView.setAdapter(settingsListViewAdapter);
        settingsListViewAdapter.notifyDataSetChanged();
        settingsListView.setOnItemClickListener((adapterView, view, position, id) -> {
            // The entry is picked by matching its action text against the clear-cache string, not
            // by its position.
            if (settingsList.get(position).getSettingAction().contains(getString(R.string.settings_clear_local_cache))) {
                // The size is measured again at tap time, so an already emptied cache opens no
                // dialog.
                if (getDirectoryByteSize() > 0) {
                    ((BaseActivity) context).promptButtonsDialog(
                            getString(R.string.dialog_title_clear_cache),
                            getString(R.string.dialog_desc_clear_cache),
                            context.getString(R.string.yes), context.getString(R.string.no),
                            buttonView ->
                            {
                                ((BaseActivity) context).trackAnalyticsEvent(context.getString(R.string.analytic_category_navigation), context.getString(R.string.analytic_action_clear_local_cache));
                                ((BaseActivity) context).dismissDialog();
                                // The row position is passed on so clearLocalCache can update that
                                // entry after deleting.
                                clearLocalCache(position);
                            }, null);
                }
            }
        });
    }

    private void clearLocalCache(int position) {
        File localCacheDirectory = new File(context.getExternalFilesDir("/") + "/geoJson");

        if (localCacheDirectory.exists()) {
            try {
                CacheManagerUtil.getInstance();
                // The cached map data is cleared before the directory is deleted, so it is gone
                // even if the deletion then fails.
                CacheManagerUtil.saveMapData(context, null);
                FileUtils.deleteDirectory(localCacheDirectory);
                settingsList.get(position).setEnabled(false);
                settingsList.get(position).setSettingAction(getString(R.string.settings_clear_local_cache));
                settingsListViewAdapter.notifyDataSetChanged();
            } catch (IOException e) {
                // If deletion throws, the stack trace is printed and the list entry is left
                // unchanged.
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns 0 when the geoJson directory does not exist; otherwise returns the total size of its
     * contents.
     */
    private long getDirectoryByteSize() {
        File localCacheDirectory = new File(context.getExternalFilesDir("/") + "/geoJson");

        if (localCacheDirectory.exists()) {
            return FileUtils.sizeOfDirectory(localCacheDirectory);
        }

        return 0;
    }

    @Override
    public void onAttach(Activity activity) {
        context = (FragmentActivity) activity;
        super.onAttach(activity);
    }
}
