/*
 * Returns this host's IP as text, or the loopback address when the local host name cannot be
 * resolved.
 */
package kd.mmc.phm.mservice.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class Utils {
    public static String getIP() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }
}
