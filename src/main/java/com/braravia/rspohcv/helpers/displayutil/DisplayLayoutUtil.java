/*
 * Builds one survey screen from questionList, adding one input view per question to the panel and
 * keeping each view's helper in utilList in the same order, so a question's list index is also its
 * helper's index. The build pass also carries a hide flag from one question to the next: a radio
 * "gate" question with identifier "1" or "2" hides the question after it unless its saved answer
 * opens it. Radio listeners later show or hide follow-ups by that shared index, and two planting
 * spinners cross-check year against age to toggle warnings. setQuestionList must be called before
 * returnDisplayLayout.
 */
package com.braravia.rspohcv.helpers.displayutil;

import android.content.Context;
import android.util.Log;
import android.widget.LinearLayout;

import com.braravia.rspohcv.helpers.util.StringUtil;
import com.braravia.rspohcv.viewmodels.model.Question;
import com.braravia.rspohcv.viewmodels.model.SurveyAnswer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DisplayLayoutUtil {
    /**
     * These codes are matched against question.getType(); a type with none of these values adds
     * neither a view nor a util and leaves the hide flag unchanged.
     */
    public static final int TYPE_EDIT = 0;
    public static final int TYPE_SPINNER = 1;
    public static final int TYPE_RADIO = 2;
    public static final int TYPE_MAP = 3;
    public static final int TYPE_CAPTURE = 4;
    public static final int TYPE_PRE_FILLED = 5;
    public static final int TYPE_CHOICE = 6;
    public static final int TYPE_PHOTO_EDIT = 7;

    private final Context context;
    private final LinearLayout surveyQuestionPanel;
    /**
     * One helper per built question, in question order; the show and hide methods reach a
     * follow-up question by index in this list.
     */
    private final List<Object> utilList = new ArrayList<>();
    private List<Question> questionList;
    /**
     * Reassigned by every map question, so the getter returns the last one built, or null if the
     * list has none.
     */
    private MapboxUtil mapboxUtil;
    /**
     * True while the question being built follows a gate whose saved answer keeps its follow-up
     * hidden; each case resets it, and only a gate can set it.
     */
    private boolean isNeedHideNextQuestion = false;
    /**
     * Set only for questions whose definition matches the planting-year or tree-age keys; null
     * until such a question is built.
     */
    private SpinnerSingleUtil yearOfPalmSpinnerUtil, ageOfTreeSpinnerUtil;

    public DisplayLayoutUtil(Context context, LinearLayout surveyQuestionPanel) {
        this.context = context;
        this.surveyQuestionPanel = surveyQuestionPanel;
    }

    public List<Question> getQuestionList() {
        return questionList;
    }

    public void setQuestionList(final List<Question> questionList) {
        this.questionList = questionList;
    }

    public List getUtilList() {
        return utilList;
    }

    public MapboxUtil getMapboxUtil() {
        return mapboxUtil;
    }

    public void returnDisplayLayout() {
        Log.d("Dev_Debug", "DisplayLayoutUtil returnDisplayLayout - questionCount=" + (questionList != null ? questionList.size() : 0));
        surveyQuestionPanel.removeAllViews();

        // Starts at -1 so the first increment yields 0, matching both the question's list index
        // and its util's index in utilList.
        int position = -1;
        for (Question question : questionList) {
            position ++;

            switch (question.getType()) {
                case TYPE_EDIT:
                    EditTextUtil editTextUtil = new EditTextUtil();
                    surveyQuestionPanel.addView(editTextUtil.createLayout(context, question));
                    utilList.add(editTextUtil);
                    isNeedHideNextQuestion = false;
                    break;
                case TYPE_SPINNER:
                    // A spinner sitting behind a closed gate is marked completed so it does not
                    // count as unanswered.
                    if (isNeedHideNextQuestion) {
                        question.setCompleted(true);
                    }

                    // The first dropdown answer reading "month & year" in any case selects the
                    // two-spinner layout, which also receives the hide flag; the single spinner
                    // does not.
                    if (question.getDropdownAnswerList() != null && question.getDropdownAnswerList().size() > 0
                            && !StringUtil.isNullOrEmpty(question.getDropdownAnswerList().get(0).getAnswer())
                            && question.getDropdownAnswerList().get(0).getAnswer().equalsIgnoreCase("month & year")) {
                        SpinnerTwoUtil spinnerTwoUtil = new SpinnerTwoUtil();
                        surveyQuestionPanel.addView(spinnerTwoUtil.createLayout(context, question, isNeedHideNextQuestion));
                        utilList.add(spinnerTwoUtil);
                    } else {
                        SpinnerSingleUtil spinnerSingleUtil = new SpinnerSingleUtil();
                        surveyQuestionPanel.addView(spinnerSingleUtil.createLayout(context, question));
                        utilList.add(spinnerSingleUtil);

                        // Both spinners share one check, so whichever is changed last triggers the
                        // year-versus-age comparison; a later question with the same definition
                        // replaces the stored reference.
                        if (question.getDefinition() != null && question.getDefinition().equalsIgnoreCase("year_of_first_planting")) {
                            yearOfPalmSpinnerUtil = spinnerSingleUtil;
                            yearOfPalmSpinnerUtil.setOnSpinnerSelectedListener(view -> {
                                checkPalmAndAgeOfTree();
                            });
                        } else if (question.getDefinition() != null && question.getDefinition().equalsIgnoreCase("age_of_palm_trees")) {
                            ageOfTreeSpinnerUtil = spinnerSingleUtil;
                            ageOfTreeSpinnerUtil.setOnSpinnerSelectedListener(view -> {
                                checkPalmAndAgeOfTree();
                            });
                        }
                    }
                    
                    isNeedHideNextQuestion = false;
                    break;
                case TYPE_RADIO:
                    // A first dropdown answer of "ADD PEAT AREA" or "ADD FOREST AREA" selects the
                    // peat layout, which takes the hide flag and is not treated as a gate.
                    if (question.getDropdownAnswerList() != null && question.getDropdownAnswerList().size() > 0
                            && !StringUtil.isNullOrEmpty(question.getDropdownAnswerList().get(0).getAnswer())
                            && (question.getDropdownAnswerList().get(0).getAnswer().equalsIgnoreCase("ADD PEAT AREA")
                            || question.getDropdownAnswerList().get(0).getAnswer().equalsIgnoreCase("ADD FOREST AREA"))) {
                        RadioPeatUtil radioPeatUtil = new RadioPeatUtil();
                        surveyQuestionPanel.addView(radioPeatUtil.createLayout(context, position, question, isNeedHideNextQuestion));
                        utilList.add(radioPeatUtil);
                        isNeedHideNextQuestion = false;
                        break;
                    }

                    RadioButtonUtil radioButtonUtil = new RadioButtonUtil();
                    surveyQuestionPanel.addView(radioButtonUtil.createLayout(context, position, question, isNeedHideNextQuestion));
                    utilList.add(radioButtonUtil);

                    // Only identifiers "1" and "2" make a radio question a gate; any other value,
                    // empty or null clears the flag.
                    if (question.getIdentifier() != null && question.getIdentifier().length() > 0 &&
                            (question.getIdentifier().equalsIgnoreCase("1") || question.getIdentifier().equalsIgnoreCase("2"))) {

                        // A gate that itself follows a closed gate starts completed, so chained
                        // gates stay hidden together.
                        question.setCompleted(isNeedHideNextQuestion);
                        // Assume the follow-up is hidden until the saved answer below proves
                        // otherwise.
                        isNeedHideNextQuestion = true;

                        // The follow-up question stays visible when the saved answer matches the identifier
                        if (question.getAnswerList() != null && question.getAnswerList().size() > 0
                                && (question.getIdentifier().equalsIgnoreCase("1")
                                && question.getAnswerList().get(0).getAnswer().equalsIgnoreCase("Yes")
                                || question.getIdentifier().equalsIgnoreCase("2")
                                && question.getAnswerList().get(0).getAnswer().equalsIgnoreCase("No"))) {

                            question.setCompleted(false);
                            isNeedHideNextQuestion = false;
                        }

                        // The chosen value is compared with the gate's identifier ignoring case;
                        // for example identifier "1" with value "1" reveals the next question, any
                        // other value hides the chain after it.
                        radioButtonUtil.setOnRadioSelectedListener((view, questionPosition, radioQuestion, value) -> {
                            if (radioQuestion.getIdentifier().equalsIgnoreCase(value)) {
                                showNextQuestion(questionPosition);
                            } else {
                                hideRelatedQuestion(questionPosition);
                            }
                        });
                    } else {
                        isNeedHideNextQuestion = false;
                    }

                    break;
                case TYPE_MAP:
                    mapboxUtil = new MapboxUtil();
                    surveyQuestionPanel.addView(mapboxUtil.createLayout(context, position, question));
                    utilList.add(mapboxUtil);
                    Log.d("Dev_Debug", "DisplayLayoutUtil created MapboxUtil for questionId=" + question.getId() + " position=" + position);
                    isNeedHideNextQuestion = false;
                    break;
                case TYPE_CAPTURE:
                    ImageCaptureUtil imageCaptureUtil = new ImageCaptureUtil();
                    surveyQuestionPanel.addView(imageCaptureUtil.createLayout(context, position, question));
                    utilList.add(imageCaptureUtil);
                    isNeedHideNextQuestion = false;
                    break;
                case TYPE_PRE_FILLED:
                    PreFilledUtil preFilledUtil = new PreFilledUtil();
                    surveyQuestionPanel.addView(preFilledUtil.createLayout(context, position, question));
                    utilList.add(preFilledUtil);
                    isNeedHideNextQuestion = false;
                    break;
                case TYPE_CHOICE:
                    MultiChoiceUtil multiChoiceUtil = new MultiChoiceUtil();
                    surveyQuestionPanel.addView(multiChoiceUtil.createLayout(context, position, question));
                    utilList.add(multiChoiceUtil);
                    isNeedHideNextQuestion = false;
                    break;

                case TYPE_PHOTO_EDIT:
                    EditTextPhotoUtil editTextPhotoUtil = new EditTextPhotoUtil();
                    surveyQuestionPanel.addView(editTextPhotoUtil.createLayout(context, question));
                    utilList.add(editTextPhotoUtil);
                    isNeedHideNextQuestion = false;
                    break;

            }

        }
    }


    /**
     * Only the first pre-filled util in the list is updated; the float is turned into text by
     * String.valueOf, so 3f becomes "3.0" and 2.5f becomes "2.5".
     */
    public void updatePreFilledSizeUtil(final float value) {
        for (Object object : utilList) {
            if (object instanceof PreFilledUtil) {
                PreFilledUtil preFilledUtil = (PreFilledUtil) object;
                preFilledUtil.updateQuestionAnswer(String.valueOf(value));
                return;
            }
        }
    }

    /**
     * Acts on the first photo-edit util only; the answer list is cleared to null before setupData
     * so the util is rebuilt with no answer, then its field is hidden.
     */
    public void hideEdittextPhotoUtil() {
        for (Object object : utilList) {
            if (object instanceof EditTextPhotoUtil) {
                EditTextPhotoUtil editTextPhotoUtil = (EditTextPhotoUtil) object;
                editTextPhotoUtil.getmQuestion().setAnswerList(null);
                editTextPhotoUtil.setupData();
                editTextPhotoUtil.hideEdittext();
                return;
            }
        }
    }

    /**
     * Gives the first photo-edit util an empty answer list rather than null before rebuilding and
     * showing it.
     */
    public void showEdittextPhotoUtil() {
        for (Object object : utilList) {
            if (object instanceof EditTextPhotoUtil) {
                EditTextPhotoUtil editTextPhotoUtil = (EditTextPhotoUtil) object;
                editTextPhotoUtil.getmQuestion().setAnswerList(new ArrayList<>());
                editTextPhotoUtil.setupData();
                editTextPhotoUtil.showEdittext();
                return;
            }
        }
    }

    /**
     * Either spinner's listener calls this. It does nothing unless both the "year_of_first_planting"
     * and "age_of_palm_trees" questions exist in the list. The check runs only once both have a
     * first answer.
     */
    private void checkPalmAndAgeOfTree() {
        if (yearOfPalmSpinnerUtil != null && ageOfTreeSpinnerUtil != null
                && yearOfPalmSpinnerUtil.getmQuestion().getAnswerList() != null && yearOfPalmSpinnerUtil.getmQuestion().getAnswerList().size() > 0
                && ageOfTreeSpinnerUtil.getmQuestion().getAnswerList() != null && ageOfTreeSpinnerUtil.getmQuestion().getAnswerList().size() > 0) {
            checkYearAndAgeRelevance();
        }
    }

    /**
     * Both spinners must have at least one answer, which checkPalmAndAgeOfTree makes sure of; the
     * year answer must parse as an integer or Integer.parseInt throws NumberFormatException.
     */
    private void checkYearAndAgeRelevance() {
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        String yearOfPalm = yearOfPalmSpinnerUtil.getmQuestion().getAnswerList().get(0).getAnswer();

        String ageOfTreeString = ageOfTreeSpinnerUtil.getmQuestion().getAnswerList().get(0).getAnswer();
        // Only the exact suffix " years" is removed, so "3-7 years" becomes "3-7"; any other
        // leftover text makes the parse below throw.
        ageOfTreeString = ageOfTreeString.replace(" years", "");

        int minAge = 0, maxAge = 0;
        int ageOfTree = currentYear - Integer.parseInt(yearOfPalm);
        // A tree planted in the current year counts as one year old.
        if (ageOfTree == 0) ageOfTree = 1;
        String type = null;

        // Ranges are checked before the ">" and "<" forms; an answer with none of the three signs
        // leaves type null.
        if (ageOfTreeString.contains("-")) {
            String[] minMaxStringArr = ageOfTreeString.split("-");
            minAge = Integer.parseInt(minMaxStringArr[0]);
            maxAge = Integer.parseInt(minMaxStringArr[1]);
            type = "between";
        } else if (ageOfTreeString.contains(">")) {
            // Splitting ">10" gives an empty first part and "10", so the bound is taken from index
            // 1; the "<" form is split the same way.
            String[] minMaxStringArr = ageOfTreeString.split(">");
            maxAge = Integer.parseInt(minMaxStringArr[1]);
            type = "above";
        } else if (ageOfTreeString.contains("<")) {
            String[] minMaxStringArr = ageOfTreeString.split("<");
            minAge = Integer.parseInt(minMaxStringArr[1]);
            type = "below";
        }

        Log.i("### Min-Max: ", ageOfTree + " : " + minAge + " : " + maxAge);
        // When type is null the warnings keep whatever state they had.
        if (null != type) {
            if (type.equalsIgnoreCase("between")) {
                // With "3-7", an age of 5 or of 9 hides the warnings, since any age at or above
                // the upper bound also passes; only an age below 3 shows them.
                if ((ageOfTree >= minAge && ageOfTree <= maxAge) || (ageOfTree >= maxAge)) {
                    yearOfPalmSpinnerUtil.hideWarningLayout();
                    ageOfTreeSpinnerUtil.hideWarningLayout();
                } else {
                    yearOfPalmSpinnerUtil.showWarningLayout();
                    ageOfTreeSpinnerUtil.showWarningLayout();
                }
            } else if (type.equalsIgnoreCase("above")) {
                // With ">10", the age must be strictly above 10; an age of exactly 10 shows the
                // warnings.
                if (ageOfTree > maxAge) {
                    yearOfPalmSpinnerUtil.hideWarningLayout();
                    ageOfTreeSpinnerUtil.hideWarningLayout();
                } else {
                    yearOfPalmSpinnerUtil.showWarningLayout();
                    ageOfTreeSpinnerUtil.showWarningLayout();
                }
            } else if (type.equalsIgnoreCase("below")) {
                // With "<3", the age must be strictly below 3; an age of 3 shows the warnings.
                if (ageOfTree < minAge) {
                    yearOfPalmSpinnerUtil.hideWarningLayout();
                    ageOfTreeSpinnerUtil.hideWarningLayout();
                } else {
                    yearOfPalmSpinnerUtil.showWarningLayout();
                    ageOfTreeSpinnerUtil.showWarningLayout();
                }
            }

        }
    }

    /**
     * questionId is the gate's position in questionList. It is used as an index into utilList, so
     * every question must have added exactly one util in returnDisplayLayout. A gate that is the
     * last question has nothing to show.
     */
    private void showNextQuestion(int questionId) {
        int position = questionId + 1;
        if (position >= utilList.size()) {
            return;
        }
        // Only these three util kinds can be revealed; any other kind after the gate is left as it
        // is.
        if (utilList.get(position) instanceof RadioButtonUtil) {
            RadioButtonUtil nextRadioButtonUtil = (RadioButtonUtil) utilList.get(position);
            nextRadioButtonUtil.getmQuestion().setCompleted(false);
            nextRadioButtonUtil.showRadioButton();
        } else if (utilList.get(position) instanceof SpinnerTwoUtil) {
            SpinnerTwoUtil nextSpinnerTwoUtil = (SpinnerTwoUtil) utilList.get(position);
            nextSpinnerTwoUtil.getmQuestion().setCompleted(false);
            nextSpinnerTwoUtil.showSpinner();
        } else if (utilList.get(position) instanceof RadioPeatUtil) {
            RadioPeatUtil radioPeatUtil = (RadioPeatUtil) utilList.get(position);
            // The peat question's answers are cleared to null before it is rebuilt, undoing the
            // "Yes" that hideRelatedQuestion gives it.
            radioPeatUtil.getmQuestion().setAnswerList(null);
            radioPeatUtil.getmQuestion().setCompleted(false);
            radioPeatUtil.setupData();
            radioPeatUtil.showRadioButton();
        }
    }

    /**
     * Hides the question after the gate. While each hidden RadioButtonUtil has a non-empty
     * identifier it is itself a gate, so its own follow-up is hidden as well. The chain stops at
     * the first non-gate, SpinnerTwoUtil, RadioPeatUtil or other util. Hiding cascades through a
     * chain, but showNextQuestion reveals only one step. The chain also stops at the end of the
     * list.
     */
    private void hideRelatedQuestion(int questionId) {
        int position = questionId + 1;
        boolean canBreak = true;

        // Keep hiding following radio questions while they carry an identifier
        while (canBreak && position < utilList.size()) {
            if (utilList.get(position) instanceof RadioButtonUtil) {
                RadioButtonUtil nextRadioButtonUtil = (RadioButtonUtil) utilList.get(position);
                // A hidden radio question loses its answers and is marked completed, then
                // setupData rebuilds it from the cleared list.
                nextRadioButtonUtil.hideRadioButton();
                nextRadioButtonUtil.getmQuestion().setAnswerList(null);
                nextRadioButtonUtil.getmQuestion().setCompleted(true);
                nextRadioButtonUtil.setupData();

                // A hidden question with an identifier is treated as a further gate, so its
                // follow-up is hidden too.
                if (nextRadioButtonUtil.getmQuestion().getIdentifier() != null && nextRadioButtonUtil.getmQuestion().getIdentifier().length() != 0) {
                    position ++;
                } else {
                    canBreak = false;
                }
            } else if (utilList.get(position) instanceof SpinnerTwoUtil) {
                SpinnerTwoUtil nextSpinnerTwoUtil = (SpinnerTwoUtil) utilList.get(position);
                nextSpinnerTwoUtil.hideSpinner();
                nextSpinnerTwoUtil.getmQuestion().setAnswerList(null);
                nextSpinnerTwoUtil.getmQuestion().setCompleted(true);
                nextSpinnerTwoUtil.setupData();
                canBreak = false;
            } else if (utilList.get(position) instanceof RadioPeatUtil) {
                RadioPeatUtil radioPeatUtil = (RadioPeatUtil) utilList.get(position);
                radioPeatUtil.hideRadioButton();
                // A hidden peat question is given a single "Yes" answer instead of being cleared,
                // and its completed flag is left unchanged.
                radioPeatUtil.getmQuestion().setAnswerList(new ArrayList<>());
                radioPeatUtil.getmQuestion().getAnswerList().add(new SurveyAnswer("Yes"));
                radioPeatUtil.setupData();
                canBreak = false;
            } else {
                canBreak = false;
            }
        }
    }

}
