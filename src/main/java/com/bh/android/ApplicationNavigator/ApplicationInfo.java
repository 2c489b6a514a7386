/*
 * Describes one launchable activity as the lists show it: label, icon, launch intent, version,
 * install location and five permission flags. NavigatorService fills these fields for each
 * launcher activity, and two entries count as equal when both title and activity class name match.
 */
package com.bh.android.ApplicationNavigator;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Drawable;

class ApplicationInfo {
    Drawable icon;
    CharSequence title;
    Intent intent;
    boolean isInternal;
    boolean usePermissionGPS;
	boolean usePermissionBluetooth;
	boolean usePermissionCalendar;
	boolean usePermissionPhoto;
	boolean usePermissionContacts;
    String version;
    boolean isMovable;

    /**
     * Builds the launcher-style MAIN intent for the given component. equals and hashCode read this
     * component back, so this must be called before either is used.
     */
    final void setActivity(ComponentName className, int launchFlags) {
        intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(className);
        intent.setFlags(launchFlags);
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ApplicationInfo)) {
            return false;
        }
        ApplicationInfo that = (ApplicationInfo) other;
        return this.title.equals(that.title) &&
                this.intent.getComponent().getClassName().equals(that.intent.getComponent().getClassName());
    }

    @Override
    public int hashCode() {
        int result;
        // Combines the same two values that equals compares, so equal entries always get the same
        // hash.
        result = (title != null ? title.hashCode() : 0);
        final String name = intent.getComponent().getClassName();
        result = 31 * result + (name != null ? name.hashCode() : 0);
        return result;
    }
    public CharSequence getOrder() {
        return title;

    }
}
