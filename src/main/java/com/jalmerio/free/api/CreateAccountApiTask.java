/*
 * Runs the account/create call through GetAccountApiTask, so its reply fills Account and reaches
 * the same GetAccountListener.
 */
package com.jalmerio.free.api;

/**
 * Creates a free account with a login and password and fills Account with it; code 20 means the
 * login exists.
 */
public class CreateAccountApiTask extends GetAccountApiTask {
    public CreateAccountApiTask(GetAccountListener listener, String login, String password) {
        super("account/create", listener, login, password);
    }
}
