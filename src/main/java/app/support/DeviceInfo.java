package app.support;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Facts about this device that the engine's environment needs.
 */
public class DeviceInfo {

    /**
     * The hardware address of the first network interface that has one, as "aa:bb:cc:dd:ee:ff",
     * or "" when none is readable.
     */
    public static String getMacAddress() {
        // A SocketException from the interface lookup is swallowed, so callers always get a string
        // and see "" at worst.
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = networkInterface.getHardwareAddress();
                // Interfaces with no hardware address give null or an empty array. They are
                // skipped rather than ending the search.
                if (mac == null || mac.length == 0) {
                    continue;
                }
                StringBuilder address = new StringBuilder();
                for (byte b : mac) {
                    if (address.length() > 0) {
                        address.append(':');
                    }
                    // A negative byte prints as its unsigned value, so the byte -86 becomes "aa",
                    // never "ffffffaa".
                    address.append(String.format("%02x", b));
                }
                return address.toString();
            }
        } catch (SocketException e) {
        }
        return "";
    }
}
