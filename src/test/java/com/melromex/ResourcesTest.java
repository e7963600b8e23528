package com.melromex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.widget.TextView;

import com.melromex.commons.AppFont;
import com.melromex.trackwick.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void resourcesTheCodeNamesResolve() {
        Context c = RuntimeEnvironment.getApplication();
        assertEquals("Logged out", c.getString(R.string.logged_out));
        // Permission names are looked up in the permission map, so the text is the key itself.
        assertEquals("task_create", c.getString(R.string.task_create));

        TypedArray a = c.obtainStyledAttributes(R.style.full_screen_without_status_bar,
                new int[]{android.R.attr.windowFullscreen, android.R.attr.windowIsFloating});
        assertTrue(a.getBoolean(0, false));
        assertTrue(!a.getBoolean(1, true));
        a.recycle();

        // Tinted in code through a cast to GradientDrawable.
        assertTrue(c.getDrawable(R.drawable.tags_rounded_corners) instanceof GradientDrawable);
        // Decoded as a bitmap for a map marker.
        assertNotNull(BitmapFactory.decodeResource(c.getResources(), R.drawable.ic_manager));
    }

    @Test
    public void appFontLoadsItsAsset() {
        Context c = RuntimeEnvironment.getApplication();
        TextView view = new TextView(c);
        AppFont.SEMI_BOLD.applyTo(c, view);
        assertNotNull(view.getTypeface());
        assertNotSame(Typeface.DEFAULT, view.getTypeface());
    }
}
