/*
 * Reports the system HTTP proxy as a ProxyInfo, or null when no proxy host is set. On Ice Cream
 * Sandwich and later it reads the JVM properties http.proxyHost and http.proxyPort; earlier
 * releases ask android.net.Proxy.
 */
package app.tools;

import android.content.Context;
import android.net.Proxy;
import android.os.Build;

public class ProxyHelper {
    public static ProxyInfo getProxy(Context context) {
        String host = null;
        int port = -1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            host = System.getProperty("http.proxyHost");
            if (host == null || host.length() == 0) {
                return null;
            }

            String portStr = System.getProperty("http.proxyPort");
            if (portStr == null) {
                // A missing port property becomes -1.
                portStr = "-1";
            }
            // A non-numeric port property throws NumberFormatException.
            port = Integer.parseInt(portStr);
        } else {
            host = Proxy.getHost(context);
            if (host == null || host.length() == 0) {
                return null;
            }

            port = Proxy.getPort(context);
        }

        ProxyInfo info = new ProxyInfo();
        info.host = host;
        info.port = port;
        return info;
    }
}
