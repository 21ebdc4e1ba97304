/*
 * Runs the first-run flow as a four-page pager: language selection, login, group report code and
 * profile setup. The page indices are fixed by the order in which initializeComponents adds the
 * fragments. Fragments move forward by calling the public goto methods, and back navigation steps
 * one page backward through onBackPressed. Each page change reshapes the toolbar held on the
 * application instance. When the activity is launched with a true "logout" extra, it saves a
 * minimal user carrying the cached language and jumps straight to the login page.
 */
package com.braravia.rspohcv.views.activity;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.braravia.rspohcv.R;
import com.braravia.rspohcv.helpers.util.CacheManagerUtil;
import com.braravia.rspohcv.helpers.widget.ScrollDurationControlledViewPager;
import com.braravia.rspohcv.viewmodels.model.Language;
import com.braravia.rspohcv.viewmodels.model.User;
import com.braravia.rspohcv.views.adapter.StartupViewPagerAdapter;
import com.braravia.rspohcv.views.fragment.GroupReportCodeFragment;
import com.braravia.rspohcv.views.fragment.LanguageSelectionFragment;
import com.braravia.rspohcv.views.fragment.LoginFragment;
import com.braravia.rspohcv.views.fragment.ProfileSetupFragment;

import java.util.ArrayList;
import java.util.List;

public class StartupActivity extends BaseActivity
{
    /**
     * Page indices. They must match the order in which fragments are added to fragmentList,
     * because both the page listener and onBackPressed switch on these values.
     */
    private static final int SELECT_LANGUAGE = 0;
    private static final int LOGIN = 1;
    private static final int GROUP_CODE = 2;
    private static final int PROFILE_SETUP = 3;

    // Views
    private ScrollDurationControlledViewPager viewPager;

    // Content views
    private final LanguageSelectionFragment languageSelectionFragment = new LanguageSelectionFragment();

    // Adapter
    private StartupViewPagerAdapter startupViewPagerAdapter;

    // Member variables
    private long lastClickTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startup);
        // The toolbar is set up here for the language page, since the pager starts on that page.
        setupToolbar(getString(R.string.toolbar_title_select_language), 0, 0, null, null);
        initializeComponents();

        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            // Only a true logout flag triggers the reset. On any other launch the pager stays on
            // the language page chosen in initializeComponents.
            if (extras.containsKey("logout") && extras.getBoolean("logout"))
            {
                // A fresh User is built with only the language code, plus the id of the first
                // cached language whose code matches ignoring case. If the list is null or nothing
                // matches, the id is never set. The user is then saved through saveUserData.
                User user = new User();
                user.setLanguage(CacheManagerUtil.getInstance().getLanguageCode(this));
                List<Language> languageList = CacheManagerUtil.getLanguageList(this);
                if (languageList != null) {
                    for (Language language : languageList)
                    {
                        if (language.getLanguageCode().equalsIgnoreCase(CacheManagerUtil.getLanguageCode(this)))
                        {
                            user.setLanguageId(language.getId());
                            break;
                        }
                    }
                }

                CacheManagerUtil.saveUserData(this, user);
                // This must run after initializeComponents, because that is where viewPager is
                // assigned.
                gotoLogin();
            }
        }
    }

    private void initializeComponents()
    {
        List<Fragment> fragmentList = new ArrayList<>();
        fragmentList.add(languageSelectionFragment);
        fragmentList.add(new LoginFragment());
        fragmentList.add(new GroupReportCodeFragment());
        fragmentList.add(new ProfileSetupFragment());

        viewPager = findViewById(R.id.viewPager_startup);

        startupViewPagerAdapter = new StartupViewPagerAdapter(getSupportFragmentManager(), fragmentList);
        viewPager.setAdapter(startupViewPagerAdapter);
        startupViewPagerAdapter.notifyDataSetChanged();

        // Toolbar changes come only from page selection, so both the goto methods and back
        // navigation reshape the toolbar through this listener.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
            }

            @Override
            public void onPageSelected(int position)
            {
                switch (position)
                {
                    // The first page shows the toolbar with its title and hides the back chevron,
                    // because there is no earlier page to return to.
                    case SELECT_LANGUAGE:
                        if (RSPOApplication.getInstance().toolbar != null)
                        {
                            RSPOApplication.getInstance().toolbar.setVisibility(View.VISIBLE);
                        }
                        if (RSPOApplication.getInstance().toolbarTitle != null)
                        {
                            RSPOApplication.getInstance().toolbarTitle.setText(getString(R.string.toolbar_title_select_language));
                        }
                        if (RSPOApplication.getInstance().toolbarLeftIcon != null)
                        {
                            RSPOApplication.getInstance().toolbarLeftIcon.setVisibility(View.GONE);
                        }
                        break;
                    // The login page hides the whole toolbar.
                    case LOGIN:
                        if (RSPOApplication.getInstance().toolbar != null)
                        {
                            RSPOApplication.getInstance().toolbar.setVisibility(View.GONE);
                        }
                        break;
                    case GROUP_CODE:
                        // Both later pages share the same toolbar layout with a back chevron; only
                        // the title differs.
                        setupFirstTimeLoginToolbar(getString(R.string.toolbar_title_group_report_code));
                        break;
                    case PROFILE_SETUP:
                        setupFirstTimeLoginToolbar(getString(R.string.toolbar_title_profile_setup));
                        break;

                }
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {
            }
        });

        gotoSelectLanguage();
    }

    /**
     * Each toolbar piece is null-checked, so any of them may be absent on the application. Clicks
     * on the chevron are debounced against the activity's lastClickTime: a tap 1500 ms after the
     * last accepted one returns early, while one 2000 ms or more later calls onBackPressed. Each
     * call installs a new click listener.
     */
    private void setupFirstTimeLoginToolbar(String title)
    {
        if (RSPOApplication.getInstance().toolbar != null)
        {
            RSPOApplication.getInstance().toolbar.setVisibility(View.VISIBLE);
        }
        if (RSPOApplication.getInstance().toolbarTitle != null)
        {
            RSPOApplication.getInstance().toolbarTitle.setText(title);
        }
        if (RSPOApplication.getInstance().toolbarLeftIcon != null)
        {
            RSPOApplication.getInstance().toolbarLeftIcon.setImageResource(R.mipmap.img_icon_leftchev);
            RSPOApplication.getInstance().toolbarLeftIcon.setVisibility(View.VISIBLE);
            RSPOApplication.getInstance().toolbarLeftIcon.setOnClickListener(v ->
            {
                if (SystemClock.elapsedRealtime() - lastClickTime < 2000L)
                {
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();

                onBackPressed();
            });
        }
    }

    private void gotoSelectLanguage()
    {
        viewPager.setCurrentItem(SELECT_LANGUAGE);
    }

    public void gotoLogin()
    {
        viewPager.setCurrentItem(LOGIN);
    }

    public void gotoGroupCode()
    {
        viewPager.setCurrentItem(GROUP_CODE);
    }

    public void gotoProfileSetup()
    {
        viewPager.setCurrentItem(PROFILE_SETUP);
    }

    /**
     * Re-renders the pages, for example after a language change. It updates the adapter and calls
     * updateText on the kept language fragment, which is why that fragment is held in a field.
     */
    public void refreshFragment()
    {
        startupViewPagerAdapter.update();
        languageSelectionFragment.updateText();
    }

    @Override
    public void onBackPressed()
    {
        // The keyboard is hidden before the page changes.
        hideKeyboard(true);

        // Steps back exactly one page. Only on the language page does the default back behaviour
        // run; an index outside 0–3 does nothing.
        switch (viewPager.getCurrentItem()) {
            case SELECT_LANGUAGE:
                super.onBackPressed();
                break;
            case LOGIN:
                gotoSelectLanguage();
                break;
            case GROUP_CODE:
                gotoLogin();
                break;
            case PROFILE_SETUP:
                gotoGroupCode();
                break;
        }
    }
}
