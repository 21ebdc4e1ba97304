/*
 * Holds one survey question as Gson reads it from JSON and writes it back, with plain fields for
 * its text and metadata, two lists of further Gson-mapped objects, and a list of Question itself,
 * so questions nest to any depth. Getters hand back the stored list objects, so a change made
 * through them changes this question. Only answerList, completed, expansionId and
 * expansionQuestionAnswerList have setters.
 */
package com.braravia.rspohcv.viewmodels.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson-mapped survey question with its options and, once answered, its answers. type is one of
 * DisplayLayoutUtil's layout constants. completed is a local flag; expansionQuestionAnswerList
 * holds, for a 7.3 expansion plot, that plot's own questions.
 */
public class Question {

    /**
     * Gson leaves int fields at 0 and object fields at null when their key is missing from the
     * JSON.
     */
    @SerializedName("id")
    private int id;

    @SerializedName("type")
    private int type;

    @SerializedName("question")
    private String question;

    @SerializedName("identifier")
    private String identifier;

    @SerializedName("definition")
    private String definition;

    @SerializedName("title")
    private String title;

    @SerializedName("tooltip")
    private String tooltip;

    @SerializedName("arrangement_order")
    private int arrangementOrder;

    @SerializedName("survey_identifier_id")
    private int surveyIdentifierId;

    /**
     * Null when the JSON carries no dropdown_answer_list key.
     */
    @SerializedName("dropdown_answer_list")
    private List<DropdownAnswer> dropdownAnswerList;

    /**
     * Null until the question is answered.
     */
    @SerializedName("answer_list")
    private List<SurveyAnswer> answerList;

    /**
     * Serialized with the question, so the flag survives the question being turned into JSON and
     * read back; a missing key reads as false.
     */
    @SerializedName("completed")
    private boolean completed;

    @SerializedName("expansion_id")
    private int expansionId;

    /**
     * Holds the Question type itself, so Gson reads and writes nested questions recursively. It
     * stays null unless the JSON or the setter supplies it.
     */
    @SerializedName("expansion_question_answer_list")
    private List<Question> expansionQuestionAnswerList;

    public Question() {
    }

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getQuestion() {
        return question;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getDefinition() {
        return definition;
    }

    public String getTitle() {
        return title;
    }

    public String getTooltip() {
        return tooltip;
    }

    public int getArrangementOrder() {
        return arrangementOrder;
    }

    public int getSurveyIdentifierId() {
        return surveyIdentifierId;
    }

    public List<DropdownAnswer> getDropdownAnswerList() {
        return dropdownAnswerList;
    }

    public List<SurveyAnswer> getAnswerList() {
        return answerList;
    }

    /**
     * Replaces the list object itself, so anyone still holding the old list no longer sees this
     * question's answers.
     */
    public void setAnswerList(List<SurveyAnswer> answerList) {
        this.answerList = answerList;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public int getExpansionId() {
        return expansionId;
    }

    public void setExpansionId(int expansionId) {
        this.expansionId = expansionId;
    }

    public List<Question> getExpansionQuestionAnswerList() {
        return expansionQuestionAnswerList;
    }

    public void setExpansionQuestionAnswerList(List<Question> expansionQuestionAnswerList) {
        this.expansionQuestionAnswerList = expansionQuestionAnswerList;
    }
}
