/*
 * Shows a swipeable pager of survey photos that arrive as JSON, lets the user delete the photo on
 * screen, and hands the edited list back to the caller. onCreate decodes the list and then
 * loadZoomableImageViewComponent wires the adapter, page tracking and the delete dialog.
 * currentSelectedIndex links the pager to deletion. The isDeletePhoto and isLocationUpdated flags
 * decide whether onBackPressed returns a result.
 */
package com.braravia.rspohcv.views.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.braravia.rspohcv.R;
import com.braravia.rspohcv.helpers.util.SingletonUtil;
import com.braravia.rspohcv.viewmodels.model.SurveyImage;
import com.braravia.rspohcv.views.adapter.ZoomablePhotoViewPagerAdapter;
import com.google.gson.Gson;
import com.mapbox.geojson.Point;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Simple Image View Activity
 *
 */
public class NewZoomablePhotoViewActivity extends BaseActivity {
	// Request Code
	public static final int REQUEST_UPDATE_LOCATION = 300;

	// Constant
	private final boolean isNew = true, isDraft = false;

	// Variable
	List<SurveyImage> zoomableSurveyImageList = new ArrayList<>();
	/**
	 * isDeletePhoto and isLocationUpdated only ever switch to true; either one makes onBackPressed
	 * send the list back.
	 */
	private boolean isAreaDetails = false, isDeletePhoto = false, isLocationUpdated = false;
	/**
	 * Index of the page on screen: seeded from the "position" extra and updated by onPageSelected.
	 * The delete handler removes the photo at this index.
	 */
	private int currentSelectedIndex;
	private boolean isPeat;

	// Component
	private ViewPager zoomablePhotoViewPager;
	private ZoomablePhotoViewPagerAdapter zoomablePhotoViewPagerAdapter;

	private ImageView deleteButton;

	// Activity Implementation
	public static Intent startActivity(Context context, boolean isAreaDetails, int position, List<SurveyImage> surveyImageList) {
		// The keys must match the ones read in onCreate. The list travels as a Gson JSON string
		// and is decoded there as a SurveyImage array.
		Intent intent = new Intent(context, NewZoomablePhotoViewActivity.class);
		intent.putExtra("isAreaDetails", isAreaDetails);
		intent.putExtra("position", position);
		intent.putExtra("zoomableSurveyImageList", new Gson().toJson(surveyImageList));
		return intent;
	}

	@Override
	public void onBackPressed() {
		// With no change, no result is set, so the caller gets the default canceled result and
		// keeps its own list. The result uses the key "surveyImageList", not the key used on the
		// way in.
		if (isDeletePhoto || isLocationUpdated) {
			Intent returnIntent = new Intent();
			returnIntent.putExtra("surveyImageList", new Gson().toJson(zoomableSurveyImageList));
			setResult(RESULT_OK, returnIntent);
		}
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// initializeComponents must run before loadZoomableImageViewComponent, because it assigns
		// the pager and delete button that the loader uses.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zoomable_photo_view);



		// Initialize UI Component
		initializeComponents();

		isAreaDetails = getIntent().getBooleanExtra("isAreaDetails", false);
		currentSelectedIndex = getIntent().getIntExtra("position", 0);
		// Arrays.asList gives a fixed-size list, so it is copied into an ArrayList to allow the
		// removals done later.
		zoomableSurveyImageList = new ArrayList<>(Arrays.asList(
				new Gson().fromJson(getIntent().getStringExtra("zoomableSurveyImageList"), SurveyImage[].class)));
		// remove(Object) drops only the first null entry; any further nulls stay in the list.
		zoomableSurveyImageList.remove(null);
		loadZoomableImageViewComponent();
	}

	private void initializeComponents() {
		zoomablePhotoViewPager = findViewById(R.id.viewPager_zoomable_photo);
		findViewById(R.id.imageView_back).setOnClickListener(v -> {
			onBackPressed();
		});
		deleteButton = findViewById(R.id.imageView_delete);

	}

	private void loadZoomableImageViewComponent() {

        zoomablePhotoViewPagerAdapter =
            new ZoomablePhotoViewPagerAdapter(
                this,
                zoomableSurveyImageList,
                isAreaDetails,
                isPeat,
                true,
				false);
		// The offscreen limit equals the photo count, so every page stays built. For example, with
		// 5 photos up to 5 neighbours on each side are kept.
		zoomablePhotoViewPager.setOffscreenPageLimit(zoomableSurveyImageList.size());
		zoomablePhotoViewPager.setAdapter(zoomablePhotoViewPagerAdapter);
		zoomablePhotoViewPagerAdapter.notifyDataSetChanged();
		// This jump happens before the listener is added, so onPageSelected is not called for it;
		// currentSelectedIndex already holds the same position.
		zoomablePhotoViewPager.setCurrentItem(currentSelectedIndex);
		zoomablePhotoViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int index) {
				currentSelectedIndex = index;
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

		// Deleting is hidden for surveys whose shared status is submitted or uploaded, and offered
		// for any other status.
		if (SingletonUtil.getInstance().getStatus() == BaseDisplayActivity.STATUS_SUBMITTED
				|| SingletonUtil.getInstance().getStatus() == BaseDisplayActivity.STATUS_UPLOADED) {
			deleteButton.setVisibility(View.GONE);
		} else {
			deleteButton.setVisibility(View.VISIBLE);
			deleteButton.setOnClickListener(v -> {
				promptButtonsDialog(getString(R.string.dialog_title_delete_image),
						getString(R.string.dialog_desc_delete_image),
						getString(R.string.yes),
						getString(R.string.no),
						view -> {
							// Analytics are tracked only outside area details. The category is the
							// 52 survey when the shared identifier matches, and the 73 survey
							// otherwise.
							if (!isAreaDetails) {
								if (SingletonUtil.getInstance().getSurveyIdentifierId() == BaseDisplayActivity.SURVEY_IDENTIFIER_ID_52) {
									trackAnalyticsEvent(getString(R.string.analytic_category_start_52_survey), getString(R.string.analytic_action_delete_ownership_photo));
								} else {
									trackAnalyticsEvent(getString(R.string.analytic_category_start_73_survey), getString(R.string.analytic_action_delete_ownership_photo));
								}
							}
							isDeletePhoto = true;
							dismissDialog();
							// An int argument selects remove(int index), so the photo on screen is
							// removed, not an object match.
							zoomableSurveyImageList.remove(currentSelectedIndex);
							zoomablePhotoViewPagerAdapter.notifyDataSetChanged();
							// When no pages remain, the screen closes through onBackPressed, which
							// returns the now-empty list because isDeletePhoto is already set.
							if (zoomablePhotoViewPagerAdapter.getCount() == 0) {
								onBackPressed();
							}
						},
						null);

			});
		}
	}

	/**
	 * Stops at the first null and returns true; an empty list returns false.
	 */
	private boolean checkIfNullInList(List<SurveyImage> surveyImageList) {
		for (SurveyImage surveyImage : surveyImageList) {
			if (surveyImage == null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Public so other code can mark a location change; that makes onBackPressed return the list.
	 */
	public void setLocationUpdated(boolean locationUpdated) {
		isLocationUpdated = locationUpdated;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The same decoded point is written to every photo in the list. The double coordinates are
		// narrowed to float, which keeps about seven significant digits. This handler does not set
		// isLocationUpdated itself.
		if (requestCode == REQUEST_UPDATE_LOCATION && resultCode == RESULT_OK) {
			Point point = new Gson().fromJson(data.getStringExtra("surveyImageLatLng"), Point.class);
			for (SurveyImage surveyImage : zoomableSurveyImageList) {
				surveyImage.setLat((float) point.latitude());
				surveyImage.setLng((float) point.longitude());
			}
			zoomablePhotoViewPagerAdapter.notifyDataSetChanged();
		}
	}
}
