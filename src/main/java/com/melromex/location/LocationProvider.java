package com.melromex.location;

import android.content.Context;

import com.melromex.LocationChangeListener;
import com.melromex.location.config.LocationPriority;
import com.melromex.logging.Logger;

/**
 * A source of location fixes: initialised once with a context and a logger, then started and
 * stopped by a ManagerFactory.ProviderHandle.
 */
public interface LocationProvider {

    void init(Context context, Logger logger);

    void start(LocationChangeListener listener, LocationPriority priority, boolean active);

    void stop();
}
