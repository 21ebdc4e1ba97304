/*
 * Hosts the survey setup flow. The launch Intent carries the farmer as JSON, and onCreate decodes
 * it and adds a FarmerSelectionFragment built from it to the setup frame. Back presses first
 * remove a fragment tagged "NEW_FARMER" before the activity itself closes.
 */
package com.braravia.rspohcv.views.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.braravia.rspohcv.R;
import com.braravia.rspohcv.viewmodels.model.Farmer;
import com.braravia.rspohcv.views.fragment.FarmerSelectionFragment;
import com.google.gson.Gson;

public class NewSurveySetupActivity extends BaseActivity {

    private static final String EXTRA_FARMER = "EXTRA_FARMER";

    private Farmer farmer;

    /**
     * A null farmer is written as JSON null and decodes back to null in onCreate.
     */
    public static Intent startActivity(Context context, Farmer farmer) {
        Intent intent = new Intent(context, NewSurveySetupActivity.class);
        intent.putExtra(EXTRA_FARMER, new Gson().toJson(farmer));
        return intent;
    }

    @Override
    protected boolean shouldApplyInsets() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_survey_setup_new);

        farmer = new Gson().fromJson(getIntent().getStringExtra(EXTRA_FARMER), Farmer.class);
        initializeComponents();
    }

    private void initializeComponents() {
        Fragment newFarmerFragment = getSupportFragmentManager().findFragmentByTag("Testing");
        // Checking the "Testing" tag stops a recreated activity, whose fragments the fragment
        // manager restores, from adding a second selection fragment.
        if (newFarmerFragment == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.frame_survey_setup, FarmerSelectionFragment.newInstant(farmer), "Testing")
                    .commit();
        }
    }

    @Override
    public void onBackPressed() {
        // Any exception raised while handling back is caught and ignored, so that press then has
        // no effect.
        try {
            // Close the new farmer fragment if it is shown
            Fragment newFarmerFragment = getSupportFragmentManager().findFragmentByTag("NEW_FARMER");
            if (newFarmerFragment != null) {
                getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.left_to_right, R.anim.right_to_left)
                        .remove(newFarmerFragment)
                        .commit();
            } else {
                // If stack is empty activity can be closed
                super.onBackPressed();
            }
        } catch (Exception ex) {
            // Do nothing
        }
    }
}
