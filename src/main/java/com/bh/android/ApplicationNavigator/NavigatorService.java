/*
 * Bound service that builds and caches the list of launcher activities, each with its label, icon,
 * version, install location and requested-permission flags. The list lives in a static field, so
 * every instance and every caller of getLastApplicationListInfo sees the same object. onCreate
 * raises the thread priority and, while isSystemTrigger is true, loads the list once. Clients bind
 * through LocalBinder to read or replace the cached list.
 */
package com.bh.android.ApplicationNavigator;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class NavigatorService extends Service {

	private final boolean DBG = false;
	private PackageManager manager = null;
	
	/**
	 * Static switch read in onCreate; when it is false, creating the service skips the initial
	 * load.
	 */
	public static boolean isSystemTrigger = true;
	private final IBinder mBinder = new LocalBinder();
	
    /**
     * Cache shared by all instances; it is null until the first load and again after
     * setLastApplicationListInfo(null).
     */
    private static ArrayList<ApplicationInfo> mbackupApplications;
	
	/**
	 * Hands bound clients in the same process the service object itself, so they can call its
	 * public methods directly.
	 */
	public class LocalBinder extends Binder {
		NavigatorService getService() {
    	    return NavigatorService.this;
    	}
    }

	@Override
	public IBinder onBind(Intent i) {
		return mBinder;
	}	
	
    private void loadApplications(boolean isLaunching, Context ctx) {
        final String LOG_TAG = "BH_NavigatorService";
		
		// With isLaunching true the list is built only when no cache exists yet. With false it is
		// always rebuilt, reusing the same list object after clearing it.
		if((isLaunching && mbackupApplications == null) || !isLaunching) {
	        if(manager == null) {
	            manager = ctx.getPackageManager();
	        }
	        
	        final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
	        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

	        // Returns every activity that answers MAIN with LAUNCHER, which is what a home screen
	        // lists, so one package can yield several entries.
	        final List<ResolveInfo> apps = manager.queryIntentActivities(mainIntent, 0);
	
	        if (apps != null) {
	            final int count = apps.size();
	
	            if (mbackupApplications == null) {
	            	mbackupApplications = new ArrayList<ApplicationInfo>(count);
	            }
	            mbackupApplications.clear();
	            
	            for (int i = 0; i < count; i++) {
	               	ApplicationInfo application = new ApplicationInfo();
	                ResolveInfo info = apps.get(i);
	
	                application.title = info.loadLabel(manager);
	                application.setActivity(new ComponentName(
						info.activityInfo.applicationInfo.packageName,
	                    info.activityInfo.name),
	                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
	                application.icon = info.activityInfo.loadIcon(manager);

					PackageInfo packageInfo = null;
					try {
						packageInfo = getPackageManager().getPackageInfo(info.activityInfo.packageName, PackageManager.GET_PERMISSIONS); 
						application.version = packageInfo.versionName;
						
						String[] requestedPermissions;
						requestedPermissions=packageInfo.requestedPermissions;

						// The flags are reset before scanning so each entry starts with all five
						// false. An app that requests no permissions keeps them all false.
						application.usePermissionBluetooth=false;
						application.usePermissionCalendar=false;
						application.usePermissionGPS=false;
						application.usePermissionPhoto=false;
						application.usePermissionContacts=false;
						if(requestedPermissions != null) {
							for(int j=0; j < requestedPermissions.length; j++) {
							    Log.d(LOG_TAG, "requestedPermissions(" + requestedPermissions[j]);
								String requestPermission = requestedPermissions[j];
								// Several permissions fold into one flag. Either location
								// permission sets GPS, read or write calendar sets Calendar, and
								// read or write external storage sets Photo. Only BLUETOOTH and
								// READ_CONTACTS are checked for the other two flags.
								if("android.permission.ACCESS_COARSE_LOCATION" .equals(requestPermission) ||
								   "android.permission.ACCESS_FINE_LOCATION".equals(requestPermission)) {
							    	// GPS
									application.usePermissionGPS=true;
								} else if("android.permission.READ_CALENDAR".equals(requestPermission) ||
										"android.permission.WRITE_CALENDAR".equals(requestPermission)) {
									application.usePermissionCalendar=true;
								} else if("android.permission.WRITE_EXTERNAL_STORAGE".equals(requestPermission) ||
										"android.permission.READ_EXTERNAL_STORAGE".equals(requestPermission)) {
									application.usePermissionPhoto=true;
								} else if("android.permission.BLUETOOTH".equals(requestPermission)) {
									application.usePermissionBluetooth=true;
								} else if("android.permission.READ_CONTACTS".equals(requestPermission)) {
									application.usePermissionContacts=true;
								} 
							}
						}
						
					} catch (PackageManager.NameNotFoundException e) {
						// When the package lookup fails, packageInfo stays null and the entry is
						// dropped below.
						e.printStackTrace();
					}

	                
	               // Only entries whose PackageInfo was found are added to the cache. isInternal
	               // becomes true when the APK path contains /data/app or /system/app, and stays
	               // false otherwise or when this lookup fails.
	               if(packageInfo != null) {
						try {
						    android.content.pm.ApplicationInfo appInfo = manager.getApplicationInfo(packageInfo.packageName,
						    PackageManager.GET_UNINSTALLED_PACKAGES);
						    String appSourceDir = appInfo.sourceDir;
						    if (appSourceDir.indexOf("/data/app") != -1 || appSourceDir.indexOf("/system/app") != -1) {
								application.isInternal = true;
							}
						} catch (PackageManager.NameNotFoundException ex) {
						    Log.e(LOG_TAG, "Exception when retrieving package: " + packageInfo.versionName, ex);
						}
						
						mbackupApplications.add(application);
	               }
	            }
	            try {
	                // Sorts by label. getOrder returns a CharSequence, so a label that is not a
	                // String makes the cast throw; that is logged, and the list then has no
	                // guaranteed order.
	                Collections.sort(mbackupApplications, new Comparator<ApplicationInfo>() {
						public int compare(ApplicationInfo lhs, ApplicationInfo rhs) {
	        		 		return ((String)lhs.getOrder()).compareTo((String)rhs.getOrder());
	        	   		}
					});   
	            } catch (ClassCastException cce) {
	    			Log.e(LOG_TAG, cce.toString());
	    		}

	        }
        }
    }
    
    public ArrayList<ApplicationInfo> getLastApplicationListInfo() {
    	
    	return mbackupApplications;
    }

    /**
     * Replaces the cache with a shallow copy of the given list. Later adds or removes on the
     * caller's list don't reach the cache, but the ApplicationInfo objects are shared. Passing
     * null drops the cache, so the next load with isLaunching true rebuilds it.
     */
    public void setLastApplicationListInfo(ArrayList<ApplicationInfo> applications) {
    	
    	if(applications != null) {
    		if (mbackupApplications != null) {
    			mbackupApplications.clear();
    		} 
    		mbackupApplications = (ArrayList<ApplicationInfo>) applications.clone();
    	} else {
    		if (mbackupApplications != null) {
    			mbackupApplications.clear();
    		}
    		mbackupApplications = null;
    	}
    }
    
    /**
     * Both calls target the current thread, raising it above the default priority.
     */
    private void setCurrentPriority() {
    	android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
    	android.os.Process.setThreadPriority(android.os.Process.myTid(), android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
    }
    
	@Override
	public void onCreate() {
		setCurrentPriority();
		
    	// to build the application list
    	if(isSystemTrigger == true) {
    		loadApplications(isSystemTrigger, this);
    	}
	}

	@Override
	public void onDestroy() {
	}
}
