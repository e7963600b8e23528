package com.melromex.commons;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.melromex.callbacks.DateSetCallback;
import com.melromex.callbacks.StringSelectionCallback;
import com.melromex.dialog.ProgressDialogFragment;
import com.melromex.model.AppConfigResponse;
import com.melromex.model.ApiURL;
import com.melromex.model.GeoTarget;
import com.melromex.model.MapCoordinate;
import com.melromex.model.User;
import com.melromex.network.ApiClient;
import com.melromex.network.listener.StatusListener;
import com.melromex.network.listener.UploadView;
import com.melromex.response.GenericResponse;
import com.melromex.trackwick.R;
import com.melromex.views.ProgressHost;
import com.melromex.views.ToastHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import okhttp3.Response;

/**
 * Static helpers shared by every screen: the check of each server reply (errors shown, an
 * expired session ended), label translation, theme drawables and colours from the config's colour
 * strings, the progress dialog, permission and feature lookups, device info, bitmaps, files and
 * dates. Many helpers are called under several names; each other name is a one-line delegate.
 */
public final class AppUtils {

    private static final int RADIUS = 10;
    private static final int STROKE = 2;
    private static final Random RANDOM = new Random();

    private AppUtils() {
    }

    // ------------------------------------------------------------------------------------------
    // Response checks
    // ------------------------------------------------------------------------------------------

    /**
     * Whether a reply can be used. owner is the dialog or fragment the listener belongs to, host
     * the activity (a ProgressHost) or null; either gives the context for messages.
     * - an expired session ends it (when endSession): the host logs out, else the listener is told;
     * - a network failure shows the host's no-connection message (when showNetworkError);
     * - a missing reply or a server error shows a "try again" text, and a reply with s=false shows
     *   its ed text (when showError).
     */
    public static boolean checkResponse(Object owner, UploadView listener, RequestInfo info, GenericResponse response,
                                        Object host, boolean showError, boolean showNetworkError, boolean endSession, int flag) {
        Context context = contextOf(host, owner, listener);
        RequestInfo.ErrorCode code = info != null ? info.getErrorCode() : RequestInfo.ErrorCode.NONE;
        if (code == RequestInfo.ErrorCode.SESSION_EXPIRED) {
            if (endSession) {
                endSession(listener, host, context, flag);
            }
            return false;
        }
        if (code == RequestInfo.ErrorCode.NETWORK_FAIL) {
            if (showNetworkError) {
                ProgressHost progressHost = progressHostOf(host, context);
                if (progressHost != null) {
                    progressHost.showNoConnection();
                } else {
                    toast(context, localize(context, context != null ? context.getString(R.string.please_reconnect) : null));
                }
            }
            return false;
        }
        if (code == RequestInfo.ErrorCode.SERVER_ERROR || response == null) {
            if (showError && context != null) {
                String message = info != null && isNotEmpty(info.getErrorMessage()) ? info.getErrorMessage()
                        : context.getString(R.string.try_again);
                toast(context, localize(context, message));
            }
            return false;
        }
        if (!response.isS()) {
            if (showError && isNotEmpty(response.getEd())) {
                toast(context, response.getEd());
            }
            return false;
        }
        return true;
    }

    public static boolean checkResponse(Object owner, UploadView listener, RequestInfo info, GenericResponse response, Object host, boolean showError, int flag) {
        return checkResponse(owner, listener, info, response, host, showError, showError, true, flag);
    }

    public static boolean checkResponse(Object owner, UploadView listener, RequestInfo info, GenericResponse response, Object host, int flag) {
        return checkResponse(owner, listener, info, response, host, true, flag);
    }

    public static boolean checkResponse(UploadView listener, RequestInfo info, GenericResponse response, Object host, boolean showError, int flag) {
        return checkResponse(listener, listener, info, response, host, showError, flag);
    }

    public static boolean checkResponse(UploadView listener, RequestInfo info, GenericResponse response, Object host, int flag) {
        return checkResponse(listener, listener, info, response, host, true, flag);
    }

    // Other names of checkResponse, shape by shape.
    public static boolean checkNextPageResponse(UploadView l, RequestInfo i, GenericResponse r, Object h, int f) { return checkResponse(l, i, r, h, f); }
    public static boolean handlePageResponse(UploadView l, RequestInfo i, GenericResponse r, Object h, int f) { return checkResponse(l, i, r, h, f); }
    public static boolean handleResponse(UploadView l, RequestInfo i, GenericResponse r, Object h, int f) { return checkResponse(l, i, r, h, f); }
    public static boolean isPageResponseValid(UploadView l, RequestInfo i, GenericResponse r, Object h, int f) { return checkResponse(l, i, r, h, f); }
    public static boolean isResponseOk(UploadView l, RequestInfo i, GenericResponse r, Object h, int f) { return checkResponse(l, i, r, h, f); }
    public static boolean isSuccessResponse(UploadView l, RequestInfo i, GenericResponse r, Object h, int f) { return checkResponse(l, i, r, h, f); }
    public static boolean isSuccessful(UploadView l, RequestInfo i, GenericResponse r, Object h, int f) { return checkResponse(l, i, r, h, f); }
    public static boolean isValidPageResponse(UploadView l, RequestInfo i, GenericResponse r, Object h, int f) { return checkResponse(l, i, r, h, f); }
    public static boolean isValidPagedResponse(UploadView l, RequestInfo i, GenericResponse r, Object h, int f) { return checkResponse(l, i, r, h, f); }
    public static boolean isValidResponse(UploadView l, RequestInfo i, GenericResponse r, Object h, int f) { return checkResponse(l, i, r, h, f); }
    public static boolean validatePageResponse(UploadView l, RequestInfo i, GenericResponse r, Object h, int f) { return checkResponse(l, i, r, h, f); }

    public static boolean checkPageResponse(UploadView l, RequestInfo i, GenericResponse r, Object h, boolean s, int f) { return checkResponse(l, i, r, h, s, f); }
    public static boolean handleResponse(UploadView l, RequestInfo i, GenericResponse r, Object h, boolean s, int f) { return checkResponse(l, i, r, h, s, f); }
    public static boolean isResponseSuccessful(UploadView l, RequestInfo i, GenericResponse r, Object h, boolean s, int f) { return checkResponse(l, i, r, h, s, f); }
    public static boolean isResponseValid(UploadView l, RequestInfo i, GenericResponse r, Object h, boolean s, int f) { return checkResponse(l, i, r, h, s, f); }
    public static boolean isValidPageResponse(UploadView l, RequestInfo i, GenericResponse r, Object h, boolean s, int f) { return checkResponse(l, i, r, h, s, f); }
    public static boolean isValidResponse(UploadView l, RequestInfo i, GenericResponse r, Object h, boolean s, int f) { return checkResponse(l, i, r, h, s, f); }
    public static boolean isValidResponseWithAlert(UploadView l, RequestInfo i, GenericResponse r, Object h, boolean s, int f) { return checkResponse(l, i, r, h, s, f); }
    public static boolean validateResponse(UploadView l, RequestInfo i, GenericResponse r, Object h, boolean s, int f) { return checkResponse(l, i, r, h, s, f); }

    public static boolean checkResponseFor(Object o, UploadView l, RequestInfo i, GenericResponse r, Object h, int f) { return checkResponse(o, l, i, r, h, f); }
    public static boolean checkResponseWithCallback(Object o, UploadView l, RequestInfo i, GenericResponse r, Object h, int f) { return checkResponse(o, l, i, r, h, f); }
    public static boolean handleResponse(Object o, UploadView l, RequestInfo i, GenericResponse r, Object h, int f) { return checkResponse(o, l, i, r, h, f); }
    public static boolean isFragmentResponseSuccessful(Object o, UploadView l, RequestInfo i, GenericResponse r, Object h, int f) { return checkResponse(o, l, i, r, h, f); }
    public static boolean isResponseOk(Object o, UploadView l, RequestInfo i, GenericResponse r, Object h, int f) { return checkResponse(o, l, i, r, h, f); }
    public static boolean isResponseValid(Object o, UploadView l, RequestInfo i, GenericResponse r, Object h, int f) { return checkResponse(o, l, i, r, h, f); }
    public static boolean isValidResponse(Object o, UploadView l, RequestInfo i, GenericResponse r, Object h, int f) { return checkResponse(o, l, i, r, h, f); }
    public static boolean validateResponse(Object o, UploadView l, RequestInfo i, GenericResponse r, Object h, int f) { return checkResponse(o, l, i, r, h, f); }

    public static boolean checkFirstPageResponse(Object o, UploadView l, RequestInfo i, GenericResponse r, Object h, boolean s, int f) { return checkResponse(o, l, i, r, h, s, f); }
    public static boolean handlePunchResponse(Object o, UploadView l, RequestInfo i, GenericResponse r, Object h, boolean s, int f) { return checkResponse(o, l, i, r, h, s, f); }
    public static boolean handleResponse(Object o, UploadView l, RequestInfo i, GenericResponse r, Object h, boolean s, int f) { return checkResponse(o, l, i, r, h, s, f); }
    public static boolean isResponseValid(Object o, UploadView l, RequestInfo i, GenericResponse r, Object h, boolean s, int f) { return checkResponse(o, l, i, r, h, s, f); }
    public static boolean isSuccessResponse(Object o, UploadView l, RequestInfo i, GenericResponse r, Object h, boolean s, int f) { return checkResponse(o, l, i, r, h, s, f); }
    public static boolean isValidListResponse(Object o, UploadView l, RequestInfo i, GenericResponse r, Object h, boolean s, int f) { return checkResponse(o, l, i, r, h, s, f); }
    public static boolean isValidResponse(Object o, UploadView l, RequestInfo i, GenericResponse r, Object h, boolean s, int f) { return checkResponse(o, l, i, r, h, s, f); }
    public static boolean validateResponse(Object o, UploadView l, RequestInfo i, GenericResponse r, Object h, boolean s, int f) { return checkResponse(o, l, i, r, h, s, f); }

    public static boolean handleResponse(Object o, UploadView l, RequestInfo i, GenericResponse r, Object h, boolean s, boolean n, boolean e, int f) { return checkResponse(o, l, i, r, h, s, n, e, f); }
    public static boolean isResponseValid(Object o, UploadView l, RequestInfo i, GenericResponse r, Object h, boolean s, boolean n, boolean e, int f) { return checkResponse(o, l, i, r, h, s, n, e, f); }
    public static boolean validateResponse(UploadView l, RequestInfo i, GenericResponse r, Object h, boolean s, boolean n, boolean e, int f) { return checkResponse(l, l, i, r, h, s, n, e, f); }

    /** The host activity ends the session; without one the listener is told, else the app restarts at its launcher. */
    private static void endSession(UploadView listener, Object host, Context context, int flag) {
        ProgressHost progressHost = progressHostOf(host, context);
        if (progressHost != null) {
            progressHost.logout();
        } else if (listener != null && listener.isReady()) {
            listener.onSessionExpired(flag);
        } else if (context != null) {
            restartApp(context);
        }
    }

    /** Opens the launcher as a new task, dropping every screen. */
    public static void restartApp(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }
    }

    private static Context contextOf(Object host, Object owner, UploadView listener) {
        for (Object o : new Object[]{host, owner, listener}) {
            if (o instanceof Context) {
                return (Context) o;
            }
            if (o instanceof Dialog) {
                return ((Dialog) o).getContext();
            }
            if (o instanceof Fragment && ((Fragment) o).getActivity() != null) {
                return ((Fragment) o).getActivity();
            }
            if (o instanceof ProgressHost && ((ProgressHost) o).getContext() != null) {
                return ((ProgressHost) o).getContext();
            }
        }
        return listener != null ? listener.getContext() : null;
    }

    private static ProgressHost progressHostOf(Object host, Context context) {
        if (host instanceof ProgressHost) {
            return (ProgressHost) host;
        }
        Context c = context;
        while (c instanceof ContextWrapper) {
            if (c instanceof ProgressHost) {
                return (ProgressHost) c;
            }
            c = ((ContextWrapper) c).getBaseContext();
        }
        return null;
    }

    private static void toast(Context context, String message) {
        if (context != null && message != null) {
            ToastHelper.getInstance(context).showWithDuration(message, Toast.LENGTH_LONG);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Labels
    // ------------------------------------------------------------------------------------------

    /**
     * The label in the current locale: the user's own translations first, then the app's locale
     * data, else the text itself.
     */
    public static String localize(Context context, String text) {
        if (text == null || context == null || !(context.getApplicationContext() instanceof TrackApplication)) {
            return text;
        }
        TrackApplication app = (TrackApplication) context.getApplicationContext();
        User user = app.getEmployee();
        if (user != null && user.getLocaleData() != null && user.getLocaleData().get(text) != null) {
            return user.getLocaleData().get(text);
        }
        String value = app.getLocaleData() != null ? app.getLocaleData().get(text) : null;
        return value != null ? value : text;
    }

    public static String formatError(Context c, String t) { return localize(c, t); }
    public static String formatMessage(Context c, String t) { return localize(c, t); }
    public static String formatText(Context c, String t) { return localize(c, t); }
    public static String getDisplayText(Context c, String t) { return localize(c, t); }
    public static String getLabel(Context c, String t) { return localize(c, t); }
    public static String getLocalizedString(Context c, String t) { return localize(c, t); }
    public static String getLocalizedText(Context c, String t) { return localize(c, t); }
    public static String getText(Context c, String t) { return localize(c, t); }
    public static String getTranslatedString(Context c, String t) { return localize(c, t); }
    public static String resolveLabel(Context c, String t) { return localize(c, t); }
    public static String resolveTitle(Context c, String t) { return localize(c, t); }
    public static String translate(Context c, String t) { return localize(c, t); }

    /** " (Today)", " (Last 7 days)", ... for a quick date filter key; "" for a custom or unknown range. */
    public static String getDateFilterSuffix(Context context, String key) {
        int label;
        switch (key == null ? "" : key) {
            case "ALL": label = R.string.all_date; break;
            case "TODAY": label = R.string.today; break;
            case "YESTERDAY": label = R.string.yesterday; break;
            case "TOMORROW": label = R.string.tomorrow; break;
            case "LAST_7_DAYS": label = R.string.last_7_days; break;
            case "NEXT_7_DAYS": label = R.string.next_7_days; break;
            case "LAST_14_DAYS": label = R.string.last_14_days; break;
            case "PREVIOUS_MONTH": label = R.string.previous_month; break;
            case "THIS_MONTH": label = R.string.this_month; break;
            default: return "";
        }
        return " (" + localize(context, context.getString(label)) + ")";
    }

    public static String getFilterLabel(Context c, String key) { return getDateFilterSuffix(c, key); }
    public static String getPeriodLabel(Context c, String key) { return getDateFilterSuffix(c, key); }

    public static String firstLetter(String text) {
        return isNotEmpty(text) ? text.trim().substring(0, 1).toUpperCase(Locale.ROOT) : "";
    }

    /** "John Smith" gives "JS", "john" gives "J". */
    public static String getInitials(String name) {
        if (!isNotEmpty(name)) {
            return "";
        }
        String[] parts = name.trim().split("\\s+");
        String initials = parts[0].substring(0, 1);
        if (parts.length > 1) {
            initials += parts[parts.length - 1].substring(0, 1);
        }
        return initials.toUpperCase(Locale.ROOT);
    }

    // ------------------------------------------------------------------------------------------
    // Drawables (colour strings come from the config; a bad one falls back to grey)
    // ------------------------------------------------------------------------------------------

    /** A rounded rectangle: fill colour, corner radius and a border of the given width and colour. */
    public static GradientDrawable roundedBackground(int strokeColor, int radius, int strokeWidth, int fillColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(radius);
        drawable.setColor(fillColor);
        drawable.setStroke(strokeWidth, strokeColor);
        return drawable;
    }

    public static GradientDrawable createBackground(int s, int r, int w, int f) { return roundedBackground(s, r, w, f); }
    public static GradientDrawable createBorderDrawable(int s, int r, int w, int f) { return roundedBackground(s, r, w, f); }
    public static GradientDrawable createBorderedBackground(int s, int r, int w, int f) { return roundedBackground(s, r, w, f); }
    public static GradientDrawable createButtonBackground(int s, int r, int w, int f) { return roundedBackground(s, r, w, f); }
    public static GradientDrawable createRoundedBackground(int s, int r, int w, int f) { return roundedBackground(s, r, w, f); }
    public static GradientDrawable createRoundedBorder(int s, int r, int w, int f) { return roundedBackground(s, r, w, f); }
    public static GradientDrawable createRoundedDrawable(int s, int r, int w, int f) { return roundedBackground(s, r, w, f); }
    public static GradientDrawable getBorderDrawable(int s, int r, int w, int f) { return roundedBackground(s, r, w, f); }
    public static GradientDrawable getRoundedBackground(int s, int r, int w, int f) { return roundedBackground(s, r, w, f); }
    public static GradientDrawable getRoundedDrawable(int s, int r, int w, int f) { return roundedBackground(s, r, w, f); }

    /** A rounded border in the colour, clear inside (input fields, outlined buttons, chips on a coloured bar). */
    public static Drawable createBorderDrawable(String colour) {
        return roundedBackground(parseColor(colour), RADIUS, STROKE, Color.TRANSPARENT);
    }

    public static Drawable borderDrawable(String c) { return createBorderDrawable(c); }
    public static Drawable createBackground(String c) { return createBorderDrawable(c); }
    public static Drawable createBackgroundDrawable(String c) { return createBorderDrawable(c); }
    public static Drawable createColorBackground(String c) { return createBorderDrawable(c); }
    public static Drawable createDrawable(String c) { return createBorderDrawable(c); }
    public static Drawable createInputBackground(String c) { return createBorderDrawable(c); }
    public static Drawable createInputSelector(String c) { return createBorderDrawable(c); }
    public static Drawable createRoundedBackground(String c) { return createBorderDrawable(c); }
    public static Drawable createRoundedDrawable(String c) { return createBorderDrawable(c); }
    public static Drawable createStateDrawable(String c) { return createBorderDrawable(c); }
    public static Drawable getBackgroundDrawable(String c) { return createBorderDrawable(c); }
    public static Drawable getBorderDrawable(String c) { return createBorderDrawable(c); }
    public static Drawable getRoundedBackground(String c) { return createBorderDrawable(c); }
    public static Drawable getRoundedDrawable(String c) { return createBorderDrawable(c); }
    public static Drawable makeBackground(String c) { return createBorderDrawable(c); }

    /** A rounded box filled with the colour (buttons, bubbles). */
    public static Drawable createButtonBackground(String colour) {
        int c = parseColor(colour);
        return roundedBackground(c, RADIUS, 0, c);
    }

    public static Drawable createButtonDrawable(String c) { return createButtonBackground(c); }
    public static Drawable createColoredBackground(String c) { return createButtonBackground(c); }
    public static Drawable createFilledBackground(String c) { return createButtonBackground(c); }
    public static Drawable createSolidBackground(String c) { return createButtonBackground(c); }
    public static Drawable getButtonDrawable(String c) { return createButtonBackground(c); }
    /** The colour as an outline on white (the quick-range picker writes black text on it). */
    public static Drawable getColorDrawable(String c) { return createBorderBackground(c, null); }
    public static Drawable getColoredBackground(String c) { return createButtonBackground(c); }
    public static Drawable getColoredDrawable(String c) { return createButtonBackground(c); }

    /** A rounded border of the given width in borderColour around fillColour (white when null). */
    public static Drawable createRoundedBackground(String borderColour, String fillColour, int strokeWidth) {
        return roundedBackground(parseColor(borderColour), RADIUS, strokeWidth, fillColour != null ? parseColor(fillColour) : Color.WHITE);
    }

    public static Drawable createBorderBackground(String borderColour, String fillColour) {
        return createRoundedBackground(borderColour, fillColour, STROKE);
    }

    /** A transparent rounded box with a border in the colour. */
    public static Drawable createOutlineBackground(int colour) {
        return roundedBackground(colour, RADIUS, STROKE, Color.TRANSPARENT);
    }

    public static Drawable createOutlineBackground(String colour) {
        return createOutlineBackground(parseColor(colour));
    }

    // ------------------------------------------------------------------------------------------
    // Colours
    // ------------------------------------------------------------------------------------------

    public static int parseColor(String colour) {
        try {
            return colour != null ? Color.parseColor(colour.trim()) : Color.GRAY;
        } catch (IllegalArgumentException e) {
            return Color.GRAY;
        }
    }

    /** The colour with the given alpha (0-255), e.g. for unselected tab text. */
    public static int getColorWithAlpha(String colour, int alpha, Context context) {
        int c = parseColor(colour);
        return Color.argb(alpha, Color.red(c), Color.green(c), Color.blue(c));
    }

    public static int adjustAlpha(String c, int a, Context x) { return getColorWithAlpha(c, a, x); }
    public static int colorWithAlpha(String c, int a, Context x) { return getColorWithAlpha(c, a, x); }
    public static int withAlpha(String c, int a, Context x) { return getColorWithAlpha(c, a, x); }

    /** Dark by perceived brightness, so light text reads on it. */
    public static boolean isDarkColor(int colour) {
        double brightness = (0.299 * Color.red(colour) + 0.587 * Color.green(colour) + 0.114 * Color.blue(colour)) / 255;
        return brightness < 0.5;
    }

    public static boolean isColorDark(int c) { return isDarkColor(c); }

    public static int getRandomColor() {
        return Color.rgb(RANDOM.nextInt(200), RANDOM.nextInt(200), RANDOM.nextInt(200));
    }

    public static int randomColor() { return getRandomColor(); }

    public static void setBackgroundColor(String colour, View view) {
        if (view != null && colour != null) {
            view.setBackgroundColor(parseColor(colour));
        } else if (view != null && view.getBackground() == null) {
            // No style: a clear background, which callers may still fade or tint.
            view.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    public static void applyBackground(String c, View v) { setBackgroundColor(c, v); }
    public static void applyBackgroundColor(String c, View v) { setBackgroundColor(c, v); }
    public static void applyColor(String c, View v) { setBackgroundColor(c, v); }
    public static void applyHeaderBackground(String c, View v) { setBackgroundColor(c, v); }
    public static void applyStyle(String c, View v) { setBackgroundColor(c, v); }
    public static void setBackgroundColorFromHex(String c, View v) { setBackgroundColor(c, v); }
    public static void setBackgroundColorHex(String c, View v) { setBackgroundColor(c, v); }
    public static void setBackgroundFromColor(String c, View v) { setBackgroundColor(c, v); }
    public static void setHeaderBackground(String c, View v) { setBackgroundColor(c, v); }
    public static void tintBackground(String c, View v) { setBackgroundColor(c, v); }

    public static void setTextColor(String colour, TextView view) {
        if (view != null && colour != null) {
            view.setTextColor(parseColor(colour));
        }
    }

    public static void applyHeaderTextColor(String c, TextView v) { setTextColor(c, v); }
    public static void applyStyle(String c, TextView v) { setTextColor(c, v); }
    public static void applyTextColor(String c, TextView v) { setTextColor(c, v); }
    public static void applyTitleColor(String c, TextView v) { setTextColor(c, v); }
    public static void setTextColorFromString(String c, TextView v) { setTextColor(c, v); }
    public static void setTextColorHex(String c, TextView v) { setTextColor(c, v); }

    /** Colours the status bar with the config's status-bar colour. */
    public static void applyStatusBar(Activity activity) {
        applyStatusBar(activity.getWindow(), activity);
    }

    public static void applyTheme(Activity a) { applyStatusBar(a); }
    public static void prepareScreen(Activity a) { applyStatusBar(a); }

    private static void applyStatusBar(Window window, Context context) {
        AppConfigResponse config = context.getApplicationContext() instanceof TrackApplication
                ? ((TrackApplication) context.getApplicationContext()).getConfig() : null;
        if (window == null || config == null || config.getUi() == null || config.getUi().getColors() == null
                || config.getUi().getColors().getCommon() == null || config.getUi().getColors().getCommon().getStatusBar() == null) {
            return;
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(parseColor(config.getUi().getColors().getCommon().getStatusBar()));
    }

    // ------------------------------------------------------------------------------------------
    // Dialogs, progress, views
    // ------------------------------------------------------------------------------------------

    /** A full-screen dialog: no frame, the keyboard resizes it, the status bar in the theme colour. */
    public static void setupDialog(Dialog dialog) {
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            applyStatusBar(window, dialog.getContext());
        }
    }

    public static void applyDialogStyle(Dialog d) { setupDialog(d); }
    public static void applyTheme(Dialog d) { setupDialog(d); }
    public static void configureDialog(Dialog d) { setupDialog(d); }
    public static void setupFullScreen(Dialog d) { setupDialog(d); }

    /**
     * Shows the one progress dialog with the (translated) message; a dialog already shown is
     * replaced. TrackApplication.progressTracker keeps it until it is dismissed.
     */
    public static void showProgress(String message, boolean cancelable, FragmentActivity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        hideProgress(activity);
        ProgressDialogFragment dialog = ProgressDialogFragment.newInstance(localize(activity, message), cancelable);
        ((TrackApplication) activity.getApplicationContext()).progressTracker.dialog = dialog;
        dialog.show(activity.getSupportFragmentManager(), "progress");
    }

    public static void showDialog(String m, boolean c, FragmentActivity a) { showProgress(m, c, a); }
    public static void showLoader(String m, boolean c, FragmentActivity a) { showProgress(m, c, a); }
    public static void showLoading(String m, boolean c, FragmentActivity a) { showProgress(m, c, a); }
    public static void showProgressDialog(String m, boolean c, FragmentActivity a) { showProgress(m, c, a); }

    public static void hideProgress(FragmentActivity activity) {
        if (activity == null) {
            return;
        }
        TrackApplication.ProgressTracker tracker = ((TrackApplication) activity.getApplicationContext()).progressTracker;
        if (tracker.dialog != null) {
            tracker.dialog.dismissAllowingStateLoss();
            tracker.dialog = null;
        }
    }

    public static void dismissDialog(FragmentActivity a) { hideProgress(a); }
    public static void dismissLoading(FragmentActivity a) { hideProgress(a); }
    public static void dismissProgress(FragmentActivity a) { hideProgress(a); }
    public static void dismissProgressDialog(FragmentActivity a) { hideProgress(a); }
    public static void hideLoader(FragmentActivity a) { hideProgress(a); }
    public static void hideLoading(FragmentActivity a) { hideProgress(a); }
    public static void hideProgressDialog(FragmentActivity a) { hideProgress(a); }

    public static void showAlert(String message, Context context) {
        toast(context, message);
    }

    public static void showMessage(String m, Context c) { showAlert(m, c); }

    /** The message in a popup by the view, in the header colours. */
    public static void showTooltip(View anchor, String message, Context context, TrackApplication app) {
        CommonUtils.showPopup(anchor, message, context, app, 0);
    }

    public static void showDurationMessage(View v, String m, Context c, TrackApplication a) { showTooltip(v, m, c, a); }
    public static void showHint(View v, String m, Context c, TrackApplication a) { showTooltip(v, m, c, a); }
    public static void showInfoPopup(View v, String m, Context c, TrackApplication a) { showTooltip(v, m, c, a); }
    public static void showMessagePopup(View v, String m, Context c, TrackApplication a) { showTooltip(v, m, c, a); }
    public static void showPopup(View v, String m, Context c, TrackApplication a) { showTooltip(v, m, c, a); }

    public static void hideKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        if (focus != null) {
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    public static void setSoftInputMode(Activity activity) {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    public static void setFullScreen(Activity activity) {
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public static void excludeFromRecents(Activity activity) {
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            for (ActivityManager.AppTask task : am.getAppTasks()) {
                task.setExcludeFromRecents(true);
            }
        }
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
            toast(context, localize(context, context.getString(R.string.copied)));
        }
    }

    public static void expand(View view) {
        view.setVisibility(View.VISIBLE);
    }

    public static void collapse(View view) {
        view.setVisibility(View.GONE);
    }

    /** Arrow up when expanded, down when collapsed. */
    public static void rotateArrow(View arrow, boolean expanded) {
        arrow.setRotation(expanded ? 180f : 0f);
    }

    public static int generateViewId() {
        return View.generateViewId();
    }

    public static int newViewId() { return generateViewId(); }

    public static int toPixels(float dp, float density) {
        return Math.round(dp * density);
    }

    public static int dpToPx(float dp, float density) { return toPixels(dp, density); }

    /** Picks a date (and then a time unless dateOnly), bounded by the other end of the range when useBound; the callback gets it under key. */
    public static void setDateRange(Calendar current, Calendar bound, Context context, DateSetCallback callback,
                                    boolean dateOnly, boolean useBound, String key) {
        Calendar shown = Calendar.getInstance();
        if (current != null) {
            shown.setTimeInMillis(current.getTimeInMillis());
        }
        DatePickerDialog picker = new DatePickerDialog(context, (view, year, month, day) -> {
            if (dateOnly) {
                Calendar date = Calendar.getInstance();
                date.set(year, month, day, 0, 0, 0);
                callback.onDateSet(date, key);
                return;
            }
            new TimePickerDialog(context, (tp, hour, minute) -> {
                Calendar date = Calendar.getInstance();
                date.set(year, month, day, hour, minute, 0);
                callback.onDateSet(date, key);
            }, shown.get(Calendar.HOUR_OF_DAY), shown.get(Calendar.MINUTE), true).show();
        }, shown.get(Calendar.YEAR), shown.get(Calendar.MONTH), shown.get(Calendar.DAY_OF_MONTH));
        if (useBound && bound != null) {
            if ("END".equals(key)) {
                picker.getDatePicker().setMinDate(bound.getTimeInMillis());
            } else {
                picker.getDatePicker().setMaxDate(bound.getTimeInMillis());
            }
        }
        picker.show();
    }

    public static void showDatePicker(Calendar current, Context context, DateSetCallback callback, boolean dateOnly, String title, String key) {
        setDateRange(current, null, context, callback, dateOnly, false, key);
    }

    // ------------------------------------------------------------------------------------------
    // Permissions, features, location
    // ------------------------------------------------------------------------------------------

    /**
     * View.VISIBLE (0) when the user holds the permission, else View.GONE. The permission map
     * (built at start) gives the name's index in the user's permission string, one '1' or '0' per
     * index.
     */
    public static Integer getPermission(Context context, String name) {
        TrackApplication app = (TrackApplication) context.getApplicationContext();
        Integer index = app.getPermissionMap().get(name);
        String granted = app.getEmployee() != null ? app.getEmployee().getPermissions() : null;
        if (index != null && granted != null && index < granted.length() && granted.charAt(index) == '1') {
            return View.VISIBLE;
        }
        return View.GONE;
    }

    public static int checkAccess(Context c, String n) { return getPermission(c, n); }
    public static Integer checkPermission(Context c, String n) { return getPermission(c, n); }
    public static int getFeatureVisibility(Context c, String n) { return getPermission(c, n); }
    public static int getFlag(Context c, String n) { return getPermission(c, n); }
    public static int getPermissionValue(Context c, String n) { return getPermission(c, n); }
    public static int getPermissionVisibility(Context c, String n) { return getPermission(c, n); }
    public static int getSettingFlag(Context c, String n) { return getPermission(c, n); }
    public static int getVisibility(Context c, String n) { return getPermission(c, n); }
    public static int getVisibilityFor(Context c, String n) { return getPermission(c, n); }
    public static int getVisibilityForFeature(Context c, String n) { return getPermission(c, n); }
    public static int resolveVisibility(Context c, String n) { return getPermission(c, n); }
    public static int visibilityFor(Context c, String n) { return getPermission(c, n); }

    public static boolean hasLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /** -1 without the location permission, else Settings.Secure.LOCATION_MODE: 0 off, 1 sensors only, 2 battery saving, 3 high accuracy. */
    public static int getLocationMode(Context context) {
        if (!hasLocationPermission(context)) {
            return -1;
        }
        return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
    }

    public static int getBackgroundLocationMode(Context c) { return getLocationMode(c); }
    public static int getLocationState(Context c) { return getLocationMode(c); }
    public static int getLocationStatus(Context c) { return getLocationMode(c); }

    public static boolean isGpsEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /** Tracking can run: the location permission is granted. */
    public static boolean isAvailable(Context context) {
        return hasLocationPermission(context);
    }

    /** The signed-in user is tracked. */
    public static boolean isTrackingEnabled(Context context) {
        User user = getUser(context);
        return user != null && user.isTrack();
    }

    /** The device sets its clock from the network. */
    public static boolean isDateTimeCorrect(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 1) == 1;
    }

    /** Inside the circle (centre and radius in metres) or the polygon of the geofence. */
    public static boolean isWithinGeo(double lat, double lng, GeoTarget geo) {
        if (geo == null) {
            return false;
        }
        if (geo.getCircle() != null && geo.getCircle().getCenter() != null) {
            float[] distance = new float[1];
            Location.distanceBetween(lat, lng, geo.getCircle().getCenter().getLat(), geo.getCircle().getCenter().getLng(), distance);
            return distance[0] <= geo.getCircle().getRadius();
        }
        if (geo.getPolygon() != null && geo.getPolygon().getCoordinate() != null) {
            List<MapCoordinate> points = geo.getPolygon().getCoordinate();
            boolean inside = false;
            for (int i = 0, j = points.size() - 1; i < points.size(); j = i++) {
                MapCoordinate a = points.get(i);
                MapCoordinate b = points.get(j);
                if ((a.getLng() > lng) != (b.getLng() > lng)
                        && lat < (b.getLat() - a.getLat()) * (lng - a.getLng()) / (b.getLng() - a.getLng()) + a.getLat()) {
                    inside = !inside;
                }
            }
            return inside;
        }
        return false;
    }

    // ------------------------------------------------------------------------------------------
    // Device and network
    // ------------------------------------------------------------------------------------------

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public static boolean isOnline(Context c) { return isNetworkAvailable(c); }

    /** Battery level in percent. */
    public static double getBatteryLevel(Context context) {
        Intent battery = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return 0;
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        return level >= 0 && scale > 0 ? level * 100.0 / scale : 0;
    }


    /** Manufacturer and model, e.g. "Google Pixel 7". */
    public static String getDeviceName() {
        String model = Build.MODEL != null ? Build.MODEL : "";
        String maker = Build.MANUFACTURER != null ? Build.MANUFACTURER : "";
        return model.toLowerCase(Locale.ROOT).startsWith(maker.toLowerCase(Locale.ROOT)) ? model : maker + " " + model;
    }

    public static String getDeviceModel() { return getDeviceName(); }

    public static User getUser(Context context) {
        return context.getApplicationContext() instanceof TrackApplication
                ? ((TrackApplication) context.getApplicationContext()).getEmployee() : null;
    }

    /** SHA-256 of the text as lower-case hex (request signing). */
    public static String hash(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            return ByteEncoder.encode(md.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Bitmaps, files, background work
    // ------------------------------------------------------------------------------------------

    public static String encodeBitmap(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    public static Bitmap decodeBase64(String base64) {
        if (!isNotEmpty(base64)) {
            return null;
        }
        String data = base64.contains(",") ? base64.substring(base64.indexOf(',') + 1) : base64;
        byte[] bytes = Base64.decode(data, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public static Bitmap base64ToBitmap(String s) { return decodeBase64(s); }
    public static Bitmap decodeBitmap(String s) { return decodeBase64(s); }

    /** Hands the picture, as Base64 JPEG text, to the callback. */
    public static void convertBitmap(Bitmap bitmap, StringSelectionCallback callback) {
        if (bitmap != null) {
            callback.onStringChosen(encodeBitmap(bitmap));
        }
    }

    /**
     * Uploads the picture, as a JPEG, to the server's files (the config's emp/upload) off the main
     * thread and hands the stored file's URL to the callback on the main thread; nothing is handed
     * on when the upload fails.
     */
    public static void uploadBitmap(Bitmap bitmap, StringSelectionCallback callback) {
        TrackApplication app = TrackApplication.getInstance();
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            File file = null;
            try {
                file = File.createTempFile("picture", ".jpg", app.getCacheDir());
                try (OutputStream out = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                }
                ApiURL api = app.getAppConfig().getUrls().get("emp/upload");
                String body = ApiClient.getInstance(app).uploadFile(api.getUrl() + "?type=chat&fileType=IMAGE", file, app.getEmployee(), app, api, false);
                file.delete();
                GenericResponse answer = new com.google.gson.Gson().fromJson(body, GenericResponse.class);
                if (answer != null && answer.isS() && answer.getD() != null) {
                    main.post(() -> callback.onStringChosen(answer.getD()));
                }
            } catch (IOException | RuntimeException e) {
                // The picture is not sent.
            } finally {
                if (file != null) {
                    file.delete();
                }
            }
        }).start();
    }

    /** The picture cut to a circle. */
    public static Bitmap getCircularBitmap(Bitmap bitmap) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        Rect src = new Rect((bitmap.getWidth() - size) / 2, (bitmap.getHeight() - size) / 2,
                (bitmap.getWidth() + size) / 2, (bitmap.getHeight() + size) / 2);
        canvas.drawBitmap(bitmap, src, new RectF(0, 0, size, size), paint);
        return output;
    }

    public static Bitmap getRoundedBitmap(Bitmap b) { return getCircularBitmap(b); }
    public static Bitmap prepareBitmap(Bitmap b) { return getCircularBitmap(b); }

    /** A picture from the app's assets. */
    public static Bitmap loadBitmap(String assetName, Context context) {
        try (InputStream in = context.getAssets().open(assetName)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }

    public static Calendar parseCalendar(String value, String pattern) {
        return parse(value, new SimpleDateFormat(pattern, Locale.ENGLISH));
    }

    /** A server time (ISO, UTC); null, or a value it can't read, gives null. */
    public static Calendar parseDate(String value) {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
        iso.setTimeZone(TimeZone.getTimeZone("GMT"));
        return parse(value, iso);
    }

    public static Calendar parseDateTime(String v) { return parseDate(v); }
    public static Calendar toCalendar(String v) { return parseDate(v); }

    private static Calendar parse(String value, SimpleDateFormat format) {
        if (value == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(format.parse(value));
        } catch (ParseException e) {
            return null;
        }
        return calendar;
    }

    /** A file path for a picked document: the media path when the provider has one, else a copy in the cache. */
    public static String getRealPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String name = "picked";
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int data = cursor.getColumnIndex("_data");
                if (data >= 0 && cursor.getString(data) != null) {
                    return cursor.getString(data);
                }
                int display = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (display >= 0 && cursor.getString(display) != null) {
                    name = new File(cursor.getString(display)).getName();
                }
            }
        }
        File copy = new File(context.getCacheDir(), name);
        try (InputStream in = context.getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(copy)) {
            if (in == null) {
                return null;
            }
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return copy.getAbsolutePath();
        } catch (IOException e) {
            return null;
        }
    }

    public static String getFilePathFromUri(Context c, Uri u) { return getRealPath(c, u); }

    /** Opens the system picker for a file of the type; the result comes back with the request code. */
    private static void pick(Activity activity, String mimeType, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(mimeType);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        activity.startActivityForResult(Intent.createChooser(intent, null), requestCode);
    }

    public static void pickAudio(Activity activity) { pick(activity, "audio/*", 701); }
    public static void pickPdf(Activity activity) { pick(activity, "application/pdf", 501); }
    public static void pickDoc(Activity activity) { pick(activity, "*/*", 601); }

    public static void runTask(AsyncTask<String, ?, ?> task, String[] params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    /**
     * Fetches the file at url with the user's signed headers into the public Downloads folder;
     * the listener gets (true, file name) or (false, error text) on the main thread.
     */
    public static void downloadFile(Object owner, User user, Context context, StatusListener listener, ApiURL apiURL, String url) {
        Context appContext = context.getApplicationContext();
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            boolean ok = false;
            String result;
            try (Response response = ApiClient.getInstance(appContext).getForResponse(url, user, appContext, apiURL, false)) {
                if (response.isSuccessful() && response.body() != null) {
                    String name = Uri.parse(url).getLastPathSegment();
                    String disposition = response.header("Content-Disposition");
                    if (disposition != null && disposition.contains("filename=")) {
                        name = new File(disposition.substring(disposition.indexOf("filename=") + 9).replace("\"", "").trim()).getName();
                    }
                    File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    dir.mkdirs();
                    try (OutputStream out = new FileOutputStream(new File(dir, name))) {
                        out.write(response.body().bytes());
                    }
                    ok = true;
                    result = name;
                } else {
                    result = appContext.getString(R.string.try_again);
                }
            } catch (IOException e) {
                result = appContext.getString(R.string.connection_error);
            }
            final boolean success = ok;
            final String message = result;
            main.post(() -> listener.onStatusChanged(success, message));
        }).start();
    }

    public static void startDownload(Object o, User u, Object host, StatusListener l, ApiURL api, String url) {
        downloadFile(o, u, host instanceof Context ? (Context) host : ((ProgressHost) host).getContext(), l, api, url);
    }

    /** Downloads the report exported in the given type ("pdf", "xls"). */
    public static void exportReport(Context context, User user, String reportId, String type, Object host, StatusListener listener, ApiURL apiURL) {
        downloadFile(host, user, context, listener, apiURL, apiURL.getUrl() + "?report_id=" + Uri.encode(reportId) + "&type=" + Uri.encode(type));
    }

    // ------------------------------------------------------------------------------------------
    // Strings
    // ------------------------------------------------------------------------------------------

    /** Not null and not blank. */
    public static boolean isNotEmpty(String text) {
        return text != null && !text.trim().isEmpty();
    }

    public static boolean hasText(String t) { return isNotEmpty(t); }
    public static boolean isValidText(String t) { return isNotEmpty(t); }

    public static boolean isEmpty(String text) {
        return !isNotEmpty(text);
    }

    public static boolean isEmptyString(String t) { return isEmpty(t); }
    public static boolean isNullOrEmpty(String t) { return isEmpty(t); }
}
