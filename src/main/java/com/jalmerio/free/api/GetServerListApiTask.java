/*
 * Calls the servers API, replaces Account's in-memory server list with the reply, then reports to
 * ApiFragment.onServerList.
 */
package com.jalmerio.free.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Fetches the account's server list into Account and tells the ApiFragment.
 */
class GetServerListApiTask extends ApiTask {
    private final ApiFragment mFragment;

    GetServerListApiTask(ApiFragment fragment, String login, String password) {
        super("servers", login, password);
        mFragment = fragment;
    }

    @Override
    void onReply(JSONObject reply) throws JSONException {
        JSONArray list = reply.getJSONArray("servers");
        List<Server> servers = Account.getInstance().getServers();
        // Cleared before parsing, so a reply whose third entry lacks a key fails and leaves only
        // the first two servers.
        servers.clear();
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            Server server = new Server();
            server.name = item.getString("name");
            server.country = item.getString("country");
            server.gateway = item.getString("gateway");
            servers.add(server);
        }
    }

    @Override
    void onDone(boolean ok) {
        mFragment.onServerList(this, ok);
    }
}
