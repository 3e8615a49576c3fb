/*
 * Checks interface state through java.net only, without Android's connectivity service, so any
 * interface that is up and not loopback counts, whether or not it can reach the internet.
 */
package com.tortabex.dj;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the device has a network to download over.
 */
public final class NetworkChecker
{
    private NetworkChecker()
    {
    }

    /**
     * True when a network interface other than loopback is up.
     */
    public static boolean isAvailable()
    {
        try
        {
            final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces can return null when the device has no interfaces, and that
            // reads as no network.
            while(interfaces != null && interfaces.hasMoreElements())
            {
                final NetworkInterface networkInterface = interfaces.nextElement();
                if(networkInterface.isUp() && !networkInterface.isLoopback())
                {
                    return true;
                }
            }
        }
        catch(SocketException ex)
        {
            // No interface can be read, so there is no network to use.
        }
        return false;
    }
}
