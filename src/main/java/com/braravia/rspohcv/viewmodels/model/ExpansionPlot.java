/*
 * Pairs a plot name with its ordered list of steps; the class only stores the two values and hands
 * them back.
 */
package com.braravia.rspohcv.viewmodels.model;

import java.util.ArrayList;
import java.util.List;

public class ExpansionPlot {

    private String expansionPlotName;
    /**
     * The only constructor always replaces this initial empty list with its argument, so the list
     * held is the caller's own object, or null if null was passed.
     */
    private List<ExpansionPlotStep> expansionPlotStepList = new ArrayList<>();

    public ExpansionPlot(String expansionPlotName, List<ExpansionPlotStep> expansionPlotStepList) {
        this.expansionPlotName = expansionPlotName;
        this.expansionPlotStepList = expansionPlotStepList;
    }

    public String getExpansionPlotName() {
        return expansionPlotName;
    }

    public void setExpansionPlotName(String expansionPlotName) {
        this.expansionPlotName = expansionPlotName;
    }

    public List<ExpansionPlotStep> getExpansionPlotStepList() {
        return expansionPlotStepList;
    }

    public void setExpansionPlotStepList(List<ExpansionPlotStep> expansionPlotStepList) {
        this.expansionPlotStepList = expansionPlotStepList;
    }
}
