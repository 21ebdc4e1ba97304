/*
 * Displays a list of survey questions on one screen in one of two modes, chosen by the
 * EXTRA_IS_52_SURVEY flag: a 5.2 survey tied to a farmer and a status, or a 7.3 step that hands
 * its edited questions back to the caller. The static factory methods put everything into the
 * Intent as Gson JSON strings. onCreate decodes them and either fetches data from the server or
 * calls setupData, which sets up the toolbar and save button and then builds a DisplayLayoutUtil
 * that renders the questions. Child screens report back through onActivityResult, which routes
 * each result to the question helper at SingletonUtil's selected position. SingletonUtil is
 * process-wide shared state (status, farmer, selected position, image path), and it is saved and
 * restored as JSON together with this activity's fields.
 */
package com.braravia.rspohcv.views.activity;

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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.braravia.rspohcv.R;
import com.braravia.rspohcv.helpers.displayutil.DisplayLayoutUtil;
import com.braravia.rspohcv.helpers.displayutil.ImageCaptureUtil;
import com.braravia.rspohcv.helpers.displayutil.MultiChoiceUtil;
import com.braravia.rspohcv.helpers.displayutil.RadioPeatUtil;
import com.braravia.rspohcv.helpers.util.AppUtil;
import com.braravia.rspohcv.helpers.util.ImageConversionUtil;
import com.braravia.rspohcv.helpers.util.SingletonUtil;
import com.braravia.rspohcv.viewmodels.model.Farmer;
import com.braravia.rspohcv.viewmodels.model.FieldSurvey;
import com.braravia.rspohcv.viewmodels.model.Question;
import com.braravia.rspohcv.viewmodels.model.SurveyAnswer;
import com.braravia.rspohcv.viewmodels.model.SurveyImage;
import com.balysv.materialripple.MaterialRippleLayout;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SurveyDetailActivity extends BaseDisplayActivity {
    /**
     * EXTRA_STEP and EXTRA_QUESTION_LIST are read at launch and written back into the result on
     * back press in the 7.3 flow; EXTRA_IS_COMPLETED appears only in that result.
     */
    public static final String EXTRA_STEP = "EXTRA_STEP";
    public static final String EXTRA_QUESTION_LIST = "EXTRA_QUESTION_LIST";
    public static final String EXTRA_IS_COMPLETED = "EXTRA_IS_COMPLETED";

    //extras for 5.2
    private static final String EXTRA_IS_52_SURVEY = "EXTRA_IS_52_SURVEY";


    /**
     * These private keys are used both as Intent extras and as Bundle keys in onSaveInstanceState
     * and onRestoreInstanceState.
     */
    private static final String EXTRA_STATUS = "EXTRA_STATUS";
    private static final String EXTRA_IS_DRAFT = "EXTRA_IS_DRAFT";
    private static final String EXTRA_FARMER = "EXTRA_FARMER";
    private static final String EXTRA_FIELD_SURVEY = "EXTRA_FIELD_SURVEY";
    private static final String EXTRA_START_DATE = "EXTRA_START_DATE";


    private LinearLayout dataLoadingPanel;
    private Button saveButton;
    private TextView farmerDetailsTextView, rejectedReasonTV;
    private LinearLayout farmerDetailsPanel;
    private MaterialRippleLayout materialRippleLayout;
    private LinearLayout mDisplayLayoutLL;
    private FieldSurvey fieldSurvey;

    /**
     * onActivityResult dispatches on these request codes, and each branch acts only when
     * resultCode is RESULT_OK.
     */
    public static final int REQUEST_UPDATE_MAP = 100;
    public static final int REQUEST_IMAGE_CAPTURE = 101;
    public static final int REQUEST_MULTI_CHOICE = 102;
    public static final int REQUEST_IMAGE_DELETE = 103;
    public static final int REQUEST_ADD_AREA = 104;


    private Context mContext;
    private List<Question> mQuestionList;
    private DisplayLayoutUtil displayLayoutUtil;

    //extras
    private int mStep, mCurrentStatus;
    private boolean is52Survey;
    private boolean isDraft;
    private Farmer mFarmer;
    private String mStartDate;

    /**
     * Shared by every click handler here, so a click on the toolbar back button or the save button
     * within 2000 ms of the last accepted click on either one is dropped.
     */
    private long lastClickTime = 0L;


    //only for 7.3
    public static Intent startActivityWith73(Context context, int step, List<Question> list) {
        Intent intent = new Intent(context, SurveyDetailActivity.class);
        intent.putExtra(EXTRA_STEP, step);
        intent.putExtra(EXTRA_QUESTION_LIST, new Gson().toJson(list));
        intent.putExtra(EXTRA_IS_52_SURVEY, false);
        return intent;
    }

    //only for 5.2
    public static Intent startActivityWith52(Context context, Farmer farmer, int status, List<Question> list, FieldSurvey fieldSurvey, String startDate) {
        Intent intent = new Intent(context, SurveyDetailActivity.class);
        intent.putExtra(EXTRA_STATUS, status);
        intent.putExtra(EXTRA_IS_DRAFT, false);
        intent.putExtra(EXTRA_FARMER, new Gson().toJson(farmer));
        intent.putExtra(EXTRA_QUESTION_LIST, new Gson().toJson(list));
        intent.putExtra(EXTRA_FIELD_SURVEY, new Gson().toJson(fieldSurvey));
        if (startDate != null && !startDate.isEmpty()) {
            intent.putExtra(EXTRA_START_DATE, startDate);
        }
        intent.putExtra(EXTRA_IS_52_SURVEY, true);
        return intent;
    }

    /**
     * Same as the overload above, except that isDraft is passed through; a true value makes back
     * press finish at once with a slide animation instead of asking for confirmation.
     */
    public static Intent startActivityWith52(Context context, Farmer farmer, int status, List<Question> list, FieldSurvey fieldSurvey, String startDate, Boolean isDraft) {
        Intent intent = new Intent(context, SurveyDetailActivity.class);
        intent.putExtra(EXTRA_STATUS, status);
        intent.putExtra(EXTRA_IS_DRAFT, isDraft);
        intent.putExtra(EXTRA_FARMER, new Gson().toJson(farmer));
        intent.putExtra(EXTRA_QUESTION_LIST, new Gson().toJson(list));
        intent.putExtra(EXTRA_FIELD_SURVEY, new Gson().toJson(fieldSurvey));
        if (startDate != null && !startDate.isEmpty()) {
            intent.putExtra(EXTRA_START_DATE, startDate);
        }
        intent.putExtra(EXTRA_IS_52_SURVEY, true);
        return intent;
    }

    /**
     * Set to true in onCreate so that the first onResume after creation clears it instead of
     * recreating the activity.
     */
    boolean flag=false;
    @Override
    protected void onResume() {
        super.onResume();
        Log.d("Saiful_Debug", "SurveyDetailActivity onResume - mapUtilPresent=" + (displayLayoutUtil != null && displayLayoutUtil.getMapboxUtil() != null) + ", mapViewPresent=" + (displayLayoutUtil != null && displayLayoutUtil.getMapboxUtil() != null && displayLayoutUtil.getMapboxUtil().getMapView() != null));
        // When a map view exists, every resume after the first recreates the activity, for example
        // on return from a child screen. The recreated instance is rebuilt from the state saved in
        // onSaveInstanceState. onActivityResult is delivered before onResume, so results are
        // applied to the old layout before the state is saved.
        if(displayLayoutUtil != null && displayLayoutUtil.getMapboxUtil() != null && displayLayoutUtil.getMapboxUtil().getMapView() != null) {
            // skip the first resume after onCreate, recreate on later ones
            if(flag==true)
                flag=false;
            else
             recreate();
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d("Saiful_Debug", "SurveyDetailActivity onSaveInstanceState");
        // Each field is stored as a primitive or as Gson JSON so the screen can be rebuilt without
        // the Intent data being parsed again.
        outState.putInt(EXTRA_STEP, mStep);
        outState.putString(EXTRA_QUESTION_LIST, new Gson().toJson(mQuestionList));
        outState.putBoolean(EXTRA_IS_52_SURVEY, is52Survey);
        outState.putInt(EXTRA_STATUS, mCurrentStatus);
        outState.putBoolean(EXTRA_IS_DRAFT, isDraft);
        outState.putString(EXTRA_FARMER, new Gson().toJson(mFarmer));
        outState.putString(EXTRA_START_DATE, mStartDate);
        outState.putString(EXTRA_FIELD_SURVEY, new Gson().toJson(fieldSurvey));

        // The whole singleton is also saved so that, if its in-memory data is lost,
        // onRestoreInstanceState can put it back.
        outState.putString("SingletonUtil", new Gson().toJson(SingletonUtil.getInstance()));

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        Log.d("Saiful_Debug", "SurveyDetailActivity onRestoreInstanceState");

        // Restore runs after onStart on a recreated instance; onCreate skipped data loading in
        // that case, so the question list and flags are rebuilt here.
        Question[] jsonArray = new Gson().fromJson(savedInstanceState.getString(EXTRA_QUESTION_LIST), Question[].class);
        mQuestionList = new ArrayList<>(Arrays.asList(jsonArray));

        mStep = savedInstanceState.getInt(EXTRA_STEP);
        is52Survey = savedInstanceState.getBoolean(EXTRA_IS_52_SURVEY);
        mCurrentStatus = savedInstanceState.getInt(EXTRA_STATUS);
        isDraft = savedInstanceState.getBoolean(EXTRA_IS_DRAFT, false);
        mFarmer = new Gson().fromJson(savedInstanceState.getString(EXTRA_FARMER), Farmer.class);
        mStartDate = savedInstanceState.getString(EXTRA_START_DATE);
        fieldSurvey = new Gson().fromJson(savedInstanceState.getString(EXTRA_FIELD_SURVEY), FieldSurvey.class);

        // The live singleton is replaced by the saved copy only when its farmer is null; otherwise
        // the existing instance, with its current selected position and status, is kept.
        if (SingletonUtil.getInstance().getFarmer() == null) {
            Log.i("###", "reset Singleton");
            SingletonUtil.getInstance();
            SingletonUtil.setSingletonUtil(new Gson().fromJson(savedInstanceState.getString("SingletonUtil"), SingletonUtil.class));
        }

        // Rebuilds the toolbar, button and question layout from the restored fields; setupData
        // also re-reads EXTRA_STATUS from the Intent, which survives recreation.
        setupData(mQuestionList);
        onStart();

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("Saiful_Debug", "SurveyDetailActivity onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);
        if (requestCode == REQUEST_UPDATE_MAP && resultCode == RESULT_OK) {
            //update map question
            if(SingletonUtil.getInstance().getStatus() != STATUS_SUBMITTED && SingletonUtil.getInstance().getStatus() != STATUS_UPLOADED) {
                String result = data.getStringExtra("surveyAnswer");
                float sizeInHectares = data.getFloatExtra("sizeInHectares", 0);
                Log.d("Saiful_Debug", "SurveyDetailActivity handling map update - answer=" + result + " sizeInHectares=" + sizeInHectares);
                displayLayoutUtil.getMapboxUtil().updateQuestionAnswer(result);
                displayLayoutUtil.updatePreFilledSizeUtil(sizeInHectares);
            }
            //end map update
        } else if (requestCode == REQUEST_MULTI_CHOICE && resultCode == RESULT_OK) {
            //multi choice
            if (displayLayoutUtil.getUtilList().get(SingletonUtil.getInstance().getSelectedPosition()) != null && displayLayoutUtil.getUtilList().get(SingletonUtil.getInstance().getSelectedPosition()) instanceof MultiChoiceUtil) {
                MultiChoiceUtil multiChoiceUtil = (MultiChoiceUtil) displayLayoutUtil.getUtilList().get(SingletonUtil.getInstance().getSelectedPosition());
                String results = data.getStringExtra("multiChoiceAnswer");
                multiChoiceUtil.updateQuestionAnswer(results);
            }
            //end multi choice

        } else if (requestCode == REQUEST_IMAGE_DELETE && resultCode == RESULT_OK) {
            //update image deletion
            if (displayLayoutUtil.getUtilList().get(SingletonUtil.getInstance().getSelectedPosition()) != null && displayLayoutUtil.getUtilList().get(SingletonUtil.getInstance().getSelectedPosition()) instanceof ImageCaptureUtil) {


                // The child screen returns the remaining images as a JSON array. When that array
                // is empty, the hidden-photo flag is cleared and the photo edit text is shown
                // again.
                SurveyImage[] jsonArray1 = new Gson().fromJson(data.getStringExtra("surveyImageList"), SurveyImage[].class);
                List<SurveyImage> surveyImageList = new ArrayList<>(Arrays.asList(jsonArray1));
                ImageCaptureUtil imageCaptureUtil = ((ImageCaptureUtil) displayLayoutUtil.getUtilList().get(SingletonUtil.getInstance().getSelectedPosition()));
                imageCaptureUtil.removePhoto(surveyImageList);

                if (surveyImageList.size() == 0) {
                    SingletonUtil.getInstance().setHiddenPhotoEdittext(false);
                    displayLayoutUtil.showEdittextPhotoUtil();
                }
            }
            //end update image deletion

        } else if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            //image capture
            if (displayLayoutUtil.getUtilList().get(SingletonUtil.getInstance().getSelectedPosition()) != null && displayLayoutUtil.getUtilList().get(SingletonUtil.getInstance().getSelectedPosition()) instanceof ImageCaptureUtil) {
                ImageCaptureUtil imageCaptureUtil = (ImageCaptureUtil) displayLayoutUtil.getUtilList().get(SingletonUtil.getInstance().getSelectedPosition());

                // The camera wrote the full-size photo to the singleton's new image path. It is
                // decoded here, rotated, scaled, recompressed and written back to the same path
                // before the answer is updated.
                Bitmap myBitmap = BitmapFactory.decodeFile(SingletonUtil.getInstance().getNewSurveyImagePath());

                //rotate according to the EXIF orientation
                int rotate = 0;
                try {
                    ExifInterface exif = new ExifInterface(
                            SingletonUtil.getInstance().getNewSurveyImagePath());
                    int orientation = exif.getAttributeInt(
                            ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_NORMAL);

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
                        default:
                            rotate = 0;
                            break;
                    }
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
                // With a 90 or 270 rotation the new bitmap's width and height are swapped, so a
                // 4000x3000 image becomes 3000x4000; filter=true smooths the resampling.
                if(rotate!=0) {
                    Matrix m = new Matrix();
                    m.postRotate(rotate);
                    myBitmap = Bitmap.createBitmap(myBitmap, 0, 0, myBitmap.getWidth(), myBitmap.getHeight(),
                            m, true);
                }
                //rotation end

                //image compression
                float maxDimension = 1500.0f;
                // The rotated bitmap is handed to scaleDown with a 1500 limit before compression.
                Bitmap scaledBitmap = ImageConversionUtil.scaleDown(myBitmap, maxDimension, false);

                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // Compresses to JPEG at quality 70 into memory first, so the file is opened for
                // writing only after compression has finished.
                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 70, bytes);
                //overwrite the original image file
                File f = new File(SingletonUtil.getInstance().getNewSurveyImagePath());
                try {
                    // createNewFile does nothing when the file already exists; FileOutputStream
                    // then truncates it, so the compressed bytes fully replace the original photo.
                    f.createNewFile();
                    //write the bytes in file
                    FileOutputStream fo = new FileOutputStream(f);
                    fo.write(bytes.toByteArray());
                    fo.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                //compression end

                imageCaptureUtil.updateQuestionAnswer();
                SingletonUtil.getInstance().setHiddenPhotoEdittext(true);
                displayLayoutUtil.hideEdittextPhotoUtil();
            }
            //end image capture
        } else if (requestCode == REQUEST_ADD_AREA && resultCode == RESULT_OK) {
            //add area
            if (displayLayoutUtil.getUtilList().get(SingletonUtil.getInstance().getSelectedPosition()) != null && displayLayoutUtil.getUtilList().get(SingletonUtil.getInstance().getSelectedPosition()) instanceof RadioPeatUtil) {
                // The child screen returns one answer and its index. That answer replaces the
                // entry at mPosition (default 0) in the question's answer list, so the index must
                // be within the list, and setupData then redraws the helper.
                SurveyAnswer addedAnswer = new Gson().fromJson(data.getStringExtra("surveyAnswer"), SurveyAnswer.class);
                int position = data.getIntExtra("mPosition", 0);
                RadioPeatUtil radioPeatUtil = ((RadioPeatUtil) displayLayoutUtil.getUtilList().get(SingletonUtil.getInstance().getSelectedPosition()));
                radioPeatUtil.getmQuestion().getAnswerList().set(position, addedAnswer);
                radioPeatUtil.setupData();
            }
            //end add area
        }
    }

    @Override
    public void onBackPressed() {
        //clear out legend first if present
        Fragment legend = getSupportFragmentManager().findFragmentByTag("MAP_LEGEND");
        if (legend != null) {
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.normal, R.anim.pull_down)
                    .remove(legend)
                    .commit();
            return;
        }


        // In the 5.2 flow, submitted or uploaded surveys are read-only and just close. Drafts
        // close with a slide animation. Any other status asks for confirmation, passing along the
        // start date.
        if (is52Survey) {
            if(SingletonUtil.getInstance().getStatus() == STATUS_SUBMITTED || SingletonUtil.getInstance().getStatus() == STATUS_UPLOADED) {
                hideKeyboard(true);
                finish();
            }
            else {
                if (isDraft){
                    finish();
                    this.overridePendingTransition(R.anim.left_to_right,
                            R.anim.right_to_left);
                }else{
                showConfirmExitDialog(null, mStartDate);}
            }
        } else {
            // In the 7.3 flow, an editable survey returns its step, its edited question list and
            // its completion state to the caller. A submitted or uploaded one finishes without
            // calling setResult, so the caller gets RESULT_CANCELED.
            if(SingletonUtil.getInstance().getStatus() != STATUS_SUBMITTED && SingletonUtil.getInstance().getStatus() != STATUS_UPLOADED) {
                Intent returnResult = new Intent();
                returnResult.putExtra(EXTRA_STEP, mStep);
                returnResult.putExtra(EXTRA_QUESTION_LIST, new Gson().toJson(mQuestionList));
                returnResult.putExtra(EXTRA_IS_COMPLETED, checkCompleted(mQuestionList));
                this.setResult(RESULT_OK, returnResult);
            }
            hideKeyboard(true);
            finish();

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("SurveyDetailActivity", "onCreate SurveyDetailActivity");
        super.onCreate(savedInstanceState);
        Log.d("Saiful_Debug", "SurveyDetailActivity onCreate - savedInstanceState is " + (savedInstanceState == null ? "null" : "not null"));
        setContentView(R.layout.activity_survey_73_detail_layout);
        mContext = this;

        // Views must be looked up before any setup, because setup52Data and setup73Data write to
        // them.
        initializeComponents();
        // Marks this creation so that the onResume that follows does not call recreate.
        flag = true;
        // Only a fresh launch reads the Intent; a recreated instance is filled in later by
        // onRestoreInstanceState.
        if (null == savedInstanceState) {
            Question[] jsonArray = new Gson().fromJson(getIntent().getStringExtra(EXTRA_QUESTION_LIST), Question[].class);
            mStep = getIntent().getIntExtra(EXTRA_STEP, 0);
            mQuestionList = new ArrayList<>(Arrays.asList(jsonArray));

            is52Survey = getIntent().getBooleanExtra(EXTRA_IS_52_SURVEY, false);
            mFarmer = new Gson().fromJson(getIntent().getStringExtra(EXTRA_FARMER), Farmer.class);
            mStartDate = getIntent().getStringExtra(EXTRA_START_DATE);

            mCurrentStatus = getIntent().getIntExtra(EXTRA_STATUS, 0);
            isDraft = getIntent().getBooleanExtra(EXTRA_IS_DRAFT, false);
            fieldSurvey = new Gson().fromJson(getIntent().getStringExtra(EXTRA_FIELD_SURVEY), FieldSurvey.class);

            Log.d("Saiful_Debug", "SurveyDetailActivity extras - step=" + mStep + " questionCount=" + (mQuestionList != null ? mQuestionList.size() : 0) + " is52Survey=" + is52Survey + " status=" + mCurrentStatus);

            // A 5.2 launch clears all shared singleton data and seeds it with this farmer, status
            // and field survey; the survey identifier starts at 1.
            if (is52Survey) {
                SingletonUtil.getInstance().clearAllData();
                SingletonUtil.getInstance().setFarmer(mFarmer);
                SingletonUtil.getInstance().setSurveyIdentifierId(1);//set default to 1 first
                SingletonUtil.getInstance().setStatus(mCurrentStatus);
                SingletonUtil.getInstance().setFieldSurvey(fieldSurvey);
            }
            //now define the flow (locked vs manageable)

            if (is52Survey && (mCurrentStatus == STATUS_SUBMITTED || mCurrentStatus == STATUS_REJECTED)) {
                surveyInfoGetRequest(this, 1, fieldSurvey, dataLoadingPanel);
                return;
            } else if (mQuestionList != null && mQuestionList.size() > 0) {
                setupData(mQuestionList);
            } else {
                if (is52Survey) {
                    survey52QuestionGetRequest(this, true, null);
                }
            }
            Log.d("Saiful_Debug", "SurveyDetailActivity initial data load complete - invoking setup/display path");
        }
    }

    private void initializeComponents() {
        Log.d("Saiful_Debug", "SurveyDetailActivity initializeComponents");
        materialRippleLayout = (MaterialRippleLayout) findViewById(R.id.materialRippleLayout);
        saveButton = (Button) findViewById(R.id.button_save);

        rejectedReasonTV = (TextView) findViewById(R.id.txt_survey_reject_reason);
        farmerDetailsTextView = (TextView) findViewById(R.id.textView_farmer_details);
        farmerDetailsPanel = (LinearLayout) findViewById(R.id.panel_farmer_details);
        mDisplayLayoutLL = (LinearLayout) findViewById(R.id.linear_survey_73_detail_layout);
        dataLoadingPanel = (LinearLayout) findViewById(R.id.panel_data_loading);
    }

    /**
     * Called from onCreate and onRestoreInstanceState. Status is copied into the singleton only
     * for 5.2 launches, because only those Intents carry EXTRA_STATUS. Each call builds a new
     * DisplayLayoutUtil after the mode-specific setup, replacing any earlier one, so helpers from
     * a previous call are no longer reachable through displayLayoutUtil.
     */
    public void setupData(List<Question> questionList) {
        Log.d("Saiful_Debug", "SurveyDetailActivity setupData - is52Survey=" + is52Survey + " questionCount=" + (questionList != null ? questionList.size() : 0));
        mQuestionList = questionList;
        if (getIntent().hasExtra(EXTRA_STATUS)) {
            SingletonUtil.getInstance().setStatus(mCurrentStatus);
        }


        //setup data to each cell
        if (is52Survey) {
            setup52Data();
        } else {
            setup73Data();
        }

        //setup display layout
        Log.d("Saiful_Debug", "SurveyDetailActivity creating DisplayLayoutUtil");
        displayLayoutUtil = new DisplayLayoutUtil(this, mDisplayLayoutLL);

        displayDefaultLayout();

    }

    /**
     * The question list must be set on the helper before returnDisplayLayout renders it.
     */
    private void displayDefaultLayout() {
        Log.d("Saiful_Debug", "SurveyDetailActivity displayDefaultLayout");
        displayLayoutUtil.setQuestionList(mQuestionList);
        displayLayoutUtil.returnDisplayLayout();
        Log.d("Saiful_Debug", "SurveyDetailActivity displayDefaultLayout complete");
    }

    private void setup52Data() {
        Log.d("Saiful_Debug", "SurveyDetailActivity setup52Data");
        //farmer bar
        setupFarmerDetails(farmerDetailsPanel, farmerDetailsTextView, mFarmer);

        //toolbar
        String toolbarTitle = getString(R.string.survey_type_5_2);
        // The toolbar back icon is debounced and then runs the same exit logic as the system back
        // button.
        View.OnClickListener onLeftClickListener = v -> {
            if (SystemClock.elapsedRealtime() - lastClickTime < 2000) {
                return;
            }
            lastClickTime = SystemClock.elapsedRealtime();
            onBackPressed();
        };
        // Submitted or uploaded surveys get no toolbar save action; editable ones hide the
        // keyboard and save a draft with the start date.
        setupSaveToolbar(toolbarTitle, R.mipmap.img_icon_leftchev, onLeftClickListener, mCurrentStatus == STATUS_SUBMITTED || mCurrentStatus == STATUS_UPLOADED ? null : (v -> {
            hideKeyboard(true);
            saveDraftSurvey(mQuestionList, mStartDate);
        }));

        //set locking condition
        if (SingletonUtil.getInstance().getStatus() == STATUS_SUBMITTED) {
            materialRippleLayout.setVisibility(View.GONE);
        } else {
            // The rejection reason is shown only for a rejected survey whose reason is non-empty.
            if (mCurrentStatus == STATUS_REJECTED && fieldSurvey != null && fieldSurvey.getRejectedReason() != null && fieldSurvey.getRejectedReason().length() > 0) {
                rejectedReasonTV.setVisibility(View.VISIBLE);
                rejectedReasonTV.setText(fieldSurvey.getRejectedReason());
            }
            // Uploaded surveys get the resubmit label; every other status gets submit.
            if (mCurrentStatus != STATUS_UPLOADED)
                saveButton.setText(getString(R.string.button_submit_survey));
            else
                saveButton.setText(getString(R.string.button_resubmit_survey));

            //button event listener
            enableButton(saveButton, v -> {
                // Submit order: debounce, analytics event, network check, then completeness check.
                // A draft is saved as uploaded before the confirmation dialog appears, and only
                // after confirmation is the singleton's farmer checked against the server.
                if (SystemClock.elapsedRealtime() - lastClickTime < 2000) {
                    return;
                }
                trackAnalyticsEvent(getString(R.string.analytic_category_start_52_survey), getString(R.string.analytic_action_submit_survey));
                lastClickTime = SystemClock.elapsedRealtime();
                if (AppUtil.isNetworkConnected(this)) {
                    if (checkCompleted(mQuestionList)) {
                        if (mCurrentStatus == STATUS_DRAFT) {
                            saveUploadedSurvey(mQuestionList, mStartDate);
                        }
                        //after confirmation, check the farmer registration status
                        showConfirmSubmitDialog(this, () -> {
                            checkFarmerExistencePostRequest(this, SingletonUtil.getInstance().getFarmer(), mQuestionList, mStartDate);
                        });

                    } else {
                        Toast.makeText(this, getString(R.string.toast_incomplete_survey), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Without a network connection, a dialog whose only action dismisses it is
                    // shown and nothing is saved.
                    promptDialog(getString(R.string.dialog_title_no_internet), getString(R.string.dialog_desc_no_internet),
                            null, null, v1 -> dismissDialog(), null);
                }

            }, materialRippleLayout);
        }
    }

    private void setup73Data() {
        Log.d("Saiful_Debug", "SurveyDetailActivity setup73Data");
        //farmer bar
        hideFarmerDetailsBar(farmerDetailsPanel);
        //toolbar
        String toolbarTitle = getString(R.string.toolbar_title_expansion_details, mStep + 1, 4);
        View.OnClickListener onLeftClickListener = v -> {
            if (SystemClock.elapsedRealtime() - lastClickTime < 2000) {
                return;
            }
            lastClickTime = SystemClock.elapsedRealtime();
            onBackPressed();
        };
        // The 7.3 toolbar has no save action; edits leave the screen only through back navigation.
        setupSaveToolbar(toolbarTitle, R.mipmap.img_icon_leftchev, onLeftClickListener, null);

        //set locking condition
        if (SingletonUtil.getInstance().getStatus() == STATUS_SUBMITTED) {
            materialRippleLayout.setVisibility(View.GONE);
        } else {
            //button event listener
            saveButton.setText(getString(R.string.button_save));
            enableButton(saveButton, v -> {
                if (SystemClock.elapsedRealtime() - lastClickTime < 2000) {
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();
                onBackPressed();
            }, materialRippleLayout);
        }
    }

}
