/*
 * Holds fixed feature switches and an intent category string, plus a check whether any installed
 * activity can view a given link.
 */
package com.bh.android.ApplicationNavigator;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

class FeatureList {
    private static final String LOG_TAG = "BH_FeatureList";
    public static final boolean DBG = false;

	public static final boolean FEATURE_SAMSUNG_APPS = true;
	public static final String CATEGORY_APP_MARKET = "android.intent.category.APP_MARKET";	
	

    /**
     * Check the facebook app is existed or not
     */
    public static boolean isFacebookAppExisted(Context ctx) {
        boolean ret = false;
        PackageManager pm = ctx.getPackageManager();
        
        // The link comes from a string resource. The PackageManager is asked which activities
        // resolve an ACTION_VIEW intent for it, so true means at least one activity can open the
        // link, and a null or empty result gives false.
        String url = ctx.getString(R.string.facebook_link_app);
        Uri uri = Uri.parse(url);

        Intent launchIntent = new Intent(Intent.ACTION_VIEW, uri);
        List<ResolveInfo> apps = pm.queryIntentActivities(launchIntent, 0);

        if(apps != null && apps.size() > 0) {
            ret = true;
        }
        
        return ret;
    }
    
}
