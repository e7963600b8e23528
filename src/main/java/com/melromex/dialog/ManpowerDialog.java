/*
 * Full-screen dialog that creates, edits, views or deletes one manpower record, keyed by a server
 * id that is null in create mode. onCreate builds the form and then calls onProgress with a step
 * code: 1 fetches the record and 3 fetches the tag definitions. The dialog passes itself to
 * ApiCaller as the callback, so each result comes back to onResponse with the same step. Saving
 * runs onClick, then validate, then createManpower, which builds the shared request field and
 * calls onProgress with step 0 (create) or 2 (update); step 4 deletes. On steps 0, 2 and 4 the
 * dialog closes and the host activity refreshes.
 */
package com.melromex.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.melromex.BaseActivity;
import com.melromex.ManpowerDetailActivity;
import com.melromex.adapter.GenericSpinnerAdapter;
import com.melromex.callbacks.ImagePickCallback;
import com.melromex.commons.AppUtils;
import com.melromex.commons.RequestInfo;
import com.melromex.commons.TrackApplication;
import com.melromex.helper.ColorGridHelper;
import com.melromex.helper.DateFormats;
import com.melromex.helper.ImageUtils;
import com.melromex.helper.RoundedBitmapTransformation;
import com.melromex.helper.TagFormBuilder;
import com.melromex.model.Geo;
import com.melromex.model.KeyValue;
import com.melromex.model.KeyValueModel;
import com.melromex.model.MulImageData;
import com.melromex.model.Tags;
import com.melromex.network.ApiCaller;
import com.melromex.api.listener.ResultListener;
import com.melromex.network.listener.UploadView;
import com.melromex.request.ManpowerCreateRequest;
import com.melromex.response.GenericResponse;
import com.melromex.response.ManpowerGetResponse;
import com.melromex.response.TagResponse;
import com.melromex.trackwick.R;
import com.melromex.views.AutoValidationEditText;
import com.melromex.views.FontTextView;
import com.melromex.views.ToastHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * Full screen dialog for creating/updating/showing manpower.
 */
public class ManpowerDialog extends FullScreenDialog implements UploadView,
		ImagePickCallback, View.OnClickListener {

	/**
	 * Application object; it supplies the UI colour config, the user data sent with every API
	 * call, and the gender and blood-group options.
	 */
	private TrackApplication app;

	private TextView headerTitle;

	private AutoValidationEditText name, iden, addr;

	private Spinner gender, bgrp;

	private ImageView done, iv_profile_pic, delete;

	private RelativeLayout rl_camera;

	/**
	 * Gender choices for the spinner: index 0 is a placeholder and later entries are (id, label)
	 * pairs, so a spinner position maps straight back to a list index.
	 */
	private List<KeyValueModel> genderList = new ArrayList<KeyValueModel>();

	/**
	 * Blood-group choices: index 0 is a placeholder label and the rest are config values, which
	 * are sent as they are.
	 */
	private List<String> bgrpList = new ArrayList<String>();

	/**
	 * Chosen date of birth and date of joining; both stay null until the user picks a date or a
	 * fetched record supplies a parseable one, and validate blocks saving while either is null.
	 */
	private Calendar dobCal, doj;

	/**
	 * Colour last picked from the colour grid, as an ARGB int.
	 */
	private int color = android.graphics.Color.WHITE;

	/**
	 * id is the server id of the record (null means create mode); hex is the "#rrggbb" colour
	 * label sent as the request label, required by validate.
	 */
	private String id = null, hex = null;

	private FontTextView text_color, text_dob, text_doj;

	/**
	 * Holds the profile image: key is an encoded bitmap the user captured here, value is the
	 * thumbnail the server returned. When both are set, key is used.
	 */
	private KeyValue keyValue;

	/**
	 * Tag form built from the step-3 or step-1 response; while it is null, createManpower sends an
	 * empty tag map.
	 */
	private TagFormBuilder tf;

	/**
	 * Request built by createManpower and read by onProgress for steps 0 and 2, so it must be set
	 * before those steps run.
	 */
	private ManpowerCreateRequest request;

	/**
	 * Self-reference passed to API calls and helpers; onResponse sets it to null after dismissing
	 * on success.
	 */
	@SuppressLint("SimpleDateFormat")
	private ManpowerDialog dial = ManpowerDialog.this;

	/**
	 * Inline spinner shown while the record (step 1) or the tags (step 3) load; other steps use a
	 * blocking progress dialog instead.
	 */
	private ProgressBar pb;

	private LinearLayout ll_tags;

	private ScrollView sv;

	/**
	 * Host activity; picker dialogs, toasts and confirm fragments all use it.
	 */
	private FragmentActivity activity;

	/**
	 * Set id if for update.
	 * 
	 * @param context
	 *            This should be a FragmentActivity.
	 */
	public ManpowerDialog(Context context, String id) {
		// Window features must be requested before content is set, so they are applied here rather
		// than in onCreate.
		super(context, true);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		// The cast throws ClassCastException if the context is not a FragmentActivity. The confirm
		// dialogs need its support fragment manager.
		activity = (FragmentActivity) context;
		this.app = (TrackApplication) activity.getApplication();
		this.id = id;
		this.keyValue = new KeyValue();
	}

	/**
	 * Opens a date picker that starts at the chosen DOB, or at today if none is chosen. Picking a
	 * date shows it formatted and stores it in dobCal.
	 */
	private void chooseDob() {
		Calendar mcurrentDate = Calendar.getInstance();
		if (dobCal != null) {
			// The picker is seeded from the same Calendar object; the callback replaces dobCal
			// with a new instance instead of changing this one.
			mcurrentDate = dobCal;
		}
		int mYear = mcurrentDate.get(Calendar.YEAR);
		int mMonth = mcurrentDate.get(Calendar.MONTH);
		int mDay = mcurrentDate.get(Calendar.DAY_OF_MONTH);
		DatePickerDialog dialog = new DatePickerDialog(activity,
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						Calendar calendar = Calendar.getInstance();
						// Calendar.set keeps the current time of day from getInstance; only the
						// date fields change.
						calendar.set(year, monthOfYear, dayOfMonth);
						text_dob.setText(DateFormats.dateFormat.format(calendar
								.getTime()));
						text_dob.setTextColor(Color.BLACK);
						dobCal = calendar;
					}
				}, mYear, mMonth, mDay);
		// Blocks dates after now; the one-second offset keeps the limit just before the present
		// moment.
		dialog.getDatePicker().setMaxDate(System.currentTimeMillis() - 1000);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setTitle("");
		dialog.show();
	}

	/**
	 * Same flow as chooseDob for the joining date, but with no upper limit, so future dates can be
	 * picked.
	 */
	private void chooseDoj() {
		Calendar mcurrentDate = Calendar.getInstance();
		if (doj != null) {
			mcurrentDate = doj;
		}
		int mYear = mcurrentDate.get(Calendar.YEAR);
		int mMonth = mcurrentDate.get(Calendar.MONTH);
		int mDay = mcurrentDate.get(Calendar.DAY_OF_MONTH);
		DatePickerDialog dialog = new DatePickerDialog(activity,
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						Calendar calendar = Calendar.getInstance();
						calendar.set(year, monthOfYear, dayOfMonth);
						text_doj.setText(DateFormats.dateFormat.format(calendar
								.getTime()));
						text_doj.setTextColor(Color.BLACK);
						doj = calendar;
					}
				}, mYear, mMonth, mDay);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setTitle("");
		dialog.show();
	}

	/**
	 * Opens the full-screen image viewer. A locally captured bitmap goes in as "bitmapData" and
	 * takes priority; otherwise the server thumbnail goes in as "data". Does nothing when neither
	 * is set.
	 */
	private void showImage() {
		if (keyValue == null || (keyValue != null && keyValue.getKey() == null && keyValue.getValue() == null)){
			return;
		}
		Intent intent = new Intent(activity, ImageViewer.class);
		if (keyValue.getKey() != null) {
			intent.putExtra("bitmapData", keyValue.getKey());
		} else if (keyValue.getValue() != null) {
			intent.putExtra("data", keyValue.getValue());
		}
		activity.startActivity(intent);
	}

	/**
	 * Checks the required fields in screen order and shows a toast for the first one that fails,
	 * without going further. Blood group and address are optional. Tag fields are checked later,
	 * in createManpower.
	 */
	private void validate() {
		if (name.getText().toString().isEmpty()) {
			ToastHelper.getInstance(activity).showWithDuration(
					AppUtils.localize(activity,
							activity.getResources().getString(
									R.string.name_not_empty)), Toast.LENGTH_SHORT);
			return;
		}
		if (iden.getText().toString().isEmpty()) {
			ToastHelper.getInstance(activity).showWithDuration(
					AppUtils.localize(activity,
							activity.getResources()
									.getString(R.string.iden_not_empty)), Toast.LENGTH_SHORT);
			return;
		}
		// Position 0 is the "select" placeholder, so any real gender has a position of at least 1.
		if (gender.getSelectedItemPosition() == 0) {
			ToastHelper.getInstance(activity).showWithDuration(
					AppUtils.localize(activity,
							activity.getResources()
									.getString(R.string.sl_valid_gender)), Toast.LENGTH_SHORT);
			return;
		}
		if (hex == null) {
			ToastHelper.getInstance(activity).showWithDuration(
					AppUtils.localize(activity,
							activity.getResources()
									.getString(R.string.sl_valid_color)), Toast.LENGTH_SHORT);
			return;
		}
		if (dobCal == null) {
			ToastHelper.getInstance(activity).showWithDuration(
					AppUtils.localize(activity,
							activity.getResources().getString(R.string.sl_valid_dob)),
					Toast.LENGTH_SHORT);
			return;
		}
		if (doj == null) {
			ToastHelper.getInstance(activity).showWithDuration(
					AppUtils.localize(activity,
							activity.getResources().getString(R.string.sl_valid_doj)),
					Toast.LENGTH_SHORT);
			return;
		}
		// Passing false means a create or update; createManpower chooses between them from id.
		createManpower(false);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btnHome:
			dial.dismiss();
			break;
		// Delete works only in update mode. Confirming runs step 4 directly, with no request body.
		case R.id.iv_delete:
				if (id != null) {
					DialogFragment fragment = ConfirmDialog
							.createConfirmWithLabel(new ResultListener() {
								@Override
								public void onStop() {
									onProgress(4);
								}

								@Override
								public void onStart() {

								}
							}, AppUtils.localize(activity,
											activity.getResources().getString(
													R.string.are_sure)), AppUtils
											.localize(
													activity,
													activity.getResources().getString(
															R.string.delete_confirm)),
									null);
					fragment.show(activity
							.getSupportFragmentManager(), AppUtils.localize(
							activity,
							activity.getResources().getString(
									R.string.confirm)));
				}
			break;
		case R.id.iv_done:
			validate();
			break;
		case R.id.iv_profile_pic:
			showImage();
			break;
		case R.id.rl_camera:
			// The first argument of the photo-picker call is true only when an existing record
			// already has a server thumbnail and no new local image has cleared it. Both host
			// activity types get the same pair of flags.
			if (keyValue != null && keyValue.getValue() != null && id != null) {
				if (activity instanceof BaseActivity) {
					((BaseActivity) activity).showAddPhotoDialog(true, true,
							dial);
				} else if (activity instanceof ManpowerDetailActivity) {
					((ManpowerDetailActivity) activity).showPermissionRequest(
							true, true, dial);
				}
			} else {
				if (activity instanceof BaseActivity) {
					((BaseActivity) activity).showAddPhotoDialog(false,
							true, dial);
				} else if (activity instanceof ManpowerDetailActivity) {
					((ManpowerDetailActivity) activity).showPermissionRequest(
							false, true, dial);
				}
			}
			break;
		case R.id.tv_color:
			final GridView view2 = (GridView) ColorGridHelper
					.createColorGrid(activity);
			final AlertDialog.Builder builder = new AlertDialog.Builder(
					activity);
			builder.setView(view2);
			final AlertDialog dialog = builder.create();
			dialog.show();
			view2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View v, int position, long id) {
							// The grid items are Integer ARGB colours.
							color = (Integer) parent
									.getItemAtPosition(position);
							text_color.setBackgroundColor(color);
							// Drops the alpha byte. For example, 0xFFFF5722 gives "ffff5722", and
							// substring(2) leaves "#ff5722".
							hex = "#" + Integer.toHexString(color).substring(2);
							text_color.setText(AppUtils.localize(activity,
									activity.getResources().getString(
											R.string.change_color)));
							dialog.dismiss();
						}
					});
			break;
		case R.id.tv_dob:
			chooseDob();
			break;
		case R.id.tv_doj:
			chooseDoj();
			break;
		}
	}

	@SuppressLint("SetTextI18n")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Layout is set first because every findViewById below depends on it.
		setContentView(R.layout.dialog_manpower);
		getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT);
		AppUtils.applyDialogStyle(dial);
		View headerLayout = findViewById(R.id.header_layout);
		headerTitle = (TextView) findViewById(R.id.tv_header_title);
		ImageView back = (ImageView) findViewById(R.id.btnHome);
		back.setOnClickListener(this);
		done = (ImageView) findViewById(R.id.iv_done);
		done.setOnClickListener(this);
		delete = (ImageView) findViewById(R.id.iv_delete);
		delete.setOnClickListener(this);
		name = (AutoValidationEditText) findViewById(R.id.et_emp_name);
		iden = (AutoValidationEditText) findViewById(R.id.et_emp_identifier);
		rl_camera = (RelativeLayout) findViewById(R.id.rl_camera);
		gender = (Spinner) findViewById(R.id.spn_emp_gender);
		bgrp = (Spinner) findViewById(R.id.spn_blood_group);
		text_color = (FontTextView) findViewById(R.id.tv_color);
		text_color.setOnClickListener(this);
		text_dob = (FontTextView) findViewById(R.id.tv_dob);
		text_doj = (FontTextView) findViewById(R.id.tv_doj);
		iv_profile_pic = (ImageView) findViewById(R.id.iv_profile_pic);
		iv_profile_pic.setOnClickListener(this);
		text_dob.setOnClickListener(this);
		text_doj.setOnClickListener(this);
		addr = (AutoValidationEditText) findViewById(R.id.et_address);
		ll_tags = (LinearLayout) findViewById(R.id.ll_add_tags);
		ImageView iv_camera_bg = (ImageView) findViewById(R.id.iv_camera_bg);
		ImageView iv_border = (ImageView) findViewById(R.id.iv_boarder);
		ImageView iv_camera = (ImageView) findViewById(R.id.iv_camera);
		// This local reuses the rl_camera view only to attach the click listener; the field
		// assigned above is the one enabled or disabled later in bindDataResponse.
		RelativeLayout rl_camera = (RelativeLayout) findViewById(R.id.rl_camera);
		rl_camera.setOnClickListener(this);
		sv = (ScrollView) findViewById(R.id.sv_root);
		pb = (ProgressBar) findViewById(R.id.pb_loader);
		// The isBg flag swaps the two header colours. With it set, the header is tinted with bg
		// and the icons and text use slider; otherwise the roles are reversed. The input
		// backgrounds and arrows follow the same swap.
		if (app.getConfig().getUi().isBg()) {
			AppUtils.tintBackground(app.getConfig().getUi().getColors()
					.getHeader().getBg(), headerLayout);
			back.setColorFilter(Color.parseColor(app.getConfig().getUi()
					.getColors().getHeader().getSlider()));
			done.setColorFilter(Color.parseColor(app.getConfig().getUi()
					.getColors().getHeader().getSlider()));
			delete.setColorFilter(Color.parseColor(app.getConfig().getUi()
					.getColors().getHeader().getSlider()));
			AppUtils.applyTextColor(app.getConfig().getUi().getColors()
					.getHeader().getSlider(), headerTitle);
			name.setBackground(AppUtils.createBackground(app.getConfig().getUi()
					.getColors().getHeader().getBg()));
			iden.setBackground(AppUtils.createBackground(app.getConfig().getUi()
					.getColors().getHeader().getBg()));
			gender.setBackground(AppUtils.createBackground(app.getConfig().getUi()
					.getColors().getHeader().getBg()));
			text_color.setBackground(AppUtils.createBackground(app.getConfig().getUi()
					.getColors().getHeader().getBg()));
			text_dob.setBackground(AppUtils.createBackground(app.getConfig().getUi()
					.getColors().getHeader().getBg()));
			text_doj.setBackground(AppUtils.createBackground(app.getConfig().getUi()
					.getColors().getHeader().getBg()));
			addr.setBackground(AppUtils.createBackground(app.getConfig().getUi()
					.getColors().getHeader().getBg()));
			iv_border.setColorFilter(Color.parseColor(app.getConfig().getUi()
					.getColors().getHeader().getBg()));
			iv_camera_bg.setColorFilter(Color.parseColor(app.getConfig().getUi()
					.getColors().getHeader().getBg()));
			iv_camera.setColorFilter(Color.parseColor(app.getConfig().getUi()
					.getColors().getHeader().getSlider()));
			bgrp.setBackground(AppUtils.createBackground(app.getConfig().getUi()
					.getColors().getHeader().getBg()));
			((ImageView) findViewById(R.id.iv_gender_arrow))
					.setColorFilter(Color.parseColor(app.getConfig().getUi()
							.getColors().getHeader().getBg()));
			((ImageView) findViewById(R.id.iv_bg_arrow))
					.setColorFilter(Color.parseColor(app.getConfig().getUi()
							.getColors().getHeader().getBg()));
		} else {
			AppUtils.tintBackground(app.getConfig().getUi().getColors()
					.getHeader().getSlider(), headerLayout);
			back.setColorFilter(Color.parseColor(app.getConfig().getUi()
					.getColors().getHeader().getBg()));
			done.setColorFilter(Color.parseColor(app.getConfig().getUi()
					.getColors().getHeader().getBg()));
			delete.setColorFilter(Color.parseColor(app.getConfig().getUi()
					.getColors().getHeader().getBg()));
			AppUtils.applyTextColor(app.getConfig().getUi().getColors()
					.getHeader().getBg(), headerTitle);
			name.setBackground(AppUtils.createBackground(app.getConfig().getUi()
					.getColors().getHeader().getSlider()));
			iden.setBackground(AppUtils.createBackground(app.getConfig().getUi()
					.getColors().getHeader().getSlider()));
			gender.setBackground(AppUtils.createBackground(app.getConfig().getUi()
					.getColors().getHeader().getSlider()));
			text_color.setBackground(AppUtils.createBackground(app.getConfig().getUi()
					.getColors().getHeader().getSlider()));
			text_dob.setBackground(AppUtils.createBackground(app.getConfig().getUi()
					.getColors().getHeader().getSlider()));
			text_doj.setBackground(AppUtils.createBackground(app.getConfig().getUi()
					.getColors().getHeader().getSlider()));
			addr.setBackground(AppUtils.createBackground(app.getConfig().getUi()
					.getColors().getHeader().getSlider()));
			iv_border.setColorFilter(Color.parseColor(app.getConfig().getUi()
					.getColors().getHeader().getSlider()));
			iv_camera_bg.setColorFilter(Color.parseColor(app.getConfig().getUi()
					.getColors().getHeader().getSlider()));
			iv_camera.setColorFilter(Color.parseColor(app.getConfig().getUi()
					.getColors().getHeader().getBg()));
			bgrp.setBackground(AppUtils.createBackground(app.getConfig().getUi()
					.getColors().getHeader().getSlider()));
			((ImageView) findViewById(R.id.iv_gender_arrow))
					.setColorFilter(Color.parseColor(app.getConfig().getUi()
							.getColors().getHeader().getSlider()));
			((ImageView) findViewById(R.id.iv_bg_arrow))
					.setColorFilter(Color.parseColor(app.getConfig().getUi()
							.getColors().getHeader().getSlider()));
		}
		((FontTextView) findViewById(R.id.tv_name_heading)).setText(AppUtils
				.localize(activity,
						activity.getResources().getString(R.string.name)) + "*");
		((FontTextView) findViewById(R.id.tv_iden_heading)).setText(AppUtils
				.localize(activity,
						activity.getResources().getString(R.string.iden)) + "*");
		((FontTextView) findViewById(R.id.tv_gender_heading))
				.setText(AppUtils.localize(activity,
						activity.getResources().getString(R.string.gender))
						+ "*");
		((FontTextView) findViewById(R.id.tv_color_heading)).setText(AppUtils
				.localize(activity,
						activity.getResources().getString(R.string.color)) + "*");
		((FontTextView) findViewById(R.id.tv_dob_heading)).setText(AppUtils
				.localize(activity,
						activity.getResources().getString(R.string.dob)) + "*");
		((FontTextView) findViewById(R.id.tv_doj_heading))
				.setText(AppUtils.localize(
						activity,
						activity.getResources().getString(R.string.join_date))
						+ "*");
		// The list is rebuilt on every onCreate, with the localized "select" placeholder at index
		// 0 so the adapter's positions match the list's indices.
		genderList = new ArrayList<KeyValueModel>();
		genderList.add(new KeyValueModel(AppUtils.localize(activity,
				activity.getResources().getString(R.string.select)), AppUtils
				.localize(activity,
						activity.getResources().getString(R.string.sl_gender))));
		// Adds one (id, label) entry per gender in the user's gender map, in that map's iteration
		// order. If the map is missing or empty, only the placeholder remains, and validate can
		// never pass.
		if (app != null && app.getUserData() != null
				&& app.getUserData().getGenderList() != null
				&& app.getUserData().getGenderList().size() > 0) {
			for (Map.Entry<String, String> stringStringEntry : app.getUserData()
					.getGenderList().entrySet()) {
				String id = stringStringEntry.getKey();
				String name = stringStringEntry.getValue();
				genderList.add(new KeyValueModel(id, name));
			}
		}
		// The adapter gets a copy, so later changes to genderList do not reach the spinner.
		GenericSpinnerAdapter adapter1 = new GenericSpinnerAdapter(
				new ArrayList(genderList), activity,
				true, 0, true, true);
		gender.setAdapter(adapter1);
		adapter1.notifyDataSetChanged();
		bgrpList = new ArrayList<String>();
		bgrpList.add(0, AppUtils.localize(activity,
				activity.getResources().getString(R.string.sl_bl_gr)));
		// Blood groups come from config; if none are configured, only the placeholder is offered.
		if (app != null && app.getConfig() != null
				&& app.getConfig().getBloodgrp() != null
				&& app.getConfig().getBloodgrp().size() > 0) {
			bgrpList.addAll(app.getConfig().getBloodgrp());
		}
		GenericSpinnerAdapter adapter2 = new GenericSpinnerAdapter(
				new ArrayList(bgrpList), activity, true,
				1, true, true);
		bgrp.setAdapter(adapter2);
		adapter2.notifyDataSetChanged();
		// In update mode the form stays as the layout defines it until step 1 returns and
		// bindDataResponse shows it. In create mode the form and done button are shown now, and
		// only the tag definitions are fetched.
		if (id != null) {
			headerTitle.setText(AppUtils.localize(
					activity,
					activity.getResources().getString(R.string.update_manpower)));
			onProgress(1);
		} else {
			headerTitle.setText(AppUtils.localize(activity,
					activity.getResources().getString(R.string.create_manpower)));
			done.setVisibility(View.VISIBLE);
			sv.setVisibility(View.VISIBLE);
			onProgress(3);
		}
	}

	/**
	 * After confirmation, sends a create or update request whose only field is the rthumb flag set
	 * to true. The choice between create and update follows id, as in createManpower.
	 */
	@Override
	public void onCancel() {
			DialogFragment fragment = ConfirmDialog
					.createConfirmWithLabel(new ResultListener() {
						@Override
						public void onStop() {
							createManpower(true);
						}

						@Override
						public void onStart() {
						}
					}, AppUtils.localize(activity,
							activity.getResources().getString(R.string.are_sure)),
							AppUtils.localize(
									activity,
									activity.getResources().getString(
											R.string.confirm_delete)),
							null);
			fragment.show(activity
					.getSupportFragmentManager(), AppUtils.localize(
					activity, activity.getResources().getString(R.string.confirm)));
	}

	@Override
	public void onImagePicked(MulImageData mulImageData, Intent data) {
	}

	@Override
	public void onImageUriPicked(MulImageData mulImageData, Uri uri) {
	}

	@Override
	public void onImageUriCaptured(MulImageData mulImageData, Uri uri) {
		// Only a captured URI changes the image; the other picker callbacks are no-ops here.
		createImage(uri);
	}

	@Override
	public void onImageCaptured(MulImageData mulImageData, Intent data) {
	}

	@Override
	public void onLocationChosen(String addr, Geo geo) {
	}

	@Override
	public void onStart2() {
	}

	@Override
	public void onImageCropped(MulImageData mulImageData, Intent data) {
	}

	@Override
	public void onStop2() {
	}

	@Override
	public boolean isReady() {
		// Always reports ready.
		return true;
	}

	@Override
	public void onRetry(int step) {
	}

	/**
	 * Decodes the captured image and stores its encoded form in keyValue.key, where it later takes
	 * priority as the request thumbnail. It also saves a gallery copy and loads it into the
	 * profile view, rounded and center-cropped.
	 */
	private void createImage(Uri uri) {
		Bitmap bitmap = ImageUtils.loadBitmap(uri, activity);
		if (keyValue != null) {
			keyValue.setKey(AppUtils.encodeBitmap(bitmap));
		}

		RequestCreator creator = Picasso.with(activity).load(
				ImageUtils.saveBitmapToGallery(activity, bitmap)).fit().centerCrop()
				.transform(new RoundedBitmapTransformation(300, 1));
		creator.into(iv_profile_pic);
	}

	/**
	 * Builds the shared request and then starts step 2 if id is set, or step 0 otherwise. With
	 * isDelete false, the tag form must validate first; that fills the map sent as tags, and a
	 * failure returns without any network call. With isDelete true, the request carries only the
	 * rthumb flag.
	 */
	private void createManpower(boolean isDelete) {
		boolean fine = true;
		if (!isDelete) {
			LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
			if (tf != null) {
				if (!tf.validate(map)) {
					fine = false;
				}
			}
			if (!fine) {
				return;
			} else {
				request = new ManpowerCreateRequest();
				// A normal save sets rthumb to false explicitly, unlike the isDelete path.
				request.setRthumb(false);
				request.setName(name.getText().toString().trim());
				request.setIden(iden.getText().toString().trim());
				// dobCal and doj are dereferenced without checks, so this branch relies on
				// validate having rejected null dates first.
				request.setDob(DateFormats.dateFormat.format(dobCal
						.getTime()));
				request.setDoj(DateFormats.dateFormat.format(doj.getTime()));
				request.setLabel(hex);
				// The spinner position is used as an index into genderList, which holds because
				// the adapter was built from a copy of this list in the same order.
				request.setGender(genderList.get(
						gender.getSelectedItemPosition()).getKey());
				// Blood group is sent only when a real entry is chosen; the placeholder at
				// position 0 leaves it unset.
				if (bgrp.getSelectedItemPosition() != 0) {
					request.setBgrp(bgrpList.get(bgrp.getSelectedItemPosition()));
				}
				if(!addr.getText().toString().isEmpty()){
					request.setAddr(addr.getText().toString());
				}
				// The thumbnail prefers the newly captured encoded bitmap (key) over the existing
				// server value (value). If neither is set, no thumbnail is sent.
				if (keyValue != null) {
					if (keyValue.getKey() != null) {
						request.setThumb(keyValue.getKey());
					} else if (keyValue.getValue() != null) {
						request.setThumb(keyValue.getValue());
					}
				}
				request.setTags(map);
			}
		} else {
			request = new ManpowerCreateRequest();
			request.setRthumb(true);
		}
		if (id != null) {
			onProgress(2);
		} else {
			onProgress(0);
		}
	}

	/**
	 * Hides both progress indicators first, then acts only when AppUtils.handleResponse accepts
	 * the response. The step argument says which call this response belongs to.
	 */
	@Override
	public void onResponse(GenericResponse responses, RequestInfo info, int step) {
		AppUtils.hideProgress(activity);
		pb.setVisibility(View.GONE);
		if (AppUtils.handleResponse(dial, dial, info,
				responses, null, true, step)) {
			// Create, update and delete all end the same way: close the dialog and have the host
			// refresh its list or detail view.
			if (step == 0 || step == 2 || step == 4) {
				// The null check matters because dial is cleared after dismissing, so a later
				// successful response skips the dismiss.
				if (dial != null && dial.isShowing()) {
					dial.dismiss();
					dial = null;
				}
				if (activity instanceof BaseActivity) {
					((BaseActivity) activity).showManpowerFragment();
				} else if (activity instanceof ManpowerDetailActivity) {
					((ManpowerDetailActivity) activity)
							.onProgress(0);
				}
			} else if (step == 1) {
				ManpowerGetResponse response = (ManpowerGetResponse) responses;
				if (response != null) {
					bindDataResponse(response);
				}
			} else if (step == 3) {
				// The response is cast to TagResponse without a check, so step 3 must only ever be
				// paired with getManpowerTags. The editable tag form is rebuilt from scratch.
				TagResponse response = (TagResponse) responses;
				ll_tags.removeAllViews();
				TagFormBuilder tf = new TagFormBuilder(activity);
				List<Tags> tags = response.getData();
				tf.addTagViews(tags, ll_tags, ll_tags, false);
				this.tf = tf;
			}
		}
	}

	/**
	 * Fills the form from a fetched record. The config's isManpower flag decides between edit mode
	 * (delete and done shown, inputs enabled, editable tags) and read-only mode (buttons hidden,
	 * inputs disabled, tags built with the read-only flag). The two branches differ only in those
	 * settings and the header and colour text.
	 */
	private void bindDataResponse(ManpowerGetResponse response) {
		sv.setVisibility(View.VISIBLE);
		if (app.getConfig().getEmployeeResponse().isManpower()) {
			delete.setVisibility(View.VISIBLE);
			done.setVisibility(View.VISIBLE);
			headerTitle.setText(AppUtils.localize(activity,
							activity.getResources().getString(R.string.update_manpower)));
			text_color.setEnabled(true);
			text_dob.setEnabled(true);
			text_doj.setEnabled(true);
			rl_camera.setEnabled(true);
			name.setEnabled(true);
			iden.setEnabled(true);
			gender.setEnabled(true);
			bgrp.setEnabled(true);
			addr.setEnabled(true);
			if (response.getLabel() != null) {
				hex = response.getLabel();
				// Color.parseColor expects a "#rrggbb" or "#aarrggbb" label; any other format
				// throws here.
				text_color.setBackgroundColor(Color.parseColor(response.getLabel()));
				text_color.setText(AppUtils.localize(activity,
								activity.getResources().getString(R.string.change_color)));
			}
			ll_tags.removeAllViews();
			TagFormBuilder tf = new TagFormBuilder(activity);
			List<Tags> tags = response.getTag();
			tf.addTagViews(tags, ll_tags, ll_tags, false);
			this.tf = tf;
		} else {
			delete.setVisibility(View.GONE);
			done.setVisibility(View.GONE);
			headerTitle.setText(AppUtils.localize(activity,
							activity.getResources().getString(R.string.manpower_details)));
			text_color.setEnabled(false);
			text_dob.setEnabled(false);
			text_doj.setEnabled(false);
			rl_camera.setEnabled(false);
			name.setEnabled(false);
			iden.setEnabled(false);
			gender.setEnabled(false);
			bgrp.setEnabled(false);
			addr.setEnabled(false);
			if (response.getLabel() != null) {
				hex = response.getLabel();
				text_color.setBackgroundColor(Color.parseColor(response.getLabel()));
				text_color.setText(AppUtils.localize(activity,
								activity.getResources().getString(R.string.color)));
			}
			ll_tags.removeAllViews();
			TagFormBuilder tf = new TagFormBuilder(activity);
			List<Tags> tags = response.getTag();
			tf.addTagViews(tags, ll_tags, ll_tags, true);
			this.tf = tf;
		}
		name.setText(response.getName());
		iden.setText(response.getIden());
		// A date that fails to parse is skipped silently, so dobCal stays null and validate will
		// ask the user to pick one before saving.
		if (response.getDob() != null) {
			try {
				Calendar calendar = AppUtils
						.parseDate(response.getDob());
				dobCal = calendar;
				text_dob.setText(DateFormats.dateFormat.format(calendar
						.getTime()));
				text_dob.setTextColor(Color.BLACK);
			} catch (Exception ex) {
			}
		}
		if (response.getDoj() != null) {
			try {
				Calendar calendar = AppUtils
						.parseDate(response.getDoj());
				doj = calendar;
				text_doj.setText(DateFormats.dateFormat.format(calendar
						.getTime()));
				text_doj.setTextColor(Color.BLACK);
			} catch (Exception ex) {
			}
		}
		// The server thumbnail goes into keyValue.value, so a save without a new capture sends it
		// back unchanged, and the camera click knows an image exists.
		if (response.getThumb() != null) {
			if (keyValue != null) {
				keyValue.setValue(response.getThumb());
			}
			RequestCreator creator = Picasso.with(activity)
					.load(response.getThumb()).fit()
					.centerCrop().placeholder(activity.getResources().getDrawable(R.drawable.default_user));
			creator.transform(new RoundedBitmapTransformation(300, 1));
			creator.into(iv_profile_pic);
		}
		// Selects the spinner entry whose key equals the record's gender id. If none matches, the
		// placeholder at position 0 stays selected; if several match, the last one wins.
		if (genderList != null && !genderList.isEmpty()) {
			int counter = 0;
			for (KeyValueModel entity : genderList) {
				if (response.getGender() != null) {
					if (response.getGender()
							.equals(entity.getKey())) {
						gender.setSelection(counter);
					}
				}
				counter++;
			}
		}
		addr.setText(response.getAddr());
		// Blood groups are matched by string equality with the config values, so a value missing
		// from config leaves the placeholder selected.
		if (bgrpList != null && !bgrpList.isEmpty()) {
			int counter = 0;
			for (String bl : bgrpList) {
				if (response.getBgrp() != null) {
					if (response.getBgrp().equals(bl)) {
						bgrp.setSelection(counter);
					}
				}
				counter++;
			}
		}
	}

	/**
	 * Starts the network call for a step: 0 creates, 1 loads details, 2 updates, 3 loads tags, and
	 * 4 deletes. Each call passes the step back so onResponse can route the result. Steps 0 and 2
	 * show a blocking progress dialog, 1 and 3 show the inline spinner, and 4 shows neither.
	 */
	@Override
	public void onProgress(int step) {
		if (step == 0) {
			AppUtils.showProgressDialog(AppUtils.localize(activity,
							activity.getResources().getString(R.string.loading)), false,
					activity);
			// Steps 0 and 2 send the request field, so createManpower must have run just before.
			ApiCaller.getInstance().createManpower(dial, request,
					app.getUserData(), step);
		} else if (step == 1) {
			pb.setVisibility(View.VISIBLE);
			ApiCaller.getInstance().getManpowerDetails(dial, app.getUserData(),
					id, step);
		} else if (step == 2) {
			AppUtils.showProgressDialog(AppUtils.localize(activity,
							activity.getResources().getString(R.string.loading)), false,
					activity);
			ApiCaller.getInstance().updateManpower(dial, request,
					app.getUserData(), id, step);
		} else if (step == 3) {
			pb.setVisibility(View.VISIBLE);
			ApiCaller.getInstance().getManpowerTags(dial, app.getUserData(), step);
		} else if (step == 4) {
			// Deletion needs only the user data and id; onResponse then treats step 4 like a
			// completed save.
			ApiCaller.getInstance().deleteManpower(dial, app.getUserData(), id,
					step);
		}
	}

}
