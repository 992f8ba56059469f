/*
 * Keeps the app's single API account in the "account" SharedPreferences: the credentials, the
 * chosen server index, the rate-us timer and two random temporary credentials. The private
 * constructor reads them once, and only the save and set methods write them back. The server list
 * lives only in memory; GetServerListApiTask refills it, and getCurrentServer and
 * getCurrentServerProfile read it through currentServer. Callers fill login and password directly
 * and must call saveAccount for them to survive a restart.
 */
package com.jalmerio.free.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalmerio.free.data.VpnProfile;
import com.jalmerio.free.logic.JalmeRioApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The app's one account on the API, kept in SharedPreferences so that it survives a restart. The
 * server list is the API's latest answer and is not kept.
 */
public class Account {
    /** The rate-us reminder is due this long after the first run or its last reset. */
    static final long RATE_US_INTERVAL = 3 * 24 * 60 * 60 * 1000L;

    /**
     * Built lazily by getInstance; setting it to null makes the next getInstance read the
     * preferences again, as AppTest does.
     */
    static Account instance;

    private final SharedPreferences mPrefs;
    /** The account's credentials as the API answered them; null until it has. */
    String login;
    String password;
    private boolean mTemp;
    private final List<Server> mServers = new ArrayList<>();
    /** Index of the chosen server in getServers(). */
    public int currentServer;

    /**
     * Synchronized so two first calls from different threads cannot build two instances.
     */
    public static synchronized Account getInstance() {
        if (instance == null)
            instance = new Account();
        return instance;
    }

    private Account() {
        mPrefs = JalmeRioApplication.getContext().getSharedPreferences("account", Context.MODE_PRIVATE);
        login = mPrefs.getString("login", null);
        password = mPrefs.getString("password", null);
        mTemp = mPrefs.getBoolean("temp", false);
        currentServer = mPrefs.getInt("currentServer", 0);
        // A first run has no stored time, so the timer starts now; a missing time read as 0 would
        // make the reminder due at once.
        if (!mPrefs.contains("rateUsTime"))
            resetRateUsTime();
    }

    public boolean hasAccount() {
        return login != null;
    }

    public String getTempLogin() {
        return getTemp("tempLogin");
    }

    public String getTempPassword() {
        return getTemp("tempPassword");
    }

    /** Made once on first use and kept. */
    private String getTemp(String key) {
        String value = mPrefs.getString(key, null);
        if (value == null) {
            // A random UUID with its four dashes removed leaves 32 hex characters.
            value = UUID.randomUUID().toString().replace("-", "");
            mPrefs.edit().putString(key, value).apply();
        }
        return value;
    }

    public void setTempFlag(boolean temp) {
        mTemp = temp;
    }

    public void saveAccount() {
        // This is the only place mTemp is stored; setTempFlag alone does not keep it.
        mPrefs.edit().putString("login", login).putString("password", password).putBoolean("temp", mTemp).apply();
    }

    public List<Server> getServers() {
        return mServers;
    }

    public Server getCurrentServer() {
        // An index at or past the list's end, such as 0 before any list is fetched, gives null.
        return currentServer < mServers.size() ? mServers.get(currentServer) : null;
    }

    public void saveServer() {
        mPrefs.edit().putInt("currentServer", currentServer).apply();
    }

    /** The current server with the account's credentials, or null without a server. */
    public VpnProfile getCurrentServerProfile() {
        Server server = getCurrentServer();
        if (server == null)
            return null;
        VpnProfile profile = new VpnProfile();
        profile.name = server.name;
        profile.gateway = server.gateway;
        profile.username = login;
        profile.password = password;
        return profile;
    }

    public boolean hasToShowRateUsReminder() {
        // RATE_US_INTERVAL is 259,200,000 ms (three days), so a time stored three days ago makes
        // this true until setRateUsDone.
        return !mPrefs.getBoolean("rateUsDone", false)
                && System.currentTimeMillis() - mPrefs.getLong("rateUsTime", 0) >= RATE_US_INTERVAL;
    }

    public void resetRateUsTime() {
        mPrefs.edit().putLong("rateUsTime", System.currentTimeMillis()).apply();
    }

    public void setRateUsDone() {
        mPrefs.edit().putBoolean("rateUsDone", true).apply();
    }
}
