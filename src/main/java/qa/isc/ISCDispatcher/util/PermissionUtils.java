package qa.isc.ISCDispatcher.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {

    public static boolean permissionsAlreadyGranted(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static boolean hasAllPermissionsGranted(int[] grantResults) {
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * The permissions whose result is not granted, in request order. The two arrays are matched by
     * index.
     */
    public static String[] whichPermissionsNotGranted(String[] permissions, int[] grantResults) {
        List<String> notGranted = new ArrayList<>();
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                notGranted.add(permissions[i]);
            }
        }
        return notGranted.toArray(new String[0]);
    }

    /**
     * Shows the message in a snackbar. When the user can still be asked for any of the
     * permissions, the snackbar gets an OK action that asks again. Every caller passes false for
     * finishActivityOnDismiss, which nothing here reads.
     */
    public static void displayConditionalPermissionDenialSnackbar(final Activity activity, int messageResId,
                                                                  final String[] permissions, final int requestCode,
                                                                  final boolean finishActivityOnDismiss) {
        boolean canAskAgain = false;
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                canAskAgain = true;
                break;
            }
        }

        Snackbar snackbar = Snackbar.make(activity.findViewById(android.R.id.content), messageResId, Snackbar.LENGTH_LONG);
        if (canAskAgain) {
            snackbar.setAction(android.R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityCompat.requestPermissions(activity, permissions, requestCode);
                }
            });
        }

        snackbar.show();
    }
}
