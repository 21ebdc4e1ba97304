package com.braravia.rspohcv.viewmodels.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped option of a question. chosen is the local multiple-choice flag and crosses
 * intents with the option as JSON.
 */
public class DropdownAnswer {

    @SerializedName("answer")
    private String answer;

    @SerializedName("chosen")
    private boolean chosen;

    public DropdownAnswer() {
    }

    public String getAnswer() {
        return answer;
    }

    public boolean isChosen() {
        return chosen;
    }

    public void setChosen(boolean chosen) {
        this.chosen = chosen;
    }
}
