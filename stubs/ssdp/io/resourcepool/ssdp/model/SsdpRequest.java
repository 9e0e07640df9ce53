// Small stand-in for the ssdp-client members this project calls, written from the callers; not the library.
package io.resourcepool.ssdp.model;

public class SsdpRequest {

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String serviceType = "ssdp:all";
        private DiscoveryOptions options = DiscoveryOptions.builder().build();

        public Builder discoveryOptions(DiscoveryOptions options) {
            this.options = options;
            return this;
        }

        public Builder serviceType(String serviceType) {
            this.serviceType = serviceType;
            return this;
        }

        public DiscoveryRequest build() {
            return new DiscoveryRequest(serviceType, options);
        }
    }
}
