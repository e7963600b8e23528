/*
 * Drives a settings screen. initViews seeds the checkboxes and card visibility from the app's
 * employee data. The apply button and the alternate-login and password dialogs each fill a request
 * field and then call onProgress with a code. onProgress picks the ApiCaller call for that code (0
 * settings, 1 password, 2 tracker events, 3 locale data, 4 alternate login) and passes this
 * fragment as the callback, and onResponse switches on the same code to apply the result. The
 * request fields, apiUrl and locale are shared state, so each must be set before its code is sent
 * and read again when the response arrives. A settings response whose request carried a new locale
 * runs applyLoginData, which stores the user, reuses cached locale data or fetches it with code 3,
 * and refreshes the host activity.
 */
package com.melromex.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.google.gson.Gson;
import com.melromex.StartActivity;
import com.melromex.commons.AppUtils;
import com.melromex.commons.RequestInfo;
import com.melromex.commons.TrackApplication;
import com.melromex.helper.AppPreferences;
import com.melromex.model.ApiURL;
import com.melromex.model.User;
import com.melromex.network.ApiCaller;
import com.melromex.network.listener.UploadView;
import com.melromex.request.AlternateLogin;
import com.melromex.request.SettingsRequest;
import com.melromex.request.UpdatePasswordRequest;
import com.melromex.response.AlternateLoginResponse;
import com.melromex.response.AppChannel;
import com.melromex.response.AppLocale;
import com.melromex.response.GenericResponse;
import com.melromex.response.LocaleResponse;
import com.melromex.trackwick.R;
import com.melromex.validation.EmailValidator;
import com.melromex.validation.MinLengthValidator;
import com.melromex.views.AutoValidationEditText;
import com.melromex.views.ToastHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Settings screen for user preferences, profile actions, localization and
 * alternate login configuration.
 */
public class SettingsFragment extends BaseFragment implements UploadView {

	/**
	 * Shared by every instance of the fragment and starting at 1, so the first id generateViewId
	 * hands out is 1; it is only advanced atomically.
	 */
	private static final AtomicInteger nextViewId = new AtomicInteger(1);
	/**
	 * Holds this fragment once createView has run; it is the callback given to ApiCaller and
	 * AppUtils.isValidResponse, so it is null before createView.
	 */
	private SettingsFragment settingsFragment;
	/**
	 * Dialogs are created lazily and reused while they exist. onResponse sets alternateDialog and
	 * passwordDialog to null after a successful response; configDialog is only ever dismissed.
	 */
	private Dialog alternateDialog;
	private Dialog passwordDialog;
	private Dialog configDialog;
	private CheckBox pushCheckBox;
	private CheckBox trackCheckBox;
	/**
	 * Locale key chosen in the language list; null until populateLanguageSelector marks the
	 * current locale or the user picks one.
	 */
	private String selectedLocale;
	private RelativeLayout langSelector;
	/**
	 * Request objects built by the UI and read by onProgress: settingsRequest for code 0,
	 * passwordRequest for code 1, alternateLogin for code 4. settingsRequest is read again in
	 * onResponse code 0 to detect a locale change.
	 */
	private SettingsRequest settingsRequest;
	private UpdatePasswordRequest passwordRequest;
	private AlternateLogin alternateLogin;
	private AppPreferences prefsHelper;
	/**
	 * Locale endpoint set in applyLoginData, sent by onProgress(3), and copied onto the
	 * LocaleResponse saved in onResponse code 3.
	 */
	private ApiURL apiUrl;
	/**
	 * Key of the locale being loaded; it starts as "en", is replaced in applyLoginData, and is the
	 * key used when code 3's response is saved.
	 */
	private String locale = "en";
	/**
	 * Value passed to getTrackerEvents for code 2.
	 */
	private String pendingValue;

	public SettingsFragment() {
		selectedLocale = null;
	}

	/**
	 * Shows the alternate-login form and wires its validation and toggle state.
	 */
	private void showAlternateLoginDialog() {
		// Returning while the dialog is visible keeps repeated taps from opening a second copy.
		if (alternateDialog != null && alternateDialog.isShowing())
			return;

		if (alternateDialog == null) {
			alternateDialog = new Dialog(activity);
			alternateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		// setContentView runs on every open, so the views below are fresh and every listener and
		// prefilled value is bound again each time.
		alternateDialog.setContentView(R.layout.dialog_alternate_login);
		alternateDialog.show();

		final CheckBox activeCheck = (CheckBox) alternateDialog
				.findViewById(R.id.tb_active);
		final AutoValidationEditText loginId = (AutoValidationEditText) alternateDialog
				.findViewById(R.id.et_login_id);
		final AutoValidationEditText password = (AutoValidationEditText) alternateDialog
				.findViewById(R.id.et_pass);
		final RelativeLayout activeLayout = (RelativeLayout) alternateDialog
				.findViewById(R.id.rl_active);
		final RelativeLayout passLayout = (RelativeLayout) alternateDialog
				.findViewById(R.id.rl_pass);
		// Prefills only when the employee response carries an alternate login; setSelection puts
		// the cursor after the username.
		if (app.getConfig().getEmployeeResponse() != null
				&& app.getConfig().getEmployeeResponse().getAlternateLogin() != null) {
			activeCheck.setChecked(app.getConfig().getEmployeeResponse().getAlternateLogin()
					.isActive());
			loginId.setText(app.getConfig().getEmployeeResponse().getAlternateLogin()
					.getUsername());
			loginId.setSelection(app.getConfig().getEmployeeResponse()
					.getAlternateLogin().getUsername().length());
		}

		// These validators back the isValid checks in the update handler: loginId must pass
		// EmailValidator and password must pass MinLengthValidator.
		loginId.setCustomValidator(new EmailValidator());
		password.setCustomValidator(new MinLengthValidator());

		final ImageView passToggle = (ImageView) alternateDialog
				.findViewById(R.id.iv_pass);
		// Captured before any toggle, so togglePasswordVisibility can restore it after each
		// input-type change.
		final Typeface typeface = password.getTypeface();
		// togglePasswordVisibility consumes down, up and cancel, so this icon receives the whole
		// gesture and the text is shown only while it is pressed.
		passToggle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return togglePasswordVisibility(event, password, typeface);
            }
        });

		// isBg selects the header bg color, otherwise the slider color, for all three backgrounds;
		// the checkbox listener below repeats the same choice for loginId and passLayout.
		if (app.getConfig().getUi().isBg()) {
			loginId.setBackground(AppUtils.createBackground(app.getConfig().getUi()
					.getColors().getHeader().getBg()));
			passLayout.setBackground(AppUtils.createBackground(app.getConfig().getUi()
					.getColors().getHeader().getBg()));
			activeLayout.setBackground(AppUtils.createBackground(app.getConfig().getUi()
					.getColors().getHeader().getBg()));
		} else {
			loginId.setBackground(AppUtils.createBackground(app.getConfig().getUi()
					.getColors().getHeader().getSlider()));
			passLayout.setBackground(AppUtils.createBackground(app.getConfig().getUi()
					.getColors().getHeader().getSlider()));
			activeLayout.setBackground(AppUtils.createBackground(app.getConfig().getUi()
					.getColors().getHeader().getSlider()));
		}

		// The starting state follows the checkbox. Unchecked disables both fields, hides the eye
		// icon and paints a fixed flat color over the themed backgrounds; the listener applies the
		// same rules on every change.
		if (activeCheck.isChecked()) {
			loginId.setEnabled(true);
			password.setEnabled(true);
			passToggle.setVisibility(View.VISIBLE);
		} else {
			loginId.setEnabled(false);
			password.setEnabled(false);
			passToggle.setVisibility(View.GONE);
			loginId.setBackgroundColor(Color.parseColor("#dddddd"));
			passLayout.setBackgroundColor(Color.parseColor("#dddddd"));
		}

		activeCheck
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							loginId.setEnabled(true);
							password.setEnabled(true);
							passToggle.setVisibility(View.VISIBLE);
							if (app.getConfig().getUi().isBg()) {
								loginId.setBackground(AppUtils.createBackground(
                                        app.getConfig().getUi().getColors().getHeader().getBg()));
								passLayout.setBackground(AppUtils.createBackground(app.getConfig()
										.getUi().getColors().getHeader()
										.getBg()));
							} else {
								loginId.setBackground(AppUtils.createBackground(
                                        app.getConfig().getUi().getColors().getHeader().getSlider()));
								passLayout.setBackground(AppUtils.createBackground(app.getConfig()
										.getUi().getColors().getHeader()
										.getSlider()));
							}
						} else {
							loginId.setEnabled(false);
							password.setEnabled(false);
							passToggle.setVisibility(View.GONE);
							loginId.setBackgroundColor(Color.parseColor("#dddddd"));
							passLayout.setBackgroundColor(Color.parseColor("#dddddd"));
						}
					}
				});

		alternateDialog.findViewById(R.id.btn_cancel).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						alternateDialog.dismiss();
					}
				});

		// Builds a new AlternateLogin on each tap. When active, the checks run in order (login id
		// non-empty, login id valid, password non-empty, password valid), and the first failure
		// shows its message and focuses that field. When inactive, no credentials are set and the
		// request carries only the flag.
		alternateDialog.findViewById(R.id.btn_update).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						alternateLogin = new AlternateLogin();
						alternateLogin.setActive(activeCheck.isChecked());
						if (alternateLogin.isActive()) {
							if (!loginId.getText().toString().isEmpty()) {
								if (loginId.isValid()) {
									if (!password.getText().toString()
											.isEmpty()) {
										if (password.isValid()) {
											// Progress is shown before onProgress(4) starts the
											// call; onResponse hides it first thing.
											AppUtils.showProgress(AppUtils
															.translate(activity,getResources().getString(R.string.logging_in)),
													false, activity);
											// Both values are trimmed before sending, so " abc123
											// " is sent as "abc123".
											alternateLogin.setUsername(loginId
													.getText().toString().trim());
											alternateLogin.setPassword(password
													.getText().toString().trim());
											onProgress(4);
										} else {
											ToastHelper
													.getInstance(activity)
													.showWithDuration(
															AppUtils.translate(activity,
																	getResources().getString(R.string.pass_min_length)),
															Toast.LENGTH_LONG);
											password.requestFocus();
										}
									} else {
										ToastHelper
												.getInstance(activity)
												.showWithDuration(
														AppUtils.translate(activity,
																getResources().getString(R.string.pass_can)),
														Toast.LENGTH_LONG);
										password.requestFocus();
									}
								} else {
									ToastHelper
											.getInstance(activity)
											.showWithDuration(
													AppUtils.translate(activity,
															getResources().getString(R.string.valid_email_or_mobile)),
													Toast.LENGTH_LONG);
									loginId.requestFocus();
								}
							} else {
								ToastHelper.getInstance(activity)
										.showWithDuration(
												AppUtils.translate(activity,
														getResources().getString(R.string.emp_email_phone_empty)),
												Toast.LENGTH_LONG);
								loginId.requestFocus();
							}
						} else {
							AppUtils.showProgress(AppUtils
											.translate(activity,getResources().getString(R.string.logging_in)),
									false, activity);
							onProgress(4);
						}
					}
				});

	}

	/**
	 * Presents the backend host configuration chooser.
	 */
	private void showConfigDialog() {
		if (configDialog != null && configDialog.isShowing())
			return;

		// Reused on later opens like the other dialogs, but onResponse never clears this one.
		if (configDialog == null) {
			configDialog = new Dialog(activity);
			configDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		configDialog.setContentView(R.layout.dialog_update_config);
		configDialog.show();
		final RelativeLayout rootLayout = (RelativeLayout) configDialog.findViewById(R.id.rl_pwd_main);
		final LinearLayout boxLayout = (LinearLayout) configDialog.findViewById(R.id.ll_et_box);

		rootLayout.setBackgroundColor(TrackApplication.backgroundColor);

		boxLayout.removeAllViews();

		final RadioGroup radioGroup = new RadioGroup(activity);
		radioGroup.setOrientation(RadioGroup.VERTICAL);
		radioGroup.setPadding(21, 0, 0, 0);

		// Options and the update handler are added only when the employee has config URLs;
		// otherwise the update button gets no handler and only cancel acts.
		if (app != null && app.getConfig() != null
				&& app.getEmployee().getConfigUrls() != null
				&& !app.getEmployee().getConfigUrls().isEmpty()) {
			// Each entry becomes one radio button, with the key as its label and the value as its
			// tag. The button whose value equals the saved config URL, ignoring case, starts
			// checked.
			for (Map.Entry config : app.getEmployee().getConfigUrls()
					.entrySet()) {
				final RadioButton radioButton = new RadioButton(activity);
				radioButton.setText(config.getKey().toString());
				// Distinct ids let the RadioGroup track the checked button and let findViewById
				// locate it in the update handler.
				radioButton.setId(generateViewId());
				radioButton.setButtonDrawable(R.drawable.radio_btn_selector);
				radioButton.setTextColor(getResources().getColor(R.color.black));
				radioButton.setTag(config.getValue());

				if (prefsHelper.getConfigUrl() != null) {
					if (prefsHelper.getConfigUrl().equalsIgnoreCase(
							config.getValue().toString())) {
						// A RadioGroup takes a child that is already checked when it is added as
						// its checked button.
						radioButton.setChecked(true);
					}

				}

				radioButton.setPadding(activity.iconPaddingLarge, activity.iconPaddingSmall,
						activity.iconPaddingLarge, activity.iconPaddingSmall);
				radioGroup.addView(radioButton);
			}
			configDialog.findViewById(R.id.btn_update).setOnClickListener(v -> {

				// With no option checked, getCheckedRadioButtonId returns -1 and nothing is done.
				int selectedRadioButtonId = radioGroup.getCheckedRadioButtonId();
				if (selectedRadioButtonId == -1) {
					return;
				}
				RadioButton selectedRadioButton = radioGroup.findViewById(selectedRadioButtonId);
				String url = selectedRadioButton.getTag().toString();
				// The chosen URL is saved and the app restarts at StartActivity. The current
				// activity is finished so it is not left behind in the back stack.
				prefsHelper.setSelectedConfig(url);

				Intent intent = new Intent(activity, StartActivity.class);
				activity.startActivity(intent);
				activity.finish();
			});
			boxLayout.addView(radioGroup,
					new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT));
		}

		configDialog.findViewById(R.id.btn_cancel).setOnClickListener(
				v -> configDialog.dismiss());


	}

	/**
	 * Shows the password update dialog and delegates field validation to
	 * validatePasswordChange.
	 */
	private void showPasswordDialog() {
		if (passwordDialog != null && passwordDialog.isShowing())
			return;

		if (passwordDialog == null) {
			passwordDialog = new Dialog(activity);
			passwordDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		passwordDialog.setContentView(R.layout.dialog_update_pass);
		passwordDialog.show();
		RelativeLayout rootLayout = (RelativeLayout) passwordDialog.findViewById(R.id.rl_pwd_main);
		rootLayout.setBackgroundColor(TrackApplication.backgroundColor);
		final AutoValidationEditText oldPass = (AutoValidationEditText) passwordDialog
				.findViewById(R.id.et_old_pass);
		// The typeface from oldPass is reused for the toggles on all three fields.
		final Typeface typeface = oldPass.getTypeface();
		// Each field gets a MinLengthValidator; validatePasswordChange reads their isValid
		// results.
		oldPass.setCustomValidator(new MinLengthValidator());

		final AutoValidationEditText newPass = (AutoValidationEditText) passwordDialog
				.findViewById(R.id.et_new_pass);
		newPass.setCustomValidator(new MinLengthValidator());

		final AutoValidationEditText repeatPass = (AutoValidationEditText) passwordDialog
				.findViewById(R.id.et_repeat_pass);
		repeatPass.setCustomValidator(new MinLengthValidator());

		passwordDialog.findViewById(R.id.iv_old_pass).setOnTouchListener( new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return togglePasswordVisibility(event, oldPass, typeface);
			}
		});

		passwordDialog.findViewById(R.id.iv_new_pass).setOnTouchListener( new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return togglePasswordVisibility(event, newPass, typeface);
			}
		});

		passwordDialog.findViewById(R.id.iv_repeat_pass).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return togglePasswordVisibility(event, repeatPass, typeface);
			}
		});

		// Validation and submission both go through validatePasswordChange; the dialog stays open
		// until onResponse code 1 dismisses it.
		passwordDialog.findViewById(R.id.btn_update).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						validatePasswordChange(oldPass, newPass, repeatPass);
					}
				});

		passwordDialog.findViewById(R.id.btn_cancel).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						passwordDialog.dismiss();
					}
				});

	}

	/**
	 * Generates a new integer id for dynamically created RadioButton views.
	 *
	 * @return unique integer view id
	 */
	private int generateViewId() {
		// Compare-and-set loop: read the counter, compute the next value, and retry if another
		// thread changed the counter in between, so two calls never return the same id before the
		// range wraps.
		for (; ; ) {
			final int result = nextViewId.get();
			int newValue = result + 1;
			// Wraps to 1 once the next value would pass 0x00FFFFFF, which keeps ids within
			// 1..0x00FFFFFF. For example, with the counter at 0x00FFFFFF, that value is returned
			// and the counter becomes 1.
			if (newValue > 0x00FFFFFF) newValue = 1;
			if (nextViewId.compareAndSet(result, newValue)) {
				return result;
			}
		}
	}

	/**
	 * Builds the locale chooser from the app locale list. The current locale
	 * is pre-selected.
	 */
	private void populateLanguageSelector() {
		// Cleared first, so a repeated loadData replaces the group instead of adding another.
		langSelector.removeAllViews();

		RadioGroup radioGroup = new RadioGroup(activity);
		radioGroup.setPadding(21, 0, 0, 0);
		// One button per configured locale, titled with its title and tagged with its key. The
		// button matching the current locale, ignoring case, starts checked and seeds
		// selectedLocale.
		for (AppLocale appLocale : app
				.getConfig().getAppLocales()) {
			RadioButton radioButton = new RadioButton(activity);
			radioButton.setText(appLocale.getTitle());
			radioButton.setId(AppUtils.newViewId());
			radioButton
					.setButtonDrawable(R.drawable.radio_btn_selector);
			radioButton.setTextColor(getResources().getColor(
                    R.color.black));
			radioButton.setTag(appLocale.getKey());
			if (appLocale.getKey().equalsIgnoreCase(
					TrackApplication.getCurrentLocale())) {
				radioButton.setChecked(true);
				// If no key matches, selectedLocale keeps its earlier value, which is null on the
				// first build.
				selectedLocale = appLocale.getKey();
			}

			radioButton.setPadding(activity.iconPaddingLarge, activity.iconPaddingSmall,
					activity.iconPaddingLarge, activity.iconPaddingSmall);
			radioGroup.addView(radioButton);
		}

		// Each later pick copies the button's tag, the locale key, into selectedLocale; nothing is
		// sent until apply is pressed.
		radioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						RadioButton radioButton = (RadioButton) group
								.findViewById(checkedId);
						selectedLocale = radioButton.getTag().toString();
					}
				});

		langSelector.addView(radioGroup, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Asks the host activity to refresh its channel title and reload its menu fragment. Called
	 * after a locale change and after locale data arrives.
	 */
	private void restartHome() {
		activity.refreshChannelTitle();
		activity.reloadMenuFragment();
	}

	/**
	 * Performs client-side validation before changing the password.
	 */
	public void validatePasswordChange(final AutoValidationEditText oldPass,
			final AutoValidationEditText newPass,
			final AutoValidationEditText repeatPass) {
		// Decision order: oldPass must pass its validator first. Then, if all three fields have
		// text, the new and repeat fields must both pass validation and be equal before
		// submitPasswordUpdate runs. Otherwise the else-if chain below picks a message from which
		// fields are empty.
		if (oldPass.isValid()) {
			if (oldPass.getText() != null && !oldPass.getText().toString().isEmpty() && newPass.getText() != null && !newPass.getText().toString().isEmpty()
					&& repeatPass.getText() != null && !repeatPass.getText().toString().isEmpty()) {
				if (newPass.isValid() && repeatPass.isValid()) {
					if (newPass.getText().toString().equals(repeatPass.getText().toString())) {
						submitPasswordUpdate(oldPass, newPass, repeatPass);
					} else {
						ToastHelper.getInstance(activity).showWithDuration(AppUtils.translate(
								activity,getResources().getString(R.string.not_match)), Toast.LENGTH_SHORT);
					}

				} else {
					ToastHelper.getInstance(activity).showWithDuration(AppUtils.translate(
							activity,getResources().getString(R.string.more_ch)), Toast.LENGTH_SHORT);
				}
			} else if ((repeatPass.getText().toString().isEmpty() &&
					!oldPass.getText().toString().isEmpty() && !newPass.getText().toString().isEmpty())) {
				if (newPass.isValid()) {
					ToastHelper.getInstance(activity).showWithDuration(AppUtils.translate(
							activity,getResources().getString(R.string.rp_empty)), Toast.LENGTH_SHORT);
				} else {
					ToastHelper.getInstance(getActivity()).showWithDuration(AppUtils.translate(
							activity,getResources().getString(R.string.more_ch)), Toast.LENGTH_SHORT);
				}

			} else if ((!repeatPass.getText().toString().isEmpty() &&
					!oldPass.getText().toString().isEmpty() && newPass.getText().toString().isEmpty())) {
				ToastHelper.getInstance(activity).showWithDuration(AppUtils.translate(
						activity,getResources().getString(R.string.new_empty)), Toast.LENGTH_SHORT);

			} else if ((!repeatPass.getText().toString().isEmpty() &&
					oldPass.getText().toString().isEmpty() && !newPass.getText().toString().isEmpty())) {
				ToastHelper.getInstance(activity).showWithDuration(AppUtils.translate(
						activity,getResources().getString(R.string.old_empty)), Toast.LENGTH_SHORT);

			} else if ((repeatPass.getText().toString().isEmpty() &&
					!oldPass.getText().toString().isEmpty() && newPass.getText().toString().isEmpty())) {
				ToastHelper.getInstance(activity).showWithDuration(AppUtils.translate(
						activity,getResources().getString(R.string.nc_empty)), Toast.LENGTH_SHORT);

			}	else {
				ToastHelper.getInstance(activity).showWithDuration(AppUtils.translate(
						activity,getResources().getString(R.string.pass_can)), Toast.LENGTH_SHORT);
			}

		} else {
			ToastHelper.getInstance(activity).showWithDuration(AppUtils.translate(
					activity,getResources().getString(R.string.valid_pass)), Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Toggles password masking when the eye icon is pressed.
	 */
	private boolean togglePasswordVisibility(MotionEvent event, EditText passwordEditText, Typeface tf) {
		// The masked action strips pointer-index bits, so ACTION_DOWN and ACTION_UP compare
		// correctly.
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Changing the input type can swap the typeface and reset the cursor, so the
				// captured typeface is reapplied and the cursor is moved to the end of the text.
				passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				passwordEditText.setTypeface(tf);
				passwordEditText.setSelection(passwordEditText.getText().length());
				return true;
			case MotionEvent.ACTION_UP:
			// Cancel is handled like up, so the text is masked again when the gesture is taken
			// away.
			case MotionEvent.ACTION_CANCEL:
				passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				passwordEditText.setTypeface(tf);
				passwordEditText.setSelection(passwordEditText.getText().length());
				return true;
		}
		// Other actions, such as move, are not consumed.
		return false;
	}

	@Override
	public void initViews() {
		// prefsHelper is created here, so the config dialog and onResponse code 3 both depend on
		// initViews having run.
		prefsHelper =  new AppPreferences(activity);
		pushCheckBox = (CheckBox) findView(R.id.tb_notification);
		trackCheckBox = (CheckBox) findView(R.id.tb_tracker);
		final ImageView arrowIcon = (ImageView) findView(R.id.iv_down_arrow);

		langSelector = (RelativeLayout) findView(R.id.rl_lang_selector);

		final CardView pushCard = (CardView) findView(R.id.cv_push);
		final CardView trackerCard = (CardView) findView(R.id.cv_tracker);
		final CardView alternateCard = (CardView) findView(R.id.cv_alternate);
		final View passCard = findView(R.id.cv_password);

		// Password card visibility comes from AppUtils.getFeatureVisibility, keyed by the
		// password_update string.
		passCard.setVisibility(AppUtils.getFeatureVisibility(activity, activity.getResources().getString(R.string.password_update)));
		findView(R.id.rl_lang_layout).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A tap expands a collapsed language list or collapses an open one,
						// rotating the arrow to match.
						if (langSelector.getVisibility() == View.GONE) {
							AppUtils.expand(langSelector);
							AppUtils.rotateArrow(arrowIcon, false);
						} else {
							AppUtils.collapse(langSelector);
							AppUtils.rotateArrow(arrowIcon, true);
						}
					}
				});

		// The alternate-login card shows only when the employee response's isAlternate is true.
		if (app.getConfig().getEmployeeResponse().isAlternate()) {
			alternateCard.setVisibility(View.VISIBLE);
		} else {
			alternateCard.setVisibility(View.GONE);
		}

		alternateCard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showAlternateLoginDialog();
			}
		});

		findView(R.id.btn_apply).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starts a new request on each tap and sets only what differs from the stored
				// state: the locale when it differs from the current one, and push or track when
				// its checkbox differs from the employee's value.
				settingsRequest = new SettingsRequest();
				if (selectedLocale != null
						&& !TrackApplication.getCurrentLocale().equalsIgnoreCase(
						selectedLocale)) {
					settingsRequest.setLocale(selectedLocale);
				}

				if (pushCheckBox.isChecked() != app
						.getEmployee()
						.getAppSettings().isPush()) {
					settingsRequest.setPush(pushCheckBox.isChecked());
				}

				if (trackCheckBox.isChecked() != app
						.getEmployee().isTrack()) {
					settingsRequest.setTrack(trackCheckBox.isChecked());
				}
				// Sends unless the locale, push and track all match. With selectedLocale null,
				// equalsIgnoreCase returns false, so the request still goes out. Example: current
				// "en", selected "en", push changed from false to true; only push is set and the
				// request is sent.
				if (!(TrackApplication.getCurrentLocale().equalsIgnoreCase(
						selectedLocale)
						&& pushCheckBox.isChecked() == app
						.getEmployee().getAppSettings().isPush() && trackCheckBox
						.isChecked() == app.getEmployee()
						.isTrack())) {
					submitSettings();
				}

			}

		});

		findView(R.id.rl_reset_pass).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showPasswordDialog();
					}
				});

		// The server-config card shows only when the employee has config URLs, the same condition
		// under which showConfigDialog lists options.
		if (this.app.getEmployee().getConfigUrls() != null && !this.app.getEmployee().getConfigUrls().isEmpty()) {
			findView(R.id.cv_reff_setting).setVisibility(View.VISIBLE);
		} else {
			findView(R.id.cv_reff_setting).setVisibility(View.GONE);
		}
		findView(R.id.rl_config_layout).setOnClickListener(
				v -> showConfigDialog());

		// The tracker card shows only when the employee's app settings allow controlling tracking;
		// its checkbox then starts at isTrack, which the apply button compares against.
		if (app != null && app.getEmployee() != null
				&& app
				.getEmployee().getAppSettings().isControlTrack()) {
			trackerCard.setVisibility(View.VISIBLE);
			if (app
					.getEmployee().isTrack()) {
				trackCheckBox.setChecked(true);
			} else {
				trackCheckBox.setChecked(false);
			}
		} else {
			trackerCard.setVisibility(View.GONE);
		}
		pushCard.setVisibility(View.VISIBLE);

		// The push checkbox starts from the stored push setting, for the same comparison on apply.
		if (app
				.getEmployee().getAppSettings().isPush()) {
			pushCheckBox.setChecked(true);
		} else {
			pushCheckBox.setChecked(false);
		}
		pushCheckBox
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton arg0,
											 	boolean isChecked) {
						pushCheckBox.setChecked(isChecked);
					}
				});

		trackCheckBox
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton arg0,
												 boolean isChecked) {
						trackCheckBox.setChecked(isChecked);
					}
				});
		RelativeLayout rl_profile = (RelativeLayout) findView(R.id.rl_profile);
		// The profile row hands off to the host activity's profile dialog.
		rl_profile.setOnClickListener(v ->
		{
			activity.showProfileDialog();
		});


	}

	@Override
	protected void loadData()
	{
		// The language list is rebuilt from the configured locales each time data loads.
		populateLanguageSelector();
	}

	@Override
	public void createView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_settings, container,
				false);
		// Stored as the callback that onProgress passes to ApiCaller and that onResponse passes to
		// isValidResponse.
		settingsFragment = this;
	}

	/**
	 * Sends the settings request and shows a loading indicator.
	 */
	private void submitSettings() {
		// Sends code 0 with settingsRequest, then shows the loading indicator that onResponse
		// hides.
		onProgress(0);
		AppUtils.showProgress(AppUtils.translate(activity,getResources().getString(R.string.loading)), false, activity);
	}

	private void submitPasswordUpdate(final AutoValidationEditText oldPass,
			final AutoValidationEditText newPass,
			final AutoValidationEditText repeatPass) {
		// All three texts are sent untrimmed, and the confirmation is sent alongside the new
		// password.
		passwordRequest = new UpdatePasswordRequest();
		passwordRequest.setOldPassword(oldPass.getText().toString());
		passwordRequest.setNewPassword(newPass.getText().toString());
		passwordRequest.setConfirmPassword(repeatPass.getText().toString());
		onProgress(1);
		AppUtils.showProgress(AppUtils.translate(activity,getResources().getString(R.string.loading)), false, activity);
	}

	/**
	 * Stores the logged-in user, applies returned app settings, and resolves the
	 * locale-specific data from the cache or the API endpoint to fetch.
	 *
	 * @param user user profile response
	 */
	private void applyLoginData(User user) {

		// Runs only when user.isS() returns true; otherwise nothing is stored or loaded.
		if (user.isS()) {
			AppLocale locales = null;
			AppPreferences pref = new AppPreferences(activity);
			// This local app, taken from the application context, is used for the rest of the
			// method; normalizeChannels uses the field instead.
			TrackApplication app = (TrackApplication) activity.getApplicationContext();

			// Channels are filtered and sorted before User(user) is built, so the saved user and
			// the app's user are built from the cleaned list.
			normalizeChannels(user);

			// saveUserPref writes the new User as JSON before it is set as the app's user.
			User newUser = new User(user);
			saveUserPref(activity, newUser);
			app.setUser(newUser);

			app.setAppSettings(user.getAppSettings());

			// The locale key from the returned settings is matched exactly, including case,
			// against the configured locale keys.
			locale = user.getAppSettings().getLocale();

			boolean isLocaleFound = false;
			for (AppLocale appLocale : app.getConfig().getAppLocales()) {
				if (appLocale.getKey().equals(locale)) {
					isLocaleFound = true;
					locales = appLocale;
					break;
				}
			}

			// With no match, the first configured locale supplies both the key and the URL, so at
			// least one locale must be configured here.
			if (!isLocaleFound) {
				locales = app.getConfig().getAppLocales().get(0);
				locale = app.getConfig().getAppLocales().get(0).getKey();
			}

			// Cached data for this key and URL is used when present and non-empty. Otherwise
			// apiUrl is set and onProgress(3) fetches it, and onResponse code 3 saves and applies
			// the result.
			LocaleResponse localeResponse = pref.getLocaleResponse(locale, locales.getUrl());
			if (localeResponse != null && !localeResponse.getData().isEmpty()) {
				app.setLocaleData(localeResponse.getData());
			} else {
				ApiURL apiURL = new ApiURL();
				apiURL.setUrl(locales.getUrl());
				apiUrl = apiURL;

				if (apiUrl.getUrl() != null) {
					onProgress(3);
				}
			}
		}
	}

	/**
	 * Keeps only channels that have a channel type and sorts them.
	 */
	private void normalizeChannels(User user) {
		// Channels with a null channel type are dropped. The rest are sorted by AppChannel's
		// natural ordering, and the same list is set on both the user and the config.
		List<AppChannel> channels = new ArrayList<>();
		for (AppChannel appChannel : user.getChannels()) {
			if (appChannel.getChannelType() != null) {
				channels.add(appChannel);
			}
		}
		Collections.sort(channels);
		user.setChannels(channels);
		app.getConfig().setChannels(user.getChannels());
	}

	/**
	 * Handles settings, password, localization, and alternate-login responses.
	 *
	 * @param response parsed response model
	 * @param info request metadata
	 * @param responseCode endpoint/request code
	 */
	@Override
	public void onResponse(GenericResponse response, RequestInfo info,
							int responseCode)
	{
		// Progress is hidden before the validity check, so a rejected response still clears the
		// indicator.
		AppUtils.hideProgress(activity);
		// Each case runs only when AppUtils.isValidResponse accepts the response for this code.
		if (AppUtils.isValidResponse(settingsFragment, info, response, activity, true, responseCode)) {
			switch (responseCode) {
				case 0:
				{
					if (response != null) {
						User user = ((User) response);
						// This must be computed before setAppSettings and setUser below replace
						// the user state. It is false whenever the request carried no locale.
						boolean changeLocale = settingsRequest.getLocale() != null
								&& !(TrackApplication.getCurrentLocale()
								.equalsIgnoreCase(settingsRequest.getLocale()));
						// The returned user replaces the app settings, the app's user and the
						// config's employee response.
						app.setAppSettings(user.getAppSettings());
						app.setUser(user);
						app.getConfig().setEmployeeResponse(user);
						if (app != null && app.getEmployee() != null) {
							app.getEmployee().getPunchInOutResponse();
						}
						// A changed locale goes through applyLoginData, which may start a code 3
						// fetch, and the host is then refreshed at once.
						if (changeLocale) {
							applyLoginData(user);
							restartHome();
						}
					}
					break;
				}
				case 1: {
					// A successful password change closes the dialog and drops it, so the next
					// open creates a new Dialog.
					if (passwordDialog != null && passwordDialog.isShowing()) {
						passwordDialog.dismiss();
						passwordDialog = null;
					}
					break;
				}
				case 3: {
					LocaleResponse localeResponse = (LocaleResponse) response;
					// Missing or empty data returns without saving or refreshing. Otherwise the
					// data is saved under the locale key together with the URL that was requested.
					if (localeResponse != null && !localeResponse.getData().isEmpty()) {
						localeResponse.setUrl(apiUrl.getUrl());
						prefsHelper.saveLocaleResponse(localeResponse, locale);
					} else {
						return;
					}
					if (app != null) {
						// User-specific locale data goes to the employee only when it is
						// non-empty; the general data always replaces the app's, and the host is
						// refreshed.
						if (!localeResponse.getUserData().isEmpty() && app.getEmployee() != null) {
							app.getEmployee().setLocaleData(localeResponse.getUserData());
						}
						app.setLocaleData(localeResponse.getData());
						restartHome();
					} else {
						return;
					}
					break;
				}
				case 4:{
					// Stores the returned alternate login on the employee response, which
					// showAlternateLoginDialog reads to prefill next time, then closes and drops
					// the dialog.
					AlternateLoginResponse alternateLogin = (AlternateLoginResponse) response;
					app.getConfig().getEmployeeResponse()
							.setAlternateLogin(alternateLogin.getAlternateLogin());
					if (alternateDialog != null && alternateDialog.isShowing()) {
						alternateDialog.dismiss();
						alternateDialog = null;
					}
				}
			}
		}
	}

	/**
	 * Selects the network operation for the current settings workflow step.
	 *
	 * @param responseCode endpoint/request code
	 */
	@Override
	public void onProgress(int responseCode)
	{
		// Each code sends one request with this fragment as the callback and the same code, which
		// onResponse switches on. Codes 0, 1, 3 and 4 read the field their caller set beforehand;
		// code 2 sends pendingValue.
		switch (responseCode) {
		case 0: {
			ApiCaller.getInstance().updateSettings(settingsFragment,
					settingsRequest, app.getEmployee(), responseCode);
			break;
		}
		case 1: {
			ApiCaller.getInstance().updatePassword(settingsFragment,
					passwordRequest, app.getEmployee(), responseCode);
			break;
		}
		case 3: {
			ApiCaller.getInstance().loadLocale(settingsFragment, apiUrl,
					app.getEmployee(), responseCode);
			break;
		}
		case 2: {
			ApiCaller.getInstance().getTrackerEvents(settingsFragment,
					app.getEmployee(), pendingValue, responseCode);
			break;
		}
			case 4:{

				ApiCaller.getInstance().updateAlternateLogin(settingsFragment,
						alternateLogin, app.getEmployee(), responseCode);
				break;
			}
		}
	}

	@Override
	public void onStart2() {
	}

	@Override
	public void onStop2() {
	}

	/**
	 * Persists the user profile as JSON in shared preferences.
	 *
	 * @param activity current activity
	 * @param user user profile model
	 */
	public void saveUserPref(Context activity, User user) {

		// Mode 0 opens a private preferences file. The Gson JSON is stored under "userpref_v1" in
		// "TlpLocalPref", replacing any earlier value, and apply() writes it in the background.
		SharedPreferences.Editor editor = activity.getSharedPreferences(
				"TlpLocalPref", 0).edit();

		Gson converter = new Gson();

		String str = converter.toJson(user);

		editor.putString("userpref_v1", str);
		editor.apply();

	}
}
