/*
 * Pages through the startup screens from a fragment list supplied by the caller and keeps it by
 * reference. update() keeps only the first fragment, adds new login, group report code and profile
 * setup fragments after it, and then notifies the pager. getItemPosition makes the pager rebuild
 * each page except the language selection one.
 */
package com.braravia.rspohcv.views.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.braravia.rspohcv.views.fragment.GroupReportCodeFragment;
import com.braravia.rspohcv.views.fragment.LanguageSelectionFragment;
import com.braravia.rspohcv.views.fragment.LoginFragment;
import com.braravia.rspohcv.views.fragment.ProfileSetupFragment;

import java.util.List;

public class StartupViewPagerAdapter extends FragmentStatePagerAdapter {
    private final List<Fragment> fragments;

    public StartupViewPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    // This is called when notifyDataSetChanged() is called
    @Override
    public int getItemPosition(Object object) {
        // refresh every fragment except the language selection one when data set changed
        if (object instanceof LanguageSelectionFragment) {
            return super.getItemPosition(object);
        } else {
            // POSITION_NONE tells the pager to destroy the page and ask getItem again, so the new
            // fragments are shown.
            return POSITION_NONE;
        }
    }

    public void update() {
        // Removes from the end down to index 1, keeping index 0; for example, 4 fragments lose
        // indexes 3, 2 and 1. The list must be mutable and hold at least one fragment, or add(1,
        // ...) below throws.
        for (int i = fragments.size() - 1; i >= 1; i--) {
            fragments.remove(i);
        }
        // Inserted at indexes 1, 2 and 3 in order, so the list ends with 4 fragments.
        fragments.add(1, new LoginFragment());

        fragments.add(2, new GroupReportCodeFragment());

        fragments.add(3, new ProfileSetupFragment());
        notifyDataSetChanged();
    }
}
