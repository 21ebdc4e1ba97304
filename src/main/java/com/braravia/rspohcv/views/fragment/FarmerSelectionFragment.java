/*
 * Lets the user pick a farmer from a spinner and a survey type, then starts the matching survey
 * screen. onCreateView either fetches farmers from the server through allFarmersGetRequest or
 * reads them from the cached user. Both paths end in populateFarmerNameList, which builds the
 * spinner's name list with a hint at index 0 and only then calls initializeComponents to wire up
 * the views. The spinner, its adapter, the label and hint views and the name list are static, so
 * the static addNewFarmer can update the live spinner and the cached user data. checkIfCanProceed
 * enables the next button only when a farmer and a survey type are both chosen, and it treats the
 * spinner position minus one as an index into the cached farmer list.
 */
package com.braravia.rspohcv.views.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.braravia.rspohcv.R;
import com.braravia.rspohcv.helpers.util.AppUtil;
import com.braravia.rspohcv.helpers.util.CacheManagerUtil;
import com.braravia.rspohcv.helpers.util.DateTimeUtil;
import com.braravia.rspohcv.helpers.util.FragmentUtil;
import com.braravia.rspohcv.helpers.util.SentryUtils;
import com.braravia.rspohcv.helpers.util.StringUtil;
import com.braravia.rspohcv.helpers.widget.AnimatedRobotoMediumTextView;
import com.braravia.rspohcv.helpers.widget.PopupDismissCatchableSpinner;
import com.braravia.rspohcv.viewmodels.model.Farmer;
import com.braravia.rspohcv.viewmodels.model.Question;
import com.braravia.rspohcv.viewmodels.model.ResponseMessage;
import com.braravia.rspohcv.viewmodels.model.User;
import com.braravia.rspohcv.viewmodels.service.OkHttpListener;
import com.braravia.rspohcv.views.activity.BaseActivity;
import com.braravia.rspohcv.views.activity.Survey73Activity;
import com.braravia.rspohcv.views.activity.SurveyDetailActivity;
import com.balysv.materialripple.MaterialRippleLayout;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class FarmerSelectionFragment extends BaseFragment {

    /**
     * Bundle key under which newInstant stores the farmer as Gson JSON; initializeComponents reads
     * it back to preselect the spinner.
     */
    private static final String EXTRA_FARMER = "EXTRA_FARMER";

    /**
     * Activity set in onAttach and shared by the static methods and the network callbacks;
     * onCreateView reads it, so onAttach must already have run.
     */
    private static FragmentActivity context;
    private View view;
    /**
     * 1 selects the 5_2 survey and 2 selects the 7_3 survey; it stays 0 until a survey panel is
     * tapped, and checkIfCanProceed starts nothing for 0.
     */
    private int surveyType;
    private static List<Farmer> farmerList;
    private static PopupDismissCatchableSpinner selectFarmerSpinner;
    private static ArrayAdapter<String> spinnerArrayAdapter;
    private static TextView selectFarmerHintTextView;
    private static AnimatedRobotoMediumTextView selectFarmerLabelTextView;
    /**
     * Backing list of the spinner adapter. Index 0 is the hint, so the farmer at list index i
     * appears at spinner position i + 1. populateFarmerNameList replaces it with a new list each
     * time.
     */
    private static List<String> farmerNameList;
    private Button nextButton;
    protected static ScrollView scrollView;
    private LinearLayout dataLoadingPanel;
    private ImageView survey52RoundedImageView, survey73RoundedImageView;
    /**
     * Label of the chosen survey type; a non-empty value is one of the two conditions for enabling
     * the next button.
     */
    private String type;
    private View borderOverlay52;
    private View borderOverlay73;
    private MaterialRippleLayout materialRippleLayout;
    /**
     * Elapsed-realtime stamp of the last accepted tap, shared by the create-farmer link and the
     * next button, so a single 2000 ms window covers both.
     */
    private long lastClickTime = 0;

    /**
     * Serializes the farmer to JSON in the arguments bundle; the fragment deserializes it in
     * initializeComponents to preselect that farmer's name.
     */
    public static Fragment newInstant(Farmer farmer) {
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_FARMER, new Gson().toJson(farmer));

        FarmerSelectionFragment fragment = new FarmerSelectionFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Merges a farmer into the cached user's list by register number, ignoring case. A match only
     * receives the new id; otherwise the farmer is appended. The static spinner is updated if it
     * exists, and the list is saved. Example: the cache holds A and B; adding C gives the names
     * [hint, A, B, C] and selects position 3, while re-adding B selects position 2.
     */
    public static void addNewFarmer(Context context, Farmer newFarmer) {
        int position = -1;
        User user = CacheManagerUtil.getInstance().getUserData(context);
        List<Farmer> allFarmers = user.getFarmerList();
        allFarmers = allFarmers != null ? allFarmers : new ArrayList<Farmer>();
        boolean isNewFarmer = true;

        // Linear scan in which the first case-insensitive register number match wins, and its
        // index is kept for the update and the spinner selection.
        for (int x = 0; x < allFarmers.size(); x++) {
            if (allFarmers.get(x).getRegisterNo().equalsIgnoreCase(newFarmer.getRegisterNo())) {
                isNewFarmer = false;
                position = x;
                break;
            }
        }
        if (isNewFarmer) {
            allFarmers.add(newFarmer);
        } else {
            allFarmers.get(position).setId(newFarmer.getId());
        }

        // Only a new farmer adds a name; an existing farmer's name is already in the list.
        if (farmerNameList != null && isNewFarmer) {
            farmerNameList.add(newFarmer.getFullName());
        }
        if (spinnerArrayAdapter != null) {
            spinnerArrayAdapter.notifyDataSetChanged();
        }
        if (selectFarmerSpinner != null) {
            if (farmerNameList != null) {
                // A new name was appended last, so the last index selects it. A known farmer sits
                // one slot after its list index.
                selectFarmerSpinner.setSelection(isNewFarmer ? farmerNameList.size() - 1 : position + 1);
            }
            // The label view is set in the same initializeComponents pass as the spinner, so a
            // non-null spinner implies it is available.
            selectFarmerLabelTextView.slideUp();
            selectFarmerSpinner.setVisibility(View.VISIBLE);
        }

        // The user is read again and only its farmer list is replaced before saving. This also
        // stores the list created above when the cache had none.
        user = CacheManagerUtil.getInstance().getUserData(context);
        user.setFarmerList(allFarmers);
        CacheManagerUtil.getInstance().saveUserData(context, user);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_farmer_selection, container, false);
        dataLoadingPanel = (LinearLayout) view.findViewById(R.id.panel_data_loading);

        // Online, the request's callbacks fill the list later; offline, the cached farmers fill it
        // at once. Either way the views are wired only once a name list exists, and the loading
        // panel stays up until then.
        if (AppUtil.isNetworkConnected(context)) {
            allFarmersGetRequest();
        } else {
            farmerList = CacheManagerUtil.getInstance().getUserData(context).getFarmerList();
            populateFarmerNameList(farmerList);
        }

        setupToolbar(context, view,
                getString(R.string.toolbar_title_survey_setup),
                R.mipmap.img_icon_leftchev, 0, v -> context.onBackPressed(),
                null);
        return view;
    }

    /**
     * Requires farmerNameList to be built first, because the adapter is constructed over it. It
     * runs on every populateFarmerNameList call, so the adapter and listeners are created again
     * each time.
     */
    private void initializeComponents() {
        materialRippleLayout = view.findViewById(R.id.materialRippleLayout);
        scrollView = view.findViewById(R.id.scrollView);
        selectFarmerLabelTextView = view.findViewById(R.id.textView_label_select_farmer);
        selectFarmerHintTextView = view.findViewById(R.id.textView_hint_select_farmer);
        selectFarmerSpinner = view.findViewById(R.id.spinner_select_farmer);
        // The spinner stays hidden until the panel is tapped, a farmer is preselected or
        // addNewFarmer reveals it.
        selectFarmerSpinner.setVisibility(View.INVISIBLE);
        RelativeLayout selectFarmerPanel = view.findViewById(R.id.panel_select_farmer);

        selectFarmerPanel.setOnClickListener(v -> {
            selectFarmerLabelTextView.slideUp();
            selectFarmerSpinner.setVisibility(View.VISIBLE);
            selectFarmerSpinner.performClick();
        });

        // While the hint is selected, the label slides up when the popup opens and slides back
        // down on dismiss, so the hint text shows only while the popup is closed.
        selectFarmerSpinner.addOnPopupOpenListener(() -> {
            if (selectFarmerSpinner.getSelectedItemPosition() == 0) {
                selectFarmerLabelTextView.slideUp();
                selectFarmerHintTextView.setVisibility(View.INVISIBLE);
            }
        });

        selectFarmerSpinner.addOnPopupDismissListener(dialog -> {
            if (selectFarmerSpinner.getSelectedItemPosition() == 0) {
                selectFarmerLabelTextView.slideDown();
                selectFarmerHintTextView.setVisibility(View.VISIBLE);
            }
        });

        // Position 0 holds the hint. It is disabled so it cannot be chosen, and it is drawn in the
        // hint color in the dropdown.
        spinnerArrayAdapter = new ArrayAdapter<String>(context, R.layout.content_spinner_item, farmerNameList) {
            @Override
            public boolean isEnabled(int position) {
                return position != 0;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                TextView tv = (TextView) view;
                tv.setTextColor(position == 0
                        ? ContextCompat.getColor(context, R.color.color_edit_text_hint)
                        : ContextCompat.getColor(context, R.color.color_text_general));
                return view;
            }
        };
        // Dropdown rows use a different layout from the closed spinner's own row.
        spinnerArrayAdapter.setDropDownViewResource(R.layout.content_spinner_item_selected);
        selectFarmerSpinner.setAdapter(spinnerArrayAdapter);

        Bundle bundle = getArguments();
        Farmer farmer = null;

        // When a farmer was passed in, the label and hint are set as if it had been chosen, and
        // the spinner is moved to the position BaseActivity finds for that full name.
        if (bundle != null && bundle.containsKey(EXTRA_FARMER)) {
            farmer = new Gson().fromJson(bundle.getString(EXTRA_FARMER), Farmer.class);
        }

        if (farmer != null) {
            selectFarmerLabelTextView.slideUp();
            selectFarmerHintTextView.setVisibility(View.INVISIBLE);
            selectFarmerSpinner.setSelection(((BaseActivity) context).getSelectedItemSpinnerPosition(farmerNameList, farmer.getFullName()));
            selectFarmerSpinner.setVisibility(View.VISIBLE);
        }

        // Position 0 restores the hint; any selection re-evaluates whether the next button can be
        // enabled.
        selectFarmerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The handler does nothing unless a row view is passed in.
                if (view != null) {
                    ((BaseActivity) context).trackAnalyticsEvent(context.getString(R.string.analytic_category_start_survey),
                            context.getString(R.string.analytic_action_select_farmer));
                    TextView selectFarmerTextView = view.findViewById(R.id.textView_selected_spinner);
                    if (position > 0) {
                        selectFarmerHintTextView.setVisibility(View.INVISIBLE);
                    } else {
                        selectFarmerLabelTextView.slideDown();
                        selectFarmerHintTextView.setVisibility(View.VISIBLE);
                        selectFarmerTextView.setVisibility(View.INVISIBLE);
                    }

                    checkIfCanProceed();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        TextView createNewFarmerTextView = view.findViewById(R.id.textView_create_new_farmer);
        // Taps within 2000 ms of the last accepted tap are ignored; an accepted tap opens
        // CreateFarmerFragment into panel_new_farmer under the tag NEW_FARMER.
        createNewFarmerTextView.setOnClickListener(v -> {
            // Prevent multiple clicks
            if (SystemClock.elapsedRealtime() - lastClickTime < 2000) {
                return;
            }
            ((BaseActivity) context).trackAnalyticsEvent(context.getString(R.string.analytic_category_start_survey),
                    context.getString(R.string.analytic_action_tap_create_farmer));
            lastClickTime = SystemClock.elapsedRealtime();
            FragmentUtil.openNewFragment(context, new CreateFarmerFragment(),
                    R.anim.enter, R.anim.exit,
                    R.id.panel_new_farmer, "NEW_FARMER");
        });

        // 5_2 and 7_3 variables initialization
        RelativeLayout survey52RelativeLayout = view.findViewById(R.id.panel_survey_52);
        survey52RoundedImageView = view.findViewById(R.id.roundedImageView_survey_52);
        borderOverlay52 = view.findViewById(R.id.border_overlay_52);
        RelativeLayout survey73RelativeLayout = view.findViewById(R.id.panel_survey_73);
        survey73RoundedImageView = view.findViewById(R.id.roundedImageView_survey_73);
        borderOverlay73 = view.findViewById(R.id.border_overlay_73);

        applyRoundedBitmap(survey52RoundedImageView, R.mipmap.img_bg_52survey);
        applyRoundedBitmap(survey73RoundedImageView, R.mipmap.img_bg_73survey);

        // Each panel sets both the numeric survey type and its label, shows its own border and
        // hides the other, so only one survey is highlighted.
        survey52RelativeLayout.setOnClickListener(v -> {
            surveyType = 1;
            type = getString(R.string.survey_type_5_2);
            borderOverlay52.setVisibility(View.VISIBLE);
            borderOverlay73.setVisibility(View.GONE);
            checkIfCanProceed();
        });

        survey73RelativeLayout.setOnClickListener(v -> {
            surveyType = 2;
            type = getString(R.string.survey_type_7_3);
            borderOverlay73.setVisibility(View.VISIBLE);
            borderOverlay52.setVisibility(View.GONE);
            checkIfCanProceed();
        });

        TextView instructionTextView = view.findViewById(R.id.textView_instruction_choose_survey);
        // Setting the underline flag with OR keeps the paint flags that are already set.
        instructionTextView.setPaintFlags(instructionTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        instructionTextView.setOnClickListener(v -> {
            ((BaseActivity) context).trackAnalyticsEvent(context.getString(R.string.analytic_category_start_survey),
                    context.getString(R.string.analytic_action_tap_on_help));
            ((BaseActivity) context).startPdfDocumentViewerActivity("HCV Scenarios.pdf", true);
        });

        // Survey initialization
        nextButton = view.findViewById(R.id.button_next);
        // Until both choices are made, this handler only warns about a missing farmer;
        // checkIfCanProceed passes its own click handler to enableButton once both are set.
        nextButton.setOnClickListener(v -> {
            if (selectFarmerSpinner.getSelectedItemPosition() == 0) {
                Toast.makeText(context, getString(R.string.toast_select_farmer), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Decodes the resource into a bitmap and wraps it in an anti-aliased drawable with corners of
     * 8 dp converted to pixels by screen density. For example, a density of 2.0 gives a 16 px
     * radius.
     */
    private void applyRoundedBitmap(ImageView roundedImageView, int drawableId) {
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), drawableId);
        RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
        float cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        roundedBitmapDrawable.setCornerRadius(cornerRadius);
        roundedBitmapDrawable.setAntiAlias(true);
        roundedImageView.setImageDrawable(roundedBitmapDrawable);
    }

    /**
     * To check if the user can proceed to next screen
     * - User has selected a farmer from the spinner and a survey type
     */
    private void checkIfCanProceed() {
        // The cached list is read each time this runs and captured by the click handler. The
        // spinner position minus one indexes it, so its order must match the name list.
        User user = CacheManagerUtil.getInstance().getUserData(context);
        List<Farmer> allFarmers = user.getFarmerList();

        if (selectFarmerSpinner.getSelectedItemPosition() != 0 &&
                !StringUtil.isNullOrEmpty(type)) {
            ((BaseActivity) context).enableButton(nextButton, v -> {
                // Prevent multiple clicks
                if (SystemClock.elapsedRealtime() - lastClickTime < 2000) {
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();
                List<Question> questionList;
                // Removes the hint offset: spinner position 3 maps to list index 2, the third
                // farmer.
                int farmerNamePosition = selectFarmerSpinner.getSelectedItemPosition() - 1;

                // Rejects the hint position and any index past the end of the cached list, showing
                // a toast instead of starting a survey.
                if (farmerNamePosition < 0 || farmerNamePosition >= allFarmers.size()) {
                    Toast.makeText(context, "Invalid selection. Please select a farmer.", Toast.LENGTH_SHORT).show();
                    return;
                }

                Farmer farmer = allFarmers.get(farmerNamePosition);

                // Type 1 opens the 5_2 survey with the cached questions, type 2 opens the 7_3
                // survey, and any other value does nothing. Both branches finish the activity
                // after starting the next one.
                if (surveyType == 1) {
                    try {
                        ((BaseActivity) context).trackAnalyticsEvent(context.getString(R.string.analytic_category_start_survey),
                                context.getString(R.string.analytic_action_start_52_survey));
                        // 5_2
                        questionList = CacheManagerUtil.getInstance().getQuestion52Data(context);
                        // Nothing cached: an empty list makes the survey screen fetch them.
                        if (questionList == null) {
                            questionList = new ArrayList<>();
                        }
                        startActivity(SurveyDetailActivity.startActivityWith52(context,
                                farmer, 0, questionList, null,
                                DateTimeUtil.getCurrentDateTime()));
                        context.finish();
                    } catch (IndexOutOfBoundsException e) {
                        SentryUtils.capture(e);
                        Toast.makeText(context, "An error occurred. Please try again.", Toast.LENGTH_SHORT).show();
                    }
                } else if (surveyType == 2) {
                    ((BaseActivity) context).trackAnalyticsEvent(context.getString(R.string.analytic_category_start_survey),
                            context.getString(R.string.analytic_action_start_73_survey));
                    // 7_3
                    startActivity(Survey73Activity.startActivity(context,
                            farmer, 0, null,
                            DateTimeUtil.getCurrentDateTime()));
                    context.finish();
                }
            }, materialRippleLayout);
        } else {
            ((BaseActivity) context).disableButton(nextButton, materialRippleLayout);
        }
    }

    /**
     * All farmers GET request
     */
    private void allFarmersGetRequest() {
        // The call is enqueued, so the callbacks run off the main thread and every view change is
        // posted through runOnUiThread.
        OkHttpListener.getInstance().newCall(OkHttpListener.getAllFarmers(context)).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The loading panel is hidden and the cached farmers are shown, as when offline.
                context.runOnUiThread(() -> {
                    dataLoadingPanel.setVisibility(View.GONE);
                    // populateFarmerNameList calls getString, which needs the fragment attached,
                    // so the cache fallback is skipped once it is detached.
                    if (isAdded()) {
                        farmerList = CacheManagerUtil.getInstance().getUserData(context).getFarmerList();
                        populateFarmerNameList(farmerList);
                    }
                });
                Log.i("### Failure", "All Farmers Failed - " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A refreshed token in the Authorization header is handed to the activity before
                // the status check, so it is applied on error responses too.
                String newToken = response.headers().get("Authorization");
                if (newToken != null) ((BaseActivity) context).handleRefreshToken(newToken);

                if (response.isSuccessful()) {
                    // The body is read and parsed on the network thread before the UI work is
                    // posted.
                    Farmer[] farmer = new Gson().fromJson(response.body().string(), Farmer[].class);

                    context.runOnUiThread(() -> {
                        if (context == null) return;
                        User user = CacheManagerUtil.getInstance().getUserData(context);
                        List<Farmer> farmerList = user.getFarmerList();
                        if (farmerList == null) {
                            farmerList = new ArrayList<>();
                        }

                        // Server farmers are merged into the cached list, which starts empty when
                        // nothing is cached. An empty response leaves the cached list as is.
                        if (farmer != null && farmer.length > 0) {
                            for (Farmer value : farmer) {
                                // BaseActivity's checkIfFarmerExists decides what counts as a
                                // duplicate; only farmers it rejects as duplicates are left out.
                                if (!((BaseActivity)context).checkIfFarmerExists(farmerList, value)) {
                                    farmerList.add(value);
                                }
                            }
                        }

                        // The merged list goes into the static field, which shadows the local
                        // variable of the same name here.
                        FarmerSelectionFragment.farmerList = farmerList;

                        // When detached, a toast is shown instead of building the list, and the
                        // loading panel is not hidden on this path.
                        if (isAdded()) {
                            populateFarmerNameList(FarmerSelectionFragment.farmerList);
                        } else {
                            Toast.makeText(context, "Operation could not be completed, please refresh the screen.", Toast.LENGTH_SHORT).show();
                        }
                    });

                    Log.i("### Success", "All Farmers Success");
                } else {
                    // Status 500 closes the response and shows the internal server error dialog.
                    // Any other failure is parsed into a ResponseMessage on this thread and passed
                    // to handleFailedRequest.
                    if (response.code() == 500) {
                        response.close();
                        context.runOnUiThread(() -> {
                            if (context == null) return;
                            dataLoadingPanel.setVisibility(View.GONE);
                            ((BaseActivity) context).promptDialog(context.getString(R.string.dialog_title_internal_server_error),
                                    context.getString(R.string.dialog_desc_internal_server_error),
                                    null, null, (v) ->
                                            ((BaseActivity) context).dismissDialog(), null);
                        });
                    } else {
                        ResponseMessage responseMessage = AppUtil.parseResponseMessage(response);
                        context.runOnUiThread(() -> {
                            if (context == null) return;
                            dataLoadingPanel.setVisibility(View.GONE);
                            ((BaseActivity) context).handleFailedRequest(responseMessage);
                        });
                    }
                }
            }
        });
    }

    /**
     * Builds a new name list with the hint first and then each farmer's full name in list order. A
     * null or empty list gives only the hint. For example, [A, B] becomes [hint, A, B]. It then
     * wires the views and hides the loading panel.
     */
    private void populateFarmerNameList(List<Farmer> farmerList) {
        farmerNameList = new ArrayList<>();

        farmerNameList.add(getString(R.string.survey_setup_select_farmer_hint));
        if (farmerList != null && farmerList.size() > 0) {
            for (Farmer farmer : farmerList) {
                farmerNameList.add(farmer.getFullName());
            }
        }

        initializeComponents();
        dataLoadingPanel.setVisibility(View.GONE);
    }

    @Override
    public void onAttach(Activity activity) {
        // Stored before super.onAttach so the static context is set before the fragment's views
        // are created; it is overwritten on each attach.
        context = (FragmentActivity) activity;
        super.onAttach(activity);
    }

}
