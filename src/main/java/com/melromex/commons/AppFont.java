/*
 * Loads font files from the app's assets as Typeface objects and applies them to TextViews. Each
 * AppFont caches its Typeface on the first applyTo, so each asset is read once, and the Context is
 * used only on that first call.
 */
package com.melromex.commons;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

public class AppFont {

    public final static AppFont BOOK;
    public final static AppFont SEMI_BOLD;
    public final static AppFont LIGHT;

    static {
        BOOK = new AppFont("fonts/Campton-Book.ttf");
        LIGHT = new AppFont("fonts/Campton-Light.ttf");
        SEMI_BOLD = new AppFont("fonts/Campton-SemiBold.ttf");
    }

    private final String fontPath;
    private volatile Typeface typeface;

    private AppFont(String fontPath) {
        this.fontPath = fontPath;
    }

    public void applyTo(Context context, TextView textView) {
        if (typeface == null) {
            synchronized (this) {
                // The second null check inside the lock, together with the volatile field, stops
                // two threads that both saw null from creating the Typeface twice.
                if (typeface == null) {
                    typeface = Typeface.createFromAsset(context.getAssets(), fontPath);
                }
            }
        }
        textView.setTypeface(typeface);
    }

    /**
     * Gives a text view, such as an input the layout does not style, the app's regular font.
     */
    public static class TextViewUtils {
        public static void applyFont(Context context, TextView textView) {
            BOOK.applyTo(context, textView);
        }
    }
}
