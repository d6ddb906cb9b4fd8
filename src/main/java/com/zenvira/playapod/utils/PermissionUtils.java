/*
 * Checks and requests Android runtime permissions, with Activity, platform Fragment and androidx
 * Fragment versions of most request paths. The int-resource overloads turn resource ids into
 * strings, with 0 giving an empty string, and pass them to the String overloads. Those return
 * false when the permission is already held; otherwise they show an explanatory dialog only when
 * the system asks for a rationale and a message exists, and request directly in every other case.
 * The requestPermissionWithAlert family shows its dialog whenever a message is given. A true
 * return only means a dialog or request was started; the outcome arrives in the caller's
 * onRequestPermissionsResult under the request code passed in.
 */
package com.zenvira.playapod.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.snackbar.Snackbar;
import com.zenvira.playapod.R;
import com.zenvira.playapod.lib.Log;

public class PermissionUtils {

    public static final String TAG = "PermissionUtils";

    /**
     * Request codes come back unchanged in the permission result callback, so callers tell
     * requests apart by these values.
     */
    public static final int GENERIC_REQUEST        = 0x01;

    public static final int STORAGE_REQUEST    = 0x05;
    public static final int NOTIFICATION_REQUEST = 0x06;

    /**
     * Returns false for a null context or permission as well as for a denial, so callers cannot
     * tell those cases apart.
     */
    public static boolean hasPermission(Context context, String permission) {
        if (context == null || permission == null) {
            return false;
        }

        if ( ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED ) {
            return false;
        }

        return true;
    }

    @Deprecated
    public static boolean hasReadPermissions(Context context) {
        return hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @Deprecated
    public static boolean hasWritePermissions(Context context) {
        return hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Android releases before 13 have no runtime notification permission, so this reports true
     * there. Use NotificationUtils.getNotificationStatus to include the app switch and channel
     * settings. A null context still gives false.
     */
    public static boolean hasNotificationPermission(Context context) {
        if(context == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT <  Build.VERSION_CODES.TIRAMISU) {
            return true;
        }
        return hasPermission(context, Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * Reports Do Not Disturb policy access. The user grants it on a system settings screen, not
     * through a runtime dialog, which is why requestDNDPermission opens that screen.
     */
    public static boolean hasDNDPermission(Context context) {
        if(context == null) {
            return false;
        }
        final NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(notificationManager == null) {
            return false;
        }

        return notificationManager.isNotificationPolicyAccessGranted();
    }


    /**
     * Opens this app's system details page, where permissions can be changed even after the system
     * stops showing its own prompt.
     */
    public static void openPermissionSettings(Activity activity) {
        if(activity  == null) {
            return;
        }
        Intent req = new Intent();
        req.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        req.addCategory(Intent.CATEGORY_DEFAULT);
        // The package: URI picks this app's page instead of the list of all apps.
        req.setData(Uri.parse("package:" + activity.getPackageName()));
        // These flags keep the settings screen out of the back stack and the recent apps list, so
        // leaving it returns straight to the app.
        req.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        activity.startActivity(req);
    }

    /**
     * Opens the Do Not Disturb access list and returns true whenever a fragment is given.
     * requestId comes back in the fragment's onActivityResult, but the grant itself is read with
     * hasDNDPermission.
     */
    public static boolean requestDNDPermission(Fragment fragment, int requestId) {
        if(fragment == null) {
            return false;
        }

        Intent req = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
        fragment.startActivityForResult(req, requestId);
        return true;
    }


    /**
     * androidx Fragment counterpart of requestDNDPermission, with the same return rule.
     */
    public static boolean requestDNDPermissionCompat(androidx.fragment.app.Fragment fragment, int requestId) {
        if(fragment == null) {
            return false;
        }

        Intent req = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
        fragment.startActivityForResult(req, requestId);
        return true;
    }

    /**
     * Returns true only when a rationale dialog or the system request was started. It returns
     * false for contexts that are not an AppCompatActivity and when hasNotificationPermission
     * already holds, which covers every release before Android 13. NotificationUtils relies on
     * that false to fall back to app settings.
     */
    public static boolean requestNotificationPermission(Context context, String rationale) {
        if (!(context instanceof AppCompatActivity)) {
            return false;
        }

        if(hasNotificationPermission(context)) {
            return false;
        }

        final AppCompatActivity activity = (AppCompatActivity)context;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            final String perm = Manifest.permission.POST_NOTIFICATIONS;

            // The dialog appears only when the system asks for a rationale and text is supplied.
            // NotificationUtils passes null, so its calls always go straight to the system
            // request.
            if (activity.shouldShowRequestPermissionRationale(perm) &&
                rationale != null &&
                rationale.length() > 0) {

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(activity.getString(R.string.manage_permissions_title));
                builder.setMessage(rationale);
                builder.setNegativeButton(R.string.option_cancel, null);
                builder.setPositiveButton(R.string.option_proceed, (dialog, which) -> {
                    ActivityCompat.requestPermissions(activity, new String[] { perm }, NOTIFICATION_REQUEST);
                });
                builder.setCancelable(false);
                AlertDialog dlg = builder.create();
                dlg.show();
                return true;
            } else {

                ActivityCompat.requestPermissions(activity, new String[] { perm }, NOTIFICATION_REQUEST);
                return true;
            }
        }

        return false;
    }

    /**
     * Resource id 0 becomes an empty string. An empty message means the request goes out without a
     * rationale dialog, under STORAGE_REQUEST.
     */
    @Deprecated
    public static boolean requestWritePermissions(Activity activity, int titleId, int stringId) {
        if(activity == null) {
            return false;
        }

        String title = titleId != 0 ? activity.getString(titleId) : "";
        String message = stringId != 0 ? activity.getString(stringId) : "";

        return requestWritePermissions(activity, title, message);
    }

    /**
     * Platform Fragment counterpart; the strings come from the fragment's resources, and the
     * result goes to the fragment's own callback.
     */
    @Deprecated
    public static boolean requestWritePermissions(Fragment fragment, int titleId, int stringId) {
        if(fragment  == null) {
            return false;
        }

        String title = titleId != 0 ? fragment.getString(titleId) : "";
        String message = stringId != 0 ? fragment.getString(stringId) : "";

        return requestWritePermissions(fragment, title, message);
    }

    /**
     * Fixes the request code to STORAGE_REQUEST, so storage results are recognised by that value.
     */
    @Deprecated
    public static boolean requestWritePermissions(Activity activity, String title, String stringId) {
        return requestPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, STORAGE_REQUEST, title, stringId);
    }

    @Deprecated
    public static boolean requestWritePermissions(Fragment fragment, String title, String stringId) {
        return requestPermission(fragment, Manifest.permission.WRITE_EXTERNAL_STORAGE, STORAGE_REQUEST, title, stringId);
    }

    /**
     * Unlike requestPermission, the dialog appears whenever a message is given, whether or not the
     * system asks for a rationale, and the title is always manage_permissions_title. With no
     * message it passes ids 0 to requestPermission, which yields an empty message and a direct
     * request. It returns false for a null activity, an empty permission or a permission already
     * held.
     */
    public static boolean requestPermissionWithAlert(Activity activity, String permission, int requestId, String stringId) {
        if(activity == null) {
            return false;
        }

        if(permission == null || permission.length() <= 0) {
            return false;
        }

        if(hasPermission(activity, permission)) {
            return false;
        }

        boolean hasString = (stringId != null && stringId.length() > 0);
        if(!hasString) {
            return requestPermission(activity, permission, requestId, 0, 0);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.manage_permissions_title));
        builder.setMessage(stringId);
        builder.setNegativeButton(R.string.option_cancel, null);
        // The request starts only on Proceed. Cancel requests nothing, so the caller gets no
        // result callback.
        builder.setPositiveButton(R.string.option_proceed, (dialog, which) -> {
            String[] perms = {permission};
            ActivityCompat.requestPermissions(activity, perms , requestId);
        });
        builder.setCancelable(false);

        AlertDialog dlg = builder.create();
        dlg.show();

        return true;
    }

    /**
     * Same as the Activity version, but checks against the fragment's activity and returns false
     * when the fragment is detached. The request goes through Fragment.requestPermissions.
     */
    public static boolean requestPermissionWithAlert(Fragment fragment, String permission, int requestId, String stringId) {
        if(fragment == null) {
            return false;
        }

        if(permission == null || permission.length() <= 0) {
            return false;
        }

        // Permission checks need a Context, and a detached fragment has none, so the request is
        // abandoned.
        Context context = fragment.getActivity();
        if(context == null) {
            return false;
        }

        if(hasPermission(context, permission)) {
            return false;
        }

        boolean hasString = (stringId != null && stringId.length() > 0);
        if(!hasString) {
            return requestPermission(fragment, permission, requestId, 0, 0);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.manage_permissions_title));
        builder.setMessage(stringId);
        builder.setNegativeButton(R.string.option_cancel, null);
        builder.setPositiveButton(R.string.option_proceed, (dialog, which) -> {

            String[] perms = {permission};
            // Requesting through the fragment sends the result to the fragment's
            // onRequestPermissionsResult instead of the activity's.
            fragment.requestPermissions(perms, requestId);
        });
        builder.setCancelable(false);

        AlertDialog dlg = builder.create();
        dlg.show();

        return true;
    }

    /**
     * androidx Fragment version of requestPermissionWithAlert. Its checks run against the hosting
     * activity, and its result goes to the androidx fragment's callback.
     */
    public static boolean requestPermissionWithAlertCompat(androidx.fragment.app.Fragment fragment, String permission, int requestId, String stringId) {
        if(fragment == null) {
            return false;
        }

        if(permission == null || permission.length() == 0) {
            return false;
        }

        Context context = fragment.getActivity();
        if(context == null) {
            return false;
        }

        if(hasPermission(context, permission)) {
            return false;
        }

        boolean hasString = (stringId != null && stringId.length() > 0);
        if(!hasString) {
            return requestPermissionCompat(fragment, permission, requestId, 0, 0);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle( context.getString(R.string.manage_permissions_title));
        builder.setMessage(stringId);
        builder.setNegativeButton(R.string.option_cancel, null);
        builder.setPositiveButton(R.string.option_proceed, (dialog, which) -> {

            String[] perms = {permission};
            fragment.requestPermissions(perms, requestId);
        });
        builder.setCancelable(false);

        AlertDialog dlg = builder.create();
        dlg.show();

        return true;
    }

    /**
     * Resolves the title and message ids, with 0 giving an empty string, then delegates. An empty
     * message rules out the rationale dialog.
     */
    public static boolean requestPermission(Activity activity, String permission, int requestId, int titleId, int stringId) {
        if(activity == null) {
            return false;
        }

        String title = titleId != 0 ? activity.getString(titleId) : "";
        String message = stringId != 0 ? activity.getString(stringId) : "";

        return requestPermission(activity, permission, requestId, title, message);
    }

    /**
     * Platform Fragment version; resource lookup goes through the fragment, which must be attached
     * for getString to work.
     */
    public static boolean requestPermission(Fragment fragment, String permission, int requestId, int titleId, int stringId) {
        if(fragment == null) {
            return false;
        }

        String title = titleId != 0 ? fragment.getString(titleId) : "";
        String message = stringId != 0 ? fragment.getString(stringId) : "";

        return requestPermission(fragment, permission, requestId, title, message);
    }

    /**
     * The fragment's static type selects the androidx requestPermission overload below.
     */
    public static boolean requestPermissionCompat(androidx.fragment.app.Fragment fragment, String permission, int requestId, int titleId, int stringId) {
        if(fragment == null) {
            return false;
        }

        String title = titleId != 0 ? fragment.getString(titleId) : "";
        String message = stringId != 0 ? fragment.getString(stringId) : "";

        return requestPermission(fragment, permission, requestId, title, message);
    }

    /**
     * Example: on the first request the system asks for no rationale, so the system prompt opens
     * at once. After one denial it asks for a rationale, and with a message the app dialog comes
     * first, then the prompt on Proceed. Both paths return true.
     */
    public static boolean requestPermission(Activity activity, String permission, int requestId, String title, String message) {
        if(activity == null) {
            return false;
        }

        if(permission == null || permission.length() <= 0) {
            return false;
        }

        if(hasPermission(activity, permission)) {
            return false;
        }

        Log.d(TAG, "Requesting permission: "+permission);

        boolean hasString = (message != null && message.length() > 0);

        // Both conditions must hold. When a rationale is due but the message is empty, the request
        // goes out directly instead of showing a dialog with no text.
        if(ActivityCompat.shouldShowRequestPermissionRationale(activity, permission) && hasString) {

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setNegativeButton(R.string.option_cancel, null);
            builder.setPositiveButton(R.string.option_proceed, (dialog, which) -> {

                String[] perms = {permission};
                ActivityCompat.requestPermissions(activity, perms, requestId);
            });
            builder.setCancelable(false);

            AlertDialog dlg = builder.create();
            dlg.show();
        } else {

            String[] perms = {permission};
            ActivityCompat.requestPermissions(activity, perms, requestId);
        }

        return true;
    }

    /**
     * Checks use the fragment's activity, while requests go through the fragment so that it
     * receives the result. A detached fragment gives false.
     */
    public static boolean requestPermission(Fragment fragment, String permission, int requestId, String title, String message) {
        if(fragment == null) {
            return false;
        }

        if(permission == null || permission.length() <= 0) {
            return false;
        }

        Activity activity = fragment.getActivity();
        if(activity == null) {
            return false;
        }

        if(hasPermission(activity, permission)) {
            return false;
        }

        Log.d(TAG, "Requesting permission: "+permission);

        boolean hasString = (message != null && message.length() > 0);

        if(ActivityCompat.shouldShowRequestPermissionRationale(activity, permission) && hasString) {

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setNegativeButton(R.string.option_cancel, null);
            builder.setPositiveButton(R.string.option_proceed, (dialog, which) -> {
                String[] perms = {permission};
                fragment.requestPermissions(perms, requestId);
            });
            builder.setCancelable(false);

            AlertDialog dlg = builder.create();
            dlg.show();
        } else {

            String[] perms = {permission};
            fragment.requestPermissions(perms, requestId);
        }

        return true;
    }

    /**
     * androidx Fragment version with the same steps. getActivity returns a FragmentActivity, which
     * serves both as the Context for the permission check and as the dialog owner.
     */
    public static boolean requestPermission(androidx.fragment.app.Fragment fragment, String permission, int requestId, String title, String message) {
        if(fragment == null) {
            return false;
        }

        if(permission == null || permission.length() <= 0) {
            return false;
        }

        FragmentActivity activity = fragment.getActivity();
        if(activity == null) {
            return false;
        }

        if(hasPermission(activity, permission)) {
            return false;
        }

        Log.d(TAG, "Requesting permission: "+permission);

        boolean hasString = (message != null && message.length() > 0);

        if(ActivityCompat.shouldShowRequestPermissionRationale(activity, permission) && hasString) {

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setNegativeButton(R.string.option_cancel, null);
            builder.setPositiveButton(R.string.option_proceed, (dialog, which) -> {
                String[] perms = {permission};
                fragment.requestPermissions(perms, requestId);
            });
            builder.setCancelable(false);

            AlertDialog dlg = builder.create();
            dlg.show();
        } else {

            String[] perms = {permission};
            fragment.requestPermissions(perms, requestId);
        }

        return true;
    }

    /**
     * Does nothing for contexts that are not an Activity, such as an application or service
     * context. Passing a null anchor makes the overload below fall back to the content view's
     * root.
     */
    public static void showRationaleSnack(Context context, String stringId) {
        if(!(context instanceof Activity)) {
            return;
        }
        Activity activity = (Activity)context;

        showRationaleSnack(activity, null, stringId);
    }

    /**
     * Shows a long snackbar with an action that opens the app's details settings, where the user
     * can grant a permission the system no longer prompts for. It shows nothing for a null
     * activity or empty text.
     */
    public static void showRationaleSnack(Activity activity, View anchor, String stringId) {
        if(activity == null) {
            return;
        }

        if(stringId == null || stringId.length() == 0) {
            return;
        }

        // Without an anchor, the root of the activity's content view is used. If the layout is not
        // inflated yet, findViewById returns null, and no snackbar is shown.
        if(anchor == null) {
            View view = activity.findViewById(android.R.id.content);
            if(view != null) {
                anchor = view.getRootView();
            }
            if(anchor == null) {
                return;
            }
        }

        Snackbar snackbar = Snackbar.make(anchor, stringId, Snackbar.LENGTH_LONG);
        snackbar.setAction(R.string.app_settings, v -> PermissionUtils.openPermissionSettings(activity));
        snackbar.show();
    }

}
