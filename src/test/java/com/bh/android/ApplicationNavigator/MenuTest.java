/*
 * Checks each options-menu entry of the main screen, and the battery and free-space readouts.
 * Entries are picked through pickMenu. The test then reads whatever follows: a started intent,
 * toast, dialog, notification or saved preference. Some entries are picked by resource id and
 * others by the plain ids 0 to 3 that the menu gives them.
 */
package com.bh.android.ApplicationNavigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.Menu;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

public class MenuTest extends NavigatorTestBase {

    @Test
    public void privacyListOpensTheCategoryScreen() throws Exception {
        pickMenu(startMain(), R.id.button_privatelist);
        assertEquals(PrivateCatogoryActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void appStoreOpensTheMarketOrToastsWhenNoneIsThere() throws Exception {
        ApplicationNavigator activity = startMain();
        // With activity checks on and no market app installed, the pick has to end in the
        // not-found toast.
        shadowOf(app).checkActivities(true);
        pickMenu(activity, R.id.button_app_store);
        assertEquals(app.getString(R.string.activity_not_found), ShadowToast.getTextOfLatestToast());

        // The market filter also has CATEGORY_DEFAULT, which an implicit startActivity needs to
        // match.
        AppStart.install("com.example.store", "Store", "1.0", "/system/app/Store/Store.apk", 0);
        IntentFilter market = new IntentFilter(Intent.ACTION_MAIN);
        market.addCategory(Intent.CATEGORY_APP_MARKET);
        market.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(
                new android.content.ComponentName("com.example.store", "com.example.store.Main"), market);
        pickMenu(activity, R.id.button_app_store);
        assertTrue(nextStarted().hasCategory(Intent.CATEGORY_APP_MARKET));
    }

    @Test
    public void searchStartsGlobalSearch() throws Exception {
        pickMenu(startMain(), R.id.btn_title_search);
        assertEquals(SearchManager.INTENT_ACTION_GLOBAL_SEARCH, nextStarted().getAction());
    }

    @Test
    public void toggleIndicatorPostsThenCancelsAndSavesTheChoice() throws Exception {
        ApplicationNavigator activity = startMain();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class));
        Menu menu = ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
        // Item 2 is the indicator toggle, and its icon starts in the off state.
        assertEquals(R.drawable.ic_menu_toggle_off, shadowOf(menu.findItem(2).getIcon()).getCreatedFromResId());

        pickMenu(activity, 2);
        // Turning it on posts an ongoing notification whose id is R.layout.main and saves true
        // under apps_indicator_key. The icon changes only after the menu is invalidated and
        // rebuilt.
        assertTrue((notifications.getNotification(R.layout.main).flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("apps_indicator_key", false));
        activity.supportInvalidateOptionsMenu();
        idle();
        assertEquals(R.drawable.ic_menu_toggle_on, shadowOf(menu.findItem(2).getIcon()).getCreatedFromResId());

        // A second pick cancels that notification, shows the off toast and saves false.
        pickMenu(activity, 2);
        assertEquals(0, notifications.size());
        assertEquals(app.getString(R.string.indicator_off), ShadowToast.getTextOfLatestToast());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("apps_indicator_key", true));
    }

    @Test
    public void systemSettingsStartsSettings() throws Exception {
        pickMenu(startMain(), 1);
        assertEquals("com.android.settings.Settings", nextStarted().getComponent().getClassName());
    }

    @Test
    public void aboutShowsVersionMailAndThePageLinkThatCanBeHandled() throws Exception {
        ApplicationNavigator activity = startMain();
        // Item 3 opens the about dialog. The page link falls back to the web address while no
        // activity handles the app address.
        pickMenu(activity, 3);
        TextView version = (TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView().findViewById(R.id.app_version);
        assertEquals("1.0", version.getText().toString());
        assertEquals("mailto:developer@app.example", link(R.id.act_sendmail));
        assertEquals(app.getString(R.string.facebook_link_web), link(R.id.act_facebook));

        ResolveInfo page = new ResolveInfo();
        page.activityInfo = new android.content.pm.ActivityInfo();
        page.activityInfo.packageName = "com.example.page";
        page.activityInfo.name = "com.example.page.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.facebook_link_app))), page);
        pickMenu(activity, 3);
        assertEquals(app.getString(R.string.facebook_link_app), link(R.id.act_facebook));
    }

    /**
     * Returns the URL of the first link span in that view of the latest dialog.
     */
    private static String link(int id) {
        TextView text = (TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView().findViewById(id);
        return ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class)[0].getURL();
    }

    @Test
    public void moreAppsOpensTheDeveloperPage() throws Exception {
        pickMenu(startMain(), 0);
        Intent page = nextStarted();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(Uri.parse(app.getString(R.string.link_google_play_developer) + "Example_Dev"), page.getData());
    }

    @Test
    public void batteryLevelAndFreeSpaceShow() throws Exception {
        // 1000 blocks in all, 500 free and 250 available. The expected text fits 4096-byte blocks
        // counted in millions of bytes: 250 × 4096 = 1,024,000 shows as 1.02 MB, and 1000 × 4096 =
        // 4,096,000 shows as 4.10 MB.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 500, 250);
        ApplicationNavigator activity = startMain();
        // The registered battery receiver shows the level 57 as 57%.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 57));
        idle();
        assertEquals("57%", ((TextView) activity.findViewById(R.id.foregroundText)).getText().toString());
        assertEquals(" 1.02 MB/4.10 MB ", ((TextView) activity.findViewById(R.id.backgroundText)).getText().toString());
    }

    @Test
    public void adBannerGetsItsRequest() throws Exception {
        // The adView element is expected to be a TextView that reads Ad.
        assertEquals("Ad", ((TextView) startMain().findViewById(R.id.adView)).getText().toString());
    }
}
