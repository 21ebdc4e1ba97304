/*
 * Describes one step of an expansion plot: a name, a status text, a completion flag and the
 * questions attached to the step.
 */
package com.braravia.rspohcv.viewmodels.model;

import java.util.ArrayList;
import java.util.List;

public class ExpansionPlotStep {

    private String expansionPlotStepName;
    private String expansionPlotStepStatus;
    private boolean isCompleted;
    /**
     * Starts as an empty list, so a step built with either constructor can be read without a null
     * check until a setter replaces the list.
     */
    private List<Question> survey73QuestionList = new ArrayList<>();

    public ExpansionPlotStep() {
    }

    /**
     * Leaves isCompleted false. The status string and the completed flag are separate fields, and
     * nothing here keeps them in step.
     */
    public ExpansionPlotStep(String stepName, String status) {
        this.expansionPlotStepName = stepName;
        this.expansionPlotStepStatus = status;
    }

    public String getExpansionPlotStepName() {
        return expansionPlotStepName;
    }

    public void setExpansionPlotStepName(String expansionPlotStepName) {
        this.expansionPlotStepName = expansionPlotStepName;
    }

    public String getExpansionPlotStepStatus() {
        return expansionPlotStepStatus;
    }

    public void setExpansionPlotStepStatus(String expansionPlotStepStatus) {
        this.expansionPlotStepStatus = expansionPlotStepStatus;
    }

    public boolean isCompleted() {
        return isCompleted;
    }

    public void setCompleted(boolean completed) {
        isCompleted = completed;
    }

    public List<Question> getSurvey73QuestionList() {
        return survey73QuestionList;
    }

    public void setSurvey73QuestionList(List<Question> survey73QuestionList) {
        this.survey73QuestionList = survey73QuestionList;
    }
}
