/*
 * Shared base for the survey screens: it decides whether a list of answered questions is complete,
 * keeps drafts and uploaded surveys in the cached User through CacheManagerUtil, and runs the
 * submission chain to the server. That chain runs from checkFarmerExistencePostRequest, or
 * createFarmerPostRequest when the server reports the farmer missing; either stores the returned
 * farmer id, then starts uploadImages52ToAmazon or uploadImages73ToAmazon by survey identifier.
 * The upload methods send image files to S3 and write the resulting URLs into the answers. When
 * the counters show the batch done, they convert the questions into a Survey and call
 * surveySubmitPostRequest or surveyEditPostRequest. State is shared through the SingletonUtil
 * instance (farmer, field survey, status, survey identifier, final HCV probability) and through
 * the three upload counter fields, which each upload method resets when given a list.
 */
package com.braravia.rspohcv.views.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braravia.rspohcv.R;
import com.braravia.rspohcv.helpers.util.AmazonUtil;
import com.braravia.rspohcv.helpers.util.AppUtil;
import com.braravia.rspohcv.helpers.util.CacheManagerUtil;
import com.braravia.rspohcv.helpers.util.DateTimeUtil;
import com.braravia.rspohcv.helpers.util.SentryUtils;
import com.braravia.rspohcv.helpers.util.SingletonUtil;
import com.braravia.rspohcv.helpers.util.StringUtil;
import com.braravia.rspohcv.viewmodels.model.DropdownAnswer;
import com.braravia.rspohcv.viewmodels.model.ExpansionPlotStep;
import com.braravia.rspohcv.viewmodels.model.ExpansionSlot;
import com.braravia.rspohcv.viewmodels.model.Farmer;
import com.braravia.rspohcv.viewmodels.model.FieldSurvey;
import com.braravia.rspohcv.viewmodels.model.Question;
import com.braravia.rspohcv.viewmodels.model.QuestionAnswer;
import com.braravia.rspohcv.viewmodels.model.ResponseMessage;
import com.braravia.rspohcv.viewmodels.model.Survey;
import com.braravia.rspohcv.viewmodels.model.SurveyAnswer;
import com.braravia.rspohcv.viewmodels.model.SurveyImage;
import com.braravia.rspohcv.viewmodels.model.SurveyInfo;
import com.braravia.rspohcv.viewmodels.model.SurveyLocation;
import com.braravia.rspohcv.viewmodels.model.User;
import com.braravia.rspohcv.viewmodels.service.OkHttpListener;
import com.braravia.rspohcv.views.adapter.NewExpansionPlotStepListViewAdapter;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class BaseDisplayActivity extends BaseActivity {

    /**
     * Values compared against SingletonUtil's status. STATUS_DRAFT makes the save methods replace
     * an existing entry instead of prepending one, and makes the submit and edit responses take
     * the draft out of the cache. STATUS_REJECTED makes the save methods reuse the stored field
     * survey id. The other three are not read in this class.
     */
    public static final int STATUS_NEW = 0;
    public static final int STATUS_DRAFT = 1;
    public static final int STATUS_REJECTED = 2;
    public static final int STATUS_SUBMITTED = 3;
    public static final int STATUS_UPLOADED = 4;

    /**
     * Compared against SingletonUtil's survey identifier to choose the analytics category, the
     * upload and conversion flow, and, in surveyInfoGetRequest, which activity receives the
     * questions. In the save and upload branches anything other than SURVEY_IDENTIFIER_ID_52 takes
     * the 73 path.
     */
    public static final int SURVEY_IDENTIFIER_ID_52 = 1;
    public static final int SURVEY_IDENTIFIER_ID_73 = 2;

    /**
     * These count uploads started and uploads finished in the current image batch. Submission
     * waits for them to be equal, and for the loop to have started every upload of the batch:
     * an upload that has already finished reports it as soon as its listener is attached.
     */
    private int totalUpload = 0;
    /**
     * Raised by both a COMPLETED state and onError in every listener, so a failed upload still
     * lets the two counts meet.
     */
    private int finishUpload = 0;
    /**
     * Each upload method clears this before its loop and sets it after the loop, and no submission
     * is made while it is false.
     */
    private boolean allUploadsStarted = false;

    /**
     * Overrides the BaseActivity hook so that every screen built on this class returns true.
     */
    @Override
    protected boolean shouldApplyInsets() {
        return true;
    }

    /**
     * Shows the farmer bar and fills it with the formatted new_field_farmer_details string, which
     * receives the farmer's full name and then the register number, in that order.
     */
    protected void setupFarmerDetails(LinearLayout farmerLayout, TextView farmerText, Farmer farmer) {
        farmerLayout.setVisibility(View.VISIBLE);
        farmerText.setText(String.format(getString(R.string.new_field_farmer_details), farmer.getFullName(), farmer.getRegisterNo()));
    }

    /**
     * GONE removes the bar from layout entirely, so it takes no space, unlike INVISIBLE.
     */
    protected void hideFarmerDetailsBar(LinearLayout farmerLayout) {
        farmerLayout.setVisibility(View.GONE);
    }

    //region Helper functions

    public boolean checkCompleted(List<Question> questionWithAnswerList) {

        // Walks the questions in order and returns false at the first one that fails its rule.
        // Because this is an else-if chain, only the first matching branch applies to each
        // question, so the skip branches and the isCompleted branch take priority over every
        // type-specific check. An empty list returns true.
        for (final Question question : questionWithAnswerList) {
            // Questions defined as survey_location with id 37 or 12, and those defined as size
            // with id 38 or 13, never block completion, whatever their answers hold.
            if (question.getDefinition() != null && question.getDefinition().equals("survey_location") && (question.getId() == 37 || question.getId() == 12)) {
                continue;
            } else if (question.getDefinition() != null && question.getDefinition().equals("size") && (question.getId() == 38 || question.getId() == 13)) {
                continue;
            } else if (question.isCompleted()) {
                continue;
            } else if (question.getType() == 4) {
                if (checkImageCaptureCompleted(question)) {
                    continue;
                } else {
                    // An uncaptured image is only accepted when every open map question is answered
                    for (Question questionTemp : questionWithAnswerList) {
                        if (questionTemp.getType() == 7 && !questionTemp.isCompleted()) {
                            if (!checkNormalCompleted(questionTemp)) {
                                return false;
                            }
                        }
                    }
                }
            } else if (question.getType() == 1 && question.getIdentifier() != null && question.getIdentifier().equalsIgnoreCase("hcv_1_3_probability_9")) {
                SingletonUtil.getInstance().setHiddenArea(false);
                if (checkNormalCompleted(question)) {
                    continue;
                } else {
                    return false;
                }
            } else if (question.getType() == 2 && question.getDropdownAnswerList() != null && question.getDropdownAnswerList().size() > 0 && !StringUtil.isNullOrEmpty(question.getDropdownAnswerList().get(0).getAnswer()) &&
                    (question.getDropdownAnswerList().get(0).getAnswer().equalsIgnoreCase("ADD PEAT AREA") || question.getDropdownAnswerList().get(0).getAnswer().equalsIgnoreCase("ADD FOREST AREA"))
            ) {
                // Dropdown questions whose first option reads ADD PEAT AREA or ADD FOREST AREA,
                // ignoring case, need at least one answer, each with non-empty text; unlike
                // checkNormalCompleted, an empty answer list fails.
                if (checkForestPeatCompleted(question)) {
                    continue;
                } else {
                    return false;
                }
            } else if (question.getType() == 1 && question.getDefinition() != null && (question.getDefinition().equalsIgnoreCase("year_of_first_planting") || question.getDefinition().equalsIgnoreCase("age_of_palm_trees"))) {
                // Completed questions were already accepted by the isCompleted branch above, so
                // this branch is reached only with the flag false, and year_of_first_planting or
                // age_of_palm_trees questions fail here unless they were flagged.
                if (question.isCompleted()) {
                    continue;
                } else {
                    return false;
                }
            } else if (question.getType() == 7) {
                // The flag is false here for the same reason, so a type 7 question passes only
                // through checkNormalCompleted.
                if (!question.isCompleted() && !checkNormalCompleted(question)) {
                    return false;
                }
            } else if (!checkNormalCompleted(question)) {
                // Every remaining question needs a non-null answer list in which all answers hold
                // non-empty text.
                return false;
            }
        }

        return true;
    }

    /**
     * Returns false for a null answer list and true for an empty one; otherwise each answer must
     * have non-null, non-empty text. For example, answers "Yes" and "" give false, while "Yes" and
     * " " give true, because a single space still has length 1.
     */
    private boolean checkNormalCompleted(Question question) {
        if (question.getAnswerList() == null) {
            return false;
        }
        for (SurveyAnswer surveyAnswer : question.getAnswerList()) {
            if (surveyAnswer.getAnswer() != null && (surveyAnswer.getAnswer() == null || surveyAnswer.getAnswer().length() != 0)) {
                continue;
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * Accepts any non-null answer list, including an empty one; the answers themselves are not
     * inspected.
     */
    private boolean checkImageCaptureCompleted(Question question) {
        return question.getAnswerList() != null;
    }

    /**
     * Fails on a null or empty list, on any null answer entry and on any answer whose text is null
     * or empty; a non-empty list of answers that all have text passes.
     */
    private boolean checkForestPeatCompleted(Question question) {
        if (question.getAnswerList() != null && question.getAnswerList().size() > 0) {
            for (SurveyAnswer surveyAnswer : question.getAnswerList()) {
                if (surveyAnswer == null) {
                    return false;
                } else {
                    if (surveyAnswer != null && (surveyAnswer.getAnswer() == null || surveyAnswer.getAnswer().length() == 0)) {
                        return false;
                    }
                }
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * Writes the trimmed final HCV probability from SingletonUtil into the first
     * hcv_1_3_probability_9 question found, searching steps in order and stopping at the first
     * step that has one. It then derives that step's forest and peat answers from the value and
     * recomputes only that step's completed flag. The SingletonUtil value must be non-null when
     * the question exists, because it is trimmed before use; it is cleared at the end in every
     * case.
     */
    public void updateFinalHcvProb(NewExpansionPlotStepListViewAdapter stepListViewAdapter) {
        List<ExpansionPlotStep> expansionPlotStepList = stepListViewAdapter.getExpansionPlotStepList();
        boolean isPositionObtained = false;
        int positionUpdated = 0;
        for (int i = 0; i < expansionPlotStepList.size(); i++) {
            List<Question> survey73QuestionList = expansionPlotStepList.get(i).getSurvey73QuestionList();
            for (Question question : survey73QuestionList) {
                if (question.getIdentifier() != null && question.getIdentifier().equalsIgnoreCase("hcv_1_3_probability_9")) {
                    positionUpdated = i;
                    isPositionObtained = true;
                    List<SurveyAnswer> answerList = new ArrayList<>();
                    // The answer list is replaced rather than appended to, so the question ends up
                    // with exactly one answer.
                    SurveyAnswer surveyAnswer = new SurveyAnswer(SingletonUtil.getInstance().getFinalHcvProb().trim());
                    answerList.add(surveyAnswer);
                    question.setAnswerList(answerList);
                    break;
                }
            }
            // The inner break only leaves the question loop; this one stops the step loop so later
            // steps are not searched.
            if (isPositionObtained) {
                break;
            }
        }

        if (isPositionObtained) {
            for (Question question : stepListViewAdapter.getExpansionPlotStepList().get(positionUpdated).getSurvey73QuestionList()) {
                if (!StringUtil.isNullOrEmpty(question.getDefinition()) && (question.getDefinition().equalsIgnoreCase("forest_location") || question.getDefinition().equalsIgnoreCase("peat_location"))) {
                    // A Low probability pre-answers the location questions with No and the
                    // coverage questions with Yes. Any other value sets their answer lists to
                    // null, which checkNormalCompleted treats as unanswered until the user fills
                    // them in.
                    if (SingletonUtil.getInstance().getFinalHcvProb().trim().equalsIgnoreCase("Low")) {
                        question.setAnswerList(new ArrayList<SurveyAnswer>());
                        question.getAnswerList().add(new SurveyAnswer("No"));
                    } else {
                        question.setAnswerList(null);
                    }
                } else if (!StringUtil.isNullOrEmpty(question.getDefinition()) && (question.getDefinition().equalsIgnoreCase("forest_location_coverage") || question.getDefinition().equalsIgnoreCase("peat_location_coverage"))) {
                    if (SingletonUtil.getInstance().getFinalHcvProb().trim().equalsIgnoreCase("Low")) {
                        question.setAnswerList(new ArrayList<SurveyAnswer>());
                        question.getAnswerList().add(new SurveyAnswer("Yes"));
                    } else {
                        question.setAnswerList(null);
                    }
                }
            }

            // Completion is recomputed after the answers change, and the adapter is refreshed so
            // the step list shows the new state.
            stepListViewAdapter.getExpansionPlotStepList().get(positionUpdated).setCompleted(checkCompleted(expansionPlotStepList.get(positionUpdated).getSurvey73QuestionList()));
            stepListViewAdapter.notifyDataSetChanged();
        }
        // Set 'finalHcvProb' value back to null
        SingletonUtil.getInstance().setFinalHcvProb(null);
    }

    /**
     * Stores the given answers as a FieldSurvey in the selected farmer's uploaded list inside the
     * cached User, without finishing the activity. It applies the same title, id and draft id
     * rules as saveDraftSurvey, but works on getFieldSurveyUploadedList.
     */
    public void saveUploadedSurvey(final List<Question> questionWithAnswerList, final String startDate) {

        boolean canSubmit = checkCompleted(questionWithAnswerList);

        int status = SingletonUtil.getInstance().getStatus();

        int surveyIdentifierId = SingletonUtil.getInstance().getSurveyIdentifierId();

        Farmer selectedFarmer = SingletonUtil.getInstance().getFarmer();
        FieldSurvey fieldSurvey = SingletonUtil.getInstance().getFieldSurvey();

        CacheManagerUtil.getInstance();
        // The User is loaded from the cache on each call, and changes only persist through the
        // saveUserData call after the list updates.
        User user = CacheManagerUtil.getUserData(this);

        // The farmer is found by comparing register numbers, ignoring case; if no cached farmer
        // matches, nothing is saved. The loop breaks after the first match because the farmer list
        // is modified inside it.
        for (int counter = 0; counter < user.getFarmerList().size(); counter++) {
            if (selectedFarmer.getRegisterNo() != null && user.getFarmerList().get(counter).getRegisterNo().equalsIgnoreCase(selectedFarmer.getRegisterNo())) {
                // remove selected farmer and replace with new farmer

                Farmer farmer = user.getFarmerList().get(counter);

                FieldSurvey newFieldSurvey = new FieldSurvey();
                newFieldSurvey.setStartDate(startDate);
                newFieldSurvey.setSurveyInfo(new SurveyInfo());
                newFieldSurvey.getSurveyInfo().setQuestionAndAnswerList(questionWithAnswerList);
                // The title is the first question's first answer when that answer has non-blank
                // text after trimming; otherwise it is Untitled. For example, an answer of "  "
                // gives Untitled, while " Plot A " is kept untrimmed as the title.
                if (questionWithAnswerList.get(0).getAnswerList() != null && questionWithAnswerList.get(0).getAnswerList().size() > 0 && questionWithAnswerList.get(0).getAnswerList().get(0).getAnswer() != null && questionWithAnswerList.get(0).getAnswerList().get(0).getAnswer().trim().length() > 0) {
                    newFieldSurvey.setTitle(questionWithAnswerList.get(0).getAnswerList().get(0).getAnswer());
                } else {
                    newFieldSurvey.setTitle("Untitled");
                }
                newFieldSurvey.setSurveyIdentifierId(surveyIdentifierId);
                // Created and updated times are both set to the current time on every save, so an
                // existing entry that is replaced gets a new created time as well.
                newFieldSurvey.setSurveyCreatedAt(DateTimeUtil.getCurrentDateTime());
                newFieldSurvey.setUpdatedAt(DateTimeUtil.getCurrentDateTime());
                newFieldSurvey.setReportStatus("Last Edited");

                // A rejected survey, or one whose stored field survey already has a server id,
                // keeps that id and gets no draft id. Any other survey is identified by a draft
                // id, reused from the stored field survey when it has one and generated otherwise.
                if (SingletonUtil.getInstance().getStatus() == STATUS_REJECTED || (fieldSurvey != null && fieldSurvey.getId() != 0)) {
                    newFieldSurvey.setId(SingletonUtil.getInstance().getFieldSurvey().getId());
                } else {
                    if (fieldSurvey == null || (fieldSurvey != null && fieldSurvey.getSurveyDraftId() == null)) {
                        String surveyDraftId = generateSurveyDraftId(selectedFarmer, newFieldSurvey.getTitle());
                        newFieldSurvey.setSurveyDraftId(surveyDraftId);
                    } else {
                        newFieldSurvey.setSurveyDraftId(fieldSurvey.getSurveyDraftId());
                    }
                }
                newFieldSurvey.setCanSubmit(canSubmit);

                // Both lists are created when missing so the code below can add to them without
                // null checks.
                if (farmer.getFieldSurveyList() == null) {
                    farmer.setFieldSurveyList(new ArrayList<FieldSurvey>());
                }
                if (farmer.getFieldSurveyUploadedList() == null) {
                    farmer.setFieldSurveyUploadedList(new ArrayList<FieldSurvey>());
                }

                // For a draft, the entry with the same draft id, ignoring case, is replaced and
                // moved to the front; when the new entry has no draft id, the entry with the same
                // non-zero server id is replaced instead. The loop breaks right after the removal,
                // so the for-each iterator never advances over the modified list. If nothing
                // matches, nothing is added. Every other status prepends a new entry.
                if (status == BaseDisplayActivity.STATUS_DRAFT) {
                    boolean isFound = false;
                    for (FieldSurvey fieldSurveyTemp : farmer.getFieldSurveyUploadedList()) {
                        if (newFieldSurvey.getSurveyDraftId() == null) {
                            if (fieldSurveyTemp.getSurveyDraftId() == null && fieldSurveyTemp.getId() != 0 && fieldSurveyTemp.getId() == newFieldSurvey.getId()) {
                                farmer.getFieldSurveyUploadedList().remove(fieldSurveyTemp);
                                farmer.getFieldSurveyUploadedList().add(0, newFieldSurvey);
                                isFound = true;
                            }
                        } else {
                            if (newFieldSurvey.getSurveyDraftId() != null && fieldSurveyTemp.getSurveyDraftId() != null && fieldSurveyTemp.getSurveyDraftId().equalsIgnoreCase(newFieldSurvey.getSurveyDraftId())) {
                                farmer.getFieldSurveyUploadedList().remove(fieldSurveyTemp);
                                farmer.getFieldSurveyUploadedList().add(0, newFieldSurvey);
                                isFound = true;
                            }
                        }

                        if (isFound) {
                            break;
                        }
                    }
                } else {
                    farmer.getFieldSurveyUploadedList().add(0, newFieldSurvey);
                }

                // The farmer is moved to the front of the farmer list and the whole User is
                // written back to the cache.
                user.getFarmerList().remove(counter);
                user.getFarmerList().add(0, farmer);
                CacheManagerUtil.saveUserData(this, user);
                break;
            }
        }
    }

    /**
     * Saves the answers as a draft in the cached User and raises the farmer's draft counter for a
     * survey that is new. It then finishes the activity with the back animation; the finish only
     * happens when a cached farmer matches the selected one.
     */
    public void saveDraftSurvey(final List<Question> questionWithAnswerList, final String startDate) {

        if (SingletonUtil.getInstance().getSurveyIdentifierId() == SURVEY_IDENTIFIER_ID_52) {
            trackAnalyticsEvent(getString(R.string.analytic_category_start_52_survey), getString(R.string.analytic_action_save_draft));
        } else {
            trackAnalyticsEvent(getString(R.string.analytic_category_start_73_survey), getString(R.string.analytic_action_save_draft));
        }

        // Set true only on the draft-id path below and cleared again when an existing draft is
        // replaced, so the counter rises only for a draft not already stored.
        boolean isNewSurvey = false;

        boolean canSubmit = checkCompleted(questionWithAnswerList);

        int status = SingletonUtil.getInstance().getStatus();

        int surveyIdentifierId = SingletonUtil.getInstance().getSurveyIdentifierId();

        Farmer selectedFarmer = SingletonUtil.getInstance().getFarmer();
        FieldSurvey fieldSurvey = SingletonUtil.getInstance().getFieldSurvey();

        CacheManagerUtil.getInstance();
        User user = CacheManagerUtil.getUserData(this);

        for (int counter = 0; counter < user.getFarmerList().size(); counter++) {
            // Unlike the other save methods, this condition also checks for a null selected
            // farmer, in which case the loop saves nothing and the activity stays open.
            if (selectedFarmer != null && selectedFarmer.getRegisterNo() != null && user.getFarmerList().get(counter).getRegisterNo().equalsIgnoreCase(selectedFarmer.getRegisterNo())) {
                // remove selected farmer and replace with new farmer

                Farmer farmer = user.getFarmerList().get(counter);

                FieldSurvey newFieldSurvey = new FieldSurvey();
                newFieldSurvey.setStartDate(startDate);
                newFieldSurvey.setSurveyInfo(new SurveyInfo());
                newFieldSurvey.getSurveyInfo().setQuestionAndAnswerList(questionWithAnswerList);
                // The isEmpty check lets an empty question list fall through to the Untitled title
                // instead of reading index 0.
                if (!questionWithAnswerList.isEmpty() && questionWithAnswerList.get(0).getAnswerList() != null && questionWithAnswerList.get(0).getAnswerList().size() > 0 && questionWithAnswerList.get(0).getAnswerList().get(0).getAnswer() != null && questionWithAnswerList.get(0).getAnswerList().get(0).getAnswer().trim().length() > 0) {
                    newFieldSurvey.setTitle(questionWithAnswerList.get(0).getAnswerList().get(0).getAnswer());
                } else {
                    newFieldSurvey.setTitle("Untitled");
                }
                newFieldSurvey.setSurveyIdentifierId(surveyIdentifierId);
                newFieldSurvey.setSurveyCreatedAt(DateTimeUtil.getCurrentDateTime());
                newFieldSurvey.setUpdatedAt(DateTimeUtil.getCurrentDateTime());
                newFieldSurvey.setReportStatus("Last Edited");

                // Same id rule as saveUploadedSurvey; only the draft-id path marks the survey as
                // new.
                if (SingletonUtil.getInstance().getStatus() == STATUS_REJECTED || (fieldSurvey != null && fieldSurvey.getId() != 0)) {
                    newFieldSurvey.setId(SingletonUtil.getInstance().getFieldSurvey().getId());
                } else {
                    if (fieldSurvey == null || (fieldSurvey != null && fieldSurvey.getSurveyDraftId() == null)) {
                        String surveyDraftId = generateSurveyDraftId(selectedFarmer, newFieldSurvey.getTitle());
                        newFieldSurvey.setSurveyDraftId(surveyDraftId);
                    } else {
                        newFieldSurvey.setSurveyDraftId(fieldSurvey.getSurveyDraftId());
                    }
                    isNewSurvey = true;
                }
                newFieldSurvey.setCanSubmit(canSubmit);

                if (farmer.getFieldSurveyList() == null) {
                    farmer.setFieldSurveyList(new ArrayList<FieldSurvey>());
                }
                if (farmer.getFieldSurveyUploadedList() == null) {
                    farmer.setFieldSurveyUploadedList(new ArrayList<FieldSurvey>());
                }

                // For a draft, each stored draft is visited in order. First, any uploaded entry
                // sharing that draft's non-zero server id is removed from the uploaded list, so
                // the same survey is not kept in both lists.
                if (status == BaseDisplayActivity.STATUS_DRAFT) {
                    boolean isFound = false;
                    for (FieldSurvey fieldSurveyTemp : farmer.getFieldSurveyList()) {

                        // The index runs backwards so that a removal does not shift entries that
                        // are still to be checked.
                        for (int localCounter = farmer.getFieldSurveyUploadedList().size() - 1; localCounter >= 0; localCounter--) {
                            if (fieldSurveyTemp.getId() != 0 && farmer.getFieldSurveyUploadedList().get(localCounter).getId() == fieldSurveyTemp.getId()) {
                                farmer.getFieldSurveyUploadedList().remove(localCounter);
                            }
                        }

                        // Matching is by draft id when the new entry has one, otherwise by equal
                        // non-zero server id; the match is removed and the new entry inserted at
                        // the front.
                        if (newFieldSurvey.getSurveyDraftId() == null) {
                            if (fieldSurveyTemp.getSurveyDraftId() == null && fieldSurveyTemp.getId() != 0 && fieldSurveyTemp.getId() == newFieldSurvey.getId()) {
                                farmer.getFieldSurveyList().remove(fieldSurveyTemp);
                                farmer.getFieldSurveyList().add(0, newFieldSurvey);
                                isFound = true;
                            }
                        } else {
                            if (newFieldSurvey.getSurveyDraftId() != null && fieldSurveyTemp.getSurveyDraftId() != null && fieldSurveyTemp.getSurveyDraftId().equalsIgnoreCase(newFieldSurvey.getSurveyDraftId())) {
                                farmer.getFieldSurveyList().remove(fieldSurveyTemp);
                                farmer.getFieldSurveyList().add(0, newFieldSurvey);
                                isFound = true;
                            }
                        }

                        // Breaking right after the removal keeps the for-each iterator over the
                        // draft list from advancing past the change; a replaced draft is not new,
                        // so the counter stays as it is.
                        if (isFound) {
                            isNewSurvey = false;
                            break;
                        }
                    }
                } else {
                    // For any status other than draft, the entry is simply prepended.
                    farmer.getFieldSurveyList().add(0, newFieldSurvey);
                }

                if (isNewSurvey) {
                    farmer.setAmountOfDraftSurvey(farmer.getAmountOfDraftSurvey() + 1);
                }

                user.getFarmerList().remove(counter);
                user.getFarmerList().add(0, farmer);
                CacheManagerUtil.saveUserData(this, user);
                // The activity finishes only after the cache write, and only when a farmer
                // matched.
                finish();
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                break;
            }
        }
    }

    /**
     * Records a submitted survey in the farmer's uploaded list with the Uploaded report status.
     * surveySubmitPostRequest calls it after the server accepts a new survey, so the questions it
     * stores carry the URLs the upload step wrote into them. It logs the same save_draft analytics
     * action as saveDraftSurvey.
     */
    public void saveSurveyHistory(final List<Question> questionWithAnswerList, final String startDate) {

        if (SingletonUtil.getInstance().getSurveyIdentifierId() == SURVEY_IDENTIFIER_ID_52) {
            trackAnalyticsEvent(getString(R.string.analytic_category_start_52_survey), getString(R.string.analytic_action_save_draft));
        } else {
            trackAnalyticsEvent(getString(R.string.analytic_category_start_73_survey), getString(R.string.analytic_action_save_draft));
        }

        boolean canSubmit = checkCompleted(questionWithAnswerList);

        int surveyIdentifierId = SingletonUtil.getInstance().getSurveyIdentifierId();

        Farmer selectedFarmer = SingletonUtil.getInstance().getFarmer();

        CacheManagerUtil.getInstance();
        User user = CacheManagerUtil.getUserData(this);

        for (int counter = 0; counter < user.getFarmerList().size(); counter++) {
            if (selectedFarmer.getRegisterNo() != null && user.getFarmerList().get(counter).getRegisterNo().equalsIgnoreCase(selectedFarmer.getRegisterNo())) {
                // remove selected farmer and replace with new farmer

                Farmer farmer = user.getFarmerList().get(counter);

                // No server id or draft id is set on this entry; only title, dates, survey type,
                // status and completeness are filled in.
                FieldSurvey newFieldSurvey = new FieldSurvey();
                newFieldSurvey.setStartDate(startDate);
                newFieldSurvey.setSurveyInfo(new SurveyInfo());
                newFieldSurvey.getSurveyInfo().setQuestionAndAnswerList(questionWithAnswerList);
                if (questionWithAnswerList.get(0).getAnswerList() != null && questionWithAnswerList.get(0).getAnswerList().size() > 0 && questionWithAnswerList.get(0).getAnswerList().get(0).getAnswer() != null && questionWithAnswerList.get(0).getAnswerList().get(0).getAnswer().trim().length() > 0) {
                    newFieldSurvey.setTitle(questionWithAnswerList.get(0).getAnswerList().get(0).getAnswer());
                } else {
                    newFieldSurvey.setTitle("Untitled");
                }
                newFieldSurvey.setSurveyIdentifierId(surveyIdentifierId);
                newFieldSurvey.setSurveyCreatedAt(DateTimeUtil.getCurrentDateTime());
                newFieldSurvey.setUpdatedAt(DateTimeUtil.getCurrentDateTime());
                newFieldSurvey.setReportStatus("Uploaded");
                newFieldSurvey.setCanSubmit(canSubmit);

                if (farmer.getFieldSurveyList() == null) {
                    farmer.setFieldSurveyList(new ArrayList<FieldSurvey>());
                }
                if (farmer.getFieldSurveyUploadedList() == null) {
                    farmer.setFieldSurveyUploadedList(new ArrayList<FieldSurvey>());
                }

                // Unlike the other save methods, the entry is appended at the end of the uploaded
                // list rather than inserted at the front.
                farmer.getFieldSurveyUploadedList().add(newFieldSurvey);

                user.getFarmerList().remove(counter);
                user.getFarmerList().add(0, farmer);
                CacheManagerUtil.saveUserData(this, user);
                break;
            }
        }
    }


    /**
     * Joins register number, title and current epoch time with underscores, for example
     * F01_Untitled_ followed by the epoch value; the time part keeps two drafts for the same
     * farmer and title apart unless they share an epoch value.
     */
    private String generateSurveyDraftId(Farmer selectedFarmer, String title) {
        return selectedFarmer.getRegisterNo() + "_" + title + "_" + DateTimeUtil.getCurrentEpochTime();
    }

    /**
     * Asks before leaving. On yes, a non-null question list is saved as a draft, while a null list
     * only logs an exit-without-save event for the current survey type; in both cases the activity
     * then finishes with the back animation. On no, the dialog is just dismissed.
     */
    public void showConfirmExitDialog(final List<Question> questionWithAnswerList, final String startDate) {
        promptButtonsDialog(getString(R.string.dialog_title_exit_survey), getString(R.string.dialog_desc_exit_survey), getString(R.string.yes), getString(R.string.no), v -> {
            if (questionWithAnswerList != null) {
                saveDraftSurvey(questionWithAnswerList, startDate);
            } else if (SingletonUtil.getInstance().getSurveyIdentifierId() == BaseDisplayActivity.SURVEY_IDENTIFIER_ID_52) {
                trackAnalyticsEvent(getString(R.string.analytic_category_start_52_survey), getString(R.string.analytic_action_exit_without_save));
            } else {
                trackAnalyticsEvent(getString(R.string.analytic_category_start_73_survey), getString(R.string.analytic_action_exit_without_save));
            }
            finish();
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
        }, v -> dismissDialog());
    }
    //endregion

    //region Server handler

    public void surveyInfoGetRequest(Context context, int surveyIdentifierId, FieldSurvey fieldSurvey, LinearLayout dataLoadingPanel) {
        // Fetches a stored survey's details and hands its questions to the calling activity. The
        // loading panel is shown first and hidden on every outcome.
        dataLoadingPanel.setVisibility(View.VISIBLE);

        // The call is enqueued, so both callbacks run on an OkHttp background thread, and every
        // view change is posted with runOnUiThread.
        OkHttpListener.getInstance().newCall(OkHttpListener.getFieldSurveyDetails(context, fieldSurvey)).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> dataLoadingPanel.setVisibility(View.GONE));

                Log.i("### Failure", "Survey Info Failed - " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A refreshed token may arrive in the Authorization header of any response,
                // successful or not, and is handled before the status is examined.
                String authorizationToken = response.headers().get("Authorization");

                if (authorizationToken != null) {
                    handleRefreshToken(authorizationToken);
                }

                if (response.isSuccessful()) {
                    // The body is read and parsed on the background thread; only the parsed object
                    // is passed to the UI thread.
                    SurveyInfo surveyInfo = new Gson().fromJson(response.body().string(), SurveyInfo.class);

                    runOnUiThread(() -> {
                        // The activity may start finishing while the request runs; in that case
                        // its views are left alone.
                        if (isFinishing()) {
                            return;
                        }
                        if (surveyInfo != null) {
                            // For a 73 survey shown in Survey73Activity, the first expansion
                            // question with a non-null title gets the id of the first expansion
                            // slot; convertData73ToSubmissionInfo reads an expansion id from the
                            // first question of its list. The context decides which activity
                            // receives the data, and a mismatched pair only hides the panel.
                            if (surveyIdentifierId == SURVEY_IDENTIFIER_ID_73 && context instanceof Survey73Activity) {
                                for (Question question : surveyInfo.getQuestionAndAnswerList().get(0).getExpansionQuestionAnswerList()) {
                                    if (question.getTitle() != null) {
                                        question.setExpansionId(surveyInfo.getSurvey().getExpansionSlotList().get(0).getId());
                                        break;
                                    }
                                }
                                ((Survey73Activity) context).setupQuestionList(surveyInfo.getQuestionAndAnswerList().get(0).getExpansionQuestionAnswerList());
                            } else if (surveyIdentifierId == SURVEY_IDENTIFIER_ID_52 && context instanceof SurveyDetailActivity) {
                                ((SurveyDetailActivity) context).setupData(surveyInfo.getQuestionAndAnswerList());
                            }
                        }
                        dataLoadingPanel.setVisibility(View.GONE);
                    });
                    Log.i("### Success", "Survey Info Success");
                } else {
                    // A 500 response has its body closed unread and shows a generic server error
                    // dialog. Other failures are parsed into a ResponseMessage on this thread and
                    // passed to handleFailedRequest on the UI thread.
                    if (response.code() == 500) {
                        response.close();
                        runOnUiThread(() -> {
                            if (isFinishing()) {
                                return;
                            }
                            dataLoadingPanel.setVisibility(View.GONE);
                            promptDialog(getString(R.string.dialog_title_internal_server_error), getString(R.string.dialog_desc_internal_server_error), null, null, v -> {
                                dismissDialog();
                            }, null);
                        });
                    } else {
                        ResponseMessage responseMessage = AppUtil.parseResponseMessage(response);
                        runOnUiThread(() -> {
                            if (isFinishing()) {
                                return;
                            }
                            dataLoadingPanel.setVisibility(View.GONE);
                            handleFailedRequest(responseMessage);
                        });
                    }
                }
            }
        });
    }
    //endregion

    public void writeToFile(String data, Context context) {
        // Writes the text to log.text at the root of the app's external files directory, replacing
        // earlier content because the stream is opened without append. An IOException is only
        // printed. convertData73ToSubmissionInfo uses it to keep the last request JSON.
        try {
            String path = context.getExternalFilesDir("/") + "/log.text";
            File file = new File(path);
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(data.getBytes());
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public void showConfirmSubmitDialog(Context context, Runnable yesRunnable) {
        // The confirmation dialog shows the group manager's name and company from the cached user
        // data, so that data must contain a group manager. Confirming dismisses the dialog, then
        // posts the runnable to the main looper, so it runs after the current click handling
        // returns.
        CacheManagerUtil.getInstance();
        promptDialog(getString(R.string.dialog_title_confirm_report), getString(R.string.dialog_desc_confirm_report), CacheManagerUtil.getUserData(context).getGroupManager().getName(), CacheManagerUtil.getUserData(context).getGroupManager().getCompany(), getString(R.string.cancel), v -> {
            dismissDialog();
            new Handler(Looper.getMainLooper()).post(yesRunnable); //This specifies main thread
        });
    }

    /**
     * First step of submission: asks the server whether the farmer exists. A found farmer, or one
     * created by createFarmerPostRequest, leads to the same steps: the returned id is stored in
     * the cached farmer list and in SingletonUtil, then the image upload for the current survey
     * type starts. The context must be a BaseActivity, since it is cast to one throughout.
     */
    public void checkFarmerExistencePostRequest(Context context, Farmer farmer, List<Question> questionAnswerList, String mStartDate) {
        ((BaseActivity) context).showNonCancelableProgressDialog();

        OkHttpListener.getInstance().newCall(OkHttpListener.getCheckFarmerExistence(context, farmer)).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                ((BaseActivity) context).dismissProgressDialog();

                Log.i("### Failure", "Check Farmer Existence Failed - " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String authorizationToken = response.headers().get("Authorization");

                if (authorizationToken != null) {
                    ((BaseActivity) context).handleRefreshToken(authorizationToken);
                }

                if (response.isSuccessful()) {
                    // The body is parsed on the background thread, and the cache update and upload
                    // start run on the UI thread.
                    Farmer responseFarmer = new Gson().fromJson(response.body().string(), Farmer.class);

                    ((BaseActivity) context).runOnUiThread(() -> {
                        // A body that parses to null leaves the cache untouched and starts no
                        // upload.
                        if (responseFarmer != null) {
                            CacheManagerUtil.getInstance();
                            User user = CacheManagerUtil.getUserData(context);
                            List<Farmer> farmerList = user.getFarmerList();

                            for (Farmer mFarmer : farmerList) {
                                if (mFarmer.getRegisterNo().equalsIgnoreCase(SingletonUtil.getInstance().getFarmer().getRegisterNo())) {
                                    // The cached farmer is matched by the register number of
                                    // the SingletonUtil farmer.
                                    mFarmer.setId(responseFarmer.getId());
                                    break;
                                }
                            }

                            // The farmer list is edited in place and saved back, so the new id is
                            // kept in the cache.
                            user.setFarmerList(farmerList);
                            CacheManagerUtil.saveUserData(context, user);

                            // The submission reads the farmer id from SingletonUtil.
                            SingletonUtil.getInstance().getFarmer().setId(responseFarmer.getId());
                            // Any survey identifier other than 52 leads to the 73 upload.
                            if (SingletonUtil.getInstance().getSurveyIdentifierId() == SURVEY_IDENTIFIER_ID_52) {
                                uploadImages52ToAmazon(context, questionAnswerList, mStartDate);
                            } else {
                                uploadImages73ToAmazon(context, questionAnswerList, mStartDate);
                            }
                        }
                    });
                } else {
                    // A 500 closes the body and shows the generic error dialog; other failures are
                    // examined below.
                    if (response.code() == 500) {
                        response.close();
                        ((BaseActivity) context).runOnUiThread(() -> {
                            ((BaseActivity) context).dismissProgressDialog();
                            ((BaseActivity) context).promptDialog(context.getString(R.string.dialog_title_internal_server_error), context.getString(R.string.dialog_desc_internal_server_error), null, null, v -> {
                                ((BaseActivity) context).dismissDialog();
                            }, null);
                        });
                    } else {
                        ResponseMessage responseMessage = AppUtil.parseResponseMessage(response);
                        ((BaseActivity) context).runOnUiThread(() -> {
                            ((BaseActivity) context).dismissProgressDialog();
                            // Only an error whose identifier is farmer_not_exist, ignoring case,
                            // leads on to creating the farmer, with the same answers and start
                            // date; any other error goes to handleFailedRequest.
                            if (!StringUtil.isNullOrEmpty(responseMessage.getIdentifier()) && responseMessage.getIdentifier().equalsIgnoreCase("farmer_not_exist")) {
                                createFarmerPostRequest(context, farmer, questionAnswerList, mStartDate);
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
     * Creates the farmer on the server and then follows the same steps as a successful existence
     * check: it records the returned id in the cache and in SingletonUtil, starts the 52 or 73
     * image upload, and then dismisses the progress dialog.
     */
    private void createFarmerPostRequest(Context context, Farmer farmer, List<Question> questionAnswerList, String mStartDate) {
        ((BaseActivity) context).showNonCancelableProgressDialog();

        OkHttpListener.getInstance().newCall(OkHttpListener.postCreateFarmer(context, farmer)).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                ((BaseActivity) context).runOnUiThread(((BaseActivity) context)::dismissProgressDialog);
                Log.i("### Failure", "Create Farmer Failed - " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String authorizationToken = response.headers().get("Authorization");

                if (authorizationToken != null) {
                    ((BaseActivity) context).handleRefreshToken(authorizationToken);
                }

                if (response.isSuccessful()) {
                    Farmer responseFarmer = new Gson().fromJson(response.body().string(), Farmer.class);

                    ((BaseActivity) context).runOnUiThread(() -> {
                        if (responseFarmer != null) {
                            CacheManagerUtil.getInstance();
                            User user = CacheManagerUtil.getUserData(context);
                            List<Farmer> farmerList = user.getFarmerList();

                            for (Farmer mFarmer : farmerList) {
                                // The cached farmer is matched by the SingletonUtil farmer's
                                // register number; SingletonUtil's farmer then gets the same id
                                // because the conversion reads the farmer id from there.
                                if (mFarmer.getRegisterNo().equalsIgnoreCase(SingletonUtil.getInstance().getFarmer().getRegisterNo())) {
                                    mFarmer.setId(responseFarmer.getId());
                                    break;
                                }
                            }

                            user.setFarmerList(farmerList);
                            CacheManagerUtil.saveUserData(context, user);

                            SingletonUtil.getInstance().getFarmer().setId(responseFarmer.getId());
                            if (SingletonUtil.getInstance().getSurveyIdentifierId() == SURVEY_IDENTIFIER_ID_52) {
                                uploadImages52ToAmazon(context, questionAnswerList, mStartDate);
                            } else {
                                uploadImages73ToAmazon(context, questionAnswerList, mStartDate);
                            }
                        }
                        ((BaseActivity) context).dismissProgressDialog();
                    });
                } else {
                    // Errors are handled as in the existence check, except that no error leads to
                    // a further request.
                    if (response.code() == 500) {
                        response.close();
                        ((BaseActivity) context).runOnUiThread(() -> {
                            ((BaseActivity) context).dismissProgressDialog();
                            ((BaseActivity) context).promptDialog(context.getString(R.string.dialog_title_internal_server_error), context.getString(R.string.dialog_desc_internal_server_error), null, null, v -> {
                                ((BaseActivity) context).dismissDialog();
                            }, null);
                        });
                    } else {
                        ResponseMessage responseMessage = AppUtil.parseResponseMessage(response);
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
     * Sends a new survey. On success, a draft is removed from the farmer's draft list and the
     * counter lowered, saveSurveyHistory stores the answers as an uploaded survey, the farmer is
     * moved to the front, and a dialog leads back to HomeActivity. Each step reloads the User from
     * the cache, so each earlier write must be saved before the next read, or it would be
     * overwritten.
     */
    public void surveySubmitPostRequest(Context context, Survey survey, List<Question> questionWithAnswerList, String mStartDate) {
        OkHttpListener.getInstance().newCall(OkHttpListener.postSubmitSurvey(context, survey)).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // On a network failure the progress dialog is dismissed on the UI thread, and the
                // failure is only logged.
                runOnUiThread(() -> dismissProgressDialog());

                Log.i("### Failure", "Submit Survey Failed - " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String authorizationToken = response.headers().get("Authorization");

                if (authorizationToken != null) {
                    handleRefreshToken(authorizationToken);
                }

                if (response.isSuccessful()) {
                    Survey responseSurvey = new Gson().fromJson(response.body().string(), Survey.class);

                    runOnUiThread(() -> {
                        if (responseSurvey != null) {
                            // Only a draft needs removing. The farmer is found by the id stored
                            // during the existence check, and the draft by draft id, ignoring
                            // case.
                            if (SingletonUtil.getInstance().getStatus() == BaseDisplayActivity.STATUS_DRAFT) {
                                // Remove from draft and update local cache
                                User user = CacheManagerUtil.getUserData(context);

                                for (int i = 0; i < user.getFarmerList().size(); i++) {
                                    if (user.getFarmerList().get(i).getId() == SingletonUtil.getInstance().getFarmer().getId()) {
                                        for (FieldSurvey fieldSurvey : user.getFarmerList().get(i).getFieldSurveyList()) {
                                            if (fieldSurvey != null) {
                                                String surveyDraftId = fieldSurvey.getSurveyDraftId();
                                                String newSurveyDraftId = SingletonUtil.getInstance().getFieldSurvey().getSurveyDraftId();
                                                if (surveyDraftId != null && surveyDraftId.equalsIgnoreCase(newSurveyDraftId)) {
                                                    // Removing and then breaking keeps the for-each
                                                    // iterator from advancing over the changed list, so
                                                    // at most one draft is removed.
                                                    user.getFarmerList().get(i).getFieldSurveyList().remove(fieldSurvey);
                                                    user.getFarmerList().get(i).setAmountOfDraftSurvey(user.getFarmerList().get(i).getAmountOfDraftSurvey() - 1);
                                                    break;
                                                }
                                            }
                                        }

                                        CacheManagerUtil.saveUserData(context, user);
                                        break;
                                    }
                                }
                            }

                            // Upload into Uploaded Section
                            saveSurveyHistory(questionWithAnswerList, mStartDate);

                            // The User is read again because saveSurveyHistory saved its own copy;
                            // the farmer whose id equals the survey's farmer id is moved to the
                            // front and saved.
                            User user = CacheManagerUtil.getUserData(context);

                            if (user != null && user.getFarmerList() != null) {
                                for (int i = 0; i < user.getFarmerList().size(); i++) {
                                    if (user.getFarmerList().get(i).getId() == survey.getFarmerId()) {
                                        Farmer farmer = user.getFarmerList().get(i);

                                        user.getFarmerList().remove(i);
                                        user.getFarmerList().add(0, farmer);
                                        CacheManagerUtil.saveUserData(BaseDisplayActivity.this, user);
                                    }
                                }
                            }

                            // Confirming starts HomeActivity with CLEAR_TOP and CLEAR_TASK, which
                            // clears the task so the survey screens are not reachable with back,
                            // then finishes this activity.
                            promptDialog(getString(R.string.dialog_title_survey_submitted), getString(R.string.dialog_desc_survey_submitted), null, null, v -> {
                                Intent intent = new Intent(context, HomeActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                finish();
                            }, null);
                        }
                        // The progress dialog is dismissed even when the body parsed to null; in
                        // that case nothing else happens.
                        dismissProgressDialog();
                    });
                    Log.i("### Success", "Submit Survey Success");
                } else {
                    // Failures follow the same pattern as the other requests: a 500 closes the
                    // body and shows the generic error, and anything else goes to
                    // handleFailedRequest.
                    if (response.code() == 500) {
                        response.close();
                        runOnUiThread(() -> {
                            dismissProgressDialog();
                            promptDialog(getString(R.string.dialog_title_internal_server_error), getString(R.string.dialog_desc_internal_server_error), null, null, v -> {
                                dismissDialog();
                            }, null);
                        });
                    } else {
                        ResponseMessage responseMessage = AppUtil.parseResponseMessage(response);
                        runOnUiThread(() -> {
                            dismissProgressDialog();
                            handleFailedRequest(responseMessage);
                        });
                    }
                }
            }
        });
    }

    /**
     * Sends an edited survey that already has a server id. On success, a draft with the same
     * server id is moved from the farmer's draft list to the uploaded list as it is stored, not
     * rebuilt from the new answers. The farmer is then moved to the front and a dialog leads back
     * to HomeActivity.
     */
    public void surveyEditPostRequest(Context context, Survey newSurvey) {
        ((BaseActivity) context).showNonCancelableProgressDialog();


        OkHttpListener.getInstance().newCall(OkHttpListener.postEditSurvey(context, newSurvey)).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                ((BaseActivity) context).runOnUiThread(() -> ((BaseActivity) context).dismissProgressDialog());

                Log.i("### Failure", "Edit Survey Failed - " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String authorizationToken = response.headers().get("Authorization");

                if (authorizationToken != null) {
                    ((BaseActivity) context).handleRefreshToken(authorizationToken);
                }

                if (response.isSuccessful()) {
                    Survey responseSurvey = new Gson().fromJson(response.body().string(), Survey.class);

                    ((BaseActivity) context).runOnUiThread(() -> {
                        if (responseSurvey != null) {
                            if (SingletonUtil.getInstance().getStatus() == BaseDisplayActivity.STATUS_DRAFT) {
                                // Remove from draft and update local cache
                                User user = CacheManagerUtil.getUserData(context);

                                for (int i = 0; i < user.getFarmerList().size(); i++) {
                                    if (user.getFarmerList().get(i).getId() == SingletonUtil.getInstance().getFarmer().getId()) {
                                        for (FieldSurvey fieldSurvey : user.getFarmerList().get(i).getFieldSurveyList()) {
                                            if (fieldSurvey != null) {
                                                // The entry is added to the uploaded list before it
                                                // is removed from the draft list, and the loop
                                                // breaks at once, so the draft list changes only
                                                // once during iteration.
                                                if (fieldSurvey.getId() == SingletonUtil.getInstance().getFieldSurvey().getId()) {
                                                    // Upload into Uploaded Section
                                                    user.getFarmerList().get(i).getFieldSurveyUploadedList().add(fieldSurvey);
                                                    user.getFarmerList().get(i).getFieldSurveyList().remove(fieldSurvey);
                                                    break;
                                                }
                                            }
                                        }

                                        CacheManagerUtil.getInstance();
                                        CacheManagerUtil.saveUserData(context, user);
                                        break;
                                    }
                                }
                            }

                            // The User is read again after the draft move was saved, and saved
                            // again after the farmer is moved to the front.
                            User user = CacheManagerUtil.getUserData(context);
                            for (int i = 0; i < user.getFarmerList().size(); i++) {
                                if (user.getFarmerList().get(i).getId() == SingletonUtil.getInstance().getFarmer().getId()) {
                                    Farmer farmer = user.getFarmerList().get(i);

                                    user.getFarmerList().remove(i);
                                    user.getFarmerList().add(0, farmer);
                                }
                            }
                            CacheManagerUtil.saveUserData(context, user);

                            ((BaseActivity) context).promptDialog(context.getString(R.string.dialog_title_survey_submitted), context.getString(R.string.dialog_desc_survey_submitted), null, null, v -> {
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
                    // Here the 500 dialog shows the HTTP status message from the response instead
                    // of the generic description text.
                    if (response.code() == 500) {
                        response.close();
                        ((BaseActivity) context).runOnUiThread(() -> {
                            ((BaseActivity) context).dismissProgressDialog();
                            ((BaseActivity) context).promptDialog(context.getString(R.string.dialog_title_internal_server_error), response.message(), null, null, v -> {
                                ((BaseActivity) context).dismissDialog();
                            }, null);
                        });
                    } else {
                        ResponseMessage responseMessage = AppUtil.parseResponseMessage(response);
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
     * Uploads every image of a 73 survey that has no URL yet, writes each S3 URL back into the
     * answer objects, and submits once all uploads have finished or failed. Peat and forest area
     * questions hold images per answer and record the URL in image and imageUrl; type 4 questions
     * hold one file per answer and record the URL as the answer text. The answers are changed in
     * place, so the conversion reads the same list, now holding URLs.
     */
    public void uploadImages73ToAmazon(final Context context, final List<Question> questionAnswerList, final String mStartDate) {
        ((BaseActivity) context).showNonCancelableProgressDialog();

        if (questionAnswerList != null) {
            // The counters are reset for this batch before any upload starts, so counts from an
            // earlier batch cannot trigger a submission.
            totalUpload = 0;
            finishUpload = 0;
            allUploadsStarted = false;

            if (questionAnswerList.size() > 0) {
                for (int counter = 0; counter < questionAnswerList.size(); counter++) {
                    Question question = questionAnswerList.get(counter);

                    // The first dropdown option decides the area kind, compared ignoring case.
                    if (question.getDropdownAnswerList() != null && question.getDropdownAnswerList().size() > 0 && !StringUtil.isNullOrEmpty(question.getDropdownAnswerList().get(0).getAnswer()) && question.getDropdownAnswerList().get(0).getAnswer().equalsIgnoreCase("ADD PEAT AREA")) {
                        if (question.getAnswerList() != null && question.getAnswerList().size() > 0) {
                            for (SurveyAnswer sa : question.getAnswerList()) {
                                List<SurveyImage> answerImageList = sa.getAnswerImage();
                                if (answerImageList != null && answerImageList.size() > 0) {
                                    for (SurveyImage answerImage : answerImageList) {
                                        // Only images with an empty imageUrl are sent, so an image
                                        // that already holds a URL is not uploaded again. The
                                        // count rises before the upload starts, so it is never
                                        // behind the callbacks.
                                        if (answerImage != null && StringUtil.isNullOrEmpty(answerImage.getImageUrl())) {
                                            totalUpload += 1;
                                            File savedImageFileName = new File(answerImage.getImageFilePath());
                                            // AmazonUtil derives the object key from the file's
                                            // absolute path, and the same key is used later to
                                            // build the URL.
                                            String objectKey = AmazonUtil.getObjectKey(savedImageFileName.getAbsolutePath());
                                            AmazonS3 s3 = AmazonUtil.getS3Client();
                                            TransferUtility transferUtility = new TransferUtility(s3, context);
                                            TransferObserver observer = transferUtility.upload(AmazonUtil.BUCKET_NAME, objectKey, savedImageFileName);
                                            observer.setTransferListener(new TransferListener() {
                                                @Override
                                                public void onStateChanged(int id, TransferState state) {
                                                    if (state == TransferState.COMPLETED) {
                                                        finishUpload = finishUpload + 1;

                                                        Calendar calendar = Calendar.getInstance();
                                                        calendar.add(Calendar.YEAR, 10);
                                                        java.util.Date expiration = calendar.getTime();
                                                        // After the transfer completes, the S3 client builds
                                                        // the URL from bucket and key, and the URL is stored
                                                        // on the image.
                                                        URL imageURL = s3.getUrl(AmazonUtil.BUCKET_NAME, objectKey);
                                                        Log.i("### URL: ", imageURL.toString());

                                                        answerImage.setImage(imageURL.toString());
                                                        answerImage.setImageUrl(imageURL.toString());

                                                        check73ImageUploadFinished(questionAnswerList, mStartDate);
                                                    }
                                                }

                                                @Override
                                                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                                                    Log.i("### Progress", "Current: " + bytesCurrent + ", " + bytesTotal);
                                                }

                                                @Override
                                                public void onError(int id, Exception ex) {
                                                    // A failed upload counts as finished, as in the 52
                                                    // flow, so it cannot block the submission.
                                                    Log.i("### Failed", "Failed");
                                                    finishUpload++;
                                                    check73ImageUploadFinished(questionAnswerList, mStartDate);
                                                }
                                            });
                                        }
                                    }
                                }
                            }
                        }
                    } else if (question.getDropdownAnswerList() != null && question.getDropdownAnswerList().size() > 0 && !StringUtil.isNullOrEmpty(question.getDropdownAnswerList().get(0).getAnswer()) && question.getDropdownAnswerList().get(0).getAnswer().equalsIgnoreCase("ADD FOREST AREA")) {
                        // Forest area questions follow the same steps as peat area questions.
                        if (question.getAnswerList() != null && question.getAnswerList().size() > 0) {
                            for (SurveyAnswer sa : question.getAnswerList()) {
                                List<SurveyImage> answerImageList = sa.getAnswerImage();
                                if (answerImageList != null && answerImageList.size() > 0) {
                                    for (SurveyImage answerImage : answerImageList) {
                                        if (answerImage != null && StringUtil.isNullOrEmpty(answerImage.getImageUrl())) {
                                            totalUpload += 1;
                                            File savedImageFileName = new File(answerImage.getImageFilePath());
                                            String objectKey = AmazonUtil.getObjectKey(savedImageFileName.getAbsolutePath());
                                            AmazonS3 s3 = AmazonUtil.getS3Client();
                                            TransferUtility transferUtility = new TransferUtility(s3, context);
                                            TransferObserver observer = transferUtility.upload(AmazonUtil.BUCKET_NAME, objectKey, savedImageFileName);
                                            observer.setTransferListener(new TransferListener() {
                                                @Override
                                                public void onStateChanged(int id, TransferState state) {
                                                    if (state == TransferState.COMPLETED) {
                                                        finishUpload = finishUpload + 1;

                                                        Calendar calendar = Calendar.getInstance();
                                                        calendar.add(Calendar.YEAR, 10);
                                                        java.util.Date expiration = calendar.getTime();
                                                        URL imageURL = s3.getUrl(AmazonUtil.BUCKET_NAME, objectKey);
                                                        Log.i("### URL: ", imageURL.toString());

                                                        answerImage.setImage(imageURL.toString());
                                                        answerImage.setImageUrl(imageURL.toString());

                                                        check73ImageUploadFinished(questionAnswerList, mStartDate);
                                                    }
                                                }

                                                @Override
                                                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                                                    Log.i("### Progress", "Current: " + bytesCurrent + ", " + bytesTotal);
                                                }

                                                @Override
                                                public void onError(int id, Exception ex) {
                                                    Log.i("### Failed", "Failed");
                                                    finishUpload++;
                                                    check73ImageUploadFinished(questionAnswerList, mStartDate);
                                                }
                                            });
                                        }
                                    }
                                }
                            }
                        }
                    } else if (question.getType() == 4) {
                        if (question.getAnswerList() != null && question.getAnswerList().size() > 0) {
                            for (SurveyAnswer sa : question.getAnswerList()) {
                                // Only answers without text are uploaded, so an answer that
                                // already holds a URL is left as it is.
                                if (StringUtil.isNullOrEmpty(sa.getAnswer())) {
                                    File savedImageFileName = null;
                                    if (sa.getImageFilePath() != null && !sa.getImageFilePath().isEmpty()) {
                                        savedImageFileName = new File(sa.getImageFilePath());
                                    }

                                    // As in the 52 flow, an answer whose file is gone is skipped.
                                    if (savedImageFileName != null && savedImageFileName.exists()) {
                                        // For example, with three files totalUpload reaches 3; if
                                        // two complete and one fails, finishUpload also reaches 3,
                                        // and the submission runs once allUploadsStarted is true.
                                        totalUpload += 1;
                                        String objectKey = AmazonUtil.getObjectKey(savedImageFileName.getAbsolutePath());
                                        AmazonS3 s3 = AmazonUtil.getS3Client();
                                        TransferUtility transferUtility = new TransferUtility(s3, context);
                                        TransferObserver observer = transferUtility.upload(AmazonUtil.BUCKET_NAME, objectKey, savedImageFileName);
                                        observer.setTransferListener(new TransferListener() {
                                            @Override
                                            public void onStateChanged(int id, TransferState state) {
                                                if (state == TransferState.COMPLETED) {
                                                    finishUpload = finishUpload + 1;

                                                    Calendar calendar = Calendar.getInstance();
                                                    calendar.add(Calendar.YEAR, 10);
                                                    java.util.Date expiration = calendar.getTime();
                                                    URL imageURL = s3.getUrl(AmazonUtil.BUCKET_NAME, objectKey);
                                                    Log.i("### URL: ", imageURL.toString());

                                                    // The URL becomes the answer text of this type 4
                                                    // answer.
                                                    sa.setAnswer(imageURL.toString());

                                                    check73ImageUploadFinished(questionAnswerList, mStartDate);
                                                }
                                            }

                                            @Override
                                            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                                                Log.i("### Progress", "Current: " + bytesCurrent + ", " + bytesTotal);
                                            }

                                            @Override
                                            public void onError(int id, Exception ex) {
                                                Log.i("### Failed", "Failed");
                                                finishUpload++;
                                                check73ImageUploadFinished(questionAnswerList, mStartDate);
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // When nothing needed uploading, or every upload finished while the loop ran, no
            // callback is left to come, so the survey is converted and sent straight away.
            allUploadsStarted = true;
            check73ImageUploadFinished(questionAnswerList, mStartDate);
        }
    }

    private void check73ImageUploadFinished(List<Question> questionWithAnswerList, String mStartDate) {
        // Once the loop has started every upload, totalUpload and finishUpload are equal only
        // when each of them has completed or failed. The batch is submitted once, by whichever of
        // the loop's end and the callbacks comes last.
        if (allUploadsStarted && totalUpload == finishUpload) {
            convertData73ToSubmissionInfo(questionWithAnswerList, mStartDate);
        }
    }

    /**
     * Builds the request body for a 73 survey: a Survey whose single QuestionAnswer entry holds up
     * to two untitled questions and one ExpansionSlot with the titled questions, size, title and
     * GPS points. The survey title comes from the first question's first answer and the expansion
     * id from the first question, so that question must have at least one answer. The JSON is
     * written to a file, and the survey is sent as new or as an edit.
     */
    private void convertData73ToSubmissionInfo(List<Question> questionWithAnswerList, String mStartDate) {
        Survey newSurvey = new Survey();
        newSurvey.setStartDate(mStartDate);
        // The farmer id is read from SingletonUtil, where the existence and create requests store
        // it.
        newSurvey.setFarmerId(SingletonUtil.getInstance().getFarmer().getId());
        newSurvey.setType_of_survey(SingletonUtil.getInstance().getSurveyIdentifierId());
        newSurvey.setSurvey_title(questionWithAnswerList.get(0).getAnswerList().get(0).getAnswer());
        newSurvey.setSurveyCreatedAt(DateTimeUtil.getCurrentDateTime());

        // The survey list gets one QuestionAnswer wrapper whose question and expansion lists are
        // attached after the loop.
        newSurvey.setSurvey(new ArrayList<>());
        newSurvey.getSurvey().add(new QuestionAnswer());

        List<QuestionAnswer> questionAnswerList = new ArrayList<>();
        List<ExpansionSlot> expansionSlotList = new ArrayList<>();

        ExpansionSlot expansionSlot = new ExpansionSlot();
        expansionSlot.setExpansion_id(questionWithAnswerList.get(0).getExpansionId());

        expansionSlot.setQuestion(new ArrayList<>());

        List<SurveyLocation> surveyLocationList = new ArrayList<>();

        for (int counter = 0; counter < questionWithAnswerList.size(); counter++) {
            // A blank hcv_1_3_probability_9 answer defaults to Low. This writes into the caller's
            // question, so saveSurveyHistory later stores Low as well.
            if (!StringUtil.isNullOrEmpty(questionWithAnswerList.get(counter).getIdentifier()) &&
                    questionWithAnswerList.get(counter).getIdentifier().equalsIgnoreCase("hcv_1_3_probability_9") &&
                    questionWithAnswerList.get(counter).getAnswerList() != null &&
                    questionWithAnswerList.get(counter).getAnswerList().size() > 0 &&
                    StringUtil.isNullOrEmpty(questionWithAnswerList.get(counter).getAnswerList().get(0).getAnswer())) {
                questionWithAnswerList.get(counter).getAnswerList().get(0).setAnswer("Low");
            }

            Question question = questionWithAnswerList.get(counter);
            // The last non-empty size answer wins and is parsed with Float.valueOf, so "2.5" gives
            // 2.5; text that is not a number throws NumberFormatException.
            if (question.getIdentifier() != null && question.getIdentifier().equals("size")) {
                if (question.getAnswerList() != null) {
                    for (int counter2 = 0; counter2 < question.getAnswerList().size(); counter2++) {
                        if (question.getAnswerList().get(counter2).getAnswer() != null && question.getAnswerList().get(counter2).getAnswer().length() > 0) {
                            expansionSlot.setSize_of_proposed(Float.valueOf(question.getAnswerList().get(counter2).getAnswer()));
                        }
                    }
                }
            } else if (question.getIdentifier() != null && question.getIdentifier().equals("title")) {
                // The title question fills the expansion title, again taking the last non-empty
                // answer.
                if (question.getAnswerList() != null) {
                    for (int counter2 = 0; counter2 < question.getAnswerList().size(); counter2++) {
                        if (question.getAnswerList().get(counter2).getAnswer() != null && question.getAnswerList().get(counter2).getAnswer().length() > 0) {
                            expansionSlot.setExpansion_title(question.getAnswerList().get(counter2).getAnswer());
                        }
                    }
                }
            } else if (question.getType() == 3) {
                // get GPS only
                if (question.getAnswerList() != null && question.getAnswerList().size() > 0 && !StringUtil.isNullOrEmpty(question.getAnswerList().get(0).getAnswer())) {
                    // Only the first answer is parsed here. It is split on commas into points,
                    // each written as latitude, hyphen, longitude.
                    String answerString = question.getAnswerList().get(0).getAnswer();
                    String[] coordinateList = answerString.split(",");

                    for (String coordinate : coordinateList) {
                        int hyphenPosition;
                        // A leading hyphen belongs to the latitude, so the separator search starts
                        // after it. For example, "-2.5-101.3" gives separator 4, latitude "-2.5"
                        // and longitude "101.3", while "3.1-101.6" gives separator 3, latitude
                        // "3.1" and longitude "101.6".
                        if (coordinate.indexOf("-") == 0) {
                            // negative latitude
                            hyphenPosition = coordinate.indexOf("-", 1);
                        } else {
                            hyphenPosition = coordinate.indexOf("-");
                        }
                        String[] positionDetails = new String[2];
                        String lat = coordinate.substring(0, hyphenPosition);
                        lat = StringUtil.sanitizeCoordinateComponent(lat);
                        positionDetails[0] = lat;

                        String lng = coordinate.substring(hyphenPosition + 1);
                        lng = StringUtil.sanitizeCoordinateComponent(lng);
                        positionDetails[1] = lng;
                        // A point with either part empty after
                        // StringUtil.sanitizeCoordinateComponent is skipped rather than added.
                        if (StringUtil.isNullOrEmpty(positionDetails[0]) || StringUtil.isNullOrEmpty(positionDetails[1])) {
                            continue;
                        }

                        SurveyLocation surveyLocation = new SurveyLocation();
                        surveyLocation.setLat(Float.parseFloat(positionDetails[0]));
                        surveyLocation.setLng(Float.parseFloat(positionDetails[1]));
                        surveyLocationList.add(surveyLocation);
                    }
                }
            }

            // Every question becomes a QuestionAnswer with its id, its identifier or an empty
            // string, and its answer list.
            QuestionAnswer questionAnswer = new QuestionAnswer();
            questionAnswer.setQuestion_id(question.getId());
            String identifier = "";
            if (question.getIdentifier() != null && question.getIdentifier().length() > 0) {
                identifier = question.getIdentifier();
            }
            questionAnswer.setQuestion_identifier(identifier);

            questionAnswer.setAnswerArray(question.getAnswerList());

            if (questionAnswer.getAnswerArray() != null && questionAnswer.getAnswerArray().size() > 0) {
                // Inside each answer, images with a URL get image set to that URL, and null images
                // or images without a URL are dropped. The index steps back after a removal so the
                // shifted next image is still checked: for images A, B and C where only B lacks a
                // URL, B is removed at index 1, the index returns to 0, then moves to 1, where C
                // now sits.
                for (int counter2 = 0; counter2 < questionAnswer.getAnswerArray().size(); counter2++) {
                    if (questionAnswer.getAnswerArray().get(counter2) != null && questionAnswer.getAnswerArray().get(counter2).getAnswerImage() != null) {
                        for (int counter3 = 0; counter3 < questionAnswer.getAnswerArray().get(counter2).getAnswerImage().size(); counter3++) {
                            if (questionAnswer.getAnswerArray().get(counter2).getAnswerImage().get(counter3) != null && questionAnswer.getAnswerArray().get(counter2).getAnswerImage().get(counter3).getImageUrl() != null) {
                                String imageUrl = questionAnswer.getAnswerArray().get(counter2).getAnswerImage().get(counter3).getImageUrl();
                                questionAnswer.getAnswerArray().get(counter2).getAnswerImage().get(counter3).setImage(imageUrl);
                            } else {
                                questionAnswer.getAnswerArray().get(counter2).getAnswerImage().remove(counter3);
                                counter3--;
                            }
                        }
                    }
                }
            }

            // Questions with a non-empty title go into the expansion slot when their answer list
            // is non-null; untitled ones go to the top-level list, which keeps only the first two.
            if (question.getTitle() != null && question.getTitle().length() != 0) {
                if (questionAnswer.getAnswerArray() != null) {
                    expansionSlot.getQuestion().add(questionAnswer);
                }
            } else {
                if (questionAnswerList.size() < 2) {
                    questionAnswerList.add(questionAnswer);
                }
            }
        }

        // Points from all type 3 questions have gathered in this one list, which is attached to
        // the single slot.
        expansionSlot.setSurveyLocationList(surveyLocationList);
        expansionSlotList.add(expansionSlot);

        // The untitled list and the single expansion slot are attached to the wrapper only after
        // every question has been processed.
        newSurvey.getSurvey().get(0).setQuestion(questionAnswerList);
        newSurvey.getSurvey().get(0).setExpansion(expansionSlotList);

        // The request JSON is written to log.text before sending, replacing the previous file.
        String json = new Gson().toJson(newSurvey);
        writeToFile(json, this);

        // No stored field survey, or one with server id 0, means a new submission. Otherwise the
        // stored id is set on the survey and it is sent as an edit, which does not call
        // saveSurveyHistory.
        if (SingletonUtil.getInstance().getFieldSurvey() == null || (SingletonUtil.getInstance().getFieldSurvey() != null && SingletonUtil.getInstance().getFieldSurvey().getId() == 0)) {
            // new survey submission
            surveySubmitPostRequest(this, newSurvey, questionWithAnswerList, mStartDate);
        } else {
            // edit survey submission
            newSurvey.setId(SingletonUtil.getInstance().getFieldSurvey().getId());
            surveyEditPostRequest(this, newSurvey);
        }
    }

    /**
     * Uploads the type 4 answer images of a 52 survey that have no answer text yet, writes each S3
     * URL into its answer, and submits once every started upload has completed or failed. The
     * completion check is made inline in each listener and again after the loop, with the same
     * counters as the 73 flow. A null list only leaves a breadcrumb, and nothing is submitted.
     */
    public void uploadImages52ToAmazon(final Context context, final List<Question> questionAnswerList, final String mStartDate) {
        if (questionAnswerList != null) {
            totalUpload = 0;
            finishUpload = 0;
            allUploadsStarted = false;
            if (questionAnswerList.size() > 0) {
                for (int counter = 0; counter < questionAnswerList.size(); counter++) {
                    Question question = questionAnswerList.get(counter);

                    if (question.getType() == 4) {
                        if (question.getAnswerList() != null && question.getAnswerList().size() > 0) {
                            for (SurveyAnswer sa : question.getAnswerList()) {
                                if (StringUtil.isNullOrEmpty(sa.getAnswer())) {
                                    String filePath = sa.getImageFilePath();
                                    // An answer with no file path, or whose file no longer exists,
                                    // is skipped with a breadcrumb and not counted, so it cannot
                                    // hold up the submission.
                                    if (filePath == null) {
                                        SentryUtils.addBreadcrumb("Image file path is null for survey answer");
                                        continue;
                                    }
                                    File savedImageFileName = new File(filePath);
                                    if (!savedImageFileName.exists()) {
                                        SentryUtils.addBreadcrumb("File not found: " + filePath);
                                        continue;
                                    }
                                    totalUpload += 1;

                                    String objectKey = AmazonUtil.getObjectKey(savedImageFileName.getAbsolutePath());
                                    AmazonS3 s3 = AmazonUtil.getS3Client();
                                    TransferUtility transferUtility = new TransferUtility(s3, context);
                                    // The listener is built before the upload starts and attached
                                    // right after it. Its checks rely on allUploadsStarted, so a
                                    // callback that arrives while the loop is still running cannot
                                    // submit early.
                                    TransferListener transferListener = new TransferListener() {
                                        @Override
                                        public void onStateChanged(int id, TransferState state) {
                                            if (state == TransferState.COMPLETED) {
                                                finishUpload = finishUpload + 1;

                                                URL imageURL = s3.getUrl(AmazonUtil.BUCKET_NAME, objectKey);
                                                Log.i("### URL: ", imageURL.toString());

                                                sa.setAnswer(imageURL.toString());

                                                if (allUploadsStarted && totalUpload == finishUpload) {
                                                    convertData52ToSubmissionInfo(context, questionAnswerList, mStartDate);
                                                }
                                            }
                                        }

                                        @Override
                                        public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                                            Log.i("### Progress", "Current: " + bytesCurrent + ", " + bytesTotal);
                                        }

                                        @Override
                                        public void onError(int id, Exception ex) {
                                            // A failure is logged with the object key, counted as
                                            // finished and reported to Sentry before the same
                                            // completion check.
                                            Log.e("### Failed", "Upload failed for " + objectKey, ex);
                                            finishUpload++;
                                            SentryUtils.capture(ex);
                                            if (allUploadsStarted && totalUpload == finishUpload) {
                                                convertData52ToSubmissionInfo(context, questionAnswerList, mStartDate);
                                            }
                                        }
                                    };

                                    TransferObserver observer = transferUtility.upload(AmazonUtil.BUCKET_NAME, objectKey, savedImageFileName);
                                    observer.setTransferListener(transferListener);
                                }
                            }
                        }
                    }
                }
            }

            // With no uploads started, or all of them finished while the loop ran, no callback is
            // left to come, so the 52 submission is triggered here.
            allUploadsStarted = true;
            if (totalUpload == finishUpload) {
                convertData52ToSubmissionInfo(context, questionAnswerList, mStartDate);
            }
        } else {
            SentryUtils.addBreadcrumb("questionAnswerList is null in uploadImages52ToAmazon");
        }
    }

    /**
     * Builds the request body for a 52 survey as a flat list of QuestionAnswer entries, then fills
     * size, title and GPS points on the survey itself. It sends the survey as new or as an edit
     * with the same rule as the 73 flow.
     */
    private void convertData52ToSubmissionInfo(Context context, List<Question> questionWithAnswerList, String mStartDate) {
        Survey newSurvey = new Survey();
        newSurvey.setStartDate(mStartDate);
        newSurvey.setFarmerId(SingletonUtil.getInstance().getFarmer().getId());
        newSurvey.setType_of_survey(SingletonUtil.getInstance().getSurveyIdentifierId());
        newSurvey.setSurveyCreatedAt(DateTimeUtil.getCurrentDateTime());

        List<QuestionAnswer> questionAnswerList = new ArrayList<>();
        // Every question with a non-null answer list is sent with its id and answers; questions
        // with a null list are left out. Unlike the 73 flow, no identifier is set here.
        for (Question question : questionWithAnswerList) {
            if (question.getAnswerList() != null) {
                List<SurveyAnswer> surveyAnswerList = question.getAnswerList();
                if (surveyAnswerList != null) {
                    QuestionAnswer questionAnswer = new QuestionAnswer();
                    questionAnswer.setQuestion_id(question.getId());
                    questionAnswer.setAnswerArray(surveyAnswerList);
                    questionAnswerList.add(questionAnswer);
                }
            }
        }
        newSurvey.setSurvey(questionAnswerList);

        for (Question question : questionWithAnswerList) {
            // Size is checked before arrangement order, so a size question at order 0 fills only
            // the plantation size. In both branches the last non-empty answer wins.
            if (question.getIdentifier() != null && question.getIdentifier().equals("size")) {
                if (question.getAnswerList() != null) {
                    for (int counter = 0; counter < question.getAnswerList().size(); counter++) {
                        if (question.getAnswerList().get(counter).getAnswer() != null && question.getAnswerList().get(counter).getAnswer().length() > 0) {
                            newSurvey.setSize_of_plantation(Float.valueOf(question.getAnswerList().get(counter).getAnswer()));
                        }
                    }
                }
            } else if (question.getArrangementOrder() == 0) {
                // The question at arrangement order 0 supplies the survey title.
                if (question.getAnswerList() != null) {
                    for (int counter = 0; counter < question.getAnswerList().size(); counter++) {
                        if (question.getAnswerList().get(counter).getAnswer() != null && question.getAnswerList().get(counter).getAnswer().length() > 0) {
                            newSurvey.setSurvey_title(question.getAnswerList().get(counter).getAnswer());
                        }
                    }
                }
            } else if (question.getType() == 3) {
                // get GPS only
                List<SurveyLocation> surveyLocationList = new ArrayList<>();
                // Unlike the 73 flow, every answer is parsed and null or empty answers are
                // skipped; for example, "-6.2-106.8,-6.3-106.9" gives two points. Each type 3
                // question sets a fresh list, so when several exist the last one's points are
                // kept.
                if (question.getAnswerList() != null) {
                    for (SurveyAnswer answer : question.getAnswerList()) {
                        if (answer == null || StringUtil.isNullOrEmpty(answer.getAnswer())) {
                            continue;
                        }
                        String[] coordinateList = answer.getAnswer().split(",");

                        for (String coordinate : coordinateList) {
                            int hyphenPosition;
                            if (coordinate.indexOf("-") == 0) {
                                // negative latitude
                                hyphenPosition = coordinate.indexOf("-", 1);
                            } else {
                                hyphenPosition = coordinate.indexOf("-");
                            }
                            String[] positionDetails = new String[2];
                            String lat = coordinate.substring(0, hyphenPosition);
                            lat = StringUtil.sanitizeCoordinateComponent(lat);
                            positionDetails[0] = lat;

                            String lng = coordinate.substring(hyphenPosition + 1);
                            lng = StringUtil.sanitizeCoordinateComponent(lng);
                            positionDetails[1] = lng;
                            if (StringUtil.isNullOrEmpty(positionDetails[0]) || StringUtil.isNullOrEmpty(positionDetails[1])) {
                                continue;
                            }

                            SurveyLocation surveyLocation = new SurveyLocation();
                            surveyLocation.setLat(Float.parseFloat(positionDetails[0]));
                            surveyLocation.setLng(Float.parseFloat(positionDetails[1]));
                            surveyLocationList.add(surveyLocation);
                        }
                    }
                }
                newSurvey.setSurveyLocationList(surveyLocationList);
            }
        }

        // Same new-or-edit rule as in convertData73ToSubmissionInfo.
        if (SingletonUtil.getInstance().getFieldSurvey() == null || (SingletonUtil.getInstance().getFieldSurvey() != null && SingletonUtil.getInstance().getFieldSurvey().getId() == 0)) {
            // new survey submission
            surveySubmitPostRequest(this, newSurvey, questionWithAnswerList, mStartDate);
        } else {
            // edit survey submission
            newSurvey.setId(SingletonUtil.getInstance().getFieldSurvey().getId());
            surveyEditPostRequest(this, newSurvey);
        }
    }
}
