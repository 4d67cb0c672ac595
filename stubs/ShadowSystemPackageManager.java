/*
 * Stand-in for the host's system package. Under Robolectric the package manager knows no "android"
 * package, so PrintAttributes.MediaSize.getLabel finds no resources for the predefined paper sizes
 * and gives null. As on a device, this shadow answers the system package with the framework's
 * resources, and leaves every other package to Robolectric's own package manager.
 */
package stubs;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowSystemPackageManager extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected Resources getResourcesForApplication(String appPackageName) throws NameNotFoundException {
        return "android".equals(appPackageName) ? Resources.getSystem() : super.getResourcesForApplication(appPackageName);
    }
}
