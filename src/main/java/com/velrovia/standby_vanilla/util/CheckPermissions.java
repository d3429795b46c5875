/*
 * Builds the list of runtime permissions the app needs from its settings and the Android version,
 * finds which are still missing, and hands those to RequestPermissions. Also offers single checks
 * for particular permissions and for the overlay and battery-optimization exemptions. Building the
 * list through setPermissionList calls checkDoze on API 23 and above, so both start-up checks can
 * open the system battery-optimization screen as a side effect. Several helpers are plain wrappers
 * over ContextCompat.checkSelfPermission.
 */
package com.velrovia.standby_vanilla.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.dialogs.WarningDialogs;

import java.util.ArrayList;
import java.util.List;

public class CheckPermissions {
    /**
     * Returns true only when every permission from setPermissionList is granted. It requests
     * nothing itself, though building the list may still launch the battery screen through
     * checkDoze.
     */
    public static boolean checkPermissionsOnStart(final Context c) {
        final ArrayList<String> permissionList = setPermissionList(c);

        //create a list of permissions that still need to be given; all are granted when it stays empty.
        List<String> permissionsNeeded = new ArrayList<>();

        for (String permission : permissionList) {
            if (ContextCompat.checkSelfPermission(c, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(permission);
            }
        }

        if (!permissionsNeeded.isEmpty()) {
            return false;
        } else {
            return true;
        }
    }

    public static void checkPermissions(final Context c) {
        final ArrayList<String> permissionList = setPermissionList(c);

        //create a list of permissions that still need to be given and pass this on to activity to be asked.
        List<String> permissionsNeeded = new ArrayList<String>();

        for (String permission : permissionList) {
            if (ContextCompat.checkSelfPermission(c, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(permission);
            }
        }

        if (!permissionsNeeded.isEmpty()) {
            // c must be an Activity here. The cast runs only when something is missing, so a
            // non-Activity context throws ClassCastException only in that case.
            RequestPermissions.requestPermissionOnStart((Activity) c, permissionsNeeded.toArray(new String[permissionsNeeded.size()]));
        }
    }

    private static ArrayList<String> setPermissionList(Context c) {
        final AppSettings settings = new AppSettings(c);

        final ArrayList<String> permissionList = new ArrayList<>();

        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);

        // This is a substring test: a stored "[wifi]" adds no location permissions, while the
        // default "[wifi, geo]", used when nothing is stored, adds both.
        String presencePref = sp.getString(c.getResources().getString(R.string.setting_presence_detection_major_allowed_values), "[wifi, geo]");

        // if only "wifi" is selected, we do not need location permissions
        if (presencePref.contains("geo")) {
            permissionList.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
            permissionList.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        permissionList.add(android.Manifest.permission.BLUETOOTH);
        permissionList.add(android.Manifest.permission.BLUETOOTH_ADMIN);

        permissionList.add(android.Manifest.permission.ACCESS_WIFI_STATE);
        permissionList.add(android.Manifest.permission.CHANGE_WIFI_STATE);

        // Calling and audio permissions follow feature settings, so turning a feature on changes
        // what the start-up check demands.
        if(settings.getBoolSetting("page_alarms_create_type_group_call")) {
            permissionList.add(android.Manifest.permission.CALL_PHONE);
        }

        if (settings.getBoolSetting("app_voip__can_call_voip")
                || settings.getBoolSetting("app_alarm_button__add_audio")) {
            permissionList.add(android.Manifest.permission.RECORD_AUDIO);
        }

        // On API 29 exactly, both notification policy and background location are added. On 30 and
        // above only notification policy is added, and below 29 neither.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            permissionList.add(Manifest.permission.ACCESS_NOTIFICATION_POLICY);
            permissionList.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            permissionList.add(Manifest.permission.ACCESS_NOTIFICATION_POLICY);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkDoze(c);
        }

        return permissionList;
    }

    /**
     * Returns true when the app is already exempt from battery optimization. Otherwise, on API
     * 23+, it opens the system request screen and returns false, so false means either a request
     * was shown or the API is below 23.
     */
    public static boolean checkDoze(Context c) {
        Intent intent = new Intent ();
        String packageName = c.getPackageName();
        PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
        //check apiversion >= marshmallow
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (pm.isIgnoringBatteryOptimizations(packageName))
                return true;
            else {
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));
                // NEW_TASK is needed to start an activity from a context that is not an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                c.startActivity(intent);
                return false;
            }
        }
        else
            return false;
    }

    public static boolean checkPhonePermissions(final Context context) {
        // Below API 23, permissions are granted at install time, so no runtime check applies.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        return ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE)  == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean checkLocationPermissions(final Context context) {
        // Only fine location is checked, so coarse location alone counts as not granted.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean checkAccessBackgroundPermissions(final Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean checkAutoRevokePermissions(final Context context) {
        // Reports whether the app is exempt from automatic permission revocation, rather than
        // checking a runtime permission.
        return context.getPackageManager().isAutoRevokeWhitelisted();
    }

    public static boolean checkDrawOnTopPermissions(final Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        // From API 27, canDrawOverlays is relied on alone. API 23 to 26 fall through to the window
        // probe below when it reports false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            return android.provider.Settings.canDrawOverlays(context);
        }

        if (android.provider.Settings.canDrawOverlays(context)) {
            return true;
        }

        try {
            WindowManager mgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (mgr == null) return false; //getSystemService might return null
            View viewToAdd = new View(context);
            // The probe is a 0x0 window that takes neither focus nor touches:
            // TYPE_APPLICATION_OVERLAY on API 26, TYPE_SYSTEM_ALERT on 23 to 25. If adding it
            // succeeds, overlays work in practice, and the view is removed at once.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(0, 0, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSPARENT);
            viewToAdd.setLayoutParams(params);
            mgr.addView(viewToAdd, params);
            mgr.removeView(viewToAdd);
            return true;
        } catch (Exception e) {
            // Any failure to add or remove the window leads to the false below.
            e.printStackTrace();
        }

        return false;
    }

    public static boolean checkCameraPermissions(final Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean checkAudioPermissions(final Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean checkExternalStoragePermissions(final Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static void checkDrawOverlays(final Context context, AlertDialog alertDialog) {
        // Below API 23 the dialog is left untouched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!android.provider.Settings.canDrawOverlays(context)) {
                // The isShowing checks let this run repeatedly without showing the dialog twice or
                // dismissing a dialog that is not showing.
                if (!alertDialog.isShowing()) {
                    alertDialog.show();
                }
            } else { // User has allowed service to draw over apps
                if (alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
            }
        }
    }
}
