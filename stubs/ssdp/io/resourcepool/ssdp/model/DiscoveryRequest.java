// Small stand-in for the ssdp-client members this project calls, written from the callers; not the library.
package io.resourcepool.ssdp.model;

/** What to search for: the ST header and the timing options. Built by SsdpRequest.builder(). */
public class DiscoveryRequest {
    private final String serviceType;
    private final DiscoveryOptions discoveryOptions;

    DiscoveryRequest(String serviceType, DiscoveryOptions discoveryOptions) {
        this.serviceType = serviceType;
        this.discoveryOptions = discoveryOptions;
    }

    public String getServiceType() {
        return serviceType;
    }

    public DiscoveryOptions getDiscoveryOptions() {
        return discoveryOptions;
    }
}
