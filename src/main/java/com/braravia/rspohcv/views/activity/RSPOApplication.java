/*
 * Application subclass that starts the app's global services once per process. onCreate
 * initialises Firebase and its analytics, Sentry crash reporting, OneSignal and the Mapbox token,
 * starts the syncing service and registers a connectivity receiver. Its many public fields act as
 * a shared in-memory cache of surveys, lists, adapters and views that screens read and write
 * directly. getAppContext exposes the context stored in onCreate.
 */
package com.braravia.rspohcv.views.activity;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.StrictMode;
import android.util.Log;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.braravia.rspohcv.R;
import com.braravia.rspohcv.helpers.widget.AnimatedRobotoMediumTextView;
import com.braravia.rspohcv.viewmodels.model.FieldSurvey;
import com.braravia.rspohcv.viewmodels.model.ForestPeatArea;
import com.braravia.rspohcv.viewmodels.model.SurveyImage;
import com.braravia.rspohcv.viewmodels.model.SurveyLocation;
import com.braravia.rspohcv.viewmodels.service.FinalizingOperationsService;
import com.braravia.rspohcv.viewmodels.service.NetworkReceiver;
import com.braravia.rspohcv.views.adapter.FieldReportRecyclerViewAdapter;
import com.braravia.rspohcv.views.adapter.ImageRecyclerViewAdapter;
import com.braravia.rspohcv.views.adapter.PhotoPointListViewAdapter;
import com.braravia.rspohcv.views.adapter.ZoomablePhotoViewPagerAdapter;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mapbox.common.MapboxOptions;
import com.mapbox.common.TileRegion;
import com.mapbox.geojson.Point;
import com.mapbox.maps.CameraOptions;
import com.mapbox.maps.OfflineRegion;
import com.onesignal.OneSignal;

import io.sentry.SendCachedEnvelopeFireAndForgetIntegration;
import io.sentry.SendFireAndForgetEnvelopeSender;
import io.sentry.android.core.SentryAndroid;

import java.util.ArrayList;
import java.util.List;

public class RSPOApplication extends Application {

	// Cache
	public FieldSurvey currentFieldSurvey;

	/**
	 * Cached photo list and adapter for the zoomable viewer; any screen holding the application
	 * object may replace them.
	 */
	public List<SurveyImage> zoomableSurveyImageList;
	public ZoomablePhotoViewPagerAdapter zoomablePhotoViewPagerAdapter;

	public int step;
	public TextView toolbarTitle;
	public ImageView toolbarLeftIcon;
	public TextView toolbarRightIcon;
	public LinearLayout locationMarkingPanel;
	/**
	 * The area lists start empty rather than null; most other list fields stay null until a screen
	 * assigns them.
	 */
	public List<ForestPeatArea> peatAreaList = new ArrayList<>();
	public List<ForestPeatArea> forestAreaList = new ArrayList<>();
	public List<List<SurveyImage>> forestPeatSurveyImagesList;
	public String areaName;

	public ImageRecyclerViewAdapter imageRecyclerViewAdapter;
	public List<SurveyImage> surveyImageList;
	public List<Point> plottedLocationList;
	public List<SurveyLocation> locationList;
	public PhotoPointListViewAdapter photoPointListViewAdapter;
	public SurveyImage surveyImage;
	public int pointPosition;
	public boolean isAreaDetails;
	public TileRegion[] tileRegions;
    public OfflineRegion[] offlineRegions;
	public CameraOptions cameraPosition;
	/**
	 * Starts at zero hectares until a screen stores a computed size.
	 */
	public float sizeInHectares = 0F;
	public int forestPeatAreaListPosition;
	public Toolbar toolbar;

	public List<Point> downloadRegionLatLngList;

	public List<FieldSurvey> historyFieldSurveyList;
	public List<FieldSurvey> draftFieldSurveyList;
	public List<FieldSurvey> rejectedFieldSurveyList;
	public List<FieldSurvey> submittedFieldSurveyList;
	public FieldReportRecyclerViewAdapter historyFieldReportRecyclerViewAdapter;
	public FieldReportRecyclerViewAdapter draftFieldReportRecyclerViewAdapter;
	public FieldReportRecyclerViewAdapter rejectedFieldReportRecyclerViewAdapter;
	public EditText preFilledEditText;
	public EditText preFilledMultiChoiceEditText;
	public AnimatedRobotoMediumTextView preFilledLabelTextView;
	public AnimatedRobotoMediumTextView preFilledMultiChoiceLabelTextView;
	public String regionHcvProbability;
	public int surveyFarmerId;
    /**
     * Static holder returned by getInstance; it is not assigned in onCreate.
     */
    private static RSPOApplication RSPOApplication;

    /**
     * Constructs an instance with new on the first call and returns that same object on every
     * later call.
     */
    public static RSPOApplication getInstance() {
        if (RSPOApplication == null) {
            RSPOApplication = new RSPOApplication();
        }
        return RSPOApplication;
    }

    private FirebaseAnalytics mFirebaseAnalytics;

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
		// Stored statically so getAppContext can serve code without a Context; it returns null
		// before this line runs.
		context = this;

        // A builder with no detect calls enables no VM checks, replacing any VM policy set
        // earlier.
        StrictMode.VmPolicy vmPolicy = new StrictMode.VmPolicy.Builder().build();
        StrictMode.setVmPolicy(vmPolicy);

        // Initialize Firebase
		FirebaseApp.initializeApp(this);

        // Create and sets Firebase analytics instance
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        Log.i("Firebase_debug", "Firebase Init");

        // Initialize Sentry
		SentryAndroid.init(this, options -> {
			options.setDsn(getString(R.string.sentry_dns));
			options.setCacheDirPath("/disk/path");
			// The lambda reads options.getCacheDirPath each time it is called, so it follows the
			// cache path set just above.
			SendCachedEnvelopeFireAndForgetIntegration.SendFireAndForgetDirPath sender = () -> options.getCacheDirPath();
			options.addIntegration(
				new SendCachedEnvelopeFireAndForgetIntegration(
					new SendFireAndForgetEnvelopeSender(sender)));
		});

        // Initialize OneSignal
        OneSignal.initWithContext(this, "YOUR_ONESIGNAL_APP_ID");

        // Set Map Token
        MapboxOptions.setAccessToken(getString(R.string.access_token));

        // Syncing Service
		startService(new Intent(this, FinalizingOperationsService.class));

		// Connectivity changes reach the screens' satellite buttons (a manifest receiver gets none)
		registerReceiver(new NetworkReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Returns the application context captured in onCreate.
     */
    public static Context getAppContext() {
        return context;
    }

    /**
     * Get the Firebase analytics instance.
     */
    public FirebaseAnalytics getFirebaseAnalytics() {
        return this.mFirebaseAnalytics;
    }
}
