/*
 * Drives the main ApplicationNavigator screen on the device that NavigatorTestBase prepares. Each
 * test calls startMain, which waits for the loading area to hide, and then checks one feature: the
 * sorted list and its location flags, taps and long-press actions, the scroll letter, the
 * favorites and recents strip, package broadcasts, or refresh. Started activities are read in
 * order through nextStarted. The main looper is run only through idle or idleFor, so posted work
 * and timed hides happen at known points.
 */
package com.bh.android.ApplicationNavigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.Arrays;

public class MainScreenTest extends NavigatorTestBase {

    @Test
    public void listsEveryLauncherAppSortedWithVersionAndStorage() throws Exception {
        ApplicationNavigator activity = startMain();

        // Starting the screen must also start NavigatorService.
        assertEquals(NavigatorService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        ListView list = appList(activity);
        // Seven titles are expected in alphabetical order; Apps Navigator is not one of the six
        // apps that installSampleApps installs.
        assertEquals(Arrays.asList("Apps Navigator", "Calendar", "Gallery", "Headset", "Maps", "Notes", "People"),
                titles(list));
        assertEquals("Total Apps: 7", activity.getSupportActionBar().getSubtitle());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.process_area).getVisibility());
        // Index 4 is Maps in that order: 0 Apps Navigator, 1 Calendar, 2 Gallery, 3 Headset, 4
        // Maps.
        View maps = list.getAdapter().getView(4, null, list);
        assertEquals("Maps", ((TextView) maps.findViewById(R.id.app_name)).getText().toString());
        assertEquals("v2.1", ((TextView) maps.findViewById(R.id.app_version)).getText().toString());
        // The flags follow from the install data. Maps has FLAG_EXTERNAL_STORAGE and a /data/app
        // source and shows in phone. Calendar has the same flag with an /mnt/asec source and shows
        // on SD. Gallery has no flag and a /system/app source, and shows as unable to move.
        assertEquals(R.drawable.ic_app_in_phone, flag(list, 4));
        assertEquals(R.drawable.ic_app_in_sd, flag(list, 1));
        assertEquals(R.drawable.ic_app_unable_to_sd, flag(list, 2));
    }

    @Test
    public void anAppWhosePackageIsGoneByItsLookupStillLists() throws Exception {
        // Only a resolve entry is added, with no installed PackageInfo, so any package lookup for
        // com.example.gone fails.
        ResolveInfo gone = new ResolveInfo();
        gone.nonLocalizedLabel = "Gone";
        gone.activityInfo = new ActivityInfo();
        gone.activityInfo.name = "com.example.gone.Main";
        gone.activityInfo.packageName = "com.example.gone";
        gone.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        gone.activityInfo.applicationInfo.packageName = "com.example.gone";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), gone);

        ListView list = appList(startMain());
        // Gone sorts between Gallery and Headset, and with no package data it gets the
        // unable-to-move flag.
        assertEquals("Gone", titles(list).get(3));
        assertEquals(R.drawable.ic_app_unable_to_sd, flag(list, 3));
    }

    /**
     * Inflates a fresh row for the position and returns the resource id its location drawable was
     * created from.
     */
    private static int flag(ListView list, int position) {
        ImageView flag = (ImageView) list.getAdapter().getView(position, null, list).findViewById(R.id.location_flag);
        return shadowOf(flag.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void tapStartsTheAppAndAnUntakenIntentToasts() throws Exception {
        ListView list = appList(startMain());
        // With activity checks on, starting an intent that nothing resolves throws, so the second
        // tap, after Maps is removed, has to end in the toast.
        shadowOf(app).checkActivities(true);

        // The view is null; position 4 and id 4 both point at Maps.
        list.performItemClick(null, 4, 4);
        assertEquals(new ComponentName("com.example.maps", "com.example.maps.Main"), nextStarted().getComponent());

        shadowOf(app.getPackageManager()).removePackage("com.example.maps");
        list.performItemClick(null, 4, 4);
        assertEquals(app.getString(R.string.activity_not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressOffersFiveActionsInOrder() throws Exception {
        ListView list = appList(startMain());
        // The share texts are expected to end with the store link prefix followed by the package
        // name.
        String link = app.getString(R.string.link_google_play_package) + "com.example.maps";

        // Each longPress opens a new dialog, and item indexes 0 to 4 are mail, SMS, shortcut,
        // store page and app details.
        View dialog = longPress(list, 4).getView();
        assertEquals("Maps", ((TextView) dialog.findViewById(R.id.selected_app_name)).getText().toString());
        assertEquals("version 2.1", ((TextView) dialog.findViewById(R.id.selected_app_version)).getText().toString());

        longPress(list, 4).clickOnItem(0);
        // The started intent carries the mail intent in EXTRA_INTENT, so the assertions read that
        // inner intent.
        Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("text/html", mail.getType());
        assertEquals("Share the app info. to you\"Maps\"", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(link, mail.getStringExtra(Intent.EXTRA_TEXT));

        longPress(list, 4).clickOnItem(1);
        Intent sms = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", sms.getType());
        assertEquals("Share app \"Maps\" to you : " + link, sms.getStringExtra("sms_body"));

        longPress(list, 4).clickOnItem(2);
        // The shortcut is expected as the first broadcast the application sent, with a bitmap
        // icon.
        Intent shortcut = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
        assertEquals("Maps", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertEquals("com.example.maps.Main",
                ((Intent) shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getComponent().getClassName());
        assertTrue(shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON) instanceof Bitmap);

        longPress(list, 4).clickOnItem(3);
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.example.maps"), nextStarted().getData());

        // Activity checks are on from the tap test's setup, so the details screen must resolve
        // before item 4 is picked.
        installSettingsWithDetailsScreen();
        longPress(list, 4).clickOnItem(4);
        Intent details = nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals(Uri.parse("package:com.example.maps"), details.getData());
    }

    /** The long press is consumed, so its release does not also launch the app. */
    private static ShadowAlertDialog longPress(ListView list, int position) {
        // getChildAt counts only the rows attached now, so the list position is shifted by the
        // first visible position. idle then lets the dialog show.
        assertTrue(list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick());
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(dialog);
    }

    @Test
    public void scrollShowsTheTopLetterForThreeSeconds() throws Exception {
        ApplicationNavigator activity = startMain();
        TextView letter = null;
        // The letter overlay is added straight to the window manager, so it is looked up among
        // those views; the last TextView found is used.
        for (View view : ((ShadowWindowManagerImpl) shadowOf(activity.getWindowManager())).getViews()) {
            if (view instanceof TextView) {
                letter = (TextView) view;
            }
        }
        // Three seconds after start, the first letter shown has already hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.INVISIBLE, letter.getVisibility());

        // Selecting position 1 puts Calendar at the top, so the letter shown is C.
        appList(activity).setSelection(1);
        idle();
        assertEquals("C", letter.getText().toString());
        assertEquals(View.VISIBLE, letter.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.INVISIBLE, letter.getVisibility());
    }

    @Test
    public void favoritesThenRecentsAndATapStartsOne() throws Exception {
        // Headset's task is a home task. The test expects it left out, Maps shown only once as a
        // favorite, and the remaining recents shown as People then Gallery.
        ActivityManager.RecentTaskInfo people = task("com.example.people", false);
        ActivityManager.RecentTaskInfo home = task("com.example.headset", true);
        ActivityManager.RecentTaskInfo maps = task("com.example.maps", false);
        ActivityManager.RecentTaskInfo gallery = task("com.example.gallery", false);
        shadowOf((ActivityManager) app.getSystemService(ActivityManager.class))
                .setRecentTasks(Arrays.asList(gallery, maps, home, people));
        ApplicationsStackLayout stack = (ApplicationsStackLayout) startMain().findViewById(R.id.faves_and_recents);

        // etc/favorites.xml lists Notes, then Maps.
        String[] shown = new String[stack.getChildCount()];
        for (int i = 0; i < shown.length; i++) {
            shown[i] = ((TextView) stack.getChildAt(i)).getText().toString();
        }
        assertEquals(Arrays.asList("Maps", "Notes", "People", "Gallery"), Arrays.asList(shown));
        // Child 1 is Notes and child 3 is Gallery in the expected order.
        stack.getChildAt(1).performClick();
        assertEquals("com.example.notes.Main", nextStarted().getComponent().getClassName());
        stack.getChildAt(3).performClick();
        assertEquals("com.example.gallery.Main", nextStarted().getComponent().getClassName());
    }

    /**
     * The home flag swaps the launcher category for CATEGORY_HOME on the task's base intent.
     */
    private static ActivityManager.RecentTaskInfo task(String pkg, boolean home) {
        ActivityManager.RecentTaskInfo task = new ActivityManager.RecentTaskInfo();
        task.baseIntent = new Intent(Intent.ACTION_MAIN).setClassName(pkg, pkg + ".Main")
                .addCategory(home ? Intent.CATEGORY_HOME : Intent.CATEGORY_LAUNCHER);
        return task;
    }

    @Test
    public void addedPackageGoesOnTopAndRemovedOneLeaves() throws Exception {
        ListView list = appList(startMain());

        // The package is installed before the broadcast so that the lookup it triggers finds the
        // package.
        AppStart.install("com.example.weather", "Weather", "0.9", "/data/app/w/base.apk", 0);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.weather")));
        idle();
        // An added package goes to index 0 instead of its sorted place.
        assertEquals("Weather", titles(list).get(0));

        Intent removed = new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.weather"));
        // A removal marked as replacing keeps the entry, so the count stays at 8: seven plus
        // Weather. A plain removal brings it back to 7.
        app.sendBroadcast(new Intent(removed).putExtra(Intent.EXTRA_REPLACING, true));
        idle();
        assertEquals(8, list.getCount());
        app.sendBroadcast(removed);
        idle();
        assertFalse(titles(list).contains("Weather"));
        assertEquals(7, list.getCount());
    }

    @Test
    public void refreshRescansAndWaitsForTheScrollToStop() throws Exception {
        ApplicationNavigator activity = startMain();
        ListView list = appList(activity);
        AppStart.install("com.example.weather", "Weather", "0.9", "/data/app/w/base.apk", 0);

        // Once a touch scroll has been reported, a refresh is held back, so the list still has 7
        // entries.
        activity.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        pickMenu(activity, R.id.btn_title_refresh);
        assertEquals(7, list.getCount());

        // Reporting idle lets the held rescan run. The rescan sorts its result, so Weather lands
        // last at index 7.
        activity.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        AppStart.waitForLoad(activity);
        assertEquals("Weather", titles(list).get(7));
        assertEquals("Total Apps: 8", activity.getSupportActionBar().getSubtitle());

        // A refresh while the list is idle, then a scroll while it rescans.
        AppStart.install("com.example.clock", "Clock", "1.0", "/data/app/c/base.apk", 0);
        pickMenu(activity, R.id.btn_title_refresh);
        // The scroll comes while the rescan is running, and one second of looper time lets it
        // settle. The rescan still finishes, and Clock sorts in at index 2 after Apps Navigator
        // and Calendar.
        list.scrollListBy(400);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AppStart.waitForLoad(activity);
        assertEquals("Clock", titles(list).get(2));
    }
}
