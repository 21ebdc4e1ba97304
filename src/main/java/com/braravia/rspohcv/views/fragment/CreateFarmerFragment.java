/*
 * Collects a new farmer's first name, last name and registration number, plus a communal or
 * individual land choice when the cached user has communal land, and submits it. Every text change
 * and every land-type tap runs checkForEmptyField, which enables the create button only when all
 * required inputs are present. The button and the keyboard Done or Enter action both end in
 * proceed. proceed builds a Farmer and either posts it with OkHttp when the network is connected
 * or, offline, rejects a duplicate registration number and adds the farmer locally. A successful
 * save hands the farmer to FarmerSelectionFragment.addNewFarmer and goes back.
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
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.braravia.rspohcv.R;
import com.braravia.rspohcv.helpers.util.AppUtil;
import com.braravia.rspohcv.helpers.util.CacheManagerUtil;
import com.braravia.rspohcv.helpers.util.StringUtil;
import com.braravia.rspohcv.helpers.widget.AnimatedRobotoMediumTextView;
import com.braravia.rspohcv.viewmodels.model.Farmer;
import com.braravia.rspohcv.viewmodels.model.ResponseMessage;
import com.braravia.rspohcv.viewmodels.model.User;
import com.braravia.rspohcv.viewmodels.service.OkHttpListener;
import com.braravia.rspohcv.views.activity.BaseActivity;
import com.balysv.materialripple.MaterialRippleLayout;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

public class CreateFarmerFragment extends BaseFragment implements TextWatcher
{
	/**
	 * Cached user read in onCreateView; its getHasCommunalLand flag decides whether the land-type
	 * section is shown and whether a choice is required before submitting.
	 */
	private User user;

	private FragmentActivity context;
	private View view;

	private EditText firstNameEditText;
	private EditText lastNameEditText;
	private EditText registrationNumberEditText;

	private Button createButton;

	private MaterialRippleLayout materialRippleLayout;

	private RelativeLayout farmerCommualLinear;
	private RadioButton communalRadioButton;
	private RadioButton individualRadioButton;

	private TextView communalTextView;
	private TextView individualTextView;

	private LinearLayout communalRadioButtonPanel;
	private LinearLayout individualRadioButtonPanel;

	/**
	 * One timestamp shared by the back arrow, both tooltips and the create button, so a tap on any
	 * of them blocks all of them for 2000 ms; e.g. a tap at 10000 ms sets it, and a tap at 11500
	 * ms is ignored because 1500 < 2000.
	 */
	private long lastClickTime = 0;

	@Override
	public void onAttach(Activity activity)
	{
		// Stored before super.onAttach; every later use casts it to BaseActivity, so a host that
		// is not a BaseActivity would throw ClassCastException at the first such call.
		context = (FragmentActivity) activity;
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		view = inflater.inflate(R.layout.fragment_create_farmer, container, false);

		setupToolbar(context, view, getString(R.string.toolbar_title_create_farmer_profile),
				R.mipmap.img_icon_leftchev, 0, view ->
		{
			// Debounce against lastClickTime so a double tap does not pop the back stack twice.
			if (SystemClock.elapsedRealtime() - lastClickTime < 2000L) return;
			lastClickTime = SystemClock.elapsedRealtime();

			((BaseActivity) context).hideKeyboard(true);
			context.onBackPressed();

		}, null);

		CacheManagerUtil.getInstance();
		// Must be loaded before initializeComponents, which reads user.getHasCommunalLand() while
		// building the form.
		user = CacheManagerUtil.getUserData(context);

		initializeComponents();

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
	}

	private void initializeComponents()
	{
		materialRippleLayout = view.findViewById(R.id.materialRippleLayout);

		LinearLayout containerLayout = view.findViewById(R.id.panel_parent);

		((BaseActivity) context).setupUI(containerLayout);

		ImageView urbanTooltipImageView = view.findViewById(R.id.imageView_tooltip);
		urbanTooltipImageView.setOnClickListener(view ->
		{
			// The check comes before the analytics call, so repeated taps within 2 s neither log
			// an event nor open a second dialog.
			if (SystemClock.elapsedRealtime() - lastClickTime < 2000L) return;

			((BaseActivity) context).trackAnalyticsEvent(
					context.getString(R.string.analytic_category_create_farmer_profile),
					context.getString(R.string.analytic_action_tap_on_help));

			lastClickTime = SystemClock.elapsedRealtime();

			((BaseActivity) context).promptDialog(context.getString(R.string.dialog_title_farmer_id),
					context.getString(R.string.dialog_desc_farmer_id),
					null, null, v -> ((BaseActivity) context).dismissDialog(), null);
		});

		AnimatedRobotoMediumTextView firstNameLabelTextView = view.findViewById(R.id.textView_label_first_name);
		AnimatedRobotoMediumTextView lastNameLabelTextView = view.findViewById(R.id.textView_label_last_name);
		AnimatedRobotoMediumTextView registrationNumberLabelTextView = view.findViewById(R.id.textView_label_registration_number);

		firstNameEditText = view.findViewById(R.id.editText_first_name);
		lastNameEditText = view.findViewById(R.id.editText_last_name);
		registrationNumberEditText = view.findViewById(R.id.editText_registration_number);

		setupEditTextFocusChangeListener(firstNameEditText, firstNameLabelTextView, getString(R.string.new_farmer_field_first_name));
		setupEditTextFocusChangeListener(lastNameEditText, lastNameLabelTextView, getString(R.string.new_farmer_field_last_name));
		setupEditTextFocusChangeListener(registrationNumberEditText, registrationNumberLabelTextView, getString(R.string.new_farmer_field_reg_no));

		// The fragment itself watches the two name fields; the registration field gets its own
		// watcher so it can also force upper case.
		firstNameEditText.addTextChangedListener(this);
		lastNameEditText.addTextChangedListener(this);
		registrationNumberEditText.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{

			}

			@Override
			public void afterTextChanged(Editable editable)
			{
				// Keep the registration number in upper case
				((BaseActivity) context).convertAllToUpperCase(registrationNumberEditText, editable);

				// Re-evaluated after the upper-case conversion so the button state matches the
				// final text.
				checkForEmptyField();
			}
		});

		// The Enter key or Done action submits straight from the last field, without the debounce.
		// The three text fields and, for a user with communal land, the land type are checked
		// here. Returning false leaves the action to the default IME handling.
		registrationNumberEditText.setOnEditorActionListener((v, actionId, event) ->
		{
			((BaseActivity) context).hideKeyboard(true);

			// A non-null event covers a hardware Enter key, and IME_ACTION_DONE covers the soft
			// keyboard's Done action.
			if((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE))
			{
				if(StringUtil.isNullOrEmpty(firstNameEditText.getText().toString().trim()) ||
						StringUtil.isNullOrEmpty(lastNameEditText.getText().toString().trim()) ||
						StringUtil.isNullOrEmpty(registrationNumberEditText.getText().toString().trim()) ||
						(user.getHasCommunalLand() && !individualRadioButton.isChecked() && !communalRadioButton.isChecked()))
				{
					// Same rule as checkForEmptyField, so the keyboard cannot submit a form whose
					// button is disabled.
					return false;
				}

				proceed();
			}

			return false;
		});

		createButton = view.findViewById(R.id.button_create);

		farmerCommualLinear = view.findViewById(R.id.relative_farmer_communal);
		// The land-type section appears only for users with communal land; otherwise
		// communalRadioButton stays unchecked and the farmer is saved as non-communal.
		if(user.getHasCommunalLand())
		{
			farmerCommualLinear.setVisibility(View.VISIBLE);
		}
		else
		{
			farmerCommualLinear.setVisibility(View.GONE);
		}
		communalRadioButton = view.findViewById(R.id.radioButton_communal);
		individualRadioButton = view.findViewById(R.id.radioButton_individual);

		communalTextView = view.findViewById(R.id.textView_communal);
		individualTextView = view.findViewById(R.id.textView_individual);

		communalRadioButtonPanel = view.findViewById(R.id.panel_radioButton_communal);
		individualRadioButtonPanel = view.findViewById(R.id.panel_radioButton_individual);

		// The radio buttons cannot be toggled directly; only the panel listeners below change
		// them, which keeps the two mutually exclusive and their labels coloured to match.
		communalRadioButton.setEnabled(false);
		communalRadioButton.setClickable(false);
		individualRadioButton.setEnabled(false);
		individualRadioButton.setClickable(false);

		communalRadioButtonPanel.setOnClickListener(view ->
		{
			((BaseActivity) context).hideKeyboard(true);

			// Selecting communal unchecks individual and greys its label; the individual panel
			// below mirrors this.
			communalRadioButton.setChecked(true);
			communalTextView.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));

			if(individualRadioButton.isChecked())
			{
				individualRadioButton.setChecked(false);
				individualTextView.setTextColor(ContextCompat.getColor(context, R.color.color_edit_text_hint));
			}

			checkForEmptyField();
		});

		individualRadioButtonPanel.setOnClickListener(view ->
		{
			((BaseActivity) context).hideKeyboard(true);

			individualRadioButton.setChecked(true);
			individualTextView.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));

			if(communalRadioButton.isChecked())
			{
				communalRadioButton.setChecked(false);
				communalTextView.setTextColor(ContextCompat.getColor(context, R.color.color_edit_text_hint));
			}

			checkForEmptyField();
		});

		ImageView communalTooltipImageView = view.findViewById(R.id.imageView_communal_tooltip);
		communalTooltipImageView.setOnClickListener(view ->
		{
			if (SystemClock.elapsedRealtime() - lastClickTime < 2000L) return;

			lastClickTime = SystemClock.elapsedRealtime();
			((BaseActivity) context).promptDialog(context.getString(R.string.dialog_title_communal_land),
					context.getString(R.string.dialog_desc_communal_land),
					null, null, v -> ((BaseActivity) context).dismissDialog(), null);
		});
	}

	/**
	 * Slides the floating label up when an empty field gains focus and back down to defaultTitle
	 * when it loses focus still empty (only spaces count as empty); a field with text leaves the
	 * label where it is.
	 */
	private void setupEditTextFocusChangeListener(final EditText editText, final AnimatedRobotoMediumTextView animatedRobotoMediumTextView, final String defaultTitle)
	{
		editText.setOnFocusChangeListener((view, hasFocus) ->
		{
			if (hasFocus)
			{
				if (editText.getText().toString().trim().length() == 0)
				{
					((BaseActivity) context).slideUpLabel(animatedRobotoMediumTextView, editText);
				}
			}
			else
			{
				if (editText.getText().toString().trim().length() == 0)
				{
					((BaseActivity) context).slideDownLabel(animatedRobotoMediumTextView, editText, defaultTitle);
				}
			}

		});
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{

	}

	@Override
	public void afterTextChanged(Editable editable)
	{
		checkForEmptyField();
	}

	/**
	 * Enables createButton only when all three trimmed fields are non-empty and, for a user with
	 * communal land, one land type is checked; any other state disables it. Each enable call
	 * registers a fresh click listener.
	 */
	private void checkForEmptyField()
	{
		if(!StringUtil.isNullOrEmpty(firstNameEditText.getText().toString().trim()) &&
				!StringUtil.isNullOrEmpty(lastNameEditText.getText().toString().trim()) &&
				!StringUtil.isNullOrEmpty(registrationNumberEditText.getText().toString().trim()))
		{
			if(user.getHasCommunalLand())
			{
				if(individualRadioButton.isChecked() || communalRadioButton.isChecked())
				{
					((BaseActivity) context).enableButton(createButton, view ->
					{
						// The debounce shares lastClickTime with the back arrow and tooltips, so a
						// create tap right after one of those is ignored.
						if (SystemClock.elapsedRealtime() - lastClickTime < 2000L) return;
						lastClickTime = SystemClock.elapsedRealtime();

						((BaseActivity) context).hideKeyboard(true);
						proceed();
					}, materialRippleLayout);
				}
				else
				{
					((BaseActivity) context).disableButton(createButton, materialRippleLayout);
				}
			}
			else
			{
				((BaseActivity) context).enableButton(createButton, view ->
				{
					if (SystemClock.elapsedRealtime() - lastClickTime < 2000L) return;
					lastClickTime = SystemClock.elapsedRealtime();

					((BaseActivity) context).hideKeyboard(true);
					proceed();
				}, materialRippleLayout);
			}
		}
		else
		{
			((BaseActivity) context).disableButton(createButton, materialRippleLayout);
		}
	}

	/**
	 * Logs the create tap, then chooses the online or offline save path from the current
	 * connectivity; both paths show a non-cancelable progress dialog.
	 */
	private void proceed()
	{
		((BaseActivity) context).trackAnalyticsEvent(
				context.getString(R.string.analytic_category_create_farmer_profile),
				context.getString(R.string.analytic_action_tap_create));

		Farmer farmer = new Farmer();
		// Names are trimmed and camel-cased; the registration number is only trimmed, because its
		// watcher already keeps it upper case.
		farmer.setFirstName(StringUtil.toCamelcase(firstNameEditText.getText().toString().trim()));
		farmer.setLastName(StringUtil.toCamelcase(lastNameEditText.getText().toString().trim()));

		farmer.setRegisterNo(registrationNumberEditText.getText().toString().trim());
		// False both when individual is chosen and when the land-type section was hidden.
		farmer.setCommunalLand(communalRadioButton.isChecked() ? true : false);

		if (AppUtil.isNetworkConnected(context))
		{
			createFarmerPostRequest(farmer);
		}
		else
		{
			saveNewFarmerIntoCache(farmer);
		}
	}

	private void saveNewFarmerIntoCache(Farmer farmer)
	{
		((BaseActivity) context).showNonCancelableProgressDialog();

		CacheManagerUtil.getInstance();
		// Re-reads the cached user instead of the field, so the duplicate check runs against the
		// current cached farmer list.
		User user = CacheManagerUtil.getUserData(context);
		List<Farmer> farmerList = user.getFarmerList();

		if (farmerList != null && farmerList.size() > 0)
		{
			for (Farmer farmerToCheck : farmerList)
			{
				// Case-insensitive match, so a number entered as "ab12" clashes with a cached
				// "AB12"; the first clash dismisses the progress dialog, shows the duplicate
				// dialog and leaves the form open.
				if (farmer.getRegisterNo().equalsIgnoreCase(farmerToCheck.getRegisterNo()))
				{
					((BaseActivity) context).dismissProgressDialog();
					((BaseActivity) context).promptDialog(getString(R.string.dialog_title_duplicate_reg_no),
							getString(R.string.dialog_desc_duplicate_reg_no),
							null, null, v -> ((BaseActivity) context).dismissDialog(), null);
					return;
				}

			}

		}

		// Reached only when the list is null, empty or has no matching registration number.
		FarmerSelectionFragment.addNewFarmer(context, farmer);

		((BaseActivity) context).dismissProgressDialog();
		context.onBackPressed();
	}

	private void createFarmerPostRequest(final Farmer farmer)
	{
		((BaseActivity) context).showNonCancelableProgressDialog();

		// The request is built by OkHttpListener from the farmer; enqueue runs it off the UI
		// thread, so every UI change below goes through runOnUiThread.
		Request request = OkHttpListener.postCreateFarmer(context, farmer);

		OkHttpListener.getInstance().
				newCall(request).
				enqueue(new Callback()
				{
					@Override
					public void onFailure(Call call, IOException e)
					{
						// On a network failure only the progress dialog is dismissed; the form
						// stays filled so the user can retry.
						Log.i("### Failure", "Create Farmer Failed - " + e.getMessage());

						context.runOnUiThread(() ->
						{
							if (context == null) return;

							((BaseActivity) context).dismissProgressDialog();
						});
					}

					@Override
					public void onResponse(Call call, Response response) throws IOException
					{
						// A refreshed token in the Authorization header is handed to
						// handleRefreshToken before the status is checked, so error responses can
						// refresh it too.
						String refreshToken = response.headers().get("Authorization");
						if (refreshToken != null)
						{
							((BaseActivity) context).handleRefreshToken(refreshToken);
						}

						if (response.isSuccessful())
						{
							Gson gson = new Gson();
							// The body is read and parsed on the OkHttp thread, and only the
							// parsed Farmer crosses to the UI thread.
							String responseBodyString = response.body().string();

							final Farmer farmer = gson.fromJson(responseBodyString, Farmer.class);

							context.runOnUiThread(() ->
							{
								if (context == null) return;

								// A body that parses to null leaves the user on this screen with
								// the progress dialog dismissed.
								if (farmer != null)
								{
									FarmerSelectionFragment.addNewFarmer(context, farmer);
									context.onBackPressed();
								}

								((BaseActivity) context).dismissProgressDialog();
							});

							Log.i("### Success", "Create Farmer Success");
						}
						else
						{
							// A 500 status gets a fixed server-error dialog; the response is
							// closed because its body is never read on this path.
							if (response.code() == 500)
							{
								response.close();
								context.runOnUiThread(() ->
								{
									if (context == null) return;

									((BaseActivity) context).dismissProgressDialog();
									((BaseActivity) context).promptDialog(context.getString(R.string.dialog_title_internal_server_error),
											context.getString(R.string.dialog_desc_internal_server_error), null, null,
											v -> ((BaseActivity) context).dismissDialog(), null);
								});
								return;
							}

							// Any other failure status is parsed into a ResponseMessage here on
							// the background thread and passed to handleFailedRequest on the UI
							// thread.
							final ResponseMessage responseMessage = AppUtil.parseResponseMessage(response);

							context.runOnUiThread(() ->
							{
								if (context == null) return;

								((BaseActivity) context).dismissProgressDialog();
								((BaseActivity) context).handleFailedRequest(responseMessage);
							});
						}
					}
				});
	}
}
