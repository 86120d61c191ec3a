// Stand-in for the customised xxl-job executor API (com.xxl.job.core) the handlers are written against; no published
// xxl-job-core has execute(TriggerParam) or TriggerParam.triggerLastTime. Only the members the services use.
package com.xxl.job.core.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;

public final class IpUtil {

    private IpUtil() {
    }

    /**
     * 本机地址: 第一个非回环的 IPv4 地址, 没有时为 InetAddress.getLocalHost(), 再不行为 127.0.0.1。
     */
    public static InetAddress getLocalAddress() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback() || ni.isVirtual()) {
                    continue;
                }
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress() && !address.isLinkLocalAddress()) {
                        return address;
                    }
                }
            }
        } catch (SocketException ignored) {
            // fall through
        }
        try {
            return InetAddress.getLocalHost();
        } catch (UnknownHostException e) {
            return InetAddress.getLoopbackAddress();
        }
    }
}
