/*
 * Reacts to boot-completed and package-replaced broadcasts by restoring or clearing the app's
 * status indicator. It asks ApplicationNavigator.isIndicatorEnabled whether to show the indicator,
 * and if so passes the indicator_on text to ApplicationNavigator.setMood.
 */
package com.bh.android.ApplicationNavigator;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

public class AppsReceiver extends BroadcastReceiver {
	private static final String LOG_TAG = "BH_AppsReceiver";
	private final boolean DBG = false;
    private Handler mHandler;
	private NotificationManager mNotificationManager = null;
	
	public AppsReceiver() {        
	    if (mHandler == null) {
	        mHandler = new Handler();
	    }
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		// The manager is fetched lazily on this instance's first broadcast. The cancel removes any
		// indicator with id R.layout.application before the branches below decide whether to show
		// it again.
		if(mNotificationManager == null) {
	    	mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	    	mNotificationManager.cancel(R.layout.application);
		}
		
		if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
			if(ApplicationNavigator.isIndicatorEnabled(context)) {
		    	// to show the indicator
				ApplicationNavigator.setMood(context, context.getText(R.string.indicator_on).toString());
			} else {
	    		// to not show the indicator
				mNotificationManager.cancel(R.layout.application);
			}
		} else if (action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
			// For package broadcasts the data URI has the form package:<name>, so the
			// scheme-specific part is the package name. The contains check reacts only when this
			// app's own package was replaced.
			String packageName = intent.getData().getSchemeSpecificPart();
	    	if(packageName.contains(context.getPackageName())) {// replace app
				if(ApplicationNavigator.isIndicatorEnabled(context)) {
			    	// to show the indicator
					ApplicationNavigator.setMood(context,context.getText(R.string.indicator_on).toString());
				}
	    	}
		}

	}

}
