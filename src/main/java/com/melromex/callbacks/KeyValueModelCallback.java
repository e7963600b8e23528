/*
 * Defines a listener that receives a KeyValueModel through a parameter named reportModel.
 */
package com.melromex.callbacks;

import com.melromex.model.KeyValueModel;

public interface KeyValueModelCallback {
    void onKeyValueModel(KeyValueModel reportModel);
}
