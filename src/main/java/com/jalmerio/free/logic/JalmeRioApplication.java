/*
 * Keeps the application context in a static field for code that has no Context of its own. Also
 * registers the local certificate store as a security provider.
 */
package com.jalmerio.free.logic;

import android.app.Application;
import android.content.Context;

import java.security.Provider;
import java.security.Security;

public class JalmeRioApplication extends Application {
    /** Name of the provider under which the app's local certificate store is registered. */
    public static final String LOCAL_CERTIFICATE_PROVIDER = "LocalCertificateKeyStoreProvider";

    private static Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();
        // getContext returns null until this runs, so nothing may use it before the application is
        // created.
        mContext = getApplicationContext();
    }

    public static Context getContext() {
        return mContext;
    }

    /**
     * Registers the app's local certificate store, KeyStore type "LocalCertificateStore", once.
     */
    public static void initLocalCertificateKeyStoreProvider() {
        if (Security.getProvider(LOCAL_CERTIFICATE_PROVIDER) == null) {
            // An anonymous subclass, because Provider's constructor is protected.
            Provider provider = new Provider(LOCAL_CERTIFICATE_PROVIDER, 1.0, "The app's local certificates") {
            };
            // Maps the KeyStore type to LocalCertificateKeyStoreSpi, so KeyStore.getInstance of
            // that type builds this class.
            provider.put("KeyStore.LocalCertificateStore", LocalCertificateKeyStoreSpi.class.getName());
            Security.addProvider(provider);
        }
    }
}
