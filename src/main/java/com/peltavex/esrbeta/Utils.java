package com.peltavex.esrbeta;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * The device's network addresses, read from its network interfaces, for the daily usage report
 * and the request that deletes it. Never null: "" when there is nothing to report.
 */
public class Utils {

    /**
     * The interface's hardware address as upper-case hex pairs joined by ":", or "" when the
     * interface is missing or has none.
     */
    public static String getMACAddress(String interfaceName) {
        try {
            NetworkInterface intf = NetworkInterface.getByName(interfaceName);
            byte[] mac = intf == null ? null : intf.getHardwareAddress();
            if (mac == null) return "";
            StringBuilder buf = new StringBuilder();
            for (byte b : mac) {
                if (buf.length() > 0) buf.append(':');
                buf.append(String.format("%02X", b));
            }
            return buf.toString();
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * The first address that is not a loopback: IPv4 when useIPv4 is true, else IPv6 in upper
     * case without its %zone; "" when there is none.
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                    if (addr.isLoopbackAddress() || (addr instanceof Inet4Address) != useIPv4) continue;
                    String host = addr.getHostAddress();
                    int zone = host.indexOf('%');
                    return (zone < 0 ? host : host.substring(0, zone)).toUpperCase();
                }
            }
        } catch (Exception ex) {
            // no interfaces to read
        }
        return "";
    }
}
