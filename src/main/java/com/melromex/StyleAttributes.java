package com.melromex;

import com.melromex.trackwick.R;

/**
 * Attribute sets read by the app's custom views with obtainStyledAttributes; index 0 of each is
 * the attribute named.
 */
public class StyleAttributes {

    public static final int[] MaxHeightLinearLayout = {R.attr.maxHeight};

    public static final int[] tk_ct = {R.attr.tk_ct};
}
