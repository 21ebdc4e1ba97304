/*
 * Supplies the pages of the field-report tabs. Positions 0 to 3 create the draft, rejected,
 * submitted and uploaded fragments. Each fragment receives a fresh Bundle holding "farmer_id" and,
 * when known, "farmer_register_no". The tab count and titles come from tabTitles, while only
 * positions 0 to 3 produce a fragment.
 */
package com.braravia.rspohcv.views.adapter;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.braravia.rspohcv.viewmodels.model.Farmer;
import com.braravia.rspohcv.views.fragment.FieldReportDraftFragment;
import com.braravia.rspohcv.views.fragment.FieldReportRejectedFragment;
import com.braravia.rspohcv.views.fragment.FieldReportSubmittedFragment;
import com.braravia.rspohcv.views.fragment.FieldReportUploadedFragment;

public class FieldReportViewPagerAdapter extends FragmentStatePagerAdapter {
    private final CharSequence[] tabTitles;
    private final int farmerId;
    private final String farmerRegisterNo;

    public FieldReportViewPagerAdapter(FragmentManager fm,  CharSequence[] tabTitles, Farmer farmer) {
        super(fm);
        this.tabTitles = tabTitles;
        // With no farmer, the id becomes 0 and the register number stays null, so the register
        // number key is left out of the arguments.
        farmerId = farmer != null  ? farmer.getId() : 0;
        farmerRegisterNo = farmer != null ? farmer.getRegisterNo() : null;
    }

    @Override
    public Fragment getItem(int position) {
        // A new Bundle is built on each call, so fragments never share one arguments object.
        Bundle bundle = new Bundle();
        bundle.putInt("farmer_id", farmerId);
        if (farmerRegisterNo != null) {
            bundle.putString("farmer_register_no", farmerRegisterNo);
        }

        Fragment fragment = null;
        switch (position) {
            case 0:
                fragment = new FieldReportDraftFragment();
                break;
            case 1:
                fragment = new FieldReportRejectedFragment();
                break;
            case 2:
                fragment = new FieldReportSubmittedFragment();
                break;
            case 3:
                fragment = new FieldReportUploadedFragment();
                break;
        }

        // A position outside 0 to 3 leaves the fragment null and returns it without arguments.
        if (fragment != null) {
            fragment.setArguments(bundle);
        }

        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles are indexed by position, so tabTitles[i] labels the fragment built for position
        // i.
        return tabTitles[position];
    }

    @Override
    public int getCount() {
        return tabTitles.length;
    }
}
