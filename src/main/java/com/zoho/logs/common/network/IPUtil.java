package com.zoho.logs.common.network;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.stream.Collectors;

public class IPUtil {

    private IPUtil() {
        throw new UnsupportedOperationException("Utility class and cannot be instantiated");
    }

    /**
     * True for loopback, link-local and private-range addresses (10/8, 172.16/12, 192.168/16,
     * fc00::/7). ip is an address literal.
     */
    public static boolean isPrivateIP(String ip) throws UnknownHostException {
        InetAddress address = InetAddress.getByName(ip);
        return address.isLoopbackAddress() || address.isLinkLocalAddress() || address.isSiteLocalAddress()
                || (address instanceof Inet6Address && (address.getAddress()[0] & 0xFE) == 0xFC);
    }

    /**
     * "host:port" entries joined with commas; an entry without a port gets defaultPort, so
     * ["a", "b:9093"] with 9092 gives "a:9092,b:9093".
     */
    public static String combineIPAddressAndPort(List<String> hosts, int defaultPort) {
        return hosts.stream().map(h -> h.indexOf(':') != h.lastIndexOf(':') && !h.startsWith("[")
                ? "[" + h + "]:" + defaultPort
                : h.contains(":") ? h : h + ":" + defaultPort).collect(Collectors.joining(","));
    }
}
