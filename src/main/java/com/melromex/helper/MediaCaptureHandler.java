/*
 * Starts camera, audio, signature, contact and file pickers for a host activity, and returns their
 * results and the current location to callbacks. Each starter checks a permission first. If it is
 * held, the starter stores this handler in the host's activity-result field and launches with a
 * request code. If not, it stores the handler in the host's permission field and requests the
 * permission with a code that onPositionChanged maps back to the same starter. onActivityResult
 * routes each request code to one listener method, and most branches then clear the result field.
 * mediaData carries size, type and action settings in and the captured Uri and path out between a
 * launch and its result.
 */
package com.melromex.helper;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.melromex.BaseActivity;
import com.melromex.CaptureSignatureActivity;
import com.melromex.CustomerDetailActivity;
import com.melromex.LeadDetailActivity;
import com.melromex.WorkflowEntityDetailActivity;
import com.melromex.api.listener.ResultListener;
import com.melromex.callbacks.FormDetailsCallback;
import com.melromex.callbacks.ImagePickCallback;
import com.melromex.callbacks.ActivityResultCallback;
import com.melromex.callbacks.LocationNamedCallback;
import com.melromex.callbacks.PositionCallback;
import com.melromex.commons.AppUtils;
import com.melromex.commons.CommonUtils;
import com.melromex.commons.TrackApplication;
import com.melromex.dialog.ConfirmDialog;
import com.melromex.model.FormDetails;
import com.melromex.model.Geo;
import com.melromex.model.KeyValue;
import com.melromex.model.MulImageData;
import com.melromex.trackwick.R;
import com.melromex.views.ToastHelper;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The two factories give two modes. Form mode sets formDetails and valueSetter, which only the
 * contact result uses. Media mode sets mediaListener and mediaData, which the image, audio,
 * signature and location results use.
 */
public class MediaCaptureHandler implements PositionCallback, ActivityResultCallback, LocationNamedCallback {

	private FragmentActivity activity;
	private TrackApplication trackApplication;
	private ImagePickCallback mediaListener;
	private FormDetailsCallback valueSetter;
	/**
	 * Input settings (image size, type, action, update flag) and output (Uri, path, geo, time) for
	 * the current capture; capturePhoto creates one when it is null.
	 */
	private MulImageData mediaData;
	private FormDetails formDetails;
	/**
	 * Set by applySelection and read by hasUnselectedItems when no location arrives.
	 */
	private List<KeyValue> selectedItems = new ArrayList<>();
	/**
	 * Lets the anonymous ResultListener in onLocationNamed pass this handler to the host, since
	 * inside that class `this` is the listener.
	 */
	private MediaCaptureHandler self;

	private MediaCaptureHandler(Activity activity, FormDetails field, FormDetailsCallback valueSetter) {
		this.activity = (FragmentActivity) activity;
		this.formDetails = field;
		this.trackApplication = (TrackApplication) activity.getApplication();
		this.valueSetter = valueSetter;
		self = this;
	}

	private MediaCaptureHandler(Activity activity, ImagePickCallback listener, MulImageData mi) {
		this.mediaListener = listener;
		this.activity = (FragmentActivity) activity;
		mediaData = mi;
		this.trackApplication = (TrackApplication) activity.getApplication();
		self = this;
	}

	public static MediaCaptureHandler createWithForm(Activity appCompatActivity, FormDetails field, FormDetailsCallback itemValuesSetter) {
		MediaCaptureHandler handler = new MediaCaptureHandler(appCompatActivity, field, itemValuesSetter);
		return handler;
	}

	public static MediaCaptureHandler createWithMedia(Activity activity, ImagePickCallback listener, MulImageData mi) {
		MediaCaptureHandler handler = new MediaCaptureHandler(activity, listener, mi);
		return handler;
	}

	@Override
	public void onPositionChanged(int reqCode) {
		// Each code matches one this class passes to requestPermissions, so the starter that asked
		// is run again: 2 photo, 3 location with the stored items, 4 signature, 6 audio, 115
		// contact.
		if (reqCode == 2) {
			this.capturePhoto();
		} else if (reqCode == 3) {
			applySelection(selectedItems);
		} else if (reqCode == 4) {
			launchSignatureCapture();
		} else if (reqCode == 114) {
			// Code 114 comes from openFilePicker, whose mime types and request code are not kept,
			// so the user is told to try again instead of the picker reopening.
			ToastHelper.getInstance(activity).showWithDuration("Permission Received, Please try now", Toast.LENGTH_SHORT);
		} else if (reqCode == 115) {
			// Permission was granted now pick the contact
			pickContact();
		} else if (reqCode == 6) {
			startAudioRecording();
		}
	}

	void startAudioRecording() {
		// The result field is registered before the permission check, so it stays set even when
		// only a permission request follows.
		setActivityCallback(false);
		// Recording needs both RECORD_AUDIO and storage permission; a missing one requests both
		// under code 6.
		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
				&& CommonUtils.hasStoragePermission(activity)) {
			// Defaults used when mediaData is null: action 20, a false new-recording flag and null
			// file and geo paths.
			boolean second = false;
			int action = 20;
			MulImageData mediaData = this.mediaData;
			String path = null, geoPath = null;
			if (mediaData != null) {
				action = mediaData.getActionType();
				if (mediaData.getUrl() != null) {
					geoPath = mediaData.getUrl();
				}
				if (mediaData.getUri() != null) {
					path = mediaData.getUri().getPath();
				}
				if (mediaData.getUpdate() != null) {
					// The new-recording flag is the inverse of the update flag: getUpdate() true
					// gives setNewRecording(false), false gives true, null leaves false.
					second = !mediaData.getUpdate();
				}
			}
			com.androidaudiorecorder.AndroidAudioRecorder audioRecorderBuilder = com.androidaudiorecorder.AndroidAudioRecorder.with(activity);
			audioRecorderBuilder.setFilePath(path);
			// 401 is the code whose result onActivityResult hands to onImageCaptured.
			audioRecorderBuilder.setRequestCode(401);
			audioRecorderBuilder.setGeoPath(geoPath);
			audioRecorderBuilder.setActionType(action);
			audioRecorderBuilder.setNewRecording(second);
			audioRecorderBuilder.setAutoStart(true);
			audioRecorderBuilder.setKeepDisplayOn(true);
			audioRecorderBuilder.record();
		} else {
			registerWithActivity();
			ActivityCompat.requestPermissions(activity, CommonUtils.getPermissionsWithExtra("android.permission.RECORD_AUDIO"), 6);
		}
	}

	/**
	 * The signature screen replies with result code 1 under request 301, which onActivityResult
	 * decodes into an image.
	 */
	void launchSignatureCapture() {
		if (CommonUtils.hasStoragePermission(activity)) {
			setActivityCallback(false);
			Intent signatureIntent = new Intent(activity, CaptureSignatureActivity.class);
			activity.startActivityForResult(signatureIntent, 301);
		} else {
			registerWithActivity();
			ActivityCompat.requestPermissions(activity, CommonUtils.getStoragePermissions(), 4);
		}
	}

	public void capturePhoto() {
		if (CommonUtils.hasCameraPermission(activity)) {
			setActivityCallback(false);
			// The Uri and last photo path are kept in mediaData because the code-101 branch of
			// onActivityResult crops from mediaData's Uri.
			Uri uri = ImageUtils.captureImage(activity);

			if (mediaData != null) {
				mediaData.setUri(uri);
				mediaData.setPath(ImageUtils.getLastPhotoPath());
			} else {
				mediaData = new MulImageData(uri, ImageUtils.getLastPhotoPath(), null, false, "IMAGE");
			}
		} else {
			registerWithActivity();
			ActivityCompat.requestPermissions(activity, CommonUtils.getCameraPermissions(), 2);
		}
	}

	/**
	 * Stores the given items and, when location is available, asks the host activity for the current location.
	 *
	 * @param selectedItems List items to keep for the location result.
	 */
	void applySelection(List<KeyValue> selectedItems) {
		// The items are kept so that a permission grant under code 3 can call this again with
		// them, and so that onLocationNamed can check them.
		this.selectedItems = selectedItems;
		if (isLocationAvailable()) {
			// The first matching instanceof wins; an activity of none of these types gets no
			// location request, and this handler then receives no location.
			if (activity instanceof BaseActivity) {
				((BaseActivity) activity).ensureLocationAndCapture(this, null, null, false, null, false);
			} else if (activity instanceof CustomerDetailActivity) {
				((CustomerDetailActivity) activity).requestLocation(this, null, null, false, null);
			} else if (activity instanceof LeadDetailActivity) {
				((LeadDetailActivity) activity).checkLocationAndProceed(this, null, null, false, null);
			} else if (activity instanceof WorkflowEntityDetailActivity) {
				((WorkflowEntityDetailActivity) activity).startTask(this, null, null, false, null);
			}
		}
	}

	/**
	 * Utility function to determine whether the location is available and also supported. If it is available and
	 * supported return {@code true}, {@code false} otherwise.
	 */
	private boolean isLocationAvailable() {
		boolean isAvailable = false;

		// Only -1 requests permission, with code 3. Codes 0 and 2 show a message and return false
		// with no retry. Any other value, such as 1, counts as available.
		int locationCode = AppUtils.getLocationStatus(activity);
		if (locationCode == -1) {
			registerWithActivity();
			ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 3);
		} else if (locationCode == 0) {// location disabled
			AppUtils.showMessage(AppUtils.getLabel(activity, activity.getResources().getString(R.string.location_disabled)), activity);
		} else if (locationCode == 2) {
			AppUtils.showMessage(AppUtils.getLabel(activity, activity.getResources().getString(R.string.GPS_battery_mode)), activity);
		} else {
			isAvailable = true;
		}

		return isAvailable;
	}

	/**
	 * Check whether there are items in list that are not selected.
	 */
	private boolean hasUnselectedItems() {
		boolean hasItems = false;

		// A null or empty list gives false. [selected, unselected] gives true at the second item.
		if (selectedItems != null && !selectedItems.isEmpty()) {
			for (KeyValue keyValue : selectedItems) {
				if (!keyValue.isSelected()) {
					hasItems = true;
					break;
				}
			}
		}

		return hasItems;
	}

	/**
	 * Called with the fetched location. When no location was found and some items are unselected, the user is asked
	 * to retry; otherwise the result is passed to the listener.
	 */
	@Override
	public void onLocationNamed(Location location, String data, Integer from) {
		// A fix is passed on as latitude and longitude only. Without one, the result goes on with
		// a null Geo, unless some item is unselected.
		if (location != null) {
			mediaListener.onLocationChosen(data, new Geo(location.getLatitude(), location.getLongitude()));
		} else {
			if (hasUnselectedItems()) {// There are items unselected and we don't have location.
				// Ask the user to retry fetching the location
				ResultListener listener = new ResultListener() {

					@Override
					public void onStart() {

					}

					@Override
					public void onStop() {
						// Repeats the same host-specific location request as applySelection,
						// passing self so the next result comes back here.
						if (activity instanceof BaseActivity) {
							((BaseActivity) activity).ensureLocationAndCapture(self, null, null, false, null, false);
						} else if (activity instanceof CustomerDetailActivity) {
							((CustomerDetailActivity) activity).requestLocation(self, null, null, false, null);
						} else if (activity instanceof LeadDetailActivity) {
							((LeadDetailActivity) activity).checkLocationAndProceed(self, null, null, false, null);
						} else if (activity instanceof WorkflowEntityDetailActivity) {
							((WorkflowEntityDetailActivity) activity).startTask(self, null, null, false, null);
						}
					}
				};

				DialogFragment confirmDialog = ConfirmDialog.createConfirmWithLabel(listener,
						AppUtils.getLabel(activity, activity.getResources().getString(R.string.no_location_found)),
						AppUtils.getLabel(activity, activity.getResources().getString(R.string.loc_req_perfrom_action)),
						AppUtils.getLabel(activity, activity.getResources().getString(R.string.retry)));
				// The localized confirm label doubles as the fragment tag.
				confirmDialog.show(activity.getSupportFragmentManager(), AppUtils.getLabel(activity,
						activity.getResources().getString(R.string.confirm)));
			} else {
				mediaListener.onLocationChosen(data, null);
			}

		}
	}

	private void registerWithActivity() {
		// The field set depends on the host type. It is not cleared here, so the handler stays
		// referenced by the host until something replaces it.
		if (activity instanceof BaseActivity) {
			((BaseActivity) activity).positionCallback = this;
		} else if (activity instanceof CustomerDetailActivity) {
			((CustomerDetailActivity) activity).presenter = this;
		} else if (activity instanceof LeadDetailActivity) {
			((LeadDetailActivity) activity).permissionCallback = this;
		} else if (activity instanceof WorkflowEntityDetailActivity) {
			((WorkflowEntityDetailActivity) activity).permissionCallback = this;
		}
	}

	private void setActivityCallback(boolean isRemove) {
		// false stores this handler as the host's result receiver and true sets it to null. Each
		// launcher stores it, and the handled result branches clear it.
		if (!isRemove) {
			if (activity instanceof BaseActivity) {
				((BaseActivity) activity).activityResultCallback = this;
			} else if (activity instanceof CustomerDetailActivity) {
				((CustomerDetailActivity) activity).resultHandler = this;
			} else if (activity instanceof LeadDetailActivity) {
				((LeadDetailActivity) activity).activityResultDispatcher = this;
			} else if (activity instanceof WorkflowEntityDetailActivity) {
				((WorkflowEntityDetailActivity) activity).resultHandler = this;
			}
		} else {
			if (activity instanceof BaseActivity) {
				((BaseActivity) activity).activityResultCallback = null;
			} else if (activity instanceof CustomerDetailActivity) {
				((CustomerDetailActivity) activity).resultHandler = null;
			} else if (activity instanceof LeadDetailActivity) {
				((LeadDetailActivity) activity).activityResultDispatcher = null;
			} else if (activity instanceof WorkflowEntityDetailActivity) {
				((WorkflowEntityDetailActivity) activity).resultHandler = null;
			}
		}
	}

	/**
	 * Handles the results of picking, capturing and cropping images, recording audio, capturing a signature and
	 * picking a contact, and passes them on to the listener.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Per-capture sizes win over the employee defaults. For example, if mediaData width is
		// null and the employee width is 1024, the width is 1024. Both are computed up front
		// because the crop and signature branches use them.
		int expectedWidth = mediaData != null && mediaData.getImgWidth() != null ? mediaData.getImgWidth() :
				trackApplication.getEmployee().getImgWidth();
		int expectedHeight = mediaData != null && mediaData.getImgHeight() != null ? mediaData.getImgHeight() :
				trackApplication.getEmployee().getImgHeight();
		trackApplication = (TrackApplication) activity.getApplication();
		// check whether it is after crop result or normal result
		if (resultCode == Activity.RESULT_OK) {
			// Requests 201 and 101 start a crop and keep the result registration, because the crop
			// result returns here under UCrop.REQUEST_CROP.
			if (requestCode == 201 && data != null && data.getData() != null) {
				Uri sourceUri = data.getData();
				// The crop always writes to the same "cropped" file in the cache dir, so each crop
				// replaces the previous output.
				Uri destUri = Uri.fromFile(new File(activity.getCacheDir(),
						"cropped"));
				// The third argument is true only for the types picture_with_geo or
				// pictures_with_geo, compared without case. Both crop branches need mediaData to
				// be non-null.
				UCrop uCrop = UCrop.of(sourceUri, destUri,
						((this.mediaData.getType().equalsIgnoreCase("picture_with_geo") || this.mediaData.getType()
								.equalsIgnoreCase("pictures_with_geo")))
								);
				// A picked image keeps its own aspect ratio; the camera branch below does not set
				// this.
				uCrop.useSourceImageAspectRatio();
				uCrop.withMaxResultSize(expectedWidth, expectedHeight);
				uCrop.start(activity);
			} else if (requestCode == 101) {
				Uri sourceUri = mediaData.getUri();
				Uri destUri = Uri.fromFile(new File(activity.getCacheDir(), "cropped"));
				UCrop uCrop = UCrop.of(sourceUri, destUri, (this.mediaData.getType()
						.equalsIgnoreCase("picture_with_geo") || this.mediaData.getType()
						.equalsIgnoreCase("pictures_with_geo")));
				uCrop.withMaxResultSize(expectedWidth, expectedHeight);
				uCrop.start(activity);
			} else if (requestCode == UCrop.REQUEST_CROP) {// After cropping
				// Attach the geo info returned by the crop screen and the current time.
				mediaData.setGeo(new Geo(UCrop.getLatitude(data), UCrop.getLongitude(data), UCrop.getAddress(data)));
				mediaData.setTime(System.currentTimeMillis());
				mediaListener.onImageUriCaptured(mediaData, UCrop.getOutput(data));
				// Need to free callback here.
				setActivityCallback(true);
			} else if (requestCode == 401) {
				mediaListener.onImageCaptured(mediaData, data);
				// Need to free callback here.
				setActivityCallback(true);
			} else if (requestCode == 23) {
				// Codes 23 and 25 hand the raw result Intent to the listener without reading it.
				mediaListener.onImageCropped(mediaData, data);
				setActivityCallback(true);
			} else if (requestCode == 25) {
				mediaListener.onImagePicked(mediaData, data);
				setActivityCallback(true);
			} else if (requestCode == 24) {
				// Only the phone number of the first row is read and formatted for the form field.
				// The cursor is closed whether or not a row exists.
				Uri result = data.getData();
				String projection[] = {ContactsContract.CommonDataKinds.Phone.NUMBER};
				Cursor cursor = activity.getContentResolver().query(result, projection, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					String extractedNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					valueSetter.onFormSubmitted(formDetails,
							CommonUtils.formatPhoneNumber(extractedNumber, activity.getBaseContext()));
				}
				if (cursor != null) {
					cursor.close();
				}
				// The contact pick clears this handler's result registration as the media paths do.
				setActivityCallback(true);
			}
		} else if (resultCode == 1 && requestCode == 301) {
			// Result code 1 is distinct from RESULT_OK (-1), which is why this check sits outside
			// the OK branch. The "byteArray" extra is decoded, then saved scaled to the expected
			// size.
			Bitmap signatureBitmap = BitmapFactory.decodeByteArray(
					data.getByteArrayExtra("byteArray"), 0,
					data.getByteArrayExtra("byteArray").length);
			// To save image.
			Uri uri = ImageUtils.saveScaledBitmap(activity, signatureBitmap, expectedWidth,
					expectedHeight);
			mediaListener.onImageUriPicked(mediaData, uri);
			setActivityCallback(true);
		} else if (resultCode == UCrop.RESULT_ERROR) {// Crop error scenario.
			// A crop error only shows its message; the result registration stays set.
			final Throwable cropError = UCrop.getError(data);
			ToastHelper.getInstance(activity).showWithDuration(cropError.getMessage(), Toast.LENGTH_SHORT);
		}
	}

	void pickContact() {
		// Without READ_CONTACTS, the permission is requested under code 115, which
		// onPositionChanged routes back here.
		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS)
				== PackageManager.PERMISSION_GRANTED) {
			setActivityCallback(false);
			Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
			activity.startActivityForResult(contactPickerIntent, 24);
		} else {
			registerWithActivity();
			ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_CONTACTS},
					115);
		}
	}

	/**
	 * The result comes back on reqCode, which needs its own branch in onActivityResult, such as 23
	 * or 25.
	 */
	void openFilePicker(String[] mimeTypes, int reqCode) {
		if (CommonUtils.hasStoragePermission(activity)) {
			setActivityCallback(false);
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			// Both grant flags are set on the intent, so the chosen content Uri can be opened from
			// the result.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				intent.setType("*/*");
				intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
			} else {
				String mimeTypesStr = "";
				for (String mimeType : mimeTypes) {
					mimeTypesStr += mimeType + "|";
				}
				intent.setType(mimeTypesStr.substring(0, mimeTypesStr.length() - 1));
			}
			activity.startActivityForResult(intent, reqCode);
		} else {
			registerWithActivity();
			ActivityCompat.requestPermissions(activity, CommonUtils.getStoragePermissions(), 114);
		}
	}

}
