/*
 * Lists every launcher activity on the device in a sorted, scrollable list, beside a strip of
 * favorites and recent tasks, and offers per-app actions through a long-press dialog. onCreate
 * starts and binds NavigatorService. When the binder arrives, readyToLoadApps reuses the service's
 * cached list if it has one and runs UpdateCursorTask. The task's background loadApplications
 * scans the package manager only when no list exists, then sorts the result and hands it back to
 * the service. Completion goes to mHandler as WM_LOADAPP_COMPLETE, which binds the adapter,
 * favorites, recents and listeners on the main thread and sets mReady, the flag most other
 * handlers check before touching the list. Package broadcasts patch the adapter in place, refresh
 * requests wait while the list scrolls, and the screen also shows storage, battery and an optional
 * status-bar indicator.
 */
package com.bh.android.ApplicationNavigator;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.Formatter;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ApplicationNavigator extends AppCompatActivity implements
		AbsListView.OnScrollListener, AdapterView.OnItemLongClickListener {

	private ListView mlistOfAllApps = null;
	private Context mContext = null;
	private ProgressDialog mDialog = null;
	/**
	 * Static so isIndicatorEnabled can use it without an instance; whichever of onCreate or
	 * isIndicatorEnabled runs first creates it.
	 */
	private static SharedPreferences sp = null;
	/**
	 * True from onCreate until the first WM_LOADAPP_COMPLETE is handled. While it is true,
	 * onResume skips reloading favorites and recents, because the first completed load binds them.
	 */
	private static boolean mLaunchNow = false;
	/**
	 * Assigned only when loadApplications actually scans; setupShortcut reads it from a static
	 * context.
	 */
	private static PackageManager manager = null;

	private static final String APPS_INDICATOR_KEY = "apps_indicator_key";
	private static final String CATEGORY_APP_MARKET = "android.intent.category.APP_MARKET";
	private static final String LOG_TAG = "BH_ApplicationNavigator";
	private static final boolean DBG = false;

	private static final String APP_PKG_PREFIX = "com.android.settings.";
	private static final String EXTRA_KEY_APP_PKG_NAME = "pkg";
	/**
	 * Extra key for the legacy installed-app details screen on SDK levels up to DONUT; releases
	 * after DONUT but before GINGERBREAD use EXTRA_KEY_APP_PKG_NAME instead.
	 */
	private static final String EXTRA_KEY_APP_PKG_NAME_1_6 = APP_PKG_PREFIX
			+ "ApplicationPkgName";

	/**
	 * Resolved against Environment.getRootDirectory(), so the file is read from the system
	 * partition, not from app storage.
	 */
	private static final String DEFAULT_FAVORITES_PATH = "etc/favorites.xml";
	private static final String TAG_FAVORITES = "favorites";
	private static final String TAG_FAVORITE = "favorite";
	private static final String TAG_PACKAGE = "package";
	private static final String TAG_CLASS = "class";

	/**
	 * Upper bound passed to getRecentTasks; fewer tasks may come back.
	 */
	private static final int MAX_RECENT_TASKS = 20;

	/**
	 * Compared with the which index from the R.array.select_dialog_items list, so these values
	 * follow that array's order.
	 */
	private static final int SELECTION_TELL_FRIEND = 0;
	private static final int SELECTION_TELL_FRIEND_SMS = 1;
	private static final int SELECTION_CREATE_SHORTCUT = 2;
	private static final int SELECTION_VIEW_INTRODUCTION = 3;
	private static final int SELECTION_CREATE_APPINFO = 4;

	/**
	 * Counter used up by the four initializers below, in order. With DBG false it starts at 0,
	 * giving VIEW_MORE_APPS=0, SYSTEM_SETTINGS=1, SHOW_INDICATOR=2 and ABOUT=3, so reordering the
	 * declarations changes the ids.
	 */
	private static int MENU_ITEM_BASE_INDEX = DBG ? 1 : 0;
	private static final int MENU_ITEM_VIEW_MORE_APPS = MENU_ITEM_BASE_INDEX++;
	private static final int MENU_ITEM_SYSTEM_SETTINGS = MENU_ITEM_BASE_INDEX++;
	private static final int MENU_ITEM_SHOW_INDICATOR = MENU_ITEM_BASE_INDEX++;
	private static final int MENU_ITEM_ABOUT = MENU_ITEM_BASE_INDEX++;

	private TextView mStorageText = null;
	private TextView mBatteryText = null;

	/**
	 * The first app load waits for this callback, because readyToLoadApps and loadApplications
	 * both call mBoundService and need it non-null.
	 */
	private final ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			mBoundService = ((NavigatorService.LocalBinder) service)
					.getService();
			readyToLoadApps();
		}

		public void onServiceDisconnected(ComponentName className) {
			mBoundService = null;
		}
	};

	private boolean mIsBound = false;
	private NavigatorService mBoundService = null;
    private IntentFilter mBatteryFilter = null;

    private BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
        		// level is 0~100
                int level = intent.getIntExtra("level", 0);
        		// A broadcast without the level extra reads as 0 and shows "0%".
        		mBatteryText.setText(level + "%");
        	}
        }
    };

	private TextView mLoadingMsg = null;
	/**
	 * Set in onResume and cleared in onPause; the loading-progress text is only updated while it
	 * is true.
	 */
	private boolean isForeground = false;

	private static final int WM_LOADAPP_COMPLETE = 1001;
	private static final int WM_LOADAPP_START = 1002;
	private static final int WM_LOADAPP = 1003;

	/**
	 * Static fields written by the background scan and read by runnables posted to the main
	 * thread. Each runnable shows whatever values are current when it runs, so displayed counts
	 * can skip numbers.
	 */
	private static int mLoadingAppsCounter = 0;
	private static ApplicationInfo applicationInfo = new ApplicationInfo();

	private WindowManager mWindowManager;
	private TextView mDialogText;
	private boolean mShowing;
	/**
	 * A single instance, so removeCallbacks in onScroll can cancel a hide that is already queued.
	 */
	private final RemoveWindow mRemoveWindow = new RemoveWindow();
	/**
	 * False while a load is in progress. Scrolling letters, long press, package add/remove and
	 * refresh all check it before using the list.
	 */
	private boolean mReady = false;

	/**
	 * Starts as '\0', so the first scroll always counts as a letter change.
	 */
	private char mPrevLetter = '\0';
	private ApplicationsStackLayout mApplicationsStack;

	/**
	 * Also the backing list of the ArrayAdapter built in bindApplications. Adapter insert and
	 * remove therefore change this list, which keeps getView's direct reads by position in step
	 * with the adapter.
	 */
	public static ArrayList<ApplicationInfo> mApplications = null;
	/**
	 * Static, so a recreated activity in the same process reuses the parsed favorites instead of
	 * reading the file again.
	 */
	private static LinkedList<ApplicationInfo> mFavorites = null;
	private ActionBar mActionBar = null;

	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Sent from the background task but handled here on the main thread, because the
			// Handler was created on it. bindApplications has to run first, since it looks up
			// mApplicationsStack, which bindFavorites and bindRecents use.
			case WM_LOADAPP_COMPLETE:
				bindApplications();
				bindFavorites(mLaunchNow);
				bindRecents();
				bindButtons();
				if (mActionBar == null)
					mActionBar = ((AppCompatActivity) mContext)
							.getSupportActionBar();
				mActionBar.setSubtitle("Total Apps: " + mApplications.size());

				// Clearing it after the first completed load lets later onResume calls rebuild
				// favorites and recents.
				if (mLaunchNow)
					mLaunchNow = false;
				if (mDialog != null) {
					mDialog.dismiss();
					mDialog = null;
				}
				// Set only after everything is bound, so the handlers it gates never see a
				// half-built adapter.
				mReady = true;

				updateRefreshStatus();
				break;
			// Queued by readyToLoadApps before the task starts, and messages are handled in order,
			// so this always runs before the matching COMPLETE.
			case WM_LOADAPP_START:
				mReady = false;
				updateRefreshStatus();
				break;
			case WM_LOADAPP:
				readyToLoadApps();
				break;

			}
		}
	};

	private ApplicationsAdapter mApplicationsAdapter = null;

	private final BroadcastReceiver mApplicationsReceiver = new ApplicationsIntentReceiver();

	/**
	 * Fills the about layout with the app version and two text views made fully clickable with
	 * URLSpans. The second link's target resource depends on FeatureList.isFacebookAppExisted.
	 */
	private final MenuItem.OnMenuItemClickListener mAbout = new MenuItem.OnMenuItemClickListener() {
		public boolean onMenuItemClick(MenuItem item) {
			LayoutInflater factory = LayoutInflater.from(mContext);
			final View aboutView = factory.inflate(R.layout.about, null);

			TextView tv = (TextView) aboutView
					.findViewById(R.id.app_version);
			tv.setText(ApplicationNavigator.this.getSoftwareVersion());

			tv = (TextView) aboutView.findViewById(R.id.act_sendmail);
			SpannableString ss = new SpannableString(getText(
					R.string.sendmail).toString());
			// The span runs from 0 to the full text length, so the entire line is one link.
			ss.setSpan(new URLSpan("mailto:developer@app.example"), 0,
					getText(R.string.sendmail).toString().length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tv.setText(ss);
			tv.setMovementMethod(LinkMovementMethod.getInstance());

			tv = (TextView) aboutView.findViewById(R.id.act_facebook);
			ss = new SpannableString(getText(R.string.visitfacebook).toString());
			if(FeatureList.isFacebookAppExisted(mContext)) {
				ss.setSpan(new URLSpan(mContext
								.getString(R.string.facebook_link_app)), 0,
						getText(R.string.visitfacebook).toString().length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			} else {
				ss.setSpan(new URLSpan(mContext
								.getString(R.string.facebook_link_web)), 0,
						getText(R.string.visitfacebook).toString().length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			tv.setText(ss);
			tv.setMovementMethod(LinkMovementMethod.getInstance());

			new AlertDialog.Builder(mContext)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.app_name)
					.setView(aboutView)
					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {
								// Empty listener; the button only dismisses the dialog.
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).show();
			return true;
		}
	};

	/**
	 * Flips the stored indicator preference. When it was on, this cancels the notification posted
	 * under id R.layout.main, the same id setMood uses. When it was off, it posts the notification
	 * through setMood. In both cases it then stores the negated value.
	 */
	private final MenuItem.OnMenuItemClickListener mShowIndicator = new MenuItem.OnMenuItemClickListener() {
		public boolean onMenuItemClick(MenuItem item) {
			SharedPreferences.Editor editor = sp.edit();

			boolean value = isIndicatorEnabled(mContext);
			if (value) {
				NotificationManager notificationManager = (NotificationManager) mContext
						.getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.cancel(R.layout.main);
				Toast.makeText(mContext, getText(R.string.indicator_off),
						Toast.LENGTH_SHORT).show();
			} else {
				setMood(mContext, getText(R.string.indicator_on).toString());
			}
			editor.putBoolean(APPS_INDICATOR_KEY, !value);
			// commit writes synchronously, so the onPrepareOptionsMenu call made for the next menu
			// already sees the new value and shows the matching toggle icon.
			editor.commit();
			return true;
		}
	};

	private final MenuItem.OnMenuItemClickListener mSystemSettings = new MenuItem.OnMenuItemClickListener() {
		public boolean onMenuItemClick(MenuItem item) {

			Intent launchIntent = new Intent(Intent.ACTION_MAIN);
			// Targets the system Settings activity explicitly; startActivitySafely shows a toast
			// if it is missing.
			launchIntent.setClassName("com.android.settings",
					"com.android.settings.Settings");
			startActivitySafely(mContext, launchIntent);
			return true;
		}
	};

	private final MenuItem.OnMenuItemClickListener mMoreApps = new MenuItem.OnMenuItemClickListener() {
		public boolean onMenuItemClick(MenuItem item) {

			// The developer listing URI is the link resource followed by the developer name
			// string.
			Uri uri = Uri.parse(getText(R.string.link_google_play_developer)
					.toString() + "Example_Dev");
			Intent launchIntent = new Intent(Intent.ACTION_VIEW, uri);
			startActivitySafely(mContext, launchIntent);
			return true;
		}
	};

	/**
	 * Counts refresh requests deferred by updateApplist; only whether it is above zero matters.
	 */
	private int mPendingRequestRefresh = 0;
	private boolean mIsScrollingAppList = false;

	/**
	 * Rebuilds the recent-apps strip from the activity manager's recent tasks. Only tasks whose
	 * base intent is MAIN and not HOME and that still resolve to an activity are kept. Entries
	 * equal to a favorite, as judged by ApplicationInfo.equals, are dropped, so mFavorites must
	 * already be non-null when this runs.
	 */
	private void bindRecents() {
		// 取得應用程式列表
		final PackageManager manager = getPackageManager();
		// Collects the recent main tasks from least to most recent, skipping
		// home and the favorites
		final List<ActivityManager.RecentTaskInfo> recentTasks = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE))
				.getRecentTasks(MAX_RECENT_TASKS, 0);
		int numRecentApps = recentTasks.size();
		final ArrayList<ApplicationInfo> recents = new ArrayList<ApplicationInfo>();
		Intent intent;
		ApplicationInfo info;
		// Walks the returned list from its last index down to 0 and adds entries in that order.
		for (int i = numRecentApps - 1; i >= 0; i--) {
			intent = recentTasks.get(i).baseIntent;
			if (Intent.ACTION_MAIN.equals(intent.getAction())
					&& !intent.hasCategory(Intent.CATEGORY_HOME)) {
				info = getApplicationInfo(manager, intent);
				if (info != null) {
					// Keeps the task's own base intent, so tapping the entry relaunches exactly
					// what started that task.
					info.intent = intent;

					if (!mFavorites.contains(info)) {
						recents.add(info);
					}
				}
			}
		}

		mApplicationsStack.setRecents(recents);
	}

	/**
	 * Reads the favorites file only when isLaunching is false or no list exists yet; otherwise it
	 * rebinds the cached list. Both callers in practice pass true after the first load, because
	 * the handler passes mLaunchNow and readyToReLoadRecent runs only when mLaunchNow is false.
	 * The file is therefore parsed once per process unless mFavorites is null.
	 */
	private void bindFavorites(boolean isLaunching) {
		if (!isLaunching || mFavorites == null) {
			if (mFavorites == null) {
				mFavorites = new LinkedList<ApplicationInfo>();
			} else {
				mFavorites.clear();
			}

			// Binds the list before parsing, so the stack shows it cleared even when the file is
			// missing and the early return below skips the final bind.
			mApplicationsStack.setFavorites(mFavorites);

			final File filesDir = new File(Environment.getRootDirectory(),
					DEFAULT_FAVORITES_PATH);

			FileReader favReader;
			try {
				favReader = new FileReader(filesDir);
			} catch (FileNotFoundException e) {
				Log.e(LOG_TAG,
						"Couldn't find or open favorites file " + filesDir);
				return;
			}

			// Parse favorites list
			Intent intent = new Intent(Intent.ACTION_MAIN, null);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);

			final PackageManager packageManager = getPackageManager();
			// Initiate iteration
			XmlPullParser parser;
			try {
				parser = Xml.newPullParser();
				parser.setInput(favReader);
				beginDocument(parser);

				while (true) {
					nextElement(parser);

					String name = parser.getName();

					// Parsing stops at the first start tag that is not a favorite element, and
					// also at end of document, where getName returns null.
					if (!TAG_FAVORITE.equals(name)) {
						break;
					}

					String pkg = parser.getAttributeValue(null, TAG_PACKAGE);
					String cls = parser.getAttributeValue(null, TAG_CLASS);

					ComponentName cn = new ComponentName(pkg, cls);
					intent.setComponent(cn);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					ApplicationInfo info = getApplicationInfo(packageManager,
							intent);
					if (info != null) {
						info.intent = new Intent(intent);
						// addFirst reverses file order, so the last favorite in the file ends up
						// at the head of the list.
						mFavorites.addFirst(info);
					}
				}
			} catch (XmlPullParserException e) {
				// A parse error keeps the entries read so far, and the finally block still closes
				// the reader.
				Log.w(LOG_TAG, "Got exception parsing favorites.", e);
			} catch (IOException e) {
				Log.w(LOG_TAG, "Got exception parsing favorites.", e);
			} finally {
				try {
					favReader.close();
				} catch (IOException e) {
					Log.w(LOG_TAG, "Couldn't close favorites file " + filesDir, e);
				}
			}
		}
		mApplicationsStack.setFavorites(mFavorites);
	}

	/**
	 * Skips to the first start tag and requires it to be the favorites root. The exceptions it
	 * throws are caught in bindFavorites, which leaves the favorites list empty.
	 */
	private static void beginDocument(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		int type;
		while ((type = parser.next()) != XmlPullParser.START_TAG
				&& type != XmlPullParser.END_DOCUMENT) {
			; // Empty loop
		}

		if (type != XmlPullParser.START_TAG) {
			throw new XmlPullParserException("No start tag found");
		}

		if (!parser.getName().equals(TAG_FAVORITES)) {
			throw new XmlPullParserException("Unexpected start tag: found "
					+ parser.getName() + ", expected " + TAG_FAVORITES);
		}
	}

	/**
	 * Stops at the next start tag at any depth, or at end of document, skipping end tags and text
	 * in between.
	 */
	private static void nextElement(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		int type;
		while ((type = parser.next()) != XmlPullParser.START_TAG
				&& type != XmlPullParser.END_DOCUMENT) {
			; // Empty loop
		}
	}

	/**
	 * Returns null when the intent resolves to no activity. Otherwise it fills in the icon and a
	 * title loaded from the activity label, falling back to an empty string so callers never get a
	 * null title.
	 */
	private static ApplicationInfo getApplicationInfo(PackageManager manager,
			Intent intent) {
		final ResolveInfo resolveInfo = manager.resolveActivity(intent, 0);
		if (resolveInfo == null) {
			return null;
		}

		final ApplicationInfo info = new ApplicationInfo();
		final ActivityInfo activityInfo = resolveInfo.activityInfo;
		info.icon = activityInfo.loadIcon(manager);
		if (info.title == null || info.title.length() == 0) {
			info.title = activityInfo.loadLabel(manager);
		}
		if (info.title == null) {
			info.title = "";
		}

		return info;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSoftwareVersion();

        mBatteryFilter = new IntentFilter();
        mBatteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED);

		NavigatorService.isSystemTrigger = false;
		// Started as well as bound, so the service keeps running after onDestroy unbinds. Binding
		// is what delivers onServiceConnected and starts the first load.
		startService(new Intent(ApplicationNavigator.this, NavigatorService.class));
		bindService(new Intent(ApplicationNavigator.this, NavigatorService.class),
				mConnection, Context.BIND_AUTO_CREATE);
		// Tells onDestroy that there is a binding to release.
		mIsBound = true;

		mContext = this;
		if (sp == null)
			sp = PreferenceManager.getDefaultSharedPreferences(mContext);

		setContentView(R.layout.main);

		AdView adView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);

		mLaunchNow = true;
		mLoadingMsg = (TextView) findViewById(R.id.process_status);


        mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The scroll-letter overlay is inflated without a parent and is attached to the window,
        // not to the layout.
        mDialogText = (TextView) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
                inflate(R.layout.list_position, null);
        mDialogText.setVisibility(View.INVISIBLE);

		mStorageText = (TextView)findViewById(R.id.backgroundText);
		mBatteryText = (TextView)findViewById(R.id.foregroundText);

		registerIntentReceivers();

        // Adding the overlay is deferred to a later main-thread message, after onCreate returns.
        // The flags keep it from taking focus or touches, so the list underneath still gets all
        // input.
        mHandler.post(new Runnable() {
            public void run() {
                WindowManager.LayoutParams lp =
                        new WindowManager.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                WindowManager.LayoutParams.TYPE_APPLICATION,
                                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                                PixelFormat.TRANSLUCENT);
                mWindowManager.addView(mDialogText, lp);
            }
        });
	}

	@Override
	protected void onResume() {
		super.onResume();

		isForeground =  true;

		// Before the first load completes, the handler binds favorites and recents itself.
		if (!mLaunchNow) {
			readyToReLoadRecent();
		}

        // Battery changes are a sticky broadcast, so registering here delivers the current level
        // at once. The registration is undone in onPause.
        registerReceiver(mBatteryReceiver, mBatteryFilter);

		updateMemoryStatus();
	}

	/**
	 * Called only when mLaunchNow is false, so bindFavorites gets true and reuses cached
	 * favorites, while recents are always rebuilt.
	 */
	private void readyToReLoadRecent() {
		bindFavorites(!mLaunchNow);
		bindRecents();
	}

	@Override
	protected void onPause() {
		super.onPause();
		isForeground = false;
        if (mBatteryReceiver != null) {
            unregisterReceiver(mBatteryReceiver);
        }

		// Only a fully loaded list is handed to the service, so a later rebind never reuses a
		// partial scan.
		if (mBoundService != null && mReady && mApplications != null)
			mBoundService.setLastApplicationListInfo(mApplications);
	}

	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (mIsBound) {
			unbindService(mConnection);
			mIsBound = false;
		}

		// Pairs with registerIntentReceivers in onCreate.
		unregisterReceiver(mApplicationsReceiver);

	    if (mWindowManager != null && mDialogText != null)
			mWindowManager.removeView(mDialogText);
	}

    /**
     * Hides the overlay but leaves it attached; onScroll shows it again.
     */
    private void removeWindow() {
        if (mShowing) {
            mShowing = false;
            mDialogText.setVisibility(View.INVISIBLE);
        }
    }

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
        // Shows the first letter of the first visible row's title. Each callback requeues the hide
        // 3000 ms ahead, so the overlay disappears three seconds after the last scroll event.
        if (mReady) {
            char firstLetter = mApplications.get(firstVisibleItem).title.charAt(0);
            // The overlay is only made visible again when the letter changes. For example,
            // scrolling from "Maps" to "Music" after a hide leaves it hidden, because both start
            // with 'M'.
            if (!mShowing && firstLetter != mPrevLetter) {
                mShowing = true;
                mDialogText.setVisibility(View.VISIBLE);
            }
            mDialogText.setText(String.valueOf(firstLetter));
            mHandler.removeCallbacks(mRemoveWindow);
            mHandler.postDelayed(mRemoveWindow, 3000);
            mPrevLetter = firstLetter;
        }
	}

	private final class RemoveWindow implements Runnable {
		public void run() {
			removeWindow();
		}
	}

	/**
	 * Consumes the long press once the options dialog is shown, so its release does not also
	 * launch the app.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		if (mReady) {
			final ApplicationInfo app = (ApplicationInfo) (parent
					.getItemAtPosition(position));
			// The package comes from the entry's launch component, which every loaded entry gets
			// through setActivity.
			String nameOfPackage = app.intent.getComponent().getPackageName();
			String nameOfApp = app.title.toString();
			showItemSelection(mContext, nameOfApp, nameOfPackage, app.icon , app.version, app.intent);
			return true;
		}

		return false;
	}

	/**
	 * Static, so it can be shown from other activities with their own context. The dialog header
	 * shows the icon, name and version, and the item list dispatches on the tapped index.
	 */
	public static void showItemSelection(final Context context,
                                         final String nameOfApp, final String nameOfPackage,
                                         final Drawable icon, final String version, final Intent appIntent) {
		LayoutInflater factory = LayoutInflater.from(context);
		final View selectionView = factory.inflate(
				R.layout.app_selection_dialog, null);
		ImageView diIcon = (ImageView) selectionView
				.findViewById(R.id.selected_app_icon);
		diIcon.setImageDrawable(icon);
		TextView diName = (TextView) selectionView
				.findViewById(R.id.selected_app_name);
		diName.setText(nameOfApp);
		diName = (TextView) selectionView.findViewById(R.id.selected_app_version);
		diName.setText("version " + version);

		new AlertDialog.Builder(context)
				.setTitle(R.string.title_options)
				.setIcon(R.drawable.ic_option)
				.setView(selectionView)
				.setPositiveButton(R.string.alert_dialog_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						})
				.setItems(R.array.select_dialog_items,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

								Intent intent;

								switch (which) {
								case SELECTION_TELL_FRIEND:
									doEmailTranscript(context, nameOfApp,
											nameOfPackage);
									break;

								case SELECTION_TELL_FRIEND_SMS:
									doMMSTranscript(context, nameOfApp,
											nameOfPackage);
									break;

								case SELECTION_CREATE_SHORTCUT:
									setupShortcut(context, appIntent);
									break;

								case SELECTION_VIEW_INTRODUCTION:
                                    // Opens the store's details page for the package, through the
                                    // safe launcher.
                                    Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + nameOfPackage);
                                    Intent launchIntent = new Intent(Intent.ACTION_VIEW, uri);
                                    startActivitySafely(context, launchIntent);
                                    break;

								case SELECTION_CREATE_APPINFO:
									// Chooses the details screen by SDK level. At DONUT or below
									// it uses the legacy settings activity with the 1.6 extra key.
									// At GINGERBREAD or above it uses
									// ACTION_APPLICATION_DETAILS_SETTINGS with a "package:" URI.
									// Anything in between, for example level 8, uses the legacy
									// activity with the "pkg" key.
									int sdkLevel = android.os.Build.VERSION.SDK_INT;
				                    if (sdkLevel <= android.os.Build.VERSION_CODES.DONUT) {
				                        intent = new Intent();
				                        intent.setAction(Intent.ACTION_VIEW);
				                        intent.setClassName("com.android.settings",
				                                		"com.android.settings.InstalledAppDetails");
				                        intent.putExtra(EXTRA_KEY_APP_PKG_NAME_1_6, nameOfPackage);
				                        context.startActivity(intent);
				                    } else if (sdkLevel >= android.os.Build.VERSION_CODES.GINGERBREAD) {
				                         Uri pkgUri = Uri.parse("package:" + nameOfPackage);
				                         intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkgUri);
				                         context.startActivity(intent);
				                    } else {
						                intent = new Intent();
						                intent.setAction(Intent.ACTION_VIEW);
						                intent.setClassName("com.android.settings",
						                        "com.android.settings.InstalledAppDetails");
						                intent.putExtra(EXTRA_KEY_APP_PKG_NAME, nameOfPackage);
										context.startActivity(intent);
			                    	}
									break;
								}
							}
						}).show();
	}

	/**
	 * Uses the package's application label and icon, converted to a bitmap, for the shortcut, and
	 * an explicit MAIN intent for the activity it launches. It broadcasts the launcher's
	 * install-shortcut action. If the package cannot be found, it logs the error and sends
	 * nothing.
	 */
	private static void setupShortcut(Context context, Intent appIntent) {
		android.content.pm.ApplicationInfo tempAppInfo;

		try {
			tempAppInfo = manager.getApplicationInfo(appIntent.getComponent()
					.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			Log.w(LOG_TAG, e.toString());
			e.printStackTrace();
			return;
		}

		Intent lastIntent = new Intent(Intent.ACTION_MAIN);
		lastIntent.setClassName(appIntent.getComponent().getPackageName(),
				appIntent.getComponent().getClassName());

		Intent intent = new Intent();
		intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, lastIntent);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
				manager.getApplicationLabel(tempAppInfo));
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON,
				BHAppUtility.drawableToBitmap(manager
						.getApplicationIcon(tempAppInfo)));
		context.sendBroadcast(intent);
	}

	/**
	 * Sends with an empty recipient list, so the user picks the recipients. The body is the store
	 * link resource followed by the package name, and a chooser lets the user pick the mail app.
	 */
	private static void doEmailTranscript(Context context, String appTitle,
			String packageName) {
		String[] mailto = { "" };
		Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
		sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		sendIntent.putExtra(android.content.Intent.EXTRA_EMAIL, mailto);
		sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
				"Share the app info. to you\"" + appTitle + "\"");
		sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, context
				.getText(R.string.link_google_play_package).toString()
				+ packageName);
		sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
		sendIntent.setType("text/html");
		context.startActivity(Intent.createChooser(sendIntent,
				"Choose Email Client"));
	}

	/**
	 * The text goes in the "sms_body" extra, and a chooser lets the user pick the messaging app.
	 */
	private static void doMMSTranscript(Context context, String appTitle,
			String packageName) {
		Intent tellFriendIntent = new Intent(Intent.ACTION_SEND);
		tellFriendIntent.addCategory(Intent.CATEGORY_DEFAULT);
		String mmsContent = "Share app \"" + appTitle + "\" to you : "
				+ context.getText(R.string.link_google_play_package).toString()
				+ packageName;
		tellFriendIntent.putExtra("sms_body", mmsContent);
		tellFriendIntent.setType("text/plain");
		context.startActivity(Intent.createChooser(tellFriendIntent,
				"Choose MMS Client"));
	}

	/**
	 * Shows free and total space of the data partition, each computed as block count times block
	 * size. For example, 1,000,000 available blocks of 4096 bytes give 4,096,000,000 bytes before
	 * formatting.
	 */
	private void updateMemoryStatus() {

		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		
		@SuppressWarnings("deprecation")
		long blockSize = stat.getBlockSize();
		@SuppressWarnings("deprecation")
		long totalSize = stat.getBlockCount();
		@SuppressWarnings("deprecation")
		long availableBlocks = stat.getAvailableBlocks();

		String availString = formatSize(availableBlocks * blockSize);
		String totalString = formatSize(totalSize * blockSize);

		mStorageText.setText(" " + availString + "/" + totalString + " ");
	}

	private String formatSize(long size) {

		// Formatter.formatFileSize chooses the unit and uses the locale of this context.
		return Formatter.formatFileSize(this, size);
	}

	/**
	 * INVISIBLE instead of GONE keeps the loading area's space in the layout, so the list does not
	 * shift when loading ends.
	 */
	private void showNowLoading(boolean status) {
		View displayLoading = this.findViewById(R.id.process_area);
		if (status)
			displayLoading.setVisibility(View.VISIBLE);
		else
			displayLoading.setVisibility(View.INVISIBLE);
	}

	/**
	 * Posts an ongoing, minimum-priority notification whose tap reopens this activity. Its id is
	 * R.layout.main, the same id the indicator toggle cancels.
	 */
	public static void setMood(Context context, String textOfShow) {
		Intent intent = new Intent(context, ApplicationNavigator.class);
		intent.setAction(Intent.ACTION_MAIN);
		
		// FLAG_UPDATE_CURRENT reuses an existing matching PendingIntent and replaces its extras,
		// so repeated calls do not create new ones.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);

		Notification notify = new Notification.Builder(context)
            .setAutoCancel(false)
            .setTicker("this is ticker text")
            .setContentTitle("Apps Navigator")
            .setContentText("press me to navigate all apps.")
            .setSmallIcon(R.drawable.ic_notify)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setPriority(Notification.PRIORITY_MIN)
            .build();

		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// Issue the notification.
		notificationManager.notify(R.layout.main, notify);
	}

	public static boolean isIndicatorEnabled(Context context) {
		if (sp == null)
			sp = PreferenceManager.getDefaultSharedPreferences(context);
		// A missing key reads as false, so the indicator starts off.
		boolean ret = sp.getBoolean(APPS_INDICATOR_KEY, false);
		return ret;
	}

	/**
	 * Wiring is repeated on every completed load, which is harmless because each setter replaces
	 * the previous listener.
	 */
	private void bindButtons() {
		mlistOfAllApps = (ListView) findViewById(R.id.all_apps);

		mlistOfAllApps.setOnItemClickListener(new ApplicationLauncher());
		mlistOfAllApps.setOnScrollListener(this);
		mlistOfAllApps.setOnItemLongClickListener(this);
	}

	private void bindApplications() {
		if (mlistOfAllApps == null) {
			mlistOfAllApps = (ListView) findViewById(R.id.all_apps);
		}

        // A new adapter wraps mApplications on every completed load, so after a reload it points
        // at the freshly built list.
        mApplicationsAdapter = new ApplicationsAdapter(this, mApplications);
		mlistOfAllApps.setAdapter(mApplicationsAdapter);
		mlistOfAllApps.setSelection(0);

		if (mApplicationsStack == null)
			mApplicationsStack = (ApplicationsStackLayout) findViewById(R.id.faves_and_recents);
	}

	/**
	 * Ignored until a load has completed. Each launcher activity of the new package is inserted at
	 * the top, not at its sorted position. For a package with activities A then B, B ends up above
	 * A.
	 */
	private synchronized void addPackage(String packageName) {
		if (packageName != null && packageName.length() > 0) {
			if (mReady) {
				final PackageManager packageManager = getPackageManager();
				final List<ResolveInfo> matches = findActivitiesForPackage(
						packageManager, packageName);

				if (matches.size() > 0) {
					final ApplicationsAdapter adapter = mApplicationsAdapter;
					for (ResolveInfo info : matches) {
						// Notification is turned off so the adapter does not redraw after each
						// insert. The single notifyDataSetChanged afterwards redraws once and
						// turns auto-notify back on.
						adapter.setNotifyOnChange(false);
						adapter.insert(makeAndCacheApplicationInfo(
								packageManager, info, this), 0);
					}

					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Builds a list entry for one resolved activity with title, icon, launch flags and version. If
	 * the package lookup fails, version is left unset. Unlike loadApplications, it sets no
	 * permission, isInternal or isMovable fields.
	 */
	private static ApplicationInfo makeAndCacheApplicationInfo(
			PackageManager manager, ResolveInfo info, Context context) {

		final ComponentName componentName = new ComponentName(
				info.activityInfo.applicationInfo.packageName,
				info.activityInfo.name);
		ApplicationInfo application = new ApplicationInfo();
		updateApplicationInfoTitleAndIcon(manager, info, application,
				context);
		application.setActivity(componentName,
				Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

		try {
			final PackageInfo packageInfo = manager.getPackageInfo(
					componentName.getPackageName(), 0);
			application.version = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return application;
	}

	private static void updateApplicationInfoTitleAndIcon(
			PackageManager manager, ResolveInfo info,
			ApplicationInfo application, Context context) {
		application.title = info.loadLabel(manager);

		// When the label is null, the activity class name is shown instead.
		if (application.title == null) {
			application.title = info.activityInfo.name;
		}

		application.icon = info.loadIcon(manager);
	}

	/**
	 * Queries every launcher activity and keeps those whose package matches. It returns an empty
	 * list when nothing matches or the query returns null.
	 */
	private static List<ResolveInfo> findActivitiesForPackage(
			PackageManager packageManager, String packageName) {
		final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		final List<ResolveInfo> apps = packageManager.queryIntentActivities(
				mainIntent, 0);
		final List<ResolveInfo> matches = new ArrayList<ResolveInfo>();

		if (apps != null) {
			int count = apps.size();

			for (int i = 0; i < count; i++) {
				final ResolveInfo info = apps.get(i);
				final ActivityInfo activityInfo = info.activityInfo;
				if (packageName.equals(activityInfo.packageName)) {
					matches.add(info);
				}
			}
		}

		return matches;
	}

	/**
	 * Collects matches first and removes them in a second pass, because removing while indexing up
	 * to a fixed count would shift later items and skip some.
	 */
	private synchronized void removePackage(String packageName) {
		if (packageName != null && packageName.length() > 0) {
			if (mReady) {
				final ApplicationsAdapter adapter = mApplicationsAdapter;
				final List<ApplicationInfo> toRemove = new ArrayList<ApplicationInfo>();
				final int count = adapter.getCount();

				for (int i = 0; i < count; i++) {
					final ApplicationInfo applicationInfo = adapter.getItem(i);
					final Intent intent = applicationInfo.intent;
					final ComponentName component = intent.getComponent();
					if (packageName.equals(component.getPackageName())) {
						toRemove.add(applicationInfo);
					}
				}

				for (ApplicationInfo info : toRemove) {
					adapter.setNotifyOnChange(false);
					adapter.remove(info);
				}

				// notifyDataSetChanged is only called when something was removed; it also turns
				// the adapter's auto-notify back on.
				if (toRemove.size() > 0) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void registerIntentReceivers() {
		IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
		// Package broadcasts carry a "package:" URI, and without this scheme the filter would
		// match none of them.
		filter.addDataScheme("package");
		registerReceiver(mApplicationsReceiver, filter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The XML menu supplies the toolbar actions, and the four items added below use the
		// counter ids.
		getMenuInflater().inflate(R.menu.action_menu, menu);
		menu.add(0, MENU_ITEM_VIEW_MORE_APPS, 0, R.string.menu_more_apps)
				.setOnMenuItemClickListener(mMoreApps);
		menu.add(0, MENU_ITEM_SHOW_INDICATOR, 0,
				R.string.menu_toggle_indicator)
				.setOnMenuItemClickListener(mShowIndicator)
				.setIcon(R.drawable.ic_menu_toggle_off);

		menu.add(0,
				ApplicationNavigator.MENU_ITEM_SYSTEM_SETTINGS, 0,
				R.string.menu_sys_settings)
				.setOnMenuItemClickListener(mSystemSettings)
				.setIcon(android.R.drawable.ic_menu_preferences);

		menu.add(0, ApplicationNavigator.MENU_ITEM_ABOUT, 0,
				R.string.menu_about)
				.setOnMenuItemClickListener(mAbout)
				.setIcon(android.R.drawable.ic_menu_info_details);
		return true;
	}

	/**
	 * Only the XML menu items reach this switch. The programmatic items have click listeners that
	 * return true, which consumes the event before this method would be called.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {

			case R.id.btn_title_refresh:
				onRefreshClick();
				break;

			case R.id.button_privatelist:
				onPrivatelistClick();
				break;
			case R.id.button_app_store:
				onMarketClick();
				break;
			case R.id.btn_title_search:
				onSearchClick();
				break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem item = menu
				.findItem(MENU_ITEM_SHOW_INDICATOR);
		// The toggle icon is refreshed each time the menu is prepared, so it follows the stored
		// preference.
		boolean value = isIndicatorEnabled(this);
		if (value)
			item.setIcon(R.drawable.ic_menu_toggle_on);
		else
			item.setIcon(R.drawable.ic_menu_toggle_off);

		return true;
	}

	private String getSoftwareVersion() {
		// Returned unchanged if the app's own package lookup fails.
		String verName = "1.00";
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			Log.v(LOG_TAG, info.versionName);
			verName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(LOG_TAG, "Package name not found", e);
		}

		return verName;
	}

	private void updateRefreshStatus() {
		// The loading area is visible exactly while no load has completed.
		showNowLoading(!mReady);
	}

	private void onSearchClick() {
		Intent intent = new Intent();
		intent.setAction(SearchManager.INTENT_ACTION_GLOBAL_SEARCH);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	private void onRefreshClick() {
		updateApplist();
	}

	private void onMarketClick() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(CATEGORY_APP_MARKET);
		startActivitySafely(this, intent);
	}

	private void onPrivatelistClick() {		
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setClass(this, PrivateCatogoryActivity.class);
		startActivitySafely(this, intent);
	}

	/**
	 * Reloads at once only when a load is finished and the list is idle; otherwise the request is
	 * counted. The count is retried only from onScrollStateChanged when scrolling stops, not when
	 * a load finishes.
	 */
	private void updateApplist() {
		if (mReady && !mIsScrollingAppList) {
			resetPendingRequestRefresh();
			readyToReLoadApps();
		} else {
			setPendingRequestRefresh();
		}
	}

	/**
	 * Needs mBoundService to be non-null. A cached list is cloned shallowly, so adapter inserts
	 * and removes change the activity's ArrayList and not the service's. With a list in place,
	 * loadApplications skips the scan and the task only posts completion.
	 */
	private void readyToLoadApps() {
		ArrayList<ApplicationInfo> lastAppListInfo = mBoundService.getLastApplicationListInfo();
		if (lastAppListInfo != null)
			mApplications = (ArrayList<ApplicationInfo>) lastAppListInfo.clone();

		mHandler.sendEmptyMessage(WM_LOADAPP_START);

		final UpdateCursorTask task = new UpdateCursorTask();
		task.execute();
	}

	/**
	 * Nulling both the local list and the service cache is what makes the following
	 * loadApplications rescan every launcher activity instead of reusing old data. The list is
	 * emptied through its adapter, so the ListView is told before it lays out again, and it is not
	 * read until the rescan binds the new one.
	 */
	private void readyToReLoadApps() {
		// Cleared first, so package add/remove, scrolling and long press stop using the adapter
		// while it is emptied and rebuilt.
		mReady = false;
		mApplicationsAdapter.clear();
		mApplications = null;
		mBoundService.setLastApplicationListInfo(null);

		readyToLoadApps();
	}

	static public void startActivitySafely(Context context, Intent intent) {
		// Added so the call also works from a Context that is not an Activity. It changes the
		// caller's intent object, including stored app intents.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, R.string.activity_not_found,
					Toast.LENGTH_SHORT).show();
			Log.e(LOG_TAG, "Secret Setter does not have the permission to launch "
					+ intent
					+ ".Make sure to create a MAIN intent-filter for the corresponding activity"
					+ "or use the exported attribute for this activity");
		}
	}

	/**
	 * Runs on the background task thread and does nothing when a list already exists. For each
	 * launcher activity it records title, explicit launch intent, icon, version, storage location
	 * and five permission flags. It posts progress text to the main thread, then sorts the list
	 * and stores it in the service.
	 */
	private void loadApplications(Context context) {
		if (mApplications == null) {
			if (manager == null)
				manager = context.getPackageManager();

			Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

			List<ResolveInfo> apps = manager.queryIntentActivities(mainIntent, 0);
			if (apps != null) {
				final int count = apps.size();
				if (mApplications == null) {
					mApplications = new ArrayList<ApplicationInfo>(count);
				}
				mApplications.clear();
				for (int i = 0; i < count; i++) {
					ApplicationInfo application = new ApplicationInfo();
					ResolveInfo info = apps.get(i);

					application.title = info.loadLabel(manager);
					// NEW_TASK with RESET_TASK_IF_NEEDED brings an existing task of the app to the
					// front, reset, instead of stacking a new copy.
					application.setActivity(new ComponentName(
							info.activityInfo.applicationInfo.packageName,
							info.activityInfo.name),
							Intent.FLAG_ACTIVITY_NEW_TASK
									| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					application.icon = info.activityInfo.loadIcon(manager);

					PackageInfo packageInfo = null;
					try {
						packageInfo = getPackageManager().getPackageInfo(
								info.activityInfo.packageName,
								PackageManager.GET_PERMISSIONS);
						application.version = packageInfo.versionName;

						String[] requestedPermissions = packageInfo.requestedPermissions;
						// All five flags are reset before the requested-permission scan. An app
						// requesting ACCESS_FINE_LOCATION and READ_CONTACTS ends with only the GPS
						// and contacts flags true.
						application.usePermissionBluetooth = false;
						application.usePermissionCalendar = false;
						application.usePermissionGPS = false;
						application.usePermissionPhoto = false;
						application.usePermissionContacts = false;
						if (requestedPermissions != null) {
							for (int k = 0; k < requestedPermissions.length; k++) {
								String permission = requestedPermissions[k];
								if ("android.permission.ACCESS_COARSE_LOCATION".equals(permission)
										|| "android.permission.ACCESS_FINE_LOCATION".equals(permission)) {
									application.usePermissionGPS = true;
								}
								else if("android.permission.READ_CALENDAR".equals(permission)
										|| "android.permission.WRITE_CALENDAR".equals(permission)) {
									application.usePermissionCalendar = true;
								}
								else if("android.permission.WRITE_EXTERNAL_STORAGE".equals(permission)
										|| "android.permission.READ_EXTERNAL_STORAGE".equals(permission)) {
									application.usePermissionPhoto = true;
								}
								else if("android.permission.BLUETOOTH".equals(permission)) {
									application.usePermissionBluetooth = true;
								}
								else if("android.permission.READ_CONTACTS".equals(permission)) {
									application.usePermissionContacts = true;
								}
							}
						}
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}

					android.content.pm.ApplicationInfo appInfo;
					int FLAG_FORWARD_LOCK = 0x00100000;
					boolean moveDisable = true;
					try {
						appInfo = manager.getApplicationInfo(
								info.activityInfo.packageName,
								PackageManager.GET_UNINSTALLED_PACKAGES);
						String appSourceDir = appInfo.sourceDir;
						// isInternal is set only here, only to true, and only when the source path
						// contains either directory string.
						if (appSourceDir.indexOf("/data/app") != -1
								|| appSourceDir.indexOf("/system/app") != -1) {
							application.isInternal = true;
						}

						// moveDisable becomes false only when FLAG_EXTERNAL_STORAGE is set, so
						// isMovable is true only for apps currently on external storage.
						if ((appInfo.flags & android.content.pm.ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) {
							moveDisable = false;
						} else if ((appInfo.flags & FLAG_FORWARD_LOCK) != 0) {

						} else if (appInfo.flags > 0) {

						}
					} catch (PackageManager.NameNotFoundException e) {
						Log.e(LOG_TAG, "Exception when retrieving"
								+ " package: " + info.activityInfo.packageName, e);
					}
					application.isMovable = !moveDisable;
					mApplications.add(application);

					// Published through static fields so the runnable posted below can read them
					// on the main thread.
					applicationInfo = application;
					mLoadingAppsCounter = i + 1;
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if (isForeground && mLoadingMsg != null)
								mLoadingMsg.setText("<" + mLoadingAppsCounter
										+ ">: "
										+ applicationInfo.title.toString());
						}
					});
				}
			}

			// Sorted by the String that getOrder returns, using String.compareTo, which compares
			// by character code and is case-sensitive.
			Collections.sort(mApplications, new Comparator<ApplicationInfo>() {

				@Override
				public int compare(ApplicationInfo lhs, ApplicationInfo rhs) {
					return ((String) lhs.getOrder())
							.compareTo((String) rhs.getOrder());
				}

			});

			// The service receives this same list object, not a copy.
			mBoundService.setLastApplicationListInfo(mApplications);
		}
	}

	private class UpdateCursorTask extends AsyncTask<Object, Object, Object> {

		@Override
		protected Object doInBackground(Object... params) {

			// Runs off the main thread. The completion message is sent only after the scan, sort
			// and hand-off to the service have all returned.
			loadApplications(mContext);

			mHandler.sendEmptyMessage(WM_LOADAPP_COMPLETE);
			return null;
		}

	}

	private class ApplicationLauncher implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			ApplicationInfo app = (ApplicationInfo) parent
					.getItemAtPosition(position);
			// Launches through startActivitySafely, so a component that is gone shows a toast
			// instead of throwing.
			startActivitySafely(mContext, app.intent);
		}
	}

	private class ApplicationsIntentReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// For a "package:" URI, the scheme-specific part is the bare package name.
			final String packageName = intent.getData()
					.getSchemeSpecificPart();
			final boolean replacing = intent.getBooleanExtra(
					Intent.EXTRA_REPLACING, false);

			if (Intent.ACTION_PACKAGE_CHANGED.equals(action)) {
				// Changed packages are ignored
			} else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
				// Removals that are part of an update are ignored, as are the matching additions
				// below, so an updated app keeps its existing row.
				if (!replacing) {
					removePackage(packageName);
				}
			} else {
				if (!replacing) {
					addPackage(packageName);
				}
			}
		}
	}

	/**
	 * Holds a row's child views on the row's tag, so a recycled row is filled without repeating
	 * findViewById.
	 */
	static class ViewHolder {
	    ImageView appIcon;
	    TextView appName;
	    TextView appVersion;
	    ImageView appLocation;
	}

	private class ApplicationsAdapter extends ArrayAdapter<ApplicationInfo> {
		public ApplicationsAdapter(Context context,
				ArrayList<ApplicationInfo> apps) {
			super(context, 0, apps);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ApplicationInfo info;
			final ViewHolder holder;

			// A null convertView means a new row must be inflated; otherwise the recycled row's
			// holder is reused.
			if (convertView == null) {
				convertView = ApplicationNavigator.this.getLayoutInflater()
						.inflate(R.layout.application, parent, false);
				holder = new ViewHolder ();
				holder.appIcon = (ImageView) convertView
						.findViewById(R.id.app_icon);
				holder.appName = (TextView) convertView
						.findViewById(R.id.app_name);
				holder.appVersion = (TextView) convertView
						.findViewById(R.id.app_version);
				holder.appLocation = (ImageView)convertView
						.findViewById(R.id.location_flag);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Reads mApplications directly, which works because that list is this adapter's
			// backing list.
			info = mApplications.get(position);
			Drawable icon = info.icon;

			holder.appIcon.setImageDrawable(icon);

			holder.appName.setText(info.title);
			holder.appVersion.setText("v" + info.version);
			// A non-movable app shows the "unable to move" flag. A movable one shows the phone
			// flag when isInternal is set and the card flag otherwise.
			if(info.isMovable) {
				if(info.isInternal) {
					holder.appLocation.setImageResource(R.drawable.ic_app_in_phone);
				} else {
					holder.appLocation.setImageResource(R.drawable.ic_app_in_sd);
				}
			} else {
				holder.appLocation.setImageResource(R.drawable.ic_app_unable_to_sd);
			}

			return convertView;
		}

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Any state other than idle counts as scrolling.
		if (scrollState == SCROLL_STATE_IDLE) {
			setIsScrollingNow(false);
			// A refresh deferred during scrolling runs as soon as the list comes to rest.
			if (mPendingRequestRefresh > 0)
				updateApplist();
		} else {
			setIsScrollingNow(true);
		}
	}

	private void setPendingRequestRefresh() {
		++mPendingRequestRefresh;
	}

	private void resetPendingRequestRefresh() {
		mPendingRequestRefresh = 0;
	}

	private void setIsScrollingNow(boolean value) {
		mIsScrollingAppList = value;
	}
}
