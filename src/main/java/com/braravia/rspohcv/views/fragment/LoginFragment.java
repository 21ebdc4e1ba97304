/*
 * Runs the login screen for an email and a six-character group code. Text and focus listeners
 * animate the field labels and enable the login button only while both fields hold text. A
 * debounced button click, or Enter/Done on the email field, runs proceed(), which validates both
 * fields, saves them into the cached user and posts the login request. A successful response
 * updates the matching past user, or caches a new one, before the host activity fetches survey
 * questions. The context set in onAttach is cast to BaseActivity and StartupActivity, so it must
 * be attached before onCreateView and the host must be both types.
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

import androidx.fragment.app.FragmentActivity;

import com.braravia.rspohcv.R;
import com.braravia.rspohcv.helpers.util.AppUtil;
import com.braravia.rspohcv.helpers.util.AsteriskPasswordTransformationMethodUtil;
import com.braravia.rspohcv.helpers.util.CacheManagerUtil;
import com.braravia.rspohcv.helpers.util.SentryUtils;
import com.braravia.rspohcv.helpers.util.StringUtil;
import com.braravia.rspohcv.helpers.widget.AnimatedRobotoMediumTextView;
import com.braravia.rspohcv.viewmodels.model.ResponseMessage;
import com.braravia.rspohcv.viewmodels.model.User;
import com.braravia.rspohcv.viewmodels.service.OkHttpListener;
import com.braravia.rspohcv.views.activity.BaseActivity;
import com.braravia.rspohcv.views.activity.StartupActivity;
import com.balysv.materialripple.MaterialRippleLayout;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * This class is for Login functionality.
 */

public class LoginFragment extends BaseFragment {

    // Fragment parameters

    private FragmentActivity context;

    /**
     * Holds the inflated layout; initializeComponents looks up every widget through it, so it must
     * be assigned first.
     */
    private View view;
    private MaterialRippleLayout materialRippleLayout;
    private AnimatedRobotoMediumTextView emailLabelTextView, groupCodeLabelTextView;
    private EditText emailEditText, groupCodeEditText;
    private Button loginButton;
    /**
     * Elapsed-realtime of the last accepted login click, used to ignore repeat taps within 2000
     * ms; the initial 0 lets the first tap through once the device has been up longer than that.
     */
    private long lastClickTime = 0;

    // *********************************************************************************************
    // *************************************** CREATE SECTION **************************************

    // Default constructor.
    public LoginFragment() {
        // Intentionally empty
    }

    @Override
    public void onAttach(Activity activity) {
        // Stored for every later listener and callback; the cast fails unless the host is a
        // FragmentActivity, and later casts also require BaseActivity and StartupActivity.
        context = (FragmentActivity) activity;
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment's container attaches the returned view
        // itself.
        view = inflater.inflate(R.layout.fragment_login, container, false);

        // Must run after inflation because it reads the view field.
        initializeComponents();

        return view;
    }

    // *********************************************************************************************
    // *************************** INITIALIZATION/INTERACTION SECTION ******************************

    private void initializeComponents() {
        // Variable initializations
        materialRippleLayout = (MaterialRippleLayout) view.findViewById(R.id.materialRippleLayout);

        // Setup the login layout
        LinearLayout loginLinearLayout = (LinearLayout) view.findViewById(R.id.panel_parent);
        ((BaseActivity) context).setupUI(loginLinearLayout);

        // These labels are moved by slideUpLabel and slideDownLabel as their fields gain and lose
        // focus.
        emailLabelTextView = (AnimatedRobotoMediumTextView) view.findViewById(R.id.textView_label_email);
        groupCodeLabelTextView = (AnimatedRobotoMediumTextView) view.findViewById(R.id.textView_label_group_code);

        emailEditText = (EditText) view.findViewById(R.id.editText_email);
        groupCodeEditText = (EditText) view.findViewById(R.id.editText_group_code);

        // Mask the group code so anyone passing it will not see it
        groupCodeEditText.setTransformationMethod(new AsteriskPasswordTransformationMethodUtil());

        // Edittext click listeners
        emailEditText.setOnFocusChangeListener((v, hasFocus) -> {
            // The label is raised on focus only while the field is empty; if text is already
            // present the label is left where it is.
            if (hasFocus) {
                // onFocus
                if (emailEditText.getText().toString().trim().length() == 0) {
                    ((BaseActivity) context).slideUpLabel(emailLabelTextView, emailEditText);
                }
            } else {
                // On losing focus the label drops back with its hint text only when the field is
                // still empty, so a filled field keeps its raised label.
                if (emailEditText.getText().toString().trim().length() == 0) {
                    ((BaseActivity) context).slideDownLabel(emailLabelTextView, emailEditText, getString(R.string.login_field_email));
                }
            }
        });

        // Same label behaviour as the email field, but for the group code field and its own hint
        // string.
        groupCodeEditText.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                // onFocus
                if (groupCodeEditText.getText().toString().trim().length() == 0) {
                    ((BaseActivity) context).slideUpLabel(groupCodeLabelTextView, groupCodeEditText);
                }
            } else {
                if (groupCodeEditText.getText().toString().trim().length() == 0) {
                    ((BaseActivity) context).slideDownLabel(groupCodeLabelTextView, groupCodeEditText, getString(R.string.login_field_group_code));
                }
            }
        });

        // Edittext listeners
        emailEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit rechecks whether both fields hold text, enabling or disabling the
                // login button.
                checkForEmptyField();
            }
        });

        groupCodeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The button state is checked first, then the host converts the group code text to
                // upper case.
                checkForEmptyField();
                ((BaseActivity) context).convertAllToUpperCase(groupCodeEditText, s);
            }
        });

        // Detect for Enter or Done key press then proceed
        emailEditText.setOnEditorActionListener((v, actionId, event) -> {
            // Login starts on an Enter key event or the IME Done action; event is null for plain
            // IME actions, hence the null check before reading the key code.
            if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || actionId == EditorInfo.IME_ACTION_DONE) {
                // Perform action on key press
                proceed();
            }
            // Returning false leaves the event unconsumed, so default editor handling still runs
            // after proceed().
            return false;
        });

        // Login button
        loginButton = (Button) view.findViewById(R.id.button_login);

        // First time login link
        TextView firstTimeLoginLinkTextView = (TextView) view.findViewById(R.id.textView_link_first_time_login);
        // The underline flag is ORed in so the existing paint flags are kept.
        firstTimeLoginLinkTextView.setPaintFlags(firstTimeLoginLinkTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // Switches the startup screen to the group code page, logs the analytics event, then asks
        // that page to focus its first field.
        firstTimeLoginLinkTextView.setOnClickListener(v -> {
            // Go to first time login/group code page
            ((StartupActivity) context).gotoGroupCode();
            ((BaseActivity) context).trackAnalyticsEvent(
                    context.getString(R.string.analytic_category_login),
                    context.getString(R.string.analytic_action_first_time_login)
            );

            // Set first EditText to auto-focus
            GroupReportCodeFragment.setFirstEditTextFocus();
        });
    }

    // Proceed to check if valid session credentials are provided.
    private void proceed() {
        ((BaseActivity) context).hideKeyboard(true);

        // Both checks must pass: the trimmed email must satisfy StringUtil.isValidEmail and the
        // trimmed code must be exactly 6 characters, so "AB12CD" passes while "AB12C" falls
        // through to the dialogs below.
        if (StringUtil.isValidEmail(emailEditText.getText().toString().trim()) &&
                groupCodeEditText.getText().toString().trim().length() == 6) {
            // Proceed to login if valid credentials are given.
            // get instance of user data from persistent data
            CacheManagerUtil.getInstance();
            // The cached user is loaded so that only email and code are replaced and its other
            // stored fields carry into the request.
            User userData = CacheManagerUtil.getUserData(context);

            // update userData state of instance
            userData.setEmail(emailEditText.getText().toString().trim());
            userData.setCode(groupCodeEditText.getText().toString().trim());
            // The entered values are saved before the request, so the cache holds them even if the
            // login later fails.
            CacheManagerUtil.saveUserData(context, userData);

            // The request is built from this updated user.
            loginPostRequest(userData);
        } else {
            // Prompt Proper Dialog if invalid credentials are given
            if (!StringUtil.isValidEmail(emailEditText.getText().toString().trim()) && groupCodeEditText.getText().toString().trim().length() != 6) {
                ((BaseActivity) context).promptDialog(
                        getString(R.string.dialog_title_invalid_email),
                        getString(R.string.dialog_desc_invalid_email),
                        null, null,
                        v -> {
                            ((BaseActivity) context).dismissDialog();
                            ((BaseActivity) context).promptDialog(
                                    getString(R.string.dialog_title_invalid_group_code),
                                    getString(R.string.dialog_desc_invalid_group_code),
                                    null, null,
                                    v1 -> ((BaseActivity) context).dismissDialog(), null);
                        },
                        null
                );
            } else if (!StringUtil.isValidEmail(emailEditText.getText().toString().trim())) {
                ((BaseActivity) context).promptDialog(
                        getString(R.string.dialog_title_invalid_email),
                        getString(R.string.dialog_desc_invalid_email),
                        null, null,
                        v -> ((BaseActivity) context).dismissDialog(),
                        null
                );
            } else if (groupCodeEditText.getText().toString().trim().length() != 6) {
                ((BaseActivity) context).promptDialog(
                        getString(R.string.dialog_title_invalid_group_code),
                        getString(R.string.dialog_desc_invalid_group_code),
                        null, null,
                        v -> ((BaseActivity) context).dismissDialog(),
                        null
                );
            }
        }
    }

    // Checker for empty text input fields.
    private void checkForEmptyField() {
        // Only emptiness is checked here, so a three-character code still enables the button; the
        // six-character rule is applied later in proceed().
        if (!StringUtil.isNullOrEmpty(emailEditText.getText().toString().trim()) &&
                !StringUtil.isNullOrEmpty(groupCodeEditText.getText().toString().trim())) {
            // Enable button if all fields are valid
            ((BaseActivity) context).enableButton(loginButton, v -> {
                // Taps within 2000 ms of the last accepted tap are dropped; for example, last at
                // 10000 ms, a tap at 11500 ms is ignored and one at 12100 ms goes through.
                if (SystemClock.elapsedRealtime() - lastClickTime < 2000L) {
                    return;
                }

                // Login button click
                ((BaseActivity) context).trackAnalyticsEvent(
                        context.getString(R.string.analytic_category_login),
                        context.getString(R.string.analytic_action_login)
                );
                // The timestamp is updated only for accepted taps, so ignored taps do not extend
                // the window.
                lastClickTime = SystemClock.elapsedRealtime();
                proceed();
            }, materialRippleLayout);
        } else {
            // Disable button if fields are not valid
            ((BaseActivity) context).disableButton(loginButton, materialRippleLayout);
        }
    }

    // *********************************************************************************************
    // ************************************** HANDLERS SECTION *************************************

    /**
     * POST login request to validate data collector sessions.
     *
     * @param user the user whose credentials are sent
     */
    private void loginPostRequest(User user) {
        ((BaseActivity) context).showNonCancelableProgressDialog();
        // The call is enqueued asynchronously and its callbacks run off the main thread, which is
        // why every UI change below goes through runOnUiThread.
        OkHttpListener.getInstance().newCall(OkHttpListener.postLogin(context, user)).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure only hides the progress dialog; no message is shown to the
                // user, only the log line below.
                context.runOnUiThread(() -> ((BaseActivity) context).dismissProgressDialog());

                Log.i("### Failure", "Login Failed - " + e.getMessage());
            }

            @SuppressWarnings("ConstantConditions")
            @Override
            public void onResponse(final Call call, final Response response) throws IOException {
                // A 2xx response is parsed as a login result; any other status goes to the error
                // branches.
                if (response.isSuccessful()) {
                    // The body can be read only once, so it is captured as a string before
                    // parsing.
                    String jsonString = response.body().string();
                    // Gson returns null for an empty body, which the UI block below handles.
                    final ResponseMessage respMsg = new Gson().fromJson(jsonString, ResponseMessage.class);

                    context.runOnUiThread(() -> {
                        // verify if failsafe is triggered
                        if (context == null) return;
                        // Without a parsed response the progress dialog is closed and nothing is
                        // cached or fetched.
                        if (respMsg == null) {
                            ((BaseActivity) context).dismissProgressDialog();
                            return;
                        }

                        CacheManagerUtil.getInstance();
                        // Users who have logged in on this device before; a null list means none,
                        // and the response is then cached as a new user.
                        List<User> pastUsers = CacheManagerUtil.getPastUserData(context);
                        boolean isFound = false;

                        if (pastUsers != null) {
                            // check if user is not on the device
                            String email = respMsg.getDataCollector().getEmail();
                            // The current cached user supplies the language, which is copied onto
                            // a matched past user because the response carries none.
                            User currentUser = CacheManagerUtil.getUserData(context);

                            // Linear search for the first past user whose email equals the
                            // response email ignoring case; the loop stops at the first match.
                            for (User user1 : pastUsers) {
                                String email1 = user1.getEmail();

                                // Past users with no email are skipped.
                                if (email1 != null &&
                                        email1.equalsIgnoreCase(email)) {
                                    // update current user
                                    user1.setLanguage(currentUser.getLanguage());
                                    user1.setLanguageId(currentUser.getLanguageId());
                                    user1.setFirstName(respMsg.getDataCollector().getFirstName());
                                    user1.setLastName(respMsg.getDataCollector().getLastName());
                                    // The code comes from the input field, not from the response.
                                    user1.setCode(groupCodeEditText.getText().toString().trim());
                                    user1.setToken(respMsg.getToken());
                                    user1.setGroupManager(respMsg.getDataCollector().getGroupManager());
                                    user1.setHasCommunalLand(respMsg.getDataCollector().getHasCommunalLand());
                                    // The matched past user, now refreshed, is saved with the same
                                    // call used for the current user.
                                    CacheManagerUtil.saveUserData(context, user1);

                                    isFound = true;

                                    break;
                                }
                            }

                            // No past user matched the email, so the response is cached as a new
                            // user, which also registers it with Sentry.
                            if (!isFound) {
                                cacheNewUserForDevice(respMsg);
                            }
                        } else {
                            cacheNewUserForDevice(respMsg);
                        }

                        // User has successfully logged in - fetch the survey questions
                        ((BaseActivity) context).survey52QuestionGetRequest(context, false, respMsg.getToken());
                    });

                    // Logged from the network thread, so this may print before the UI block above
                    // has run.
                    Log.i("### Success", "Login Success");
                } else {
                    // A 500 response closes its unused body and shows a fixed internal server
                    // error dialog.
                    if (response.code() == 500) {
                        response.close();
                        context.runOnUiThread(() -> {
                            if (context == null) return;

                            ((BaseActivity) context).dismissProgressDialog();
                            ((BaseActivity) context).promptDialog(
                                    context.getString(R.string.dialog_title_internal_server_error),
                                    context.getString(R.string.dialog_desc_internal_server_error),
                                    null, null,
                                    v -> ((BaseActivity) context).dismissDialog(),
                                    null
                            );
                        });
                    } else {
                        // Any other error body is parsed and passed on. If the body is empty or
                        // not JSON, respMessage is null.
                        final ResponseMessage respMessage = AppUtil.parseResponseMessage(response);

                        // respMessage may be null here; handleFailedRequest receives it as is
                        // after the progress dialog closes.
                        context.runOnUiThread(() -> {
                            // verify if failsafe is triggered
                            if (context == null) return;

                            ((BaseActivity) context).dismissProgressDialog();
                            ((BaseActivity) context).handleFailedRequest(respMessage);
                        });
                    }
                }
            }
        });
    }

    /**
     * Cache new user from the login response.
     *
     * @param resp the login response
     */
    private void cacheNewUserForDevice(ResponseMessage resp) {
        // update user data
        User userData = CacheManagerUtil.getUserData(context);
        // The current cached user is the base, so fields the response lacks, such as language,
        // keep their stored values.
        userData.setFirstName(resp.getDataCollector().getFirstName());
        userData.setLastName(resp.getDataCollector().getLastName());
        // The email is taken from the response rather than the field, so the cache keeps the
        // server's spelling.
        userData.setEmail(resp.getDataCollector().getEmail());
        // As with a matched past user, the code comes from the input field.
        userData.setCode(groupCodeEditText.getText().toString().trim());
        userData.setToken(resp.getToken());
        userData.setGroupManager(resp.getDataCollector().getGroupManager());
        userData.setHasCommunalLand(resp.getDataCollector().getHasCommunalLand());
        // Saved before Sentry is updated, so the full name passed on reflects the new first and
        // last name.
        CacheManagerUtil.saveUserData(context, userData);

        // Update sentry user environment
        SentryUtils.setupUser(context, userData.getFullName(), userData.getEmail());
    }
}
