/*
 * Collects a six-character group code through six one-character boxes, posts it for validation,
 * and opens profile setup once the server accepts it. Watchers move focus forward after one
 * character, and delete in an empty box moves focus back. Every text change re-runs
 * checkToProceed, which enables continue only while all six boxes are non-blank. Continue, or
 * Enter/Done on the sixth box, saves the joined code in the cached user and enqueues the request.
 * Its background callback posts all view work to the UI thread.
 */
package com.braravia.rspohcv.views.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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
import com.braravia.rspohcv.helpers.util.CacheManagerUtil;
import com.braravia.rspohcv.viewmodels.model.GroupCode;
import com.braravia.rspohcv.viewmodels.model.ResponseMessage;
import com.braravia.rspohcv.viewmodels.model.User;
import com.braravia.rspohcv.viewmodels.service.OkHttpListener;
import com.braravia.rspohcv.views.activity.BaseActivity;
import com.braravia.rspohcv.views.activity.StartupActivity;
import com.balysv.materialripple.MaterialRippleLayout;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class GroupReportCodeFragment extends BaseFragment implements View.OnTouchListener, TextView.OnEditorActionListener
{
    //EditText
    private static EditText reportCodeChar1EditText;
    /**
     * Kept as a field because the sixth box gets its own editor-action listener and a watcher that
     * has no following box to send focus to.
     */
    private EditText reportCodeChar6EditText;
    /**
     * Holds the six boxes in on-screen order; the listener wiring by index and the joining of the
     * code both depend on this order.
     */
    private List<EditText> editTextList;

    //Others
    private View view;
    /**
     * Static so setFirstEditTextFocus can reach the activity; onAttach sets it, and each cast to
     * BaseActivity or StartupActivity assumes the host is one.
     */
    private static FragmentActivity context;
    private MaterialRippleLayout materialRippleLayout;
    private Button continueButton;
    /**
     * Elapsed-realtime of the last accepted continue click, used to drop clicks less than two
     * seconds apart.
     */
    private long lastClickTime = 0;

    /**
     * Needs onAttach and onCreateView to have run first, since the two static fields it reads are
     * set there; before that it throws a NullPointerException.
     */
    public static void setFirstEditTextFocus()
    {
        reportCodeChar1EditText.requestFocus();
        ((BaseActivity) context).showKeyboard(reportCodeChar1EditText);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        view = inflater.inflate(R.layout.fragment_group_report_code, container, false);
        initializeComponents();

        return view;
    }

    private void initializeComponents()
    {
        materialRippleLayout = view.findViewById(R.id.materialRippleLayout);

        LinearLayout parentLayout = view.findViewById(R.id.panel_parent);
        ((BaseActivity) context).setupUI(parentLayout);

        editTextList = new ArrayList<>();

        reportCodeChar1EditText = view.findViewById(R.id.editText_report_code_char_1);
        EditText reportCodeChar2EditText = view.findViewById(R.id.editText_report_code_char_2);
        EditText reportCodeChar3EditText = view.findViewById(R.id.editText_report_code_char_3);
        EditText reportCodeChar4EditText = view.findViewById(R.id.editText_report_code_char_4);
        EditText reportCodeChar5EditText = view.findViewById(R.id.editText_report_code_char_5);
        reportCodeChar6EditText = view.findViewById(R.id.editText_report_code_char_6);

        editTextList.add(reportCodeChar1EditText);
        editTextList.add(reportCodeChar2EditText);
        editTextList.add(reportCodeChar3EditText);
        editTextList.add(reportCodeChar4EditText);
        editTextList.add(reportCodeChar5EditText);
        editTextList.add(reportCodeChar6EditText);

        continueButton = view.findViewById(R.id.button_continue);

        // Wires neighbours by index: box i forwards focus to box i+1, so the sixth box gets no
        // forwarding watcher, and box i steps back to box i-1 on delete, so the first box gets no
        // key listener.
        for (int i = 0; i < editTextList.size(); i++)
        {
            editTextList.get(i).setOnTouchListener(this);
            if (i < editTextList.size() - 1)
            {
                setupEditTextTextChangedListener(editTextList.get(i), editTextList.get(i + 1));
            }
            if (i > 0)
            {
                setupEditTextOnKeyListener(editTextList.get(i), editTextList.get(i - 1));
            }
        }

        // Only the last box reacts to Enter or IME Done.
        reportCodeChar6EditText.setOnEditorActionListener(this);

        reportCodeChar6EditText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                //Do Nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                //Do Nothing
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Unlike the other boxes, one character here does not move focus, since no box
                // follows.
                if (s.toString().trim().length() == 1)
                {
                    ((BaseActivity) context).convertAllToUpperCase(reportCodeChar6EditText, s);
                }

                // Runs on every change, deletions included, so the button is disabled again as
                // soon as any box becomes blank.
                checkToProceed();
            }
        });
    }

    /**
     * nextEditText receives the box before currentEditText in the list, so this listener moves
     * focus backwards.
     */
    private void setupEditTextOnKeyListener(final EditText currentEditText, final EditText nextEditText)
    {
        currentEditText.setOnKeyListener((v, keyCode, event) ->
        {
            // Delete in an empty box moves focus to the previous box with the cursor after its
            // content; e.g. with boxes A, B and an empty third, delete in the third puts the
            // cursor after B.
            if (keyCode == KeyEvent.KEYCODE_DEL && currentEditText.getText().toString().trim().length() == 0)
            {
                nextEditText.requestFocus();
                nextEditText.setSelection(nextEditText.getText().toString().trim().length());
            } else
            {
                // Any other key event, including delete while this box still has text, empties
                // this box; returning false leaves the event to the default handling.
                currentEditText.setText("");
            }
            return false;
        });
    }

    private void setupEditTextTextChangedListener(final EditText currentEditText, final EditText nextEditText)
    {
        currentEditText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                //Do Nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                //Do Nothing
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Exactly one non-blank character moves focus on; because of trim, a lone space
                // counts as empty and does not advance.
                if (s.toString().trim().length() == 1)
                {
                    currentEditText.clearFocus();
                    nextEditText.requestFocus();
                    ((BaseActivity) context).convertAllToUpperCase(currentEditText, s);
                }
                checkToProceed();
            }
        });
    }

    /**
     * Selects the box's contents whenever it gains focus, so a typed character replaces the old
     * one; returning false keeps the normal touch handling.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        ((EditText) v).setSelectAllOnFocus(true);

        return false;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        // event is null for IME actions, so it is checked before its key code is read; nothing
        // happens unless all six boxes are filled.
        if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || actionId == EditorInfo.IME_ACTION_DONE)
        {
            if (allEditTextFilled())
            {
                proceedToGroupCodeValidation();
            }
        }
        return false;
    }

    private void proceedToGroupCodeValidation()
    {
        ((BaseActivity) context).hideKeyboard(true);

        // The code is stored in the cached user before the request is sent, so it stays there
        // whether or not validation succeeds.
        String groupCode = concatenateGroupCodeChar();
        User user = CacheManagerUtil.getInstance().getUserData(context);
        user.setCode(groupCode);

        //Save User data
        CacheManagerUtil.saveUserData(context, user);

        groupCodeValidationPostRequest(user);
    }

    private void checkToProceed()
    {
        // Called after every text change, so the click listener is registered again each time all
        // boxes are filled.
        if (allEditTextFilled())
        {
            ((BaseActivity) context).enableButton(continueButton, v ->
            {
                // Example: a click at 10,000 ms elapsed is accepted, one at 11,500 ms is dropped
                // (1,500 < 2,000), and one at 12,100 ms is accepted.
                if (SystemClock.elapsedRealtime() - lastClickTime < 2000L)
                {
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();

                ((BaseActivity) context).trackAnalyticsEvent(context.getString(R.string.analytic_category_first_time_login),
                        context.getString(R.string.analytic_action_enter_group_code));

                proceedToGroupCodeValidation();
            }, materialRippleLayout);
        } else
        {
            ((BaseActivity) context).disableButton(continueButton, materialRippleLayout);
        }
    }

    private String concatenateGroupCodeChar()
    {
        String groupCode = "";

        for (EditText editTextItem : editTextList)
        {
            // Appends the trimmed boxes in list order, e.g. A, B, C, 1, 2, 3 becomes ABC123.
            groupCode = groupCode + editTextItem.getText().toString().trim();
        }

        return groupCode;
    }

    private boolean allEditTextFilled()
    {
        for (EditText editTextItem : editTextList)
        {
            // Whitespace-only counts as empty because of trim.
            if (editTextItem.getText().toString().trim().length() == 0)
            {
                return false;
            }
        }
        return true;
    }

    private void groupCodeValidationPostRequest(User userRegister)
    {
        ((BaseActivity) context).showNonCancelableProgressDialog();

        // Callbacks run on an OkHttp background thread, so every view or dialog change is posted
        // with runOnUiThread.
        OkHttpListener.getInstance().newCall(OkHttpListener.postValidateGroupCode(context, userRegister)).enqueue(new Callback()
        {
            @Override
            public void onFailure(Call call, IOException e)
            {
                // On a transport failure the progress dialog is closed and the error is only
                // logged; no message is shown.
                context.runOnUiThread(() -> ((BaseActivity) context).dismissProgressDialog());
                Log.i("### Failure", "Group Code Validation Failed - " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException
            {
                //get refreshed token
                String refreshToken = response.headers().get("Authorization");

                //store refresh token
                if (refreshToken != null)
                {
                    ((BaseActivity) context).handleRefreshToken(refreshToken);
                }

                // A refreshed token from the Authorization header has already been stored by here,
                // whatever the status code.
                if (response.isSuccessful())
                {
                    //Converting response.body to GroupCode object
                    Gson gson = new Gson();
                    // The body is read on the background thread; Gson returns null for an empty
                    // body, and then the UI step only closes the progress dialog.
                    GroupCode groupCode = gson.fromJson(response.body().string(), GroupCode.class);

                    context.runOnUiThread(() ->
                    {
                        if (context == null)
                        {
                            return;
                        }
                        if (groupCode != null)
                        {
                            // The cached user is read again and only its group manager is changed,
                            // then saved before ProfileSetupFragment is refreshed and profile
                            // setup is shown and focused.
                            User user = CacheManagerUtil.getInstance().getUserData(context);
                            user.setGroupManager(groupCode.getGroupManager());

                            CacheManagerUtil.saveUserData(context, user);

                            ProfileSetupFragment.updateGroupManagerDetails();

                            ((StartupActivity) context).gotoProfileSetup();
                            ProfileSetupFragment.setFirstEditTextFocus();
                        }
                        ((BaseActivity) context).dismissProgressDialog();
                    });

                    Log.i("### Success", "Group Code Validation Success");
                } else if (response.code() == 500)
                {
                    // The body is not read on a 500, so the response is closed here to release it.
                    response.close();
                    context.runOnUiThread(() ->
                    {
                        if (context == null)
                        {
                            return;
                        }
                        ((BaseActivity) context).dismissProgressDialog();

                        ((BaseActivity) context).promptDialog(context.getString(R.string.dialog_title_internal_server_error),
                                context.getString(R.string.dialog_desc_internal_server_error), null, null,
                                v -> ((BaseActivity) context).dismissDialog(), null);
                    });
                } else
                {
                    //Converting response.body to ResponseMessage
                    // Any other non-success code is parsed as a ResponseMessage and passed to the
                    // shared failure handler.
                    ResponseMessage responseMessage = AppUtil.parseResponseMessage(response);

                    context.runOnUiThread(() ->
                    {
                        if (context == null)
                        {
                            return;
                        }
                        ((BaseActivity) context).dismissProgressDialog();

                        ((BaseActivity) context).handleFailedRequest(responseMessage);
                    });
                }
            }
        });
    }

    @Override
    public void onAttach(Activity activity)
    {
        // The static activity reference is set before super.onAttach, so it is in place before
        // onCreateView runs.
        context = (FragmentActivity) activity;
        super.onAttach(activity);
    }
}
