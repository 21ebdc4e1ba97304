/*
 * Collects a user's first name, last name and email on a first-login profile screen and sends them
 * to the server, then stores the server's reply in the cached user. Each edit runs onTextChanged,
 * which runs checkForEmptyField. That method enables the continue button only while all three
 * trimmed fields are non-empty. Both the continue button and the keyboard's done action on the
 * email field check the email, save camel-cased names to the cached User and call
 * firstTimeLoginPostRequest. The activity and several views sit in static fields so the static
 * methods can reach them. onAttach sets these fields and onDetach clears them, so those static
 * methods work only while a fragment is attached and its view exists.
 */
package com.braravia.rspohcv.views.fragment;

import android.app.Activity;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.braravia.rspohcv.R;
import com.braravia.rspohcv.helpers.util.AppUtil;
import com.braravia.rspohcv.helpers.util.CacheManagerUtil;
import com.braravia.rspohcv.helpers.util.StringUtil;
import com.braravia.rspohcv.helpers.widget.AnimatedRobotoMediumTextView;
import com.braravia.rspohcv.viewmodels.model.ResponseMessage;
import com.braravia.rspohcv.viewmodels.model.User;
import com.braravia.rspohcv.viewmodels.service.OkHttpListener;
import com.braravia.rspohcv.views.activity.BaseActivity;
import com.balysv.materialripple.MaterialRippleLayout;
import com.google.gson.Gson;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Response;

public class ProfileSetupFragment extends BaseFragment implements TextWatcher {

    /**
     * Static so setFirstEditTextFocus can reach it, and cleared in onDetach together with the
     * other static fields.
     */
    private static EditText firstNameEditText;
    private EditText lastNameEditText;
    private EditText emailEditText;
    private Button continueButton;
    private AnimatedRobotoMediumTextView firstNameLabelTextView;
    private AnimatedRobotoMediumTextView lastNameLabelTextView;
    private AnimatedRobotoMediumTextView emailLabelTextView;
    private MaterialRippleLayout materialRippleLayout;
    private static TextView groupManagerTextView;
    private static TextView companyTextView;
    /**
     * Set in onAttach and used by every method as the hosting BaseActivity, including the network
     * callbacks, which re-check it for null after detach.
     */
    private static FragmentActivity context;
    /**
     * Both debounced click handlers share this timestamp, so a tap on either one blocks the other
     * for the next 2000 ms too.
     */
    private long mLastClickTime = 0;
    private View view;

    /**
     * Needs the view to be created, because the two text views are assigned in
     * initializeComponents and set to null in onDetach; if no user is cached, the labels are left
     * unchanged.
     */
    public static void updateGroupManagerDetails() {
        CacheManagerUtil.getInstance();
        User user = CacheManagerUtil.getUserData(context);

        if (user != null) {
            groupManagerTextView.setText(user.getGroupManager().getName());
            companyTextView.setText(user.getGroupManager().getCompany());
        }
    }

    /**
     * Has the same timing rule as updateGroupManagerDetails: firstNameEditText exists only between
     * initializeComponents and onDetach.
     */
    public static void setFirstEditTextFocus() {
        firstNameEditText.requestFocus();
        ((BaseActivity) context).showKeyboard(firstNameEditText);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_profile_setup, container, false);

        initializeComponents();

        return view;
    }

    private void initializeComponents() {

        materialRippleLayout = (MaterialRippleLayout) view.findViewById(R.id.materialRippleLayout);

        LinearLayout parentLinearLayout = (LinearLayout) view.findViewById(R.id.panel_parent);
        ((BaseActivity) context).setupUI(parentLinearLayout);

        groupManagerTextView = (TextView) view.findViewById(R.id.textView_group_manager);
        companyTextView = (TextView) view.findViewById(R.id.textView_company);

        TextView reenterCodeTextView = (TextView) view.findViewById(R.id.textView_reenter_code);
        // The OR keeps the paint flags already set and adds underlining.
        reenterCodeTextView.setPaintFlags(reenterCodeTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        reenterCodeTextView.setOnClickListener(view -> {
            // Debounce example: with a tap accepted at 10000 ms, a tap at 11500 ms (1500 ms later)
            // is ignored and a tap at 12100 ms is accepted.
            if (SystemClock.elapsedRealtime() - mLastClickTime < 2000) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            ((BaseActivity) context).trackAnalyticsEvent(context.getString(R.string.analytic_category_first_time_login), context.getString(R.string.analytic_action_tap_wrong_manager));
            context.onBackPressed();
        });

        firstNameLabelTextView = (AnimatedRobotoMediumTextView) view.findViewById(R.id.textView_label_first_name);
        lastNameLabelTextView = (AnimatedRobotoMediumTextView) view.findViewById(R.id.textView_label_last_name);
        emailLabelTextView = (AnimatedRobotoMediumTextView) view.findViewById(R.id.textView_label_email);

        firstNameEditText = (EditText) view.findViewById(R.id.editText_first_name);
        lastNameEditText = (EditText) view.findViewById(R.id.editText_last_name);
        emailEditText = (EditText) view.findViewById(R.id.editText_email);

        setupEditTextFocusChangeListener(firstNameEditText, firstNameLabelTextView, getString(R.string.profile_setup_field_first_name));
        setupEditTextFocusChangeListener(lastNameEditText, lastNameLabelTextView, getString(R.string.profile_setup_field_last_name));
        setupEditTextFocusChangeListener(emailEditText, emailLabelTextView, getString(R.string.profile_setup_field_email));

        // The fragment is the TextWatcher for all three fields, so an edit in any of them
        // re-evaluates the continue button.
        firstNameEditText.addTextChangedListener(this);
        lastNameEditText.addTextChangedListener(this);
        emailEditText.addTextChangedListener(this);
        emailEditText.setOnEditorActionListener((textView, actionId, event) -> {
            // Fires on a hardware enter key or the IME done action; both branches return false, so
            // the event is not consumed and the default editor handling still runs.
            if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {

                // If any trimmed field is empty, nothing happens here and no dialog is shown.
                if (!StringUtil.isNullOrEmpty(firstNameEditText.getText().toString().trim()) &&
                        !StringUtil.isNullOrEmpty(lastNameEditText.getText().toString().trim()) &&
                        !StringUtil.isNullOrEmpty(emailEditText.getText().toString().trim())) {

                    if (StringUtil.isValidEmail(emailEditText.getText().toString().trim())) {
                        CacheManagerUtil.getInstance();
                        User user = CacheManagerUtil.getUserData(context);

                        // The names are trimmed and camel-cased, while the email is only trimmed;
                        // they are cached before the request, so they stay cached after a 500
                        // response but are blanked after other error codes.
                        user.setFirstName(StringUtil.toCamelcase(firstNameEditText.getText().toString().trim()));
                        user.setLastName(StringUtil.toCamelcase(lastNameEditText.getText().toString().trim()));
                        user.setEmail(emailEditText.getText().toString().trim());

                        CacheManagerUtil.saveUserData(context, user);

                        firstTimeLoginPostRequest(user);
                    }
                    else {
                        ((BaseActivity) context).promptDialog(
                                getString(R.string.dialog_title_invalid_email),
                                getString(R.string.dialog_desc_invalid_email),
                                null, null,
                                view -> ((BaseActivity) context).dismissDialog(),
                                null);
                    }
                }

                return false;
            }
            return false;
        });

        continueButton = (Button) view.findViewById(R.id.button_continue);
    }

    /**
     * The label moves only when the trimmed field is empty, so a field holding text keeps its
     * label raised whether or not it has focus; tag is passed to slideDownLabel along with the
     * label.
     */
    private void setupEditTextFocusChangeListener(EditText editText, AnimatedRobotoMediumTextView labelTextView, String tag) {
        editText.setOnFocusChangeListener(((view, hasFocus) -> {
            if (hasFocus) {
                if (editText.getText().toString().trim().length() == 0) {
                    ((BaseActivity) context).slideUpLabel(labelTextView, editText);
                }
            } else {
                if (editText.getText().toString().trim().length() == 0) {
                    ((BaseActivity) context).slideDownLabel(labelTextView, editText, tag);
                }
            }
        }));
    }

    /**
     * Runs on every keystroke and installs a new click listener each time the fields are all
     * filled.
     */
    private void checkForEmptyField() {
        if (StringUtil.isNullOrEmpty(firstNameEditText.getText().toString().trim()) ||
                StringUtil.isNullOrEmpty(lastNameEditText.getText().toString().trim()) ||
                StringUtil.isNullOrEmpty(emailEditText.getText().toString().trim())) {
            ((BaseActivity) context).disableButton(continueButton, materialRippleLayout);
        }
        else {
            ((BaseActivity) context).enableButton(continueButton, view -> {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 2000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                // Unlike the keyboard done path, this path also logs an analytics event before it
                // saves and sends the data.
                if (StringUtil.isValidEmail(emailEditText.getText().toString().trim())) {
                    ((BaseActivity) context).trackAnalyticsEvent(context.getString(R.string.analytic_category_first_time_login), context.getString(R.string.analytic_action_enter_profile_detail));

                    CacheManagerUtil.getInstance();
                    User user = CacheManagerUtil.getUserData(context);

                    user.setFirstName(StringUtil.toCamelcase(firstNameEditText.getText().toString().trim()));
                    user.setLastName(StringUtil.toCamelcase(lastNameEditText.getText().toString().trim()));
                    user.setEmail(emailEditText.getText().toString().trim());

                    CacheManagerUtil.saveUserData(context, user);

                    firstTimeLoginPostRequest(user);
                }
                else {
                    ((BaseActivity) context).promptDialog(
                            getString(R.string.dialog_title_invalid_email),
                            getString(R.string.dialog_desc_invalid_email),
                            null, null,
                            view1 -> ((BaseActivity) context).dismissDialog(),
                            null);
                }
            }, materialRippleLayout);
        }
    }

    // Server Request

    private void firstTimeLoginPostRequest(User user) {
        ((BaseActivity) context).showNonCancelableProgressDialog();
        // enqueue runs the callbacks off the main thread, so every UI change below is posted with
        // runOnUiThread.
        OkHttpClient okHttpClient = OkHttpListener.getInstance();
        okHttpClient.newCall(OkHttpListener.postFirstTimeLogin(context, user)).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i("### Failure", "First Time Login Failed - " + e.getMessage());
                // The static context is copied into a local because onDetach may null it at any
                // moment; the posted runnable checks it again, because the fragment may detach
                // before the runnable runs.
                FragmentActivity activity = context;
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                        if (context == null) return;

                        ((BaseActivity) context).dismissProgressDialog();
                    });
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                FragmentActivity activity = context;
                if (activity == null) {
                    // With no activity left, the response is closed to free its connection, and
                    // nothing is cached or shown.
                    response.close();
                    return;
                }
                if (response.isSuccessful()) {
                    // The body is read and parsed on the background thread before the switch to
                    // the UI thread.
                    String responseMessage = response.body().string();
                    Gson gson = new Gson();
                    ResponseMessage loginResponseMessage = gson.fromJson(responseMessage, ResponseMessage.class);
                    activity.runOnUiThread(() -> {
                        // Gson returns null for an empty body. In that case no cached data is
                        // changed and only the progress dialog is closed.
                        if (context == null) return;
                        if (loginResponseMessage == null) {
                            ((BaseActivity) context).dismissProgressDialog();
                            return;
                        }

                        // On success, the token, group manager and communal-land flag from the
                        // response are written into the cached user, and the progress dialog stays
                        // up while survey52QuestionGetRequest receives the new token.
                        CacheManagerUtil.getInstance();
                        User user1 = CacheManagerUtil.getUserData(context);

                        user1.setToken(loginResponseMessage.getToken());
                        user1.setLanguage(CacheManagerUtil.getUserData(context).getLanguage());
                        user1.setLanguageId(CacheManagerUtil.getUserData(context).getLanguageId());
                        user1.setGroupManager(loginResponseMessage.getDataCollector().getGroupManager());
                        user1.setHasCommunalLand(loginResponseMessage.getDataCollector().getHasCommunalLand());

                        CacheManagerUtil.saveUserData(context, user1);

                        ((BaseActivity) context).survey52QuestionGetRequest(context, false, loginResponseMessage.getToken());
                    });
                    Log.i("### Success", "First Time Login Success");
                }
                else {
                    // A 500 response closes the body and shows a generic server-error dialog, and
                    // the cached profile fields are kept.
                    if (response.code() == 500) {
                        response.close();
                        activity.runOnUiThread(() -> {
                            if (context == null) return;

                            ((BaseActivity) context).dismissProgressDialog();
                            ((BaseActivity) context).promptDialog(
                                    context.getString(R.string.dialog_title_internal_server_error),
                                    context.getString(R.string.dialog_desc_internal_server_error),
                                    null, null,
                                    view -> ((BaseActivity) context).dismissDialog(),
                                    null);
                        });
                    }
                    else {
                        // For any other failure code, the error body is parsed on the background
                        // thread and passed to handleFailedRequest on the UI thread.
                        ResponseMessage errorResponseMessage = AppUtil.parseResponseMessage(response);
                        activity.runOnUiThread(() -> {
                            if (context == null) return;

                            User user1 = CacheManagerUtil.getUserData(context);

                            // Blanks the name and email that were cached before the request.
                            user1.setFirstName("");
                            user1.setLastName("");
                            user1.setEmail("");

                            CacheManagerUtil.saveUserData(context, user1);

                            ((BaseActivity) context).dismissProgressDialog();
                            ((BaseActivity) context).handleFailedRequest(errorResponseMessage);
                        });
                    }
                }
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        // The static context is assigned before super.onAttach, so it is available to anything
        // that runs during attachment.
        context = (FragmentActivity) activity;
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        // The static fields are cleared only when they still belong to this fragment's activity,
        // so a newer instance attached to another activity keeps its references.
        if (context == getActivity()) {
            context = null;
            groupManagerTextView = null;
            companyTextView = null;
            firstNameEditText = null;
        }
        super.onDetach();
    }

    @Override
    public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence sequence, int start, int before, int count) {
        checkForEmptyField();
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    @Override
    public void onResume() {
        super.onResume();

        // Raises the labels for fields that already hold text when the screen resumes; this check
        // uses the untrimmed length, unlike the focus listener.
        if (firstNameEditText.getText().toString().length() > 0) {
            firstNameLabelTextView.slideUp();
        }

        if (lastNameEditText.getText().toString().length() > 0) {
            lastNameLabelTextView.slideUp();
        }

        if (emailEditText.getText().toString().length() > 0) {
            emailLabelTextView.slideUp();
        }
    }
}
