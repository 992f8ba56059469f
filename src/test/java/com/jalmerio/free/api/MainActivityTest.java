/*
 * Robolectric tests of MainActivity's flows against the ApiServer. They cover routing without an
 * account, fetching and caching the server list, creating an unknown account, consent with connect
 * and disconnect, the delayed connect and its cancel, missing VPN support, tunnel failure, the
 * offline error, the rate-us reminder and the START_PROFILE intent. launch builds the activity and
 * idles the looper so the API round trip and the binding finish.
 */
package com.jalmerio.free.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.jalmerio.free.R;
import com.jalmerio.free.logic.VpnStateService;
import com.jalmerio.free.logic.VpnStateService.State;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import java.util.ArrayList;
import java.util.List;

public class MainActivityTest extends AppTest {
    ActivityController<MainActivity> controller;

    MainActivity launch() {
        // setup runs the create, start and resume lifecycle.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    /** The main screen of a kept account, its server list fetched. */
    MainActivity main() {
        keptAccount();
        // A null prepare result makes VpnService.prepare report consent as granted, so connectVpn
        // connects directly.
        ShadowVpnService.setPrepareResult(null);
        return launch();
    }

    static CharSequence text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }

    static void connect(MainActivity activity) {
        activity.findViewById(R.id.connect_button).performClick();
        // Advances the looper clock ten seconds, enough for the delayed connect and the tunnel
        // coming up.
        idleFor(10000);
    }

    @Test
    public void withoutAccountStopsTheVpnAndGoesBackToWelcome() {
        // A VPN is running but no account is kept, so the activity must stop it before sending the
        // user to WelcomeActivity.
        vpnUp();
        MainActivity activity = launch();
        assertEquals(WelcomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertEquals(State.DISABLED, service.getState());
    }

    @Test
    public void serverListIsFetchedWhenStaleAndShown() {
        MainActivity activity = main();
        // Germany is the server at index 0, the current server, of the three that the ApiServer
        // answers.
        assertEquals("Germany", text(activity, R.id.servers_list_button));
        assertEquals("text colour back after the spinner", Color.WHITE,
                ((Button) activity.findViewById(R.id.connect_button)).getCurrentTextColor());
        assertNotNull(((Button) activity.findViewById(R.id.servers_list_button)).getCompoundDrawables()[0]);
        assertEquals(3, Account.getInstance().getServers().size());
        ApiFragment api = ApiFragment.getInstance(activity);
        // The fetch just made set the expiry ten minutes ahead, so the check answers from memory
        // and returns false.
        assertFalse("a fresh list is not fetched again", api.checkServerList());
        ApiFragment.resetServerListTimer();
        // With the expiry at 0 a fetch starts, and the state stays RETRIEVING because the looper
        // is not idled.
        assertTrue(api.checkServerList());
        assertEquals(ApiFragment.ServerListState.RETRIEVING, api.getServerListState());
    }

    @Test
    public void unknownAccountIsCreatedAndTheListFetchedAgain() {
        keptAccount();
        // The app now holds credentials the server does not know, so the first fetch fails; the
        // assertions show the account is then created and the list fetched.
        server.accounts.clear();
        MainActivity activity = launch();
        idle();
        assertTrue(server.accounts.containsKey(Account.getInstance().getTempLogin()));
        assertEquals("Germany", text(activity, R.id.servers_list_button));
    }

    @Test
    public void pickingAnotherServerWhileConnectedReconnectsToIt() {
        MainActivity activity = main();
        connect(activity);
        final List<State> states = new ArrayList<>();
        // Registered after connecting, so only the states of the switch are recorded.
        service.registerListener(new VpnStateService.VpnStateListener() {
            public void stateChanged() {
                states.add(service.getState());
            }
        });
        activity.findViewById(R.id.servers_list_button).performClick();
        idleFor(1000);
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Position 1 is the second server of the list dialog.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        idleFor(15000);
        assertEquals("Netherlands", Account.getInstance().getCurrentServer().name);
        // The old connection goes fully down before the new one starts.
        assertEquals("[DISCONNECTING, DISABLED, CONNECTING, CONNECTED]", states.toString());
    }

    @Test
    public void connectAsksConsentThenConnectsAndDisconnectStops() {
        keptAccount();
        MainActivity activity = launch();
        connect(activity);
        // No null prepare result is set here, so a consent activity is started for a result, and
        // nothing connects until it answers.
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(State.DISABLED, service.getState());
        // RESULT_OK reaches ApiFragment.onActivityResult, which calls connect, so the state is
        // CONNECTING before the tunnel's callback runs on the next idle.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
        assertEquals(State.CONNECTING, service.getState());
        idle();
        assertEquals(State.CONNECTED, service.getState());
        assertEquals(activity.getString(R.string.disconnect), text(activity, R.id.connect_button));

        activity.findViewById(R.id.connect_button).performClick();
        assertEquals(State.DISCONNECTING, service.getState());
        idle();
        assertEquals(State.DISABLED, service.getState());
        assertEquals(activity.getString(R.string.connect), text(activity, R.id.connect_button));
    }

    @Test
    public void cancelBeforeTheDelayedConnectKeepsTheVpnOff() {
        MainActivity activity = main();
        activity.findViewById(R.id.connect_button).performClick();
        // The first click starts a delayed connect and turns the button into a cancel; the click
        // inside connect cancels it, so the VPN is still off ten seconds later.
        assertEquals(activity.getString(R.string.profile_edit_cancel), text(activity, R.id.connect_button));
        connect(activity);
        idle();
        assertEquals(State.DISABLED, service.getState());
        assertEquals(activity.getString(R.string.connect), text(activity, R.id.connect_button));
    }

    @Test
    public void missingConsentScreenShowsVpnNotSupported() {
        keptAccount();
        // checkActivities makes starting an unresolvable activity throw ActivityNotFoundException,
        // which connectVpn answers with the not-supported dialog.
        shadowOf(app).checkActivities(true);
        ShadowVpnService.setPrepareResult(new Intent().setClassName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog"));
        MainActivity activity = launch();
        connect(activity);
        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Main-dialog")).getDialog();
        assertEquals(activity.getString(R.string.vpn_not_supported),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(State.DISABLED, service.getState());
    }

    @Test
    public void failingTunnelShowsVpnError() {
        MainActivity activity = main();
        // Without a gateway the tunnel fails, so the service holds an error and onVpnError shows
        // the error bar.
        Account.getInstance().getCurrentServer().gateway = null;
        connect(activity);
        idle();
        assertEquals(State.DISABLED, service.getState());
        assertEquals("VPN Error", text(activity, R.id.text_error));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ctl_error).getVisibility());
    }

    @Test
    public void offlineShowsNoNetworkAndCloseHidesIt() {
        MainActivity activity = main();
        // Utils.isOnline now answers false, and the click shows the no-network error instead of
        // connecting.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        connect(activity);
        assertEquals(activity.getString(R.string.error_no_network), text(activity, R.id.text_error));
        View error = activity.findViewById(R.id.ctl_error);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(State.DISABLED, service.getState());
        ((ViewGroup) error).getChildAt(1).performClick();
        assertEquals(View.INVISIBLE, error.getVisibility());
    }

    @Test
    public void rateUsReminderIsDueOnlyUntilRatedAndOpensTheStore() {
        Account acc = keptAccount();
        // The timer started when Account was first created, so the reminder is not yet due.
        assertFalse(acc.hasToShowRateUsReminder());
        long due = System.currentTimeMillis() - Account.RATE_US_INTERVAL;
        // commit writes synchronously, and hasToShowRateUsReminder reads the preferences on each
        // call, so the new time counts at once.
        app.getSharedPreferences("account", Context.MODE_PRIVATE).edit().putLong("rateUsTime", due).commit();
        assertTrue(acc.hasToShowRateUsReminder());
        MainActivity activity = launch();
        // Showing the reminder resets its timer.
        assertFalse("reset when shown", acc.hasToShowRateUsReminder());
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonRate).performClick();
        assertEquals("http://play.google.com/store/apps/details?id=com.jalmerio.free",
                shadowOf(app).getNextStartedActivity().getDataString());
        app.getSharedPreferences("account", Context.MODE_PRIVATE).edit().putLong("rateUsTime", due).commit();
        // rateUsDone overrides a due time.
        assertFalse("never again once rated", acc.hasToShowRateUsReminder());

        shadowOf(activity).clickMenuItem(R.id.menu_rate);
        assertEquals("http://play.google.com/store/apps/details?id=com.jalmerio.free",
                shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void startProfileIntentToTheRunningScreenConnects() {
        MainActivity activity = main();
        Intent start = new Intent(MainActivity.START_PROFILE);
        // The manifest must resolve START_PROFILE to MainActivity.
        assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(start, 0).activityInfo.name);
        // newIntent delivers the intent to the running activity; ten seconds of looper time and a
        // final idle let the connect reach CONNECTED.
        controller.newIntent(start);
        idleFor(10000);
        idle();
        assertEquals(State.CONNECTED, service.getState());
    }
}
