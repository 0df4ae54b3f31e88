package com.ge.dspmicro.device.api.clientidentity;

import com.ge.dspmicro.device.api.DeviceResources;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Provides some utility methods.
 *
 */
public class Utils {

    /**
     * Application logger.
     */
    private static Logger _logger = LoggerFactory.getLogger(Utils.class);

    /**
     * Application resources.
     */
    private static final DeviceResources _resources = DeviceResources.getInstance();

    /**
     * Finds the MAC address of the device, preferring a non-loopback interface with an IPv4 address.
     *
     * @return the MAC address, or null on a socket error
     */
    public static String getDeviceMACAddress() {
        try {
            NetworkInterface bestInterface = null;
            NetworkInterface currentInterface = null;
            InetAddress address = null;
            // for each interface
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                currentInterface = interfaces.nextElement();
                // check if either loopback or the interface does not have an HW address -- no keep
                // searching!
                if (currentInterface.getHardwareAddress() != null && !currentInterface.isLoopback()) {
                    // use the parent of a virtual interface
                    if (currentInterface.isVirtual()) {
                        currentInterface = currentInterface.getParent();
                    }
                    Enumeration<InetAddress> addresses = currentInterface.getInetAddresses();
                    while (addresses.hasMoreElements()) {
                        address = addresses.nextElement();
                        bestInterface = currentInterface;
                        // if we can find a v4 one return it!
                        if (address instanceof Inet4Address) {
                            break;
                        }
                        // loop for others
                    }
                    // and a v4 address one then return it?
                    if (address instanceof Inet4Address) {
                        break;
                    }
                }
            }
            // fail over
            if (bestInterface == null) {
                // never found an hardware address (not even on a virtual one?) -- use the last one anyway?
                if (currentInterface == null) {
                    throw new IllegalStateException(_resources.getString("Utils.no_interfaces"));
                } else {
                    bestInterface = currentInterface;
                }
            }
            return getMacAddress(bestInterface);
        } catch (SocketException e) {
            _logger.error(_resources.getString("Utils.socket_error"), e);
            return null;
        }
    }

    /**
     *
     * @param networkIfc the network interface
     * @return the MAC address, an empty string if there is none, or null on a socket error
     */
    public static String getMacAddress(NetworkInterface networkIfc) {
        try {
            byte[] macAddrBytes = networkIfc.getHardwareAddress();
            if (macAddrBytes == null) {
                return "";
            }
            return getHumanReadableMAC(macAddrBytes);
        } catch (SocketException e) {
            _logger.error(_resources.getString("Utils.socket_error"), e);
            return null;
        }
    }

    /**
     *
     * @param byteMac the raw MAC address bytes
     * @return the bytes as lowercase hex pairs separated by dashes
     */
    public static String getHumanReadableMAC(byte[] byteMac) {
        StringBuilder builder = new StringBuilder();
        for (byte b : byteMac) {
            if (builder.length() > 0) {
                builder.append('-');
            }
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }
}
