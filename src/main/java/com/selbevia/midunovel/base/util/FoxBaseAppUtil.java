/*
 * Wraps PackageManager lookups and ACTION_VIEW intents. The launch methods add
 * FLAG_ACTIVITY_NEW_TASK so that any Context, not only an Activity, can start them, and they
 * swallow failures after printing the stack trace.
 */
package com.selbevia.midunovel.base.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * Installed apps: is one there, open it, install an APK.
 */
public final class FoxBaseAppUtil {

    public static boolean isAppInstall(Context context, String packageName) {
        try {
            // A package that is not installed throws NameNotFoundException, which is the false
            // case.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Starts the system installer on the APK; from Android N on through the SDK's FileProvider.
     */
    public static void openFile(Context context, File apk) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The authority is the host package plus .foxbasefileprovider, so a FileProvider
                // with that authority must be declared and its paths must cover the APK; otherwise
                // getUriForFile throws and nothing opens.
                uri = FileProvider.getUriForFile(context, context.getPackageName() + ".foxbasefileprovider", apk);
                // The installer can read the content URI only through this grant.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                uri = Uri.fromFile(apk);
            }
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Launches the app; false when it has no launcher Activity.
     */
    public static boolean openOtherApp(Context context, String packageName) {
        try {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            // Null is the no-launcher case, and it returns without an exception.
            if (intent == null) {
                return false;
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
