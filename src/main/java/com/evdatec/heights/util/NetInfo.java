package com.evdatec.heights.util;

import android.content.Context;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * The device's network address.
 */
public class NetInfo {

    /**
     * The context is taken and not kept or used.
     */
    public NetInfo(Context context) {
    }

    /**
     * The first IPv4 address of an interface that isn't the loopback, or "" when there is none.
     */
    public String getIPAddress() throws Exception {
        // Interfaces and their addresses are walked in the order the system lists them, so "first"
        // follows that order; IPv6 and loopback are skipped.
        for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                    return address.getHostAddress();
                }
            }
        }
        return "";
    }
}
