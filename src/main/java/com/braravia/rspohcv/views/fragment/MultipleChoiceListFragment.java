/*
 * Lets the user pick one or more answers from a list passed in the arguments as JSON, then writes
 * them back to a survey field. onCreateView fills optionList before initializeComponents builds
 * the adapter over that same list. Earlier choices from the comma-separated "choice" argument are
 * then restored. Each tap toggles both the option's chosen flag and selectedOptionList and
 * rebuilds selectedOption. Save, enabled only with at least one selection, writes that text into
 * the pre-filled views held by RSPOApplication and goes back; save and back share one 2-second
 * debounce.
 */
package com.braravia.rspohcv.views.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import com.braravia.rspohcv.R;
import com.braravia.rspohcv.helpers.util.StringUtil;
import com.braravia.rspohcv.helpers.widget.ExpandableHeightListView;
import com.braravia.rspohcv.viewmodels.model.DropdownAnswer;
import com.braravia.rspohcv.views.activity.BaseActivity;
import com.braravia.rspohcv.views.activity.RSPOApplication;
import com.braravia.rspohcv.views.adapter.OptionsListViewAdapter;
import com.balysv.materialripple.MaterialRippleLayout;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class controls the Multiple Choice List screen. This is applicable for list of options.
 */

public class MultipleChoiceListFragment extends BaseFragment {

    // Fragment parameters
    private FragmentActivity context;
    /**
     * Stays null when the arguments carry no "title" key.
     */
    private String toolbarTitle;
    /**
     * Kept so initializeComponents can read the "choice" key after onCreateView has parsed the
     * rest.
     */
    private Bundle bundle;

    private View view;
    private MaterialRippleLayout materialRippleLayout;
    /**
     * Built over optionList itself, so setChosen changes appear after notifyDataSetChanged.
     */
    private OptionsListViewAdapter optionsListViewAdapter;
    private List<DropdownAnswer> optionList;
    /**
     * Holds the chosen options in the order they were selected, which sets the order of the saved
     * text.
     */
    private List<DropdownAnswer> selectedOptionList;
    private Button saveButton;
    private long lastClickTime = 0;
    /**
     * Starts with a newline separator; the saved text is trimmed, so it never reaches the target
     * field.
     */
    private String selectedOption = "\n";

    // *********************************************************************************************
    // ****************************************  CREATE SECTION  **********************************

    // Default constructor.
    public MultipleChoiceListFragment() {

    }

    @Override
    public void onAttach(Activity activity) {
        context = (FragmentActivity) activity;
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_multiple_choice_list, container, false);

        optionList = new ArrayList<>();
        selectedOptionList = new ArrayList<>();

        // Get the data from the bundle
        bundle = getArguments();
        if (bundle != null) {
            // Get the toolbar title
            if (bundle.containsKey("title")) {
                toolbarTitle = bundle.getString("title");
            }

            // Get the all option value/s
            if (bundle.containsKey("options")) {
                // The "options" string is a JSON array of DropdownAnswer, appended in its own
                // order.
                DropdownAnswer[] options = new Gson().fromJson(bundle.getString("options"), DropdownAnswer[].class);
                optionList.addAll(Arrays.asList(options));
            }
        }

        // Setup the toolbar
        setupToolbar(context, view,
                toolbarTitle,
                R.mipmap.img_icon_leftchev,
                0,
                v -> {
                    // Shares lastClickTime with the save button, so a back tap within 2000 ms of a
                    // save, or of another back tap, is ignored.
                    if (SystemClock.elapsedRealtime() - lastClickTime < 2000L) {
                        return;
                    }
                    lastClickTime = SystemClock.elapsedRealtime();

                    context.onBackPressed();
                },
                null);

        // Runs after optionList is filled, because the adapter and the choice lookup both read it.
        initializeComponents();

        return view;
    }

    // *********************************************************************************************
    // *************************** INITIALIZATION/INTERACTION SECTION ******************************

    private void initializeComponents() {
        // Variable initializations
        materialRippleLayout = (MaterialRippleLayout) view.findViewById(R.id.materialRippleLayout);
        saveButton = (Button) view.findViewById(R.id.button_save);

        ExpandableHeightListView optionsListView = (ExpandableHeightListView) view.findViewById(R.id.listView_options);
        // The adapter and this fragment share the same list instance.
        optionsListViewAdapter = new OptionsListViewAdapter(context, optionList);

        // Set the listview in the list
        optionsListView.setExpanded(true);
        optionsListView.setAdapter(optionsListViewAdapter);
        optionsListViewAdapter.notifyDataSetChanged();

        // Check if selected option is not null, then check
        if (bundle != null && bundle.containsKey("choice")) {
            // A comma-separated list of earlier answers; for example "Oil, Rubber" splits into
            // "Oil" and " Rubber", each trimmed and matched ignoring case.
            String choice = bundle.getString("choice");
            if (!StringUtil.isNullOrEmpty(choice)) {
                String[] splitChoice = choice.split(",");
                int position;

                for (String splittedOption : splitChoice) {
                    position = getSelectedOptionPosition(splittedOption.trim());

                    // Choice texts with no matching option are skipped.
                    if (position != -1) {
                        optionList.get(position).setChosen(true);

                        if (selectedOptionList == null) {
                            selectedOptionList = new ArrayList<>();
                        }
                        selectedOptionList.add(optionList.get(position));
                    }
                }

                // Keep the restored choices as the text to save
                selectedOption = "\n";
                for (int i = 0, size = selectedOptionList.size(); i < size; i++) {
                    // Joins the restored answers with ", " after the leading newline; "Oil" and
                    // "Rubber" give "\nOil, Rubber".
                    selectedOption += selectedOptionList.get(i).getAnswer() + (size - 1 == i ? "" : ", ");
                }
            }

            // The list is refreshed and the save button state set even when the choice string was
            // empty.
            optionsListViewAdapter.notifyDataSetChanged();
            checkIfCanProceed();
        }

        // Each tap toggles the option: it is added and marked chosen if not yet selected,
        // otherwise unmarked and removed.
        optionsListView.setOnItemClickListener((parent, view1, position, id) -> {
            // Mark the item as chosen
            if (!selectedOptionList.contains(optionList.get(position))) {
                optionList.get(position).setChosen(true);
                selectedOptionList.add(optionList.get(position));
            } else {
                optionList.get(position).setChosen(false);
                selectedOptionList.remove(optionList.get(position));
            }

            optionsListViewAdapter.notifyDataSetChanged();

            // The text is rebuilt from scratch after every toggle; selecting A, then B, then
            // deselecting A leaves "\nB".
            selectedOption = "\n";

            for (int i = 0, size = selectedOptionList.size(); i < size; i++) {
                DropdownAnswer option = selectedOptionList.get(i);
                selectedOption += option.getAnswer() +
                        (selectedOptionList.size() - 1 == i ? "" :
                                (", "));
            }

            checkIfCanProceed();
        });
    }

    /**
     * This is for checking if all the values are correct to enable the save button.
     */
    private void checkIfCanProceed() {
        // At least one selection enables save; an empty selection disables it.
        if (selectedOptionList != null && selectedOptionList.size() > 0) {
            ((BaseActivity) context).enableButton(saveButton, v -> {
                if (SystemClock.elapsedRealtime() - lastClickTime < 2000L) {
                    return;
                }
                // The shared timestamp also blocks a back tap for 2000 ms after a save.
                lastClickTime = SystemClock.elapsedRealtime();

                // Check survey question with pre-filled field, if existing, and update the view
                // values
                RSPOApplication.getInstance().preFilledMultiChoiceLabelTextView.setVisibility(View.VISIBLE);
                // Trimming drops the leading newline, so the field receives text such as "Oil,
                // Rubber".
                RSPOApplication.getInstance().preFilledMultiChoiceEditText.setText(selectedOption.trim());

                // Returns to the previous screen once the pre-filled field is updated.
                context.onBackPressed();
            }, materialRippleLayout);
        } else {
            ((BaseActivity) context).disableButton(saveButton, materialRippleLayout);
        }
    }

    /**
     * This is used to get the position of a selected item.
     *
     * @param itemSelected - the name/text of the item to search
     *
     * @return - the position of the item to search
     */
    private int getSelectedOptionPosition(String itemSelected) {
        // Linear search returning the index of the first option whose answer equals the text
        // ignoring case, or -1 when none does.
        for (int i = 0; i < optionList.size(); i++) {
            if (optionList.get(i).getAnswer().equalsIgnoreCase(itemSelected)) {
                return i;
            }
        }

        return -1;
    }
}
