/*
 * On every process start, initialises the global image loader before any screen can use it, then
 * compares the stored app version with the installed versionCode. Only when they differ does it
 * rebuild the bundled pill's entry, save both the pill list and the downloads, and store the new
 * version.
 */
package com.evvotec.digipill.droid;

import android.app.Application;
import android.content.pm.PackageManager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Sets up the image loader and, on the first start of each app version, registers the bundled
 * pill (its download URI holds a raw resource id, which can change between builds).
 */
public class DigipillApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

        AppSettings settings = new AppSettings(this);
        int versionCode;
        try {
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (settings.getAppVersion() != versionCode) {
            UserPillRepository pills = new UserPillRepository(this);
            DialogHelper.registerTBreakProduct(this, pills);
            pills.savePills(this);
            pills.saveDownloads(this);
            // The version is stored only after both saves; if start-up dies before commitEdits,
            // the registration simply runs again on the next start.
            settings.setAppVersion(versionCode);
            settings.commitEdits();
        }
    }
}
