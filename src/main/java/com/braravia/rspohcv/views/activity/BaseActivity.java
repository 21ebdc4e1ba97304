/*
 * Serves as the common base for the app's screens: it sets window-inset padding, the toolbar,
 * button states, keyboard helpers, and one tracked dialog and one tracked progress dialog. It
 * sends OkHttp requests for survey questions, map GeoJSON catalogs and farmers, and for farmer
 * deletion. Each response handler stores a refreshed token taken from the Authorization header,
 * writes results through CacheManagerUtil, and sends error responses to handleFailedRequest on the
 * UI thread. Camera capture runs from creating the file, through the permission request and the
 * camera intent, to post-processing the returned JPEG into the survey image lists held by
 * RSPOApplication. Location is polled once a second into currentLocation, which is stamped onto
 * new photos. Each activity built on this class also gets its context in the cached language, and
 * analytics event names are cleaned before logging.
 */
package com.braravia.rspohcv.views.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.braravia.rspohcv.R;
import com.braravia.rspohcv.helpers.util.AmazonUtil;
import com.braravia.rspohcv.helpers.util.AppUtil;
import com.braravia.rspohcv.helpers.util.CacheManagerUtil;
import com.braravia.rspohcv.helpers.util.FragmentUtil;
import com.braravia.rspohcv.helpers.util.ImageConversionUtil;
import com.braravia.rspohcv.helpers.util.MapTileLayerUtil;
import com.braravia.rspohcv.helpers.util.SentryUtils;
import com.braravia.rspohcv.helpers.util.SingletonUtil;
import com.braravia.rspohcv.helpers.util.StringUtil;
import com.braravia.rspohcv.helpers.widget.AnimatedRobotoMediumTextView;
import com.braravia.rspohcv.helpers.widget.ExpandableHeightListView;
import com.braravia.rspohcv.viewmodels.model.Farmer;
import com.braravia.rspohcv.viewmodels.model.Map;
import com.braravia.rspohcv.viewmodels.model.Question;
import com.braravia.rspohcv.viewmodels.model.ResponseMessage;
import com.braravia.rspohcv.viewmodels.model.SurveyImage;
import com.braravia.rspohcv.viewmodels.model.User;
import com.braravia.rspohcv.viewmodels.service.LocationListeningCallback;
import com.braravia.rspohcv.viewmodels.service.OkHttpListener;
import com.braravia.rspohcv.views.adapter.FarmerListViewAdapter;
import com.braravia.rspohcv.views.fragment.FarmerListFragment;
import com.braravia.rspohcv.views.fragment.FieldSurveyDetailsFragment;
import com.braravia.rspohcv.views.fragment.ForestPeatDetailsFragment;
import com.braravia.rspohcv.views.fragment.LanguageFragment;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.balysv.materialripple.MaterialRippleLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.mapbox.geojson.Point;
import com.mapbox.maps.CameraOptions;
import com.mapbox.maps.CameraState;
import com.mapbox.maps.CoordinateBounds;
import com.mapbox.maps.MapboxMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Base Activity for all activities in the app
 *
 */
public class BaseActivity extends AppCompatActivity {

    /*
     * Reference to all application permissions to run on the device
     */
    public String[] permissions = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    /**
     * Request code shared by the camera permission request and by the camera launch in
     * takePhoto(String). onRequestPermissionsResult and onActivityResult each branch on it.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 2;
    /**
     * Request code for the location permission dialog; onRequestPermissionsResult matches it to
     * run the stored permissionGrantedRunnable.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 3;
    /**
     * Alpha values set by disableButton and enableButton, so a disabled button shows at half
     * opacity.
     */
    private static final float DISABLED_BUTTON = 0.5f;
    private static final float ENABLED_BUTTON = 1f;
    /**
     * Cap on a sanitized event name. It stops the character loop early and is applied again after
     * a prefix is added, because a prefix can push the name past the limit.
     */
    private static final int MAX_FIREBASE_EVENT_NAME_LENGTH = 40;
    /**
     * The fallback replaces a null or empty cleaned name. The "a_" prefix goes before names that
     * don't start with a letter, and "app_" goes before names that start with a reserved prefix.
     */
    private static final String FIREBASE_EVENT_FALLBACK = "custom_event";
    private static final String FIREBASE_EVENT_PREFIX_APP = "app_";
    private static final String FIREBASE_EVENT_PREFIX_SAFE = "a_";
    public static final String TAG = "RSPO-debug";
    /**
     * Static, so one flag is shared by every instance in the process. Once the system location
     * dialog has been requested it stays true, and later requests without permission open the
     * settings dialog instead.
     */
    private static boolean locationPermissionRequestShown = false;
    /**
     * Static timestamp for the two-second debounce on the "see all farmers" panel; it is shared
     * across all instances in the process.
     */
    private static long lastClickTime;
    /**
     * Only one progress dialog is tracked. showNonCancelableProgressDialog dismisses the previous
     * one before it replaces this field.
     */
    private ProgressDialog progressDialog;
    /**
     * Every show*Dialog method overwrites this field, so dismissDialog closes only the most
     * recently shown dialog.
     */
    private Dialog dialog;
    /**
     * Set by mapGeoJsonGetRequest, which receives the map it draws layers on.
     */
    private MapboxMap mapboxMap;
    /**
     * Holds the last polled fix as longitude/latitude. It stays null until the polling runnable
     * first reads a location, and onActivityResult copies it onto the new survey image.
     */
    private Point currentLocation;
    private LocationListeningCallback callback;
    /**
     * Holds the action passed to requestLocationPermission until the permission result arrives.
     * onDestroy clears it.
     */
    private Runnable permissionGrantedRunnable;
    /**
     * Bound to the main looper, so the polling runnable reads the callback and writes
     * currentLocation on the UI thread.
     */
    private final Handler locationUpdateHandler = new Handler(Looper.getMainLooper());
    /**
     * A polling loop started by enableLocation and stopped by onStop and onDestroy. It never stops
     * on its own.
     */
    private final Runnable locationUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            // The repost sits in finally, so an exception while reading the location still
            // schedules the next poll one second later. Only removeCallbacks ends the loop.
            try {
                if (callback != null && callback.getLocationCallback() != null) {
                    Location location = callback.getLocationCallback();

                    // Point.fromLngLat takes longitude first, so the order here is the reverse of
                    // Location's latitude/longitude getters.
                    currentLocation = Point.fromLngLat(location.getLongitude(), location.getLatitude());
                }
            } catch (Exception ignored) {
            } finally {
                // Schedule the runnable again
                locationUpdateHandler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before any location call. enableLocation starts updates on it, onStop stops
        // them, and the polling runnable reads from it.
        callback = new LocationListeningCallback(this);

        // On API 29 and above the array is narrowed to camera and location, so
        // requestCameraPermission asks for no storage permission there. Until onCreate runs, the
        // field holds all five permissions.
        if (Build.VERSION.SDK_INT >= 29) {
            permissions = new String[]{
                    Manifest.permission.CAMERA,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            };
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        // Both setContentView overloads reapply the insets once the layout is attached, so
        // subclasses get the padding without calling anything.
        super.setContentView(layoutResID);
        applyInsetsToRootView();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        applyInsetsToRootView();
    }

    /**
     * Applies system bar insets to the root view so content is not hidden behind status/nav bars.
     */
    protected void applyInsetsToRootView() {
        // The system content frame holds the inflated layout. Padding it moves the whole layout
        // clear of the system bars.
        View contentView = findViewById(android.R.id.content);
        if (contentView == null) {
            return;
        }
        applySystemInsetsPadding(contentView);
    }

    /**
     * Applies padding to the given view based on the system bar insets.
     * Skips applying insets if {@link #shouldApplyInsets()} returns false.
     */
    protected void applySystemInsetsPadding(View view) {
        // When a subclass returns false, no listener is set and the layout keeps its own padding.
        if (!shouldApplyInsets()) {
            return;
        }
        // Left and right padding are kept, and top and bottom are replaced by the bar sizes. For
        // example, a 24px status bar and a 48px navigation bar give top 24 and bottom 48. The
        // insets are returned unconsumed, so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(v.getPaddingLeft(), systemBars.top,
                    v.getPaddingRight(), systemBars.bottom);
            return insets;
        });
    }

    /**
     * Override in subclasses to disable edge-to-edge inset padding.
     */
    protected boolean shouldApplyInsets() {
        // Defaults to true, so every subclass gets inset padding unless it overrides this method.
        return true;
    }

    /**
     * Setup toolbar
     * - toolbar title
     * - left icon
     * - onClickListener for left icon
     * - right icon
     * - onClickListener for right icon
     *
     * @param pageTitle
     * @param leftIcon
     * @param rightIcon
     * @param leftAction
     * @param rightAction
     */
    public void setupToolbar(String pageTitle, int leftIcon, int rightIcon, View.OnClickListener leftAction, View.OnClickListener rightAction) {
        // Setup toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        // These views are stored on the RSPOApplication instance so other code can reach them.
        // Each call overwrites them, so they point at the toolbar of whichever activity called
        // this last.
        RSPOApplication.getInstance().toolbar = toolbar;

        // For left icon
        ImageView imgView_leftIcon = findViewById(R.id.toolbar_left_icon);
        RSPOApplication.getInstance().toolbarLeftIcon = imgView_leftIcon;

        // For toolbar title
        TextView txtView_toolbarTitle = findViewById(R.id.toolbar_title);
        LinearLayout panel_toolbarLogo = findViewById(R.id.panel_toolbar_logo);
        RSPOApplication.getInstance().toolbarTitle = txtView_toolbarTitle;

        // For right icon
        ImageView imgView_rightIcon = findViewById(R.id.toolbar_right_icon);

        // setSupportActionBar has to come before the getSupportActionBar calls below, which would
        // otherwise act on no bar.
        setSupportActionBar(toolbar);

        // Setup left action (back button)
        if (getSupportActionBar() != null) {
            // The built-in home button and title are turned off because the layout's own icon and
            // title views are used instead.
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }

        // Setup toolbar title
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);

        // Setup left icon
        if (leftIcon != 0) {
            // An icon of 0 leaves the view's visibility as the layout set it. A null action leaves
            // any earlier click listener in place.
            imgView_leftIcon.setImageResource(leftIcon);
            imgView_leftIcon.setVisibility(View.VISIBLE);
            if (leftAction != null) {
                imgView_leftIcon.setOnClickListener(leftAction);
            }
        }

        // Setup toolbar title
        if (!StringUtil.isNullOrEmpty(pageTitle)) {
            // A title equal to the app name, ignoring case, shows the logo panel in place of text.
            // A null or empty title leaves both views as they were.
            if (pageTitle.equalsIgnoreCase(getString(R.string.app_name))) {
                txtView_toolbarTitle.setVisibility(View.GONE);
                panel_toolbarLogo.setVisibility(View.VISIBLE);
            } else {
                txtView_toolbarTitle.setVisibility(View.VISIBLE);
                txtView_toolbarTitle.setText(pageTitle);
                panel_toolbarLogo.setVisibility(View.GONE);
            }
        }

        // Setup right icon
        if (rightIcon != 0) {
            // The right icon follows the same rules as the left: 0 means untouched, and a null
            // action sets no listener.
            imgView_rightIcon.setImageResource(rightIcon);
            imgView_rightIcon.setVisibility(View.VISIBLE);
            if (rightAction != null) {
                imgView_rightIcon.setOnClickListener(rightAction);
            }
        }
    }

    /**
     * Setup toolbar
     * - toolbar title
     * - left icon
     * - onClickListener for left icon
     * - right icon
     * - onClickListener for right icon
     *
     * @param pageTitle
     * @param leftIcon
     * @param leftAction
     * @param rightAction
     */
    public void setupSaveToolbar(String pageTitle, int leftIcon, View.OnClickListener leftAction, View.OnClickListener rightAction) {
        // Setup toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);

        // For left icon
        ImageView imgView_leftIcon = findViewById(R.id.toolbar_left_icon);

        // For toolbar title
        TextView txtView_toolbarTitle = findViewById(R.id.toolbar_title);

        // For right icon
        TextView txtView_rightIcon = findViewById(R.id.toolbar_right_icon);

        // Unlike setupToolbar, this variant stores nothing on RSPOApplication and never toggles
        // the logo panel. The right view keeps the text from its layout and is shown only when
        // rightAction is given.
        setSupportActionBar(toolbar);

        // Setup left action (back button)
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        // Setup toolbar title
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);

        // Setup left icon
        if (leftIcon != 0) {
            imgView_leftIcon.setImageResource(leftIcon);
            imgView_leftIcon.setVisibility(View.VISIBLE);
            if (leftAction != null) {
                imgView_leftIcon.setOnClickListener(leftAction);
            }
        }

        // Setup toolbar title
        if (!StringUtil.isNullOrEmpty(pageTitle)) {
            // A null or empty title leaves whatever text the layout already had.
            txtView_toolbarTitle.setText(pageTitle);
        }

        // Setup right icon
        if (rightAction != null) {
            // Without a rightAction the right view keeps its layout visibility and gets no
            // listener.
            txtView_rightIcon.setVisibility(View.VISIBLE);
            txtView_rightIcon.setOnClickListener(rightAction);
        }
    }

    /**
     * Enable button when having enough input data
     *
     * @param view
     * @param onClickListener
     * @param rippleView
     */
    public void enableButton(View view,
                             View.OnClickListener onClickListener,
                             MaterialRippleLayout rippleView) {
        if (view != null) {
            // Restores full opacity and clickability. A null listener keeps the listener that was
            // last set.
            view.setAlpha(ENABLED_BUTTON);
            view.setClickable(true);
            if (onClickListener != null) {
                view.setOnClickListener(onClickListener);
            }
        }
        if (rippleView != null) {
            // Turns the ripple overlay back on to match the enabled state.
            rippleView.setRippleOverlay(true);
        }
    }

    /**
     * Disable button when not enough input data
     *
     * @param view
     * @param rippleView
     */
    public void disableButton(View view, MaterialRippleLayout rippleView) {
        if (view != null) {
            // Disabling also removes the click listener, so enableButton must be passed the
            // listener again before clicks work.
            view.setAlpha(DISABLED_BUTTON);
            view.setClickable(false);
            view.setOnClickListener(null);
        }
        if (rippleView != null) {
            rippleView.setRippleOverlay(false);
        }
    }

    /**
     * Performs animation to slide text label up when the EditText has focus
     *
     * @param textView
     * @param editText
     */
    public void slideUpLabel(AnimatedRobotoMediumTextView textView,
                             EditText editText) {
        // The hint is cleared while the label is up. slideDownLabel needs the caller to pass the
        // hint back in, because it is not kept here.
        textView.slideUp();
        editText.setHint("");
    }

    /**
     * Performs animation to slide text label down when the EditText does not have focus
     *
     * @param textView
     * @param editText
     * @param hint
     */
    public void slideDownLabel(AnimatedRobotoMediumTextView textView,
                               EditText editText,
                               String hint) {
        // Puts back the hint that slideUpLabel cleared, using the caller's string.
        textView.slideDown();
        editText.setHint(hint);
    }

    /**
     * Setup UI elements of activity
     *
     * @param view
     */
    public void setupUI(View view) {
        // Set up touch listener for non-text box views to hide keyboard
        if (!(view instanceof EditText)) {
            // Only the given view gets the listener; the method does not walk the view's children.
            // EditText is skipped so tapping a text box doesn't close its own keyboard.
            view.setOnTouchListener(new View.OnTouchListener() {
                private long startClickTime;

                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Detect quick taps
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // The press start time is kept per listener, so each view measures its own
                        // tap.
                        startClickTime = System.currentTimeMillis();
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        long clickDuration = System.currentTimeMillis() - startClickTime;
                        // Only a press shorter than the system tap timeout counts as a tap. It
                        // hides the keyboard and clears focus, while longer presses and drags
                        // leave the keyboard as it is.
                        if (clickDuration < ViewConfiguration.getTapTimeout()) {
                            hideKeyboard(true);
                        }
                    }
                    // Returning true consumes every touch event, so the view's own touch handling
                    // does not receive them.
                    return true;
                }
            });
        }
    }

    /**
     * Show keyboard
     *
     * @param editText
     */
    public void showKeyboard(EditText editText) {
        // Waits 200 ms before asking for the keyboard, giving the EditText time to be laid out and
        // focused.
        editText.postDelayed(() -> {
            InputMethodManager imm = (InputMethodManager) BaseActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }, 200);
    }

    /**
     * Hide keyboard
     *
     * @param removeFocus
     */
    public void hideKeyboard(boolean removeFocus) {
        // Without a focused view there is no window token to close, so nothing happens.
        View view = BaseActivity.this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) BaseActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            if (removeFocus) {
                view.clearFocus();
            }
        }
    }

    /**
     * Convert all EditText input characters to uppercase
     *
     * @param editText
     * @param editable
     */
    public void convertAllToUpperCase(EditText editText, Editable editable) {
        // The text is replaced only when uppercasing changes it. A call made from a text-change
        // callback therefore stops after one rewrite.
        String string = editable.toString();
        if (!string.equals(string.toUpperCase())) {
            editText.setText(string.toUpperCase());
        }
        // setText moves the cursor, so it is put back at the end every time, even when no rewrite
        // happened.
        editText.setSelection(editText.getText().length());
    }

    /**
     * Get the selected position of item in Spinner
     *
     * @param arrayList
     * @param value
     */
    public int getSelectedItemSpinnerPosition(List<String> arrayList, String value) {
        // Returns the first index whose entry matches the value, ignoring case. For example,
        // ["Yes","No"] with "no" gives 1.
        if (arrayList != null && arrayList.size() > 0) {
            for (int i = 0; i < arrayList.size(); i++) {
                if (arrayList.get(i).equalsIgnoreCase(value)) {
                    return i;
                }
            }
        }
        // A null or empty list, a null value, or no match all give 0, which selects the first
        // item.
        return 0;
    }

    /**
     * Show dialog
     *
     * @param title
     * @param desc
     * @param groupManager
     * @param company
     * @param okayAction
     * @param changeCodeAction
     */
    public void promptDialog(String title, String desc, String groupManager, String company, View.OnClickListener okayAction, View.OnClickListener changeCodeAction) {
        // Dialogs must be built on the UI thread. A call from a network callback is posted there,
        // and a call already on the main thread runs at once.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Current thread is main thread
            showPromptDialog(title, desc, groupManager, company, okayAction, changeCodeAction);
        } else {
            runOnUiThread(() -> showPromptDialog(title, desc, groupManager, company, okayAction, changeCodeAction));
        }
    }

    /**
     * Builds the single-button dialog. An optional action link is shown only when changeCodeAction
     * is provided.
     */
    private void showPromptDialog(String title, String desc, String groupManager, String company, View.OnClickListener okayAction, View.OnClickListener changeCodeAction) {
        // An activity that is closing cannot host a dialog, so the call returns without showing
        // anything.
        if (isDestroyed() || isFinishing()) {
            return;
        }
        // The new dialog replaces the field. A dialog already showing is not dismissed here and is
        // no longer reachable through dismissDialog.
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog);
        // Neither the back key nor a touch outside closes this dialog; only its own buttons can.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        // Dialog title
        TextView txtView_dialogTitle = dialog.findViewById(R.id.dialog_title);
        txtView_dialogTitle.setText(title);

        // Dialog content
        TextView txtView_dialogContent = dialog.findViewById(R.id.dialog_content);
        txtView_dialogContent.setText(desc);

        // Group manager
        TextView txtView_groupManager = dialog.findViewById(R.id.textView_group_manager);
        // Only null hides the row. An empty string still shows an empty text view.
        if (groupManager != null) {
            txtView_groupManager.setText(groupManager);
            txtView_groupManager.setVisibility(View.VISIBLE);
        } else {
            txtView_groupManager.setVisibility(View.GONE);
        }

        // Company
        TextView txtView_company = dialog.findViewById(R.id.textView_company);
        if (company != null) {
            txtView_company.setText(company);
            txtView_company.setVisibility(View.VISIBLE);
        } else {
            txtView_company.setVisibility(View.GONE);
        }

        // Okay button
        Button button_okay = dialog.findViewById(R.id.button_okay);
        // Without an okayAction the button simply closes the dialog.
        if (okayAction != null) {
            button_okay.setOnClickListener(okayAction);
        } else {
            button_okay.setOnClickListener(view -> dismissDialog());
        }

        // Change Code
        TextView txtView_changeCode = dialog.findViewById(R.id.textView_change_code);
        // The link is drawn underlined and runs the caller's action. Without an action it is
        // hidden.
        if (changeCodeAction != null) {
            txtView_changeCode.setPaintFlags(txtView_changeCode.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            txtView_changeCode.setVisibility(View.VISIBLE);
            txtView_changeCode.setOnClickListener(changeCodeAction);
        } else {
            txtView_changeCode.setVisibility(View.GONE);
        }

        dialog.show();
    }

    /**
     * Show dialog
     *
     * @param title
     * @param desc
     * @param groupManager
     * @param company
     * @param changeCodeText
     * @param okayAction
     */
    public void promptDialog(String title, String desc, String groupManager, String company, String changeCodeText, View.OnClickListener okayAction) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Current thread is main thread
            showPromptDialog(title, desc, groupManager, company, changeCodeText, okayAction);
        } else {
            runOnUiThread(() -> showPromptDialog(title, desc, groupManager, company, changeCodeText, okayAction));
        }
    }

    /**
     * Same dialog as the other showPromptDialog, except that the link is always shown with the
     * caller's text and only closes the dialog.
     */
    private void showPromptDialog(String title, String desc, String groupManager, String company, String changeCodeText, View.OnClickListener okayAction) {
        if (isDestroyed() || isFinishing()) {
            return;
        }
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        // Dialog title
        TextView txtView_dialogTitle = dialog.findViewById(R.id.dialog_title);
        txtView_dialogTitle.setText(title);

        // Dialog content
        TextView txtView_dialogContent = dialog.findViewById(R.id.dialog_content);
        txtView_dialogContent.setText(desc);

        // Group manager
        TextView txtView_groupManager = dialog.findViewById(R.id.textView_group_manager);
        if (groupManager != null) {
            txtView_groupManager.setText(groupManager);
            txtView_groupManager.setVisibility(View.VISIBLE);
        } else {
            txtView_groupManager.setVisibility(View.GONE);
        }

        // Company
        TextView txtView_company = dialog.findViewById(R.id.textView_company);
        if (company != null) {
            txtView_company.setText(company);
            txtView_company.setVisibility(View.VISIBLE);
        } else {
            txtView_company.setVisibility(View.GONE);
        }

        // Okay button
        Button button_okay = dialog.findViewById(R.id.button_okay);
        if (okayAction != null) {
            button_okay.setOnClickListener(okayAction);
        } else {
            button_okay.setOnClickListener(view -> dismissDialog());
        }

        // Change Code
        TextView txtView_changeCode = dialog.findViewById(R.id.textView_change_code);
        // The link text comes from changeCodeText, and any click on it just dismisses the dialog.
        txtView_changeCode.setText(changeCodeText);
        txtView_changeCode.setPaintFlags(txtView_changeCode.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        txtView_changeCode.setVisibility(View.VISIBLE);
        txtView_changeCode.setOnClickListener(view -> dismissDialog());

        dialog.show();
    }

    /**
     * Show dialog that has 2 buttons (YES and NO)
     *
     * @param title
     * @param desc
     * @param yesLabel
     * @param noLabel
     * @param yesAction
     * @param noAction
     */
    public void promptButtonsDialog(String title, String desc, String yesLabel, String noLabel, View.OnClickListener yesAction, View.OnClickListener noAction) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Current thread is main thread
            showButtonsDialog(title, desc, yesLabel, noLabel, yesAction, noAction);
        } else {
            runOnUiThread(() -> showButtonsDialog(title, desc, yesLabel, noLabel, yesAction, noAction));
        }
    }

    /**
     * Two-button dialog. Touches outside are ignored, but setCancelable is not called, so the back
     * key can still close it.
     */
    private void showButtonsDialog(String title, String desc, String yesLabel, String noLabel, View.OnClickListener yesAction, View.OnClickListener noAction) {
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_buttons);
        dialog.setCanceledOnTouchOutside(false);

        // Dialog title
        TextView txtView_dialogTitle = dialog.findViewById(R.id.dialog_title);
        txtView_dialogTitle.setText(title);

        // Dialog content
        TextView txtView_dialogContent = dialog.findViewById(R.id.dialog_content);
        txtView_dialogContent.setText(desc);

        // Button YES
        Button button_yes = dialog.findViewById(R.id.button_yes);
        // A null or empty label keeps the button text from the dialog_buttons layout.
        if (!StringUtil.isNullOrEmpty(yesLabel)) {
            button_yes.setText(yesLabel);
        }
        // With no yesAction, no listener is set on the yes button here.
        if (yesAction != null) {
            button_yes.setOnClickListener(yesAction);
        }

        // Button NO
        Button button_no = dialog.findViewById(R.id.button_no);
        if (!StringUtil.isNullOrEmpty(noLabel)) {
            button_no.setText(noLabel);
        }
        if (noAction != null) {
            button_no.setOnClickListener(noAction);
        } else {
            // The no button falls back to closing the dialog when no action is given.
            button_no.setOnClickListener(view -> dismissDialog());
        }

        dialog.show();
    }

    /**
     * Show dialog that has 2 buttons (YES and NO)
     * Content with 3 lines
     *
     * @param title
     * @param contentLine1
     * @param contentLine2
     * @param contentData
     * @param yesLabel
     * @param noLabel
     * @param yesAction
     * @param noAction
     */
    public void promptDataButtonsDialog(String title, String contentLine1, String contentLine2, String contentData, String yesLabel, String noLabel, View.OnClickListener yesAction, View.OnClickListener noAction) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Current thread is main thread
            showDataButtonsDialog(title, contentLine1, contentLine2, contentData, yesLabel, noLabel, yesAction, noAction);
        } else {
            runOnUiThread(() -> showDataButtonsDialog(title, contentLine1, contentLine2, contentData, yesLabel, noLabel, yesAction, noAction));
        }
    }

    /**
     * Same two-button behaviour as showButtonsDialog, with three separate content lines from the
     * dialog_data_buttons layout.
     */
    private void showDataButtonsDialog(String title, String contentLine1, String contentLine2, String contentData, String yesLabel, String noLabel, View.OnClickListener yesAction, View.OnClickListener noAction) {
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_data_buttons);
        dialog.setCanceledOnTouchOutside(false);

        // Dialog title
        TextView txtView_dialogTitle = dialog.findViewById(R.id.dialog_title);
        txtView_dialogTitle.setText(title);

        // Dialog content line 1
        TextView txtView_dialogContentLine1 = dialog.findViewById(R.id.dialog_content_line_1);
        txtView_dialogContentLine1.setText(contentLine1);

        // Dialog content line 2
        TextView txtView_dialogContentLine2 = dialog.findViewById(R.id.dialog_content_line_2);
        txtView_dialogContentLine2.setText(contentLine2);

        // Dialog content data
        TextView txtView_dialogContentData = dialog.findViewById(R.id.dialog_content_data);
        txtView_dialogContentData.setText(contentData);

        // Button YES
        Button button_yes = dialog.findViewById(R.id.button_yes);
        // Label and action rules match showButtonsDialog: an empty label keeps the layout text,
        // and no yesAction sets no listener.
        if (!StringUtil.isNullOrEmpty(yesLabel)) {
            button_yes.setText(yesLabel);
        }
        if (yesAction != null) {
            button_yes.setOnClickListener(yesAction);
        }

        // Button NO
        Button button_no = dialog.findViewById(R.id.button_no);
        if (!StringUtil.isNullOrEmpty(noLabel)) {
            button_no.setText(noLabel);
        }
        if (noAction != null) {
            button_no.setOnClickListener(noAction);
        } else {
            button_no.setOnClickListener(view -> dismissDialog());
        }

        dialog.show();
    }

    /**
     * Dismiss dialog
     */
    public void dismissDialog() {
        // Acts only on the dialog last stored in the field. Calling it when nothing is showing
        // does nothing.
        if (dialog != null) {
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (Exception e) {
                SentryUtils.capture(e);
            } finally {
                // The field is cleared in finally, so a failed dismiss still forgets the dialog
                // and the next show starts fresh.
                dialog = null;
            }
        }
    }

    /**
     * Show non-cancelable progress dialog
     */
    public void showNonCancelableProgressDialog() {
        // A closing activity cannot show a dialog, so the call returns early.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // Any earlier progress dialog is closed first, so at most one is tracked and later
        // dismissed.
        dismissProgressDialog();
        // ProgressDialog.show with empty title and message creates and shows the dialog. Its
        // content is then replaced with the app's loading layout.
        this.progressDialog = ProgressDialog.show(this, "", "", true);
        this.progressDialog.setContentView(R.layout.content_data_loading_m);
        this.progressDialog.setCancelable(false);
        this.progressDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Dismiss progress dialog
     */
    public void dismissProgressDialog() {
        // Unlike dismissDialog, the field is cleared only after the dismiss call returns. An
        // exception here is passed to SentryUtils.capture.
        try {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                progressDialog = null;
            }
        } catch (Exception e) {
            SentryUtils.capture(e);
        }
    }

    /**
     * Get questions for Survey 5.2
     *
     * @param activity
     * @param showPrompt
     * @param token
     */
    public void survey52QuestionGetRequest(Context activity, boolean showPrompt, String token) {
        ((BaseActivity) activity).showNonCancelableProgressDialog();

        // The request carries the given token. OkHttp runs the callbacks on a worker thread, so
        // every view change below is posted with runOnUiThread. The activity argument must be a
        // BaseActivity, or these casts throw.
        okhttp3.Call call = OkHttpListener.getInstance().newCall(OkHttpListener.getSurvey52Question(activity, token));
        call.enqueue(new Callback() {

            // On a network failure the loading dialog closes with no message. Only a splash screen
            // goes on to Home.
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure hides the progress dialog and shows no message; the splash,
                // which handed navigation to this fetch, goes on to Home as it does offline.
                ((BaseActivity) activity).runOnUiThread(() -> {
                    ((BaseActivity) activity).dismissProgressDialog();
                    openHomeFromSplash(activity);
                });
                Log.i("### Failure", "Survey 5.2 Question Failed - " + e.getMessage());
            }

            // All non-network outcomes arrive here, including 4xx and 5xx responses.
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Check and update token if token expired
                String refreshToken = response.headers().get("Authorization");
                // The token update runs on the worker thread before any UI work. A response with
                // the header refreshes the cached user even when the status is an error.
                if (refreshToken != null) {
                    handleRefreshToken(refreshToken);
                }

                // Update UI after receiving response from API
                if (response.isSuccessful()) {
                    // The body can be read only once. Gson returns null for an empty body, which
                    // the UI block treats as nothing to save.
                    final Question[] questions = new Gson().fromJson(response.body().string(), Question[].class);
                    ((BaseActivity) activity).runOnUiThread(() -> {
                        // Questions are cached first. With showPrompt the activity must be a
                        // SurveyDetailActivity and receives the list. Without it the 5.2 progress
                        // dialog stays up while the 7.3 fetch runs, and that fetch later closes
                        // it.
                        if (activity != null && questions != null) {
                            CacheManagerUtil.getInstance()
                                    .saveQuestion52Data(BaseActivity.this, questions);
                            if (showPrompt) {
                                ((BaseActivity) activity).dismissProgressDialog();
                                ((SurveyDetailActivity) activity).setupData(new ArrayList<>(Arrays.asList(questions)));
                            } else {
                                survey73QuestionGetRequest(activity, false);
                            }
                        }
                    });
                    Log.i("### Success", "Survey 5.2 Question Success");
                } else {
                    // A 500 closes the body unread and shows the generic server error dialog,
                    // whose button only closes it.
                    if (response.code() == 500) {
                        response.close();
                        ((BaseActivity) activity).runOnUiThread(() -> {
                            if (activity == null) {
                                return;
                            }
                            ((BaseActivity) activity).dismissProgressDialog();
                            ((BaseActivity) activity).promptDialog(getString(R.string.dialog_title_internal_server_error),
                                    getString(R.string.dialog_desc_internal_server_error),
                                    null,
                                    null,
                                    view -> ((BaseActivity) activity).dismissDialog(),
                                    null);
                        });
                    } else {
                        // Any other failure status is parsed into a ResponseMessage, which
                        // handleFailedRequest turns into the matching dialog or logout.
                        final ResponseMessage message = AppUtil.parseResponseMessage(response);
                        ((BaseActivity) activity).runOnUiThread(() -> {
                            if (activity == null) {
                                return;
                            }
                            ((BaseActivity) activity).dismissProgressDialog();
                            handleFailedRequest(message);
                        });
                    }
                }
            }
        });
    }

    /**
     * When the splash handed navigation to a question fetch that failed on the network, Home
     * opens with what is cached, as it does offline.
     */
    private void openHomeFromSplash(Context activity) {
        // Only a SplashScreenActivity moves on; other activities just lose the loading dialog. The
        // Home intent starts from, and finishes, the activity this request method was called on.
        if (activity instanceof SplashScreenActivity) {
            startActivity(new Intent(BaseActivity.this, HomeActivity.class));
            finish();
            overridePendingTransition(R.anim.enter, R.anim.exit);
        }
    }

    /**
     * Get questions for Survey 7.3
     *
     * @param activity
     * @param showLoading
     */
    public void survey73QuestionGetRequest(Context activity, boolean showLoading) {
        // A false showLoading skips opening the dialog. That is the case when the 5.2 fetch's
        // dialog is still showing.
        if (showLoading) {
            ((BaseActivity) activity).showNonCancelableProgressDialog();
        }

        // Unlike the 5.2 request, this request takes no token argument.
        okhttp3.Call call = OkHttpListener.getInstance().newCall(OkHttpListener.getSurvey73Question(activity));
        call.enqueue(new Callback() {

            // Network failure mirrors the 5.2 handler: the dialog closes and a splash screen goes
            // on to Home.
            @Override
            public void onFailure(Call call, IOException e) {
                ((BaseActivity) activity).runOnUiThread(() -> {
                    ((BaseActivity) activity).dismissProgressDialog();
                    openHomeFromSplash(activity);
                });
                Log.i("### Failure", "Survey 7.3 Question Failed - " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Check and update token if token expired
                String refreshToken = response.headers().get("Authorization");
                if (refreshToken != null) {
                    handleRefreshToken(refreshToken);
                }

                // Update UI after receiving response from API
                if (response.isSuccessful()) {
                    // As with 5.2, the body is read once and an empty body yields null questions.
                    final Question[] questions = new Gson().fromJson(response.body().string(), Question[].class);
                    ((BaseActivity) activity).runOnUiThread(() -> {
                        if (activity == null) {
                            return;
                        }
                        if (questions != null) {
                            CacheManagerUtil.getInstance()
                                    .saveQuestion73Data(BaseActivity.this, questions);
                            // With showLoading the activity must be a Survey73Activity, which gets
                            // the list. Otherwise Home opens and this activity finishes. So the
                            // splash chain runs 5.2, then 7.3, then Home.
                            if (showLoading) {
                                ((BaseActivity) activity).dismissProgressDialog();
                                ((Survey73Activity) activity).setupQuestionList(new ArrayList<>(Arrays.asList(questions)));
                            } else {
                                Intent activityData = new Intent(BaseActivity.this, HomeActivity.class);
                                startActivity(activityData);
                                finish();
                                overridePendingTransition(R.anim.enter, R.anim.exit);
                            }
                        }
                        ((BaseActivity) activity).dismissProgressDialog();
                    });
                    // The progress dialog is dismissed after either branch, which also closes the
                    // one left open by the 5.2 fetch.
                    Log.i("### Success", "Survey 7.3 Question Success");
                } else {
                    // Same 500 and other-error handling as the 5.2 request, posted through this
                    // activity.
                    if (response.code() == 500) {
                        response.close();
                        BaseActivity.this.runOnUiThread(() -> {
                            if (activity == null) {
                                return;
                            }
                            ((BaseActivity) activity).dismissProgressDialog();
                            ((BaseActivity) activity).promptDialog(getString(R.string.dialog_title_internal_server_error),
                                    getString(R.string.dialog_desc_internal_server_error),
                                    null,
                                    null,
                                    view -> ((BaseActivity) activity).dismissDialog(),
                                    null);
                        });
                    } else {
                        final ResponseMessage message = AppUtil.parseResponseMessage(response);
                        ((BaseActivity) activity).runOnUiThread(() -> {
                            if (activity == null) {
                                return;
                            }
                            ((BaseActivity) activity).dismissProgressDialog();
                            handleFailedRequest(message);
                        });
                    }
                }
            }
        });
    }

    /**
     * Get the map catalog of GeoJSON file
     *
     * @param centerPoint
     * @param mapboxMap
     */
    public void mapGeoJsonGetRequest(Point centerPoint, MapboxMap mapboxMap) {
        // The map is kept in a field before the request, and the callbacks below use it once the
        // response arrives.
        Log.i("### Center: ", centerPoint.latitude() + " - " + centerPoint.longitude());
        this.mapboxMap = mapboxMap;

        // The request is built around the given centre point, so the server returns maps relevant
        // to that position.
        okhttp3.Call call = OkHttpListener.getInstance().newCall(OkHttpListener.getMapGeoJson(BaseActivity.this, centerPoint));
        call.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure here is only logged; no dialog appears and no layer is drawn.
                Log.i("### Failure", "Map GeoJson Failed - " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Check and update token if token expired
                String refreshToken = response.headers().get("Authorization");
                if (refreshToken != null) {
                    handleRefreshToken(refreshToken);
                }

                // Update UI after receiving response from API
                if (response.isSuccessful()) {
                    // Unparseable JSON is logged and treated as an empty result, so nothing is
                    // drawn or downloaded.
                    Map[] maps;
                    try {
                        maps = new Gson().fromJson(response.body().string(), Map[].class);
                    } catch (Exception e) {
                        Log.e(TAG, "mapGeoJsonGetRequest: ", e);
                        maps = null;
                    }
                    Map[] finalMaps = maps;
                    BaseActivity.this.runOnUiThread(() -> {
                        // An empty or null catalog, or a closing activity, ends the work before
                        // the cache is read.
                        if (isFinishing() || finalMaps == null || finalMaps.length <= 0) {
                            return;
                        }
                        // A missing cache is treated as an empty list, so on first run every
                        // returned map counts as new.
                        List<Map> cachedMapList = CacheManagerUtil.getInstance().getMapData(BaseActivity.this);
                        cachedMapList = cachedMapList == null ? new ArrayList<>() : cachedMapList;
                        final List<Map> latestMapList = new ArrayList<>(Arrays.asList(finalMaps));
                        final List<Map> newMapList = new ArrayList<>();

                        // Compare difference between cache & latest map data
                        for (Map latestMap : latestMapList) {
                            // Maps whose file name already appears in a cached URL are skipped.
                            // Only the rest are queued for download.
                            if (!existsInCachedList(cachedMapList, latestMap)) {
                                newMapList.add(latestMap);
                            }
                        }

                        // Iterate from list map URL to highlight GeoJSON file
                        BaseActivity.this.runOnUiThread(() -> {
                            // runOnUiThread called from the UI thread runs the block at once. So
                            // the layers are added before the download below starts.
                            for (Map map : latestMapList) {
                                if (isFinishing()) {
                                    break;
                                }
                                if (map == null) {
                                    continue;
                                }
                                String geoJsonUrl = map.getMapUrl();
                                String filename = URLUtil.guessFileName(geoJsonUrl, null, null);
                                // The visible area is rebuilt from the live camera (centre, zoom,
                                // bearing, pitch) to give the view's coordinate bounds.
                                CameraState mainCameraState = mapboxMap.getCameraState();

                                CoordinateBounds fullBounds = mapboxMap.coordinateBoundsForCamera(
                                        new CameraOptions.Builder()
                                                .center(mainCameraState.getCenter())
                                                .zoom(mainCameraState.getZoom())
                                                .bearing(mainCameraState.getBearing())
                                                .pitch(mainCameraState.getPitch())
                                                .build()
                                );

                                // Calculate point of interest
                                Point mapPoint = Point.fromLngLat(map.getLng(), map.getLat());

                                // Calculate circle's geographic bounds
                                double radiusMeters = 25000; // 25KM
                                // Each map point gets a 25 km box from MapTileLayerUtil.toBounds,
                                // so a map just off screen can still be drawn.
                                CoordinateBounds circleBounds = MapTileLayerUtil.toBounds(mapPoint, radiusMeters);

                                try {
                                    // Check if mapPoint is within full map's bounds
                                    double mapNorth = Math.max(fullBounds.north(), fullBounds.south());
                                    // Edges are sorted with max and min so the tests below hold
                                    // whichever way each bounds object orders its corners.
                                    double mapSouth = Math.min(fullBounds.north(), fullBounds.south());
                                    double mapEast = Math.max(fullBounds.east(), fullBounds.west());
                                    double mapWest = Math.min(fullBounds.east(), fullBounds.west());

                                    // Inclusive test: a point lying exactly on a view edge counts
                                    // as in view.
                                    boolean isPointInView = mapPoint.latitude() >= mapSouth
                                            && mapPoint.latitude() <= mapNorth
                                            && mapPoint.longitude() >= mapWest
                                            && mapPoint.longitude() <= mapEast;

                                    // Check if circle intersects with map's bounds
                                    double circleNorth = Math.max(circleBounds.north(), circleBounds.south());
                                    double circleSouth = Math.min(circleBounds.north(), circleBounds.south());
                                    double circleEast = Math.max(circleBounds.east(), circleBounds.west());
                                    double circleWest = Math.min(circleBounds.east(), circleBounds.west());

                                    // Boxes miss only when one lies wholly beyond another edge.
                                    // For example, view latitudes 1.0 to 2.0 and a box from 2.1 to
                                    // 2.3 give circleSouth 2.1 > mapNorth 2.0, so there is no
                                    // layer.
                                    boolean doBoundsIntersect = !(circleSouth > mapNorth
                                            || circleNorth < mapSouth
                                            || circleWest > mapEast
                                            || circleEast < mapWest);

                                    // Only add layer if either condition is true
                                    if (isPointInView || doBoundsIntersect) {
                                        // The layer id is "hcv-" plus the file name guessed from
                                        // the URL, so maps with the same file name share one id.
                                        MapTileLayerUtil.addGeoJsonLayer(mapboxMap, "hcv-" + filename, map.getMapUrl());
                                    }
                                } catch (Exception e) {
                                    Log.e(TAG, "Error adding GeoJSON layer: ", e);
                                }
                            }
                        });

                        // Only maps missing from the cache are downloaded. Maps already drawn from
                        // a cached catalog are not fetched again.
                        if (newMapList.size() > 0) {
                            downloadGeoJsonFile(BaseActivity.this, newMapList);
                        }
                    });

                    Log.i("### Success", "Map GeoJson Success");
                } else {
                    // Error handling matches the question requests, but without a progress dialog
                    // to close.
                    if (response.code() == 500) {
                        response.close();
                        BaseActivity.this.runOnUiThread(() -> {
                            if (isFinishing()) {
                                return;
                            }
                            promptDialog(getString(R.string.dialog_title_internal_server_error),
                                    getString(R.string.dialog_desc_internal_server_error),
                                    null,
                                    null,
                                    view -> dismissDialog(),
                                    null);
                        });
                    } else {
                        final ResponseMessage message = AppUtil.parseResponseMessage(response);
                        BaseActivity.this.runOnUiThread(() -> {
                            if (isFinishing()) {
                                return;
                            }
                            handleFailedRequest(message);
                        });
                    }
                }
            }
        });
    }

    /**
     * Check if item exists in the cached map list
     *
     * @param cachedMapList
     * @param map
     */
    protected boolean existsInCachedList(List<Map> cachedMapList, Map map) {
        // A map counts as cached when the file name guessed from its URL appears inside any cached
        // URL. For example, "area1.geojson" matches a cached URL containing that text. An empty or
        // null cache gives false.
        if (cachedMapList != null && cachedMapList.size() > 0) {
            for (Map cachedMap : cachedMapList) {
                String cachedGeoJsonUrl = cachedMap.getMapUrl();
                String latestGeoJsonUrl = map.getMapUrl();

                // Check if 'cachedGeoJson' exists in 'latestGeoJson'
                String filename = URLUtil.guessFileName(latestGeoJsonUrl, null, null);
                if (cachedGeoJsonUrl.contains(filename)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only a successful capture with this request code. The file path comes from the
        // survey image that createImageFile filled in.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            // Rotate bitmap
            int rotate = 0;
            // Decoded before rotation, because rotation creates a new bitmap from this one.
            Bitmap bitmap = BitmapFactory.decodeFile(RSPOApplication.getInstance().surveyImage.getImageFilePath());

            try {
                ExifInterface exifInterface = new ExifInterface(RSPOApplication.getInstance().surveyImage.getImageFilePath());
                int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                // Only the three rotation orientations set an angle. Normal, flipped or missing
                // tags leave rotate at 0, as does an EXIF read error.
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotate = 270;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotate = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotate = 90;
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (rotate != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(rotate);
                // The rotated copy swaps dimensions when the angle is 90 or 270. For example,
                // 4000×3000 at 90 becomes 3000×4000.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }

            // Compress bitmap
            bitmap = ImageConversionUtil.scaleDown(bitmap, 1500, false);
            // The bitmap goes to ImageConversionUtil.scaleDown with 1500 and false, is compressed
            // as JPEG at quality 70, and is then written over the captured file.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, bytes);
            File updatedImageFile = new File(RSPOApplication.getInstance().surveyImage.getImageFilePath());
            try {
                // createNewFile does nothing when the camera already wrote the file. The stream
                // then replaces its contents with the compressed bytes.
                updatedImageFile.createNewFile();
                try (FileOutputStream fileOutputStream = new FileOutputStream(updatedImageFile)) {
                    fileOutputStream.write(bytes.toByteArray());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Set active location for Survey image
            if (currentLocation != null) {
                // Coordinates are narrowed to float. Without a polled fix the image keeps the
                // location it already had.
                RSPOApplication.getInstance().surveyImage.setLat((float) currentLocation.latitude());
                RSPOApplication.getInstance().surveyImage.setLng((float) currentLocation.longitude());
            }

            // Add retrieved image to Survey data
            if (RSPOApplication.getInstance().pointPosition == -1) {
                // A pointPosition of -1 means the general image list. The new image goes to index
                // 0, so the newest is first.
                RSPOApplication.getInstance().surveyImageList.add(0, RSPOApplication.getInstance().surveyImage);
                // When the list reaches 6 entries, remove the null element of the list
                if (RSPOApplication.getInstance().surveyImageList.size() == 6) {
                    // The loop breaks straight after remove(null). Continuing to iterate a list
                    // that was just changed would throw.
                    for (SurveyImage surveyImage : RSPOApplication.getInstance().surveyImageList) {
                        if (surveyImage == null) {
                            RSPOApplication.getInstance().surveyImageList.remove(null);
                            break;
                        }
                    }
                }

                // Reload list view to get new added image
                RSPOApplication.getInstance().imageRecyclerViewAdapter.notifyDataSetChanged();

                // Check if add new image allows to proceed to home
                FieldSurveyDetailsFragment.checkIfCanProceed();
                // The forest-peat check runs only while that fragment reports itself active; the
                // field survey check runs every time.
                if (ForestPeatDetailsFragment.isActive) {
                    ForestPeatDetailsFragment.checkIfCanProceed();
                }
            } else {
                // Any other position picks that photo point's own list in
                // forestPeatSurveyImagesList, and the image goes at its front.
                RSPOApplication.getInstance().forestPeatSurveyImagesList.get(RSPOApplication.getInstance().pointPosition).add(0, RSPOApplication.getInstance().surveyImage);

                // When the list reaches 6 entries, remove the null element of the list
                if (RSPOApplication.getInstance().forestPeatSurveyImagesList
                        .get(RSPOApplication.getInstance().pointPosition).size() == 6) {
                    for (SurveyImage surveyImage : RSPOApplication.getInstance().forestPeatSurveyImagesList
                            .get(RSPOApplication.getInstance().pointPosition)) {
                        if (surveyImage == null) {
                            RSPOApplication.getInstance().forestPeatSurveyImagesList
                                    .get(RSPOApplication.getInstance().pointPosition).remove(null);
                            break;
                        }
                    }
                }

                // Reload list view to get new added image
                RSPOApplication.getInstance().photoPointListViewAdapter.notifyDataSetChanged();

                // Check if add new image allows to proceed to home
                ForestPeatDetailsFragment.checkIfCanProceed();
            }
        }
    }

    /**
     * Open PDF Viewer Activity
     *
     * @param filename
     * @param isGuidance
     */
    public void startPdfDocumentViewerActivity(String filename, boolean isGuidance) {
        // The viewer gets the file name and the guidance flag as extras and slides in with the
        // push_up animation.
        Intent intent = new Intent(BaseActivity.this, PdfDocumentViewerActivity.class);
        intent.putExtra("filename", filename);
        intent.putExtra("isGuidance", isGuidance);
        startActivity(intent);
        overridePendingTransition(R.anim.push_up, R.anim.normal);
    }

    /**
     * Download newly added GeoJSON file
     *
     * @param activity
     * @param newMapList
     */
    public void downloadGeoJsonFile(Context activity, List<Map> newMapList) {
        // The counter sits in a one-element array so the listener's method can increment it. It
        // counts finished transfers across the whole batch.
        final int[] completedCount = {0};
        List<Map> cachedMapList = CacheManagerUtil.getInstance().getMapData(activity);
        // One shared list collects the cached maps plus every map that completes, and it is
        // written to the cache once at the end.
        final List<Map> finalCachedMapList = cachedMapList == null ? new ArrayList<>() : cachedMapList;

        if (newMapList != null && newMapList.size() > 0) {
            for (Map map : newMapList) {
                String geoJsonUrl = map.getMapUrl();

                // Download newly added GeoJSON file
                if (!StringUtil.isNullOrEmpty(geoJsonUrl)) {
                    // Files go into a geoJson folder under the app's external files directory,
                    // named by the file name guessed from the URL.
                    File file = new File(activity.getExternalFilesDir("/") + "/geoJson/"
                            + URLUtil.guessFileName(geoJsonUrl, null, null));
                    // The S3 key is everything after the last ".com/" (5 characters are skipped).
                    // If that text is missing, lastIndexOf returns -1 and the key starts at index
                    // 4.
                    String keyChain = geoJsonUrl.substring(geoJsonUrl.lastIndexOf(".com/") + 5);
                    // Each file gets its own TransferUtility download from AmazonUtil.BUCKET_NAME,
                    // with a listener bound to that one map.
                    TransferObserver transferObserver = new TransferUtility(AmazonUtil.getS3Client(), activity)
                            .download(AmazonUtil.BUCKET_NAME,
                                    keyChain,
                                    file);
                    final List<Map> mapUrlList = newMapList;
                    transferObserver.setTransferListener(new TransferListener() {

                        @Override
                        public void onStateChanged(int id, TransferState state) {
                            // Only COMPLETED adds the map to the cache list and counts it.
                            // Progress states are ignored.
                            if (state == TransferState.COMPLETED) {
                                Log.i("### Download: ", "Completed");

                                // Add downloaded map into cache for comparing later
                                finalCachedMapList.add(map);
                                countFinishedTransfer();
                            }
                        }

                        @Override
                        public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                            Log.i("### Progress", "Current: " + bytesCurrent + ", " + bytesTotal);
                        }

                        @Override
                        public void onError(int id, Exception ex) {
                            // A failed transfer is logged and counted toward the batch, so the
                            // maps that did download are still cached.
                            Log.i("### Failed", "Failed");
                            countFinishedTransfer();
                        }

                        /**
                         * The cache is written once, when every transfer of the batch has
                         * completed or failed. Until then the downloaded maps exist only in the
                         * in-memory list.
                         */
                        private void countFinishedTransfer() {
                            // Both completion and error call this method, so the counter counts
                            // finished transfers, not successes.
                            completedCount[0]++;
                            // The count is compared with newMapList's size. For example, with 3
                            // maps, 2 completions and 1 error, the cache is saved with 2 maps
                            // added.
                            if (completedCount[0] == mapUrlList.size()) {
                                // Save latest map list in cache
                                CacheManagerUtil.getInstance()
                                        .saveMapData(BaseActivity.this, finalCachedMapList.toArray(new Map[finalCachedMapList.size()]));
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Log out user
     */
    public void logout() {
        // All cached data, user included, is cleared before the startup screen opens.
        CacheManagerUtil.getInstance().clearCache(BaseActivity.this);
        Intent activityData = new Intent(BaseActivity.this, StartupActivity.class);
        // CLEAR_TOP removes activities above any existing StartupActivity. The "logout" extra
        // tells that screen it was reached by logging out.
        activityData.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activityData.putExtra("logout", true);
        startActivity(activityData);
        finish();
        overridePendingTransition(R.anim.enter, R.anim.exit);
    }

    /**
     * Handle Refresh Token if any
     *
     * @param refreshToken
     */
    public void handleRefreshToken(String refreshToken) {
        // Loads the cached user, replaces its token with the one taken from the header string, and
        // saves it. A null user throws here.
        if (refreshToken != null) {
            User user = CacheManagerUtil.getInstance().getUserData(BaseActivity.this);
            // StringUtil.getTokenFromAuthorizationString pulls the token out of the raw
            // Authorization header value.
            user.setToken(StringUtil.getTokenFromAuthorizationString(refreshToken));
            CacheManagerUtil.getInstance().saveUserData(BaseActivity.this, user);
        }
    }

    /**
     * Handle failed request
     * - Invalid token
     * - Token expired
     * - User not found
     * - Other error
     */
    public void handleFailedRequest(ResponseMessage responseMessage) {
        // A null message, or one with neither error nor identifier, shows nothing.
        if (responseMessage != null) {
            // Check for error message
            if (!StringUtil.isNullOrEmpty(responseMessage.getError())) {
                // Any of the three token errors, in any case, shows a dialog whose button logs the
                // user out.
                if (responseMessage.getError().equalsIgnoreCase("token_invalid")
                        || responseMessage.getError().equalsIgnoreCase("token_not_provided")
                        || responseMessage.getError().equalsIgnoreCase("token_expired")) {
                    promptDialog(getString(R.string.dialog_title_invalid_token),
                            responseMessage.getError(),
                            null,
                            null,
                            view -> {
                                dismissDialog();
                                logout();
                            },
                            null);
                } else if (responseMessage.getError().equalsIgnoreCase("user_not_found")) {
                    // user_not_found also logs out on confirmation. The raw error code is used as
                    // the dialog text.
                    promptDialog(getString(R.string.dialog_title_user_not_found),
                            responseMessage.getError(),
                            null,
                            null,
                            view -> {
                                dismissDialog();
                                logout();
                            },
                            null);
                } else {
                    // Any other error shows the raw error code under an "ERROR" title, and the
                    // button just closes it.
                    promptDialog("ERROR",
                            responseMessage.getError(),
                            null,
                            null,
                            view -> dismissDialog(),
                            null);
                }
            } else {
                // Without an error code, a message that has an identifier shows its own title and
                // message.
                if (!StringUtil.isNullOrEmpty(responseMessage.getIdentifier())) {
                    promptDialog(responseMessage.getTitle(),
                            responseMessage.getMessage(),
                            null,
                            null,
                            view -> dismissDialog(),
                            null);
                }
            }
        }
    }

    /**
     * Check permissions
     *
     * @param context
     * @param permissions
     */
    public boolean hasPermissions(Context context, String[] permissions) {
        // A null context or array, or an empty array, counts as all granted.
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Request permission
     */
    public void requestCameraPermission() {
        // If any listed permission is missing, the system request is made with the camera request
        // code, and a grant then leads to takePhoto() in onRequestPermissionsResult.
        if (!hasPermissions(BaseActivity.this, permissions)) {
            ActivityCompat.requestPermissions(this, permissions, REQUEST_IMAGE_CAPTURE);
        } else {
            // Prompt enable permission for camera
            AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
            // When all permissions are already granted, a dialog offers to open the app's system
            // settings page.
            builder.setMessage(R.string.msg_grant_permissions_in_settings)
                    .setCancelable(false)
                    .setPositiveButton("Settings", (dialogInterface, i) -> {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", BaseActivity.this.getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    })
                    .setNegativeButton("Cancel", (dialogInterface, i) -> {});
            builder.create().show();
        }
    }

    /**
     * Get list of farmers
     *
     * @param farmerList
     * @param farmerListViewAdapter
     * @param swipeRefreshLayout
     * @param loadingPanel
     * @param noFarmerTxtView
     * @param listView
     * @param seeAllTextView
     * @param seeAllPanel
     * @param isFullList
     */
    public void allFarmersGetRequest(List<Farmer> farmerList,
                                     FarmerListViewAdapter farmerListViewAdapter,
                                     SwipeRefreshLayout swipeRefreshLayout,
                                     LinearLayout loadingPanel,
                                     TextView noFarmerTxtView,
                                     ExpandableHeightListView listView,
                                     TextView seeAllTextView,
                                     LinearLayout seeAllPanel,
                                     boolean isFullList) {
        // The full-list screen skips the loading state and keeps showing its current rows until
        // the response replaces them.
        if (!isFullList) {
            if (loadingPanel != null) {
                // Show loading panel
                loadingPanel.setVisibility(View.VISIBLE);
            }
            if (noFarmerTxtView != null) {
                noFarmerTxtView.setVisibility(View.GONE);
            }
            if (seeAllTextView != null) {
                seeAllTextView.setVisibility(View.GONE);
            }
            if (listView != null) {
                listView.setVisibility(View.GONE);
            }
        }

        // The request is built for this activity; results go to the views passed in.
        okhttp3.Call call = OkHttpListener.getInstance().newCall(OkHttpListener.getAllFarmers(BaseActivity.this));
        call.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure shows the empty state and stops both loading indicators, but
                // leaves the cached list unchanged.
                BaseActivity.this.runOnUiThread(() -> {
                    if (loadingPanel != null) {
                        // Hide loading panel
                        loadingPanel.setVisibility(View.GONE);
                    }
                    if (swipeRefreshLayout != null) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                    if (noFarmerTxtView != null) {
                        // Show no farmer txt view
                        noFarmerTxtView.setVisibility(View.VISIBLE);
                    }
                    if (seeAllTextView != null) {
                        seeAllTextView.setVisibility(View.GONE);
                    }
                    if (listView != null) {
                        listView.setVisibility(View.GONE);
                    }
                });
                Log.i("### Failure", "All Farmers Failed - " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Check and update token if token expired
                String refreshToken = response.headers().get("Authorization");
                // As in the other requests, a refreshed token is saved before the status is
                // checked.
                if (refreshToken != null) {
                    handleRefreshToken(refreshToken);
                }

                // Update UI after receiving response from API
                if (response.isSuccessful()) {
                    // Gson gives null for an empty body, and the merge below then leaves the cache
                    // as it is.
                    final Farmer[] farmers = new Gson().fromJson(response.body().string(), Farmer[].class);
                    BaseActivity.this.runOnUiThread(() -> {
                        // A closing activity skips both the cache merge and the view updates.
                        if (isFinishing()) {
                            return;
                        }
                        // Save farmer data in account
                        CacheManagerUtil.getInstance();
                        // The stored user is read through the static accessor. Its farmer list is
                        // the merge target.
                        User user = CacheManagerUtil.getUserData(BaseActivity.this);
                        List<Farmer> cachedFarmerList = user.getFarmerList();
                        if (farmers != null && farmers.length > 0) {
                            // Server farmers are matched to cached ones by register number,
                            // ignoring case. For example, cached [A,B] and server [B',C] update
                            // B's survey count, field size and rejected count, then append C,
                            // giving [A,B,C].
                            if (cachedFarmerList != null && cachedFarmerList.size() > 0) {
                                // Check if farmer existed then replace info, not add to the list
                                if (farmers.length > 0) {
                                    for (Farmer farmer : farmers) {
                                        // Check if farmer was cached before
                                        if (checkIfFarmerExists(cachedFarmerList, farmer)) {
                                            for (Farmer cachedFarmer : cachedFarmerList) {
                                                if (cachedFarmer.getRegisterNo()
                                                        .equalsIgnoreCase(farmer.getRegisterNo())) {
                                                    cachedFarmer.setAmountOfSurvey(farmer.getAmountOfSurvey());
                                                    cachedFarmer.setTotalSizeOfField(farmer.getTotalSizeOfField());
                                                    cachedFarmer.setNumberOfRejectedSurvey(farmer.getNumberOfRejectedSurvey());
                                                    break;
                                                }
                                            }
                                        } else {
                                            cachedFarmerList.add(farmer);
                                        }
                                    }
                                }
                            } else {
                                // An empty cache just takes the server array as it is.
                                cachedFarmerList = new ArrayList<>(Arrays.asList(farmers));
                            }
                            // Saved only when the server returned farmers, so an empty response
                            // keeps the cache untouched.
                            user.setFarmerList(cachedFarmerList);
                            CacheManagerUtil.getInstance().saveUserData(BaseActivity.this, user);
                        }

                        // Reload list view to get new information
                        farmerList.clear();
                        if (cachedFarmerList != null) {
                            // The home view shows at most the first two cached farmers. For
                            // example, 5 cached gives 2 rows, and the full list shows all 5.
                            farmerList.addAll(isFullList ? cachedFarmerList :
                                    cachedFarmerList.subList(0, cachedFarmerList.size() > 2 ? 2 : cachedFarmerList.size()));
                        }
                        farmerListViewAdapter.notifyDataSetChanged();
                        if (cachedFarmerList != null && cachedFarmerList.size() > 0) {
                            if (noFarmerTxtView != null) {
                                // Hide no farmer txt view
                                noFarmerTxtView.setVisibility(View.GONE);
                            }
                            // The "see all" link appears only when more than two farmers are
                            // cached. The click handler is attached only on the home view.
                            if (cachedFarmerList.size() > 2 && seeAllTextView != null) {
                                seeAllTextView.setVisibility(View.VISIBLE);
                                if (!isFullList) {
                                    // Click to see full list of farmers
                                    if (seeAllPanel != null) {
                                        seeAllPanel.setOnClickListener(view -> {
                                            // Clicks within 2000 ms of the last accepted one are
                                            // ignored. The static timestamp means a click on any
                                            // instance counts.
                                            if (SystemClock.elapsedRealtime() - lastClickTime < 2000L) {
                                                return;
                                            } else {
                                                lastClickTime = SystemClock.elapsedRealtime();
                                            }

                                            // Open Farmer List Fragment
                                            FarmerListFragment fragment = new FarmerListFragment();

                                            Bundle bundle = new Bundle();
                                            // The fragment receives this response's farmer array
                                            // as JSON, not the merged cached list.
                                            bundle.putString("farmer", new Gson().toJson(farmers));
                                            fragment.setArguments(bundle);

                                            // The fragment opens in the panel_home_extension
                                            // container under the "HOME" tag.
                                            FragmentUtil.openNewFragment(BaseActivity.this, fragment, R.anim.enter, R.anim.exit, R.id.panel_home_extension, "HOME");
                                        });
                                    }
                                }
                            } else {
                                // Two or fewer farmers hide the link and remove the click handler
                                // so the panel does nothing.
                                if (seeAllTextView != null) {
                                    seeAllTextView.setVisibility(View.GONE);
                                }
                                if (seeAllPanel != null) {
                                    seeAllPanel.setOnClickListener(null);
                                }
                            }
                            if (listView != null) {
                                listView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // No cached farmers shows the empty message and hides the list and
                            // link.
                            if (noFarmerTxtView != null) {
                                noFarmerTxtView.setVisibility(View.VISIBLE);
                            }
                            if (seeAllTextView != null) {
                                seeAllTextView.setVisibility(View.GONE);
                            }
                            if (seeAllPanel != null) {
                                seeAllPanel.setOnClickListener(null);
                            }
                            if (listView != null) {
                                listView.setVisibility(View.GONE);
                            }
                        }

                        if (loadingPanel != null) {
                            // Hide loading panel
                            loadingPanel.setVisibility(View.GONE);
                        }
                        if (swipeRefreshLayout != null) {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    });
                    Log.i("### Success", "All Farmers Success");
                } else {
                    // A 500 resets the views to the empty state before showing the server error
                    // dialog.
                    if (response.code() == 500) {
                        response.close();
                        BaseActivity.this.runOnUiThread(() -> {
                            if (isFinishing()) {
                                return;
                            }
                            if (loadingPanel != null) {
                                // Hide loading panel
                                loadingPanel.setVisibility(View.GONE);
                            }
                            if (swipeRefreshLayout != null) {
                                swipeRefreshLayout.setRefreshing(false);
                            }
                            if (noFarmerTxtView != null) {
                                // Show no farmer txt view
                                noFarmerTxtView.setVisibility(View.VISIBLE);
                            }
                            if (seeAllTextView != null) {
                                seeAllTextView.setVisibility(View.GONE);
                            }
                            if (listView != null) {
                                listView.setVisibility(View.GONE);
                            }
                            promptDialog(getString(R.string.dialog_title_internal_server_error),
                                    getString(R.string.dialog_desc_internal_server_error),
                                    null,
                                    null,
                                    view -> dismissDialog(),
                                    null);
                        });
                    } else {
                        // Other error statuses reset the views the same way, then hand the parsed
                        // message to handleFailedRequest.
                        final ResponseMessage message = AppUtil.parseResponseMessage(response);
                        BaseActivity.this.runOnUiThread(() -> {
                            if (isFinishing()) {
                                return;
                            }
                            if (loadingPanel != null) {
                                // Hide loading panel
                                loadingPanel.setVisibility(View.GONE);
                            }
                            if (swipeRefreshLayout != null) {
                                swipeRefreshLayout.setRefreshing(false);
                            }
                            if (noFarmerTxtView != null) {
                                // Show no farmer txt view
                                noFarmerTxtView.setVisibility(View.VISIBLE);
                            }
                            if (seeAllTextView != null) {
                                seeAllTextView.setVisibility(View.GONE);
                            }
                            if (listView != null) {
                                listView.setVisibility(View.GONE);
                            }
                            handleFailedRequest(message);
                        });
                    }
                }
            }
        });
    }

    /**
     * Check if farmer exists in the list
     *
     * @param farmerList
     * @param farmer
     */
    public boolean checkIfFarmerExists(List<Farmer> farmerList, Farmer farmer) {
        // Matches by register number, ignoring case. An empty or null list gives false.
        if (farmerList != null && farmerList.size() > 0) {
            for (Farmer cachedFarmer : farmerList) {
                if (cachedFarmer.getRegisterNo().equalsIgnoreCase(farmer.getRegisterNo())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Remove a farmer from the cached farmer list
     *
     * @param farmer
     */
    public void deleteCachedFarmer(Farmer farmer) {
        // Show loading panel
        showNonCancelableProgressDialog();

        // Works only on the cache, with no network call. The progress dialog it shows replaces any
        // open one and is closed before returning.
        CacheManagerUtil.getInstance();
        User user = CacheManagerUtil.getUserData(BaseActivity.this);
        List<Farmer> cachedFarmerList = user.getFarmerList();

        // Check if cached farmer list exists, then update farmer list with trimmed data
        if (cachedFarmerList != null && cachedFarmerList.size() > 0) {
            for (int i = 0; i < cachedFarmerList.size(); i++) {
                if (cachedFarmerList.get(i).getRegisterNo().equalsIgnoreCase(farmer.getRegisterNo())) {
                    // Only the first farmer with a matching register number is removed. The loop
                    // stops there, so removing inside the index loop is safe.
                    cachedFarmerList.remove(cachedFarmerList.get(i));
                    break;
                }
            }
        }

        // Written back even when nothing matched, so the saved user is unchanged apart from a
        // possible removal.
        user.setFarmerList(cachedFarmerList);
        CacheManagerUtil.getInstance().saveUserData(BaseActivity.this, user);

        dismissProgressDialog();
    }

    /**
     * Delete a farmer
     *
     * @param farmer
     * @param farmerList
     * @param farmerListViewAdapter
     * @param noFarmerTxtView
     * @param seeAllTextView
     * @param isDeleteInFullList
     */
    public void deleteFarmerGetRequest(Farmer farmer,
                                       List<Farmer> farmerList,
                                       FarmerListViewAdapter farmerListViewAdapter,
                                       TextView noFarmerTxtView,
                                       TextView seeAllTextView,
                                       boolean isDeleteInFullList) {
        // Show loading panel
        showNonCancelableProgressDialog();

        // The progress dialog stays up until the response handler closes it.
        okhttp3.Call call = OkHttpListener.getInstance().newCall(OkHttpListener.deleteFarmer(BaseActivity.this, farmer));
        call.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure only closes the dialog; the lists and cache stay unchanged.
                BaseActivity.this.runOnUiThread(BaseActivity.this::dismissProgressDialog);
                Log.i("### Failure", "Delete Farmer Failed - " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Check and update token if token expired
                String refreshToken = response.headers().get("Authorization");
                if (refreshToken != null) {
                    handleRefreshToken(refreshToken);
                }

                // Update UI after receiving response from API
                if (response.isSuccessful()) {
                    // On a successful status the body is parsed as a message, and the farmer is
                    // removed only if that parse gives a non-null result.
                    final ResponseMessage message = AppUtil.parseResponseMessage(response);
                    BaseActivity.this.runOnUiThread(() -> {
                        if (isFinishing()) {
                            return;
                        }
                        // When deleting from the full list, Home's list is told to drop the farmer
                        // too.
                        if (message != null) {
                            if (isDeleteInFullList) {
                                // Update Farmer list in Home
                                HomeActivity.updateFarmerList(farmer);
                            }
                            // The farmer is removed from the list on screen first, then from the
                            // cache by register number.
                            farmerList.remove(farmer);

                            // Save farmer data in account: removed from the whole cached list,
                            // since Home's list holds at most two farmers
                            deleteCachedFarmer(farmer);

                            // Reload list view to get new information
                            farmerListViewAdapter.notifyDataSetChanged();

                            // Once the list on screen is empty, the empty message appears and the
                            // "see all" link is hidden.
                            if (farmerList.size() == 0) {
                                if (noFarmerTxtView != null) {
                                    noFarmerTxtView.setVisibility(View.VISIBLE);
                                }
                                if (seeAllTextView != null) {
                                    seeAllTextView.setVisibility(View.GONE);
                                }
                            }
                        }
                        dismissProgressDialog();
                    });
                    Log.i("### Success", "Delete Farmer Success");
                } else {
                    if (response.code() == 500) {
                        response.close();
                        BaseActivity.this.runOnUiThread(() -> {
                            if (isFinishing()) {
                                return;
                            }
                            dismissProgressDialog();
                            promptDialog(getString(R.string.dialog_title_internal_server_error),
                                    getString(R.string.dialog_desc_internal_server_error),
                                    null,
                                    null,
                                    view -> dismissDialog(),
                                    null);
                        });
                    } else {
                        final ResponseMessage message = AppUtil.parseResponseMessage(response);
                        BaseActivity.this.runOnUiThread(() -> {
                            if (isFinishing()) {
                                return;
                            }
                            dismissProgressDialog();
                            handleFailedRequest(message);
                        });
                    }
                }
            }
        });
    }

    /**
     * Entry point for subclasses. enableLocation runs once permission exists, either at once or
     * after the system dialog grants it.
     */
    public void locationTracking() {
        Log.i(TAG, "locationTracking: ");
        requestLocationPermission(this::enableLocation);
    }

    /**
     * May return null until the first poll after enableLocation has read a location.
     */
    public Point getCurrentLocation() {
        return currentLocation;
    }

    /**
     * Permission is checked again because this runs later, from a posted runnable. With no
     * permission at all, the settings dialog appears and polling does not start.
     */
    private void enableLocation() {
        boolean hasFine = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        boolean hasCoarse = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        if (!hasFine && !hasCoarse) {
            showLocationPermissionSettingsDialog();
            return;
        }
        // Start listening/updating SDK callback
        if (callback != null) {
            // The callback is told to start delivering locations, which the runnable then reads.
            callback.startLocationUpdates(true);
        }

        // Start polling the latest location from the callback
        locationUpdateHandler.removeCallbacks(locationUpdateRunnable);
        // Removing before posting keeps a single polling chain, even when enableLocation runs more
        // than once.
        locationUpdateHandler.post(locationUpdateRunnable);
    }

    /**
     * Requests location permissions if not granted, or executes a Runnable if permissions are granted.
     *
     * @param onPermissionGranted Runnable to execute when permissions are granted
     */
    public void requestLocationPermission(Runnable onPermissionGranted) {
        // Check if permissions are already granted
        boolean hasFineLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        boolean hasCoarseLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        // The runnable is stored before the branch, so a later permission result can still run it
        // after the system dialog.
        this.permissionGrantedRunnable = onPermissionGranted;

        // Either fine or coarse is enough to skip the request.
        if (!hasFineLocation && !hasCoarseLocation) {
            // Permissions not granted, request them if not already shown
            if (!locationPermissionRequestShown) {
                // Mark request as shown to prevent repeats
                locationPermissionRequestShown = true;
                // Request permissions for both fine and coarse location
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION
                        },
                        LOCATION_PERMISSION_REQUEST_CODE);
            } else {
                // Once the system request has been shown in this process, later attempts open the
                // settings dialog instead.
                showLocationPermissionSettingsDialog();
            }
        } else {
            // Permissions already granted, execute the Runnable
            new Handler(Looper.getMainLooper()).post(onPermissionGranted);
        }
    }

    /**
     * Whether at least one location permission has been granted.
     */
    protected boolean hasAnyLocationPermission() {
        // Same check as in requestLocationPermission, exposed so subclasses can test it without
        // starting a request.
        boolean hasFineLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        boolean hasCoarseLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        return hasFineLocation || hasCoarseLocation;
    }

    /**
     * Whether the location permission request UI has already been shown once.
     */
    protected boolean hasRequestedLocationPermission() {
        // Reads the process-wide static flag, so it reflects requests made by any activity.
        return locationPermissionRequestShown;
    }

    /**
     * Stops location updates when the activity is not visible.
     */
    @Override
    protected void onStop() {
        // Updates and polling stop whenever the activity leaves the screen. A subclass must call
        // locationTracking again to restart them.
        super.onStop();
        if (callback != null) {
            callback.stopLocationUpdates();
        }
        locationUpdateHandler.removeCallbacks(locationUpdateRunnable);
    }

    /**
     * Clears pending callbacks and dialogs when the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        // Drops the stored runnable and both dialogs so nothing runs or shows on a destroyed
        // activity.
        super.onDestroy();
        permissionGrantedRunnable = null;
        locationUpdateHandler.removeCallbacks(locationUpdateRunnable);
        dismissDialog();
        dismissProgressDialog();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The language is applied before the activity builds its resources, so every screen's
        // strings use the cached language code.
        super.attachBaseContext(updateBaseContextLocale(newBase));
    }

    private Context updateBaseContextLocale(Context context) {
        // The language code cached through CacheManagerUtil decides the locale.
        String languageCode = CacheManagerUtil.getInstance().getLanguageCode(context);
        Locale locale = new Locale(languageCode);
        // Locale.setDefault changes the default for the whole process, not just this activity.
        Locale.setDefault(locale);
        // Also in place: the resources handed on may be shared with an earlier activity whose
        // language setupLanguage changed in place.
        return updateResourcesLocaleLegacy(updateResourcesLocale(context, locale), locale);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private Context updateResourcesLocale(Context context, Locale locale) {
        // The changed configuration goes to createConfigurationContext, which returns a new
        // context with that locale.
        Configuration configuration = context.getResources().getConfiguration();
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }

    @SuppressWarnings("deprecation")
    private Context updateResourcesLocaleLegacy(Context context, Locale locale) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        // The older in-place API writes the locale straight into the Resources object, so
        // everything sharing those resources sees the change.
        configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return context;
    }

    /**
     * Change language
     *
     * @param context
     */
    public void setupLanguage(Context context) {
        // While LanguageFragment is active, questions are fetched again without a token or prompt.
        // That starts the 5.2, 7.3 and Home chain, whose responses arrive after the locale below
        // is set.
        if (LanguageFragment.isActive) {
            survey52QuestionGetRequest(context, false, null);
        }

        // Updating language setting
        String languageCode = CacheManagerUtil.getInstance().getLanguageCode(context);
        // Same locale steps as attachBaseContext, except that no new context is created.
        Locale locale = new Locale(languageCode);
        Locale.setDefault(locale);
        // In place, so the running activity's own resources (and the pages it rebuilds) switch.
        updateResourcesLocaleLegacy(context, locale);
    }

    // region Analytics
    public void trackAnalyticsEvent(String eventName, String eventValue) {
        // Returns without logging when the application has no analytics instance.
        FirebaseAnalytics firebaseAnalytics = ((RSPOApplication) getApplicationContext()).getFirebaseAnalytics();
        if (firebaseAnalytics == null) {
            return;
        }

        Bundle bundle = new Bundle();
        // The raw name and value go in as parameters, so the original text is kept even though the
        // event name is cleaned.
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, eventName);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, eventValue);
        firebaseAnalytics.logEvent(sanitizeFirebaseEventName(eventName), bundle);
    }

    private String sanitizeFirebaseEventName(String eventName) {
        // Null maps to the fallback event name.
        if (eventName == null) {
            return FIREBASE_EVENT_FALLBACK;
        }

        StringBuilder builder = new StringBuilder();
        boolean lastUnderscore = false;
        // Letters and digits are kept, and each run of other characters becomes one underscore.
        // For example, "Open Survey 5.2" becomes "Open_Survey_5_2". Building stops at 40
        // characters.
        for (int i = 0; i < eventName.length() && builder.length() < MAX_FIREBASE_EVENT_NAME_LENGTH; i++) {
            char ch = eventName.charAt(i);
            if (Character.isLetterOrDigit(ch)) {
                builder.append(ch);
                lastUnderscore = false;
            } else if (!lastUnderscore) {
                builder.append('_');
                lastUnderscore = true;
            }
        }

        // Leading and trailing underscores are dropped. A name made only of symbols ends up empty
        // and gets the fallback.
        String cleaned = trimUnderscores(builder.toString());
        if (cleaned.isEmpty()) {
            cleaned = FIREBASE_EVENT_FALLBACK;
        }

        // A name starting with a digit gets "a_" in front. For example, "3d view" becomes
        // "a_3d_view".
        if (!Character.isLetter(cleaned.charAt(0))) {
            cleaned = FIREBASE_EVENT_PREFIX_SAFE + cleaned;
        }

        // The prefix check is case-sensitive. For example, "firebase_open" becomes
        // "app_firebase_open", but "Firebase_open" is left as it is.
        if (cleaned.startsWith("firebase_") || cleaned.startsWith("google_") || cleaned.startsWith("ga_")) {
            cleaned = FIREBASE_EVENT_PREFIX_APP + cleaned;
        }
        // Prefixes can push a 40-character name to 44, so it is cut back to the cap here.
        if (cleaned.length() > MAX_FIREBASE_EVENT_NAME_LENGTH) {
            return cleaned.substring(0, MAX_FIREBASE_EVENT_NAME_LENGTH);
        }
        return cleaned;
    }

    private String trimUnderscores(String value) {
        // Moves two indexes inward past underscores. For example, "__a_b__" gives "a_b" and "___"
        // gives "".
        int start = 0;
        int end = value.length();
        while (start < end && value.charAt(start) == '_') {
            start++;
        }
        while (end > start && value.charAt(end - 1) == '_') {
            end--;
        }
        return value.substring(start, end);
    }
    // endregion

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty result array, as when the request is cancelled, is ignored.
        if (grantResults.length > 0) {
            if (requestCode == REQUEST_IMAGE_CAPTURE) {
                // Only the first result is checked. On API 29 and above the array's first entry is
                // the camera permission.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    takePhoto();
                }
            } else if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) {
                // Check if any requested permission was granted
                Log.i(TAG, "onRequestPermissionsResult: ");
                boolean anyGranted = false;
                // Any single grant is enough. The stored runnable is posted once and the loop
                // stops.
                for (int result : grantResults) {
                    if (result == PackageManager.PERMISSION_GRANTED) {
                        anyGranted = true;
                        // Permission was granted, run stored Runnable
                        if (permissionGrantedRunnable != null) {
                            new Handler(Looper.getMainLooper()).post(permissionGrantedRunnable);
                        }
                        break;
                    }
                }
                if (!anyGranted) {
                    // Prompt user to enable permission for location in settings
                    showLocationPermissionSettingsDialog();
                }
            }
        }
    }

    /**
     * The dialog's button opens this app's system settings page and closes the dialog.
     */
    private void showLocationPermissionSettingsDialog() {
        promptDialog(getString(R.string.permission_title),
                getString(R.string.permission_description), null, null,
                view -> {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                    dismissDialog();
                }, null);
    }

    /**
     * Take photo
     */
    public void takePhoto(String filenamePrefix) {
        // Each step must succeed in turn: a camera feature, a created file and a camera app. Each
        // failure shows a toast or gives up silently.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Ensure that the device has a camera
        if (getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {

            // Create the File where the photo should go
            File photoFile = null;
            try {
                // A file creation error is swallowed, leaving photoFile null, so no camera is
                // launched.
                photoFile = createImageFile(filenamePrefix);
            } catch (IOException ignored) {
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The camera writes through a FileProvider URI for the new file, using the given
                // authority.
                Uri photoUri = FileProvider.getUriForFile(Objects.requireNonNull(getApplicationContext()),
                        "com.rspo.hcv.provider", photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                // Without an app that can take the capture intent, a toast appears and the case is
                // passed to SentryUtils.capture.
                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                    // Start the image capture intent to take photo
                    if (SingletonUtil.getInstance().isAreaDetails) {
                        // In area details the marked position is recorded as the photo point
                        // position; otherwise it is recorded as the plain selected position.
                        SingletonUtil.getInstance().setSelectedPhotoPointPosition(SingletonUtil.getInstance().positionMarkForTakingPhoto);
                        // Both branches launch with REQUEST_IMAGE_CAPTURE, which onActivityResult
                        // handles, and differ only in which position the singleton records.
                        startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                    } else {
                        SingletonUtil.getInstance().setSelectedPosition(SingletonUtil.getInstance().positionMarkForTakingPhoto);
                        startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                    }
                } else {
                    Toast.makeText(this, "No camera app available", Toast.LENGTH_SHORT).show();
                    SentryUtils.capture(new Exception("No camera app available"));
                }
            }
        } else {
            // Devices without any camera get a toast, and the case is passed to
            // SentryUtils.capture.
            Toast.makeText(this, "No camera on this device", Toast.LENGTH_SHORT).show();
            SentryUtils.capture(new Exception("No camera on this device"));
        }
    }

    /**
     * Take photo into the new survey image path
     */
    public void takePhoto() {
        // Called after the camera permission is granted. No toast is shown when there is no camera
        // or the file cannot be created.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Ensure that the device has a camera
        if (getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {

            // Create the File where the photo should go
            File photoFile = null;
            try {
                // A null prefix makes createImageFile use, and then replace, the new survey image
                // path in SingletonUtil.
                photoFile = createImageFile(null);
            } catch (IOException ignored) {
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                Uri photoUri = FileProvider.getUriForFile(Objects.requireNonNull(getApplicationContext()),
                        "com.rspo.hcv.provider", photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                // Records the marked position the same way takePhoto(String) does before
                // launching.
                if (SingletonUtil.getInstance().isAreaDetails) {
                    SingletonUtil.getInstance().setSelectedPhotoPointPosition(SingletonUtil.getInstance().positionMarkForTakingPhoto);
                    startActivityForResult(takePictureIntent, 101);
                } else {
                    SingletonUtil.getInstance().setSelectedPosition(SingletonUtil.getInstance().positionMarkForTakingPhoto);
                    startActivityForResult(takePictureIntent, 101);
                }
            }
        }
    }

    /**
     * Create file for Camera to save the image
     *
     * @param filenamePrefix
     */
    private File createImageFile(String filenamePrefix) throws IOException {
        // Files go in the app's external Pictures directory.
        Log.i(TAG, "createImageFile: ");
        // Create an image file name
        String imageFileName = filenamePrefix == null ? SingletonUtil.getInstance().getNewSurveyImagePath() : filenamePrefix;
        String imgAlbumTitle = Environment.DIRECTORY_PICTURES;
        File storageDir = getExternalFilesDir(imgAlbumTitle);
        // createTempFile inserts a generated number between the prefix and ".jpg", so every call
        // makes a new file. It throws if the prefix is shorter than three characters.
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Without a prefix the path goes to SingletonUtil. With a prefix it goes to
        // RSPOApplication's survey image, which onActivityResult later reads.
        if (filenamePrefix == null) {
            // Keep the new image path for the survey
            SingletonUtil.getInstance().setNewSurveyImagePath(image.getAbsolutePath());
        } else {
            // Add created image to Survey image
            RSPOApplication.getInstance().surveyImage.setImageFilePath(image.getAbsolutePath());
        }
        return image;
    }

    @Override
    public void onBackPressed() {
        // The custom slide transition is set after the default back handling finishes the
        // activity.
        super.onBackPressed();
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }
}
