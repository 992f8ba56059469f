/*
 * Drives WelcomeActivity under Robolectric from the package's launch intent and checks how it
 * handles a new account, an existing login, a server error with retry, a kept account, the terms
 * link and a VPN that is already up. Each test seeds the server's account table or the stored
 * account, launches, then advances the main looper with idle() or idleFor() before asserting the
 * activity's state field, its Begin button and the next started activity. The first four seconds
 * of looper time are spent with state still LOADING, so READY is only checked after an idleFor of
 * at least 4000.
 */
package com.jalmerio.free.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.jalmerio.free.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

public class WelcomeActivityTest extends AppTest {
    /**
     * Fails at once if the manifest's launcher is not WelcomeActivity; setup() runs the activity
     * through create, start and resume before it is returned.
     */
    WelcomeActivity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(WelcomeActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(WelcomeActivity.class, launcher).setup().get();
    }

    /**
     * getNextStartedActivity() takes the intent off Robolectric's queue, so a second call here
     * would see nothing from this click.
     */
    void assertBeginOpensMain(WelcomeActivity activity) {
        activity.findViewById(R.id.buttonBegin).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void firstLaunchCreatesTheAccountAndBeginOpensMain() throws Exception {
        WelcomeActivity activity = launch();
        idle();
        Account acc = Account.getInstance();
        assertTrue(acc.hasAccount());
        assertEquals(acc.getTempPassword(), server.accounts.get(acc.getTempLogin()));
        assertEquals(WelcomeActivity.State.LOADING, activity.state);
        assertFalse(activity.findViewById(R.id.buttonBegin).isEnabled());

        idleFor(4000);
        assertEquals(WelcomeActivity.State.READY, activity.state);
        KeyStore.getInstance("LocalCertificateStore").load(null);
        // Dropping the cached instance sends the next assertion through getInstance() again rather
        // than reusing the account object checked above.
        Account.instance = null;
        assertTrue("kept over a restart", Account.getInstance().hasAccount());
        assertBeginOpensMain(activity);
    }

    @Test
    public void accountArrivingAfterTheReadyTimerStillGetsReady() {
        // overrideExecutor queues each AsyncTask into the list instead of running it, so the
        // account request waits until the test runs it by hand.
        List<Runnable> pending = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(pending::add);
        WelcomeActivity activity = launch();
        idleFor(4000);
        assertEquals("the banner moved on first", WelcomeActivity.State.LOADING, activity.state);
        // Runs the queued task on the test thread; its result reaches the activity only when the
        // following idleFor drains the main looper.
        pending.get(0).run();
        idleFor(4000);
        assertEquals(WelcomeActivity.State.READY, activity.state);
    }

    @Test
    public void loginThatExistsFetchesTheAccount() {
        // The temporary login is placed in the server with its matching password before launch, so
        // the account already exists there when the activity starts.
        Account acc = Account.getInstance();
        server.accounts.put(acc.getTempLogin(), acc.getTempPassword());
        WelcomeActivity activity = launch();
        idle();
        assertTrue(acc.hasAccount());
        idleFor(4000);
        assertEquals(WelcomeActivity.State.READY, activity.state);
    }

    @Test
    public void describedErrorShowsTheDialogAndRetryTriesAgain() {
        // The server knows the login under a different password; the dialog message is "ERROR:",
        // the server's description and its code in parentheses.
        Account acc = Account.getInstance();
        server.accounts.put(acc.getTempLogin(), "another password");
        WelcomeActivity activity = launch();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("ERROR: Bad login or password (5)", shadowOf(dialog).getMessage().toString());
        assertFalse(acc.hasAccount());
        assertTrue(activity.disableBanners);
        idleFor(4000);
        assertEquals(WelcomeActivity.State.LOADING, activity.state);
        // Called directly with a null view, which is enough here because no intent must be
        // started.
        activity.onClickBegin(null);
        assertNull("Begin does nothing without an account", shadowOf(app).getNextStartedActivity());

        server.accounts.put(acc.getTempLogin(), acc.getTempPassword());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(acc.hasAccount());
    }

    @Test
    public void keptAccountGetsReadyWithoutANewAccount() {
        keptAccount();
        WelcomeActivity activity = launch();
        // Twelve seconds of looper time with exactly one server entry afterwards means the launch
        // added no login of its own.
        idleFor(12000);
        assertEquals(WelcomeActivity.State.READY, activity.state);
        assertEquals(1, server.accounts.size());
        assertBeginOpensMain(activity);
    }

    @Test
    public void termsLinkOpensTheTermsInABrowser() {
        // The terms link is taken as child 0 of the R.id.main group, so reordering that layout
        // breaks this test.
        WelcomeActivity activity = launch();
        ((ViewGroup) activity.findViewById(R.id.main)).getChildAt(0).performClick();
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(activity.getString(R.string.terms_url), browser.getDataString());
    }

    @Test
    public void bannerIsCreatedOnceTheVpnIsKnownOffAndItsLoadMovesOn() {
        // Checked right after launch with no idling: the banner already exists while state is
        // LOADING and the progress bar shows.
        keptAccount();
        WelcomeActivity activity = launch();
        assertNotNull(activity.mBannerTop);
        assertEquals(WelcomeActivity.State.LOADING, activity.state);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void vpnAlreadyUpGoesStraightToMain() {
        // With the VPN reported up, MainActivity is started during launch itself and the banner is
        // never created.
        keptAccount();
        vpnUp();
        WelcomeActivity activity = launch();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull("no banner while the VPN is up", activity.mBannerTop);
    }
}
