/*
 * Base of the Robolectric tests. Before each test it starts the ApiServer once per JVM, clears its
 * accounts and the app's static state, runs AsyncTasks inline, resets the VPN consent shadow, and
 * binds a real VpnStateService for ApiFragment to reach. The helpers set up a kept account or a
 * running VPN and advance the main looper, where results and tunnel callbacks run.
 */
package com.jalmerio.free.api;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.jalmerio.free.logic.VpnStateService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowVpnService;

import java.time.Duration;

import apiserver.ApiServer;

/** Starts the API replacement and binds VpnStateService, as the host would, for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static ApiServer server;
    Application app;
    VpnStateService service;

    @Before
    public void setUp() throws Exception {
        // Static and started only once; each test clears the accounts instead of starting another
        // server on the same port.
        if (server == null)
            server = ApiServer.start(ApiServer.PORT);
        server.accounts.clear();
        Account.instance = null;
        ApiFragment.serverListExpiry = 0;
        MainActivity.serverListRequestMode = MainActivity.ServerListRequestMode.NORMAL;
        // The background part runs inline on the calling thread, while onPostExecute still waits
        // for the main looper to idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowVpnService.reset();
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.setupService(VpnStateService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, VpnStateService.class), service.onBind(null));
    }

    /** An account that the API created earlier and the app kept. */
    Account keptAccount() {
        Account acc = Account.getInstance();
        acc.login = acc.getTempLogin();
        acc.password = acc.getTempPassword();
        acc.saveAccount();
        // The server must know the same pair, or it would answer as for an unknown account.
        server.accounts.put(acc.login, acc.password);
        return acc;
    }

    /** The VPN up on a server of the account's list. */
    void vpnUp() {
        Server server = new Server();
        server.gateway = "de.gateway.localhost";
        Account.getInstance().getServers().add(server);
        service.connect();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
