/*
 * Holder for the proxy host and port filled in by ProxyHelper.
 */
package app.tools;

public class ProxyInfo {
    public String host;
    public int port;
}
