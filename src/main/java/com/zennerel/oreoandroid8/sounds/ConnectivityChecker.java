/*
 * Two static checks with no state; the private constructor keeps the class from being created.
 */
package com.zennerel.oreoandroid8.sounds;

import android.os.Environment;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * The two checks the audio cache makes before it uses a file or the network.
 */
final class ConnectivityChecker {

    private ConnectivityChecker() {
    }

    /**
     * A downloaded file may be used: the storage that holds the cache folder is mounted.
     */
    static boolean canUseCache() {
        // Only a read-write mount counts; MEDIA_MOUNTED_READ_ONLY or an absent card gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A network connection is up (an interface other than loopback), so downloads may start.
     */
    static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // Any interface that is up and not loopback counts, with no check that it reaches the
            // internet; a null or empty list gives false.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // A failure to list the interfaces is printed and also gives false.
            e.printStackTrace();
        }
        return false;
    }
}
