package com.braravia.rspohcv.views.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.braravia.rspohcv.R;
import com.braravia.rspohcv.helpers.displayutil.MapboxUtil;
import com.braravia.rspohcv.viewmodels.model.SurveyLocation;
import com.google.gson.Gson;
import com.mapbox.geojson.Point;
import com.mapbox.maps.CameraOptions;
import com.mapbox.maps.MapView;
import com.mapbox.maps.MapboxMap;

import java.util.List;

/**
 * An activity with a MapboxMap view.
 */
public class SimpleMapboxActivity extends BaseActivity {
	/**
	 * Status for new selection
	 */
	public static final int STATUS_NEW = 0;
	/**
	 * Status for viewing a selection
	 */
	public static final int STATUS_VIEW = 1;
	/**
	 * Status for editing an existing selection
	 */
	public static final int STATUS_EDIT = 2;

	/**
	 * Status selection
	 */
	public static final String EXTRA_STATUS = "EXTRA_STATUS";
	/**
	 * Question position
	 */
	public static final String EXTRA_QUESTION_POSITION = "EXTRA_QUESTION_POSITION";
	/**
	 * A flag to indicate if we should show only basic layer.
	 */
	public static final String EXTRA_FORCE_BASIC_MAP = "EXTRA_FORCE_BASIC_MAP";

	/**
	 * A list of survey locations to be displayed.
	 */
	public static final String EXTRA_SURVEY_LOCATION = "EXTRA_SURVEY_LOCATION";

	/**
	 * Photo breadcrumb point
	 */
	public static final String EXTRA_IS_PHOTO_POINT = "EXTRA_IS_PHOTO_POINT";

	/**
	 * Photo breadcrumb point lat
	 */
	public static final String EXTRA_IMAGE_LAT = "EXTRA_IMAGE_LAT";

	/**
	 * Photo breadcrumb point lng
	 */
	public static final String EXTRA_IMAGE_LNG = "EXTRA_IMAGE_LNG";

	/**
	 * A {@link MapboxMap} view.
	 *
	 */
	private MapView mapView;


	// Activity Implementation
	/**
	 * Create an intent for this activity
	 *
	 * @param context    context
	 * @param questionPosition question position
	 * @param status mode status
	 * @param surveyLocationList an existing selection list
	 * @return intent to start this activity
	 */
	public static Intent newActivity(
			Context context,
			int questionPosition,
			int status,
			List<SurveyLocation> surveyLocationList) {
		// Question-based variant. The location list is added only when non-null, so an absent
		// extra means there is no existing selection.
		Intent intent = new Intent(context, SimpleMapboxActivity.class);
		intent.putExtra(EXTRA_STATUS, status);
		intent.putExtra(EXTRA_QUESTION_POSITION, questionPosition);
		intent.putExtra(EXTRA_IS_PHOTO_POINT, false);
		// Both variants force the basic map layer.
		intent.putExtra(EXTRA_FORCE_BASIC_MAP, true);

		if (surveyLocationList != null) {
			intent.putExtra(EXTRA_SURVEY_LOCATION, new Gson().toJson(surveyLocationList));
		}
		return intent;
	}

	public static Intent newActivity(
			Context context,
			int status,
			float imageLat, float imageLng) {
		// Photo-point variant: it carries the image coordinates as floats instead of a location
		// list.
		Intent intent = new Intent(context, SimpleMapboxActivity.class);
		intent.putExtra(EXTRA_STATUS, status);
		intent.putExtra(EXTRA_IMAGE_LAT, imageLat);
		intent.putExtra(EXTRA_IMAGE_LNG, imageLng);
		intent.putExtra(EXTRA_IS_PHOTO_POINT, true);
		intent.putExtra(EXTRA_FORCE_BASIC_MAP, true);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_simple_mapbox);

		mapView = findViewById(R.id.simpleMapView);
		if (mapView != null) {
			MapboxMap mapboxMap = mapView.getMapboxMap();

			try {
				// A compass setup failure is swallowed so the map still shows.
				MapboxUtil.initCompass(mapView);
			} catch (Throwable ignored) {}

			try {
				// Point.fromLngLat takes longitude first: lng 101.68690, lat 3.139, at zoom 8.
				mapboxMap.setCamera(new CameraOptions.Builder()
						.center(Point.fromLngLat(101.68690d, 3.139d))
						.zoom(8d).build());
			} catch (Throwable ignored) {}
		}

		// Set early so that leaving without a later setResult reports a cancel.
		setResult(RESULT_CANCELED);
	}

}
