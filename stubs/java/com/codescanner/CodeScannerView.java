/*
 * Stand-in for budiyev's code-scanner (CodeScanner 2.x; the code has it under com.codescanner),
 * which no registry here serves: the layout view the camera preview is shown in. The camera is
 * the device's, so there is no preview to show; the view stays black.
 */
package com.codescanner;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CodeScannerView extends FrameLayout {

    public CodeScannerView(Context context) {
        this(context, null);
    }

    public CodeScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
    }
}
