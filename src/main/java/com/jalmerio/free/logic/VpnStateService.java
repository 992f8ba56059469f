/*
 * Bound service that holds the VPN's state machine. connect moves DISABLED to CONNECTING and
 * starts a VpnTunnel; the tunnel's callbacks then move the state to CONNECTED, to DISABLED, or to
 * DISABLED with an error. disconnect moves the state to DISCONNECTING and stops the tunnel. Every
 * change goes through setState, which notifies each registered listener in turn. Clients in the
 * same process get the instance from LocalBinder.
 */
package com.jalmerio.free.logic;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.jalmerio.free.data.VpnProfile;
import com.jalmerio.free.data.VpnProfileDataSource;

import java.util.ArrayList;
import java.util.List;

import vpn.tunnel.VpnTunnel;

/**
 * The bound service that holds the VPN's state and drives the tunnel; its listeners are told of
 * each change on the main thread.
 */
public class VpnStateService extends Service implements VpnTunnel.Listener {
    public enum State {
        DISABLED,
        CONNECTING,
        CONNECTED,
        DISCONNECTING
    }

    public interface VpnStateListener {
        void stateChanged();
    }

    public class LocalBinder extends Binder {
        public VpnStateService getService() {
            return VpnStateService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();
    private final List<VpnStateListener> mListeners = new ArrayList<>();
    private State mState = State.DISABLED;
    private String mError;
    private VpnTunnel mTunnel;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void registerListener(VpnStateListener listener) {
        mListeners.add(listener);
    }

    public void unregisterListener(VpnStateListener listener) {
        mListeners.remove(listener);
    }

    public State getState() {
        return mState;
    }

    /** The last connection's error, or null. */
    public String getError() {
        return mError;
    }

    /** Connects with the current profile. */
    public void connect() {
        // Reads profile 0 from VpnProfileDataSource and closes the source before the tunnel
        // starts.
        VpnProfileDataSource source = new VpnProfileDataSource(this).open();
        VpnProfile profile = source.getVpnProfile(0);
        source.close();
        // Cleared before the CONNECTING notice, so listeners that check getError see no error for
        // the new attempt.
        mError = null;
        setState(State.CONNECTING);
        mTunnel = new VpnTunnel(this);
        mTunnel.start(profile);
    }

    public void disconnect() {
        if (mTunnel == null)
            return;
        setState(State.DISCONNECTING);
        mTunnel.stop();
        mTunnel = null;
    }

    @Override
    public void onTunnelUp() {
        setState(State.CONNECTED);
    }

    @Override
    public void onTunnelDown() {
        setState(State.DISABLED);
    }

    @Override
    public void onTunnelFailed(String error) {
        mError = error;
        // Dropping the tunnel makes a later disconnect do nothing.
        mTunnel = null;
        setState(State.DISABLED);
    }

    private void setState(State state) {
        mState = state;
        // Iterates over a copy, so a listener may register or unregister during a notice without a
        // ConcurrentModificationException.
        for (VpnStateListener listener : new ArrayList<>(mListeners))
            listener.stateChanged();
    }
}
