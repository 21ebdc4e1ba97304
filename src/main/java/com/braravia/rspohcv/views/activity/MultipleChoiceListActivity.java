/*
 * Lets the user tick any number of options from a list and returns them as one comma-separated
 * string. Callers build the launch Intent with startActivity, which marks the options already in
 * the previous answer as chosen and passes the whole list as JSON. onCreate restores the list,
 * each tap toggles one option, and Save returns the chosen answers under "multiChoiceAnswer" with
 * RESULT_OK.
 */
package com.braravia.rspohcv.views.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import com.braravia.rspohcv.R;
import com.braravia.rspohcv.helpers.widget.ExpandableHeightListView;
import com.braravia.rspohcv.viewmodels.model.DropdownAnswer;
import com.braravia.rspohcv.views.adapter.OptionsListViewAdapter;
import com.balysv.materialripple.MaterialRippleLayout;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MultipleChoiceListActivity extends BaseActivity {
    private Context mContext;
    private MaterialRippleLayout materialRippleLayout;
    private Button saveButton;
    /**
     * Filled in onCreate before the adapter is built, so the adapter and the tap handler share
     * this one list.
     */
    private final List<DropdownAnswer> optionList = new ArrayList<>();
    private OptionsListViewAdapter optionsListViewAdapter;
    // Prevent double clicking
    private long lastClickTime = 0;

    /**
     * Splits chosenAnswer on commas and marks each option chosen only when its answer text matches
     * one part exactly; "A,C" over options A, B and C marks A and C. An empty chosenAnswer leaves
     * the chosen flags as they are, and chosenAnswer must not be null. The caller's option objects
     * are changed in place before being serialized.
     */
    public static Intent startActivity(Context context, List<DropdownAnswer> options, String chosenAnswer) {
        Intent intent = new Intent(context, MultipleChoiceListActivity.class);
        if (chosenAnswer.length() > 0) {
            String[] answerStringArray = chosenAnswer.split(",");
            List<String> answerStringList = new ArrayList<String>(Arrays.asList(answerStringArray));
            for (DropdownAnswer dropdownAnswer : options) {
                dropdownAnswer.setChosen(answerStringList.contains(dropdownAnswer.getAnswer()));
            }
        }
        intent.putExtra("options", new Gson().toJson(options));
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multiple_choice_list);
        mContext = this;

        // Requires the "options" extra written by startActivity.
        DropdownAnswer[] options = new Gson().fromJson(getIntent().getStringExtra("options"), DropdownAnswer[].class);
        optionList.addAll(Arrays.asList(options));
        initializeComponents();
        setupSaveToolbar(getString(R.string.toolbar_title_land_current_use), R.mipmap.img_icon_leftchev, (View view) -> {
            MultipleChoiceListActivity.this.onBackPressed();
        }, null);
        initializeComponents();
    }

    private void initializeComponents() {
        materialRippleLayout = (MaterialRippleLayout) findViewById(R.id.materialRippleLayout);
        saveButton = findViewById(R.id.button_save);

        ExpandableHeightListView options_listView = findViewById(R.id.listView_options);
        optionsListViewAdapter = new OptionsListViewAdapter(this, optionList);
        options_listView.setExpanded(true);
        options_listView.setAdapter(optionsListViewAdapter);
        optionsListViewAdapter.notifyDataSetChanged();

        // Save sets the result and then closes through onBackPressed; a second tap within 2000 ms
        // is ignored.
        enableButton(saveButton, (View view) -> {
            // Prevent double clicking
            if ((SystemClock.elapsedRealtime() - lastClickTime) < 2000) {
                return;
            }
            lastClickTime = SystemClock.elapsedRealtime();

            Intent intent = new Intent();
            intent.putExtra("multiChoiceAnswer", getAnswerString());
            setResult(RESULT_OK, intent);
            MultipleChoiceListActivity.this.onBackPressed();
        }, materialRippleLayout);

        options_listView.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> {
            // Each tap flips only the tapped option, so any number of options can be chosen.
            optionList.get(position).setChosen(!optionList.get(position).isChosen());
            optionsListViewAdapter.notifyDataSetChanged();
        });
    }

    /**
     * Joins the chosen answers in list order with commas and no spaces; chosen A and C give "A,C",
     * and nothing chosen gives an empty string.
     */
    private String getAnswerString() {
        String answer = "";
        for (DropdownAnswer dropdownAnswer : optionList) {
            if (dropdownAnswer.isChosen()) {
                answer = (answer.length() > 0 ? answer + "," : answer) + dropdownAnswer.getAnswer();
            }
        }
        return answer;
    }
}
