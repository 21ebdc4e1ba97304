/*
 * Runs the survey setup flow as a paged view. New surveys, or launches with no extras, get a
 * farmer-selection page followed by a field-survey page. Existing ones get a single field-survey
 * page that receives the launch extras. Pages are fixed once in onCreate from the intent extras
 * and handed to the pager adapter. Back presses first close overlay fragments found by tag, then
 * save expansion input and reset the shared step counter, and otherwise leave the screen. From
 * onStart until onDestroy the activity is the network listener and dims or restores the satellite
 * buttons held in static fields of three fragments.
 */
package com.braravia.rspohcv.views.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.braravia.rspohcv.R;
import com.braravia.rspohcv.helpers.widget.ScrollDurationControlledViewPager;
import com.braravia.rspohcv.viewmodels.service.NetworkReceiver;
import com.braravia.rspohcv.views.adapter.StartupViewPagerAdapter;
import com.braravia.rspohcv.views.fragment.ExpansionDetailsFragment;
import com.braravia.rspohcv.views.fragment.FarmerSelectionFragment;
import com.braravia.rspohcv.views.fragment.FieldSurveyDetailsFragment;
import com.braravia.rspohcv.views.fragment.ForestPeatDetailsFragment;

import java.util.ArrayList;
import java.util.List;

public class SurveySetupActivity extends BaseActivity implements NetworkReceiver.InternetChange {
  /**
   * Page indices follow the order fragments are added. When the list holds only the field-survey
   * page, that page is index 0, so back presses on it take the FARMER_SELECTION branch.
   */
  private static final int FARMER_SELECTION = 0;
  private static final int NEW_FIELD_REPORT = 1;
  private ScrollDurationControlledViewPager viewPager;
  private List<Fragment> fragmentList;
  private boolean isNew;
  private boolean isDraft;
  /**
   * Static so other classes can read it without a reference: it is set true in onStart and false
   * in onDestroy.
   */
  public static boolean isActive;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_survey_setup);

    fragmentList = new ArrayList<>();

    // Extras pick the pages. isNew true gives farmer selection plus field survey, and the farmer
    // page gets the whole bundle only when it carries "farmer". isNew false gives field survey
    // alone, with the bundle. A bundle without "isNew" adds no pages.
    Bundle args = getIntent().getExtras();
    if (args != null) {
      if (args.containsKey("isNew")) {
        isNew = args.getBoolean("isNew");

        if (isNew) {
          FarmerSelectionFragment fragment = new FarmerSelectionFragment();
          if (args.containsKey("farmer")) fragment.setArguments(args);
          fragmentList.add(fragment);

          fragmentList.add(new FieldSurveyDetailsFragment());
        }
        else {
          FieldSurveyDetailsFragment fragment = new FieldSurveyDetailsFragment();
          fragment.setArguments(args);
          fragmentList.add(fragment);
        }
      }
      // Read regardless of isNew. It decides whether page-0 back presses save expansion input and
      // whether leaving from page 0 asks for confirmation.
      if (args.containsKey("isDraft")) isDraft = args.getBoolean("isDraft");
    }
    else {
      fragmentList.add(new FarmerSelectionFragment());
      fragmentList.add(new FieldSurveyDetailsFragment());
    }

    initializeComponents();
  }

  /**
   * Must run after fragmentList is filled, since the adapter is built from that list once.
   */
  private void initializeComponents() {
    viewPager = findViewById(R.id.viewPager_survey_setup);
    StartupViewPagerAdapter pagerAdapter = new StartupViewPagerAdapter(getSupportFragmentManager(), fragmentList);
    viewPager.setAdapter(pagerAdapter);
    pagerAdapter.notifyDataSetChanged();
  }

  public void gotoFarmerSelection() {
    viewPager.setCurrentItem(FARMER_SELECTION);
  }

  /**
   * Index 1 exists only when two pages were added.
   */
  public void gotoNewFieldReport() {
    viewPager.setCurrentItem(NEW_FIELD_REPORT);
  }

  @Override
  public void onBackPressed() {
    // Checks run in a fixed order: map legend overlay, then (page 0 only) the new-farmer overlay,
    // then for steps 1 to 4 the options overlay or that step's expansion fragment, and only then
    // leaving the screen. Each press handles just the first match.
    switch (viewPager.getCurrentItem()) {
      case FARMER_SELECTION: {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("MAP_LEGEND");
        if (fragment != null)
          getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.normal, R.anim.pull_down).remove(fragment).commit();
        else {
          Fragment newFarmerFragment = getSupportFragmentManager().findFragmentByTag("NEW_FARMER");
          if (newFarmerFragment != null)
            getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.left_to_right, R.anim.right_to_left).remove(newFarmerFragment).commit();
          else {
            // A step from 1 to 4 inclusive means an expansion-details step is open. 0, or 5 and
            // above, falls through to leaving.
            if (RSPOApplication.getInstance().step > 0 && RSPOApplication.getInstance().step < 5) {
              Fragment options = getSupportFragmentManager().findFragmentByTag("OPTIONS");
              if (options != null)
                getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.left_to_right, R.anim.right_to_left).remove(options).commit();
              else {
                // The tag is built from the step, e.g. step 3 looks up "EXPANSION_DETAILS_STEP_3".
                // If no such fragment exists, the press does nothing.
                Fragment expansionDetailsFragment = getSupportFragmentManager().findFragmentByTag("EXPANSION_DETAILS_STEP_" + RSPOApplication.getInstance().step);
                if (expansionDetailsFragment != null) {
                  // On this page expansion input is saved only for drafts, whereas the
                  // field-survey page below always saves it.
                  if (isDraft) {
                    ExpansionDetailsFragment.compileAndSaveUserInput();
                    ExpansionDetailsFragment.checkIfStepsQuestionAllAnswered();
                    FieldSurveyDetailsFragment.saveDraft(false);
                  }
                  // Resetting step to 0 makes the next back press reach the exit branch instead of
                  // looking for an expansion fragment.
                  RSPOApplication.getInstance().step = 0;
                  getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.left_to_right, R.anim.right_to_left).remove(expansionDetailsFragment).commit();
                }
              }
            }
            else {
              if (isDraft) {
                promptButtonsDialog(getString(R.string.dialog_title_exit_survey),
                                    getString(R.string.dialog_desc_exit_survey),
                                    getString(R.string.yes), getString(R.string.no),
                                    view -> {
                                      dismissDialog();
                                      // The shared plotted-location list is cleared before
                                      // finishing, in both the confirmed and unconfirmed exit
                                      // paths.
                                      RSPOApplication.getInstance().plottedLocationList = null;
                                      finish();
                                      overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                                    },
                                    view -> {
                                      dismissDialog();
                                    });
              }
              else {
                RSPOApplication.getInstance().plottedLocationList = null;
                finish();
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
              }
            }
          }
        }
      } break;

      case NEW_FIELD_REPORT: {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("MAP_LEGEND");
        if (fragment != null)
          getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.normal, R.anim.pull_down).remove(fragment).commit();
        else {
          if (RSPOApplication.getInstance().step > 0 && RSPOApplication.getInstance().step < 5) {
            Fragment options = getSupportFragmentManager().findFragmentByTag("OPTIONS");
            if (options != null)
              getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.left_to_right, R.anim.right_to_left).remove(options).commit();
            else {
              Fragment expansionDetailsFragment = getSupportFragmentManager().findFragmentByTag("EXPANSION_DETAILS_STEP_" + RSPOApplication.getInstance().step);
              if (expansionDetailsFragment != null) {
                ExpansionDetailsFragment.compileAndSaveUserInput();
                ExpansionDetailsFragment.checkIfStepsQuestionAllAnswered();
                FieldSurveyDetailsFragment.saveDraft(false);
                RSPOApplication.getInstance().step = 0;
                getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.left_to_right, R.anim.right_to_left).remove(expansionDetailsFragment).commit();
              }
            }
          }
          else {
            // This page always asks before leaving. On yes it opens HomeActivity with flags that
            // clear the current task, so the back stack is not kept.
            promptButtonsDialog(getString(R.string.dialog_title_exit_survey),
                                getString(R.string.dialog_desc_exit_survey),
                                getString(R.string.yes), getString(R.string.no),
                                view -> {
                                  dismissDialog();
                                  Intent intent = new Intent(this, HomeActivity.class);
                                  intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                                  startActivity(intent);
                                  finish();
                                },
                                view -> {
                                  dismissDialog();
                                });
          }
        }
      } break;
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    NetworkReceiver.setListener(this);
    isActive = true;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Unregistered in onDestroy, not onStop, so the listener stays set while the activity is
    // stopped in the background.
    NetworkReceiver.setListener(null);
    isActive = false;
  }

  @Override
  public void networkChange(boolean hasInternet) {
    // Each fragment's static button is touched only when non-null, so fragments that were never
    // shown are skipped.
    if (hasInternet) {
      if (FieldSurveyDetailsFragment.satelliteButton != null) enableSatelliteButton(FieldSurveyDetailsFragment.satelliteButton);
      if (ExpansionDetailsFragment.satelliteButton != null) enableSatelliteButton(ExpansionDetailsFragment.satelliteButton);
      if (ForestPeatDetailsFragment.satelliteButton != null) enableSatelliteButton(ForestPeatDetailsFragment.satelliteButton);
    }
    else {
      if (FieldSurveyDetailsFragment.satelliteButton != null) disableSatelliteButton(FieldSurveyDetailsFragment.satelliteButton);
      if (ExpansionDetailsFragment.satelliteButton != null) disableSatelliteButton(ExpansionDetailsFragment.satelliteButton);
      if (ForestPeatDetailsFragment.satelliteButton != null) disableSatelliteButton(ForestPeatDetailsFragment.satelliteButton);
    }
  }

  /**
   * Enabled buttons are fully opaque; disabled ones drop to half alpha as a visual cue.
   */
  private void enableSatelliteButton(Button button) {
    button.setEnabled(true);
    button.setAlpha(1.0f);
  }

  private void disableSatelliteButton(Button button) {
    button.setEnabled(false);
    button.setAlpha(0.5f);
  }
}
