/*
 * Shows one field survey as a form built at run time from its question list, and lets the user
 * edit it, save a draft or submit it. State lives in static fields and the RSPOApplication
 * singleton, so static methods called from elsewhere act on the last attached instance. onAttach
 * stores the host activity, onCreate prepares the map panel and onCreateView builds the form.
 * populateQuestion must run before checkIfCanProceed or compileUserInputs, which walk the
 * questionViewList it creates. Submitting runs compileUserInputs, a farmer check when needed, S3
 * image upload, payload building, a confirm dialog, then the submit or edit request.
 */
package com.braravia.rspohcv.views.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.braravia.rspohcv.R;
import com.braravia.rspohcv.helpers.displayutil.MapboxUtil;
import com.braravia.rspohcv.helpers.util.AmazonUtil;
import com.braravia.rspohcv.helpers.util.AppUtil;
import com.braravia.rspohcv.helpers.util.CacheManagerUtil;
import com.braravia.rspohcv.helpers.util.DateTimeUtil;
import com.braravia.rspohcv.helpers.util.FragmentUtil;
import com.braravia.rspohcv.helpers.util.MapTileLayerUtil;
import com.braravia.rspohcv.helpers.util.StringUtil;
import com.braravia.rspohcv.helpers.widget.AnimatedRobotoMediumTextView;
import com.braravia.rspohcv.helpers.widget.ExpandableHeightListView;
import com.braravia.rspohcv.helpers.widget.PopupDismissCatchableSpinner;
import com.braravia.rspohcv.viewmodels.model.DropdownAnswer;
import com.braravia.rspohcv.viewmodels.model.ExpansionPlot;
import com.braravia.rspohcv.viewmodels.model.ExpansionPlotStep;
import com.braravia.rspohcv.viewmodels.model.ExpansionSlot;
import com.braravia.rspohcv.viewmodels.model.Farmer;
import com.braravia.rspohcv.viewmodels.model.FieldSurvey;
import com.braravia.rspohcv.viewmodels.model.Question;
import com.braravia.rspohcv.viewmodels.model.QuestionAnswer;
import com.braravia.rspohcv.viewmodels.model.QuestionView;
import com.braravia.rspohcv.viewmodels.model.ResponseMessage;
import com.braravia.rspohcv.viewmodels.model.Survey;
import com.braravia.rspohcv.viewmodels.model.SurveyAnswer;
import com.braravia.rspohcv.viewmodels.model.SurveyImage;
import com.braravia.rspohcv.viewmodels.model.SurveyInfo;
import com.braravia.rspohcv.viewmodels.model.SurveyLocation;
import com.braravia.rspohcv.viewmodels.model.User;
import com.braravia.rspohcv.viewmodels.service.OkHttpListener;
import com.braravia.rspohcv.views.activity.BaseActivity;
import com.braravia.rspohcv.views.activity.BaseDisplayActivity;
import com.braravia.rspohcv.views.activity.HomeActivity;
import com.braravia.rspohcv.views.activity.NewSelectLocationActivity;
import com.braravia.rspohcv.views.activity.RSPOApplication;
import com.braravia.rspohcv.views.activity.SurveySetupActivity;
import com.braravia.rspohcv.views.adapter.ExpansionPlotListViewAdapter;
import com.braravia.rspohcv.views.adapter.ImageRecyclerViewAdapter;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferType;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.balysv.materialripple.MaterialRippleLayout;
import com.google.gson.Gson;
import com.mapbox.common.MapboxOptions;
import com.mapbox.geojson.Point;
import com.mapbox.maps.MapView;
import com.mapbox.maps.MapboxMap;
import com.mapbox.maps.Style;
import com.mapbox.maps.plugin.annotation.generated.PolygonAnnotationManager;
import com.mapbox.maps.plugin.gestures.GesturesPlugin;
import com.mapbox.maps.plugin.gestures.OnMapClickListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Every field is static, so the public static methods (setupToolbar, saveDraft, updateStepStatus,
 * the upload methods) reach the views of the attached instance without holding a reference to it.
 * Creating a second instance overwrites the views and host activity the first one was using.
 */
public class FieldSurveyDetailsFragment extends BaseFragment {

	private static final String TAG = "FieldSurveyDetails";
	/**
	 * True from onAttach until onDetach. It is public and static, so it can be read from anywhere
	 * without an instance.
	 */
	public static boolean isActive;
	/**
	 * Root layout inflated by onCreateView; setupToolbar finds the toolbar through it.
	 */
	private static View view;
	/**
	 * Host activity stored in onAttach. Code here casts it to BaseActivity for dialogs, requests
	 * and keyboard handling, and to SurveySetupActivity to return to farmer selection, so the host
	 * has to be of those types.
	 */
	private static FragmentActivity context;
	/**
	 * dataLoadingPanel and surveyQuestionPanel are swapped by showLoadingLayout and
	 * showQuestionPanelLayout. locationPlottingContentPanel is inflated once in onCreate and added
	 * to surveyQuestionPanel again each time a location question (type 3) is rendered.
	 */
	private static LinearLayout dataLoadingPanel, locationPlottingContentPanel, surveyQuestionPanel;
	/**
	 * editTextView returns to farmer selection, farmerDetailsTextView shows the farmer's name and
	 * register number, and rejectedReasonTextView shows the rejection reason on an editable 5.2
	 * survey.
	 */
	private static TextView editTextView, farmerDetailsTextView, rejectedReasonTextView;
	private static RelativeLayout mapViewPanel;
	private static MapView mapView;
	/**
	 * One entry per rendered question, in the order populateQuestion built them; each pairs a
	 * question with its input view or views. Validation and compileUserInputs walk it, and the 5.2
	 * check also relies on positions, namely the last and second-to-last entries.
	 */
	private static List<QuestionView> questionViewList;
	private static Button submitSurveyButton;
	/**
	 * Rows of the 7.3 expansion plot list, one per slot, each holding four steps.
	 * populateExpansionPlotItem keeps it the same length as the survey's slot entries, and
	 * isAll73QuestionsAnswered reads its step statuses.
	 */
	private static List<ExpansionPlot> expansionPlotList;
	private static ExpansionPlotListViewAdapter expansionPlotListViewAdapter;
	/**
	 * Farmer the survey belongs to. Its register number goes into the draft id, and an id of 0
	 * makes submitting check or create the farmer on the server first.
	 */
	private static Farmer farmerOfSurvey;
	/**
	 * Shared debounce timestamp: handlers return early when less than 2000 ms have passed since
	 * the last accepted click. Because one value serves every control, a click on one control also
	 * blocks a different control inside that window.
	 */
	private static long lastClickTime;
	/**
	 * isNew starts true and onDetach resets it. isStreetMap records which map style last finished
	 * loading, so the satellite button knows which one to switch to. isNewlyPlotted is set just
	 * before location selection is launched, and onResume redraws the map once when it is true.
	 */
	private static boolean isNew = true, isDraft, isStreetMap = true, isNewlyPlotted;
	/**
	 * Last text input built by populateQuestion; spinner popups clear its focus so the keyboard
	 * does not stay on that field.
	 */
	private static EditText editTextToClearFocus;
	private static MaterialRippleLayout materialRippleLayout;
	/**
	 * Number of completed 7.3 image uploads; check73ImageUploadFinished moves on once it equals
	 * totalUpload.
	 */
	public static int finishUpload;

	/**
	 * Inflater obtained in onCreate from the host activity; it inflates every question row and the
	 * location panel.
	 */
	private static LayoutInflater questionInflater;

	/**
	 * Uploads started in the current submit attempt. For 7.3 it is compared with finishUpload; for
	 * 5.2 it only shows whether anything needed uploading.
	 */
	private static int totalUpload;

	/**
	 * Switches the preview between the street and satellite-street Mapbox styles; onCreate
	 * disables it and makes it half transparent when there is no network.
	 */
	public static Button satelliteButton;
	/**
	 * Returned by MapTileLayerUtil.drawPolygon and passed back into the next draw in
	 * populateQuestion.
	 */
	private static PolygonAnnotationManager polygonManager;
	/**
	 * The click listener last registered on the map preview, so it can be removed before another
	 * one is added.
	 */
	private static OnMapClickListener mapClickListener;

	/**
	 * Opens NewSelectLocationActivity. EXTRA_STATUS carries status, and EXTRA_SURVEY_LOCATION
	 * holds the locations as a Gson JSON array unless status is 0 and the list is null or empty.
	 * For example, status 0 with null sends no location extra, status 1 with null sends "[]", and
	 * status 0 with two locations sends both. The rest is debug logging and a push-up transition.
	 */
	private static void launchLocationSelection(int status, java.util.List<SurveyLocation> surveyLocations) {
		android.util.Log.d("FieldSurveyDetails", "Launching NewSelectLocationActivity...");
		android.util.Log.d("FieldSurveyDetails", "Status = " + status);
		if (surveyLocations == null) {
			android.util.Log.d("FieldSurveyDetails", "surveyLocations = null");
		} else {
			android.util.Log.d("FieldSurveyDetails", "surveyLocations size = " + surveyLocations.size());
			if (!surveyLocations.isEmpty()) {
				SurveyLocation first = surveyLocations.get(0);
				android.util.Log.d("FieldSurveyDetails", "First survey location: lat=" + first.getLat() + ", lon=" + first.getLng());
			}
		}
		Intent intent = new Intent(context, NewSelectLocationActivity.class);
		intent.putExtra("EXTRA_STATUS", status);
		// && binds tighter than ||, so this reads as status != 0, or a non-null, non-empty list.
		if (status != 0 || surveyLocations != null && !surveyLocations.isEmpty()) {
			// A null list is sent as an empty one, so the receiver gets "[]" rather than the JSON
			// literal null.
			java.util.List<SurveyLocation> locationsToSend = surveyLocations == null ? Collections.emptyList() : surveyLocations;
			String jsonLocations = new Gson().toJson(locationsToSend);
			intent.putExtra("EXTRA_SURVEY_LOCATION", jsonLocations);
			android.util.Log.d("FieldSurveyDetails", "Added EXTRA_SURVEY_LOCATION with JSON: " + jsonLocations);
		} else {
			android.util.Log.d("FieldSurveyDetails", "No survey locations passed (STATUS_NEW and empty list)");
		}
		// Always force basic-style map
		intent.putExtra("EXTRA_FORCE_BASIC_MAP", true);
		android.util.Log.d("FieldSurveyDetails", "EXTRA_FORCE_BASIC_MAP = true");
		context.startActivity(intent);
		android.util.Log.d("FieldSurveyDetails", "Activity started!");
		context.overridePendingTransition(R.anim.push_up, R.anim.normal);
	}

	/**
	 * Converts map points to SurveyLocation, narrowing each double coordinate to float and
	 * skipping null points. Null or empty input returns Collections.emptyList(), which callers
	 * cannot add to.
	 */
	private static java.util.List<SurveyLocation> convertPointsToSurveyLocations(java.util.List<Point> points) {
		if (points == null || points.isEmpty()) return Collections.emptyList();
		java.util.List<SurveyLocation> locations = new java.util.ArrayList<>(points.size());
		for (Point point : points) {
			if (point == null) continue;
			SurveyLocation location = new SurveyLocation();
			location.setLat((float) point.latitude());
			location.setLng((float) point.longitude());
			locations.add(location);
		}
		return locations;
	}

	/**
	 * Builds a log string with latitude before longitude, such as "[1.5,103.2; 1.6,103.3]" for two
	 * locations. Null entries are skipped, and null or empty input gives "[]".
	 */
	private static String formatSurveyLocations(java.util.List<SurveyLocation> locations) {
		if (locations == null || locations.isEmpty()) return "[]";
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < locations.size(); i++) {
			SurveyLocation location = locations.get(i);
			if (location == null) continue;
			sb.append(location.getLat()).append(",").append(location.getLng());
			if (i < locations.size() - 1) sb.append("; ");
		}
		sb.append("]");
		return sb.toString();
	}

	/**
	 * Same log format as formatSurveyLocations but for map points, printed at full double
	 * precision, so two points give "[lat,lng; lat,lng]".
	 */
	private static String formatPoints(java.util.List<Point> points) {
		if (points == null || points.isEmpty()) return "[]";
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < points.size(); i++) {
			Point point = points.get(i);
			if (point == null) continue;
			sb.append(point.latitude()).append(",").append(point.longitude());
			if (i < points.size() - 1) sb.append("; ");
		}
		sb.append("]");
		return sb.toString();
	}

	/**
	 * Rebuilds the toolbar with the given title. The back icon goes back after the 2000 ms
	 * debounce, and the right icon saves a draft and closes the activity. It also hides the edit
	 * link, shows the right icon and rebuilds the form.
	 */
	@SuppressLint({"InflateParams", "SetTextI18n"})
	public static void setupToolbar(final String title) {
		setupSaveToolbar(context, view, title, R.mipmap.img_icon_leftchev, view -> {
			if (SystemClock.elapsedRealtime() - lastClickTime < 2000){
				return;
			}
			lastClickTime = SystemClock.elapsedRealtime();
			context.onBackPressed();
		}, view -> saveDraft(true));
		editTextView.setVisibility(View.GONE);
		RSPOApplication.getInstance().toolbarRightIcon.setVisibility(View.VISIBLE);

		// Always rebuilds as new (isNew true, isDraft false), so every question becomes editable
		// whatever flags the arguments carried.
		populateQuestion(true, false);
	}

	/**
	 * Stores the current survey as a draft in the cached user data. compileUserInputs runs first
	 * so values still held in the views reach currentFieldSurvey. On its first save the survey
	 * gets a draft id; every save stamps it and sets "Last Edited", then puts it at the front of
	 * the owning farmer's list in place of its old copy. The farmer moves to the front too, the
	 * draft and rejected lists on screen are refreshed and the user data is saved. With finishThis
	 * the activity closes.
	 */
	@SuppressLint("SetTextI18n")
	public static void saveDraft(boolean finishThis) {
		compileUserInputs();

		if (RSPOApplication.getInstance().currentFieldSurvey != null){
			// Only a survey the server has never seen (id 0) that has no draft id yet gets one, so
			// repeated saves keep the same draft id and keep matching the same cached entry.
			if (RSPOApplication.getInstance().currentFieldSurvey.getId() == 0 && StringUtil.isNullOrEmpty(RSPOApplication.getInstance().currentFieldSurvey.getSurveyDraftId())){
				RSPOApplication.getInstance().currentFieldSurvey.setSurveyDraftId(generateSurveyDraftId(RSPOApplication.getInstance().currentFieldSurvey.getTitle()));
				RSPOApplication.getInstance().currentFieldSurvey.setSurveyCreatedAt(DateTimeUtil.getCurrentDateTime());
			}
			RSPOApplication.getInstance().currentFieldSurvey.setUpdatedAt(DateTimeUtil.getCurrentDateTime());
			// onCreateView treats any status containing "Last Edited" as editable, so a reopened
			// draft is built from the cache with the argument flags instead of being fetched from
			// the server.
			RSPOApplication.getInstance().currentFieldSurvey.setReportStatus("Last Edited");

			CacheManagerUtil.getInstance();
			// Assumes cached user data exists; getFarmerList is called on the result without a
			// null check.
			User user = CacheManagerUtil.getUserData(context);
			List<Farmer> farmerList = user.getFarmerList();
			if (farmerList != null && farmerList.size() > 0){
				for (int i = 0; i < farmerList.size(); i++){
					Farmer farmer = farmerList.get(i);
					
					// Farmers are matched by register number with case-sensitive equals; when none
					// matches, no farmer changes, but the user data is still saved below.
					if (farmer.getRegisterNo().equals(RSPOApplication.getInstance().currentFieldSurvey.getRegisterNo())){
						// Starts true only for a survey without a server id and turns false when a
						// cached copy is found. Example: the first save of a new survey finds no
						// copy, so the farmer's survey count goes up by one; the second save
						// matches by draft id, replaces the copy and leaves the count alone.
						boolean isNewlyCreated = RSPOApplication.getInstance().currentFieldSurvey.getId() == 0;
						
						if (farmer.getFieldSurveyList() != null && farmer.getFieldSurveyList().size() > 0){
							for (int j = 0; j < farmer.getFieldSurveyList().size(); j++){
								FieldSurvey fieldSurvey = farmer.getFieldSurveyList().get(j);
								
								if (fieldSurvey != null && RSPOApplication.getInstance().currentFieldSurvey != null){
									// A cached copy matches on the same draft id, ignoring case,
									// or on the same non-zero server id.
									if ((fieldSurvey.getSurveyDraftId() != null && fieldSurvey.getSurveyDraftId().equalsIgnoreCase(RSPOApplication.getInstance().currentFieldSurvey.getSurveyDraftId()))
											|| (fieldSurvey.getId() != 0 && fieldSurvey.getId() == RSPOApplication.getInstance().currentFieldSurvey.getId())){
										// The loop breaks right after the removal, so the shifted
										// indexes are never used.
										farmer.getFieldSurveyList().remove(j);

										isNewlyCreated = false;
										break;
									}
								}
							}
						} else {
							farmer.setFieldSurveyList(new ArrayList<>());
						}
						// Inserted at index 0 so the most recently edited survey comes first.
						farmer.getFieldSurveyList().add(0, RSPOApplication.getInstance().currentFieldSurvey);

						if (isNewlyCreated){
							farmer.setAmountOfSurvey(farmer.getAmountOfSurvey() + 1);
						}

						// Moving the farmer shifts the indexes, which does no harm because the
						// outer loop breaks below.
						farmerList.remove(i);
						farmerList.add(0, farmer);

						// The draft list on screen is replaced with every survey in this farmer's
						// cached list, and its empty-state panel is hidden.
						if (RSPOApplication.getInstance().draftFieldSurveyList != null){						//refresh draft reports field survey recycler view
							RSPOApplication.getInstance().draftFieldSurveyList.clear();
							RSPOApplication.getInstance().draftFieldSurveyList.addAll(farmer.getFieldSurveyList());
							RSPOApplication.getInstance().draftFieldReportRecyclerViewAdapter.notifyDataSetChanged();

							if (FieldReportDraftFragment.emptyDraftReportPanel != null){
								FieldReportDraftFragment.emptyDraftReportPanel.setVisibility(View.GONE);
							}
						}

						// A rejected survey that is saved again leaves the rejected list, matched
						// on server id; when that empties the list, the empty-state panel is
						// shown.
						if (RSPOApplication.getInstance().rejectedFieldSurveyList != null){						//refresh rejected reports field survey recycler view
							for (int j = 0; j < RSPOApplication.getInstance().rejectedFieldSurveyList.size(); j++){
								if (RSPOApplication.getInstance().rejectedFieldSurveyList.get(j).getId() == RSPOApplication.getInstance().currentFieldSurvey.getId()){
									RSPOApplication.getInstance().rejectedFieldSurveyList.remove(j);
									if (RSPOApplication.getInstance().rejectedFieldSurveyList.size() == 0){
										if (FieldReportRejectedFragment.emptyRejectedReportPanel != null){
											FieldReportRejectedFragment.emptyRejectedReportPanel.setVisibility(View.VISIBLE);
										}
									}
									break;
								}
							}
							RSPOApplication.getInstance().rejectedFieldReportRecyclerViewAdapter.notifyDataSetChanged();
						}
						break;
					}
				}
				// Written back even when no farmer matched, in which case the list is unchanged.
				user.setFarmerList(farmerList);
				CacheManagerUtil.saveUserData(context, user);
			}
		}

		// Closes the host activity with a left-to-right transition.
		if (finishThis){
			context.finish();
			context.overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
		}
	}

	/**
	 * Joins the register number, the title and the current epoch time with underscores; a farmer
	 * "F01" and title "Untitled" give "F01_Untitled_" followed by the epoch value. It reads
	 * farmerOfSurvey, which has to be set before saveDraft runs.
	 */
	private static String generateSurveyDraftId(String surveyTitle){
		return farmerOfSurvey.getRegisterNo() + "_" + surveyTitle + "_" + DateTimeUtil.getCurrentEpochTime();
	}

	/**
	 * Remembers the farmer and copies its id into RSPOApplication.surveyFarmerId, where the edit
	 * response later looks the farmer up. The farmer line is filled from the
	 * new_field_farmer_details format with full name and register number.
	 */
	@SuppressLint("SetTextI18n")
	public static void setupFarmerDetails(final Farmer farmer){
		farmerOfSurvey = farmer;
		RSPOApplication.getInstance().surveyFarmerId = farmerOfSurvey.getId();

		farmerDetailsTextView.setText(String.format(context.getString(R.string.new_field_farmer_details), farmer.getFullName(), farmer.getRegisterNo()));
	}

	/**
	 * Builds the form for currentFieldSurvey. 5.2 uses the survey's saved questions, else the
	 * cached 5.2 set; 7.3 uses the untitled questions of the first slot's expansion list, else of
	 * the cached 7.3 set. With neither, it asks the host to load them, or offline shows a dialog
	 * back to farmer selection, and builds no rows. Each question becomes a row by its type (0 to
	 * 6) with answers restored; isNew or isDraft makes rows editable. Finally 5.2 rows after an
	 * unanswered or non-matching yes/no are hidden.
	 */
	@SuppressLint({"InflateParams", "SetTextI18n"})
	public static void populateQuestion(boolean isNew, boolean isDraft){
		// The loading panel is shown first and swapped back at the end, whether or not any rows
		// get built.
		showLoadingLayout();
		
		CacheManagerUtil.getInstance();
		// dataList holds the questions that get rows; dataList2 holds the full 7.3 list, including
		// titled step questions, for the expansion plot adapter.
		final List<Question> dataList = new ArrayList<>(), dataList2 = new ArrayList<>();
	
		if (RSPOApplication.getInstance().currentFieldSurvey != null){
			
			if (RSPOApplication.getInstance().currentFieldSurvey.getSurveyIdentifierId() == BaseDisplayActivity.SURVEY_IDENTIFIER_ID_52){
				if (RSPOApplication.getInstance().currentFieldSurvey.getSurveyInfo() == null){														// For 5.2 survey type
					RSPOApplication.getInstance().currentFieldSurvey.setSurveyInfo(new SurveyInfo());
				}
				
				// Saved questions carry earlier answers, so they take priority over the cache.
				if (RSPOApplication.getInstance().currentFieldSurvey.getSurveyInfo().getQuestionAndAnswerList() != null && RSPOApplication.getInstance().currentFieldSurvey.getSurveyInfo().getQuestionAndAnswerList().size() > 0){
					dataList.addAll(RSPOApplication.getInstance().currentFieldSurvey.getSurveyInfo().getQuestionAndAnswerList());

				} else {
					List<Question> questionList = CacheManagerUtil.getQuestion52Data(context);
					if (questionList != null){
						// The cached list is stored in the survey first, so compileUserInputs
						// later writes answers into the same objects the rows were built from.
						RSPOApplication.getInstance().currentFieldSurvey.getSurveyInfo().setQuestionAndAnswerList(questionList);
						dataList.addAll(RSPOApplication.getInstance().currentFieldSurvey.getSurveyInfo().getQuestionAndAnswerList());

					} else {
						// With no saved or cached questions dataList stays empty, so this pass
						// builds no rows; the host's request or the dialog back to farmer
						// selection takes over.
						if (AppUtil.isNetworkConnected(context)){
							((BaseActivity) context).survey52QuestionGetRequest(context, true, null);
						} else {
							((BaseActivity) context).promptDialog(context.getString(R.string.dialog_title_no_internet),
									context.getString(R.string.dialog_desc_no_internet), null, null,
									v -> {
										((BaseActivity) context).dismissDialog();
										FarmerSelectionFragment.scrollView.scrollTo(0, 0);
										((SurveySetupActivity) context).gotoFarmerSelection();
									}, null);
						}
					}
				}

			} else {																																			// For 7.3 survey type
				if (RSPOApplication.getInstance().currentFieldSurvey.getSurveyInfo() == null){
					RSPOApplication.getInstance().currentFieldSurvey.setSurveyInfo(new SurveyInfo());
				}
				if (RSPOApplication.getInstance().currentFieldSurvey.getSurveyInfo().getQuestionAndAnswerList() == null){
					// An empty slot list is created so the size checks below and
					// populateExpansionPlotItem can rely on a non-null list.
					RSPOApplication.getInstance().currentFieldSurvey.getSurveyInfo().setQuestionAndAnswerList(new ArrayList<>());
				}
				
				// The first slot's expansion list also serves as the source of the main 7.3
				// questions.
				if (RSPOApplication.getInstance().currentFieldSurvey.getSurveyInfo().getQuestionAndAnswerList().size() > 0
						&& RSPOApplication.getInstance().currentFieldSurvey.getSurveyInfo().getQuestionAndAnswerList().get(0).getExpansionQuestionAnswerList() != null
						&& RSPOApplication.getInstance().currentFieldSurvey.getSurveyInfo().getQuestionAndAnswerList().get(0).getExpansionQuestionAnswerList().size() > 0){
					dataList2.addAll(RSPOApplication.getInstance().currentFieldSurvey.getSurveyInfo().getQuestionAndAnswerList().get(0).getExpansionQuestionAnswerList());
					// Only questions with no title become rows here; titled ones such as "Step 1"
					// belong to the per-slot steps and are handled through the expansion plot
					// list.
					for (Question question : dataList2){
						if (StringUtil.isNullOrEmpty(question.getTitle())){
							dataList.add(question);
						}
					}
				
				} else {
					// The cached set is not stored into the survey here; slot entries are added
					// later by populateExpansionPlotItem once a slot count is chosen.
					List<Question> questionList = CacheManagerUtil.getQuestion73Data(context);
					if (questionList != null){
						dataList2.addAll(questionList);
						for (Question question : dataList2){
							if (StringUtil.isNullOrEmpty(question.getTitle())){
								dataList.add(question);
							}
						}

					} else {
						if (AppUtil.isNetworkConnected(context)){
							((BaseActivity) context).survey73QuestionGetRequest(context, true);
						} else {
							((BaseActivity) context).promptDialog(context.getString(R.string.dialog_title_no_internet),
									context.getString(R.string.dialog_desc_no_internet), null, null,
									v -> {
										((BaseActivity) context).dismissDialog();
										FarmerSelectionFragment.scrollView.scrollTo(0, 0);
										((SurveySetupActivity) context).gotoFarmerSelection();
									}, null);
						}
					}
				}
			}
			
			/*Display rejected reason if edit rejected report*/
			if (isNew || isDraft){
				// The reason shows only on an editable 5.2 survey whose details carry a non-empty
				// rejected reason; the rejected path from onCreateView arrives here with isDraft
				// true.
				if (RSPOApplication.getInstance().currentFieldSurvey.getSurveyIdentifierId() == BaseDisplayActivity.SURVEY_IDENTIFIER_ID_52
						&& RSPOApplication.getInstance().currentFieldSurvey.getSurveyInfo() != null
						&& RSPOApplication.getInstance().currentFieldSurvey.getSurveyInfo().getSurvey() != null
						&& !StringUtil.isNullOrEmpty(RSPOApplication.getInstance().currentFieldSurvey.getSurveyInfo().getSurvey().getRejectedReason())){
					rejectedReasonTextView.setText(RSPOApplication.getInstance().currentFieldSurvey.getSurveyInfo().getSurvey().getRejectedReason());
					rejectedReasonTextView.setVisibility(View.VISIBLE);

				} else {
					rejectedReasonTextView.setVisibility(View.GONE);
				}
			} else {
				rejectedReasonTextView.setVisibility(View.GONE);
			}

			if (dataList.size() > 0) {
				// Each call clears the panel and starts a new questionViewList, so a rebuild
				// replaces the earlier rows rather than adding to them.
				surveyQuestionPanel.removeAllViews();
				questionViewList = new ArrayList<>();

				for (Question question : dataList) {
					if (question != null) {
						
						// Type 0, free text. The label doubles as the hint: it slides up on focus
						// when the field is empty and down again on leaving while still empty.
						if (question.getType() == 0) {																							// Edit text input question type
							LinearLayout questionPanelLayout = (LinearLayout) questionInflater.inflate(R.layout.content_field_item_edit_text, null);
							AnimatedRobotoMediumTextView labelTextView = questionPanelLayout.findViewById(R.id.textView_label);
							EditText input = questionPanelLayout.findViewById(R.id.editText);
							ImageView toolTipImageView = questionPanelLayout.findViewById(R.id.imageView_tooltip);

							// view1 is the EditText and view2 is null; compileUserInputs and the
							// checks recognise text questions by the view type.
							questionViewList.add(new QuestionView(input, null, question));
							// The latest text field built is remembered so spinner popups can
							// clear its focus.
							editTextToClearFocus = input;

							/*Toggle label*/
							labelTextView.setText(question.getQuestion());
							input.setHint(question.getQuestion());

							/*Display question tool tips*/
							if (!StringUtil.isNullOrEmpty(question.getTooltip())){
								toolTipImageView.setVisibility(View.VISIBLE);
								toolTipImageView.setOnClickListener(v -> ((BaseActivity) context).startPdfDocumentViewerActivity(question.getTooltip(), true));
							} else {
								toolTipImageView.setVisibility(View.GONE);
							}

							/*Display answer, if any*/
							if (question.getAnswerList() != null && question.getAnswerList().size() > 0){
								// Each non-null answer is written into the field in turn, so with
								// several answers the last one shows.
								for (SurveyAnswer answer : question.getAnswerList()){
									if (answer != null){
										input.setText(answer.getAnswer());
										if (input.getText().toString().trim().length() > 0){
											labelTextView.setVisibility(View.VISIBLE);
										}
										checkIfCanProceed();
									}
								}
							}

							/*Check if submitting new survey*/
							if (isNew || isDraft){
								// Editable: focus moves the label, and every text change re-runs
								// checkIfCanProceed so the submit button follows the input.
								input.setOnFocusChangeListener((v, hasFocus) -> {
									if (hasFocus){
										if (input.getText().toString().trim().length() == 0){
											((BaseActivity) context).slideUpLabel(labelTextView, input);
										}
									} else {
										if (input.getText().toString().trim().length() == 0){
											((BaseActivity) context).slideDownLabel(labelTextView, input, question.getQuestion());
										}
									}
								});

								input.addTextChangedListener(new TextWatcher() {
									@Override
									public void onTextChanged(CharSequence s, int start, int before, int count) {

									}

									@Override
									public void beforeTextChanged(CharSequence s, int start, int count, int after) {

									}

									@Override
									public void afterTextChanged(Editable s) {
										checkIfCanProceed();
									}
								});

							} else {																															// If getting existing survey
								// Read-only: the label is always visible and the field cannot take
								// focus.
								labelTextView.setVisibility(View.VISIBLE);
								input.setFocusable(false);
							}

							checkIfCanProceed();
							surveyQuestionPanel.addView(questionPanelLayout);


						} else if (question.getType() == 1 ) {																								// Dropdown option question type
							// Type 1, dropdown. A first option of "month & year" gives a
							// two-spinner month/year row; other dropdowns get one spinner whose
							// items depend on the first option.
							LinearLayout questionItemSpinner;
							
							// Only the first option's text, ignoring case, chooses the variant.
							if (question.getDropdownAnswerList() != null && question.getDropdownAnswerList().size() > 0
									&& !StringUtil.isNullOrEmpty(question.getDropdownAnswerList().get(0).getAnswer())
									&& question.getDropdownAnswerList().get(0).getAnswer().equalsIgnoreCase("month & year")) {				// Month & year dropdown question type
								LinearLayout questionItemTwoSpinners = (LinearLayout) questionInflater.inflate(R.layout.content_field_item_two_spinners, null);
								questionItemSpinner = questionItemTwoSpinners;
								TextView questionTextView = questionItemTwoSpinners.findViewById(R.id.textView_question);
								RelativeLayout spinner1Panel = questionItemTwoSpinners.findViewById(R.id.panel_spinner1), spinner2Panel = questionItemTwoSpinners.findViewById(R.id.panel_spinner2);
								TextView spinner1HintText = questionItemTwoSpinners.findViewById(R.id.textView_spinner1_hint),
										spinner2HintText = questionItemTwoSpinners.findViewById(R.id.textView_spinner2_hint);
								PopupDismissCatchableSpinner monthSpinner = questionItemTwoSpinners.findViewById(R.id.spinner1), yearSpinner = questionItemTwoSpinners.findViewById(R.id.spinner2);
								ImageView toolTipImageView = questionItemTwoSpinners.findViewById(R.id.imageView_tooltip);

								/*Populate question*/
								questionViewList.add(new QuestionView(monthSpinner, yearSpinner, question));
								// view1 is the month spinner and view2 the year spinner;
								// compileUserInputs stores the month as answer 0 and the year as
								// answer 1. Both stay hidden behind their hint texts until an
								// answer is restored or a panel is tapped.
								monthSpinner.setVisibility(View.GONE);
								yearSpinner.setVisibility(View.GONE);
								questionTextView.setText(question.getQuestion());
								spinner1HintText.setText(context.getString(R.string.month));
								spinner2HintText.setText(context.getString(R.string.year));

								/*Display question tool tips*/
								if (!StringUtil.isNullOrEmpty(question.getTooltip())){
									toolTipImageView.setVisibility(View.VISIBLE);
									toolTipImageView.setOnClickListener(v -> ((BaseActivity) context).startPdfDocumentViewerActivity(question.getTooltip(), true));
								} else {
									toolTipImageView.setVisibility(View.GONE);
								}

								// Position 0 holds the placeholder text, followed by the months
								// array. The adapters below disable and grey position 0, so the
								// placeholder cannot be picked again from the popup and position 0
								// always means nothing chosen.
								List<String> list = new ArrayList<>();
								list.add(context.getString(R.string.month));
								list.addAll(Arrays.asList(context.getResources().getStringArray(R.array.months)));
								
								/*Setup month spinner*/
								ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.content_spinner_item, list) {
									@Override
									public boolean isEnabled(int position) {
										return position != 0;
									}
									@Override
									public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
										View view = super.getDropDownView(position, convertView, parent);
										TextView tv = (TextView) view;
										if (position == 0) {
											tv.setTextColor(ContextCompat.getColor(context, R.color.color_edit_text_hint));
										} else {
											tv.setTextColor(ContextCompat.getColor(context, R.color.color_text_general));
										}
										return view;
									}
								};
								adapter.setDropDownViewResource(R.layout.content_spinner_item_selected);
								monthSpinner.setAdapter(adapter);
								
								List<String> list2 = new ArrayList<>();
								list2.add(context.getString(R.string.year));
								// Offers the current year and the next 19: with current year Y,
								// positions 1 to 20 hold Y to Y+19 after the placeholder at 0.
								int year = Calendar.getInstance().get(Calendar.YEAR);
								for (int i = year; i < (year + 20); i++) {
									list2.add(String.valueOf(i));
								}
								
								/*Setup year spinner*/
								ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(context, R.layout.content_spinner_item, list2) {
									@Override
									public boolean isEnabled(int position) {
										return position != 0;
									}
									@Override
									public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
										View view = super.getDropDownView(position, convertView, parent);
										TextView tv = (TextView) view;
										if (position == 0) {
											tv.setTextColor(ContextCompat.getColor(context, R.color.color_edit_text_hint));
										} else {
											tv.setTextColor(ContextCompat.getColor(context, R.color.color_text_general));
										}
										return view;
									}
								};
								adapter2.setDropDownViewResource(R.layout.content_spinner_item_selected);
								yearSpinner.setAdapter(adapter2);

								/*Display answer, if any*/
								if (question.getAnswerList() != null && question.getAnswerList().size() > 0){
									List<SurveyAnswer> answerList = question.getAnswerList();
									// The first answer sets the month and the second the year; any
									// further answers are ignored.
									for (int i = 0; i < answerList.size(); i++){
										SurveyAnswer answer = answerList.get(i);
										if (answer != null){
											if (i == 0){
												// getSelectedItemSpinnerPosition maps the stored
												// text back to an index in the same list the adapter
												// shows.
												monthSpinner.setSelection(((BaseActivity) context).getSelectedItemSpinnerPosition(list, answer.getAnswer()));
												spinner1HintText.setVisibility(View.INVISIBLE);
												monthSpinner.setVisibility(View.VISIBLE);

											} else if (i == 1){
												yearSpinner.setSelection(((BaseActivity) context).getSelectedItemSpinnerPosition(list2, answer.getAnswer()));
												spinner2HintText.setVisibility(View.INVISIBLE);
												yearSpinner.setVisibility(View.VISIBLE);
											}
											checkIfCanProceed();
										}
									}
								}

								/*Check if submitting new survey*/
								if (isNew || isDraft){
									// Tapping the panel reveals the hidden spinner and opens its
									// popup.
									spinner1Panel.setOnClickListener(v -> {
										((BaseActivity) context).hideKeyboard(false);
										monthSpinner.setVisibility(View.VISIBLE);
										monthSpinner.performClick();
									});

									// When the popup opens, the keyboard is hidden, the last text
									// field loses focus and the hint is hidden if nothing is
									// chosen yet.
									monthSpinner.addOnPopupOpenListener(() -> {
										((BaseActivity) context).hideKeyboard(false);
										editTextToClearFocus.clearFocus();

										if (monthSpinner.getSelectedItemPosition() == 0) {
											spinner1HintText.setVisibility(View.INVISIBLE);
										}
									});

									// Closing the popup without a choice puts the row back to its
									// hint-only state.
									monthSpinner.addOnPopupDismissListener(dialogInterface -> {
										if (monthSpinner.getSelectedItemPosition() == 0){
											monthSpinner.setVisibility(View.GONE);
											spinner1HintText.setVisibility(View.VISIBLE);
										}
									});

									// The selected view can be null, in which case nothing
									// changes; otherwise the hint follows the selection and the
									// submit state is rechecked.
									monthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
										@Override
										public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
											if (view != null){
												TextView tv = view.findViewById(R.id.textView_selected_spinner);
												if (position > 0){
													spinner1HintText.setVisibility(View.INVISIBLE);

												} else {
													spinner1HintText.setVisibility(View.VISIBLE);
													tv.setVisibility(View.INVISIBLE);
												}
												checkIfCanProceed();
											}
										}

										@Override
										public void onNothingSelected(AdapterView<?> adapterView) {

										}
									});


									spinner2Panel.setOnClickListener(v -> {
										((BaseActivity) context).hideKeyboard(false);
										yearSpinner.setVisibility(View.VISIBLE);
										yearSpinner.performClick();
									});

									yearSpinner.addOnPopupOpenListener(() -> {
										((BaseActivity) context).hideKeyboard(false);
										editTextToClearFocus.clearFocus();

										if (yearSpinner.getSelectedItemPosition() == 0) {
											spinner2HintText.setVisibility(View.INVISIBLE);
										}
									});

									yearSpinner.addOnPopupDismissListener(dialogInterface -> {
										if (yearSpinner.getSelectedItemPosition() == 0){
											yearSpinner.setVisibility(View.GONE);
											spinner2HintText.setVisibility(View.VISIBLE);
										}
									});



									yearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
										@Override
										public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
											if (view != null){
												TextView tv = view.findViewById(R.id.textView_selected_spinner);
												if (position > 0){
													spinner2HintText.setVisibility(View.INVISIBLE);

												} else {
													spinner2HintText.setVisibility(View.VISIBLE);
													tv.setVisibility(View.INVISIBLE);
												}
												checkIfCanProceed();
											}
										}

										@Override
										public void onNothingSelected(AdapterView<?> parent) {

										}
									});


								} else {																															// If getting existing survey
									// Read-only: both spinners are disabled but still show the
									// restored selection.
									monthSpinner.setEnabled(false);
									yearSpinner.setEnabled(false);
								}


							} else {																															// For the rest of dropdown option question type
								// Single-spinner dropdown.
								questionItemSpinner = (LinearLayout) questionInflater.inflate(R.layout.content_field_item_spinner, null);
								AnimatedRobotoMediumTextView labelTextView = questionItemSpinner.findViewById(R.id.textView_label);
								RelativeLayout spinnerPanel = questionItemSpinner.findViewById(R.id.panel_spinner);
								TextView spinnerHintText = questionItemSpinner.findViewById(R.id.textView_spinner_hint);
								PopupDismissCatchableSpinner spinner = questionItemSpinner.findViewById(R.id.spinner);
								ImageView toolTipImageView = questionItemSpinner.findViewById(R.id.imageView_tooltip);
								ExpandableHeightListView expansionPlotListView = questionItemSpinner.findViewById(R.id.listView_expansion_plot);

								// The expansion plot list under this row shows only for the
								// "number of expansion slot" question.
								expansionPlotListView.setVisibility(question.getDropdownAnswerList().get(0).getAnswer().equalsIgnoreCase("number of expansion slot")? View.VISIBLE : View.GONE);

								/*Populate question*/
								questionViewList.add(new QuestionView(spinner, null, question));
								// For 7.3 a fresh plot list and adapter are created; the adapter
								// gets the full question list, including step questions, and the
								// current flags. expansionPlotList starts empty and
								// populateExpansionPlotItem fills it once a count is selected.
								if (RSPOApplication.getInstance().currentFieldSurvey.getSurveyIdentifierId() == BaseDisplayActivity.SURVEY_IDENTIFIER_ID_73){
									expansionPlotList = new ArrayList<>();
									expansionPlotListViewAdapter = new ExpansionPlotListViewAdapter(context, expansionPlotList, dataList2, isNew, isDraft);
									expansionPlotListView.setExpanded(true);
									expansionPlotListView.setAdapter(expansionPlotListViewAdapter);
									expansionPlotListViewAdapter.notifyDataSetChanged();
									questionViewList.add(new QuestionView(spinner, null, question));
								}
								// The spinner stays hidden, with the question shown as hint, until
								// an answer is restored or the panel is tapped.
								spinner.setVisibility(View.GONE);
								labelTextView.setText(question.getQuestion());
								spinnerHintText.setText(question.getQuestion());

								/*Display question tool tips*/
								if (!StringUtil.isNullOrEmpty(question.getTooltip())){
									toolTipImageView.setVisibility(View.VISIBLE);
									toolTipImageView.setOnClickListener(v -> ((BaseActivity) context).startPdfDocumentViewerActivity(question.getTooltip(), true));
								} else {
									toolTipImageView.setVisibility(View.GONE);
								}

								// Position 0 of the items is the question text, used as
								// placeholder.
								List<DropdownAnswer> optionList = question.getDropdownAnswerList();
								List<String> list = new ArrayList<>();
								list.add(question.getQuestion());
								
								// "100 years" lists the years from 100 years back to now, each
								// inserted at position 1, so the newest comes first. With current
								// year Y the items are the question, then Y, Y-1 and so on down to
								// Y-100: 101 years in all.
								if (optionList.get(0).getAnswer().equalsIgnoreCase("100 years")){
									int currentYear = Calendar.getInstance().get(Calendar.YEAR);
									for (int i = (currentYear - 100); i <= currentYear; i++){
										list.add(1, String.valueOf(i));
									}

								} else if (optionList.get(0).getAnswer().equalsIgnoreCase("number of expansion slot")){
									/*Default expansion plot amount*/
									for (int i = 1; i < 6; i++) {
										// "number of expansion slot" offers the fixed counts 1 to
										// 5 instead of its own options.
										list.add(String.valueOf(i));
									}

								} else {
									// Otherwise every option text is added, the first one
									// included.
									for (DropdownAnswer dropdownAnswer : optionList){
										list.add(dropdownAnswer.getAnswer());
									}
								}

								/*Setup spinner*/
								ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.content_spinner_item, list) {
									@Override
									public boolean isEnabled(int position) {
										return position != 0;
									}
									@Override
									public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
										View view = super.getDropDownView(position, convertView, parent);
										TextView tv = (TextView) view;
										if (position == 0) {
											tv.setTextColor(ContextCompat.getColor(context, R.color.color_edit_text_hint));
										} else {
											tv.setTextColor(ContextCompat.getColor(context, R.color.color_text_general));
										}
										return view;
									}
								};
								adapter.setDropDownViewResource(R.layout.content_spinner_item_selected);
								spinner.setAdapter(adapter);

								/*Display answer, if any*/
								if (question.getAnswerList() != null && question.getAnswerList().size() > 0){
									for (SurveyAnswer answer : question.getAnswerList()){
										if (answer != null){
											spinnerHintText.setVisibility(View.INVISIBLE);
											// Each restored answer selects its matching item, so
											// with several answers the last one wins.
											spinner.setSelection(((BaseActivity) context).getSelectedItemSpinnerPosition(list, answer.getAnswer()));
											spinner.setVisibility(View.VISIBLE);
											labelTextView.slideUp();

											checkIfCanProceed();
										}
									}
								}

								/*Check if submitting new survey*/
								if (isNew || isDraft){
									// Editable: tapping the panel slides the label up, reveals the
									// spinner and opens it; the popup open and dismiss handlers
									// mirror those of the month/year row.
									spinnerPanel.setOnClickListener(v -> {
										((BaseActivity) context).hideKeyboard(false);
										labelTextView.slideUp();
										spinner.setVisibility(View.VISIBLE);
										spinner.performClick();
									});

									spinner.addOnPopupOpenListener(() -> {
										((BaseActivity) context).hideKeyboard(false);
										editTextToClearFocus.clearFocus();

										if (spinner.getSelectedItemPosition() == 0) {
											labelTextView.slideUp();
											spinnerHintText.setVisibility(View.INVISIBLE);
										}
									});

									spinner.addOnPopupDismissListener(dialogInterface -> {
										if (spinner.getSelectedItemPosition() == 0){
											labelTextView.slideDown();
											spinner.setVisibility(View.GONE);
											spinnerHintText.setVisibility(View.VISIBLE);
										}
									});

								} else {																																										// If getting existing survey
									// Read-only: the spinner is disabled, but the selection
									// listener below is still attached.
									spinner.setEnabled(false);
								}

								// Attached in both modes. A real choice hides the hint and, for
								// the slot-count question, resizes the expansion plot list to the
								// chosen number; the placeholder puts the label and hint back.
								spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
									@Override
									public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
										if (view != null){
											TextView tv = view.findViewById(R.id.textView_selected_spinner);

											String item = (String)parent.getItemAtPosition(position);

											if (position > 0){
												spinnerHintText.setVisibility(View.INVISIBLE);
												if (question.getDropdownAnswerList().get(0).getAnswer().equalsIgnoreCase("number of expansion slot")){
													// Items of the slot-count question are the strings
													// "1" to "5", so parseInt gets a plain number.
													populateExpansionPlotItem(Integer.parseInt(item), isNew, isDraft);
												}
											} else {
												labelTextView.slideDown();
												spinnerHintText.setVisibility(View.VISIBLE);
												tv.setVisibility(View.INVISIBLE);
											}
											checkIfCanProceed();
										}
									}

									@Override
									public void onNothingSelected(AdapterView<?> adapterView) {

									}
								});
							}

							checkIfCanProceed();
							surveyQuestionPanel.addView(questionItemSpinner);


						} else if (question.getType() == 2) {																								// Yes/N0 question type
							// Type 2, yes/no. view1 is the yes button and view2 the no button,
							// which compileUserInputs turns into "Yes" and "No".
							LinearLayout questionItemYesNo = (LinearLayout) questionInflater.inflate(R.layout.content_field_radio_button, null);
							TextView questionTextView = questionItemYesNo.findViewById(R.id.textView_question);
							RadioButton yesRadioButton = questionItemYesNo.findViewById(R.id.radioButton_yes), noRadioButton = questionItemYesNo.findViewById(R.id.radioButton_no);
							TextView yesTextView = questionItemYesNo.findViewById(R.id.textView_yes), noTextView = questionItemYesNo.findViewById(R.id.textView_no);
							LinearLayout yesPanel = questionItemYesNo.findViewById(R.id.panel_radioButton_yes), noPanel = questionItemYesNo.findViewById(R.id.panel_radioButton_no);
							ImageView toolTipImageView = questionItemYesNo.findViewById(R.id.imageView_tooltip);
							ExpandableHeightListView expansionPlotAreaListView = questionItemYesNo.findViewById(R.id.listView_expansion_plot_area);
							TextView addPeatAreaTextView = questionItemYesNo.findViewById(R.id.textView_add_area);

							expansionPlotAreaListView.setVisibility(View.GONE);
							addPeatAreaTextView.setVisibility(View.GONE);

							/*Populate question*/
							questionViewList.add(new QuestionView(yesRadioButton, noRadioButton, question));
							questionTextView.setText(question.getQuestion());

							/*Display question tool tips*/
							if (!StringUtil.isNullOrEmpty(question.getTooltip()) && !question.getTooltip().equalsIgnoreCase("prompt_q8")){
								// A tooltip of "prompt_q8" shows no tooltip icon; instead,
								// choosing yes pops the new plantings dialog.
								toolTipImageView.setVisibility(View.VISIBLE);
								toolTipImageView.setOnClickListener(v -> ((BaseActivity) context).startPdfDocumentViewerActivity(question.getTooltip(), true));
							} else {
								toolTipImageView.setVisibility(View.GONE);
							}

							/*Display answer, if any*/
							if (question.getAnswerList() != null && question.getAnswerList().size() > 0){
								for (SurveyAnswer answer : question.getAnswerList()){
									if (answer != null){
										// Only "No", in any case, checks the no button; any other
										// answer text checks yes.
										if (answer.getAnswer().equalsIgnoreCase("No")){
											yesRadioButton.setChecked(false);
											yesTextView.setTextColor(ContextCompat.getColor(context, R.color.color_edit_text_hint));
											noRadioButton.setChecked(true);
											noTextView.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));

										} else {
											yesRadioButton.setChecked(true);
											yesTextView.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
											noRadioButton.setChecked(false);
											noTextView.setTextColor(ContextCompat.getColor(context, R.color.color_edit_text_hint));
										}
										checkIfCanProceed();
									}
								}
							}

							/*Check if submitting new survey*/
							if (isNew || isDraft){
								// Choosing yes calls checkIfNextQuestionExists with 1 to show or
								// hide the following rows, clears the no button by hand and
								// rechecks the submit state.
								yesRadioButton.setOnClickListener(view -> {
									((BaseActivity) context).hideKeyboard(true);
									checkIfNextQuestionExists(question, 1, true);
									yesTextView.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
									if (noRadioButton.isChecked()){
										noRadioButton.setChecked(false);
										noTextView.setTextColor(ContextCompat.getColor(context, R.color.color_edit_text_hint));
									}
									checkIfCanProceed();

									if (!StringUtil.isNullOrEmpty(question.getTooltip()) && question.getTooltip().equalsIgnoreCase("prompt_q8")){
										// The debounce guards only the dialog, so a quick second
										// click still records the answer before returning here.
										if (SystemClock.elapsedRealtime() - lastClickTime < 2000){
											return;
										}
										lastClickTime = SystemClock.elapsedRealtime();
										((BaseActivity) context).promptDialog(context.getString(R.string.dialog_title_new_plantings),
												context.getString(R.string.dialog_desc_new_plantings), null, null,
												view1 -> ((BaseActivity) context).dismissDialog(), null);
									}
								});

								noRadioButton.setOnClickListener(view -> {
									((BaseActivity) context).hideKeyboard(true);
									checkIfNextQuestionExists(question, 2, true);
									noTextView.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
									if (yesRadioButton.isChecked()){
										yesRadioButton.setChecked(false);
										yesTextView.setTextColor(ContextCompat.getColor(context, R.color.color_edit_text_hint));
									}
									checkIfCanProceed();
								});

								// Tapping the yes panel does what the yes button does and also
								// checks the button.
								yesPanel.setOnClickListener(view -> {
									((BaseActivity) context).hideKeyboard(true);
									checkIfNextQuestionExists(question, 1, true);
									yesRadioButton.setChecked(true);
									yesTextView.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
									if (noRadioButton.isChecked()){
										noRadioButton.setChecked(false);
										noTextView.setTextColor(ContextCompat.getColor(context, R.color.color_edit_text_hint));
									}
									checkIfCanProceed();

									if (!StringUtil.isNullOrEmpty(question.getTooltip()) && question.getTooltip().equalsIgnoreCase("prompt_q8")){
										if (SystemClock.elapsedRealtime() - lastClickTime < 2000){
											return;
										}
										lastClickTime = SystemClock.elapsedRealtime();
										((BaseActivity) context).promptDialog(context.getString(R.string.dialog_title_new_plantings),
												context.getString(R.string.dialog_desc_new_plantings), null, null,
												view1 -> ((BaseActivity) context).dismissDialog(), null);
									}
								});

								// Tapping the no panel does what the no button does and also
								// checks the button.
								noPanel.setOnClickListener(view -> {
									((BaseActivity) context).hideKeyboard(true);
									checkIfNextQuestionExists(question, 2, true);
									noRadioButton.setChecked(true);
									noTextView.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
									if (yesRadioButton.isChecked()){
										yesRadioButton.setChecked(false);
										yesTextView.setTextColor(ContextCompat.getColor(context, R.color.color_edit_text_hint));
									}
									checkIfCanProceed();
								});

							} else {																																										// If getting existing survey
								// Read-only: both buttons are disabled.
								yesRadioButton.setEnabled(false);
								noRadioButton.setEnabled(false);
							}

							checkIfCanProceed();
							surveyQuestionPanel.addView(questionItemYesNo);


						} else if (question.getType() == 3) {																								//Location marking section
							// Type 3, location. The marking panel is stored on RSPOApplication so
							// onResume can swap it with the map preview.
							RSPOApplication.getInstance().locationMarkingPanel = locationPlottingContentPanel.findViewById(R.id.panel_location_marking);
							TextView locationPlottingInstruction = locationPlottingContentPanel.findViewById(R.id.textView_location_plotting_instruction);

							/*Populate question*/
							questionViewList.add(new QuestionView(mapView, null, question));
							// The QuestionView holds the MapView, which tells compileUserInputs to
							// write plottedLocationList back as this question's answer.
							locationPlottingInstruction.setText(question.getQuestion());

							/*Check if submitting new survey*/
							if (isNew || isDraft){
								// Editable: the marking panel shows and the map stays hidden until
								// locations exist; tapping the panel opens location selection for
								// a new plot.
								RSPOApplication.getInstance().locationMarkingPanel.setVisibility(View.VISIBLE);
								mapViewPanel.setVisibility(View.GONE);

								RSPOApplication.getInstance().locationMarkingPanel.setOnClickListener(v -> {
									android.util.Log.d("FieldSurveyDetails", "Location marking panel clicked.");
									// Set so onResume redraws the preview when the user comes back
									// from location selection.
									isNewlyPlotted = true;
									launchLocationSelection(0, null);
								});

							} else {																																										// If getting existing survey
								RSPOApplication.getInstance().locationMarkingPanel.setVisibility(View.GONE);
								mapViewPanel.setVisibility(View.VISIBLE);
							}

							List<Point> locationList = new ArrayList<>();
							List<SurveyLocation> surveyLocations = new ArrayList<>();

							/*Display marked location, if any*/
							if (question.getAnswerList() != null && question.getAnswerList().size() > 0){
								for (SurveyAnswer answer : question.getAnswerList()){
									if (answer != null && !StringUtil.isNullOrEmpty(answer.getAnswer())){							/*Plot location marker*/
										// A stored answer is a comma-separated list of "lat-lng"
										// pairs, the format compileUserInputs writes.
										String[] locationStringArr = answer.getAnswer().split(",");

										for (String coord : locationStringArr) {
											int dashPos;
											// When a pair starts with a minus, the separating dash
											// is searched from index 1, so a negative latitude
											// keeps its sign. "-2.5-110.3" splits into "-2.5" and
											// "110.3"; "3.1--101.7" splits at its first dash into
											// "3.1" and "-101.7".
											if (coord.indexOf("-") == 0){
												dashPos = coord.indexOf("-", 1);
											} else {
												dashPos = coord.indexOf("-");
											}

											String[] latlngStrArr = new String[2];
											latlngStrArr[0] = coord.substring(0, dashPos);
											// Each part goes through
											// StringUtil.sanitizeCoordinateComponent, and a pair
											// is kept only when both parts are non-empty
											// afterwards.
											latlngStrArr[0] = StringUtil.sanitizeCoordinateComponent(latlngStrArr[0]);
											latlngStrArr[1] = coord.substring(dashPos + 1);
											latlngStrArr[1] = StringUtil.sanitizeCoordinateComponent(latlngStrArr[1]);
											if (!StringUtil.isNullOrEmpty(latlngStrArr[0]) && !StringUtil.isNullOrEmpty(latlngStrArr[1])){
												// fromLngLat takes longitude first, hence the
												// swapped index order.
												Point location = Point.fromLngLat(Double.parseDouble(latlngStrArr[1]), Double.parseDouble(latlngStrArr[0]));
												locationList.add(location);

												SurveyLocation surveyLocation = new SurveyLocation();
												surveyLocation.setLat(Float.parseFloat(latlngStrArr[0]));
												surveyLocation.setLng(Float.parseFloat(latlngStrArr[1]));
												surveyLocations.add(surveyLocation);
											}
										}

										checkIfCanProceed();
										mapViewPanel.setVisibility(View.VISIBLE);
									}
								}
							}

							// With at least one parsed point, the preview replaces the marking
							// panel and locationList is set; the 5.2 submit check and payload read
							// it.
							if (locationList.size() > 0){
								RSPOApplication.getInstance().locationMarkingPanel.setVisibility(View.GONE);
								mapViewPanel.setVisibility(View.VISIBLE);
								RSPOApplication.getInstance().locationList = surveyLocations;

								// Loading a style drops custom layers, so the preview layers and
								// compass are added inside the load callback; the satellite button
								// turns red while street view is active.
								mapView.getMapboxMap().loadStyleUri("mapbox://styles/mapbox/streets-v12", new Style.OnStyleLoaded() {
									@Override
									public void onStyleLoaded(@NonNull Style style) {
										isStreetMap = true;
										satelliteButton.setBackgroundResource(R.drawable.red_rounded_corner_solid_button);
										MapTileLayerUtil.addMapLayersToMapPreview(context, mapView.getMapboxMap());
										MapboxUtil.initCompass(mapView);
									}
								});

								// Each tap loads the other style and re-adds the preview layers
								// after it loads. isStreetMap changes only inside the callback, so
								// it matches the style that finished loading.
								satelliteButton.setOnClickListener(v -> {
									if (isStreetMap){
										mapView.getMapboxMap().loadStyleUri("mapbox://styles/mapbox/satellite-streets-v12", new Style.OnStyleLoaded() {
											@Override
											public void onStyleLoaded(@NonNull Style style) {
												isStreetMap = false;
												satelliteButton.setBackgroundResource(R.drawable.green_rounded_corner_solid_button);
												MapTileLayerUtil.addMapLayersToMapPreview(context, mapView.getMapboxMap());
											}
										});

									} else {
										mapView.getMapboxMap().loadStyleUri("mapbox://styles/mapbox/streets-v12", new Style.OnStyleLoaded() {
											@Override
											public void onStyleLoaded(@NonNull Style style) {
												isStreetMap = true;
												satelliteButton.setBackgroundResource(R.drawable.red_rounded_corner_solid_button);
												MapTileLayerUtil.addMapLayersToMapPreview(context, mapView.getMapboxMap());
											}
										});
									}
								});

								// Draws layers, markers and polygon, fits the camera to the
								// points, then turns off gestures so the preview stays still and a
								// tap reaches the click listener below.
								MapTileLayerUtil.addLayers(context, mapView.getMapboxMap(), locationList);
								MapTileLayerUtil.addMarkers(context, locationList, mapView.getMapboxMap(), mapView);
								polygonManager = MapTileLayerUtil.drawPolygon(locationList, mapView.getMapboxMap(), mapView, polygonManager);
								MapTileLayerUtil.fixZoom(context, locationList, mapView.getMapboxMap(), mapView);
								MapTileLayerUtil.disableGestureControl(mapView);

								GesturesPlugin gesturesPlugin = (GesturesPlugin) mapView.getPlugin("MAPBOX_GESTURES_PLUGIN_ID");
								// The previous listener is removed first, so rebuilding the form
								// does not stack handlers on the same map.
								if (mapClickListener != null){
									gesturesPlugin.removeOnMapClickListener(mapClickListener);
								}
								// On an editable survey a tap asks whether to replot: yes clears
								// plottedLocationList and opens selection with status 0; view only
								// opens it with status 1 and locationList. Read-only surveys go
								// straight to view only. surveyLocationsToSend feeds only the log
								// line.
								mapClickListener = point -> {
									java.util.List<SurveyLocation> surveyLocationsToSend =
											(RSPOApplication.getInstance().locationList == null || RSPOApplication.getInstance().locationList.isEmpty())
													? convertPointsToSurveyLocations(RSPOApplication.getInstance().plottedLocationList)
													: RSPOApplication.getInstance().locationList;
									android.util.Log.d("FieldSurveyDetails", "Map click detected. point=" + point + ", surveyLocations=" + formatSurveyLocations(surveyLocationsToSend) + ", plottedPoints=" + formatPoints(RSPOApplication.getInstance().plottedLocationList));
									if (isNew || isDraft){
										((BaseActivity) context).promptButtonsDialog(context.getString(R.string.dialog_title_replot_location),
												context.getString(R.string.dialog_desc_replot_location),
												context.getString(R.string.yes), context.getString(R.string.view_only),
												view -> {
													isNewlyPlotted = true;
													RSPOApplication.getInstance().plottedLocationList = null;
													launchLocationSelection(0, null);
													((BaseActivity) context).dismissDialog();
												},
												view -> {
													launchLocationSelection(1, RSPOApplication.getInstance().locationList);
													((BaseActivity) context).dismissDialog();
												});

									} else {
										launchLocationSelection(1, RSPOApplication.getInstance().locationList);
										((BaseActivity) context).dismissDialog();
									}
									// Returning true consumes the tap.
									return true;
								};
								gesturesPlugin.addOnMapClickListener(mapClickListener);
							}

							checkIfCanProceed();
							// removeAllViews at the start of this rebuild detached the shared
							// panel, so it can be added again here.
							surveyQuestionPanel.addView(locationPlottingContentPanel);


						} else if (question.getType() == 4) {																								//Image documentation section
							// Type 4, photos, shown in a horizontal list backed by
							// RSPOApplication.surveyImageList.
							LinearLayout questionItemImage = (LinearLayout) questionInflater.inflate(R.layout.content_field_image, null);
							TextView imageInstruction = questionItemImage.findViewById(R.id.textView_image_documentation_instruction);
							RecyclerView photoRecyclerView = questionItemImage.findViewById(R.id.recyclerView_captured_photo);

							/*Populate question*/
							questionViewList.add(new QuestionView(photoRecyclerView, null, question));
							LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
							linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
							photoRecyclerView.setLayoutManager(linearLayoutManager);
							// A new shared list on each build. Editable surveys get a null entry
							// first; saved images are inserted at index 0, so the null ends up
							// last. Two saved images A then B give [B, A, null].
							RSPOApplication.getInstance().surveyImageList = new ArrayList<>();

							if (isNew || isDraft){
								RSPOApplication.getInstance().surveyImageList.add(null);
							}

							/*Display image, if any*/
							if (question.getAnswerList() != null && question.getAnswerList().size() > 0){
								for (SurveyAnswer answer : question.getAnswerList()){
									if (answer != null){
										SurveyImage surveyImage = new SurveyImage();
										// An uploaded image keeps its URL in the answer text; a
										// local one has only its file path.
										if (!StringUtil.isNullOrEmpty(answer.getAnswer())){
											surveyImage.setImageUrl(answer.getAnswer());
										} else if (!StringUtil.isNullOrEmpty(answer.getImageFilePath())){
											surveyImage.setImageFilePath(answer.getImageFilePath());
										}
										RSPOApplication.getInstance().surveyImageList.add(0, surveyImage);
										checkIfCanProceed();
									}
								}
							}

							// The adapter receives the shared list itself and is kept on
							// RSPOApplication.
							RSPOApplication.getInstance().imageRecyclerViewAdapter = new ImageRecyclerViewAdapter(context, RSPOApplication.getInstance().surveyImageList,
									isNew, isDraft, false, null, -1);

							photoRecyclerView.setAdapter(RSPOApplication.getInstance().imageRecyclerViewAdapter);
							RSPOApplication.getInstance().imageRecyclerViewAdapter.notifyDataSetChanged();
							imageInstruction.setText(question.getQuestion());

							checkIfCanProceed();
							surveyQuestionPanel.addView(questionItemImage);


						} else if (question.getType() == 5){																								//Auto-filled section
							// Type 5, an auto-filled text field that cannot take focus. Its label
							// and field are kept on RSPOApplication; onResume clears the field
							// when no plot exists.
							LinearLayout questionItemEditText = (LinearLayout) questionInflater.inflate(R.layout.content_field_item_edit_text, null);
							RSPOApplication.getInstance().preFilledLabelTextView = questionItemEditText.findViewById(R.id.textView_label);
							RSPOApplication.getInstance().preFilledEditText = questionItemEditText.findViewById(R.id.editText);
							ImageView toolTipImageView = questionItemEditText.findViewById(R.id.imageView_tooltip);

							/*Populate question*/
							questionViewList.add(new QuestionView(RSPOApplication.getInstance().preFilledEditText, null, question));
							RSPOApplication.getInstance().preFilledLabelTextView.setText(question.getQuestion());
							RSPOApplication.getInstance().preFilledEditText.setHint(question.getQuestion());

							RSPOApplication.getInstance().preFilledEditText.setFocusable(false);

							/*Display question tool tips*/
							if (!StringUtil.isNullOrEmpty(question.getTooltip())){
								toolTipImageView.setVisibility(View.VISIBLE);
								toolTipImageView.setOnClickListener(v -> ((BaseActivity) context).startPdfDocumentViewerActivity(question.getTooltip(), true));
							} else {
								toolTipImageView.setVisibility(View.GONE);
							}

							/*Display answer, if any*/
							if (question.getAnswerList() != null && question.getAnswerList().size() > 0){
								for (SurveyAnswer answer : question.getAnswerList()){
									if (answer != null){
										RSPOApplication.getInstance().preFilledEditText.setText(answer.getAnswer());
										if (RSPOApplication.getInstance().preFilledEditText.getText().toString().trim().length() > 0){
											RSPOApplication.getInstance().preFilledLabelTextView.setVisibility(View.VISIBLE);
										}
										checkIfCanProceed();
									}
								}
							}

							// Read-only: the label is always visible.
							if (!isNew && !isDraft){																	// If viewing existing survey
								RSPOApplication.getInstance().preFilledLabelTextView.setVisibility(View.VISIBLE);
							}

							checkIfCanProceed();
							surveyQuestionPanel.addView(questionItemEditText);


						} else if (question.getType() == 6){																							//Multiple choice option question type
							// Type 6, multiple choice, shown in a non-focusable text field that
							// opens a choice list.
							LinearLayout questionMultiChoiceItemEditText = (LinearLayout) questionInflater.inflate(R.layout.content_field_item_edit_text, null);
							RSPOApplication.getInstance().preFilledMultiChoiceLabelTextView = questionMultiChoiceItemEditText.findViewById(R.id.textView_label);
							RSPOApplication.getInstance().preFilledMultiChoiceEditText = questionMultiChoiceItemEditText.findViewById(R.id.editText);
							ImageView toolTipImageView = questionMultiChoiceItemEditText.findViewById(R.id.imageView_tooltip);

							/*Populate question*/
							questionViewList.add(new QuestionView(RSPOApplication.getInstance().preFilledMultiChoiceEditText, null, question));
							RSPOApplication.getInstance().preFilledMultiChoiceLabelTextView.setText(question.getQuestion());
							RSPOApplication.getInstance().preFilledMultiChoiceEditText.setHint(question.getQuestion());

							RSPOApplication.getInstance().preFilledMultiChoiceEditText.setFocusable(false);

							/*Display question tool tips*/
							if (!StringUtil.isNullOrEmpty(question.getTooltip())){
								toolTipImageView.setVisibility(View.VISIBLE);
								toolTipImageView.setOnClickListener(v -> ((BaseActivity) context).startPdfDocumentViewerActivity(question.getTooltip(), true));
							} else {
								toolTipImageView.setVisibility(View.GONE);
							}

							/*Display answer, if any*/
							if (question.getAnswerList() != null && question.getAnswerList().size() > 0){
								for (SurveyAnswer answer : question.getAnswerList()){
									if (answer != null){
										RSPOApplication.getInstance().preFilledMultiChoiceEditText.setText(answer.getAnswer());
										if (RSPOApplication.getInstance().preFilledMultiChoiceEditText.getText().toString().trim().length() > 0){
											RSPOApplication.getInstance().preFilledMultiChoiceLabelTextView.setVisibility(View.VISIBLE);
										}
										checkIfCanProceed();
									}
								}
							}

							if (isNew || isDraft){
								// Editable: a tap, after the 2000 ms debounce, opens
								// MultipleChoiceListFragment with a title, the options and the
								// current text as the existing choice.
								RSPOApplication.getInstance().preFilledMultiChoiceEditText.setOnClickListener(v -> {
									if (SystemClock.elapsedRealtime() - lastClickTime < 2000){
										return;
									}
									lastClickTime = SystemClock.elapsedRealtime();
									MultipleChoiceListFragment multipleChoiceListFragment = new MultipleChoiceListFragment();
									Bundle b = new Bundle();
									b.putString("title", context.getString(R.string.toolbar_title_land_current_use));
									// Converted to an array so Gson writes a JSON array of
									// DropdownAnswer objects.
									b.putString("options", new Gson().toJson(question.getDropdownAnswerList().toArray(new DropdownAnswer[question.getDropdownAnswerList().size()])));
									// The choice argument is left out when the field is empty.
									if (!StringUtil.isNullOrEmpty(RSPOApplication.getInstance().preFilledMultiChoiceEditText.getText().toString().trim())){
										b.putString("choice", RSPOApplication.getInstance().preFilledMultiChoiceEditText.getText().toString().trim());
									}
									multipleChoiceListFragment.setArguments(b);
									FragmentUtil.openNewFragment(context, multipleChoiceListFragment, R.anim.enter, R.anim.exit, R.id.panel_expansion_details_field_options, "OPTIONS");
								});

							} else {																	// If viewing existing survey
								RSPOApplication.getInstance().preFilledMultiChoiceLabelTextView.setVisibility(View.VISIBLE);
							}

							checkIfCanProceed();
							surveyQuestionPanel.addView(questionMultiChoiceItemEditText);
						}
					}
				}

				// 5.2 visibility pass. It indexes panel rows by dataList position, which holds
				// only while every entry added exactly one row.
				if (RSPOApplication.getInstance().currentFieldSurvey.getSurveyIdentifierId() == BaseDisplayActivity.SURVEY_IDENTIFIER_ID_52){
					if (isNew){
						// New survey: every row after the first yes/no (identifier "1" or "2") is
						// hidden. Identifiers [null, "1", null, null] hide rows 2 and 3.
						boolean hideQuestion = false;
						for (int i = 0; i < dataList.size(); i++){
							if (hideQuestion){
								surveyQuestionPanel.getChildAt(i).setVisibility(View.GONE);
							}
							if (dataList.get(i).getIdentifier() != null && (dataList.get(i).getIdentifier().equalsIgnoreCase("1")
									|| dataList.get(i).getIdentifier().equalsIgnoreCase("2"))) {
								// Questions after the first yes/no question are hidden
								hideQuestion = true;
							}
						}

					} else {																															// Hide question according to the answer
						// Existing survey: an answered yes/no replays checkIfNextQuestionExists
						// without wiping, so rows show or hide as they did when it was answered.
						boolean hideQuestion = false;
						for (int i = 0; i < dataList.size(); i++) {
							Question question = dataList.get(i);
							if (question != null){
								if (hideQuestion){
									surveyQuestionPanel.getChildAt(i).setVisibility(View.GONE);
								}
								List<SurveyAnswer> answerList = question.getAnswerList();
								if (answerList != null && answerList.size() > 0){
									for (int j = 0; j < answerList.size(); j++){
										SurveyAnswer answer = answerList.get(j);

										if (!StringUtil.isNullOrEmpty(question.getIdentifier()) && (question.getIdentifier().equalsIgnoreCase("1")
												|| question.getIdentifier().equalsIgnoreCase("2"))) {
											if (answer == null || StringUtil.isNullOrEmpty(answer.getAnswer())){
												hideQuestion = true;
											} else {
												// Only a literal "Yes" or "No" is replayed, as 1 or
												// 2; other answer text changes nothing.
												if (answer.getAnswer().equalsIgnoreCase("Yes") || answer.getAnswer().equalsIgnoreCase("No")){
													int answerValue = answer.getAnswer().equalsIgnoreCase("Yes") ? 1 : 2;
													checkIfNextQuestionExists(dataList.get(i), answerValue, false);
												}
											}
										}
									}
								} else {
									if (!StringUtil.isNullOrEmpty(question.getIdentifier()) && (question.getIdentifier().equalsIgnoreCase("1")
											|| question.getIdentifier().equalsIgnoreCase("2"))) {
										// Unanswered yes/no question hides the remaining questions
										hideQuestion = true;
									}
								}
							}
						}
					}
				}
			}
			
			// Reached even when no rows were built.
			showQuestionPanelLayout();
		}
	}

	/**
	 * Recomputes whether the survey can be submitted, records it on currentFieldSurvey and enables
	 * or disables the submit button; it runs after every change and every restored answer. The
	 * enabled button's handler, debounced by 2000 ms, compiles the inputs, then with network
	 * starts the image upload when the farmer has a server id or checks the farmer first; without
	 * network it shows a dialog.
	 */
	public static void checkIfCanProceed() {
		// Returns early once onDetach has cleared the survey.
		if (RSPOApplication.getInstance().currentFieldSurvey == null) {
			return;
		}
		
		boolean can;

		// Any survey that is not 5.2 is validated with the 7.3 rules.
		can = RSPOApplication.getInstance().currentFieldSurvey.getSurveyIdentifierId() == BaseDisplayActivity.SURVEY_IDENTIFIER_ID_52 ? isAll52QuestionsAnswered() : isAll73QuestionsAnswered();
		if (can){
			RSPOApplication.getInstance().currentFieldSurvey.setCanSubmit(true);
			((BaseActivity) context).enableButton(submitSurveyButton, view -> {
				if (SystemClock.elapsedRealtime() - lastClickTime < 2000){
					return;
				}

				lastClickTime = SystemClock.elapsedRealtime();
				compileUserInputs();

				if (AppUtil.isNetworkConnected(context)){
					// A farmer with id 0 is not yet on the server, so it is checked, and created
					// if needed, before any upload.
					if (farmerOfSurvey != null && farmerOfSurvey.getId() != 0){						//If got farmer ID
						if (RSPOApplication.getInstance().currentFieldSurvey.getSurveyIdentifierId() == BaseDisplayActivity.SURVEY_IDENTIFIER_ID_52){
							uploadImages52ToAmazon(context, RSPOApplication.getInstance().surveyImageList);
						} else {
							// finishUpload is zeroed again inside uploadImages73ToAmazon.
							finishUpload = 0;
							uploadImages73ToAmazon(context, RSPOApplication.getInstance().currentFieldSurvey);
						}
					} else {																		//If no farmer ID
						checkFarmerExistencePostRequest(context, farmerOfSurvey);
					}
				} else {
					((BaseActivity) context).promptDialog(context.getString(R.string.dialog_title_no_internet), context.getString(R.string.dialog_desc_no_internet),
							null, null, view1 -> ((BaseActivity) context).dismissDialog(), null);
				}
			}, materialRippleLayout);

		} else {
			RSPOApplication.getInstance().currentFieldSurvey.setCanSubmit(false);
			((BaseActivity) context).disableButton(submitSurveyButton, materialRippleLayout);
		}
	}

	/**
	 * Asks the server whether the farmer exists. On success the returned farmer is added to farmer
	 * selection, becomes the survey's farmer id, and the image upload for the survey type starts.
	 * "Farmer Not Exist" leads to createFarmerPostRequest, a 500 shows a server error dialog,
	 * other failures go to handleFailedRequest, and a network failure only closes the progress
	 * dialog. OkHttp calls back on a background thread, so UI work goes through runOnUiThread.
	 */
	public static void checkFarmerExistencePostRequest(final Context context, final Farmer farmer){
		((BaseActivity) context).showNonCancelableProgressDialog();
		OkHttpListener.getInstance().newCall(OkHttpListener.getCheckFarmerExistence(context, farmer)).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, final IOException e) {
				((BaseActivity) context).runOnUiThread(((BaseActivity) context)::dismissProgressDialog);
				Log.i("### Failure", "Check Farmer Existence Failed - " + e.getMessage());
			}

			@Override
			public void onResponse(Call call, final Response response) throws IOException {
				// Any response may carry a new Authorization header, handed to handleRefreshToken
				// before the result is handled.
				final String authorizationKey = response.headers().get("Authorization");
				if (authorizationKey != null){
					((BaseActivity) context).handleRefreshToken(authorizationKey);
				}

				if (response.isSuccessful()){
					// The body is read on the background thread; a null parse result skips the
					// upload but still closes the progress dialog.
					final Farmer farmer = new Gson().fromJson(response.body().string(), Farmer.class);
					((BaseActivity) context).runOnUiThread(() -> {
						if (farmer != null) {
							FarmerSelectionFragment.addNewFarmer(context, farmer);
							RSPOApplication.getInstance().currentFieldSurvey.setFarmerId(farmer.getId());

							if (RSPOApplication.getInstance().currentFieldSurvey.getSurveyIdentifierId() == BaseDisplayActivity.SURVEY_IDENTIFIER_ID_52){
								uploadImages52ToAmazon(context, RSPOApplication.getInstance().surveyImageList);
							} else {
								finishUpload = 0;
								uploadImages73ToAmazon(context, RSPOApplication.getInstance().currentFieldSurvey);
							}
						}

						((BaseActivity) context).dismissProgressDialog();
					});

				} else {
					if (response.code() == 500) {
						// This path never reads the body, so the response is closed here.
						response.close();
						((BaseActivity) context).runOnUiThread(() -> {
							((BaseActivity) context).dismissProgressDialog();
							((BaseActivity) context).promptDialog(context.getString(R.string.dialog_title_internal_server_error), context.getString(R.string.dialog_desc_internal_server_error),
									null, null, view -> ((BaseActivity) context).dismissDialog(), null);
						});
					} else {
						final ResponseMessage responseMessage = AppUtil.parseResponseMessage(response);
						((BaseActivity) context).runOnUiThread(() -> {
							((BaseActivity) context).dismissProgressDialog();

							// The message is compared ignoring case; any other message goes to the
							// host's general failure handling.
							if (!StringUtil.isNullOrEmpty(responseMessage.getMessage()) && responseMessage.getMessage().equalsIgnoreCase("Farmer Not Exist")){
								createFarmerPostRequest(context, farmer);
							} else {
								((BaseActivity) context).handleFailedRequest(responseMessage);
							}
						});
					}
				}
			}
		});
	}

	/**
	 * Creates the farmer on the server. Success continues exactly as for a found farmer, and
	 * errors get the same 500 and failure handling as the existence check.
	 */
	private static void createFarmerPostRequest(final Context context, final Farmer farmer){
		((BaseActivity) context).showNonCancelableProgressDialog();
		OkHttpListener.getInstance().newCall(OkHttpListener.postCreateFarmer(context, farmer)).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, final IOException e) {
				((BaseActivity) context).runOnUiThread(((BaseActivity) context)::dismissProgressDialog);
				Log.i("### Failure", "Create Farmer Failed - " + e.getMessage());
			}

			@Override
			public void onResponse(Call call, final Response response) throws IOException {
				final String authorizationKey = response.headers().get("Authorization");
				if (authorizationKey != null){
					((BaseActivity) context).handleRefreshToken(authorizationKey);
				}

				if (response.isSuccessful()){
					final Farmer farmer = new Gson().fromJson(response.body().string(), Farmer.class);
					((BaseActivity) context).runOnUiThread(() -> {
						if (farmer != null){
							FarmerSelectionFragment.addNewFarmer(context, farmer);
							RSPOApplication.getInstance().currentFieldSurvey.setFarmerId(farmer.getId());
							
							if (RSPOApplication.getInstance().currentFieldSurvey.getSurveyIdentifierId() == BaseDisplayActivity.SURVEY_IDENTIFIER_ID_52){
								uploadImages52ToAmazon(context, RSPOApplication.getInstance().surveyImageList);
							} else {
								finishUpload = 0;
								uploadImages73ToAmazon(context, RSPOApplication.getInstance().currentFieldSurvey);
							}
						}

						((BaseActivity) context).dismissProgressDialog();
					});

				} else {
					if (response.code() == 500){
						response.close();
						((BaseActivity) context).runOnUiThread(() -> {
							((BaseActivity) context).dismissProgressDialog();
							((BaseActivity) context).promptDialog(context.getString(R.string.dialog_title_internal_server_error), context.getString(R.string.dialog_desc_internal_server_error),
									null, null, view -> ((BaseActivity) context).dismissDialog(), null);
						});
					} else {
						final ResponseMessage responseMessage = AppUtil.parseResponseMessage(response);
						((BaseActivity) context).runOnUiThread(() -> {
							((BaseActivity) context).dismissProgressDialog();
							((BaseActivity) context).handleFailedRequest(responseMessage);
						});
					}
				}
			}
		});
	}

	/**
	 * Uploads every 7.3 image not yet on S3: images of "ADD PEAT AREA" and "ADD FOREST AREA"
	 * answers and files of type 4 answers, across all slots. totalUpload counts each upload as it
	 * starts; each completion stores the URL, increments finishUpload and calls
	 * check73ImageUploadFinished, which builds the payload when both match. With nothing to upload
	 * the payload is built at once. An upload error only closes the progress dialog.
	 */
	public static void uploadImages73ToAmazon(final Context context, final FieldSurvey fieldSurvey){
		((BaseActivity) context).showNonCancelableProgressDialog();
		if (fieldSurvey != null && fieldSurvey.getSurveyInfo() != null && fieldSurvey.getSurveyInfo().getQuestionAndAnswerList() != null){
			// Both counters restart for each submit attempt.
			totalUpload = 0;
			finishUpload = 0;

			final List<Question> questionList = fieldSurvey.getSurveyInfo().getQuestionAndAnswerList();
			if (questionList != null && questionList.size() > 0) {

				for (int i = 0; i < questionList.size(); i++) {
					Question question = questionList.get(i);

					if (question != null) {

						List<Question> expansionQuestionList = question.getExpansionQuestionAnswerList();
						// Only the nested expansion lists are scanned, and every slot entry is
						// visited.
						if (expansionQuestionList != null && expansionQuestionList.size() > 0) {
							for (int j = 0; j < expansionQuestionList.size(); j++) {

								Question question1 = expansionQuestionList.get(j);
								// The first option's text, ignoring case, marks peat and forest
								// area questions, whose answers carry image lists.
								if (question1.getDropdownAnswerList() != null && question1.getDropdownAnswerList().size() > 0
										&& !StringUtil.isNullOrEmpty(question1.getDropdownAnswerList().get(0).getAnswer())
										&& question1.getDropdownAnswerList().get(0).getAnswer().equalsIgnoreCase("ADD PEAT AREA")) {			// Find peat area to upload photo, if any
									List<SurveyAnswer> answerList = question1.getAnswerList();
									if (answerList != null && answerList.size() > 0) {
										for (SurveyAnswer answer : answerList) {
											List<SurveyImage> surveyImageList = answer.getAnswerImage();
											if (surveyImageList != null && surveyImageList.size() > 0) {
												for (SurveyImage surveyImage : surveyImageList) {
													// Images that already have a URL were uploaded
													// earlier and are skipped.
													if (surveyImage != null && StringUtil.isNullOrEmpty(surveyImage.getImageUrl())) {
														totalUpload++;
														File file = new File(surveyImage.getImageFilePath());
														String objectKey = AmazonUtil.getObjectKey(file.getAbsolutePath());
														// A new S3 client and TransferUtility are made for
														// each file; the listener keeps the client to build
														// the URL.
														AmazonS3 s3Client = new AmazonS3Client(AmazonUtil.getCredentialsProvider());
														TransferUtility transferUtility = new TransferUtility(s3Client, context);

														TransferObserver transferObserver = transferUtility.upload(AmazonUtil.BUCKET_NAME, objectKey, file);
														transferObserver.setTransferListener(new TransferListener() {
															@Override
															public void onStateChanged(int i, TransferState transferState) {
																// Only COMPLETED is acted on; other states leave the
																// counts unchanged.
																if (transferState == TransferState.COMPLETED) {
																	finishUpload++;
																	Calendar expiration = Calendar.getInstance();
																	expiration.add(Calendar.YEAR, 10);
																	expiration.getTime();

																	// getUrl builds the object URL from bucket and key;
																	// it is stored as both image and imageUrl, so
																	// convertData73ToSubmissionInfo keeps the entry.
																	URL url = s3Client.getUrl(AmazonUtil.BUCKET_NAME, objectKey);
																	Log.i("### URL: ", url.toString());
																	surveyImage.setImage(url.toString());
																	surveyImage.setImageUrl(url.toString());
																	check73ImageUploadFinished(context);
																}
															}

															@Override
															public void onProgressChanged(int i, long l, long l1) {
																Log.i("### Progress", "Current: " + l + ", " + l1);
															}

															@Override
															public void onError(int i, Exception e) {
																((BaseActivity) context).runOnUiThread(((BaseActivity) context)::dismissProgressDialog);
																Log.i("### Failed", "Failed");
															}
														});
													}
												}
											}
										}
									}

								} else if (question1.getDropdownAnswerList() != null && question1.getDropdownAnswerList().size() > 0
										&& !StringUtil.isNullOrEmpty(question1.getDropdownAnswerList().get(0).getAnswer())
										&& question1.getDropdownAnswerList().get(0).getAnswer().equalsIgnoreCase("ADD FOREST AREA")) { 		// Find forest area to upload photo, if any
									List<SurveyAnswer> answerList = question1.getAnswerList();
									if (answerList != null && answerList.size() > 0) {
										for (SurveyAnswer answer : answerList) {
											List<SurveyImage> surveyImageList = answer.getAnswerImage();
											if (surveyImageList != null && surveyImageList.size() > 0) {
												for (SurveyImage surveyImage : surveyImageList) {
													if (surveyImage != null && StringUtil.isNullOrEmpty(surveyImage.getImageUrl())) {
														totalUpload++;
														File file = new File(surveyImage.getImageFilePath());
														String objectKey = AmazonUtil.getObjectKey(file.getAbsolutePath());
														AmazonS3 s3Client = new AmazonS3Client(AmazonUtil.getCredentialsProvider());
														TransferUtility transferUtility = new TransferUtility(s3Client, context);

														TransferObserver transferObserver = transferUtility.upload(AmazonUtil.BUCKET_NAME, objectKey, file);
														transferObserver.setTransferListener(new TransferListener() {
															@Override
															public void onStateChanged(int i, TransferState transferState) {
																if (transferState == TransferState.COMPLETED) {
																	finishUpload++;
																	Calendar expiration = Calendar.getInstance();
																	expiration.add(Calendar.YEAR, 10);
																	expiration.getTime();

																	URL url = s3Client.getUrl(AmazonUtil.BUCKET_NAME, objectKey);
																	Log.i("### URL: ", url.toString());
																	surveyImage.setImage(url.toString());
																	surveyImage.setImageUrl(url.toString());
																	check73ImageUploadFinished(context);
																}
															}

															@Override
															public void onProgressChanged(int i, long l, long l1) {
																Log.i("### Progress", "Current: " + l + ", " + l1);
															}

															@Override
															public void onError(int i, Exception e) {
																((BaseActivity) context).runOnUiThread(((BaseActivity) context)::dismissProgressDialog);
																Log.i("### Failed", "Failed");
															}
														});
													}
												}
											}
										}
									}

								} else if (question1.getType() == 4) {							//Image documentation section
									List<SurveyAnswer> answerList = question1.getAnswerList();						// Find image documentation to upload photo, if any

									if (answerList != null && answerList.size() > 0) {
										for (SurveyAnswer answer : answerList) {
											// For type 4 an empty answer marks a local file still
											// to upload; its path is read, and the URL replaces
											// the answer when done.
											if (StringUtil.isNullOrEmpty(answer.getAnswer())) {
												totalUpload++;
												File file = new File(answer.getImageFilePath());
												String objectKey = AmazonUtil.getObjectKey(file.getAbsolutePath());
												AmazonS3 s3Client = new AmazonS3Client(AmazonUtil.getCredentialsProvider());
												TransferUtility transferUtility = new TransferUtility(s3Client, context);

												TransferObserver transferObserver = transferUtility.upload(AmazonUtil.BUCKET_NAME, objectKey, file);
												transferObserver.setTransferListener(new TransferListener() {
													@Override
													public void onStateChanged(int i, TransferState transferState) {
														if (transferState == TransferState.COMPLETED) {
															finishUpload++;
															Calendar expiration = Calendar.getInstance();
															expiration.add(Calendar.YEAR, 10);
															expiration.getTime();

															URL url = s3Client.getUrl(AmazonUtil.BUCKET_NAME, objectKey);
															Log.i("### URL: ", url.toString());
															answer.setAnswer(url.toString());
															check73ImageUploadFinished(context);
														}
													}

													@Override
													public void onProgressChanged(int i, long l, long l1) {
														Log.i("### Progress", "Current: " + l + ", " + l1);
													}

													@Override
													public void onError(int i, Exception e) {
														((BaseActivity) context).runOnUiThread(((BaseActivity) context)::dismissProgressDialog);
														Log.i("### Failed", "Failed");
													}
												});
											}
										}
									}
								}
							}
						}
					}
				}

				// Zero means every image already had a URL, so the payload is built right away.
				if (totalUpload == 0){
					((BaseActivity) context).dismissProgressDialog();
					convertData73ToSubmissionInfo(context, RSPOApplication.getInstance().currentFieldSurvey);
				}
			}
		}
	}

	/**
	 * Builds the 7.3 payload once the completed count reaches the started count; with three
	 * uploads, the first two completions return and the third moves on.
	 */
	private static void check73ImageUploadFinished(Context context){
		if (totalUpload == finishUpload){
			((BaseActivity) context).dismissProgressDialog();
			convertData73ToSubmissionInfo(context, RSPOApplication.getInstance().currentFieldSurvey);
		}
	}

	/**
	 * Uploads the 5.2 photos in surveyImageList that have no URL, skipping null entries. Waiting
	 * for network cancels transfers and closes the dialog. On each completion, once every non-null
	 * image has a URL, the type 4 question's answers are rebuilt from the URLs and the payload is
	 * built. With nothing to upload the payload is built at once.
	 */
	public static void uploadImages52ToAmazon(final Context context, final List<SurveyImage> surveyImageList){
		((BaseActivity) context).showNonCancelableProgressDialog();
		if (surveyImageList != null && surveyImageList.size() > 0){
			totalUpload = 0;
			
			for (final SurveyImage surveyImage : surveyImageList){
				if (surveyImage != null && StringUtil.isNullOrEmpty(surveyImage.getImageUrl())){
					File file = new File(surveyImage.getImageFilePath());
					final String objectKey = AmazonUtil.getObjectKey(file.getAbsolutePath());
					final AmazonS3 s3Client = new AmazonS3Client(AmazonUtil.getCredentialsProvider());
					final TransferUtility transferUtility = new TransferUtility(s3Client, context);

					TransferObserver transferObserver = transferUtility.upload(AmazonUtil.BUCKET_NAME, objectKey, file);
					// Here totalUpload only tells whether anything was started.
					totalUpload++;
					
					transferObserver.setTransferListener(new TransferListener() {
						@Override
						public void onStateChanged(int transferId, TransferState transferState) {
							if (transferState == TransferState.WAITING_FOR_NETWORK){
								transferUtility.cancelAllWithType(TransferType.ANY);
								((BaseActivity) context).runOnUiThread(((BaseActivity) context)::dismissProgressDialog);
								
							} else if (transferState == TransferState.COMPLETED){
								Calendar expiration = Calendar.getInstance();
								expiration.add(Calendar.YEAR, 10);
								expiration.getTime();

								URL url = s3Client.getUrl(AmazonUtil.BUCKET_NAME, objectKey);
								Log.i("### URL: ", url.toString());
								surveyImage.setImageUrl(url.toString());
								
								// The check runs on every completion, so the answers are rebuilt
								// only after the last outstanding image gets its URL.
								if (isAllImagesUploaded(surveyImageList)){
									((BaseActivity) context).dismissProgressDialog();
									List<Question> questionList = RSPOApplication.getInstance().currentFieldSurvey.getSurveyInfo().getQuestionAndAnswerList();
									for (Question question : questionList){
										if (question.getType() == 4){
											// Answers are rebuilt from URLs only, in list order;
											// local file paths are not carried over.
											List<SurveyAnswer> surveyAnswerList = new ArrayList<>();
											
											for (SurveyImage surveyImage : surveyImageList){
												if (surveyImage != null && !StringUtil.isNullOrEmpty(surveyImage.getImageUrl())) {
													SurveyAnswer surveyAnswer = new SurveyAnswer();
													surveyAnswer.setAnswer(surveyImage.getImageUrl());
													surveyAnswerList.add(surveyAnswer);
												}
											}
											// Set through the question's position found by id,
											// then the payload is built.
											RSPOApplication.getInstance().currentFieldSurvey.getSurveyInfo().getQuestionAndAnswerList()
													.get(getQuestionPosition(questionList, question.getId())).setAnswerList(surveyAnswerList);
											convertData52ToSubmissionInfo(context, RSPOApplication.getInstance().currentFieldSurvey);
										}
									}
								}
							}
						}

						@Override
						public void onProgressChanged(int transferId, long current, long total) {
							Log.i("### Progress", "Current: " + current + ", " + total);
						}

						@Override
						public void onError(int transferId, Exception ex) {
							((BaseActivity) context).runOnUiThread(((BaseActivity) context)::dismissProgressDialog);
							Log.i("### Failed", "Failed");
						}
					});
				}
			}

			if (totalUpload == 0){
				((BaseActivity) context).dismissProgressDialog();
				convertData52ToSubmissionInfo(context, RSPOApplication.getInstance().currentFieldSurvey);
			}
		}
	}

	/**
	 * Builds the 5.2 Survey payload: farmer id, survey type, title, creation time (now when none
	 * was stored), plantation size, one QuestionAnswer per question with an answer list, and the
	 * plot locations. A confirm dialog shows the group manager's name and company; confirming
	 * submits a survey without a server id or edits an existing one by id.
	 */
	private static void convertData52ToSubmissionInfo(final Context context, final FieldSurvey fieldSurvey){
		
		final Survey survey = new Survey();
		survey.setFarmerId(fieldSurvey.getFarmerId());
		survey.setType_of_survey(fieldSurvey.getSurveyIdentifierId());
		survey.setSurvey_title(fieldSurvey.getTitle());
		survey.setSurveyCreatedAt(!StringUtil.isNullOrEmpty(fieldSurvey.getSurveyCreatedAt()) ? fieldSurvey.getSurveyCreatedAt() : DateTimeUtil.getCurrentDateTime());
		// Reads the Survey inside survey info, which compileUserInputs creates when a "size"
		// question exists.
		survey.setSize_of_plantation(fieldSurvey.getSurveyInfo().getSurvey().getSizeOfCurrentPlantation());

		List<QuestionAnswer> questionAnswerList = new ArrayList<>();

		List<Question> questionList = fieldSurvey.getSurveyInfo().getQuestionAndAnswerList();
		for (Question question : questionList){
			// Questions with a null answer list, including those compileUserInputs cleared as
			// hidden, are left out.
			if (question.getAnswerList() != null){
				List<SurveyAnswer> answerList = question.getAnswerList();
				if (answerList != null){
					QuestionAnswer questionAnswer = new QuestionAnswer();
					questionAnswer.setQuestion_id(question.getId());
					questionAnswer.setAnswerArray(answerList);
					questionAnswerList.add(questionAnswer);
				}
			}
		}
		survey.setSurvey(questionAnswerList);

		// locationList wins when set; otherwise the type 3 answer is parsed with the same
		// "lat-lng" rules used for display.
		if (RSPOApplication.getInstance().locationList == null){
			for (Question question : questionList){
				if (question.getType() == 3){
					List<SurveyLocation> surveyLocationList = new ArrayList<>();
					for (SurveyAnswer answer : question.getAnswerList()){

						if (answer != null && !StringUtil.isNullOrEmpty(answer.getAnswer())){
							String[] locationStringArr = answer.getAnswer().split(",");
							for (String locationStr : locationStringArr) {
								int dashPos;
								if (locationStr.indexOf("-") == 0){
									dashPos = locationStr.indexOf("-", 1);
								} else {
									dashPos = locationStr.indexOf("-");
								}
								String[] latlngStrArr = new String[2];

								latlngStrArr[0] = locationStr.substring(0, dashPos);
								latlngStrArr[0] = StringUtil.sanitizeCoordinateComponent(latlngStrArr[0]);
								latlngStrArr[1] = locationStr.substring(dashPos + 1);
								latlngStrArr[1] = StringUtil.sanitizeCoordinateComponent(latlngStrArr[1]);
								if (!StringUtil.isNullOrEmpty(latlngStrArr[0]) && !StringUtil.isNullOrEmpty(latlngStrArr[1])){
									SurveyLocation surveyLocation = new SurveyLocation();
									surveyLocation.setLat(Float.parseFloat(latlngStrArr[0]));
									surveyLocation.setLng(Float.parseFloat(latlngStrArr[1]));
									surveyLocationList.add(surveyLocation);
								}
							}
						}
					}
					survey.setSurveyLocationList(surveyLocationList);
					// Only the first location question is used.
					break;
				}
			}
		} else {
			survey.setSurveyLocationList(RSPOApplication.getInstance().locationList);
		}

		/*Confirm submission with group manager details*/
		CacheManagerUtil.getInstance();
		((BaseActivity) context).promptDialog(context.getString(R.string.dialog_title_confirm_report), context.getString(R.string.dialog_desc_confirm_report),
				CacheManagerUtil.getUserData(context).getGroupManager().getName(), CacheManagerUtil.getUserData(context).getGroupManager().getCompany(),
				view -> {
					((BaseActivity) context).dismissDialog();
					// A server id of 0 means the survey was never submitted, so it goes to the
					// submit endpoint; otherwise the id is set on the payload and sent as an edit.
					if (fieldSurvey.getId() == 0){
						surveySubmitPostRequest(context, survey);						// Submit survey
					} else {
						survey.setId(fieldSurvey.getId());
						surveyEditPostRequest(context, survey);							// Edit survey
					}
				}, null);
	}

	/**
	 * Builds the 7.3 payload: one QuestionAnswer wrapper holding the main questions and one
	 * ExpansionSlot per slot entry. For each slot it fills the slot id, size, title and location
	 * list from matching questions, turns every question into a QuestionAnswer, keeps only images
	 * with a URL, and files untitled questions as main questions and titled ones under the slot.
	 * The same confirm dialog then submits or edits as on the 5.2 path.
	 */
	private static void convertData73ToSubmissionInfo(Context context, FieldSurvey fieldSurvey){
		final Survey survey = new Survey();
		survey.setFarmerId(fieldSurvey.getFarmerId());
		survey.setType_of_survey(fieldSurvey.getSurveyIdentifierId());
		survey.setSurvey_title(fieldSurvey.getTitle());
		survey.setSurveyCreatedAt(!StringUtil.isNullOrEmpty(fieldSurvey.getSurveyCreatedAt()) ? fieldSurvey.getSurveyCreatedAt() : DateTimeUtil.getCurrentDateTime());
		survey.setSurvey(new ArrayList<>());
		survey.getSurvey().add(new QuestionAnswer());

		List<QuestionAnswer> questionAnswerList2 = new ArrayList<>();
		List<ExpansionSlot> expansionSlotList = new ArrayList<>();
		SurveyInfo surveyInfo = fieldSurvey.getSurveyInfo();
		for (int i = 0; i < surveyInfo.getQuestionAndAnswerList().size(); i++) {
			ExpansionSlot expansionSlot = new ExpansionSlot();
			// Each slot's expansion list is used without a null check, so every slot entry needs
			// one.
			expansionSlot.setExpansion_id(fieldSurvey.getSurveyInfo().getQuestionAndAnswerList().get(i).getExpansionId());
			expansionSlot.setQuestion(new ArrayList<>());
			
			List<SurveyLocation> surveyLocationList = new ArrayList<>();
			for (int j = 0; j < surveyInfo.getQuestionAndAnswerList().get(i).getExpansionQuestionAnswerList().size(); j++) {
				// An empty first answer of the "hcv_1_3_probability_9" question is set to "Low" in
				// the survey itself before being copied.
				if (!StringUtil.isNullOrEmpty(surveyInfo.getQuestionAndAnswerList().get(i).getExpansionQuestionAnswerList().get(j).getIdentifier())
						&& surveyInfo.getQuestionAndAnswerList().get(i).getExpansionQuestionAnswerList().get(j).getIdentifier().equalsIgnoreCase("hcv_1_3_probability_9")
						&& surveyInfo.getQuestionAndAnswerList().get(i).getExpansionQuestionAnswerList().get(j).getAnswerList() != null
						&& surveyInfo.getQuestionAndAnswerList().get(i).getExpansionQuestionAnswerList().get(j).getAnswerList().size() > 0) {
					if (StringUtil.isNullOrEmpty(surveyInfo.getQuestionAndAnswerList().get(i).getExpansionQuestionAnswerList().get(j).getAnswerList().get(0).getAnswer())) {
						surveyInfo.getQuestionAndAnswerList().get(i).getExpansionQuestionAnswerList().get(j).getAnswerList().get(0).setAnswer("Low");
					}
				}

				Question question = surveyInfo.getQuestionAndAnswerList().get(i).getExpansionQuestionAnswerList().get(j);
				// The "size" question sets the slot's proposed size; the last non-empty answer
				// wins and has to parse as a float.
				if (question.getIdentifier() != null && question.getIdentifier().equals("size")) {
					for (int k = 0; k < question.getAnswerList().size(); k++) {
						if (question.getAnswerList().get(k).getAnswer() != null && question.getAnswerList().get(k).getAnswer().length() > 0) {
							expansionSlot.setSize_of_proposed(Float.valueOf(question.getAnswerList().get(k).getAnswer()));
						}
					}

				} else if (question.getIdentifier() != null && question.getIdentifier().equals("title")) {
					for (int k = 0; k < question.getAnswerList().size(); k++) {
						if (question.getAnswerList().get(k).getAnswer() != null && question.getAnswerList().get(k).getAnswer().length() > 0) {
							expansionSlot.setExpansion_title(question.getAnswerList().get(k).getAnswer());
						}
					}
				} else if (question.getType() == 3) {
					// A location question's first answer is parsed into the slot's location list
					// with the same dash rules as elsewhere.
					String[] locationStringArr = question.getAnswerList().get(0).getAnswer().split(",");
					for (String locationStr : locationStringArr) {
						int dashPos;
						if (locationStr.indexOf("-") == 0){
							dashPos = locationStr.indexOf("-", 1);
						} else {
							dashPos = locationStr.indexOf("-");
						}
						String[] latlngStrArr = new String[2];

						latlngStrArr[0] = locationStr.substring(0, dashPos);
						latlngStrArr[0] = StringUtil.sanitizeCoordinateComponent(latlngStrArr[0]);
						latlngStrArr[1] = locationStr.substring(dashPos + 1);
						latlngStrArr[1] = StringUtil.sanitizeCoordinateComponent(latlngStrArr[1]);
						if (!StringUtil.isNullOrEmpty(latlngStrArr[0]) && !StringUtil.isNullOrEmpty(latlngStrArr[1])){
							SurveyLocation surveyLocation = new SurveyLocation();
							surveyLocation.setLat(Float.parseFloat(latlngStrArr[0]));
							surveyLocation.setLng(Float.parseFloat(latlngStrArr[1]));
							surveyLocationList.add(surveyLocation);
						}
					}
				}

				// The identifier is sent as "" when missing; the answer array is the question's
				// own list, so the image changes below also change the survey.
				QuestionAnswer questionAnswer = new QuestionAnswer();
				questionAnswer.setQuestion_id(question.getId());
				questionAnswer.setQuestion_identifier(question.getIdentifier() != null && question.getIdentifier().length() > 0 ? question.getIdentifier() : "");
				questionAnswer.setAnswerArray(question.getAnswerList());

				if (questionAnswer.getAnswerArray() != null && questionAnswer.getAnswerArray().size() > 0) {
					for (int k = 0; k < questionAnswer.getAnswerArray().size(); k++) {
						if (questionAnswer.getAnswerArray().get(k) != null && questionAnswer.getAnswerArray().get(k).getAnswerImage() != null) {
							for (int l = 0; l < questionAnswer.getAnswerArray().get(k).getAnswerImage().size(); l++) {
								// Entries with a URL copy it into image; null entries and those
								// without a URL are removed, and l steps back so the next entry is
								// not skipped. Images [a with URL, b without, c with URL]: b is
								// removed at l=1, l comes back to 1 and c is checked.
								if (questionAnswer.getAnswerArray().get(k).getAnswerImage().get(l) != null && questionAnswer.getAnswerArray().get(k).getAnswerImage().get(l).getImageUrl() != null) {
									String imageUrl = questionAnswer.getAnswerArray().get(k).getAnswerImage().get(l).getImageUrl();
									questionAnswer.getAnswerArray().get(k).getAnswerImage().get(l).setImage(imageUrl);
								} else {
									questionAnswer.getAnswerArray().get(k).getAnswerImage().remove(l);
									l--;
								}
							}
						}
					}
				}

				/*For population of main question or expansion question list*/
				if (question.getTitle() == null || question.getTitle().length() == 0) {
					// Untitled questions are main questions and only the first two met are kept,
					// so when every slot repeats the same main questions, the first slot's copies
					// are sent.
					if (questionAnswerList2.size() < 2) {
						questionAnswerList2.add(questionAnswer);
					}
				} else {
					expansionSlot.getQuestion().add(questionAnswer);
				}
			}
			expansionSlot.setSurveyLocationList(surveyLocationList);
			expansionSlotList.add(expansionSlot);
		}
		// The single wrapper carries the main questions and all slots.
		survey.getSurvey().get(0).setQuestion(questionAnswerList2);
		survey.getSurvey().get(0).setExpansion(expansionSlotList);

		/*Confirm submission with group manager details*/
		CacheManagerUtil.getInstance();
		((BaseActivity) context).promptDialog(context.getString(R.string.dialog_title_confirm_report), context.getString(R.string.dialog_desc_confirm_report),
				CacheManagerUtil.getUserData(context).getGroupManager().getName(), CacheManagerUtil.getUserData(context).getGroupManager().getCompany(),
				view -> {
					((BaseActivity) context).dismissDialog();
					if (fieldSurvey.getId() == 0){
						surveySubmitPostRequest(context, survey);						// Submit survey
					} else {
						survey.setId(fieldSurvey.getId());
						surveyEditPostRequest(context, survey);							// Edit survey
					}
				}, null);
	}

	/**
	 * Sets the status of one step of one plot: resultCode 1 marks it complete, any other value
	 * incomplete, using the same string resources the checks compare against. Both indexes are
	 * zero-based into expansionPlotList and its four steps; the list is refreshed and the submit
	 * state rechecked.
	 */
	@SuppressLint("SetTextI18n")
	public static void updateStepStatus(int expansionPlotIndex, int stageIndex, int resultCode) {
		expansionPlotList.get(expansionPlotIndex).getExpansionPlotStepList().get(stageIndex).setExpansionPlotStepStatus(resultCode == 1 ?
				context.getString(R.string.new_expansion_plot_status_complete) : context.getString(R.string.new_expansion_plot_status_incomplete));
		expansionPlotListViewAdapter.notifyDataSetChanged();
		checkIfCanProceed();
	}

	/**
	 * True when no non-null image lacks a URL; null entries are ignored, and an empty list counts
	 * as uploaded.
	 */
	private static boolean isAllImagesUploaded(List<SurveyImage> surveyImageList){
		boolean isAllUploaded = true;
		for (SurveyImage image : surveyImageList){
			if (image != null && StringUtil.isNullOrEmpty(image.getImageUrl())){
				isAllUploaded = false;
				break;
			}
		}
		return isAllUploaded;
	}

	/**
	 * 7.3 submit check: every text field non-empty, every spinner in view1 past position 0, and no
	 * plot step marked incomplete. Yes/no buttons, the map and the photo list are not checked
	 * here.
	 */
	private static boolean isAll73QuestionsAnswered() {
		boolean canProceed = true;
		
		for (int i = 0; i < questionViewList.size(); i++){
			QuestionView questionView = questionViewList.get(i);
			
			// Only view1 is read, so the month spinner of a month/year row is checked and its year
			// spinner is not.
			if (questionView.getView1() != null){
				if (questionView.getView1() instanceof EditText){
					if (((EditText) questionView.getView1()).getText().toString().trim().length() == 0){
						canProceed = false;
						break;
					}
				} else if (questionView.getView1() instanceof Spinner){
					if (((Spinner) questionView.getView1()).getSelectedItemPosition() == 0){
						canProceed = false;
						break;
					}
				}
			}
		}
		// break leaves only the inner step loop, but canProceed stays false, so the result is the
		// same.
		if (expansionPlotList != null) {
			for (ExpansionPlot expansionPlot : expansionPlotList) {
				for (ExpansionPlotStep expansionPlotStep : expansionPlot.getExpansionPlotStepList()) {
					// Compared against the localized "incomplete" string that
					// populateExpansionPlotItem and updateStepStatus set.
					if (expansionPlotStep.getExpansionPlotStepStatus().equalsIgnoreCase(context.getString(R.string.new_expansion_plot_status_incomplete))) {
						canProceed = false;
						break;
					}
				}
			}
		}
		
		return canProceed;
	}
	
	/**
	 * 5.2 submit check, returning at the first decision. It needs locations, at least two entries
	 * in surveyImageList, non-empty text fields, and chosen spinners apart from the last entry.
	 * Yes/no rows are then read in order: an unanswered one fails, and an answer whose value (yes
	 * 1, no 2) differs from the question's identifier passes the check, since later rows are
	 * hidden. Otherwise, if the second-to-last entry is a month/year row whose identifier matches
	 * the last yes/no value, both its spinners must be chosen.
	 */
	private static boolean isAll52QuestionsAnswered() {
		/*Check location mapping and photo attachment*/
		if (RSPOApplication.getInstance().locationList == null || RSPOApplication.getInstance().locationList.size() == 0
				|| RSPOApplication.getInstance().surveyImageList == null || RSPOApplication.getInstance().surveyImageList.size() < 2){
			return false;
		}
		
		/*Check text input question and dropdown option questions*/
		for (int i = 0; i < questionViewList.size(); i++){
			
			QuestionView questionView = questionViewList.get(i);
			if (questionView.getView1() != null){
				if (questionView.getView1() instanceof EditText){
					if (((EditText) questionView.getView1()).getText().toString().trim().length() == 0){
						return false;
					}
				} else if (questionView.getView1() instanceof Spinner){
					// The last entry is left out; every other spinner held in view1, month
					// spinners included, must be past its placeholder.
					if (i != (questionViewList.size() - 1)){			// Exclude last dropdown
						if (((Spinner) questionView.getView1()).getSelectedItemPosition() == 0){
							return false;
						}
					}
				}
			}
		}
		
		/*Check for Yes/No question*/
		boolean isLastYesOrNoQuestionExists = false;
		// Holds the value of the last yes/no answer seen, which the month/year check after the
		// loop compares against.
		int yesNoValue = 0;
		for (int i = 0; i < questionViewList.size(); i++){
			// Set once the loop reaches the second-to-last entry without returning, which means
			// every earlier yes/no matched its identifier.
			if (i == questionViewList.size() - 2){
				isLastYesOrNoQuestionExists = true;
			}
			QuestionView questionView = questionViewList.get(i);
			if (questionView.getView1() != null && questionView.getView2() != null){
				if (questionView.getView1() instanceof RadioButton && questionView.getView2() instanceof RadioButton){
					RadioButton radioButton1 = (RadioButton) questionView.getView1(), radioButton2 = (RadioButton) questionView.getView2();
					if (!radioButton1.isChecked() && !radioButton2.isChecked()){
						return false;
					}
					yesNoValue = radioButton1.isChecked() ? 1 : 2;
					// Yes/no identifiers must be numeric. Example: identifier "1" with the no
					// button checked gives 2, which differs, so the check passes and later
					// questions are not required.
					if (Integer.parseInt(questionView.getQuestion().getIdentifier()) != yesNoValue){
						return true;
					}
				}
			}
		}
		
		/*Check for month and year option question*/
		if (isLastYesOrNoQuestionExists) {
			// The month/year row is expected second from the end; this applies only when both its
			// views are spinners.
			QuestionView questionView = questionViewList.get(questionViewList.size() - 2);
			if (!StringUtil.isNullOrEmpty(questionView.getQuestion().getIdentifier())
					&& (questionView.getQuestion().getIdentifier().equalsIgnoreCase("1") || questionView.getQuestion().getIdentifier().equalsIgnoreCase("2"))
					&& Integer.parseInt(questionView.getQuestion().getIdentifier()) == yesNoValue
					&& questionView.getView1() instanceof Spinner && questionView.getView2() instanceof Spinner){
				PopupDismissCatchableSpinner spinner1 = (PopupDismissCatchableSpinner) questionView.getView1();
				PopupDismissCatchableSpinner spinner2 = (PopupDismissCatchableSpinner) questionView.getView2();
				return spinner1.getSelectedItemPosition() != 0 && spinner2.getSelectedItemPosition() != 0;
			}
		}
		
		return true;
	}

	/**
	 * Collects the questions titled "Step n", ignoring case, and reports the step complete when
	 * each has a non-empty answer list. Step 2 looks for "Step 2"; a step with no such questions,
	 * or a null input list, counts as complete.
	 */
	private static boolean checkIfStepQuestionCompleted(List<Question> expansionQuestionAnswerList, int step) {
		boolean completed = true;

		/*Check if step question answered*/
		List<Question> stepQuestionList = new ArrayList<>();
		if (expansionQuestionAnswerList != null && expansionQuestionAnswerList.size() > 0) {
			for (Question question : expansionQuestionAnswerList) {
				if (!StringUtil.isNullOrEmpty(question.getTitle()) &&
						question.getTitle().equalsIgnoreCase("Step " + step)) {
					stepQuestionList.add(question);
				}
			}
		}

		for (Question question : stepQuestionList){
			if (question.getAnswerList() == null || question.getAnswerList().size() == 0){
				completed = false;
			}
		}
		return completed;
	}

	/**
	 * Hides the form while it is rebuilt; showQuestionPanelLayout reverses this.
	 */
	private static void showLoadingLayout(){
		dataLoadingPanel.setVisibility(View.VISIBLE);
		surveyQuestionPanel.setVisibility(View.GONE);
	}

	private static void showQuestionPanelLayout(){
		dataLoadingPanel.setVisibility(View.GONE);
		surveyQuestionPanel.setVisibility(View.VISIBLE);
	}

	/**
	 * Shows or hides rows after a 5.2 yes/no question. yesOrNo is 1 for yes and 2 for no, and the
	 * question's numeric identifier names the answer that reveals the next row. On a match the row
	 * at arrangementOrder + 1 is shown and, when shouldWipe is set on an editable survey, reset.
	 * On a mismatch every row from arrangementOrder + 1 to the end is hidden. arrangementOrder
	 * must equal the question's row index in the panel.
	 */
	private static void checkIfNextQuestionExists(Question question, int yesOrNo, boolean shouldWipe) {
		// Example: arrangementOrder 3 with identifier "2". Choosing no shows row 4 and resets its
		// month and year spinners; choosing yes hides rows 4 onward.
		if (yesOrNo == 1){
			if (yesOrNo == Integer.parseInt(question.getIdentifier())){
				if (surveyQuestionPanel.getChildAt(question.getArrangementOrder() + 1) != null){			// If got next question
					View nextLayout = surveyQuestionPanel.getChildAt(question.getArrangementOrder() + 1);
					nextLayout.setVisibility(View.VISIBLE);

					// Wiping reads the static isNew and isDraft, not the flags populateQuestion
					// was called with.
					if (shouldWipe){
						if (isNew || isDraft){
							// findViewById gives null when the next row has no such button, so
							// only widgets that exist are reset.
							RadioButton radioButton1 = nextLayout.findViewById(R.id.radioButton_yes);
							RadioButton radioButton2 = nextLayout.findViewById(R.id.radioButton_no);
							TextView textView1 = nextLayout.findViewById(R.id.textView_yes), textView2 = nextLayout.findViewById(R.id.textView_no);
							if (radioButton1 != null){
								radioButton1.setChecked(false);
								textView1.setTextColor(ContextCompat.getColor(context, R.color.color_edit_text_hint));
							}
							if (radioButton2 != null){
								radioButton2.setChecked(false);
								textView2.setTextColor(ContextCompat.getColor(context, R.color.color_edit_text_hint));
							}
						}
					}
				}

			} else {
				if (surveyQuestionPanel.getChildAt(question.getArrangementOrder() + 1) != null) {								// If got next question
					for (int j = (question.getArrangementOrder() + 1); j < surveyQuestionPanel.getChildCount(); j++) {
						View nextLayout = surveyQuestionPanel.getChildAt(j);
						nextLayout.setVisibility(View.GONE);
					}
				}
			}

		} else {
			if (yesOrNo == Integer.parseInt(question.getIdentifier())){
				if (surveyQuestionPanel.getChildAt(question.getArrangementOrder() + 1) != null){			// If got next question
					surveyQuestionPanel.getChildAt(question.getArrangementOrder() + 1).setVisibility(View.VISIBLE);
					View nextLayout = surveyQuestionPanel.getChildAt(question.getArrangementOrder() + 1);
					nextLayout.setVisibility(View.VISIBLE);

					if (shouldWipe) {
						if (isNew || isDraft) {
							PopupDismissCatchableSpinner spinner1 = nextLayout.findViewById(R.id.spinner1), spinner2 = nextLayout.findViewById(R.id.spinner2);
							if (spinner1 != null) {
								spinner1.setSelection(0);
							}
							if (spinner2 != null) {
								spinner2.setSelection(0);
							}
						}
					}
				}

			} else {
				if (surveyQuestionPanel.getChildAt(question.getArrangementOrder() + 1) != null) {								// If got next question
					for (int j = (question.getArrangementOrder() + 1); j < surveyQuestionPanel.getChildCount(); j++) {
						View nextLayout = surveyQuestionPanel.getChildAt(j);
						nextLayout.setVisibility(View.GONE);
					}
				}
			}
		}
	}
	
	/**
	 * Resizes the 7.3 plot list and the survey's slot entries to the chosen count. Each new plot
	 * gets four steps named general, HCV1-3, HCV4 and HCV5-6; a step is complete on read-only
	 * surveys, and otherwise only when that slot's "Step k" questions are all answered. A slot
	 * entry holding the cached 7.3 questions is appended when there are fewer slots than plots.
	 * Growing appends plots and slots; shrinking removes both from the end. The adapter is then
	 * refreshed.
	 */
	private static void populateExpansionPlotItem(int expansionPlotAmount, boolean isNew, boolean isDraft) {
		CacheManagerUtil.getInstance();
		
		// Read before the null check below; its size decides which plots already have slot entries
		// to judge step status from.
		List<Question> expansionQuestionList = RSPOApplication.getInstance().currentFieldSurvey.getSurveyInfo().getQuestionAndAnswerList();
		if (RSPOApplication.getInstance().currentFieldSurvey.getSurveyInfo().getQuestionAndAnswerList() == null){
			RSPOApplication.getInstance().currentFieldSurvey.getSurveyInfo().setQuestionAndAnswerList(new ArrayList<>());
		}

		// First selection, including one made by a restored answer: existing slot entries are
		// reused, so saved answers keep their status.
		if (expansionPlotList.size() == 0){							// Add new item if first time
			for (int i = 0; i < expansionPlotAmount; i++) {

				List<ExpansionPlotStep> expansionPlotStepList = new ArrayList<>();
				// k runs 1 to 4 and matches both the step name and the "Step k" title that
				// checkIfStepQuestionCompleted looks for.
				for (int k = 1; k < 5; k++){

					ExpansionPlotStep expansionPlotStep = new ExpansionPlotStep();

					switch (k){
						case 1:
							expansionPlotStep.setExpansionPlotStepName(context.getString(R.string.general));
							break;
						case 2:
							expansionPlotStep.setExpansionPlotStepName("HCV1-3");
							break;
						case 3:
							expansionPlotStep.setExpansionPlotStepName("HCV4");
							break;
						case 4:
							expansionPlotStep.setExpansionPlotStepName("HCV5-6");
							break;
					}

					/*Check if step answered*/
					if (!isNew && !isDraft){
						expansionPlotStep.setExpansionPlotStepStatus(context.getString(R.string.new_expansion_plot_status_complete));

					} else {																						// If submitting new survey

						if (expansionQuestionList.size() > i
								&& expansionQuestionList.get(i) != null
								&& expansionQuestionList.get(i).getExpansionQuestionAnswerList() != null
								&& checkIfStepQuestionCompleted(expansionQuestionList.get(i).getExpansionQuestionAnswerList(), k)){
							expansionPlotStep.setExpansionPlotStepStatus(context.getString(R.string.new_expansion_plot_status_complete));
						} else {
							expansionPlotStep.setExpansionPlotStepStatus(context.getString(R.string.new_expansion_plot_status_incomplete));
						}
					}

					expansionPlotStepList.add(expansionPlotStep);
				}

				// Plot labels are numbered from 1 through the new_expansion_plot format.
				expansionPlotList.add(new ExpansionPlot(String.format(context.getString(R.string.new_expansion_plot), (i + 1)), expansionPlotStepList));

				/*Populate question list*/
				if (RSPOApplication.getInstance().currentFieldSurvey.getSurveyInfo().getQuestionAndAnswerList().size() < expansionPlotList.size()){
					Question q = new Question();
					q.setExpansionQuestionAnswerList(CacheManagerUtil.getQuestion73Data(context));
					RSPOApplication.getInstance().currentFieldSurvey.getSurveyInfo().getQuestionAndAnswerList().add(q);
				}
			}

		} else {
			// Example: with three plots, a choice of 5 adds plots 4 and 5 plus two slot entries; a
			// choice of 2 removes the last plot and the last slot entry.
			if (expansionPlotAmount > expansionPlotList.size()){				// Add more item
				for (int i = expansionPlotList.size(); i < expansionPlotAmount; i++) {

					List<ExpansionPlotStep> expansionPlotStepList = new ArrayList<>();
					for (int k = 1; k < 5; k++){

						ExpansionPlotStep expansionPlotStep = new ExpansionPlotStep();

						switch (k){
							case 1:
								expansionPlotStep.setExpansionPlotStepName(context.getString(R.string.general));
								break;
							case 2:
								expansionPlotStep.setExpansionPlotStepName("HCV1-3");
								break;
							case 3:
								expansionPlotStep.setExpansionPlotStepName("HCV4");
								break;
							case 4:
								expansionPlotStep.setExpansionPlotStepName("HCV5-6");
								break;
						}

						/*Check if step answered*/
						if (!isNew && !isDraft){
							expansionPlotStep.setExpansionPlotStepStatus(context.getString(R.string.new_expansion_plot_status_complete));

						} else {											// If submitting new survey

							if (expansionQuestionList.size() > i
									&& expansionQuestionList.get(i) != null
									&& expansionQuestionList.get(i).getExpansionQuestionAnswerList() != null
									&& checkIfStepQuestionCompleted(expansionQuestionList.get(i).getExpansionQuestionAnswerList(), k)){
								expansionPlotStep.setExpansionPlotStepStatus(context.getString(R.string.new_expansion_plot_status_complete));
							} else {
								expansionPlotStep.setExpansionPlotStepStatus(context.getString(R.string.new_expansion_plot_status_incomplete));
							}
						}

						expansionPlotStepList.add(expansionPlotStep);
					}

					expansionPlotList.add(new ExpansionPlot(String.format(context.getString(R.string.new_expansion_plot), (i + 1)), expansionPlotStepList));

					// When growing, a slot entry is appended for every added plot.
					Question q = new Question();
					q.setExpansionQuestionAnswerList(CacheManagerUtil.getQuestion73Data(context));
					RSPOApplication.getInstance().currentFieldSurvey.getSurveyInfo().getQuestionAndAnswerList().add(q);
				}

			} else if (expansionPlotAmount < expansionPlotList.size()){					// Remove item
				// Both lists shrink together, keeping plot i tied to slot entry i.
				while (expansionPlotList.size() != expansionPlotAmount) {
					expansionPlotList.remove(expansionPlotList.size() - 1);
					RSPOApplication.getInstance().currentFieldSurvey.getSurveyInfo().getQuestionAndAnswerList().remove(RSPOApplication.getInstance().currentFieldSurvey.getSurveyInfo().getQuestionAndAnswerList().size() - 1);
				}
			}
		}

		expansionPlotListViewAdapter.notifyDataSetChanged();
	}

	/**
	 * Copies what the views hold back into the question objects of currentFieldSurvey. 5.2 uses
	 * the whole question list; 7.3 uses the first slot's expansion list, which holds the main
	 * questions. Each QuestionView writes by its view type: text, yes/no, spinner, photos or map.
	 * For 5.2, answers of yes/no and month/year questions after a non-matching yes/no are then
	 * cleared. Without a survey or questions it does nothing.
	 */
	private static void compileUserInputs() {
		List<Question> questionList = new ArrayList<>();

		if (RSPOApplication.getInstance().currentFieldSurvey != null){
			if (RSPOApplication.getInstance().currentFieldSurvey.getSurveyInfo() != null){
				if (RSPOApplication.getInstance().currentFieldSurvey.getSurveyInfo().getQuestionAndAnswerList() != null && RSPOApplication.getInstance().currentFieldSurvey.getSurveyInfo().getQuestionAndAnswerList().size() > 0){
					if (RSPOApplication.getInstance().currentFieldSurvey.getSurveyIdentifierId() == BaseDisplayActivity.SURVEY_IDENTIFIER_ID_52){
						questionList.addAll(RSPOApplication.getInstance().currentFieldSurvey.getSurveyInfo().getQuestionAndAnswerList());		// 5.2 question

					} else {
						if (RSPOApplication.getInstance().currentFieldSurvey.getSurveyInfo().getQuestionAndAnswerList().get(0) != null){
							if (RSPOApplication.getInstance().currentFieldSurvey.getSurveyInfo().getQuestionAndAnswerList().get(0).getExpansionQuestionAnswerList() != null){
								questionList.addAll(RSPOApplication.getInstance().currentFieldSurvey.getSurveyInfo().getQuestionAndAnswerList().get(0).getExpansionQuestionAnswerList());		// 7.3 question
							}
						}
					}
				}
			}
		}

		// Nothing to write into, so the views are ignored.
		if (questionList.isEmpty()){
			return;
		}

		// Every QuestionView's question id has to be in questionList, since getQuestionPosition
		// returns -1 otherwise.
		for (int i = 0; i < questionViewList.size(); i++){

			QuestionView questionView = questionViewList.get(i);
			if (questionView.getView1() != null){
				if (questionView.getView1() instanceof EditText){											// Populate edit text input

					EditText editText = (EditText) questionView.getView1();

					// The survey title comes from the first 5.2 row, or from a 7.3 text question
					// with no title and no identifier; an empty field gives "Untitled".
					if ((RSPOApplication.getInstance().currentFieldSurvey.getSurveyIdentifierId() == BaseDisplayActivity.SURVEY_IDENTIFIER_ID_52 && i == 0)
							|| (RSPOApplication.getInstance().currentFieldSurvey.getSurveyIdentifierId() == BaseDisplayActivity.SURVEY_IDENTIFIER_ID_73
							&& StringUtil.isNullOrEmpty(questionView.getQuestion().getTitle())
							&& StringUtil.isNullOrEmpty(questionView.getQuestion().getIdentifier()))){
						RSPOApplication.getInstance().currentFieldSurvey.setTitle(editText.getText().toString().trim().length() > 0 ? editText.getText().toString().trim() : "Untitled");
					}

					// The "size" question also sets the plantation size the 5.2 payload reads; the
					// text has to parse as a float.
					if (!StringUtil.isNullOrEmpty(questionView.getQuestion().getIdentifier()) && questionView.getQuestion().getIdentifier().equalsIgnoreCase("size")){
						if (RSPOApplication.getInstance().currentFieldSurvey.getSurveyInfo().getSurvey() == null){
							RSPOApplication.getInstance().currentFieldSurvey.getSurveyInfo().setSurvey(new Survey());
						}
						if (editText.getText().toString().trim().length() > 0){
							RSPOApplication.getInstance().currentFieldSurvey.getSurveyInfo().getSurvey().setSizeOfCurrentPlantation(Float.parseFloat(editText.getText().toString().trim()));
						}
					}

					// A missing answer list gets one answer; an existing list has every entry
					// overwritten with the same text.
					int questionPos = getQuestionPosition(questionList, questionView.getQuestion().getId());
					if (questionList.get(questionPos).getAnswerList() == null){
						questionList.get(questionPos).setAnswerList(new ArrayList<>());
						SurveyAnswer answer = new SurveyAnswer();
						answer.setAnswer(editText.getText().toString().trim());
						questionList.get(questionPos).getAnswerList().add(answer);

					} else {
						List<SurveyAnswer> answerList = questionList.get(questionPos).getAnswerList();
						for (SurveyAnswer answer : answerList){
							answer.setAnswer(editText.getText().toString().trim());
						}
						questionList.get(questionPos).setAnswerList(answerList);
					}

					// Written back after each question: for 5.2 questionList replaces the survey's
					// list, for 7.3 it becomes the first slot's expansion list.
					if (RSPOApplication.getInstance().currentFieldSurvey.getSurveyIdentifierId() == BaseDisplayActivity.SURVEY_IDENTIFIER_ID_52){
						RSPOApplication.getInstance().currentFieldSurvey.getSurveyInfo().setQuestionAndAnswerList(questionList);
					} else {
						RSPOApplication.getInstance().currentFieldSurvey.getSurveyInfo().getQuestionAndAnswerList().get(0).setExpansionQuestionAnswerList(questionList);
					}


				} else if (questionView.getView1() instanceof RadioButton){									// Populate yes/no input

					// A checked yes button stores "Yes"; an unchecked one stores nothing here, and
					// the no button is handled through view2 below.
					if (((RadioButton) questionView.getView1()).isChecked()) {
						int questionPos = getQuestionPosition(questionList, questionView.getQuestion().getId());
						if (questionList.get(questionPos).getAnswerList() == null){
							questionList.get(questionPos).setAnswerList(new ArrayList<>());
							SurveyAnswer answer = new SurveyAnswer();
							answer.setAnswer("Yes");
							questionList.get(questionPos).getAnswerList().add(answer);

						} else {
							List<SurveyAnswer> answerList = questionList.get(questionPos).getAnswerList();
							for (SurveyAnswer answer : answerList){
								answer.setAnswer("Yes");
							}
							questionList.get(questionPos).setAnswerList(answerList);
						}

						if (RSPOApplication.getInstance().currentFieldSurvey.getSurveyIdentifierId() == BaseDisplayActivity.SURVEY_IDENTIFIER_ID_52){
							RSPOApplication.getInstance().currentFieldSurvey.getSurveyInfo().setQuestionAndAnswerList(questionList);
						} else {
							RSPOApplication.getInstance().currentFieldSurvey.getSurveyInfo().getQuestionAndAnswerList().get(0).setExpansionQuestionAnswerList(questionList);
						}
					}


				} else if (questionView.getView1() instanceof Spinner){									// Populate spinner or two spinners

					Spinner spinner1 = (Spinner)questionView.getView1();

					// A placeholder selection (position 0) is not stored.
					if (spinner1.getSelectedItemPosition() != 0){
						int questionPos = getQuestionPosition(questionList, questionView.getQuestion().getId());
						if (questionList.get(questionPos).getAnswerList() == null){
							questionList.get(questionPos).setAnswerList(new ArrayList<>());
							SurveyAnswer answer = new SurveyAnswer();
							answer.setAnswer(spinner1.getSelectedItem().toString());
							questionList.get(questionPos).getAnswerList().add(answer);

						} else {
							List<SurveyAnswer> answerList = questionList.get(questionPos).getAnswerList();

							// An existing list has only its first entry updated, created when
							// null; an empty existing list stays as it is.
							if (answerList != null && answerList.size() > 0){
								if (answerList.get(0) == null){
									answerList.set(0, new SurveyAnswer());
								}
								answerList.get(0).setAnswer(spinner1.getSelectedItem().toString());
							}
							questionList.get(questionPos).setAnswerList(answerList);
						}

						if (RSPOApplication.getInstance().currentFieldSurvey.getSurveyIdentifierId() == BaseDisplayActivity.SURVEY_IDENTIFIER_ID_52){
							RSPOApplication.getInstance().currentFieldSurvey.getSurveyInfo().setQuestionAndAnswerList(questionList);
						} else {
							RSPOApplication.getInstance().currentFieldSurvey.getSurveyInfo().getQuestionAndAnswerList().get(0).setExpansionQuestionAnswerList(questionList);
						}
					}


				} else if (questionView.getView1() instanceof RecyclerView){										// Populate capture image recycler view

					// Photos are rebuilt from surveyImageList: a local file path is preferred,
					// otherwise the URL goes in as answer text, and null entries are skipped. A
					// missing or empty list leaves the old answers.
					if (RSPOApplication.getInstance().surveyImageList != null && RSPOApplication.getInstance().surveyImageList.size() > 0){

						List<SurveyAnswer> surveyAnswerList = new ArrayList<>();
						for (SurveyImage surveyImage : RSPOApplication.getInstance().surveyImageList){
							if (surveyImage != null){
								if (!StringUtil.isNullOrEmpty(surveyImage.getImageFilePath())){
									SurveyAnswer surveyAnswer = new SurveyAnswer();
									surveyAnswer.setImageFilePath(surveyImage.getImageFilePath());
									Log.i("###: ", surveyImage.getImageFilePath());
									surveyAnswerList.add(surveyAnswer);

								} else if (!StringUtil.isNullOrEmpty(surveyImage.getImageUrl())){
									SurveyAnswer surveyAnswer = new SurveyAnswer();
									surveyAnswer.setAnswer(surveyImage.getImageUrl());
									Log.i("###: ", surveyImage.getImageUrl());
									surveyAnswerList.add(surveyAnswer);
								}
							}
						}

						// Replaces the question's answers entirely.
						questionList.get(getQuestionPosition(questionList, questionView.getQuestion().getId())).setAnswerList(surveyAnswerList);
						if (RSPOApplication.getInstance().currentFieldSurvey.getSurveyIdentifierId() == BaseDisplayActivity.SURVEY_IDENTIFIER_ID_52){
							RSPOApplication.getInstance().currentFieldSurvey.getSurveyInfo().setQuestionAndAnswerList(questionList);
						} else {
							RSPOApplication.getInstance().currentFieldSurvey.getSurveyInfo().getQuestionAndAnswerList().get(0).setExpansionQuestionAnswerList(questionList);
						}
					}

				} else if (questionView.getView1() instanceof MapView){

					/*Populate location marker*/
					if (RSPOApplication.getInstance().plottedLocationList != null && RSPOApplication.getInstance().plottedLocationList.size() > 2){
						// Written only when more than two points, enough for a polygon, were
						// plotted; otherwise the stored answer stays.
						List<Point> locationList = RSPOApplication.getInstance().plottedLocationList;

						/*Put latitude & longitude into string*/
						String allLatLng = "";
						// Each point becomes "lat-lng" and points are joined by commas, so three
						// points give "1.0-100.0,1.1-100.1,1.2-100.0", which the display and
						// payload code split back apart.
						for (int j = 0; j < locationList.size(); j++) {
							Point point = locationList.get(j);
							allLatLng += point.latitude() + "-" + point.longitude();

							if (j != (locationList.size() - 1)) {
								allLatLng += ",";
							}
						}

						/*Compile location answer and populate survey info*/
						int questionPos = getQuestionPosition(questionList, questionView.getQuestion().getId());
						if (questionList.get(questionPos).getAnswerList() == null){
							questionList.get(questionPos).setAnswerList(new ArrayList<>());
							SurveyAnswer answer = new SurveyAnswer();
							answer.setAnswer(allLatLng);
							questionList.get(questionPos).getAnswerList().add(answer);

						} else {
							List<SurveyAnswer> answerList = questionList.get(questionPos).getAnswerList();
							for (SurveyAnswer answer : answerList){
								answer.setAnswer(allLatLng);
							}
							questionList.get(questionPos).setAnswerList(answerList);
						}

						if (RSPOApplication.getInstance().currentFieldSurvey.getSurveyIdentifierId() == BaseDisplayActivity.SURVEY_IDENTIFIER_ID_52){
							RSPOApplication.getInstance().currentFieldSurvey.getSurveyInfo().setQuestionAndAnswerList(questionList);
						} else {
							RSPOApplication.getInstance().currentFieldSurvey.getSurveyInfo().getQuestionAndAnswerList().get(0).setExpansionQuestionAnswerList(questionList);
						}
					}
				}
			}

			if (questionView.getView2() != null){

				if (questionView.getView2() instanceof RadioButton){

					// A checked no button stores "No", overwriting every existing answer.
					RadioButton radioButton = (RadioButton) questionView.getView2();
					if (radioButton.isChecked()) {
						int questionPos = getQuestionPosition(questionList, questionView.getQuestion().getId());
						if (questionList.get(questionPos).getAnswerList() == null){
							questionList.get(questionPos).setAnswerList(new ArrayList<>());
							SurveyAnswer answer = new SurveyAnswer();
							answer.setAnswer("No");
							questionList.get(questionPos).getAnswerList().add(answer);

						} else {
							List<SurveyAnswer> answerList = questionList.get(questionPos).getAnswerList();
							for (SurveyAnswer answer : answerList) {
								answer.setAnswer("No");
							}

							questionList.get(questionPos).setAnswerList(answerList);
						}

						if (RSPOApplication.getInstance().currentFieldSurvey.getSurveyIdentifierId() == BaseDisplayActivity.SURVEY_IDENTIFIER_ID_52){
							RSPOApplication.getInstance().currentFieldSurvey.getSurveyInfo().setQuestionAndAnswerList(questionList);
						} else {
							RSPOApplication.getInstance().currentFieldSurvey.getSurveyInfo().getQuestionAndAnswerList().get(0).setExpansionQuestionAnswerList(questionList);
						}
					}


				} else if (questionView.getView2() instanceof Spinner){									// Year spinner of month & year question

					Spinner spinner2 = (Spinner)questionView.getView2();

					// The year is stored only when the selection is not the year placeholder text.
					if (!spinner2.getSelectedItem().toString().equalsIgnoreCase(context.getString(R.string.year))){
						int questionPos = getQuestionPosition(questionList, questionView.getQuestion().getId());
						List<SurveyAnswer> answerList = questionList.get(questionPos).getAnswerList();

						// The year goes into answer 1 and needs the month answer to exist already;
						// a single-answer list gets a second entry first.
						if (answerList != null && answerList.size() > 0){
							if (answerList.size() == 1){
								answerList.add(new SurveyAnswer());
							}
							answerList.get(1).setAnswer(spinner2.getSelectedItem().toString());
						}

						questionList.get(questionPos).setAnswerList(answerList);

						if (RSPOApplication.getInstance().currentFieldSurvey.getSurveyIdentifierId() == BaseDisplayActivity.SURVEY_IDENTIFIER_ID_52){
							RSPOApplication.getInstance().currentFieldSurvey.getSurveyInfo().setQuestionAndAnswerList(questionList);
						} else {
							RSPOApplication.getInstance().currentFieldSurvey.getSurveyInfo().getQuestionAndAnswerList().get(0).setExpansionQuestionAnswerList(questionList);
						}
					}
				}
			}
		}

		// Walks yes/no and month/year questions in order. Once a yes/no answer (yes 1, no 2)
		// differs from its question's identifier, later questions of those kinds get null answer
		// lists, so the payload leaves them out. Example: identifiers "1" and "2" then a
		// month/year question, with the first answered no: the second yes/no and the month/year
		// answers are cleared.
		if (RSPOApplication.getInstance().currentFieldSurvey.getSurveyIdentifierId() == BaseDisplayActivity.SURVEY_IDENTIFIER_ID_52){				// Clean up hidden question for 5.2
			boolean hideQuestion = false;

			for (Question question : questionList){
				if ((!StringUtil.isNullOrEmpty(question.getIdentifier()) && (question.getIdentifier().equalsIgnoreCase("1") || question.getIdentifier().equalsIgnoreCase("2")))
						|| (question.getDropdownAnswerList() != null && question.getDropdownAnswerList().size() > 0
						&& question.getDropdownAnswerList().get(0).getAnswer().equalsIgnoreCase("month & year"))) {
					if (hideQuestion){							// Remove answer from hidden question

						int questionPos = getQuestionPosition(questionList, question.getId());
						if (questionList.get(questionPos).getAnswerList() != null){
							questionList.get(questionPos).setAnswerList(null);
						}

					} else {
						List<SurveyAnswer> answerList = question.getAnswerList();
						if (answerList != null) {
							for (SurveyAnswer answer : answerList){
								if (answer != null && !StringUtil.isNullOrEmpty(answer.getAnswer()) && (answer.getAnswer().equalsIgnoreCase("Yes") || answer.getAnswer().equalsIgnoreCase("No"))){
									int answerValue = answer.getAnswer().equalsIgnoreCase("Yes") ? 1 : 2;
									// Month/year answers are not "Yes" or "No", so only yes/no
									// questions can set the flag.
									if (!question.getIdentifier().equalsIgnoreCase(String.valueOf(answerValue))){
										hideQuestion = true;
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Linear search for the first question with the given id; -1 when it is absent or the list is
	 * null.
	 */
	private static int getQuestionPosition(List<Question> questionList, int questionId) {
		int selectedQuestionPos = -1;
		if (questionList != null){
			for (int i = 0; i < questionList.size(); i++){
				if (questionList.get(i).getId() == questionId){
					selectedQuestionPos = i;
					break;
				}
			}
		}
		return selectedQuestionPos;
	}

	/**
	 * Writes data to "log.text" in the app's external files directory, replacing earlier content.
	 * An IOException is printed and dropped, so the request that follows still goes ahead.
	 */
	private static void writeToFile(String data,Context context) {
		try {
			File file = new File(context.getExternalFilesDir("/") + "/log.text");

			// try-with-resources closes the stream even when the write fails.
			try (FileOutputStream stream = new FileOutputStream(file)) {
				stream.write(data.getBytes());
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the payload to the log file, then posts the new survey. On success the matching
	 * draft, by draft id or server id, leaves the draft list; the owning farmer, matched by
	 * register number ignoring case, gets the draft list as its surveys, its count rises when no
	 * draft was removed, and it moves to the front of the cached farmers. A dialog then starts
	 * HomeActivity with clear-top and clear-task flags and finishes this activity. Errors get the
	 * same 500 and failure handling as elsewhere.
	 */
	private static void surveySubmitPostRequest(final Context context, final Survey survey){
		writeToFile(new Gson().toJson(survey), context);
		((BaseActivity) context).showNonCancelableProgressDialog();
		OkHttpListener.getInstance().newCall(OkHttpListener.postSubmitSurvey(context, survey)).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, final IOException e) {
				((BaseActivity) context).runOnUiThread(((BaseActivity) context)::dismissProgressDialog);
				Log.i("### Failure", "Submit Survey Failed - " + e.getMessage());
			}

			@Override
			public void onResponse(Call call, final Response response) throws IOException {
				final String authorizationKey = response.headers().get("Authorization");
				if (authorizationKey != null){
					((BaseActivity) context).handleRefreshToken(authorizationKey);
				}

				if (response.isSuccessful()){
					final Survey responseSurvey = new Gson().fromJson(response.body().string(), Survey.class);
					((BaseActivity) context).runOnUiThread(() -> {
						if (responseSurvey != null) {
							/*Remove old draft in cache manager, if any*/
							boolean isNewReport = true;
							if (RSPOApplication.getInstance().currentFieldSurvey != null){
								// Only a survey saved as a draft or known to the server can have
								// an entry in the draft list.
								if (!StringUtil.isNullOrEmpty(RSPOApplication.getInstance().currentFieldSurvey.getSurveyDraftId()) || RSPOApplication.getInstance().currentFieldSurvey.getId() != 0){
									if (RSPOApplication.getInstance().draftFieldSurveyList != null && RSPOApplication.getInstance().draftFieldSurveyList.size() > 0){
										for (int i = 0; i < RSPOApplication.getInstance().draftFieldSurveyList.size(); i++){
											if ((!StringUtil.isNullOrEmpty(RSPOApplication.getInstance().draftFieldSurveyList.get(i).getSurveyDraftId()) && RSPOApplication.getInstance().currentFieldSurvey != null
													&& !StringUtil.isNullOrEmpty(RSPOApplication.getInstance().currentFieldSurvey.getSurveyDraftId())
													&& RSPOApplication.getInstance().draftFieldSurveyList.get(i).getSurveyDraftId().equalsIgnoreCase(RSPOApplication.getInstance().currentFieldSurvey.getSurveyDraftId()))

													|| ((RSPOApplication.getInstance().draftFieldSurveyList.get(i).getId() != 0 && RSPOApplication.getInstance().currentFieldSurvey != null && RSPOApplication.getInstance().currentFieldSurvey.getId() != 0
													&& RSPOApplication.getInstance().draftFieldSurveyList.get(i).getId() == RSPOApplication.getInstance().currentFieldSurvey.getId()))){
												RSPOApplication.getInstance().draftFieldSurveyList.remove(i);
												RSPOApplication.getInstance().draftFieldReportRecyclerViewAdapter.notifyDataSetChanged();

												if (RSPOApplication.getInstance().draftFieldSurveyList.size() == 0){
													FieldReportDraftFragment.emptyDraftReportPanel.setVisibility(View.VISIBLE);
												}
												// Removing a draft means this report was already
												// counted, so the farmer's count is not raised
												// again.
												isNewReport = false;
												break;
											}
										}
									}
								}
							}

							/*Refresh farmer list in cache manager*/
							CacheManagerUtil.getInstance();
							User user = CacheManagerUtil.getUserData(context);
							List<Farmer> farmerList = user.getFarmerList();
							if (farmerList != null && farmerList.size() > 0){
								for (int i = 0; i < farmerList.size(); i++){
									Farmer farmer = farmerList.get(i);

									if (farmer.getRegisterNo().equalsIgnoreCase(RSPOApplication.getInstance().currentFieldSurvey.getRegisterNo())){
										// The farmer's survey list becomes the draft list object
										// itself, after the removal above.
										farmer.setFieldSurveyList(RSPOApplication.getInstance().draftFieldSurveyList);

										if (isNewReport){
											farmer.setAmountOfSurvey(farmer.getAmountOfSurvey() + 1);
										}

										farmerList.remove(i);
										farmerList.add(0, farmer);

										user.setFarmerList(farmerList);
										CacheManagerUtil.saveUserData(context, user);
										break;
									}
								}
							}

							/*Prompt success if submitted*/
							survey.setId(responseSurvey.getId());
							Farmer farmer = new Farmer();
							farmer.setId(RSPOApplication.getInstance().surveyFarmerId);
							((BaseActivity) context).promptDialog(context.getString(R.string.dialog_title_survey_submitted),
									context.getString(R.string.dialog_desc_survey_submitted),
									null, null,
									view -> {
										Intent intent = new Intent(context, HomeActivity.class);
										intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
										context.startActivity(intent);
										((BaseActivity) context).finish();
									}, null);
						}
						((BaseActivity) context).dismissProgressDialog();
					});
					Log.i("### Success", "Submit Survey Success");

				} else {
					if (response.code() == 500) {
						response.close();
						((BaseActivity) context).runOnUiThread(() -> {
							((BaseActivity) context).dismissProgressDialog();
							((BaseActivity) context).promptDialog(context.getString(R.string.dialog_title_internal_server_error), context.getString(R.string.dialog_desc_internal_server_error),
									null, null, view -> ((BaseActivity) context).dismissDialog(), null);
						});
					} else {
						final ResponseMessage responseMessage = AppUtil.parseResponseMessage(response);
						((BaseActivity) context).runOnUiThread(() -> {
							((BaseActivity) context).dismissProgressDialog();
							((BaseActivity) context).handleFailedRequest(responseMessage);
						});
					}
				}
			}
		});
	}

	/**
	 * Posts an edit of an existing survey. Success removes the matching draft, gives the farmer
	 * found by surveyFarmerId the draft list as its surveys, moves it to the front and saves; the
	 * count is left alone because the survey already existed. A 500 shows the response's status
	 * message instead of the fixed error text.
	 */
	private static void surveyEditPostRequest(final Context context, final Survey survey){
		writeToFile(new Gson().toJson(survey), context);
		((BaseActivity) context).showNonCancelableProgressDialog();
		OkHttpListener.getInstance().newCall(OkHttpListener.postEditSurvey(context, survey)).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, final IOException e) {
				((BaseActivity) context).runOnUiThread(((BaseActivity) context)::dismissProgressDialog);
				Log.i("### Failure", "Edit Survey Failed - " + e.getMessage());
			}

			@Override
			public void onResponse(Call call, final Response response) throws IOException {
				final String authorizationKey = response.headers().get("Authorization");
				if (authorizationKey != null){
					((BaseActivity) context).handleRefreshToken(authorizationKey);
				}

				if (response.isSuccessful()){
					final Survey responseSurvey = new Gson().fromJson(response.body().string(), Survey.class);
					((BaseActivity) context).runOnUiThread(() -> {
						if (responseSurvey != null) {
							/*Remove old draft in cache manager, if any*/
							if (RSPOApplication.getInstance().draftFieldSurveyList != null && RSPOApplication.getInstance().draftFieldSurveyList.size() > 0){
								for (int i = 0; i < RSPOApplication.getInstance().draftFieldSurveyList.size(); i++){
									// && binds tighter than ||: a match is equal non-empty draft
									// ids, ignoring case, or equal non-zero server ids.
									if (!StringUtil.isNullOrEmpty(RSPOApplication.getInstance().draftFieldSurveyList.get(i).getSurveyDraftId()) && RSPOApplication.getInstance().draftFieldSurveyList.get(i).getSurveyDraftId().equalsIgnoreCase(RSPOApplication.getInstance().currentFieldSurvey.getSurveyDraftId())

											|| (RSPOApplication.getInstance().draftFieldSurveyList.get(i).getId() != 0 && RSPOApplication.getInstance().draftFieldSurveyList.get(i).getId() == RSPOApplication.getInstance().currentFieldSurvey.getId())){
										RSPOApplication.getInstance().draftFieldSurveyList.remove(i);
										RSPOApplication.getInstance().draftFieldReportRecyclerViewAdapter.notifyDataSetChanged();
										if (RSPOApplication.getInstance().draftFieldSurveyList.size() == 0){
											FieldReportDraftFragment.emptyDraftReportPanel.setVisibility(View.VISIBLE);
										}
										break;
									}
								}
							}

							/*Refresh farmer list in cache manager*/
							CacheManagerUtil.getInstance();
							User user = CacheManagerUtil.getUserData(context);
							List<Farmer> farmerList = user.getFarmerList();
							if (farmerList != null && farmerList.size() > 0){
								for (int i = 0; i < farmerList.size(); i++){
									Farmer farmer = farmerList.get(i);

									// Farmers are matched by id here, not by register number as on
									// the submit path.
									if (farmer.getId() == RSPOApplication.getInstance().surveyFarmerId){
										farmer.setFieldSurveyList(RSPOApplication.getInstance().draftFieldSurveyList);

										farmerList.remove(i);
										farmerList.add(0, farmer);

										user.setFarmerList(farmerList);
										CacheManagerUtil.saveUserData(context, user);
										break;
									}
								}
							}

							/*Prompt success if submitted*/
							survey.setId(responseSurvey.getId());
							Farmer farmer = new Farmer();
							farmer.setId(RSPOApplication.getInstance().surveyFarmerId);

							((BaseActivity) context).promptDialog(context.getString(R.string.dialog_title_survey_submitted),
									context.getString(R.string.dialog_desc_survey_submitted),
									null, null,
									view -> {
										Intent intent = new Intent(context, HomeActivity.class);
										intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
										context.startActivity(intent);
										((BaseActivity) context).finish();
									}, null);
						}
						((BaseActivity) context).dismissProgressDialog();
					});
					Log.i("### Success", "Edit Survey Success");

				} else {
					if (response.code() == 500) {
						response.close();
						((BaseActivity) context).runOnUiThread(() -> {
							((BaseActivity) context).dismissProgressDialog();
							((BaseActivity) context).promptDialog(context.getString(R.string.dialog_title_internal_server_error), response.message(),
									null, null, view -> ((BaseActivity) context).dismissDialog(), null);
						});
					} else {
						final ResponseMessage responseMessage = AppUtil.parseResponseMessage(response);
						((BaseActivity) context).runOnUiThread(() -> {
							((BaseActivity) context).dismissProgressDialog();
							((BaseActivity) context).handleFailedRequest(responseMessage);
						});
					}
				}
			}
		});
	}

	/**
	 * Runs after onAttach, so context is already set. Relaxes StrictMode's thread policy, sets the
	 * Mapbox access token from resources, and inflates the location panel once for the fragment's
	 * life, which populateQuestion later adds to the form. The legend button opens
	 * MapLegendFragment, and the satellite button is greyed out when there is no network at
	 * creation.
	 */
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		android.util.Log.d("FieldSurveyDetails", "onCreate for FieldSurveyDetailsFragment");
		super.onCreate(savedInstanceState);

		// permitAll turns off every StrictMode thread check for this thread, so disk or network
		// access on it is no longer reported.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		// The token is set before the map view in the layout below is inflated.
		MapboxOptions.setAccessToken(getString(R.string.access_token));

		questionInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent so it can later be added to surveyQuestionPanel.
		locationPlottingContentPanel = (LinearLayout) questionInflater.inflate(R.layout.content_field_location_plotting, null);
		mapViewPanel = locationPlottingContentPanel.findViewById(R.id.panel_map_view);
		mapView = locationPlottingContentPanel.findViewById(R.id.mapView);
		ImageView legendImageView = locationPlottingContentPanel.findViewById(R.id.button_legend);
		legendImageView.setOnClickListener(v -> {
			FragmentUtil.openNewFragment(context, new MapLegendFragment(), R.anim.push_up, R.anim.normal, R.id.panel_expansion_details, "MAP_LEGEND");
		});
		satelliteButton = locationPlottingContentPanel.findViewById(R.id.button_satellite);

		/*Disable satellite button if no network*/
		if (!AppUtil.isNetworkConnected(context)){
			// Checked only once here; a later connection does not enable the button again.
			satelliteButton.setEnabled(false);
			satelliteButton.setAlpha(0.5f);
		}
	}

	/**
	 * Inflates the screen, reads the isNew, isDraft and farmer (JSON) arguments, and picks a path
	 * by report status, first match winning. "Last Edited" builds the form at once with the
	 * argument flags; "Rejected" fetches details and builds it editable; "Submitted" fetches it
	 * read-only and hides the submit button and save icon; "Uploaded" fetches it read-only but
	 * keeps the submit button visible. Nothing is built when currentFieldSurvey is null.
	 */
	@SuppressLint({"InflateParams", "SetTextI18n"})
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_field_survey_details, container, false);
		// Reset because the preview always starts with the street style.
		isStreetMap = true;

		initializeComponents();

		// Missing keys keep the static values, which onDetach reset to new and not draft.
		Bundle b = getArguments();
		if (b != null){
			if (b.containsKey("isNew")){
				isNew = b.getBoolean("isNew");
			}
			if (b.containsKey("isDraft")){
				isDraft = b.getBoolean("isDraft");
			}

			if (b.containsKey("farmer")){	
				farmerOfSurvey = new Gson().fromJson(b.getString("farmer"), Farmer.class);
				if (farmerOfSurvey != null){
					setupFarmerDetails(farmerOfSurvey);
				}
			}
		}

		if (RSPOApplication.getInstance().currentFieldSurvey != null){
			// The toolbar title comes from the survey type; the right icon saves a draft and
			// closes.
			String title = context.getString(RSPOApplication.getInstance().currentFieldSurvey.getSurveyIdentifierId() == BaseDisplayActivity.SURVEY_IDENTIFIER_ID_52 ? R.string.survey_type_5_2 : R.string.survey_type_7_3);
			setupSaveToolbar(context, view, title, R.mipmap.img_icon_leftchev, view -> {
				if (SystemClock.elapsedRealtime() - lastClickTime < 2000){
					return;
				}
				lastClickTime = SystemClock.elapsedRealtime();
				context.onBackPressed();
			}, view -> saveDraft(true));

			// Statuses are matched with contains, so any status text that includes "Last Edited"
			// takes this branch.
			if (RSPOApplication.getInstance().currentFieldSurvey.getReportStatus().contains("Last Edited")){			// For new report or draft report
				editTextView.setVisibility(View.GONE);
				submitSurveyButton.setVisibility(View.VISIBLE);
				RSPOApplication.getInstance().toolbarRightIcon.setVisibility(View.VISIBLE);

				populateQuestion(isNew, isDraft);
			
			} else if (RSPOApplication.getInstance().currentFieldSurvey.getReportStatus().contains("Rejected")) {			// For rejected report
				editTextView.setVisibility(View.GONE);
				submitSurveyButton.setVisibility(View.VISIBLE);
				RSPOApplication.getInstance().toolbarRightIcon.setVisibility(View.VISIBLE);

				// Rejected reports are rebuilt with isNew false and isDraft true, so they are
				// editable and populateQuestion can show the rejection reason.
				surveyInfoGetRequest(RSPOApplication.getInstance().currentFieldSurvey, false, true);

			} else if (RSPOApplication.getInstance().currentFieldSurvey.getReportStatus().contains("Submitted")) {			// For submitted report
				editTextView.setVisibility(View.GONE);
				submitSurveyButton.setVisibility(View.GONE);
				RSPOApplication.getInstance().toolbarRightIcon.setVisibility(View.GONE);

				surveyInfoGetRequest(RSPOApplication.getInstance().currentFieldSurvey, false, false);

			} else if (RSPOApplication.getInstance().currentFieldSurvey.getReportStatus().contains("Uploaded")) {			// For uploaded report
				editTextView.setVisibility(View.GONE);
				submitSurveyButton.setVisibility(View.VISIBLE);
				RSPOApplication.getInstance().toolbarRightIcon.setVisibility(View.GONE);

				surveyInfoGetRequest(RSPOApplication.getInstance().currentFieldSurvey, false, false);
			}
		}
		
		return view;
	}

	/**
	 * Looks up views in the root layout; it must run after view is inflated and before
	 * populateQuestion uses the panels. setupUI is applied to the parent panel, and the edit link
	 * scrolls farmer selection to the top and returns to it.
	 */
	private void initializeComponents() {
		materialRippleLayout = view.findViewById(R.id.materialRippleLayout);

		LinearLayout parentPanel = view.findViewById(R.id.panel_parent);
		((BaseActivity) context).setupUI(parentPanel);
		dataLoadingPanel = view.findViewById(R.id.panel_data_loading);
		farmerDetailsTextView = view.findViewById(R.id.textView_farmer_details);
		editTextView = view.findViewById(R.id.textView_edit);
		editTextView.setOnClickListener(view -> {
			FarmerSelectionFragment.scrollView.scrollTo(0, 0);
			((SurveySetupActivity) context).gotoFarmerSelection();
		});
		rejectedReasonTextView = view.findViewById(R.id.textView_rejected_reason);
		surveyQuestionPanel = view.findViewById(R.id.panel_survey_question);
		submitSurveyButton = view.findViewById(R.id.button_submit_survey);
	}

	/**
	 * Fetches the survey's details, replaces its survey info with the parsed result and rebuilds
	 * the form with the given flags, which shadow the static ones. The loading panel is hidden on
	 * every outcome; a 500 shows the server error dialog and other failures go to
	 * handleFailedRequest.
	 */
	private void surveyInfoGetRequest(final FieldSurvey fieldSurvey, final boolean isNew, final boolean isDraft){
		OkHttpListener.getInstance().newCall(OkHttpListener.getFieldSurveyDetails(context, fieldSurvey)).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, final IOException e) {
				// A network failure only hides the loading panel; no dialog is shown.
				context.runOnUiThread(() -> dataLoadingPanel.setVisibility(View.GONE));
				Log.i("### Failure", "Survey Info Failed - " + e.getMessage());
			}

			@Override
			public void onResponse(Call call, final Response response) throws IOException {
				final String authorizationKey = response.headers().get("Authorization");
				if (authorizationKey != null){
					((BaseActivity) context).handleRefreshToken(authorizationKey);
				}

				if (response.isSuccessful()){
					final SurveyInfo surveyInfo = new Gson().fromJson(response.body().string(), SurveyInfo.class);
					context.runOnUiThread(() -> {
						if (context == null) {
							return;
						}
						
						if (surveyInfo != null) {
							// Replaces the whole survey info, so answers held locally before the
							// fetch are dropped.
							RSPOApplication.getInstance().currentFieldSurvey.setSurveyInfo(surveyInfo);
							populateQuestion(isNew, isDraft);
						}
						dataLoadingPanel.setVisibility(View.GONE);
					});
					Log.i("### Success", "Survey Info Success");

				} else {
					if (response.code() == 500) {
						response.close();
						context.runOnUiThread(() -> {
							if (context == null) {
								return;
							}
							dataLoadingPanel.setVisibility(View.GONE);
							((BaseActivity) context).promptDialog(context.getString(R.string.dialog_title_internal_server_error), context.getString(R.string.dialog_desc_internal_server_error),
									null, null, view -> ((BaseActivity) context).dismissDialog(), null);
						});
					} else {
						final ResponseMessage responseMessage = AppUtil.parseResponseMessage(response);
						context.runOnUiThread(() -> {
							if (context == null) {
								return;
							}
							dataLoadingPanel.setVisibility(View.GONE);
							((BaseActivity) context).handleFailedRequest(responseMessage);
						});
					}
				}
			}
		});
	}

	/**
	 * Stores the host activity before anything else uses it and marks the fragment active; the
	 * cast needs a FragmentActivity host.
	 */
	@Override
	public void onAttach(@NonNull Activity activity) {
		context = (FragmentActivity) activity;
		super.onAttach(activity);

		isActive = true;
	}

	/**
	 * Clears the current survey and plotted points on the app singleton and resets the flags, so
	 * the next survey opened starts clean; checkIfCanProceed returns early once the survey is
	 * null.
	 */
	@Override
	public void onDetach() {
		super.onDetach();

		isActive = false;

		RSPOApplication.getInstance().currentFieldSurvey = null;
		RSPOApplication.getInstance().plottedLocationList = null;
		isNew = true;
		isDraft = false;
	}

	/**
	 * Does a one-time redraw after returning from location selection when isNewlyPlotted is set.
	 * It reloads the street style and rewires the satellite toggle; with more than two plotted
	 * points it shows and draws the preview, rechecks the submit state and installs a new tap
	 * listener. With fewer points it shows the marking panel again and clears the auto-filled
	 * field.
	 */
	@Override
	public void onResume() {
		super.onResume();

		if (mapView != null){
			MapboxMap mapboxMap = mapView.getMapboxMap();
			// Cleared at once so later resumes do not redraw again.
			if (isNewlyPlotted) {
				isNewlyPlotted = false;
				GesturesPlugin gesturesPlugin = (GesturesPlugin) mapView.getPlugin("MAPBOX_GESTURES_PLUGIN_ID");

				MapboxUtil.initCompass(mapView);
				
				mapboxMap.loadStyleUri("mapbox://styles/mapbox/streets-v12", new Style.OnStyleLoaded() {
					@Override
					public void onStyleLoaded(@NonNull Style style) {
						isStreetMap = true;
						satelliteButton.setBackgroundResource(R.drawable.red_rounded_corner_solid_button);
						MapTileLayerUtil.addMapLayersToMapPreview(context, mapboxMap);
					}
				});

				satelliteButton.setOnClickListener(v -> {
					if (isStreetMap){
						mapboxMap.loadStyleUri("mapbox://styles/mapbox/satellite-streets-v12", new Style.OnStyleLoaded() {
							@Override
							public void onStyleLoaded(@NonNull Style style) {
								isStreetMap = false;
								satelliteButton.setBackgroundResource(R.drawable.green_rounded_corner_solid_button);
								MapTileLayerUtil.addMapLayersToMapPreview(context, mapboxMap);
							}
						});

					} else {
						mapboxMap.loadStyleUri("mapbox://styles/mapbox/streets-v12", new Style.OnStyleLoaded() {
							@Override
							public void onStyleLoaded(@NonNull Style style) {
								isStreetMap = true;
								satelliteButton.setBackgroundResource(R.drawable.red_rounded_corner_solid_button);
								MapTileLayerUtil.addMapLayersToMapPreview(context, mapboxMap);
							}
						});
					}
				});

				// More than two points is the same polygon threshold compileUserInputs uses.
				if (RSPOApplication.getInstance().plottedLocationList != null && RSPOApplication.getInstance().plottedLocationList.size() > 2) {

					mapViewPanel.setVisibility(View.VISIBLE);
					RSPOApplication.getInstance().locationMarkingPanel.setVisibility(View.GONE);

					MapTileLayerUtil.addLayers(context, mapboxMap, RSPOApplication.getInstance().plottedLocationList);
					MapTileLayerUtil.addMarkers(context, RSPOApplication.getInstance().plottedLocationList, mapboxMap, mapView);
					MapTileLayerUtil.drawPolygon(RSPOApplication.getInstance().plottedLocationList, mapboxMap, mapView, null);
					MapTileLayerUtil.fixZoom(context, RSPOApplication.getInstance().plottedLocationList, mapboxMap, mapView);
					MapTileLayerUtil.disableGestureControl(mapView);

					checkIfCanProceed();

					// The earlier listener, possibly installed by populateQuestion, is removed
					// before the new one is added.
					if (mapClickListener != null){
						gesturesPlugin.removeOnMapClickListener(mapClickListener);
					}
					// Unlike the listener set in populateQuestion, view only here sends
					// locationList or, when that is null or empty, the plotted points converted to
					// SurveyLocation, so a fresh plot without saved locations is shown from
					// plottedLocationList.
					mapClickListener = new OnMapClickListener() {
						@Override
						public boolean onMapClick(@NonNull Point point) {
							java.util.List<SurveyLocation> surveyLocationsToSend =
									(RSPOApplication.getInstance().locationList == null || RSPOApplication.getInstance().locationList.isEmpty())
											? convertPointsToSurveyLocations(RSPOApplication.getInstance().plottedLocationList)
											: RSPOApplication.getInstance().locationList;
							android.util.Log.d("FieldSurveyDetails", "Map click detected (resume). point=" + point + ", surveyLocations=" + formatSurveyLocations(surveyLocationsToSend) + ", plottedPoints=" + formatPoints(RSPOApplication.getInstance().plottedLocationList));
							if (isNew || isDraft){
								((BaseActivity) context).promptButtonsDialog(context.getString(R.string.dialog_title_replot_location),
										context.getString(R.string.dialog_desc_replot_location),
										context.getString(R.string.yes), context.getString(R.string.view_only),
										view -> {
											isNewlyPlotted = true;
											RSPOApplication.getInstance().plottedLocationList = null;
											launchLocationSelection(0, null);
											((BaseActivity) context).dismissDialog();
										},
										view -> {
											java.util.List<SurveyLocation> surveyLocations =
													(RSPOApplication.getInstance().locationList == null || RSPOApplication.getInstance().locationList.isEmpty())
															? convertPointsToSurveyLocations(RSPOApplication.getInstance().plottedLocationList)
															: RSPOApplication.getInstance().locationList;
											android.util.Log.d("FieldSurveyDetails", "Map click dialog view-only branch. surveyLocations=" + formatSurveyLocations(surveyLocations));
											launchLocationSelection(1, surveyLocations);
											((BaseActivity) context).dismissDialog();
										});

							} else {
								java.util.List<SurveyLocation> tmp2 =
										(RSPOApplication.getInstance().locationList == null || RSPOApplication.getInstance().locationList.isEmpty())
												? convertPointsToSurveyLocations(RSPOApplication.getInstance().plottedLocationList)
												: RSPOApplication.getInstance().locationList;
								launchLocationSelection(1, tmp2);
								((BaseActivity) context).dismissDialog();
							}
							return true;
						}
					};
					gesturesPlugin.addOnMapClickListener(mapClickListener);

				} else {
					mapViewPanel.setVisibility(View.GONE);
					RSPOApplication.getInstance().locationMarkingPanel.setVisibility(View.VISIBLE);
					// Uses the auto-filled field stored by populateQuestion, which is set only
					// when a type 5 question was built.
					RSPOApplication.getInstance().preFilledLabelTextView.setVisibility(View.INVISIBLE);
					RSPOApplication.getInstance().preFilledEditText.setText("");
				}
			}
		}
	}
}
