/*
 * Defines a listener that receives a request code, a result code and an Intent.
 */
package com.melromex.callbacks;

import android.content.Intent;

public interface ActivityResultCallback {
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
