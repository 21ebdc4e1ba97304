/*
 * Lets the user mark a forest or peat area on a map and attach photo points of up to five photos
 * each, then returns the updated survey answer to the caller. The caller gets an intent from
 * startActivity, and onCreate unpacks the JSON answer and splits its images into photo points.
 * setupData parses the stored "lat-lng" string into map points, draws the area and builds the
 * photo list adapter. Results from the location picker, camera and image editor come back through
 * onActivityResult, which updates state and then calls checkIfCanProceed to enable or disable
 * Save. Status, the selected photo point index and the new image path are shared through
 * SingletonUtil.
 */
package com.braravia.rspohcv.views.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.braravia.rspohcv.R;
import com.braravia.rspohcv.helpers.displayutil.MapboxUtil;
import com.braravia.rspohcv.helpers.util.CacheManagerUtil;
import com.braravia.rspohcv.helpers.util.ImageConversionUtil;
import com.braravia.rspohcv.helpers.util.MapTileLayerUtil;
import com.braravia.rspohcv.helpers.util.SingletonUtil;
import com.braravia.rspohcv.helpers.util.StringUtil;
import com.braravia.rspohcv.helpers.widget.ExpandableHeightListView;
import com.braravia.rspohcv.viewmodels.model.SurveyAnswer;
import com.braravia.rspohcv.viewmodels.model.SurveyImage;
import com.braravia.rspohcv.viewmodels.model.SurveyLocation;
import com.braravia.rspohcv.viewmodels.service.NetworkReceiver;
import com.braravia.rspohcv.views.adapter.PhotoPointListViewAdapter;
import com.balysv.materialripple.MaterialRippleLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mapbox.geojson.Point;
import com.mapbox.maps.MapView;
import com.mapbox.maps.plugin.annotation.generated.PolygonAnnotationManager;
import com.mapbox.maps.plugin.gestures.GesturesPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ForestPeatAreaDetailsActivity extends BaseActivity implements NetworkReceiver.InternetChange {

    /**
     * Intent extra keys read in onCreate; the survey answer travels as a Gson JSON string, not as
     * a parcelable.
     */
    private static final String EXTRA_POSITION = "EXTRA_POSITION";
    private static final String EXTRA_TYPE = "EXTRA_TYPE";
    private static final String EXTRA_STATUS = "EXTRA_STATUS";
    private static final String EXTRA_SURVEY_ANSWER = "EXTRA_SURVEY_ANSWER";

    /**
     * Request codes matched in onActivityResult; only REQUEST_UPDATE_MAP is started from this
     * class.
     */
    public static final int REQUEST_UPDATE_MAP = 100;
    public static final int REQUEST_IMAGE_UPDATE = 102;
    public static final int REQUEST_IMAGE_CAPTURE = 101;


    private MaterialRippleLayout materialRippleLayout;
    private LinearLayout locationMarkingPanel;
    private TextView locationMarkingInstructionTextView;
    private Button saveButton;
    private Button satelliteButton;

    /**
     * True for a peat area, false for a forest area; it picks the title, instruction text,
     * analytics actions and guidance PDF.
     */
    private boolean mIsPeat;

    /**
     * Zero-based index of the area; it is shown plus one in the toolbar title and sent back with
     * the result.
     */
    private int mPosition;
    private int mCurrentStatus;
    private String toolbarTitle;

    /**
     * Elapsed-realtime time of the last accepted Save tap, used to ignore repeat taps.
     */
    private long lastClickTime;

    private SurveyAnswer mSurveyAnswer;
    private TextView addPhotoPointTextView;

    private ExpandableHeightListView photoPointListView;
    private PhotoPointListViewAdapter photoPointListViewAdapter;

    /**
     * One inner list per photo point, each holding images plus at most one null placeholder that
     * the adapter shows as an empty slot; for example, two photos give [img, img, null], and five
     * photos give five images and no null.
     */
    private List<List<SurveyImage>> surveyImagesList = new ArrayList<>();

    private MapView mapView;
    private RelativeLayout mapViewPanel;
    /**
     * Tracks which map style is loaded so the satellite button knows which style to switch to
     * next.
     */
    private boolean isStreetMap = true;
    private List<SurveyLocation> surveyLocationList;
    /**
     * Passed back into drawPolygon on each redraw so the same polygon annotation manager is
     * reused.
     */
    private PolygonAnnotationManager polygon;

    @Override
    public void networkChange(boolean isNetworkConnected) {
        if (isNetworkConnected) {
            satelliteButton.setEnabled(true);
            satelliteButton.setAlpha(1f);
        } else {
            satelliteButton.setEnabled(false);
            satelliteButton.setAlpha(0.5f);
        }
    }

    /**
     * Only builds the intent and does not start it; the caller must start it for a result, and the
     * answer is serialized with Gson.
     */
    public static Intent startActivity(Context context, SurveyAnswer surveyAnswer, boolean isPeat, int status, int position) {
        Intent intent = new Intent(context, ForestPeatAreaDetailsActivity.class);
        intent.putExtra(EXTRA_TYPE, isPeat);
        intent.putExtra(EXTRA_STATUS, status);
        intent.putExtra(EXTRA_POSITION, position);
        intent.putExtra(EXTRA_SURVEY_ANSWER, new Gson().toJson(surveyAnswer));
        return intent;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registers for network changes while visible; the matching removal happens in onDestroy.
        NetworkReceiver.setListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Feeds getCurrentLocation, which geo-tags the photos taken here.
        locationTracking();
    }

    @Override
    protected void onDestroy() {
        NetworkReceiver.removeListener(this);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("surveyImagesList", new Gson().toJson(surveyImagesList));
        outState.putString("mSurveyAnswer", new Gson().toJson(mSurveyAnswer));
        outState.putInt("mPosition", mPosition);
        outState.putString("toolbarTitle", toolbarTitle);
        outState.putBoolean("mIsPeat", mIsPeat);
        outState.putString("SingletonUtil", new Gson().toJson(SingletonUtil.getInstance()));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mSurveyAnswer = new Gson().fromJson(savedInstanceState.getString("mSurveyAnswer"), SurveyAnswer.class);
        surveyImagesList = new Gson().fromJson(savedInstanceState.getString("surveyImagesList"), new TypeToken<List<List<SurveyImage>>>() {
        }.getType());
        mPosition = savedInstanceState.getInt("mPosition");
        toolbarTitle = savedInstanceState.getString("toolbarTitle");
        mIsPeat = savedInstanceState.getBoolean("mIsPeat");
        // The instruction text is set here too, because onCreate returns early when there is saved
        // state.
        locationMarkingInstructionTextView.setText(String.format(Locale.US, getString(R.string.instruction_mark_location), getString(mIsPeat ? R.string.instruction_mark_location_peat : R.string.instruction_mark_location_forest)));
        // The saved singleton is only applied when the live one has lost its farmer, so a
        // still-populated singleton is kept as is.
        if (SingletonUtil.getInstance().getFarmer() == null) {
            SingletonUtil singletonUtil = new Gson().fromJson(savedInstanceState.getString("SingletonUtil"), SingletonUtil.class);
            SingletonUtil.getInstance().setSingletonUtil(singletonUtil);
        }
        // setupData reads toolbarTitle and the restored lists, so those fields must be set before
        // this call.
        setupData(mSurveyAnswer);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The picker returns a new area answer string; the cached final HCV probability is cleared
        // because the area changed.
        if (requestCode == REQUEST_UPDATE_MAP && resultCode == Activity.RESULT_OK) {
            updateQuestionMapAnswer(intent.getStringExtra("surveyAnswer"));
            SingletonUtil.getInstance().setFinalHcvProb(null);
            checkIfCanProceed();

        } else if (requestCode == REQUEST_IMAGE_UPDATE && resultCode == Activity.RESULT_OK) {
            // The editor's list replaces the selected photo point's list; if it has no null and
            // fewer than five entries, a null slot is appended, so [a, b, c] becomes [a, b, c,
            // null].
            SurveyImage[] surveyImages = new Gson().fromJson(intent.getStringExtra("surveyImageList"), SurveyImage[].class);
            List<SurveyImage> surveyImageList = new ArrayList<>(Arrays.asList(surveyImages));
            surveyImagesList.set(SingletonUtil.getInstance().getSelectedPhotoPointPosition(), surveyImageList);
            if (!surveyImagesList.get(SingletonUtil.getInstance().getSelectedPhotoPointPosition()).contains(null) && surveyImagesList.get(SingletonUtil.getInstance().getSelectedPhotoPointPosition()).size() < 5) {
                surveyImagesList.get(SingletonUtil.getInstance().getSelectedPhotoPointPosition()).add(surveyImagesList.get(SingletonUtil.getInstance().getSelectedPhotoPointPosition()).size(), null);
            }
            photoPointListViewAdapter.notifyDataSetChanged();
            checkIfCanProceed();

        } else if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            // The camera wrote its photo to the singleton's new image path; it is decoded, rotated
            // upright, shrunk, recompressed and written back over the same file.
            Bitmap myBitmap = BitmapFactory.decodeFile(SingletonUtil.getInstance().getNewSurveyImagePath());

            // EXIF orientation is mapped to degrees; any failure while reading it leaves 0, so the
            // photo is kept unrotated.
            int rotationAngle = 0;
            try {
                ExifInterface ei = new ExifInterface(SingletonUtil.getInstance().getNewSurveyImagePath());
                int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotationAngle = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotationAngle = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotationAngle = 270;
                        break;
                    default:
                        rotationAngle = 0;
                        break;
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            if (rotationAngle != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(rotationAngle);
                // The matrix rotation makes a rotated copy; for 90 or 270 degrees the copy's width
                // and height are swapped.
                myBitmap = Bitmap.createBitmap(myBitmap, 0, 0, myBitmap.getWidth(), myBitmap.getHeight(), matrix, true);
            }

            // The upright bitmap goes through ImageConversionUtil.scaleDown with 1500, then is
            // JPEG-encoded at quality 70 into memory before the file is overwritten.
            Bitmap bitmap = ImageConversionUtil.scaleDown(myBitmap, 1500, false);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, byteArrayOutputStream);

            File file = new File(SingletonUtil.getInstance().getNewSurveyImagePath());

            try {
                // createNewFile does nothing if the file exists; the stream then replaces its
                // contents with the compressed bytes.
                file.createNewFile();
                try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                    fileOutputStream.write(byteArrayOutputStream.toByteArray());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The image is tagged with the last location from locationTracking, which may be null,
            // and added to the photo point chosen before the camera opened.
            updateQuestionPhotoAnswer(SingletonUtil.getInstance().getSelectedPhotoPointPosition(), file.getAbsolutePath(), getCurrentLocation());

            checkIfCanProceed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forest_peat_item_details);

        initializeComponents();

        // saved state is restored in onRestoreInstanceState
        if (savedInstanceState != null) {
            return;
        }

        Intent i = getIntent();
        // Missing extras default to a forest area, position 0 and status 0.
        mIsPeat = i.getBooleanExtra(EXTRA_TYPE, false);
        mPosition = getIntent().getIntExtra(EXTRA_POSITION, 0);
        mCurrentStatus = getIntent().getIntExtra(EXTRA_STATUS, 0);
        mSurveyAnswer = new Gson().fromJson(getIntent().getStringExtra(EXTRA_SURVEY_ANSWER), SurveyAnswer.class);

        // The title takes a one-based number, so mPosition 2 is shown as 3.
        toolbarTitle = String.format(Locale.US, getString(mIsPeat ? R.string.area_peat : R.string.area_forest), (mPosition + 1));
        locationMarkingInstructionTextView.setText(String.format(Locale.US, getString(R.string.instruction_mark_location), getString(mIsPeat ? R.string.instruction_mark_location_peat : R.string.instruction_mark_location_forest)));

        // If the answer, its area string or its image list is missing, it starts fresh with one
        // photo point holding a single empty slot.
        if (mSurveyAnswer == null || mSurveyAnswer.getAnswer() == null || mSurveyAnswer.getAnswerImage() == null) {
            mSurveyAnswer = new SurveyAnswer();
            surveyLocationList = new ArrayList<>();
            surveyImagesList = new ArrayList<>();
            surveyImagesList.add(new ArrayList<>());
            surveyImagesList.get(surveyImagesList.size() - 1).add(null);
        } else {
            // split the stored images into photo points of up to 5 images each
            int startIndex = 0;
            // The index and startIndex advance together by five; for example, 12 stored images
            // give sublists [0,5), [5,10) and [10,12), and these sublists are views backed by the
            // answer's image list.
            for (int index = 0; index < mSurveyAnswer.getAnswerImage().size(); index += 5, startIndex = startIndex + 5) {
                surveyImagesList.add(mSurveyAnswer.getAnswerImage().subList(startIndex, Math.min(startIndex + 5, mSurveyAnswer.getAnswerImage().size())));
            }
        }

        setupData(mSurveyAnswer);
    }

    private void initializeComponents() {
        materialRippleLayout = findViewById(R.id.materialRippleLayout);
        saveButton = findViewById(R.id.button_save);
        satelliteButton = findViewById(R.id.button_satellite);

        locationMarkingPanel = findViewById(R.id.panel_location_marking);
        locationMarkingInstructionTextView = findViewById(R.id.textView_location_plotting_instruction);

        mapViewPanel = findViewById(R.id.panel_map_view);
        mapView = findViewById(R.id.mapView);

        // Until an area is marked only the marking panel shows; setupData swaps in the map once
        // points exist.
        locationMarkingPanel.setVisibility(View.VISIBLE);
        mapViewPanel.setVisibility(View.GONE);

        locationMarkingPanel.setOnClickListener(view -> {
            Log.d("RSPO-debug", "You have clicked to mark location in ForestPeatAreaDetailsActivity");
            if(mIsPeat) {
                trackAnalyticsEvent(getString(R.string.analytic_category_start_73_survey), getString(R.string.analytic_action_mark_peat_area));
            } else {
                trackAnalyticsEvent(getString(R.string.analytic_category_start_73_survey), getString(R.string.analytic_action_mark_forest_area));
            }
            // A first marking always opens the picker in STATUS_NEW with no points; its answer
            // comes back under REQUEST_UPDATE_MAP.
            startActivityForResult(NewSelectLocationActivity.newActivity(this, mPosition, NewSelectLocationActivity.STATUS_NEW, null), REQUEST_UPDATE_MAP);
            overridePendingTransition(R.anim.push_up, R.anim.normal);
        });

        ((TextView) findViewById(R.id.textView_instruction_take_photo)).setText(getString(R.string.instruction_take_photo));
        ImageView tooltipImageView = findViewById(R.id.imageView_tooltip);
        tooltipImageView.setOnClickListener(view -> {
            // The guidance PDF depends on peat or forest and on the cached language code; a
            // language not listed leaves pdfFile null for the viewer call.
            String pdfFile = null;
            String languageCode = CacheManagerUtil.getInstance().getLanguageCode(this);
            if (mIsPeat) {
                if (languageCode.equalsIgnoreCase("en")) {
                    pdfFile = "Q11_guidance.pdf";
                } else if (languageCode.equalsIgnoreCase("es")) {
                    pdfFile = "Q11_guidance ES.pdf";
                } else if (languageCode.equalsIgnoreCase("in")) {
                    pdfFile = "Q11_guidance_IDN_10062017.pdf";
                } else if (languageCode.equalsIgnoreCase("th")) {
                    pdfFile = "Q11_guidance_TH.pdf";
                } else if (languageCode.equalsIgnoreCase("fr")) {
                    pdfFile = "Q11_guidance FR.pdf";
                }
            } else {
                if (languageCode.equalsIgnoreCase("en")) {
                    pdfFile = "Q10a_guidance.pdf";
                } else if (languageCode.equalsIgnoreCase("es")) {
                    pdfFile = "Q10a_guidance ES.pdf";
                } else if (languageCode.equalsIgnoreCase("in")) {
                    pdfFile = "Q10a_guidance_IDN_10062017.pdf";
                } else if (languageCode.equalsIgnoreCase("th")) {
                    pdfFile = "Q10a_guidance_TH.pdf";
                } else if (languageCode.equalsIgnoreCase("fr")) {
                    pdfFile = "Q10a_guidance FR.pdf";
                }
            }
            startPdfDocumentViewerActivity(pdfFile, true);
        });

        photoPointListView = findViewById(R.id.listView_photo_point);
        photoPointListView.setExpanded(true);

        addPhotoPointTextView = findViewById(R.id.textView_add_photo_point);
        addPhotoPointTextView.setVisibility(View.VISIBLE);
        addPhotoPointTextView.setOnClickListener(view -> {
            if(mIsPeat) {
                trackAnalyticsEvent(getString(R.string.analytic_category_start_73_survey), getString(R.string.analytic_action_add_peat_photo_point));
            } else {
                trackAnalyticsEvent(getString(R.string.analytic_category_start_73_survey), getString(R.string.analytic_action_add_forest_photo_point));
            }
            // The new photo point starts with one empty slot, and Save is disabled because a point
            // with fewer than five images fails checkIfCanProceed.
            surveyImagesList.add(new ArrayList<>());
            surveyImagesList.get(surveyImagesList.size() - 1).add(null);
            photoPointListViewAdapter.notifyDataSetChanged();
            disableButton(saveButton, materialRippleLayout);
        });
    }

    public void setupData(SurveyAnswer answer) {
        // Submitted or uploaded surveys are read-only, so adding photo points and saving are
        // hidden.
        if (((SingletonUtil.getInstance().getStatus() == BaseDisplayActivity.STATUS_SUBMITTED)) || (SingletonUtil.getInstance().getStatus() == BaseDisplayActivity.STATUS_UPLOADED)) {
            addPhotoPointTextView.setVisibility(View.GONE);
            saveButton.setVisibility(View.GONE);
        }

        setupSaveToolbar(toolbarTitle, R.mipmap.img_icon_leftchev, view -> onBackPressed(), null);

        // loc holds map points in longitude-latitude order, while surveyLocationList is rebuilt
        // alongside it with float lat and lng for the picker's edit and view modes.
        List<Point> loc = new ArrayList<>();
        surveyLocationList = new ArrayList<>();

        if(!StringUtil.isNullOrEmpty(answer.getAnswer())) {
            // The answer is a comma-separated list of points, such as "1.5-101.2,-2.3-100.1".
            String[] split = answer.getAnswer().split(",");
            for (String data : split) {
                // each entry is "lat-lng"; a leading '-' belongs to a negative latitude
                int index = 0;
                // For "-2.3-100.1" the search starts after the leading minus, finds index 4 and
                // splits it into "-2.3" and "100.1"; for "1.5--101.2" the first minus at 3 gives
                // "1.5" and "-101.2".
                if (data.indexOf("-") == 0) {
                    index = data.indexOf("-", 1);
                } else {
                    index = data.indexOf("-");
                }
                String[] latlng = new String[2];
                latlng[0] = data.substring(0, index);
                latlng[1] = data.substring(index + 1);
                latlng[0] = StringUtil.sanitizeCoordinateComponent(latlng[0]);
                latlng[1] = StringUtil.sanitizeCoordinateComponent(latlng[1]);
                // An entry is skipped if either part is empty after sanitizing, so it adds no
                // point and no location.
                if (!StringUtil.isNullOrEmpty(latlng[0]) && !StringUtil.isNullOrEmpty(latlng[1])) {
                    // Point.fromLngLat takes longitude first, the reverse of the stored order.
                    loc.add(Point.fromLngLat(Double.parseDouble(latlng[1]), Double.parseDouble(latlng[0])));
                    SurveyLocation surveyLocation = new SurveyLocation();
                    surveyLocation.setLat(Float.parseFloat(latlng[0]));
                    surveyLocation.setLng(Float.parseFloat(latlng[1]));
                    surveyLocationList.add(surveyLocation);
                }
            }
            // The map panel shows whenever the answer string is non-empty, but the marking panel
            // is hidden only when at least one point parsed.
            mapViewPanel.setVisibility(View.VISIBLE);
            if (loc.size() > 0) {
                locationMarkingPanel.setVisibility(View.GONE);
                mapViewPanel.setVisibility(View.VISIBLE);

                // load the street style, then draw the marked area on it
                mapView.getMapboxMap().loadStyleUri("mapbox://styles/mapbox/streets-v12", style -> {
                    // Layers, markers and the polygon are added inside the style-loaded callback
                    // because Mapbox layers and annotations attach to a loaded style; each
                    // setupData call reloads the street style and resets isStreetMap.
                    MapboxUtil.initCompass(mapView);
                    MapTileLayerUtil.addLayers(ForestPeatAreaDetailsActivity.this, mapView.getMapboxMap(), loc);
                    MapTileLayerUtil.addMarkers(ForestPeatAreaDetailsActivity.this, loc, mapView.getMapboxMap(), mapView);
                    polygon = MapTileLayerUtil.drawPolygon(loc, mapView.getMapboxMap(), mapView, polygon);
                    MapTileLayerUtil.fixZoom(ForestPeatAreaDetailsActivity.this, loc, mapView.getMapboxMap(), mapView);
                    MapTileLayerUtil.disableGestureControl(mapView);
                    isStreetMap = true;
                    satelliteButton.setBackgroundResource(R.drawable.red_rounded_corner_solid_button);
                    MapTileLayerUtil.addMapLayersToMapPreview(ForestPeatAreaDetailsActivity.this, mapView.getMapboxMap());
                }, error -> {
                });

                // The flag and button colour change only in the load callback, so a tap during
                // loading still sees the old style; after each switch the preview layers are added
                // again.
                satelliteButton.setOnClickListener(view -> {
                    if (isStreetMap) {
                        mapView.getMapboxMap().loadStyleUri("mapbox://styles/mapbox/satellite-streets-v12", style1 -> {
                            isStreetMap = false;
                            satelliteButton.setBackgroundResource(R.drawable.green_rounded_corner_solid_button);
                            MapTileLayerUtil.addMapLayersToMapPreview(ForestPeatAreaDetailsActivity.this, mapView.getMapboxMap());
                        });
                    } else {
                        mapView.getMapboxMap().loadStyleUri("mapbox://styles/mapbox/streets-v12", style12 -> {
                            isStreetMap = true;
                            satelliteButton.setBackgroundResource(R.drawable.red_rounded_corner_solid_button);
                            MapTileLayerUtil.addMapLayersToMapPreview(ForestPeatAreaDetailsActivity.this, mapView.getMapboxMap());
                        });
                    }
                });

                // Tapping the map on an editable survey offers Edit, which opens the picker in
                // STATUS_EDIT with the current points, or Replot, which opens it in STATUS_NEW
                // with none; read-only surveys open STATUS_VIEW without expecting a result.
                GesturesPlugin gesturesPlugin = mapView.getPlugin("MAPBOX_GESTURES_PLUGIN_ID");
                gesturesPlugin.addOnMapClickListener(point -> {
                    if (!(SingletonUtil.getInstance().getStatus() == BaseDisplayActivity.STATUS_UPLOADED) && !(SingletonUtil.getInstance().getStatus() == BaseDisplayActivity.STATUS_SUBMITTED)) {
                        promptButtonsDialog(getString(R.string.dialog_title_edit_location), getString(R.string.dialog_desc_edit_location), getString(R.string.edit), getString(R.string.replot_area),
                                v -> {
                                    startActivityForResult(NewSelectLocationActivity.newActivity(ForestPeatAreaDetailsActivity.this, mPosition, NewSelectLocationActivity.STATUS_EDIT, surveyLocationList), REQUEST_UPDATE_MAP);
                                    overridePendingTransition(R.anim.push_up, R.anim.normal);
                                    dismissDialog();
                                },
                                v -> {
                                    startActivityForResult(NewSelectLocationActivity.newActivity(ForestPeatAreaDetailsActivity.this, mPosition, NewSelectLocationActivity.STATUS_NEW, null), REQUEST_UPDATE_MAP);
                                    overridePendingTransition(R.anim.push_up, R.anim.normal);
                                    dismissDialog();
                                });
                    } else {
                        startActivity(NewSelectLocationActivity.newActivity(ForestPeatAreaDetailsActivity.this, mPosition, NewSelectLocationActivity.STATUS_VIEW, surveyLocationList));
                        overridePendingTransition(R.anim.push_up, R.anim.normal);
                        dismissDialog();
                    }
                    // Returning true consumes the click so no other map click listener handles it.
                    return true;
                });
            }
        }

        // A new adapter is built on every setupData call, but it wraps the same surveyImagesList
        // object, so later edits show after notifyDataSetChanged; removing a photo rechecks Save.
        photoPointListViewAdapter = new PhotoPointListViewAdapter(this, surveyImagesList, true, false, mIsPeat);
        photoPointListView.setAdapter(photoPointListViewAdapter);
        photoPointListViewAdapter.notifyDataSetChanged();
        photoPointListViewAdapter.setOnRemoveItemClickListener(view -> checkIfCanProceed());
    }

    public void updateQuestionMapAnswer(String surveyAnswer) {
        // The new area string replaces the old one, and setupData re-parses and redraws the map
        // from it.
        mSurveyAnswer.setAnswer(surveyAnswer);
        setupData(mSurveyAnswer);
    }

    /**
     * The new image goes to the front of the photo point; when the list already has five entries
     * its null slot is dropped first, so [a, b, c, d, null] becomes [new, a, b, c, d], while [a,
     * null] becomes [new, a, null].
     */
    public void updateQuestionPhotoAnswer(int position, String filePath, Point location) {
        SurveyImage surveyImage = new SurveyImage();
        surveyImage.setImageFilePath(filePath);
        // With no location fix, the image keeps lat and lng unset.
        if(location != null) {
            surveyImage.setLat((float) location.latitude());
            surveyImage.setLng((float) location.longitude());
        }

        if (surveyImagesList.get(position).size() >= 5) {
            surveyImagesList.get(position).remove(null);
        }
        surveyImagesList.get(position).add(0, surveyImage);
        photoPointListViewAdapter.notifyDataSetChanged();
    }

    private void checkIfCanProceed() {
        // Save is enabled only when an area is marked and every photo point has at least five
        // entries with no null slot; for example, [a, b, c, d, null] blocks it.
        boolean pass = false;
        if (((mSurveyAnswer.getAnswer() != null) && (mSurveyAnswer.getAnswer().length() != 0))) {
            pass = true;
        }
        if (pass) {
            // every photo point needs 5 images and no empty slot
            for (int index = 0; index < surveyImagesList.size(); index++) {
                if ((surveyImagesList.get(index).size() < 5) || surveyImagesList.get(index).contains(null)) {
                    pass = false;
                    break;
                }
            }
        }

        if (pass) {
            enableButton(saveButton, v -> {
                // Taps within 2000 ms of the last accepted tap are ignored so the result is not
                // sent twice.
                if (SystemClock.elapsedRealtime() - lastClickTime < 2000) {
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();
                Intent returnIntent = new Intent();

                // Photo points are flattened in order into one image list; onCreate splits that
                // list back into groups of five, so the order must be kept for the round trip.
                List<SurveyImage> imageList = new ArrayList<>();
                for (int index = 0; index < surveyImagesList.size(); index++) {
                    imageList.addAll(surveyImagesList.get(index));
                }
                mSurveyAnswer.setAnswerImage(imageList);
                returnIntent.putExtra("surveyAnswer", new Gson().toJson(mSurveyAnswer));
                // mPosition is returned so the caller can tell which area the answer belongs to.
                returnIntent.putExtra("mPosition", mPosition);
                setResult(Activity.RESULT_OK, returnIntent);
                onBackPressed();
            }, materialRippleLayout);
        } else {
            // Any failed condition keeps Save disabled, including after a photo is removed or a
            // photo point is added.
            disableButton(saveButton, materialRippleLayout);
        }
    }
}
