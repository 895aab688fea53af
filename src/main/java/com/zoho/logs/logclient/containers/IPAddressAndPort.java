package com.zoho.logs.logclient.containers;

/**
 * A server address as the dynamic configuration gives it: {"ip": .., "port": ..}.
 */
public class IPAddressAndPort {
    public String ip;
    public int port;
}
