// Small stand-in for the ssdp-client members this project calls, written from the callers; not the library.
package io.resourcepool.ssdp.model;

public interface DiscoveryListener {
    /** A reply to an M-SEARCH. */
    void onServiceDiscovered(SsdpService service);

    /** Never called by this stand-in, which only searches. */
    void onServiceAnnouncement(SsdpServiceAnnouncement announcement);

    /** The socket failed to open, send or receive. */
    void onFailed(Exception ex);

    /** A reply was dropped because it lacked USN or LOCATION. */
    void onFailedAndIgnored(Exception ex);
}
