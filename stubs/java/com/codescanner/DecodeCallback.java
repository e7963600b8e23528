/*
 * Stand-in for budiyev's code-scanner (CodeScanner 2.x; the code has it under com.codescanner),
 * which no registry here serves: receives the code read from a frame.
 */
package com.codescanner;

import com.google.zxing.Result;

public interface DecodeCallback {

    void onDecoded(Result result);
}
