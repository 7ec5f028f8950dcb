/*
 * Static helpers shared across the app. It reads and writes one private preferences file under
 * fixed key names and produces lowercase MD5 hex digests. It also generates view ids without
 * locking, converts between dp and pixels, and builds a device label. It reads the app version,
 * shows and hides the soft keyboard, and classifies the active network connection. It also
 * round-trips Serializable objects through Base64 strings.
 */
package ru.synovia.formycar.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.inputmethod.InputMethodManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicInteger;

public class Utils {
    /**
     * Key names for values in the preferences file opened below; STORAGE_FIELD_USERID is read by
     * MyFirebaseInstanceIDService to decide whether to send a push token.
     */
    public static String STORAGE_FIELD_IS_CITY = "is_city";
    public static String STORAGE_FIELD_CITY = "city";
    public static String STORAGE_FIELD_REGION = "region";
    public static String STORAGE_FIELD_CURRENCY = "currency";
    public static String STORAGE_FIELD_TOKEN = "token";
    public static String STORAGE_FIELD_PHONE = "phone";
    public static String STORAGE_FIELD_USERID = "userId";
    public static String STORAGE_FIELD_CITY_GPS = "city_gps";

    /**
     * Both accessors open this one file in MODE_PRIVATE, so the editor and the reader see the same
     * data.
     */
    private static String STORAGE_NAME = "4MYCAR";


    /**
     * Returns a new editor each call; nothing is saved until the caller calls apply() or commit()
     * on it.
     */
    public static SharedPreferences.Editor getSharedPreferencesEditor(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(STORAGE_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.edit();
    }

    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(STORAGE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Hashes the string's bytes in the platform default charset. Each byte is formatted as two
     * uppercase hex digits and the result is lowercased, giving 32 characters; a byte of -1
     * becomes "FF", then "ff". Any exception, including a null argument, yields "".
     */
    public static String md5(String s) {
        try {

            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance("md5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (int i=0; i<messageDigest.length; i++)
            {
                hexString.append(String.format("%02X",messageDigest[i]));
            }
            String res = hexString.toString();
            return res.toLowerCase();
        }

        catch (Exception e) {
        }
        return "";
    }

    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);
    /**
     * Lock-free loop: it reads the counter, computes the next value and retries if another thread
     * changed the counter in between. Results stay in 1..0x00FFFFFF and are never 0. Example: when
     * the counter holds 0x00FFFFFF, that value is returned and 1 is stored.
     */
    public static int generateViewId() {
        for (;;) {
            int result = sNextGeneratedId.get();
            int newValue = result + 1;
            // aapt-generated IDs have the high byte nonzero; clamp to the
            // range under that.
            if (newValue > 0x00FFFFFF) newValue = 1;
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    /**
     * Treats its argument as dp and returns pixels using the display's logical density; the cast
     * truncates, so 10 dp at density 2.75 gives 27.5 and then 27.
     */
    public static int pxtodp(Context context, int dp) {
        Resources r = context.getResources();

        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp,
                r.getDisplayMetrics()
        );
    }

    /**
     * Scales by the physical horizontal dpi divided by DENSITY_DEFAULT (160) and rounds, so 10 at
     * an xdpi of 320 gives 20. It can differ from pxtodp, which uses logical density.
     */
    public static int dptopx(Context context, int dp) {
        int pixels = Math.round(dp * (context.getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
        return pixels;
    }


    /**
     * Avoids repeating the maker when the model already starts with it (a case-sensitive check).
     * Example: maker "maker" with model "Z1" gives "Maker Z1", and model "maker Z1" gives "Maker
     * Z1".
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Returns "" for null or empty input; otherwise only the first character is upper-cased and
     * the rest is unchanged.
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Returns "" if the package lookup fails; otherwise whatever versionName the package holds.
     */
    public static String getVersionApp(Activity activity){
        String versionName = "";
        try {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(
                    activity.getPackageName(), 0
            );
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionName;
    }

    public static void showKeyboard(Context context){
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput toggles, so a keyboard that is already showing can be hidden by this
        // call.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * Any failure is swallowed; with no focused view, getCurrentFocus returns null and the call
     * does nothing visible.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = null;
        try {
            imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(activity.getWindow().getCurrentFocus().getWindowToken(), 0);
        }catch (Exception e){
        }

    }


    /**
     * Only Wi-Fi or cellular count as online; any other transport reports 0 and therefore false.
     */
    public static boolean isInternetOn(Context context) {
        if (getConnectionType(context) == 0) {
            return false;
        } else {
            return true;
        }
    }
    /**
     * From Android 6 it reads the capabilities of the active network, otherwise the legacy
     * NetworkInfo type. Wi-Fi is checked first, so a network with both Wi-Fi and cellular
     * transports reports 2.
     */
    public static int getConnectionType(Context context) {
        int result = 0; // Returns connection type. 0: none; 1: mobile data; 2: wifi
        ConnectivityManager connManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (connManager != null) {
                NetworkCapabilities nc = connManager.getNetworkCapabilities(connManager.getActiveNetwork());
                if (nc == null) {
                    return 0;
                }
                if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    result = 2;
                } else if (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    result = 1;
                } else {
                    return 0;
                }
            } else {
                return 0;
            }
        } else {
            if (connManager != null) {
                NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
                if (activeNetwork == null) {
                    result = 0;
                    return result;
                }
                if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                    result = 2;
                } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                    result = 1;
                } else {
                    return 0;
                }
            } else {
                result = 0;
                return result;
            }
        }
        return result;
    }


    /**
     * Inverse of toString: it decodes Base64, then reads one Java-serialized object. I/O or
     * class-lookup failures are logged and null is returned.
     */
    public static Object fromString( String s ) {
        ObjectInputStream ois = null;
        Object o = null;
        byte [] data = Base64.decode( s, Base64.DEFAULT );

        try {
            ois = new ObjectInputStream(new ByteArrayInputStream(data));
            o  = ois.readObject();
            ois.close();
        } catch (IOException e) {
        e.printStackTrace();
        } catch (ClassNotFoundException e) {
        e.printStackTrace();
        }
    return o;

    }

    /**
     * Java-serializes the object into memory and Base64-encodes the bytes with DEFAULT flags,
     * which fromString decodes with the same flags. NotSerializableException is an IOException, so
     * it is caught and logged here.
     */
    public static String toString( Serializable o ) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream( baos );
            oos.writeObject( o );
            oos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return Base64.encodeToString(baos.toByteArray(),  Base64.DEFAULT);
    }


}
