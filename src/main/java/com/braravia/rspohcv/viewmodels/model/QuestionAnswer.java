/*
 * Holds one survey question by numeric id and string identifier, with its answers, its expansion
 * slots and nested questions of the same type, so a full questionnaire forms a tree. Each getter
 * returns the stored list reference itself, so changes made through it alter this object, and
 * every list stays null until it is set.
 */
package com.braravia.rspohcv.viewmodels.model;

import java.util.List;

public class QuestionAnswer {
    private int question_id;
    private String question_identifier;
    private List<SurveyAnswer> answerArray;
    /**
     * Self-referencing list, so code that walks a survey must recurse through it, and each level
     * may be null.
     */
    private List<QuestionAnswer> question;
    private List<ExpansionSlot> expansion;

    public int getQuestion_id() {
        return question_id;
    }

    public void setQuestion_id(int question_id) {
        this.question_id = question_id;
    }

    public String getQuestion_identifier() {
        return question_identifier;
    }

    public void setQuestion_identifier(String question_identifier) {
        this.question_identifier = question_identifier;
    }

    public List<SurveyAnswer> getAnswerArray() {
        return answerArray;
    }

    public void setAnswerArray(List<SurveyAnswer> answerArray) {
        this.answerArray = answerArray;
    }

    public List<QuestionAnswer> getQuestion() {
        return question;
    }

    public void setQuestion(List<QuestionAnswer> question) {
        this.question = question;
    }

    public List<ExpansionSlot> getExpansion() {
        return expansion;
    }

    public void setExpansion(List<ExpansionSlot> expansion) {
        this.expansion = expansion;
    }
}
