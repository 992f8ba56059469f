/*
 * Plain holder filled from one entry of the servers reply; its name and gateway feed VpnProfile.
 */
package com.jalmerio.free.api;

/**
 * One VPN server of the API's list; country is its two-letter code, which names its flag.
 */
public class Server {
    public String name;
    public String country;
    public String gateway;
}
