package vpn.tunnel;

import android.os.Handler;
import android.os.Looper;

import com.jalmerio.free.data.VpnProfile;

/**
 * STAND-IN for the VPN tunnel: the IKEv2 daemon and the phone's TUN device, which can't run here.
 * It takes a profile and, on the main thread, reports the tunnel up, or failed when the profile
 * can't be used (none, or no gateway); stop() reports it down. No packet is moved.
 */
public class VpnTunnel {
    public interface Listener {
        void onTunnelUp();

        void onTunnelDown();

        void onTunnelFailed(String error);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Listener mListener;
    private boolean mRunning;

    public VpnTunnel(Listener listener) {
        mListener = listener;
    }

    public void start(final VpnProfile profile) {
        mRunning = true;
        mHandler.post(new Runnable() {
            public void run() {
                if (!mRunning)
                    return;
                if (profile == null || profile.gateway == null || profile.gateway.isEmpty()) {
                    mRunning = false;
                    mListener.onTunnelFailed("No gateway to connect to");
                } else {
                    mListener.onTunnelUp();
                }
            }
        });
    }

    public void stop() {
        mRunning = false;
        mHandler.post(new Runnable() {
            public void run() {
                mListener.onTunnelDown();
            }
        });
    }
}
