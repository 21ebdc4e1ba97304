/*
 * Shows a 7.3 survey as four steps in a list and enables submission only once every step is
 * complete. Farmer and field survey arrive as Gson JSON extras. Questions are fetched from the
 * server for submitted or rejected surveys, taken from the field survey for drafts and uploaded
 * ones, or read from cache or requested for new surveys. setupQuestionList sorts the questions
 * into steps by title and seeds SingletonUtil with shared state. Results returned under
 * REQUEST_SURVEY_DETAIL write one step's answers and completion back, after which
 * checkIfCanProceed enables or disables submit. State survives recreation as JSON strings in the
 * saved bundle.
 */
package com.braravia.rspohcv.views.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braravia.rspohcv.R;
import com.braravia.rspohcv.helpers.util.AppUtil;
import com.braravia.rspohcv.helpers.util.CacheManagerUtil;
import com.braravia.rspohcv.helpers.util.SingletonUtil;
import com.braravia.rspohcv.helpers.widget.ExpandableHeightListView;
import com.braravia.rspohcv.viewmodels.model.ExpansionPlotStep;
import com.braravia.rspohcv.viewmodels.model.Farmer;
import com.braravia.rspohcv.viewmodels.model.FieldSurvey;
import com.braravia.rspohcv.viewmodels.model.Question;
import com.braravia.rspohcv.views.adapter.NewExpansionPlotStepListViewAdapter;
import com.balysv.materialripple.MaterialRippleLayout;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Survey73Activity extends BaseDisplayActivity
{
    /**
     * Intent and bundle keys. The farmer and field survey travel as Gson JSON strings, not as
     * parcelables.
     */
    private static final String EXTRA_FARMER = "EXTRA_FARMER";
    private static final String EXTRA_FIELD_SURVEY = "EXTRA_FIELD_SURVEY";
    private static final String EXTRA_STATUS = "EXTRA_STATUS";
    private static final String EXTRA_IS_DRAFT = "EXTRA_IS_DRAFT";
    private static final String EXTRA_EXPANSION_STEP_LIST = "EXTRA_EXPANSION_STEP_LIST";
    private static final String EXTRA_START_DATE = "EXTRA_START_DATE";

    /**
     * onActivityResult acts only on results carrying this request code together with RESULT_OK.
     */
    public static final int REQUEST_SURVEY_DETAIL = 100;

    // Views
    private ExpandableHeightListView expansionPlotListView;
    private TextView farmerDetailsTextView;
    private LinearLayout farmerDetailsPanel;
    private LinearLayout dataLoadingPanel;
    private TextView rejectedReasonTV;
    private Button submitButton;
    private MaterialRippleLayout materialRippleLayout;

    // Member variables
    private Context mContext;
    private List<ExpansionPlotStep> expansionPlotStepList;
    private Farmer mFarmer;
    private FieldSurvey mFieldSurvey;
    private int mCurrentStatus;
    private boolean isDraft;
    private long lastClickTime = 0;
    private String mStartDate;

    // Adapter
    private NewExpansionPlotStepListViewAdapter newExpansionPlotStepListViewAdapter;

    /**
     * Only builds and returns the Intent; the caller still has to start it. isDraft is always
     * false here. The start date is put only when it is non-empty, so in that case onCreate reads
     * null for it.
     */
    public static Intent startActivity(Context context, Farmer farmer, int status, FieldSurvey fieldSurvey, String startDate)
    {
        Intent intent = new Intent(context, Survey73Activity.class);
        intent.putExtra(EXTRA_STATUS, status);
        intent.putExtra(EXTRA_IS_DRAFT, false);
        intent.putExtra(EXTRA_FARMER, new Gson().toJson(farmer));
        intent.putExtra(EXTRA_FIELD_SURVEY, new Gson().toJson(fieldSurvey));
        if (startDate != null && !startDate.isEmpty())
        {
            intent.putExtra(EXTRA_START_DATE, startDate);
        }
        return intent;
    }

    /**
     * Same as the overload above, but isDraft comes from the caller. A true value lets back
     * navigation close without the confirm dialog.
     */
    public static Intent startActivity(Context context, Farmer farmer, int status, FieldSurvey fieldSurvey, String startDate, Boolean isDraft)
    {
        Intent intent = new Intent(context, Survey73Activity.class);
        intent.putExtra(EXTRA_STATUS, status);
        intent.putExtra(EXTRA_IS_DRAFT, isDraft);
        intent.putExtra(EXTRA_FARMER, new Gson().toJson(farmer));
        intent.putExtra(EXTRA_FIELD_SURVEY, new Gson().toJson(fieldSurvey));
        if (startDate != null && !startDate.isEmpty())
        {
            intent.putExtra(EXTRA_START_DATE, startDate);
        }
        return intent;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The whole step list is saved, including each step's answers and completed flag, so no
        // reload is needed after recreation.
        outState.putString(EXTRA_EXPANSION_STEP_LIST, new Gson().toJson(expansionPlotStepList));
        outState.putInt("mCurrentStatus", mCurrentStatus);
        outState.putBoolean(EXTRA_IS_DRAFT, isDraft);
        outState.putString("mFarmer", new Gson().toJson(mFarmer));
        outState.putString("mFieldSurvey", new Gson().toJson(mFieldSurvey));
        outState.putString("mStartDate", mStartDate);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Runs after onCreate, which skips all loading when a saved state exists, so this is where
        // the survey comes back. The adapter is rebuilt only if the saved JSON parses to an array.
        ExpansionPlotStep[] savedSteps = new Gson().fromJson(savedInstanceState.getString(EXTRA_EXPANSION_STEP_LIST), ExpansionPlotStep[].class);
        if (savedSteps != null)
        {
            expansionPlotStepList = new ArrayList<>(Arrays.asList(savedSteps));
            newExpansionPlotStepListViewAdapter = new NewExpansionPlotStepListViewAdapter(this, expansionPlotStepList);
            expansionPlotListView.setAdapter(newExpansionPlotStepListViewAdapter);
            newExpansionPlotStepListViewAdapter.notifyDataSetChanged();
            checkIfCanProceed();
        }
        mCurrentStatus = savedInstanceState.getInt("mCurrentStatus");
        isDraft = savedInstanceState.getBoolean(EXTRA_IS_DRAFT, false);
        mFarmer = new Gson().fromJson(savedInstanceState.getString("mFarmer"), Farmer.class);
        mFieldSurvey = new Gson().fromJson(savedInstanceState.getString("mFieldSurvey"), FieldSurvey.class);
        // This defaults to an empty string, whereas a fresh start leaves mStartDate null when no
        // start date was passed.
        mStartDate = savedInstanceState.getString("mStartDate", "");

        // This is required here because onCreate calls setupBaseData only on a fresh start.
        setupBaseData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_SURVEY_DETAIL && resultCode == RESULT_OK)
        {
            // The step index follows the order set in setupQuestionList: 0 general details, 1 HCV
            // 1–3, 2 HCV 4, 3 HCV 5–6. A missing extra falls back to step 0.
            int expPlotIndex = data.getIntExtra("EXTRA_STEP", 0);
            boolean isCompleted = data.getBooleanExtra("EXTRA_IS_COMPLETED", false);

            List<Question> questionList = new ArrayList<>(Arrays.asList(new Gson().fromJson(data.getStringExtra("EXTRA_QUESTION_LIST"), Question[].class)));

            // The final HCV value is pushed into the list only when the singleton holds a
            // non-empty one.
            if (SingletonUtil.getInstance().getFinalHcvProb() != null && SingletonUtil.getInstance().getFinalHcvProb().length() > 0)
            {
                updateFinalHcvProb(newExpansionPlotStepListViewAdapter);
            }

            switch (expPlotIndex)
            {
                case 0:
                    trackAnalyticsEvent(getString(R.string.analytic_category_start_73_survey), getString(R.string.analytic_action_save_general_detail));
                    break;
                case 1:
                    trackAnalyticsEvent(getString(R.string.analytic_category_start_73_survey), getString(R.string.analytic_action_save_hcv_13));
                    break;
                case 2:
                    trackAnalyticsEvent(getString(R.string.analytic_category_start_73_survey), getString(R.string.analytic_action_save_hcv_4));
                    break;
                case 3:
                    trackAnalyticsEvent(getString(R.string.analytic_category_start_73_survey), getString(R.string.analytic_action_tap_hcv_56));
                    break;
            }

            // The returned questions replace the step's list outright, and its completed flag is
            // overwritten. After that the list redraws and the submit button is re-evaluated.
            newExpansionPlotStepListViewAdapter.getExpansionPlotStepList().get(expPlotIndex).setSurvey73QuestionList(questionList);
            newExpansionPlotStepListViewAdapter.getExpansionPlotStepList().get(expPlotIndex).setCompleted(isCompleted);

            newExpansionPlotStepListViewAdapter.notifyDataSetChanged();

            checkIfCanProceed();
        }

    }

    @Override
    public void onBackPressed()
    {
        // Submitted and uploaded surveys, and drafts, close directly with a slide animation. Any
        // other status opens the exit confirmation with the current answers and start date.
        if (mCurrentStatus == STATUS_SUBMITTED || mCurrentStatus == STATUS_UPLOADED)
        {
            finish();
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
        }
        else
        {
            if (isDraft)
            {
                finish();
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
            }
            else
            {
                showConfirmExitDialog(prepareSubmitQuestionList(), mStartDate);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_survey_73_layout);
        initializeComponents();

        mContext = this;

        if (savedInstanceState == null)
        {
            mFarmer = new Gson().fromJson(getIntent().getStringExtra(EXTRA_FARMER), Farmer.class);
            mCurrentStatus = getIntent().getIntExtra(EXTRA_STATUS, 0);
            isDraft = getIntent().getBooleanExtra(EXTRA_IS_DRAFT, false);
            mStartDate = getIntent().getStringExtra(EXTRA_START_DATE);

            // Submitted and rejected surveys fetch their info with survey identifier 2, the same
            // value setupQuestionList gives SingletonUtil, and show the loading panel meanwhile.
            if (mCurrentStatus == STATUS_SUBMITTED || mCurrentStatus == STATUS_REJECTED)
            {
                mFieldSurvey = new Gson().fromJson(getIntent().getStringExtra(EXTRA_FIELD_SURVEY), FieldSurvey.class);
                surveyInfoGetRequest(this, 2, mFieldSurvey, dataLoadingPanel);
            }

            else if (mCurrentStatus == STATUS_DRAFT || mCurrentStatus == STATUS_UPLOADED)
            {
                // Drafts and uploaded surveys build their steps directly from the answers stored
                // in the passed field survey.
                mFieldSurvey = new Gson().fromJson(getIntent().getStringExtra(EXTRA_FIELD_SURVEY), FieldSurvey.class);
                setupQuestionList(mFieldSurvey.getSurveyInfo().getQuestionAndAnswerList());
            }

            else
            {
                // Any other status is treated as new: cached 7.3 questions are used when
                // non-empty, otherwise a request is made. mFieldSurvey stays null in this case.
                List<Question> questionList = CacheManagerUtil.getQuestion73Data(this);
                if (questionList != null && questionList.size() > 0)
                {
                    setupQuestionList(questionList);
                }
                else
                {
                    survey73QuestionGetRequest(this, true);
                }
            }
            // This runs at once even while a request is pending, so the farmer details and toolbar
            // appear before any steps exist.
            setupBaseData();
        }
    }

    private void initializeComponents()
    {
        dataLoadingPanel = findViewById(R.id.panel_data_loading);
        expansionPlotListView = findViewById(R.id.listView_expansion_plot);
        expansionPlotListView.setExpanded(true);
        farmerDetailsTextView = findViewById(R.id.textView_farmer_details);
        farmerDetailsPanel = findViewById(R.id.panel_farmer_details);
        materialRippleLayout = findViewById(R.id.materialRippleLayout);
        submitButton = findViewById(R.id.button_save);
        rejectedReasonTV = findViewById(R.id.textView_rejected_reason);
    }

    private void setupBaseData()
    {
        setupFarmerDetails(farmerDetailsPanel, farmerDetailsTextView, mFarmer);

        // Only an uploaded survey shows the resubmit label.
        if (mCurrentStatus != STATUS_UPLOADED)
        {
            submitButton.setText(getString(R.string.button_submit_survey));
        }
        else
        {
            submitButton.setText(getString(R.string.button_resubmit_survey));
        }

        // The back icon is debounced by 2000 ms. The save action is passed as null for submitted
        // and uploaded surveys, so only editable surveys can be saved as a draft.
        setupSaveToolbar(getString(R.string.survey_type_7_3), R.mipmap.img_icon_leftchev, v ->
        {
            if (SystemClock.elapsedRealtime() - lastClickTime < 2000L)
            {
                return;
            }

            lastClickTime = SystemClock.elapsedRealtime();
            onBackPressed();
        }, mCurrentStatus == STATUS_SUBMITTED || mCurrentStatus == STATUS_UPLOADED ? null : v -> saveDraftSurvey(prepareSubmitQuestionList(), mStartDate));

        // Submitted surveys hide the submit button. Rejected surveys show the reason only when it
        // is non-empty.
        if (mCurrentStatus == STATUS_SUBMITTED)
        {
            submitButton.setVisibility(View.GONE);
        }
        else if (mCurrentStatus == STATUS_REJECTED)
        {
            if (mFieldSurvey != null && mFieldSurvey.getRejectedReason() != null && mFieldSurvey.getRejectedReason().length() > 0)
            {
                rejectedReasonTV.setVisibility(View.VISIBLE);
                rejectedReasonTV.setText(mFieldSurvey.getRejectedReason());
            }
        }
    }

    /**
     * The singleton is cleared first so that no state from an earlier survey carries over. It is
     * then loaded with the farmer, identifier 2, the status and the field survey, which may be
     * null for a new survey.
     */
    public void setupQuestionList(List<Question> questionList)
    {
        SingletonUtil.getInstance().clearAllData();
        SingletonUtil.getInstance().setFarmer(mFarmer);
        SingletonUtil.getInstance().setSurveyIdentifierId(2);
        SingletonUtil.getInstance().setStatus(mCurrentStatus);
        SingletonUtil.getInstance().setFieldSurvey(mFieldSurvey);
        expansionPlotStepList = new ArrayList<>();

        ExpansionPlotStep generalDetailsStep = new ExpansionPlotStep();
        generalDetailsStep.setSurvey73QuestionList(new ArrayList<>());

        ExpansionPlotStep hcv13Step = new ExpansionPlotStep();
        hcv13Step.setSurvey73QuestionList(new ArrayList<>());

        ExpansionPlotStep hcv4Step = new ExpansionPlotStep();
        hcv4Step.setSurvey73QuestionList(new ArrayList<>());

        ExpansionPlotStep hcv56Step = new ExpansionPlotStep();
        hcv56Step.setSurvey73QuestionList(new ArrayList<>());

        // Sort the questions into steps by their title
        for (Question question : questionList) {

            // Questions are sorted by title ignoring case: "step 3" goes to hcv4Step. A null title
            // or any title other than Step 1–4 is dropped, so such questions never reach
            // prepareSubmitQuestionList.
            if (question.getTitle() == null) continue;

            if (question.getTitle().equalsIgnoreCase("Step 1")) {
                generalDetailsStep.getSurvey73QuestionList().add(question);
            } else if (question.getTitle().equalsIgnoreCase("Step 2")) {
                hcv13Step.getSurvey73QuestionList().add(question);
            } else if (question.getTitle().equalsIgnoreCase("Step 3")) {
                hcv4Step.getSurvey73QuestionList().add(question);
            } else if (question.getTitle().equalsIgnoreCase("Step 4")) {
                hcv56Step.getSurvey73QuestionList().add(question);
            }
        }

        //Check if all questions for each step is completed
        if (mCurrentStatus != STATUS_NEW)
        {
            // Existing surveys derive each step's completion from their stored answers. New
            // surveys start with every step incomplete and set the hidden-area flag instead.
            generalDetailsStep.setCompleted(checkCompleted(generalDetailsStep.getSurvey73QuestionList()));
            hcv13Step.setCompleted(checkCompleted(hcv13Step.getSurvey73QuestionList()));
            hcv4Step.setCompleted(checkCompleted(hcv4Step.getSurvey73QuestionList()));
            hcv56Step.setCompleted(checkCompleted(hcv56Step.getSurvey73QuestionList()));
        }
        else
        {
            SingletonUtil.getInstance().setHiddenArea(true);
        }


        // This add order defines the step indices used in onActivityResult.
        expansionPlotStepList.add(generalDetailsStep);
        expansionPlotStepList.add(hcv13Step);
        expansionPlotStepList.add(hcv4Step);
        expansionPlotStepList.add(hcv56Step);

        newExpansionPlotStepListViewAdapter = new NewExpansionPlotStepListViewAdapter(this, expansionPlotStepList);
        expansionPlotListView.setAdapter(newExpansionPlotStepListViewAdapter);
        newExpansionPlotStepListViewAdapter.notifyDataSetChanged();

        // New surveys skip this check, so the submit button keeps the state the layout gives it
        // until a step result arrives.
        if (mCurrentStatus != STATUS_NEW)
        {
            checkIfCanProceed();
        }
    }

    /**
     * Returns true only when every step is completed. It needs the adapter to exist, so it must
     * not run before a question list is set up.
     */
    private boolean checkExpansionComplete()
    {
        for (ExpansionPlotStep expansionPlotStep : newExpansionPlotStepListViewAdapter.getExpansionPlotStepList())
        {
            if (!expansionPlotStep.isCompleted())
            {
                return false;
            }
        }
        return true;
    }

    private void checkIfCanProceed()
    {
        if (checkExpansionComplete())
        {
            // When tapped, submit is debounced by 2000 ms and logs an analytics event. Online, the
            // flattened answers are written to a file and a farmer existence check is posted with
            // the start date. Offline, a no-internet dialog is shown instead.
            enableButton(submitButton, v ->
            {
                if (SystemClock.elapsedRealtime() - lastClickTime < 2000L)
                {
                    return;
                }

                lastClickTime = SystemClock.elapsedRealtime();

                trackAnalyticsEvent(getString(R.string.analytic_category_start_73_survey), getString(R.string.analytic_action_submit_survey));

                if (AppUtil.isNetworkConnected(this))
                {
                    List<Question> questionList = prepareSubmitQuestionList();
                    writeToFile(new Gson().toJson(questionList), mContext);
                    checkFarmerExistencePostRequest(this, SingletonUtil.getInstance().getFarmer(), questionList, mStartDate);
                }
                else
                {
                    promptDialog(
                            getString(R.string.dialog_title_no_internet),
                            getString(R.string.dialog_desc_no_internet),
                            null,
                            null,
                            v1 -> dismissDialog(),
                            null);
                }
            }, materialRippleLayout);
        }
        else
        {
            disableButton(submitButton, materialRippleLayout);
        }
    }

    /**
     * Flattens the steps in list order: general details, HCV 1–3, HCV 4, then HCV 5–6. It returns
     * an empty list when no adapter exists yet, for example when back or save is pressed while
     * questions are still loading.
     */
    private List<Question> prepareSubmitQuestionList()
    {
        List<Question> survey73QuestionList = new ArrayList<>();

        if (newExpansionPlotStepListViewAdapter == null)
        {
            return survey73QuestionList;
        }

        for (ExpansionPlotStep expansionPlotStep : newExpansionPlotStepListViewAdapter.getExpansionPlotStepList())
        {
            survey73QuestionList.addAll(expansionPlotStep.getSurvey73QuestionList());
        }

        return survey73QuestionList;
    }
}
