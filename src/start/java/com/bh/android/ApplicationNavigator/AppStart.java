package com.bh.android.ApplicationNavigator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: Robolectric is the device. It does the host's part only (sample apps installed in
 * the package manager, a data partition and a battery level, NavigatorService built and its
 * binder registered as the system would),
 * then starts ApplicationNavigator, prints what it lists and writes target/screenshot.png.
 * Run with: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    static final int FLAG_EXTERNAL_STORAGE = android.content.pm.ApplicationInfo.FLAG_EXTERNAL_STORAGE;

    /** Sample launcher apps: package, label, version, source dir, flags, requested permissions. */
    static void installSampleApps() {
        install("com.example.maps", "Maps", "2.1", "/data/app/com.example.maps-1/base.apk",
                FLAG_EXTERNAL_STORAGE, "android.permission.ACCESS_FINE_LOCATION");
        install("com.example.calendar", "Calendar", "1.4", "/mnt/asec/com.example.calendar-1/pkg.apk",
                FLAG_EXTERNAL_STORAGE, "android.permission.READ_CALENDAR");
        install("com.example.gallery", "Gallery", "3.0", "/system/app/Gallery/Gallery.apk", 0,
                "android.permission.READ_EXTERNAL_STORAGE");
        install("com.example.headset", "Headset", "1.0", "/data/app/com.example.headset-1/base.apk", 0,
                "android.permission.BLUETOOTH");
        install("com.example.people", "People", "5.2", "/data/app/com.example.people-1/base.apk", 0,
                "android.permission.READ_CONTACTS");
        install("com.example.notes", "Notes", "1.1", "/data/app/com.example.notes-1/base.apk", 0);
    }

    /** Installs a package with one launcher activity, PKG.Main, as a device would list it. */
    static void install(String pkg, String label, String version, String sourceDir, int flags,
            String... permissions) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = version;
        info.requestedPermissions = permissions.length > 0 ? permissions : null;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = sourceDir;
        info.applicationInfo.flags = flags;
        pm.installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
    }

    /**
     * What the system does on the activity's startService and bindService: it creates the service
     * (after the activity cleared isSystemTrigger) and hands its binder to the connection.
     */
    static NavigatorService bindNavigatorService() {
        Application app = RuntimeEnvironment.getApplication();
        NavigatorService.isSystemTrigger = false;
        NavigatorService service = Robolectric.buildService(NavigatorService.class).create().get();
        ComponentName name = new ComponentName(app, NavigatorService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, NavigatorService.class), name, service.onBind(null));
        return service;
    }

    /** Runs the main looper until the loading area hides after a load. */
    static void waitForLoad(ApplicationNavigator activity) throws InterruptedException {
        View loading = activity.findViewById(R.id.process_area);
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (loading.getVisibility() != View.VISIBLE) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("the app list did not load");
    }

    @Test
    public void start() throws Exception {
        installSampleApps();
        // The device's data partition (4 KiB blocks: 16 GiB, 5 GiB free) and its battery,
        // whose sticky broadcast a receiver gets as soon as it registers.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 4194304, 1310720, 1310720);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(
                new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 76));
        bindNavigatorService();
        ApplicationNavigator activity = Robolectric.buildActivity(ApplicationNavigator.class).setup().get();
        waitForLoad(activity);

        System.out.println(activity.getSupportActionBar().getSubtitle());
        System.out.println("Storage: " + ((TextView) activity.findViewById(R.id.backgroundText)).getText()
                + " Battery: " + ((TextView) activity.findViewById(R.id.foregroundText)).getText());
        ListView list = (ListView) activity.findViewById(R.id.all_apps);
        for (int i = 0; i < list.getCount(); i++) {
            ApplicationInfo app = (ApplicationInfo) list.getItemAtPosition(i);
            System.out.println(app.title + "  v" + app.version);
        }

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
