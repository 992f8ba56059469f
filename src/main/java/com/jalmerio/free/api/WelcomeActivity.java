/*
 * Runs the welcome screen, which makes sure an account exists before the user can go on to
 * MainActivity. The screen moves SPLASH → LOADING → READY → MAIN. onCreate either starts creating
 * an account or schedules LOADING after 8 seconds, and the first banner load can reach LOADING
 * sooner. Each entry into LOADING schedules a READY attempt 4 seconds later, which succeeds only
 * once no account task is running and the account exists. Account tasks report through
 * onGetAccount and onGetAccountError, and mCurrentTask doubles as the busy flag. Any VPN state
 * other than DISABLED skips straight to MainActivity.
 */
package com.jalmerio.free.api;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.jalmerio.free.R;
import com.jalmerio.free.logic.JalmeRioApplication;
import com.jalmerio.free.logic.VpnStateService;
import com.mobfox.sdk.bannerads.Banner;
import com.mobfox.sdk.bannerads.BannerListener;

import java.util.Date;

public class WelcomeActivity extends AppCompatActivity implements GetAccountApiTask.GetAccountListener, ApiFragment.ApiFragmentListener {
    String TAG = "Welcome";

    String TAG_EVENT = "Welcome-event";

    /**
     * States only advance. setStateLoading and setStateReady each refuse to re-enter their own
     * state, and startMain refuses MAIN twice, so repeated timers and callbacks do no harm.
     */
    enum State {
        SPLASH,
        LOADING,
        READY,
        MAIN
    }
    State state;

    /**
     * Counts every banner load, including refreshes after the first one.
     */
    private int adCounter=0;
    /**
     * A value of -1 means not yet recorded. Here only tsCreate and tsBanner are ever assigned.
     */
    long tsCreate=-1;
    long tsInterstitial=-1;
    long tsBanner=-1;
    long tsApi=-1;

    public boolean delayedInterstitial=false;

    /**
     * Both flags are set together when an account error dialog is shown. disableBanners stops
     * onVpnStateChange from creating the banner.
     */
    boolean disableInterstitial=false;
    boolean disableBanners=false;

    private ApiFragment mApi;
    Banner mBannerTop;
    /**
     * Holds the account task in flight. While it is non-null, Begin does nothing and setStateReady
     * skips. Callbacks reset it to null unless a retry has replaced it.
     */
    private ApiTask mCurrentTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.welcome_activity);

        // Retrieve our api fragment
        if(mApi==null)  mApi = ApiFragment.getInstance(this);

        state= State.SPLASH;
        tsCreate= new Date().getTime();

        Account acc = Account.getInstance();
        if( !acc.hasAccount() )
        {
            // Make sure VPN is fully disconnected.
            mApi.disconnectVpn();

            // Try to create an account, then will call onGetAccount or onGetAccountError.
            startCreateAccount();
        } else {
            // An account already exists, so there is no network wait. LOADING follows after 8
            // seconds unless a banner load triggers it first.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    setStateLoading();
                }
            }, 8000);
        }

        // Make sure VPN is disabled.  If enabled, step right over scenario.
        VpnStateService.State vpnState = mApi.getVpnState();
        // A null state is passed over here. onVpnStateChange repeats the same check when the state
        // changes.
        if( vpnState != null ) {
            if( vpnState != VpnStateService.State.DISABLED )
                startMain();
        }
    }

    private void createBanners()
    {
        BannerListener listener = new BannerListener() {
            @Override
            public void onBannerLoaded(View banner) {
                onAdLoadedBanner();
            }

            @Override
            public void onBannerError(View banner, Exception exception) {
            }

            @Override
            public void onNoFill(View banner) {
            }

            @Override
            public void onBannerClicked(View banner) {

            }

            @Override
            public void onBannerFinished() {

            }

            @Override
            public void onBannerClosed(View banner) {

            }

        };

        // Create the Mobfox banner
        try {
            // The banner is set up only once, so repeated VPN state changes don't reload it.
            if( mBannerTop ==null) {

                mBannerTop = findViewById(R.id.adViewTop);

                mBannerTop.setRefresh(30);
                mBannerTop.setInventoryHash(getString(R.string.mobfox_banner_id));
                mBannerTop.setListener(listener);
                mBannerTop.load();

            }
        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private void startCreateAccount()
    {
        Account acc = Account.getInstance();
        // Uses the temporary credentials from Account. The result arrives in onGetAccount or
        // onGetAccountError.
        mCurrentTask = new CreateAccountApiTask(this, acc.getTempLogin(), acc.getTempPassword());
        mCurrentTask.execute((Void) null);
    }

    public void onAdLoadedBanner() {
        Log.d(TAG_EVENT, "onAdLoadedBanner");
        // Only the first load records timing and triggers LOADING. For example, a load 2500 ms
        // after onCreate logs "ad-timer Banner: 2500". Later refreshes only increment adCounter.
        if( tsBanner==-1 )
        {
            long now = new Date().getTime();
            Log.w(TAG, "ad-timer Banner: " + (now - tsCreate));
            tsBanner = now;

            // Move on to the loading state
            setStateLoading();
        }

        adCounter++;
    }

    @Override
    public void onGetAccount() {
        Log.d(TAG_EVENT, "onGetAccount");

        Account acc = Account.getInstance();
        if(acc.hasAccount())
        {
            // Marks the account as temporary and persists it before the UI moves on.
            acc.setTempFlag(true);
            acc.saveAccount();

            // Going back to LOADING from READY would disable Begin again, so a ready screen is
            // left alone. When already LOADING, the ready timer may have run out while this task
            // ran, so it is started again.
            if( state== State.LOADING ) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        setStateReady();
                    }
                }, 4000);
            } else if( state!= State.READY ) {
                setStateLoading();
            }
        } else {
            Log.wtf(TAG, "account still not populated after onGetAccount");
        }
        // Clears the busy flag so the pending READY timer can succeed.
        mCurrentTask=null;
    }

    @Override
    public void onGetAccountError() {
        Log.d(TAG_EVENT, "onGetAccountError");

        if( mCurrentTask!=null && mCurrentTask.lastApiError!=null ) {
            // When account creation fails with code 20, the same credentials are retried by
            // fetching the account instead. The return skips the reset below, so the new task
            // stays the busy task.
            if( mCurrentTask instanceof CreateAccountApiTask &&  mCurrentTask.lastApiError.code==20 ) {
                Account acc = Account.getInstance();
                mCurrentTask = new GetAccountApiTask( this, acc.getTempLogin(), acc.getTempPassword() );
                mCurrentTask.execute((Void) null);
                return;
            } else if( mCurrentTask.lastApiError.description!=null ) {
                // Hides and disables the banner so the error dialog stands alone.
                disableInterstitial=true;
                disableBanners=true;

                if(mBannerTop !=null) {
                    mBannerTop.setVisibility(View.INVISIBLE);
                    mBannerTop.setClickable(false);
                    mBannerTop.setEnabled(false);
                }

                // Enters LOADING so Begin stays disabled while the error shows. The READY timer
                // that follows still requires an account.
                setStateLoading();

                // For example, description "Busy" with code 5 gives the message "ERROR: Busy (5)".
                String strErr = mCurrentTask.lastApiError.description + " ";
                strErr+= "("+mCurrentTask.lastApiError.code+")";

                AlertDialog.Builder bld = new AlertDialog.Builder(this);
                bld.setMessage("ERROR: "+strErr);
                bld.setNeutralButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        startCreateAccount();
                    }
                });
                // Cancel sends the user to the home screen and leaves this activity in place
                // underneath.
                bld.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                });
                // Any exception from showing the dialog is ignored.
                try {
                    bld.create().show();
                }catch(Exception exShow)
                {}
            }
        }

        // Errors without a description also end here, and nothing is shown for them.
        mCurrentTask=null;
    }

    @Override
    public void onGetData() {

    }

    @Override
    public void onGetDataError(ApiTask.ApiError error) {

    }

    @Override
    public void onVpnStateChange() {
        // Any state except DISABLED counts as VPN activity and goes straight to the main screen.
        if( mApi.getVpnState() != VpnStateService.State.DISABLED ) {
            startMain();
        } else{
            if( !disableBanners )
                createBanners();
        }
    }

    @Override
    public void onVpnError() {

    }

    public void onClickTerms(View view)
    {
        Log.d(TAG_EVENT, "onClickTerms");

        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.terms_url)));
        startActivity(browserIntent);
    }

    public void onClickBegin(View view)
    {
        Log.d(TAG_EVENT, "onClickBegin");

        // A tap while a task runs or before an account exists is ignored.
        if( mCurrentTask==null ) {
            Account acc = Account.getInstance();
            if( acc.hasAccount() )
                startMain();
        }
    }

    private void setStateLoading()
    {
        // Skipping here stops a second READY timer from being stacked.
        if( state==State.LOADING )
        {
            Log.d(TAG_EVENT, "setStateLoading - SKIPPING");
            return;
        }

        Log.d(TAG_EVENT, "setStateLoading");

        state= State.LOADING;

        View pb = findViewById(R.id.progressBar);
        if(pb!=null) pb.setVisibility(View.VISIBLE);

        View m = findViewById(R.id.main);
        if(m!=null) m.setVisibility(View.VISIBLE);

        Button b = findViewById(R.id.buttonBegin);
        // Stays disabled until setStateReady enables it.
        b.setEnabled(false);
        b.setClickable(false);

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                setStateReady();
            }
        }, 4000);
    }

    private void setStateReady()
    {
        // Initialize our local certificate stores at this time.
        JalmeRioApplication.initLocalCertificateKeyStoreProvider();

        if( state==State.READY || mCurrentTask!=null || !Account.getInstance().hasAccount() )
        {
            Log.d(TAG_EVENT, "setStateReady - SKIPPING");
            return;
        }

        Log.d(TAG_EVENT, "setStateReady");

        state= State.READY;

        View pb = findViewById(R.id.progressBar);
        if(pb!=null) pb.setVisibility(View.INVISIBLE);

        View m = findViewById(R.id.main);
        if(m!=null) m.setVisibility(View.VISIBLE);

        Button b = findViewById(R.id.buttonBegin);
        b.setEnabled(true);
        b.setClickable(true);
    }

    private void startMain()
    {
        Log.d(TAG_EVENT, "startMain");

        // onCreate and onVpnStateChange can both call this method. The guard starts MainActivity
        // only once.
        if (state != State.MAIN) {
            state = State.MAIN;

            Intent intent = new Intent(getApplicationContext(), MainActivity.class);

            // Whenever we fire off to the main view it will reset the server list
            // refresh timer
            ApiFragment.resetServerListTimer();

            startActivity(intent);

            // Finishing removes the welcome screen, so Back from MainActivity doesn't return here.
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Forwards lifecycle events to the banner so it can pause its refresh.
        if (mBannerTop != null) mBannerTop.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mBannerTop != null) mBannerTop.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission results are passed only to the banner.
        if (mBannerTop != null) mBannerTop.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
