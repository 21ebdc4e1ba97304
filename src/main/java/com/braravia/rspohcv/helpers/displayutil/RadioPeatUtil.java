/*
 * Renders one yes/no survey question whose "No" answer opens an editable list of forest or peat
 * areas, and keeps the radio state, the area list and the question's answer list in step.
 * createLayout inflates the row, finds its views, wires the tap, add, open and delete handlers,
 * then calls setupData to show what the question already holds. It must run before setupData,
 * showRadioButton or hideRadioButton, which use the views it stores in fields. The question's
 * answer list is the shared state: its first entry decides Yes or No and the whole list is given
 * to the adapter as its area list. Editing is turned off when the survey status is submitted or
 * uploaded.
 */
package com.braravia.rspohcv.helpers.displayutil;

import android.content.Context;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.braravia.rspohcv.R;
import com.braravia.rspohcv.helpers.util.SingletonUtil;
import com.braravia.rspohcv.helpers.util.StringUtil;
import com.braravia.rspohcv.helpers.widget.ExpandableHeightListView;
import com.braravia.rspohcv.viewmodels.model.Question;
import com.braravia.rspohcv.viewmodels.model.SurveyAnswer;
import com.braravia.rspohcv.views.activity.BaseActivity;
import com.braravia.rspohcv.views.activity.BaseDisplayActivity;
import com.braravia.rspohcv.views.activity.ForestPeatAreaDetailsActivity;
import com.braravia.rspohcv.views.activity.SurveyDetailActivity;
import com.braravia.rspohcv.views.adapter.ForestPeatAreaListViewAdapter;

import java.util.ArrayList;
import java.util.List;

public class RadioPeatUtil {

    private Question mQuestion;
    private Context mContext;
    private boolean mIsHidden;
    private LinearLayout radioButtonContentPanel;
    private RadioButton yesRadioButton, noRadioButton;
    private TextView yesTextView, noTextView;
    private ExpandableHeightListView expandableHeightListView;
    private ForestPeatAreaListViewAdapter areaListViewAdapter;
    /**
     * Chosen in createLayout from the label of the first dropdown answer; if that list is empty or
     * neither label matches, the value is left as it was, false on a new instance.
     */
    private boolean isPeat;
    /**
     * The question's position in the survey, written to SingletonUtil just before an area's detail
     * screen is opened.
     */
    private int mPosition;
    private TextView addAreaTextView;
    /**
     * Time of the last new-plantings dialog, on the elapsedRealtime clock; starting at 0 means any
     * tap later than 2000 ms after boot shows it.
     */
    private long lastClickTime = 0;

    public Question getmQuestion() {
        return mQuestion;
    }

    public void setmQuestion(Question mQuestion) {
        this.mQuestion = mQuestion;
    }

    /**
     * Inflates and wires the question row and returns it, already hidden when isHidden is true.
     * The context must be a BaseActivity, because every handler casts it to one and would throw a
     * ClassCastException otherwise.
     */
    public View createLayout(Context context, int position, Question question, boolean isHidden) {
        this.mQuestion = question;
        this.mPosition = position;
        this.mContext = context;
        this.mIsHidden = isHidden;
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // No parent is given, so the caller attaches the returned panel to its own container.
        radioButtonContentPanel = (LinearLayout) inflater.inflate(R.layout.content_field_radio_button, null);
        TextView textViewQuestion = radioButtonContentPanel.findViewById(R.id.textView_question);
        yesRadioButton = radioButtonContentPanel.findViewById(R.id.radioButton_yes);
        noRadioButton = radioButtonContentPanel.findViewById(R.id.radioButton_no);
        yesTextView = radioButtonContentPanel.findViewById(R.id.textView_yes);
        noTextView = radioButtonContentPanel.findViewById(R.id.textView_no);
        LinearLayout panelRadioButtonYes = radioButtonContentPanel.findViewById(R.id.panel_radioButton_yes);
        LinearLayout panelRadioButtonNo = radioButtonContentPanel.findViewById(R.id.panel_radioButton_no);
        ImageView imageViewTooltip = radioButtonContentPanel.findViewById(R.id.imageView_tooltip);
        expandableHeightListView = radioButtonContentPanel.findViewById(R.id.listView_expansion_plot_area);
        expandableHeightListView.setExpanded(true);
        addAreaTextView = radioButtonContentPanel.findViewById(R.id.textView_add_area);
        // The area list and add link stay hidden until the answer is No; setupData may show them
        // again further down.
        expandableHeightListView.setVisibility(View.GONE);
        addAreaTextView.setVisibility(View.GONE);
        textViewQuestion.setText(mQuestion.getQuestion());
        // "prompt_q8" is not a document to open but a marker that turns on the new-plantings
        // dialog in the Yes handler, so it gets no tooltip icon.
        if (StringUtil.isNullOrEmpty(mQuestion.getTooltip()) || mQuestion.getTooltip().equalsIgnoreCase("prompt_q8")) {
            imageViewTooltip.setVisibility(View.GONE);
        } else {
            imageViewTooltip.setVisibility(View.VISIBLE);
            imageViewTooltip.setOnClickListener(v -> ((BaseActivity) mContext).startPdfDocumentViewerActivity(mQuestion.getTooltip(), true));
        }
        // For example, a first dropdown answer of "add peat area" sets isPeat to true, because
        // equalsIgnoreCase ignores letter case; the adapter, the add label and the analytics
        // events all follow this flag.
        if (mQuestion.getDropdownAnswerList() != null && mQuestion.getDropdownAnswerList().size() > 0) {
            if (mQuestion.getDropdownAnswerList().get(0).getAnswer().equalsIgnoreCase("ADD FOREST AREA")) {
                isPeat = false;
            } else if (mQuestion.getDropdownAnswerList().get(0).getAnswer().equalsIgnoreCase("ADD PEAT AREA")) {
                isPeat = true;
            }
        }
        // Created only after isPeat is settled, since the adapter receives the flag when it is
        // built.
        areaListViewAdapter = new ForestPeatAreaListViewAdapter(mContext, isPeat);
        expandableHeightListView.setAdapter(areaListViewAdapter);
        areaListViewAdapter.notifyDataSetChanged();
        addAreaTextView.setText(isPeat ? mContext.getString(R.string.area_peat_add) : mContext.getString(R.string.area_forest_add));
        // Each tap logs an analytics event for the current area kind and appends one blank area
        // row.
        addAreaTextView.setOnClickListener(v -> {
            if (isPeat) {
                ((BaseActivity) mContext).trackAnalyticsEvent(mContext.getString(R.string.analytic_category_start_73_survey), mContext.getString(R.string.analytic_action_add_peat_area));
            } else {
                ((BaseActivity) mContext).trackAnalyticsEvent(mContext.getString(R.string.analytic_category_start_73_survey), mContext.getString(R.string.analytic_action_add_forest_area));
            }
            areaListViewAdapter.addNewArea();
            areaListViewAdapter.notifyDataSetChanged();
        });
        expandableHeightListView.setOnItemClickListener((parent, view, position1, id) -> {
            // The position is stored first, so that it is already set when the detail screen
            // starts; the result comes back under REQUEST_ADD_AREA with the tapped row index.
            SingletonUtil.getInstance().setSelectedPosition(mPosition);
            ((BaseActivity) mContext).startActivityForResult(ForestPeatAreaDetailsActivity.startActivity(mContext, (SurveyAnswer) areaListViewAdapter.getForestPeatAreaList().get(position1), isPeat, 0, position1), SurveyDetailActivity.REQUEST_ADD_AREA);
        });
        expandableHeightListView.setLongClickable(true);
        expandableHeightListView.setOnItemLongClickListener((parent, view, position1, id) -> {
            // Deletion is offered only while the list has more than one row, so the last row
            // cannot be removed. Returning true consumes the long press in every case, so no item
            // click follows it.
            if (areaListViewAdapter.getCount() > 1) {
                ((BaseActivity) mContext).promptButtonsDialog(mContext.getString(R.string.dialog_title_delete_forest_peat_area),
                        mContext.getString(R.string.dialog_desc_delete_forest_peat_area),
                        mContext.getString(R.string.yes),
                        mContext.getString(R.string.no),
                        v -> {
                            if (isPeat) {
                                ((BaseActivity) mContext).trackAnalyticsEvent(mContext.getString(R.string.analytic_category_start_73_survey), mContext.getString(R.string.analytic_action_delete_peat_area));
                            } else {
                                ((BaseActivity) mContext).trackAnalyticsEvent(mContext.getString(R.string.analytic_category_start_73_survey), mContext.getString(R.string.analytic_action_delete_forest_area));
                            }
                            areaListViewAdapter.removeNewArea(position1);
                            ((BaseActivity) mContext).dismissDialog();
                        },
                        v -> ((BaseActivity) mContext).dismissDialog());
            }
            return true;
        });
        // The buttons themselves never take taps; only the surrounding panels change the answer,
        // and only when their listeners are set below.
        yesRadioButton.setEnabled(false);
        yesRadioButton.setClickable(false);
        noRadioButton.setEnabled(false);
        noRadioButton.setClickable(false);
        // Once submitted or uploaded, the panels get no listeners, which makes the answer
        // read-only; tapping a row still opens its details.
        if (SingletonUtil.getInstance().getStatus() == BaseDisplayActivity.STATUS_SUBMITTED || SingletonUtil.getInstance().getStatus() == BaseDisplayActivity.STATUS_UPLOADED) {
            addAreaTextView.setVisibility(View.GONE);
        } else {
            panelRadioButtonYes.setOnClickListener(v -> {
                ((BaseActivity) mContext).hideKeyboard(true);
                // Selecting Yes clears No so that only one choice shows as checked, since the
                // buttons are not kept in step by a group here.
                yesRadioButton.setChecked(true);
                yesTextView.setTextColor(ContextCompat.getColor(mContext, R.color.colorPrimary));
                if (noRadioButton.isChecked()) {
                    noRadioButton.setChecked(false);
                    noTextView.setTextColor(ContextCompat.getColor(mContext, R.color.color_edit_text_hint));
                }
                if (!StringUtil.isNullOrEmpty(mQuestion.getTooltip()) && mQuestion.getTooltip().equalsIgnoreCase("prompt_q8")) {
                    // mis-clicking prevention, using threshold of 2000 ms
                    // A tap inside the window skips only the dialog; the answer list is still
                    // replaced below.
                    if (SystemClock.elapsedRealtime() - lastClickTime >= 2000) {
                        lastClickTime = SystemClock.elapsedRealtime();
                        ((BaseActivity) mContext).promptDialog(mContext.getString(R.string.dialog_title_new_plantings), mContext.getString(R.string.dialog_desc_new_plantings), null, null, v1 -> ((BaseActivity) mContext).dismissDialog(), null);
                    }
                }
                // Yes replaces the whole answer list with a single "Yes" entry, so any areas
                // entered under No are dropped; for example [marker, area1, area2] becomes
                // ["Yes"].
                List<SurveyAnswer> forestPeatAreaList = new ArrayList<>();
                forestPeatAreaList.add(new SurveyAnswer("Yes"));
                mQuestion.setAnswerList(forestPeatAreaList);
                areaListViewAdapter.setForestPeatAreaList(mQuestion.getAnswerList());
                areaListViewAdapter.notifyDataSetChanged();
                expandableHeightListView.setVisibility(View.GONE);
                addAreaTextView.setVisibility(View.GONE);
            });
            panelRadioButtonNo.setOnClickListener(v -> {
                ((BaseActivity) mContext).hideKeyboard(true);
                noRadioButton.setChecked(true);
                noTextView.setTextColor(ContextCompat.getColor(mContext, R.color.colorPrimary));
                // No starts a fresh list with a single entry whose answer is empty. setupData
                // reads any first answer other than "Yes" as No. Tapping No again while it is
                // already chosen also resets the list and drops the areas entered so far.
                List<SurveyAnswer> forestPeatAreaList = new ArrayList<>();
                forestPeatAreaList.add(new SurveyAnswer(""));
                mQuestion.setAnswerList(forestPeatAreaList);
                areaListViewAdapter.setForestPeatAreaList(mQuestion.getAnswerList());
                areaListViewAdapter.notifyDataSetChanged();
                expandableHeightListView.setVisibility(View.VISIBLE);
                addAreaTextView.setVisibility(View.VISIBLE);
                if (yesRadioButton.isChecked()) {
                    yesRadioButton.setChecked(false);
                    yesTextView.setTextColor(ContextCompat.getColor(mContext, R.color.color_edit_text_hint));
                }
            });
        }
        // Runs after the handlers and default visibility are set, so the stored answer overrides
        // those defaults.
        setupData();
        if (mIsHidden) {
            radioButtonContentPanel.setVisibility(View.GONE);
        }
        return radioButtonContentPanel;
    }

    /**
     * Syncs the radio state, colours and list visibility with the question's current answer list
     * and hands that list to the adapter. A first answer of "Yes", in any letter case, means Yes;
     * any other non-null value means No.
     */
    public void setupData() {
        if (mQuestion.getAnswerList() != null && mQuestion.getAnswerList().size() > 0) {
            List<SurveyAnswer> forestPeatAreaList = mQuestion.getAnswerList();
            // When the first entry or its answer is null, the radio state is left as it is, but
            // the list is still handed to the adapter below.
            if (forestPeatAreaList.get(0) != null && forestPeatAreaList.get(0).getAnswer() != null) {
                if (forestPeatAreaList.get(0).getAnswer().equalsIgnoreCase("Yes")) {
                    yesRadioButton.setChecked(true);
                    yesTextView.setTextColor(ContextCompat.getColor(mContext, R.color.colorPrimary));
                    noRadioButton.setChecked(false);
                    noTextView.setTextColor(ContextCompat.getColor(mContext, R.color.color_edit_text_hint));
                    expandableHeightListView.setVisibility(View.GONE);
                    addAreaTextView.setVisibility(View.GONE);
                } else {
                    yesRadioButton.setChecked(false);
                    yesTextView.setTextColor(ContextCompat.getColor(mContext, R.color.color_edit_text_hint));
                    noRadioButton.setChecked(true);
                    noTextView.setTextColor(ContextCompat.getColor(mContext, R.color.colorPrimary));
                    expandableHeightListView.setVisibility(View.VISIBLE);
                    // The add link comes back only while the survey can still be edited; the area
                    // rows themselves stay visible so they can be viewed.
                    if (SingletonUtil.getInstance().getStatus() != BaseDisplayActivity.STATUS_SUBMITTED && SingletonUtil.getInstance().getStatus() != BaseDisplayActivity.STATUS_UPLOADED) {
                        addAreaTextView.setVisibility(View.VISIBLE);
                    }
                }
            }
            areaListViewAdapter.setForestPeatAreaList(mQuestion.getAnswerList());
            areaListViewAdapter.notifyDataSetChanged();
        } else {
            yesRadioButton.setChecked(false);
            yesTextView.setTextColor(ContextCompat.getColor(mContext, R.color.color_edit_text_hint));
            noRadioButton.setChecked(false);
            noTextView.setTextColor(ContextCompat.getColor(mContext, R.color.color_edit_text_hint));
            // A null or empty list is passed to the adapter unchanged, and both choices are shown
            // unselected.
            areaListViewAdapter.setForestPeatAreaList(mQuestion.getAnswerList());
            areaListViewAdapter.notifyDataSetChanged();
            expandableHeightListView.setVisibility(View.GONE);
            addAreaTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Needs createLayout to have run first, since the panel field is set only there.
     */
    public void showRadioButton() {
        radioButtonContentPanel.setVisibility(View.VISIBLE);
    }

    public void hideRadioButton() {
        radioButtonContentPanel.setVisibility(View.GONE);
    }
}
