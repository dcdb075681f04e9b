/*
 * Static Android helpers that the app calls from any screen, with no setup. Text and flag settings
 * go to one private SharedPreferences file, which is always opened through the application
 * context. The three log overloads share the volatile logsDisabled switch, so disableLogs on any
 * thread silences the next calls everywhere. State kept between calls is limited to the font cache
 * guarded by its own lock and the configuration recorded by setNewConfig, which orientation checks
 * fall back on when given no context.
 */
package com.priletra.android.tools;

import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * General Android helpers of the tools library: preferences, logging, strings, resources, device
 * and network facts, display and orientation, views, dialogs, toasts and the keyboard.
 */
public class Util {

    /**
     * Picks the Android log level in log(String, LogType): ERROR writes with Log.e, WARNING with
     * Log.w, and INFO or a null type with Log.i.
     */
    public enum LogType {
        ERROR, INFO, WARNING
    }

    /** Name of the app-wide private preferences file behind get/add/remove. */
    static final String PREFERENCES = "PriletraAndroidTools";

    /** Connection type sent to the middleware for Wi-Fi. */
    private static final int CONNECTION_WIFI = 5;
    /**
     * Further codes returned by getConnectionType; network types not listed in its switch also map
     * to CONNECTION_NONE.
     */
    private static final int CONNECTION_ETHERNET = 1;
    private static final int CONNECTION_MOBILE = 2;
    private static final int CONNECTION_NONE = 0;

    /**
     * One tag for every Log call in this class, so all of its output can be filtered under a
     * single name.
     */
    private static final String TAG = "PriletraTools";

    /**
     * Volatile so a disableLogs call on one thread is seen by log calls on other threads without
     * locking; logging is on until disableLogs(true).
     */
    private static volatile boolean logsDisabled = false;
    /**
     * Written only by setNewConfig and read by orientation when it gets a null context; until the
     * first setNewConfig call it is null, and orientation then reports ORIENTATION_UNDEFINED.
     */
    private static volatile Configuration lastConfig;
    /**
     * Typefaces by asset path, so each font file is loaded from assets once per process; a HashMap
     * is not thread-safe, so every access is inside synchronized (fonts) in setFont.
     */
    private static final Map<String, Typeface> fonts = new HashMap<>();

    /* ---------------- preferences ---------------- */

    /** The stored text, or def when absent (or when there is no context). */
    public static String get(Context context, String key, String def) {
        // A null context counts as "nothing stored", so the caller's default comes back instead of
        // an exception.
        if (context == null) {
            return def;
        }
        return prefs(context).getString(key, def);
    }

    /** The stored flag, or def when absent (or when there is no context). */
    public static boolean get(Context context, String key, boolean def) {
        if (context == null) {
            return def;
        }
        return prefs(context).getBoolean(key, def);
    }

    /**
     * Writes with apply(), which updates the in-memory values at once and saves to disk in the
     * background; a null context makes the call do nothing.
     */
    public static void add(Context context, String key, String value) {
        if (context == null) {
            return;
        }
        prefs(context).edit().putString(key, value).apply();
    }

    public static void add(Context context, String key, boolean value) {
        if (context == null) {
            return;
        }
        prefs(context).edit().putBoolean(key, value).apply();
    }

    /**
     * After removal, both get overloads return the caller's default for this key.
     */
    public static void remove(Context context, String key) {
        if (context == null) {
            return;
        }
        prefs(context).edit().remove(key).apply();
    }

    private static SharedPreferences prefs(Context context) {
        // Going through the application context means any Activity or Service passed in reaches
        // the same file; MODE_PRIVATE keeps the file to this app.
        return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /* ---------------- logging ---------------- */

    /** Debug log; nothing once logs are disabled. */
    public static void log(String msg) {
        if (!logsDisabled) {
            // String.valueOf writes a null message as the text "null", so Log.d never receives
            // null.
            Log.d(TAG, String.valueOf(msg));
        }
    }

    /** Log with the level of the type; nothing once logs are disabled. */
    public static void log(String msg, LogType type) {
        if (logsDisabled) {
            return;
        }
        String text = String.valueOf(msg);
        // Example: log("x", LogType.WARNING) is written at warning level, while a null type falls
        // through to the info branch.
        if (type == LogType.ERROR) {
            Log.e(TAG, text);
        } else if (type == LogType.WARNING) {
            Log.w(TAG, text);
        } else {
            Log.i(TAG, text);
        }
    }

    /** Debug log that, with force, is written even when logs are disabled. */
    public static void log(String msg, boolean force) {
        // Example: after disableLogs(true), log("a", true) is still written while log("a", false)
        // is dropped.
        if (force || !logsDisabled) {
            Log.d(TAG, String.valueOf(msg));
        }
    }

    /**
     * Affects all three log overloads, including the error reports that other helpers here send
     * through them.
     */
    public static void disableLogs(boolean disable) {
        logsDisabled = disable;
    }

    /** Logs the device, system, display and network facts. */
    public static void logDeviceInfo(Activity activity) {
        // This line is logged even with a null activity; display and network facts need an
        // Activity and are skipped without one.
        log("Device: " + getDeviceName() + ", Android " + getOSVersion() + " (API " + Build.VERSION.SDK_INT + ")");
        if (activity == null) {
            return;
        }
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Locale.US keeps a dot as the decimal separator whatever the app language is, e.g. a
        // diagonal of 6.123 is written as "6.1".
        log("Display: " + getResolution(activity) + ", density " + metrics.density + ", diagonal "
                + String.format(Locale.US, "%.1f", getScreenDiagonal(activity)) + " in");
        log("Network connected: " + isNetworkConnected(activity) + ", connection type "
                + getConnectionType(activity) + ", ip " + getLocalIpAddress());
    }

    /* ---------------- strings ---------------- */

    public static boolean isEmptyOrNull(String str) {
        // Only null or zero length counts; a string of spaces is not empty.
        return str == null || str.isEmpty();
    }

    /** Also treats the text "null" as empty. */
    public static boolean isEmptyOrNullOrNullStr(String str) {
        // The comparison is exact and case-sensitive, so "NULL" or " null" are not treated as
        // empty.
        return isEmptyOrNull(str) || "null".equals(str);
    }

    /** The number with at least two digits, e.g. 7 gives "07". */
    public static String format02(int value) {
        return format02StrBuilder(value).toString();
    }

    /**
     * Only 0 to 9 get a leading zero: 7 gives "07", 12 gives "12", and negatives are left as they
     * are, so -5 gives "-5".
     */
    public static StringBuilder format02StrBuilder(int value) {
        StringBuilder sb = new StringBuilder();
        if (value >= 0 && value < 10) {
            sb.append('0');
        }
        return sb.append(value);
    }

    public static String convertToStr(int value) {
        return String.valueOf(value);
    }

    /** Lower-case hex MD5 of the UTF-8 bytes of the text. */
    public static String getMD5Encode(String text) {
        try {
            // Every Java platform has to provide MD5, so the catch below turns that exception into
            // an unchecked one instead of making callers handle it.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff reads the byte as unsigned, so -1 prints "ff" and not a sign-extended
                // value; %02x keeps the leading zero, so 10 prints "0a". The 16 digest bytes give
                // 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sleeps the current thread; an interrupt ends the sleep early and stays set. */
    public static void suspendThread(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restoring the interrupt flag lets code further up the stack still see that the
            // thread was interrupted.
            Thread.currentThread().interrupt();
        }
    }

    /* ---------------- resources and assets ---------------- */

    /** The string resource, or null when there is no context. */
    public static String getStrFromRes(Context context, int resId) {
        if (context == null) {
            return null;
        }
        // This is the only resource helper here that tolerates a null context; the color, bool and
        // integer helpers need one.
        return context.getString(resId);
    }

    public static int getColorFromRes(Context context, int resId) {
        return ContextCompat.getColor(context, resId);
    }

    public static boolean getBoolFromRes(Context context, int resId) {
        return context.getResources().getBoolean(resId);
    }

    public static int getIntFromRes(Context context, int resId) {
        return context.getResources().getInteger(resId);
    }

    /** The UTF-8 text of an asset file. */
    public static String loadDataFromAssets(Context context, String fileName) throws IOException {
        // Net.readText closes the asset stream after reading, also when reading fails.
        return Net.readText(context.getAssets().open(fileName));
    }

    /** Sets the typeface of an asset font file (e.g. "fonts/Olney-Bold.ttf"). */
    public static void setFont(Activity activity, TextView textView, String assetPath) {
        if (activity == null || textView == null) {
            return;
        }
        Typeface typeface;
        // Lookup and insert happen under one lock, so two threads asking for the same font load it
        // once; the second one finds it in the cache.
        synchronized (fonts) {
            typeface = fonts.get(assetPath);
            if (typeface == null) {
                try {
                    // createFromAsset throws a RuntimeException for a missing or unreadable file;
                    // the method then leaves the view's typeface unchanged and caches nothing, so
                    // a later call tries to load it again.
                    typeface = Typeface.createFromAsset(activity.getAssets(), assetPath);
                } catch (RuntimeException e) {
                    log("Font " + assetPath + " can not be loaded: " + e, LogType.ERROR);
                    return;
                }
                fonts.put(assetPath, typeface);
            }
        }
        // The view is updated after the lock is released, so the lock covers only the cache.
        textView.setTypeface(typeface);
    }

    /**
     * Sets the app locale from an app language code; the app's "ge" (Georgian) is the Android
     * locale "ka".
     */
    @SuppressWarnings("deprecation")
    public static void initLang(Activity activity, String langCode) {
        if (activity == null || isEmptyOrNull(langCode)) {
            return;
        }
        // Codes other than "ge" pass through unchanged, e.g. "en" becomes Locale("en"), while
        // Language.Georgian's "ge" becomes Locale("ka").
        Locale locale = new Locale("ge".equals(langCode) ? "ka" : langCode);
        Locale.setDefault(locale);
        // Both the activity's and the application's resources are updated, so strings loaded
        // through either context follow the new locale; each update works on a copy of the current
        // configuration.
        for (Resources res : new Resources[]{activity.getResources(), activity.getApplicationContext().getResources()}) {
            Configuration config = new Configuration(res.getConfiguration());
            config.setLocale(locale);
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
    }

    /* ---------------- device and network ---------------- */

    public static boolean isNetworkConnected(Context context) {
        if (context == null) {
            return false;
        }
        // A missing connectivity service is reported as not connected instead of throwing.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Middleware connection type: 5 Wi-Fi, 1 Ethernet, 2 mobile, 0 none or other. */
    public static int getConnectionType(Activity activity) {
        // Unlike isNetworkConnected, this needs a non-null activity. Example: an active Wi-Fi
        // network gives 5, a connected network of an unlisted type gives 0.
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return CONNECTION_NONE;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return CONNECTION_WIFI;
            case ConnectivityManager.TYPE_ETHERNET:
                return CONNECTION_ETHERNET;
            case ConnectivityManager.TYPE_MOBILE:
                return CONNECTION_MOBILE;
            default:
                return CONNECTION_NONE;
        }
    }

    /** The Android id of the device (Settings.Secure.ANDROID_ID). */
    public static String getDeviceId(Activity activity) {
        return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** Manufacturer and model, e.g. "Samsung SM-G991B". */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        String model = Build.MODEL == null ? "" : Build.MODEL;
        // Example: manufacturer "acme" with model "X1" gives "Acme X1", but with model "ACME X1"
        // the model already starts with the manufacturer (case ignored), so only "ACME X1" is
        // returned and the name is not doubled.
        if (model.toLowerCase(Locale.US).startsWith(manufacturer.toLowerCase(Locale.US))) {
            return capitalize(model);
        }
        return capitalize(manufacturer) + " " + model;
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    /** First non-loopback IPv4 address of the device, or null. */
    public static String getLocalIpAddress() {
        try {
            // Interfaces and addresses are walked in the order the platform lists them; IPv6 and
            // loopback addresses are skipped, and any exception while listing is logged before
            // null is returned.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            log("Can not read the local ip address: " + e, LogType.ERROR);
        }
        return null;
    }

    /** Hardware address of the Wi-Fi interface (wlan0) as AA:BB:CC:DD:EE:FF, or null. */
    @SuppressWarnings("deprecation")
    public static String getMacAddress(Activity activity) {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Only the interface named wlan0 (case ignored) is read; every other interface is
                // skipped.
                if (!"wlan0".equalsIgnoreCase(ni.getName())) {
                    continue;
                }
                byte[] mac = ni.getHardwareAddress();
                if (mac == null || mac.length == 0) {
                    // break instead of return leaves the loop and falls through to the WifiManager
                    // lookup below.
                    break;
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    if (sb.length() > 0) {
                        sb.append(':');
                    }
                    // Each byte is printed as two upper-case hex digits with colons between them,
                    // e.g. bytes 0x0A and 0x1B give "0A:1B".
                    sb.append(String.format("%02X", b & 0xff));
                }
                return sb.toString();
            }
        } catch (Exception e) {
            log("Can not read the mac address: " + e, LogType.ERROR);
        }
        // Reached when there is no wlan0, it has no hardware address, or listing failed; this path
        // needs a non-null activity.
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
        return info == null ? null : info.getMacAddress();
    }

    /** Name (SSID) of the connected Wi-Fi network without quotes, or null. */
    @SuppressWarnings("deprecation")
    public static String getWifiName(Activity activity) {
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
        if (info == null || info.getSSID() == null) {
            return null;
        }
        String ssid = info.getSSID();
        // Android reports a text SSID wrapped in double quotes, e.g. "\"Home\"" becomes "Home"; an
        // SSID without quotes, or a lone quote character, is returned unchanged.
        if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /** Full display size in pixels as "widthxheight". */
    public static String getResolution(Activity activity) {
        // Real metrics cover the whole physical display, including the system bars, unlike
        // getDisplayPoint, which gives the area available to the app.
        DisplayMetrics metrics = realMetrics(activity);
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }

    /** Display diagonal in inches. */
    public static double getScreenDiagonal(Activity activity) {
        DisplayMetrics metrics = realMetrics(activity);
        // Pixels divided by dots per inch give each side in inches, and the diagonal follows from
        // Pythagoras, e.g. 1080x2400 at 400 dpi gives 2.7 and 6.0, so sqrt(7.29 + 36) is about
        // 6.58 inches.
        double x = metrics.widthPixels / (double) metrics.xdpi;
        double y = metrics.heightPixels / (double) metrics.ydpi;
        return Math.sqrt(x * x + y * y);
    }

    @SuppressWarnings("deprecation")
    public static int getAppVersionCode(Activity activity) {
        PackageInfo info = packageInfo(activity);
        // 0 when the package info can not be read; the deprecated int versionCode field is read
        // directly.
        return info == null ? 0 : info.versionCode;
    }

    public static String getAppVersionName(Activity activity) {
        PackageInfo info = packageInfo(activity);
        return info == null ? null : info.versionName;
    }

    /** Opens the app's page in the Play Store app, or in a browser without it. */
    public static void openPlayStore(Activity activity) {
        String id = activity.getPackageName();
        try {
            // The market: link is handled by an installed store app; when no activity takes it,
            // ActivityNotFoundException leads to the same page as an https link in a browser.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + id)));
        }
    }

    /** Whether the lock screen is shown. */
    public static boolean isDeviceLocked(Activity activity) {
        if (activity == null) {
            return false;
        }
        KeyguardManager km = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        // A missing keyguard service counts as unlocked.
        return km != null && km.isKeyguardLocked();
    }

    /** Whether this build is the Beeline operator's (its application id names Beeline). */
    public static boolean isOnlyBeelineScope(Activity activity) {
        // A match anywhere in the package name decides, ignoring case; Locale.US keeps the
        // lower-casing independent of the device language.
        return activity.getPackageName().toLowerCase(Locale.US).contains("beeline");
    }

    /* ---------------- display and orientation ---------------- */

    /** Size in pixels of the display area available to the app (null without a context). */
    @SuppressWarnings("deprecation")
    public static Point getDisplayPoint(Context context) {
        if (context == null) {
            return null;
        }
        Point point = new Point();
        // An Activity's own window manager is used; any other context looks the window service up.
        WindowManager wm = context instanceof Activity ? ((Activity) context).getWindowManager()
                : (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getSize(point);
        return point;
    }

    public static float dpToPixel(Context context, float dp) {
        // Example: 16 dp at density 2.0 gives 32 px; pixelToDp below does the reverse division,
        // turning 32 px back into 16 dp.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static float pixelToDp(Context context, float px) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    public static int getStatusBarHeight(Activity activity) {
        // Looks up the platform's own status bar height dimension by name; an id of 0 means it
        // does not exist, and the height is then 0.
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
    }

    /** Position of the view on the screen: [x, y] in pixels. */
    public static int[] getExactLocation(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return location;
    }

    /** Records the configuration reported by onConfigurationChanged. */
    public static void setNewConfig(Configuration config) {
        // Needed only for orientation checks made with a null context; the field is volatile, so
        // the value is seen from other threads.
        lastConfig = config;
    }

    public static boolean isPortraitMode(Context context) {
        return orientation(context) == Configuration.ORIENTATION_PORTRAIT;
    }

    public static boolean isLandscapeMode(Context context) {
        return orientation(context) == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static void setPortraitOrientation(Activity activity) {
        if (activity != null) {
            // PORTRAIT locks the screen upright, whereas SENSOR_LANDSCAPE below lets the sensor
            // choose between the two landscape directions.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    public static void setLandscapeOrientation(Activity activity) {
        if (activity != null) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    public static void setUnspecifiedOrientation(Activity activity) {
        if (activity != null) {
            // UNSPECIFIED gives the choice of orientation back to the system.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    public static void hideStatusBar(Activity activity) {
        if (activity != null) {
            // FLAG_FULLSCREEN hides the status bar; showStatusBar clears the same flag.
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public static void showStatusBar(Activity activity) {
        if (activity != null) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /** Sets the status bar to the colour resource. */
    public static void setStatusBarColor(Activity activity, int colorResId) {
        if (activity != null) {
            activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, colorResId));
        }
    }

    /** Hides the navigation buttons (immersive: a swipe shows them for a while). */
    @SuppressWarnings("deprecation")
    public static void hideNavigationButtons(Activity activity) {
        if (activity != null) {
            // The two layout flags keep the content's layout fixed while the bars come and go, and
            // IMMERSIVE_STICKY hides bars brought back by a swipe again on their own.
            activity.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }

    @SuppressWarnings("deprecation")
    public static void showNavigationButtons(Activity activity) {
        if (activity != null) {
            // SYSTEM_UI_FLAG_VISIBLE is zero, so this clears every flag set by
            // hideNavigationButtons at once.
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    /* ---------------- views ---------------- */

    public static void show(View view) {
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }

    /** Shows the view when visible is true, hides it (GONE) otherwise. */
    public static void show(View view, boolean visible) {
        // A null view is ignored both ways, since show and hide check it.
        if (visible) {
            show(view);
        } else {
            hide(view);
        }
    }

    public static void hide(View view) {
        if (view != null) {
            // GONE also removes the view from the layout, while invisible below keeps its space.
            view.setVisibility(View.GONE);
        }
    }

    public static void invisible(View view) {
        if (view != null) {
            view.setVisibility(View.INVISIBLE);
        }
    }

    public static void boldText(TextView textView) {
        if (textView != null) {
            // Keeps the current typeface family and adds the bold style to it.
            textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
        }
    }

    public static boolean isPasswordVisible(EditText editText) {
        // Any transformation other than the password one, including none, counts as visible.
        return !(editText.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    public static void showPassword(EditText editText) {
        // HideReturnsTransformationMethod shows the characters as typed, in place of the dots.
        editText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
    }

    public static void hidePassword(EditText editText) {
        editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }

    /** Shows the month labels of a spinner DatePicker from the string-array resource (12 names). */
    public static void changeMonthLanguage(Activity activity, DatePicker datePicker, int monthsArrayResId) {
        // The month spinner is found by the platform id "month" inside the DatePicker; in calendar
        // mode there is no such NumberPicker and the method does nothing.
        NumberPicker month = datePickerSpinner(datePicker, "month");
        if (activity == null || month == null) {
            return;
        }
        String[] months = activity.getResources().getStringArray(monthsArrayResId);
        month.setDisplayedValues(null);
        // Only names for the spinner's current range are set: with 0 to 11 all 12 are shown, and
        // with a range of 3 to 5 (limited by min or max date) the names at indexes 3, 4 and 5 are
        // shown.
        month.setDisplayedValues(Arrays.copyOfRange(months, month.getMinValue(), month.getMaxValue() + 1));
    }

    /** Hides the year spinner of a spinner DatePicker. */
    public static void removeYearField(Activity activity, DatePicker datePicker) {
        // hide accepts null, so a DatePicker without a year spinner is left as it is; GONE lets
        // the remaining spinners close the gap.
        hide(datePickerSpinner(datePicker, "year"));
    }

    /* ---------------- dialogs, fragments, toasts, keyboard ---------------- */

    /**
     * A dialog (not yet shown) whose content is the layout, without a title.
     *
     * @param fullScreen            the dialog covers the whole screen
     * @param cancelable            back key and a touch outside close it
     * @param transparentBackground the window has no background of its own, only the layout's
     */
    public static Dialog create(Activity activity, boolean fullScreen, boolean cancelable,
                                boolean transparentBackground, int layoutResId) {
        // The full-screen variant uses a platform theme with no title bar and fills the whole
        // screen.
        Dialog dialog = fullScreen
                ? new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                : new Dialog(activity);
        // The platform only accepts window features before content is added, so this has to stay
        // ahead of setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layoutResId);
        dialog.setCancelable(cancelable);
        // One flag controls both the back key and touches outside the dialog.
        dialog.setCanceledOnTouchOutside(cancelable);
        Window window = dialog.getWindow();
        if (window != null && transparentBackground) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return dialog;
    }

    /** Dismisses the dialog if it is showing; returns null for the caller's field. */
    public static Dialog clearDialog(Dialog dialog) {
        // Only a showing dialog is dismissed; an exception from dismiss is logged and not passed
        // on.
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (RuntimeException e) {
                log("Problem while dismissing a dialog: " + e, LogType.ERROR);
            }
        }
        // Always null, so callers can write dialog = Util.clearDialog(dialog) to drop their
        // reference in the same step.
        return null;
    }

    /** Short toast, shown on the main thread. */
    public static void toast(Context context, String text) {
        toast(context, text, false);
    }

    /** Toast, long when longDuration; shown on the main thread. */
    public static void toast(final Context context, final String text, final boolean longDuration) {
        if (context == null) {
            return;
        }
        Runnable show = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        };
        // A toast has to be created on a looper thread; on the main thread it is shown at once,
        // otherwise it is posted to the main looper, which is why context and text are final.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            new Handler(Looper.getMainLooper()).post(show);
        }
    }

    /** The fragment currently in the container, or null. */
    public static Fragment getCurrentFragment(FragmentActivity activity, int containerId) {
        // Uses the support fragment manager; the result is null when the container holds no
        // fragment.
        return activity.getSupportFragmentManager().findFragmentById(containerId);
    }

    /** Whether the activity's lifecycle is at least STARTED. */
    public static boolean isAtLeastStarted(Activity activity) {
        return atLeast(activity, Lifecycle.State.STARTED);
    }

    /** Whether the activity is resumed (in the foreground). */
    public static boolean isForeground(Activity activity) {
        return atLeast(activity, Lifecycle.State.RESUMED);
    }

    public static InputMethodManager getKeyboard(Activity activity) {
        // The service may be null; both hideKeyboard variants check this before use.
        return (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /** Hides the keyboard opened for the window of the token. */
    public static void hideKeyboard(Activity activity, IBinder windowToken) {
        if (activity == null) {
            return;
        }
        InputMethodManager imm = getKeyboard(activity);
        if (imm != null) {
            // Flags 0 hides the keyboard however it was opened.
            imm.hideSoftInputFromWindow(windowToken, 0);
        }
    }

    /** Hides the keyboard opened for the window (e.g. of a dialog). */
    public static void hideKeyboard(Window window) {
        if (window == null) {
            return;
        }
        // The focused view is preferred; the decor view is the fallback, so a window token is
        // still available when nothing has focus.
        View view = window.getCurrentFocus() != null ? window.getCurrentFocus() : window.getDecorView();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /* ---------------- private ---------------- */

    private static int orientation(Context context) {
        // With a context, its current configuration decides; lastConfig is used only as a
        // fallback.
        if (context != null) {
            return context.getResources().getConfiguration().orientation;
        }
        Configuration config = lastConfig;
        return config == null ? Configuration.ORIENTATION_UNDEFINED : config.orientation;
    }

    private static boolean atLeast(Activity activity, Lifecycle.State state) {
        // A finishing activity counts as neither started nor resumed, whatever its lifecycle state
        // says.
        if (activity == null || activity.isFinishing()) {
            return false;
        }
        if (activity instanceof LifecycleOwner) {
            return ((LifecycleOwner) activity).getLifecycle().getCurrentState().isAtLeast(state);
        }
        // A non-finishing activity that is not a LifecycleOwner passes both isAtLeastStarted and
        // isForeground.
        return true;
    }

    @SuppressWarnings("deprecation")
    private static DisplayMetrics realMetrics(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics reports the full physical display size and dpi, as used by getResolution
        // and getScreenDiagonal.
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        return metrics;
    }

    private static PackageInfo packageInfo(Activity activity) {
        try {
            // Flags 0 asks only for the basic package info; when the package is not found, the
            // error is logged and null is returned.
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            log("Can not read the package info: " + e, LogType.ERROR);
            return null;
        }
    }

    private static NumberPicker datePickerSpinner(DatePicker datePicker, String name) {
        if (datePicker == null) {
            return null;
        }
        // Resources.getSystem() resolves the platform's own view id; a result of 0 means there is
        // no such id.
        int id = Resources.getSystem().getIdentifier(name, "id", "android");
        View view = id == 0 ? null : datePicker.findViewById(id);
        // The instanceof check covers both a missing view and a view of another widget type.
        return view instanceof NumberPicker ? (NumberPicker) view : null;
    }

    private static String capitalize(String text) {
        // An empty text stays empty; only the first character is upper-cased, so "acme" becomes
        // "Acme" and the rest is left unchanged.
        if (text.isEmpty()) {
            return text;
        }
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }
}
