/*
 * Calls account/get with the given credentials and, on success, copies the login and password from
 * the reply into the shared Account. Its listener then hears onGetAccount or onGetAccountError.
 */
package com.jalmerio.free.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the account of a login and password and fills Account with it.
 */
public class GetAccountApiTask extends ApiTask {
    public interface GetAccountListener {
        void onGetAccount();

        void onGetAccountError();
    }

    private final GetAccountListener mListener;

    public GetAccountApiTask(GetAccountListener listener, String login, String password) {
        this("account/get", listener, login, password);
    }

    /**
     * Lets CreateAccountApiTask reuse this reply handling under another API path.
     */
    GetAccountApiTask(String call, GetAccountListener listener, String login, String password) {
        super(call, login, password);
        mListener = listener;
    }

    @Override
    void onReply(JSONObject reply) throws JSONException {
        Account acc = Account.getInstance();
        // The values are set but not saved, so the caller must call saveAccount. A missing key
        // throws JSONException, which ApiTask turns into a failure, though a login set just before
        // it stays set.
        acc.login = reply.getString("login");
        acc.password = reply.getString("password");
    }

    @Override
    void onDone(boolean ok) {
        if (ok)
            mListener.onGetAccount();
        else
            mListener.onGetAccountError();
    }
}
