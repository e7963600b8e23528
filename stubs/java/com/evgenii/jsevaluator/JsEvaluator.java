/*
 * Stand-in for js-evaluator-for-android (com.evgenii.jsevaluator), which no registry here serves:
 * evaluates JavaScript (the form formulas, such as "3*2") with Mozilla Rhino in place of a
 * WebView, and hands the result as JavaScript's String() of it ("6"), or the error's message, to
 * the callback on the main thread after evaluate returns, as the library does.
 */
package com.evgenii.jsevaluator;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.evgenii.jsevaluator.interfaces.JsCallback;

import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;

public class JsEvaluator {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** The library needs the context for its WebView; Rhino needs none. */
    public JsEvaluator(Context context) {
    }

    public void evaluate(String jsCode, final JsCallback resultCallback) {
        String result = null;
        String error = null;
        org.mozilla.javascript.Context rhino = org.mozilla.javascript.Context.enter();
        try {
            // Interpreted: Android cannot load the classes Rhino would otherwise generate.
            rhino.setOptimizationLevel(-1);
            Scriptable scope = rhino.initSafeStandardObjects();
            Object value = rhino.evaluateString(scope, jsCode, "script", 1, null);
            result = org.mozilla.javascript.Context.toString(value);
        } catch (RhinoException e) {
            error = e.details();
        } finally {
            org.mozilla.javascript.Context.exit();
        }
        if (resultCallback == null) {
            return;
        }
        final String finalResult = result;
        final String finalError = error;
        mainHandler.post(() -> {
            if (finalError != null) {
                resultCallback.onError(finalError);
            } else {
                resultCallback.onResult(finalResult);
            }
        });
    }
}
