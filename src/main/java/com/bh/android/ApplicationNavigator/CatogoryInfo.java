/*
 * Plain holder for one category row: its icon and its resolved title text.
 */
package com.bh.android.ApplicationNavigator;

import android.graphics.drawable.Drawable;

class CatogoryInfo {
    Drawable icon;
    String title;
}
