/*
 * Builds location provider handles that share one Android context and one logger. create passes
 * the context through ManagerBuilder, whose build asks LoggerFactory for a logger using the
 * builder's debug flag, which starts false. Each ProviderHandle calls init on its provider with
 * that context and logger while it is being constructed. Its start and stop calls then forward to
 * the provider, with start also passing the handle's current priority.
 */
package com.melromex;

import android.content.Context;

import com.melromex.location.LocationProvider;
import com.melromex.location.config.LocationPriority;
import com.melromex.location.provider.GpsLocationProvider;
import com.melromex.logging.Logger;
import com.melromex.logging.LoggerFactory;

public class ManagerFactory {

    private Context context;
    private Logger settings;

    private ManagerFactory(Context context, Logger settings) {
        this.context = context;
        this.settings = settings;
    }

    /**
     * No builder setting is changed here, so the logger comes from LoggerFactory.create(false).
     */
    public static ManagerFactory create(Context context) {
        return new ManagerBuilder(context).build();
    }

    public ProviderHandle createDefaultHandle() {
        // The default handle wraps a new GpsLocationProvider bound to the factory's context, at
        // DEFAULT priority.
        return createHandle(new GpsLocationProvider(context));

    }

    public ProviderHandle createHandle(LocationProvider locationProvider) {
        return new ProviderHandle(this, locationProvider);
    }

    public ProviderHandle createHandle(LocationProvider locationProvider,
                                       LocationPriority locationPriority) {
        return new ProviderHandle(this, locationProvider, locationPriority);
    }

    public static class ProviderHandle {

        private LocationPriority priority;
        private LocationProvider provider;
        private boolean active;

        /**
         * Delegates with LocationPriority.DEFAULT, so a handle made without a priority still
         * passes one to start.
         */
        public ProviderHandle(ManagerFactory factory, LocationProvider provider) {
            this(factory, provider, LocationPriority.DEFAULT);
        }

        public ProviderHandle(ManagerFactory factory,
                              LocationProvider provider,
                              LocationPriority priority) {
            this.priority = priority;
            this.active = false;
            this.provider = provider;
            // The provider is initialized here rather than in start, so it already holds the
            // context and logger before any start call.
            this.provider.init(factory.context, factory.settings);
        }

        /**
         * Returns the handle so calls can be chained; the new priority takes effect only at the
         * next start call.
         */
        public ProviderHandle setPriority(LocationPriority priority) {
            this.priority = priority;
            return this;
        }

        public void start(LocationChangeListener listener) {
            if (provider == null) {
                throw new RuntimeException("A provider must be initialized");
            }

            // active is false here, because only the constructor assigns it.
            provider.start(listener, priority, active);
        }

        public void stop() {
            provider.stop();
        }
    }

    public static class ManagerBuilder {

        private final Context context;
        private boolean debug;

        public ManagerBuilder(Context context) {
            this.context = context;
            this.debug = false;
        }

        public ManagerFactory build() {
            return new ManagerFactory(context, LoggerFactory.create(debug));
        }
    }
}
