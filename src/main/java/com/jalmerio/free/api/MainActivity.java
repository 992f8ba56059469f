/*
 * Runs the main VPN screen: without a stored account it disconnects the VPN and hands over to
 * WelcomeActivity, otherwise it drives ApiFragment and renders its state through updateStateUi.
 * The static serverListRequestMode records why a server list request was made, so onGetData can
 * show the server dialog (LIST) or begin connecting (CONNECT) once the list arrives. A connect is
 * deferred 10 s through connectHandler so it can be cancelled. Picking another server while
 * connected or connecting sets isInReconnect and disconnects, and updateStateUi starts the new
 * connect once the state reaches DISABLED.
 */
package com.jalmerio.free.api;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalmerio.free.R;
import com.jalmerio.free.logic.JalmeRioApplication;
import com.jalmerio.free.logic.VpnStateService;
import com.jalmerio.free.utils.Utils;
import com.mobfox.sdk.bannerads.Banner;

import java.util.List;

/**
 * Receives server list and VPN callbacks from ApiFragment (onGetData, onGetDataError,
 * onVpnStateChange, onVpnError) and account creation results (onGetAccount, onGetAccountError).
 */
public class MainActivity extends AppCompatActivity
		implements ApiFragment.ApiFragmentListener,
                GetAccountApiTask.GetAccountListener
		{

	private static final String TAG = "Main";
    /**
     * Fragment tag used when showing VpnNotSupportedError; onClickConnectButton removes any
     * fragment under this tag.
     */
    private static final String TAG_DIALOG = TAG + "-dialog";
    private static final String TAG_EVENT = TAG + "-event";

    public static final boolean USE_BYOD = true;

	/**
	 * Tells onGetData what to do once a server list request completes; onGetData and
	 * onGetDataError both reset it to NORMAL.
	 */
	enum ServerListRequestMode {
		NORMAL,
		LIST,
		CONNECT,
	}
	public static final String START_PROFILE = "com.jalmerio.action.START_PROFILE";

    /**
     * Static, so the mode is shared by every instance of this activity rather than held per
     * instance.
     */
    static ServerListRequestMode serverListRequestMode = ServerListRequestMode.NORMAL;

    /**
     * Holds the CreateAccountApiTask started from onGetDataError; both account callbacks set it
     * back to null.
     */
    private ApiTask mCurrentTask;
	private ApiFragment mApi;
	/**
	 * True from startVpnConnect until the delayed connect runs or is cancelled. While set,
	 * updateStateUi shows the cancel button even before the state reaches CONNECTING.
	 */
	private boolean connectRequested = false;
	/** Holds the delayed connect, so that Cancel can remove it. */
	private final Handler connectHandler = new Handler();
	/**
	 * Makes updateStateUi call mBanner.load at most once per activity instance, on the first
	 * render in the DISABLED state.
	 */
	private boolean isBannerLoadAttempted = false;
	/**
	 * Set when the server changes while connected or connecting; it keeps the banner hidden, and
	 * when updateStateUi later sees DISABLED it clears the flag and schedules startVpnConnect.
	 */
	boolean isInReconnect = false;
    /**
     * While true, updateStateUi disables both buttons; onGetData clears it one second after the
     * dialog is shown.
     */
    boolean isServerListDialogRequested = false;

	Banner mBanner;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        // Window features must be requested before content is added, so this comes before
        // super.onCreate and setContentView; it only applies below API 21.
        if (android.os.Build.VERSION.SDK_INT < 21)
    		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    	super.onCreate(savedInstanceState);
    	
    	setContentView(R.layout.main);
    	if (mApi == null)
    		mApi = ApiFragment.getInstance(this);
        Account acc = Account.getInstance();
        // Without an account the activity finishes after starting WelcomeActivity, so Back does
        // not return to an empty main screen.
        if (!acc.hasAccount()) {
            mApi.disconnectVpn();
            Intent intent = new Intent(this, WelcomeActivity.class);
            startActivity(intent);
            finish();
        } else {

            Toolbar myToolbar = findViewById(R.id.main_toolbar);
            setSupportActionBar(myToolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(false);

            // Passing null hides the error panel and shows the main panel.
            setError(null);
            createBanner();

			mApi.getVpnState();
            checkServerList();
            // The reminder time is reset before the dialog opens, so it is not shown again on the
            // next launch.
            if (acc.hasToShowRateUsReminder()) {
				acc.resetRateUsTime();
                showRateUsReminderDialog();
            }
        }
    }

	private void showInStore(String packageName) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// A market: URI opens the store app; resolveActivity returns null when no installed app
		// handles it.
		intent.setData(Uri.parse("market://details?id=" + packageName));
		PackageManager pm = getApplicationContext().getPackageManager();
		ComponentName cn = intent.resolveActivity(pm);
		if (cn != null)
			startActivity(intent);
		else {
			// Fallback for devices without a store app: opens the same details page over the web.
			Intent bIntent = new Intent(Intent.ACTION_VIEW);
			bIntent.setData(Uri.parse("http://play.google.com/store/apps/details?id=" + packageName));
			startActivity(bIntent);
		}
	}

    void showRateUsReminderDialog() {
        View alertLayout = getLayoutInflater().inflate(R.layout.rate_us, null);
        // Declared final so both button listeners can dismiss it.
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(alertLayout)
                .create();

        alertLayout.findViewById(R.id.buttonRate).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Rate marks the reminder as done and opens this app's store page; Close only
				// dismisses.
				Account.getInstance().setRateUsDone();
				String freePackageName = JalmeRioApplication.getContext().getPackageName();
				showInStore(freePackageName);
				dialog.dismiss();
			}
		});
        alertLayout.findViewById(R.id.buttonClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
        dialog.show();
    }

    @Override
    public void onStart() {
        Log.d(TAG_EVENT, "onStart");
        super.onStart();

        if (mApi == null)
    		mApi = ApiFragment.getInstance(this);

        Account acc = Account.getInstance();
        // Rechecks the list on every start; on the first launch this runs right after the check in
        // onCreate.
        if (acc.hasAccount()) {
            checkServerList();
        }
    }

    @Override
    protected void onPause() {
		super.onPause();
		// mBanner stays null on the no-account path, where createBanner never runs.
		if (mBanner != null)
			mBanner.onPause();
	}

    @Override
    protected void onResume() {
		super.onResume();
		if (mBanner != null)
			mBanner.onResume();
	}

	@Override
    protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Only the START_PROFILE action begins a connect; any other intent is ignored.
		if (START_PROFILE.equals(intent.getAction())) {
            startVpnConnect();
		}
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rc;
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.menu_rate:
				// Opens the store page for a fixed package name, whereas the rate dialog uses the
				// running app's package.
				showInStore("com.jalmerio.free");
				rc = true;
				break;
			default:
				rc = super.onOptionsItemSelected(item);
				break;
		}
		return rc;
	}

    private void checkServerList() {
        // The progress bar appears only when checkServerList returns true.
        if (mApi.checkServerList()) {
            showProgressBar();
        }
    }
    
	private void setError(String msg)
	{
		View ctlError = findViewById(R.id.ctl_error);
		View ctlMain = findViewById(R.id.ctl_main);
		// INVISIBLE, not GONE, keeps the hidden panel's space, so the layout does not shift when
		// switching.
		if (msg == null) {
			ctlError.setVisibility(View.INVISIBLE);
			ctlMain.setVisibility(View.VISIBLE);
		}
		else {
			TextView error = findViewById(R.id.text_error);
			error.setText(msg);
			ctlError.setVisibility(View.VISIBLE);
			ctlMain.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Returns true when offline, and callers then stop. The spinner shows at once and the
	 * no-network error 500 ms later, followed by a re-render.
	 */
	private boolean checkOffline() {
		boolean rc = false;
		if (!Utils.isOnline()) {
			rc = true;
			showProgressBar();
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					setError(getString(R.string.error_no_network));
					updateStateUi();
				}
			}, 500);
		}
		return rc;
	}

    private void updateStateUi() {
        Log.d(TAG, "updateStateUi");
        // When the fragment is not yet available, rendering is retried every 500 ms until
        // getInstance returns one.
        if (mApi == null) {
            mApi = ApiFragment.getInstance(this);
            if (mApi == null) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        updateStateUi();
                    }
                }, 500);
                return;
            }
        }
        ApiFragment.ServerListState serverListState = mApi.getServerListState();
        VpnStateService.State vpnState = mApi.getVpnState();
        boolean serviceConnected = mApi.isVpnServiceConnected();

        boolean showProgress = false;
        boolean buttonEnabled = false;
        boolean buttonEnabledList = true;
        int resTitle = -1;
        int resBackground = -1;

        // The banner is handled apart from the buttons: it is visible only when DISABLED and not
        // reconnecting, and hidden while CONNECTING. Other states leave it as it was.
        if (vpnState == VpnStateService.State.DISABLED && !isInReconnect) {
            // Show the ad while the VPN is off
            if (mBanner != null) {
                if (!isBannerLoadAttempted) {
                    isBannerLoadAttempted = true;
                    mBanner.load();
                }
                if (!mBanner.isEnabled()) {
					mBanner.setEnabled(true);
					mBanner.setVisibility(View.VISIBLE);
					mBanner.setClickable(true);
				}
            }
        } else if (vpnState == VpnStateService.State.CONNECTING) {
            // Hide the ad while connecting
            if (mBanner != null) {
                mBanner.setVisibility(View.INVISIBLE);
                mBanner.setClickable(false);
                mBanner.setEnabled(false);
            }
        }

        // The branches are checked in priority order. For example, with the service connected, the
        // list idle, no dialog pending and state CONNECTING, the first three fail and so does the
        // idle branch, so the final Cancel branch runs.
        if (!serviceConnected) {
            showProgress = true;
            buttonEnabled = false;
            buttonEnabledList = false;

        } else if (serverListState == ApiFragment.ServerListState.RETRIEVING) {
            showProgress = true;
            buttonEnabledList = false;
            buttonEnabled = false;

        } else if (isServerListDialogRequested) {
            buttonEnabledList = false;
            buttonEnabled = false;

        } else if (vpnState != VpnStateService.State.CONNECTING && !connectRequested) {
            if (vpnState == VpnStateService.State.DISCONNECTING) {
                buttonEnabled = false;
                buttonEnabledList = false;
                showProgress = true;
                resBackground = R.drawable.rounded_btn_negative;
			} else if (vpnState == VpnStateService.State.CONNECTED) {
                buttonEnabled = true;
                showProgress = false;
                resTitle = R.string.disconnect;
                resBackground = R.drawable.rounded_btn_negative;
            } else if (vpnState == VpnStateService.State.DISABLED) {
                // The flag is cleared first so the reconnect is scheduled only once. The early
                // return leaves the views as they were; counting the 10 s delay in
                // startVpnConnect, the connect request goes out about 14 s after DISABLED is seen.
                if (isInReconnect) {
                    isInReconnect = false;
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            startVpnConnect();
                        }
                    }, 4 * 1000);
                    return;
                }
                buttonEnabled = true;
                showProgress = false;
                resTitle = R.string.connect;
                resBackground = R.drawable.rounded_btn;
            } else {
                // Any other state is logged and the views stay as they were.
                Log.d(TAG, "Unrenderable state " + vpnState + " " + serverListState);
                return;
            }
		} else { // CONNECTING or connect requested
            buttonEnabled = true;
            buttonEnabledList = false;
            showProgress = true;
            resTitle = R.string.profile_edit_cancel;
            resBackground = R.drawable.rounded_btn_negative;
        }

        ProgressBar prog = findViewById(R.id.progress_bar);
        prog.setVisibility(showProgress ? View.VISIBLE : View.INVISIBLE);

        Button btnList = findViewById(R.id.servers_list_button);
        btnList.setEnabled(buttonEnabledList);
		btnList.setClickable(buttonEnabledList);

        Button btn = findViewById(R.id.connect_button);
        // -1 means keep the current text or background.
        if (resTitle != -1)
            btn.setText(resTitle);
        btn.setEnabled(buttonEnabled);
		btn.setClickable(buttonEnabled);
        // Undoes the disabled text colour of showProgressBar.
        if (buttonEnabled)
            btn.setTextColor(getColorSafe(R.color.button_text));
        // setBackground needs API 16; on older devices the background is not changed.
        if (resBackground != -1 && Build.VERSION.SDK_INT >= 16)
            btn.setBackground(ContextCompat.getDrawable(this, resBackground));
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
	int getColorSafe(int id) {
    	// From API 23 the colour is resolved against the app theme; older versions use the
    	// deprecated single-argument overload.
    	if (Build.VERSION.SDK_INT >= 23)
    		return getResources().getColor(id, getApplicationContext().getTheme());
    	else
   			return getResources().getColor(id);
    }

	void setServer() {
        Button btn = findViewById(R.id.servers_list_button);
        Account acc = Account.getInstance();
        // With no current server the button turns into a refresh control; otherwise it shows the
        // flag on the left, an arrow on the right and the server name.
        if (acc.getCurrentServer() == null) {
            btn.setText("Refresh list");
            btn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_autorenew_black_24dp, 0, 0, 0);

        } else {
            btn.setCompoundDrawablesWithIntrinsicBounds(getFlagIconResId(), 0, R.drawable.down_arrow, 0);
            btn.setText(acc.getCurrentServer().name);
        }
    }

	int getFlagIconResId()
	{
		return getFlagIconResId(-1);
	}

    int getFlagIconResId(int position)
    {
        Account acc = Account.getInstance();
        // -1 selects the current server. The index must be valid for getServers(), or List.get
        // throws.
        if (position == -1)
			position = acc.currentServer;
        String cc = acc.getServers().get(position).country.toLowerCase();
        // Builds a drawable name such as flag_ plus the lowercased country code; getIdentifier
        // returns 0 when no such drawable exists, which draws no icon.
        return getResources().getIdentifier("flag_" + cc, "drawable", getPackageName());
    }

	void showProgressBar() {
    	setError(null);
        ProgressBar ctlProgress = findViewById(R.id.progress_bar);
        ctlProgress.setVisibility(View.VISIBLE);
        Button btn = findViewById(R.id.connect_button);
        // The button is disabled and greyed; updateStateUi restores the normal text colour only
        // when it enables the button again.
        btn.setEnabled(false);
		btn.setClickable(false);

        btn.setTextColor(getColorSafe(R.color.button_text_disabled));
    }

	public void showServerListDialog() 
	{
		final Account acc = Account.getInstance();
		final List<Server> servers = acc.getServers();
		// With an empty list no dialog is shown, and isServerListDialogRequested is still cleared
		// by onGetData's delayed task.
		if (servers.size() == 0)
			return;

		ListAdapter adapter = new ArrayAdapter<Server>(
				this,
				android.R.layout.simple_list_item_single_choice, android.R.id.text1,
				servers) {

			@Override
			public View getView(final int position, final View convertView,
					final ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				TextView tv = (TextView) v;
				tv.setText(servers.get(position).name);
				int iconId = getFlagIconResId(position);
				tv.setCompoundDrawablesWithIntrinsicBounds(iconId, 0,  0, 0);
				// Converts 5 dp to pixels with rounding: density 2.0 gives 10.5, truncated to 10;
				// density 1.5 gives exactly 8.
				int dp5 = (int) (5 * getResources().getDisplayMetrics().density + 0.5f);
				tv.setCompoundDrawablePadding(dp5);
				return v;
			}
		};

		AlertDialog dialog = new AlertDialog.Builder(this)
        .setTitle(getString(R.string.select_server))
        .setSingleChoiceItems(adapter, acc.currentServer, new DialogInterface.OnClickListener() {
        	@Override
        	public void onClick(DialogInterface dialog, int which) {
        		// Choosing the already selected server only dismisses. A new choice is saved and
        		// shown on the button, then connected or connecting states reconnect through
        		// disconnect and isInReconnect, while any other state starts a delayed connect.
        		if (acc.currentServer != which) {
                    acc.currentServer = which;
                    Account.getInstance().saveServer();
                    setServer();
                    VpnStateService.State state = mApi.getVpnState();
                    if (state == VpnStateService.State.CONNECTED || state == VpnStateService.State.CONNECTING) {
                        isInReconnect = true;
						mApi.disconnectVpn();
                    } else {
                        startVpnConnect();
                    }
                }
        		dialog.dismiss();
				updateStateUi();
        	}

        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
        	@Override
        	public void onCancel(DialogInterface dialog) {
        		// Cancelling by Back or by an outside touch also re-renders, so the buttons
        		// reflect the current state.
        		updateStateUi();
        	}
        }).create();

		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
        Log.d(TAG, "showServerListDialog");
	}
	
	void createBanner() {
		try {
			// Only the first call sets up the banner. Any exception is caught and printed so the
			// screen still works; mBanner may already be assigned if a later setup step throws.
			if (mBanner == null) {
				mBanner = findViewById(R.id.adView);
				mBanner.setInventoryHash(getString(R.string.mobfox_banner_id));
				mBanner.setRefresh(30);
				mBanner.load();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Shows the spinner and the cancel state at once. connectVpn is called 10 s later unless Cancel
     * is tapped first; either clears connectRequested.
     */
    private void startVpnConnect() {
        Log.d(TAG_EVENT, "startVpnConnect");
        // showProgressBar disables the button; the updateStateUi call then takes the
        // connect-requested branch and re-enables it as Cancel.
        showProgressBar();
        connectRequested = true;
        updateStateUi();
        // Delay the actual connect request
        connectHandler.postDelayed(new Runnable() {
            public void run() {
                mApi.connectVpn();
                connectRequested = false;
            }
        }, 10000);
    }

    public void onClickConnectButton(View view) {
    	Bundle params = new Bundle();

    	setError(null);
		// Closes any VpnNotSupportedError dialog still showing.
		removeFragmentByTag(TAG_DIALOG);
    	VpnStateService.State state = mApi.getVpnState();
        Account acc = Account.getInstance();

        // Order matters: the account check comes first, then disconnecting an active or starting
        // tunnel, then cancelling a pending delayed connect, and only then a fresh connect.
        if (!acc.hasAccount()) {
            setError("VPN not ready");

        } else if (state == VpnStateService.State.CONNECTED || state == VpnStateService.State.CONNECTING) {
			mApi.disconnectVpn();
		} else if (connectRequested) {
			// Cancel before the delayed connect has run: drop it.
			connectHandler.removeCallbacksAndMessages(null);
			connectRequested = false;
			updateStateUi();
		} else {
            // A fresh connect goes through the server list: CONNECT mode makes onGetData call
            // startVpnConnect once the list is available.
            if (mApi.getVpnState() == VpnStateService.State.DISABLED && !checkOffline())
            {
                serverListRequestMode = ServerListRequestMode.CONNECT;
                if (mApi.checkServerList()) {
                    updateStateUi();
                }
            }
		}
    }

    public void onClickServerListButton(View view) {
    	// Taps are ignored while offline, while a dialog request is already pending, while the
    	// list is loading, or while the VPN is connecting or disconnecting.
    	if (checkOffline())
    		return;

        Log.d(TAG, "onClickServerListButton");
        if (isServerListDialogRequested)
            return;
        if (mApi.getServerListState() == ApiFragment.ServerListState.RETRIEVING)
            return;
        if (mApi.getVpnState() == VpnStateService.State.DISCONNECTING || mApi.getVpnState() == VpnStateService.State.CONNECTING)
            return;

		serverListRequestMode = ServerListRequestMode.LIST;
        isServerListDialogRequested = true;
		// The button is disabled immediately so a second tap cannot start another request before
		// the next render.
		Button btnList = findViewById(R.id.servers_list_button);
		btnList.setEnabled(false);
		btnList.setClickable(false);
		setError(null);
        if (mApi.checkServerList()) {
            updateStateUi();
        }
    }
    
    public void onClickCloseErrorButton(View view) {
    	setError(null);
    }

	@Override
	public void onGetData() {
		switch (serverListRequestMode) {
			case LIST:
				showServerListDialog();
                // Keeps both buttons disabled for one second after the dialog opens, then clears
                // the flag and re-renders.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        isServerListDialogRequested = false;
                        updateStateUi();
                    }
                }, 1000);
				break;
			case CONNECT:
                startVpnConnect();
				break;
            default:
                updateStateUi();
                break;
		}
		// The mode is reset after dispatch, so later list updates fall through to NORMAL and only
		// re-render.
		serverListRequestMode = ServerListRequestMode.NORMAL;
		setServer();
	}


	@Override
	public void onGetDataError(ApiTask.ApiError error) {
        serverListRequestMode = ServerListRequestMode.NORMAL;
		// A null error only resets the mode, refreshes the server button and re-renders.
		if (error != null) {
			if (error.code == 17 || error.code == 18)
				setError("Using non-free account from free app!\nThat's weird...");
			else if (error.code == 16) {
                Account acc = Account.getInstance();
                // Starts account creation with the temporary credentials; the result comes back
                // through onGetAccount or onGetAccountError.
                mCurrentTask = new CreateAccountApiTask(this, acc.getTempLogin(), acc.getTempPassword());
                mCurrentTask.execute((Void) null);

            } else if (error.code == 19)
				setError("You can only connect\nfrom 3 different devices");
			else
				setError(error.description);
		}
		setServer();
		updateStateUi();
	}

    @Override
    public void onGetAccount() {
        Log.d(TAG_EVENT, "onGetAccount");
        Account acc = Account.getInstance();
        if (acc.hasAccount()) {
            // After the account is stored, the list is requested again; since the mode is now
            // NORMAL, onGetData just re-renders.
            acc.setTempFlag(true);
            acc.saveAccount();
            mApi.checkServerList();
        } else
            Log.wtf(TAG, "account still not populated after onGetAccount");
        mCurrentTask = null;
    }

    @Override
    public void onGetAccountError() {
        Log.d(TAG_EVENT, "onGetAccountError");
		setError("Service denied");
        mCurrentTask = null;
    }

	@Override
	public void onVpnStateChange()
	{
		updateStateUi();
	}
    @Override
    public void onVpnError() {
        // API 21 gets an extra hint in the message.
        if (Build.VERSION.SDK_INT == 21) // 5.0 Lollipop
            setError("VPN Error.\n" +
                    "Some Android 5.0 devices have to be restarted after update.");
        else
            setError("VPN Error");
    }

	public void removeFragmentByTag(String tag)
	{
		FragmentManager fm = getSupportFragmentManager();
		Fragment fragment = fm.findFragmentByTag(tag);
		// Does nothing when no fragment has the tag; commit schedules the removal rather than
		// running it at once.
		if(fragment != null)
		{
			FragmentTransaction ft = fm.beginTransaction();
			ft.remove(fragment);
			ft.commit();
		}
	}

	/**
	 * The message resource id travels in the fragment arguments, so it is still there when the
	 * fragment is recreated. The dialog cannot be cancelled and closes only through OK.
	 */
	public static class VpnNotSupportedError extends AppCompatDialogFragment {
		static final String ERROR_MESSAGE_ID = "com.jalmerio.VpnNotSupportedError.MessageId";

		public static void showWithMessage(AppCompatActivity activity, int messageId) {
			Bundle bundle = new Bundle();
			bundle.putInt(ERROR_MESSAGE_ID, messageId);
			VpnNotSupportedError dialog = new VpnNotSupportedError();
			dialog.setArguments(bundle);

			dialog.show(activity.getSupportFragmentManager(), TAG_DIALOG);
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			int messageId = getArguments().getInt(ERROR_MESSAGE_ID);
			return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.vpn_not_supported_title)
				.setMessage(messageId)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}})
				.create();
		}
	}
}
