/*
 * Headless fragment, found or added by tag, that links the activity to two asynchronous sources:
 * GetServerListApiTask, whose result arrives in onServerList, and the bound VpnStateService, whose
 * changes arrive in stateChanged. Both are forwarded to the attached activity, which must
 * implement ApiFragmentListener; onAttach casts it and onDetach clears it, so callbacks that
 * arrive while detached are dropped. A static expiry time keeps the server list from being fetched
 * more than once every ten minutes, and a pending flag holds a disconnect that was asked for
 * before the service is bound.
 */
package com.jalmerio.free.api;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.VpnService;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import com.jalmerio.free.R;
import com.jalmerio.free.logic.VpnStateService;

/**
 * The activity's headless fragment: it fetches the server list through the API and binds
 * VpnStateService, and tells the activity, its ApiFragmentListener, of both.
 */
public class ApiFragment extends Fragment implements ServiceConnection, VpnStateService.VpnStateListener {
    private static final String TAG = "ApiFragment";
    private static final int PREPARE_VPN_SERVICE = 1;
    /** A fetched server list is fresh this long. */
    private static final long SERVER_LIST_REFRESH = 10 * 60 * 1000L;

    public interface ApiFragmentListener {
        void onGetData();

        void onGetDataError(ApiTask.ApiError error);

        void onVpnStateChange();

        void onVpnError();
    }

    public enum ServerListState {
        IDLE,
        RETRIEVING
    }

    /** SystemClock.elapsedRealtime() at which the server list goes stale; 0 makes it stale. */
    static long serverListExpiry = 0;

    private ServerListState mServerListState = ServerListState.IDLE;
    private ApiFragmentListener mListener;
    private VpnStateService mService;
    private boolean mDisconnectPending;

    public static ApiFragment getInstance(AppCompatActivity activity) {
        FragmentManager fm = activity.getSupportFragmentManager();
        ApiFragment fragment = (ApiFragment) fm.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new ApiFragment();
            // commitNow adds the fragment synchronously, so a call right after this one finds it
            // by tag instead of adding another.
            fm.beginTransaction().add(fragment, TAG).commitNow();
        }
        return fragment;
    }

    public static void resetServerListTimer() {
        serverListExpiry = 0;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException when the host activity does not implement ApiFragmentListener.
        mListener = (ApiFragmentListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context app = getActivity().getApplicationContext();
        // Bound through the application context, so the binding is not tied to one activity;
        // onDestroy unbinds it through the same context.
        app.bindService(new Intent(app, VpnStateService.class), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mService != null)
            mService.unregisterListener(this);
        getActivity().getApplicationContext().unbindService(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Fetches the server list when it is stale and returns true; the result comes through
     * onGetData or onGetDataError. A fresh list answers onGetData at once and returns false.
     */
    public boolean checkServerList() {
        // A fetch that is already running counts as a fetch: no second task starts, and its result
        // comes through onServerList.
        if (mServerListState == ServerListState.RETRIEVING)
            return true;
        if (SystemClock.elapsedRealtime() < serverListExpiry) {
            mListener.onGetData();
            return false;
        }
        mServerListState = ServerListState.RETRIEVING;
        Account acc = Account.getInstance();
        // The task calls onServerList on the main thread when it ends, with ok telling whether the
        // list was read.
        new GetServerListApiTask(this, acc.login, acc.password).execute((Void) null);
        return true;
    }

    void onServerList(ApiTask task, boolean ok) {
        mServerListState = ServerListState.IDLE;
        // Only a success moves the expiry forward, so after a failure the next check fetches
        // again; for example, a fetch at elapsed time 1,000,000 ms stays fresh until 1,600,000 ms.
        if (ok)
            serverListExpiry = SystemClock.elapsedRealtime() + SERVER_LIST_REFRESH;
        // State and expiry are updated before this check, so a result that arrives while detached
        // still counts.
        if (mListener == null)
            return;
        if (ok)
            mListener.onGetData();
        else
            mListener.onGetDataError(task.lastApiError);
    }

    public ServerListState getServerListState() {
        return mServerListState;
    }

    /** Null until VpnStateService is bound. */
    public VpnStateService.State getVpnState() {
        return mService == null ? null : mService.getState();
    }

    public boolean isVpnServiceConnected() {
        return mService != null;
    }

    /** Asks the user's consent to a VPN when it is needed, then connects. */
    public void connectVpn() {
        Intent intent = VpnService.prepare(getActivity());
        if (intent == null) {
            // prepare gives null when consent was already granted, so this connects at once;
            // mService must be bound by then.
            mService.connect();
            return;
        }
        try {
            startActivityForResult(intent, PREPARE_VPN_SERVICE);
        } catch (ActivityNotFoundException e) {
            // A device that has no consent screen to start gets the not-supported dialog instead.
            MainActivity.VpnNotSupportedError.showWithMessage((AppCompatActivity) getActivity(), R.string.vpn_not_supported);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A refused consent leaves the VPN off without a callback to the activity.
        if (requestCode == PREPARE_VPN_SERVICE && resultCode == Activity.RESULT_OK)
            mService.connect();
    }

    /** Stops the VPN; before the service is bound, it stops once bound. */
    public void disconnectVpn() {
        if (mService == null)
            mDisconnectPending = true;
        else
            mService.disconnect();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        mService = ((VpnStateService.LocalBinder) binder).getService();
        mService.registerListener(this);
        // Carries out the disconnect that disconnectVpn recorded before binding.
        if (mDisconnectPending) {
            mDisconnectPending = false;
            mService.disconnect();
        }
        if (mListener != null)
            mListener.onVpnStateChange();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        mService = null;
    }

    @Override
    public void stateChanged() {
        if (mListener == null)
            return;
        mListener.onVpnStateChange();
        // The error is reported after the state change, on every change while the service still
        // holds an error.
        if (mService.getError() != null)
            mListener.onVpnError();
    }
}
