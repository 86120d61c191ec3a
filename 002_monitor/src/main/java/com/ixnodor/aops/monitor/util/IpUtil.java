/*
 * Finds an IPv4 address of this host by scanning its network interfaces, with two fallbacks when
 * none qualifies.
 */
package com.ixnodor.aops.monitor.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;

/**
 * 本机IP
 */
public class IpUtil {

    private IpUtil() {
    }

    /**
     * The first non-loopback IPv4 address of an interface that is up; the loopback address when
     * there is none.
     */
    public static InetAddress getLocalAddress() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces returns null when it finds no interfaces, so null is checked
            // before iterating.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                // Interfaces that are down, and the loopback interface, are skipped before their
                // addresses are read.
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    // A raw address of four bytes is IPv4, so IPv6 addresses of 16 bytes are
                    // passed over.
                    if (!address.isLoopbackAddress() && address.getAddress().length == 4) {
                        return address;
                    }
                }
            }
        } catch (SocketException e) {
            // fall back to the local host below
        }
        // Reached when no interface qualifies or the enumeration fails. The host-name lookup may
        // itself resolve to a loopback address.
        try {
            return InetAddress.getLocalHost();
        } catch (UnknownHostException e) {
            return InetAddress.getLoopbackAddress();
        }
    }
}
