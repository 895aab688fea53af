/*
 * Sends each byte array as one UDP datagram to a host and port fixed at construction. open
 * resolves the host again on every call and creates a socket only when none is open, and the
 * constructor calls it, so send can be used at once.
 */
package com.zoho.logs.logclient.v2.target;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class SimpleTarget {

    private String host;
    private int port;
    private InetAddress address;
    private DatagramSocket ds;
    
    public SimpleTarget(String hostStr, int portInt) throws IOException {

        this.host = hostStr;
        this.port = portInt;
        open();
    }

    public void open() throws IOException {

        // Resolved again on each call, so a changed DNS entry is picked up on reopen.
        address = InetAddress.getByName(host);

        if (ds == null || ds.isClosed()) {
            ds = new DatagramSocket();
        }
    }

    public void close() throws Exception {
        if (this.ds != null) {
            this.ds.close();
        }
    }

    public void send(byte [] bytes) throws IOException {

        DatagramPacket packet = new DatagramPacket(bytes, bytes.length, address, port);
        ds.send(packet);
    }

    public String getHost(){
        return host;
    }

    public int port(){
        return port;
    }
}
