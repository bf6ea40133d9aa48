/*
 * Reads the application's own package information through PackageManager, and returns the version
 * name from the manifest.
 */
package common.app.tools;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Facts about the installed application package.
 */
public class AppInfo {
    /**
     * The manifest's versionName, or null when the package can't be read.
     */
    public static String getVersionName(Context context) {
        try {
            // Flags 0 ask for the basic PackageInfo only.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
