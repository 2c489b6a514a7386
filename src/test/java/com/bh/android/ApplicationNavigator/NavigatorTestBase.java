/*
 * Shared setup for the screen tests. Before each test it resets chosen static fields of
 * ApplicationNavigator and NavigatorService by reflection, installs the sample apps, and builds
 * the service with its binder registered through AppStart. Helpers start the screen and wait for
 * its load, read titles, pick menu entries, run the main looper and fetch started activities. A
 * package-manager shadow holds back requested permissions unless they are asked for.
 */
package com.bh.android.ApplicationNavigator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ApplicationPackageManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The device as AppStart sets it up, in a fresh process for each test. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NavigatorTestBase.DevicePackageManager.class)
public abstract class NavigatorTestBase {

    /** As on a device, a package's requested permissions come only when GET_PERMISSIONS is asked for. */
    @Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
    public static class DevicePackageManager extends ShadowApplicationPackageManager {
        @Implementation
        @Override
        protected PackageInfo getPackageInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
            // The parent call fills requestedPermissions from the installed PackageInfo. Clearing
            // it when GET_PERMISSIONS is missing means only callers that pass the flag see
            // permissions.
            PackageInfo info = super.getPackageInfo(packageName, flags);
            if ((flags & PackageManager.GET_PERMISSIONS) == 0) {
                info.requestedPermissions = null;
            }
            return info;
        }
    }

    Application app;
    NavigatorService service;
    ActivityController<ApplicationNavigator> controller;

    @Before
    public void setUpDevice() throws Exception {
        // Each named static field is set to null so that a value left by an earlier test cannot
        // carry over.
        clearStatic(ApplicationNavigator.class, "mApplications", "mFavorites", "sp", "manager");
        clearStatic(NavigatorService.class, "mbackupApplications");
        app = RuntimeEnvironment.getApplication();
        AppStart.installSampleApps();
        // The binder is registered before any startMain, so the activity's bind reaches this
        // service.
        service = AppStart.bindNavigatorService();
    }

    /**
     * A name the class does not declare throws NoSuchFieldException and fails setup. A null target
     * works because the fields are static.
     */
    private static void clearStatic(Class<?> owner, String... names) throws Exception {
        for (String name : names) {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /**
     * The controller is kept so that tests can drive pause, stop and destroy afterwards.
     */
    ApplicationNavigator startMain() throws InterruptedException {
        controller = Robolectric.buildActivity(ApplicationNavigator.class).setup();
        AppStart.waitForLoad(controller.get());
        return controller.get();
    }

    static ListView appList(ApplicationNavigator activity) {
        return (ListView) activity.findViewById(R.id.all_apps);
    }

    /**
     * Items are read as the app's own ApplicationInfo type and listed by title, in list order.
     */
    static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            titles.add(((ApplicationInfo) list.getItemAtPosition(i)).title.toString());
        }
        return titles;
    }

    /** Picks an options-menu entry of the action bar, as a tap on it does. */
    static void pickMenu(ApplicationNavigator activity, int id) {
        Toolbar bar = (Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        // Flags 0 run the item's action as a plain tap; idle then runs whatever the action posted.
        bar.getMenu().performIdentifierAction(id, 0);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A Settings app whose application details screen is not the class the app names; starts are checked. */
    void installSettingsWithDetailsScreen() {
        // The details screen is registered under another class name, so only resolution by action
        // and package scheme can reach it.
        ComponentName details = new ComponentName("com.android.settings", "com.android.settings.SubSettings");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(details);
        IntentFilter filter = new IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("package");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(details, filter);
        // With activity checks on, a start that nothing resolves throws instead of being recorded.
        shadowOf(app).checkActivities(true);
    }

    Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }
}
