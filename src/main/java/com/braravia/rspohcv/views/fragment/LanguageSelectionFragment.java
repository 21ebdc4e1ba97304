/*
 * Loads the language list from the server during onboarding and lets the user pick a language
 * before login. onCreateView sends the request only when a network is available. A successful
 * response is cached and read back, and only then does initializeComponents wire the list and
 * continue button. A cached language code pre-ticks its entry and enables the button. Continue
 * saves the choice in a new cached user, applies the language and moves the activity to login.
 */
package com.braravia.rspohcv.views.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.braravia.rspohcv.R;
import com.braravia.rspohcv.helpers.util.AppUtil;
import com.braravia.rspohcv.helpers.util.CacheManagerUtil;
import com.braravia.rspohcv.helpers.util.StringUtil;
import com.braravia.rspohcv.viewmodels.model.Language;
import com.braravia.rspohcv.viewmodels.model.ResponseMessage;
import com.braravia.rspohcv.viewmodels.model.User;
import com.braravia.rspohcv.viewmodels.service.OkHttpListener;
import com.braravia.rspohcv.views.activity.BaseActivity;
import com.braravia.rspohcv.views.activity.StartupActivity;
import com.braravia.rspohcv.views.adapter.LanguageListViewAdapter;
import com.balysv.materialripple.MaterialRippleLayout;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class LanguageSelectionFragment extends BaseFragment
{
    //Others
    private View view;
    /**
     * Set in onAttach and cast to BaseActivity or StartupActivity where needed.
     */
    private FragmentActivity context;
    /**
     * Shown while the list loads; the failure, success, 500 and other-error paths each hide it.
     */
    private LinearLayout dataLoadingPanel;
    private MaterialRippleLayout materialRippleLayout;
    /**
     * Assigned only in initializeComponents, which runs after a successful list response.
     */
    private Button continueButton;
    /**
     * Static, so the two-second click guard is shared by all instances of this screen.
     */
    private static long lastClickTime = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        view = inflater.inflate(R.layout.fragment_language_selection, container, false);
        dataLoadingPanel = view.findViewById(R.id.panel_data_loading);
        if (AppUtil.isNetworkConnected(context))
        {
            languageListGetRequest();
        } else
        {
            ((BaseActivity) context).promptDialog(context.getString(R.string.dialog_title_no_internet), context.getString(R.string.dialog_desc_no_internet), null, null, v -> ((BaseActivity) context).dismissDialog(), null);
        }

        return view;
    }

    /**
     * Runs on the UI thread once the language list has been cached.
     */
    private void initializeComponents(List<Language> languageList)
    {
        materialRippleLayout = view.findViewById(R.id.materialRippleLayout);
        continueButton = view.findViewById(R.id.button_continue);

        ListView languageListView = view.findViewById(R.id.listView_language);

        final LanguageListViewAdapter languageListViewAdapter = new LanguageListViewAdapter(context, languageList, "xtick", this);
        languageListView.setAdapter(languageListViewAdapter);
        languageListViewAdapter.notifyDataSetChanged();

        String languageCode = CacheManagerUtil.getInstance().getLanguageCode(context);
        // With no cached code nothing is pre-selected and enableProceedButton is not called here.
        if (!StringUtil.isNullOrEmpty(languageCode))
        {
            if (languageList != null)
            {
                for (Language language : languageList)
                {
                    // Only the first match, ignoring case, is ticked and passed to
                    // enableProceedButton.
                    if (language.getLanguageCode().equalsIgnoreCase(languageCode))
                    {
                        language.setChosen(true);
                        languageListViewAdapter.notifyDataSetChanged();

                        enableProceedButton(language);
                        break;
                    }
                }
            }
        }
    }

    private void languageListGetRequest()
    {
        OkHttpListener.getInstance().newCall(OkHttpListener.getLanguageList(context)).enqueue(new Callback()
        {
            @Override
            public void onFailure(Call call, IOException e)
            {
                context.runOnUiThread(() -> dataLoadingPanel.setVisibility(View.GONE));
                Log.i("### Failure", "Language List Failed - " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException
            {
                if (response.isSuccessful())
                {
                    //Converting response.body to Language array
                    Gson gson = new Gson();
                    // Parsed as a JSON array; Gson returns null for an empty body, and then only
                    // the loading panel is hidden.
                    Language[] languages = gson.fromJson(response.body().string(), Language[].class);

                    context.runOnUiThread(() ->
                    {
                        if (context == null)
                        {
                            return;
                        }
                        if (languages != null)
                        {
                            // The list is saved and read back, so the screen works from the cached
                            // copy.
                            CacheManagerUtil.getInstance().saveLanguageList(context, languages);
                            initializeComponents(CacheManagerUtil.getInstance().getLanguageList(context));
                        }
                        dataLoadingPanel.setVisibility(View.GONE);
                    });

                    Log.i("### Success", "Language List Success");
                } else if (response.code() == 500)
                {
                    // The body is not read on a 500, so the response is closed here.
                    response.close();
                    context.runOnUiThread(() ->
                    {
                        if (context == null)
                        {
                            return;
                        }
                        dataLoadingPanel.setVisibility(View.GONE);

                        ((BaseActivity) context).promptDialog(context.getString(R.string.dialog_title_internal_server_error), context.getString(R.string.dialog_desc_internal_server_error), null, null, v -> ((BaseActivity) context).dismissDialog(), null);
                    });
                } else
                {
                    //Converting response.body to ResponseMessage
                    ResponseMessage responseMessage = AppUtil.parseResponseMessage(response);

                    // The body was already parsed on the background thread; only the UI steps are
                    // posted.
                    context.runOnUiThread(() ->
                    {
                        if (context == null)
                        {
                            return;
                        }
                        dataLoadingPanel.setVisibility(View.GONE);

                        ((BaseActivity) context).handleFailedRequest(responseMessage);
                    });
                }
            }
        });
    }

    /**
     * Each call binds the continue action to the language passed in.
     */
    public void enableProceedButton(Language language)
    {
        ((BaseActivity) context).enableButton(continueButton, v ->
        {
            // Clicks less than 2,000 ms after the last accepted one are dropped; e.g. after a
            // click at 5,000 ms, one at 6,200 ms is ignored. The time is recorded after the
            // analytics event, so only accepted clicks update it.
            if (SystemClock.elapsedRealtime() - lastClickTime < 2000L)
            {
                return;
            }

            ((BaseActivity) context).trackAnalyticsEvent(context.getString(R.string.analytic_category_onboarding),
                    context.getString(R.string.analytic_action_select_language));

            lastClickTime = SystemClock.elapsedRealtime();

            // A new User is saved, so afterwards the cached user holds only the language id and
            // code.
            User user = new User();
            user.setLanguageId(language.getId());
            user.setLanguage(language.getLanguageCode());

            //Save language code
            CacheManagerUtil.getInstance().saveLanguageCode(context, language.getLanguageCode());
            //Save User data
            CacheManagerUtil.saveUserData(context, user);

            //Set the app language
            ((BaseActivity) context).setupLanguage(context);

            ((StartupActivity) context).refreshFragment();
            ((StartupActivity) context).gotoLogin();
        }, materialRippleLayout);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Set after super.onAttach.
        context = (FragmentActivity) activity;
    }

    /**
     * Resets the button label to the string for the current language; isAdded stops the call from
     * reading resources while detached.
     */
    public void updateText()
    {
        if (isAdded())
        {
            continueButton.setText(getString(R.string.button_continue));
        }
    }
}
