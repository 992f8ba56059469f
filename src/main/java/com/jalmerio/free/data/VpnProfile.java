/*
 * Plain holder of one connection's name, gateway and credentials, built by
 * Account.getCurrentServerProfile.
 */
package com.jalmerio.free.data;

/**
 * The settings of one connection that the VPN tunnel reads.
 */
public class VpnProfile {
    public String name;
    public String gateway;
    public String username;
    public String password;
}
