/*
 * Launch screen that applies the saved language, prunes old uploaded surveys from the cached user,
 * and after one second routes onward. A missing or incomplete user goes to StartupActivity. A
 * complete user goes to HomeActivity when offline; when online, the inherited survey-52 question
 * request takes over.
 */
package com.braravia.rspohcv.views.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.view.WindowManager;

import com.braravia.rspohcv.R;
import com.braravia.rspohcv.helpers.util.AppUtil;
import com.braravia.rspohcv.helpers.util.CacheManagerUtil;
import com.braravia.rspohcv.helpers.util.DateTimeUtil;
import com.braravia.rspohcv.helpers.util.SentryUtils;
import com.braravia.rspohcv.helpers.util.StringUtil;
import com.braravia.rspohcv.viewmodels.model.Farmer;
import com.braravia.rspohcv.viewmodels.model.FieldSurvey;
import com.braravia.rspohcv.viewmodels.model.User;

import java.util.List;
import java.util.Locale;

public class SplashScreenActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        Window window = getWindow();

        // Makes the status bar translucent so the splash layout can draw beneath it.
        window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        CacheManagerUtil cacheManagerUtil = CacheManagerUtil.getInstance();
        User user = cacheManagerUtil.getUserData(this);

        // The locale is applied before any navigation is scheduled, so the screens opened next use
        // the saved language.
        setupLanguage();

        if (user != null) {
            // Setup Sentry user
            SentryUtils.setupUser(this, user.getFullName(), user.getEmail());

            // Pruning runs only for a cached user, because checkHistoryCache reads that user's
            // farmer list.
            checkHistoryCache();
        }

        Handler handler = new Handler(Looper.getMainLooper());
        // Routing is delayed by 1000 ms on the main looper; it uses the user read above, not the
        // copy saved by checkHistoryCache.
        handler.postDelayed(() -> {

            // Not login
            if (user == null) {

                // No cached user means not logged in.
                startStartupActivity();

            } else if (StringUtil.isNullOrEmpty(user.getEmail()) || StringUtil.isNullOrEmpty(user.getCode()) || user.getGroupManager() == null) {

                // A profile missing an email, a code or a group manager is treated as incomplete.
                startStartupActivity();

            } else {
                startHomeActivity();
            }
        }, 1000);

    }

    private void checkHistoryCache() {
        // Reads the user again from the cache, modifies that copy and saves it back at the end.
        User user = CacheManagerUtil.getUserData(this);

        List<Farmer> farmers = user.getFarmerList();

        if (farmers != null && farmers.size() > 0) {

            for (int i = 0; i < farmers.size(); i++) {
                if (farmers.get(i).getFieldSurveyUploadedList() != null && farmers.get(i).getFieldSurveyUploadedList().size() > 0) {
                    for (int j = 0; j < farmers.get(i).getFieldSurveyUploadedList().size(); j++) {

                        // Remove uploaded surveys older than 6 months
                        if (System.currentTimeMillis() - DateTimeUtil.getCurrentDateTimeInDate(((FieldSurvey) farmers.get(i).getFieldSurveyUploadedList().get(j)).getUpdatedAt()).getTime() >= 15778800000L) {
                            farmers.get(i).getFieldSurveyUploadedList().remove(j);
                            // Stepping back keeps the element that shifted into slot j. For
                            // example, after removing index 2, the old index 3 becomes 2, and j--
                            // then j++ checks index 2 again.
                            j--;
                        }
                    }
                }
            }
        }

        CacheManagerUtil cacheManagerUtil = CacheManagerUtil.getInstance();
        // The user is saved even when nothing was removed.
        cacheManagerUtil.saveUserData(this, user);
    }

    private void startHomeActivity() {

        if (AppUtil.isNetworkConnected(this)) {
            // Online, navigation is left to the inherited request; this branch neither starts
            // HomeActivity nor finishes the splash.
            survey52QuestionGetRequest(this, false, null);
        } else {
            Intent intent = new Intent(SplashScreenActivity.this, HomeActivity.class);
            startActivity(intent);
            finish();
            overridePendingTransition(R.anim.enter, R.anim.exit);
        }
    }

    private void startStartupActivity() {
        Intent intent = new Intent(SplashScreenActivity.this, StartupActivity.class);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.enter, R.anim.exit);
    }

    private void setupLanguage() {
        CacheManagerUtil cacheManagerUtil = CacheManagerUtil.getInstance();
        String languageCode = cacheManagerUtil.getLanguageCode(this);
        // The saved code becomes the process default locale and is pushed into the base context's
        // resource configuration.
        Locale locale = new Locale(languageCode);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }
}
