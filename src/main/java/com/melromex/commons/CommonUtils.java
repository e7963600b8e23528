/*
 * Static helpers for device identity, permission sets, location, network and device metadata, a
 * tooltip-style popup, and image and file handling. Most methods read system services from the
 * given Context and return plain values or string maps. They swallow exceptions, so callers get
 * null or a partly filled map instead of a throw. getImei feeds getNetworkInfo, getDeviceType
 * feeds getDeviceInfo, and getFileUri feeds saveAndOpenFile. The only shared state is the static
 * activePopup, which showPopup replaces and which its backdrop dialog's dismissal clears.
 */
package com.melromex.commons;

import android.Manifest;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.melromex.helper.LocationUtils;
import com.melromex.service.PositionProvider;
import com.melromex.trackwick.R;
import com.melromex.views.ToastHelper;
import com.yalantis.ucrop.UCrop;

import io.michaelrocks.libphonenumber.android.NumberParseException;
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

public class CommonUtils {
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);
    /**
     * At most one popup is tracked at a time. showPopup dismisses the previous one before
     * assigning a new one, and the backdrop dialog's dismiss listener nulls it. Because the field
     * is static, it keeps the popup and its views referenced until one of those happens.
     */
    private static PopupWindow activePopup;

    /**
     * When the READ_PHONE_STATE comparison against PERMISSION_GRANTED passes, the id depends on
     * the Android version. Below Android P it comes from TelephonyManager: getImei on O and later,
     * getDeviceId before O. On P and later it is ANDROID_ID. If that still leaves null and
     * isAndroid is true, ANDROID_ID is read as a fallback. So with isAndroid false and the
     * comparison failing, the result is null.
     */
    public static String getImeiOrAndroidId(Context context, boolean isAndroid) {

        String id = null;

        if (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {

            TelephonyManager mng = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.P) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    id = mng.getImei();

                } else {
                    id = mng.getDeviceId();

                }
            } else {
                id = Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
            }
        }
        if (id == null && isAndroid) {
            id = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }
        return id;
    }

    /**
     * On Android 13 (TIRAMISU) and later, all three media read permissions must compare equal to
     * PERMISSION_GRANTED. Older versions look only at WRITE_EXTERNAL_STORAGE. Keep this in step
     * with getStoragePermissions, which lists the same sets.
     */
    public static boolean hasStoragePermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return (androidx.core.content.PermissionChecker.checkSelfPermission(context, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED)
                    && (androidx.core.content.PermissionChecker.checkSelfPermission(context, Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED)
                    && (androidx.core.content.PermissionChecker.checkSelfPermission(context, Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_GRANTED);
        } else {
            return (androidx.core.content.PermissionChecker.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        }
    }

    /**
     * Always allows the ANDROID_ID fallback, so the result is null only when neither source yields
     * a value.
     */
    public static String getImei(Context context) {
        return getImeiOrAndroidId(context, true);
    }

    /**
     * Walks the enabled providers in the order LocationManager lists them and returns the first
     * cached fix that is not null. That fix is not necessarily the newest or most accurate one.
     * Returns null when location permission is missing, when no provider has a fix, or when any
     * call throws.
     */
    public static Location getLastKnownLocation(Context context) {
        if (!AppUtils.hasLocationPermission(context)) {
            return null;
        }
        try {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            List<String> providers = manager.getProviders(true);
            for (String provider : providers) {
                Location l = manager.getLastKnownLocation(provider);
                if (l == null) {
                    continue;
                }
                return l;
            }
        } catch (Exception x) {
        }
        return null;
    }

    public static String getDeviceType(Context context) {

        // Both the LARGE and XLARGE screen-size buckets count as tablets. SMALL, NORMAL and
        // undefined sizes fall through to phone.
        if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==
                Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            return "ANDROID_TABLET";

        } else if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==
                Configuration.SCREENLAYOUT_SIZE_LARGE) {
            return "ANDROID_TABLET";
        } else {

            return "ANDROID_PHONE";
        }

    }

    /**
     * Passes the number through two PhoneNumberUtil calls, with "IN" as the region argument. If
     * NumberParseException is thrown, the input is returned unchanged. A new PhoneNumberUtil
     * instance is created on every call.
     */
    public static String formatPhoneNumber(String originalNumber, Context ctx) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.createInstance(ctx);
        try {
            originalNumber = phoneUtil.getNationalSignificantNumber(phoneUtil.parse(originalNumber, "IN"));
        } catch (NumberParseException e) {
        }
        return originalNumber;
    }


    /**
     * These are the same sets that hasStoragePermission checks, so once everything requested from
     * this array is granted, that check passes.
     */
    public static String[] getStoragePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return new String[]{
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VIDEO,
                    Manifest.permission.READ_MEDIA_AUDIO
            };
        } else {
            return new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
        }
    }

    public static Uri getFileUri(Context context, File file) {
        // The authority must match a FileProvider declared for the app, and the file must lie
        // under one of that provider's configured paths. Otherwise getUriForFile throws
        // IllegalArgumentException.
        return FileProvider.getUriForFile(context, "com.melromex.trackwick.provider", file);
    }

    public static Uri saveBitmapToGallery(Context context, Bitmap image) {
        // Save to gallery
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        // Inserts the bitmap into the MediaStore images collection, titled with the current epoch
        // milliseconds and with no description. A null path means the insert failed and becomes a
        // null Uri.
        String path = MediaStore.Images.Media.insertImage(
                context.getContentResolver(),
                image,
                String.valueOf(System.currentTimeMillis()),
                null
        );
        return path != null ? Uri.parse(path) : null;
    }


    /**
     * Checks CAMERA plus the same storage set as hasStoragePermission. It mirrors
     * getCameraPermissions, so change both together.
     */
    public static boolean hasCameraPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return (androidx.core.content.PermissionChecker.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) &&
                    (androidx.core.content.PermissionChecker.checkSelfPermission(context, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED) &&
                    (androidx.core.content.PermissionChecker.checkSelfPermission(context, Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED) &&
                    (androidx.core.content.PermissionChecker.checkSelfPermission(context, Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_GRANTED);
        } else {
            return (androidx.core.content.PermissionChecker.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) &&
                    (androidx.core.content.PermissionChecker.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        }
    }


    /**
     * The "dev" key is added only when isTest is true, with the value "true". Any exception, such
     * as a failed package lookup, stops filling at that point, and the entries added so far are
     * returned.
     */
    public static Map<String, String> getDeviceInfo(Context context, boolean isTest) {

        Map<String, String> params = new HashMap<>();
        try {
            if (isTest) {
                params.put("dev", String.valueOf(isTest));
            }
            params.put("brand", Build.BRAND);
            params.put("device", Build.DEVICE);
            params.put("model", Build.MODEL);
            params.put("manufacturer", Build.MANUFACTURER);
            TimeZone tz = TimeZone.getDefault();
            if (tz != null) {
                params.put("timezone", tz.getID());
            }

            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            params.put("vname", pinfo.versionName);
            params.put("vcode", String.valueOf(pinfo.versionCode));

            params.put("os", Build.VERSION.RELEASE);
            params.put("platform", getDeviceType(context));

            params.put("andid", getImeiOrAndroidId(context, true));
            // Comes from the call_logs boolean resource, stored as "true" or "false".
            params.put("clbuild", String.valueOf(context.getResources().getBoolean(R.bool.call_logs)));
        } catch (Exception x) {

        }
        return params;
    }

    public static String[] getCameraPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return new String[]{
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VIDEO,
                    Manifest.permission.READ_MEDIA_AUDIO
            };
        } else {
            return new String[]{
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
        }
    }

    /**
     * The caller's permission goes first, followed by the version-specific storage permissions.
     * For example, passing CAMERA gives the same array as getCameraPermissions.
     */
    public static String[] getPermissionsWithExtra(String extraPermission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return new String[]{
                    extraPermission,
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VIDEO,
                    Manifest.permission.READ_MEDIA_AUDIO
            };
        } else {
            return new String[]{
                    extraPermission,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
        }
    }

    /**
     * Everything runs in one try block. If a step throws, for instance because there is no active
     * network, the later keys are absent and the map holds only what was added before that step.
     */
    public static Map<String, String> getNetworkInfo(Context context) {

        Map<String, String> params = new HashMap<>();
        try {
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connManager.getActiveNetworkInfo();
            int type = info.getType();
            int subType = info.getSubtype();

            // Stays UNKNOWN for networks that are neither WiFi nor mobile, and for any mobile
            // subtype not listed in the switch below.
            String networkType = "UNKNOWN";

            if (type == ConnectivityManager.TYPE_WIFI) {
                networkType = "WIFI";
            }
            if (type == ConnectivityManager.TYPE_MOBILE) {

                // Groups mobile subtypes by generation. For example, NETWORK_TYPE_HSPAP gives "3G"
                // and NETWORK_TYPE_LTE gives "4G".
                switch (subType) {
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                        networkType = "2G";
                        break;

                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        networkType = "3G";
                        break;

                    case TelephonyManager.NETWORK_TYPE_LTE:
                        networkType = "4G";
                        break;
                }
            }

            // Goes through getImei, so on Android P and later this may be ANDROID_ID. The key is
            // left out only when the id is null.
            String imei = getImei(context);

            if (imei != null) {
                params.put("imei", imei);
            }

            params.put("roaming", String.valueOf(info.isRoaming()));
            params.put("network", networkType);

            // The fingerprint keys appear only on Marshmallow and later, and only when the device
            // returns the service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                FingerprintManager fp = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);

                if (fp != null) {
                    params.put("fp-hardware", String.valueOf(fp.isHardwareDetected()));
                    params.put("fp-enabled", String.valueOf(fp.hasEnrolledFingerprints()));
                }

            }

            // Reads the static PositionProvider.signalStrength as it stands, which is whatever
            // value was last stored there.
            params.put("signal", String.valueOf(PositionProvider.signalStrength));
            params.put("battery", String.valueOf(AppUtils.getBatteryLevel(context)));
            params.put("gps", String.valueOf(AppUtils.isGpsEnabled(context)));
            params.put("carrier", ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName());

            putBatteryOptimization(context, params);

            params.put("mle", String.valueOf(LocationUtils.isMockLocationEnabled(context)));
        } catch (Exception x) {

        }

        return params;
    }


    /**
     * On Marshmallow and later, adds "bo", which says whether this package is exempt from battery
     * optimizations. On older versions the key is absent.
     */
    private static void putBatteryOptimization(Context context, Map<String, String> params) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

            String packageName = context.getPackageName();
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

            params.put("bo", String.valueOf(pm.isIgnoringBatteryOptimizations(packageName)));

        }

    }

    /**
     * Shows a message popup anchored to anchorView on top of a full-screen transparent dialog that
     * acts as a backdrop. Tapping the dialog's ll_reff view dismisses the dialog, and that also
     * dismisses the popup. appear chooses the vertical offset: 0 shifts the popup up by 30px and
     * any other value by 180px. The horizontal shift is always 50px. The border and the text use
     * the header background colour, while the fill uses the header title colour, which gives the
     * popup inverted header colours.
     */
    public static void showPopup(View anchorView, String str, Context ctx, TrackApplication application, int appear) {

        Dialog dialog = new Dialog(ctx, R.style.search_places_dialog);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        dialog.setContentView(R.layout.fake_dialog);
        dialog.getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);

        View back = dialog.findViewById(R.id.ll_reff);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();

        // Any dismissal of the dialog also tears down the popup, so neither outlives the other.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {

                if (activePopup != null) {

                    activePopup.dismiss();
                    activePopup = null;

                }
            }
        });

        LayoutInflater inflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflate the custom layout/view
        View customView = inflater.inflate(R.layout.dilaog_pop_up, null);

        RelativeLayout color_bg = (RelativeLayout) customView.findViewById(R.id.rl_reff_popup);
        LinearLayout color_w_border = (LinearLayout) customView.findViewById(R.id.ll_reff_boarder);
        TextView text_msg = (TextView) customView.findViewById(R.id.tv_pop_up);
        text_msg.setText(str);

        // Replaces a popup left over from an earlier call, so only one is tracked at a time.
        if (activePopup != null) {

            activePopup.dismiss();
            activePopup = null;
        }

        activePopup = new PopupWindow(
                customView,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        if (appear == 0) {

            activePopup.showAsDropDown(anchorView, 50, -30);

        } else {
            activePopup.showAsDropDown(anchorView, 50, -180);
        }

        activePopup.setOutsideTouchable(true);
        activePopup.setFocusable(true);

        LocationUtils.setViewBackgroundColor(application.getConfig().getUi().getColors().getHeader().getBg(), color_w_border);
        LocationUtils.setViewBackgroundColor(application.getConfig().getUi().getColors().getHeader().getTitle(), color_bg);
        LocationUtils.setTextViewColor(application.getConfig().getUi().getColors().getHeader().getBg(), text_msg);

        activePopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // A touch on the popup content dismisses the popup but leaves the backdrop dialog open.
        // Returning false leaves the event unconsumed.
        customView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                activePopup.dismiss();
                return false;
            }
        });

    }


    /**
     * Shows the UCrop error message from the result Intent when there is one. Otherwise it shows
     * the localized generic error string. Both appear as short toasts through ToastHelper.
     */
    public static void showErrorToast(@Nullable final Intent data, androidx.fragment.app.FragmentActivity hostActivity) {
        if (data != null && UCrop.getError(data) != null && UCrop.getError(data).getMessage() != null) {
            ToastHelper.getInstance(hostActivity).showWithDuration(UCrop.getError(data).getMessage() + "", Toast.LENGTH_SHORT);
        } else {
            ToastHelper.getInstance(hostActivity).showWithDuration(AppUtils.getLocalizedText(hostActivity, hostActivity.getResources().getString(R.string.error)), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Marks a label as required, so "Name" becomes "Name *". A null title gives "null *" through
     * string concatenation.
     */
    public static String appendAsterisk(String title) {
        title = title + " *";

        return title;
    }

    /**
     * Does nothing unless isFailedAreaFileSaved is true. It writes no file itself: it expects
     * fileName to already exist in the public Downloads directory and launches a viewer for it.
     * Only "pdf" and "xls" get a MIME type; any other extension starts an ACTION_VIEW intent with
     * no data set.
     */
    public static void saveAndOpenFile(boolean isFailedAreaFileSaved, String fileName, String fileExt, Context context) {

        if (isFailedAreaFileSaved) {
            try {
                File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                File file = new File(path, fileName);

                try {

                    // Creates the Downloads directory if it is missing. The boolean result is
                    // ignored.
                    path.mkdirs();

                    Uri fileUri = CommonUtils.getFileUri(context, file);
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    // Gives the receiving viewer read access to the FileProvider Uri, without
                    // which it could not open the content.
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    if (fileExt != null && fileExt.equals("pdf")) {
                        intent.setDataAndType(fileUri, "application/pdf");
                    } else if (fileExt != null && fileExt.equals("xls")) {
                        intent.setDataAndType(fileUri, "application/vnd.ms-excel");
                    }
                    context.startActivity(intent);

                } catch (ActivityNotFoundException e) {

                    // Raised when no installed app handles the intent. The message tells the user
                    // the file is in Downloads.
                    ToastHelper.getInstance(context).showWithDuration("File " + fileName + " saved at Downloads folders but no Application found to view", Toast.LENGTH_SHORT);
                }
            } catch (Exception e) {

                // Any other failure, such as getFileUri rejecting the path, shows a generic retry
                // message.
                ToastHelper.getInstance(context).showWithDuration("Error occured, please try again after some time", Toast.LENGTH_SHORT);
            }
        }

    }

}
