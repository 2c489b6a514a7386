/*
 * Builds a row of tappable entries from two stored lists, favorites first and recents after.
 * Either setter stores its list and then rebuilds every child from both lists, so the two may be
 * called in any order. A list that is still null adds no entries. Each entry is a single-line
 * TextView with the app's icon above its title, and the entries share the row's width equally.
 */
package com.bh.android.ApplicationNavigator;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * A row of the favorites followed by the recent apps, each shown as its icon over its title.
 * A tap on one starts that app.
 */
public class ApplicationsStackLayout extends LinearLayout {

    /**
     * Null until setFavorites is called; layoutStack skips it while it is null.
     */
    private List<ApplicationInfo> mFavorites;
    private List<ApplicationInfo> mRecents;

    public ApplicationsStackLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFavorites(List<ApplicationInfo> applications) {
        mFavorites = applications;
        layoutStack();
    }

    public void setRecents(List<ApplicationInfo> applications) {
        mRecents = applications;
        layoutStack();
    }

    /**
     * Clearing first lets repeated setter calls replace the entries rather than add duplicates.
     */
    private void layoutStack() {
        removeAllViews();
        addApplications(mFavorites);
        addApplications(mRecents);
    }

    private void addApplications(List<ApplicationInfo> applications) {
        if (applications == null) {
            return;
        }
        // 48 dp in pixels, truncated by the cast: a density of 1.5 gives 72 px. The bounds must be
        // set because setCompoundDrawables draws a drawable at its own bounds.
        final int iconSize = (int) (48 * getResources().getDisplayMetrics().density);
        for (final ApplicationInfo info : applications) {
            TextView view = new TextView(getContext());
            Drawable icon = info.icon;
            if (icon != null) {
                icon.setBounds(0, 0, iconSize, iconSize);
            }
            // A null icon leaves a text-only entry.
            view.setCompoundDrawables(null, icon, null, null);
            view.setText(info.title);
            view.setGravity(Gravity.CENTER_HORIZONTAL);
            view.setSingleLine(true);
            view.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    ApplicationNavigator.startActivitySafely(getContext(), info.intent);
                }
            });
            // A width of 0 with weight 1 splits the row evenly, so four entries each get a
            // quarter.
            addView(view, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }
}
