/*
 * Callback reporting a View together with two float coordinate values.
 */
package com.melromex.views;

import android.view.View;

public interface ViewOffsetListener {
    void onViewOffset(View view, float px, float py);
}
