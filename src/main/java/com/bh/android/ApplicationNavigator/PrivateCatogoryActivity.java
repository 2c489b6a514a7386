/*
 * Screen that lists permission categories and, on a tap, shows a dialog of installed apps whose
 * flags say they request that kind of permission. Each category is identified by the string
 * resource id of its title. That same id serves as the type passed to showRelatedApp, as the
 * switch label and as the dialog title. App data is read from ApplicationNavigator.mApplications.
 * Tapping an app in the dialog opens the system settings page for its package, using an intent
 * chosen by platform level.
 */
package com.bh.android.ApplicationNavigator;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class PrivateCatogoryActivity extends AppCompatActivity {

	private final String LOG_TAG = "BH_" + this.getClass().getSimpleName();
	private static final boolean DBG = false;
	
	private Context mContext = null;
	
	/**
	 * Both lists are static, so all instances share them. Each adapter reads its rows from these
	 * fields by position rather than from its own list.
	 */
	private static ArrayList<CatogoryInfo> mCatogory;
	private static ArrayList<ApplicationInfo> mApps;
	
	// permission categories, identified by their title string ids
	private final int TYPE_BLUETOOTH = R.string.catogory_bluetooth;
	private final int TYPE_CALENDAR = R.string.catogory_canlendar;
	private final int TYPE_CONTACT = R.string.catogory_contact;
	private final int TYPE_GPS = R.string.catogory_lbs;
	private final int TYPE_SDCARD = R.string.catogory_picture;
	/**
	 * TYPE_REMINDER has no row in mCatogoryList, so it never appears on screen, and showRelatedApp
	 * matches no app for it.
	 */
	private final int TYPE_REMINDER = R.string.catogory_reminder;
	
	/**
	 * Each row is {drawable id, title string id}; onCreate turns the five rows into list entries
	 * in this order.
	 */
	private final int[][] mCatogoryList = { 
		    {R.drawable.catogory_gps, TYPE_GPS},
		    {R.drawable.catogory_calendar, TYPE_CALENDAR},
		    {R.drawable.catogory_sd, TYPE_SDCARD},
		    {R.drawable.catogory_bluetooth, TYPE_BLUETOOTH},
		    {R.drawable.catogory_contact, TYPE_CONTACT}
		};
	
	private static final String APP_PKG_PREFIX = "com.android.settings.";
	/**
	 * Extra keys for the settings app's installed-app details screen: the long key serves platform
	 * level 4 and below, the short one levels 5 to 8.
	 */
	private static final String EXTRA_KEY_APP_PKG_NAME_1_6 = APP_PKG_PREFIX + "ApplicationPkgName";
	private static final String EXTRA_KEY_APP_PKG_NAME = "pkg";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.activity_privatelist);
		
		mContext = this;
		
		int catogoryCount = mCatogoryList.length;
		// A fresh category list replaces the static one on every creation. Titles are resolved to
		// text here, so a click is later mapped back to its type by comparing titles.
		mCatogory = new ArrayList<CatogoryInfo>(catogoryCount);

		for(int i=0;i < mCatogoryList.length; i++) {
			CatogoryInfo catogory = new CatogoryInfo();
			
			catogory.title=getString(mCatogoryList[i][1]);
			
			catogory.icon = this.getResources().getDrawable(mCatogoryList[i][0]);
			mCatogory.add(catogory);
		}
		
		// to list the permission categories
		CatogoryAdapter catogoryAdapter = new CatogoryAdapter(this, mCatogory);
		ListView catogoryListView = (ListView) this.findViewById(R.id.all_private);
		catogoryListView.setAdapter(catogoryAdapter);
	    // Row taps go to onCatogoryLaunch, which opens the app dialog for the tapped category.
	    catogoryListView.setOnItemClickListener(new onCatogoryLaunch());
		
	}
	
	private class CatogoryAdapter extends ArrayAdapter<CatogoryInfo>  {
        /**
         * Resource id 0 is passed because getView inflates its own row layout and never falls back
         * to ArrayAdapter's default view.
         */
        public CatogoryAdapter(Context context, ArrayList<CatogoryInfo> apps) {
            super(context, 0, apps);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A ViewHolder keeps references to children views to avoid unneccessary calls
            // to findViewById() on each row.
            ViewHolder holder;
            
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.private_catogory_item, parent, false);

                // Creates a ViewHolder and store references to the two children views
                // we want to bind data to.
                holder = new ViewHolder();
                holder.catogoryIcon = (ImageView) convertView.findViewById(R.id.iconOfprivateCatogory);
                holder.textView = (TextView) convertView.findViewById(R.id.catogory_name);
                convertView.setTag(holder);
            } else {
                // Get the ViewHolder back to get fast access to the TextView
                // and the ImageView.
                holder = (ViewHolder) convertView.getTag();
            }
            
            // Bind the data efficiently with the holder.
            CatogoryInfo catogoryInfo = mCatogory.get(position);
            holder.textView.setText(catogoryInfo.title);
            holder.catogoryIcon.setImageDrawable(catogoryInfo.icon);
            
            return convertView;
        }
    }
	
	static class ViewHolder {
        TextView textView;
        ImageView catogoryIcon;
    }
	
	private class onCatogoryLaunch implements AdapterView.OnItemClickListener {
		
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// Maps the tapped row back to its type by comparing its title with each category
			// string. A title that matches none falls back to the location type set just below.
			CatogoryInfo info = (CatogoryInfo) parent.getItemAtPosition(position);
			
			int checkType = R.string.catogory_lbs;
			if(getString(R.string.catogory_lbs).equals(info.title)) {
				checkType = TYPE_GPS;
			} else if(getString(R.string.catogory_bluetooth).equals(info.title)) {
				checkType = TYPE_BLUETOOTH;
			} else if(getString(R.string.catogory_canlendar).equals(info.title)) {
				checkType = TYPE_CALENDAR;
			} else if(getString(R.string.catogory_contact).equals(info.title)) {
				checkType = TYPE_CONTACT;
			} else if(getString(R.string.catogory_picture).equals(info.title)) {
				checkType = TYPE_SDCARD;
			} else if(getString(R.string.catogory_reminder).equals(info.title)) {
				checkType = TYPE_REMINDER;
			} 
			
			showRelatedApp(checkType);
		}
	}
	
	// to show the apps that request the permissions of the selected category
	private void showRelatedApp(int checkType) {

		// The dialog content is inflated without a parent because the AlertDialog attaches it
		// through setView.
		View appListView = LayoutInflater.from(mContext).inflate(R.layout.applist_dialog, null);
		ListView appList = (ListView) appListView.findViewById(R.id.app_list);

		appList.setOnItemClickListener(new ApplicationDetail());
		
		// The previous result list is cleared and replaced on every call. ApplicationsAdapter
		// reads rows from mApps, so mApps must hold the new list before the adapter is set.
		if(mApps != null) {
			mApps.clear();
			mApps = null;
		} 
		mApps = new ArrayList<ApplicationInfo>();

		// Scans the shared application list once, and an app joins the result when the flag for
		// the chosen type is set. Example: an app requesting only READ_CALENDAR has
		// usePermissionCalendar true, so it appears under the calendar category and under no
		// other.
		for(int i=0; i < ApplicationNavigator.mApplications.size(); i++) {
			ApplicationInfo applicationInfo = ApplicationNavigator.mApplications.get(i);

			boolean isMatched = false;
			switch(checkType) {
    			case R.string.catogory_lbs:
    				if(applicationInfo.usePermissionGPS) {
						isMatched = true;
    				}
				break;
    			case R.string.catogory_bluetooth:
    				if(applicationInfo.usePermissionBluetooth) {
						isMatched = true;
    				}
				break;
    			case R.string.catogory_canlendar:
    				if(applicationInfo.usePermissionCalendar) {
						isMatched = true;
    				}
				break;
    			case R.string.catogory_contact:
    				if(applicationInfo.usePermissionContacts) {
						isMatched = true;
    				}
				break;
    			case R.string.catogory_picture:
    				if(applicationInfo.usePermissionPhoto) {
						isMatched = true;
    				}
				break;
    			// The reminder type has no flag, so it matches nothing and its dialog lists no
    			// apps.
    			case R.string.catogory_reminder:
				break;
			}
			if(isMatched == true) {
				mApps.add(applicationInfo);
			}
			
		}
		
		// to list the apps of the selected category
		ApplicationsAdapter applicationsAdapter = new ApplicationsAdapter(this, mApps);
		appList.setAdapter(applicationsAdapter);
		
		// checkType doubles as the title string id. Back can't dismiss the dialog; only OK can,
		// and its handler adds nothing to the default dismissal.
		new AlertDialog.Builder(mContext)
		.setCancelable(false)   
		.setTitle(checkType)
		.setView(appListView)
		.setPositiveButton(android.R.string.ok,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
											
											}
										}).show();
	}
	
	private class ApplicationsAdapter extends ArrayAdapter<ApplicationInfo> {
        public ApplicationsAdapter(Context context, ArrayList<ApplicationInfo> apps) {
            super(context, 0, apps);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A ViewHolder keeps references to children views to avoid unneccessary calls
            // to findViewById() on each row.
            ListViewHolder holder;
            
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.application, parent, false);

                // Creates a ViewHolder and store references to the two children views
                // we want to bind data to.
                holder = new ListViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.app_icon);
                holder.appNameText = (TextView) convertView.findViewById(R.id.app_name);
                convertView.setTag(holder);
            } else {
                // Get the ViewHolder back to get fast access to the TextView
                // and the ImageView.
                holder = (ListViewHolder) convertView.getTag();
            }
            
            // Bind the data efficiently with the holder.
            ApplicationInfo applicationInfo = mApps.get(position);

            Drawable icon = applicationInfo.icon;
            holder.icon.setImageDrawable(icon);
            holder.appNameText.setText(applicationInfo.title);
            
            return convertView;
        }
    }
	
	static class ListViewHolder {
        TextView appNameText;
        ImageView icon;
    }
	
	private class ApplicationDetail implements AdapterView.OnItemClickListener { 

		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

			ApplicationInfo app = (ApplicationInfo)(parent.getItemAtPosition(position));
			
			// The package name comes from the component that setActivity stored when the list was
			// built.
			String nameOfPackage = app.intent.getComponent().getPackageName();

	        int sdkLevel = Build.VERSION.SDK_INT;	// sdk
	        
			
			// Levels 4 and below, 9 and above, and 5 to 8 each open the details screen
			// differently. The first and last use the explicit InstalledAppDetails activity with a
			// level-specific extra key. Level 9 and above uses the public settings action with a
			// package: URI.
			if(sdkLevel <= Build.VERSION_CODES.DONUT) {	// 1.6 and below
			    Intent intent = new Intent();
			    intent.setAction(Intent.ACTION_VIEW);
			    intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
			    intent.putExtra(EXTRA_KEY_APP_PKG_NAME_1_6, nameOfPackage);
			    
			    mContext.startActivity(intent);
			} else if(sdkLevel >= Build.VERSION_CODES.GINGERBREAD) {	// 2.3 and higher
			    Uri pkgUri = Uri.parse("package:" + nameOfPackage);
			    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkgUri);
			    
			    mContext.startActivity(intent);
			} else {
				Intent intent = new Intent();
			    intent.setAction(Intent.ACTION_VIEW);
			    intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
			    intent.putExtra(EXTRA_KEY_APP_PKG_NAME, nameOfPackage);
			    
			    mContext.startActivity(intent);
			}
		}  
		
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
