/*
 * Shows the cached language list on the settings screen with the user's current language ticked,
 * and switches the app to a tapped language. Tick state lives in each Language's chosen flag,
 * which the adapter renders. A tap clears every flag and sets one. It then stores the language id
 * and code in the cached user and the code on its own, and asks the activity to apply the
 * language.
 */
package com.braravia.rspohcv.views.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.braravia.rspohcv.R;
import com.braravia.rspohcv.helpers.util.CacheManagerUtil;
import com.braravia.rspohcv.viewmodels.model.Language;
import com.braravia.rspohcv.viewmodels.model.User;
import com.braravia.rspohcv.views.activity.BaseActivity;
import com.braravia.rspohcv.views.adapter.LanguageListViewAdapter;

import java.util.List;

public class LanguageFragment extends BaseFragment
{
    //Others
    private View view;
    private FragmentActivity context;
    private LanguageListViewAdapter languageListViewAdapter;
    /**
     * True from onAttach until onDetach, so other code can test whether this screen is attached.
     */
    public static boolean isActive = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        view = inflater.inflate(R.layout.fragment_language, container, false);

        setupToolbar(context, view, getString(R.string.home_drawer_item_language), R.mipmap.img_icon_leftchev, 0, v -> context.onBackPressed(), null);
        initializeComponents();

        return view;
    }

    private void initializeComponents()
    {
        List<Language> languageList = CacheManagerUtil.getInstance().getLanguageList(context);
        if (languageList != null)
        {
            for (Language language : languageList)
            {
                // Only the first language whose code matches the user's language, ignoring case,
                // is marked.
                if (language.getLanguageCode().equalsIgnoreCase(CacheManagerUtil.getInstance().getUserData(context).getLanguage()))
                {
                    language.setChosen(true);
                    break;
                }
            }
        }

        ListView languageListView = view.findViewById(R.id.listView_language);
        languageListViewAdapter = new LanguageListViewAdapter(context, languageList, "tick", this);
        languageListView.setAdapter(languageListViewAdapter);
        languageListViewAdapter.notifyDataSetChanged();

        languageListView.setOnItemClickListener((parent, view, position, id) ->
        {
            // With no cached list, a tap neither selects nor saves anything.
            if (languageList != null)
            {
                for (Language language : languageList)
                {
                    language.setChosen(false);
                }
                // position is used as an index into languageList, the same list given to the
                // adapter.
                languageList.get(position).setChosen(true);
                languageListViewAdapter.notifyDataSetChanged();

                User user = CacheManagerUtil.getInstance().getUserData(context);
                user.setLanguageId(languageList.get(position).getId());
                user.setLanguage(languageList.get(position).getLanguageCode());

                //Save language code
                CacheManagerUtil.saveLanguageCode(context, languageList.get(position).getLanguageCode());
                //Save User data
                CacheManagerUtil.saveUserData(context, user);

                //Set the app language
                ((BaseActivity) context).setupLanguage(context);
            }
        });
    }

    @Override
    public void onAttach(Activity activity)
    {
        context = (FragmentActivity) activity;
        super.onAttach(activity);
        // Set after super.onAttach and reset in onDetach.
        isActive = true;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        isActive = false;
    }
}
