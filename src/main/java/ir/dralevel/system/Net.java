/*
 * Checks reachability in two steps: the system must report a connected active network, then a TCP
 * socket must open to the URL's host and port.
 */
package ir.dralevel.system;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

public class Net {
    /**
     * True when the device has a connected network and the URL's host accepts a connection on the
     * URL's port within three seconds.
     */
    public static boolean isInternetConnected(Context context, String url) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected())
            return false;
        try {
            URL u = new URL(url);
            // A URL with no port uses its scheme's default, e.g. 443 for https.
            int port = u.getPort() != -1 ? u.getPort() : u.getDefaultPort();
            Socket socket = new Socket();
            // Only the handshake is tried and nothing is sent; a timeout or any other failure
            // gives false.
            socket.connect(new InetSocketAddress(u.getHost(), port), 3000);
            socket.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
