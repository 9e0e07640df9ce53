// Small stand-in for the ssdp-client members this project calls, written from the callers; not the library.
package io.resourcepool.ssdp.client;

public class SsdpParams {
    private static volatile int bindLocalPort = 0;

    /** Local UDP port of the clients created afterwards; 0 lets the system choose. */
    public static void setBindLocalPort(int port) {
        bindLocalPort = port;
    }

    public static int getBindLocalPort() {
        return bindLocalPort;
    }
}
