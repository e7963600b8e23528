package com.melromex.commons;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;

import androidx.fragment.app.DialogFragment;

import com.google.firebase.FirebaseApp;
import com.google.gson.Gson;
import com.melromex.TrackManager;
import com.melromex.TrackPreferences;
import com.melromex.helper.AppPreferences;
import com.melromex.helper.DateFormats;
import com.melromex.model.AppConfigResponse;
import com.melromex.model.AppSettings;
import com.melromex.model.User;
import com.melromex.response.AppChannel;
import com.melromex.response.CommonColor;
import com.melromex.response.HeaderColor;
import com.melromex.response.ReportsConfigResponse;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The application: holds the app config fetched at start (AppConfigResponse), the signed-in user,
 * the permission map, the label translations and the theme colours taken from the config.
 * The config and user are cached in AppPreferences (API_CONFIG), so a restarted process gets
 * them back.
 */
public class TrackApplication extends Application {

    private static TrackApplication instance;

    /** Theme colours, set from the config's ui colours (defaults until a config arrives). */
    public static int primaryColor = Color.parseColor("#1565C0");
    public static int secondaryColor = Color.parseColor("#EF6C00");
    public static int backgroundColor = Color.WHITE;
    public static int themeColor = primaryColor;
    public static int buttonTextColor = Color.WHITE;
    public static int headerTextColor = Color.WHITE;
    public static int textColor = Color.DKGRAY;
    public static int errorTextColor = Color.RED;
    /** Other names of the primary colour. */
    public static int colorPrimary = primaryColor, selectedColor = primaryColor;
    /** Other names of the secondary colour. */
    public static int accentColor = secondaryColor, colorSecondary = secondaryColor, colorPrimaryDark = secondaryColor,
            lightColorAccent = secondaryColor;

    public static SimpleDateFormat dateTimeFormat = DateFormats.dateTimeFormat;
    public static SimpleDateFormat timeFormat = DateFormats.timeFormat;
    public static SimpleDateFormat displayDateFormat = DateFormats.dateTimeFormat;

    /** The app's preferences; the other names are the same object. */
    public AppPreferences preferences, prefs, appPrefs, localStore, draftStore, draftManager;
    public final ProgressTracker progressTracker = new ProgressTracker();
    public boolean callLogEnabled;

    private AppConfigResponse config;
    private User user;
    private LinkedHashMap<String, Integer> permissionMap = new LinkedHashMap<>();
    private Map<String, String> localeData = new HashMap<>();
    private ReportsConfigResponse reportsConfig;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Firebase (messaging) starts from the google-services values in res/values.
        FirebaseApp.initializeApp(this);
        preferences = prefs = appPrefs = localStore = draftStore = draftManager = new AppPreferences(this);
        String cached = preferences.getApiConfig();
        if (cached != null) {
            try {
                config = new Gson().fromJson(cached, AppConfigResponse.class);
                user = config != null ? config.getEmployeeResponse() : null;
                applyTheme(config);
            } catch (RuntimeException e) {
                config = null;
            }
        }
    }

    // ---- config ----

    public AppConfigResponse getConfig() {
        return config;
    }

    /** Stores the config, caches it with its user, and takes the theme colours from it. */
    public void setAppConfig(AppConfigResponse config) {
        this.config = config;
        if (config != null) {
            if (config.getEmployeeResponse() != null) {
                user = config.getEmployeeResponse();
            }
            applyModule();
            preferences.setApiConfig(new Gson().toJson(config));
            applyTheme(config);
        }
    }

    public void saveConfig(AppConfigResponse config) {
        setAppConfig(config);
    }

    public boolean isConfigLoaded() {
        return config != null;
    }

    public AppConfigResponse getAppConfig() {
        return config;
    }

    public AppConfigResponse getAppData() {
        return config;
    }

    public AppConfigResponse getLoginResponse() {
        return config;
    }

    public AppConfigResponse getSettings() {
        return config;
    }

    // ---- user ----

    /**
     * The signed-in user. (Not named getUser: ContextWrapper has a getUser() returning a
     * UserHandle in the platform build this compiles against.)
     */
    public User getEmployee() {
        return user;
    }

    /**
     * Sets the signed-in user (null on logout) and keeps the cached config in step, and the user's
     * JSON in TlpLocalPref (userpref_v1), which is shared with the companion caller app. The
     * tracker takes the user's tracker settings (sdkResponse) and tracks while their switch is on.
     */
    public void setUser(User user) {
        this.user = user;
        applyModule();
        preferences.saveUser(user);
        getSharedPreferences("TlpLocalPref", MODE_PRIVATE).edit().putString("userpref_v1", user != null ? new Gson().toJson(user) : null).apply();
        if (user != null && user.getSdkResponse() != null) {
            new TrackPreferences(this).saveConfig(user.getSdkResponse());
            TrackManager.initWithContext(this);
        }
    }

    public void setEmployee(User user) {
        setUser(user);
    }

    public void setSessionUser(User user) {
        setUser(user);
    }

    public void setAppSettings(AppSettings settings) {
        if (user != null) {
            user.setAppSettings(settings);
            preferences.saveUser(user);
        }
        if (settings != null && settings.getLocale() != null) {
            preferences.setLocale(settings.getLocale());
        }
    }

    /**
     * The app is signed in to its server once it holds the app config: the login screen is built
     * only then, and screens that find none go back to the start, which fetches it.
     */
    public boolean isLoggedIn() {
        return config != null;
    }

    /** A session exists while the user holds the session id the server gave at login. */
    public boolean isSessionActive() {
        return user != null && user.getAppSessionId() != null;
    }

    public boolean isSessionValid() {
        return isSessionActive();
    }

    public User getCurrentUser() {
        return user;
    }

    public User getUserInfo() {
        return user;
    }

    public User getEmployeeData() {
        return user;
    }

    public User getStoredEmployee() {
        return user;
    }

    public User getSessionUser() {
        return user;
    }

    public User getUserData() {
        return user;
    }

    /** The user whose session signs the request (the session slot of ApiCaller calls). */
    // ---- permissions, modules, reports ----

    public LinkedHashMap<String, Integer> getPermissionMap() {
        return permissionMap;
    }

    public void setPermissionMap(LinkedHashMap<String, Integer> permissionMap) {
        this.permissionMap = permissionMap != null ? permissionMap : new LinkedHashMap<>();
    }

    /** Selects the module whose channels the menu shows. */
    public void setModule(String module) {
        preferences.setModuleSelected(module);
        applyModule();
    }

    /**
     * The user's channels (the menu) are those of all their channels (allChannels) that belong to
     * the selected module, or all of them while no module is selected. The session user and the
     * config's user get the same list, as the menu and the main screen count positions in it.
     */
    private void applyModule() {
        User employee = config != null ? config.getEmployeeResponse() : null;
        List<AppChannel> all = user != null && !user.getAllChannels().isEmpty() ? user.getAllChannels()
                : employee != null ? employee.getAllChannels() : new ArrayList<>();
        String module = preferences.getModuleSelected();
        if (all.isEmpty()) {
            return;
        }
        List<AppChannel> channels = new ArrayList<>();
        for (AppChannel channel : all) {
            if (module == null || channel.getModules() == null || channel.getModules().contains(module)) {
                channels.add(channel);
            }
        }
        if (user != null) {
            user.setChannels(channels);
        }
        if (employee != null) {
            employee.setChannels(channels);
        }
    }

    public ReportsConfigResponse getReportConfig() {
        return reportsConfig;
    }

    public ReportsConfigResponse getReportSettings() {
        return reportsConfig;
    }

    public ReportsConfigResponse getReportsConfig() {
        return reportsConfig;
    }

    public void setReportsConfig(ReportsConfigResponse reportsConfig) {
        this.reportsConfig = reportsConfig;
    }

    // ---- locale ----

    public Map<String, String> getLocaleData() {
        return localeData;
    }

    public void setLocaleData(Map<String, String> localeData) {
        this.localeData = localeData != null ? localeData : new HashMap<>();
    }

    /** The user's chosen locale, else the stored one ("en" by default). */
    public static String getCurrentLocale() {
        if (instance == null) {
            return "en";
        }
        User u = instance.user;
        if (u != null && u.getAppSettings() != null && u.getAppSettings().getLocale() != null) {
            return u.getAppSettings().getLocale();
        }
        return instance.preferences.getLocale();
    }

    public static String getLocale() {
        return getCurrentLocale();
    }

    public static TrackApplication getInstance() {
        return instance;
    }

    // ---- screens ----

    /** The launcher activity: it loads the config and routes to the right screen. */
    public Class<?> getMainActivityClass() {
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        try {
            return launch != null && launch.getComponent() != null
                    ? Class.forName(launch.getComponent().getClassName()) : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** The screen a notification opens. */
    public Class<?> getPushConfig() {
        return getMainActivityClass();
    }

    /** Takes the theme colours from the config's ui colours; a missing or bad colour keeps its value. */
    static void applyTheme(AppConfigResponse config) {
        if (config == null || config.getUi() == null || config.getUi().getColors() == null) {
            return;
        }
        HeaderColor header = config.getUi().getColors().getHeader();
        CommonColor common = config.getUi().getColors().getCommon();
        if (common != null) {
            primaryColor = colorPrimary = selectedColor = parse(common.getPrimary(), primaryColor);
            secondaryColor = accentColor = colorSecondary = lightColorAccent = parse(common.getSecondary(), secondaryColor);
            colorPrimaryDark = parse(common.getStatusBar(), secondaryColor);
            backgroundColor = parse(common.getBackground(), backgroundColor);
            buttonTextColor = parse(common.getButtonText(), buttonTextColor);
            errorTextColor = textColor = parse(common.getErrorText(), errorTextColor);
        }
        if (header != null) {
            themeColor = parse(config.getUi().isBg() ? header.getBg() : header.getSlider(), themeColor);
            headerTextColor = parse(header.getTitle(), headerTextColor);
        }
    }

    private static int parse(String colour, int fallback) {
        try {
            return colour != null ? Color.parseColor(colour) : fallback;
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    /** Keeps the one progress dialog that is shown; it forgets it once the dialog is dismissed. */
    public static class ProgressTracker {
        DialogFragment dialog;

        public void onDialogDismissed() {
            dialog = null;
        }
    }
}
