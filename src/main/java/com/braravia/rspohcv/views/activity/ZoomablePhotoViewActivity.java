/*
 * Shows survey photos in a swipeable pager and, for new or draft surveys, lets the user delete the
 * photo on screen. Photos arrive as a JSON array in the intent extras. They are parsed with Gson
 * into the shared zoomableSurveyImageList, with null entries dropped, and shown through an adapter
 * kept on the application instance. A delete removes the photo from the displayed list and from a
 * source list chosen by pointPosition. Adapters are then refreshed and the survey fragments that
 * are active re-check their state.
 */
package com.braravia.rspohcv.views.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.braravia.rspohcv.R;
import com.braravia.rspohcv.helpers.util.StringUtil;
import com.braravia.rspohcv.viewmodels.model.SurveyImage;
import com.braravia.rspohcv.views.adapter.ZoomablePhotoViewPagerAdapter;
import com.braravia.rspohcv.views.fragment.ExpansionDetailsFragment;
import com.braravia.rspohcv.views.fragment.FieldSurveyDetailsFragment;
import com.braravia.rspohcv.views.fragment.ForestPeatDetailsFragment;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class ZoomablePhotoViewActivity extends BaseActivity {
  private ViewPager zoomablePhotoViewPager;
  /**
   * Defaults to true, so without an "isNew" extra the delete button is shown.
   */
  private boolean isNew = true;
  private boolean isDraft = false;
  private boolean isAreaDetails = false;
  private boolean isPeat;
  /**
   * Starts at the "position" extra and follows page swipes. The delete handler removes the entry
   * at this index.
   */
  private int currentSelectedIndex;
  private ImageView deleteButton;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_zoomable_photo_view);

    // Views must be looked up before extras are read, because loading images uses the pager and
    // the delete button.
    initializeComponents();

    Bundle args = getIntent().getExtras();
    if (args != null) {
      if (args.containsKey("position")) currentSelectedIndex = args.getInt("position");
      if (args.containsKey("isNew")) isNew = args.getBoolean("isNew");
      if (args.containsKey("isDraft")) isDraft = args.getBoolean("isDraft");
      // Any "type" key turns on area-details mode. isPeat is true only when the type matches the
      // peat instruction string, ignoring case. A null or empty type leaves it false.
      if (args.containsKey("type")) {
        isAreaDetails = true;
        String type = args.getString("type");
        if (!(StringUtil.isNullOrEmpty(type)))
          isPeat = type.equalsIgnoreCase(getString(R.string.instruction_mark_location_peat));
      }
      if (args.containsKey("images")) {
        // Wrapped in a new ArrayList because Arrays.asList is fixed size and its iterator's remove
        // would throw UnsupportedOperationException.
        RSPOApplication.getInstance().zoomableSurveyImageList = new ArrayList<>(Arrays.asList(new Gson().fromJson(args.getString("images"), SurveyImage[].class)));
        if (RSPOApplication.getInstance().zoomableSurveyImageList != null && RSPOApplication.getInstance().zoomableSurveyImageList.size() > 0) {
          // Drop empty image slots
          Iterator<SurveyImage> iterator = RSPOApplication.getInstance().zoomableSurveyImageList.iterator();
          while (iterator.hasNext()) {
            if (iterator.next() == null)
              iterator.remove();
          }
        }
        // Without an "images" extra no adapter is set and the pager stays empty.
        loadZoomableImageViewComponent(RSPOApplication.getInstance().zoomableSurveyImageList, currentSelectedIndex);
      }
    }
  }

  private void initializeComponents() {
    zoomablePhotoViewPager = findViewById(R.id.viewPager_zoomable_photo);

    ImageView backButton = findViewById(R.id.imageView_back);
    backButton.setOnClickListener(view -> onBackPressed());

    deleteButton = findViewById(R.id.imageView_delete);
  }

  private void loadZoomableImageViewComponent(final List<SurveyImage> surveyImageList, int index) {
    RSPOApplication.getInstance().zoomablePhotoViewPagerAdapter = new ZoomablePhotoViewPagerAdapter(this, surveyImageList, isAreaDetails, isPeat, isNew, isDraft);
    // The page limit equals the photo count, e.g. 4 photos keep up to 4 pages on each side alive
    // instead of recreating them on swipe.
    zoomablePhotoViewPager.setOffscreenPageLimit(surveyImageList.size());
    zoomablePhotoViewPager.setAdapter(RSPOApplication.getInstance().zoomablePhotoViewPagerAdapter);
    RSPOApplication.getInstance().zoomablePhotoViewPagerAdapter.notifyDataSetChanged();
    // Set after the adapter, since ViewPager clamps the item to the adapter's range.
    zoomablePhotoViewPager.setCurrentItem(index);

    zoomablePhotoViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

      }

      @Override
      public void onPageSelected(int position) {
        currentSelectedIndex = position;
      }

      @Override
      public void onPageScrollStateChanged(int state) {

      }
    });

    // Deleting is offered only for new or draft surveys. Viewed, submitted records hide the
    // button.
    if (isNew || isDraft) {
      deleteButton.setVisibility(View.VISIBLE);
      deleteButton.setOnClickListener(view -> promptButtonsDialog(getString(R.string.dialog_title_delete_image),
                                                                  getString(R.string.dialog_desc_delete_image),
                                                                  getString(R.string.yes), getString(R.string.no),
                                                                  view1 -> {
                                                                    dismissDialog();
                                                                    // pointPosition -1 selects the main survey image
                                                                    // list. Any other value indexes a photo point's list
                                                                    // in forestPeatSurveyImagesList.
                                                                    if (RSPOApplication.getInstance().pointPosition == -1) {
                                                                      // The same index is removed from the shared source
                                                                      // list and from the displayed copy, then the pager
                                                                      // adapter is refreshed.
                                                                      RSPOApplication.getInstance().surveyImageList.remove(currentSelectedIndex);
                                                                      surveyImageList.remove(currentSelectedIndex);
                                                                      RSPOApplication.getInstance().zoomablePhotoViewPagerAdapter.notifyDataSetChanged();
                                                                      // Deleting the last photo closes the viewer, but the
                                                                      // steps below still run to update the source list.
                                                                      if (RSPOApplication.getInstance().zoomablePhotoViewPagerAdapter.getCount() == 0)
                                                                        onBackPressed();
                                                                      // When no empty slot is left and exactly 4 entries
                                                                      // remain, a null slot is appended. For example, 5
                                                                      // photos minus one leaves 4 with no null, so the
                                                                      // list becomes 4 photos plus one empty slot.
                                                                      if (!(checkIfNullInList(RSPOApplication.getInstance().surveyImageList)))
                                                                        if (RSPOApplication.getInstance().surveyImageList.size() == 4)
                                                                          RSPOApplication.getInstance().surveyImageList.add(null);
                                                                      RSPOApplication.getInstance().imageRecyclerViewAdapter.notifyDataSetChanged();
                                                                    }
                                                                    else {
                                                                      RSPOApplication.getInstance().forestPeatSurveyImagesList.get(RSPOApplication.getInstance().pointPosition).remove(currentSelectedIndex);
                                                                      surveyImageList.remove(currentSelectedIndex);
                                                                      RSPOApplication.getInstance().zoomablePhotoViewPagerAdapter.notifyDataSetChanged();
                                                                      if (RSPOApplication.getInstance().zoomablePhotoViewPagerAdapter.getCount() == 0)
                                                                        onBackPressed();
                                                                      if (!(checkIfNullInList(RSPOApplication.getInstance().forestPeatSurveyImagesList.get(RSPOApplication.getInstance().pointPosition))))
                                                                        if (RSPOApplication.getInstance().forestPeatSurveyImagesList.get(RSPOApplication.getInstance().pointPosition).size() == 4)
                                                                          RSPOApplication.getInstance().forestPeatSurveyImagesList.get(RSPOApplication.getInstance().pointPosition).add(null);
                                                                      RSPOApplication.getInstance().photoPointListViewAdapter.notifyDataSetChanged();
                                                                    }
                                                                    // Each of the three survey fragments re-runs its
                                                                    // check only when its static isActive flag is set,
                                                                    // since the photo count changed.
                                                                    if (FieldSurveyDetailsFragment.isActive)
                                                                      FieldSurveyDetailsFragment.checkIfCanProceed();
                                                                    if (ExpansionDetailsFragment.isActive)
                                                                      ExpansionDetailsFragment.checkIfCanSave();
                                                                    if (ForestPeatDetailsFragment.isActive)
                                                                      ForestPeatDetailsFragment.checkIfCanProceed();
                                                                  },
                                                                  null));
    }
    else {
      deleteButton.setVisibility(View.GONE);
    }
  }

  /**
   * Returns true on the first null entry. An empty list returns false.
   */
  private boolean checkIfNullInList(List<SurveyImage> surveyImages) {
    for (SurveyImage surveyImage : surveyImages) {
      if (surveyImage == null) return true;
    }
    return false;
  }
}
