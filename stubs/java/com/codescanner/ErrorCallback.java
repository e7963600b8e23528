/*
 * Stand-in for budiyev's code-scanner (CodeScanner 2.x; the code has it under com.codescanner),
 * which no registry here serves: receives what went wrong while scanning.
 */
package com.codescanner;

public interface ErrorCallback {

    void onError(Exception error);
}
