/*
 * Presents a data-source style interface with no storage of its own. open returns the same
 * instance for chaining, and close does nothing. Both lookups return whatever profile Account
 * currently holds as the selected server.
 */
package com.jalmerio.free.data;

import android.content.Context;

import com.jalmerio.free.api.Account;

import java.util.UUID;

public class VpnProfileDataSource {
    /**
     * Public field-name constants shared with callers. This class does not read them itself.
     */
    public static final String KEY_ID            	= "_id";
    public static final String KEY_UUID            	= "_uuid";
    public static final String KEY_LOCAL_ID 	    = "local_id";
    public static final String KEY_REMOTE_ID        = "remote_id";
    public static final String KEY_NAME             = "name";
    public static final String KEY_GATEWAY          = "gateway";
    public static final String KEY_USERNAME         = "username";
    public static final String KEY_PASSWORD         = "password";
    public static final String KEY_CERTIFICATE		= "certificate";
    public static final String KEY_USER_CERTIFICATE	= "user_certificate";
    public static final String KEY_SPLIT_TUNNELING	= "split_tunneling";
    public static final String KEY_MTU	            = "mtu";
    public static final String KEY_VPN_TYPE         = "vpn_type";
    public static final String KEY_PORT	            = "port";

    private static final String TAG = VpnProfileDataSource.class.getSimpleName();
    private final Context mContext;

    public VpnProfileDataSource(Context context) {
        mContext = context;
    }

    public VpnProfileDataSource open(){
        return this;
    }

    public void close(){
    }

    /**
     * Every index returns the same result: the current server profile from the Account singleton.
     */
    public VpnProfile getVpnProfile(long idx) {
        return Account.getInstance().getCurrentServerProfile();
    }

    /**
     * The UUID does not affect the result, which is always the current server profile.
     */
    public VpnProfile getVpnProfile(UUID target_uuid) {
        return Account.getInstance().getCurrentServerProfile();
	}
}
