package com.melromex.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.melromex.BaseActivity;
import com.melromex.commons.TrackApplication;
import com.melromex.commons.AppUtils;
import com.melromex.callbacks.StringResultCallback;
import com.melromex.trackwick.R;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Dialog listing the employee modules as radio buttons to pick one of them
 */
public class ModuleSelectDialog extends Dialog {

    private BaseActivity activity;
    private TrackApplication app;
    private String selectedModule;
    private StringResultCallback callback;
    private ModuleSelectDialog self;
    private static final AtomicInteger idCounter = new AtomicInteger(1);

    /**
     * The context is cast to both TrackApplication (through its application context) and
     * BaseActivity, so it has to be a BaseActivity of this app. selectedModule is null while no
     * module has been chosen; then none starts checked.
     */
    public ModuleSelectDialog(Context context,StringResultCallback callback,String selectedModule) {
        super(context);
        app = (TrackApplication) context.getApplicationContext();
        activity = (BaseActivity) context;
        getWindow().getAttributes().windowAnimations = R.style.CalenderAnimation;  //style id
        // requestFeature only works before content is set; here the constructor runs before
        // onCreate calls setContentView.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // A transparent window background leaves only the rounded drawable set in onCreate
        // visible.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.callback = callback;
        self = this;
        this.selectedModule = selectedModule;
    }

    /**
     * Hands out view ids from a shared counter, starting at 1 and wrapping back to 1 after
     * 0x00FFFFFF, so ids never collide with resource ids that have a nonzero high byte.
     */
    private static int generateViewId() {
        for (;;) {
            final int result = idCounter.get();
            // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
            // The compare-and-set loop retries whenever another thread moved the counter in
            // between, so every caller gets a distinct id until the wrap.
            if (idCounter.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_module_select);

        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radiogroup);
        View cancel = findViewById(R.id.tv_cancel);
        cancel.setOnClickListener(v -> self.dismiss());

        View rootView = findViewById(R.id.ll_root);
        GradientDrawable shape = AppUtils.createRoundedDrawable(TrackApplication.themeColor, 15,
                2, TrackApplication.themeColor);
        rootView.setBackground(shape);

        radioGroup.setOrientation(LinearLayout.VERTICAL);
        List<String> moduleNames = app.getUserData().getEmpModules();
        //dynamically creates radio buttons with module names
        for (String module : moduleNames) {
            RadioButton radioButton = new RadioButton(activity);
            radioButton.setText(module);
            radioButton.setId(generateViewId());
            // The match ignores case, so every module differing only in case from selectedModule
            // starts checked. Each checked button replaces the previous one, so the last match
            // wins.
            if (module.equalsIgnoreCase(selectedModule))
                radioButton.setChecked(true);
            radioButton.setButtonDrawable(R.drawable.radio_btn_selector);
            radioButton.setTextColor(activity.getResources().getColor(R.color.black));
            radioButton.setPadding(activity.iconPaddingLarge, activity.iconPaddingLarge, activity.iconPaddingLarge, activity.iconPaddingLarge);
            radioGroup.addView(radioButton);
        }
        // This listener is attached after the initial checks, so pre-selecting a button does not
        // fire the callback or dismiss the dialog.
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            RadioButton radioBtn = (RadioButton) group.findViewById(checkedId);
            //dismiss dialog if user selects the module, and pass result to the callback
            if (radioBtn.isChecked()) {
                callback.onStringReady(radioBtn.getText().toString());
                self.dismiss();
            }
        });
    }
}
