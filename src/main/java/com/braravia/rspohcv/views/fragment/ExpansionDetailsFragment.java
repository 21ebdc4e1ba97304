/*
 * Builds one step of an expansion plot's field questionnaire. It picks the stored expansion
 * questions titled "Step N", inflates a widget for each question type (text, spinners, yes/no
 * radios with forest or peat area lists, a Mapbox map preview, an image strip and read-only
 * prefilled fields), and restores saved answers into them. Each widget is paired with its question
 * in a QuestionView list, which compileAndSaveUserInput walks to write answers back into the
 * survey held by RSPOApplication. Shared state is static or kept on RSPOApplication, so the static
 * save and check methods need no instance. onAttach must set the activity before onCreateView
 * runs, and onResume redraws the map after plotting.
 */
package com.braravia.rspohcv.views.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.braravia.rspohcv.R;
import com.braravia.rspohcv.helpers.displayutil.MapboxUtil;
import com.braravia.rspohcv.helpers.util.AppUtil;
import com.braravia.rspohcv.helpers.util.FragmentUtil;
import com.braravia.rspohcv.helpers.util.MapTileLayerUtil;
import com.braravia.rspohcv.helpers.util.StringUtil;
import com.braravia.rspohcv.helpers.widget.AnimatedRobotoMediumTextView;
import com.braravia.rspohcv.helpers.widget.ExpandableHeightListView;
import com.braravia.rspohcv.helpers.widget.PopupDismissCatchableSpinner;
import com.braravia.rspohcv.viewmodels.model.DropdownAnswer;
import com.braravia.rspohcv.viewmodels.model.ForestPeatArea;
import com.braravia.rspohcv.viewmodels.model.Question;
import com.braravia.rspohcv.viewmodels.model.QuestionView;
import com.braravia.rspohcv.viewmodels.model.SurveyAnswer;
import com.braravia.rspohcv.viewmodels.model.SurveyImage;
import com.braravia.rspohcv.viewmodels.model.SurveyLocation;
import com.braravia.rspohcv.views.activity.BaseActivity;
import com.braravia.rspohcv.views.activity.NewSelectLocationActivity;
import com.braravia.rspohcv.views.activity.RSPOApplication;
import com.braravia.rspohcv.views.adapter.ForestPeatAreaListViewAdapter;
import com.braravia.rspohcv.views.adapter.ImageRecyclerViewAdapter;
import com.balysv.materialripple.MaterialRippleLayout;
import com.google.gson.Gson;
import com.mapbox.geojson.Point;
import com.mapbox.maps.MapView;
import com.mapbox.maps.MapboxMap;
import com.mapbox.maps.plugin.annotation.generated.PolygonAnnotationManager;
import com.mapbox.maps.plugin.gestures.GesturesPlugin;
import com.mapbox.maps.plugin.gestures.GesturesUtils;
import com.mapbox.maps.plugin.gestures.OnMapClickListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class ExpansionDetailsFragment extends BaseFragment {

    /**
     * Root layout inflated in onCreateView; initializeComponents looks up its children through it,
     * so it must be set before that method runs.
     */
    private View view;
    /**
     * Set true in onAttach and false in onDetach, so code holding no reference to the fragment can
     * still tell whether one is currently attached.
     */
    public static boolean isActive;

    //components
    private static FragmentActivity context;
    /**
     * Location plotting section, inflated once per onCreateView. populateQuestion adds this same
     * panel to the page when it meets a type 3 question, and onResume redraws the map inside it
     * after the location picker returns.
     */
    private LinearLayout expansionLocationPlottingContentPanel;
    /**
     * Holds the most recently built type 0 text field. Spinner popups clear its focus when they
     * open. Only the last one built is kept, so focus on an earlier text field is not cleared
     * through this reference.
     */
    private EditText editTextToClearFocus;
    /**
     * Loading overlay, shown by showLoadingLayout while populateQuestion builds the questions and
     * hidden again by showQuestionPanelLayout at the end.
     */
    private static LinearLayout dataLoadingPanel;
    /**
     * Container of the map preview. It is toggled against the location marking panel: visible when
     * points exist or the page is view-only, gone while an editable question still needs plotting.
     */
    private RelativeLayout mapViewPanel;
    /**
     * Passed together with saveButton to enableButton and disableButton in checkIfCanSave.
     */
    private static MaterialRippleLayout materialRippleLayout;
    private TextView categoryTextView;
    /**
     * Title read from the "toolbar_title" argument and handed to setupToolbar.
     */
    private String toolbarTitle;
    private LinearLayout questionPanel;
    /**
     * Inflates every question layout with a null parent; populateQuestion then adds each inflated
     * panel to questionPanel itself.
     */
    private LayoutInflater questionInflater;
    /**
     * SystemClock.elapsedRealtime of the last accepted tap. It is static and shared by the toolbar
     * back handler, the save button and the multi-choice field, so an accepted tap on any of them
     * blocks all three for 2000 ms.
     */
    private static long lastClickTime;
    /**
     * Enabled or disabled by checkIfCanSave on nearly every edit; initializeComponents hides it
     * unless the page is new or a draft.
     */
    private static Button saveButton;

    /**
     * True for a new survey. Together with isDraft it decides whether widgets are editable: either
     * flag being true enables editing, both false makes the page view-only. onDetach resets it to
     * true.
     */
    private boolean isNew = true;
    /**
     * onDetach resets it to false, so a later attach starts from the defaults unless the "isDraft"
     * argument overrides them.
     */
    private boolean isDraft = false;

    /**
     * Index into the survey's question-and-answer list for the expansion plot being edited. It is
     * static so compileAndSaveUserInput can write back into the same entry that populateQuestion
     * read from.
     */
    private static int expansionPlotPosition;
    /**
     * Step number from the arguments. It selects the questions titled "Step N", sets the category
     * heading in setupLayout and drives the step status updates after saving.
     */
    private static int step;
    /**
     * Questions of the current step only, filled by populateQuestion and read by
     * checkIfStepsQuestionAllAnswered. compileAndSaveUserInput works on its own local list of
     * every expansion question of the plot instead.
     */
    private static List<Question> questionList;
    /**
     * One QuestionView per built widget, in the same order as the child panels added to
     * questionPanel. The hide loop at the end of populateQuestion uses list index i as the child
     * index, so the two must stay aligned.
     */
    private static List<QuestionView> questionViewList;
    /**
     * Returned by MapTileLayerUtil.drawPolygon and passed back in on every redraw, so the initial
     * draw in populateQuestion and the redraw in onResume share the same manager.
     */
    private static PolygonAnnotationManager polygonAnnotationManager;

    /**
     * Which map style is loaded. The satellite button switches between the streets and
     * satellite-streets styles and flips this flag only inside the style load callback, after the
     * new style is ready.
     */
    private boolean isStreetMap = true;
    /**
     * Public and static so other code can reach it. It is disabled and dimmed to half opacity when
     * onCreateView finds no network.
     */
    public static Button satelliteButton;
    /**
     * Set true before launching the location picker in plotting mode. onResume checks it, clears
     * it and redraws the map from RSPOApplication.plottedLocationList, so returning from other
     * screens does not trigger a redraw.
     */
    private boolean isNewlyPlotted;
    /**
     * Map view inside the plotting panel. It is also stored as view1 of the type 3 QuestionView,
     * which is how the save and check methods recognise the map question, by its class.
     */
    private MapView expansionMapView;
    private MapboxMap expansionMapboxMap;
    /**
     * Last registered map click listener. It is kept so it can be removed before a new one is
     * added; otherwise each redraw would stack another listener and a single tap would open
     * several dialogs.
     */
    private OnMapClickListener mapClickListener;

    /**
     * Adapters over the shared RSPOApplication forest and peat area lists. The add, restore, Yes
     * and delete handlers change those lists directly and then call notifyDataSetChanged on the
     * matching adapter.
     */
    private ForestPeatAreaListViewAdapter forestAreaListViewAdapter, peatAreaListViewAdapter;

    /**
     * Builds the page: inflates the layout and plotting panel, reads the arguments, sets up the
     * toolbar and populates the current step. It uses the static context field, which onAttach
     * fills earlier in the fragment lifecycle.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_expansion_details, container, false);

        //set street map type as default every time this page is visited
        isStreetMap = true;

        //set up location plotting page layout and its components
        questionInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent because populateQuestion attaches it to questionPanel only
        // when a type 3 question exists; otherwise the panel stays detached.
        expansionLocationPlottingContentPanel = (LinearLayout) questionInflater.inflate(R.layout.content_field_location_plotting, null);
        mapViewPanel = expansionLocationPlottingContentPanel.findViewById(R.id.panel_map_view);
        expansionMapView = expansionLocationPlottingContentPanel.findViewById(R.id.mapView);
        // Kept for the style loads in populateQuestion and onResume, which both start from the
        // streets style.
        expansionMapboxMap = expansionMapView.getMapboxMap();

        ImageView legendImageView = expansionLocationPlottingContentPanel.findViewById(R.id.button_legend);
        // Opens the map legend fragment into the field options container with a push-up animation,
        // tagged "MAP_LEGEND".
        legendImageView.setOnClickListener(view -> FragmentUtil.openNewFragment(context, new MapLegendFragment(), R.anim.push_up, R.anim.normal, R.id.panel_expansion_details_field_options, "MAP_LEGEND"));

        //satellite tile layer
        satelliteButton = expansionLocationPlottingContentPanel.findViewById(R.id.button_satellite);
        // The network check runs once, when the view is created. If the device is offline at that
        // moment, the satellite button stays disabled for this view even after the connection
        // returns.
        if (!AppUtil.isNetworkConnected(context)) {
            satelliteButton.setEnabled(false);
            satelliteButton.setAlpha(0.5f);
        }

        //set up data loading layout
        dataLoadingPanel = view.findViewById(R.id.panel_data_loading);

        //retrieve parameters
        Bundle bundle = getArguments();
        // Each key is read only if present, so a missing key keeps whatever the static or instance
        // field already held. For example, without "step" the step from the previous use of the
        // fragment remains.
        if (bundle != null) {
            if (bundle.containsKey("expansion_plot_position"))
                expansionPlotPosition = bundle.getInt("expansion_plot_position");
            if (bundle.containsKey("step"))
                step = bundle.getInt("step");
            if (bundle.containsKey("toolbar_title"))
                toolbarTitle = bundle.getString("toolbar_title");
            if (bundle.containsKey("isNew"))
                isNew = bundle.getBoolean("isNew");
            if (bundle.containsKey("isDraft"))
                isDraft = bundle.getBoolean("isDraft");
        }

        //set up toolbar, should always call this method directly after retrieving parameters so correct parameters can be passed into method
        setupToolbar(context, view, toolbarTitle, R.mipmap.img_icon_leftchev, 0, view -> {
            // Taps within 2000 ms of the last accepted tap are ignored. Example: a tap at 10,500
            // ms after an accepted tap at 9,000 ms is dropped, because 1,500 is below 2,000.
            if (SystemClock.elapsedRealtime() - lastClickTime < 2000) {
                //too quick, do nothing
                return;
            }

            lastClickTime = SystemClock.elapsedRealtime();

            // Order matters here: the answers are written into the survey first, the step is then
            // marked complete if every question has an answer, the draft is saved, and only then
            // does the page close. The save button path skips saveDraft(false).
            compileAndSaveUserInput();
            checkIfStepsQuestionAllAnswered();
            FieldSurveyDetailsFragment.saveDraft(false);
            context.onBackPressed();
        },
                null);

        //set up xml components
        initializeComponents();

        //populate questions into layout
        populateQuestion(step, isNew, isDraft);

        // The returned tree already holds the built questions, because populateQuestion ran
        // synchronously above.
        return view;
    }

    //set up xml components
    private void initializeComponents() {
        // Looks up views inside the root inflated in onCreateView, so this must run after view is
        // set and before populateQuestion uses questionPanel.
        materialRippleLayout = view.findViewById(R.id.materialRippleLayout);

        //dismiss keyboard if user taps on empty area outside of edit text
        LinearLayout mainLayout = view.findViewById(R.id.panel_parent);
        ((BaseActivity) context).setupUI(mainLayout);

        categoryTextView = view.findViewById(R.id.textView_category);

        questionPanel = view.findViewById(R.id.panel_question);

        saveButton = view.findViewById(R.id.button_save);
        // Visible only when isNew or isDraft is true; view-only pages never show the save button.
        saveButton.setVisibility(isNew || isDraft ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the loading overlay, sets the heading, clears the panel and both lists, then builds
     * one widget per stored question of the step and shows the panel again. Questions with a type
     * outside 0 to 6 add neither a view nor a QuestionView, which keeps the list and panel
     * children aligned.
     */
    private void populateQuestion(int step, boolean isNew, boolean isDraft) {
        // The loading overlay covers the panel while views are built and is swapped back by
        // showQuestionPanelLayout at the end of this method.
        showLoadingLayout();

        //adjust layout
        setupLayout(step);

        //remove all existing views to avoid duplication
        questionPanel.removeAllViews();

        //start with empty lists
        questionList = new ArrayList<>();
        // Fresh lists on every call, so running this again does not keep QuestionViews pointing at
        // views from an earlier run.
        questionViewList = new ArrayList<>();

        //retrieve answered questions from stored data if any
        if (RSPOApplication.getInstance().currentFieldSurvey != null
                && RSPOApplication.getInstance().currentFieldSurvey.getSurveyInfo() != null
                && RSPOApplication.getInstance().currentFieldSurvey.getSurveyInfo().getQuestionAndAnswerList() != null
                && RSPOApplication.getInstance().currentFieldSurvey.getSurveyInfo().getQuestionAndAnswerList().size() > 0
                && RSPOApplication.getInstance().currentFieldSurvey.getSurveyInfo().getQuestionAndAnswerList().get(expansionPlotPosition) != null
                && RSPOApplication.getInstance().currentFieldSurvey.getSurveyInfo().getQuestionAndAnswerList().get(expansionPlotPosition).getExpansionQuestionAnswerList() != null) {
            // Titles are matched case-insensitively against "Step " plus the step number. Example:
            // step 3 takes questions titled "Step 3" or "STEP 3"; questions with an empty title
            // are skipped.
            for (Question question : RSPOApplication.getInstance().currentFieldSurvey.getSurveyInfo().getQuestionAndAnswerList().get(expansionPlotPosition).getExpansionQuestionAnswerList()) {
                if (!StringUtil.isNullOrEmpty(question.getTitle()) && question.getTitle().equalsIgnoreCase("Step " + step)) {
                    questionList.add(question);
                }
            }
        }

        //iterate through the questions of this step
        if (questionList.size() > 0) {
            // Each non-null question adds exactly one QuestionView and one child panel, in the
            // same order; null entries add neither.
            for (Question question : questionList) {
                if (question != null) {
                    // Type 0 is a free text field whose label works as a floating hint above the
                    // input.
                    if (question.getType() == 0) {
                        //set up component views
                        LinearLayout questionContentPanel = (LinearLayout) questionInflater.inflate(R.layout.content_field_item_edit_text, null);
                        AnimatedRobotoMediumTextView label = questionContentPanel.findViewById(R.id.textView_label);
                        EditText editText = questionContentPanel.findViewById(R.id.editText);
                        ImageView tooltipImageView = questionContentPanel.findViewById(R.id.imageView_tooltip);
                        // The text field is paired with no second view; compileAndSaveUserInput
                        // recognises it by its EditText class.
                        questionViewList.add(new QuestionView(editText, null, question));

                        //populate views with data
                        editTextToClearFocus = editText;
                        label.setText(question.getQuestion());
                        editText.setHint(question.getQuestion());

                        //tooltip
                        if (!StringUtil.isNullOrEmpty(question.getTooltip())) {
                            tooltipImageView.setVisibility(View.VISIBLE);
                            tooltipImageView.setOnClickListener(view -> ((BaseActivity) context).startPdfDocumentViewerActivity(question.getTooltip(), true));
                        } else {
                            tooltipImageView.setVisibility(View.GONE);
                        }

                        //populate previously answered data from stored data
                        if (question.getAnswerList() != null && question.getAnswerList().size() > 0) {
                            // Every non-null answer overwrites the text, so when several answers
                            // are stored the last one is what the field shows.
                            for (SurveyAnswer answer : question.getAnswerList()) {
                                if (answer != null) {
                                    editText.setText(answer.getAnswer());
                                    if (editText.getText().toString().trim().length() > 0) {
                                        //move hint to top
                                        label.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        }

                        //enable/disable on-field section based on parameters
                        if (isNew || isDraft) {
                            //move hint to top
                            editText.setOnFocusChangeListener((view, hasFocus) -> {
                                // The label slides up on focus and back down on blur only while
                                // the field is empty, so a filled field keeps its label at the
                                // top.
                                if (hasFocus) {
                                    if (editText.getText().toString().trim().length() == 0) {
                                        ((BaseActivity) context).slideUpLabel(label, editText);
                                    }
                                } else {
                                    if (editText.getText().toString().trim().length() == 0) {
                                        ((BaseActivity) context).slideDownLabel(label, editText, question.getQuestion());
                                    }
                                }
                            });
                            // Every edit rechecks whether any field is filled and enables or
                            // disables the save button accordingly.
                            editText.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                                }

                                @Override
                                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                                }

                                @Override
                                public void afterTextChanged(Editable editable) {
                                    // Runs after each change, so deleting the last character of
                                    // the only filled field disables the save button again.
                                    checkIfCanSave();
                                }
                            });
                        } else {
                            // View-only: the label stays visible and the field cannot take focus,
                            // so it cannot be edited.
                            label.setVisibility(View.VISIBLE);
                            editText.setFocusable(false);
                        }

                        // Rechecked as each question is built, so restored answers can enable the
                        // save button before the user touches anything.
                        checkIfCanSave();

                        //add to layout
                        questionPanel.addView(questionContentPanel);
                    } else if (question.getType() == 1) {
                        // The first dropdown answer acts as a marker that chooses the layout:
                        // "month & year" gives two spinners, anything else gives one. get(0) is
                        // read directly, so a type 1 question needs at least one dropdown answer.
                        LinearLayout spinnerItemPanel;
                        if (question.getDropdownAnswerList().get(0).getAnswer().equalsIgnoreCase("month & year")) {
                            //type: double spinner
                            spinnerItemPanel = (LinearLayout) questionInflater.inflate(R.layout.content_field_item_two_spinners, null);
                            TextView questionTextView = spinnerItemPanel.findViewById(R.id.textView_question);
                            RelativeLayout spinnerPanel1 = spinnerItemPanel.findViewById(R.id.panel_spinner1);
                            RelativeLayout spinnerPanel2 = spinnerItemPanel.findViewById(R.id.panel_spinner2);
                            TextView spinnerTextView1 = spinnerItemPanel.findViewById(R.id.textView_spinner1_hint);
                            TextView spinnerTextView2 = spinnerItemPanel.findViewById(R.id.textView_spinner2_hint);
                            PopupDismissCatchableSpinner spinner1 = spinnerItemPanel.findViewById(R.id.spinner1);
                            PopupDismissCatchableSpinner spinner2 = spinnerItemPanel.findViewById(R.id.spinner2);
                            ImageView tooltipImageView = spinnerItemPanel.findViewById(R.id.imageView_tooltip);
                            // Month spinner is view1 and year spinner is view2;
                            // compileAndSaveUserInput maps stored answer index 0 to view1 and
                            // index 1 to view2.
                            questionViewList.add(new QuestionView(spinner1, spinner2, question));

                            questionTextView.setText(question.getQuestion());
                            spinnerTextView1.setText(getString(R.string.month));
                            spinnerTextView2.setText(getString(R.string.year));

                            //tooltip
                            if (!StringUtil.isNullOrEmpty(question.getTooltip())) {
                                tooltipImageView.setVisibility(View.VISIBLE);
                                tooltipImageView.setOnClickListener(view -> ((BaseActivity) context).startPdfDocumentViewerActivity(question.getTooltip(), true));
                            } else {
                                tooltipImageView.setVisibility(View.GONE);
                            }

                            //populate month into spinner
                            List<String> monthList = new ArrayList<>();
                            monthList.add(getString(R.string.month));
                            // Position 0 holds the "month" hint, so the months from the resource
                            // array start at position 1.
                            monthList.addAll(Arrays.asList(context.getResources().getStringArray(R.array.months)));

                            // Row 0 holds the hint: isEnabled stops it being chosen and
                            // getDropDownView grays it while other rows use the general text
                            // color. The cast to TextView requires the dropdown row layout to be a
                            // TextView.
                            ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.content_spinner_item, monthList) {
                                //disable the first row which is the hint
                                @Override
                                public boolean isEnabled(int position) {
                                    //disable first item
                                    if (position == 0) {
                                        // Disabled
                                        return false;
                                    } else {
                                        return true;
                                    }
                                }

                                @Override
                                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                                    View view = super.getDropDownView(position, convertView, parent);
                                    TextView textView = (TextView) view;
                                    if (position == 0) {
                                        // Set the hint text color gray
                                        textView.setTextColor(ContextCompat.getColor(context, R.color.color_edit_text_hint));
                                    } else {
                                        textView.setTextColor(ContextCompat.getColor(context, R.color.color_text_general));
                                    }
                                    return view;
                                }
                            };
                            // The dropdown uses a different row layout from the closed spinner,
                            // which uses content_spinner_item.
                            adapter.setDropDownViewResource(R.layout.content_spinner_item_selected);
                            spinner1.setAdapter(adapter);

                            //populate year into spinner
                            List<String> yearList = new ArrayList<>();
                            yearList.add(getString(R.string.year));
                            // Year rows are the hint followed by 20 years counting up from the
                            // current year. Example: with current year Y the rows are hint, Y,
                            // Y+1, …, Y+19, so a stored year before Y or after Y+19 has no
                            // matching row.
                            int currentYear = Calendar.getInstance().get(Calendar.YEAR);
                            for (int i = currentYear; i < currentYear + 20; i++) {
                                yearList.add(String.valueOf(i));
                            }

                            // Same hint handling as the month adapter: row 0 cannot be chosen and
                            // is drawn in the hint color.
                            ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(context, R.layout.content_spinner_item, yearList) {
                                //disable the first row which is the hint
                                @Override
                                public boolean isEnabled(int position) {
                                    //disable first item
                                    if (position == 0) {
                                        // Disabled
                                        return false;
                                    } else {
                                        return true;
                                    }
                                }

                                @Override
                                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                                    View view = super.getDropDownView(position, convertView, parent);
                                    TextView textView = (TextView) view;
                                    if (position == 0) {
                                        // Set the hint text color gray
                                        textView.setTextColor(ContextCompat.getColor(context, R.color.color_edit_text_hint));
                                    } else {
                                        textView.setTextColor(ContextCompat.getColor(context, R.color.color_text_general));
                                    }
                                    return view;
                                }
                            };
                            adapter2.setDropDownViewResource(R.layout.content_spinner_item_selected);
                            spinner2.setAdapter(adapter2);

                            //populate previously answered data from stored data, first row is month and second row is year
                            if (question.getAnswerList() != null && question.getAnswerList().size() > 0) {
                                // Answer index 0 restores the month and index 1 the year; any
                                // further answers are ignored. Restoring a value also hides that
                                // spinner's hint text.
                                List<SurveyAnswer> surveyAnswerList = question.getAnswerList();
                                // Null answers are skipped but still use up their index, so a null
                                // first answer leaves the month unrestored.
                                for (int i = 0; i < surveyAnswerList.size(); i++) {
                                    SurveyAnswer answer = surveyAnswerList.get(i);
                                    if (answer != null) {
                                        if (i == 0) {
                                            //month
                                            spinner1.setSelection(((BaseActivity) context).getSelectedItemSpinnerPosition(monthList, answer.getAnswer()));

                                            //hide the hint of the spinner only (not slide up)
                                            spinnerTextView1.setVisibility(View.INVISIBLE);
                                        } else if (i == 1) {
                                            //year
                                            spinner2.setSelection(((BaseActivity) context).getSelectedItemSpinnerPosition(yearList, answer.getAnswer()));

                                            //hide the hint of the spinner only (not slide up)
                                            spinnerTextView2.setVisibility(View.INVISIBLE);
                                        }
                                    }
                                }
                            }

                            //enable/disable on-field section based on parameters
                            if (isNew || isDraft) {
                                // Tapping anywhere on the panel opens the month popup, not just
                                // the spinner itself.
                                spinnerPanel1.setOnClickListener(view -> spinner1.performClick());
                                // On popup open the keyboard is hidden and the last text field
                                // loses focus; the hint is hidden while nothing is chosen.
                                spinner1.addOnPopupOpenListener(() -> {
                                    ((BaseActivity) context).hideKeyboard(false);
                                    if (editTextToClearFocus != null) {
                                        editTextToClearFocus.clearFocus();
                                    }
                                    if (spinner1.getSelectedItemPosition() == 0) {
                                        //hide the hint of the spinner only (not slide up)
                                        spinnerTextView1.setVisibility(View.INVISIBLE);
                                    }
                                });
                                // Closing the popup without choosing brings the hint back.
                                spinner1.addOnPopupDismissListener(dialog -> {
                                    if (spinner1.getSelectedItemPosition() == 0) {
                                        //show the hint again
                                        spinnerTextView1.setVisibility(View.VISIBLE);
                                    }
                                });
                                // Position 0 is the hint: a real choice hides the hint, while
                                // position 0 shows it and hides the row's selected-text view. Each
                                // change rechecks the save button.
                                spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                                        TextView selectedTextView = view.findViewById(R.id.textView_selected_spinner);
                                        if (pos > 0) {
                                            //hide the hint of the spinner only (not slide up)
                                            spinnerTextView1.setVisibility(View.INVISIBLE);
                                        } else {
                                            spinnerTextView1.setVisibility(View.VISIBLE);
                                            selectedTextView.setVisibility(View.INVISIBLE);
                                        }
                                        checkIfCanSave();
                                    }

                                    public void onNothingSelected(AdapterView<?> parent) {

                                    }
                                });

                                // Year spinner mirrors the month spinner's handling for its own
                                // panel and hint.
                                spinnerPanel2.setOnClickListener(view -> spinner2.performClick());
                                spinner2.addOnPopupOpenListener(() -> {
                                    ((BaseActivity) context).hideKeyboard(false);
                                    if (editTextToClearFocus != null) {
                                        editTextToClearFocus.clearFocus();
                                    }
                                    if (spinner2.getSelectedItemPosition() == 0) {
                                        //hide the hint of the spinner only (not slide up)
                                        spinnerTextView2.setVisibility(View.INVISIBLE);
                                    }
                                });
                                spinner2.addOnPopupDismissListener(dialog -> {
                                    if (spinner2.getSelectedItemPosition() == 0) {
                                        //show the hint again
                                        spinnerTextView2.setVisibility(View.VISIBLE);
                                    }
                                });
                                // Same rule as the month listener: position 0 counts as no year
                                // chosen.
                                spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                                        TextView selectedTextView = view.findViewById(R.id.textView_selected_spinner);
                                        if (pos > 0) {
                                            //hide the hint of the spinner only (not slide up)
                                            spinnerTextView2.setVisibility(View.INVISIBLE);
                                        } else {
                                            spinnerTextView2.setVisibility(View.VISIBLE);
                                            selectedTextView.setVisibility(View.INVISIBLE);
                                        }
                                        checkIfCanSave();
                                    }

                                    public void onNothingSelected(AdapterView<?> parent) {

                                    }
                                });
                            } else {
                                // View-only: both spinners are disabled and no listeners are
                                // attached.
                                spinner1.setEnabled(false);
                                spinner2.setEnabled(false);
                            }
                        } else {
                            //type: single spinner
                            spinnerItemPanel = (LinearLayout) questionInflater.inflate(R.layout.content_field_item_spinner, null);
                            // Single spinner layout; the label slides up and down instead of the
                            // hint text being simply hidden.
                            AnimatedRobotoMediumTextView label = spinnerItemPanel.findViewById(R.id.textView_label);
                            RelativeLayout spinnerPanel = spinnerItemPanel.findViewById(R.id.panel_spinner);
                            TextView spinnerTextView = spinnerItemPanel.findViewById(R.id.textView_spinner_hint);
                            PopupDismissCatchableSpinner spinner = spinnerItemPanel.findViewById(R.id.spinner);
                            ImageView tooltipImageView = spinnerItemPanel.findViewById(R.id.imageView_tooltip);
                            ExpandableHeightListView plotListView = spinnerItemPanel.findViewById(R.id.listView_expansion_plot);
                            // Single spinner paired with no second view, so
                            // compileAndSaveUserInput treats spinner2 as absent.
                            questionViewList.add(new QuestionView(spinner, null, question));

                            //show list if it's number of expansion slots question
                            if (question.getDropdownAnswerList().get(0).getAnswer().equalsIgnoreCase("number of expansion slot")) {
                                // The expansion plot list shows only when the marker is "number of
                                // expansion slot".
                                plotListView.setVisibility(View.VISIBLE);
                            } else {
                                plotListView.setVisibility(View.GONE);
                            }

                            //populate views with data
                            label.setText(question.getQuestion());
                            spinnerTextView.setText(question.getQuestion());

                            //tooltip
                            if (!StringUtil.isNullOrEmpty(question.getTooltip())) {
                                tooltipImageView.setVisibility(View.VISIBLE);
                                tooltipImageView.setOnClickListener(view -> ((BaseActivity) context).startPdfDocumentViewerActivity(question.getTooltip(), true));
                            } else {
                                tooltipImageView.setVisibility(View.GONE);
                            }

                            //populate available options from custom dropdown
                            List<DropdownAnswer> dropdownAnswerList = question.getDropdownAnswerList();

                            //set up spinner adapter
                            List<String> options = new ArrayList<>();
                            // Row 0 is the question text, used as the spinner's hint.
                            options.add(question.getQuestion());

                            // "100 years" marker: each year from Y-100 to Y is inserted at index
                            // 1, pushing earlier ones down, so rows read hint, Y, Y-1, …, Y-100,
                            // 101 years newest first. For any other marker every dropdown answer
                            // is listed, the first included.
                            if (dropdownAnswerList.get(0).getAnswer().equalsIgnoreCase("100 years")) {
                                int currentYear = Calendar.getInstance().get(Calendar.YEAR);
                                for (int i = currentYear - 100; i <= currentYear; i++) {
                                    options.add(1, String.valueOf(i));
                                }
                            } else {
                                for (DropdownAnswer answer : dropdownAnswerList) {
                                    options.add(answer.getAnswer());
                                }
                            }

                            // Same hint handling as the other adapters: row 0 cannot be chosen and
                            // is drawn in the hint color.
                            ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.content_spinner_item, options) {
                                //disable the first row which is the hint
                                @Override
                                public boolean isEnabled(int position) {
                                    //disable first item
                                    if (position == 0) {
                                        // Disabled
                                        return false;
                                    } else {
                                        return true;
                                    }
                                }

                                @Override
                                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                                    View view = super.getDropDownView(position, convertView, parent);
                                    TextView textView = (TextView) view;
                                    if (position == 0) {
                                        // Set the hint text color gray
                                        textView.setTextColor(ContextCompat.getColor(context, R.color.color_edit_text_hint));
                                    } else {
                                        textView.setTextColor(ContextCompat.getColor(context, R.color.color_text_general));
                                    }
                                    return view;
                                }
                            };
                            adapter.setDropDownViewResource(R.layout.content_spinner_item_selected);
                            spinner.setAdapter(adapter);

                            //populate previously answered data from stored data
                            if (question.getAnswerList() != null && question.getAnswerList().size() > 0) {
                                // Each non-null answer hides the hint, selects the matching row
                                // and shows the label; with several answers the last one decides
                                // the selection.
                                for (SurveyAnswer answer : question.getAnswerList()) {
                                    if (answer != null) {
                                        spinnerTextView.setVisibility(View.INVISIBLE);
                                        spinner.setSelection(((BaseActivity) context).getSelectedItemSpinnerPosition(options, answer.getAnswer()));
                                        label.setVisibility(View.VISIBLE);
                                    }
                                }
                            }

                            //enable/disable on-field section based on parameters
                            if (isNew || isDraft) {
                                // Panel tap hides the keyboard before opening the popup.
                                spinnerPanel.setOnClickListener(view -> {
                                    ((BaseActivity) context).hideKeyboard(false);
                                    spinner.performClick();
                                });
                                // On popup open with nothing chosen, the label slides up and the
                                // hint hides; on dismiss with still nothing chosen, both revert.
                                spinner.addOnPopupOpenListener(() -> {
                                    ((BaseActivity) context).hideKeyboard(false);
                                    if (editTextToClearFocus != null) {
                                        editTextToClearFocus.clearFocus();
                                    }
                                    if (spinner.getSelectedItemPosition() == 0) {
                                        label.slideUp();
                                        spinnerTextView.setVisibility(View.INVISIBLE);
                                    }
                                });
                                spinner.addOnPopupDismissListener(dialog -> {
                                    if (spinner.getSelectedItemPosition() == 0) {
                                        label.slideDown();
                                        spinnerTextView.setVisibility(View.VISIBLE);
                                    }
                                });
                            } else {
                                // View-only: the spinner is disabled, but the selection listener
                                // below is still attached.
                                spinner.setEnabled(false);
                            }

                            // Attached outside the editable check, so it runs in view-only mode
                            // too, for example when a restored selection is applied.
                            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                                    TextView selectedTextView = view.findViewById(R.id.textView_selected_spinner);
                                    if (pos > 0) {
                                        spinnerTextView.setVisibility(View.INVISIBLE);
                                    } else {
                                        label.slideDown();
                                        spinnerTextView.setVisibility(View.VISIBLE);
                                        selectedTextView.setVisibility(View.INVISIBLE);
                                    }
                                    checkIfCanSave();
                                }

                                public void onNothingSelected(AdapterView<?> parent) {

                                }
                            });
                        }

                        // Rechecked after either spinner layout is built, since restored
                        // selections may already count as filled.
                        checkIfCanSave();

                        //add to layout
                        questionPanel.addView(spinnerItemPanel);
                    } else if (question.getType() == 2) {
                        // Type 2 is a yes/no choice; the yes views belong to radioButton1 and the
                        // no views to radioButton2.
                        LinearLayout radioButtonPanel = (LinearLayout) questionInflater.inflate(R.layout.content_field_radio_button, null);
                        TextView questionTextView = radioButtonPanel.findViewById(R.id.textView_question);
                        RadioButton radioButton1 = radioButtonPanel.findViewById(R.id.radioButton_yes);
                        RadioButton radioButton2 = radioButtonPanel.findViewById(R.id.radioButton_no);
                        TextView radioButtonTextView1 = radioButtonPanel.findViewById(R.id.textView_yes);
                        TextView radioButtonTextView2 = radioButtonPanel.findViewById(R.id.textView_no);
                        LinearLayout radioButtonLayout1 = radioButtonPanel.findViewById(R.id.panel_radioButton_yes);
                        LinearLayout radioButtonLayout2 = radioButtonPanel.findViewById(R.id.panel_radioButton_no);
                        ImageView tooltipImageView = radioButtonPanel.findViewById(R.id.imageView_tooltip);
                        ExpandableHeightListView areaListView = radioButtonPanel.findViewById(R.id.listView_expansion_plot_area);
                        TextView addAreaTextView = radioButtonPanel.findViewById(R.id.textView_add_area);

                        // The area list and the add-area text start hidden; they appear only when
                        // Yes is chosen or restored on a forest or peat question.
                        areaListView.setExpanded(true);
                        areaListView.setVisibility(View.GONE);
                        addAreaTextView.setVisibility(View.GONE);

                        // Yes radio is view1 and No radio is view2; compileAndSaveUserInput writes
                        // "Yes" from view1 and "No" from view2.
                        questionViewList.add(new QuestionView(radioButton1, radioButton2, question));

                        //populate views with data
                        questionTextView.setText(question.getQuestion());

                        //tooltip
                        if (!StringUtil.isNullOrEmpty(question.getTooltip())) {
                            tooltipImageView.setVisibility(View.VISIBLE);
                            tooltipImageView.setOnClickListener(view -> ((BaseActivity) context).startPdfDocumentViewerActivity(question.getTooltip(), true));
                        } else {
                            tooltipImageView.setVisibility(View.GONE);
                        }

                        if (question.getDropdownAnswerList() != null && question.getDropdownAnswerList().size() > 0) {
                            // An "ADD FOREST AREA" or "ADD PEAT AREA" marker turns the question
                            // into an area list; the add text uses the peat string for peat and
                            // the forest string otherwise.
                            if (question.getDropdownAnswerList().get(0).getAnswer().equalsIgnoreCase("ADD FOREST AREA")
                                    || question.getDropdownAnswerList().get(0).getAnswer().equalsIgnoreCase("ADD PEAT AREA")) {
                                addAreaTextView.setText(getString(question.getDropdownAnswerList().get(0).getAnswer().equalsIgnoreCase("ADD PEAT AREA") ? R.string.area_peat_add : R.string.area_forest_add));
                                // The rows only number the areas, so the adapter counts the shared
                                // global list as it is.
                                if (question.getDropdownAnswerList().get(0).getAnswer().equalsIgnoreCase("ADD FOREST AREA")) {
                                    // Forest questions get an adapter over the shared forest list
                                    // and peat questions one over the shared peat list; the
                                    // boolean passed last is false for forest and true for peat.
                                    forestAreaListViewAdapter = new ForestPeatAreaListViewAdapter(context, (List) RSPOApplication.getInstance().forestAreaList, false);
                                    areaListView.setAdapter(forestAreaListViewAdapter);
                                } else {
                                    peatAreaListViewAdapter = new ForestPeatAreaListViewAdapter(context, (List) RSPOApplication.getInstance().peatAreaList, true);
                                    areaListView.setAdapter(peatAreaListViewAdapter);
                                }
                                // Adding appends an empty ForestPeatArea to the matching shared
                                // list and refreshes its adapter, then rechecks the save button.
                                addAreaTextView.setOnClickListener(view -> {
                                    if (question.getDropdownAnswerList().get(0).getAnswer().equalsIgnoreCase("ADD FOREST AREA")) {
                                        RSPOApplication.getInstance().forestAreaList.add(new ForestPeatArea());
                                        forestAreaListViewAdapter.notifyDataSetChanged();
                                    } else {
                                        RSPOApplication.getInstance().peatAreaList.add(new ForestPeatArea());
                                        peatAreaListViewAdapter.notifyDataSetChanged();
                                    }
                                    checkIfCanSave();
                                });
                                // A row tap stores its index in
                                // RSPOApplication.forestPeatAreaListPosition and opens
                                // ForestPeatDetailsFragment with the plot index, row index, mode
                                // flags, a peat flag and, when answers exist, those answers as a
                                // JSON array under "details".
                                areaListView.setOnItemClickListener((adapterView, view, forestPeatAreaListPosition, l) -> {
                                    RSPOApplication.getInstance().forestPeatAreaListPosition = forestPeatAreaListPosition;
                                    //open forest peat details page
                                    ForestPeatDetailsFragment forestPeatDetailsFragment = new ForestPeatDetailsFragment();
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("expansion_plot_position", expansionPlotPosition);
                                    bundle.putInt("position", forestPeatAreaListPosition);
                                    bundle.putBoolean("isNew", isNew);
                                    bundle.putBoolean("isDraft", isDraft);
                                    bundle.putBoolean("isPeat", question.getDropdownAnswerList().get(0).getAnswer().equalsIgnoreCase("ADD PEAT AREA"));
                                    if (question.getAnswerList() != null) {
                                        bundle.putString("details", new Gson().toJson(question.getAnswerList().toArray(new SurveyAnswer[question.getAnswerList().size()])));
                                    }
                                    Log.i("### :, ", new Gson().toJson(question));
                                    forestPeatDetailsFragment.setArguments(bundle);
                                    FragmentUtil.openNewFragment(context, forestPeatDetailsFragment, R.anim.enter, R.anim.exit, R.id.panel_expansion_details_field_options, "OPTIONS");
                                });
                            }
                        }

                        //populate previously answered data from stored data
                        if (question.getAnswerList() != null && question.getAnswerList().size() > 0) {
                            // A stored "No" in any case checks No; any other answer checks Yes.
                            // For a forest or peat question each such Yes answer also appends
                            // another empty area and shows the list, so two stored Yes answers add
                            // two rows.
                            for (SurveyAnswer answer : question.getAnswerList()) {
                                if (answer != null) {
                                    if (answer.getAnswer().equalsIgnoreCase("No")) {
                                        radioButton1.setChecked(false);
                                        radioButtonTextView1.setTextColor(ContextCompat.getColor(context, R.color.color_edit_text_hint));
                                        radioButton2.setChecked(true);
                                        radioButtonTextView2.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
                                    } else {
                                        radioButton1.setChecked(true);
                                        radioButtonTextView1.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
                                        radioButton2.setChecked(false);
                                        radioButtonTextView2.setTextColor(ContextCompat.getColor(context, R.color.color_edit_text_hint));

                                        if (question.getDropdownAnswerList() != null && question.getDropdownAnswerList().size() > 0
                                                && (question.getDropdownAnswerList().get(0).getAnswer().equalsIgnoreCase("ADD FOREST AREA")
                                                || question.getDropdownAnswerList().get(0).getAnswer().equalsIgnoreCase("ADD PEAT AREA"))) {
                                            //there is pre-filled data
                                            if (question.getDropdownAnswerList().get(0).getAnswer().equalsIgnoreCase("ADD FOREST AREA")) {
                                                RSPOApplication.getInstance().forestAreaList.add(new ForestPeatArea());
                                                // The adapter was built earlier in this same
                                                // question under the same marker test, so it exists
                                                // when this runs.
                                                forestAreaListViewAdapter.notifyDataSetChanged();
                                            } else {
                                                RSPOApplication.getInstance().peatAreaList.add(new ForestPeatArea());
                                                peatAreaListViewAdapter.notifyDataSetChanged();
                                            }
                                            areaListView.setVisibility(View.VISIBLE);
                                            addAreaTextView.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }
                            }
                        }

                        //enable/disable on-field section based on parameters
                        if (isNew || isDraft) {
                            // Long-press asks before deleting. On confirm with more than one area,
                            // the pressed row is removed; with a single area left it stays in the
                            // list, the question flips to No and the list hides. checkIfCanSave
                            // runs when the dialog opens, before the choice is made.
                            areaListView.setOnItemLongClickListener((adapterView, view, position, l) -> {
                                ((BaseActivity) context).promptButtonsDialog(getString(R.string.dialog_title_delete_forest_peat_area),
                                        getString(R.string.dialog_desc_delete_forest_peat_area),
                                        getString(R.string.yes),
                                        getString(R.string.no),
                                        view1 -> {
                                            ((BaseActivity) context).dismissDialog();

                                            if (question.getDropdownAnswerList() != null && question.getDropdownAnswerList().size() > 0
                                                    && (question.getDropdownAnswerList().get(0).getAnswer().equalsIgnoreCase("ADD FOREST AREA")
                                                    || question.getDropdownAnswerList().get(0).getAnswer().equalsIgnoreCase("ADD PEAT AREA"))) {
                                                if (question.getDropdownAnswerList().get(0).getAnswer().equalsIgnoreCase("ADD FOREST AREA")) {
                                                    if (RSPOApplication.getInstance().forestAreaList.size() > 1) {
                                                        RSPOApplication.getInstance().forestAreaList.remove(position);
                                                        forestAreaListViewAdapter.notifyDataSetChanged();
                                                    } else {
                                                        radioButton1.setChecked(false);
                                                        radioButton2.setChecked(true);
                                                        areaListView.setVisibility(View.GONE);
                                                        addAreaTextView.setVisibility(View.GONE);
                                                    }
                                                } else {
                                                    if (RSPOApplication.getInstance().peatAreaList.size() > 1) {
                                                        RSPOApplication.getInstance().peatAreaList.remove(position);
                                                        peatAreaListViewAdapter.notifyDataSetChanged();
                                                    } else {
                                                        radioButton1.setChecked(false);
                                                        radioButton2.setChecked(true);
                                                        areaListView.setVisibility(View.GONE);
                                                        addAreaTextView.setVisibility(View.GONE);
                                                    }
                                                }
                                            }
                                        },
                                        null);

                                checkIfCanSave();
                                return true;
                            });
                            // Yes highlights its label and clears No. On a forest or peat question
                            // it adds one empty area when the shared list is empty, so the list
                            // never shows empty, and then shows it.
                            radioButton1.setOnClickListener(view -> {
                                ((BaseActivity) context).hideKeyboard(true);
                                radioButtonTextView1.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
                                if (radioButton2.isChecked()) {
                                    radioButton2.setChecked(false);
                                    radioButtonTextView2.setTextColor(ContextCompat.getColor(context, R.color.color_edit_text_hint));
                                }

                                //show forest peat list if needed
                                if (question.getDropdownAnswerList() != null && question.getDropdownAnswerList().size() > 0
                                        && (question.getDropdownAnswerList().get(0).getAnswer().equalsIgnoreCase("ADD FOREST AREA")
                                        || question.getDropdownAnswerList().get(0).getAnswer().equalsIgnoreCase("ADD PEAT AREA"))) {
                                    if (question.getDropdownAnswerList().get(0).getAnswer().equalsIgnoreCase("ADD FOREST AREA")) {
                                        if (RSPOApplication.getInstance().forestAreaList.size() == 0) {
                                            RSPOApplication.getInstance().forestAreaList.add(new ForestPeatArea());
                                            forestAreaListViewAdapter.notifyDataSetChanged();
                                        }
                                    } else {
                                        if (RSPOApplication.getInstance().peatAreaList.size() == 0) {
                                            RSPOApplication.getInstance().peatAreaList.add(new ForestPeatArea());
                                            peatAreaListViewAdapter.notifyDataSetChanged();
                                        }
                                    }

                                    areaListView.setVisibility(View.VISIBLE);
                                    addAreaTextView.setVisibility(View.VISIBLE);
                                }
                                checkIfCanSave();
                            });
                            // Tapping the whole Yes row does the same as tapping the radio, but
                            // must check it explicitly because the tap lands on the layout, not
                            // the button.
                            radioButtonLayout1.setOnClickListener(view -> {
                                ((BaseActivity) context).hideKeyboard(true);
                                radioButton1.setChecked(true);
                                radioButtonTextView1.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
                                if (radioButton2.isChecked()) {
                                    radioButton2.setChecked(false);
                                    radioButtonTextView2.setTextColor(ContextCompat.getColor(context, R.color.color_edit_text_hint));
                                }

                                //show forest peat list if needed
                                if (question.getDropdownAnswerList() != null && question.getDropdownAnswerList().size() > 0
                                        && (question.getDropdownAnswerList().get(0).getAnswer().equalsIgnoreCase("ADD FOREST AREA")
                                        || question.getDropdownAnswerList().get(0).getAnswer().equalsIgnoreCase("ADD PEAT AREA"))) {
                                    if (question.getDropdownAnswerList().get(0).getAnswer().equalsIgnoreCase("ADD FOREST AREA")) {
                                        if (RSPOApplication.getInstance().forestAreaList.size() == 0) {
                                            RSPOApplication.getInstance().forestAreaList.add(new ForestPeatArea());
                                            forestAreaListViewAdapter.notifyDataSetChanged();
                                        }
                                    } else {
                                        if (RSPOApplication.getInstance().peatAreaList.size() == 0) {
                                            RSPOApplication.getInstance().peatAreaList.add(new ForestPeatArea());
                                            peatAreaListViewAdapter.notifyDataSetChanged();
                                        }
                                    }

                                    areaListView.setVisibility(View.VISIBLE);
                                    addAreaTextView.setVisibility(View.VISIBLE);
                                }
                                checkIfCanSave();
                            });
                            // No hides the list and add text; the shared area entries stay in the
                            // list.
                            radioButton2.setOnClickListener(view -> {
                                ((BaseActivity) context).hideKeyboard(true);
                                radioButtonTextView2.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
                                if (radioButton1.isChecked()) {
                                    radioButton1.setChecked(false);
                                    radioButtonTextView1.setTextColor(ContextCompat.getColor(context, R.color.color_edit_text_hint));
                                }

                                //hide forest peat list
                                areaListView.setVisibility(View.GONE);
                                addAreaTextView.setVisibility(View.GONE);
                                checkIfCanSave();
                            });
                            // Tapping the No row mirrors the No radio and checks it explicitly.
                            radioButtonLayout2.setOnClickListener(view -> {
                                ((BaseActivity) context).hideKeyboard(true);
                                radioButton2.setChecked(true);
                                radioButtonTextView2.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
                                if (radioButton1.isChecked()) {
                                    radioButton1.setChecked(false);
                                    radioButtonTextView1.setTextColor(ContextCompat.getColor(context, R.color.color_edit_text_hint));
                                }

                                //hide forest peat list
                                areaListView.setVisibility(View.GONE);
                                addAreaTextView.setVisibility(View.GONE);
                                checkIfCanSave();
                            });
                        } else {
                            // View-only: both radios are disabled and adding is hidden; the list
                            // keeps showing restored rows, and tapping a row still opens the
                            // details page.
                            radioButton1.setEnabled(false);
                            radioButton2.setEnabled(false);
                            addAreaTextView.setVisibility(View.GONE);
                        }

                        // Rechecked because a restored Yes or No already counts as filled.
                        checkIfCanSave();

                        //add to layout
                        questionPanel.addView(radioButtonPanel);
                    } else if (question.getType() == 3) {
                        //set up component views
                        RSPOApplication.getInstance().locationMarkingPanel = expansionLocationPlottingContentPanel.findViewById(R.id.panel_location_marking);
                        // The marking panel found just above is kept on RSPOApplication so
                        // onResume and code elsewhere can switch it against the map panel.
                        TextView locationPlottingInstructionTextView = expansionLocationPlottingContentPanel.findViewById(R.id.textView_location_plotting_instruction);
                        // The map question is paired with the MapView, the class that identifies
                        // it in the save and check methods.
                        questionViewList.add(new QuestionView(expansionMapView, null, question));

                        //populate views with data
                        locationPlottingInstructionTextView.setText(question.getQuestion());

                        //populate previously plotted locations, if any
                        List<Point> points = new ArrayList<>();

                        //save plotted locations
                        List<SurveyLocation> locationList = new ArrayList<>();

                        // Each stored answer is a comma-separated list of "lat-lng" pairs, as
                        // written by compileAndSaveUserInput. Parsed points go to the map drawing,
                        // and matching SurveyLocations become the current location list.
                        if (question.getAnswerList() != null && question.getAnswerList().size() > 0) {
                            for (SurveyAnswer answer : question.getAnswerList()) {
                                if (answer != null) {
                                    if (!StringUtil.isNullOrEmpty(answer.getAnswer())) {
                                        String coordinate = answer.getAnswer();
                                        String[] coordinateList = coordinate.split(",");

                                        double lat;
                                        double lng;

                                        int firstDashIndex, secondDashIndex;
                                        for (String aCoordinateList : coordinateList) {
                                            //a leading dash belongs to a negative latitude, so the separator is the next dash
                                            if (aCoordinateList.indexOf("-") == 0) {
                                                // Example: "3.1-101.5" has no leading dash, so the
                                                // split is at index 3, giving "3.1" and "101.5".
                                                // "-2.5-110.2" starts with a dash, so the next one
                                                // at index 4 is used, giving "-2.5" and "110.2".
                                                firstDashIndex = aCoordinateList.indexOf("-", aCoordinateList.indexOf("-") + 1);
                                            } else {
                                                firstDashIndex = aCoordinateList.indexOf("-");
                                            }
                                            // Both indices are the same dash, so latitude is
                                            // everything before it and longitude everything after.
                                            // A negative longitude keeps its own dash:
                                            // "3.1--101.5" splits into "3.1" and "-101.5".
                                            secondDashIndex = firstDashIndex;

                                            String latString = aCoordinateList.substring(0, firstDashIndex);
                                            String lngString = aCoordinateList.substring(secondDashIndex + 1);

                                            latString = StringUtil.sanitizeCoordinateComponent(latString);
                                            lngString = StringUtil.sanitizeCoordinateComponent(lngString);

                                            // Pairs with an empty part after sanitising are
                                            // skipped, so they add neither a point nor a location.
                                            if (!StringUtil.isNullOrEmpty(latString) && !StringUtil.isNullOrEmpty(lngString)) {
                                                lat = Double.parseDouble(latString);
                                                lng = Double.parseDouble(lngString);

                                                // Point.fromLngLat takes longitude first, the
                                                // reverse of the stored order.
                                                Point point = Point.fromLngLat(lng, lat);
                                                points.add(point);

                                                SurveyLocation location = new SurveyLocation();
                                                // Locations hold floats parsed from the same
                                                // strings, while points hold doubles for drawing.
                                                location.setLat(Float.parseFloat(latString));
                                                location.setLng(Float.parseFloat(lngString));
                                                locationList.add(location);
                                            }
                                        }

                                        // Runs once per non-empty stored answer, even when none of
                                        // its pairs parsed.
                                        checkIfCanSave();
                                        mapViewPanel.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        }

                        // With at least one parsed point the map preview replaces the marking
                        // panel and is drawn below.
                        if (points.size() > 0) {
                            RSPOApplication.getInstance().locationMarkingPanel.setVisibility(View.GONE);
                            mapViewPanel.setVisibility(View.VISIBLE);

                            // The parsed locations become the application's current location list,
                            // which compileAndSaveUserInput serialises back on save and
                            // checkIfAnyFieldFilled counts as filled.
                            RSPOApplication.getInstance().locationList = locationList;

                            MapboxUtil.initCompass(expansionMapView);
                            // All map drawing waits for the streets style; the satellite toggle is
                            // wired only after that first load succeeds.
                            expansionMapboxMap.loadStyleUri("mapbox://styles/mapbox/streets-v12", style -> {
                                // Each toggle loads the other style and, once loaded, flips
                                // isStreetMap, recolours the button and re-adds the preview
                                // layers.
                                satelliteButton.setOnClickListener(view -> {
                                    if (isStreetMap) {
                                        expansionMapboxMap.loadStyleUri("mapbox://styles/mapbox/satellite-streets-v12", style1 -> {
                                            isStreetMap = false;
                                            satelliteButton.setBackgroundResource(R.drawable.green_rounded_corner_solid_button);
                                            MapTileLayerUtil.addMapLayersToMapPreview(context, expansionMapboxMap);
                                        });
                                    } else {
                                        expansionMapboxMap.loadStyleUri("mapbox://styles/mapbox/streets-v12", style1 -> {
                                            isStreetMap = true;
                                            satelliteButton.setBackgroundResource(R.drawable.red_rounded_corner_solid_button);
                                            MapTileLayerUtil.addMapLayersToMapPreview(context, expansionMapboxMap);
                                        });
                                    }
                                });

                                //load and display raster layers
                                MapTileLayerUtil.addLayers(context, expansionMapboxMap, points);

                                //add markers to indicate plotted points
                                MapTileLayerUtil.addMarkers(context, points, expansionMapboxMap, expansionMapView);

                                //draw area plotted
                                polygonAnnotationManager = MapTileLayerUtil.drawPolygon(points, expansionMapboxMap, expansionMapView, polygonAnnotationManager);

                                //fix zoom level
                                MapTileLayerUtil.fixZoom(context, points, expansionMapboxMap, expansionMapView);

                                //disable map scroll & rotation
                                MapTileLayerUtil.disableGestureControl(expansionMapView);

                                // Removes the previous click listener so repeated style loads do
                                // not stack listeners.
                                if (mapClickListener != null) {
                                    GesturesUtils.getGestures(expansionMapView).removeOnMapClickListener(mapClickListener);
                                }
                                // In editable mode a tap asks whether to replot (opens the picker
                                // in plotting mode with no points) or view only (opens it with the
                                // current locations). View-only pages open the viewer directly.
                                // Returning true consumes the click.
                                GesturesUtils.getGestures(expansionMapView).addOnMapClickListener(mapClickListener = point -> {
                                    if (isNew || isDraft) {
                                        //ask whether to replot or only view the plotted location
                                        ((BaseActivity) context).promptButtonsDialog(context.getString(R.string.dialog_title_replot_location),
                                                context.getString(R.string.dialog_desc_replot_location),
                                                context.getString(R.string.yes),
                                                context.getString(R.string.view_only),
                                                view -> {
                                                    isNewlyPlotted = true;
                                                    launchLocationSelection(0, null);
                                                    ((BaseActivity) context).dismissDialog();
                                                },
                                                view -> {
                                                    launchLocationSelection(1, locationList);
                                                    ((BaseActivity) context).dismissDialog();
                                                });
                                    } else {
                                        //view only
                                        launchLocationSelection(1, locationList);
                                        ((BaseActivity) context).dismissDialog();
                                    }
                                    return true;
                                });
                            });
                        }

                        //enable/disable on-field section based on parameters
                        if (isNew || isDraft) {
                            //launch pin location marking if nothing is plotted yet
                            if (points.size() == 0) {
                                // Editable with nothing plotted: the marking panel is shown and
                                // the empty map hidden; a tap on it starts plotting and flags
                                // onResume to redraw.
                                RSPOApplication.getInstance().locationMarkingPanel.setVisibility(View.VISIBLE);
                                mapViewPanel.setVisibility(View.GONE);
                                RSPOApplication.getInstance().locationMarkingPanel.setOnClickListener(view -> {
                                    isNewlyPlotted = true;
                                    launchLocationSelection(0, null);
                                });
                            }
                        } else {
                            //disable plotting
                            RSPOApplication.getInstance().locationMarkingPanel.setVisibility(View.GONE);
                            // View-only: plotting is disabled and the map panel is shown even when
                            // no points were stored.
                            mapViewPanel.setVisibility(View.VISIBLE);
                        }

                        // Rechecked because stored locations count as a filled field.
                        checkIfCanSave();

                        //add to layout
                        questionPanel.addView(expansionLocationPlottingContentPanel);
                    } else if (question.getType() == 4) {
                        //set up component views
                        LinearLayout imageDocumentationContentPanel = (LinearLayout) questionInflater.inflate(R.layout.content_field_image, null);
                        TextView imageDocumentationInstructionTextView = imageDocumentationContentPanel.findViewById(R.id.textView_image_documentation_instruction);
                        RecyclerView imageRecyclerView = imageDocumentationContentPanel.findViewById(R.id.recyclerView_captured_photo);
                        // The image strip is paired with its RecyclerView, the class that
                        // identifies it when saving.
                        questionViewList.add(new QuestionView(imageRecyclerView, null, question));

                        //populate views with data
                        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
                        // Images scroll sideways in a single row.
                        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                        imageRecyclerView.setLayoutManager(linearLayoutManager);

                        // Replaces the global image list each time a type 4 question is built. In
                        // editable mode a null entry goes in first, and stored images are inserted
                        // before it, so the null entry stays last.
                        RSPOApplication.getInstance().surveyImageList = new ArrayList<>();
                        if (isNew || isDraft) {
                            RSPOApplication.getInstance().surveyImageList.add(null);
                        }

                        //populate previously stored images, if any
                        if (question.getAnswerList() != null && question.getAnswerList().size() > 0) {
                            for (SurveyAnswer answer : question.getAnswerList()) {
                                if (answer != null) {
                                    // A URL answer wins over a file path; with neither, an empty
                                    // SurveyImage is still added. Example: answers A then B give
                                    // the list B, A, null in editable mode.
                                    SurveyImage surveyImage = new SurveyImage();

                                    //image url
                                    if (!StringUtil.isNullOrEmpty(answer.getAnswer())) {
                                        surveyImage.setImageUrl(answer.getAnswer());
                                    } else if (!StringUtil.isNullOrEmpty(answer.getImageFilePath())) {
                                        //local image file
                                        surveyImage.setImageFilePath(answer.getImageFilePath());
                                    }

                                    //add to beginning of list
                                    RSPOApplication.getInstance().surveyImageList.add(0, surveyImage);
                                }
                            }
                        }

                        //populate data to image recyclerview adapter
                        ImageRecyclerViewAdapter imageRecyclerViewAdapter = new ImageRecyclerViewAdapter(context, RSPOApplication.getInstance().surveyImageList, isNew, isDraft, false, null, -1);
                        // The adapter is also kept on RSPOApplication so code elsewhere can
                        // refresh it after the image list changes.
                        RSPOApplication.getInstance().imageRecyclerViewAdapter = imageRecyclerViewAdapter;
                        imageRecyclerView.setAdapter(imageRecyclerViewAdapter);
                        imageRecyclerViewAdapter.notifyDataSetChanged();

                        imageDocumentationInstructionTextView.setText(question.getQuestion());

                        checkIfCanSave();

                        //add to layout
                        questionPanel.addView(imageDocumentationContentPanel);
                    } else if (question.getType() == 5) {
                        // Type 5 is a read-only prefilled field. Its label and input are stored on
                        // RSPOApplication so other screens can fill them and onResume can clear
                        // them; a later type 5 question replaces the stored references.
                        LinearLayout questionContentPanel = (LinearLayout) questionInflater.inflate(R.layout.content_field_item_edit_text, null);
                        RSPOApplication.getInstance().preFilledLabelTextView = questionContentPanel.findViewById(R.id.textView_label);
                        RSPOApplication.getInstance().preFilledEditText = questionContentPanel.findViewById(R.id.editText);
                        ImageView tooltipImageView = questionContentPanel.findViewById(R.id.imageView_tooltip);
                        questionViewList.add(new QuestionView(RSPOApplication.getInstance().preFilledEditText, null, question));

                        //populate views with data
                        RSPOApplication.getInstance().preFilledLabelTextView.setText(question.getQuestion());
                        RSPOApplication.getInstance().preFilledEditText.setHint(question.getQuestion());
                        // Not focusable, so the keyboard cannot edit it; the value comes from code
                        // outside this screen.
                        RSPOApplication.getInstance().preFilledEditText.setFocusable(false);

                        //tooltip
                        if (!StringUtil.isNullOrEmpty(question.getTooltip())) {
                            tooltipImageView.setVisibility(View.VISIBLE);
                            tooltipImageView.setOnClickListener(view -> ((BaseActivity) context).startPdfDocumentViewerActivity(question.getTooltip(), true));
                        } else {
                            tooltipImageView.setVisibility(View.GONE);
                        }

                        //populate previously answered data from stored data
                        if (question.getAnswerList() != null && question.getAnswerList().size() > 0) {
                            for (SurveyAnswer answer : question.getAnswerList()) {
                                if (answer != null) {
                                    //check HCV requirement
                                    if (!StringUtil.isNullOrEmpty(question.getIdentifier()) && question.getIdentifier().equalsIgnoreCase("hcv_1_3_probability_9")) {
                                        if (!StringUtil.isNullOrEmpty(answer.getAnswer()) && answer.getAnswer().trim().equalsIgnoreCase("Low")) {
                                            //store globally
                                            RSPOApplication.getInstance().regionHcvProbability = answer.getAnswer();
                                        }
                                    }

                                    RSPOApplication.getInstance().preFilledEditText.setText(answer.getAnswer());
                                    if (RSPOApplication.getInstance().preFilledEditText.getText().toString().trim().length() > 0) {
                                        //move hint to top
                                        RSPOApplication.getInstance().preFilledLabelTextView.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        }

                        //enable/disable on-field section based on parameters
                        if (isNew || isDraft) {
                            // In editable mode a tap only hides the keyboard; the field itself
                            // stays non-focusable.
                            RSPOApplication.getInstance().preFilledEditText.setOnClickListener(view -> ((BaseActivity) context).hideKeyboard(true));
                        } else {
                            RSPOApplication.getInstance().preFilledLabelTextView.setVisibility(View.VISIBLE);
                        }

                        checkIfCanSave();

                        //add to layout
                        questionPanel.addView(questionContentPanel);
                    } else if (question.getType() == 6) {
                        // Type 6 is a multi-choice field shown as read-only text; its views are
                        // also kept on RSPOApplication for the choice screen to update.
                        LinearLayout questionContentPanel = (LinearLayout) questionInflater.inflate(R.layout.content_field_item_edit_text, null);
                        RSPOApplication.getInstance().preFilledMultiChoiceLabelTextView = questionContentPanel.findViewById(R.id.textView_label);
                        RSPOApplication.getInstance().preFilledMultiChoiceEditText = questionContentPanel.findViewById(R.id.editText);
                        ImageView tooltipImageView = questionContentPanel.findViewById(R.id.imageView_tooltip);
                        questionViewList.add(new QuestionView(RSPOApplication.getInstance().preFilledMultiChoiceEditText, null, question));

                        //populate views with data
                        RSPOApplication.getInstance().preFilledMultiChoiceLabelTextView.setText(question.getQuestion());
                        RSPOApplication.getInstance().preFilledMultiChoiceEditText.setHint(question.getQuestion());
                        // Not focusable, so choices can only be set through the list screen opened
                        // on tap.
                        RSPOApplication.getInstance().preFilledMultiChoiceEditText.setFocusable(false);

                        //tooltip
                        if (!StringUtil.isNullOrEmpty(question.getTooltip())) {
                            tooltipImageView.setVisibility(View.VISIBLE);
                            tooltipImageView.setOnClickListener(view -> ((BaseActivity) context).startPdfDocumentViewerActivity(question.getTooltip(), true));
                        } else {
                            tooltipImageView.setVisibility(View.GONE);
                        }

                        //populate previously answered data from stored data
                        if (question.getAnswerList() != null && question.getAnswerList().size() > 0) {
                            for (SurveyAnswer answer : question.getAnswerList()) {
                                if (answer != null) {
                                    RSPOApplication.getInstance().preFilledMultiChoiceEditText.setText(answer.getAnswer());
                                    if (RSPOApplication.getInstance().preFilledMultiChoiceEditText.getText().toString().trim().length() > 0) {
                                        //move hint to top
                                        RSPOApplication.getInstance().preFilledMultiChoiceLabelTextView.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        }

                        //enable/disable on-field section based on parameters
                        if (isNew || isDraft) {
                            // Opening the list is debounced with the shared lastClickTime, so a
                            // tap within 2000 ms of the back or save action is ignored.
                            RSPOApplication.getInstance().preFilledMultiChoiceEditText.setOnClickListener(view -> {
                                if (SystemClock.elapsedRealtime() - lastClickTime < 2000){
                                    //too quick, do nothing
                                    return;
                                }

                                lastClickTime = SystemClock.elapsedRealtime();

                                ((BaseActivity) context).hideKeyboard(true);
                                MultipleChoiceListFragment multipleChoiceListFragment = new MultipleChoiceListFragment();
                                Bundle bundle = new Bundle();
                                bundle.putString("title", context.getString(R.string.toolbar_title_land_current_use));
                                // The options go out as a JSON array of the question's dropdown
                                // answers; the current text, if any, is passed as "choice" for
                                // preselection.
                                bundle.putString("options", new Gson().toJson(question.getDropdownAnswerList().toArray(new DropdownAnswer[question.getDropdownAnswerList().size()])));
                                if (!StringUtil.isNullOrEmpty(RSPOApplication.getInstance().preFilledMultiChoiceEditText.getText().toString().trim())) {
                                    bundle.putString("choice", RSPOApplication.getInstance().preFilledMultiChoiceEditText.getText().toString().trim());
                                }
                                multipleChoiceListFragment.setArguments(bundle);
                                // Opens into the same options container used for the area details,
                                // tagged "OPTIONS".
                                FragmentUtil.openNewFragment(context, multipleChoiceListFragment, R.anim.enter, R.anim.exit, R.id.panel_expansion_details_field_options, "OPTIONS");
                            });
                        } else {
                            RSPOApplication.getInstance().preFilledMultiChoiceLabelTextView.setVisibility(View.VISIBLE);
                        }

                        checkIfCanSave();

                        //add to layout
                        questionPanel.addView(questionContentPanel);
                    }
                }
            }
        }

        //hide forest/peat area questions when the region HCV probability is low
        if (questionViewList != null) {
            // When the region probability is "Low", each yes/no forest or peat question is hidden.
            // The list index i is used as the child index, which relies on the one-to-one build
            // order noted above.
            for (int i = 0; i < questionViewList.size(); i++) {
                QuestionView viewItem = questionViewList.get(i);

                if (viewItem.getView1() instanceof RadioButton && viewItem.getView2() instanceof RadioButton) {
                    if (viewItem.getQuestion().getDropdownAnswerList() != null && viewItem.getQuestion().getDropdownAnswerList().size() > 0
                            && ((viewItem.getQuestion().getDropdownAnswerList().get(0).getAnswer().equalsIgnoreCase("ADD FOREST AREA")
                            || viewItem.getQuestion().getDropdownAnswerList().get(0).getAnswer().equalsIgnoreCase("ADD PEAT AREA"))
                            && !StringUtil.isNullOrEmpty(RSPOApplication.getInstance().regionHcvProbability) && RSPOApplication.getInstance().regionHcvProbability.trim().equalsIgnoreCase("Low"))) {
                        // Hides the whole question panel, not just its area list.
                        questionPanel.getChildAt(i).setVisibility(View.GONE);
                    }
                }
            }
        }

        // Shows the built questions and hides the loading overlay.
        showQuestionPanelLayout();
    }

    //hide layout and show loading indicator
    private void showLoadingLayout() {
        // Hides the panel while its children are replaced.
        dataLoadingPanel.setVisibility(View.VISIBLE);
        questionPanel.setVisibility(View.GONE);
    }

    //hide loading indicator and show layout
    private void showQuestionPanelLayout() {
        // Counterpart to showLoadingLayout; called once at the end of populateQuestion.
        dataLoadingPanel.setVisibility(View.GONE);
        questionPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Marks the step complete only when every question of the current step has at least one
     * answer; otherwise the status is left unchanged. It reads the static list filled by
     * populateQuestion, so populateQuestion must have run. An empty step list counts as all
     * answered. The step index passed is step - 1.
     */
    public static void checkIfStepsQuestionAllAnswered() {
        boolean isAllQuestionAnswered = true;
        for (Question question : questionList) {
            if (question.getAnswerList() == null || question.getAnswerList().size() == 0) {
                isAllQuestionAnswered = false;
            }
        }

        if (isAllQuestionAnswered) {
            //all answered, update step status
            FieldSurveyDetailsFragment.updateStepStatus(expansionPlotPosition, step - 1, 1);
        }
    }

    //compile all user input of accepted types from question view list
    public static void compileAndSaveUserInput() {
        //retrieve stored data
        List<Question> questionList = new ArrayList<>();
        // Starts from a copy of the plot's stored expansion question list. The list is new but the
        // Question objects are the same ones, so edits below change the stored questions directly
        // before the list is set back.
        if (RSPOApplication.getInstance().currentFieldSurvey != null
                && RSPOApplication.getInstance().currentFieldSurvey.getSurveyInfo() != null
                && RSPOApplication.getInstance().currentFieldSurvey.getSurveyInfo().getQuestionAndAnswerList() != null
                && RSPOApplication.getInstance().currentFieldSurvey.getSurveyInfo().getQuestionAndAnswerList().size() > 0
                && RSPOApplication.getInstance().currentFieldSurvey.getSurveyInfo().getQuestionAndAnswerList().get(expansionPlotPosition) != null
                && RSPOApplication.getInstance().currentFieldSurvey.getSurveyInfo().getQuestionAndAnswerList().get(expansionPlotPosition).getExpansionQuestionAnswerList() != null) {
            questionList.addAll(RSPOApplication.getInstance().currentFieldSurvey.getSurveyInfo().getQuestionAndAnswerList().get(expansionPlotPosition).getExpansionQuestionAnswerList());
        }

        // Each QuestionView is written according to the class of view1, then checked again for a
        // No radio in view2.
        for (int i = 0; i < questionViewList.size(); i++) {
            QuestionView questionView = questionViewList.get(i);

            if (questionView.getView1() != null) {
                //text view
                if (questionView.getView1() instanceof EditText) {
                    EditText editText = (EditText) questionView.getView1();

                    // Finds the stored question by id; the first match wins when ids repeat.
                    int questionPosition = getQuestionPosition(questionList, questionView.getQuestion().getId());
                    // A missing answer list gets one answer with the trimmed text, even an empty
                    // string. An existing list has every answer overwritten with the text, so an
                    // existing but empty list stays empty.
                    if (questionList.get(questionPosition).getAnswerList() == null) {
                        //add answer into array list if no data
                        questionList.get(questionPosition).setAnswerList(new ArrayList<>());

                        SurveyAnswer surveyAnswer = new SurveyAnswer();
                        surveyAnswer.setAnswer(editText.getText().toString().trim());
                        questionList.get(questionPosition).getAnswerList().add(surveyAnswer);
                    } else {
                        //edit if array list is not empty
                        List<SurveyAnswer> surveyAnswerList = questionList.get(questionPosition).getAnswerList();
                        for (SurveyAnswer surveyAnswer : surveyAnswerList) {
                            surveyAnswer.setAnswer(editText.getText().toString().trim());
                        }
                        questionList.get(questionPosition).setAnswerList(surveyAnswerList);
                    }

                    //save into questionAndAnswerList in RSPO application
                    RSPOApplication.getInstance().currentFieldSurvey.getSurveyInfo().getQuestionAndAnswerList().get(expansionPlotPosition).setExpansionQuestionAnswerList(questionList);
                } else if (questionView.getView1() instanceof RadioButton) {
                    //radiobutton
                    RadioButton radioButton1 = (RadioButton) questionView.getView1();

                    // A checked Yes writes "Yes" into the answers, except on forest or peat
                    // questions, whose Yes state is carried by the shared area lists instead.
                    if (radioButton1.isChecked()) {
                        //forest/peat area questions are not answered with "Yes" here
                        if (!(questionView.getQuestion().getDropdownAnswerList() != null && questionView.getQuestion().getDropdownAnswerList().size() > 0
                                && (questionView.getQuestion().getDropdownAnswerList().get(0).getAnswer().equalsIgnoreCase("ADD FOREST AREA")
                                || questionView.getQuestion().getDropdownAnswerList().get(0).getAnswer().equalsIgnoreCase("ADD PEAT AREA")))) {

                            int questionPosition = getQuestionPosition(questionList, questionView.getQuestion().getId());
                            if (questionList.get(questionPosition).getAnswerList() == null) {
                                //add answer into array list if no data
                                questionList.get(questionPosition).setAnswerList(new ArrayList<>());

                                SurveyAnswer surveyAnswer = new SurveyAnswer();

                                surveyAnswer.setAnswer("Yes");

                                questionList.get(questionPosition).getAnswerList().add(surveyAnswer);
                            } else {
                                //edit if array list
                                List<SurveyAnswer> surveyAnswerList = questionList.get(questionPosition).getAnswerList();
                                for (SurveyAnswer surveyAnswer : surveyAnswerList) {
                                    surveyAnswer.setAnswer("Yes");
                                }
                                questionList.get(questionPosition).setAnswerList(surveyAnswerList);
                            }

                            //save into questionAndAnswerList in RSPO application
                            RSPOApplication.getInstance().currentFieldSurvey.getSurveyInfo().getQuestionAndAnswerList().get(expansionPlotPosition).setExpansionQuestionAnswerList(questionList);
                        }
                    }
                } else if (questionView.getView1() instanceof Spinner && ((Spinner) questionView.getView1()).getSelectedItemPosition() > 0) {
                    //spinner
                    Spinner spinner = (Spinner) questionView.getView1();
                    // A second spinner exists only for the month and year layout; otherwise it is
                    // null and index 1 falls back to the first spinner.
                    Spinner spinner2 = questionView.getView2() instanceof Spinner ? (Spinner) questionView.getView2() : null;

                    int questionPosition = getQuestionPosition(questionList, questionView.getQuestion().getId());
                    if (questionList.get(questionPosition).getAnswerList() == null) {
                        //add answer into array list if no data
                        questionList.get(questionPosition).setAnswerList(new ArrayList<>());

                        SurveyAnswer surveyAnswer = new SurveyAnswer();

                        // Only reached with a real selection, because the branch requires position
                        // above 0.
                        surveyAnswer.setAnswer(spinner.getSelectedItem().toString());

                        questionList.get(questionPosition).getAnswerList().add(surveyAnswer);

                        //second spinner holds the year
                        if (spinner2 != null && spinner2.getSelectedItemPosition() > 0) {
                            // The year answer is added only when a year was chosen, so a new list
                            // may hold just the month.
                            SurveyAnswer yearAnswer = new SurveyAnswer();
                            yearAnswer.setAnswer(spinner2.getSelectedItem().toString());
                            questionList.get(questionPosition).getAnswerList().add(yearAnswer);
                        }
                    } else {
                        //edit if array list
                        List<SurveyAnswer> surveyAnswerList = questionList.get(questionPosition).getAnswerList();
                        // Existing answers are updated in place: index 1 reads the year spinner
                        // when present, every other index the first spinner, and a spinner still
                        // on its hint leaves that answer unchanged. Example: a single spinner with
                        // answers [a, b] sets both to the same choice.
                        for (int j = 0; j < surveyAnswerList.size(); j++) {
                            Spinner answerSpinner = (j == 1 && spinner2 != null) ? spinner2 : spinner;
                            if (answerSpinner.getSelectedItemPosition() > 0) {
                                surveyAnswerList.get(j).setAnswer(answerSpinner.getSelectedItem().toString());
                            }
                        }
                        questionList.get(questionPosition).setAnswerList(surveyAnswerList);
                    }

                    //save into questionAndAnswerList in RSPO application
                    RSPOApplication.getInstance().currentFieldSurvey.getSurveyInfo().getQuestionAndAnswerList().get(expansionPlotPosition).setExpansionQuestionAnswerList(questionList);
                } else if (questionView.getView1() instanceof RecyclerView) {
                    //recyclerview for image
                    if (RSPOApplication.getInstance().surveyImageList != null && RSPOApplication.getInstance().surveyImageList.size() > 0) {
                        // Only images with a local file path become answers; URL-only images and
                        // the null entry are skipped. The question's answer list is replaced
                        // wholesale.
                        List<SurveyAnswer> surveyAnswerList = new ArrayList<>();

                        for (SurveyImage surveyImage : RSPOApplication.getInstance().surveyImageList) {
                            if (surveyImage != null) {
                                if (!StringUtil.isNullOrEmpty(surveyImage.getImageFilePath())) {
                                    SurveyAnswer surveyAnswer = new SurveyAnswer();
                                    surveyAnswer.setImageFilePath(surveyImage.getImageFilePath());
                                    Log.i("###: ", surveyImage.getImageFilePath());
                                    surveyAnswerList.add(surveyAnswer);
                                }
                            }
                        }

                        int questionPosition = getQuestionPosition(questionList, questionView.getQuestion().getId());
                        questionList.get(questionPosition).setAnswerList(surveyAnswerList);

                        //save into questionAndAnswerList in RSPO application
                        RSPOApplication.getInstance().currentFieldSurvey.getSurveyInfo().getQuestionAndAnswerList().get(expansionPlotPosition).setExpansionQuestionAnswerList(questionList);
                    }
                } else if (questionView.getView1() instanceof MapView) {
                    //map view for location plotting

                    //store plotted locations if applicable
                    if (RSPOApplication.getInstance().locationList != null && RSPOApplication.getInstance().locationList.size() > 0) {
                        // Writes all locations as one answer string in the format populateQuestion
                        // parses. Example: (3.1, 101.5) and (3.2, 101.6) become
                        // "3.1-101.5,3.2-101.6".
                        List<SurveyAnswer> surveyAnswerList = new ArrayList<>();
                        List<SurveyLocation> locationList = RSPOApplication.getInstance().locationList;

                        //concatenate all into one string to fit into model
                        String coordinate = "";
                        //loop through the list to retrieve lat lng
                        for (int j = 0; j < locationList.size(); j++) {
                            SurveyLocation location = locationList.get(j);

                            if (location != null) {
                                // Float values are written with Java's default float formatting.
                                coordinate += location.getLat() + "-" + location.getLng();
                                if (j != (locationList.size() - 1)) {
                                    coordinate += ",";
                                }
                            }
                        }

                        Log.i("### ", coordinate);

                        SurveyAnswer surveyAnswer = new SurveyAnswer();
                        surveyAnswer.setAnswer(coordinate);
                        surveyAnswerList.add(surveyAnswer);

                        int questionPosition = getQuestionPosition(questionList, questionView.getQuestion().getId());
                        questionList.get(questionPosition).setAnswerList(surveyAnswerList);

                        //save hcv probability as well
                        List<SurveyAnswer> surveyAnswerList2 = new ArrayList<>();
                        // The region probability is saved alongside the map answer, onto the
                        // question found by identifier.
                        SurveyAnswer surveyAnswer2 = new SurveyAnswer();
                        surveyAnswer2.setAnswer(RSPOApplication.getInstance().regionHcvProbability);
                        surveyAnswerList2.add(surveyAnswer2);

                        //set to HCV requirement question
                        int questionPosition2 = getQuestionPositionByIdentifier(questionList, "hcv_1_3_probability_9");
                        // Written only when a probability has been set; otherwise the HCV question
                        // keeps its stored answers.
                        if (!StringUtil.isNullOrEmpty(RSPOApplication.getInstance().regionHcvProbability)) {
                            questionList.get(questionPosition2).setAnswerList(surveyAnswerList2);
                        }

                        //save into questionAndAnswerList in RSPO application
                        RSPOApplication.getInstance().currentFieldSurvey.getSurveyInfo().getQuestionAndAnswerList().get(expansionPlotPosition).setExpansionQuestionAnswerList(questionList);
                    }
                }
            }

            //radio buttons
            if (questionView.getView2() != null) {
                // A checked No writes "No" for every yes/no question, forest and peat ones
                // included.
                if (questionView.getView2() instanceof RadioButton) {
                    //radiobutton
                    RadioButton radioButton2 = (RadioButton) questionView.getView2();

                    if (radioButton2.isChecked()) {
                        int questionPosition = getQuestionPosition(questionList, questionView.getQuestion().getId());
                        if (questionList.get(questionPosition).getAnswerList() == null) {
                            //add answer into array list if no data
                            questionList.get(questionPosition).setAnswerList(new ArrayList<>());

                            SurveyAnswer surveyAnswer = new SurveyAnswer();

                            surveyAnswer.setAnswer("No");

                            questionList.get(questionPosition).getAnswerList().add(surveyAnswer);
                        } else {
                            //edit if array list
                            List<SurveyAnswer> surveyAnswerList = questionList.get(questionPosition).getAnswerList();
                            for (SurveyAnswer surveyAnswer : surveyAnswerList) {
                                surveyAnswer.setAnswer("No");
                            }
                            questionList.get(questionPosition).setAnswerList(surveyAnswerList);
                        }

                        //save into questionAndAnswerList in RSPO application
                        RSPOApplication.getInstance().currentFieldSurvey.getSurveyInfo().getQuestionAndAnswerList().get(expansionPlotPosition).setExpansionQuestionAnswerList(questionList);
                    }
                }
            }
        }

        //check HCV requirement and update step status
        if (step == 1 && !StringUtil.isNullOrEmpty(RSPOApplication.getInstance().regionHcvProbability)) {
            // Runs for step 1 only when a probability is set. "Low" saves it on the HCV question,
            // sets every forest and peat question to "No" and marks the step with status 1; any
            // other value marks it with status 2.
            if (RSPOApplication.getInstance().regionHcvProbability.trim().equalsIgnoreCase("Low")) {
                //complete if low
                for (Question question : questionList) {
                    // The HCV question receives the probability as its answer, creating the list
                    // if needed or overwriting every answer.
                    if (!StringUtil.isNullOrEmpty(question.getIdentifier()) && question.getIdentifier().equalsIgnoreCase("hcv_1_3_probability_9")) {
                        if (question.getAnswerList() == null) {
                            //add answer into array list if no data
                            question.setAnswerList(new ArrayList<>());

                            SurveyAnswer surveyAnswer = new SurveyAnswer();

                            surveyAnswer.setAnswer(RSPOApplication.getInstance().regionHcvProbability);

                            question.getAnswerList().add(surveyAnswer);
                        } else {
                            //edit if array list
                            List<SurveyAnswer> surveyAnswerList = question.getAnswerList();
                            for (SurveyAnswer surveyAnswer : surveyAnswerList) {
                                surveyAnswer.setAnswer(RSPOApplication.getInstance().regionHcvProbability);
                            }
                            question.setAnswerList(surveyAnswerList);
                        }

                        //save into questionAndAnswerList in RSPO application
                        RSPOApplication.getInstance().currentFieldSurvey.getSurveyInfo().getQuestionAndAnswerList().get(expansionPlotPosition).setExpansionQuestionAnswerList(questionList);
                    } else {
                        //set to no so forest peat question will be saved
                        if (question.getDropdownAnswerList() != null && question.getDropdownAnswerList().size() > 0
                                && !StringUtil.isNullOrEmpty(question.getDropdownAnswerList().get(0).getAnswer())
                                && (question.getDropdownAnswerList().get(0).getAnswer().equalsIgnoreCase("ADD FOREST AREA")
                                || question.getDropdownAnswerList().get(0).getAnswer().equalsIgnoreCase("ADD PEAT AREA"))) {


                            // Forest and peat questions are answered "No", creating or overwriting
                            // the answers, so they count as answered while hidden.
                            if (question.getAnswerList() == null) {
                                //add answer into array list if no data
                                question.setAnswerList(new ArrayList<>());

                                SurveyAnswer surveyAnswer = new SurveyAnswer();
                                surveyAnswer.setAnswer("No");
                                question.getAnswerList().add(surveyAnswer);
                            } else {
                                //edit if array list
                                List<SurveyAnswer> surveyAnswerList = question.getAnswerList();
                                for (SurveyAnswer surveyAnswer : surveyAnswerList) {
                                    surveyAnswer.setAnswer("No");
                                }
                                question.setAnswerList(surveyAnswerList);
                            }

                            //save into questionAndAnswerList in RSPO application
                            RSPOApplication.getInstance().currentFieldSurvey.getSurveyInfo().getQuestionAndAnswerList().get(expansionPlotPosition).setExpansionQuestionAnswerList(questionList);
                        }
                    }
                }

                //update step status
                FieldSurveyDetailsFragment.updateStepStatus(expansionPlotPosition, step, 1);
            } else {
                //clear stored data of forest peat list if needed
                for (Question question : questionList) {
                    // For a value other than "Low", forest and peat questions whose first answer
                    // is "No" lose their answers, undoing the automatic "No" from a previous
                    // "Low".
                    if (question.getDropdownAnswerList() != null && question.getDropdownAnswerList().size() > 0
                            && !StringUtil.isNullOrEmpty(question.getDropdownAnswerList().get(0).getAnswer())
                            && (question.getDropdownAnswerList().get(0).getAnswer().equalsIgnoreCase("ADD FOREST AREA")
                            || question.getDropdownAnswerList().get(0).getAnswer().equalsIgnoreCase("ADD PEAT AREA"))) {
                        //clear if the stored answer is no
                        if (question.getAnswerList() != null && question.getAnswerList().size() > 0) {
                            // Only a first answer of "No" is cleared; Yes answers and empty lists
                            // are kept.
                            if (!StringUtil.isNullOrEmpty(question.getAnswerList().get(0).getAnswer()) && question.getAnswerList().get(0).getAnswer().equalsIgnoreCase("No")) {
                                question.setAnswerList(null);
                            }
                        }

                        //save into questionAndAnswerList in RSPO application
                        RSPOApplication.getInstance().currentFieldSurvey.getSurveyInfo().getQuestionAndAnswerList().get(expansionPlotPosition).setExpansionQuestionAnswerList(questionList);
                    }
                }

                //update step status
                FieldSurveyDetailsFragment.updateStepStatus(expansionPlotPosition, step, 2);
            }

            //reset
            RSPOApplication.getInstance().regionHcvProbability = null;
        }
    }

    //retrieve question position from id
    private static int getQuestionPosition(List<Question> questionList, int questionId) {
        // Linear scan by id; returns the first matching index, or -1 when the list is null or no
        // id matches.
        if (questionList != null) {
            for (int i = 0; i < questionList.size(); i++) {
                if (questionList.get(i).getId() == questionId) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Same scan but by identifier, ignoring case and skipping questions with an empty identifier;
     * returns -1 when nothing matches.
     */
    private static int getQuestionPositionByIdentifier(List<Question> questionList, String identifier) {
        if (questionList != null) {
            for (int i = 0; i < questionList.size(); i++) {
                if (!StringUtil.isNullOrEmpty(questionList.get(i).getIdentifier())
                        && questionList.get(i).getIdentifier().equalsIgnoreCase(identifier)) {
                    return i;
                }
            }
        }
        return -1;
    }

    private void setupLayout(int step) {
        // Steps 1 to 4 set the category heading; step 1 hides it. Any other step leaves the
        // heading as it was.
        switch (step) {
            case 1: {
                categoryTextView.setText("");
                categoryTextView.setVisibility(View.GONE);
                break;
            }

            case 2: {
                categoryTextView.setText(getString(R.string.step2_field_section_title));
                categoryTextView.setVisibility(View.VISIBLE);
                break;
            }

            case 3: {
                categoryTextView.setText(getString(R.string.step3_field_section_title));
                categoryTextView.setVisibility(View.VISIBLE);
                break;
            }

            case 4: {
                categoryTextView.setText(getString(R.string.step4_field_section_title));
                categoryTextView.setVisibility(View.VISIBLE);
                break;
            }
        }
    }

    //check if any field is filled
    private static boolean checkIfAnyFieldFilled() {
        // Returns true at the first widget that holds input, checking plotted locations, images,
        // radios, spinners and text in that order. False means no widget holds any input.
        for (int i = 0; i < questionViewList.size(); i++) {
            QuestionView questionViewItem = questionViewList.get(i);

            //if plotted location, save
            if (questionViewItem.getView1() instanceof MapView) {
                if (RSPOApplication.getInstance().locationList != null && RSPOApplication.getInstance().locationList.size() > 0) {
                    return true;
                }
            }

            //if captured photo, save
            if (questionViewItem.getView1() instanceof RecyclerView) {
                // Needs more than one image entry, so the null entry added in editable mode does
                // not count on its own; one real image plus that entry gives a size of 2.
                if (RSPOApplication.getInstance().surveyImageList != null && RSPOApplication.getInstance().surveyImageList.size() > 1) {
                    return true;
                }
            }

            //special case - two radio buttons for the same question
            if (questionViewItem.getView1() != null && questionViewItem.getView2() != null) {
                // A yes/no pair counts as filled when either radio is checked.
                if (questionViewItem.getView1() instanceof RadioButton && questionViewItem.getView2() instanceof RadioButton) {
                    RadioButton radioButtonYes = (RadioButton) questionViewItem.getView1();
                    RadioButton radioButtonNo = (RadioButton) questionViewItem.getView2();

                    //if any one is selected, go ahead and save
                    if (radioButtonYes.isChecked() || radioButtonNo.isChecked()) {
                        return true;
                    }
                }

                //special case - two spinner for one question
                if (questionViewItem.getView1() instanceof Spinner && questionViewItem.getView2() instanceof Spinner) {

                    // A month and year pair counts as filled when either spinner is off its hint
                    // row.
                    PopupDismissCatchableSpinner spinner1 = (PopupDismissCatchableSpinner) questionViewItem.getView1();
                    PopupDismissCatchableSpinner spinner2 = (PopupDismissCatchableSpinner) questionViewItem.getView2();

                    //if either spinner has a selection, go ahead and save
                    if (spinner1.getSelectedItemPosition() != 0 || spinner2.getSelectedItemPosition() != 0) {
                        return true;
                    }
                }
            }

            //edit text
            if (questionViewItem.getView1() != null) {
                // Text fields, including the read-only prefilled ones, count only when their
                // trimmed text is non-empty.
                if (questionViewItem.getView1() instanceof EditText) {
                    EditText editText = (EditText) questionViewItem.getView1();

                    //if not empty, go ahead and save
                    if (editText.getText().toString().trim().length() > 0) {
                        return true;
                    }
                } else {
                    //spinner
                    if (questionViewItem.getView1() instanceof Spinner) {
                        Spinner spinner = (Spinner) questionViewItem.getView1();

                        //if not the default empty option, go ahead and save
                        if (spinner.getSelectedItemPosition() != 0) {
                            return true;
                        }
                    }
                }
            }
        }
        // Reached only when every widget is still empty.
        return false;
    }

    //enable save button if there is at least one field filled
    public static void checkIfCanSave() {
        // Enabling the button hands it a fresh click handler each time, so the handler reflects
        // the current static state when tapped.
        if (checkIfAnyFieldFilled()) {
            //enable button
            ((BaseActivity) context).enableButton(saveButton,
                    view -> {
                        // Uses the shared debounce, so a save within 2000 ms of another accepted
                        // tap is ignored.
                        if (SystemClock.elapsedRealtime() - lastClickTime < 2000) {
                            //too quick, do nothing
                            return;
                        }

                        lastClickTime = SystemClock.elapsedRealtime();

                        // Same order as the back handler, but without saving the draft.
                        compileAndSaveUserInput();
                        checkIfStepsQuestionAllAnswered();
                        context.onBackPressed();
                    },
                    materialRippleLayout);
        } else {
            //disable button
            ((BaseActivity) context).disableButton(saveButton, materialRippleLayout);
        }
    }

    //launch pin location marker page
    private void launchLocationSelection(int status, List<SurveyLocation> locationList) {
        // Opens NewSelectLocationActivity; status 0 plots anew and any other status views the
        // given locations.
        Intent selectLocationIntent = new Intent(context, NewSelectLocationActivity.class);

        //status 0 plots a new location, other statuses view the given locations
        selectLocationIntent.putExtra("EXTRA_STATUS", status);

        //pass previously plotted locations unless plotting anew without any
        if (status != 0 || (locationList != null && !locationList.isEmpty())) {
            // Locations are passed unless plotting anew with none. Viewing with a null list still
            // sends an empty JSON array, "[]".
            locationList = locationList == null ? Collections.emptyList() : locationList;
            selectLocationIntent.putExtra("EXTRA_SURVEY_LOCATION", new Gson().toJson(locationList));
        }

        //force basic map
        selectLocationIntent.putExtra("EXTRA_FORCE_BASIC_MAP", true);

        context.startActivity(selectLocationIntent);
        // The push-up entry animation matches the one used for the map legend.
        context.overridePendingTransition(R.anim.push_up, R.anim.normal);
    }

    /**
     * Converts Mapbox points back into SurveyLocations for the location viewer, skipping null
     * points. A null or empty input returns the shared immutable empty list.
     */
    private List<SurveyLocation> convertPointsToSurveyLocations(List<Point> pointList) {
        if (pointList == null || pointList.isEmpty()) {
            return Collections.emptyList();
        }
        List<SurveyLocation> surveyLocationList = new ArrayList<>(pointList.size());
        for (Point point : pointList) {
            if (point == null) {
                continue;
            }
            SurveyLocation surveyLocation = new SurveyLocation();
            // Coordinates are narrowed from double to float, so a latitude of 3.123456789 is
            // stored with about seven significant digits.
            surveyLocation.setLat((float) point.latitude());
            surveyLocation.setLng((float) point.longitude());
            surveyLocationList.add(surveyLocation);
        }
        return surveyLocationList;
    }

    @Override
    public void onAttach(Activity activity) {
        // Stored before super.onAttach so the static context is ready for onCreateView and the
        // static methods. It keeps the latest attached activity.
        context = (FragmentActivity) activity;
        super.onAttach(activity);
        isActive = true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        isActive = false;

        //reset
        isNew = true;
        // Restores the defaults so a reused instance does not carry over a view-only or draft
        // mode.
        isDraft = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws only after a plotting launch flagged it; the flag is cleared first, so later
        // resumes skip this block.
        if (isNewlyPlotted) {
            isNewlyPlotted = false;

            MapboxUtil.initCompass(expansionMapView);

            //satellite tile layer
            expansionMapboxMap.loadStyleUri("mapbox://styles/mapbox/streets-v12", style -> {
                // The style reload drops earlier drawings, so the satellite toggle is wired again
                // inside the load callback.
                satelliteButton.setOnClickListener(view -> {
                    if (isStreetMap) {
                        expansionMapboxMap.loadStyleUri("mapbox://styles/mapbox/satellite-streets-v12", style1 -> {
                            isStreetMap = false;
                            satelliteButton.setBackgroundResource(R.drawable.green_rounded_corner_solid_button);
                            MapTileLayerUtil.addMapLayersToMapPreview(context, expansionMapboxMap);
                        });
                    } else {
                        expansionMapboxMap.loadStyleUri("mapbox://styles/mapbox/streets-v12", style1 -> {
                            isStreetMap = true;
                            satelliteButton.setBackgroundResource(R.drawable.red_rounded_corner_solid_button);
                            MapTileLayerUtil.addMapLayersToMapPreview(context, expansionMapboxMap);
                        });
                    }
                });

                //display markers if applicable
                if (RSPOApplication.getInstance().plottedLocationList != null && RSPOApplication.getInstance().plottedLocationList.size() > 2) {
                    //show map preview
                    mapViewPanel.setVisibility(View.VISIBLE);
                    // Reached only when more than two points were plotted, at least three, which
                    // the polygon drawing below uses. The preview is redrawn from
                    // RSPOApplication.plottedLocationList rather than from the stored answers.
                    RSPOApplication.getInstance().locationMarkingPanel.setVisibility(View.GONE);

                    //load and display raster layers
                    MapTileLayerUtil.addLayers(context, expansionMapboxMap, RSPOApplication.getInstance().plottedLocationList);

                    //add markers to indicate plotted points
                    MapTileLayerUtil.addMarkers(context, RSPOApplication.getInstance().plottedLocationList, expansionMapboxMap, expansionMapView);

                    //draw area plotted
                    polygonAnnotationManager = MapTileLayerUtil.drawPolygon(RSPOApplication.getInstance().plottedLocationList, expansionMapboxMap, expansionMapView, polygonAnnotationManager);

                    //fix zoom level
                    MapTileLayerUtil.fixZoom(context, RSPOApplication.getInstance().plottedLocationList, expansionMapboxMap, expansionMapView);

                    //disable map scroll & rotation
                    MapTileLayerUtil.disableGestureControl(expansionMapView);

                    // A fresh plot counts as a filled field, so the save button can now be
                    // enabled.
                    checkIfCanSave();

                    //open location selection page if applicable
                    if (mapClickListener != null) {
                        ((GesturesPlugin) expansionMapView.getPlugin("MAPBOX_GESTURES_PLUGIN_ID")).removeOnMapClickListener(mapClickListener);
                    }
                    ((GesturesPlugin) expansionMapView.getPlugin("MAPBOX_GESTURES_PLUGIN_ID"))
                            .addOnMapClickListener(mapClickListener = point -> {
                                //ask whether to replot or only view the plotted location
                                if (isNew || isDraft) {
                                    ((BaseActivity) context).promptButtonsDialog(context.getString(R.string.dialog_title_replot_location),
                                            context.getString(R.string.dialog_desc_replot_location),
                                            context.getString(R.string.yes),
                                            context.getString(R.string.view_only),
                                            view -> {
                                                isNewlyPlotted = true;
                                                // Replotting clears the plotted list before
                                                // relaunching, so a cancelled replot ends in the
                                                // fewer-than-three-points case.
                                                RSPOApplication.getInstance().plottedLocationList = null;
                                                launchLocationSelection(0, null);
                                                ((BaseActivity) context).dismissDialog();
                                            },
                                            view -> {
                                                // Viewing converts the plotted points back into
                                                // SurveyLocations for the picker.
                                                launchLocationSelection(1, convertPointsToSurveyLocations(RSPOApplication.getInstance().plottedLocationList));
                                                ((BaseActivity) context).dismissDialog();
                                            });
                                } else {
                                    //view only
                                    launchLocationSelection(1, convertPointsToSurveyLocations(RSPOApplication.getInstance().plottedLocationList));
                                    ((BaseActivity) context).dismissDialog();
                                }
                                return true;
                            });
                } else {
                    // Fewer than three points, or none: the map hides, the marking panel returns,
                    // and the prefilled type 5 field is cleared with its label hidden. Those views
                    // come from a type 5 question built on this page.
                    mapViewPanel.setVisibility(View.GONE);
                    RSPOApplication.getInstance().locationMarkingPanel.setVisibility(View.VISIBLE);

                    RSPOApplication.getInstance().preFilledLabelTextView.setVisibility(View.INVISIBLE);
                    RSPOApplication.getInstance().preFilledEditText.setText("");
                }
            });
        }
    }
}
