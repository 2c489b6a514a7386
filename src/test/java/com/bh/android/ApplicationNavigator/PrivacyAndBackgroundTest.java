/*
 * Covers the privacy category screen, the boot and self-replace broadcasts, and NavigatorService
 * as holder and builder of the app list. The category test opens PrivateCatogoryActivity with the
 * intent the main menu started, taps each category in turn and reads the list in the dialog each
 * tap opens. The service tests read getLastApplicationListInfo directly.
 */
package com.bh.android.ApplicationNavigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PrivacyAndBackgroundTest extends NavigatorTestBase {

    @Test
    public void eachCategoryListsTheAppsThatAskForItsPermissions() throws Exception {
        pickMenu(startMain(), R.id.button_privatelist);
        // Building the screen from the captured intent gives it the same intent the main screen
        // sent.
        PrivateCatogoryActivity privacy = Robolectric.buildActivity(PrivateCatogoryActivity.class, nextStarted())
                .setup().get();
        ListView categories = (ListView) privacy.findViewById(R.id.all_private);

        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < categories.getCount(); i++) {
            // Each tap opens a new dialog, and idle lets it show before the latest one is read.
            categories.performItemClick(null, i, i);
            idle();
            ListView apps = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()
                    .findViewById(R.id.app_list);
            shown.add(((CatogoryInfo) categories.getItemAtPosition(i)).title + ": " + titles(apps));
        }
        // Each sample app asks for one permission, so each category lists one app. Notes asks for
        // none and appears in no category.
        assertEquals(Arrays.asList("Location: [Maps]", "Calendar: [Calendar]", "Photos and storage: [Gallery]",
                "Bluetooth: [Headset]", "Contacts: [People]"), shown);

        // The latest dialog belongs to the last category, Contacts.
        ListView people = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()
                .findViewById(R.id.app_list);
        installSettingsWithDetailsScreen();
        // Tapping People in the dialog must open its details screen, which
        // installSettingsWithDetailsScreen has just made resolvable.
        people.performItemClick(null, 0, 0);
        Intent details = shadowOf(privacy).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals(Uri.parse("package:com.example.people"), details.getData());
    }

    @Test
    public void bootAndReplacePostTheIndicatorOnlyWhenItIsOn() {
        NotificationManager manager = (NotificationManager) app.getSystemService(NotificationManager.class);
        ShadowNotificationManager notifications = shadowOf(manager);
        ComponentName receiver = new ComponentName(app, AppsReceiver.class);
        // Setting the component sends both broadcasts straight to AppsReceiver. The replace
        // broadcast names this app's own package.
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED).setComponent(receiver);
        Intent replaced = new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + app.getPackageName()))
                .setComponent(receiver);

        app.sendBroadcast(boot);
        app.sendBroadcast(replaced);
        idle();
        // The indicator preference is off by default, so neither broadcast posts anything.
        assertEquals(0, notifications.size());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("apps_indicator_key", true).commit();
        app.sendBroadcast(boot);
        idle();
        assertEquals(1, notifications.size());
        // Clearing the posted notification first means the count of 1 that follows comes from the
        // replace broadcast alone.
        manager.cancelAll();
        app.sendBroadcast(replaced);
        idle();
        assertEquals(1, notifications.size());
    }

    @Test
    public void serviceKeepsTheListForTheNextStart() throws Exception {
        startMain();
        controller.pause().stop().destroy();
        // After the activity is destroyed, the service still holds the seven entries.
        assertEquals(7, service.getLastApplicationListInfo().size());

        AppStart.install("com.example.weather", "Weather", "0.9", "/data/app/w/base.apk", 0);
        ListView list = appList(startMain());
        // Weather was installed after the first start, yet the second start shows the same seven
        // entries without it. The list comes from the service, not from a new scan.
        assertEquals(7, list.getCount());
        assertTrue(!titles(list).contains("Weather"));
    }

    @Test
    public void serviceStartedBySystemBuildsTheListWithPermissionFlags() {
        // With the flag set, the service returns the full list right after create, with no
        // activity involved.
        NavigatorService.isSystemTrigger = true;
        List<ApplicationInfo> apps = Robolectric.buildService(NavigatorService.class).create().get()
                .getLastApplicationListInfo();

        List<String> flags = new ArrayList<String>();
        for (ApplicationInfo info : apps) {
            flags.add(info.title + (info.usePermissionGPS ? " gps" : "") + (info.usePermissionCalendar ? " calendar" : "")
                    + (info.usePermissionPhoto ? " photo" : "") + (info.usePermissionBluetooth ? " bluetooth" : "")
                    + (info.usePermissionContacts ? " contacts" : ""));
        }
        // The shadow hides requested permissions unless GET_PERMISSIONS is passed, so these flags
        // being set means the service asked for them. Notes requests nothing and gets no flag.
        assertEquals(Arrays.asList("Apps Navigator", "Calendar calendar", "Gallery photo", "Headset bluetooth",
                "Maps gps", "Notes", "People contacts"), flags);
    }
}
