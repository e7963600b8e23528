/*
 * Defines a listener that is handed one loaded User model as its argument.
 */
package com.melromex.callbacks;

import com.melromex.model.User;

public interface UserCallback {
    void onUserLoaded(User user);
}
