/*
 * Runs one API GET request on a background thread and hands the parsed JSON to a subclass on the
 * main thread. doInBackground builds the address from the api_url resource and the path made in
 * the constructor, reads the whole reply, and judges success by its code. onPostExecute then calls
 * onReply only on success and onDone always, turning a parse failure in onReply into a failed
 * result.
 */
package com.jalmerio.free.api;

import android.net.Uri;
import android.os.AsyncTask;

import com.jalmerio.free.R;
import com.jalmerio.free.logic.JalmeRioApplication;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * One HTTP call to the API, whose base address is the api_url setting. The API answers JSON with
 * "code" 0 on success, or an error code and its "description".
 */
public abstract class ApiTask extends AsyncTask<Void, Void, Boolean> {
    public static class ApiError {
        public final int code;
        public final String description;

        public ApiError(int code, String description) {
            this.code = code;
            this.description = description;
        }
    }

    /** The error of the last call; a call that fails to connect gives code -1. */
    public ApiError lastApiError;

    private final String mPath;
    private JSONObject mReply;

    ApiTask(String call, String login, String password) {
        // The credentials are URI-encoded so characters such as & or = cannot split the query
        // parameters.
        mPath = call + "?login=" + Uri.encode(login) + "&password=" + Uri.encode(password);
    }

    /** Takes a successful reply, on the main thread. */
    abstract void onReply(JSONObject reply) throws JSONException;

    /** Tells the caller, on the main thread; lastApiError is set when ok is false. */
    abstract void onDone(boolean ok);

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            String base = JalmeRioApplication.getContext().getString(R.string.api_url);
            HttpURLConnection con = (HttpURLConnection) new URL(base + mPath).openConnection();
            // Fifteen seconds each for connecting and for reading, so a silent server fails the
            // task instead of holding it.
            con.setConnectTimeout(15000);
            con.setReadTimeout(15000);
            try (Scanner in = new Scanner(con.getInputStream(), "UTF-8")) {
                // The \A delimiter matches only at the input's start, so next returns the whole
                // body as one token.
                mReply = new JSONObject(in.useDelimiter("\\A").next());
            } finally {
                con.disconnect();
            }
            // optInt gives 0 when "code" is absent, so a reply without a code counts as success.
            int code = mReply.optInt("code");
            if (code != 0)
                lastApiError = new ApiError(code, mReply.optString("description", null));
            return code == 0;
        } catch (IOException | JSONException | RuntimeException e) {
            lastApiError = new ApiError(-1, "No answer from the service: " + e.getMessage());
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        if (ok) {
            try {
                onReply(mReply);
            } catch (JSONException e) {
                lastApiError = new ApiError(-1, "Bad answer from the service: " + e.getMessage());
                ok = false;
            }
        }
        onDone(ok);
    }
}
