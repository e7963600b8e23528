/*
 * Stand-in for js-evaluator-for-android (com.evgenii.jsevaluator), which no registry here serves:
 * receives the text of a script's result, or the error that stopped it.
 */
package com.evgenii.jsevaluator.interfaces;

public interface JsCallback {

    void onResult(String result);

    void onError(String errorMessage);
}
