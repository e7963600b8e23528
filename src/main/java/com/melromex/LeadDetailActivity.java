/*
 * Screen that loads one lead by id, builds a tab pager from the returned tabs, and colours the
 * header and tab bar from the app config. The lead id comes from the "data" extra or from a
 * colon-separated deep-link payload. onProgress sends the request through ApiCaller, and
 * onResponse, keyed by the same path number, stores the lead and sets up the header on the first
 * load. The activity also hosts the dialogs its fragments open, keeping most in a field and
 * dismissing the old one before showing a new one. A punch runs from startPunch through permission
 * and location-mode checks, image capture and upload, to submitPunch, which reports to the stored
 * LocationSubmitCallback according to the employee's location and selfie flags.
 */
package com.melromex;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.melromex.adapter.CustomerDetailTabsPagerAdapter;
import com.melromex.callbacks.ActivityResultCallback;
import com.melromex.callbacks.ImagePickCallback;
import com.melromex.callbacks.LocationNamedCallback;
import com.melromex.callbacks.LocationSubmitCallback;
import com.melromex.callbacks.PlaceRequestCallback;
import com.melromex.callbacks.PositionCallback;
import com.melromex.callbacks.RefreshCallback;
import com.melromex.callbacks.StringListCallback;
import com.melromex.commons.AppUtils;
import com.melromex.commons.CommonUtils;
import com.melromex.commons.RequestInfo;
import com.melromex.commons.SharedFlags;
import com.melromex.commons.TrackApplication;
import com.melromex.dialog.AddEmpCustomerDialog;
import com.melromex.dialog.CameraDialog;
import com.melromex.dialog.FormDialog;
import com.melromex.dialog.FormMultiSelectDialog;
import com.melromex.dialog.LocationCallback;
import com.melromex.dialog.LocationDialog;
import com.melromex.dialog.PlaceSelectDialog;
import com.melromex.dialog.QrScannerDialog;
import com.melromex.dialog.RetryLocationDialog;
import com.melromex.dialog.TaskDialog2;
import com.melromex.dialog.customer.CreateNotesDialog;
import com.melromex.fragment.BaseFragment;
import com.melromex.fragment.WebViewFragment;
import com.melromex.fragment.customernotes.ContactTabFragment;
import com.melromex.fragment.customernotes.CustomerNotesFragment;
import com.melromex.fragment.customernotes.LeadStageFragment;
import com.melromex.fragment.customernotes.TaskListFragment;
import com.melromex.helper.AddPhotoDialog;
import com.melromex.helper.AppPreferences;
import com.melromex.model.APIData;
import com.melromex.model.AppConfigResponse;
import com.melromex.model.FormDetails;
import com.melromex.model.GenericFormResponse;
import com.melromex.model.MulImageData;
import com.melromex.model.TabResponse;
import com.melromex.model.User;
import com.melromex.network.ApiCaller;
import com.melromex.network.listener.ImageListener;
import com.melromex.network.listener.TextListener;
import com.melromex.network.listener.UploadView;
import com.melromex.request.PlaceRequest;
import com.melromex.response.ContactResponse;
import com.melromex.response.CustomerGetResponse;
import com.melromex.response.GenericResponse;
import com.melromex.trackwick.R;
import com.melromex.upload.ImageUploader;
import com.melromex.views.ProgressHost;
import com.melromex.views.ToastHelper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LeadDetailActivity extends CallBaseActivity implements ProgressHost, UploadView, ImageListener,
        LocationCallback, PositionCallback, PlaceRequestCallback
{
	/**
	 * Opened in onCreate on the "TlpLocalPref" file. logout removes the "userpref_v1" key from it.
	 */
	private SharedPreferences prefs;
	/**
	 * Set to this in onCreate. Anonymous listeners, ImageUploadCallback and RetryUploadAction use
	 * it as the Context.
	 */
	LeadDetailActivity activity;
	/**
	 * Comes from the "data" extra or from part 1 of a deep-link payload, then is replaced by the
	 * id in the loaded lead. It is sent with the path 0 request and returned as the screen title.
	 */
	private String leadId;
	private LinearLayout container;
	private ProgressBar loader;
	private TrackApplication app;
	private ViewPager viewPager;
	private CreateNotesDialog customerDialog;
	private CustomerDetailTabsPagerAdapter tabAdapter;
	/**
	 * The first successful path 0 response sets this and builds the tabs. Later responses replace
	 * it without rebuilding the header.
	 */
	private CustomerGetResponse customer;
	private AddPhotoDialog imageCaptureDialog;
	private Dialog uploadImagesDialog;
	private LocationDialog locationCaptureDialog;
	private RetryLocationDialog loadingDialog;
	private TaskDialog2 placeSearchDialog;
	/**
	 * Keeps the location, manpower id, background flag and image path across a permission request
	 * or image save, so the flow can resume from the saved values.
	 */
	private AppPreferences locationTracker;
	/**
	 * Set by startPunch. submitPunch does nothing while it is null.
	 */
	private LocationSubmitCallback punchSubmitter;
	private CameraDialog gpsCheckDialog;
	private FormMultiSelectDialog optionPickerDialog;
	private PlaceSelectDialog placePickerDialog;
	private AddEmpCustomerDialog imageSourceDialog;
	private ImageView editButton;
	private QrScannerDialog itemPickerDialog;
	/**
	 * Intent extra key for the colon-separated deep-link payload. It is read in handleIntent and
	 * written when the payload is handed on.
	 */
	public static String EXTRA_PAYLOAD = "mx-ext";
	/**
	 * One-shot callback that onRequestPermissionsResult runs when every requested permission is
	 * granted. It is cleared after it runs.
	 */
	public PositionCallback permissionCallback;
	/**
	 * Receives activity results only when neither the image capture dialog nor the notes dialog is
	 * showing.
	 */
	public ActivityResultCallback activityResultDispatcher;

	private int selectedTab = 0;
	private Handler handler = new Handler();
	/**
	 * Passed to the lead edit dialog; its refresh only hides the progress dialog.
	 */
	private LeadDismissListener dismissListener = new LeadDismissListener();
	private class LeadDismissListener implements RefreshCallback{
		@Override
		public void onRefresh() {
			AppUtils.hideProgressDialog(activity);
		}
	}

	/**
	 * Hides the progress dialog and shows a no-location toast. The finally block removes any other
	 * pending posts of this runnable from handler, even if the toast fails.
	 */
	Runnable noLocationRunnable = new Runnable()
	{
		@Override
		public void run() {
			try {
				AppUtils.hideProgressDialog(activity);
				ToastHelper.getInstance(activity)
						.showWithDuration(AppUtils.getTranslatedString(activity, getResources().getString(R.string.no_location_found)) + " "
								+ AppUtils.getTranslatedString(activity, getResources().getString(R.string.try_again)), Toast.LENGTH_SHORT);
			} finally {
				handler.removeCallbacks(noLocationRunnable);
			}
		}
	};

	/**
	 * Request parameters keyed by path number. loadApiData stores the key 1 entry, onProgress(1)
	 * sends it, and onResponse path 1 reads its edit flag back.
	 */
	private Map<Integer, Object> apiDataMap = new HashMap<>();
	private FormDialog contactUpdateDialog;
	ImageUploader imageUploader;
	/**
	 * Registered in onCreate and handed to the image source dialog so that dialog can start the
	 * contact picker.
	 */
	ActivityResultLauncher<Intent> imagePickerLauncher = null;

	/**
	 * Callback used while the session is invalid. It re-registers itself with ApiCaller on every
	 * progress call, saves any app config that passes handleResponse and then loads the lead.
	 */
	UploadView apiCallback = new UploadView()
	{
		@Override
		public void onProgress(int requestCode)
		{
			loader.setVisibility(View.VISIBLE);
			ApiCaller.getInstance().init(apiCallback);
		}

		@Override
		public void onStop2() {
		}

		@Override
		public void onStart2() {
		}

		@Override
		public void onResponse(GenericResponse response, RequestInfo param, int path)
		{
			loader.setVisibility(View.GONE);

			// When handleResponse accepts the response, it is treated as the app config and saved.
			// Then the lead itself is requested through the activity's own onProgress(0).
			if (AppUtils.handleResponse(this, param, response, activity, true, path))
			{
				AppConfigResponse apiResponse = (AppConfigResponse) response;
				app.saveConfig(apiResponse);
				loader.setVisibility(View.VISIBLE);
				activity.onProgress(0);
			}
		}

		@Override public Context getContext() {return activity;}

		@Override
		public void onRetry(int requestCode) {

		}

		@Override
		public boolean isReady() {
			return true;
		}

	};

	@Override
	public CustomerGetResponse getCustomer()
	{
		return customer;
	}

	public void setLeadId(String leadId){
		this.leadId = leadId;
	}
	/**
	 * Runs on the first lead load. With no tabs the screen backs out. Otherwise it builds the
	 * tabs, shows the back button, hides home, titles the header with the lead name, and colours
	 * the header from the config.
	 */
	private void setupHeader()
	{
		if(customer != null && customer.getTabs() != null && !customer.getTabs().isEmpty()) {

			container.setVisibility(View.VISIBLE);
			AppUtils.applyStatusBar(this);
			viewPager = findViewById(R.id.pager);
			setupTabs();

			View headerView = findViewById(R.id.header_layout);
			ImageView view = findViewById(R.id.iv_back_btn);
			view.setVisibility(View.VISIBLE);
			findViewById(R.id.btnHome).setVisibility(View.GONE);
			TextView tv = findViewById(com.facebook.stetho.R.id.title);
			tv.setText(customer.getName());

			// With isBg true, bg fills the header and slider colours the back icon, title and both
			// borders. With isBg false the two colours swap roles.
			if (app.getConfig().getUi().isBg()) {
				AppUtils.applyBackgroundColor(app.getConfig().getUi().getColors().getHeader().getBg(), headerView);
				view.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
				AppUtils.applyTextColor(app.getConfig().getUi().getColors().getHeader().getSlider(), tv);
				findViewById(R.id.view_boarder).setBackgroundColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
				findViewById(R.id.view_boarder_bottom).setBackgroundColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
			} else {
				AppUtils.applyBackgroundColor(app.getConfig().getUi().getColors().getHeader().getSlider(), headerView);
				view.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
				AppUtils.applyTextColor(app.getConfig().getUi().getColors().getHeader().getBg(), tv);
				findViewById(R.id.view_boarder).setBackgroundColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
				findViewById(R.id.view_boarder_bottom).setBackgroundColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));

			}
		}else {
			// tabAdapter is still null on this first load, so this falls through to the default
			// back handling and leaves the screen.
			onBackPressed();
		}
	}

	/**
	 * Wires the header icons to whichever fragment the pager currently shows, builds the pager
	 * adapter from the lead, and applies the same bg/slider swap as the header to the tab bar and
	 * icons.
	 */
	private void setupTabs() {

		ImageView iv_filter_icon = findViewById(R.id.iv_filter);
		ImageView iv_calendar_icon = findViewById(R.id.iv_calendar);
		ImageView iv_create_icon = findViewById(R.id.iv_create);
		ImageView iv_refresh_icon = findViewById(R.id.iv_refresh);
		// Refresh acts only on a web view tab; on other tabs the click does nothing.
		iv_refresh_icon.setOnClickListener(v -> {
			BaseFragment currentFragment =
					tabAdapter.getCurrentItem();
			if(currentFragment instanceof WebViewFragment){
				((WebViewFragment) currentFragment).loadData();
			}
		});

		editButton = findViewById(R.id.iv_edit);
		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(customer != null){
					// Opens the edit dialog for this lead under the class name "LEADS".
					showImageSourceDialog(dismissListener, customer.getId(), "LEADS");
				}
			}
		});

		TabLayout tabLayout = findViewById(R.id.tabLayout);

		if(customer.getTabs() != null && !customer.getTabs().isEmpty())
		{
			//setup adapter
			tabAdapter = new CustomerDetailTabsPagerAdapter(getSupportFragmentManager(),
					customer);
			viewPager.setAdapter(tabAdapter);
			tabLayout.setupWithViewPager(viewPager);
		}
		if(app.getConfig().getUi().isBg()){
			tabLayout.setBackgroundColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
			tabLayout.setSelectedTabIndicatorColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
			// Unselected tab text uses the slider colour at alpha 200 out of 255. Selected text
			// uses the full colour.
			tabLayout.setTabTextColors(AppUtils.getColorWithAlpha(app.getConfig().getUi().getColors().getHeader().getSlider(), 200, activity), Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
			iv_filter_icon.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
			iv_calendar_icon.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
			iv_create_icon.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
			editButton.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));

		}else {
			tabLayout.setBackgroundColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
			tabLayout.setSelectedTabIndicatorColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
			tabLayout.setTabTextColors(AppUtils.getColorWithAlpha(app.getConfig().getUi().getColors().getHeader().getBg(), 200, activity), Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
			iv_filter_icon.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
			iv_calendar_icon.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
			iv_create_icon.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
			editButton.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));

		}
		// The initial tab comes from the "tabSelected" intent extra, defaulting to 0. Icon
		// visibility is set below for the tab the pager shows.
		selectedTab = getIntent().getIntExtra("tabSelected", 0);
		viewPager.setCurrentItem(selectedTab);
		// The offscreen limit equals the number of tab builds, so every tab's fragment stays alive
		// while switching.
		viewPager.setOffscreenPageLimit(customer.getTabsBuilds().size());
		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				// If the adapter's current item is a notes fragment, its selection is cleared.
				// Then the icons are set for the newly selected position.
				BaseFragment currentFragment =
						tabAdapter.getCurrentItem();
				if(currentFragment instanceof CustomerNotesFragment)
				{
					((CustomerNotesFragment) currentFragment).clearSelection();
				}
				updateTabIcons(tab.getPosition(), iv_filter_icon, iv_calendar_icon, iv_create_icon, iv_refresh_icon);
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {

			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {
			}
		});


		// Filter reaches only the notes and contact tabs; on other tabs the click does nothing.
		iv_filter_icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BaseFragment currentFragment =
						tabAdapter.getCurrentItem();
				if(currentFragment instanceof CustomerNotesFragment)
				{
					((CustomerNotesFragment) currentFragment).showStatusFilter();
				}else if(currentFragment instanceof ContactTabFragment){
					((ContactTabFragment) currentFragment).openFilterDialog();
				}
			}
		});
		// Calendar opens the date filter on the task list and notes tabs only.
		iv_calendar_icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BaseFragment currentFragment =
						tabAdapter.getCurrentItem();
				if(currentFragment instanceof TaskListFragment)
				{
					((TaskListFragment) currentFragment).openDateFilter();
				}else if(currentFragment instanceof CustomerNotesFragment){
					((CustomerNotesFragment) currentFragment).showDateFilter();
				}
			}
		});
		// Create acts only on the contact tab.
		iv_create_icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BaseFragment currentFragment =
						tabAdapter.getCurrentItem();
				if(currentFragment instanceof ContactTabFragment)
				{
					((ContactTabFragment) currentFragment).openAddDialog();
				}
			}
		});


		// Posted to the UI thread so the icons are set after the layout pass. It uses the tab the
		// pager shows.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateTabIcons(viewPager.getCurrentItem(), iv_filter_icon, iv_calendar_icon, iv_create_icon, iv_refresh_icon);
			}
		});


	}

	/**
	 * Chooses which header icons show for the tab at position, indexing tabsBuilds by that
	 * position. A tab with a domain shows only refresh. Otherwise the key decides: TASKS shows
	 * calendar, ORDER filter and calendar, TICKET filter, NOTES filter and calendar, CONTACT
	 * filter plus create if the feature allows, and any other key shows none.
	 */
	private void updateTabIcons(int position, ImageView iv_filter_icon,
								ImageView iv_calendar_icon,
								ImageView iv_create_icon, ImageView iv_refresh_icon) {

		// With no tab builds the icons are left exactly as they were.
		if(customer.getTabsBuilds() == null || customer.getTabsBuilds().isEmpty()){
			return;
		}

		TabResponse response = customer.getTabsBuilds().get(position);
		// Refresh is hidden first, so only a domain tab turns it back on.
		iv_refresh_icon.setVisibility(View.GONE);
		if(response.getDomain() != null) {
			iv_filter_icon.setVisibility(View.GONE);
			iv_create_icon.setVisibility(View.GONE);
			iv_calendar_icon.setVisibility(View.GONE);
			iv_refresh_icon.setVisibility(View.VISIBLE);
		}else if(customer.getTabsBuilds().get(position).getKey().equals("TASKS")){

			iv_filter_icon.setVisibility(View.GONE);
			iv_create_icon.setVisibility(View.GONE);
			iv_calendar_icon.setVisibility(View.VISIBLE);
		}else if(customer.getTabsBuilds().get(position).getKey().equals("ORDER")){

			iv_filter_icon.setVisibility(View.VISIBLE);
			iv_calendar_icon.setVisibility(View.VISIBLE);
			iv_create_icon.setVisibility(View.GONE);
		}else if(customer.getTabsBuilds().get(position).getKey().equals("TICKET")){
			iv_filter_icon.setVisibility(View.VISIBLE);
			iv_calendar_icon.setVisibility(View.GONE);
			iv_create_icon.setVisibility(View.GONE);
		}else if(customer.getTabsBuilds().get(position).getKey().equals("NOTES")){
			iv_filter_icon.setVisibility(View.VISIBLE);
			iv_create_icon.setVisibility(View.GONE);
			iv_calendar_icon.setVisibility(View.VISIBLE);
		}else if(customer.getTabsBuilds().get(position).getKey().equals("CONTACT")){

			iv_calendar_icon.setVisibility(View.GONE);
			iv_filter_icon.setVisibility(View.VISIBLE);

			// On the contact tab, create follows the visibility returned for the lead_contact_add
			// feature.
			int visibility = AppUtils.getVisibilityForFeature(activity, getResources().getString(R.string.lead_contact_add));
			iv_create_icon.setVisibility(visibility);
		}
		else{

			iv_filter_icon.setVisibility(View.GONE);
			iv_calendar_icon.setVisibility(View.GONE);
			iv_create_icon.setVisibility(View.GONE);
		}
	}

	/**
	 * Replaces any open notes dialog. On dismiss the notes tab reloads only if SharedFlags.enabled
	 * is set, and the flag is cleared first, so one set flag gives one reload.
	 */
	public void showCustomerDialog()
	{
		if(customerDialog != null)
		{
			customerDialog.dismiss();
			customerDialog = null;
		}
		customerDialog = new CreateNotesDialog(this);
		customerDialog.show();
		//handle reloading of notes only on success
		customerDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				if (SharedFlags.enabled)
				{
					SharedFlags.enabled = false;
					BaseFragment currentFragment =
							tabAdapter.getCurrentItem();
					if (currentFragment instanceof CustomerNotesFragment)
					{
						((CustomerNotesFragment) currentFragment).refreshIfConnected();
					}
				}
			}
		});
	}

	/**
	 * Replaces any open RetryLocationDialog with a new one built with false as its flag.
	 */
	public void showLoadingDialog()
	{
		if (loadingDialog != null)
		{
			loadingDialog.dismiss();
			loadingDialog = null;
		}
		loadingDialog = new RetryLocationDialog(this,false);
		loadingDialog.show();
	}

	@Override
	public Context getContext() {
		return activity;
	}

	@Override
	public void retry() {
		// Hands ApiCaller the config-loading callback instead of this activity.
		ApiCaller.getInstance().init(apiCallback);
	}

	@Override
	public void logout() {
		// commit writes the removal synchronously, before the login screen starts.
		prefs.edit()
				.remove("userpref_v1")
				.commit();
		app.setUser((User) null);
		Intent loginIntent = new Intent(this, LoginActivity.class);
		// NEW_TASK with CLEAR_TASK removes every activity of the current task, so back cannot
		// return to this screen.
		loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(loginIntent);
		finish();
	}

	@Override
	public boolean isLoggedIn() {
		// Needs both an employee record and the app's logged-in flag.
		return app.getEmployee() != null && app.isLoggedIn();
	}

	/**
	 * A result goes to the first match, in this order: a showing image capture dialog, then a
	 * showing notes dialog, then the dispatcher. If none match, the result is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (imageCaptureDialog != null && imageCaptureDialog.isShowing())
		{
			imageCaptureDialog.handleActivityResult(requestCode, resultCode, data);
		} else if (customerDialog != null && customerDialog.isShowing())
		{
			customerDialog.onFileChosen(requestCode, resultCode, data);
		}else if(activityResultDispatcher != null){
			activityResultDispatcher.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * A web view tab with history consumes the back press by going back one page. Every other case
	 * uses the default handling.
	 */
	@Override
	public void onBackPressed() {
		if(tabAdapter != null){
			BaseFragment currentFragment =
					tabAdapter.getCurrentItem();
			// Handle web view back navigation
			if(currentFragment != null && currentFragment instanceof WebViewFragment){
				WebViewFragment webViewFragment = (WebViewFragment) currentFragment;
				if(webViewFragment.getWebView() != null && webViewFragment.getWebView().canGoBack()) {
					webViewFragment.getWebView().goBack();
				}else{
					super.onBackPressed();
				}
			}else{
				super.onBackPressed();
			}
		}else{
			super.onBackPressed();
		}

	}

	/**
	 * The uploader, location store, prefs, container and loader are all set before handleIntent,
	 * because handleIntent may at once show the loader and start the lead request.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (TrackApplication) getApplication();
		activity = this;
		AppUtils.applyStatusBar(this);
		imageUploader = new ImageUploader(this);
		locationTracker = new AppPreferences(activity);
		prefs = getSharedPreferences("TlpLocalPref", Context.MODE_PRIVATE);
		setContentView(R.layout.activity_manpower_detail);
		container = findViewById(R.id.ll_container);
		loader = findViewById(R.id.pb_loader);

		findViewById(R.id.header_home_logo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});

		handleIntent(getIntent());


		// Picks a contact and passes its number to the image source dialog
		imagePickerLauncher = registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(),
				result -> {
					// Results that arrive after the source dialog has closed are ignored.
					if(imageSourceDialog != null && imageSourceDialog.isShowing()) {
						if (result.getData() != null) {
							Uri contactUri = result.getData().getData();
							String[] projection = {ContactsContract.CommonDataKinds.Phone.NUMBER};
							Cursor cursor = getContentResolver().query(contactUri, projection,
									null, null, null);

							// Only the first row's number is used. A null cursor or an empty
							// result leaves the mobile field unchanged.
							if (cursor != null && cursor.moveToFirst()) {
								int numberColumnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
								String number = cursor.getString(numberColumnIndex);
								imageSourceDialog.setMobile(CommonUtils.formatPhoneNumber(number, getBaseContext()));
							}
						}
					}

				}
		);

	}

	/**
	 * For the listed request codes, the first denied permission opens the app-settings prompt and
	 * stops. If all are granted, the pending permissionCallback runs once with the request code;
	 * with no callback, a toast asks the user to try again. Other codes are ignored. An empty
	 * permissions array skips the loop and so counts as granted.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		boolean isGranted = true;

		if (requestCode == 3 ||
				requestCode == 2 ||
				requestCode == 4 ||
				requestCode == 7 ||
				requestCode == 5 ||
				requestCode == 114 ||
				requestCode == 115 ||
				requestCode == 6 ||
				requestCode == 111 ||
				requestCode == 112 ||
				requestCode == 113 ||
				requestCode == 1)  {
			for (int i = 0; i < permissions.length; i++) {
				if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
					showAppSettingsDialog(AppUtils.getTranslatedString(activity, getResources().getString(R.string.open_settings)));
					isGranted = false;
					break;
				}
			}
			if (isGranted) {
				if (permissionCallback != null) {
					// Cleared after use, so a later grant with no new request shows the toast
					// instead of rerunning the callback.
					permissionCallback.onPositionChanged(requestCode);
					permissionCallback = null;
				} else {
					ToastHelper.getInstance(getContext()).showWithDuration("Permission received!! Please try now", Toast.LENGTH_SHORT);
				}
			}
		}
	}

	/**
	 * The field is cleared after dismissing, so the next showLoading builds a fresh dialog.
	 */
	@Override
	public void hideLoading() {
		if(uploadImagesDialog != null && uploadImagesDialog.isShowing()){
			uploadImagesDialog.dismiss();
			uploadImagesDialog = null;
		}
	}

	/**
	 * A dialog that is already showing is left alone. Otherwise the upload layout is set, and the
	 * dialog is shown as not cancelable and sized to wrap its content.
	 */
	@Override
	public void showLoading() {
		if(uploadImagesDialog != null && uploadImagesDialog.isShowing()){
			return;
		}
		if(uploadImagesDialog == null) {
			// requestWindowFeature has to run before content is set, so it runs only when the
			// dialog is first built.
			uploadImagesDialog = new Dialog(activity);
			uploadImagesDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
			uploadImagesDialog.setContentView(R.layout.dialog_uplaod_images);
			uploadImagesDialog.show();
			uploadImagesDialog.setCancelable(false);
			uploadImagesDialog.getWindow()
					.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

	}

	/**
	 * Returns the lead id, not the lead name, as the title.
	 */
	@Override
	public String getScreenTitle() {
		return leadId;
	}

	/**
	 * Not cancelable. Yes opens the system location settings; no just closes the prompt.
	 */
	private void showLocationSettingsDialog(String msg) {
		AlertDialog.Builder alertDialogBuilder =
				new AlertDialog.Builder(this);
		alertDialogBuilder.setMessage(msg)
				.setCancelable(false)
				.setPositiveButton(AppUtils.getTranslatedString(this, getResources().getString(R.string.yes)), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface,
										int i) {
						LeadDetailActivity.this
								.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				})
				.setNegativeButton(AppUtils.getTranslatedString(this, getResources().getString(R.string.no)), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * Yes opens this app's details page in system settings, where a denied permission can be
	 * granted.
	 */
	private void showAppSettingsDialog(String message) {
		AlertDialog.Builder alertDialogBuilder =
				new AlertDialog.Builder(this);
		alertDialogBuilder.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(AppUtils.getTranslatedString(this, getResources().getString(R.string.yes)), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface,
										int i) {
						Intent intent = new Intent();
						intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						Uri uri = Uri.fromParts("package", getPackageName(), null);
						intent.setData(uri);
						LeadDetailActivity.this.startActivity(intent);
					}
				})
				.setNegativeButton(AppUtils.getTranslatedString(this, getResources().getString(R.string.no)), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * Payload shapes: "log_out" signs the user out. More than three parts loads the lead whose id
	 * is in part 1. Exactly three parts hands the payload on, to BaseActivity when this is the
	 * task root, or otherwise back to the caller as RESULT_OK. Fewer parts finish the screen.
	 */
	private void handleDeepLink(String payload) {
		// Example: "a:L42:b:c" has four parts and loads lead L42; "a:b:c" has three and is handed
		// on; "a:b" finishes the screen.
		String[] params = payload.split(":");
		// Only part 0 is compared, so any payload that starts with "log_out" signs out whatever
		// follows it.
		if (params[0].equals("log_out")) {
			logout();
		} else if (params.length > 3) {
			leadId = params[1];
			// An invalid session goes through apiCallback, so the config loads before the lead.
			if (!isLoggedIn()) {
				loader.setVisibility(View.VISIBLE);
				apiCallback.onProgress(0);
			} else {
				loader.setVisibility(View.VISIBLE);
				onProgress(0);
			}
		} else if (params.length > 2) {
			// As task root there is no caller to return the payload to, so it goes to a new
			// BaseActivity.
			if (isTaskRoot()) {
				Intent intent = new Intent(this, BaseActivity.class);
				intent.putExtra(EXTRA_PAYLOAD, payload);
				startActivity(intent);
				finish();
			} else {
				Intent data = new Intent();
				data.putExtra(EXTRA_PAYLOAD, payload);
				setResult(Activity.RESULT_OK, data);
				finish();
			}
		} else {
			finish();
		}
	}

	/**
	 * A "data" extra holds the lead id. Without it the screen needs a deep-link payload or it
	 * finishes. An invalid session loads the config first, then the lead.
	 */
	private void handleIntent(Intent mIntent) {
		Bundle extras = mIntent.getExtras();
		// The id is read from getIntent() rather than mIntent. At the call in onCreate the two are
		// the same intent.
		leadId = getIntent().getStringExtra("data");
		setLeadId(leadId);
		if (leadId == null) {
			// extras come from mIntent. A missing bundle or a missing payload finishes the screen.
			if (extras != null && extras.getString(EXTRA_PAYLOAD, null) != null) {
				handleDeepLink(extras.getString(EXTRA_PAYLOAD, null));
			} else {
				finish();
			}
		} else {
			if (!isLoggedIn()) {
				loader.setVisibility(View.VISIBLE);
				apiCallback.onProgress(0);
			} else {
				leadId = getIntent().getStringExtra("data");
				loader.setVisibility(View.VISIBLE);
				onProgress(0);
			}
		}
	}

	/**
	 * Replaces any open CameraDialog with one built for the given position, background flag and
	 * manpower id.
	 */
	private void showGpsCheckDialog(Location currentPosition, boolean isBackgroundEnabled, String manpowerId) {
		if (gpsCheckDialog != null) {
			gpsCheckDialog.dismiss();
			gpsCheckDialog = null;
		}
		gpsCheckDialog = new CameraDialog(activity, activity, currentPosition, isBackgroundEnabled, manpowerId, false);
		gpsCheckDialog.show();
	}
	/**
	 * Strict GPS comes from the employee record. Any previous location dialog is dismissed first.
	 */
	public void showLocationCaptureDialog(LocationNamedCallback listener, String location, Integer requestCode, boolean isLocation, String imagePath) {
		if (locationCaptureDialog != null) {
			locationCaptureDialog.dismiss();
			locationCaptureDialog = null;
		}
		locationCaptureDialog =
				new LocationDialog(this, this, listener,
						location, requestCode, isLocation, imagePath, false, app.getEmployee().isStrictGPS());
		locationCaptureDialog.show();
	}



	/**
	 * The contact picker launcher goes into the dialog. The picked number returns through the
	 * callback registered in onCreate, which acts only while this dialog is showing.
	 */
	public void showImageSourceDialog(RefreshCallback dismissListener, String customerId, String className) {
		if (imageSourceDialog != null) {
			imageSourceDialog.dismiss();
			imageSourceDialog = null;
		}
		imageSourceDialog = new AddEmpCustomerDialog(this, dismissListener, 1, customerId, className, imagePickerLauncher);
		imageSourceDialog.show();
	}

	/**
	 * After a grant for code 5, resumes the location request with the values
	 * requestLocationWithTag saved in locationTracker before asking.
	 */
	@Override
	public void onPositionChanged(int requestCode) {
		if (requestCode == 5) {
			requestLocationWithTag(locationTracker.getLocation(), locationTracker.isBackEnabled(), locationTracker.getManpowerId());
		}
	}

	/**
	 * Unlike most dialogs here, the old picker is dismissed only if it is showing; a hidden one is
	 * simply replaced.
	 */
	public void showItemPicker(TextListener listener){
		if (this.itemPickerDialog != null && this.itemPickerDialog.isShowing()) {
			this.itemPickerDialog.dismiss();
			this.itemPickerDialog = null;
		}
		this.itemPickerDialog =new QrScannerDialog(this, listener);
		this.itemPickerDialog.show();
	}

	/**
	 * Path 0 is the lead request and path 1 the form request set up by loadApiData. Any other path
	 * only hides the loader.
	 */
	@Override
	public void onResponse(GenericResponse response, RequestInfo param, int path) {
		loader.setVisibility(View.GONE);
		if(path == 0){
			if(AppUtils.handleResponse(this, param, response, activity, path)) {
				CustomerGetResponse customer = (CustomerGetResponse) response;
				// The id in the response replaces the requested one.
				leadId = customer.getId();
				// Only the first lead builds the header and sets the edit button from the lead's
				// edit flag. A later reload swaps in the new data but keeps the existing tabs.
				if(this.customer == null) {
					this.customer = customer;
					setupHeader();
					if(customer.isEdit()) {
						editButton.setVisibility(View.VISIBLE);
					}else {
						editButton.setVisibility(View.GONE);
					}
				}else{
					this.customer = customer;
				}
			}
		}else if(path == 1){
			if(AppUtils.handleResponse(this, param, response, activity, path)) {
				// The stored APIData supplies only the edit flag. The fields, API URL and param
				// all come from the returned form.
				APIData data = (APIData) apiDataMap.get(path);
				GenericFormResponse formResponse = (GenericFormResponse) response;
				showContactUpdateDialog(
						formResponse.getForm().getFormField(),
						formResponse.getForm().getApiUrl(),
						formResponse.getForm().getParam(),
						data.isEdit());
			}
		}
	}

	/**
	 * Sends the request for the given code: 0 fetches the lead by leadId, 1 sends the APIData
	 * stored under key 1, and any other code sends nothing. requestCode goes along with the call
	 * so onResponse can branch on it.
	 */
	@Override
	public void onProgress(int requestCode) {
		if(requestCode == 0) {
			ApiCaller.getInstance().getLead(activity,
					app.getEmployee(), leadId, requestCode);
		}else if(requestCode == 1) {
			APIData data = (APIData) apiDataMap.get(requestCode);
			ApiCaller.getInstance().getGenericData(activity,
					app.getEmployee(), data, requestCode);
		}
	}

	/**
	 * The old dialog is dismissed only when dismiss is true; otherwise the field is just
	 * overwritten. On dismiss the field is cleared, and the task list reloads only if
	 * SharedFlags.enabled was set.
	 */
	public void showSearchDialog(String title, boolean dismiss) {
		if(placeSearchDialog != null && dismiss) {
			placeSearchDialog.dismiss();
			placeSearchDialog = null;
		}
		placeSearchDialog = new TaskDialog2(this, title, null, true);
		placeSearchDialog.show();
		placeSearchDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				placeSearchDialog = null;
				if (SharedFlags.enabled) {
					SharedFlags.enabled = false;
					BaseFragment currentFragment =
							tabAdapter.getCurrentItem();
					if (currentFragment instanceof TaskListFragment)
					{
						((TaskListFragment) currentFragment).refreshIfConnected();
					}
				}
			}
		});
	}

	/**
	 * Replaces any open multi-select dialog. The options, current selections, listener and hint
	 * are passed through unchanged.
	 */
	public void showOptionPicker(List<String> options, LinkedHashMap<String, Object> selectedOptions, StringListCallback listener, String hint) {
		if(optionPickerDialog != null) {
			optionPickerDialog.dismiss();
			optionPickerDialog = null;
		}
		optionPickerDialog = new FormMultiSelectDialog(this,
				options, selectedOptions, listener, hint);
		optionPickerDialog.show();
	}

	/**
	 * Opens the photo dialog with camera and/or library choices. While it shows, onActivityResult
	 * routes results to it first.
	 */
	@Override
	public void onViewStateChanged(boolean withCapture, boolean withLibrary, ImagePickCallback imagePickCallback) {
		if (imageCaptureDialog != null) {
			imageCaptureDialog.dismiss();
			imageCaptureDialog = null;
		}
		imageCaptureDialog = new AddPhotoDialog(this, withCapture, withLibrary, imagePickCallback);
		imageCaptureDialog.show();
	}

	/**
	 * Same as the plain photo dialog, but also passes the carousel flag and the existing image
	 * data.
	 */
	public void showImageCaptureDialogWithData(boolean withCapture, boolean withLibrary, ImagePickCallback callback, boolean isCarousel, MulImageData idata) {
		if (imageCaptureDialog != null) {
			imageCaptureDialog.dismiss();
			imageCaptureDialog = null;
		}
		imageCaptureDialog = new AddPhotoDialog(this, withCapture, withLibrary,
				callback, isCarousel, idata);
		imageCaptureDialog.show();
	}

	/**
	 * Stores the listener, then branches. When the employee has only a selfie setting (location
	 * flag null), it goes to the camera-permission and selfie step. In every other case it runs
	 * the location mode check, which opens the location dialog.
	 */
	public void startPunch(LocationSubmitCallback listener) {

		if(locationTracker != null){
			// Each punch starts with no saved location.
			locationTracker.setLocation((Location)null);
		}

		punchSubmitter = listener;
		if (app.getEmployee().getLocation() == null && app.getEmployee().getSelfie() != null) {
			requestLocation(null, false);
		} else {
			checkLocationAndProceed(null, null, null, false, null);
		}
	}
	public void requestLocation(Location location, boolean isBackgroundEnabled) {
		requestLocationWithTag(location, isBackgroundEnabled, null);
	}

	/**
	 * Without camera permission, the arguments are saved in locationTracker and permission code 5
	 * is requested with this activity as the one-shot callback, so onPositionChanged can repeat
	 * the call. With permission, any showing location dialog is closed and the CameraDialog opens.
	 */
	private void requestLocationWithTag(Location location, boolean isBackgroundEnabled, String manpowerTag) {
		if (!CommonUtils.hasCameraPermission(activity)) {
			// activity is this object, so onPositionChanged below receives the grant.
			permissionCallback = activity;
			locationTracker.setLocation(location);
			locationTracker.setManpowerId(manpowerTag);
			locationTracker.setBackEnabled(isBackgroundEnabled);
			ActivityCompat.requestPermissions(activity,
					CommonUtils.getCameraPermissions(),
					5
			);
		} else {
			if (locationCaptureDialog != null && locationCaptureDialog.isShowing()) {
				locationCaptureDialog.dismiss();
				locationCaptureDialog = null;
			}
			showGpsCheckDialog(location, isBackgroundEnabled, manpowerTag);
		}
	}
	public void checkLocationAndProceed(LocationNamedCallback listener, String location, Integer requestCode, boolean isLocation, String imagePath) {
		checkLocationModeAndProceed(listener, location, requestCode, isLocation, imagePath, false, null);
	}

	/**
	 * Branches on the device location mode. For unlisted modes, and for battery saving when the
	 * employee is not tracked, a normal request shows the location dialog and a punch goes
	 * straight to the submitter without a location. Battery saving with tracking, and mode off,
	 * show the settings prompt. The -1 case requests fine location permission with code 1.
	 */
	public void checkLocationModeAndProceed(LocationNamedCallback listener, String location,
											Integer requestCode, boolean isLocation, String imagePath, boolean isPunch, String remarks) {
		switch (AppUtils.getLocationMode(activity))
		{
			default:
				if(!isPunch) {
					showLocationCaptureDialog(listener, location, requestCode, isLocation, imagePath);
				}else{
					// A punch passes the image path and remarks with a null location.
					punchSubmitter.onLocationNoteSubmitted(null, imagePath, false, remarks);
				}
				break;
			case Settings.Secure.LOCATION_MODE_BATTERY_SAVING:
				if(app.getEmployee().isTrack()) {
					//fail fast
					showLocationSettingsDialog(AppUtils.getTranslatedString(activity, getResources().getString(R.string.GPS_battery_mode)));
				}else {
					if(!isPunch) {
						showLocationCaptureDialog(listener, location, requestCode, isLocation, imagePath);
					}else{
						punchSubmitter.onLocationNoteSubmitted(null, imagePath, false, remarks);
					}
				}
				break;
			case Settings.Secure.LOCATION_MODE_OFF:
				showLocationSettingsDialog(AppUtils.getTranslatedString(activity, getResources().getString(R.string.location_disabled)));
				break;
			case -1:
				ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
				break;
		}
	}

	/**
	 * Saves the location, then, if a listener is set, chooses by the employee's location and
	 * selfie flags, each of which may be null. Example: with both flags true, a call that has a
	 * location but no imgUrl starts the selfie step; the upload callback later calls back here
	 * with its location and the uploaded URL, which are then submitted.
	 */
	public void submitPunch(Location location, String imgUrl) {
		if(locationTracker != null) {
			locationTracker.setLocation(location);
		}
		if (punchSubmitter != null)
		{
			// Both flags set: every submission on this branch passes false as the fourth argument.
			if (app.getEmployee().getLocation() != null && app.getEmployee().getSelfie() != null) {
				if (location != null) {
					if (app.getEmployee().getSelfie()) {
						if (imgUrl != null) {
							punchSubmitter.onLocationDataSubmitted(location, imgUrl, null, false, false);
						} else {
							requestLocation(location, false);
						}
					} else {
						// Selfie not required: any imgUrl given is dropped.
						punchSubmitter.onLocationDataSubmitted(location, null, null, false, false);
					}
				} else if (app.getEmployee().getLocation()) {
					checkLocationAndProceed(null, null, null, false, null);
				} else if (imgUrl != null) {
					punchSubmitter.onLocationDataSubmitted(null, imgUrl, null, false, false);
				} else {
					// With the location flag false and no image, the selfie step starts.
					requestLocation(null, false);
				}
			} else if (app.getEmployee().getLocation() != null && app.getEmployee().getSelfie() == null) {
				if (app.getEmployee().getLocation()) {
					if (location != null) {
						punchSubmitter.onLocationDataSubmitted(location, imgUrl, null,  false, false);
					} else {
						checkLocationAndProceed(null, null, null, false, null);
					}
				} else {
					punchSubmitter.onLocationDataSubmitted(location, imgUrl, null, true, false);
				}
			} else if (app.getEmployee().getLocation() == null && app.getEmployee().getSelfie() != null) {
				if (app.getEmployee().getSelfie()) {
					if (imgUrl != null) {
						punchSubmitter.onLocationDataSubmitted(null, imgUrl, null, false, false);
					} else {
						requestLocation(null, false);
					}
				} else {
					punchSubmitter.onLocationDataSubmitted(null, imgUrl, null, true, false);
				}
			} else {
				// Neither flag is set: the call submits as given, with true as the fourth
				// argument.
				punchSubmitter.onLocationDataSubmitted(location, imgUrl, null, true, false);
			}
		}
	}

	/**
	 * Scales the bitmap to the employee's configured size, saves it to the gallery, and uploads
	 * that file with the location. A null bitmap does nothing.
	 */
	@Override
	public void onImageCaptured(Bitmap bitmap, Location location, boolean isRetry) {
		if (bitmap != null) {
			// The progress dialog stays up until ImageUploadCallback hides it after a successful
			// upload.
			AppUtils.showProgressDialog(AppUtils.getTranslatedString(activity, getResources().getString(R.string.uploading_images)), true, activity);
			// The arguments go in as width, then height, as createScaledBitmap expects.
			Uri uri = CommonUtils.saveBitmapToGallery(this,
					Bitmap.createScaledBitmap(bitmap, app.getEmployee().getImgWidth(), app.getEmployee().getImgHeight(), true));
			if(uri != null) {
				uploadImage(uri, location);
			}else{
				// With no Uri nothing is uploaded. The case is recorded to Crashlytics and a
				// try-again toast is shown.
				FirebaseCrashlytics.getInstance().recordException(new Exception("Uri is null while uploading image"));
				ToastHelper.getInstance(activity).showWithDuration(getResources().getString(R.string.try_again), Toast.LENGTH_SHORT);
			}
		}
	}


	/**
	 * Uploads under the "punch" and "IMAGE" tags. A Uri that yields no file path is skipped
	 * without any message.
	 */
	private void uploadImage(Uri uri, Location location) {
		String path = AppUtils.getFilePathFromUri(activity, uri);
		if (path != null) {
			imageUploader.startUpload(path, new MulImageData(uri, null, false), "punch", "IMAGE",
					new ImageUploadCallback(this, location,	path, uri));
		}
	}


	/**
	 * Saves the scaled image and stores its path, with the remarks in the manpower id slot, in
	 * locationTracker. When the employee's mpLoc flag is set, it then runs the location mode check
	 * as a punch; otherwise it passes the path and remarks straight to the submitter.
	 */
	@Override
	public void onImageSaved(Bitmap bitmap, String remarks) {
		if (bitmap != null) {
			Uri uri = CommonUtils.saveBitmapToGallery(this,
					Bitmap.createScaledBitmap(bitmap, app.getEmployee().getImgWidth(), app.getEmployee().getImgHeight(), true));
			if (uri != null) {
				String path = AppUtils.getFilePathFromUri(activity, uri);
				if(locationTracker != null) {
					locationTracker.setImageUrl(path);
					locationTracker.setManpowerId(remarks);
				}

				if (app.getEmployee().isMpLoc()) {
					// isPunch is true on this branch because mpLoc is true, so the mode check ends
					// at the submitter rather than the location dialog.
					checkLocationModeAndProceed(null, null, null,
							true, path, app.getEmployee().isMpLoc(), remarks);
				} else {
					if (punchSubmitter != null) {
						punchSubmitter.onLocationNoteSubmitted(null, path, false, remarks);
					}
				}
			}else{
				FirebaseCrashlytics.getInstance().recordException(new Exception("Uri is null while uploading image"));
				ToastHelper.getInstance(activity).showWithDuration(getResources().getString(R.string.try_again), Toast.LENGTH_SHORT);
			}
		}
	}


	/**
	 * On the task list or lead stage tab, a non-null listener gets the named location. Otherwise
	 * this is the punch path: a location is submitted without an image; without a location, a
	 * punch that needs neither (location flag false, selfie flag null) is submitted empty, and any
	 * other case shows the loading dialog.
	 */
	@Override
	public void onLocationReady(Location location, LocationNamedCallback listener, String locationName, Integer requestCode, String path, boolean isLocation)
	{
		BaseFragment currentFragment =
				tabAdapter.getCurrentItem();
		if (currentFragment instanceof TaskListFragment && listener != null)
		{
			listener.onLocationNamed(location, locationName, requestCode);
		}
		else if (currentFragment instanceof LeadStageFragment && listener != null)
		{
			listener.onLocationNamed(location, locationName, requestCode);
		}
		else
		{
			if (location != null)
			{
				submitPunch(location, null);
			} else if (app.getEmployee().getLocation() != null && !app.getEmployee().getLocation() && app.getEmployee().getSelfie() == null)
			{
				submitPunch(null, null);
			} else
			{
				showLoadingDialog();
			}
		}
	}

	/**
	 * Acts only while the search dialog exists. It closes any place picker and hands the request
	 * to the search dialog.
	 */
	@Override
	public void onPlaceRequested(PlaceRequest request) {
		if(placeSearchDialog != null){
			if (placePickerDialog != null){
				placePickerDialog.dismiss();
				placePickerDialog = null;
			}
			placeSearchDialog.setPlaceRequest(request);
		}

	}

	/**
	 * Only one pending form request is kept: key 1 is overwritten on each call before the path 1
	 * request is sent.
	 */
	public void loadApiData(String key, String title, String param, boolean isEdit) {
		apiDataMap.put(1, new APIData(key, title, param, isEdit));
		onProgress(1);
	}

	/**
	 * Replaces a showing form dialog. On dismiss the contact tab reloads only if
	 * SharedFlags.enabled was set, and the flag is cleared first.
	 */
	public void showContactUpdateDialog(List<FormDetails> fields, String apiUrl,String param, boolean isEdit) {
		if(contactUpdateDialog != null && contactUpdateDialog.isShowing()){
			contactUpdateDialog.dismiss();
			contactUpdateDialog = null;
		}

		contactUpdateDialog = new FormDialog(activity, fields,
				AppUtils.getTranslatedString(activity, getResources().getString(R.string.update_contact)), apiUrl,param, AppUtils.getTranslatedString(activity, getResources().getString(R.string.update)), isEdit);
		contactUpdateDialog.show();

		contactUpdateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (SharedFlags.enabled)
				{
					SharedFlags.enabled = false;
					BaseFragment currentFragment =
							tabAdapter.getCurrentItem();
					if (currentFragment instanceof ContactTabFragment)
					{
						((ContactTabFragment) currentFragment).reloadData();
					}
				}
			}
		});
	}

	/**
	 * The UploadView and contact hooks below have empty bodies.
	 */
	@Override
	public void onStop2() {

	}

	@Override
	public void onContactClicked(ContactResponse contactResponse) {

	}

	@Override
	public void onStart2() {

	}

	@Override
	public void onRetry(int requestCode) {

	}

	@Override
	public boolean isReady() {
		return true;
	}

}
