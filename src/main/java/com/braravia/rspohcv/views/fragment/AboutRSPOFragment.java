/*
 * Shows the About screen: a toolbar with a back chevron that closes the host activity, an
 * HTML-formatted article, a privacy policy link that opens a bundled PDF, and a version and build
 * line. onAttach stores the host activity before onCreateView runs, so the toolbar setup and click
 * listeners have a context to use.
 */
package com.braravia.rspohcv.views.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.braravia.rspohcv.R;
import com.braravia.rspohcv.helpers.util.VersionUtil;
import com.braravia.rspohcv.views.activity.BaseActivity;

public class AboutRSPOFragment extends BaseFragment {

  /**
   * Root of the inflated layout, assigned in onCreateView and searched by initializeComponents.
   */
  private View view;
  /**
   * Host activity stored in onAttach; every cast to BaseActivity in this class depends on it.
   */
  private FragmentActivity context;

  ///////////////////////////////////////////////////////////////////////////
  // Override Methods
  ///////////////////////////////////////////////////////////////////////////

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    view = inflater.inflate(R.layout.fragment_about_rspo, container, false);
    // No right icon is set (id 0, null listener); the left chevron goes back.
    setupToolbar(context, view, getString(R.string.home_drawer_item_about), R.mipmap.img_icon_leftchev, 0,
        view -> context.onBackPressed(), null);
    // Must run after view is assigned above, because it looks up children in it.
    initializeComponents();
    return view;
  }

  ///////////////////////////////////////////////////////////////////////////
  // Private Methods
  ///////////////////////////////////////////////////////////////////////////

  private void initializeComponents() {
    // TextView - About RSPO
    TextView textViewAboutRSPO = view.findViewById(R.id.textView_about_rspo);
    // The string resource holds HTML markup, which is converted to styled text here.
    textViewAboutRSPO.setText(Html.fromHtml(getString(R.string.article_about_rspo)));

    // TextView - Privacy Policy
    TextView textViewPrivacyPolicy = view.findViewById(R.id.textView_privacy_policy);
    // The host must be a BaseActivity; the PDF is named by its file name.
    textViewPrivacyPolicy.setOnClickListener(view ->
        ((BaseActivity) context).startPdfDocumentViewerActivity("privacy_policy.pdf",
            false));

    // TextView - Version Build
    TextView textViewVersionName = view.findViewById(R.id.textView_version_build);
    // Gives e.g. "Version 1.2 Build 12"; if both lookups fail, it shows "Version  Build 0".
    textViewVersionName.setText("Version " + getVersionName() + " Build " + getVersionCode());
  }

  ///////////////////////////////////////////////////////////////////////////
  // Getters
  ///////////////////////////////////////////////////////////////////////////

  private String getVersionName() {
    try {
      // Any exception from the lookup yields an empty name instead of crashing the screen.
      return VersionUtil.getVersionName(context);
    } catch (Exception ex) {
      return "";
    }
  }

  private int getVersionCode() {
    try {
      // Any exception from the lookup yields 0.
      return VersionUtil.getVersionCode(context);
    } catch (Exception ex) {
      return 0;
    }
  }

  ///////////////////////////////////////////////////////////////////////////
  // Override Methods
  ///////////////////////////////////////////////////////////////////////////

  @Override
  public void onAttach(Activity activity) {
    // Stored before the super call, so the context is set before the rest of attachment runs.
    context = (FragmentActivity) activity;
    super.onAttach(activity);
  }

}
