/*
 * Button in the app's bold font; setLocaleText shows a label in the user's language.
 */
package com.melromex.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.melromex.commons.AppFont;
import com.melromex.commons.AppUtils;

public class FontButton extends AppCompatButton {

    public FontButton(Context context) {
        super(context);
        init();
    }

    public FontButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FontButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        AppFont.SEMI_BOLD.applyTo(getContext(), this);
    }

    public void setLocaleText(String text) {
        setText(AppUtils.localize(getContext(), text));
    }
}
