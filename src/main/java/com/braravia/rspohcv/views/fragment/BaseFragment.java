/*
 * Base class for screen fragments, with static helpers for toolbars and cached farmer data.
 * setupToolbar and setupSaveToolbar make a layout's Toolbar the host's support action bar, hide
 * its built-in home and title, and drive custom left icon, title and right icon views instead.
 * setupSaveToolbar also publishes its right view on RSPOApplication.toolbarRightIcon, and
 * onDestroyView clears that field when it still points into this fragment's view. The cache
 * helpers search the farmer list from CacheManagerUtil's user data: by register number for draft
 * or uploaded surveys, or by id or register number for the farmer itself.
 */
package com.braravia.rspohcv.views.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.braravia.rspohcv.R;
import com.braravia.rspohcv.helpers.util.CacheManagerUtil;
import com.braravia.rspohcv.helpers.util.StringUtil;
import com.braravia.rspohcv.viewmodels.model.Farmer;
import com.braravia.rspohcv.viewmodels.model.FieldSurvey;
import com.braravia.rspohcv.views.activity.BaseActivity;
import com.braravia.rspohcv.views.activity.RSPOApplication;

import java.util.Collections;
import java.util.List;

public class BaseFragment extends Fragment {

  /**
   * Host activity, set in onAttach and cleared in onDetach.
   */
  private FragmentActivity context;

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
  }

  @Override
  public void onDestroyView() {
    // getView still returns the layout here because super.onDestroyView has not yet run.
    View view = getView();
    TextView saveIcon = RSPOApplication.getInstance().toolbarRightIcon;
    // Clears the shared field only when it holds this fragment's own button, so a button
    // registered by a newer fragment survives.
    if (view != null && saveIcon != null && view.findViewById(R.id.toolbar_right_icon) == saveIcon) {
      RSPOApplication.getInstance().toolbarRightIcon = null;
    }
    super.onDestroyView();
  }

  @Override
  public void onDetach() {
    super.onDetach();
    context = null;
  }

  /**
   * The context must be a BaseActivity. An icon id of 0 or an empty title leaves that view as the
   * layout defines it, and each listener is attached only when its icon is set.
   */
  public static void setupToolbar(Context context, View layout, String title, int leftIconId, int rightIconId,
      View.OnClickListener listener, View.OnClickListener listener2) {
    // Toolbar
    Toolbar toolbar = layout.findViewById(R.id.toolbar);
    // ImageView - Left Icon
    ImageView imageViewLeftIcon = layout.findViewById(R.id.toolbar_left_icon);
    // TextView - Title
    TextView textViewTitle = layout.findViewById(R.id.toolbar_title);
    // ImageView - Right Icon
    ImageView imageViewRightIcon = layout.findViewById(R.id.toolbar_right_icon);

    ((BaseActivity) context).setSupportActionBar(toolbar);
    ((BaseActivity) context).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    ((BaseActivity) context).getSupportActionBar().setDisplayShowTitleEnabled(false);
    ((BaseActivity) context).getSupportActionBar().setHomeButtonEnabled(false);

    // Setup Left Icon
    if (leftIconId != 0) {
      imageViewLeftIcon.setImageResource(leftIconId);
      imageViewLeftIcon.setVisibility(View.VISIBLE);
      if (listener != null) {
        imageViewLeftIcon.setOnClickListener(listener);
      }
    }

    // Setup Title
    if (!StringUtil.isNullOrEmpty(title)) {
      textViewTitle.setText(title);
    }

    // Setup Right Icon
    if (rightIconId != 0) {
      imageViewRightIcon.setImageResource(rightIconId);
      imageViewRightIcon.setVisibility(View.VISIBLE);
      if (listener2 != null) {
        imageViewRightIcon.setOnClickListener(listener2);
      }
    }
  }

  /**
   * Same as setupToolbar, except that the right view is a text view that becomes visible only when
   * listener2 is given, and it is registered globally whatever the arguments.
   */
  public static void setupSaveToolbar(Context context, View layout, String title, int leftIconId,
      View.OnClickListener listener1, View.OnClickListener listener2) {
    // Toolbar
    Toolbar toolbar = layout.findViewById(R.id.toolbar);
    // ImageView - Left Icon
    ImageView imageViewLeftIcon = layout.findViewById(R.id.toolbar_left_icon);
    // TextView - Title
    TextView textViewTitle = layout.findViewById(R.id.toolbar_title);
    // TextView - Right Icon
    TextView toolbarRightIcon = layout.findViewById(R.id.toolbar_right_icon);
    // Each call overwrites the shared field, so the most recently set up save button is the one it
    // holds.
    RSPOApplication.getInstance().toolbarRightIcon = toolbarRightIcon;

    ((BaseActivity) context).setSupportActionBar(toolbar);
    ((BaseActivity) context).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    ((BaseActivity) context).getSupportActionBar().setDisplayShowTitleEnabled(false);
    ((BaseActivity) context).getSupportActionBar().setHomeButtonEnabled(false);

    // Setup Left Icon
    if (leftIconId != 0) {
      imageViewLeftIcon.setImageResource(leftIconId);
      imageViewLeftIcon.setVisibility(View.VISIBLE);
      if (listener1 != null) {
        imageViewLeftIcon.setOnClickListener(listener1);
      }
    }

    // Setup Title
    if (!StringUtil.isNullOrEmpty(title)) {
      textViewTitle.setText(title);
    }

    // Setup Save Icon
    if (listener2 != null) {
      toolbarRightIcon.setVisibility(View.VISIBLE);
      toolbarRightIcon.setOnClickListener(listener2);
    }
  }

  ///////////////////////////////////////////////////////////////////////////
  // Static Getters
  ///////////////////////////////////////////////////////////////////////////

  public static List<FieldSurvey> loadDraftFieldSurveyListFromCache(Context context,
      Farmer farmer) {
    // Null when there is no cached farmer list, no farmer matches, or every match has no drafts.
    // The farmer and its register number must be non-null.
    List<FieldSurvey> fieldSurveyList = null;
    // The instance returned here is not kept; the user data is read through the static
    // getUserData.
    CacheManagerUtil.getInstance();
    List<Farmer> farmerList = CacheManagerUtil.getUserData(context).getFarmerList();
    if (farmerList != null && farmerList.size() > 0) {
      for (int i = 0; i < farmerList.size(); i++) {
        // Register numbers match without regard to case; a match with no drafts does not stop the
        // search, so a later entry with the same number can still supply them.
        if (farmer.getRegisterNo().equalsIgnoreCase(farmerList.get(i).getRegisterNo())) {
          if (farmerList.get(i).getFieldSurveyList() != null &&
              farmerList.get(i).getFieldSurveyList().size() > 0) {
            fieldSurveyList = farmerList.get(i).getFieldSurveyList();
            break;
          }
        }
      }
    }
    return fieldSurveyList;
  }

  public static List<FieldSurvey> loadHistoryFieldSurveyListFromCache(Context context,
      Farmer farmer) {
    // Same search as the draft loader but over uploaded surveys; the returned list is reordered
    // and relabelled.
    List<FieldSurvey> fieldSurveyList = null;
    CacheManagerUtil.getInstance();
    List<Farmer> farmerList = CacheManagerUtil.getUserData(context).getFarmerList();
    if (farmerList != null && farmerList.size() > 0) {
      for (int i = 0; i < farmerList.size(); i++) {
        if (farmer.getRegisterNo().equalsIgnoreCase(farmerList.get(i).getRegisterNo())) {
          if (farmerList.get(i).getFieldSurveyUploadedList() != null &&
              farmerList.get(i).getFieldSurveyUploadedList().size() > 0) {
            fieldSurveyList = farmerList.get(i).getFieldSurveyUploadedList();
            // Reverses the list object returned by the getter in place, e.g. [A, B, C] becomes [C,
            // B, A].
            Collections.reverse(fieldSurveyList);
            for (int j = 0; j < fieldSurveyList.size(); j++) {
              // Every returned survey gets the "Uploaded" status, whatever it held before.
              fieldSurveyList.get(j).setReportStatus("Uploaded");
            }
            break;
          }
        }
      }
    }
    return fieldSurveyList;
  }

  public static Farmer getFarmerFromCache(Context context, int farmerId, String farmerRegisterNo) {
    // Null when the cache has no farmer list or nothing matches.
    Farmer farmer = null;
    CacheManagerUtil.getInstance();
    List<Farmer> farmerList = CacheManagerUtil.getUserData(context).getFarmerList();
    if (farmerList != null && farmerList.size() > 0) {
      for (int i = 0; i < farmerList.size(); i++) {
        // An id of 0 and an empty register number each disable their test; the first farmer
        // passing either one wins, e.g. id 0 with "ab12" finds a farmer registered as "AB12".
        if ((farmerId != 0 && farmerList.get(i).getId() == farmerId)
            || (!StringUtil.isNullOrEmpty(farmerRegisterNo) &&
            farmerRegisterNo.equalsIgnoreCase(farmerList.get(i).getRegisterNo()))) {
          farmer = farmerList.get(i);
          break;
        }
      }
    }
    return farmer;
  }

  ///////////////////////////////////////////////////////////////////////////
  // Override Methods
  ///////////////////////////////////////////////////////////////////////////

  @Override
  public void onAttach(Activity activity) {
    // Stored before the super call, so the context is set before the rest of attachment runs.
    context = (FragmentActivity) activity;
    super.onAttach(activity);
  }

}
